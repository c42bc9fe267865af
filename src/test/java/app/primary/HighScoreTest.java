/*
 * Checks the starting high-score table, then forces a win on day 48 in the same way as
 * ContinueTest and follows the ending into name entry. The name is typed by multi-tap on digit
 * keys; RIGHT closes a letter early and the right soft key deletes. The score 4500 is expected at
 * place 5, pushing the old tenth row out, and both the name and the table are read back from their
 * records.
 */
package app.primary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

import support.Host;

/**
 * Jobs 10 and 6: the high-score table; winning day 48 completes the game (the ending story), and its
 * score enters the table after the name is typed by multi-tap, with a delete.
 */
public class HighScoreTest {
    static final int ENDING = 0x446688, LAST_PICTURE = 0x668844, NAME_BOX = 0xFFFF77;

    /** Row r of the table shown, as "place. name score". */
    static String row(int r) throws Exception {
        // Joins row r's text and value with a space; for example, "5. BI" and "4500" give "5. BI
        // 4500".
        return ((String[]) Host.get("lineText"))[r] + " " + ((String[]) Host.get("lineValues"))[r];
    }

    @Test
    public void completeTheGameAndEnterTheTable() throws Exception {
        Cook.toMenu();
        Cook.choose(Cook.SCORES);
        assertEquals(5, Cook.screen());
        assertEquals("1. Jill 20000", row(0));
        assertEquals("10. Jill 1000", row(9));
        Host.press(Host.RIGHT_SOFT);

        Cook.startDay();
        Host.set("level", 48);
        Host.set("earnedBase", 4500);
        Host.set("cash", 4500);
        Host.set("levelElapsed", Host.getInt("levelDuration"));
        Host.await("the result", 10000, () -> Host.getInt("messageId") == 1);
        Cook.skipTo(7);
        assertEquals("the ending", Cook.texts()[313], Host.get("helpText"));
        // The ending shows two pictures in turn; each counts as drawn once more than 18000 (180 ×
        // 100) pixels of its colour fill the picture area.
        Host.awaitFrame("the ending picture", 3000, () -> Host.count(ENDING, 30, 0, 180, 140) > 180 * 100);
        Host.awaitFrame("the last picture", 10000, () -> Host.count(LAST_PICTURE, 30, 0, 180, 140) > 180 * 100);
        Host.press(Host.FIRE);
        Host.await("the name entry", 5000, () -> Host.is("textMode"));
        assertEquals("the save is gone", 0, Cook.record("ropt")[6]);
        Host.awaitFrame("the name box", 3000, () -> Host.count(NAME_BOX, 0, 140, 240, 40) > 1500);
        // Two taps on 2 give B; RIGHT closes that letter, so two taps on 3 start a new one and
        // give E.
        Host.press(Host.digit(2), Host.digit(2), Host.RIGHT, Host.digit(3), Host.digit(3));
        assertEquals("multi-tap", "BE", Host.get("inputText"));
        Host.press(Host.RIGHT_SOFT);
        assertEquals("deleted", "B", Host.get("inputText"));
        // Three taps on 4 give I, then fire submits BI.
        Host.press(Host.digit(4), Host.digit(4), Host.digit(4), Host.FIRE);
        Host.await("the table", 5000, () -> !Host.is("textMode") && Cook.screen() == 5);
        assertEquals("5. BI 4500", row(4));
        // Rows from place 5 on shift down one, so row 10 now holds the score that was ninth.
        assertEquals("the last row dropped", "10. Jill 1500", row(9));
        assertEquals("the name is kept", "BI", new DataInputStream(new ByteArrayInputStream(Cook.record("hsname"))).readUTF());
        assertTrue(new String(Cook.record("4200"), "UTF-8").contains("BI"));
        Host.press(Host.RIGHT_SOFT);
        assertEquals("main menu", 0, Cook.screen());
    }
}
