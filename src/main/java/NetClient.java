import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

/**
 * Protocol layer only. The wire format is line based: tokens separated by ' ',
 * terminated by '\n', over a socket connection.
 * TURN and DESYNC lines are handed to Lockstep; other lines go to the listener.
 */
public final class NetClient implements Lockstep.Transport, Runnable {
    public static final String PROTO = "1";
    private final String host;
    private final Listener listener;
    private SocketConnection conn;
    private InputStream in;
    private OutputStream out;
    private volatile boolean closed;
    private final Object closing = new Object();

    public interface Listener {
        /** Called on the reader thread for lines not consumed by Lockstep. */
        void onLine(String command, String[] args);

        /** Called at most once when the link dies. */
        void onDisconnected(NetClient client, String error);
    }

    public NetClient(String host, Listener listener) {
        this.host = host;
        this.listener = listener;
    }

    /** Opens the socket and starts the reader thread. Throws on failure. */
    public void connect() throws IOException {
        conn = (SocketConnection) Connector.open("socket://" + host);
        try {
            conn.setSocketOption(SocketConnection.DELAY, 0); /* no Nagle delay: send lines right now */
            conn.setSocketOption(SocketConnection.KEEPALIVE, 1);
        } catch (Exception ignored) {
        }
        in = conn.openInputStream();
        out = conn.openOutputStream();
        // The reader thread starts only after both streams are open.
        new Thread(this).start();
    }

    /** Writes one line at a time. May be called from any thread. */
    public synchronized void send(final String line) {
        // Sends before connect() or after close() are dropped without error.
        if (closed || out == null) {
            return;
        }
        try {
            byte[] bytes = new byte[line.length() + 1];
            for (int i = 0; i < line.length(); i = i + 1) {
                bytes[i] = (byte) line.charAt(i);
            }
            bytes[line.length()] = (byte) '\n';
            out.write(bytes);
            out.flush();
        } catch (IOException e) {
            fail("Mat ket noi");
        }
    }

    /** Idempotent teardown. Safe from any thread. Returns true for the one call that closed the link. */
    public boolean close() {
        // closed is set before the streams close. This lets the reader loop exit, and its fail()
        // then finds the link already closed and does not report a disconnect.
        synchronized (closing) {
            if (closed) {
                return false;
            }
            closed = true;
        }
        try {
            if (in != null) {
                in.close();
            }
        } catch (IOException ignored) {
        }
        try {
            if (out != null) {
                out.close();
            }
        } catch (IOException ignored) {
        }
        try {
            if (conn != null) {
                conn.close();
            }
        } catch (IOException ignored) {
        }
        return true;
    }

    public boolean isClosed() {
        return closed;
    }

    private void fail(String why) {
        // Only the call that closes the link reports it, so onDisconnected fires only for the
        // first failure, even when two threads fail at once, and never after a local close().
        if (close()) {
            listener.onDisconnected(this, why);
        }
    }

    /** Characters beyond this length in one line are dropped. */
    private static final int MAX_LINE = 12000;

    /** Reader thread: accumulate bytes, split on '\n', dispatch each line. */
    public void run() {
        StringBuffer line = new StringBuffer();
        try {
            int value;
            // Reads one byte at a time; each byte becomes a char in 0..255.
            while (!closed && (value = in.read()) >= 0) {
                if (value == '\n') {
                    dispatch(line.toString());
                    line.setLength(0);
                } else if (value != '\r' && line.length() < MAX_LINE) {
                    line.append((char) value);
                }
            }
            // End of stream: the peer closed the connection.
            fail("Server dong ket noi");
        } catch (IOException e) {
            fail("Mat ket noi");
        }
    }

    private void dispatch(String message) {
        // A line of only spaces still dispatches, with an empty command.
        if (message.length() == 0) {
            return; /* blank line -> ignore */
        }
        // split always returns at least one token, so parts[0] exists.
        String[] parts = split(message);
        String cmd = parts[0];
        String[] args = new String[parts.length - 1];
        System.arraycopy(parts, 1, args, 0, args.length);

        // TURN with exactly 3 args goes to Lockstep and skips the listener. Any other arg count
        // falls through to the listener.
        if (cmd.equals("TURN") && args.length == 3) {
            Lockstep.onTurn(parseInt(args[0]), args[1], args[2]);
        } else if (cmd.equals("DESYNC") && args.length == 1) {
            /* Send our recent state dump to the server in chunks. */
            try {
                // Sent as DUMP <turn> <index> <total> <chunk>, at most 6000 chars per chunk.
                String[] chunks = Lockstep.dumpChunks(parseInt(args[0]), 6000);
                if (chunks != null) {
                    for (int i = 0; i < chunks.length; i++) {
                        send("DUMP " + args[0] + " " + i + " " + chunks.length + " " + chunks[i]);
                    }
                    // Blocks the reader thread, so no incoming lines are handled during the wait.
                    Thread.sleep(3000); /* wait before reporting the desync */
                }
            } catch (Throwable ignored) {
            }
            // Runs even if dumping failed, and the listener sees DESYNC too.
            Lockstep.onDesync(parseInt(args[0]));
            listener.onLine(cmd, args);
        } else {
            listener.onLine(cmd, args);
        }
    }

    /** Convenience for the game layer: CMD <turn> <command...>. */
    public void sendCommand(int turn, String command) {
        send("CMD " + turn + " " + command);
    }

    /** Convenience for the game layer: HASH <turn> <hash>. */
    public void sendHash(int turn, String hash) {
        send("HASH " + turn + " " + hash);
    }

    public void sendEnd(int winner) {
        // Winner 2 sends "-". Otherwise 0 sends 1 and 1 sends 0.
        send("END " + (winner == 2 ? "-" : String.valueOf(1 - winner)));
    }

    // -------------------------------------------------------------- protocol helpers

    /** Splits on single spaces; empty tokens are preserved. */
    static String[] split(String line) {
        // Token count is spaces + 1. "a  b" gives ["a","","b"] and "" gives [""].
        int count = 1;
        for (int i = 0; i < line.length(); i = i + 1) {
            if (line.charAt(i) == ' ') {
                count = count + 1;
            }
        }
        String[] out = new String[count];
        int outIndex = 0;
        int start = 0;
        for (int i = 0; i <= line.length(); i = i + 1) {
            if (i == line.length() || line.charAt(i) == ' ') {
                out[outIndex++] = line.substring(start, i);
                start = i + 1;
            }
        }
        return out;
    }

    /** Malformed numbers become -1. */
    static int parseInt(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            // A literal "-1" is indistinguishable from malformed input.
            return -1;
        }
    }
}
