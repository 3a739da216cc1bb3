import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;

/**
 * The relay server's stand-in (stubs/RelayServer.java) run as the README runs it, in a process of
 * its own on a free port, with a JAD that points the game there, and players speaking its
 * protocol line by line.
 */
final class Relay {
    private final Process process;
    final int port;
    /** The stand-in's log, one line an event. */
    final Vector<String> log = new Vector<String>();

    Relay(int rejoinSeconds) throws IOException {
        process = java("stubs/RelayServer.java", "0", String.valueOf(rejoinSeconds));
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String first = out.readLine();
        port = Integer.parseInt(first.substring("listening ".length()));
        collect(out, log);
    }

    /** A Java program run in a process of its own, its errors with its output, ended with the tests. */
    static Process java(String... args) throws IOException {
        String[] command = new String[args.length + 1];
        command[0] = System.getProperty("java.home") + "/bin/java";
        System.arraycopy(args, 0, command, 1, args.length);
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
        return p;
    }

    /** Every further line of the output goes to lines, read on a thread of its own until the program ends. */
    static void collect(final BufferedReader out, final Vector<String> lines) {
        new Thread(() -> {
            try {
                for (String line; (line = out.readLine()) != null;) {
                    lines.add(line);
                }
            } catch (IOException e) {
                // the program ended
            }
        }).start();
    }

    /** The game's JAD with the server property pointing at this stand-in. */
    String jad() throws IOException {
        File f = File.createTempFile("tribes", ".jad");
        f.deleteOnExit();
        String text = new String(Files.readAllBytes(Paths.get("src/main/jad/tribes.jad")), "UTF-8");
        Files.write(f.toPath(), text.replace("127.0.0.1:7777", "127.0.0.1:" + port).getBytes("UTF-8"));
        return f.getPath();
    }

    /** The last log line containing the text, waited for. */
    String logged(final String text) {
        final String[] found = new String[1];
        Emu.waitFor(() -> {
            for (String line : log.toArray(new String[0])) {
                if (line.contains(text)) {
                    found[0] = line;
                }
            }
            return found[0] != null;
        }, 15000);
        return found[0];
    }

    /**
     * A player whose client is the test. In a match it plays as the game does while `playing`:
     * turns 0 and 1 on GO, then up to turn t + 2 when turn t arrives, `next` ("-": nothing) going
     * with the first turn it sends.
     */
    final class Peer implements Runnable {
        private final Socket socket;
        private final OutputStream out;
        final Vector<String> lines = new Vector<String>();
        private int seen;
        private int received = -1;
        private int sent = -1;
        volatile boolean playing = true;
        volatile String next = "-";

        Peer(String name) throws IOException {
            socket = new Socket("127.0.0.1", port);
            out = socket.getOutputStream();
            new Thread(this).start();
            send("HELLO " + NetClient.PROTO + " 1.0.0 " + name);
            await("WELCOME");
        }

        synchronized void send(String line) {
            try {
                out.write((line + "\n").getBytes("ISO-8859-1"));
                out.flush();
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }

        public void run() {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
                for (String line; (line = in.readLine()) != null;) {
                    lines.add(line);
                    String[] words = line.split(" ");
                    if (words[0].equals("TURN")) {
                        received = Integer.parseInt(words[1]);
                    }
                    if (words[0].equals("GO") || words[0].equals("TURN")) {
                        play();
                    }
                }
            } catch (IOException e) {
                // dropped
            }
        }

        /** Sends the turns due, unless it holds back. */
        synchronized void play() {
            while (playing && sent < received + 2) {
                send("CMD " + ++sent + " " + next);
                next = "-";
            }
        }

        /** The next line starting with the prefix, waited for; later awaits look past it. */
        String await(final String prefix) {
            final String[] found = new String[1];
            Emu.waitFor(() -> {
                for (int i = seen; i < lines.size() && found[0] == null; i++) {
                    if (lines.get(i).startsWith(prefix)) {
                        found[0] = lines.get(i);
                        seen = i + 1;
                    }
                }
                return found[0] != null;
            }, 15000);
            return found[0];
        }

        /** The link cut, without LEAVE. */
        void drop() throws IOException {
            socket.close();
        }
    }

    void stop() {
        process.destroy();
    }
}
