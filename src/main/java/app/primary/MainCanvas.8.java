package app.primary;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * All state is static. initGame resets the fixed pools: 18 slots, 50 pairs, 3 stacks, 3 queues and
 * 4 effects. The event queue holds at most 20 entries.
 */
public final class MainCanvas extends GameCanvas implements Runnable {
    private static int[] Pixels;
    private static int clockBase;
    private static int colCount;
    private static byte[] inflateBuffer = new byte[4096];
    private static int lineHeight;
    private static int animFrame;
    private static boolean paused2 = false;
    private static int screenWidth;
    private static int screenHeight;
    /**
     * In MIDP terms this is the proportional bold medium font; the next two are proportional bold
     * large and system plain small.
     */
    private static Font fontDefault = Font.getFont(64, 1, 0);
    private static Font fontLarge = Font.getFont(64, 1, 16);
    private static Font smallFont2 = Font.getFont(0, 0, 8);
    private static Graphics screenGraphics = null;
    private static int cameraX = 0;
    private static int cameraY = 0;
    private static int viewRight = screenWidth;
    private static int viewBottom = screenHeight;
    private static int scrollOffset;
    private static int tickCount;
    private static int accumulatedTime;
    private static int animationStep;
    private static boolean dirty;
    private static int blinkTime;
    private static boolean aiEnabled;
    private static int currentTime;
    private static int cursorY;
    private static int zoomLevel;
    private static int[] rectBuf = new int[4];
    private static byte[] saveData;
    private static byte[] dataB;
    private static int[] dataOffsets;
    private static boolean musicOn;
    private static boolean hasBackground;
    private static String[] labels = new String[320];
    private static int[] activeIds = new int[20];
    private static boolean[] carrying = new boolean[110];
    private static boolean[] activeFlags = new boolean[20];
    private static boolean frameReady;
    private static Graphics graphics;
    private static boolean paused3 = false;
    private static boolean busy;
    private static int[] menuItemIds = new int[5];
    private static int[] menuItemFlags = new int[5];
    private static int[] gridSlots = new int[9];
    private static int hitCount;
    private static String[] itemNames = new String[150];
    private static int boardY;
    private static int boxX;
    private static int boxY;
    private static int boxLeft;
    private static int cursorPos;
    private static byte[] keyRangeStart;
    private static int startTime;
    private static int comboTimer;
    private static int flashMode;
    private static int manaPoints;
    private static int pageMode;
    private static int leftBound;
    private static int rightBound;
    private static int gridOffset;
    private static int hasPending;
    private static int slideIn;
    private static int pageVisible;
    private static int pageFailed;
    private static byte[] flags;
    private static int lastMenuTime;
    private static int mapHeight;
    private static int maxTurns;
    private static int actionTimer;
    private static boolean actionReady;
    private static int budget;
    private static int keyCount;
    private static int activeSlot;
    private static int lastEventTime;
    private static boolean cardsShuffled;
    private static int lastInputTime;
    private static int idleDeadline;
    private static int hoverIcon;
    private static int moveCount2;
    private static int npcState;
    private static int npcDir;
    private static int currentSprite;
    private static int npcHealth;
    private static boolean animating;
    private static short[] cloudData;
    private static int noneValue;
    private static int[] slotTypes;
    private static int[] cellIndices;
    private static short[] levelTable;
    private static boolean[] blockedTiles;
    private static int[] previousValues;
    private static int currentRound;
    private static int currentCol;
    private static int emptyMarker;
    private static int[] firstLinks;
    private static int[] keyCodesB;
    private static int[] accelX;
    private static int[] accelY;
    private static int[] dropItem;
    private static int[] bounceTable;
    private static int[] ceilingTable;
    private static int[] floorTable;
    private static int[] dropKind;
    private static int[] bonusItems;
    private static int[] bonusStarts;
    private static int[] bonusEnds;
    private static int[] crateTable;
    private static int bannerX;
    private static int bossHealth;
    private static boolean bossEnraged;
    private static int bossLoot;
    private static int bannerIcon;
    private static int bestLevel;
    private static int bossRange;
    private static int[] bossPathX;
    private static int[] bossPathY;
    private static int[] bossAnimA;
    private static int[] bossAnimB;
    private static int[] bossAnimC;
    private static int[] bossAnimD;
    private static int[] bossAnimE;
    private static short[] bossShapes;
    private static int bulletCount;
    private static int bulletTimer;
    private static int[] bulletX;
    private static int[] bulletY;
    private static int bulletSpeed;
    private static int hasteTimer;
    private static boolean turnActive;
    private static int moodLevel;
    private static int deckSize;
    private static int pairsMissed;
    private static int drawnCount;
    private static short[] bonusTable;
    private static int choiceIndex;
    private static int choiceCount;
    private static int clock;
    private static String currentLabel;

