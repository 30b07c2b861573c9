/*
 * Opens the pause menu, screen 14, with key -6 from the dungeon and from battle screens, and
 * checks the music: pausing in the dungeon stops the track, and leaving restores the track of the
 * screen paused from.
 */
import static org.junit.Assert.*;

import javax.microedition.media.PlayerListener;
import org.junit.Test;

/** The pause menu from play screens, and the music tracks around it. */
public class PauseMusicTest {
    @Test
    public void pauseFromTheDungeonResumesWithTheFieldTrack() throws Exception {
        GameCanvas g = Emu.newGame();
        Emu.waitFor("field track", 5, () -> g.currentTrack == 1);
        Emu.key(-6);
        assertEquals(14, g.screenState);
        assertEquals(-1, g.currentTrack);
        Emu.paint();
        // Down then select opens screen 23, the help list; -7 returns to pause, and Up then select
        // resumes the dungeon.
        Emu.key(-2);
        Emu.key(-5);
        assertEquals(23, g.screenState);
        Emu.key(-7);
        assertEquals(14, g.screenState);
        Emu.key(-1);
        Emu.key(-5);
        assertEquals(1, g.screenState);
        assertEquals(1, g.currentTrack);
    }

    @Test
    public void pauseFromABattleResumesTheBattleTrackAndQuitsToTitle() throws Exception {
        GameCanvas g = Emu.newGame();
        g.screenState = 8;
        g.playSound(2);
        Emu.key(-6);
        assertEquals(14, g.screenState);
        Emu.key(-7);
        assertEquals(8, g.screenState);
        assertEquals(2, g.currentTrack);
        g.screenState = 9;
        g.phase = 0;
        Emu.key(-6);
        assertEquals(14, g.screenState);
        // Here Up then select quits to title screen 17, which plays track 0.
        Emu.key(-1);
        Emu.key(-5);
        assertEquals(17, g.screenState);
        assertEquals(0, g.currentTrack);
    }

    @Test
    public void hidingTheCanvasStopsMusicAndPausesUntilTheDeviceReturns() throws Exception {
        GameCanvas g = Emu.newGame();
        Emu.waitFor("field track", 5, () -> g.currentTrack == 1);
        // hideNotify is called as the platform would when the canvas leaves view; DEVICE_AVAILABLE
        // on player 1 then restarts the field track.
        g.hideNotify();
        assertEquals(14, g.screenState);
        assertEquals(1, g.chapter);
        assertEquals(-1, g.currentTrack);
        g.playerUpdate(g.players[1], PlayerListener.DEVICE_AVAILABLE, "midi");
        assertEquals(1, g.currentTrack);
    }
}
