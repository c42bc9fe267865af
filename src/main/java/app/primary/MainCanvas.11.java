package app.primary;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Every field is static, so all drawing helpers share one selection (currentCol, currentRound) and
 * one clock.
 */
public final class MainCanvas extends GameCanvas implements Runnable {
    private static Graphics screenGraphics = null;

    private static Font smallFont = Font.getFont(64, 1, 8);

    private static byte[] pngEndChunk = "IEND".getBytes();

    private static boolean[] activeFlags = new boolean[20];
    private static int activeCount = 0;

    private static boolean paused3 = false;

    private static int[] pixels;

    private static int width;
    private static int height;

    private static boolean paused2 = false;
    private static Graphics graphics;
    private static int screenWidth;

    private static int clockBase;

    private static int[] previousValues;

    private static int blinkCount;
    private static int colCount;
    private static int screenHeight;
    private static String[] itemNames = new String[150];

    private static int cursorIndex;

    private static int energy;
    private static int dialogMenu;

    private static int currentMenu;
    private static int gridBottom;

    private static int zoomLevel;
    private static int headerFrame;
    private static int armorValue;
    private static int cloudOffset;
    private static int currentRound;
    private static int currentCol;
    private static int frameCount;

    private static boolean bonusDone;

    private static int actionTimer;
    private static boolean turnActive;
    private static boolean busy;
    private static int clock;
    private static int craftIndex;
    private static int[] bossPathX;
    private static int[] bossPathY;
    private static int[] bossAnimA;
    private static int[] bossAnimB;
    private static int[] bossAnimC;
    private static int[] bossAnimD;
    private static short[] bossShapes;
    private static int bulletDamage;
    private static int[] slotTypes;
    private static int badgeCountA;
    private static int badgeCountB;
    private static boolean dirtyTop;
    private static boolean dirtyBottom;
    private static int[] bonusItems;
    private static boolean[] blockedTiles;
    private static int[] firstLinks;
    private static int[] keyCodesB;
    private static int[] accelX;
    private static int[] bonusStarts;
    private static int[] gemTable;
    private static int[] boxTable;
    private static int bossTimer;
    private static int noneValue;
    private static int bannerIcon;
    private static int bestLevel;
    private static byte[] flags;
    private static int emptyMarker;

    private static String currentLabel;

    private static int[] highScores;

    private static short[] cloudData;

