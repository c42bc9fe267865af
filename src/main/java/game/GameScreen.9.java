package game;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Game canvas whose state is entirely static, so all drawing and effect code works on one shared
 * board of 9 rows by 10 columns (90 cells) with odd columns shifted down half a cell.
 */
public final class GameScreen extends GameCanvas implements Runnable {
  private static short[][] levelData;
  private static boolean paused = false;
  private static int[] scores;
  private static int screenWidth;
  private static int screenHeight;
  private static int lastKey = -1;
  private static int hoverIndex = -1;
  private static int clipY = 0;
  private static int tick2;
  private static byte[] settings;
  private static byte colorIndex;
  private static boolean frameDone;
  private static Graphics graphics2;
  private static ByteArrayOutputStream saveBuffer;
  private static DataInputStream loadIn;
  private static int[] cursorStack = new int[5];
  private static int cursorX;
  private static int camera;
  private static int cellCount;
  private static String hintText;
  private static byte[] spriteData;
  private static byte[] cellOwners;
  private static byte[] captureFlags;
  private static int cardCount;
  private static int clock;
  private static byte[] cellFlags2;
  private static boolean roundActive;
  private static boolean redrawBoard;
  private static int animBaseX;
  private static int nextEventTimeB;
  private static int nextEventTimeC;
  private static int bonusCount;
  private static String statusText;
  private static int ratioA;
  private static int progressY;
  private static int offsetGX;
  private static int alpha;
  private static int offsetGZ;
  private static int messageOffset;
  private static int[] aiBuffer;
  private static int iterCount;
  private static int layoutX1;
  private static int layoutX2;
  private static int layoutPad1;
  private static int layoutY1;
  private static int boardOffsetX;
  private static int boardOffsetY;
  private static int expireTick;
  private static int comboCount;
  private static int[] dirtyRows;
  private static int[] columnIndex;
  private static int[] colorRamp;
  private static int bonusTimer;
  private static int bonusTier;
  private static int bufferCount;
  private static byte[] columnOffsets;
  private static int[] effectQueue;
  private static int bestTime;
  private static int maxValue;
  private static int currentValue;
  private static int elapsedWork;
  private static int totalWork;
  private static int levelBase;
  private static int bufferSize;
  private static int difficulty;
  private static int lastCardId;
  private static int activeCell;
  private static int holdTimer;
  private static int offsetX;
  private static int offsetY;

