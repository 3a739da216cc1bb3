/**
 * Captures gameplay state changes made since the last snapshot, encodes them as one compact text line and reverts
 * them locally. Deltas received from the other side are checked for ownership and applied with {@link #apply}.
 * <p>
 * Indices are position based; each side may only write the units, buildings and tables it owns.
 */
public final class CmdCapture {

    /** End of the per-unit tables (83 slots of 101 bytes). */
    private static final int UNIT_TABLES_END = 83 * 101; // 8383

    /** End of the per-building tables (16 blocks of 61 bytes after the unit tables). */
    private static final int BUILDING_TABLES_END = UNIT_TABLES_END + 16 * 61; // 9359

    /** Snapshot buffers, reused between calls. */
    private static byte[] world;
    /**
     * The grid flattened row by row: cell (x, y) sits at y * cellsW + x. The same index is the
     * tag-1 operation index.
     */
    private static byte[] cells;
    /**
     * Width taken from row 0, so every grid row is assumed to have this length.
     */
    private static int cellsW;
    /**
     * Two sides of 26 stats each; side p starts at p * 26.
     */
    private static short[] stocks;
    /**
     * Two sides, five lists of 30 bytes each, at p * 150 + list * 30.
     */
    private static byte[] queues;
    /**
     * Side 0's five control groups of 50 members each, at slot * 50.
     */
    private static byte[] groups;
    /**
     * Side 1's control groups, laid out like groups.
     */
    private static byte[] groups1;
    /**
     * hutJobs flattened in flat3 order; diff3 walks the same order, so the indices line up.
     */
    private static byte[] lists;

    /**
     * workSites flattened by flat2.
     */
    private static byte[] sites;

    /**
     * spotMarks flattened by flat3.
     */
    private static byte[] targets;
    /**
     * One flattened buffer per onlineMoreState() entry; entry i becomes tag 11 + i.
     */
    private static byte[][] more = new byte[5][];

    /** Snapshot of the player toggles and rally points. */
    private static final boolean[] toggles = new boolean[8];
    /**
     * Slots 0-1 copy rallyCell and slots 2-3 copy side1Rally, which matches the tag-7 indices.
     */
    private static final byte[] rally = new byte[4];

    /**
     * Stays false until snapshot runs, so the first capture only seeds the baseline.
     */
    private static boolean hasSnapshot;

    /** Local counters. rejectLog keeps the exact rejected operations so a desync can be traced. */
    public static int rejected;
    /**
     * apply stops appending once the log reaches 2000 characters; later rejections are counted but
     * not logged.
     */
    public static final StringBuffer rejectLog = new StringBuffer();
    /**
     * Counts only captures that produced a non-empty delta.
     */
    public static int captured;

    private CmdCapture() {
    }

    /**
     * Clearing hasSnapshot makes the next captureAndRevert call seed a fresh baseline and return
     * null. The reject log is left as it is.
     */
    public static void reset() {
        hasSnapshot = false;
        rejected = 0;
        captured = 0;
    }

