/*
 * Walks the in-battle menu of a practice match. The left soft key opens it as state 1. Its entries
 * lead to volume (2), help (3), a restart and the main menu, and each subpage returns to state 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InBattleMenuTest {
    @Test
    public void menuOpensVolumeHelpRestartAndMainMenu() {
        Host.start();
        Host.play(false, false);
        FloodBoard level = Host.battle();
        Host.press(Host.SOFT_LEFT);
        assertEquals(1, level.state);
        Host.press(Host.SOFT_RIGHT);
        assertEquals(0, level.state);

        Host.press(Host.SOFT_LEFT);
        Host.press(Host.FIRE);
        assertEquals(2, level.state);
        assertEquals(3, GameScreen.state);
        // The volume is read before the press, so the check needs only one step up, whatever level
        // earlier tests left.
        int volume = Host.game().menu.volumeLevel;
        Host.press(Host.RIGHT);
        assertEquals(volume + 1, Host.game().menu.volumeLevel);
        Host.press(Host.FIRE);
        assertEquals(1, level.state);

        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        assertEquals(3, level.state);
        assertEquals(5, GameScreen.state);
        // Holding the key for half a second scrolls the help text down by scrollStep pixels a
        // frame.
        Host.hold(Host.DOWN, 500);
        assertTrue(Host.game().menu.scrollOffset > 0);
        Host.press(Host.SOFT_RIGHT);
        assertEquals(1, level.state);

        // restart: the same level laid out anew, its corner walls (level 1) in place
        level.owner[5][5] = 1;
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        assertEquals(0, level.state);
        assertEquals(1, level.level);
        // Cell (5,5) was marked as the player's before the restart, and the fresh layout leaves it
        // unowned.
        assertEquals(0, level.owner[5][5]);
        assertEquals(-1, level.owner[0][level.cols - 1]);

        // Waits out the restarted level's banner. Three downs then reach the fourth entry, index
        // 3.
        Host.battle();
        Host.press(Host.SOFT_LEFT);
        Host.press(Host.DOWN);
        Host.press(Host.DOWN);
        Host.press(Host.DOWN);
        assertEquals(3, level.menuSelection);
        Host.press(Host.FIRE);
        Host.waitFor("the main menu", () -> GameScreen.state == 0, 5000);
        assertEquals(0, Host.game().gameState);
        // Going back to the main menu also clears the shared music field.
        assertNull(MindTapGame.music);
    }
}
