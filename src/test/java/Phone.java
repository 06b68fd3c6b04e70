import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Starts the built game (target/game.jar and a JAD) in MicroEmulator's headless device, with
 * memory record stores, in this JVM; presses its keys and reads the canvas' fields.
 */
final class Phone {
    /**
     * These are the key codes of the emulator's default device. Digit keys, '*' and '#' are sent
     * as their character codes.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, CLEAR = -8;
    static final int STAR = '*', POUND = '#';

    /** The URLs the game handed to platformRequest, in order. */
    static final List<String> requests = new ArrayList<String>();

    final Common emulator;
    MIDlet midlet;
    Object canvas;

    private Phone(Common emulator) {
        this.emulator = emulator;
    }

    static Phone start() throws Exception {
        return start("target/game.jad", null);
    }

    /** Starts the game from a JAD; a record, if given, is stored first as the game's save. */
    static Phone start(String jad, byte[] record) throws Exception {
        // The device of MicroEmulator's headless mode, which also keeps the requested URLs
        Common emulator = new Common(new EmulatorContext() {
            final DisplayComponent displayComponent = new NoUiDisplayComponent();
            final InputMethod inputMethod = new J2SEInputMethod();
            final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return displayComponent;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public InputStream getResourceAsStream(String name) {
                // Resources are loaded through the running MIDlet's class, so they come from the
                // game jar.
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                requests.add(url);
                // Returning false tells the MIDlet it need not exit for the request to be served,
                // so any ending the tests see is the game's own.
                return false;
            }
        });
        // With "--rms memory" the record stores live in this JVM. "Main" is the MIDlet class that
        // launch() waits for.
        emulator.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--appclasspath", "target/game.jar", "Main",
                "--propertiesjad", jad)), new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        Phone phone = new Phone(emulator);
        // The last phone started is the one that timeout messages describe.
        last = phone;
        if (record != null) {
            // The store can only be opened once a MIDlet runs, so the game is launched, the save
            // written, and the game launched again so it reads that save at start.
            phone.launch();
            phone.store(record);
        }
        phone.launch();
        return phone;
    }

    /** Starts the MIDlet (again), keeping the record stores. */
    void launch() throws Exception {
        // The previous MIDlet is kept so that a restart is recognised by a different instance.
        final MIDlet old = midlet;
        emulator.initMIDlet(true);
        until("the MIDlet starts", 30000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                MIDlet m = MIDletBridge.getCurrentMIDlet();
                // The MIDlet only counts as started once its "engine" field, the canvas the tests
                // read, has been set.
                return m != null && m != old && m.getClass().getName().equals("Main") && read(m, "engine") != null;
            }
        });
        midlet = MIDletBridge.getCurrentMIDlet();
        canvas = read(midlet, "engine");
    }

    /** Writes the game's save record (store " ", record 1). */
    void store(byte[] record) throws Exception {
        // The game's store is named by a single space and is created if it is missing. On an empty
        // store, addRecord gives record ID 1.
        RecordStore rs = RecordStore.openRecordStore(" ", true);
        if (rs.getNumRecords() == 0) {
            rs.addRecord(record, 0, record.length);
        } else {
            rs.setRecord(1, record, 0, record.length);
        }
    }

    byte[] record() throws Exception {
        // This throws if the store has no record 1 yet.
        return RecordStore.openRecordStore(" ", true).getRecord(1);
    }

    /** True once the game has ended itself (notifyDestroyed). */
    boolean ended() {
        // notifyDestroyed replaces the emulator's current MIDlet, so the MIDlet this phone
        // launched is no longer current.
        return MIDletBridge.getCurrentMIDlet() != midlet;
    }

    /** A save with the first language chosen and the given highest stage reached. */
    static byte[] save(int highest) {
        byte[] record = new byte[40];
        record[0] = 3;
        // Byte 1 is the language index plus one, so 1 means the first language.
        record[1] = 1;
        record[2] = (byte) highest;
        return record;
    }

    /**
     * Plays from the start to stage n with a save that reached stage 17: sound screen, title, the
     * hub and its intro; for another stage, the hub gate to the door layer and that stage's door.
     */
    static Phone atStage(int n) throws Exception {
        return atStage(n, save(17));
    }

    /** The same, from the given save (which must have reached stage n). */
    static Phone atStage(final int n, byte[] record) throws Exception {
        final Phone p = inHub("target/game.jad", record);
        if (n != 1) {
            p.enterDoor(n);
        }
        return p;
    }

    /** From the hub's first layer: the gate to the door layer, then stage n's door, into play. */
    void enterDoor(final int n) throws Exception {
        walk(UP, "currentLayer", 1);
        // Doors stand 66 px apart; for example, stage 2's door is at 66 * 2 - 24 = 108 px.
        column(66 * n - 24);
        // The page for stage n's door is 87 + n, for example 89 for stage 2.
        walk(UP, "currentPage", 87 + n);
        tap(FIRE);
        until("stage " + n, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return i("currentStage") == n && i("currentState") == 6 && i("shutterStep") == 0;
            }
        });
    }

    /** Plays the build a JAD describes (with a save that reached stage 17) from the start into the hub. */
    static Phone inHub(String jad) throws Exception {
        return inHub(jad, save(17));
    }

    /** The same, from the given save: sound screen, title, the hub and its intro, into play. */
    static Phone inHub(String jad, byte[] record) throws Exception {
        final Phone p = start(jad, record);
        p.state(3, 30000);
        p.tap(FIRE);
        p.state(4, 30000);
        p.tap(FIRE);
        p.state(6, 30000);
        // Two taps get the player through the hub's intro.
        p.tap(FIRE);
        p.tap(FIRE);
        p.until("play", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return p.b("introDone");
            }
        });
        return p;
    }

    /** Walks left or right until the player stands within 4 px of x, and waits until it stops. */
    void column(int x) throws Exception {
        line(3, x, RIGHT, LEFT);
    }

    /** Walks up or down until the player stands within 4 px of y, and waits until it stops. */
    void row(int y) throws Exception {
        line(4, y, DOWN, UP);
    }

    /** Walks along the player's x (slot 3) or y (slot 4) to within 4 px of v: long runs held, the rest in steps. */
    private void line(final int slot, final int v, int more, int less) throws Exception {
        for (int i = 0; i < 100; i++) {
            // Slot values are in 1/256 px, so shifting right by 8 gives pixels.
            int d = v - (player(slot) >> 8);
            if (Math.abs(d) <= 4) {
                return;
            }
            final int key = d > 0 ? more : less;
            // Beyond 60 px the key is held down until the player is within 60 px. Closer, short
            // presses are used: 3 frames when more than a 12 px cell away, otherwise 1.
            if (Math.abs(d) > 60) {
                hold(key, new Callable<Boolean>() {
                    public Boolean call() throws Exception {
                        return Math.abs(v - (player(slot) >> 8)) <= 60;
                    }
                });
            } else {
                press(key);
                frames(Math.abs(d) > 12 ? 3 : 1);
                release(key);
            }
            int at;
            // The loop waits until the position is the same two frames apart, so the next measure
            // is taken once the player has stopped moving.
            do {
                at = player(slot);
                frames(2);
            } while (player(slot) != at);
        }
        // After 100 tries without getting within 4 px, the walk fails.
        throw new AssertionError("could not reach " + v + " on slot " + slot);
    }

    /** Holds a direction until the field has the value. */
    void walk(int key, final String field, final int value) throws Exception {
        hold(key, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return i(field) == value;
            }
        });
    }

    void hold(int key, Callable<Boolean> cond) throws Exception {
        press(key);
        try {
            // The key is released in finally, so that a timeout does not leave it held down for
            // the next test.
            until("key " + key, cond);
        } finally {
            release(key);
        }
    }

    void until(String what, Callable<Boolean> cond) throws Exception {
        until(what, 30000, cond);
    }

    DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Holds a key down for three frames, then lets it go for three. */
    void tap(int key) throws Exception {
        // The key stays down and then up for three frames each, so the game's per-frame reading of
        // the keys sees both.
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
            // Each frame gets up to 20 s, because the counter stands still while input is blocked.
            until("a frame", 20000, new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return i("animFrame") != at;
                }
            });
        }
    }

    /** Taps a key until the condition holds, at most n times. */
    void tapUntil(int key, int n, Callable<Boolean> cond) throws Exception {
        // The condition is checked before every tap. If it never holds, the loop simply stops
        // after n taps without failing.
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
        // The player's record starts at offset playerSprite in entityTable.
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
        // getDeclaredField finds only fields declared by the object's own class, not by its
        // superclasses.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** The last phone started, whose whereabouts a timeout reports. */
    static Phone last;

    static String where() {
        try {
            return " (state " + last.i("currentState") + ", stage " + last.i("currentStage") + ", layer " + last.i("currentLayer") + ", page "
                    + last.i("currentPage") + ", player at " + (last.player(3) >> 8) + "," + (last.player(4) >> 8) + ")";
        } catch (Exception e) {
            return " (" + e + ")";
        }
    }

    static void until(String what, long ms, Callable<Boolean> cond) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // The condition is checked before the clock, so a condition that holds right at the
        // deadline still passes. Polling is every 5 ms.
        while (!cond.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + where());
            }
            Thread.sleep(5);
        }
    }

    /** The entity record offset of the first entity of a type, -1 if none. */
    int entity(int type) throws Exception {
        int[] t = (int[]) get("entityTable");
        // This returns the first record of that type, stepping 33 ints at a time.
        for (int o = 0; o < t.length; o += 33) {
            if (t[o] == type) {
                return o;
            }
        }
        return -1;
    }

    /** The colour (0xRRGGBB) of a pixel of the phone's screen as last painted. */
    int pixel(int x, int y) throws Exception {
        // The image itself, as getData() keeps the pixels of its first call
        // The device's display paints through the context it was made with (the first phone's)
        EmulatorContext painted = (EmulatorContext) read(org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay(), "context");
        Object screen = painted.getDisplayComponent().getDisplayImage();
        // Masking with 0xFFFFFF drops the alpha byte.
        return ((java.awt.image.BufferedImage) ((org.microemu.device.j2se.J2SEMutableImage) screen).getImage()).getRGB(x, y) & 0xFFFFFF;
    }
}
