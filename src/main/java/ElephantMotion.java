import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the elephants of the wildlife stages, each gliding from its last cell to its new one over
 * the ticks of its step.
 */
public final class ElephantMotion {

    /** The seven slots 15..21 act in turn, one a tick, so an elephant steps at most every 7 ticks. */
    static final int STEP = 7;
    /** Per animal slot: the cell last seen (x, y), the cell it stepped from (x, y), the tick of that step. */
    static final int[][] seen = new int[5][22];

    private ElephantMotion() {
    }

    static void clear() {
        clear(seen);
    }

    static void reset(byte[] world, int tick) {
        reset(seen, world, tick, 15, 21, STEP);
    }

    static void observe(byte[] world, int tick) {
        observe(seen, world, tick, 15, 21, STEP);
    }

    static void draw(Graphics g, Image img, int x, int y, int anchor, byte[] world, int tick, int tileX, int tileY,
            int slot) {
        g.drawImage(img, x + shift(seen, world, tick, slot, STEP, 0), y + shift(seen, world, tick, slot, STEP, 1),
                anchor);
    }

    /** No cell seen: nothing glides until the next reset. */
    static void clear(int[][] track) {
        for (int a = 0; a < 22; a++) {
            track[0][a] = -1;
        }
    }

    /** Each animal stands still where it is, as if its last step ended before tick. */
    static void reset(int[][] track, byte[] world, int tick, int first, int last, int step) {
        for (int a = first; a <= last; a++) {
            track[0][a] = track[2][a] = world[9359 + a] & 255;
            track[1][a] = track[3][a] = world[9381 + a] & 255;
            track[4][a] = tick - step;
        }
    }

    /**
     * An animal on a cell next to the one seen last has stepped this tick and glides from there. A
     * longer jump (a raider that comes, a slot never seen) doesn't glide. The world is only read.
     */
    static void observe(int[][] track, byte[] world, int tick, int first, int last, int step) {
        for (int a = first; a <= last; a++) {
            int x = world[9359 + a] & 255, y = world[9381 + a] & 255;
            if (x != track[0][a] || y != track[1][a]) {
                boolean near = track[0][a] >= 0 && Math.abs(x - track[0][a]) <= 1 && Math.abs(y - track[1][a]) <= 1;
                track[2][a] = near ? track[0][a] : x;
                track[3][a] = near ? track[1][a] : y;
                track[4][a] = near ? tick : tick - step;
                track[0][a] = x;
                track[1][a] = y;
            }
        }
    }

    /**
     * The pixels (axis 0: x, 22 a cell; 1: y, 16 a cell) by which the animal still lags behind its
     * cell: all of a cell at the tick of the step, none step ticks later.
     */
    static int shift(int[][] track, byte[] world, int tick, int a, int step, int axis) {
        int cell = world[9359 + 22 * axis + a] & 255, left = step - (tick - track[4][a]);
        if (track[0][a] < 0 || cell != track[axis][a] || left <= 0 || left > step) {
            return 0;
        }
        return (track[2 + axis][a] - cell) * (axis == 0 ? 22 : 16) * left / step;
    }
}
