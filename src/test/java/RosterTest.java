/*
 * Drives the title through the emulator into the roster, where the engine is in phase 11 with the
 * cursor at 0 and intro texts loaded. It then checks how the cursor steps and that the right soft
 * key returns to the title (phase 2).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class RosterTest {
    @Test
    public void rosterOpensFromTheTitleAndMovesToAnotherGeneral() throws Exception {
        Emulator emulator = new Emulator();
        emulator.titleMenu();
        BattleScreen engine = emulator.engine();
        emulator.press(Emulator.RIGHT);
        emulator.press(Emulator.RIGHT);
        emulator.press(Emulator.FIRE);
        emulator.frames(4);
        assertEquals(11, engine.phase);
        assertEquals(0, Emulator.get(engine, "cursor"));
        assertNotNull(Emulator.get(engine, "introTexts"));

        emulator.press(Emulator.DOWN);
        assertEquals(1, Emulator.get(engine, "cursor"));
        emulator.frames(4);
        emulator.press(Emulator.UP);
        emulator.frames(4);
        emulator.press(Emulator.UP);
        // The first UP takes the cursor from 1 back to 0, and the second wraps it from the first
        // entry round to 99.
        assertEquals(99, Emulator.get(engine, "cursor"));

        emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(2, engine.phase);
    }
}
