package app.primary;

import java.util.ArrayList;
import java.util.List;

import support.Host;

/** Drives primary.MainMidlet as a player does: the start question, the splash, menus, days and the kitchen. */
final class Cook {
    /** Menu item ids. */
    static final int CONTINUE = 0, NEW_GAME = 1, CHAPTERS = 2, OPTIONS = 3, SCORES = 4, HELP = 5, ABOUT = 6,
            MORE_GAMES = 7, EXIT = 8, RESUME = 9, QUIT = 10, VOLUME = 12, TUTORIAL = 13, CHAPTER_1 = 14, SOUND = 18;
    /** Station cells {column, row} of the cursor grid. */
    static final int[][] FRYER = {{2, 0}, {1, 0}, {3, 0}}, GRILL = {{2, 4}, {1, 4}, {3, 4}}, BLENDER = {{4, 2}, {4, 3}};
    /**
     * Single stations, {column, row} like the arrays above.
     */
    static final int[] DRINKS = {4, 0}, TRASH = {4, 1}, FREEZE = {0, 0}, STORAGE = {2, 2};

    private Cook() {
    }

    /** Starts the MIDlet and waits until the "turn sound on?" question is shown (its keys are then taken). */
    static void start(String... hostArgs) throws Exception {
        Host.start("primary.MainMidlet", hostArgs);
        Host.awaitFrame("the sound question", 20000, () -> Host.is("dialogOpen"));
    }

    /** Answers the start question, skips the splash once it runs and waits for the main menu. */
    static void toMenu(String... hostArgs) throws Exception {
        start(hostArgs);
        // The right soft key answers no, so sound stays off for the run.
        Host.press(Host.RIGHT_SOFT);
        Host.await("the splash", 5000, () -> Host.is("splashStarted"));
        // Fire skips the splash only once it has started.
        Host.press(Host.FIRE);
        Host.await("the main menu", 5000, () -> !Host.is("splashActive") && screen() == 0);
    }

    static int[] ints(String field) throws Exception {
        return (int[]) Host.get(field);
    }

    static String[] texts() throws Exception {
        return (String[]) Host.get("texts");
    }

    static byte[] options() throws Exception {
        return (byte[]) Host.get("options");
    }

    /** The screen on top of the menu stack. */
    static int screen() throws Exception {
        // screenStack is indexed by depth, so entry screenDepth is the top.
        return ints("screenStack")[Host.getInt("screenDepth")];
    }

    /** Item ids the current list shows, in order. */
    static List<Integer> items() throws Exception {
        List<Integer> ids = new ArrayList<Integer>();
        // Only the first listSize entries are shown; listItems may be longer.
        for (int i = 0; i < Host.getInt("listSize"); i++) {
            ids.add(ints("listItems")[i]);
        }
        return ids;
    }

    static int selected() throws Exception {
        return ints("listItems")[Host.getInt("menuIndex")];
    }

    /** Moves the menu cursor down onto the item and selects it. */
    static void choose(int id) throws Exception {
        // Presses down only, so items above the cursor are reached by wrapping past the bottom.
        // Gives up after 11 presses.
        for (int i = 0; selected() != id; i++) {
            if (i > 10) {
                throw new AssertionError("item " + id + " is not in the menu " + items());
            }
            Host.press(Host.DOWN);
        }
        Host.press(Host.FIRE);
    }

    static byte[] record(String name) throws Exception {
        // Reads the named record through the game's own readRecord.
        return (byte[]) Host.invoke("readRecord", new Class<?>[] {String.class}, name);
    }

    static int state() throws Exception {
        return Host.getInt("gameState");
    }

    static void awaitState(int state, long millis) throws Exception {
        Host.await("game state " + state, millis, () -> Host.is("inGame") && state() == state);
    }

