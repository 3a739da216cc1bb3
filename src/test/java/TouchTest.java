import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Touch and mouse in play, on the 640x480 screen that shows the 320x240 picture twice as large. */
public class TouchTest {

    /** A tap on an own unit selects it, also near its cell's left edge after a pan of less than a cell; a tap on a free cell then sends it there. */
    @Test
    public void tapsSelectAndSend() {
        final GameCanvas g = Emu.newStage0();
        int x = g.world[2];
        int y = g.world[101 + 2];
        int[] p = Emu.cell(g, x, y);
        // A drag of 20 of the picture's pixels pans less than a cell: the map stays where it is.
        g.pointerPressed(p[0] * 2, p[1] * 2);
        g.pointerDragged(p[0] * 2 - 40, p[1] * 2);
        g.pointerReleased(p[0] * 2 - 40, p[1] * 2);
        Emu.ticks(g, 2);
        p = Emu.cell(g, x, y);
        Emu.tap(g, p[0] - 9, p[1]);
        assertEquals(2, g.selectedUnit);
        assertEquals(1, g.playState);
        p = Emu.cell(g, x + 2, y + 3);
        Emu.tap(g, p[0], p[1]);
        assertEquals(2, g.world[6161 + 2]);
        assertEquals(x + 2, g.world[3131 + 2]);
        assertEquals(y + 3, g.world[3232 + 2]);
    }

    /** A quick drag pans the map; held still first, a drag draws a box that selects the units in it. */
    @Test
    public void dragsPanOrSelectABox() throws Exception {
        final GameCanvas g = Emu.newStage0();
        int camera = g.cameraX;
        int[] p = Emu.cell(g, g.world[1] + 3, g.world[101 + 1] + 3);
        g.pointerPressed(p[0] * 2, p[1] * 2);
        Emu.ticks(g, 1);
        g.pointerDragged(p[0] * 2 - 30, p[1] * 2);
        g.pointerDragged(p[0] * 2 - 90, p[1] * 2);
        g.pointerReleased(p[0] * 2 - 90, p[1] * 2);
        Emu.ticks(g, 3);
        assertTrue(g.cameraX > camera);
        int[] a = Emu.cell(g, g.world[1] - 1, g.world[101 + 1] - 1);
        int[] b = Emu.cell(g, g.world[3] + 1, g.world[101 + 3] + 1);
        g.pointerPressed(a[0] * 2, a[1] * 2);
        Thread.sleep(400);
        g.pointerDragged(a[0] * 2 + 20, a[1] * 2 + 20);
        Emu.ticks(g, 2);
        g.pointerDragged(b[0] * 2, b[1] * 2);
        Emu.ticks(g, 2);
        g.pointerReleased(b[0] * 2, b[1] * 2);
        Emu.ticks(g, 6);
        assertEquals(4, g.activeGroup);
        assertTrue(g.groups[4][2] != 0);
    }

    /** A long touch on the map opens the command list; the right mouse button drags the map and the wheel pans it. */
    @Test
    public void longPressCommandsAndMousePans() throws Exception {
        final GameCanvas g = Emu.newStage0();
        int[] p = Emu.cell(g, g.world[1] + 3, g.world[101 + 1] + 2);
        g.pointerPressed(p[0] * 2, p[1] * 2);
        Thread.sleep(700);
        Emu.ticks(g, 3);
        g.pointerReleased(p[0] * 2, p[1] * 2);
        Emu.ticks(g, 4);
        assertEquals(2, g.playState);
        Emu.key(g, -7);
        int row = g.cameraY;
        // pointerFrom(source, type, x, y): press, drag, release of the right button (source 2).
        g.pointerFrom(2, 0, p[0] * 2, p[1] * 2);
        g.pointerFrom(2, 1, p[0] * 2, p[1] * 2 - 40);
        g.pointerFrom(2, 2, p[0] * 2, p[1] * 2 - 40);
        Emu.ticks(g, 3);
        assertTrue(g.cameraY > row);
        int col = g.cameraX;
        g.wheelScroll(-1, 0);
        Emu.ticks(g, 3);
        assertEquals(col - 1, g.cameraX);
    }
}
