import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Test helper: runs the packaged suite (system property "jad", else target/game.jad) headless in
 * MicroEmulator inside the test JVM, as a phone would: its MIDlet class loader serves the suite's
 * resources and getAppProperty reads the JAD. Suite classes are not the test class path's, so
 * their objects are read and driven by reflection, by name. MicroEmulator's state is static: one
 * suite per JVM (the pom forks a fresh JVM for each test class). Key codes are MicroEmulator's.
 */
public final class Emulator {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;
    private static MIDlet midlet;
    private static String jadUrl;

    /** Starts the suite once; returns its running MIDlet, whose class has the given name. */
    public static synchronized MIDlet start(final String midletClass) {
        if (midlet != null) return midlet;
        System.setProperty("java.awt.headless", "true");
        File jad = new File(System.getProperty("jad", "target/game.jad")).getAbsoluteFile();
        if (!jad.isFile()) throw new IllegalStateException(jad + " missing: run `mvn -B verify`");
        jadUrl = jad.toURI().toString();
        return launch(midletClass, () -> Headless.main(new String[] {"--rms", "memory", jadUrl}));
    }

    /**
     * Starts the suite again in the running emulator, as the phone's menu would: the running
     * MIDlet (if any) is destroyed, the record stores stay, the classes load afresh.
     */
    public static synchronized MIDlet restart() {
        return launch(midlet.getClass().getName(), () -> ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true));
    }

    private static MIDlet launch(String midletClass, Runnable starter) {
        MIDlet old = midlet;
        // startApp runs on this thread and may wait for the user (a question on screen).
        Thread host = new Thread(starter);
        host.setDaemon(true);
        host.start();
        if (!waitFor(10000, () -> MIDletBridge.getCurrentMIDlet() != old && MIDletBridge.getCurrentMIDlet() != null
                && MIDletBridge.getCurrentMIDlet().getClass().getName().equals(midletClass)))
            throw new IllegalStateException(midletClass + " did not start: see the emulator log above");
        return midlet = MIDletBridge.getCurrentMIDlet();
    }

    public static DisplayAccess display() { return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess(); }

    /** The Displayable on screen (a Canvas, Form, Alert...). */
    public static Displayable current() { DisplayAccess d = display(); return d == null ? null : d.getCurrent(); }

    /**
     * Presses and releases a key, held until the game's loop (83 ms a frame at 12 fps, lowest thread
     * priority) has begun two frames, as it polls the held keys once a frame and drops a key released
     * before its next poll; then waits for two more, so the frame that acted on the key has ended.
     * Each wait ends 30 ms into a frame: a release at a frame's start can fall between the loop's
     * clearing of the released keys and of their release bits, and then the key stays held.
     * A frame may come late: the stand-in audio device holds a sound's stop up to 2 s.
     */
    public static void press(int key) {
        DisplayAccess d = display(); // the same ones after the key, though it ends the MIDlet
        Displayable s = d.getCurrent();
        d.keyPressed(key);
        frames(s, 2);
        d.keyReleased(key);
        frames(s, 2);
    }

    /** Waits 250 ms, and until the loop of that canvas has begun n frames (3 s at most; a screen with no loop, 250 ms), then 30 ms more since the last began. */
    private static void frames(Displayable s, int n) {
        long start = System.currentTimeMillis(), changed = start;
        Object last = null;
        for (int seen = -1; System.currentTimeMillis() - start < 3000; sleep(10)) {
            Object now;
            try { now = s == null ? null : field(s, "elapsedMillis").get(s); } catch (Exception e) { now = null; }
            long t = System.currentTimeMillis();
            if (!java.util.Objects.equals(now, last)) { seen++; changed = t; }
            last = now;
            if ((seen >= n && t - changed >= 30 || now == null) && t - start >= 250) return;
        }
    }

    public static void hold(int key, long ms) {
        DisplayAccess d = display(); // the same one for the release, though the key ends the MIDlet
        d.keyPressed(key);
        sleep(ms);
        d.keyReleased(key);
        sleep(ms);
    }

    /** Fires the current Displayable's Command with that label, as its soft key would. */
    public static void command(String label) {
        Displayable d = current();
        for (Object c : (java.util.Vector<?>) call(d, "getCommands"))
            if (((Command) c).getLabel().equals(label)) { display().commandAction((Command) c, d); return; }
        throw new IllegalArgumentException("no command " + label + " on " + d);
    }

    /** Picks entry i of the current implicit List, as fire on it would. */
    public static void choose(int i) {
        List l = (List) current();
        l.setSelectedIndex(i, true);
        display().commandAction(List.SELECT_COMMAND, l);
    }

    /** Polls until the condition holds or ms pass; tells which. */
    public static boolean waitFor(long ms, BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + ms; ; sleep(20)) {
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
        }
    }

    public static void sleep(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException e) { throw new RuntimeException(e); }
    }

    private static Field field(Object o, String name) throws NoSuchFieldException {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
            for (Field f : c.getDeclaredFields())
                if (f.getName().equals(name)) { f.setAccessible(true); return f; }
        throw new NoSuchFieldException(o.getClass().getName() + "." + name);
    }

    /** Reads a field (any access, declared here or in a superclass). */
    public static Object get(Object o, String name) {
        try { return field(o, name).get(o); } catch (Exception e) { throw new RuntimeException(e); }
    }

    public static void set(Object o, String name, Object value) {
        try { field(o, name).set(o, value); } catch (Exception e) { throw new RuntimeException(e); }
    }

    /** Calls the method of that name and argument count (primitives go boxed). */
    public static Object call(Object o, String name, Object... args) {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
            for (Method m : c.getDeclaredMethods())
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    try { return m.invoke(o, args); } catch (Exception e) { throw new RuntimeException(e); }
                }
        throw new RuntimeException(new NoSuchMethodException(o.getClass().getName() + "." + name));
    }

    /** Paints the current Displayable into an image; returns its ARGB pixels, row by row. */
    public static int[] pixels() {
        Displayable d = current();
        Image img = Image.createImage(d.getWidth(), d.getHeight());
        display().paint(img.getGraphics());
        int[] rgb = new int[d.getWidth() * d.getHeight()];
        img.getRGB(rgb, 0, d.getWidth(), 0, 0, d.getWidth(), d.getHeight());
        return rgb;
    }

    /** Saves what pixels() sees as a PNG, to look at. */
    public static void screenshot(File png) throws java.io.IOException {
        Displayable d = current();
        BufferedImage b = new BufferedImage(d.getWidth(), d.getHeight(), BufferedImage.TYPE_INT_RGB);
        b.setRGB(0, 0, d.getWidth(), d.getHeight(), pixels(), 0, d.getWidth());
        ImageIO.write(b, "png", png);
    }
}