  /**
   * Dispatches a numbered game event; command values with no branch below are ignored. arg1 and
   * arg2 mean different things per command, usually a cell index and a direction or count.
   */
  private static void queueCommand(int command, int arg1, int arg2) {
    if (command == 1) {
      int baseX = bufferSize;
      setEffectDuration(1, baseX, 0);
      setEffectDuration(2, baseX, 0);
      setEffectDuration(5, baseX, 512);
      setEffectDuration(11, baseX, 0);
      animBaseX = baseX;
      if (arg1 > 0) {
        expireTick = baseX + 512;
      } else {
        expireTick = baseX + 128;
      }
      redrawBoard = true;
      return;
    }
    if (command == 6) {
      cellFlags2[arg2] = (byte) (112 | arg1);
      return;
    }
    if (command == 0) {
      redrawBoard = true;
      return;
    }
    if (command == 2) {
      expireTick = bufferSize + 128;
      cellFlags2[arg1] = (byte) (32 | arg2);
      animBaseX = bufferSize;
      return;
    }
    if (command == 4) {
      int perkCount = cardCount;
      if (arg1 == 1) {
        perkCount++;
      }
      int perkActive = 0;
      // Counts from 6 upward trigger the perk every third value: 6, 9, 12 and so on. With arg1 ==
      // 1 the count is taken one ahead.
      if (perkCount >= 6) {
        perkCount -= 6;
        if (perkCount % 3 == 0) {
          perkActive = 1;
        }
      }
      if (arg1 != 0) {
        if (arg1 == 1 && perkActive != 0) {
          int cell = arg2;
          int length = effectQueue.length;
          for (int k = 0; k < length; k++) {
            // Entries are read at k and k + 3, so the scan assumes slots start at multiples of a
            // fixed stride; the first matching type-11 entry for this cell is cleared by zeroing
            // its type.
            if (effectQueue[k] == 11 && effectQueue[k + 3] == cell) {
              effectQueue[k] = 0;
              return;
            }
          }
          return;
        }
        return;
      }
      int baseX = bufferSize;
      int cell = arg2;
      int slot = allocEffectSlot();
      effectQueue[slot] = 2;
      effectQueue[slot + 1] = baseX;
      effectQueue[slot + 2] = 512;
      effectQueue[slot + 3] = cell;
      if (perkActive != 0) {
        int cellCopy = arg2;
        slot = allocEffectSlot();
        effectQueue[slot] = 11;
        effectQueue[slot + 1] = bufferSize;
        effectQueue[slot + 2] = 0;
        effectQueue[slot + 3] = cellCopy;
        effectQueue[slot + 4] = 0;
        effectQueue[slot + 5] = 0;
        effectQueue[slot + 6] = -1;
        return;
      }
      return;
    }
    if (command == 5) {
      cellFlags2[arg1] = 38;
      return;
    }
    if (command == 7) {
      expireTick = bufferSize + 128;
      animBaseX = bufferSize;
      cellFlags2[arg1] = (byte) (32 | arg2);
      int neighbour = neighbourCell(arg1, arg2);
      // The opposite direction on a six-way grid is (d + 3) % 6, so the neighbour gets the
      // matching edge mark; neighbours off the 90-cell board are skipped.
      if (neighbour >= 0 && neighbour < 90) cellFlags2[neighbour] = (byte) (32 | (arg2 + 3) % 6);
      redrawBoard = true;
      return;
    }
    if (command == 8) {
      cellFlags2[arg1] = (byte) (64 | arg2);
      return;
    }
    if (command == 21) {
      cellFlags2[arg1] = (byte) (128 | arg2);
      return;
    }
    if (command == 9) {
      cellFlags2[arg1] = 80;
      return;
    }
    if (command == 15) {
      int baseX = bufferSize;
      int cell = arg1;
      int slot = allocEffectSlot();
      effectQueue[slot] = 3;
      effectQueue[slot + 1] = baseX;
      effectQueue[slot + 2] = 512;
      effectQueue[slot + 3] = cell;
      return;
    }
    if (command == 10) {
      for (int k = 0; k < 90; k++) {
        cellFlags2[k] = 0;
      }
      redrawBoard = true;
      return;
    }
    if (command == 14) {
      int baseX = bufferSize;
      int cardId = lastCardId;
      int count = difficulty;
      setEffectDuration(5, baseX, 512);
      count += 1;
      if (count > 1) {
        int slot = allocEffectSlot();
        effectQueue[slot] = 5;
        effectQueue[slot + 1] = baseX;
        effectQueue[slot + 2] = 0;
        effectQueue[slot + 3] = cardId;
        effectQueue[slot + 4] = count;
        effectQueue[slot + 5] = 0;
        effectQueue[slot + 6] = 0;
      }
      return;
    }
    if (command == 19) {
      bonusTimer = bufferSize;
      // Thresholds are tested from the first branch down, so any value of 100000 or more takes
      // tier 106 and the 500000 branch is never reached.
      if (arg2 >= 100000) {
        bonusTier = 106;
      } else if (arg2 >= 500000) {
        bonusTier = 105;
      } else if (arg2 >= 25000) {
        bonusTier = 104;
      } else {
        bonusTimer = 0;
      }
      int baseX = bufferSize;
      int count = arg2;
      int cell = arg1;
      int slot = allocEffectSlot();
      effectQueue[slot] = 6;
      effectQueue[slot + 1] = baseX;
      effectQueue[slot + 2] = 1024;
      effectQueue[slot + 3] = cell;
      effectQueue[slot + 4] = count;
      effectQueue[slot + 5] = 0;
      effectQueue[slot + 6] = 0;
      // The progress bar effect is only queued when settings[4] is not a multiple of 10.
      if (settings[4] % 10 != 0) {
        int length = layoutY1;
        int width = layoutX2;
        int x = layoutPad1;
        int y = layoutX1;
        int num = elapsedWork;
        int den = elapsedWork + cardCount;
        int ratio = totalWork;
        int i = den;
        int j = num;
        int k = length;
        int l = x;
        int m = width;
        int n = y;
        int frame = 135;
        int w = getImageWidth(frame);
        int h = getImageWidth(frame);
        int span = k - w;
        // Once the filled part reaches the total, the bar is clamped to full and starts at zero.
        if (i >= ratio) {
          i = ratio;
          j = 0;
        }
        // Bar start is scaled into span pixels after the end cap; for example span 100, j 30,
        // ratio 60 and w 8 give 58.
        dirtyRows[0] = span * j / ratio + w;
        dirtyRows[1] = -(h >> 1);
        int filled;
        // A zero-width fill queues nothing, which also keeps the 2048 / filled division below from
        // dividing by zero.
        if ((filled = (i - j) * span / ratio) != 0) {
          dirtyRows[2] = filled;
          dirtyRows[3] = h;
          int[] arr = dirtyRows;
          int near = l;
          int x2 = m;
          int y2 = n;
          // rotate the bar rectangle by the direction's pair of factors
          int c = cellOwners[near << 2],
              c2 = cellOwners[(near << 2) + 1];
          y2 += -c * arr[1] - c2 * arr[0];
          x2 += c * arr[0] - c2 * arr[1];
          int rotW = -c * arr[3] - c2 * arr[2];
          int rotH = c * arr[2] - c2 * arr[3];
          // Negative extents after rotation are flipped so the rectangle keeps a positive width
          // and height, moving the origin to the far edge.
          if (rotW < 0) {
            y2 += rotW + 1;
            rotW = -rotW;
          }
          if (rotH < 0) {
            x2 += rotH + 1;
            rotH = -rotH;
          }
          arr[0] = y2;
          arr[1] = x2;
          arr[2] = rotW;
          arr[3] = rotH;
          width = bufferSize;
          arr = dirtyRows;
          // Effect step length is chosen so the fill sweeps across filled pixels over the
          // 2048-tick duration.
          length = 2048 / filled + 1;
          frame = width;
          w = allocEffectSlot();
          effectQueue[w] = 9;
          effectQueue[w + 1] = frame;
          effectQueue[w + 2] = 2048;
          effectQueue[w + 3] = -1;
          effectQueue[w + 4] = length;
          // Packs x and y, then width and height, into 16-bit halves; values must fit in 16 bits
          // to unpack cleanly.
          effectQueue[w + 5] = arr[0] << 16 | arr[1];
          effectQueue[w + 6] = arr[2] << 16 | arr[3];
        }
      }
      return;
    }
    if (command == 17) {
      addEffect(arg1, bufferSize);
      return;
    }
    if (command == 18) {
      addEffect(arg1, bufferSize);
      return;
    }
    if (command == 22) {
      int baseX = bufferSize;
      int cell = arg1;
      int count = arg2;
      int slot = allocEffectSlot();
      effectQueue[slot] = 10;
      effectQueue[slot + 1] = baseX;
      effectQueue[slot + 2] = 128;
      effectQueue[slot + 3] = count;
      effectQueue[slot + 4] = cell;
      return;
    }
  }

