package app.primary;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Game canvas whose state is all static, so text layout, high-score tables, popups and particles
 * share the fields below.
 */
public final class MainCanvas extends GameCanvas implements Runnable {

    private static final int MAX_HIGH_SCORES = 10;

    private static final int MAX_LINES = 150;

    // Particle slots hold 7 ints each
    private static final int ENTRY_SIZE = 7;

    private static int[] crcTable;
    private static int bufOffset;
    private static int colCount;
    static byte[] endChunk = "IEND".getBytes();
    private static boolean gameOver2 = false;
    private static byte[] pngBuffer = new byte[35020];
    private static boolean pngReady;
    private static int frameDataOffset;
    private static int frameDataLength;
    private static byte[] workBuffer = new byte[35020];
    private static int workOffset;
    private static int workLength;
    private static Player[] players;
    private static PlayerListener playerListener = new SoundListener();
    private static int gameState;
    private static int screenWidth;
    private static int screenHeight;
    /**
     * MIDP Font constants: proportional face (64), bold style (1), small size (8).
     */
    private static Font boldFont = Font.getFont(64, 1, 8);
    private static int highlightColor;
    private static int animFrame = -1;
    /**
     * This runs during class initialization while screenHeight still holds its default 0, so
     * savedHeight starts at 0.
     */
    private static int savedHeight = MainCanvas.screenHeight;
    private static int tickCount;
    private static int accumulatedTime;
    private static int frameDelta;
    private static boolean overlayHidden;
    private static boolean frameReady;
    private static Graphics graphics;
    private static boolean busy;
    private static ByteArrayOutputStream bufferOut;
    private static DataOutputStream dataOut;
    private static ByteArrayInputStream bufferIn;
    private static DataInputStream dataIn;
    private static boolean busy2;
    private static boolean gameRunning;
    public static boolean debugMode;
    private static boolean running;
    private static boolean dirty2;
    public static Thread gameThread;
    private static MainCanvas instance;

    private static int bonus;
    private static int[] highScores;
    private static String[] highNames;
    private static int coinCount;
    private static int clearState;
    private static int dialogCount;
    private static int hitCount;
    // Alignment per laid-out line; -65535 marks a label/value row
    private static int[] handCards = new int[MAX_LINES];
    private static String[] lineText = new String[MAX_LINES];
    private static String[] itemNames = new String[MAX_LINES];
    private static boolean spriteDirty;
    private static int boardX;
    private static int boardY;
    private static int boardWidth;
    private static int boardHeight;
    private static int boxX;
    private static int boxY;
    private static int maxLineWidth;
    private static int boxLeft;
    private static int cursorPos;
    private static int maxWidth;

    private static String inputText;

    private static boolean gameOver3;

    private static int aiRange;
    private static int aiDelay;
    private static int aiMode;
    private static int aiCount;
    private static boolean dialogOpen;
    private static byte[] dialogChunk;
    private static byte[] auxBuffer;

    private static boolean finished;
    private static boolean initialized;
    private static Random random;
    // Popup slots hold 4 ints each: x, y, value, expiry time
    private static int[] popups;

    private static int highlightIndex;
    // Particle slots: x, y, vx, vy, color, expiry time (-1 when free), frame (-1 for plain dots)
    private static int[] highScores2;
    private static int highScoreIndex;
    private static int comboCount;
    private static int startTime;
    private static int activeLane;
    private static int dropChance;
    private static byte[] flags;

    private static int blinkState;
    private static int choiceCount;
    private static int clock;
    private static int craftIndex;

    /**
     * Loads table tableId into highScores and highNames and makes it current in bonus. Returns
     * false when no record exists, after writing the default table in its place.
     */
    private static boolean loadHighScores(int tableId) {
        if (highScores == null) {
            highScores = new int[MAX_HIGH_SCORES * 5];
            highNames = new String[MAX_HIGH_SCORES * 2];
        }
        bonus = tableId;
        byte[] data;
        // The key is "420" (0x1A4 in decimal) followed by the table id, so table 3 gives "4203".
        // saveHighScores must build the same key.
        if ((data = readRecord(new StringBuffer(String.valueOf((String) Integer.toString(0x1A4, 10))).append(String.valueOf((int) bonus)).toString())) != null) {
            try {
                bufferIn = new ByteArrayInputStream(data);
                dataIn = new DataInputStream(bufferIn);
                // The read order, 50 ints then 20 UTF strings, must match the write order in
                // saveHighScores.
                for (int i = 0; i < highScores.length; ++i) {
                    highScores[i] = dataIn.readInt();
                }
                for (int i = 0; i < highNames.length; ++i) {
                    highNames[i] = dataIn.readUTF();
                }
                bufferIn = null;
                dataIn = null;
                return true;
            } catch (Exception ignored) {
            }
            return true;
        }
        initHighScores(tableId);
        return false;
    }

