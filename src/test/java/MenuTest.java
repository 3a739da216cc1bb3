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
        class_3 g = Emu.game();
        if (g.field_435 == 14) {
            Emu.key(g, DOWN);
            Emu.key(g, DOWN);
            Emu.fire(g);
            assertEquals(2, class_3.field_284);
            assertEquals(16, g.field_435);
            assertEquals(59, g.field_329);
            Emu.key(g, -7);
            assertEquals(0, g.field_296);
        }
        g = Emu.home();
        assertEquals(1, g.field_442);
        assertEquals(5, g.field_440);
    }

    /** UP from the first row lands on the last, DOWN from the last on the first; event 0 opens the play menu. */
    @Test
    public void homeAndPlayMenusWrap() {
        class_3 g = Emu.home();
        while (g.field_438 != 0) {
            Emu.key(g, UP);
        }
        Emu.key(g, UP);
        assertEquals(4, g.field_438);
        Emu.key(g, DOWN);
        assertEquals(0, g.field_438);
        Emu.fire(g);
        assertEquals(2, g.field_435);
        Emu.key(g, UP);
        assertEquals(3, g.field_440);
        assertEquals(2, g.field_438);
        Emu.key(g, -7);
        assertEquals(g.field_442, g.field_435);
    }

    /** Help shows pages 70 to 73: the first scrolls, confirm turns to the next. */
    @Test
    public void helpPagesScrollAndTurn() {
        class_3 g = Emu.home();
        Emu.choose(g, 1);
        assertEquals(15, g.field_435);
        assertEquals(1, g.field_334);
        assertTrue(g.field_540);
        assertFalse(g.field_541);
        Emu.key(g, DOWN);
        assertEquals(1, g.field_332);
        assertFalse(g.field_540);
        for (int page = 2; page <= 4; page++) {
            Emu.fire(g);
            assertEquals(page, g.field_334);
        }
        Emu.key(g, -7);
        assertEquals(g.field_442, g.field_435);
    }

    /** About shows page 74; confirm opens the link only once its end is shown. */
    @Test
    public void aboutOpensTheLinkAtItsEnd() {
        class_3 g = Emu.home();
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
            assertEquals(15, g.field_435);
            assertEquals(0, g.field_334);
            Emu.fire(g);
            assertEquals("", opened.toString());
            for (int i = 0; i < 10 && !g.field_541; i++) {
                Emu.key(g, DOWN);
            }
            assertTrue(g.field_541);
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
        class_3 g = Emu.home();
        Emu.choose(g, 0);
        Emu.choose(g, 12);
        assertEquals(13, g.field_435);
        assertEquals(1, g.field_438);
        assertEquals(3, g.field_440);
        Emu.key(g, DOWN);
        Emu.key(g, DOWN);
        assertEquals(1, g.field_438);
        Emu.key(g, -7);
        Emu.choose(g, 13);
        Emu.fire(g);
        assertEquals(9, g.field_435);
        assertEquals(10, g.field_440);
        Emu.key(g, -7);
        assertEquals(13, g.field_435);
    }

    /** A tap on a row selects and confirms it; a tap on the right corner is the right soft key. */
    @Test
    public void tapsDoWhatTheKeysDo() {
        class_3 g = Emu.home();
        // Rows of the home menu are 18 px apart around y 124; the third row is help.
        Emu.tap(g, 160, 124 + 4);
        assertEquals(15, g.field_435);
        Emu.tap(g, 310, 232);
        assertEquals(g.field_442, g.field_435);
    }
}
