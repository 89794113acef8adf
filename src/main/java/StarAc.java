/*
 * Runs the game as a MIDlet. The constructor creates the game canvas, shows it and starts its
 * loop. startApp runs the trial check once, and destroyApp stops the loop and exits.
 */
import com.fourthpass.billing.midp.TrialOnLaunches;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class StarAc extends MIDlet {
    private static boolean isMasTrialStarted = false;
    private static boolean destroyed;
    public static GameCanvas game;

    protected void startApp() throws MIDletStateChangeException {
        // While the check reports expiry, startApp returns without marking it done, so every later
        // startApp repeats it.
        if (!isMasTrialStarted) {
            if (TrialOnLaunches.expirationOnLaunches(this)) {
                return;
            }
            isMasTrialStarted = true;
            TrialOnLaunches.setIsCheckedExpiration();
        }
        onStarted();
    }
    
    public final void destroyApp(boolean unconditional) {
        // A static flag makes shutdown run once.
        if (destroyed) {return;}
        destroyed = true;
        game.stopLoop();
        Display.getDisplay(this).setCurrent(null);
        notifyDestroyed();
    }

    public final void pauseApp() {
    }
    
    public final void onStarted(){
    	
    }

    public StarAc() {
        game = new GameCanvas(this, Display.getDisplay(this));
        Display.getDisplay(this).setCurrent(game);
        game.startLoop();
    }     
}