    private static boolean saveHighScores() {
        // A negative bonus means no table is current, so nothing is written.
        if (bonus < 0) {
            return false;
        }
        boolean result = false;
        try {
            bufferOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(bufferOut);
            for (int i = 0; i < highScores.length; ++i) {
                dataOut.writeInt(highScores[i]);
            }
            for (int i = 0; i < highNames.length; ++i) {
                dataOut.writeUTF(highNames[i]);
            }
            byte[] data = bufferOut.toByteArray();
            bufferOut = null;
            dataOut = null;
            result = writeRecord(new StringBuffer(String.valueOf((String) Integer.toString(0x1A4, 10))).append(String.valueOf((int) bonus)).toString(), data);
        } catch (Exception ignored) {
        }
        return result;
    }

    // Scores sit at 0-9, ranks at 10-19, timestamps at 30-39
    private static void initHighScores(int tableId) {
        if (highScores == null) {
            highScores = new int[MAX_HIGH_SCORES * 5];
            highNames = new String[MAX_HIGH_SCORES * 2];
        }
        bonus = tableId;

        for (int i = 0; i < MAX_HIGH_SCORES; ++i) {
            highScores[i + MAX_HIGH_SCORES] = i + 1;
            switch (i) {
                case 0:
                    highScores[i] = 20000;
                    break;
                case 1:
                    highScores[i] = 15000;
                    break;
                case 2:
                    highScores[i] = 10000;
                    break;
                case 3:
                    highScores[i] = 5000;
                    break;
                case 4:
                    highScores[i] = 4000;
                    break;
                case 5:
                    highScores[i] = 3000;
                    break;
                case 6:
                    highScores[i] = 2500;
                    break;
                case 7:
                    highScores[i] = 2000;
                    break;
                case 8:
                    highScores[i] = 1500;
                    break;
                case 9:
                    highScores[i] = 1000;
                    break;
                default:
                    highScores[i] = 0;
            }
            highScores[i + MAX_HIGH_SCORES * 2] = 0;
            highNames[i] = "Jill";
            highScores[i + MAX_HIGH_SCORES * 4] = 0;
            // Every default entry gets the same timestamp, in whole seconds since the epoch.
            highScores[i + MAX_HIGH_SCORES * 3] = (int) (System.currentTimeMillis() / 1000L);
            highNames[i + MAX_HIGH_SCORES] = "";
        }
        // Saving right away means the next loadHighScores finds a record.
        saveHighScores();
    }

