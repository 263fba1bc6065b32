/*
 * Runs races from a new game's map and checks both their outcome and their live state. Winning
 * pays and saves, losing leaves the mission open, the off-road speed cap and checkpoint order
 * hold, and the HUD, clock and speed lines behave. atTheStart, driveToTheFinish and
 * leaveTheResults chain the race's states 87, 83 and 84 and then the map's 41, and PauseMenuTest
 * starts from atTheStart. field and flag read private fields of the player or opponent objects by
 * reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import org.junit.Test;

public class RaceTest {
    // From a new game's map: the race node, its intro pages, the start of the race.
    static Game atTheStart() throws Exception {
        Game game = MissionStartTest.onTheMap();
        // From the route race, RIGHT moves onto the side race, whose intro pages follow.
        game.moveMapCursorTo(0, Game.RIGHT);
        game.press(Game.SOFT_RIGHT);
        assertTrue(game.await(87));
        for (int i = 0; i < 20 && game.state() == 87; i++) game.press(Game.SOFT_RIGHT);
        assertTrue(game.await(83));
        return game;
    }

    static int field(Object actor, String name) throws Exception {
        // getDeclaredField sees only fields declared on the object's own class, not inherited
        // ones; the Integer cast fails on any other type.
        Field f = actor.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (Integer) f.get(actor);
    }

    // Keeps the throttle down until the race is over (results, 84).
    static void driveToTheFinish(Game game) throws Exception {
        game.hold(Game.UP);
        // Up to 1200 polls of 100 ms, about two minutes of driving.
        for (int i = 0; i < 1200 && game.state() == 83; i++) Thread.sleep(100);
        game.release(Game.UP);
        assertEquals("the results", 84, game.state());
    }

    // Confirm skips the tally, the next confirm goes on to the map.
    static void leaveTheResults(Game game) throws Exception {
        // Up to five confirms, the first skipping the tally and the next leaving; the loop stops
        // as soon as the state isn't 84.
        for (int i = 0; i < 5 && game.state() == 84; i++) game.press(Game.SOFT_RIGHT);
        assertEquals("back on the city map", 41, game.state());
        assertEquals("its node list, which takes the cursor", 1, game.get("missionType"));
    }

    @Test
    public void winningTheRoutesRacePaysOpensTheChapterMenuTellsTheRowsStoryAndLeadsOnToTheNextCitysMap() throws Exception {
        Game game = MissionStartTest.onTheMap();
        // activeIds at the selected marker gives the node's kind, and 2 is the route's race.
        assertEquals("the cursor starts on the route's race", 2, ((byte[]) game.get("activeIds"))[(Integer) game.get("selectedMarker")]);
        game.press(Game.SOFT_RIGHT);
        assertTrue(game.await(87));
        for (int i = 0; i < 20 && game.state() == 87; i++) game.press(Game.SOFT_RIGHT);
        assertTrue(game.await(83));
        driveToTheFinish(game);
        assertEquals("first", 1, game.get("finishPosition"));
        // scoreParts[6] is the reward line, 45000 for this row, labelled by string 400.
        assertEquals("the reward on its row", 45000, ((int[]) game.get("scoreParts"))[6]);
        assertEquals("Mission reward", game.call("getString", 400));
        assertTrue("its prize", (Integer) game.get("playerMoney") >= 45000);
        assertEquals("the chapter menu opens", 1, game.get("chapterMenuOpen"));
        assertEquals("the route's next row", 1, game.get("currentRouteRow"));
        // Leaving the results goes to the row's story (65) here instead of the map, because the
        // route row advanced.
        for (int i = 0; i < 5 && game.state() == 84; i++) game.press(Game.SOFT_RIGHT);
        assertTrue("the row's story pages", game.await(65));
        game.press(Game.KEY_5);
        assertEquals("5 turns the page", 1, game.get("pageIndex"));
        game.press(Game.SOFT_LEFT);
        assertTrue("back skips the rest: the event script", game.await(66));
        game.press(Game.SOFT_RIGHT);
        assertTrue("then the scene", game.await(29));
        for (int i = 0; i < 5 && game.state() == 29; i++) game.press(Game.SOFT_RIGHT); // it takes the key after 10 frames
        assertTrue("the car the next row unlocks", game.await(95));
        game.press(Game.SOFT_RIGHT);
        assertTrue("the chapter's cleared page", game.await(94));
        int chapter = ((int[][]) game.get("cursorData"))[0][0];
        // Chapter c sets bit c, so chapter 2 gives 4.
        assertEquals("the row's city is its chapter, cleared", 1 << chapter, (int) (Byte) game.get("clearedChapterFlags"));
        // Chapter names are strings 171 onward, one per chapterIndex.
        assertEquals("the page names its chapter", "Chapter 2: Downtown", game.call("getString", 171 + (Integer) game.get("chapterIndex")));
        game.press(Game.KEY_5);
        assertTrue(game.await(41));
        // cursorData[1][0] is the city of the next route row, the one now loaded.
        assertEquals("the next city's map", ((int[][]) game.get("cursorData"))[1][0], game.get("loadedCity"));
        byte[] saved = (byte[]) game.call("readRecord", "Drv5");
        assertEquals("saved", 1, saved[(Integer) game.get("chapterMenuOpenOffset")]);
    }

    @Test
    public void winningPutsThePlayerFirstPaysAndMarksTheMissionDoneInTheRecord() throws Exception {
        Game game = atTheStart();
        Object player = game.get("player");
        driveToTheFinish(game);
        assertEquals("first across the line", 1, game.get("finishPosition"));
        assertEquals("all laps and checkpoints", 3, field(player, "phase"));
        leaveTheResults(game);
        assertTrue("the reward, the money of the garage", (Integer) game.get("playerMoney") > 0);
        int city = (Integer) game.get("loadedCity");
        assertEquals("the race is done", 1, ((int[][]) game.get("actionResults"))[city][0]);
        byte[] saved = (byte[]) game.call("readRecord", "Drv5");
        // Each city takes (4 * 20) 80 bytes after the offset, and byte 3 is the race's done flag,
        // so city 2's flag is at offset + 163.
        assertEquals("and saved", 1, saved[(Integer) game.get("actionResultsOffset") + (city << 2) * 20 + 3]);
    }

    @Test
    public void finishingBehindTheOpponentsLosesAndLeavesTheMissionOpen() throws Exception {
        Game game = atTheStart();
        Object[] opponents = (Object[]) game.get("opponentCars");
        // The player waits until the first opponent reaches phase 2, the last leg of the last lap,
        // so it can't finish first.
        for (int i = 0; i < 1200 && field(opponents[0], "phase") < 2; i++) Thread.sleep(100); // the player waits at the start
        driveToTheFinish(game);
        assertTrue("behind an opponent", (Integer) game.get("finishPosition") > 1);
        leaveTheResults(game);
        // A fresh game starts with 0, so nothing was paid.
        assertEquals("no reward", 0, game.get("playerMoney"));
        assertEquals("the race stays open", -1, ((int[][]) game.get("actionResults"))[(Integer) game.get("loadedCity")][0]);
    }

    @Test
    public void offTheRoadTheCarIsHeldToHalfItsCruiseSpeedAndCheckpointsCountInOrder() throws Exception {
        Game game = atTheStart();
        Object player = game.get("player");
        game.hold(Game.UP);
        game.hold(Game.LEFT);
        // sliding turns true once the car leaves the road; polled for up to 10 s, then 1 s more to
        // settle.
        for (int i = 0; i < 100 && !(Boolean) flag(player, "sliding"); i++) Thread.sleep(100);
        Thread.sleep(1000);
        assertTrue("off the road", (Boolean) flag(player, "sliding"));
        // With a cruiseSpeed of 3000, for example, the speed must be 1500 or less.
        assertTrue("held to half its cruise speed", field(player, "speed") <= field(player, "cruiseSpeed") / 2);
        game.release(Game.LEFT);
        game.hold(Game.RIGHT); // back onto the road
        Thread.sleep(700);
        game.release(Game.RIGHT);
        assertEquals("no checkpoint yet", 0, field(player, "checkpointIndex"));
        // Polls for up to 90 s for the first checkpoint.
        for (int i = 0; i < 900 && field(player, "checkpointIndex") == 0; i++) Thread.sleep(100);
        assertEquals("road 3's checkpoint passed", 3, field(player, "track"));
        assertEquals("the last leg of the last lap", 2, field(player, "phase"));
        game.release(Game.UP);
    }

    @Test
    public void theRacesHudDrawsItsSpeedPanelPauseLabelAndSpeedGaugeAndItsClockRunsDownToTheHurryUpHint() throws Exception {
        Game game = atTheStart();
        assertTrue("the speed panel and the Pause label may show", (Boolean) game.get("speedPanelShown") && (Boolean) game.get("pauseLabelShown"));
        long start = (Long) game.get("timeLeft");
        // timeLeft counts ms: at most 150000, and above 140000 after the time spent reaching the
        // start.
        assertTrue("the stage's limit, 150 s: " + start, start > 140000L && start <= 150000L);
        assertEquals("no hurry-up hint at the start", 0, ((int[]) game.get("hintShowTimes"))[0]);
        game.hold(Game.UP);
        Thread.sleep(1500);
        int speed = field(game.get("player"), "speed"), gauge = (Integer) game.get("gaugeValue");
        // Within a tenth of the speed: speed 1000 allows a gauge of 900 to 1100.
        assertTrue("the gauge shows the car's speed: " + gauge + " at " + speed, gauge > 0 && Math.abs(gauge - speed) <= speed / 10);
        assertTrue("its needle follows", (Integer) game.get("needle") > gauge / 2);
        game.release(Game.UP);
        assertTrue("the clock runs", (Long) game.get("timeLeft") < start - 1000L);
        // 20500 ms sits just over 20 s, so the hint should appear once the clock runs below.
        game.set("timeLeft", 20500L);
        for (int i = 0; i < 30 && ((int[]) game.get("hintShowTimes"))[0] == 0; i++) Thread.sleep(100);
        // hintIds[0] is the hurry-up hint's id.
        assertEquals("under 20 s: hurry up", ((int[]) game.get("hintIds"))[0], game.get("hintId"));
    }

    @Test
    public void atSpeedTheFiveSpeedLinesLieAtChangingAngles() throws Exception {
        Game game = atTheStart();
        Object player = game.get("player");
        game.hold(Game.UP);
        // Polls for up to 10 s until speedBand is above 2.
        for (int i = 0; i < 100 && field(player, "speedBand") <= 2; i++) Thread.sleep(100);
        Thread.sleep(300);
        int[][] lines = (int[][]) game.get("speedLines"); // {angle, length} of each line the view draws
        String before = Arrays.deepToString(lines);
        // At least one of the first three angles differs from the others.
        assertTrue("five lines, not one on another: " + before, lines[0][0] != lines[1][0] || lines[1][0] != lines[2][0]);
        // The test rereads the array it holds, so it sees changes only if the game writes into
        // that same array.
        for (int i = 0; i < 20 && before.equals(Arrays.deepToString(lines)); i++) Thread.sleep(100);
        assertNotEquals("their angles change during the race", before, Arrays.deepToString(lines));
        game.release(Game.UP);
    }

    static Object flag(Object actor, String name) throws Exception {
        // Like field, but returns the raw value, for booleans, arrays and other non-int fields.
        Field f = actor.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(actor);
    }
}
