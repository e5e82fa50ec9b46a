import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RivalLordFallTest {
    /**
     * Moves a rival lord into a rival town next to one of the player's towns (both found on the
     * map), so the player can march on him this turn. Returns {player town, direction, target}.
     */
    static int[] bringLordNextToPlayer(BattleScreen engine, int rival, int lord) {
        Squad[] towns = (Squad[]) Emulator.get(engine, "towns");
        Troop[] generals = (Troop[]) Emulator.get(engine, "generals");
        int owner = Emulator.num(engine, "playerFaction");
        for (int t = 0; t < towns.length; t++) {
            if (towns[t].ownerFaction != owner || towns[t].unitCount == 0) continue;
            for (int d = 0; d < 4; d++) {
                int n = towns[t].adjacentTowns[d];
                if (n == -1 || towns[n].ownerFaction != rival || towns[n].unitCount > 3) continue;
                Squad home = towns[generals[lord].townIndex];
                for (int i = 0; i < 4; i++) if (home.getUnitId(i) == lord) home.removeUnit(i);
                generals[lord].townIndex = (byte) n;
                towns[n].addUnit(generals[lord]);
                return new int[] {t, d, n};
            }
        }
        throw new IllegalStateException("no rival town next to the player");
    }

    /** Presses fire through the duels until the banner for the lord opens; false if it never does. */
    static boolean fightUntilBanner(Emulator emulator, BattleScreen engine, String name) throws Exception {
        for (int i = 0; i < 300; i++) {
            if (name.equals(Emulator.get(engine, "message"))
                    && Emulator.num(engine, "dialogMode") == 2) return true;
            if (engine.phase == 6 || Emulator.get(engine, "message") != null) emulator.press(Emulator.FIRE);
            else emulator.frames(1);
        }
        return false;
    }

    static int rivalLordsStanding(BattleScreen engine) throws Exception {
        java.lang.reflect.Method m = BattleScreen.class.getDeclaredMethod("countRivalLords");
        m.setAccessible(true);
        return ((Integer) m.invoke(engine)).intValue();
    }

    @Test
    public void defeatedRivalLordIsAnnouncedHisSideHandedOverAndPlayGoesOn() throws Exception {
        Emulator emulator = new Emulator();
        BattleScreen engine = emulator.newGame(0, 0);
        Squad[] towns = (Squad[]) Emulator.get(engine, "towns");
        Troop[] generals = (Troop[]) Emulator.get(engine, "generals");
        String[] names = (String[]) Emulator.get(engine, "lordNames");
        byte[] lords = (byte[]) Emulator.get(engine, "lordGeneralIds");
        int owner = Emulator.num(engine, "playerFaction");
        int rival = owner == 2 ? 3 : 2;
        int lord = lords[rival - 1];
        assertEquals(2, rivalLordsStanding(engine));

        int[] setup = bringLordNextToPlayer(engine, rival, lord);
        int from = setup[0], d = setup[1], target = setup[2];
        // The attacker is made far stronger than every defender, the lord included.
        Troop attacker = towns[from].getUnit(0);
        attacker.attackStat = 20;
        for (int i = 0; i < towns[target].unitCount; i++) towns[target].getUnit(i).attackStat = 1;
        // The rival's generals away from the battle, and their towns.
        int[] townOf = new int[generals.length];
        for (int i = 0; i < generals.length; i++) {
            townOf[i] = -2;
            if (generals[i].inPlay && generals[i].faction == rival && generals[i].townIndex != target) townOf[i] = generals[i].townIndex;
        }

        emulator.moveCursorTo(from);
        MarchTest.marchFirstGeneral(emulator, d);
        assertTrue("no banner", fightUntilBanner(emulator, engine, names[rival]));
        assertEquals(4, engine.phase);

        emulator.waitForMap();
        // eliminateOwner: named generals (below 100) are freed (side 0, no town, rejoin mark 99 at
        // their own town); troops (100 up) pass to the winner and stay where they are.
        int freed = 0, handed = 0;
        for (int i = 0; i < generals.length; i++) {
            if (townOf[i] == -2) continue;
            if (i < 100) {
                assertEquals("general " + i, 0, generals[i].faction);
                assertEquals(-1, generals[i].townIndex);
                assertEquals(99, generals[i].joinOrders[0]);
                assertEquals(townOf[i], generals[i].joinOrders[2]);
                for (int k = 0; k < 4; k++) assertTrue(towns[townOf[i]].getUnitId(k) != i);
                freed++;
            } else {
                assertEquals("troop " + i, owner, generals[i].faction);
                assertEquals(townOf[i], generals[i].townIndex);
                assertEquals(owner, towns[townOf[i]].ownerFaction);
                handed++;
            }
        }
        assertTrue(freed > 0 && handed > 0);
        for (int t = 0; t < towns.length; t++) assertTrue(towns[t].ownerFaction != rival);
        assertFalse(generals[lord].isLord);
        assertEquals(owner, towns[target].ownerFaction);
        assertEquals(attacker.id, towns[target].getUnitId(0));
        assertEquals(1, rivalLordsStanding(engine));
        assertEquals(-1, Emulator.num(engine, "defeatedFaction"));
        // Play goes on: the map takes keys with the 菜单/回合 soft keys.
        assertEquals(4, engine.phase);
        assertEquals(0, Emulator.num(engine, "state"));
        assertEquals(4, Emulator.num(engine, "leftSoftKey"));
        assertEquals(3, Emulator.num(engine, "rightSoftKey"));
    }
}
