/*
 * Plays out unification. The player's general marches on the last rival lord's town after both
 * sides' attack is set, and presses fire through the duel and messages until phase 7. It then
 * checks track 8, that the rival holds no town and the ending art (state 2). Last, it checks that
 * a new title offers the same menu items as the first.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UnificationTest {
    @Test
    public void lastRivalLordFallsThenUnificationThenEndingArtThenTitle() throws Exception {
        Emulator emulator = new Emulator();
        ScenarioMenu firstTitle = emulator.titleMenu();
        int[] titleItems = (int[]) Emulator.get(firstTitle, "menuItems");
        BattleScreen engine = emulator.newGame(0, 0);
        Squad[] towns = (Squad[]) Emulator.get(engine, "towns");
        Troop[] generals = (Troop[]) Emulator.get(engine, "generals");
        byte[] lords = (byte[]) Emulator.get(engine, "lordGeneralIds");
        int owner = Emulator.num(engine, "playerFaction");
        // Factions 1 to 3 sum to 6, so the third is found by subtraction. With owner 1, rival is 2
        // and other is 3; with owner 2, rival is 3 and other is 1.
        int rival = owner == 2 ? 3 : 2, other = 6 - owner - rival;
        int lord = lords[rival - 1];

        // Setup: the other rival lord no longer counts as a lord, so this rival is the last one.
        generals[lords[other - 1]].isLord = false;
        assertEquals(1, RivalLordFallTest.rivalLordsStanding(engine));
        // Returns the player's town, the direction to march, and the target town holding the rival
        // lord.
        int[] setup = RivalLordFallTest.bringLordNextToPlayer(engine, rival, lord);
        int from = setup[0], d = setup[1], target = setup[2];
        // Attack 20 for the marcher and 1 for every defender decides the duel for the player.
        towns[from].getUnit(0).attackStat = 20;
        for (int i = 0; i < towns[target].unitCount; i++) towns[target].getUnit(i).attackStat = 1;

        emulator.moveCursorTo(from);
        MarchTest.marchFirstGeneral(emulator, d);
        boolean dueled = false;
        // Up to 300 steps: fire answers a duel (phase 6) or a pending message, otherwise one frame
        // runs.
        for (int i = 0; i < 300 && engine.phase != 7; i++) {
            dueled |= engine.phase == 6;
            if (engine.phase == 6 || Emulator.get(engine, "message") != null) emulator.press(Emulator.FIRE);
            else emulator.frames(1);
        }
        assertTrue(dueled);
        assertEquals(7, engine.phase);
        assertEquals(1, Emulator.num(engine, "state"));
        // After three more frames the phase and state are unchanged and unification's track is
        // playing.
        emulator.frames(3);
        // Unification with the player's lord: its track, the map held on the player's lord.
        assertEquals(7, engine.phase);
        assertEquals(1, Emulator.num(engine, "state"));
        assertEquals(8, CreditsScreen.track);
        assertEquals(owner, towns[target].ownerFaction);
        for (int t = 0; t < towns.length; t++) assertTrue(towns[t].ownerFaction != rival);

        // After its frames, the ending art (state 2), then the title.
        for (int i = 0; i < 100 && Emulator.num(engine, "state") == 1; i++) emulator.frames(1);
        assertEquals(7, engine.phase);
        assertEquals(2, Emulator.num(engine, "state"));
        assertTrue("no title", emulator.waitFor("phase", Byte.valueOf((byte) 2), 20));
        ScenarioMenu title = emulator.titleMenu();
        // The title is a new menu object, yet its entries match the first title's.
        assertNotSame(firstTitle, title);
        assertArrayEquals(titleItems, (int[]) Emulator.get(title, "menuItems"));
    }
}
