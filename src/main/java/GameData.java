/**
 * The game data and simulation core that GameCanvas drives (GameCanvas.data).
 */
public final class GameData {

    GameCanvas game;

    byte[][][] unitPaths;
    byte[][][] animalPaths;
    byte[][][] sprites;
    byte[][] labels;
    byte[] cursorA;
    byte[] cursorB;
    byte[] cursorC;
    byte[] cursorD;
    byte[][][] cursorE;
    byte[] cursorF;
    byte[][][] cursorG;
    byte[] cursorH;
    byte[][] field_102;
    boolean[] cursorJ;
    byte[][] cursorK;
    short[] cursorL;
    byte[] cursorM;
    byte[][] cursorN;
    byte[][] sites;
    byte[][] upgrades;
    byte[] field_245;
    byte[] cursorR;

    byte objective;
    byte objectiveSlot;
    byte[] field_138;
    int extraDistance;
    int param;
    int objectiveStart;
    int table219Row;
    byte field_203;
    byte objectiveCounter;
    byte field_240;
    byte field_241;
    byte field_247;
    byte field_248;
    byte field_251;
    int nextWave;
    int markVisible;

    GameData() {
        // field_138 is indexed by a byte of table 292, so 0..127; GameCanvas does not allocate it.
        field_138 = new byte[128];
    }

    void init(GameCanvas game) {
        this.game = game;
    }

    /**
     * Per-map reset, run at the end of GameCanvas.resetStage (a new map, or before a save is read). The
     * arrays whose meaning belongs to the simulation tick (paths, labels, sprites, cursor*) are left
     * to that code.
     */
    void resetMap() {
        // A campaign stage's objective (stage + 1) is pending (50 = 49 + 1): endSequence starts it
        // when the briefing phase ends. Skirmishes have none. The opponent's first attack is
        // timed anew.
        objective = (byte) (game.stage < 7 ? 50 + game.stage : 0);
        objectiveSlot = 0;
        objectiveStart = 0;
        objectiveCounter = 0;
        field_203 = 0;
        for (int i = 0; i < field_138.length; i++) {
            field_138[i] = 0;
        }
        extraDistance = 0;
        param = 0;
        // The saved block describes the old map's game (sites and upgrades hold building ids).
        clear(field_102);
        clear(sites);
        clear(upgrades);
        for (int i = 0; i < field_245.length; i++) {
            field_245[i] = 0;
        }
        field_240 = 0;
        field_241 = 0;
        field_247 = 0;
        field_248 = 0;
        field_251 = 0;
        nextWave = 0;
        // The map's row of table 219, as enterNextStage sets it on a sub-map switch.
        table219Row = game.tableStart[219] + game.stage * 4;
        // The highest level of each kind (addBuildingOrders offers an upgrade below it): the levels whose
        // hit points table 138 gives (rows 7..9).
        for (int kind = 0; kind < game.maxLevels.length; kind++) {
            byte levels = 0;
            while (levels < 3 && table(138, (7 + levels) * 26 + kind) > 0) {
                levels++;
            }
            game.maxLevels[kind] = levels;
        }
    }

    // ---- the tick ----

    // Breadth-first search buffers over the 112 x 112 grid: the cell a cell was reached from.
    private final short[] from = new short[112 * 112];
    private final short[] queue = new short[112 * 112];

    /**
     * One tick of the world, run by GameCanvas.worldTick: every unit on the map or in a building,
     * every building's work, the sides' jobs and rallies, then what each side sees.
     */
    void tick() {
        byte[] d = game.world;
        V2Runtime.beforeResources(d);
        for (int u = 1; u <= 100; u++) {
            if (d[1919 + u] > 0) {
                if (d[4646 + u] >= 0) {
                    inside(u);
                } else if (game.grid[d[101 + u]][d[u]] == u) {
                    onMap(u);
                }
            } else if (d[1919 + u] < 0) {
                corpse(u);
            }
            if (d[5656 + u] > 0) {
                flight(u);
            }
        }
        for (int b = 1; b <= 60; b++) {
            if (d[8505 + b] > 0) {
                building(b);
            }
        }
        for (int a = 0; a < 22; a++) {
            if (d[9513 + a] > 0 && original(a)) {
                animal(a);
            }
        }
        for (int s = 0; s < 2; s++) {
            if ((game.gameTick & 15) == s) {
                jobs(s);
            }
            if ((game.gameTick & 7) == s) {
                rally(s);
                growth(s);
            }
        }
        if ((game.gameTick & 15) == 8 && !Lockstep.aiDisabledForSide1()) {
            opponent();
        }
        chiefs();
        if ((game.gameTick & 7) == 4 && game.endTicks == 0) {
            objectives();
        }
        fog();
        links();
    }

    /** A unit on the map: its emote runs out, a step goes on, or it acts on its order. */
    private void onMap(int u) {
        byte[] d = game.world;
        // Column 2323 counts down the ticks an emote (3333) shows, 2525 those flag 8 (hurt) does.
        if (d[2323 + u] > 0 && --d[2323 + u] == 0) {
            d[3333 + u] = -1;
        }
        if (d[2525 + u] > 0 && --d[2525 + u] == 0) {
            d[7979 + u] &= ~8;
        }
        if ((d[2929 + u] & 255) <= 7 && !step(u)) {
            return;
        }
        if (d[6161 + u] == 2 && foe((u - 1) / 50, d[4747 + u])
                && !V2Runtime.refuseOrder(d, game.grid, u, game.gameTick)) {
            d[6161 + u] = 4;
        }
        if (d[6161 + u] == 4) {
            fight(u);
        } else if (d[6161 + u] == 0) {
            idle(u);
            watch(u);
        } else if (atGoal(u)) {
            arrive(u);
        } else {
            walk(u);
        }
    }

    /** Ticks of one step: table 15 by diagonal, speed (1010) less running (7777). */
    private int stepTicks(int u) {
        byte[] d = game.world;
        int speed = d[1010 + u] - d[7777 + u];
        return Math.max(1, table(15, (d[606 + u] & 1) * 9 + (speed < 0 ? 0 : speed)));
    }

    /**
     * Advances the step under way (walking sets 0..7) by one tick. In the step's first half the
     * unit stands on its cell and the cell ahead is reserved (-128); at the half it moves over,
     * and its offsets (202/303) run from the old cell's side to 0. Bit 4 of 1111 says it has
     * moved. Returns true when the step is done this tick.
     */
    private boolean step(int u) {
        byte[] d = game.world;
        int face = d[606 + u];
        int dx = table(1, face);
        int dy = table(1, 8 + face);
        int ticks = stepTicks(u);
        int p = (d[1111 + u] & 15) + 1;
        boolean moved = (d[1111 + u] & 16) != 0;
        if (!moved && p >= (ticks + 1) / 2) {
            int x = d[u];
            int y = d[101 + u];
            game.grid[y][x] = 0;
            game.grid[y + dy][x + dx] = (byte) u;
            d[u] = (byte) (x + dx);
            d[101 + u] = (byte) (y + dy);
            moved = true;
        }
        d[3030 + u] = (byte) ((d[3030 + u] + 1) & 7);
        if (p >= ticks) {
            d[1111 + u] = (byte) (d[1111 + u] & 0xE0);
            d[202 + u] = 0;
            d[303 + u] = 0;
            d[808 + u]++;
            d[2929 + u] = (byte) (d[1414 + u] < 12 ? 14 : 8);
            return true;
        }
        int f = moved ? p - ticks : p;
        d[202 + u] = (byte) (f * 22 * dx / ticks);
        d[303 + u] = (byte) (f * 16 * dy / ticks);
        d[1111 + u] = (byte) ((d[1111 + u] & 0xE0) | (moved ? 16 : 0) | p);
        return false;
    }

    /** Starts a step toward the neighbouring cell (x + dx, y + dy), which must be free. */
    private void startStep(int u, int dx, int dy) {
        byte[] d = game.world;
        d[606 + u] = (byte) face(dx, dy);
        game.grid[d[101 + u] + dy][d[u] + dx] = -128;
        // Set 0 walks an adult, set 1 a child.
        d[2929 + u] = (byte) (d[1414 + u] < 12 ? 1 : 0);
        d[1111 + u] = 0;
        step(u);
    }

    // The facing (table 1) of the step (dx, dy).
    private int face(int dx, int dy) {
        int face = 0;
        while (face < 7 && (table(1, face) != dx || table(1, 8 + face) != dy)) {
            face++;
        }
        return face;
    }

    /**
     * The place a unit is going: the rectangle of the object at its target cell (3131/3232), and
     * how near it must come: onto an empty cell, next to anything else. Returns the reach.
     */
    private int goal(int u, int[] rect) {
        byte[] d = game.world;
        int tx = d[3131 + u];
        int ty = d[3232 + u];
        int v = game.grid[ty][tx];
        if (v <= -1 && v >= -60) {
            place(v, rect);
        } else {
            rect[0] = rect[2] = tx;
            rect[1] = rect[3] = ty;
        }
        return v == 0 || v == u || v == -128 ? 0 : 1;
    }

    private final int[] rect = new int[4];

    /** How far the cell is from the rectangle, counting a diagonal step as one. */
    private static int distance(int x, int y, int[] r) {
        int dx = Math.max(Math.max(r[0] - x, x - r[2]), 0);
        int dy = Math.max(Math.max(r[1] - y, y - r[3]), 0);
        return Math.max(dx, dy);
    }

    private boolean atGoal(int u) {
        byte[] d = game.world;
        int reach = goal(u, rect);
        return distance(d[u], d[101 + u], rect) <= reach;
    }

