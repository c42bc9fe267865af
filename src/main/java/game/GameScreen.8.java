package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    
    private static short[][] levelData;
    private static boolean paused = false;
    private static Image[] images = new Image[236];
    private static int frame = 0;
    private static int tick = 0;
    private static int volume = 100;
    private static int screenWidth;
    private static int screenHeight;
    private static Font font = Font.getFont(0, 0, 8);
    private static int cursor;
    private static int lastKey = -1;
    private static int hoverIndex = -1;
    private static int cameraY = GameScreen.screenHeight;
    private static int offsetX2;
    private static int tick2;
    private static byte[] settings;
    private static byte[] dataBuffer;
    private static int[] offsets;
    private static boolean flagB;
    private static boolean dirty2;
    private static DataInputStream dataIn;
    private static String[] strings = new String[204];
    private static int[] counters = new int[20];
    private static int delayCounter = 0;
    private static Graphics graphics2;
    private static Graphics backBuffer;
    private static boolean drawingActive = false;
    private static ByteArrayOutputStream saveBuffer;
    private static DataOutputStream dataOut;
    private static ByteArrayInputStream loadBuffer;
    public static boolean canvasReady;
    private static int spawnCount;
    private static int lastTick;
    private static int[] counts = new int[5];
    private static int cellHeight;
    private static int cellWidth;
    private static short[] heights = new short[200];
    private static String caption;
    private static byte[] charTable;
    private static byte[] captureFlags;
    private static byte[] cellFlags;
    private static int[] cardIds;
    private static int cardCount;
    private static byte[] dataG;
    private static int headerSum;
    private static byte[] dataH;
    private static int extraWeightSum;
    private static boolean flagR;
    private static int[] undoStack;
    private static int pageCount2;
    private static String[] menuLabels;
    private static int msgHead;
    private static int msgTail;
    private static int msgDelay;
    private static byte[] cellFlags2;
    private static boolean boardImageReady;
    private static boolean flagT;
    private static int[] aiBuffer;
    private static int scrollIndex;
    private static int layoutX1;
    private static int layoutX2;
    private static int layoutPad1;
    private static int layoutY1;
    private static int layoutY2;
    private static int layoutX3;
    private static int layoutPad2;
    private static int layoutY3;
    private static int boardOffsetX;
    private static int boardOffsetY;
    private static int[] dirtyRows;
    private static int[] columnIndex;
    private static int[] colorRamp;
    private static int bufferCount;
    private static byte[] columnOffsets;
    private static int argA;
    private static int argB;
    private static int argC;
    private static int bufferSize;

    /**
     * A cell index is valid only in 0..89 and not in column 9; the board is 9 rows of 10 with the
     * last column unused.
     */
    private static boolean canSelect(int arg1) {
        if (arg1 < 0 || arg1 >= 90 || arg1 % 10 == 9) {
            return false;
        } else if (!hasFlag(arg1, 4)) {
            return false;
        } else {
            byte b;
            // The cell value is kept in b so the nibble test below reads the same value that
            // canPlay checked.
            if (!canPlay((b = getCell(arg1)))) {
                return false;
            } else if (!hasCards()) {
            	byte tmpin = lowNibble(b);
                return tmpin >= 2 && tmpin <= 10;
            } else {
                return !hasFlag(arg1, 1) && isAdjacent(getCardId(-1), arg1);
            }
        }
    }

    /**
     * Assumes canSelect(arg1) was true; cardIds has no bounds check, so cardCount must stay below
     * its length.
     */
    private static void select(int arg1) {
        cellFlags[arg1] |= 0x1;
        cardIds[cardCount++] = arg1;
        onEvent(4, 0, arg1);
    }

    /**
     * Clearing every flag already drops bit 0x4, so the second loop changes nothing after the
     * first.
     */
    private static void resetSelection() {
        int a;
        for (a = 0; a < 90; ++a) {
            cellFlags[a] = 0;
        }
        cardCount = 0;
        for (a = 0; a < 90; ++a) {
            cellFlags[a] &= ~0x4;
        }
        flagR = true;
        onEvent(4, 2, 0);
    }

    /**
     * Walks the weights, subtracting each from a random value in 0..arg3-1 and returning the index
     * where it goes negative. For example, weights {3,1} with arg3 4 give index 0 for rolls 0..2
     * and index 1 for roll 3. Returns -1 if arg3 is larger than the sum of the first arg2 weights.
     */
    private static byte pickWeighted(byte[] arg1, int arg2, int arg3) {
        int weightMax = nextPositiveRandom() % arg3;
        for (int a = 0; a < arg2 ; ++a) {
            weightMax -= arg1[a];
            if (weightMax < 0) {
                return (byte)a;
            }
        }
        return -1;
    }

    /**
     * The low nibble is the kind index plus 2, so it lies in 2..10. Kinds below 7 also get a
     * modifier in bits 4..6. For example, s1 3 and s2 2 give 0x25.
     */
    private static byte randomPieceCode() {
        byte s1 = pickWeighted(dataG, 9, headerSum);
        byte s2 = 0;
        if (s1 < 7)
            s2 = pickWeighted(dataH, 3, extraWeightSum);
        // If pickWeighted returned -1, s1 + 2 is 1, the value the code treats as an empty cell.
        return (byte)((byte)(s1 + 2) | s2 << 4);
    }

    /**
     * Scans rows from the bottom up so that pieces below settle before the cells above them are
     * judged. Bit 0x2 marks a cell already given a move in this pass, so it is not filled twice.
     */
    private static void computeAiMoves(boolean arg1) {
        flagR = false;
        int a;
        for (a = 0; a < 90; ++a)
            cellFlags[a] &= ~0x2;
        for (a = 8; a >= 0; --a) {
            for (int b = 0; b < 10; ++b) {
                // odd columns first, then even ones
                int column = b * 2 + 1;
                // For b in 0..9 this gives the columns 1,3,5,7,9,0,2,4,6,8 in order.
                column = (column - column / 10) % 10;
                int gem = a * 10 + column;
                // Bits 4..6 hold a modifier; modifiers 3 and 4 and low nibbles below 2 stand for
                // cells that cannot move or be captured here.
                if (arg1 && (byte)((getCell(gem) & 0x70) >> 4) != 4 && (byte)((getCell(gem) & 0x70) >> 4) != 3 && lowNibble(getCell(gem)) >= 2) {
                	int tmin = 1;
                    for (int e = 2; e <= 4; ++e) {
                    	int tmpin = neighbourCell(gem, e);
                        if (getCell(tmpin) >= 1) {
                            tmin = 0;
                            break;
                        }
                    }
                    if (tmin != 0)
                        onEvent(22, captureFlags[gem], gem); 
                } 
                // A value of 1 is an empty cell. First try to pull the piece from directly above
                // (gem - 10) down into it.
                if (getCell(gem) == 1) {
                    int tmpIn = gem - 10;
                    byte b4 = getCell(tmpIn);
                    if ((byte)((b4 & 0x70) >> 4) != 4 && (byte)((b4 & 0x70) >> 4) != 3 && lowNibble(b4) >= 2) {
                        onEvent(2, gem, 0);
                        cellFlags[gem] |= 0x2;
                    } else if (b4 != 1 && ((byte)((b4 & 0x70) >> 4) == 4 || (byte)((b4 & 0x70) >> 4) == 3 || lowNibble(b4) < 2)) {
                        int i = 1;
                        // Checks the neighbour directions 5, 0 and 1 in that order, stopping
                        // before direction 2.
                        for (int j = 5; j != 2; j = (j + 1) % 6) {
                            if (getCell(neighbourCell(gem, j)) >= 1) {
                                i = 0;
                                break;
                            }
                        }
                        // Only spawns a new random piece when nothing surrounds the gap and arg1
                        // is false; otherwise a piece is slid in from the side.
                        if (i != 0 && !arg1) {
                            onEvent(5, gem, randomPieceCode());
                            cellFlags[gem] |= 0x2;
                        } else {
                            boolean bool = false;
                            for (int k = gem; !bool && getCell(k) == 1; k += 10) {
                                for (int m = -1; m < 2; m += 2) {
                                    int side = column + m;
                                    // Stops at the board edge so a side move never wraps into the
                                    // next row.
                                    if (side >= 0 && side < 10) {
                                        int dir = m < 0 ? 5 : 1;
                                        int pos = neighbourCell(k, dir);
                                        byte b7 = getCell(pos);
                                        // Skips a side neighbour that already moved in this pass
                                        // (bit 0x2), so one piece is not handed to two gaps.
                                        if ((byte)((b7 & 0x70) >> 4) != 4 && (byte)((b7 & 0x70) >> 4) != 3 && lowNibble(b7) >= 2 && (cellFlags[pos] & 0x2) == 0) {
                                            onEvent(2, k, dir);
                                            cellFlags[k] |= 0x2;
                                            bool = true;
                                            break;
                                        }
                                    }
                                }
                            }
                        } 
                    } 
                } else if ((byte)((getCell(gem) & 0x70) >> 4) != 4 && (byte)((getCell(gem) & 0x70) >> 4) != 3 && lowNibble(getCell(gem)) >= 2) {
                    // Bit 0x4 is set only when no lower neighbour (directions 2..4) is empty or
                    // still able to move; unplayable cells get it at once.
                    if (!hasFlag(gem, 4)) {
                    	int tmpIn = 1;
                        for (int i = 2; i <= 4; ++i) {
                            int pos = neighbourCell(gem, i);
                            byte b5;
                            if (pos >= 0 && pos < 90 && pos % 10 != 9 && ((b5 = getCell(pos)) == 1
                                    || (byte)((b5 & 0x70) >> 4) != 4 && (byte)((b5 & 0x70) >> 4) != 3 && lowNibble(b5) >= 2 && !hasFlag(pos, 4))) {
                                tmpIn = 0;
                                break;
                            }
                        } 
                        if (tmpIn != 0)
                            markFlag(gem, 4); 
                    } 
                } else {
                    markFlag(gem, 4);
                } 
            } 
        }
        // Event 0 follows the whole scan, after every move for this pass has been posted.
        onEvent(0, 0, 0);
    }

    private static void placeRandomPieces(int arg1, int arg2) {
        // Places arg2 pieces. Each one starts at a random cell and probes forward with
        // wrap-around, at most 90 cells. If no plain unselected cell with a low nibble from 2 to 8
        // is found, that piece is skipped.
        while (--arg2 >= 0) {
            int pos = nextPositiveRandom() % 90;
            for (int b1 = 0; b1 < 90; b1++) {
                byte b = getCell(pos);
                byte b2 = lowNibble(b);
                if (b2 >= 2 && b2 < 9) {
                    if ((byte)((b & 0x70) >> 4) == 0 && !hasFlag(pos, 1)) {
                        setCell(pos, arg1);
                        // Value 9 posts event 8; any other value posts event 21, with the old kind
                        // passed as the third argument.
                        onEvent((arg1 == 9) ? 8 : 21, pos, b2);
                        break;
                    } 
                } 
                if (++pos >= 90)
                    pos %= 90; 
            } 
        } 
    }

    /**
     * Kind 2 swaps the piece in direction arg3 into arg2 and leaves the source empty. Kind 5
     * writes arg3 straight into arg2. Kind 6 captures cell arg3. Kind 22 clears cell arg3.
     */
    private static void applyMove(int arg1, int arg2, int arg3) {
        if (arg1 == 2) {
        	int tmpin = neighbourCell(arg2, arg3);
            setCell(arg2, getCell(tmpin));
            setCell(tmpin, 1);
            flagR = true;
        } else if (arg1 == 5) {
            setCell(arg2, arg3);
            flagR = true;
        } else if (arg1 == 6) {
            int i = arg3;
            byte b2 = getCell(i);
            if ((byte)((b2 & 0x70) >> 4) == 4)
                onEvent(15, i, 0); 
            // A capture removes modifier 3 from each neighbour on the board and keeps only its low
            // nibble.
            for (int j = 0; j < 6; j++) {
                int pos;
                if ((pos = neighbourCell(i, j)) >= 0 && pos < 90) {
                    byte b4 = getCell(pos);
                    if ((byte)((b4 & 0x70) >> 4) == 3) {
                        setCell(pos, lowNibble(b4));
                        onEvent(9, pos, 0);
                    } 
                } 
            } 
            captureFlags[i] = 1;
            flagR = true;
        } else if (arg1 == 22) {
            setCell(arg3, 1);
        } 
    }

    /**
     * Replaces the top entry rather than stacking on it.
     */
    private static void discardUndo(int arg1) {
        pageCount2--;
        pushUndo(arg1);
    }

    private static void pushUndo(int arg1) {
        undoStack[pageCount2++] = arg1;
        handleAction(arg1, false);
    }

    /**
     * Drops the top entry and reruns the new top with the undo flag set; on an empty stack it runs
     * action -1.
     */
    private static int popUndo() {
        pageCount2--;
        int j = peekUndo();
        handleAction(j, true);
        return j;
    }

    private static int peekUndo() {
        if (pageCount2 <= 0)
            return -1;
        return undoStack[pageCount2 - 1];
    }

    private static void initMessages() {
        menuLabels = new String[8];
        int a;
        for (a = 0; a < 8; ++a)
            menuLabels[a] = "";
        msgHead = 0;
        msgTail = 1;
        msgDelay = 0;
    }

    private static void clearMessages() {
        for (int a = 0; a < 8; ++a)
            menuLabels[a] = null;
        menuLabels = null;
    }

    /**
     * The queue is a ring of 8 slots that stays one slot short of full. A nonzero arg1 below a
     * pending delay is refused, so delayed messages wait.
     */
    private static boolean enqueueMessage(int arg1) {
        if ((msgHead + 1) % 8 == msgTail)
            return false;
        if (arg1 != 0 && msgDelay > 0 && arg1 < msgDelay)
            return false;
        msgDelay = 0;
        msgHead = ++msgHead % 8;
        drawMessage(menuLabels[msgHead]);
        pushUndo(8);
        return true;
    }

    private static void drawMessage(String arg1) {
        drawTextBox(0, arg1, 4, screenHeight / 6, screenWidth - 8, 2 * screenHeight / 3, 13, 13, 0, true);
    }

    /**
     * Stores a message at the tail; a zero delay shows it at once.
     */
    private static void postMessage(String arg1, int arg2) {
        menuLabels[msgTail] = arg1;
        msgDelay = arg2;
        msgTail = ++msgTail % 8;
        if (arg2 == 0)
            enqueueMessage(0);
    }

    private static void initBuffers() {
        if (cellFlags2 == null)
            cellFlags2 = new byte[90];
        int a;
        for (a = 0; a < 90; ++a)
            cellFlags2[a] = 0;
        if (dirtyRows == null)
            dirtyRows = new int[4];
        if (aiBuffer == null)
            aiBuffer = new int[2];
        if (columnIndex == null)
            columnIndex = readInts(offsets[274], offsets[275], offsets[276], (int[]) null);
        if (colorRamp == null)
            colorRamp = readInts(offsets[271], offsets[272], offsets[273], (int[]) null);
        if (columnOffsets == null)
            columnOffsets = readBytes(0, 5942, 6, (byte[]) null);
        bufferCount = 0;
        layoutScreen();
    }

    private static void layoutScreen() {
        // Chooses a tall, medium or wide layout from the space left around the 200-pixel board.
        // settings[4] % 10 == 0 selects the variant without the extra side panel.
        if (screenHeight - 249 >= 16) {
            int i = (settings[4] % 10 == 0) ? ((screenHeight - 248) / 3) : ((screenHeight - 249) >> 2);
            int y = i + 21;
            if (settings[4] % 10 != 0) {
                layoutX2 = y;
                y += i + 13;
            }
            boardOffsetY = y;
            layoutX3 = y + (i + 200);
            layoutX2 += 6;
            layoutX3 += ((settings[4] % 10 == 0) ? 27 : 15) >> 1;
            boardOffsetX = screenWidth - 190 >> 1;
            layoutY1 = screenWidth - (screenWidth >> 3);
            layoutX1 = screenWidth - layoutY1 >> 1;
            layoutY3 = layoutY1 - 15 - 14;
            layoutY2 = layoutX1 + 15;
            layoutPad1 = layoutPad2 = 0;
        } else if (screenHeight - 236 >= 12 && settings[4] % 10 != 0) {
            int i = (screenHeight - 236) / 3;
            int margin = (screenWidth - 203) / 3;
            layoutX1 = margin;
            boardOffsetX = margin + 13 + margin;
            layoutX3 = (boardOffsetY = i + 21) + 200 + i;
            layoutY3 = screenWidth - (screenWidth >> 3) - 15 - 14;
            layoutY2 = screenWidth - layoutY3 >> 1;
            int rest = screenHeight - 21 - 15 - i * 2;
            layoutY1 = rest - (rest >> 3);
            layoutX2 = rest + 21 - (rest - layoutY1 >> 1);
            layoutX1 += 6;
            layoutX3 += 7;
            layoutPad1 = 3;
            layoutPad2 = 0;
        } else {
            int i = (settings[4] % 10 == 0) ? ((screenWidth - 217) / 3) : ((screenWidth - 218) / 4);
            int j;
            if (settings[4] % 10 == 0) {
                layoutY2 = i;
                j = i + (i + 27);
            } else {
                layoutX1 = i;
                layoutY2 = i + (i + 13);
                j = layoutY2 + (i + 15);
            } 
            boardOffsetX = j;
            layoutX1 += 6;
            layoutY2 += ((settings[4] % 10 == 0) ? 27 : 15) >> 1;
            boardOffsetY = 21 + (screenHeight - 200) >> 1;
            layoutY1 = screenHeight - 21 - (screenHeight >> 3);
            layoutX2 = screenHeight - (screenHeight - layoutY1 >> 1);
            layoutY3 = layoutY1;
            layoutX3 = layoutX2;
            layoutPad1 = layoutPad2 = 3;
        } 
        // The offscreen image 235 is rebuilt only when the screen has grown past its size.
        if (boardImageReady && (getImageWidth(235) < screenWidth || getImageHeight(235) < screenHeight)) {
            releaseOffscreen(235);
            boardImageReady = false;
        } 
        if (!boardImageReady) {
            int i = screenWidth, j = screenHeight;
            images[235] = Image.createImage(i, j);
            boardImageReady = true;
        } 
        // Redraws whatever screen is on top of the undo stack so it matches the new layout.
        switch (peekUndo()) {
            case 3:
                drawNamedText(argA, argB, argC);
                break;

            case 10:
                drawNumberTile(settings[4], false);
                break;

            case 11:
                drawNumberTile(settings[4], true);
                break;

            case 13:
                if (scrollIndex < 0 && settings[3] > 10)
                    scrollIndex = 0;
                if (scrollIndex >= 0) {
                    int j;
                    String str1 = strings[(j = 46 + scrollIndex)];
                    j = screenHeight - 1 - getFontHeight(1024) - 80 - 4;
                    setArrowPosition(78, 33);
                    drawTextBox(0, str1, 4, 75, screenWidth - 8, j, 13, 13, 0, true);
                    break;
                } 
                drawTextBox(0, strings[58], 4, 4, screenWidth - 8, screenHeight - 1 - getFontHeight(1024) - 8, 13, 13, 0, true);
                break;
        } 
        flagT = true;
    }
}
