import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

import org.junit.Test;

/** Two copies of the game against the relay server's stand-in: this one hosts, SecondCopy joins. */
public class TwoCopiesTest {

    /** The last line the other copy printed that starts with the prefix, waited for. */
    private static String last(final Vector<String> lines, final String prefix) {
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

    @Test
    public void bothPlayTheSameMapAndStayInStep() throws IOException {
        Relay relay = new Relay(300);
        Emu.jad = relay.jad();
        Lockstep.recordHashes = true;
        OnlineTest.menu();
        String code = OnlineTest.create();
        Process copy = Relay.java("-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"), "SecondCopy",
                Emu.jad, code);
        final Vector<String> lines = new Vector<String>();
        Relay.collect(new BufferedReader(new InputStreamReader(copy.getInputStream())), lines);
        try {
            Emu.waitFor(() -> ((boolean[]) OnlineTest.get("ready"))[1], 90000);
            final class_3 g = OnlineTest.readyAndStart();
            assertEquals(String.valueOf(g.field_339), last(lines, "PLAYING "));
            final int[] order = OnlineTest.order(g);
            Emu.waitFor(() -> g.field_410[3131 + order[0]] == order[1], 10000);
            final int turn = Lockstep.lastExecutedTurn;
            Emu.waitFor(() -> Lockstep.lastExecutedTurn > turn + 21, 30000);
            // Both copies' hashes of every hashed turn so far, the turns after the order's too.
            String mine = Lockstep.hashTrail.toString();
            Emu.waitFor(() -> last(lines, "HASHES ").startsWith(mine), 10000);
            assertTrue(mine.split(" ").length >= 3);
            assertFalse(relay.log.toString().contains("DESYNC"));
        } finally {
            copy.destroy();
            relay.stop();
        }
    }
}