    /**
     * 画图
     */
    private static void drawSelector(boolean narrow, boolean lower) {
        // Nothing is drawn while both turnActive and bonusDone are set; every corner helper starts
        // with the same guard.
        if (turnActive && bonusDone) {
            return;
        }
        // The column width is (101 + 97) / 5 = 39 px and the row height is 130 / 5 = 26 px,
        // whatever the screen size. Each currentCol step shifts right by 6 px plus
        // currentCol*currentRound/2, which skews the grid. "screenHeight - 31 >> 1" halves the
        // difference, because - binds tighter than >>. For example, currentCol 2 and round 3 give
        // x = centre − 97 + 12 + 3 + 117 = centre + 35.
        int left = (screenWidth >> 1) - 97 + currentCol * 6 + currentCol * currentRound / 2 + currentRound * (((screenWidth >> 1) + 88 + 13 - ((screenWidth >> 1) - 97)) / 5);
        int top = (screenHeight - 31 >> 1) - 50 + currentCol * (((screenHeight - 31 >> 1) + 80 - ((screenHeight - 31 >> 1) - 50)) / 5);
        int style;
        // Style 1 covers rounds 1..3 with currentCol 0..3, and style 2 covers everything else. At
        // currentCol 2, round 2 the cell is style 1 on the narrow pass and style 2 on the wide
        // one, so both passes draw it.
        if (currentRound >= 1 && currentRound <= 3) {
            if (currentCol != 3 && currentCol != 1 && currentCol != 0) {
                if (currentCol == 2) {
                    if (currentRound == 2) {
                        style = 2 - (narrow ? 1 : 0);
                    } else {
                        style = 1;
                    }
                } else {
                    style = 2;
                }
            } else {
                style = 1;
            }
        } else {
            style = 2;
        }

        // Each pass draws only its own style: narrow draws style 1, wide draws style 2.
        if (narrow && style != 1) {
            return;
        }
        if (!narrow && style == 1) {
            return;
        }
        int slotIndex = findCurrentSlot();
        int slotType = slotIndex >= 0 ? slotTypes[slotIndex] : -1;
        // Slot types 2, 3 and 4 get no corners; -1 (no current slot) still does.
        if (slotType != 2 && slotType != 4 && slotType != 3) {
            int offsetY = style == 2 ? 2 : 17;
            int shift = 0;
            if (style == 2) {
                shift = 1;
            }
            int offsetX = 0 - shift;
            if (!lower) {
                // Upper corners are skipped at currentCol 1, round 4.
                if (currentCol != 1 || currentRound != 4) {
                    if (style == 1) {
                        // bulletDamage pushes each corner outward, so raising it spreads the
                        // corners apart. Right corners sit 42 px right of the left ones.
                        drawFrame(armorValue, left + offsetX - bulletDamage, top + offsetY - bulletDamage, 20, 0);
                        drawFrame(armorValue + 1, left + offsetX + bulletDamage + 42, top + offsetY - bulletDamage, 24, 0);
                        return;
                    }
                    drawFrame(140, left + offsetX - bulletDamage, top + offsetY - bulletDamage, 20, 0);
                    drawFrame(141, left + offsetX + bulletDamage + 42, top + offsetY - bulletDamage, 24, 0);
                }
                return;
            }
            // Lower corners lie on the next grid line down (currentCol + 1).
            int lowerLeft = (screenWidth >> 1) - 97 + (currentCol + 1) * 6 + (currentCol + 1) * currentRound / 2
                    + currentRound * (((screenWidth >> 1) + 88 + 13 - ((screenWidth >> 1) - 97)) / 5);
            int lowerTop = (screenHeight - 31 >> 1) - 50 + (currentCol + 1) * (((screenHeight - 31 >> 1) + 80 - ((screenHeight - 31 >> 1) - 50)) / 5);
            if (style == 1) {
                drawFrame(armorValue + 2, lowerLeft + offsetX - bulletDamage - 1, lowerTop + offsetY + bulletDamage, 36, 0);
                drawFrame(armorValue + 3, lowerLeft + offsetX + bulletDamage + 42, lowerTop + offsetY + bulletDamage, 40, 0);
                return;
            }
            drawFrame(142, lowerLeft + offsetX - bulletDamage, lowerTop + offsetY + bulletDamage, 36, 0);
            drawFrame(143, lowerLeft + offsetX + bulletDamage + 42, lowerTop + offsetY + bulletDamage, 40, 0);
        }
    }

    /**
     * 画图
     */
    private static void drawFocusBox() {
        if (turnActive && bonusDone) {
            return;
        } else {
            drawArrowPair(true);
        }
    }

    /**
     * 画图
     */
    private static void drawArrowPair(boolean withPointer) {
        if (turnActive && bonusDone) {
            return;
        }
        drawFrame(136, (screenWidth >> 1) - 97 + currentCol * 6 + currentCol * currentRound / 2 + currentRound * (((screenWidth >> 1) + 88 + 13 - ((screenWidth >> 1) - 97)) / 5) - bulletDamage,
                (screenHeight - 31 >> 1) - 50 + currentCol * (((screenHeight - 31 >> 1) + 80 - ((screenHeight - 31 >> 1) - 50)) / 5) - bulletDamage, 20, 0);
        // The right corner uses round + 1, whose left edge is this cell's right edge.
        drawFrame(137, (screenWidth >> 1) - 97 + currentCol * 6 + currentCol * (currentRound + 1) / 2 + (currentRound + 1) * (((screenWidth >> 1) + 88 + 13 - ((screenWidth >> 1) - 97)) / 5) + bulletDamage,
                (screenHeight - 31 >> 1) - 50 + currentCol * (((screenHeight - 31 >> 1) + 80 - ((screenHeight - 31 >> 1) - 50)) / 5) - bulletDamage, 24, 0);
        if (withPointer) {
            drawPointer();
        }

        dirtyTop = true;
    }

