import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class CmdCaptureTest {

    /** A GameCanvas with the tables the capture reads, in the sizes the game allocates. */
    private static GameCanvas board() {
        GameCanvas s = new GameCanvas(Emu.boot());
        s.world = new byte[9983];
        s.grid = new byte[112][112];
        s.sideStats = new short[2][26];
        s.buildingOrders = new byte[2][5][30];
        s.groups = new byte[5][50];
        s.hutJobs = new byte[2][10][12];
        s.workSites = new byte[4][30];
        s.spotMarks = new byte[2][5][5];
        s.data = new GameData();
        s.data.sites = new byte[2][10];
        s.data.upgrades = new byte[3][20];
        return s;
    }

    /** Side 0's unit 7, a cell, a stock and a toggle changed on `local`, captured from a fresh baseline. */
    private static String change(GameCanvas local) {
        CmdCapture.reset();
        assertNull(CmdCapture.captureAndRevert(local));
        local.world[101 + 7] = 42;
        local.grid[3][4] = 7;
        local.sideStats[0][2] = 300;
        local.callToArmsOn = true;
        return CmdCapture.captureAndRevert(local);
    }

    /** A change on one side is captured and reverted there, and takes effect when applied on the other. */
    @Test
    public void captureRevertsAndApplyReplays() {
        GameCanvas local = board();
        GameCanvas remote = board();
        String delta = change(local);
        assertEquals(0, local.world[101 + 7]);
        assertEquals(0, local.grid[3][4]);
        assertEquals(0, local.sideStats[0][2]);
        assertEquals(false, local.callToArmsOn);
        CmdCapture.apply(remote, 0, delta);
        assertEquals(42, remote.world[101 + 7]);
        assertEquals(7, remote.grid[3][4]);
        assertEquals(300, remote.sideStats[0][2]);
        assertEquals(true, remote.callToArmsOn);
        assertEquals(0, CmdCapture.rejected);
    }

    /** The ownership check refuses writes to the other side's units, cells, stocks and toggles, and to what each side keeps local. */
    @Test
    public void applyRefusesTheOtherSidesEntries() {
        GameCanvas local = board();
        GameCanvas remote = board();
        String delta = change(local);
        CmdCapture.apply(remote, 1, delta);
        assertEquals(0, remote.world[101 + 7]);
        assertEquals(0, remote.grid[3][4]);
        assertEquals(0, remote.sideStats[0][2]);
        assertEquals(false, remote.callToArmsOn);
        assertEquals(4, CmdCapture.rejected);
        CmdCapture.apply(remote, 1, "D_zz_");
        assertEquals(5, CmdCapture.rejected);
        // Side 0's own unit 1 and building 1 in the two ranges that each side keeps local.
        CmdCapture.apply(remote, 0, "D_" + Integer.toString(Lockstep.DRAW_LIST + 1, 36) + "_5_" + Integer.toString(Lockstep.RENDER_STATE + 1, 36) + "_5");
        assertEquals(0, remote.world[Lockstep.DRAW_LIST + 1]);
        assertEquals(0, remote.world[Lockstep.RENDER_STATE + 1]);
        assertEquals(7, CmdCapture.rejected);
    }
}
