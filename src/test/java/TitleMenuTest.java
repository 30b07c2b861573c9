/*
 * Boots to title screen 17 and moves the row cursor, cellX, with keys -3 and -4, wrapping at both
 * ends: row 0 starts a new game, Continue at row 1 is skipped without a save, then Help, Sound,
 * About and Exit take rows 2 to 5.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The title menu's rows: Help, About, Sound and Exit, and Continue skipped without a save. */
public class TitleMenuTest {
    private static GameCanvas title() throws Exception {
        GameCanvas g = Emu.boot();
        Emu.waitTitle();
        return g;
    }

    @Test
    public void helpListsOpenScrollBySevenLinesAndGoBack() throws Exception {
        GameCanvas g = title();
        Emu.key(-4);
        Emu.key(-5);
        assertEquals(23, g.screenState);
        // Down moves the help choice held in animFrame; select opens that page at scrollPos 0.
        Emu.key(-2);
        assertEquals(1, g.animFrame);
        Emu.key(-5);
        assertEquals(2, g.counter);
        assertEquals(0, g.scrollPos);
        Emu.paint();
        // Down scrolls seven lines and Up scrolls back; the first -7 closes the page, the second
        // leaves help.
        Emu.key(-2);
        assertEquals(7, g.scrollPos);
        Emu.key(-1);
        assertEquals(0, g.scrollPos);
        Emu.key(-7);
        assertEquals(0, g.counter);
        Emu.key(-7);
        assertEquals(17, g.screenState);
    }

    @Test
    public void aboutShowsItsTextFromTheFirstLine() throws Exception {
        GameCanvas g = title();
        // Set to -1 so the check below shows that opening About resets it.
        g.scrollPos = -1;
        for (int i = 0; i < 3; i++)
            Emu.key(-4);
        assertEquals(4, g.cellX);
        Emu.key(-5);
        assertEquals(27, g.screenState);
        assertEquals(0, g.scrollPos);
        Emu.paint();
        Emu.key(-7);
        assertEquals(17, g.screenState);
    }

    @Test
    public void soundOffKeepsEveryTrackSilent() throws Exception {
        GameCanvas g = title();
        Emu.key(-4);
        Emu.key(-4);
        Emu.key(-5);
        assertEquals(24, g.screenState);
        Emu.key(-2);
        Emu.key(-5);
        assertEquals(17, g.screenState);
        assertFalse(g.soundOn);
        assertEquals(-1, g.currentTrack);
        // Row 0 starts a new game through screen 19 to the dungeon, and even after a wait no track
        // plays.
        g.cellX = 0;
        Emu.key(-5);
        Emu.waitScreen(19, 10);
        Emu.key(-5);
        Emu.waitScreen(1, 5);
        Thread.sleep(300);
        assertEquals(-1, g.currentTrack);
    }

    @Test
    public void rowsWrapAndSkipContinueWithoutASave() throws Exception {
        GameCanvas g = title();
        assertFalse(g.hasSaveData);
        Emu.key(-3);
        assertEquals(5, g.cellX);
        Emu.key(-4);
        assertEquals(0, g.cellX);
        Emu.key(-4);
        assertEquals(2, g.cellX);
        Emu.key(-3);
        assertEquals(0, g.cellX);
        // With a save flagged, Right from row 0 stops on Continue.
        g.hasSaveData = true;
        Emu.key(-4);
        assertEquals(1, g.cellX);
    }

    @Test
    public void exitRowEndsTheLoopAndTheMidlet() throws Exception {
        GameCanvas g = title();
        MyMIDlet m = Emu.midlet;
        // Left wraps to Exit; the MIDlet's thread must end within three seconds.
        Emu.key(-3);
        Emu.key(-5);
        m.thread.join(3000);
        assertFalse(m.thread.isAlive());
        assertFalse(g.running);
        assertNull(MyMIDlet.instance);
    }
}
