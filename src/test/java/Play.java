import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import static org.junit.Assert.assertTrue;

/**
 * Plays GameState from a test (in a class run with @RunWith(Midp.class)) as GloftBLB2 joins it: new GloftBLB2(), startApp.
 * Design: the game's own thread is parked at its loop head (statics then restored again), then step() runs
 * the loop body of GameState.run (keys sampled, updateFrame, paint to an offscreen image, releases) with 50 ms a frame.
 * Every start first restores the game classes' statics as they were when loaded, so each test starts a fresh game.
 */
public class Play {
    public static GameState game;
    public static final Graphics gfx = Image.createImage(240, 320).getGraphics();
    static final Class<?>[] CLASSES = {GameState.class, Actor.class, Block.class, GameEntity.class, Walker.class,
        Font.class, SoundManager.class, GameCanvas.class, Engine.class};
    static final Map<Field, Object> INITIAL = new HashMap<Field, Object>();
    static final java.util.Set<Thread> PARKED = new java.util.HashSet<Thread>();
    static Method keys, frame, releases;

    static {
        try {
            for (Class<?> c : CLASSES) {
                for (Field f : c.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers()) && (f.getType().isArray() || !Modifier.isFinal(f.getModifiers()))) {
                        f.setAccessible(true);
                        INITIAL.put(f, copy(f.get(null)));
                    }
                }
            }
            keys = method("updateKeyState");
            frame = method("updateFrame");
            releases = method("clearReleased");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Starts a fresh game with no saved progress, as the host starts the MIDlet; screen 0, no frame run yet. */
    public static GameState start() throws Exception {
        return begin(true);
    }

    /** Starts a fresh game keeping the record stores (a second run of the MIDlet). */
    public static GameState restart() throws Exception {
        return begin(false);
    }

    static GameState begin(boolean wipe) throws Exception {
        for (String name : list(wipe ? RecordStore.listRecordStores() : null)) {
            RecordStore.deleteRecordStore(name);
        }
        for (Map.Entry<Field, Object> e : INITIAL.entrySet()) {
            restore(e.getKey(), e.getValue());
        }
        GameState.loopSuspended = true; // the game's thread idles as when suspended, until parked
        GloftBLB2 midlet = new GloftBLB2();
        final CountDownLatch shown = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(new Runnable() {
            public void run() {
                shown.countDown();
            }
        });
        while (shown.getCount() > 0) { // until the host's showNotify (which unlocks the loop) is over
            GameState.loopSuspended = true;
        }
        GameState.loopSuspended = true;
        parkGameThread();
        for (Map.Entry<Field, Object> e : INITIAL.entrySet()) { // undoes any frame it ran before the host's showNotify
            restore(e.getKey(), e.getValue());
        }
        game = GloftBLB2.game;
        midlet.startApp();
        settle();
        return game;
    }

    /** The game on the main menu (fresh: no saved record, else the last run's record stores are kept): boot, splash (its 3 s clock moved on), sound question answered "off", loading, "press 5". */
    public static void mainMenu(boolean fresh) throws Exception {
        begin(fresh);
        step(8);
        GameState.splashStart -= 3000;
        step(25);
        key(-5, 40);
        key(-5, 25);
    }

    /** Presses code times, 3 frames apart (a menu moves one row each). */
    public static void keys(int code, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            key(code, 3);
        }
    }

    /** Moves down the menu shown until item id is selected. */
    public static void select(int id) throws Exception {
        for (int i = 0; i < 15 && selected() != id; i++) {
            key(-2, 3);
        }
        org.junit.Assert.assertEquals(id, selected());
    }

    /** One pass of GameState.run's loop: sample keys, update the screen, paint it, apply releases. */
    public static void step() throws Exception {
        GameState.elapsedTime = 50L;
        if (GameState.loopSuspended) {
            return;
        }
        keys.invoke(game);
        GameState.frameUpdated = false;
        frame.invoke(game);
        GameState.frameUpdated = true;
        game.paint(gfx);
        releases.invoke(game);
        SoundManager.playPendingSounds();
    }

    public static void step(int frames) throws Exception {
        for (int i = 0; i < frames; i++) {
            step();
        }
    }

    /** Steps for about ms of real time (for the few timers on the clock, e.g. the 3 s splash). */
    public static void wait(int ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            step();
            Thread.sleep(10);
        }
    }

    /** Press, one frame, release, then frames more frames. Codes: Up -1 Down -2 Left -3 Right -4 fire -5 softs -6/-7, '0'..'9' 48..57. */
    public static void key(int code, int frames) throws Exception {
        game.keyPressed(code);
        step();
        game.keyReleased(code);
        step(frames);
    }

    /** The screen (state) the game is on. */
    public static int screen() {
        return GameState.gameScreen;
    }

    /** The selected entry of the menu shown (the action code without flag bits). */
    public static int selected() {
        return GameState.currentMenu[GameState.menuIndex] & 0xffff;
    }

    /** Calls a GameState method by name (any access) with the given arguments, on the running game. */
    public static Object call(String name, Object... args) throws Exception {
        for (Method m : GameState.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(game, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    // Parks the new game thread (a MIDletThread in GameState.run) at its loop head, outside any frame.
    static void parkGameThread() throws Exception {
        for (;;) {
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                StackTraceElement[] s = t.getStackTrace();
                for (int i = 0; i < s.length; i++) {
                    if (s[i].getMethodName().equals("run") && s[i].getClassName().equals("GameState") && !PARKED.contains(t)) {
                        t.suspend();
                        s = t.getStackTrace();
                        int top = s.length > 1 && s[0].getMethodName().equals("currentTimeMillis") ? 1 : 0;
                        if (s.length > top && s[top].getClassName().equals("GameState") && s[top].getMethodName().equals("run")) {
                            PARKED.add(t); // for good (stop() would log a ThreadDeath)
                            return;
                        }
                        t.resume();
                    }
                }
            }
            Thread.yield();
        }
    }

    // Waits until the game's display has handled the events queued so far.
    public static void settle() throws Exception {
        for (int i = 0; i < 2; i++) {
            final CountDownLatch done = new CountDownLatch(1);
            Display.getDisplay(GloftBLB2.instance).callSerially(new Runnable() {
                public void run() {
                    done.countDown();
                }
            });
            assertTrue("the display's event thread is stuck", done.await(5, java.util.concurrent.TimeUnit.SECONDS));
        }
    }

    static String[] list(String[] names) {
        return names == null ? new String[0] : names;
    }

    static Method method(String name) throws Exception {
        Method m = GameState.class.getDeclaredMethod(name);
        m.setAccessible(true);
        return m;
    }

    static Object copy(Object v) {
        if (v == null || !v.getClass().isArray()) {
            return v;
        }
        int n = Array.getLength(v);
        Object c = Array.newInstance(v.getClass().getComponentType(), n);
        for (int i = 0; i < n; i++) {
            Array.set(c, i, copy(Array.get(v, i)));
        }
        return c;
    }

    static void restore(Field f, Object v) throws Exception {
        Object now = f.get(null);
        if (Modifier.isFinal(f.getModifiers())) {
            if (now != null && v != null && Array.getLength(now) == Array.getLength(v)) {
                for (int i = 0; i < Array.getLength(v); i++) {
                    Array.set(now, i, copy(Array.get(v, i)));
                }
            }
        } else {
            f.set(null, copy(v));
        }
    }
}
