package app.primary;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

// This file holds the last part of the MainCanvas class: saving and loading the game,
// high-score handling, the name entry and loading screens, and the status bar drawing.
public final class MainCanvas extends GameCanvas implements Runnable {
    private static int[] crcTable;
    private static int dataOffset;
    private static int dataLength;
    private static boolean repaintNeeded;
    private static byte[] iendChunk = "IEND".getBytes();
    private static byte[] idatChunk = "IDAT".getBytes();
    private static boolean soundEnabled = false;
    private static byte[] readBuffer = new byte[4096];
    private static int bufferLength;
    private static Player[] players;
    private static int currentPlayer;
    private static boolean vibrationEnabled = false;
    private static int screenWidth;
    private static int screenHeight;
    private static Font font = Font.getFont(0, 0, 8);
    private static int outlineColor;
    private static int pressedKey = -1;
    private static int keyStates = 0;
    /**
     * Both start at 0, since screenWidth and screenHeight have no value yet when these
     * initialisers run.
     */
    private static int lastWidth = MainCanvas.screenWidth;
    private static int lastHeight = MainCanvas.screenHeight;
    private static int lastTime;
    private static int currentTime;
    private static boolean paintRequested;
    private static boolean sizeChanged;
    private static int touchX;
    private static int touchY;
    private static int touchState;
    private static int menuIndex;
    private static int menuOffset;
    private static byte[] settings;
    private static short[] menuData;
    private static int[] menuItems;
    private static boolean menuVisible;
    private static boolean backgroundReady;
    private static byte language;
    private static String[] texts = new String[320];
    private static boolean textsLoaded;
    private static Graphics graphics;
    private static ByteArrayOutputStream byteOut;
    private static DataOutputStream dataOut;
    private static ByteArrayInputStream byteIn;
    private static DataInputStream dataIn;
    private static MainMidlet midlet;
    public static Thread gameThread;
    private static MainCanvas instance;
    private static boolean gameStarted;
    private static boolean headerHidden;
    private static int[] screenStack = new int[5];
    private static int screenDepth;
    private static int titleTextId;
    private static int listOffset;
    private static int scoreScreenMode;
    private static int listSize;
    private static int highlightY;
    private static int highlightHeight;
    private static int scoreTableState;
    private static int[] scoreTable;
    private static String[] scoreNames;
    private static int popupX;
    private static int popupY;
    private static int popupWidth;
    private static int popupHeight;
    private static int popupLines;
    private static int popupScroll;
    private static String enteredName;
    private static int lastKeyTime;
    private static boolean cursorVisible;
    private static int messageEndTime;
    private static int messageSound;
    private static boolean introPending;
    private static int levelPoints;
    private static int fullTimer;
    private static int[] spriteFrames;
    private static int[] spriteRows;
    private static int[] spriteFlags;
    private static int[] stackCards;
    private static int[] queueItems;
    private static int[] bonusItems;
    private static int[] bonusLevels;
    private static boolean extraActive;
    private static int specialItem;
    private static int timer;
    private static int comboCount;
    private static int bonusTime;
    private static boolean demoMode;
    private static int startPoints;
    private static int moveCount;
    private static int availableMoves;
    private static boolean noMoves;
    private static int selectedFrom;
    private static int selectedTo;
    private static int targetPoints;
    private static int earnedPoints;
    private static int moveTimer;
    private static int progressWidth;
    private static int lifeLostTime;
    private static short[] levelData;
    private static boolean gameOver;
    private static int score;
    private static int level;
    private static int lives;
    private static int gameState;
    private static int gameTime;
    private static int frameCount;
    private static int animationStart;
    private static boolean musicPlaying;
    private static int nameBoxWidth;
    private static String lastName;
    private static boolean newHighScore;
    private static boolean imagesLoaded;

