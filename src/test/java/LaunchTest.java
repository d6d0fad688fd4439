/*
 * Drives the game from its title to the main menu, then reads GameScreen's fields by reflection to
 * check what start-up loaded: the strings, every menu image, the title image and the sprite
 * sheets.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LaunchTest {
    @Test
    public void titleKeyOpensMainMenuWithItsStringsAndImages() throws Exception {
        Game.toMenu();
        String[] strings = (String[]) Game.get("GameScreen", "strings");
        assertTrue(strings.length >= 110);
        assertEquals("\u7ee7\u7eed\u6e38\u620f\uff1a\u4ece\u7b2c@\u5173\u5f00\u59cb\u3002", strings[96]);
        for (Object image : (Object[]) Game.get("GameScreen", "menuImages")) {
            assertNotNull(image);
        }
        assertNotNull(Game.get("GameScreen", "titleImage"));
        // One sheet for each object type 0 to 30 that Actor draws.
        assertEquals(31, ((Object[]) Game.get("GameScreen", "spriteSheets")).length);
    }
}
