package support;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts a MIDlet in MicroEmulator, headless, and drives its canvas as the host does. */
public final class Host {
    /** Key codes MicroEmulator sends. */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private static Canvas canvas;

    private Host() {
    }

    /** Starts the MIDlet at 240x320 and returns its canvas once the host shows it. */
    public static Canvas start(final String midlet) throws Exception {
        Thread t = new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[] {"--resizableDevice", "240", "320", midlet});
            }
        });
        t.setDaemon(true);
        t.start();
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            Displayable d = MIDletBridge.getMIDletAccess() == null ? null
                    : MIDletBridge.getMIDletAccess().getDisplayAccess() == null ? null
                    : MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
            if (d instanceof Canvas) {
                canvas = (Canvas) d;
                return canvas;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("the MIDlet showed no canvas");
    }

    public static Canvas canvas() {
        return canvas;
    }

    /** Presses and releases a key, as the host does, then lets the game's loop see it. */
    public static void press(int keyCode) throws Exception {
        call("keyPressed", keyCode);
        Thread.sleep(120);
        call("keyReleased", keyCode);
        Thread.sleep(120);
    }

    private static void call(String name, int keyCode) throws Exception {
        Method m = Canvas.class.getDeclaredMethod(name, int.class);
        m.setAccessible(true);
        m.invoke(canvas, keyCode);
    }

    /** A static field of the canvas's class. */
    public static Object get(String name) throws Exception {
        return field(name).get(null);
    }

    public static int getInt(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    public static void set(String name, Object value) throws Exception {
        field(name).set(null, value);
    }

    private static Field field(String name) throws Exception {
        Field f = canvas.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Calls a static method of the canvas's class. */
    public static Object invoke(String name, Class<?>[] types, Object... args) throws Exception {
        Method m = canvas.getClass().getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    /** Waits until the condition holds, failing after the timeout. */
    public static void await(String what, long millis, Condition c) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    public interface Condition {
        boolean holds() throws Exception;
    }
}
