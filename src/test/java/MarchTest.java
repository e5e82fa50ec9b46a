import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MarchTest {
    static final int[] DIRECTION_KEYS = {Emulator.UP, Emulator.RIGHT, Emulator.DOWN, Emulator.LEFT};

    /** In the town under the cursor: choose the general in slot 0, the march button, direction d. */
    static void marchFirstGeneral(Emulator emulator, int d) throws Exception {
        emulator.press(Emulator.FIRE);
        emulator.press(Emulator.FIRE);
        emulator.press(Emulator.LEFT);
        emulator.press(Emulator.FIRE);
        emulator.press(DIRECTION_KEYS[d]);
        emulator.press(Emulator.FIRE);
    }

    @Test
    public void generalMarchesToAFreeTownAndTakesIt() throws Exception {
        Emulator emulator = new Emulator();
        BattleScreen engine = emulator.newGame(0, 0);
        Squad[] towns = (Squad[]) Emulator.get(engine, "towns");
        Troop[] generals = (Troop[]) Emulator.get(engine, "generals");
        int owner = Emulator.num(engine, "activeOwner");
        int here = Emulator.num(engine, "routeCount");
        int d = 0;
        while (towns[here].unitStatA[d] == -1 || towns[towns[here].unitStatA[d]].leaderLevel != 0) d++;
        int target = towns[here].unitStatA[d];
        int general = towns[here].getUnitId(0);

        marchFirstGeneral(emulator, d);
        emulator.waitForMap();

        assertEquals(general, towns[target].getUnitId(0));
        assertEquals(target, generals[general].slotGroup);
        assertEquals(owner, towns[target].leaderLevel);
        assertTrue(generals[general].busy);
        for (int i = 0; i < 4; i++) assertTrue(towns[here].getUnitId(i) != general);
        assertEquals(Byte.valueOf((byte) 4), Emulator.get(engine, "lastKind"));
        assertEquals(Byte.valueOf((byte) 3), Emulator.get(engine, "facing"));
    }
}
