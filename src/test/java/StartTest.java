import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void logosFadeThenLoadingBarThenMainMenu() {
        Host.start();
        assertTrue(VservManager.startMainApp);
        assertEquals(0, MindTapGame.instance.gameState);
    }
}