    /**
     * 画图
     */
    private static void drawSecondaryArrows() {
        if (turnActive && bonusDone) {
            return;
        }
        drawFrame(138, (screenWidth >> 1) - 97 + (currentCol + 1) * 6 + (currentCol + 1) * currentRound / 2 + currentRound * (((screenWidth >> 1) + 88 + 13 - ((screenWidth >> 1) - 97)) / 5) - bulletDamage,
                (screenHeight - 31 >> 1) - 50 + (currentCol + 1) * (((screenHeight - 31 >> 1) + 80 - ((screenHeight - 31 >> 1) - 50)) / 5) + bulletDamage, 36, 0);
        drawFrame(139, (screenWidth >> 1) - 97 + (currentCol + 1) * 6 + (currentCol + 1) * (currentRound + 1) / 2 + (currentRound + 1) * (((screenWidth >> 1) + 88 + 13 - ((screenWidth >> 1) - 97)) / 5) + bulletDamage,
                (screenHeight - 31 >> 1) - 50 + (currentCol + 1) * (((screenHeight - 31 >> 1) + 80 - ((screenHeight - 31 >> 1) - 50)) / 5) + bulletDamage, 40, 0);
        dirtyBottom = true;
    }

    /**
     * 画图
     */
    private static void drawPointer() {
        if (turnActive && bonusDone) {
            return;
        }
        int offsetX = 12;
        int offsetY = 8;
        // On round 0 the pointer sits 8 px further left and 16 px higher.
        if (currentRound == 0) {
            offsetX -= 8;
            offsetY -= 16;
        }

        drawFrame(125, (screenWidth >> 1) - 97 + currentCol * 6 + currentCol * currentRound / 2 + currentRound * (((screenWidth >> 1) + 88 + 13 - ((screenWidth >> 1) - 97)) / 5) + offsetX,
                (screenHeight - 31 >> 1) - 50 + currentCol * (((screenHeight - 31 >> 1) + 80 - ((screenHeight - 31 >> 1) - 50)) / 5) + offsetY, 40, 0);
    }

    /**
     * 闪烁显示；闪烁结束时解除锁定并放出粒子
     */
    private static boolean isBlinkOn(int slotIndex) {
        // A slot that isn't blocked is always visible. A blocked slot blinks by actionTimer: 250
        // ms windows below 1000, 125 ms windows up to 2000, then a 100 ms toggle up to 3000. If
        // craftIndex exceeds 150, it toggles every frame before 2000 instead. From 3000 on, this
        // call unblocks the slot and spawns particles, so the order in which callers test it
        // decides when that happens.
        if (!blockedTiles[slotIndex]) {
            return true;
        } else {
            int frameTime = actionTimer;
            if (craftIndex > 150 && actionTimer < 2000) {
                return frameCount % 2 == 0;
            } else if (frameTime < 1000) {
                return frameTime > 250 && frameTime < 500 || frameTime > 750 && frameTime < 1000;
            } else if (actionTimer < 2000) {
                frameTime -= 1000;
                return frameTime > 125 && frameTime < 250 || frameTime > 375 && frameTime < 500 || frameTime > 625 && frameTime < 750 || frameTime > 875 && frameTime < 1000;
            } else if (actionTimer < 3000) {
                return actionTimer / 100 % 2 == 1;
            } else {
                // Clearing the flag first makes later calls return true at the top, so the burst
                // fires only once per blocked slot.
                blockedTiles[slotIndex] = false;
                // The burst starts at the cell centre: the left edge plus half the 39 px cell
                // width (19), and the row line plus half the 26 px row height (13).
                int finalX = (screenWidth >> 1) - 97 + getSlotColumn(slotIndex) * 6 + getSlotColumn(slotIndex) * getSlotWidth(slotIndex) / 2 + getSlotWidth(slotIndex) * (((screenWidth >> 1) + 88 + 13 - ((screenWidth >> 1) - 97)) / 5) + (((screenWidth >> 1) + 88 + 13 - ((screenWidth >> 1) - 97)) / 5 >> 1);
                int finalY = (screenHeight - 31 >> 1) - 50 + getSlotColumn(slotIndex) * (((screenHeight - 31 >> 1) + 80 - ((screenHeight - 31 >> 1) - 50)) / 5) + (((screenHeight - 31 >> 1) + 80 - ((screenHeight - 31 >> 1) - 50)) / 5 >> 1);

                for (int particleIndex = 0; particleIndex < 10; ++particleIndex) {
                    int radius = 80 + nextRandom() % 60;
                    int radialOffset = nextRandom() % radius;
                    // The particle picks a point on a circle of radius r, with o along x and the
                    // other leg from r² − o². For example, r = 100 and o = 60 put 6400 under the
                    // root. The x part is scaled by 8 and the other leg is halved.
                    int tangentialDistance = radius * radius - radialOffset * radialOffset;
                    int tangentialOffset = fixedSqrt(tangentialDistance) >> 1;
                    int velocityX = radialOffset << 3;
                    int directionBits = nextRandom();
                    // Bits 1 and 0 of one random value set the two signs independently.
                    if ((directionBits & 2) == 0) {
                        velocityX = -velocityX;
                    }

                    if ((directionBits & 1) == 0) {
                        tangentialOffset = -tangentialOffset;
                    }

                    addParticle(finalX, finalY, velocityX, tangentialOffset, 3000, 8);
                }

                return true;
            }
        }
    }

