package app.primary;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Full-screen game canvas whose state is all static, so every drawing helper reads the same fields
 * without passing them in.
 */
public final class MainCanvas extends GameCanvas implements Runnable {
    private static int[] rgbData;
    /**
     * "IEND" is the PNG chunk type that marks the end of an image stream.
     */
    private static byte[] iendTag = "IEND".getBytes();
    private static int tickCount;
    private static int screenWidth;
    private static int screenHeight;
    private static int highlightColor;
    private static Graphics screenGraphics = null;
    private static int actionCounter;
    private static int blinkCount;
    private static int cursorIndex;
    private static String[] labels = new String[320];
    private static boolean[] activeFlags = new boolean[20];
    private static Graphics graphics;
    private static int dialogMenu;
    private static int currentMenu;
    private static int menuState;
    private static int[] highScores;
    private static byte[] auxBuffer;
    private static int[] popups;
    private static int maxTurns;
    private static int actionTimer;
    private static int lastEventTime;
    private static boolean cardsShuffled;
    private static int hoverIcon;
    private static int npcState;
    private static int npcDir;
    private static int npcHealth;
    private static boolean animating;
    /**
     * Value findSlot and findCurrentSlot yield when there is no slot; callers test for it before
     * indexing the slot arrays.
     */
    private static int noneValue;
    private static int[] slotTypes;
    private static int[] cellIndices;
    private static int[] previousValues;
    private static int currentRound;
    private static int currentCol;
    /**
     * Value that marks an empty item entry in dropItem, floorDropItem and lastEventTime.
     */
    private static int emptyMarker;
    private static int[] accelY;
    private static int[] dropItem;
    private static int[] slopeTable;
    private static int[] dropDeadline;
    private static int[] floorTable;
    private static int[] floorDropItem;
    private static int[] dropKind;
    private static int[] dropStart;
    private static int[] dropExpiry;
    private static boolean bonusVisible;
    private static int bannerX;
    private static int bossHealth;
    private static int bossPhase;
    private static int bossTimer;
    private static boolean bossEnraged;
    private static int badgeCountA;
    private static int badgeCountB;
    private static boolean dirtyTop;
    private static boolean dirtyBottom;
    private static int ammo;
    private static int ammoMax;
    private static int blinkState;
    private static int armOffset;
    private static int bodyOffset;
    private static int handOffset;
    private static int shieldPower;
    private static int neckOffset;
    private static int markerSprites;
    private static boolean turnActive;
    private static int lastPlayedCard;
    private static int clock;
    private static String currentLabel;