    private static void layoutPage(int mode) {
        startTime = -1;
        comboTimer = clock;
        // levels are grouped twelve to a page
        gridOffset = (choiceCount - 2) / 12;
        hasPending = (choiceCount - 2) % 12;
        slideIn = 0;
        // The divisor is always 26, whatever screenHeight is, because the two height terms cancel:
        // (a + 80) - (a - 50) is 130, and 130 / 5 is 26. So this is gridOffset * screenWidth *
        // 2^17 / 26. With gridOffset 1 and a 240-pixel screen that gives 240 * 131072 / 26 =
        // 1209895.
        manaPoints = gridOffset * screenWidth * 131072 / (((screenHeight - 31 >> 1) + 80 - ((screenHeight - 31 >> 1) - 50)) / 5);
        if (mode == 1) {
            flashMode = clock;
            manaPoints = 3 * screenWidth * 131072 / (((screenHeight - 31 >> 1) + 80 - ((screenHeight - 31 >> 1) - 50)) / 5);
            pageVisible = 1;
            leftBound = screenWidth - (screenWidth - (screenWidth >> 1)) / 8;
            rightBound = 3 * screenWidth;
            pageFailed = 0;
        } else if (mode == 2) {
            // Past 48 levels, mode 2 falls back to mode 0. That fallback is what gets stored in
            // pageMode, and the rating below is still recorded.
            if (choiceCount > 48) {
                mode = 0;
                flashMode = -1;
                startTime = clock + 5000;
            } else {
                // The page stays visible until 4200 ms from now.
                flashMode = clock + 1800 + 400 + 2000;
                pageVisible = 1;
            }
        } else {
            flashMode = -1;
            startTime = clock + 5000;
        }
        // Both bounds are set here for every mode, after the mode branch. On a 240-pixel screen
        // the margin (240 - 120) / 8 is 15, so leftBound is 225 or 255.
        if (gridOffset == 0) {
            leftBound = screenWidth - (screenWidth - (screenWidth >> 1)) / 8;
        } else {
            leftBound = screenWidth + (screenWidth - (screenWidth >> 1)) / 8;
        }
        // On the last page the right bound is pulled in by a further half margin. On a 240-pixel
        // screen that is 705 - 7 = 698.
        if (gridOffset < 3) {
            rightBound = 3 * screenWidth - (screenWidth - (screenWidth >> 1)) / 8;
        } else {
            rightBound = 3 * screenWidth - (screenWidth - (screenWidth >> 1)) / 8 - (screenWidth - (screenWidth >> 1)) / 16;
        }
        pageMode = mode;
        // record the rating earned for the finished level
        if (choiceCount > 1 && mode != 1) {
            if (moodLevel <= 0) {
                flags[choiceCount - 2] = 0;
                pageFailed = 1;
                return;
            }
            if (moodLevel <= 100) {
                flags[choiceCount - 2] = 1;
                return;
            }
            flags[choiceCount - 2] = 2;
        }
    }

