/*
 * Exit can be asked for two ways, and both open a confirmation. Right soft at the top of the main
 * menu asks, and a second right soft answers no and keeps the canvas. The Exit item asks too;
 * answering with fire quits, stops the game thread and writes the options to the ropt record.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import support.Host;

/** Job 17: exit, by the back key at the top of the main menu or by the Exit item, asked first. */
public class ExitTest {
    @Test
    public void exitAsksThenQuitsAndKeepsTheOptions() throws Exception {
        Play.toMainMenu();
        Host.press(Host.RIGHT_SOFT);
        assertEquals("back at the top asks to exit", "Exit?", Host.get("confirmText"));
        Host.press(Host.RIGHT_SOFT);
        assertFalse("no stays", Host.is("confirmOpen"));
        assertEquals(Host.canvas(), Host.current());

        // Option byte 2 is changed just before exiting, so finding 1 stored shows the options were
        // saved on exit.
        Play.settings()[2] = 1;
        Play.choose(Play.EXIT);
        assertEquals("Exit?", Host.get("confirmText"));
        Host.press(Host.FIRE);
        Host.await("the game to quit", 10000, () -> Host.current() != Host.canvas());
        assertNull("the game thread is stopped", Host.get("gameThread"));
        assertEquals("options saved on exit", 1,
                ((byte[]) Host.invoke("loadRecord", new Class<?>[] {String.class}, "ropt"))[2]);
    }
}
