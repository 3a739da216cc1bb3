/*
 * Draws the game into a fixed base image, 240x320 in portrait or 320x240 in landscape, then scales
 * it onto a larger canvas. A caller paints into the Graphics from begin, then passes the real
 * Graphics to end. end blacks out the borders and copies the image across by nearest-neighbour
 * sampling. begin must run before end, since end reads the image begin allocates. toBaseX and
 * toBaseY map pointer pixels back into the base frame through the same placement rectangle.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class ScreenScale {
    private static Image buf;
    private static Graphics bufG;
    private static int bufW;
    private static int bufH;
    private static int[] src;
    private static int[] rows;
    private static int[] xmap;
    private static int lastDw = -1;
    private static int lastSw = -1;

    private ScreenScale() {
    }

    static int baseW() {
        return V4Screen.portrait ? 240 : 320;
    }

    static int baseH() {
        return V4Screen.portrait ? 320 : 240;
    }

    static int width(Canvas c) {
        return active(c) ? baseW() : c.getWidth();
    }

    static int height(Canvas c) {
        return active(c) ? baseH() : c.getHeight();
    }

    static boolean active(Canvas c) {
        int cw = c.getWidth();
        int ch = c.getHeight();
        // Scaling applies only with at least 24 spare pixels each way: a portrait canvas must be
        // at least 264x344, otherwise width and height report the raw canvas size.
        return cw >= baseW() + 24 && ch >= baseH() + 24;
    }

    static int toBaseX(Canvas c, int x) {
        int[] r = rect(c);
        int bw = baseW();
        // Example: a 400x500 canvas gives the rectangle (12, 0, 375, 500), so screen x 200 becomes
        // 188*240/375 = 120; results outside the image clamp to 0 or bw-1.
        x = (x - r[0]) * bw / Math.max(1, r[2]);
        if (x < 0) return 0;
        if (x >= bw) return bw - 1;
        return x;
    }

    static int toBaseY(Canvas c, int y) {
        int[] r = rect(c);
        int bh = baseH();
        y = (y - r[1]) * bh / Math.max(1, r[3]);
        if (y < 0) return 0;
        if (y >= bh) return bh - 1;
        return y;
    }

    private static int[] rect(Canvas c) {
        int cw = c.getWidth();
        int ch = c.getHeight();
        int bw = baseW();
        int bh = baseH();
        // Whole multiples are used once 2x fits: a 480x854 portrait canvas gets scale 2, a 480x640
        // area and offsets (0, 107). Below 2x the image fills the limiting axis and keeps its
        // aspect ratio.
        int scale = Math.min(cw / bw, ch / bh);
        int w;
        int h;
        if (scale >= 2) {
            w = bw * scale;
            h = bh * scale;
        } else if (cw * bh <= ch * bw) {
            w = cw;
            h = bh * cw / bw;
        } else {
            h = ch;
            w = bw * ch / bh;
        }
        return new int[]{(cw - w) / 2, (ch - h) / 2, w, h};
    }

    static Graphics begin() {
        int bw = baseW();
        int bh = baseH();
        if (buf == null || bufW != bw || bufH != bh) {
            buf = Image.createImage(bw, bh);
            bufG = buf.getGraphics();
            bufW = bw;
            bufH = bh;
            src = new int[bw * bh];
        }
        // Clears any translation and clip left from the previous frame so drawing starts at the
        // buffer origin.
        bufG.translate(-bufG.getTranslateX(), -bufG.getTranslateY());
        bufG.setClip(0, 0, bw, bh);
        return bufG;
    }

    static void end(Canvas c, Graphics g) {
        int cw = c.getWidth();
        int ch = c.getHeight();
        int bw = bufW;
        int bh = bufH;
        int scale = Math.min(cw / bw, ch / bh);
        int w;
        int h;
        if (scale >= 2) {
            w = bw * scale;
            h = bh * scale;
        } else if (cw * bh <= ch * bw) {
            w = cw;
            h = bh * cw / bw;
        } else {
            h = ch;
            w = bw * ch / bh;
        }
        int xo = (cw - w) / 2;
        int yo = (ch - h) / 2;
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, cw, ch);
        g.setColor(0);
        if (yo > 0) {
            g.fillRect(0, 0, cw, yo);
            g.fillRect(0, yo + h, cw, ch - yo - h);
        }
        if (xo > 0) {
            g.fillRect(0, yo, xo, h);
            g.fillRect(xo + w, yo, cw - xo - w, h);
        }
        buf.getRGB(src, 0, bw, 0, 0, bw, bh);
        // xmap holds the source column for each output column and is rebuilt only when the output
        // width or buffer width changes.
        if (xmap == null || lastDw != w || lastSw != bw) {
            xmap = new int[w];
            for (int x = 0; x < w; x++) xmap[x] = x * bw / w;
            lastDw = w;
            lastSw = bw;
        }
        // Rows are converted in tiles of about 65536 pixels to bound the rows buffer; at w = 480 a
        // tile is 136 rows.
        int tile = Math.max(1, Math.min(h, 65536 / Math.max(1, w)));
        if (rows == null || rows.length < w * tile) rows = new int[w * tile];
        for (int y0 = 0; y0 < h; y0 += tile) {
            int n = Math.min(tile, h - y0);
            int lastSy = -1;
            for (int r = 0; r < n; r++) {
                int sy = (y0 + r) * bh / h;
                int dr = r * w;
                // An output row that samples the same source row as the one before copies that row
                // instead. Row 0 of a tile always samples because lastSy starts at -1, so dr - w
                // is never negative.
                if (sy != lastSy) {
                    int sr = sy * bw;
                    for (int x = 0; x < w; x++) rows[dr + x] = src[sr + xmap[x]];
                    lastSy = sy;
                } else {
                    System.arraycopy(rows, dr - w, rows, dr, w);
                }
            }
            g.drawRGB(rows, 0, w, xo, yo + y0, w, n, false);
        }
    }
}
