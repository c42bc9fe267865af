package app.primary;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

/**
 * Game canvas that keeps all of its state in static fields and runs loading, the splash, the menu
 * and the restaurant game from one thread in run(). Items come from a pool of 50 with two layer
 * slots each, so item n uses indices 2n and 2n + 1 of itemBase, itemTopping and itemExtra.
 * Stations, fryers, grills, blenders and the four customer seats are parallel arrays indexed by
 * slot.
 */
public final class MainCanvas extends GameCanvas implements Runnable {
    private static int[] pngPalette;
    private static int pngWidth;
    private static int pngHeight;
    private static boolean pngHasTransparency;
    private static byte[] chunkTrns = "tRNS".getBytes();
    private static byte[] chunkIend = "IEND".getBytes();
    private static byte[] chunkIdat = "IDAT".getBytes();
    private static byte[] pngReadBuffer = new byte[4096];
    private static byte[] compressedBuffer = new byte[35020];
    private static int compressedPos;
    private static int compressedLength;
    private static byte[] decodedBuffer = new byte[35020];
    private static int decodedPos;
    private static int decodedLength;
    private static boolean[] soundGroupLoaded;
    private static Player[] players;
    private static int activeSoundIndex;
    private static boolean soundEnabled = false;
    private static int screenWidth;
    private static int screenHeight;
    private static Font smallFont = Font.getFont(64, 1, 8);
    private static Font mediumFont = Font.getFont(64, 1, 0);
    private static int lastKeyCode = -1;
    private static Graphics screenGraphics = null;
    private static int keyState = 0;
    private static int initialHeight = MainCanvas.screenHeight;
    private static int previousTime;
    private static int currentTime;
    private static int pausedTime;
    private static int frameDelta;
    private static int timeAccumulator;
    private static int pointerX;
    private static int pointerY;
    private static int pointerState;
    private static int pointerTime;
    private static int startTimeMillis;
    private static int[] clipRect = new int[4];
    private static byte[] options;
    private static byte[] soundTypes;
    private static short[] resourceTable;
    private static int[] resourceOffsets;
    private static boolean initialized;
    private static boolean loadComplete;
    private static byte startupOption;
    private static boolean inputBlocked;
    private static DataInputStream resourceStream;
    private static String[] texts = new String[320];
    private static int[] keyQueue = new int[20];
    private static boolean[] flags = new boolean[110];
    private static boolean paintRequested;
    private static Graphics bufferGraphics;
    private static boolean paintAllowed;
    private static boolean gameLoaded;
    private static boolean inGame;
    private static boolean menuChanged;
    public static boolean paused;
    private static boolean needsRepaint;
    private static boolean fullRedraw;
    public static Thread thread;
    private static MainCanvas instance;
    private static int lastWaitTime;
    private static Object waitLock = new Object();
    private static boolean idle;
    private static boolean startRequested;
    private static boolean splashActive;
    private static boolean dialogOpen;
    private static boolean splashStarted;
    private static boolean menuInitialized;
    private static String statusText;
    private static int menuIndex;
    private static int menuMode;
    private static int menuPressedIndex;
    private static int menuScroll;
    private static int menuPreviousScreen;
    private static int menuHoverIndex;
    private static int menuItemCount;
    private static int menuVisibleRows;
    private static int cursorY;
    private static int pendingScreen;
    private static int menuOffset;
    private static int[] menuItemIds = new int[150];
    private static String[] menuItemTexts = new String[150];
    private static int popupType;
    private static int popupX;
    private static int popupY;
    private static String popupText;
    private static boolean drawOnly;
    private static byte[] levelData;
    private static int[] scorePopups;
    private static int popupCounter;
    private static String bonusText;
    private static int bonusPopupIndex;
    private static int[] particles;
    private static int particleCount;
    private static int stateEndTime;
    private static int transitionStart;
    private static int scrollEndTime;
    private static int scrollPos;
    private static int scrollDirection;
    private static int scrollTarget;
    private static int mapPosition;
    private static int scrollSpeed;
    private static int scrollAccel;
    private static int markerVisible;
    private static byte[] levelRatings;
    private static int introEndTime;
    private static int levelDuration;
    private static int levelElapsed;
    private static boolean clockRunning;
    private static int cash;
    private static int heldItem;
    private static boolean carryingDrink;
    private static int animNextTime;
    private static int playerFrame;
    private static int idleAnimIndex;
    private static int playerX;
    private static int playerY;
    private static int playerNode;
    private static int targetNode;
    private static boolean playerMoving;
    private static int playerRestFrame;
    private static short[] layoutData;
    private static int selectedSlot;
    private static int[] stationTypes;
    private static int[] stationIndices;
    private static short[] stationData;
    private static boolean[] stationFlags;
    private static int[] stationValues;
    private static int tableCount;
    private static int chairCount;
    private static int decorLevel;
    private static int emptyItem;
    private static int[] itemBase;
    private static int[] itemTopping;
    private static int[] itemExtra;
    private static int[] fryerState;
    private static int[] fryerItem;
    private static int[] fryerQueuedItem;
    private static int[] fryerStartTime;
    private static int[] fryerDoneTime;
    private static int[] grillState;
    private static int[] grillItem;
    private static int[] grillSauce;
    private static int[] grillStartTime;
    private static int[] grillDoneTime;
    private static int[] blenderState;
    private static int[] blenderItem;
    private static int[] blenderFlavor;
    private static int[] blenderStartTime;
    private static int[] blenderDoneTime;
    private static int[] unlockedExtras;
    private static boolean freezeActive;
    private static int freezeEndTime;
    private static int selectedCustomer;
    private static int drinksLeft;
    private static int drinkRefillTime;
    private static boolean drinkRefillPending;
    private static int trashTime;
    private static int trashItem;
    private static int storedItem;
    private static int storedTime;
    private static int speedLevel;
    private static int[] customerType;
    private static int[] customerState;
    private static int[] customerOrderTime;
    private static int[] customerSeat;
    private static int[] customerTimer;
    private static int[] customerOrder;
    private static int[] customerPayment;
    private static short[] customerData;
    private static int messageEndTime;
    private static int messageId;
    private static int[] actionQueue;
    private static int[] actionParams;
    private static int actionCount;
    private static int comboCount;
    private static int comboTime;
    private static int lastCombo;
    private static int tutorialStep;
    private static boolean tutorialActive;
    private static boolean tutorialSeen;
    private static boolean tutorialWaitAction;
    private static int tutorialStepEndTime;
    private static int tutorialHintTime;
    private static int tutorialTarget;
    private static boolean tutorialDone;
    private static int tutorialStartTime;
    private static int nextCustomerTime;
    private static int lostMoney;
    private static int earnedBase;
    private static int wastedMoney;
    private static int earnedTips;
    private static int goalReachedTime;
    private static int customersLeft;
    private static int customersServed;
    private static boolean dayOver;

