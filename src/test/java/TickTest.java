import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The world's tick on stage 0, through the running MIDlet: walking, gathering, building, upgrades, fog. */
public class TickTest {

    /** The top-left cell of a free, visible w x h area near (x, y), as a placement needs. */
    private static int[] area(class_3 g, int x, int y, int w, int h) {
        for (int r = 0; r < 8; r++) {
            for (int j = y - r; j <= y + r; j++) {
                for (int i = x - r; i <= x + r; i++) {
                    boolean ok = true;
                    for (int b = j - 1; b <= j + h; b++) {
                        for (int a = i - 1; a <= i + w; a++) {
                            ok &= a > 0 && b > 0 && g.field_406[b][a] == 0 && Emu.visible(g, a, b);
                        }
                    }
                    if (ok) {
                        return new int[] { i, j };
                    }
                }
            }
        }
        throw new AssertionError("no room");
    }

    /** Back to play with no list open and nothing selected. */
    private static void plain(class_3 g) {
        for (int i = 0; i < 3 && (g.field_349 != 0 || g.field_367 != -1 || g.field_320 != 0); i++) {
            Emu.key(g, -7);
        }
        assertEquals(28, g.field_435);
    }

    /** A house placed from the command list's build list near the people, with unit 3 sent to build it; its id. */
    private static int houseSite(class_3 g) {
        int[] at = area(g, 11, 11, 2, 2);
        Emu.key(g, -6);
        Emu.pick(g, 10);
        Emu.pick(g, 2);
        // The cursor is the footprint's bottom-right cell.
        Emu.fireAt(g, at[0] + 1, at[1] + 1);
        int site = -g.field_406[at[1]][at[0]];
        plain(g);
        Emu.fireAt(g, g.field_410[3], g.field_410[101 + 3]);
        Emu.fireAt(g, at[0], at[1]);
        return site;
    }

    /** The first own map object of the kind (1 tree, 3 bush) nearest to unit u. */
    private static int object(class_3 g, int kind, int u) {
        int best = -1;
        for (int m = 0; m < 50; m++) {
            if (g.field_410[9833 + m] == kind && (best < 0 || Math.abs(g.field_410[9733 + m] - g.field_410[u])
                    + Math.abs(g.field_410[9783 + m] - g.field_410[101 + u]) < Math.abs(g.field_410[9733 + best]
                    - g.field_410[u]) + Math.abs(g.field_410[9783 + best] - g.field_410[101 + u]))) {
                best = m;
            }
        }
        return best;
    }

    /** A unit sent past the chief's hut walks around it to the cell, and what it passes is revealed. */
    @Test
    public void walksAroundTheHutAndRevealsTheWay() {
        final class_3 g = Emu.newStage0();
        final int u = 1;
        final int hx = g.field_410[8383 + 1];
        final int hy = g.field_410[8444 + 1];
        final int tx = hx + 1;
        final int ty = hy - 2;
        assertEquals(0, g.field_406[ty][tx]);
        Emu.fireAt(g, g.field_410[u], g.field_410[101 + u]);
        Emu.fireAt(g, tx, ty);
        final boolean[] inside = new boolean[1];
        Emu.until(new Emu.Check() {
            public boolean ok() {
                int x = g.field_410[u];
                int y = g.field_410[101 + u];
                inside[0] |= x >= hx && x < hx + 3 && y >= hy && y < hy + 2;
                return x == tx && y == ty && g.field_410[6161 + u] == 0;
            }
        });
        assertFalse(inside[0]);
        assertTrue(Emu.visible(g, tx, ty - 3));
    }

    /** A unit sent to a bush gathers it and the food in the top bar rises. */
    @Test
    public void gathersAndTheStockRises() {
        final class_3 g = Emu.newStage0();
        final int food = g.field_409[0][0];
        int m = object(g, 3, 2);
        Emu.fireAt(g, g.field_410[2], g.field_410[101 + 2]);
        Emu.fireAt(g, g.field_410[9733 + m], g.field_410[9783 + m]);
        Emu.until(new Emu.Check() {
            public boolean ok() {
                return g.field_409[0][0] > food;
            }
        });
        assertEquals(3, g.field_410[6161 + 2]);
    }

    /** A house placed from the build list is built by a unit sent to it and raises the room by 4. */
    @Test
    public void aSiteBecomesAHouseThatRaisesTheRoom() {
        final class_3 g = Emu.newStage0();
        int room = g.field_409[0][16];
        int wood = g.field_409[0][1];
        final int site = houseSite(g);
        assertEquals(14, g.field_410[8749 + site]);
        assertEquals(wood - 15, g.field_409[0][1]);
        Emu.until(new Emu.Check() {
            public boolean ok() {
                return g.field_410[8749 + site] == 2;
            }
        });
        assertEquals(room + 4, g.field_409[0][16]);
        assertEquals(g.field_410[8566 + site], g.field_410[8505 + site]);
    }

