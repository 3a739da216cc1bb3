import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The world's tick on stage 0, through the running MIDlet: walking, gathering, building, upgrades, fog. */
public class TickTest {

    /** The top-left cell of a free, visible w x h area near (x, y), as a placement needs. */
    private static int[] area(GameCanvas g, int x, int y, int w, int h) {
        for (int r = 0; r < 8; r++) {
            for (int j = y - r; j <= y + r; j++) {
                for (int i = x - r; i <= x + r; i++) {
                    boolean ok = true;
                    for (int b = j - 1; b <= j + h; b++) {
                        for (int a = i - 1; a <= i + w; a++) {
                            ok &= a > 0 && b > 0 && g.grid[b][a] == 0 && Emu.visible(g, a, b);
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
    private static void plain(GameCanvas g) {
        for (int i = 0; i < 3 && (g.playState != 0 || g.activeGroup != -1 || g.selectedUnit != 0); i++) {
            Emu.key(g, -7);
        }
        assertEquals(28, g.screen);
    }

    /** A house placed from the command list's build list near the people, with unit 3 sent to build it; its id. */
    private static int houseSite(GameCanvas g) {
        int[] at = area(g, 11, 11, 2, 2);
        Emu.key(g, -6);
        Emu.pick(g, 10);
        Emu.pick(g, 2);
        // The cursor is the footprint's bottom-right cell.
        Emu.fireAt(g, at[0] + 1, at[1] + 1);
        int site = -g.grid[at[1]][at[0]];
        plain(g);
        Emu.fireAt(g, g.world[3], g.world[101 + 3]);
        Emu.fireAt(g, at[0], at[1]);
        return site;
    }

    /** The first own map object of the kind (1 tree, 3 bush) nearest to unit u. */
    private static int object(GameCanvas g, int kind, int u) {
        int best = -1;
        for (int m = 0; m < 50; m++) {
            if (g.world[9833 + m] == kind && (best < 0 || Math.abs(g.world[9733 + m] - g.world[u])
                    + Math.abs(g.world[9783 + m] - g.world[101 + u]) < Math.abs(g.world[9733 + best]
                    - g.world[u]) + Math.abs(g.world[9783 + best] - g.world[101 + u]))) {
                best = m;
            }
        }
        return best;
    }

    /** A unit sent past the chief's hut walks around it to the cell, and what it passes is revealed. */
    @Test
    public void walksAroundTheHutAndRevealsTheWay() {
        final GameCanvas g = Emu.newStage0();
        final int u = 1;
        final int hx = g.world[8383 + 1];
        final int hy = g.world[8444 + 1];
        final int tx = hx + 1;
        final int ty = hy - 2;
        assertEquals(0, g.grid[ty][tx]);
        Emu.fireAt(g, g.world[u], g.world[101 + u]);
        Emu.fireAt(g, tx, ty);
        final boolean[] inside = new boolean[1];
        Emu.until(new Emu.Check() {
            public boolean ok() {
                int x = g.world[u];
                int y = g.world[101 + u];
                inside[0] |= x >= hx && x < hx + 3 && y >= hy && y < hy + 2;
                return x == tx && y == ty && g.world[6161 + u] == 0;
            }
        });
        assertFalse(inside[0]);
        assertTrue(Emu.visible(g, tx, ty - 3));
    }

    /** A unit sent to a bush gathers it and the food in the top bar rises. */
    @Test
    public void gathersAndTheStockRises() {
        final GameCanvas g = Emu.newStage0();
        final int food = g.sideStats[0][0];
        int m = object(g, 3, 2);
        Emu.fireAt(g, g.world[2], g.world[101 + 2]);
        Emu.fireAt(g, g.world[9733 + m], g.world[9783 + m]);
        Emu.until(new Emu.Check() {
            public boolean ok() {
                return g.sideStats[0][0] > food;
            }
        });
        assertEquals(3, g.world[6161 + 2]);
    }

    /** A house placed from the build list is built by a unit sent to it and raises the room by 4. */
    @Test
    public void aSiteBecomesAHouseThatRaisesTheRoom() {
        final GameCanvas g = Emu.newStage0();
        int room = g.sideStats[0][16];
        int wood = g.sideStats[0][1];
        final int site = houseSite(g);
        assertEquals(14, g.world[8749 + site]);
        assertEquals(wood - 15, g.sideStats[0][1]);
        Emu.until(new Emu.Check() {
            public boolean ok() {
                return g.world[8749 + site] == 2;
            }
        });
        assertEquals(room + 4, g.sideStats[0][16]);
        assertEquals(g.world[8566 + site], g.world[8505 + site]);
    }

    /** A game saved while a site is built loads back with the site, its builder and its register, and plays on. */
    @Test
    public void aLoadedGamePlaysOnFromTheSavedState() {
        final GameCanvas g = Emu.newStage0();
        final int site = houseSite(g);
        plain(g);
        Emu.until(new Emu.Check() {
            public boolean ok() {
                return g.world[8505 + site] >= 10;
            }
        });
        Emu.key(g, -7);
        Emu.choose(g, 7);
        Emu.screen(g, 21, 10000);
        final int saved = g.world[8505 + site];
        Emu.fire(g);
        Emu.choose(g, 6);
        Emu.until(new Emu.Check() {
            public boolean ok() {
                return g.world[8505 + site] > saved + 4;
            }
        });
        Emu.key(g, -7);
        Emu.choose(g, 8);
        Emu.fire(g);
        Emu.play(g, 60000);
        assertTrue(Math.abs(g.world[8505 + site] - saved) <= 1);
        assertEquals(site, g.data.sites[0][0]);
        assertEquals(22, g.world[2828 + 3]);
        Emu.until(new Emu.Check() {
            public boolean ok() {
                return g.world[8749 + site] == 2;
            }
        });
    }

    /** An upgrade and a repair started from the house's list are finished by a unit sent to it. */
    @Test
    public void anUpgradeAndARepairFinish() {
        final GameCanvas g = Emu.newStage0();
        final int house = 2;
        int x = g.world[8383 + house];
        int y = g.world[8444 + house];
        Emu.fireAt(g, x, y);
        Emu.pick(g, 16);
        assertEquals(1, g.world[8627 + house]);
        Emu.fireAt(g, g.world[1], g.world[101 + 1]);
        Emu.fireAt(g, x, y);
        Emu.until(new Emu.Check() {
            public boolean ok() {
                return g.world[9115 + house] == 2 && g.world[8627 + house] == 0;
            }
        });
        assertEquals(g.world[8566 + house], g.world[8505 + house]);
        g.world[8505 + house] -= 20;
        plain(g);
        Emu.fireAt(g, x, y);
        Emu.pick(g, 26);
        Emu.fireAt(g, g.world[1], g.world[101 + 1]);
        Emu.fireAt(g, x, y);
        Emu.until(new Emu.Check() {
            public boolean ok() {
                return g.world[8627 + house] == 0 && g.world[8505 + house] == g.world[8566 + house];
            }
        });
    }

    /** A unit sent into the middle of a pond stops on its shore; a disobedient one refuses; the game goes on. */
    @Test
    public void unreachableAndRefusedOrdersLeaveTheGameRunning() {
        final GameCanvas g = Emu.newStage0();
        final int u = 1;
        int px = 0;
        int py = 0;
        for (int y = 1; y < g.mapHeight - 1 && px == 0; y++) {
            for (int x = 1; x < g.mapWidth - 1 && px == 0; x++) {
                boolean enclosed = true;
                for (int j = -1; j <= 1; j++) {
                    for (int i = -1; i <= 1; i++) {
                        enclosed &= g.grid[y + j][x + i] == -126;
                    }
                }
                if (enclosed) {
                    px = x;
                    py = y;
                }
            }
        }
        Emu.fireAt(g, g.world[u], g.world[101 + u]);
        Emu.fireAt(g, px, py);
        final int x0 = px;
        final int y0 = py;
        Emu.until(new Emu.Check() {
            public boolean ok() {
                return g.world[6161 + u] == 0 && Math.max(Math.abs(g.world[u] - x0), Math.abs(g.world[101 + u] - y0)) == 2;
            }
        });
        plain(g);
        g.world[505 + 3] = 5;
        int x = g.world[3];
        Emu.fireAt(g, x, g.world[101 + 3]);
        Emu.fireAt(g, x + 3, g.world[101 + 3] + 2);
        assertEquals(12, g.world[3333 + 3]);
        final int tick = g.gameTick;
        Emu.until(new Emu.Check() {
            public boolean ok() {
                return g.gameTick > tick + 20;
            }
        });
        assertEquals(x, g.world[3]);
        assertEquals(-1, g.world[3333 + 3]);
    }

    /** The chief's hut asks for woodcutters: idle adults take the job and fell trees for the stock. */
    @Test
    public void jobsAskedByTheChiefsHutAreTakenUp() {
        final GameCanvas g = Emu.newStage0();
        final int wood = g.sideStats[0][1];
        Emu.fireAt(g, g.world[8383 + 1], g.world[8444 + 1]);
        while (g.listItems[g.listCursor] != 1) {
            Emu.key(g, -4);
        }
        for (int i = 0; i < 4 && g.hutJobs[0][0][1] < 2; i++) {
            Emu.key(g, -1);
        }
        plain(g);
        assertEquals(2, g.hutJobs[0][0][1]);
        Emu.until(new Emu.Check() {
            public boolean ok() {
                return g.sideStats[0][1] > wood;
            }
        });
        int woodcutters = 0;
        for (int u = 1; u <= 50; u++) {
            woodcutters += g.world[1919 + u] > 0 && g.world[6464 + u] == 1 ? 1 : 0;
        }
        assertEquals(2, woodcutters);
    }
}