  /**
   * Resets per-round state and places the cursor on the cell stored in bestTime, using the same
   * hex layout as the board drawing.
   */
  private static void resetGame() {
    bonusCount = levelBase;
    statusText = ":";
    statusText = new StringBuffer().append(":").append(formatNumber(bonusCount)).toString();
    if (totalWork > 0) {
      // Ratios are kept in 12-bit fixed point, so 4096 means 1.0; a zero total leaves the old
      // value in place.
      progressY = (elapsedWork << 12) / totalWork;
    }
    if (maxValue > 0) {
      ratioA = (currentValue << 12) / maxValue;
    }
    roundActive = true;
    expireTick = 1;
    nextEventTimeB = 0;
    nextEventTimeC = 0;
    offsetGX = 0;
    alpha = 0;
    offsetGZ = screenWidth << 12;
    messageOffset = 0;
    bonusTimer = 0;
    bonusTier = -1;
    comboCount = 0;
    // bestTime encodes a cell as row * 10 + column. Despite the name, row holds the column digit,
    // which also picks the half-cell shift for odd columns.
    int row = bestTime % 10;
    aiBuffer[1] = bestTime / 10 * 21 + (row & 1) * 10 + boardOffsetY;
    aiBuffer[0] = row * 21 + boardOffsetX;
    // Cursor coordinates are stored in 20.12 fixed point and read back with >> 12.
    aiBuffer[0] <<= 12;
    aiBuffer[1] <<= 12;
    iterCount = 0;
  }

