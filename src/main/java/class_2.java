/**
 * The game data and simulation core that class_3 drives (class_3.field_271).
 */
public final class class_2 {

    class_3 game;

    byte[][][] terrainLayers;
    byte[][][] minimap;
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
    byte[][] field_234;
    byte[][] field_235;
    byte[] field_245;
    byte[] cursorR;

    byte field_111;
    byte field_112;
    byte[] field_138;
    int field_139;
    int field_140;
    int field_150;
    int field_154;
    byte field_203;
    byte field_239;
    byte field_240;
    byte field_241;
    byte field_247;
    byte field_248;
    byte field_251;
    int field_252;
    int field_262;

    class_2() {
        // field_138 is indexed by a byte of table 292, so 0..127; class_3 does not allocate it.
        field_138 = new byte[128];
    }

    void init(class_3 game) {
        this.game = game;
    }

    /**
     * Per-map reset, run at the end of class_3.method_352 (a new map, or before a save is read). The
     * arrays whose meaning belongs to the simulation tick (paths, labels, sprites, cursor*) are left
     * to that code.
     */
    void method_24() {
        // Objective 1 is pending (50 = 49 + 1): method_267 starts it when the briefing phase ends.
        field_111 = 50;
        field_112 = 0;
        field_150 = 0;
        field_239 = 0;
        field_203 = 0;
        for (int i = 0; i < field_138.length; i++) {
            field_138[i] = 0;
        }
        field_139 = 0;
        field_140 = 0;
        // The saved block describes the old map's game (field_234/235 hold building ids).
        clear(field_102);
        clear(field_234);
        clear(field_235);
        for (int i = 0; i < field_245.length; i++) {
            field_245[i] = 0;
        }
        field_240 = 0;
        field_241 = 0;
        field_247 = 0;
        field_248 = 0;
        field_251 = 0;
        field_252 = 0;
        // The map's row of table 219, as method_270 sets it on a sub-map switch.
        field_154 = game.field_293[219] + game.field_339 * 4;
    }

    /** One tick of the world, run by class_3.worldTick. */
    void tick() {
    }

    void method_47() {
    }

    void method_48() {
    }

    /**
     * Re-derives the visible fog layer, which is not saved, from the side-0 units and buildings:
     * after placement, after a load and at the end of a story phase.
     */
    void method_49() {
        int[][] visible = game.field_407[1];
        for (int i = 0; i < visible.length; i++) {
            for (int j = 0; j < visible[i].length; j++) {
                visible[i][j] = 0;
            }
        }
        byte[] d = game.field_410;
        for (int u = 1; u <= 50; u++) {
            if (d[1919 + u] > 0) {
                method_190(d[u], d[101 + u], d[4949 + u]);
            }
        }
        for (int b = 1; b <= 30; b++) {
            int type = d[8749 + b];
            // Construction sites (12..19) reveal nothing, as in method_335.
            if (d[8505 + b] > 0 && (type < 12 || type > 19)) {
                method_190(d[8383 + b] + table(138, 104 + type) / 2,
                        d[8444 + b] + table(138, 130 + type) / 2, d[8688 + b] & 15);
            }
        }
    }

    /**
     * Crew pips of a building: low nibble the occupants present (the 8993/4545 chain), high nibble
     * the free places.
     */
    byte method_69(int building) {
        byte[] d = game.field_410;
        int present = 0;
        for (byte k = d[8993 + building]; k > 0; k = d[4545 + k]) {
            present++;
        }
        // Table 174 holds each kind's first entry in table 173, the work animation of each place
        // (method_280), so the next kind's start minus this one's is the number of places.
        int type = d[8749 + building];
        int places = table(174, type + 1) - table(174, type);
        int free = places > present ? places - present : 0;
        return (byte) (free << 4 | present);
    }

    /**
     * Searches rings of growing size around (x, y), up to limit cells away, for an empty cell of
     * the playable map and writes it to the target columns (3131/3232) of unit field_140. Mode 1,
     * the only one called, means an empty cell. Returns false when there is none.
     */
    boolean method_82(int mode, int limit, int x, int y) {
        for (int r = 0; r <= limit; r++) {
            for (int dy = -r; dy <= r; dy++) {
                // Whole rows at the top and bottom of the ring, only its two ends in between.
                int step = dy == -r || dy == r ? 1 : 2 * r;
                for (int dx = -r; dx <= r; dx += step) {
                    int cx = x + dx;
                    int cy = y + dy;
                    if (cx >= 0 && cy >= 0 && cx < game.field_399 && cy < game.field_400
                            && game.field_406[cy][cx] == 0) {
                        game.field_410[3131 + field_140] = (byte) cx;
                        game.field_410[3232 + field_140] = (byte) cy;
                        return true;
                    }
                }
            }
        }
        return false;
    }

