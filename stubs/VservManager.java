/*
 * Stand-in for the Vserv ad SDK (an ad service, not rebuilt here). It shows no ad: at start it
 * hands control to the game, as the SDK does after its start ad, and at exit it ends the MIDlet,
 * as the SDK does after its exit ad.
 */
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

public class VservManager {
    public static boolean startMainApp = false;
    private static boolean ended = false;
    private MIDlet midlet;

    public VservManager(MIDlet midlet, Hashtable config) {
        this.midlet = midlet;
    }

    public void showAtStart() {
        startMainApp = true;
        ((THMid) midlet).constructorMainApp();
    }

    public void showAtEnd() {
        // the host calls destroyApp while it ends the MIDlet, and destroyApp comes back here
        if (ended) {
            return;
        }
        ended = true;
        midlet.notifyDestroyed();
    }
}
