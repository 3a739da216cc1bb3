import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class class_3 extends Canvas implements Runnable {
    static Image v4Herd_right;

    static Image v4Herd_left;

    static Image v4Herd_attackRight;

    static Image v4Herd_attackLeft;

    static short[] v4Herd_queue;

    static short[] v4Herd_parent;

    public static void v4Herd_wave(byte[] st, int s, int crowd) {
        // The counter, threshold and mixed value sit at index 4 of the 22-wide per-slot tables.
        // Index 4 is outside the herd slots 15..21.
        if (st[9473] != 127 || crowd <= 0) return;
        // Bytes 9407 (low) and 9429 (high) form one 16-bit value, mixed with s and stored back.
        int r = ((st[9407] & 255) | (st[9429] & 255) << 8) ^ s;
        st[9407] = (byte) r;
        st[9429] = (byte) (r >> 8);
        if (st[9363] < 3) st[9363]++;
        if (st[9363] >= st[9385]
                && v4Herd_number(st, 9451, 9495, 9539, 9561) == 0)
            v4Herd_number(st, 9451, 9495, 9539, 9561, 240 + s);
    }

    public static boolean v4Herd_naturalFree(byte[] st, int i) {
        return v6Reptile_naturalFree(st, i);
    }

    public static int v4Herd_nativeHealth(byte[] st, int i, int h) {
        return v6Reptile_nativeHealth(st, i, h);
    }

    public static void v4Herd_retaliate(byte[] st, int i, int d) {
        if (!V2Runtime.retaliation(st, i, d)) return;
        if (i <= 0 || i > 100 || st[1919 + i] <= 0 || st[1414 + i] < 12) return;
        st[6626 - 465 + i] = 4;
        // The cast wraps once 101 + d exceeds 127.
        st[4931 - 184 + i] = (byte) (101 + d);
    }

    static int v4Herd_alive(byte[] st) {
        int n = 0;
        for (int h = 15; h <= 21; h++)
            if (v4Herd_isSlot(st, h) && st[9513 + h] > 0) n++;
        return n;
    }

    static void v4Herd_buffers(int n) {
        // The buffers only grow, and both always share one length.
        if (v4Herd_queue == null || v4Herd_queue.length < n) {
            v4Herd_queue = new short[n];
            v4Herd_parent = new short[n];
        }
    }

    static int v4Herd_house(byte[] st, int cx, int cy) {
        int best = 100000, hi = 0;
        for (int h = 1; h <= 30; h++) {
            if (st[8505 + h] <= 0) continue;
            int d = Math.abs((st[8383 + h] & 255) - cx)
                    + Math.abs((st[8444 + h] & 255) - cy);
            // Strict < keeps the lowest index on ties. 0 means no house exists.
            if (d < best) { best = d; hi = h; }
        }
        return hi;
    }

    static int v4Herd_human(byte[] st, int cx, int cy) {
        int best = 100000, pi = 0;
        for (int p = 1; p <= 50; p++) {
            if (st[1919 + p] <= 0) continue;
            int d = Math.abs((st[p] & 255) - cx)
                    + Math.abs((st[101 + p] & 255) - cy);
            if (d < best) { best = d; pi = p; }
        }
        return pi;
    }

    static int v4Herd_near(byte[][] terr, int cx, int cy, int land, int tu, int tv) {
        int best = 100000, tile = -1;
        for (int yy = Math.max(1, cy - 1); yy <= Math.min(tv - 2, cy + 1); yy++)
            for (int xx = Math.max(1, cx - 1); xx <= Math.min(tu - 2, cx + 1); xx++) {
                if (terr[yy][xx] != land) continue;
                int d = Math.abs(xx - cx) + Math.abs(yy - cy);
                if (d < best) {
                    best = d;
                    // Packed x | (y << 8). The search covers only the clipped 3x3 window, and -1
                    // means no match.
                    tile = xx | (yy << 8);
                }
            }
        return tile;
    }

    static void v4Herd_clear(byte[] st, byte[][] terr, int h) {
        int x = st[9359 + h] & 255, y = st[9381 + h] & 255;
        // The tile is cleared only if it still carries this slot's id, so another occupant is not
        // wiped.
        if (terr[y][x] == 101 + h) terr[y][x] = 0;
        st[9513 + h] = 0;
        st[9601 + h] = 0;
        st[9711 + h] = 0;
    }

    static boolean v4Herd_pass(int t) {
        // Stored bytes 128..255 read as negative and are impassable, so only 0..122 pass.
        return t == 0 || (t > 0 && t <= 122);
    }

    static boolean v4Herd_land(byte[][] terr, int x, int y) {
        int t = terr[y][x] & 255;
        return t <= 24 || (t >= 44 && t <= 62);
    }

    static boolean v4Herd_away(byte[] st, int x, int y) {
        for (int h = 1; h <= 30; h++) {
            if (st[8505 + h] <= 0) continue;
            int d = Math.abs(x - (st[8383 + h] & 255))
                    + Math.abs(y - (st[8444 + h] & 255));
            if (d < 12) return false;
        }
        return true;
    }

    static void v4Herd_chooseRoam(byte[] st, byte[][] mat, byte[][] terr,
                                  int tu, int tv, int h) {
        int hx = st[9645 + h] & 255, hy = st[9667 + h] & 255;
        for (int tries = 0; tries < 120; tries++) {
            int x = hx + v4Herd_random(st, 11) - 5;
            int y = hy + v4Herd_random(st, 11) - 5;
            if (x < 2 || y < 2 || x >= tu - 2 || y >= tv - 2) continue;
            if (mat[y][x] != 0 || !v4Herd_land(terr, x, y)
                    || !v4Herd_away(st, x, y)) continue;
            st[9403 + h] = (byte) x;
            st[9425 + h] = (byte) y;
            return;
        }
        // After 120 failed tries the target falls back to the home tile.
        st[9403 + h] = (byte) hx;
        st[9425 + h] = (byte) hy;
    }

    // breadth-first step counts from (sx, sy); -1 marks unreachable tiles
    static void v4Herd_reach(byte[][] terr, int tu, int tv, int sx, int sy) {
        v4Herd_buffers(tu * tv);
        for (int i = 0; i < tu * tv; i++) v4Herd_parent[i] = -1;
        // Tiles are indexed y * tu + x and stored in shorts, so tu * tv must stay within 32767.
        int service = sy * tu + sx;
        int head = 0, tail = 1;
        v4Herd_parent[service] = 0;
        v4Herd_queue[0] = (short) service;
        while (head < tail) {
            int p = v4Herd_queue[head++];
            int x = p % tu, y = p / tu;
            for (int dir = 0; dir < 4; dir++) {
                int nx = x + (dir == 0 ? 1 : dir == 1 ? -1 : 0);
                int ny = y + (dir == 2 ? 1 : dir == 3 ? -1 : 0);
                if (nx < 1 || ny < 1 || nx >= tu - 1 || ny >= tv - 1) continue;
                int q = ny * tu + nx;
                if (v4Herd_parent[q] >= 0 || !v4Herd_pass(terr[ny][nx])) continue;
                v4Herd_parent[q] = (short) (v4Herd_parent[p] + 1);
                v4Herd_queue[tail++] = (short) q;
            }
        }
    }

    static int v4Herd_freeSlot(byte[] st) {
        for (int h = 15; h <= 21; h++)
            if (st[9513 + h] <= 0) return h;
        return -1;
    }

    static boolean v4Herd_spawnWild(byte[] st, byte[][] mat, byte[][] terr,
                                    int tu, int tv) {
        int h = v4Herd_freeSlot(st);
        if (h < 0) return false;
        int sx = -1, sy = -1;
        for (int tries = 0; tries < 500; tries++) {
            int x = 2 + v4Herd_random(st, tu - 4);
            int y = 2 + v4Herd_random(st, tv - 4);
            if (mat[y][x] != 0 || !v4Herd_land(terr, x, y)
                    || !v4Herd_away(st, x, y)) continue;
            boolean close = false;
            for (int p = 1; p <= 100; p++)
                if (st[1919 + p] > 0 && Math.abs((st[p] & 255) - x)
                        + Math.abs((st[101 + p] & 255) - y) < 10)
                    close = true;
            if (close) continue;
            sx = x;
            sy = y;
            break;
        }
        if (sx < 0) return false;
        // The loop clears all 17 per-slot tables (9359, 9381, ... 9711, stride 22) for this slot
        // before the new values go in.
        for (short o = 9359; o <= 9711; o += 22) st[o + h] = 0;
        st[9469 + h] = 127;
        st[9535 + h] = 1;
        st[9557 + h] = 11;
        st[9513 + h] = 100;
        st[9645 + h] = (byte) sx;
        st[9359 + h] = (byte) sx;
        st[9667 + h] = (byte) sy;
        st[9381 + h] = (byte) sy;
        st[9403 + h] = (byte) sx;
        st[9425 + h] = (byte) sy;
        st[9689 + h] = 0;
        // The map marker is 101 + slot, which is 116..122 for slots 15..21. v4Herd_clear only
        // erases a tile that still holds that exact id.
        mat[sy][sx] = (byte) (101 + h);
        return true;
    }

    public static int v4Herd_relocateTiger(byte[] st, byte[][] mat, int tu, int tv,
                                           int ox, int oy) {
        // The result is packed as x | (y << 8), so coordinates must be below 256. The original
        // tile is returned whenever no move is needed or none is found.
        if (st == null || mat == null || tu < 8 || tv < 8) return ox | (oy << 8);
        int nearestHuman = 100000, nearestHouse = 100000;
        for (int p = 1; p <= 50; p++) {
            if (st[1919 + p] <= 0) continue;
            nearestHuman = Math.min(nearestHuman, Math.abs((st[p] & 255) - ox)
                    + Math.abs((st[101 + p] & 255) - oy));
        }
        for (int h = 1; h <= 30; h++) {
            if (st[8505 + h] <= 0) continue;
            nearestHouse = Math.min(nearestHouse, Math.abs((st[8383 + h] & 255) - ox)
                    + Math.abs((st[8444 + h] & 255) - oy));
        }
        // A tiger already 24 steps from every human and 18 from every house stays where it is.
        if (nearestHuman >= 24 && nearestHouse >= 18) return ox | (oy << 8);

        int best = 1073741824, bx = -1, by = -1;
        for (int y = Math.max(2, oy - 20); y <= Math.min(tv - 3, oy + 20); y++)
            for (int x = Math.max(2, ox - 20); x <= Math.min(tu - 3, ox + 20); x++) {
                if (mat[y][x] != 0) continue;
                int human = 100000, house = 100000, tower = 100000, trooper = 100000;
                for (int p = 1; p <= 50; p++)
                    if (st[1919 + p] > 0) human = Math.min(human, Math.abs(
                            (st[p] & 255) - x) + Math.abs((st[101 + p] & 255) - y));
                for (int h = 1; h <= 30; h++)
                    if (st[8505 + h] > 0) house = Math.min(house, Math.abs(
                            (st[8383 + h] & 255) - x) + Math.abs((st[8444 + h] & 255) - y));
                for (int h = 31; h <= 60; h++)
                    if (st[8505 + h] > 0) tower = Math.min(tower, Math.abs(
                            (st[8383 + h] & 255) - x) + Math.abs((st[8444 + h] & 255) - y));
                // Troopers are live slots with type 1 that do not carry the 127 herd marker.
                for (int h = 0; h < 22; h++)
                    if (st[9513 + h] > 0 && st[9535 + h] == 1
                            && st[9469 + h] != 127) trooper = Math.min(trooper,
                            Math.abs((st[9359 + h] & 255) - x)
                                    + Math.abs((st[9381 + h] & 255) - y));
                if (human < 24 || house < 18 || tower < 10 || trooper < 9) continue;
                // Squared distance picks the closest qualifying tile within a 41x41 window.
                int d = (x - ox) * (x - ox) + (y - oy) * (y - oy);
                if (d < best) {
                    best = d;
                    bx = x;
                    by = y;
                }
            }
        return bx < 0 ? ox | (oy << 8) : bx | (by << 8);
    }

    static boolean v4Herd_spawnRaid(byte[] st, byte[][] mat, byte[][] terr,
                                    int tu, int tv, int s) {
        int hi = v4Herd_house(st, tu / 2, tv / 2), cx, cy;
        if (hi > 0) {
            cx = st[8383 + hi] & 255;
            cy = st[8444 + hi] & 255;
        } else {
            int p = v4Herd_human(st, tu / 2, tv / 2);
            if (p == 0) return false;
            cx = st[p] & 255;
            cy = st[101 + p] & 255;
        }
        int sx = -1, sy = -1;
        // The search takes the first free tile in squares of growing radius around the anchor, not
        // the closest one. The inner break plus the sx < 0 tests end all three loops.
        for (int radius = 1; radius < 10 && sx < 0; radius++)
            for (int y = Math.max(1, cy - radius); y <= Math.min(tv - 2, cy + radius) && sx < 0; y++)
                for (int x = Math.max(1, cx - radius); x <= Math.min(tu - 2, cx + radius); x++)
                    if (mat[y][x] == 0) {
                        sx = x;
                        sy = y;
                        break;
                    }
        if (sx < 0) return false;
        // Reachability is measured over mat, not terr, so only tiles joined to the start through
        // free or marked map tiles qualify.
        v4Herd_reach(mat, tu, tv, sx, sy);
        int size = 2 + v4Herd_random(st, 2);
        int dir = v4Herd_random(st, 8);
        // The goal is 17 tiles from the anchor in one of eight directions. For example, dir 0
        // gives (+17, 0), dir 1 gives (+17, +17), dir 4 gives (-17, 0) and dir 6 gives (0, -17).
        int gx = cx + (dir == 0 || dir == 1 || dir == 7 ? 17 : dir >= 3 && dir <= 5 ? -17 : 0);
        int gy = cy + (dir >= 1 && dir <= 3 ? 17 : dir >= 5 ? -17 : 0);

        int rx = -1, ry = -1, best = 100000;
        // The rally point must be free, reachable, on land, 12..24 steps from the anchor and at
        // least 18 from every house. Its 13x13 window must also hold at least size usable tiles.
        // The one nearest the goal wins.
        for (int y = 2; y < tv - 2; y++)
            for (int x = 2; x < tu - 2; x++) {
                if (mat[y][x] != 0 || v4Herd_parent[y * tu + x] < 0
                        || !v4Herd_land(terr, x, y)) continue;
                int centerD = Math.abs(x - cx) + Math.abs(y - cy);
                if (centerD < 12 || centerD > 24) continue;
                boolean clear = true;
                for (int h = 1; h <= 30; h++)
                    if (st[8505 + h] > 0 && Math.abs(x - (st[8383 + h] & 255))
                            + Math.abs(y - (st[8444 + h] & 255)) < 18) clear = false;
                if (!clear) continue;
                int room = 0;
                for (int yy = Math.max(2, y - 6); yy <= Math.min(tv - 3, y + 6); yy++)
                    for (int xx = Math.max(2, x - 6); xx <= Math.min(tu - 3, x + 6); xx++)
                        if (mat[yy][xx] == 0 && v4Herd_parent[yy * tu + xx] >= 0
                                && v4Herd_land(terr, xx, yy) && v4Herd_away(st, xx, yy)) room++;
                if (room < size) continue;
                int d = (x - gx) * (x - gx) + (y - gy) * (y - gy);
                if (d < best) {
                    best = d;
                    rx = x;
                    ry = y;
                }
            }
        if (rx < 0) return false;
        int free = 0;
        for (int h = 15; h <= 21; h++)
            if (st[9513 + h] <= 0) free++;
        if (free < size) return false;
        // These hold at most three members, so size must stay 2 or 3.
        int[] px = new int[3], py = new int[3];
        // Every position is chosen before any slot or map tile is written, so a false return
        // leaves the herd slots and map untouched.
        for (int i = 0; i < size; i++) {
            int bx = -1, by = -1, pd = 100000;
            for (int y = Math.max(2, ry - 6); y <= Math.min(tv - 3, ry + 6); y++)
                for (int x = Math.max(2, rx - 6); x <= Math.min(tu - 3, rx + 6); x++) {
                    if (mat[y][x] != 0 || v4Herd_parent[y * tu + x] < 0
                            || !v4Herd_land(terr, x, y) || !v4Herd_away(st, x, y)) continue;
                    // mat is not marked during selection, so members must sit at least 2 steps
                    // apart or they could share a tile.
                    boolean separate = true;
                    for (int j = 0; j < i; j++)
                        if (Math.abs(px[j] - x) + Math.abs(py[j] - y) < 2) separate = false;
                    if (!separate) continue;
                    int d = (x - rx) * (x - rx) + (y - ry) * (y - ry);
                    if (d < pd) {
                        pd = d;
                        bx = x;
                        by = y;
                    }
                }
            if (bx < 0) return false;
            px[i] = bx;
            py[i] = by;
        }
        int made = 0;
        for (int h = 15; h <= 21 && made < size; h++) {
            if (st[9513 + h] > 0) continue;
            for (short o = 9359; o <= 9711; o += 22) st[o + h] = 0;
            st[9469 + h] = 127;
            st[9535 + h] = 1;
            st[9557 + h] = 11;
            st[9513 + h] = 100;
            st[9645 + h] = (byte) px[made];
            st[9359 + h] = (byte) px[made];
            st[9667 + h] = (byte) py[made];
            st[9381 + h] = (byte) py[made];
            st[9403 + h] = (byte) px[made];
            st[9425 + h] = (byte) py[made];
            // A 1 here marks raid members, where v4Herd_spawnWild writes 0.
            st[9689 + h] = 1;
            mat[py[made]][px[made]] = (byte) (101 + h);
            made++;
        }
        st[9671] = 1;
        st[9715] = (byte) size;
        // This restarts the counter that v4Herd_wave raises to at most 3. The 2..3 threshold set
        // next can therefore always be reached.
        st[9363] = 0;
        st[9385] = (byte) (2 + v4Herd_random(st, 2));
        v4Herd_number(st, 9451, 9495, 9539, 9561, 0);
        v4Herd_number(st, 9583, 9605, 9627, 9649, s);
        return true;
    }

    public static void v4Herd_draw(Graphics gc, byte[] st, int f, int sx, int sy,
                                   int i) {
        if (v6Reptile_isSlot(st, i)) {
            v6Reptile_draw(gc, st, f, sx, sy, i);
            return;
        }
        if (!v4Herd_isSlot(st, i) || st[9513 + i] <= 0) return;
        boolean left = st[9491 + i] == 4;
        boolean attack = st[9711 + i] > 0;
        Image img;
        // Sprites load once and are cached. After an IOException the field stays null, so loading
        // is retried on the next draw.
        try {
            if (left) {
                if (attack) {
                    if (v4Herd_attackLeft == null) v4Herd_attackLeft = Image.createImage("/voi-la.png");
                    img = v4Herd_attackLeft;
                } else {
                    if (v4Herd_left == null) v4Herd_left = Image.createImage("/voi-l.png");
                    img = v4Herd_left;
                }
            } else if (attack) {
                if (v4Herd_attackRight == null) v4Herd_attackRight = Image.createImage("/voi-ra.png");
                img = v4Herd_attackRight;
            } else {
                if (v4Herd_right == null) v4Herd_right = Image.createImage("/voi-r.png");
                img = v4Herd_right;
            }
        } catch (IOException ex) {
            return;
        }
        // The idle sprite drops 1 px on alternate 7-frame spans. Adding i puts neighbouring slots
        // out of step. For example, f=14 and i=1 give (2+1)%2 = 1.
        ElephantMotion.draw(gc, img, sx - 15, sy - 30 - (attack ? 0 : (f / 7 + i) % 2),
                20, st, f, sx, sy, i);
    }

    static byte[] v5Plan_clean;

    static int[][] v5Plan_offsets;

    static byte[][] v5Plan_values;

    /**
     * The first call snapshots st, and every later call restores that snapshot first, so patches
     * never pile up across chapters. st must keep the same length on every call.
     */
    public static void v5Plan_configure(byte[] st, int carry) {
        if (st == null) return;
        if (v5Plan_clean == null) {
            v5Plan_clean = new byte[st.length];
            System.arraycopy(st, 0, v5Plan_clean, 0, st.length);
        }
        System.arraycopy(v5Plan_clean, 0, st, 0, st.length);
        // carry 12..16 selects chapters 0..4. Any other carry only restores the snapshot.
        if (carry < 12 || carry > 16) return;
        if (v5Plan_offsets == null) {
            v5Plan_offsets = new int[5][];
            v5Plan_values = new byte[5][];
            try {
                // The class is found by its name string, so renaming it breaks loading.
                DataInputStream in = new DataInputStream(Class.forName("class_3")
                        .getResourceAsStream("/wave-plan"));
                // Layout per chapter, five in a row: an unsigned short count, then count pairs of
                // an unsigned short offset and a signed byte value.
                for (int chapter = 0; chapter < 5; chapter++) {
                    int n = in.readUnsignedShort();
                    v5Plan_offsets[chapter] = new int[n];
                    v5Plan_values[chapter] = new byte[n];
                    for (int i = 0; i < n; i++) {
                        v5Plan_offsets[chapter][i] = in.readUnsignedShort();
                        v5Plan_values[chapter][i] = in.readByte();
                    }
                }
                in.close();
            } catch (IOException ex) {
                throw new RuntimeException("Wave plan unavailable");
            } catch (ClassNotFoundException ex) {
                throw new RuntimeException("Wave class unavailable");
            }
        }
        for (int i = 0; i < v5Plan_offsets[carry - 12].length; i++)
            st[v5Plan_offsets[carry - 12][i]] =
                    v5Plan_values[carry - 12][i];
    }

    public static int v5Plan_delay(int d, int kills, int carry, int mode) {
        if (carry < 12 || carry > 16) return d;
        int[] easy = {6626, 10658, 6760, 11733, 9774};
        int[] hard = {8258, 7509, 6683, 5954, 6645};
        int minimum = mode == 0 ? easy[carry - 12] : hard[carry - 12];
        // The part above kills grows by 6/5 with truncation, floored at the chapter minimum. For
        // example, d=1100 and kills=100 give 1300, and carry 12 in mode 0 then returns 6626.
        return Math.max(kills + (d - kills) * 6 / 5, minimum);
    }

    public static void v5Plan_testElephants(byte[] st, byte[][] mat,
                                            byte[][] terr, int slot,
                                            int seed) {
    }
}
