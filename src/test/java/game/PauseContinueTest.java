/*
 * Drives a single level through the pause menu: the clock stops while paused, resume, shuffle with
 * its time cost, then quit with a confirmation, which writes the "did" record and puts CONTINUE
 * first in the main menu. Continuing must restore the score, the cleared count, the clock and the
 * board exactly. Finally the host's pause must bring up the pause menu and set the paused flag.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import support.Host;

/**
 * Jobs 11 and 5: pausing (right soft key), resume, shuffle, quit to the main menu (which saves),
 * continuing the saved game, and the host's pause.
 */
public class PauseContinueTest {
    static void awaitPauseMenu() throws Exception {
        // The pause menu is menu type 2, shown only while the game is not in play.
        Host.await("the pause menu", 10000, () -> !Host.is("inGame") && Play.menu() == 2);
    }

    @Test
    public void pauseResumeShuffleQuitAndContinue() throws Exception {
        Play.toMainMenu();
        // CONTINUE appears only once a save exists.
        assertFalse("no continue without a save", Play.items().contains(Play.CONTINUE));
        Play.playLevel();
        // A chain of up to 4 changes the score and board, so the restore check later compares
        // values that differ from a fresh level.
        Play.chain(4);

        Host.press(Host.RIGHT_SOFT);
        awaitPauseMenu();
        int time = Host.getInt("timeUsed");
        // Ten frames pass while paused; timeUsed must not change during them.
        Host.frames(10, 1000);
        assertEquals("the clock stops while paused", time, Host.getInt("timeUsed"));
        Play.choose(Play.RESUME);
        Play.awaitState(6);

        Host.press(Host.RIGHT_SOFT);
        awaitPauseMenu();
        byte[] before = Play.board().clone();
        time = Host.getInt("timeUsed");
        Play.choose(Play.SHUFFLE);
        Play.awaitState(6);
        // A tenth of level 1's 90000 limit is 9000; >= allows for time that passes after resuming.
        assertTrue("shuffle costs a tenth of the time", Host.getInt("timeUsed") >= time + 9000);
        int changed = 0;
        for (int c = 0; c < 90; c++) {
            changed += before[c] != Play.board()[c] ? 1 : 0;
        }
        // More than 20 of the 90 cells must differ after the shuffle.
        assertTrue("shuffle renews the tiles", changed > 20);

        // Waits for the board to settle, so the board read here is the one the save holds.
        Host.await("a settled board", 10000, () -> !Host.is("boardChanged"));
        byte[] board = Play.board().clone();
        int score = Host.getInt("totalScore"), cleared = Host.getInt("elapsedWork");
        Host.press(Host.RIGHT_SOFT);
        awaitPauseMenu();
        // The clock is read in the pause menu, where it stands still, so it must equal the
        // restored value exactly.
        time = Host.getInt("timeUsed");
        Play.choose(Play.QUIT);
        assertEquals("quitting asks first", "Quit to menu?", Host.get("confirmText"));
        Host.press(Host.FIRE);
        Host.await("the main menu", 10000, () -> !Host.is("inGame") && Play.menu() == 0);
        assertNotNull("the game is saved", Host.invoke("loadRecord", new Class<?>[] {String.class}, "did"));
        assertEquals("continue shows first", Play.CONTINUE, (int) Play.items().get(0));

        Play.choose(Play.CONTINUE);
        // Continuing enters at the level intro (state 5) before play resumes.
        Play.awaitState(5);
        assertEquals(1, Play.settings()[4]);
        assertEquals(score, Host.getInt("totalScore"));
        assertEquals(cleared, Host.getInt("elapsedWork"));
        assertEquals(time, Host.getInt("timeUsed"));
        assertArrayEquals(board, Play.board());
        Play.awaitState(6);

        Host.pauseApp();
        // The host's pause ends play and opens the pause menu.
        awaitPauseMenu();
        assertTrue("the game stands while the host has it paused", Host.is("paused"));
    }
}
