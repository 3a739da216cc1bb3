import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MusicTest {

    /**
     * Yes to the music prompt starts track track, the options toggle stops and starts it,
     * hiding closes it and showing brings it back behind the pause screen.
     */
    @Test
    public void promptTogglesAndHidingDriveThePlayer() throws Exception {
        final GameCanvas g = Emu.game();
        assertEquals(14, g.screen);
        assertNull(g.music);
        // Screen 14: FIRE picks the language; screen 16 asks message 59, and yes starts the music.
        Emu.fire(g);
        assertEquals(59, g.messageId);
        assertNull(g.music);
        Emu.fire(g);
        assertEquals(g.homeScreen, g.screen);
        assertEquals(2, g.musicSetting);
        final MusicPlayer first = g.music;
        assertNotNull(first);
        assertEquals(Player.STARTED, first.state());
        // Options open on item 1, the music toggle (GameCanvas.confirmOption).
        Emu.choose(g, 2);
        assertEquals(12, g.screen);
        Emu.fire(g);
        assertEquals(0, g.musicSetting);
        assertTrue(g.music == first);
        assertEquals(Player.PREFETCHED, first.state());
        Emu.fire(g);
        assertEquals(Player.STARTED, first.state());
        // Hiding the MIDlet stops and closes the player and drops it.
        MIDletBridge.getMIDletAccess(Emu.boot()).pauseApp();
        assertNull(g.music);
        assertEquals(Player.CLOSED, first.state());
        // Shown again, the game waits on the pause screen 27; confirming it restarts the music.
        MIDletBridge.getMIDletAccess(Emu.boot()).startApp();
        Emu.waitFor(new Emu.Check() {
            public boolean ok() {
                return g.screen == 27;
            }
        }, 5000);
        Emu.fire(g);
        assertEquals(12, g.screen);
        assertEquals(Player.STARTED, g.music.state());
        // The end of the program stops the music too.
        final MusicPlayer last = g.music;
        MIDletBridge.getMIDletAccess(Emu.boot()).destroyApp(true);
        assertNull(g.music);
        assertEquals(Player.CLOSED, last.state());
    }
}
