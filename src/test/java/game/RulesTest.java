/*
 * Exercises game rules by invoking game methods directly on prepared fields, after stopping the
 * game thread once so the tests alone change state. The helpers chain and chainOf build a chain on
 * a board of settled kind-2 tiles. The tests cover the chain rule, chain scoring, level outcome,
 * the save/load round trip, multi-tap name entry and an achievement grade. The tests share one
 * game instance, so each sets every field its checks depend on.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import support.Host;

/**
 * The rules the jobs rest on, called on prepared state: the chain play rule, the score of a chain,
 * the outcome of a level, the save/load round trip and multi-tap name editing. The game is brought
 * into play once, then its thread is stopped so the tests own its state.
 */
public class RulesTest {
    /**
     * Parameter-type arrays for Host.invoke: no arguments, or one int.
     */
    static final Class<?>[] NONE = {}, INT = {int.class};

    /**
     * Runs before all the tests: plays into a level, then clears gameThread and joins the thread;
     * the isAlive check confirms it has ended.
     */
    @BeforeClass
    public static void playThenStopTheGameThread() throws Exception {
        Play.toMainMenu();
        Play.playLevel();
        Thread game = (Thread) Host.get("gameThread");
        Host.set("gameThread", null);
        game.join(5000);
        assertFalse(game.isAlive());
    }

    static byte[] board() throws Exception {
        return Play.board();
    }

    static byte[] flags() throws Exception {
        return (byte[]) Host.get("cellFlags");
    }

    /** Makes the chain the given cells, selected in order, on a board of settled tiles of kind 2. */
    static void chain(int... cells) throws Exception {
        // Every cell gets kind 2, with flag bit 4 (settled) set.
        Arrays.fill(board(), (byte) 2);
        Arrays.fill(flags(), (byte) 4);
        int[] ids = (int[]) Host.get("chainCells");
        for (int i = 0; i < cells.length; i++) {
            ids[i] = cells[i];
            // Flag bit 1 marks a cell as part of the chain.
            flags()[cells[i]] |= 1;
        }
        // chainLength says how many leading chainCells entries count.
        Host.set("chainLength", cells.length);
    }

    /** Codes the chain cells 0, 1, ... and selects them. */
    static void chainOf(int... codes) throws Exception {
        // Cells 0, 1, ... lie along the top row, so the chain starts at the top left.
        int[] cells = new int[codes.length];
        for (int i = 0; i < codes.length; i++) {
            cells[i] = i;
        }
        chain(cells);
        for (int i = 0; i < codes.length; i++) {
            board()[i] = (byte) codes[i];
        }
    }

    static boolean canPlay(int code) throws Exception {
        // canPlay takes a byte code, which is why the int is narrowed here.
        return (Boolean) Host.invoke("canPlay", new Class<?>[] {byte.class}, (byte) code);
    }

    static boolean canSelect(int cell) throws Exception {
        return (Boolean) Host.invoke("canSelect", INT, cell);
    }

    @Test
    public void chainPlayRule() throws Exception {
        // An empty chain, so any playable code may start one.
        chainOf();
        assertTrue("any kind starts a chain", canPlay(2) && canPlay(10));
        assertFalse("holes, empty cells and negative codes never", canPlay(0) || canPlay(1) || canPlay(-1));
        chainOf(3);
        assertTrue("same kind", canPlay(3));
        assertFalse("other kind", canPlay(4));
        assertTrue("kind 9 and the wildcard fit anything", canPlay(9) && canPlay(15));
        // The high nibble is a modifier and the low nibble the kind: 0x54 is modifier 5 on kind 4.
        assertTrue("modifier 5 fits anything", canPlay(0x54));
        assertFalse("modifier 3 (locked) never", canPlay(0x33));
        assertTrue("other modifiers keep the kind", canPlay(0x13) && !canPlay(0x14));
        chainOf(3, 9, 10, 15);
        assertTrue("9, 10 and wildcards in the chain do not block", canPlay(3));
        assertFalse("the first plain kind in the chain decides", canPlay(4));
        chainOf(9, 15);
        assertTrue("a chain of only 9s and wildcards takes any kind", canPlay(4));

        // A one-tile chain at 44; 45 is its neighbour and 46 is not.
        chain(44);
        assertTrue("a settled neighbour of the last tile", canSelect(45));
        assertFalse("not next to the last tile", canSelect(46));
        assertFalse("not twice", canSelect(44));
        // Clearing bit 4 makes tile 45 count as falling.
        flags()[45] = 0;
        assertFalse("not while falling", canSelect(45));
        chain();
        assertTrue("any settled tile starts", canSelect(46));
        // Cells with column 9 (c % 10 == 9) are not on the board.
        assertFalse("column 9 is off the board", canSelect(49));
        board()[46] = 15;
        assertFalse("a chain does not start on the wildcard", canSelect(46));
    }

