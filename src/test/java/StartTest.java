/*
 * Boots the MIDlet, checks that resources are loaded and splash screen 0 shows, then paints it and
 * the title.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void midletShowsSplashThenTitleMenuWithItsTrack() throws Exception {
        GameCanvas g = Emu.boot();
        assertTrue("resources loaded", g.isReady || g.screenState != 0);
        assertEquals(0, g.screenState);
        Emu.paint();
        Emu.waitTitle();
        Emu.paint();
    }
}
