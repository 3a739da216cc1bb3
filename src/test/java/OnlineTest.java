import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Online play through the running MIDlet against the relay server's stand-in; the other player
 * is the test's own, speaking the protocol line by line.
 */
public class OnlineTest {

    static final int SOFT_LEFT = -6;
    private static final int SOFT_RIGHT = -7;
    private static final int S_MENU = 0;
    static final int S_LOBBY = 4;
    private static final int S_MSG = 5;

    private static Relay relay;

    @BeforeClass
    public static void startRelay() throws IOException {
        relay = new Relay(4);
        Emu.jad = relay.jad();
    }

    @AfterClass
    public static void stopRelay() {
        relay.stop();
    }

    /** A private field of the multiplayer screen, or of another object. */
    static Object get(Object o, Class c, String name) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static Object get(String name) {
        return get(NetScreen.get(), NetScreen.class, name);
    }

    static int state() {
        return ((Integer) get("state")).intValue();
    }

    static void key(int code) {
        NetScreen.get().keyPressed(code);
    }

    static void action(int action) {
        key(NetScreen.get().getKeyCode(action));
    }

    private static boolean shown() {
        return NetScreen.get() != null && Display.getDisplay(Emu.boot()).getCurrent() == NetScreen.get();
    }

    /** The multiplayer menu, opened by the Online row of the home menu's play list if not showing. */
    static void menu() {
        if (!shown()) {
            GameCanvas g = Emu.home();
            Emu.choose(g, 0);
            while (Emu.event(g) != 4) {
                Emu.key(g, -2);
            }
            int fire = g.getKeyCode(Canvas.FIRE);
            g.keyPressed(fire);
            Emu.waitFor(OnlineTest::shown, 10000);
            g.keyReleased(fire);
        }
        for (int i = 0; i < 3 && state() != S_MENU; i++) {
            key(SOFT_RIGHT);
        }
        row(0);
    }

    private static void row(int sel) {
        while (((Integer) get("sel")).intValue() != sel) {
            action(Canvas.DOWN);
        }
    }

    /** From the menu, the create screen's left soft key; returns the room's code once in its lobby. */
    static String create() {
        row(0);
        key(SOFT_LEFT);
        key(SOFT_LEFT);
        Emu.waitFor(() -> state() == S_LOBBY, 10000);
        return (String) get("roomCode");
    }

    /** From the menu, the join screen with the code typed in digit by digit. */
    static void join(String code) {
        row(1);
        key(SOFT_LEFT);
        for (int i = 0; i < code.length(); i++) {
            key(code.charAt(i));
        }
        key(SOFT_LEFT);
    }

    private static Relay.Peer joined(String code) throws IOException {
        Relay.Peer peer = relay.new Peer("Peer");
        peer.send("JOIN " + code);
        peer.await("JOINED");
        return peer;
    }

    /** Both ready, the game as host starts, and plays. */
    private static void start(Relay.Peer peer) {
        peer.send("READY 1");
        // FIRE asks to turn the ready flag the lobby shows, so the new room's lobby comes first.
        Emu.waitFor(() -> !((boolean[]) get("ready"))[0], 10000);
        readyAndStart();
    }

    /** The other side ready, this one gets ready (FIRE), then as host starts the match, which plays. */
    static GameCanvas readyAndStart() {
        action(Canvas.FIRE);
        Emu.waitFor(() -> ((boolean[]) get("ready"))[0] && ((boolean[]) get("ready"))[1], 10000);
        key(SOFT_LEFT);
        final GameCanvas g = Emu.game();
        Emu.waitFor(() -> Lockstep.ingame && g.screenState == 1 && g.screen == 28, 20000);
        return g;
    }

    private static Relay.Peer match() throws IOException {
        menu();
        Relay.Peer peer = joined(create());
        start(peer);
        return peer;
    }

    /** The match is over: the game, back home, shows the result on the multiplayer screen. */
    static String result() {
        // The match is left on the frame after the home menu comes back.
        Emu.waitFor(() -> shown() && state() == S_MSG && !Lockstep.active, 15000);
        return (String) get("message");
    }