    // Draws the main play screen; the layout depends on the current theme (ammo 0..3).
    private static void drawMainScreen() {
        // Compass position for themes 1 to 3; theme 0 replaces it below because its wall sits
        // further right.
        int compassX = (screenWidth >> 1) + 75 + 46 - 40 - 4;
        if (ammo == 0) {
            graphics.setColor(8764612);
            // The bottom 31 pixels are kept out of every background fill. (screenHeight - 31) >> 1
            // minus 35 is the horizon line; for screenHeight 320 that is 144 - 35 = 109.
            graphics.fillRect(0, 0, screenWidth, screenHeight - 31);
            compassX = (screenWidth >> 1) + 88 - 40 - 2;
        } else if (ammo != 1) {
            if (ammo == 2) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, ((screenHeight - 31) >> 1) - 35);
                for (int x = 0; x < screenWidth; x += 26) {
                    drawFrame(377, x, ((screenHeight - 31) >> 1) - 35 - 25 - 20 - 18, 36, 0);
                }
                // Four copies of one frame share a single point, each anchored to a different
                // corner (40, 24, 36, 20), so together they surround that point.
                drawFrame(379, screenWidth >> 1, ((screenHeight - 31) >> 1) - 35 - 25 - 20, 40, 0);
                drawFrame(379, screenWidth >> 1, ((screenHeight - 31) >> 1) - 35 - 25 - 20, 24, 5);
                drawFrame(379, screenWidth >> 1, ((screenHeight - 31) >> 1) - 35 - 25 - 20, 36, 4);
                drawFrame(379, screenWidth >> 1, ((screenHeight - 31) >> 1) - 35 - 25 - 20, 20, 2);
                drawFrame(378, screenWidth >> 1, ((screenHeight - 31) >> 1) - 35 - 25 - 20, 33, 0);
            } else {
                drawVerticalGradient(0, 0, screenWidth, ((screenHeight - 31) >> 1) - 35, 0, 262325, 24);
                int startX;
                // span is startX rounded up to a multiple of 84, so tileX is at or left of 0 and
                // the 84-pixel tiling still passes through startX. For startX 30, span is 84,
                // tileX is -54, and the second tile lands on 30.
                int span = ((startX = (screenWidth >> 1) - 90 - 10) + 84 - 1) / 84 * 84;
                int tileX;
                for (int x = tileX = startX - span; x < screenWidth; x += 84) {
                    drawFrame(360, x, ((screenHeight - 31) >> 1) - 35 - 4, 36, 0);
                }
                // The second layer starts 24 pixels left of the first so the two rows of tiles do
                // not line up.
                tileX -= 4;
                tileX -= 20;
                for (int x = tileX; x < screenWidth; x += 84) {
                    drawFrame(361, x, ((screenHeight - 31) >> 1) - 35 - 44, 36, 0);
                }
            }
        } else {
            drawVerticalGradient(0, 0, screenWidth, ((screenHeight - 31) >> 1) - 35 - 49 + 3, 6086635, 13301240, 8);
            int cloudY = ((screenHeight - 31) >> 1) - 35 - 49 - 8;
            int wrapWidth = 579;
            // The wrap width is at least 61 pixels wider than the screen, so a cloud that leaves
            // the right edge is off screen before it comes back in on the left.
            if (579 < screenWidth + 61) {
                wrapWidth = screenWidth + 61;
            }
            // Clouds move one pixel per 240 clock units. wrapWidth * (clock % period) stays within
            // int range only while wrapWidth is below about 2991.
            int period = wrapWidth * 240;
            int cloudX = wrapWidth * (clock % period) / period;
            drawFrame(397, cloudX % wrapWidth, cloudY, 40, 0);
            // The 61, 122, 91 and 122 steps add up to 396, so all five clouds fit inside the
            // minimum 579 wrap.
            cloudX += 61;
            drawFrame(397, cloudX % wrapWidth, cloudY + 2, 40, 0);
            cloudX += 122;
            drawFrame(397, cloudX % wrapWidth, cloudY, 40, 0);
            cloudX += 91;
            drawFrame(397, cloudX % wrapWidth, cloudY - 2, 40, 0);
            cloudX += 122;
            drawFrame(397, cloudX % wrapWidth, cloudY, 40, 0);
        }
        int rowX = (screenWidth >> 1) - 56 - 5;
        // Each tile row moves 7 pixels right as it goes down (5 in theme 3), which draws a slanted
        // edge.
        int rowShift = 7;
        int tileWidth = getFrameWidth(neckOffset);
        int tileHeight = getFrameHeight(neckOffset);
        if (ammo == 3) {
            rowShift = 5;
        }
        if (ammo == 1) {
            rowX = (screenWidth >> 1) - 134 + 4 + tileWidth;
        }
        int rowY;
        // Downward pass: tiles are anchored TOP|RIGHT (24) and filled leftward from the slanted
        // edge to x = 0.
        for (rowY = ((screenHeight - 31) >> 1) - 35; rowY < screenHeight - 31; rowY += tileHeight) {
            for (int x = rowX; x >= 0; x -= tileWidth) {
                drawFrame(neckOffset, x, rowY, 24, 0);
            }
            rowX += rowShift;
        }
        // Takes back the last shift so the upward pass starts from the edge of the lowest row
        // drawn.
        int backX = rowX - rowShift;
        int topY = ((screenHeight - 31) >> 1) - 35 + getFrameHeight(neckOffset);
        // Upward pass: rowY now sits one row past the bottom, and tiles anchored BOTTOM|LEFT (36)
        // cover the same rows in reverse order, filled rightward. The pass stops when the next
        // tile's top would rise above the horizon.
        for (; rowY >= topY; rowY -= tileHeight) {
            for (int x = backX; x < screenWidth; x += tileWidth) {
                drawFrame(neckOffset, x, rowY, 36, 0);
            }
            backX -= rowShift;
        }
        drawFrame(shieldPower, (screenWidth >> 1) - 56, ((screenHeight - 31) >> 1) - 35, 20, 0);
        drawSelector(true, false);
        drawSelector(true, true);
        if (ammo == 0) {
            // Gradient to the right of the wall line at centre + 88, matching the sky colour drawn
            // above.
            drawHorizontalGradient((screenWidth >> 1) + 88 + 6, 0, screenWidth - ((screenWidth >> 1) + 88), ((screenHeight - 31) >> 1) - 44 + 103, 8764612, 7973553, 8);
            graphics.setColor(7908018);
            graphics.drawLine((screenWidth >> 1) + 88, 0, (screenWidth >> 1) + 88, ((screenHeight - 31) >> 1) - 35);
            int baseY = ((screenHeight - 31) >> 1) - 35;
            for (int x = (screenWidth >> 1) + 88; x >= 0; x -= 38) {
                drawFrame(345, x, baseY, 40, 0);
            }
            drawFrame(344, (screenWidth >> 1) - 134, ((screenHeight - 31) >> 1) - 90, 20, 0);
            int stepX = (screenWidth >> 1) - 134 + 2;
            // Each 23-pixel step down moves 6 pixels right, which draws a diagonal stair. Theme 1
            // repeats this below.
            for (int y = ((screenHeight - 31) >> 1) - 35; y < ((screenHeight - 31) >> 1) - 44 + 103 + 50; y += 23) {
                drawFrame(343, stepX, y, 20, 0);
                stepX += 6;
            }
            drawFrame(347, (screenWidth >> 1) - 90, ((screenHeight - 31) >> 1) - 78, 36, 0);
            drawFrame(349, (screenWidth >> 1) - 56 + 24, (((screenHeight - 31) >> 1) - 78) / 2, 6, 0);
            drawFrame(349, (screenWidth >> 1) - 56 + 61, (((screenHeight - 31) >> 1) - 78) / 2 + 4, 6, 0);
            drawFrame(350, (screenWidth >> 1) + 75 + 42 - 27, ((screenHeight - 31) >> 1) - 44 + 25 - 64, 20, 0);
            drawFrame(348, (screenWidth >> 1) - 134 + 20, ((screenHeight - 31) >> 1) - 90 - 5, 33, 0);
        } else if (ammo == 1) {
            int baseY = ((screenHeight - 31) >> 1) - 35;
            drawFrame(394, (screenWidth >> 1) - 134, ((screenHeight - 31) >> 1) - 35, 36, 0);
            for (int x = (screenWidth >> 1) - 134 + 41; x < screenWidth; x += 35) {
                drawFrame(395, x, baseY, 36, 0);
            }
            for (int x = (screenWidth >> 1) - 134; x >= 0; x -= 41) {
                drawFrame(396, x, baseY, 40, 0);
            }
            int stepX = (screenWidth >> 1) - 134 + 2;
            for (int y = ((screenHeight - 31) >> 1) - 35; y < ((screenHeight - 31) >> 1) - 44 + 103 + 50; y += 23) {
                drawFrame(393, stepX, y, 20, 0);
                stepX += 6;
            }
        } else if (ammo == 2) {
            drawFrame(375, (screenWidth >> 1) - 90 - 4, ((screenHeight - 31) >> 1) - 35 + 4, 36, 0);
            for (int x = (screenWidth >> 1) - 90 - 4 + 25; x < screenWidth; x += 40) {
                drawFrame(376, x, ((screenHeight - 31) >> 1) - 35 + 4, 36, 0);
            }
        } else {
            drawFrame(358, (screenWidth >> 1) - 90 - 10, ((screenHeight - 31) >> 1) - 35 + 4, 36, 0);
            for (int x = (screenWidth >> 1) - 90 - 10 + 17; x < screenWidth; x += 11) {
                drawFrame(359, x, ((screenHeight - 31) >> 1) - 35 + 4, 36, 0);
            }
        }
        drawFrame(blinkState, (screenWidth >> 1) + 63, ((screenHeight - 31) >> 1) - 44, 20, 0);
        int bossSlot;
        // The boss slot is drawn only if it exists and is not free.
        if ((bossSlot = findSlot(4, 0)) != noneValue && !isFreeSlot(bossSlot)) {
            int bossIcon;
            drawFrame(bossIcon = getSlotIconFrame(4, isAssignedSlot(bossSlot) ? previousValues[bossSlot] : bannerX, 4), (screenWidth >> 1) + 66, ((screenHeight - 31) >> 1) - 78 + 18, 20, 0);
            if (bossEnraged) {
                // Progress is in 1/256 units: (clock - start) << 8 over (end - start). Minus binds
                // tighter than <<. For start 1000, end 3000 and clock 2000 the result is 128. end
                // must differ from start.
                drawProgressBar((screenWidth >> 1) + 66 - 1, ((screenHeight - 31) >> 1) - 78 + 18 - 5, (clock - bossPhase << 8) / (bossTimer - bossPhase));
            }
            if (bossSlot == findCurrentSlot()) {
                // Badge frames run from 8 to 19; 12 or more means no badge.
                if (badgeCountA < 12) {
                    drawFrame(8 + badgeCountA, (screenWidth >> 1) + 66 + 3, ((screenHeight - 31) >> 1) - 78 + 18 + 2, 3, 0);
                }
                if (badgeCountB < 12) {
                    drawFrame(8 + badgeCountB, (screenWidth >> 1) + 66 + 21, ((screenHeight - 31) >> 1) - 78 + 18 + 14, 3, 0);
                }
                drawFocusBox();
            }
            if (bossHealth > 0) {
                int elapsed;
                // For the first 1000 after bossTimer only the banner shows. Hearts then fly in one
                // per 300 until 2200, when the full bossHealth hearts are drawn in place. In the
                // flying phase count is at most 1 + 1199 / 300 = 4.
                if ((elapsed = clock - bossTimer) >= 2200) {
                    int heartX = (screenWidth >> 1) + 63 + 15;
                    int heartY = ((screenHeight - 31) >> 1) - 44 + 4;
                    for (int n = 0; n < bossHealth; n++) {
                        drawFrame(116, heartX, heartY, 20, 0);
                        // Hearts go in pairs. After an even index x moves 15 pixels left. After an
                        // odd index x resets 4 pixels right of the first column and y moves down
                        // 8, so each row is offset from the one above.
                        if ((n & 1) == 0) {
                            heartX -= 15;
                        } else {
                            heartX = (screenWidth >> 1) + 63 + 15 + 4;
                            heartY += 8;
                        }
                    }
                } else {
                    drawFrame(83 + bannerX, (screenWidth >> 1) + 66 + getFrameWidth(bossIcon), ((screenHeight - 31) >> 1) - 78 + 18 + 5, 24, 0);
                    if (elapsed > 1000) {
                        elapsed -= 1000;
                        int count = 1 + elapsed / 300;
                        int fromX = (screenWidth >> 1) + 63 + 7;
                        int fromY = ((screenHeight - 31) >> 1) - 44 + 4 - 4;
                        int heartX = (screenWidth >> 1) + 63 + 15;
                        int heartY = ((screenHeight - 31) >> 1) - 44 + 4;
                        for (int n = 0; n < count; n++) {
                            // the last heart is still flying into place
                            if (n == count - 1) {
                                elapsed %= 300;
                                // Linear move from (fromX, fromY) to the heart's target over 300;
                                // halfway, at elapsed 150, it is at the midpoint.
                                heartX = fromX + (heartX - fromX) * elapsed / 300;
                                heartY = fromY + (heartY - fromY) * elapsed / 300;
                            }
                            drawFrame(116, heartX, heartY, 20, 0);
                            if ((n & 1) == 0) {
                                heartX -= 15;
                            } else {
                                heartX = (screenWidth >> 1) + 63 + 15 + 4;
                                heartY += 8;
                            }
                        }
                    }
                }
            }
            if (containsEvent(bossSlot)) {
                drawFrame(118, (screenWidth >> 1) + 66 + 12 + 2, ((screenHeight - 31) >> 1) - 78 + 18 + 11 - 4, 3, 0);
            }
            if (bossSlot == findCurrentSlot()) {
                drawSecondaryArrows();
            }
        }
        if (ammo == 2) {
            drawFrame(90, (screenWidth >> 1) + 63 + getFrameWidth(blinkState) + 1, ((screenHeight - 31) >> 1) - 44 + getFrameHeight(blinkState), 40, 0);
            drawFrame(armOffset, (screenWidth >> 1) + 75 - 6, ((screenHeight - 31) >> 1) - 1, 20, 0);
        } else if (ammo == 3) {
            drawFrame(90, (screenWidth >> 1) + 63 + getFrameWidth(blinkState) - 2, ((screenHeight - 31) >> 1) - 44 + getFrameHeight(blinkState), 40, 0);
            drawFrame(armOffset, (screenWidth >> 1) + 75 - 7, ((screenHeight - 31) >> 1) - 1, 20, 0);
        } else {
            drawFrame(90, (screenWidth >> 1) + 63 + getFrameWidth(blinkState), ((screenHeight - 31) >> 1) - 44 + getFrameHeight(blinkState), 40, 0);
            drawFrame(armOffset, (screenWidth >> 1) + 75, ((screenHeight - 31) >> 1) - 1, 20, 0);
        }
        // Pass one draws only slot icons and timers. Pass two below adds badges, items and arrows,
        // so no icon from a later slot can cover another slot's overlay.
        for (int slot = 0; slot < 3; slot++) {
            int slotId;
            if ((slotId = findSlot(1, slot)) != noneValue && !isFreeSlot(slotId)) {
                int value = isAssignedSlot(slotId) ? previousValues[slotId] : accelY[slot];
                int slotX = (screenWidth >> 1) - 56;
                int slotY = ((screenHeight - 31) >> 1) - 78;
                int baseY = ((screenHeight - 31) >> 1) - 78 + 71;
                // Slot 1 is leftmost, slot 0 is 39 pixels right of it, and slot 2 is 78 pixels
                // right.
                if (slot == 0) {
                    slotX += 39;
                } else if (slot == 2) {
                    slotX += 78;
                }
                int slotIcon = getSlotIconFrame(1, value, 4);
                drawFrame(markerSprites, slotX + 1, baseY - 12, 36, 0);
                drawFrame(markerSprites + 1, slotX + 10, baseY, 36, 0);
                drawFrame(slotIcon, slotX, baseY, 36, 0);
                if (isSlotOccupied(slot)) {
                    // Same 1/256 progress as the boss bar; dropDeadline[slot] must differ from
                    // slopeTable[slot].
                    drawProgressBar(slotX + 6, slotY + 7, (clock - slopeTable[slot] << 8) / (dropDeadline[slot] - slopeTable[slot]));
                }
            }
        }
        for (int slot = 0; slot < 3; slot++) {
            int slotId;
            if ((slotId = findSlot(1, slot)) != noneValue && !isFreeSlot(slotId)) {
                int slotX = (screenWidth >> 1) - 56;
                int slotY = ((screenHeight - 31) >> 1) - 78;
                if (slot == 0) {
                    slotX += 39;
                } else if (slot == 2) {
                    slotX += 78;
                }
                if (slotId == findCurrentSlot()) {
                    if (badgeCountA < 12) {
                        drawFrame(8 + badgeCountA, slotX + 4, slotY + 8, 3, 0);
                    }
                    if (badgeCountB < 12) {
                        drawFrame(8 + badgeCountB, slotX + 37, slotY + 35, 3, 0);
                    }
                    drawFocusBox();
                }
                if (dropItem[slot] != emptyMarker) {
                    // For 500 after the deadline the item slides from offset (-2, -8) to (0, 0).
                    // At 250 it is at (-1, -4).
                    if (clock >= dropDeadline[slot] && clock < dropDeadline[slot] + 500) {
                        int offsetY = -8 + 8 * (clock - dropDeadline[slot]) / 500;
                        int offsetX = -2 + 2 * (clock - dropDeadline[slot]) / 500;
                        drawLabelledIcon(dropItem[slot], slotX + 22 + offsetX, slotY + 50 + offsetY, false, -1, false);
                        drawFrame(74 + accelY[slot], slotX + 4, slotY + 15, 20, 0);
                    } else {
                        drawLabelledIcon(dropItem[slot], slotX + 22, slotY + 50, false, -1, false);
                    }
                }
                if (containsEvent(slotId)) {
                    drawFrame(118, slotX + 18 + 2 + 1, slotY + 35 - 4, 3, 0);
                }
                if (slotId == findCurrentSlot()) {
                    drawSecondaryArrows();
                }
            }
        }
        if (ammo == 2) {
            drawFrame(ammoMax, (screenWidth >> 1) - 90 + 4, ((screenHeight - 31) >> 1) - 44, 20, 0);
        } else {
            drawFrame(ammoMax, (screenWidth >> 1) - 90, ((screenHeight - 31) >> 1) - 44, 20, 0);
        }
        int bonusSlot;
        if ((bonusSlot = findSlot(6, 0)) != noneValue && !isFreeSlot(bonusSlot)) {
            if (bonusSlot == findCurrentSlot()) {
                drawFocusBox();
            }
            drawFrame(91, (screenWidth >> 1) - 86, ((screenHeight - 31) >> 1) - 78 + 14, 20, 0);
            if (bonusVisible) {
                // Four frames, 92 to 95, each shown for 200 out of an 800 cycle.
                drawFrame(92 + clock % 800 / 200, (screenWidth >> 1) - 86 + 6, ((screenHeight - 31) >> 1) - 78 + 14 + 12, 20, 0);
            }
            if (containsEvent(bonusSlot)) {
                drawFrame(118, (screenWidth >> 1) - 86 + 12 + 2, ((screenHeight - 31) >> 1) - 78 + 14 + 14 - 4, 3, 0);
            }
            if (bonusSlot == findCurrentSlot()) {
                if (badgeCountA < 12) {
                    drawFrame(8 + badgeCountA, (screenWidth >> 1) - 86 + 3, ((screenHeight - 31) >> 1) - 78 + 14 + 7, 3, 0);
                }
                if (badgeCountB < 12) {
                    drawFrame(8 + badgeCountB, (screenWidth >> 1) - 86 + 21, ((screenHeight - 31) >> 1) - 78 + 14 + 24, 3, 0);
                }
            }
        }
        boolean npcInFront = false;
        int npcX;
        // npcState and npcDir are fixed point with 18 fraction bits, scaled by the cell size. The
        // cell size simplifies to 130 / 5 = 26 pixels for any screen height. The flag is set when
        // the NPC overlaps the header panel horizontally and its foot (y + 69) is above the
        // panel's vertical middle. The panel is then drawn after the NPC so it covers it.
        if ((npcX = (screenWidth >> 1) + (npcState * ((((screenHeight - 31) >> 1) + 80 - (((screenHeight - 31) >> 1) - 50)) / 5) >> 18)) + 23 >= (screenWidth >> 1) - 1
                && npcX < (screenWidth >> 1) - 1 + getFrameWidth(handOffset) && ((screenHeight - 31) >> 1)
                + (npcDir * ((((screenHeight - 31) >> 1) + 80 - (((screenHeight - 31) >> 1) - 50)) / 5) >> 18) + 69 < ((screenHeight - 31) >> 1) + 2 + (getFrameHeight(handOffset) >> 1)) {
            npcInFront = true;
        }
        boolean stageOnTop = false;
        // With npcHealth 5 and no animation running, the stage and slot row are drawn after the
        // NPC instead of before it.
        if (npcHealth == 5 && !animating) {
            stageOnTop = true;
        }
        if (!stageOnTop) {
            drawStageBackground();
            drawSlotRow();
        }
        if (!npcInFront) {
            drawHeaderPanel();
        }
        int npcDrawX = (screenWidth >> 1) + (npcState * ((((screenHeight - 31) >> 1) + 80 - (((screenHeight - 31) >> 1) - 50)) / 5) >> 18);
        int npcDrawY = ((screenHeight - 31) >> 1) + (npcDir * ((((screenHeight - 31) >> 1) + 80 - (((screenHeight - 31) >> 1) - 50)) / 5) >> 18);
        int rowTop;
        // rowTop is the cursor row's top edge, 26 pixels per column below the base line. When it
        // lies above npcDrawY + 34, the selectors are also drawn here, before the NPC.
        if (currentCol < 4 && currentRound >= 1
                && (rowTop = ((screenHeight - 31) >> 1) - 50 + currentCol * ((((screenHeight - 31) >> 1) + 80 - (((screenHeight - 31) >> 1) - 50)) / 5)) < npcDrawY + 34) {
            if (!dirtyTop) {
                drawSelector(false, false);
                drawFocusBox();
            }
            if (rowTop + (((screenHeight - 31) >> 1) + 80 - (((screenHeight - 31) >> 1) - 50)) / 5 < npcDrawY + 34 && !dirtyBottom) {
                drawSelector(false, true);
                drawSecondaryArrows();
            }
        }
        int icon = hoverIcon;
        boolean itemBehind = false;
        // These icon ranges put the held item behind the NPC sprite, so the item is drawn first.
        if (icon >= 190 && icon <= 193 || icon >= 198 && icon <= 201) {
            itemBehind = true;
        }
        int iconX = npcDrawX + 11 - (getFrameWidth(icon) >> 1);
        int itemDx;
        int itemDy;
        if (icon >= 198 && icon <= 201) {
            itemDx = 22;
            itemDy = 22;
        } else if (icon >= 194 && icon <= 197) {
            itemDx = 20;
            itemDy = 26;
        } else {
            itemDx = -3;
            itemDy = 26;
        }
        if (cardsShuffled) {
            if (itemDx < 0) {
                itemDx += 2;
            } else {
                itemDx -= 2;
            }
            if (itemBehind) {
                drawFrame(116, iconX + itemDx, npcDrawY + itemDy, 33, 0);
            }
            // Holding something switches to the matching frame: 180 becomes 189, and any other
            // icon moves 16 frames on.
            if (icon == 180) {
                icon = 189;
            } else {
                icon += 16;
            }
            drawFrame(icon, iconX, npcDrawY, 20, 0);
            if (!itemBehind) {
                drawFrame(116, iconX + itemDx, npcDrawY + itemDy, 33, 0);
            }
        } else if (lastEventTime != emptyMarker) {
            if (itemBehind) {
                drawLabelledIcon(lastEventTime, iconX + itemDx, npcDrawY + itemDy, false, -1, true);
            }
            if (icon == 180) {
                icon = 189;
            } else {
                icon += 16;
            }
            drawFrame(icon, iconX, npcDrawY, 20, 0);
            if (!itemBehind) {
                drawLabelledIcon(lastEventTime, iconX + itemDx, npcDrawY + itemDy, false, -1, true);
            }
        } else {
            drawFrame(icon, iconX, npcDrawY, 20, 0);
        }
        if (stageOnTop) {
            drawStageBackground();
            drawSlotRow();
        }
        if (npcInFront) {
            drawHeaderPanel();
        }
        drawFrame(bodyOffset, (screenWidth >> 1) - 71, ((screenHeight - 31) >> 1) - 44 + 103, 20, 0);
        for (int slot = 0; slot < 3; slot++) {
            int slotId;
            if ((slotId = findSlot(2, slot)) != noneValue && !isFreeSlot(slotId)) {
                int value = isAssignedSlot(slotId) ? previousValues[slotId] : floorTable[slot];
                int slotX = (screenWidth >> 1) - 33;
                int slotY = ((screenHeight - 31) >> 1) + 60;
                if (slot == 0) {
                    slotX += 44;
                } else if (slot == 2) {
                    slotX += 88;
                }
                int slotIcon;
                drawFrame(slotIcon = getSlotIconFrame(2, value, 4), slotX, slotY, 20, 0);
                if (slotId == findCurrentSlot()) {
                    if (floorDropItem[slot] == emptyMarker) {
                        if (badgeCountA < 12) {
                            drawFrame(8 + badgeCountA, slotX + 5, slotY + 12, 3, 0);
                        }
                        if (badgeCountB < 12) {
                            drawFrame(8 + badgeCountB, slotX + 30, slotY + 20, 3, 0);
                        }
                    }
                    drawFocusBox();
                }
                if (floorDropItem[slot] != emptyMarker) {
                    drawLabelledIcon(floorDropItem[slot], slotX + 23, slotY + 21, false, -1, false);
                }
                if (hasSecondLink(slot)) {
                    drawProgressBar(slotX + 10, slotY + 24, (clock - dropStart[slot] << 8) / (dropExpiry[slot] - dropStart[slot]));
                }
                // The bubble shows while linked and for another 500 after dropExpiry.
                if (hasSecondLink(slot) || floorDropItem[slot] != emptyMarker && clock - dropExpiry[slot] < 500) {
                    int kind = dropKind[slot];
                    int bubbleX = slotX + getFrameWidth(slotIcon) - 1;
                    int bubbleY = slotY + (getFrameHeight(slotIcon) << 1) / 3;
                    int sinceStart = clock - dropStart[slot];
                    int sinceEnd = clock - dropExpiry[slot];
                    int frame;
                    // Frames 96 to 100 open the bubble over the first 500. Frames 101 down to 97
                    // close it over the 500 after expiry. Otherwise it alternates 101 and 102
                    // every 200: sinceStart 700 gives 101, 900 gives 102. Opening takes priority
                    // if both windows overlap.
                    if (sinceStart >= 0 && sinceStart < 500) {
                        frame = sinceStart / 100;
                    } else if (sinceEnd >= 0 && sinceEnd < 500) {
                        frame = (500 - sinceEnd) / 100;
                    } else {
                        frame = 5 + (sinceStart + 100) % 400 / 200;
                    }
                    drawFrame(frame + 96, bubbleX, bubbleY, 40, 0);
                    // Content shows only between 500 after the start and the expiry. Each kind
                    // owns two frames starting at 103 + 2 * kind, alternating every 200.
                    if (sinceStart > 500 && sinceEnd <= 0) {
                        drawFrame(103 + kind * 2 + sinceStart % 400 / 200, bubbleX - 23, bubbleY - 26, 17, 0);
                    }
                }
                if (containsEvent(slotId)) {
                    drawFrame(118, slotX + 22 + 2, slotY + 12 - 4, 3, 0);
                }
                if (slotId == findCurrentSlot()) {
                    drawSecondaryArrows();
                }
            }
        }
        if (!dirtyTop) {
            boolean skipSelector = false;
            int current;
            // The top selector is left out while the focused slot is of type 0 on a special cell.
            if ((current = findCurrentSlot()) != noneValue && slotTypes[current] == 0 && isSpecialCell(cellIndices[current])) {
                skipSelector = true;
            }
            if (!skipSelector) {
                drawSelector(false, false);
                drawFocusBox();
            }
        }
        if (!dirtyBottom) {
            drawSelector(false, true);
            drawSecondaryArrows();
        }
        if (!turnActive) {
            boolean showNotice = false;
            // A negative lastPlayedCard means no card; otherwise the notice stays for 3000.
            if (lastPlayedCard >= 0 && clock < lastPlayedCard + 3000) {
                showNotice = true;
            }
            if (actionTimer >= maxTurns) {
                int slide = 0;
                // In the first 1000 past maxTurns the compass slides up from 0 to -40 (500 past
                // gives -20). After that the labels[65] banner takes its place unless the notice
                // is up.
                if (maxTurns - actionTimer > -1000) {
                    drawCompass(compassX, (maxTurns - actionTimer) * 40 / 1000);
                } else if (!showNotice) {
                    // Box height is one line of text plus a margin of screenHeight / 64 above and
                    // below.
                    int boxHeight = getFontHeight(1024) + 2 * (screenHeight >> 6);
                    // Between 1000 and 2000 past maxTurns the banner slides down from fully hidden
                    // (slide = boxHeight) to resting (slide = 0). Later it stays at rest.
                    if (maxTurns - actionTimer > -2000) {
                        slide = (2000 + (maxTurns - actionTimer)) * boxHeight / 1000;
                    }
                    int textWidth = stringWidth2(1024, labels[65]);
                    int textX = (screenWidth >> 1) - (textWidth >> 1);
                    int textY = (screenHeight >> 6) - slide;
                    graphics.setColor(16767557);
                    graphics.fillRect(textX - (screenWidth >> 6), -slide, textWidth + 2 * (screenWidth >> 6), boxHeight);
                    graphics.setColor(8388608);
                    graphics.drawRect(textX - (screenWidth >> 6), -slide, textWidth + 2 * (screenWidth >> 6), boxHeight - 1);
                    highlightColor = 16764960;
                    graphics.setColor(8388608);
                    drawString(1024, labels[65], textX, textY, 20);
                }
            } else {
                int slide = 0;
                if (actionTimer < 1000) {
                    // During the first 1000 the compass slides down from -40 to 0; actionTimer 500
                    // gives -20.
                    slide = -((1000 - actionTimer) * 40) / 1000;
                }
                drawCompass(compassX, slide);
            }
            if (showNotice) {
                int firstWidth = stringWidth2(1024, labels[316]);
                int secondWidth = stringWidth2(1024, labels[317]);
                int noticeWidth = firstWidth >= secondWidth ? firstWidth : secondWidth;
                int noticeHeight = 2 * getFontHeight(1024);
                // The dialog is centred at the top, 5/4 as wide as the wider of the two lines and
                // two lines tall.
                drawDialogFrame(screenWidth >> 1, noticeHeight >> 1, noticeWidth * 5 / 4, noticeHeight);
                highlightColor = 16776192;
                graphics.setColor(1014754);
                drawString(1024, labels[316], screenWidth >> 1, 0, 17);
                drawString(1024, labels[317], screenWidth >> 1, getFontHeight(1024), 17);
                int arrowSpan = stringWidth2(1024, labels[317]);
                // Arrows sit 4 pixels outside each end of the second line: the left one is
                // anchored TOP|RIGHT (24), the right one TOP|LEFT (20).
                drawFrame(120, (screenWidth >> 1) - arrowSpan / 2 - 4, getFontHeight(0), 24, 0);
                drawFrame(120, (screenWidth >> 1) + arrowSpan / 2 + 4, getFontHeight(0), 20, 0);
            }
        }
    }
}
