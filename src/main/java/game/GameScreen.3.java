package game;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

// Game canvas: painting of the loading box, the name entry, the menus and the game screens.
public final class GameScreen extends GameCanvas implements Runnable {
    private static short[][] levelData;
    private static boolean paused = false;
    private static int[] scores;
    private static int tick = 0;
    private static int screenWidth;
    private static int screenHeight;
    private static Font largeFont = Font.getFont(64, 1, 8);
    private static Font font = Font.getFont(0, 0, 8);
    private static int lastKey = -1;
    private static int clipY = 0;
    private static int initialWidth = screenWidth;
    private static int offsetX2;
    private static int accumulated;
    private static boolean blinkOn;
    private static int fpsTimer;
    private static int timer;
    private static int startTime;
    private static byte[] settings;
    private static byte[] dataBuffer;
    private static boolean dirty2;
    private static int count;
    private static String[] strings = new String[204];
    private static int delayCounter = 0;
    private static Graphics graphics2;
    private static Graphics backBuffer;
    private static boolean drawingActive = false;
    private static boolean exiting;
    private static boolean inGame;
    private static boolean flagE;
    private static boolean active;
    private static boolean backgroundDirty;
    private static MainMidlet midlet;
    private static GameScreen instance;
    private static int cellWidth;
    private static int camera;
    private static int animFrame;
    private static int animSpeed;
    private static int itemCount;
    private static int lastState;
    private static String hintText;
    private static int boxX;
    private static int boxY;
    private static int boxW;
    private static int boxH;
    private static int barY;
    private static int barW;
    private static int alignMode;
    private static int currentLine;
    private static String editText;
    private static int editPosition;
    private static String caption;
    private static boolean flagP;
    private static int clock;
    private static int offsetGX;
    private static int alpha;
    private static int offsetGZ;
    private static int argB;
    private static int argC;
    private static int levelBase;
    private static int lastWidth;
    private static int lastHeight;

