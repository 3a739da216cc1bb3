/**
 * Notice and key fixes for the wildlife stages.
 */
public final class V5Fix {

    private V5Fix() {
    }

    static void clear() {
    }

    static void observe(int tick, byte[] messageQueue) {
    }

    static boolean dismiss(int stage, int tab, int menu, int key, int rightSoftKey) {
        return false;
    }

    static boolean release(int keyCode) {
        return false;
    }

    static String visibleNotice() {
        return null;
    }

    static boolean save(boolean ok, String base, int slot, int[][][] fog) {
        return ok;
    }

    static void loaded(String base, int slot, int[][][] fog) {
    }
}
