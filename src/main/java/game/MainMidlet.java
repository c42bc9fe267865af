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
     * paused is set true on pause and false on start, the reverse of what the name suggests.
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
            // A failure here is only printed, so canvas may stay null and startApp would then fail
            // on it.
            canvas = new GameScreen(this);
							GameScreen.gameThread.start();
        }
        catch (Exception e) { e.printStackTrace(); }
    }
}
