package game;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import support.Host;

/** Drives game.MainMidlet the way a player does: the start question, the intro, menus, levels and chains. */
final class Play {
    /** Hex directions up, up-right, down-right, down, down-left, up-left, and the digit key of each. */
    static final int[] DX = {0, 1, 1, 0, -1, -1}, DY = {-1, 0, 1, 1, 1, 0}, DIGIT = {2, 3, 9, 8, 7, 1};
    /** Menu item ids. */
    static final int NEW_GAME = 1, HELP = 3, EXIT = 5, TOGGLE = 6, RESET_SCORES = 7, VOLUME = 8, RESUME = 10,
            QUIT = 11, MORE_GAMES = 15, CONTINUE = 16, OPTIONS = 17, RESET_PROGRESS = 18, SCORES = 19,
            ACHIEVEMENTS = 20, ABOUT = 21, SHUFFLE = 22;

    private Play() {
    }

    /** Colour of the soft key labels. */
    static final int LABEL = 0xE3DE76;

    /** Starts the game and waits until it shows the "enable sound?" question. */
    static void start(String... hostArgs) throws Exception {
        Host.start("game.MainMidlet", hostArgs);
        // The soft key label colour in the 60 x 20 box at the bottom left (0, 300) shows the
        // question is drawn, not only open.
        Host.awaitFrame("the sound question", 10000, () -> Host.is("confirmOpen") && Host.count(LABEL, 0, 300, 60, 20) > 0);
    }

    /** Answers the sound question and waits for the intro. */
    static void answerSound(boolean yes) throws Exception {
        // Fire answers yes, the right soft key no.
        Host.press(yes ? Host.FIRE : Host.RIGHT_SOFT);
        Host.awaitFrame("the intro", 10000, () -> !Host.is("confirmOpen") && Host.is("canSkip"));
    }

    static void skipIntro() throws Exception {
        Host.press(Host.FIRE);
        Host.awaitFrame("the main menu", 10000, () -> !Host.is("introRunning") && depth() == 0);
    }

    /** Starts the game, turns sound off and skips the intro. */
    static void toMainMenu(String... hostArgs) throws Exception {
        start(hostArgs);
        answerSound(false);
        skipIntro();
    }

    static int depth() throws Exception {
        return Host.getInt("menuDepth");
    }

    /** Type of the menu on top of the menu stack. */
    static int menu() throws Exception {
        // menuTypes is indexed by depth, so index 0 is the main menu.
        return ((int[]) Host.get("menuTypes"))[depth()];
    }

    /** Item ids the current list shows, in order. */
    static List<Integer> items() throws Exception {
        List<Integer> ids = new ArrayList<Integer>();
        int[] slots = (int[]) Host.get("menuItems");
        for (int i = 0; i < Host.getInt("menuItemCount"); i++) {
            ids.add(slots[i]);
        }
        return ids;
    }

    /** Item id under the menu cursor. */
    static int selected() throws Exception {
        return ((int[]) Host.get("menuItems"))[Host.getInt("menuCursor")];
    }

    /** Moves the menu cursor down onto the item and selects it. */
    static void choose(int id) throws Exception {
        // Moves only down and relies on the list wrapping round; it fails after 11 presses without
        // reaching the item.
        for (int i = 0; selected() != id; i++) {
            if (i > 10) {
                throw new AssertionError("item " + id + " is not in the menu " + items());
            }
            Host.press(Host.DOWN);
        }
        Host.press(Host.FIRE);
    }

    /** Top of the game's state stack (-1 outside a game). */
    static int state() throws Exception {
        return (Integer) Host.invoke("peekState", new Class<?>[0]);
    }

    static void awaitState(final int s) throws Exception {
        Host.await("game state " + s, 10000, () -> Host.is("inGame") && state() == s);
    }

