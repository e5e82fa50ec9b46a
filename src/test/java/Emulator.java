import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator, headless and in this JVM, as org.microemu.app.Headless sets
 * it up; the game's own thread then runs its frames while a test presses keys and reads fields.
 */
class Emulator {
    static final int FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    SangokuDx midlet;
    MainCanvas canvas;

    Emulator() throws Exception {
        Headless.main(new String[] {"--appclassloader", "system", "SangokuDx"});
        for (int i = 0; i < 100 && canvas == null; i++) {
            Thread.sleep(50);
            midlet = (SangokuDx) MIDletBridge.getCurrentMIDlet();
            if (midlet != null) canvas = (MainCanvas) Display.getDisplay(midlet).getCurrent();
        }
    }

    BattleScreen engine() {
        return (BattleScreen) get(canvas, "engine");
    }

    /** Waits for the title menu (phase 2) and returns it. */
    ScenarioMenu titleMenu() throws InterruptedException {
        if (!waitFor("phase", Byte.valueOf((byte) 2), 20)) throw new IllegalStateException("no title");
        frames(3);
        return (ScenarioMenu) get(engine(), "battle");
    }

    /** From the title: new game, the scenario and the lord at these list positions, then the map. */
    BattleScreen newGame(int scenario, int lord) throws InterruptedException {
        titleMenu();
        press(FIRE);
        frames(2);
        for (int i = 0; i < scenario; i++) press(DOWN);
        press(FIRE);
        frames(2);
        for (int i = 0; i < lord; i++) press(DOWN);
        press(FIRE);
        if (!waitFor("phase", Byte.valueOf((byte) 4), 20)) throw new IllegalStateException("no map");
        waitForMap();
        return engine();
    }

    /** Waits until the map (phase 4, state 0) takes keys again, with no message or banner open. */
    void waitForMap() throws InterruptedException {
        BattleScreen engine = engine();
        for (int i = 0; i < 600; i++) {
            frames(1);
            if (engine.phase == 4 && num(engine, "state") == 0 && get(engine, "statusMessage") == null
                    && get(engine, "message") == null && MainCanvas.keyDelayFrames < 0
                    && num(engine, "pendingScrollX") == 0
                    && num(engine, "pendingScrollY") == 0) return;
        }
        throw new IllegalStateException("map not reached");
    }

    /** Moves the map cursor to the town along the cursor neighbours, by the arrow keys. */
    void moveCursorTo(int town) throws InterruptedException {
        Squad[] towns = (Squad[]) get(engine(), "towns");
        int[] from = new int[towns.length];
        java.util.Arrays.fill(from, -2);
        int start = num(engine(), "cursorTown");
        from[start] = -1;
        java.util.LinkedList queue = new java.util.LinkedList();
        queue.add(Integer.valueOf(start));
        while (!queue.isEmpty()) {
            int t = ((Integer) queue.removeFirst()).intValue();
            for (int d = 0; d < 4; d++) {
                int n = towns[t].cursorNeighbors[d];
                if (n >= 0 && from[n] == -2) {
                    from[n] = t * 4 + d;
                    queue.add(Integer.valueOf(n));
                }
            }
        }
        java.util.LinkedList path = new java.util.LinkedList();
        for (int t = town; from[t] != -1; t = from[t] / 4) path.addFirst(Integer.valueOf(from[t] % 4));
        int[] keys = {UP, RIGHT, DOWN, LEFT};
        for (int i = 0; i < path.size(); i++) {
            press(keys[((Integer) path.get(i)).intValue()]);
            waitForMap();
        }
    }

    /** Holds a key for exactly one frame, once the game takes keys again (keyDelayFrames below 0). */
    void press(int keyCode) throws InterruptedException {
        frames(1);
        for (int i = 0; i < 10 && MainCanvas.keyDelayFrames >= 0; i++) frames(1);
        canvas.keyPressed(keyCode);
        frames(1);
        canvas.keyReleased(keyCode);
    }

    /** Waits until the game has painted n more frames. */
    void frames(int n) throws InterruptedException {
        for (int i = 0; i < n; i++) {
            Object start = get(null, "frameCounter");
            for (int t = 0; t < 400 && start.equals(get(null, "frameCounter")); t++) Thread.sleep(5);
        }
    }

    /** Waits up to the given seconds until the engine's field has the value. */
    boolean waitFor(String field, Object value, int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 20; i++) {
            BattleScreen engine = engine();
            if (engine != null && value.equals(get(engine, field))) return true;
            Thread.sleep(50);
        }
        return false;
    }

    /** Reads a numeric field as an int. */
    static int num(Object target, String name) {
        return ((Number) get(target, name)).intValue();
    }

    /** Reads a field of target, or a static field of MainCanvas when target is null. */
    static Object get(Object target, String name) {
        try {
            Field field = (target == null ? MainCanvas.class : target.getClass()).getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (Exception e) {
            throw new IllegalStateException(name, e);
        }
    }

    static void set(Object target, String name, Object value) {
        try {
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(target, value);
        } catch (Exception e) {
            throw new IllegalStateException(name, e);
        }
    }
}