    private static void drawGridBackground(int startX) {
        for (int y = 0; y < screenHeight; y += 26) {
            for (int x = startX; x < screenWidth; x += 26) {
                // Tiles lying wholly left of the screen are skipped, so startX may be negative
                // while scrolling.
                if (x + 26 >= 0) {
                    drawFrame(20, x, y, 20, 0);
                }
            }
        }
    }

    private static void drawPanel() {
        for (int y = 0; y < screenHeight; y += 26) {
            for (int x = 0; x < screenWidth; x += 26) {
                drawFrame(20, x, y, 20, 0);
            }
        }
        graphics.setColor(0);
        // The black frame is the 180 by 145 picture plus a 2-pixel border on each side. The text
        // area below is rounded down to whole text lines, plus 4 pixels.
        graphics.fillRect((screenWidth >> 1) - 90 - 2,
                (screenHeight - 1 - getFontHeight(1024)) / 2 - (145 + ((screenHeight - 1 - getFontHeight(1024) - 145 - 4 - 2 - 2) / getFontHeight(0) * getFontHeight(0) + 4)) / 2 - 2,
                184, 149);
        drawFrame(mapHeight, screenWidth >> 1,
                (screenHeight - 1 - getFontHeight(1024)) / 2 - (145 + ((screenHeight - 1 - getFontHeight(1024) - 145 - 4 - 2 - 2) / getFontHeight(0) * getFontHeight(0) + 4)) / 2, 17,
                0);
        graphics.setColor(16777200);
        graphics.fillRect(screenWidth >> 5,
                (screenHeight - 1 - getFontHeight(1024)) / 2 - (145 + ((screenHeight - 1 - getFontHeight(1024) - 145 - 4 - 2 - 2) / getFontHeight(0) * getFontHeight(0) + 4)) / 2
                + 145 + 1, screenWidth - (screenWidth >> 5 << 1), (screenHeight - 1 - getFontHeight(1024) - 145 - 4 - 2 - 2) / getFontHeight(0) * getFontHeight(0) + 4);
        graphics.setColor(0);
        // drawRect covers width + 1 pixels, hence the -1 to match the filled area.
        graphics.drawRect(screenWidth >> 5,
                (screenHeight - 1 - getFontHeight(1024)) / 2 - (145 + ((screenHeight - 1 - getFontHeight(1024) - 145 - 4 - 2 - 2) / getFontHeight(0) * getFontHeight(0) + 4)) / 2
                + 145 + 1, screenWidth - (screenWidth >> 5 << 1) - 1, (screenHeight - 1 - getFontHeight(1024) - 145 - 4 - 2 - 2) / getFontHeight(0) * getFontHeight(0) + 4);
        graphics.setColor(0);
        drawText(boxLeft, boxX, boxY, cursorPos);
        drawSoftKeyLabels(33, 36);
        if (cursorPos > 0 || cursorPos < hitCount) {
            boolean canScrollUp = false;
            if (cursorPos > 0) {
                canScrollUp = true;
            }
            boolean canScrollDown = false;
            if (cursorPos < hitCount) {
                canScrollDown = true;
            }
            drawScrollArrows(canScrollUp, canScrollDown);
        }
    }

    private static void advanceMenu() {
        if (mapHeight == 405) {
            mapHeight = 406;
            lastMenuTime = -1;
            return;
        }
        lastMenuTime = clock;
    }

    private static void setPendingAction(int value) {
        maxTurns = value;
        actionTimer = 0;
        actionReady = false;
    }

    /**
     * Maps any int into 0 to 4, for example -1 to 4 and 7 to 2. The loops step by 5, so time grows
     * with the size of the value.
     */
    private static int wrapIndex5(int value, int unused) {
        for (; value < 0; value += 5) {}
        for (; value >= 5; value -= 5) {}
        return value;
    }

    private static int activeIndex() {
        if (!animating) {
            return activeSlot;
        }
        return noneValue;
    }

