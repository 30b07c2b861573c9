import static org.junit.Assert.*;

import org.junit.Test;

/** Battles, talk, level-ups, defeat, bosses and the ending, driven by keys. */
public class BattleTest {
    static GameCanvas g;

    /** Loads world w floor f through the stairs screen's own loader, then steps onto (x, y) by keys. */
    static void stepOnto(int w, int f, int x, int y) throws Exception {
        g.worldId = w;
        g.floorNum = f + 1;
        g.canMove = true;
        g.blinkPhase = 0;
        g.screenState = 6;
        Emu.key(-5);
        int[][] d = {{0, 1}, {-1, 0}, {0, -1}, {1, 0}}; // from the cell south, west, north, east
        for (int dir = 0; dir < 4; dir++) {
            int nx = x + d[dir][0], ny = y + d[dir][1];
            if (nx < 0 || ny < 0 || nx >= g.mapWidth || ny >= g.mapHeight || g.mapData[ny * g.mapWidth + nx] != 0
                    || (g.eventScript[ny * g.mapWidth + nx] >> (2 * dir) & 3) != 0)
                continue;
            g.playerX = nx;
            g.playerY = ny;
            g.facing = dir;
            Emu.key(-3);
            Emu.key(-4);
            Emu.waitFor("both turns", 5, () -> !g.actionReady[1] && !g.actionReady[3]);
            Walk.up();
            return;
        }
        fail("no way onto " + x + "," + y);
    }

    static void menu() throws Exception {
        Emu.waitFor("the command menu", 20, () -> g.phase == 20);
    }

    /** A random encounter on world 0 floor 7: a roll of 4 starts one on the first step. */
    static void randomBattle() throws Exception {
        g = Emu.newGame();
        g.random = new Walk.Fixed(4);
        stepOnto(0, 7, 2, 4);
        Emu.waitScreen(8, 5);
        assertTrue(g.gameOver);
        menu();
    }

    @Test
    public void fixedFightToVictoryThenLevelUp() throws Exception {
        g = Emu.newGame();
        g.random = new Walk.Fixed(254); // every hit lands, no Bead drop
        g.party[0].exp = g.expTable[0] - 1;
        stepOnto(0, 6, 6, 3);
        Emu.waitScreen(8, 5);
        assertEquals(1, g.stageIndex);
        menu();
        Emu.paint();
        int gold = g.gold;
        g.demonCount = 3; // left over from an earlier count
        Emu.key(-5); // Fight
        Emu.key(-5); // hero 0 attacks
        Emu.key(-5); // hero 1 attacks
        Emu.key(-5); // confirm
        Emu.waitScreen(13, 30);
        assertTrue(g.gold > gold);
        assertEquals(2, g.party[0].level);
        assertEquals(2, g.party[1].level);
        assertTrue(g.itemTaken[0]);
        assertEquals(0, g.demonCount); // the level-up screen's "Demons n/5"
        int str0 = g.party[0].stats[0], str1 = g.party[1].stats[0];
        spendBonusPoints();
        assertEquals(str0 + 1, g.party[0].stats[0]);
        assertEquals(str1 + 1, g.party[1].stats[0]);
    }

    @Test
    public void talkRecruitsTheDemon() throws Exception {
        randomBattle();
        g.random = new Walk.Fixed(0); // every talk roll succeeds
        g.beadCount = 1;
        Emu.key(-2);
        Emu.key(-5); // Talk
        for (int i = 0; i < 10 && g.phase == 25; i++) {
            Emu.paint();
            Emu.key(-5);
        }
        Emu.waitScreen(1, 20);
        assertEquals(g.stageIndex, g.party[2].nameIndex);
        assertEquals(32768, g.party[2].hasName);
    }

    @Test
    public void runWorksOnTheThirdTryAndAutoStopsOnHash() throws Exception {
        randomBattle();
        g.random = new Walk.Fixed(1); // every flee roll and every hit fails
        Emu.key(-1);
        Emu.key(-5); // Auto
        Emu.waitFor("auto rounds", 10, () -> g.escaped && g.phase == 29);
        Emu.key(35);
        menu();
        assertFalse(g.escaped);
        for (int i = 0; i < 3; i++) {
            menu();
            Emu.key(-2);
            Emu.key(-2);
            Emu.key(-5); // Run
            assertEquals(26, g.phase);
            assertEquals(i == 2, g.escape);
            Emu.key(-5);
        }
        Emu.waitScreen(1, 5);
    }

