import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SaveTest {
    static int menuItems(ScenarioMenu menu) {
        return ((int[]) Emulator.get(menu, "menuItems")).length;
    }

    /** Waits (bounded) until the title shows its menu (ScenarioMenu state 4) and returns it. */
    static ScenarioMenu titleShowingMenu(Emulator emulator) throws InterruptedException {
        ScenarioMenu menu = emulator.titleMenu();
        for (int i = 0; i < 40 && menu.state != 4; i++) emulator.frames(1);
        assertEquals(4, menu.state);
        return menu;
    }

    /** On the map: the left soft key opens the in-game menu; down to the entry; fire. */
    static void chooseMenuEntry(Emulator emulator, int entry) throws InterruptedException {
        BattleScreen engine = emulator.engine();
        emulator.press(Emulator.LEFT_SOFT);
        assertEquals(Byte.valueOf((byte) 4), Emulator.get(engine, "state"));
        for (int i = Emulator.num(engine, "menuIndex"); i < entry; i++) emulator.press(Emulator.DOWN);
        assertEquals(entry, Emulator.num(engine, "menuIndex"));
        emulator.press(Emulator.FIRE);
    }

    @Test
    public void savedGameIsOfferedOnTheTitleAndContinueRestoresIt() throws Exception {
        // Headless MicroEmulator keeps the record store in memory (MemoryRecordStoreManager), so
        // every JVM, and so every test class, starts with no save.
        Emulator emulator = new Emulator();
        assertEquals(5, menuItems(titleShowingMenu(emulator)));

        BattleScreen engine = emulator.newGame(0, 0);
        Squad[] towns = (Squad[]) Emulator.get(engine, "towns");
        int here = Emulator.num(engine, "cursorTown");
        int d = 0;
        while (towns[here].adjacentTowns[d] == -1 || towns[towns[here].adjacentTowns[d]].ownerFaction != 0) d++;
        int target = towns[here].adjacentTowns[d];
        MarchTest.marchFirstGeneral(emulator, d);
        emulator.waitForMap();
        int owner = Emulator.num(engine, "playerFaction");
        assertEquals(owner, towns[target].ownerFaction);

        int scenario = Emulator.num(engine, "scenario"), cycle = Emulator.num(engine, "cycle");
        byte[] owners = new byte[towns.length];
        short[][] units = new short[towns.length][];
        for (int t = 0; t < towns.length; t++) {
            owners[t] = towns[t].ownerFaction;
            units[t] = (short[]) towns[t].unitIds.clone();
        }

        chooseMenuEntry(emulator, 2);
        boolean saved = false;
        for (int i = 0; i < 10 && !saved; i++) {
            saved = "存档成功！@".equals(Emulator.get(engine, "message"));
            if (!saved) emulator.frames(1);
        }
        assertTrue(saved);
        for (int i = 0; i < 60 && Emulator.get(engine, "message") != null; i++) emulator.frames(1);

        // The state now differs from the save: the taken town is lost again, the home town
        // emptied, the turn moved on.
        towns[target].ownerFaction = 0;
        for (int i = 0; i < 4; i++) towns[here].unitIds[i] = -1;
        Emulator.set(engine, "cycle", Integer.valueOf(cycle + 3));

        // 首页 (menu entry 1) is one up from 存档.
        emulator.press(Emulator.UP);
        assertEquals(1, Emulator.num(engine, "menuIndex"));
        emulator.press(Emulator.FIRE);
        ScenarioMenu title = titleShowingMenu(emulator);
        assertEquals(6, menuItems(title));

        emulator.press(Emulator.RIGHT);
        emulator.press(Emulator.FIRE);
        if (!emulator.waitFor("phase", Byte.valueOf((byte) 4), 20)) throw new IllegalStateException("no map");
        emulator.waitForMap();

        assertEquals(scenario, Emulator.num(engine, "scenario"));
        assertEquals(owner, Emulator.num(engine, "playerFaction"));
        assertEquals(cycle, Emulator.num(engine, "cycle"));
        towns = (Squad[]) Emulator.get(engine, "towns");
        assertEquals(owners.length, towns.length);
        for (int t = 0; t < towns.length; t++) {
            assertEquals("owner of town " + t, owners[t], towns[t].ownerFaction);
            assertArrayEquals("units of town " + t, units[t], towns[t].unitIds);
        }
        assertEquals(owner, towns[target].ownerFaction);
    }
}