    private static boolean hasSlotChanged() {
        boolean changed = false;
        if (lastEventTime != emptyMarker) {
            changed = true;
        }
        return changed;
    }

    private static boolean isIdleTooLong() {
        boolean idle = false;
        // Idle means no input for 5000 ms, no pending event, no shuffle, and activeIndex() not
        // reporting noneValue.
        if (clock - lastInputTime > 5000 && lastEventTime == emptyMarker && !cardsShuffled && activeIndex() != noneValue) {
            idle = true;
        }
        return idle;
    }

    /**
     * Up to 18 slots exist, and a slot is free while its type is -1. Returns -1 when all are
     * taken, whereas the lookups below return noneValue when nothing matches.
     */
    private static int allocSlot(int type, int cell) {
        for (int slot = 0; slot < 18; slot++) {
            if (slotTypes[slot] == -1) {
                clearSlot(slot);
                slotTypes[slot] = type;
                cellIndices[slot] = cell;
                return slot;
            }
        }
        return -1;
    }

    private static void clearSlot(int slot) {
        slotTypes[slot] = -1;
        cellIndices[slot] = -1;
        blockedTiles[slot] = false;
        previousValues[slot] = -1;
    }

    private static int findSlot(int type, int cell) {
        for (int slot = 0; slot < 18; slot++) {
            if (slotTypes[slot] == type && cellIndices[slot] == cell) {
                return slot;
            }
        }
        return noneValue;
    }

    private static int getSlotIconFrame(int type, int cell, int field) {
        // levelTable holds records of seven shorts: type, cell and five values
        for (int row = 0; row < levelTable.length; row += 7) {
            if (levelTable[row] == type && levelTable[row + 1] == cell) {
                switch (field) {
                    case 0:
                        return levelTable[row + 2] * 1000;
                    case 1:
                        return levelTable[row + 3];
                    case 2:
                        return levelTable[row + 4];
                    case 3:
                        return levelTable[row + 5];
                    case 4:
                        return levelTable[row + 6];
                    default:
                        return -1;
                }
            }
        }
        return -1;
    }

    private static int findCurrentSlot() {
        for (int slot = 0; slot < 18; slot++) {
            if (currentRound == getSlotWidth(slot) && currentCol == getSlotColumn(slot)) {
                return slot;
            }
        }
        return noneValue;
    }

    /**
     * Pairs use two adjacent entries each, at pair * 2 and pair * 2 + 1, so the arrays need 100
     * entries. A pair is free while its first link is -1.
     */
    private static int allocPair(int card) {
        for (int pair = 0; pair < 50; pair++) {
            if (firstLinks[pair << 1] == -1) {
                clearPair(pair);
                firstLinks[pair << 1] = card;
                return pair;
            }
        }
        return -1;
    }

    private static void clearPair(int pair) {
        for (int link = 0; link < 2; link++) {
            firstLinks[(pair << 1) + link] = -1;
            keyCodesB[(pair << 1) + link] = -1;
            accelX[(pair << 1) + link] = -1;
        }
    }

    /**
     * Two pairs are equal only if both links agree in all three arrays.
     */
    private static boolean pairsEqual(int first, int second) {
        for (int link = 0; link < 2; link++) {
            if (firstLinks[(first << 1) + link] != firstLinks[(second << 1) + link] || keyCodesB[(first << 1) + link] != keyCodesB[(second << 1) + link]
                    || accelX[(first << 1) + link] != accelX[(second << 1) + link]) {
                return false;
            }
        }
        return true;
    }

    private static int countPairCards(int pair) {
        int count = 0;
        for (int link = 0; link < 2; link++) {
            if (firstLinks[(pair << 1) + link] != -1) {
                count++;
            }
        }
        return count;
    }

    private static int setStackCard(int stack, int card) {
        clearStack(stack);
        accelY[stack] = card;
        return stack;
    }

    private static void clearStack(int stack) {
        accelY[stack] = -1;
        dropItem[stack] = emptyMarker;
        bounceTable[stack] = emptyMarker;
    }

