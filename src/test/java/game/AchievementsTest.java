/*
 * Sets a total score and rank in the settings bytes, opens the achievements view and steps through
 * its panels. Each step checks panelMode, the text, and a 48 x 48 picture fully drawn in its panel
 * colour. Pressing past the first and last panels shows that both ends hold.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import support.Host;

/** Job 14: the achievements view with its rank panel. */
public class AchievementsTest {
    static final int RANK_2 = 0x906040, GRADE_2 = 0xB0B0C0, NOT_EARNED = 0x505050;

    static void panel(int key, int panel, String text, int picture) throws Exception {
        Host.press(key);
        assertEquals(panel, Host.getInt("panelMode"));
        assertTrue(((String) Host.get("currentText")).contains(text));
        // Every one of the 48 x 48 pixels at (96, 0) must be the panel colour.
        Host.awaitFrame("the picture of panel " + panel, 10000, () -> Host.count(picture, 96, 0, 48, 48) == 48 * 48);
    }

    @Test
    public void panelsShowRankAndAchievementGrades() throws Exception {
        Play.toMainMenu();
        byte[] s = Play.settings();
        // 700000 is stored big-endian over bytes 7 to 9; the text then shows total score 700,000.
        s[7] = (byte) (700000 >> 16);
        s[8] = (byte) (700000 >> 8);
        s[9] = (byte) 700000;
        s[10] = 2;
        Play.choose(Play.ACHIEVEMENTS);
        assertEquals(7, Play.menu());
        assertTrue(((String) Host.get("currentText")).contains("You are rank 2 of 5. Total score: 700,000"));
        Host.awaitFrame("the rank picture", 10000, () -> Host.count(RANK_2, 96, 0, 48, 48) == 48 * 48);
        panel(Host.RIGHT, 1, "Chain length: grade 2", GRADE_2);
        panel(Host.LEFT, 0, "You are rank 2", RANK_2);
        // A second LEFT at panel 0 stays at panel 0.
        panel(Host.LEFT, 0, "You are rank 2", RANK_2);
        // Four presses move from panel 0 to panel 4, and the next press reaches panel 5, where a
        // further RIGHT stays.
        Host.press(Host.RIGHT, Host.RIGHT, Host.RIGHT, Host.RIGHT);
        panel(Host.RIGHT, 5, "Time left: not earned", NOT_EARNED);
        panel(Host.RIGHT, 5, "Time left: not earned", NOT_EARNED);
        Host.press(Host.RIGHT_SOFT);
        assertEquals("back to the main menu", 0, Play.depth());
    }
}
