import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class OptionsTest {

    private static int label(class_3 g, int row) {
        return g.field_292[g.field_293[151] + g.field_292[g.field_293[152] + 12] + row];
    }

    /** Prompts and music toggle On and Off; leaving options saves t0, and the next start reads it back. */
    @Test
    public void optionsToggleAndSurviveARestart() {
        class_3 g = Emu.home();
        Emu.choose(g, 2);
        assertEquals(12, g.field_435);
        assertEquals(17, label(g, 1));
        assertEquals(18, label(g, 3));
        Emu.fire(g);
        assertEquals(2, g.field_296);
        assertEquals(18, label(g, 1));
        Emu.key(g, -2);
        assertEquals(3, g.field_438);
        Emu.fire(g);
        assertEquals(0, g.field_290);
        assertEquals(17, label(g, 3));
        Emu.key(g, -7);
        assertEquals(g.field_442, g.field_435);
        Emu.choose(g, 5);
        final tribes old = Emu.boot();
        Emu.fire(g);
        Emu.waitFor(new Emu.Check() {
            public boolean ok() {
                return MIDletBridge.getCurrentMIDlet() != old;
            }
        }, 5000);
        Emu.restart();
        g = Emu.home();
        assertEquals(0, g.field_290);
        Emu.choose(g, 2);
        assertEquals(17, label(g, 3));
    }
}
