import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PauseTest {
    @Test
    public void hiddenGameStopsItsClockAndResumesOnAKey() {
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