    /** An order: the first own unit selected, then sent to a free cell right of it; returns the unit and the cell's x. */
    static int[] order(GameCanvas g) {
        int unit = PlayTest.ownUnit(g);
        int y = g.world[101 + unit];
        Emu.moveTo(g, g.world[unit], y);
        Emu.fire(g);
        int x = g.world[unit] + 2;
        while (g.grid[y][x] != 0) {
            x++;
        }
        Emu.moveTo(g, x, y);
        Emu.fire(g);
        return new int[] { unit, x };
    }

    /** The match left by the pause menu's Main menu, confirmed. */
    static void leaveByTheMenu(GameCanvas g) {
        Emu.key(g, SOFT_RIGHT);
        Emu.choose(g, 9);
        Emu.fire(g);
    }

    @Test
    public void theNameSetGoesToTheOtherPlayer() throws IOException {
        menu();
        row(3);
        key(SOFT_LEFT);
        TextBox box = (TextBox) get("editor");
        box.setString("Al ice!7");
        NetScreen.get().commandAction((Command) get("cmdOk"), box);
        String code = create();
        Relay.Peer peer = joined(code);
        assertEquals("LOBBY " + code + " " + get("mapChoice") + " Alice7 0 Peer 0 1", peer.await("LOBBY"));
        key(SOFT_RIGHT);
        peer.await("PEER_LEFT");
    }

    @Test
    public void roomsArePublicOrPrivate() {
        menu();
        String code = create();
        assertTrue(relay.logged(code + " created").endsWith(", public"));
        Emu.waitFor(() -> ((Boolean) get("roomPublic")).booleanValue(), 5000);
        menu();
        row(2);
        key(SOFT_LEFT);
        code = create();
        assertTrue(relay.logged(code + " created").endsWith(", private"));
        Emu.waitFor(() -> !((Boolean) get("roomPublic")).booleanValue(), 5000);
        menu();
        row(2);
        key(SOFT_LEFT);
    }

    @Test
    public void joinsByTheSixDigitCode() throws IOException {
        Relay.Peer host = relay.new Peer("Host");
        host.send("CREATE 1 1 1");
        String code = host.await("ROOM ").substring(5);
        menu();
        join(code);
        Emu.waitFor(() -> state() == S_LOBBY, 10000);
        assertEquals(Integer.valueOf(1), get("mySide"));
        host.await("LOBBY " + code + " 1 Host 0 " + get("name") + " 0 1");
        key(SOFT_RIGHT);
        host.await("PEER_LEFT");
        host.send("LEAVE");
    }

    @Test
    public void aWrongCodeAndAFullRoomAreTold() throws IOException {
        menu();
        join("000000");
        Emu.waitFor(() -> state() == S_MSG, 10000);
        assertEquals("Kh\u00f4ng t\u00ecm th\u1ea5y ph\u00f2ng 000000.", get("message"));
        Relay.Peer host = relay.new Peer("Host");
        host.send("CREATE 0 1 1");
        String code = host.await("ROOM ").substring(5);
        joined(code);
        menu();
        join(code);
        Emu.waitFor(() -> state() == S_MSG, 10000);
        assertEquals("Ph\u00f2ng \u0111\u00e3 \u0111\u1ee7 2 ng\u01b0\u1eddi.", get("message"));
        host.send("LEAVE");
    }

    /** Cancelled with the right soft key while the server has not answered yet, the screen goes back to the menu. */
    @Test
    public void aCancelWhileTheServerIsSilentGoesBackToTheMenu() throws Exception {
        menu();
        Field host = NetScreen.class.getDeclaredField("host");
        host.setAccessible(true);
        Object relayHost = host.get(NetScreen.get());
        try (ServerSocket silent = new ServerSocket(0)) {
            host.set(NetScreen.get(), "127.0.0.1:" + silent.getLocalPort());
            key(SOFT_LEFT);
            key(SOFT_LEFT);
            Socket link = silent.accept();
            assertTrue(new BufferedReader(new InputStreamReader(link.getInputStream())).readLine().startsWith("HELLO "));
            key(SOFT_RIGHT);
            assertEquals(S_MENU, state());
        } finally {
            host.set(NetScreen.get(), relayHost);
        }
    }

