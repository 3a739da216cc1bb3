import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Objectives and the end of a stage: results, the next stage, a retry, the ending; the cheats. */
public class EndTest {

    /** Side `side` loses every person and building, through the game's own deaths and razing. */
    private static void wipe(GameCanvas g, int side) {
        for (int u = side * 50 + 1; u <= side * 50 + 50; u++) {
            if (g.world[1919 + u] > 0) {
                g.killUnit((byte) u);
            }
        }
        for (int b = side * 30 + 1; b <= side * 30 + 30; b++) {
            if (g.world[8505 + b] > 0) {
                g.removeBuilding(b, false);
            }
        }
    }

    /** Stage 0's objective (food to 100, here by the +100 cheat) opens the rest of the map: stage 1 with its rival. */
    @Test
    public void stage0sObjectiveOpensTheRestOfTheMap() {
        final GameCanvas g = Emu.newStage0();
        assertEquals(1, g.data.objective);
        int food = g.sideStats[0][0];
        Emu.cheat(g, 118);
        assertEquals(food + 100, g.sideStats[0][0]);
        Emu.screen(g, 17, 60000);
        Emu.fire(g);
        Emu.play(g, 60000);
        assertEquals(1, g.stage);
        assertEquals(60, g.mapWidth);
        assertEquals(2, g.data.objective);
        assertTrue(g.world[1919 + 51] > 0);
    }

    /** Won by the cheat: the results show the counts, then the next stage's briefing opens, its chapter unlocked. */
    @Test
    public void aWonStageShowsResultsThenTheNextBriefing() {
        final GameCanvas g = Emu.newStage0();
        Emu.cheat(g, 110);
        Emu.screen(g, 24, 60000);
        assertEquals(41, g.endTicks);
        assertEquals(51, g.messageId);
        assertEquals(g.sideStats[0][19], g.shownValues[77]);
        Emu.fire(g);
        assertEquals(15, g.screen);
        Emu.fire(g);
        Emu.screen(g, 18, 60000);
        assertEquals(2, g.stage);
        assertEquals(1, g.maxChapter);
        assertEquals(5, g.stageScreen);
    }

    /** A lost stage: results, then the retry question; yes plays the stage again. */
    @Test
    public void aLostStageOffersTheRetry() {
        final GameCanvas g = Emu.newStage0();
        wipe(g, 0);
        Emu.screen(g, 24, 60000);
        assertEquals(82, g.endTicks);
        assertEquals(52, g.messageId);
        Emu.fire(g);
        Emu.fire(g);
        assertEquals(16, g.screen);
        assertEquals(58, g.messageId);
        Emu.fire(g);
        Emu.screen(g, 18, 60000);
        assertEquals(0, g.stage);
    }

    /** Stage 5 won opens stage 6; winning it shows the ending, then the home menu. */
    @Test
    public void theLastStageWonShowsTheEnding() {
        final GameCanvas g = Emu.quit();
        Emu.cheat(g, 114);
        Emu.choose(g, 0);
        Emu.choose(g, 12);
        if (g.screen == 3) {
            Emu.choose(g, 10);
            Emu.fire(g);
        }
        Emu.fire(g);
        Emu.choose(g, 29);
        for (int i = 0; i < 6 && g.screenState != 1; i++) {
            Emu.fire(g);
        }
        Emu.play(g, 60000);
        Emu.speed(g, 20);
        assertEquals(5, g.stage);
        wipe(g, 1);
        Emu.screen(g, 17, 60000);
        Emu.fire(g);
        Emu.play(g, 60000);
        assertEquals(6, g.stage);
        Emu.cheat(g, 110);
        Emu.screen(g, 24, 60000);
        Emu.fire(g);
        Emu.fire(g);
        Emu.screen(g, 18, 60000);
        assertEquals(-1, g.gameTick);
        Emu.fire(g);
        Emu.screen(g, g.homeScreen, 60000);
    }

    /** A skirmish ends when a side has nothing left: won and lost each reach the results. */
    @Test
    public void skirmishesWonAndLostReachTheResults() {
        for (int loser = 1; loser >= 0; loser--) {
            final GameCanvas g = Emu.skirmish();
            wipe(g, loser);
            Emu.screen(g, 24, 60000);
            assertEquals(loser == 1 ? 51 : 52, g.messageId);
            Emu.fire(g);
            Emu.fire(g);
            if (g.screen == 16) {
                Emu.key(g, -7);
            }
        }
    }
}
