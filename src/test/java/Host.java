import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts THMid in MicroEmulator's headless host and sends it keys as the host does.
 */
final class Host {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    interface Condition {
        boolean holds();
    }

    // starts the MIDlet and waits for the main menu
    static void start() {
        Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "THMid"});
        waitFor("the main menu", () -> MindTapGame.instance != null && GameScreen.state == 0, 20000);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static void press(int code) {
        display().keyPressed(code);
        display().keyReleased(code);
        pause(150);
    }

    static void hold(int code, long ms) {
        display().keyPressed(code);
        pause(ms);
        display().keyReleased(code);
        pause(150);
    }

    static void waitFor(String what, Condition condition, long ms) {
        long end = System.currentTimeMillis() + ms;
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
