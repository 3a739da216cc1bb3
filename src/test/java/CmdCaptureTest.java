import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class CmdCaptureTest {

    /** A class_3 with the tables the capture reads, in the sizes the game allocates. */
    private static class_3 board() {
        class_3 s = new class_3(Emu.boot());
        s.field_410 = new byte[9983];
        s.field_406 = new byte[112][112];
        s.field_409 = new short[2][26];
        s.field_421 = new byte[2][5][30];
        s.field_369 = new byte[5][50];
        s.field_419 = new byte[2][10][12];
        s.field_420 = new byte[4][30];
        s.field_422 = new byte[2][5][5];
        s.field_271 = new GameData();
        s.field_271.sites = new byte[2][10];
        s.field_271.upgrades = new byte[3][20];
        return s;
    }

    /** Side 0's unit 7, a cell, a stock and a toggle changed on `local`, captured from a fresh baseline. */
    private static String change(class_3 local) {
        CmdCapture.reset();
        assertNull(CmdCapture.captureAndRevert(local));
        local.field_410[101 + 7] = 42;
        local.field_406[3][4] = 7;
        local.field_409[0][2] = 300;
        local.field_535 = true;
        return CmdCapture.captureAndRevert(local);
    }

    /** A change on one side is captured and reverted there, and takes effect when applied on the other. */
    @Test
    public void captureRevertsAndApplyReplays() {
        class_3 local = board();
        class_3 remote = board();
        String delta = change(local);
        assertEquals(0, local.field_410[101 + 7]);
        assertEquals(0, local.field_406[3][4]);
        assertEquals(0, local.field_409[0][2]);
        assertEquals(false, local.field_535);
        CmdCapture.apply(remote, 0, delta);
        assertEquals(42, remote.field_410[101 + 7]);
        assertEquals(7, remote.field_406[3][4]);
        assertEquals(300, remote.field_409[0][2]);
        assertEquals(true, remote.field_535);
        assertEquals(0, CmdCapture.rejected);
    }

    /** The ownership check refuses writes to the other side's units, cells, stocks and toggles, and to what each side keeps local. */
    @Test
    public void applyRefusesTheOtherSidesEntries() {
        class_3 local = board();
        class_3 remote = board();
        String delta = change(local);
        CmdCapture.apply(remote, 1, delta);
        assertEquals(0, remote.field_410[101 + 7]);
        assertEquals(0, remote.field_406[3][4]);
        assertEquals(0, remote.field_409[0][2]);
        assertEquals(false, remote.field_535);
        assertEquals(4, CmdCapture.rejected);
        CmdCapture.apply(remote, 1, "D_zz_");
        assertEquals(5, CmdCapture.rejected);
        // Side 0's own unit 1 and building 1 in the two ranges that each side keeps local.
        CmdCapture.apply(remote, 0, "D_" + Integer.toString(Lockstep.DRAW_LIST + 1, 36) + "_5_" + Integer.toString(Lockstep.RENDER_STATE + 1, 36) + "_5");
        assertEquals(0, remote.field_410[Lockstep.DRAW_LIST + 1]);
        assertEquals(0, remote.field_410[Lockstep.RENDER_STATE + 1]);
        assertEquals(7, CmdCapture.rejected);
    }
}
