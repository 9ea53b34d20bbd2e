/*
 * Tests the main menu on one MIDlet that is started once for the class: cycling through the
 * entries, the volume page, the about and help text pages, and the play pages. Each test begins
 * and ends on the main menu (state 0), so the tests need no fixed order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {
    @BeforeClass
    public static void start() {
        Host.start();
    }

    @Test
    public void leftAndRightCycleTheEntriesSkippingTwoAndFireOpensOne() {
        // Moves to entry 1 first so the cycle starts from a known place. Entry 2 is never reached,
        // and right from 6 wraps to 1.
        while (Host.menuIndex() != 1) {
            Host.press(Host.RIGHT);
        }
        int[] right = {3, 4, 5, 6, 1};
        for (int i = 0; i < right.length; i++) {
            Host.press(Host.RIGHT);
            assertEquals(right[i], Host.menuIndex());
        }
        // Left walks the same cycle backwards, with 1 wrapping to 6.
        int[] left = {6, 5, 4, 3, 1};
        for (int i = 0; i < left.length; i++) {
            Host.press(Host.LEFT);
            assertEquals(left[i], Host.menuIndex());
        }
        Host.open(4);
        assertEquals(4, GameScreen.state);
        Host.press(Host.SOFT_RIGHT);
        assertEquals(0, GameScreen.state);
    }

    @Test
    public void volumeLevelStaysBetweenZeroAndSix() {
        GameScreen menu = Host.game().menu;
        // The presses run against both bounds, so the asserts show the level held at 6 going up
        // and at 0 going down.
        Host.open(3);
        assertEquals(3, GameScreen.state);
        for (int i = 0; i < 5; i++) {
            Host.press(Host.RIGHT);
        }
        assertEquals(6, menu.volumeLevel);
        for (int i = 0; i < 8; i++) {
            Host.press(Host.LEFT);
        }
        assertEquals(0, menu.volumeLevel);
        Host.press(Host.RIGHT);
        // Fire leaves the page and keeps the level just set, here 1.
        Host.press(Host.FIRE);
        assertEquals(0, GameScreen.state);
        assertEquals(1, menu.volumeLevel);
    }

    @Test
    public void aboutAndHelpAreWrappedToTheColumnAndHelpScrollsToItsEnd() {
        GameScreen menu = Host.game().menu;
        Host.open(4);
        // Newlines and runs of spaces fold into single spaces before comparing, so only where the
        // lines break may differ.
        assertWrapped(menu.textLines, "Top Hacker v1.0\nMobile Games\nCopyright, 2010\nBluefield Soft Works\nwww.bluefield.example\nAll rights reserved.\n");
        Host.press(Host.SOFT_RIGHT);
        Host.open(5);
        assertEquals(5, GameScreen.state);
        assertWrapped(menu.textLines, menu.controlsText);
        // The last scroll offset is the text height minus the window. For example, 20 lines of a
        // 15-pixel font give 300 - 50 = 250.
        int end = menu.textLines.size() * Constants.defaultFont.getHeight() - Constants.textViewHeight;
        Host.hold(Host.DOWN, 300);
        assertTrue(menu.scrollOffset > 0 && menu.scrollOffset < end);
        // The hold allows 50 ms for each scrollStep of travel plus two seconds, so it outlasts the
        // scroll and shows the offset stopping at end, and on the way up at 0.
        long frames = 50L * end / Constants.scrollStep + 2000;
        Host.hold(Host.DOWN, frames);
        assertEquals(end, menu.scrollOffset);
        Host.hold(Host.UP, frames);
        assertEquals(0, menu.scrollOffset);
        Host.press(Host.SOFT_RIGHT);
        assertEquals(0, GameScreen.state);
    }

    /**
     * Checks that every line fits textWidth and that the lines, joined by spaces, hold the same
     * words in the same order as text.
     */
    private static void assertWrapped(Vector lines, String text) {
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            assertTrue(line, Constants.defaultFont.stringWidth(line) <= Constants.textWidth);
            joined.append(line).append(' ');
        }
        assertEquals(text.replace('\n', ' ').replaceAll(" +", " ").trim(), joined.toString().replaceAll(" +", " ").trim());
    }

    @Test
    public void playPagesChooseStoryOrPracticeThenNewGameOrContinue() {
        Host.open(1);
        assertEquals(11, GameScreen.state);
        Host.press(Host.DOWN);
        Host.press(Host.SOFT_RIGHT);
        assertEquals(0, GameScreen.state);
        Host.open(1);
        Host.press(Host.UP);
        Host.press(Host.FIRE);
        assertEquals(12, GameScreen.state);
        Host.press(Host.SOFT_RIGHT);
        assertEquals(11, GameScreen.state);
        // Fire reopens the story choice with the entry that was picked last.
        Host.press(Host.FIRE);
        // with no saved game, Continue starts a new game: the character page
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        Host.waitFor("the character page", () -> Host.game().gameState == 13, 5000);
        Host.press(Host.SOFT_RIGHT);
        Host.waitFor("the main menu", () -> GameScreen.state == 0, 5000);
    }
}
