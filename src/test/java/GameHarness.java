import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.midlet.MIDlet;

import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Runs GameMIDlet in MicroEmulator without a window (large device, in-memory record store). After
 * a free-running start of about 0.5 s the game holds inside the paint of each frame until
 * frames(n) lets n more frames (one engine tick each) run. The MIDlet's classes come from
 * MicroEmulator's class loader, so tests reach them by field paths and reflection. Call stop()
 * after each test.
 */
public class GameHarness implements DisplayRepaintListener {
    public MIDlet midlet;
    public MutableImage screen;
    private final Common emulator;
    private int painted, released;
    private boolean free = true;

    /** A fresh game with an empty in-memory record store. */
    public static GameHarness start() throws Exception {
        return new GameHarness(null);
    }

    /** Stops this game and starts a new one on the same record store. */
    public GameHarness restart() throws Exception {
        stop();
        return new GameHarness(emulator.getRecordStoreManager());
    }

    private GameHarness(RecordStoreManager rms) throws Exception {
        Headless h = new Headless();
        emulator = (Common) field(Headless.class, "emulator").get(h);
        ((EmulatorContext) field(Headless.class, "context").get(h)).getDisplayComponent().addDisplayRepaintListener(this);
        emulator.initParams(new ArrayList<String>(Arrays.asList("--quiet", "--rms", "memory", "--device",
                "org/microemu/device/large/device.xml", "GameMIDlet")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        if (rms != null) {
            emulator.setRecordStoreManager(rms);
        }
        emulator.initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
        // Free-running start-up, so that the paint of Display.setCurrent is not taken for a frame.
        Thread.sleep(500);
        synchronized (this) {
            free = false;
        }
        frames(0);
    }

    /** Lets n more frames run and waits until the last of them has painted. */
    public synchronized void frames(int n) throws InterruptedException {
        released += n;
        notifyAll();
        long end = System.currentTimeMillis() + 5000 + 1000L * n;
        while (painted <= released) {
            if (MIDletBridge.getMIDletContext(midlet) == null) {
                throw new IllegalStateException("the MIDlet was destroyed");
            }
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("frame " + (released + 1) + " not painted");
            }
            wait(100);
        }
    }

    public synchronized void repaintInvoked(MutableImage image) {
        screen = image;
        if (free || MIDletBridge.getMIDletContext(midlet) == null) {
            return;
        }
        int frame = ++painted;
        notifyAll();
        while (!free && frame > released) {
            try {
                wait();
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public void press(int key) throws Exception {
        key("keyPressed", key);
    }

    public void release(int key) throws Exception {
        key("keyReleased", key);
    }

    /** Press, one frame, release, one frame. */
    public void tap(int key) throws Exception {
        press(key);
        frames(1);
        release(key);
        frames(1);
    }

    private void key(String method, int key) throws Exception {
        Object canvas = get("canvas");
        canvas.getClass().getMethod(method, int.class).invoke(canvas, key);
    }

    /** Reads a field path from the MIDlet, e.g. "canvas.engine.state"; a number indexes an array. */
    public Object get(String path) throws Exception {
        Object o = midlet;
        for (String name : path.split("\\.")) {
            o = Character.isDigit(name.charAt(0)) ? Array.get(o, Integer.parseInt(name))
                    : field(o.getClass(), name).get(o);
        }
        return o;
    }

    public int getInt(String path) throws Exception {
        return ((Number) get(path)).intValue();
    }

    /** Writes the end of a path, e.g. set("canvas.engine.state.3", 1). */
    public void set(String path, Object value) throws Exception {
        int dot = path.lastIndexOf('.');
        Object o = dot < 0 ? midlet : get(path.substring(0, dot));
        String name = path.substring(dot + 1);
        if (Character.isDigit(name.charAt(0))) {
            Array.set(o, Integer.parseInt(name), value);
        } else {
            field(o.getClass(), name).set(o, value);
        }
    }

    /** Ends the game loop through GameCanvas.requestStop and lets it finish. */
    public void stop() throws Exception {
        Object canvas = get("canvas");
        canvas.getClass().getMethod("requestStop").invoke(canvas);
        synchronized (this) {
            free = true;
            notifyAll();
        }
        for (int i = 0; i < 50 && MIDletBridge.getMIDletContext(midlet) != null; i++) {
            Thread.sleep(20);
        }
    }

    private static Field field(Class<?> c, String name) throws NoSuchFieldException {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** An engine field or constant, e.g. eng("screen") or eng("st.0"). */
    public int eng(String path) throws Exception {
        return getInt("canvas.engine." + path);
    }

    /** Runs frames until the engine is on screen (a constant's name), at most max frames. */
    public void until(String screen, int max) throws Exception {
        for (int i = 0; eng("screen") != eng(screen); i++) {
            if (i == max) {
                throw new AssertionError("not on " + screen + " after " + max + " frames, on " + eng("screen"));
            }
            frames(1);
        }
    }

    /** From the start, music off, to the main menu's item list. */
    public GameHarness toMenu() throws Exception {
        until("MUSIC", 200);
        tap(-7);
        until("MENU", 20);
        await(30, () -> eng("st.5") == 2);
        return this;
    }

    /** From the start to a new game's world map, the story read. */
    public GameHarness toMap() throws Exception {
        toMenu();
        tap('5');
        until("SLOTS", 10);
        tap('5');
        until("MAP", 5);
        await(60, () -> {
            if (eng("st.0") == 4) {
                tap('5');
            }
            return eng("st.0") == 12;
        });
        return this;
    }

    /** From the map to the start screen of the level under the hero. */
    public GameHarness toLevelStart() throws Exception {
        tap('5');
        tap('5');
        until("LEVEL_START", 30);
        return this;
    }

    /** From the map to play on the level under the hero, past the teaching lines and the bars. */
    public GameHarness toPlay() throws Exception {
        toLevelStart();
        tap(-6);
        await(60, () -> {
            if (eng("st.3") == 1 && eng("st.4") >= 8) {
                tap('5');
            }
            return eng("st.2") == 4 && eng("st.3") != 1;
        });
        return this;
    }

    /**
     * Writes save slot i into the game's record store as the engine packs it: levels cleared,
     * the first crystals found, bombs and fire counts, lives and score. restart() reads it.
     */
    public void prepareSlot(int i, int cleared, int crystals, int bombs, int lives) throws Exception {
        byte[] data = {5, 2, (byte) cleared, (byte) crystals, 10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            3, 0, (byte) bombs, 5, 3, 0, 0, 5, 5, (byte) lives, 0, 0, 0, 0};
        for (int k = 0; k < crystals; k++) {
            data[5 + k] = 1;
        }
        javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore("data", true);
        while (rs.getNumRecords() < 4) {
            rs.addRecord(null, 0, 0);
        }
        rs.setRecord(3 + i, data, 0, data.length);
        rs.closeRecordStore();
    }

    /** Calls a public method without arguments on the object at path. */
    public void invoke(String path, String method) throws Exception {
        Object o = get(path);
        o.getClass().getMethod(method).invoke(o);
    }

    public interface Check {
        boolean ok() throws Exception;
    }

    /** Runs frames until the check holds, at most max frames. */
    public void await(int max, Check check) throws Exception {
        for (int i = 0; !check.ok(); i++) {
            if (i == max) {
                throw new AssertionError("not reached in " + max + " frames");
            }
            frames(1);
        }
    }

    /** A fresh game whose first slot has cleared n - 1 levels, continued to the map on level n. */
    public static GameHarness continueAt(int n) throws Exception {
        GameHarness first = start();
        first.prepareSlot(0, n - 1, (n - 1) / 4, 0, 3);
        GameHarness h = first.restart().toMenu();
        h.tap('5');
        h.until("SLOTS", 10);
        h.tap('5');
        h.tap('5');
        h.await(20, () -> h.eng("st.0") == 12);
        return h;
    }

    /** The Vector behind one of the engine's SpriteList or EffectList fields. */
    public java.util.Vector list(String name) throws Exception {
        return (java.util.Vector) get("canvas.engine." + name + ".items");
    }

    /**
     * Blasts the boss (the only unit) on its cell until it has left hits, checking that each blast
     * costs it one hit while it wobbles. The hero blinks meanwhile, so no flame or touch kills it.
     */
    public void blastBoss(int left) throws Exception {
        byte[] boss = (byte[]) list("units").get(0);
        for (int hits = boss[9] - 1; hits >= left; hits--) {
            set("canvas.engine.face.11", (byte) 30);
            bomb(boss[1], boss[2], 1);
            frames(2);
            org.junit.Assert.assertEquals("hit: it wobbles", 2, boss[6]);
            frames(8);
            org.junit.Assert.assertEquals("one hit a blast", hits, boss[9]);
        }
    }

    /** Adds a bomb at cell (c, r) that goes off after fuse frames, and returns it. */
    public byte[] bomb(int c, int r, int fuse) throws Exception {
        byte[] bomb = new byte[21];
        bomb[1] = (byte) c;
        bomb[2] = (byte) r;
        bomb[10] = (byte) fuse;
        bomb[20] = 1;
        list("bombs").addElement(bomb);
        return bomb;
    }
}