    @Test
    public void takingBackTheSixthTileDropsItsMarker() throws Exception {
        chain();
        // Eight slots of 7 ints, so slot k takes ints 7k..7k+6.
        Host.set("effectQueue", new int[56]);
        for (int cell : new int[] {11, 12, 13, 14, 15, 0}) {
            // select is invoked directly, skipping the key handling; the sixth call adds the
            // chain's sixth tile.
            Host.invoke("select", INT, cell);
        }
        int[] queue = (int[]) Host.get("effectQueue");
        // 42 = 6 * 7 is the first int of slot 6; index 3 lies inside slot 0.
        assertEquals("the sixth tile gets a marker (slots of 7 ints)", 11, queue[42]);
        // Takes back the last tile, which must also remove its marker.
        Host.invoke("undoMove", new Class<?>[] {boolean.class}, true);
        assertEquals("taken back with its tile", 0, queue[42]);
        assertEquals("the first tile's effect keeps its cell", 11, queue[3]);
    }

    /** Scores the chain of the given codes; returns the points it adds to the game score. */
    static int score(int... codes) throws Exception {
        chainOf(codes);
        Host.set("totalScore", 0);
        // Event 1 with the chain length scores the prepared chain; totalScore is zeroed first, so
        // what it reads afterwards is the chain's points alone.
        Host.invoke("onEvent", new Class<?>[] {int.class, int.class, int.class}, 1, codes.length, 0);
        return Host.getInt("totalScore");
    }

    static int total() throws Exception {
        // Settings int 6 holds the lifetime total.
        return (Integer) Host.invoke("readSettingsInt", INT, 6);
    }

    @Test
    public void scoreOfAChain() throws Exception {
        int total = total(), cleared = Host.getInt("elapsedWork"), round = Host.getInt("roundScore");
        assertEquals("2 tiles", 50, score(3, 3));
        assertEquals("kept in the level score, the lifetime total and the cleared count", round + 50,
                Host.getInt("roundScore"));
        assertEquals(total + 50, total());
        assertEquals(cleared + 2, Host.getInt("elapsedWork"));
        // The expected values fit n * (n - 1) * 25, times one more than the number of kind-10
        // tiles, plus 1000 per kind-9 and 500 for modifier 4. For example, 3, 9, 3 gives 150 +
        // 1000 = 1150, and 3, 0x43, 10 gives 150 * 2 + 500 = 800.
        assertEquals("a kind-9 tile adds 1000", 1150, score(3, 9, 3));
        assertEquals("two kind-10 tiles triple", 1500, score(3, 10, 3, 10, 3));
        assertEquals("modifier 4 adds 500, not multiplied", 800, score(3, 0x43, 10));

        // 6 * 5 * 25 = 750.
        assertEquals("6 tiles score 750", 750, score(3, 3, 3, 3, 3, 3));
        int tens = 0;
        // Counted over the whole board after scoring; every other cell was kind 2, so any 10 is
        // the one the chain made.
        for (byte b : board()) {
            tens += b == 10 ? 1 : 0;
        }
        assertEquals("and a chain of 6 makes one kind-10 tile", 1, tens);
    }

    /**
     * Sets every input of getOutcome, so the cases do not depend on one another.
     */
    static int outcome(int level, int used, int cleared, int rate) throws Exception {
        Play.settings()[4] = (byte) level;
        Host.set("timeLimit", 90000);
        Host.set("totalWork", 10);
        Host.set("timeUsed", used);
        Host.set("elapsedWork", cleared);
        Host.set("rateFactor", rate);
        return (Integer) Host.invoke("getOutcome", NONE);
    }

    @Test
    public void outcomeOfALevel() throws Exception {
        // 0 means play on, 1 lost and 2 won.
        assertEquals("playing on", 0, outcome(1, 89999, 9, 0));
        assertEquals("target reached wins", 2, outcome(1, 89999, 10, 0));
        assertEquals("time up loses even with the target reached", 1, outcome(1, 90000, 10, 0));
        // Levels 10 and 20 are races: the cleared count is ignored and only the rate against the
        // time decides.
        assertEquals("a race ignores cleared tiles", 0, outcome(10, 45000, 10, 4));
        assertEquals("a race is won when the rate catches up with the time", 2, outcome(20, 45000, 0, 5));
        assertEquals("a race is lost when time is up", 1, outcome(10, 90000, 0, 10));
    }

