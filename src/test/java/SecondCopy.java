import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;

/**
 * The other player's copy of the game for TwoCopiesTest, in a JVM of its own: with the JAD given,
 * it joins the room of the code given through the multiplayer screen's keys, gets ready and plays;
 * each further line read, a room's code to join the same way, or LEAVE to leave the match by the
 * pause menu's Main menu. It prints "PLAYING <stage>" once in play, and "HASHES <turn:hash ...>"
 * of its match each second.
 */
public final class SecondCopy {

    private SecondCopy() {
    }

    public static void main(String[] args) throws IOException {
        Emu.jad = args[0];
        Lockstep.recordHashes = true;
        new Timer().schedule(new TimerTask() {
            public void run() {
                System.out.println("HASHES " + Lockstep.hashTrail);
            }
        }, 1000, 1000);
        final GameCanvas g = Emu.game();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // Until the test that writes the lines is gone.
        for (String line = args[1]; line != null; line = in.readLine()) {
            if (line.equals("LEAVE")) {
                OnlineTest.leaveByTheMenu(g);
                continue;
            }
            Lockstep.hashTrail.setLength(0);
            OnlineTest.menu();
            OnlineTest.join(line);
            // FIRE turns the ready flag the lobby shows, so this room's lobby comes first.
            Emu.waitFor(() -> OnlineTest.state() == OnlineTest.S_LOBBY && !((boolean[]) OnlineTest.get("ready"))[1], 10000);
            OnlineTest.action(Canvas.FIRE);
            Emu.waitFor(() -> Lockstep.ingame && g.screenState == 1 && g.screen == 28, 60000);
            System.out.println("PLAYING " + g.stage);
        }
        System.exit(0);
    }
}