    private static int setQueueItem(int queue, int item) {
        clearQueue(queue);
        ceilingTable[queue] = item;
        return queue;
    }

    private static void clearQueue(int queue) {
        ceilingTable[queue] = -1;
        floorTable[queue] = emptyMarker;
        dropKind[queue] = -1;
    }

    private static int setBonusItem(int bonus, int item) {
        clearBonus(bonus);
        bonusItems[bonus] = item;
        return bonus;
    }

    private static void clearBonus(int bonus) {
        bonusItems[bonus] = -1;
        bonusStarts[bonus] = emptyMarker;
        bonusEnds[bonus] = -1;
    }

    private static int resetFocus(int value) {
        bannerX = value;
        bossHealth = 0;
        bossEnraged = false;
        return 0;
    }

    private static int resetScoreTimer() {
        bossLoot = 0;
        bannerIcon = emptyMarker;
        return 0;
    }

    private static boolean canUseSpecial() {
        boolean usable = false;
        if (bestLevel != emptyMarker) {
            usable = true;
        }
        return usable;
    }

    private static int countActiveEffects() {
        int count = 0;
        for (int effect = 0; effect < 4; effect++) {
            if (bossPathY[effect] != 0) {
                count++;
            }
        }
        return count;
    }

    private static int effectAlpha(int effect, int time) {
        // While a turn is active and hasteTimer is at most 21, the effect is drawn fully opaque no
        // matter where it is in its fade.
        if (turnActive && hasteTimer <= 21) {
            return 255;
        }
        int alpha;
        // fades from opaque to transparent between the effect's start and end time
        if ((alpha = 255 - (time - bossAnimB[effect] << 8) / (bossAnimC[effect] - bossAnimB[effect])) < 0) {
            alpha = 0;
        }
        if (alpha > 255) {
            alpha = 255;
        }
        return alpha;
    }

    private static void clearEffect(int effect) {
        bossPathX[effect] = -1;
        bossPathY[effect] = 0;
        bossAnimA[effect] = 0;
        bossAnimC[effect] = 0;
        bossAnimD[effect] = emptyMarker;
        bossAnimE[effect] = 0;
    }

    private static void applyEffectBonus(int effect, int multiplier) {
        // Effects whose bossPathY is 4 or more are left unchanged.
        if (bossPathY[effect] >= 4) {
            return;
        }
        // bossShapes holds eight shorts per shape, indexed by bossPathX << 3. Entry 2 times 1000
        // is the unit of time shifted. Example: entry 2 with multiplier 1 moves both times by
        // 2000, and the end is capped at 10000 past clock.
        int shift = 1000 * bossShapes[(bossPathX[effect] << 3) + 2] * multiplier;
        bossAnimB[effect] += shift;
        // The start time is never allowed to lie in the future, so the fade cannot run backwards.
        if (bossAnimB[effect] > clock) {
            bossAnimB[effect] = clock;
        }
        bossAnimC[effect] += shift;
        int maxRemaining = 5 * (1000 * bossShapes[(bossPathX[effect] << 3) + 2]);
        if (bossAnimC[effect] - clock > maxRemaining) {
            bossAnimC[effect] = clock + maxRemaining;
        }
    }

