package screen;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import common.CommonUtil;

final public class LinkOpenerScreen extends BaseScreen implements Runnable{

	String[] argv;

	final public void init(){

	 argv=CommonUtil.split(data,separator);
	 data=CommonUtil.decode(argv[0],key); //argv[0] 접속주소(url)
	}

	final public void paint(Graphics g){
		
			if(state==0){

				Thread t=new Thread(this);
				t.start();;
			}
	}

	final public void run(){
	
		ScreenHost.onResult(host,0,null,null);

			try{

					// 요청 처리를 위해 종료가 필요하거나 설치 파일(.JAD/.JAR)인 경우
					if(((MIDlet)midlet).platformRequest(data)||data.indexOf(".JAD")!=-1||data.indexOf(".JAR")!=-1)
 					 ScreenHost.onResult(host,-500,null,null);

			}catch(Exception e){

				int computedCode=-117;

				String msg=
				e+". "+e.getMessage()+". "+CommonUtil.decode(argv[1],key);

				ScreenHost.onResult(host,computedCode,msg,null);
			}
	}
}
