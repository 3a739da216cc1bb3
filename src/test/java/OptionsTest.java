/*
 * Exercises the options screen through the home menu by key presses, checks rows 1 and 3 by their
 * label ids, then quits through the menu and restarts the emulator to see that the prompt setting
 * persists.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class OptionsTest {

    /**
     * A row's label id on the options screen: entry 12 of table 152 is an offset into table 151,
     * and the row is added to it.
     */
    private static int label(GameCanvas g, int row) {
        return g.tables[g.tableStart[151] + g.tables[g.tableStart[152] + 12] + row];
    }

    /** Prompts and music toggle On and Off; leaving options saves t0, and the next start reads it back. */
    @Test
    public void optionsToggleAndSurviveARestart() {
        GameCanvas g = Emu.home();
        Emu.choose(g, 2);
        assertEquals(12, g.screen);
        assertEquals(17, label(g, 1));
        assertEquals(18, label(g, 3));
        Emu.fire(g);
        assertEquals(2, g.musicSetting);
        assertEquals(18, label(g, 1));
        Emu.key(g, -2);
        assertEquals(3, g.menuItem);
        Emu.fire(g);
        assertEquals(0, g.promptsOn);
        assertEquals(17, label(g, 3));
        // The right soft key leaves options for home, which is where the settings get saved.
        Emu.key(g, -7);
        assertEquals(g.homeScreen, g.screen);
        Emu.choose(g, 5);
        final tribes old = Emu.boot();
        Emu.fire(g);
        // Waits until the emulator's current MIDlet is no longer the booted one, so the restart
        // below starts a fresh instance.
        Emu.waitFor(new Emu.Check() {
            public boolean ok() {
                return MIDletBridge.getCurrentMIDlet() != old;
            }
        }, 5000);
        Emu.restart();
        g = Emu.home();
        assertEquals(0, g.promptsOn);
        Emu.choose(g, 2);
        assertEquals(17, label(g, 3));
    }
}
