/*
 * Wins level 60 and steps through states 20 to 23 of the ending, checking its two texts and a
 * picture. It ends back at the main menu. Finishing level 60 sets the reached level to 61.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import support.Host;

/** Job 10, the end: after level 60 the ending screens, then back to the main menu. */
public class EndingTest {
    static final int CENTRE_PICTURE = 0xFFE080;

    @Test
    public void endingFollowsTheLastLevel() throws Exception {
        Play.toMainMenu();
        Play.setLevel(60, 60);
        Play.playLevel();
        Host.set("rateFactor", 1000);
        Play.awaitState(7);
        Play.fireUntil(12);
        Host.press(Host.FIRE);
        Play.awaitState(20);
        assertEquals("game finished", 61, Play.settings()[3]);
        assertTrue(((String) Host.get("currentText")).contains("Ending text 1"));
        Host.press(Host.FIRE);
        Play.awaitState(21);
        Host.press(Host.FIRE);
        Play.awaitState(22);
        assertTrue(((String) Host.get("currentText")).contains("Ending text 2"));
        Host.press(Host.FIRE);
        Play.awaitState(23);
        // The picture colour must cover more than half of the 114 x 105 area at (63, 107).
        Host.awaitFrame("the ending picture", 10000, () -> Host.count(CENTRE_PICTURE, 63, 107, 114, 105) > 114 * 105 / 2);
        Host.press(Host.FIRE);
        Host.await("the main menu", 10000, () -> !Host.is("inGame") && Play.menu() == 0);
    }
}
