/*
 * Opens the title's settings (menu state 9) and toggles music. Fire turns it off, and a few frames
 * later nothing plays (-1). Right turns it back on, and track 0 plays again. The right soft key
 * returns to menu state 4.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SettingsTest {
    @Test
    public void switchingTheMusicOffStopsPlayFromStartingTracks() throws Exception {
        Emulator emulator = new Emulator();
        ScenarioMenu menu = emulator.titleMenu();
        assertEquals(0, CreditsScreen.playing);
        for (int i = 0; i < 3; i++) emulator.press(Emulator.RIGHT);
        emulator.press(Emulator.FIRE);
        assertEquals(9, menu.state);

        emulator.press(Emulator.FIRE);
        assertFalse(CreditsScreen.musicOn);
        // Playing only changes on later frames, so the test steps three before reading it.
        emulator.frames(3);
        assertEquals(-1, CreditsScreen.playing);

        emulator.press(Emulator.RIGHT);
        assertTrue(CreditsScreen.musicOn);
        emulator.frames(3);
        assertEquals(0, CreditsScreen.playing);

        emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(4, menu.state);
    }
}
