/*
 * Checks how NetClient splits and parses protocol text, then runs a real client against a local
 * socket to see how received lines reach the listener and Lockstep.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import org.junit.Test;

public class NetClientTest {

    @Test
    public void splitKeepsEmptyTokens() {
        // Every single space separates tokens, so two spaces give an empty token and a trailing
        // space gives an empty last token.
        assertArrayEquals(new String[] { "a", "", "b" }, NetClient.split("a  b"));
        assertArrayEquals(new String[] { "" }, NetClient.split(""));
        assertArrayEquals(new String[] { "TURN", "3", "-", "" }, NetClient.split("TURN 3 - "));
    }

    @Test
    public void malformedNumbersBecomeMinusOne() {
        // Anything that is not a plain number, including the empty string, parses to -1 instead of
        // throwing.
        assertEquals(42, NetClient.parseInt("42"));
        assertEquals(-1, NetClient.parseInt("x1"));
        assertEquals(-1, NetClient.parseInt(""));
    }

    /** Lines arrive split on '\n' with '\r' dropped; blank lines are skipped and TURN goes to Lockstep. */
    @Test
    public void readerSplitsLinesAndRoutesTurns() throws Exception {
        Emu.boot();
        final Vector lines = new Vector();
        // Port 0 lets the system pick a free port, read back through getLocalPort.
        ServerSocket server = new ServerSocket(0);
        NetClient client = new NetClient("localhost:" + server.getLocalPort(), new NetClient.Listener() {
            public void onLine(String command, String[] args) {
                lines.addElement(command + "/" + args.length);
            }

            public void onDisconnected(NetClient c, String error) {
                lines.addElement("closed");
            }
        });
        client.connect();
        Socket peer = server.accept();
        // Lockstep is reset and its buffered-turn count read before any data is sent, so the final
        // check sees only the TURN line's effect.
        Lockstep.end();
        int before = Lockstep.bufferedTurns();
        OutputStream out = peer.getOutputStream();
        out.write("HELLO 1 2\r\n\nTURN 7 - D_1_2\nPING\n".getBytes("ISO-8859-1"));
        out.flush();
        // Closing the peer ends the stream, and the disconnect is recorded as closed.
        peer.close();
        long until = System.currentTimeMillis() + 5000;
        while (!lines.contains("closed") && System.currentTimeMillis() < until) {
            Thread.sleep(10);
        }
        server.close();
        // The TURN line never reaches the listener, and the blank line leaves no entry.
        assertEquals("[HELLO/2, PING/0, closed]", lines.toString());
        assertEquals(before + 1, Lockstep.bufferedTurns());
    }
}
