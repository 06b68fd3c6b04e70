import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the built game (target/game.jar and a JAD) in MicroEmulator's headless device, with
 * memory record stores, in this JVM; presses its keys and reads the canvas' fields.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, CLEAR = -8;
    static final int STAR = '*', POUND = '#';

    final MIDlet midlet;
    final Object canvas;

    private Phone(MIDlet midlet, Object canvas) {
        this.midlet = midlet;
        this.canvas = canvas;
    }

    static Phone start() throws Exception {
        return start("target/game.jad");
    }

    static Phone start(String jad) throws Exception {
        Headless.main(new String[] {"--appclasspath", "target/game.jar", "Main", "--propertiesjad", jad});
        final MIDlet[] found = new MIDlet[1];
        until("the MIDlet starts", 10000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                found[0] = MIDletBridge.getCurrentMIDlet();
                return found[0] != null && read(found[0], "engine") != null;
            }
        });
        return new Phone(found[0], read(found[0], "engine"));
    }

    DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Holds a key down for three frames, then lets it go for three. */
    void tap(int key) throws Exception {
        display().keyPressed(key);
        frames(3);
        display().keyReleased(key);
        frames(3);
    }

    void press(int key) {
        display().keyPressed(key);
    }

    void release(int key) {
        display().keyReleased(key);
    }

    /** Waits until the frame counter has moved on n times (it stands still while input is blocked). */
    void frames(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            final int at = i("animFrame");
            until("a frame", 5000, new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return i("animFrame") != at;
                }
            });
        }
    }

    /** Taps a key until the condition holds, at most n times. */
    void tapUntil(int key, int n, Callable<Boolean> cond) throws Exception {
        for (int i = 0; i < n && !cond.call(); i++) {
            tap(key);
        }
    }

    int i(String field) throws Exception {
        return ((Number) get(field)).intValue();
    }

    long l(String field) throws Exception {
        return ((Number) get(field)).longValue();
    }

    boolean b(String field) throws Exception {
        return ((Boolean) get(field)).booleanValue();
    }

    Object get(String field) throws Exception {
        return read(canvas, field);
    }

    /** The entity record slot of the player: x (3), y (4), state (1), health (2) ... */
    int player(int slot) throws Exception {
        return ((int[]) get("entityTable"))[i("playerSprite") + slot];
    }

    /** Waits for the state that a screen stands in (1 logo ... 7 ending). */
    void state(final int state, long ms) throws Exception {
        until("state " + state, ms, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return i("currentState") == state;
            }
        });
    }

    static Object read(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static void until(String what, long ms, Callable<Boolean> cond) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!cond.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(5);
        }
    }
}
