import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the phone starts. startApp builds the game screen once, and GameScreen shows
 * itself once ready is set and LaunchState is no longer busy.
 */
public final class RA extends MIDlet {
    static RA instance;
    static GameScreen game;
    static boolean ready;
    static Object splash;

    public RA() {
        instance = this;
    }

    protected final void startApp() {
        if (game == null) {
            LaunchState.busy = true;
            LaunchState.soundEnabled = true;
            game = new GameScreen();
            game.init();
            LaunchState.busy = false;
            ready = true;
        }
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
