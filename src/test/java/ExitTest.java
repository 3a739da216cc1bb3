import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    private static void waitDestroyed(final tribes t) {
        Emu.waitFor(new Emu.Check() {
            public boolean ok() {
                return MIDletBridge.getCurrentMIDlet() != t;
            }
        }, 5000);
    }

    /** The right soft key on the first screen ends the loop and destroys the MIDlet. */
    @Test
    public void rightSoftKeyOnScreen14EndsTheProgram() {
        tribes t = Emu.restart();
        class_3 g = Emu.game();
        assertEquals(14, g.field_435);
        Emu.key(g, -7);
        waitDestroyed(t);
        assertFalse(g.field_273);
    }

    /** Exit asks message 68: no returns to the home menu, yes ends the program. */
    @Test
    public void exitPromptNoReturnsYesEnds() {
        tribes t = Emu.restart();
        class_3 g = Emu.home();
        Emu.choose(g, 5);
        assertEquals(16, g.field_435);
        assertEquals(68, g.field_329);
        Emu.key(g, -7);
        assertEquals(g.field_442, g.field_435);
        assertTrue(g.field_273);
        Emu.key(g, -7);
        assertEquals(68, g.field_329);
        Emu.fire(g);
        waitDestroyed(t);
        assertFalse(g.field_273);
    }
}
