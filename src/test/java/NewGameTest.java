/*
 * For every lord in scenario 0's roster, starts a new game as that lord. It checks that the
 * player's side, the lord's side and his town's owner are all the same. It also checks that the
 * cursor starts on his town and that he stands in one of its four slots. The menu's second entry
 * then returns to the title for the next round.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NewGameTest {
    @Test
    public void everyLordOfScenarioZeroStartsInATownOfHisFaction() throws Exception {
        Emulator emulator = new Emulator();
        byte[] lords = ScenarioMenu.rosterByScenario[0];
        for (int k = 0; k < lords.length; k++) {
            BattleScreen engine = emulator.newGame(0, k);
            Troop[] generals = (Troop[]) Emulator.get(engine, "generals");
            Squad[] towns = (Squad[]) Emulator.get(engine, "towns");
            int faction = 1;
            while (ScenarioMenu.defaultRoster[faction - 1] != lords[k]) faction++;
            Troop lord = generals[lords[k]];

            assertEquals(faction, Emulator.num(engine, "playerFaction"));
            assertEquals(faction, lord.faction);
            assertEquals(faction, towns[lord.townIndex].ownerFaction);
            assertEquals(lord.townIndex, Emulator.num(engine, "cursorTown"));
            boolean inTown = false;
            for (int i = 0; i < 4; i++) inTown |= towns[lord.townIndex].getUnitId(i) == lords[k];
            assertEquals(true, inTown);

            // Left soft key, down, fire picks menu entry 1, which goes to the title, so the next
            // newGame begins there.
            emulator.press(Emulator.LEFT_SOFT);
            emulator.press(Emulator.DOWN);
            emulator.press(Emulator.FIRE);
        }
    }
}
