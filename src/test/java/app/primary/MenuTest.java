/*
 * Moves through the main menu without a save and locates the white highlight bar in the frame to
 * check each move. It checks the wrap at both ends and the row spacing, which must equal the font
 * height the game reports. It then opens options and goes back, expecting the cursor to stay on
 * the item it left.
 */
package app.primary;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import support.Host;

/** Job 2: the main menu without a save: moving (wrapping), the highlight, choosing and going back. */
public class MenuTest {
    /** Mean y of the white highlight bar under the selected item. */
    static int highlightY() {
        int[] f = Host.frame();
        int sum = 0, n = 0;
        // Scans rows 86 to 299; i / 240 is the row of each pixel whose RGB is pure white, with
        // alpha masked off.
        for (int i = 86 * 240; i < 300 * 240; i++) {
            if ((f[i] & 0xFFFFFF) == 0xFFFFFF) {
                sum += i / 240;
                n++;
            }
        }
        // Returns -1 while no white pixel is found, so awaitHighlight keeps waiting.
        return n == 0 ? -1 : sum / n;
    }

    static int awaitHighlight(int id) throws Exception {
        Host.awaitFrame("item " + id + " selected", 3000, () -> Cook.selected() == id && highlightY() > 0);
        return highlightY();
    }

    @Test
    public void moveChooseAndGoBack() throws Exception {
        Cook.toMenu();
        assertEquals("no continue without a save, no chapters, no link", Arrays.asList(1, 3, 4, 5, 6, 8), Cook.items());
        int first = awaitHighlight(Cook.NEW_GAME);
        Host.press(Host.DOWN);
        int second = awaitHighlight(Cook.OPTIONS);
        assertEquals("a row down", (int) Host.invoke("getFontHeight", new Class<?>[] {int.class}, 0), second - first);
        // Two presses up from Options pass New game and wrap to Exit at the bottom of the list.
        Host.press(Host.UP, Host.UP);
        awaitHighlight(Cook.EXIT);
        Host.press(Host.DOWN);
        assertEquals("wraps round", first, awaitHighlight(Cook.NEW_GAME));

        Cook.choose(Cook.OPTIONS);
        assertEquals(1, Cook.screen());
        Host.press(Host.RIGHT_SOFT);
        assertEquals("back", 0, Cook.screen());
        assertEquals("the cursor is kept", Cook.OPTIONS, Cook.selected());
    }
}