    /** Presses fire until the game reaches state s (through popups, texts and screens on the way). */
    static void fireUntil(int s) throws Exception {
        // 30 s in all; each press moves on one popup, text or screen.
        long end = System.currentTimeMillis() + 30000;
        while (!(Host.is("inGame") && state() == s)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + s + " not reached, at " + state());
            }
            Host.press(Host.FIRE);
        }
    }

    static byte[] settings() throws Exception {
        return (byte[]) Host.get("settings");
    }

    /** Sets the reached and current level (settings[3], settings[4]), as a saved progress does. */
    static void setLevel(int reached, int current) throws Exception {
        settings()[3] = (byte) reached;
        settings()[4] = (byte) current;
    }

    /** From the main menu: starts a new game at the current level and waits until play begins. */
    static void playLevel() throws Exception {
        choose(NEW_GAME);
        fireUntil(6);
    }

    static int neighbour(int c, int d) {
        // Cell c is row * 10 + column. A diagonal step from an even column goes one row higher, as
        // odd columns sit half a cell lower: from 44, up-right is 35 and down-right is 45; from
        // 35, down-right is 46. The result may lie off the board.
        return c + DX[d] + (DY[d] - (1 & DX[d] & (c - 1))) * 10;
    }

    static boolean onBoard(int c) {
        // 9 rows of 10 slots; column 9 is never part of the board, which leaves 81 cells.
        return c >= 0 && c < 90 && c % 10 != 9;
    }

    static byte[] board() throws Exception {
        return (byte[]) Host.get("cellCodes");
    }

    private static boolean settled(int c) throws Exception {
        // Flag bit 4 marks a tile that has stopped falling.
        return (((byte[]) Host.get("cellFlags"))[c] & 4) != 0;
    }

    /** Colours of the tile kinds 2..10 (tools/make_b.py). */
    static final int[] TILE = {0xE03030, 0xF08020, 0xF0E030, 0x30C040, 0x30C0E0, 0x3050F0, 0xD040D0, 0xF0F0F0, 0xFF90B0};

    /** How many tiles of the board show their kind's colour, with the board's top left at x0, y0. */
    static int tilesShown(int x0, int y0) throws Exception {
        byte[] b = board();
        int n = 0;
        for (int c = 0; c < 90; c++) {
            // The low 4 bits hold the kind.
            int kind = b[c] & 15, col = c % 10;
            // Samples the centre of each 21-pixel cell, with odd columns 10 pixels lower: cell 44
            // with the board at 25, 68 is read at 120, 163.
            if (onBoard(c) && kind >= 2 && kind <= 10
                    && Host.near(Host.pixel(x0 + col * 21 + 11, y0 + c / 10 * 21 + (col & 1) * 10 + 11), TILE[kind - 2])) {
                n++;
            }
        }
        return n;
    }

    /** Moves the cursor to cell c with the digit keys, along the shortest way over filled cells. */
    static void moveCursorTo(int c) throws Exception {
        int from = Host.getInt("cursorCell");
        int[] prev = new int[90];
        java.util.Arrays.fill(prev, -1);
        List<Integer> queue = new ArrayList<Integer>();
        queue.add(from);
        // The start points to itself, so it counts as visited and ends the walk back.
        prev[from] = from;
        byte[] b = board();
        // Breadth first, stopping once c is reached; cells with codes 0 and below are never
        // crossed.
        for (int i = 0; i < queue.size() && prev[c] < 0; i++) {
            for (int d = 0; d < 6; d++) {
                int n = neighbour(queue.get(i), d);
                if (onBoard(n) && prev[n] < 0 && b[n] >= 1) {
                    prev[n] = queue.get(i);
                    queue.add(n);
                }
            }
        }
        List<Integer> keys = new ArrayList<Integer>();
        // Walks back from c and puts each key at the front, so the keys are pressed from the start
        // outwards.
        for (int at = c; at != from; at = prev[at]) {
            for (int d = 0; d < 6; d++) {
                if (neighbour(prev[at], d) == at) {
                    keys.add(0, Host.digit(DIGIT[d]));
                }
            }
        }
        for (int k : keys) {
            Host.press(k);
        }
    }

    /** A run of at least 2 and at most max settled tiles of one plain kind, or null. */
    static List<Integer> findChain(int max) throws Exception {
        byte[] b = board();
        for (int a = 0; a < 90; a++) {
            // Only settled plain kinds 2 to 8 start a chain; 9, 10 and wildcards are left out.
            if (!onBoard(a) || b[a] < 2 || b[a] > 8 || !settled(a)) {
                continue;
            }
            List<Integer> path = new ArrayList<Integer>();
            path.add(a);
            // Greedy: it takes the first matching neighbour of the last tile and never backtracks,
            // so a run can stop short of max. The first start that gives 2 tiles wins.
            for (boolean grew = true; grew && path.size() < max;) {
                grew = false;
                int cur = path.get(path.size() - 1);
                for (int d = 0; d < 6 && !grew; d++) {
                    int n = neighbour(cur, d);
                    if (onBoard(n) && b[n] == b[a] && settled(n) && !path.contains(n)) {
                        path.add(n);
                        grew = true;
                    }
                }
            }
            if (path.size() >= 2) {
                return path;
            }
        }
        return null;
    }

    /** Selects the first tile of the path with fire and walks the rest with the digit keys. */
    static void select(List<Integer> path) throws Exception {
        moveCursorTo(path.get(0));
        Host.press(Host.FIRE);
        for (int i = 1; i < path.size(); i++) {
            for (int d = 0; d < 6; d++) {
                if (neighbour(path.get(i - 1), d) == path.get(i)) {
                    Host.press(Host.digit(DIGIT[d]));
                }
            }
        }
    }

    /** Finds a chain of up to max tiles, plays it with keys and waits until it is cleared; returns its length. */
    static int chain(int max) throws Exception {
        AtomicReference<List<Integer>> found = new AtomicReference<List<Integer>>();
        // The lambda cannot assign a local, so the path is kept in an AtomicReference for the
        // later waits.
        Host.await("a chain on the board", 10000, () -> {
            found.set(findChain(max));
            return found.get() != null;
        });
        select(found.get());
        // A step between cells that are not neighbours presses no key, and the chain stays shorter
        // than the path.
        Host.await("the chain selected", 10000, () -> Host.getInt("chainLength") == found.get().size());
        Host.press(Host.FIRE);
        // && binds before ||: either the chain is cleared with no confirmation pending, or this
        // chain ended the level.
        Host.await("the chain cleared", 10000,
                () -> Host.getInt("chainLength") == 0 && !Host.is("confirmPending") || state() != 6);
        // Lets a couple of frames pass after the clear.
        Host.frames(2, 1000);
        return found.get().size();
    }
}