    private static boolean isFreeSlot(int slotIndex) {
        // The blink test runs last, so isBlinkOn and its unblock-and-burst side effect are reached
        // only for slots that pass the first two tests.
        return previousValues[slotIndex] == -1 && blockedTiles[slotIndex] && !isBlinkOn(slotIndex);
    }

    private static boolean isAssignedSlot(int slotIndex) {
        // The same ordering applies here: only blocked slots holding a value reach isBlinkOn.
        return blockedTiles[slotIndex] && previousValues[slotIndex] != -1 && !isBlinkOn(slotIndex);
    }

    /**
     * 画图
     */
    private static void drawUnitRow() {
        int selectedUnitIndex = -1;

        // Lanes run from 3 down to 0, and lane 0 lies on the lowest line (5), so lower lanes paint
        // over higher ones.
        for (int laneIndex = 3; laneIndex >= 0; --laneIndex) {
            int slotId = findSlot(0, laneIndex);
            if (slotId != noneValue) {
                if (bossPathY[laneIndex] != 0) {
                    int laneX = (screenWidth >> 1) - 97 + (5 - laneIndex) * 6;
                    int laneY = (screenHeight - 31 >> 1) - 50 + (5 - laneIndex) * (((screenHeight - 31 >> 1) + 80 - ((screenHeight - 31 >> 1) - 50)) / 5);
                    if (bossPathY[laneIndex] != 5 && bossPathY[laneIndex] != 6) {
                        int baseY = laneY - 12;
                        int baseX = laneX - 8;
                        int frame = bossShapes[(bossPathX[laneIndex] << 3) + 7];
                        if (frame == -1) {
                            // Records are 8 shorts with the frame at index 7. At least one shape
                            // in 0..39 outside 24..27 must have a frame, or this search never
                            // ends. The index wraps from 39 to 0.
                            int shapeIndex = bossPathX[laneIndex];
                            // skip shapes without a frame and the 24..27 range
                            while (bossShapes[(shapeIndex << 3) + 7] == -1 || shapeIndex >= 24 && shapeIndex <= 27) {
                                if (++shapeIndex > 39) {
                                    shapeIndex = 0;
                                }
                            }

                            frame = bossShapes[(shapeIndex << 3) + 7];
                        }

                        // An effectAlpha below 24 in a state below 4 uses the base frame + 2;
                        // state 2 otherwise uses the next frame.
                        if (effectAlpha(laneIndex, clock) < 24 && bossPathY[laneIndex] < 4) {
                            frame += 2;
                        } else if (bossPathY[laneIndex] == 2) {
                            ++frame;
                        }

                        // The right edge sits at baseX, vertically centred on baseY, and x is
                        // clamped to no less than 0.
                        int drawY = baseY - getFrameHeight(frame) / 2;
                        int drawX = baseX - getFrameWidth(frame);
                        if (drawX < 0) {
                            drawX = 0;
                        }

                        if (bossPathX[laneIndex] >= 24 && bossPathX[laneIndex] <= 27) {
                            // This is a triangle wave with a 4 s period: phase 0 gives +4, 2000
                            // gives −4 and 4000 gives +4 again. The clamps matter only for a
                            // negative clock, where % yields a negative phase.
                            int phase = clock % 4000;
                            int sway;
                            if (phase > 2000) {
                                sway = -4 + (phase - 2000 << 2) / 1000;
                            } else {
                                sway = -4 + (2000 - phase << 2) / 1000;
                            }

                            if (sway > 4) {
                                sway = 4;
                            }

                            if (sway < -4) {
                                sway = -4;
                            }

                            drawY += sway;
                        }

                        drawFrame(frame, drawX, drawY, 20, 0);
                    }

                    if (slotId == findCurrentSlot()) {
                        // Lanes that aren't selectable get their pointer here; selectable ones get
                        // it from drawUnitBadge.
                        drawArrowPair(!isSelectableSlot(laneIndex));
                    }

                    if (bossPathY[laneIndex] != 6) {
                        int cellX = (screenWidth >> 1) - 97 + (5 - laneIndex - 1) * 6;
                        int cellTop = (screenHeight - 31 >> 1) - 50 + (5 - laneIndex - 1) * (((screenHeight - 31 >> 1) + 80 - ((screenHeight - 31 >> 1) - 50)) / 5);
                        int centerY = cellTop + ((screenHeight - 31 >> 1) - 50 + (5 - laneIndex) * (((screenHeight - 31 >> 1) + 80 - ((screenHeight - 31 >> 1) - 50)) / 5) - cellTop >> 1);
                        int centerX = cellX + ((screenWidth >> 1) - 97 + (5 - laneIndex - 1) * 6 + (5 - laneIndex - 1) / 2 + ((screenWidth >> 1) + 88 + 13 - ((screenWidth >> 1) - 97)) / 5 - cellX >> 1);
                        if (bossPathY[laneIndex] == 4) {
                            // Until the last second before bossAnimC the icon shows; in that final
                            // second frame 124 shows instead.
                            if (bossAnimC[laneIndex] - clock > 1000) {
                                drawLabelledIcon(bossAnimD[laneIndex], centerX + 5, centerY + 15, false, -1, false);
                            } else {
                                drawFrame(124, centerX + 5, centerY, 3, 0);
                            }

                            if (containsEvent(slotId)) {
                                drawFrame(118, centerX, centerY, 20, 0);
                            }
                        } else if (bossPathY[laneIndex] == 5) {
                            drawFrame(115, centerX + 5, centerY, 3, 0);
                            if (containsEvent(slotId)) {
                                drawFrame(118, centerX, centerY, 20, 0);
                            }
                        }
                    }

                    if (slotId == findCurrentSlot()) {
                        drawSecondaryArrows();
                    }
                }

                // The current lane's badge waits until after the loop so it is drawn on top of the
                // others.
                if (isSelectableSlot(laneIndex)) {
                    if (slotId == findCurrentSlot()) {
                        selectedUnitIndex = laneIndex;
                    } else {
                        drawUnitBadge(laneIndex, false);
                    }
                }
            }
        }

        if (selectedUnitIndex >= 0) {
            drawUnitBadge(selectedUnitIndex, true);
        }

        // The pointer is drawn again last so lane graphics can't cover it.
        if (currentRound == 1 && currentCol > 0) {
            drawPointer();
        }

    }

