/*
 * Starts a new game with the tutorial on and pauses it by the right soft key, then by the host's
 * pauseApp, then once more to quit. While paused, gameTime must not advance. Turning the tutorial
 * off from the pause menu ends the running tutorial and writes the option. Resuming is proven by
 * gameTime moving again, and quitting after the question leaves no game loaded.
 */
package app.primary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import support.Host;

/**
 * Jobs 8 and 3: pausing by the right soft key and by the host; the pause menu's options turn the
 * running tutorial off; resuming; quitting to the main menu.
 */
public class PauseTest {
    static void awaitPauseMenu() throws Exception {
        Host.await("the pause menu", 3000, () -> !Host.is("inGame") && Cook.screen() == 2);
    }

    static void awaitClock() throws Exception {
        // Samples gameTime and waits for it to grow, showing that the game loop runs again.
        int t = Host.getInt("gameTime");
        Host.await("the game running", 3000, () -> Host.getInt("gameTime") > t);
    }

    @Test
    public void pauseSkipTheTutorialResumeAndQuit() throws Exception {
        Cook.toMenu();
        Cook.choose(Cook.NEW_GAME);
        Cook.awaitState(7, 10000);
        Cook.skipTo(1);
        assertTrue(Host.is("tutorialActive"));

        Host.press(Host.RIGHT_SOFT);
        awaitPauseMenu();
        assertEquals(Arrays.asList(9, 3, 10), Cook.items());
        int time = Host.getInt("gameTime");
        Host.frames(10, 1000);
        // gameTime must be unchanged after the frames pass, so a paused game does not count time.
        assertEquals("the game stands while paused", time, Host.getInt("gameTime"));
        Cook.choose(Cook.OPTIONS);
        Cook.choose(Cook.TUTORIAL);
        assertFalse("the tutorial is skipped", Host.is("tutorialActive"));
        assertEquals(0, Cook.record("ropt")[4]);
        Host.press(Host.RIGHT_SOFT);
        Cook.choose(Cook.RESUME);
        Cook.awaitState(1, 3000);
        awaitClock();
        assertTrue("the day's clock runs", Host.is("clockRunning"));

        Host.pauseApp();
        awaitPauseMenu();
        assertTrue(Host.is("paused"));
        // After the host resumes, the pause menu stays up until the right soft key returns to the
        // game.
        Host.startApp();
        Host.press(Host.RIGHT_SOFT);
        Cook.awaitState(1, 3000);
        awaitClock();

        Host.press(Host.RIGHT_SOFT);
        awaitPauseMenu();
        Cook.choose(Cook.QUIT);
        assertEquals(Cook.texts()[14] + "?", Host.get("statusText"));
        Host.press(Host.FIRE);
        Host.await("the main menu", 3000, () -> !Host.is("inGame") && Cook.screen() == 0);
        assertFalse(Host.is("gameLoaded"));
    }
}
