import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Fights, animals, growth and the opponent, through the running MIDlet. */
public class FightTest {

    /** A free cell that side 0 sees, near (x, y). */
    private static int[] near(GameCanvas g, int x, int y) {
        for (int r = 1; r < 8; r++) {
            for (int j = y - r; j <= y + r; j++) {
                for (int i = x - r; i <= x + r; i++) {
                    if (i > 0 && j > 0 && g.grid[j][i] == 0 && Emu.visible(g, i, j)) {
                        return new int[] { i, j };
                    }
                }
            }
        }
        throw new AssertionError("no room");
    }

    /** Everyone on screen sent at an enemy fights it: it dies, is counted, lies, then its slot is free. */
    @Test
    public void theBeatenDieAndTheirSlotsAreFreed() {
        final GameCanvas g = Emu.newStage0();
        int[] at = near(g, g.world[3] + 3, g.world[101 + 3]);
        final int enemy = g.createUnit((byte) 1, (byte) at[0], (byte) at[1], (byte) 20, (byte) 0);
        PlayTest.selectAllOnScreen(g);
        Emu.fireAt(g, at[0], at[1]);
        Emu.until(new Emu.Check() {
            public boolean ok() {
                return g.world[1919 + enemy] == -1;
            }
        });
        assertEquals(1, g.sideStats[0][22]);
        Emu.until(new Emu.Check() {
            public boolean ok() {
                return g.world[1919 + enemy] == 0;
            }
        });
        assertTrue(g.grid[g.world[101 + enemy]][g.world[enemy]] != enemy);
    }

    /** A bowman shoots: the arrow flies, is drawn where it is, and takes the target's hit points. */
    @Test
    public void arrowsFlyAndHit() {
        final GameCanvas g = Emu.newStage0();
        int[] at = near(g, g.world[1] + 4, g.world[101 + 1] + 3);
        final int enemy = g.createUnit((byte) 1, (byte) at[0], (byte) at[1], (byte) 20, (byte) 0);
        final int hp = g.world[1919 + enemy];
        g.world[6565 + 1] = 2;
        Emu.fireAt(g, g.world[1], g.world[101 + 1]);
        Emu.fireAt(g, at[0], at[1]);
        Emu.until(new Emu.Check() {
            public boolean ok() {
                return g.world[5656 + 1] > 0;
            }
        });
        assertEquals(enemy, g.world[5757 + 1]);
        Emu.until(new Emu.Check() {
            public boolean ok() {
                return g.world[1919 + enemy] < hp;
            }
        });
    }

    /** An enemy house beaten to 0 comes down in dust and is gone; the razing is counted. */
    @Test
    public void aBuildingBrokenDownTurnsToDust() {
        final GameCanvas g = Emu.newStage0();
        int[] at = near(g, g.world[3] + 3, g.world[101 + 3] + 1);
        final int b = g.placeBuilding((byte) 1, 7, at[0], at[1], 0, true, -1);
        g.world[8505 + b] = 6;
        PlayTest.selectAllOnScreen(g);
        Emu.fireAt(g, at[0], at[1]);
        Emu.until(new Emu.Check() {
            public boolean ok() {
                return g.world[8505 + b] == -1;
            }
        });
        boolean dust = false;
        for (int i = 0; i < 30; i++) {
            dust |= g.buildingDust[0][i] == b;
        }
        assertTrue(dust);
        Emu.until(new Emu.Check() {
            public boolean ok() {
                return g.world[8627 + b] == 3;
            }
        });
        assertEquals(0, g.grid[g.world[8444 + b]][g.world[8383 + b]]);
        assertEquals(1, g.sideStats[0][21]);
    }

