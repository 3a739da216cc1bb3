import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest {

    private static final int RIGHT = -4;

    /** The first own unit: ids 1..50 are side 0's. */
    static int ownUnit(GameCanvas g) {
        for (int u = 1; u <= 50; u++) {
            if (g.world[1919 + u] > 0) {
                return u;
            }
        }
        throw new AssertionError("no unit");
    }

    /** FIRE twice on an own unit: every own unit on screen becomes selection list 4. */
    static void selectAllOnScreen(GameCanvas g) {
        int u = ownUnit(g);
        Emu.moveTo(g, g.world[u], g.world[101 + u]);
        Emu.doubleFire(g);
        assertEquals(4, g.activeGroup);
    }

    /** Back to play with nothing selected, as the right soft key leaves it. */
    private static void deselect(GameCanvas g) {
        for (int i = 0; i < 4 && (g.playState != 0 || g.activeGroup != -1); i++) {
            Emu.key(g, -7);
        }
        assertEquals(28, g.screen);
    }

    /** The cursor moves inside the view, then the camera scrolls at its edge. */
    @Test
    public void cursorMovesAndCameraScrollsAtTheEdge() {
        GameCanvas g = Emu.stage0();
        int camera = g.cameraX;
        int room = g.viewCols - 1 - g.cursorX;
        for (int i = 0; i <= room + 2; i++) {
            Emu.key(g, RIGHT);
        }
        assertTrue(g.cameraX > camera);
        assertEquals(g.cursorHomeX, g.cursorX >= g.cursorHomeX ? g.cursorHomeX : -1);
    }

    /** FIRE on an own unit selects it and opens its panel; FIRE twice selects all on screen. */
    @Test
    public void selectOneThenAllOnScreen() {
        GameCanvas g = Emu.stage0();
        int u = ownUnit(g);
        Emu.moveTo(g, g.world[u], g.world[101 + u]);
        Emu.fire(g);
        assertEquals(1, g.playState);
        assertEquals(u, g.selectedUnit);
        assertTrue(g.panelShown[4]);
        selectAllOnScreen(g);
        int n = 0;
        while (n < 50 && g.groups[4][n] != 0) {
            n++;
        }
        assertEquals(g.sideStats[0][11], n);
        deselect(g);
    }

    /** Holding FIRE starts a box, FIRE again takes the own units inside it. */
    @Test
    public void boxSelectsTheUnitsInside() {
        GameCanvas g = Emu.stage0();
        int u = ownUnit(g);
        int x = g.world[u];
        int y = g.world[101 + u];
        Emu.moveTo(g, x - 1, y - 1);
        Emu.hold(g, g.getKeyCode(javax.microedition.lcdui.Canvas.FIRE), 7);
        assertTrue(g.boxing);
        Emu.moveTo(g, x + 1, y + 1);
        Emu.fire(g);
        assertEquals(4, g.activeGroup);
        assertEquals(1, g.playState);
        deselect(g);
    }

    /** Holding 7 stores the selection as group 2; a short press recalls it. */
    @Test
    public void groupsAreStoredAndRecalled() {
        GameCanvas g = Emu.stage0();
        selectAllOnScreen(g);
        Emu.hold(g, 55, 6);
        assertEquals(2, g.activeGroup);
        assertTrue(g.groups[2][1] != 0);
        deselect(g);
        Emu.hold(g, 55, 2);
        assertEquals(2, g.activeGroup);
        assertEquals(1, g.playState);
        deselect(g);
    }

    /** The left soft key opens the command list; FIRE on an own building opens its list. */
    @Test
    public void commandAndBuildingLists() {
        GameCanvas g = Emu.stage0();
        Emu.key(g, -6);
        assertEquals(2, g.playState);
        assertTrue(g.panelShown[5]);
        Emu.key(g, -7);
        assertEquals(0, g.playState);
        Emu.moveTo(g, g.world[8383 + 1], g.world[8444 + 1]);
        Emu.fire(g);
        assertEquals(1, g.selectedBuilding);
        assertEquals(2, g.playState);
        assertTrue(g.panelShown[2]);
        deselect(g);
    }

    /** Key 3 shows the whole map; FIRE returns to play. Key 0 shows the help pages; back returns. */
    @Test
    public void overviewAndHelpPages() {
        GameCanvas g = Emu.stage0();
        Emu.key(g, 51);
        assertEquals(19, g.screen);
        assertEquals(0, g.screenState);
        Emu.fire(g);
        assertEquals(28, g.screen);
        assertEquals(1, g.screenState);
        Emu.key(g, 48);
        assertEquals(25, g.screen);
        Emu.fire(g);
        assertEquals(1, g.menuItem);
        Emu.key(g, -7);
        assertEquals(28, g.screen);
        assertEquals(1, g.screenState);
    }

    /** The right soft key opens the pause menu with its items; resume returns to play. */
    @Test
    public void pauseMenuAndResume() {
        GameCanvas g = Emu.stage0();
        Emu.key(g, -7);
        assertEquals(11, g.screen);
        assertEquals(4, g.menuItemCount);
        assertEquals(6, Emu.event(g));
        Emu.fire(g);
        assertEquals(28, g.screen);
        assertEquals(1, g.screenState);
    }
}
