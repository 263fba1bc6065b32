/*
 * Covers the pause menu, both during a race and from the city map. Its items resume, restart, go
 * to the main menu, exit, open options or help, or lead back to the map, and hiding the canvas
 * pauses the race. paused drives for 1.5 s so the car has moved, then opens the menu. menuUp waits
 * for a sliding list's state and for introStep to reach 2, after which the list takes keys, and
 * other tests reuse it for their lists. segmentPos folds the player's place into one number so
 * positions can be compared. Tests that save restart the MIDlet and check that the money reads
 * back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import org.junit.Test;

public class PauseMenuTest {
    // A race under way, then the HUD's Pause soft key.
    static Game paused() throws Exception {
        Game game = RaceTest.atTheStart();
        game.hold(Game.UP);
        Thread.sleep(1500);
        game.release(Game.UP);
        // The HUD's right soft key is Pause.
        game.press(Game.SOFT_RIGHT);
        return menuUp(game);
    }

    // The pause menu (or another sliding list), once its items have slid in and take keys.
    static Game menuUp(Game game) throws Exception {
        return menuUp(game, 44);
    }

    static Game menuUp(Game game, int state) throws Exception {
        assertTrue("the menu " + state, game.await(state));
        // Up to 100 polls of 50 ms, 5 s in all; if introStep never reaches 2, it returns anyway
        // and the next key may be lost.
        for (int i = 0; i < 100 && (Integer) game.get("introStep") < 2; i++) Thread.sleep(50);
        return game;
    }

    static int segmentPos(Game game) throws Exception {
        // The segment times 2048 plus the position within it, so segment 3 at 500 gives 6644; the
        // order holds while segmentPos stays below 2048.
        return RaceTest.field(game.get("player"), "segment") * 2048 + RaceTest.field(game.get("player"), "segmentPos");
    }

    @Test
    public void resumeGoesBackIntoTheRaceWhereItStood() throws Exception {
        Game game = paused();
        int at = segmentPos(game);
        assertTrue("the car has moved", at > 0);
        Thread.sleep(1000);
        assertEquals("the race stands still while paused", at, segmentPos(game));
        game.choose(0, 1);
        assertTrue("back in the race", game.await(83));
        // Resuming allows less than one segment's worth (2048) of drift from where it stood.
        assertTrue("from where it stood", Math.abs(segmentPos(game) - at) < 2048);
    }

    @Test
    public void hidingTheCanvasPausesTheRaceAndResumeReturnsToIt() throws Exception {
        Game game = RaceTest.atTheStart();
        // instance is the canvas object, and game.canvas its class, whose hideNotify and
        // showNotify the platform calls when the screen is hidden or shown.
        Object canvas = game.get("instance");
        Method hide = game.canvas.getDeclaredMethod("hideNotify"), show = game.canvas.getDeclaredMethod("showNotify");
        hide.setAccessible(true);
        show.setAccessible(true);
        hide.invoke(canvas);
        assertEquals("the race interrupted", 68, game.state());
        show.invoke(canvas);
        // Showing again brings up the pause menu, not the race, so Resume is still needed.
        menuUp(game); // shown again
        game.choose(0, 1);
        assertTrue("back in the race", game.await(83));
    }

    @Test
    public void optionsToggleTheMusicAndSaveIt() throws Exception {
        Game game = paused();
        game.choose(0, 3);
        menuUp(game, 46); // the in-game options
        // Both flags are joined as text, so one comparison covers the pair.
        String sound = game.get("musicOn") + " " + game.get("effectsOn");
        game.press(Game.SOFT_RIGHT); // the first item: music, effects only or silence, in turn
        assertNotEquals(sound, game.get("musicOn") + " " + game.get("effectsOn"));
        byte[] saved = (byte[]) game.call("readRecord", "Drv5");
        // Bytes 2 and 3 of Drv5 hold music and effects, with 1 meaning on.
        assertEquals("saved", game.get("musicOn") + " " + game.get("effectsOn"), (saved[2] == 1) + " " + (saved[3] == 1));
        game.press(Game.SOFT_LEFT);
        assertTrue("back to the pause menu", game.await(44));
    }

    @Test
    public void helpPagesThroughItsSevenPagesAndBackReturns() throws Exception {
        Game game = paused();
        game.choose(0, 137);
        assertTrue("help", game.await(48));
        // Six RIGHTs from page 0 reach page 6.
        for (int page = 1; page < 7; page++) game.press(Game.RIGHT);
        assertEquals("the last page", 6, ((int[]) game.get("menuSelections"))[2]);
        game.press(Game.SOFT_LEFT);
        assertTrue("back to the pause menu", game.await(44));
    }

    @Test
    public void restartAsksNoReturnsToTheMenuYesStartsTheMissionAgain() throws Exception {
        Game game = paused();
        int moved = segmentPos(game);
        game.choose(0, 6);
        assertTrue("are you sure?", game.await(45));
        // SOFT_LEFT answers no.
        game.press(Game.SOFT_LEFT);
        menuUp(game); // no: the pause menu again
        game.choose(0, 6);
        assertTrue(game.await(45));
        game.press(Game.SOFT_RIGHT);
        assertTrue("the mission starts again: its fly-over", game.await(71));
        // After yes, the position is below what was driven, so the race restarted from the start.
        assertTrue("the car is back at the start", segmentPos(game) < moved);
    }

    @Test
    public void mainMenuAsksSavesAndGoesToTheMainMenu() throws Exception {
        Game game = paused();
        game.set("playerMoney", 4321); // money of the game in progress
        game.choose(0, 7);
        assertTrue(game.await(45));
        game.press(Game.SOFT_RIGHT);
        assertTrue("the main menu", game.await(14));
        assertEquals("the game stays for Continue", 4321, game.get("playerMoney"));
        // String 29 reads "New game" only once the main menu's texts are loaded again.
        assertEquals("the main menu's texts are the front end's", "New game", game.call("getString", 29));
        game = Game.atMainMenu(game.restart());
        assertEquals("saved", 4321, game.get("playerMoney"));
    }

    @Test
    public void theCityMapsBackOpensTheMenuWhoseResumeComesBackToTheMap() throws Exception {
        Game game = MissionStartTest.onTheMap();
        game.press(Game.SOFT_LEFT);
        menuUp(game);
        game.choose(0, 1);
        assertTrue("the map again", game.await(41));
    }

    @Test
    public void exitAsksSavesAndEndsTheMidlet() throws Exception {
        Game game = paused();
        game.set("playerMoney", 2345);
        game.choose(0, 14);
        assertTrue(game.await(45));
        game.press(Game.SOFT_RIGHT);
        // exitCode turns -1 when the game loop ends; polled for up to 5 s.
        for (int i = 0; i < 100 && (Integer) game.get("exitCode") != -1; i++) Thread.sleep(50);
        assertEquals("the game loop ends", -1, game.get("exitCode"));
        game = Game.atMainMenu(game.restart());
        assertEquals("saved", 2345, game.get("playerMoney"));
    }

    @Test
    public void backToTheMapAsksThenLeavesTheRaceForTheCityMap() throws Exception {
        Game game = RaceTest.atTheStart();
        game.set("chapterMenuOpen", 1); // progress past the start: the longer pause list
        game.press(Game.SOFT_RIGHT);
        menuUp(game);
        // Back to the map is on the longer list, which chapterMenuOpen = 1 brings up.
        game.choose(0, 11);
        assertTrue(game.await(45));
        game.press(Game.SOFT_RIGHT);
        assertTrue("the city map", game.await(41));
    }
}
