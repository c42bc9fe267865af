package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MainMidlet extends MIDlet {
    private static GameScreen canvas;
    private static Display display;
    
    public final void startApp() {
        if (display.getCurrent() != canvas) display.setCurrent(canvas);
        GameScreen.paused = false;
    }

    /**
     * Sets the shared paused flag after notifying the platform, so the loop sees it only once
     * pausing is reported.
     */
    public final void pauseApp() {
        canvas.hideNotify();
        notifyPaused();
        GameScreen.paused = true;
    }
    
    /**
     * The game is stopped before the canvas and display are released; exit happens whatever the
     * flag says.
     */
    public final void destroyApp(boolean destroy) {
        if (canvas != null) {
            GameScreen.stopGame();
        }
        canvas = null;
        if (display != null) display.setCurrent(null);
        display = null;
        notifyDestroyed();
    }
    
    public MainMidlet() {
        display = Display.getDisplay(this);
        try {
            // A failure here is only printed. If the constructor throws, canvas stays null, startApp
            // shows nothing and pauseApp then fails on it.
            canvas = new GameScreen(this);
            GameScreen.gameThread.start();
        }
        catch (Exception e) { e.printStackTrace(); }
    }
}
