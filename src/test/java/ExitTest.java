/*
 * Drives page 6 from the main menu: the right soft key returns to state 0, fire reopens page 6
 * from the entry still selected, and the left soft key ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void rightSoftKeyGoesBackAndLeftSoftKeyEndsTheMidlet() {
        Host.start();
        Host.open(6);
        assertEquals(6, GameScreen.state);
        Host.press(Host.SOFT_RIGHT);
        assertEquals(0, GameScreen.state);
        Host.press(Host.FIRE);
        assertEquals(6, GameScreen.state);
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof THMid);
        Host.press(Host.SOFT_LEFT);
        // Polls rather than asserting at once, since the MIDlet may end only after the press has
        // returned.
        Host.waitFor("the MIDlet to end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof THMid), 5000);
    }
}
