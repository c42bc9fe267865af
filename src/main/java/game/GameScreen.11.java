package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

  private static short[][] map;
  private static boolean started = false;
  private static int[] lookupTable;
  private static int tickCount = 0;
  private static int screenWidth;
  private static int screenHeight;
  private static int cursor;
  private static int pointerX = -1;
  private static int pointerY = -1;
  private static int lastWidth = GameScreen.screenWidth;
  private static int lastHeight = GameScreen.screenHeight;
  private static int cardTick;
  private static int frameCount;
  private static int waitTime;
  private static byte[] settings;
  private static byte[] stateStack;
  private static boolean soundEnabled;
  private static DataInputStream resourceIn;
  private static String[] strings = new String[204];
  private static int[] auxValues = new int[20];
  private static int pendingCount = 0;
  private static boolean timerShown;
  private static Graphics graphics;
  private static Graphics offscreenGraphics;
  private static ByteArrayOutputStream saveBytes;
  private static DataOutputStream dataOut;
  private static ByteArrayInputStream loadBytes;
  private static DataInputStream loadIn;
  private static boolean active;
  private static boolean needsRepaint;
  private static int[] counts = new int[5];
  private static int[] totals = new int[5];
  private static int sub;
  private static int selection;
  private static int hintIndex;
  private static int menuTop;
  private static int menuLeft;
  private static int menuWidth;
  private static int menuHeight;
  private static int menuRows;
  private static int menuScroll;
  private static String extraText;
  private static byte[] effectBytes;
  private static byte[] gridState;
  private static byte[] selectionMarks;
  private static int[] cardIds;
  private static int cardCount;
  private static byte[] chainCounts;
  private static int chainTotal;
  private static byte[] tripleCounts;
  private static int tripleTotal;
  private static boolean resolving;
  private static int clock;
  private static byte[] cellAnims;
  private static boolean fullRedraw;
  private static boolean boardRedraw;
  private static int animStart;
  private static int nextEventTimeB;
  private static int nextEventTimeC;
  private static String statusText;
  private static int ratioA;
  private static int progressY;
  private static int iterCount;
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
  private static int expireTick;
  private static int[] colorRamp;
  private static int bonusTimer;
  private static int bonusTier;
  private static int[] effectQueue;
  private static int bestTime;
  private static int maxValue;
  private static int currentValue;
  private static int elapsedWork;
  private static int targetValue;
  private static byte recordedByte;
  private static byte recordedFlags;
  private static boolean timeLowWarned;
  private static String levelLabel;
  private static String stageLabel;
  private static boolean outcomeShown;
  private static boolean submitRequested;
  private static int frameDelta;
  private static int bufferSize;
  private static int activeCell;
  private static int rateFactor;
  private static int holdTimer;
  private static int idleTimer;
  private static int direction;
  private static int cycleLength;
  private static int moveCount;
  private static int offsetX;
  private static int offsetY;
  private static int penaltyTimer;

  private static void drawHint() {

    needsRepaint = false;
    drawScrollingBackdrop();
    // With no entries in the current section, only the empty-state frame is drawn.
    if (counts[sub] == 0) {
      drawFrame(31, screenWidth >> 1, 4, Graphics.HCENTER | Graphics.TOP, 0);
      return;
    }
    if (hintIndex != -1) {
      cursor = 0;
      graphics.setColor(0xE3DFA4);
      drawTextWithFont(1025, strings[hintIndex], screenWidth >> 1, 86 + (screenHeight >> 6) - 21 >> 1, Graphics.HCENTER | Graphics.TOP);
    }
  }

  /**
   * Field order must match loadState exactly. cardCount is written as a single byte.
   */
  private static void saveState() {

    try {
      for (int i = 0; i < 90; i++) {
        dataOut.writeByte(gridState[i]);
        dataOut.writeByte(selectionMarks[i]);
      }
      dataOut.writeByte(cardCount);
      for (int i = 0; i < cardCount; i++) {
        dataOut.writeInt(cardIds[i]);
      }
      for (int i = 0; i < 9; i++) {
        dataOut.writeByte(chainCounts[i]);
      }
      dataOut.writeInt(chainTotal);
      for (int i = 0; i < 3; i++) {
        dataOut.writeByte(tripleCounts[i]);
      }
      dataOut.writeInt(tripleTotal);
      dataOut.writeByte(recordedByte);
      dataOut.writeByte(recordedFlags);
      dataOut.writeInt(maxValue);
      dataOut.writeInt(targetValue);
      dataOut.writeInt(currentValue);
      dataOut.writeInt(elapsedWork);
      dataOut.writeInt(bestTime);
    } catch (final Exception ignored) {
    }
  }

  private static void loadState() {

    try {
      for (int i = 0; i < 90; i++) {
        gridState[i] = loadIn.readByte();
        selectionMarks[i] = loadIn.readByte();
      }
      cardCount = 0;
      final byte storedCount = loadIn.readByte();
      for (int i = 0; i < storedCount; i++) {
        // Cards are rebuilt through select, starting from zero, so side effects of selection are
        // replayed.
        select(loadIn.readInt());
      }
      for (int i = 0; i < 9; i++) {
        chainCounts[i] = loadIn.readByte();
      }
      chainTotal = loadIn.readInt();
      for (int i = 0; i < 3; i++) {
        tripleCounts[i] = loadIn.readByte();
      }
      tripleTotal = loadIn.readInt();
      recordedByte = loadIn.readByte();
      recordedFlags = loadIn.readByte();
      maxValue = loadIn.readInt();
      targetValue = loadIn.readInt();
      currentValue = loadIn.readInt();
      elapsedWork = loadIn.readInt();
      bestTime = loadIn.readInt();
      // After loading, the state resumes in resolving mode and the low-time warning is recomputed
      // so it won't fire again.
      resolving = true;
      timeLowWarned = isTimeLow();
    } catch (final Exception ignored) {
    }
  }

  private static boolean isTimeLow() {

    // The time is low once 15000 or less remains.
    return maxValue - currentValue <= 15000;
  }

  private static int getOutcome() {

    // Normal levels are won by reaching the target before time runs out. On every tenth level, the
    // win instead compares the rate against the time used.
    if (settings[4] % 10 != 0) {
      if (currentValue >= maxValue) {
        return 1;
      }
      if (elapsedWork >= targetValue) {
        return 2;
      }
      return 0;
    }
    if (currentValue >= maxValue) {
      return 1;
    }
    // Cross-multiplied so no division is needed. This means rateFactor/targetValue >=
    // currentValue/maxValue.
    if (rateFactor * maxValue >= targetValue * currentValue) {
      return 2;
    }
    return 0;
  }

  private static void updateLevelLabels() {

    // Levels are numbered from 1, with ten stages per world. For example, level 20 gives world 2,
    // stage 10, and stage 10 uses its own label.
    final int world = (settings[4] - 1) / 10 + 1;
    final int stage = (settings[4] - 1) % 10 + 1;
    levelLabel = replacePlaceholder(strings[108], String.valueOf(world), 1);
    stageLabel = stage <= 9 ? replacePlaceholder(strings[109], String.valueOf(stage), 1) : strings[110];
    submitRequested = false;
  }

  private static void updateLogic() {

    // When the timed board animation has run past its end, every cell animation is cleared and the
    // board is redrawn once without them.
    if (expireTick > 0 && bufferSize > expireTick) {
      expireTick = 0;
      animStart = 0;
      for (int i = 0; i < 90; i++) {
        cellAnims[i] = 0;
      }
      boardRedraw = true;
    }

    // Progress toward the target in 1/4096 units. For example, elapsedWork 300 of targetValue 1200
    // gives 1024, a quarter. targetValue must be non-zero here.
    final int scoreRatio = (elapsedWork << 12) / targetValue;
    if (progressY < scoreRatio) {
      // The bar only rises, at two units per elapsed frame unit, and never overshoots the ratio,
      // so a jump in score animates instead of snapping.
      progressY = min(progressY + 2 * frameDelta, scoreRatio);
    }

    if (getOutcome() != 2) {
      // Fixed-point time ratio out of 4096, and maxValue must be non-zero. The bar rises twice as
      // fast as it falls.
      final int timeRatio = (currentValue << 12) / maxValue;
      if (ratioA < timeRatio) {
        ratioA = min(ratioA + 2 * frameDelta, timeRatio);
      } else if (ratioA > timeRatio) {
        ratioA = max(ratioA - frameDelta, timeRatio);
      }
    } else if ((ratioA += 2 * frameDelta) > 4096) {
      ratioA = 4096;
    }

    if (expireTick <= 0) {
      int cell;
      byte code;
      // A random cell only sparkles if its code is at least 2 and its colour bits (0x70) are zero.
      // The 2048 delay spaces these effects out.
      if (nextEventTimeB < bufferSize && (code = getCell(cell = nextPositiveRandom() % 90)) >= 2
          && (byte) ((code & 0x70) >> 4) == 0) {
        nextEventTimeB = bufferSize + 2048;
        final int time = bufferSize;
        // Each effect slot holds four ints: type, start time, duration and cell.
        final int slot = allocEffectSlot();
        effectQueue[slot] = 1;
        effectQueue[slot + 1] = time;
        effectQueue[slot + 2] = 512;
        effectQueue[slot + 3] = cell;
      }
      int otherCell;
      // This second effect picks only cells whose colour bits equal 3, and it has its own 2048
      // cooldown.
      if (nextEventTimeC < bufferSize && (byte) ((getCell(otherCell = nextPositiveRandom() % 90) & 0x70) >> 4) == 3) {
        nextEventTimeC = bufferSize + 2048;
        final int time = bufferSize;
        final int slot = allocEffectSlot();
        effectQueue[slot] = 7;
        effectQueue[slot + 1] = time;
        effectQueue[slot + 2] = 512;
        effectQueue[slot + 3] = otherCell;
      }
    }

    // The clock only runs in state 6 and stops while a submitted selection is resolving.
    if (peekUndo() == 6 && !resolving) {
      currentValue += frameDelta;
      // The low-time event fires once, because timeLowWarned latches until a load recomputes it.
      if (!timeLowWarned && isTimeLow()) {
        timeLowWarned = true;
        onEvent(20, 0, 0);
      }
    }

    // every tenth level has a wandering active cell
    if (settings[4] % 10 == 0) {
      // penaltyTimer above 400 means the board is still shaking. Once it drops below zero it is
      // re-armed at 400 and the offsets are refreshed.
      penaltyTimer -= frameDelta;
      final boolean shaking = penaltyTimer > 400;
      if (activeCell >= 0 && (penaltyTimer < 0 || shaking)) {
        if (!shaking) {
          penaltyTimer = 400;
        }
        if (shaking || hasFlag(activeCell, 1)) {
          // The shake offset is random in plus or minus half of ((width + height) >> 6). For
          // example, 176+208 gives 6, so the offset is between -3 and 3.
          offsetX = (nextPositiveRandom() % ((screenWidth + screenHeight >> 6 << 1) + 1) - (screenWidth + screenHeight >> 6)) / 2;
          offsetY = (nextPositiveRandom() % ((screenWidth + screenHeight >> 6 << 1) + 1) - (screenWidth + screenHeight >> 6)) / 2;
        } else {
          offsetX = 0;
          offsetY = 0;
        }
      }

      if (peekUndo() != 6) {
        holdTimer = -1;
      } else {
        boolean busy = false;
        // Cell 0 is never checked for flag 1 here, because the test is > 0 rather than >= 0.
        if (activeCell > 0) {
          busy = hasFlag(activeCell, 1);
        }
        // Near the end of each cycle, holdTimer counts how long the player has stayed. The window
        // is longer when four moves have been made and a respawn is near.
        int holdWindow = 600;
        if (moveCount == 4) {
          holdWindow = 1800;
        }
        if (idleTimer > cycleLength - holdWindow && !busy) {
          holdTimer += frameDelta;
        } else {
          holdTimer = -1;
        }
        if (expireTick <= 0 && !resolving && (idleTimer += frameDelta) > cycleLength) {
          // The loop subtracts whole cycles so a long frame can't push several moves into one
          // tick. Only one action happens per cycle.
          while (idleTimer > cycleLength) {
            idleTimer -= cycleLength;
          }
          if (!busy) {
            if (activeCell < 0) {
              activeCell = nextPositiveRandom() % 90;
              byte code;
              // The spawn scans forward and wraps, looking for a cell with code 2..8. This loops
              // forever if the board holds no such cell.
              while ((code = getCell(activeCell)) <= 1 || code >= 9) {
                if (++activeCell >= 90) {
                  activeCell = 0;
                }
              }
              onEvent(18, activeCell, 0);
              setCell(activeCell, 15);
              fullRedraw = true;
            } else if (moveCount == 4) {
              onEvent(17, activeCell, 0);
              setCell(activeCell, randomPieceCode());
              activeCell = -1;
              moveCount = 0;
              idleTimer = cycleLength - 1000;
              fullRedraw = true;
            } else if (!hasFlag(activeCell, 1)) {
              // The wanderer tries up to six directions, rotating one way, and it turns before the
              // first try only one time in three. Colours 3 and 4 and flagged cells block it.
              final boolean turnFirst = nextPositiveRandom() % 3 == 0;
              final int step = (nextPositiveRandom() & 1) == 0 ? -1 : 1;
              for (int k = 0; k < 6; k++) {
                if (turnFirst || k > 0) {
                  if ((direction += step) < 0) {
                    direction = 5;
                  } else if (direction > 5) {
                    direction = 0;
                  }
                }
                int target;
                byte code;
                byte kind;
                if ((target = neighbourCell(activeCell, direction)) >= 0 && target < 90
                    && ((kind = lowNibble(code = getCell(target))) >= 2 && kind <= 10)) {
                  byte colour;
                  if ((colour = (byte) ((code & 0x70) >> 4)) != 4 && colour != 3 && !hasFlag(target, 1)) {
                    // The two cells are swapped, so the piece that stood on the target moves back
                    // into the old position.
                    final byte moved = getCell(target);
                    setCell(target, 15);
                    setCell(activeCell, moved);
                    activeCell = target;
                    moveCount++;
                    // The reported direction is reversed, pointing back toward where the wanderer
                    // came from.
                    onEvent(7, activeCell, (direction + 3) % 6);
                    break;
                  }
                }
              }
            }
          }
        }
      }
    }

    if (expireTick <= 0) {
      if (peekUndo() != 7) {
        if (submitRequested) {
          submitRequested = false;
          // A submit clears all marks and then pops the cards in reverse order. Cells that now
          // hold the wanderer code 15 are skipped.
          onEvent(1, cardCount, 0);
          resolving = true;
          for (int i = 0; i < 90; i++) {
            selectionMarks[i] = 0;
          }
          while (cardCount > 0) {
            final int cell = cardIds[--cardCount];
            if (gridState[cell] != 15) {
              onEvent(6, gridState[cell], cell);
            }
          }
        } else if (resolving) {
          computeAiMoves(false);
        }
      } else if (getOutcome() == 2) {
        // activate the first filled diagonal found
        boolean found = false;
        // The board is swept along diagonals (col + row constant, with the row stepping down only
        // on even columns to follow the offset grid). The sweep stops after the first diagonal
        // that has any filled cell.
        for (int diagonal = 0; diagonal < 16; diagonal++) {
          int row = diagonal;
          for (int col = 0; col < 9; col++) {
            int cell;
            byte code;
            if (row < 9 && (code = getCell(cell = cellIndex(col, row))) >= 2) {
              if (!found) {
                found = true;
                onEvent(1, 0, 0);
              }
              onEvent(6, code, cell);
            }
            if ((col & 1) == 0) {
              row--;
            }
            if (row < 0) {
              break;
            }
          }
          if (found) {
            break;
          }
        }
      } else {
        computeAiMoves(true);
      }
    }

    // This marks the frame as updated, so the paint step may run.
    active = true;
  }

  private static void render() {

    final int state = peekUndo();
    final boolean doHud = state != 9 && state != 8;

    // A full redraw also repaints the bottom band. Both paths rebuild cached frame 235, which is
    // then blitted every frame.
    if (fullRedraw) {
      createOffscreen(235);
      setClip(0, 0, screenWidth, screenHeight);
      drawBottomBand();
      drawMarkers(false);
      drawCells();
      fullRedraw = false;
      boardRedraw = false;
      graphics = offscreenGraphics;
    } else if (boardRedraw) {
      createOffscreen(235);
      setClip(0, 0, screenWidth, screenHeight);
      drawMarkers(false);
      drawCells();
      boardRedraw = false;
      graphics = offscreenGraphics;
    }

    setClip(0, 0, screenWidth, screenHeight);
    drawFrame(235, 0, 0, 0, 0);

    final int currentState = peekUndo();
    int timerX = -1;
    int timerY = -1;
    for (int cell = 0; cell < 90; cell++) {
      if (cellAnims[cell] == 0) {
        byte kind;
        if ((kind = lowNibble(getCell(cell))) == 10) {
          final int col = cell % 10;
          // Odd columns sit 10 pixels lower. Cells are 21-pixel steps indexed as row*10+col.
          final int y = cell / 10 * 21 + (col & 1) * 10 + boardOffsetY;
          final int x = col * 21 + boardOffsetX;
          drawFrame(getTileFrame(kind), x + 1, y + 1, 0, 0);
        } else if (kind == 15) {
          final int col = cell % 10;
          final int y = cell / 10 * 21 + (col & 1) * 10 + boardOffsetY;
          final int x = col * 21 + boardOffsetX;
          drawTimer(x - 2, y - 2);
        }
      }
    }
    if (expireTick > 0) {
      int now;
      if ((now = bufferSize) >= expireTick) {
        // Time is clamped below expireTick so progress stays in 0..63 and remaining in 1..64.
        now = expireTick - 1;
      }
      final int progress = (now - animStart << 6) / (expireTick - animStart);
      final int remaining = 64 - progress;
      for (int row = 0; row < 9; row++) {
        for (int col = 0; col < 10; col++) {
          int cell;
          final byte kind = lowNibble(getCell(cell = cellIndex(col, row)));
          byte anim;
          if ((anim = cellAnims[cell]) != 0) {
            final int animType = anim & 0xf0;
            int x = boardOffsetX + col * 21;
            int y = boardOffsetY + row * 21 + (col & 1) * 10;
            if (animType == 32) {
              if (kind > 1) {
                final int dir = anim & 0xf;
                x++;
                y++;
                if (dir == 6) {
                  // Direction 6 means falling in from above. The visible height grows from 0 to 20
                  // as remaining shrinks.
                  final int visible = remaining * 20 >> 6;
                  final byte colour = (byte) ((getCell(cell) & 0x70) >> 4);
                  drawSpriteClipped(getTileFrame(kind), x, y, 0, 20, 20 - visible, 0, visible);
                  if (colour >= 1 && colour <= 5) {
                    drawSpriteClipped(76 + (colour - 1), x, y, 0, 20, 20 - visible, 0, visible);
                  }
                } else {
                  final int from = neighbourCell(cell, dir);
                  final int fromCol = from % 10;
                  int fromY = from / 10 * 21 + (fromCol & 1) * 10 + boardOffsetY;
                  int fromX = fromCol * 21 + boardOffsetX;
                  fromX++;
                  fromY++;
                  // Linear interpolation in 1/64 steps from the neighbour cell's position to this
                  // cell's own position.
                  final int drawX = progress * x + remaining * fromX >> 6;
                  final int drawY = progress * y + remaining * fromY >> 6;
                  if (kind == 15) {
                    // The moving timer is drawn after the loop so it lands on top of the other
                    // tiles.
                    timerX = drawX - 2;
                    timerY = drawY - 2;
                  } else {
                    final byte colour = (byte) ((getCell(cell) & 0x70) >> 4);
                    drawFrame(getTileFrame(kind), drawX, drawY, 0, 0);
                    if (colour >= 1 && colour <= 5) {
                      drawFrame(76 + (colour - 1), drawX, drawY, 0, 0);
                    }
                  }
                }
              }
            } else if (animType == 112) {
              x++;
              y++;
              int frame;
              if ((frame = progress * 6 >> 6) < 2) {
                drawFrame(63 + ((anim & 0xf) - 2), x, y, 0, 0);
              }
              drawFrame(frame + 80, x, y, 0, 0);
            } else if (animType != 64 && animType != 128) {
              if (animType == 80) {
                int frame;
                drawFrame((frame = progress * 6 >> 6) < 2 ? 78 : 63 + (kind - 2), x + 1, y + 1, 0, 0);
                drawFrame(frame + 86, x - 1, y - 1, 0, 0);
              }
            } else {
              x++;
              y++;
              int frame;
              // Dissolve frames run backward through 0..5. The last two frames show a replacement
              // sprite chosen by the animation type.
              if ((frame = (remaining - 1) * 6 >> 6) >= 6) {
                frame = 5;
              }
              final int sprite;
              if (frame >= 2) {
                sprite = 63 + ((anim & 0xf) - 2);
              } else {
                sprite = 71 - (animType == 64 ? 1 : 0);
              }
              drawFrame(sprite, x, y, 0, 0);
              drawFrame(frame + 80, x, y, 0, 0);
            }
          }
        }
      }
      if (timerX >= 0 && timerY >= 0) {
        drawTimer(timerX, timerY);
      }
    }

    final boolean showCards = cardCount > 0;
    if (currentState == 6 && showCards) {
      int count;
      if ((count = cardCount) > 0) {
        for (int k = 0; k < count; k++) {
          final int cell = getCardId(k);
          final int col = cell % 10;
          final int y = cell / 10 * 21 + (col & 1) * 10 + boardOffsetY;
          final int x = col * 21 + boardOffsetX;
          graphics.setColor(0);
          graphics.drawRect(x + 1 - 1, y + 1 - 1, 21, 21);
          int strength;
          // strength is at most 8, so the 4096 clamp never takes effect.
          if ((strength = min(k, 8)) > 4096) {
            strength = 4096;
          }
          // pulsing highlight, phase shifted per card
          int wave;
          // A triangle wave with a period of 2000 ticks, offset 200 per card, maps into
          // -4096..4096 around the midpoint.
          if ((wave = ((cardTick - k * 200) % 2000 << 12 << 2) / 2000) > 8192) {
            wave = 16384 - wave;
          }
          wave -= 4096;
          final int shift = wave * strength / 8;
          int rank;
          if ((rank = findLowestRank() - 2) >= 0 && rank < 7) {
            // Colour comes from a five-step group of the ramp chosen by the lowest rank, and only
            // for ranks 2..8.
            final int colour = interpolateColor(colorRamp, rank * 5, 5, shift + 4096, 8192);
            graphics.setColor(colour);
            graphics.fillRect(x + 1, y + 1, 20, 20);
          }
        }
      }
      drawPanel(2, 8, 3);
    }

    drawEffects(bufferSize, 0);

    int count;
    if (currentState == 6 && showCards && (count = cardCount) > 0) {
      for (int k = 0; k < count; k++) {
        final int cell = getCardId(k);
        byte kind;
        if ((kind = lowNibble(getCell(cell))) > 1) {
          final int col = cell % 10;
          final int y = cell / 10 * 21 + (col & 1) * 10 + boardOffsetY;
          final int x = col * 21 + boardOffsetX;
          if (kind == 15) {
            drawTimer(x - 2, y - 2);
          } else {
            final byte colour = (byte) ((getCell(cell) & 0x70) >> 4);
            drawFrame(getTileFrame(kind), x + 1, y + 1, 0, 0);
            if (colour >= 1 && colour <= 5) {
              drawFrame(76 + (colour - 1), x + 1, y + 1, 0, 0);
            }
          }
        }
      }
    }
    if (currentState == 6 && !showCards) {
      drawPanel(2, 2, 3);
    }

    drawEffects(bufferSize, 1);

    if (doHud) {

      drawText(statusText, screenWidth >> 1, 1, Graphics.HCENTER | Graphics.TOP);

      boolean flash = false;

      if (isTimeLow() && peekUndo() == 6) {
        // The flash toggles sign each time its half-period runs out. The half-period goes from
        // 1000 down to 100 as the remaining time goes from 15000 to 0.
        if (abs(iterCount) > frameDelta) {
          iterCount -= (iterCount < 0 ? -1 : 1) * frameDelta;
        } else {
          // flashes faster as the remaining time runs out
          iterCount = -(iterCount < 0 ? -1 : 1) * ((maxValue - currentValue) * 900 / 15000 + 100);
        }
        flash = iterCount < 0; // flash when negative
      }

      if (settings[4] % 10 == 0) {
        drawSlope(144, layoutY2, layoutX3, layoutPad2, layoutY3);
        drawSpriteAtDirection(144, layoutY2, layoutX3, 0, -4, layoutPad2, layoutPad2);
        // The time marker slides along the track in proportion to the time used. The marker is
        // hidden while flashing.
        int marker = layoutY3 * currentValue / maxValue;
        marker -= 7;
        if (!flash) {
          drawSpriteAtDirection(129 + settings[4] / 10 - 1, layoutY2, layoutX3, marker, -13, layoutPad2, 0);
        }
        int target;
        // The target marker is clamped to the track end.
        if ((target = layoutY3 * rateFactor / targetValue) > layoutY3) {
          target = layoutY3;
        }
        target -= 7;
        drawSpriteAtDirection(147, layoutY2, layoutX3, target, -13, layoutPad2, 0);
      } else {
        drawSpriteSlice(140, layoutY2, layoutX3, layoutPad2, layoutY3, ratioA, 4096, false, flash);
        drawSpriteSlice(135, layoutX1, layoutX2, layoutPad1, layoutY1, progressY, 4096, true, false);
      }
      drawEffects(bufferSize, 3);
    }

    drawEffects(bufferSize, 2);

    if (bonusTimer > 0 && bufferSize < bonusTimer + 3000) {
      // The bonus text shows for 3000 ticks after it was triggered.
      drawWaveText(strings[bonusTier], 1024, 0, bufferSize - bonusTimer, 3000, true);
    }

    switch (state) {
      case 6:
        if (hasCards()) {
          drawFrame(128, screenWidth >> 6, screenHeight - (screenWidth >> 6), Graphics.LEFT | Graphics.BOTTOM, 0);
        }
        break;

      case 5:
        if (outcomeShown) {
          outcomeShown = false;
        }
        drawBox(26, 8, (screenHeight >> 1) - 38, screenWidth - 16, 76, 0x423E6A);
        drawFrame(148, screenWidth >> 1, (screenHeight >> 1) - 28, Graphics.HCENTER | Graphics.BOTTOM, 0);
        drawWaveText(levelLabel, 1024, -2, clock, 2800, false);
        drawWaveText(stageLabel, 1024, 0, clock - 200, 2800, false);
        break;

      case 7:
        final String txt;
        if (getOutcome() == 2) {
          txt = settings[4] % 10 == 0 ? strings[130] : strings[127];
        } else {
          txt = settings[4] % 10 == 0 ? strings[131] : strings[128];
        }
        drawWaveText(txt, pickFontSize(txt, screenWidth), 0, clock, 4096, false);
        outcomeShown = true;
        break;
    }
  }
}
