/*
 * Starts the game under MicroEmulator in the test JVM and gives tests reflective access to its
 * classes, fields and methods, plus input helpers that wait for the game to settle. launch() or
 * start() must run first: they set midlet, the class loader that every name lookup goes through,
 * and the canvas that key and pointer calls target. Each input helper waits until key input is
 * unblocked, delivers the event, then waits through idle() until loading, pending actions and both
 * queues are empty.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;

/**
 * The game running in MicroEmulator's headless host inside the test JVM. Its classes live in the
 * emulator's MIDlet class loader, so they are reached by name; input goes through the canvas.
 */
public class RunningGame {
    /**
     * Soft keys are the negative codes the canvas receives; the direction and fire keys are keypad
     * digits given as chars.
     */
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = '2', DOWN = '8', LEFT = '4', RIGHT = '6', FIRE = '5';

    public static MIDlet midlet;
    public static Object canvas;
    private static ClassLoader loader;

    /** Starts the MIDlet and waits for the splash prompt. */
    public static void launch() throws Exception {
        // The emulator runs on its own thread, marked daemon so it does not keep the JVM alive
        // after the tests.
        Thread host = new Thread(() -> org.microemu.app.Headless.main(new String[] { "--device",
                "org/microemu/device/large/device.xml", "--appclasspath", "target/classes", "CMIDlet" }));
        host.setDaemon(true);
        host.start();
        // The wait needs the current MIDlet to be CMIDlet itself, not just any MIDlet.
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != null && "CMIDlet".equals(MIDletBridge.getCurrentMIDlet().getClass().getName()), 30000);
        midlet = MIDletBridge.getCurrentMIDlet();
        loader = midlet.getClass().getClassLoader();
        // Field reads go through the loader set just above, so it must be assigned before this
        // wait; the splash is ready when the current screen's stage is 24.
        waitFor(() -> get("GameController", "currentScreen") != null && (Integer) get(get("GameController", "currentScreen"), "stage") == 24, 20000);
        canvas = Display.getDisplay(midlet).getCurrent();
    }

    /** Launches, answers the music prompt and waits for the main menu. */
    public static void start(boolean music) throws Exception {
        launch();
        press(music ? LEFT_SOFT : RIGHT_SOFT);
        waitFor(() -> state() == 2 && screen() == 0, 20000);
        idle();
    }

    public static Class<?> type(String name) throws Exception {
        // Passing true runs the class's static initializers if they have not run yet.
        return Class.forName(name, true, loader);
    }

    public static Object get(String type, String field) throws Exception {
        Field f = type(type).getDeclaredField(field);
        f.setAccessible(true);
        // A null target reads a static field; an instance field would throw instead.
        return f.get(null);
    }

    public static Object get(Object target, String field) throws Exception {
        // getDeclaredField looks only at the target's own class, so a field declared in a
        // superclass is not found.
        Field f = target.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return f.get(target);
    }

    public static int number(String type, String field) throws Exception {
        return ((Number) get(type, field)).intValue();
    }

    public static int number(Object target, String field) throws Exception {
        return ((Number) get(target, field)).intValue();
    }

    public static void set(String type, String field, Object value) throws Exception {
        Field f = type(type).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    public static Object call(String type, String method, Object... args) throws Exception {
        return invoke(type(type), null, method, args);
    }

    public static Object call(Object target, String method, Object... args) throws Exception {
        return invoke(target.getClass(), target, method, args);
    }

    private static Object invoke(Class<?> c, Object target, String name, Object... args) throws Exception {
        // Matches by name and argument count only, walking up from the given class; the first
        // match wins, so overloads with the same count are not told apart. Method.invoke unboxes
        // boxed int arguments.
        for (; c != null; c = c.getSuperclass())
            for (Method m : c.getDeclaredMethods())
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                }
        throw new NoSuchMethodException(name);
    }

    /** The screen id GameController shows. */
    public static int screen() throws Exception {
        return (Integer) call(get("GameCanvas", "gameScreen"), "getScreenId");
    }

    /** 1 splash, 2 menus, 3 play. */
    public static int state() throws Exception {
        return (Integer) call(get("GameCanvas", "gameScreen"), "getState");
    }

    /** Waits until no load or action is pending and two more frames have passed. */
    public static void idle() throws Exception {
        // settled counts quiet checks in a row, 60 ms apart; any loading or pending action resets
        // it to 0, so two quiet checks in a row are needed.
        for (int settled = 0; settled < 2;) {
            waitFor(() -> !(Boolean) get("GameCanvas", "loading") && (Integer) get("GameCanvas", "actionCount") == 0
                    && ((Vector<?>) get("GameCanvas", "loadQueue")).isEmpty() && ((Vector<?>) get("GameCanvas", "releaseQueue")).isEmpty(), 20000);
            Thread.sleep(60);
            settled = (Boolean) get("GameCanvas", "loading") || (Integer) get("GameCanvas", "actionCount") > 0 ? 0 : settled + 1;
        }
    }

    /** A key pressed and released, as the phone delivers it; waits until the game has taken it. */
    public static void press(int keyCode) throws Exception {
        down(keyCode);
        call(canvas, "keyReleased", keyCode);
        idle();
    }

    public static void down(int keyCode) throws Exception {
        waitFor(() -> !(Boolean) get("GameCanvas", "keyInputBlocked"), 20000);
        call(canvas, "keyPressed", keyCode);
        // keyEventCount back at 0 shows the game has taken the press before the release is sent.
        waitFor(() -> (Integer) get("GameCanvas", "keyEventCount") == 0, 5000);
    }

    public static void tap(int x, int y) throws Exception {
        waitFor(() -> !(Boolean) get("GameCanvas", "keyInputBlocked"), 20000);
        call(canvas, "pointerPressed", x, y);
        call(canvas, "pointerReleased", x, y);
        // The 120 ms gives the game time to act on the tap before idle() starts checking.
        Thread.sleep(120);
        idle();
    }

    static Object menu() throws Exception {
        return call(get(get("GameCanvas", "gameScreen"), "screenManager"), "getMenu");
    }

    static int selected() throws Exception {
        return (Integer) call(menu(), "getSelectedIndex");
    }

    static void select(int entry) throws Exception {
        if (screen() != 0)
            throw new AssertionError("not on the main menu");
        while (selected() != entry)
            press(selected() < entry ? DOWN : UP);
    }

    /** Opens main-menu entry i with the keys. */
    static void open(int entry) throws Exception {
        select(entry);
        press(LEFT_SOFT);
    }

    public static void waitFor(Callable<Boolean> condition, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        // The condition is checked before the deadline, so it is tried at least once; an exception
        // it throws ends the wait.
        while (!condition.call()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting");
            Thread.sleep(10);
        }
    }
}
