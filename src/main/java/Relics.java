/*
 * Places up to three decorative sprites on the maps of stages 12 to 16, using per-stage (type, x,
 * y) plans read once from a resource and PNGs cached per type. init() keeps each relic at its
 * planned cell when candidate() accepts it, otherwise moves it to the nearest accepted cell or
 * drops it. settle() then marks each footprint in the grid, retrying later for relics that have an
 * actor on them. draw() runs per map row and once with a negative row, and draws only sprites
 * whose covered cells all pass the mask check.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Decorative relic sprites placed on stage maps from the /relics/plan resource.
 */
public final class Relics {
    static boolean enabled = true;

    static boolean loaded;
    static boolean pending;

    /**
     * Stage currently set up, or -1 after clear() or when init() rejects its input.
     */
    static int stage = -1;

    static int width;

    static int height;

    /**
     * Number of placed relics; only the first count triples of active are valid.
     */
    static int count;

    /**
     * Counts relics that init() moved away from their planned cell.
     */
    static int relocated;

    /** PNG pixel sizes per relic type. */
    static final int[] pixelWidths = {44, 88, 44, 66, 66, 88, 44, 66};

    static final int[] pixelHeights = {56, 56, 40, 32, 48, 48, 32, 32};

    /** Footprint in map cells per relic type. */
    static final int[] cellWidths = {2, 4, 2, 3, 3, 3, 2, 3};

    static final int[] cellHeights = {1, 2, 1, 1, 2, 2, 1, 1};
    static final Image[] images = new Image[8];
    static final byte[][] plans = new byte[5][];

    /** Placed relics as (type, x, y) triples. */
    static byte[] active;

    public static void clear() {
        stage = -1;
        count = 0;
        active = null;
        pending = false;
        relocated = 0;
    }

