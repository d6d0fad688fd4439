/**
 * Hands the link of the chosen recommendation, flackLinks[rankSel], to the phone.
 */
final class FlackLinkTask extends Thread {
    public final void run() {
        try {
            RA.instance.platformRequest(GameScreen.flackLinks[GameScreen.rankSel]);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
