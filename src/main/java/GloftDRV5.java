import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet: creates the game canvas, shows it and starts its thread on first start.
public class GloftDRV5 extends MIDlet {
    static GloftDRV5 instance;
    private GameCanvas canvas;

    protected void startApp() {
        instance = this;
        if (canvas == null) {
            canvas = new GameCanvas(this, Display.getDisplay(this));
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        }
    }

    protected void pauseApp() {
        // Nothing to do: the canvas's hideNotify() sends a running race to the pause menu.
    }

    protected void destroyApp(boolean unconditional) {
        GameCanvas.stopRunning();
    }
}