    /** Seeds the baseline without capturing. */
    public static void snapshot(GameCanvas s) {
        // Each buffer is reallocated only when its size differs, so repeated snapshots of
        // unchanged shapes allocate nothing.
        byte[] data = s.world;
        if (world == null || world.length != data.length) {
            world = new byte[data.length];
        }
        System.arraycopy(data, 0, world, 0, data.length);
        byte[][] grid = s.grid;
        // The width is recomputed on every snapshot; captureAndRevert reuses it to index cells.
        cellsW = grid[0].length;
        int cellCount = grid.length * cellsW;
        if (cells == null || cells.length != cellCount) {
            cells = new byte[cellCount];
        }
        for (int y = 0; y < grid.length; y++) {
            System.arraycopy(grid[y], 0, cells, y * cellsW, cellsW);
        }
        short[][] stock = s.sideStats;
        // Fixed-size buffers like this one are allocated once, because their shapes are constant.
        if (stocks == null) stocks = new short[52];
        for (int p = 0; p < 2; p++) {
            System.arraycopy(stock[p], 0, stocks, p * 26, 26);
        }
        byte[][][] queue = s.buildingOrders;
        if (queues == null) queues = new byte[300];
        for (int p = 0; p < 2; p++) {
            for (int l = 0; l < 5; l++) {
                System.arraycopy(queue[p][l], 0, queues, p * 150 + l * 30, 30);
            }
        }
        byte[][] group = s.groups;
        if (groups == null) groups = new byte[250];
        for (int slot = 0; slot < 5; slot++) {
            System.arraycopy(group[slot], 0, groups, slot * 50, 50);
        }
        byte[][] group1 = s.side1Groups;
        if (groups1 == null) groups1 = new byte[250];
        for (int slot = 0; slot < 5; slot++) {
            System.arraycopy(group1[slot], 0, groups1, slot * 50, 50);
        }
        // flat3 and flat2 return the reused buffer, or a new one if the total length changed.
        lists = flat3(s.hutJobs, lists);
        sites = flat2(s.workSites, sites);

        targets = flat3(s.spotMarks, targets);
        // Each array from onlineMoreState() is flattened into the matching more slot.
        byte[][][] moreState = s.onlineMoreState();
        for (int i = 0; i < moreState.length; i++) {
            more[i] = flat2(moreState[i], more[i]);
        }
        // The order here fixes the tag-5 indices: 0-3 are side 0's toggles and 4-7 are side 1's.
        toggles[0] = s.callToArmsOn;
        toggles[1] = s.rallyPointOn;
        toggles[2] = s.placingRallyPoint;
        toggles[3] = s.placingCallToArms;
        for (int i = 0; i < 4; i++) toggles[4 + i] = s.side1Toggles[i];
        rally[0] = s.rallyCell[0];
        rally[1] = s.rallyCell[1];
        rally[2] = s.side1Rally[0];
        rally[3] = s.side1Rally[1];
        hasSnapshot = true;
    }

