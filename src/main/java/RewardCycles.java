/**
 * Reward cycles of the wildlife stages' supply cache.
 */
public final class RewardCycles {

    static int round;
    static boolean waiting;
    static long remainingMs;
    static boolean hidden;
    static long lastNow;
    static long retryClock;
    static boolean previousActive;
    static boolean discovered;

    private RewardCycles() {
    }

    static void clear() {
    }

    static void fresh() {
    }

    static void label() {
    }

    static void depleted() {
    }

    static void pulse(int screenState, int menuState, int tick, int[][][] fog) {
    }

    static void suspend() {
    }

    static void resume() {
    }

    static boolean save(boolean ok, String base, int slot) {
        return ok;
    }

    static void loaded(String base, int slot) {
    }
}
