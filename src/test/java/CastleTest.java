import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Walking onto each room's cell of the castle opens that room. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CastleTest {
    @BeforeClass
    public static void toCastle() {
        Game.toCastle();
    }

    /**
     * Waits until the menu has slid fully open with the expected pendingScreen, checks its title
     * and entry count, and closes it with soft left before the next room.
     */
    static void openRoomMenu(int col, int row, int screen, String title, int entries) {
        Game.walkTo(col, row, Game.FLOOR);
        Game.await("the room menu", () -> Game.menuOpen() && GameCanvas.pendingScreen == screen);
        assertEquals(title, GameCanvas.titleB);
        assertEquals(entries, GameCanvas.menuItems.length);
        Game.tap(Game.SOFT_LEFT);
        Game.await("the menu to close", () -> !GameCanvas.overlayOn);
    }

    @Test
    public void a_vocalDanceAndSportsRoomsOfferTheirLevels() {
        openRoomMenu(0, 10, 20, "\u58f0\u4e50\u8bad\u7ec3", 4);
        openRoomMenu(12, 10, 21, "\u821e\u8e48\u7ec3\u4e60", 4);
        openRoomMenu(12, 14, 22, "\u8fd0\u52a8\u573a", 4);
    }

    @Test
    public void b_trainingRoomOpensFromWeekFour() {
        // Below week four the room shows a text instead; stepping up leaves the cell so the next
        // walkTo enters it again, and the level is raised to 4 and restored to 1 around that
        // second visit.
        Game.walkTo(0, 14, Game.FLOOR);
        Game.await("the closed-room text", () -> GameCanvas.popupOpen && GameCanvas.wrappedLines[0].startsWith("\u8bad\u7ec3\u5ba4"));
        Game.closePopup();
        Game.step(Game.UP);
        GameCanvas.playerLevel = 4;
        GameCanvas.updateTiers();
        openRoomMenu(0, 14, 24, "\u8bad\u7ec3\u5ba4", 4);
        GameCanvas.playerLevel = 1;
        GameCanvas.updateTiers();
    }

    @Test
    public void c_trialRoomTurnsAwayALeftCharacterAndAsksAnUnlockedOne() {
        // With unlockFlags 0 the room answers with a text that begins with the player's name;
        // after stepping off, unlockFlags 1 brings the trial question, which soft left declines,
        // and the flags go back to 0.
        Game.walkTo(6, 1, Game.FLOOR);
        Game.await("the left text", () -> GameCanvas.messageShown && GameCanvas.wrappedLines[0].startsWith(GameCanvas.playerName));
        Game.tap(Game.FIRE);
        Game.step(Game.DOWN);
        GameCanvas.unlockFlags = 1;
        Game.walkTo(6, 1, Game.FLOOR);
        Game.await("the trial question", () -> GameCanvas.playTrial && GameCanvas.dialogOpen);
        Game.tap(Game.SOFT_LEFT);
        Game.await("the trial to close", () -> !GameCanvas.playTrial && !GameCanvas.dialogOpen);
        GameCanvas.unlockFlags = 0;
    }

    @Test
    public void d_primeRoomOffersTheBonusSeries() {
        Game.walkTo(9, 1, Game.FLOOR);
        Game.await("the prime question", () -> GameCanvas.playPrime && GameCanvas.dialogOpen);
        Game.tap(Game.SOFT_LEFT);
        Game.await("the prime to close", () -> !GameCanvas.playPrime && !GameCanvas.dialogOpen);
    }

    @Test
    public void e_juryRoomShowsTheScoreThenItsMenu() {
        // The jury shows a popup first, then a five-entry menu, whose entry 4 closes it.
        Game.walkTo(6, 7, Game.FLOOR);
        Game.await("the jury text", () -> GameCanvas.popupOpen);
        Game.closePopup();
        Game.await("the jury menu", () -> Game.menuOpen() && GameCanvas.pendingScreen == 25);
        assertEquals(5, GameCanvas.menuItems.length);
        Game.pickEntry(4);
        Game.await("the menu to close", () -> !GameCanvas.overlayOn);
    }

    @Test
    public void f_exitAsksThenLeavesForTheMenu() {
        // Confirming the exit leads to game state 3 and records the exit cell (1,1) as the saved
        // castle tile.
        Game.walkTo(1, 1, Game.FLOOR);
        Game.await("the exit question", () -> GameCanvas.returnToMenu && GameCanvas.dialogOpen);
        Game.tapUntil(Game.FIRE, 3, 5000);
        assertTrue(LevelScene.savedTileX == 1 && LevelScene.savedTileY == 1);
    }
}