    @Test
    public void runOddsCountBothSummonedDemons() throws Exception {
        randomBattle();
        g.random = new Walk.Fixed(2); // the noise adds 2 and the second roll keeps a pass
        for (int i = 2; i < 4; i++) {
            Header d = g.party[i];
            d.name = GameCanvas.demonNames[i];
            d.nameIndex = i;
            d.hasName = 16384;
            d.hp = d.maxHp = 20;
            java.util.Arrays.fill(d.skills, (byte) -1); // no spells, so no MP column
            g.partySlots[i - 2] = i;
        }
        g.party[0].stats[1] = g.party[1].stats[1] = 0;
        g.party[3].stats[1] = 127; // only the second demon is quick
        Emu.key(-2);
        Emu.key(-2);
        Emu.key(-5); // Run, first try
        assertEquals(26, g.phase);
        assertTrue(g.escape);
    }

    @Test
    public void defeatShowsTheTauntThenTheTitle() throws Exception {
        randomBattle();
        g.random = new Walk.Fixed(254);
        g.party[0].status = 0x8000;
        g.party[0].hp = 0;
        g.party[1].hp = 1;
        g.enemies[0].hp = 999;
        Emu.key(-5);
        Emu.key(-1);
        Emu.key(-5); // hero 1 guards
        Emu.key(-5); // confirm
        Emu.waitScreen(10, 30);
        Emu.paint();
        Emu.waitScreen(17, 10);
    }

    @Test
    public void bossWinsSetFlagsAndTheLastEndsTheGame() throws Exception {
        g = Emu.newGame();
        g.random = new Walk.Fixed(5); // boss attacks miss, hero 0 (sure-handed) hits
        stepOnto(0, 1, 7, 2);
        Emu.waitScreen(8, 5);
        assertEquals(59, g.stageIndex);
        winBossRound();
        Emu.waitScreen(13, 30);
        spendBonusPoints();
        assertTrue(g.campaignWon);
        assertTrue(g.flagD);
        g.chestBOpened = true; // special chest B opened: the boss no longer opens with its sleep spell
        stepOnto(2, 8, 4, 0);
        Emu.waitScreen(8, 5);
        assertEquals(61, g.stageIndex);
        winBossRound();
        Emu.waitScreen(29, 30);
        Emu.paint();
        Emu.waitScreen(17, 30);
    }

    /** Screen 13: each hero puts his one point on the first stat and confirms. */
    static void spendBonusPoints() throws Exception {
        Emu.waitFor("the first draw, which starts the screen at phase 0", 5, () -> g.phase == 0);
        for (int hero = 0; hero < 2; hero++) {
            Emu.key(-5); // start
            Emu.key(-4); // +1 on the first stat
            Emu.key(-5); // done
            Emu.paint();
            Emu.key(-5); // yes
        }
        Emu.waitScreen(1, 5);
    }

    static void winBossRound() throws Exception {
        menu();
        g.enemies[0].hp = 1;
        g.party[0].shortValues[1] = 200;
        g.party[0].hp = g.party[1].hp = 999;
        Emu.key(-5);
        Emu.key(-5);
        Emu.key(-5);
        Emu.key(-5);
        Emu.waitFor("victory", 30, () -> g.phase == 30);
    }

    /** Talk opens by level and alignment: too strong a party or an evil demon angers it; its kin in the stock greets and leaves. */
    @Test
    public void talkOpeningsByLevelAlignmentAndKin() throws Exception {
        randomBattle();
        int stage = g.stageIndex;
        g.party[0].level = (short) (g.unitStats[14 * stage] - 9); // demon more than 8 levels above
        talk();
        assertEquals(6, g.battleMode);
        Emu.key(-5);
        menu();
        g.party[0].level = 1;
        g.stageIndex = 30; // an evil demon
        talk();
        assertEquals(6, g.battleMode);
        Emu.key(-5);
        menu();
        g.stageIndex = stage;
        g.party[3].hasName = 32768;
        g.party[3].nameIndex = stage;
        talk();
        assertEquals(16, g.battleMode);
        Emu.key(-5);
        Emu.waitScreen(1, 5);
    }

