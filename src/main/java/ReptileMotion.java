import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the reptiles of the wildlife stages.
 */
public final class ReptileMotion {

    private ReptileMotion() {
    }

    static void clear() {
    }

    static void reset(byte[] world, int tick) {
    }

    static void observe(byte[] world, int tick) {
    }

    static void draw(Graphics g, Image src, int srcX, int srcY, int w, int h, int transform, int x, int y,
            int anchor, byte[] world, int tick, int slot) {
        g.drawRegion(src, srcX, srcY, w, h, transform, x, y, anchor);
    }
}
