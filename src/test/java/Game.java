import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts RA as the host does, in MicroEmulator without a window, once per test JVM (surefire forks
 * one per test class), and reaches the game's classes through the MIDlet's own class loader.
 */
final class Game {
    private static ClassLoader loader;

    static void start() throws Exception {
        if (loader == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--rms", "memory", "RA"});
            waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != null, 10000);
            loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        }
    }

    /**
     * Starts the game and presses a key on the title until the main menu shows.
     */
    static void toMenu() throws Exception {
        start();
        waitFor("the title", () -> mode() == 1 || mode() == 7, 30000);
        if (mode() == 1) {
            key(53);
        }
        waitFor("the main menu", () -> mode() == 7, 5000);
    }

    static Class<?> type(String name) throws Exception {
        return Class.forName(name, true, loader);
    }

    static Object get(String type, String field) throws Exception {
        return field(type, field).get(null);
    }

    static Object get(Object target, String field) throws Exception {
        Field f = target.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return f.get(target);
    }

    static void set(String type, String field, Object value) throws Exception {
        field(type, field).set(null, value);
    }

    static void set(Object target, String field, Object value) throws Exception {
        Field f = target.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(target, value);
    }

    private static Field field(String type, String name) throws Exception {
        Field f = type(type).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /**
     * Calls a static method, or an instance method when target is not a class name.
     */
    static Object call(Object target, String name, Object... args) throws Exception {
        Class<?> c = target instanceof String ? type((String) target) : target.getClass();
        for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(target instanceof String ? null : target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static int mode() {
        try {
            return (Integer) get("GameScreen", "gameMode");
        } catch (Exception e) {
            return -1;
        }
    }

    static int integer(String type, String field) throws Exception {
        return ((Number) get(type, field)).intValue();
    }

    /**
     * Presses and releases a key through the emulator's display, as its keyboard does.
     */
    static void key(int code) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(code);
        Thread.sleep(100);
        display.keyReleased(code);
        Thread.sleep(200);
    }

    /**
     * Runs the task in the emulator's event thread, between two frames of the game.
     */
    static <T> T inGame(Callable<T> task) throws Exception {
        FutureTask<T> future = new FutureTask<>(task);
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(future);
        return future.get(5, TimeUnit.SECONDS);
    }

    /**
     * The active objects of play, newest first, read between two frames.
     */
    static List<Object> actors() throws Exception {
        return inGame(Game::active);
    }

    /**
     * The same, for a task that already runs in the event thread.
     */
    static List<Object> active() throws Exception {
        List<Object> list = new ArrayList<>();
        Object[] sprites = (Object[]) get("GameScreen", "sprites");
        short[] next = (short[]) get("GameScreen", "nextLinks");
        for (int idx = integer("GameScreen", "listHead"); idx >= 0; idx = next[idx]) {
            list.add(sprites[idx]);
        }
        return list;
    }

    static int count(int type) throws Exception {
        int n = 0;
        for (Object actor : actors()) {
            n += (Integer) get(actor, "type") == type ? 1 : 0;
        }
        return n;
    }

    static int integer(Object actor, String field) throws Exception {
        return ((Number) get(actor, field)).intValue();
    }

    interface Check {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Check check, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (mode " + mode() + ")");
            }
            Thread.sleep(20);
        }
    }
}
