import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class EndTurnTest {
    @Test
    public void endOfTurnRunsEveryRivalSideAndReturnsToThePlayer() throws Exception {
        Emulator emulator = new Emulator();
        BattleScreen engine = emulator.newGame(0, 0);
        Squad[] towns = (Squad[]) Emulator.get(engine, "towns");
        String[] lordNames = (String[]) Emulator.get(engine, "lordNames");
        int owner = Emulator.num(engine, "playerFaction");
        emulator.press(Emulator.RIGHT_SOFT);
        Set banners = new HashSet();
        for (int i = 0; i < 400 && !(engine.phase == 4 && Emulator.num(engine, "cycle") == 1); i++) {
            Object banner = Emulator.get(engine, "message");
            if (banner != null) banners.add(banner);
            // A rival attacking one of the player's towns opens a duel that waits for fire.
            emulator.press(Emulator.FIRE);
            emulator.frames(2);
        }
        emulator.waitForMap();

        // Every rival side still holding a town has had its turn, each opened by its lord's banner.
        Set rivals = new HashSet();
        for (int t = 0; t < towns.length; t++) {
            int side = towns[t].ownerFaction;
            if (side != 0 && side != owner) rivals.add(lordNames[side]);
        }

        assertTrue(rivals.size() >= 1);
        assertTrue(banners.containsAll(rivals));
        assertEquals(1, Emulator.num(engine, "cycle"));
        assertEquals(Byte.valueOf((byte) 4), Emulator.get(engine, "leftSoftKey"));
        assertEquals(Byte.valueOf((byte) 3), Emulator.get(engine, "rightSoftKey"));
    }
}
