import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;
import org.junit.Test;

/** The camp menu [9] (MP, Bead, Stat, Syst) and saving / loading through RMS. */
public class CampTest {
    static GameCanvas g;

    /** Presses the keys in turn, painting the screen after each as the window would. */
    static void keys(int... ks) throws Exception {
        for (int k : ks) {
            Emu.key(k);
            Emu.paint();
        }
    }

    /** Stores demon t in party slot i as talk-join stores a recruit (loadUnit): stocked, 32768. */
    static Header stock(int i, int t) {
        Header h = g.party[i];
        h.name = GameCanvas.demonNames[t];
        h.version = i;
        h.nameIndex = t;
        h.level = g.unitStats[t * 14];
        h.hasName = 32768;
        h.status = 0;
        h.maxHp = h.hp = g.unitStats[t * 14 + 1];
        h.maxMp = h.mp = g.unitStats[t * 14 + 2];
        for (int x = 0; x < 15; x++)
            h.skills[x] = -1;
        h.skills[0] = (byte) g.unitStats[t * 14 + 10];
        h.skills[1] = (byte) g.unitStats[t * 14 + 11];
        return h;
    }

    /** Puts stocked slot i into the party, as Stat -> Call does. */
    static void join(int i, int slot) {
        g.party[i].hasName = 16384;
        g.partySlots[slot] = i;
    }

    static void save() throws Exception {
        keys(51, -2, -2, -2, -5, -5); // camp, Syst, Save
        Emu.waitFor("save done", 5, () -> !g.buyDone);
    }

    /** State the save must carry: place, Macca, Beads, flags, chests, won battles, visited map. */
    static void setUpProgress() {
        g.playerX = 1;
        g.facing = 2;
        g.gold = 1234;
        g.beadCount = 3;
        g.flagSet[5] = true;
        g.charRecruited[1] = true;
        g.itemTaken[2] = true;
        g.chestAOpened = true;
        g.visitedCells[0][7][0] = 0x13;
        stock(3, 2);
        join(3, 0);
        g.party[3].hp = 5;
    }

    static void assertProgress() {
        assertEquals(0, g.worldId);
        assertEquals(8, g.floorNum);
        assertEquals(1, g.playerX);
        assertEquals(0, g.playerY);
        assertEquals(2, g.facing);
        assertEquals(1234, g.gold);
        assertEquals(3, g.beadCount);
        assertTrue(g.flagSet[5] && g.charRecruited[1] && g.itemTaken[2] && g.chestAOpened);
        assertEquals(0x13, g.visitedCells[0][7][0]);
        assertEquals(3, g.partySlots[0]);
        assertEquals(-1, g.partySlots[1]);
        assertEquals(GameCanvas.demonNames[2], g.party[3].name);
        assertEquals(16384, g.party[3].hasName);
        assertEquals(5, g.party[3].hp);
        assertEquals("Yumiko", g.party[1].name);
    }

    @Test
    public void mpHealsOneHeroWithYumikosHeal() throws Exception {
        g = Emu.newGame();
        g.party[0].hp = 1;
        int mp = g.party[1].mp;
        keys(51, -5); // camp, MP
        assertEquals(1, g.phase);
        keys(-2, -5); // Yumiko
        assertEquals(5, g.phase);
        keys(-5, -5); // Heal, on Nakajima: his own VIT + AGL (8) + 0..6
        assertEquals(mp - 2, g.party[1].mp);
        assertTrue(g.party[0].hp >= 9 && g.party[0].hp <= 15);
        keys(-5, 35, 35, 35);
        assertEquals(1, g.screenState);
    }

    @Test
    public void beadRestoresOneMemberThenIsRefused() throws Exception {
        g = Emu.newGame();
        g.beadCount = 1;
        g.party[0].hp = 1;
        g.party[0].mp = 0;
        keys(51, -2, -5, -5); // camp, Bead, Nakajima
        assertEquals(0, g.beadCount);
        assertEquals(g.party[0].maxHp, g.party[0].hp);
        assertEquals(g.party[0].maxMp, g.party[0].mp);
        g.party[0].hp = 1;
        keys(-5);
        assertTrue(g.noBeadFlag);
        assertEquals(1, g.party[0].hp);
        keys(-5);
        assertEquals(0, g.phase);
    }

    @Test
    public void statSummonsAStockedDemonAndReturnsIt() throws Exception {
        g = Emu.newGame();
        stock(2, 1);
        int cost = g.unitStats[14 + 8];
        keys(51, -2, -2, -5, -5); // camp, Stat, DSP
        assertEquals(7, g.phase);
        keys(-5, -5, -5); // Call, the demon, yes
        assertEquals(2, g.partySlots[0]);
        assertEquals(16384, g.party[2].hasName);
        assertEquals(1000 - cost, g.gold);
        keys(35, -2, -5, -2, -2, -5); // Team, the demon's sheet
        Emu.waitFor("demon sheet", 5, () -> g.phase == 16);
        Emu.paint();
        keys(35, 35, -1, -5, -2, -5, -5, -5); // back to DSP; Rtrn, the demon, yes
        assertEquals(-1, g.partySlots[0]);
        assertEquals(32768, g.party[2].hasName);
        keys(-2, -5, -5, -5); // Leave, the demon, yes
        assertEquals(0, g.party[2].hasName);
        keys(35, 35, 35);
        assertEquals(1, g.screenState);
    }

