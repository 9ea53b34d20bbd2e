/*
 * Tests saving and continuing a story game, with the tests run in name order on one MIDlet. The
 * save helper writes the stage, x and y to slots 1 to 3 of the store named topGameTemp. This lets
 * a test plant a position and continue from it. Every test returns to the main menu when it is
 * done.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// the first test makes the save that the others change
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
    private static MindTapGame game;

    @BeforeClass
    public static void start() {
        Host.start();
        game = Host.game();
    }

    private static void toMainMenu() {
        Host.press(Host.SOFT_RIGHT);
        Host.waitFor("the main menu", () -> GameScreen.state == 0, 5000);
    }

    private static void continueGame() {
        Host.play(true, true);
        Host.waitFor("the map", () -> game.gameState == 10, 5000);
    }

    // the saved stage and position, as the next run finds them
    private static void save(int stage, int x, int y) {
        SaveStore store = new SaveStore("topGameTemp");
        store.write(stage, 1);
        store.write(x, 2);
        store.write(y, 3);
    }

    @Test
    public void continueAfterLeavingTheMapRestoresStagePositionCharacterAndBeatenEnemies() {
        // A new game: right picks the second character, six fires page through to the map, and
        // right walks on to the enemy tile 54.
        Host.play(true, false);
        Host.waitFor("the character page", () -> game.gameState == 13, 5000);
        Host.press(Host.RIGHT);
        for (int page = 0; page < 6; page++) {
            Host.press(Host.FIRE);
        }
        Host.press(Host.RIGHT);
        Host.waitFor("the enemy", () -> Host.tile() == 54, 5000);
        // Three fires go through the enemy's lines and into the battle, which is then won.
        Host.press(Host.FIRE);
        Host.press(Host.FIRE);
        Host.press(Host.FIRE);
        Host.finish(true);
        Host.press(Host.SOFT_RIGHT);
        toMainMenu();

        // a new game as Masaku, left for the menu from the character page, saves nothing
        Host.play(true, false);
        Host.waitFor("the character page", () -> game.gameState == 13, 5000);
        Host.press(Host.LEFT);
        toMainMenu();
        // The stage array is changed in place after leaving. Continuing must set the beaten enemy
        // back from 54 to 4 and its opened path from 2 to 1, and put mapId back from 2 to the
        // saved stage.
        int[][] stage = game.getStage(0);
        stage[1][3] = 54;
        stage[1][4] = 2;
        game.mapId = 2;

        continueGame();
        assertEquals(0, game.mapId);
        assertEquals(3, Host.playerPos()[0]);
        assertEquals(1, Host.playerPos()[1]);
        assertEquals(1, Host.field(game, "selectedCharacter"));
        assertEquals(4, stage[1][3]);
        assertEquals(1, stage[1][4]);
        toMainMenu();
    }

    @Test
    public void exitTilesLeadToTheNextStageAndBack() {
        // Stage 0 at (19,1) is an exit tile (50). Fire there moves to stage 1 onto tile 51, and
        // fire on that tile leads back to column 19 of stage 0.
        save(0, 19, 1);
        continueGame();
        assertEquals(50, Host.tile());
        Host.press(Host.FIRE);
        assertEquals(1, game.mapId);
        assertEquals(51, Host.tile());
        Host.press(Host.FIRE);
        assertEquals(0, game.mapId);
        assertEquals(19, Host.playerPos()[0]);
        toMainMenu();
    }

    @Test
    public void winningOnTheFinalTileShowsTheAllWinScreenThenBackToTheStart() {
        // Stage 3 at (19,2) holds the final tile 90. After the win the all-win screen shows, and
        // the soft key goes to the main menu with the saved place reset to stage 0 at (0,1).
        save(3, 19, 2);
        continueGame();
        assertEquals(90, Host.tile());
        Host.press(Host.FIRE);
        Host.press(Host.FIRE);
        Host.press(Host.FIRE);
        Host.finish(true);
        FloodBoard level = game.battle;
        Host.waitFor("the all-win screen", () -> level.allWon, 1000);
        Host.press(Host.SOFT_RIGHT);
        Host.waitFor("the main menu", () -> GameScreen.state == 0, 5000);
        assertEquals(0, game.mapId);
        assertEquals(0, Host.playerPos()[0]);
        assertEquals(1, Host.playerPos()[1]);
    }
}
