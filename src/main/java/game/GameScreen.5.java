package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Handles rendering, input, menu navigation, and game logic.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    private static short[][] shortTables;
    private static boolean paused = false;
    private static int[] valueTable = new int[235];
    private static int[] intBuffer;
    private static int tickCount = 0;
    private static byte[] byteBuffer;
    private static int percent = 100;
    private static Object[] resources;
    private static boolean loaded = false;
    private static int screenWidth;
    private static int screenHeight;
    private static Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    private static Font largeBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    private static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static int begins;
    private static int keyCode = -1;
    private static int updates = 0;
    private static int frameCount = 0;
    private static int initialWidth = GameScreen.screenWidth;
    private static int width;
    private static int blinkPeriod;
    private static int height;
    private static int starSpeed;
    private static boolean blinkOn;
    private static int blinkTimer;
    private static boolean dirty;
    private static int loadStart;
    private static int loadDuration;
    private static int timerTicks;
    private static int frameTicks;
    private static int[] keyStates = new int[4];
    private static byte[] settings;
    private static short[] config;
    private static int[] codeMap;
    private static boolean dirty2;
    private static String[] strings = new String[204];
    private static boolean[] flags = new boolean[20];
    private static int stateIndex = 0;
    private static Graphics graphics2;
    private static ByteArrayOutputStream saveBuffer;
    private static DataOutputStream dataOut;
    private static ByteArrayInputStream loadBuffer;
    private static DataInputStream loadIn;
    private static boolean flagC;

    /**
     * Original midlet instance.
     */
    private static MainMidlet midlet;
    private static GameScreen instance;
    private static Object keyLock = new Object();
    private static boolean flagH;
    private static boolean flagI;
    private static boolean autoFire;
    private static boolean autoFireDone;
    private static boolean canSkip;
    private static int[] counts = new int[5];
    private static int[] cursorStack = new int[5];
    private static int[] bonusSlots = new int[9];
    private static int currentState;
    private static int cellWidth;
    private static int cursorX;
    private static int camera;
    private static int cellCount;
    private static int animFrame;
    private static int hitCount;
    private static int rowHeight;
    private static int pageIndex;
    private static int lastIndex;
    private static int[] highScores;
    private static String[] clockLabels;
    private static int itemCount;
    private static int pageCount;
    private static int linesPerPage;
    private static int maxLineIndex;
    private static int panelX;
    private static int panelY;
    private static int panelWidth;
    private static int panelHeight;
    private static int barY;
    private static int barW;
    private static int alignMode;
    private static int currentLine;
    private static int[] frameCodes;
    private static byte[] mapBytes;
    private static byte[] tileBytes;
    private static int[] widthTable;
    private static int panelMode;
    private static int selection;
    private static int dragX;
    private static int dragY;
    private static int dragLimit;
    private static boolean dragging;

    /**
     * Routes one key event to the active menu mode; text pages and the intro take priority over
     * the per-layout handling, and any layout except 2 then falls through to the shared back-key
     * check at the end.
     */
    private static void handleMenuInput(int key) {
        if (flagI) {
            return;
        }

        // Text pages: scroll and soft-key actions only
        if (autoFireDone) {
            if (matchesKey(key, 262158)) {
                playSound(1, 128, 1);
                handleButton(13, 1);
            }
            if (matchesKey(key, 43)) {
                playSound(1, 128, 1);
                handleButton(14, 1);
            }

            if (matchesKey(key, 131082)) {
                pageIndex--;
                if (pageIndex < 0) {
                    pageIndex = 0;
                }
            }
            if (matchesKey(key, 131084)) {
                pageIndex++;
                // pageIndex is clamped to linesPerPage - 1, so linesPerPage acts as the page count
                // here; with 3 pages the index stays within 0..2.
                if (pageIndex >= linesPerPage - 1) {
                    pageIndex = linesPerPage - 1;
                }
            }
            return;
        }

        // Intro sequence: only the skip key is accepted
        if (autoFire) {
            // The skip key does nothing until canSkip is set, so the intro cannot be left before
            // that point.
            if (canSkip && matchesKey(key, 327700)) {
                autoFire = false;
                // Leaving the intro frees its image group and strings before the menu is built, so
                // the menu never draws with intro resources still held.
                unloadImageGroup(1);
                clearStrings(1);
                showMenu();
                resetKeys();
            }
            return;
        }

        switch (camera) {

            case 0: {
                int direction = 0;
                if (matchesKey(key, 131082)) {
                    direction = -1;
                    playSound(2, 128, 1);
                }
                if (matchesKey(key, 131084)) {
                    direction = +1;
                    playSound(2, 128, 1);
                }

                // Move the cursor, wrapping around, until it lands on a selectable item
                while (direction != 0) {
                    blinkOn = true;
                    blinkTimer = blinkPeriod;

                    cellWidth += direction;
                    // Wraps in both directions: stepping back from 0 lands on cursorX - 1,
                    // stepping forward past the last item lands on 0.
                    if (cellWidth < 0) {
                        cellWidth = cursorX - 1;
                    }
                    if (cellWidth >= cursorX) {
                        cellWidth = 0;
                    }

                    // Item records are 4 shorts each starting at config[358]; offset 2 holds the
                    // item state, where 0 means selectable.
                    short itemState = config[358 + ((bonusSlots[cellWidth] << 2) + 2)];
                    if (itemState == 0) {
                        direction = 0;
                    }
                }

                // Read after the cursor loop so the action below applies to the item the cursor
                // has just landed on.
                int itemIndex = bonusSlots[cellWidth];

                boolean activate = false;
                int actionCode = 1;
                // Only the fire key plays a sound; the other two activation keys pass action codes
                // 2 and 3 to handleButton silently.
                if (matchesKey(key, 262158)) {
                    activate = true;
                    playSound(1, 128, 1);
                } else if (matchesKey(key, 131097)) {
                    activate = true;
                    actionCode = 2;
                } else if (matchesKey(key, 131099)) {
                    activate = true;
                    actionCode = 3;
                }

                if (activate) {
                    handleButton(itemIndex, actionCode);
                }
                break;
            }

            case 1: {
                int curType = counts[currentState];

                boolean isGrassFinalLine = false;
                if (curType == 6) {
                    isGrassFinalLine = true;
                }

                // Only type 6 takes this branch, so the quitMidlet call below is never reached
                // from this branch as written.
                if (isGrassFinalLine) {
                    if (matchesKey(key, 131084)) {
                        // Scrolling stops at the last line, itemCount - 1, and at line 0 going up.
                        if (currentLine < itemCount - 1) {
                            scrollLines(2);
                        }
                    } else if (matchesKey(key, 131082)) {
                        if (currentLine > 0) {
                            scrollLines(4);
                        }
                    } else if (matchesKey(key, 43)) {
                        popMenu();
                    } else if (matchesKey(key, 262158)) {
                        if (curType == 6) {
                            checkAppUpdate();
                        } else {
                            quitMidlet();
                        }
                    }
                    return;
                }

                if (matchesKey(key, 131084)) {
                    // jumpCursor works on currentLine, so hitCount is copied in and copied back
                    // around each call.
                    currentLine = hitCount;
                    jumpCursor(1);
                    hitCount = currentLine;
                    playSound(2, 128, 1);
                }
                if (matchesKey(key, 131082)) {
                    currentLine = hitCount;
                    jumpCursor(3);
                    hitCount = currentLine;
                    playSound(2, 128, 1);
                }
                // Clamp afterwards because jumpCursor may move past either end of 0..maxLineIndex.
                if (hitCount > maxLineIndex) {
                    hitCount = maxLineIndex;
                }
                if (hitCount < 0) {
                    hitCount = 0;
                }
                break;
            }

            case 2: {
                int curType = counts[currentState];

                if (curType == 7) {
                    // Left/right switch between panels
                    if (isLeftKey(key)) {
                        // panelMode is clamped to 0..5, matching the six panels that drawScreen
                        // picks frames for.
                        panelMode--;
                        if (panelMode < 0) {
                            panelMode = 0;
                        }
                        showPanel(panelMode);

                    } else if (isRightKey(key)) {
                        panelMode++;
                        if (panelMode > 5) {
                            panelMode = 5;
                        }
                        showPanel(panelMode);
                    }
                }
                if (matchesKey(key, 43)) {
                    playSound(0, 128, 1);
                    popMenu();
                }
                handleFireKey(key);
                if (matchesKey(key, 131082) || matchesKey(key, 131084)) {
                    blinkOn = true;
                    blinkTimer = blinkPeriod;
                }
                // Returns here so the back key, already handled above, is not handled a second
                // time by the shared check below.
                return;
            }

            default:
                break;
        }

        // Back soft key: leave the top-level menu or go up one level
        if (matchesKey(key, 43)) {
            playSound(0, 128, 1);
            // At the top level the back key goes to button 5 or 10 depending on flagC; at deeper
            // levels it always goes to button 12.
            if (currentState == 0) {
                if (!flagC) {
                    handleButton(5, 1);
                    return;
                }
                handleButton(10, 1);
            } else {
                handleButton(12, 1);
            }
        }
    }

    /**
     * Rebuilds the current menu level from its config record: layout into camera, then the visible
     * items or text for that layout.
     */
    private static void refreshMenu() {
        int curType = counts[currentState];
        // config[347 + type] holds the start of the menu record, relative to config[290]; record
        // word 0 is the layout, word 1 is stored in cellCount, word 2 is the entry count and the
        // entries follow from word 3.
        short menuRec = config[curType + 347];

        camera = config[menuRec + 290];
        cellCount = config[290 + (menuRec + 1)];

        cursorX = 0;
        animFrame = 0;

        int rowSpacing = getFontHeight(1024);

        // Number of menu rows that fit between the title area and the soft-key labels
        rowHeight = (screenHeight - 1 - getFontHeight(0) - (86 + (screenHeight >> 6))) / rowSpacing;

        if (camera == 0) {
            int firstSelectable = -1;

            // Entries whose id is -1 or whose item state is 2 are skipped, so cursorX ends up as
            // the count of listed items, which can be less than the entry count.
            for (int i = 3; i < config[290 + (menuRec + 2)] + 3; i++) {
                short idx = config[290 + (menuRec + i)];

                // Items in state 2 are hidden
                if (idx != -1 && config[358 + ((idx << 2) + 2)] != 2) {
                    bonusSlots[cursorX] = idx;

                    if (firstSelectable == -1 && config[358 + ((idx << 2) + 2)] == 0) {
                        firstSelectable = cursorX;
                    }
                    cursorX++;
                }
            }

            // If the selected item is not selectable, snap to the first selectable one
            if (config[358 + ((bonusSlots[cellWidth] << 2) + 2)] != 0 && firstSelectable > -1) {
                cellWidth = firstSelectable;
            }
        } else if (camera == 1) {
            String str = "";
            short lineKey = config[290 + (menuRec + 2)];
            short payload = config[290 + (menuRec + 3)];

            switch (lineKey) {
                case 1:
                    str = strings[payload];

                    if (curType == 3) {
                        // Menu type 3 gets strings[63] appended after a blank line.
                        str = str + "\n\n" + strings[63];
                    }
                    break;

                case 2:
                    // Payloads of 256 or more leave the text empty.
                    if (payload < 256) {
                        str = labelFor(payload);
                    }
                    break;

                case 3:
                    if (payload < 256) {
                        switch (payload) {
                            case 1:
                                // Scores of table 0 are loaded only to build the clock text, then
                                // dropped again with clearHighScores.
                                loadScores(0);
                                String timeText = buildClock();
                                clearHighScores();
                                str = timeText;
                                break;
                            default:
                                str = "";
                                break;
                        }
                    }
                    break;

                default:
                    break;
            }

            // Wraps the text to the screen width minus screenWidth/32 on each side and to the same
            // height as the row area above.
            layoutText(1024, str, screenWidth - (screenWidth >> 5) - (screenWidth >> 5), screenHeight - 1 - getFontHeight(0) - (86 + (screenHeight >> 6)), false);
            hitCount = 0;
            // A text page counts as one item in cursorX.
            cursorX++;
        } else if (camera == 2) {

            if (curType == 7) {
                showPanel(0);
            }
        }

        // Type 0 is the top-level menu; setMode(3, 0) runs each time it is rebuilt.
        if (curType == 0) {
            setMode(3, 0);
        }
    }

    private static void pushMenu(int newMenuType) {
        // Save the cursor of the current level
        if (currentState >= 0) {
            cursorStack[currentState] = cellWidth;
        }

        currentState++;
        counts[currentState] = newMenuType;

        cellWidth = 0;

        refreshMenu();
    }

    private static void popMenu() {
        // Nothing stops the depth going below 0; callers must not pop at the top level.
        currentState--;

        // Restore the cursor saved for that level
        cellWidth = cursorStack[currentState];

        refreshMenu();
    }

    /**
     * Returns the position of targetKey among the menu's entries, or -1 when no entry matches.
     */
    private static int findItemIndex(int startLine, int targetKey) {
        short menuRec = config[startLine + 347];
        for (int i = 0; i < config[290 + (menuRec + 2)]; i++) {
            if (config[290 + (menuRec + 3 + i)] == targetKey) {
                return i;
            }
        }
        return -1;
    }

    private static void checkAppUpdate() {
        boolean opened = false;
        String url = midlet.getAppProperty("X-Mrg-GMG-URL");
        // The midlet quits only when openLink reports success; a missing or failed link leaves the
        // menu as it was.
        if ((opened = openLink(url))) {
            quitMidlet();
        }
    }

    private static void drawArrows(boolean up, boolean down) {
        if (dirty2) {
            return;
        }

        // This works out to getFontHeight(1024) + 1, so the arrows scale with the soft-key font
        // and sit just above the bottom label row.
        int arrowWidth = screenHeight - (screenHeight - 1 - getFontHeight(1024));
        arrowWidth >>= 1;
        int titleEnd = screenHeight - arrowWidth;
        int halfWidth = screenWidth >> 1;
        int arrowHeight = arrowWidth;

        // Shadow
        graphics2.setColor(0x000000);
        if (up) {
            fillTriangle(halfWidth - arrowWidth, titleEnd - 1, halfWidth, titleEnd - arrowHeight - 1, halfWidth + arrowWidth, titleEnd - 1);
        }
        if (down) {
            fillTriangle(halfWidth - arrowWidth, titleEnd + 1, halfWidth, titleEnd + arrowHeight + 1, halfWidth + arrowWidth, titleEnd + 1);
        }

        // The coloured arrow is drawn one pixel right of and up from the black shadow pass above.
        halfWidth++;
        titleEnd--;
        graphics2.setColor(14933366);
        if (up) {
            fillTriangle(halfWidth - arrowWidth, titleEnd - 1, halfWidth, titleEnd - arrowHeight - 1, halfWidth + arrowWidth, titleEnd - 1);
        }
        if (down) {
            fillTriangle(halfWidth - arrowWidth, titleEnd + 1, halfWidth, titleEnd + arrowHeight + 1, halfWidth + arrowWidth, titleEnd + 1);
        }
    }

    private static void drawLabels(int left, int right) {
        if (dirty2) {
            return;
        }

        begins = 0;
        graphics2.setColor(14933366);
        if (left != -1) {
            // In landscape both labels are right-aligned, the left one at the bottom and the right
            // one at the top; in portrait they sit at the bottom corners.
            if (screenWidth > screenHeight) {
                drawText(1024, strings[left], screenWidth - (screenWidth >> 6), screenHeight - 1 - getFontHeight(1024), Graphics.TOP | Graphics.RIGHT);
            } else {
                drawText(1024, strings[left], screenWidth >> 6, screenHeight - 1 - getFontHeight(1024), Graphics.TOP | Graphics.LEFT);
            }
        }
        if (right != -1) {
            if (screenWidth > screenHeight) {
                drawText(1024, strings[right], screenWidth - (screenWidth >> 6), screenHeight >> 6, Graphics.TOP | Graphics.RIGHT);
                return;
            }
            drawText(1024, strings[right], screenWidth - (screenWidth >> 6), screenHeight - 1 - getFontHeight(1024), Graphics.TOP | Graphics.RIGHT);
        }
    }

    private static void drawScreen() {
        setClip(0, 0, screenWidth, screenHeight);

        if (autoFireDone) {
            resetBackdrop();

            int textTop = 86 + (screenHeight >> 6);

            graphics2.setColor(14933366);
            // Each page starts at line pageIndex * pageCount, so pageCount is the number of lines
            // per page.
            drawLines(1024, screenWidth >> 5, textTop, pageIndex * pageCount);

            boolean up = false;
            if (pageIndex > 0) {
                up = true;
            }
            boolean down = false;
            if (pageIndex < linesPerPage - 1) {
                down = true;
            }

            drawArrows(up, down);
            drawLabels(1, 2);
            return;
        }

        if (autoFire) {
            drawScrollingBackdrop();

            // dragX collects elapsed time from starSpeed; the first 25 units show only the
            // backdrop and the label before the first frame.
            dragX += starSpeed;
            if (dragY == 0) {
                if (dragX < 25) {
                    drawLabels(60, -1);
                    return;
                }
                dragY++;
                dragX -= 25;
            }

            int frame = mappedCode(dragY);
            if (frame < 0) {
                if (dragX >= 25) {
                    // When the frame codes run out, the skip key is sent through keyPressed, which
                    // closes the intro as if the player had pressed it.
                    instance.keyPressed(config[14] - 50);
                }
            } else {
                int characterWidth = lookupCode(dragY);
                // Scroll the frame leftwards, holding it once it reaches the centre
                while ((!dragging) && dragX > 2000 / screenWidth) {
                    dragLimit--;
                    // Once the frame has fully left the screen the next code starts off the right
                    // edge.
                    if (dragLimit < -characterWidth) {
                        dragY++;
                        dragLimit = (screenWidth) + (lookupCode(dragY) / 2);
                        frame = -1;
                    }
                    if (dragLimit == screenWidth >> 1) {
                        dragging = true;
                    }
                    dragX -= 2000 / screenWidth;
                }
                // A frame held at the centre stays for 750 units of time before it moves on.
                if (dragging && dragX > 750) {
                    dragging = false;
                    dragX -= 750;
                }
                // A frame value of 0 is never drawn, and frame is set to -1 when a new code
                // starts, so nothing is drawn on that pass.
                if (frame > 0) {
                    drawFrame(frame, (dragLimit), screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER, 0);
                }
            }

            drawLabels(60, -1);
            return;
        }

        flagH = true;
        resetBackdrop();

        int textY = 86 + (screenHeight >> 6);

        int topKey = -1;

        boolean up = false;
        boolean down = false;
        int leftKey;
        if (currentState > 0) {
            leftKey = 5;
        } else if (flagC) {
            leftKey = 8;
        } else {
            leftKey = 7;
        }

        switch (camera) {

            case 0: {
                // Draw each visible item
                for (int i = animFrame; i < cursorX && (i - animFrame) < rowHeight; i++) {
                    int base = bonusSlots[i] << 2;

                    short itemType = config[base + 358];
                    short menuIndex = config[358 + (base + 1)];
                    short checkboxIndex = config[358 + (base + 2)];
                    short key = config[358 + (base + 3)];

                    String str = strings[key];
                    int textColour = 14933366;

                    // Checkbox items get their on/off text appended
                    if (itemType == 4) {
                        String label = str + " : ";
                        if (settings[menuIndex] == 1) {
                            str = label + strings[9];
                        } else {
                            str = label + strings[10];
                        }
                    }

                    int xOffset = (screenWidth) >> 1;

                    // Slider items: label followed by a bar
                    if (itemType == 5) {
                        str = str + " : ";
                        int labelWidth = measureText(1024, str);

                        int sliderWidth = labelWidth + (screenWidth >> 2);
                        int barX = ((screenWidth >> 1) - (sliderWidth >> 1)) + labelWidth;
                        xOffset = barX - (labelWidth >> 1);

                        // Setting 0 draws the level from settings[1], the volume byte.
                        if (menuIndex == 0) {
                            drawBar(barX, textY, screenWidth >> 2, getFontHeight(1024), settings[1]);
                        } else {
                            drawBar(barX, textY, screenWidth >> 2, getFontHeight(1024), settings[menuIndex]);
                        }
                    }

                    // Disabled items keep the plain colour; the selected item is white
                    if (checkboxIndex == 1) {
                        textColour = 14933366;
                    } else if (i == cellWidth) {
                        textColour = 0xFFFFFF;

                        if (itemType == 4) {
                            topKey = 6;
                        } else if (itemType == 5) {
                            if (menuIndex == 0) {
                                int ofs = 0;
                                if (settings[1] != 0) {
                                    ofs = 1;
                                }
                                // The soft-key text is strings[9] for a setting of 0 and
                                // strings[10] for any other value.
                                topKey = 9 + ofs;
                            } else {
                                int ofs = 0;
                                if (settings[menuIndex] != 0) {
                                    ofs = 1;
                                }
                                topKey = 9 + ofs;
                            }
                        } else {
                            topKey = 4;
                        }
                    }
                    begins = 0;
                    graphics2.setColor(textColour);
                    drawText(1024, str, xOffset, textY, Graphics.TOP | Graphics.HCENTER);

                    // Selected slider or option item: draw left/right arrows around it
                    if ((itemType == 5 || itemType == 6) && i == cellWidth) {
                        int prefixWidth = measureText(1024,
                                strings[config[358 + ((base >> 2 << 2) + 3)]] + (itemType == 5 ? " : " : ""));

                        int extraPadding = 1;
                        if (itemType == 5) {
                            extraPadding = screenWidth >> 2;
                        }
                        int arrowSpan = prefixWidth + extraPadding + 2 + (screenWidth >> 6);

                        if (!dirty2) {
                            int rowCenterY = textY + (getFontHeight(1024) >> 1);
                            int arrowHalf = getFontHeight(1024) >> 1;

                            int half = arrowSpan >> 1;
                            int leftX = (screenWidth >> 1) - (half);
                            int rightX = (screenWidth >> 1) + (half);

                            // The arrow width is rounded up to an odd number, so 6 becomes 7.
                            int arrowWidth = (arrowHalf & 1) != 0 ? arrowHalf : arrowHalf + 1;

                            boolean clipped = false;
                            if (leftX - arrowWidth < 0) {
                                leftX = arrowWidth;
                                clipped = true;
                            }

                            if (rightX + arrowWidth >= (screenWidth)) {
                                rightX = (screenWidth) - arrowWidth;
                                clipped = true;
                            }

                            // Arrows pushed in from the screen edge are drawn only while blinkOn
                            // is set, so they blink; arrows that fit are always drawn.
                            if (!clipped || blinkOn) {
                                graphics2.setColor(14933366);
                                fillTriangle(leftX - 1, rowCenterY - arrowHalf, leftX - arrowWidth, rowCenterY, leftX - 1, rowCenterY + arrowHalf);

                                fillTriangle(rightX + 1, rowCenterY - arrowHalf, rightX + arrowWidth, rowCenterY, rightX + 1, rowCenterY + arrowHalf);
                            }
                        }
                    }
                    textY += getFontHeight(1024);
                }

                if (animFrame > 0) {
                    up = true;
                }
                // The down arrow shows while rows remain below the visible window.
                if (animFrame < cursorX - rowHeight) {
                    down = true;
                }
                drawArrows(up, down);
                drawLabels(topKey, leftKey);
                return;
            }
            case 1: {
                graphics2.setColor(14933366);
                drawLines(1024, screenWidth >> 5, 86 + (screenHeight >> 6), hitCount);

                if (hitCount > 0) {
                    up = true;
                }

                if (hitCount < maxLineIndex) {
                    down = true;
                }
                drawArrows(up, down);
                drawLabels(-1, leftKey);
                return;
            }
            case 2: {
                int itemType = counts[currentState];
                if (itemType == 7) {

                    drawTopBackdrop();
                    int frameIndex;

                    if (panelMode == 0) {
                        frameIndex = iconOffset(optionValue(6)) + 56;
                    } else {
                        // Panels 1..5 read levels from settings[10..14]; each panel has four
                        // frames starting at 32, so panel 2 at level 1 is frame 37.
                        byte level = settings[10 + (panelMode - 1)];
                        frameIndex = ((panelMode - 1) << 2) + level + 32;
                    }

                    drawFrame(frameIndex, screenWidth >> 1, 0, Graphics.TOP | Graphics.HCENTER, 0);
                    drawPanel(26, panelX, panelY, panelWidth, panelHeight, 15459058);

                    boolean prevPanel = false;
                    if (panelMode > 0) {
                        prevPanel = true;
                    }

                    boolean nextPanel = false;
                    if (panelMode < 5) {
                        nextPanel = true;
                    }
                    drawArrows2(prevPanel, nextPanel);
                    // The text is clipped inside the panel's 9-pixel border.
                    setClip(panelX + 9, panelY + 9, panelWidth - 18, panelHeight - 18);

                    graphics2.setColor(14933653);
                    drawLines(alignMode, barY, barW, currentLine);

                    setClip(0, 0, (screenWidth), (screenHeight));
                    boolean lineUp = false;
                    if (currentLine > 0) {
                        lineUp = true;
                    }
                    boolean lineDown = false;

                    if (currentLine < itemCount - 1) {
                        lineDown = true;
                    }

                    drawArrows(lineUp, lineDown);
                }
                setCursor(-1, 5);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Only tries == 0 is handled, and it changes the volume; other values do nothing.
     */
    private static void adjustVolume(int tries, int delta) {
        int train = delta;

        if (tries == 0) {
            // A delta of 100 toggles between mute and full volume.
            if (train == 100) {
                // Toggle between mute and maximum volume
                if (settings[1] > 0) {
                    settings[1] = 0;
                } else {
                    settings[1] = 0x40;
                }
            } else if (train > 0) {
                // Step up by 8, wrapping to 0 past the maximum of 64
                settings[1] += 8;
                if (settings[1] > 0x40) {
                    settings[1] = 0;
                }
            } else {
                settings[1] -= 8;
                if (settings[1] < 0) {
                    settings[1] = 0x40;
                }
            }
            // settings[0] follows the volume: 0 when muted, 1 otherwise, and sounds are loaded on
            // unmute.
            if (settings[1] == 0) {
                settings[0] = 0;
            } else {
                settings[0] = 1;
                loadSounds();
            }

            setVolume(settings[1]);
            return;
        }
    }

    /**
     * Draws eight segments; a value of v lights v*8/64 of them, so 0x40 lights all eight and 32
     * lights four.
     */
    private static void drawBar(int x, int slotTop, int barWidth, int slotHeight, int value) {
        // Segment pitch in 8.8 fixed point
        int segmentPitch = (barWidth << 8) / 8;

        for (int i = 0; i < 8; i++) {
            if (((value << 3) >> 6) > i) {
                graphics2.setColor(14604130);
            } else {
                graphics2.setColor(10460274);
            }

            graphics2.fillRect(
                    x + i * (segmentPitch >> 8),
                    slotTop + 1,
                    (segmentPitch >> 8) - 1,
                    slotHeight - 2
            );
        }
    }

    private static int findScoreSlot(int type, int score) {
        // Table 0 is loaded whenever another table or nothing is held; type is not used for that
        // check.
        if (lastIndex != 0 || highScores == null) {
            loadScores(0);
        }

        for (int i = 0; i < 10; i++) {
            // Strict greater-than: a score equal to an entry goes below it, and one no higher than
            // all ten returns -1.
            if (score > highScores[i]) {
                return i;
            }
        }

        return -1;
    }

    /**
     * highScores holds five columns of ten: score, rank, a flag, a time in seconds and a second
     * flag; clockLabels holds two columns of ten. The tiles, level, speed and extra parameters are
     * not used.
     */
    private static int addHighScore(int tiles, String name, int score, int level, int speed, String extra) {
        if (lastIndex != 0 || highScores == null) {
            loadScores(0);
        }

        int pos = -1;
        for (int i = 0; i < 10; i++) {
            if (score > highScores[i]) {
                // Shift the lower entries down one place in every column
                for (int j = 8; j >= i; j--) {
                    for (int k = 0; k < 5; k++) {
                        highScores[j + 1 + k * 10] = highScores[j + k * 10];
                    }
                    for (int k = 0; k < 2; k++) {
                        clockLabels[(j + 1) + k * 10] = clockLabels[j + k * 10];
                    }
                }
                highScores[i] = score;
                highScores[i + 10] = i;
                highScores[i + 20] = 0;
                highScores[i + 30] = (int) (System.currentTimeMillis() / 1000L);
                highScores[i + 40] = 0;

                clockLabels[i] = name;
                clockLabels[i + 10] = "";

                pos = i;
                break;
            }
        }

        if (pos < 0) {
            return -1;
        }

        // Recompute ranks; flagged entries with equal scores share a rank
        int t = 1;
        int s = -1;

        for (int i = 0; i < 10; i++) {
            // Column 4 is set to 0 for the new entry, so an equal score shares a rank only when
            // that column is not 0.
            if (highScores[i] != s || highScores[i + 40] == 0) {
                highScores[i + 10] = i + 1;
                t = i + 1;
                s = highScores[i];
            } else {
                highScores[i + 10] = t;
            }
        }

        saveScores();
        return pos;
    }

    private static boolean loadScores(int type) {
        if (highScores == null) {
            highScores = new int[50];
            clockLabels = new String[20];
        }

        lastIndex = type;

        // Records are named "420" plus the table number, for example "4200" for table 0.
        byte[] buffer = loadRecord(new StringBuffer("420").append(lastIndex).toString());
        if (buffer == null) {
            // A missing record resets the table and returns false; the arrays are still in place.
            resetHighScores(type);
            return false;
        }

        // A read error leaves the values read so far and keeps the rest, yet still returns true.
        try {
            loadBuffer = new ByteArrayInputStream(buffer);
            loadIn = new DataInputStream(loadBuffer);
            for (int i = 0; i < highScores.length; i++) {
                highScores[i] = loadIn.readInt();
            }

            for (int i = 0; i < clockLabels.length; i++) {
                clockLabels[i] = loadIn.readUTF();
            }

            loadBuffer = null;
            loadIn = null;
        } catch (Exception loadException) {
        }

        return true;
    }

    private static boolean saveScores() {

        // A negative lastIndex turns saving off.
        if (lastIndex < 0) {
            return false;
        }

        boolean s = false;
        try {
            saveBuffer = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(saveBuffer);
            for (int i = 0; i < highScores.length; i++) {
                dataOut.writeInt(highScores[i]);
            }
            for (int i = 0; i < clockLabels.length; i++) {
                dataOut.writeUTF(clockLabels[i]);
            }

            byte[] buffer = saveBuffer.toByteArray();
            saveBuffer = null;
            dataOut = null;
            // Returns false on any write or storage error.
            s = saveRecord(new StringBuffer("420").append(lastIndex).toString(), buffer);
        } catch (Exception e) {
        }
        return s;
    }
}
