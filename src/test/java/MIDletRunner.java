/*
 * Starts the emulator and the game once for all test classes and reloads each test class through
 * the MIDlet's class loader. Every test method is wrapped so it runs on the display's event thread
 * while the JUnit thread blocks until it ends. The constructor calls load before the superclass
 * sees the class, so JUnit reflects over the reloaded copy. A failure on the event thread is
 * carried back and rethrown on the JUnit thread.
 */
import javax.microedition.lcdui.Display;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.Statement;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * Runs a test class inside MicroEmulator: the game is started headless, the test class is loaded
 * by the MIDlet's class loader (so that it sees the game's statics and resources), and each test
 * runs on the display's event thread, where the game's own frames wait for it.
 */
public final class MIDletRunner extends BlockJUnit4ClassRunner {

    public MIDletRunner(Class<?> testClass) throws Exception {
        super(load(testClass));
    }

    private static Display display;
    private static MIDletClassLoader loader;

    /**
     * Synchronized, with the null loader as the first-run test, so Headless.main runs only once.
     * Later classes reuse the same display and loader, and the game's statics persist between
     * classes.
     */
    private static synchronized Class<?> load(Class<?> testClass) throws Exception {
        if (loader == null) {
            Headless.main(new String[]{"--device", "org/microemu/device/large/device.xml", "Gamelet",
                    "--propertiesjad", "target/classes/META-INF/MANIFEST.MF"});
            display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
            loader = (MIDletClassLoader) MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        }
        // Adds the test code's location so the MIDlet loader can find and define test classes and
        // their helpers, such as Play.
        loader.addURL(testClass.getProtectionDomain().getCodeSource().getLocation());
        // These names go to disableClassPreporcessing so that the annotations, asserts and
        // MIDletBridge seen by tests match the ones the runner uses.
        String[] shared = {"org.junit.Test", "org.junit.Assert", "org.junit.runner.RunWith", "org.microemu.MIDletBridge",
                "org.microemu.MicroEmulator"};
        for (String name : shared) {
            loader.disableClassPreporcessing(name);
        }
        return loader.loadClass(testClass.getName());
    }

    protected Statement methodBlock(FrameworkMethod method) {
        final Statement statement = super.methodBlock(method);
        return new Statement() {
            public void evaluate() throws Throwable {
                // One-element arrays let the Runnable hand back its result. The loop re-checks
                // done, so a run that finishes before the wait, or a spurious wakeup, neither
                // hangs nor ends the wait early.
                final Throwable[] failure = new Throwable[1];
                final boolean[] done = new boolean[1];
                display.callSerially(new Runnable() {
                    public void run() {
                        try {
                            statement.evaluate();
                        } catch (Throwable t) {
                            failure[0] = t;
                        }
                        synchronized (done) {
                            done[0] = true;
                            done.notifyAll();
                        }
                    }
                });
                synchronized (done) {
                    while (!done[0]) {
                        done.wait();
                    }
                }
                if (failure[0] != null) {
                    throw failure[0];
                }
            }
        };
    }
}
