/*
 * Starts the app and follows it through the sound question, the splash and the main menu, checking
 * state fields and counted screen colours. The loading watch is set up before Cook.start so that
 * an early frame is not missed. It is awaited only when loadingFrameCount shows that a frame was
 * drawn.
 */
package app.primary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import support.Host;

/** Job 1: the loading screen, the sound question, the splash and skipping it. */
public class StartTest {
    static final int LOADING = 0x71A1AB, TITLE = 0xC04020, MENU = 0xFFFF5A;

    @Test
    public void loadsAsksShowsTheSplashUntilSkipped() throws Exception {
        // The loading colour must fill more than 60000 of the 76800 pixels of the 240 x 320
        // screen.
        Host.Watch loading = Host.watch(() -> Host.count(LOADING, 0, 0, 240, 320) > 60000);
        Cook.start();
        // loading shows a frame once it has run 400 ms
        if (Host.getInt("loadingFrameCount") > 0) {
            loading.await("the loading screen", 1000);
        }
        assertEquals("app.primary.MainCanvas", Host.canvas().getClass().getName());
        assertEquals("Turn sound on?", Host.get("statusText"));
        assertEquals("sound is off until answered", 0, Cook.options()[0]);

        Host.press(Host.FIRE);
        assertEquals("yes turns sound on", 1, Cook.options()[0]);
        Host.await("the splash", 5000, () -> Host.is("splashStarted"));
        Host.awaitFrame("the title over the splash colours", 3000,
                () -> Host.near(Host.pixel(120, 160), TITLE) && !Host.near(Host.pixel(5, 5), TITLE));
        Host.press(Host.FIRE);
        assertFalse(Host.is("splashActive"));
        assertEquals("main menu", 0, Cook.screen());
        Host.awaitFrame("the main menu", 3000,
                () -> Host.near(Host.pixel(120, 40), TITLE) && Host.count(MENU, 0, 90, 240, 150) > 10000);
    }
}
