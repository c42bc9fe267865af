/*
 * Starts a race on level 10, checks its longer time limit and the head start already counted, and
 * follows the wandering tile (code 15, in activeCell) both in the board and on screen. The test
 * then wins by repeatedly chaining a settled plain tile next to the wanderer into it, until the
 * level ends with a win and the rate has caught up with the time used.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import support.Host;

/** Job 9: a 10th level's race with the wandering special tile. */
public class RaceTest {
    /**
     * RGB colour of the wanderer checked at a cell centre.
     */
    static final int WANDERER = 0x00FFC0;

    static int wanderer() throws Exception {
        return Host.getInt("activeCell");
    }

    /** Centre of cell c on the race layout at 240 x 320 (board at 25, 45). */
    static boolean wandererShownAt(int c) {
        // Cells are 21 pixels apart and odd columns sit 10 pixels lower; +11 reaches the centre.
        // For example, c = 23 gives column 3 and row 2, so x = 25 + 63 + 11 = 99 and y = 45 + 42 +
        // 10 + 11 = 108.
        int col = c % 10;
        return Host.near(Host.pixel(25 + col * 21 + 11, 45 + c / 10 * 21 + (col & 1) * 10 + 11), WANDERER);
    }

    /** Plays a chain of two, once the board has settled: a tile beside the wanderer, then the wanderer. */
    static void chainThroughWanderer() throws Exception {
        // Also stops waiting once play has ended, so the test's loop can exit after the win.
        Host.await("a settled board", 10000, () -> !Host.is("boardChanged") || Play.state() != 6);
        int w = wanderer();
        byte[] board = Play.board(), flags = (byte[]) Host.get("cellFlags");
        for (int d = 0; d < 6; d++) {
            int a = Play.neighbour(w, d);
            // Takes a plain kind 2..8 next to the wanderer; bit 4 of both flags must be set,
            // meaning both tiles are settled.
            if (Play.onBoard(a) && board[a] >= 2 && board[a] <= 8 && (flags[a] & flags[w] & 4) != 0) {
                Play.moveCursorTo(a);
                Host.press(Host.FIRE);
                // (d + 3) % 6 is the opposite direction, leading from a back to the wanderer.
                Host.press(Host.digit(Play.DIGIT[(d + 3) % 6]));
                Host.press(Host.FIRE);
                Host.await("the chain done", 10000, () -> Host.getInt("chainLength") == 0 || Play.state() != 6);
                Host.frames(2, 1000);
                // When no neighbour qualifies, nothing is played and the test's loop simply calls
                // again.
                return;
            }
        }
    }

    @Test
    public void raceIsWonByChainingThroughTheWanderer() throws Exception {
        Play.toMainMenu();
        // Reached and current level 10, where a race takes place.
        Play.setLevel(10, 10);
        Play.playLevel();
        // 90000 * 1.25 = 112500.
        assertEquals("a quarter more time", 112500, Host.getInt("timeLimit"));
        // A fifth of 112500 is 22500, already counted as used when play starts.
        assertTrue("a fifth of it already used", Host.getInt("timeUsed") >= 22500);
        int start = wanderer();
        assertEquals("the wanderer is on the board", 15, Play.board()[start]);
        Host.awaitFrame("the wanderer", 10000, () -> wandererShownAt(wanderer()));
        Host.await("the wanderer moving", 10000, () -> wanderer() != start);
        assertEquals(15, Play.board()[wanderer()]);
        Host.awaitFrame("the wanderer moved", 10000, () -> wandererShownAt(wanderer()));

        for (int i = 0; Play.state() == 6; i++) {
            assertTrue("won within 10 chains", i < 10);
            chainThroughWanderer();
        }
        Play.awaitState(7);
        assertEquals("won", 2, (int) (Integer) Host.invoke("getOutcome", new Class<?>[0]));
        // rateFactor / 16 of the limit must reach the time used; long arithmetic keeps the product
        // from overflowing int.
        assertTrue("the rate, raised only by the wanderer, caught up with the time",
                Host.getInt("rateFactor") * 112500L >= 16L * Host.getInt("timeUsed"));
    }
}
