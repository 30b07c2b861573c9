import javax.microedition.lcdui.Image;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts MyMIDlet on MicroEmulator's headless device, as a player's phone would, and
 * drives the GameCanvas it creates through keyPressed while the game's own loop runs.
 */
class Emu {
    static MyMIDlet midlet;
    static GameCanvas game;

    /** Ends the previous game through its own exit path, then starts a fresh MIDlet with empty RMS. */
    static GameCanvas boot() throws Exception {
        stop();
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--appclassloader", "system", "MyMIDlet"});
        midlet = (MyMIDlet) MIDletBridge.getCurrentMIDlet();
        game = midlet.canvas;
        return game;
    }

    /** Boots, picks Start on the title and skips the story: the dungeon, world 0 floor 8. */
    static GameCanvas newGame() throws Exception {
        boot();
        waitTitle();
        key(-5);
        waitScreen(19, 10);
        key(-5);
        waitScreen(1, 5);
        return game;
    }

    static void stop() throws InterruptedException {
        if (game != null && game.running) {
            game.running = false;
            midlet.thread.join(5000);
        }
    }

    interface Cond {
        boolean holds();
    }

    /** Waits for the game loop to reach a condition; fails after the given number of seconds. */
    static void waitFor(String what, int seconds, Cond c) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what + " (screenState " + game.screenState
                        + ", phase " + game.phase + ")");
            Thread.sleep(20);
        }
    }

    static void waitScreen(int state, int seconds) throws InterruptedException {
        waitFor("screen " + state, seconds, () -> game.screenState == state);
    }

    /** The frame that first shows the title menu starts its track after it: waits for both. */
    static void waitTitle() throws InterruptedException {
        waitFor("the title and its track", 15, () -> game.screenState == 17 && game.currentTrack == 0);
    }

    /**
     * One key press and release, as the emulator delivers it, then a pause of about one frame. A key
     * whose result the loop makes is followed by a wait for that result, not by this pause.
     */
    static void key(int k) throws InterruptedException {
        game.keyPressed(k);
        game.keyReleased(k);
        Thread.sleep(120);
    }

    /** Paints the current screen into an off-screen image and returns it. */
    static Image paint() {
        Image img = Image.createImage(176, 208);
        game.paint(img.getGraphics());
        return img;
    }
}
