import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet tribes in MicroEmulator's headless device once per test JVM, as the README's
 * run command does in the window: the JAD's properties and a 640x480 screen.
 */
final class Emu {
    private static tribes midlet;

    private Emu() {
    }

    static synchronized tribes boot() {
        if (midlet == null) {
            Headless.main(new String[] { "--appclassloader", "system", "--resizableDevice", "640", "480", "tribes",
                    "--propertiesjad", "src/main/jad/tribes.jad" });
            midlet = (tribes) MIDletBridge.getCurrentMIDlet();
        }
        return midlet;
    }

    /** Starts the MIDlet again in the same emulator, as its launcher does, with the same record stores. */
    static synchronized tribes restart() {
        if (midlet == null) {
            return boot();
        }
        ((org.microemu.app.Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        midlet = (tribes) MIDletBridge.getCurrentMIDlet();
        return midlet;
    }

    /** The game once loading has ended and its first ticks on the first screen take keys. */
    static class_3 game() {
        tribes t = boot();
        waitFor(new Check() {
            public boolean ok() {
                return t.field_266 != null && t.field_266.field_315 > 3;
            }
        }, 30000);
        return t.field_266;
    }

    interface Check {
        boolean ok();
    }

    /** Polls until the check holds; fails the test after the timeout. */
    static void waitFor(Check check, long ms) {
        long until = System.currentTimeMillis() + ms;
        while (!check.ok()) {
            if (System.currentTimeMillis() > until) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A key pressed and released, as the device sends it; returns once two ticks took it in, or the loop ended. */
    static void key(final class_3 g, int code) {
        final int tick = g.field_278;
        g.keyPressed(code);
        g.keyReleased(code);
        waitFor(new Check() {
            public boolean ok() {
                return g.field_278 > tick + 1 || !g.field_273;
            }
        }, 5000);
    }

    static void fire(class_3 g) {
        key(g, g.getKeyCode(javax.microedition.lcdui.Canvas.FIRE));
    }

    /** A tap at a point of the 320x240 picture, which the 640x480 screen shows twice as large. */
    static void tap(final class_3 g, int x, int y) {
        final int tick = g.field_278;
        g.pointerPressed(x * 2, y * 2);
        g.pointerReleased(x * 2, y * 2);
        waitFor(new Check() {
            public boolean ok() {
                return g.field_278 > tick + 3;
            }
        }, 5000);
    }

    /** From the first screen or any menu to the home menu: English, no music, back until home. */
    static class_3 home() {
        class_3 g = game();
        for (int i = 0; i < 20 && g.field_435 != g.field_442; i++) {
            if (g.field_435 == 14) {
                fire(g);
            } else {
                key(g, -7);
            }
        }
        return g;
    }
}
