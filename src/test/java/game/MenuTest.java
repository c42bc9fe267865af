/*
 * Checks the main menu and the pause menu by key presses, reading the menu stack through Play and
 * the rendered frame through Host. Each cursor move is checked twice: by the item id under the
 * cursor and by the on-screen row of the white text, which awaitSelected polls together so both
 * must hold in the same frame. The test then opens options and leaves them by the soft key and by
 * item 12, and finally pauses a running level to check the pause menu and its shorter options
 * list.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import java.util.function.IntPredicate;

import org.junit.Test;

import support.Host;

/** Job 3: the main menu (moving, choosing, back) and the pause menu's own items. */
public class MenuTest {
    /** Mean y of the white (selected) menu text. */
    static int selectedRowY() {
        // Averages the row of every pure-white pixel between rows 86 and 299; for example, equal
        // counts of white on rows 100 and 110 give 105.
        int[] f = Host.frame();
        int sum = 0, n = 0;
        // The frame is read as 240 pixels wide, so i / 240 is the row and the bounds are the
        // starts of rows 86 and 300.
        for (int i = 86 * 240; i < 300 * 240; i++) {
            // The mask drops the alpha byte so only the RGB value is compared.
            if ((f[i] & 0xFFFFFF) == 0xFFFFFF) {
                sum += i / 240;
                n++;
            }
        }
        // Returns -1 when nothing is white, which fails the y > 0 check used for the first item.
        return n == 0 ? -1 : sum / n;
    }

    /** Waits for a frame with the item selected, its row (the white one) as the condition says. */
    static void awaitSelected(int id, String row, IntPredicate rowY) throws Exception {
        Host.awaitFrame("item " + id + " selected, " + row, 10000, () -> Play.selected() == id && rowY.test(selectedRowY()));
    }

    @Test
    public void menusMoveChooseAndGoBack() throws Exception {
        Play.toMainMenu();
        assertEquals(Arrays.asList(1, 17, 19, 20, 3, 21, 5), Play.items());
        awaitSelected(Play.NEW_GAME, "at the top", y -> y > 0);
        int firstRow = selectedRowY();
        Host.press(Host.DOWN);
        awaitSelected(Play.OPTIONS, "a row lower", y -> y > firstRow);
        // From OPTIONS, the second item, two UP presses go past the top and wrap to EXIT, the last
        // of the seven items.
        Host.press(Host.UP, Host.UP);
        awaitSelected(Play.EXIT, "at the bottom", y -> y > firstRow);
        Host.press(Host.DOWN);
        // DOWN from the last item wraps to the first, and the mean row must equal the first
        // reading exactly.
        awaitSelected(Play.NEW_GAME, "at the top again", y -> y == firstRow);

        Play.choose(Play.OPTIONS);
        assertEquals(1, Play.depth());
        assertEquals(Arrays.asList(8, 6, 7, 18, 12), Play.items());
        // The right soft key pops the options menu off the stack without changing the main menu's
        // cursor.
        Host.press(Host.RIGHT_SOFT);
        assertEquals("back", 0, Play.depth());
        assertEquals("cursor kept", Play.OPTIONS, Play.selected());
        Play.choose(Play.OPTIONS);
        Play.choose(12);
        assertEquals("back item", 0, Play.depth());

        Play.playLevel();
        Host.press(Host.RIGHT_SOFT);
        assertFalse(Host.is("inGame"));
        assertEquals("pause menu", 2, Play.menu());
        assertEquals(Arrays.asList(10, 22, 17, 11), Play.items());
        Play.choose(Play.OPTIONS);
        // From the pause menu the options list leaves out RESET_SCORES (7) and RESET_PROGRESS
        // (18).
        assertEquals("no resets while a game runs", Arrays.asList(8, 6, 12), Play.items());
        Host.press(Host.RIGHT_SOFT);
        assertEquals(2, Play.menu());
        // A second right soft press leaves the pause menu and play resumes in state 6.
        Host.press(Host.RIGHT_SOFT);
        Play.awaitState(6);
    }
}
