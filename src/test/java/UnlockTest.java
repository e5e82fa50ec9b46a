/*
 * Checks that an unpaid unlock keeps a scenario locked. The third entry of the scenario list (menu
 * state 6) starts the unlock (phase 12, GameState state 1). The soft keys step to state 4 and
 * back, then return to the list, with lookupScenario(2) still -1. Choosing the first entry then
 * leads to menu state 8.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UnlockTest {
    /**
     * Fire on the title and two frames open the scenario list; the state is asserted before
     * returning.
     */
    static ScenarioMenu openScenarioList(Emulator emulator) throws Exception {
        ScenarioMenu menu = emulator.titleMenu();
        emulator.press(Emulator.FIRE);
        emulator.frames(2);
        assertEquals(6, menu.state);
        return menu;
    }

    @Test
    public void unpaidUnlockFailsAndTheScenarioStaysLocked() throws Exception {
        Emulator emulator = new Emulator();
        BattleScreen engine;
        ScenarioMenu menu = openScenarioList(emulator);
        engine = emulator.engine();
        emulator.press(Emulator.DOWN);
        emulator.press(Emulator.DOWN);
        emulator.press(Emulator.FIRE);
        assertEquals(12, engine.phase);
        assertEquals(1, GameState.state);

        emulator.press(Emulator.LEFT_SOFT);
        assertEquals(4, GameState.state);
        emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(1, GameState.state);
        // A second right soft key leaves the unlock for the title phase with the list still shown.
        emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(2, engine.phase);
        assertEquals(6, menu.state);
        assertEquals(-1, GameState.lookupScenario(2));

        // Two UPs go back from the locked third entry to the first.
        emulator.press(Emulator.UP);
        emulator.press(Emulator.UP);
        emulator.press(Emulator.FIRE);
        emulator.frames(2);
        assertEquals(2, engine.phase);
        assertEquals(8, menu.state);
    }
}
