import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game: shows the game screen and runs its loop.
 */
public final class Midlet extends MIDlet {

    /** The running instance. */
    public static Midlet app;
    /** The game screen, which also keeps the save slots. */
    public static GameScreen store;

    private boolean started;

    public Midlet() {
        app = this;
        store = new GameScreen();
    }

    protected void startApp() {
        Display.getDisplay(this).setCurrent(store);
        if (!started) {
            started = true;
            new Thread(store).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        store.running = false;
        GameScreen.stopMusic();
    }

    /** Ends the MIDlet. */
    public void exit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
