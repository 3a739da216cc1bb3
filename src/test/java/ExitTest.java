import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    /** The right soft key on the first screen ends the loop and destroys the MIDlet. */
    @Test
    public void rightSoftKeyOnScreen14EndsTheProgram() {
        final class_3 g = Emu.game();
        final tribes t = Emu.boot();
        Emu.key(g, -7);
        Emu.waitFor(new Emu.Check() {
            public boolean ok() {
                return MIDletBridge.getCurrentMIDlet() != t;
            }
        }, 5000);
        assertFalse(g.field_273);
    }
}
