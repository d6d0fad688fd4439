/**
 * The exit page's confirm: hands the game channel that its texts name to the phone, then ends the
 * MIDlet.
 */
final class PromoLinkTask extends Thread {
    PromoLinkTask(GameScreen screen) {
    }

    public final void run() {
        try {
            RA.instance.platformRequest("http://" + GameScreen.promoTexts[2]);
        } catch (Exception e) {
            e.printStackTrace();
        }

        GameScreen.exiting = true;
    }
}
