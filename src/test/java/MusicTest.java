import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MusicTest {

    /**
     * Yes to the music prompt starts track field_297, the options toggle stops and starts it,
     * hiding closes it and showing brings it back behind the pause screen.
     */
    @Test
    public void promptTogglesAndHidingDriveThePlayer() throws Exception {
        final class_3 g = Emu.game();
        assertEquals(14, g.field_435);
        assertNull(g.field_300);
        // Screen 14: FIRE picks the language; screen 16 asks message 59, and yes starts the music.
        Emu.fire(g);
        assertEquals(59, g.field_329);
        assertNull(g.field_300);
        Emu.fire(g);
        assertEquals(g.field_442, g.field_435);
        assertEquals(2, g.field_296);
        final MusicPlayer first = g.field_300;
        assertNotNull(first);
        assertEquals(Player.STARTED, first.state());
        // Options open on item 1, the music toggle (class_3.method_305).
        Emu.choose(g, 2);
        assertEquals(12, g.field_435);
        Emu.fire(g);
        assertEquals(0, g.field_296);
        assertTrue(g.field_300 == first);
        assertEquals(Player.PREFETCHED, first.state());
        Emu.fire(g);
        assertEquals(Player.STARTED, first.state());
        // Hiding the MIDlet stops and closes the player and drops it.
        MIDletBridge.getMIDletAccess(Emu.boot()).pauseApp();
        assertNull(g.field_300);
        assertEquals(Player.CLOSED, first.state());
        // Shown again, the game waits on the pause screen 27; confirming it restarts the music.
        MIDletBridge.getMIDletAccess(Emu.boot()).startApp();
        Emu.waitFor(new Emu.Check() {
            public boolean ok() {
                return g.field_435 == 27;
            }
        }, 5000);
        Emu.fire(g);
        assertEquals(12, g.field_435);
        assertEquals(Player.STARTED, g.field_300.state());
        // The end of the program stops the music too.
        final MusicPlayer last = g.field_300;
        MIDletBridge.getMIDletAccess(Emu.boot()).destroyApp(true);
        assertNull(g.field_300);
        assertEquals(Player.CLOSED, last.state());
    }
}