    private static void initGame() {
        for (int i = 0; i < 18; i++) {
            clearSlot(i);
        }
        for (int i = 0; i < 50; i++) {
            clearPair(i);
        }
        for (int i = 0; i < 3; i++) {
            clearStack(i);
        }
        for (int i = 0; i < 3; i++) {
            clearQueue(i);
        }
        for (int i = 0; i < 4; i++) {
            clearEffect(i);
        }
        for (int i = 0; i < 2; i++) {
            crateTable[i] = -1;
            crateTable[i] = -1;
        }
        bossRange = 0;
        bannerX = -1;
        // Every pool is cleared first, and resetScoreTimer returns 0, so this always takes slot 0
        // with type 5 and cell 0. beginSlotMove then sets npcHealth to 5.
        int slot = allocSlot(5, resetScoreTimer());
        activeSlot = slot;
        lastEventTime = emptyMarker;
        hoverIcon = 180;
        lastInputTime = 0;
        idleDeadline = clock + 5000;
        animating = false;
        // animating is cleared just above, so activeIndex() inside beginSlotMove returns this slot
        // rather than noneValue, and keyCount starts equal to activeSlot.
        beginSlotMove(slot);
        currentSprite = npcHealth;
        // The same divisor reduces to 26, so each cloudData value is scaled by 2^18 / 26. A value
        // of 13 becomes 131072. cloudData holds two shorts per sprite index: the first feeds
        // npcState and the second feeds npcDir.
        npcState = cloudData[npcHealth << 1] * 262144 / (((screenHeight - 31 >> 1) + 80 - ((screenHeight - 31 >> 1) - 50)) / 5);
        npcDir = cloudData[(npcHealth << 1) + 1] * 262144 / (((screenHeight - 31 >> 1) + 80 - ((screenHeight - 31 >> 1) - 50)) / 5);
        cardsShuffled = false;
        moveCount2 = 0;
        bossRange = 0;
        allocShake(1, 0);
        allocShake(2, 0);
        budget = 0;
    }

    private static void beginSlotMove(int slot) {
        // This must run before animating is set true below; otherwise activeIndex() would return
        // noneValue instead of the slot being left.
        keyCount = activeIndex();
        activeSlot = slot;
        lastInputTime = clock;
        moveCount2 = 0;
        animating = true;
        int type = slotTypes[slot];
        int cell = cellIndices[slot];
        // Types 7 and any type not listed leave npcHealth as it was. Type 8 stops the move
        // animation instead.
        switch (type) {
            case 0:
                npcHealth = cell + 11;
                return;
            case 1:
                if (cell == 0) {
                    npcHealth = 2;
                    return;
                }
                if (cell == 1) {
                    npcHealth = 1;
                    return;
                }
                npcHealth = 3;
                return;
            case 2:
                if (cell == 0) {
                    npcHealth = 9;
                    return;
                }
                if (cell == 1) {
                    npcHealth = 10;
                    return;
                }
                npcHealth = 8;
                return;
            case 3:
                {
                    int offset = 0;
                    if (cell == 0) {
                        offset = 1;
                    }
                    npcHealth = 7 - offset;
                    return;
                }
            case 4:
                npcHealth = 4;
                return;
            case 5:
                npcHealth = 5;
                return;
            case 6:
                npcHealth = 0;
                return;
            case 8:
                animating = false;
                return;
            default:
                return;
        }
    }

    private static void clearPopupIfDue() {
        // bulletCount acts as a close deadline in clock time, and -1 disables it. bulletTimer
        // holds the popup type, with -1 meaning none.
        if (bulletCount >= 0 && clock >= bulletCount) {
            bulletTimer = -1;
        }
    }