    /**
     * Takes the next step of the unit's path, planning one when it has none for this target. A
     * cell ahead that another unit holds is waited for a few ticks (high bits of 1111), then the
     * path is planned again around the units in the way.
     */
    private void walk(int u) {
        byte[] d = game.world;
        byte[][][] path = unitPaths;
        if (d[808 + u] == 0 || path[0][u][0] != d[3131 + u] || path[1][u][0] != d[3232 + u]) {
            if (!plan(u, false)) {
                stop(u);
                return;
            }
        }
        int i = d[808 + u];
        if (i > 64 || path[0][u][i] < 0) {
            if (!plan(u, false)) {
                stop(u);
                return;
            }
            i = d[808 + u];
        }
        int dx = path[0][u][i] - d[u];
        int dy = path[1][u][i] - d[101 + u];
        if (dx < -1 || dx > 1 || dy < -1 || dy > 1 || dx == 0 && dy == 0) {
            d[808 + u] = 0;
            return;
        }
        if (game.grid[d[101 + u] + dy][d[u] + dx] == 0) {
            d[1111 + u] = (byte) (d[1111 + u] & 0x1F);
            startStep(u, dx, dy);
            return;
        }
        int wait = (d[1111 + u] >> 5 & 7) + 1;
        d[1111 + u] = (byte) ((d[1111 + u] & 0x1F) | (wait & 7) << 5);
        if (wait >= 4) {
            d[1111 + u] = (byte) (d[1111 + u] & 0x1F);
            // Around the others; when that gets no nearer, the unit stays where it is.
            if (!plan(u, true)) {
                stop(u);
            }
        }
    }

    /**
     * Plans the unit's path to its goal by a breadth-first search over the grid, in 8 directions
     * without cutting the corner of anything in the way. Units and reserved cells count as free
     * unless `around` is set. With no way to the goal, the path leads to the reachable cell
     * nearest to it. The steps go to unitPaths[0/1][unit][1..64] and the target it was
     * planned for to [0]; 808 is the next step. Returns false when no cell is nearer than the
     * unit's own.
     */
    private boolean plan(int u, boolean around) {
        byte[] d = game.world;
        byte[][] grid = game.grid;
        int w = game.mapWidth;
        int h = game.mapHeight;
        int reach = goal(u, rect);
        int start = d[101 + u] * 112 + d[u];
        for (int i = 0; i < from.length; i++) {
            from[i] = -1;
        }
        from[start] = (short) start;
        queue[0] = (short) start;
        int head = 0;
        int tail = 1;
        int best = start;
        int bestDist = distance(d[u], d[101 + u], rect);
        while (head < tail && bestDist > reach) {
            int c = queue[head++];
            int cx = c % 112;
            int cy = c / 112;
            for (int face = 0; face < 8; face++) {
                int dx = table(1, face);
                int dy = table(1, 8 + face);
                int nx = cx + dx;
                int ny = cy + dy;
                if (nx < 0 || ny < 0 || nx >= w || ny >= h || from[ny * 112 + nx] >= 0
                        || !open(grid[ny][nx], around)
                        || dx != 0 && dy != 0 && (!open(grid[cy][nx], around) || !open(grid[ny][cx], around))) {
                    continue;
                }
                int n = ny * 112 + nx;
                from[n] = (short) c;
                queue[tail++] = (short) n;
                int dist = distance(nx, ny, rect);
                if (dist < bestDist && (dist > 0 || reach == 0 || grid[ny][nx] == 0)) {
                    best = n;
                    bestDist = dist;
                }
            }
        }
        if (best == start) {
            return false;
        }
        int length = 0;
        for (int c = best; c != start; c = from[c]) {
            length++;
        }
        byte[][][] path = unitPaths;
        int c = best;
        for (int i = length; i >= 1; i--) {
            if (i <= 64) {
                path[0][u][i] = (byte) (c % 112);
                path[1][u][i] = (byte) (c / 112);
            }
            c = from[c];
        }
        if (length < 64) {
            path[0][u][length + 1] = -1;
        }
        path[0][u][0] = d[3131 + u];
        path[1][u][0] = d[3232 + u];
        d[808 + u] = 1;
        return true;
    }

    // A cell a path may cross: empty, or (unless going around them) a unit, animal or reservation.
    private static boolean open(int v, boolean around) {
        return v == 0 || !around && (v >= 1 && v <= 122 || v == -128);
    }

    /** The unit stops and stands: no order, no path, no running. */
    private void stop(int u) {
        byte[] d = game.world;
        d[6161 + u] = 0;
        d[808 + u] = 0;
        d[7777 + u] = 0;
        d[2828 + u] = (byte) (d[1414 + u] < 12 ? 17 : 69);
        d[2929 + u] = (byte) (d[1414 + u] < 12 ? 14 : 8);
    }

    /** Sends the unit to a cell for a task, as GameCanvas.orderUnit sends it for the player. */
    private void order(int u, int x, int y, int task, int mode) {
        byte[] d = game.world;
        d[3131 + u] = (byte) x;
        d[3232 + u] = (byte) y;
        d[4747 + u] = game.grid[y][x];
        d[2828 + u] = (byte) task;
        d[6161 + u] = (byte) mode;
    }

    /**
     * The unit is at its goal: it takes up the work of what stands there. A building of its own
     * side is built, upgraded or repaired (task 22), gets the load (stores; 73 unloads at the
     * workshop), gives a tool (44..49, workshop) or takes the unit in (87, or a building with
     * places); a map object with stock is gathered (20). Anything else ends the order.
     */
    private void arrive(int u) {
        byte[] d = game.world;
        int v = game.grid[d[3232 + u]][d[3131 + u]];
        int task = d[2828 + u];
        int side = (u - 1) / 50;
        if (v <= -1 && v >= -60 && (-v - 1) / 30 == side && d[8627 - v] != 3) {
            int b = -v;
            int kind = d[8749 + b];
            if (task >= 44 && task <= 49 && kind == 6) {
                equip(u, b, task - 44);
            } else if (d[3636 + u] > 0 && (task == 73 && kind == 6 || task != 22 && store(b))) {
                deposit(u, b);
            } else if (kind >= 12 && kind <= 19 || d[8627 + b] == 1 || d[8627 + b] == 2) {
                d[2828 + u] = 22;
                d[6161 + u] = 3;
                d[4747 + u] = (byte) v;
                work(u, b);
            } else if (places(kind) > 0 && task != 21) {
                enter(u, b);
            } else {
                stop(u);
            }
            return;
        }
        if (v <= -61 && v >= -110 && resource(-61 - v) > 0) {
            gather(u, -61 - v);
            return;
        }
        stop(u);
    }

    /** The stock (1 food, 2 wood, 3 stone, 4 hides) a map object gives, or 0. */
    private int resource(int m) {
        switch (game.world[9833 + m]) {
            case 1:
                return 2;
            case 2:
                return 3;
            case 3:
            case 4:
            case 6:
                return 1;
            case 7:
                return 4;
            default:
                return 0;
        }
    }

    /**
     * Gathering at map object m: a unit of its stock every 8 ticks into the load (3535 kind,
     * 3636 amount) up to 4 per point of 3737; a full load, or the object used up, goes to the
     * nearest store. An object whose stock is gone leaves the map.
     */
    private void gather(int u, int m) {
        byte[] d = game.world;
        int kind = resource(m);
        d[2828 + u] = 20;
        d[6161 + u] = 3;
        d[4747 + u] = (byte) (-61 - m);
        d[2929 + u] = 9;
        if (d[3636 + u] > 0 && d[3535 + u] != kind) {
            toStore(u);
            return;
        }
        if ((game.gameTick + u) % 8 != 0) {
            return;
        }
        d[3030 + u] = (byte) ((d[3030 + u] + 1) & 7);
        int left = d[9883 + m] & 255;
        if (left > 0) {
            V2Runtime.resourceStore(d, 9883 + m, left - 1);
            d[3535 + u] = (byte) kind;
            d[3636 + u]++;
        }
        if ((d[9883 + m] & 255) == 0 && left > 0) {
            game.grid[d[9783 + m]][d[9733 + m]] = 0;
            d[9833 + m] = 0;
            game.markRedraw(d[9733 + m], d[9783 + m], 1, 1);
        }
        if (d[3636 + u] >= 4 * d[3737 + u] || d[9833 + m] == 0) {
            toStore(u);
        }
    }

    // A building that takes loads: a finished chief's hut, granary or store.
    private boolean store(int b) {
        byte[] d = game.world;
        int kind = d[8749 + b];
        return d[8505 + b] > 0 && d[8627 + b] != 3 && (kind == 0 || kind == 4 || kind == 9);
    }

    /** Sends a loaded unit to its side's nearest store, keeping the object it came from (4747). */
    private void toStore(int u) {
        byte[] d = game.world;
        int best = 0;
        int bestDist = 1000;
        for (int b = (u - 1) / 50 * 30 + 1; b <= (u - 1) / 50 * 30 + 30; b++) {
            if (store(b)) {
                rect[0] = rect[2] = d[8383 + b];
                rect[1] = rect[3] = d[8444 + b];
                int dist = distance(d[u], d[101 + u], rect);
                if (dist < bestDist) {
                    best = b;
                    bestDist = dist;
                }
            }
        }
        if (best == 0) {
            stop(u);
            return;
        }
        byte from = d[4747 + u];
        order(u, d[8383 + best], d[8444 + best], 21, 3);
        d[4747 + u] = from;
    }

    /**
     * The load goes into the side's stock; a gatherer then goes back to its object, or to the
     * nearest one of the same stock when that is gone.
     */
    private void deposit(int u, int b) {
        byte[] d = game.world;
        int side = (b - 1) / 30;
        int kind = d[3535 + u];
        if (kind >= 1 && kind <= 5) {
            game.sideStats[side][kind - 1] = (short) Math.min(32000, game.sideStats[side][kind - 1] + d[3636 + u]);
        }
        d[3535 + u] = 0;
        d[3636 + u] = 0;
        int v = d[4747 + u];
        if (d[2828 + u] == 21 && v <= -61 && v >= -110) {
            int m = -61 - v;
            if (d[9833 + m] == 0) {
                m = nearest(u, kind, 12);
            }
            if (m >= 0) {
                order(u, d[9733 + m], d[9783 + m], 20, 3);
                return;
            }
        }
        stop(u);
    }