    /**
     * Thread body. It loads the header tables once, then loops until thread is set to null,
     * checking after every step that can take long. Each unpaused pass handles input, time, one
     * update of the menu or the game, and the wait for the repaint.
     */
    public final void run() {
        screenWidth = getWidth();
        screenHeight = getHeight();
        initialized = false;
        pendingScreen = -1;
        paintAllowed = true;
        try {
            // Header layout, read in this order: 12 sound type bytes, 639 shorts of resource
            // table, 28 int offsets, then the strings. Reordering any read shifts everything after
            // it. An IOException skips the rest of the header and startup continues.
            openResource("i", 0L);
            soundTypes = new byte[12];
            readBytes(0, 12, soundTypes);
            resourceTable = new short[639];
            for (int i = 0; i < 639; i++) {
                resourceTable[i] = resourceStream.readShort();
            }
            resourceOffsets = new int[28];
            for (int i = 0; i < 28; i++) {
                resourceOffsets[i] = resourceStream.readInt();
            }
            loadStrings();
        } catch (IOException ex) {}
        if (!initialized) {
            startTimeMillis = (int) System.currentTimeMillis();
            currentTime = 0;
            pointerX = 0;
            pointerY = 0;
            resetKeys();
            // The options record must be exactly 8 bytes. Any other length, or a missing record,
            // is replaced by defaults with options[0] = 1 and the rest 0.
            if ((options = loadRecord("ropt")) == null || options.length != 8) {
                options = new byte[8];
                for (int i = 0; i < 8; i++) {
                    options[i] = 0;
                }
                options[0] = 1;
                options[1] = 0;
            }
            // options[1] is consumed once per start: its value is kept in startupOption and
            // cleared in the array so it doesn't apply again.
            startupOption = options[1];
            options[1] = 0;
            applyState(0);
            splashActive = true;
            menuPreviousScreen = -1;
            splashStarted = false;
            menuInitialized = false;
            menuPressedIndex = -1;
            menuHoverIndex = -1;
            cursorY = -1;
            dialogOpen = false;
            resumeAvailable = false;
            selectedLevel = 0;
            level = 1;
            lives = 4;
            gameState = 0;
            scoreTotal = 0;
            scoreBest = 0;
            lastResult = -1;
            bonusCount = 0;
            introSoundPlayed = false;
            resumeAvailable = false;
            // The stored number is multiplied by 10, so highScore is always a multiple of 10.
            highScore = (highScore = readNumber(0, "w")) * 10;
            // options[3] holds the level to resume from. A value below 1 means there is no saved
            // progress, so it is reset to 1 along with options[4] and options[7].
            if ((level = options[3]) < 1) {
                options[3] = 1;
                options[4] = 1;
                options[7] = 1;
                level = 1;
            }
            cash = 0;
            selectedSlot = -1;
            stationTypes = new int[18];
            stationIndices = new int[18];
            stationFlags = new boolean[18];
            stationValues = new int[18];
            for (int i = 0; i < 18; i++) {
                resetStation(i);
            }
            stationData = readShorts(0, 3094, 280, (short[]) null);
            MainCanvas.emptyItem = -1;
            itemBase = new int[100];
            itemTopping = new int[100];
            itemExtra = new int[100];
            // Only 50 items are freed because each item takes two slots of the 100-entry arrays.
            for (int i = 0; i < 50; i++) {
                freeItem(i);
            }
            fryerState = new int[3];
            fryerItem = new int[3];
            fryerQueuedItem = new int[3];
            fryerStartTime = new int[3];
            fryerDoneTime = new int[3];
            for (int i = 0; i < 3; i++) {
                resetFryer(i);
            }
            grillState = new int[3];
            grillItem = new int[3];
            grillSauce = new int[3];
            grillStartTime = new int[3];
            grillDoneTime = new int[3];
            for (int i = 0; i < 3; i++) {
                resetGrill(i);
            }
            blenderState = new int[2];
            blenderItem = new int[2];
            blenderFlavor = new int[4];
            blenderStartTime = new int[2];
            blenderDoneTime = new int[2];
            for (int i = 0; i < 2; i++) {
                resetBlender(i);
            }
            freezeActive = false;
            trashTime = 0;
            trashItem = MainCanvas.emptyItem;
            selectedCustomer = -1;
            drinksLeft = 0;
            customerType = new int[4];
            customerState = new int[4];
            customerOrderTime = new int[4];
            customerTimer = new int[4];
            customerOrder = new int[4];
            customerPayment = new int[4];
            customerSeat = new int[4];
            // customerData holds 8 shorts per customer type. Offset 1 is the order delay in
            // seconds, 3 the tip factor, 4 the mood given with a drink, 5 bounds the layer count,
            // and bit 0 of 6 sets the mood under a freeze.
            customerData = readShorts(0, 3374, 640, (short[]) null);
            for (int i = 0; i < 4; i++) {
                resetCustomer(i);
            }
            tableCount = 2;
            chairCount = 2;
            decorLevel = 0;
            MainCanvas.storedItem = MainCanvas.emptyItem;
            // layoutData entries 0 to 29 are x,y pairs for the 15 path nodes, with node n at 2n
            // and 2n + 1. Entries 30 to 69 are the 40 idle animation offsets.
            layoutData = readShorts(0, 4014, 140, (short[]) null);
            speedLevel = 0;
            unlockedExtras = new int[2];
            for (int i = 0; i < 2; i++) {
                unlockedExtras[i] = -1;
            }
            resetShop();
            // levelTable holds 4 shorts per level, indexed by 4 * (level - 1). Offset 1 is the
            // earnings goal and offset 2 the number of customers allowed at once.
            levelTable = readShorts(0, 62, 3032, (short[]) null);
            scorePopups = null;
            bonusText = null;
            bonusPopupIndex = -1;
            particles = null;
            levelRatings = null;
            summaryValues = null;
            actionQueue = null;
            actionParams = null;
            loadImages(0);
            initialized = true;
            playMusic(0);
            loadComplete = true;
        }
        gameLoaded = false;
        MainCanvas.inGame = false;
        menuChanged = false;
        needsRepaint = false;
        fullRedraw = true;
        drawOnly = false;
        inputBlocked = false;
        paused = false;
        initMenu();
        refreshScreen();
        // Every unpaused pass ends in continue mainLoop, so the inner do-while only repeats while
        // paused.
        mainLoop: while (true) {
            if (thread == null) {
                return;
            }
            idle = false;
            do {
                if (!paused) {
                    processKeys();
                    updateTime();
                    if (thread == null) {
                        return;
                    }
                    if (drawOnly) {
                        fullRedraw = false;
                        needsRepaint = true;
                    } else if (MainCanvas.inGame) {
                        int stillPlaying;
                        if (gameAborted) {
                            stillPlaying = 0;
                        } else {
                            // A long stall counts as at most 200 ms of game time, so timers and
                            // walking can't jump ahead by more than that in one frame.
                            if ((frameTime = frameDelta) > 200) {
                                frameTime = 200;
                            }
                            gameTime += frameTime;
                            needsRepaint = true;
                            switch (gameState) {
                                case 0:
                                    setGameState(7);
                                    break;
                                case 1:
                                    {
                                        int animDue = 0;
                                        if (gameTime > animNextTime) {
                                            animDue = 1;
                                        }
                                        int animTick = animDue;
                                        if (animDue != 0 && isPlayerIdle()) {
                                            animNextTime = gameTime + 200;
                                            // The idle animation steps every 200 ms through the 40
                                            // frame offsets stored after the node coordinates.
                                            if (++idleAnimIndex >= 40) {
                                                idleAnimIndex = 0;
                                            }
                                            playerFrame = 180 + layoutData[30 + idleAnimIndex];
                                        }
                                        if (!isPlayerIdle() && !playerMoving) {
                                            playerFrame = 180;
                                        }
                                        if (playerMoving) {
                                            int node = MainCanvas.playerNode;
                                            // distance is in the same fixed-point units as
                                            // playerX. At speed level 0 it is 1000 per
                                            // millisecond, so a capped 200 ms frame moves 200000.
                                            int distance = frameTime * (speedLevel <= 0 ? 1000 : getUpgradeValue(8, speedLevel, 0) / 10);
                                            int nodeGap = targetNode - MainCanvas.playerNode;
                                            int reverse = 0;
                                            // The 15 path nodes form a ring, and the player walks
                                            // the short way round. A forward gap over 8, or a
                                            // backward gap under 8, goes backwards. From node 2 to
                                            // node 12 the gap is 10, so the walk is 2, 1, 0, 14,
                                            // 13, 12.
                                            if (nodeGap > 8 || nodeGap < 0 && nodeGap > -8) {
                                                reverse = 1;
                                            }
                                            int backwards = reverse;
                                            int dx = 0;
                                            int dy = 0;
                                            while (distance > 0) {
                                                // Node coordinates are scaled by 262144 / 26 =
                                                // 10082. The bracketed term is always 130 / 5 = 26
                                                // because the two half-height terms cancel, so the
                                                // scale doesn't depend on screen size.
                                                int nodeX = layoutData[node << 1]
                                                        * (262144 / (((screenHeight - 31 >> 1) + 80 - ((screenHeight - 31 >> 1) - 50)) / 5));
                                                int nodeY = layoutData[(node << 1) + 1]
                                                        * (262144 / (((screenHeight - 31 >> 1) + 80 - ((screenHeight - 31 >> 1) - 50)) / 5));
                                                dx = nodeX - MainCanvas.playerX;
                                                dy = nodeY - MainCanvas.playerY;
                                                int length;
                                                if (dx == 0) {
                                                    length = dy;
                                                } else if (dy == 0) {
                                                    length = dx;
                                                } else {
                                                    int startX = MainCanvas.playerX;
                                                    int startY = MainCanvas.playerY;
                                                    int endY = nodeY;
                                                    int endX = nodeX;
                                                    int fromY = startY;
                                                    int fromX = startX;
                                                    // octagonal approximation of the distance
                                                    int absX = endX > fromX ? endX - fromX : fromX - endX;
                                                    int absY = endY > fromY ? endY - fromY : fromY - endY;
                                                    int minAxis = absX < absY ? absX : absY;
                                                    int maxAxis = absX < absY ? absY : absX;
                                                    // Worked example: absX 3000 and absY 4000 give 3000
                                                    // * 441 + 4000 * 1007 = 5351000. Then 4000 * 40 =
                                                    // 160000 is taken off because 4000 < 48000, and >>
                                                    // 10 gives 5069 against an exact 5000.
                                                    int approx = minAxis * 441 + maxAxis * 1007;
                                                    if (maxAxis < minAxis << 4) {
                                                        approx -= maxAxis * 40;
                                                    }
                                                    length = approx >> 10;
                                                }
                                                if (length < 0) {
                                                    length = -length;
                                                }
                                                // If the rest of this frame's distance runs out
                                                // before the node, the player moves part of the way
                                                // and stops. Otherwise the player snaps to the node
                                                // and spends the remainder on the next one. A zero
                                                // length means the player already stands on the
                                                // node.
                                                if (length != 0 && distance <= length) {
                                                    // dx and length are shifted down before multiplying
                                                    // so that distance * dx, with distance up to 200000,
                                                    // stays inside an int. Longer segments use the
                                                    // coarser shift and give up a little precision.
                                                    if (length >= 262144) {
                                                        MainCanvas.playerX += distance * (dx >> 14) / (length >> 14);
                                                        MainCanvas.playerY += distance * (dy >> 14) / (length >> 14);
                                                    } else if (length >= 16384) {
                                                        MainCanvas.playerX += distance * (dx >> 10) / (length >> 10);
                                                        MainCanvas.playerY += distance * (dy >> 10) / (length >> 10);
                                                    } else {
                                                        MainCanvas.playerX += distance * dx / length;
                                                        MainCanvas.playerY += distance * dy / length;
                                                    }
                                                    distance = 0;
                                                    continue;
                                                }
                                                MainCanvas.playerX = nodeX;
                                                MainCanvas.playerY = nodeY;
                                                distance -= length;
                                                // Past a node that isn't the target, the loop
                                                // continues with the leftover distance, wrapping
                                                // from 0 to 14 or from 14 to 0 round the ring.
                                                if (node != targetNode) {
                                                    if (backwards != 0) {
                                                        if (--node < 0) {
                                                            node = 14;
                                                        }
                                                        continue;
                                                    }
                                                    if (++node == 15) {
                                                        node = 0;
                                                    }
                                                    continue;
                                                }
                                                // Reaching the target ends the walk and keeps the
                                                // current frame as the resting frame.
                                                playerRestFrame = playerFrame;
                                                playerMoving = false;
                                                distance = 0;
                                            }
                                            MainCanvas.playerNode = node;
                                            if (playerMoving) {
                                                int firstFrame = 180;
                                                int lastFrame = 180;
                                                // Walk frames come in groups of four, chosen by the
                                                // sign of the last segment with dy checked first:
                                                // 202-205 for positive dy, 198-201 for negative dy,
                                                // 194-197 for positive dx and 190-193 for negative
                                                // dx.
                                                if (dy > 0) {
                                                    firstFrame = 202;
                                                    lastFrame = 205;
                                                } else if (dy < 0) {
                                                    firstFrame = 198;
                                                    lastFrame = 201;
                                                } else if (dx > 0) {
                                                    firstFrame = 194;
                                                    lastFrame = 197;
                                                } else if (dx < 0) {
                                                    firstFrame = 190;
                                                    lastFrame = 193;
                                                }
                                                // Within the current group the frame advances every
                                                // 100 ms; entering a new group restarts at its first
                                                // frame.
                                                if (playerFrame >= firstFrame && playerFrame <= lastFrame) {
                                                    if (animTick != 0) {
                                                        if (++playerFrame > lastFrame) {
                                                            playerFrame = firstFrame;
                                                        }
                                                        animNextTime = gameTime + 100;
                                                    }
                                                } else {
                                                    playerFrame = firstFrame;
                                                    animNextTime = gameTime + 100;
                                                }
                                            }
                                        }
                                        if (tutorialActive && !tutorialDone) {
                                            if (tutorialActive && !tutorialDone) {
                                                // A tutorial step advances when its awaited
                                                // condition no longer holds, when its deadline
                                                // passes, or, at steps 1 and 15, when the selected
                                                // station is ready.
                                                if (tutorialWaitAction && !isTutorialConditionMet()) {
                                                    nextTutorialStep();
                                                }
                                                if (tutorialStepEndTime >= 0 && gameTime > tutorialStepEndTime) {
                                                    nextTutorialStep();
                                                }
                                                if ((tutorialStep == 1 || tutorialStep == 15) && isStationReady(selectedStation())) {
                                                    nextTutorialStep();
                                                }
                                                if (gameTime > tutorialHintTime + 500) {
                                                    tutorialHintTime = gameTime + 500;
                                                }
                                            }
                                        } else if (!dayOver && levelElapsed >= levelDuration) {
                                            dayOver = true;
                                        }
                                        for (int slot = 0; slot < 3; slot++) {
                                            if (fryerState[slot] != -1 && isFryerBusy(slot)) {
                                                int fryer = slot;
                                                // A finished fryer item is kept if a pick-up
                                                // (parameter -3) for this fryer is already queued.
                                                // Otherwise it is charged as waste with cash floored
                                                // at 0, then freed. The continue skips the promotion
                                                // below, so a queued item never replaces one that is
                                                // about to be collected.
                                                if (isFryerBusy(slot) && gameTime > fryerDoneTime[fryer]) {
                                                    if (fryerItem[fryer] != MainCanvas.emptyItem) {
                                                        int fryerIndex = fryer;
                                                        int queueIndex = 0;
                                                        int awaited;
                                                        // is a pick-up from this fryer already queued?
                                                        while (true) {
                                                            if (queueIndex >= actionCount) {
                                                                awaited = 0;
                                                                break;
                                                            }
                                                            int station = actionQueue[queueIndex];
                                                            if (stationTypes[station] == 1 && stationIndices[station] == fryerIndex && actionParams[queueIndex] == -3) {
                                                                awaited = 1;
                                                                break;
                                                            }
                                                            queueIndex++;
                                                        }
                                                        if (awaited != 0) {
                                                            continue;
                                                        }
                                                        int burnt = fryer;
                                                        int item;
                                                        if ((item = fryerItem[burnt]) != MainCanvas.emptyItem) {
                                                            int value = itemValue(item);
                                                            wastedMoney += value;
                                                            if ((cash -= value) < 0) {
                                                                cash = 0;
                                                            }
                                                            freeItem(item);
                                                            fryerItem[burnt] = MainCanvas.emptyItem;
                                                        }
                                                    }
                                                    // The item queued behind this fryer takes its place,
                                                    // or the fryer becomes empty if nothing was queued.
                                                    fryerItem[fryer] = fryerQueuedItem[fryer];
                                                    fryerQueuedItem[fryer] = MainCanvas.emptyItem;
                                                }
                                            }
                                        }
                                        for (int slot = 0; slot < 3; slot++) {
                                            if (grillState[slot] != -1 && isGrillBusy(slot)) {
                                                int grill = slot;
                                                if (isGrillBusy(slot) && grillItem[grill] != MainCanvas.emptyItem) {
                                                    // During the last 500 ms, the sauce is written into
                                                    // the topping of the item's last filled layer, at
                                                    // index 2 * item + itemLayers - 1.
                                                    if (gameTime > grillDoneTime[grill] - 500) {
                                                        itemTopping[(grillItem[grill] << 1) + itemLayers(grillItem[grill]) - 1] = grillSauce[grill];
                                                    }
                                                    // Sauce effects start 250 ms after cooking begins
                                                    // and are limited to one per 200 ms by effectTime.
                                                    // Grill 1 draws at the base x, grill 0 44 pixels to
                                                    // the right and grill 2 88 pixels to the right.
                                                    if (gameTime > grillStartTime[grill] + 250 && gameTime > effectTime) {
                                                        int fromX = (screenWidth >> 1) - 33;
                                                        if (grill == 0) {
                                                            fromX += 44;
                                                        } else if (grill == 2) {
                                                            fromX += 88;
                                                        }
                                                        int fromY = (screenHeight - 31 >> 1) + 60 + 24 - 26 - 4;
                                                        fromX += 22;
                                                        int toX = fromX - 22 + random() % 45;
                                                        int toY = fromY + 24;
                                                        int color = 0;
                                                        switch (grillSauce[grill]) {
                                                            case 0:
                                                                color = 13545456;
                                                                break;
                                                            case 1:
                                                                color = 7611904;
                                                                break;
                                                            case 2:
                                                                color = 16723758;
                                                                break;
                                                            case 3:
                                                                color = 16710131;
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                        addEffect(fromX, fromY, toX, toY, 500, color);
                                                    }
                                                    if (gameTime > grillDoneTime[grill]) {
                                                        grillSauce[grill] = -1;
                                                    }
                                                }
                                            }
                                        }
                                        for (int slot = 0; slot < 2; slot++) {
                                            if (blenderState[slot] != -1 && isBlenderBusy(slot)) {
                                                int blender = slot;
                                                if (isBlenderBusy(slot) && blenderItem[blender] != MainCanvas.emptyItem) {
                                                    // The flavor goes into the last layer's extra slot
                                                    // during the last 700 ms. Before that, effects fly
                                                    // from a random point toward the blender at most
                                                    // every 200 ms, each using one of two colors picked
                                                    // at random.
                                                    if (gameTime > blenderDoneTime[blender] - 700) {
                                                        itemExtra[(blenderItem[blender] << 1) + itemLayers(blenderItem[blender]) - 1] = blenderFlavor[blender];
                                                    } else if (gameTime > effectTime) {
                                                        int baseX = (screenWidth >> 1) + 92;
                                                        int baseY = (screenHeight - 31 >> 1) + 30;
                                                        // Blender 0 sits 31 pixels higher and 9 pixels
                                                        // further left than blender 1.
                                                        if (blender == 0) {
                                                            baseY -= 31;
                                                            baseX -= 9;
                                                        }
                                                        int toX = baseX + 19;
                                                        int toY = baseY + 7;
                                                        int fromX = baseX + (12 + random() % 19);
                                                        int fromY = baseY + random() % 15;
                                                        int color = 16777215;
                                                        int altColor = 16777215;
                                                        switch (blenderFlavor[blender]) {
                                                            case 0:
                                                                color = 16763904;
                                                                altColor = 16596992;
                                                                break;
                                                            case 1:
                                                                color = 16674129;
                                                                altColor = 16702810;
                                                                break;
                                                            case 2:
                                                                color = 14821139;
                                                                altColor = 14821139;
                                                                break;
                                                            case 3:
                                                                color = 16776166;
                                                                altColor = 2105376;
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                        addEffect(fromX, fromY, toX, toY, 700, (random() & 1) == 0 ? color : altColor);
                                                    }
                                                    if (gameTime > blenderDoneTime[blender]) {
                                                        blenderFlavor[blender] = -1;
                                                    }
                                                }
                                            }
                                        }
                                        // A refill adds 4 drinks once its delay has passed.
                                        if (drinkRefillPending && gameTime > drinkRefillTime) {
                                            drinksLeft += 4;
                                            drinkRefillPending = false;
                                        }
                                        if (freezeActive && gameTime > freezeEndTime) {
                                            freezeActive = false;
                                        }
                                        // Trash is charged as waste one second after it is dropped
                                        // in, not at once.
                                        if (trashItem != MainCanvas.emptyItem && gameTime > trashTime + 1000) {
                                            int value = itemValue(trashItem);
                                            wastedMoney += value;
                                            if ((cash -= value) < 0) {
                                                cash = 0;
                                            }
                                            freeItem(trashItem);
                                            trashItem = MainCanvas.emptyItem;
                                        }
                                        for (int seat = 0; seat < 4; seat++) {
                                            if (customerState[seat] != 0) {
                                                int customer = seat;
                                                // While time is frozen, customers in states below 4
                                                // have their timer pushed forward by the frame time,
                                                // so the frozen span doesn't count against them.
                                                if (isTimeFrozen() && customerState[customer] < 4) {
                                                    customerTimer[customer] += frameTime;
                                                }
                                                // Customer states as used here: 0 is an empty seat,
                                                // 1 seated, 2 ordering until customerOrderTime, 3
                                                // waiting for customerOrder, 4 served and waiting
                                                // for its timer, 5 ready to pay, and 6 leaving.
                                                if (customerState[customer] == 4) {
                                                    if (gameTime > customerTimer[customer]) {
                                                        customerState[customer] = 5;
                                                    }
                                                } else if (customerState[customer] == 6) {
                                                    if (gameTime >= customerTimer[customer] + 700) {
                                                        int next;
                                                        int station;
                                                        // A leaving customer is removed only when no later
                                                        // seat holds a customer at an active station or in
                                                        // state 4 or 5. Until then it stays in state 6, so
                                                        // the shift below never moves a customer who is
                                                        // being served or paying.
                                                        for (next = customer + 1; next < 4 && (((station = findStation(0, next)) == -1
                                                                || !isStationActive(station)) && (customerState[next] != 4 && customerState[next] != 5)); next++) {}
                                                        if (next == 4) {
                                                            resetCustomer(customer);
                                                            // move the remaining customers down one seat
                                                            int target = customer;
                                                            // Compaction keeps the occupied seats contiguous
                                                            // from 0 in their original order, and each moved
                                                            // seat is reset after copying.
                                                            for (int source = customer + 1; source < 4; source++) {
                                                                if (customerState[source] != 0) {
                                                                    int from = source;
                                                                    int to = target;
                                                                    customerType[to] = customerType[from];
                                                                    customerState[to] = customerState[from];
                                                                    customerOrderTime[to] = customerOrderTime[from];
                                                                    customerTimer[to] = customerTimer[from];
                                                                    customerOrder[to] = customerOrder[from];
                                                                    customerPayment[to] = customerPayment[from];
                                                                    customerSeat[to] = customerSeat[from];
                                                                    resetCustomer(from);
                                                                    target++;
                                                                }
                                                            }
                                                            // Customer stations whose seat index now holds a
                                                            // negative customerType are cleared, so none is left
                                                            // pointing at an emptied seat.
                                                            for (int st = 0; st < 18; st++) {
                                                                if (stationTypes[st] == 0 && customerType[stationIndices[st]] < 0) {
                                                                    resetStation(st);
                                                                }
                                                            }
                                                        }
                                                    }
                                                } else {
                                                    // Once the order time passes, the order is made: a
                                                    // fixed one in the tutorial, a copy of the stored
                                                    // item one time in four, or a random one.
                                                    if (customerState[customer] == 2 && gameTime > customerOrderTime[customer]) {
                                                        customerState[customer] = 3;
                                                        int order = -1;
                                                        if (tutorialActive) {
                                                            int baseKind = 0;
                                                            int toppingKind = 0;
                                                            order = allocItem(3);
                                                            itemTopping[order << 1] = 2;
                                                        } else if (hasStoredItem() && random() % 4 == 0
                                                                && (level > 10 || itemBase[(MainCanvas.storedItem << 1) + 1] == -1)) {
                                                            int base;
                                                            // A stored item is only copied when it has a single
                                                            // layer, unless level is above 10. Both layer slots
                                                            // are copied, and an empty first topping gets a
                                                            // random one.
                                                            order = allocItem(base = itemBase[MainCanvas.storedItem << 1]);
                                                            for (int layer = 0; layer < 2; layer++) {
                                                                itemBase[(order << 1) + layer] = itemBase[(MainCanvas.storedItem << 1) + layer];
                                                                itemTopping[(order << 1) + layer] = itemTopping[(MainCanvas.storedItem << 1) + layer];
                                                                itemExtra[(order << 1) + layer] = itemExtra[(MainCanvas.storedItem << 1) + layer];
                                                            }
                                                            if (itemTopping[order << 1] == -1) {
                                                                int topping = random() % 4;
                                                                itemTopping[order << 1] = topping;
                                                            }
                                                        }
                                                        if (order == -1) {
                                                            // customerData offset 5 must not be 1, since that
                                                            // gives a modulo by zero. With a value of 5 and a
                                                            // non-negative random(), the order has 2 to 5
                                                            // layers.
                                                            int layers = 2 + random() % (customerData[(customerType[customer] << 3) + 5] - 1);
                                                            int base = random() % 4;
                                                            int topping = random() % 4;
                                                            order = allocItem(base);
                                                            itemTopping[order << 1] = topping;
                                                            // A count of 4 or more fills the second layer slot
                                                            // as well; counts 2 and 3 use only the first.
                                                            if (layers >= 4) {
                                                                int secondBase = random() % 4;
                                                                itemBase[(order << 1) + 1] = secondBase;
                                                                int secondTopping = random() % 4;
                                                                itemTopping[(order << 1) + 1] = secondTopping;
                                                            }
                                                            // An extra is only ordered if a station of type 3
                                                            // exists. There is 1 kind, or unlockedExtras[0] + 2
                                                            // kinds once one is unlocked. The extra goes on the
                                                            // first slot for a count of 3 and on the second for
                                                            // 5; counts 2 and 4 get none.
                                                            if (findStation(3, 0) >= 0) {
                                                                int extraKinds = 1;
                                                                if (unlockedExtras[0] != -1) {
                                                                    extraKinds = 1 + (unlockedExtras[0] + 1);
                                                                }
                                                                int extra = random() % extraKinds;
                                                                if (layers == 3) {
                                                                    itemExtra[order << 1] = extra;
                                                                } else if (layers == 5) {
                                                                    itemExtra[(order << 1) + 1] = extra;
                                                                }
                                                            }
                                                        }
                                                        if (order >= 0) {
                                                            customerOrder[customer] = order;
                                                        }
                                                    }
                                                    int patience = customerPatience(customer, gameTime);
                                                    int previousPatience;
                                                    // This fires only on the frame where patience drops
                                                    // from above 64 into 25..64. A drop straight to 24
                                                    // or below within one frame skips it.
                                                    if (((previousPatience = customerPatience(customer, gameTime - frameTime)) <= 24 || patience > 24) && previousPatience > 64 && patience <= 64) {
                                                        int station = findStation(0, customer);
                                                        int hintStep = 25;
                                                        // The hint uses step 25, so it shows only while the
                                                        // current step is 25 or lower. A game start sets the
                                                        // step to 26, which keeps the hint off outside the
                                                        // tutorial.
                                                        if (tutorialStep <= 25) {
                                                            clockRunning = false;
                                                            tutorialStep = 25;
                                                            tutorialTarget = station;
                                                            tutorialActive = true;
                                                            tutorialStepEndTime = gameTime + 6000;
                                                            showText(0, texts[86 + tutorialStep], 0, 0, screenWidth, screenHeight >> 1, 2, 2, 8, true);
                                                            clockRunning = false;
                                                        }
                                                    }
                                                    // Running out of patience before being served costs
                                                    // the customer's penalty, with cash floored at 0,
                                                    // and frees an order already made. The customer then
                                                    // leaves.
                                                    if ((customerState[customer] == 3 || customerState[customer] == 2 || customerState[customer] == 1) && patience <= 0) {
                                                        if ((cash -= customerPenalty(customer)) < 0) {
                                                            cash = 0;
                                                        }
                                                        lostMoney += customerPenalty(customer);
                                                        if (customerState[customer] == 3) {
                                                            freeItem(customerOrder[customer]);
                                                        }
                                                        customerState[customer] = 6;
                                                    }
                                                }
                                            }
                                        }
                                        // During the tutorial, customers come only when step 5
                                        // finds the shop empty. Otherwise they spawn while the
                                        // shop is under the level's limit, before the clock runs
                                        // out and after nextCustomerTime.
                                        if (tutorialActive) {
                                            int noCustomers = 0;
                                            if (tutorialStep == 5 && activeCustomerCount() == 0) {
                                                noCustomers = 1;
                                            }
                                            if (noCustomers != 0) {
                                                spawnCustomer();
                                            }
                                        } else if (activeCustomerCount() < levelTable[4 * (level - 1) + 2] && levelElapsed < levelDuration && gameTime > nextCustomerTime) {
                                            spawnCustomer();
                                        }
                                        // While the player is still walking toward an
                                        // even-numbered fryer with a cooking request, the fryer is
                                        // used early. This happens once the player is on the
                                        // fryer's y and less than 9699328 / 26 = 373050 units
                                        // short of its x, about 37 layout units.
                                        if (actionCount > 0 && playerMoving) {
                                            int station = actionQueue[0];
                                            if (stationTypes[station] == 1 && (stationIndices[station] & 1) == 0 && actionParams[0] >= 0) {
                                                int fryer = stationIndices[station];
                                                int fryerX = layoutData[fryer + 4] * 262144
                                                        / (((screenHeight - 31 >> 1) + 80 - ((screenHeight - 31 >> 1) - 50)) / 5);
                                                int fryerY = layoutData[5] * 262144
                                                        / (((screenHeight - 31 >> 1) + 80 - ((screenHeight - 31 >> 1) - 50)) / 5);
                                                int gapX = fryerX - MainCanvas.playerX;
                                                if (MainCanvas.playerY == fryerY && gapX > 0 && gapX
                                                        < 9699328 / (((screenHeight - 31 >> 1) + 80 - ((screenHeight - 31 >> 1) - 50)) / 5)) {
                                                    useFryer(fryer, actionParams[0]);
                                                }
                                            }
                                        }
                                        // Queued actions are carried out only once the player has
                                        // stopped at the station. A parameter of -2 skips the
                                        // action but still dequeues it.
                                        if (actionCount > 0 && !playerMoving) {
                                            int station = actionQueue[0];
                                            if (actionParams[0] != -2) {
                                                switch (stationTypes[station]) {
                                                    case 0:
                                                        {
                                                            int customer = stationIndices[station];
                                                            switch (customerState[customer]) {
                                                                case 1:
                                                                    // A customer handed a drink gets it instead of the
                                                                    // normal step, and their mood is set from
                                                                    // customerData offset 4.
                                                                    if (carryingDrink) {
                                                                        carryingDrink = false;
                                                                        setCustomerMood(customer, customerData[(customerType[customer] << 3) + 4]);
                                                                        break;
                                                                    }
                                                                    customerState[customer] = 2;
                                                                    // The order appears customerData offset 1 seconds
                                                                    // later.
                                                                    customerOrderTime[customer] = gameTime + 1000 * customerData[(customerType[customer] << 3) + 1];
                                                                    setCustomerMood(customer, 1);
                                                                    break;
                                                                case 2:
                                                                    if (carryingDrink) {
                                                                        carryingDrink = false;
                                                                        setCustomerMood(customer, customerData[(customerType[customer] << 3) + 4]);
                                                                    }
                                                                    break;
                                                                case 3:
                                                                    if (isHolding()) {
                                                                        if (matchesOrder(customerOrder[customer], heldItem)) {
                                                                            int tip;
                                                                            // The tip is (1 + patience / 50) times customerData
                                                                            // offset 3. For example, patience 120 with a factor
                                                                            // of 2 gives (1 + 2) * 2 = 6. A wrong item stays in
                                                                            // hand.
                                                                            int bonus = tip = (1 + customerPatience(customer, gameTime) / 50)
                                                                                    * customerData[(customerType[customer] << 3) + 3];
                                                                            customerPayment[customer] = itemValue(customerOrder[customer]) + bonus;
                                                                            freeItem(heldItem);
                                                                            heldItem = MainCanvas.emptyItem;
                                                                            customerState[customer] = 4;
                                                                            customerTimer[customer] = gameTime + 2000;
                                                                        }
                                                                        break;
                                                                    }
                                                                    if (carryingDrink) {
                                                                        carryingDrink = false;
                                                                        setCustomerMood(customer, customerData[(customerType[customer] << 3) + 4]);
                                                                    }
                                                                    break;
                                                                case 5:
                                                                    // Tutorial customers pay nothing. The payment is
                                                                    // split back into base value and tip for the day's
                                                                    // totals.
                                                                    if (!tutorialActive) {
                                                                        cash += customerPayment[customer];
                                                                        int value = itemValue(customerOrder[customer]);
                                                                        int tip = customerPayment[customer] - value;
                                                                        earnedTips += tip;
                                                                        earnedBase += value;
                                                                        // Popup anchor for the seat, with a row height of
                                                                        // 26. top lies 26 * (4 - customer) below the area's
                                                                        // top, and centerY is top + 13. centerX is left +
                                                                        // ((4 - customer) / 2 + 39) / 2, which is 20 for
                                                                        // seat 0 and 19 for seat 3.
                                                                        int left = (screenWidth >> 1) - 97 + (5 - customer - 1) * 6;
                                                                        int top;
                                                                        int centerY = (top = (screenHeight - 31 >> 1) - 50 + (5 - customer - 1)
                                                                                * (((screenHeight - 31 >> 1) + 80
                                                                                - ((screenHeight - 31 >> 1) - 50)) / 5)) + ((screenHeight - 31
                                                                                >> 1) - 50 + (5 - customer) * (((screenHeight - 31 >> 1)
                                                                                + 80 - ((screenHeight - 31 >> 1) - 50)) / 5) - top
                                                                                >> 1);
                                                                        int centerX = left + ((screenWidth >> 1) - 97 + (5 - customer - 1) * 6
                                                                                + (5 - customer - 1) / 2 + ((screenWidth >> 1) + 88 + 13
                                                                                - ((screenWidth >> 1) - 97)) / 5 - left >> 1);
                                                                        // A tip of 5 or more attaches the texts[141] label
                                                                        // to this popup.
                                                                        if (tip >= 5) {
                                                                            String label = texts[141];
                                                                            int amount = value + tip;
                                                                            int labelY = centerY;
                                                                            int labelX = centerX;
                                                                            bonusPopupIndex = popupCounter;
                                                                            showScore(labelX, labelY, amount);
                                                                            bonusText = label;
                                                                        } else {
                                                                            showScore(centerX, centerY, value + tip);
                                                                        }
                                                                    }
                                                                    freeItem(customerOrder[customer]);
                                                                    customerOrder[customer] = MainCanvas.emptyItem;
                                                                    customerState[customer] = 6;
                                                                    customerTimer[customer] = gameTime;
                                                                    // The goal time is recorded, and the sound played,
                                                                    // only the first time earnings reach the level goal.
                                                                    if (goalReachedTime == -1 && totalEarnings() >= levelTable[4 * (level - 1) + 1]) {
                                                                        goalReachedTime = gameTime;
                                                                        playSound(2, 1);
                                                                    }
                                                                    break;
                                                                default:
                                                                    break;
                                                            }
                                                            break;
                                                        }
                                                    case 1:
                                                        {
                                                            int fryer = stationIndices[station];
                                                            // Parameter -3 at a fryer is a pick-up, allowed only
                                                            // with empty hands and no drink.
                                                            if (actionParams[0] == -3) {
                                                                if (!isHolding() && !carryingDrink) {
                                                                    heldItem = fryerItem[fryer];
                                                                    fryerItem[fryer] = MainCanvas.emptyItem;
                                                                }
                                                                break;
                                                            }
                                                            useFryer(fryer, actionParams[0]);
                                                            break;
                                                        }
                                                    case 2:
                                                        {
                                                            // At an idle grill, a parameter of 0 or more starts
                                                            // cooking with that sauce, combining the held item
                                                            // onto one already there. Otherwise the held item is
                                                            // put down or combined, or, with empty hands, the
                                                            // grill's item is taken. A failed combine leaves
                                                            // both items where they were.
                                                            int grill;
                                                            if (!isGrillBusy(grill = stationIndices[station])) {
                                                                if (actionParams[0] >= 0) {
                                                                    if (isHolding()) {
                                                                        if (grillItem[grill] != MainCanvas.emptyItem) {
                                                                            if (combineItems(grillItem[grill], heldItem)) {
                                                                                startGrill(grill, grillItem[grill], actionParams[0]);
                                                                                heldItem = MainCanvas.emptyItem;
                                                                            }
                                                                            break;
                                                                        }
                                                                        startGrill(grill, heldItem, actionParams[0]);
                                                                        heldItem = MainCanvas.emptyItem;
                                                                        break;
                                                                    }
                                                                    if (grillItem[grill] != MainCanvas.emptyItem) {
                                                                        startGrill(grill, grillItem[grill], actionParams[0]);
                                                                    }
                                                                    break;
                                                                }
                                                                if (isHolding()) {
                                                                    if (grillItem[grill] != MainCanvas.emptyItem) {
                                                                        if (combineItems(grillItem[grill], heldItem)) {
                                                                            heldItem = MainCanvas.emptyItem;
                                                                        }
                                                                        break;
                                                                    }
                                                                    grillItem[grill] = heldItem;
                                                                    heldItem = MainCanvas.emptyItem;
                                                                    break;
                                                                }
                                                                if (!carryingDrink) {
                                                                    heldItem = grillItem[grill];
                                                                    grillItem[grill] = MainCanvas.emptyItem;
                                                                }
                                                            }
                                                            break;
                                                        }
                                                    // Blenders follow the grill rules, with the
                                                    // parameter giving the flavor.
                                                    case 3:
                                                        {
                                                            int blender;
                                                            if (!isBlenderBusy(blender = stationIndices[station])) {
                                                                if (actionParams[0] >= 0) {
                                                                    if (isHolding()) {
                                                                        if (blenderItem[blender] != MainCanvas.emptyItem) {
                                                                            if (combineItems(blenderItem[blender], heldItem)) {
                                                                                startBlender(blender, blenderItem[blender], actionParams[0]);
                                                                                heldItem = MainCanvas.emptyItem;
                                                                            }
                                                                            break;
                                                                        }
                                                                        startBlender(blender, heldItem, actionParams[0]);
                                                                        heldItem = MainCanvas.emptyItem;
                                                                        break;
                                                                    }
                                                                    startBlender(blender, heldItem, actionParams[0]);
                                                                    break;
                                                                }
                                                                if (isHolding()) {
                                                                    if (blenderItem[blender] != MainCanvas.emptyItem) {
                                                                        if (combineItems(blenderItem[blender], heldItem)) {
                                                                            heldItem = MainCanvas.emptyItem;
                                                                        }
                                                                        break;
                                                                    }
                                                                    blenderItem[blender] = heldItem;
                                                                    heldItem = MainCanvas.emptyItem;
                                                                    break;
                                                                }
                                                                if (!carryingDrink) {
                                                                    heldItem = blenderItem[blender];
                                                                    blenderItem[blender] = MainCanvas.emptyItem;
                                                                }
                                                            }
                                                            break;
                                                        }
                                                    case 4:
                                                        // Taking a drink needs empty hands, and the refill
                                                        // starts as soon as the count reaches 0.
                                                        if (!isHolding() && !carryingDrink) {
                                                            carryingDrink = true;
                                                            drinksLeft--;
                                                        }
                                                        if (drinksLeft == 0) {
                                                            refillDrinks();
                                                        }
                                                        break;
                                                    case 5:
                                                        // The trash takes a held item first; a drink is
                                                        // dropped without any charge.
                                                        if (isHolding()) {
                                                            trashItem = heldItem;
                                                            heldItem = MainCanvas.emptyItem;
                                                            trashTime = gameTime;
                                                            break;
                                                        }
                                                        if (carryingDrink) {
                                                            carryingDrink = false;
                                                            trashTime = gameTime;
                                                        }
                                                        break;
                                                    case 6:
                                                        // A freeze is ignored while one is active. Each
                                                        // customer not yet served gets mood 1 if bit 0 of
                                                        // customerData offset 6 is set, else 0.
                                                        if (!freezeActive) {
                                                            freezeActive = true;
                                                            freezeEndTime = gameTime + getUpgradeValue(6, 0, 0);
                                                            for (int seat = 0; seat < 4; seat++) {
                                                                if (customerState[seat] != 0 && customerState[seat] != 4 && customerState[seat] != 5) {
                                                                    int customer = seat;
                                                                    int mood = 0;
                                                                    if ((customerData[(customerType[seat] << 3) + 6] & 1) != 0) {
                                                                        mood = 1;
                                                                    }
                                                                    setCustomerMood(customer, mood);
                                                                }
                                                            }
                                                        }
                                                        break;
                                                    case 7:
                                                        // An item is stored only when storage is empty. It
                                                        // can be taken back only after storedTime, which
                                                        // comes from the upgrade value.
                                                        if (isHolding() && !hasStoredItem()) {
                                                            MainCanvas.storedItem = heldItem;
                                                            heldItem = MainCanvas.emptyItem;
                                                            storedTime = gameTime + getUpgradeValue(7, 0, 0);
                                                            break;
                                                        }
                                                        if (!isHolding() && hasStoredItem() && !carryingDrink && gameTime > storedTime) {
                                                            heldItem = MainCanvas.storedItem;
                                                            MainCanvas.storedItem = MainCanvas.emptyItem;
                                                        }
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                            int shifted = 0;
                                            // drop the handled action from the queue
                                            for (int index = 0; index < 19; index++) {
                                                actionQueue[index] = actionQueue[index + 1];
                                                actionParams[index] = actionParams[index + 1];
                                            }
                                            // The next queued action is started here, except at
                                            // type 6 stations.
                                            if (--actionCount > 0 && stationTypes[actionQueue[0]] != 6) {
                                                startAction(actionQueue[0]);
                                            }
                                            if (tutorialActive && !isTutorialConditionMet()) {
                                                nextTutorialStep();
                                            }
                                        }
                                        // effectTime limits the cooking effects above to one check
                                        // every 200 ms.
                                        if (gameTime > effectTime) {
                                            effectTime = gameTime + 200;
                                        }
                                        if (clockRunning) {
                                            levelElapsed += frameTime;
                                        }
                                        int barTarget;
                                        // Progress bar: W is screenWidth minus the margins, and
                                        // the target is (W - 2) * earnings / goal, capped at W.
                                        // With screenWidth 240, W = 240 - 3 - 32 - 12 - 80 - 4 -
                                        // 51 = 58, and earnings of 500 against a 1000 goal give 56
                                        // * 500 / 1000 = 28.
                                        if ((barTarget = (screenWidth - (screenWidth >> 6) - 32 - 12 - screenWidth / 3 - 4 - 51 - 2) * totalEarnings()
                                                / levelTable[4 * (level - 1) + 1]) > screenWidth - (screenWidth >> 6) - 32 - 12 - screenWidth / 3 - 4 - 51) {
                                            barTarget = screenWidth - (screenWidth >> 6) - 32 - 12 - screenWidth / 3 - 4 - 51;
                                        }
                                        // A growing bar eases by a quarter of the gap per frame,
                                        // by at least 1. From 0 to 28 the widths go 7, 12, 16 and
                                        // so on.
                                        int step = 0;
                                        if (progressBarWidth < barTarget && (step = barTarget - progressBarWidth >> 2) == 0) {
                                            step = 1;
                                        }
                                        if (progressBarWidth > barTarget && (step = barTarget - progressBarWidth >> 2) == 0) {
                                            step = -1;
                                        }
                                        if ((progressBarWidth += step) < 0) {
                                            progressBarWidth = 0;
                                        }
                                        // The progress flash clears 4 s after progressFlashTime.
                                        if (gameTime > progressFlashTime + 3000 + 1000) {
                                            progressFlashTime = -1;
                                        }
                                        updateParticles();
                                        int dayFinished;
                                        // The day can't end within 3 s of reaching the goal. While
                                        // the goal is unmet and goalReachedTime is -1, this only
                                        // holds off the first 3 s of the level.
                                        if (gameTime < goalReachedTime + 3000) {
                                            dayFinished = 0;
                                        } else {
                                            dayFinished = 0;
                                            // The day ends when no tutorial is running and the
                                            // shop is empty, either after time runs out or when no
                                            // customers remain and the goal has been reached.
                                            if (!tutorialActive && activeCustomerCount() == 0 && (levelElapsed >= levelDuration || customersLeft <= 0 && goalReachedTime > 0)) {
                                                dayFinished = 1;
                                            }
                                        }
                                        if (dayFinished != 0) {
                                            // everything left unsold counts as waste
                                            int stored;
                                            if ((stored = MainCanvas.storedItem) != MainCanvas.emptyItem) {
                                                int value = itemValue(stored);
                                                wastedMoney += value;
                                                if ((cash -= value) < 0) {
                                                    cash = 0;
                                                }
                                            }
                                            for (int st = 0; st < 18; st++) {
                                                int index = stationIndices[st];
                                                int item = MainCanvas.emptyItem;
                                                if (stationTypes[st] == 1) {
                                                    item = fryerItem[index];
                                                } else if (stationTypes[st] == 2) {
                                                    item = grillItem[index];
                                                } else if (stationTypes[st] == 3) {
                                                    item = blenderItem[index];
                                                }
                                                if (item != MainCanvas.emptyItem) {
                                                    int value = itemValue(item);
                                                    wastedMoney += value;
                                                    if ((cash -= value) < 0) {
                                                        cash = 0;
                                                    }
                                                }
                                            }
                                            // The level is passed (state 3) if earnings still meet
                                            // the goal after the waste is charged, and failed
                                            // (state 9) otherwise.
                                            if (totalEarnings() >= levelTable[4 * (level - 1) + 1]) {
                                                setGameState(3);
                                            } else {
                                                setGameState(9);
                                            }
                                        }
                                        break;
                                    }
                                case 3:
                                    if (isMessageReady()) {
                                        if (messageId == -1) {
                                            showMessage(0, 1);
                                        }
                                        updateMessage();
                                        if (messageEndTime != -1 && gameTime >= messageEndTime || messageId == -1) {
                                            byte chapter;
                                            // level advances here. chapter is level / 12 + 1 after
                                            // the increment, so finishing level 12 makes level 13
                                            // and chapter 2. options[7] keeps the highest chapter
                                            // reached and is saved only when it grows.
                                            if ((chapter = (byte) (++level / 12 + 1)) > options[7]) {
                                                options[7] = chapter;
                                                saveOptions();
                                            }
                                            setGameState(6);
                                        }
                                    }
                                    break;
                                case 5:
                                    updateMessage();
                                    if (messageEndTime != -1 && gameTime >= messageEndTime || messageId == -1) {
                                        // Every level but the first runs the summary (state 10)
                                        // first. Level 1 starts directly and gets the tutorial
                                        // when options[4] is 1.
                                        if (level > 1) {
                                            setGameState(10);
                                            break;
                                        }
                                        setGameState(1);
                                        startLevel();
                                        if (level == 1 && options[4] == 1 && !tutorialSeen) {
                                            tutorialStep = 0;
                                            tutorialActive = true;
                                            tutorialSeen = false;
                                            startTutorial();
                                            tutorialStepEndTime = gameTime + 3000;
                                            tutorialHintTime = 0;
                                            tutorialTarget = -1;
                                            tutorialStartTime = gameTime;
                                        }
                                    }
                                    break;
                                case 6:
                                    if (scrollEndTime != -1 && gameTime >= scrollEndTime) {
                                        int unusedFlag = 0;
                                        // While scrollAccel brakes it, the scroll speed never
                                        // falls below 256.
                                        if ((scrollSpeed += frameTime * scrollAccel) < 256) {
                                            scrollSpeed = 256;
                                        }
                                        int move = frameTime * scrollSpeed;
                                        if (scrollDirection == 1) {
                                            int pixel;
                                            // Pixels are scrollPos * 26 >> 17. Scrolling back,
                                            // braking starts within one screen width of 0 and
                                            // coasting within two, and reaching 0 ends the scroll.
                                            if ((pixel = (scrollPos -= move) * (((screenHeight - 31 >> 1) + 80 - ((screenHeight - 31 >> 1) - 50)) / 5)
                                                    >> 17) < screenWidth) {
                                                scrollAccel = -1;
                                            } else if (pixel < 2 * screenWidth) {
                                                scrollAccel = 0;
                                            }
                                            if (pixel <= 0) {
                                                scrollPos = 0;
                                                scrollEndTime = -1;
                                            }
                                        } else {
                                            int pixel = (scrollPos += move) * (((screenHeight - 31 >> 1) + 80 - ((screenHeight - 31 >> 1) - 50)) / 5)
                                                    >> 17;
                                            int target;
                                            // Scrolling forward targets screen scrollTarget + 1,
                                            // and braking starts within half a screen of it. On
                                            // arrival the position is snapped to the exact target
                                            // using the inverse scale target * 131072 / 26, and a
                                            // 2 s hold begins.
                                            if ((target = screenWidth * (scrollTarget + 1)) - pixel < screenWidth / 2) {
                                                scrollAccel = -1;
                                                if (pixel >= target) {
                                                    scrollPos = target * 131072 / (((screenHeight - 31 >> 1) + 80 - ((screenHeight - 31 >> 1) - 50)) / 5);
                                                    scrollEndTime = -1;
                                                    stateEndTime = gameTime + 2000;
                                                    // Back-dating transitionStart by 2400 ms puts the
                                                    // 1800 ms marker time already in the past when the
                                                    // scroll ends.
                                                    transitionStart = gameTime - 2400;
                                                }
                                            }
                                        }
                                    }
                                    if (scrollDirection != 1 && level > 1 && gameTime >= transitionStart + 1800 && markerVisible == 1) {
                                        markerVisible = 0;
                                    }
                                    // In the 150 ms window starting 2200 ms after transitionStart,
                                    // a burst of particles leaves the map marker: 20 if the
                                    // previous level's rating is 0, 12 if it is 1, and 6
                                    // otherwise.
                                    if (scrollDirection != 1 && level > 1 && gameTime >= transitionStart + 1800 + 400 && gameTime <= transitionStart + 1800 + 400 + 150) {
                                        int centerX = mapX(mapPosition);
                                        int centerY = mapY(mapPosition);
                                        markerVisible = 0;
                                        int count = 6;
                                        if (levelRatings[level - 2] == 1) {
                                            count = 12;
                                        } else if (levelRatings[level - 2] == 0) {
                                            count = 20;
                                        }
                                        for (int n = 0; n < count; n++) {
                                            // Particle speed comes from a random point on a circle
                                            // of radius 80 to 139. Radius 100 with offset 60 gives
                                            // vy = isqrt(10000 - 3600) >> 1 = 40 and vx = 60 << 3
                                            // = 480. Bits 1 and 0 of one random value choose the
                                            // signs.
                                            int radius = 80 + random() % 60;
                                            int offset = random() % radius;
                                            int squared;
                                            int velocityY = isqrt(squared = radius * radius - offset * offset) >> 1;
                                            int velocityX = offset << 3;
                                            int bits;
                                            if (((bits = random()) & 2) == 0) {
                                                velocityX = -velocityX;
                                            }
                                            if ((bits & 1) == 0) {
                                                velocityY = -velocityY;
                                            }
                                            addParticle(centerX, centerY, velocityX, velocityY, 3000, 8);
                                        }
                                    }
                                    updateParticles();
                                    if (stateEndTime != -1 && gameTime >= stateEndTime) {
                                        // After 48 levels, the map leads to state 7 instead of the
                                        // next level.
                                        if (level > 48) {
                                            setGameState(7);
                                            break;
                                        }
                                        setGameState(5);
                                    }
                                    break;
                                case 7:
                                    if (introEndTime != -1 && gameTime >= introEndTime) {
                                        // updateIntro may move introEndTime, so the deadline is
                                        // checked again before leaving the intro.
                                        updateIntro();
                                    }
                                    if (introEndTime != -1 && gameTime >= introEndTime) {
                                        if (level > 48) {
                                            setGameState(11);
                                            break;
                                        }
                                        setGameState(6);
                                    }
                                    break;
                                case 9:
                                    if (isMessageReady()) {
                                        if (messageId == -1) {
                                            // The last life gets message 4 and the others message
                                            // 2. Losing the last life goes to state 2; otherwise
                                            // the level is retried through state 5.
                                            if (lives <= 1) {
                                                showMessage(0, 4);
                                            } else {
                                                showMessage(0, 2);
                                            }
                                        }
                                        updateMessage();
                                        if (messageEndTime != -1 && gameTime >= messageEndTime || messageId == -1) {
                                            if (--lives <= 0) {
                                                setGameState(2);
                                                break;
                                            }
                                            setGameState(5);
                                        }
                                    }
                                    break;
                                case 10:
                                    // The shown cash counts down to cash over about one second.
                                    // Each step is gap * frameTime / 1000, at least 11 and never a
                                    // multiple of 10, so the last digit keeps changing. A gap of
                                    // 500 at 40 ms gives 20, which is bumped to 21.
                                    if (displayedCash > cash) {
                                        int countStep;
                                        if ((countStep = (displayedCash - cash) * frameTime / 1000) < 11) {
                                            countStep = 11;
                                        }
                                        if (countStep % 10 == 0) {
                                            countStep++;
                                        }
                                        int nextValue;
                                        if ((nextValue = displayedCash - countStep) < cash) {
                                            nextValue = cash;
                                        }
                                        displayedCash = nextValue;
                                    }
                                    if (summaryNextTime > 0 && gameTime > summaryNextTime) {
                                        nextSummaryLine();
                                        if (summaryLine >= summaryLineCount) {
                                            summaryLine = 0;
                                        }
                                        summaryNextTime = -1;
                                        playEffect(0);
                                        summaryStartTime = gameTime - 500;
                                    }
                                    if (summaryFlashTime > 0 && gameTime > summaryFlashTime + 2000) {
                                        summaryFlashTime = -1;
                                    }
                                    // When the summary is done, the score is submitted and the
                                    // next level starts.
                                    if (summaryDone) {
                                        submitScore(level, cash, lives);
                                        startLevel();
                                        setGameState(1);
                                        fullRedraw = true;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            stillPlaying = 1;
                        }
                        // Leaving the game clears the tutorial flag options[4] when options[5] is
                        // 1 and closes the group-1 players of the listed sound types. The game's
                        // images and buffers are then dropped before the menu is rebuilt.
                        if (stillPlaying == 0) {
                            if (thread == null) {
                                return;
                            }
                            if (options[5] == 1) {
                                options[4] = 0;
                            }
                            int soundGroup = 1;
                            if (MainCanvas.soundEnabled) {
                                stopSounds(1);
                                if (soundGroupLoaded[1]) {
                                    short first = resourceTable[460];
                                    short count = resourceTable[458];
                                    // Sound group 1 spans resourceTable[458] entries starting at
                                    // index resourceTable[460]. Each entry's player slot is
                                    // resourceTable[index + 461].
                                    for (int index = first; index < first + count; index++) {
                                        byte type;
                                        if ((type = soundTypes[index]) == 1 || type == 4 || type == 3 || type == 9 || type == 16 || type == 15) {
                                            short playerIndex = resourceTable[index + 461];
                                            if (players[playerIndex] != null) {
                                                players[playerIndex].close();
                                                players[playerIndex] = null;
                                            }
                                        }
                                    }
                                    soundGroupLoaded[1] = false;
                                }
                            }
                            releaseResources(3);
                            freeImageGroup(2);
                            freeImageGroup(7);
                            freeImageGroup(4);
                            freeImageGroup(5);
                            freeImageGroup(6);
                            freeImageGroup(3);
                            freeImageGroup(7);
                            summaryValues = null;
                            summaryValues = null;
                            scorePopups = null;
                            scorePopups = null;
                            particles = null;
                            particles = null;
                            levelRatings = null;
                            levelRatings = null;
                            actionQueue = null;
                            actionParams = null;
                            actionQueue = null;
                            actionParams = null;
                            resetKeys();
                            gameLoaded = false;
                            MainCanvas.inGame = false;
                            fullRedraw = true;
                            needsRepaint = false;
                            initMenu();
                            refreshScreen();
                        }
                    } else {
                        int stillInMenu;
                        if (splashActive) {
                            if (!dialogOpen) {
                                if (!splashStarted) {
                                    if (!introSoundPlayed && options[0] == 1) {
                                        playSound(0, 0);
                                        introSoundPlayed = true;
                                    }
                                    // Splash timing from now: the first color change comes at 2 s,
                                    // the second at 4 s and the end at 7 s. Fades step every 250
                                    // ms.
                                    splashFirstTime = currentTime;
                                    splashSecondTime = currentTime;
                                    splashEndTime = currentTime;
                                    splashFirstTime += 2000;
                                    splashSecondTime += 2000;
                                    splashEndTime += 2000;
                                    splashSecondTime += 2000;
                                    splashEndTime = (splashEndTime += 2000) + 3000;
                                    splashColor = 4226703;
                                    splashShade = 14668;
                                    splashTargetColor = 321499;
                                    splashTargetShade = 297602;
                                    splashFadeTime = currentTime + 250;
                                    splashStarted = true;
                                }
                                int finished = 0;
                                if (currentTime >= splashEndTime) {
                                    finished = 1;
                                }
                                int splashDone = finished;
                                // Each target change first checks that the target is still the
                                // previous stage's, so each change happens only once.
                                if (currentTime >= splashSecondTime) {
                                    if (splashTargetColor == 14737408) {
                                        splashColor = splashTargetColor;
                                        splashShade = splashTargetShade;
                                        splashTargetColor = 16776960;
                                        splashTargetShade = 15626496;
                                        splashFadeTime = currentTime + 250;
                                    }
                                } else if (currentTime >= splashFirstTime && splashTargetColor == 321499) {
                                    splashColor = splashTargetColor;
                                    splashShade = splashTargetShade;
                                    splashTargetColor = 14737408;
                                    splashTargetShade = 11571200;
                                    splashFadeTime = currentTime + 250;
                                }
                                // Each fade step blends 56/256 of the target into 200/256 of the
                                // current color. Red and blue are blended together under 0xff00ff
                                // and green on its own, with the masks keeping each channel from
                                // spilling into its neighbour. A channel at 0 with a target of 255
                                // becomes 255 * 56 >> 8 = 55.
                                if (currentTime > splashFadeTime) {
                                    // blend the colors a step towards their targets
                                    splashColor = ((splashTargetColor & 0xff00ff) * 56 + (splashColor & 0xff00ff) * 200 & ~0xff00ff
                                            | (splashTargetColor & 0xff00) * 56 + (splashColor & 0xff00) * 200 & 0xff0000) >> 8;
                                    splashShade = ((splashTargetShade & 0xff00ff) * 56 + (splashShade & 0xff00ff) * 200 & ~0xff00ff
                                            | (splashTargetShade & 0xff00) * 56 + (splashShade & 0xff00) * 200 & 0xff0000) >> 8;
                                    splashFadeTime = currentTime + 250;
                                }
                                if (splashDone != 0) {
                                    // At the end of the splash, a synthetic key press is sent to
                                    // leave it.
                                    instance.keyPressed(resourceTable[18] - 50);
                                }
                            }
                            needsRepaint = true;
                            stillInMenu = 1;
                        } else if (!startRequested) {
                            // Keeps the selected row inside the visible window of menuVisibleRows
                            // rows.
                            while (menuScroll > menuIndex) {
                                menuScroll--;
                            }
                            while (menuScroll + menuVisibleRows <= menuIndex) {
                                menuScroll++;
                            }
                            if (menuMode == 0) {
                                int rowHeight = lineHeight(0);
                                // The cursor sits 86 pixels plus 1/64 of the screen height from
                                // the top, one line height per row below the first visible row. It
                                // is hidden (-1) in other menu modes and while a dialog is open.
                                cursorY = 86 + (screenHeight >> 6) + (menuIndex - menuScroll) * rowHeight;
                            } else {
                                cursorY = -1;
                            }
                            if (dialogOpen) {
                                cursorY = -1;
                            }
                            needsRepaint = true;
                            stillInMenu = 1;
                        } else {
                            stillInMenu = 0;
                        }
                        if (stillInMenu == 0) {
                            if (thread == null) {
                                return;
                            }
                            needsRepaint = false;
                            fullRedraw = true;
                            MainCanvas.inGame = true;
                            // The first entry into the game loads resources and allocates buffers,
                            // reusing any kept from an earlier game. Later passes only redraw a
                            // pending popup.
                            if (!gameLoaded) {
                                releaseResources(2);
                                statusText = null;
                                resetKeys();
                                gameLoaded = true;
                                gameTime = 0;
                                frameTime = 0;
                                gameAborted = false;
                                fullRedraw = true;
                                playMusic(2);
                                loadImages(3);
                                applyState(1);
                                introEndTime = 0;
                                messageEndTime = 0;
                                messageId = -1;
                                lastCombo = -1;
                                if (summaryValues == null) {
                                    summaryValues = new int[60];
                                }
                                summaryLine = 0;
                                summaryLineCount = 0;
                                summaryDone = true;
                                progressFlashTime = -1;
                                progressBarWidth = 0;
                                popupCounter = 0;
                                if (scorePopups == null) {
                                    scorePopups = new int[48];
                                }
                                // scorePopups holds 12 entries of 4 ints, and the fourth int of
                                // each is cleared.
                                for (int n = 0; n < 12; n++) {
                                    scorePopups[(n << 2) + 3] = 0;
                                }
                                bonusText = null;
                                bonusPopupIndex = -1;
                                if (particles == null) {
                                    particles = new int[280];
                                }
                                particleCount = 0;
                                // particles holds 40 entries of 7 ints, and each entry starts with
                                // -1 in its sixth int.
                                for (int n = 0; n < 40; n++) {
                                    particles[n * 7 + 5] = -1;
                                }
                                comboTime = 0;
                                comboCount = -1;
                                if (levelRatings == null) {
                                    levelRatings = new byte[48];
                                }
                                for (int n = 0; n < 48; n++) {
                                    levelRatings[n] = 0;
                                }
                                stateEndTime = 0;
                                nextCustomerTime = 0;
                                customersLeft = 0;
                                customersServed = 0;
                                effectCount = 0;
                                if (actionQueue == null) {
                                    actionQueue = new int[20];
                                }
                                if (actionParams == null) {
                                    actionParams = new int[20];
                                }
                                actionCount = 0;
                                // Step 26 is above the 25 the patience hint checks for. No
                                // tutorial runs unless the level 1 start sets the step to 0.
                                tutorialStep = 26;
                                tutorialActive = false;
                                tutorialSeen = false;
                                tutorialDone = true;
                                tutorialStepEndTime = -1;
                                tutorialHintTime = 0;
                                tutorialTarget = -1;
                                // Levels 2 to 48 resume in their chapter of 12 through state 5.
                                // Level 1, or a level past 48, plays the intro (state 7).
                                if (level > 1 && level <= 48) {
                                    loadChapter((level - 1) / 12);
                                    setGameState(5);
                                } else {
                                    loadChapter(0);
                                    startIntro();
                                    setGameState(7);
                                }
                            } else if (popupText != null) {
                                showPopup(popupType, popupText, popupX, popupY, false);
                            }
                            refreshScreen();
                        }
                    }
                    if (thread == null) {
                        return;
                    }
                    if (needsRepaint) {
                        instance.repaintNow();
                        // wait until the frame has been painted
                        do {
                            // Keeps yielding while painting isn't allowed or paintRequested was
                            // set again during the yield.
                            paintRequested = false;
                            try {
                                Thread.yield();
                            } catch (Exception ex) {}
                        } while (!paintAllowed || paintRequested);
                        needsRepaint = false;
                    } else {
                        if (thread == null) {
                            return;
                        }
                        try {
                            Thread.yield();
                        } catch (Exception ex) {}
                    }
                    // In the menu, an idle pass waits up to 10 s on waitLock, but only when more
                    // than 10 s have passed since lastWaitTime.
                    boolean canSleep = !MainCanvas.inGame & idle;
                    boolean waitedLongEnough = false;
                    if (lastWaitTime + 10000 < (int) System.currentTimeMillis()) {
                        waitedLongEnough = true;
                    }
                    if (canSleep & waitedLongEnough) {
                        synchronized (waitLock) {
                            try {
                                waitLock.wait(10000L);
                            } catch (Exception ex) {
                                lastWaitTime = (int) System.currentTimeMillis();
                            }
                        }
                    }
                    continue mainLoop;
                }
                try {
                    // Paused passes poll every 100 ms.
                    Thread.sleep(100L);
                } catch (Exception ex) {}
            } while (thread != null);
            return;
        }
    }
}
