import static org.junit.Assert.*;

import java.lang.reflect.Method;
import org.junit.Test;

/** The shipped resources read through the game's own loaders. */
public class ResourceTest {
    private static Object call(GameCanvas g, String name, Object... args) throws Exception {
        for (Method m : GameCanvas.class.getDeclaredMethods())
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(g, args);
            }
        throw new NoSuchMethodException(name);
    }

    @Test
    public void mapsEventsTextsDemonsAndSpritesLoad() throws Exception {
        GameCanvas g = Emu.newGame();
        // packed map stream: size header, width, height, one wall byte per cell
        assertEquals(8, g.mapWidth);
        assertEquals(8, g.mapHeight);
        assertEquals(64, g.mapData.length);
        assertEquals(0x41, g.eventScript[0] & 0x41);    // (0,0): walls north and west
        // event block of world 0 floor 8 at offset 0: elevator, shop, stairs
        assertEquals(3, g.mapData[7 * 8 + 0]);
        assertEquals(11, g.mapData[6 * 8 + 6]);
        assertEquals(2, g.mapData[1 * 8 + 6]);
        // texts: every wall message of world 0 and the wrapped help pages
        assertEquals(19, g.messages.length);
        for (String m : g.messages)
            assertTrue(m.length() > 0);
        assertTrue(g.helpPages[1].size() > 7);
        // enemydata: 62 rows of 14; the last boss's level and image
        assertEquals(62 * 14, g.unitStats.length);
        assertEquals(28, g.unitStats[14 * 61]);
        assertEquals(61, g.unitStats[14 * 61 + 13]);
        // drawpos: layer 0 frame 0 of a boss is (u, v, w, h) of its 64x64 sheet
        byte[][][] pos = (byte[][][]) call(g, "loadDrawPositions", 61);
        assertArrayEquals(new byte[] {0, 0, 64, 64}, pos[0][0]);
        // the two larger floors
        g.worldId = 0;
        g.floorNum = 1;
        call(g, "loadMapData");
        assertEquals(24 * 8, g.mapData.length);
        g.worldId = 1;
        g.floorNum = 2;
        call(g, "loadMapData");
        assertEquals(16, g.mapWidth);
        assertEquals(16 * 16, g.mapData.length);
        assertTrue(g.enemyList.length >= 1);
    }
}
