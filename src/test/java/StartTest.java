import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {

    /** The splash images the splash canvas showed while the MIDlet started. */
    private static final StringBuffer splashSteps = new StringBuffer();

    @BeforeClass
    public static void watchTheStart() throws Exception {
        tribes t = Emu.boot();
        while (t.game == null) {
            if (t.ui.getCurrent() == t.splash && splashSteps.indexOf("" + t.splash.step) < 0) {
                splashSteps.append(t.splash.step);
            }
            Thread.sleep(5);
        }
    }

    private static int[] pixels(Image image) {
        int[] out = new int[320 * 240];
        image.getRGB(out, 0, 320, 0, 0, 320, 240);
        return out;
    }

    /** Splash, loading to its end, then screen 14 drawn every frame through paint. */
    @Test
    public void loadingEndsOnScreen14AndFramesArePainted() throws Exception {
        tribes t = Emu.boot();
        assertTrue(splashSteps.toString().startsWith("0123"));
        final GameCanvas g = Emu.game();
        assertEquals(4, t.splash.step);
        assertEquals(98, GameCanvas.loadProgress);
        assertTrue(t.ui.getCurrent() == g);
        final int tick = g.totalTicks;
        // Each frame waits until paint has shown it, so the frames go on only while paint runs.
        Emu.waitFor(new Emu.Check() {
            public boolean ok() {
                return g.totalTicks > tick + 5;
            }
        }, 5000);
        // While the MIDlet is paused the loop draws nothing, so the back buffer holds still.
        MIDletBridge.getMIDletAccess(t).pauseApp();
        int held;
        do {
            held = g.totalTicks;
            Thread.sleep(400);
        } while (held != g.totalTicks);
        Image shown = Image.createImage(640, 480);
        g.paint(shown.getGraphics());
        Image half = Image.createImage(320, 240);
        half.getGraphics().drawRegion(shown, 0, 0, 640, 480, 0, 0, 0, 20);
        // At twice the base size the picture is the back buffer scaled; every other pixel is it.
        int[] all = new int[640 * 480];
        shown.getRGB(all, 0, 640, 0, 0, 640, 480);
        int[] sampled = new int[320 * 240];
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 320; x++) {
                sampled[y * 320 + x] = all[y * 2 * 640 + x * 2];
            }
        }
        int[] back = pixels(GameCanvas.buffers[0]);
        MIDletBridge.getMIDletAccess(t).startApp();
        assertArrayEquals(back, sampled);
    }

    /** The host's pause stops the game loop in pauseGame; its resume restarts it through resumeGame. */
    @Test
    public void pauseHoldsTheLoopAndResumeReleasesIt() throws Exception {
        final GameCanvas g = Emu.game();
        MIDletBridge.getMIDletAccess(Emu.boot()).pauseApp();
        assertTrue(g.hidden);
        Thread.sleep(300);
        int held = g.totalTicks;
        Thread.sleep(500);
        assertEquals(held, g.totalTicks);
        MIDletBridge.getMIDletAccess(Emu.boot()).startApp();
        assertFalse(g.hidden);
        Emu.waitFor(new Emu.Check() {
            public boolean ok() {
                return g.totalTicks > held + 3;
            }
        }, 5000);
    }
}