    /** The nearest map object within `range` cells that gives the stock, or -1. */
    private int nearest(int u, int kind, int range) {
        byte[] d = game.world;
        int best = -1;
        int bestDist = range + 1;
        for (int m = 0; m < 50; m++) {
            if (d[9833 + m] != 0 && resource(m) == kind) {
                int dist = Math.max(Math.abs(d[9733 + m] - d[u]), Math.abs(d[9783 + m] - d[101 + u]));
                if (dist < bestDist) {
                    best = m;
                    bestDist = dist;
                }
            }
        }
        return best;
    }

    /**
     * Work on a site, an upgrade or a repair: a point of hit points every 4 ticks; the first to
     * work is the building's worker (8810). A site that reaches its hit points becomes its final
     * kind (9237).
     */
    private void work(int u, int b) {
        byte[] d = game.world;
        d[2929 + u] = 9;
        if (d[8810 + b] == 0) {
            d[8810 + b] = (byte) u;
        }
        if ((game.gameTick + u) % 4 != 0) {
            return;
        }
        d[3030 + u] = (byte) ((d[3030 + u] + 1) & 7);
        int kind = d[8749 + b];
        boolean site = kind >= 12 && kind <= 19;
        if (!site && d[8627 + b] != 1 && d[8627 + b] != 2 || !site && !started(b)) {
            if (d[8627 + b] == 0) {
                release(b);
            }
            return;
        }
        if (d[8505 + b] < d[8566 + b]) {
            d[8505 + b]++;
        }
        if (d[8505 + b] >= d[8566 + b]) {
            if (site) {
                finish(b);
            } else {
                if (d[8627 + b] == 1) {
                    d[9115 + b]++;
                }
                d[8627 + b] = 0;
                unregister(upgrades, b);
            }
            release(b);
        }
    }

    /** The units working on a building go back to what they did before (the job's next work). */
    private void release(int b) {
        byte[] d = game.world;
        for (int u = (b - 1) / 30 * 50 + 1; u <= (b - 1) / 30 * 50 + 50; u++) {
            if (d[1919 + u] > 0 && d[2828 + u] == 22 && d[4747 + u] == -b && d[4646 + u] < 0) {
                stop(u);
            }
        }
        if (d[8810 + b] > 0 && d[4646 + d[8810 + b]] < 0) {
            d[8810 + b] = 0;
        }
    }

    /** A site whose building is done: it becomes the kind it was placed for, at level 1. */
    private void finish(int b) {
        byte[] d = game.world;
        int side = (b - 1) / 30;
        int kind = d[9237 + b];
        d[8749 + b] = (byte) kind;
        d[9237 + b] = 0;
        d[9115 + b] = 1;
        d[8566 + b] = d[8505 + b] = (byte) table(138, 182 + kind);
        unregister(sites, b);
        if (kind == 0) {
            for (int slot = 0; slot < 10; slot++) {
                if (game.hutJobs[side][slot][11] == 0) {
                    game.hutJobs[side][slot][11] = (byte) b;
                    break;
                }
            }
        }
        if (kind == 2) {
            game.sideStats[side][16] = (short) Math.min(50, game.sideStats[side][16] + 4);
            assignHomes(b);
        }
        int w = table(138, 104 + kind);
        int h = table(138, 130 + kind);
        if (side == 0) {
            revealDisc(d[8383 + b] + w / 2, d[8444 + b] + h / 2, d[8688 + b] & 15);
        }
        game.markRedraw(d[8383 + b], d[8444 + b], w, h);
        if (game.showFor(side)) {
            game.queueNotice((byte) 5, d[8383 + b], d[8444 + b], (byte) 0);
        }
    }

    /** The workshop gives a tool of job k when it has one (sideStats[side][5 + k]). */
    private void equip(int u, int b, int k) {
        byte[] d = game.world;
        short[] stock = game.sideStats[(b - 1) / 30];
        if (k == 1 && stock[3] >= 5) {
            // The list counts job 1's tools as a fifth of the hides (GameCanvas.addBuildingItems).
            stock[3] -= 5;
            stock[6] = (short) (stock[3] / 5);
        } else if (k != 1 && stock[5 + k] > 0) {
            stock[5 + k]--;
        } else {
            stop(u);
            return;
        }
        d[6565 + u] = (byte) k;
        d[6464 + u] = (byte) k;
        stop(u);
    }

    /** Places in a building of the kind: table 174 gives each kind's first work set in 173. */
    private int places(int kind) {
        return kind < 0 || kind >= 25 ? 0 : table(174, kind + 1) - table(174, kind);
    }

    /**
     * The unit goes into the building, in its first free place: off the grid, linked in the
     * building's chain (8993, 4545), its place in 4646, 1313 set, the place's work set (table
     * 173) and the building in 4444.
     */
    private void enter(int u, int b) {
        byte[] d = game.world;
        int kind = d[8749 + b];
        boolean[] taken = new boolean[places(kind) + 1];
        for (byte k = d[8993 + b]; k > 0; k = d[4545 + k]) {
            if (d[4646 + k] >= 0 && d[4646 + k] < taken.length) {
                taken[d[4646 + k]] = true;
            }
        }
        int place = 0;
        while (taken[place]) {
            place++;
        }
        if (place >= places(kind)) {
            stop(u);
            return;
        }
        game.grid[d[101 + u]][d[u]] = 0;
        d[4545 + u] = d[8993 + b];
        d[8993 + b] = (byte) u;
        d[4646 + u] = (byte) place;
        d[1313 + u] = 1;
        d[4444 + u] = (byte) b;
        d[2828 + u] = 57;
        d[6161 + u] = 0;
        d[808 + u] = 0;
        d[2929 + u] = (byte) table(173, table(174, kind) + place);
        if (d[8810 + b] == 0) {
            d[8810 + b] = (byte) u;
        }
        game.refreshBuildingList(b);
    }

    /**
     * A unit in a building: sent out (order mode 2, as GameCanvas.releaseUnit releases it) it steps
     * out beside the building; else it works there: a granary's people bring food, a forge's
     * make tools for the workshop, everyone helps an upgrade or repair of their building.
     */
    private void inside(int u) {
        byte[] d = game.world;
        int b = d[4444 + u];
        if (d[8505 + b] <= 0 || d[6161 + u] == 2) {
            leave(u, b);
            return;
        }
        if (d[8627 + b] == 1 || d[8627 + b] == 2) {
            if (started(b) && (game.gameTick + u) % 4 == 0 && d[8505 + b] < d[8566 + b]) {
                d[8505 + b]++;
            }
            return;
        }
        short[] stock = game.sideStats[(b - 1) / 30];
        int kind = d[8749 + b];
        if (kind == 4 && (game.gameTick + u) % 40 == 0) {
            stock[0]++;
        } else if (kind == 1 && (game.gameTick + u) % 80 == 0 && stock[1] >= 3 && stock[2] >= 2) {
            // The job whose tools are fewest (job 1's come from the hides).
            int k = 0;
            for (int j = 2; j < 6; j++) {
                if (stock[5 + j] < stock[5 + k]) {
                    k = j;
                }
            }
            stock[1] -= 3;
            stock[2] -= 2;
            stock[5 + k]++;
        }
    }

    /** The unit leaves the building for a free cell beside it, unlinked from its chain. */
    private void leave(int u, int b) {
        byte[] d = game.world;
        if (d[8993 + b] == u) {
            d[8993 + b] = d[4545 + u];
        } else {
            for (byte k = d[8993 + b]; k > 0; k = d[4545 + k]) {
                if (d[4545 + k] == u) {
                    d[4545 + k] = d[4545 + u];
                }
            }
        }
        if (d[8810 + b] == u) {
            d[8810 + b] = 0;
        }
        int kind = d[8749 + b];
        int[] cell = new int[2];
        boolean out = freeNear(127, d[8383 + b] + table(138, 104 + kind) / 2, d[8444 + b] + table(138, 130 + kind), cell);
        int x = cell[0];
        int y = cell[1];
        d[4545 + u] = 0;
        d[4646 + u] = -1;
        d[1313 + u] = 0;
        d[4444 + u] = (byte) u;
        if (!out) {
            // No free cell on the whole map: the unit stays in.
            d[6161 + u] = 0;
            return;
        }
        d[u] = (byte) x;
        d[101 + u] = (byte) y;
        d[202 + u] = d[303 + u] = 0;
        game.grid[y][x] = (byte) u;
        if (d[6161 + u] != 2 || d[3131 + u] == d[8383 + b] && d[3232 + u] == d[8444 + b]) {
            d[3131 + u] = (byte) x;
            d[3232 + u] = (byte) y;
            d[4747 + u] = 0;
            stop(u);
        }
        d[2929 + u] = (byte) (d[1414 + u] < 12 ? 14 : 8);
        game.refreshBuildingList(b);
    }

    /**
     * An empty cell within `limit` cells of (x, y) into cell, found by findFreeCell for unit 0
     * (param), whose target columns it writes and which are kept as they were.
     */
    private boolean freeNear(int limit, int x, int y, int[] cell) {
        byte[] d = game.world;
        param = 0;
        byte keepX = d[3131];
        byte keepY = d[3232];
        boolean found = findFreeCell(1, limit, x, y);
        cell[0] = d[3131];
        cell[1] = d[3232];
        d[3131] = keepX;
        d[3232] = keepY;
        return found;
    }

