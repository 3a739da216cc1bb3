/*
 * Holds a one-time landscape or portrait decision and turns it into screen sizes, offsets and
 * positions. init decides once and ignores later calls; until it runs, portrait is false, so every
 * helper answers for landscape. layoutPortrait rewrites the loaded drawing tables in place for a
 * 240 by 320 screen. drawV2 paints a portrait overlay and restores the Graphics state afterwards.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class V4Screen {
    public static boolean portrait;
    private static boolean decided;
    /**
     * Landscape width; tilesW, bufW and menuX derive from it.
     */
    public static int wide = 320;

    public static void init(Canvas canvas) {
        init(canvas, null);
    }

    public static void init(Canvas canvas, String mode) {
        if (decided) return;
        decided = true;
        if (mode != null && mode.trim().length() > 0) {
            String value = mode.trim().toLowerCase();
            // A mode starting with p or d means portrait and any other text means landscape;
            // without a mode, the canvas shape decides.
            portrait = value.startsWith("p") || value.startsWith("d");
        } else {
            try { portrait = canvas.getHeight() > canvas.getWidth(); }
            catch (Exception ignored) { portrait = false; }
        }
    }
    public static String res(String path) { return path; }
    /**
     * Clamps value to 0..visibleItems - 1: cursor(7, 5) gives 4, and visibleItems 0 gives 0.
     */
    public static int cursor(int value, int visibleItems) { return Math.max(0, Math.min(value, visibleItems - 1)); }
    /**
     * When size - view - margin is negative, the result is 0.
     */
    public static int offset(int camera, int view, int size, int margin) { return Math.max(0, Math.min(camera, size - view - margin)); }
    public static int pick(int landscapeValue, int portraitValue) { return portrait ? portraitValue : landscapeValue; }
    public static int width() { return portrait ? 240 : wide; }
    /**
     * A wide of 320 gives 320 / 22 + 1 = 15 columns.
     */
    public static int tilesW() { return portrait ? 11 : (wide / 22) + 1; }
    /**
     * A wide of 400 gives (18 + 2) * 22 + 8 = 448.
     */
    public static int bufW() { return portrait ? 264 : wide == 320 ? 350 : ((wide / 22) + 2) * 22 + 8; }
    /**
     * Left edge that centers a 320-wide menu; 0 when wide is 320.
     */
    public static int menuX() { return portrait ? 0 : (wide - 320) / 2; }
    public static int height() { return portrait ? 320 : 240; }
    public static int wrapWidth(int normal) { return portrait && normal > 208 ? 208 : normal; }
    public static int panelX(int panel) { return portrait ? (panel == 15 ? 84 : panel == 14 ? 120 : 30) : 110; }
    public static int panelY(int panel) { return portrait ? (panel == 14 ? 160 : 110) : 70; }
    /**
     * Keeps text of the given width inside x 1..239 around its anchor. With align 1 and width 60,
     * x 230 becomes 179 + 30 = 209.
     */
    public static int textX(int x, int align, String text) {
        if (!portrait || text == null) return x;
        int width = V2Runtime.font().stringWidth(text);
        int left = Math.max(1, Math.min(x - width * align / 2, 239 - width));
        return left + width * align / 2; }
    // Re-lays out the loaded /pd0 drawing tables for the portrait screen.
    public static void layoutPortrait(short[][] shorts, byte[][] bytes) {
        if (!portrait) return;
        // An x coordinate is split in two: bytes[1] holds the part below 128 and bits 14-15 of
        // shorts[1] hold the 128-pixel segment. Entries from shorts[0][98] on are remapped,
        // skipping the ranges bounded by shorts[0][107..108] and shorts[0][111..112].
        for (int index = shorts[0][98]; index < shorts[1].length; index++) {
            if (index >= shorts[0][107] && index < shorts[0][108]) continue;
            if (index >= shorts[0][111] && index < shorts[0][112]) continue;
            int seg = (shorts[1][index] & 65535) >> 14 & 3;
            // x at 300 or more moves left by 80, and smaller x scales by 3/4, so 200 becomes 150
            // and 310 becomes 230.
            int x = bytes[1][index] + seg * 128; if (x >= 300) x -= 80;
            else x = x * 3 / 4;
            position(shorts, bytes, index, x);
        }
        int[] centers = {14, 83, 128, 171, 212};
        // Slots 1018..1027 are five pairs that get fixed centers.
        for (int i = 0; i < centers.length; i++) { position(shorts, bytes, 1018 + i * 2, centers[i]); position(shorts, bytes, 1019 + i * 2, centers[i]); }
        int[] xs = {0, 0, 91, 100, 0, 119, 0, 1, 0, 58, 92, 100, 92, 100, 153, 154, 170, 170, 153, 154, 170, 170, 184, 185, 201, 201, 127, 123, 229, 229, 184, 185, 201, 201, 212, 213, 229, 229, 124, 125, 140, 140, 0, 34, 49, 58, 0, 70};
        int[] ys = {32, 0, 3, 6, 0, 9, 0, 5, 0, 4, 21, 24, 31, 34, 23, 25, 25, 25, 0, 5, 5, 5, 0, 5, 5, 5, 0, -1, 5, 5, 23, 25, 25, 25, 23, 25, 25, 25, 23, 25, 25, 25, 0, 24, 25, 25, 0, 23};
        // Masking with 4095 clears both segment fields, bits 12-15, so each y in ys is stored
        // directly below 128 for slots 1031..1078.
        for (int i = 0; i < xs.length; i++) { int slot = 1031 + i; shorts[1][slot] = (short)(shorts[1][slot] & 4095); position(shorts, bytes, slot, xs[i]); bytes[2][slot] = (byte)ys[i]; }
        // Keeps the top four bits of slot 1032 and sets its low 12 bits to 620.
        shorts[1][1032] = (short)((shorts[1][1032] & -4096) | 620);
        int room = shorts[9][675] & 8191;
        int[] labels = {3, 70, 112, 156, 199};
        // Each y is stored as a two-bit segment in bits 14-15 of shorts[10] plus y % 128 in
        // bytes[18]; 156 gives segment 1 and 28.
        for (int i = 0; i < labels.length; i++) { int index = room + 7 + i; int y = labels[i]; int packed = shorts[10][index] & 65535; shorts[10][index] = (short)(packed & 0x3fff | y / 128 << 14); bytes[18][index] = (byte)(y%128); }
        for (int index = shorts[0][98]; index < shorts[1].length; index++) {
            // For a type-3 entry with tile 3 or 4, the previous entry's tile value indexes table
            // 23, and that value shrinks to 3/4.
            int type = bytes[3][index] & 7; int tile = shorts[1][index] & 4095;
            if (type == 3 && (tile == 3 || tile == 4) && index > 0) {
                int prev = shorts[1][index - 1] & 4095;
                bytes[23][prev] = (byte)((bytes[23][prev] & 255) * 3 / 4);
            }
        }
        for (int index = shorts[0][111]; index < shorts[0][112]; index++) {
            // y's segment comes from bits 12-13. With x = 100 and y = 100: nx = 190 * 3 / 4 - 106
            // = 36 and ny = 142 * 240 / 188 - 120 = 61.
            int x = bytes[1][index] + ((shorts[1][index]&65535)>>14&3)*128, y = bytes[2][index] + ((shorts[1][index]&65535)>>12&3)*128;
            int nx = (x + 90) * 3 / 4 - 106, ny = (y + 42) * 240 / 188 - 120;
            shorts[1][index] = (short)(shorts[1][index] & 4095);
            position(shorts, bytes, index, nx);
            bytes[2][index] = (byte)ny;
        }
        int door = shorts[1][1188] & 4095;
        bytes[23][door] = 53;
        bytes[24][door] = 60;
    }
    static void position(short[][] shorts, byte[][] bytes, int index, int x){
        // Inverse of the split: x = 209 stores segment 1 and 81. A negative x keeps segment 0 and
        // is stored as a signed byte, which the same sum reads back.
        int seg = x < 0 ? 0 : x / 128;
        shorts[1][index] = (short)((shorts[1][index] & ~(3 << 14)) | (seg << 14));
        bytes[1][index] = (byte)(x - seg * 128);
    }
    /**
     * Draws only for stage 12..16 with screenState 1 and screen 28. Clip, color and font are restored
     * in finally, on every return.
     */
    public static void drawV2(Graphics graphics, int stage, int screenState, int screen, int now,
            int tileX, int tileY, int screenX, int screenY, int viewHeight, int[][][] fog, boolean ignoreFog) {
        if (stage < 12 || stage > 16 || screenState != 1 || screen != 28) return;
        int oldX = graphics.getClipX(); int oldY = graphics.getClipY();
        int oldW = graphics.getClipWidth(); int oldH = graphics.getClipHeight();
        int oldColor = graphics.getColor(); Font oldFont = graphics.getFont();
        try {
            graphics.setClip(0, 0, 240, 320);
            graphics.setFont(V2Runtime.font());
            int lineH = graphics.getFont().getHeight() + 2;
            if (V2Runtime.blocking(stage, screenState, screen)) {
                int lines = V2Runtime.introLines.length;
                // The box grows with the line count, up to 270 pixels, and is centered vertically:
                // 5 lines at lineH 14 give height 142 and y 89.
                int height = Math.min(270, lines * lineH + 72);
                int y = (320 - height) / 2;
                graphics.setColor(0x302719); graphics.fillRect(10, y, 220, height);
                graphics.setColor(0xD9BD75); graphics.drawRect(10, y, 219, height - 1);
                // TITLES is indexed by stage - 12, so it needs 5 entries.
                V2Runtime.text(graphics, V2Runtime.TITLES[stage - 12], 18, y + 10, 0xFFFFAA);
                for (int i = 0; i < lines; i++) V2Runtime.text(graphics, V2Runtime.introLines[i], 18, y + 34 + i * lineH, 0xFFFFFF);
                V2Runtime.text(graphics, "Nh\u1EA5n * \u0111\u1EC3 b\u1EAFt \u0111\u1EA7u", 18, y + height - 24, 0xFFDC64);
                return;
            }
            // The label needs the tile's bit set in both fog layers unless ignoreFog is on. The
            // bit word is siteX >> 5 and the bit is siteX & 31.
            if (V2Runtime.cacheLabel != null && V2Runtime.remaining > 0 && (ignoreFog || (fog != null
                    && (fog[0][V2Runtime.siteX >> 5][V2Runtime.siteY] & 1 << (V2Runtime.siteX & 31)) != 0
                    && (fog[1][V2Runtime.siteX >> 5][V2Runtime.siteY] & 1 << (V2Runtime.siteX & 31)) != 0))) {
                // Restricts drawing to the map view so the label cannot spill outside it.
                graphics.setClip(screenX, screenY, 240, viewHeight);
                // Tiles are 22 by 16 pixels; the label is centered on its tile and sits 14 pixels
                // above the tile's top.
                int x = screenX + (V2Runtime.siteX - tileX) * 22 + 11 - graphics.getFont().stringWidth(V2Runtime.cacheLabel) / 2;
                int y = screenY + (V2Runtime.siteY - tileY) * 16 - 14;
                V2Runtime.text(graphics, V2Runtime.cacheLabel, x, y, 0xFFDC64);
            }
            if (V5Fix.visibleNotice() != null && now < V2Runtime.noticeUntil) {
                // Sits 4 pixels above the bottom of the view, but never above screenY.
                int h = V2Runtime.noticeLines.length * lineH + 12; int y = Math.max(screenY, screenY + viewHeight - h - 4);
                graphics.setClip(screenX, screenY, 240, viewHeight); graphics.setColor(0x302719);
                graphics.fillRect(screenX + 8, y, 224, h);
                for (int i = 0; i < V2Runtime.noticeLines.length; i++) V2Runtime.text(graphics, V2Runtime.noticeLines[i], screenX + 16, y + 6 + i * lineH, 0xFFDC64);
            }
        } finally { graphics.setClip(oldX, oldY, oldW, oldH); graphics.setColor(oldColor); graphics.setFont(oldFont); }
    }
}
