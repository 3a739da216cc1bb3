import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/** Two copies of the game against the relay server's stand-in: this one hosts, SecondCopy joins. */
public class TwoCopiesTest {

    private Relay relay;
    private Process copy;
    /** What the other copy printed. */
    private final Vector<String> lines = new Vector<String>();

    /** The last line the other copy printed that starts with the prefix, waited for. */
    private String last(final String prefix) {
        final String[] found = new String[1];
        Emu.waitFor(() -> {
            for (String line : lines.toArray(new String[0])) {
                if (line.startsWith(prefix)) {
                    found[0] = line.substring(prefix.length());
                }
            }
            return found[0] != null;
        }, 60000);
        return found[0];
    }

    /** A line to the other copy: a room's code to join, or LEAVE. */
    private void tell(String line) throws IOException {
        OutputStream in = copy.getOutputStream();
        in.write((line + "\n").getBytes("UTF-8"));
        in.flush();
    }

    /**
     * Once the other copy is ready in this room's lobby (this one not yet), this copy gets ready and
     * starts the match; both play it, an order here moves its unit, and both keep the same hashes.
     */
    private void playInStep() {
        Lockstep.hashTrail.setLength(0);
        Emu.waitFor(() -> !((boolean[]) OnlineTest.get("ready"))[0] && ((boolean[]) OnlineTest.get("ready"))[1], 90000);
        final GameCanvas g = OnlineTest.readyAndStart();
        assertEquals(String.valueOf(g.stage), last("PLAYING "));
        final int[] order = OnlineTest.order(g);
        Emu.waitFor(() -> g.world[3131 + order[0]] == order[1], 10000);
        final int turn = Lockstep.lastExecutedTurn;
        Emu.waitFor(() -> Lockstep.lastExecutedTurn > turn + 21, 30000);
        // Both copies' hashes of every hashed turn so far, the turns after the order's too.
        String mine = Lockstep.hashTrail.toString();
        Emu.waitFor(() -> last("HASHES ").startsWith(mine), 10000);
        assertTrue(mine.split(" ").length >= 3);
        assertFalse(relay.log.toString().contains("DESYNC"));
    }

    @After
    public void stop() {
        copy.destroy();
        relay.stop();
    }

    @Test
    public void bothStayInStepAlsoInARematchAfterSide1LeftByTheMenu() throws IOException {
        relay = new Relay(300);
        Emu.jad = relay.jad();
        Lockstep.recordHashes = true;
        OnlineTest.menu();
        String code = OnlineTest.create();
        copy = Relay.java("-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"), "SecondCopy",
                Emu.jad, code);
        Relay.collect(new BufferedReader(new InputStreamReader(copy.getInputStream())), lines);
        playInStep();
        tell("LEAVE");
        assertTrue(OnlineTest.result().startsWith("K\u1ebft qu\u1ea3: Th\u1eafng."));
        OnlineTest.menu();
        lines.clear();
        tell(OnlineTest.create());
        playInStep();
    }
}
