package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import support.Host;

/** Job 8: cursor moves, chaining, undo, submitting, scoring, the time limit, winning and losing a level. */
public class PlayTest {
    static int cursor() throws Exception {
        return Host.getInt("cursorCell");
    }

    static int chainLength() throws Exception {
        return Host.getInt("chainLength");
    }

    static int outcome() throws Exception {
        return (Integer) Host.invoke("getOutcome", new Class<?>[0]);
    }

    /** Presses each key and checks the cursor cell after it. */
    static void moves(int[][] keyAndCell) throws Exception {
        for (int[] m : keyAndCell) {
            Host.press(m[0]);
            assertEquals("cursor after key " + m[0], m[1], cursor());
        }
    }

    static int direction(int from, int to) {
        for (int d = 0; d < 6; d++) {
            if (Play.neighbour(from, d) == to) {
                return d;
            }
        }
        throw new AssertionError(from + " and " + to + " are not neighbours");
    }

    /** Whether the tile at c would join a chain of the given plain kind. */
    static boolean joins(byte[] board, int c, int kind) {
        // Codes 9 and 10, and codes whose low 4 bits are 15, fit any chain, as in the play rule;
        // other codes fit only the same code.
        return Play.onBoard(c) && (board[c] == kind || board[c] == 9 || board[c] == 10 || (board[c] & 15) == 15);
    }

    /**
     * Two neighbours a, b of one plain kind, where the cells beside the way back from b to a, and
     * the next one round, do not join (a blocked move first tries the directions beside it).
     */
    static int[] pairToWalkBack() throws Exception {
        byte[] board = Play.board();
        for (int a = 0; a < 90; a++) {
            for (int d = 0; d < 6; d++) {
                int b = Play.neighbour(a, d), back = (d + 3) % 6;
                // (back + 5) % 6 is the direction before back, kept from going negative. Only
                // equal plain codes 2 to 8 are paired, so no modifier is involved.
                if (Play.onBoard(a) && board[a] >= 2 && board[a] <= 8 && Play.onBoard(b) && board[b] == board[a]
                        && !joins(board, Play.neighbour(b, (back + 1) % 6), board[a])
                        && !joins(board, Play.neighbour(b, (back + 2) % 6), board[a])
                        && !joins(board, Play.neighbour(b, (back + 5) % 6), board[a])) {
                    return new int[] {a, b};
                }
            }
        }
        throw new AssertionError("no such pair on the board");
    }

    @Test
    public void playWinThenLose() throws Exception {
        Play.toMainMenu();
        Play.playLevel();
        int d2 = Host.digit(2), d8 = Host.digit(8), d3 = Host.digit(3), d7 = Host.digit(7), d9 = Host.digit(9), d1 = Host.digit(1);
        // 44 is row 4, column 4.
        assertEquals("the cursor starts in the middle", 44, cursor());
        // Column 4 is even, so 3 goes up-right to 35 and 9 goes down-right to 45 in the same row;
        // 7 and 1 come back.
        moves(new int[][] {{d2, 34}, {d8, 44}, {d3, 35}, {d7, 44}, {d9, 45}, {d1, 44}});
        // The arrow keys go straight up and down, and along the row.
        moves(new int[][] {{Host.UP, 34}, {Host.DOWN, 44}, {Host.RIGHT, 45}, {Host.RIGHT, 46}, {Host.LEFT, 45},
            {Host.LEFT, 44}});

        // chaining, taking back by moving back and by the undo keys, a tile of another kind refused
        int[] pair = pairToWalkBack();
        int a = pair[0], b = pair[1], forth = Host.digit(Play.DIGIT[direction(a, b)]);
        Play.moveCursorTo(a);
        Host.press(Host.FIRE);
        assertEquals("fire takes the tile", 1, chainLength());
        Host.press(Host.FIRE);
        assertEquals("fire again lets it go", 0, chainLength());
        Play.select(Arrays.asList(a, b));
        assertEquals(2, chainLength());
        Host.press(Host.digit(Play.DIGIT[direction(b, a)]));
        assertEquals("moving back takes the last tile off", 1, chainLength());
        for (int undo : new int[] {Host.LEFT_SOFT, Host.STAR}) {
            Host.press(forth);
            assertEquals(2, chainLength());
            Host.press(undo);
            assertEquals("undo key " + undo, 1, chainLength());
        }
        Host.press(forth);
        // A step beside the way back. pairToWalkBack made sure that cell and the cells tried after
        // it do not join, so neither the chain nor the cursor moves.
        Host.press(Host.digit(Play.DIGIT[(direction(b, a) + 1) % 6]));
        assertEquals("a tile of another kind does not join", 2, chainLength());
        assertEquals(b, cursor());
        Host.press(Host.FIRE);
        Host.await("the chain cleared", 10000, () -> chainLength() == 0);
        // n * (n - 1) * 25 for n = 2.
        assertEquals("score of 2 tiles", 50, Host.getInt("totalScore"));
        assertEquals("tiles cleared", 2, Host.getInt("elapsedWork"));
        Host.await("a settled board", 10000, () -> !Host.is("boardChanged"));
        int time = Host.getInt("timeUsed");
        Host.await("the clock running", 10000, () -> Host.getInt("timeUsed") > time);

        // winning: clear the target, the time left is paid as a bonus, an achievement pops up
        for (int i = 0; Play.state() == 6; i++) {
            assertTrue("won within 10 chains", i < 10);
            int score = Host.getInt("totalScore");
            int n = Play.chain(8);
            if (Play.state() != 6) {
                Play.awaitState(7);
                assertEquals("won", 2, outcome());
                int bonus = Host.getInt("timeBonus");
                // 50 points per second left: 30000 ms used gives 60000 * 50 / 1000 = 3000.
                assertEquals((90000 - Host.getInt("timeUsed")) * 50 / 1000, bonus);
                assertEquals(score + n * (n - 1) * 25 + bonus, Host.getInt("totalScore"));
            }
        }
        assertTrue("quick win achievement", Play.settings()[14] > 0);
        Host.press(Host.FIRE);
        Play.awaitState(8);
        assertTrue("its popup", ((String) Host.get("currentText")).contains("of the time left"));
        Play.fireUntil(10);

        // losing the next level on time
        Play.fireUntil(6);
        assertEquals(2, Play.settings()[4]);
        // 15.5 s before the limit, which is expected to bring the time-low music (8).
        Host.set("timeUsed", Host.getInt("timeLimit") - 15500);
        Host.await("the time-low music", 10000, () -> Host.getInt("currentMusic") == 8);
        // 300 ms left, so the limit passes within a few frames.
        Host.set("timeUsed", Host.getInt("timeLimit") - 300);
        Play.awaitState(7);
        assertEquals("lost", 1, outcome());
        Play.fireUntil(9);
        assertTrue(((String) Host.get("currentText")).contains("Total: "));
        Host.press(Host.FIRE);
        Host.await("the main menu after a low score", 10000, () -> !Host.is("inGame"));
        // A lost game ends there, so nothing is saved to continue.
        assertFalse("game over leaves no save", Play.items().contains(Play.CONTINUE));
    }
}
