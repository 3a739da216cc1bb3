/*
 * Runs the multiplayer front end as one canvas that acts as a state machine. Key presses and taps
 * change the state, paintScreen draws the panel for the current state, and the NetClient callbacks
 * onLine and onDisconnected move it between connecting, lobby, match and message screens.
 * Connecting opens a NetClient on a background thread and sends HELLO; the CREATE or JOIN line
 * waits in pendingAction until WELCOME arrives. GO hands the match to Lockstep, with the current
 * client as transport, and a drop mid-match starts a background loop that rejoins with a token
 * until a deadline. Each menu visit also starts a short-lived probe connection that checks for a
 * newer version, and the player's settings persist in a record store.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * Multiplayer front end: create a room, join a room by its six-digit code,
 * the lobby, and the prompt shown when a newer version is available.
 */
public final class NetScreen extends Canvas implements NetClient.Listener, CommandListener
{
    // states
    private static final int S_MENU = 0;
    /**
     * Each state selects both the key handler in keyPressed and the panel drawn by paintScreen.
     */
    private static final int S_CREATE = 1;
    private static final int S_JOIN = 2;
    private static final int S_BUSY = 3;
    private static final int S_LOBBY = 4;
    private static final int S_MSG = 5;
    private static final int S_UPDATE = 6;

    /**
     * Raw key codes compared directly with keyPressed's key argument; pointerReleased also feeds
     * SOFT_LEFT, SOFT_RIGHT and FIRE_KEY back through keyPressed to reuse the key handlers.
     */
    private static final int SOFT_LEFT = -6;
    private static final int SOFT_RIGHT = -7;
    private static final int CLEAR = -8;
    private static final int FIRE_KEY = -5;

    /**
     * Room codes are exactly this many digits, and JOIN is only sent once code holds that many.
     */
    private static final int CODE_LEN = 6;

    /**
     * The single shared screen, created by the first open and reused afterwards, so lobby and
     * match fields survive; the static quitMatch and showResult reach it through this field.
     */
    private static NetScreen instance;

    private final tribes midlet;
    private final GameCanvas game;
    private final Display display;

    private int state = S_MENU;
    /**
     * sel is the highlighted main-menu entry, and row is the highlighted row on the create and
     * join screens; both are reset when those screens open.
     */
    private int sel, row;
    private String host;          // configured server address "host:port"
    private String name;
    private boolean publicRoom = true;   // type of room to create
    private boolean roomPublic = true;   // the open room's type, as set by the server
    private boolean streamPrivate = false; // private rooms: allow watching
    private int mapChoice;        // index of the chosen network map
    /**
     * Digits typed so far for the join code, never more than CODE_LEN; filled by keypad digits or
     * by the TextBox path in commandAction.
     */
    private final StringBuffer code = new StringBuffer();
    /**
     * Text for the busy and message screens; msgReturn is the state that a key press on the
     * message screen goes back to.
     */
    private String message = "";
    private int msgReturn = S_MENU;

    /**
     * The live server connection for lobby and match, null when there is none; onDisconnected
     * ignores callbacks from any other NetClient.
     */
    private NetClient client;
    private String pendingAction;       // CREATE/JOIN line to send once WELCOME arrives

    // lobby
    private String roomCode = "";
    /**
     * 0 for the room creator and 1 for the joiner, as the ROOM and JOINED handlers set it; indexes
     * names and ready, and only side 0 may send START.
     */
    private int mySide;
    /**
     * Map number from the server's LOBBY line, drawn through game.netMapName.
     */
    private int roomMap;
    /**
     * "-" marks an empty seat, which the lobby draws as waiting instead of a name.
     */
    private String names[] = { "-", "-" };
    private boolean ready[] = new boolean[2];

    // Reconnects
    private boolean inMatch;            // a match is running; the network is in Lockstep
    private String rejoinToken;         // sent by the server with GO
    /**
     * These fields are volatile because the reconnect thread and the listener callbacks read and
     * write them.
     */
    private volatile boolean reconnecting;   // The background reconnect loop is running
    private volatile NetClient rejoinAttempt;// The fresh connection the loop is trying
    private volatile int rejoinResult;      // 0 pending, 1 resumed, -1 definitely over

    private TextBox editor;
    /**
     * 2 means the player name and 3 the room code; commandAction uses this to decide how to store
     * the typed text.
     */
    private int editing;               // which field the TextBox is editing

    private final Command cmdOk = new Command("OK", Command.OK, 1);
    private final Command cmdBack = new Command("H\u1ee7y", Command.BACK, 2);

    // update check
    private String updVer, updUrl;
    private int updSel;          // 0 = install now, 1 = later
    private boolean versionOk;   // Confirmed current, do not prompt again this run
    /**
     * The version probe in flight, kept apart from client so it never touches a lobby connection;
     * closeCheck closes it and clears it.
     */
    private NetClient checkClient;

