import javax.microedition.lcdui.Canvas;

/**
 * The other player's copy of the game for TwoCopiesTest, in a JVM of its own: with the JAD given,
 * it joins the room of the code given through the multiplayer screen's keys, gets ready and plays.
 * It prints "PLAYING <stage>" once in play, then "HASHES <turn:hash ...>" each second.
 */
public final class SecondCopy {

    private SecondCopy() {
    }

    public static void main(String[] args) throws InterruptedException {
        Emu.jad = args[0];
        Lockstep.recordHashes = true;
        OnlineTest.menu();
        OnlineTest.join(args[1]);
        Emu.waitFor(() -> OnlineTest.state() == OnlineTest.S_LOBBY, 10000);
        OnlineTest.action(Canvas.FIRE);
        final class_3 g = Emu.game();
        Emu.waitFor(() -> Lockstep.ingame && g.field_344 == 1 && g.field_435 == 28, 60000);
        System.out.println("PLAYING " + g.field_339);
        // Until the test that reads this is gone.
        while (!System.out.checkError()) {
            Thread.sleep(1000);
            System.out.println("HASHES " + Lockstep.hashTrail);
        }
        System.exit(0);
    }
}
