package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen
        extends GameCanvas
        implements Runnable {

    private static short[][] levelData;
    private static boolean started = false;
    private static int frameCount;
    private static int[] palette;
    private static int tick = 0;
    private static int volume = 100;
    private static int screenWidth;
    private static int screenHeight;
    private static int frameDelay;
    private static int pressedKey = -1;
    private static int releasedKey = -1;
    private static int viewHeight = GameScreen.screenHeight;
    private static int touchX;
    private static int touchY;
    private static int cursorX;
    private static int cursorY;
    private static boolean soundOn;
    private static int sleepTime;
    private static boolean running;
    private static int loadStep;
    private static byte[] settings;
    private static int[] offsets;
    private static DataInputStream resourceIn;
    private static String[] strings = new String[204];
    private static int[] keyQueue = new int[20];
    private static boolean keyQueued = false;
    private static ByteArrayOutputStream saveBuffer;
    private static DataOutputStream dataOut;
    private static ByteArrayInputStream loadBuffer;
    private static DataInputStream loadIn;
    private static boolean stateChanged;
    private static GameMidlet midlet;
    public static Thread gameThread;
    private static GameScreen instance;
    private static Object syncLock = new Object();
    private static int[] menuItems = new int[5];
    private static int[] cellCounts = new int[9];
    private static int menuIndex;
    private static int menuCount;
    private static int menuTop;
    private static int[] highScores;
    private static String[] clockLabels;
    private static short[] lineBreaks = new short[200];
    private static int textX;
    private static int textY;
    private static int textWidth;
    private static int textHeight;
    private static int scrollPos;
    private static int scrollMax;
    private static int lineHeight;
    private static int lineCount;
    private static String titleText;
    private static String bodyText;
    private static byte[] boardCells;
    private static int[] cellFlags;
    private static byte[] cellTypes;
    private static byte[] cellShifts;
    private static byte[] cellFrames;
    private static byte[] cellMarks;
    private static int[] selection;
    private static int cardCount;
    private static byte[] pieceWeights;
    private static int headerSum;
    private static byte[] extraWeights;
    private static int extraWeightSum;
    private static boolean boardReady;
    private static int[] angles;
    private static int pageCount2;
    private static int clock;
    private static int timer;
    private static String statusText;
    private static int startCell;
    private static int maxValue;
    private static int currentValue;
    private static int elapsedWork;
    private static int levelOption;
    private static byte presetTargetCell;
    private static byte targetDelay;
    private static boolean levelDone;
    private static int levelBaseAtStart;
    private static String popupText;
    private static boolean levelStarted;
    private static byte[] savedGame;
    private static int levelBase;
    private static boolean exitRequested;
    private static int initialTimer;
    private static int holdUntil;
    private static byte[] milestoneLevels;
    private static int maxCards;
    private static int bestScore;
    private static int maxSetSize;
    private static int roundScore;
    private static int earnings;
    private static int chainCount;
    private static int activeCell;
    private static int rateFactor;
    private static int previousCell;
    private static int idleTimer;
    private static int direction;
    private static int holdTimer;
    private static int cycleLength;
    private static int offsetX;
    private static int offsetY;
    private static int penaltyTimer;
    private static boolean focused;
    private static int pendingIndex;

    /**
     * Writes a page count byte, the angles stack, then level and score fields, then the target
     * fields. A zero page count writes that single byte only, which hasSave reports as no save.
     */
    private static void saveGame() {
        if (savedGame != null) savedGame = null;
        savedGame = null;
        try {
            saveBuffer = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(saveBuffer);
            dataOut.writeByte(pageCount2);
            if (pageCount2 > 0) {
                int i = 0;
                while (i < pageCount2) {
                    dataOut.writeInt(angles[i]);
                    i++;
                }
                dataOut.writeByte(settings[4]);
                dataOut.writeInt(clock);
                dataOut.writeInt(levelBase);
                dataOut.writeInt(maxCards);
                dataOut.writeInt(bestScore);
                dataOut.writeInt(maxSetSize);
                dataOut.writeInt(roundScore);
                dataOut.writeInt(earnings);
                saveState();
                // These six values come last so a shorter stream can still be read; loadGame
                // tolerates their absence.
                try {
                    dataOut.writeInt(activeCell);
                    dataOut.writeInt(rateFactor);
                    dataOut.writeInt(idleTimer);
                    dataOut.writeInt(direction);
                    dataOut.writeInt(holdTimer);
                    dataOut.writeInt(cycleLength);
                } catch (Exception exception) {
                }
            }
            // If a write throws, savedGame stays null and null is what gets stored under "did".
            savedGame = saveBuffer.toByteArray();
            saveBuffer = null;
            dataOut = null;
        } catch (Exception exception) {
        }
        updateStateFlag();
        saveRecord("did", savedGame);
    }

    private static boolean hasSave() {
        boolean bool = false;
        if (savedGame != null && savedGame[0] > 0) bool = true;
        return bool;
    }

    /**
     * Restores the fields in exactly the order saveGame writes them, so both methods must change
     * together. Returns false when there is no save or the stream is short.
     */
    private static boolean loadGame() {
        if (savedGame == null) return false;
        pageCount2 = 0;
        int i = 0;
        try {
            loadBuffer = new ByteArrayInputStream(savedGame);
            loadIn = new DataInputStream(loadBuffer);
            if ((i = loadIn.readByte()) > 0) {
                // The count byte is signed, so at most 127 entries are read, and angles must be at
                // least that long.
                while (i-- > 0) {
                    angles[pageCount2++] = loadIn.readInt();
                }
                settings[4] = loadIn.readByte();
                clock = loadIn.readInt();
                levelBase = loadIn.readInt();
                maxCards = loadIn.readInt();
                bestScore = loadIn.readInt();
                maxSetSize = loadIn.readInt();
                roundScore = loadIn.readInt();
                earnings = loadIn.readInt();
                loadState();
                // older saves may end before these values
                try {
                    activeCell = loadIn.readInt();
                    rateFactor = loadIn.readInt();
                    idleTimer = loadIn.readInt();
                    direction = loadIn.readInt();
                    holdTimer = loadIn.readInt();
                    cycleLength = loadIn.readInt();
                } catch (Exception exception) {
                }
                // Offsets and the penalty timer are not saved, so a resumed game always starts
                // with them cleared.
                offsetX = 0;
                offsetY = 0;
                penaltyTimer = 0;
            }

            loadBuffer = null;
            loadIn = null;
            // A save whose count byte is zero leaves pageCount2 at 0, so this index is -1 and the
            // exception path returns false.
            if (angles[pageCount2 - 1] == 6) angles[pageCount2 - 1] = 5;
            else if (angles[pageCount2 - 1] == 8) pageCount2--;
            // A top entry of 6 resumes as 5, and an 8 is dropped so the entry beneath it is
            // resumed.
            handleAction(angles[pageCount2 - 1], false);
            return true;
        } catch (Exception exception) {
            return false;
        }
    }

    private static void resetMenu() {
        pageCount2 = 0;
        exitRequested = true;
    }

    private static void maybeAdvance(boolean paramBoolean) {
        // Levels ending in 9 discard to state 11 on request or once clock passes 2048; other
        // levels only pop the undo stack when asked.
        if (settings[4] % 10 == 9) {
            if (paramBoolean || clock > 2048) discardUndo(11);
            return;
        }
        if (paramBoolean) popUndo();
    }

    private static void adjustLevel(int paramInt1, int paramInt2) {
        int i = 0;

        if (isLeftKey(paramInt1)) {
            i = -paramInt2;
        } else if (isRightKey(paramInt1)) {
            i = paramInt2;
        }
        if (i != 0) {
            // The level is kept between 1 and the smaller of the highest reached level and 60.
            if ((paramInt1 = settings[4] + i) < 1) {
                paramInt1 = 1;
            } else if (paramInt1 > minOf(settings[3], 60)) {
                paramInt1 = minOf(settings[3], 60);
            }
            settings[4] = (byte) paramInt1;
        } else if (isConfirmKey(paramInt1)) {
            discardUndo(4);
        }
    }

    private static void setCursor(int paramInt1, int paramInt2) {
        // -2 means draw the default soft-key button on that side and then treat the side as empty.
        if (paramInt1 == -2) {
            paramInt1 = -1;
            doAction(128, screenWidth >> 6, screenHeight - (screenWidth >> 6), 36, 0);
        }
        if (paramInt2 == -2) {
            paramInt2 = -1;
            doAction(127, screenWidth - (screenWidth >> 6), screenHeight - (screenWidth >> 6), 40, 0);
        }
        drawLabels(paramInt1, paramInt2);
    }

    private static boolean selectNext() {
        // Shows a milestone text only the first time a milestone level is passed, since
        // settings[5] records the last one shown.
        if (settings[5] >= settings[4]) return false;
        int i = milestoneLevels.length;
        for (int b = 0; b < i; b++) {
            if (settings[4] == (int) milestoneLevels[b]) {
                settings[5] = settings[4];
                drawNamedText(b + 111, b + 119, b + 166);
                return true;
            }
        }
        return false;
    }

    private static void handleAction(int paramInt, boolean paramBoolean) {
        clock = 0;
        timer = initialTimer;
        resetKeys();
        holdUntil = 0;

        // Levels are grouped in tens: levels 1 to 10 are stage 1 and level 11 starts stage 2.
        int i = (settings[4] - 1) / 10 + 1;

        switch (paramInt) {
            case 0:
                if (settings[3] == 0) {
                    settings[3] = (byte) (settings[3] + 1);
                    pushUndo(18);
                    break;
                }
                discardUndo(1);
                break;
            case 1: {
                levelBase = 0;
                if (settings[3] < 2) {
                    discardUndo(4);
                }
                byte level = settings[4];
                int world = (level - 1) / 10 + 1;
                int stage = (level - 1) % 10 + 1;
                String worldText = replacePlaceholder(strings[108], "" + world, 1);
                // Stage 10 uses its own string instead of the numbered one.
                String stageText = stage > 9 ? strings[110] : replacePlaceholder(strings[109], "" + stage, 1);
                showTitle(maxOf(stringWidth(0, worldText), stringWidth(0, stageText)) + (screenWidth >> 5), (screenHeight >> 1) + 9);
                break;
            }
            case 3:
                if (!selectNext()) {
                    discardUndo(5);
                }
                break;
            case 4: {
                // Advancing stores the new level, raises the highest reached level in settings[3],
                // and saves, all before the level data is read.
                if (paramBoolean) {
                    settings[4] = (byte) (settings[4] + 1);
                    i = (settings[4] - 1) / 10 + 1;
                    if (settings[3] < settings[4]) settings[3] = settings[4];
                    saveOptions();
                    saveGame();
                }
                int level = settings[4];

                maxCards = 0;
                bestScore = 0;
                maxSetSize = 0;
                roundScore = 0;
                earnings = 0;
                chainCount = 0;

                // Each level has three offset entries starting at 76 + (level + 1) * 3; level 1
                // uses entries 82, 83 and 84.
                byte[] arrayOfByte = readBytes(offsets[76 + (2 + (level - 1)) * 3], offsets[76 + ((2 + (level - 1)) * 3 + 1)], offsets[76 + ((2 + (level - 1)) * 3 + 2)], (byte[]) null);

                // level header: target cell, value limit, option, target delay, weights, then a 9x9 board
                int pos = 0;
                presetTargetCell = arrayOfByte[pos++];
                maxValue = arrayOfByte[pos++] & 0xFF;
                // The two header bytes form an unsigned big-endian value in thousands; bytes 0x01
                // 0x2C give 300, so maxValue becomes 300000.
                maxValue = maxValue << 8 | arrayOfByte[pos++] & 0xFF;
                maxValue *= 1000;
                levelOption = arrayOfByte[pos++] & 0xFF;
                targetDelay = arrayOfByte[pos++];
                currentValue = 0;
                elapsedWork = 0;
                levelDone = false;

                headerSum = 0;
                // Weights are signed bytes, so a negative weight lowers headerSum.
                for (byte b = 0; b < 9; b++) {
                    headerSum += pieceWeights[b] = arrayOfByte[pos++];
                }
                extraWeightSum = 0;
                for (byte b1 = 0; b1 < 3; b1++) {
                    extraWeightSum += extraWeights[b1] = arrayOfByte[pos++];
                }

                for (byte b2 = 0; b2 < 9; b2++) {
                    for (byte b = 0; b < 9; b++) {
                        byte code;
                        // A negative board byte asks for a random piece in that cell.
                        if ((code = arrayOfByte[pos++]) < 0) code = randomPieceCode();
                        setCell(cellIndex(b, b2), code);
                    }
                }
                boardReady = true;
                levelBaseAtStart = levelBase;
                resetSelection();
                // targetDelay is signed; a negative value gives a negative delay and the level
                // runs with no active cell.
                int delay = targetDelay * 100;
                rateFactor = 0;
                if (delay < 0) {
                    activeCell = -1;
                } else {
                    if (presetTargetCell < 0) {
                        // Scans forward from a random start, wrapping at 90, until a cell with
                        // code 2 to 8 is found. If the board has none, this never ends.
                        activeCell = nextPositiveRandom() % 90;
                        byte cell;
                        while ((cell = getCell(activeCell)) <= 1 || cell >= 9) {
                            if (++activeCell < 90) continue;
                            activeCell = 0;
                        }
                    } else {
                        activeCell = presetTargetCell;
                    }
                    direction = nextPositiveRandom() % 6;
                    cycleLength = 0;

                    setCell(activeCell, 15);
                    idleTimer = 0;
                    holdTimer = delay;
                    offsetX = 0;
                    offsetY = 0;
                    penaltyTimer = 0;
                    previousCell = -1;
                }
                // Searches from cell 44 with wraparound for a start cell coded 2 to 10 whose kind
                // bits are not 3 or 4; with no such cell the loop never ends.
                byte b3 = 44;
                for (; ; ) {
                    byte code = getCell(b3);
                    byte kind = (byte) ((code & 0x70) >> 4);
                    if (code < 2 || code > 10 ||
                            kind == 3 || kind == 4) {
                        if (++b3 >= 90) b3 = 0;
                        continue;
                    }
                    break;
                }
                startCell = b3;
                // On every tenth level the limit grows by a quarter and that quarter is granted up
                // front; a limit of 300000 becomes 375000 with 75000 already filled.
                if (settings[4] % 10 == 0) {
                    int bonus = maxValue >> 2;
                    maxValue += bonus;
                    currentValue = bonus;
                } else {
                    currentValue = 0;
                }
                levelStarted = true;
                layoutScreen();

                resetGame();

                pushUndo(3);
                break;
            }
            case 5:
            case 6:
            case 7:
                updateLevelLabels();
                chooseMode();
                break;
            case 9:
                updateLevelLabels();
                if (!enqueueMessage(0)) {
                    drawMessage((settings[4] % 10 == 0) ? ((getOutcome() == 2) ? buildMessage(130, false) : buildMessage(131, true)) : ((getOutcome() == 2) ? buildMessage(127, false) : buildMessage(128, true)));
                }
                break;
            case 10:
                drawNumberTile(settings[4], false);
                break;
            case 11:
                drawNumberTile(settings[4], true);
                break;
            case 14: {
                int score = levelBase;
                int entered;
                if (scoreRank(0, score) > -1) {
                    openTextEntry(0, padText(strings[33], "", 31, 8), score, 0, 0, null);
                    showText(buildClock(), 37, -1);
                    entered = 1;
                } else {
                    entered = 0;
                }
                if (entered == 0) {
                    resetMenu();
                }
                break;
            }
            case 18:
                showStringScreen(133, false);
                break;
            case 20:
                i++;
                settings[3] = 61;
                showStringScreen(134, false);
                break;
            case 21:
                i++;
                break;
            case 22:
                i++;
                showStringScreen(135, false);
                break;
            case 23:
                i++;
                break;
            default:
                break;
        }
        setStage(i);
        stateChanged = true;
    }

    private static void shiftCounter(int paramInt) {
        int i = readOptionInt(6);
        writeOptionInt(6, i + paramInt);

        int j = 0;
        // An event fires only when the change moves the total into another tier.
        if ((j = scoreTier(i + paramInt)) != scoreTier(i)) onEvent(16, j, 0);
    }

    private static void raiseStat(int paramInt1, int paramInt2) {
        int i = paramInt2;
        // Records the stat only when it beats the stored value, but the event fires either way.
        paramInt2 = paramInt1;
        if (settings[paramInt2 + 10] < i) {
            settings[paramInt2 + 10] = (byte) i;
            saveOptions();
        }
        onEvent(11, paramInt1, i);
    }

    /**
     * Tiers halve from 5000000: at least 5000000 is 4, 2500000 is 3, 1250000 is 2, 625000 is 1,
     * below that 0.
     */
    private static int scoreTier(int paramInt) {
        int i = 5000000;
        for (byte b = 4; b > 0; b--) {
            if (paramInt >= i) return b;
            i = i >> 1;
        }
        return 0;
    }

    private static String formatNumber(int paramInt) {
        return groupThousands("" + paramInt);
    }

    /**
     * Digit strings only: a leading minus sign counts as a digit, so -100 comes out as "-,100".
     * "1234567" gives "1,234,567".
     */
    private static String groupThousands(String paramString) {
        StringBuffer stringBuffer = new StringBuffer();
        int i = 0;
        int j;
        if ((i = (j = paramString.length()) % 3) > 0) {
            stringBuffer.append(paramString.substring(0, i));
        }
        while (i < j) {
            if (i > 0) {
                stringBuffer.append(",");
            }
            stringBuffer.append(paramString.substring(i, i + 3));

            i += 3;
        }
        String str = "";
        str = stringBuffer.toString();
        return str;
    }

    /**
     * Control characters in the text carry style and layout codes for the text renderer. The flag
     * selects the summary with the running total instead of the round score.
     */
    private static String buildMessage(int paramInt, boolean paramBoolean) {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append('\023');
        stringBuffer.append("2:");
        stringBuffer.append(strings[paramInt]);
        stringBuffer.append('\023');
        stringBuffer.append("1:\n");
        stringBuffer.append("\026");
        stringBuffer.append("\031300:");
        stringBuffer.append("\n");
        stringBuffer.append(strings[136]);
        stringBuffer.append("$" + formatNumber(earnings) + '\n');
        if (!paramBoolean) {
            stringBuffer.append(strings[139]);
            stringBuffer.append("$" + formatNumber(roundScore) + '\n');
        }
        stringBuffer.append(strings[137]);
        stringBuffer.append("" + maxCards + '\n');
        stringBuffer.append(strings[138]);
        stringBuffer.append("$" + formatNumber(bestScore));
        if (paramBoolean) {
            stringBuffer.append("\n\n" + strings[140]);
            stringBuffer.append("  $" + formatNumber(readOptionInt(6)));
        }
        String str = "";
        str = stringBuffer.toString();
        return str;
    }

    private static void updateTarget(int paramInt1, int paramInt2, int paramInt3) {
        if (activeCell < 0) return;
        int i = 0;
        int k = 0;
        int m = 0;

        if (paramInt1 == 2) {
            // A move takes the target along when the neighbouring cell in that direction is the
            // active cell.
            if ((i = neighbourCell(paramInt2, paramInt3)) == activeCell) activeCell = paramInt2;
            return;
        }
        if (paramInt1 == 1) {
            int n = cardCount;
            int b1 = 0;
            int b = 0;
            m = 0;
            // Counts special cards up to the target card; the counts only matter when the target
            // is in the selection.
            for (int b6 = 0; b6 < n; b6++) {
                int j = getCardId(b6);
                if (activeCell == j) {
                    m = 1;
                    break;
                }
                if (((k = getCell(j)) & 0xF) == 10) b1++;
                if (lowNibble(k) == 9) b++;
            }
            if (m != 0) {
                i = b1;
                // A selection of 5 including the target, with one card of low nibble 10 and none
                // of 9, adds (3 + 0) * 2 = 6.
                k = (n >> 1) + 1;
                rateFactor += (k + b * 5) * (b1 + 1);
                onEvent(23, activeCell, n);

                penaltyTimer = 912;
            }
            return;
        }
    }

    private static int pageSize(int paramInt) {
        if (paramInt == 2) return 1025;
        return 1024;
    }

    private static int mappedCode(int paramInt) {
        switch (paramInt) {
            case 1:
                return 61;
            case 2:
                return 31;
        }
        return -1;
    }

    private static int lookupCode(int paramInt) {
        int i;
        if ((i = mappedCode(paramInt)) < 0) return -1;
        return getImageWidth(i);
    }

    private static String buildClock() {
        StringBuffer stringBuffer = new StringBuffer();

        for (byte b = 0; b < 10; b++) {
            stringBuffer.append(
                    replacePlaceholder(
                            replacePlaceholder(
                                    replacePlaceholder(strings[35], "" + highScores[10 + b], 1),
                                    clockLabels[b], 2),
                            formatNumber(highScores[b]), 3));
        }
        String str = "";

        str = stringBuffer.toString();
        return str;
    }

    private static void clearFocus() {
        focused = false;
        pendingIndex = -1;
    }

    private static void chooseMode() {
        // Music follows the stage: every tenth level and low time override the stage choice.
        int i = (settings[4] - 1) / 10 + 1, j;
        if (isTimeLow()) j = 8;
        else if (settings[4] % 10 == 0) {
            j = 7;
        } else if (i == 3 || i == 6) {
            j = 6;
        } else if (i == 2 || i == 5) {
            j = 5;
        } else {
            j = 4;
        }
        setMode(j, 0);
    }

    private static void setMode(int paramInt1, int paramInt2) {
        // Restarts the sound only when the mode changes, so calling this again in the same mode
        // never restarts the track.
        if (pendingIndex != paramInt1) {
            pendingIndex = paramInt1;
            stopAllSounds();
            playSound(paramInt1, 160, paramInt2);
        }
    }

    public GameScreen() {
        super(false);
    }

    public GameScreen(GameMidlet paramGameMidlet) {
        super(false);

        midlet = paramGameMidlet;

        instance = this;

        setFullScreenMode(true);

        // The thread is created here but not started.
        gameThread = new Thread(this);
    }
}
