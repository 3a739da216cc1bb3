/*
 * Draws a minimap at most 72 pixels wide from two bit-plane masks in game.fogBits: a set plane-1
 * bit gives the visible color and a set plane-0 bit the explored color. draw() keeps the rendered
 * image in static fields. It calls rebuild() when the image is missing, when the size changes, or
 * on every eighth otherwise unchanged call, and invalidate() forces a rebuild on the next draw.
 * Each frame it then overlays unit dots read from game.world and a rectangle for the camera
 * viewport, all scaled from map cells to minimap pixels.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The small map in the top-right corner.  Rendered from the explored and visible
 * area masks, it also shows units and the current camera viewport.
 */
public final class MiniMap {
    private MiniMap() {
    }

    private static final int REBUILD_FRAMES = 8;
    private static final int C_UNKNOWN = 0x000000;
    private static final int C_EXPLORED = 0x8C7440;
    private static final int C_VISIBLE = 0xE8D48A;
    private static final int C_OWN = 0x20E020;
    private static final int C_ENEMY = 0xFF2020;
    private static final int C_BORDER = 0x2B1D10;
    private static Image image;
    private static int[] pixels;
    private static int frameCount;
    private static int miniW;
    private static int miniH;
    public static boolean visible = true;

    /**
     * Each mask word packs 32 columns, so x=37 reads bit 5 of masks[plane][1][y]. Coordinates
     * outside the plane return false, and the height bound is taken from column word 0.
     */
    private static boolean bit(int[][][] masks, int plane, int x, int y) {
        if (x < 0 || y < 0 || x >> 5 >= masks[plane].length || y >= masks[plane][0].length) {
            return false;
        }
        return ((masks[plane][x >> 5][y] >> (x & 31)) & 1) != 0;
    }

    private static void rebuild(GameCanvas game, int mapW, int mapH) {
        int[][][] masks = game.fogBits;
        int count = miniW * miniH;
        if (pixels == null || pixels.length != count) {
            pixels = new int[count];
        }
        for (int row = 0; row < miniH; row = row + 1) {
            for (int col = 0; col < miniW; col = col + 1) {
                int color = C_UNKNOWN;
                // Each minimap pixel samples map cells x0..x1-1 by y0..y1-1; with mapW=144 and
                // miniW=72, col 3 covers x 6 and 7. The max keeps at least one cell per pixel.
                int x0 = col * mapW / miniW;
                int x1 = Math.max(x0 + 1, (col + 1) * mapW / miniW);
                int y0 = row * mapH / miniH;
                int y1 = Math.max(y0 + 1, (row + 1) * mapH / miniH);
                // Visible beats explored, so the scan stops as soon as any sampled cell is
                // visible.
                for (int y = y0; y < y1 && color != C_VISIBLE; y = y + 1) {
                    for (int x = x0; x < x1 && color != C_VISIBLE; x = x + 1) {
                        if (x >= mapW || y >= mapH) continue;
                        if (bit(masks, 1, x, y)) {
                            color = C_VISIBLE;
                        } else if (color == C_UNKNOWN && bit(masks, 0, x, y)) {
                            color = C_EXPLORED;
                        }
                    }
                }
                pixels[row * miniW + col] = 0xFF000000 | color;
            }
        }
        image = Image.createRGBImage(pixels, miniW, miniH, false);
    }

    public static void invalidate() {
        image = null;
    }

    public static void draw(GameCanvas game, Graphics g) {
        if (!visible) {
            return;
        }
        if (game.screen > 30) {
            return;
        }
        try {
            int mapW = game.mapWidth;
            int mapH = game.mapHeight;
            if (mapW <= 0 || mapH <= 0) {
                return;
            }
            int w = Math.min(mapW, 72);
            // Height keeps the map's aspect ratio: a 144x96 map gives a 72x48 minimap.
            int h = Math.max(1, mapH * w / mapW);
            // Because of short-circuit evaluation, frameCount only advances when the image exists
            // and its size is unchanged.
            if (image == null || w != miniW || h != miniH || ++frameCount >= REBUILD_FRAMES) {
                miniW = w;
                miniH = h;
                frameCount = 0;
                rebuild(game, mapW, mapH);
            }
            // Anchored 3 pixels from the right screen edge and 23 from the top; the border
            // rectangle sits one pixel outside the image.
            int ox = ScreenScale.width(game) - miniW - 3;
            int oy = 23;
            g.setClip(0, 0, ScreenScale.width(game), ScreenScale.height(game));
            g.setColor(C_BORDER);
            g.drawRect(ox - 1, oy - 1, miniW + 1, miniH + 1);
            g.drawImage(image, ox, oy, Graphics.LEFT | Graphics.TOP);
            byte[] data = game.world;
            int[][][] masks = game.fogBits;
            // Unit n keeps its x at world[n] and its y at world[101+n], both read unsigned. Units
            // whose byte at 1919+n is not positive, or that lie off the map, get no dot.
            for (int unit = 1; unit <= 100; unit = unit + 1) {
                if (data[1919 + unit] <= 0) {
                    continue;
                }
                int ux = data[unit] & 255;
                int uy = data[101 + unit] & 255;
                if (ux >= mapW || uy >= mapH) {
                    continue;
                }
                /* Units 1..50 are our own; enemies show only on visible cells. */
                boolean own = unit <= 50;
                if (own || bit(masks, 1, ux, uy)) {
                    g.setColor(own ? C_OWN : C_ENEMY);
                    g.fillRect(ox + ux * miniW / mapW, oy + uy * miniH / mapH, 2, 2);
                }
            }
            g.setColor(0xFFFFFF);
            g.drawRect(ox + game.cameraX * miniW / mapW, oy + game.cameraY * miniH / mapH,
                    Math.max(1, game.viewCols * miniW / mapW), Math.max(1, game.viewRows * miniH / mapH));
        } catch (Exception ignored) {
        }
    }
}