    /** Confirms the screens of the game state shown (story, map, intro, message) until the state is reached. */
    static void skipTo(int state) throws Exception {
        // Each fire must change the state, or leave the game, before the next press. Gives up
        // after 11 presses.
        for (int i = 0; state() != state; i++) {
            if (i > 10) {
                throw new AssertionError("state " + state + " not reached, at " + state());
            }
            int from = state();
            Host.press(Host.FIRE);
            Host.await("leaving state " + from, 10000, () -> state() != from || !Host.is("inGame"));
        }
    }

    /** From the main menu: turns the tutorial off in the options, starts a new game and skips to day 1. */
    static void startDay() throws Exception {
        // Byte 4 of the options is the tutorial flag, and 1 means on.
        if (options()[4] == 1) {
            choose(OPTIONS);
            choose(TUTORIAL);
            // Back out of the options to the main menu.
            Host.press(Host.RIGHT_SOFT);
        }
        choose(NEW_GAME);
        // State 7 is the opening story; skipTo(1) confirms the screens up to the day itself.
        awaitState(7, 10000);
        skipTo(1);
    }

    // ---------------------------------------------------------------- the kitchen

    static void moveTo(int[] cell) throws Exception {
        // The 5 × 5 grid wraps, so no cell is more than 4 presses away; 12 tries is a safe bound
        // before failing.
        for (int i = 0; i < 12; i++) {
            int c = Host.getInt("cursorColumn"), r = Host.getInt("cursorRow");
            if (c == cell[0] && r == cell[1]) {
                return;
            }
            // Column and row wrap mod 5, and each step goes the shorter way. From column 4 to 0,
            // dc = ((0 − 4) % 5 + 5) % 5 = 1: one press right, wrapping.
            int dc = ((cell[0] - c) % 5 + 5) % 5, dr = ((cell[1] - r) % 5 + 5) % 5;
            Host.press(dc != 0 ? (dc <= 2 ? Host.RIGHT : Host.LEFT) : (dr <= 2 ? Host.DOWN : Host.UP));
        }
        throw new AssertionError("the cursor did not reach " + cell[0] + "," + cell[1]);
    }

    static int[] seat(int s) {
        // Seats sit in column 0 from the bottom up: seat 0 is {0, 4}, seat 1 is {0, 3}.
        return new int[] {0, 4 - s};
    }

    /** Selects the station at the cell and waits until the cook has done everything queued. */
    static void use(int[] cell) throws Exception {
        moveTo(cell);
        Host.press(Host.FIRE);
        idle();
    }

    static void idle() throws Exception {
        // Done when no action is queued and the cook stands still.
        Host.await("the cook to finish", 30000, () -> Host.getInt("actionCount") == 0 && !Host.is("playerMoving"));
    }

    /** Selects the station at the cell and picks entry n of the menu it opens; the cook sets off. */
    static void pick(int[] cell, int n) throws Exception {
        moveTo(cell);
        Host.press(Host.FIRE);
        // slotMenuMode is positive while the menu is open and negative once it closes.
        Host.await("the station menu", 3000, () -> Host.getInt("slotMenuMode") > 0);
        for (int k = 0; k < n; k++) {
            // Each right press moves one entry, so n presses pick entry n.
            Host.press(Host.RIGHT);
        }
        // the menu takes a choice 200 ms after it opened
        Host.await("the menu to take a choice", 3000, () -> Host.getInt("gameTime") >= Host.getInt("menuConfirmTime") + 200);
        Host.press(Host.FIRE);
        Host.await("the menu to close", 3000, () -> Host.getInt("slotMenuMode") < 0);
    }

    static int held() throws Exception {
        return Host.getInt("heldItem");
    }

    /** Layer l of item i as {base, sauce, flavour}. */
    static int[] layer(int i, int l) throws Exception {
        // Two layers per item, so item 3, layer 1 is index 7 of each array.
        int k = 2 * i + l;
        return new int[] {ints("itemBase")[k], ints("itemTopping")[k], ints("itemExtra")[k]};
    }
}
