import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Objectives and the end of a stage: results, the next stage, a retry, the ending; the cheats. */
public class EndTest {

    /** Side `side` loses every person and building, through the game's own deaths and razing. */
    private static void wipe(class_3 g, int side) {
        for (int u = side * 50 + 1; u <= side * 50 + 50; u++) {
            if (g.field_410[1919 + u] > 0) {
                g.method_328((byte) u);
            }
        }
        for (int b = side * 30 + 1; b <= side * 30 + 30; b++) {
            if (g.field_410[8505 + b] > 0) {
                g.method_336(b, false);
            }
        }
    }

    /** Stage 0's objective (food to 100, here by the +100 cheat) opens the rest of the map: stage 1 with its rival. */
    @Test
    public void stage0sObjectiveOpensTheRestOfTheMap() {
        final class_3 g = Emu.newStage0();
        assertEquals(1, g.field_271.objective);
        int food = g.field_409[0][0];
        Emu.cheat(g, 118);
        assertEquals(food + 100, g.field_409[0][0]);
        Emu.screen(g, 17, 60000);
        Emu.fire(g);
        Emu.play(g, 60000);
        assertEquals(1, g.field_339);
        assertEquals(60, g.field_399);
        assertEquals(2, g.field_271.objective);
        assertTrue(g.field_410[1919 + 51] > 0);
    }

    /** Won by the cheat: the results show the counts, then the next stage's briefing opens, its chapter unlocked. */
    @Test
    public void aWonStageShowsResultsThenTheNextBriefing() {
        final class_3 g = Emu.newStage0();
        Emu.cheat(g, 110);
        Emu.screen(g, 24, 60000);
        assertEquals(41, g.field_343);
        assertEquals(51, g.field_329);
        assertEquals(g.field_409[0][19], g.field_491[77]);
        Emu.fire(g);
        assertEquals(15, g.field_435);
        Emu.fire(g);
        Emu.screen(g, 18, 60000);
        assertEquals(2, g.field_339);
        assertEquals(1, g.field_340);
        assertEquals(5, g.field_443);
    }

    /** A lost stage: results, then the retry question; yes plays the stage again. */
    @Test
    public void aLostStageOffersTheRetry() {
        final class_3 g = Emu.newStage0();
        wipe(g, 0);
        Emu.screen(g, 24, 60000);
        assertEquals(82, g.field_343);
        assertEquals(52, g.field_329);
        Emu.fire(g);
        Emu.fire(g);
        assertEquals(16, g.field_435);
        assertEquals(58, g.field_329);
        Emu.fire(g);
        Emu.screen(g, 18, 60000);
        assertEquals(0, g.field_339);
    }

    /** Stage 5 won opens stage 6; winning it shows the ending, then the home menu. */
    @Test
    public void theLastStageWonShowsTheEnding() {
        final class_3 g = Emu.quit();
        Emu.cheat(g, 114);
        Emu.choose(g, 0);
        Emu.choose(g, 12);
        if (g.field_435 == 3) {
            Emu.choose(g, 10);
            Emu.fire(g);
        }
        Emu.fire(g);
        Emu.choose(g, 29);
        for (int i = 0; i < 6 && g.field_344 != 1; i++) {
            Emu.fire(g);
        }
        Emu.play(g, 60000);
        Emu.speed(g, 20);
        assertEquals(5, g.field_339);
        wipe(g, 1);
        Emu.screen(g, 17, 60000);
        Emu.fire(g);
        Emu.play(g, 60000);
        assertEquals(6, g.field_339);
        Emu.cheat(g, 110);
        Emu.screen(g, 24, 60000);
        Emu.fire(g);
        Emu.fire(g);
        Emu.screen(g, 18, 60000);
        assertEquals(-1, g.field_274);
        Emu.fire(g);
        Emu.screen(g, g.field_442, 60000);
    }

    /** A skirmish ends when a side has nothing left: won and lost each reach the results. */
    @Test
    public void skirmishesWonAndLostReachTheResults() {
        for (int loser = 1; loser >= 0; loser--) {
            final class_3 g = Emu.skirmish();
            wipe(g, loser);
            Emu.screen(g, 24, 60000);
            assertEquals(loser == 1 ? 51 : 52, g.field_329);
            Emu.fire(g);
            Emu.fire(g);
            if (g.field_435 == 16) {
                Emu.key(g, -7);
            }
        }
    }
}
