/*
 * Drives the chapter-1 garage through the running game. inTheGarage plays into a race, plants
 * money, route row and upgrade tier in the game's fields, and walks Pause, Garage and the loading
 * screen to the hub. hubItem and toCar move around the garage, and nextRace leaves for the next
 * race's start. The tests buy a car, are refused one, buy an upgrade and leave with a chosen car.
 * Each then checks the money, the owned-car bits, the saved record or the car of the next race.
 * The helpers poll with bounded loops, so a stuck screen fails an assertion instead of hanging.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import org.junit.Test;

public class GarageTest {
    // A race of chapter 1 (whose pause menu holds the garage) with this money, route row and upgrade tier;
    // then Pause, Garage, its loading (5 at its end) and the hub.
    static Game inTheGarage(int money, int routeRow, int tier) throws Exception {
        Game game = ChapterTest.inChapter(0);
        assertTrue(game.await(41));
        // The map takes keys only after its items settle, so the cursor moves after a 1.5 s wait.
        Thread.sleep(1500);
        game.moveMapCursorTo(0, Game.DOWN);
        game.press(Game.SOFT_RIGHT);
        assertTrue(game.await(87));
        // Each confirm turns one intro page; the bound of 20 presses ends the loop if state 87
        // never changes, and the await below then fails.
        for (int i = 0; i < 20 && game.state() == 87; i++) game.press(Game.SOFT_RIGHT);
        assertTrue(game.await(83));
        // The values are planted only once the race runs (83), just before Pause opens the garage;
        // row 1 is the row that opens car 8 in the tests below.
        game.set("playerMoney", money);
        game.set("currentRouteRow", routeRow);
        game.set("upgradeTier", tier);
        game.press(Game.SOFT_RIGHT);
        PauseMenuTest.menuUp(game);
        game.choose(0, 116);
        // Polls up to 100 times at 100 ms, about 10 s; while the loading screen (73) sits at step
        // 9, it waits for 5, so each pass presses it there.
        for (int i = 0; i < 100 && game.state() != 75; i++) {
            if (game.state() == 73 && (Integer) game.get("garageLoadStep") == 9) game.press(Game.KEY_5);
            Thread.sleep(100);
        }
        assertEquals("the garage hub", 75, game.state());
        return game;
    }

    // Hub item n (0 go, 1 cars, 2 upgrades).
    static void hubItem(Game game, int n) throws Exception {
        // Counts down from the hub's top item, so the cursor is expected to sit on item 0 when
        // this is called.
        for (int i = 0; i < n; i++) game.press(Game.DOWN);
        game.press(Game.SOFT_RIGHT);
        // The 800 ms gives the chosen screen time to come up before the test reads its state.
        Thread.sleep(800);
    }

    // Back in the race: Pause, Restart (out of the chapter, whose pause menu has none), yes: the next race's start.
    static void nextRace(Game game) throws Exception {
        // Mode 0 takes the game out of the chapter, so the pause menu lists Restart again.
        game.set("gameMode", 0);
        game.press(Game.SOFT_RIGHT);
        PauseMenuTest.menuUp(game);
        game.choose(0, 6);
        // A yes at the confirmation (45) restarts, and the race's fly-over (71) is its start.
        assertTrue(game.await(45));
        game.press(Game.SOFT_RIGHT);
        assertTrue(game.await(71));
    }

    /**
     * Steps RIGHT until garageCarIndex equals car; it never stops for an index the list doesn't
     * reach.
     */
    static void toCar(Game game, int car) throws Exception {
        while ((Integer) game.get("garageCarIndex") != car) game.press(Game.RIGHT);
    }

    @Test
    public void buyingACarTakesItsPriceOwnsItAndIsKeptAfterARestart() throws Exception {
        // 100000 covers car 8's 42000 and leaves 58000, the sum checked after the buy and again
        // after the restart.
        Game game = inTheGarage(100000, 1, 0);
        hubItem(game, 1);
        assertEquals("car select", 76, game.state());
        toCar(game, 8); // 42000, open from route row 1
        game.press(Game.SOFT_RIGHT);
        assertEquals("buy?", 436, game.get("popupState"));
        game.press(Game.SOFT_RIGHT);
        assertEquals(58000, game.get("playerMoney"));
        // The restart reads the game back from its record, so matching money and bits show they
        // were saved and not only kept in memory.
        game = Game.atMainMenu(game.restart());
        assertEquals("saved", 58000, game.get("playerMoney"));
        // One bit per car index: owning car 8 sets 0x0100, and (0x0100 >> 8 & 1) is 1.
        assertTrue("owned", ((Short) game.get("ownedCarFlags") >> 8 & 1) == 1);
    }

    @Test
    public void aCarIsRefusedWithoutTheMoneyAndALockedOneSaysSo() throws Exception {
        // 1000 is below car 8's 42000, so buying it ends in the refusal.
        Game game = inTheGarage(1000, 1, 0);
        hubItem(game, 1);
        toCar(game, 8);
        game.press(Game.SOFT_RIGHT);
        // popupState holds the id of the string the popup draws, and getString turns it into its
        // text.
        assertEquals("the refusal the popup draws", "Not enough money.", game.call("getString", game.get("popupState")));
        game.press(Game.SOFT_RIGHT);
        // -1 means no popup is up, so keys go back to the car list.
        assertEquals(-1, game.get("popupState"));
        toCar(game, 1); // opens at route row 2
        game.press(Game.SOFT_RIGHT);
        assertEquals("locked", 444, game.get("popupState"));
        assertEquals(1000, game.get("playerMoney"));
        // Bit 1 stands for car 1, which stays unset after the locked refusal.
        assertEquals("not owned", 0, (Short) game.get("ownedCarFlags") >> 1 & 1);
    }

    @Test
    public void anUpgradeRaisesTheLevelTakesItsPriceAndTheNextRaceDrivesWithIt() throws Exception {
        // Tier 4 with 15000: level 1 costs 10000 and leaves 5000, which can't pay level 2's 20000.
        Game game = inTheGarage(15000, 0, 4);
        // Read before the upgrade, as the base for the 5 % check at the end.
        int topSpeed = RaceTest.field(game.get("player"), "topSpeed");
        hubItem(game, 2);
        assertEquals("upgrades", 77, game.state());
        Object car = ((Object[]) game.get("garageCars"))[(Integer) game.get("garageCarIndex")];
        Method accelTime = car.getClass().getDeclaredMethod("accelTime", int.class);
        accelTime.setAccessible(true);
        int time = 0; // through the gears, as the car drives them: 1/4096 s
        for (int t : (int[]) RaceTest.flag(car, "gearTimes")) time += t;
        // Gear times in 1/4096 s become 1/100 s by *100 >> 12: for example, 8192 gives 819200 >>
        // 12 = 200, that is 2.00 s.
        assertEquals("the acceleration bar's time, in 1/100 s", time * 100 >> 12, accelTime.invoke(car, 0));
        game.press(Game.SOFT_RIGHT);
        assertEquals("buy this upgrade?", 437, game.get("popupState"));
        game.press(Game.SOFT_RIGHT);
        // recordData's byte 0 holds car 0's upgrade level.
        assertEquals("level 1 of car 0", 1, ((byte[]) game.get("recordData"))[0]);
        assertEquals(5000, game.get("playerMoney"));
        game.press(Game.SOFT_RIGHT); // level 2 costs 20000
        assertEquals("not enough money", 33, game.get("popupState"));
        game.press(Game.SOFT_RIGHT);
        // SOFT_RIGHT closes the refusal and SOFT_LEFT leaves the upgrades for the hub, where item
        // 0 is go.
        game.press(Game.SOFT_LEFT);
        hubItem(game, 0); // go
        assertTrue("back in the race", game.await(83));
        nextRace(game);
        // Integer arithmetic: a topSpeed of 2000 must become 2100.
        assertEquals("5 % faster", topSpeed * 105 / 100, RaceTest.field(game.get("player"), "topSpeed"));
    }

    @Test
    public void goLeavesWithTheChosenCarWhichTheNextRaceDrives() throws Exception {
        Game game = inTheGarage(100000, 1, 0);
        hubItem(game, 1);
        toCar(game, 8);
        game.press(Game.SOFT_RIGHT);
        game.press(Game.SOFT_RIGHT); // bought
        game.press(Game.SOFT_RIGHT); // chosen
        assertEquals(75, game.state());
        hubItem(game, 0);
        assertTrue("back in the race", game.await(83));
        // Byte 1 of the Drv5 record holds the player's chosen car.
        assertEquals("the car is the player's, saved", 8, ((byte[]) game.call("readRecord", "Drv5"))[1]);
        nextRace(game);
        assertEquals("the next race drives it", 8, game.get("playerCharacter"));
    }
}