    /** Animals roam; one hunted down leaves meat that gives food. */
    @Test
    public void aHuntedAnimalLeavesMeat() {
        final GameCanvas g = Emu.newStage0();
        final int animal = 0;
        final int hx = g.world[9645 + animal];
        final int hy = g.world[9667 + animal];
        Emu.until(new Emu.Check() {
            public boolean ok() {
                return g.world[9359 + animal] != hx || g.world[9381 + animal] != hy;
            }
        });
        g.world[9513 + animal] = 3;
        Emu.speed(g, 120);
        PlayTest.selectAllOnScreen(g);
        // The animal may step away while the cursor goes to it: FIRE on it until the order takes it.
        for (int i = 0; i < 5 && g.world[4747 + 1] != GameCanvas.WILDLIFE_FIRST + animal; i++) {
            Emu.fireAt(g, g.world[9359 + animal], g.world[9381 + animal]);
        }
        Emu.speed(g, 20);
        final int[] where = new int[2];
        Emu.until(new Emu.Check() {
            public boolean ok() {
                where[0] = g.world[9359 + animal];
                where[1] = g.world[9381 + animal];
                return g.world[9513 + animal] == 0;
            }
        });
        int cell = g.grid[where[1]][where[0]];
        assertTrue(cell <= -61 && cell >= -110);
        assertEquals(6, g.world[9833 + (-61 - cell)]);
        assertEquals(1, g.sideStats[0][23]);
    }

    /** A child grows up into the work; a woman with a home has a child when the houses have room. */
    @Test
    public void childrenGrowUpAndAreBorn() {
        final GameCanvas g = Emu.newStage0();
        final int child = 4;
        g.world[1414 + child] = 11;
        Emu.until(new Emu.Check() {
            public boolean ok() {
                return g.world[1414 + child] == 12;
            }
        });
        assertEquals(69, g.world[2828 + child]);
        assertTrue(g.world[1919 + child] >= 30);
        int[] at = near(g, 12, 12);
        g.placeBuilding((byte) 0, 2, at[0], at[1], 0, true, -1);
        final int people = g.sideStats[0][11];
        Emu.until(new Emu.Check() {
            public boolean ok() {
                return g.sideStats[0][11] > people;
            }
        });
        int born = 0;
        for (int u = 1; u <= 50; u++) {
            born = g.world[1919 + u] > 0 && g.world[1414 + u] == 0 ? u : born;
        }
        assertTrue(born > 0 && g.world[3434 + born] > 0);
    }

    /** When the chief dies, the prompt asks for a new one; the one picked twice becomes chief. */
    @Test
    public void aDeadChiefIsFollowedByOneThePlayerPicks() {
        final GameCanvas g = Emu.newStage0();
        g.killUnit((byte) 1);
        Emu.until(new Emu.Check() {
            public boolean ok() {
                return g.screen == 20;
            }
        });
        assertEquals(30, g.messageId);
        assertTrue(g.pickingChief);
        Emu.fire(g);
        int pick = -g.listItems[g.listCursor];
        Emu.fire(g);
        Emu.fire(g);
        assertEquals(pick, g.sideStats[0][17]);
        assertTrue(!g.pickingChief);
    }

    /** In a skirmish side 1 gathers and builds, and sends its warriors against side 0 when its time comes. */
    @Test
    public void theOpponentGathersBuildsAndAttacks() {
        final GameCanvas g = Emu.skirmish();
        Emu.speed(g, 10);
        Emu.until(new Emu.Check() {
            public boolean ok() {
                boolean site = false;
                for (int b = 31; b <= 60; b++) {
                    site |= g.world[8505 + b] > 0 && g.world[8749 + b] >= 12 && g.world[8749 + b] <= 19;
                }
                return site;
            }
        });
        final int stock = g.sideStats[1][0] + g.sideStats[1][1];
        Emu.until(new Emu.Check() {
            public boolean ok() {
                return g.sideStats[1][0] + g.sideStats[1][1] > stock;
            }
        });
        for (int i = 0; i < 4; i++) {
            g.createUnit((byte) 1, (byte) (g.world[8383 + 31] + i), (byte) (g.world[8444 + 31] - 2), (byte) 20, (byte) 0);
        }
        g.data.nextWave = g.gameTick;
        Emu.until(new Emu.Check() {
            public boolean ok() {
                for (int u = 51; u <= 100; u++) {
                    int v = g.world[4747 + u];
                    if (g.world[1919 + u] > 0 && g.world[6161 + u] == 4 && (v >= -30 && v <= -1 || v >= 1 && v <= 50)) {
                        return true;
                    }
                }
                return false;
            }
        });
    }
}
