/*
 * Follows startup: the game canvas becomes current, then page states 21 and 22 show the two logos,
 * 20 the loading bar, and 0 the main menu.
 */
import org.junit.Test;

public class StartTest {
    @Test
    public void adStandInHandsOverThenLogosFadeThenLoadingBarThenMainMenu() {
        Host.launch();
        Host.waitFor("the game canvas", () -> Host.display().getCurrent() == Host.game(), 5000);
        Host.waitFor("the first logo", () -> GameScreen.state == 21, 5000);
        Host.waitFor("the second logo", () -> GameScreen.state == 22, 10000);
        Host.waitFor("the loading bar", () -> GameScreen.state == 20, 10000);
        Host.waitFor("the main menu", () -> GameScreen.state == 0, 10000);
    }
}
