/**
 * Flips the game state between its real form and a view in which the two sides trade places. Unit
 * ids 1-50 and 51-100 are exchanged, as are building ids 1-30 and 31-60, both in id-indexed tables
 * of the world byte array and wherever ids are stored as values. Per-side arrays on the canvas are
 * swapped outright. Every step is its own inverse, so one swap undoes another, and the view flag
 * makes repeated calls in the same direction do nothing.
 */
public final class SideView {
    /**
     * True while the canvas data is in swapped form; swap is private and runs only through toView
     * and toReal, which keep this flag matching the data.
     */
    private static boolean view;

    // Slices of the cell array that are swapped or remapped between the two sides.
    private static final int UNIT_TABLES = 83;
    /**
     * Unit tables fill the world array from 0 up to 83 * 101 = 8383, so the building tables start
     * right after them and span 16 * 61 = 976 bytes.
     */
    private static final int BUILDING_BASE = 8383;
    private static final int BUILDING_TABLES = 16;
    /**
     * Offsets of id-valued lists in the world array; their entries are remapped in place but keep
     * their positions.
     */
    private static final int T_TARGET = 4747;
    private static final int T_BUILDING_A = 4444;
    private static final int T_BUILDING_B = 3434;
    private static final int T_WORKER = 8810;
    private static final int T_BUILDING_FIRST = 8993;
    private static final int T_NEXT_IN_BUILDING = 4545;

    private SideView() {
    }

    public static boolean isView() {
        return view;
    }

    public static void toView(GameCanvas s) {
        if (!view) {
            swap(s);
            view = true;
        }
    }

    public static void toReal(GameCanvas s) {
        if (view) {
            swap(s);
            view = false;
        }
    }

    /**
     * Exchanges 1-50 with 51-100, so 7 becomes 57 and 57 becomes 7; 0 and anything above 100 pass
     * through unchanged.
     */
    static int mapUnit(int id) {
        if (id >= 1 && id <= 50) return id + 50;
        if (id >= 51 && id <= 100) return id - 50;
        return id;
    }

    static int mapBuilding(int id) {
        if (id >= 1 && id <= 30) return id + 30;
        if (id >= 31 && id <= 60) return id - 30;
        return id;
    }

    /**
     * Cells hold positive unit ids or negated building ids: -5 maps to -35, while 0 and values
     * below -60 stay as they are.
     */
    static int mapCell(int value) {
        if (value > 0) return mapUnit(value);
        if (value < 0 && value >= -60) return -mapBuilding(-value);
        return value;
    }

    private static void swap(GameCanvas g) {
        byte[] world = g.world;
        // Unit tables hold 101 entries each, building tables 61.
        for (int t = 0; t < UNIT_TABLES; t++) {
            // Entry 0 of each table stays in place; only entries 1-50 and 51-100 trade positions.
            int base = t * 101;
            for (int k = 1; k <= 50; k++) {
                byte tmp = world[base + k];
                world[base + k] = world[base + k + 50];
                world[base + k + 50] = tmp;
            }
        }
        for (int t = 0; t < BUILDING_TABLES; t++) {
            int base = BUILDING_BASE + t * 61;
            for (int k = 1; k <= 30; k++) {
                byte tmp = world[base + k];
                world[base + k] = world[base + k + 30];
                world[base + k + 30] = tmp;
            }
        }
        for (int i = 1; i <= 100; i++) {
            world[T_TARGET + i] = (byte) mapCell(world[T_TARGET + i]);
            world[T_BUILDING_A + i] = (byte) mapBuilding(world[T_BUILDING_A + i]);
            world[T_BUILDING_B + i] = (byte) mapBuilding(world[T_BUILDING_B + i]);
        }
        for (int i = 1; i <= 60; i++) {
            world[T_WORKER + i] = (byte) mapUnit(world[T_WORKER + i]);
            world[T_BUILDING_FIRST + i] = (byte) mapUnit(world[T_BUILDING_FIRST + i]);
        }
        for (int i = 1; i <= 100; i++) {
            world[T_NEXT_IN_BUILDING + i] = (byte) mapUnit(world[T_NEXT_IN_BUILDING + i]);
        }

        byte[][] grid = g.grid;
        for (int row = 0; row < grid.length; row++) {
            byte[] mrow = grid[row];
            for (int col = 0; col < mrow.length; col++) {
                byte v = mrow[col];
                if (v != 0 && v >= -60) mrow[col] = (byte) mapCell(v);
            }
        }

        short[] su = g.sideStats[0];
        g.sideStats[0] = g.sideStats[1];
        g.sideStats[1] = su;
        // After the two rows trade places, entry 17 of each is remapped as a unit id.
        g.sideStats[0][17] = (short) mapUnit(g.sideStats[0][17]);
        g.sideStats[1][17] = (short) mapUnit(g.sideStats[1][17]);
        byte[][] sb = g.buildingOrders[0];
        g.buildingOrders[0] = g.buildingOrders[1];
        g.buildingOrders[1] = sb;

        int[][][] tf = g.fogBits;
        g.fogBits = g.fog1;
        g.fog1 = tf;
        boolean tb = g.callToArmsOn;
        g.callToArmsOn = g.side1Toggles[0];
        g.side1Toggles[0] = tb;
        tb = g.rallyPointOn;
        g.rallyPointOn = g.side1Toggles[1];
        g.side1Toggles[1] = tb;
        tb = g.placingRallyPoint;
        g.placingRallyPoint = g.side1Toggles[2];
        g.side1Toggles[2] = tb;
        tb = g.placingCallToArms;
        g.placingCallToArms = g.side1Toggles[3];
        g.side1Toggles[3] = tb;
        byte ta = g.rallyCell[0];
        g.rallyCell[0] = g.side1Rally[0];
        g.side1Rally[0] = ta;
        ta = g.rallyCell[1];
        g.rallyCell[1] = g.side1Rally[1];
        g.side1Rally[1] = ta;
        byte[][] tg = g.groups;
        g.groups = g.side1Groups;
        g.side1Groups = tg;
        byte[][] tbuildings = g.hutJobs[0];
        g.hutJobs[0] = g.hutJobs[1];
        g.hutJobs[1] = tbuildings;
        for (int s = 0; s < 2; s++) {
            // After the swap, byte 11 of every job record on both sides is remapped as a building
            // id.
            for (int b = 0; b < g.hutJobs[s].length; b++) {
                g.hutJobs[s][b][11] = (byte) mapBuilding(g.hutJobs[s][b][11]);
            }
        }
        for (int i = 0; i < g.workSites[0].length; i++) {
            g.workSites[0][i] = (byte) mapBuilding(g.workSites[0][i]);
        }
        // onlineMoreState is fetched once for each side, and in each only row 0 is remapped.
        byte[][] lay = g.onlineMoreState()[0];
        for (int i = 0; i < lay[0].length; i++) lay[0][i] = (byte) mapBuilding(lay[0][i]);
        lay = g.onlineMoreState()[1];
        for (int i = 0; i < lay[0].length; i++) lay[0][i] = (byte) mapBuilding(lay[0][i]);
        byte[][] ex = g.spotMarks[0];
        g.spotMarks[0] = g.spotMarks[1];
        g.spotMarks[1] = ex;
    }
}
