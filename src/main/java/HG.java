import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GlomoRegStarter;

/**
 * The MIDlet. The first startApp runs the start-up check, then builds the game and its canvas and
 * starts the main loop; a later call, after a pause, only shows the canvas again.
 */
public final class HG extends MIDlet {

    static GameCanvas canvas = null;
    private static boolean destroyed = false;

    protected final void startApp() {
        if (canvas == null) {
            GlomoRegStarter.start(this);
            GameEngine.midlet = this;
            canvas = new GameCanvas(new GameEngine());
            GameEngine.splashOwner = canvas;
            Display.getDisplay(this).setCurrent(canvas);
            canvas.setState(5);
            GameCanvas.thread = new Thread(canvas);
            GameCanvas.thread.start();
        } else {
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    protected final void pauseApp() {
        GameCanvas.pause();
    }

    /**
     * State 7 calls this on every frame until the host ends the application, so only the first call
     * notifies it.
     */
    protected final void destroyApp(boolean unconditional) {
        GameEngine.stopSound();
        if (!destroyed) {
            destroyed = true;
            notifyDestroyed();
        }
    }
}
