package app.primary;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.control.VolumeControl;

public final class MainCanvas extends GameCanvas implements Runnable {
    private static int[] pixels;
    private static int clockBase;
    private static int dirty1;
    /**
     * "IEND" is the type of the final PNG chunk.
     */
    private static byte[] pngEndMarker = "IEND".getBytes();
    private static byte[] readBuffer = new byte[4096];
    private static int readLength;
    private static byte[] resourceData = new byte[35020];
    private static int resourceLength;
    private static VolumeControl volumeControl;
    private static int keyState;
    private static int screenWidth;
    private static int screenHeight;
    /**
     * MIDP constants: FACE_PROPORTIONAL, STYLE_BOLD, SIZE_SMALL.
     */
    private static Font smallFont = Font.getFont(64, 1, 8);
    private static int textOutlineColor;
    private static int currentFontId = -1;
    private static int lastImageId = -1;
    private static int offsetX = 0;
    private static int initialWidth = MainCanvas.screenWidth;
    private static int cursorX;
    private static int cursorY;
    private static int animationStep;
    private static int menuIndex;
    private static int menuCount;
    private static boolean loadingBoxPending;
    private static int loadingDots;
    private static String[] texts = new String[320];
    private static Graphics graphics;
    private static boolean repaintPending = false;
    private static boolean paintDone;
    private static boolean running;
    private static boolean loading;
    private static boolean ready;
    private static boolean fullRedraw;
    private static GameMidlet midlet;
    private static MainCanvas instance;
    private static int menuSelection;
    private static int menuOffset;
    private static int dialogResult;
    private static int dialogTimer;
    private static int textLineCount;
    private static int maxScroll;
    private static int boxX;
    private static int boxY;
    private static int boxWidth;
    private static int boxHeight;
    private static int textWidth;
    private static int textHeight;
    private static int textId;
    private static int scrollOffset;
    private static boolean overlayVisible;
    private static int messageStart;
    private static int slideStart;
    private static int slideProgress;
    private static int slideMode;
    private static int leftMarkerX;
    private static int rightMarkerX;
    private static int currentPage;
    private static byte[] levelRatings;
    private static int selectedSlot;
    private static int idleSince;
    private static int nextScreen;
    private static int storyPage;
    private static int arrowFrame;
    private static int animFrame;
    private static int shiftedAnimFrame;
    private static boolean highlightMatch;
    private static boolean highlightSwap;
    private static int boardStyle;
    private static int sidePanelFrame;
    private static int frameCount;
    private static int tutorialStep;
    private static boolean tutorialActive;
    private static int hintTime;
    private static int hintSlot;
    private static boolean dialogVisible;
    private static int level;
    private static int screenState;
    private static int clock;

