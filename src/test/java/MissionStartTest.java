/*
 * Checks the way from the main menu onto the city map and into a race. It covers New game versus
 * Continue, the map's race node through its fly-over and intro pages, and a locked city node.
 * freshStart writes an empty game to the record and restarts, so each test sees New game first
 * whatever an earlier test saved. onTheMap then picks that item and waits for the map to settle,
 * and other test classes start from it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MissionStartTest {
    // The MIDlet restarted on a record with no game in progress, at its main menu (whatever another test left).
    static Game freshStart() throws Exception {
        Game game = Game.boot();
        Thread.sleep(3000);
        game.call("resetForNewGame");
        // resetForNewGame clears the game in memory and saveGame writes that to the record that
        // the restart reads.
        game.call("saveGame");
        return Game.atMainMenu(game.restart());
    }

    static Game onTheMap() throws Exception {
        Game game = freshStart();
        game.choose(0, 28);
        assertTrue("city map", game.await(41));
        // The map's items slide in first; 1.5 s lets the cursor take keys.
        Thread.sleep(1500);
        return game;
    }

    @Test
    public void newGameReachesTheCityMapAndContinueBringsItBackAfterARestart() throws Exception {
        Game game = freshStart();
        assertEquals("no save: play first", 28, ((int[]) game.get("menuItemTexts"))[0]);
        game.choose(0, 28);
        assertTrue("city map", game.await(41));
        game.set("playerMoney", 1234); // money won since, saved as the game saves it
        game.call("saveGame");
        game = Game.atMainMenu(game.restart());
        // With a save present, 56 replaces 28 as the first item.
        assertEquals("a save: continue first", 56, ((int[]) game.get("menuItemTexts"))[0]);
        game.choose(0, 56);
        assertTrue("back on the map, was " + game.state(), game.await(41));
        assertEquals(1234, game.get("playerMoney"));
        // cursorData[row][0] is the city of the route row; Continue must load that one.
        assertEquals("the route's city", ((int[][]) game.get("cursorData"))[(Integer) game.get("currentRouteRow")][0], game.get("loadedCity"));
    }

    @Test
    public void pickingTheMapsRaceNodeFliesOverTheGridShowsItsIntroPagesThenTheDriveWithTheRoadInView() throws Exception {
        Game game = onTheMap();
        game.moveMapCursorTo(0, Game.RIGHT); // from the route race, onto the side race
        game.press(Game.SOFT_RIGHT);
        assertTrue("loading, then the camera's fly-over", game.await(71));
        game.press(Game.SOFT_LEFT); // back skips it
        // A fadeAlpha of at most 300 shows that the fly-over ended early and didn't run its
        // fade-out to the end.
        assertTrue("skipped before its fade-out ended", (Integer) game.get("fadeAlpha") <= 300);
        assertEquals("the letterbox is gone", 0, game.get("letterboxHeight"));
        assertTrue("then the mission intro at the start point", game.await(87));
        int pages = 0;
        // introIndex counts from 0, so the highest index plus 1 is the number of pages shown.
        for (int i = 0; i < 20 && game.state() == 87; i++) { // pages through the banners
            pages = Math.max(pages, (Integer) game.get("introIndex") + 1);
            game.press(Game.SOFT_RIGHT);
        }
        assertEquals("both pages seen", 2, pages);
        assertTrue("then the drive", game.await(83));
        Thread.sleep(1000);
        int[] y = (int[]) game.get("columnScreenY");
        // y[0] is the nearest column and y[6] a far one; screen y grows downward, so near must be
        // greater than far.
        assertTrue("the road's near edge is low on the screen, the far one near the horizon", y[0] > y[6] && y[6] > 120);
        assertTrue("road polygons queued for drawing", (Integer) game.get("drawCount") > 0);
    }

    @Test
    public void aLockedCityNodeCannotBeChosenOnceUnlockedTheMapTurnsToThatCity() throws Exception {
        Game game = onTheMap();
        game.moveMapCursorTo(1, Game.UP); // from the route race, onto the road to Hillcrest, region 2
        assertTrue((Boolean) game.call("isRegionLocked", 2));
        game.press(Game.SOFT_RIGHT);
        Thread.sleep(500);
        assertEquals("locked: confirming does nothing", 41, game.state());
        // With no bit set, isRegionLocked(2) turns false.
        game.set("lockedRegionFlags", (byte) 0); // every region unlocked, as the progress would
        assertFalse((Boolean) game.call("isRegionLocked", 2));
        game.press(Game.SOFT_RIGHT);
        Thread.sleep(500);
        assertEquals("open: the map turns to that city", 2, game.get("currentMap"));
        assertEquals(41, game.state());
    }
}
