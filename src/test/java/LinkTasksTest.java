/*
 * Records every message the emulator shows, because a platform request appears as a message that
 * names the requested URL. The tests then drive the main menu by key codes. The methods run in
 * name order, so the exit test, which ends the MIDlet, comes last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/**
 * "More games" and the exit page hand the game channel to the phone; the exit page then ends the
 * MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LinkTasksTest {
    private static final List<String> requests = new ArrayList<>();

    @BeforeClass
    public static void open() throws Exception {
        Message.addListener((level, title, text, thrown) -> requests.add(text));
        Game.toMenu();
    }

    @Test
    public void moreGamesRequestsTheChannel() throws Exception {
        // From the menu's first entry, one -3 press reaches "more games" and -5 picks it. The mode
        // stays 7 because the request runs in its own thread.
        Game.key(-3);
        Game.key(-5);
        Game.waitFor("the request", () -> requests.toString().contains("following URL: http://wap.games.example"), 5000);
        assertEquals(7, Game.mode());
    }

    @Test
    public void theExitPageRequestsTheChannelAndEnds() throws Exception {
        // Five -3 presses reach the exit entry, and -5 opens the exit question, mode 56.
        for (int i = 0; i < 5; i++) {
            Game.key(-3);
        }
        Game.key(-5);
        Game.waitFor("the exit question", () -> Game.mode() == 56, 5000);
        Game.key(-7);
        // Cleared only after -7, so the check sees just the request that the -6 confirm sends
        // before the MIDlet ends.
        requests.clear();
        Game.key(-6);
        Game.waitFor("the MIDlet to end", () -> !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("RA"), 5000);
        assertTrue(requests.toString().contains("following URL: http://wap.games.example"));
    }
}
