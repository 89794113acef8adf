/*
 * Runs the two series rooms. playSeries walks to a room's door and plays its three tests in turn:
 * sports (state 10), vocal (8) and dance (9). playNextTest confirms dialogs until the state leaves
 * the castle's 4, then plays to the result state 14. The three scores must be added to the running
 * score and the week's slot filled for each skill before the final result closes the series; b_
 * starts where a_ leaves the player.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The trial and prime series: sports, vocal and dance in turn, banked, then the final result. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SeriesTest {
    @BeforeClass
    public static void toCastle() {
        Game.toCastle();
    }

    /** Confirms the series dialogs until the next test starts, then plays it. */
    static int playNextTest() {
        Game.waitFor("the next test", () -> {
            if (GameCanvas.dialogOpen) {
                Game.tap(Game.FIRE);
            }
            return GameCanvas.gameState != 4;
        }, 10000);
        int state = GameCanvas.gameState;
        Game.waitForIntro();
        Game.play();
        Game.waitForState(14, 5000);
        return state;
    }

    static void playSeries(int col, int row) {
        int before = GameCanvas.score;
        Game.walkTo(col, row, Game.FLOOR);
        assertEquals(10, playNextTest());
        // banked sums each test's gameScore; between tests the castle shows dialogs only, flagged
        // by dialogOnly.
        int banked = GameCanvas.gameScore;
        Game.tapUntil(Game.FIRE, 4, 5000);
        assertTrue(GameCanvas.dialogOnly);
        assertEquals(8, playNextTest());
        banked += GameCanvas.gameScore;
        Game.tapUntil(Game.FIRE, 4, 5000);
        assertEquals(9, playNextTest());
        banked += GameCanvas.gameScore;
        assertEquals(before + banked, GameCanvas.score);
        int week = GameCanvas.playerLevel;
        // skillScores holds three blocks of ten, one per skill, each indexed by week - 1.
        assertTrue(GameCanvas.skillScores[week - 1] > 0 && GameCanvas.skillScores[10 + week - 1] > 0 && GameCanvas.skillScores[20 + week - 1] > 0);
        Game.tapFor("the final result", Game.FIRE, () -> GameCanvas.finalStep == 1 && GameCanvas.dialogLines[0].startsWith("\u7ed3\u679c"));
        Game.tapUntil(Game.FIRE, 4, 8000);
        assertTrue(!GameCanvas.dialogOnly && !GameCanvas.playTrial && !GameCanvas.playPrime);
    }

    @Test
    public void a_trialRunsItsThreeTestsForAnUnlockedCharacter() {
        // Flag 1 unlocks the character the trial needs.
        GameCanvas.unlockFlags = 1;
        playSeries(6, 1);
        // Each finished series uses up one of its count: retries for the trial, passes for the
        // prime.
        assertEquals(GameCanvas.maxRetries - 1, GameCanvas.retries);
    }

    @Test
    public void b_primeRunsItsThreeTests() {
        // Steps off the tile where a_ left the player before walking to the prime room.
        Game.step(Game.DOWN);
        playSeries(9, 1);
        assertEquals(GameCanvas.maxPasses - 1, GameCanvas.passes);
    }
}
