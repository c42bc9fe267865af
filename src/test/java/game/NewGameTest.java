/*
 * Follows a new game from the menu through loading, the first-play story (state 18), the milestone
 * screen (state 3) and the level intro (state 5) into play (state 6). Each stage is checked
 * through both the game's fields and pixel counts in fixed regions of the frame. The loading bar
 * is watched from before the menu choice, so a bar drawn only briefly is still seen.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import support.Host;

/** Jobs 4 and 7: a new game's loading, first-play story and first level, with its milestone screen and level intro. */
public class NewGameTest {
    /**
     * RGB colours counted in the frame to detect the loading bar, the milestone picture and the
     * intro box.
     */
    static final int LOAD_BAR = 0x404040, MILESTONE_PICTURE = 0x5090D0, INTRO_BOX = 0x423E6A;

    @Test
    public void newGameShowsStoryMilestoneAndIntroThenPlays() throws Exception {
        Play.toMainMenu();
        // the loading screen is redrawn at most every 200 ms: let the menu stand a moment first
        Host.await("a moment in the menu", 10000, () -> Host.getInt("smoothTime") - Host.getInt("lastProgressTime") > 300);
        // The watch starts before NEW_GAME is chosen and flags any frame with more than 100
        // bar-coloured pixels in the 240 x 20 strip at y 150.
        Host.Watch loading = Host.watch(() -> Host.count(LOAD_BAR, 0, 150, 240, 20) > 100);
        Play.choose(Play.NEW_GAME);
        loading.await("the loading bar", 10000);

        Play.awaitState(18);
        // settings[3] is the reached level (see Play.setLevel); a value of 1 marks that the first
        // play has begun.
        assertEquals("first play is recorded", 1, Play.settings()[3]);
        assertTrue("story text", ((String) Host.get("currentText")).contains("Story (first play)"));
        Host.press(Host.FIRE);

        Play.awaitState(3);
        assertEquals("level 1", 1, Play.settings()[4]);
        assertEquals("milestone of level 1 shown once", 1, Play.settings()[5]);
        assertEquals("milestone title", 119, Host.getInt("msgTitleId"));
        assertTrue(((String) Host.get("currentText")).contains("Milestone text for level 1"));
        // Exactly 126 * 51 matching pixels in the 240 x 51 strip at y 29 means the picture fills a
        // full-height block of that size, with no stray pixels.
        Host.awaitFrame("the milestone picture", 10000, () -> Host.count(MILESTONE_PICTURE, 0, 29, 240, 51) == 126 * 51);
        Host.press(Host.FIRE);

        Play.awaitState(5);
        assertEquals("World 1", Host.get("levelLabel"));
        assertEquals("Stage 1", Host.get("stageLabel"));
        Host.awaitFrame("the level intro box", 10000, () -> Host.count(INTRO_BOX, 0, 122, 240, 76) > 10000);

        Play.awaitState(6);
        // The clock must be near zero when play begins; the intro time is not counted.
        assertTrue("the clock starts at zero", Host.getInt("timeUsed") < 2000);
        assertEquals("limit of level 1", 90000, Host.getInt("timeLimit"));
        assertEquals("target of level 1", 10, Host.getInt("totalWork"));
        // More than 75 of the board's tiles must show their kind's colour, with the board's top
        // left at 25, 68.
        Host.awaitFrame("the board", 10000, () -> Play.tilesShown(25, 68) > 75);
    }
}