    /**
     * On any read or validation failure loaded stays false, so a later init() tries the resource
     * again.
     */
    static void load() {
        if (loaded) {
            return;
        }
        InputStream in = null;
        try {
            in = new Relics().getClass().getResourceAsStream("/relics/plan");
            if (in == null) {
                return;
            }
            DataInputStream data = new DataInputStream(in);
            if (data.readInt() != 1380729649) {
                return;
            }
            for (int plan = 0; plan < 5; plan++) {
                // Each of the five plans is a count byte of at most 3, followed by count triples
                // whose type bytes must be 0 to 7. This local count hides the static field.
                int count = data.readUnsignedByte();
                if (count > 3) {
                    throw new IOException("Relic count");
                }
                byte[] bytes = new byte[count * 3];
                data.readFully(bytes);
                for (int i = 0; i < bytes.length; i = i + 3) {
                    if ((bytes[i] & 255) > 7) {
                        throw new IOException("Relic type");
                    }
                }
                plans[plan] = bytes;
            }
            loaded = true;
        } catch (Exception e) {
            loaded = false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Cells are 22 pixels wide. A relic's horizontal center sits on the cell's left edge for even
     * cell widths and mid-cell for odd ones, so type 3 at cell 10 centers at pixel 231.
     */
    static int center(int cell, int type) {
        return cell * 22 + (cellWidths[type] % 2 == 0 ? 0 : 11);
    }

    /**
     * Grid values 1 to 122 and -128 count as actors: they may share a relic's footprint, but they
     * make settle() wait.
     */
    static boolean actor(int value) {
        return value >= 1 && value <= 122 || value == -128;
    }

    /** Whether a relic of the given type fits at the cell, clear of obstacles and other relics. */
    static boolean candidate(byte[][] grid, byte[][] terrain, int cx, int cy, int type) {
        // The sprite's pixel box is turned into cells, with its bottom on row cy at 16 pixels per
        // row. Type 0 at cy=10 spans rows (176-56)/16=7 to 10, and columns cx-1 to cx.
        int minX = (center(cx, type) - pixelWidths[type] / 2) / 22;
        int maxX = (center(cx, type) - pixelWidths[type] / 2 + pixelWidths[type] - 1) / 22;
        int minY = ((cy + 1) * 16 - pixelHeights[type]) / 16;
        // The 3-cell margin keeps the sprite off the map edge and keeps the ring scan below inside
        // the arrays.
        if (minX < 3 || maxX >= width - 3
                || minY < 3 || cy >= height - 3) {
            return false;
        }
        int left = cx - cellWidths[type] / 2;
        int top = cy - cellHeights[type] + 1;
        for (int y = minY - 1; y <= cy + 1; y++) {
            for (int x = minX - 1; x <= maxX + 1; x++) {
                // Any cell under the sprite, or in a 1-cell ring around it, with a terrain value
                // above 5 rejects the spot.
                if ((terrain[y][x] & 255) > 5) {
                    return false;
                }
                byte cell = grid[y][x];
                // Only the footprint itself must be empty or hold an actor.
                if (x >= left && x < left + cellWidths[type] && y >= top && y <= cy
                        && cell != 0 && !actor(cell)) {
                    return false;
                }
            }
        }
        // Relics placed earlier must be at least 12 cells away by Manhattan distance.
        for (int i = 0; i < count; i++) {
            if (Math.abs(cx - (active[i * 3 + 1] & 255))
                    + Math.abs(cy - (active[i * 3 + 2] & 255))
                    < 12) {
                return false;
            }
        }
        return true;
    }

    public static void init(int newStage, int mapWidth, int mapHeight, byte[][] grid, byte[][] terrain) {
        clear();
        // Only stages 12 to 16 have plans, indexed by stage minus 12.
        if (newStage < 12 || newStage > 16 || mapWidth < 8 || mapHeight < 8
                || grid == null || terrain == null) {
            return;
        }
        load();
        if (!loaded) {
            return;
        }
        stage = newStage;
        width = mapWidth;
        height = mapHeight;
        byte[] plan = plans[newStage - 12];
        // Sized for every planned relic; dropped relics leave trailing slots past count unused.
        active = new byte[plan.length];
        for (int i = 0; i < plan.length; i = i + 3) {
            int type = plan[i] & 255;
            int x = plan[i + 1] & 255;
            int y = plan[i + 2] & 255;
            // Each PNG is loaded once and cached only if its size matches the tables; a type with
            // no usable image is skipped.
            if (images[type] == null) {
                try {
                    Image image = Image.createImage(new StringBuffer("/relics/")
                            .append(type).append(".png").toString());
                    if (image.getWidth() == pixelWidths[type]
                            && image.getHeight() == pixelHeights[type]) {
                        images[type] = image;
                    }
                } catch (Exception ignored) {
                }
            }
            if (images[type] == null) {
                continue;
            }
            if (!candidate(grid, terrain, x, y, type)) {
                /* Move to the nearest cell that fits, or drop the relic. */
                int best = 99999;
                int bx = -1;
                int by = -1;
                // Scans the interior rows top to bottom, calling candidate() only for cells nearer
                // than the best so far. Ties therefore go to the upper, then the leftmost, cell.
                for (int py = 3; py < mapHeight - 3; py++) {
                    for (int px = 3; px < mapWidth - 3; px++) {
                        int d = Math.abs(px - x) + Math.abs(py - y);
                        if (d < best && candidate(grid, terrain, px, py, type)) {
                            best = d;
                            bx = px;
                            by = py;
                        }
                    }
                }
                if (bx < 0) {
                    continue;
                }
                x = bx;
                y = by;
                relocated++;
            }
            active[count * 3] = (byte) type;
            active[count * 3 + 1] = (byte) x;
            active[count * 3 + 2] = (byte) y;
            count++;
        }
        pending = true;
        settle(grid);
    }

    /** Marks each relic's empty footprint cells as occupied; stays pending while an actor stands there. */
    public static void settle(byte[][] grid) {
        if (!pending || grid == null) {
            return;
        }
        // pending is cleared first and set again for any relic still blocked, so later calls keep
        // retrying only while something is left.
        pending = false;
        for (int i = 0; i < count; i++) {
            int type = active[i * 3] & 255;
            int x = active[i * 3 + 1] & 255;
            int y = active[i * 3 + 2] & 255;
            int left = x - cellWidths[type] / 2;
            boolean traffic = false;
            for (int yy = y - cellHeights[type] + 1; yy <= y; yy++) {
                for (int xx = left; xx < left + cellWidths[type]; xx++) {
                    if (actor(grid[yy][xx])) {
                        traffic = true;
                    }
                }
            }
            if (traffic) {
                pending = true;
                continue;
            }
            for (int yy = y - cellHeights[type] + 1; yy <= y; yy++) {
                for (int xx = left; xx < left + cellWidths[type]; xx++) {
                    // Only empty cells are written; any other value already in the footprint is
                    // left as it is.
                    if (grid[yy][xx] == 0) {
                        grid[yy][xx] = -126;
                    }
                }
            }
        }
    }

    /** Types drawn in the separate pass (mapRow < 0) rather than with their row. */
    static boolean unsorted(int type) {
        // These are drawn when mapRow < 0; other types are drawn when mapRow equals their row.
        return type == 1 || type == 3 || type == 5;
    }

    static boolean visible(int[][][] masks, int x, int y, boolean ignoreFog) {
        // Needs both plane 0 and plane 1 bits set; ignoreFog bypasses the check.
        return ignoreFog || (masks != null && masks.length > 1
                && x >> 5 < masks[1].length
                && y < masks[1][x >> 5].length
                && (masks[0][x >> 5][y] & (1 << (x & 31))) != 0
                && (masks[1][x >> 5][y] & (1 << (x & 31))) != 0);
    }

    /**
     * Unlike candidate(), there is no margin: the covered box only has to lie inside the map, and
     * every cell in it must pass visible().
     */
    static boolean safe(int[][][] masks, int x, int y, int type, boolean ignoreFog) {
        int minX = (center(x, type) - pixelWidths[type] / 2) / 22;
        int maxX = (center(x, type) - pixelWidths[type] / 2 + pixelWidths[type] - 1) / 22;
        int minY = ((y + 1) * 16 - pixelHeights[type]) / 16;
        if (minX < 0 || maxX >= width || minY < 0 || y >= height) {
            return false;
        }
        for (int yy = minY; yy <= y; yy++) {
            for (int xx = minX; xx <= maxX; xx++) {
                if (!visible(masks, xx, yy, ignoreFog)) {
                    return false;
                }
            }
        }
        return true;
    }

    public static void draw(Graphics g, int[][][] masks, byte[][] grid, int camX, int camY,
            int mapRow, boolean ignoreFog) {
        if (!enabled || count == 0 || g == null) {
            return;
        }
        int ox = g.getClipX();
        int oy = g.getClipY();
        int ow = g.getClipWidth();
        int oh = g.getClipHeight();
        // Logical viewport size; when smooth is set it is 22 pixels wider and 16 taller.
        int lw = TouchInput.smooth ? V4Screen.width() + 22 : V4Screen.pick(320, 240);
        int lh = TouchInput.smooth ? V4Screen.pick(208, 288) + 16 : V4Screen.pick(208, 288);
        try {
            // clipRect intersects with the caller's clip, which the finally block restores.
            g.clipRect(0, 0, lw, lh);
            for (int i = 0; i < count; i++) {
                int type = active[i * 3] & 255;
                int x = active[i * 3 + 1] & 255;
                int y = active[i * 3 + 2] & 255;
                // Parsed as mapRow < 0 ? !unsorted : (unsorted || y != mapRow).
                if (mapRow < 0 ? !unsorted(type) : unsorted(type) || y != mapRow) {
                    continue;
                }
                // Screen position of the sprite's top-left corner: horizontally from the relic's
                // center, vertically with its bottom on the bottom edge of row y.
                int dx = center(x, type) - camX * 22 - pixelWidths[type] / 2;
                int dy = (y - camY + 1) * 16 - pixelHeights[type];
                // Sprites wholly outside the viewport, or with any covered cell failing the mask
                // check, are not drawn.
                if (dx >= lw || dx + pixelWidths[type] <= 0
                        || dy >= lh || dy + pixelHeights[type] <= 0
                        || !safe(masks, x, y, type, ignoreFog)) {
                    continue;
                }
                g.drawImage(images[type], dx, dy, Graphics.LEFT | Graphics.TOP);
            }
        } finally {
            g.setClip(ox, oy, ow, oh);
        }
    }

}
