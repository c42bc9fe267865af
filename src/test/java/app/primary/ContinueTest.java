/*
 * Plays one game through saving, continuing and game over, and checks which main-menu items each
 * save state brings. A win on day 12 is forced by setting level, earnings and cash and running the
 * clock to its end. The test then reads the savegame and ropt records through Cook.record, quits
 * through the pause menu and checks the new-game question. It browses chapter select, continues,
 * loses the last life, and finally starts chapter 2 from chapter select.
 */
package app.primary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import support.Host;

/**
 * Jobs 4, 2 and 6: winning day 12 reaches chapter 2 and saves day 13; the menu then lists Continue and
 * chapter select, and asks before a new game; Continue resumes day 13; losing its last life ends the
 * game and the save; chapter select starts a reached chapter.
 */
public class ContinueTest {
    /**
     * Reads entry 545 + 4 × item of the resource table; for item 16 that is index 609, which the
     * test expects to be 1 while chapter 3 is unreached.
     */
    static short state(int item) throws Exception {
        return ((short[]) Host.get("resourceTable"))[545 + 4 * item];
    }

    @Test
    public void reachChapter2ContinueLoseAllAndChooseTheChapter() throws Exception {
        Cook.toMenu();
        assertFalse(Cook.items().contains(Cook.CONTINUE));
        assertFalse(Cook.items().contains(Cook.CHAPTERS));
        Cook.startDay();
        Host.set("level", 12);
        Host.set("earnedBase", 500);
        Host.set("cash", 500);
        // Setting the elapsed time to the full duration ends the day at once, so the result
        // message follows without any play.
        Host.set("levelElapsed", Host.getInt("levelDuration"));
        Host.await("the result", 10000, () -> Host.getInt("messageId") == 1);
        assertEquals("saved for day 13", 13, Cook.record("savegame")[3]);
        Host.press(Host.FIRE);
        Cook.awaitState(6, 3000);
        // Byte 7 of the options record is expected to be 2 once the win has reached chapter 2.
        assertEquals("chapter 2 reached", 2, Cook.record("ropt")[7]);

        Host.press(Host.RIGHT_SOFT);
        Host.await("the pause menu", 3000, () -> !Host.is("inGame") && Cook.screen() == 2);
        Cook.choose(Cook.QUIT);
        Host.press(Host.FIRE);
        Host.await("the main menu", 3000, () -> !Host.is("inGame") && Cook.screen() == 0);
        // With a save present the list gains Continue (0) and chapter select (2); MORE_GAMES (7)
        // is still absent.
        assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 8), Cook.items());
        Cook.choose(Cook.NEW_GAME);
        assertTrue("a new game asks first", Host.is("dialogOpen"));
        assertEquals(Cook.texts()[16] + "?", Host.get("statusText"));
        // The right soft key answers no, so the dialog closes and the save stays in place.
        Host.press(Host.RIGHT_SOFT);
        assertFalse(Host.is("dialogOpen"));
        assertTrue("no keeps the save", Cook.items().contains(Cook.CONTINUE));

        Cook.choose(Cook.CHAPTERS);
        assertEquals(Arrays.asList(14, 15, 16, 17), Cook.items());
        assertEquals("chapter 3 is greyed", 1, state(16));
        // From chapter 1 the first press reaches chapter 2, and the second must pass the greyed
        // items and wrap, landing on chapter 1 again.
        Host.press(Host.DOWN, Host.DOWN);
        assertEquals("the cursor skips greyed chapters", 14, Cook.selected());
        Host.press(Host.RIGHT_SOFT);

        Cook.choose(Cook.CONTINUE);
        Cook.awaitState(5, 5000);
        assertEquals(13, Host.getInt("level"));
        assertEquals(500, Host.getInt("score"));
        // Confirms screens up to state 10; the left soft key then leads to state 1, where the
        // day's clock runs.
        Cook.skipTo(10);
        Host.press(Host.LEFT_SOFT);
        Cook.awaitState(1, 3000);
        // With one life left, ending the day short of its goal costs the last life, shows text 64
        // and then message 4.
        Host.set("lives", 1);
        Host.set("levelElapsed", Host.getInt("levelDuration"));
        Host.await("no lives left", 10000, () -> Cook.texts()[64].equals(Host.get("helpText")));
        Host.await("the last message", 10000, () -> Host.getInt("messageId") == 4);
        Host.press(Host.FIRE);
        Host.await("the main menu", 5000, () -> !Host.is("inGame") && Cook.screen() == 0);
        // Losing every life clears byte 6 of the options record, so Continue drops out of the menu
        // while chapter select remains.
        assertEquals("the save is gone", 0, Cook.record("ropt")[6]);
        assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6, 8), Cook.items());

        Cook.choose(Cook.CHAPTERS);
        // Chapter item ids run on from CHAPTER_1, so CHAPTER_1 + 1 is chapter 2.
        Cook.choose(Cook.CHAPTER_1 + 1);
        Cook.awaitState(5, 5000);
        assertEquals("chapter 2 starts at day 13", 13, Host.getInt("level"));
        // A chapter start gives 4 lives, while DayTest leaves 3 after one lost day.
        assertEquals(4, Host.getInt("lives"));
    }
}
