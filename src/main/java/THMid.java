/*
 * Entry point of the MIDlet, showing an ad through VservManager before the game and another on
 * destroy. startApp builds the start ad's config table and shows it once, guarded by
 * isStartInstanceRunning. Once VservManager.startMainApp is true, startApp and pauseApp forward to
 * the empty startMainApp and pauseMainApp hooks. constructorMainApp creates the MindTapGame
 * canvas, stores this MIDlet in the static instance that GameScreen's exit path passes to the ad
 * manager, and makes the game the current display.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class THMid extends MIDlet {

    private MindTapGame game;
    private Display display;

    /**
     * Null until constructorMainApp runs.
     */
    static THMid instance;

    // Vserv Integration
    static boolean isStartInstanceRunning = false;
    static Hashtable configHashTable;

    /**
     * Fills the static table with end-ad settings and shows the end ad.
     */
    protected void destroyApp(boolean unconditional) {
    		configHashTable = new Hashtable();
    		configHashTable.put("staticAdOnlyOnFailure", "false");
    		configHashTable.put("zoneId", "YOUR_ZONE_ID");
    		configHashTable.put("viewMandatory", "true");
    		configHashTable.put("showAt", "both");
    		configHashTable.put("staticAdResource", "Your_Resource_Name.Extention");
    		configHashTable.put("supportedScreens", "352x288|300x250|216x162|168x126|120x90");
    		configHashTable.put("staticAdPosition", "0");
    		configHashTable.put("staticAdTemplate", "staticAd_end.txt");
    		configHashTable.put("showAds", "true");
    		new VservManager(this, THMid.configHashTable).showAtEnd();
    }

    protected void pauseMainApp() {
    }

    protected void startMainApp() {
    }

    protected void pauseApp() {
        if (!VservManager.startMainApp) {
            return;
        }
        pauseMainApp();
    }

    public void constructorMainApp() {
        game = new MindTapGame(false);
        THMid.instance= this;
        display = Display.getDisplay(THMid.instance);
        display.setCurrent(game);
    }
    protected void startApp() {
        if (VservManager.startMainApp) {
            startMainApp();
            return;
        }
        //Avoiding calling startApp Multiple Times
        if (isStartInstanceRunning)
            return;
        // Set before the ad is shown, so a repeated startApp call returns at the guard above.
        isStartInstanceRunning = true;
        configHashTable = new Hashtable();
		configHashTable.put("staticAdOnlyOnFailure", "false");
		configHashTable.put("staticAdTemplate", "staticAd_start.txt");
		configHashTable.put("zoneId", "YOUR_ZONE_ID");
		configHashTable.put("viewMandatory", "true");
		configHashTable.put("staticAdPosition", "0");
		configHashTable.put("showAt", "both");
		configHashTable.put("staticAdResource", "Your_Resource_Name.Extention");
		configHashTable.put("supportedScreens", "352x288|300x250|216x162|168x126|120x90");
		configHashTable.put("showAds", "true");
		
        new VservManager(this, THMid.configHashTable).showAtStart();
    }
}