  private static void drawBottomBand() {
    // bufferCount must be at least 1, since it indexes columnIndex and colorRamp at bufferCount -
    // 1.
    int sprite = columnIndex[bufferCount - 1] + 4;
    int color = colorRamp[35 + (bufferCount - 1)];
    int w = getImageWidth(sprite);
    int h = getImageHeight(sprite);
    if (h < screenHeight) {
      graphics2.setColor(color);
      graphics2.fillRect(0, 0, screenWidth, screenHeight - h);
    }
    int y = screenHeight - h;
    // The first tile starts left of zero so the repeated tiles come out centred on the screen; the
    // loop covers the full width.
    for (int x = (screenWidth - w >> 1) % w - w; x < screenWidth; x += w)
      drawFrame(sprite, x, y, 0, 0);
  }

  private static void drawMarkers(boolean flag) {
    for (int k = 0; k < 9; k++)
      for (int j = 0; j < 10; j++) {
        if (captureFlags[j + k * 10] >= 1)
          drawFrame(62, boardOffsetX + j * 21, boardOffsetY + k * 21 + (j & 1) * 10, 0, 0);
      }
  }

  /**
   * Kind 10 cycles through five frames, stepping every 100 ticks and showing the base frame for
   * the other half of each 1000-tick period.
   */
  private static int getTileFrame(int k) {
    if (k == 10) {
      int j = tick2 / 100 % 10;
      if (j >= 5) j = 0;
      return 63 + (k - 2) + j;
    }
    return 63 + (k - 2);
  }

  private static void drawCells() {
    for (int row = 0; row < 9; row++)
      for (int col = 0; col < 10; col++) {
        int cellIndex;
        byte kind = tileKind(getCell(cellIndex = cellIndex(col, row)));
        // Cells carrying any high-nibble animation flag are skipped here, so the effects drawn
        // from those flags are shown in place of the static tile.
        if ((cellFlags2[cellIndex] & 0xf0) != 0) continue;
        int x = boardOffsetX + col * 21;
        int y = boardOffsetY + row * 21 + (col & 1) * 10;
        // Kinds 0, 1, 15 and any above 10 have no tile frame.
        if (kind == 15 || (kind <= 1) || (kind > 10)) continue;
        // Bits 4 to 6 of the cell hold an overlay index; only 1 to 5 map to frames.
        byte overlay = (byte) ((getCell(cellIndex) & 0x70) >> 4);
        drawFrame(getTileFrame(kind), x + 1, y + 1, 0, 0);
        if (overlay >= 1 && overlay <= 5) drawFrame(76 + (overlay - 1), x + 1, y + 1, 0, 0);
      }
  }

  private static void drawTimer(int x, int y) {
    x += offsetX;
    y += offsetY;
    drawFrame(129 + settings[4] / 10 - 1, x, y, 0, 0);
    if (hasFlag(activeCell, 1)) drawFrame(106 + tick2 / 96 % 4, x, y, 0, 0);
    if (holdTimer > 0) {
      int phase = holdTimer % 600;
      // The hold animation picks one of four frames per 600-tick cycle; phase 450 gives frame 113.
      drawFrame(110 + (phase << 2) / 600, x, y, 0, 0);
    }
  }