    /**
     * A building's own work: a cancel asked for (9054 bit 0) ends its upgrade or repair, and an
     * upgrade or repair that has begun is paid (upgrades: table 138's costs of the kind, rows
     * 10..12) and registered, or given up when the side can't pay.
     */
    private void building(int b) {
        byte[] d = game.world;
        if ((d[9054 + b] & 1) != 0) {
            d[9054 + b] &= ~1;
            if (d[8627 + b] == 1 || d[8627 + b] == 2) {
                d[8627 + b] = 0;
                unregister(upgrades, b);
                release(b);
            }
        }
        int state = d[8627 + b];
        if ((state == 1 || state == 2) && !started(b)) {
            int kind = d[8749 + b];
            short[] stock = game.sideStats[(b - 1) / 30];
            int c = !room(upgrades) || state == 1 && !pay(stock, kind) ? -1 : register(upgrades, b);
            if (c < 0) {
                if (state == 1) {
                    d[8566 + b] = (byte) table(138, (7 + d[9115 + b] - 1) * 26 + kind);
                    if (d[8505 + b] > d[8566 + b]) {
                        d[8505 + b] = d[8566 + b];
                    }
                }
                d[8627 + b] = 0;
                return;
            }
            upgrades[1][c] = (byte) state;
        }
    }

    // Whether the building's upgrade or repair is registered (and so paid).
    private boolean started(int b) {
        for (int c = 0; c < upgrades[0].length; c++) {
            if (upgrades[0][c] == b) {
                return true;
            }
        }
        return false;
    }

    /** Pays table 138's costs (rows 10..12) in column `column`, when the stocks hold them. */
    private boolean pay(short[] stock, int column) {
        for (int r = 0; r < 3; r++) {
            if (stock[r] < table(138, (10 + r) * 26 + column)) {
                return false;
            }
        }
        for (int r = 0; r < 3; r++) {
            stock[r] -= table(138, (10 + r) * 26 + column);
        }
        return true;
    }

    /** Takes the first free column of a register whose row 0 holds building ids; -1 when full. */
    private static int register(byte[][] register, int b) {
        for (int c = 0; c < register[0].length; c++) {
            if (register[0][c] == 0) {
                for (int r = 0; r < register.length; r++) {
                    register[r][c] = 0;
                }
                register[0][c] = (byte) b;
                return c;
            }
        }
        return -1;
    }

    private static boolean room(byte[][] register) {
        for (int c = 0; c < register[0].length; c++) {
            if (register[0][c] == 0) {
                return true;
            }
        }
        return false;
    }

    private static void unregister(byte[][] register, int b) {
        for (int c = 0; c < register[0].length; c++) {
            if (register[0][c] == b) {
                for (int r = 0; r < register.length; r++) {
                    register[r][c] = 0;
                }
            }
        }
    }

    /**
     * An idle unit stands still; an adult with a job (6464) goes back to it every 8 ticks:
     * gatherers (jobs 0..2: food, wood, stone) to the nearest object of their stock, near the
     * side's marker of it when one is set; builders (4) to the nearest site, upgrade or repair.
     */
    private void idle(int u) {
        byte[] d = game.world;
        d[2929 + u] = (byte) (d[1414 + u] < 12 ? 14 : 8);
        int job = d[6464 + u];
        if (d[1414 + u] < 12 || (game.gameTick + u) % 8 != 0 || job < 0 || job > 5) {
            return;
        }
        if (job <= 2) {
            int m = nearest(u, job + 1, 60);
            if (m >= 0) {
                order(u, d[9733 + m], d[9783 + m], 20, 3);
            }
        } else if (job == 4) {
            int side = (u - 1) / 50;
            for (int b = side * 30 + 1; b <= side * 30 + 30; b++) {
                int kind = d[8749 + b];
                if (d[8505 + b] > 0 && d[8627 + b] != 3
                        && (kind >= 12 && kind <= 19 || d[8627 + b] == 1 || d[8627 + b] == 2)) {
                    order(u, d[8383 + b], d[8444 + b], 22, 3);
                    return;
                }
            }
        }
    }

    /**
     * The jobs a side's chief's huts ask for (hutJobs[side][slot][0..5]): idle adults without a
     * job take one that has fewer people than asked; a job with more loses one.
     */
    private void jobs(int side) {
        byte[] d = game.world;
        int[] want = new int[6];
        int[] have = new int[6];
        for (int slot = 0; slot < 10; slot++) {
            if (game.hutJobs[side][slot][11] != 0) {
                for (int k = 0; k < 6; k++) {
                    want[k] += game.hutJobs[side][slot][k];
                }
            }
        }
        for (int u = side * 50 + 1; u <= side * 50 + 50; u++) {
            if (d[1919 + u] > 0 && d[6464 + u] >= 0 && d[6464 + u] < 6) {
                have[d[6464 + u]]++;
            }
        }
        for (int k = 0; k < 6; k++) {
            for (int u = side * 50 + 1; u <= side * 50 + 50 && have[k] != want[k]; u++) {
                if (d[1919 + u] <= 0 || d[1414 + u] < 12 || u == game.sideStats[side][17]) {
                    continue;
                }
                if (have[k] < want[k] && d[6464 + u] == 69 && d[6161 + u] == 0) {
                    d[6464 + u] = (byte) k;
                    have[k]++;
                } else if (have[k] > want[k] && d[6464 + u] == k) {
                    d[6464 + u] = 69;
                    have[k]--;
                    if (d[4646 + u] < 0 && d[6161 + u] == 3 && (d[2828 + u] == 20 || d[2828 + u] == 22)) {
                        stop(u);
                    }
                }
            }
        }
    }

    /**
     * A side's rally: while its call to arms (callToArmsOn, side 1's toggle 0) is on, every idle
     * adult goes to the rally cell (rallyCell / side1Rally); while its rally point (rallyPointOn,
     * toggle 1) is on, those with flag 64 do. Who is sent gets flag 32.
     */
    private void rally(int side) {
        byte[] d = game.world;
        boolean all = side == 0 ? game.callToArmsOn : game.side1Toggles[0];
        boolean some = side == 0 ? game.rallyPointOn : game.side1Toggles[1];
        byte[] cell = side == 0 ? game.rallyCell : game.side1Rally;
        if (!all && !some) {
            return;
        }
        rect[0] = rect[2] = cell[0];
        rect[1] = rect[3] = cell[1];
        for (int u = side * 50 + 1; u <= side * 50 + 50; u++) {
            if (d[1919 + u] > 0 && d[1414 + u] >= 12 && d[4646 + u] < 0 && d[6161 + u] == 0
                    && (all || (d[7979 + u] & 64) != 0) && distance(d[u], d[101 + u], rect) > 2) {
                order(u, cell[0], cell[1], 69, 2);
                d[7979 + u] |= 32;
            }
        }
    }

    /**
     * What each side sees now: the visible layer (side 0 fogBits[1], side 1 fog1[1]) made anew
     * from its units on the map (sight 4949) and its buildings (8688), also marked explored.
     */
    private void fog() {
        byte[] d = game.world;
        for (int side = 0; side < 2; side++) {
            int[][][] layers = side == 0 ? game.fogBits : game.fog1;
            for (int i = 0; i < layers[1].length; i++) {
                for (int j = 0; j < layers[1][i].length; j++) {
                    layers[1][i][j] = 0;
                }
            }
            for (int u = side * 50 + 1; u <= side * 50 + 50; u++) {
                if (d[1919 + u] > 0 && d[4646 + u] < 0) {
                    disc(layers, d[u], d[101 + u], d[4949 + u]);
                }
            }
            for (int b = side * 30 + 1; b <= side * 30 + 30; b++) {
                int kind = d[8749 + b];
                if (d[8505 + b] > 0 && (kind < 12 || kind > 19)) {
                    disc(layers, d[8383 + b] + table(138, 104 + kind) / 2,
                            d[8444 + b] + table(138, 130 + kind) / 2, d[8688 + b] & 15);
                }
            }
        }
    }

    // ---- fights ----

    /** Whether v (a cell or target value) is something side `side` fights: another side's living unit on the map or standing building, or a living animal. */
    private boolean foe(int side, int v) {
        byte[] d = game.world;
        if (v >= 1 && v <= 100) {
            return (v - 1) / 50 != side && d[1919 + v] > 0 && d[4646 + v] < 0;
        }
        if (v <= -1 && v >= -60) {
            return (-v - 1) / 30 != side && d[8505 - v] > 0;
        }
        return v >= GameCanvas.WILDLIFE_FIRST && v <= 122 && d[9513 + v - GameCanvas.WILDLIFE_FIRST] > 0;
    }

    /** The cells target v takes: a unit's or animal's cell, a building's footprint. */
    private void place(int v, int[] r) {
        byte[] d = game.world;
        if (v >= 1 && v <= 100) {
            r[0] = r[2] = d[v];
            r[1] = r[3] = d[101 + v];
        } else if (v < 0) {
            int kind = d[8749 - v];
            r[0] = d[8383 - v];
            r[1] = d[8444 - v];
            r[2] = r[0] + table(138, 104 + kind) - 1;
            r[3] = r[1] + table(138, 130 + kind) - 1;
        } else {
            r[0] = r[2] = d[9359 + v - GameCanvas.WILDLIFE_FIRST];
            r[1] = r[3] = d[9381 + v - GameCanvas.WILDLIFE_FIRST];
        }
    }

    // A spear (1), bow (2) or sling (5) shoots from 4 cells; the rest strike from beside.
    private static boolean ranged(int arms) {
        return arms == 1 || arms == 2 || arms == 5;
    }

