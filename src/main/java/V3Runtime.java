import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Runtime state of the wildlife stages, bound to the live game state, and the extra records the
 * wildlife classes keep with a save.
 */
public final class V3Runtime {

    private V3Runtime() {
    }

    static void clear() {
    }

    static void bind(int stage, int width, int height, byte[] world, byte[][] cells, byte[][] terrain,
            short[][] sideCounters, byte[] script, short[] scriptIdx, short[] scriptIdxB, int[][][] fog, int tick) {
    }

    /**
     * A unit made anew (ids are used again after a death) has never been warned: its refusal
     * notice is not held back by the one of the unit that had its id before.
     */
    static void created(int unit, int side, int type, byte[] world) {
        if (unit > 0 && V2Runtime.active(V2Runtime.stage)) {
            V2Runtime.warned[unit] = -1000;
        }
    }

    /** What is kept goes into the records of RewardCycles and V5Fix; nothing of its own. */
    static void loaded(String base, int slot) {
    }

    static boolean save(String base, int slot) {
        return true;
    }

    /**
     * Adds a record to the save base+slot: the tag, the hash of record 1 (as V2Runtime's record 2
     * has it, so the record of an older save is never read back) and the data.
     */
    static boolean put(String base, int slot, int tag, byte[] data) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(base + slot, false);
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(b);
            d.writeInt(tag);
            d.writeLong(V2Runtime.hash(store.getRecord(1)));
            d.write(data);
            byte[] a = b.toByteArray();
            store.addRecord(a, 0, a.length);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            close(store);
        }
    }

    /** The data of the record of this tag and of record 1 in the save base+slot, or null. */
    static DataInputStream get(String base, int slot, int tag) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(base + slot, false);
            long hash = V2Runtime.hash(store.getRecord(1));
            for (int id = 2; id < store.getNextRecordID(); id++) {
                DataInputStream d = new DataInputStream(new ByteArrayInputStream(store.getRecord(id)));
                if (d.readInt() == tag && d.readLong() == hash) {
                    return d;
                }
            }
        } catch (Exception e) {
        } finally {
            close(store);
        }
        return null;
    }

    static void close(RecordStore store) {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }
}
