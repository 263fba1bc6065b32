import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MissionStartTest {
    @Test
    public void newGameReachesTheCityMapAndContinueBringsItBackAfterARestart() throws Exception {
        Game game = Game.atMainMenu();
        assertEquals("no save: play first", 28, ((int[]) game.get("activeAngles"))[0]);
        game.choose(0, 28);
        assertTrue("city map", game.await(41));
        game.set("bonusGold", 1234); // money won since, saved as the game saves it
        game.call("saveGame");
        game = game.restart();
        game = Game.atMainMenu();
        assertEquals("a save: continue first", 56, ((int[]) game.get("activeAngles"))[0]);
        game.choose(0, 56);
        assertTrue("back on the map", game.await(41));
        assertEquals(1234, game.get("bonusGold"));
        assertEquals("the route's city", ((int[][]) game.get("cursorData"))[(Integer) game.get("activeRow")][0], game.get("chosenIndex"));
    }
}
