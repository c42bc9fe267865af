/*
 * Opens the help and about pages as text pages and checks their text and drawn colours. It then
 * chooses more games, which quits the game and passes the link to the host through its messages.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import support.Host;

/** Job 15: the help and about pages, and "more games", which asks the host to open the link, then quits. */
public class HelpAboutMoreGamesTest {
    static final int TEXT = 0xE3DE76, PICTURE = 0x40A060;

    static void page(int item, String text) throws Exception {
        Play.choose(item);
        assertEquals("a text page", 1, Host.getInt("menuLayout"));
        assertTrue(((String) Host.get("currentText")).contains(text));
        // More than 200 text-colour pixels must show in the 240 x 200 area under row 91.
        Host.awaitFrame("the text", 10000, () -> Host.count(TEXT, 0, 91, 240, 200) > 200);
    }

    @Test
    public void helpAboutAndMoreGames() throws Exception {
        Play.toMainMenu("--propertiesjad", "midlet-suite.jad");
        // The main menu's item ids in order, with 17 placed right after help's 1.
        assertEquals("more games follows help", Arrays.asList(1, 17, 19, 20, 3, 15, 21, 5), Play.items());

        page(Play.HELP, "How to play");
        // Exactly 30 x 30 picture pixels in the text area means one whole picture.
        Host.awaitFrame("the picture in the help", 10000, () -> Host.count(PICTURE, 0, 91, 240, 200) == 30 * 30);
        Host.press(Host.RIGHT_SOFT);
        page(Play.ABOUT, "60 levels in 6 worlds.\n\nPlaceholder art, labels and sounds.");
        Host.press(Host.RIGHT_SOFT);

        Play.choose(Play.MORE_GAMES);
        Host.await("the game to quit", 10000, () -> Host.current() != Host.canvas());
        assertNull("the game thread is stopped", Host.get("gameThread"));
        Host.await("the host asked to open the link", 10000, () -> Host.messages().contains("http://localhost/"));
    }
}
