/*
 * Drives each castle-room mini-game through the running game with the Game helper. enterLevel
 * walks the player onto a room's door tile, picks the entry, waits for the level's state and
 * intro, and checks its map number. Each test then forces one hit or miss and calls finish, which
 * plays the level out, checks the result screen and a positive score, and returns to the castle.
 * The tests run in name order on the game's shared static state, so each one starts where the one
 * before it left off.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Each mini-game from its castle room: its map, a hit and a miss counted, the result screen, back to the castle. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelsTest {
    @BeforeClass
    public static void toCastle() {
        Game.toCastle();
        // All five tests run at week 4; e_ recomputes the tiers from this week before it enters
        // the training room.
        GameCanvas.playerLevel = 4;
    }

    static void enterLevel(int col, int row, int state, int map) {
        // If the player already stands on the door tile, as after leaving the same room in the
        // test before, a step up moves off it so that walking back on triggers the entry again.
        if (Player2.tileX == col && Player2.tileY == row) {
            Game.step(Game.UP);
        }
        Game.walkTo(col, row, Game.FLOOR);
        // Entry 1 of the door's menu starts the level; state is the level's game state (8 vocal, 9
        // dance, 10 sports, 12 training below) and map its levelNum.
        Game.pickEntry(1);
        Game.waitForState(state, 5000);
        Game.waitForIntro();
        assertEquals(map, GameCanvas.levelNum);
    }

    static void finish() {
        Game.play();
        // State 14 is the result screen; tapping fire until state 4 leaves it for the castle.
        assertEquals(14, GameCanvas.gameState);
        assertTrue(GameCanvas.gameScore > 0);
        Game.tapUntil(Game.FIRE, 4, 5000);
        leaveRoomMenu();
    }

    /** Back in the castle the room's menu opens again; close it. */
    static void leaveRoomMenu() {
        Game.await("the room menu again", Game::menuOpen);
        // Soft-left closes the menu, and the await keeps the next test from acting while the
        // overlay is still up.
        Game.tap(Game.SOFT_LEFT);
        Game.await("the menu to close", () -> !GameCanvas.overlayOn);
    }

    static void askToExit() {
        // Soft-left during play pauses and opens the exit dialog; in that dialog soft-left resumes
        // and soft-right leaves the level, as test b checks.
        Game.tap(Game.SOFT_LEFT);
        Game.await("the exit question", () -> GameCanvas.paused && GameCanvas.dialogOpen);
    }

    @Test
    public void a_vocalCountsHitsAndPassedNotes() {
        enterLevel(0, 10, 8, 1);
        // Taps the note key on each poll until a note passes unhit, which counts as a tutorial
        // error; the hits before it make hitWindow positive.
        Game.waitFor("a passed 0 note", () -> {
            Game.hitNote();
            return GameCanvas.tutorialErrors > 0;
        }, 15000);
        assertTrue(LevelScene.hitWindow > 0);
        finish();
        assertEquals(LevelScene.remainingNotes, LevelScene.hitWindow);
    }

    @Test
    public void b_vocalExitDialogResumesOrLeaves() {
        enterLevel(0, 10, 8, 1);
        askToExit();
        Game.tap(Game.SOFT_LEFT);
        Game.await("the level to go on", () -> !GameCanvas.paused && !GameCanvas.dialogOpen);
        askToExit();
        Game.tap(Game.SOFT_RIGHT);
        Game.waitForState(4, 5000);
        leaveRoomMenu();

        // mid-series, leaving costs 5 points and goes to the main menu
        GameCanvas.retries = 2;
        // With retries at 2 the exit dialog also takes key 5; here the score of 1000 ends at 500.
        GameCanvas.score = 1000;
        enterLevel(0, 10, 8, 1);
        askToExit();
        Game.tap('5');
        // State 3 is the main menu, and exitPending stays set after this exit.
        Game.waitForState(3, 5000);
        assertEquals(500, GameCanvas.score);
        assertTrue(LevelScene.exitPending);
        // Retries go back to 0 before the popup closes, so the tests that follow are no longer
        // mid-series.
        GameCanvas.retries = 0;
        Game.tapUntil(Game.FIRE, 4, 5000);
        Game.closePopup();
    }

    @Test
    public void c_danceCountsAWrongMove() {
        enterLevel(12, 10, 9, 2);
        Game.await("the first move to copy", () -> !LevelScene.introMode && !LevelScene.selectionActive && !LevelScene.introPhase
                && GameCanvas.gameWorld.auxFlag >= 1 && GameCanvas.gameWorld.auxFlag <= 4);
        // Taps the key that does not match the shown move, '6' when auxFlag is 1 and '4'
        // otherwise, so exactly one miss is counted.
        Game.tap(GameCanvas.gameWorld.auxFlag == 1 ? '6' : '4');
        Game.await("the miss", () -> GameCanvas.tutorialErrors == 1);
        finish();
        assertEquals(LevelScene.maxNotes, LevelScene.streakTotal);
    }

    @Test
    public void d_sportsCountsAnObstacleHit() {
        enterLevel(12, 14, 10, 3);
        int obstacle = 0;
        // Scans tileFlags for the first cell flagged 30, the obstacle; the loop relies on the
        // sports map having one.
        while (GameCanvas.tileMap.tileFlags[obstacle] != 30) {
            obstacle++;
        }
        // Tile indices are row-major: with 13 columns, index 40 is column 1, row 3.
        int col = obstacle % TileMap.mapColumns, row = obstacle / TileMap.mapColumns;
        // Stands on the cell above the obstacle, then steps down into it; the bounce leaves the
        // player on row - 1.
        Game.walkTo(col, row - 1, Game.COLLECT_PASSABLE);
        Game.step(Game.DOWN);
        Game.await("the bounce", () -> GameCanvas.tutorialErrors == 1);
        assertEquals(row - 1, Player2.tileY);
        finish();
        assertEquals(LevelScene.totalNotes + LevelScene.slotCount, LevelScene.nextCheckTime);
    }

    @Test
    public void e_trainingEndsWithEveryBoxOnATarget() {
        // Recomputes the tiers from week 4 so the training room starts map 7.
        GameCanvas.updateTiers();
        enterLevel(0, 14, 12, 7);
        finish();
        assertEquals(LevelScene.bonusTotal, LevelScene.bonusHits);
    }
}