    /** A game saved while a site is built loads back with the site, its builder and its register, and plays on. */
    @Test
    public void aLoadedGamePlaysOnFromTheSavedState() {
        final class_3 g = Emu.newStage0();
        final int site = houseSite(g);
        plain(g);
        Emu.until(new Emu.Check() {
            public boolean ok() {
                return g.field_410[8505 + site] >= 10;
            }
        });
        Emu.key(g, -7);
        Emu.choose(g, 7);
        Emu.screen(g, 21, 10000);
        final int saved = g.field_410[8505 + site];
        Emu.fire(g);
        Emu.choose(g, 6);
        Emu.until(new Emu.Check() {
            public boolean ok() {
                return g.field_410[8505 + site] > saved + 4;
            }
        });
        Emu.key(g, -7);
        Emu.choose(g, 8);
        Emu.fire(g);
        Emu.play(g, 60000);
        assertTrue(Math.abs(g.field_410[8505 + site] - saved) <= 1);
        assertEquals(site, g.field_271.sites[0][0]);
        assertEquals(22, g.field_410[2828 + 3]);
        Emu.until(new Emu.Check() {
            public boolean ok() {
                return g.field_410[8749 + site] == 2;
            }
        });
    }

    /** An upgrade and a repair started from the house's list are finished by a unit sent to it. */
    @Test
    public void anUpgradeAndARepairFinish() {
        final class_3 g = Emu.newStage0();
        final int house = 2;
        int x = g.field_410[8383 + house];
        int y = g.field_410[8444 + house];
        Emu.fireAt(g, x, y);
        Emu.pick(g, 16);
        assertEquals(1, g.field_410[8627 + house]);
        Emu.fireAt(g, g.field_410[1], g.field_410[101 + 1]);
        Emu.fireAt(g, x, y);
        Emu.until(new Emu.Check() {
            public boolean ok() {
                return g.field_410[9115 + house] == 2 && g.field_410[8627 + house] == 0;
            }
        });
        assertEquals(g.field_410[8566 + house], g.field_410[8505 + house]);
        g.field_410[8505 + house] -= 20;
        plain(g);
        Emu.fireAt(g, x, y);
        Emu.pick(g, 26);
        Emu.fireAt(g, g.field_410[1], g.field_410[101 + 1]);
        Emu.fireAt(g, x, y);
        Emu.until(new Emu.Check() {
            public boolean ok() {
                return g.field_410[8627 + house] == 0 && g.field_410[8505 + house] == g.field_410[8566 + house];
            }
        });
    }

    /** A unit sent into the middle of a pond stops on its shore; a disobedient one refuses; the game goes on. */
    @Test
    public void unreachableAndRefusedOrdersLeaveTheGameRunning() {
        final class_3 g = Emu.newStage0();
        final int u = 1;
        int px = 0;
        int py = 0;
        for (int y = 1; y < g.field_400 - 1 && px == 0; y++) {
            for (int x = 1; x < g.field_399 - 1 && px == 0; x++) {
                boolean enclosed = true;
                for (int j = -1; j <= 1; j++) {
                    for (int i = -1; i <= 1; i++) {
                        enclosed &= g.field_406[y + j][x + i] == -126;
                    }
                }
                if (enclosed) {
                    px = x;
                    py = y;
                }
            }
        }
        Emu.fireAt(g, g.field_410[u], g.field_410[101 + u]);
        Emu.fireAt(g, px, py);
        final int x0 = px;
        final int y0 = py;
        Emu.until(new Emu.Check() {
            public boolean ok() {
                return g.field_410[6161 + u] == 0 && Math.max(Math.abs(g.field_410[u] - x0), Math.abs(g.field_410[101 + u] - y0)) == 2;
            }
        });
        plain(g);
        g.field_410[505 + 3] = 5;
        int x = g.field_410[3];
        Emu.fireAt(g, x, g.field_410[101 + 3]);
        Emu.fireAt(g, x + 3, g.field_410[101 + 3] + 2);
        assertEquals(12, g.field_410[3333 + 3]);
        final int tick = g.field_274;
        Emu.until(new Emu.Check() {
            public boolean ok() {
                return g.field_274 > tick + 20;
            }
        });
        assertEquals(x, g.field_410[3]);
        assertEquals(-1, g.field_410[3333 + 3]);
    }

    /** The chief's hut asks for woodcutters: idle adults take the job and fell trees for the stock. */
    @Test
    public void jobsAskedByTheChiefsHutAreTakenUp() {
        final class_3 g = Emu.newStage0();
        final int wood = g.field_409[0][1];
        Emu.fireAt(g, g.field_410[8383 + 1], g.field_410[8444 + 1]);
        while (g.field_554[g.field_543] != 1) {
            Emu.key(g, -4);
        }
        for (int i = 0; i < 4 && g.field_419[0][0][1] < 2; i++) {
            Emu.key(g, -1);
        }
        plain(g);
        assertEquals(2, g.field_419[0][0][1]);
        Emu.until(new Emu.Check() {
            public boolean ok() {
                return g.field_409[0][1] > wood;
            }
        });
        int woodcutters = 0;
        for (int u = 1; u <= 50; u++) {
            woodcutters += g.field_410[1919 + u] > 0 && g.field_410[6464 + u] == 1 ? 1 : 0;
        }
        assertEquals(2, woodcutters);
    }
}
