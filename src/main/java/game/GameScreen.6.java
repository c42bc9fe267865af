package game;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    private static short[][] shortTables;

    private static boolean useSoftKeys = false;

    private static byte[] dataBytes;

    // Canvas size
    private static int screenWidth;
    private static int screenHeight;

    // Fonts
    private static Font boldFont = Font.getFont(64, 1, 0);

    private static Font boldFont2 = Font.getFont(64, 1, 16);

    private static Font font = Font.getFont(0, 0, 8);

    private static int lastKey = -1;

    private static int clipY = 0;

    private static int initialWidth = GameScreen.screenWidth;

    private static int cursorX2;

    private static int cursorY;

    private static int[] digitBuffer = new int[4];

    private static boolean dirty2;

    private static String[] strings = new String[204];

    private static boolean[] flags3 = new boolean[20];

    private static Graphics graphics2;

    private static boolean flagC;

    private static boolean inGame;

    private static int[] counts = new int[5];

    private static int currentState;

    private static int lastIndex;

    private static int[] highScores;

    private static String[] clockLabels;

    // Last laid out text
    private static String currentText;

    // Text runs: six shorts per word (start, length, x, y, width, height); a negative entry switches font or color
    private static short[] textRuns = new short[1200];

    // Top y of every laid out line
    private static short[] heights = new short[200];

    // Image runs: four shorts per image (id, x, y, height)
    private static short[] imageRuns = new short[80];

    private static int runCount;

    private static int glyphCount;

    private static int itemCount;

    private static int lineCount;

    private static int lastState;

    private static int layoutHeight;

    private static int layoutMode;

    private static int anchorX;

    private static int pageCount;

    private static int linesPerPage;

    private static int maxLineIndex;

    private static int anchorY;

    private static int slotAa;

    private static int slotAb;

    private static String hintText;

    private static boolean flagN;

    private static int boxX;

    private static int boxY;

    private static int boxW;

    private static int boxH;

    private static int barY;

    private static int barW;

    private static int maxLineWidth;

    private static int alignMode;

    private static int currentLine;

    private static boolean flagO;

    private static byte[] auxBytes;

    private static int countUpTime;

    private static int countUpStart;

    private static int countUpEnd;

    private static void reloadScores() {
        int effect = lastIndex;
        for (int audio = 0; audio < 1; audio++) {
            resetHighScores(0);
        }
        lastIndex = effect;
    }

    // Create default high scores
    private static void resetHighScores(int id) {
        if (highScores == null) {
            highScores = new int[50];
            clockLabels = new String[20];
        }
        lastIndex = id;
        for (int i = 0; i < 10; i++) {
            highScores[i + 10] = i + 1;
            highScores[i] = i < 4 ? (1000000 - i * 200000) : (400000 - (i - 3) * 50000);
            highScores[i + 20] = 0;
            clockLabels[i] = "AAA";
            highScores[i + 40] = 0;
            highScores[i + 30] = (int) (System.currentTimeMillis() / 1000);
            clockLabels[i + 10] = "";
        }
        saveScores();
    }

    private static void clearHighScores() {
        if (highScores != null) {
            for (int x = 0; x < 20; x++) {
                clockLabels[x] = null;
            }
            highScores = null;
            clockLabels = null;
        }
    }

    private static String formatHighScores(int id) {
        if (lastIndex != id) {
            loadScores(id);
        }
        StringBuffer sbf = new StringBuffer();
        for (int i = 0; i < 10; i++) {
            sbf.append((char) 20).append(highScores[i + 10]).append(' ').append(clockLabels[i]).append((char) 21).append(highScores[i]);
        }
        return sbf.toString();
    }

    private static void layoutText(int fontIdx, String text, int w, int h, boolean keepCursor) {
        GameScreen.wrapLines(-1, fontIdx, text, w - 2, h, keepCursor, true);
        pageCount = h / getFontHeight(fontIdx);
        if (pageCount < 1) {
            pageCount = 1;
        }
        linesPerPage = 1;
        for (int i = 1; i < lineCount; i++) {
            if ((heights[i] - heights[currentLine]) >= lastState) {
                currentLine = i - 1;
                linesPerPage++;
            }
        }
        maxLineIndex = itemCount - 1;
    }

    private static void wrapLines(int xOffset, int fontIdx, String text, int w, int h, boolean keepCursor, boolean forceBreak) {
        currentLine = 0;
        lineCount = 0;
        int startTime = (int) System.currentTimeMillis();
        flagO = false;
        if (keepCursor) {
            anchorX = xOffset;
            anchorY = fontIdx;
            slotAa = w;
            slotAb = h;
            hintText = text;
            flagN = forceBreak;
        }
        layoutMode = xOffset;
        currentText = null;
        currentText = text;
        lastState = h;
        runCount = 0;
        itemCount = 0;
        maxLineWidth = 0;

        int runPos = 0;
        int pos = 0;
        int itemX = 0;
        int lineY = 0;
        int fontHeight = getFontHeight(fontIdx);
        int spaceWidth = measureText(fontIdx, " ");
        int lineHeight = 0;
        // 0 = left, 1 = right, 2 = centered
        int align = forceBreak ? 2 : 0;
        heights[0] = 0;
        int lineNo = 1;
        int curX = 0;
        int rightEdge = w;
        int imagePos = 0;
        int paraLeft = 0;
        int paraRight = rightEdge;
        int imageBottom = -1;
        int vAlignImage = 0;
        int hAlignImage = 0;
        int wordWidth = 0;
        int vAlignRun = 0;
        boolean alignChanged = false;
        int hAlignRun = 0;
        int lineStartX = 0;
        int lineEndX = 0;
        int nextAlign = align;
        int alen = text.length();
        // Each character is consumed once; tag cases advance pos past their argument, and a word
        // or image that must move to the next line resets pos so the same input is read again
        // after the break.
        while (pos < alen) {
            // Keep the screen alive while a long text is laid out
            if ((!flagC || !inGame && flagC) && (int) (System.currentTimeMillis() - startTime) > 250) {
                dirty2 = true;
                pauseGame();
                startTime = (int) System.currentTimeMillis();
            }
            char achar = text.charAt(pos);
            pos++;
            boolean softBreak = false;
            switch (achar) {
                // A newline ends the line; if a block image is still beside the text, lineY is
                // first pushed so the next line starts below the image bottom.
                case 10:
                    if (lineY < imageBottom - lineHeight) {
                        lineY = imageBottom - lineHeight;
                    }
                    imageBottom = -1;
                    softBreak = true;
                    break;
                case 19:
                case 25:
                case 27:
                case 28: {
                    // Tag with a decimal argument terminated by ':'
                    int tagStart = pos - 1;
                    int value = 0;
                    // The argument is parsed digit by digit up to ':' with no bound check, so a
                    // tag must always have a terminating ':' or charAt throws.
                    while (text.charAt(pos) != ':') {
                        value = value * 10 + (text.charAt(pos) - '0');
                        pos++;
                    }
                    pos++;
                    if (achar != 25 && achar != 28) {
                        if (achar == 27) {
                            // Color runs are stored below -16383 so drawLines can tell them apart
                            // from font runs; value 2 becomes -16386, which decodes back to color
                            // index 2.
                            textRuns[runPos++] = (short) -(value + 1 + 16383);
                            break;
                        }
                        // Font runs store -(value + 1), so font 0 is -1 and never collides with a
                        // text run start, which is always 0 or more.
                        textRuns[runPos++] = (short) -(value + 1);
                        fontIdx = pageSize(value);
                        spaceWidth = measureText(fontIdx, " ");
                        fontHeight = getFontHeight(fontIdx);
                        // A font change at the very start of a line resets the line height to the
                        // new font; later in the line the tallest item wins.
                        if (curX == lineStartX) {
                            lineHeight = fontHeight;
                        }
                        break;
                    }
                    // Image size: width in the high 16 bits, height in the low 16 bits
                    int size = value == 1 ? 8257587
                            : value == 2 ? 6291532
                            : value == 3 ? 8323150
                            : value == 4 ? 4980787
                            : value == 5 ? 8257587
                            : value == 6 ? 8257598
                            : value == 7 ? 4980787
                            : value >= 10 && value <= 15 ? getImageWidth(value + 14 - 10) << 16 | getImageHeight(value + 14 - 10) + 9
                            : value == 21 ? 1966110
                            : value == 22 ? 2359332
                            : value == 23 ? 2359332
                            : value == 24 ? 2228258
                            : value == 25 ? 2097184
                            : value == 26 ? 2359332
                            : value >= 30 && value <= 33 ? getImageWidth(57 + (value - 30)) << 16 | getImageHeight(57 + (value - 30))
                            : value >= 100 && value <= 124 ? getImageWidth(value + 32 - 100) << 16 | getImageHeight(value + 32 - 100)
                            : value >= 200 && value <= 209 ? 786469
                            : value == 210 ? 393235 : value == 211 ? 786451 : value == 300 ? 8650789 : 0;
                    // The upper half is the width, the lower half the height; 8257587 splits into
                    // width 126 and height 51.
                    int n = size >> 16 & ((1 << 16) - 1);
                    int m = size & ((1 << 16) - 1);
                    if (achar == 25) {
                        // Inline image
                        itemX = curX;
                        // An inline image that overflows goes to the next line by rewinding to its
                        // tag, but only when it could fit in an empty line; a wider image stays to
                        // avoid breaking forever.
                        if ((curX += n) > rightEdge && w >= n) {
                            pos = tagStart;
                            softBreak = true;
                            break;
                        }
                        imageRuns[imagePos++] = (short) value;
                        imageRuns[imagePos++] = (short) itemX;
                        imageRuns[imagePos++] = (short) lineY;
                        imageRuns[imagePos++] = (short) m;
                        if (lineHeight < m) {
                            lineHeight = m;
                        }
                        lineEndX = curX;
                        if (pos == alen) {
                            softBreak = true;
                        }
                        break;
                    }
                    // Block image, text flows beside it
                    if (curX == 0) {
                        switch (align) {
                            case 0:
                                itemX = 0;
                                // Left aligned: the text of following lines starts right of the
                                // image until lineY passes imageBottom.
                                paraLeft = n;
                                curx(n);
                                curX = n;
                                break;
                            case 1: {
                                int left = w - n;
                                itemX = left;
                                // Right aligned: the image sits at the right edge and the text is
                                // narrowed to end before it.
                                paraRight = left;
                                rightEdge = left;
                                break;
                            }
                            case 2:
                                itemX = (w - n) / 2;
                                lineHeight = m;
                                softBreak = true;
                                // Centered: the image takes whole lines, and one extra entry per
                                // font line is added to heights so scrolling steps through the
                                // image height.
                                for (int i2 = fontHeight; i2 < m; i2 += fontHeight) {
                                    heights[lineNo] = (short) (lineY + i2);
                                    lineNo++;
                                }
                                break;
                            default:
                                break;
                        }
                        lineStartX = curX;
                        // The 2 pixels keep the next text line from touching the image bottom.
                        imageBottom = lineY + m + 2;
                        imageRuns[imagePos++] = (short) value;
                        imageRuns[imagePos++] = (short) itemX;
                        imageRuns[imagePos++] = (short) lineY;
                        imageRuns[imagePos++] = (short) m;
                        // The image is already in place, so the alignment passes must start after
                        // it and not move it again.
                        vAlignImage = imagePos;
                        hAlignImage = imagePos;
                        break;
                    }
                    softBreak = true;
                    pos = tagStart;
                    break;
                }
                case 20:
                case 21:
                case 22:
                    alignChanged = true;
                    // Codes 20, 21 and 22 map to align 0, 1 and 2.
                    nextAlign = achar - 20;
                    // Inside centered layouts, going from right back to left alignment with text
                    // already on the line forces a new line.
                    if (forceBreak && align == 1 && nextAlign == 0 && curX > lineStartX) {
                        softBreak = true;
                    }

                    // Leaving centered alignment with text on the line also ends the line, since
                    // centered text cannot share it.
                    if (align == 2 && nextAlign != 2 && curX > lineStartX) {
                        softBreak = true;
                    }

                    break;
                case 32:
                    // A space at the line start is dropped; a run of spaces counts as one space
                    // width.
                    if (curX > lineStartX) {
                        curX += spaceWidth;
                    }

                    while (pos < alen && text.charAt(pos) == ' ') {
                        ++pos;
                    }

                    break;
                default: {
                    pos--;
                    int j = pos;
                    int lastFit = -1;
                    int avaliable = rightEdge - curX;
                    boolean endAfterWord = false;
                    int paraWidth = paraRight - paraLeft;
                    // The loop reaches pos == alen with k = -1 so the last word is measured like
                    // any other delimited word.
                    for (; pos <= alen; pos++) {
                        int k = pos == alen ? -1 : (int) text.charAt(pos);
                        if (k == 32 || k == 10 || k == 9 || (k >= 19 && k <= 28) || k == -1) {
                            int strWidth = measureText(fontIdx, text.substring(j, pos));
                            if (strWidth > avaliable) {
                                // Several words fit: stop at the last delimiter that still fit and
                                // keep the rest for the next item.
                                if (lastFit >= 0) {
                                    pos = lastFit;
                                    // When the overflowing word would fit on a full width line,
                                    // the line is ended right after this item.
                                    if (k == 32 && strWidth - wordWidth < paraWidth) {
                                        endAfterWord = true;
                                    }
                                    break;
                                }

                                // A word that fits an empty line but not the remaining space moves
                                // to the next line unchanged.
                                if (avaliable < paraWidth && strWidth < paraWidth) {
                                    pos = j;
                                    softBreak = true;
                                    break;
                                }

                                // The word is wider than the line: split it where it stops fitting
                                pos = j + 1;
                                int partWidth = measureText(fontIdx, text.substring(j, pos));
                                int fitWidth = partWidth;
                                // Grows the part one character at a time until it reaches the
                                // available width; fitWidth keeps the last width that fitted.
                                while (partWidth < avaliable) {
                                    pos++;
                                    fitWidth = partWidth;
                                    partWidth = measureText(fontIdx, text.substring(j, pos));
                                }
                                wordWidth = fitWidth;
                                // Not even one character fits: break the line if the character
                                // fits an empty line, otherwise place it anyway so layout always
                                // advances.
                                if (j == --pos) {
                                    if (partWidth < paraWidth) {
                                        softBreak = true;
                                        break;
                                    }
                                    pos++;
                                    wordWidth = measureText(fontIdx, text.substring(j, pos));
                                }
                                break;
                            }
                            lastFit = pos;
                            wordWidth = strWidth;
                            // A word ended by a tag or newline is trimmed of trailing spaces
                            // before its width is stored.
                            if (k != 32) {
                                while (text.charAt(pos - 1) == ' ') {
                                    --pos;
                                }

                                int trimmedWidth = 0;
                                if (pos > j) {
                                    trimmedWidth = measureText(fontIdx, text.substring(j, pos));
                                }
                                wordWidth = trimmedWidth;
                                break;
                            }
                        }
                    }

                    if (!softBreak) {
                        itemX = curX;
                        lineEndX = curX += wordWidth;
                        // Each text run holds six shorts: start, length, x, y, width, height,
                        // matching the layout in textRuns.
                        textRuns[runPos++] = (short) j;
                        textRuns[runPos++] = (short) (pos - j);
                        textRuns[runPos++] = (short) itemX;
                        textRuns[runPos++] = (short) lineY;
                        textRuns[runPos++] = (short) wordWidth;
                        textRuns[runPos++] = (short) fontHeight;
                        if (endAfterWord) {
                            softBreak = true;
                        }
                        if (lineHeight < fontHeight) {
                            lineHeight = fontHeight;
                        }
                    }
                    break;
                }
            }
            if (pos == alen) {
                softBreak = true;
            }

            // Shift the finished part of the line horizontally for right or centered alignment
            if (alignChanged || softBreak) {
                if (maxLineWidth < curX) {
                    maxLineWidth = curX;
                }

                if (align != 0) {
                    // The finished part is shifted by the free space; centered text takes half,
                    // rounded up, so 7 spare pixels give 4.
                    int offset = rightEdge - lineEndX;
                    if (align == 2) {
                        offset = (offset + 1) / 2;
                    }

                    // Negative entries are single font or color markers, so the scan steps by one
                    // over them and by six over text runs.
                    while (hAlignRun < runPos) {
                        if (textRuns[hAlignRun] >= 0) {
                            textRuns[hAlignRun + 2] += offset;
                            hAlignRun += 6;
                            continue;
                        }
                        hAlignRun++;
                    }

                    for (; hAlignImage < imagePos; hAlignImage += 4) {
                        imageRuns[hAlignImage + 1] += offset;
                    }

                    // After right aligned text, the space left of it becomes the room for what
                    // follows on the line.
                    if (align == 1) {
                        maxLineWidth = rightEdge;
                        curX = lineStartX;
                        rightEdge = lineStartX + offset;
                    } else if (nextAlign == 1) {
                        curX = lineEndX;
                    } else {
                        curX = lineStartX;
                        rightEdge -= lineEndX;
                    }
                } else {
                    hAlignRun = runPos;
                    hAlignImage = imagePos;
                }

                lineStartX = curX;
                alignChanged = false;
                align = nextAlign;
            }

            // Center the items of the finished line vertically and start a new line
            if (softBreak) {
                while (vAlignRun < runPos) {
                    if (textRuns[vAlignRun] >= 0) {
                        // Items shorter than the line are moved down by half the difference; a 10
                        // pixel word in a 16 pixel line drops 3.
                        textRuns[vAlignRun + 3] += (lineHeight - textRuns[vAlignRun + 5]) / 2;
                        vAlignRun += 6;
                        continue;
                    }
                    vAlignRun++;
                }

                for (; vAlignImage < imagePos; vAlignImage += 4) {
                    imageRuns[vAlignImage + 2] += (lineHeight - imageRuns[vAlignImage + 3]) / 2;
                }

                lineY += lineHeight;
                lineHeight = fontHeight;
                // Once the line passes a block image, the full width is restored; until then text
                // keeps the narrowed margins.
                if (lineY > imageBottom) {
                    curX = 0;
                    rightEdge = w;
                    paraLeft = 0;
                    paraRight = w;
                } else {
                    curX = paraLeft;
                    rightEdge = paraRight;
                }

                lineStartX = curX;
                lineEndX = curX;
                heights[lineNo] = (short) lineY;
                lineNo++;
            }
        }
        // Pads the line table below a trailing block image so the whole image is scrollable.
        while (lineY <= imageBottom) {
            lineY += fontHeight;
            heights[lineNo] = (short) lineY;
            lineNo++;
        }

        layoutHeight = lineY;
        runCount = runPos;
        glyphCount = imagePos;
        lineCount = lineNo;
        // Last line from which a full view reaches the end of the text
        while (lineNo > 1) {
            lineNo--;
            if (heights[lineCount - 1] - heights[lineNo - 1] > h) {
                lineNo++;
                break;
            }
        }

        itemCount = lineNo;
        flagO = true;
        dirty2 = false;
    }

    private static void drawLines(int fontIdx, int x, int y, int idx) {
        if (!flagO) {
            return;
        }
        // Color and font markers change state while drawing, so the caller's color is saved and
        // set back at the end.
        int color = GameScreen.graphics2.getColor();
        int index = fontIdx;
        int curx = 0;
        short cury3 = heights[idx];
        while (curx < runCount) {
            if (textRuns[curx] >= 0) {
                int curx1 = textRuns[curx + 3] - cury3;
                // A run that starts at or below the view is drawn only if its full height fits;
                // the first run past the bottom ends the loop, since runs are in line order.
                if (curx1 >= 0 && curx1 <= lastState - textRuns[curx + 5]) {
                    int drawY = curx1 + y;
                    int drawX = x + textRuns[curx + 2];
                    short i3 = textRuns[curx];
                    drawText(fontIdx, currentText.substring(i3, i3 + textRuns[curx + 1]), drawX, drawY, 20);
                } else if (curx1 >= 0) {
                    break;
                }
                curx += 6;
                continue;
            }
            int colorIdx = -textRuns[curx] - 1;
            // Values below 16383 are font markers, larger ones color markers; index 0 in either
            // means the starting font or the saved color.
            if (colorIdx < 16383) {
                fontIdx = colorIdx == 0 ? index : pageSize(colorIdx);
            } else {
                colorIdx -= 16383;
                graphics2.setColor(colorIdx == 0 ? color : (colorIdx == 1 ? 16513503 : (colorIdx == 2 ? 16579294 : (colorIdx == 3 ? 6773106 : (colorIdx == 4 ? 7565769 : (colorIdx == 5 ? 10713790 : 14933653))))));
            }
            curx++;
        }

        for (int k = 0; k < glyphCount; k += 4) {
            int curx1 = imageRuns[k + 2] - cury3;
            // Images partly above the view are still drawn, since their top can be up to their
            // height above it.
            if (curx1 >= -imageRuns[k + 3] && curx1 < lastState) {
                int drawX = x + imageRuns[k + 1];
                short i3 = imageRuns[k];
                int i = curx1 + y;
                if (counts[currentState] == 8) {
                    setClip(screenWidth >> 5, 86 + (screenHeight >> 6), screenWidth - (screenWidth >> 5) - (screenWidth >> 5), screenHeight - 1 - getFontHeight(0) - (86 + (screenHeight >> 6)));
                }

                if (i3 == 1) {
                    drawFrame(166, drawX, i, 20, 0);
                }

                if (i3 == 2) {
                    drawFrame(167, drawX, i, 20, 0);
                }

                if (i3 == 3) {
                    drawFrame(168, drawX, i, 20, 0);
                }

                if (i3 == 4) {
                    drawFrame(169, drawX, i, 20, 0);
                }

                if (i3 == 5) {
                    drawFrame(170, drawX, i, 20, 0);
                }

                if (i3 == 6) {
                    drawFrame(171, drawX, i, 20, 0);
                }

                if (i3 == 7) {
                    drawFrame(172, drawX, i, 20, 0);
                }

                if (i3 >= 10 && i3 <= 15) {
                    drawFrame((i3 + 14 - 10), drawX, i + 4, 20, 0);
                }

                if (i3 == 21) {
                    drawFrame(20, drawX, i, 20, 0);
                }

                if (i3 == 22) {
                    drawFrame(21, drawX, i, 20, 0);
                }

                if (i3 == 23) {
                    drawFrame(22, drawX, i, 20, 0);
                }

                if (i3 == 24) {
                    drawFrame(23, drawX, i, 20, 0);
                }

                if (i3 == 25) {
                    drawFrame(24, drawX, i, 20, 0);
                }

                if (i3 == 26) {
                    drawFrame(25, drawX, i, 20, 0);
                }

                if (i3 >= 30 && i3 <= 33) {
                    drawFrame(57 + (i3 - 30), drawX, i, 20, 0);
                }

                if (i3 >= 100 && i3 <= 124) {
                    drawFrame(i3 + 32 - 100, drawX, i, 20, 0);
                }

                if (i3 >= 200 && i3 <= 209) {
                    drawFrame((149 + (i3 - 200)), drawX, i + 9, 20, 0);
                } else {
                    if (i3 == 210) {
                        drawFrame(160, drawX, i, 20, 0);
                    }

                    if (i3 == 211) {
                        drawFrame(161, drawX, i, 20, 0);
                    }

                    if (i3 == 300) {
                        // Value counting up from countUpStart to countUpEnd over 1500 ticks
                        String label = new StringBuffer(":").append(formatNumber(countUpTime < 1500 ? countUpStart + countUpTime * (countUpEnd - countUpStart) / 1500 : countUpEnd)).toString();
                        int labelX = drawX + (132 - measureString(label)) / 2;
                        i += 9;
                        drawString(label, labelX, i, 20);
                    } else if (counts[currentState] == 8) {
                        setClip(0, 0, screenWidth, screenHeight);
                    }
                }
            } else if (curx1 >= 0) {
                break;
            }
        }

        GameScreen.graphics2.setColor(color);
    }

    private static void drawTextBox(int fontIdx, String text, int x, int y, int width, int height, int padX, int padY, int anchor, boolean format) {
        // Layout uses the box size minus padding on both sides, so the text never reaches the
        // padding.
        layoutText(fontIdx, text, width - (padX << 1), height - (padY << 1), true);
        boxX = x + padX;
        boxY = y + padY;
        boxW = width - (padX << 1);
        boxH = height - (padY << 1);
        barY = boxX;
        barW = boxY;
        int textHeight = layoutHeight;
        if (textHeight < boxH) {
            barW = barW + (boxH >> 1) - (textHeight >> 1);
        }

        // Anchor bits: 4 and 8 together center vertically, 4 alone bottom, 8 alone top; 1 and 2 do
        // the same horizontally. Vertical fitting only applies when all text fits one page.
        if (anchor != 0) {
            if (linesPerPage == 1) {
                int spare = height - (padY << 1) - textHeight;
                if ((anchor & 4) != 0 && (anchor & 8) != 0) {
                    boxY += spare >> 1;
                    boxH -= spare;
                } else if ((anchor & 4) != 0) {
                    boxY = barW = boxY + boxH - textHeight;
                    boxH = textHeight;
                } else if ((anchor & 8) != 0) {
                    barW = boxY;
                    boxH = textHeight;
                }
            }

            int spare = width - (padX << 1) - maxLineWidth;
            if ((anchor & 1) != 0 && (anchor & 2) != 0) {
                boxX += spare >> 1;
                boxW -= spare;
            } else if ((anchor & 1) != 0) {
                boxX += spare >> 1;
                boxW -= spare >> 1;
            } else if ((anchor & 2) != 0) {
                boxW -= spare >> 1;
            }
        }

        // The padding is added back so box fields describe the outer box again.
        boxX -= padX;
        boxY -= padY;
        boxW += padX << 1;
        boxH += padY << 1;
        alignMode = fontIdx;
        currentLine = 0;
    }

    /**
     * Row 2 moves down and row 4 up by one line, clamped to 0 and maxLineIndex; false means the
     * cursor was already at the limit.
     */
    private static boolean moveLineCursor(int row) {
        if (row == 2) {
            currentLine++;
            if (currentLine > maxLineIndex) {
                currentLine = maxLineIndex;
                return false;
            }
        } else if (row == 4) {
            currentLine--;
            if (currentLine < 0) {
                currentLine = 0;
                return false;
            }
        }

        return true;
    }

    /**
     * Row 1 jumps down one view and row 3 up one view, always moving at least one line.
     */
    private static boolean jumpCursor(int row) {
        if (row == 1) {
            for (int i = currentLine + 1; i < lineCount; ++i) {
                // The line before the first one beyond the view height becomes the new top, so the
                // last visible line stays in view.
                if (heights[i] - heights[currentLine] > lastState) {
                    i--;
                    if (currentLine != i) {
                        currentLine = i;
                    } else {
                        ++currentLine;
                    }

                    return true;
                }
            }
        }

        if (row == 3) {
            if (currentLine == 0) {
                return false;
            }

            int start = currentLine;
            do {
                if (currentLine <= 0) {
                    currentLine = 0;
                    return true;
                }
                currentLine--;
            } while (heights[start] - heights[currentLine] <= lastState);
            currentLine++;
            if (start == currentLine) {
                currentLine--;
            }

            return true;
        }

        return false;
    }
}