    /**
     * Diff the post-tick state against the snapshot, encode changes, and REVERT them.
     */
    public static String captureAndRevert(GameCanvas s) {
        // With no baseline there is nothing to diff, so the current state becomes the baseline and
        // no delta is produced.
        if (!hasSnapshot) {
            snapshot(s);
            return null;
        }
        // Stays null until the first difference; add then creates the buffer with its leading "D".
        StringBuffer ops = null;

        byte[] data = s.world;
        // Every world byte is compared to the snapshot; each changed one is recorded as a tag-0
        // operation and restored.
        for (int i = 0; i < data.length; i++) {
            // These ranges are neither recorded nor reverted.
            if (i >= Lockstep.RENDER_STATE && i < Lockstep.RENDER_STATE + 61) {
                continue;
            }
            if (i >= Lockstep.DRAW_LIST && i < Lockstep.DRAW_LIST + 101) {
                continue;
            }
            byte cur = data[i];
            byte was = world[i];
            // Example: cur 0x13 and was 0x02 differ in bit 4, so 0x12 is recorded (cur's high
            // bits, was's bit 0). The local byte becomes 0x03, keeping the new bit 0 and restoring
            // the rest.
            if (i >= Lockstep.RENDER_FLAGS && i < Lockstep.RENDER_FLAGS + 61) {
                // Bit 0 stays local; only the other bits are recorded and reverted.
                if (((cur ^ was) & 0xFE) != 0) {
                    ops = add(ops, 0, i, (cur & 0xFE) | (was & 1));
                    data[i] = (byte) ((was & 0xFE) | (cur & 1));
                }
            } else if (cur != was) {
                // The recorded value is the new one; reverting means the change reaches the state
                // only when the delta goes through apply.
                ops = add(ops, 0, i, cur);
                data[i] = was;
            }
        }
        // Grid cells become tag-1 operations indexed y * cellsW + x. The grid must keep the
        // snapshot's dimensions.
        byte[][] grid = s.grid;
        for (int y = 0; y < grid.length; y++) {
            byte[] row = grid[y];
            int base = y * cellsW;
            for (int x = 0; x < cellsW; x++) {
                if (row[x] != cells[base + x]) {
                    ops = add(ops, 1, base + x, row[x]);
                    row[x] = cells[base + x];
                }
            }
        }
        // Stats are shorts. add masks them to 16 bits, so -1 is sent as 65535 ("1ekf" in base 36),
        // and apply's short cast turns it back into -1.
        short[][] stock = s.sideStats;
        for (int p = 0; p < 2; p++) {
            for (int r = 0; r < 26; r++) {
                if (stock[p][r] != stocks[p * 26 + r]) {
                    ops = add(ops, 2, p * 26 + r, stock[p][r]);
                    stock[p][r] = stocks[p * 26 + r];
                }
            }
        }
        // The tag-3 index is p * 150 + list * 30 + entry, the same layout as the queues buffer.
        byte[][][] queue = s.buildingOrders;
        for (int p = 0; p < 2; p++) {
            for (int l = 0; l < 5; l++) {
                for (int i = 0; i < 30; i++) {
                    int idx = p * 150 + l * 30 + i;
                    if (queue[p][l][i] != queues[idx]) {
                        ops = add(ops, 3, idx, queue[p][l][i]);
                        queue[p][l][i] = queues[idx];
                    }
                }
            }
        }
        // Side 0's groups go out as tag 4; apply accepts tag 4 only from side 0.
        byte[][] group = s.groups;
        for (int sl = 0; sl < 5; sl++) {
            for (int m = 0; m < 50; m++) {
                if (group[sl][m] != groups[sl * 50 + m]) {
                    ops = add(ops, 4, sl * 50 + m, group[sl][m]);
                    group[sl][m] = groups[sl * 50 + m];
                }
            }
        }
        // Side 1's groups use tag 6, which apply accepts only from side 1.
        byte[][] group1 = s.side1Groups;
        for (int sl = 0; sl < 5; sl++) {
            for (int m = 0; m < 50; m++) {
                if (group1[sl][m] != groups1[sl * 50 + m]) {
                    ops = add(ops, 6, sl * 50 + m, group1[sl][m]);
                    group1[sl][m] = groups1[sl * 50 + m];
                }
            }
        }
        // The remaining tables are diffed and reverted in place by diff3 and diff2, using indices
        // into the flattened buffers.
        ops = diff3(ops, 8, s.hutJobs, lists);

        ops = diff2(ops, 9, s.workSites, sites);

        ops = diff3(ops, 10, s.spotMarks, targets);
        // The onlineMoreState entries take consecutive tags starting at 11.
        byte[][][] m = s.onlineMoreState();
        for (int i = 0; i < m.length; i++) {
            ops = diff2(ops, 11 + i, m[i], more[i]);
        }
        // Toggles are sent as 1 or 0 under tag 5, indexed like the toggles buffer.
        boolean[] curToggles = {s.callToArmsOn, s.rallyPointOn, s.placingRallyPoint, s.placingCallToArms,
                s.side1Toggles[0], s.side1Toggles[1], s.side1Toggles[2], s.side1Toggles[3]};
        for (int i = 0; i < 8; i++) {
            if (curToggles[i] != toggles[i]) {
                ops = add(ops, 5, i, curToggles[i] ? 1 : 0);
            }
        }
        // All eight toggles are restored from the snapshot unconditionally, whether or not they
        // changed.
        s.callToArmsOn = toggles[0];
        s.rallyPointOn = toggles[1];
        s.placingRallyPoint = toggles[2];
        s.placingCallToArms = toggles[3];
        for (int i = 0; i < 4; i++) s.side1Toggles[i] = toggles[4 + i];
        // Rally bytes are sent as 0..255; apply's byte cast restores negative values.
        byte[] curRally = {s.rallyCell[0], s.rallyCell[1], s.side1Rally[0], s.side1Rally[1]};
        for (int i = 0; i < 4; i++) {
            if (curRally[i] != rally[i]) {
                ops = add(ops, 7, i, curRally[i] & 0xFF);
            }
        }
        s.rallyCell[0] = rally[0];
        s.rallyCell[1] = rally[1];
        s.side1Rally[0] = rally[2];
        s.side1Rally[1] = rally[3];

        // A tick with no changes yields null and does not count as captured.
        if (ops == null) return null;
        captured++;
        return ops.toString();
    }