  private static void drawPanel(int x, int thickness, int y) {
    int border = 3;
    int k = tick2 % 1024;
    // Triangle wave over 1024 ticks, so k runs from 0 up to 512 and back, driving the pulsing
    // colour.
    if (k > 512) k = 1024 - k;
    int col;
    if (cardCount > 0) {
      int rank = findLowestRank() - 2;
      col = interpolateColor(colorRamp, rank * 5, 5, k, 512);
    } else {
      col = blendColor(0, 0xffffff, 256 * k / 512);
    }
    int size = 26;
    int left = -2 + (aiBuffer[0] >> 12);
    int top = -2 + (aiBuffer[1] >> 12);
    graphics2.setColor(col);
    graphics2.fillRect(left + border, top + 1, size - border * 2, thickness + 1);
    graphics2.fillRect(left + border, top + size - thickness - 2, size - border * 2, thickness + 1);
    graphics2.fillRect(left + 1, top + border, thickness, size - border * 2);
    graphics2.fillRect(left + size - thickness - 1, top + border, thickness, size - border * 2);
    graphics2.setColor(0);
    drawHLine(left + border, top, left + size - border);
    drawHLine(left + thickness + 2, top + thickness + 1, left + size - thickness - 2);
    drawHLine(left + border, top + size - 1, left + size - border);
    drawHLine(left + thickness + 2, top + size - thickness - 2, left + size - thickness - 2);
    drawVLine(left, top + border, top + size - border);
    drawVLine(left + thickness + 1, top + thickness + 2, top + size - thickness - 2);
    drawVLine(left + size - 1, top + border, top + size - border);
    drawVLine(left + size - thickness - 2, top + thickness + 2, top + size - thickness - 2);
    // Cuts the corners diagonally in black, then fills the inside of each cut with the panel
    // colour so the frame looks rounded.
    if (border > 1) {
      for (int step = 1; step < border; step++) {
        drawHLine(left + step, (top + border) - step, (left + step) + 1);
        drawHLine((left + size) - 1 - step, (top + border) - step, (left + size) - step);
        drawHLine(left + step, ((top + size) - 1 - border) + step, (left + step) + 1);
        drawHLine((left + size) - 1 - step, ((top + size) - 1 - border) + step, (left + size) - step);
      }
      graphics2.setColor(col);
      for (int step = 1; step < border - 1; step++) {
        drawHLine((left + step) + 1, (top + border) - step, left + border);
        drawHLine((left + size) - 1 - step, (top + border) - step, (left + size) - border);
        drawHLine((left + step) + 1, ((top + size) - 1 - border) + step, left + border);
        drawHLine((left + size) - 1 - step, ((top + size) - 1 - border) + step, (left + size) - border);
      }
    }
  }

  private static void drawSlope(int sprite, int x, int y, int size, int length) {
    int w1 = getImageWidth(sprite);
    getImageWidth(sprite);
    int w2 = getImageWidth(sprite + 2);
    int w3 = getImageWidth(sprite + 1);
    int h3 = getImageHeight(sprite + 1);
    // Segments are laid from the tip back toward the cap; the last one that would overrun half the
    // cap width is clipped, and the clip is reset to the full screen afterwards.
    int pos = length - w2;
    int cy = -(h3 >> 1);
    drawBar(sprite + 2, x, y, pos, cy, size, size);
    do {
      if ((pos -= w3) < w1 / 2) {
        fillClippedRect(x, y, w1 / 2, -(h3 >> 1), w3, h3, size);
        drawBar(sprite + 1, x, y, pos, cy, size, size);
        setClip(0, 0, screenWidth, screenHeight);
        break;
      }
      drawBar(sprite + 1, x, y, pos, cy, size, size);
    } while (true);
  }

  private static void drawSpriteSlice(
      int sprite,
      int x,
      int y,
      int orientation,
      int length,
      int value,
      int size,
      boolean withCap,
      boolean solid) {
    drawSlope(sprite, x, y, orientation, length);
    int scale = scaleBase(value, 4096);
    int capWidth = getImageWidth(sprite);
    int baseWidth = getImageWidth(sprite);
    int tipWidth = getImageWidth(sprite + 2);
    getImageWidth(sprite + 4);
    int segWidth = getImageWidth(sprite + 3);
    int pos;
    int segHeight = getImageHeight(sprite + 3);
    int segY = -(segHeight >> 1);
    if (withCap) {
      // value is scaled against scaleBase(value, 4096), so the fill position runs from the cap
      // centre up to the tip as value grows.
      pos = (capWidth >> 1) + (length - (capWidth >> 1) - tipWidth) * value / scale;
      drawBar(sprite + 4, x, y, pos, segY, orientation, orientation);
    } else {
      pos = capWidth + (length - tipWidth - capWidth) * value / scale;
    }
    if (solid) {
      graphics2.setColor(12554080);
      if (orientation == 0) graphics2.fillRect(x, y - segHeight / 2, pos, segHeight);
      else graphics2.fillRect(x - segHeight / 2, y - pos, segHeight, pos);
      drawBar(sprite, x, y, 0, -baseWidth / 2, orientation, 0);
    } else
      do {
        if ((pos -= segWidth) < capWidth / 2) {
          fillClippedRect(x, y, capWidth / 2, -(segHeight >> 1), segWidth, segHeight, orientation);
          drawBar(sprite + 3, x, y, pos, segY, orientation, orientation);
          setClip(0, 0, screenWidth, screenHeight);
          drawBar(sprite, x, y, 0, -baseWidth / 2, orientation, 0);
          break;
        }
        drawBar(sprite + 3, x, y, pos, segY, orientation, orientation);
      } while (true);
  }

