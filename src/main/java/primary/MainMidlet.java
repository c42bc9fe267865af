package primary;

import app.primary.MainCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MainMidlet extends MIDlet {
    private static MainCanvas canvas;
    private static Display display;
    
    public final void startApp() {
        if (display.getCurrent() != canvas) display.setCurrent(canvas);
        MainCanvas.paused = false;
    }

    /**
     * Sets the shared paused flag after notifying the platform, so the loop sees it only once
     * pausing is reported.
     */
    public final void pauseApp() {
        canvas.hideNotify();
        notifyPaused();
        MainCanvas.paused = true;
    }
    
    /**
     * Stops the game loop before dropping references; the flag is ignored and the MIDlet always
     * exits.
     */
    public final void destroyApp(boolean destroy) {
        if (canvas != null) {
            MainCanvas.stopGame();
        }
        canvas = null;
        if (display != null) display.setCurrent(null);
        display = null;
        notifyDestroyed();
    }
    
    public MainMidlet() {
        display = Display.getDisplay(this);
        try {
            // A failure while building the canvas or starting its thread is only printed. If the
            // constructor throws, canvas stays null, startApp shows nothing and pauseApp then fails on it.
            canvas = new MainCanvas(this);
            MainCanvas.gameThread.start();
        }
        catch (Exception e) { e.printStackTrace(); }
    }
}