    /** Flatten a 3-deep byte array into `out` (reused), row-major in iteration order. */
    private static byte[] flat3(byte[][][] a, byte[] out) {
        // The first pass totals the row lengths to size the buffer; the second copies the rows in
        // the same order diff3 later uses.
        int n = 0;
        for (int i = 0; i < a.length; i++) for (int j = 0; j < a[i].length; j++) n += a[i][j].length;
        if (out == null || out.length != n) out = new byte[n];
        int k = 0;
        for (int i = 0; i < a.length; i++) {
            for (int j = 0; j < a[i].length; j++) {
                System.arraycopy(a[i][j], 0, out, k, a[i][j].length);
                k += a[i][j].length;
            }
        }
        return out;
    }

    /**
     * Two-level version of flat3: it concatenates the rows in order and reuses out only when the
     * total length is unchanged.
     */
    private static byte[] flat2(byte[][] a, byte[] out) {
        int n = 0;
        for (int i = 0; i < a.length; i++) n += a[i].length;
        if (out == null || out.length != n) out = new byte[n];
        int k = 0;
        for (int i = 0; i < a.length; i++) {
            System.arraycopy(a[i], 0, out, k, a[i].length);
            k += a[i].length;
        }
        return out;
    }

    /**
     * The running index i advances over every byte in flat3 order, so was[i] is that byte's
     * snapshot value. The array shapes must not have changed since the snapshot.
     */
    private static StringBuffer diff3(StringBuffer ops, int tag, byte[][][] a, byte[] was) {
        int i = 0;
        for (int p = 0; p < a.length; p++) {
            for (int q = 0; q < a[p].length; q++) {
                byte[] row = a[p][q];
                for (int k = 0; k < row.length; k++, i++) {
                    if (row[k] != was[i]) {
                        ops = add(ops, tag, i, row[k]);
                        row[k] = was[i];
                    }
                }
            }
        }
        return ops;
    }

    /**
     * Same walk as diff3 over two levels, matching flat2's layout.
     */
    private static StringBuffer diff2(StringBuffer ops, int tag, byte[][] a, byte[] was) {
        int i = 0;
        for (int p = 0; p < a.length; p++) {
            byte[] row = a[p];
            for (int k = 0; k < row.length; k++, i++) {
                if (row[k] != was[i]) {
                    ops = add(ops, tag, i, row[k]);
                    row[k] = was[i];
                }
            }
        }
        return ops;
    }

    /**
     * Appends "_key_value" in base 36, where key = tag * 100000 + index. For example, tag 2, index
     * 27, value 5 gives "_4acb_5". Indices must stay below 100000 so that apply can split the key
     * back apart.
     */
    private static StringBuffer add(StringBuffer ops, int tag, int i, int v) {
        if (ops == null) ops = new StringBuffer("D");
        ops.append('_').append(Integer.toString(tag * 100000 + i, 36));
        ops.append('_').append(Integer.toString(v & 0xFFFF, 36));
        return ops;
    }

    // ------------------------------------------------------------ apply

    /**
     * Applies a delta sent by side p; rejected operations are counted and logged.
     */
    public static void apply(GameCanvas s, int p, String delta) {
        // Position 0 holds the "D" marker. i always points at the '_' before the next key, so a
        // bare "D" applies nothing.
        int i = 1;
        int n = delta.length();
        while (i < n) {
            int keyEnd = delta.indexOf('_', i + 1);
            // A key with no following '_' ends parsing silently.
            if (keyEnd < 0) break;
            int valueEnd = delta.indexOf('_', keyEnd + 1);
            // The last value runs to the end of the string.
            if (valueEnd < 0) valueEnd = n;
            int key;
            int val;
            try {
                key = Integer.parseInt(delta.substring(i + 1, keyEnd), 36);
                val = Integer.parseInt(delta.substring(keyEnd + 1, valueEnd), 36);
            } catch (NumberFormatException e) {

                // A malformed number abandons the rest of the delta. Operations already applied
                // stay applied, and this rejection is not logged.
                rejected++;
                return;
            }
            i = valueEnd;
            // Undoes add's packing; for example, key 200027 splits into tag 2 and index 27.
            int tag = key / 100000;
            int idx = key % 100000;
            if (!applyOne(s, p, tag, idx, val)) {
                rejected++;
                // The value is logged as a byte, so a stat value outside -128..127 appears
                // truncated in the log.
                if (rejectLog.length() < 2000) {
                    rejectLog.append(p).append(':').append(tag).append('/').append(idx)
                            .append('=').append((byte) val).append(' ');
                }
            }
        }
    }