    private static void drawStatusBar() {
        int rightEdge = screenWidth - (screenWidth >> 6);
        for (int x = 0; x < screenWidth; x += 36) {
            drawFrame(127, x, screenHeight, 36, 0);
        }
        graphics.setColor(9906217);
        graphics.drawLine(0, screenHeight - 31 - 1, screenWidth, screenHeight - 31 - 1);
        if (!demoMode) {
            // Empty progress bar: left cap, middle pieces, right cap
            drawFrame(310, screenWidth / 3, screenHeight - 12 - 4, 20, 0);
            // The right cap sits at rightEdge − 99. On a 240 px screen (rightEdge 237) the bar
            // spans x 80 to 138, with middle pieces at 86 to 128 in 6 px steps.
            for (int x = screenWidth / 3 + 6; x < screenWidth / 3 + (screenWidth - (screenWidth >> 6) - 32 - 12 - screenWidth / 3 - 4 - 51) - 6; x += 6) {
                drawFrame(311, x, screenHeight - 12 - 4, 20, 0);
            }
            drawFrame(312, screenWidth / 3 + (screenWidth - (screenWidth >> 6) - 32 - 12 - screenWidth / 3 - 4 - 51), screenHeight - 12 - 4, 24, 0);
            // Filled part, clipped to the current progress
            setClipRect(screenWidth / 3, screenHeight - 12 - 4, progressWidth, 12);
            drawFrame(307, screenWidth / 3, screenHeight - 12 - 4, 20, 0);
            for (int x = screenWidth / 3 + 6; x < screenWidth / 3 + (screenWidth - (screenWidth >> 6) - 32 - 12 - screenWidth / 3 - 4 - 51) - 6; x += 6) {
                drawFrame(308, x, screenHeight - 12 - 4, 20, 0);
            }
            drawFrame(309, screenWidth / 3 + (screenWidth - (screenWidth >> 6) - 32 - 12 - screenWidth / 3 - 4 - 51), screenHeight - 12 - 4, 24, 0);
        }
        setClipRect(0, 0, screenWidth, screenHeight);
        if (!demoMode) {
            int remaining;
            if ((remaining = remainingScore()) < 0) {
                remaining = 0;
            }
            drawFrame(59, 4, screenHeight, 36, 0);
            drawNumber(remaining, 19, screenHeight - 1, 49, 36, -1);
        }
        drawFrame(126, rightEdge, screenHeight - 4, 40, 0);
        if (!demoMode) {
            int iconX = screenWidth - (screenWidth >> 6) - 32 - 12 - 32;
            int slot = 0;
            while (slot < 4) {
                int frame = 119;
                // Slots left of index 4 − lives show the used-up frame, so with 3 lives slot 0 is
                // empty and slots 1 to 3 are full.
                if (slot < 4 - lives) {
                    frame = 121;
                }
                // Only the icon at index 4 − lives is animated, and only once lifeLostTime is set
                // and gameTime has passed it; -1 means no animation.
                if (slot == 4 - lives && lifeLostTime != -1 && gameTime > lifeLostTime) {
                    if (gameTime >= lifeLostTime + 3000) {
                        // The lost life icon falls off the screen
                        int elapsed = gameTime - (lifeLostTime + 3000);
                        // dropY works out to (elapsed² − 464·elapsed)/2000. The icon first rises,
                        // peaking about 26 px up at 232 ms. It is back at its start at 464 ms and
                        // is 268 px lower at 1000 ms.
                        int dropY = (elapsed * 2 * (screenHeight + 15 - (screenHeight - 4 + 1)) - elapsed * 500 + elapsed * elapsed) / 2000;
                        // Moves left half a screen width per second, e.g. 120 px per second on a
                        // 240 px screen.
                        int dropX = -(screenWidth >> 1) * elapsed / 1000;
                        // The emptied icon stays in place while the full one falls away from it.
                        drawFrame(121, iconX, screenHeight - 4 + 1, 40, 0);
                        drawFrame(119, iconX + dropX, screenHeight - 4 + 1 + dropY, 40, 0);
                    } else {
                        // It stays full for 250 ms, then blinks with a 500 ms period until 3000
                        // ms.
                        if (gameTime > lifeLostTime + 250 && gameTime % 500 < 250) {
                            frame = 121;
                        }
                        drawFrame(frame, iconX, screenHeight - 4 + 1, 40, 0);
                    }
                } else {
                    drawFrame(frame, iconX, screenHeight - 4 + 1, 40, 0);
                }
                slot++;
                iconX += 16;
            }
        }
    }

