/*
 * Default player that reports itself unavailable and ignores play requests.
 */
package multimedia;

public class SoundPlayer{

	public boolean isAvailable(){

	 return false;
	}

	public void play(String resource,String type,int loopCount,byte[] data){
		
	}

}
