/*
 * Exercises the main menu's items other than play. These are Options (the sound cycle, the
 * vibration toggle and resetting progress), Help and About, plus a check that the sound settings
 * outlive a restart. Each test opens an item from the main menu, waits for that screen's state,
 * and returns with SOFT_LEFT to the main menu (14). Along the way it reads the canvas' fields by
 * name to see what each key did. The on helper reads one boolean field.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MainMenuJobsTest {
    /**
     * The cast fails if the named field isn't a Boolean.
     */
    boolean on(Game game, String option) throws Exception {
        return (Boolean) game.get(option);
    }

    @Test
    public void soundCyclesMusicOffEffectsMusicAndVibrationToggles() throws Exception {
        Game game = Game.atMainMenu();
        game.choose(0, 33);
        assertTrue("options", game.await(20));
        Thread.sleep(1500); // items slide in
        assertTrue("music after yes at the prompt", on(game, "musicOn") && !on(game, "effectsOn"));
        // 5 cycles through three settings, music only → silence → effects only → music, so three
        // presses return to the start.
        game.press(Game.KEY_5);
        assertFalse("off", on(game, "musicOn") || on(game, "effectsOn"));
        game.press(Game.KEY_5);
        assertTrue("effects", !on(game, "musicOn") && on(game, "effectsOn"));
        game.press(Game.KEY_5);
        assertTrue("music again", on(game, "musicOn") && !on(game, "effectsOn"));
        // Vibration starts from whatever an earlier run saved, so the test compares against the
        // value it read instead of a fixed one.
        boolean vibration = on(game, "vibrationOn");
        game.press(Game.DOWN);
        game.press(Game.KEY_5);
        assertEquals(!vibration, on(game, "vibrationOn"));
        // choiceStates[1] is the vibration item's text id, 77 after switching off and 76 after
        // switching on.
        assertEquals(vibration ? 77 : 76, ((int[]) game.get("choiceStates"))[1]);
        game.press(Game.SOFT_LEFT);
        assertTrue("back to the main menu", game.await(14));
    }

    @Test
    public void soundAndVibrationAreKeptAfterARestart() throws Exception {
        Game game = Game.atMainMenu();
        game.choose(0, 33);
        assertTrue(game.await(20));
        Thread.sleep(1500);
        game.press(Game.KEY_5);
        // Starting from music only, the first 5 gives silence and the second gives effects only.
        game.press(Game.KEY_5); // effects only
        // Vibration is switched only if it is on, so it ends off whatever it started as.
        if (on(game, "vibrationOn")) {
            game.press(Game.DOWN);
            game.press(Game.KEY_5);
        }
        game.press(Game.SOFT_LEFT);
        assertTrue(game.await(14));
        // The restarted MIDlet stops at the sound prompt (12) instead of the main menu, which is
        // why the first assertion below is on its state.
        game = game.restart();
        assertTrue("the sound prompt again", game.await(12));
        assertTrue("read back before the prompt", on(game, "effectsOn") && !on(game, "vibrationOn"));
        game.press(Game.SOFT_LEFT); // no music: the saved effects stay
        assertTrue(game.await(13));
        assertTrue(!on(game, "musicOn") && on(game, "effectsOn") && !on(game, "vibrationOn"));
    }

    @Test
    public void helpTurnsSevenPagesBothWaysAndGoesBack() throws Exception {
        Game game = Game.atMainMenu();
        game.choose(0, 34);
        assertTrue("help", game.await(21));
        // menuSelections[2] is the help page index, starting at 0.
        assertEquals(0, ((int[]) game.get("menuSelections"))[2]);
        game.press(Game.RIGHT);
        assertEquals(1, ((int[]) game.get("menuSelections"))[2]);
        game.press(Game.LEFT);
        // Two LEFTs from page 1 land on page 0, then wrap to 6, the last of seven.
        game.press(Game.LEFT);
        assertEquals("wraps to the last page", 6, ((int[]) game.get("menuSelections"))[2]);
        game.press(Game.SOFT_LEFT);
        assertTrue(game.await(14));
    }

    @Test
    public void aboutScrollsTheCreditsWithTheVersionAndGoesBack() throws Exception {
        Game game = Game.atMainMenu();
        game.choose(0, 36);
        assertTrue("about", game.await(22));
        Thread.sleep(300);
        assertEquals("1.0.0", game.get("versionText"));
        // Two readings 500 ms apart: a smaller y shows that the credits moved up.
        int y = (Integer) game.get("creditsScrollY");
        Thread.sleep(500);
        assertTrue("scrolls up", (Integer) game.get("creditsScrollY") < y);
        game.press(Game.SOFT_LEFT);
        assertTrue(game.await(14));
    }

    @Test
    public void resetProgressNoKeepsItYesClearsAndSaves() throws Exception {
        Game game = Game.atMainMenu();
        game.set("fc", 1); // a game in progress: route step 3 reached
        game.set("currentRouteRow", 3);
        game.choose(0, 33);
        assertTrue("options", game.await(20));
        Thread.sleep(1500);
        // The same options item is opened a second time for the yes answer below.
        game.choose(1, 70);
        assertTrue("reset confirm", game.await(26));
        game.press(Game.SOFT_LEFT);
        assertTrue(game.await(20));
        assertEquals("no keeps the progress", 3, game.get("currentRouteRow"));
        // Returning to options slides its items in again, so the test waits before choosing.
        Thread.sleep(1500);
        game.choose(1, 70);
        assertTrue(game.await(26));
        game.press(Game.SOFT_RIGHT);
        assertTrue(game.await(20));
        assertEquals("yes clears it", 0, game.get("currentRouteRow"));
        // fc goes back to -1 along with row 0, the values of no game in progress.
        assertEquals(-1, game.get("fc"));
        byte[] saved = (byte[]) game.call("readRecord", "Drv5");
        // currentRouteRowOffset is the byte index of the route row within the Drv5 record.
        assertEquals("and saves it", 0, saved[(Integer) game.get("currentRouteRowOffset")]);
    }
}
