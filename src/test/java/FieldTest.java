/*
 * Checks field movement and its per-step effects, the automap, and travel by stairs, elevator,
 * world exit and teleport. A new game is driven by key codes, or by holding a key directly when no
 * step should result, and position, floor, screen and party fields are asserted afterwards.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class FieldTest {
    @Test
    public void walkTurnsOpensTheDoorAndTicks() throws Exception {
        GameCanvas g = Walk.newGame();
        // Status 1 is poison: it costs 1 HP per tick.
        g.party[0].status = 1;          // poisoned
        int hp = g.party[0].hp;
        Header d = g.party[2];          // a summoned demon (name 5, upkeep 1 Macca)
        d.hasName = 16384;
        d.nameIndex = 5;
        d.name = GameCanvas.demonNames[5];
        d.hp = d.maxHp = d.mp = d.maxMp = 20;
        g.partySlots[0] = 2;
        Header s = g.party[3];          // a stocked demon regenerates
        s.hasName = 32768;
        s.hp = 10;
        s.maxHp = 30;
        // From (0,0), facing north (0) and then west (3) both point off the map. A key held 300 ms
        // must move neither coordinate, and since both are non-negative, the sum 0 proves it.
        Walk.face(0);                   // the map edges: no step
        g.keyPressed(-1);
        Thread.sleep(300);
        g.keyReleased(-1);
        Walk.face(3);
        g.keyPressed(-1);
        Thread.sleep(300);
        g.keyReleased(-1);
        assertEquals(0, g.playerX + g.playerY);
        Walk.go("S4 E5");               // through the door between (4,4) and (5,4)
        assertEquals(5, g.playerX);
        assertEquals(4, g.playerY);
        // S4 E5 is 9 steps, with ticks at steps 4 and 8. Each tick takes 1 HP from the poisoned
        // hero, 1 Macca of upkeep for the summoned demon (1000 - 2 = 998) and gives the stocked
        // demon 2 HP (10 + 4 = 14).
        assertEquals(hp - 2, g.party[0].hp);  // two ticks: steps 4 and 8
        assertEquals(998, g.gold);
        assertEquals(14, s.hp);
        byte[] seen = g.visitedCells[0][7];
        // The visited record of world 0's floor 8 (index 7) after the walk.
        assertArrayEquals(new byte[] {1, 1, 1, 1, 0x3f, 0, 0, 0}, seen);
        // Facing east (1), turn-about gives west (3), and turning left from west gives south (2).
        Emu.key(-2);
        Emu.waitFor("turn about", 5, () -> g.facing == 3);
        Emu.key(-3);
        Emu.waitFor("turn left", 5, () -> g.facing == 2);
        Emu.paint();
    }

    @Test
    public void automapShowsLegendAndReturns() throws Exception {
        GameCanvas g = Walk.newGame();
        Walk.go("E2");
        // Key codes 49, 42 and 35 are the '1', '*' and '#' keys: open the automap, switch it to
        // the legend (phase 1), return to the field.
        Emu.key(49);
        Emu.waitScreen(2, 5);
        Emu.paint();
        Emu.key(42);
        assertEquals(1, g.phase);
        Emu.paint();
        Emu.key(35);
        Emu.waitScreen(1, 5);
    }

    @Test
    public void stairsElevatorWorldExitAndTeleport() throws Exception {
        GameCanvas g = Walk.newGame();
        Walk.go("S7");                  // elevator at (0,7)
        Emu.waitScreen(12, 5);
        Emu.key(-5);
        Emu.key(-5);                    // 6F, confirmed
        Emu.waitScreen(1, 5);
        assertEquals(6, g.floorNum);
        Walk.noEncounters();
        Walk.go("N6 E1");               // stairs up at (1,1)
        Emu.waitScreen(6, 5);
        Emu.key(-5);
        Emu.waitFor("7F", 5, () -> g.floorNum == 7);
        Walk.toWorld1();
        Walk.noEncounters();
        Walk.face(1);
        Walk.up();                      // the exit at (7,4) facing east
        Emu.waitScreen(20, 5);
        Emu.key(-5);
        Emu.waitFor("world 2", 10, () -> g.worldId == 2 && g.screenState == 1);
        assertEquals(0, g.playerX);
        assertEquals(3, g.playerY);
        Walk.noEncounters();
        Walk.go("E1 N2 E1");            // stairs up at (2,1)
        Emu.waitScreen(6, 5);
        Emu.key(-5);
        Emu.waitFor("2F", 5, () -> g.floorNum == 2);
        // The teleport moves the player from (2,2) to (2,4) on the same floor.
        Walk.go("S1");                  // teleport (2,2) -> (2,4)
        Emu.waitScreen(21, 5);
        Emu.key(-5);
        Emu.waitScreen(1, 5);
        assertEquals(4, g.playerY);
    }

    @Test
    public void worldOneStairsShiftByFour() throws Exception {
        GameCanvas g = Walk.newGame();
        Walk.toWorld1();
        Walk.noEncounters();
        Walk.go("W2 N3 W3");            // stairs up (2,1)
        Emu.waitScreen(6, 5);
        Emu.key(-2);
        Emu.key(-5);                    // "No": stays
        Emu.waitScreen(1, 5);
        assertEquals(1, g.floorNum);
        // After "No" the player stays on the stairs cell, so stepping off and back brings the
        // prompt up again.
        Walk.go("E1 W1");
        Emu.waitScreen(6, 5);
        Emu.key(-5);
        Emu.waitFor("2F", 5, () -> g.floorNum == 2);
        // Stairs up at (2,1) on 1F arrive at (2+4, 1+4) = (6,5) on 2F, and the stairs down there
        // lead back to (2,1).
        assertEquals(6, g.playerX);
        assertEquals(5, g.playerY);
        Walk.go("N1 S1");               // stairs down (6,5)
        Emu.waitScreen(6, 5);
        Emu.key(-5);
        Emu.waitFor("1F", 5, () -> g.floorNum == 1);
        assertEquals(2, g.playerX);
        assertEquals(1, g.playerY);
    }
}
