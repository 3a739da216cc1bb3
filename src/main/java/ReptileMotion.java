import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the reptiles of the wildlife stages, each gliding from its last cell to its new one.
 */
public final class ReptileMotion {

    /** A chasing crocodile steps every 8 ticks (a python every 12, a roaming reptile every 32). */
    static final int STEP = 8;
    /** As ElephantMotion.seen, for the reptile slots 9..14. */
    static final int[][] seen = new int[5][22];

    private ReptileMotion() {
    }

    static void clear() {
        ElephantMotion.clear(seen);
    }

    static void reset(byte[] world, int tick) {
        ElephantMotion.reset(seen, world, tick, 9, 14, STEP);
    }

    static void observe(byte[] world, int tick) {
        ElephantMotion.observe(seen, world, tick, 9, 14, STEP);
    }

    static void draw(Graphics g, Image src, int srcX, int srcY, int w, int h, int transform, int x, int y,
            int anchor, byte[] world, int tick, int slot) {
        g.drawRegion(src, srcX, srcY, w, h, transform, x + ElephantMotion.shift(seen, world, tick, slot, STEP, 0),
                y + ElephantMotion.shift(seen, world, tick, slot, STEP, 1), anchor);
    }
}
