/*
 * Checks that the game draws without printing exceptions: one test draws a player frame into its
 * own image, and the other walks every screen mode from the main menu to the game clear screen and
 * back. open tees System.err into errors before reaching the menu, and failures keeps only the
 * exception lines from those bytes. Name order runs a1 first, while the game still sits on the
 * main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The sprite table and its renderers, and every screen of the game drawn from the main menu on.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScreensTest {
    private static final ByteArrayOutputStream errors = new ByteArrayOutputStream();

    @BeforeClass
    public static void open() throws Exception {
        PrintStream err = System.err;
        System.setErr(new PrintStream(new OutputStream() {
            public void write(int b) {
                err.write(b);
                errors.write(b);
            }
        }, true));
        Game.toMenu();
    }

    /**
     * What the game printed as an exception, the missing sound device of this machine left out.
     */
    private static String failures() {
        StringBuilder found = new StringBuilder();
        for (String line : errors.toString().split("\n")) {
            // A line such as one naming a Midi exception is skipped, while any other Exception
            // line is kept.
            if (line.contains("Exception") && !line.contains("Midi") && !line.contains("No line matching")) {
                found.append(line).append('\n');
            }
        }
        return found.toString();
    }

    private static void in(String what, int mode) throws Exception {
        Game.waitFor(what, () -> Game.mode() == mode, 20000);
        // The 300 ms after the mode change gives the new screen time to draw before the next key.
        Thread.sleep(300);
    }

    @Test
    public void a1PlayerFrameDrawsThroughItsRendererWhereDrawFrameComputes() throws Exception {
        Object[] sheets = (Object[]) Game.get("GameScreen", "spriteSheets");
        // stageBits has 31 entries, entry 3 being just bit 3.
        assertEquals(31, ((long[]) Game.get("SpriteSheet", "stageBits")).length);
        assertEquals(1L << 3, ((long[]) Game.get("SpriteSheet", "stageBits"))[3]);
        Image image = Image.createImage(240, 320);
        // Inside one frame: loads sprite 0, swaps screenGfx for the image's Graphics, draws at
        // 100, 100, and restores screenGfx so the game keeps drawing to its own screen.
        int[] pixels = Game.inGame(() -> {
            Game.call("GameScreen", "loadSprite", 0, true);
            Object screen = Game.get("GameScreen", "screenGfx");
            Graphics g = image.getGraphics();
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            Game.set("GameScreen", "screenGfx", g);
            Game.call(sheets[0], "drawFrame", 0, 1, 100, 100, true, false);
            Game.set("GameScreen", "screenGfx", screen);
            int[] argb = new int[4];
            // Pixels 90,86 and 109,113 lie inside the drawn frame and take its color, while 89,86
            // and 110,114, one step beyond those corners, keep the black fill.
            image.getRGB(argb, 0, 1, 90, 86, 1, 1);
            image.getRGB(argb, 1, 1, 109, 113, 1, 1);
            image.getRGB(argb, 2, 1, 89, 86, 1, 1);
            image.getRGB(argb, 3, 1, 110, 114, 1, 1);
            return argb;
        });
        assertEquals(((Object[]) Game.get("GameScreen", "renderers"))[0], Game.get(sheets[0], "renderer"));
        assertEquals(0x28a03c, pixels[0] & 0xffffff);
        assertEquals(0x28a03c, pixels[1] & 0xffffff);
        assertEquals(0, pixels[2] & 0xffffff);
        assertEquals(0, pixels[3] & 0xffffff);
    }

    @Test
    public void a2EveryScreenDrawsWithoutAnException() throws Exception {
        for (int i = 0; i < 7; i++) {
            Game.key(-3);
            Thread.sleep(400);
        }
        Game.key(-5);
        in("the intro", 50);
        Game.key(-5);
        in("the upgrade screen", 49);
        Game.key(-4);
        Game.key(-4);
        Game.key(-5);
        in("play", 10);
        for (Object image : (Object[]) Game.get("GameScreen", "iconImages")) {
            assertNotNull(image);
        }
        Game.key(-7);
        in("the pause menu", 11);
        for (int i = 0; i < 3; i++) {
            Game.key(-3);
        }
        Game.key(-5);
        in("the menu question", 57);
        Game.key(-6);
        in("the pause menu", 11);
        Game.key(-6);
        in("play", 10);
        // With specialReady set, -6 ends the stage and goes to the result.
        Game.set("GameScreen", "specialReady", true);
        Game.key(-6);
        in("the result", 32);
        Game.key(-5);
        in("the next upgrade screen", 49);
        Game.key(-4);
        Game.key(-4);
        Game.key(-5);
        in("the second stage", 10);
        // A type 22 shot on a player with one life and timer 0 ends the run.
        Game.inGame(() -> {
            Object player = Game.get("Actor", "player");
            Game.set(player, "lives", 1);
            Game.set(player, "timer", 0);
            return Game.call("Actor", "create", 22, 0, Game.get(player, "posX"), Game.get(player, "posY"), false);
        });
        in("the fail screen", 53);
        // Setting introTimer to 319 moves the fail screen on to mode 54.
        Game.set("GameScreen", "introTimer", 319);
        in("the fail screen without timeout", 54);
        Game.key(-7);
        in("the main menu", 7);
        // Stage 5 with its loading images and setScreen(9) opens the last stage, whose result
        // leads to the game clear screen (mode 40).
        Game.set("GameScreen", "stage", 5);
        Game.inGame(() -> Game.call("GameScreen", "loadLoadingImages"));
        Game.inGame(() -> Game.call("GameScreen", "setScreen", 9));
        in("the last stage", 10);
        Game.key(-6);
        in("the last result", 32);
        Game.key(-5);
        in("the game clear screen", 40);
        assertNotNull(Game.get("GameScreen", "gameClearBottom"));
        Game.key(-5);
        in("the main menu", 7);
        Game.key(-3);
        Game.key(-3);
        Game.key(-5);
        in("the leaderboard", 55);
        Game.key(-2);
        Thread.sleep(300);
        Game.key(-2);
        Thread.sleep(300);
        Game.key(-6);
        in("the main menu", 7);
        Game.key(-4);
        Game.key(-5);
        in("the exit question", 56);
        Game.key(-6);
        in("the main menu", 7);
        // failures() is the assertion message, so any exception lines appear in the report.
        assertTrue(failures(), failures().isEmpty());
    }
}