    /**
     * A unit attacking (order mode 4) the target in 4747: it closes in until the target is in
     * reach, then strikes or shoots every 12 ticks. A target that is gone ends the fight.
     */
    private void fight(int u) {
        byte[] d = game.world;
        int v = d[4747 + u];
        if (!foe((u - 1) / 50, v)) {
            stop(u);
            return;
        }
        place(v, rect);
        boolean shoots = ranged(d[6565 + u]);
        if (distance(d[u], d[101 + u], rect) > (shoots ? 4 : 1)) {
            d[3131 + u] = (byte) rect[0];
            d[3232 + u] = (byte) rect[1];
            walk(u);
            return;
        }
        d[2929 + u] = 9;
        d[606 + u] = (byte) face(Integer.signum(rect[0] - d[u]), Integer.signum(rect[1] - d[101 + u]));
        if ((game.gameTick + u) % 12 == 0) {
            d[3030 + u] = (byte) ((d[3030 + u] + 1) & 7);
            if (shoots) {
                launch(u, v);
            } else {
                hit(u, v, strength(u));
            }
        }
    }

    /**
     * A blow's damage: 2, the strength skill (1616) by 4, a weapon's 3 (2 a sling's or
     * thrown spear's); a child's is 1.
     */
    private int strength(int u) {
        byte[] d = game.world;
        if (d[1414 + u] < 12) {
            return 1;
        }
        int arms = d[6565 + u];
        return 2 + d[1616 + u] / 4 + (arms == 9 ? 0 : ranged(arms) ? 2 : 3);
    }

    /**
     * A blow or missile of unit u lands on v. A unit loses hit points (flag 8 shows it is hurt)
     * and dies through GameCanvas.killUnit at 0, else strikes back; a building is damaged and
     * comes down through removeBuilding at 0; an animal is hurt through v7Blood_store and dies
     * leaving meat (a food object). The owner of what was hit is told (prompts 0 and 4).
     */
    private void hit(int u, int v, int damage) {
        byte[] d = game.world;
        int side = (u - 1) / 50;
        if (!foe(side, v)) {
            return;
        }
        if (v >= 1 && v <= 100) {
            hurt(v, damage, u);
        } else if (v < 0) {
            int b = -v;
            d[8505 + b] = (byte) Math.max(0, d[8505 + b] - damage);
            game.addEffect(b, 3, 0x11, 76);
            prompt((b - 1) / 30, 4, 0, v);
            if (d[8505 + b] == 0) {
                game.removeBuilding(b, true);
            }
        } else {
            int a = v - GameCanvas.WILDLIFE_FIRST;
            damage = V2Runtime.damage(damage, d, side, u, 5, a, game.gameTick);
            int hp = Math.max(0, d[9513 + a] - damage);
            GameCanvas.v7Blood_store(d, 9513 + a, hp, game.stage, game.gameTick, damage);
            game.addEffect(a, 2, 0, 76);
            if (hp == 0) {
                kill(a);
                game.sideStats[side][23]++;
            } else if (original(a) && d[9601 + a] == 0) {
                d[9601 + a] = (byte) u;
            }
        }
    }

    /**
     * Unit v loses hit points (its defence, 7575, takes off a quarter of itself; flag 8 shows
     * it hurt for 12 ticks, column 2525) and dies through GameCanvas.killUnit at 0; else an adult
     * strikes back at `by` (a unit, or 101 + an animal).
     */
    private void hurt(int v, int damage, int by) {
        byte[] d = game.world;
        damage = Math.max(1, damage - d[7575 + v] / 4);
        d[1919 + v] = (byte) Math.max(0, d[1919 + v] - damage);
        d[7979 + v] |= 8;
        d[2525 + v] = 12;
        game.addEffect(v, 1, 0, 76);
        if (d[1919 + v] == 0) {
            game.killUnit((byte) v);
            return;
        }
        notice((v - 1) / 50, 7, d[v], d[101 + v]);
        if (d[1414 + v] >= 12 && d[6161 + v] != 4 && d[4646 + v] < 0) {
            d[4747 + v] = (byte) by;
            d[6161 + v] = 4;
        }
    }

    /** A missile of unit u leaves for v, to land after 2 ticks a cell (at most 12). */
    private void launch(int u, int v) {
        byte[] d = game.world;
        if (d[5656 + u] > 0) {
            return;
        }
        int n = Math.min(12, Math.max(2, 2 * distance(d[u], d[101 + u], rect)));
        d[5252 + u] = d[u];
        d[5353 + u] = d[101 + u];
        d[5454 + u] = d[202 + u];
        d[5555 + u] = d[303 + u];
        d[5858 + u] = 0;
        d[5656 + u] = (byte) n;
        d[5757 + u] = (byte) v;
        d[7676 + u] = d[606 + u];
        // The height above the ground at each tick of the flight (flightHeight), an arc.
        for (int t = 0; t < 13; t++) {
            game.flightHeight[t][u] = (byte) (t <= n ? 24 * t * (n - t) / (n * n) : 0);
            game.flightFrame[t][u] = 0;
        }
    }

    /**
     * A missile in flight (5656 ticks left, target 5757) moves its share of the way to the
     * target's place (cell 5252/5353 and pixels 5454/5555); on the last tick it hits.
     */
    private void flight(int u) {
        byte[] d = game.world;
        int v = d[5757 + u];
        int left = d[5656 + u];
        place(v, rect);
        int x = d[5252 + u] * 22 + d[5454 + u];
        int y = d[5353 + u] * 16 + d[5555 + u];
        x += (rect[0] * 22 - x) / left;
        y += (rect[1] * 16 - y) / left;
        d[5252 + u] = (byte) (x / 22);
        d[5454 + u] = (byte) (x % 22);
        d[5353 + u] = (byte) (y / 16);
        d[5555 + u] = (byte) (y % 16);
        d[5656 + u] = (byte) --left;
        if (d[5858 + u] < 12) {
            d[5858 + u]++;
        }
        if (left == 0) {
            hit(u, v, strength(u));
        }
    }

    /**
     * The draw links of the missiles in view (render only): missileLinks holds, by view cell, the
     * first shooter whose missile is there, and 6060 links the next (GameCanvas.drawMissiles).
     */
    void links() {
        byte[] d = game.world;
        byte[][] cells = game.missileLinks;
        for (int i = 0; i < cells.length; i++) {
            for (int j = 0; j < cells[i].length; j++) {
                cells[i][j] = 0;
            }
        }
        for (int u = 1; u <= 100; u++) {
            int row = d[5353 + u] - game.cameraY;
            int col = d[5252 + u] - game.cameraX;
            if (d[5656 + u] > 0 && row >= 0 && col >= 0 && row < cells.length && col < cells[row].length) {
                d[6060 + u] = cells[row][col];
                cells[row][col] = (byte) u;
            }
        }
    }

    /**
     * Idle and working people notice an enemy within 4 cells every 8 ticks and fight it: side 1
     * always, side 0's armed ones (6565) and warriors (job 5). Children don't fight.
     */
    private void watch(int u) {
        byte[] d = game.world;
        int side = (u - 1) / 50;
        if ((game.gameTick + u) % 8 != 1 || d[1414 + u] < 12
                || side == 0 && d[6565 + u] == 9 && d[6464 + u] != 5) {
            return;
        }
        int best = 0;
        int bestDist = 5;
        for (int v = 1; v <= 100; v++) {
            if (foe(side, v)) {
                int dist = Math.max(Math.abs(d[v] - d[u]), Math.abs(d[101 + v] - d[101 + u]));
                if (dist < bestDist) {
                    best = v;
                    bestDist = dist;
                }
            }
        }
        if (best > 0) {
            d[4747 + u] = (byte) best;
            d[6161 + u] = 4;
        }
    }

    /**
     * A dead unit (1919 -1, left by killUnit) is no longer counted, lies (set 10) for 40 ticks
     * (column 2424) and then frees its cell and its slot (1919 0).
     */
    private void corpse(int u) {
        byte[] d = game.world;
        int side = (u - 1) / 50;
        if (d[2424 + u] == 0) {
            d[2424 + u] = 40;
            d[2929 + u] = 10;
            d[202 + u] = d[303 + u] = 0;
            short[] count = game.sideStats[side];
            count[11]--;
            count[d[1515 + u] == 1 ? 13 : 12]--;
            if (d[4646 + u] >= 0 && d[8505 + d[4444 + u]] > 0) {
                leave(u, d[4444 + u]);
            }
            if (d[3434 + u] > 0) {
                assignHomes(d[3434 + u]);
            }
        } else if (--d[2424 + u] == 0) {
            if (d[4646 + u] < 0 && game.grid[d[101 + u]][d[u]] == u) {
                game.grid[d[101 + u]][d[u]] = 0;
            }
            d[1919 + u] = 0;
        }
    }

    // ---- animals ----

    /** Whether animal slot a is one of the original animals (not a wildlife stage's beast). */
    private boolean original(int a) {
        return !GameCanvas.v8Wild_active(game.stage)
                || GameCanvas.v4Herd_nativeHealth(game.world, a, game.stage) != 1 && !GameCanvas.v4Herd_isSlot(game.world, a);
    }

