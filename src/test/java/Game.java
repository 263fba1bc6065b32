import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.microedition.midlet.MIDlet;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

// Test helper: runs the real MIDlet GloftDRV5 once per test JVM in MicroEmulator's headless mode (record store in
// memory) and reaches the game's GameCanvas, as loaded by the emulator, through reflection.
final class Game {
    private static Game game;
    final Class<?> canvas;

    private Game(Class<?> canvas) {
        this.canvas = canvas;
    }

    static synchronized Game boot() throws Exception {
        // One emulator per JVM. The lock keeps two tests from starting two emulators.
        if (game == null) {
            // Records live in memory and last for the JVM, so restart sees what was saved.
            Thread emulator = new Thread(() -> Headless.main(new String[] {"--rms", "memory", "GloftDRV5", "--propertiesjad", "GloftDRV5.jad"}));
            // A daemon thread, so the emulator never keeps the JVM alive.
            emulator.setDaemon(true);
            emulator.start();
            MIDlet midlet = null;
            // Polls up to 10 s. If no MIDlet appears, midlet stays null and the next line throws.
            for (int i = 0; i < 200 && (midlet = MIDletBridge.getCurrentMIDlet()) == null; i++) Thread.sleep(50);
            // Loaded through the MIDlet's own class loader. A class from the test classpath would
            // be a separate class with separate statics.
            game = new Game(midlet.getClass().getClassLoader().loadClass("GameCanvas"));
        }
        return game;
    }

    // The MIDlet closed as the emulator closes it (destroyApp: the game loop stops, then notifyDestroyed) and started
    // again with the same record store: a fresh GameCanvas class that reads the saved record.
    Game restart() throws Exception {
        Object midlet = MIDletBridge.getCurrentMIDlet();
        call("stopRunning");
        // Waits up to 10 s for the old MIDlet to be gone before starting a new one.
        for (int i = 0; i < 200 && MIDletBridge.getCurrentMIDlet() == midlet; i++) Thread.sleep(50);
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        for (int i = 0; i < 200 && (midlet = MIDletBridge.getCurrentMIDlet()) == null; i++) Thread.sleep(50);
        // The new loader gives fresh statics, and the shared instance now points at it.
        return game = new Game(midlet.getClass().getClassLoader().loadClass("GameCanvas"));
    }

    Object get(String field) throws Exception {
        Field f = canvas.getDeclaredField(field);
        f.setAccessible(true);
        // Only static fields are read, so no instance is passed.
        return f.get(null);
    }

    void set(String field, Object value) throws Exception {
        Field f = canvas.getDeclaredField(field);
        f.setAccessible(true);
        // The boxed value must unwrap to the field's type or widen to it, so a byte field needs a
        // byte.
        f.set(null, value);
    }

    int state() throws Exception {
        return (Integer) get("screenState");
    }

    Object call(String name, Object... args) throws Exception {
        return invoke(canvas, name, args);
    }

    // Calls the static method `name` of class c that takes args.length arguments, whatever its access.
    static Object invoke(Class<?> c, String name, Object... args) throws Exception {
        // The first declared static method with that name and argument count wins.
        for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    // A phone key pressed and released, as MIDP delivers it to the canvas; then a few frames pass.
    void press(int keyCode) throws Exception {
        // The canvas instance is kept in a static field.
        Object instance = get("instance");
        Method pressed = canvas.getDeclaredMethod("keyPressed", int.class);
        Method released = canvas.getDeclaredMethod("keyReleased", int.class);
        pressed.setAccessible(true);
        released.setAccessible(true);
        Thread.sleep(400); // a user presses once the screen is up, not on its first frame
        pressed.invoke(instance, keyCode);
        Thread.sleep(200);
        released.invoke(instance, keyCode);
        Thread.sleep(300);
    }

    // A phone key pressed and held until release(keyCode), as when the player keeps the throttle down.
    void hold(int keyCode) throws Exception {
        Method pressed = canvas.getDeclaredMethod("keyPressed", int.class);
        pressed.setAccessible(true);
        pressed.invoke(get("instance"), keyCode);
    }

    void release(int keyCode) throws Exception {
        Method released = canvas.getDeclaredMethod("keyReleased", int.class);
        released.setAccessible(true);
        released.invoke(get("instance"), keyCode);
    }

    // Waits (up to 20 s) for the game to reach a state.
    boolean await(int state) throws Exception {
        // 400 polls at 50 ms each make 20 s.
        for (int i = 0; i < 400 && state() != state; i++) Thread.sleep(50);
        return state() == state;
    }

    // From the boot screens to the main menu the way a user gets there: yes to sound, then 5 on the title.
    static Game atMainMenu() throws Exception {
        return atMainMenu(boot());
    }

    static Game atMainMenu(Game game) throws Exception {
        // Presses take about 0.9 s each, so this can run longer than 20 s.
        for (int i = 0; i < 400 && game.state() != 14; i++) {
            if (game.state() == 12) game.press(SOFT_RIGHT);
            else if (game.state() == 13) game.press(KEY_5);
            else Thread.sleep(50);
        }
        if (!game.await(14)) throw new AssertionError("main menu not reached");
        return game;
    }

    // Moves the cursor of menu slot `slot` onto the item with text id `textId` and selects it with the confirm soft key.
    void choose(int slot, int textId) throws Exception {
        Thread.sleep(400); // the list is built on the menu's first frame
        int[] items = (int[]) get("menuItemTexts");
        // At most one lap of the list. If the id is missing, the item under the cursor still gets
        // selected.
        for (int i = 0; i < items.length && items[((int[]) get("menuSelections"))[slot]] != textId; i++) press(DOWN);
        press(SOFT_RIGHT);
    }

    // Moves the city map's cursor with one arrow key until it rests on the node of action `action`.
    void moveMapCursorTo(int action, int key) throws Exception {
        for (int i = 0; i < 8; i++) {
            int marker = (Integer) get("selectedMarker");
            // A marker of -1 means the cursor is on no node.
            if (marker >= 0 && ((byte[]) get("activeIds"))[marker] == action) return;
            press(key);
        }
        throw new AssertionError("cursor at " + get("cursorX") + "," + get("cursorY") + " did not reach action " + action);
    }

    /**
     * Negative MIDP key codes for the soft and arrow keys; 53 is the digit 5.
     */
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, KEY_5 = 53;
}
