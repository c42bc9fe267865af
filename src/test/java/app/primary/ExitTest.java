/*
 * Exits twice over. First the back key at the top of the main menu opens the exit question, and
 * the right soft key declines it. Then the Exit item is confirmed with fire, after which the
 * canvas is gone and the game thread field is null.
 */
package app.primary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import support.Host;

/** Job 12: exit, by the back key at the top of the main menu or by the Exit item, asked first. */
public class ExitTest {
    @Test
    public void exitAsksThenQuitsAndKeepsTheOptions() throws Exception {
        Cook.toMenu();
        Host.press(Host.RIGHT_SOFT);
        assertEquals("back at the top asks to exit", Cook.texts()[7] + "?", Host.get("statusText"));
        Host.press(Host.RIGHT_SOFT);
        assertFalse("no stays", Host.is("dialogOpen"));
        assertEquals(Host.canvas(), Host.current());

        // Changed only in memory, so finding it in the record shows that exiting wrote the
        // options.
        Cook.options()[2] = 1;
        Cook.choose(Cook.EXIT);
        assertEquals(Cook.texts()[7] + "?", Host.get("statusText"));
        Host.press(Host.FIRE);
        Host.await("the MIDlet to end", 5000, () -> Host.current() != Host.canvas());
        assertNull("the game thread is stopped", Host.get("gameThread"));
        assertEquals("options saved on exit", 1, Cook.record("ropt")[2]);
    }
}
