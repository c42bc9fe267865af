/*
 * Saves a game by quitting, fills the progress part of settings by hand, and then resets progress
 * from the options menu. Answering no must keep everything; answering yes must zero all but the
 * first three bytes, store that in "ropt", delete the "did" save and remove CONTINUE. A new game
 * then starts with the first-play story again.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import support.Host;

/** Job 16: resetting all progress (asked first) clears levels, achievements, total and the saved game. */
public class ResetProgressTest {
    @Test
    public void resetClearsProgressAndTheSave() throws Exception {
        Play.toMainMenu();
        Play.playLevel();
        Host.press(Host.RIGHT_SOFT);
        // QUIT asks first; the FIRE press that follows confirms it, and the game is saved.
        Play.choose(Play.QUIT);
        Host.press(Host.FIRE);
        Host.await("the main menu", 10000, () -> !Host.is("inGame") && Play.menu() == 0);
        assertTrue("a saved game", Play.items().contains(Play.CONTINUE));
        byte[] s = Play.settings();
        // Written into the first 15 settings bytes, so the reset is checked against nonzero
        // levels, totals and achievements.
        byte[] progress = {1, 32, 1, 5, 5, 5, 0, 0, 48, 57, 1, 1, 1, 1, 1};
        System.arraycopy(progress, 0, s, 0, 15);

        Play.choose(Play.OPTIONS);
        Play.choose(Play.RESET_PROGRESS);
        assertEquals("asks first", "Reset all progress?", Host.get("confirmText"));
        // The right soft key answers no.
        Host.press(Host.RIGHT_SOFT);
        assertArrayEquals("no keeps everything", progress, Play.settings());
        Play.choose(Play.RESET_PROGRESS);
        Host.press(Host.FIRE);
        // Bytes 0..2 survive the reset; bytes 3..14 become zero.
        byte[] reset = {1, 32, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        assertArrayEquals("sound and options stay, progress goes", reset, Play.settings());
        assertArrayEquals("stored", reset, (byte[]) Host.invoke("loadRecord", new Class<?>[] {String.class}, "ropt"));
        assertNull("the save is deleted", Host.invoke("loadRecord", new Class<?>[] {String.class}, "did"));
        // Leaves options for the main menu, where the list is read again.
        Host.press(Host.RIGHT_SOFT);
        assertFalse("no continue", Play.items().contains(Play.CONTINUE));
        Play.choose(Play.NEW_GAME);
        // With the reached level back at zero, a new game shows the first-play story (state 18)
        // again.
        Play.awaitState(18);
    }
}