    private static final Font FONT = Font.getFont(
            Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static final int WHITE = 0xFFFFFF;
    private static final int YELLOW = 0xFFFF00;
    private static final int ORANGE = 0xFF8000;
    /**
     * Not final: paintScreen recomputes these on every frame from V4Screen.pick, and item and
     * pointerReleased use the last painted values for arrow placement and hit tests.
     */
    private static int PANEL_X = 80, PANEL_Y = 64;
    private static final int PANEL_W = 161, PANEL_H = 127;
    private static final int PARCHMENT = 0xC2B651;

    private NetScreen(tribes midlet, GameCanvas game)
    {
        // Settings load only here, so host, name and the room flags come from the app properties
        // and the record store on the first open only.
        this.midlet = midlet;
        this.game = game;
        this.display = Display.getDisplay(midlet);
        setFullScreenMode(true);
        loadSettings();
    }

    /** Opens (or bring up) the multiplayer screen. */
    public static void open(tribes midlet, GameCanvas game)
    {
        // Later calls reuse the existing screen, so settings and state from an earlier visit
        // persist; showMenu always resets to the main menu.
        if (instance == null) instance = new NetScreen(midlet, game);
        instance.showMenu();
    }

    /**
     * Returns null until open has been called once.
     */
    public static NetScreen get() { return instance; }

    private void showMenu()
    {
        state = S_MENU;
        sel = 0;
        display.setCurrent(this);
        repaint();
        // A version check runs on every menu entry until one WELCOME arrives with no UPDATE before
        // it.
        checkVersion();
    }

    /**
     * Quietly asks the server whether a newer version exists, so an old build
     * is noticed from the menu instead of from a failed lobby.
     */
    private void checkVersion()
    {
        // Once a WELCOME has come with no UPDATE before it, later menu visits skip the probe for
        // the rest of the run.
        if (versionOk) return;
        final NetClient c = new NetClient(host, new NetClient.Listener()
        {
            public void onLine(String cmd, String[] args)
            {
                // An UPDATE line records the version and the URL. The prompt replaces the screen
                // only if the player is still on the main menu; otherwise connectAnd shows it on
                // the next create or join.
                if (cmd.equals("UPDATE") && args.length >= 2)
                {
                    updVer = args[0];
                    updUrl = args[1];
                    updSel = 0;
                    if (state == S_MENU) { state = S_UPDATE; repaint(); }
                }
                else if (cmd.equals("WELCOME") && updVer == null)
                {
                    versionOk = true;
                }
                // WELCOME ends the probe either way, because the code counts only an UPDATE that
                // arrives before WELCOME as news of a newer version.
                if (cmd.equals("WELCOME")) closeCheck(this);
            }
            // A failed probe is ignored: the menu stays usable and versionOk stays false, so the
            // next menu visit tries again.
            public void onDisconnected(NetClient probe, String reason) { }
        });
        // An earlier check still waiting for its welcome is closed, so only this one can answer.
        closeCheck(null);
        checkClient = c;
        // connect blocks, so the probe runs off the UI thread, and any failure just closes it.
        new Thread(new Runnable()
        {
            public void run()
            {
                try
                {
                    c.connect();
                    String ver = midlet.getAppProperty("MIDlet-Version");
                    // HELLO carries the protocol number, the MIDlet version ("0" when the property
                    // is absent) and the filtered name, which cleanName keeps free of spaces.
                    c.send("HELLO " + NetClient.PROTO + " " + (ver == null ? "0" : ver) + " "
                            + cleanName(name));
                }
                catch (Exception ex) { c.close(); }
            }
        }).start();
    }

    private void closeCheck(Object listener)
    {
        // Takes and clears checkClient before closing it, so a second call finds nothing to close.
        NetClient check = checkClient;
        checkClient = null;
        if (check != null) check.close();
    }

    private void keyUpdate(int key, int gameAction)
    {
        // Any direction key flips between the two choices (0 install, 1 later); the right soft key
        // forces 1 and acts in the same press.
        if (gameAction == UP || gameAction == DOWN || gameAction == LEFT || gameAction == RIGHT)
            updSel = 1 - updSel;
        else if (key == SOFT_RIGHT) updSel = 1;
        if (gameAction == FIRE || key == SOFT_LEFT || key == SOFT_RIGHT)
        {
            // Install runs only for FIRE or the left soft key while choice 0 is highlighted; every
            // other activation returns to the game.
            if (updSel == 0 && key != SOFT_RIGHT)
            {
                // Ask the phone to open the download page. If it needs this
                // MIDlet closed to do so, exit.
                boolean opened;
                try
                {
                    // Only http and https URLs reach platformRequest; anything else takes the same
                    // error message path as a platform failure.
                    if (!isWebUrl(updUrl)) throw new IllegalArgumentException(updUrl);
                    opened = midlet.platformRequest(updUrl);
                }
                catch (Exception ex)
                {
                    showMessage("Kh\u00f4ng m\u1edf \u0111\u01b0\u1ee3c trang t\u1ea3i. H\u00e3y t\u1ea3i b\u1ea3n m\u1edbi t\u1ea1i downloads.example", S_MENU);
                    return;
                }
                // Under MIDP, platformRequest returns true when the MIDlet must exit before the
                // request can go ahead, so the MIDlet is destroyed; false means the request
                // proceeds while the game keeps running.
                if (opened) midlet.notifyDestroyed();
                else showMessage("\u0110ang t\u1ea3i b\u1ea3n " + updVer
                        + "... C\u00e0i xong h\u00e3y m\u1edf l\u1ea1i game.", S_MENU);
            }
            else backToGame();
        }
    }

    private static boolean isWebUrl(String url)
    {
        if (url == null) return false;
        String u = url.toLowerCase();
        return u.startsWith("http://") || u.startsWith("https://");
    }

    private void loadSettings()
    {
        String h = midlet.getAppProperty("BoLac-Server");
        // The server address comes from the BoLac-Server property, with a local default.
        host = h != null ? h.trim() : "127.0.0.1:7777";
        // The default name is set first so a failed read still leaves one; currentTimeMillis % 900
        // + 100 always lies between 100 and 999, giving names Player100 to Player999.
        name = "Player" + (System.currentTimeMillis() % 900 + 100);
        // Any exception is swallowed, so a missing or unreadable record only leaves the defaults
        // in place.
        try
        {
            RecordStore rs = RecordStore.openRecordStore("BoLacNet", true);
            if (rs.getNumRecords() > 0)
            {
                byte[] b = rs.getRecord(1);
                if (b != null)
                {
                    String s = new String(b);
                    int bar = s.indexOf('|');
                    // bar > 0 skips a record that has no separator or an empty first field, and
                    // the defaults stay.
                    if (bar > 0)
                    {
                        String parsedName = s.substring(0, bar);
                        String flag = s.substring(bar + 1);
                        // Example: "Bob|1|0" gives parsedName Bob and flag "1|0"; the second bar
                        // splits off the watch flag 0, which leaves flag "1", so the name is Bob
                        // and the room is public.
                        int second = flag.indexOf('|');
                        if (second > 0)
                        {
                            streamPrivate = flag.substring(second + 1).equals("1");
                            flag = flag.substring(0, second);
                        }
                        // Records in the older layout keep the name in the
                        // second field.
                        if (flag.equals("0") || flag.equals("1"))
                        {
                            name = parsedName;
                            publicRoom = flag.equals("1");
                        }
                        else name = flag;
                    }
                }
            }
            rs.closeRecordStore();
        }
        catch (Exception ex) { }
    }

    private void saveSettings()
    {
        try
        {
            RecordStore rs = RecordStore.openRecordStore("BoLacNet", true);
            // Always writes the three-field layout name|public|watch to record 1; the first save
            // adds it, and later saves overwrite it.
            byte[] b = (name + "|" + (publicRoom ? "1" : "0")
                    + "|" + (streamPrivate ? "1" : "0")).getBytes();
            if (rs.getNumRecords() > 0) rs.setRecord(1, b, 0, b.length);
            else rs.addRecord(b, 0, b.length);
            rs.closeRecordStore();
        }
        catch (Exception ex) { }
    }

    // ---------- input ----------

    private static String cleanName(String in)
    {
        // Keeps only ASCII letters, digits and underscores, and stops at 12 kept characters; an
        // empty result becomes Player. For example "Nam Anh!" gives "NamAnh".
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < in.length() && b.length() < 12; i++)
        {
            char c = in.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
                    || (c >= '0' && c <= '9') || c == '_') b.append(c);
        }
        return b.length() == 0 ? "Player" : b.toString();
    }

    protected void keyPressed(int key)
    {
        // Both real key presses and the keys that pointerReleased fakes arrive here, and every
        // path ends with a repaint.
        int gameAction = 0;
        // getGameAction throws IllegalArgumentException for a code that is not a valid key code;
        // such keys keep gameAction 0 and are matched only by their raw codes.
        try { gameAction = getGameAction(key); } catch (Exception e) { }
        switch (state)
        {
            case S_MENU: keyMenu(key, gameAction); break;
            case S_CREATE: keyCreate(key, gameAction); break;
            case S_JOIN: keyJoin(key, gameAction); break;
            case S_BUSY:
                // The right soft key abandons the connection attempt and returns to the menu.
                if (key == SOFT_RIGHT) { leaveRoom(); state = S_MENU; }
                break;
            case S_LOBBY: keyLobby(key, gameAction); break;
            case S_MSG:
                // Any key dismisses a message and goes to the state named in showMessage; the menu
                // highlight is reset when that state is the menu.
                state = msgReturn;
                if (state == S_MENU) sel = 0;
                break;
            case S_UPDATE: keyUpdate(key, gameAction); break;
        }
        repaint();
    }

    private void keyMenu(int key, int gameAction)
    {
        // Five entries, matching the items drawn in paintScreen: create, join, room type, name,
        // back. UP wraps around, so UP from 0 gives (0 + 4) % 5 = 4.
        int count = 5;
        if (gameAction == UP) sel = (sel + count - 1) % count;
        else if (gameAction == DOWN) sel = (sel + 1) % count;
        else if (key == SOFT_RIGHT) backToGame();
        else if (gameAction == FIRE || key == SOFT_LEFT)
        {
            // The room type toggle below is saved immediately.
            if (sel == 0) { row = 0; state = S_CREATE; }
            else if (sel == 1) { code.setLength(0); row = 0; state = S_JOIN; }
            else if (sel == 2) { publicRoom = !publicRoom; saveSettings(); }
            else if (sel == 3) editName();
            else backToGame();
        }
    }

    private void editName()
    {
        // Field 2 uses TextField.ANY; commandAction passes the typed text through cleanName.
        edit(2, "T\u00ean ng\u01b0\u1eddi ch\u01a1i", name, 12, TextField.ANY);
    }

    private void editCode()
    {
        // Field 3 is NUMERIC with CODE_LEN as its limit; commandAction keeps only the digits and
        // may join at once.
        edit(3, "M\u00e3 ph\u00f2ng (6 s\u1ed1)", code.toString(), CODE_LEN,
                TextField.NUMERIC);
    }

    // Rows: 0 map, 1 name, 2 allow watching (private rooms only).
    private void keyCreate(int key, int gameAction)
    {
        int mapCount = game.netMapCount();
        // The watch row exists only for private rooms. The next line pulls row back if the room type
        // changed while it pointed past the end.
        int rowCount = publicRoom ? 2 : 3;
        if (row >= rowCount) row = 0;
        // Branch order matters: on row 2, LEFT and RIGHT toggle watching and leave the map alone,
        // while on rows 0 and 1 they change the map.
        if (key == KEY_POUND) editName();
        else if (gameAction == UP) row = (row + rowCount - 1) % rowCount;
        else if (gameAction == DOWN) row = (row + 1) % rowCount;
        else if ((gameAction == LEFT || gameAction == RIGHT) && row == 2) toggleStream();
        else if (gameAction == LEFT) mapChoice = (mapChoice + mapCount - 1) % mapCount;
        else if (gameAction == RIGHT) mapChoice = (mapChoice + 1) % mapCount;
        else if (key == SOFT_RIGHT) state = S_MENU;
        else if (gameAction == FIRE || key == SOFT_LEFT)
        {
            // FIRE edits the name on row 1 and toggles watching on row 2; FIRE on row 0, or the
            // left soft key on any row, creates the room.
            if (row == 1 && gameAction == FIRE) editName();
            else if (row == 2 && gameAction == FIRE) toggleStream();
            else connectAnd("CREATE " + mapChoice + " "
                    + (publicRoom ? "1" : "0") + " "
                    + ((publicRoom || streamPrivate) ? "1" : "0"));
        }
    }

    private void toggleStream()
    {
        // Saved at once so the choice persists across runs.
        streamPrivate = !streamPrivate;
        saveSettings();
    }

    private void keyJoin(int key, int gameAction)
    {
        // MIDP keypad codes KEY_NUM0 to KEY_NUM9 equal the characters '0' to '9', so the key code
        // is appended as a char. Digits past six are ignored, and any digit moves the highlight
        // back to the code row.
        if (key >= KEY_NUM0 && key <= KEY_NUM0 + 9)
        {
            if (code.length() < CODE_LEN) code.append((char) key);
            row = 0;
        }
        else if (key == KEY_POUND) editName();
        else if (key == CLEAR || key == KEY_STAR || (gameAction == LEFT && row == 0))
        {
            if (code.length() > 0) code.setLength(code.length() - 1);
        }
        else if (gameAction == UP || gameAction == DOWN) row = 1 - row;
        else if (key == SOFT_RIGHT) state = S_MENU;
        else if (gameAction == FIRE || key == SOFT_LEFT)
        {
            if (row == 1 && gameAction == FIRE) editName();
            else if (code.length() == CODE_LEN) connectAnd("JOIN " + code);
        }
    }

    private void keyLobby(int key, int gameAction)
    {
        if (key == SOFT_RIGHT)
        {
            leaveRoom();
            state = S_MENU;
        }
        else if (gameAction == FIRE)
        {
            // Sends the opposite of this side's current flag; the local flag changes only when the
            // server's next LOBBY line reports it.
            if (client != null) client.send("READY " + (ready[mySide] ? "0" : "1"));
        }
        else if (key == SOFT_LEFT && mySide == 0 && client != null)
        {
            // Only side 0 may send START. The key is sent even if both players are not ready, and
            // an error in reply is never shown while in the lobby.
            client.send("START");
        }
    }

    private void edit(int field, String title, String init, int max, int constraints)
    {
        editing = field;
        // A new TextBox is built on each call with both commands, and commandAction puts the
        // canvas back.
        editor = new TextBox(title, init, max, constraints);
        editor.addCommand(cmdOk);
        editor.addCommand(cmdBack);
        editor.setCommandListener(this);
        display.setCurrent(editor);
    }

    public void commandAction(Command c, Displayable d)
    {
        // Only OK with a live editor stores the text; Back just closes the editor. Settings are
        // saved even when only the code changed.
        if (c == cmdOk && editor != null)
        {
            String typed = editor.getString().trim();
            if (editing == 2) name = cleanName(typed);
            if (editing == 3)
            {
                code.setLength(0);
                // Non-digits are dropped and at most CODE_LEN digits are kept; for example "12-34
                // 56 7" gives 123456.
                for (int i = 0; i < typed.length() && code.length() < CODE_LEN; i++)
                {
                    char ch = typed.charAt(i);
                    if (ch >= '0' && ch <= '9') code.append(ch);
                }
            }
            saveSettings();
        }
        // An automatic join happens only on OK from the code editor, on the join screen, with a
        // full code; connectAnd runs last so its busy state shows over the restored canvas.
        boolean joinNow = editing == 3 && c == cmdOk && code.length() == CODE_LEN
                && state == S_JOIN;
        editor = null;
        display.setCurrent(this);
        repaint();
        if (joinNow) connectAnd("JOIN " + code);
    }

    // client flow

    private void connectAnd(String action)
    {
        // An outdated client goes to the update prompt instead.
        if (updVer != null) { updSel = 0; state = S_UPDATE; repaint(); return; }
        // The busy screen shows first, and the blocking connect runs on a new thread.
        state = S_BUSY;
        message = "\u0110ang k\u1ebft n\u1ed1i t\u1edbi " + host + "...";
        repaint();
        // The action waits in pendingAction until onLine sees WELCOME, so CREATE or JOIN is never
        // sent before the HELLO handshake is answered.
        pendingAction = action;
        final NetClient c = new NetClient(host, this);
        // client is set before the thread starts, so onLine's WELCOME handler and onDisconnected
        // recognise this connection.
        client = c;
        new Thread(new Runnable()
        {
            public void run()
            {
                try
                {
                    c.connect();
                    String ver = midlet.getAppProperty("MIDlet-Version");
                    c.send("HELLO " + NetClient.PROTO + " " + (ver == null ? "0" : ver) + " "
                            + cleanName(name));
                }
                catch (Exception ex)
                {
                    // A failed connect shows the error and returns to the menu.
                    showMessage("Kh\u00f4ng k\u1ebft n\u1ed1i \u0111\u01b0\u1ee3c m\u00e1y ch\u1ee7 " + host
                            + ".", S_MENU);
                }
            }
        }).start();
    }

    private void leaveRoom()
    {
        // Stops any reconnect loop first; the loop checks this flag on each pass.
        reconnecting = false;
        NetClient c = client;
        client = null;
        if (c != null)
        {
            c.send("LEAVE");
            c.close();
        }
        // Leaving during a match also ends the Lockstep session.
        if (inMatch)
        {
            inMatch = false;
            Lockstep.end();
        }
    }

    private void showMessage(String msg, int returnState)
    {
        // Called from the connect thread and the network callbacks as well as from key handling;
        // it only sets fields and asks for a repaint.
        message = msg;
        msgReturn = returnState;
        state = S_MSG;
        repaint();
    }

    // NetClient.Listener
    // Lines arrive on the live socket or on the reconnect loop's fresh one.

    public void onLine(String cmd, String[] args)
    {
        if (cmd.equals("WELCOME"))
        {
            // WELCOME completes the handshake: the pending line goes out on the rejoin attempt
            // while reconnecting, otherwise on the lobby client, and it is cleared so it is sent
            // only once.
            NetClient c = reconnecting ? rejoinAttempt : client;
            if (pendingAction != null && c != null) c.send(pendingAction);
            pendingAction = null;
        }
        else if (cmd.equals("ROOM") && args.length >= 1)
        {
            // ROOM answers CREATE, so this player holds side 0.
            roomCode = args[0];
            mySide = 0;
            state = S_LOBBY;
        }
        else if (cmd.equals("JOINED") && args.length >= 2)
        {
            roomCode = args[0];
            // JOINED answers JOIN and carries this player's side.
            mySide = NetClient.parseInt(args[1]);
            state = S_LOBBY;
        }
        else if (cmd.equals("LOBBY") && args.length >= 6)
        {
            // Layout: code, map, name 0, ready 0, name 1, ready 1, then an optional room-type
            // flag; "1" means ready.
            roomCode = args[0];
            roomMap = NetClient.parseInt(args[1]);
            names[0] = args[2]; ready[0] = args[3].equals("1");
            names[1] = args[4]; ready[1] = args[5].equals("1");
            // Without the room type field the room counts as public.
            roomPublic = args.length < 7 || args[6].equals("1");
        }
        else if (cmd.equals("GO") && args.length >= 4)
        {
            // The token is what this client presents if the link drops.
            // Without one, losing the link means losing the match.
            rejoinToken = args.length >= 5 ? args[4] : null;
            // Seed at index 0, map at 1 and turn delay at 3 feed startMatch; the optional fifth
            // field is the rejoin token read above.
            startMatch(NetClient.parseInt(args[0]), NetClient.parseInt(args[1]), NetClient.parseInt(args[3]));
        }
        else if (cmd.equals("REJOINED"))
        {
            // This socket now carries the match; resend every turn after the
            // last executed one.
            NetClient c = rejoinAttempt;
            // Acts only while an attempt exists. Making the rejoin socket the main client means a
            // later drop on it restarts reconnection through onDisconnected.
            if (c != null)
            {
                client = c;
                Lockstep.setTransport(c);
                // Example: if turn 40 was the last one executed, resending starts at turn 41.
                Lockstep.resendFrom(Lockstep.lastExecutedTurn + 1);
                // Setting 1 lets reconnectLoop stop waiting and return.
                rejoinResult = 1;
                NetOverlay.clear();
                notice("\u0110\u00e3 k\u1ebft n\u1ed1i l\u1ea1i! Tr\u1eadn \u0111\u1ea5u ti\u1ebfp t\u1ee5c.");
            }
        }
        // Countdowns while one side is away.
        else if (cmd.equals("PEER_WAIT") && args.length >= 3 && inMatch)
        {
            // args[1] holds the seconds left, and args[2] selects which of the two overlay texts
            // is shown.
            int sec = NetClient.parseInt(args[1]);
            if (args[2].equals("1")) NetOverlay.show("\u0110\u1ed1i ph\u01b0\u01a1ng \u0111\u00e3 tho\u00e1t tr\u1eadn!",
                    "Ch\u1edd v\u00e0o l\u1ea1i:", "H\u1ebft gi\u1edd b\u1ea1n s\u1ebd th\u1eafng", sec, true);
            else NetOverlay.show("\u0110\u1ed1i ph\u01b0\u01a1ng \u0111ang t\u1ea1m d\u1eebng!",
                    "Ch\u1edd t\u1ed1i \u0111a:", "H\u1ebft gi\u1edd b\u1ea1n s\u1ebd th\u1eafng", sec, true);
        }
        else if (cmd.equals("WAIT_SELF") && args.length >= 1 && inMatch)
        {
            NetOverlay.show("B\u1ea1n \u0111ang t\u1ea1m d\u1eebng tr\u1eadn!",
                    "C\u00f2n l\u1ea1i:", "H\u1ebft gi\u1edd s\u1ebd b\u1ecb x\u1eed thua",
                    NetClient.parseInt(args[0]), false);
        }
        else if (cmd.equals("PEER_BACK") && inMatch)
        {
            NetOverlay.clear();
            notice("\u0110\u1ed1i ph\u01b0\u01a1ng \u0111\u00e3 quay l\u1ea1i. Tr\u1eadn \u0111\u1ea5u ti\u1ebfp t\u1ee5c!");
        }
        else if (cmd.equals("PEER_LEFT"))
        {
            // The opponent's side, 1 - mySide, is passed here, while DESYNC passes 2, which
            // showResult treats as having no winner.
            if (inMatch)
            {
                inMatch = false;
                Lockstep.matchOverFromNetwork(1 - mySide,
                        "\u0110\u1ed1i th\u1ee7 c\u1ee7a b\u1ea1n \u0111\u00e3 b\u1ecf cu\u1ed9c. B\u1ea1n th\u1eafng!");
                closeClient();
            }
            else
            {
                // In the lobby the second seat is cleared and both ready flags are reset; a joiner
                // whose host left is sent back to the menu.
                names[1] = "-";
                ready[0] = ready[1] = false;
                if (mySide == 1)
                { closeClient(); showMessage("Ch\u1ee7 ph\u00f2ng \u0111\u00e3 \u0111\u00f3ng ph\u00f2ng.", S_MENU); }
            }
        }
        else if (cmd.equals("DESYNC"))
        {
            inMatch = false;
            Lockstep.matchOverFromNetwork(2, "L\u1ed7i \u0111\u1ed3ng b\u1ed9! Tr\u1eadn \u0111\u1ea5u b\u1ecb h\u1ee7y.");
            closeClient();
        }
        else if (cmd.equals("RESULT"))
        {
            // This only stops a later disconnect from being treated as a match drop.
            inMatch = false;
        }
        else if (cmd.equals("ERR") && args.length >= 1 && reconnecting)
        {
            // While reconnecting, only a closed rejoin window or a rejected token ends the loop
            // early; other errors leave the attempt to time out.
            if (args[0].equals("REJOIN_CLOSED") || args[0].equals("BAD_TOKEN")) rejoinResult = -1;
        }
        else if (cmd.equals("ERR") && args.length >= 1)
        {
            String msg;
            String err = args[0];
            if (err.equals("NOT_FOUND"))
                msg = "Kh\u00f4ng t\u00ecm th\u1ea5y ph\u00f2ng " + code + ".";
            else if (err.equals("FULL")) msg = "Ph\u00f2ng \u0111\u00e3 \u0111\u1ee7 2 ng\u01b0\u1eddi.";
            else if (err.equals("STARTED")) msg = "Ph\u00f2ng \u0111\u00e3 b\u1eaft \u0111\u1ea7u tr\u1eadn.";
            else if (err.equals("BAD_CODE")) msg = "M\u00e3 ph\u00f2ng kh\u00f4ng h\u1ee3p l\u1ec7.";
            else if (err.equals("VERSION_MISMATCH"))
                msg = "Kh\u00e1c phi\u00ean b\u1ea3n game v\u1edbi ch\u1ee7 ph\u00f2ng.";
            else if (err.equals("VERSION")) msg = "Phi\u00ean b\u1ea3n giao th\u1ee9c kh\u00f4ng kh\u1edbp.";
            else if (err.equals("NOT_READY")) msg = null;
            else msg = "L\u1ed7i: " + err;
            // Errors are shown only outside the lobby and close the connection; NOT_READY shows
            // nothing anywhere.
            if (msg != null && state != S_LOBBY)
            { closeClient(); showMessage(msg, S_MENU); }
        }
        repaint();
    }

    public void onDisconnected(NetClient c, String reason)
    {
        if (c != client) return; // The reconnect loop's own attempt dying
        client = null;
        // Mid-match, a drop starts reconnection; otherwise the reason is shown, unless the player
        // is already on the menu or reading a message.
        if (inMatch) startReconnect();
        else if (state != S_MENU && state != S_MSG)
            showMessage(reason, S_MENU);
        repaint();
    }

    // Reconnection

    private int rejoinSeconds()
    {
        String value = midlet.getAppProperty("BoLac-RejoinSec");
        // The BoLac-RejoinSec property sets the rejoin window; a missing or non-positive value
        // gives 300 seconds.
        int seconds = value == null ? 300 : NetClient.parseInt(value);
        return seconds > 0 ? seconds : 300;
    }

    /** The link is gone mid-match: keep trying to come back until the deadline. */
    private void startReconnect()
    {
        // Only one loop runs at a time.
        if (reconnecting) return;
        if (rejoinToken == null)
        {
            // No token: the match cannot be resumed.
            inMatch = false;
            Lockstep.matchOverFromNetwork(mySide,
                    "M\u1ea5t k\u1ebft n\u1ed1i m\u00e1y ch\u1ee7. B\u1ea1n b\u1ecb x\u1eed thua.");
            return;
        }
        // Set before the thread starts, so a second drop cannot start another loop.
        reconnecting = true;
        Lockstep.setTransport(null); // Nothing is sent until a new link is up
        new Thread(new Runnable()
        {
            public void run() { reconnectLoop(); }
        }).start();
    }

    private void reconnectLoop()
    {
        // The deadline is fixed once; with the default 300 seconds the loop stops 300000 ms after
        // it starts.
        long deadline = System.currentTimeMillis() + rejoinSeconds() * 1000L;
        String ver = midlet.getAppProperty("MIDlet-Version");
        // Ends early if leaveRoom clears reconnecting or a match result clears inMatch.
        while (reconnecting && inMatch)
        {
            // Whole seconds left for the notice: 4500 ms left shows 4, and anything under 1000 ms
            // ends the loop.
            long left = (deadline - System.currentTimeMillis()) / 1000;
            if (left <= 0) break;
            notice("M\u1ea5t k\u1ebft n\u1ed1i. \u0110ang k\u1ebft n\u1ed1i l\u1ea1i... c\u00f2n " + left + " gi\u00e2y");
            NetClient c = new NetClient(host, this);
            // Published before connecting, so the WELCOME and REJOINED handlers in onLine use this
            // attempt.
            rejoinAttempt = c;
            rejoinResult = 0;
            try
            {
                c.connect();
                // Sent by onLine once the server answers HELLO with WELCOME.
                pendingAction = "REJOIN " + roomCode + " " + rejoinToken
                        + " " + Lockstep.lastExecutedTurn;
                // REJOIN carries the room code, the token and Lockstep.lastExecutedTurn; it is
                // queued before HELLO so it is already in place when WELCOME arrives.
                c.send("HELLO " + NetClient.PROTO + " " + (ver == null ? "0" : ver) + " " + cleanName(name));
                // Wait up to five seconds for the rejoin answer.
                long answerBy = System.currentTimeMillis() + 5000L;
                // Polls every 100 ms until REJOINED arrives, a final ERR sets -1, the socket
                // closes, or five seconds pass.
                while (rejoinResult == 0 && !c.isClosed() && System.currentTimeMillis() < answerBy)
                    sleep(100);
                if (rejoinResult == 1) { reconnecting = false; return; } // resumed
                // A failed or silent attempt is closed; onDisconnected ignores it because it is
                // not client.
                c.close();
                if (rejoinResult == -1) break;   // Definitely over; no point polling
            }
            catch (Exception ex)
            {
                c.close();
            }
            // Waits two seconds between attempts, also after a connect exception.
            sleep(2000);
        }
        // Reached on timeout, on a definite refusal, or when a flag was cleared. If the match is
        // still marked running, mySide is passed and the match ends as a loss.
        reconnecting = false;
        if (inMatch)
        {
            inMatch = false;
            Lockstep.matchOverFromNetwork(mySide,
                    "Kh\u00f4ng th\u1ec3 v\u00e0o l\u1ea1i tr\u1eadn. B\u1ea1n b\u1ecb x\u1eed thua.");
        }
    }

    private static void sleep(long ms)
    {
        // An interruption only shortens the wait.
        try { Thread.sleep(ms); } catch (InterruptedException ex) { }
    }

    private void closeClient()
    {
        // Unlike leaveRoom, this sends nothing and leaves the match state alone.
        NetClient c = client;
        client = null;
        if (c != null) c.close();
    }

    private void startMatch(int seed, int map, int delay)
    {
        // The server's map number is converted into the game's own map index.
        Lockstep.startMapIndex = game.netMapIndex(map);
        Lockstep.startDifficulty = 0;
        // Two game ticks a turn, the agreed delay, and the current client as the transport.
        Lockstep.begin(seed, mySide, 2, delay, client);
        Lockstep.startRequested = true;
        // From here on, a dropped link counts as a match drop and triggers reconnection.
        inMatch = true;
        display.setCurrent(game);
    }

    /** Ends a running match and drops the server link. */
    public static void quitMatch()
    {
        NetScreen s = instance;
        // inMatch is cleared before leaveRoom, so leaveRoom does not end the Lockstep session a
        // second time.
        Lockstep.end();
        if (s != null)
        {
            s.inMatch = false;
            s.leaveRoom();
        }
    }

    /** Shows how a match ended (loser 2: no winner) with its reason; any key then leads to the menu. */
    public static void showResult(int loser, String reason)
    {
        NetScreen s = instance;
        // Loser 0 or 1 is compared with Lockstep.localSide to give a loss or a win; any other
        // value, such as 2, gives the cancelled result.
        String result = loser != 0 && loser != 1 ? "H\u1ee7y" : loser == Lockstep.localSide ? "Thua" : "Th\u1eafng";
        s.showMessage("K\u1ebft qu\u1ea3: " + result + ". " + (reason == null ? "" : reason), S_MENU);
        // The canvas is made current again because the game screen was showing.
        s.display.setCurrent(s);
    }

    private void notice(String s)
    {
        // Writes the banner into the shared V2Runtime fields, wrapped to 208 pixels, with
        // noticeUntil set 120 ticks past the current game tick.
        V2Runtime.notice = s;
        V2Runtime.noticeLines = V2Runtime.wrap(s, 208);
        V2Runtime.noticeUntil = game.tick + 120;
    }

    // Screens / rendering

    private void backToGame()
    {
        // Leaving the screen always drops any room or match link first.
        leaveRoom();
        display.setCurrent(game);
    }

    private static void text(Graphics g, String s, int x, int y, int anchor, int color)
    {
        // Null or empty strings draw nothing.
        if (s == null || s.length() == 0) return;
        int w = FONT.stringWidth(s);
        // The anchor is resolved here rather than by drawString: a 40-pixel string centred at x
        // 160 starts at 140.
        int left = anchor == Graphics.HCENTER ? x - w / 2
                : anchor == Graphics.RIGHT ? x - w : x;
        g.setFont(FONT);
        // Four black copies, each offset by one pixel, form an outline under the coloured text.
        g.setColor(0x000000);
        g.drawString(s, left - 1, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(s, left + 1, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(s, left, y - 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(s, left, y + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(color);
        g.drawString(s, left, y, Graphics.TOP | Graphics.LEFT);
    }

    private static String[] wrap(String s, int width)
    {
        // Greedy word wrap by pixel width, with spaces as separators. For example, with width 100
        // and words of 60 and 50 pixels, the joined line is too wide, so the second word starts a
        // new line.
        Vector lines = new Vector();
        StringBuffer cur = new StringBuffer();
        int i = 0;
        while (i < s.length())
        {
            int space = s.indexOf(' ', i);
            if (space < 0) space = s.length();
            String word = s.substring(i, space);
            String joined = cur.length() == 0 ? word : cur.toString() + " " + word;
            // The cur.length() > 0 check keeps a word wider than the whole line on a line of its
            // own, unbroken, instead of producing an empty line.
            if (FONT.stringWidth(joined) > width && cur.length() > 0)
            {
                lines.addElement(cur.toString());
                cur.setLength(0);
                cur.append(word);
            }
            else
            {
                cur.setLength(0);
                cur.append(joined);
            }
            i = space + 1;
        }
        if (cur.length() > 0) lines.addElement(cur.toString());
        String[] out = new String[lines.size()];
        lines.copyInto(out);
        return out;
    }

    /**
     * Top y of each selectable row from the last paint, in drawing order, which is also the index
     * that pointerReleased turns into sel, row or updSel; at most eight are kept.
     */
    private static final int[] rowTop = new int[8];
    /**
     * Reset to zero at the start of every paintScreen.
     */
    private static int rowCount;

    // Draws a selectable row and records its y coordinate for pointer hits.
    private static void item(Graphics g, String label, int y, boolean selected, int cx)
    {
        // Records the row's position before drawing it, so taps can be matched against it.
        if (rowCount < rowTop.length) rowTop[rowCount++] = y;
        text(g, label, cx, y, Graphics.HCENTER, selected ? YELLOW : WHITE);
        if (selected)
        {
            int midY = y + FONT.getHeight() / 2;
            arrow(g, PANEL_X + 8, midY, true);
            arrow(g, PANEL_X + PANEL_W - 9, midY, false);
        }
    }

    private static void arrow(Graphics g, int x, int y, boolean right)
    {
        // A larger black triangle under the yellow one gives an outline; dir mirrors the shape, so
        // true points the tip to the right.
        int dir = right ? 1 : -1;
        g.setColor(0x000000);
        g.fillTriangle(x - 3 * dir, y - 5, x - 3 * dir, y + 5, x + 4 * dir, y);
        g.setColor(YELLOW);
        g.fillTriangle(x - 2 * dir, y - 3, x - 2 * dir, y + 3, x + 2 * dir, y);
    }

    protected void paint(Graphics g)
    {
        if (ScreenScale.active(this))
        {
            // When ScreenScale is active, the screen is painted onto the Graphics from
            // ScreenScale.begin and then passed to ScreenScale.end with the real Graphics.
            paintScreen(ScreenScale.begin());
            ScreenScale.end(this, g);
            return;
        }
        // Shift the 320px-wide menu by the screen's menu offset.
        int off = V4Screen.menuX();
        // With an offset, the whole screen is blacked out first, then the layout is shifted right
        // and clipped to 320 pixels; the shift is undone after painting.
        if (off > 0)
        {
            g.setColor(0x000000);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.translate(off, 0);
            g.setClip(0, 0, 320, getHeight());
        }
        paintScreen(g);
        if (off > 0) g.translate(-off, 0);
    }

    protected void sizeChanged(int w, int h) { repaint(); }

    protected void pointerReleased(int ptrX, int ptrY)
    {
        if (ScreenScale.active(this))
        {
            ptrX = ScreenScale.toBaseX(this, ptrX);
            ptrY = ScreenScale.toBaseY(this, ptrY);
        }
        // Width and height in the same coordinates as the converted pointer position.
        int w = ScreenScale.active(this) ? ScreenScale.baseW() : getWidth();
        int h = ScreenScale.active(this) ? ScreenScale.baseH() : getHeight();
        // Map a tapped menu pixel back to the original 320px coordinates first.
        if (!ScreenScale.active(this) && V4Screen.menuX() > 0)
        {
            ptrX -= V4Screen.menuX();
            w = 320;
        }
        // Taps in the bottom 30 pixels, within 44 pixels of either edge, act as the soft keys.
        if (ptrY > h - 30 && ptrX < 44) { keyPressed(SOFT_LEFT); return; }
        if (ptrY > h - 30 && ptrX > w - 44) { keyPressed(SOFT_RIGHT); return; }
        int lh = FONT.getHeight() + 4;
        // Hits use the row positions from the last paint; the row index equals the selection index
        // because items are drawn in numbered order.
        for (int i = 0; i < rowCount; i++)
        {
            if (ptrY >= rowTop[i] - 2 && ptrY < rowTop[i] + lh - 2
                    && ptrX >= PANEL_X && ptrX < PANEL_X + PANEL_W)
            {
                if (state == S_MENU) sel = i; else if (state == S_UPDATE) updSel = i;
                else if (state == S_CREATE || state == S_JOIN) row = i;
                // Tapping the code row opens the numeric editor instead of keypad entry.
                if (state == S_JOIN && i == 0) { editCode(); return; }
                // -3 / -4: left / right navigation key codes
                if (state == S_CREATE && i == 0 && ptrX < PANEL_X + 34)
                { keyPressed(-3); return; }
                if (state == S_CREATE && i == 0 && ptrX > PANEL_X + PANEL_W - 34)
                { keyPressed(-4); return; }
                // Any other row tap selects the row and then presses FIRE; on the menu, for
                // example, tapping the third row toggles the room type.
                keyPressed(FIRE_KEY); // activate
                return;
            }
        }
        // A tap outside the rows still dismisses a message, or toggles ready in the lobby.
        if (state == S_MSG || state == S_LOBBY) keyPressed(FIRE_KEY);
    }

    private void paintScreen(Graphics g)
    {
        rowCount = 0;
        // Logical size of the drawing area.
        boolean scaled = ScreenScale.active(this);
        // With a menu offset, the layout is 320 pixels wide, matching the clip set in paint.
        int w = scaled ? ScreenScale.baseW() : (V4Screen.menuX() > 0 ? 320 : getWidth());
        int h = scaled ? ScreenScale.baseH() : getHeight();
        g.setColor(0x000000);
        g.fillRect(0, 0, w, h);
        // The game's first buffer, if present, is drawn behind the panel as a backdrop, cropped to
        // the screen.
        Image bg = GameCanvas.buffers[0];
        if (bg != null) g.drawRegion(bg, 0, 0, Math.min(w, bg.getWidth()),
                Math.min(h, bg.getHeight()), 0, 0, 0,
                Graphics.TOP | Graphics.LEFT);
        PANEL_X = V4Screen.pick(80, 40);
        PANEL_Y = V4Screen.pick(64, 75);
        g.setColor(PARCHMENT);
        g.fillRect(PANEL_X, PANEL_Y, PANEL_W, PANEL_H);
        int cx = PANEL_X + PANEL_W / 2;
        int lh = FONT.getHeight() + 4;
        int y = PANEL_Y + 3;

        switch (state)
        {
            case S_MENU:
            {
                text(g, "Multiplayer", cx, y, Graphics.HCENTER, ORANGE);
                y += lh + 2;
                // The order must match keyMenu's sel numbers: 0 create, 1 join, 2 room type, 3
                // name, 4 back.
                String[] items = {
                    "T\u1ea1o Ph\u00f2ng",
                    "V\u00e0o Ph\u00f2ng",
                    "Lo\u1ea1i Ph\u00f2ng: " + (publicRoom ? "C\u00f4ng Khai" : "Ri\u00eang T\u01b0"),
                    "T\u00ean: " + name,
                    "Quay L\u1ea1i",
                };
                for (int i = 0; i < items.length; i++)
                {
                    item(g, items[i], y, i == sel, cx);
                    y += lh;
                }
                break;
            }
            case S_CREATE:
            {
                text(g, "T\u1ea1o Ph\u00f2ng " + (publicRoom ? "C\u00f4ng Khai" : "Ri\u00eang T\u01b0"),
                        cx, y, Graphics.HCENTER, ORANGE);
                y += lh + 4;
                text(g, "Ch\u1ecdn B\u1ea3n \u0110\u1ed3:", cx, y, Graphics.HCENTER, WHITE);
                y += lh;
                item(g, game.netMapName(mapChoice), y, row == 0, cx);
                y += lh + 2;
                item(g, "T\u00ean: " + name, y, row == 1, cx);
                y += lh + 2;
                // The watch row is drawn only for private rooms, matching the three-row count in
                // keyCreate.
                if (!publicRoom)
                {
                    item(g, "Cho Xem: " + (streamPrivate ? "C\u00f3" : "Kh\u00f4ng"),
                            y, row == 2, cx);
                    y += lh + 2;
                }
                else y += 4;
                if (row == 2)
                {
                    text(g, "Ph\u00edm gi\u1eefa: b\u1eadt/t\u1eaft", cx, y, Graphics.HCENTER, WHITE);
                    text(g, "Ph\u00edm tr\u00e1i: t\u1ea1o ph\u00f2ng", cx, y + lh, Graphics.HCENTER, WHITE);
                }
                else if (row == 0)
                {
                    text(g, "Tr\u00e1i/Ph\u1ea3i: \u0111\u1ed5i b\u1ea3n \u0111\u1ed3", cx, y, Graphics.HCENTER, WHITE);
                    text(g, "Ph\u00edm gi\u1eefa: t\u1ea1o ph\u00f2ng", cx, y + lh, Graphics.HCENTER, WHITE);
                }
                else
                {
                    text(g, "Ph\u00edm gi\u1eefa: \u0111\u1ed5i t\u00ean", cx, y, Graphics.HCENTER, WHITE);
                    text(g, "Ph\u00edm tr\u00e1i: t\u1ea1o ph\u00f2ng", cx, y + lh, Graphics.HCENTER, WHITE);
                }
                break;
            }
            case S_JOIN:
            {
                text(g, "V\u00e0o Ph\u00f2ng", cx, y, Graphics.HCENTER, ORANGE);
                y += lh + 4;
                text(g, "Nh\u1eadp m\u00e3 ph\u00f2ng (6 s\u1ed1):", cx, y, Graphics.HCENTER, WHITE);
                y += lh + 4;
                // Shows six slots with underscores for missing digits; code 123 is drawn as "1 2 3
                // _ _ _".
                StringBuffer shown = new StringBuffer();
                for (int i = 0; i < CODE_LEN; i++)
                {
                    shown.append(i < code.length() ? code.charAt(i) : '_');
                    if (i < CODE_LEN - 1) shown.append(' ');
                }
                item(g, shown.toString(), y, row == 0, cx);
                y += lh + 2;
                item(g, "T\u00ean: " + name, y, row == 1, cx);
                y += lh + 6;
                // TouchInput.smooth selects the tap hint instead of the keypad hint.
                text(g, TouchInput.smooth ? "Ch\u1ea1m v\u00e0o m\u00e3 \u0111\u1ec3 nh\u1eadp s\u1ed1" : "Ph\u00edm s\u1ed1: nh\u1eadp   *: x\u00f3a", cx, y, Graphics.HCENTER, WHITE);
                y += lh;
                if (row == 1) text(g, "Ph\u00edm gi\u1eefa: \u0111\u1ed5i t\u00ean", cx, y, Graphics.HCENTER, WHITE);
                else if (code.length() == CODE_LEN)
                    text(g, "Ph\u00edm gi\u1eefa: v\u00e0o ph\u00f2ng", cx, y, Graphics.HCENTER, WHITE);
                else text(g, "L\u00ean/Xu\u1ed1ng: ch\u1ecdn d\u00f2ng T\u00ean", cx, y, Graphics.HCENTER, WHITE);
                break;
            }
            case S_BUSY:
            case S_MSG:
            {
                text(g, state == S_BUSY ? "Multiplayer" : "Th\u00f4ng B\u00e1o", cx, y, Graphics.HCENTER, ORANGE);
                y += lh + 6;
                // Wrapped to the panel width less 6 pixels on each side, and cut to five lines.
                String[] lines = wrap(message, PANEL_W - 12);
                for (int i = 0; i < lines.length && i < 5; i++)
                {
                    text(g, lines[i], cx, y, Graphics.HCENTER, WHITE);
                    y += lh;
                }
                if (state == S_MSG)
                    text(g, "B\u1ea5m ph\u00edm b\u1ea5t k\u1ef3", cx, PANEL_Y + PANEL_H - lh,
                            Graphics.HCENTER, YELLOW);
                break;
            }
            case S_LOBBY:
            {
                text(g, "M\u00e3 Ph\u00f2ng: " + roomCode, cx, y, Graphics.HCENTER, YELLOW);
                y += lh;
                text(g, game.netMapName(roomMap) + " - " + (roomPublic ? "C\u00f4ng Khai" : "Ri\u00eang T\u01b0"), cx, y, Graphics.HCENTER, WHITE);
                y += lh + 6;
                for (int i = 0; i < 2; i++)
                {
                    // "-" is the empty-seat marker from the initial names and from PEER_LEFT.
                    boolean empty = names[i].equals("-");
                    String label = empty ? "(\u0111ang ch\u1edd...)"
                            : names[i] + (i == mySide ? " (B\u1ea1n)" : "");
                    text(g, (i + 1) + ". " + label, PANEL_X + 6, y, Graphics.LEFT,
                            i == mySide ? YELLOW : WHITE);
                    if (!empty)
                        text(g, ready[i] ? "S\u1eb5n S\u00e0ng" : "Ch\u01b0a", PANEL_X + PANEL_W - 6, y,
                                Graphics.RIGHT, ready[i] ? YELLOW : WHITE);
                    y += lh;
                }
                y += 6;
                text(g, "Ph\u00edm gi\u1eefa: s\u1eb5n s\u00e0ng / h\u1ee7y", cx, y, Graphics.HCENTER, WHITE);
                y += lh;
                // The start hint follows the last LOBBY report only; keyLobby sends START without
                // this check.
                if (mySide == 0 && ready[0] && ready[1])
                    text(g, "Ph\u00edm tr\u00e1i: b\u1eaft \u0111\u1ea7u", cx, y, Graphics.HCENTER, YELLOW);
                else if (mySide == 0) text(g, "Ch\u1edd c\u1ea3 2 s\u1eb5n s\u00e0ng", cx, y, Graphics.HCENTER, WHITE);
                else text(g, "Ch\u1edd ch\u1ee7 ph\u00f2ng b\u1eaft \u0111\u1ea7u", cx, y, Graphics.HCENTER, WHITE);
                break;
            }
            case S_UPDATE:
            {
                text(g, "C\u00f3 Phi\u00ean B\u1ea3n M\u1edbi!", cx, y, Graphics.HCENTER, ORANGE);
                y += lh + 4;
                String mine = midlet.getAppProperty("MIDlet-Version");
                String[] lines = wrap("B\u1ea3n " + updVer + " \u0111\u00e3 ra (b\u1ea1n \u0111ang d\u00f9ng "
                        + (mine == null ? "?" : mine) + "). C\u1ea7n c\u1eadp nh\u1eadt \u0111\u1ec3 ch\u01a1i online.",
                        PANEL_W - 12);
                // Limited to three lines so the two choices still fit in the panel below the text.
                for (int i = 0; i < lines.length && i < 3; i++)
                {
                    text(g, lines[i], cx, y, Graphics.HCENTER, WHITE);
                    y += lh;
                }
                y += 4;
                item(g, "T\u1ea3i V\u1ec1 Ngay", y, updSel == 0, cx);
                y += lh;
                item(g, "\u0110\u1ec3 Sau (ch\u01a1i offline)", y, updSel == 1, cx);
                break;
            }
        }
    }
}
