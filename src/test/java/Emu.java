import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts MicroEmulator's headless device with the MIDlet tribes once per test JVM, as the host
 * does, with the application properties of the JAD.
 */
final class Emu {
    private static tribes midlet;

    private Emu() {
    }

    static synchronized tribes boot() {
        if (midlet == null) {
            Headless.main(new String[] { "--appclassloader", "system", "tribes", "--propertiesjad",
                    "src/main/jad/tribes.jad" });
            midlet = (tribes) MIDletBridge.getCurrentMIDlet();
        }
        return midlet;
    }
}