    /**
     * An original animal: it steps about its home (9645/9667) like a person does, one cell at a
     * time (facing 9491, progress 9623, set 2 walking, 9557); once hurt, it goes for whoever
     * hurt it (9601) and bites every 15 ticks.
     */
    private void animal(int a) {
        byte[] d = game.world;
        if ((d[9557 + a] & 255) <= 7 && !animalStep(a)) {
            return;
        }
        int x = d[9359 + a];
        int y = d[9381 + a];
        int prey = d[9601 + a];
        if (prey > 0 && (d[1919 + prey] <= 0 || d[4646 + prey] >= 0)) {
            prey = d[9601 + a] = 0;
        }
        int tx = prey > 0 ? d[prey] : d[9645 + a];
        int ty = prey > 0 ? d[101 + prey] : d[9667 + a];
        if (prey > 0 && Math.max(Math.abs(tx - x), Math.abs(ty - y)) <= 1) {
            if ((game.gameTick + a) % 15 == 0) {
                hurt(prey, 4, GameCanvas.WILDLIFE_FIRST + a);
                d[9579 + a] = (byte) ((d[9579 + a] + 1) & 7);
            }
            return;
        }
        if (prey == 0 && ((game.gameTick + a) % 24 != 0 || Math.abs(tx - x) + Math.abs(ty - y) <= 1
                && game.roll(255, 2) == 0)) {
            return;
        }
        // A step toward the target, or a random one about home.
        int dx = Integer.signum(tx - x);
        int dy = Integer.signum(ty - y);
        if (prey == 0 && Math.abs(tx - x) <= 3 && Math.abs(ty - y) <= 3) {
            dx = game.roll(255, 3) - 1;
            dy = game.roll(255, 3) - 1;
        }
        if ((dx != 0 || dy != 0) && x + dx >= 0 && y + dy >= 0 && x + dx < game.mapWidth && y + dy < game.mapHeight
                && game.grid[y + dy][x + dx] == 0) {
            d[9491 + a] = (byte) face(dx, dy);
            game.grid[y + dy][x + dx] = -128;
            d[9557 + a] = 2;
            d[9623 + a] = 0;
            animalStep(a);
        }
    }

    /** An animal's step, as step() does a person's (speed table 179 by kind 9535); true when done. */
    private boolean animalStep(int a) {
        byte[] d = game.world;
        int face = d[9491 + a];
        int dx = table(1, face);
        int dy = table(1, 8 + face);
        int ticks = Math.max(1, table(15, (face & 1) * 9 + table(179, d[9535 + a])));
        int p = (d[9623 + a] & 15) + 1;
        boolean moved = (d[9623 + a] & 16) != 0;
        if (!moved && p >= (ticks + 1) / 2) {
            int x = d[9359 + a];
            int y = d[9381 + a];
            game.grid[y][x] = 0;
            game.grid[y + dy][x + dx] = (byte) (GameCanvas.WILDLIFE_FIRST + a);
            d[9359 + a] = (byte) (x + dx);
            d[9381 + a] = (byte) (y + dy);
            moved = true;
        }
        d[9579 + a] = (byte) ((d[9579 + a] + 1) & 7);
        if (p >= ticks) {
            d[9623 + a] = 0;
            d[9403 + a] = d[9425 + a] = 0;
            d[9557 + a] = (byte) table(184, d[9535 + a]);
            return true;
        }
        int f = moved ? p - ticks : p;
        d[9403 + a] = (byte) (f * 22 * dx / ticks);
        d[9425 + a] = (byte) (f * 16 * dy / ticks);
        d[9623 + a] = (byte) ((moved ? 16 : 0) | p);
        return false;
    }

    /** A dead animal leaves the map, and 20 of meat (a food object) where it fell. */
    private void kill(int a) {
        byte[] d = game.world;
        int x = d[9359 + a];
        int y = d[9381 + a];
        if ((d[9557 + a] & 255) <= 7 && (d[9623 + a] & 16) == 0) {
            int ax = x + table(1, d[9491 + a]);
            int ay = y + table(1, 8 + d[9491 + a]);
            if (game.grid[ay][ax] == -128) {
                game.grid[ay][ax] = 0;
            }
        }
        GameCanvas.v4Herd_clear(d, game.grid, a);
        boolean room = false;
        for (int m = 0; m < 50; m++) {
            room |= d[9833 + m] == 0;
        }
        if (room && game.grid[y][x] == 0) {
            game.placeResource(6, x, y, (byte) 20);
        }
    }

    // ---- people, the opponent and the end of a stage ----

    // The tick each notice or prompt type was last raised (types 0..31 prompts, 32.. notices).
    private final int[] prompted = new int[64];

    /**
     * A notice (GameCanvas.queueNotice, the bottom bar; key 1 jumps to its place) for the side this
     * device plays, at most every 100 ticks a type.
     */
    private void notice(int side, int type, int x, int y) {
        if (game.showFor(side) && (prompted[32 + type] == 0 || game.gameTick - prompted[32 + type] >= 100)) {
            prompted[32 + type] = game.gameTick;
            game.queueNotice((byte) type, (byte) x, (byte) y, (byte) 0);
        }
    }

    /**
     * An event prompt for side 0's player (GameCanvas.openPrompt, screen 20 with message 12 + type):
     * offline only; online each side's chief choice goes through GameCanvas.chiefPending.
     */
    private void prompt(int side, int type, int x, int target) {
        if (side != 0 || Lockstep.active || prompted[type] != 0 && game.gameTick - prompted[type] < 300) {
            return;
        }
        prompted[type] = game.gameTick;
        game.openPrompt((byte) type, (byte) x, (byte) target);
    }

    /**
     * Every 8 ticks for a side: people age a year in about 300 ticks (1414) — a child of 12 grows
     * up and joins the work (a homeless one raises prompt 15), at 70 one dies — and every 240
     * ticks a woman with a home has a child while the houses have room (sideStats[side][16])
     * and the side has 20 food.
     */
    private void growth(int side) {
        byte[] d = game.world;
        short[] st = game.sideStats[side];
        int step = game.gameTick / 8;
        for (int u = side * 50 + 1; u <= side * 50 + 50; u++) {
            if (d[1919 + u] <= 0 || (step + u) % 38 != 0) {
                continue;
            }
            int age = ++d[1414 + u];
            if (age == 12) {
                d[6767 + u] = d[1919 + u] = (byte) (40 + (d[1515 + u] - 1) * -10 + game.roll(255, 15));
                if (d[2828 + u] == 17) {
                    d[2828 + u] = 69;
                }
                if ((d[2929 + u] & 255) > 7) {
                    d[2929 + u] = 8;
                }
                if (d[3434 + u] <= 0) {
                    prompt(side, 15, u, u);
                }
            }
            if (age == 12 || age == 35) {
                game.rollAgeStat((byte) u);
            }
            if (age >= 70) {
                game.killUnit((byte) u);
            }
        }
        if ((step + side) % 30 != 0 || st[11] >= st[16] || st[0] < 20) {
            return;
        }
        for (int u = side * 50 + 1; u <= side * 50 + 50; u++) {
            int home = d[3434 + u];
            if (d[1919 + u] > 0 && d[1515 + u] == 1 && d[1414 + u] >= 16 && d[1414 + u] < 45 && home > 0
                    && d[8505 + home] > 0) {
                int[] cell = new int[2];
                if (freeNear(6, d[8383 + home], d[8444 + home] + table(138, 130 + 2), cell)) {
                    int child = game.createUnit((byte) side, (byte) cell[0], (byte) cell[1], (byte) 0,
                            (byte) (side == 1 ? game.difficulty : 0));
                    if (child > 0) {
                        st[0] -= 20;
                        assignHomes(home);
                    }
                }
                return;
            }
        }
    }

    /**
     * A side whose chief (sideStats[side][17]) has died has none until a new one is chosen:
     * offline, side 0's player is asked (pickingChief, prompt 18 and then the picker, which calls
     * makeChief).
     */
    private void chiefs() {
        byte[] d = game.world;
        for (int side = 0; side < 2; side++) {
            int chief = game.sideStats[side][17];
            if (chief > 0 && d[1919 + chief] <= 0) {
                game.sideStats[side][17] = 0;
                if (side == 0 && !Lockstep.active && game.firstAdult(side) > 0) {
                    game.pickingChief = true;
                    game.openPrompt((byte) 18, (byte) 0, (byte) chief);
                }
            }
        }
    }

    /**
     * Side 1 played by GameData (every 16 ticks, offline): its chief's hut asks for jobs (a
     * builder while it builds, a gatherer of food, of wood and of stone, the rest warriors,
     * armed with a club for 5 wood); it raises a house when its people fill its houses, else the next kind it lacks of a
     * granary, warriors' hut and forge; and when the time in nextWave has come it sends its
     * warriors, three or more, against side 0's nearest building (the time to the next wave
     * through GameCanvas.v5Plan_delay, by the kills of side 1, sideStats[1][22]).
     */
    private void opponent() {
        byte[] d = game.world;
        short[] st = game.sideStats[1];
        int hut = 0;
        for (int b = 60; b >= 31; b--) {
            if (d[8505 + b] > 0 && d[8749 + b] == 0) {
                hut = b;
            }
        }
        int slot = 0;
        while (slot < 9 && game.hutJobs[1][slot][11] != hut) {
            slot++;
        }
        if (hut == 0 || game.hutJobs[1][slot][11] != hut) {
            return;
        }
        boolean building = false;
        int[] have = new int[26];
        for (int b = 31; b <= 60; b++) {
            if (d[8505 + b] > 0) {
                building |= d[8749 + b] >= 12 && d[8749 + b] <= 19;
                have[d[8749 + b] >= 12 && d[8749 + b] <= 19 ? d[9237 + b] : d[8749 + b]]++;
            }
        }
        int adults = 0;
        for (int u = 51; u <= 100; u++) {
            if (d[1919 + u] > 0 && d[1414 + u] >= 12 && u != st[17]) {
                adults++;
                if (d[6464 + u] == 5 && d[6565 + u] == 9 && st[1] >= 5) {
                    st[1] -= 5;
                    d[6565 + u] = 0;
                }
            }
        }
        // Jobs in this order, as many as there are adults: a builder while it builds, food, wood
        // and stone, then warriors.
        byte[] jobs = game.hutJobs[1][slot];
        int left = adults;
        int[] order = {4, 0, 1, 2};
        int[] want = {building ? 1 : 0, 1, 1, 1};
        for (int i = 0; i < 4; i++) {
            jobs[order[i]] = (byte) Math.min(want[i], left);
            left -= jobs[order[i]];
        }
        jobs[5] = (byte) left;
        int tick = game.gameTick;
        if (!building && tick / 16 % 8 == 0) {
            int kind = st[11] + 1 >= st[16] ? 2 : have[4] == 0 ? 4 : have[8] == 0 ? 8 : have[1] == 0 ? 1 : 2;
            site(hut, kind);
        }
        if (nextWave == 0) {
            nextWave = tick + GameCanvas.v5Plan_delay(game.difficulty > 0 ? 1200 : 1800, st[22], game.stage, game.difficulty);
        }
        if (tick < nextWave) {
            return;
        }
        int target = 0;
        int best = 1000;
        for (int b = 1; b <= 30; b++) {
            if (d[8505 + b] > 0) {
                int dist = Math.abs(d[8383 + b] - d[8383 + hut]) + Math.abs(d[8444 + b] - d[8444 + hut]);
                if (dist < best) {
                    best = dist;
                    target = b;
                }
            }
        }
        int ready = 0;
        for (int u = 51; u <= 100; u++) {
            ready += d[1919 + u] > 0 && d[6464 + u] == 5 && d[4646 + u] < 0 && d[6161 + u] != 4 ? 1 : 0;
        }
        if (target == 0 || ready < 3) {
            return;
        }
        for (int u = 51; u <= 100; u++) {
            if (d[1919 + u] > 0 && d[6464 + u] == 5 && d[4646 + u] < 0 && d[6161 + u] != 4) {
                order(u, d[8383 + target], d[8444 + target], 69, 2);
            }
        }
        // On the wildlife stages a wave also stirs the elephants, and the waves come later.
        GameCanvas.v4Herd_wave(d, tick, ready);
        nextWave = tick + GameCanvas.v5Plan_delay(game.difficulty > 0 ? 900 : 1200, st[22], game.stage, game.difficulty);
    }

