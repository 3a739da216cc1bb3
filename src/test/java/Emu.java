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
    static GameCanvas game() {
        tribes t = boot();
        waitFor(new Check() {
            public boolean ok() {
                return t.game != null && t.game.startPhase > 3;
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
    static void screen(final GameCanvas g, final int s, long ms) {
        waitFor(new Check() {
            public boolean ok() {
                return g.screen == s;
            }
        }, ms);
    }

    /** Waits up to ms for play: the map (screen 28) in play. */
    static void play(final GameCanvas g, long ms) {
        waitFor(new Check() {
            public boolean ok() {
                return g.screenState == 1 && g.screen == 28;
            }
        }, ms);
    }

    /** Whether side 0 sees the cell now. */
    static boolean visible(GameCanvas g, int x, int y) {
        return (g.fogBits[1][x >> 5][y] >> (x & 31) & 1) != 0;
    }

    /** The game's cheat (JAD Cheat-Support): b, v, y, n, r, then the sixth key; back to play from the map y opened. */
    static void cheat(GameCanvas g, int key) {
        for (int k : new int[] { 98, 118, 121, 110, 114, key }) {
            key(g, k);
        }
        if (g.screen == 19) {
            fire(g);
        }
    }

    /** A key pressed for one tick and released, as a player's press; returns once it is taken in, or the loop ended. */
    static void key(final GameCanvas g, int code) {
        hold(g, code, 1);
    }

    /** Waits while the game takes no key: the first ticks of a screen, or a key this tick. */
    private static void ready(final GameCanvas g) {
        waitFor(new Check() {
            public boolean ok() {
                return !g.looping || !g.startHold && !g.keyLatched;
            }
        }, 5000);
    }

    static void fire(GameCanvas g) {
        key(g, g.getKeyCode(javax.microedition.lcdui.Canvas.FIRE));
    }

    /** A tap at a point of the 320x240 picture, which the 640x480 screen shows twice as large. */
    static void tap(final GameCanvas g, int x, int y) {
        final int tick = g.totalTicks;
        g.pointerPressed(x * 2, y * 2);
        g.pointerReleased(x * 2, y * 2);
        waitFor(new Check() {
            public boolean ok() {
                return g.totalTicks > tick + 3;
            }
        }, 5000);
    }

    /** Waits until n more game ticks (gameTick) have run. */
    static void ticks(GameCanvas g, int n) {
        within(g, n, new Check() {
            public boolean ok() {
                return false;
            }
        });
    }

    /** Whether the check holds within n more game ticks (gameTick): waits until it does, or they have run. */
    static boolean within(final GameCanvas g, int n, final Check check) {
        final int until = g.gameTick + n;
        final boolean[] held = new boolean[1];
        waitFor(new Check() {
            public boolean ok() {
                return (held[0] = check.ok()) || g.gameTick >= until;
            }
        }, 20000);
        return held[0];
    }

    /** Frames every `ms` ms instead of 120: the loop's own pacing (normalDelayMs), so play runs faster. */
    static void speed(GameCanvas g, int ms) {
        g.normalDelayMs = ms;
    }

    /** Moves the cursor with the arrow keys onto map cell (x, y). */
    static void moveTo(GameCanvas g, int x, int y) {
        for (int i = 0; i < 200 && g.cameraX + g.cursorX != x; i++) {
            key(g, g.cameraX + g.cursorX < x ? -4 : -3);
        }
        for (int i = 0; i < 200 && g.cameraY + g.cursorY != y; i++) {
            key(g, g.cameraY + g.cursorY < y ? -2 : -1);
        }
        if (g.cameraX + g.cursorX != x || g.cameraY + g.cursorY != y) {
            throw new AssertionError("cursor can't reach " + x + "," + y);
        }
    }

    /** FIRE on map cell (x, y): selects an own unit there, or sends the selection there. */
    static void fireAt(GameCanvas g, int x, int y) {
        moveTo(g, x, y);
        fire(g);
    }

    /** In an in-game list, moves to the item and confirms it. */
    static void pick(GameCanvas g, int item) {
        for (int i = 0; i < 40 && g.listItems[g.listCursor] != item; i++) {
            key(g, -4);
        }
        if (g.listItems[g.listCursor] != item) {
            throw new AssertionError("no item " + item);
        }
        fire(g);
    }

    /** The 320x240 picture's point at the middle of map cell (x, y) in play. */
    static int[] cell(GameCanvas g, int x, int y) {
        return new int[] { g.originX + (x - g.cameraX) * 22 + 11,
                g.originY + g.topBarHeight - g.topBarOverlap + (y - g.cameraY) * 16 + 8 };
    }

    /** The event code of the menu row under the cursor, as GameCanvas.selectMenuItem reads it. */
    static int event(GameCanvas g) {
        return g.tables[g.tableStart[151] + g.tables[g.tableStart[152] + g.screen] + g.menuItem];
    }

    /** Moves down the current menu to the row with this event code and confirms it. */
    static void choose(GameCanvas g, int event) {
        for (int i = 0; i < 12 && event(g) != event; i++) {
            key(g, -2);
        }
        if (event(g) != event) {
            throw new AssertionError("no row " + event + " on screen " + g.screen);
        }
        fire(g);
    }

    /** A key held down for some ticks, then let go. */
    static void hold(final GameCanvas g, int code, final int ticks) {
        ready(g);
        final int tick = g.totalTicks;
        g.keyPressed(code);
        waitFor(new Check() {
            public boolean ok() {
                // Quitting to the home menu restarts the count at 0.
                return g.totalTicks > tick + ticks - 1 || g.totalTicks < tick || !g.looping;
            }
        }, 10000);
        g.keyReleased(code);
        final int released = g.totalTicks;
        waitFor(new Check() {
            public boolean ok() {
                return g.totalTicks > released + 1 || g.totalTicks < released || !g.looping;
            }
        }, 5000);
    }

    /** FIRE pressed twice in quick succession: the second press follows the first release at once. */
    static void doubleFire(final GameCanvas g) {
        int code = g.getKeyCode(javax.microedition.lcdui.Canvas.FIRE);
        ready(g);
        final int tick = g.totalTicks;
        g.keyPressed(code);
        waitFor(new Check() {
            public boolean ok() {
                return g.totalTicks > tick;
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
    static GameCanvas campaign() {
        final GameCanvas g = home();
        choose(g, 0);
        choose(g, 12);
        if (g.screen == 3) {
            // Progress from an earlier start: a new game, and yes to losing it.
            choose(g, 10);
            fire(g);
        }
        fire(g);
        if (g.screen >= 4 && g.screen <= 8) {
            // Chapters unlocked earlier: the first one.
            choose(g, 25);
        }
        fire(g);
        waitFor(new Check() {
            public boolean ok() {
                return g.screen == 18;
            }
        }, 10000);
        for (int i = 0; i < 5 && g.screenState != 1; i++) {
            fire(g);
        }
        play(g, 5000);
        return g;
    }

    /** Stage 0 in play, started anew from the home menu (leaving any game through the pause menu), fast. */
    static GameCanvas newStage0() {
        quit();
        GameCanvas g = campaign();
        speed(g, 20);
        return g;
    }

    /** Leaves any game for the home menu: back soft key until the pause menu, then its main menu item. */
    static GameCanvas quit() {
        GameCanvas g = game();
        // Pages, prompts, results and questions go on with FIRE; play opens its pause menu.
        // In play the back key may first close lists, selections and wildlife notices, which come again.
        for (int i = 0; i < 40 && g.screen != g.homeScreen; i++) {
            if (V2Runtime.blocking(g.stage, g.screenState, g.screen)) {
                // A wildlife stage's intro takes every key but *.
                key(g, 42);
            } else if (g.pickingChief && g.screenState == 1) {
                // A dead chief's successor must be picked first: the candidate, twice.
                fire(g);
            } else if (g.screen == 10 || g.screen == 11) {
                choose(g, 9);
            } else if (g.screenState == 1 || g.screen < 14) {
                key(g, -7);
            } else {
                fire(g);
            }
        }
        return home();
    }

    /** The first skirmish map in play, from the home menu. */
    static GameCanvas skirmish() {
        return skirmish(30);
    }

    /** The skirmish or wildlife map of the map list's row `event` (30..39) in play, from the home menu. */
    static GameCanvas skirmish(int event) {
        final GameCanvas g = quit();
        choose(g, 0);
        choose(g, 13);
        if (g.screen == 3) {
            choose(g, 10);
        }
        fire(g);
        choose(g, event);
        play(g, 20000);
        return g;
    }

    /** Stage 0 in play, started anew unless it is already running with nothing selected. */
    static GameCanvas stage0() {
        GameCanvas g = boot().game;
        if (g != null && g.looping && g.screenState == 1 && g.screen == 28 && g.stage == 0
                && g.playState == 0 && g.activeGroup == -1) {
            return g;
        }
        fresh();
        return campaign();
    }

    /** From the first screen or any menu to the home menu: English, no music, back until home. */
    static GameCanvas home() {
        GameCanvas g = game();
        for (int i = 0; i < 20 && g.screen != g.homeScreen; i++) {
            if (g.screen == 14) {
                fire(g);
            } else {
                key(g, -7);
            }
        }
        return g;
    }
}
