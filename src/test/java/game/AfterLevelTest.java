/*
 * Wins level 9 and follows the screens after it, found by awaited states, through to level 10. It
 * then wins level 10 and follows the screens to world 2. Between the levels it checks the settings
 * bytes, the stored records and the milestone id. State 12 comes before state 11 after the stage
 * screen.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import support.Host;

/** Job 10: after a won level, the results, level complete, stage and world screens, then the next level. */
public class AfterLevelTest {
    static final int LOGO = 0x8040C0;

    static void assertText(String part) throws Exception {
        String text = (String) Host.get("currentText");
        assertTrue(text + " shows " + part, text.contains(part));
    }

    @Test
    public void resultsLevelCompleteStageAndWorldScreensLeadToTheNextLevels() throws Exception {
        Play.toMainMenu();
        Play.setLevel(9, 9);
        Play.playLevel();
        // Leaves 2 work short of the level's total before the chain below; chain returns the
        // length reported as Longest chain.
        Host.set("elapsedWork", Host.getInt("totalWork") - 2);
        int n = Play.chain(2);
        Play.awaitState(7);
        Play.fireUntil(9);
        assertText("Level won");
        assertText("Time bonus: ");
        assertText("Longest chain: " + n);

        Play.fireUntil(10);
        assertText("World 1: stage 9 done, Rank 1");
        // Exactly 100 x 40 logo pixels must show in the top 60 rows, so the whole logo is on
        // screen.
        Host.awaitFrame("the sliding logo", 10000, () -> Host.count(LOGO, 0, 0, 240, 60) == 100 * 40);
        Host.press(Host.FIRE);
        Play.awaitState(12);
        Play.awaitState(11);
        assertText("World 1: tower nearly built");
        Host.press(Host.FIRE);

        Play.awaitState(3);
        // Byte 4 holds the level to play and byte 3 the level reached; both are 10 after winning
        // level 9.
        assertEquals("next level", 10, Play.settings()[4]);
        assertEquals("reached", 10, Play.settings()[3]);
        byte[] stored = (byte[]) Host.invoke("loadRecord", new Class<?>[] {String.class}, "ropt");
        // The ropt record keeps the reached level at the same byte 3.
        assertEquals("progress stored", 10, stored[3]);
        assertNotNull("game saved", Host.invoke("loadRecord", new Class<?>[] {String.class}, "did"));
        assertEquals("milestone of level 10", 122, Host.getInt("msgTitleId"));

        Play.fireUntil(6);
        // Level 10 is played with rateFactor set to 1000 until state 7.
        Host.set("rateFactor", 1000);
        Play.awaitState(7);
        Play.fireUntil(10);
        assertText("World 1 complete");
        Host.press(Host.FIRE);
        Play.awaitState(12);
        Host.awaitFrame("the world heading", 10000, () -> Host.count(0xFF0000, 0, 100, 240, 60) > 0);
        Host.press(Host.FIRE);
        Play.awaitState(3);
        // After world 1 the next level is 11.
        assertEquals("next world", 11, Play.settings()[4]);
    }
}
