/*
 * Runs the save path end to end. From the castle the player walks to the exit tile (1, 1),
 * confirms the return to the menu and quits, which writes the save. The statics are then changed,
 * and a new GameCanvas is built on the same MIDlet and Display. Its constructor must read back
 * score 1234, week 1, character 0 and that character's name.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class SaveTest {
    @Test
    public void progressIsWrittenAndReadBackByANewCanvas() {
        Game.toCastle();
        StarAc midlet = (StarAc) MIDletBridge.getCurrentMIDlet();
        Display display = Display.getDisplay(midlet);
        GameCanvas.score = 1234;
        Game.walkTo(1, 1, Game.FLOOR);
        Game.await("the exit question", () -> GameCanvas.returnToMenu && GameCanvas.dialogOpen);
        Game.tapUntil(Game.FIRE, 3, 5000);
        Game.tap(Game.SOFT_LEFT);
        Game.tapFor("the quit question", Game.FIRE, () -> GameCanvas.menuMode == 6);
        Game.tap(Game.FIRE);
        GameCanvas.score = 0;
        GameCanvas.playerLevel = 0;
        GameCanvas.selectedChar = 3;
        GameCanvas restarted = new GameCanvas(midlet, display);
        assertNotSame(StarAc.game, restarted);
        assertEquals(1234, GameCanvas.score);
        assertEquals(1, GameCanvas.playerLevel);
        assertEquals(0, GameCanvas.selectedChar);
        assertEquals("\u679c\u679c", GameCanvas.playerName);
    }
}
