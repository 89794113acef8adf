import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void hostStartsTheMidletThroughLogosAndTitleToTheMainMenu() {
        Game.start();
        Game.waitForState(2, 15000);
        Game.tap(Game.FIRE);
        Game.waitForState(3, 5000);
        assertEquals(0, GameCanvas.menuMode);
    }
}
