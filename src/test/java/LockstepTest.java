/*
 * Drives the static Lockstep turn gate directly, with a recording transport in place of a network,
 * checking which turns go out, when a tick may run, and what happens once a match is decided. The
 * transport appends each outgoing message to sent as a string, so each test can compare the whole
 * sequence, while step advances one tick through afterTick.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;

public class LockstepTest {

    private final Vector sent = new Vector();

    /**
     * sendHash records only the turn number, so the assertions never depend on the hash value
     * itself.
     */
    private final Lockstep.Transport transport = new Lockstep.Transport() {
        public void sendCommand(int turn, String cmds) {
            sent.addElement(turn + ":" + cmds);
        }

        public void sendHash(int turn, String hash) {
            sent.addElement("hash " + turn);
        }

        public void sendEnd(int loser) {
            sent.addElement("end " + loser);
        }
    };

    /**
     * One tick with tiny dummy data: the same 2x2 grid and 1x1 fog arrays are passed for both
     * parameter pairs, and the remaining arguments are null.
     */
    private static void step() {
        byte[][] cells = new byte[2][2];
        int[][][] fog = new int[2][1][1];
        Lockstep.afterTick(new byte[9983], cells, cells, fog, fog, null, null, null, null);
    }

    /**
     * Lockstep keeps its state in static fields such as stalls and lastExecutedTurn, so end runs
     * after each test to keep one test's turns and counters from reaching the next.
     */
    @After
    public void tearDown() {
        Lockstep.end();
    }

    /** A turn is stepped only once both sides' commands are known; local commands go delayTurns ahead. */
    @Test
    public void turnGateWaitsForBothSidesAndSendsAhead() {
        Lockstep.begin(5, 0, 2, 2, transport);
        // begin by itself has already sent empty commands for turns 0 and 1.
        assertEquals("[0:-, 1:-]", sent.toString());
        assertFalse(Lockstep.beforeTick(null));
        assertEquals(1, Lockstep.stalls);
        Lockstep.queueLocal("D_a_1");
        Lockstep.queueLocal("D_b_2");
        Lockstep.onTurn(0, "-", "-");
        assertTrue(Lockstep.beforeTick(null));
        assertEquals(0, Lockstep.lastExecutedTurn);
        // Both queued local commands go out together, joined by '-', for turn 0 + 2.
        assertEquals("2:D_a_1-D_b_2", sent.lastElement());
        step();
        // The second tick of a turn is never gated.
        assertTrue(Lockstep.beforeTick(null));
        step();
        // The hash for turn 0 goes out only after that turn's second tick.
        assertEquals("hash 0", sent.lastElement());
        assertFalse(Lockstep.beforeTick(null));
        Lockstep.onTurn(1, "-", "-");
        assertTrue(Lockstep.beforeTick(null));
        assertEquals(1, Lockstep.lastExecutedTurn);
        assertEquals("3:-", sent.lastElement());
    }

    /** After the match is decided the gate opens, the loser is reported once, and nothing more is sent. */
    @Test
    public void decidedMatchRunsUngated() {
        Lockstep.begin(5, 1, 2, 1, transport);
        Lockstep.matchOver(1, "chief");
        // A second matchOver leaves the first loser in place.
        Lockstep.matchOver(0, "late");
        assertEquals(1, Lockstep.loserSide);
        assertTrue(Lockstep.beforeTick(null));
        step();
        step();
        assertEquals("[0:-, end 1]", sent.toString());
    }
}
