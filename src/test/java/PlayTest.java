/*
 * Drives one game session through the shared Game helper, sending key codes and reading or writing
 * game fields by name; each test starts from the state the previous one left. JUnit's
 * NAME_ASCENDING order runs a0 through b1 in sequence, so no test can run alone: a1 needs the main
 * menu reached in open, a2 the upgrade screen a1 leaves, and so on through the stage, its result,
 * the saved stage and the pause menu. Game.inGame runs a block between two game frames, so fields
 * read or written together all belong to one frame.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * A run played from the main menu: the codes, the upgrade screen, the first stage (spawns, moves,
 * shots, kills, items, hits, the bomb, the fail screen and the retry, the boss and the result),
 * the next stage's upgrade screen and "continue", then the pause on hide and the sound volume in
 * the pause menu and the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    /**
     * Key code that retries from the fail screen, leaves the next upgrade screen for the main
     * menu, and resumes a hidden play.
     */
    private static final int LEFT_SOFT = -6;
    /**
     * Key code that advances from the main menu, the intro, the upgrade screen and the result.
     */
    private static final int CONFIRM = -5;

    @BeforeClass
    public static void open() throws Exception {
        // Every later test assumes the main menu is showing once this returns.
        Game.toMenu();
    }

    /**
     * Looked up on every call instead of cached, so each read sees whatever object the field holds
     * at that moment, including after the stage reload in a7.
     */
    private static Object player() throws Exception {
        return Game.get("Actor", "player");
    }

    /**
     * Creates an actor of the given type and frame inside a game frame; x and y use the same scale
     * as posX and posY, where posY / 256 is on the scale of scrollY.
     */
    private static Object create(int type, int frame, int x, int y) throws Exception {
        return Game.inGame(() -> Game.call("Actor", "create", type, frame, x, y, false));
    }

    /**
     * An enemy shot on the player, created between two frames.
     */
    private static void shootPlayer() throws Exception {
        Object player = player();
        // Putting the shot exactly on the player's position makes the hit land on the next frame.
        create(22, 0, Game.integer(player, "posX"), Game.integer(player, "posY"));
    }

    private static int lives() throws Exception {
        return Game.integer(player(), "lives");
    }

    @Test
    public void a0MenuCodesSetTheirFlags() throws Exception {
        // Eight key codes typed on the main menu; together they set both bonusReady and
        // specialReady.
        for (int code : new int[] {49, 51, 55, 57, 48, 55, 51, 49}) {
            Game.key(code);
        }
        assertTrue((Boolean) Game.get("GameScreen", "bonusReady"));
        assertTrue((Boolean) Game.get("GameScreen", "specialReady"));
        // Cleared again because a6 shows that bonusReady blocks the loss of a life, and the hits
        // in a6 and a7 need lives to drop.
        Game.set("GameScreen", "bonusReady", false);
    }

    @Test
    public void a1UpgradeScreenShowsTheTankAndItsFollowersAsPointsAreSpent() throws Exception {
        // Each CONFIRM advances one screen: mode 50 is the intro page and mode 49 the upgrade
        // screen.
        Game.key(CONFIRM);
        Game.waitFor("the intro page", () -> Game.mode() == 50, 5000);
        Game.key(CONFIRM);
        Game.waitFor("the upgrade screen", () -> Game.mode() == 49, 5000);
        // A new run starts with tank type 0 and 2 points to spend.
        assertEquals(0, Game.integer(player(), "type"));
        assertEquals(2, Game.integer("Actor", "upgradePoints"));
        for (Object image : (Object[]) Game.get("GameScreen", "upImages")) {
            assertNotNull(image);
        }
        Game.key(-2);
        Game.key(-2);
        Game.key(-4);
        Object[] wingmen = (Object[]) Game.get("Actor", "wingmen");
        assertEquals(1, wingmen.length);
        assertEquals(1, Game.count(26));
        Game.key(-3);
        assertNull(Game.get("Actor", "wingmen"));
        assertEquals(0, Game.count(26));
        Game.key(-2);
        Game.key(-2);
        Game.key(-4);
        assertEquals(27, Game.integer(Game.get("Actor", "support"), "type"));
        assertEquals(1, Game.integer("Actor", "upgradePoints"));
        Game.key(-3);
        assertNull(Game.get("Actor", "support"));
        Game.key(-4);
        for (int i = 0; i < 4; i++) {
            Game.key(-1);
        }
        Game.key(-4);
        assertEquals(0, Game.integer("Actor", "upgradePoints"));
    }

    @Test
    public void a2PlayRidesTheScrollMovesJumpsAndFires() throws Exception {
        // Mode 10 is play; loading the stage gets the longest wait.
        Game.key(CONFIRM);
        Game.waitFor("play", () -> Game.mode() == 10, 15000);
        int[] upgrades = (int[]) Game.get("Actor", "upgrades");
        assertEquals(0, upgrades[0]);
        assertEquals(-1, upgrades[2]);
        assertEquals(0, upgrades[4]);
        assertEquals(0, Game.integer(player(), "levelId"));
        // The support bought on the upgrade screen appears in play as one type 27 actor.
        assertEquals(1, Game.count(27));
        assertNotNull(Game.get("GameScreen", "mapImage"));
        // The player's height on screen: posY / 256 minus scrollY, so posY 25600 with scrollY 40
        // gives 60.
        int ahead = Game.integer(player(), "posY") / 256 - Game.integer("GameScreen", "scrollY");
        Game.waitFor("the scroll", () -> Game.integer("GameScreen", "scrollY") > 20, 5000);
        // Read inside one frame so posY and scrollY match; an equal value shows the player carried
        // along by the scroll.
        int[] now = Game.inGame(() -> new int[] {Game.integer(player(), "posY") / 256 - Game.integer("GameScreen", "scrollY")});
        assertEquals(ahead, now[0]);
        Game.key(-1);
        now = Game.inGame(() -> new int[] {Game.integer(player(), "posY") / 256 - Game.integer("GameScreen", "scrollY")});
        // 3 pixels up for each frame that the key was held
        assertTrue(now[0] < ahead && (ahead - now[0]) % 3 == 0);
        // The jump shows as posX going above its value from before the key and later returning to
        // exactly that value.
        int ground = Game.integer(player(), "posX");
        Game.key(-4);
        assertTrue(Game.integer(player(), "posX") > ground);
        Game.waitFor("the landing", () -> Game.integer(player(), "posX") == ground, 5000);
        // At least one type 25 actor exists by now, which the test takes as the player's fire.
        assertTrue(Game.count(25) > 0);
    }

    @Test
    public void a3LevelObjectsSpawnAsTheCameraReachesThemAndStayDeadOnceKilled() throws Exception {
        // levelRects holds four shorts per level object and spriteAnchors one entry per object;
        // with 40 shorts (10 objects), last is 8, the second-to-last object.
        short[] rects = (short[]) Game.get("GameScreen", "levelRects");
        short[] anchors = (short[]) Game.get("GameScreen", "spriteAnchors");
        int last = rects.length / 4 - 2;
        // That object lies more than 320 pixels below the scroll top, past the screen, and its
        // anchor is still -1 because it has not spawned.
        assertTrue(rects[last * 4 + 1] > Game.integer("GameScreen", "scrollY") + 320);
        assertEquals(-1, anchors[last]);
        // Lets the play kill something and fire at the player before a death is forced.
        Game.waitFor("a kill", () -> Game.integer("Actor", "kills") > 0, 30000);
        Game.waitFor("an enemy shot", () -> Game.count(22) > 0, 30000);
        // Picks the first active actor of type 1 to 12 that came from the level (levelId 0 or
        // more) and sets its lives to 0 inside one frame.
        Object enemy = Game.inGame(() -> {
            for (Object actor : Game.active()) {
                int type = Game.integer(actor, "type");
                if (type >= 1 && type <= 12 && Game.integer(actor, "levelId") >= 0) {
                    Game.set(actor, "lives", 0);
                    return actor;
                }
            }
            return null;
        });
        int id = Game.integer(enemy, "levelId");
        // Death returns the object's anchor to -1; the pause then checks that the camera, still
        // near that spot, does not spawn it again, and bit 0x400 of its spriteFlags entry is set.
        Game.waitFor("its death", () -> anchors[id] == -1, 2000);
        Thread.sleep(300);
        assertEquals(-1, anchors[id]);
        assertTrue((((int[]) Game.get("GameScreen", "spriteFlags"))[id] & 0x400) != 0);
    }

    @Test
    public void a4ItemsFeedThePointsAndTheStageFlags() throws Exception {
        Object player = player();
        // levelState counts the points: an item of type 24, frame 2, dropped on the player is
        // picked up, adds one point and sets upgradeFlags[2].
        int points = Game.integer("Actor", "levelState");
        create(24, 2, Game.integer(player, "posX"), Game.integer(player, "posY"));
        Game.waitFor("the pick-up", () -> Game.integer("Actor", "levelState") == points + 1, 2000);
        assertTrue(((boolean[]) Game.get("Actor", "upgradeFlags"))[2]);
    }

    @Test
    public void a5BombFlashesShakesAndClearsTheEnemiesOnScreen() throws Exception {
        Object player = player();
        int kills = Game.integer("Actor", "kills");
        // Places a type 3 enemy 280 pixels below the scroll top, inside the 320 pixel screen that
        // the bomb clears; posY is (scrollY + 280) * 256.
        Object enemy = create(3, 0, Game.integer(player, "posX"), (Game.integer("GameScreen", "scrollY") + 280) * 256);
        // Key 53 uses the only bomb at once: bombs drops to 0 and flashTimer is already counting
        // below 10.
        Game.key(53);
        assertEquals(0, Game.integer("Actor", "bombs"));
        assertTrue(Game.integer("Actor", "flashTimer") < 10);
        Game.waitFor("the enemy's death", () -> !Game.actors().contains(enemy), 2000);
        assertTrue(Game.integer("Actor", "kills") > kills);
        // A second press with no bombs left leaves bombs at 0 rather than going below it.
        Game.key(53);
        assertEquals(0, Game.integer("Actor", "bombs"));
    }

    @Test
    public void a6HitsCostALifeExceptWhileRecoveringOrWithTheBonusCode() throws Exception {
        // timer counts down the recovery after a hit, and a shot costs a life only when it is 0.
        Game.waitFor("no recovery", () -> Game.integer(player(), "timer") == 0, 5000);
        int lives = lives();
        shootPlayer();
        Game.waitFor("the hit", () -> lives() == lives - 1, 2000);
        assertTrue((Boolean) Game.get("GameScreen", "shaking"));
        // This shot arrives while timer still runs, so lives stay one lower after 300 ms.
        shootPlayer();
        Thread.sleep(300);
        assertEquals(lives - 1, lives());
        Game.waitFor("no recovery", () -> Game.integer(player(), "timer") == 0, 5000);
        // With bonusReady set, a hit at timer 0 costs nothing; the flag is cleared afterwards so
        // a7 can lose its last life.
        Game.set("GameScreen", "bonusReady", true);
        shootPlayer();
        Thread.sleep(300);
        assertEquals(lives - 1, lives());
        Game.set("GameScreen", "bonusReady", false);
    }

    @Test
    public void a7LastLifeLeadsToTheFailScreenAndRetryReloadsTheStage() throws Exception {
        // With lives at 1, one hit ends the run: mode 37 is the curtain, then mode 53 the fail
        // screen.
        Game.set(player(), "lives", 1);
        Game.waitFor("no recovery", () -> Game.integer(player(), "timer") == 0, 5000);
        shootPlayer();
        Game.waitFor("the curtain", () -> Game.mode() == 37, 2000);
        Game.waitFor("the fail screen", () -> Game.mode() == 53, 5000);
        // The left soft key reloads stage 0 with 5 lives and the scroll back near its start.
        Game.key(LEFT_SOFT);
        Game.waitFor("play again", () -> Game.mode() == 10, 15000);
        assertEquals(0, Game.integer("GameScreen", "stage"));
        assertEquals(5, lives());
        assertTrue(Game.integer("GameScreen", "scrollY") < 40);
    }

    @Test
    public void a8TheBossStopsTheScrollAndItsDeathOpensTheResult() throws Exception {
        // strings[76] must parse as an int; it is the kill count the result expects.
        int total = Integer.parseInt(((String[]) Game.get("GameScreen", "strings"))[76]);
        // Moves the scroll top to 2670 and the player 163 pixels below it, both in one frame, so
        // the boss (type 13) appears within seconds.
        Game.inGame(() -> {
            Game.set("GameScreen", "scrollY", 2690 - 20);
            Object player = player();
            Game.set(player, "posY", (2690 - 20 + 163) * 256);
            return null;
        });
        Game.waitFor("the boss", () -> Game.count(13) == 1, 5000);
        // The boss stops the scroll and brings exactly one type 30 actor with it.
        assertTrue(!(Boolean) Game.get("GameScreen", "scrolling"));
        assertEquals(1, Game.count(30));
        int score = Game.integer("Actor", "score");
        // Kills the boss and sets kills one short of total, so the boss's own death brings kills
        // to total.
        Game.inGame(() -> {
            for (Object actor : Game.active()) {
                if (Game.integer(actor, "type") == 13) {
                    Game.set(actor, "lives", 0);
                }
            }
            Game.set("Actor", "kills", total - 1);
            return null;
        });
        Game.waitFor("the result", () -> Game.mode() == 32, 5000);
        assertEquals(total, Game.integer("Actor", "kills"));
        // Killing the boss adds 5000 to score.
        assertEquals(score + 5000, Game.integer("Actor", "score"));
        // progress[4] climbs to 5 over a few frames after the result appears.
        Game.waitFor("five stars", () -> ((byte[]) Game.get("GameScreen", "progress"))[4] == 5, 2000);
        Game.key(CONFIRM);
        Game.waitFor("the next upgrade screen", () -> Game.mode() == 49, 5000);
        // Confirming the result advances stage to 1, stores 1 in progress[0], refills bombs to 2
        // and gives upgrade points equal to levelState plus 2.
        assertEquals(1, Game.integer("GameScreen", "stage"));
        assertEquals(1, ((byte[]) Game.get("GameScreen", "progress"))[0]);
        assertEquals(2, Game.integer("Actor", "bombs"));
        assertEquals(Game.integer("Actor", "levelState") + 2, Game.integer("Actor", "upgradePoints"));
    }

    @Test
    public void a9ContinueResumesTheSavedStageWithItsState() throws Exception {
        // The left soft key leads to the main menu (mode 7); stage, points and bombs are then
        // zeroed in memory, so "continue", the first menu entry (selIdx 0), can only bring them
        // back from its saved copy.
        int points = Game.integer("Actor", "levelState");
        Game.key(LEFT_SOFT);
        Game.waitFor("the main menu", () -> Game.mode() == 7, 5000);
        Game.set("Actor", "levelState", 0);
        Game.set("Actor", "bombs", 0);
        Game.set("GameScreen", "stage", 0);
        assertEquals(0, Game.integer("GameScreen", "selIdx"));
        Game.key(CONFIRM);
        Game.waitFor("the upgrade screen", () -> Game.mode() == 49, 5000);
        assertEquals(1, Game.integer("GameScreen", "stage"));
        assertEquals(points, Game.integer("Actor", "levelState"));
        assertEquals(2, Game.integer("Actor", "bombs"));
        assertEquals(points + 2, Game.integer("Actor", "upgradePoints"));
    }

    @Test
    public void b0HidingThePlayPausesItUntilTheLeftSoftKey() throws Exception {
        // No points are left to spend, so CONFIRM goes from the upgrade screen into play.
        Game.set("Actor", "upgradePoints", 0);
        Game.key(CONFIRM);
        Game.waitFor("play", () -> Game.mode() == 10, 15000);
        Game.waitFor("the scroll", () -> Game.integer("GameScreen", "scrollY") > 20, 5000);
        // Showing another Displayable hides the game canvas and sets hidden; once the canvas is
        // back, play stays in mode 10 but frozen, with scrollY unchanged over 500 ms, until the
        // left soft key clears hidden.
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        Displayable game = display.getCurrent();
        display.setCurrent(new Form("call"));
        Game.waitFor("the hide", () -> (Boolean) Game.get("GameScreen", "hidden"), 2000);
        display.setCurrent(game);
        int scroll = Game.integer("GameScreen", "scrollY");
        Thread.sleep(500);
        assertEquals(10, Game.mode());
        assertEquals(scroll, Game.integer("GameScreen", "scrollY"));
        Game.key(LEFT_SOFT);
        assertTrue(!(Boolean) Game.get("GameScreen", "hidden"));
        Game.waitFor("play again", () -> Game.integer("GameScreen", "scrollY") > scroll, 2000);
        assertEquals(10, Game.mode());
    }

    /**
     * Down steps the volume up to 4 and turns the sound on, up steps it down to 0 and then turns
     * the sound off.
     */
    private static void stepVolume() throws Exception {
        // soundOn sits on the object held in RA.game, while volume sits in GameScreen.
        Object game = Game.get("RA", "game");
        // Five downs end at 4 from any starting volume of 0 to 4, so the volume stops at 4 instead
        // of counting past it.
        for (int i = 0; i < 5; i++) {
            Game.key(-2);
        }
        assertEquals(4, Game.integer("GameScreen", "volume"));
        assertTrue((Boolean) Game.get(game, "soundOn"));
        for (int i = 0; i < 4; i++) {
            Game.key(-1);
        }
        assertEquals(0, Game.integer("GameScreen", "volume"));
        assertTrue((Boolean) Game.get(game, "soundOn"));
        Game.key(-1);
        assertTrue(!(Boolean) Game.get(game, "soundOn"));
    }

    @Test
    public void b1SoundItemStepsTheVolumeInThePauseMenuAndTheMainMenu() throws Exception {
        // -7 opens the pause menu (mode 11) during play, and one -3 moves the selection to the
        // sound item.
        Game.key(-7);
        Game.waitFor("the pause menu", () -> Game.mode() == 11, 5000);
        Game.key(-3);
        stepVolume();
        // Two more moves and CONFIRM reach the question about returning to the main menu (mode
        // 57), which -7 answers.
        Game.key(-3);
        Game.key(-3);
        Game.key(CONFIRM);
        Game.waitFor("the menu question", () -> Game.mode() == 57, 5000);
        Game.key(-7);
        Game.waitFor("the main menu", () -> Game.mode() == 7, 5000);
        // Four moves select the main menu's sound item; its message box must finish before the
        // keys change the volume.
        for (int i = 0; i < 4; i++) {
            Game.key(-3);
        }
        Game.waitFor("the settled box", () -> (Boolean) Game.get("GameScreen", "msgDone"), 5000);
        stepVolume();
    }
}
