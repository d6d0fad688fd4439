/**
 * The exit page's confirm: hands the game channel that its texts name to the phone, as "more
 * games" does, then ends the MIDlet.
 */
final class PromoLinkTask extends MenuActionTask {
    PromoLinkTask(GameScreen screen) {
        super(screen);
    }

    public final void run() {
        super.run();
        GameScreen.exiting = true;
    }
}
