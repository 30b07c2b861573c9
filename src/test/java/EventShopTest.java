/*
 * Drives a freshly started game by key codes through field events (wall writing, gate guard,
 * chest, trap, shut-door text, elevator, special chest) and through the shop's heal, revive,
 * stat-raise and fusion menus. After each step it checks screenState, phase or party fields. The
 * press helper paints after every key, so each screen's draw code also runs along the way.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class EventShopTest {
    @Test
    public void wallWritingGuardChestTrapEventTextAndSpecialChest() throws Exception {
        GameCanvas g = Walk.newGame();
        Walk.go("S3 E1");               // wall writing (1,3)
        Emu.waitScreen(4, 5);
        Walk.close(4);
        Walk.go("N2 E2 S1");            // gate guard (3,2), entered southwards
        Emu.waitScreen(5, 5);
        Walk.close(5);
        Walk.go("W1 S2 W1 S1");         // chest (1,5)
        Emu.waitScreen(7, 5);
        g.gold = 9800;
        g.beadCount = 10;
        Emu.key(-5);                    // 500 Macca or a Bead, both capped
        // A roll of 1 gives the Macca branch: 9800 + 500 = 10300 is capped to 9999. Otherwise the
        // Bead branch runs, and a count already at 10 stays at 10.
        if (g.chestResult == 1)
            assertEquals(9999, g.gold);
        else
            assertEquals(10, g.beadCount);
        Emu.key(-5);
        Emu.waitScreen(1, 5);
        // Stepping off the chest cell and back triggers the chest again, which must now report
        // itself as already opened.
        Walk.go("N1 S1");
        Emu.waitScreen(7, 5);
        assertTrue("already opened", g.chestOpened);
        Emu.key(-5);
        Emu.waitScreen(1, 5);

        Walk.toWorld1();                // world 1 floor 1 (7,4)
        Walk.noEncounters();
        Walk.go("W2");                  // through the door to (5,4)
        Walk.face(1);
        Walk.up();                      // event text at the shut door
        Emu.waitScreen(15, 5);
        Walk.close(15);
        Walk.go("W1");                  // elevator (4,4): 3F
        Emu.waitScreen(12, 5);
        Emu.key(-2);
        Emu.key(-5);
        Emu.key(-5);
        // Both conditions are needed: the floor number alone could change before the field screen
        // is back.
        Emu.waitFor("3F", 5, () -> g.floorNum == 3 && g.screenState == 1);
        Walk.go("N2 E2");               // special chest A (6,2)
        Emu.waitScreen(25, 5);
        Emu.key(-5);
        Emu.key(-5);
        Emu.waitScreen(1, 5);
        assertTrue(g.chestAOpened);
    }

    @Test
    public void trapHurtsTheParty() throws Exception {
        GameCanvas g = Walk.newGame();
        Walk.go("S4 E5 E1 N3");         // stairs down (6,1)
        Emu.waitScreen(6, 5);
        Emu.key(-5);
        Emu.waitFor("7F", 5, () -> g.floorNum == 7 && g.screenState == 1);
        Walk.noEncounters();
        int hp = g.party[0].hp;
        Walk.go("S2 W3 S3");            // trap (3,6)
        Emu.waitScreen(16, 5);
        assertTrue(g.party[0].hp < hp);
        Emu.key(-5);
        Emu.waitScreen(1, 5);
    }

    static void press(GameCanvas g, int k, int phase) throws InterruptedException {
        Emu.key(k);
        Emu.paint();
        assertEquals(phase, g.phase);
    }

    @Test
    public void shopHealsRaisesAndFuses() throws Exception {
        GameCanvas g = Walk.newGame();
        // Five stocked demons (hasName 32768) go into slots 2 to 6. Their name indices 3, 4, 5, 11
        // and 14 are the fusion partners used below.
        int[] demons = {3, 4, 5, 11, 14};
        for (int i = 0; i < 5; i++) {
            Header d = g.party[2 + i];
            d.hasName = 32768;
            d.nameIndex = demons[i];
            d.name = GameCanvas.demonNames[demons[i]];
        }
        // Hero 0 at 1 HP is the Heal target. Status 32768 marks hero 1 dead, for Revive.
        g.party[0].hp = 1;
        g.party[1].status = 32768;
        Walk.go("S4 E5 E1 S2");         // shop (6,6)
        Emu.waitScreen(3, 5);
        press(g, -5, 1);
        press(g, -5, 2);                // Heal: hero 1
        press(g, -5, 10);
        press(g, -5, 20);
        press(g, -5, 10);
        assertEquals(g.party[0].maxHp, g.party[0].hp);
        // 1000 starting Macca less 100 for the heal.
        assertEquals(900, g.gold);
        press(g, -2, 10);
        press(g, -2, 10);               // Revive a living hero: refused
        press(g, -5, 20);
        press(g, -5, 21);
        press(g, -5, 10);
        press(g, 35, 2);
        press(g, -2, 2);                // hero 2 is dead: revived for 200
        press(g, -5, 11);
        press(g, -2, 11);
        press(g, -2, 11);
        press(g, -5, 20);
        press(g, -5, 11);
        assertEquals(0, g.party[1].status);
        // The revive costs 200: 900 - 200 = 700.
        assertEquals(700, g.gold);
        press(g, 35, 2);
        press(g, 35, 1);

        press(g, -2, 1);                // Increase Ability, hero 1, first stat
        press(g, -5, 3);
        press(g, -5, 8);
        int st = g.party[0].stats[3];
        press(g, -5, 20);
        press(g, -5, 8);
        assertEquals(st + 1, g.party[0].stats[3]);
        // The stat raise costs 200 more: 700 - 200 = 500.
        assertEquals(500, g.gold);
        // At 110 the stat is at its cap, so the next raise is refused with notice phase 21 and no
        // Macca is spent.
        g.party[0].stats[3] = 110;  // capped
        press(g, -5, 20);
        press(g, -5, 21);
        assertFalse(g.canIncrease);
        press(g, -5, 8);
        press(g, 35, 3);
        press(g, 35, 1);

        press(g, -2, 1);                // Demon Fusion
        press(g, -5, 4);
        Emu.key(-5);                    // first: demon 3
        Emu.waitFor("pair list", 5, () -> g.phase == 13);
        Emu.paint();
        // The second column holds the fusion result for each stocked partner, in stock order: 3+4
        // gives 10, 3+5 gives 11, and 3+11 and 3+14 give -1, meaning no fusion.
        assertArrayEquals(new int[] {10, 11, -1, -1}, new int[] {g.attackTable[0][1], g.attackTable[1][1],
                g.attackTable[2][1], g.attackTable[3][1]});
        press(g, -2, 13);
        press(g, -5, 13);               // 3 + 5 = 11, already held
        assertFalse(g.battleReady);
        press(g, -5, 13);
        press(g, -2, 13);
        press(g, -5, 13);               // 3 + 11 cannot fuse
        assertFalse(g.busy);
        press(g, -5, 13);
        press(g, 35, 1);
        press(g, -5, 4);
        // Four moves down select the fifth stocked demon, name index 14.
        for (int i = 0; i < 4; i++)
            Emu.key(-2);
        Emu.key(-5);                    // first: demon 14
        Emu.waitFor("pair list", 5, () -> g.phase == 13);
        for (int i = 0; i < 3; i++)
            Emu.key(-2);
        press(g, -5, 13);               // 11 + 14 = 20, level too high
        assertFalse(g.hasDemon);
        press(g, 35, 1);
        press(g, -5, 4);
        Emu.key(-5);
        Emu.waitFor("pair list", 5, () -> g.phase == 13);
        // Both materials are used up: the result takes the first material's slot 2, and slot 3 is
        // emptied.
        press(g, -5, 20);               // 3 + 4 = 10
        press(g, -5, 14);
        // The fusion completes on the game loop rather than on the key, so its phase is awaited
        // instead of checked at once.
        Emu.waitFor("fused", 20, () -> g.phase == 15);
        Emu.paint();
        assertEquals(10, g.party[2].nameIndex);
        assertEquals(0, g.party[3].hasName);
        press(g, -5, 16);               // the new demon's sheet
        press(g, -5, 1);
        // With only 10 Macca, a heal from the shop's list reaches the refusal notice (phase 21)
        // instead of being done.
        g.gold = 10;
        press(g, -2, 1);
        press(g, -2, 1);
        press(g, -5, 2);
        press(g, -5, 10);
        press(g, -5, 20);
        press(g, -5, 21);               // not enough Macca
        press(g, -5, 10);
        press(g, 35, 2);
        press(g, 35, 1);
        press(g, -1, 1);
        press(g, -5, 1);                // Leave
        Emu.waitScreen(1, 5);
    }
}
