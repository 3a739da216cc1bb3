import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;

public class StageTest {

    private static int table(class_3 g, int n, int i) {
        return g.field_292[g.field_293[n] + i];
    }

    /** New campaign: difficulty, the tutorial question, the briefing pages, then play on stage 0. */
    @Test
    public void newCampaignBriefsThenPlaysStage0() {
        Emu.fresh();
        class_3 g = Emu.home();
        Emu.choose(g, 0);
        Emu.choose(g, 12);
        assertEquals(13, g.field_435);
        Emu.fire(g);
        assertEquals(16, g.field_435);
        assertEquals(60, g.field_329);
        Emu.fire(g);
        Emu.waitFor(new Emu.Check() {
            public boolean ok() {
                return Emu.boot().game.field_435 == 18;
            }
        }, 10000);
        assertEquals(71, g.field_329);
        Emu.fire(g);
        assertEquals(1, g.field_522);
        assertEquals(72, g.field_329);
        Emu.fire(g);
        Emu.play(g, 10000);
        assertEquals(0, g.field_339);
        assertEquals(1, g.field_338);
    }

    /** The stage's map is the one /ma holds, and each side stands where table 250 + stage puts it. */
    @Test
    public void mapAndPlacementFollowTheData() throws Exception {
        class_3 g = Emu.stage0();
        int w = table(g, 149, 0);
        int h = table(g, 149, 1);
        byte[] ma = new byte[60458];
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/ma"));
        in.readFully(ma);
        in.close();
        int at = g.field_568[table(g, 248, 0)];
        int run = 10;
        int scheme = 0;
        int tile = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (run >= table(g, 197, scheme)) {
                    tile = ma[at++] & 255;
                    if (tile >= 250) {
                        scheme = tile - 250;
                        run = 0;
                        tile = table(g, 197, 6 + scheme) & 255;
                    }
                }
                run++;
                int got = g.field_405[y][x] & 255;
                // Plain ground (up to 8) is stored with 0..2 added.
                assertTrue(x + "," + y + " " + tile + " " + got, tile <= 8 ? got - tile >= 0 && got - tile <= 2 : got == tile);
            }
        }
        int n = table(g, 262, 0);
        int base = g.field_293[250];
        for (int i = 0; i < n; i++) {
            int code = g.field_292[base + i];
            int type = g.field_292[base + n + i];
            int x = g.field_292[base + 2 * n + i];
            int y = g.field_292[base + 3 * n + i];
            int cell = g.field_406[y][x];
            if (type >= 0) {
                assertTrue(cell < 0 && cell >= -60);
                assertEquals(type, g.field_410[8749 - cell]);
                assertEquals(code, (-cell - 1) / 30);
            } else if (type == -1) {
                assertTrue(cell > 0 && cell <= 100);
                assertEquals(code & 1, (cell - 1) / 50);
                assertEquals(g.field_292[base + 4 * n + i], g.field_410[1414 + cell]);
            } else {
                // An animal (type -2): one of the 22 animal slots has its home there (it roams).
                boolean found = false;
                for (int a = 0; a < 22; a++) {
                    found |= g.field_410[9513 + a] > 0 && g.field_410[9645 + a] == x && g.field_410[9667 + a] == y;
                }
                assertTrue(found);
            }
        }
    }

    /** Once later stages are unlocked, the stage list offers them and the chosen one starts. */
    @Test
    public void laterCampaignStageOnceUnlocked() {
        Emu.fresh();
        class_3 g = Emu.home();
        // The unlock code.
        Emu.cheat(g, 114);
        Emu.choose(g, 0);
        Emu.choose(g, 12);
        Emu.fire(g);
        assertEquals(8, g.field_435);
        assertEquals(5, g.field_440);
        Emu.choose(g, 29);
        for (int i = 0; i < 8 && g.field_344 != 1; i++) {
            Emu.fire(g);
        }
        Emu.play(g, 10000);
        assertEquals(5, g.field_339);
    }

    /** A skirmish map from screen 9 starts play at once, without a briefing. */
    @Test
    public void skirmishStartsFromTheMapList() {
        Emu.fresh();
        final class_3 g = Emu.home();
        Emu.choose(g, 0);
        Emu.choose(g, 13);
        Emu.fire(g);
        assertEquals(9, g.field_435);
        assertEquals(10, g.field_440);
        Emu.fire(g);
        Emu.play(g, 10000);
        assertEquals(7, g.field_339);
        assertEquals(table(g, 149, 14), g.field_399);
    }
}
