import java.util.Random;

/** Test helper: walks the player with the dungeon keys while the game loop runs. */
class Walk {
    static GameCanvas g;

    static GameCanvas newGame() throws Exception {
        g = Emu.newGame();
        return g;
    }

    /** A Random whose every draw is v, so randomInt(n) gives v % n. */
    static class Fixed extends Random {
        final int v;
        Fixed(int v) { this.v = v; }
        public int nextInt() { return v; }
    }

    /** Holds Up until the loop has moved the player or left the dungeon screen. */
    static void up() throws InterruptedException {
        GameCanvas g = Emu.game;
        int x = g.playerX, y = g.playerY;
        g.keyPressed(-1);
        Emu.waitFor("a step", 10, () -> g.playerX != x || g.playerY != y || g.screenState != 1);
        g.keyReleased(-1);
        Thread.sleep(150);
    }

    /** Turns right until facing d (0 north, 1 east, 2 south, 3 west). */
    static void face(int d) throws InterruptedException {
        while (g.facing != d) {
            int f = g.facing;
            Emu.key(-4);
            Emu.waitFor("a turn", 5, () -> g.facing != f);
        }
    }

    /** Walks a path such as "S7 E2": a compass letter, then a number of steps. */
    static void go(String path) throws InterruptedException {
        for (String t : path.split(" ")) {
            face("NESW".indexOf(t.charAt(0)));
            for (int i = Integer.parseInt(t.substring(1)); i > 0; i--)
                up();
        }
    }

    /** Presses select until the screen leaves s. */
    static void close(int s) throws InterruptedException {
        for (int i = 0; i < 20 && g.screenState == s; i++) {
            Emu.paint();
            Emu.key(-5);
        }
        Emu.waitFor("screen " + s + " closed", 5, () -> g.screenState != s);
    }

    /** Random encounters never come: randomInt(5) is never 4. */
    static void noEncounters() {
        g.random = new Fixed(0);
    }

    /** Moves the party to world 1 floor 1 (7,4) through the world-exit loader (screen 18). */
    static void toWorld1() throws InterruptedException {
        g.worldId = 2;
        g.chapter = 20;
        g.animFrame3 = 0;
        g.screenState = 18;
        Emu.waitScreen(1, 10);
    }
}
