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
        GameCanvas g = Emu.game();
        assertEquals(14, g.screen);
        Emu.key(g, -7);
        waitDestroyed(t);
        assertFalse(g.looping);
    }

    /** Exit asks message 68: no returns to the home menu, yes ends the program. */
    @Test
    public void exitPromptNoReturnsYesEnds() {
        tribes t = Emu.restart();
        GameCanvas g = Emu.home();
        Emu.choose(g, 5);
        assertEquals(16, g.screen);
        assertEquals(68, g.messageId);
        Emu.key(g, -7);
        assertEquals(g.homeScreen, g.screen);
        assertTrue(g.looping);
        Emu.key(g, -7);
        assertEquals(68, g.messageId);
        Emu.fire(g);
        waitDestroyed(t);
        assertFalse(g.looping);
    }
}