    private static String formatHighScores(int tableId) {
        // Reloads only when a different table is current.
        if (bonus != tableId) {
            loadHighScores(tableId);
        }
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < MAX_HIGH_SCORES; ++i) {
            buf.append('\u0014');
            buf.append(highScores[i + MAX_HIGH_SCORES]);
            buf.append(' ');
            buf.append(highNames[i]);
            buf.append('\u0015');
            buf.append(highScores[i]);
        }
        return buf.toString();
    }

    private static int fontId;
    private static int spriteTarget;
    private static int spriteScore;
    private static String helpText;

    // Splits text into lines that fit the width; \u0014, \u0015 and \u0016 switch alignment
    private static void layoutText(int textFont, String text, int width, int height, boolean remember) {
        if (remember) {
            fontId = textFont;
            helpText = text;
            spriteTarget = width;
            spriteScore = height;
        }
        int pos = 0;
        // lineStart is the index just before the current line, so each line is substring(lineStart
        // + 1, end).
        int lineStart = -1;
        int lastSpace = -1;
        // Alignments are MIDP anchors: 17 is HCENTER|TOP, 20 is LEFT|TOP and 24 is RIGHT|TOP.
        int align = 17;
        for (int i = 0; i < MAX_LINES; ++i) {
            lineText[i] = null;
            itemNames[i] = null;
        }
        System.gc();
        maxWidth = width;
        // Lines per page, at least 1 even when height is under one font line.
        if ((coinCount = height / getFontHeight(textFont)) < 1) {
            coinCount = 1;
        }
        clearState = 0;
        String label = null;
        int valueStart = -1;
        boolean hasText = false;
        int lastSync = (int) System.currentTimeMillis();
        // This stays false until layout ends, so drawText skips half-built lines if a frame is
        // drawn meanwhile.
        spriteDirty = false;
        while (pos < text.length()) {
            // This reduces to !busy2 || !gameRunning. It calls syncFrame with overlayHidden set at
            // most every 250 ms during a long layout.
            if ((!busy2 || !gameRunning && busy2) && (int) (System.currentTimeMillis() - lastSync) > 250) {
                overlayHidden = true;
                syncFrame();
                lastSync = (int) System.currentTimeMillis();
            }
            boolean breakLine = true;
            boolean backStep = false;
            int lineEnd = pos;
            int nextAlign = -1;
            char ch;
            // A newline leaves breakLine true and ends the line before itself, so an empty line
            // still counts as a line.
            if ((ch = text.charAt(pos)) != '\n') {
                if (ch == '\u0014') {
                    nextAlign = 20;
                } else if (ch == '\u0016') {
                    nextAlign = 17;
                } else if (ch == '\u0015') {
                    if (align == 20 && valueStart < 0) {
                        label = text.substring(lineStart + 1, pos);
                        valueStart = pos;
                        breakLine = false;
                        ch = ' ';
                    } else {
                        nextAlign = 24;
                    }
                } else {
                    hasText = true;
                    breakLine = false;
                }
            }
            // Before any visible text, a control code only sets this line's alignment and is
            // skipped. After text, it ends the line and its alignment applies to the next one.
            if (!hasText && nextAlign != -1) {
                align = nextAlign;
                breakLine = false;
                nextAlign = -1;
                ++lineStart;
            } else if (!breakLine && stringWidth2(textFont, text.substring(lineStart + 1, pos + 1)) >= maxWidth) {
                breakLine = true;
                // An overflowing label/value line keeps only the label here, and the value
                // continues on the next line right-aligned.
                if (valueStart >= 0) {
                    lineEnd = valueStart;
                    valueStart = -1;
                    nextAlign = 24;
                } else if (lastSpace != -1) {
                    lineEnd = lastSpace;
                } else {
                    // With no space to break at, the line ends before pos - 1. backStep then moves
                    // lineStart back one, so the next line starts at pos - 1.
                    lineEnd = pos - 1;
                    backStep = true;
                }
            }
            if (ch == ' ') {
                lastSpace = pos;
            }
            // Flushes the last line when the text does not end in a newline.
            if (!breakLine && pos == text.length() - 1) {
                breakLine = true;
                lineEnd = text.length();
            }
            if (breakLine) {
                if (valueStart >= 0) {
                    lineText[clearState] = label;
                    itemNames[clearState] = text.substring(valueStart + 1, lineEnd);
                    handCards[clearState] = -65535;
                    valueStart = -1;
                } else {
                    lineText[clearState] = text.substring(lineStart + 1, lineEnd);
                    handCards[clearState] = align;
                }
                lineStart = lineEnd;
                // Scanning resumes one past lineEnd, so a space at the break is dropped.
                pos = lineEnd;
                if (backStep) {
                    --lineStart;
                }
                ++clearState;
                lastSpace = -1;
                hasText = false;
                if (nextAlign != -1) {
                    align = nextAlign;
                }
                int lineWidth;
                // maxLineWidth only grows here, and drawTextBox resets it before layout. For
                // label/value rows only the label is measured.
                if ((lineWidth = stringWidth2(textFont, lineText[clearState - 1])) > maxLineWidth) {
                    maxLineWidth = lineWidth;
                }
            }
            ++pos;
        }
        dialogCount = 0;
        // The page count rounds up, so 23 lines at 10 per page give 3 pages.
        while (dialogCount * coinCount < clearState) {
            ++dialogCount;
        }
        // This is negative when all lines fit on one page.
        hitCount = clearState - coinCount;
        spriteDirty = true;
        overlayHidden = false;
        System.gc();
    }

    /**
     * Draws up to coinCount lines from firstLine, one font height apart. It draws nothing until
     * layoutText has finished.
     */
    private static void drawText(int textFont, int x, int y, int firstLine) {
        if (!spriteDirty) {
            return;
        }
        for (int line = firstLine; line < firstLine + coinCount && line < clearState; ++line) {
            if (line >= 0 && line < MAX_LINES) {
                int align;
                int lineX = x;
                boolean hasValue = false;
                if ((align = handCards[line]) == -65535) {
                    align = 20;
                    hasValue = true;
                }
                // Bit 1 (HCENTER) anchors at the middle of maxWidth and bit 8 (RIGHT) at its right
                // edge.
                if ((align & 0x1) != 0) {
                    lineX = x + (maxWidth >> 1);
                }
                if ((align & 0x8) != 0) {
                    lineX = x + maxWidth;
                }
                drawString(textFont, lineText[line], lineX, y, align);
                if (hasValue) {
                    // For label/value rows lineX stays x, so the value is right-anchored at the
                    // far edge, x + maxWidth.
                    drawString(textFont, itemNames[line], lineX + maxWidth, y, 24);
                }
                y += getFontHeight(textFont);
            }
        }
    }

    /**
     * Lays text out inside the padding. boardX, boardY, boardWidth and boardHeight end as the
     * frame including padding, and boxX and boxY as the text origin.
     */
    private static void drawTextBox(int textFont, String text, int x, int y, int width, int height, int padX, int padY, int anchor, boolean framed) {
        maxLineWidth = 0;
        layoutText(textFont, text, width - (padX << 1), height - (padY << 1), true);
        boardX = x + padX;
        boardY = y + padY;
        boardWidth = width - (padX << 1);
        boardHeight = height - (padY << 1);
        boxX = boardX;
        boxY = boardY;
        int textHeight;
        // Short text is centred vertically, so 40 px of text in a 100 px area starts 30 px down.
        if ((textHeight = clearState * getFontHeight(textFont)) < boardHeight) {
            boxY = boxY + (boardHeight >> 1) - (textHeight >> 1);
        }
        if (anchor != 0) {
            if (dialogCount == 1) {
                int spareHeight = height - (padY << 1) - textHeight;
                // With bits 4 and 8 the frame height becomes the text height, centred: 60 spare px
                // move it down 30. Bit 4 alone pins it to the bottom and bit 8 alone to the top.
                // This applies only to a single page.
                if ((anchor & 4) != 0 && (anchor & 8) != 0) {
                    boardY += spareHeight >> 1;
                    boardHeight -= spareHeight;
                } else if ((anchor & 4) != 0) {
                    boardY = boxY = boardY + boardHeight - textHeight;
                    boardHeight = textHeight;
                } else if ((anchor & 8) != 0) {
                    boxY = boardY;
                    boardHeight = textHeight;
                }
            }
            int spareWidth = width - (padX << 1) - maxLineWidth;
            // With bits 1 and 2 the width shrinks to the widest line, centred. Bit 1 alone moves
            // only the left edge in by half the spare width, and bit 2 alone only the right edge.
            if ((anchor & 1) != 0 && (anchor & 2) != 0) {
                boardX += spareWidth >> 1;
                boardWidth -= spareWidth;
            } else if ((anchor & 1) != 0) {
                boardX += spareWidth >> 1;
                boardWidth -= spareWidth >> 1;
            } else if ((anchor & 2) != 0) {
                boardWidth -= spareWidth >> 1;
            }
        }
        // Adds the padding back so the board rectangle includes it.
        boardX -= padX;
        boardY -= padY;
        boardWidth += padX << 1;
        boardHeight += padY << 1;
        boxLeft = textFont;
        cursorPos = 0;
    }

    /**
     * Direction 2 scrolls down one line and 4 scrolls up one. It returns false when already at the
     * limit.
     */
    private static boolean navigatePage(int direction) {
        if (direction == 2 && ++cursorPos > hitCount) {
            cursorPos = hitCount;
            return false;
        }
        if (direction == 4 && --cursorPos < 0) {
            cursorPos = 0;
            return false;
        }
        return true;
    }

    /**
     * Clears inputText only on the first call after runDialog resets initialized.
     */
    private static void clearInputOnce() {
        if (!initialized) {
            initialized = true;
            inputText = "";
        }
    }

    /**
     * A modal loop that drives input and rendering itself until finished is set or gameThread
     * becomes null. It then restores gameRunning and returns the edited text. The two byte chunks
     * are held only while it runs.
     */
    private static String runDialog(String prompt, String initialText, int mode, int limit) {
        dialogOpen = false;
        auxBuffer = loadByteChunk(0, 0, 0x33, (byte[]) null);
        dialogChunk = loadByteChunk(0, 0x33, 0xb, (byte[]) null);
        aiRange = 8;
        if (initialText == null) {
            inputText = "";
        } else {
            inputText = initialText;
        }
        aiCount = 0;
        gameOver3 = true;
        finished = false;
        aiDelay = -1;
        aiMode = accumulatedTime;
        boolean wasRunning = gameRunning;
        gameRunning = false;
        resetKeys();
        running = true;
        dirty2 = true;
        initialized = false;
        while (!finished && gameThread != null) {
            // Pauses in 100 ms steps while debugMode is set, and leaves early if gameThread is
            // cleared.
            while (debugMode) {
                try {
                    Thread.sleep(100L);
                } catch (Exception ignored) {
                }
                if (gameThread == null) {
                    break;
                }
            }
            updateTimer();
            processInput();
            if (gameThread == null) {
                break;
            }
            instance.resetRender();
            // Yields until busy is set and frameReady has stayed false across a yield.
            do {
                frameReady = false;
                try {
                    Thread.yield();
                } catch (Exception ignored) {
                }
            } while (!busy || frameReady);
            running = false;
        }
        auxBuffer = null;
        dialogChunk = null;
        gameOver3 = false;
        gameRunning = wasRunning;
        return inputText;
    }

    private static int nextRandom() {
        if (random == null) {
            random = new Random();
        }
        int next;
        if ((next = random.nextInt()) < 0) {
            return -next;
        }
        return next;
    }

    private static final int BONUS_CAPACITY = 12;
    private static final int BONUS_LIFETIME = 900;

    private static int bonusTimer;
    private static String hint;

    /**
     * popups is a ring of BONUS_CAPACITY slots of 4 ints (48 ints). When it wraps, the oldest slot
     * is overwritten.
     */
    private static void addPopup(int x, int y, int value) {
        popups[bonusTimer << 2] = x;
        popups[(bonusTimer << 2) + 1] = y;
        popups[(bonusTimer << 2) + 2] = value;
        popups[(bonusTimer << 2) + 3] = clock + BONUS_LIFETIME;
        if (++bonusTimer == BONUS_CAPACITY) {
            bonusTimer = 0;
        }
    }

    private static void drawPopups() {
        for (int i = 0; i < BONUS_CAPACITY; ++i) {
            if (popups[(i << 2) + 3] > clock) {
                int x = popups[(i << 2)];
                // The number rises screenHeight / 8 over its lifetime: no offset when added and
                // the full rise at expiry, so 40 px on a 320 px screen.
                int y = popups[(i << 2) + 1] - (screenHeight >> 3) + (screenHeight >> 3) * (popups[(i << 2) + 3] - clock) / BONUS_LIFETIME;
                drawNumber(popups[(i << 2) + 2], x, y, 0x3C, 0x3, 0x46);
                if (i == highlightIndex) {
                    highlightColor = 6048540;
                    graphics.setColor(16372232);
                    y -= 6;
                    // 0x21 is HCENTER|BOTTOM, so the hint sits 6 px above the number.
                    drawString(1024, hint, x, y, 0x21);
                }
            }
        }
    }

    // Newton iteration for the square root of value << 8
    private static int fixedSqrt(int value) {
        // The result is about 16 * sqrt(value), so 100 gives 160. value must stay below 2^23 or
        // value << 8 overflows. The loop stops once successive guesses differ by less than 256.
        int guess = value;
        while (true) {
            // Keeps the division defined, and value 0 then returns 0.
            if (guess == 0) {
                guess = 1;
            }
            int next = (guess + (value << 8) / guess) >> 1;
            if (guess - next < 256 && next - guess < 256) {
                return next;
            }
            guess = next;
        }
    }

    private static void addParticle(int x, int y, int vx, int vy, int duration, int color) {
        final int slot = highScoreIndex;
        // The divisor always works out to 130 / 5 = 26, so one pixel from the centre becomes
        // 262144 / 26 units: 13 px right gives 131072. drawParticles applies the inverse, * 26 >>
        // 18. The vertical centre is (screenHeight - 31) >> 1.
        final int startX = (x - (screenWidth >> 1)) * 262144 / (((screenHeight - 31 >> 1) + 80 - ((screenHeight - 31 >> 1) - 50)) / 5);
        final int startY = (y - (screenHeight - 31 >> 1)) * 262144 / (((screenHeight - 31 >> 1) + 80 - ((screenHeight - 31 >> 1) - 50)) / 5);
        highScores2[slot * ENTRY_SIZE] = startX;
        highScores2[slot * ENTRY_SIZE + 1] = startY;
        highScores2[slot * ENTRY_SIZE + 5] = clock + 3000;
        highScores2[slot * ENTRY_SIZE + 2] = vx;
        highScores2[slot * ENTRY_SIZE + 3] = vy;
        highScores2[slot * ENTRY_SIZE + 6] = 8;
        // The ring has 40 slots of 7 ints, so highScores2 needs 280 ints, and the oldest slot is
        // reused when it is full.
        if (++highScoreIndex >= ENTRY_SIZE * 5 + 5) {
            highScoreIndex = 0;
        }
        // comboCount holds the latest particle's lifetime, and drawParticles sizes every dot from
        // it.
        comboCount = 3000;
    }

    /**
     * Adds a dot aimed to reach targetX, targetY after duration clock units. duration must be
     * positive.
     */
    private static void addTrajectoryParticle(int x, int y, int targetX, int targetY, int duration, int color) {
        final int slot = highScoreIndex;
        final int startX = (x - (screenWidth >> 1)) * 262144 / (((screenHeight - 31 >> 1) + 80 - ((screenHeight - 31 >> 1) - 50)) / 5);
        final int startY = (y - (screenHeight - 31 >> 1)) * 262144 / (((screenHeight - 31 >> 1) + 80 - ((screenHeight - 31 >> 1) - 50)) / 5);
        final int endX = (targetX - (screenWidth >> 1)) * 262144 / (((screenHeight - 31 >> 1) + 80 - ((screenHeight - 31 >> 1) - 50)) / 5);
        final int endY = (targetY - (screenHeight - 31 >> 1)) * 262144 / (((screenHeight - 31 >> 1) + 80 - ((screenHeight - 31 >> 1) - 50)) / 5);
        highScores2[slot * ENTRY_SIZE] = startX;
        highScores2[slot * ENTRY_SIZE + 1] = startY;
        highScores2[slot * ENTRY_SIZE + 5] = clock + duration;
        final int vx = (endX - startX) / duration;
        // Dots fall with gravity 5, which adds 5T²/2 over duration T. Subtracting 5T/2 from vy
        // cancels that, so the dot ends at the target up to integer truncation. For T = 1000 with
        // no height change, vy is -2500.
        final int vy = (endY - startY) / duration - duration * 5 / 2;
        highScores2[slot * ENTRY_SIZE + 2] = vx;
        highScores2[slot * ENTRY_SIZE + 3] = vy;
        highScores2[slot * ENTRY_SIZE + 4] = color;
        highScores2[slot * ENTRY_SIZE + 6] = -1;
        if (++highScoreIndex >= ENTRY_SIZE * 5 + 5) {
            highScoreIndex = 0;
        }
        comboCount = duration;
    }

    private static void updateParticles() {
        for (int i = 0; i < ENTRY_SIZE * 5 + 5; ++i) {
            if (highScores2[i * ENTRY_SIZE + 5] != -1) {
                // Each update advances by craftIndex units under constant acceleration.
                highScores2[i * ENTRY_SIZE] += craftIndex * highScores2[i * ENTRY_SIZE + 2];
                // Sprite particles (frame >= 0) use gravity 1, and dots use gravity 5.
                if (highScores2[i * ENTRY_SIZE + 6] >= 0) {
                    highScores2[i * ENTRY_SIZE + 1] += craftIndex * highScores2[i * ENTRY_SIZE + 3] + (craftIndex * craftIndex >> 1);
                    highScores2[i * ENTRY_SIZE + 3] += craftIndex;
                } else {
                    highScores2[i * ENTRY_SIZE + 1] += craftIndex * highScores2[i * ENTRY_SIZE + 3] + (5 * craftIndex * craftIndex >> 1);
                    highScores2[i * ENTRY_SIZE + 3] += craftIndex * 5;
                }
                // The slot is freed by setting expiry to -1, after its final move.
                if (clock > highScores2[i * ENTRY_SIZE + 5]) {
                    highScores2[i * ENTRY_SIZE + 5] = -1;
                }
            }
        }
    }

    private static void drawParticles() {
        for (int i = 0; i < ENTRY_SIZE * 5 + 5; ++i) {
            if (highScores2[i * ENTRY_SIZE + 5] != -1) {
                final int x = (screenWidth >> 1) + (highScores2[i * ENTRY_SIZE] * (((screenHeight - 31 >> 1) + 80 - ((screenHeight - 31 >> 1) - 50)) / 5) >> 18);
                final int y = (screenHeight - 31 >> 1) + (highScores2[i * ENTRY_SIZE + 1] * (((screenHeight - 31 >> 1) + 80 - ((screenHeight - 31 >> 1) - 50)) / 5) >> 18);
                graphics.setColor(highScores2[i * ENTRY_SIZE + 4]);
                final int remaining = highScores2[i * ENTRY_SIZE + 5] - clock;
                if (highScores2[i * ENTRY_SIZE + 6] >= 0) {
                    // Sprites cycle 12 frames every 2000 clock units, so base 8 shows frames 8 to
                    // 19.
                    drawFrame(highScores2[i * ENTRY_SIZE + 6] + 12 * (clock % 2000) / 2000, x, y, 0x3, 0);
                } else if (remaining < comboCount >> 2) {
                    graphics.fillRect(x, y, 1, 1);
                } else if (remaining < comboCount >> 1) {
                    graphics.fillRect(x, y, 2, 2);
                } else {
                    graphics.fillRect(x, y, 3, 3);
                }
            }
        }
    }

    /**
     * Whichever branch is taken, the grid width here comes to 144: the inner value never exceeds
     * 193, and 193 * 3 / 4 = 144. That gives x = screenWidth / 2 - 51 + 34 * (slot % 4), so 69,
     * 103, 137 and 171 on a 240 px screen.
     */
    private static int computePlayerX(int slot) {
        return (screenWidth >> 1) - (((193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4 > 233
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4) < 144 ? 144
                : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4 > 233
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4) / 2 + 4 + slot
                % 4 * (((((193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4 > 233
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4) < 144 ? 144
                : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4 > 233
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4) - 8) / 4)
                + (((((193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4 > 233
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4) < 144 ? 144
                : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4 > 233
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4) - 8) / 4 >> 1);
    }

    /**
     * Four slots per row, with rows 39 px apart by slot / 4. Each position sits inside its row at
     * the height of font 0 plus half the remaining space.
     */
    private static int computePlayerY(int slot) {
        return (screenHeight - 1 - getFontHeight(1024) - (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) >> 1) - 4 + (193
                > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2
                : 193) - 117 - 2 + slot / 4 * 39 + getFontHeight(0) + (39 - getFontHeight(0) >> 1);
    }

    /**
     * Draws particles, then the ship over them. Needs choiceCount of at least 2, since flags is
     * read at choiceCount - 2.
     */
    private static void drawShips(int scrollX) {
        if (choiceCount < 2) {
            return;
        }
        // Nothing shows for 1800 clock units after startTime. For the next 400 the ship blinks,
        // 200 on and 200 off.
        if (clock < startTime + 1800) {
            return;
        }
        drawParticles();
        boolean visible = true;
        if (clock < startTime + 1800 + 400) {
            boolean blinkOn = false;
            if (clock % 400 < 200) {
                blinkOn = true;
            }
            visible = blinkOn;
        }
        if (visible) {
            final int x = computePlayerX(dropChance);
            final int y = computePlayerY(dropChance);
            // activeLane * screenWidth - scrollX places the ship on its lane's screen-wide page.
            drawFrame(321 + flags[choiceCount - 2], x + (activeLane * screenWidth - scrollX), y, 0x3, 0);
        }
    }

}
