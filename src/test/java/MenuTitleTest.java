/*
 * Opens the map menu with the left soft key and tries two entries. Entry 0 closes the menu and
 * restores phase 4, state 0, the same cursor town and soft keys 4 and 3. Entry 1, reached with
 * down and fire, leads to phase 2, where the engine's battle field is the new title menu, which
 * reaches state 4 with soft keys 7 and 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class MenuTitleTest {
    @Test
    public void menuBackRestoresTheMapAndHomeReturnsToTheTitle() throws Exception {
        Emulator emulator = new Emulator();
        BattleScreen engine = emulator.newGame(0, 0);
        // Kept boxed, so the later assertEquals compares it by equals with the field read again.
        Object route = Emulator.get(engine, "cursorTown");

        // 返回 (entry 0, where the menu opens) closes it: the map again, with its soft keys.
        emulator.press(Emulator.LEFT_SOFT);
        // While the menu is open, state is 4 and the left soft key is 7.
        assertEquals(4, Emulator.num(engine, "state"));
        assertEquals(Byte.valueOf((byte) 7), Emulator.get(engine, "leftSoftKey"));
        emulator.press(Emulator.FIRE);
        emulator.frames(2);
        assertEquals(4, engine.phase);
        assertEquals(0, Emulator.num(engine, "state"));
        assertEquals(route, Emulator.get(engine, "cursorTown"));
        assertEquals(Byte.valueOf((byte) 4), Emulator.get(engine, "leftSoftKey"));
        assertEquals(Byte.valueOf((byte) 3), Emulator.get(engine, "rightSoftKey"));
        // Lets the map go fully idle, so the next left soft key opens the menu again.
        emulator.waitForMap();

        // 首页 (entry 1) goes to the title: phase 2, a new ScenarioMenu showing its menu.
        emulator.press(Emulator.LEFT_SOFT);
        emulator.press(Emulator.DOWN);
        emulator.press(Emulator.FIRE);
        ScenarioMenu title = emulator.titleMenu();
        // The title menu may need a few frames to reach state 4; waits at most 40.
        for (int i = 0; i < 40 && title.state != 4; i++) emulator.frames(1);
        assertEquals(2, engine.phase);
        assertEquals(4, title.state);
        assertSame(title, Emulator.get(engine, "battle"));
        assertEquals(Byte.valueOf((byte) 7), Emulator.get(engine, "leftSoftKey"));
        assertEquals(Byte.valueOf((byte) 1), Emulator.get(engine, "rightSoftKey"));
    }
}
