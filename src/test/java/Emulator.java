import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import org.microemu.DisplayAccess;
import org.microemu.Injected;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ConfigurationException;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.classloader.MIDletClassLoaderConfig;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.app.util.MIDletThread;
import org.microemu.app.util.MIDletTimer;
import org.microemu.app.util.MIDletTimerTask;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the MIDlet class "Midlet" inside MicroEmulator's headless emulator, in this JVM.
 *
 * <p>The MIDlet is loaded, as in the emulator's window, by MicroEmulator's MIDletClassLoader, which
 * instruments its classes (resource loading, threads). Its class path is target/classes and
 * target/test-classes; java.*, javax.* and, by delegation, everything it does not hold (MicroEmulator,
 * JUnit) come from the parent. So game classes seen by JUnit's loader are other copies: code that
 * reads the game's statics goes into a test body run through {@link #run(String)}.
 */
public final class Emulator {
    public static final int TICK = 66;
    /** Key codes of MicroEmulator's default device (Canvas.getKeyCode(UP) etc.). */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, STAR = '*', POUND = '#';

    /** The phone's memory: record stores outlive stop() and start() within one JVM. */
    private static RecordStoreManager recordStores;

    private Emulator() {}

    /** The key code of digit d (0-9): its character code, e.g. '5' = 53. */
    public static int digit(int d) { return '0' + d; }

    /**
     * Starts "Midlet" with the steps of org.microemu.app.Headless.main and Common.initMIDlet for a
     * MIDlet class name (default device, record stores in memory, a MIDletClassLoader with
     * target/classes and target/test-classes as its class path), on a phone with empty record
     * stores; waits until a Canvas shows.
     */
    public static void start() {
        recordStores = null;
        restart();
    }

    /** Starts "Midlet" again on the same phone: the record stores of the earlier start are kept. */
    public static void restart() {
        try {
            Field field = Headless.class.getDeclaredField("emulator");
            field.setAccessible(true);
            Common common = (Common) field.get(new Headless());
            common.setRecordStoreManager(recordStores);
            common.initParams(new ArrayList<>(Arrays.asList("--rms", "memory")),
                    new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                    J2SEDevice.class);
            recordStores = common.getRecordStoreManager();

            MIDletClassLoaderConfig config = new MIDletClassLoaderConfig();
            config.addAppClassPath(new File("target/classes").getAbsolutePath() + File.pathSeparator
                    + new File("target/test-classes").getAbsolutePath());
            Method extensions = Common.class.getDeclaredMethod("getExtensionsClassLoader");
            extensions.setAccessible(true);
            MIDletClassLoader loader = new Loader((ClassLoader) extensions.invoke(null));
            loader.configure(config, false);
            loader.disableClassPreporcessing(Injected.class);
            loader.disableClassPreporcessing(MIDletThread.class);
            loader.disableClassPreporcessing(MIDletTimer.class);
            loader.disableClassPreporcessing(MIDletTimerTask.class);
            MIDletResourceLoader.classLoader = loader;
            Method startMidlet = Common.class.getDeclaredMethod("startMidlet", Class.class, MIDletAccess.class);
            startMidlet.setAccessible(true);
            startMidlet.invoke(common, loader.loadClass("Midlet"), MIDletBridge.getMIDletAccess());
        } catch (ReflectiveOperationException | MalformedURLException | ConfigurationException e) {
            throw new IllegalStateException(e);
        }
        for (int i = 0; i < 100 && !(current() instanceof Canvas); i++) ticks(1);
        if (!(current() instanceof Canvas)) throw new IllegalStateException("no Canvas shown: " + current());
    }

    /**
     * MicroEmulator's MIDlet class loader (it instruments the classes it defines), defining only the
     * classes of its own class path; all others (MicroEmulator, JUnit) come from the parent, once.
     */
    private static final class Loader extends MIDletClassLoader {
        Loader(ClassLoader parent) { super(parent); }

        @Override
        public boolean classLoadByParent(String name) {
            return super.classLoadByParent(name) || findResource(getClassResourceName(name)) == null;
        }
    }

    /**
     * Loads the class of {@code body}, "Class.method" (a test body in src/test/java, default package, Java 8
     * bytecode without lambdas), through the running MIDlet's class loader and calls that
     * {@code public static void} method, so it sees the running game's statics.
     * Whatever the body throws (an AssertionError, an exception) comes out as it is.
     */
    public static void run(String body) throws Throwable {
        if (MIDletBridge.getCurrentMIDlet() == null) throw new IllegalStateException("no MIDlet runs");
        ClassLoader loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        int dot = body.indexOf('.');
        try {
            Class.forName(body.substring(0, dot), true, loader).getMethod(body.substring(dot + 1)).invoke(null);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /** Destroys the running MIDlet, if any. */
    public static void stop() {
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        if (access == null) return;
        try {
            access.destroyApp(true);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The current Displayable, or null when no MIDlet runs. */
    public static Displayable current() {
        DisplayAccess display = display();
        return display == null ? null : display.getCurrent();
    }

    /** Presses and releases a key through the emulator's input path, then waits 3 ticks. */
    public static void key(int keyCode) {
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
        ticks(3);
    }

    /** Holds a key down for n ticks, then releases it and waits 2 ticks. */
    public static void hold(int keyCode, int n) {
        display().keyPressed(keyCode);
        ticks(n);
        display().keyReleased(keyCode);
        ticks(2);
    }

    /** Sleeps n game ticks of 66 ms, plus a little. */
    public static void ticks(int n) {
        try {
            Thread.sleep(n * TICK + 10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** A copy of the emulated screen as last painted (full-screen size of the device). */
    public static BufferedImage screen() {
        BufferedImage shown = (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice()
                .getDeviceDisplay().getDisplayImage()).getImage();
        BufferedImage copy = new BufferedImage(shown.getWidth(), shown.getHeight(), BufferedImage.TYPE_INT_RGB);
        copy.getGraphics().drawImage(shown, 0, 0, null);
        return copy;
    }

    private static DisplayAccess display() {
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        return access == null ? null : access.getDisplayAccess();
    }
}
