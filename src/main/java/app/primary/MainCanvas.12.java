package app.primary;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class MainCanvas extends GameCanvas implements Runnable {
    private static int[] pixels;
    private static int clockBase;
    private static int colCount;
    private static byte[] pngEndChunk = "IEND".getBytes();
    private static byte[] pngDataChunk = "IDAT".getBytes();
    private static int lineHeight;
    private static int animFrame;
    private static boolean paused2 = false;
    private static int screenWidth;
    private static int screenHeight;
    private static Font smallFont2 = Font.getFont(0, 0, 8);
    private static int highlightColor;
    private static int lastKey = -1;
    /**
     * Copied once at class initialisation, while screenWidth and screenHeight still hold their
     * default 0; later assignments to them do not update these.
     */
    private static int viewWidth = MainCanvas.screenWidth;
    private static int viewHeight = MainCanvas.screenHeight;
    private static int scrollOffset;
    private static int blinkTime;
    private static int zoomLevel;
    private static int actionCounter;
    private static byte[] saveData;
    private static boolean hasBackground;
    private static boolean overlayHidden;
    private static String[] labels = new String[320];
    private static Graphics graphics;
    private static boolean busy2;
    private static int cursorRow;
    private static int cursorCol;
    private static int cardWidth;
    private static int cardHeight;
    private static int cardGap;
    private static int cardRows;
    private static int[] handCards = new int[150];
    private static int boardX;
    private static int boardY;
    private static int boardWidth;
    private static int boardHeight;
    private static int boxX;
    private static int boxY;
    private static int boxLeft;
    private static int cursorPos;
    private static int maxTurns;
    private static int actionTimer;
    private static boolean actionReady;
    private static int budget;
    private static int lastEventTime;
    private static boolean cardsShuffled;
    private static int noneValue;
    private static int[] slotTypes;
    private static int[] cellIndices;
    private static int cursorTime;
    private static int emptyMarker;
    private static int[] firstLinks;
    private static int[] accelY;
    private static int[] dropItem;
    private static int[] bounceTable;
    private static int[] ceilingTable;
    private static int[] floorTable;
    private static int[] dropKind;
    private static int[] dropExpiry;
    private static int[] bonusStarts;
    private static int[] bonusEnds;
    private static int[] crateTable;
    private static boolean bonusVisible;
    private static int bossHealth;
    private static boolean bossEnraged;
    private static int bestLevel;
    private static int[] bossPathX;
    private static int[] bossPathY;
    private static int[] bossAnimB;
    private static int[] bossAnimC;
    private static short[] bossShapes;
    private static int menuMode;
    private static int menuCursorIndex;
    private static int burnTimer;
    private static int freezeTimer;
    private static int itemCount;
    private static int blindTimer;
    private static int menuItemHeight;
    private static int phaseEnd;
    private static int hasteTimer;
    private static boolean turnActive;
    private static boolean flying;
    private static boolean slotHighlight;
    private static int oxygen;
    private static int bonusId;
    private static boolean bonusDone;
    private static int stamina;
    private static int nextTurnTime;
    private static int moodLevel;
    private static int deckSize;
    private static int pairsMissed;
    private static int drawnCount;
    private static int lastPlayedCard;
    private static int cardsLeft;
    private static int skillPoints;
    private static int perkPoints;
    private static boolean hasDiscard;
    private static int discardIndex;
    private static int perkCost;
    private static short[] bonusTable;
    private static int choiceCount;
    private static int inventorySlot;
    private static int clock;

    /**
     * Fills h rows from colorTop to colorBottom in bands. steps is clamped to 1..h, so each band
     * is at least one row high.
     */
    private static void drawVerticalGradient(int x, int y, int w, int h, int colorTop, int colorBottom, int steps) {
        if (h <= 0) {
            return;
        }
        if (steps <= 0) {
            steps = 1;
        }
        if (steps > h) {
            steps = h;
        }
        // Leftover rows go to the last band: h=10, steps=3 gives bands of 3, 3 and 4 rows.
        int stripe = h / steps;
        // With steps=3 the weights are 0 and 85 out of 256 for the blended bands; the last band is
        // always plain colorBottom.
        int weightStep = 256 / steps;
        int last = y + h;
        int weight = 0;
        for (int i = 0; i < (steps) - 1; i++) {
            // blend both colours by weight/256, red+blue and green channels computed separately
            graphics.setColor((((((colorTop) & 16711935) * (256 - weight)) + (((colorBottom) & 16711935) * weight)) & -16711936 |
                    ((((colorTop) & 65280) * (256 - weight)) + (((colorBottom) & 65280) * weight)) & 16711680) >> 8);
            graphics.fillRect(x, y, w, stripe);
            y += stripe;
            weight += weightStep;
        }
        graphics.setColor(colorBottom);
        graphics.fillRect(x, y, w, last - y);
    }

    /**
     * Same banding as the vertical version, but along the width.
     */
    private static void drawHorizontalGradient(int x, int y, int w, int h, int colorLeft, int colorRight, int steps) {
        if (w <= 0) {
            return;
        }
        if (steps <= 0) {
            steps = 1;
        }
        if (steps > w) {
            steps = w;
        }
        int stripe = w / steps;
        int weightStep = 256 / steps;
        int last = x + w;
        int weight = 0;
        for (int i = 0; i < (steps) - 1; i++) {
            // The two weights always add up to 256, so each masked channel sum stays inside its
            // own byte lane before the shift by 8.
            graphics.setColor((((((colorLeft) & 16711935) * (256 - weight)) + (((colorRight) & 16711935) * weight)) & -16711936 |
                    ((((colorLeft) & 65280) * (256 - weight)) + (((colorRight) & 65280) * weight)) & 16711680) >> 8);
            graphics.fillRect(x, 0, stripe, h);
            x += stripe;
            weight += weightStep;
        }
        graphics.setColor(colorRight);
        graphics.fillRect(x, 0, last - x, h);
    }

    // draws diagonal colour bands from the top-left corner towards the bottom-right corner
    private static void drawShadedFrame(int x, int y, int w, int h, int colorA, int colorB, int steps) {
        // Returns without drawing when either side is zero or negative.
        if (h <= 0) {
            return;
        }
        if (w <= 0) {
            return;
        }
        // Below 12 rows there is one band per row; from 12 rows up the caller's steps is kept.
        if (12 > h) {
            steps = h;
        }
        // The bands run along the diagonal, which spans w+h, so each band advances 2h/steps down
        // and 2w/steps across.
        int stepY = (2 * h) / steps;
        int stepX = (2 * w) / steps;
        int colorStep = 256 / steps;
        int weight = 0;
        // The triangles reach past the frame, so drawing is clipped to w by h and then reset to
        // the full screen.
        setClipRect(0, 0, w, h);
        graphics.setColor(colorA);
        fillTriangle(0, 0, stepX + 1, 0, 0, stepY + 1);
        weight += colorStep;
        int edgeX = stepX;
        int edgeY = stepY;
        // The first and last triangles plus steps-2 blended bands make steps bands in total.
        for (int i = 0; i < steps - 2; i++) {
            graphics.setColor((((colorA & 0xff00ff) * (256 - weight)) + ((colorB & 0xff00ff) * weight) & 0xff00ff00 |
                    ((colorA & 0xff00) * (256 - weight)) + ((colorB & 0xff00) * weight) & 0xff0000) >> 8);
            fillTriangle(w, 0 - (h * (w - edgeX)) / w,
                    0 - (w * (h - edgeY)) / h, h,
                    w, h);
            edgeX += stepX;
            edgeY += stepY;
            weight += colorStep;
        }
        graphics.setColor(colorB);
        fillTriangle(edgeX, h, w, edgeY, w, h);
        setClipRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * base is the frame of digit 0, and digit d uses base+d. The do-while makes 0 count as one
     * digit.
     */
    private static int measureNumber(int value, int base) {
        int sum = 0;
        do {
            sum += getFrameWidth(base + (value % 10));
        } while ((value /= 10) > 0);
        return sum;
    }

    /**
     * Digits are drawn from right to left, so x and y are first turned into the top-right corner
     * of the whole number.
     */
    private static void drawNumber(int value, int x, int y, int base, int align, int suffix) {
        int width = measureNumber(value, base);
        if (suffix >= 0) {
            width += getFrameWidth(suffix);
        }
        // align takes the Graphics anchor bits (HCENTER 1, VCENTER 2, LEFT 4, RIGHT 8, TOP 16,
        // BOTTOM 32); for example, 17 is HCENTER|TOP.
        if (align == 3 || align == 33 || align == 17) {
            x += width >> 1;
        } else if (align == 6 || align == 36 || align == 20) {
            x += width;
        }
        if (align == 3 || align == 6 || align == 10) {
            y -= getFrameHeight(base) >> 1;
        } else if (align == 33 || align == 36 || align == 40) {
            y -= getFrameHeight(base);
        }
        int digit;
        // For 305 the frames for 5, 0 and 3 are drawn in that order, each to the left of the one
        // before.
        do {
            digit = base + (value % 10);
            drawFrame(digit, x, y, 24, 0);
            x -= getFrameWidth(digit);
        } while ((value /= 10) > 0);
        // x now sits at the left edge of the digits, so the extra frame ends up just left of the
        // number.
        if (suffix >= 0) {
            drawFrame(suffix, x, y, 24, 0);
        }
    }

    private static void drawCompass(int x, int y) {
        drawFrame(313, x, y, 20, 0);
        int angleDeg = 0;
        // With maxTurns of 0 the needle stays at angle 0 instead of dividing by zero.
        if (maxTurns != 0) {
            angleDeg = (actionTimer * 360) / maxTurns;
        }
        int angle = angleDeg;
        // Rounds to the nearest 15 degrees and measures from 90: an angle of 37 becomes 45, so rot
        // is 45.
        int rot = 90 - (((angle + 8) / 15) * 15);
        // A single wrap is enough for angles up to 450; 360 gives -270 and then 90.
        if (rot < 0) {
            rot += 360;
        }
        int icon = -1;
        int quadrant = 0;
        if (rot > 270) {
            quadrant = 1;
        } else if (rot >= 180) {
            quadrant = 2;
        } else if (rot > 90) {
            quadrant = 3;
        }
        // 90 and 270 share one frame. The other angles use frames 314 to 319 by their offset
        // within a quadrant, and quadrant selects the transform.
        if (rot == 90 || rot == 270) {
            icon = 320;
        } else {
            switch (rot % 90) {
                case 0:
                    icon = 314;
                    break;
                case 15:
                    icon = 315;
                    break;
                case 30:
                    icon = 316;
                    break;
                case 45:
                    icon = 317;
                    break;
                case 60:
                    icon = 318;
                    break;
                case 75:
                    icon = 319;
                    break;
                default:
                    break;
            }
        }
        int offsetX = x;
        int offsetY = y;
        if (rot == 0 || rot >= 270) {
            offsetY += 10;
        } else if (rot >= 180) {
            offsetY += 10;
            offsetX -= 10;
        } else if (rot > 90) {
            offsetX -= 10;
        }
        drawFrame(icon, offsetX + 20 - 2, offsetY + 8, 20, quadrant);
    }

    private static void drawTitleBar(int x, int y, int height, int icon) {
        setClipRect(0, y - height, screenWidth, height);
        drawFrame(icon, x, y, 33, 0);
        setClipRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Modes 4 to 7 show a full-screen message that ends at phaseEnd. Mode 3 and any other mode
     * build an icon row with phaseEnd set to -1.
     */
    private static void enterPhase(int mode, int timer) {
        MainCanvas.menuMode = mode;
        menuCursorIndex = 0;
        MainCanvas.burnTimer = timer;
        freezeTimer = clock;
        if (mode == 4) {
            drawTextBox(1024, labels[319], 0, 0, screenWidth, screenHeight,
                    screenWidth >> 4, screenWidth >> 4, 15, true);
            phaseEnd = clock + 3000;
            return;
        }
        if (mode == 7) {
            drawTextBox(1024, labels[64], 0, 0, screenWidth, screenHeight,
                    screenWidth >> 4, screenWidth >> 4, 15, true);
            phaseEnd = clock + 3000;
            return;
        }
        if (mode == 5) {
            drawTextBox(1024, labels[318], 0, 0, screenWidth, screenHeight,
                    screenWidth >> 4, screenWidth >> 4, 15, true);
            phaseEnd = clock + 2500;
            return;
        }
        if (mode == 6) {
            String text;
            // Above slot 2 the number inventorySlot-1 is put into message 139; otherwise message
            // 140 is shown unchanged.
            if (inventorySlot > 2) {
                text = substituteArgument(labels[139], (new StringBuffer()).append(inventorySlot - 1).toString(), 1);
            } else {
                text = labels[140];
            }
            drawTextBox(1024, text, 0, 0, screenWidth, screenHeight,
                    screenWidth >> 4, screenWidth >> 4, 15, true);
            phaseEnd = clock + 2500;
            return;
        }
        if (mode == 3) {
            int cell;
            int index = cell = cellIndices[MainCanvas.burnTimer];
            int count;
            // A crate value of -1 gives one item; a value of n gives n+2.
            if (crateTable[index] == -1) {
                count = 1;
            } else {
                count = 2 + crateTable[index];
            }
            // The extra item is the closing frame 298 that drawMenu adds after the loop.
            itemCount = count + 1;

            // The inner width term is always 198, so the row centre is screenWidth/2+19. Each
            // fewer item than 5 shifts the start right by 11 px: with 3 items the start is
            // screenWidth/2-14.
            blindTimer = ((screenWidth >> 1) + (((screenWidth >> 1) + 88 + 13 - ((screenWidth >> 1) - 97)) / 5) / 2)
                    - 55 + (((5 - itemCount) * 22) >> 1);
            menuItemHeight = 26;
            phaseEnd = -1;
            return;
        }
        itemCount = 5;
        // Five 22-px cells span 110 px, so the start is the centre minus 55, which is
        // screenWidth/2-36.
        blindTimer = ((screenWidth >> 1) + (((screenWidth >> 1) + 88 + 13 - ((screenWidth >> 1) - 97)) / 5) / 2) - 55;
        menuItemHeight = 22;
        phaseEnd = -1;
    }

    /**
     * Returns true only when the phase has timed out and menuMode is reset to -1.
     */
    private static boolean tickPhase() {
        if (clock > phaseEnd) {
            // Mode 5 does not end. It moves on to message 7 or 6 depending on inventorySlot.
            if (menuMode == 5) {
                if (inventorySlot <= 1) {
                    enterPhase(7, 0);
                } else {
                    enterPhase(6, 0);
                }
                return false;
            }
            menuMode = -1;
            return true;
        }
        return false;
    }

    private static void drawDialogFrame(int cx, int cy, int w, int h) {
        // Rounds each side up to a multiple of the 12-px tile, with a 24-px minimum: w=120 stays
        // 120, and w=121 becomes 132.
        int frameW = 12 * ((w - 12 - 12 + 12 - 1) / 12);
        int frameH = 12 * ((h - 12 - 12 + 12 - 1) / 12);
        frameW += 24;
        frameH += 24;
        int left = cx - (frameW >> 1);
        int top = cy - (frameH >> 1);
        graphics.setColor(0xFDFDD2);
        graphics.fillRect(left + 5, top + 5, frameW - 10, frameH - 10);
        int pos;
        // Edge tiles fill the gaps between the corners, and the corners are drawn last, over the
        // edge tiles.
        for (pos = left + 12; pos < (left + frameW) - 12; pos += 12) {
            drawFrame(286, pos, top, 20, 0);
            drawFrame(287, pos, top + frameH, 36, 0);
        }
        for (pos = top + 12; pos < (top + frameH) - 12; pos += 12) {
            drawFrame(288, left, pos, 20, 0);
            drawFrame(289, left + frameW, pos, 24, 0);
        }
        drawFrame(282, left, top, 20, 0);
        drawFrame(283, left + frameW, top, 24, 0);
        drawFrame(284, left, top + frameH, 36, 0);
        drawFrame(285, left + frameW, top + frameH, 40, 0);
    }

    /**
     * Mode 0 or below draws nothing, mode 4 and up draws the message dialog, and modes 1 to 3 draw
     * the icon rows.
     */
    private static void drawMenu() {
        int x;
        if (menuMode <= 0) {
            return;
        }
        if (menuMode >= 4) {
            drawDialogFrame(boardX + (boardWidth >> 1), boardY + (boardHeight >> 1), boardWidth, boardHeight);
            graphics.setColor(0x0490DE);
            highlightColor = 0xFFFE8E;
            drawText(boxLeft, boxX, boxY, cursorPos);
            return;
        }
        drawDialogFrame((screenWidth >> 1) + (((screenWidth >> 1) + 88 + 13 - ((screenWidth >> 1) - 97)) / 5) / 2,
                ((screenHeight - 31 >> 1) + (((screenHeight - 31 >> 1) + 80 - ((screenHeight - 31 >> 1) - 50)) / 5) / 2), 120, 48);
        int rowY = ((screenHeight - 31 >> 1) +
                (((screenHeight - 31 >> 1) + 80 - ((screenHeight - 31 >> 1) - 50)) / 5) / 2);
        int startX;
        if (menuMode == 1) {
            startX = x = ((screenWidth >> 1) + (((screenWidth >> 1) + 88 + 13 - ((screenWidth >> 1) - 97)) / 5) / 2) - 55;
            for (int n = 0; n < itemCount - 1; n++) {
                drawFrame(n + 290, x + ((22 - getFrameWidth(n + 290)) / 2), rowY, 6, 0);
                x += 22;
            }
            drawFrame(298, x + ((22 - getFrameWidth(298)) / 2), rowY, 6, 0);
        } else if (menuMode == 2) {
            startX = x = ((screenWidth >> 1) + (((screenWidth >> 1) + 88 + 13 - ((screenWidth >> 1) - 97)) / 5) / 2)
                    - 55;
            for (int n = 0; n < itemCount - 1; n++) {
                drawFrame(n + 294, x + ((22 - getFrameWidth(n + 293)) / 2), rowY, 6, 0);
                x += 22;
            }
            drawFrame(298, x + ((22 - getFrameWidth(298)) / 2), rowY, 6, 0);
        } else {
            if (menuMode != 3) {
                return;
            }
            startX = x = (((5 - itemCount) * 22) >> 1)
                    + (((screenWidth >> 1) + (((screenWidth >> 1) + 88 + 13 - ((screenWidth >> 1) - 97)) / 5) / 2) - 55);
            for (int n = 0; n < itemCount - 1; n++) {
                int icon;
                if (n == 0) {
                    icon = 26;
                } else {
                    icon = 303;
                }
                if (n == 0) {
                    drawFrame(icon, x + ((22 - getFrameWidth(icon)) / 2), rowY, 6, 0);
                } else {
                    drawFrame(icon + (n), x + ((22 - getFrameWidth(icon + (n))) / 2),
                            rowY, 6, 0);
                }
                x += 22;
            }
            drawFrame(298, x + ((22 - getFrameWidth(298)) / 2), rowY, 6, 0);
        }
        graphics.setColor(0x80FF);
        // One 22-px cell per index. The inner rectangle is the highlight and the outer one is its
        // darker border.
        int offsetX = menuCursorIndex * 22;
        int y = rowY - (menuItemHeight >> 1);
        graphics.drawRect(startX + offsetX, y, 21, menuItemHeight - 1);
        graphics.setColor(128);
        graphics.drawRect((startX + offsetX) - 1, y - 1, 23, menuItemHeight + 1);
    }

    /**
     * Each call moves on one step. Steps 1 to 24 show a message; step 25 saves the options and
     * restarts the level.
     */
    private static void advanceTurn() {
        if (!turnActive) {
            return;
        }
        hasteTimer++;
        stamina = clock;
        // turnActive is cleared at step 25, so later calls return at the first check; actionReady
        // is set only for steps past 25.
        if (hasteTimer > 24) {
            turnActive = false;
            flying = true;
            if (hasteTimer == 25) {
                playSound(11, 1);
            }
            if (hasteTimer == 25) {
                saveData[4] = 0;
                saveData[5] = 1;
                saveOptions();
                startLevel();
                setClipLeft(1);
                return;
            }
            if (hasteTimer > 25) {
                actionReady = true;
            }
            return;
        }
        showTurnMessage();
        oxygen = -1;
        int slot;
        // bonusId is searched in the slot type that owns the current step.
        bonusId = findSlot(slot = currentPlayerSlot(), 0);
        boolean flag = false;
        // These steps turn the slot highlight on; every other step turns it off.
        if (hasteTimer == 3 || hasteTimer == 11 || hasteTimer == 17 ||
                hasteTimer == 6 || hasteTimer == 22 || hasteTimer == 23 ||
                hasteTimer == 20) {
            flag = true;
        }
        slotHighlight = flag;
        // Only these steps start a 3-second timer; every other step sets oxygen to -1.
        if (hasteTimer == 7 || hasteTimer == 8 || hasteTimer == 14 || hasteTimer == 24) {
            oxygen = clock + 3000;
        }
    }

    private static void showTurnMessage() {
        // hasteTimer is 1 to 24 here, so the messages come from labels 87 to 110.
        String text = labels[86 + hasteTimer];
        getFontHeight(0);
        getFontHeight(0);
        drawTextBox(0, text, 0, screenHeight >> 6, screenWidth,
                ((((screenHeight - 1) - getFontHeight(1024)) - (screenHeight >> 6))), screenWidth >> 4,
                screenHeight >> 4, 15, true);
        bonusDone = true;
    }

    private static boolean hasPendingAction() {
        switch (hasteTimer) {
            case 3:
            case 11:
                if (accelY[0] != -1 && dropItem[0] == -1) {
                    return true;
                }
                break;
            case 6:
                if (bossPathY[0] != 3) {
                    return true;
                }
                break;
            case 17:
                if (ceilingTable[0] == -1) {
                    return true;
                }
                if (floorTable[0] == -1) {
                    return true;
                }
                if (clock < dropExpiry[0]) {
                    return true;
                }
                break;
            case 20:
                if (bossPathY[0] != 5) {
                    return true;
                }
                break;
            case 24:
                if (bossPathY[0] != 0) {
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Maps step ranges to a slot type. Steps 0 and above 24 fall through to noneValue.
     */
    private static int currentPlayerSlot() {
        if (hasteTimer >= 1 && hasteTimer <= 4 || hasteTimer >= 10 && hasteTimer <= 14) {
            return 1;
        }
        if (hasteTimer >= 5 && hasteTimer <= 8 || hasteTimer >= 19 && hasteTimer <= 24) {
            return 0;
        }
        if (hasteTimer == 9) {
            return 5;
        }
        if (hasteTimer >= 15 && hasteTimer <= 18) {
            return 2;
        }
        return noneValue;
    }

    private static boolean isSlotOwnedBy(int slot) {
        if (slot == noneValue) {
            boolean z = false;
            if (currentPlayerSlot() == -1) {
                z = true;
            }
            return z;
        }
        int type = slotTypes[slot];
        int current;
        // When the current step maps to -1, every slot counts as owned.
        if ((current = currentPlayerSlot()) == -1) {
            return true;
        }
        boolean z = false;
        if (type == current) {
            z = true;
        }
        return z;
    }

    private static boolean isFinished() {
        boolean z = false;
        if (turnActive && hasteTimer > 24) {
            z = true;
        }
        return z;
    }

    /**
     * choiceCount must be 1 or more. bonusTable holds four shorts per choice: field 0 is a delay
     * in seconds and field 3 is a card count.
     */
    private static void startLevel() {
        for (int i = 0; i < 18; i++) {
            if (slotTypes[i] == 0) {
                clearSlot(i);
            }
        }
        for (int i = 0; i < 4; i++) {
            clearEffect(i);
        }
        for (int i = 0; i < 50; i++) {
            clearPair(i);
        }
        for (int i = 0; i < 3; i++) {
            dropItem[i] = emptyMarker;
            bounceTable[i] = emptyMarker;
        }
        for (int i = 0; i < 3; i++) {
            floorTable[i] = emptyMarker;
            dropKind[i] = -1;
        }
        for (int i = 0; i < 2; i++) {
            bonusEnds[i] = -1;
            bonusStarts[i] = emptyMarker;
        }
        bossHealth = 0;
        bonusVisible = false;
        bestLevel = emptyMarker;
        bossEnraged = false;
        cardsShuffled = false;
        lastEventTime = emptyMarker;
        if (choiceCount == 1) {
            budget = 0;
        }
        perkCost = budget;
        moodLevel = 0;
        deckSize = 0;
        pairsMissed = 0;
        drawnCount = 0;
        lastPlayedCard = -1;
        hasDiscard = false;
        discardIndex = 0;
        cardsLeft = bonusTable[(4 * (choiceCount - 1)) + 3];
        skillPoints = 0;
        // skillPoints becomes the total card count of all earlier choices. With counts of 5 and 6
        // before choice 3 it is 11, which selects the pair at 192+22.
        for (int i = 1; i < choiceCount; i++) {
            skillPoints += bonusTable[4 * (i - 1) + 3];
        }
        perkPoints = clock;
        // Pairs start at index 192. The first short is the card kind and the second is the wait in
        // seconds before the next card.
        nextTurnTime = clock + (bonusTable[192 + 2 * skillPoints + 1] * 1000);
        if (findSlot(4, 0) != noneValue) {
            dealHand();
        }
        setPendingAction(bonusTable[4 * (choiceCount - 1)] * 1000);
        if (!turnActive) {
            actionReady = true;
        }
        cursorTime = clock + 1000;
    }

    private static int remainingScore() {
        return deckSize + drawnCount - moodLevel - pairsMissed;
    }

    /**
     * Needs one of the four entries in state 0. If there is none, slot stays -1 and the indexing
     * below throws.
     */
    private static void playCard() {
        short kind;
        short cardKind = kind = bonusTable[192 + 2 * skillPoints];
        int i = 0;
        int i1;
        while (true) {
            if (i >= 4) {
                i1 = -1;
                break;
            }
            if (bossPathY[i] != 0) {
                i++;
                continue;
            }
            clearEffect(i);
            bossPathX[i] = cardKind;
            bossAnimB[i] = clock;
            // Each kind has 8 shorts in bossShapes. The end time is field 0 times field 2 seconds
            // after now.
            bossAnimC[i] = clock + (bossShapes[bossPathX[i] << 3] * (1000 * bossShapes[(bossPathX[i] << 3) + 2]));
            i1 = i;
            break;
        }
        int slot = i1;
        bossPathY[slot] = 1;
        allocSlot(0, slot);
        cardsLeft--;
        skillPoints++;
        nextTurnTime = clock;
        // Once every count cards, the pair index wraps back to the start of this choice and the
        // next card waits an extra 20 s.
        if ((cardsLeft % bonusTable[4 * (choiceCount - 1) + 3]) == 0) {
            skillPoints -= bonusTable[4 * (choiceCount - 1) + 3];
            nextTurnTime += 20000;
        }
        nextTurnTime += bonusTable[192 + (2 * skillPoints) + 1] * 1000;
        // Kinds 28–31 check bit 2 and kinds 32–35 check bit 4 of field 6 in every other active
        // entry (states 4 and 5 are skipped): +1 if the bit is set, otherwise -1.
        for (int i3 = 0; i3 < 4; i3++) {
            if (i3 != slot && bossPathY[i3] != 0 && bossPathY[i3] !=
                    4 && bossPathY[i3] != 5) {
                if (kind >= 28 && kind <= 31) {
                    applyEffectBonus(i3, ((bossShapes[(bossPathX[i3] << 3) + 6] & 2) != 0) ? 1 : -1);
                } else if (kind >= 32 && kind <= 35) {
                    applyEffectBonus(i3, ((bossShapes[(bossPathX[i3] << 3) + 6] & 4) != 0) ? 1 : -1);
                }
            }
        }
    }

    /**
     * The base cost is 50, or 75 when the second link of entry i is set. The loop body runs
     * exactly once.
     */
    private static int computeCost(int i) {
        int cost = 50;
        for (int n = 1; n < 2; n++) {
            if (firstLinks[(i << 1) + 1] != emptyMarker) {
                cost += 25;
            }
        }
        return cost;
    }
}
