import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

public class MenuTest {

    private static final int UP = -1;
    private static final int DOWN = -2;

    /** The first screen picks the language, the prompt after it asks about music. */
    @Test
    public void languageThenMusicPrompt() {
        GameCanvas g = Emu.game();
        if (g.screen == 14) {
            Emu.key(g, DOWN);
            Emu.key(g, DOWN);
            Emu.fire(g);
            assertEquals(2, GameCanvas.language);
            assertEquals(16, g.screen);
            assertEquals(59, g.messageId);
            Emu.key(g, -7);
            assertEquals(0, g.musicSetting);
        }
        g = Emu.home();
        assertEquals(1, g.homeScreen);
        assertEquals(5, g.menuItemCount);
    }

    /** UP from the first row lands on the last, DOWN from the last on the first; event 0 opens the play menu. */
    @Test
    public void homeAndPlayMenusWrap() {
        GameCanvas g = Emu.home();
        while (g.menuItem != 0) {
            Emu.key(g, UP);
        }
        Emu.key(g, UP);
        assertEquals(4, g.menuItem);
        Emu.key(g, DOWN);
        assertEquals(0, g.menuItem);
        Emu.fire(g);
        assertEquals(2, g.screen);
        Emu.key(g, UP);
        assertEquals(3, g.menuItemCount);
        assertEquals(2, g.menuItem);
        Emu.key(g, -7);
        assertEquals(g.homeScreen, g.screen);
    }

    /** Help shows pages 70 to 73: the first scrolls, confirm turns to the next. */
    @Test
    public void helpPagesScrollAndTurn() {
        GameCanvas g = Emu.home();
        Emu.choose(g, 1);
        assertEquals(15, g.screen);
        assertEquals(1, g.page);
        assertTrue(g.atTop);
        assertFalse(g.atBottom);
        Emu.key(g, DOWN);
        assertEquals(1, g.messageScroll);
        assertFalse(g.atTop);
        for (int page = 2; page <= 4; page++) {
            Emu.fire(g);
            assertEquals(page, g.page);
        }
        Emu.key(g, -7);
        assertEquals(g.homeScreen, g.screen);
    }

    /** About shows page 74; confirm opens the link only once its end is shown. */
    @Test
    public void aboutOpensTheLinkAtItsEnd() {
        GameCanvas g = Emu.home();
        final StringBuffer opened = new StringBuffer();
        final MicroEmulator host = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { MicroEmulator.class }, new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                        if (m.getName().equals("platformRequest")) {
                            opened.append(args[0]);
                            return Boolean.FALSE;
                        }
                        return m.invoke(host, args);
                    }
                }));
        try {
            Emu.choose(g, 3);
            assertEquals(15, g.screen);
            assertEquals(0, g.page);
            Emu.fire(g);
            assertEquals("", opened.toString());
            for (int i = 0; i < 10 && !g.atBottom; i++) {
                Emu.key(g, DOWN);
            }
            assertTrue(g.atBottom);
            Emu.fire(g);
            assertEquals("http://wap.studio.example/", opened.toString());
        } finally {
            MIDletBridge.setMicroEmulator(host);
        }
        Emu.key(g, -7);
    }

    /** Campaign asks the difficulty, then lists the unlocked stages; skirmish lists ten maps. */
    @Test
    public void difficultyAndStageChoicesList() {
        GameCanvas g = Emu.home();
        Emu.choose(g, 0);
        Emu.choose(g, 12);
        assertEquals(13, g.screen);
        assertEquals(1, g.menuItem);
        assertEquals(3, g.menuItemCount);
        Emu.key(g, DOWN);
        Emu.key(g, DOWN);
        assertEquals(1, g.menuItem);
        Emu.key(g, -7);
        Emu.choose(g, 13);
        Emu.fire(g);
        assertEquals(9, g.screen);
        assertEquals(10, g.menuItemCount);
        Emu.key(g, -7);
        assertEquals(13, g.screen);
    }

    /** A tap on a row selects and confirms it; a tap on the right corner is the right soft key. */
    @Test
    public void tapsDoWhatTheKeysDo() {
        GameCanvas g = Emu.home();
        // Rows of the home menu are 18 px apart around y 124; the third row is help.
        Emu.tap(g, 160, 124 + 4);
        assertEquals(15, g.screen);
        Emu.tap(g, 310, 232);
        assertEquals(g.homeScreen, g.screen);
    }
}
