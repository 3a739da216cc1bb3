/*
 * Full-screen splash canvas that fixes the screen orientation and shows up to four logo images.
 * The constructor runs V4Screen.init, which every later pick and layout call depends on. drawStep
 * draws into GameCanvas buffer 0, creating it on first use, and paint copies that buffer to the
 * screen.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends Canvas {

    /**
     * drawStep reads step but does not change it; steps 4 and above only repaint.
     */
    byte step = 0;
    boolean started;

    public SplashCanvas(tribes midlet) {
        setFullScreenMode(true);
        V4Screen.init(this, midlet.getAppProperty("BoLac-Screen"));
    }

    public final void paint(Graphics g) {
        g.drawImage(GameCanvas.buffers[0], 0, 0, 0);
    }

    final void drawStep() {
        if (!started) {
            started = true;
            GameCanvas.buffers[0] = Image.createImage(V4Screen.bufW(), V4Screen.pick(272, 352));
            GameCanvas.bufferGraphics[0] = GameCanvas.buffers[0].getGraphics();
        }

        try {
            if(step < 4) {
                GameCanvas.bufferGraphics[0].setColor(0xFFFFFF);
                clearScreen();
                // Anchor 3 centers the image on (160, 120) in landscape or (120, 160) in portrait.
                GameCanvas.bufferGraphics[0].drawImage(Image.createImage(V4Screen.res("/l" + step)), V4Screen.pick(160, 120), V4Screen.pick(120, 160), 3);
            }
        } catch (Exception ignored) {
        }
        this.repaint();
    }

    private static void clearScreen() {
        GameCanvas.bufferGraphics[0].fillRect(0, 0, V4Screen.pick(320, 240), V4Screen.pick(241, 321));
    }

    protected final void keyPressed(int keyCode) {
    }
}
