/*
 * Starts the MIDlet as its host does and follows it from the logos, loaded by then, through the
 * title in state 2 to the main menu, with menuMode 0 and the cursor on the first entry.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest {
    @Test
    public void hostStartsTheMidletThroughLogosAndTitleToTheMainMenu() {
        Game.start();
        assertNotNull(GameCanvas.logoA);
        Game.waitForState(2, 15000);
        Game.tapUntil(Game.FIRE, 3, 5000);
        assertEquals(0, GameCanvas.menuMode);
        assertEquals(0, GameCanvas.menuIndex);
    }
}
