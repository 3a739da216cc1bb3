import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MusicTest {

    /** The Player states (javax.microedition.media.Player) that class_5.method_376 reports. */
    private static final int CLOSED = 0;
    private static final int PREFETCHED = 300;
    private static final int STARTED = 400;

    private static final int FIRE = -5;
    private static final int DOWN = -2;

    /** A key pressed once the previous key has been taken; returns when the game has taken it. */
    private static void press(final class_3 g, int code, final Emu.Check taken) {
        Emu.waitFor(new Emu.Check() {
            public boolean ok() {
                return !g.field_318;
            }
        }, 5000);
        Emu.key(g, code);
        Emu.waitFor(new Emu.Check() {
            public boolean ok() {
                return taken.ok() && !g.field_318;
            }
        }, 5000);
    }

    private static void fire(class_3 g, Emu.Check taken) {
        press(g, FIRE, taken);
    }

    /** The event of the menu item under the cursor, as class_3.method_301 reads it. */
    private static int event(class_3 g) {
        return g.field_292[g.field_293[151] + g.field_292[g.field_293[152] + g.field_435] + g.field_438];
    }

    private static Emu.Check screen(final class_3 g, final int screen) {
        return new Emu.Check() {
            public boolean ok() {
                return g.field_435 == screen;
            }
        };
    }

    private static Emu.Check music(final class_3 g, final int setting) {
        return new Emu.Check() {
            public boolean ok() {
                return g.field_296 == setting;
            }
        };
    }

    /**
     * Yes to the music prompt starts track field_297, the options toggle stops and starts it,
     * hiding closes it and showing brings it back behind the pause screen.
     */
    @Test
    public void promptTogglesAndHidingDriveThePlayer() throws Exception {
        final class_3 g = Emu.game();
        Emu.waitFor(screen(g, 14), 5000);
        assertEquals(Canvas.FIRE, g.getGameAction(FIRE));
        assertEquals(0, g.field_296);
        assertNull(g.field_300);
        // Screen 14: FIRE picks the language; screen 16 asks message 59.
        fire(g, screen(g, 16));
        assertEquals(59, g.field_329);
        assertNull(g.field_300);
        // Yes: the music is on and the player plays, on the home menu.
        fire(g, screen(g, g.field_442));
        assertEquals(2, g.field_296);
        final class_5 first = g.field_300;
        assertNotNull(first);
        assertEquals(STARTED, first.method_376());
        // Down the home menu to the options entry (event 2); it opens screen 12 on item 1, the
        // music toggle.
        for (int i = 0; i < 8 && event(g) != 2; i++) {
            final int row = g.field_438;
            press(g, DOWN, new Emu.Check() {
                public boolean ok() {
                    return g.field_438 != row;
                }
            });
        }
        fire(g, screen(g, 12));
        assertEquals(1, g.field_438);
        // Each FIRE on item 1 of screen 12 toggles the music (class_3.method_305).
        fire(g, music(g, 0));
        assertTrue(g.field_300 == first);
        assertEquals(PREFETCHED, first.method_376());
        fire(g, music(g, 2));
        assertTrue(g.field_300 == first);
        assertEquals(STARTED, first.method_376());
        // Hiding the MIDlet stops and closes the player and drops it.
        MIDletBridge.getMIDletAccess(Emu.boot()).pauseApp();
        assertNull(g.field_300);
        assertEquals(CLOSED, first.method_376());
        // Shown again, the game waits on the pause screen 27; confirming it restarts the music.
        MIDletBridge.getMIDletAccess(Emu.boot()).startApp();
        Emu.waitFor(new Emu.Check() {
            public boolean ok() {
                return g.field_435 == 27 && !g.field_318;
            }
        }, 5000);
        assertNull(g.field_300);
        fire(g, new Emu.Check() {
            public boolean ok() {
                return g.field_435 == 12 && g.field_300 != null;
            }
        });
        assertEquals(STARTED, g.field_300.method_376());
        // The end of the program stops the music too.
        final class_5 last = g.field_300;
        MIDletBridge.getMIDletAccess(Emu.boot()).destroyApp(true);
        assertNull(g.field_300);
        assertEquals(CLOSED, last.method_376());
    }
}
