import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class WildTest {

    /** Wildlife stage s (12..16) from the skirmish list's second page, in play behind its intro. */
    private static GameCanvas wild(int stage) {
        return Emu.skirmish(stage + 23);
    }

    // Set once a test has sent side 0's people among the beasts: the next test starts anew.
    private static boolean stirred;

    /** Stage 12 in play, its intro closed; started anew unless it already runs. */
    private static GameCanvas stage12() {
        GameCanvas g = Emu.boot().game;
        if (g == null || !g.looping || g.stage != 12 || g.screen != 28 || stirred) {
            g = wild(12);
            stirred = false;
        }
        if (V2Runtime.intro) {
            Emu.key(g, 42);
        }
        return g;
    }

    /** Side 0's people go next to (x, y) (GameCanvas.moveSide0To), so it is seen, and the camera turns to it. */
    private static void look(GameCanvas g, int x, int y) {
        stirred = true;
        g.moveSide0To(x, y);
        g.cameraX = g.savedCameraX = (byte) (x - 7);
        g.cameraY = g.savedCameraY = (byte) (y - 5);
        Emu.ticks(g, 2);
    }

    /**
     * Whether the colour shows in the w x h area at (x, y) of the drawn picture within 40 frames.
     * The picture is read while the game may be drawing the next frame, so it is read again each
     * frame.
     */
    private static boolean shows(final GameCanvas g, int x, int y, int w, int h, int colour) {
        int[] rgb = new int[w * h];
        for (int i = 0; i < 40; i++) {
            final int frame = g.totalTicks;
            Emu.waitFor(new Emu.Check() {
                public boolean ok() {
                    return g.totalTicks != frame;
                }
            }, 5000);
            GameCanvas.buffers[0].getRGB(rgb, 0, w, x, y, w, h);
            for (int k = 0; k < rgb.length; k++) {
                if ((rgb[k] & 0xffffff) == colour) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A living animal of the kind, one that doesn't guard the cache where there is one. */
    private static int slot(GameCanvas g, int species) {
        int found = -1;
        for (int a = 9; a < 22; a++) {
            if ((g.world[9469 + a] & 255) == species && g.world[9513 + a] > 0
                    && (found < 0 || V2Runtime.guards[species - GameCanvas.PYTHON] == found)) {
                found = a;
            }
        }
        assertTrue(found >= 0);
        return found;
    }

    /**
     * Puts own unit u two cells from animal a, with a free cell between that the animal may take (a
     * crocodile keeps to the bank).
     */
    private static void near(GameCanvas g, int u, int a) {
        stirred = true;
        byte[] w = g.world;
        int ax = w[9359 + a] & 255, ay = w[9381 + a] & 255;
        for (int d = 0; d < 4; d++) {
            int dx = d == 0 ? 1 : d == 1 ? -1 : 0, dy = d == 2 ? 1 : d == 3 ? -1 : 0;
            int x = ax + 2 * dx, y = ay + 2 * dy;
            if (g.grid[y][x] == 0 && g.grid[ay + dy][ax + dx] == 0
                    && (w[9469 + a] != GameCanvas.CROCODILE || V2Runtime.bank(ax + dx, ay + dy))) {
                g.grid[w[101 + u]][w[u]] = 0;
                w[u] = (byte) x;
                w[101 + u] = (byte) y;
                g.grid[y][x] = (byte) u;
                return;
            }
        }
        throw new AssertionError("no room by " + a);
    }

    /** Each of the five maps loads, with its own size and its elephants, pythons and crocodiles. */
    @Test
    public void eachWildMapLoads() {
        for (int s = 12; s <= 16; s++) {
            GameCanvas g = wild(s);
            assertEquals(s, g.stage);
            assertEquals(s, GameCanvas.v8Wild_stage(g.fullMapWidth, g.fullMapHeight));
            int[] kinds = new int[3];
            for (int a = 9; a < 22; a++) {
                if (g.world[9513 + a] > 0) {
                    kinds[(g.world[9469 + a] & 255) - GameCanvas.PYTHON]++;
                    assertEquals(GameCanvas.WILDLIFE_FIRST + a, g.grid[g.world[9381 + a] & 255][g.world[9359 + a] & 255]);
                }
            }
            assertEquals(GameCanvas.v8Wild_pythons(s), kinds[0]);
            assertEquals(GameCanvas.v8Wild_crocs(s), kinds[1]);
            assertEquals(GameCanvas.v8Wild_elephants(s), kinds[2]);
        }
    }

    /** The intro holds the game until * closes it; the release of * goes nowhere. */
    @Test
    public void introHoldsTheGameUntilStar() throws Exception {
        GameCanvas g = wild(13);
        assertTrue(V2Runtime.intro);
        int tick = g.gameTick;
        g.keyPressed(49);
        g.keyReleased(49);
        Thread.sleep(500);
        assertEquals(tick, g.gameTick);
        assertEquals(28, g.screen);
        Emu.key(g, 42);
        assertFalse(V2Runtime.intro);
        assertEquals(0, V5Fix.held);
        Emu.ticks(g, 2);
    }

    /** The cache holds 100 at a site by water, its three guards stand by it, and its label shows. */
    @Test
    public void cacheWithCountAndGuardsOnTheMap() {
        GameCanvas g = stage12();
        int x = V2Runtime.siteX, y = V2Runtime.siteY;
        assertTrue(V2Runtime.metadataStatus > 0);
        assertEquals(-61 - V2Runtime.slot, g.grid[y][x]);
        assertEquals(V2Runtime.remaining, g.world[9883 + V2Runtime.slot]);
        for (int k = 0; k < 3; k++) {
            int a = V2Runtime.guards[k];
            assertEquals(GameCanvas.PYTHON + k, g.world[9469 + a] & 255);
            int d = Math.abs((g.world[9645 + a] & 255) - x) + Math.abs((g.world[9667 + a] & 255) - y);
            assertTrue(d >= 2 && d <= 3);
        }
        assertTrue(V2Runtime.cacheLabel.startsWith(V2Runtime.remaining + " "));
        look(g, x, y);
        // The label's text, yellow, stands over the site's cell.
        int top = g.topBarHeight - g.topBarOverlap + g.mapShift + (y - g.cameraY) * 16 - 14;
        assertTrue(shows(g, (x - g.cameraX) * 22 - 20, top, 60, 12, 0xFFDC64));
    }

    /**
     * An elephant, a python and a crocodile each step to an armed unit two cells away and strike it;
     * the unit strikes back at its striker. A unit at 0 hp dies.
     */
    @Test
    public void animalsMoveAndStrike() {
        final GameCanvas g = stage12();
        final byte[] w = g.world;
        final int[] animal = { slot(g, GameCanvas.ELEPHANT), slot(g, GameCanvas.PYTHON), slot(g, GameCanvas.CROCODILE) };
        final int[] from = new int[3];
        final boolean[] struck = new boolean[3];
        for (int k = 0; k < 3; k++) {
            near(g, k + 1, animal[k]);
            from[k] = w[9359 + animal[k]] + 256 * w[9381 + animal[k]];
            w[1919 + k + 1] = 100;
            w[6565 + k + 1] = 1;
            w[4747 + k + 1] = w[6161 + k + 1] = 0;
        }
        Emu.waitFor(new Emu.Check() {
            public boolean ok() {
                for (int k = 0; k < 3; k++) {
                    struck[k] |= w[4747 + k + 1] == GameCanvas.WILDLIFE_FIRST + animal[k] && w[6161 + k + 1] == 4;
                }
                return struck[0] && struck[1] && struck[2];
            }
        }, 40000);
        for (int k = 0; k < 3; k++) {
            assertTrue(from[k] != w[9359 + animal[k]] + 256 * w[9381 + animal[k]]);
            assertTrue(w[1919 + k + 1] < 100);
        }
        // Unit 2, not the chief (unit 1), whose death would stop play for the new-chief prompt.
        w[1919 + 2] = 1;
        Emu.waitFor(new Emu.Check() {
            public boolean ok() {
                return w[1919 + 2] < 0;
            }
        }, 20000);
    }

    /** Sent against a python, an unarmed unit refuses with its warning; an armed one fights it. */
    @Test
    public void unarmedRefuseAndArmedFightAPython() {
        final GameCanvas g = stage12();
        final byte[] w = g.world;
        final int a = slot(g, GameCanvas.PYTHON);
        // A living adult other than the chief, strong enough to stand by the python a while.
        int u = 2;
        while (w[1919 + u] <= 0 || w[1414 + u] < 12) {
            u++;
        }
        final int unit = u;
        near(g, u, a);
        // The camera over the unit, within the map, so the taps reach it and the python beside it.
        g.cameraX = g.savedCameraX = (byte) Math.max(0, Math.min(g.mapWidth - g.viewCols, w[u] - g.viewCols / 2));
        g.cameraY = g.savedCameraY = (byte) Math.max(0, Math.min(g.mapHeight - g.viewRows, w[101 + u] - g.viewRows / 2));
        // A tap selects the unit; it stays selected through both orders.
        int[] unitPos = Emu.cell(g, w[u], w[101 + u]);
        Emu.tap(g, unitPos[0], unitPos[1]);
        for (int armed = 0; armed < 2; armed++) {
            w[6565 + u] = (byte) (armed == 0 ? 9 : 1);
            final boolean unarmed = armed == 0;
            final int since = g.gameTick;
            Emu.Check taken = new Emu.Check() {
                public boolean ok() {
                    // A fight whose goal is still the unit's own cell, where a refusal leaves it,
                    // is a bite struck back, not the order.
                    return unarmed ? V2Runtime.warned[unit] >= since
                            : w[6161 + unit] == 4 && w[4747 + unit] == GameCanvas.WILDLIFE_FIRST + a
                                    && (w[3131 + unit] != w[unit] || w[3232 + unit] != w[101 + unit]);
                }
            };
            // The python may move on before the tap is taken: again until the order takes it. It
            // bites meanwhile, so the unit is healed before each tap.
            boolean done = false;
            for (int i = 0; i < 10 && !done; i++) {
                w[1919 + u] = 100;
                int[] pythonPos = Emu.cell(g, w[9359 + a] & 255, w[9381 + a] & 255);
                Emu.tap(g, pythonPos[0], pythonPos[1]);
                done = Emu.within(g, 10, taken);
            }
            assertTrue(done);
            if (armed == 0) {
                assertEquals(V2Runtime.WARN[0], V5Fix.visibleNotice());
                assertEquals(0, w[6161 + u]);
            }
        }
    }

    /** A hit stored on an animal marks "-5" over its cell for 32 ticks. */
    @Test
    public void bloodMarksWhereAnAnimalIsHit() {
        GameCanvas g = stage12();
        int a = slot(g, GameCanvas.ELEPHANT);
        int x = g.world[9359 + a] & 255, y = g.world[9381 + a] & 255;
        look(g, x, y);
        GameCanvas.v7Blood_store(g.world, 9513 + a, g.world[9513 + a] - 5, g.stage, g.gameTick, 5);
        int event = (GameCanvas.v7Blood_cursor - 1) % GameCanvas.v7Blood_CAP;
        assertEquals("-5", GameCanvas.v7Blood_text[event]);
        assertEquals(x, GameCanvas.v7Blood_events[2][event]);
        assertEquals(y, GameCanvas.v7Blood_events[3][event]);
        assertEquals(95, g.world[9513 + a]);
        Emu.ticks(g, 33);
        assertEquals(0, GameCanvas.v7Blood_events[0][event]);
    }

    /** The relic stands on the map, its cells taken, and shows once its place is seen. */
    @Test
    public void relicIsFoundWhenSeen() {
        GameCanvas g = stage12();
        assertEquals(1, Relics.count);
        int x = Relics.active[1] & 255, y = Relics.active[2] & 255;
        assertEquals(-126, g.grid[y][x]);
        // The relic stands left of the cursor's column; the people sent beside it see all its cells.
        look(g, x + 2, y - 1);
        int px = (x - g.cameraX) * 22;
        int py = g.topBarHeight - g.topBarOverlap + g.mapShift + (y - g.cameraY + 1) * 16 - 28;
        assertTrue(shows(g, px, py, 1, 1, 0x966E3C));
    }

    /**
     * Once the cache is seen, each round of play takes 10 from it; while the MIDlet is hidden the
     * round's time stands still, and it runs again once shown and played.
     */
    @Test
    public void rewardCycleRunsAndStopsWhileHidden() throws Exception {
        final GameCanvas g = stage12();
        look(g, V2Runtime.siteX, V2Runtime.siteY);
        Emu.waitFor(new Emu.Check() {
            public boolean ok() {
                return RewardCycles.discovered;
            }
        }, 5000);
        final int left = V2Runtime.remaining;
        RewardCycles.remainingMs = 200;
        Emu.waitFor(new Emu.Check() {
            public boolean ok() {
                return V2Runtime.remaining == left - 10;
            }
        }, 5000);
        assertEquals(left - 10, g.world[9883 + V2Runtime.slot]);
        assertEquals(1, RewardCycles.round);
        assertTrue(V2Runtime.cacheLabel.endsWith(" 20s"));
        tribes t = Emu.boot();
        MIDletBridge.getMIDletAccess(t).pauseApp();
        assertTrue(RewardCycles.hidden);
        long held = RewardCycles.remainingMs;
        Thread.sleep(500);
        assertEquals(held, RewardCycles.remainingMs);
        MIDletBridge.getMIDletAccess(t).startApp();
        assertFalse(RewardCycles.hidden);
        Emu.fire(g);
        Emu.play(g, 20000);
        Thread.sleep(1500);
        assertTrue(RewardCycles.remainingMs < held);
    }

    /** The right soft key closes a shown notice instead of pausing; its release goes nowhere. */
    @Test
    public void rightSoftKeyClosesTheNotice() {
        final GameCanvas g = stage12();
        // A message of the game's own takes the key: wait until none shows.
        Emu.waitFor(new Emu.Check() {
            public boolean ok() {
                return g.noticeTypes[0] == 0;
            }
        }, 10000);
        V2Runtime.warn(g.world, 1, slot(g, GameCanvas.PYTHON), g.gameTick);
        assertEquals(V2Runtime.WARN[0], V5Fix.visibleNotice());
        Emu.key(g, -7);
        assertEquals(28, g.screen);
        assertNull(V5Fix.visibleNotice());
        assertEquals(0, V5Fix.held);
        Emu.key(g, -7);
        // The pause menu: 10 once a skirmish is saved, 11 before.
        assertTrue(g.screen == 10 || g.screen == 11);
        Emu.fire(g);
    }

    /** A save on stage 12 and its load give back the cache, the animals, the notice and the fog past 96 cells. */
    @Test
    public void saveAndLoadKeepCacheAnimalsAndNotice() {
        GameCanvas g = stage12();
        byte[] w = g.world;
        w[9883 + V2Runtime.slot] = 70;
        V2Runtime.sync();
        g.fogBits[0][3][5] = 0x5a5a;
        g.fogBits[0][1][100] = 0x1234;
        Emu.key(g, -7);
        V2Runtime.warn(w, 2, slot(g, GameCanvas.CROCODILE), g.gameTick);
        byte[] animals = new byte[22 * 17];
        System.arraycopy(w, 9359, animals, 0, animals.length);
        Emu.choose(g, 7);
        assertEquals(67, g.messageId);
        Emu.fire(g);
        w[9883 + V2Runtime.slot] = 100;
        V2Runtime.notice = null;
        g.fogBits[0][3][5] = 0;
        Emu.choose(g, 8);
        Emu.fire(g);
        Emu.play(g, 20000);
        w = g.world;
        assertEquals(70, V2Runtime.remaining);
        assertEquals(70, w[9883 + V2Runtime.slot]);
        assertEquals(V2Runtime.WARN[1], V5Fix.visibleNotice());
        assertEquals(0x5a5a, g.fogBits[0][3][5]);
        assertEquals(0x1234, g.fogBits[0][1][100]);
        // Kind, hp and home come back; the animals may have stepped once since.
        for (int a = 9; a < 22; a++) {
            for (int k : new int[] { 5, 7, 13, 14 }) {
                assertEquals(animals[22 * k + a], w[9359 + 22 * k + a]);
            }
            assertTrue(Math.abs(animals[a] - w[9359 + a]) + Math.abs(animals[22 + a] - w[9381 + a]) <= 2);
        }
    }

    /** A step of one cell glides over the step's ticks; a longer jump doesn't glide. */
    @Test
    public void animalsGlideOneCellPerStep() {
        byte[] w = new byte[9983];
        w[9359 + 15] = 10;
        w[9381 + 15] = 10;
        ElephantMotion.reset(w, 100);
        assertEquals(0, ElephantMotion.shift(ElephantMotion.seen, w, 100, 15, 7, 0));
        w[9359 + 15] = 11;
        ElephantMotion.observe(w, 101);
        assertEquals(-22, ElephantMotion.shift(ElephantMotion.seen, w, 101, 15, 7, 0));
        assertEquals(-22 * 4 / 7, ElephantMotion.shift(ElephantMotion.seen, w, 104, 15, 7, 0));
        assertEquals(0, ElephantMotion.shift(ElephantMotion.seen, w, 108, 15, 7, 0));
        w[9381 + 15] = 20;
        ElephantMotion.observe(w, 110);
        assertEquals(0, ElephantMotion.shift(ElephantMotion.seen, w, 110, 15, 7, 1));
    }
}
