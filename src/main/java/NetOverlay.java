/*
 * Holds one network status panel in static volatile fields that show() writes and paint() reads,
 * so the two can run on different threads. The panel stays active only while show() keeps being
 * called at least every 3.5 s, and clear() hides it at once by dropping the title. paint() draws a
 * centered box with the title, then the line followed by an m:ss countdown to the deadline, then
 * an optional hint. Afterwards it restores the caller's clip, font and color.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Centered network status panel with a countdown, clipped to the given area.
 */
final class NetOverlay {
    private static volatile String title;

    private static volatile String line;

    private static volatile String hint;

    private static volatile long deadline;
    /*
     * Time of the last show().  A panel not refreshed for 3.5 s is treated as
     * inactive.
     */
    private static volatile long refreshed;

    private static volatile boolean block;

    private NetOverlay() {
    }

    static void show(String title, String line, String hint, int seconds, boolean block) {
        long now = System.currentTimeMillis();
        NetOverlay.title = title;
        NetOverlay.line = line;
        NetOverlay.hint = hint;
        // The long multiply keeps large second counts from overflowing int.
        deadline = now + seconds * 1000L;
        refreshed = now;
        NetOverlay.block = block;
    }

    static void clear() {
        title = null;
    }

    static boolean active() {
        if (title != null && System.currentTimeMillis() - refreshed < 3500L) {
            return true;
        }
        return false;
    }

    static boolean blocksInput() {
        if (block && active()) {
            return true;
        }
        return false;
    }

    static String mmss(long millis) {
        // Rounds up to whole seconds and clamps at zero: 61001 ms gives 62 s, shown as 1:02, and
        // any deadline already past shows 0:00.
        long sec = Math.max(0L, (millis + 999L) / 1000L);
        long minutes = sec / 60L;
        long seconds = sec % 60L;
        return new StringBuffer(String.valueOf(minutes)).append(":")
                .append(seconds < 10L ? "0" : "").append(seconds).toString();
    }

    static void paint(Graphics g, int x, int y, int w, int h) {
        if (!active()) {
            return;
        }
        // The fields are copied once because another thread may change them mid-paint. The title
        // is rechecked because clear() can run after active().
        String vTitle = title;
        String vLine = line;
        String vHint = hint;
        if (vTitle == null) {
            return;
        }
        Font font = V2Runtime.font();
        int lineHeight = font.getHeight() + 3;
        String second = new StringBuffer(String.valueOf(vLine)).append(" ")
                .append(mmss(deadline - System.currentTimeMillis()))
                .toString();
        // Width fits the widest of the three texts plus 24 pixels of padding, capped at 16 pixels
        // narrower than the area.
        int boxWidth = Math.min(w - 16, Math.max(font.stringWidth(vTitle),
                Math.max(font.stringWidth(second), vHint == null ? 0 : font.stringWidth(vHint))) + 24);
        int boxHeight = lineHeight * (vHint == null ? 2 : 3) + 14;
        int boxX = x + (w - boxWidth) / 2;
        // Centered in the area, then raised 10 pixels.
        int boxY = y + (h - boxHeight) / 2 - 10;
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        Font oldFont = g.getFont();
        int oldColor = g.getColor();
        try {
            // The clip is replaced rather than intersected, so the panel is limited to exactly the
            // given area; the finally block puts the caller's clip back.
            g.setClip(x, y, w, h);
            g.setFont(font);
            g.setColor(0x2A1A0E);
            g.fillRect(boxX, boxY, boxWidth, boxHeight);
            g.setColor(0xF4A83A);
            g.drawRect(boxX, boxY, boxWidth - 1, boxHeight - 1);
            g.drawRect(boxX + 1, boxY + 1, boxWidth - 3, boxHeight - 3);
            int yy = boxY + 7;
            centered(g, font, vTitle, boxX + boxWidth / 2, yy, 0xFFE066);
            yy = yy + lineHeight;
            centered(g, font, second, boxX + boxWidth / 2, yy, 0xFFFFFF);
            if (vHint != null) {
                centered(g, font, vHint, boxX + boxWidth / 2, yy + lineHeight, 0xDCC58A);
            }
        } finally {
            g.setClip(cx, cy, cw, ch);
            g.setFont(oldFont);
            g.setColor(oldColor);
        }
    }

    private static void centered(Graphics g, Font font, String text, int cx, int y, int color) {
        V2Runtime.text(g, text, cx - font.stringWidth(text) / 2, y, color);
    }
}
