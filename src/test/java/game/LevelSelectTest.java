/*
 * Sets the reached and current level and opens the level select from New game. It checks the
 * arrows by colour, the bounds on moving, key repeat and a finished game. Choosing level 3 then
 * loads it with its work target and a zero score. Settings byte 4 holds the current level.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import support.Host;

/** Job 6: the level select shown by New game once level 2 has been reached. */
public class LevelSelectTest {
    static final int ARROW = 0xE3DE76;  // frames 0 and 1

    /** Waits for a frame showing the previous/next arrows beside the level (10 x 16 pixels each). */
    static void awaitArrows(boolean previous, boolean next) throws Exception {
        // Each arrow is 10 x 16 = 160 pixels, counted in its own half of the band at rows 150 to
        // 190. Each count must match the requested previous or next flag.
        Host.awaitFrame("arrows " + previous + " " + next, 10000, () -> (Host.count(ARROW, 0, 150, 120, 40) == 160) == previous
                && (Host.count(ARROW, 120, 150, 120, 40) == 160) == next);
    }

    @Test
    public void levelSelectMovesWithinReachedLevelsAndStartsTheChosenOne() throws Exception {
        Play.toMainMenu();
        // Reached 3 and current level 1, as the presses below show: RIGHT gives 2, two more stop
        // at 3 and three LEFTs stop at 1.
        Play.setLevel(3, 1);
        Play.choose(Play.NEW_GAME);
        Play.awaitState(1);
        awaitArrows(false, true);
        Host.press(Host.RIGHT);
        assertEquals(2, Play.settings()[4]);
        Host.press(Host.RIGHT, Host.RIGHT);
        assertEquals("not past the reached level", 3, Play.settings()[4]);
        awaitArrows(true, false);
        Host.press(Host.LEFT, Host.LEFT, Host.LEFT);
        assertEquals("not below level 1", 1, Play.settings()[4]);
        // Holding RIGHT must repeat, since it has to move from 1 to 3.
        Host.hold(Host.RIGHT, "a held key to repeat", () -> Play.settings()[4] == 3);
        Host.press(Host.RIGHT_SOFT);
        Host.await("the main menu", 10000, () -> !Host.is("inGame"));

        // Reached 61 marks a finished game, and level 60 is the highest that can be picked, so the
        // next arrow is gone.
        Play.setLevel(61, 60);
        Play.choose(Play.NEW_GAME);
        Play.awaitState(1);
        awaitArrows(true, false);
        Host.press(Host.RIGHT);
        assertEquals("the game is finished: level 60 is the last", 60, Play.settings()[4]);
        Host.press(Host.RIGHT_SOFT);
        Host.await("the main menu", 10000, () -> !Host.is("inGame"));

        Play.setLevel(3, 3);
        Play.choose(Play.NEW_GAME);
        Play.awaitState(1);
        Host.press(Host.FIRE);
        Play.awaitState(5);
        assertEquals("level 3 has no milestone and is loaded", 3, Play.settings()[4]);
        // Loading level 3 sets its target of 11 work and resets the score.
        assertEquals("target of level 3", 11, Host.getInt("totalWork"));
        assertEquals("score starts at zero", 0, Host.getInt("totalScore"));
    }
}
