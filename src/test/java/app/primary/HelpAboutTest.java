/*
 * Opens the help and about pages with the jad properties loaded. For each page it checks the
 * screen id, that the second line shown comes from the page's text, and that the panel colour
 * fills the frame. It then chooses the link item and expects the host to receive the address while
 * the game canvas stays current.
 */
package app.primary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import support.Host;

/** Job 11: the help and about pages, and the link, which asks the host to open it. */
public class HelpAboutTest {
    static final int PANEL = 0xAEDBFF;

    static void page(int item, int screen, int text) throws Exception {
        Cook.choose(item);
        assertEquals(screen, Cook.screen());
        assertTrue(Cook.texts()[text].contains(((String[]) Host.get("lineText"))[1]));
        // More than 20000 panel-coloured pixels in that band count as the page framed.
        Host.awaitFrame("the framed page", 3000, () -> Host.count(PANEL, 0, 100, 240, 150) > 20000);
    }

    @Test
    public void helpAboutAndTheLink() throws Exception {
        Cook.toMenu("--propertiesjad", "midlet-suite.jad");
        assertEquals("the link follows about", Arrays.asList(1, 3, 4, 5, 6, 7, 8), Cook.items());

        page(Cook.HELP, 7, 24);
        Host.press(Host.RIGHT_SOFT);
        page(Cook.ABOUT, 3, 25);
        Host.press(Host.RIGHT_SOFT);

        Cook.choose(Cook.MORE_GAMES);
        Host.await("the host asked to open the link", 5000, () -> Host.messages().contains("http://localhost/"));
        assertEquals("the platform needs no exit: the game stays", Host.canvas(), Host.current());
    }
}