  private static void drawNumberBox(int index, int x, boolean flag, boolean flag2) {
    int value = (index - 1) % 10 + 1;
    // Shows one less when forced, or blinks the last level every 128 ticks during the first 1024
    // clock ticks.
    if (flag2 || (flag && (clock < 1024) && (clock / 128 & 1) == 1)) value--;
    int column = (index - 1) / 10;
    int sprite = columnIndex[column];
    // Every three levels add one sprite layer, clamped to layers 0 through 3.
    int digit = value / 3;
    if (digit < 0) digit = 0;
    else if (digit > 3) digit = 3;
    getImageWidth(sprite);
    int h = getImageHeight(sprite);
    int cx = x >> 1;
    int panelH = screenHeight - h;
    panelH -= 25;
    int panelY = panelH >> 1;
    panelY += 19;
    drawFrame(174, cx, panelY + h - 12, 17, 0);
    for (int layer = 0; layer <= digit; layer++) {
      int cy2 = panelY;
      if (layer == 1) cy2 += h - getImageHeight(sprite + layer);
      else if (layer == 2) cy2 += columnOffsets[(index - 1) / 10];
      drawFrame(sprite + layer, cx, cy2, 17, 0);
    }
  }

  private static void drawBox(int sprite, int x, int y, int length, int width, int color) {
    int h = getImageHeight(sprite);
    int w = getImageWidth(sprite);
    int h2 = getImageHeight(sprite + 1);
    int extra = 0;
    if (h < h2) extra = h2 - h;
    if (color > 0) {
      graphics2.setColor(color);
      graphics2.fillRect(x + h, y + h, length - h * 2 + extra, width - h * 2 + extra);
    }
    drawFrame(sprite + 1, x, y, 0, 0);
    drawFrame(sprite + 1, x + length - h, y, 0, 1);
    drawFrame(sprite + 1, x + length - h, y + width - h, 0, 2);
    drawFrame(sprite + 1, x, y + width - h, 0, 3);
    setClip(x + h, y, length - h * 2 + extra, width + extra);
    // Edge tiles are laid from the far end toward the start under a clip so partial tiles never
    // overdraw the corners.
    for (int offset = length - h + extra; offset > h; offset -= w) {
      drawFrame(sprite, x + offset - w, y, 0, 0);
      drawFrame(sprite, x + offset - w, y + width - h + extra, 0, 2);
    }

    setClip(x, y + h, length + extra, width - h * 2 + extra);
    for (int offset = width - h + extra; offset > h; offset -= w) {
      drawFrame(sprite, x, y + offset - w, 0, 3);
      drawFrame(sprite, x + length - h + extra, y + offset - w, 0, 1);
    }

    setClip(0, 0, screenWidth, screenHeight);
  }

  private static void drawHud(boolean flag) {
    fillGradientBar(0, 0, screenWidth, screenHeight, 527136, 5463967, 256);
    // alpha in 12-bit fixed point slides the box in from the right; at 0 it sits a quarter of the
    // screen width plus 50 pixels in from the edge.
    int j = (4096 - alpha) * ((screenWidth * 25) / 100 + 50) >> 12;
    drawNumberBox(settings[4], screenWidth - j, false, flag);
  }
}
