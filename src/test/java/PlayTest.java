import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest {

    private static final int RIGHT = -4;

    /** The first own unit: ids 1..50 are side 0's. */
    static int ownUnit(class_3 g) {
        for (int u = 1; u <= 50; u++) {
            if (g.field_410[1919 + u] > 0) {
                return u;
            }
        }
        throw new AssertionError("no unit");
    }

    /** FIRE twice on an own unit: every own unit on screen becomes selection list 4. */
    static void selectAllOnScreen(class_3 g) {
        int u = ownUnit(g);
        Emu.moveTo(g, g.field_410[u], g.field_410[101 + u]);
        Emu.doubleFire(g);
        assertEquals(4, g.field_367);
    }

    /** Back to play with nothing selected, as the right soft key leaves it. */
    private static void deselect(class_3 g) {
        for (int i = 0; i < 4 && (g.field_349 != 0 || g.field_367 != -1); i++) {
            Emu.key(g, -7);
        }
        assertEquals(28, g.field_435);
    }

    /** The cursor moves inside the view, then the camera scrolls at its edge. */
    @Test
    public void cursorMovesAndCameraScrollsAtTheEdge() {
        class_3 g = Emu.stage0();
        int camera = g.field_378;
        int room = g.field_403 - 1 - g.field_351;
        for (int i = 0; i <= room + 2; i++) {
            Emu.key(g, RIGHT);
        }
        assertTrue(g.field_378 > camera);
        assertEquals(g.field_355, g.field_351 >= g.field_355 ? g.field_355 : -1);
    }

    /** FIRE on an own unit selects it and opens its panel; FIRE twice selects all on screen. */
    @Test
    public void selectOneThenAllOnScreen() {
        class_3 g = Emu.stage0();
        int u = ownUnit(g);
        Emu.moveTo(g, g.field_410[u], g.field_410[101 + u]);
        Emu.fire(g);
        assertEquals(1, g.field_349);
        assertEquals(u, g.field_320);
        assertTrue(g.field_484[4]);
        selectAllOnScreen(g);
        int n = 0;
        while (n < 50 && g.field_369[4][n] != 0) {
            n++;
        }
        assertEquals(g.field_409[0][11], n);
        deselect(g);
    }

    /** Holding FIRE starts a box, FIRE again takes the own units inside it. */
    @Test
    public void boxSelectsTheUnitsInside() {
        class_3 g = Emu.stage0();
        int u = ownUnit(g);
        int x = g.field_410[u];
        int y = g.field_410[101 + u];
        Emu.moveTo(g, x - 1, y - 1);
        Emu.hold(g, g.getKeyCode(javax.microedition.lcdui.Canvas.FIRE), 7);
        assertTrue(g.field_362);
        Emu.moveTo(g, x + 1, y + 1);
        Emu.fire(g);
        assertEquals(4, g.field_367);
        assertEquals(1, g.field_349);
        deselect(g);
    }

    /** Holding 7 stores the selection as group 2; a short press recalls it. */
    @Test
    public void groupsAreStoredAndRecalled() {
        class_3 g = Emu.stage0();
        selectAllOnScreen(g);
        Emu.hold(g, 55, 6);
        assertEquals(2, g.field_367);
        assertTrue(g.field_369[2][1] != 0);
        deselect(g);
        Emu.hold(g, 55, 2);
        assertEquals(2, g.field_367);
        assertEquals(1, g.field_349);
        deselect(g);
    }

    /** The left soft key opens the command list; FIRE on an own building opens its list. */
    @Test
    public void commandAndBuildingLists() {
        class_3 g = Emu.stage0();
        Emu.key(g, -6);
        assertEquals(2, g.field_349);
        assertTrue(g.field_484[5]);
        Emu.key(g, -7);
        assertEquals(0, g.field_349);
        Emu.moveTo(g, g.field_410[8383 + 1], g.field_410[8444 + 1]);
        Emu.fire(g);
        assertEquals(1, g.field_323);
        assertEquals(2, g.field_349);
        assertTrue(g.field_484[2]);
        deselect(g);
    }

    /** Key 3 shows the whole map; FIRE returns to play. Key 0 shows the help pages; back returns. */
    @Test
    public void overviewAndHelpPages() {
        class_3 g = Emu.stage0();
        Emu.key(g, 51);
        assertEquals(19, g.field_435);
        assertEquals(0, g.field_344);
        Emu.fire(g);
        assertEquals(28, g.field_435);
        assertEquals(1, g.field_344);
        Emu.key(g, 48);
        assertEquals(25, g.field_435);
        Emu.fire(g);
        assertEquals(1, g.field_438);
        Emu.key(g, -7);
        assertEquals(28, g.field_435);
        assertEquals(1, g.field_344);
    }

    /** The right soft key opens the pause menu with its items; resume returns to play. */
    @Test
    public void pauseMenuAndResume() {
        class_3 g = Emu.stage0();
        Emu.key(g, -7);
        assertEquals(11, g.field_435);
        assertEquals(4, g.field_440);
        assertEquals(6, Emu.event(g));
        Emu.fire(g);
        assertEquals(28, g.field_435);
        assertEquals(1, g.field_344);
    }
}
