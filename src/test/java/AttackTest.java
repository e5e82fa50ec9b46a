/*
 * Starts a scenario 0 game, finds a player town with a unit in slot 0 that borders a town held by
 * a rival side, and rigs attack stats so the defenders cannot hold. It then marches slot 0 toward
 * that town by keys. It presses fire every few frames until the map is idle again, noting whether
 * a duel screen (phase 6) appeared. Finally it checks that the town's units changed, the attacker
 * stands in slot 0 and the player owns the town.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class AttackTest {
    @Test
    public void attackOnAnEnemyTownResolvesAndChangesItsUnits() throws Exception {
        Emulator emulator = new Emulator();
        BattleScreen engine = emulator.newGame(0, 0);
        Squad[] towns = (Squad[]) Emulator.get(engine, "towns");
        int owner = Emulator.num(engine, "playerFaction");
        int from = -1, d = 0;
        // The outer loop stops at the first match. The inner loop breaks with d still below 4 on a
        // neighbour owned by a side that is neither 0 nor the player, so d keeps that direction
        // for later.
        for (int t = 0; t < towns.length && from == -1; t++) {
            if (towns[t].ownerFaction != owner || towns[t].getUnitId(0) == -1) continue;
            for (d = 0; d < 4; d++) {
                int n = towns[t].adjacentTowns[d];
                if (n != -1 && towns[n].ownerFaction != 0 && towns[n].ownerFaction != owner) break;
            }
            if (d < 4) from = t;
        }
        int target = towns[from].adjacentTowns[d];
        // The clone holds the old contents, because the game changes the live array during the
        // battle.
        short[] before = (short[]) towns[target].unitIds.clone();
        // The attacker is made far stronger than every defender, so the town must fall.
        Troop attacker = towns[from].getUnit(0);
        attacker.attackStat = 20;
        for (int i = 0; i < towns[target].unitCount; i++) towns[target].getUnit(i).attackStat = 1;

        emulator.moveCursorTo(from);
        MarchTest.marchFirstGeneral(emulator, d);
        boolean dueled = false;
        // Ends once the map is at phase 4, state 0, with no message open, or after 200 presses.
        for (int i = 0; i < 200 && !(engine.phase == 4 && Emulator.num(engine, "state") == 0
                && Emulator.get(engine, "message") == null); i++) {
            dueled |= engine.phase == 6;
            emulator.press(Emulator.FIRE);
            emulator.frames(3);
        }
        // waitForMap also waits for the status message, key delay and pending scroll to clear.
        emulator.waitForMap();

        assertTrue(dueled);
        assertTrue(!Arrays.equals(before, towns[target].unitIds));
        assertEquals(attacker.id, towns[target].getUnitId(0));
        assertEquals(owner, towns[target].ownerFaction);
    }
}