    private static boolean isSelectableSlot(int laneIndex) {
        return bossPathY[laneIndex] != 5 && bossPathY[laneIndex] != 6 && bossPathY[laneIndex] != 2;
    }

    /**
     * 画图
     */
    private static void drawUnitBadge(int laneIndex, boolean focused) {
        // The badge shows in state 3, or in state 1 once 800 ms have passed since bossAnimB.
        if (bossPathY[laneIndex] == 3 || bossPathY[laneIndex] == 1 && clock > bossAnimB[laneIndex] + 800) {
            int cellX = (screenWidth >> 1) - 97 + (5 - laneIndex - 1) * 6;
            int cellTop = (screenHeight - 31 >> 1) - 50 + (5 - laneIndex - 1) * (((screenHeight - 31 >> 1) + 80 - ((screenHeight - 31 >> 1) - 50)) / 5);
            int centerY = cellTop + ((screenHeight - 31 >> 1) - 50 + (5 - laneIndex) * (((screenHeight - 31 >> 1) + 80
                    - ((screenHeight - 31 >> 1) - 50)) / 5) - cellTop >> 1);
            int itemX = cellX + ((screenWidth >> 1) - 97 + (5 - laneIndex - 1) * 6 + (5 - laneIndex - 1) / 2 + ((screenWidth >> 1)
                    + 88 + 13 - ((screenWidth >> 1) - 97)) / 5 - cellX >> 1);
            // Each lane's badge is raised 4 px more than the lane before it.
            int itemY = centerY - (laneIndex << 2);
            int tempAlpha = effectAlpha(laneIndex, clock);
            boolean blinkStep = true;
            // Below 24 the gauge blinks, visible during the upper half of every 512 ms.
            if (tempAlpha < 24) {
                blinkStep = clock % 512 > 256;
            }

            int unitSlotIndex = findSlot(0, laneIndex);
            int pointerX;
            int pointerY;
            int badgeFrame;
            int markerX;
            int markerY;
            if (focused) {
                pointerX = itemX - 13;
                pointerY = itemY - 22;
                badgeFrame = 176;
                drawFrame(176, itemX, itemY, 3, 0);
                if (blinkStep) {
                    // The fill shrinks as alpha grows: 0 gives 62 px, 128 gives 31 and 255 gives
                    // 0. The unfocused gauge follows the same rule with a 44 px scale.
                    drawGauge(itemX, itemY + 32, 63 * (255 - tempAlpha) >> 8, 177);
                }

                markerX = itemX + 40 - 4;
                markerY = itemY - 31 + 4;
                itemX += 8;
            } else {
                pointerX = itemX - 8;
                pointerY = itemY - 16;
                badgeFrame = 174;
                drawFrame(174, itemX, itemY, 3, 0);
                if (blinkStep) {
                    drawGauge(itemX, itemY + 22, 44 * (255 - tempAlpha) >> 8, 175);
                }

                markerX = itemX + 27;
                markerY = itemY - 22;
                itemX += 6;
            }

            // This restores the full-screen clip, since drawBannerRow narrows it.
            setClipRect(0, 0, screenWidth, screenHeight);
            if (bossPathY[laneIndex] == 3) {
                drawLabelledIcon(bossAnimD[laneIndex], itemX, itemY + getFrameHeight(badgeFrame) * 5 / 16, focused, bossAnimA[laneIndex], false);
            } else if (bossPathY[laneIndex] == 1) {
                if (focused) {
                    drawFrame(179, itemX, itemY, 3, 0);
                } else {
                    drawFrame(178, itemX, itemY, 3, 0);
                }
            }

            if (unitSlotIndex == findCurrentSlot()) {
                drawFrame(125, pointerX, pointerY, 40, 0);
                dirtyTop = true;
            }

            if (containsEvent(unitSlotIndex)) {
                drawFrame(118, markerX, markerY, 24, 0);
            }

        }
    }

