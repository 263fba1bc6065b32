import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.Test;

public class ChapterTest {
    // A saved game whose progress opened the chapter menu (hasBook, saved as the game saves it), at the main menu.
    static Game withTheChapterMenu() throws Exception {
        Game game = MissionStartTest.freshStart();
        game.set("hasBook", 1);
        game.call("saveGame");
        return Game.atMainMenu(game.restart());
    }

    static Game listUp(Game game, int state) throws Exception {
        return PauseMenuTest.menuUp(game, state);
    }

    // From the main menu: the chapter list, chapter n chosen.
    static Game inChapter(int n) throws Exception {
        Game game = withTheChapterMenu();
        game.choose(0, 63);
        listUp(game, 16);
        for (int i = 0; i < n; i++) game.press(Game.DOWN);
        game.press(Game.SOFT_RIGHT);
        return game;
    }

    @Test
    public void theChosenChapterStartsOnItsCityMapInChapterMode() throws Exception {
        Game game = inChapter(0);
        assertTrue("loading, then the city map", game.await(41));
        assertEquals("chapter mode", 1, game.get("gameMode"));
        assertEquals(0, game.get("chapterIndex"));
    }

    @Test
    public void aChapterStaysLockedUntilTheOneBeforeIsCleared() throws Exception {
        Game game = withTheChapterMenu();
        assertTrue("the menu lists chapters", Arrays.stream((int[]) game.get("activeAngles")).anyMatch(t -> t == 63));
        game.choose(0, 63);
        listUp(game, 16);
        game.press(Game.DOWN);
        game.press(Game.SOFT_RIGHT);
        Thread.sleep(1000);
        assertEquals("chapter 2 is locked", 16, game.state());
    }

    @Test
    public void bonusStagesAreListedWhenEnabledAndStartTheChosenOne() throws Exception {
        Game game = MissionStartTest.freshStart();
        game.set("bonusEnabled", true); // as a stage with its bonus flag sets it
        game.call("changeState", 14);
        game.choose(0, 177);
        listUp(game, 18);
        assertEquals("texts 178..186", 178, ((int[]) game.get("activeAngles"))[0]);
        game.press(Game.DOWN);
        game.press(Game.SOFT_RIGHT);
        assertTrue("loading, then the city map", game.await(41));
        assertEquals("its chapter", 0, game.get("chapterIndex"));
        assertEquals("bonus stage 2 is in chapter mode", 1, game.get("gameMode"));
    }
}
