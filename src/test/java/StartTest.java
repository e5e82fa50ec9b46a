/*
 * Starts the emulator and waits, bounded, for the engine to reach phase 2.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void startedMidletReachesTheTitle() throws Exception {
        Emulator emulator = new Emulator();
        assertTrue(emulator.waitFor("phase", Byte.valueOf((byte) 2), 20));
    }
}
