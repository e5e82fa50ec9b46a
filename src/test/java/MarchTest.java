/*
 * marchFirstGeneral is the key sequence that other tests reuse to send the general in slot 0 out
 * of the cursor town. Here it marches into the first neighbouring town whose owner is 0. The test
 * checks that the general now stands in that town and that his townIndex points there. It also
 * checks that the player owns the town, the general is marked moved, he left the old town, and the
 * map soft keys are 4 and 3.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MarchTest {
    /**
     * Indexed by direction d, as used for adjacentTowns: 0 up, 1 right, 2 down, 3 left.
     */
    static final int[] DIRECTION_KEYS = {Emulator.UP, Emulator.RIGHT, Emulator.DOWN, Emulator.LEFT};

    /** In the town under the cursor: choose the general in slot 0, the march button, direction d. */
    static void marchFirstGeneral(Emulator emulator, int d) throws Exception {
        // The first fire opens the town panel, the second picks slot 0, left reaches the march
        // button, and the next fire presses it. The direction key and a final fire complete the
        // march.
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
        int owner = Emulator.num(engine, "playerFaction");
        int here = Emulator.num(engine, "cursorTown");
        int d = 0;
        while (towns[here].adjacentTowns[d] == -1 || towns[towns[here].adjacentTowns[d]].ownerFaction != 0) d++;
        int target = towns[here].adjacentTowns[d];
        int general = towns[here].getUnitId(0);

        marchFirstGeneral(emulator, d);
        emulator.waitForMap();

        assertEquals(general, towns[target].getUnitId(0));
        assertEquals(target, generals[general].townIndex);
        assertEquals(owner, towns[target].ownerFaction);
        assertTrue(generals[general].moved);
        // All four slots are checked, so the general may not remain anywhere in the town he left.
        for (int i = 0; i < 4; i++) assertTrue(towns[here].getUnitId(i) != general);
        assertEquals(Byte.valueOf((byte) 4), Emulator.get(engine, "leftSoftKey"));
        assertEquals(Byte.valueOf((byte) 3), Emulator.get(engine, "rightSoftKey"));
    }
}