    @Test
    public void readyAndStartPlayTheRoomsMap() throws IOException {
        menu();
        key(SOFT_LEFT);
        action(Canvas.RIGHT);
        action(Canvas.RIGHT);
        key(SOFT_LEFT);
        Emu.waitFor(() -> state() == S_LOBBY, 10000);
        Relay.Peer peer = joined((String) get("roomCode"));
        start(peer);
        String[] go = peer.await("GO ").split(" ");
        GameCanvas g = Emu.game();
        assertEquals("2", go[2]);
        assertEquals(g.netMapIndex(2), g.stage);
        assertEquals(Integer.parseInt(go[1]), Lockstep.seed);
        assertEquals(0, Lockstep.localSide);
        peer.send("LEAVE");
        result();
    }

    /**
     * The rules online play rests on: the world holds while the other side's turn is missing, this
     * side's order is taken back and sent, and each side's changes come into play with their turn.
     */
    @Test
    public void turnsHoldTheWorldAndCarryEachSidesChanges() throws IOException {
        final Relay.Peer peer = match();
        final GameCanvas g = Emu.game();
        peer.playing = false;
        Emu.waitFor(() -> Lockstep.stalls > 5, 10000);
        int tick = Lockstep.tick;
        int clock = g.gameTick;
        byte target = g.world[3131 + PlayTest.ownUnit(g)];
        final int[] sent = order(g);
        final int unit = sent[0];
        final int x = sent[1];
        assertEquals(tick, Lockstep.tick);
        assertEquals(clock, g.gameTick);
        assertEquals(target, g.world[3131 + unit]);
        peer.next = "D_" + Integer.toString(200026, 36) + "_" + Integer.toString(77, 36);
        peer.playing = true;
        peer.play();
        Emu.waitFor(() -> g.world[3131 + unit] == x && g.sideStats[1][0] == 77, 10000);
        String order = "_" + Integer.toString(3131 + unit, 36) + "_" + Integer.toString(x, 36);
        assertTrue(peer.lines.stream().anyMatch(l -> l.startsWith("TURN ") && l.split(" ")[2].contains(order)));
        peer.send("LEAVE");
        result();
    }

    /** A side whose chief is dead while it has adults is asked to pick a new chief. */
    @Test
    public void aSideThatLostItsChiefPicksANewOne() throws IOException {
        Relay.Peer peer = match();
        final GameCanvas g = Emu.game();
        g.world[1919 + g.sideStats[0][17]] = -1;
        Emu.waitFor(() -> g.chiefPending[0] && g.pickingChief, 10000);
        assertFalse(g.chiefPending[1]);
        peer.send("LEAVE");
        result();
    }

    @Test
    public void aDroppedLinkRejoinsWhileTheOtherWaits() throws Exception {
        Relay.Peer peer = match();
        Emu.waitFor(() -> Lockstep.lastExecutedTurn > 3, 10000);
        ((InputStream) get(get("client"), NetClient.class, "in")).close();
        peer.await("PEER_WAIT 0 ");
        peer.await("PEER_BACK");
        relay.logged("side 0 rejoins");
        final int turn = Lockstep.lastExecutedTurn;
        Emu.waitFor(() -> Lockstep.lastExecutedTurn > turn + 5, 10000);
        peer.send("LEAVE");
        result();
    }

    @Test
    public void aCopyGoneForGoodGivesTheOtherTheWin() throws IOException {
        Relay.Peer peer = match();
        peer.drop();
        Emu.waitFor(NetOverlay::blocksInput, 5000);
        assertTrue(result().startsWith("K\u1ebft qu\u1ea3: Th\u1eafng."));
        assertEquals(1, Lockstep.loserSide);
        relay.logged("side 0 END 0");
    }

    @Test
    public void leavingByTheMenuGivesTheOtherTheWin() throws IOException {
        Relay.Peer peer = match();
        GameCanvas g = Emu.game();
        leaveByTheMenu(g);
        peer.await("PEER_LEFT");
        assertFalse(Lockstep.active);
        assertEquals(g.homeScreen, g.screen);
        assertEquals(-1, g.gameTick);
        peer.send("END 1");
        peer.await("RESULT 1");
    }

    @Test
    public void aDesyncEndsTheMatchWithTheDumpSent() throws IOException {
        Relay.Peer peer = match();
        peer.send("HASH 10 0");
        peer.await("DESYNC 10");
        relay.logged("side 0 DUMP 10 0 ");
        assertTrue(result().startsWith("K\u1ebft qu\u1ea3: H\u1ee7y."));
        assertEquals(2, Lockstep.loserSide);
        relay.logged("side 0 END -");
    }
}
