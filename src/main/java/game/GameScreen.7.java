package game;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
  private static short[][] gameData;
  private static boolean stateChanged = false;
  private static int[] drawList;
  private static int mode = 0;
  private static int percentage = 100;

  // Canvas size
  private static int canvasWidth;
  private static int canvasHeight;

  private static int frameCount;
  private static int hoverCell = -1;
  private static int selectedCell = -1;
  private static int activeCell = 0;

  // Time
  private static int tick;
  private static int frameRate;
  private static int layoutX;
  private static int layoutY;
  private static int contentOffset;

  private static byte[] settings;
  private static boolean gamePaused;
  private static boolean barLoader;
  private static byte inputMode;
  private static boolean hudVisible;
  private static int uiState;
  private static DataInputStream resourceIn;
  private static String[] strings = new String[204];
  private static int[] fonts = new int[20];
  private static boolean[] allowed = new boolean[110];
  private static boolean frameDone;

  // Display
  private static Graphics gfxMenu;
  private static Graphics overlayGfx;
  private static boolean exiting;

  private static ByteArrayOutputStream byteOut;
  private static DataOutputStream dataOut;
  private static DataInputStream dataIn;
  private static boolean inGame;
  public static boolean canvasReady;
  private static boolean active;
  private static boolean backgroundDirty;
  public static Thread gameThread;
  private static GameScreen instance;
  private static int[] remap1 = new int[5];
  private static int scrollRemainder;

  // Text input
  private static String editText;
  private static int editPosition;
  private static String caption;
  private static boolean inputActive;
  private static int cols;
  private static int lastCharIndex;
  private static int lastCharTime;
  private static int charIndex;
  private static byte[] spriteData;
  private static byte[] charTable;
  private static boolean confirmed;

  private static Random random;
  private static int[] codeMap;

  // Cell/tile system
  private static byte[] cellNotes;
  private static byte[] cellOwners;
  private static byte[] cellValues;
  private static byte[] cellFlags;
  private static int[] cardIds;
  private static int cardCount;
  private static byte[] diagData;
  private static byte[] diagRemap;

  private static int maxValue;
  private static int currentValue;
  private static int totalCardsPlayed;
  private static boolean _wasMatch;
  private static int levelTotalScore;
  private static int messageClock;
  private static int maxCards;
  private static int bestScore;
  private static int maxHiveChain;
  private static int timeBonus;
  private static int roundScore;
  private static int hiveCount;
  private static int lastHiveCell;
  private static int specialCell;

  /** Modal text input: runs the frame loop until the entry is confirmed or the
      game thread stops, then returns the edited text. */
  private static String runSession(String promptText, String currentValue,
                             int width, int mode) {
    caption = promptText;
    editPosition = 31;
    charTable = readBytes(0, 0, 51, (byte[]) null);
    spriteData = readBytes(0, 51, 11, (byte[]) null);
    cols = 8;
    editText = currentValue;
    charIndex = 0;
    inputActive = true; confirmed = false;
    lastCharIndex = -1; lastCharTime = tick;
    // Game input is turned off while editing and the saved flag is restored on return.
    final boolean saved = inGame; inGame = false;
    resetKeys();
    active = true;
    backgroundDirty = true;
    // Each pass handles keys, asks for a repaint and waits for the paint before looping, so the
    // text state is never changed mid-frame.
    while (!confirmed && gameThread != null) {
      while (canvasReady) {
        try { Thread.sleep(100L); } catch (Exception e) {}
        if (gameThread == null) break;
      }
      updateTimer();
      processKeys();
      if (gameThread == null) break;
      instance.refresh();
      // Wait until the frame has been painted
      do {
        frameDone = false;
        try { Thread.yield(); } catch (Exception e) {}
      } while (!exiting || frameDone);
      active = false;
    }
    charTable = null; spriteData = null; inputActive = false;
    inGame = saved;
    return editText;
  }

  /** Fills the screen top-down with a vertical gradient from sC to eC,
      h rows high and w pixels wide. */
  private static void fillGradientBar(int x, int y, int w, int h,
                            final int sC, final int eC, int rounds) {
    // The x, y and rounds arguments are never read; bars always start at the left edge.
    if (0 < canvasWidth && w >= 0 && 0 < canvasHeight && h >= 0) {
      final int step = (h << 8) / 256;
      final int rowStep = (step >> 8) + 1;
      final int sR = sC >> 16 & 0xFF, sG = sC >> 8 & 0xFF, sB = sC & 0xFF;
      // Per-row colour deltas are in 8.8 fixed point, so each channel's start is shifted left by 8
      // too.
      final int dR = ((eC >> 16 & 0xFF) - sR << 8) / 256;
      final int dG = ((eC >> 8 & 0xFF) - sG << 8) / 256;
      final int dB = ((eC & 0xFF) - sB << 8) / 256;
      int curR = sR << 8, curG = sG << 8, curB = sB << 8;
      // Walks rows in 8.8 fixed point; step is h<<8 divided by 256, so it equals h and only the
      // first row is drawn when h > 0. With h == 0 step is 0, but the loop test 0 < 0 fails at
      // once.
      for (int r = 0; r < h << 8; r += step) {
        if (r >> 8 >= canvasHeight) return;
        // Shifts each 8.8 channel back into its byte of 0xRRGGBB; red moves up 8 more bits, blue
        // down 8.
        gfxMenu.setColor(curR << 8 & 0xFF0000 | curG & 0xFF00 | curB >> 8 & 0xFF);
        gfxMenu.fillRect(0, r >> 8, w, rowStep);
        curR += dR;
        curG += dG;
        curB += dB;
      }
    }
  }

  /** Blends c1 towards c2 by pct/256. */
  private static int blendColor(final int c1, final int c2, final int pct) {
    // Red and blue are blended together in one multiply; both sit 16 bits apart, so a product
    // under 2^16 per channel cannot carry into the other. Green is blended on its own.
    return ((c1 & 0xFF00FF) * (256 - pct) + (c2 & 0xFF00FF) * pct & ~0xFF00FF
          | (c1 & 0xFF00) * (256 - pct) + (c2 & 0xFF00) * pct & 0xFF0000) >> 8;
  }

  /** Returns a non-negative random value. */
  private static int nextPositiveRandom() {
    if (random == null) random = new Random();
    int v;
    // Integer.MIN_VALUE negates to itself, so this can still return a negative value.
    if ((v = random.nextInt()) < 0) return -v;
    return v;
  }

  /** Pixel width of a number string drawn with the digit glyphs. */
  private static int measureText(final String text) {
    int w = 0;
    for (int i = 0; i < text.length(); i++) {
      final char ch = text.charAt(i);
      final boolean isSpace = (ch == ' ');
      if (ch >= '0' && ch <= '9') w += frameWidth(149 + (ch - '0'));
      else if (ch == '.')        w += 12;
      else if (ch == ',')        w += 6;
      else if (ch == ':')        w += 12;
      else if (isSpace)          w += 4;
    }
    return w;
  }

  /** Draws a number string with the digit glyphs at the given anchor. */
  private static void drawText(final String text, int x, int y, final int anchor) {
    y += 19;
    int w = measureText(text);
    if ((anchor & 8) != 0) x -= w;
    else if ((anchor & 1) != 0) x -= (w >> 1);
    if ((anchor & 0x20) != 0) y -= 19;
    else if ((anchor & 2) != 0) y -= 9;
    for (int i = 0; i < text.length(); i++) {
      int frame = -1;
      final char ch = text.charAt(i);
      if (ch >= '0' && ch <= '9') {
        frame = 149 + (ch - '0');
        w = frameWidth(frame);
      } else if (ch == ' ') {
        x += 4;   // just advance, no glyph
      } else if (ch == '.') {
        frame = 159;
        w = 12;
      } else if (ch == ',') {
        frame = 160;
        w = 6;
      } else if (ch == ':') {
        frame = 161;
        w = 12;
      }
      if (frame != -1) {
        drawFrame(frame, x, y, 36, 0);
        x += w;
      }
    }
  }

  private static int max(final int a, final int b) { return a > b ? a : b; }

  private static int min(final int a, final int b) { return a < b ? a : b; }

  private static int abs(final int i) { return i < 0 ? -i : i; }

  /** Fixed-point multiply, dropping 6 fraction bits from each factor. */
  private static int fixedMul(final int a, final int b) {
    // Each factor loses 6 fraction bits, so two 12-bit fixed-point values give a 12-bit product;
    // e.g. 4096 * 4096 gives 64 * 64 = 4096.
    return (a >> 6) * (b >> 6);
  }

  /** Moves cur towards target by a fraction of the distance plus max, without overshooting. */
  private static int moveTowards(final int cur, final int target,
                                 final int factor, final int max) {
    final int diff = target - cur;
    // The step uses fixedMul arithmetic; factor 2048 (one half) on diff 640 gives 10 * 32 = 320.
    final int d = (diff >> 6) * (factor >> 6);
    int next;
    // Returns target exactly once the step plus max would reach or pass it, so repeated calls
    // settle with no oscillation.
    if (diff < 0) { if ((next = d - max) < diff) return target; }
    else if ((next = d + max) > diff) return target;
    return cur + next;
  }

  /** Draws a frame at an offset rotated by direction dirIdx. */
  private static void drawSpriteAtDirection(final int frame, final int x, final int y,
                             final int offsetX, final int offsetY, final int dirIdx, final int f) {
    // cellOwners holds four bytes per direction; the first two are a unit vector used to rotate
    // the offset.
    final byte vx = cellOwners[dirIdx << 2];
    final byte vy = cellOwners[(dirIdx << 2) + 1];
    // codeMap entries from 4 onward are read two apart per direction; f picks a further codeMap
    // entry.
    drawFrame(frame, x + (-vx * offsetY - vy * offsetX), y + (vx * offsetX - vy * offsetY),
              codeMap[4 + (dirIdx << 1)], codeMap[f]);
  }

  /** Sets a clip rectangle rotated by direction dirIdx. */
  private static void fillClippedRect(final int tx, final int ty,
                             final int i1, final int i2,
                             final int w, final int h, final int dirIdx) {
    final byte vx = cellOwners[dirIdx << 2];
    final byte vy = cellOwners[(dirIdx << 2) + 1];
    int cx = tx + (-vx * i2 - vy * i1);
    int cy = ty + ( vx * i1 - vy * i2);
    int cw = -vx * h - vy * w;
    int chh = vx * w - vy * h;
    // A rotated width or height can come out negative; this flips it so setClip always gets a
    // positive size with the same covered pixels.
    if (cw < 0)  { cx += cw + 1; cw = -cw; }
    if (chh < 0) { cy += chh + 1; chh = -chh; }
    setClip(cx, cy, cw, chh);
  }

  private static void drawTopBackdrop() {
    final int topTop = canvasHeight - 253;
    if (253 < canvasHeight) {
      gfxMenu.setColor(2695308);
      gfxMenu.fillRect(0, 0, canvasWidth, canvasHeight - 253);
    }
    // Starting x is the centred offset wrapped into one tile width and moved one tile left, so the
    // first tile always covers x = 0.
    for (int x = (canvasWidth - 229 >> 1) % 229 - 229; x < canvasWidth; x += 229)
      drawFrame(28, x, topTop, 0, 0);
    final int l2Y = canvasHeight - 173;
    for (int x = (canvasWidth - 400 >> 1) % 400 - 400; x < canvasWidth; x += 400)
      drawFrame(29, x, l2Y, 0, 0);
    final int l3Y = canvasHeight - 126;
    for (int x = (canvasWidth - 400 >> 1) % 400 - 400; x < canvasWidth; x += 400)
      drawFrame(30, x, l3Y, 0, 0);
  }

  private static void drawScrollingBackdrop() {
    if (253 < canvasHeight) {
      gfxMenu.setColor(2695308);
      gfxMenu.fillRect(0, 0, canvasWidth, canvasHeight - 253);
    }
    // Three layers scrolling at different speeds
    final int bW = 229;
    // Layer speed comes from the shift: <<4 for the back layer, <<2 then *6 for the others, all
    // scaled down by 65536.
    int offset = tick * bW << 4 >> 16;
    // Java % keeps the sign of the dividend, so negative offsets are moved into 0..width-1 to keep
    // tiling from the left edge.
    if (offset < 0) offset = offset % bW + bW;
    else             offset = offset % bW;
    for (int x = -offset; x < canvasWidth; x += bW)
      drawFrame(28, x, canvasHeight, 32, 0);
    final int l2W = 400;
    offset = tick * l2W << 2 >> 16;
    if (offset < 0) offset = offset % l2W + l2W;
    else             offset = offset % l2W;
    for (int x = -offset; x < canvasWidth; x += l2W)
      drawFrame(29, x, canvasHeight, 32, 0);
    offset = tick * l2W * 6 >> 16;
    if (offset < 0) offset = offset % l2W + l2W;
    else             offset = offset % l2W;
    for (int x = -offset; x < canvasWidth; x += l2W)
      drawFrame(30, x, canvasHeight, 32, 0);
  }

  /** Interpolates along a five-entry color ramp starting at fromC, at position t of dur. */
  private static int interpolateColor(final int[] color,
                             final int fromC, final int toC, final int t, final int dur) {
    // pos is the position along four segments in 8.8 fixed point; at t == dur it is 1024, and tn
    // is pulled back to 3 so color[fromC+4] is the last entry read.
    final int pos = (t << 2 << 8) / dur;
    int tn = pos >> 8;
    // toC is not read; the ramp is always the five entries from fromC.
    if (tn == 4) --tn;
    return blendColor(color[fromC + tn], color[fromC + tn + 1], pos - (tn << 8));
  }

  /** Pick the largest font size that still fits within max width. */
  private static int pickFontSize(final String text, final int max) {
    if (textWidth(1026, text) < max) return 1026;
    if (textWidth(1025, text) < max) return 1025;
    return 1024;
  }

  private static void drawIntro() {
    if (backgroundDirty)
      fillGradientBar(0, 0, canvasWidth, canvasHeight, 2695308, 11050737, 256);
    if (barLoader) {
      // Progress bar built from end caps and middle segments
      int fillX;
      // Centres a bar of 18-pixel caps and whole 33-pixel segments; the loop count below must
      // match this segment count.
      int x = fillX = canvasWidth - (canvasWidth - 72) / 33 * 33 - 36 >> 1;
      drawFrame(2, x, canvasHeight >> 1, 6, 0);
      x += 18;
      for (int i = 0; i < (canvasWidth - 72) / 33; i++) {
        drawFrame(3, x, canvasHeight >> 1, 6, 0);
        x += 33;
      }
      drawFrame(4, x, canvasHeight >> 1, 6, 0);
      // The fill grows one segment every 512 ticks and wraps after the full bar.
      final int offset = (tick >> 9) % ((canvasWidth - 72) / 33 + 1);
      for (int i = 0; i <= offset; i++) {
        if (i == 0)       { drawFrame(5, fillX, canvasHeight >> 1, 6, 0); fillX += 18; }
        else if (i > 0 && i < offset) { drawFrame(6, fillX, canvasHeight >> 1, 6, 0); fillX += 33; }
        else if (i == offset) { drawFrame(7, fillX, canvasHeight >> 1, 6, 0); }
      }
      return;
    }
    // Row of pulsing dots
    final int m = canvasWidth - (canvasWidth >> 3) >> 3;
    int x = canvasWidth - (m << 3) >> 1;
    for (int i = 0; i < m; i++) {
      // Phase is offset by the squared distance from the centre dot, so the pulse spreads
      // outwards; & 0x7FF wraps it into 0..2047.
      int phase = tick - ((i - (m >> 1)) * (i - (m >> 1)) << 6) / m & 0x7FF;
      // Folds the phase into a triangle wave peaking at 1024.
      if (phase > 1024) phase = 2048 - phase;
      // phase cubed >> 22 maps 0..1024 to 0..256, giving the blend weight.
      gfxMenu.setColor(blendColor(589932, 12103423, (phase * phase * phase >> 22) * 256 / 256));
      gfxMenu.fillRect(x, (canvasHeight >> 1) - 1, 7, 7);
      x += 8;
    }
  }

  private static void onEvent(final int type, final int param1, final int param2) {
    if (type == 1 && param1 > 0) {
      final int n = cardCount;
      if (n > maxCards) maxCards = n;
      if (n >= 6) {
        // Six cards give one set, each further three give another; e.g. 12 cards give 3.
        final int setsGained = 1 + (n - 6) / 3;
        int tier = 0;
        if (setsGained >= 10 && settings[12] < 3) tier = 3;
        else if (setsGained >= 5 && settings[12] < 2) tier = 2;
        else if (setsGained >= 3 && settings[12] < 1) tier = 1;
        if (tier > 0) raiseStat(2, tier);
        placeRandomPieces(10, setsGained);
      }
      int hives = 0, nines = 0, bonus = 0;
      for (int i = 0; i < n; i++) {
        int tid;
        if ((getCell(tid = getCardId(i)) & 0x0F) == 10) hives++;
        final byte t = getCell(tid);
        final byte kind = (byte) ((t & 0x70) >> 4);
        if (t - 2 >= 7 && lowNibble(t) == 9) nines++;
        if (kind == 4) bonus += 500;
      }
      // Base score grows with the square of chain length: 5 cards give 5*4*25 = 500, plus 1000 for
      // each nine.
      final int base = n * (n - 1) * 25 + nines * 1000;
      // Each hive card in the chain multiplies the base; the kind-4 bonus is added after and is
      // not multiplied.
      final int ms = bonus + base * (hives + 1);
      if (ms > bestScore) bestScore = ms;
      levelTotalScore += ms;
      roundScore += ms;
      // Re-enters onEvent with type 19 before the stat checks below, using the last card of the
      // chain.
      onEvent(19, getCardId(-1), ms);
      shiftCounter(ms);
      int rb = 0;
      if (ms >= 150000 && settings[13] < 3) rb = 3;
      else if (ms >= 100000 && settings[13] < 2) rb = 2;
      else if (ms >= 35000 && settings[13] < 1) rb = 1;
      if (rb > 0) raiseStat(3, rb);
      int bullets = 0;
      if (nines >= 9 && settings[11] < 3) bullets = 3;
      else if (nines >= 6 && settings[11] < 2) bullets = 2;
      else if (nines >= 3 && settings[11] < 1) bullets = 1;
      if (bullets > 0) raiseStat(1, bullets);
      int cardsTier = 0;
      if (n >= 40 && settings[10] < 3) cardsTier = 3;
      else if (n >= 20 && settings[10] < 2) cardsTier = 2;
      else if (n >= 10 && settings[10] < 1) cardsTier = 1;
      if (cardsTier > 0) raiseStat(0, cardsTier);
    } else if (type == 6) {
      final byte bcol = (byte) (((byte) param1 & 0x70) >> 4);
      if (bcol == 1) {
        placeRandomPieces(9, 3);
      } else if (bcol == 2) {
        currentValue -= 10000;
        int tEnd = 0;
        // When settings[4] is a multiple of 10, currentValue is never pushed below a fifth of
        // maxValue.
        if (settings[4] % 10 == 0) tEnd = maxValue / 5;
        if (currentValue < tEnd) currentValue = tEnd;
        if (_wasMatch && !isTimeLow()) {
          _wasMatch = false;
          onEvent(24, 0, 0);
        }
      }
    } else if (type != 8) {
      if (type == 11) {
        postMessage(strings[132] + '\n'
                  + strings[param2 + 38 - 1] + ' '
                  + strings[param1 + 41] + "\n\u0019"
                  + ((param1 << 2) + param2 + 100) + ":\n"
                  + strings[141 + param1 * 3 + param2 - 1], messageClock + 1000);
      } else if (type == 12) {
        int total = maxValue;
        int remaining = currentValue;
        if (settings[4] % 10 == 0) {
          final int cut = total / 5;
          total -= cut;
          remaining -= cut;
        }
        // Bonus is 50 points per 1000 units used; in the multiple-of-10 mode the lowest fifth is
        // excluded from both totals first.
        timeBonus = (total - remaining) * 50 / 1000;
        levelTotalScore += timeBonus;
        roundScore += timeBonus;
        shiftCounter(timeBonus);
        int r = 0;
        // Checks from the largest share used down; all three tiers need settings[14] below 1.
        if (remaining << 2 < total && settings[14] < 1) r = 3;
        else if (remaining * 3 < total && settings[14] < 1) r = 2;
        else if (remaining << 1 < total && settings[14] < 1) r = 1;
        if (r > 0) raiseStat(4, r);
      } else if (type == 16) {
        postMessage(strings[param1 + 200 - 1], messageClock + 1000);
      } else if (type == 4) {
        final int n = cardCount;
        final int previous = hiveCount;
        hiveCount = 0;
        for (int i = 0; i < n; i++) {
          int tid;
          if ((getCell(tid = getCardId(i)) & 0x0F) == 10) {
            lastHiveCell = tid;
            hiveCount++;
          }
        }
        // A chain step counts only when the hive count changed; maxHiveChain stores the count plus
        // one.
        if (previous != hiveCount) {
          if (hiveCount + 1 > maxHiveChain) maxHiveChain = hiveCount + 1;
          if (hiveCount > 0) onEvent(14, previous, hiveCount + 1);
        }
      }
    }

    // These run for every event type, after the type-specific bookkeeping above.
    updateTarget(type, param1, param2);
    // Runs after updateTarget so it sees the cardCount in use for this event.
    if (type == 1) totalCardsPlayed += cardCount;
    applyEvent(type, param1, param2);
    applyEventEffects(type, param1, param2);
    switch (type) {
      case 4:
        if (param1 != 0 && param1 != 2) {
          if (param1 == 1) playSound(13, 100, 1);
        } else {
          // The special sound plays only in the multiple-of-10 mode and on specialCell.
          if (settings[4] % 10 != 0 || param2 != specialCell) {
            playSound(12, 100, 1);
            break;
          }
          playSound(16, 140, 1);
        }
        return;
      case 8:
        playSound(19, 120, 1);
        return;
      case 9:
        playSound(20, 120, 1);
        return;
      case 11:
        playSound(18, 140, 1);
        return;
      case 12:
        playTune(10, 1);
        break;
      case 14:
        playSound(23, 140, 1);
        return;
      case 15:
        playSound(21, 120, 1);
        return;
      case 16:
        playSound(17, 140, 1);
        return;
      case 17:
        playSound(15, 120, 1);
        return;
      case 18:
        playSound(15, 120, 1);
        return;
      case 20:
        endEffects();
        playSound(14, 140, 1);
        return;
      case 24:
        endEffects();
        return;
      default:
        break;
    }
  }

  /** Allocates the 10x9 board and loads the neighbour and direction tables. */
  private static void initBoard() {
    cellValues = new byte[90];
    // The last cell of each ten-wide row is zeroed; new arrays are already zero.
    for (int i = 0; i < 9; i++) cellValues[10 * (i + 1) - 1] = 0;
    diagData = new byte[9];
    diagRemap = new byte[3];
    cellFlags = new byte[90];
    cardIds = new int[90];
    cellNotes = readBytes(0, 5948, 12, (byte[]) null);
    cellOwners = readBytes(0, 5960, 16, (byte[]) null);
    cardCount = 0;
  }

  static private int cellIndex(final int px, final int py) {
    // Returns -1 off the 10x9 board; getCell and setCell treat that as out of range.
    if (px >= 0 && px < 10 && py >= 0 && py < 9) return py * 10 + px;
    return -1;
  }

  /** Cell next to the given cell in direction dir (odd columns are shifted). */
  static private int neighbourCell(final int cell, final int dir) {
    // Each direction is a dx, dy pair in cellNotes; for odd dx the row shift depends on whether
    // cell - 1 is odd, giving offset columns on the hex grid.
    return cell + cellNotes[dir << 1] + (cellNotes[(dir << 1) + 1] - (1 & cellNotes[dir << 1] & cell - 1)) * 10;
  }

  static private boolean isAdjacent(final int i, final int j) {
    for (int d = 0; d < 6; d++) if (neighbourCell(i, d) == j) return true;
    return false;
  }

  static private byte getCell(final int i) { return (i >= 0 && i < 90) ? cellValues[i] : -1; }
  /** Low nibble only; negative values are returned unchanged. */
  static private byte lowNibble(final byte t) { return t < 0 ? t : (byte) (t & 0x0F); }
  static private void setCell(final int i, final int v) { if (i >= 0 && i < 90) cellValues[i] = (byte) v; }
  /**
   * v is ignored; this always sets bit 4.
   */
  static private void markFlag(final int i, final int v) { cellFlags[i] |= 4; }
  static private boolean hasFlag(final int i, final int v) { return (cellFlags[i] & v) != 0; }

  private static boolean hasCards() { return cardCount > 0; }

  /** Value of the first held card below 9, or 2 if there is none. */
  static private int findLowestRank() {
    for (int i = 0; i < cardCount; i++) {
      final byte t = getCell(cardIds[i]);
      // Off-board ids read as -1 through getCell and so are also returned here.
      if (t < 9) return t;
    }
    return 2;
  }

  /** Card at index i; negative indices count from the end. */
  private static int getCardId(final int i) { return cardIds[i < 0 ? cardCount + i : i]; }

  /** Whether a cell with the given value may be added to the current chain. */
  private static boolean canPlay(final byte target) {
    // Values 0 and 1, and all negative values, are never playable.
    if (target < 2) return false;
    final byte t = (byte) ((target & 0x70) >> 4);
    if (t == 3) return false;
    if (t == 5) return true;
    final byte v = lowNibble(target);
    // A low nibble of 15 is a wildcard; kind 5 is always playable.
    if (v == 15) return true;
    if (v != 9 && v != 10) {
      // Scans the chain from the newest card: wildcards are skipped, a kind-5 card with the same
      // value allows the play, and the first plain card of a different value refuses it. Values 9
      // and 10 never block.
      for (int i = cardCount - 1; i >= 0; i--) {
        final byte dVal = getCell(cardIds[i]);
        final byte cv = lowNibble(dVal);
        final byte ct = (byte) ((dVal & 0x70) >> 4);
        if (cv != 15) {
          if (ct == 5 && cv == v) return true;
          if (cv != 9 && cv != 10 && v != cv) return false;
        }
      }
      return true;
    }
    return true;
  }

}
