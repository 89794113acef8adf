/*
 * Walks the main menu from the menu itself. choose moves the cursor with up or down taps, at most
 * ten, until menuIndex matches, then presses fire. Each test opens one entry, checks the screen it
 * reaches by state, menuMode or flags, and returns to the menu. Tests run in name order on shared
 * static state: g_ resets the save so that h_ starts a new game at the character choice, and h_
 * ends with the castle open.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The main menu's seven entries, each from the menu and back to it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {
    @BeforeClass
    public static void toMenu() {
        Game.toMenu();
    }

    static void choose(int index) {
        // The ten-tap bound stops the loop if the cursor never reaches index; the await that
        // follows in each test then fails instead of hanging.
        for (int i = 0; i < 10 && GameCanvas.menuIndex != index; i++) {
            Game.tap(GameCanvas.menuIndex < index ? Game.DOWN : Game.UP);
        }
        Game.tap(Game.FIRE);
    }

    @Test
    public void a_listsItsSevenEntriesAndSoftLeftJumpsToQuit() {
        assertEquals(7, ObjectIds.mainMenuItems.length);
        // Soft-left moves the cursor to the last entry, index 6, without choosing it.
        Game.tap(Game.SOFT_LEFT);
        Game.await("quit selected", () -> GameCanvas.menuIndex == 6);
    }

    @Test
    public void b_scoresOpenTheWeekTableAndReturn() {
        choose(1);
        Game.waitForState(13, 5000);
        // Scores and character info both reach state 13; pendingAction tells which screen it
        // shows: 3 for the week table, 0 for character info, 2 for the character choice in g_.
        assertEquals(3, GameCanvas.pendingAction);
        Game.tapUntil(Game.FIRE, 3, 5000);
    }

    @Test
    public void c_characterInfoShowsTheCharacterAndReturns() {
        choose(2);
        Game.waitForState(13, 5000);
        assertEquals(0, GameCanvas.pendingAction);
        // Waits until the first character's name is shown and its text lines are filled.
        Game.await("the first character", () -> GameCanvas.playerName == "\u679c\u679c" && GameCanvas.dialogLines.length > 0);
        Game.tap(Game.RIGHT);
        Game.await("the next character", () -> GameCanvas.playerName == "\u6930\u9732");
        Game.tapUntil(Game.FIRE, 3, 5000);
    }

    @Test
    public void d_helpShowsTheKeysAndTheIntroThenGoesBack() {
        choose(3);
        Game.await("the help menu", () -> GameCanvas.menuMode == 3);
        Game.tap(Game.FIRE);
        // menuMode 12 is the key page; its first wrapped line must begin with the expected key
        // text.
        Game.await("the keys", () -> GameCanvas.menuMode == 12 && GameCanvas.wrappedLines[0].startsWith("\u6570\u5b57\u952e4"));
        Game.tap(Game.FIRE);
        Game.await("the help menu", () -> GameCanvas.menuMode == 3);
        // Down moves to the second help entry, the game intro in menuMode 13; fire and soft-left
        // then lead back to the menu.
        Game.tap(Game.DOWN);
        Game.tap(Game.FIRE);
        Game.await("the game intro", () -> GameCanvas.menuMode == 13);
        Game.tap(Game.FIRE);
        Game.tap(Game.SOFT_LEFT);
        Game.await("the main menu", () -> GameCanvas.menuMode == 0);
    }

    @Test
    public void e_aboutShowsThePublisherAndCloses() {
        choose(5);
        Game.await("the about text", () -> GameCanvas.menuMode == 5 && GameCanvas.messageShown);
        Game.tap(Game.FIRE);
        Game.await("the main menu", () -> GameCanvas.menuMode == 0 && !GameCanvas.messageShown);
    }

    @Test
    public void f_musicToggleIsSavedAndReadBackOnStart() {
        choose(4);
        Game.await("the options", () -> GameCanvas.menuMode == 4);
        boolean before = GameCanvas.musicEnabled;
        Game.tap(Game.DOWN);
        Game.tap(Game.FIRE);
        // The toggle is the second option; the await checks both the flag and save byte 8 flipping
        // between 0 and 1.
        Game.await("the saved toggle", () -> GameCanvas.musicEnabled != before && ObjectIds.saveData[8] == (before ? 0 : 1));
        // Restoring the old flag in memory and then reloading proves loadSaveFile reads the
        // flipped value back from save byte 8.
        GameCanvas.musicEnabled = before;
        GameCanvas.loadSaveFile();
        assertEquals(!before, GameCanvas.musicEnabled);
        // A second fire flips it back, so later tests see the option as it was.
        Game.tap(Game.FIRE);
        Game.await("the toggle back", () -> GameCanvas.musicEnabled == before && ObjectIds.saveData[8] == (before ? 1 : 0));
        Game.tap(Game.SOFT_LEFT);
        Game.await("the main menu", () -> GameCanvas.menuMode == 0);
    }

    @Test
    public void g_resetAsksFirstThenStartsOverAtCharacterChoice() {
        // Writes a week-3 save with a score and a skill score, so the reset has values to clear.
        GameCanvas.setLevel(3);
        GameCanvas.score = 4200;
        GameCanvas.skillScores[0] = 900;
        GameCanvas.writeSave();
        choose(4);
        Game.await("the options", () -> GameCanvas.menuMode == 4);
        Game.tap(Game.FIRE);
        Game.await("the question", () -> GameCanvas.menuMode == 14);
        // Soft-left at the question cancels, and the week stays 3.
        Game.tap(Game.SOFT_LEFT);
        Game.await("the options", () -> GameCanvas.menuMode == 4);
        assertEquals(3, GameCanvas.playerLevel);
        Game.tap(Game.FIRE);
        Game.await("the question", () -> GameCanvas.menuMode == 14);
        // Fire confirms; the week, the score and all 30 skill scores go to zero.
        Game.tap(Game.FIRE);
        Game.await("the reset", () -> GameCanvas.playerLevel == 0);
        assertEquals(0, GameCanvas.score);
        assertArrayEquals(new int[30], GameCanvas.skillScores);
        // Reading the save store again shows byte 4, the week, was written as 0 too.
        ObjectIds.loadSave();
        assertEquals(0, ObjectIds.saveData[4]);
        Game.tap(Game.SOFT_LEFT);
        Game.await("the main menu", () -> GameCanvas.menuMode == 0);
        choose(0);
        Game.waitForState(13, 5000);
        // At week 0, starting a game opens the character choice, pendingAction 2.
        assertEquals(2, GameCanvas.pendingAction);
    }

    @Test
    public void h_startGameChoosesACharacterAtFirstThenOpensTheCastle() {
        // Continues from g_, where the character choice opened with its welcome text.
        Game.await("the welcome text", () -> GameCanvas.messageShown);
        Game.tap(Game.FIRE);
        // Right moves to character 1; fire until state 4 confirms it and opens week 1 in the
        // castle on map 0, with the player at (6, 12).
        Game.tap(Game.RIGHT);
        Game.await("the next character", () -> GameCanvas.cursorChar == 1);
        Game.tapUntil(Game.FIRE, 4, 5000);
        assertEquals(1, GameCanvas.selectedChar);
        assertEquals(1, GameCanvas.playerLevel);
        assertEquals(0, GameCanvas.levelNum);
        assertEquals(6, Player2.tileX);
        assertEquals(12, Player2.tileY);
        Game.closePopup();
        // Soft-left and fire until state 3 return to the main menu; choosing entry 0 again now
        // goes straight to the castle, state 4, as a character is chosen.
        Game.tap(Game.SOFT_LEFT);
        Game.tapUntil(Game.FIRE, 3, 5000);
        choose(0);
        Game.waitForState(4, 5000);
        assertTrue(GameCanvas.tileMap != null);
    }
}
