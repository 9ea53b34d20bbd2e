import java.lang.reflect.Field;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts THMid in MicroEmulator's headless host, sends it keys as the host does and steers it to
 * the pages and battle outcomes the tests need.
 */
final class Host {
    /**
     * Navigation and soft keys use negative codes; digit keys are sent as their character codes,
     * as in press('0').
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    interface Condition {
        boolean holds();
    }

    static MindTapGame game() {
        return MindTapGame.instance;
    }

    static void launch() {
        // The system class loader makes the static fields the MIDlet sets, such as
        // GameScreen.state, the same ones the tests read.
        Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "THMid"});
    }

    // starts the MIDlet and waits for the main menu
    static void start() {
        launch();
        // game() is null until the MIDlet creates it, so it is checked first.
        waitFor("the main menu", () -> game() != null && GameScreen.state == 0 && game().gameState == 0, 20000);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    // the same display takes both halves of the key, as the MIDlet may end on the press
    static void press(int code) {
        DisplayAccess display = display();
        display.keyPressed(code);
        display.keyReleased(code);
        // The pause gives the game time to act on the key before the next assertion reads its
        // state.
        pause(150);
    }

    static void hold(int code, long ms) {
        display().keyPressed(code);
        pause(ms);
        display().keyReleased(code);
        pause(150);
    }

    // opens an entry of the main menu
    static void open(int entry) {
        // This never returns for an entry that the menu skips, such as 2.
        while (menuIndex() != entry) {
            press(RIGHT);
        }
        press(FIRE);
    }

    // from the main menu: Play, Story or Practice, then for Story New game or Continue
    static void play(boolean story, boolean continueGame) {
        open(1);
        // On the Play page UP picks Story and DOWN Practice; on the Story page UP picks New game
        // and DOWN Continue.
        press(story ? UP : DOWN);
        press(FIRE);
        if (story) {
            press(continueGame ? DOWN : UP);
            press(FIRE);
        }
        waitFor("the game", () -> game().gameState != 0, 10000);
    }

    static int menuIndex() {
        return field(game().menu, "menuIndex");
    }

    static int[] playerPos() {
        return (int[]) value(game(), "playerPos");
    }

    static int tile() {
        // The map is indexed by row then column, while playerPos holds x then y.
        return game().stageMap[playerPos()[1]][playerPos()[0]];
    }

    // waits for the level banner to slide through
    static FloodBoard battle() {
        waitFor("the battle", () -> game().gameState == 1 || game().gameState == 2, 5000);
        // A tipTime of -1 marks the banner as done; keys sent before then may not reach the board.
        waitFor("the level banner", () -> game().battle.tipTime == -1, 10000);
        return game().battle;
    }

    // lays out the board while the match is held: every cell filled with number, nobody's
    static FloodBoard layout(int number) {
        FloodBoard level = battle();
        // Holding the match keeps the computer from claiming while cells are rewritten; the pause
        // lets a running frame finish.
        level.quitAsked = true;
        pause(150);
        for (int y = 0; y < level.rows; y++) {
            for (int x = 0; x < level.cols; x++) {
                level.board[y][x] = number;
                level.owner[y][x] = 0;
            }
        }
        // Afterwards only the two start cells are owned.
        level.owner[level.playerRow][level.playerCol] = 1;
        level.owner[level.aiRow][level.aiCol] = 2;
        return level;
    }

    static void resume(FloodBoard level) {
        level.quitAsked = false;
    }

    // walls both sides in, the player owning one cell more or less than the computer, and waits for the result
    static void finish(boolean win) {
        FloodBoard level = layout(-1);
        // With every cell -1 nobody can claim, so the extra centre cell settles it: 2 cells
        // against 1.
        level.owner[level.rows / 2][level.cols / 2] = win ? 1 : 2;
        resume(level);
        waitFor("the result", () -> level.result == (win ? 1 : 0), 10000);
    }

    static int field(Object owner, String name) {
        // A field that is not an int fails here with a ClassCastException.
        return ((Integer) value(owner, name)).intValue();
    }

    static Object value(Object owner, String name) {
        try {
            // getDeclaredField looks only at the object's own class, not its superclasses.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    static void waitFor(String what, Condition condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        // A condition that already holds returns at once, even when ms is 0.
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            pause(20);
        }
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
