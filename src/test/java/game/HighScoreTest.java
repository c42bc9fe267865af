/*
 * Plays a game whose score qualifies, enters a name by multi-tap keys, and checks the shown table
 * and the stored record. It then resets the table. The record holds 50 ints, then the names in
 * rank order, which stored reads back. Reset restores the default entries.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

import support.Host;

/** Job 13: the high-score table, name entry after a qualifying game, and resetting the table. */
public class HighScoreTest {
    /** Name and score at a rank of the stored table (record b4200). */
    static String stored(int rank) throws Exception {
        byte[] b = (byte[]) Host.invoke("loadRecord", new Class<?>[] {String.class}, "4200");
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
        // Only the 50 leading ints are read; the score of rank r is ints[r - 1].
        int[] ints = new int[50];
        for (int i = 0; i < 50; i++) {
            ints[i] = in.readInt();
        }
        String name = "";
        // Names are read in order, and the last one read belongs to the rank: rank 4 reads four
        // names.
        for (int i = 0; i < rank; i++) {
            name = in.readUTF();
        }
        return name + " " + ints[rank - 1];
    }

    static void assertTable(String line) throws Exception {
        Play.choose(Play.SCORES);
        String text = (String) Host.get("currentText");
        assertTrue(text + " shows " + line, text.contains(line));
        Host.press(Host.RIGHT_SOFT);
    }

    static void type(int key, String expected) throws Exception {
        Host.press(key);
        assertEquals(expected, Host.get("editText"));
    }

    @Test
    public void qualifyingScoreEntersANameThatResetClears() throws Exception {
        Play.toMainMenu();
        assertTable("1. AAA  1,000,000\n");
        assertTrue("the page dropped the table; formatting it loads it again",
                ((String) Host.invoke("formatHighScores", new Class<?>[] {int.class}, 0)).contains("AAA"));
        Play.playLevel();
        Host.set("totalScore", 500000);
        // Leaves 300 of the time limit unused when the level ends.
        Host.set("timeUsed", Host.getInt("timeLimit") - 300);
        Play.awaitState(7);
        Play.fireUntil(9);
        Host.press(Host.FIRE);
        Host.awaitFrame("the name entry", 10000, () -> Host.is("textEntryActive"));
        // Multi-tap: a second 2 turns A into B, 3 starts D, STAR deletes it and 4 adds G, giving
        // BG.
        type(Host.digit(2), "A");
        type(Host.digit(2), "B");
        type(Host.digit(3), "BD");
        type(Host.STAR, "B");
        type(Host.digit(4), "BG");
        Host.press(Host.FIRE);
        Host.await("the table after the game", 10000, () -> !Host.is("textEntryActive"));
        // 500,000 lands at rank 4 and pushes AAA 400000 down to rank 5.
        assertTrue("the table after the game", ((String) Host.get("currentText")).contains("4. BG  500,000"));
        assertEquals("BG 500000", stored(4));
        assertEquals("AAA 400000", stored(5));
        Host.press(Host.FIRE);
        Host.await("the main menu", 10000, () -> !Host.is("inGame"));
        assertTable("4. BG  500,000");

        Play.choose(Play.OPTIONS);
        Play.choose(Play.RESET_SCORES);
        assertEquals("asks first", "Reset high scores?", Host.get("confirmText"));
        Host.press(Host.FIRE);
        // After reset, rank 4 holds the default AAA 400000 again.
        assertEquals("AAA 400000", stored(4));
        Host.press(Host.RIGHT_SOFT);
        assertTable("4. AAA  400,000");
    }
}
