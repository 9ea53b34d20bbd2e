/*
 * Tests the rules of a practice match on a single battle opened for the whole class. Most tests
 * call Host.layout, which holds the match and walls every cell (-1, unowned) except the two start
 * cells. They then write numbers into chosen cells and resume, so only the cells under test can be
 * claimed. Side 1 is the player and side 2 the computer.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class PracticeTest {
    private static FloodBoard level;

    @BeforeClass
    public static void start() {
        Host.start();
        Host.play(false, false);
        level = Host.battle();
        assertEquals(2, Host.game().gameState);
    }

    private static int owned(int side) {
        return count(level.owner, side);
    }

    private static int count(int[][] cells, int value) {
        int count = 0;
        for (int y = 0; y < level.rows; y++) {
            for (int x = 0; x < level.cols; x++) {
                if (cells[y][x] == value) {
                    count++;
                }
            }
        }
        return count;
    }

    @Test
    public void digitClaimsTheOneNeighbourHoldingItWithTheSameNumberCellsJoinedToIt() {
        // Two 1s run upward from the player, with a 2 to its left and a 3 on the diagonal. Key '0'
        // matches no neighbour, so nothing is queued or claimed.
        Host.layout(-1);
        int r = level.playerRow, c = level.playerCol;
        level.board[r - 1][c] = 1;
        level.board[r - 2][c] = 1;
        level.board[r][c - 1] = 2;
        level.board[r - 1][c - 1] = 3;
        Host.resume(level);
        Host.press('0');
        assertEquals(-1, level.queued);
        assertEquals(1, owned(1));
        // Key '1' claims the cell above and the 1 joined to it beyond. The 2 and the diagonal 3
        // stay unowned, and the player's row moves to the claimed neighbour.
        Host.press('1');
        assertEquals(1, level.owner[r - 1][c]);
        assertEquals(1, level.owner[r - 2][c]);
        assertEquals(0, level.owner[r][c - 1]);
        assertEquals(0, level.owner[r - 1][c - 1]);
        assertEquals(r - 1, level.playerRow);
    }

    @Test
    public void sameDigitAgainMovesToTheNextCellAndFireClaimsIt() {
        Host.layout(-1);
        int r = level.playerRow, c = level.playerCol;
        level.board[r - 1][c] = 2;
        level.board[r][c - 1] = 2;
        Host.resume(level);
        // Two neighbours hold 2, so the first press only queues the digit and points at the cell
        // above. Nothing is claimed yet.
        Host.press('2');
        assertEquals(2, level.queued);
        assertEquals(r - 1, level.candidates[0][0]);
        assertEquals(1, owned(1));
        // The same digit again moves the candidate to the left cell. Fire claims it and clears the
        // queue.
        Host.press('2');
        assertEquals(c - 1, level.candidates[0][1]);
        Host.press(Host.FIRE);
        assertEquals(1, level.owner[r][c - 1]);
        assertEquals(0, level.owner[r - 1][c]);
        assertEquals(-1, level.queued);
    }

    @Test
    public void computerClaimsACellEveryInterval() {
        Host.layout(-1);
        int r = level.aiRow, c = level.aiCol;
        // Three cells run right from the computer. The first two are waited for in turn, the gap
        // between the claims must exceed 1.5 seconds, and the third is still unowned just after
        // the second.
        level.board[r][c + 1] = 0;
        level.board[r][c + 2] = 1;
        level.board[r][c + 3] = 2;
        Host.resume(level);
        Host.waitFor("the first claim", () -> level.owner[r][c + 1] == 2, 4000);
        long first = System.currentTimeMillis();
        Host.waitFor("the second claim", () -> level.owner[r][c + 2] == 2, 4000);
        assertTrue(System.currentTimeMillis() - first > 1500);
        assertEquals(0, level.owner[r][c + 3]);
    }

    @Test
    public void computerClaimsTheNeighbourWithTheLargestSameNumberRegionOnceTheCentreIsTaken() {
        Host.layout(-1);
        int r = level.aiRow, c = level.aiCol;
        // With the centre owned by the player, the computer takes the neighbour whose same-number
        // region is largest. Here the two 2s below beat the single 1 to the right, and the wall
        // cell stays -1.
        level.owner[level.rows / 2][level.cols / 2] = 1;
        level.board[r][c + 1] = 1;
        level.board[r + 1][c] = 2;
        level.board[r + 2][c] = 2;
        level.owner[r][c + 2] = -1;
        Host.resume(level);
        Host.waitFor("the claim", () -> level.owner[r + 1][c] == 2 || level.owner[r][c + 1] == 2, 4000);
        assertEquals(2, level.owner[r + 2][c]);
        assertEquals(0, level.owner[r][c + 1]);
        assertEquals(-1, level.owner[r][c + 2]);
    }

    @Test
    public void layoutOneDrawsObstaclesThatNobodyOwns() {
        Host.battle();
        boolean obstacles = false;
        // Layouts are random, so up to ten starts of layout 4 are tried until more than one cell
        // is -1. Every cell is first marked as the player's, to show that startLevel leaves side 1
        // owning one cell.
        for (int tries = 0; tries < 10 && !obstacles; tries++) {
            for (int y = 0; y < level.rows; y++) {
                for (int x = 0; x < level.cols; x++) {
                    level.owner[y][x] = 1;
                }
            }
            level.startLevel(4);
            obstacles = count(level.board, -1) > 1;
            assertEquals(1, owned(1));
        }
        assertTrue(obstacles);
    }

    @Test
    public void claimNextToABombFreesTheCellsRoundItOnceTheFadesEnd() {
        Host.layout(-1);
        int r = level.playerRow, c = level.playerCol;
        // A 1 sits above the player with a bomb (-2) beyond it, and a computer cell lies diagonal
        // to the bomb. Claiming the 1 sets the bomb off.
        level.board[r - 1][c] = 1;
        level.board[r - 2][c] = -2;
        level.owner[r - 3][c - 1] = 2;
        Host.resume(level);
        Host.press('1');
        // Once the fades end, the bomb cell holds a number again and every cell round it, the
        // claimed one included, is unowned. The player is back on its start cell.
        Host.waitFor("the bomb", () -> level.board[r - 2][c] >= 0, 3000);
        assertEquals(0, level.owner[r - 1][c]);
        assertEquals(0, level.owner[r - 3][c - 1]);
        assertEquals(0, level.owner[r - 2][c]);
        assertEquals(1, level.owner[r][c]);
        assertEquals(r, level.playerRow);
    }

    @Test
    public void whenNeitherSideCanMoveTheLargerSideWinsAndRightSoftKeyStartsTheNextLevel() {
        // finish(false) gives the centre to the computer, so the player ends one cell short.
        Host.finish(false);
        assertEquals(owned(1), owned(2) - 1);
        Host.finish(true);
        assertEquals(1, level.result);
        int next = level.level + 1;
        // After a win, the right soft key starts the next level, sets result back to -1 and gives
        // each side one start cell.
        Host.press(Host.SOFT_RIGHT);
        assertEquals(next, level.level);
        assertEquals(-1, level.result);
        assertEquals(1, owned(1));
        assertEquals(1, owned(2));
    }
}
