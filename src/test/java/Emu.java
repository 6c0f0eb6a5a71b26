import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the real MIDlet in MicroEmulator's headless emulator, in this JVM, on a 128x160 screen with
 * an in-memory RMS. The MIDlet is loaded by MicroEmulator's MIDlet class loader (which rewrites
 * getResourceAsStream and Thread calls as on a phone), not by the test's class loader: game
 * classes must be reached by reflection (getStatic/setStatic/cls), never named in test code, or
 * the test would see a second, idle copy. Surefire runs each test class in its own JVM.
 */
final class Emu {
    /** Repaints of the headless screen so far: one per game frame. */
    static volatile int frames;
    private static EmulatorContext context;
    private static Common emulator;

    /** Starts GloftCHUK; extra args go to MicroEmulator (e.g. "--rms", "file"). */
    static void start(String... extra) {
        startMIDlet("GloftCHUK", extra);
    }

    static void startMIDlet(String midletClass, String... extra) {
        Headless headless = new Headless();
        emulator = (Common) field(headless, "emulator");
        context = (EmulatorContext) field(headless, "context");
        context.getDisplayComponent().addDisplayRepaintListener(image -> frames++);
        List<String> args = new ArrayList<>(Arrays.asList("--rms", "memory", "--resizableDevice", "128", "160"));
        String jad = System.getProperty("emu.jad", "target/GloftCHUK.jad");
        if (new File(jad).isFile()) {
            args.addAll(Arrays.asList("--propertiesjad", jad)); // getAppProperty reads it
        }
        args.addAll(Arrays.asList(extra));
        args.add(midletClass); // its class path (target/classes) goes to the MIDlet class loader
        DeviceEntry device = new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false);
        emulator.initParams(args, device, J2SEDevice.class);
        emulator.initMIDlet(true);
        waitFor("the MIDlet to start", () -> MIDletBridge.getCurrentMIDlet() != null
                && MIDletBridge.getCurrentMIDlet().getClass().getName().equals(midletClass), 10000);
    }

    /** After the game has exited: starts it again in the same emulator, which keeps the RMS. */
    static void restart() {
        emulator.initMIDlet(true);
        waitFor("GloftCHUK to start again", () -> MIDletBridge.getCurrentMIDlet() != null
                && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GloftCHUK"), 10000);
    }

    /** Waits for the startup sound question, answers with fire (row 1, "no"), leaves the title. */
    static void toMainMenu() {
        waitFor("the sound question", () -> getInt("gameState") == 5, 30000);
        press(-5);
        waitFor("the title", () -> getInt("gameState") == 1 && getInt("stageIndex") == -2
                && getInt("stepCounter") == 10, 20000);
        press('5');
        waitFor("the main menu", () -> getInt("gameState") == 2, 10000);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current() {
        DisplayAccess d = display();
        return d == null ? null : d.getCurrent();
    }

    /** A class of the running game, as loaded by the MIDlet class loader. */
    static Class<?> cls(String name) {
        try {
            return Class.forName(name, true, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** "field" means FontStyle.field; "Class.field" names another class of the game. */
    static Object getStatic(String field) {
        try {
            return staticField(field).get(null);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static int getInt(String field) {
        return ((Number) getStatic(field)).intValue();
    }

    static void setStatic(String field, Object value) {
        try {
            staticField(field).set(null, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Key down, two frames, key up, two frames, through the emulator's event queue as a phone
     * would. Codes: '0'..'9', '*', '#'; UP -1, DOWN -2, LEFT -3, RIGHT -4, FIRE -5, soft keys -6/-7.
     */
    static void press(int keyCode) {
        display().keyPressed(keyCode);
        waitFrames(2);
        display().keyReleased(keyCode);
        waitFrames(2);
    }

    static void waitFrames(int n) {
        int until = frames + n;
        waitFor(n + " frames", () -> frames >= until, 10000);
    }

    static void waitFor(String what, BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + timeoutMs + " ms waiting for " + what
                        + " (screen: " + screenshot("target/emu-timeout.png") + ")");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Writes the last drawn screen to a PNG; returns its path, or null if nothing was drawn. */
    static String screenshot(String path) {
        J2SEMutableImage image = context == null ? null
                : (J2SEMutableImage) context.getDisplayComponent().getDisplayImage();
        if (image == null) {
            return null;
        }
        try {
            File file = new File(path);
            file.getAbsoluteFile().getParentFile().mkdirs();
            ImageIO.write((BufferedImage) image.getImage(), "png", file);
            return file.getPath();
        } catch (Exception e) {
            return "failed: " + e;
        }
    }

    private static Field staticField(String name) {
        int dot = name.lastIndexOf('.');
        Class<?> c = cls(dot < 0 ? "FontStyle" : name.substring(0, dot));
        try {
            Field f = c.getDeclaredField(name.substring(dot + 1));
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }

    private static Object field(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