    private static void saveGame(int levelNumber, int totalScore, int livesLeft) {
        // The save flag is cleared first and set only after writeRecord returns, so a failed write
        // leaves continue disabled. In that case saveOptions is not called and the cleared flag is
        // kept only in memory.
        settings[6] = 0;
        try {
            byteOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteOut);
            // Record layout is three ints (level, score, level points), then bytes for lives, 3
            // stack cards, 3 queue items, 2 item/level pairs, the special item, the two active
            // flags and the combo count. loadGame reads the same order, so both must change
            // together.
            dataOut.writeInt(levelNumber);
            dataOut.writeInt(totalScore);
            dataOut.writeInt(levelPoints);
            dataOut.writeByte(livesLeft);
            for (int n = 0; n < 3; n++) {
                // Values are written as bytes, so each must fit −128..127. loadGame treats
                // negative bytes as empty slots.
                dataOut.writeByte(stackCards[n]);
            }
            for (int n = 0; n < 3; n++) {
                dataOut.writeByte(queueItems[n]);
            }
            for (int n = 0; n < 2; n++) {
                dataOut.writeByte(bonusItems[n]);
                dataOut.writeByte(bonusLevels[n]);
            }
            dataOut.writeByte(specialItem);
            dataOut.writeByte(findSlot(6, 0) == -1 ? 0 : 1);
            dataOut.writeByte(findSlot(7, 0) == -1 ? 0 : 1);
            dataOut.writeByte(comboCount);
            byte[] data = byteOut.toByteArray();
            byteOut = null;
            dataOut = null;
            writeRecord("savegame", data);
            settings[6] = 1;
            // The level is kept as a byte in settings, which holds up to 127; the last level is
            // 48.
            settings[3] = (byte) levelNumber;
            saveOptions();
        } catch (Exception e) {
        }
        updateContinueItem();
    }

    private static void loadGame() {
        // resetGame runs first so a missing save still leaves a fresh game. A read error returns
        // with the fields read so far already applied.
        resetGame();
        byte[] data;
        // The record is used only while settings[6] is 1. deleteSave clears just that flag and
        // leaves the record in place.
        if (settings[6] == 1 && (data = readRecord("savegame")) != null) {
            try {
                byteIn = new ByteArrayInputStream(data);
                dataIn = new DataInputStream(byteIn);
                level = dataIn.readInt();
                score = dataIn.readInt();
                levelPoints = dataIn.readInt();
                lives = dataIn.readByte();
                for (int n = 0; n < 18; n++) {
                    clearSlot(n);
                }
                // The board is rebuilt from cleared slots before the saved items are re-applied
                // onto it.
                applyItem(5, buildBoard());
                for (int n = 0; n < 3; n++) {
                    byte value = dataIn.readByte();
                    if (value >= 0) {
                        applyItem(1, setStackCard(n, value));
                    }
                }
                for (int n = 0; n < 3; n++) {
                    byte value = dataIn.readByte();
                    if (value >= 0) {
                        applyItem(2, setQueueItem(n, value));
                    }
                }
                for (int n = 0; n < 2; n++) {
                    byte item = dataIn.readByte();
                    if (item >= 0) {
                        applyItem(3, setBonusItem(n, item));
                    }
                    // The item level is read even when the item byte is negative, which keeps the
                    // stream aligned.
                    byte itemLevel = dataIn.readByte();
                    if (itemLevel >= 0) {
                        bonusLevels[n] = itemLevel;
                        applyItem(9, n);
                    }
                }
                byte special = dataIn.readByte();
                if (special >= 0) {
                    applyItem(4, setSpecialItem(special));
                }
                if (dataIn.readByte() == 1) {
                    extraActive = false;
                    applyItem(6, 0);
                }
                if (dataIn.readByte() == 1) {
                    // Only whether the timer was active is stored, so it restarts from fullTimer
                    // rather than from the time left.
                    timer = fullTimer;
                    applyItem(7, 0);
                }
                comboCount = dataIn.readByte();
                applyItem(8, 0);
                byteIn = null;
                dataIn = null;
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    private static void deleteSave() {
        settings[6] = 0;
        updateContinueItem();
        saveOptions();
    }

    private static void endGame() {
        // The score is captured first because resetGame at the end zeroes it.
        int finalScore = score;
        loadHighScores(0);
        newHighScore = false;
        // Strictly greater, so a score equal to the tenth entry does not enter the table.
        if (finalScore > scoreTable[9]) {
            String name = lastName = loadPlayerName();
            String entered = editText(texts[29], name, 33, 8);
            if (scoreTableState != 0 || scoreTable == null) {
                loadHighScores(0);
            }
            int insertedAt = -1;
            // Inserts before the first strictly lower score. The new entry goes below existing
            // equal scores and the bottom row is dropped.
            for (int rank = 0; rank < 10; rank++) {
                if (finalScore > scoreTable[rank]) {
                    // Shift the lower entries down; the table holds 5 int columns and 2 name columns of 10 rows
                    for (int row = 8; row >= rank; row--) {
                        for (int column = 0; column < 5; column++) {
                            scoreTable[row + 1 + column * 10] = scoreTable[row + column * 10];
                        }
                        for (int column = 0; column < 2; column++) {
                            scoreNames[row + 1 + column * 10] = scoreNames[row + column * 10];
                        }
                    }
                    // Columns sit at offsets 0, 10, 20, 30 and 40: score, place, a zero, the time
                    // in seconds since the epoch, and a flag set here to 0.
                    scoreTable[rank] = finalScore;
                    scoreTable[rank + 10] = rank;
                    scoreTable[rank + 20] = 0;
                    scoreTable[rank + 30] = (int) (System.currentTimeMillis() / 1000L);
                    scoreTable[rank + 40] = 0;
                    scoreNames[rank] = entered;
                    scoreNames[rank + 10] = "";
                    insertedAt = rank;
                    break;
                }
            }
            if (insertedAt >= 0) {
                // Renumber the places; flagged entries with an equal score share a place
                int place = 1;
                int previousScore = -1;
                for (int row = 0; row < 10; row++) {
                    // A row shares the previous place only if its score equals the previous one
                    // and its flag column is nonzero. For example, scores 500, 500 (flagged), 400
                    // get places 1, 1, 3. New entries have flag 0, so they never share.
                    if (scoreTable[row] == previousScore && scoreTable[row + 40] != 0) {
                        scoreTable[row + 10] = place;
                    } else {
                        scoreTable[row + 10] = row + 1;
                        place = row + 1;
                        previousScore = scoreTable[row];
                    }
                }
                saveHighScores();
            }
            // The stored name prefills the next entry.
            savePlayerName(entered);
            scoreScreenMode = 5;
            newHighScore = true;
            saveHighScores();
        }
        resetGame();
        gameOver = true;
    }

    private static void resetGame() {
        score = 0;
        level = 1;
        lives = 4;
        gameState = 0;
        resetScoreTimer();
    }

    private static void setGameState(int state) {
        switch (state) {
            case 1:
                if (!demoMode) {
                    introPending = true;
                }
                break;
            case 2:
                deleteSave();
                endGame();
                break;
            case 3:
                enterPhase(4, -1);
                // Adds only what was earned this level on top of startPoints.
                score += levelPoints - startPoints;
                // Level 48 is the last, so the save is deleted instead of saving level 49.
                if (level >= 48) {
                    deleteSave();
                    break;
                }
                saveGame(level + 1, score, lives);
                break;
            case 5:
                // Levels 1, 13, 25 and 37 load groups 0 to 3.
                if ((level - 1) % 12 == 0) {
                    loadGroup((level - 1) / 12);
                }
                // Options are saved only when the stored level changes.
                if (level != settings[3]) {
                    settings[3] = (byte) level;
                    saveOptions();
                }
                // levelData holds four shorts per level: entry 0 is the time limit in seconds and
                // entry 1 the layout. For example, level 13 reads levelData[48] and [49].
                loadLayout(levelData[4 * (level - 1) + 1], 0);
                setTimeLimit(levelData[4 * (level - 1)] * 1000);
                break;
            case 6:
                // Intro variant 1 is for the first level, 2 for the first level of each later
                // group, and 0 otherwise.
                if (level == 1) {
                    showLevelIntro(1);
                    break;
                }
                if ((level - 1) % 12 == 0) {
                    showLevelIntro(2);
                    break;
                }
                showLevelIntro(0);
                break;
            case 7:
                {
                    openScreen(7);
                    String message;
                    // The first level's message has no timeout (-1); later ones close 3000 ms
                    // after showing.
                    if (level <= 1) {
                        messageEndTime = -1;
                        message = texts[38];
                        messageSound = 404;
                    } else {
                        messageEndTime = gameTime + 3000;
                        message = texts[313];
                        messageSound = 405;
                    }
                    // The box height is the number of whole font lines that fit between y 145 and
                    // the soft-key line, plus 4. The box is centred in that space.
                    showTextBox(0, message, screenWidth >> 5,
                            (screenHeight - 1 - getFontHeight(1024)) / 2
                            - (145 + ((screenHeight - 1 - getFontHeight(1024) - 145 - 4 - 2 - 2) / getFontHeight(0) * getFontHeight(0) + 4)) / 2 + 145 + 1,
                            screenWidth - (screenWidth >> 5 << 1), (screenHeight - 1 - getFontHeight(1024) - 145 - 4 - 2 - 2) / getFontHeight(0) * getFontHeight(0) + 4, 2, 2, 15,
                            true);
                    break;
                }
            case 9:
                enterPhase(5, -1);
                // Losing a life drops the points earned this level and saves the same level with
                // one life fewer, so continuing replays it.
                levelPoints = startPoints;
                saveGame(level, score, lives - 1);
                // Starts the falling-icon animation in drawStatusBar.
                lifeLostTime = gameTime;
                break;
            case 10:
                buildMoveList();
                moveCount = 0;
                moveTimer = 0;
                targetPoints = levelPoints;
                earnedPoints = 0;
                // With no moves available, the selection is left as it was and noMoves is set.
                if (availableMoves <= 0) {
                    noMoves = true;
                    break;
                }
                noMoves = false;
                selectedFrom = -1;
                selectedTo = -1;
                selectNextMove(0);
                break;
            case 11:
                endGame();
                break;
            default:
                break;
        }
        // gameState is assigned after the handlers, so they still see the previous state. It also
        // overrides the 0 that resetGame sets inside endGame.
        MainCanvas.gameState = state;
    }

    private static void drawLoadingScreen() {
        if (backgroundReady) {
            for (int y = 0; y < screenHeight; y += 26) {
                for (int x = 0; x < screenWidth; x += 26) {
                    drawFrame(20, x, y, 20, 0);
                }
            }
        } else {
            graphics.setColor(7446955);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
        }
        String text = texts[18];
        // Shows one to three dots, cycling each frame.
        int dots = frameCount % 3;
        for (int n = 0; n <= dots; n++) {
            text = new StringBuffer().append(text).append('.').toString();
        }
        graphics.setColor(2775432);
        drawString(0, text, screenWidth >> 5, screenHeight - 1 - getFontHeight(1024), 20);
        if (backgroundReady && imagesLoaded) {
            if (animationStart == -1) {
                animationStart = frameCount;
            }
            // Seven-step cycle in which each step adds one sprite change. Step 6 draws nothing,
            // giving a blank frame before the cycle repeats.
            int step = (frameCount - animationStart) % 7;
            int sprite = allocSprite(0);
            if (step > 0) {
                spriteRows[sprite << 1] = 0;
            }
            if (step > 1) {
                spriteFrames[(sprite << 1) + 1] = 1;
            }
            if (step > 2) {
                spriteRows[(sprite << 1) + 1] = 1;
            }
            if (step > 3) {
                spriteFlags[(sprite << 1) + 1] = 0;
            }
            if (step != 6) {
                drawSprite(sprite, screenWidth >> 1, screenHeight >> 1, true, -1, false);
            }
            // The sprite is allocated and released within the same frame, so none is held between
            // frames.
            releaseSprite(sprite);
        }
    }

    // Enables the "continue" menu entry only while a saved game exists
    private static void updateContinueItem() {
        if (settings[6] == 1) {
            menuData[545] = 0;
            short flags = menuData[548];
            menuData[548] = (short) (flags | 1);
            return;
        }
        menuData[545] = 2;
        short flags = menuData[548];
        menuData[548] = (short) (flags & ~1);
    }

    private static void startGameAt(int newLevel, int newScore) {
        // Starting at a chosen level discards any saved game first.
        deleteSave();
        resetGame();
        MainCanvas.level = newLevel;
        MainCanvas.score = newScore;
        levelPoints = newScore;
        lives = 4;
        gameStarted = true;
    }

    private static void drawMenuBackground() {
        for (int y = 0; y < screenHeight; y += 26) {
            for (int x = 0; x < screenWidth; x += 26) {
                drawFrame(20, x, y, 20, 0);
            }
        }
        boolean framed;
        if (imagesLoaded) {
            // These screens get the framed panel; all others get the header art and coloured body.
            if (screenStack[screenDepth] != 9 && screenStack[screenDepth] != 7 && screenStack[screenDepth] != 8
                    && screenStack[screenDepth] != 5 && screenStack[screenDepth] != 3 && screenStack[screenDepth] != -1) {
                drawFrame(0, screenWidth >> 1, 1, 17, 0);
                for (int x = (screenWidth >> 1) - 109; x >= 0; x -= 37) {
                    drawFrame(7, x, 87, 40, 0);
                }
                for (int x = (screenWidth >> 1) + 109; x < screenWidth; x += 37) {
                    drawFrame(7, x, 87, 36, 0);
                }
                graphics.setColor(16776794);
                graphics.fillRect(0, 87, screenWidth, screenHeight - (screenHeight >> 6) - 25 - 87);
                if (!headerHidden) {
                    graphics.setColor(16777215);
                    graphics.fillRect(0, highlightY, screenWidth, highlightY + getFontHeight(0) - highlightY);
                }
                for (int x = 0; x < screenWidth; x += 37) {
                    drawFrame(6, x, screenHeight - (screenHeight >> 6), 36, 0);
                }
                // phase runs 0 to 4 each second. The four decorations use staggered phases, so
                // each shows a different frame.
                int phase = 5 * (currentTime % 1000) / 1000;
                drawFrame(phase + 1, 30 + ((screenWidth >> 1) - 109), 15, 33, 0);
                drawFrame(1 + (phase + 1) % 5, 50 + ((screenWidth >> 1) - 109), 18, 33, 0);
                drawFrame(1 + (phase + 2) % 5, 169 + ((screenWidth >> 1) - 109), 25, 33, 0);
                drawFrame(1 + (phase + 3) % 5, 190 + ((screenWidth >> 1) - 109), 12, 33, 0);
                if (!headerHidden) {
                    graphics.setColor(16777215);
                    graphics.fillRect(0, highlightY, screenWidth, highlightY + getFontHeight(0) - highlightY);
                }
                framed = false;
            } else {
                // The panel margin is (screenWidth >> 5 >> 1) + 1. On a 240 px screen that is 4,
                // giving x 3 and width 234.
                int bottom = screenHeight - 1 - getFontHeight(1024) - ((screenWidth >> 5 >> 1) + 1);
                // Draws the shadow copies 4 px and 2 px offset before the panel itself.
                for (int shadow = 2; shadow > 0; shadow--) {
                    graphics.setColor(16777215);
                    graphics.fillRect((screenWidth >> 5) - ((screenWidth >> 5 >> 1) + 1) + shadow * 2, (screenWidth >> 5 >> 1) + 1 + shadow * 2,
                            screenWidth - (screenWidth >> 5) - (screenWidth >> 5) + 2 * ((screenWidth >> 5 >> 1) + 1), bottom - ((screenWidth >> 5 >> 1) + 1));
                    graphics.setColor(241130);
                    graphics.drawRect((screenWidth >> 5) - ((screenWidth >> 5 >> 1) + 1) + shadow * 2, (screenWidth >> 5 >> 1) + 1 + shadow * 2,
                            screenWidth - (screenWidth >> 5) - (screenWidth >> 5) + 2 * ((screenWidth >> 5 >> 1) + 1) - 1, bottom - ((screenWidth >> 5 >> 1) + 1));
                }
                fillGradient((screenWidth >> 5) - ((screenWidth >> 5 >> 1) + 1), (screenWidth >> 5 >> 1) + 1, screenWidth - (screenWidth >> 5) - (screenWidth >> 5) + 2 * ((screenWidth >> 5 >> 1) + 1),
                        86 + (screenHeight >> 6) - ((screenWidth >> 5 >> 1) + 1), 16777215, 11459583, 8);
                graphics.setColor(11459583);
                graphics.fillRect((screenWidth >> 5) - ((screenWidth >> 5 >> 1) + 1), 86 + (screenHeight >> 6),
                        screenWidth - (screenWidth >> 5) - (screenWidth >> 5) + 2 * ((screenWidth >> 5 >> 1) + 1), bottom - (86 + (screenHeight >> 6)));
                graphics.setColor(241130);
                graphics.drawRect((screenWidth >> 5) - ((screenWidth >> 5 >> 1) + 1), (screenWidth >> 5 >> 1) + 1,
                        screenWidth - (screenWidth >> 5) - (screenWidth >> 5) + 2 * ((screenWidth >> 5 >> 1) + 1) - 1, bottom - ((screenWidth >> 5 >> 1) + 1));
                drawFrame(21, (screenWidth >> 5 >> 1) + 1 + 4, (screenWidth >> 5 >> 1) + 1 + 4, 20, 0);
                drawFrame(21, screenWidth - ((screenWidth >> 5 >> 1) + 1) - 4, (screenWidth >> 5 >> 1) + 1 + 4, 24, 0);
                framed = true;
            }
        } else {
            framed = false;
        }
        // The title is drawn only on framed screens.
        if (!headerHidden && framed) {
            String title = texts[titleTextId];
            if (screenStack[screenDepth] == 0 || screenStack[screenDepth] == 3) {
                title = texts[47];
            }
            graphics.setColor(16772710);
            outlineColor = 3158064;
            drawString(1025, title, screenWidth >> 1, screenHeight >> 4, 17);
        }
    }

    private static void applySetting(int index) {
        // Turning setting 4 off during demo mode starts the real game at once.
        if (index == 4 && settings[4] == 0 && demoMode) {
            demoMode = false;
            startLevel();
            setGameState(1);
        }
        if (index == 0) {
            if (settings[0] == 0) {
                musicPlaying = false;
                return;
            }
            // musicPlaying keeps the music from being restarted when it is already on.
            if (!musicPlaying) {
                playSound(0, 0);
                musicPlaying = true;
            }
        }
    }

    private static String formatHighScores() {
        StringBuffer buffer = new StringBuffer();
        for (int row = 0; row < 10; row++) {
            // Fills fields 1, 2 and 3 of the row template with place, name and score, one row per
            // entry.
            buffer.append(replaceField(replaceField(replaceField(texts[49], new StringBuffer().append(scoreTable[row + 10]).toString(), 1),
                    new StringBuffer().append(scoreNames[row]).toString(), 2), new StringBuffer().append(scoreTable[row]).toString(), 3));
        }
        return buffer.toString();
    }

    private static String loadPlayerName() {
        // Returns an empty name when there is no record or it cannot be read.
        String name = "";
        byte[] data;
        if ((data = readRecord("hsname")) != null) {
            try {
                byteIn = new ByteArrayInputStream(data);
                dataIn = new DataInputStream(byteIn);
                name = dataIn.readUTF();
                byteIn = null;
                dataIn = null;
            } catch (Exception e) {
            }
        }
        return name;
    }

    private static void savePlayerName(String name) {
        try {
            byteOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteOut);
            dataOut.writeUTF(name);
            byte[] data = byteOut.toByteArray();
            byteOut = null;
            dataOut = null;
            writeRecord("hsname", data);
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static void drawNameEntry() {
        for (int y = 0; y < screenHeight; y += 26) {
            for (int x = 0; x < screenWidth; x += 26) {
                drawFrame(20, x, y, 20, 0);
            }
        }
        int boxWidth = nameBoxWidth;
        int nameX = (screenWidth >> 1) - (boxWidth >> 1) + 3;
        // A box wider than the screen is narrowed to leave 1 px on each side, and the text starts
        // at x 3.
        if (boxWidth > screenWidth - 2) {
            boxWidth = screenWidth - 2;
            nameX = 3;
        }
        int lineHeight = getFontHeight(0);
        int boxX = (screenWidth >> 1) - (boxWidth >> 1);
        int titleY = screenHeight >> 4;
        String name = enteredName;
        graphics.setColor(540784);
        drawString(0, texts[29], screenWidth >> 1, titleY, 17);
        int boxY;
        // The box is never placed higher than screen centre minus 14, which is half its 28 px
        // height.
        if ((boxY = titleY + lineHeight + (lineHeight >> 3)) < (screenHeight >> 1) - 14) {
            boxY = (screenHeight >> 1) - 14;
        }
        int textY = boxY + 14 - (lineHeight >> 1);
        graphics.setColor(16777079);
        graphics.fillRect(boxX, boxY, boxWidth - 1, 27);
        graphics.setColor(4737088);
        graphics.drawRect(boxX, boxY, boxWidth - 1, 27);
        graphics.setColor(540784);
        drawString(0, name, nameX, textY, 20);
        // Underline either the free position or the last typed character
        String shown = enteredName;
        int length = shown.length();
        int cursorWidth;
        // While the name is under 8 characters, the underscore shows when it is empty, on blink,
        // or 1000 ms after the last key. Otherwise the last typed character is underlined, which
        // is always the case at 8 characters.
        if (length < 8 && (length <= 0 || cursorVisible || currentTime - lastKeyTime > 1000)) {
            cursorWidth = stringWidth(0, "_");
        } else {
            cursorWidth = stringWidth(0, shown.substring(length - 1, length));
            shown = shown.substring(0, length - 1);
        }
        int cursorX = nameX + stringWidth(0, shown);
        int cursorY = textY + lineHeight;
        graphics.drawLine(cursorX, cursorY, cursorX + cursorWidth, cursorY);
        drawSoftKeyLabels(34, 32);
    }

    public MainCanvas() {
        // This constructor sets neither the instance, the owner nor the thread.
        super(false);
    }

    public MainCanvas(MainMidlet owner) {
        super(false);
        MainCanvas.midlet = owner;
        instance = this;
        setFullScreenMode(true);
        // The thread is created here but not started.
        gameThread = new Thread(this);
    }
}
