import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * MIDlet.notifyDestroyed in MicroEmulator does not exit the JVM (no --quit): Common.startLauncher
 * destroys the MIDlet and makes its Launcher the current MIDlet. So a second Emulator can start
 * in the same JVM, and each test method starts its own (either order passes).
 */
public class QuitTest {
    /** The game's own thread: the one running MainCanvas.run. */
    static Thread gameThread() {
        for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : e.getValue()) {
                if (frame.getClassName().equals("MainCanvas") && frame.getMethodName().equals("run")) return e.getKey();
            }
        }
        return null;
    }

    static void assertQuits(Emulator emulator, Thread game) throws InterruptedException {
        game.join(5000);
        assertFalse(game.isAlive());
        assertNotSame(emulator.midlet, MIDletBridge.getCurrentMIDlet());
        assertEquals(Boolean.FALSE, Emulator.get(null, "running"));
    }

    @Test
    public void rightSoftKeyOnTheTitleQuits() throws Exception {
        Emulator emulator = new Emulator();
        ScenarioMenu menu = emulator.titleMenu();
        for (int i = 0; i < 40 && menu.state != 4; i++) emulator.frames(1);
        Thread game = gameThread();
        assertTrue(game.isAlive());
        emulator.press(Emulator.RIGHT_SOFT);
        assertQuits(emulator, game);
    }

    @Test
    public void menuQuitEntryQuits() throws Exception {
        Emulator emulator = new Emulator();
        BattleScreen engine = emulator.newGame(0, 0);
        Thread game = gameThread();
        emulator.press(Emulator.LEFT_SOFT);
        emulator.press(Emulator.UP);
        assertEquals(5, Emulator.num(engine, "menuIndex"));
        emulator.press(Emulator.FIRE);
        assertQuits(emulator, game);
    }
}
