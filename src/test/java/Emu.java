import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet tribes in MicroEmulator's headless device once per test JVM, as the README's
 * run command does in the window: the JAD's properties and a 640x480 screen.
 */
final class Emu {
    private static tribes midlet;

    /** The JAD whose properties the MIDlet gets; a test may point it elsewhere before the boot. */
    static String jad = "src/main/jad/tribes.jad";

    private Emu() {
    }

    static synchronized tribes boot() {
        if (midlet == null) {
            Headless.main(new String[] { "--appclassloader", "system", "--resizableDevice", "640", "480", "tribes",
                    "--propertiesjad", jad });
            midlet = (tribes) MIDletBridge.getCurrentMIDlet();
        }
        return midlet;
    }

    /** Starts the MIDlet again in the same emulator, as its launcher does, with the same record stores. */
    static synchronized tribes restart() {
        if (midlet == null) {
            return boot();
        }
        ((org.microemu.app.Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        midlet = (tribes) MIDletBridge.getCurrentMIDlet();
        return midlet;
    }

    /** Starts the MIDlet again on a phone whose record stores are empty. */
    static tribes fresh() {
        boot();
        try {
            String[] stores = javax.microedition.rms.RecordStore.listRecordStores();
            for (int i = 0; stores != null && i < stores.length; i++) {
                javax.microedition.rms.RecordStore.deleteRecordStore(stores[i]);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return restart();
    }

    /** The game once loading has ended and its first ticks on the first screen take keys. */
    static class_3 game() {
        tribes t = boot();
        waitFor(new Check() {
            public boolean ok() {
                return t.game != null && t.game.field_315 > 3;
            }
        }, 30000);
        return t.game;
    }

    interface Check {
        boolean ok();
    }

    /** Polls until the check holds; fails the test after the timeout. */
    static void waitFor(Check check, long ms) {
        long until = System.currentTimeMillis() + ms;
        while (!check.ok()) {
            if (System.currentTimeMillis() > until) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits up to a minute. */
    static void until(Check check) {
        waitFor(check, 60000);
    }

    /** Waits up to ms for screen s. */
    static void screen(final class_3 g, final int s, long ms) {
        waitFor(new Check() {
            public boolean ok() {
                return g.field_435 == s;
            }
        }, ms);
    }

    /** Waits up to ms for play: the map (screen 28) in play. */
    static void play(final class_3 g, long ms) {
        waitFor(new Check() {
            public boolean ok() {
                return g.field_344 == 1 && g.field_435 == 28;
            }
        }, ms);
    }

    /** Whether side 0 sees the cell now. */
    static boolean visible(class_3 g, int x, int y) {
        return (g.field_407[1][x >> 5][y] >> (x & 31) & 1) != 0;
    }

    /** The game's cheat (JAD Cheat-Support): b, v, y, n, r, then the sixth key; back to play from the map y opened. */
    static void cheat(class_3 g, int key) {
        for (int k : new int[] { 98, 118, 121, 110, 114, key }) {
            key(g, k);
        }
        if (g.field_435 == 19) {
            fire(g);
        }
    }

    /** A key pressed for one tick and released, as a player's press; returns once it is taken in, or the loop ended. */
    static void key(final class_3 g, int code) {
        hold(g, code, 1);
    }

    /** Waits while the game takes no key: the first ticks of a screen, or a key this tick. */
    private static void ready(final class_3 g) {
        waitFor(new Check() {
            public boolean ok() {
                return !g.field_273 || !g.field_317 && !g.field_318;
            }
        }, 5000);
    }

    static void fire(class_3 g) {
        key(g, g.getKeyCode(javax.microedition.lcdui.Canvas.FIRE));
    }

    /** A tap at a point of the 320x240 picture, which the 640x480 screen shows twice as large. */
    static void tap(final class_3 g, int x, int y) {
        final int tick = g.field_278;
        g.pointerPressed(x * 2, y * 2);
        g.pointerReleased(x * 2, y * 2);
        waitFor(new Check() {
            public boolean ok() {
                return g.field_278 > tick + 3;
            }
        }, 5000);
    }

    /** Waits until n more game ticks (field_274) have run. */
    static void ticks(class_3 g, int n) {
        within(g, n, new Check() {
            public boolean ok() {
                return false;
            }
        });
    }

    /** Whether the check holds within n more game ticks (field_274): waits until it does, or they have run. */
    static boolean within(final class_3 g, int n, final Check check) {
        final int until = g.field_274 + n;
        final boolean[] held = new boolean[1];
        waitFor(new Check() {
            public boolean ok() {
                return (held[0] = check.ok()) || g.field_274 >= until;
            }
        }, 20000);
        return held[0];
    }

    /** Frames every `ms` ms instead of 120: the loop's own pacing (field_281), so play runs faster. */
    static void speed(class_3 g, int ms) {
        g.field_281 = ms;
    }

    /** Moves the cursor with the arrow keys onto map cell (x, y). */
    static void moveTo(class_3 g, int x, int y) {
        for (int i = 0; i < 200 && g.field_378 + g.field_351 != x; i++) {
            key(g, g.field_378 + g.field_351 < x ? -4 : -3);
        }
        for (int i = 0; i < 200 && g.field_380 + g.field_353 != y; i++) {
            key(g, g.field_380 + g.field_353 < y ? -2 : -1);
        }
        if (g.field_378 + g.field_351 != x || g.field_380 + g.field_353 != y) {
            throw new AssertionError("cursor can't reach " + x + "," + y);
        }
    }

    /** FIRE on map cell (x, y): selects an own unit there, or sends the selection there. */
    static void fireAt(class_3 g, int x, int y) {
        moveTo(g, x, y);
        fire(g);
    }

    /** In an in-game list, moves to the item and confirms it. */
    static void pick(class_3 g, int item) {
        for (int i = 0; i < 40 && g.field_554[g.field_543] != item; i++) {
            key(g, -4);
        }
        if (g.field_554[g.field_543] != item) {
            throw new AssertionError("no item " + item);
        }
        fire(g);
    }

    /** The 320x240 picture's point at the middle of map cell (x, y) in play. */
    static int[] cell(class_3 g, int x, int y) {
        return new int[] { g.field_345 + (x - g.field_378) * 22 + 11,
                g.field_346 + g.field_562 - g.field_563 + (y - g.field_380) * 16 + 8 };
    }

    /** The event code of the menu row under the cursor, as class_3.method_301 reads it. */
    static int event(class_3 g) {
        return g.field_292[g.field_293[151] + g.field_292[g.field_293[152] + g.field_435] + g.field_438];
    }

    /** Moves down the current menu to the row with this event code and confirms it. */
    static void choose(class_3 g, int event) {
        for (int i = 0; i < 12 && event(g) != event; i++) {
            key(g, -2);
        }
        if (event(g) != event) {
            throw new AssertionError("no row " + event + " on screen " + g.field_435);
        }
        fire(g);
    }

    /** A key held down for some ticks, then let go. */
    static void hold(final class_3 g, int code, final int ticks) {
        ready(g);
        final int tick = g.field_278;
        g.keyPressed(code);
        waitFor(new Check() {
            public boolean ok() {
                // Quitting to the home menu restarts the count at 0.
                return g.field_278 > tick + ticks - 1 || g.field_278 < tick || !g.field_273;
            }
        }, 10000);
        g.keyReleased(code);
        final int released = g.field_278;
        waitFor(new Check() {
            public boolean ok() {
                return g.field_278 > released + 1 || g.field_278 < released || !g.field_273;
            }
        }, 5000);
    }

    /** FIRE pressed twice in quick succession: the second press follows the first release at once. */
    static void doubleFire(final class_3 g) {
        int code = g.getKeyCode(javax.microedition.lcdui.Canvas.FIRE);
        ready(g);
        final int tick = g.field_278;
        g.keyPressed(code);
        waitFor(new Check() {
            public boolean ok() {
                return g.field_278 > tick;
            }
        }, 5000);
        g.keyReleased(code);
        hold(g, code, 1);
    }

    /**
     * A new campaign from the home menu, as a player starts it: play, campaign (a new game over
     * any progress), the first difficulty, the tutorial, then the briefing pages until stage 0 is
     * in play.
     */
    static class_3 campaign() {
        final class_3 g = home();
        choose(g, 0);
        choose(g, 12);
        if (g.field_435 == 3) {
            // Progress from an earlier start: a new game, and yes to losing it.
            choose(g, 10);
            fire(g);
        }
        fire(g);
        if (g.field_435 >= 4 && g.field_435 <= 8) {
            // Chapters unlocked earlier: the first one.
            choose(g, 25);
        }
        fire(g);
        waitFor(new Check() {
            public boolean ok() {
                return g.field_435 == 18;
            }
        }, 10000);
        for (int i = 0; i < 5 && g.field_344 != 1; i++) {
            fire(g);
        }
        play(g, 5000);
        return g;
    }

    /** Stage 0 in play, started anew from the home menu (leaving any game through the pause menu), fast. */
    static class_3 newStage0() {
        quit();
        class_3 g = campaign();
        speed(g, 20);
        return g;
    }

    /** Leaves any game for the home menu: back soft key until the pause menu, then its main menu item. */
    static class_3 quit() {
        class_3 g = game();
        // Pages, prompts, results and questions go on with FIRE; play opens its pause menu.
        // In play the back key may first close lists, selections and wildlife notices, which come again.
        for (int i = 0; i < 40 && g.field_435 != g.field_442; i++) {
            if (V2Runtime.blocking(g.field_339, g.field_344, g.field_435)) {
                // A wildlife stage's intro takes every key but *.
                key(g, 42);
            } else if (g.field_531 && g.field_344 == 1) {
                // A dead chief's successor must be picked first: the candidate, twice.
                fire(g);
            } else if (g.field_435 == 10 || g.field_435 == 11) {
                choose(g, 9);
            } else if (g.field_344 == 1 || g.field_435 < 14) {
                key(g, -7);
            } else {
                fire(g);
            }
        }
        return home();
    }

    /** The first skirmish map in play, from the home menu. */
    static class_3 skirmish() {
        return skirmish(30);
    }

    /** The skirmish or wildlife map of the map list's row `event` (30..39) in play, from the home menu. */
    static class_3 skirmish(int event) {
        final class_3 g = quit();
        choose(g, 0);
        choose(g, 13);
        if (g.field_435 == 3) {
            choose(g, 10);
        }
        fire(g);
        choose(g, event);
        play(g, 20000);
        return g;
    }

    /** Stage 0 in play, started anew unless it is already running with nothing selected. */
    static class_3 stage0() {
        class_3 g = boot().game;
        if (g != null && g.field_273 && g.field_344 == 1 && g.field_435 == 28 && g.field_339 == 0
                && g.field_349 == 0 && g.field_367 == -1) {
            return g;
        }
        fresh();
        return campaign();
    }

    /** From the first screen or any menu to the home menu: English, no music, back until home. */
    static class_3 home() {
        class_3 g = game();
        for (int i = 0; i < 20 && g.field_435 != g.field_442; i++) {
            if (g.field_435 == 14) {
                fire(g);
            } else {
                key(g, -7);
            }
        }
        return g;
    }
}
