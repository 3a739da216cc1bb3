import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Notice and key fixes for the wildlife stages: the right soft key closes the notice, the release
 * of a key whose press closed a notice or the intro is swallowed, and a save keeps the notice and
 * the explored fog beyond the 96x96 cells the game's own record holds.
 */
public final class V5Fix {

    /** Tag of the record this class adds to a save. */
    static final int TAG = 0x56354631;
    /** The game tick this frame; whether the game shows a message of its own queue. */
    static int tick = -1;
    static boolean message;
    /** The end frame of the notice the player closed (a new notice has another); the key whose release is swallowed. */
    static int closed = -1, held;

    private V5Fix() {
    }

    static void clear() {
        closed = -1;
        held = 0;
    }

    static void observe(int tick, byte[] messageQueue) {
        V5Fix.tick = tick;
        message = messageQueue[0] != 0;
    }

    /**
     * While the intro shows, V2Runtime takes every press; its release is swallowed here. In play the
     * right soft key closes a notice that shows, unless the game shows a message of its own, which
     * the key belongs to.
     */
    static boolean dismiss(int stage, int tab, int menu, int key, int rightSoftKey) {
        if (V2Runtime.blocking(stage, tab, menu)) {
            held = key;
            return false;
        }
        if (key != rightSoftKey || tab != 1 || menu != 28 || message || visibleNotice() == null
                || tick >= V2Runtime.noticeUntil) {
            return false;
        }
        closed = V2Runtime.noticeUntil;
        held = key;
        return true;
    }

    static boolean release(int keyCode) {
        if (held == 0 || keyCode != held) {
            return false;
        }
        held = 0;
        return true;
    }

    static String visibleNotice() {
        return V2Runtime.noticeUntil == closed ? null : V2Runtime.notice;
    }

    /** Layer 0 (explored) of the fog past what record 1 holds: word 3 of every row and rows 96..111. */
    static boolean save(boolean ok, String base, int slot, int[][][] fog) {
        if (!ok || !V2Runtime.active(V2Runtime.stage)) {
            return ok;
        }
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(b);
            for (int n = 0; n < 4; n++) {
                for (int m = n < 3 ? 96 : 0; m < 112; m++) {
                    d.writeInt(fog[0][n][m]);
                }
            }
            d.writeUTF(V2Runtime.notice == null ? "" : V2Runtime.notice);
            d.writeInt(V2Runtime.noticeUntil);
            d.writeInt(closed);
            return V3Runtime.put(base, slot, TAG, b.toByteArray());
        } catch (Exception e) {
            return false;
        }
    }

    static void loaded(String base, int slot, int[][][] fog) {
        DataInputStream d = V3Runtime.get(base, slot, TAG);
        if (d == null) {
            return;
        }
        try {
            for (int n = 0; n < 4; n++) {
                for (int m = n < 3 ? 96 : 0; m < 112; m++) {
                    fog[0][n][m] = d.readInt();
                }
            }
            String notice = d.readUTF();
            if (notice.length() > 0) {
                V2Runtime.notice = notice;
                V2Runtime.noticeLines = V2Runtime.wrap(notice, 288);
            }
            V2Runtime.noticeUntil = d.readInt();
            closed = d.readInt();
        } catch (Exception e) {
        }
    }
}
