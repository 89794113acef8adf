/*
 * Puts the player in the castle at week 2 with 5000 points, then drives the jury menu in name
 * order: two code entries that must fail without changing the week, and a character change whose
 * cost is checked against the score and the save data.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The jury room's menu: finishing the week through the code entry, and changing character. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JuryTest {
    static final String FAILURE = "\u5206\u6570\u4e0d\u5bf9";

    @BeforeClass
    public static void toJury() {
        Game.toCastle();
        GameCanvas.playerLevel = 2;
        GameCanvas.score = 5000;
    }

    static void openJuryEntry(int entry) {
        // Steps off the jury cell first when already on it, since only walking onto the cell opens
        // its text and menu.
        if (Player2.tileX == 6 && Player2.tileY == 7) {
            Game.step(Game.UP);
        }
        Game.walkTo(6, 7, Game.FLOOR);
        Game.closePopup();
        Game.pickEntry(entry);
    }

    static void enterCode(String digits) {
        openJuryEntry(1);
        // Fire moves through promptStep 2 and 3 into the code entry; digits are tapped as
        // characters, and the typed text with dashes removed must equal them before soft right
        // confirms.
        Game.tapFor("the week question", Game.FIRE, () -> GameCanvas.promptStep == 2);
        Game.tapFor("the code question", Game.FIRE, () -> GameCanvas.promptStep == 3 && GameCanvas.messageShown);
        Game.tapFor("the code entry", Game.FIRE, () -> ObjectIds.codeEntryActive);
        for (char digit : digits.toCharArray()) {
            Game.tap(digit);
        }
        Game.await("the typed code", () -> new String(ObjectIds.enteredCode).replace("-", "").equals(digits));
        Game.tap(Game.SOFT_RIGHT);
        Game.await("the failure text", () -> GameCanvas.popupOpen && GameCanvas.wrappedLines[0].startsWith(FAILURE));
        // A rejected code resets promptStep to 0 and leaves the level at 2.
        assertEquals(0, GameCanvas.promptStep);
        assertEquals(2, GameCanvas.playerLevel);
        Game.closePopup();
    }

    @Test
    public void a_codeEntryRejectsAMistypedCode() {
        enterCode("123456789012");
    }

    @Test
    public void b_codeEntryRejectsThePlaceholder() {
        enterCode("000000000000");
    }

    @Test
    public void c_changingCharacterCostsTwentyPoints() {
        openJuryEntry(2);
        Game.waitForState(13, 5000);
        Game.tap(Game.RIGHT);
        Game.await("the next character", () -> GameCanvas.cursorChar == 1);
        Game.tapFor("the cost question", Game.FIRE, () -> GameCanvas.dialogOpen);
        assertTrue(String.join("", GameCanvas.wrappedLines).contains("20\u5206"));
        Game.tapUntil(Game.FIRE, 4, 5000);
        // The score falls from the 5000 set before the class to 3000, the new character is 1, and
        // save byte 5 holds it.
        assertEquals(3000, GameCanvas.score);
        assertEquals(1, GameCanvas.selectedChar);
        assertEquals(1, ObjectIds.saveData[5]);
    }
}