    static void talk() throws Exception {
        Emu.key(-2);
        Emu.key(-5);
        Emu.key(-1);
        assertEquals(25, g.phase);
    }

    /** Magic: too little MP is refused; Heal spends its cost and restores HP. */
    @Test
    public void healSpendsMpAndShortMpIsRefused() throws Exception {
        randomBattle();
        g.random = new Walk.Fixed(1); // the enemy misses
        int mp = g.party[1].mp;
        g.party[1].mp = 0;
        Emu.key(-5);
        Emu.key(-1);
        Emu.key(-5); // hero 0 guards
        Emu.key(-2);
        Emu.key(-5); // Magic
        assertEquals(31, g.phase);
        Emu.key(-5); // Heal: refused
        assertEquals(31, g.phase);
        assertFalse(g.canCast);
        Emu.key(-5);
        assertTrue(g.canCast);
        g.party[1].mp = mp;
        g.party[0].hp = 1;
        Emu.key(-5); // Heal
        assertEquals(33, g.phase);
        Emu.key(-5); // on hero 0
        Emu.key(-5); // confirm
        menu();
        assertTrue(g.party[0].hp > 1);
        assertEquals(mp - g.skillTable[7 * 9 + 2], g.party[1].mp);
    }

    /** Call is refused without its Macca, then summons the demon; the demon's Return sends it back; a Bead refills and cures. */
    @Test
    public void callScanReturnAndBead() throws Exception {
        randomBattle();
        g.random = new Walk.Fixed(1); // every hit misses
        java.util.Arrays.fill(g.party[2].skills, (byte) -1); // a stocked demon with no spells
        g.party[2].version = 2;
        g.party[2].hasName = 32768;
        g.party[2].nameIndex = 3;
        g.party[2].name = "demon";
        g.party[2].hp = g.party[2].maxHp = 10;
        assertTrue(g.unitStats[14 * 3 + 8] > 0);
        g.gold = 0;
        Emu.key(-5);
        Emu.key(-2);
        Emu.key(-5); // Call / Scan
        Emu.key(-5); // Call: the stock list
        assertEquals(35, g.phase);
        Emu.key(-5); // too little Macca
        assertFalse(g.hasMacca);
        Emu.key(-5);
        Emu.key(35);
        Emu.key(35);
        assertEquals(21, g.phase);
        Emu.key(-5);
        Emu.key(-2);
        Emu.key(-5); // Scan: this enemy was never met
        assertFalse(g.canHeal);
        Emu.key(-5);
        g.flagSet[g.stageIndex] = true; // met before: exitBattle marks it
        Emu.key(-5); // Scan shows it
        assertEquals(36, g.phase);
        Emu.paint();
        Emu.key(35);
        Emu.key(35);
        assertEquals(21, g.phase);
        g.gold = 1000;
        Emu.key(-5);
        Emu.key(-5);
        Emu.key(-5); // the demon is called
        Emu.key(-5); // hero 1 attacks
        Emu.key(-5); // confirm
        menu();
        assertEquals(2, g.partySlots[0]);
        assertEquals(16384, g.party[2].hasName);
        Emu.key(-5);
        Emu.key(-5);
        Emu.key(-5);
        assertEquals(23, g.phase);
        Emu.key(-2);
        Emu.key(-2);
        Emu.key(-5); // the demon returns
        Emu.key(-5);
        menu();
        assertEquals(-1, g.partySlots[0]);
        assertEquals(32768, g.party[2].hasName);
        g.beadCount = 1;
        g.party[1].status = 2;
        g.party[1].hp = 1;
        Emu.key(-5);
        Emu.key(-2);
        Emu.key(-2);
        Emu.key(-5); // Bead
        Emu.key(-2);
        Emu.key(-5); // on hero 1
        Emu.key(-5); // hero 1 attacks
        Emu.key(-5);
        menu();
        assertEquals(0, g.beadCount);
        assertEquals(0, g.party[1].status);
        assertEquals(g.party[1].maxHp, g.party[1].hp);
    }
}