    @Test
    public void saveAndLoadGame() throws Exception {
        // A state stack of 4 then 6 (play on top), with depth 2.
        int[] stack = (int[]) Host.get("stateStack");
        stack[0] = 4;
        stack[1] = 6;
        Host.set("stateDepth", 2);
        Play.settings()[4] = 7;
        chain(44, 45);
        for (int c = 0; c < 90; c++) {
            // Codes 2..8 cycle with c % 7, so a shifted or reordered board would not compare
            // equal.
            board()[c] = (byte) (2 + c % 7);
        }
        // A modifier code checks that the high nibble survives the round trip.
        board()[45] = 0x43;
        String[] fields = {"totalScore", "longestChain", "bestScore", "roundScore", "timeLimit", "totalWork", "timeUsed",
            "elapsedWork", "cursorCell", "activeCell", "rateFactor", "wandererMoves"};
        for (int i = 0; i < fields.length; i++) {
            Host.set(fields[i], 1000 + i);
        }
        byte[] savedBoard = board().clone();
        Host.invoke("saveGame", NONE);
        // config[424] is 0 after a save that offers continue; the later case shows 2 after a game
        // over.
        assertEquals("continue is offered", 0, ((short[]) Host.get("config"))[424]);

        // Everything is wiped, so only loadGame can bring the values back.
        Arrays.fill(board(), (byte) 1);
        Arrays.fill(flags(), (byte) 0);
        Host.set("chainLength", 0);
        for (String f : fields) {
            Host.set(f, 0);
        }
        Play.settings()[4] = 1;
        // loadGame reads from savedGame, so the stored "did" record is loaded into it first.
        Host.set("savedGame", Host.invoke("loadRecord", new Class<?>[] {String.class}, "did"));
        assertTrue((Boolean) Host.invoke("loadGame", NONE));
        for (int i = 0; i < fields.length; i++) {
            assertEquals(fields[i], 1000 + i, Host.getInt(fields[i]));
        }
        assertEquals("level", 7, Play.settings()[4]);
        assertArrayEquals("board", savedBoard, board());
        assertEquals("the chain", 2, Host.getInt("chainLength"));
        assertEquals(45, ((int[]) Host.get("chainCells"))[1]);
        assertEquals("play resumes with the level intro", 5, Play.state());
        assertEquals(2, Host.getInt("stateDepth"));

        // With an empty state stack, saving counts as after a game over.
        Host.set("stateDepth", 0);
        Host.invoke("saveGame", NONE);
        assertEquals("after a game over nothing is offered", 2, ((short[]) Host.get("config"))[424]);
        assertFalse((Boolean) Host.invoke("loadGame", NONE));
    }

    /** Sends one key press to the name editor at game time t. */
    static void key(int code, int t) throws Exception {
        // smoothTime is the game time the editor uses to tell whether taps are quick enough to
        // cycle one key.
        Host.set("smoothTime", t);
        ((int[]) Host.get("keyQueue"))[0] = code + 50;
        ((boolean[]) Host.get("keyPressFlags"))[0] = true;
        // One queued press, marked as pressed, handled synchronously by processKeys.
        Host.set("keyQueueLength", 1);
        Host.invoke("processKeys", NONE);
    }

    static void keys(String expected, int t, int... codes) throws Exception {
        for (int c : codes) {
            // Each key comes 100 ms after the one before, so the first arrives at t + 100.
            key(c, t += 100);
        }
        assertEquals(expected, Host.get("editText"));
    }

    @Test
    public void multiTapNameEditing() throws Exception {
        Class<?>[] read = {int.class, int.class, int.class, byte[].class};
        // Reads the character table (51 bytes from offset 0) and each key's starting index (11
        // bytes from offset 51).
        Host.set("charTable", Host.invoke("readBytes", read, 0, 0, 51, null));
        Host.set("keyCharStarts", Host.invoke("readBytes", read, 0, 51, 11, null));
        Host.set("editText", "");
        Host.set("maxNameLength", 8);
        Host.set("lastCharKey", -1);
        Host.set("textConfirmed", false);
        Host.set("textEntryActive", true);
        int two = '2', three = '3';
        keys("A", 10000, two);
        // A second tap of the same key 100 ms later replaces the letter instead of adding one.
        keys("B", 10100, two);
        // Three more quick taps cycle round and come back to A.
        keys("A", 10200, two, two, two);
        // 1600 ms after the last tap, the same key starts a new letter.
        keys("AA", 12000, two);
        keys("AAD", 12100, three);
        // RIGHT closes the current letter, so the following quick tap of 3 adds a second D.
        keys("AADD", 12200, Host.RIGHT, three);
        // The right soft key deletes the last character; four more presses empty the text, and a
        // press with nothing left changes nothing.
        keys("AAD", 12400, Host.RIGHT_SOFT);
        keys("", 12500, Host.RIGHT_SOFT, Host.RIGHT_SOFT, Host.RIGHT_SOFT, Host.RIGHT_SOFT);
        keys(" .DGJMPT", 14000, '0', '1', '3', '4', '5', '6', '7', '8');
        // At the limit of 8 characters a different key replaces the last letter instead of adding
        // one: T becomes W.
        keys(" .DGJMPW", 15000, '9');
        assertFalse(Host.is("textConfirmed"));
        key(Host.FIRE, 16000);
        assertTrue("fire confirms", Host.is("textConfirmed"));
        // Turns entry off again, since the tests share one game instance.
        Host.set("textEntryActive", false);
    }

    @Test
    public void timeLeftAchievementRisesGradeByGrade() throws Exception {
        // Starts at grade 1, with 80000 of 90000 ms left, more than 3/4 of 90000 (67500).
        Play.settings()[4] = 1;
        Play.settings()[14] = 1;
        Host.set("timeLimit", 90000);
        Host.set("timeUsed", 10000);
        // Event 12 with the level won checks the time-left achievement.
        Host.invoke("onEvent", new Class<?>[] {int.class, int.class, int.class}, 12, 0, 0);
        assertEquals("won with more than 3/4 of the time left", 3, Play.settings()[14]);
    }
}
