/*
 * Drives the emulated game from boot through the sound prompt (state 12) and the title (13) to the
 * main menu (14), checking the prompt's texts and that the menu cursor moves and wraps, then
 * checks that every text id the menus draw resolves to a non-blank string.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BootTest {
    @Test
    public void bootsThroughSoundPromptAndTitleToTheMainMenu() throws Exception {
        Game game = Game.boot();
        assertTrue("sound prompt", game.await(12));
        assertEquals("its front-end texts", "Enable sound? Yes No",
                game.call("getString", 37) + " " + game.call("getString", 6) + " " + game.call("getString", 7));
        // The right soft key answers the prompt and leads to the title.
        game.press(Game.SOFT_RIGHT);
        assertTrue("title", game.await(13));
        game.press(Game.KEY_5);
        assertTrue("main menu", game.await(14));
        // menuSelections[0] is the cursor index of menu slot 0.
        int before = ((int[]) game.get("menuSelections"))[0];
        game.press(Game.DOWN);
        assertEquals(before + 1, ((int[]) game.get("menuSelections"))[0]);
        game.press(Game.UP);
        assertEquals(before, ((int[]) game.get("menuSelections"))[0]);
        // From the first item, UP wraps to the last one.
        game.press(Game.UP);
        assertEquals("the cursor wraps from the top to the last item", ((int[]) game.get("menuItemTexts")).length - 1,
                ((int[]) game.get("menuSelections"))[0]);
    }

    @Test
    public void everyTextTheMenusDrawResolves() throws Exception {
        Game game = Game.atMainMenu();
        // the main menu as built, the options list, then soft keys, prompts, option values, help pages, credits
        int[][] lists = {(int[]) game.get("menuItemTexts"), (int[]) game.get("menuItemIds"),
                {0, 1, 2, 6, 7, 20, 22, 25, 37, 50, 74, 75, 76, 77, 91, 92, 93, 94, 95, 96, 97, 101, 102}};
        for (int[] list : lists) {
            for (int id : list) {
                // getString is called by reflection on the game canvas class.
                String text = (String) game.call("getString", id);
                assertNotNull("text " + id, text);
                assertTrue("text " + id, text.trim().length() > 0);
            }
        }
    }
}
