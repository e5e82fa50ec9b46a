/*
 * Checks the outcome rules. Duel damage is tested by calling BattleScreen's private static
 * calcDamage through reflection. Level-up and its caps are tested on a bare Troop, and morale and
 * rank on a Squad read from a hand-built byte stream. The capture result is the captureOutcome
 * that resolveAttack leaves after the engine's fields are set by hand.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;

import org.junit.Test;

/** The rules that decide outcomes: duel damage, level-up, town morale and rank, capture. */
public class RulesTest {
    /**
     * calcDamage is private and static, so setAccessible opens it and invoke gets a null receiver;
     * the boxed Integer result is unboxed.
     */
    private static int strike(int hp, int roll) throws Exception {
        Method calcDamage = BattleScreen.class.getDeclaredMethod("calcDamage", int.class, int.class);
        calcDamage.setAccessible(true);
        return ((Integer) calcDamage.invoke(null, Integer.valueOf(hp), Integer.valueOf(roll))).intValue();
    }

    @Test
    public void strikeTakesFivePerPipFromAStrongGeneralButNeverPastTen() throws Exception {
        assertEquals(60, strike(60, 0));
        // Four pips take 5 each from 60, giving 40. With 30 hp, nine pips would take 45, but the
        // result stops at 10.
        assertEquals(40, strike(60, 4));
        assertEquals(10, strike(30, 9));
        // Below 12 each pip takes one, and nothing goes below zero.
        assertEquals(7, strike(10, 3));
        // Five hp with nine pips takes one per pip and is held at zero.
        assertEquals(0, strike(5, 9));
    }

    @Test
    public void experienceRaisesLevelsAndStatsWithinTheirCaps() {
        Troop troop = new Troop((short) 100);
        assertFalse(troop.gainExperience());
        assertFalse(troop.gainExperience());
        int before = troop.attackStat + troop.defenseStat + troop.skill;
        // The first two gains give no level and the third brings level 2, changing the sum of the
        // three stats.
        assertTrue(troop.gainExperience());
        assertEquals(2, troop.level);
        assertTrue(troop.attackStat + troop.defenseStat + troop.skill != before);
        // Four hundred more gains run experience and level into their caps of 3000 and 20, with
        // attack at most 20 and defence at most 10.
        for (int i = 0; i < 400; i++) troop.gainExperience();
        assertEquals(3000, troop.experience);
        assertEquals(20, troop.level);
        assertTrue(troop.attackStat <= 20 && troop.defenseStat <= 10);
        assertTrue(troop.imageIndex == 7 || troop.imageIndex == 8);
        assertEquals("精锐部队", troop.rankName);
    }

    @Test
    public void moraleGrowsWithTheGarrisonsDefenceAndRankCountsItsHundreds() throws Exception {
        // Writes the layout the Squad constructor reads: a short, a UTF name, then four blocks,
        // each of three bytes {1, 0, 0}, two shorts and twelve bytes of -1.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream town = new DataOutputStream(bytes);
        town.writeShort(0);
        town.writeUTF("town");
        for (int block = 0; block < 4; block++) {
            town.write(new byte[] {1, 0, 0});
            town.writeShort(0);
            town.writeShort(0);
            for (int k = 0; k < 12; k++) town.writeByte(-1);
        }
        Squad squad = new Squad(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), 0);
        Troop weak = new Troop((short) 100);
        Troop strong = new Troop((short) 101);
        strong.defenseStat = 10;
        // Both troops are marked in play before they join the squad.
        weak.inPlay = strong.inPlay = true;
        squad.addUnit(weak);
        squad.addUnit(strong);

        squad.updateMorale();
        // With the stronger garrison, one update gives morale 235 and rank 3. The further updates
        // in the loop below settle morale at 1000, which gives rank 10.
        assertEquals(100 + 15 + 120, squad.morale);
        assertEquals(3, squad.rank);
        for (int i = 0; i < 10; i++) squad.updateMorale();
        assertEquals(1000, squad.morale);
        assertEquals(10, squad.rank);
    }

    /** Side 0's general lost the duel; resolveAttack reads the stopped roll against his loyalty. */
    private static int capture(Emulator emulator, Troop loser, Troop winner, int town, int roll) throws Exception {
        // Puts the engine mid-attack: mode 1 on the town, loser first among the duelists, left
        // side lost, and a fresh all-false reelStopped. Reel 0's digit at index 2 is set to the
        // roll with offset 0, so the loser's reel reads that roll.
        BattleScreen engine = emulator.engine();
        Emulator.set(engine, "mode", Integer.valueOf(1));
        Emulator.set(engine, "activeUnit", Integer.valueOf(town));
        Emulator.set(engine, "duelists", new short[] {loser.id, winner.id});
        Emulator.set(engine, "leftSideLost", Boolean.TRUE);
        Emulator.set(engine, "reelStopped", new boolean[2]);
        ((byte[][]) Emulator.get(engine, "reelDigits"))[0][2] = (byte) roll;
        ((byte[]) Emulator.get(engine, "reelOffset"))[0] = 0;
        emulator.canvas.keyPressed(Emulator.FIRE);
        Method resolveAttack = BattleScreen.class.getDeclaredMethod("resolveAttack");
        resolveAttack.setAccessible(true);
        resolveAttack.invoke(engine);
        return Emulator.num(engine, "captureOutcome");
    }

    @Test
    public void aDefeatedGeneralsLoyaltyDecidesDeathEscapeOrJoining() throws Exception {
        Emulator emulator = new Emulator();
        BattleScreen engine = emulator.newGame(0, 0);
        emulator.canvas.hideNotify();
        Squad[] towns = (Squad[]) Emulator.get(engine, "towns");
        int owner = Emulator.num(engine, "playerFaction");
        Troop winner = towns[Emulator.num(engine, "cursorTown")].getUnit(0);
        int town = 0;
        while (towns[town].ownerFaction == 0 || towns[town].ownerFaction == owner || towns[town].getUnit(0).isLord) town++;
        Troop loser = towns[town].getUnit(0);
        int side = loser.faction;

        loser.loyalty = 10;
        // Loyalty 10 with roll 5 gives outcome 2: he keeps his faction and stays in play, but no
        // longer holds the town's first slot.
        assertEquals(2, capture(emulator, loser, winner, town, 5));
        assertEquals(side, loser.faction);
        assertTrue(loser.inPlay);
        assertTrue(towns[town].getUnitId(0) != loser.id);

        loser.loyalty = 1;
        // Loyalty 1 with the same roll gives outcome 3, and he changes to the player's faction.
        assertEquals(3, capture(emulator, loser, winner, town, 5));
        assertEquals(owner, loser.faction);

        // A roll of 0 gives outcome 1 and takes him out of play.
        assertEquals(1, capture(emulator, loser, winner, town, 0));
        assertFalse(loser.inPlay);
    }
}
