/**
 * Runtime state of the wildlife stages, bound to the live game state.
 */
public final class V3Runtime {

    private V3Runtime() {
    }

    static void clear() {
    }

    static void bind(int stage, int width, int height, byte[] world, byte[][] cells, byte[][] terrain,
            short[][] sideCounters, byte[] script, short[] scriptIdx, short[] scriptIdxB, int[][][] fog, int tick) {
    }

    static void created(int unit, int side, int type, byte[] world) {
    }

    static void loaded(String base, int slot) {
    }

    static boolean save(String base, int slot) {
        return true;
    }
}