    /**
     * 合成图标
     */
    private static void drawLabelledIcon(int iconValue, int x, int y, boolean isFocused, int startTime, boolean withBase) {
        // Up to two layers are read from index iconValue*2 + layer, and a -1 link ends the stack.
        // If startTime < 0 everything shows at once. Otherwise the variant appears 1 s after
        // startTime, the star a second later, and the next layer waits for both.
        int revealTime = startTime + 1000;
        if (withBase) {
            drawFrame(117, x, y + 3, 33, 0);
        }
        for (int slotIndex = 0; slotIndex < 2; slotIndex++) {
            int link = firstLinks[(iconValue << 1) + slotIndex];
            if (link == -1) {
                return;
            }
            int icon;
            if (slotIndex == 0) {
                if (isFocused) {
                    icon = 222;
                } else {
                    icon = 223;
                }
            } else if (slotIndex == 1) {
                if (isFocused) {
                    icon = 223;
                } else {
                    icon = 224;
                }
            } else {
                icon = slotIndex + 224;
            }
            // The frame is base + 15 per link + 3 × (variant + 1). For example, an unfocused first
            // layer with link 1 and variant 0 gives 223 + 15 + 3 = 241.
            int animOffset = icon + link * 15;
            int variant;
            if ((startTime < 0 || clock > revealTime) && (variant = keyCodesB[(iconValue << 1) + slotIndex]) != -1) {
                animOffset += (variant + 1) * 3;
            }

            revealTime += 1000;
            // These computed numbers redirect to other frames and must stay in step with the frame
            // table.
            if (animOffset == 238) {
                animOffset = 24;
            } else if (animOffset == 244) {
                animOffset = 25;
            } else if (animOffset == 222) {
                animOffset = 22;
            } else if (animOffset == 225) {
                animOffset = 23;
            }

            drawFrame(animOffset, x, y, 33, 0);
            int starOffset;
            if ((starOffset = accelX[(iconValue << 1) + slotIndex]) != -1) {
                if (startTime < 0 || clock > revealTime) {
                    int starIndex;
                    if (isFocused) {
                        starIndex = 303;
                    } else {
                        starIndex = 299;
                    }

                    int starFrame;
                    // A focused star with offset 0 (303) likewise maps to frame 26.
                    if ((starFrame = starIndex + starOffset) == 303) {
                        starFrame = 26;
                    }

                    drawFrame(starFrame, x, y - (getFrameHeight(animOffset) << 1) / 3, 33, 0);
                }

                revealTime += 1000;
            }

            // Each later layer sits half a frame height higher.
            y -= getFrameHeight(animOffset) >> 1;
            if (startTime >= 0 && clock < revealTime) {
                break;
            }
        }

    }

