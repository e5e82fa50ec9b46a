import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {
    static boolean paused(BattleScreen engine) {
        return ((Boolean) Emulator.get(engine, "paused")).booleanValue();
    }

    @Test
    public void hidingTheCanvasPausesPlayAndMusicUntilFire() throws Exception {
        Emulator emulator = new Emulator();
        BattleScreen engine = emulator.newGame(0, 0);
        Object state = Emulator.get(engine, "state"), route = Emulator.get(engine, "cursorTown");
        int track = CreditsScreen.playing;
        assertTrue(track >= 0);

        // Right after a frame, so the game thread is between frames when the canvas is hidden.
        emulator.frames(1);
        emulator.canvas.hideNotify();
        emulator.canvas.showNotify();
        assertTrue(paused(engine));
        assertEquals(-1, CreditsScreen.playing);
        emulator.frames(5);
        assertTrue(paused(engine));
        assertEquals(-1, CreditsScreen.playing);

        emulator.press(Emulator.FIRE);
        assertFalse(paused(engine));
        boolean playing = false;
        for (int i = 0; i < 10 && !playing; i++) {
            emulator.frames(1);
            playing = CreditsScreen.playing == track;
        }
        assertTrue(playing);
        // The fire that left the pause is not taken by the map: it stands where it was.
        emulator.frames(5);
        assertEquals(4, engine.phase);
        assertEquals(state, Emulator.get(engine, "state"));
        assertEquals(route, Emulator.get(engine, "cursorTown"));
        assertEquals(null, Emulator.get(engine, "message"));
    }
}
