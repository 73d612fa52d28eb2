/*
 * Collects text or a date from the user by swapping in a native LCDUI screen, then reports the
 * input to the host and returns to the screen that was showing. init parses data and builds the
 * screen for kind 12 (text) or 13 (date), paint shows that screen on the first tick, and
 * commandAction sends the result and restores the earlier screen.
 */
package screen;

import java.util.Date;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import common.CommonUtil;

final public class ChoiceItem extends MenuItem implements CommandListener{

	TextBox textBox; /*text*/
	
	Command okCommand;
	Command cancelCommand;

	Displayable previousScreen;

	String extraData;

	Form dateForm; /*date*/
	DateField inputDateField; /*date*/

	public final void init(){

		// The three fields are the start value (encoded text or epoch milliseconds), the text size
		// limit or DateField mode, and extra data passed back unchanged.
		String[] argv=CommonUtil.split(data,separator);
		extraData=argv[2];
		okCommand=new Command(primaryText,Command.OK,1);
		cancelCommand=new Command(secondaryText,Command.EXIT,1);

		// Captured in init, so init must run while the calling screen is still current.
		previousScreen=display.getCurrent();

		switch(kind){

		case 12: {/*text*/

			textBox=new TextBox(title,CommonUtil.decode(argv[0],key),Integer.parseInt(argv[1]),TextField.ANY);
			textBox.setCommandListener(this);

			// A code of 0 means that command is left off the screen.
			if(okCode!=0)textBox.addCommand(okCommand);
			if(cancelCode!=0)textBox.addCommand(cancelCommand);
			break;
		}

		case 13: {/*date picker*/

			inputDateField=new DateField("",Integer.parseInt(argv[1]));
			inputDateField.setDate(new Date(Long.parseLong(argv[0])));

			dateForm=new Form(title);
			dateForm.append(inputDateField);
			dateForm.setCommandListener(this);
			
			if(okCode!=0)dateForm.addCommand(okCommand);
			if(cancelCode!=0)dateForm.addCommand(cancelCommand);
			break;
		}

		}
	}

	public final void paint(Graphics g){

		if(tick==0){

			switch(kind){

			case 12:display.setCurrent(textBox);break; /*text*/
			case 13:display.setCurrent(dateForm);break; /*date picker*/ 
			}
		}
	}

	public final void commandAction(Command command, Displayable displayable){

		// Any command other than OK or cancel reports code 0.
		int computedCode=0;

		if(command==okCommand){ //OK

			computedCode=okCode;
		}else //cancel
		if(command==cancelCommand){

			computedCode=cancelCode; 
		}

		switch(kind){

		case 12: { /*textbox*/
			// The reply is the re-encoded text, the separator, then extraData. For example, with
			// separator "|" and extra "x", the reply is encode(text)+"|x".
			host.onResult(id,computedCode,CommonUtil.encode(textBox.getString(),key)+separator+extraData,null);
			break;
		}

		case 13: {/*date*/

			host.onResult(id,computedCode,""+inputDateField.getDate().getTime()+separator+extraData,null);
			break;
		}

		}
	
		display.setCurrent(previousScreen);
	}
}