    /**
     * 画图
     */
    private static void drawHeaderPanel() {
        drawFrame(headerFrame, (screenWidth >> 1) - 1, (screenHeight - 31 >> 1) + 2, 20, 0);
        // The currentCol 2, round 2 selector is drawn over the header panel.
        if (currentCol == 2 && currentRound == 2) {
            drawSelector(false, false);
            drawFocusBox();
        }

        int headerSlotIndex;
        if ((headerSlotIndex = findSlot(7, 0)) != noneValue && !isFreeSlot(headerSlotIndex)) {
            drawFrame(122, (screenWidth >> 1) - 1 + 7, (screenHeight - 31 >> 1) + 2 - 6, 20, 0);

            if (canUseSpecial()) {
                drawLabelledIcon(bestLevel, 1 + ((screenWidth >> 1) - 1 + 7) + 14, (screenHeight - 31 >> 1) + 2 - 6 + 16, false, -1, false);
            }

            if (containsEvent(headerSlotIndex)) {
                drawFrame(118, (screenWidth >> 1) - 1 + 7 + 14 + 2, (screenHeight - 31 >> 1) + 2 - 6 + 12 - 4, 3, 0);
            }

            if (headerSlotIndex == findCurrentSlot()) {
                // Counts map to frames 8..19; values of 12 or more draw nothing.
                if (badgeCountA < 12) {
                    drawFrame(8 + badgeCountA, (screenWidth >> 1) - 1 + 7 + 3, (screenHeight - 31 >> 1) + 2 - 6 + 3, 3, 0);
                }

                if (badgeCountB < 12) {
                    drawFrame(8 + badgeCountB, (screenWidth >> 1) - 1 + 7 + 25, (screenHeight - 31 >> 1) + 2 - 6 + 12, 3, 0);
                }
            }
        }

    }

    /**
     * 画图
     */
    private static void drawSlotRow() {
        for (int slotIndex = 0; slotIndex < 2; slotIndex++) {
            int slotId;
            if ((slotId = findSlot(3, slotIndex)) != noneValue && !isFreeSlot(slotId)) {
                int slotX = (screenWidth >> 1) + 92;
                int slotY = (screenHeight - 31 >> 1) + 30;
                if (slotIndex == 0) {
                    // Slot 0 sits 31 px above and 9 px left of slot 1.
                    slotY -= 31;
                    slotX -= 9;
                }

                // An assigned slot shows its stored value; otherwise it shows the default bonus
                // item.
                int iconFrame = getSlotIconFrame(3, isAssignedSlot(slotId) ? previousValues[slotId] : bonusItems[slotIndex], 4);
                drawFrame(iconFrame, slotX, slotY, 20, 0);
                if (slotId == findCurrentSlot()) {
                    if (bonusStarts[slotIndex] == emptyMarker) {
                        if (badgeCountA < 12) {
                            drawFrame(8 + badgeCountA, slotX + 6, slotY + 5, 3, 0);
                        }

                        if (badgeCountB < 12) {
                            drawFrame(8 + badgeCountB, slotX + 33, slotY + 27, 3, 0);
                        }
                    }

                    drawFocusBox();
                }

                if (bonusStarts[slotIndex] != emptyMarker) {
                    drawLabelledIcon(bonusStarts[slotIndex], slotX + 17, slotY + 20, false, -1, false);
                }

                if (hasThirdLink(slotIndex)) {
                    // Progress is in 1/256 units. For example, gem 1000, box 3000 and clock 2000
                    // give 128. The two values must differ whenever hasThirdLink holds.
                    drawProgressBar(slotX + 4, slotY + 24, (clock - gemTable[slotIndex] << 8) / (boxTable[slotIndex] - gemTable[slotIndex]));
                }

                if (hasThirdLink(slotIndex) || bonusStarts[slotIndex] != emptyMarker && clock - boxTable[slotIndex] < 400) {
                    slotX += getFrameWidth(iconFrame) / 2;
                    slotY -= getFrameHeight(iconFrame) / 2 - 2;
                    int sinceStart = clock - gemTable[slotIndex];
                    int sinceEnd = clock - boxTable[slotIndex];
                    int animFrame;
                    // Frames 111..114: 111 then 112 in the first 400 ms, 113 down to 111 in the
                    // 400 ms after the end, otherwise 113 and 114 every 200 ms.
                    if (sinceStart >= 0 && sinceStart < 400) {
                        animFrame = sinceStart / 200;
                    } else if (sinceEnd >= 0 && sinceEnd < 400) {
                        animFrame = (400 - sinceEnd) / 200;
                    } else {
                        animFrame = 2 + sinceStart % 400 / 200;
                    }

                    drawFrame(animFrame + 111, slotX, slotY, 17, 0);
                }

                if (containsEvent(slotId)) {
                    drawFrame(118, slotX + 19 + 2, slotY + 15 - 4, 3, 0);
                }

                if (slotId == findCurrentSlot()) {
                    drawSecondaryArrows();
                }
            }
        }

    }

