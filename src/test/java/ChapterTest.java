/*
 * Exercises the chapter and bonus menus and the end of the story route against the emulated game,
 * driving it with key presses and reading or setting its static fields by reflection. Saved
 * progress is set through fields, written with saveGame and read back after a restart, so each
 * check sees what a relaunched game loads. The tests cover which chapter's map and mode are
 * loaded, locking until the previous chapter is cleared, the bonus stage list, the full ending
 * sequence down to the saved finished flag, and relocking after resetProgress.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.Test;

public class ChapterTest {
    // A saved game whose progress opened the chapter menu (chapterMenuOpen, saved as the game saves it), at the main menu.
    static Game withTheChapterMenu() throws Exception {
        // Sets the flag on a fresh game, then restarts so the menu is built from the saved record.
        Game game = MissionStartTest.freshStart();
        game.set("chapterMenuOpen", 1);
        game.call("saveGame");
        return Game.atMainMenu(game.restart());
    }

    static Game listUp(Game game, int state) throws Exception {
        // Waits for the list through PauseMenuTest.menuUp, given the list's screen state.
        return PauseMenuTest.menuUp(game, state);
    }

    // From the main menu: the chapter list, chapter n chosen.
    static Game inChapter(int n) throws Exception {
        Game game = withTheChapterMenu();
        // Text 63 is the chapter list entry; the list opens in state 16.
        game.choose(0, 63);
        listUp(game, 16);
        // Each DOWN moves one entry, so n presses reach chapter n + 1 from the first.
        for (int i = 0; i < n; i++) game.press(Game.DOWN);
        game.press(Game.SOFT_RIGHT);
        return game;
    }

    @Test
    public void theChosenChapterOpensItsOwnCityMapInChapterModeAndContinueThenResumesTheRoute() throws Exception {
        Game game = MissionStartTest.freshStart();
        game.set("chapterMenuOpen", 1);
        game.set("newGame", false); // a game in progress at the route's first step: Downtown (city 1), its sub-map 1
        game.set("clearedChapterFlags", (byte) 1); // chapter 1 cleared: chapter 2 (Downtown) is open
        game.call("saveGame");
        // The restart makes the game read the saved flags.
        game = Game.atMainMenu(game.restart());
        game.choose(0, 63);
        listUp(game, 16);
        // One DOWN selects the second entry, chapter 2.
        game.press(Game.DOWN);
        game.press(Game.SOFT_RIGHT);
        assertTrue("loading, then the city map", game.await(41));
        assertEquals("chapter mode", 1, game.get("gameMode"));
        assertEquals("chapter 2's city is loaded", 1, game.get("loadedCity"));
        assertEquals("and shown", 1, game.get("currentMap"));
        assertEquals("the city's own map, not the route's sub-map", 0, game.get("loadedSubMap"));
        // The left soft key opens the pause menu; its item with text 7 leads to state 45, where
        // the right soft key returns to the main menu.
        game.press(Game.SOFT_LEFT);
        PauseMenuTest.menuUp(game);
        game.choose(0, 7);
        assertTrue(game.await(45));
        game.press(Game.SOFT_RIGHT);
        assertTrue("the main menu", game.await(14));
        // Text 56 is Continue.
        game.choose(0, 56);
        assertTrue("Continue: the route's city map", game.await(41));
        assertEquals("in story mode: the story's menus", 0, game.get("gameMode"));
        assertEquals(1, game.get("loadedCity"));
        assertEquals("the route's sub-map, its race under the cursor", 1, game.get("loadedSubMap"));
        // Gives the map time to place its cursor before the marker is read.
        Thread.sleep(1500);
        // The action kind of the marker under the cursor; kind 1 is the route race.
        assertEquals(1, ((byte[]) game.get("actionKinds"))[((byte[]) game.get("activeIds"))[(Integer) game.get("selectedMarker")]]);
    }

    @Test
    public void aChapterStaysLockedUntilTheOneBeforeIsCleared() throws Exception {
        // Only the menu flag is saved, and no chapter is marked cleared.
        Game game = withTheChapterMenu();
        assertTrue("the menu lists chapters", Arrays.stream((int[]) game.get("menuItemTexts")).anyMatch(t -> t == 63));
        game.choose(0, 63);
        listUp(game, 16);
        game.press(Game.DOWN);
        game.press(Game.SOFT_RIGHT);
        // The screen stays on the list (16) instead of loading a map.
        Thread.sleep(1000);
        assertEquals("chapter 2 is locked", 16, game.state());
    }

    @Test
    public void bonusStagesAreListedWhenEnabledAndStartTheChosenOne() throws Exception {
        Game game = MissionStartTest.freshStart();
        game.set("bonusEnabled", true); // as a stage with its bonus flag sets it
        // Goes straight to the main menu state so its list is built with the flag set.
        game.call("changeState", 14);
        // Text 177 opens the bonus list, in state 18.
        game.choose(0, 177);
        listUp(game, 18);
        assertEquals("texts 178..186", 178, ((int[]) game.get("menuItemTexts"))[0]);
        game.press(Game.DOWN);
        // The text id under the cursor of the slot named by menuSlot.
        int chosen = ((int[]) game.get("menuItemTexts"))[((int[]) game.get("menuSelections"))[(Integer) game.get("menuSlot")]];
        assertEquals("the chosen item as drawn", "Bonus stage 2", game.call("getString", chosen));
        game.press(Game.SOFT_RIGHT);
        assertTrue("loading, then the city map", game.await(41));
        assertEquals("its city is loaded", 0, game.get("loadedCity"));
        assertEquals("in its sub-map", 1, game.get("loadedSubMap"));
        assertEquals("bonus stage 2 is in chapter mode", 1, game.get("gameMode"));
    }

    @Test
    public void winningTheLastRouteRaceShowsItsStoryTheEndingPagesTheEndMessageTheCreditsAndTheFinalTextThenTheMainMenu() throws Exception {
        Game game = MissionStartTest.freshStart();
        // Index of the route's last row.
        int last = ((int[][]) game.get("cursorData")).length - 1;
        game.set("currentRouteRow", last); // a saved game in progress at the route's last row
        game.set("newGame", false);
        game.call("saveGame");
        game = Game.atMainMenu(game.restart());
        game.choose(0, 56);
        assertTrue("the last city's map", game.await(41));
        Thread.sleep(1500);
        assertEquals("its route race under the cursor", 1, ((byte[]) game.get("actionKinds"))[((byte[]) game.get("activeIds"))[(Integer) game.get("selectedMarker")]]);
        game.press(Game.SOFT_RIGHT);
        assertTrue(game.await(87));
        // Up to 20 right presses page through state 87 until the race starts (83).
        for (int i = 0; i < 20 && game.state() == 87; i++) game.press(Game.SOFT_RIGHT);
        assertTrue(game.await(83));
        RaceTest.driveToTheFinish(game);
        assertEquals("the game is finished", true, game.get("gameFinished"));
        // After the race, up to 5 presses leave the result screen, state 84.
        for (int i = 0; i < 5 && game.state() == 84; i++) game.press(Game.SOFT_RIGHT);
        assertTrue("the last row's story", game.await(65));
        // Two story pages in state 65 are taken with 5, then state 66 with the right soft key.
        for (int state : new int[] {65, 65, 66}) {
            assertTrue(game.await(state));
            game.press(state == 65 ? Game.KEY_5 : Game.SOFT_RIGHT);
        }
        assertTrue(game.await(29));
        for (int i = 0; i < 5 && game.state() == 29; i++) game.press(Game.SOFT_RIGHT);
        assertTrue("the ending pages", game.await(90));
        game.press(Game.SOFT_RIGHT);
        assertTrue(game.await(91));
        game.press(Game.SOFT_RIGHT);
        assertTrue("the last chapter cleared", game.await(94));
        game.press(Game.KEY_5);
        assertTrue("the end message", game.await(28));
        game.press(Game.KEY_5);
        assertTrue("the end credits", game.await(22));
        game.press(Game.SOFT_RIGHT);
        assertTrue("the final text", game.await(23));
        game.press(Game.KEY_5);
        assertTrue("then the main menu", game.await(14));
        // Reads the saved record named Drv5 from the record store.
        byte[] saved = (byte[]) game.call("readRecord", "Drv5");
        assertEquals("saved finished", 1, saved[(Integer) game.get("specialUnlockedOffset")]);
    }

    @Test
    public void aClearedChapterOpensTheNextOneAfterARestartAndResetProgressLocksItAgain() throws Exception {
        Game game = MissionStartTest.onTheMap(); // the cursor on the route's race
        game.press(Game.SOFT_RIGHT);
        assertTrue(game.await(87));
        for (int i = 0; i < 20 && game.state() == 87; i++) game.press(Game.SOFT_RIGHT);
        assertTrue(game.await(83));
        RaceTest.driveToTheFinish(game);
        for (int i = 0; i < 5 && game.state() == 84; i++) game.press(Game.SOFT_RIGHT);
        assertTrue("the row's story", game.await(65));
        // The left soft key on the story leads to state 66.
        game.press(Game.SOFT_LEFT);
        assertTrue(game.await(66));
        game.press(Game.SOFT_RIGHT);
        assertTrue(game.await(29));
        for (int i = 0; i < 5 && game.state() == 29; i++) game.press(Game.SOFT_RIGHT);
        assertTrue(game.await(95));
        game.press(Game.SOFT_RIGHT);
        assertTrue("the chapter's cleared page", game.await(94));
        game.press(Game.KEY_5);
        assertTrue(game.await(41));
        // The next chapter index: one past the chapter held in the first cursorData row.
        int next = ((int[][]) game.get("cursorData"))[0][0] + 1;
        game = Game.atMainMenu(game.restart());
        game.choose(0, 63);
        listUp(game, 16);
        // next DOWN presses from the first entry select that chapter.
        for (int i = 0; i < next; i++) game.press(Game.DOWN);
        game.press(Game.SOFT_RIGHT);
        assertTrue("the next chapter is open after the restart", game.await(41));
        assertEquals(next, game.get("chapterIndex"));
        // Clears saved progress; after the restart the chapter is locked again.
        game.call("resetProgress");
        game = Game.atMainMenu(game.restart());
        assertTrue("locked again", (Boolean) game.call("isChapterLocked", next));
    }
}
