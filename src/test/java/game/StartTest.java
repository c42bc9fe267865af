/*
 * Starts the game and checks the sound question's text and its yes and no labels, then answers no
 * and waits for the intro picture. Skipping the intro must reach the main menu, release the intro
 * strings and show the logo.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import support.Host;

/** Jobs 1 and 2: start, the "enable sound?" question answered no, the intro and skipping it. */
public class StartTest {
    /**
     * Colours are 0xRRGGBB and are matched within Host.near's tolerance.
     */
    static final int LABEL = Play.LABEL, INTRO_PICTURE = 0x40A0A0, LOGO = 0x8040C0;

    @Test
    public void startAsksForSoundThenShowsTheIntroUntilSkipped() throws Exception {
        Play.start();
        assertEquals("the question names the sound item", "Turn sound on?", Host.get("confirmText"));
        assertTrue("question text", Host.count(LABEL, 0, 86, 240, 30) > 0);
        assertTrue("yes label", Host.count(LABEL, 0, 300, 60, 20) > 0);
        assertTrue("no label", Host.count(LABEL, 180, 300, 60, 20) > 0);
        assertEquals("sound starts off", 0, Play.settings()[0]);

        Play.answerSound(false);
        assertEquals("no keeps sound off", 0, Play.settings()[0]);
        // Answering no leaves sound slot 1 unloaded.
        assertNull("no sound was loaded", ((Object[]) Host.get("soundData"))[1]);
        Host.awaitFrame("the intro picture", 10000, () -> Host.count(INTRO_PICTURE, 0, 100, 240, 120) > 0);
        assertNotNull("intro strings are loaded", ((String[]) Host.get("strings"))[60]);

        Play.skipIntro();
        assertEquals("main menu", 0, Play.menu());
        assertFalse(Host.is("inGame"));
        assertNull("intro strings are released", ((String[]) Host.get("strings"))[60]);
        // The logo must appear at 120, 30 while no intro pixel is left anywhere in the 240x320
        // frame.
        Host.awaitFrame("the logo over the main menu", 10000,
                () -> Host.near(Host.pixel(120, 30), LOGO) && Host.count(INTRO_PICTURE, 0, 0, 240, 320) == 0);
    }
}
