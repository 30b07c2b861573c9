/*
 * Checks a new game's starting world, floor, gold and two named party members, then waits for the
 * field track and paints one frame.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class NewGameTest {
    @Test
    public void startLoadsPartyMapAndStoryThenTheDungeon() throws Exception {
        GameCanvas g = Emu.newGame();
        assertEquals(0, g.worldId);
        assertEquals(8, g.floorNum);
        assertEquals(1000, g.gold);
        assertNotNull(g.party[0].name);
        assertNotNull(g.party[1].name);
        Emu.waitFor("field track", 5, () -> g.currentTrack == 1);
        Emu.paint();
    }
}