    /**
     * Side-p's entity slots. Side 0 owns units 1..50 / buildings 1..30, side 1 owns 51..100 / 31..60.
     */
    private static boolean ownUnit(int p, int slot) {
        // Slot 0 and slots above 100 belong to neither side.
        return slot >= 1 + 50 * p && slot <= 50 + 50 * p;
    }

    private static boolean ownBuilding(int p, int bldg) {
        return bldg >= 1 + 30 * p && bldg <= 30 + 30 * p;
    }

    /**
     * A grid cell value the player may legitimately write: empty, one of their units, or one of their buildings.
     */
    private static boolean ownCell(int p, int v) {
        // Cell bytes encode positive values as unit ids and -1..-60 as building ids; anything
        // below -60 is rejected.
        if (v == 0) return true;
        if (v > 0) return ownUnit(p, v);       // unit id
        if (v >= -60) return ownBuilding(p, -v); // negated building id
        return false;
    }

    /**
     * Applies one decoded operation, returning false when it must be rejected.
     */
    private static boolean applyOne(GameCanvas s, int p, int tag, int i, int v) {
        switch (tag) {
            case 0: {
                // Tag 0 writes are limited to the unit and building tables, and to slots the
                // sender owns.
                byte[] data = s.world;
                if (i < 0 || i >= data.length) return false;
                // The ranges capture keeps local are never written from the other side either.
                if ((i >= Lockstep.RENDER_STATE && i < Lockstep.RENDER_STATE + 61) || (i >= Lockstep.DRAW_LIST && i < Lockstep.DRAW_LIST + 101)) return false;
                // Each 101-byte unit table is indexed by unit slot, so i % 101 is the slot. For
                // example, i = 152 gives slot 51, which only side 1 may write.
                if (i < UNIT_TABLES_END) {
                    if (!ownUnit(p, i % 101)) return false;
                } else if (i < BUILDING_TABLES_END) {
                    // Building tables are 61 bytes each after the unit tables. For example, i =
                    // 8383 + 61 + 5 gives building 5, which belongs to side 0.
                    if (!ownBuilding(p, (i - UNIT_TABLES_END) % 61)) return false;
                } else {
                    return false; // beyond the unit/building tables
                }
                if (i >= Lockstep.RENDER_FLAGS && i < Lockstep.RENDER_FLAGS + 61) {
                    // The receiver keeps its own bit 0, mirroring how capture leaves that bit out.
                    data[i] = (byte) ((v & 0xFE) | (data[i] & 1));
                } else {
                    data[i] = (byte) v;
                }
                return true;
            }
            case 1: {
                byte[][] grid = s.grid;
                // The cell is decoded with the grid's row-0 width, as on the capture side.
                int w = grid[0].length;
                int y = i / w;
                int x = i % w;
                if (y < 0 || y >= grid.length) return false;
                byte nv = (byte) v;
                // Both the new value and the one it replaces must be empty or belong to this side.
                if (!ownCell(p, nv) || !ownCell(p, grid[y][x])) return false;
                grid[y][x] = nv;
                return true;
            }
            case 2: {
                // Only the sender's own 26 stats are accepted; for example, side 1 with i = 30
                // writes stat 4.
                if (i / 26 != p || i >= 52) return false;
                s.sideStats[p][i % 26] = (short) v;
                return true;
            }
            case 3: {
                // For example, side 1 with i = 200 gives k = 50, which is list 1, entry 20.
                if (i / 150 != p || i >= 300) return false;
                int k = i % 150;
                s.buildingOrders[p][k / 30][k % 30] = (byte) v;
                return true;
            }
            case 4: {
                // Side 0's control groups; only side 0 may write them.
                if (p != 0 || i >= 250) return false;
                s.groups[i / 50][i % 50] = (byte) v;
                return true;
            }
            case 5: {
                // Side 0 may set indices 0-3 and side 1 indices 4-7.
                if (i < 0 || i > 7 || i / 4 != p) return false; // only the four toggles of our own side
                boolean b = v != 0;
                if (i == 0) s.callToArmsOn = b;
                else if (i == 1) s.rallyPointOn = b;
                else if (i == 2) s.placingRallyPoint = b;
                else if (i == 3) s.placingCallToArms = b;
                else s.side1Toggles[i - 4] = b;
                return true;
            }
            case 6: {
                // Side 1's control groups; the converse of opcode 4.
                if (p != 1 || i >= 250) return false;
                s.side1Groups[i / 50][i % 50] = (byte) v;
                return true;
            }
            case 7: {
                // Indices 0-1 are side 0's rally and 2-3 are side 1's.
                if (i < 0 || i > 3 || i / 2 != p) return false; // our own rally only
                if (i < 2) s.rallyCell[i] = (byte) v;
                else s.side1Rally[i - 2] = (byte) v;
                return true;
            }
            case 8: { // this side's unit order blocks
                byte[][][] a = s.hutJobs;
                // Each slot is 12 bytes, so one side covers slots * 12 indices, and i / per must
                // equal the sender.
                int per = a[0].length * 12;
                if (i < 0 || i >= 2 * per || i / per != p) return false;
                int slot = (i % per) / 12;
                int off = i % 12;
                byte nv = (byte) v;
                // Offset 11 holds a building id; it must be empty or one of this side's buildings.
                if (off == 11 && nv != 0 && !ownBuilding(p, nv)) return false;
                a[p][slot][off] = nv;
                return true;
            }
            case 9: { // building blocks (header row = building id)
                byte[][] b = s.workSites;
                // Row 0 of workSites holds a building id for each column; the column's current
                // header decides who may write anywhere in it.
                int w = b[0].length;
                if (i < 0 || i >= b.length * w) return false;
                int r = i / w;
                int c = i % w;
                // This checks the existing owner of the column.
                if (b[0][c] != 0 && !ownBuilding(p, b[0][c])) return false; // cannot write another owner's slot
                byte nv = (byte) v;
                // A new header value must be empty or one of the sender's own buildings.
                if (r == 0 && nv != 0 && !ownBuilding(p, nv)) return false; // only replace with a building you own
                b[r][c] = nv;
                return true;
            }
            case 10: {
                byte[][][] r = s.spotMarks;
                // per is the byte count of one side's spotMarks, with rows assumed as long as
                // r[0][0].
                int per = r[0].length * r[0][0].length;
                if (i < 0 || i >= 2 * per || i / per != p) return false;
                int slot = (i % per) / r[0][0].length;
                int off = i % r[0][0].length;
                r[p][slot][off] = (byte) v;
                return true;
            }
            case 11:
            case 12:
            case 13:
            case 14:
            case 15: { // tags 11-15 map straight to onlineMoreState() indices 0-4
                // For tags 11 and 12 the header row holds building ids; keep writes inside the sender's buildings.
                byte[][] a = s.onlineMoreState()[tag - 11];
                int w = a[0].length;
                if (i < 0 || i >= a.length * w) return false;
                int r = i / w;
                int c = i % w;
                byte nv = (byte) v;
                if (tag == 11 || tag == 12) {
                    if (a[0][c] != 0 && !ownBuilding(p, a[0][c])) return false;
                    if (r == 0 && nv != 0 && !ownBuilding(p, nv)) return false;
                }
                a[r][c] = nv;
                return true;
            }
            // Any unknown tag is rejected and logged like other refusals.
            default:
                return false;
        }
    }
}
