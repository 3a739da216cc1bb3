import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the splash canvas SplashCanvas, steps it over the splash images, then creates the
 * game canvas GameCanvas and starts its thread. The game thread loads everything and shows itself.
 */
public class tribes extends MIDlet implements Runnable {

    Display ui;
    SplashCanvas splash;
    GameCanvas game;

    static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
    }

    protected void startApp() {
        if (splash != null) {
            // A second start is the resume after pauseApp.
            if (game != null) {
                game.resumeGame();
            }
            return;
        }
        ui = Display.getDisplay(this);
        // SplashCanvas's constructor decides the orientation, before GameCanvas is made.
        splash = new SplashCanvas(this);
        // The first call creates the shared back buffer GameCanvas.buffers[0].
        splash.drawStep();
        ui.setCurrent(splash);
        new Thread(this).start();
    }

    /** The splash images /l0../l3 in turn, then the game; /l3 stays under the loading bar. */
    public void run() {
        for (byte i = 0; i < 4; i++) {
            splash.step = i;
            splash.drawStep();
            sleep(1000);
        }
        splash.step = 4;
        game = new GameCanvas(this);
        game.startGame();
    }

    protected void pauseApp() {
        if (game != null) {
            game.pauseGame();
        }
    }

    protected void destroyApp(boolean unconditional) {
        // As exitGame, but the host is already destroying the MIDlet.
        if (game != null) {
            game.looping = false;
            game.framePending = false;
            game.shutdown();
        }
    }
}