    private static void showResultPopup(int value, int popupType) {
        // A deadline of -1 keeps clearPopupIfDue from ever closing this popup until a deadline is
        // set.
        bulletCount = -1;
        bulletTimer = popupType;
        int bottom = screenHeight - 1 - getFontHeight(1024);
        int top = screenHeight >> 3;
        int left = (screenWidth >> 5 << 1) + 23 + (screenWidth >> 5);
        int right = screenWidth - (screenWidth >> 5);
        int textStyle = 11;
        String message = "";
        int introSound;
        int resultSound;
        // Levels come in groups of twelve, and each group picks its own pair of sounds. For
        // example, 13 to 24 uses 10 and 6.
        if (choiceCount > 36) {
            introSound = 8;
            resultSound = 4;
        } else if (choiceCount > 24) {
            introSound = 9;
            resultSound = 5;
        } else if (choiceCount > 12) {
            introSound = 10;
            resultSound = 6;
        } else {
            introSound = 7;
            resultSound = 3;
        }
        if (popupType == 0) {
            // The label tables are 48 entries each: names start at 169, titles at 217 and 265.
            // choiceCount must therefore stay within 1 to 48 to remain inside those ranges.
            String valueText = substituteArgument(labels[315], new StringBuffer().append(value).toString(), 1);
            String levelName = labels[169 + choiceCount - 1];
            textStyle = 15;
            message = substituteArgument(substituteArgument(labels[42], valueText, 1), levelName, 2);
            left = 0;
            right = screenWidth;
            if (choiceCount > 36) {
                top = 100;
                bottom = screenHeight - 1 - getFontHeight(1024);
            } else if (choiceCount > 24) {
                top = 93;
                bottom = screenHeight - 1 - getFontHeight(1024);
            } else if (choiceCount > 12) {
                top = 68;
                bottom = screenHeight - 1 - getFontHeight(1024);
            } else {
                top = 77;
                bottom = screenHeight - 1 - getFontHeight(1024);
            }
            playSound(introSound, 1);
        } else if (popupType == 1) {
            // The total is drawn plus deck minus missed minus mood. It fills placeholder 5 of
            // labels[39], and the six values go in the order shown.
            int total = drawnCount + deckSize - pairsMissed - moodLevel;
            String title = labels[217 + choiceCount - 1];
            String stats = substituteArgument(labels[39], new StringBuffer().append(moodLevel).toString(), 1);
            stats = substituteArgument(stats, new StringBuffer().append(deckSize).toString(), 2);
            stats = substituteArgument(stats, new StringBuffer().append(pairsMissed).toString(), 3);
            stats = substituteArgument(stats, new StringBuffer().append(drawnCount).toString(), 4);
            stats = substituteArgument(stats, new StringBuffer().append(total).toString(), 5);
            stats = substituteArgument(stats, new StringBuffer().append(choiceIndex).toString(), 6);
            message = substituteArgument(substituteArgument(labels[40], title, 1), stats, 2);
            playSound(resultSound, 1);
        } else if (popupType == 2) {
            String title = labels[265 + choiceCount - 1];
            int total = drawnCount + deckSize - pairsMissed - moodLevel;
            String stats = substituteArgument(labels[39], new StringBuffer().append(moodLevel).toString(), 1);
            stats = substituteArgument(stats, new StringBuffer().append(deckSize).toString(), 2);
            stats = substituteArgument(stats, new StringBuffer().append(pairsMissed).toString(), 3);
            stats = substituteArgument(stats, new StringBuffer().append(drawnCount).toString(), 4);
            stats = substituteArgument(stats, new StringBuffer().append(total).toString(), 5);
            stats = substituteArgument(stats, new StringBuffer().append(choiceIndex).toString(), 6);
            message = substituteArgument(substituteArgument(labels[40], title, 1), stats, 2);
            playSound(resultSound, 1);
        } else if (popupType == 3) {
            message = labels[313];
        } else if (popupType == 4) {
            message = labels[314];
        }
        drawTextBox(0, message, left, top, right - left, bottom - top, screenWidth >> 5, screenHeight >> 5, textStyle, true);
    }

    private static void drawBackground() {
        graphics.setColor(15463419);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(11587578);
        // ruled notebook lines
        for (int y = boardY + (screenHeight >> 5) - 2; y < screenHeight - 1 - getFontHeight(1024); y += getFontHeight(0)) {
            graphics.drawLine(0, y, screenWidth, y);
        }
        graphics.setColor(16761024);
        graphics.drawLine((screenWidth >> 5) + 23 + (screenWidth >> 5), 0, (screenWidth >> 5) + 23 + (screenWidth >> 5), screenHeight);
        getFontHeight(0);
        // Frame 129 is repeated upward every 40 pixels from the bottom and stops once y is 40 or
        // less.
        for (int y = screenHeight - 1 - getFontHeight(1024); y > 40; y -= 40) {
            drawFrame(129, 0, y, 36, 0);
        }
        drawFrame(130, (screenWidth + (screenWidth >> 5)) / 2, 2 + (screenHeight >> 4), 3, 0);
    }