    /**
     * Paint runs only when drawingActive was set beforehand; it clears the flag, so each request
     * yields at most one drawn frame, and sets exiting at the end so pauseGame can tell the frame
     * finished.
     */
    public final void paint(Graphics graphics) {
        GameScreen.lastKey = -1;
        if (!drawingActive) {
            return;
        }
        // Cleared before drawing, so a repaint the platform issues on its own during or after this
        // frame draws nothing.
        drawingActive = false;
        GameScreen.graphics2 = graphics;
        // Both graphics fields point at the platform's Graphics for this frame; the draw helpers
        // use graphics2.
        backBuffer = graphics;
        // After the loading box was shown, the clip is widened back to the full screen before
        // anything else is drawn.
        if (backgroundDirty) {
            setClip(0, 0, screenWidth, screenHeight);
        }
        if (flagE) {
            // dirty2 selects one loading-box frame; otherwise the intro is drawn instead.
            if (dirty2) {
                String text = strings[18];
                // Appends 1 to 3 dots, cycling with count: count 0 gives one dot, 1 gives two, 2
                // gives three, 3 gives one again.
                for (int dots = 0; dots < 1 + count % 3; dots++) {
                    text = new StringBuffer().append(text).append('.').toString();
                }
                count++;
                // Width is measured with three dots, the longest form, so the box and text start
                // do not move as the dots change.
                int boxWidth = measureText(0, new StringBuffer()
                        .append(strings[18])
                        .append("...")
                        .toString());
                // Adds a quarter of the width as margin, for example 80 becomes 100.
                boxWidth += boxWidth >> 2;
                int height = largeFont.getHeight();
                // Box top sits one and a half line heights above the centre, so the two-line-high
                // box straddles the middle of the screen.
                int boxY = (screenHeight >> 1)
                        - (height >> 1)
                        - height;
                graphics2.setColor(0);
                // Black copy shifted one pixel left and two down acts as a drop shadow under the
                // grey box.
                graphics2.fillRect((screenWidth >> 1)
                        - (boxWidth >> 1)
                        - 1,
                        boxY + 2, boxWidth, height << 1);
                graphics2.setColor(7829367);
                graphics2.fillRect((screenWidth >> 1) - (boxWidth >> 1),
                        boxY, boxWidth, height << 1);
                graphics2.setColor(16777215);
                graphics2.drawRect((screenWidth >> 1)
                        - (boxWidth >> 1),
                        boxY, boxWidth, height << 1);
                // Text x is the left edge of the three-dot string centred on screen, so the label
                // stays put while dots are added to the right.
                drawText(0, text,
                        (screenWidth >> 1)
                                - (measureText(0, new StringBuffer().append(strings[18])
                                        .append("...")
                                        .toString())
                                        >> 1),
                        screenHeight >> 1, 36);
                dirty2 = false;
            } else {
                drawIntro();
            }
        } else if (flagP) {
            if (backgroundDirty) {
                drawTopBackdrop();
            }
            int pad = 0,
                    lineH = 0 + getFontHeight(0),
                    height2 = lineH + getFontHeight(0);
            // Box height is two font lines plus 12 pixels of padding.
            height2 += 12;
            int top = (screenHeight - height2) / 2;
            measureText(0, caption);
            String text = editText;
            int textW = measureText(0, text);
            int boxTop = top, width = screenWidth, boxHeight = height2, frameAlpha = 4;
            // Grows the frame 9 pixels on each side vertically; the later inset by 9 in the popup
            // case matches this border.
            boxTop -= 9;
            boxHeight += 18;
            width -= 8;
            // The box is never shorter than a quarter of the screen; when enlarged it is
            // re-centred.
            if ((screenHeight / 4) > boxHeight) {
                boxHeight = screenHeight / 4;
                boxTop = (screenHeight - boxHeight) / 2;
            }
            // Only a negative width change could trigger this; then the frame starts at x 0 and
            // fills the full width.
            if (width > screenWidth) {
                width = screenWidth;
                frameAlpha = 0;
            }
            drawFrame(26, frameAlpha, boxTop, width, boxHeight, 4341354);
            // Title sits halfway between the screen top and 42 pixels above the edit box; the
            // number line follows 23 pixels lower.
            int titleX, titleY = (titleX = top - 42) / 2;
            graphics2.setColor(16777215);
            drawText(1024, strings[36], screenWidth >> 1, titleY, 17);
            titleY += 23;
            drawText(new StringBuffer(":")
                    .append(formatNumber(levelBase))
                    .toString(), screenWidth >> 1, titleY, 17);
            top += 4;
            graphics2.setColor(14933653);
            drawText(0, caption, screenWidth >> 1, top, 17);
            int textY = top + (4 + getFontHeight(0));
            drawText(0, text, screenWidth >> 1, textY, 17);
            // Cursor underscore is drawn at the right end of the centred edit text and shows only
            // on blink frames.
            if (blinkOn) {
                drawText(0, "_", (screenWidth >> 1) + (textW / 2), textY, 0);
            }
            drawLabels(editPosition, 24);
        } else if (!inGame) {
            drawScreen();
        } else {
            // Layout is recomputed only when the screen size changes, for example after a
            // rotation.
            if (screenWidth != lastWidth || screenHeight != lastHeight) {
                lastWidth = screenWidth;
                lastHeight = screenHeight;
                layoutScreen();
            }
            // The state on top of the undo stack picks the screen; cursor -1 values stay if no
            // case sets them.
            int cursorX = -1, cursorY = -1, state = peekUndo();
            switch (state) {
            default:
                break;
            case 1: {
                drawTopBackdrop();
                byte setting;
                // settings[4] is taken as 1-based and split into groups of ten: 1 gives page 1
                // slot 1, 10 gives page 1 slot 10, 11 gives page 2 slot 1.
                int page = ((setting = settings[4]) - 1) / 10 + 1,
                        slot = ((setting - 1) % 10) + 1;
                String pageText = replacePlaceholder(strings[108], new StringBuffer().append(page).toString(), 1);
                // Slot 10, the last in a group, uses a separate string instead of the numbered
                // one.
                String slotText = slot > 9 ? strings[110]
                        : replacePlaceholder(strings[109], new StringBuffer().append(slot).toString(), 1);
                drawTopBackdrop();
                int panelY = ((screenHeight - 57) >> 1) - (screenHeight >> 5);
                drawFrame(26, screenWidth >> 5, panelY - 15, screenWidth - (screenWidth >> 4),
                        57 + (screenHeight >> 5) + 30, 4341354);
                drawImage(148, screenWidth >> 1, panelY, 33, 0);
                graphics2.setColor(14933653);
                drawText(1024, strings[107], screenWidth >> 1, panelY, 17);
                int lineY = panelY + (19 + (screenHeight >> 5));
                drawText(1024, pageText, screenWidth >> 1, lineY, 17);
                lineY += 19;
                drawText(1024, slotText, screenWidth >> 1, lineY, 17);
                measureText(0, pageText);
                measureText(0, slotText);
                boolean canPrev = false;
                if (setting > 1)
                    canPrev = true;
                boolean canNext = false;
                // Next arrow shows only while settings[4] is below the limit in settings[3].
                if (setting < settings[3])
                    canNext = true;
                drawArrows2(canPrev, canNext);
                cursorX = 31;
                cursorY = 5;
                break;
            }
            case 12: {
                fillGradientBar(0, 0, screenWidth, screenHeight, 527136, 5463967, 256);
                byte setting0;
                // alpha runs in 12-bit fixed point; at 4096 the box sits at the right edge, at 0
                // it is inset by a quarter of the width plus 50.
                drawNumberBox(setting0 = settings[4], screenWidth - (((4096 - alpha) * ((screenWidth * 25 / 100) + 50)) >> 12),
                        true, false);
                int gap = 0, shift = ((offsetGX * 100) >> 12);
                drawImage(162, screenWidth - shift, 0, 0, 0);
                int sub;
                String text;
                // sub 9 marks the tenth entry of a group of ten; it gets a group-specific heading
                // from strings 194 onward and the red framed label.
                if ((sub = ((setting0 - 1) % 10)) >= 9)
                    text = strings[194 + ((setting0 - 1) / 10)];
                else
                    text = strings[190];
                drawHeading(text, 9);
                if (sub >= 9) {
                    int unit = ((screenWidth + screenHeight) >> 6),
                            lblWidth,
                            fontSize = pickFontSize(strings[191], screenWidth - (unit << 2));
                    lblWidth = measureText(fontSize, strings[191]);
                    int fontH = getFontHeight(fontSize),
                            baseY = (screenHeight >> 1) - ((unit * 3) / 2);
                    graphics2.setColor(0xff0000);
                    drawText(fontSize, strings[191], screenWidth >> 1, baseY, 17);
                    // Corner brackets around the label, open in the middle of each side
                    int rowY = (offsetGZ >> 12) + ((unit * 3) / 2),
                            boxW2 = lblWidth + (rowY << 1),
                            boxH2 = fontH + (rowY << 1),
                            left = (screenWidth >> 1) - (boxW2 >> 1),
                            thick = unit, frameH = boxH2, frameW = boxW2,
                            top2 = baseY - rowY, left2 = left, cornerGap = frameH / 5, halfW = frameW >> 1;
                    // Each side is split into two bars leaving a gap of cornerGap on both sides of
                    // its middle.
                    graphics2.fillRect(left2, top2, halfW - cornerGap, thick);
                    graphics2.fillRect(left2 + halfW + cornerGap, top2, halfW - cornerGap, thick);
                    graphics2.fillRect(left2, top2 + frameH - thick, halfW - cornerGap, thick);
                    graphics2.fillRect(left2 + halfW + cornerGap, top2 + frameH - thick, halfW - cornerGap, thick);
                    int halfH = frameH >> 1;
                    graphics2.fillRect(left2, top2, thick, halfH - cornerGap);
                    graphics2.fillRect(left2, top2 + halfH + cornerGap, thick, halfH - cornerGap);
                    graphics2.fillRect(left2 + frameW - thick, top2, thick, halfH - cornerGap);
                    graphics2.fillRect(left2 + frameW - thick, top2 + halfH + cornerGap, thick,
                            halfH - cornerGap);
                }
                cursorX = 31;
                cursorY = 34;
                break;
            }
            case 3:
            case 14: {
                drawBottomBand();
                drawBottomBand();
                graphics2.setColor(14933653);
                int textTop = 4;
                // A negative argB or argC means no title or no image; the title pushes the image
                // down 25 pixels.
                if (argB >= 0) {
                    drawText(1025, strings[argB], screenWidth >> 1, 4, 17);
                    textTop += 25;
                }
                if (argC >= 0) {
                    drawImage(argC, screenWidth >> 1, textTop, 17, 0);
                    getImageHeight(argC);
                }
                drawLines(alignMode, barY, barW, currentLine);
                boolean canPrev = false;
                if (currentLine > 0)
                    canPrev = true;
                boolean canNext = false;
                // Next arrow shows only while lines remain after currentLine; with itemCount 0 it
                // never shows.
                if (currentLine < itemCount - 1)
                    canNext = true;
                drawArrows(canPrev, canNext);
                cursorX = 31;
                // State 14 keeps cursorY at -1.
                if (state != 14)
                    cursorY = 34;
                break;
            }
            case 21:
                drawScrollingBackground(clock);
                drawLogo();
                drawHeading(strings[192], 9);
                cursorX = 31;
                cursorY = 34;
                break;
            case 20:
                drawScrollingBackground(0);
                drawLogo();
                drawSidePanel();
                cursorX = 31;
                cursorY = 34;
                break;
            case 18:
                drawBottomBand();
                drawLogo();
                drawSidePanel();
                cursorX = 31;
                cursorY = 34;
                break;
            case 22:
            case 24:
                drawTopBackdrop();
                drawLogo();
                drawSidePanel();
                cursorX = 31;
                cursorY = 34;
                break;
            case 23:
                drawTopBackdrop();
                drawImage(211, screenWidth >> 1, screenHeight >> 1, 3, 0);
                drawSparkles((screenWidth - 114) >> 1, (screenHeight - 105) >> 1, 114, 105, 22, clock, 0x100000, 0, 0);
                drawLogo();
                drawHeading(strings[193], 9);
                cursorX = 31;
                cursorY = 34;
                break;
            case 5:
                cursorX = 129;
                cursorY = -2;
                render();
                break;
            case 6:
            case 7:
                render();
                cursorY = -2;
                break;
            case 10:
                drawHud(true);
                drawLogo();
                drawSidePanel();
                cursorX = 31;
                cursorY = 34;
                break;
            case 11:
                drawHud(false);
                drawLogo();
                drawSidePanel();
                cursorX = 31;
                cursorY = 34;
                break;
            case 8:
            case 9: {
                render();
                int bx = boxX, by = boxY, bw = boxW, bh = boxH;
                // Popup grows over the first 250 clock units from 18 by 18 to full size around its
                // centre; at clock 125 a 118-wide box is 68 wide.
                if (clock < 250) {
                    int cx = bx + (bw / 2);
                    bw = 18 + ((clock * (bw - 18)) / 250);
                    bx = cx - (bw / 2);
                    int cy = by + (bh / 2);
                    bh = 18 + ((clock * (bh - 18)) / 250);
                    by = cy - (bh / 2);
                }
                drawFrame(26, bx, by, bw, bh, 4341354);
                // Text is drawn only once fully open, clipped 9 pixels inside the frame, then the
                // clip is reset for later drawing.
                if (clock >= 250) {
                    bx += 9;
                    by += 9;
                    bw -= 18;
                    bh -= 18;
                    setClip(bx, by, bw, bh);
                    graphics2.setColor(14933653);
                    drawLines(alignMode, barY, barW, currentLine);
                    setClip(0, 0, screenWidth, screenHeight);
                }
                boolean canPrev = false;
                if (currentLine > 0)
                    canPrev = true;
                boolean canNext = false;
                if (currentLine < itemCount - 1)
                    canNext = true;
                drawArrows(canPrev, canNext);
                cursorX = 31;
                cursorY = 34;
                break;
            }
            }
            setCursor(cursorX, cursorY);
        }
        exiting = true;
    }

    // Shows the loading box and waits for the paint to finish.
    private static void pauseGame() {
        // Does nothing unless the last paint has finished, so no second wait starts while a frame
        // is pending.
        if (!exiting) {
            return;
        }
        active = false;
        flagE = true;
        GameScreen.instance.refresh();
        // Busy-waits with yields until paint sets exiting again; if paint never runs with
        // drawingActive set, this loop does not end.
        do {
            try {
                Thread.yield();
            } catch (Exception e) {
            }
        } while (!exiting);
        flagE = false;
        // Forces the next paint to reset the clip and redraw the backdrop over the loading box.
        backgroundDirty = true;
    }

    private static boolean openLink(String url) {
        try {
            // When platformRequest returns true the midlet quits first; any exception yields
            // false.
            if (midlet.platformRequest(url))
                quitMidlet();
            return true;
        } catch (Exception e) {
        }
        return false;
    }
}