    @Test
    public void systSavesTheRecordThenLoadsItBack() throws Exception {
        g = Emu.newGame();
        setUpProgress();
        save();
        RecordStore rs = RecordStore.openRecordStore("mega", false);
        assertEquals(1, rs.getNumRecords());
        byte[] rec = rs.getRecord(1);
        rs.closeRecordStore();
        assertEquals(2000, rec.length);
        assertEquals(1234, ((rec[50] & 0xFF) << 8) | (rec[51] & 0xFF)); // gold, int 12
        g.playerX = 0;
        g.facing = 1;
        g.gold = 1;
        g.beadCount = 0;
        g.flagSet[5] = g.charRecruited[1] = g.itemTaken[2] = g.chestAOpened = false;
        g.visitedCells[0][7][0] = 0;
        g.party[3].reset();
        g.partySlots[0] = -1;
        keys(-2, -5); // Load
        Emu.waitScreen(1, 5);
        assertProgress();
    }

    @Test
    public void continueFromTheTitlePutsThePlayerBackWhereTheSaveWasMade() throws Exception {
        g = Emu.newGame();
        Emu.waitFor("no save yet", 1, () -> !g.hasSaveData);
        setUpProgress();
        save();
        save(); // overwrites record 1
        keys(35, 35, -6, -2, -2, -2, -5); // pause, quit to title
        Emu.waitScreen(17, 5);
        assertTrue(g.hasSaveData);
        keys(-4); // Continue now shows
        assertEquals(1, g.cellX);
        keys(-5);
        Emu.waitScreen(1, 10);
        assertProgress();
        Emu.waitFor("field track", 5, () -> g.currentTrack == 1);
    }

    @Test
    public void fieldSpellsHealAllFullHealCureAndReviveWithinTheirCaps() throws Exception {
        g = Emu.newGame();
        byte[] spells = {9, 10, 11, 12, 13, 14};
        System.arraycopy(spells, 0, g.party[1].skills, 0, 6);
        g.party[1].mp = 99;
        join(stock(2, 1).version, 0);
        Header n = g.party[0], y = g.party[1], d = g.party[2];
        n.hp = n.maxHp - 1;
        y.hp = 1;
        d.hp = 1;
        keys(51, -5, -2, -5, -2, -5); // MP, Yumiko, Heal All: Yumiko's VIT + AGL (7) + 0..6 each
        assertEquals(n.maxHp, n.hp);
        assertTrue(y.hp >= 8 && y.hp <= 14);
        assertEquals(Math.min(d.maxHp, 8), Math.min(d.hp, 8));
        assertTrue(d.hp <= d.maxHp);
        assertEquals(99 - 6, y.mp);
        keys(-5); // closing the notice casts Heal All once more (left as found)
        n.hp = 1;
        y.mp = 99;
        keys(-2, -5, -5, -5); // Healmax on Nakajima
        assertEquals(n.maxHp, n.hp);
        n.status = 64;
        keys(-2, -5, -5, -5); // Patch clears Close / Sleep
        assertEquals(0, n.status);
        n.status = 4;
        keys(-2, -5, -5, -5); // Clink clears Poison / Palsy / Stone
        assertEquals(0, n.status);
        n.status = 32768;
        n.hp = 0;
        keys(-2, -5, -5); // Revive lists only the dead: Nakajima, back with 1 HP
        assertEquals(0, n.status);
        assertEquals(1, n.hp);
        assertEquals(99 - 8 - 4 - 7 - 20, y.mp);
    }

    @Test
    public void campRefusalsLeaveThePartyAsItWas() throws Exception {
        g = Emu.newGame();
        keys(51, -5, -5); // MP: Nakajima has no field spell
        assertFalse(g.canCast2);
        keys(-5, -2);
        g.party[1].mp = 1;
        keys(-5, -5); // Heal costs 2
        assertFalse(g.canCast);
        assertEquals(1, g.party[1].mp);
        keys(-5, 35, 35, -2, -2, -5, -5); // Stat, DSP
        assertEquals(7, g.phase);
        keys(-5); // Call with none stocked
        assertFalse(g.inFusion);
        keys(-5, -2, -5); // Rtrn with none in the party
        assertFalse(g.canSummon);
        Header d = stock(2, 1);
        g.gold = 0;
        keys(-5, -1, -5, -5, -5); // Call it without the Macca
        assertFalse(g.hasMacca);
        keys(-5);
        g.gold = 99999;
        d.status = 32768;
        keys(-5, -5); // a dead demon
        assertFalse(g.readyFlag);
        keys(-5);
        d.status = 0;
        join(stock(3, 2).version, 0);
        join(stock(4, 3).version, 1);
        keys(-5, -5); // party full
        assertFalse(g.hasDemons);
        keys(-5);
        assertEquals(9, g.phase);
        assertEquals(32768, d.hasName);
        assertEquals(99999, g.gold);
    }
}
