import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.util.MIDletResourceLoader;

// Test helper: loads the game's classes the way MicroEmulator does (its MIDlet class loader rewrites
// getResourceAsStream so that the JAR-root packs resolve) and calls their private methods.
final class Midlet {
    final ClassLoader loader;

    Midlet(File... extraRoots) throws Exception {
        // The injected classes ship as a classpath resource. They are copied to a temporary file
        // so the loader can take them as a URL.
        File injected = File.createTempFile("microemu-injected", ".jar");
        injected.deleteOnExit();
        try (InputStream in = Midlet.class.getResourceAsStream("/microemu-injected.jar");
             OutputStream out = new FileOutputStream(injected)) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        }
        MIDletClassLoader cl = new MIDletClassLoader(Midlet.class.getClassLoader());
        // Added first, the extra roots are searched before target/classes.
        for (File root : extraRoots) cl.addURL(root.toURI().toURL());
        cl.addURL(new File("target/classes").toURI().toURL());
        cl.addURL(injected.toURI().toURL());
        // Leaves the Injected classes unrewritten.
        cl.disableClassPreporcessing("org.microemu.Injected");
        // Static: the resource loader resolves through this loader from now on.
        MIDletResourceLoader.classLoader = cl;
        loader = cl;
    }

    Object call(String name, Object... args) throws Exception {
        // Loads GameCanvas through this loader, so calls reach its copy of the class.
        return Game.invoke(loader.loadClass("GameCanvas"), name, args);
    }
}
