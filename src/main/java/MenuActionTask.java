/**
 * Main menu "more games": hands the game channel that strings[84] and promoTexts name to the phone.
 */
class MenuActionTask extends Thread {
    MenuActionTask(GameScreen screen) {
    }

    public void run() {
        try {
            RA.instance.platformRequest("http://" + GameScreen.promoTexts[2]);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
