package screen;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import common.CommonUtil;

final public class DialogItem extends MenuItem implements Runnable{

	String[] argv;

	final public void init(){

	 argv=CommonUtil.split(data,separator);
	 // data becomes the decoded address; argv[1] holds the text added to any failure message.
	 data=CommonUtil.decode(argv[0],key); //argv[0] the address (url)
	}

	final public void paint(Graphics g){
		
			if(tick==0){

				// Only at tick 0, so each showing starts one thread, and the request runs off the
				// painting thread.
				Thread t=new Thread(this);
				t.start();;
			}
	}

	final public void run(){
	
		// Code 0 is reported before the request is made.
		host.onResult(id,0,null,null);

			try{

					// the request needs the MIDlet to exit, or it is an install file (.JAD/.JAR)
					if(((MIDlet)rawData).platformRequest(data)||data.toUpperCase().indexOf(".JAD")!=-1||data.toUpperCase().indexOf(".JAR")!=-1)
 					 host.onResult(id,-500,null,null);

			}catch(Exception e){

				// The failure result holds the exception, its message and the decoded argv[1].
				int computedCode=-117;

				String msg=
				e+". "+e.getMessage()+". "+CommonUtil.decode(argv[1],key);

				host.onResult(id,computedCode,msg,null);
			}
	}
}
