/*
 * Plays a sound through the MIDP Manager API, reading from a class resource when no bytes are
 * given and from a slice of the byte array otherwise. Each call closes the previous player first,
 * so one player is held at a time, and any failure is caught without notice.
 */
package multimedia;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import common.CommonUtil;

final public class JavaMediaPlayer extends SoundPlayer{

 Player player;

	public final boolean isAvailable(){

	 return true;
	}

	final public void play(String resourceName,String resourceType,int loopCount,byte[] data){

		InputStream inputStream=null;
	 try{

		if(player!=null)player.close();

		/*
			read from the resource or from the byte data
		*/
			if(data==null){ //resource

				inputStream=this.getClass().getResourceAsStream(resourceName);
					
			}else{ //byte data

				// range[0] is used as the start offset into data and range[1] as the number of
				// bytes to read.
				int[] range=CommonUtil.range(data);
				inputStream=new ByteArrayInputStream(data, range[0], range[1]);
			}

			player=Manager.createPlayer(inputStream,resourceType);
			player.setLoopCount(loopCount);
			player.start();

		}catch(Exception e){
		
		}

		// If the player was never created, inputStream can still be null here; the resulting
		// exception is caught.
		try{
			inputStream.close();
		}catch(Exception e){}		
	}
}
