package support;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEMutableImage;

/** Starts a MIDlet in MicroEmulator, headless, and drives its canvas as the host does. */
public final class Host {
    /** Key codes MicroEmulator sends. */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    /**
     * Character code of '*'.
     */
    public static final int STAR = 42;

    private static Canvas canvas;
    private static MIDletAccess access;
    private static final Object frameLock = new Object();
    private static int[] frame;
    private static int frameW, frameH, frameCount;
    private static final List<Watch> watches = new ArrayList<Watch>();
    private static final List<String> messages = new ArrayList<String>();

    private Host() {
    }

    /** The host's code for digit key d. */
    public static int digit(int d) {
        // For example, digit(5) is 53, the code of '5'.
        return '0' + d;
    }

    /**
     * Starts the MIDlet at 240x320 and returns its canvas once the host shows it; hostArgs follow
     * the MIDlet's name (e.g. --propertiesjad FILE).
     */
    public static Canvas start(final String midlet, String... hostArgs) throws Exception {
        final List<String> args = new ArrayList<String>();
        args.add("--resizableDevice");
        args.add("240");
        args.add("320");
        args.add(midlet);
        for (String a : hostArgs) {
            args.add(a);
        }
        // Texts the emulator would show the user are collected for messages().
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                synchronized (messages) {
                    messages.add(text);
                }
            }
        });
        Thread t = new Thread(new Runnable() {
            public void run() {
                Headless.main(args.toArray(new String[0]));
            }
        });
        // A daemon thread, so the still-running emulator does not keep the JVM alive after the
        // tests.
        t.setDaemon(true);
        t.start();
        long end = System.currentTimeMillis() + 20000;
        boolean listening = false;
        while (System.currentTimeMillis() < end) {
            // The device exists only some time after the emulator starts, and the listener is
            // added once.
            if (!listening && DeviceFactory.getDevice() != null) {
                listening = listenToFrames();
            }
            Displayable d = current();
            // Returns only once frames are being captured, so every frame painted after start is
            // seen.
            if (d instanceof Canvas && listening) {
                canvas = (Canvas) d;
                access = MIDletBridge.getMIDletAccess();
                return canvas;
            }
            Thread.sleep(5);
        }
        throw new AssertionError("the MIDlet showed no canvas");
    }

    /** Keeps a copy of every frame the host paints. */
    private static boolean listenToFrames() throws Exception {
        DisplayComponent dc = displayComponent();
        if (dc == null) {
            return false;
        }
        dc.addDisplayRepaintListener(new DisplayRepaintListener() {
            public void repaintInvoked(MutableImage image) {
                int w = image.getWidth(), h = image.getHeight();
                // A fresh array each frame, so a frame handed out earlier is never overwritten.
                int[] px = new int[w * h];
                image.getRGB(px, 0, w, 0, 0, w, h);
                synchronized (frameLock) {
                    frame = px;
                    frameW = w;
                    frameH = h;
                    frameCount++;
                    // Watches judge each frame under the lock, before the next frame replaces it.
                    for (Watch watch : watches) {
                        watch.check();
                    }
                    // Wakes frames() and Watch.await, which wait on this lock.
                    frameLock.notifyAll();
                }
            }
        });
        return true;
    }

    private static DisplayComponent displayComponent() throws Exception {
        DeviceDisplay dd = DeviceFactory.getDevice().getDeviceDisplay();
        if (dd == null) {
            return null;
        }
        // The display keeps its context in a private field named "context".
        Field f = dd.getClass().getDeclaredField("context");
        f.setAccessible(true);
        EmulatorContext context = (EmulatorContext) f.get(dd);
        return context == null ? null : context.getDisplayComponent();
    }

    /** What the host shows now (null once no MIDlet shows anything). */
    public static Displayable current() {
        MIDletAccess a = MIDletBridge.getMIDletAccess();
        return a == null || a.getDisplayAccess() == null ? null : a.getDisplayAccess().getCurrent();
    }

    public static Canvas canvas() {
        return canvas;
    }

    /** Presses and releases a key, as the host does, each time letting the game's loop see it. */
    public static void press(int keyCode) throws Exception {
        call("keyPressed", keyCode);
        // Two frames let the game's loop run at least once with the key down, and again with it
        // up.
        frames(2, 2000);
        call("keyReleased", keyCode);
        frames(2, 2000);
    }

    /** Holds a key down until the condition holds, then lets it go. */
    public static void hold(int keyCode, String what, Condition until) throws Exception {
        call("keyPressed", keyCode);
        try {
            await(what, 10000, until);
        } finally {
            call("keyReleased", keyCode);
            frames(2, 2000);
        }
    }

    /** Presses the keys one after another. */
    public static void press(int... keyCodes) throws Exception {
        for (int k : keyCodes) {
            press(k);
        }
    }

    /** Waits until n more frames are painted, or at most millis (the game may not be painting, or be gone). */
    public static void frames(int n, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        synchronized (frameLock) {
            // Stops after n frames, at the deadline, or once the canvas is no longer shown, since
            // no more frames would come.
            for (int target = frameCount + n; frameCount < target && System.currentTimeMillis() < end
                    && current() == canvas;) {
                // Short waits recheck the deadline and the shown canvas even when no frame
                // arrives.
                frameLock.wait(50);
            }
        }
    }

    private static void call(String name, int keyCode) throws Exception {
        // keyPressed and keyReleased are protected, so they are looked up on Canvas and made
        // accessible.
        Method m = Canvas.class.getDeclaredMethod(name, int.class);
        m.setAccessible(true);
        invoke(m, canvas, keyCode);
    }

    /**
     * Calls through a method handle: Method.invoke would, after some calls, generate an accessor
     * class that MicroEmulator's class loader refuses for the game's classes.
     */
    private static Object invoke(Method m, Object target, Object... args) throws Exception {
        MethodHandle h = MethodHandles.lookup().unreflect(m);
        // A null target means a static method, which is called unbound.
        if (target != null) {
            h = h.bindTo(target);
        }
        try {
            return h.invokeWithArguments(args);
        } catch (Exception | Error e) {
            throw e;
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }

    /** The host pauses the MIDlet (an incoming call, say) and later starts it again. */
    public static void pauseApp() {
        access.pauseApp();
    }

    public static void startApp() throws Exception {
        access.startApp();
    }

    /** The host's display is resized to w x h, as the emulator's resize does. */
    public static void resize(int w, int h) throws Exception {
        DeviceDisplayImpl dd = (DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay();
        // The display rectangle and the component's image are both resized before the MIDlet is
        // told of the new size.
        dd.setDisplayRectangle(new Rectangle(0, 0, w, h));
        Field img = displayComponent().getClass().getDeclaredField("displayImage");
        img.setAccessible(true);
        img.set(displayComponent(), new J2SEMutableImage(w, h));
        access.getDisplayAccess().sizeChanged();
    }

    /** Texts the host was asked to show the user (e.g. a platform request's URL). */
    public static String messages() {
        synchronized (messages) {
            return messages.toString();
        }
    }

    /** The colour (0xRRGGBB) at x, y of the last frame the host painted. */
    public static int pixel(int x, int y) {
        synchronized (frameLock) {
            // Drops the alpha byte. A frame must have been painted first.
            return frame[y * frameW + x] & 0xFFFFFF;
        }
    }

    /** Whether two colours match within the 16-bit colour depth of the display. */
    public static boolean near(int a, int b) {
        // Each of the three channels may differ by at most 8: 0xDED862 and 0xD8D860 differ by 6, 0
        // and 2, so they match.
        for (int s = 0; s < 24; s += 8) {
            if (Math.abs((a >> s & 255) - (b >> s & 255)) > 8) {
                return false;
            }
        }
        return true;
    }

    /** Counts the pixels near the given colour in a rectangle of the last painted frame. */
    public static int count(int rgb, int x, int y, int w, int h) {
        synchronized (frameLock) {
            int n = 0;
            // The rectangle is clipped to the frame, so parts outside it count nothing.
            for (int j = y; j < y + h && j < frameH; j++) {
                for (int i = x; i < x + w && i < frameW; i++) {
                    if (near(frame[j * frameW + i], rgb)) {
                        n++;
                    }
                }
            }
            return n;
        }
    }

    /** A copy of the last painted frame (width frameWidth()). */
    public static int[] frame() {
        synchronized (frameLock) {
            // A copy, so the caller's array does not change with later frames.
            return frame.clone();
        }
    }

    public static int frameWidth() {
        synchronized (frameLock) {
            return frameW;
        }
    }

    /** Waits until a frame painted from now on satisfies the condition. */
    public static void awaitFrame(String what, long millis, Condition c) throws Exception {
        watch(c).await(what, millis);
    }

    /** Starts looking at every frame painted from now on for one that satisfies the condition. */
    public static Watch watch(Condition c) {
        Watch w = new Watch(c);
        synchronized (frameLock) {
            // The watch is registered before the caller waits, so a frame painted in between still
            // counts.
            watches.add(w);
        }
        return w;
    }

    /** Looks at each painted frame until one satisfies its condition. */
    public static final class Watch {
        private final Condition condition;
        private boolean seen;

        Watch(Condition c) {
            condition = c;
        }

        void check() {
            try {
                // Once a frame has satisfied the condition, seen stays true.
                seen = seen || condition.holds();
            } catch (Exception e) {
                // a frame that cannot be judged does not count
            }
        }

        /** Waits until such a frame was painted. */
        public void await(String what, long millis) throws Exception {
            long end = System.currentTimeMillis() + millis;
            synchronized (frameLock) {
                try {
                    while (!seen) {
                        long left = end - System.currentTimeMillis();
                        if (left <= 0) {
                            throw new AssertionError("timed out waiting for a frame showing " + what);
                        }
                        // Woken by the notifyAll after each painted frame.
                        frameLock.wait(left);
                    }
                } finally {
                    // Removed on success and on timeout alike, so the watch list does not keep
                    // growing.
                    watches.remove(this);
                }
            }
        }
    }

    /** A static field of the canvas's class. */
    public static Object get(String name) throws Exception {
        // A null receiver, so only static fields can be read.
        return field(name).get(null);
    }

    public static int getInt(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    public static boolean is(String name) throws Exception {
        return ((Boolean) get(name)).booleanValue();
    }

    public static void set(String name, Object value) throws Exception {
        field(name).set(null, value);
    }

    private static Field field(String name) throws Exception {
        // Only fields declared by the canvas's own class are found, not inherited ones.
        Field f = canvas.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Calls a static method of the canvas's class. */
    public static Object invoke(String name, Class<?>[] types, Object... args) throws Exception {
        Method m = canvas.getClass().getDeclaredMethod(name, types);
        m.setAccessible(true);
        return invoke(m, null, args);
    }

    /** Waits until the condition holds, failing after the timeout. */
    public static void await(String what, long millis, Condition c) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // Polls every 20 ms, whether or not frames are painted. The condition is checked at least
        // once, even with a zero timeout.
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
