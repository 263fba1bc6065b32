import javax.microedition.midlet.MIDlet;

// Device-init helper.
final class Platform {
    static void init(MIDlet midlet, GloftDRV5 app, int width, int height) {
        // The device needs no init in MicroEmulator.
    }
}
