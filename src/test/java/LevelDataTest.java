/*
 * Brings the game to the main menu, then loads all six stages one after another in the same JVM
 * and checks each level's records against the start-up strings. It ends by checking that every
 * music track opens as a MIDI file.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.DataInputStream;

import org.junit.Test;

/**
 * The data resources as GameScreen reads them: the strings and per-type values at start-up, each
 * stage's level through loading and parseLevelData, and the music tracks.
 */
public class LevelDataTest {
    @Test
    public void numbersParseAndEveryStageLoadsWithItsPlayerEnemiesAndBoss() throws Exception {
        Game.toMenu();
        // Index 7 is type 2's pair k 1 (2 * 3 + 1), its frames between shots. The strings set 45
        // over the table's 60, and value returns 45 because stats[7] is nonzero.
        assertEquals(1, Game.integer("Actor", "stat69"));
        assertEquals(45, Game.integer("Actor", "stat7"));
        assertEquals(60, ((short[]) Game.get("GameScreen", "cfgA"))[7]);
        assertEquals(45, Game.call("Actor", "value", 7));
        String[] strings = (String[]) Game.get("GameScreen", "strings");
        for (int stage = 0; stage < 6; stage++) {
            int k = stage;
            // Runs in the event thread, so the stage change, the loading images and the switch to
            // screen 9 all happen between two frames. Mode 10 then means the level is in play.
            Game.inGame(() -> {
                Game.set("GameScreen", "stage", k);
                Game.call("GameScreen", "loadLoadingImages");
                Game.call("GameScreen", "setScreen", 9);
                return null;
            });
            Game.waitFor("stage " + (stage + 1), () -> Game.mode() == 10, 20000);
            byte[] level = (byte[]) Game.get("GameScreen", "levelBytes");
            int[] offsets = (int[]) Game.get("GameScreen", "levelOffsets");
            int[] flags = (int[]) Game.get("GameScreen", "spriteFlags");
            // The first record is the player, type 0.
            assertEquals(0, level[offsets[0] + 2]);
            assertEquals(0x10, flags[0]);
            int enemies = 0;
            for (int offset : offsets) {
                // Types 1 to 18 include the boss, so the count that strings[76 + stage] gives
                // includes it.
                enemies += level[offset + 2] >= 1 && level[offset + 2] <= 18 ? 1 : 0;
            }
            assertEquals(Integer.parseInt(strings[76 + stage]), enemies);
            // The last record is the stage's boss, whose spawn stops the scroll.
            assertEquals(stage + 13, level[offsets[offsets.length - 1] + 2]);
            // Setup gives the player strings[stage] plus levelExtra lives, so this holds only
            // while levelExtra is 0.
            assertEquals(Integer.parseInt(strings[stage]), Game.integer(Game.get("Actor", "player"), "lives"));
            assertNotNull(((Object[]) Game.get("GameScreen", "bgImages"))[2]);
        }
        Object game = Game.get("RA", "game");
        for (String track : (String[]) Game.get("GameScreen", "musicNames")) {
            DataInputStream in = new DataInputStream(game.getClass().getResourceAsStream(track + ".mid"));
            // Each track must begin with the standard MIDI header chunk id.
            assertEquals(0x4d546864, in.readInt());
        }
    }
}
