/*
 * Checks hiding and showing the canvas. During the logos, state 1, a hide and show pair leaves a
 * user pause that a fire tap clears. In the castle the Player2 clock stays still while hidden and
 * after showing again, and only a key tap lets it run.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class PauseTest {
    @Test
    public void hiddenGameStopsItsClockAndResumesOnAKey() {
        Game.start();
        assertEquals(1, GameCanvas.gameState);
        StarAc.game.hideNotify();
        StarAc.game.showNotify();
        // Paints one frame to an offscreen image so the drawing code runs while the pause is up.
        StarAc.game.paint(Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight).getGraphics());
        Game.tapFor("the logos to resume", Game.FIRE, () -> !GameCanvas.pausedByUser);
        Game.toCastle();
        StarAc.game.hideNotify();
        long clock = Player2.currentTime;
        Game.sleep(300);
        assertEquals(clock, Player2.currentTime);
        StarAc.game.showNotify();
        Game.sleep(300);
        assertEquals(clock, Player2.currentTime);
        Game.tap(Game.FIRE);
        Game.await("the clock to run", () -> Player2.currentTime > clock);
    }
}
