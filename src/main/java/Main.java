/*
 * Entry point that shows the game screen once, stops the sound player when destroyed, and uses the
 * static instance for its version, exit and opening links.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class Main extends MIDlet {

    public static Main instance = null;
    
    public final void startApp() throws MIDletStateChangeException{
	// startApp also runs after a pause, so the screen is created only on the first call.
	if (Main.instance == null) {
            GameScreen.show(Display.getDisplay(this));
	    Main.instance = this;
	}
    }

    public final void pauseApp(){ }
    
    public final void destroyApp(boolean unconditional) {
        Game.stopSoundPlayer();
    }

    public static final String getVersion(){
	return Main.instance.getAppProperty("MIDlet-Version");
    }
    
    public static final void exitApp() {
	Main.instance.destroyApp(true);
	Main.instance.notifyDestroyed();
    }
    
    public static final boolean openUrl(String pUrl){
	// Any failure of platformRequest is reported as false.
	try{Main.instance.platformRequest(pUrl);return true;}catch  (Exception ex){return false;}
    }    

}
