/*
 * Drives the campaign and skirmish starts through the home menu and checks a loaded stage against
 * the game's own tables and the /ma resource: terrain decoded cell by cell, then each placement
 * found in the grid and world arrays.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;

public class StageTest {

    private static int table(GameCanvas g, int n, int i) {
        return g.tables[g.tableStart[n] + i];
    }

    /** New campaign: difficulty, the tutorial question, the briefing pages, then play on stage 0. */
    @Test
    public void newCampaignBriefsThenPlaysStage0() {
        Emu.fresh();
        GameCanvas g = Emu.home();
        Emu.choose(g, 0);
        Emu.choose(g, 12);
        assertEquals(13, g.screen);
        Emu.fire(g);
        assertEquals(16, g.screen);
        assertEquals(60, g.messageId);
        Emu.fire(g);
        // The wait reads the screen through the booted MIDlet's game, and the briefing screen 18
        // only arrives after a delay.
        Emu.waitFor(new Emu.Check() {
            public boolean ok() {
                return Emu.boot().game.screen == 18;
            }
        }, 10000);
        assertEquals(71, g.messageId);
        Emu.fire(g);
        assertEquals(1, g.currentStep);
        assertEquals(72, g.messageId);
        Emu.fire(g);
        Emu.play(g, 10000);
        assertEquals(0, g.stage);
        assertEquals(1, g.tutorial);
    }

    /** The stage's map is the one /ma holds, and each side stands where table 250 + stage puts it. */
    @Test
    public void mapAndPlacementFollowTheData() throws Exception {
        GameCanvas g = Emu.stage0();
        int w = table(g, 149, 0);
        int h = table(g, 149, 1);
        // readFully throws if /ma holds fewer bytes than this, so a shorter resource fails the
        // test.
        byte[] ma = new byte[60458];
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/ma"));
        in.readFully(ma);
        in.close();
        int at = g.mapOffsets[table(g, 248, 0)];
        // Starting run at 10 lets the first cell read a byte whenever scheme 0's run length in
        // table 197 is at most 10.
        int run = 10;
        int scheme = 0;
        int tile = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // A byte is read only once the run reaches table 197's length for the current
                // scheme; otherwise the tile repeats.
                if (run >= table(g, 197, scheme)) {
                    tile = ma[at++] & 255;
                    // A byte of 250 or more switches schemes and restarts the run. For example,
                    // 252 gives scheme 2, and the tile becomes table 197's entry 8.
                    if (tile >= 250) {
                        scheme = tile - 250;
                        run = 0;
                        tile = table(g, 197, 6 + scheme) & 255;
                    }
                }
                run++;
                int got = g.terrain[y][x] & 255;
                // Plain ground (up to 8) is stored with 0..2 added.
                assertTrue(x + "," + y + " " + tile + " " + got, tile <= 8 ? got - tile >= 0 && got - tile <= 2 : got == tile);
            }
        }
        // Table 250 is laid out in columns of n entries each: code, type, x, y, then the extra
        // column checked at 4n.
        int n = table(g, 262, 0);
        int base = g.tableStart[250];
        for (int i = 0; i < n; i++) {
            int code = g.tables[base + i];
            int type = g.tables[base + n + i];
            int x = g.tables[base + 2 * n + i];
            int y = g.tables[base + 3 * n + i];
            int cell = g.grid[y][x];
            if (type >= 0) {
                assertTrue(cell < 0 && cell >= -60);
                assertEquals(type, g.world[8749 - cell]);
                // For building slots -1..-30 this gives 0, and for -31..-60 it gives 1. For
                // example, cell -31 gives 30/30 = 1.
                assertEquals(code, (-cell - 1) / 30);
            } else if (type == -1) {
                assertTrue(cell > 0 && cell <= 100);
                // Units 1..50 give 0 and units 51..100 give 1, which matches the code's low bit.
                assertEquals(code & 1, (cell - 1) / 50);
                assertEquals(g.tables[base + 4 * n + i], g.world[1414 + cell]);
            } else {
                // An animal (type -2): one of the 22 animal slots has its home there (it roams).
                boolean found = false;
                for (int a = 0; a < 22; a++) {
                    found |= g.world[9513 + a] > 0 && g.world[9645 + a] == x && g.world[9667 + a] == y;
                }
                assertTrue(found);
            }
        }
    }

    /** Once later stages are unlocked, the stage list offers them and the chosen one starts. */
    @Test
    public void laterCampaignStageOnceUnlocked() {
        Emu.fresh();
        GameCanvas g = Emu.home();
        // The unlock code.
        Emu.cheat(g, 114);
        Emu.choose(g, 0);
        Emu.choose(g, 12);
        Emu.fire(g);
        assertEquals(8, g.screen);
        assertEquals(5, g.menuItemCount);
        // Up to eight FIREs pass the pages shown before play, stopping once screenState is 1.
        Emu.choose(g, 29);
        for (int i = 0; i < 8 && g.screenState != 1; i++) {
            Emu.fire(g);
        }
        Emu.play(g, 10000);
        assertEquals(5, g.stage);
    }

    /** A skirmish map from screen 9 starts play at once, without a briefing. */
    @Test
    public void skirmishStartsFromTheMapList() {
        Emu.fresh();
        final GameCanvas g = Emu.home();
        Emu.choose(g, 0);
        Emu.choose(g, 13);
        Emu.fire(g);
        assertEquals(9, g.screen);
        assertEquals(10, g.menuItemCount);
        Emu.fire(g);
        Emu.play(g, 10000);
        assertEquals(7, g.stage);
        // Stage 0's width is read at index 0 of table 149, and stage 7's is checked at index 14.
        assertEquals(table(g, 149, 14), g.mapWidth);
    }
}
