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

    /** The game once loading has ended on the first screen and its first ticks accept keys. */
    static class_3 game() {
        tribes t = boot();
        waitFor(new Check() {
            public boolean ok() {
                return t.field_266 != null && t.field_266.field_435 == 14 && t.field_266.field_344 == 0
                        && t.field_266.field_315 > 3;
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

    /** A key pressed and released, as the device sends it. */
    static void key(class_3 g, int code) {
        g.keyPressed(code);
        g.keyReleased(code);
    }
}
