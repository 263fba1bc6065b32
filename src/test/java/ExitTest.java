/*
 * Opens the exit confirmation from the main menu (text 64, state 15), checks that No returns to
 * the menu and that Yes ends the game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitTest {
    @Test
    public void exitAsksNoStaysYesEndsTheMidlet() throws Exception {
        Game game = Game.atMainMenu();
        game.choose(0, 64);
        assertTrue("exit confirm", game.await(15));
        game.press(Game.SOFT_LEFT);
        assertTrue("no goes back", game.await(14));
        game.choose(0, 64);
        assertTrue(game.await(15));
        game.press(Game.SOFT_RIGHT);
        // Polls for up to 5 s until exitCode becomes -1.
        for (int i = 0; i < 100 && (Integer) game.get("exitCode") != -1; i++) Thread.sleep(50);
        assertEquals("the game loop ends and the MIDlet is destroyed", -1, game.get("exitCode"));
    }
}