    /**
     * Side 1 places a site of the kind on the first free place (its footprint and a cell round
     * it) in rings about its chief's hut, through GameCanvas.placeBuilding with the kind in param.
     */
    private void site(int hut, int kind) {
        byte[] d = game.world;
        int w = table(138, 104 + kind);
        int h = table(138, 130 + kind);
        int cx = d[8383 + hut];
        int cy = d[8444 + hut];
        for (int r = 3; r < 12; r++) {
            for (int y = cy - r; y <= cy + r; y++) {
                for (int x = cx - r; x <= cx + r; x++) {
                    if (free(x - 1, y - 1, w + 2, h + 2)) {
                        param = kind;
                        game.placeBuilding((byte) 1, table(138, 416 + kind), x, y, 1, true, -1);
                        param = 0;
                        return;
                    }
                }
            }
        }
    }

    // Whether every cell of the rectangle is on the map and empty.
    private boolean free(int x, int y, int w, int h) {
        if (x < 1 || y < 1 || x + w >= game.mapWidth || y + h >= game.mapHeight) {
            return false;
        }
        for (int j = y; j < y + h; j++) {
            for (int i = x; i < x + w; i++) {
                if (game.grid[j][i] != 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The stage's objective (objective 1..49: objectiveSlot its slot, table 296 its type, 298 its
     * number): 1 food to 10 times the number, 2 people to the number, 3 the counter objectiveCounter
     * to 120, 4 no people and no buildings of side 1 left. Done on stage 0 or 5, the story 26
     * opens the rest of the map with the next stage's objective; else the stage is won. A side
     * with no people and no buildings left loses; on the campaign's stages side 0 loses when its
     * people are gone. Won, endTicks runs from 1 to 41; lost, from 42 to 82 (GameCanvas.worldTick).
     */
    private void objectives() {
        byte[] d = game.world;
        int stage = game.stage;
        boolean[] people = new boolean[2];
        boolean[] buildings = new boolean[2];
        for (int u = 1; u <= 100; u++) {
            people[(u - 1) / 50] |= d[1919 + u] > 0;
        }
        for (int b = 1; b <= 60; b++) {
            buildings[(b - 1) / 30] |= d[8505 + b] > 0;
        }
        if (!people[0] && (stage < 7 || !buildings[0])) {
            end(0);
            return;
        }
        if (stage >= 7) {
            if (!people[1] && !buildings[1]) {
                end(1);
            }
            return;
        }
        if (objective <= 0 || objective >= 50) {
            return;
        }
        int number = table(298, objectiveSlot);
        boolean done;
        switch (table(296, objectiveSlot)) {
            case 1:
                done = game.sideStats[0][0] >= number * 10;
                break;
            case 2:
                done = game.sideStats[0][11] >= number;
                break;
            case 3:
                done = ++objectiveCounter >= 120;
                break;
            case 4:
                done = !people[1] && !buildings[1];
                break;
            default:
                done = false;
        }
        if (!done) {
            return;
        }
        if (stage == 0 || stage == 5) {
            objective = (byte) (50 + stage + 1);
            game.advanceSequence(26);
        } else {
            end(1);
        }
    }

    /**
     * The stage ends with side `loser` beaten: GameCanvas counts endTicks on to the results; in an
     * online match the match is over, and both devices show its result (GameCanvas.onlineGameOver).
     */
    private void end(int loser) {
        if (Lockstep.active) {
            Lockstep.matchOver(loser, "defeat");
            Lockstep.pendingGameOver = true;
            return;
        }
        game.endTicks = (byte) (loser == 0 ? 42 : 1);
    }

    /**
     * A rally of the player's side starts (GameCanvas.confirmTarget, before the rally cell is set):
     * everyone sent by an earlier rally may be sent again; the tick's rally() sends them.
     */
    void startRally() {
        for (int u = 1; u <= 50; u++) {
            game.world[7979 + u] &= ~32;
        }
    }

    /** The rally ends: those it sent (flag 32) that still stand idle go back to their places. */
    void endRally() {
        byte[] d = game.world;
        for (int u = 1; u <= 50; u++) {
            if ((d[7979 + u] & 32) != 0) {
                d[7979 + u] &= ~32;
                if (d[1919 + u] > 0 && d[4646 + u] < 0 && (d[6161 + u] == 0 || d[3131 + u] == game.rallyCell[0]
                        && d[3232 + u] == game.rallyCell[1])) {
                    order(u, d[6262 + u], d[6363 + u], 69, 2);
                }
            }
        }
    }

    /**
     * Re-derives the visible fog layer, which is not saved, from the side-0 units and buildings,
     * and gives the homeless homes: after placement, after a load and at the end of a story
     * phase.
     */
    void refresh() {
        int[][] visible = game.fogBits[1];
        for (int i = 0; i < visible.length; i++) {
            for (int j = 0; j < visible[i].length; j++) {
                visible[i][j] = 0;
            }
        }
        byte[] d = game.world;
        for (int u = 1; u <= 50; u++) {
            if (d[1919 + u] > 0) {
                revealDisc(d[u], d[101 + u], d[4949 + u]);
            }
        }
        // The people placed after the houses get homes in them.
        for (int b = 1; b <= 60; b++) {
            if (d[8505 + b] > 0 && d[8749 + b] == 2) {
                assignHomes(b);
                b = (b - 1) / 30 * 30 + 30;
            }
        }
        for (int b = 1; b <= 30; b++) {
            int type = d[8749 + b];
            // Construction sites (12..19) reveal nothing, as in placeBuilding.
            if (d[8505 + b] > 0 && (type < 12 || type > 19)) {
                revealDisc(d[8383 + b] + table(138, 104 + type) / 2,
                        d[8444 + b] + table(138, 130 + type) / 2, d[8688 + b] & 15);
            }
        }
    }

    /**
     * Crew pips of a building: low nibble the occupants present (the 8993/4545 chain), high nibble
     * the free places.
     */
    byte crewPips(int building) {
        byte[] d = game.world;
        int present = 0;
        for (byte k = d[8993 + building]; k > 0; k = d[4545 + k]) {
            present++;
        }
        // Table 174 holds each kind's first entry in table 173, the work animation of each place
        // (releaseOccupants), so the next kind's start minus this one's is the number of places.
        int type = d[8749 + building];
        int places = table(174, type + 1) - table(174, type);
        int free = places > present ? places - present : 0;
        return (byte) (free << 4 | present);
    }

    /**
     * Searches rings of growing size around (x, y), up to limit cells away, for an empty cell of
     * the playable map and writes it to the target columns (3131/3232) of unit param. Mode 1,
     * the only one called, means an empty cell. Returns false when there is none.
     */
    boolean findFreeCell(int mode, int limit, int x, int y) {
        for (int r = 0; r <= limit; r++) {
            for (int dy = -r; dy <= r; dy++) {
                // Whole rows at the top and bottom of the ring, only its two ends in between.
                int step = dy == -r || dy == r ? 1 : 2 * r;
                for (int dx = -r; dx <= r; dx += step) {
                    int cx = x + dx;
                    int cy = y + dy;
                    if (cx >= 0 && cy >= 0 && cx < game.mapWidth && cy < game.mapHeight
                            && game.grid[cy][cx] == 0) {
                        game.world[3131 + param] = (byte) cx;
                        game.world[3232 + param] = (byte) cy;
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** After a flyover, in which units were not drawn: they show standing, in their first frame. */
    void resetFrames() {
        byte[] d = game.world;
        for (int u = 1; u <= 100; u++) {
            if (d[1919 + u] > 0 && (d[2929 + u] & 255) > 7) {
                d[3030 + u] = 0;
            }
        }
    }

    /**
     * A destination for unit param (prompts 14 and 15): the nearest finished building of its
     * side of the given kind (2 a house: its own home first). Writes its cell to 3131/3232 and
     * the building to 4747; false when there is none.
     */
    boolean findBuilding(int kind) {
        byte[] d = game.world;
        int u = param;
        int side = (u - 1) / 50;
        int best = kind == 2 && d[3434 + u] > 0 ? d[3434 + u] : 0;
        int bestDist = 1000;
        for (int b = side * 30 + 1; best == 0 && b <= side * 30 + 30; b++) {
            if (d[8505 + b] > 0 && d[8749 + b] == kind && d[8627 + b] != 3) {
                int dist = Math.abs(d[8383 + b] - d[u]) + Math.abs(d[8444 + b] - d[101 + u]) + extraDistance;
                if (dist < bestDist) {
                    best = b;
                    bestDist = dist;
                }
            }
        }
        if (best == 0 || d[8505 + best] <= 0) {
            return false;
        }
        d[3131 + u] = d[8383 + best];
        d[3232 + u] = d[8444 + best];
        d[4747 + u] = (byte) -best;
        d[2828 + u] = 69;
        return true;
    }

    /**
     * Housing of the house's side, after a house is made or goes: people whose home (3434) is no
     * longer a standing house lose it, and the homeless get a place in a house with room (4 a
     * house). Calling it twice changes nothing more.
     */
    void assignHomes(int building) {
        byte[] d = game.world;
        int side = (building - 1) / 30;
        int[] people = new int[61];
        for (int u = side * 50 + 1; u <= side * 50 + 50; u++) {
            int home = d[3434 + u];
            if (home > 0 && (d[8505 + home] <= 0 || d[8749 + home] != 2 || d[8627 + home] == 3)) {
                d[3434 + u] = 0;
            } else if (home > 0 && d[1919 + u] > 0) {
                people[home]++;
            }
        }
        for (int u = side * 50 + 1; u <= side * 50 + 50; u++) {
            if (d[1919 + u] > 0 && d[3434 + u] <= 0) {
                for (int b = side * 30 + 1; b <= side * 30 + 30; b++) {
                    if (d[8505 + b] > 0 && d[8749 + b] == 2 && d[8627 + b] != 3 && people[b] < 4) {
                        d[3434 + u] = (byte) b;
                        people[b]++;
                        break;
                    }
                }
            }
        }
    }

    /**
     * A repeated order makes the unit run (GameCanvas.orderUnit has set 7777 to 3): not a child,
     * not under a load, not when hurt below half its hit points.
     */
    void checkRun(int unit) {
        byte[] d = game.world;
        if (d[1414 + unit] < 12 || d[3636 + unit] > 0 || d[1919 + unit] * 2 < d[6767 + unit]) {
            d[7777 + unit] = 0;
        }
    }

    /**
     * The player has picked a new chief (sideStats[0][17]): the chief leaves any job and
     * building and always obeys.
     */
    void makeChief(int unit) {
        byte[] d = game.world;
        d[6464 + unit] = 69;
        d[505 + unit] = 100;
        if (d[4646 + unit] >= 0) {
            d[6161 + unit] = 2;
        }
    }

    /**
     * Registers a new construction site (sites row 0) and pays its building's costs (table
     * 138 rows 10..12): the player's choice in the build list, or param for side 1's sites.
     * False, and nothing paid, when the register is full or the side can't pay.
     */
    boolean registerSite(int building) {
        int kind = building <= 30 ? game.listItems[game.listCursor] : param;
        return room(sites) && pay(game.sideStats[(building - 1) / 30], kind) && register(sites, building) >= 0;
    }

    /**
     * Before an upgrade or repair begins (GameCanvas.startUpgradeOrRepair): the building's earlier job is
     * forgotten, with any cancel asked for and its worker, so the tick pays and starts it anew.
     */
    void resetUpgrade(byte building) {
        byte[] d = game.world;
        unregister(upgrades, building);
        d[9054 + building] &= ~1;
        if (d[8810 + building] > 0 && d[4646 + d[8810 + building]] < 0) {
            d[8810 + building] = 0;
        }
    }

    /** A building goes: it leaves the site and upgrade registers and no one works on it. */
    void unregisterBuilding(int building) {
        unregister(sites, building);
        unregister(upgrades, building);
        release(building);
    }

    /** After a load: the animals' paths are not saved (the load zeroed their state 9689). */
    void clearAnimalPaths() {
        clear(animalPaths[0]);
        clear(animalPaths[1]);
    }

    /**
     * The music's mood into GameCanvas.mood: 2 while people of side 0 fight or are attacked,
     * 1 while side 1's people are in sight, else 0.
     */
    void updateMood() {
        byte[] d = game.world;
        int mood = 0;
        for (int u = 1; u <= 100; u++) {
            if (d[1919 + u] > 0 && d[4646 + u] < 0) {
                if (u <= 50 && (d[6161 + u] == 4 || (d[7979 + u] & 8) != 0)) {
                    mood = 2;
                } else if (u > 50 && mood == 0 && (game.fogBits[1][d[u] >> 5][d[101 + u]] >> (d[u] & 31) & 1) != 0) {
                    mood = 1;
                }
            }
        }
        game.mood = (byte) mood;
    }

    /** Story setup: count units of the side, each on the free cell nearest (x, y). */
    void placeUnits(int count, int x, int y, int side, int variant) {
        byte[] d = game.world;
        for (int i = 0; i < count; i++) {
            // Unit 0's target columns are the scratch output, as in GameCanvas.moveSide0To.
            param = 0;
            if (!findFreeCell(1, 127, x, y)) {
                return;
            }
            // The fifth argument is createUnit's variant, not an age. Story fighters are adults
            // (types below 12 are children); 20 is the plain choice, below the 35 of the old.
            game.createUnit((byte) side, d[3131], d[3232], (byte) 20, (byte) variant);
        }
    }

    /** Removes every unit, so the story's new units get ids from 1 and from 51 again. */
    void removeUnits() {
        byte[] d = game.world;
        byte[][] grid = game.grid;
        for (int u = 1; u <= 100; u++) {
            if (d[1919 + u] == 0) {
                continue;
            }
            game.dropFromSelection(u);
            int x = d[u];
            int y = d[101 + u];
            if (grid[y][x] == u) {
                // A unit standing on a rally marker (-111..-123) keeps the marker in 4545.
                byte under = d[4545 + u];
                grid[y][x] = under <= -111 && under >= -123 ? under : 0;
                // The cell it was stepping into is reserved with -128 (see GameCanvas.killUnit).
                int ax = x + table(1, d[606 + u]);
                int ay = y + table(1, 8 + d[606 + u]);
                if (grid[ay][ax] == -128) {
                    grid[ay][ax] = 0;
                }
            }
            d[1919 + u] = 0;
        }
        // Buildings forget their crews, workers and builders: those ids are handed out again.
        for (int b = 1; b <= 60; b++) {
            d[8993 + b] = 0;
            if (d[8749 + b] != 2 || d[8627 + b] != 0) {
                d[8810 + b] = 0;
            }
            if (d[8627 + b] == 1 || d[8627 + b] == 2) {
                d[9237 + b] = 0;
            }
        }
        for (int s = 0; s < 2; s++) {
            game.sideStats[s][11] = 0;
            game.sideStats[s][12] = 0;
            game.sideStats[s][13] = 0;
        }
    }

    /**
     * Before stage 45's scene: removes every animal, so the four scripted spawns that follow find
     * free slots (spawnAnimal spawns nothing when all 22 are taken) and are the only beasts there.
     */
    void removeAnimals() {
        for (int a = 0; a < 22; a++) {
            if (game.world[9513 + a] != 0) {
                GameCanvas.v4Herd_clear(game.world, game.grid, a);
            }
        }
    }

    /** Reveals the disc dx*dx + dy*dy <= radius*radius around (x, y) in both of side 0's fog layers. */
    void revealDisc(int x, int y, int radius) {
        disc(game.fogBits, x, y, radius);
    }

    // The same in the given explored and visible layers.
    private void disc(int[][][] layers, int x, int y, int radius) {
        for (int dy = -radius; dy <= radius; dy++) {
            int half = 0;
            while ((half + 1) * (half + 1) + dy * dy <= radius * radius) {
                half++;
            }
            reveal(layers[0], x - half, x + half, y + dy);
            reveal(layers[1], x - half, x + half, y + dy);
        }
    }

    /**
     * Reveals a w x h rectangle. With markVisible at 0 (the map pass drawing a building the first
     * time) only the explored layer: the building is remembered, not made visible.
     */
    void revealRect(int x, int y, int w, int h) {
        for (int row = y; row < y + h; row++) {
            reveal(game.fogBits[0], x, x + w - 1, row);
            if (markVisible != 0) {
                reveal(game.fogBits[1], x, x + w - 1, row);
            }
        }
    }

    /** The unit refuses an order (kind 12): it shows emote `kind` (animation 77 + kind) for 16 ticks. */
    void showEmote(int kind, int unit, int arg) {
        game.world[3333 + unit] = (byte) kind;
        game.world[2323 + unit] = 16;
    }

    /** After a load: what the record does not hold. */
    void resetUnsaved() {
        // The units' paths are not saved (the load zeroed every path cursor 808).
        clear(unitPaths[0]);
        clear(unitPaths[1]);
        // Nor is the objective's start tick: its clock restarts now, by endSequence's rule.
        objectiveStart = game.sequence == 15 ? 1000000 : game.gameTick;
    }

    // Sets the bits of cells x0..x1 of row y in one fog layer, clipped to the playable map.
    private void reveal(int[][] fog, int x0, int x1, int y) {
        if (y < 0 || y >= game.mapHeight) {
            return;
        }
        if (x0 < 0) {
            x0 = 0;
        }
        if (x1 >= game.mapWidth) {
            x1 = game.mapWidth - 1;
        }
        for (int x = x0; x <= x1; x++) {
            fog[x >> 5][y] |= 1 << (x & 31);
        }
    }

    // T<n>[i] of /a.
    private int table(int n, int i) {
        return game.tables[game.tableStart[n] + i];
    }

    private static void clear(byte[][] a) {
        for (int i = 0; i < a.length; i++) {
            for (int j = 0; j < a[i].length; j++) {
                a[i][j] = 0;
            }
        }
    }
}
