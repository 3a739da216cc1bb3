import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the elephants of the wildlife stages.
 */
public final class ElephantMotion {

    private ElephantMotion() {
    }

    static void clear() {
    }

    static void reset(byte[] world, int tick) {
    }

    static void observe(byte[] world, int tick) {
    }

    static void draw(Graphics g, Image img, int x, int y, int anchor, byte[] world, int tick, int tileX, int tileY,
            int slot) {
        g.drawImage(img, x, y, anchor);
    }
}