    /**
     * 画图
     */
    private static void drawBannerRow() {
        if (clock >= bossTimer && clock < bossTimer + 1000) {
            int elapsed = clock - bossTimer;
            int startX = (screenWidth >> 1) + cloudData[10];
            int startY = (screenHeight - 31 >> 1) + cloudData[11];
            int targetY = (screenHeight - 31 >> 1) - 17;
            int targetX = (screenWidth >> 1) + 120;
            if (cloudOffset >= 198 && cloudOffset <= 201) {
                startX += 22;
                startY += 22;
                targetX -= 10;
            } else {
                startX -= 3;
                startY += 26;
                targetX += 6;
            }

            // The path is linear plus an arc term (e² − 500e)/2000. That term is 0 at 0 and 500
            // ms, −31 at 250 ms and +250 at 1000 ms, so the icon rises, then drops past the
            // target.
            int moveY = elapsed * (targetY - startY) / 1000 + (elapsed * elapsed - elapsed * 1000 / 2) / 2000;
            int moveX = (targetX - startX) * elapsed / 1000;
            // Drawing stops once the icon is 20 px below the target; until then the clip hides it
            // below the panel line.
            if (moveY <= targetY - startY + 20) {
                setClipRect(0, 0, screenWidth, (screenHeight - 31 >> 1) - 1);
                if (bannerIcon != emptyMarker) {
                    drawLabelledIcon(bannerIcon, startX + moveX, startY + moveY, false, -1, false);
                } else {
                    drawFrame(116, startX + moveX, startY + moveY, 3, 0);
                }

                setClipRect(0, 0, screenWidth, screenHeight);
                drawFrame(89, (screenWidth >> 1) + 75, (screenHeight - 31 >> 1) - 1, 36, 0);
            }
        }

        int bannerSlotIndex;
        if (containsEvent(bannerSlotIndex = findSlot(5, 0))) {
            drawFrame(118, (screenWidth >> 1) + 78 + 13 + 2, (screenHeight - 31 >> 1) - 26 + 11 - 4, 3, 0);
        }

        if (bannerSlotIndex == findCurrentSlot()) {
            if (badgeCountA < 12) {
                drawFrame(8 + badgeCountA, (screenWidth >> 1) + 78 + 3, (screenHeight - 31 >> 1) - 26 + 5, 3, 0);
            }

            if (badgeCountB < 12) {
                drawFrame(8 + badgeCountB, (screenWidth >> 1) + 78 + 23, (screenHeight - 31 >> 1) - 26 + 11, 3, 0);
            }
        }

    }

    /**
     * 画进度条
     */
    private static void drawProgressBar(int x, int y, int fillWidth) {
        drawFrame(123, x, y, 20, 0);
        graphics.setColor(10482910);
        // fillWidth runs 0..256 and maps to 0..25 px (256*25>>8 = 25), in a bar 3 px tall inset 1
        // px.
        graphics.fillRect(x + 1, y + 1, fillWidth * 25 >> 8, 3);
    }
}