    void method_90() {
    }

    boolean method_109(int kind) {
        return false;
    }

    void method_116(int building) {
    }

    void method_118(int unit) {
    }

    void method_136(int unit) {
    }

    boolean method_149(int building) {
        return true;
    }

    void method_150(byte building) {
    }

    void method_152(int building) {
    }

    /** After a load: the animals' paths are not saved (the load zeroed their state 9689). */
    void method_168() {
        clear(minimap[0]);
        clear(minimap[1]);
    }

    void method_169() {
    }

    /** Story setup: count units of the side, each on the free cell nearest (x, y). */
    void method_187(int count, int x, int y, int side, int variant) {
        byte[] d = game.field_410;
        for (int i = 0; i < count; i++) {
            // Unit 0's target columns are the scratch output, as in class_3.method_330.
            field_140 = 0;
            if (!method_82(1, 127, x, y)) {
                return;
            }
            // The fifth argument is method_327's variant, not an age. Story fighters are adults
            // (types below 12 are children); 20 is the plain choice, below the 35 of the old.
            game.method_327((byte) side, d[3131], d[3232], (byte) 20, (byte) variant);
        }
    }

    /** Removes every unit, so the story's new units get ids from 1 and from 51 again. */
    void method_188() {
        byte[] d = game.field_410;
        byte[][] grid = game.field_406;
        for (int u = 1; u <= 100; u++) {
            if (d[1919 + u] == 0) {
                continue;
            }
            game.method_339(u);
            int x = d[u];
            int y = d[101 + u];
            if (grid[y][x] == u) {
                // A unit standing on a rally marker (-111..-123) keeps the marker in 4545.
                byte under = d[4545 + u];
                grid[y][x] = under <= -111 && under >= -123 ? under : 0;
                // The cell it was stepping into is reserved with -128 (see class_3.method_328).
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
            game.field_409[s][11] = 0;
            game.field_409[s][12] = 0;
            game.field_409[s][13] = 0;
        }
    }

    /**
     * Before stage 45's scene: removes every animal, so the four scripted spawns that follow find
     * free slots (method_371 spawns nothing when all 22 are taken) and are the only beasts there.
     */
    void method_189() {
        for (int a = 0; a < 22; a++) {
            if (game.field_410[9513 + a] != 0) {
                class_3.v4Herd_clear(game.field_410, game.field_406, a);
            }
        }
    }

    /** Reveals the disc dx*dx + dy*dy <= radius*radius around (x, y) in both fog layers. */
    void method_190(int x, int y, int radius) {
        for (int dy = -radius; dy <= radius; dy++) {
            int half = 0;
            while ((half + 1) * (half + 1) + dy * dy <= radius * radius) {
                half++;
            }
            reveal(0, x - half, x + half, y + dy);
            reveal(1, x - half, x + half, y + dy);
        }
    }

    /**
     * Reveals a w x h rectangle. With field_262 at 0 (the map pass drawing a building the first
     * time) only the explored layer: the building is remembered, not made visible.
     */
    void method_191(int x, int y, int w, int h) {
        for (int row = y; row < y + h; row++) {
            reveal(0, x, x + w - 1, row);
            if (field_262 != 0) {
                reveal(1, x, x + w - 1, row);
            }
        }
    }

    void method_196(int kind, int unit, int arg) {
    }

    /** After a load: what the record does not hold. */
    void method_198() {
        // The units' paths are not saved (the load zeroed every path cursor 808).
        clear(terrainLayers[0]);
        clear(terrainLayers[1]);
        // Nor is the objective's start tick: its clock restarts now, by method_267's rule.
        field_150 = game.field_519 == 15 ? 1000000 : game.field_274;
    }

    // Sets the bits of cells x0..x1 of row y in one fog layer, clipped to the playable map.
    private void reveal(int layer, int x0, int x1, int y) {
        if (y < 0 || y >= game.field_400) {
            return;
        }
        if (x0 < 0) {
            x0 = 0;
        }
        if (x1 >= game.field_399) {
            x1 = game.field_399 - 1;
        }
        int[][] fog = game.field_407[layer];
        for (int x = x0; x <= x1; x++) {
            fog[x >> 5][y] |= 1 << (x & 31);
        }
    }

    // T<n>[i] of /a.
    private int table(int n, int i) {
        return game.field_292[game.field_293[n] + i];
    }

    private static void clear(byte[][] a) {
        for (int i = 0; i < a.length; i++) {
            for (int j = 0; j < a[i].length; j++) {
                a[i][j] = 0;
            }
        }
    }
}