    private static void queueEvent(int slot, int event) {
        // At most 20 events are held, and further ones are dropped without notice. bulletSpeed is
        // the count of queued events.
        if (bulletSpeed >= 20) {
            return;
        }
        bulletX[bulletSpeed] = slot;
        bulletY[bulletSpeed] = event;
        bulletSpeed++;
    }

    private static int findLastBlocker() {
        // The queue is scanned newest first, so the most recent matching event wins.
        for (int index = bulletSpeed - 1; index >= 0; index--) {
            int slot = bulletX[index];
            switch (slotTypes[slot]) {
                case 1:
                case 2:
                case 3:
                    if (bulletY[index] == -3) {
                        return index;
                    }
                    break;
                case 7:
                    if (bulletY[index] == -3) {
                        return index;
                    }
                    break;
                default:
                    break;
            }
        }
        return -1;
    }

    private static int findLastResponder() {
        for (int index = bulletSpeed - 1; index >= 0; index--) {
            int slot = bulletX[index];
            switch (slotTypes[slot]) {
                case 0:
                    if (bulletY[index] == -4) {
                        return index;
                    }
                    break;
                // Type 5 has no break, so any event other than -4 falls through to the type 2/3
                // test. It therefore also matches -5 and any non-negative event.
                case 5:
                    if (bulletY[index] == -4) {
                        return index;
                    }
                case 2:
                case 3:
                    if (bulletY[index] == -4 || bulletY[index] == -5 || bulletY[index] >= 0) {
                        return index;
                    }
                    break;
                case 7:
                    if (bulletY[index] != -4 && bulletY[index] != -5) {
                        break;
                    }
                    return index;
                default:
                    break;
            }
        }
        return -1;
    }

    private static boolean computeBlockedState() {
        boolean blocked = cardsShuffled;
        // Events are replayed in queue order, starting from cardsShuffled. A type 4 slot with -7
        // sets the flag, and a later -6 on a type 0 or type 5 slot clears it again.
        for (int index = 0; index < bulletSpeed; index++) {
            int slot = bulletX[index];
            if (slotTypes[slot] == 4 && bulletY[index] == -7) {
                blocked = true;
            }
            if (blocked && slotTypes[slot] == 0 && bulletY[index] == -6) {
                blocked = false;
            }
            if (blocked && slotTypes[slot] == 5 && bulletY[index] == -6) {
                blocked = false;
            }
        }
        return blocked;
    }

    private static int countRemainingMoves() {
        // Each queued -7 on a type 4 slot uses up one move. The result goes negative if more are
        // queued than bossHealth allows.
        int remaining = bossHealth;
        for (int index = 0; index < bulletSpeed; index++) {
            if (slotTypes[bulletX[index]] == 4 && bulletY[index] == -7) {
                remaining--;
            }
        }
        return remaining;
    }

    private static boolean computeTimerState() {
        boolean active = false;
        if (bestLevel != emptyMarker) {
            active = true;
        }
        boolean state = active;
        // Only type 7 slots count. The last of their -3, -4 or -5 events decides the result, and
        // with none queued the result is whether bestLevel is set.
        for (int index = 0; index < bulletSpeed; index++) {
            if (slotTypes[bulletX[index]] == 7) {
                if (bulletY[index] == -3) {
                    state = false;
                } else if (bulletY[index] == -4 || bulletY[index] == -5) {
                    state = true;
                }
            }
        }
        return state;
    }

    private static boolean containsEvent(int slot) {
        for (int index = 0; index < bulletSpeed; index++) {
            if (bulletX[index] == slot) {
                return true;
            }
        }
        return false;
    }
}
