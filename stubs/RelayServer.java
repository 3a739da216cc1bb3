import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

/**
 * A stand-in for the game's relay server, not the server itself: enough of it to play and test
 * online matches on this machine. It speaks the line protocol of NetClient and NetScreen: the
 * version check (HELLO, UPDATE, WELCOME), rooms with six-digit codes
 * (CREATE, JOIN, ROOM, JOINED, LOBBY, READY), the start (START, GO), the relay of each turn's
 * commands (CMD, TURN), the hash check (HASH, DESYNC), dumps (DUMP, kept in the log), the end
 * (END, RESULT), leaving (LEAVE, PEER_LEFT) and a dropped link's rejoin window (PEER_WAIT,
 * REJOIN, REJOINED, PEER_BACK). No accounts, no spectators, and nothing kept beyond a run.
 *
 *     java stubs/RelayServer.java [port [rejoinSeconds [latestVersion updateUrl]]]
 *
 * It listens on 127.0.0.1, by default on port 7777 where the JAD's server property points (port 0
 * takes a free one); a dropped player may come back within rejoinSeconds (300); a client older
 * than latestVersion is told to update. The first line printed is "listening <port>", then one
 * line per event.
 */
public class RelayServer {

    static final Random RANDOM = new Random();
    static final Map<String, Room> ROOMS = new HashMap<>();
    static int rejoinSeconds = 300;
    static String latest;
    static String updateUrl;

    /** A player's place in a room; conn is null while the link is away. */
    static final class Seat {
        Conn conn;
        String name;
        String version;
        boolean ready;
        String token;
        long awayUntil;
    }

    static final class Room {
        String code;
        int map;
        boolean open;
        final Seat[] seats = new Seat[2];
        boolean started;
        /** Decided: nobody waits for the other side any more. */
        boolean over;
        /** The first END came, and its RESULT went out. */
        boolean ended;
        final Map<Integer, String[]> commands = new HashMap<>();
        final TreeMap<Integer, String> turns = new TreeMap<>();
        final Map<Integer, String[]> hashes = new HashMap<>();

        void send(int side, String line) {
            Seat s = seats[side];
            if (s != null && s.conn != null) {
                s.conn.send(line);
            }
        }

        void sendBoth(String line) {
            send(0, line);
            send(1, line);
        }

        void lobby() {
            StringBuilder b = new StringBuilder("LOBBY " + code + " " + map);
            for (Seat s : seats) {
                b.append(s == null ? " - 0" : " " + s.name + (s.ready ? " 1" : " 0"));
            }
            sendBoth(b.append(open ? " 1" : " 0").toString());
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 7777;
        if (args.length > 1) {
            rejoinSeconds = Integer.parseInt(args[1]);
        }
        if (args.length > 3) {
            latest = args[2];
            updateUrl = args[3];
        }
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        log("listening " + server.getLocalPort());
        Thread clock = new Thread(RelayServer::countDown);
        clock.setDaemon(true);
        clock.start();
        while (true) {
            new Thread(new Conn(server.accept())).start();
        }
    }

    static synchronized void log(String line) {
        System.out.println(line);
        System.out.flush();
    }

    /** Once a second: the waiting side hears how long the away side has left, and wins when it runs out. */
    static void countDown() {
        while (true) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
            synchronized (ROOMS) {
                long now = System.currentTimeMillis();
                for (Room r : ROOMS.values().toArray(new Room[0])) {
                    for (int side = 0; side < 2 && r.started && !r.over; side++) {
                        Seat s = r.seats[side];
                        if (s != null && s.conn == null) {
                            long left = (s.awayUntil - now + 999) / 1000;
                            if (left > 0) {
                                r.send(1 - side, "PEER_WAIT " + side + " " + left + " 1");
                            } else {
                                log(r.code + " side " + side + " did not come back");
                                r.over = true;
                                r.send(1 - side, "PEER_LEFT");
                            }
                        }
                    }
                    if (r.over && (r.seats[0] == null || r.seats[0].conn == null)
                            && (r.seats[1] == null || r.seats[1].conn == null)) {
                        ROOMS.remove(r.code);
                    }
                }
            }
        }
    }

