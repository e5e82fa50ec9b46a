import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DefeatEndingTest {
    @Test
    public void playerLordFallsInADuelThenDefeatEndingThenTitle() throws Exception {
        Emulator emulator = new Emulator();
        ScenarioMenu firstTitle = emulator.titleMenu();
        int[] titleItems = (int[]) Emulator.get(firstTitle, "menuItems");
        BattleScreen engine = emulator.newGame(0, 0);
        Squad[] towns = (Squad[]) Emulator.get(engine, "towns");
        Troop[] generals = (Troop[]) Emulator.get(engine, "generals");
        String[] names = (String[]) Emulator.get(engine, "lordNames");
        byte[] lords = (byte[]) Emulator.get(engine, "lordGeneralIds");
        int owner = Emulator.num(engine, "playerFaction");
        int lord = lords[owner - 1];

        // Setup: the player's lord stands in slot 1 of a player town next to a rival town.
        int from = -1, d = 0;
        for (int t = 0; t < towns.length && from == -1; t++) {
            if (towns[t].ownerFaction != owner || towns[t].unitCount != 1) continue;
            for (d = 0; d < 4; d++) {
                int n = towns[t].adjacentTowns[d];
                if (n != -1 && towns[n].ownerFaction != 0 && towns[n].ownerFaction != owner) break;
            }
            if (d < 4) from = t;
        }
        Squad home = towns[generals[lord].townIndex];
        for (int i = 0; i < 4; i++) if (home.getUnitId(i) == lord) home.removeUnit(i);
        generals[lord].townIndex = (byte) from;
        towns[from].addUnit(generals[lord]);
        assertEquals(lord, towns[from].getUnitId(1));
        int target = towns[from].adjacentTowns[d];
        // The lord is made far weaker than every defender, so he must fall in the first duel.
        generals[lord].attackStat = 1;
        for (int i = 0; i < towns[target].unitCount; i++) towns[target].getUnit(i).attackStat = 20;

        // The lord alone marches: town panel, slot 1, the march button (right of slot 1), d.
        emulator.moveCursorTo(from);
        emulator.press(Emulator.FIRE);
        emulator.press(Emulator.RIGHT);
        emulator.press(Emulator.FIRE);
        emulator.press(Emulator.RIGHT);
        emulator.press(Emulator.FIRE);
        emulator.press(MarchTest.DIRECTION_KEYS[d]);
        emulator.press(Emulator.FIRE);

        boolean dueled = false, banner = false;
        for (int i = 0; i < 300 && engine.phase != 7; i++) {
            dueled |= engine.phase == 6;
            if (engine.phase == 6) emulator.press(Emulator.FIRE);
            else emulator.frames(1);
            banner |= names[owner].equals(Emulator.get(engine, "message")) && Emulator.num(engine, "dialogMode") == 2;
        }
        assertTrue(dueled);
        assertTrue("no banner for the fallen lord", banner);
        assertEquals(7, engine.phase);
        assertEquals(0, Emulator.num(engine, "state"));
        // eliminateOwner handed the player's side over: the lord himself is freed (side 0).
        assertEquals(0, generals[lord].faction);

        // The banner closes by itself, then the defeat ending runs its frames.
        for (int i = 0; i < 100 && Emulator.get(engine, "message") != null; i++) emulator.frames(1);
        emulator.frames(3);
        assertEquals(7, engine.phase);
        assertEquals(0, Emulator.num(engine, "state"));
        assertEquals(2, CreditsScreen.track);
        assertTrue(Emulator.num(engine, "counter") >= 0);

        assertTrue("no title", emulator.waitFor("phase", Byte.valueOf((byte) 2), 20));
        ScenarioMenu title = emulator.titleMenu();
        assertNotSame(firstTitle, title);
        // The same items as the first title: no continue item unless a save exists.
        assertArrayEquals(titleItems, (int[]) Emulator.get(title, "menuItems"));
        assertEquals(-1, Emulator.num(engine, "defeatedFaction"));
    }
}