    public final void paint(Graphics g) {
        // This is reset before the early return, so it is cleared on every paint call, including
        // skipped ones.
        currentFontId = -1;
        // Paints not requested through repaintPending draw nothing and leave paintDone unchanged.
        if (!MainCanvas.repaintPending) {
            return;
        }
        MainCanvas.repaintPending = false;
        MainCanvas.graphics = g;
        if (fullRedraw) {
            clipTo(0, 0, screenWidth, screenHeight);
        }
        if (loading) {
            if (loadingBoxPending) {
                // loading text followed by one to three animated dots
                String s = texts[18];
                // Draws one to three dots: loadingDots 0 gives one dot, 4 gives two.
                for (int i = 0; i < 1 + loadingDots % 3; i++) {
                    s = new StringBuffer().append(s).append('.').toString();
                }
                loadingDots++;
                // The width is measured with all three dots, so the box size and text position
                // stay fixed while the dot count changes.
                int textW = stringWidth(0, new StringBuffer().append(texts[18]).append("...").toString());
                // The box is 1.25 times the text width; text 80 px wide gives a 100 px box.
                int boxW = textW + (textW >> 2);
                int fontHeight = smallFont.getHeight();
                // The box is two font heights tall. With screenHeight 320 and font height 16 it
                // spans y 136 to 168, and the text bottom sits at 160.
                int boxTop = (screenHeight >> 1) - (fontHeight >> 1) - fontHeight;
                MainCanvas.graphics.setColor(0);
                // The black shadow, offset 1 px left and 2 px down, is drawn first so the box
                // covers all but its edge.
                MainCanvas.graphics.fillRect((screenWidth >> 1) - (boxW >> 1) - 1, boxTop + 2, boxW, fontHeight << 1);
                MainCanvas.graphics.setColor(7446955);
                MainCanvas.graphics.fillRect((screenWidth >> 1) - (boxW >> 1), boxTop, boxW, fontHeight << 1);
                MainCanvas.graphics.setColor(16777215);
                MainCanvas.graphics.drawRect((screenWidth >> 1) - (boxW >> 1), boxTop, boxW, fontHeight << 1);
                drawString(0, s, (screenWidth >> 1)
                        - (stringWidth(0, new StringBuffer().append(texts[18]).append("...").toString()) >> 1),
                        screenHeight >> 1, 36);
                // Later loading paints go to paintLoading until loadingBoxPending is set again.
                loadingBoxPending = false;
            } else {
                paintLoading();
            }
        } else if (overlayVisible) {
            paintOverlay();
        } else if (!running) {
            paintMenu();
        } else {
            frameCount++;
            if (screenState != 0) {
                if (screenState == 10) {
                    drawEndGame();
                } else if (screenState == 7) {
                    drawPanel();
                } else if (screenState == 6) {
                    // slide offset in pixels, slideProgress is fixed point
                    int slide = slideProgress * (((screenHeight - 31 >> 1) + 80 - ((screenHeight - 31 >> 1) - 50)) / 5) >> 17;
                    // All four pages are laid out one screen width apart. Here the overlay is
                    // drawn after the pages, so it covers them.
                    if (slideMode == 1 && clock >= slideStart && slideStart != -1) {
                        drawGrid(-slide);
                        drawPage(0, (screenWidth >> 1) - slide);
                        drawPage(1, (screenWidth >> 1) - slide + screenWidth);
                        drawPage(2, (screenWidth >> 1) - slide + 2 * screenWidth);
                        drawPage(3, (screenWidth >> 1) - slide + 3 * screenWidth);
                        drawSlideOverlay(-slide);
                    } else if (slideMode == 2 && clock >= slideStart) {
                        if (slideStart != -1) {
                            drawGrid(-slide);
                            drawSlideOverlay(-slide);
                            drawPage(currentPage, (screenWidth >> 1) - slide + currentPage * screenWidth);
                            drawPage(currentPage + 1, (screenWidth >> 1) - slide + (currentPage + 1) * screenWidth);
                            drawSlideArrows(slide);
                        } else {
                            drawGrid(-slide);
                            drawSlideOverlay(-slide);
                            drawPage(currentPage + 1, screenWidth >> 1);
                            drawSlideArrows(slide);
                        }
                    } else {
                        drawGrid(-slide);
                        drawSlideOverlay(-slide);
                        drawPage(currentPage, screenWidth >> 1);
                        drawSlideArrows(slide);
                    }
                    int leftX = leftMarkerX - slide;
                    // Each marker moves an extra eighth of its distance from the centre; 80 px
                    // right of centre gives 10 px more.
                    int leftShift = (leftX - (screenWidth >> 1)) / 8;
                    // Anchor 33 is BOTTOM|HCENTER, and the bottom edge sits one font height above
                    // the screen bottom.
                    drawImage(328, leftX + leftShift, screenHeight - 1 - getFontHeight(1024) + 1, 33, 0);
                    int rightX = rightMarkerX - slide;
                    int rightShift = (rightX - (screenWidth >> 1)) / 8;
                    drawImage(329, rightX + rightShift, screenHeight - 1 - getFontHeight(1024) + 1, 33, 0);
                    drawImage(329, rightX + rightShift + 49 + 1, screenHeight - 1 - getFontHeight(1024) + 1, 33, 0);
                    // Ratings are indexed by level - 2, so level 1 has none. The message lasts
                    // 1800 ms from messageStart.
                    if (level > 1 && clock < messageStart + 1800) {
                        // the rating message blinks during its first 800 ms
                        boolean visible = true;
                        if (clock < messageStart + 800) {
                            int elapsed = clock - messageStart;
                            // The text blinks 200 ms on and 200 ms off for 800 ms, then stays on.
                            visible = elapsed % 400 < 200;
                        }
                        if (visible) {
                            String s;
                            if (levelRatings[level - 2] == 0) {
                                s = texts[144];
                            } else if (levelRatings[level - 2] == 1) {
                                s = texts[143];
                            } else {
                                s = texts[142];
                            }
                            int textW = stringWidth(1025, s);
                            int fontHeight = getFontHeight(1025);
                            int lineY = getLineY(4);
                            // An even height makes the half height used for the text offset exact
                            // inside a frame 1.5 heights tall.
                            if (fontHeight % 2 == 1) {
                                fontHeight++;
                            }
                            drawDialogFrame(screenWidth >> 1, lineY, textW * 5 >> 2, fontHeight * 6 >> 2);
                            MainCanvas.graphics.setColor(1289471);
                            textOutlineColor = 17370;
                            drawString(1025, s, screenWidth >> 1, getLineY(4) - (fontHeight >> 1), 17);
                        }
                    }
                    drawSoftKeys(33, 36);
                } else if (storyPage != -1) {
                    boolean showArrows = false;
                    // Soft keys and scroll arrows are drawn only when no next screen is queued.
                    if (nextScreen == -1) {
                        showArrows = true;
                    }
                    if (storyPage == 0) {
                        // Levels 1-12, 13-24, 25-36 and 37+ each get their own background; the
                        // title text cycles every 12 levels.
                        if (level > 36) {
                            MainCanvas.graphics.setColor(13434676);
                            MainCanvas.graphics.fillRect(0, 0, screenWidth, 100);
                            drawVerticalGradient(0, 100, screenWidth, screenHeight - 100, 13434676, 8577285, 24);
                            drawImage(133, 0, 0, 20, 0);
                            MainCanvas.graphics.setColor(808375);
                            String s = texts[145 + (level - 1) % 12];
                            // Precedence makes this (131 + screenWidth) >> 1, the midpoint between
                            // x = 131 and the right edge; at width 240 it is 185.
                            int textX = 131 + screenWidth >> 1;
                            int textW = stringWidth(0, s);
                            // Keeps the centred title at least 2 px inside the right edge.
                            if (textX + (textW >> 1) > screenWidth - 2) {
                                textX = screenWidth - (textW >> 1) - 2;
                            }
                            drawString(0, s, textX, 25, 17);
                        } else if (level > 24) {
                            drawVerticalGradient(0, 0, screenWidth, screenHeight, 12254767, 5826304, 24);
                            drawImage(131, screenWidth, 0, 24, 0);
                            MainCanvas.graphics.setColor(808375);
                            drawString(0, texts[145 + (level - 1) % 12], screenWidth >> 5, 17, 20);
                        } else if (level > 12) {
                            MainCanvas.graphics.setColor(11926064);
                            MainCanvas.graphics.fillRect(0, 0, screenWidth, screenHeight);
                            drawVerticalGradient(0, 69, screenWidth, screenHeight - 69, 11926064, 14415931, 24);
                            drawImage(132, screenWidth, 0, 24, 0);
                            MainCanvas.graphics.setColor(808375);
                            drawString(0, texts[145 + (level - 1) % 12], screenWidth >> 5, 34, 20);
                        } else {
                            MainCanvas.graphics.setColor(9830185);
                            MainCanvas.graphics.fillRect(0, 0, screenWidth, 103);
                            drawVerticalGradient(0, 103, screenWidth, screenHeight - 103, 9830185, 14415931, 24);
                            MainCanvas.graphics.setColor(6881244);
                            MainCanvas.graphics.fillRect(0, 0, screenWidth, 6);
                            MainCanvas.graphics.setColor(2537522);
                            MainCanvas.graphics.drawLine(0, 6, screenWidth, 6);
                            drawImage(134, 0, 0, 20, 0);
                            drawImage(135, 101, 0, 20, 0);
                            MainCanvas.graphics.setColor(808375);
                            String s = texts[145 + (level - 1) % 12];
                            // This is (101 + screenWidth) >> 1; at width 240 it is 170.
                            int textX = 101 + screenWidth >> 1;
                            int textW = stringWidth(0, s);
                            if (textX + (textW >> 1) > screenWidth - 2) {
                                textX = screenWidth - (textW >> 1) - 2;
                            }
                            drawString(0, s, textX, 34, 17);
                        }
                    } else {
                        drawBackground();
                    }
                    MainCanvas.graphics.setColor(808375);
                    drawText(textId, textWidth, textHeight, scrollOffset);
                    if (showArrows) {
                        drawSoftKeys(33, 36);
                        boolean canScrollUp = false;
                        if (scrollOffset > 0) {
                            canScrollUp = true;
                        }
                        boolean canScrollDown = false;
                        if (scrollOffset < maxScroll) {
                            canScrollDown = true;
                        }
                        drawScrollArrows(canScrollUp, canScrollDown);
                    }
                } else {
                    // The highlight flags are cleared every frame before the board is drawn.
                    highlightSwap = false;
                    highlightMatch = false;
                    arrowFrame = 0;
                    // after 10 s without input the hint arrow starts to bob
                    int idle = clock - idleSince;
                    // arrowFrame steps through -1, 0, 1, 0, each value held for 350 ms, on a 1400
                    // ms cycle.
                    if (idle >= 10000) {
                        int phase = idle % 1400;
                        if (phase >= 700) {
                            arrowFrame = 1 - (phase % 700 << 1) / 700;
                        } else {
                            arrowFrame = (phase << 1) / 700 - 1;
                        }
                    }
                    // clock % 4000 maps to frames 0..23, about 167 ms each; the shifted frame runs
                    // a quarter cycle (6 frames) ahead.
                    animFrame = 12 * (clock % 4000) / 2000;
                    shiftedAnimFrame = (animFrame + 6) % 24;
                    drawBoardBackground();
                    drawBoard();
                    drawBoardEffects();
                    // With row height 26 and column width 198 / 5 = 39, this reduces to
                    // screenHeight - 71 > ((screenHeight - 31) >> 1) + 67, or (screenWidth >> 1) -
                    // 86 > 41. At 240x320 the first half is 249 > 211.
                    if (boardStyle == 0 && (screenHeight - 31 - 40 > (screenHeight - 31 >> 1) - 50
                            + 5 * (((screenHeight - 31 >> 1) + 80 - ((screenHeight - 31 >> 1) - 50)) / 5)
                            - (((screenHeight - 31 >> 1) + 80 - ((screenHeight - 31 >> 1) - 50)) / 5 >> 1)
                            || 41 < (screenWidth >> 1) - 97 + 30
                                    - (((screenWidth >> 1) + 88 + 13 - ((screenWidth >> 1) - 97)) / 5 >> 1))) {
                        drawImage(346, 0, screenHeight - 31, 36, 0);
                    }
                    int panelX = (screenWidth >> 1) + 75 + getFrameWidth(sidePanelFrame);
                    if (boardStyle == 2) {
                        panelX -= 6;
                    }
                    if (boardStyle == 3) {
                        panelX -= 7;
                    }
                    // The left strip mirrors the right margin. The edge band is (margin / 8) * 2,
                    // so a 40 px margin gives 10 px.
                    int margin = screenWidth - panelX;
                    if (margin > 0) {
                        drawHorizontalGradient(panelX, 0, margin, screenHeight, 11534304, 1866838, margin);
                        drawHorizontalGradient(0, 0, margin, screenHeight, 1866838, 11534304, margin);
                        int edge = margin / 8 << 1;
                        drawHorizontalGradient(panelX, 0, edge, screenHeight, 11534304, 1866838, margin);
                        drawHorizontalGradient(margin - edge, 0, edge, screenHeight, 1866838, 11534304, margin);
                    }
                    drawSidePanel();
                    drawPieces();
                    // The cursor is hidden while a tutorial dialog is open.
                    if (!tutorialActive || !dialogVisible) {
                        drawCursor();
                    }
                    if (tutorialActive) {
                        if (dialogVisible) {
                            drawDialogFrame(boxX + (boxWidth >> 1), boxY + (boxHeight >> 1), boxWidth, boxHeight);
                            MainCanvas.graphics.setColor(344972);
                            drawText(textId, textWidth, textHeight, scrollOffset);
                        }
                        drawImage(126, screenWidth - (screenWidth >> 6), screenHeight - 4, 40, 0);
                        // tutorial steps that point at a board slot
                        boolean showHint = false;
                        if (tutorialStep == 1 || tutorialStep == 5 || tutorialStep == 9 || tutorialStep == 10
                                || tutorialStep == 15 || tutorialStep == 19 || tutorialStep > 24) {
                            showHint = true;
                        }
                        // The hint appears only after hintTime and only until the hinted slot is
                        // selected.
                        if (showHint && !dialogVisible && clock > hintTime && hintSlot != selectedSlot) {
                            int column = slotColumn(hintSlot);
                            int row = slotRow(hintSlot);
                            // Column width is 39 px and row height 26 px on every screen size. Row
                            // 0, column 0 on a 240 px wide screen gives 23 + 39 = 62.
                            int hintX = (screenWidth >> 1) - 97 + row * 6 + row * (column + 1) / 2
                                    + (column + 1) * (((screenWidth >> 1) + 88 + 13 - ((screenWidth >> 1) - 97)) / 5);
                            int hintY = (screenHeight - 31 >> 1) - 50
                                    + row * (((screenHeight - 31 >> 1) + 80 - ((screenHeight - 31 >> 1) - 50)) / 5);
                            // Anchor 36 is BOTTOM|LEFT, so clamping the left edge keeps the 24 px
                            // hint image fully on screen.
                            if (hintX + 24 > screenWidth) {
                                hintX = screenWidth - 24;
                            }
                            drawImage(128, hintX, hintY, 36, 0);
                        }
                        if (dialogVisible) {
                            boolean canScrollUp = false;
                            if (scrollOffset > 0) {
                                canScrollUp = true;
                            }
                            boolean canScrollDown = false;
                            if (scrollOffset < maxScroll) {
                                canScrollDown = true;
                            }
                            drawScrollArrows(canScrollUp, canScrollDown);
                            drawSoftKeys(35, -1);
                        }
                    }
                    // Clearing fullRedraw here means the soft-key redraw below runs only for the
                    // other in-game screens.
                    fullRedraw = false;
                }
            }
            // After a full-screen clip, the right soft key is drawn once and the flag is consumed.
            if (fullRedraw) {
                fullRedraw = false;
                drawSoftKeys(-1, 36);
            }
        }
        // Set for every branch that drew, including loading and overlay; syncFrame spins on this
        // flag.
        MainCanvas.paintDone = true;
    }

    // Shows the loading screen and waits until it has been painted.
    private static void syncFrame() {
        // If a paint is still outstanding, no loading frame is forced.
        if (!paintDone) {
            return;
        }
        ready = false;
        loading = true;
        // With loading set, this repaint takes the loading branch of paint.
        instance.requestRepaint();
        do {
            try {
                Thread.yield();
            } catch (Exception e) {}
        } while (!paintDone);
        loading = false;
        // The next paint clips to the whole screen and redraws the soft keys.
        fullRedraw = true;
    }

    // platformRequest returns true when the MIDlet has to exit before the request is served.
    private static boolean openUrl(String s) {
        try {
            if (midlet.platformRequest(s)) {
                quit();
            }
            // This returns true even when quit is called; it returns false only if platformRequest
            // throws.
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
