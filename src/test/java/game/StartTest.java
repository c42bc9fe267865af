package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import support.Host;

public class StartTest {
    @Test
    public void hostCreatesTheScreenAndStartsItsThread() throws Exception {
        Canvas c = Host.start("game.MainMidlet");
        assertEquals("game.GameScreen", c.getClass().getName());
        Thread t = (Thread) Host.get("gameThread");
        assertTrue(t != null && (t.isAlive() || t.getState() == Thread.State.TERMINATED));
    }
}
