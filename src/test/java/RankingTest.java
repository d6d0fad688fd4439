/*
 * Tests the leaderboard (mode 55), opened from the main menu after two local scores are set, with
 * every job going over HTTP to a server on the loopback port given by http.proxyPort. open tees
 * System.out into printed and adds a Message listener feeding requests, so tests can check the SMS
 * text and the link the game asks to open. Tests run in name order and share the leaderboard
 * state, the server field and the saved phone number: job1 leaves rankMode at 1 for job2, and job3
 * leaves the list on for job4. Some tests put a canned HttpServer on the same port and stop it in
 * finally so that the next server can bind.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

import com.sun.net.httpserver.HttpServer;

import server.RankingServer;

/**
 * The leaderboard (mode 55) from the main menu, with RankingTask against the stand-in server on
 * 127.0.0.1, reached through the http.proxyHost and http.proxyPort that the build sets.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RankingTest {
    /**
     * Replaced whenever a test stops it, because a stopped server frees the port for another.
     */
    private static RankingServer server;
    /**
     * Message texts the emulator reports, such as the link the game asks to open.
     */
    private static final List<String> requests = new ArrayList<>();
    /**
     * Everything printed to System.out, kept for the SMS checks.
     */
    private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    @BeforeClass
    public static void open() throws Exception {
        // The build points the HTTP proxy at the loopback address, so the game's requests reach
        // the server on the proxy port.
        assertEquals("127.0.0.1", System.getProperty("http.proxyHost"));
        server = new RankingServer(port(), new File("stubs/server"));
        PrintStream out = System.out;
        // Copies each byte to the real console and to printed; autoflush is on.
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
                out.write(b);
                printed.write(b);
            }
        }, true, "UTF-8"));
        Message.addListener((level, title, text, thrown) -> requests.add(text));
        Game.toMenu();
        // Seeds two local scores before the leaderboard opens, two menu moves and a confirm away.
        int[] scores = (int[]) Game.get("GameScreen", "scores");
        scores[0] = 1500;
        scores[1] = 700;
        Game.key(-3);
        Game.key(-3);
        Game.key(-5);
        Game.waitFor("the leaderboard", () -> Game.mode() == 55, 5000);
    }

    @AfterClass
    public static void close() {
        server.stop();
    }

    private static int port() {
        return Integer.parseInt(System.getProperty("http.proxyPort"));
    }

    private static int info() throws Exception {
        return Game.integer("GameScreen", "infoState");
    }

    /**
     * Keys are ignored while a job's message shows, and the task clears it after its result.
     */
    private static void settle() throws Exception {
        Game.waitFor("the job's message to clear", () -> info() == 0, 5000);
    }

    /**
     * Waits for every running leaderboard job to end.
     */
    private static void jobEnds() throws Exception {
        // Jobs run on threads of class RankingTask; joining each for up to 10 s lets a test check
        // the server's requests only after the job is done.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().equals("RankingTask")) {
                thread.join(10000);
            }
        }
    }

    private static boolean storeOpen(String name) throws Exception {
        // Finds the named record store in the emulator's manager map and asks whether it is open,
        // so a failed job can be checked for leaving it closed.
        Object store = ((Map<?, ?>) Game.get(MIDletBridge.getRecordStoreManager(), "recordStores")).get(name);
        return (Boolean) Game.call(store, "isOpen");
    }

    private static void type(String digits) throws Exception {
        for (char c : digits.toCharArray()) {
            // Each digit's char is sent as its key code.
            Game.key(c);
        }
    }

    /**
     * Before the first id: a failed id fetch stops the ranking update and the mobile change, and a
     * refused mobile change is not adopted, nor followed by the ranking update.
     */
    @Test
    public void job0FailedIdOrMobileChangeIsShownAndNothingIsSent() throws Exception {
        server.stop();
        HttpServer canned = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port()), 0);
        List<String> asked = new ArrayList<>();
        String[] id = {null};
        // Answers getid.jsp with id[0] and updateranking.jsp with a fixed ten-entry list; every
        // other page, and getid while id[0] is null, gets status 500.
        canned.createContext("/", exchange -> {
            String name = exchange.getRequestURI().getPath().replaceAll(".*/", "");
            asked.add(name);
            String reply = name.equals("getid.jsp") ? id[0] : name.equals("updateranking.jsp") ? "9|N:8|N:7|N:6|N:5|N:4|N:3|N:2|N:1|N:0|N:4" : null;
            if (reply == null) {
                exchange.sendResponseHeaders(500, -1);
            } else {
                exchange.sendResponseHeaders(200, reply.length());
                exchange.getResponseBody().write(reply.getBytes("UTF-8"));
            }
            exchange.close();
        });
        canned.start();
        try {
            // rankMode 1 makes -7 start a ranking update, which first needs an id; the failed
            // getid stops it there, shown as infoState 3.
            Game.set("GameScreen", "rankMode", (byte) 1);
            Game.key(-7);
            Game.waitFor("the failure message", () -> info() == 3, 10000);
            jobEnds();
            assertEquals("[getid.jsp]", asked.toString());
            settle();
            // rankMode 0 is the mobile entry: the number is typed, confirmed and sent with -7, and
            // again only getid is asked.
            Game.set("GameScreen", "rankMode", (byte) 0);
            Game.key(-7);
            type("13800001234");
            Game.key(-5);
            Game.key(-7);
            Game.waitFor("the failure message", () -> info() == 3, 10000);
            jobEnds();
            assertEquals("[getid.jsp, getid.jsp]", asked.toString());
            settle();
            // With an id available, changemobile.jsp is asked but answered 500, so the number is
            // blanked to eleven spaces, rankMode stays 0, no ranking update follows and the
            // userinfor store is closed.
            id[0] = "7";
            Game.key(-7);
            Game.waitFor("the failure message", () -> info() == 3, 10000);
            jobEnds();
            assertTrue(asked.contains("changemobile.jsp") && !asked.contains("updateranking.jsp"));
            assertEquals("           ", Game.get("GameScreen", "phoneInput"));
            assertEquals(0, Game.integer("GameScreen", "rankMode"));
            assertTrue(!storeOpen("userinfor"));
            settle();
        } finally {
            canned.stop(0);
            // Clears phoneNum and restarts the RankingServer so that job1 starts with no saved
            // number.
            Game.set("GameScreen", "phoneNum", null);
            server = new RankingServer(port(), new File("stubs/server"));
        }
    }

    @Test
    public void job1MobileNumberIsCheckedSentAndMovesToWebRanking() throws Exception {
        Game.key(-7);
        assertTrue((Boolean) Game.get("GameScreen", "inputActive"));
        // Seven digits are too short: confirming shows infoState 4 instead of accepting them.
        type("1380000");
        Game.key(-5);
        assertEquals(4, info());
        settle();
        // Four more digits complete the eleven-digit number; confirming leaves editingPhone set
        // until -7 sends it.
        type("1234");
        Game.key(-5);
        assertTrue((Boolean) Game.get("GameScreen", "editingPhone"));
        Game.key(-7);
        // The reply moves the screen to rankMode 1; each web entry shows the last four digits of
        // its mobile and then its score, so 1234 and 2200 read as 12342200, and a masked entry
        // with score 0 reads XXXX0.
        Game.waitFor("the ranking job", () -> Game.integer("GameScreen", "rankMode") == 1 && info() == 0, 10000);
        assertEquals("13800001234", Game.get("GameScreen", "phoneInput"));
        assertEquals("1", Game.get("GameScreen", "rankStr"));
        assertEquals("12342200", ((String[]) Game.get("GameScreen", "wscores"))[0]);
        assertEquals("XXXX0", ((String[]) Game.get("GameScreen", "wscores"))[1]);
    }

    @Test
    public void job2PostsTheTotalScoreAndListsTheBest() throws Exception {
        // Setting totalScore and pressing -7 posts it, and the top entry then reads 1234 followed
        // by 3000.
        Game.set("GameScreen", "totalScore", 3000);
        Game.key(-7);
        Game.waitFor("the posted score", () -> ((String[]) Game.get("GameScreen", "wscores"))[0].equals("12343000"), 10000);
        settle();
        assertEquals("1", Game.get("GameScreen", "rankStr"));
        assertEquals(1, Game.integer("GameScreen", "rankMode"));
    }

    @Test
    public void job3DownloadsTheRecommendationsAndOpensALink() throws Exception {
        // Down switches the leaderboard to rankMode 2, the recommendation list.
        Game.key(-2);
        assertEquals(2, Game.integer("GameScreen", "rankMode"));
        // The new server's root holds only wap_m.txt, so the list text arrives but an image fetch
        // fails: infoState 3, with the flack record store closed.
        server.stop();
        Path bare = Files.createTempDirectory("list");
        Files.copy(new File("stubs/server/wap_m.txt").toPath(), bare.resolve("wap_m.txt"));
        server = new RankingServer(port(), bare.toFile());
        Game.key(-7);
        Game.waitFor("the failed image fetch", () -> info() == 3, 10000);
        jobEnds();
        assertTrue(!storeOpen("flack"));
        settle();
        // With the full file set, the link, names and images load; the list is complete once
        // flackLinks[3] is set.
        server.stop();
        server = new RankingServer(port(), new File("stubs/server"));
        Game.key(-7);
        Game.waitFor("the list", () -> ((String[]) Game.get("GameScreen", "flackLinks"))[3] != null, 10000);
        settle();
        assertEquals("http://wap.games.example/tank", Game.get("GameScreen", "flackStr"));
        assertEquals("\u5766\u514b\u7eed\u7bc7", ((String[]) Game.get("GameScreen", "flackNames"))[0]);
        assertTrue(((Object[]) Game.get("GameScreen", "flackImages"))[3] != null);
        // -3 then CONFIRM leave the list view (inRankList false); -7 asks to open the chosen
        // entry's link, seen as a message text, and -6 returns to the list.
        Game.key(-3);
        Game.key(-5);
        assertTrue(!(Boolean) Game.get("GameScreen", "inRankList"));
        Game.key(-7);
        Game.waitFor("the link request", () -> requests.toString().contains("http://wap.games.example/g2"), 5000);
        Game.key(-6);
        assertTrue((Boolean) Game.get("GameScreen", "inRankList"));
    }

    @Test
    public void job4SendsTheDownloadAddressToAFriend() throws Exception {
        // Four -3 presses reach the send-to-friend item, which opens number input.
        for (int i = 0; i < 4; i++) {
            Game.key(-3);
        }
        assertTrue((Boolean) Game.get("GameScreen", "inputActive"));
        type("13912345678");
        Game.key(-5);
        Game.waitFor("the SMS", () -> new String(printed.toByteArray(), "UTF-8").contains("SMS to sms://13912345678: "), 10000);
        settle();
        assertTrue(new String(printed.toByteArray(), "UTF-8").contains("http://wap.games.example/tank"));
        // -4 afterwards closes the input.
        Game.key(-4);
        assertTrue(!(Boolean) Game.get("GameScreen", "inputActive"));
    }

    @Test
    public void job5ShowsFailureWhenTheServerIsDownAndGoesOn() throws Exception {
        // With no server listening, the job fails with infoState 3 and the screen stays on the
        // leaderboard.
        server.stop();
        Game.key(-1);
        Game.key(-7);
        Game.waitFor("the failure message", () -> info() == 3, 10000);
        settle();
        assertEquals(55, Game.mode());
        server = new RankingServer(port(), new File("stubs/server"));
    }

    /**
     * A reply of fewer than ten entries is a failure; an "N" or short mobile field shows as XXXX.
     */
    @Test
    public void job6ReplyParsing() throws Exception {
        server.stop();
        HttpServer canned = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port()), 0);
        // Entries are score|mobile pairs split by colons, and the last field is the rank; an N,
        // empty or short mobile shows XXXX before the score, and 13511112222 shows 2222 before 6.
        String[] reply = {"9|N:8|:7|n1:6|13511112222:5|N:4|N:3|N:2|N:1|N:0|N:4"};
        canned.createContext("/", exchange -> {
            byte[] body = reply[0].getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        canned.start();
        try {
            Game.key(-7);
            Game.waitFor("the canned list", () -> ((String[]) Game.get("GameScreen", "wscores"))[3].equals("22226"), 10000);
            String[] list = (String[]) Game.get("GameScreen", "wscores");
            assertEquals("XXXX9", list[0]);
            assertEquals("XXXX8", list[1]);
            assertEquals("XXXX7", list[2]);
            assertEquals("22226", list[3]);
            assertEquals("4", Game.get("GameScreen", "rankStr"));
            // Three entries are fewer than ten, so the next job fails and wscores keeps the
            // earlier list.
            reply[0] = "9|N:8|N:3";
            settle();
            Game.key(-7);
            Game.waitFor("the failure message", () -> info() == 3, 10000);
            assertEquals("XXXX9", ((String[]) Game.get("GameScreen", "wscores"))[0]);
        } finally {
            canned.stop(0);
        }
    }
}
