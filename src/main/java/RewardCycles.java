import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Reward cycles of the wildlife stages' supply cache. Gathering takes from the cache without
 * lowering its count (V2Runtime.resourceStore drops those writes); the count falls by a share
 * each round of play, counted in real time once side 0 has seen the cache, offline only, and
 * never while the MIDlet is hidden. A cache whose count is gone ends its cycles.
 */
public final class RewardCycles {

    /** Tag of the record this class adds to a save. */
    static final int TAG = 0x52433031;
    /** A round lasts 20 s of play and takes 10 of the cache's 100. */
    static final long ROUND_MS = 20000;
    static final int SHARE = 10;

    /** Rounds taken from the cache. */
    static int round;
    /** A cache is there and its rounds run. */
    static boolean waiting;
    /** Play time left in this round. */
    static long remainingMs;
    static boolean hidden;
    /** The clock at the last frame, and whether that frame was in play. */
    static long lastNow;
    static boolean previousActive;
    /** When the fog is looked at again for the cache, until side 0 has seen it. */
    static long retryClock;
    static boolean discovered;

    private RewardCycles() {
    }

    static void clear() {
        round = 0;
        waiting = discovered = previousActive = false;
        remainingMs = retryClock = 0;
    }

    static void fresh() {
        clear();
        waiting = V2Runtime.remaining > 0;
        remainingMs = ROUND_MS;
    }

    /** The label counts down the seconds of the round once the cache is found. */
    static void label() {
        if (waiting && discovered && V2Runtime.cacheLabel != null) {
            V2Runtime.cacheLabel += " " + seconds() + "s";
        }
    }

    // The round's whole seconds left, rounded up.
    private static long seconds() {
        return (remainingMs + 999) / 1000;
    }

    static void depleted() {
        if (V2Runtime.finished) {
            waiting = false;
        }
    }

    /** Runs each frame outside online play; the time counts only between two frames in play. */
    static void pulse(int screenState, int menuState, int tick, int[][][] fog) {
        long now = System.currentTimeMillis();
        boolean active = waiting && !hidden && screenState == 1 && menuState == 28
                && !V2Runtime.blocking(V2Runtime.stage, screenState, menuState);
        if (active && !discovered && now >= retryClock) {
            // The fog's layer 0 holds the explored cells; once a second is often enough.
            retryClock = now + 1000;
            discovered = (fog[0][V2Runtime.siteX >> 5][V2Runtime.siteY] & 1 << (V2Runtime.siteX & 31)) != 0;
        }
        if (active && previousActive && discovered) {
            long shown = seconds();
            remainingMs -= now - lastNow;
            if (remainingMs <= 0) {
                remainingMs += ROUND_MS;
                take();
            } else if (seconds() != shown) {
                V2Runtime.updateLabel();
            }
        }
        lastNow = now;
        previousActive = active;
    }

    /** One round: the cache's count in the world falls by a share, and V2Runtime follows it. */
    static void take() {
        byte[] world = V2Runtime.world;
        if (!V2Runtime.matches(world)) {
            waiting = false;
            return;
        }
        int left = Math.max(0, V2Runtime.remaining - SHARE);
        world[9883 + V2Runtime.slot] = (byte) left;
        round++;
        waiting = left > 0;
        V2Runtime.sync();
    }

    static void suspend() {
        hidden = true;
        previousActive = false;
    }

    static void resume() {
        hidden = false;
    }

    static boolean save(boolean ok, String base, int slot) {
        if (!ok || !V2Runtime.active(V2Runtime.stage)) {
            return ok;
        }
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(b);
            d.writeInt(round);
            d.writeBoolean(waiting);
            d.writeLong(remainingMs);
            d.writeBoolean(discovered);
            return V3Runtime.put(base, slot, TAG, b.toByteArray());
        } catch (Exception e) {
            return false;
        }
    }

    static void loaded(String base, int slot) {
        DataInputStream d = V3Runtime.get(base, slot, TAG);
        if (d == null) {
            return;
        }
        try {
            round = d.readInt();
            waiting = d.readBoolean() && V2Runtime.remaining > 0;
            remainingMs = d.readLong();
            discovered = d.readBoolean();
            V2Runtime.updateLabel();
        } catch (Exception e) {
        }
    }
}
