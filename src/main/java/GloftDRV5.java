import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet: creates the game canvas and its thread on first start.
public class GloftDRV5 extends MIDlet {
    static GloftDRV5 instance;
    private GameCanvas canvas;

    protected void startApp() {
        instance = this;
        if (canvas == null) {
            canvas = new GameCanvas(this, Display.getDisplay(this));
            new Thread(canvas).start();
        }
        // GameCanvas has no showNotify(): its show/resume hooks are run here (tick() starts the frames).
        canvas.onResume();
        canvas.tick();
    }

    protected void pauseApp() {
        // Nothing to do: on resume tick() sends a running race to the pause menu.
    }

    protected void destroyApp(boolean unconditional) {
        GameCanvas.stopRunning();
    }
}
