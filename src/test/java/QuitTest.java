/*
 * Quits from the main menu: soft-left selects quit, fire asks in menuMode 6, soft-left cancels,
 * and fire twice confirms. Save byte 5 is set to 9 first, so the assert shows the quit wrote the
 * selected character back before the loop stopped.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class QuitTest {
    @Test
    public void quitAsksThenSavesAndEndsTheMidlet() {
        Game.toMenu();
        Game.tap(Game.SOFT_LEFT);
        Game.tap(Game.FIRE);
        Game.await("the question", () -> GameCanvas.menuMode == 6 && GameCanvas.dialogOpen);
        Game.tap(Game.SOFT_LEFT);
        Game.await("the menu", () -> GameCanvas.menuMode == 0 && !GameCanvas.dialogOpen);
        Game.tap(Game.FIRE);
        Game.await("the question", () -> GameCanvas.menuMode == 6);
        ObjectIds.saveData[5] = 9;
        Game.tap(Game.FIRE);
        Game.awaitLoopStopped();
        assertEquals(GameCanvas.selectedChar, ObjectIds.saveData[5]);
    }
}
