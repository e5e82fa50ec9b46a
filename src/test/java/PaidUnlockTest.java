/*
 * Sets paid before the emulator starts, then moves one entry down the scenario list and expects
 * the unlock screen (phase 12). The left soft key buys the scenario. The test checks the return to
 * phase 2 with menu state 8 and that the purchase was recorded.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The one place where the billing stand-in is set to paid. */
public class PaidUnlockTest {
    @Test
    public void paidUnlockOpensTheLordScreenAndIsRecorded() throws Exception {
        BillingService.paid = true;
        Emulator emulator = new Emulator();
        ScenarioMenu menu = UnlockTest.openScenarioList(emulator);
        emulator.press(Emulator.DOWN);
        emulator.press(Emulator.FIRE);
        assertEquals(12, emulator.engine().phase);
        emulator.press(Emulator.LEFT_SOFT);
        emulator.frames(2);
        assertEquals(2, emulator.engine().phase);
        assertEquals(8, menu.state);
        // lookupScenario returns the index only when its byte in the record store is 1, and -1
        // otherwise.
        assertEquals(1, GameState.lookupScenario(1));
    }
}