    /** Whether version a is older than b, compared number by number. */
    static boolean older(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? number(x[i]) : 0;
            int q = i < y.length ? number(y[i]) : 0;
            if (p != q) {
                return p < q;
            }
        }
        return false;
    }

    static int number(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** One client's connection: its lines are handled one at a time, under the lock of all rooms. */
    static final class Conn implements Runnable {
        final Socket socket;
        OutputStream out;
        String name;
        String version;
        Room room;
        int side;

        Conn(Socket socket) {
            this.socket = socket;
        }

        public void run() {
            try {
                out = socket.getOutputStream();
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
                for (String line; (line = in.readLine()) != null;) {
                    synchronized (ROOMS) {
                        handle(line.split(" ", -1));
                    }
                }
            } catch (IOException e) {
                // The link is gone, as at the end of the stream.
            }
            synchronized (ROOMS) {
                leave(true);
            }
            close();
        }

        void send(String line) {
            try {
                out.write((line + "\n").getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }

        Seat seat() {
            return room.seats[side];
        }

        void handle(String[] words) {
            String cmd = words[0];
            if (cmd.equals("HELLO")) {
                hello(words);
            } else if (name == null) {
                // nothing counts before HELLO
            } else if (cmd.equals("CREATE") && words.length >= 4 && room == null) {
                create(number(words[1]), words[2].equals("1"));
            } else if (cmd.equals("JOIN") && words.length >= 2 && room == null) {
                join(words[1]);
            } else if (cmd.equals("REJOIN") && words.length >= 4) {
                rejoin(words[1], words[2], number(words[3]));
            } else if (room == null) {
                // nothing else means anything outside a room
            } else if (cmd.equals("READY") && words.length >= 2 && !room.started) {
                seat().ready = words[1].equals("1");
                room.lobby();
            } else if (cmd.equals("START")) {
                start();
            } else if (cmd.equals("CMD") && words.length >= 3 && room.started) {
                command(number(words[1]), words[2]);
            } else if (cmd.equals("HASH") && words.length >= 3 && room.started) {
                hash(number(words[1]), words[2]);
            } else if (cmd.equals("DUMP")) {
                log(room.code + " side " + side + " " + String.join(" ", words));
            } else if (cmd.equals("END") && room.started) {
                String winner = words.length > 1 ? words[1] : "-";
                log(room.code + " side " + side + " END " + winner);
                if (!room.ended) {
                    room.ended = room.over = true;
                    room.sendBoth("RESULT " + winner);
                }
            } else if (cmd.equals("LEAVE")) {
                leave(false);
            }
        }

        void hello(String[] words) {
            if (words.length < 4 || !words[1].equals("1")) {
                send("ERR VERSION");
                close();
                return;
            }
            version = words[2];
            name = words[3];
            log("hello " + name + " " + version);
            if (latest != null && older(version, latest)) {
                send("UPDATE " + latest + " " + updateUrl);
            }
            send("WELCOME");
        }

        void create(int map, boolean open) {
            String code;
            do {
                code = String.format("%06d", RANDOM.nextInt(1000000));
            } while (ROOMS.containsKey(code));
            Room r = new Room();
            r.code = code;
            r.map = map;
            r.open = open;
            ROOMS.put(code, r);
            sit(r, 0);
            log(code + " created by " + name + ", map " + map + (open ? ", public" : ", private"));
            send("ROOM " + code);
            r.lobby();
        }

        void sit(Room r, int s) {
            Seat seat = new Seat();
            seat.conn = this;
            seat.name = name;
            seat.version = version;
            r.seats[s] = seat;
            room = r;
            side = s;
        }

        void join(String code) {
            Room r = ROOMS.get(code);
            String err = !code.matches("[0-9]{6}") ? "BAD_CODE" : r == null ? "NOT_FOUND"
                    : r.started ? "STARTED" : r.seats[1] != null ? "FULL"
                    : !r.seats[0].version.equals(version) ? "VERSION_MISMATCH" : null;
            if (err != null) {
                log(name + " cannot join " + code + ": " + err);
                send("ERR " + err);
                return;
            }
            sit(r, 1);
            log(code + " joined by " + name);
            send("JOINED " + code + " 1");
            r.lobby();
        }

        void start() {
            Room r = room;
            if (side != 0 || r.started || r.seats[1] == null || !r.seats[0].ready || !r.seats[1].ready) {
                send("ERR NOT_READY");
                return;
            }
            r.started = true;
            int seed = RANDOM.nextInt(Integer.MAX_VALUE);
            log(r.code + " starts, map " + r.map + ", seed " + seed);
            for (int s = 0; s < 2; s++) {
                r.seats[s].token = Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE);
                r.send(s, "GO " + seed + " " + r.map + " 0 2 " + r.seats[s].token);
            }
        }

        /** The first copy of a side's turn counts; the turn goes to both once both sides sent it. */
        void command(int turn, String cmds) {
            Room r = room;
            if (r.turns.containsKey(turn)) {
                return;
            }
            String[] c = r.commands.computeIfAbsent(turn, t -> new String[2]);
            if (c[side] == null) {
                c[side] = cmds;
            }
            if (c[0] != null && c[1] != null) {
                r.commands.remove(turn);
                String line = "TURN " + turn + " " + c[0] + " " + c[1];
                r.turns.put(turn, line);
                r.sendBoth(line);
            }
        }

        void hash(int turn, String hex) {
            Room r = room;
            String[] h = r.hashes.computeIfAbsent(turn, t -> new String[2]);
            h[side] = hex;
            if (h[0] != null && h[1] != null && !h[0].equals(h[1]) && !r.over) {
                log(r.code + " DESYNC " + turn + ": " + h[0] + " " + h[1]);
                r.sendBoth("DESYNC " + turn);
            }
        }

        void rejoin(String code, String token, int lastTurn) {
            Room r = ROOMS.get(code);
            if (r == null || !r.started || r.over) {
                send("ERR REJOIN_CLOSED");
                return;
            }
            int s = token.equals(r.seats[0].token) ? 0 : token.equals(r.seats[1].token) ? 1 : -1;
            if (s < 0) {
                send("ERR BAD_TOKEN");
                return;
            }
            Conn old = r.seats[s].conn;
            if (old != null && old != this) {
                old.room = null;
                old.close();
            }
            r.seats[s].conn = this;
            room = r;
            side = s;
            log(code + " side " + s + " rejoins after turn " + lastTurn);
            send("REJOINED");
            for (String line : r.turns.tailMap(lastTurn + 1).values()) {
                send(line);
            }
            r.send(1 - s, "PEER_BACK");
        }

        /**
         * LEAVE, or the link dropped. In the lobby the host closes the room and a guest frees its
         * seat; in a match leaving gives the other side the win, and a dropped link gets the rejoin
         * window.
         */
        void leave(boolean dropped) {
            Room r = room;
            if (r == null) {
                return;
            }
            room = null;
            log(r.code + " side " + side + (dropped ? " dropped" : " left"));
            if (r.started && !r.over && dropped) {
                r.seats[side].conn = null;
                r.seats[side].awayUntil = System.currentTimeMillis() + rejoinSeconds * 1000L;
                r.send(1 - side, "PEER_WAIT " + side + " " + rejoinSeconds + " 1");
                return;
            }
            r.seats[side].conn = null;
            if (r.started) {
                if (!r.over) {
                    r.over = true;
                    r.send(1 - side, "PEER_LEFT");
                }
            } else if (side == 0) {
                r.send(1, "PEER_LEFT");
                if (r.seats[1] != null && r.seats[1].conn != null) {
                    r.seats[1].conn.room = null;
                }
                ROOMS.remove(r.code);
            } else {
                r.seats[1] = null;
                r.seats[0].ready = false;
                r.send(0, "PEER_LEFT");
                r.lobby();
            }
        }
    }
}
