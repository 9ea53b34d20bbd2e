/*
 * Plays one story through, with the tests run in name order on one MIDlet, so each step starts
 * where the last one stopped. It covers the character and story pages, walking on the map, and
 * talking to and fighting the enemy at tile 54. It also checks which music player is started or
 * left prefetched as the pages change.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// one story played through in order
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {
    private static MindTapGame game;
    /**
     * The player started on the character page, kept so that a later step can check it is left
     * prefetched once battle music starts.
     */
    private static MusicPlayer storyMusic;

    @BeforeClass
    public static void start() {
        Host.start();
        game = Host.game();
    }

    /**
     * Waits until the walk reaches the position and its offsets are back at 0. It then waits 300
     * ms more and checks x again, so a walk that carries on past the target fails.
     */
    private static void assertAt(int x, int y) {
        Host.waitFor("the walk to " + x + "," + y, () -> Host.playerPos()[0] == x && Host.playerPos()[1] == y
                && Host.field(game, "offsetX") == 0 && Host.field(game, "offsetY") == 0, 5000);
        Host.pause(300);
        assertEquals(x, Host.playerPos()[0]);
    }

    // fire on the enemy until the battle starts
    private static void fight(int lines) {
        for (int line = 1; line <= lines; line++) {
            Host.press(Host.FIRE);
            assertEquals(10, game.gameState);
            // dialogueStep follows the lines, except that the last line reads 2. With two lines it
            // goes 1 then 2, and with one line it is 2 at once.
            assertEquals(line == lines ? 2 : line, game.dialogueStep);
        }
        Host.press(Host.FIRE);
        assertEquals(1, game.gameState);
    }

    @Test
    public void step1NewGameCharacterChoiceThenStoryPagesThenMap() {
        Host.play(true, false);
        Host.waitFor("the character page", () -> game.gameState == 13, 5000);
        storyMusic = MindTapGame.music;
        assertEquals(Player.STARTED, storyMusic.player.getState());
        Host.press(Host.RIGHT);
        assertEquals(1, Host.field(game, "selectedCharacter"));
        assertEquals(game.hatamiProfileLines.elementAt(0).toString().substring(0, 6), "Hatami");
        Host.press(Host.FIRE);
        assertEquals(14, game.gameState);
        // storyPage reads 1 after each of the first two fires, then 2 and 3, and one more fire
        // opens the map.
        int[] pages = {1, 1, 2, 3};
        for (int i = 0; i < pages.length; i++) {
            Host.press(Host.FIRE);
            assertEquals(pages[i], Host.field(game, "storyPage"));
        }
        Host.press(Host.FIRE);
        assertEquals(10, game.gameState);
        assertSame(game.getStage(0), game.stageMap);
        assertAt(0, 1);
        assertEquals(1, game.battle.character);
    }

    @Test
    public void step2OpenPathCarriesTheWalkToTheEnemyAndLockedPathIsNotEntered() {
        // An open path carries a single right press from column 0 to column 3. The path beyond is
        // locked, so a second right leaves the player at 3.
        Host.press(Host.RIGHT);
        assertAt(3, 1);
        Host.press(Host.RIGHT);
        assertAt(3, 1);
        Host.press(Host.LEFT);
        assertAt(0, 1);
        Host.press(Host.RIGHT);
        assertAt(3, 1);
    }

    @Test
    public void step3EnemyTalksThenBattlesAndALossOpensNothing() {
        fight(2);
        assertEquals(54, game.currentTile);
        // Battle music is a new player, and the story player is left prefetched.
        assertNotSame(storyMusic, MindTapGame.music);
        assertEquals(Player.STARTED, MindTapGame.music.player.getState());
        assertEquals(Player.PREFETCHED, storyMusic.player.getState());
        Host.finish(false);
        Host.press(Host.SOFT_RIGHT);
        assertEquals(10, game.gameState);
        assertEquals(54, Host.tile());
        // After a loss the enemy tile stays 54 and the locked path beside it stays 2.
        assertEquals(2, game.stageMap[1][4]);
    }

    @Test
    public void step4AWinBeatsTheEnemyAndOpensTheLockedPathsJoinedToIt() {
        fight(2);
        Host.finish(true);
        Host.press(Host.SOFT_RIGHT);
        assertEquals(10, game.gameState);
        // A win turns the enemy tile into 4 and the locked tiles joined to it into 1, so the walk
        // now reaches column 6.
        assertEquals(4, Host.tile());
        assertEquals(1, game.stageMap[1][4]);
        assertEquals(1, game.stageMap[1][5]);
        Host.press(Host.RIGHT);
        assertAt(6, 1);
        Host.press(Host.LEFT);
        assertAt(3, 1);
    }

    @Test
    public void step5BeatenEnemySaysOneLineThenRematchAndTheQuitQuestion() {
        fight(1);
        assertEquals(4, game.currentTile);
        FloodBoard level = Host.battle();
        // The right soft key asks whether to quit, and down then fire answers no. The second ask
        // is answered by fire alone, which leaves for the map with new music.
        Host.press(Host.SOFT_RIGHT);
        assertEquals(true, level.quitAsked);
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        assertEquals(false, level.quitAsked);
        assertEquals(1, game.gameState);
        Host.press(Host.SOFT_RIGHT);
        MusicPlayer battleMusic = MindTapGame.music;
        Host.press(Host.FIRE);
        assertEquals(10, game.gameState);
        assertNotSame(battleMusic, MindTapGame.music);
        assertEquals(Player.STARTED, MindTapGame.music.player.getState());
    }

    @Test
    public void step6LeavingTheMapForTheMainMenuStopsTheMusic() {
        Player player = MindTapGame.music.player;
        Host.press(Host.SOFT_RIGHT);
        Host.waitFor("the main menu", () -> GameScreen.state == 0, 5000);
        // Leaving for the main menu sets the music field to null and puts its player back to
        // prefetched.
        assertNull(MindTapGame.music);
        assertEquals(Player.PREFETCHED, player.getState());
    }
}
