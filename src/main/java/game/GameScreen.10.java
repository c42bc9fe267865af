package game;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
	private static short[][] levelData;
	private static boolean initialized = false;
	private static byte[] resourceData = new byte[273873];
	private static int[] resourceIndex = new int[235];
	private static int[] intTable;
	private static int counter = 0;
	private static Object[] images;
	private static int screenWidth;
	private static int screenHeight;
	private static Font font = Font.getFont(0, 0, 8);
	private static int keyState;
	private static int pressedKey = -1;
	private static int releasedKey = -1;
	private static int offsetX = 0;
	private static int offsetY = 0;
	private static int viewWidth = GameScreen.screenWidth;
	private static int viewHeight = GameScreen.screenHeight;
	private static int tickTime;
	private static int lastTick;
	private static int frameTime;
	private static boolean running;
	private static int pointerX;
	private static int pointerY;
	private static int[] softKeys = new int[4];
	private static byte[] settings;
	private static short[] config;
	private static boolean dirty;
	private static byte colorIndex;
	private static String[] strings = new String[204];
	private static int stateTimer = 0;
	private static Graphics graphics;
	private static Graphics bufferGraphics;
	private static boolean exitRequested = false;
	private static boolean exiting;
	private static ByteArrayOutputStream saveBuffer;
	private static DataOutputStream dataOut;
	private static boolean saving;
	private static GameMidlet midlet;
	private static int[] rowTotals = new int[5];
	private static int[] rowCounts = new int[5];
	private static int[] columnCounts = new int[9];
	private static int touchStartX;
	private static int touchStartY;
	private static int touchLastX;
	private static int touchLastY;
	private static int boardSize1;
	private static int boardSize2;
	private static int[] highScores;
	private static short[] cellTypes = new short[80];
	private static int itemCount;
	private static String hintText;
	private static int boxX;
	private static int boxY;
	private static int boxWidth;
	private static int boxHeight;
	private static int linesX;
	private static int linesY;
	private static int linesSource;
	private static int currentLine;
	private static String caption;
	private static byte[] cellValues;
	private static byte[] cellColors;
	private static byte[] cellStates;
	private static byte[] cellMarks;
	private static byte[] cellFlags;
	private static int[] cardIds;
	private static int cardCount;
	private static int panelTimer;
	private static int logoSlide;
	private static int headingSlide;
	private static int boardOffsetX;
	private static int boardOffsetY;
	private static int cellWidth2;
	private static int cellHeight;
	private static int screenIndex;
	private static int arrowWidth;
	private static int arrowY;
	private static int labelIndex;
	private static boolean showInfo;
	private static int panelMode;
	private static int argA;
	private static int argB;
	private static int argC;
	// Effect slots of 7 ints: type, start time, duration, cell index, then three parameters.
	private static int[] effectQueue;
	private static int cursorCell;
	private static boolean altStep;
	private static boolean confirmPending;

	private static void drawScrollingBackground(int x) {
		// The column pitch is the widest tile plus 1/16 of it. The scroll offset is x*pitch/3000
		// less one screen width, so x of 0 starts with the columns off to the right.
		int i = cellWidth2 + (cellWidth2 >> 4);
		int mx = ((x * i) / 3000) - screenWidth;
		int k = mx;
		int v = 212;

		int imgW = getImageWidth(v);
		int imgH = getImageHeight(v);
		int base = (screenHeight - imgH) >> 1;

		int prefix = base % imgH;
		int startY = prefix - imgH;

		for (int y = startY; y < screenHeight; y += imgH) {
			int prefix2 = ((screenWidth - imgW) >> 1) - k;
			// The tile origin is wrapped into [0, imgW) even for negative offsets, because the %
			// operator keeps the sign of the left side.
			int prefix3 = prefix2 < 0 ? ((prefix2 % imgW) + imgW) : (prefix2 % imgW);
			int startX = prefix3 - imgW;
			for (int xq = startX; xq < screenWidth; xq += imgW) {
				drawFrame(v, xq, y, 0, 0);
			}
		}

		// This fits as many rows as possible with a gap of height/32 in each, then spreads the
		// leftover height evenly into v4+1 gaps.
		int v4 = screenHeight / (cellHeight + (screenHeight >> 5));
		int v5 = (screenHeight - (v4 * cellHeight)) / (v4 + 1);
		int v6 = ((mx + i) / i) - 1;
		int v7_ = ((mx + i + screenWidth) / i);

		for (int col = v6; col < v7_; col++) {
			if (col < 0) {
				continue;
			}
			for (int frameIdx = 0; frameIdx < v4; frameIdx++) {
				// Frames 205 to 210 cycle along the column-major order of the sprites.
				int frame = (((col * v4) + frameIdx) % 6) + 205;
				drawFrame(frame, (col * i) - mx + (cellWidth2 >> 1),
						(frameIdx * (cellHeight + v5)) + v5 + (cellHeight >> 1), 3, 0);
			}
		}
	}

	private static void drawHeading(String s, int color) {
		int y = (headingSlide * 28) >> 12;
		graphics.setColor(0xE3DE95);
		drawText(0, s, screenWidth >> 1, y, Graphics.HCENTER | Graphics.BOTTOM);
	}

	private static void drawLogo() {
		int sx = screenWidth - ((logoSlide * ((screenWidth * 25 / 100) + 50)) >> 12);
		int sy = ((screenHeight << 1) / 10) - 50;
		drawFrame(0xa2, sx, sy, 0, 0);
	}

	private static void drawSidePanel() {
		int panelY = boxY;
		int maxH = boxHeight;
		// The panel grows from 22 px to full height over its first 250 time units, and its text is
		// drawn only once it is full size.
		int h = panelTimer < 250 ? (22 + (panelTimer * (maxH - 22) / 250)) : maxH;
		drawBox(163, boxX, panelY, boxWidth, h, 0xffffff);

		int scrollAnimX = Math.min(screenWidth - 100, (boxX + boxWidth - 11) - 25);
		drawFrame(165, scrollAnimX, (panelY - 31) + 11, 0, 0);

		graphics.setColor(0);

		if (panelTimer >= 250) {
			drawLines(linesSource, linesX, linesY, currentLine);
		}

		boolean leftArrow = currentLine > 0;
		boolean rightArrow = currentLine < itemCount - 1;
		drawArrows(leftArrow, rightArrow);
	}

	/**
	 * Values below 10 make tens 0, and a unit of 0 then gives 159, the entry before the 157 to 159
	 * range. The pseudo-random pick for a unit not divisible by 3 depends only on the value, so it
	 * stays stable between frames.
	 */
	private static void drawNumberTile(int value, boolean noBackground) {
		int tens = value / 10;
		int unit = value % 10;

		int tType;
		boolean red = false;

		if (unit == 0) {
			tType = 164 + (tens - 1) * 5;
		} else if (unit % 3 == 0) {
			int sub = unit / 3;
			if (noBackground) {
				tType = 163 + tens * 5;
			} else {
				tType = 160 + tens * 5 + sub - 1;
				if (sub <= 3) {
					red = true;
				}
			}
		} else {
			tType = 157 + (value * 1103515245 + 12345 & 0x7ffffff) % 3;
			red = true;
		}

		showLabel(tType, red);
	}

	/**
	 * A type of 0 or less keeps the label from the previous call, so the panel can be redrawn
	 * without its arguments.
	 */
	private static void showLabel(int topType, boolean hasTop) {
		if (topType > 0) {
			labelIndex = topType;
			showInfo = hasTop;
		}

		String msg = strings[labelIndex];
		if (showInfo) {
			int type = scoreTier(readOptionInt(6)) + 25;
			msg = replacePlaceholder(msg, strings[type], 1);
		}

		int y = ((screenHeight << 1) / 10) - 50 + 4;
		int boxY = y + 100;
		drawTextBox(0, msg, 4, boxY, screenWidth - 8,
				(screenHeight - 1 - getFontHeight(1024) - boxY - 4),
				15, 15, 11, true);
	}

	/**
	 * Loads the image group for the new screen only after the old one is released. Screen 7 also
	 * measures the largest of frames 205 to 210 for the scrolling background.
	 */
	private static void setScreen(int idx) {
		if (idx > 0 && idx != screenIndex) {
			releaseScreen();
			screenIndex = idx;

			loadImageGroup(3 + screenIndex - 1);

			if (screenIndex == 7) {
				cellWidth2 = 0;
				cellHeight = 0;
				for (int k = 0; k < 6; k++) {
					cellWidth2 = max(cellWidth2, getImageWidth(k + 205));
					cellHeight = max(cellHeight, getImageHeight(k + 205));
				}
			}
		}
	}

	private static void releaseScreen() {
		if (screenIndex > 0) {
			unloadImageGroup(3 + screenIndex - 1);
			screenIndex = 0;
		}
	}

	private static void setArrowLayout(int width, int height) {
		arrowWidth = width;
		arrowY = height;
	}

	private static void drawArrows2(boolean arrowUp, boolean arrowDn) {
		if (arrowUp) {
			drawFrame(0, (screenWidth >> 1) - arrowWidth / 2, arrowY, 10, 0);
		}
		if (arrowDn) {
			drawFrame(1, (screenWidth >> 1) + arrowWidth / 2, arrowY, 6, 0);
		}
	}

	private static void showPanel(int blind) {
		panelMode = blind;
		String msg;
		if (blind == 0) {
			int tier = scoreTier(readOptionInt(6));
			msg = strings[tier + 98] + ' ';
			msg += replacePlaceholder(strings[103],
					formatNumber(readOptionInt(6)), 1);
		} else {
			int a1 = 10 + (panelMode - 1);
			byte a2 = settings[a1];
			// Each panel mode owns 4 strings starting at 78, chosen by its setting byte stored at
			// index 9 + mode.
			int stringId = ((panelMode - 1) << 2) + a2;
			msg = strings[stringId + 78];
		}

		int y = (((screenHeight - 1 - getFontHeight(1024)) - 77) - 4);

		setArrowLayout(73, 32);

		drawTextBox(0, msg, 4, 68,
				screenWidth - 8, y, 13, 13, 0, true);
	}

	private static void drawNamedText(int stringId, int modifier, int swipeMsg) {
		argA = stringId;
		drawMessage(strings[argA], modifier, swipeMsg);
	}

	private static void drawMessage(String text, int modifier, int copied_b) {
		argB = modifier;
		argC = copied_b;

		int y = 0;
		if (modifier >= 0) {
			y += 29;
		}

		if (copied_b >= 0) {
			int height = getImageHeight(copied_b);
			y += (height + 4);
		}
		int h = screenHeight - 1 - getFontHeight(1024) - y;
		drawTextBox(1024, text, 0, y, screenWidth, h, 4, 4, 0, true);
	}

	/**
	 * Returns the index of the first free 7-int slot (type 0). When none is free the array
	 * doubles, keeping old slots in place, and the first slot of the new half is returned, so
	 * callers always get a usable index.
	 */
	private static int allocEffectSlot() {
		int size = effectQueue.length;

		for (int i = 0; i < size; i += 7) {
			if (effectQueue[i] == 0) {
				return i;
			}
		}

		int newSize = size << 1;
		int[] tmp = new int[newSize];
		for (int i = 0; i < size; i++) {
			tmp[i] = effectQueue[i];
		}
		// The old array is dropped only after every int has been copied, so no live effect is lost
		// when the queue grows.
		effectQueue = null;
		effectQueue = tmp;

		return size;
	}

	private static void clearEffects() {
		int size = effectQueue.length;

		for (int i = 0; i < size; i += 7) {
			effectQueue[i] = 0;
		}
	}

	/**
	 * Advances every live effect by one tick. A slot whose duration is nonzero and whose start
	 * plus duration has reached the given time is freed first and gets no update; a duration of 0
	 * means the effect never expires by time.
	 */
	private static void updateEffects(int time, int flag) {
		int size = effectQueue.length;

		for (int i = 0; i < size; i += 7) {
			if (effectQueue[i] == 0) {
				continue;
			}
			int age;
			if ((age = effectQueue[i + 2]) != 0 && effectQueue[i + 1] + age <= time) {
				effectQueue[i] = 0;
				continue;
			}

			// Type 5 with no duration rises with an acceleration of 0.25% of its distance from
			// 43008 and a speed capped at 1024. With a duration it slows by 250 per tick. Position
			// and speed are 20.12 fixed point, so 43008 is 10.5 pixels.
			if (effectQueue[i] == 5) {
				if (age == 0) {
					int delta = 43008 - effectQueue[i + 5];
					effectQueue[i + 6] += delta * 25 / 10000;
					if (effectQueue[i + 6] > 1024) {
						effectQueue[i + 6] = 1024;
					}
				} else {
					effectQueue[i + 6] -= 250;
				}

				effectQueue[i + 5] += effectQueue[i + 6];
			} else if (effectQueue[i] == 6) {
				effectQueue[i + 6] += 125;
				effectQueue[i + 5] += effectQueue[i + 6];
			} else if (effectQueue[i] == 11) {
				effectQueue[i + 4] += 25;

				while (effectQueue[i + 4] >= 187) {
					effectQueue[i + 4] -= 187;
					effectQueue[i + 5] += effectQueue[i + 6];

					if (abs(effectQueue[i + 5]) >= 3) {
						effectQueue[i + 6] = -effectQueue[i + 6];
					}
				}
			}
		}
	}

	/**
	 * A duration of 0 frees every slot of that type. Otherwise an effect's end time is only ever
	 * pushed later to time plus duration and never brought earlier, and an open-ended effect
	 * (duration 0) gets that end time.
	 */
	private static void setEffectDuration(int type, int time, int duration) {
		int size = effectQueue.length;

		for (int i = 0; i < size; i += 7) {
			if (effectQueue[i] == type) {
				if (duration == 0) {
					effectQueue[i] = 0;
					continue;
				}
				int age;
				if ((age = effectQueue[i + 2]) == 0 || effectQueue[i + 1] + age < time + duration) {
					effectQueue[i + 2] = (time + duration) - effectQueue[i + 1];
				}
			}
		}
	}

	/**
	 * The type-4 effect lasts 512 time units from the given time, at the given cell index.
	 */
	private static void addEffect(int index, int time) {
		int i = allocEffectSlot();
		effectQueue[i] = 4;

		effectQueue[i + 1] = time;
		effectQueue[i + 2] = 1 << 9;
		effectQueue[i + 3] = index;
	}

	/**
	 * Pass selects the layer: 0 draws cell animations, 1 draws floating sparks, 2 draws score text
	 * and markers, and 3 draws area sparkles. Slots that start in the future are skipped.
	 */
	private static void drawEffects(int time, int pass) {
		int size = effectQueue.length;

		for (int i = 0; i < size; i += 7) {
			int type;
			if ((type = effectQueue[i]) == 0) {
				continue;
			}

			int age;
			if ((age = time - effectQueue[i + 1]) < 0) {
				continue;
			}

			int duration = effectQueue[i + 2];
			int index = effectQueue[i + 3];
			int p1 = 0, p2 = 0;
			// The cell index is row*10+col. Odd columns are pushed 10 px lower to stagger the 21
			// px grid. For example, index 23 gives col 3 and row 2, so x = 63 + boardOffsetX and y
			// = 52 + boardOffsetY.
			if (index >= 0) {
				int col = effectQueue[i + 3] % 10;
				int row = effectQueue[i + 3] / 10;
				p2 = row * 21 + (col & 1) * 10 + boardOffsetY;
				p1 = col * 21 + boardOffsetX;
			}

			if (pass == 0) {
				if (type == 1) {
					int frame;
					// The frame is clamped because age can reach the duration in the same tick it
					// expires, which would give frame 6.
					if ((frame = (age * 6) / duration) >= 6) {
						frame = 5;
					}

					drawFrame(frame + 114, p1 - 8, p2 - 8, 0, 0);
				} else if (type == 7) {
					drawFrame(((age * 7) / duration) + 92, p1, p2, 0, 0);
				} else if (type == 2) {
					int pad = ((age * 6) / duration) - 4;
					graphics.setColor(0xFFFFFF);
					graphics.drawRect(p1 - pad, p2 - pad, 21 + pad * 2, 21 + pad * 2);
					graphics.setColor(0xFFFF00);
					graphics.drawRect((p1 - pad) + 1, (p2 - pad) + 1, (21 + pad * 2) - 2, (21 + pad * 2) - 2);
				} else if (type == 3) {
					int pad = age * 10 / duration;

					drawSpriteClipped(79, p1 + 1, (p2 + 1), 0, 20, (10 - pad), 0, pad);
					drawSpriteClipped(79, p1 + 1, (p2 + 1) + 10 + pad, 0, 20, (10 - pad), 0, 10);
				} else if (type == 10) {
					int yOff = (age * 20) / duration;
					drawSpriteClipped(getTileFrame(effectQueue[i + 4]), p1, p2 + yOff, 0, 20, 20 - yOff, 0, 0);
				} else if (type == 4) {
					int frame;
					if ((frame = ((age * 7) / duration)) >= 7) {
						frame = 6;
					}

					if (frame < 3) {
						drawFrame(0x81 + settings[4] / 10 - 1, p1 - 2, p2 - 2, 0, 0);
					}

					drawFrame(frame + 99, p1 - 12, p2 - 12, 0, 0);
				}
			} else if (pass == 1) {
				if (type == 8) {
					// The seed depends only on the effect's start time and cell, so the spark
					// lands at the same spot every frame rather than jittering.
					int seed = (((effectQueue[i + 1] + index) << 9) + (effectQueue[i + 1] << 1)) * 1103515245
							+ 12345 & 0x7ffffff;

					int randX = p1 + (seed >> 8) % 21;

					int randY = p2 + ((seed % 21) - (effectQueue[i + 5] >> 12));

					drawFrame((age * 6) / 512 + 120, randX, randY, 3, 0);
				}
			} else if (pass == 2) {
				if (type == 5) {
					int value = effectQueue[i + 4];
					int yOff = effectQueue[i + 5] >> 12;
					p1 += 11;
					drawLabel(".".concat(String.valueOf(value)), p1, p2 - yOff, 17);
				} else if (type == 6) {
					int yOff = effectQueue[i + 5] >> 12;
					int x = p1 + 11;
					String s = ":".concat(formatNumber(effectQueue[i + 4]));
					int half = measureText(s) / 2;

					// The text's center x is clamped so the whole label stays inside the screen
					// width.
					if (x <= half) {
						x = half + 1;
					} else if (x + half >= screenWidth) {
						x = screenWidth - (half + 1);
					}

					drawLabel(s, x, p2 - yOff, 17);
				} else if (type == 11) {
					byte val = lowNibble(getCell(index));

					if (val >= 2) {
						p1 += 11;
						p2 += 11;
						drawFrame(126, p1, p2 + effectQueue[i + 5], 3, 0);
					}
				}
			} else if (pass == 3) {
				if (type == 9) {
					// Type 9 packs x and y into the high and low 16 bits of param 5, and width and
					// height into param 6.
					drawSparkles((effectQueue[i + 5] >> 16) & 0xFFFF, effectQueue[i + 5] & 0xFFFF,
							(effectQueue[i + 6] >> 16) & 0xFFFF, effectQueue[i + 6] & 0xFFFF, effectQueue[i + 4], age,
							duration, 0, 0);
				}
			}
		}
	}

	/**
	 * Replays the same pseudo-random sequence from seed 0 each frame, so spark positions stay
	 * stable. One spark is spawned every rate units of age, and each shows for 512 units as 6
	 * frames. A rate of 0 or less never ends the loop, and a width or height of 0 divides by zero.
	 */
	private static void drawSparkles(int x, int y, int width, int height, int rate, int age, int duration, int p1,
			int p2) {
		int seed = 0;
		int e = 0;

		graphics.setColor(0xFFFFFF);

		for (; e < age; e += rate) {
			seed = seed * 1103515245 + 12345 & 0x7ffffff;

			if (e + 512 > age && e + 512 < duration) {
				int sprite_frameW = age - e;
				int sprite_x = x + (seed >> 8) % width + 0 / 1000;
				int sprite_y = y + seed % height + 0 / 1000;

				int animated_frame_index = (sprite_frameW * 6) / 512;
				int frameId = animated_frame_index + 120;
				drawFrame(frameId, sprite_x, sprite_y, 3, 0);
			}
		}
	}

	/**
	 * Each letter starts 200*i/len units later than the one before. In its first 200 units it is
	 * wiped in from the left, fading from black to white. It then turns gold over the next 200,
	 * and in the last 200 before the timer runs out it wipes out and fades to black. A negative
	 * remaining value draws nothing.
	 */
	private static void drawWaveText(String text, int fontId, int dy, int remaining, int timer, boolean degree) {
		if (remaining < 0) {
			return;
		}

		int fontH = getFontHeight(fontId);
		int fy = (screenHeight >> 1) + (dy * (fontH >> 1));
		if (degree) {
			fy -= remaining / 100;
		}

		int len = text.length();
		int fullW = stringWidth(fontId, text);
		int fadeStart = timer - 200 - 200;
		int textW = screenWidth - fullW >> 1;
		for (int i = 0; i < len; i++) {
			// For example, with 5 letters the third letter lags by 80 units.
			int ticksLeftForThisAnimationLetter = remaining - ((i * 200) / len);
			String sub = text.substring(i, i + 1);
			int subW = stringWidth(fontId, sub);
			if (ticksLeftForThisAnimationLetter > 0 && ticksLeftForThisAnimationLetter < timer) {
				int colorGrad = 0xE3DE95;
				if (ticksLeftForThisAnimationLetter < 200) {
					setClip(textW, 0, subW * ticksLeftForThisAnimationLetter / 200, screenHeight);
					colorGrad = blendColor(0, 0xffffff, ticksLeftForThisAnimationLetter * 256 / 200);
				} else if (ticksLeftForThisAnimationLetter > fadeStart) {
					int remaining2 = ticksLeftForThisAnimationLetter - fadeStart;
					setClip(textW + (subW * remaining2 / 200), 0, subW, screenHeight);
					colorGrad = blendColor(0xE3DE95, 0, remaining2 * 256 / 200);
				} else if (ticksLeftForThisAnimationLetter < 400) {
					colorGrad = blendColor(0xffffff, 0xE3DE95,
							(ticksLeftForThisAnimationLetter - 200) * 256 / 200);
				}

				graphics.setColor(0);
				drawText(fontId, sub, textW + (fontH >> 3), fy + (fontH >> 3),
						Graphics.TOP | Graphics.LEFT);

				graphics.setColor(colorGrad);
				drawText(fontId, sub, textW, fy, Graphics.TOP | Graphics.LEFT);

				// The clip is reset after every letter so later drawing is not cut off.
				setClip(0, 0, screenWidth, screenHeight);
			}
			textW += subW;
		}
	}

	private static boolean isConfirmKey(int key) {
		if (matchesKey(key, 103))
			return true;
		boolean BAN = false;

		if (matchesKey(key, 131080) || matchesKey(key, 44)) {
			BAN = true;
		}
		return BAN;
	}

	private static boolean isLeftKey(int key) {
		if (matchesKey(key, 131076))
			return true;
		return false;
	}

	private static boolean isRightKey(int key) {
		if (matchesKey(key, 131078))
			return true;
		return false;
	}

	private static void handleFireKey(int key) {
		if (matchesKey(key, 131072)) {
			playSound(2, 128, 1);

			jumpCursor(3);
		} else if (matchesKey(key, 131074)) {
			playSound(2, 128, 1);

			jumpCursor(1);
		}
	}

	private static int computeCellIndex(int direction, int forward, boolean minus) {
		if (forward != 0) {
			return (cursorCell + forward * 10);
		}

		int i = cursorCell;

		// For a direction d this gives neighbour 3-d, or 3-2d when the alternate step is set.
		int y = 3 - direction - (minus ? direction : 0);
		return neighbourCell(i, y);
	}

	private static boolean isValidMove(int cellIndex) {
		boolean valid = false;

		byte cell = getCell(cellIndex);

		// With cards in play a move must reach a playable, unflagged cell that is the last card's
		// cell or next to it. Without cards any cell of 1 or more will do.
		if (hasCards()) {
			int cardIdx = getCardId(-1);

			if (canPlay(cell) && (cellIndex == cardIdx || isAdjacent(cellIndex, cardIdx) == true)) {
				if (hasFlag(cellIndex, 1) == false) {
					valid = true;
				}
			}

		} else {
			if (cell >= 1) {
				valid = true;
			}
		}

		return valid;
	}

	private static boolean tryOccupy(int cellIndex) {

		if (canSelect(cellIndex)) {
			select(cellIndex);
			return true;
		}
		return false;
	}

	private static void confirmSelection() {
		if (hasCards()) {
			// Confirming on the last card's cell with at least two cards marks the chain for
			// completion rather than adding to it.
			if (cursorCell == getCardId(-1) && cardCount >= 2) {
				confirmPending = true;
			} else {
				if (tryOccupy(cursorCell) == false) {
					resetSelection();
				}
			}
		} else {
			if (canSelect(cursorCell)) {
				select(cursorCell);
			}
		}
	}

	@SuppressWarnings("unused")
	private static void undoMove(boolean includeExternal) {
		if (hasCards()) {
			if (cardCount > 0) {

				int i = cardIds[--cardCount];

				// "2 - 1" is just bit 1. The popped card's flag is cleared and the event is sent
				// only when that bit was set.
				if ((cellFlags[i] & 2 - 1) != 0) {

					cellFlags[i] &= ~(2 - 1);

					onEvent(4, 1, i);
				}
			}

			if (hasCards()) {
				cursorCell = getCardId(-1);
			}
		}
	}

	private static void setCursor(int cellIndex) {
		if (hasCards()) {
			if (tryOccupy(cellIndex)) {
				cursorCell = cellIndex;
			}
		} else {
			cursorCell = cellIndex;
		}
	}

	private static boolean searchNeighbor(int axis, int a1) {
		int cellIndex = cursorCell;

		// Walks one step at a time along the axis and row step until it finds a valid cell,
		// stopping at the left or right edge or outside the 10x9 board.
		while (cellIndex >= 0 && cellIndex < 10 * 9) {

			int x;
			if ((x = (cellIndex % 10)) == 0 && axis < 0) {
				return false;
			}
			if (x >= (10 - 1) && axis > 0) {
				return false;
			}
			int y;
			if ((y = (cellIndex / 10)) < 0 || y >= 9) {
				return false;
			}

			cellIndex += axis + a1 * 10;

			if (isValidMove(cellIndex)) {
				setCursor(cellIndex);
				return true;
			}
		}
		return false;
	}

	private static void moveCursorStep(int dir, int axis, boolean prohibitCheat) {
		int cellIndex = computeCellIndex(dir, axis, altStep);

		int yMod = (cursorCell % 10) & 1;

		int moveTo = -1;
		if (isValidMove(cellIndex)) {
			moveTo = cellIndex;
		} else {
			if (dir != 0) {

				// The alternate step is flipped before the retry. If a move then succeeds with dir
				// nonzero it flips again, so a successful retry leaves it as it was before the
				// call.
				altStep = !altStep;

				cellIndex = computeCellIndex(dir, axis, altStep);
				if (isValidMove(cellIndex)) {
					moveTo = cellIndex;
				}

				else if (getCell(cellIndex) == 0 && !hasCards()) {
					if (searchNeighbor(dir, 0)) {
						return;
					}
				}
			} else {

				if (axis != 0) {
					if (getCell(cellIndex) == 0 && !hasCards()) {
						if (searchNeighbor(dir, axis)) {
							return;
						}
					}
					dir = axis;

					// Sideways moves on the staggered grid pick the row above or the same row from
					// the column parity. Both horizontal neighbours are tried in turn.
					int p3 = (axis < 0) ? (yMod - 1) : yMod;

					for (int i = 0; i < 2; i++) {
						cellIndex = cursorCell + dir + p3 * 10;

						if (isValidMove(cellIndex)) {
							moveTo = cellIndex;
							break;
						}

						dir = -dir;
					}
				}
			}
		}

		if (moveTo >= 0) {
			setCursor(moveTo);
			if (dir != 0) {
				altStep = !altStep;
			}
		}
	}

	private static void moveCursorDirection(int dir, boolean includeCheat) {
		int firstS = neighbourCell(cursorCell, dir);

		if (!tryMoveCursor(dir)) {
			if (getCell(firstS) == 0) {

				int cellIndex;
				int x = dir;
				cellIndex = cursorCell;

				while (cellIndex >= 0 && cellIndex < 10 * 9) {

					int mX;
					// Directions 4 and 5 stop at column 0, and directions 1 and 2 stop at column 8
					// or higher. The walk goes only through empty cells.
					if ((mX = cellIndex % 10) == 0 && (x == 4 || x == 5)) {
						break;
					}
					if (mX >= 10 - 2 && (x == 1 || x == 2)) {
						break;
					}
					int mY;
					if ((mY = (cellIndex / 10)) < 0 || mY >= 9) {
						break;
					}

					cellIndex = neighbourCell(cellIndex, x);

					if (isValidMove(cellIndex)) {
						setCursor(cellIndex);
						break;
					}

					byte cell = getCell(cellIndex);

					if (cell != 0) {
						break;
					}
				}
			} else {
				// When both directions beside the blocked one fail and the blocked cell is the
				// card before the last, the move counts as backing up, so the last card is undone.
				if (!tryMoveCursor((dir + 1) % 6) && !tryMoveCursor((dir + 6 - 1) % 6)
						&& cardCount > 1
						&& firstS == getCardId(-2)) {
					undoMove(true);
				}
			}
		}
	}

	private static boolean tryMoveCursor(int dir) {

		int cellIndex = neighbourCell(cursorCell, dir);
		if (isValidMove(cellIndex)) {
			setCursor(cellIndex);

			return true;
		}

		return false;
	}

	private static void updateStateFlag() {
		config[424] = (short) (hasSave() ? 0 : 2);
	}
}
