package app.primary;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

import primary.MainMidlet;

/**
 * Game canvas that keeps all of its state in static fields and runs loading, the splash, the menu
 * and the restaurant game from one thread in run(). Items come from a pool of 50 with two layer
 * slots each, so item n uses indices 2n and 2n + 1 of itemBase, itemTopping and itemExtra.
 * Stations, fryers, grills, blenders and the four customer seats are parallel arrays indexed by
 * slot.
 * <p>
 * initGame resets the fixed pools: 18 slots, 50 items, 3 fryers, 3 grills, 2 blenders and 4 seats. The
 * event queue holds at most 20 entries. All drawing helpers share one selection (cursorRow,
 * cursorColumn) and one clock.
 */
public final class MainCanvas extends GameCanvas implements Runnable {
	private static int[] crcTable;
	private static int crc;
	private static int pngWritePos;
	private static int pngLength;
	private static boolean alphaMode;

	private static byte[] ihdrTag = "IHDR".getBytes();

	private static byte[] plteTag = "PLTE".getBytes();

	private static byte[] chunkTrns = "tRNS".getBytes();

	private static byte[] pngEndChunk = "IEND".getBytes();

	private static byte[] pngDataChunk = "IDAT".getBytes();
	private static short[][] palettes;
	private static boolean palettesLoaded = false;
	/**
	 * Holds one chunk's data; its 4096 bytes bound the stored-block sizes in encodePng.
	 */
	private static byte[] inflateBuffer = new byte[4096];

	/**
	 * Holds both the built PNG, from offset 0, and the raw pixels of the frame being read, at the
	 * tail.
	 */
	private static byte[] imageData = new byte[35020];

	private static int colorType;

	private static boolean transposed;

	private static int pixelWidth;

	private static int pixelHeight;

	private static byte[] pixelCopy = new byte[35020];

	private static int pixelStart;
	/**
	 * frames and frameTypes are parallel arrays indexed by frame number.
	 */
	private static Image[] frames = new Image[427];
	private static int[] frameTypes = new int[427];

	private static int frameDataOffset;

	private static boolean[] soundGroupLoaded;

	private static VolumeControl volumeControl;

	private static Player[] players;

	private static PlayerListener playerListener = new MediaPlayerListener();

	private static int currentSound;

	private static boolean soundEnabled = false;

	private static int screenWidth;

	private static int screenHeight;
	/**
	 * MIDP font constants: face 64 is proportional and 0 is system; style 1 is bold and 0 is
	 * plain; size 8 is small, 0 medium and 16 large.
	 */
	private static Font smallFont = Font.getFont(64, 1, 8);
	private static Font fontDefault = Font.getFont(64, 1, 0);
	private static Font fontLarge = Font.getFont(64, 1, 16);
	private static Font systemSmallFont = Font.getFont(0, 0, 8);
	private static int outlineColor;
	private static int cachedFont = -1;
	private static int cachedFontFrame = -1;

	private static Graphics cachedFontGraphics = null;

	private static int clipX = 0;

	private static int clipY = 0;

	/**
	 * Static initialisers run in order and screenWidth has none, so this starts at 0 and does not
	 * follow later changes to screenWidth.
	 */
	private static int clipWidth = screenWidth;

	private static int clipHeight = screenHeight;

	private static int updateCount;
	private static int tickCount;
	private static int accumulatedTime;
	private static int animationStep;
	private static boolean blinkPhase;
	private static int blinkTime;
	private static boolean aiEnabled;
	private static int currentTime;
	private static int previousTick;
	private static int timeSampleCount;
	private static int frameDelta;
	private static int startTimeMillis;
	private static int[] recentTimes = new int[4];

	private static byte[] options;

	private static byte[] soundTypes;

	private static short[] resourceTable;

	private static int[] resourceOffsets;

	private static boolean initialized;
	private static boolean loadComplete;
	private static byte startupVolume;
	private static boolean loadingBoxPending;
	private static int loadingDots;

	private static DataInputStream resourceStream;

	private static String[] texts = new String[320];

	private static int[] keyQueue = new int[20];

	/**
	 * One held flag per key id below 110; the key helpers bound-check against this size.
	 */
	private static boolean[] buttonDown = new boolean[110];

	private static boolean[] isPressed = new boolean[20];

	private static int keyCount = 0;

	private static boolean keyActivity;

	private static Graphics graphics;

	private static boolean repaintPending = false;

	private static boolean paintDone;

	private static ByteArrayOutputStream bufferOut;

	private static DataOutputStream dataOut;

	private static ByteArrayInputStream bufferIn;

	private static DataInputStream dataIn;

	private static boolean gameLoaded;
	private static boolean inGame;
	private static boolean loading;

	public static boolean paused;

	private static boolean needsRepaint;
	private static boolean fullRedraw;

	private static MainMidlet midlet;

	public static Thread gameThread;

	private static MainCanvas instance;

	private static int lastKeyTime;

	private static Object waitLock = new Object();

	private static boolean idle;
	private static boolean startRequested;
	private static boolean splashActive;
	private static boolean dialogOpen;
	private static boolean splashStarted;
	private static boolean menuInitialized;
	private static int lastTickTime;
	private static int loadingFrameCount;
	private static String statusText;
	private static int[] screenStack = new int[5];
	private static int[] menuIndexStack = new int[5];

	private static int[] listItems = new int[9];

	private static int menuIndex;
	private static int menuMode;
	private static int menuPressedIndex;
	private static int menuScroll;
	private static int menuHoverIndex;
	private static int screenDepth;
	private static int menuVisibleRows;
	private static int highlightY;
	private static int pendingScreen;
	private static int titleTextId;
	private static int scoreTableId;
	private static int scoreScreenMode;

	private static int[] highScores;

	private static String[] highNames;

	private static int linesPerPage;
	private static int lineCount;
	private static int pageCount;
	private static int maxScroll;

	// Alignment per laid-out line; -65535 marks a label/value row
	private static int[] lineAligns = new int[150];
	private static String[] lineText = new String[150];
	private static String[] lineValues = new String[150];
	private static boolean layoutDone;

	private static int boardX;
	private static int boardY;
	private static int boardWidth;
	private static int boardHeight;
	private static int boxX;
	private static int boxY;
	private static int maxLineWidth;
	private static int boxFont;
	private static int topLine;
	private static int maxWidth;
	private static int fontId;
	private static int helpWidth;
	private static int helpHeight;

	private static String inputText;
	private static String helpText;
	private static boolean textMode;
	private static int maxInputLength;
	private static int lastTapDigit;
	private static int lastTapTime;
	private static int tapCharIndex;
	private static boolean cursorVisible;

	private static byte[] keyRangeStart;

	private static byte[] tapChars;

	private static boolean finished;
	private static boolean inputCleared;

	private static Random random;

	// Popup slots hold 4 ints each: x, y, value, expiry time
	private static int[] scorePopups;

	private static int popupCounter;

	private static String bonusText;

	private static int bonusPopupIndex;

	// Particle slots: x, y, vx, vy, color, expiry time (-1 when free), frame (-1 for plain dots)
	private static int[] particles;

	private static int particleCount;
	private static int particleLifetime;
	private static int stateEndTime;
	private static int transitionStart;
	private static int scrollEndTime;
	private static int scrollPos;
	private static int scrollDirection;
	private static int leftMarkerX;
	private static int rightMarkerX;
	private static int scrollTarget;
	private static int mapPosition;
	private static int scrollSpeed;
	private static int scrollAccel;
	private static int markerVisible;
	private static int perfectDay;

	private static byte[] levelRatings;

	private static int introEndTime;
	private static int introPicture;
	private static int levelDuration;
	private static int levelElapsed;
	private static boolean clockRunning;
	private static int cash;
	private static int previousSlot;
	private static int activeSlot;
	private static int heldItem;
	private static boolean carryingDrink;
	private static int lastInputTime;
	private static int animNextTime;
	private static int playerFrame;
	private static int idleAnimIndex;
	private static int playerX;
	private static int playerY;
	private static int playerNode;
	private static int targetNode;
	private static boolean playerMoving;
	private static int playerRestFrame;

	private static short[] layoutData;

	/**
	 * Value findSlot and findCursorSlot yield when there is no slot; callers test for it before
	 * indexing the slot arrays.
	 */
	private static int noSlot;

	private static int[] stationTypes;

	private static int[] stationIndices;

	private static short[] stationData;

	private static boolean[] stationFlags;

	private static int[] stationValues;

	private static int cursorColumn;
	private static int cursorRow;
	private static int cursorTime;
	/**
	 * Value that marks an empty item entry in fryerItem, grillItem and heldItem.
	 */
	private static int emptyItem;

	private static int[] itemBase;
	private static int[] itemTopping;
	private static int[] itemExtra;
	private static int[] fryerState;
	private static int[] fryerItem;
	private static int[] fryerQueuedItem;
	private static int[] fryerStartTime;
	private static int[] fryerDoneTime;
	private static int[] grillState;
	private static int[] grillItem;
	private static int[] grillSauce;
	private static int[] grillStartTime;
	private static int[] grillDoneTime;
	private static int[] blenderState;
	private static int[] blenderItem;
	private static int[] blenderFlavor;
	private static int[] blenderStartTime;
	private static int[] blenderDoneTime;
	private static int[] unlockedExtras;

	private static boolean freezeActive;
	private static int freezeEndTime;
	private static int drinkLevel;
	private static int drinksLeft;
	private static int drinkRefillStart;
	private static int drinkRefillTime;
	private static boolean drinkRefillPending;
	private static int trashTime;
	private static int trashItem;
	private static int storedItem;
	private static int storedTime;
	private static int speedLevel;

	private static int[] customerType;
	private static int[] customerState;
	private static int[] customerOrderTime;
	private static int[] customerStartTime;
	private static int[] customerTimer;
	private static int[] customerOrder;
	private static int[] customerPayment;

	private static short[] customerData;

	private static int messageEndTime;
	private static int messageId;

	private static int[] actionQueue;
	private static int[] actionParams;

	private static int actionCount;
	private static int arrowOffset;
	private static int animFrame;
	private static int shiftedAnimFrame;
	private static boolean cursorTopDrawn;
	private static boolean cursorBottomDrawn;

	private static int chapter;
	private static int freezeBaseFrame;
	private static int drinkBaseFrame;
	private static int sidePanelFrame;
	private static int grillRowFrame;
	private static int storagePanelFrame;
	private static int fryerRowFrame;
	private static int floorTileFrame;
	private static int fryerStandFrame;
	private static int cursorCornerFrame;
	private static int slotMenuMode;
	private static int menuCursorIndex;
	private static int menuSlot;
	private static int menuConfirmTime;
	private static int menuEntryCount;
	private static int menuRowX;
	private static int menuItemHeight;
	private static int slotMenuEndTime;
	private static int paddingRight;
	private static int tutorialStep;

	private static boolean tutorialActive;
	private static boolean tutorialSeen;
	private static boolean tutorialWaitAction;
	private static int tutorialStepEndTime;
	private static int tutorialHintTime;
	private static int tutorialTarget;
	private static boolean dialogVisible;

	private static int tutorialStartTime;
	private static int nextCustomerTime;
	private static int lostMoney;
	private static int earnedBase;
	private static int wastedMoney;
	private static int earnedTips;
	private static int goalReachedTime;
	private static int customersLeft;
	private static int spawnIndex;
	private static int levelStartTime;

	private static boolean dayOver;
	private static int discardIndex;
	private static int startCash;
	private static int offerIndex;
	private static int offerCount;
	private static boolean shopDone;

	private static int[] shopOffers;

	private static int offerSlideStart;
	private static int offerSlideDir;
	private static int displayedCash;
	private static int cashFlashTime;
	private static int offerRebuildTime;
	private static int progressBarWidth;
	private static int progressFlashTime;

	private static short[] levelTable;

	private static boolean gameOver;

	private static int score;
	private static int level;
	private static int lives;
	private static int gameState;
	private static int gameTime;
	private static int frameTime;
	private static int frameCount;
	private static int animationStart;
	private static int scoreTotal;
	private static int scoreBest;

	private static boolean musicPlaying;
	private static int nameBoxWidth;
	private static String lastName;
	private static boolean newHighScore;
	private static int bonusCount;
	private static int splashFirstTime;
	private static boolean imagesLoaded;
	private static int splashSecondTime;
	private static int splashEndTime;
	private static int splashColor;
	private static int splashShade;
	private static int splashTargetColor;
	private static int splashTargetShade;
	private static int splashFadeTime;
	private static int effectTime;

	/**
	 * Table-driven reflected CRC-32 (polynomial 0xEDB88320) whose table is built on first use. crc
	 * is a running value: the caller seeds it with 0xFFFFFFFF and complements it at the end, as
	 * writeChunk does.
	 */
	private static void updateCrc(byte[] data, int len) {
		if (crcTable == null) {
			crcTable = new int[256];
			for (int n = 0; n < 256; n++) {
				int c = n;
				for (int k = 0; k < 8; k++) {
					if ((c & 1) != 0) {
						c = 0xedb88320 ^ (c >>> 1);
					} else {
						c = c >>> 1;
					}
				}

				crcTable[n] = c;
			}

		}
		for (int n = 0; n < len; n++) {
			crc = crcTable[(crc ^ data[n]) & 0xff] ^ (crc >>> 8);
		}

	}

	private static void putIntAt(int offset, int value) {
		inflateBuffer[offset] = (byte) (value >> 24);
		inflateBuffer[offset + 1] = (byte) (value >>> 16);
		inflateBuffer[offset + 2] = (byte) (value >>> 8);
		inflateBuffer[offset + 3] = (byte) value;
	}

	/**
	 * pngWritePos is the write cursor into imageData.
	 */
	private static void appendBytes(byte[] src, int length) {
		for (int n = 0; n < length; n++) {
			imageData[pngWritePos++] = src[n];
		}

	}

	private static void appendInt(int value) {
		imageData[pngWritePos++] = (byte) (value >> 24);
		imageData[pngWritePos++] = (byte) (value >>> 16);
		imageData[pngWritePos++] = (byte) (value >>> 8);
		imageData[pngWritePos++] = (byte) value;
	}

	/**
	 * Writes one PNG chunk: big-endian length, the 4-byte type, the first dataLen bytes of
	 * inflateBuffer, then a CRC over type and data but not length. Callers fill inflateBuffer
	 * first.
	 */
	private static void writeChunk(byte[] data, int dataLen) {
		crc = 0xffffffff;
		appendInt(dataLen);
		appendBytes(data, 4);
		appendBytes(inflateBuffer, dataLen);
		updateCrc(data, 4);
		updateCrc(inflateBuffer, dataLen);
		appendInt(~crc);
	}

	// Builds a PNG image in imageData from the raw pixels at pos, using stored
	// (uncompressed) deflate blocks; returns the position after the pixels read.
	private static int encodePng(int pos) {
		// The PNG is written from imageData[0] while pixels are read from pos further on in the
		// same array, so the output must stay behind the read position. readFrame puts the pixels
		// at the tail for this.
		pngWritePos = 0;
		// PNG file signature.
		appendBytes(new byte[] { -119, 80, 78, 71, 13, 10, 26, 10 }, 8);
		// rotateSprite sets transposed, so a transposed copy swaps width and height here.
		int w = transposed ? pixelHeight : pixelWidth;
		int h = transposed ? pixelWidth : pixelHeight;
		int cm = colorType;
		int bd = 8;
		putIntAt(0, w);
		putIntAt(4, h);
		inflateBuffer[8] = (byte) bd;
		// Colour type 255 becomes PNG type 6 (8-bit RGBA). Any other value indexes palettes and
		// becomes type 3 (indexed).
		alphaMode = cm == 255;
		if (alphaMode) {
			inflateBuffer[9] = (byte) 6;
		} else {
			inflateBuffer[9] = (byte) 3;
		}
		inflateBuffer[10] = (byte) 0;
		inflateBuffer[11] = (byte) 0;
		inflateBuffer[12] = (byte) 0;
		writeChunk(ihdrTag, 13);
		if (cm != 255) {
			// Palette entries are stored as RGB565
			for (int n = 1; n < palettes[cm].length; n++) {
				// RGB565 is widened by copying the top bits into the low bits, so full intensity
				// maps to 255: red 31 gives 248 | 7 = 255 and green 63 gives 252 | 3 = 255. Entry
				// 0 is skipped, and loadGroup never fills it.
				short color = palettes[cm][n];
				int red = (color >> 11) & 31;
				inflateBuffer[n * 3] = (byte) (red << 3 | red >> 2);
				int green = (color >> 5) & 63;
				inflateBuffer[n * 3 + 1] = (byte) (green << 2 | green >> 4);
				int blue = color & 31;
				inflateBuffer[n * 3 + 2] = (byte) (blue << 3 | blue >> 2);
			}

			writeChunk(plteTag, palettes[cm].length * 3 + 3);
			// This single tRNS byte is the alpha of palette index 0. inflateBuffer[0] still holds
			// the top byte of the width written for IHDR, which is 0 for any width below 2^24, so
			// index 0 is fully transparent.
			writeChunk(chunkTrns, 1);
		}
		frameDataOffset = pos - pixelStart;
		// zlib header 0x78 0xDA, sent alone as the first IDAT chunk.
		inflateBuffer[0] = 120;
		inflateBuffer[1] = -38;
		writeChunk(pngDataChunk, 2);
		// each scanline starts with a filter byte
		w++;
		int adlerA = 1;
		int adlerB = 0;
		int sls = w * h;
		int byteIndex = 0;
		do {
			int len = sls;
			// The caps keep one stored block plus its 5-byte header inside the 4096-byte
			// inflateBuffer. An RGBA unit expands to up to 4 bytes, so 1015 units give at most
			// 4060 + 5 = 4065 bytes. Indexed units are one byte, so 4087 + 5 = 4092.
			if (cm == 255 && len > 1015) {
				len = 1015;
			} else if (len > 4087) {
				len = 4087;
			}
			sls -= len;
			if (cm == 255) {
				int outPos = 0;
				for (int n = 0; n < len; n++) {
					int r = 0;
					// Column 0 of each row is the PNG filter byte. It is written as 0 (filter
					// None) and consumes no source pixel.
					if (byteIndex % w != 0) {
						r = imageData[pos++];
						int g = imageData[pos++];
						int b = imageData[pos++];
						int a = imageData[pos++];
						// Java bytes are signed, so adding 256 gives the 0–255 value that Adler-32
						// sums.
						if (a < 0) {
							a += 256;
						}
						if (b < 0) {
							b += 256;
						}
						if (g < 0) {
							g += 256;
						}
						if (r < 0) {
							r += 256;
						}
						// Bytes are read as r, g, b, a but written as b, g, r, a, so the first and
						// third colour bytes of each source pixel change places in the PNG.
						inflateBuffer[outPos + 5] = (byte) b;
						adlerA = (adlerA + b) % 65521;
						adlerB = (adlerB + adlerA) % 65521;
						outPos++;
						inflateBuffer[outPos + 5] = (byte) g;
						adlerA = (adlerA + g) % 65521;
						adlerB = (adlerB + adlerA) % 65521;
						outPos++;
						inflateBuffer[outPos + 5] = (byte) r;
						adlerA = (adlerA + r) % 65521;
						adlerB = (adlerB + adlerA) % 65521;
						outPos++;
						r = a;
					}
					byteIndex++;
					inflateBuffer[outPos + 5] = (byte) r;
					if (r < 0) {
						r += 256;
					}
					adlerA = (adlerA + r) % 65521;
					adlerB = (adlerB + adlerA) % 65521;
					outPos++;
				}

				len = outPos;
			} else {
				for (int n = 0; n < len; n++) {
					int a = 0;
					if (byteIndex % w != 0) {
						a = imageData[pos++];
					}
					byteIndex++;
					inflateBuffer[n + 5] = (byte) a;
					if (a < 0) {
						a += 256;
					}
					adlerA = (adlerA + a) % 65521;
					adlerB = (adlerB + adlerA) % 65521;
				}

			}
			// Only the last stored block has BFINAL set, and the type bits stay 00 (stored). A
			// zero-height image still emits one empty final block because the loop is do-while.
			if (sls == 0) {
				inflateBuffer[0] = 1;
			} else {
				inflateBuffer[0] = 0;
			}
			// LEN is little-endian and NLEN is its one's complement. For example, len 4087
			// (0x0FF7) gives F7 0F, then 08 F0.
			inflateBuffer[1] = (byte) len;
			inflateBuffer[2] = (byte) (len >>> 8);
			inflateBuffer[3] = (byte) (0xffff - len);
			inflateBuffer[4] = (byte) ((0xffff - len) >>> 8);
			writeChunk(pngDataChunk, len + 5);
		} while (sls > 0);
		// The zlib trailer is the Adler-32 of the uncompressed bytes, filter bytes included,
		// stored big-endian in its own 4-byte IDAT. PNG lets one zlib stream span several IDAT
		// chunks.
		putIntAt(0, (adlerB << 16) + adlerA);
		writeChunk(pngDataChunk, 4);
		writeChunk(pngEndChunk, 0);
		pngLength = pngWritePos;
		return pos;
	}

	private static Image decodeImage(byte[] buffer, int off, int length) {
		Image i;
		i = Image.createImage(buffer, 0, length);

		return i;
	}

	// Copies the saved pixels back into imageData, mirrored horizontally and/or vertically.
	private static void flipSprite(boolean flipX, boolean flipY) {
		// Clearing transposed keeps encodePng's width as pixelWidth.
		transposed = false;
		int c = 0;
		// w is the step per pixel (±1) and c is the extra step after each row, both times 4 in
		// RGBA mode. For a mirror in x: start at the row's last pixel, step −1, end one before the
		// row start, then c = 2 × pixelWidth lands on the next row's last pixel.
		int w = 1;
		int pos = pixelStart + frameDataOffset;
		int sourcePos = frameDataOffset;
		if (flipX) {
			w = -1;
			// Shift binds looser than minus, so this is (pixelWidth − 1) × 4 bytes.
			pos += alphaMode ? pixelWidth - 1 << 2 : pixelWidth - 1;
			if (!flipY) {
				c = pixelWidth << 1;
			}
		}
		if (flipY) {
			pos += alphaMode ? pixelWidth * (pixelHeight - 1) << 2 : pixelWidth * (pixelHeight - 1);
			if (!flipX) {
				c = (-pixelWidth) << 1;
			}
		}
		for (int y = 0; y < pixelHeight; y++) {
			for (int x = 0; x < pixelWidth; x++) {
				imageData[pos] = pixelCopy[sourcePos];
				if (alphaMode) {
					imageData[pos + 1] = pixelCopy[sourcePos + 1];
					imageData[pos + 2] = pixelCopy[sourcePos + 2];
					imageData[pos + 3] = pixelCopy[sourcePos + 3];
					pos += w << 2;
					sourcePos += 4;
				} else {
					pos += w;
					sourcePos++;
				}
			}

			pos += alphaMode ? c << 2 : c;
		}

	}

	// Copies the saved pixels back into imageData transposed, so width and height swap.
	private static void rotateSprite(boolean rotate, boolean flipY) {
		// Setting transposed makes encodePng swap width and height.
		transposed = true;
		// Output rows are pixelHeight pixels long, so a step of pixelHeight moves one output row down. After
		// a source row, c returns to the top of the next output column. For example, in the
		// default case pos runs base, base+H, … up to base+W·H, then c = −W·H + 1 gives base + 1.
		int w = pixelHeight;
		int c = (-pixelWidth) * pixelHeight + 1;
		int pos = pixelStart + frameDataOffset;
		int sourcePos = frameDataOffset;
		if (rotate && flipY) {
			w = -pixelHeight;
			c = pixelHeight * pixelWidth - 1;
			pos += alphaMode ? pixelWidth * pixelHeight - 1 << 2 : pixelWidth * pixelHeight - 1;
		} else if (rotate) {
			c = (-pixelHeight) * pixelWidth - 1;
			pos += alphaMode ? pixelHeight - 1 << 2 : pixelHeight - 1;
		} else if (flipY) {
			c = pixelHeight * pixelWidth + 1;
			w = -pixelHeight;
			pos += alphaMode ? pixelHeight * (pixelWidth - 1) << 2 : pixelHeight * (pixelWidth - 1);
		}
		for (int y = 0; y < pixelHeight; y++) {
			for (int x = 0; x < pixelWidth; x++) {
				imageData[pos] = pixelCopy[sourcePos];
				if (alphaMode) {
					imageData[pos + 1] = pixelCopy[sourcePos + 1];
					imageData[pos + 2] = pixelCopy[sourcePos + 2];
					imageData[pos + 3] = pixelCopy[sourcePos + 3];
					pos += w << 2;
					sourcePos += 4;
				} else {
					pos += w;
					sourcePos++;
				}
			}

			pos += alphaMode ? c << 2 : c;
		}

	}

	// Finds the frame holding the given transform; type 15 marks the end of a frame's variants.
	private static int findFrame(int imageId, int transformCode) {
		int r = resourceTable[imageId + 50];
		// transformCode 0 gives the untransformed base frame. Otherwise the scan stops one past the slot
		// whose type equals transformCode, which is that variant's frame. Reaching the marker 15 first returns
		// the last variant instead.
		if (transformCode != 0) {
			int type;
			do {
				if ((type = frameTypes[r]) == 15) {
					return r;
				}
				r++;
			} while (type != transformCode);
		}
		return r;
	}

	private static int getFrameHeight(int imageId) {
		return frames[findFrame(imageId, 0)].getHeight();
	}

	private static int getFrameWidth(int imageId) {
		return frames[findFrame(imageId, 0)].getWidth();
	}

	private static void loadGroup(int groupId) {
		// resourceTable[groupId + 41] up to resourceTable[groupId + 42] is group groupId's frame range. A non-null first
		// frame means the group is already loaded.
		int fr = resourceTable[groupId + 41];
		// Palettes are read once from resource "p". palettesLoaded stays false if that throws, so the
		// next call retries. Counts and lengths are unsigned bytes, and entry 0 of each palette
		// stays 0.
		if (!palettesLoaded) {
			try {
				openResource("p", 0L);
				int t;
				if ((t = resourceStream.readByte()) < 0) {
					t += 256;
				}
				palettes = new short[t][];
				for (int x = 0; x < t; x++) {
					int l;
					if ((l = resourceStream.readByte()) < 0) {
						l += 256;
					}
					palettes[x] = new short[l];
					for (int j = 1; j < l; j++) {
						palettes[x][j] = resourceStream.readShort();
					}

				}

				palettesLoaded = true;
			} catch (Exception _ex) {
			}
		}
		if (frames[fr] != null) {
			return;
		}
		try {
			openResource(new StringBuffer("g").append(groupId).toString(), 0L);
			// readFrame returns the next free index past any variants, so the loop steps over
			// them.
			for (; fr < resourceTable[41
					+ (groupId + 1)]; fr = readFrame(fr)) {
				tickLoading(2, fr);
			}

			closeResource();
		} catch (Exception _ex) {
		}
	}

	private static void unloadGroup(int groupId) {
		// Dropping the references lets the images be collected. loadGroup reloads the group
		// because its first frame is then null.
		for (int n = resourceTable[groupId + 41]; n < resourceTable[41
				+ (groupId + 1)]; n++) {
			frames[n] = null;
		}

	}

	private static int readFrame(int r) {
		try {
			int w = resourceStream.readUnsignedShort();
			int h = resourceStream.readUnsignedShort();
			pixelWidth = w;
			pixelHeight = h;
			int ct = resourceStream.readUnsignedByte();
			colorType = ct;
			// The pixels go at the tail of imageData, leaving its last byte unused, so the PNG
			// built from offset 0 has room in front. For example, 32×32 RGBA is 4096 bytes, so sr
			// = 35020 − 4096 − 1 = 30923.
			int sr = 35020 - (pixelWidth * pixelHeight * (ct == 255 ? 4 : 1)) - 1;

			readFully(sr, pixelWidth * pixelHeight * (colorType == 255 ? 4 : 1), imageData);
			transposed = false;
			int s = sr + (pixelWidth * pixelHeight * (colorType == 255 ? 4 : 1));
			// pixelCopy keeps an untouched copy from offset 0, because encodePng and every
			// transform overwrite imageData.
			int copyStart = pixelStart = sr;
			for (int n = copyStart; n < s; n++) {
				pixelCopy[n - copyStart] = imageData[n];
			}

			encodePng(sr);
			frames[r] = decodeImage(imageData, 0, pngLength);
			int variantHeader = resourceStream.readByte();
			int limit;
			// The low nibble is the number of transformed variants, 0 to 15. Each following byte
			// is one transform code.
			if ((limit = variantHeader & 0xf) > 0) {
				int flipping[] = new int[limit];
				for (int n = 0; n < limit; n++) {
					flipping[n] = resourceStream.readByte();
				}

				for (int n = 0; n < limit; n++) {
					int flip = flipping[n];
					sr = 0;
					while (sr < frameDataOffset) {
						imageData[sr + pixelStart] = pixelCopy[sr];
						sr++;
					}
					// Codes 1, 3, 6 and 7 transpose, so they swap width and height, matching
					// drawFrame. Code 2 mirrors both axes, 4 only x, and 5 only y.
					switch (flip) {
						case 1:
							rotateSprite(true, false);
							break;

						case 2:
							flipSprite(true, true);
							break;

						case 3:
							rotateSprite(false, true);
							break;

						case 4:
							flipSprite(true, false);
							break;

						case 5:
							flipSprite(false, true);
							break;

						case 6:
							rotateSprite(false, false);
							break;

						case 7:
							rotateSprite(true, true);
							break;
					}
					encodePng(pixelStart);
					frames[r + 1] = decodeImage(imageData, 0, pngLength);
					// frameTypes[k] holds the transform of frames[k+1], and the last variant's
					// slot gets the end marker 15. findFrame relies on this layout.
					frameTypes[r] = flipping[n];
					r++;
				}

				frameTypes[r] = 15;
			}
		} catch (Exception _ex) {
		}
		// Returns the index after the last frame written. It advances even after a read failure,
		// so loadGroup's loop still ends.
		return r + 1;
	}

	private static void drawFrame(int imageId, int x, int y, int anchor, int transformCode) {
		int w = getFrameWidth(imageId);
		int h = getFrameHeight(imageId);
		if (transformCode == 1 || transformCode == 3 || transformCode == 6 || transformCode == 7) {
			int t = w;
			w = h;
			h = t;
		}
		// The anchor bits are Graphics HCENTER (1), RIGHT (8), VCENTER (2) and BOTTOM (32);
		// otherwise the point is left/top. Halving with >> 1 rounds odd sizes down. The size comes
		// from the base frame and is swapped for transposing types.
		int x2 = x - ((anchor & 1) != 0 ? w >> 1 : (anchor & 8) != 0 ? w : 0);
		int y2 = y - ((anchor & 2) != 0 ? h >> 1 : (anchor & 32) != 0 ? h : 0);
		// x2 and y2 are already the top-left corner, and anchor 0 means TOP | LEFT in MIDP.
		graphics.drawImage(frames[findFrame(imageId, transformCode)], x2, y2, 0);
	}

	private static void setCurrentVolume(int volumeLevel) {
		// currentSound −1 means no player is chosen. Otherwise resourceTable[461 + currentSound] picks the
		// player, and volumeLevel is the volume.
		if (currentSound != -1) {
			setVolume(volumeLevel, resourceTable[461
					+ currentSound]);
		}
	}


	private static void setVolume(int fullVolume, int player) {
		if (players != null && players[player] != null) {
			int v;
			// Maps a 0–64 input onto the 0–100 VolumeControl range. The × 256 >> 8 cancels out, so
			// v = fullVolume × 100 / 64, e.g. 48 gives 75 and 64 gives 100, before clamping.
			// Exceptions from the control are ignored.
			if ((v = (fullVolume * 100 >> 6) * 256 >> 8) > 100) {
				v = 100;
			} else if (v < 0) {
				v = 0;
			}
			try {
				volumeControl = (VolumeControl) players[player].getControl("VolumeControl");
				volumeControl.setLevel(v);
			} catch (Exception _ex) {
			}
		}
	}

    private static void loadSound(int id) {
        // The first call allocates the sound tables; soundEnabled records that this happened and is
        // never cleared.
        if (!soundEnabled) {
            soundGroupLoaded = new boolean[2];
            players = new Player[11];
            currentSound = -1;
            for (int i = 0; i < 2; i++) {
                soundGroupLoaded[i] = false;
            }
            soundEnabled = true;
        }
        if (soundGroupLoaded[id])
            return;
        short start = resourceTable[id + 459];
        short count = resourceTable[id + 457];
        // Entries of a group are read one after another from this position, so their data must lie
        // consecutively in the file.
        openResource("s", resourceOffsets[start + 4]);
        for (int i = start; i < start + count; i++) {
            tickLoading(3, i);
            byte type = soundTypes[i];
            int size = resourceOffsets[i + 16];
            short slot = resourceTable[i + 461];
            // Playable types whose slot already has a player keep that player: the entry is read
            // as an unknown type. The slot array is indexed per entry, so entries may share a slot.
            if ((type == 1 || type == 4 || type == 3 || type == 9 || type == 16 || type == 15)
                    && players[slot] != null)
                type = 0;
            // The bytes are read even for unknown types, which keeps the stream aligned for the
            // next entry.
            byte[] buf = new byte[size];
            try {
                readFully(0, size, buf);
                boolean ok = false;
                String mime = null;
                switch (type) {
                case 1:
                    mime = "audio/midi";
                    ok = true;
                    break;
                case 3:
                    mime = "audio/x-wav";
                    ok = true;
                    break;
                case 4:
                    mime = "audio/amr";
                    ok = true;
                    break;
                case 9:
                    mime = "audio/mpeg";
                    ok = true;
                    break;
                case 15:
                    mime = "audio/aac";
                    ok = true;
                    break;
                case 16:
                    mime = "audio/mp4";
                    ok = true;
                    break;
                }
                if (ok) {
                    players[slot] = Manager.createPlayer(new ByteArrayInputStream(buf, 0, size), mime);
                    players[slot].prefetch();
                    players[slot].addPlayerListener(playerListener);
                }
            } catch (Exception e) {
            }
        }
        // Marked loaded even if some entries failed; those slots keep their earlier player or stay
        // null.
        soundGroupLoaded[id] = true;
    }

    private static void playSound(int id, int times) {
        byte type = soundTypes[id];
        // Does nothing when the first option byte is 0 or the entry has type 0.
        if (options[0] == 0 || type == 0)
            return;
        stopAllSounds();
        short slot = resourceTable[id + 461];
        if (type == 1 || type == 4 || type == 3 || type == 9 || type == 16 || type == 15) {
            if (currentSound != -1)
                stopSound(currentSound);
            try {
                setVolume(options[1], slot);
                // A count of 1 keeps the player's default single play; 0 becomes -1, which the
                // media API treats as endless looping.
                if (times != 1) {
                    if (times == 0)
                        times = -1;
                    players[slot].setLoopCount(times);
                }
                // Players are reused, so each start rewinds to the beginning.
                players[slot].setMediaTime(0L);
                players[slot].start();
                Thread.sleep(100L);
            } catch (Exception e) {
            }
            currentSound = id;
        }
    }

    private static void stopSound(int id) {
        short slot = resourceTable[id + 461];
        byte type = soundTypes[id];
        if (type != 1 && type != 4 && type != 3 && type != 9 && type != 16 && type != 15)
            return;
        // Only the sound that is currently playing is stopped; other ids return without action.
        if (id == currentSound) {
            currentSound = -1;
            try {
                players[slot].stop();
            } catch (Exception e) {
            }
        }
    }

    private static void stopSoundGroup(int group) {
        if (!soundGroupLoaded[group])
            return;
        short start = resourceTable[group + 459];
        short count = resourceTable[group + 457];
        for (int i = start; i < start + count; i++)
            stopSound(i);
    }

    private static void stopAllSounds() {
        if (!soundEnabled)
            return;
        for (int i = 0; i < 2; i++)
            stopSoundGroup(i);
    }

    private static void drawString(int style, String text, int dx, int dy, int anchor) {
        Graphics activeGraphics = graphics;
        int font = style & 0x7F;
        Graphics g = activeGraphics;
        font &= 0x7F;
        // Setting the font is cached by target, frame counter and font number.
        if (cachedFontGraphics != g || cachedFontFrame != updateCount
                || cachedFont != font) {
            cachedFontGraphics = g;
            cachedFontFrame = updateCount;
            cachedFont = font;
            g.setFont(getFont(font));
        }
        int color = graphics.getColor();
        graphics.setColor(outlineColor);
        // Bit 0x200 adds a shadow one pixel down-left and bit 0x400 an outline on four sides, both
        // in outlineColor before the text in the current color.
        if ((style & 0x200) != 0)
            graphics.drawString(text, dx - 1, dy + 1, anchor);
        if ((style & 0x400) != 0) {
            graphics.drawString(text, dx - 1, dy, anchor);
            graphics.drawString(text, dx, dy - 1, anchor);
            graphics.drawString(text, dx + 1, dy, anchor);
            graphics.drawString(text, dx, dy + 1, anchor);
        }
        graphics.setColor(color);
        graphics.drawString(text, dx, dy, anchor);
    }

    private static int measureString(int style, String text) {
        return getFont(style).stringWidth(text);
    }

    private static Font getFont(int style) {
        int font;
        switch (font = (style & 0x7F)) {
            case 0:
                return smallFont;
            case 1:
                return fontDefault;
            case 2:
                return fontLarge;
            case 16:
                return systemSmallFont;
        }
        // Font numbers other than 0, 1, 2 and 16 give null; getFontHeight gives -1 for them.
        return null;
    }

    private static int getFontHeight(int style) {
        int font;
        switch (font = (style & 0x7F)) {
            case 0:
                return smallFont.getHeight();
            case 1:
                return fontDefault.getHeight();
            case 2:
                return fontLarge.getHeight();
            case 16:
                return systemSmallFont.getHeight();
        }
        return -1;
    }

    private static void setClipRect(int x, int y, int w, int h) {
        clipX = x; clipY = y; clipWidth = w; clipHeight = h;
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private static void fillHorizontalLine(int x0, int y, int x1) {
        if (x1 < x0) {
            int tmp = x0;
            x0 = x1;
            x1 = tmp;
        }
        graphics.fillRect(x0, y, x1 - x0, 1);
    }

    // Scanline fill with 8.8 fixed-point edge slopes, vertices sorted by y first.
    private static void fillTriangle(int x0, int y0, int x1, int y1, int x2, int y2) {
        int topSlope, longSlope, bottomSlope;
        int topHeight, longHeight, bottomHeight, a, b;
        if (y1 < y0) {
            int tmp = y1;
            y1 = y0;
            y0 = tmp;
            tmp = x1;
            x1 = x0;
            x0 = tmp;
        }
        if (y2 < y1) {
            int tmp = y2;
            y2 = y1;
            y1 = tmp;
            tmp = x2;
            x2 = x1;
            x1 = tmp;
        }
        if (y1 < y0) {
            int tmp = y1;
            y1 = y0;
            y0 = tmp;
            tmp = x1;
            x1 = x0;
            x0 = tmp;
        }
        // Skips triangles lying wholly above the top or below the bottom of the screen; partly
        // visible ones are left to the clip.
        if (y2 < 0 || y0 > screenHeight)
            return;
        topHeight = y1 - y0;
        longHeight = y2 - y0;
        bottomHeight = y2 - y1;
        topSlope = longSlope = bottomSlope = 0;
        // Slopes are x steps per row in 8.8 fixed point, e.g. x 0 to 10 over 4 rows gives 640, or
        // 2.5 pixels a row; a zero-height edge keeps slope 0 instead of dividing by zero.
        if (topHeight != 0)
            topSlope = ((x1 - x0) << 8) / topHeight;
        if (longHeight != 0)
            longSlope = ((x2 - x0) << 8) / longHeight;
        if (bottomHeight != 0)
            bottomSlope = ((x2 - x1) << 8) / bottomHeight;
        a = b = 0;
        for (int y = y0; y < y1; y++) {
            fillHorizontalLine(x0 + (a >> 8), y, x0 + (b >> 8));
            a += topSlope;
            b += longSlope;
        }
        // Only the short edge restarts; b carries on along the long edge x0..x2 from where the
        // upper half stopped.
        a = 0;
        for (int y = y1; y < y2; y++) {
            fillHorizontalLine(x1 + (a >> 8), y, x0 + (b >> 8));
            a += bottomSlope;
            b += longSlope;
        }
    }

    private static void resetTimer() {
        updateCount = 0;
        timeSampleCount = 0;
        animationStep = 0;
        accumulatedTime = 0;
        aiEnabled = false;
        tickCount = (int) System.currentTimeMillis() - startTimeMillis;
        for (int i = 0; i < 4; i++)
            recentTimes[i] = 0;
        blinkPhase = true;
        blinkTime = 0;
    }

    // Advances the game clock, smoothing the step over the last four frame times.
    private static void updateTimer() {
        // Counts frames; drawString uses this to reset the font at least once per frame.
        updateCount++;
        previousTick = tickCount;
        currentTime = (int) System.currentTimeMillis() - startTimeMillis;
        int delta = currentTime - previousTick;
        // recentTimes keeps the last four clock readings, oldest first.
        for (int i = 0; i < 3; i++)
            recentTimes[i] = recentTimes[i + 1];
        recentTimes[3] = currentTime;
        if (timeSampleCount < 4)
            timeSampleCount++;
        // Averages over the readings held so far, e.g. 100, 133, 166, 200 with timeSampleCount 4 gives
        // (200 - 100) / 3 = 33 ms.
        if (timeSampleCount > 1)
            frameDelta = (currentTime - recentTimes[4 - timeSampleCount]) / (timeSampleCount - 1);
        else
            frameDelta = 0;
        animationStep = tickCount;
        tickCount += frameDelta;
        // Pulls the smoothed clock a quarter of the way toward real time, so drift fades without
        // jumps.
        tickCount += (currentTime - tickCount) >> 2;
        animationStep = tickCount - animationStep;
        // A gap over one second between calls, such as after a pause, becomes a fixed step of 10
        // so game time does not leap.
        if (delta < -1000 || delta > 1000)
            animationStep = 10;
        if (animationStep < 0)
            animationStep = 0;
        if (inGame)
            accumulatedTime += animationStep;
        // Toggles blinkPhase every 300 ms of smoothed time.
        if (tickCount - blinkTime > 300) {
            blinkPhase = !blinkPhase;
            blinkTime = tickCount;
        }
    }

    private static void saveOptions() {
        writeRecord("ropt", options);
    }

    public final void sizeChanged(int newWidth, int newHeight) {
        screenWidth = newWidth;
        screenHeight = newHeight;
        fullRedraw = true;
    }

    private static void tickLoading(int method, int arg) {
        if (!initialized)
            return;
        updateTimer();
        // Syncs when more than 400 ms have passed or the clock has gone backward.
        if (lastTickTime > tickCount || tickCount - lastTickTime > 400) {
            loadingFrameCount++;
            showLoadingFrame();
            lastTickTime = tickCount;
        }
        fullRedraw = true;
    }

    public final void hideNotify() {
        if (splashActive && !dialogOpen) {
            // Subtracting 50 undoes the shift in keyPressed, so resourceTable[18] itself is queued.
            instance.keyPressed(resourceTable[18] - 50);
        }
        fullRedraw = true;
        stopAllSounds();
        if (inGame)
            resetToTitle();
        paused = true;
    }

    public final void showNotify() {
        resetKeys();
        fullRedraw = true;
        needsRepaint = true;
        if (splashActive && !dialogOpen) {
            instance.keyPressed(resourceTable[18] - 50);
        }
        paused = false;
    }

    private static byte[] readRecord(String name) {
        RecordStore rs = null;
        byte[] data = null;
        try {
            // Store names carry an "a" prefix; the value lives in record 1, and null is returned
            // when the store or record is missing.
            rs = RecordStore.openRecordStore("a" + name, false);
            data = rs.getRecord(1);
        } catch (Exception e) {
        }
        try {
            if (rs != null)
                rs.closeRecordStore();
        } catch (Exception e) {
        }
        return data;
    }

    private static boolean writeRecord(String name, byte[] data) {
        RecordStore rs = null;
        boolean ok = true;
        try {
            rs = RecordStore.openRecordStore("a" + name, true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write(data, 0, data.length);
            byte[] buf = baos.toByteArray();
            // A new store has no records, so the first write adds record 1 and later writes
            // overwrite it.
            if (rs.getNumRecords() == 0)
                rs.addRecord(buf, 0, buf.length);
            else
                rs.setRecord(1, buf, 0, buf.length);
        } catch (Exception e) {
            ok = false;
        }
        try {
            if (rs != null)
                rs.closeRecordStore();
        } catch (Exception e) {
        }
        return ok;
    }

    private static void closeResource() {
        if (resourceStream != null) {
            try {
                resourceStream.close();
            } catch (Exception e) {
            }
            resourceStream = null;
        }
    }

    private static void openResource(String type, long offset) {
        try {
            // tickLoading(4) runs before any file is opened, so the clock keeps moving during loading.
            tickLoading(4, (int) offset);
            closeResource();
            DataInputStream in = new DataInputStream(instance.getClass()
                    .getResourceAsStream("/a/" + type));
            long skipped;
            // skip may return fewer bytes than asked, so it is repeated until the offset is
            // reached.
            for (; offset > 0L; offset -= skipped)
                skipped = in.skip(offset);
            // If opening fails, closeResource has already cleared resourceStream, so it stays null.
            resourceStream = in;
        } catch (Exception e) {
        }
    }

    private static void readFully(int skip, int len, byte[] buf) {
        try {
            int n;
            for (; len > 0; len -= n) {
                // read may return fewer bytes than requested; the loop continues until len bytes
                // are stored.
                n = resourceStream.read(buf, skip, len);
                skip += n;
            }
        } catch (Throwable _ex) {
            throw rethrow(_ex);
        }
    }

    private static byte[] loadByteChunk(int size, int offset, int len,
            byte[] buf) {
        byte[] result = new byte[len];
        try {
            // readFully passes read errors on unchecked; this keeps the IOException handler legal
            if (false) {
                throw (IOException) null;
            }
            openResource("b" + 0, offset);
            readFully(0, len, result);
            closeResource();
        } catch (IOException e) {
        }
        return result;
    }

    private static short[] loadShortChunk(int size, int offset, int len,
            short[] buf) {
        // len counts bytes; each short is read big-endian, and a failed read leaves the rest of
        // the array zero.
        short[] result = new short[len >> 1];
        try {
            openResource("b" + 0, offset);
            for (int i = 0; i < len >> 1; i++)
                result[i] = resourceStream.readShort();
            closeResource();
        } catch (Exception e) {
        }
        return result;
    }

    private static void clearStrings(int id) {
        for (int i = resourceTable[id + 36]; i < resourceTable[36 + (id + 1)]; i++)
            texts[i] = null;
    }

    private static void loadStrings(int id) {
        // A set first label means the whole range from resourceTable[id + 36] up to resourceTable[id + 37] is
        // already loaded.
        if (texts[resourceTable[id + 36]] != null)
            return;
        try {
            openResource("l", resourceOffsets[id]);
            for (int i = resourceTable[id + 36]; i < resourceTable[36 + (id + 1)]; i++)
                texts[i] = resourceStream.readUTF();
            closeResource();
        } catch (Exception e) {
        }
    }

    private static String substituteArgument(String s, String value, int idx) {
        int pos;
        if ((pos = s.indexOf("%" + idx)) == -1)
            return s;
        // Removes exactly two characters, so the placeholder is "%" and one digit, and only its
        // first occurrence is replaced: "Score %1" with "40" and 1 gives "Score 40".
        return s.substring(0, pos) + value + s.substring(pos + 2, s.length());
    }

    private static void resetKeys() {
        keyCount = 0;
        for (int i = 0; i < 110; i++)
            buttonDown[i] = false;
    }

    // Key codes are queued shifted by 50 so they fit 0..109.
    public final void keyPressed(int keyCode) {
        lastKeyTime = (int) System.currentTimeMillis();
        synchronized (waitLock) {
            // Waiting threads are woken on every key, including codes that the range check below
            // then drops.
            waitLock.notifyAll();
        }
        // Keeps keyCode + 50 within 0..109, the range of buttonDown.
        if ((keyCode + 50) >= 110 | keyCode < -50)
            return;
        keyActivity = true;
        // Clears the queue before it fills, so keyCount stays below 19 and indexes 0..18.
        if (keyCount >= 19)
            resetKeys();
        keyQueue[keyCount] = keyCode + 50;
        isPressed[keyCount] = true;
        keyCount++;
    }

    public final void keyReleased(int keyCode) {
        if ((keyCode + 50) >= 110 | keyCode < -50)
            return;
        keyActivity = true;
        if (keyCount >= 19)
            resetKeys();
        keyQueue[keyCount] = keyCode + 50;
        isPressed[keyCount] = false;
        keyCount++;
    }

	private static void processInput() {
		for (int i = 0; i < keyCount; i++) {
			int id = keyQueue[i];
			if (isPressed[i]) {
				buttonDown[id] = true;
				if (textMode) {
					int key = id;
					// Clearing lastTapDigit makes the next digit start a new character instead of
					// cycling the last one.
					if (matchesKey(key, 46)) {
						lastTapDigit = -1;
					} else {
						int keyDigit;
						// Key ids 98 to 107 stand for digits 0 to 9; any other id gives -1.
						if ((keyDigit = id - 98) < 0 || keyDigit > 9) {
							keyDigit = -1;
						}
						int digit = keyDigit;
						if (digit != -1) {
							clearInputOnce();
							// Multi-tap entry: the same digit again within 1000 ticks replaces the
							// last character with the next one in that digit's range, wrapping to
							// the first. Example: with 3 characters, tapCharIndex goes 0, 1, 2, 0.
							if (lastTapDigit == digit && tickCount - lastTapTime < 1000) {
								tapCharIndex++;
								// keyRangeStart[digit + 1] is read for digit 9, so it needs at
								// least 11 entries.
								int charCount = keyRangeStart[digit + 1] - keyRangeStart[digit];
								if (tapCharIndex == charCount) {
									tapCharIndex = 0;
								}
								if (inputText.length() > 0) {
									inputText = inputText.substring(0, inputText.length() - 1);
								}
								inputText = new StringBuffer().append(inputText)
										.append((char) tapChars[keyRangeStart[digit] + tapCharIndex]).toString();
							} else {
								// A different digit or a late press starts a new character. At
								// maxInputLength characters the last one is dropped first, so the text
								// never grows past maxInputLength.
								if (lastTapDigit != digit || tickCount - lastTapTime >= 1000) {
									tapCharIndex = 0;
									if (inputText.length() == maxInputLength) {
										inputText = inputText.substring(0, inputText.length() - 1);
									}
								}
								inputText = new StringBuffer().append(inputText)
										.append((char) tapChars[keyRangeStart[digit] + tapCharIndex]).toString();
							}
							cursorVisible = false;
							lastTapTime = tickCount;
							lastTapDigit = digit;
						} else if (matchesKey(key, 262162)) {
							finished = true;
						} else if (matchesKey(key, 196641)) {
							clearInputOnce();
							if (inputText.length() > 0) {
								inputText = inputText.substring(0, inputText.length() - 1);
								tapCharIndex = 0;
								blinkPhase = true;
							}
							cursorVisible = true;
							lastTapTime = tickCount;
							// Resetting lastTapDigit after a delete stops the next tap from cycling a
							// character that is gone.
							lastTapDigit = -1;
						}
					}
				} else if (!inGame) {
					handleKeyInput(id);
				} else {
					int key = id;
					boolean topRow = false;
					if (gameState == 10) {
						int shopKey = key;
						if (matchesKey(shopKey, 44)) {
							shopDone = true;
						}

						if (matchesKey(shopKey, 43)) {
							buyOffer(false);
						}

						// Stepping is skipped when only one move is available.
						if (isKeyGroupHeld(131076) && offerCount > 1) {
							selectOffer(-1);
						}

						if (isKeyGroupHeld(131078) && offerCount > 1) {
							selectOffer(1);
						}

						// Paging stays within 0 to maxScroll.
						if (isKeyGroupHeld(131072) && topLine > 0) {
							scrollLine(4);
						}

						if (isKeyGroupHeld(131074) && topLine < maxScroll) {
							scrollLine(2);
						}
					} else if (matchesKey(key, 43)) {
						resetToTitle();
					} else if (gameState == 1) {
						if (tutorialActive && dialogVisible && !isTutorialOver()) {
							if (matchesKey(key, 262152)) {
								if (topLine < maxScroll) {
									int listRows = 1;
									topLine += linesPerPage;
									if (topLine > maxScroll + linesPerPage - listRows) {
										topLine -= linesPerPage;
									}
								} else if (tutorialStepEndTime != -1) {
									advanceTutorial();
								} else {
									dialogVisible = false;
								}
								resetKeys();
							}

							if (matchesKey(key, 131072) && topLine > 0) {
								scrollLine(4);
							}

							if (matchesKey(key, 131074) && topLine < maxScroll) {
								scrollLine(2);
							}
						} else if (isTutorialOver() && matchesKey(key, 327704)) {
							advanceTutorial();
						} else if (slotMenuMode >= 0) {
							int slotMenuKey = key;
							if (slotMenuMode > 0 && slotMenuMode < 4) {
								// The cursor wraps at both ends of the menuEntryCount entries.
								if (matchesKey(slotMenuKey, 131076) && --menuCursorIndex < 0) {
									menuCursorIndex = menuEntryCount - 1;
								}

								if (matchesKey(slotMenuKey, 131078) && ++menuCursorIndex >= menuEntryCount) {
									menuCursorIndex = 0;
								}

								// Confirm is accepted at most once per 200 clock units, measured
								// from the last accepted confirm.
								if (matchesKey(slotMenuKey, 131084) && gameTime >= menuConfirmTime + 200) {
									menuConfirmTime = gameTime;
									boolean success = true;
									if (tutorialActive) {
										// while the tutorial is active, only the entry expected for the current step is accepted
										boolean allowed;
										if (tutorialStep == 2) {
											allowed = menuCursorIndex == 0;
										} else if (tutorialStep == 10) {
											allowed = menuCursorIndex == 3;
										} else if (tutorialStep == 16) {
											allowed = menuCursorIndex == 2;
										} else {
											allowed = false;
										}

										if (!allowed) {
											success = false;
										}
									}

									if (success) {
										int previousActionCount = actionCount;
										if (slotMenuMode == 1) {
											// The last entry queues no event. Choosing it only
											// closes the menu.
											if (menuCursorIndex != menuEntryCount - 1) {
												queueEvent(menuSlot, menuCursorIndex);
											}
										} else if (slotMenuMode == 2) {
											if (menuCursorIndex != menuEntryCount - 1) {
												queueEvent(menuSlot, menuCursorIndex);
											}
										} else if (slotMenuMode == 3 && menuCursorIndex != menuEntryCount - 1) {
											queueEvent(menuSlot, menuCursorIndex);
										}

										// Movement starts only if the queued event took
										// actionCount from 0 to positive.
										if (previousActionCount == 0 && actionCount > 0) {
											beginSlotMove(actionQueue[0]);
										}

										if (tutorialActive) {
											advanceTutorial();
										}

										// Any accepted confirm closes the menu; a rejected one
										// leaves it open.
										slotMenuMode = -1;
									}
								}
							}
						} else {
							topRow = false;
							// In step 13 only key 131072 is accepted. It advances the tutorial and
							// then still moves the cursor up through the checks below.
							if (tutorialStep == 13) {
								topRow = true;
							}

							if (topRow) {
								if (!matchesKey(key, 131072)) {
									continue;
								}

								advanceTutorial();
							}

							if (matchesKey(key, 131076)) {
								advanceCursor(-1, 0);
							} else if (matchesKey(key, 131078)) {
								advanceCursor(1, 0);
							} else if (matchesKey(key, 131072)) {
								advanceCursor(0, -1);
							} else if (matchesKey(key, 131074)) {
								advanceCursor(0, 1);
							} else if (matchesKey(key, 99)) {
								advanceCursor(-1, -1);
							} else if (matchesKey(key, 101)) {
								advanceCursor(1, -1);
							} else if (matchesKey(key, 105)) {
								advanceCursor(-1, 1);
							} else if (matchesKey(key, 107)) {
								advanceCursor(1, 1);
							} else if (matchesKey(key, 131084)) {
								int focusSlot = findCursorSlot();
								cursorTime = gameTime;
								// With no current player slot and nothing pending, confirm only
								// advances the tutorial.
								if (tutorialActive && tutorialStationType() == -1 && !tutorialTaskPending()) {
									advanceTutorial();
									continue;
								}

								if (tutorialActive) {
									if (tutorialTaskPending() || !isTutorialStation(focusSlot)) {
										continue;
									}

									// Selections are ignored while playerMoving or while a move is in
									// progress.
									if (playerMoving || actionCount > 0) {
										continue;
									}

									topRow = false;
									// In steps 1 and 15 the tutorial advances and the selection still
									// goes ahead.
									if (tutorialStep == 1 || tutorialStep == 15) {
										topRow = true;
									}

									if (topRow) {
										advanceTutorial();
									}
								}

								if (focusSlot == noSlot) {
									continue;
								}

								// The item to match is the one at the last pickup's slot, but only
								// when no drop came after it. With no pickup, heldItem
								// is used only if there is no drop either.
								int pickupIndex = findLastPickup();
								int dropIndex = findLastDrop();
								int matchTarget;
								if (pickupIndex != -1) {
									if (dropIndex <= pickupIndex) {
										int slotCell = actionQueue[pickupIndex];
										switch (stationTypes[slotCell]) {
										case 1:
											matchTarget = fryerItem[stationIndices[slotCell]];
											break;
										case 2:
											matchTarget = grillItem[stationIndices[slotCell]];
											break;
										case 3:
											matchTarget = blenderItem[stationIndices[slotCell]];
											break;
										case 7:
											matchTarget = storedItem;
											break;
										default:
											matchTarget = emptyItem;
											break;
										}
									} else {
										matchTarget = emptyItem;
									}
								} else {
									matchTarget = dropIndex == -1 && heldItem != emptyItem ? heldItem
											: emptyItem;
								}

								int actionCountBefore = actionCount;
								boolean isFirstSelection = false;
								// A first selection means there is no item to match and no drink
								// will be carried; the slot cases use it to queue a pickup (-3).
								if (matchTarget == emptyItem && !predictCarryingDrink()) {
									isFirstSelection = true;
								}

								int slotFinality = focusSlot;
								// set for the slot types that fall through to the general drop/serve check below
								boolean checkCard = false;
								switch (stationTypes[focusSlot]) {
								case 0:
									int currentSlotIndex = stationIndices[focusSlot];
									int seatState = customerState[currentSlotIndex];
									if (seatState == 3) {
										if (matchTarget != emptyItem) {
											if (itemsEqual(matchTarget, customerOrder[currentSlotIndex])) {
												queueEvent(focusSlot, -4);
											}
										} else if (predictCarryingDrink()) {
											queueEvent(focusSlot, -6);
										}
									} else if (seatState == 1) {
										if (predictCarryingDrink()) {
											queueEvent(focusSlot, -6);
										} else {
											queueEvent(focusSlot, -9);
										}
									} else if (seatState == 5) {
										queueEvent(focusSlot, -8);
									} else if (seatState == 2) {
										if (predictCarryingDrink()) {
											queueEvent(focusSlot, -6);
										}
									}

									// Seat states 4 and 6 skip the general drop/serve check below; every
									// other seat state falls into it.
									if (seatState != 4 && seatState != 6) {
										checkCard = true;
									}
									break;
								case 1:
									int fryerNo = stationIndices[focusSlot];
									if (isFirstSelection && fryerItem[fryerNo] != emptyItem) {
										queueEvent(focusSlot, -3);
									} else if (fryerQueuedItem[fryerNo] != emptyItem
											|| fryerItem[fryerNo] != emptyItem) {
									} else {
										openSlotMenu(1, focusSlot);
										continue;
									}
									break;
								case 2:
									int grillNo = stationIndices[focusSlot];
									if (isFirstSelection && grillItem[grillNo] != emptyItem
											&& !isGrillBusy(grillNo)) {
										queueEvent(focusSlot, -3);
									} else if (matchTarget != emptyItem) {
										if (grillItem[grillNo] != emptyItem) {
											if (canLink(grillItem[grillNo], matchTarget)) {
												// Each item has two entries in itemTopping. Example:
												// item 5 with countLayers 1 reads index 10, and
												// with 2 reads index 11. A -1 entry opens the slot menu
												// and skips the -2 fallback.
												int grillLinkTopping = itemTopping[(matchTarget << 1) + countLayers(matchTarget)
														- 1];
												if (grillLinkTopping == -1) {
													openSlotMenu(2, focusSlot);
													continue;
												}

												queueEvent(focusSlot, -5);
											}
										} else {
											int grillTopping = itemTopping[(matchTarget << 1) + countLayers(matchTarget)
													- 1];
											if (grillTopping == -1) {
												openSlotMenu(2, focusSlot);
												continue;
											}

											queueEvent(focusSlot, -4);
										}
									}
									break;
								case 3:
									int blenderNo = stationIndices[focusSlot];
									if (isFirstSelection && blenderItem[blenderNo] != emptyItem && !isBlenderBusy(blenderNo)) {
										queueEvent(focusSlot, -3);
									} else if (matchTarget != emptyItem) {
										if (blenderItem[blenderNo] != emptyItem) {
											if (canLink(blenderItem[blenderNo], matchTarget)) {
												// Same two-entries-per-item lookup as for slot type
												// 2, but against itemExtra.
												int blenderLinkExtra = itemExtra[(matchTarget << 1) + countLayers(matchTarget)
														- 1];
												if (blenderLinkExtra == -1) {
													openSlotMenu(3, focusSlot);
													continue;
												}

												queueEvent(focusSlot, -5);
											}
										} else {
											int blenderExtra = itemExtra[(matchTarget << 1) + countLayers(matchTarget) - 1];
											if (blenderExtra == -1) {
												openSlotMenu(3, focusSlot);
												continue;
											}

											queueEvent(focusSlot, -4);
										}
									}
									break;
								case 4:
									if (isFirstSelection && predictDrinksLeft() > 0) {
										queueEvent(focusSlot, -7);
									}
									break;
								case 5:
									checkCard = true;
									break;
								case 6:
									if (!freezeActive) {
										queueEvent(focusSlot, -10);
									}
									break;
								case 7:
									if (matchTarget == emptyItem && predictStorageFull()) {
										queueEvent(focusSlot, -3);
									} else if (matchTarget != emptyItem) {
										if (predictStorageFull()) {
											if (canLink(storedItem, matchTarget)) {
												queueEvent(focusSlot, -5);
											}
										} else {
											queueEvent(focusSlot, -4);
										}
									}
									break;
								default:
									break;
								}

								if (checkCard) {
									if (matchTarget != emptyItem) {
										queueEvent(focusSlot, -4);
									} else if (predictCarryingDrink()) {
										queueEvent(focusSlot, -6);
									}
								}

								// If no queued event changed actionCount, -2 is queued for the
								// focused slot.
								if (actionCountBefore == actionCount) {
									queueEvent(slotFinality, -2);
								}

								// Movement starts only when this selection took actionCount from 0
								// to positive, and never when the first slot is of type 6.
								if (actionCountBefore == 0 && actionCount > 0
										&& stationTypes[actionQueue[0]] != 6) {
									beginSlotMove(actionQueue[0]);
								}
							}
						}
					} else if (gameState == 7) {
						if (matchesKey(key, 262152)) {
							advanceIntro();
						}

						if (isKeyGroupHeld(131072) && topLine > 0) {
							scrollLine(4);
						}

						if (isKeyGroupHeld(131074) && topLine < maxScroll) {
							scrollLine(2);
						}
					} else if (gameState == 6) {
						if (matchesKey(key, 262152)) {
							stateEndTime = gameTime;
						}

						if (isKeyGroupHeld(131072) && topLine > 0) {
							scrollLine(4);
						}

						if (isKeyGroupHeld(131074) && topLine < maxScroll) {
							scrollLine(2);
						}
					} else if (gameState == 5 || gameState == 3 || gameState == 9) {
						int messageKey = key;
						// Input is taken only until the clock reaches messageEndTime, or with no
						// limit while it is -1. Confirm sets messageEndTime to the current clock, so
						// it ends input.
						if (messageEndTime == -1 || gameTime < messageEndTime) {
							if (messageId != -1) {
								if (matchesKey(messageKey, 131072)) {
									scrollLine(4);
								} else if (matchesKey(messageKey, 131074)) {
									scrollLine(2);
								} else if (matchesKey(messageKey, 262152)) {
									messageEndTime = gameTime;
								}
							}
						}
					}
				}
			} else if (buttonDown[id]) {
				buttonDown[id] = false;
			}
		}
		// Every queued event is handled in this pass, so the queue is emptied for the next one.
		keyCount = 0;
	}

	// A key value of 65536 or more is a group: the high half holds the count and the
	// low half the offset of its members in resourceTable.
	private static boolean isKeyGroupHeld(int key) {
		if (key >= 65536) {
			for (int i = 0; i < key >> 16; i++) {
				short basic = resourceTable[(key & 65535) + i];
				if (basic < 110 && buttonDown[basic]) {
					return true;
				}
			}

			return false;
		} else {
			if (key < 110) {
				return buttonDown[key];
			}

			return false;
		}
	}

	/**
	 * Uses the same group encoding as isKeyGroupHeld but tests one key id against the members, so
	 * it reacts to a single press and not to held state.
	 */
	private static boolean matchesKey(int id, int key) {
		if (key < 65536) {
			return id == key;
		} else {
			for (int i = 0; i < key >> 16; i++) {
				int basic = resourceTable[(key & 65535) + i];
				if (basic == id) {
					return true;
				}
			}

			return false;
		}
	}

	/**
	 * The flags are set before repainting, so the paint sees them. serviceRepaints waits until
	 * that paint has run.
	 */
	private void repaintAndWait() {
		paintDone = false;
		repaintPending = true;
		repaint();
		serviceRepaints();
	}

    public final void paint(Graphics g) {
        // This is reset before the early return, so it is cleared on every paint call, including
        // skipped ones.
        cachedFont = -1;
        // Paints not requested through repaintPending draw nothing and leave paintDone unchanged.
        if (!MainCanvas.repaintPending) {
            return;
        }
        MainCanvas.repaintPending = false;
        MainCanvas.graphics = g;
        if (fullRedraw) {
            setClipRect(0, 0, screenWidth, screenHeight);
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
                int textW = measureString(0, new StringBuffer().append(texts[18]).append("...").toString());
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
                        - (measureString(0, new StringBuffer().append(texts[18]).append("...").toString()) >> 1),
                        screenHeight >> 1, 36);
                // Later loading paints go to drawLoadingScreen until loadingBoxPending is set again.
                loadingBoxPending = false;
            } else {
                drawLoadingScreen();
            }
        } else if (textMode) {
            drawNameEntry();
        } else if (!inGame) {
            paintMenu();
        } else {
            frameCount++;
            if (gameState != 0) {
                if (gameState == 10) {
                    drawShop();
                } else if (gameState == 7) {
                    drawIntroScreen();
                } else if (gameState == 6) {
                    // slide offset in pixels, scrollPos is fixed point
                    int slide = scrollPos * (((screenHeight - 31 >> 1) + 80 - ((screenHeight - 31 >> 1) - 50)) / 5) >> 17;
                    // All four pages are laid out one screen width apart. Here the overlay is
                    // drawn after the pages, so it covers them.
                    if (scrollDirection == 1 && gameTime >= scrollEndTime && scrollEndTime != -1) {
                        drawGridBackground(-slide);
                        drawLevelPage(0, (screenWidth >> 1) - slide);
                        drawLevelPage(1, (screenWidth >> 1) - slide + screenWidth);
                        drawLevelPage(2, (screenWidth >> 1) - slide + 2 * screenWidth);
                        drawLevelPage(3, (screenWidth >> 1) - slide + 3 * screenWidth);
                        drawBottomBar(-slide);
                    } else if (scrollDirection == 2 && gameTime >= scrollEndTime) {
                        if (scrollEndTime != -1) {
                            drawGridBackground(-slide);
                            drawBottomBar(-slide);
                            drawLevelPage(scrollTarget, (screenWidth >> 1) - slide + scrollTarget * screenWidth);
                            drawLevelPage(scrollTarget + 1, (screenWidth >> 1) - slide + (scrollTarget + 1) * screenWidth);
                            drawDayRating(slide);
                        } else {
                            drawGridBackground(-slide);
                            drawBottomBar(-slide);
                            drawLevelPage(scrollTarget + 1, screenWidth >> 1);
                            drawDayRating(slide);
                        }
                    } else {
                        drawGridBackground(-slide);
                        drawBottomBar(-slide);
                        drawLevelPage(scrollTarget, screenWidth >> 1);
                        drawDayRating(slide);
                    }
                    int leftX = leftMarkerX - slide;
                    // Each marker moves an extra eighth of its distance from the centre; 80 px
                    // right of centre gives 10 px more.
                    int leftShift = (leftX - (screenWidth >> 1)) / 8;
                    // Anchor 33 is BOTTOM|HCENTER, and the bottom edge sits one font height above
                    // the screen bottom.
                    drawFrame(328, leftX + leftShift, screenHeight - 1 - getFontHeight(1024) + 1, 33, 0);
                    int rightX = rightMarkerX - slide;
                    int rightShift = (rightX - (screenWidth >> 1)) / 8;
                    drawFrame(329, rightX + rightShift, screenHeight - 1 - getFontHeight(1024) + 1, 33, 0);
                    drawFrame(329, rightX + rightShift + 49 + 1, screenHeight - 1 - getFontHeight(1024) + 1, 33, 0);
                    // Ratings are indexed by level - 2, so level 1 has none. The message lasts
                    // 1800 ms from transitionStart.
                    if (level > 1 && gameTime < transitionStart + 1800) {
                        // the rating message blinks during its first 800 ms
                        boolean visible = true;
                        if (gameTime < transitionStart + 800) {
                            int elapsed = gameTime - transitionStart;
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
                            int textW = measureString(1025, s);
                            int fontHeight = getFontHeight(1025);
                            int lineY = getLineY(4);
                            // An even height makes the half height used for the text offset exact
                            // inside a frame 1.5 heights tall.
                            if (fontHeight % 2 == 1) {
                                fontHeight++;
                            }
                            drawDialogFrame(screenWidth >> 1, lineY, textW * 5 >> 2, fontHeight * 6 >> 2);
                            MainCanvas.graphics.setColor(1289471);
                            outlineColor = 17370;
                            drawString(1025, s, screenWidth >> 1, getLineY(4) - (fontHeight >> 1), 17);
                        }
                    }
                    drawSoftKeyLabels(33, 36);
                } else if (messageId != -1) {
                    boolean showArrows = false;
                    // Soft keys and scroll arrows are drawn only when no next screen is queued.
                    if (messageEndTime == -1) {
                        showArrows = true;
                    }
                    if (messageId == 0) {
                        // Levels 1-12, 13-24, 25-36 and 37+ each get their own background; the
                        // title text cycles every 12 levels.
                        if (level > 36) {
                            MainCanvas.graphics.setColor(13434676);
                            MainCanvas.graphics.fillRect(0, 0, screenWidth, 100);
                            drawVerticalGradient(0, 100, screenWidth, screenHeight - 100, 13434676, 8577285, 24);
                            drawFrame(133, 0, 0, 20, 0);
                            MainCanvas.graphics.setColor(808375);
                            String s = texts[145 + (level - 1) % 12];
                            // Precedence makes this (131 + screenWidth) >> 1, the midpoint between
                            // x = 131 and the right edge; at width 240 it is 185.
                            int textX = 131 + screenWidth >> 1;
                            int textW = measureString(0, s);
                            // Keeps the centred title at least 2 px inside the right edge.
                            if (textX + (textW >> 1) > screenWidth - 2) {
                                textX = screenWidth - (textW >> 1) - 2;
                            }
                            drawString(0, s, textX, 25, 17);
                        } else if (level > 24) {
                            drawVerticalGradient(0, 0, screenWidth, screenHeight, 12254767, 5826304, 24);
                            drawFrame(131, screenWidth, 0, 24, 0);
                            MainCanvas.graphics.setColor(808375);
                            drawString(0, texts[145 + (level - 1) % 12], screenWidth >> 5, 17, 20);
                        } else if (level > 12) {
                            MainCanvas.graphics.setColor(11926064);
                            MainCanvas.graphics.fillRect(0, 0, screenWidth, screenHeight);
                            drawVerticalGradient(0, 69, screenWidth, screenHeight - 69, 11926064, 14415931, 24);
                            drawFrame(132, screenWidth, 0, 24, 0);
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
                            drawFrame(134, 0, 0, 20, 0);
                            drawFrame(135, 101, 0, 20, 0);
                            MainCanvas.graphics.setColor(808375);
                            String s = texts[145 + (level - 1) % 12];
                            // This is (101 + screenWidth) >> 1; at width 240 it is 170.
                            int textX = 101 + screenWidth >> 1;
                            int textW = measureString(0, s);
                            if (textX + (textW >> 1) > screenWidth - 2) {
                                textX = screenWidth - (textW >> 1) - 2;
                            }
                            drawString(0, s, textX, 34, 17);
                        }
                    } else {
                        drawBackground();
                    }
                    MainCanvas.graphics.setColor(808375);
                    drawText(boxFont, boxX, boxY, topLine);
                    if (showArrows) {
                        drawSoftKeyLabels(33, 36);
                        boolean canScrollUp = false;
                        if (topLine > 0) {
                            canScrollUp = true;
                        }
                        boolean canScrollDown = false;
                        if (topLine < maxScroll) {
                            canScrollDown = true;
                        }
                        drawScrollArrows(canScrollUp, canScrollDown);
                    }
                } else {
                    // The highlight flags are cleared every frame before the board is drawn.
                    cursorBottomDrawn = false;
                    cursorTopDrawn = false;
                    arrowOffset = 0;
                    // after 10 s without input the hint arrow starts to bob
                    int idle = gameTime - cursorTime;
                    // arrowOffset steps through -1, 0, 1, 0, each value held for 350 ms, on a 1400
                    // ms cycle.
                    if (idle >= 10000) {
                        int phase = idle % 1400;
                        if (phase >= 700) {
                            arrowOffset = 1 - (phase % 700 << 1) / 700;
                        } else {
                            arrowOffset = (phase << 1) / 700 - 1;
                        }
                    }
                    // gameTime % 4000 maps to frames 0..23, about 167 ms each; the shifted frame runs
                    // a quarter cycle (6 frames) ahead.
                    animFrame = 12 * (gameTime % 4000) / 2000;
                    shiftedAnimFrame = (animFrame + 6) % 24;
                    drawMainScreen();
                    drawCustomers();
                    drawParticles();
                    // With row height 26 and column width 198 / 5 = 39, this reduces to
                    // screenHeight - 71 > ((screenHeight - 31) >> 1) + 67, or (screenWidth >> 1) -
                    // 86 > 41. At 240x320 the first half is 249 > 211.
                    if (chapter == 0 && (screenHeight - 31 - 40 > (screenHeight - 31 >> 1) - 50
                            + 5 * (((screenHeight - 31 >> 1) + 80 - ((screenHeight - 31 >> 1) - 50)) / 5)
                            - (((screenHeight - 31 >> 1) + 80 - ((screenHeight - 31 >> 1) - 50)) / 5 >> 1)
                            || 41 < (screenWidth >> 1) - 97 + 30
                                    - (((screenWidth >> 1) + 88 + 13 - ((screenWidth >> 1) - 97)) / 5 >> 1))) {
                        drawFrame(346, 0, screenHeight - 31, 36, 0);
                    }
                    int panelX = (screenWidth >> 1) + 75 + getFrameWidth(sidePanelFrame);
                    if (chapter == 2) {
                        panelX -= 6;
                    }
                    if (chapter == 3) {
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
                    drawStatusBar();
                    drawPopups();
                    // The cursor is hidden while a tutorial dialog is open.
                    if (!tutorialActive || !dialogVisible) {
                        drawSlotMenu();
                    }
                    if (tutorialActive) {
                        if (dialogVisible) {
                            drawDialogFrame(boardX + (boardWidth >> 1), boardY + (boardHeight >> 1), boardWidth, boardHeight);
                            MainCanvas.graphics.setColor(344972);
                            drawText(boxFont, boxX, boxY, topLine);
                        }
                        drawFrame(126, screenWidth - (screenWidth >> 6), screenHeight - 4, 40, 0);
                        // tutorial steps that point at a board slot
                        boolean showHint = false;
                        if (tutorialStep == 1 || tutorialStep == 5 || tutorialStep == 9 || tutorialStep == 10
                                || tutorialStep == 15 || tutorialStep == 19 || tutorialStep > 24) {
                            showHint = true;
                        }
                        // The hint appears only after tutorialHintTime and only until the hinted slot is
                        // selected.
                        if (showHint && !dialogVisible && gameTime > tutorialHintTime && tutorialTarget != noSlot) {
                            int column = getSlotCursorColumn(tutorialTarget);
                            int row = getSlotCursorRow(tutorialTarget);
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
                            drawFrame(128, hintX, hintY, 36, 0);
                        }
                        if (dialogVisible) {
                            boolean canScrollUp = false;
                            if (topLine > 0) {
                                canScrollUp = true;
                            }
                            boolean canScrollDown = false;
                            if (topLine < maxScroll) {
                                canScrollDown = true;
                            }
                            drawScrollArrows(canScrollUp, canScrollDown);
                            drawSoftKeyLabels(35, -1);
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
                drawSoftKeyLabels(-1, 36);
            }
        }
        // Set for every branch that drew, including loading and overlay; showLoadingFrame spins on this
        // flag.
        MainCanvas.paintDone = true;
    }

    // Shows the loading screen and waits until it has been painted.
    private static void showLoadingFrame() {
        // If a paint is still outstanding, no loading frame is forced.
        if (!paintDone) {
            return;
        }
        needsRepaint = false;
        loading = true;
        // With loading set, this repaint takes the loading branch of paint.
        instance.repaintAndWait();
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

    /**
     * Thread body. It loads the header tables once, then loops until gameThread is set to null,
     * checking after every step that can take long. Each unpaused pass handles input, time, one
     * update of the menu or the game, and the wait for the repaint.
     */
    public final void run() {
        screenWidth = getWidth();
        screenHeight = getHeight();
        initialized = false;
        pendingScreen = -1;
        paintDone = true;
        try {
            // Header layout, read in this order: 12 sound type bytes, 639 shorts of resource
            // table, 28 int offsets, then the strings. Reordering any read shifts everything after
            // it. An IOException skips the rest of the header and startup continues.
            openResource("i", 0L);
            soundTypes = new byte[12];
            readFully(0, 12, soundTypes);
            resourceTable = new short[639];
            for (int i = 0; i < 639; i++) {
                resourceTable[i] = resourceStream.readShort();
            }
            resourceOffsets = new int[28];
            for (int i = 0; i < 28; i++) {
                resourceOffsets[i] = resourceStream.readInt();
            }
            closeResource();
        } catch (IOException ex) {}
        if (!initialized) {
            startTimeMillis = (int) System.currentTimeMillis();
            tickCount = 0;
            currentTime = 0;
            previousTick = 0;
            resetTimer();
            // The options record must be exactly 8 bytes. Any other length, or a missing record,
            // is replaced by defaults with options[0] = 1 and the rest 0.
            if ((options = readRecord("ropt")) == null || options.length != 8) {
                options = new byte[8];
                for (int i = 0; i < 8; i++) {
                    options[i] = 0;
                }
                options[0] = 1;
                options[1] = 0;
            }
            // options[1] is consumed once per start: its value is kept in startupVolume and
            // cleared in the array so it doesn't apply again.
            startupVolume = options[1];
            options[1] = 0;
            loadSound(0);
            splashActive = true;
            scoreScreenMode = -1;
            splashStarted = false;
            menuInitialized = false;
            menuPressedIndex = -1;
            menuHoverIndex = -1;
            highlightY = -1;
            dialogOpen = false;
            gameOver = false;
            score = 0;
            level = 1;
            lives = 4;
            gameState = 0;
            scoreTotal = 0;
            scoreBest = 0;
            animationStart = -1;
            bonusCount = 0;
            musicPlaying = false;
            gameOver = false;
            // The name entry box is ten widths of "w" wide.
            nameBoxWidth = measureString(0, "w") * 10;
            // options[3] holds the level to resume from. A value below 1 means there is no saved
            // progress, so it is reset to 1 along with options[4] and options[7].
            if ((level = options[3]) < 1) {
                options[3] = 1;
                options[4] = 1;
                options[7] = 1;
                level = 1;
            }
            cash = 0;
            noSlot = -1;
            stationTypes = new int[18];
            stationIndices = new int[18];
            stationFlags = new boolean[18];
            stationValues = new int[18];
            for (int i = 0; i < 18; i++) {
                clearSlot(i);
            }
            stationData = loadShortChunk(0, 3094, 280, null);
            MainCanvas.emptyItem = -1;
            itemBase = new int[100];
            itemTopping = new int[100];
            itemExtra = new int[100];
            // Only 50 items are freed because each item takes two slots of the 100-entry arrays.
            for (int i = 0; i < 50; i++) {
                clearItem(i);
            }
            fryerState = new int[3];
            fryerItem = new int[3];
            fryerQueuedItem = new int[3];
            fryerStartTime = new int[3];
            fryerDoneTime = new int[3];
            for (int i = 0; i < 3; i++) {
                clearFryer(i);
            }
            grillState = new int[3];
            grillItem = new int[3];
            grillSauce = new int[3];
            grillStartTime = new int[3];
            grillDoneTime = new int[3];
            for (int i = 0; i < 3; i++) {
                clearGrill(i);
            }
            blenderState = new int[2];
            blenderItem = new int[2];
            blenderFlavor = new int[4];
            blenderStartTime = new int[2];
            blenderDoneTime = new int[2];
            for (int i = 0; i < 2; i++) {
                clearBlender(i);
            }
            freezeActive = false;
            trashTime = 0;
            trashItem = MainCanvas.emptyItem;
            drinkLevel = -1;
            drinksLeft = 0;
            customerType = new int[4];
            customerState = new int[4];
            customerOrderTime = new int[4];
            customerTimer = new int[4];
            customerOrder = new int[4];
            customerPayment = new int[4];
            customerStartTime = new int[4];
            // customerData holds 8 shorts per customer type. Offset 1 is the order delay in
            // seconds, 3 the tip factor, 4 the mood given with a drink, 5 bounds the layer count,
            // and bit 0 of 6 sets the mood under a freeze.
            customerData = loadShortChunk(0, 3374, 640, null);
            for (int i = 0; i < 4; i++) {
                clearCustomer(i);
            }
            cursorColumn = 2;
            cursorRow = 2;
            cursorTime = 0;
            MainCanvas.storedItem = MainCanvas.emptyItem;
            // layoutData entries 0 to 29 are x,y pairs for the 15 path nodes, with node n at 2n
            // and 2n + 1. Entries 30 to 69 are the 40 idle animation offsets.
            layoutData = loadShortChunk(0, 4014, 140, null);
            speedLevel = 0;
            unlockedExtras = new int[2];
            for (int i = 0; i < 2; i++) {
                unlockedExtras[i] = -1;
            }
            initGame();
            // levelTable holds 4 shorts per level, indexed by 4 * (level - 1). Offset 1 is the
            // earnings goal and offset 2 the number of customers allowed at once.
            levelTable = loadShortChunk(0, 62, 3032, null);
            scorePopups = null;
            bonusText = null;
            bonusPopupIndex = -1;
            particles = null;
            levelRatings = null;
            shopOffers = null;
            actionQueue = null;
            actionParams = null;
            loadStrings(0);
            initialized = true;
            loadGroup(0);
            loadComplete = true;
        }
        gameLoaded = false;
        MainCanvas.inGame = false;
        loading = false;
        needsRepaint = false;
        fullRedraw = true;
        textMode = false;
        loadingBoxPending = false;
        paused = false;
        initMenu();
        resetKeys();
        // Every unpaused pass ends in continue mainLoop, so the inner do-while only repeats while
        // paused.
        mainLoop: while (true) {
            if (gameThread == null) {
                return;
            }
            idle = false;
            do {
                if (!paused) {
                    processInput();
                    updateTimer();
                    if (gameThread == null) {
                        return;
                    }
                    if (textMode) {
                        fullRedraw = false;
                        needsRepaint = true;
                    } else if (MainCanvas.inGame) {
                        int stillPlaying;
                        if (gameOver) {
                            stillPlaying = 0;
                        } else {
                            // A long stall counts as at most 200 ms of game time, so timers and
                            // walking can't jump ahead by more than that in one frame.
                            if ((frameTime = animationStep) > 200) {
                                frameTime = 200;
                            }
                            gameTime += frameTime;
                            needsRepaint = true;
                            switch (gameState) {
                                case 0:
                                    setGameState(7);
                                    break;
                                case 1:
                                    {
                                        int animDue = 0;
                                        if (gameTime > animNextTime) {
                                            animDue = 1;
                                        }
                                        int animTick = animDue;
                                        if (animDue != 0 && isIdleTooLong()) {
                                            animNextTime = gameTime + 200;
                                            // The idle animation steps every 200 ms through the 40
                                            // frame offsets stored after the node coordinates.
                                            if (++idleAnimIndex >= 40) {
                                                idleAnimIndex = 0;
                                            }
                                            playerFrame = 180 + layoutData[30 + idleAnimIndex];
                                        }
                                        if (!isIdleTooLong() && !playerMoving) {
                                            playerFrame = 180;
                                        }
                                        if (playerMoving) {
                                            int node = MainCanvas.playerNode;
                                            // distance is in the same fixed-point units as
                                            // playerX. At speed level 0 it is 1000 per
                                            // millisecond, so a capped 200 ms frame moves 200000.
                                            int distance = frameTime * (speedLevel <= 0 ? 1000 : getStationInfo(8, speedLevel, 0) / 10);
                                            int nodeGap = targetNode - MainCanvas.playerNode;
                                            int reverse = 0;
                                            // The 15 path nodes form a ring, and the player walks
                                            // the short way round. A forward gap over 8, or a
                                            // backward gap under 8, goes backwards. From node 2 to
                                            // node 12 the gap is 10, so the walk is 2, 1, 0, 14,
                                            // 13, 12.
                                            if (nodeGap > 8 || nodeGap < 0 && nodeGap > -8) {
                                                reverse = 1;
                                            }
                                            int backwards = reverse;
                                            int dx = 0;
                                            int dy = 0;
                                            while (distance > 0) {
                                                // Node coordinates are scaled by 262144 / 26 =
                                                // 10082. The bracketed term is always 130 / 5 = 26
                                                // because the two half-height terms cancel, so the
                                                // scale doesn't depend on screen size.
                                                int nodeX = layoutData[node << 1]
                                                        * (262144 / (((screenHeight - 31 >> 1) + 80 - ((screenHeight - 31 >> 1) - 50)) / 5));
                                                int nodeY = layoutData[(node << 1) + 1]
                                                        * (262144 / (((screenHeight - 31 >> 1) + 80 - ((screenHeight - 31 >> 1) - 50)) / 5));
                                                dx = nodeX - MainCanvas.playerX;
                                                dy = nodeY - MainCanvas.playerY;
                                                int length;
                                                if (dx == 0) {
                                                    length = dy;
                                                } else if (dy == 0) {
                                                    length = dx;
                                                } else {
                                                    int startX = MainCanvas.playerX;
                                                    int startY = MainCanvas.playerY;
                                                    int endY = nodeY;
                                                    int endX = nodeX;
                                                    int fromY = startY;
                                                    int fromX = startX;
                                                    // octagonal approximation of the distance
                                                    int absX = endX > fromX ? endX - fromX : fromX - endX;
                                                    int absY = endY > fromY ? endY - fromY : fromY - endY;
                                                    int minAxis = absX < absY ? absX : absY;
                                                    int maxAxis = absX < absY ? absY : absX;
                                                    // Worked example: absX 3000 and absY 4000 give 3000
                                                    // * 441 + 4000 * 1007 = 5351000. Then 4000 * 40 =
                                                    // 160000 is taken off because 4000 < 48000, and >>
                                                    // 10 gives 5069 against an exact 5000.
                                                    int approx = minAxis * 441 + maxAxis * 1007;
                                                    if (maxAxis < minAxis << 4) {
                                                        approx -= maxAxis * 40;
                                                    }
                                                    length = approx >> 10;
                                                }
                                                if (length < 0) {
                                                    length = -length;
                                                }
                                                // If the rest of this frame's distance runs out
                                                // before the node, the player moves part of the way
                                                // and stops. Otherwise the player snaps to the node
                                                // and spends the remainder on the next one. A zero
                                                // length means the player already stands on the
                                                // node.
                                                if (length != 0 && distance <= length) {
                                                    // dx and length are shifted down before multiplying
                                                    // so that distance * dx, with distance up to 200000,
                                                    // stays inside an int. Longer segments use the
                                                    // coarser shift and give up a little precision.
                                                    if (length >= 262144) {
                                                        MainCanvas.playerX += distance * (dx >> 14) / (length >> 14);
                                                        MainCanvas.playerY += distance * (dy >> 14) / (length >> 14);
                                                    } else if (length >= 16384) {
                                                        MainCanvas.playerX += distance * (dx >> 10) / (length >> 10);
                                                        MainCanvas.playerY += distance * (dy >> 10) / (length >> 10);
                                                    } else {
                                                        MainCanvas.playerX += distance * dx / length;
                                                        MainCanvas.playerY += distance * dy / length;
                                                    }
                                                    distance = 0;
                                                    continue;
                                                }
                                                MainCanvas.playerX = nodeX;
                                                MainCanvas.playerY = nodeY;
                                                distance -= length;
                                                // Past a node that isn't the target, the loop
                                                // continues with the leftover distance, wrapping
                                                // from 0 to 14 or from 14 to 0 round the ring.
                                                if (node != targetNode) {
                                                    if (backwards != 0) {
                                                        if (--node < 0) {
                                                            node = 14;
                                                        }
                                                        continue;
                                                    }
                                                    if (++node == 15) {
                                                        node = 0;
                                                    }
                                                    continue;
                                                }
                                                // Reaching the target ends the walk and keeps the
                                                // current frame as the resting frame.
                                                playerRestFrame = playerFrame;
                                                playerMoving = false;
                                                distance = 0;
                                            }
                                            MainCanvas.playerNode = node;
                                            if (playerMoving) {
                                                int firstFrame = 180;
                                                int lastFrame = 180;
                                                // Walk frames come in groups of four, chosen by the
                                                // sign of the last segment with dy checked first:
                                                // 202-205 for positive dy, 198-201 for negative dy,
                                                // 194-197 for positive dx and 190-193 for negative
                                                // dx.
                                                if (dy > 0) {
                                                    firstFrame = 202;
                                                    lastFrame = 205;
                                                } else if (dy < 0) {
                                                    firstFrame = 198;
                                                    lastFrame = 201;
                                                } else if (dx > 0) {
                                                    firstFrame = 194;
                                                    lastFrame = 197;
                                                } else if (dx < 0) {
                                                    firstFrame = 190;
                                                    lastFrame = 193;
                                                }
                                                // Within the current group the frame advances every
                                                // 100 ms; entering a new group restarts at its first
                                                // frame.
                                                if (playerFrame >= firstFrame && playerFrame <= lastFrame) {
                                                    if (animTick != 0) {
                                                        if (++playerFrame > lastFrame) {
                                                            playerFrame = firstFrame;
                                                        }
                                                        animNextTime = gameTime + 100;
                                                    }
                                                } else {
                                                    playerFrame = firstFrame;
                                                    animNextTime = gameTime + 100;
                                                }
                                            }
                                        }
                                        if (tutorialActive && !dialogVisible) {
                                            if (tutorialActive && !dialogVisible) {
                                                // A tutorial step advances when its awaited
                                                // condition no longer holds, when its deadline
                                                // passes, or, at steps 1 and 15, when the selected
                                                // station is ready.
                                                if (tutorialWaitAction && !tutorialTaskPending()) {
                                                    advanceTutorial();
                                                }
                                                if (tutorialStepEndTime >= 0 && gameTime > tutorialStepEndTime) {
                                                    advanceTutorial();
                                                }
                                                if ((tutorialStep == 1 || tutorialStep == 15) && isTutorialStation(activeIndex())) {
                                                    advanceTutorial();
                                                }
                                                if (gameTime > tutorialHintTime + 500) {
                                                    tutorialHintTime = gameTime + 500;
                                                }
                                            }
                                        } else if (!dayOver && levelElapsed >= levelDuration) {
                                            dayOver = true;
                                        }
                                        for (int slot = 0; slot < 3; slot++) {
                                            if (fryerState[slot] != -1 && isFryerBusy(slot)) {
                                                int fryer = slot;
                                                // A finished fryer item is kept if a pick-up
                                                // (parameter -3) for this fryer is already queued.
                                                // Otherwise it is charged as waste with cash floored
                                                // at 0, then freed. The continue skips the promotion
                                                // below, so a queued item never replaces one that is
                                                // about to be collected.
                                                if (isFryerBusy(slot) && gameTime > fryerDoneTime[fryer]) {
                                                    if (fryerItem[fryer] != MainCanvas.emptyItem) {
                                                        int fryerIndex = fryer;
                                                        int queueIndex = 0;
                                                        int awaited;
                                                        // is a pick-up from this fryer already queued?
                                                        while (true) {
                                                            if (queueIndex >= actionCount) {
                                                                awaited = 0;
                                                                break;
                                                            }
                                                            int station = actionQueue[queueIndex];
                                                            if (stationTypes[station] == 1 && stationIndices[station] == fryerIndex && actionParams[queueIndex] == -3) {
                                                                awaited = 1;
                                                                break;
                                                            }
                                                            queueIndex++;
                                                        }
                                                        if (awaited != 0) {
                                                            continue;
                                                        }
                                                        int burnt = fryer;
                                                        int item;
                                                        if ((item = fryerItem[burnt]) != MainCanvas.emptyItem) {
                                                            int value = computeCost(item);
                                                            wastedMoney += value;
                                                            if ((cash -= value) < 0) {
                                                                cash = 0;
                                                            }
                                                            clearItem(item);
                                                            fryerItem[burnt] = MainCanvas.emptyItem;
                                                        }
                                                    }
                                                    // The item queued behind this fryer takes its place,
                                                    // or the fryer becomes empty if nothing was queued.
                                                    fryerItem[fryer] = fryerQueuedItem[fryer];
                                                    fryerQueuedItem[fryer] = MainCanvas.emptyItem;
                                                }
                                            }
                                        }
                                        for (int slot = 0; slot < 3; slot++) {
                                            if (grillState[slot] != -1 && isGrillBusy(slot)) {
                                                int grill = slot;
                                                if (isGrillBusy(slot) && grillItem[grill] != MainCanvas.emptyItem) {
                                                    // During the last 500 ms, the sauce is written into
                                                    // the topping of the item's last filled layer, at
                                                    // index 2 * item + countLayers - 1.
                                                    if (gameTime > grillDoneTime[grill] - 500) {
                                                        itemTopping[(grillItem[grill] << 1) + countLayers(grillItem[grill]) - 1] = grillSauce[grill];
                                                    }
                                                    // Sauce effects start 250 ms after cooking begins
                                                    // and are limited to one per 200 ms by effectTime.
                                                    // Grill 1 draws at the base x, grill 0 44 pixels to
                                                    // the right and grill 2 88 pixels to the right.
                                                    if (gameTime > grillStartTime[grill] + 250 && gameTime > effectTime) {
                                                        int fromX = (screenWidth >> 1) - 33;
                                                        if (grill == 0) {
                                                            fromX += 44;
                                                        } else if (grill == 2) {
                                                            fromX += 88;
                                                        }
                                                        int fromY = (screenHeight - 31 >> 1) + 60 + 24 - 26 - 4;
                                                        fromX += 22;
                                                        int toX = fromX - 22 + nextRandom() % 45;
                                                        int toY = fromY + 24;
                                                        int color = 0;
                                                        switch (grillSauce[grill]) {
                                                            case 0:
                                                                color = 13545456;
                                                                break;
                                                            case 1:
                                                                color = 7611904;
                                                                break;
                                                            case 2:
                                                                color = 16723758;
                                                                break;
                                                            case 3:
                                                                color = 16710131;
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                        addTrajectoryParticle(fromX, fromY, toX, toY, 500, color);
                                                    }
                                                    if (gameTime > grillDoneTime[grill]) {
                                                        grillSauce[grill] = -1;
                                                    }
                                                }
                                            }
                                        }
                                        for (int slot = 0; slot < 2; slot++) {
                                            if (blenderState[slot] != -1 && isBlenderBusy(slot)) {
                                                int blender = slot;
                                                if (isBlenderBusy(slot) && blenderItem[blender] != MainCanvas.emptyItem) {
                                                    // The flavor goes into the last layer's extra slot
                                                    // during the last 700 ms. Before that, effects fly
                                                    // from a random point toward the blender at most
                                                    // every 200 ms, each using one of two colors picked
                                                    // at random.
                                                    if (gameTime > blenderDoneTime[blender] - 700) {
                                                        itemExtra[(blenderItem[blender] << 1) + countLayers(blenderItem[blender]) - 1] = blenderFlavor[blender];
                                                    } else if (gameTime > effectTime) {
                                                        int baseX = (screenWidth >> 1) + 92;
                                                        int baseY = (screenHeight - 31 >> 1) + 30;
                                                        // Blender 0 sits 31 pixels higher and 9 pixels
                                                        // further left than blender 1.
                                                        if (blender == 0) {
                                                            baseY -= 31;
                                                            baseX -= 9;
                                                        }
                                                        int toX = baseX + 19;
                                                        int toY = baseY + 7;
                                                        int fromX = baseX + (12 + nextRandom() % 19);
                                                        int fromY = baseY + nextRandom() % 15;
                                                        int color = 16777215;
                                                        int altColor = 16777215;
                                                        switch (blenderFlavor[blender]) {
                                                            case 0:
                                                                color = 16763904;
                                                                altColor = 16596992;
                                                                break;
                                                            case 1:
                                                                color = 16674129;
                                                                altColor = 16702810;
                                                                break;
                                                            case 2:
                                                                color = 14821139;
                                                                altColor = 14821139;
                                                                break;
                                                            case 3:
                                                                color = 16776166;
                                                                altColor = 2105376;
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                        addTrajectoryParticle(fromX, fromY, toX, toY, 700, (nextRandom() & 1) == 0 ? color : altColor);
                                                    }
                                                    if (gameTime > blenderDoneTime[blender]) {
                                                        blenderFlavor[blender] = -1;
                                                    }
                                                }
                                            }
                                        }
                                        // A refill adds 4 drinks once its delay has passed.
                                        if (drinkRefillPending && gameTime > drinkRefillTime) {
                                            drinksLeft += 4;
                                            drinkRefillPending = false;
                                        }
                                        if (freezeActive && gameTime > freezeEndTime) {
                                            freezeActive = false;
                                        }
                                        // Trash is charged as waste one second after it is dropped
                                        // in, not at once.
                                        if (trashItem != MainCanvas.emptyItem && gameTime > trashTime + 1000) {
                                            int value = computeCost(trashItem);
                                            wastedMoney += value;
                                            if ((cash -= value) < 0) {
                                                cash = 0;
                                            }
                                            clearItem(trashItem);
                                            trashItem = MainCanvas.emptyItem;
                                        }
                                        for (int seat = 0; seat < 4; seat++) {
                                            if (customerState[seat] != 0) {
                                                int customer = seat;
                                                // While time is frozen, customers in states below 4
                                                // have their timer pushed forward by the frame time,
                                                // so the frozen span doesn't count against them.
                                                if (isTimeFrozen() && customerState[customer] < 4) {
                                                    customerTimer[customer] += frameTime;
                                                }
                                                // Customer states as used here: 0 is an empty seat,
                                                // 1 seated, 2 ordering until customerOrderTime, 3
                                                // waiting for customerOrder, 4 served and waiting
                                                // for its timer, 5 ready to pay, and 6 leaving.
                                                if (customerState[customer] == 4) {
                                                    if (gameTime > customerTimer[customer]) {
                                                        customerState[customer] = 5;
                                                    }
                                                } else if (customerState[customer] == 6) {
                                                    if (gameTime >= customerTimer[customer] + 700) {
                                                        int next;
                                                        int station;
                                                        // A leaving customer is removed only when no later
                                                        // seat holds a customer at an active station or in
                                                        // state 4 or 5. Until then it stays in state 6, so
                                                        // the shift below never moves a customer who is
                                                        // being served or paying.
                                                        for (next = customer + 1; next < 4 && (((station = findSlot(0, next)) == -1
                                                                || !containsEvent(station)) && (customerState[next] != 4 && customerState[next] != 5)); next++) {}
                                                        if (next == 4) {
                                                            clearCustomer(customer);
                                                            // move the remaining customers down one seat
                                                            int target = customer;
                                                            // Compaction keeps the occupied seats contiguous
                                                            // from 0 in their original order, and each moved
                                                            // seat is reset after copying.
                                                            for (int source = customer + 1; source < 4; source++) {
                                                                if (customerState[source] != 0) {
                                                                    int from = source;
                                                                    int to = target;
                                                                    customerType[to] = customerType[from];
                                                                    customerState[to] = customerState[from];
                                                                    customerOrderTime[to] = customerOrderTime[from];
                                                                    customerTimer[to] = customerTimer[from];
                                                                    customerOrder[to] = customerOrder[from];
                                                                    customerPayment[to] = customerPayment[from];
                                                                    customerStartTime[to] = customerStartTime[from];
                                                                    clearCustomer(from);
                                                                    target++;
                                                                }
                                                            }
                                                            // Customer stations whose seat index now holds a
                                                            // negative customerType are cleared, so none is left
                                                            // pointing at an emptied seat.
                                                            for (int st = 0; st < 18; st++) {
                                                                if (stationTypes[st] == 0 && customerType[stationIndices[st]] < 0) {
                                                                    clearSlot(st);
                                                                }
                                                            }
                                                        }
                                                    }
                                                } else {
                                                    // Once the order time passes, the order is made: a
                                                    // fixed one in the tutorial, a copy of the stored
                                                    // item one time in four, or a random one.
                                                    if (customerState[customer] == 2 && gameTime > customerOrderTime[customer]) {
                                                        customerState[customer] = 3;
                                                        int order = -1;
                                                        if (tutorialActive) {
                                                            int baseKind = 0;
                                                            int toppingKind = 0;
                                                            order = allocItem(3);
                                                            itemTopping[order << 1] = 2;
                                                        } else if (hasStoredItem() && nextRandom() % 4 == 0
                                                                && (level > 10 || itemBase[(MainCanvas.storedItem << 1) + 1] == -1)) {
                                                            int base;
                                                            // A stored item is only copied when it has a single
                                                            // layer, unless level is above 10. Both layer slots
                                                            // are copied, and an empty first topping gets a
                                                            // random one.
                                                            order = allocItem(base = itemBase[MainCanvas.storedItem << 1]);
                                                            for (int layer = 0; layer < 2; layer++) {
                                                                itemBase[(order << 1) + layer] = itemBase[(MainCanvas.storedItem << 1) + layer];
                                                                itemTopping[(order << 1) + layer] = itemTopping[(MainCanvas.storedItem << 1) + layer];
                                                                itemExtra[(order << 1) + layer] = itemExtra[(MainCanvas.storedItem << 1) + layer];
                                                            }
                                                            if (itemTopping[order << 1] == -1) {
                                                                itemTopping[order << 1] = nextRandom() % 4;
                                                            }
                                                        }
                                                        if (order == -1) {
                                                            // customerData offset 5 must not be 1, since that
                                                            // gives a modulo by zero. With a value of 5 and a
                                                            // non-negative random(), the order has 2 to 5
                                                            // layers.
                                                            int layers = 2 + nextRandom() % (customerData[(customerType[customer] << 3) + 5] - 1);
                                                            int base = nextRandom() % 4;
                                                            int topping = nextRandom() % 4;
                                                            order = allocItem(base);
                                                            itemTopping[order << 1] = topping;
                                                            // A count of 4 or more fills the second layer slot
                                                            // as well; counts 2 and 3 use only the first.
                                                            if (layers >= 4) {
                                                                itemBase[(order << 1) + 1] = nextRandom() % 4;
                                                                itemTopping[(order << 1) + 1] = nextRandom() % 4;
                                                            }
                                                            // An extra is only ordered if a station of type 3
                                                            // exists. There is 1 kind, or unlockedExtras[0] + 2
                                                            // kinds once one is unlocked. The extra goes on the
                                                            // first slot for a count of 3 and on the second for
                                                            // 5; counts 2 and 4 get none.
                                                            if (findSlot(3, 0) >= 0) {
                                                                int extraKinds = 1;
                                                                if (unlockedExtras[0] != -1) {
                                                                    extraKinds = 1 + (unlockedExtras[0] + 1);
                                                                }
                                                                int extra = nextRandom() % extraKinds;
                                                                if (layers == 3) {
                                                                    itemExtra[order << 1] = extra;
                                                                } else if (layers == 5) {
                                                                    itemExtra[(order << 1) + 1] = extra;
                                                                }
                                                            }
                                                        }
                                                        if (order >= 0) {
                                                            customerOrder[customer] = order;
                                                        }
                                                    }
                                                    int patience = customerPatience(customer, gameTime);
                                                    int previousPatience;
                                                    // This fires only on the frame where patience drops
                                                    // from above 64 into 25..64. A drop straight to 24
                                                    // or below within one frame skips it.
                                                    if (((previousPatience = customerPatience(customer, gameTime - frameTime)) <= 24 || patience > 24) && previousPatience > 64 && patience <= 64) {
                                                        int station = findSlot(0, customer);
                                                        int hintStep = 25;
                                                        // The hint uses step 25, so it shows only while the
                                                        // current step is 25 or lower. A game start sets the
                                                        // step to 26, which keeps the hint off outside the
                                                        // tutorial.
                                                        if (tutorialStep <= 25) {
                                                            clockRunning = false;
                                                            tutorialStep = 25;
                                                            tutorialTarget = station;
                                                            tutorialActive = true;
                                                            tutorialStepEndTime = gameTime + 6000;
                                                            drawTextBox(0, texts[86 + tutorialStep], 0, 0, screenWidth, screenHeight >> 1, 2, 2, 8, true);
                                                            clockRunning = false;
                                                        }
                                                    }
                                                    // Running out of patience before being served costs
                                                    // the customer's penalty, with cash floored at 0,
                                                    // and frees an order already made. The customer then
                                                    // leaves.
                                                    if ((customerState[customer] == 3 || customerState[customer] == 2 || customerState[customer] == 1) && patience <= 0) {
                                                        if ((cash -= customerPenalty(customer)) < 0) {
                                                            cash = 0;
                                                        }
                                                        lostMoney += customerPenalty(customer);
                                                        if (customerState[customer] == 3) {
                                                            clearItem(customerOrder[customer]);
                                                        }
                                                        customerState[customer] = 6;
                                                    }
                                                }
                                            }
                                        }
                                        // During the tutorial, customers come only when step 5
                                        // finds the shop empty. Otherwise they spawn while the
                                        // shop is under the level's limit, before the clock runs
                                        // out and after nextCustomerTime.
                                        if (tutorialActive) {
                                            int noCustomers = 0;
                                            if (tutorialStep == 5 && countCustomers() == 0) {
                                                noCustomers = 1;
                                            }
                                            if (noCustomers != 0) {
                                                spawnCustomer();
                                            }
                                        } else if (countCustomers() < levelTable[4 * (level - 1) + 2] && levelElapsed < levelDuration && gameTime > nextCustomerTime) {
                                            spawnCustomer();
                                        }
                                        // While the player is still walking toward an
                                        // even-numbered fryer with a cooking request, the fryer is
                                        // used early. This happens once the player is on the
                                        // fryer's y and less than 9699328 / 26 = 373051 units
                                        // short of its x, about 37 layout units.
                                        if (actionCount > 0 && playerMoving) {
                                            int station = actionQueue[0];
                                            if (stationTypes[station] == 1 && (stationIndices[station] & 1) == 0 && actionParams[0] >= 0) {
                                                int fryer = stationIndices[station];
                                                int fryerX = layoutData[fryer + 4] * 262144
                                                        / (((screenHeight - 31 >> 1) + 80 - ((screenHeight - 31 >> 1) - 50)) / 5);
                                                int fryerY = layoutData[5] * 262144
                                                        / (((screenHeight - 31 >> 1) + 80 - ((screenHeight - 31 >> 1) - 50)) / 5);
                                                int gapX = fryerX - MainCanvas.playerX;
                                                if (MainCanvas.playerY == fryerY && gapX > 0 && gapX
                                                        < 9699328 / (((screenHeight - 31 >> 1) + 80 - ((screenHeight - 31 >> 1) - 50)) / 5)) {
                                                    useFryer(fryer, actionParams[0]);
                                                }
                                            }
                                        }
                                        // Queued actions are carried out only once the player has
                                        // stopped at the station. A parameter of -2 skips the
                                        // action but still dequeues it.
                                        if (actionCount > 0 && !playerMoving) {
                                            int station = actionQueue[0];
                                            if (actionParams[0] != -2) {
                                                switch (stationTypes[station]) {
                                                    case 0:
                                                        {
                                                            int customer = stationIndices[station];
                                                            switch (customerState[customer]) {
                                                                case 1:
                                                                    // A customer handed a drink gets it instead of the
                                                                    // normal step, and their mood is set from
                                                                    // customerData offset 4.
                                                                    if (carryingDrink) {
                                                                        carryingDrink = false;
                                                                        shiftCustomerTimes(customer, customerData[(customerType[customer] << 3) + 4]);
                                                                        break;
                                                                    }
                                                                    customerState[customer] = 2;
                                                                    // The order appears customerData offset 1 seconds
                                                                    // later.
                                                                    customerOrderTime[customer] = gameTime + 1000 * customerData[(customerType[customer] << 3) + 1];
                                                                    shiftCustomerTimes(customer, 1);
                                                                    break;
                                                                case 2:
                                                                    if (carryingDrink) {
                                                                        carryingDrink = false;
                                                                        shiftCustomerTimes(customer, customerData[(customerType[customer] << 3) + 4]);
                                                                    }
                                                                    break;
                                                                case 3:
                                                                    if (isHoldingItem()) {
                                                                        if (itemsEqual(customerOrder[customer], heldItem)) {
                                                                            int tip;
                                                                            // The tip is (1 + patience / 50) times customerData
                                                                            // offset 3. For example, patience 120 with a factor
                                                                            // of 2 gives (1 + 2) * 2 = 6. A wrong item stays in
                                                                            // hand.
                                                                            int bonus = tip = (1 + customerPatience(customer, gameTime) / 50)
                                                                                    * customerData[(customerType[customer] << 3) + 3];
                                                                            customerPayment[customer] = computeCost(customerOrder[customer]) + bonus;
                                                                            clearItem(heldItem);
                                                                            heldItem = MainCanvas.emptyItem;
                                                                            customerState[customer] = 4;
                                                                            customerTimer[customer] = gameTime + 2000;
                                                                        }
                                                                        break;
                                                                    }
                                                                    if (carryingDrink) {
                                                                        carryingDrink = false;
                                                                        shiftCustomerTimes(customer, customerData[(customerType[customer] << 3) + 4]);
                                                                    }
                                                                    break;
                                                                case 5:
                                                                    // Tutorial customers pay nothing. The payment is
                                                                    // split back into base value and tip for the day's
                                                                    // totals.
                                                                    if (!tutorialActive) {
                                                                        cash += customerPayment[customer];
                                                                        int value = computeCost(customerOrder[customer]);
                                                                        int tip = customerPayment[customer] - value;
                                                                        earnedTips += tip;
                                                                        earnedBase += value;
                                                                        // Popup anchor for the seat, with a row height of
                                                                        // 26. top lies 26 * (4 - customer) below the area's
                                                                        // top, and centerY is top + 13. centerX is left +
                                                                        // ((4 - customer) / 2 + 39) / 2, which is 20 for
                                                                        // seat 0 and 19 for seat 3.
                                                                        int left = (screenWidth >> 1) - 97 + (5 - customer - 1) * 6;
                                                                        int top;
                                                                        int centerY = (top = (screenHeight - 31 >> 1) - 50 + (5 - customer - 1)
                                                                                * (((screenHeight - 31 >> 1) + 80
                                                                                - ((screenHeight - 31 >> 1) - 50)) / 5)) + ((screenHeight - 31
                                                                                >> 1) - 50 + (5 - customer) * (((screenHeight - 31 >> 1)
                                                                                + 80 - ((screenHeight - 31 >> 1) - 50)) / 5) - top
                                                                                >> 1);
                                                                        int centerX = left + ((screenWidth >> 1) - 97 + (5 - customer - 1) * 6
                                                                                + (5 - customer - 1) / 2 + ((screenWidth >> 1) + 88 + 13
                                                                                - ((screenWidth >> 1) - 97)) / 5 - left >> 1);
                                                                        // A tip of 5 or more attaches the texts[141] label
                                                                        // to this popup.
                                                                        if (tip >= 5) {
                                                                            String label = texts[141];
                                                                            int amount = value + tip;
                                                                            bonusPopupIndex = popupCounter;
                                                                            addPopup(centerX, centerY, amount);
                                                                            bonusText = label;
                                                                        } else {
                                                                            addPopup(centerX, centerY, value + tip);
                                                                        }
                                                                    }
                                                                    clearItem(customerOrder[customer]);
                                                                    customerOrder[customer] = MainCanvas.emptyItem;
                                                                    customerState[customer] = 6;
                                                                    customerTimer[customer] = gameTime;
                                                                    // The goal time is recorded, and the sound played,
                                                                    // only the first time earnings reach the level goal.
                                                                    if (goalReachedTime == -1 && dayEarnings() >= levelTable[4 * (level - 1) + 1]) {
                                                                        goalReachedTime = gameTime;
                                                                        playSound(2, 1);
                                                                    }
                                                                    break;
                                                                default:
                                                                    break;
                                                            }
                                                            break;
                                                        }
                                                    case 1:
                                                        {
                                                            int fryer = stationIndices[station];
                                                            // Parameter -3 at a fryer is a pick-up, allowed only
                                                            // with empty hands and no drink.
                                                            if (actionParams[0] == -3) {
                                                                if (!isHoldingItem() && !carryingDrink) {
                                                                    heldItem = fryerItem[fryer];
                                                                    fryerItem[fryer] = MainCanvas.emptyItem;
                                                                }
                                                                break;
                                                            }
                                                            useFryer(fryer, actionParams[0]);
                                                            break;
                                                        }
                                                    case 2:
                                                        {
                                                            // At an idle grill, a parameter of 0 or more starts
                                                            // cooking with that sauce, combining the held item
                                                            // onto one already there. Otherwise the held item is
                                                            // put down or combined, or, with empty hands, the
                                                            // grill's item is taken. A failed combine leaves
                                                            // both items where they were.
                                                            int grill;
                                                            if (!isGrillBusy(grill = stationIndices[station])) {
                                                                if (actionParams[0] >= 0) {
                                                                    if (isHoldingItem()) {
                                                                        if (grillItem[grill] != MainCanvas.emptyItem) {
                                                                            if (combineItems(grillItem[grill], heldItem)) {
                                                                                startGrill(grill, grillItem[grill], actionParams[0]);
                                                                                heldItem = MainCanvas.emptyItem;
                                                                            }
                                                                            break;
                                                                        }
                                                                        startGrill(grill, heldItem, actionParams[0]);
                                                                        heldItem = MainCanvas.emptyItem;
                                                                        break;
                                                                    }
                                                                    if (grillItem[grill] != MainCanvas.emptyItem) {
                                                                        startGrill(grill, grillItem[grill], actionParams[0]);
                                                                    }
                                                                    break;
                                                                }
                                                                if (isHoldingItem()) {
                                                                    if (grillItem[grill] != MainCanvas.emptyItem) {
                                                                        if (combineItems(grillItem[grill], heldItem)) {
                                                                            heldItem = MainCanvas.emptyItem;
                                                                        }
                                                                        break;
                                                                    }
                                                                    grillItem[grill] = heldItem;
                                                                    heldItem = MainCanvas.emptyItem;
                                                                    break;
                                                                }
                                                                if (!carryingDrink) {
                                                                    heldItem = grillItem[grill];
                                                                    grillItem[grill] = MainCanvas.emptyItem;
                                                                }
                                                            }
                                                            break;
                                                        }
                                                    // Blenders follow the grill rules, with the
                                                    // parameter giving the flavor.
                                                    case 3:
                                                        {
                                                            int blender;
                                                            if (!isBlenderBusy(blender = stationIndices[station])) {
                                                                if (actionParams[0] >= 0) {
                                                                    if (isHoldingItem()) {
                                                                        if (blenderItem[blender] != MainCanvas.emptyItem) {
                                                                            if (combineItems(blenderItem[blender], heldItem)) {
                                                                                startBlender(blender, blenderItem[blender], actionParams[0]);
                                                                                heldItem = MainCanvas.emptyItem;
                                                                            }
                                                                            break;
                                                                        }
                                                                        startBlender(blender, heldItem, actionParams[0]);
                                                                        heldItem = MainCanvas.emptyItem;
                                                                        break;
                                                                    }
                                                                    if (blenderItem[blender] != MainCanvas.emptyItem) {
                                                                        startBlender(blender, blenderItem[blender], actionParams[0]);
                                                                    }
                                                                    break;
                                                                }
                                                                if (isHoldingItem()) {
                                                                    if (blenderItem[blender] != MainCanvas.emptyItem) {
                                                                        if (combineItems(blenderItem[blender], heldItem)) {
                                                                            heldItem = MainCanvas.emptyItem;
                                                                        }
                                                                        break;
                                                                    }
                                                                    blenderItem[blender] = heldItem;
                                                                    heldItem = MainCanvas.emptyItem;
                                                                    break;
                                                                }
                                                                if (!carryingDrink) {
                                                                    heldItem = blenderItem[blender];
                                                                    blenderItem[blender] = MainCanvas.emptyItem;
                                                                }
                                                            }
                                                            break;
                                                        }
                                                    case 4:
                                                        // Taking a drink needs empty hands, and the refill
                                                        // starts as soon as the count reaches 0.
                                                        if (!isHoldingItem() && !carryingDrink) {
                                                            carryingDrink = true;
                                                            drinksLeft--;
                                                        }
                                                        if (drinksLeft == 0) {
                                                            refillDrinks();
                                                        }
                                                        break;
                                                    case 5:
                                                        // The trash takes a held item first; a drink is
                                                        // dropped without any charge.
                                                        if (isHoldingItem()) {
                                                            trashItem = heldItem;
                                                            heldItem = MainCanvas.emptyItem;
                                                            trashTime = gameTime;
                                                            break;
                                                        }
                                                        if (carryingDrink) {
                                                            carryingDrink = false;
                                                            trashTime = gameTime;
                                                        }
                                                        break;
                                                    case 6:
                                                        // A freeze is ignored while one is active. Each
                                                        // customer not yet served gets mood 1 if bit 0 of
                                                        // customerData offset 6 is set, else 0.
                                                        if (!freezeActive) {
                                                            freezeActive = true;
                                                            freezeEndTime = gameTime + getStationInfo(6, 0, 0);
                                                            for (int seat = 0; seat < 4; seat++) {
                                                                if (customerState[seat] != 0 && customerState[seat] != 4 && customerState[seat] != 5) {
                                                                    int customer = seat;
                                                                    int mood = 0;
                                                                    if ((customerData[(customerType[seat] << 3) + 6] & 1) != 0) {
                                                                        mood = 1;
                                                                    }
                                                                    shiftCustomerTimes(customer, mood);
                                                                }
                                                            }
                                                        }
                                                        break;
                                                    case 7:
                                                        // An item is stored only when storage is empty. It
                                                        // can be taken back only after storedTime, which
                                                        // comes from the upgrade value.
                                                        if (isHoldingItem() && !hasStoredItem()) {
                                                            MainCanvas.storedItem = heldItem;
                                                            heldItem = MainCanvas.emptyItem;
                                                            storedTime = gameTime + getStationInfo(7, 0, 0);
                                                            break;
                                                        }
                                                        if (!isHoldingItem() && hasStoredItem() && !carryingDrink && gameTime > storedTime) {
                                                            heldItem = MainCanvas.storedItem;
                                                            MainCanvas.storedItem = MainCanvas.emptyItem;
                                                        }
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                            int shifted = 0;
                                            // drop the handled action from the queue
                                            for (int index = 0; index < 19; index++) {
                                                actionQueue[index] = actionQueue[index + 1];
                                                actionParams[index] = actionParams[index + 1];
                                            }
                                            // The next queued action is started here, except at
                                            // type 6 stations.
                                            if (--actionCount > 0 && stationTypes[actionQueue[0]] != 6) {
                                                beginSlotMove(actionQueue[0]);
                                            }
                                            if (tutorialActive && !tutorialTaskPending()) {
                                                advanceTutorial();
                                            }
                                        }
                                        // effectTime limits the cooking effects above to one check
                                        // every 200 ms.
                                        if (gameTime > effectTime) {
                                            effectTime = gameTime + 200;
                                        }
                                        if (clockRunning) {
                                            levelElapsed += frameTime;
                                        }
                                        int barTarget;
                                        // Progress bar: W is screenWidth minus the margins, and
                                        // the target is (W - 2) * earnings / goal, capped at W.
                                        // With screenWidth 240, W = 240 - 3 - 32 - 12 - 80 - 4 -
                                        // 51 = 58, and earnings of 500 against a 1000 goal give 56
                                        // * 500 / 1000 = 28.
                                        if ((barTarget = (screenWidth - (screenWidth >> 6) - 32 - 12 - screenWidth / 3 - 4 - 51 - 2) * dayEarnings()
                                                / levelTable[4 * (level - 1) + 1]) > screenWidth - (screenWidth >> 6) - 32 - 12 - screenWidth / 3 - 4 - 51) {
                                            barTarget = screenWidth - (screenWidth >> 6) - 32 - 12 - screenWidth / 3 - 4 - 51;
                                        }
                                        // A growing bar eases by a quarter of the gap per frame,
                                        // by at least 1. From 0 to 28 the widths go 7, 12, 16 and
                                        // so on.
                                        int step = 0;
                                        if (progressBarWidth < barTarget && (step = barTarget - progressBarWidth >> 2) == 0) {
                                            step = 1;
                                        }
                                        if (progressBarWidth > barTarget && (step = barTarget - progressBarWidth >> 2) == 0) {
                                            step = -1;
                                        }
                                        if ((progressBarWidth += step) < 0) {
                                            progressBarWidth = 0;
                                        }
                                        // The progress flash clears 4 s after progressFlashTime.
                                        if (gameTime > progressFlashTime + 3000 + 1000) {
                                            progressFlashTime = -1;
                                        }
                                        updateParticles();
                                        int dayFinished;
                                        // The day can't end within 3 s of reaching the goal. While
                                        // the goal is unmet and goalReachedTime is -1, this only
                                        // holds off the first 3 s of the level.
                                        if (gameTime < goalReachedTime + 3000) {
                                            dayFinished = 0;
                                        } else {
                                            dayFinished = 0;
                                            // The day ends when no tutorial is running and the
                                            // shop is empty, either after time runs out or when no
                                            // customers remain and the goal has been reached.
                                            if (!tutorialActive && countCustomers() == 0 && (levelElapsed >= levelDuration || customersLeft <= 0 && goalReachedTime > 0)) {
                                                dayFinished = 1;
                                            }
                                        }
                                        if (dayFinished != 0) {
                                            // everything left unsold counts as waste
                                            int stored;
                                            if ((stored = MainCanvas.storedItem) != MainCanvas.emptyItem) {
                                                int value = computeCost(stored);
                                                wastedMoney += value;
                                                if ((cash -= value) < 0) {
                                                    cash = 0;
                                                }
                                            }
                                            for (int st = 0; st < 18; st++) {
                                                int index = stationIndices[st];
                                                int item = MainCanvas.emptyItem;
                                                if (stationTypes[st] == 1) {
                                                    item = fryerItem[index];
                                                } else if (stationTypes[st] == 2) {
                                                    item = grillItem[index];
                                                } else if (stationTypes[st] == 3) {
                                                    item = blenderItem[index];
                                                }
                                                if (item != MainCanvas.emptyItem) {
                                                    int value = computeCost(item);
                                                    wastedMoney += value;
                                                    if ((cash -= value) < 0) {
                                                        cash = 0;
                                                    }
                                                }
                                            }
                                            // The level is passed (state 3) if earnings still meet
                                            // the goal after the waste is charged, and failed
                                            // (state 9) otherwise.
                                            if (dayEarnings() >= levelTable[4 * (level - 1) + 1]) {
                                                setGameState(3);
                                            } else {
                                                setGameState(9);
                                            }
                                        }
                                        break;
                                    }
                                case 3:
                                    if (tickSlotMenu()) {
                                        if (messageId == -1) {
                                            showMessage(0, 1);
                                        }
                                        clearMessageIfDue();
                                        if (messageEndTime != -1 && gameTime >= messageEndTime || messageId == -1) {
                                            byte chapter;
                                            // level advances here. chapter is level / 12 + 1 after
                                            // the increment, so finishing level 12 makes level 13
                                            // and chapter 2. options[7] keeps the highest chapter
                                            // reached and is saved only when it grows.
                                            if ((chapter = (byte) (++level / 12 + 1)) > options[7]) {
                                                options[7] = chapter;
                                                saveOptions();
                                            }
                                            setGameState(6);
                                        }
                                    }
                                    break;
                                case 5:
                                    clearMessageIfDue();
                                    if (messageEndTime != -1 && gameTime >= messageEndTime || messageId == -1) {
                                        // Every level but the first runs the shop (state 10)
                                        // first. Level 1 starts directly and gets the tutorial
                                        // when options[4] is 1.
                                        if (level > 1) {
                                            setGameState(10);
                                            break;
                                        }
                                        setGameState(1);
                                        startLevel();
                                        if (level == 1 && options[4] == 1 && !tutorialSeen) {
                                            tutorialStep = 0;
                                            tutorialActive = true;
                                            tutorialSeen = true;
                                            showTutorialMessage();
                                            tutorialStepEndTime = gameTime + 3000;
                                            tutorialHintTime = 0;
                                            tutorialTarget = -1;
                                            tutorialStartTime = gameTime;
                                        }
                                    }
                                    break;
                                case 6:
                                    if (scrollEndTime != -1 && gameTime >= scrollEndTime) {
                                        int unusedFlag = 0;
                                        // While scrollAccel brakes it, the scroll speed never
                                        // falls below 256.
                                        if ((scrollSpeed += frameTime * scrollAccel) < 256) {
                                            scrollSpeed = 256;
                                        }
                                        int move = frameTime * scrollSpeed;
                                        if (scrollDirection == 1) {
                                            int pixel;
                                            // Pixels are scrollPos * 26 >> 17. Scrolling back,
                                            // braking starts within one screen width of 0 and
                                            // coasting within two, and reaching 0 ends the scroll.
                                            if ((pixel = (scrollPos -= move) * (((screenHeight - 31 >> 1) + 80 - ((screenHeight - 31 >> 1) - 50)) / 5)
                                                    >> 17) < screenWidth) {
                                                scrollAccel = -1;
                                            } else if (pixel < 2 * screenWidth) {
                                                scrollAccel = 0;
                                            }
                                            if (pixel <= 0) {
                                                scrollPos = 0;
                                                scrollEndTime = -1;
                                            }
                                        } else {
                                            int pixel = (scrollPos += move) * (((screenHeight - 31 >> 1) + 80 - ((screenHeight - 31 >> 1) - 50)) / 5)
                                                    >> 17;
                                            int target;
                                            // Scrolling forward targets screen scrollTarget + 1,
                                            // and braking starts within half a screen of it. On
                                            // arrival the position is snapped to the exact target
                                            // using the inverse scale target * 131072 / 26, and a
                                            // 2 s hold begins.
                                            if ((target = screenWidth * (scrollTarget + 1)) - pixel < screenWidth / 2) {
                                                scrollAccel = -1;
                                                if (pixel >= target) {
                                                    scrollPos = target * 131072 / (((screenHeight - 31 >> 1) + 80 - ((screenHeight - 31 >> 1) - 50)) / 5);
                                                    scrollEndTime = -1;
                                                    stateEndTime = gameTime + 2000;
                                                    // Back-dating transitionStart by 2400 ms puts the
                                                    // 1800 ms marker time already in the past when the
                                                    // scroll ends.
                                                    transitionStart = gameTime - 2400;
                                                }
                                            }
                                        }
                                    }
                                    if (scrollDirection != 1 && level > 1 && gameTime >= transitionStart + 1800 && markerVisible == 1) {
                                        markerVisible = 0;
                                    }
                                    // In the 150 ms window starting 2200 ms after transitionStart,
                                    // a burst of particles leaves the map marker: 20 if the
                                    // previous level's rating is 0, 12 if it is 1, and 6
                                    // otherwise.
                                    if (scrollDirection != 1 && level > 1 && gameTime >= transitionStart + 1800 + 400 && gameTime <= transitionStart + 1800 + 400 + 150) {
                                        int centerX = levelCellX(mapPosition);
                                        int centerY = levelCellY(mapPosition);
                                        markerVisible = 0;
                                        int count = 6;
                                        if (levelRatings[level - 2] == 1) {
                                            count = 12;
                                        } else if (levelRatings[level - 2] == 0) {
                                            count = 20;
                                        }
                                        for (int n = 0; n < count; n++) {
                                            // Particle speed comes from a random point on a circle
                                            // of radius 80 to 139. Radius 100 with offset 60 gives
                                            // vy = fixedSqrt(10000 - 3600) >> 1 = 641 and vx = 60 << 3
                                            // = 480. Bits 1 and 0 of one random value choose the
                                            // signs.
                                            int radius = 80 + nextRandom() % 60;
                                            int offset = nextRandom() % radius;
                                            int squared;
                                            int velocityY = fixedSqrt(squared = radius * radius - offset * offset) >> 1;
                                            int velocityX = offset << 3;
                                            int bits;
                                            if (((bits = nextRandom()) & 2) == 0) {
                                                velocityX = -velocityX;
                                            }
                                            if ((bits & 1) == 0) {
                                                velocityY = -velocityY;
                                            }
                                            addParticle(centerX, centerY, velocityX, velocityY, 3000, 8);
                                        }
                                    }
                                    updateParticles();
                                    if (stateEndTime != -1 && gameTime >= stateEndTime) {
                                        // After 48 levels, the map leads to state 7 instead of the
                                        // next level.
                                        if (level > 48) {
                                            setGameState(7);
                                            break;
                                        }
                                        setGameState(5);
                                    }
                                    break;
                                case 7:
                                    if (introEndTime != -1 && gameTime >= introEndTime) {
                                        // advanceIntro may move introEndTime, so the deadline is
                                        // checked again before leaving the intro.
                                        advanceIntro();
                                    }
                                    if (introEndTime != -1 && gameTime >= introEndTime) {
                                        if (level > 48) {
                                            setGameState(11);
                                            break;
                                        }
                                        setGameState(6);
                                    }
                                    break;
                                case 9:
                                    if (tickSlotMenu()) {
                                        if (messageId == -1) {
                                            // The last life gets message 4 and the others message
                                            // 2. Losing the last life goes to state 2; otherwise
                                            // the level is retried through state 5.
                                            if (lives <= 1) {
                                                showMessage(0, 4);
                                            } else {
                                                showMessage(0, 2);
                                            }
                                        }
                                        clearMessageIfDue();
                                        if (messageEndTime != -1 && gameTime >= messageEndTime || messageId == -1) {
                                            if (--lives <= 0) {
                                                setGameState(2);
                                                break;
                                            }
                                            setGameState(5);
                                        }
                                    }
                                    break;
                                case 10:
                                    // The shown cash counts down to cash over about one second.
                                    // Each step is gap * frameTime / 1000, at least 11 and never a
                                    // multiple of 10, so the last digit keeps changing. A gap of
                                    // 500 at 40 ms gives 20, which is bumped to 21.
                                    if (displayedCash > cash) {
                                        int countStep;
                                        if ((countStep = (displayedCash - cash) * frameTime / 1000) < 11) {
                                            countStep = 11;
                                        }
                                        if (countStep % 10 == 0) {
                                            countStep++;
                                        }
                                        int nextValue;
                                        if ((nextValue = displayedCash - countStep) < cash) {
                                            nextValue = cash;
                                        }
                                        displayedCash = nextValue;
                                    }
                                    if (offerRebuildTime > 0 && gameTime > offerRebuildTime) {
                                        buildOffers();
                                        if (offerIndex >= offerCount) {
                                            offerIndex = 0;
                                        }
                                        offerRebuildTime = -1;
                                        selectOffer(0);
                                        offerSlideStart = gameTime - 500;
                                    }
                                    if (cashFlashTime > 0 && gameTime > cashFlashTime + 2000) {
                                        cashFlashTime = -1;
                                    }
                                    // When the shop is done, the game is saved with its
                                    // purchases and the next level starts.
                                    if (shopDone) {
                                        saveGame(level, score, lives);
                                        startLevel();
                                        setGameState(1);
                                        fullRedraw = true;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            stillPlaying = 1;
                        }
                        // Leaving the game clears the tutorial flag options[4] when options[5] is
                        // 1 and closes the group-1 players of the listed sound types. The game's
                        // images and buffers are then dropped before the menu is rebuilt.
                        if (stillPlaying == 0) {
                            if (gameThread == null) {
                                return;
                            }
                            if (options[5] == 1) {
                                options[4] = 0;
                            }
                            int soundGroup = 1;
                            if (MainCanvas.soundEnabled) {
                                stopSoundGroup(1);
                                if (soundGroupLoaded[1]) {
                                    short first = resourceTable[460];
                                    short count = resourceTable[458];
                                    // Sound group 1 spans resourceTable[458] entries starting at
                                    // index resourceTable[460]. Each entry's player slot is
                                    // resourceTable[index + 461].
                                    for (int index = first; index < first + count; index++) {
                                        byte type;
                                        if ((type = soundTypes[index]) == 1 || type == 4 || type == 3 || type == 9 || type == 16 || type == 15) {
                                            short playerIndex = resourceTable[index + 461];
                                            if (players[playerIndex] != null) {
                                                players[playerIndex].close();
                                                players[playerIndex] = null;
                                            }
                                        }
                                    }
                                    soundGroupLoaded[1] = false;
                                }
                            }
                            clearStrings(3);
                            unloadGroup(2);
                            unloadGroup(7);
                            unloadGroup(4);
                            unloadGroup(5);
                            unloadGroup(6);
                            unloadGroup(3);
                            unloadGroup(7);
                            shopOffers = null;
                            shopOffers = null;
                            scorePopups = null;
                            scorePopups = null;
                            particles = null;
                            particles = null;
                            levelRatings = null;
                            levelRatings = null;
                            actionQueue = null;
                            actionParams = null;
                            actionQueue = null;
                            actionParams = null;
                            resetTimer();
                            gameLoaded = false;
                            MainCanvas.inGame = false;
                            fullRedraw = true;
                            needsRepaint = false;
                            initMenu();
                            resetKeys();
                        }
                    } else {
                        int stillInMenu;
                        if (splashActive) {
                            if (!dialogOpen) {
                                if (!splashStarted) {
                                    if (!musicPlaying && options[0] == 1) {
                                        playSound(0, 0);
                                        musicPlaying = true;
                                    }
                                    // Splash timing from now: the first color change comes at 2 s,
                                    // the second at 4 s and the end at 7 s. Fades step every 250
                                    // ms.
                                    splashFirstTime = tickCount;
                                    splashSecondTime = tickCount;
                                    splashEndTime = tickCount;
                                    splashFirstTime += 2000;
                                    splashSecondTime += 2000;
                                    splashEndTime += 2000;
                                    splashSecondTime += 2000;
                                    splashEndTime = (splashEndTime += 2000) + 3000;
                                    splashColor = 4226703;
                                    splashShade = 14668;
                                    splashTargetColor = 321499;
                                    splashTargetShade = 297602;
                                    splashFadeTime = tickCount + 250;
                                    splashStarted = true;
                                }
                                int finished = 0;
                                if (tickCount >= splashEndTime) {
                                    finished = 1;
                                }
                                int splashDone = finished;
                                // Each target change first checks that the target is still the
                                // previous stage's, so each change happens only once.
                                if (tickCount >= splashSecondTime) {
                                    if (splashTargetColor == 14737408) {
                                        splashColor = splashTargetColor;
                                        splashShade = splashTargetShade;
                                        splashTargetColor = 16776960;
                                        splashTargetShade = 15626496;
                                        splashFadeTime = tickCount + 250;
                                    }
                                } else if (tickCount >= splashFirstTime && splashTargetColor == 321499) {
                                    splashColor = splashTargetColor;
                                    splashShade = splashTargetShade;
                                    splashTargetColor = 14737408;
                                    splashTargetShade = 11571200;
                                    splashFadeTime = tickCount + 250;
                                }
                                // Each fade step blends 56/256 of the target into 200/256 of the
                                // current color. Red and blue are blended together under 0xff00ff
                                // and green on its own, with the masks keeping each channel from
                                // spilling into its neighbour. A channel at 0 with a target of 255
                                // becomes 255 * 56 >> 8 = 55.
                                if (tickCount > splashFadeTime) {
                                    // blend the colors a step towards their targets
                                    splashColor = ((splashTargetColor & 0xff00ff) * 56 + (splashColor & 0xff00ff) * 200 & ~0xff00ff
                                            | (splashTargetColor & 0xff00) * 56 + (splashColor & 0xff00) * 200 & 0xff0000) >> 8;
                                    splashShade = ((splashTargetShade & 0xff00ff) * 56 + (splashShade & 0xff00ff) * 200 & ~0xff00ff
                                            | (splashTargetShade & 0xff00) * 56 + (splashShade & 0xff00) * 200 & 0xff0000) >> 8;
                                    splashFadeTime = tickCount + 250;
                                }
                                if (splashDone != 0) {
                                    // At the end of the splash, a synthetic key press is sent to
                                    // leave it.
                                    instance.keyPressed(resourceTable[18] - 50);
                                }
                            }
                            needsRepaint = true;
                            stillInMenu = 1;
                        } else if (!startRequested) {
                            // Keeps the selected row inside the visible window of menuVisibleRows
                            // rows.
                            while (menuScroll > menuIndex) {
                                menuScroll--;
                            }
                            while (menuScroll + menuVisibleRows <= menuIndex) {
                                menuScroll++;
                            }
                            if (menuMode == 0) {
                                int rowHeight = getFontHeight(0);
                                // The cursor sits 86 pixels plus 1/64 of the screen height from
                                // the top, one line height per row below the first visible row. It
                                // is hidden (-1) in other menu modes and while a dialog is open.
                                highlightY = 86 + (screenHeight >> 6) + (menuIndex - menuScroll) * rowHeight;
                            } else {
                                highlightY = -1;
                            }
                            if (dialogOpen) {
                                highlightY = -1;
                            }
                            needsRepaint = true;
                            stillInMenu = 1;
                        } else {
                            stillInMenu = 0;
                        }
                        if (stillInMenu == 0) {
                            if (gameThread == null) {
                                return;
                            }
                            needsRepaint = false;
                            fullRedraw = true;
                            MainCanvas.inGame = true;
                            // The first entry into the game loads resources and allocates buffers,
                            // reusing any kept from an earlier game. Later passes only redraw a
                            // pending popup.
                            if (!gameLoaded) {
                                clearStrings(2);
                                statusText = null;
                                resetTimer();
                                gameLoaded = true;
                                gameTime = 0;
                                frameTime = 0;
                                gameOver = false;
                                fullRedraw = true;
                                loadGroup(2);
                                loadStrings(3);
                                loadSound(1);
                                introEndTime = 0;
                                messageEndTime = 0;
                                messageId = -1;
                                shiftedAnimFrame = -1;
                                if (shopOffers == null) {
                                    shopOffers = new int[60];
                                }
                                offerIndex = 0;
                                offerCount = 0;
                                shopDone = true;
                                progressFlashTime = -1;
                                progressBarWidth = 0;
                                popupCounter = 0;
                                if (scorePopups == null) {
                                    scorePopups = new int[48];
                                }
                                // scorePopups holds 12 entries of 4 ints, and the fourth int of
                                // each is cleared.
                                for (int n = 0; n < BONUS_CAPACITY; n++) {
                                    scorePopups[(n << 2) + 3] = 0;
                                }
                                bonusText = null;
                                bonusPopupIndex = -1;
                                if (particles == null) {
                                    particles = new int[280];
                                }
                                particleCount = 0;
                                // particles holds 40 entries of 7 ints, and each entry starts with
                                // -1 in its sixth int.
                                for (int n = 0; n < 40; n++) {
                                    particles[n * ENTRY_SIZE + 5] = -1;
                                }
                                animFrame = 0;
                                slotMenuMode = -1;
                                if (levelRatings == null) {
                                    levelRatings = new byte[48];
                                }
                                for (int n = 0; n < 48; n++) {
                                    levelRatings[n] = 0;
                                }
                                stateEndTime = 0;
                                nextCustomerTime = 0;
                                customersLeft = 0;
                                spawnIndex = 0;
                                particleLifetime = 0;
                                if (actionQueue == null) {
                                    actionQueue = new int[20];
                                }
                                if (actionParams == null) {
                                    actionParams = new int[20];
                                }
                                actionCount = 0;
                                // Step 26 is above the 25 the patience hint checks for. No
                                // tutorial runs unless the level 1 start sets the step to 0.
                                tutorialStep = 26;
                                tutorialActive = false;
                                tutorialSeen = false;
                                dialogVisible = true;
                                tutorialStepEndTime = -1;
                                tutorialHintTime = 0;
                                tutorialTarget = -1;
                                // Levels 2 to 48 resume in their chapter of 12 through state 5.
                                // Level 1, or a level past 48, plays the intro (state 7) with
                                // sound 1 looping.
                                if (level > 1 && level <= 48) {
                                    setStage((level - 1) / 12);
                                    setGameState(5);
                                } else {
                                    setStage(0);
                                    playSound(1, 0);
                                    setGameState(7);
                                }
                            } else if (helpText != null) {
                                layoutText(fontId, helpText, helpWidth, helpHeight, false);
                            }
                            resetKeys();
                        }
                    }
                    if (gameThread == null) {
                        return;
                    }
                    if (needsRepaint) {
                        instance.repaintAndWait();
                        // wait until the frame has been painted
                        do {
                            // Keeps yielding while painting isn't allowed or keyActivity was
                            // set again during the yield.
                            keyActivity = false;
                            try {
                                Thread.yield();
                            } catch (Exception ex) {}
                        } while (!paintDone || keyActivity);
                        needsRepaint = false;
                    } else {
                        if (gameThread == null) {
                            return;
                        }
                        try {
                            Thread.yield();
                        } catch (Exception ex) {}
                    }
                    // In the menu, an idle pass waits up to 10 s on waitLock, but only when more
                    // than 10 s have passed since lastKeyTime.
                    boolean canSleep = !MainCanvas.inGame & idle;
                    boolean waitedLongEnough = false;
                    if (lastKeyTime + 10000 < (int) System.currentTimeMillis()) {
                        waitedLongEnough = true;
                    }
                    if (canSleep & waitedLongEnough) {
                        synchronized (waitLock) {
                            try {
                                waitLock.wait(10000L);
                            } catch (Exception ex) {
                                lastKeyTime = (int) System.currentTimeMillis();
                            }
                        }
                    }
                    continue mainLoop;
                }
                try {
                    // Paused passes poll every 100 ms.
                    Thread.sleep(100L);
                } catch (Exception ex) {}
            } while (gameThread != null);
            return;
        }
    }

    private static final int MAX_HIGH_SCORES = 10;

    private static final int MAX_LINES = 150;

    // Particle slots hold 7 ints each
    private static final int ENTRY_SIZE = 7;

    /**
     * Loads table tableId into highScores and highNames and makes it current in scoreTableId. Returns
     * false when no record exists, after writing the default table in its place.
     */
    private static boolean loadHighScores(int tableId) {
        if (highScores == null) {
            highScores = new int[MAX_HIGH_SCORES * 5];
            highNames = new String[MAX_HIGH_SCORES * 2];
        }
        scoreTableId = tableId;
        byte[] data;
        // The key is "420" (0x1A4 in decimal) followed by the table id, so table 3 gives "4203".
        // saveHighScores must build the same key.
        if ((data = readRecord(new StringBuffer(String.valueOf(Integer.toString(0x1A4, 10))).append(String.valueOf(scoreTableId)).toString())) != null) {
            try {
                bufferIn = new ByteArrayInputStream(data);
                dataIn = new DataInputStream(bufferIn);
                // The read order, 50 ints then 20 UTF strings, must match the write order in
                // saveHighScores.
                for (int i = 0; i < highScores.length; ++i) {
                    highScores[i] = dataIn.readInt();
                }
                for (int i = 0; i < highNames.length; ++i) {
                    highNames[i] = dataIn.readUTF();
                }
                bufferIn = null;
                dataIn = null;
                return true;
            } catch (Exception ignored) {
            }
            return true;
        }
        initHighScores(tableId);
        return false;
    }

    private static boolean saveHighScores() {
        // A negative scoreTableId means no table is current, so nothing is written.
        if (scoreTableId < 0) {
            return false;
        }
        boolean result = false;
        try {
            bufferOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(bufferOut);
            for (int i = 0; i < highScores.length; ++i) {
                dataOut.writeInt(highScores[i]);
            }
            for (int i = 0; i < highNames.length; ++i) {
                dataOut.writeUTF(highNames[i]);
            }
            byte[] data = bufferOut.toByteArray();
            bufferOut = null;
            dataOut = null;
            result = writeRecord(new StringBuffer(String.valueOf(Integer.toString(0x1A4, 10))).append(String.valueOf(scoreTableId)).toString(), data);
        } catch (Exception ignored) {
        }
        return result;
    }

    // Scores sit at 0-9, ranks at 10-19, timestamps at 30-39
    private static void initHighScores(int tableId) {
        if (highScores == null) {
            highScores = new int[MAX_HIGH_SCORES * 5];
            highNames = new String[MAX_HIGH_SCORES * 2];
        }
        scoreTableId = tableId;

        for (int i = 0; i < MAX_HIGH_SCORES; ++i) {
            highScores[i + MAX_HIGH_SCORES] = i + 1;
            switch (i) {
                case 0:
                    highScores[i] = 20000;
                    break;
                case 1:
                    highScores[i] = 15000;
                    break;
                case 2:
                    highScores[i] = 10000;
                    break;
                case 3:
                    highScores[i] = 5000;
                    break;
                case 4:
                    highScores[i] = 4000;
                    break;
                case 5:
                    highScores[i] = 3000;
                    break;
                case 6:
                    highScores[i] = 2500;
                    break;
                case 7:
                    highScores[i] = 2000;
                    break;
                case 8:
                    highScores[i] = 1500;
                    break;
                case 9:
                    highScores[i] = 1000;
                    break;
                default:
                    highScores[i] = 0;
            }
            highScores[i + MAX_HIGH_SCORES * 2] = 0;
            highNames[i] = "Jill";
            highScores[i + MAX_HIGH_SCORES * 4] = 0;
            // Every default entry gets the same timestamp, in whole seconds since the epoch.
            highScores[i + MAX_HIGH_SCORES * 3] = (int) (System.currentTimeMillis() / 1000L);
            highNames[i + MAX_HIGH_SCORES] = "";
        }
        // Saving right away means the next loadHighScores finds a record.
        saveHighScores();
    }

    private static String formatHighScores(int tableId) {
        // Reloads only when a different table is current.
        if (scoreTableId != tableId) {
            loadHighScores(tableId);
        }
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < MAX_HIGH_SCORES; ++i) {
            buf.append('\u0014');
            buf.append(highScores[i + MAX_HIGH_SCORES]);
            buf.append(' ');
            buf.append(highNames[i]);
            buf.append('\u0015');
            buf.append(highScores[i]);
        }
        return buf.toString();
    }

    // Splits text into lines that fit the width; \u0014, \u0015 and \u0016 switch alignment
    private static void layoutText(int textFont, String text, int width, int height, boolean remember) {
        if (remember) {
            fontId = textFont;
            helpText = text;
            helpWidth = width;
            helpHeight = height;
        }
        int pos = 0;
        // lineStart is the index just before the current line, so each line is substring(lineStart
        // + 1, end).
        int lineStart = -1;
        int lastSpace = -1;
        // Alignments are MIDP anchors: 17 is HCENTER|TOP, 20 is LEFT|TOP and 24 is RIGHT|TOP.
        int align = 17;
        for (int i = 0; i < MAX_LINES; ++i) {
            lineText[i] = null;
            lineValues[i] = null;
        }
        System.gc();
        maxWidth = width;
        // Lines per page, at least 1 even when height is under one font line.
        if ((linesPerPage = height / getFontHeight(textFont)) < 1) {
            linesPerPage = 1;
        }
        lineCount = 0;
        String label = null;
        int valueStart = -1;
        boolean hasText = false;
        int lastSync = (int) System.currentTimeMillis();
        // This stays false until layout ends, so drawText skips half-built lines if a frame is
        // drawn meanwhile.
        layoutDone = false;
        while (pos < text.length()) {
            // This reduces to !gameLoaded || !inGame. It calls showLoadingFrame with loadingBoxPending set at
            // most every 250 ms during a long layout.
            if ((!gameLoaded || !inGame && gameLoaded) && (int) (System.currentTimeMillis() - lastSync) > 250) {
                loadingBoxPending = true;
                showLoadingFrame();
                lastSync = (int) System.currentTimeMillis();
            }
            boolean breakLine = true;
            boolean backStep = false;
            int lineEnd = pos;
            int nextAlign = -1;
            char ch;
            // A newline leaves breakLine true and ends the line before itself, so an empty line
            // still counts as a line.
            if ((ch = text.charAt(pos)) != '\n') {
                if (ch == '\u0014') {
                    nextAlign = 20;
                } else if (ch == '\u0016') {
                    nextAlign = 17;
                } else if (ch == '\u0015') {
                    if (align == 20 && valueStart < 0) {
                        label = text.substring(lineStart + 1, pos);
                        valueStart = pos;
                        breakLine = false;
                        ch = ' ';
                    } else {
                        nextAlign = 24;
                    }
                } else {
                    hasText = true;
                    breakLine = false;
                }
            }
            // Before any visible text, a control code only sets this line's alignment and is
            // skipped. After text, it ends the line and its alignment applies to the next one.
            if (!hasText && nextAlign != -1) {
                align = nextAlign;
                breakLine = false;
                nextAlign = -1;
                ++lineStart;
            } else if (!breakLine && measureString(textFont, text.substring(lineStart + 1, pos + 1)) >= maxWidth) {
                breakLine = true;
                // An overflowing label/value line keeps only the label here, and the value
                // continues on the next line right-aligned.
                if (valueStart >= 0) {
                    lineEnd = valueStart;
                    valueStart = -1;
                    nextAlign = 24;
                } else if (lastSpace != -1) {
                    lineEnd = lastSpace;
                } else {
                    // With no space to break at, the line ends before pos - 1. backStep then moves
                    // lineStart back one, so the next line starts at pos - 1.
                    lineEnd = pos - 1;
                    backStep = true;
                }
            }
            if (ch == ' ') {
                lastSpace = pos;
            }
            // Flushes the last line when the text does not end in a newline.
            if (!breakLine && pos == text.length() - 1) {
                breakLine = true;
                lineEnd = text.length();
            }
            if (breakLine) {
                if (valueStart >= 0) {
                    lineText[lineCount] = label;
                    lineValues[lineCount] = text.substring(valueStart + 1, lineEnd);
                    lineAligns[lineCount] = -65535;
                    valueStart = -1;
                } else {
                    lineText[lineCount] = text.substring(lineStart + 1, lineEnd);
                    lineAligns[lineCount] = align;
                }
                lineStart = lineEnd;
                // Scanning resumes one past lineEnd, so a space at the break is dropped.
                pos = lineEnd;
                if (backStep) {
                    --lineStart;
                }
                ++lineCount;
                lastSpace = -1;
                hasText = false;
                if (nextAlign != -1) {
                    align = nextAlign;
                }
                int lineWidth;
                // maxLineWidth only grows here, and drawTextBox resets it before layout. For
                // label/value rows only the label is measured.
                if ((lineWidth = measureString(textFont, lineText[lineCount - 1])) > maxLineWidth) {
                    maxLineWidth = lineWidth;
                }
            }
            ++pos;
        }
        pageCount = 0;
        // The page count rounds up, so 23 lines at 10 per page give 3 pages.
        while (pageCount * linesPerPage < lineCount) {
            ++pageCount;
        }
        // This is negative when all lines fit on one page.
        maxScroll = lineCount - linesPerPage;
        layoutDone = true;
        loadingBoxPending = false;
        System.gc();
    }

    /**
     * Draws up to linesPerPage lines from firstLine, one font height apart. It draws nothing until
     * layoutText has finished.
     */
    private static void drawText(int textFont, int x, int y, int firstLine) {
        if (!layoutDone) {
            return;
        }
        for (int line = firstLine; line < firstLine + linesPerPage && line < lineCount; ++line) {
            if (line >= 0 && line < MAX_LINES) {
                int align;
                int lineX = x;
                boolean hasValue = false;
                if ((align = lineAligns[line]) == -65535) {
                    align = 20;
                    hasValue = true;
                }
                // Bit 1 (HCENTER) anchors at the middle of maxWidth and bit 8 (RIGHT) at its right
                // edge.
                if ((align & 0x1) != 0) {
                    lineX = x + (maxWidth >> 1);
                }
                if ((align & 0x8) != 0) {
                    lineX = x + maxWidth;
                }
                drawString(textFont, lineText[line], lineX, y, align);
                if (hasValue) {
                    // For label/value rows lineX stays x, so the value is right-anchored at the
                    // far edge, x + maxWidth.
                    drawString(textFont, lineValues[line], lineX + maxWidth, y, 24);
                }
                y += getFontHeight(textFont);
            }
        }
    }

    /**
     * Lays text out inside the padding. boardX, boardY, boardWidth and boardHeight end as the
     * frame including padding, and boxX and boxY as the text origin.
     */
    private static void drawTextBox(int textFont, String text, int x, int y, int width, int height, int padX, int padY, int anchor, boolean framed) {
        maxLineWidth = 0;
        layoutText(textFont, text, width - (padX << 1), height - (padY << 1), true);
        boardX = x + padX;
        boardY = y + padY;
        boardWidth = width - (padX << 1);
        boardHeight = height - (padY << 1);
        boxX = boardX;
        boxY = boardY;
        int textHeight;
        // Short text is centred vertically, so 40 px of text in a 100 px area starts 30 px down.
        if ((textHeight = lineCount * getFontHeight(textFont)) < boardHeight) {
            boxY = boxY + (boardHeight >> 1) - (textHeight >> 1);
        }
        if (anchor != 0) {
            if (pageCount == 1) {
                int spareHeight = height - (padY << 1) - textHeight;
                // With bits 4 and 8 the frame height becomes the text height, centred: 60 spare px
                // move it down 30. Bit 4 alone pins it to the bottom and bit 8 alone to the top.
                // This applies only to a single page.
                if ((anchor & 4) != 0 && (anchor & 8) != 0) {
                    boardY += spareHeight >> 1;
                    boardHeight -= spareHeight;
                } else if ((anchor & 4) != 0) {
                    boardY = boxY = boardY + boardHeight - textHeight;
                    boardHeight = textHeight;
                } else if ((anchor & 8) != 0) {
                    boxY = boardY;
                    boardHeight = textHeight;
                }
            }
            int spareWidth = width - (padX << 1) - maxLineWidth;
            // With bits 1 and 2 the width shrinks to the widest line, centred. Bit 1 alone moves
            // only the left edge in by half the spare width, and bit 2 alone only the right edge.
            if ((anchor & 1) != 0 && (anchor & 2) != 0) {
                boardX += spareWidth >> 1;
                boardWidth -= spareWidth;
            } else if ((anchor & 1) != 0) {
                boardX += spareWidth >> 1;
                boardWidth -= spareWidth >> 1;
            } else if ((anchor & 2) != 0) {
                boardWidth -= spareWidth >> 1;
            }
        }
        // Adds the padding back so the board rectangle includes it.
        boardX -= padX;
        boardY -= padY;
        boardWidth += padX << 1;
        boardHeight += padY << 1;
        boxFont = textFont;
        topLine = 0;
    }

    /**
     * Direction 2 scrolls down one line and 4 scrolls up one. It returns false when already at the
     * limit.
     */
    private static boolean scrollLine(int direction) {
        if (direction == 2 && ++topLine > maxScroll) {
            topLine = maxScroll;
            return false;
        }
        if (direction == 4 && --topLine < 0) {
            topLine = 0;
            return false;
        }
        return true;
    }

    /**
     * Clears inputText only on the first call after runTextEntry resets inputCleared.
     */
    private static void clearInputOnce() {
        if (!inputCleared) {
            inputCleared = true;
            inputText = "";
        }
    }

    /**
     * A modal loop that drives input and rendering itself until finished is set or gameThread
     * becomes null. It then restores inGame and returns the edited text. The two byte chunks
     * are held only while it runs.
     */
    private static String runTextEntry(String prompt, String initialText, int mode, int limit) {
        cursorVisible = false;
        tapChars = loadByteChunk(0, 0, 0x33, null);
        keyRangeStart = loadByteChunk(0, 0x33, 0xb, null);
        maxInputLength = 8;
        if (initialText == null) {
            inputText = "";
        } else {
            inputText = initialText;
        }
        tapCharIndex = 0;
        textMode = true;
        finished = false;
        lastTapDigit = -1;
        lastTapTime = accumulatedTime;
        boolean wasRunning = inGame;
        inGame = false;
        resetKeys();
        needsRepaint = true;
        fullRedraw = true;
        inputCleared = false;
        while (!finished && gameThread != null) {
            // Pauses in 100 ms steps while paused is set, and leaves early if gameThread is
            // cleared.
            while (paused) {
                try {
                    Thread.sleep(100L);
                } catch (Exception ignored) {
                }
                if (gameThread == null) {
                    break;
                }
            }
            updateTimer();
            processInput();
            if (gameThread == null) {
                break;
            }
            instance.repaintAndWait();
            // Yields until paintDone is set and keyActivity has stayed false across a yield.
            do {
                keyActivity = false;
                try {
                    Thread.yield();
                } catch (Exception ignored) {
                }
            } while (!paintDone || keyActivity);
            needsRepaint = false;
        }
        tapChars = null;
        keyRangeStart = null;
        textMode = false;
        inGame = wasRunning;
        return inputText;
    }

    private static int nextRandom() {
        if (random == null) {
            random = new Random();
        }
        int next;
        if ((next = random.nextInt()) < 0) {
            return -next;
        }
        return next;
    }

    private static final int BONUS_CAPACITY = 12;
    private static final int BONUS_LIFETIME = 900;

    /**
     * scorePopups is a ring of BONUS_CAPACITY slots of 4 ints (48 ints). When it wraps, the oldest slot
     * is overwritten.
     */
    private static void addPopup(int x, int y, int value) {
        scorePopups[popupCounter << 2] = x;
        scorePopups[(popupCounter << 2) + 1] = y;
        scorePopups[(popupCounter << 2) + 2] = value;
        scorePopups[(popupCounter << 2) + 3] = gameTime + BONUS_LIFETIME;
        if (++popupCounter == BONUS_CAPACITY) {
            popupCounter = 0;
        }
    }

    private static void drawPopups() {
        for (int i = 0; i < BONUS_CAPACITY; ++i) {
            if (scorePopups[(i << 2) + 3] > gameTime) {
                int x = scorePopups[(i << 2)];
                // The number rises screenHeight / 8 over its lifetime: no offset when added and
                // the full rise at expiry, so 40 px on a 320 px screen.
                int y = scorePopups[(i << 2) + 1] - (screenHeight >> 3) + (screenHeight >> 3) * (scorePopups[(i << 2) + 3] - gameTime) / BONUS_LIFETIME;
                drawNumber(scorePopups[(i << 2) + 2], x, y, 0x3C, 0x3, 0x46);
                if (i == bonusPopupIndex) {
                    outlineColor = 6048540;
                    graphics.setColor(16372232);
                    y -= 6;
                    // 0x21 is HCENTER|BOTTOM, so the hint sits 6 px above the number.
                    drawString(1024, bonusText, x, y, 0x21);
                }
            }
        }
    }

    // Newton iteration for the square root of value << 8
    private static int fixedSqrt(int value) {
        // The result is about 16 * sqrt(value): 100 gives 178 and 6400 gives 1283. value must stay below 2^23 or
        // value << 8 overflows. The loop stops once successive guesses differ by less than 256.
        int guess = value;
        while (true) {
            // Keeps the division defined, and value 0 then returns 0.
            if (guess == 0) {
                guess = 1;
            }
            int next = (guess + (value << 8) / guess) >> 1;
            if (guess - next < 256 && next - guess < 256) {
                return next;
            }
            guess = next;
        }
    }

    private static void addParticle(int x, int y, int vx, int vy, int duration, int color) {
        final int slot = particleCount;
        // The divisor always works out to 130 / 5 = 26, so one pixel from the centre becomes
        // 262144 / 26 units: 13 px right gives 131072. drawParticles applies the inverse, * 26 >>
        // 18. The vertical centre is (screenHeight - 31) >> 1.
        final int startX = (x - (screenWidth >> 1)) * 262144 / (((screenHeight - 31 >> 1) + 80 - ((screenHeight - 31 >> 1) - 50)) / 5);
        final int startY = (y - (screenHeight - 31 >> 1)) * 262144 / (((screenHeight - 31 >> 1) + 80 - ((screenHeight - 31 >> 1) - 50)) / 5);
        particles[slot * ENTRY_SIZE] = startX;
        particles[slot * ENTRY_SIZE + 1] = startY;
        particles[slot * ENTRY_SIZE + 5] = gameTime + duration;
        particles[slot * ENTRY_SIZE + 2] = vx;
        particles[slot * ENTRY_SIZE + 3] = vy;
        particles[slot * ENTRY_SIZE + 4] = color;
        particles[slot * ENTRY_SIZE + 6] = 8;
        // The ring has 40 slots of 7 ints, so particles needs 280 ints, and the oldest slot is
        // reused when it is full.
        if (++particleCount >= ENTRY_SIZE * 5 + 5) {
            particleCount = 0;
        }
        // particleLifetime holds the latest particle's lifetime, and drawParticles sizes every dot from
        // it.
        particleLifetime = duration;
    }

    /**
     * Adds a dot aimed to reach targetX, targetY after duration clock units. duration must be
     * positive.
     */
    private static void addTrajectoryParticle(int x, int y, int targetX, int targetY, int duration, int color) {
        final int slot = particleCount;
        final int startX = (x - (screenWidth >> 1)) * 262144 / (((screenHeight - 31 >> 1) + 80 - ((screenHeight - 31 >> 1) - 50)) / 5);
        final int startY = (y - (screenHeight - 31 >> 1)) * 262144 / (((screenHeight - 31 >> 1) + 80 - ((screenHeight - 31 >> 1) - 50)) / 5);
        final int endX = (targetX - (screenWidth >> 1)) * 262144 / (((screenHeight - 31 >> 1) + 80 - ((screenHeight - 31 >> 1) - 50)) / 5);
        final int endY = (targetY - (screenHeight - 31 >> 1)) * 262144 / (((screenHeight - 31 >> 1) + 80 - ((screenHeight - 31 >> 1) - 50)) / 5);
        particles[slot * ENTRY_SIZE] = startX;
        particles[slot * ENTRY_SIZE + 1] = startY;
        particles[slot * ENTRY_SIZE + 5] = gameTime + duration;
        final int vx = (endX - startX) / duration;
        // Dots fall with gravity 5, which adds 5T²/2 over duration T. Subtracting 5T/2 from vy
        // cancels that, so the dot ends at the target up to integer truncation. For T = 1000 with
        // no height change, vy is -2500.
        final int vy = (endY - startY) / duration - duration * 5 / 2;
        particles[slot * ENTRY_SIZE + 2] = vx;
        particles[slot * ENTRY_SIZE + 3] = vy;
        particles[slot * ENTRY_SIZE + 4] = color;
        particles[slot * ENTRY_SIZE + 6] = -1;
        if (++particleCount >= ENTRY_SIZE * 5 + 5) {
            particleCount = 0;
        }
        particleLifetime = duration;
    }

    private static void updateParticles() {
        for (int i = 0; i < ENTRY_SIZE * 5 + 5; ++i) {
            if (particles[i * ENTRY_SIZE + 5] != -1) {
                // Each update advances by frameTime units under constant acceleration.
                particles[i * ENTRY_SIZE] += frameTime * particles[i * ENTRY_SIZE + 2];
                // Sprite particles (frame >= 0) use gravity 1, and dots use gravity 5.
                if (particles[i * ENTRY_SIZE + 6] >= 0) {
                    particles[i * ENTRY_SIZE + 1] += frameTime * particles[i * ENTRY_SIZE + 3] + (frameTime * frameTime >> 1);
                    particles[i * ENTRY_SIZE + 3] += frameTime;
                } else {
                    particles[i * ENTRY_SIZE + 1] += frameTime * particles[i * ENTRY_SIZE + 3] + (5 * frameTime * frameTime >> 1);
                    particles[i * ENTRY_SIZE + 3] += frameTime * 5;
                }
                // The slot is freed by setting expiry to -1, after its final move.
                if (gameTime > particles[i * ENTRY_SIZE + 5]) {
                    particles[i * ENTRY_SIZE + 5] = -1;
                }
            }
        }
    }

    private static void drawParticles() {
        for (int i = 0; i < ENTRY_SIZE * 5 + 5; ++i) {
            if (particles[i * ENTRY_SIZE + 5] != -1) {
                final int x = (screenWidth >> 1) + (particles[i * ENTRY_SIZE] * (((screenHeight - 31 >> 1) + 80 - ((screenHeight - 31 >> 1) - 50)) / 5) >> 18);
                final int y = (screenHeight - 31 >> 1) + (particles[i * ENTRY_SIZE + 1] * (((screenHeight - 31 >> 1) + 80 - ((screenHeight - 31 >> 1) - 50)) / 5) >> 18);
                graphics.setColor(particles[i * ENTRY_SIZE + 4]);
                final int remaining = particles[i * ENTRY_SIZE + 5] - gameTime;
                if (particles[i * ENTRY_SIZE + 6] >= 0) {
                    // Sprites cycle 12 frames every 2000 clock units, so base 8 shows frames 8 to
                    // 19.
                    drawFrame(particles[i * ENTRY_SIZE + 6] + 12 * (gameTime % 2000) / 2000, x, y, 0x3, 0);
                } else if (remaining < particleLifetime >> 2) {
                    graphics.fillRect(x, y, 1, 1);
                } else if (remaining < particleLifetime >> 1) {
                    graphics.fillRect(x, y, 2, 2);
                } else {
                    graphics.fillRect(x, y, 3, 3);
                }
            }
        }
    }

    /**
     * Whichever branch is taken, the grid width here comes to 144: the inner value never exceeds
     * 193, and 193 * 3 / 4 = 144. That gives x = screenWidth / 2 - 51 + 34 * (slot % 4), so 69,
     * 103, 137 and 171 on a 240 px screen.
     */
    private static int levelCellX(int slot) {
        return (screenWidth >> 1) - (((193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4 > 233
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4) < 144 ? 144
                : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4 > 233
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4) / 2 + 4 + slot
                % 4 * (((((193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4 > 233
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4) < 144 ? 144
                : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4 > 233
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4) - 8) / 4)
                + (((((193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4 > 233
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4) < 144 ? 144
                : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4 > 233
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4) - 8) / 4 >> 1);
    }

    /**
     * Four slots per row, with rows 39 px apart by slot / 4. Each position sits inside its row at
     * the height of font 0 plus half the remaining space.
     */
    private static int levelCellY(int slot) {
        return (screenHeight - 1 - getFontHeight(1024) - (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) >> 1) - 4 + (193
                > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2
                : 193) - 117 - 2 + slot / 4 * 39 + getFontHeight(0) + (39 - getFontHeight(0) >> 1);
    }

    /**
     * Draws particles, then the day rating icon over them. Needs level of at least 2, since levelRatings is
     * read at level - 2.
     */
    private static void drawDayRating(int scrollX) {
        if (level < 2) {
            return;
        }
        // Nothing shows for 1800 clock units after transitionStart. For the next 400 the icon blinks,
        // 200 on and 200 off.
        if (gameTime < transitionStart + 1800) {
            return;
        }
        drawParticles();
        boolean visible = true;
        if (gameTime < transitionStart + 1800 + 400) {
            boolean blinkOn = false;
            if (gameTime % 400 < 200) {
                blinkOn = true;
            }
            visible = blinkOn;
        }
        if (visible) {
            final int x = levelCellX(mapPosition);
            final int y = levelCellY(mapPosition);
            // scrollTarget * screenWidth - scrollX places the icon on its level's screen-wide page.
            drawFrame(321 + levelRatings[level - 2], x + (scrollTarget * screenWidth - scrollX), y, 0x3, 0);
        }
    }

    static {
        // Labels are looked up by fixed offsets. Index page + 43 gives a page title and indices
        // 157 to 168 give the twelve cell captions, so those entries must be non-null before a
        // page is drawn.
        texts = new String[320];

        // The value starts at -1, which is below any array index.
        cachedFontFrame = -1;
    }

    // Draws the striped gradient bar along the bottom of the screen.
    private static void drawBottomBar(int stripeOffset) {
        byte padding = 4;
        // Both methods derive the same card geometry. Let A = screenHeight - 1 - fontHeight(1024)
        // - screenHeight/32. The card height H is 193, or A - (A - 155) / 2 when A is below 193.
        // For a 208 px screen with a 12 px font, A = 189 and H = 189 - 17 = 172. The card top is
        // (screenHeight - 1 - fontHeight - H) / 2 - 4. This bar top simplifies to card top + H +
        // 10, because the two padding terms cancel.
        int barTop = (screenHeight - 1 - getFontHeight(1024) - (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2
                : 193) >> 1)
                - padding + (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2
                : 193) + 6 + padding;
        // The bar top is kept at least one pixel above the line that starts one font height from
        // the bottom.
        if (barTop > screenHeight - 1 - getFontHeight(1024) - 1) {
            barTop = screenHeight - 1 - getFontHeight(1024) - 1;
        }

        // This clamp runs after the upper one, so it wins when they conflict. The bar is never
        // taller than 40 px. With a 320 px screen and a 16 px font the raw value is 254, and it is
        // raised to 280.
        if (barTop < screenHeight - 40) {
            barTop = screenHeight - 40;
        }

        // The gradient is painted before the stripes and rules so that they draw on top of it.
        drawVerticalGradient(0, barTop, screenWidth, screenHeight - barTop, 13994805, 16494159, 8);
        graphics.setColor(10172930);
        graphics.drawLine(0, barTop, screenWidth, barTop);
        graphics.setColor(13994805);

        int x;
        int endX;
        // Stripes are spaced every 24 px, starting at stripeOffset. Moving the offset between
        // frames makes the stripes scroll.
        for (x = stripeOffset; x < screenWidth; x += 24) {
            // Each stripe leans away from the screen centre by half its distance from it, so the
            // stripes fan outward. On a 240 px wide screen, the stripe at x = 0 ends at x = -60,
            // and the stripe at x = 120 stays vertical.
            endX = x + (x - (screenWidth >> 1) >> 1);
            graphics.drawLine(x, barTop + 1, endX, screenHeight);
        }

        // Horizontal rules are placed at gaps that double each time: 2, 4, 8, 16 and so on, at
        // offsets +2, +6, +14, +30. They get sparser toward the bottom. The test comes before the
        // increment, so the last rule may land at or below screenHeight.
        for (int step = 2; barTop < screenHeight; step <<= 1) {
            barTop += step;
            fillHorizontalLine(0, barTop, screenWidth);
        }
    }

    // Draws one page of the slot grid as a card centred on the given x.
    private static void drawLevelPage(int page, int centerX) {
        // This is a loose cull that uses half the screen width as the card's half-extent. It skips
        // only when the centre is more than 1.5 screen widths to the right.
        if (centerX - (screenWidth >> 1) > screenWidth) {
            return;
        }
        // This skips when the centre is more than half a screen width to the left of x = 0.
        if (centerX + (screenWidth >> 1) < 0) {
            return;
        }
        // Stacked shadow cards behind the main card
        for (int shadow = 3; shadow > 0; shadow--) {
            // Shadows are drawn at offsets of 6, 4 and 2 px, farthest first, so each nearer copy
            // overlaps the one behind it. The main card drawn afterwards covers them all except
            // their lower-right edges.
            graphics.setColor(16777215);
            // The card width is H * 3 / 4 bounded to the range 144 to 233. Because H never exceeds
            // 193, H * 3 / 4 is at most 144, so the width works out to 144 px and its half to 72.
            graphics.fillRect(centerX - ((((193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                    ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4 > 233
                    ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                    : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                    ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4) < 144
                    ? 144
                    : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                    ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4 > 233
                    ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                    : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                    ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4) >> 1)
                    + shadow * 2,
                    (screenHeight - 1 - getFontHeight(1024) - (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                    ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) >> 1) - 4 + shadow * 2,
                    ((193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                    ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4 > 233
                    ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                    : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                    ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4) < 144
                    ? 144
                    : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                    ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4 > 233
                    ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                    : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                    ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4,
                    193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                    ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193);
            graphics.setColor(241130);
            graphics.drawRect(centerX - ((((193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                    ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4 > 233
                    ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                    : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                    ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4) < 144
                    ? 144
                    : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                    ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4 > 233
                    ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                    : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                    ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4) >> 1)
                    + shadow * 2,
                    (screenHeight - 1 - getFontHeight(1024) - (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                    ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) >> 1) - 4 + shadow * 2,
                    ((193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                    ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4 > 233
                    ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                    : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                    ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4) < 144
                    ? 144
                    : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                    ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4 > 233
                    ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                    : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                    ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4,
                    193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                    ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193);
            graphics.setColor(241130);
            // This second outline is a 2 px tall strip placed 3 px above each shadow card's top
            // edge.
            graphics.drawRect(centerX - ((((193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                    ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4 > 233
                    ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                    : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                    ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4) < 144
                    ? 144
                    : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                    ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4 > 233
                    ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                    : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                    ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4) >> 1)
                    + shadow * 2,
                    (screenHeight - 1 - getFontHeight(1024) - (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                    ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) >> 1) - 4 + shadow * 2
                    - 3,
                    ((193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                    ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4 > 233
                    ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                    : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                    ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4) < 144
                    ? 144
                    : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                    ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4 > 233
                    ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                    : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                    ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4, 2);
        }
        int gridY;
        // The grid takes 3 rows of 39 px, which is 117 px. It ends 2 px above the card bottom. The
        // header line sits one title-font height above the grid.
        int headerY = (gridY = (screenHeight - 1 - getFontHeight(1024) - (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) >> 1) - 4 + (193
                > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2
                : 193) - 117 - 2) - getFontHeight(1024);
        // The gradient fills the card from its top down to headerY. The rest of the card, from
        // headerY to the bottom, is filled flat by the next call.
        drawVerticalGradient(centerX - ((((193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4 > 233
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4) < 144 ? 144
                : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4 > 233
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4) >> 1),
                (screenHeight - 1 - getFontHeight(1024) - (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) >> 1) - 4,
                ((193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4 > 233
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4) < 144 ? 144
                : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4 > 233
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4,
                headerY - ((screenHeight - 1 - getFontHeight(1024) - (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) >> 1) - 4), 16776959,
                16756220, 8);
        // The height is card bottom minus headerY, so the flat fill meets the gradient with no
        // gap.
        graphics.fillRect(centerX - ((((193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4 > 233
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4) < 144 ? 144
                : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4 > 233
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4) >> 1), headerY,
                ((193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4 > 233
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4) < 144 ? 144
                : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4 > 233
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4,
                (screenHeight - 1 - getFontHeight(1024) - (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) >> 1) - 4 + (193
                > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2
                : 193) - headerY);
        graphics.setColor(241130);
        // The main card outline is drawn after both fills so that it stays visible over their
        // edges.
        graphics.drawRect(centerX - ((((193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4 > 233
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4) < 144 ? 144
                : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4 > 233
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4) >> 1),
                (screenHeight - 1 - getFontHeight(1024) - (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) >> 1) - 4,
                ((193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4 > 233
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4) < 144 ? 144
                : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4 > 233
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4,
                193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193);
        graphics.setColor(241130);
        // This is the same 2 px strip as on the shadows, shifted 1 px right and 1 px up.
        graphics.drawRect(centerX - ((((193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4 > 233
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4) < 144 ? 144
                : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4 > 233
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4) >> 1) + 1,
                (screenHeight - 1 - getFontHeight(1024) - (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) >> 1) - 4 - 1,
                ((193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4 > 233
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4) < 144 ? 144
                : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4 > 233
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4, 2);
        // The page image is vertically centred halfway between the card top and headerY, inside
        // the gradient header. Its frame index is 324 + page.
        drawFrame(page + 324, centerX,
                ((screenHeight - 1 - getFontHeight(1024) - (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) >> 1) - 4) / 2
                + (gridY - getFontHeight(1024) >> 1), 3, 0);
        graphics.setColor(636662);
        outlineColor = 16719863;
        // toUpperCase throws if this label entry is null.
        String title = texts[page + 43].toUpperCase();
        // 33 equals Graphics.HCENTER | Graphics.BOTTOM. The title is therefore centred above the
        // grid, with its baseline area 4 px above gridY.
        drawString(1024, title, centerX, gridY - 4, 33);
        int slot = 0;
        int highlighted;
        boolean highlightOn;
        // Decide which slot is highlighted and whether it is currently lit
        if (gameTime >= transitionStart + 1800) {
            // After 1800 ticks the highlight moves from index level - 2 to level - 1.
            highlighted = level - 1;
            highlightOn = false;
            // Outside flash mode -1 the highlight is switched off once this phase begins.
            if (scrollEndTime == -1) {
                highlightOn = true;
                // Blinking starts 2400 ticks after transitionStart and lasts 1400 ticks. It is skipped
                // entirely while scrollDirection is 1, and then the cell stays lit.
                int flashStart = transitionStart + 1800 + 400 + 200;
                if (scrollDirection != 1 && gameTime >= flashStart && gameTime < flashStart + 1400) {
                    boolean blink = false;
                    // The cell is lit for the first 200 of every 400 ticks: lit at 0–199, 400–599,
                    // 800–999 and 1200–1399 into the window. The window ends on a lit phase, and
                    // the cell stays lit afterwards.
                    if ((gameTime - flashStart) % 400 < 200) {
                        blink = true;
                    }
                    highlightOn = blink;
                }
            }
        } else {
            highlightOn = true;
            // Before 1800 ticks have passed, index level - 2 is lit steadily.
            highlighted = level - 2;
        }
        // Each page holds 3 rows of 4 cells, 12 in all. The global index of a cell is page * 12 +
        // slot.
        for (int row = 0; row < 3; row++) {
            // The first cell starts 4 px inside the card's left edge. With the 144 px card width
            // each cell is (144 - 8) / 4 = 34 px wide.
            int cellX = centerX - ((((193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                    ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4 > 233
                    ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                    : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                    ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4) < 144
                    ? 144
                    : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                    ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4 > 233
                    ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                    : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                    ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4) >> 1) + 4;
            for (int column = 0; column < 4; column++) {
                // Comparing the global index means that only the page containing the highlighted
                // index shows it.
                if (page * 12 + slot == highlighted && highlightOn) {
                    graphics.setColor(15466414);
                } else {
                    graphics.setColor(11141038);
                }
                // The cell box starts 19 px below the row top and is 20 px tall. It is inset 2 px
                // on each side, so it is 30 px wide for a 34 px cell.
                graphics.fillRect(cellX + 2, gridY + 19,
                        ((((193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                        ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4 > 233
                        ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                        : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                        ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4) < 144
                        ? 144
                        : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                        ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4 > 233
                        ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                        : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                        ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4) - 8)
                        / 4 - 2, 20);
                graphics.setColor(0);
                // The caption index uses the page-local slot, so every page shows the same twelve
                // captions, texts 157 to 168. 17 equals Graphics.HCENTER | Graphics.TOP.
                drawString(0, texts[slot + 157],
                        cellX + (((((193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                        ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4 > 233
                        ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                        : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                        ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4) < 144
                        ? 144
                        : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                        ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4 > 233
                        ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                        : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                        ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4) - 8)
                        / 4 >> 1), gridY, 17);
                // Only indices below level - 2 get an icon. The last two indices, which are
                // the ones that can be highlighted, show only the coloured box.
                if (page * 12 + slot < level - 2) {
                    int iconX = cellX + (((((193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                            ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4
                            > 233 ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                            : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                            ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4)
                            < 144 ? 144
                            : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                            ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4
                            > 233 ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                            : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                            ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4)
                            - 8) / 4 >> 1);
                    // The icon is centred in the part of the 39 px row left below the caption.
                    // With an 11 px caption font that is gridY + 11 + 14.
                    int iconY = gridY + getFontHeight(0) + (39 - getFontHeight(0) >> 1);
                    // levelRatings needs an entry for every index up to level - 3. Its value is
                    // added to 321 to pick the icon frame.
                    drawFrame(321 + levelRatings[page * 12 + slot], iconX, iconY, 3, 0);
                }
                // Cells advance by the full cell width, so four cells span card width - 8.
                cellX += ((((193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                        ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4 > 233
                        ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                        : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                        ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4) < 144
                        ? 144
                        : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                        ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4 > 233
                        ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                        : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                        ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4) - 8)
                        / 4;
                slot++;
            }
            // The row pitch of 39 must stay equal to the 117 / 3 used when gridY was first
            // computed, or the grid will no longer fit the card bottom.
            gridY += 39;
        }
        // Frame 21 is drawn in both top corners, 4 px inside the card. 20 equals Graphics.LEFT |
        // Graphics.TOP.
        drawFrame(21, centerX - ((((193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4 > 233
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4) < 144 ? 144
                : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4 > 233
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4) >> 1) + 4,
                (screenHeight - 1 - getFontHeight(1024) - (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) >> 1) - 4 + 4, 20, 0);
        // 24 equals Graphics.RIGHT | Graphics.TOP, which mirrors the left-corner placement against
        // the card's right edge.
        drawFrame(21, centerX + ((((193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4 > 233
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4) < 144 ? 144
                : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4 > 233
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4) >> 1) - 4,
                (screenHeight - 1 - getFontHeight(1024) - (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) >> 1) - 4 + 4, 24, 0);
    }

    private static void startLevelMap(int mode) {
        stateEndTime = -1;
        transitionStart = gameTime;
        // levels are grouped twelve to a page
        scrollTarget = (level - 2) / 12;
        mapPosition = (level - 2) % 12;
        scrollSpeed = 0;
        // The divisor is always 26, whatever screenHeight is, because the two height terms cancel:
        // (a + 80) - (a - 50) is 130, and 130 / 5 is 26. So this is scrollTarget * screenWidth *
        // 2^17 / 26. With scrollTarget 1 and a 240-pixel screen that gives 240 * 131072 / 26 =
        // 1209895.
        scrollPos = scrollTarget * screenWidth * 131072 / (((screenHeight - 31 >> 1) + 80 - ((screenHeight - 31 >> 1) - 50)) / 5);
        if (mode == 1) {
            scrollEndTime = gameTime;
            scrollPos = 3 * screenWidth * 131072 / (((screenHeight - 31 >> 1) + 80 - ((screenHeight - 31 >> 1) - 50)) / 5);
            markerVisible = 1;
            leftMarkerX = screenWidth - (screenWidth - (screenWidth >> 1)) / 8;
            rightMarkerX = 3 * screenWidth;
            perfectDay = 0;
        } else if (mode == 2) {
            // Past 48 levels, mode 2 falls back to mode 0. That fallback is what gets stored in
            // scrollDirection, and the rating below is still recorded.
            if (level > 48) {
                mode = 0;
                scrollEndTime = -1;
                stateEndTime = gameTime + 5000;
            } else {
                // The page stays visible until 4200 ms from now.
                scrollEndTime = gameTime + 1800 + 400 + 2000;
                markerVisible = 1;
            }
        } else {
            scrollEndTime = -1;
            stateEndTime = gameTime + 5000;
        }
        // Both bounds are set here for every mode, after the mode branch. On a 240-pixel screen
        // the margin (240 - 120) / 8 is 15, so leftMarkerX is 225 or 255.
        if (scrollTarget == 0) {
            leftMarkerX = screenWidth - (screenWidth - (screenWidth >> 1)) / 8;
        } else {
            leftMarkerX = screenWidth + (screenWidth - (screenWidth >> 1)) / 8;
        }
        // On the last page the right bound is pulled in by a further half margin. On a 240-pixel
        // screen that is 705 - 7 = 698.
        if (scrollTarget < 3) {
            rightMarkerX = 3 * screenWidth - (screenWidth - (screenWidth >> 1)) / 8;
        } else {
            rightMarkerX = 3 * screenWidth - (screenWidth - (screenWidth >> 1)) / 8 - (screenWidth - (screenWidth >> 1)) / 16;
        }
        scrollDirection = mode;
        // record the rating earned for the finished level
        if (level > 1 && mode != 1) {
            if (lostMoney <= 0) {
                levelRatings[level - 2] = 0;
                perfectDay = 1;
                return;
            }
            if (lostMoney <= 100) {
                levelRatings[level - 2] = 1;
                return;
            }
            levelRatings[level - 2] = 2;
        }
    }

    private static void drawGridBackground(int startX) {
        for (int y = 0; y < screenHeight; y += 26) {
            for (int x = startX; x < screenWidth; x += 26) {
                // Tiles lying wholly left of the screen are skipped, so startX may be negative
                // while scrolling.
                if (x + 26 >= 0) {
                    drawFrame(20, x, y, 20, 0);
                }
            }
        }
    }

    private static void drawIntroScreen() {
        for (int y = 0; y < screenHeight; y += 26) {
            for (int x = 0; x < screenWidth; x += 26) {
                drawFrame(20, x, y, 20, 0);
            }
        }
        graphics.setColor(0);
        // The black frame is the 180 by 145 picture plus a 2-pixel border on each side. The text
        // area below is rounded down to whole text lines, plus 4 pixels.
        graphics.fillRect((screenWidth >> 1) - 90 - 2,
                (screenHeight - 1 - getFontHeight(1024)) / 2 - (145 + ((screenHeight - 1 - getFontHeight(1024) - 145 - 4 - 2 - 2) / getFontHeight(0) * getFontHeight(0) + 4)) / 2 - 2,
                184, 149);
        drawFrame(introPicture, screenWidth >> 1,
                (screenHeight - 1 - getFontHeight(1024)) / 2 - (145 + ((screenHeight - 1 - getFontHeight(1024) - 145 - 4 - 2 - 2) / getFontHeight(0) * getFontHeight(0) + 4)) / 2, 17,
                0);
        graphics.setColor(16777200);
        graphics.fillRect(screenWidth >> 5,
                (screenHeight - 1 - getFontHeight(1024)) / 2 - (145 + ((screenHeight - 1 - getFontHeight(1024) - 145 - 4 - 2 - 2) / getFontHeight(0) * getFontHeight(0) + 4)) / 2
                + 145 + 1, screenWidth - (screenWidth >> 5 << 1), (screenHeight - 1 - getFontHeight(1024) - 145 - 4 - 2 - 2) / getFontHeight(0) * getFontHeight(0) + 4);
        graphics.setColor(0);
        // drawRect covers width + 1 pixels, hence the -1 to match the filled area.
        graphics.drawRect(screenWidth >> 5,
                (screenHeight - 1 - getFontHeight(1024)) / 2 - (145 + ((screenHeight - 1 - getFontHeight(1024) - 145 - 4 - 2 - 2) / getFontHeight(0) * getFontHeight(0) + 4)) / 2
                + 145 + 1, screenWidth - (screenWidth >> 5 << 1) - 1, (screenHeight - 1 - getFontHeight(1024) - 145 - 4 - 2 - 2) / getFontHeight(0) * getFontHeight(0) + 4);
        graphics.setColor(0);
        drawText(boxFont, boxX, boxY, topLine);
        drawSoftKeyLabels(33, 36);
        if (topLine > 0 || topLine < maxScroll) {
            boolean canScrollUp = false;
            if (topLine > 0) {
                canScrollUp = true;
            }
            boolean canScrollDown = false;
            if (topLine < maxScroll) {
                canScrollDown = true;
            }
            drawScrollArrows(canScrollUp, canScrollDown);
        }
    }

    private static void advanceIntro() {
        if (introPicture == 405) {
            introPicture = 406;
            introEndTime = -1;
            return;
        }
        introEndTime = gameTime;
    }

    private static void resetLevelClock(int limitMs) {
        levelDuration = limitMs;
        levelElapsed = 0;
        clockRunning = false;
    }

    /**
     * Maps any int into 0 to 4, for example -1 to 4 and 7 to 2. The loops step by 5, so time grows
     * with the size of the value.
     */
    private static int wrapIndex5(int value, int unused) {
        for (; value < 0; value += 5) {}
        for (; value >= 5; value -= 5) {}
        return value;
    }

    private static int activeIndex() {
        if (!playerMoving) {
            return activeSlot;
        }
        return noSlot;
    }

    private static boolean isHoldingItem() {
        boolean changed = false;
        if (heldItem != emptyItem) {
            changed = true;
        }
        return changed;
    }

    private static boolean isIdleTooLong() {
        boolean idle = false;
        // Idle means no input for 5000 ms, no pending event, no shuffle, and activeIndex() not
        // reporting noSlot.
        if (gameTime - lastInputTime > 5000 && heldItem == emptyItem && !carryingDrink && activeIndex() != noSlot) {
            idle = true;
        }
        return idle;
    }

    /**
     * Up to 18 slots exist, and a slot is free while its type is -1. Returns -1 when all are
     * taken, whereas the lookups below return noSlot when nothing matches.
     */
    private static int allocSlot(int type, int cell) {
        for (int slot = 0; slot < 18; slot++) {
            if (stationTypes[slot] == -1) {
                clearSlot(slot);
                stationTypes[slot] = type;
                stationIndices[slot] = cell;
                return slot;
            }
        }
        return -1;
    }

    private static void clearSlot(int slot) {
        stationTypes[slot] = -1;
        stationIndices[slot] = -1;
        stationFlags[slot] = false;
        stationValues[slot] = -1;
    }

    private static int findSlot(int type, int cell) {
        for (int slot = 0; slot < 18; slot++) {
            if (stationTypes[slot] == type && stationIndices[slot] == cell) {
                return slot;
            }
        }
        return noSlot;
    }

    private static int getStationInfo(int type, int cell, int field) {
        // stationData holds records of seven shorts: type, cell and five values
        for (int row = 0; row < stationData.length; row += 7) {
            if (stationData[row] == type && stationData[row + 1] == cell) {
                switch (field) {
                    case 0:
                        return stationData[row + 2] * 1000;
                    case 1:
                        return stationData[row + 3];
                    case 2:
                        return stationData[row + 4];
                    case 3:
                        return stationData[row + 5];
                    case 4:
                        return stationData[row + 6];
                    default:
                        return -1;
                }
            }
        }
        return -1;
    }

    private static int findCursorSlot() {
        for (int slot = 0; slot < 18; slot++) {
            if (cursorColumn == getSlotCursorColumn(slot) && cursorRow == getSlotCursorRow(slot)) {
                return slot;
            }
        }
        return noSlot;
    }

    /**
     * Items use two adjacent entries each, one per layer, at item * 2 and item * 2 + 1, so the arrays need 100
     * entries. An item is free while its first layer is -1.
     */
    private static int allocItem(int baseType) {
        for (int item = 0; item < 50; item++) {
            if (itemBase[item << 1] == -1) {
                clearItem(item);
                itemBase[item << 1] = baseType;
                return item;
            }
        }
        return -1;
    }

    private static void clearItem(int itemId) {
        for (int link = 0; link < 2; link++) {
            itemBase[(itemId << 1) + link] = -1;
            itemTopping[(itemId << 1) + link] = -1;
            itemExtra[(itemId << 1) + link] = -1;
        }
    }

    /**
     * Two items are equal only if both layers agree in all three arrays.
     */
    private static boolean itemsEqual(int first, int second) {
        for (int link = 0; link < 2; link++) {
            if (itemBase[(first << 1) + link] != itemBase[(second << 1) + link] || itemTopping[(first << 1) + link] != itemTopping[(second << 1) + link]
                    || itemExtra[(first << 1) + link] != itemExtra[(second << 1) + link]) {
                return false;
            }
        }
        return true;
    }

    private static int countLayers(int itemId) {
        int count = 0;
        for (int link = 0; link < 2; link++) {
            if (itemBase[(itemId << 1) + link] != -1) {
                count++;
            }
        }
        return count;
    }

    private static int setFryerLevel(int fryerId, int upgradeLevel) {
        clearFryer(fryerId);
        fryerState[fryerId] = upgradeLevel;
        return fryerId;
    }

    private static void clearFryer(int fryerId) {
        fryerState[fryerId] = -1;
        fryerItem[fryerId] = emptyItem;
        fryerQueuedItem[fryerId] = emptyItem;
    }

    private static int setGrillLevel(int grillId, int upgradeLevel) {
        clearGrill(grillId);
        grillState[grillId] = upgradeLevel;
        return grillId;
    }

    private static void clearGrill(int grillId) {
        grillState[grillId] = -1;
        grillItem[grillId] = emptyItem;
        grillSauce[grillId] = -1;
    }

    private static int setBlenderLevel(int blenderId, int upgradeLevel) {
        clearBlender(blenderId);
        blenderState[blenderId] = upgradeLevel;
        return blenderId;
    }

    private static void clearBlender(int blenderId) {
        blenderState[blenderId] = -1;
        blenderItem[blenderId] = emptyItem;
        blenderFlavor[blenderId] = -1;
    }

    private static int setDrinkLevel(int upgradeLevel) {
        drinkLevel = upgradeLevel;
        drinksLeft = 0;
        drinkRefillPending = false;
        return 0;
    }

    private static int clearTrash() {
        trashTime = 0;
        trashItem = emptyItem;
        return 0;
    }

    private static boolean hasStoredItem() {
        boolean usable = false;
        if (storedItem != emptyItem) {
            usable = true;
        }
        return usable;
    }

    private static int countCustomers() {
        int count = 0;
        for (int effect = 0; effect < 4; effect++) {
            if (customerState[effect] != 0) {
                count++;
            }
        }
        return count;
    }

    private static int customerPatience(int seatIndex, int time) {
        // While the tutorial runs and tutorialStep is at most 21, patience stays full no
        // matter how long the customer has waited.
        if (tutorialActive && tutorialStep <= 21) {
            return 255;
        }
        int patience;
        // falls from 255 to 0 between the customer's start time and its timer
        if ((patience = 255 - (time - customerStartTime[seatIndex] << 8) / (customerTimer[seatIndex] - customerStartTime[seatIndex])) < 0) {
            patience = 0;
        }
        if (patience > 255) {
            patience = 255;
        }
        return patience;
    }

    private static void clearCustomer(int seatIndex) {
        customerType[seatIndex] = -1;
        customerState[seatIndex] = 0;
        customerOrderTime[seatIndex] = 0;
        customerTimer[seatIndex] = 0;
        customerOrder[seatIndex] = emptyItem;
        customerPayment[seatIndex] = 0;
    }

    private static void shiftCustomerTimes(int seatIndex, int multiplier) {
        // Customers whose customerState is 4 or more are left unchanged.
        if (customerState[seatIndex] >= 4) {
            return;
        }
        // customerData holds eight shorts per customer type, indexed by customerType << 3. Entry 2 times 1000
        // is the unit of time shifted. Example: entry 2 with multiplier 1 moves both times by
        // 2000, and the end is capped at 10000 past gameTime.
        int shift = 1000 * customerData[(customerType[seatIndex] << 3) + 2] * multiplier;
        customerStartTime[seatIndex] += shift;
        // The start time is never allowed to lie in the future, so the fade cannot run backwards.
        if (customerStartTime[seatIndex] > gameTime) {
            customerStartTime[seatIndex] = gameTime;
        }
        customerTimer[seatIndex] += shift;
        int maxRemaining = 5 * (1000 * customerData[(customerType[seatIndex] << 3) + 2]);
        if (customerTimer[seatIndex] - gameTime > maxRemaining) {
            customerTimer[seatIndex] = gameTime + maxRemaining;
        }
    }

    private static void initGame() {
        for (int i = 0; i < 18; i++) {
            clearSlot(i);
        }
        for (int i = 0; i < 50; i++) {
            clearItem(i);
        }
        for (int i = 0; i < 3; i++) {
            clearFryer(i);
        }
        for (int i = 0; i < 3; i++) {
            clearGrill(i);
        }
        for (int i = 0; i < 4; i++) {
            clearCustomer(i);
        }
        for (int i = 0; i < 2; i++) {
            unlockedExtras[i] = -1;
            clearBlender(i);
        }
        speedLevel = 0;
        drinkLevel = -1;
        // Every pool is cleared first, and clearTrash returns 0, so this always takes slot 0
        // with type 5 and cell 0. beginSlotMove then sets targetNode to 5.
        int slot = allocSlot(5, clearTrash());
        activeSlot = slot;
        heldItem = emptyItem;
        playerFrame = 180;
        lastInputTime = 0;
        animNextTime = gameTime + 5000;
        playerMoving = false;
        // playerMoving is cleared just above, so activeIndex() inside beginSlotMove returns this slot
        // rather than noSlot, and previousSlot starts equal to activeSlot.
        beginSlotMove(slot);
        playerNode = targetNode;
        // The same divisor reduces to 26, so each layoutData value is scaled by 2^18 / 26. A value
        // of 13 becomes 131072. layoutData holds two shorts per sprite index: the first feeds
        // playerX and the second feeds playerY.
        playerX = layoutData[targetNode << 1] * 262144 / (((screenHeight - 31 >> 1) + 80 - ((screenHeight - 31 >> 1) - 50)) / 5);
        playerY = layoutData[(targetNode << 1) + 1] * 262144 / (((screenHeight - 31 >> 1) + 80 - ((screenHeight - 31 >> 1) - 50)) / 5);
        carryingDrink = false;
        idleAnimIndex = 0;
        speedLevel = 0;
        addStarterStation(1, 0);
        addStarterStation(2, 0);
        cash = 0;
    }

    private static void beginSlotMove(int slot) {
        // This must run before playerMoving is set true below; otherwise activeIndex() would return
        // noSlot instead of the slot being left.
        previousSlot = activeIndex();
        activeSlot = slot;
        lastInputTime = gameTime;
        idleAnimIndex = 0;
        playerMoving = true;
        int type = stationTypes[slot];
        int cell = stationIndices[slot];
        // Types 7 and any type not listed leave targetNode as it was. Type 8 stops the move
        // animation instead.
        switch (type) {
            case 0:
                targetNode = cell + 11;
                return;
            case 1:
                if (cell == 0) {
                    targetNode = 2;
                    return;
                }
                if (cell == 1) {
                    targetNode = 1;
                    return;
                }
                targetNode = 3;
                return;
            case 2:
                if (cell == 0) {
                    targetNode = 9;
                    return;
                }
                if (cell == 1) {
                    targetNode = 10;
                    return;
                }
                targetNode = 8;
                return;
            case 3:
                {
                    int offset = 0;
                    if (cell == 0) {
                        offset = 1;
                    }
                    targetNode = 7 - offset;
                    return;
                }
            case 4:
                targetNode = 4;
                return;
            case 5:
                targetNode = 5;
                return;
            case 6:
                targetNode = 0;
                return;
            case 8:
                playerMoving = false;
                return;
            default:
                return;
        }
    }

    private static void clearMessageIfDue() {
        // messageEndTime acts as a close deadline in clock time, and -1 disables it. messageId
        // holds the popup type, with -1 meaning none.
        if (messageEndTime >= 0 && gameTime >= messageEndTime) {
            messageId = -1;
        }
    }

    private static void showMessage(int value, int popupType) {
        // A deadline of -1 keeps clearMessageIfDue from ever closing this popup until a deadline is
        // set.
        messageEndTime = -1;
        messageId = popupType;
        int bottom = screenHeight - 1 - getFontHeight(1024);
        int top = screenHeight >> 3;
        int left = (screenWidth >> 5 << 1) + 23 + (screenWidth >> 5);
        int right = screenWidth - (screenWidth >> 5);
        int textStyle = 11;
        String message = "";
        int introSound;
        int resultSound;
        // Levels come in groups of twelve, and each group picks its own pair of sounds. For
        // example, 13 to 24 uses 10 and 6.
        if (level > 36) {
            introSound = 8;
            resultSound = 4;
        } else if (level > 24) {
            introSound = 9;
            resultSound = 5;
        } else if (level > 12) {
            introSound = 10;
            resultSound = 6;
        } else {
            introSound = 7;
            resultSound = 3;
        }
        if (popupType == 0) {
            // The label tables are 48 entries each: names start at 169, titles at 217 and 265.
            // level must therefore stay within 1 to 48 to remain inside those ranges.
            String valueText = substituteArgument(texts[315], new StringBuffer().append(value).toString(), 1);
            String levelName = texts[169 + level - 1];
            textStyle = 15;
            message = substituteArgument(substituteArgument(texts[42], valueText, 1), levelName, 2);
            left = 0;
            right = screenWidth;
            if (level > 36) {
                top = 100;
                bottom = screenHeight - 1 - getFontHeight(1024);
            } else if (level > 24) {
                top = 93;
                bottom = screenHeight - 1 - getFontHeight(1024);
            } else if (level > 12) {
                top = 68;
                bottom = screenHeight - 1 - getFontHeight(1024);
            } else {
                top = 77;
                bottom = screenHeight - 1 - getFontHeight(1024);
            }
            playSound(introSound, 1);
        } else if (popupType == 1) {
            // The total is earnedTips plus earnedBase minus wastedMoney minus lostMoney. It fills placeholder 5 of
            // texts[39], and the six values go in the order shown.
            int total = earnedTips + earnedBase - wastedMoney - lostMoney;
            String title = texts[217 + level - 1];
            String stats = substituteArgument(texts[39], new StringBuffer().append(lostMoney).toString(), 1);
            stats = substituteArgument(stats, new StringBuffer().append(earnedBase).toString(), 2);
            stats = substituteArgument(stats, new StringBuffer().append(wastedMoney).toString(), 3);
            stats = substituteArgument(stats, new StringBuffer().append(earnedTips).toString(), 4);
            stats = substituteArgument(stats, new StringBuffer().append(total).toString(), 5);
            stats = substituteArgument(stats, new StringBuffer().append(score).toString(), 6);
            message = substituteArgument(substituteArgument(texts[40], title, 1), stats, 2);
            playSound(resultSound, 1);
        } else if (popupType == 2) {
            String title = texts[265 + level - 1];
            int total = earnedTips + earnedBase - wastedMoney - lostMoney;
            String stats = substituteArgument(texts[39], new StringBuffer().append(lostMoney).toString(), 1);
            stats = substituteArgument(stats, new StringBuffer().append(earnedBase).toString(), 2);
            stats = substituteArgument(stats, new StringBuffer().append(wastedMoney).toString(), 3);
            stats = substituteArgument(stats, new StringBuffer().append(earnedTips).toString(), 4);
            stats = substituteArgument(stats, new StringBuffer().append(total).toString(), 5);
            stats = substituteArgument(stats, new StringBuffer().append(score).toString(), 6);
            message = substituteArgument(substituteArgument(texts[40], title, 1), stats, 2);
            playSound(resultSound, 1);
        } else if (popupType == 3) {
            message = texts[313];
        } else if (popupType == 4) {
            message = texts[314];
        }
        drawTextBox(0, message, left, top, right - left, bottom - top, screenWidth >> 5, screenHeight >> 5, textStyle, true);
    }

    private static void drawBackground() {
        graphics.setColor(15463419);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(11587578);
        // ruled notebook lines
        for (int y = boardY + (screenHeight >> 5) - 2; y < screenHeight - 1 - getFontHeight(1024); y += getFontHeight(0)) {
            graphics.drawLine(0, y, screenWidth, y);
        }
        graphics.setColor(16761024);
        graphics.drawLine((screenWidth >> 5) + 23 + (screenWidth >> 5), 0, (screenWidth >> 5) + 23 + (screenWidth >> 5), screenHeight);
        getFontHeight(0);
        // Frame 129 is repeated upward every 40 pixels from the bottom and stops once y is 40 or
        // less.
        for (int y = screenHeight - 1 - getFontHeight(1024); y > 40; y -= 40) {
            drawFrame(129, 0, y, 36, 0);
        }
        drawFrame(130, (screenWidth + (screenWidth >> 5)) / 2, 2 + (screenHeight >> 4), 3, 0);
    }

    private static void queueEvent(int slot, int event) {
        // At most 20 events are held, and further ones are dropped without notice. actionCount is
        // the count of queued events.
        if (actionCount >= 20) {
            return;
        }
        actionQueue[actionCount] = slot;
        actionParams[actionCount] = event;
        actionCount++;
    }

    private static int findLastPickup() {
        // The queue is scanned newest first, so the most recent matching event wins.
        for (int index = actionCount - 1; index >= 0; index--) {
            int slot = actionQueue[index];
            switch (stationTypes[slot]) {
                case 1:
                case 2:
                case 3:
                    if (actionParams[index] == -3) {
                        return index;
                    }
                    break;
                case 7:
                    if (actionParams[index] == -3) {
                        return index;
                    }
                    break;
                default:
                    break;
            }
        }
        return -1;
    }

    private static int findLastDrop() {
        for (int index = actionCount - 1; index >= 0; index--) {
            int slot = actionQueue[index];
            switch (stationTypes[slot]) {
                case 0:
                    if (actionParams[index] == -4) {
                        return index;
                    }
                    break;
                // Type 5 has no break, so any event other than -4 falls through to the type 2/3
                // test. It therefore also matches -5 and any non-negative event.
                case 5:
                    if (actionParams[index] == -4) {
                        return index;
                    }
                case 2:
                case 3:
                    if (actionParams[index] == -4 || actionParams[index] == -5 || actionParams[index] >= 0) {
                        return index;
                    }
                    break;
                case 7:
                    if (actionParams[index] != -4 && actionParams[index] != -5) {
                        break;
                    }
                    return index;
                default:
                    break;
            }
        }
        return -1;
    }

    private static boolean predictCarryingDrink() {
        boolean blocked = carryingDrink;
        // Events are replayed in queue order, starting from carryingDrink. A type 4 slot with -7
        // sets the flag, and a later -6 on a type 0 or type 5 slot clears it again.
        for (int index = 0; index < actionCount; index++) {
            int slot = actionQueue[index];
            if (stationTypes[slot] == 4 && actionParams[index] == -7) {
                blocked = true;
            }
            if (blocked && stationTypes[slot] == 0 && actionParams[index] == -6) {
                blocked = false;
            }
            if (blocked && stationTypes[slot] == 5 && actionParams[index] == -6) {
                blocked = false;
            }
        }
        return blocked;
    }

    private static int predictDrinksLeft() {
        // Each queued -7 on a type 4 slot uses up one move. The result goes negative if more are
        // queued than drinksLeft allows.
        int remaining = drinksLeft;
        for (int index = 0; index < actionCount; index++) {
            if (stationTypes[actionQueue[index]] == 4 && actionParams[index] == -7) {
                remaining--;
            }
        }
        return remaining;
    }

    private static boolean predictStorageFull() {
        boolean active = false;
        if (storedItem != emptyItem) {
            active = true;
        }
        boolean state = active;
        // Only type 7 slots count. The last of their -3, -4 or -5 events decides the result, and
        // with none queued the result is whether storedItem is set.
        for (int index = 0; index < actionCount; index++) {
            if (stationTypes[actionQueue[index]] == 7) {
                if (actionParams[index] == -3) {
                    state = false;
                } else if (actionParams[index] == -4 || actionParams[index] == -5) {
                    state = true;
                }
            }
        }
        return state;
    }

    private static boolean containsEvent(int slot) {
        for (int index = 0; index < actionCount; index++) {
            if (actionQueue[index] == slot) {
                return true;
            }
        }
        return false;
    }

	// Switches to the given stage: frees the previous stage's resource groups and
	// selects the resource ids used by the new stage.
	private static void setStage(int stage) {
		boolean changed = false;
		if (chapter != stage) {
			changed = true;
			lastTickTime = tickCount;
			// A negative stage means none is loaded yet, so there are no groups to free.
			if (chapter >= 0) {
				unloadGroup(3);
				unloadGroup(6);
				unloadGroup(4);
				unloadGroup(5);
				// Runs after all four unloads and before the new group loads, so the freed memory
				// is available to it.
				System.gc();
			}
		}

		// Stored even for unknown stages, which keep the old ids and load nothing.
		chapter = stage;
		switch (stage) {
			case 0:
				freezeBaseFrame = 330;
				grillRowFrame = 331;
				drinkBaseFrame = 332;
				sidePanelFrame = 333;
				storagePanelFrame = 334;
				fryerRowFrame = 336;
				floorTileFrame = 335;
				cursorCornerFrame = 339;
				fryerStandFrame = 337;
				// Re-entering the current stage only resets the ids, and its group stays loaded.
				if (changed) {
					loadGroup(3);
				}

				return;
			case 1:
				freezeBaseFrame = 386;
				grillRowFrame = 387;
				drinkBaseFrame = 388;
				sidePanelFrame = 389;
				storagePanelFrame = 390;
				fryerRowFrame = 392;
				floorTileFrame = 391;
				cursorCornerFrame = 398;
				fryerStandFrame = 402;
				if (changed) {
					loadGroup(6);
				}

				return;
			case 2:
				freezeBaseFrame = 368;
				grillRowFrame = 369;
				drinkBaseFrame = 370;
				sidePanelFrame = 371;
				storagePanelFrame = 372;
				fryerRowFrame = 374;
				floorTileFrame = 373;
				cursorCornerFrame = 380;
				fryerStandFrame = 384;
				if (changed) {
					loadGroup(5);
				}

				return;
			case 3:
				freezeBaseFrame = 351;
				grillRowFrame = 352;
				drinkBaseFrame = 353;
				sidePanelFrame = 354;
				storagePanelFrame = 355;
				fryerRowFrame = 357;
				floorTileFrame = 356;
				cursorCornerFrame = 362;
				fryerStandFrame = 366;
				if (changed) {
					loadGroup(4);
				}
				break;
			default:
				return;
		}

	}

	private static int getSlotCursorColumn(int slot) {
		// Returns -1 for empty, type 8, type 9 and unknown types. Types 1 and 2 map cell 0 to 2,
		// cell 1 to 1, and any other cell to 3.
		switch (stationTypes[slot]) {
			case -1:
			case 8:
			case 9:
				return -1;
			case 0:
				return 0;
			case 1:
				if (stationIndices[slot] == 0) {
					return 2;
				} else if (stationIndices[slot] == 1) {
					return 1;
				}

				return 3;
			case 2:
				if (stationIndices[slot] == 0) {
					return 2;
				} else if (stationIndices[slot] == 1) {
					return 1;
				}

				return 3;
			case 3:
			case 4:
			case 5:
				return 4;
			case 6:
				return 0;
			case 7:
				return 2;
			default:
				return -1;
		}
	}

	private static int getSlotCursorRow(int slot) {
		switch (stationTypes[slot]) {
			case -1:
			case 8:
			case 9:
				return -1;
			case 0:
				// Counts columns from the right: cell 0 gives column 4, cell 3 gives column 1.
				return 5 - stationIndices[slot] - 1;
			case 1:
				return 0;
			case 2:
				return 4;
			case 3:
				return 2 + stationIndices[slot];
			case 4:
				return 0;
			case 5:
				return 1;
			case 6:
				return 0;
			case 7:
				return 2;
			default:
				return -1;
		}
	}

    // Draws the main play screen; the layout depends on the current theme (chapter 0..3).
    private static void drawMainScreen() {
        // Day clock position for themes 1 to 3; theme 0 replaces it below because its wall sits
        // further right.
        int compassX = (screenWidth >> 1) + 75 + 46 - 40 - 4;
        if (chapter == 0) {
            graphics.setColor(8764612);
            // The bottom 31 pixels are kept out of every background fill. (screenHeight - 31) >> 1
            // minus 35 is the horizon line; for screenHeight 320 that is 144 - 35 = 109.
            graphics.fillRect(0, 0, screenWidth, screenHeight - 31);
            compassX = (screenWidth >> 1) + 88 - 40 - 2;
        } else if (chapter != 1) {
            if (chapter == 2) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, ((screenHeight - 31) >> 1) - 35);
                for (int x = 0; x < screenWidth; x += 26) {
                    drawFrame(377, x, ((screenHeight - 31) >> 1) - 35 - 25 - 20 - 18, 36, 0);
                }
                // Four copies of one frame share a single point, each anchored to a different
                // corner (40, 24, 36, 20), so together they surround that point.
                drawFrame(379, screenWidth >> 1, ((screenHeight - 31) >> 1) - 35 - 25 - 20, 40, 0);
                drawFrame(379, screenWidth >> 1, ((screenHeight - 31) >> 1) - 35 - 25 - 20, 24, 5);
                drawFrame(379, screenWidth >> 1, ((screenHeight - 31) >> 1) - 35 - 25 - 20, 36, 4);
                drawFrame(379, screenWidth >> 1, ((screenHeight - 31) >> 1) - 35 - 25 - 20, 20, 2);
                drawFrame(378, screenWidth >> 1, ((screenHeight - 31) >> 1) - 35 - 25 - 20, 33, 0);
            } else {
                drawVerticalGradient(0, 0, screenWidth, ((screenHeight - 31) >> 1) - 35, 0, 262325, 24);
                int startX;
                // span is startX rounded up to a multiple of 84, so tileX is at or left of 0 and
                // the 84-pixel tiling still passes through startX. For startX 30, span is 84,
                // tileX is -54, and the second tile lands on 30.
                int span = ((startX = (screenWidth >> 1) - 90 - 10) + 84 - 1) / 84 * 84;
                int tileX;
                for (int x = tileX = startX - span; x < screenWidth; x += 84) {
                    drawFrame(360, x, ((screenHeight - 31) >> 1) - 35 - 4, 36, 0);
                }
                // The second layer starts 24 pixels left of the first so the two rows of tiles do
                // not line up.
                tileX -= 4;
                tileX -= 20;
                for (int x = tileX; x < screenWidth; x += 84) {
                    drawFrame(361, x, ((screenHeight - 31) >> 1) - 35 - 44, 36, 0);
                }
            }
        } else {
            drawVerticalGradient(0, 0, screenWidth, ((screenHeight - 31) >> 1) - 35 - 49 + 3, 6086635, 13301240, 8);
            int cloudY = ((screenHeight - 31) >> 1) - 35 - 49 - 8;
            int wrapWidth = 579;
            // The wrap width is at least 61 pixels wider than the screen, so a cloud that leaves
            // the right edge is off screen before it comes back in on the left.
            if (579 < screenWidth + 61) {
                wrapWidth = screenWidth + 61;
            }
            // Clouds move one pixel per 240 gameTime units. wrapWidth * (gameTime % period) stays within
            // int range only while wrapWidth is below about 2991.
            int period = wrapWidth * 240;
            int cloudX = wrapWidth * (gameTime % period) / period;
            drawFrame(397, cloudX % wrapWidth, cloudY, 40, 0);
            // The 61, 122, 91 and 122 steps add up to 396, so all five clouds fit inside the
            // minimum 579 wrap.
            cloudX += 61;
            drawFrame(397, cloudX % wrapWidth, cloudY + 2, 40, 0);
            cloudX += 122;
            drawFrame(397, cloudX % wrapWidth, cloudY, 40, 0);
            cloudX += 91;
            drawFrame(397, cloudX % wrapWidth, cloudY - 2, 40, 0);
            cloudX += 122;
            drawFrame(397, cloudX % wrapWidth, cloudY, 40, 0);
        }
        int rowX = (screenWidth >> 1) - 56 - 5;
        // Each tile row moves 7 pixels right as it goes down (5 in theme 3), which draws a slanted
        // edge.
        int rowShift = 7;
        int tileWidth = getFrameWidth(floorTileFrame);
        int tileHeight = getFrameHeight(floorTileFrame);
        if (chapter == 3) {
            rowShift = 5;
        }
        if (chapter == 1) {
            rowX = (screenWidth >> 1) - 134 + 4 + tileWidth;
        }
        int rowY;
        // Downward pass: tiles are anchored TOP|RIGHT (24) and filled leftward from the slanted
        // edge to x = 0.
        for (rowY = ((screenHeight - 31) >> 1) - 35; rowY < screenHeight - 31; rowY += tileHeight) {
            for (int x = rowX; x >= 0; x -= tileWidth) {
                drawFrame(floorTileFrame, x, rowY, 24, 0);
            }
            rowX += rowShift;
        }
        // Takes back the last shift so the upward pass starts from the edge of the lowest row
        // drawn.
        int backX = rowX - rowShift;
        int topY = ((screenHeight - 31) >> 1) - 35 + getFrameHeight(floorTileFrame);
        // Upward pass: rowY now sits one row past the bottom, and tiles anchored BOTTOM|LEFT (36)
        // cover the same rows in reverse order, filled rightward. The pass stops when the next
        // tile's top would rise above the horizon.
        for (; rowY >= topY; rowY -= tileHeight) {
            for (int x = backX; x < screenWidth; x += tileWidth) {
                drawFrame(floorTileFrame, x, rowY, 36, 0);
            }
            backX -= rowShift;
        }
        drawFrame(fryerRowFrame, (screenWidth >> 1) - 56, ((screenHeight - 31) >> 1) - 35, 20, 0);
        drawSelector(true, false);
        drawSelector(true, true);
        if (chapter == 0) {
            // Gradient to the right of the wall line at centre + 88, matching the sky colour drawn
            // above.
            drawHorizontalGradient((screenWidth >> 1) + 88 + 6, 0, screenWidth - ((screenWidth >> 1) + 88), ((screenHeight - 31) >> 1) - 44 + 103, 8764612, 7973553, 8);
            graphics.setColor(7908018);
            graphics.drawLine((screenWidth >> 1) + 88, 0, (screenWidth >> 1) + 88, ((screenHeight - 31) >> 1) - 35);
            int baseY = ((screenHeight - 31) >> 1) - 35;
            for (int x = (screenWidth >> 1) + 88; x >= 0; x -= 38) {
                drawFrame(345, x, baseY, 40, 0);
            }
            drawFrame(344, (screenWidth >> 1) - 134, ((screenHeight - 31) >> 1) - 90, 20, 0);
            int stepX = (screenWidth >> 1) - 134 + 2;
            // Each 23-pixel step down moves 6 pixels right, which draws a diagonal stair. Theme 1
            // repeats this below.
            for (int y = ((screenHeight - 31) >> 1) - 35; y < ((screenHeight - 31) >> 1) - 44 + 103 + 50; y += 23) {
                drawFrame(343, stepX, y, 20, 0);
                stepX += 6;
            }
            drawFrame(347, (screenWidth >> 1) - 90, ((screenHeight - 31) >> 1) - 78, 36, 0);
            drawFrame(349, (screenWidth >> 1) - 56 + 24, (((screenHeight - 31) >> 1) - 78) / 2, 6, 0);
            drawFrame(349, (screenWidth >> 1) - 56 + 61, (((screenHeight - 31) >> 1) - 78) / 2 + 4, 6, 0);
            drawFrame(350, (screenWidth >> 1) + 75 + 42 - 27, ((screenHeight - 31) >> 1) - 44 + 25 - 64, 20, 0);
            drawFrame(348, (screenWidth >> 1) - 134 + 20, ((screenHeight - 31) >> 1) - 90 - 5, 33, 0);
        } else if (chapter == 1) {
            int baseY = ((screenHeight - 31) >> 1) - 35;
            drawFrame(394, (screenWidth >> 1) - 134, ((screenHeight - 31) >> 1) - 35, 36, 0);
            for (int x = (screenWidth >> 1) - 134 + 41; x < screenWidth; x += 35) {
                drawFrame(395, x, baseY, 36, 0);
            }
            for (int x = (screenWidth >> 1) - 134; x >= 0; x -= 41) {
                drawFrame(396, x, baseY, 40, 0);
            }
            int stepX = (screenWidth >> 1) - 134 + 2;
            for (int y = ((screenHeight - 31) >> 1) - 35; y < ((screenHeight - 31) >> 1) - 44 + 103 + 50; y += 23) {
                drawFrame(393, stepX, y, 20, 0);
                stepX += 6;
            }
        } else if (chapter == 2) {
            drawFrame(375, (screenWidth >> 1) - 90 - 4, ((screenHeight - 31) >> 1) - 35 + 4, 36, 0);
            for (int x = (screenWidth >> 1) - 90 - 4 + 25; x < screenWidth; x += 40) {
                drawFrame(376, x, ((screenHeight - 31) >> 1) - 35 + 4, 36, 0);
            }
        } else {
            drawFrame(358, (screenWidth >> 1) - 90 - 10, ((screenHeight - 31) >> 1) - 35 + 4, 36, 0);
            for (int x = (screenWidth >> 1) - 90 - 10 + 17; x < screenWidth; x += 11) {
                drawFrame(359, x, ((screenHeight - 31) >> 1) - 35 + 4, 36, 0);
            }
        }
        drawFrame(drinkBaseFrame, (screenWidth >> 1) + 63, ((screenHeight - 31) >> 1) - 44, 20, 0);
        int drinkSlot;
        // The drink station is drawn only if it exists and is not free.
        if ((drinkSlot = findSlot(4, 0)) != noSlot && !isFreeSlot(drinkSlot)) {
            int drinkIcon;
            drawFrame(drinkIcon = getStationInfo(4, isAssignedSlot(drinkSlot) ? stationValues[drinkSlot] : drinkLevel, 4), (screenWidth >> 1) + 66, ((screenHeight - 31) >> 1) - 78 + 18, 20, 0);
            if (drinkRefillPending) {
                // Progress is in 1/256 units: (gameTime - start) << 8 over (end - start). Minus binds
                // tighter than <<. For start 1000, end 3000 and gameTime 2000 the result is 128. end
                // must differ from start.
                drawProgressBar((screenWidth >> 1) + 66 - 1, ((screenHeight - 31) >> 1) - 78 + 18 - 5, (gameTime - drinkRefillStart << 8) / (drinkRefillTime - drinkRefillStart));
            }
            if (drinkSlot == findCursorSlot()) {
                // Badge frames run from 8 to 19; 12 or more means no badge.
                if (animFrame < 12) {
                    drawFrame(8 + animFrame, (screenWidth >> 1) + 66 + 3, ((screenHeight - 31) >> 1) - 78 + 18 + 2, 3, 0);
                }
                if (shiftedAnimFrame < 12) {
                    drawFrame(8 + shiftedAnimFrame, (screenWidth >> 1) + 66 + 21, ((screenHeight - 31) >> 1) - 78 + 18 + 14, 3, 0);
                }
                drawFocusBox();
            }
            if (drinksLeft > 0) {
                int elapsed;
                // For the first 1000 after drinkRefillTime only the banner shows. Hearts then fly in one
                // per 300 until 2200, when the full drinksLeft hearts are drawn in place. In the
                // flying phase count is at most 1 + 1199 / 300 = 4.
                if ((elapsed = gameTime - drinkRefillTime) >= 2200) {
                    int heartX = (screenWidth >> 1) + 63 + 15;
                    int heartY = ((screenHeight - 31) >> 1) - 44 + 4;
                    for (int n = 0; n < drinksLeft; n++) {
                        drawFrame(116, heartX, heartY, 20, 0);
                        // Hearts go in pairs. After an even index x moves 15 pixels left. After an
                        // odd index x resets 4 pixels right of the first column and y moves down
                        // 8, so each row is offset from the one above.
                        if ((n & 1) == 0) {
                            heartX -= 15;
                        } else {
                            heartX = (screenWidth >> 1) + 63 + 15 + 4;
                            heartY += 8;
                        }
                    }
                } else {
                    drawFrame(83 + drinkLevel, (screenWidth >> 1) + 66 + getFrameWidth(drinkIcon), ((screenHeight - 31) >> 1) - 78 + 18 + 5, 24, 0);
                    if (elapsed > 1000) {
                        elapsed -= 1000;
                        int count = 1 + elapsed / 300;
                        int fromX = (screenWidth >> 1) + 63 + 7;
                        int fromY = ((screenHeight - 31) >> 1) - 44 + 4 - 4;
                        int heartX = (screenWidth >> 1) + 63 + 15;
                        int heartY = ((screenHeight - 31) >> 1) - 44 + 4;
                        for (int n = 0; n < count; n++) {
                            // the last heart is still flying into place
                            if (n == count - 1) {
                                elapsed %= 300;
                                // Linear move from (fromX, fromY) to the heart's target over 300;
                                // halfway, at elapsed 150, it is at the midpoint.
                                heartX = fromX + (heartX - fromX) * elapsed / 300;
                                heartY = fromY + (heartY - fromY) * elapsed / 300;
                            }
                            drawFrame(116, heartX, heartY, 20, 0);
                            if ((n & 1) == 0) {
                                heartX -= 15;
                            } else {
                                heartX = (screenWidth >> 1) + 63 + 15 + 4;
                                heartY += 8;
                            }
                        }
                    }
                }
            }
            if (containsEvent(drinkSlot)) {
                drawFrame(118, (screenWidth >> 1) + 66 + 12 + 2, ((screenHeight - 31) >> 1) - 78 + 18 + 11 - 4, 3, 0);
            }
            if (drinkSlot == findCursorSlot()) {
                drawSecondaryArrows();
            }
        }
        if (chapter == 2) {
            drawFrame(90, (screenWidth >> 1) + 63 + getFrameWidth(drinkBaseFrame) + 1, ((screenHeight - 31) >> 1) - 44 + getFrameHeight(drinkBaseFrame), 40, 0);
            drawFrame(sidePanelFrame, (screenWidth >> 1) + 75 - 6, ((screenHeight - 31) >> 1) - 1, 20, 0);
        } else if (chapter == 3) {
            drawFrame(90, (screenWidth >> 1) + 63 + getFrameWidth(drinkBaseFrame) - 2, ((screenHeight - 31) >> 1) - 44 + getFrameHeight(drinkBaseFrame), 40, 0);
            drawFrame(sidePanelFrame, (screenWidth >> 1) + 75 - 7, ((screenHeight - 31) >> 1) - 1, 20, 0);
        } else {
            drawFrame(90, (screenWidth >> 1) + 63 + getFrameWidth(drinkBaseFrame), ((screenHeight - 31) >> 1) - 44 + getFrameHeight(drinkBaseFrame), 40, 0);
            drawFrame(sidePanelFrame, (screenWidth >> 1) + 75, ((screenHeight - 31) >> 1) - 1, 20, 0);
        }
        // Pass one draws only slot icons and timers. Pass two below adds badges, items and arrows,
        // so no icon from a later slot can cover another slot's overlay.
        for (int slot = 0; slot < 3; slot++) {
            int slotId;
            if ((slotId = findSlot(1, slot)) != noSlot && !isFreeSlot(slotId)) {
                int value = isAssignedSlot(slotId) ? stationValues[slotId] : fryerState[slot];
                int slotX = (screenWidth >> 1) - 56;
                int slotY = ((screenHeight - 31) >> 1) - 78;
                int baseY = ((screenHeight - 31) >> 1) - 78 + 71;
                // Slot 1 is leftmost, slot 0 is 39 pixels right of it, and slot 2 is 78 pixels
                // right.
                if (slot == 0) {
                    slotX += 39;
                } else if (slot == 2) {
                    slotX += 78;
                }
                int slotIcon = getStationInfo(1, value, 4);
                drawFrame(fryerStandFrame, slotX + 1, baseY - 12, 36, 0);
                drawFrame(fryerStandFrame + 1, slotX + 10, baseY, 36, 0);
                drawFrame(slotIcon, slotX, baseY, 36, 0);
                if (isFryerBusy(slot)) {
                    // Same 1/256 progress as the drink refill bar; fryerDoneTime[slot] must differ from
                    // fryerStartTime[slot].
                    drawProgressBar(slotX + 6, slotY + 7, (gameTime - fryerStartTime[slot] << 8) / (fryerDoneTime[slot] - fryerStartTime[slot]));
                }
            }
        }
        for (int slot = 0; slot < 3; slot++) {
            int slotId;
            if ((slotId = findSlot(1, slot)) != noSlot && !isFreeSlot(slotId)) {
                int slotX = (screenWidth >> 1) - 56;
                int slotY = ((screenHeight - 31) >> 1) - 78;
                if (slot == 0) {
                    slotX += 39;
                } else if (slot == 2) {
                    slotX += 78;
                }
                if (slotId == findCursorSlot()) {
                    if (animFrame < 12) {
                        drawFrame(8 + animFrame, slotX + 4, slotY + 8, 3, 0);
                    }
                    if (shiftedAnimFrame < 12) {
                        drawFrame(8 + shiftedAnimFrame, slotX + 37, slotY + 35, 3, 0);
                    }
                    drawFocusBox();
                }
                if (fryerItem[slot] != emptyItem) {
                    // For 500 after the deadline the item slides from offset (-2, -8) to (0, 0).
                    // At 250 it is at (-1, -4).
                    if (gameTime >= fryerDoneTime[slot] && gameTime < fryerDoneTime[slot] + 500) {
                        int offsetY = -8 + 8 * (gameTime - fryerDoneTime[slot]) / 500;
                        int offsetX = -2 + 2 * (gameTime - fryerDoneTime[slot]) / 500;
                        drawItemIcon(fryerItem[slot], slotX + 22 + offsetX, slotY + 50 + offsetY, false, -1, false);
                        drawFrame(74 + fryerState[slot], slotX + 4, slotY + 15, 20, 0);
                    } else {
                        drawItemIcon(fryerItem[slot], slotX + 22, slotY + 50, false, -1, false);
                    }
                }
                if (containsEvent(slotId)) {
                    drawFrame(118, slotX + 18 + 2 + 1, slotY + 35 - 4, 3, 0);
                }
                if (slotId == findCursorSlot()) {
                    drawSecondaryArrows();
                }
            }
        }
        if (chapter == 2) {
            drawFrame(freezeBaseFrame, (screenWidth >> 1) - 90 + 4, ((screenHeight - 31) >> 1) - 44, 20, 0);
        } else {
            drawFrame(freezeBaseFrame, (screenWidth >> 1) - 90, ((screenHeight - 31) >> 1) - 44, 20, 0);
        }
        int bonusSlot;
        if ((bonusSlot = findSlot(6, 0)) != noSlot && !isFreeSlot(bonusSlot)) {
            if (bonusSlot == findCursorSlot()) {
                drawFocusBox();
            }
            drawFrame(91, (screenWidth >> 1) - 86, ((screenHeight - 31) >> 1) - 78 + 14, 20, 0);
            if (freezeActive) {
                // Four frames, 92 to 95, each shown for 200 out of an 800 cycle.
                drawFrame(92 + gameTime % 800 / 200, (screenWidth >> 1) - 86 + 6, ((screenHeight - 31) >> 1) - 78 + 14 + 12, 20, 0);
            }
            if (containsEvent(bonusSlot)) {
                drawFrame(118, (screenWidth >> 1) - 86 + 12 + 2, ((screenHeight - 31) >> 1) - 78 + 14 + 14 - 4, 3, 0);
            }
            if (bonusSlot == findCursorSlot()) {
                if (animFrame < 12) {
                    drawFrame(8 + animFrame, (screenWidth >> 1) - 86 + 3, ((screenHeight - 31) >> 1) - 78 + 14 + 7, 3, 0);
                }
                if (shiftedAnimFrame < 12) {
                    drawFrame(8 + shiftedAnimFrame, (screenWidth >> 1) - 86 + 21, ((screenHeight - 31) >> 1) - 78 + 14 + 24, 3, 0);
                }
            }
        }
        boolean npcInFront = false;
        int playerDrawX;
        // playerX and playerY are fixed point with 18 fraction bits, scaled by the cell size. The
        // cell size simplifies to 130 / 5 = 26 pixels for any screen height. The flag is set when
        // the player overlaps the storage panel horizontally and its foot (y + 69) is above the
        // panel's vertical middle. The panel is then drawn after the player so it covers it.
        if ((playerDrawX = (screenWidth >> 1) + (playerX * ((((screenHeight - 31) >> 1) + 80 - (((screenHeight - 31) >> 1) - 50)) / 5) >> 18)) + 23 >= (screenWidth >> 1) - 1
                && playerDrawX < (screenWidth >> 1) - 1 + getFrameWidth(storagePanelFrame) && ((screenHeight - 31) >> 1)
                + (playerY * ((((screenHeight - 31) >> 1) + 80 - (((screenHeight - 31) >> 1) - 50)) / 5) >> 18) + 69 < ((screenHeight - 31) >> 1) + 2 + (getFrameHeight(storagePanelFrame) >> 1)) {
            npcInFront = true;
        }
        boolean stageOnTop = false;
        // With targetNode 5 (the trash) and no animation running, the trash overlay and the blender
        // row are drawn after the player instead of before it.
        if (targetNode == 5 && !playerMoving) {
            stageOnTop = true;
        }
        if (!stageOnTop) {
            drawTrash();
            drawBlenders();
        }
        if (!npcInFront) {
            drawStoragePanel();
        }
        int npcDrawX = (screenWidth >> 1) + (playerX * ((((screenHeight - 31) >> 1) + 80 - (((screenHeight - 31) >> 1) - 50)) / 5) >> 18);
        int playerDrawY = ((screenHeight - 31) >> 1) + (playerY * ((((screenHeight - 31) >> 1) + 80 - (((screenHeight - 31) >> 1) - 50)) / 5) >> 18);
        int rowTop;
        // rowTop is the cursor row's top edge, 26 pixels per column below the base line. When it
        // lies above playerDrawY + 34, the selectors are also drawn here, before the player.
        if (cursorRow < 4 && cursorColumn >= 1
                && (rowTop = ((screenHeight - 31) >> 1) - 50 + cursorRow * ((((screenHeight - 31) >> 1) + 80 - (((screenHeight - 31) >> 1) - 50)) / 5)) < playerDrawY + 34) {
            if (!cursorTopDrawn) {
                drawSelector(false, false);
                drawFocusBox();
            }
            if (rowTop + (((screenHeight - 31) >> 1) + 80 - (((screenHeight - 31) >> 1) - 50)) / 5 < playerDrawY + 34 && !cursorBottomDrawn) {
                drawSelector(false, true);
                drawSecondaryArrows();
            }
        }
        int icon = playerFrame;
        boolean itemBehind = false;
        // These icon ranges put the held item behind the player sprite, so the item is drawn first.
        if (icon >= 190 && icon <= 193 || icon >= 198 && icon <= 201) {
            itemBehind = true;
        }
        int iconX = npcDrawX + 11 - (getFrameWidth(icon) >> 1);
        int itemDx;
        int itemDy;
        if (icon >= 198 && icon <= 201) {
            itemDx = 22;
            itemDy = 22;
        } else if (icon >= 194 && icon <= 197) {
            itemDx = 20;
            itemDy = 26;
        } else {
            itemDx = -3;
            itemDy = 26;
        }
        if (carryingDrink) {
            if (itemDx < 0) {
                itemDx += 2;
            } else {
                itemDx -= 2;
            }
            if (itemBehind) {
                drawFrame(116, iconX + itemDx, playerDrawY + itemDy, 33, 0);
            }
            // Holding something switches to the matching frame: 180 becomes 189, and any other
            // icon moves 16 frames on.
            if (icon == 180) {
                icon = 189;
            } else {
                icon += 16;
            }
            drawFrame(icon, iconX, playerDrawY, 20, 0);
            if (!itemBehind) {
                drawFrame(116, iconX + itemDx, playerDrawY + itemDy, 33, 0);
            }
        } else if (heldItem != emptyItem) {
            if (itemBehind) {
                drawItemIcon(heldItem, iconX + itemDx, playerDrawY + itemDy, false, -1, true);
            }
            if (icon == 180) {
                icon = 189;
            } else {
                icon += 16;
            }
            drawFrame(icon, iconX, playerDrawY, 20, 0);
            if (!itemBehind) {
                drawItemIcon(heldItem, iconX + itemDx, playerDrawY + itemDy, false, -1, true);
            }
        } else {
            drawFrame(icon, iconX, playerDrawY, 20, 0);
        }
        if (stageOnTop) {
            drawTrash();
            drawBlenders();
        }
        if (npcInFront) {
            drawStoragePanel();
        }
        drawFrame(grillRowFrame, (screenWidth >> 1) - 71, ((screenHeight - 31) >> 1) - 44 + 103, 20, 0);
        for (int slot = 0; slot < 3; slot++) {
            int slotId;
            if ((slotId = findSlot(2, slot)) != noSlot && !isFreeSlot(slotId)) {
                int value = isAssignedSlot(slotId) ? stationValues[slotId] : grillState[slot];
                int slotX = (screenWidth >> 1) - 33;
                int slotY = ((screenHeight - 31) >> 1) + 60;
                if (slot == 0) {
                    slotX += 44;
                } else if (slot == 2) {
                    slotX += 88;
                }
                int slotIcon;
                drawFrame(slotIcon = getStationInfo(2, value, 4), slotX, slotY, 20, 0);
                if (slotId == findCursorSlot()) {
                    if (grillItem[slot] == emptyItem) {
                        if (animFrame < 12) {
                            drawFrame(8 + animFrame, slotX + 5, slotY + 12, 3, 0);
                        }
                        if (shiftedAnimFrame < 12) {
                            drawFrame(8 + shiftedAnimFrame, slotX + 30, slotY + 20, 3, 0);
                        }
                    }
                    drawFocusBox();
                }
                if (grillItem[slot] != emptyItem) {
                    drawItemIcon(grillItem[slot], slotX + 23, slotY + 21, false, -1, false);
                }
                if (isGrillBusy(slot)) {
                    drawProgressBar(slotX + 10, slotY + 24, (gameTime - grillStartTime[slot] << 8) / (grillDoneTime[slot] - grillStartTime[slot]));
                }
                // The bubble shows while linked and for another 500 after grillDoneTime.
                if (isGrillBusy(slot) || grillItem[slot] != emptyItem && gameTime - grillDoneTime[slot] < 500) {
                    int kind = grillSauce[slot];
                    int bubbleX = slotX + getFrameWidth(slotIcon) - 1;
                    int bubbleY = slotY + (getFrameHeight(slotIcon) << 1) / 3;
                    int sinceStart = gameTime - grillStartTime[slot];
                    int sinceEnd = gameTime - grillDoneTime[slot];
                    int frame;
                    // Frames 96 to 100 open the bubble over the first 500. Frames 101 down to 97
                    // close it over the 500 after expiry. Otherwise it alternates 101 and 102
                    // every 200: sinceStart 700 gives 101, 900 gives 102. Opening takes priority
                    // if both windows overlap.
                    if (sinceStart >= 0 && sinceStart < 500) {
                        frame = sinceStart / 100;
                    } else if (sinceEnd >= 0 && sinceEnd < 500) {
                        frame = (500 - sinceEnd) / 100;
                    } else {
                        frame = 5 + (sinceStart + 100) % 400 / 200;
                    }
                    drawFrame(frame + 96, bubbleX, bubbleY, 40, 0);
                    // Content shows only between 500 after the start and the expiry. Each kind
                    // owns two frames starting at 103 + 2 * kind, alternating every 200.
                    if (sinceStart > 500 && sinceEnd <= 0) {
                        drawFrame(103 + kind * 2 + sinceStart % 400 / 200, bubbleX - 23, bubbleY - 26, 17, 0);
                    }
                }
                if (containsEvent(slotId)) {
                    drawFrame(118, slotX + 22 + 2, slotY + 12 - 4, 3, 0);
                }
                if (slotId == findCursorSlot()) {
                    drawSecondaryArrows();
                }
            }
        }
        if (!cursorTopDrawn) {
            boolean skipSelector = false;
            int current;
            // The top selector is left out while the focused slot is of type 0 on a special cell.
            if ((current = findCursorSlot()) != noSlot && stationTypes[current] == 0 && isSelectableSlot(stationIndices[current])) {
                skipSelector = true;
            }
            if (!skipSelector) {
                drawSelector(false, false);
                drawFocusBox();
            }
        }
        if (!cursorBottomDrawn) {
            drawSelector(false, true);
            drawSecondaryArrows();
        }
        if (!tutorialActive) {
            boolean showNotice = false;
            // A negative goalReachedTime means no notice; otherwise the notice stays for 3000.
            if (goalReachedTime >= 0 && gameTime < goalReachedTime + 3000) {
                showNotice = true;
            }
            if (levelElapsed >= levelDuration) {
                int slide = 0;
                // In the first 1000 past levelDuration the day clock slides up from 0 to -40 (500 past
                // gives -20). After that the texts[65] banner takes its place unless the notice
                // is up.
                if (levelDuration - levelElapsed > -1000) {
                    drawDayClock(compassX, (levelDuration - levelElapsed) * 40 / 1000);
                } else if (!showNotice) {
                    // Box height is one line of text plus a margin of screenHeight / 64 above and
                    // below.
                    int boxHeight = getFontHeight(1024) + 2 * (screenHeight >> 6);
                    // Between 1000 and 2000 past levelDuration the banner slides down from fully hidden
                    // (slide = boxHeight) to resting (slide = 0). Later it stays at rest.
                    if (levelDuration - levelElapsed > -2000) {
                        slide = (2000 + (levelDuration - levelElapsed)) * boxHeight / 1000;
                    }
                    int textWidth = measureString(1024, texts[65]);
                    int textX = (screenWidth >> 1) - (textWidth >> 1);
                    int textY = (screenHeight >> 6) - slide;
                    graphics.setColor(16767557);
                    graphics.fillRect(textX - (screenWidth >> 6), -slide, textWidth + 2 * (screenWidth >> 6), boxHeight);
                    graphics.setColor(8388608);
                    graphics.drawRect(textX - (screenWidth >> 6), -slide, textWidth + 2 * (screenWidth >> 6), boxHeight - 1);
                    outlineColor = 16764960;
                    graphics.setColor(8388608);
                    drawString(1024, texts[65], textX, textY, 20);
                }
            } else {
                int slide = 0;
                if (levelElapsed < 1000) {
                    // During the first 1000 the day clock slides down from -40 to 0; levelElapsed 500
                    // gives -20.
                    slide = -((1000 - levelElapsed) * 40) / 1000;
                }
                drawDayClock(compassX, slide);
            }
            if (showNotice) {
                int firstWidth = measureString(1024, texts[316]);
                int secondWidth = measureString(1024, texts[317]);
                int noticeWidth = firstWidth >= secondWidth ? firstWidth : secondWidth;
                int noticeHeight = 2 * getFontHeight(1024);
                // The dialog is centred at the top, 5/4 as wide as the wider of the two lines and
                // two lines tall.
                drawDialogFrame(screenWidth >> 1, noticeHeight >> 1, noticeWidth * 5 / 4, noticeHeight);
                outlineColor = 16776192;
                graphics.setColor(1014754);
                drawString(1024, texts[316], screenWidth >> 1, 0, 17);
                drawString(1024, texts[317], screenWidth >> 1, getFontHeight(1024), 17);
                int arrowSpan = measureString(1024, texts[317]);
                // Arrows sit 4 pixels outside each end of the second line: the left one is
                // anchored TOP|RIGHT (24), the right one TOP|LEFT (20).
                drawFrame(120, (screenWidth >> 1) - arrowSpan / 2 - 4, getFontHeight(0), 24, 0);
                drawFrame(120, (screenWidth >> 1) + arrowSpan / 2 + 4, getFontHeight(0), 20, 0);
            }
        }
    }

    /**
     * Draws the selector over the focused cell.
     */
    private static void drawSelector(boolean narrow, boolean lower) {
        // Nothing is drawn while both tutorialActive and dialogVisible are set; every corner helper starts
        // with the same guard.
        if (tutorialActive && dialogVisible) {
            return;
        }
        // The column width is (101 + 97) / 5 = 39 px and the row height is 130 / 5 = 26 px,
        // whatever the screen size. Each cursorRow step shifts right by 6 px plus
        // cursorRow*cursorColumn/2, which skews the grid. "screenHeight - 31 >> 1" halves the
        // difference, because - binds tighter than >>. For example, cursorRow 2 and cursorColumn 3 give
        // x = centre − 97 + 12 + 3 + 117 = centre + 35.
        int left = (screenWidth >> 1) - 97 + cursorRow * 6 + cursorRow * cursorColumn / 2 + cursorColumn * (((screenWidth >> 1) + 88 + 13 - ((screenWidth >> 1) - 97)) / 5);
        int top = (screenHeight - 31 >> 1) - 50 + cursorRow * (((screenHeight - 31 >> 1) + 80 - ((screenHeight - 31 >> 1) - 50)) / 5);
        int style;
        // Style 1 covers rounds 1..3 with cursorRow 0..3, and style 2 covers everything else. At
        // cursorRow 2, cursorColumn 2 the cell is style 1 on the narrow pass and style 2 on the wide
        // one, so both passes draw it.
        if (cursorColumn >= 1 && cursorColumn <= 3) {
            if (cursorRow != 3 && cursorRow != 1 && cursorRow != 0) {
                if (cursorRow == 2) {
                    if (cursorColumn == 2) {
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
        int slotIndex = findCursorSlot();
        int slotType = slotIndex >= 0 ? stationTypes[slotIndex] : -1;
        // Slot types 2, 3 and 4 get no corners; -1 (no current slot) still does.
        if (slotType != 2 && slotType != 4 && slotType != 3) {
            int offsetY = style == 2 ? 2 : 17;
            int shift = 0;
            if (style == 2) {
                shift = 1;
            }
            int offsetX = 0 - shift;
            if (!lower) {
                // Upper corners are skipped at cursorRow 1, cursorColumn 4.
                if (cursorRow != 1 || cursorColumn != 4) {
                    if (style == 1) {
                        // arrowOffset pushes each corner outward, so raising it spreads the
                        // corners apart. Right corners sit 42 px right of the left ones.
                        drawFrame(cursorCornerFrame, left + offsetX - arrowOffset, top + offsetY - arrowOffset, 20, 0);
                        drawFrame(cursorCornerFrame + 1, left + offsetX + arrowOffset + 42, top + offsetY - arrowOffset, 24, 0);
                        return;
                    }
                    drawFrame(140, left + offsetX - arrowOffset, top + offsetY - arrowOffset, 20, 0);
                    drawFrame(141, left + offsetX + arrowOffset + 42, top + offsetY - arrowOffset, 24, 0);
                }
                return;
            }
            // Lower corners lie on the next grid line down (cursorRow + 1).
            int lowerLeft = (screenWidth >> 1) - 97 + (cursorRow + 1) * 6 + (cursorRow + 1) * cursorColumn / 2
                    + cursorColumn * (((screenWidth >> 1) + 88 + 13 - ((screenWidth >> 1) - 97)) / 5);
            int lowerTop = (screenHeight - 31 >> 1) - 50 + (cursorRow + 1) * (((screenHeight - 31 >> 1) + 80 - ((screenHeight - 31 >> 1) - 50)) / 5);
            if (style == 1) {
                drawFrame(cursorCornerFrame + 2, lowerLeft + offsetX - arrowOffset - 1, lowerTop + offsetY + arrowOffset, 36, 0);
                drawFrame(cursorCornerFrame + 3, lowerLeft + offsetX + arrowOffset + 42, lowerTop + offsetY + arrowOffset, 40, 0);
                return;
            }
            drawFrame(142, lowerLeft + offsetX - arrowOffset, lowerTop + offsetY + arrowOffset, 36, 0);
            drawFrame(143, lowerLeft + offsetX + arrowOffset + 42, lowerTop + offsetY + arrowOffset, 40, 0);
        }
    }

    /**
     * Draws the focus box.
     */
    private static void drawFocusBox() {
        if (tutorialActive && dialogVisible) {
            return;
        } else {
            drawArrowPair(true);
        }
    }

    /**
     * Draws the upper pair of cursor arrows, and the pointer when withPointer is set.
     */
    private static void drawArrowPair(boolean withPointer) {
        if (tutorialActive && dialogVisible) {
            return;
        }
        drawFrame(136, (screenWidth >> 1) - 97 + cursorRow * 6 + cursorRow * cursorColumn / 2 + cursorColumn * (((screenWidth >> 1) + 88 + 13 - ((screenWidth >> 1) - 97)) / 5) - arrowOffset,
                (screenHeight - 31 >> 1) - 50 + cursorRow * (((screenHeight - 31 >> 1) + 80 - ((screenHeight - 31 >> 1) - 50)) / 5) - arrowOffset, 20, 0);
        // The right corner uses cursorColumn + 1, whose left edge is this cell's right edge.
        drawFrame(137, (screenWidth >> 1) - 97 + cursorRow * 6 + cursorRow * (cursorColumn + 1) / 2 + (cursorColumn + 1) * (((screenWidth >> 1) + 88 + 13 - ((screenWidth >> 1) - 97)) / 5) + arrowOffset,
                (screenHeight - 31 >> 1) - 50 + cursorRow * (((screenHeight - 31 >> 1) + 80 - ((screenHeight - 31 >> 1) - 50)) / 5) - arrowOffset, 24, 0);
        if (withPointer) {
            drawPointer();
        }

        cursorTopDrawn = true;
    }

    /**
     * Draws the lower pair of cursor arrows.
     */
    private static void drawSecondaryArrows() {
        if (tutorialActive && dialogVisible) {
            return;
        }
        drawFrame(138, (screenWidth >> 1) - 97 + (cursorRow + 1) * 6 + (cursorRow + 1) * cursorColumn / 2 + cursorColumn * (((screenWidth >> 1) + 88 + 13 - ((screenWidth >> 1) - 97)) / 5) - arrowOffset,
                (screenHeight - 31 >> 1) - 50 + (cursorRow + 1) * (((screenHeight - 31 >> 1) + 80 - ((screenHeight - 31 >> 1) - 50)) / 5) + arrowOffset, 36, 0);
        drawFrame(139, (screenWidth >> 1) - 97 + (cursorRow + 1) * 6 + (cursorRow + 1) * (cursorColumn + 1) / 2 + (cursorColumn + 1) * (((screenWidth >> 1) + 88 + 13 - ((screenWidth >> 1) - 97)) / 5) + arrowOffset,
                (screenHeight - 31 >> 1) - 50 + (cursorRow + 1) * (((screenHeight - 31 >> 1) + 80 - ((screenHeight - 31 >> 1) - 50)) / 5) + arrowOffset, 40, 0);
        cursorBottomDrawn = true;
    }

    /**
     * Draws the pointer beside the cursor.
     */
    private static void drawPointer() {
        if (tutorialActive && dialogVisible) {
            return;
        }
        int offsetX = 12;
        int offsetY = 8;
        // On cursorColumn 0 the pointer sits 8 px further left and 16 px higher.
        if (cursorColumn == 0) {
            offsetX -= 8;
            offsetY -= 16;
        }

        drawFrame(125, (screenWidth >> 1) - 97 + cursorRow * 6 + cursorRow * cursorColumn / 2 + cursorColumn * (((screenWidth >> 1) + 88 + 13 - ((screenWidth >> 1) - 97)) / 5) + offsetX,
                (screenHeight - 31 >> 1) - 50 + cursorRow * (((screenHeight - 31 >> 1) + 80 - ((screenHeight - 31 >> 1) - 50)) / 5) + offsetY, 40, 0);
    }

    /**
     * Tells whether a blocked station shows in this frame; when its blinking ends, it unblocks the
     * station and sends out particles.
     */
    private static boolean isBlinkOn(int slotIndex) {
        // A slot that isn't blocked is always visible. A blocked slot blinks by levelElapsed: 250
        // ms windows below 1000, 125 ms windows up to 2000, then a 100 ms toggle up to 3000. If
        // frameTime exceeds 150, it toggles every frame before 2000 instead. From 3000 on, this
        // call unblocks the slot and spawns particles, so the order in which callers test it
        // decides when that happens.
        if (!stationFlags[slotIndex]) {
            return true;
        } else {
            int elapsed = levelElapsed;
            if (frameTime > 150 && levelElapsed < 2000) {
                return frameCount % 2 == 0;
            } else if (elapsed < 1000) {
                return elapsed > 250 && elapsed < 500 || elapsed > 750 && elapsed < 1000;
            } else if (levelElapsed < 2000) {
                elapsed -= 1000;
                return elapsed > 125 && elapsed < 250 || elapsed > 375 && elapsed < 500 || elapsed > 625 && elapsed < 750 || elapsed > 875 && elapsed < 1000;
            } else if (levelElapsed < 3000) {
                return levelElapsed / 100 % 2 == 1;
            } else {
                // Clearing the flag first makes later calls return true at the top, so the burst
                // fires only once per blocked slot.
                stationFlags[slotIndex] = false;
                // The burst starts at the cell centre: the left edge plus half the 39 px cell
                // width (19), and the row line plus half the 26 px row height (13).
                int finalX = (screenWidth >> 1) - 97 + getSlotCursorRow(slotIndex) * 6 + getSlotCursorRow(slotIndex) * getSlotCursorColumn(slotIndex) / 2 + getSlotCursorColumn(slotIndex) * (((screenWidth >> 1) + 88 + 13 - ((screenWidth >> 1) - 97)) / 5) + (((screenWidth >> 1) + 88 + 13 - ((screenWidth >> 1) - 97)) / 5 >> 1);
                int finalY = (screenHeight - 31 >> 1) - 50 + getSlotCursorRow(slotIndex) * (((screenHeight - 31 >> 1) + 80 - ((screenHeight - 31 >> 1) - 50)) / 5) + (((screenHeight - 31 >> 1) + 80 - ((screenHeight - 31 >> 1) - 50)) / 5 >> 1);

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
        return stationValues[slotIndex] == -1 && stationFlags[slotIndex] && !isBlinkOn(slotIndex);
    }

    private static boolean isAssignedSlot(int slotIndex) {
        // The same ordering applies here: only blocked slots holding a value reach isBlinkOn.
        return stationFlags[slotIndex] && stationValues[slotIndex] != -1 && !isBlinkOn(slotIndex);
    }

    /**
     * Draws the customers.
     */
    private static void drawCustomers() {
        int selectedUnitIndex = -1;

        // Seats run from 3 down to 0, and seat 0 lies on the lowest line (5), so lower seats paint
        // over higher ones.
        for (int seatIndex = 3; seatIndex >= 0; --seatIndex) {
            int slotId = findSlot(0, seatIndex);
            if (slotId != noSlot) {
                if (customerState[seatIndex] != 0) {
                    int seatX = (screenWidth >> 1) - 97 + (5 - seatIndex) * 6;
                    int seatY = (screenHeight - 31 >> 1) - 50 + (5 - seatIndex) * (((screenHeight - 31 >> 1) + 80 - ((screenHeight - 31 >> 1) - 50)) / 5);
                    if (customerState[seatIndex] != 5 && customerState[seatIndex] != 6) {
                        int baseY = seatY - 12;
                        int baseX = seatX - 8;
                        int frame = customerData[(customerType[seatIndex] << 3) + 7];
                        if (frame == -1) {
                            // Records are 8 shorts with the frame at index 7. At least one type
                            // in 0..39 outside 24..27 must have a frame, or this search never
                            // ends. The index wraps from 39 to 0.
                            int shownType = customerType[seatIndex];
                            // skip shapes without a frame and the 24..27 range
                            while (customerData[(shownType << 3) + 7] == -1 || shownType >= 24 && shownType <= 27) {
                                if (++shownType > 39) {
                                    shownType = 0;
                                }
                            }

                            frame = customerData[(shownType << 3) + 7];
                        }

                        // An customerPatience below 24 in a state below 4 uses the base frame + 2;
                        // state 2 otherwise uses the next frame.
                        if (customerPatience(seatIndex, gameTime) < 24 && customerState[seatIndex] < 4) {
                            frame += 2;
                        } else if (customerState[seatIndex] == 2) {
                            ++frame;
                        }

                        // The right edge sits at baseX, vertically centred on baseY, and x is
                        // clamped to no less than 0.
                        int drawY = baseY - getFrameHeight(frame) / 2;
                        int drawX = baseX - getFrameWidth(frame);
                        if (drawX < 0) {
                            drawX = 0;
                        }

                        if (customerType[seatIndex] >= 24 && customerType[seatIndex] <= 27) {
                            // This is a triangle wave with a 4 s period: phase 0 gives +4, 2000
                            // gives −4 and 4000 gives +4 again. The clamps matter only for a
                            // negative gameTime, where % yields a negative phase.
                            int phase = gameTime % 4000;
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

                    if (slotId == findCursorSlot()) {
                        // Lanes that aren't selectable get their pointer here; selectable ones get
                        // it from drawOrderBadge.
                        drawArrowPair(!isSelectableSlot(seatIndex));
                    }

                    if (customerState[seatIndex] != 6) {
                        int cellX = (screenWidth >> 1) - 97 + (5 - seatIndex - 1) * 6;
                        int cellTop = (screenHeight - 31 >> 1) - 50 + (5 - seatIndex - 1) * (((screenHeight - 31 >> 1) + 80 - ((screenHeight - 31 >> 1) - 50)) / 5);
                        int centerY = cellTop + ((screenHeight - 31 >> 1) - 50 + (5 - seatIndex) * (((screenHeight - 31 >> 1) + 80 - ((screenHeight - 31 >> 1) - 50)) / 5) - cellTop >> 1);
                        int centerX = cellX + ((screenWidth >> 1) - 97 + (5 - seatIndex - 1) * 6 + (5 - seatIndex - 1) / 2 + ((screenWidth >> 1) + 88 + 13 - ((screenWidth >> 1) - 97)) / 5 - cellX >> 1);
                        if (customerState[seatIndex] == 4) {
                            // Until the last second before customerTimer the icon shows; in that final
                            // second frame 124 shows instead.
                            if (customerTimer[seatIndex] - gameTime > 1000) {
                                drawItemIcon(customerOrder[seatIndex], centerX + 5, centerY + 15, false, -1, false);
                            } else {
                                drawFrame(124, centerX + 5, centerY, 3, 0);
                            }

                            if (containsEvent(slotId)) {
                                drawFrame(118, centerX, centerY, 20, 0);
                            }
                        } else if (customerState[seatIndex] == 5) {
                            drawFrame(115, centerX + 5, centerY, 3, 0);
                            if (containsEvent(slotId)) {
                                drawFrame(118, centerX, centerY, 20, 0);
                            }
                        }
                    }

                    if (slotId == findCursorSlot()) {
                        drawSecondaryArrows();
                    }
                }

                // The current seat's badge waits until after the loop so it is drawn on top of the
                // others.
                if (isSelectableSlot(seatIndex)) {
                    if (slotId == findCursorSlot()) {
                        selectedUnitIndex = seatIndex;
                    } else {
                        drawOrderBadge(seatIndex, false);
                    }
                }
            }
        }

        if (selectedUnitIndex >= 0) {
            drawOrderBadge(selectedUnitIndex, true);
        }

        // The pointer is drawn again last so seat graphics can't cover it.
        if (cursorColumn == 1 && cursorRow > 0) {
            drawPointer();
        }

    }

    private static boolean isSelectableSlot(int seatIndex) {
        return customerState[seatIndex] != 5 && customerState[seatIndex] != 6 && customerState[seatIndex] != 2;
    }

    /**
     * Draws a customer's order badge.
     */
    private static void drawOrderBadge(int seatIndex, boolean focused) {
        // The badge shows in state 3, or in state 1 once 800 ms have passed since customerStartTime.
        if (customerState[seatIndex] == 3 || customerState[seatIndex] == 1 && gameTime > customerStartTime[seatIndex] + 800) {
            int cellX = (screenWidth >> 1) - 97 + (5 - seatIndex - 1) * 6;
            int cellTop = (screenHeight - 31 >> 1) - 50 + (5 - seatIndex - 1) * (((screenHeight - 31 >> 1) + 80 - ((screenHeight - 31 >> 1) - 50)) / 5);
            int centerY = cellTop + ((screenHeight - 31 >> 1) - 50 + (5 - seatIndex) * (((screenHeight - 31 >> 1) + 80
                    - ((screenHeight - 31 >> 1) - 50)) / 5) - cellTop >> 1);
            int itemX = cellX + ((screenWidth >> 1) - 97 + (5 - seatIndex - 1) * 6 + (5 - seatIndex - 1) / 2 + ((screenWidth >> 1)
                    + 88 + 13 - ((screenWidth >> 1) - 97)) / 5 - cellX >> 1);
            // Each seat's badge is raised 4 px more than the seat before it.
            int itemY = centerY - (seatIndex << 2);
            int tempAlpha = customerPatience(seatIndex, gameTime);
            boolean blinkStep = true;
            // Below 24 the gauge blinks, visible during the upper half of every 512 ms.
            if (tempAlpha < 24) {
                blinkStep = gameTime % 512 > 256;
            }

            int unitSlotIndex = findSlot(0, seatIndex);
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

            // This restores the full-screen clip, since drawGauge narrows it.
            setClipRect(0, 0, screenWidth, screenHeight);
            if (customerState[seatIndex] == 3) {
                drawItemIcon(customerOrder[seatIndex], itemX, itemY + getFrameHeight(badgeFrame) * 5 / 16, focused, customerOrderTime[seatIndex], false);
            } else if (customerState[seatIndex] == 1) {
                if (focused) {
                    drawFrame(179, itemX, itemY, 3, 0);
                } else {
                    drawFrame(178, itemX, itemY, 3, 0);
                }
            }

            if (unitSlotIndex == findCursorSlot()) {
                drawFrame(125, pointerX, pointerY, 40, 0);
                cursorTopDrawn = true;
            }

            if (containsEvent(unitSlotIndex)) {
                drawFrame(118, markerX, markerY, 24, 0);
            }

        }
    }

    /**
     * Draws an item's icon from its layers.
     */
    private static void drawItemIcon(int iconValue, int x, int y, boolean isFocused, int startTime, boolean withBase) {
        // Up to two layers are read from index iconValue*2 + layer, and a -1 link ends the layers.
        // If startTime < 0 everything shows at once. Otherwise the variant appears 1 s after
        // startTime, the star a second later, and the next layer waits for both.
        int revealTime = startTime + 1000;
        if (withBase) {
            drawFrame(117, x, y + 3, 33, 0);
        }
        for (int slotIndex = 0; slotIndex < 2; slotIndex++) {
            int link = itemBase[(iconValue << 1) + slotIndex];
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
            if ((startTime < 0 || gameTime > revealTime) && (variant = itemTopping[(iconValue << 1) + slotIndex]) != -1) {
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
            if ((starOffset = itemExtra[(iconValue << 1) + slotIndex]) != -1) {
                if (startTime < 0 || gameTime > revealTime) {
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
            if (startTime >= 0 && gameTime < revealTime) {
                break;
            }
        }

    }

    /**
     * Draws the storage panel.
     */
    private static void drawStoragePanel() {
        drawFrame(storagePanelFrame, (screenWidth >> 1) - 1, (screenHeight - 31 >> 1) + 2, 20, 0);
        // The cursorRow 2, cursorColumn 2 selector is drawn over the storage panel.
        if (cursorRow == 2 && cursorColumn == 2) {
            drawSelector(false, false);
            drawFocusBox();
        }

        int headerSlotIndex;
        if ((headerSlotIndex = findSlot(7, 0)) != noSlot && !isFreeSlot(headerSlotIndex)) {
            drawFrame(122, (screenWidth >> 1) - 1 + 7, (screenHeight - 31 >> 1) + 2 - 6, 20, 0);

            if (hasStoredItem()) {
                drawItemIcon(storedItem, 1 + ((screenWidth >> 1) - 1 + 7) + 14, (screenHeight - 31 >> 1) + 2 - 6 + 16, false, -1, false);
            }

            if (containsEvent(headerSlotIndex)) {
                drawFrame(118, (screenWidth >> 1) - 1 + 7 + 14 + 2, (screenHeight - 31 >> 1) + 2 - 6 + 12 - 4, 3, 0);
            }

            if (headerSlotIndex == findCursorSlot()) {
                // Counts map to frames 8..19; values of 12 or more draw nothing.
                if (animFrame < 12) {
                    drawFrame(8 + animFrame, (screenWidth >> 1) - 1 + 7 + 3, (screenHeight - 31 >> 1) + 2 - 6 + 3, 3, 0);
                }

                if (shiftedAnimFrame < 12) {
                    drawFrame(8 + shiftedAnimFrame, (screenWidth >> 1) - 1 + 7 + 25, (screenHeight - 31 >> 1) + 2 - 6 + 12, 3, 0);
                }
            }
        }

    }

    /**
     * Draws the slot row.
     */
    private static void drawBlenders() {
        for (int slotIndex = 0; slotIndex < 2; slotIndex++) {
            int slotId;
            if ((slotId = findSlot(3, slotIndex)) != noSlot && !isFreeSlot(slotId)) {
                int slotX = (screenWidth >> 1) + 92;
                int slotY = (screenHeight - 31 >> 1) + 30;
                if (slotIndex == 0) {
                    // Slot 0 sits 31 px above and 9 px left of slot 1.
                    slotY -= 31;
                    slotX -= 9;
                }

                // An assigned slot shows its stored value; otherwise it shows the default bonus
                // item.
                int iconFrame = getStationInfo(3, isAssignedSlot(slotId) ? stationValues[slotId] : blenderState[slotIndex], 4);
                drawFrame(iconFrame, slotX, slotY, 20, 0);
                if (slotId == findCursorSlot()) {
                    if (blenderItem[slotIndex] == emptyItem) {
                        if (animFrame < 12) {
                            drawFrame(8 + animFrame, slotX + 6, slotY + 5, 3, 0);
                        }

                        if (shiftedAnimFrame < 12) {
                            drawFrame(8 + shiftedAnimFrame, slotX + 33, slotY + 27, 3, 0);
                        }
                    }

                    drawFocusBox();
                }

                if (blenderItem[slotIndex] != emptyItem) {
                    drawItemIcon(blenderItem[slotIndex], slotX + 17, slotY + 20, false, -1, false);
                }

                if (isBlenderBusy(slotIndex)) {
                    // Progress is in 1/256 units. For example, blenderStartTime 1000, blenderDoneTime 3000 and gameTime 2000
                    // give 128. The two values must differ whenever isBlenderBusy holds.
                    drawProgressBar(slotX + 4, slotY + 24, (gameTime - blenderStartTime[slotIndex] << 8) / (blenderDoneTime[slotIndex] - blenderStartTime[slotIndex]));
                }

                if (isBlenderBusy(slotIndex) || blenderItem[slotIndex] != emptyItem && gameTime - blenderDoneTime[slotIndex] < 400) {
                    slotX += getFrameWidth(iconFrame) / 2;
                    slotY -= getFrameHeight(iconFrame) / 2 - 2;
                    int sinceStart = gameTime - blenderStartTime[slotIndex];
                    int sinceEnd = gameTime - blenderDoneTime[slotIndex];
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

                if (slotId == findCursorSlot()) {
                    drawSecondaryArrows();
                }
            }
        }

    }

    /**
     * Draws the banner row.
     */
    private static void drawTrash() {
        if (gameTime >= trashTime && gameTime < trashTime + 1000) {
            int elapsed = gameTime - trashTime;
            int startX = (screenWidth >> 1) + layoutData[10];
            int startY = (screenHeight - 31 >> 1) + layoutData[11];
            int targetY = (screenHeight - 31 >> 1) - 17;
            int targetX = (screenWidth >> 1) + 120;
            if (playerFrame >= 198 && playerFrame <= 201) {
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
                if (trashItem != emptyItem) {
                    drawItemIcon(trashItem, startX + moveX, startY + moveY, false, -1, false);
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

        if (bannerSlotIndex == findCursorSlot()) {
            if (animFrame < 12) {
                drawFrame(8 + animFrame, (screenWidth >> 1) + 78 + 3, (screenHeight - 31 >> 1) - 26 + 5, 3, 0);
            }

            if (shiftedAnimFrame < 12) {
                drawFrame(8 + shiftedAnimFrame, (screenWidth >> 1) + 78 + 23, (screenHeight - 31 >> 1) - 26 + 11, 3, 0);
            }
        }

    }

    /**
     * Draws a progress bar.
     */
    private static void drawProgressBar(int x, int y, int fillWidth) {
        drawFrame(123, x, y, 20, 0);
        graphics.setColor(10482910);
        // fillWidth runs 0..256 and maps to 0..25 px (256*25>>8 = 25), in a bar 3 px tall inset 1
        // px.
        graphics.fillRect(x + 1, y + 1, fillWidth * 25 >> 8, 3);
    }

    /**
     * Fills h rows from colorTop to colorBottom in bands. steps is clamped to 1..h, so each band
     * is at least one row high.
     */
    private static void drawVerticalGradient(int x, int y, int w, int h, int colorTop, int colorBottom, int steps) {
        if (h <= 0) {
            return;
        }
        if (steps <= 0) {
            steps = 1;
        }
        if (steps > h) {
            steps = h;
        }
        // Leftover rows go to the last band: h=10, steps=3 gives bands of 3, 3 and 4 rows.
        int stripe = h / steps;
        // With steps=3 the weights are 0 and 85 out of 256 for the blended bands; the last band is
        // always plain colorBottom.
        int weightStep = 256 / steps;
        int last = y + h;
        int weight = 0;
        for (int i = 0; i < (steps) - 1; i++) {
            // blend both colours by weight/256, red+blue and green channels computed separately
            graphics.setColor((((((colorTop) & 16711935) * (256 - weight)) + (((colorBottom) & 16711935) * weight)) & -16711936 |
                    ((((colorTop) & 65280) * (256 - weight)) + (((colorBottom) & 65280) * weight)) & 16711680) >> 8);
            graphics.fillRect(x, y, w, stripe);
            y += stripe;
            weight += weightStep;
        }
        graphics.setColor(colorBottom);
        graphics.fillRect(x, y, w, last - y);
    }

    /**
     * Same banding as the vertical version, but along the width.
     */
    private static void drawHorizontalGradient(int x, int y, int w, int h, int colorLeft, int colorRight, int steps) {
        if (w <= 0) {
            return;
        }
        if (steps <= 0) {
            steps = 1;
        }
        if (steps > w) {
            steps = w;
        }
        int stripe = w / steps;
        int weightStep = 256 / steps;
        int last = x + w;
        int weight = 0;
        for (int i = 0; i < (steps) - 1; i++) {
            // The two weights always add up to 256, so each masked channel sum stays inside its
            // own byte lane before the shift by 8.
            graphics.setColor((((((colorLeft) & 16711935) * (256 - weight)) + (((colorRight) & 16711935) * weight)) & -16711936 |
                    ((((colorLeft) & 65280) * (256 - weight)) + (((colorRight) & 65280) * weight)) & 16711680) >> 8);
            graphics.fillRect(x, 0, stripe, h);
            x += stripe;
            weight += weightStep;
        }
        graphics.setColor(colorRight);
        graphics.fillRect(x, 0, last - x, h);
    }

    // draws diagonal colour bands from the top-left corner towards the bottom-right corner
    private static void drawShadedFrame(int x, int y, int w, int h, int colorA, int colorB, int steps) {
        // Returns without drawing when either side is zero or negative.
        if (h <= 0) {
            return;
        }
        if (w <= 0) {
            return;
        }
        // Below 12 rows there is one band per row; from 12 rows up the caller's steps is kept.
        if (12 > h) {
            steps = h;
        }
        // The bands run along the diagonal, which spans w+h, so each band advances 2h/steps down
        // and 2w/steps across.
        int stepY = (2 * h) / steps;
        int stepX = (2 * w) / steps;
        int colorStep = 256 / steps;
        int weight = 0;
        // The triangles reach past the frame, so drawing is clipped to w by h and then reset to
        // the full screen.
        setClipRect(0, 0, w, h);
        graphics.setColor(colorA);
        fillTriangle(0, 0, stepX + 1, 0, 0, stepY + 1);
        weight += colorStep;
        int edgeX = stepX;
        int edgeY = stepY;
        // The first and last triangles plus steps-2 blended bands make steps bands in total.
        for (int i = 0; i < steps - 2; i++) {
            graphics.setColor((((colorA & 0xff00ff) * (256 - weight)) + ((colorB & 0xff00ff) * weight) & 0xff00ff00 |
                    ((colorA & 0xff00) * (256 - weight)) + ((colorB & 0xff00) * weight) & 0xff0000) >> 8);
            fillTriangle(w, 0 - (h * (w - edgeX)) / w,
                    0 - (w * (h - edgeY)) / h, h,
                    w, h);
            edgeX += stepX;
            edgeY += stepY;
            weight += colorStep;
        }
        graphics.setColor(colorB);
        fillTriangle(edgeX, h, w, edgeY, w, h);
        setClipRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * base is the frame of digit 0, and digit d uses base+d. The do-while makes 0 count as one
     * digit.
     */
    private static int measureNumber(int value, int base) {
        int sum = 0;
        do {
            sum += getFrameWidth(base + (value % 10));
        } while ((value /= 10) > 0);
        return sum;
    }

    /**
     * Digits are drawn from right to left, so x and y are first turned into the top-right corner
     * of the whole number.
     */
    private static void drawNumber(int value, int x, int y, int base, int align, int suffix) {
        int width = measureNumber(value, base);
        if (suffix >= 0) {
            width += getFrameWidth(suffix);
        }
        // align takes the Graphics anchor bits (HCENTER 1, VCENTER 2, LEFT 4, RIGHT 8, TOP 16,
        // BOTTOM 32); for example, 17 is HCENTER|TOP.
        if (align == 3 || align == 33 || align == 17) {
            x += width >> 1;
        } else if (align == 6 || align == 36 || align == 20) {
            x += width;
        }
        if (align == 3 || align == 6 || align == 10) {
            y -= getFrameHeight(base) >> 1;
        } else if (align == 33 || align == 36 || align == 40) {
            y -= getFrameHeight(base);
        }
        int digit;
        // For 305 the frames for 5, 0 and 3 are drawn in that order, each to the left of the one
        // before.
        do {
            digit = base + (value % 10);
            drawFrame(digit, x, y, 24, 0);
            x -= getFrameWidth(digit);
        } while ((value /= 10) > 0);
        // x now sits at the left edge of the digits, so the extra frame ends up just left of the
        // number.
        if (suffix >= 0) {
            drawFrame(suffix, x, y, 24, 0);
        }
    }

    private static void drawDayClock(int x, int y) {
        drawFrame(313, x, y, 20, 0);
        int angleDeg = 0;
        // With levelDuration of 0 the needle stays at angle 0 instead of dividing by zero.
        if (levelDuration != 0) {
            angleDeg = (levelElapsed * 360) / levelDuration;
        }
        // Rounds to the nearest 15 degrees and measures from 90: an angle of 37 becomes 45, so rot
        // is 45.
        int rot = 90 - (((angleDeg + 8) / 15) * 15);
        // A single wrap is enough for angles up to 450; 360 gives -270 and then 90.
        if (rot < 0) {
            rot += 360;
        }
        int icon = -1;
        int quadrant = 0;
        if (rot > 270) {
            quadrant = 1;
        } else if (rot >= 180) {
            quadrant = 2;
        } else if (rot > 90) {
            quadrant = 3;
        }
        // 90 and 270 share one frame. The other angles use frames 314 to 319 by their offset
        // within a quadrant, and quadrant selects the transform.
        if (rot == 90 || rot == 270) {
            icon = 320;
        } else {
            switch (rot % 90) {
                case 0:
                    icon = 314;
                    break;
                case 15:
                    icon = 315;
                    break;
                case 30:
                    icon = 316;
                    break;
                case 45:
                    icon = 317;
                    break;
                case 60:
                    icon = 318;
                    break;
                case 75:
                    icon = 319;
                    break;
                default:
                    break;
            }
        }
        int offsetX = x;
        int offsetY = y;
        if (rot == 0 || rot >= 270) {
            offsetY += 10;
        } else if (rot >= 180) {
            offsetY += 10;
            offsetX -= 10;
        } else if (rot > 90) {
            offsetX -= 10;
        }
        drawFrame(icon, offsetX + 20 - 2, offsetY + 8, 20, quadrant);
    }

    private static void drawTitleBar(int x, int y, int height, int icon) {
        setClipRect(0, y - height, screenWidth, height);
        drawFrame(icon, x, y, 33, 0);
        setClipRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Modes 4 to 7 show a full-screen message that ends at slotMenuEndTime. Mode 3 and any other mode
     * build an icon row with slotMenuEndTime set to -1.
     */
    private static void openSlotMenu(int mode, int stationSlot) {
        MainCanvas.slotMenuMode = mode;
        menuCursorIndex = 0;
        MainCanvas.menuSlot = stationSlot;
        menuConfirmTime = gameTime;
        if (mode == 4) {
            drawTextBox(1024, texts[319], 0, 0, screenWidth, screenHeight,
                    screenWidth >> 4, screenWidth >> 4, 15, true);
            slotMenuEndTime = gameTime + 3000;
            return;
        }
        if (mode == 7) {
            drawTextBox(1024, texts[64], 0, 0, screenWidth, screenHeight,
                    screenWidth >> 4, screenWidth >> 4, 15, true);
            slotMenuEndTime = gameTime + 3000;
            return;
        }
        if (mode == 5) {
            drawTextBox(1024, texts[318], 0, 0, screenWidth, screenHeight,
                    screenWidth >> 4, screenWidth >> 4, 15, true);
            slotMenuEndTime = gameTime + 2500;
            return;
        }
        if (mode == 6) {
            String text;
            // Above slot 2 the number lives-1 is put into message 139; otherwise message
            // 140 is shown unchanged.
            if (lives > 2) {
                text = substituteArgument(texts[139], (new StringBuffer()).append(lives - 1).toString(), 1);
            } else {
                text = texts[140];
            }
            drawTextBox(1024, text, 0, 0, screenWidth, screenHeight,
                    screenWidth >> 4, screenWidth >> 4, 15, true);
            slotMenuEndTime = gameTime + 2500;
            return;
        }
        if (mode == 3) {
            int cell;
            int index = cell = stationIndices[MainCanvas.menuSlot];
            int count;
            // An unlockedExtras value of -1 gives one item; a value of n gives n+2.
            if (unlockedExtras[index] == -1) {
                count = 1;
            } else {
                count = 2 + unlockedExtras[index];
            }
            // The extra item is the closing frame 298 that drawSlotMenu adds after the loop.
            menuEntryCount = count + 1;

            // The inner width term is always 198, so the row centre is screenWidth/2+19. Each
            // fewer item than 5 shifts the start right by 11 px: with 3 items the start is
            // screenWidth/2-14.
            menuRowX = ((screenWidth >> 1) + (((screenWidth >> 1) + 88 + 13 - ((screenWidth >> 1) - 97)) / 5) / 2)
                    - 55 + (((5 - menuEntryCount) * 22) >> 1);
            menuItemHeight = 26;
            slotMenuEndTime = -1;
            return;
        }
        menuEntryCount = 5;
        // Five 22-px cells span 110 px, so the start is the centre minus 55, which is
        // screenWidth/2-36.
        menuRowX = ((screenWidth >> 1) + (((screenWidth >> 1) + 88 + 13 - ((screenWidth >> 1) - 97)) / 5) / 2) - 55;
        menuItemHeight = 22;
        slotMenuEndTime = -1;
    }

    /**
     * Returns true only when the slot menu has timed out and slotMenuMode is reset to -1.
     */
    private static boolean tickSlotMenu() {
        if (gameTime > slotMenuEndTime) {
            // Mode 5 does not end. It moves on to message 7 or 6 depending on lives.
            if (slotMenuMode == 5) {
                if (lives <= 1) {
                    openSlotMenu(7, 0);
                } else {
                    openSlotMenu(6, 0);
                }
                return false;
            }
            slotMenuMode = -1;
            return true;
        }
        return false;
    }

    private static void drawDialogFrame(int cx, int cy, int w, int h) {
        // Rounds each side up to a multiple of the 12-px tile, with a 24-px minimum: w=120 stays
        // 120, and w=121 becomes 132.
        int frameW = 12 * ((w - 12 - 12 + 12 - 1) / 12);
        int frameH = 12 * ((h - 12 - 12 + 12 - 1) / 12);
        frameW += 24;
        frameH += 24;
        int left = cx - (frameW >> 1);
        int top = cy - (frameH >> 1);
        graphics.setColor(0xFDFDD2);
        graphics.fillRect(left + 5, top + 5, frameW - 10, frameH - 10);
        int pos;
        // Edge tiles fill the gaps between the corners, and the corners are drawn last, over the
        // edge tiles.
        for (pos = left + 12; pos < (left + frameW) - 12; pos += 12) {
            drawFrame(286, pos, top, 20, 0);
            drawFrame(287, pos, top + frameH, 36, 0);
        }
        for (pos = top + 12; pos < (top + frameH) - 12; pos += 12) {
            drawFrame(288, left, pos, 20, 0);
            drawFrame(289, left + frameW, pos, 24, 0);
        }
        drawFrame(282, left, top, 20, 0);
        drawFrame(283, left + frameW, top, 24, 0);
        drawFrame(284, left, top + frameH, 36, 0);
        drawFrame(285, left + frameW, top + frameH, 40, 0);
    }

    /**
     * Mode 0 or below draws nothing, mode 4 and up draws the message dialog, and modes 1 to 3 draw
     * the icon rows.
     */
    private static void drawSlotMenu() {
        int x;
        if (slotMenuMode <= 0) {
            return;
        }
        if (slotMenuMode >= 4) {
            drawDialogFrame(boardX + (boardWidth >> 1), boardY + (boardHeight >> 1), boardWidth, boardHeight);
            graphics.setColor(0x0490DE);
            outlineColor = 0xFFFE8E;
            drawText(boxFont, boxX, boxY, topLine);
            return;
        }
        drawDialogFrame((screenWidth >> 1) + (((screenWidth >> 1) + 88 + 13 - ((screenWidth >> 1) - 97)) / 5) / 2,
                ((screenHeight - 31 >> 1) + (((screenHeight - 31 >> 1) + 80 - ((screenHeight - 31 >> 1) - 50)) / 5) / 2), 120, 48);
        int rowY = ((screenHeight - 31 >> 1) +
                (((screenHeight - 31 >> 1) + 80 - ((screenHeight - 31 >> 1) - 50)) / 5) / 2);
        int startX;
        if (slotMenuMode == 1) {
            startX = x = ((screenWidth >> 1) + (((screenWidth >> 1) + 88 + 13 - ((screenWidth >> 1) - 97)) / 5) / 2) - 55;
            for (int n = 0; n < menuEntryCount - 1; n++) {
                drawFrame(n + 290, x + ((22 - getFrameWidth(n + 290)) / 2), rowY, 6, 0);
                x += 22;
            }
            drawFrame(298, x + ((22 - getFrameWidth(298)) / 2), rowY, 6, 0);
        } else if (slotMenuMode == 2) {
            startX = x = ((screenWidth >> 1) + (((screenWidth >> 1) + 88 + 13 - ((screenWidth >> 1) - 97)) / 5) / 2)
                    - 55;
            for (int n = 0; n < menuEntryCount - 1; n++) {
                drawFrame(n + 294, x + ((22 - getFrameWidth(n + 293)) / 2), rowY, 6, 0);
                x += 22;
            }
            drawFrame(298, x + ((22 - getFrameWidth(298)) / 2), rowY, 6, 0);
        } else {
            if (slotMenuMode != 3) {
                return;
            }
            startX = x = (((5 - menuEntryCount) * 22) >> 1)
                    + (((screenWidth >> 1) + (((screenWidth >> 1) + 88 + 13 - ((screenWidth >> 1) - 97)) / 5) / 2) - 55);
            for (int n = 0; n < menuEntryCount - 1; n++) {
                int icon;
                if (n == 0) {
                    icon = 26;
                } else {
                    icon = 303;
                }
                if (n == 0) {
                    drawFrame(icon, x + ((22 - getFrameWidth(icon)) / 2), rowY, 6, 0);
                } else {
                    drawFrame(icon + (n), x + ((22 - getFrameWidth(icon + (n))) / 2),
                            rowY, 6, 0);
                }
                x += 22;
            }
            drawFrame(298, x + ((22 - getFrameWidth(298)) / 2), rowY, 6, 0);
        }
        graphics.setColor(0x80FF);
        // One 22-px cell per index. The inner rectangle is the highlight and the outer one is its
        // darker border.
        int offsetX = menuCursorIndex * 22;
        int y = rowY - (menuItemHeight >> 1);
        graphics.drawRect(startX + offsetX, y, 21, menuItemHeight - 1);
        graphics.setColor(128);
        graphics.drawRect((startX + offsetX) - 1, y - 1, 23, menuItemHeight + 1);
    }

    /**
     * Each call moves on one step. Steps 1 to 24 show a message; step 25 saves the options and
     * restarts the level.
     */
    private static void advanceTutorial() {
        if (!tutorialActive) {
            return;
        }
        tutorialStep++;
        tutorialStartTime = gameTime;
        // tutorialActive is cleared at step 25, so later calls return at the first check; clockRunning
        // is set only for steps past 25.
        if (tutorialStep > 24) {
            tutorialActive = false;
            tutorialSeen = true;
            if (tutorialStep == 25) {
                playSound(11, 1);
            }
            if (tutorialStep == 25) {
                options[4] = 0;
                options[5] = 1;
                saveOptions();
                startLevel();
                setGameState(1);
                return;
            }
            if (tutorialStep > 25) {
                clockRunning = true;
            }
            return;
        }
        showTutorialMessage();
        tutorialStepEndTime = -1;
        int slot;
        // tutorialTarget is searched in the slot type that owns the current step.
        tutorialTarget = findSlot(slot = tutorialStationType(), 0);
        boolean flag = false;
        // These steps turn the slot highlight on; every other step turns it off.
        if (tutorialStep == 3 || tutorialStep == 11 || tutorialStep == 17 ||
                tutorialStep == 6 || tutorialStep == 22 || tutorialStep == 23 ||
                tutorialStep == 20) {
            flag = true;
        }
        tutorialWaitAction = flag;
        // Only these steps start a 3-second timer; every other step sets tutorialStepEndTime to -1.
        if (tutorialStep == 7 || tutorialStep == 8 || tutorialStep == 14 || tutorialStep == 24) {
            tutorialStepEndTime = gameTime + 3000;
        }
    }

    private static void showTutorialMessage() {
        // tutorialStep is 0 to 24 here, so the messages come from texts 86 to 110.
        String text = texts[86 + tutorialStep];
        getFontHeight(0);
        getFontHeight(0);
        drawTextBox(0, text, 0, screenHeight >> 6, screenWidth,
                ((((screenHeight - 1) - getFontHeight(1024)) - (screenHeight >> 6))), screenWidth >> 4,
                screenHeight >> 4, 15, true);
        dialogVisible = true;
    }

    private static boolean tutorialTaskPending() {
        switch (tutorialStep) {
            case 3:
            case 11:
                if (fryerState[0] != -1 && fryerItem[0] == -1) {
                    return true;
                }
                break;
            case 6:
                if (customerState[0] != 3) {
                    return true;
                }
                break;
            case 17:
                if (grillState[0] == -1) {
                    return true;
                }
                if (grillItem[0] == -1) {
                    return true;
                }
                if (gameTime < grillDoneTime[0]) {
                    return true;
                }
                break;
            case 20:
                if (customerState[0] != 5) {
                    return true;
                }
                break;
            case 24:
                if (customerState[0] != 0) {
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Maps step ranges to a slot type. Steps 0 and above 24 fall through to noSlot.
     */
    private static int tutorialStationType() {
        if (tutorialStep >= 1 && tutorialStep <= 4 || tutorialStep >= 10 && tutorialStep <= 14) {
            return 1;
        }
        if (tutorialStep >= 5 && tutorialStep <= 8 || tutorialStep >= 19 && tutorialStep <= 24) {
            return 0;
        }
        if (tutorialStep == 9) {
            return 5;
        }
        if (tutorialStep >= 15 && tutorialStep <= 18) {
            return 2;
        }
        return noSlot;
    }

    private static boolean isTutorialStation(int slot) {
        if (slot == noSlot) {
            boolean z = false;
            if (tutorialStationType() == -1) {
                z = true;
            }
            return z;
        }
        int type = stationTypes[slot];
        int current;
        // When the current step maps to -1, every slot counts as owned.
        if ((current = tutorialStationType()) == -1) {
            return true;
        }
        boolean z = false;
        if (type == current) {
            z = true;
        }
        return z;
    }

    private static boolean isTutorialOver() {
        boolean z = false;
        if (tutorialActive && tutorialStep > 24) {
            z = true;
        }
        return z;
    }

    /**
     * level must be 1 or more. levelTable holds four shorts per level: field 0 is a delay
     * in seconds and field 3 is a customer count.
     */
    private static void startLevel() {
        for (int i = 0; i < 18; i++) {
            if (stationTypes[i] == 0) {
                clearSlot(i);
            }
        }
        for (int i = 0; i < 4; i++) {
            clearCustomer(i);
        }
        for (int i = 0; i < 50; i++) {
            clearItem(i);
        }
        for (int i = 0; i < 3; i++) {
            fryerItem[i] = emptyItem;
            fryerQueuedItem[i] = emptyItem;
        }
        for (int i = 0; i < 3; i++) {
            grillItem[i] = emptyItem;
            grillSauce[i] = -1;
        }
        for (int i = 0; i < 2; i++) {
            blenderFlavor[i] = -1;
            blenderItem[i] = emptyItem;
        }
        drinksLeft = 0;
        freezeActive = false;
        storedItem = emptyItem;
        drinkRefillPending = false;
        carryingDrink = false;
        heldItem = emptyItem;
        if (level == 1) {
            cash = 0;
        }
        startCash = cash;
        lostMoney = 0;
        earnedBase = 0;
        wastedMoney = 0;
        earnedTips = 0;
        goalReachedTime = -1;
        dayOver = false;
        discardIndex = 0;
        customersLeft = levelTable[(4 * (level - 1)) + 3];
        spawnIndex = 0;
        // spawnIndex becomes the total customer count of all earlier levels. With counts of 5 and 6
        // before level 3 it is 11, which selects the pair at 192+22.
        for (int i = 1; i < level; i++) {
            spawnIndex += levelTable[4 * (i - 1) + 3];
        }
        levelStartTime = gameTime;
        // Pairs start at index 192. The first short is the customer kind and the second is the wait in
        // seconds before the next customer.
        nextCustomerTime = gameTime + (levelTable[192 + 2 * spawnIndex + 1] * 1000);
        if (findSlot(4, 0) != noSlot) {
            refillDrinks();
        }
        resetLevelClock(levelTable[4 * (level - 1)] * 1000);
        if (!tutorialActive) {
            clockRunning = true;
        }
        cursorTime = gameTime + 1000;
    }

    private static int dayEarnings() {
        return earnedBase + earnedTips - lostMoney - wastedMoney;
    }

    /**
     * Needs one of the four entries in state 0. If there is none, slot stays -1 and the indexing
     * below throws.
     */
    private static void spawnCustomer() {
        short kind;
        short cardKind = kind = levelTable[192 + 2 * spawnIndex];
        int i = 0;
        int freeSlot;
        while (true) {
            if (i >= 4) {
                freeSlot = -1;
                break;
            }
            if (customerState[i] != 0) {
                i++;
                continue;
            }
            clearCustomer(i);
            customerType[i] = cardKind;
            customerStartTime[i] = gameTime;
            // Each kind has 8 shorts in customerData. The end time is field 0 times field 2 seconds
            // after now.
            customerTimer[i] = gameTime + (customerData[customerType[i] << 3] * (1000 * customerData[(customerType[i] << 3) + 2]));
            freeSlot = i;
            break;
        }
        int slot = freeSlot;
        customerState[slot] = 1;
        allocSlot(0, slot);
        customersLeft--;
        spawnIndex++;
        nextCustomerTime = gameTime;
        // Once every count customers, the pair index wraps back to the start of this level and the
        // next customer waits an extra 20 s.
        if ((customersLeft % levelTable[4 * (level - 1) + 3]) == 0) {
            spawnIndex -= levelTable[4 * (level - 1) + 3];
            nextCustomerTime += 20000;
        }
        nextCustomerTime += levelTable[192 + (2 * spawnIndex) + 1] * 1000;
        // Kinds 28–31 check bit 2 and kinds 32–35 check bit 4 of field 6 in every other active
        // entry (states 4 and 5 are skipped): +1 if the bit is set, otherwise -1.
        for (int otherSlot = 0; otherSlot < 4; otherSlot++) {
            if (otherSlot != slot && customerState[otherSlot] != 0 && customerState[otherSlot] !=
                    4 && customerState[otherSlot] != 5) {
                if (kind >= 28 && kind <= 31) {
                    shiftCustomerTimes(otherSlot, ((customerData[(customerType[otherSlot] << 3) + 6] & 2) != 0) ? 1 : -1);
                } else if (kind >= 32 && kind <= 35) {
                    shiftCustomerTimes(otherSlot, ((customerData[(customerType[otherSlot] << 3) + 6] & 4) != 0) ? 1 : -1);
                }
            }
        }
    }

    /**
     * The base cost is 50, or 75 when the second link of entry i is set. The loop body runs
     * exactly once.
     */
    private static int computeCost(int i) {
        int cost = 50;
        for (int n = 1; n < 2; n++) {
            if (itemBase[(i << 1) + 1] != emptyItem) {
                cost += 25;
            }
        }
        return cost;
    }

    private static void drawStatusBar() {
        int rightEdge = screenWidth - (screenWidth >> 6);
        for (int x = 0; x < screenWidth; x += 36) {
            drawFrame(127, x, screenHeight, 36, 0);
        }
        graphics.setColor(9906217);
        graphics.drawLine(0, screenHeight - 31 - 1, screenWidth, screenHeight - 31 - 1);
        if (!tutorialActive) {
            // Empty progress bar: left cap, middle pieces, right cap
            drawFrame(310, screenWidth / 3, screenHeight - 12 - 4, 20, 0);
            // The right cap sits at rightEdge − 99. On a 240 px screen (rightEdge 237) the bar
            // spans x 80 to 138, with middle pieces at 86 to 128 in 6 px steps.
            for (int x = screenWidth / 3 + 6; x < screenWidth / 3 + (screenWidth - (screenWidth >> 6) - 32 - 12 - screenWidth / 3 - 4 - 51) - 6; x += 6) {
                drawFrame(311, x, screenHeight - 12 - 4, 20, 0);
            }
            drawFrame(312, screenWidth / 3 + (screenWidth - (screenWidth >> 6) - 32 - 12 - screenWidth / 3 - 4 - 51), screenHeight - 12 - 4, 24, 0);
            // Filled part, clipped to the current progress
            setClipRect(screenWidth / 3, screenHeight - 12 - 4, progressBarWidth, 12);
            drawFrame(307, screenWidth / 3, screenHeight - 12 - 4, 20, 0);
            for (int x = screenWidth / 3 + 6; x < screenWidth / 3 + (screenWidth - (screenWidth >> 6) - 32 - 12 - screenWidth / 3 - 4 - 51) - 6; x += 6) {
                drawFrame(308, x, screenHeight - 12 - 4, 20, 0);
            }
            drawFrame(309, screenWidth / 3 + (screenWidth - (screenWidth >> 6) - 32 - 12 - screenWidth / 3 - 4 - 51), screenHeight - 12 - 4, 24, 0);
        }
        setClipRect(0, 0, screenWidth, screenHeight);
        if (!tutorialActive) {
            int remaining;
            if ((remaining = dayEarnings()) < 0) {
                remaining = 0;
            }
            drawFrame(59, 4, screenHeight, 36, 0);
            drawNumber(remaining, 19, screenHeight - 1, 49, 36, -1);
        }
        drawFrame(126, rightEdge, screenHeight - 4, 40, 0);
        if (!tutorialActive) {
            int iconX = screenWidth - (screenWidth >> 6) - 32 - 12 - 32;
            int slot = 0;
            while (slot < 4) {
                int frame = 119;
                // Slots left of index 4 − lives show the used-up frame, so with 3 lives slot 0 is
                // empty and slots 1 to 3 are full.
                if (slot < 4 - lives) {
                    frame = 121;
                }
                // Only the icon at index 4 − lives is animated, and only once progressFlashTime is set
                // and gameTime has passed it; -1 means no animation.
                if (slot == 4 - lives && progressFlashTime != -1 && gameTime > progressFlashTime) {
                    if (gameTime >= progressFlashTime + 3000) {
                        // The lost life icon falls off the screen
                        int elapsed = gameTime - (progressFlashTime + 3000);
                        // dropY works out to (elapsed² − 464·elapsed)/2000. The icon first rises,
                        // peaking about 26 px up at 232 ms. It is back at its start at 464 ms and
                        // is 268 px lower at 1000 ms.
                        int dropY = (elapsed * 2 * (screenHeight + 15 - (screenHeight - 4 + 1)) - elapsed * 500 + elapsed * elapsed) / 2000;
                        // Moves left half a screen width per second, e.g. 120 px per second on a
                        // 240 px screen.
                        int dropX = -(screenWidth >> 1) * elapsed / 1000;
                        // The emptied icon stays in place while the full one falls away from it.
                        drawFrame(121, iconX, screenHeight - 4 + 1, 40, 0);
                        drawFrame(119, iconX + dropX, screenHeight - 4 + 1 + dropY, 40, 0);
                    } else {
                        // It stays full for 250 ms, then blinks with a 500 ms period until 3000
                        // ms.
                        if (gameTime > progressFlashTime + 250 && gameTime % 500 < 250) {
                            frame = 121;
                        }
                        drawFrame(frame, iconX, screenHeight - 4 + 1, 40, 0);
                    }
                } else {
                    drawFrame(frame, iconX, screenHeight - 4 + 1, 40, 0);
                }
                slot++;
                iconX += 16;
            }
        }
    }

    private static void saveGame(int levelNumber, int totalScore, int livesLeft) {
        // The save flag is cleared first and set only after writeRecord returns, so a failed write
        // leaves continue disabled. In that case saveOptions is not called and the cleared flag is
        // kept only in memory.
        options[6] = 0;
        try {
            bufferOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(bufferOut);
            // Record layout is three ints (level, score, cash), then bytes for lives, 3
            // fryer levels, 3 grill levels, 2 blender level/extra pairs, the drink level, the two station
            // flags and speedLevel. loadGame reads the same order, so both must change
            // together.
            dataOut.writeInt(levelNumber);
            dataOut.writeInt(totalScore);
            dataOut.writeInt(cash);
            dataOut.writeByte(livesLeft);
            for (int n = 0; n < 3; n++) {
                // Values are written as bytes, so each must fit −128..127. loadGame treats
                // negative bytes as empty slots.
                dataOut.writeByte(fryerState[n]);
            }
            for (int n = 0; n < 3; n++) {
                dataOut.writeByte(grillState[n]);
            }
            for (int n = 0; n < 2; n++) {
                dataOut.writeByte(blenderState[n]);
                dataOut.writeByte(unlockedExtras[n]);
            }
            dataOut.writeByte(drinkLevel);
            dataOut.writeByte(findSlot(6, 0) == -1 ? 0 : 1);
            dataOut.writeByte(findSlot(7, 0) == -1 ? 0 : 1);
            dataOut.writeByte(speedLevel);
            byte[] data = bufferOut.toByteArray();
            bufferOut = null;
            dataOut = null;
            writeRecord("savegame", data);
            options[6] = 1;
            // The level is kept as a byte in options, which holds up to 127; the last level is
            // 48.
            options[3] = (byte) levelNumber;
            saveOptions();
        } catch (Exception e) {
        }
        updateContinueItem();
    }

    private static void loadGame() {
        // resetGame runs first so a missing save still leaves a fresh game. A read error returns
        // with the fields read so far already applied.
        resetGame();
        byte[] data;
        // The record is used only while options[6] is 1. deleteSave clears just that flag and
        // leaves the record in place.
        if (options[6] == 1 && (data = readRecord("savegame")) != null) {
            try {
                bufferIn = new ByteArrayInputStream(data);
                dataIn = new DataInputStream(bufferIn);
                level = dataIn.readInt();
                score = dataIn.readInt();
                cash = dataIn.readInt();
                lives = dataIn.readByte();
                for (int n = 0; n < 18; n++) {
                    clearSlot(n);
                }
                // The board is rebuilt from cleared slots before the saved items are re-applied
                // onto it.
                allocSlot(5, clearTrash());
                for (int n = 0; n < 3; n++) {
                    byte value = dataIn.readByte();
                    if (value >= 0) {
                        allocSlot(1, setFryerLevel(n, value));
                    }
                }
                for (int n = 0; n < 3; n++) {
                    byte value = dataIn.readByte();
                    if (value >= 0) {
                        allocSlot(2, setGrillLevel(n, value));
                    }
                }
                for (int n = 0; n < 2; n++) {
                    byte item = dataIn.readByte();
                    if (item >= 0) {
                        allocSlot(3, setBlenderLevel(n, item));
                    }
                    // The item level is read even when the item byte is negative, which keeps the
                    // stream aligned.
                    byte itemLevel = dataIn.readByte();
                    if (itemLevel >= 0) {
                        unlockedExtras[n] = itemLevel;
                        allocSlot(9, n);
                    }
                }
                byte special = dataIn.readByte();
                if (special >= 0) {
                    allocSlot(4, setDrinkLevel(special));
                }
                if (dataIn.readByte() == 1) {
                    freezeActive = false;
                    allocSlot(6, 0);
                }
                if (dataIn.readByte() == 1) {
                    // Only whether the storage exists is stored, so it comes back empty.
                    storedItem = emptyItem;
                    allocSlot(7, 0);
                }
                speedLevel = dataIn.readByte();
                allocSlot(8, 0);
                bufferIn = null;
                dataIn = null;
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    private static void deleteSave() {
        options[6] = 0;
        updateContinueItem();
        saveOptions();
    }

    private static void endGame() {
        // The score is captured first because resetGame at the end zeroes it.
        int finalScore = score;
        loadHighScores(0);
        newHighScore = false;
        // Strictly greater, so a score equal to the tenth entry does not enter the table.
        if (finalScore > highScores[9]) {
            String name = lastName = loadPlayerName();
            String entered = runTextEntry(texts[29], name, 33, 8);
            if (scoreTableId != 0 || highScores == null) {
                loadHighScores(0);
            }
            int insertedAt = -1;
            // Inserts before the first strictly lower score. The new entry goes below existing
            // equal scores and the bottom row is dropped.
            for (int rank = 0; rank < MAX_HIGH_SCORES; rank++) {
                if (finalScore > highScores[rank]) {
                    // Shift the lower entries down; the table holds 5 int columns and 2 name columns of 10 rows
                    for (int row = 8; row >= rank; row--) {
                        for (int column = 0; column < 5; column++) {
                            highScores[row + 1 + column * MAX_HIGH_SCORES] = highScores[row + column * MAX_HIGH_SCORES];
                        }
                        for (int column = 0; column < 2; column++) {
                            highNames[row + 1 + column * MAX_HIGH_SCORES] = highNames[row + column * MAX_HIGH_SCORES];
                        }
                    }
                    // Columns sit at offsets 0, 10, 20, 30 and 40: score, place, a zero, the time
                    // in seconds since the epoch, and a flag set here to 0.
                    highScores[rank] = finalScore;
                    highScores[rank + MAX_HIGH_SCORES] = rank;
                    highScores[rank + MAX_HIGH_SCORES * 2] = 0;
                    highScores[rank + MAX_HIGH_SCORES * 3] = (int) (System.currentTimeMillis() / 1000L);
                    highScores[rank + MAX_HIGH_SCORES * 4] = 0;
                    highNames[rank] = entered;
                    highNames[rank + MAX_HIGH_SCORES] = "";
                    insertedAt = rank;
                    break;
                }
            }
            if (insertedAt >= 0) {
                // Renumber the places; flagged entries with an equal score share a place
                int place = 1;
                int previousScore = -1;
                for (int row = 0; row < MAX_HIGH_SCORES; row++) {
                    // A row shares the previous place only if its score equals the previous one
                    // and its flag column is nonzero. For example, scores 500, 500 (flagged), 400
                    // get places 1, 1, 3. New entries have flag 0, so they never share.
                    if (highScores[row] == previousScore && highScores[row + MAX_HIGH_SCORES * 4] != 0) {
                        highScores[row + MAX_HIGH_SCORES] = place;
                    } else {
                        highScores[row + MAX_HIGH_SCORES] = row + 1;
                        place = row + 1;
                        previousScore = highScores[row];
                    }
                }
                saveHighScores();
            }
            // The stored name prefills the next entry.
            savePlayerName(entered);
            scoreScreenMode = 5;
            newHighScore = true;
            saveHighScores();
        }
        resetGame();
        gameOver = true;
    }

    private static void resetGame() {
        score = 0;
        level = 1;
        lives = 4;
        gameState = 0;
        initGame();
    }

    private static void setGameState(int state) {
        switch (state) {
            case 1:
                if (!tutorialActive) {
                    clockRunning = true;
                }
                break;
            case 2:
                deleteSave();
                endGame();
                break;
            case 3:
                openSlotMenu(4, -1);
                // Adds only what was earned this level on top of startCash.
                score += cash - startCash;
                // Level 48 is the last, so the save is deleted instead of saving level 49.
                if (level >= 48) {
                    deleteSave();
                    break;
                }
                saveGame(level + 1, score, lives);
                break;
            case 5:
                // Levels 1, 13, 25 and 37 load groups 0 to 3.
                if ((level - 1) % 12 == 0) {
                    setStage((level - 1) / 12);
                }
                // Options are saved only when the stored level changes.
                if (level != options[3]) {
                    options[3] = (byte) level;
                    saveOptions();
                }
                // levelTable holds four shorts per level: entry 0 is the time limit in seconds and
                // entry 1 the earnings goal, shown by the level intro message. For example, level 13
                // reads levelTable[48] and [49].
                showMessage(levelTable[4 * (level - 1) + 1], 0);
                resetLevelClock(levelTable[4 * (level - 1)] * 1000);
                break;
            case 6:
                // Intro variant 1 is for the first level, 2 for the first level of each later
                // group, and 0 otherwise.
                if (level == 1) {
                    startLevelMap(1);
                    break;
                }
                if ((level - 1) % 12 == 0) {
                    startLevelMap(2);
                    break;
                }
                startLevelMap(0);
                break;
            case 7:
                {
                    loadGroup(7);
                    String message;
                    // The first level's message has no timeout (-1); later ones close 3000 ms
                    // after showing.
                    if (level <= 1) {
                        introEndTime = -1;
                        message = texts[38];
                        introPicture = 404;
                    } else {
                        introEndTime = gameTime + 3000;
                        message = texts[313];
                        introPicture = 405;
                    }
                    // The box height is the number of whole font lines that fit between y 145 and
                    // the soft-key line, plus 4. The box is centred in that space.
                    drawTextBox(0, message, screenWidth >> 5,
                            (screenHeight - 1 - getFontHeight(1024)) / 2
                            - (145 + ((screenHeight - 1 - getFontHeight(1024) - 145 - 4 - 2 - 2) / getFontHeight(0) * getFontHeight(0) + 4)) / 2 + 145 + 1,
                            screenWidth - (screenWidth >> 5 << 1), (screenHeight - 1 - getFontHeight(1024) - 145 - 4 - 2 - 2) / getFontHeight(0) * getFontHeight(0) + 4, 2, 2, 15,
                            true);
                    break;
                }
            case 9:
                openSlotMenu(5, -1);
                // Losing a life drops the points earned this level and saves the same level with
                // one life fewer, so continuing replays it.
                cash = startCash;
                saveGame(level, score, lives - 1);
                // Starts the falling-icon animation in drawStatusBar.
                progressFlashTime = gameTime;
                break;
            case 10:
                buildOffers();
                offerIndex = 0;
                offerRebuildTime = 0;
                displayedCash = cash;
                cashFlashTime = 0;
                // With no moves available, the selection is left as it was and shopDone is set.
                if (offerCount <= 0) {
                    shopDone = true;
                    break;
                }
                shopDone = false;
                offerSlideStart = -1;
                offerSlideDir = -1;
                selectOffer(0);
                break;
            case 11:
                endGame();
                break;
            default:
                break;
        }
        // gameState is assigned after the handlers, so they still see the previous state. It also
        // overrides the 0 that resetGame sets inside endGame.
        MainCanvas.gameState = state;
    }

    private static void drawLoadingScreen() {
        if (loadComplete) {
            for (int y = 0; y < screenHeight; y += 26) {
                for (int x = 0; x < screenWidth; x += 26) {
                    drawFrame(20, x, y, 20, 0);
                }
            }
        } else {
            graphics.setColor(7446955);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
        }
        String text = texts[18];
        // Shows one to three dots, cycling each frame.
        int dots = frameCount % 3;
        for (int n = 0; n <= dots; n++) {
            text = new StringBuffer().append(text).append('.').toString();
        }
        graphics.setColor(2775432);
        drawString(0, text, screenWidth >> 5, screenHeight - 1 - getFontHeight(1024), 20);
        if (loadComplete && imagesLoaded) {
            if (animationStart == -1) {
                animationStart = frameCount;
            }
            // Seven-step cycle in which each step adds one sprite change. Step 6 draws nothing,
            // giving a blank frame before the cycle repeats.
            int step = (frameCount - animationStart) % 7;
            int sprite = allocItem(0);
            if (step > 0) {
                itemTopping[sprite << 1] = 0;
            }
            if (step > 1) {
                itemBase[(sprite << 1) + 1] = 1;
            }
            if (step > 2) {
                itemTopping[(sprite << 1) + 1] = 1;
            }
            if (step > 3) {
                itemExtra[(sprite << 1) + 1] = 0;
            }
            if (step != 6) {
                drawItemIcon(sprite, screenWidth >> 1, screenHeight >> 1, true, -1, false);
            }
            // The sprite is allocated and released within the same frame, so none is held between
            // frames.
            clearItem(sprite);
        }
    }

    // Enables the "continue" menu entry only while a saved game exists
    private static void updateContinueItem() {
        if (options[6] == 1) {
            resourceTable[545] = 0;
            resourceTable[548] = (short) (resourceTable[548] | 1);
            return;
        }
        resourceTable[545] = 2;
        resourceTable[548] = (short) (resourceTable[548] & ~1);
    }

    private static void startGameAt(int newLevel, int newScore) {
        // Starting at a chosen level discards any saved game first.
        deleteSave();
        resetGame();
        MainCanvas.level = newLevel;
        MainCanvas.score = newScore;
        cash = newScore;
        lives = 4;
        startRequested = true;
    }

    private static void drawMenuBackground() {
        for (int y = 0; y < screenHeight; y += 26) {
            for (int x = 0; x < screenWidth; x += 26) {
                drawFrame(20, x, y, 20, 0);
            }
        }
        boolean framed;
        if (imagesLoaded) {
            // These screens get the framed panel; all others get the header art and coloured body.
            if (screenStack[screenDepth] != 9 && screenStack[screenDepth] != 7 && screenStack[screenDepth] != 8
                    && screenStack[screenDepth] != 5 && screenStack[screenDepth] != 3 && screenStack[screenDepth] != -1) {
                drawFrame(0, screenWidth >> 1, 1, 17, 0);
                for (int x = (screenWidth >> 1) - 109; x >= 0; x -= 37) {
                    drawFrame(7, x, 87, 40, 0);
                }
                for (int x = (screenWidth >> 1) + 109; x < screenWidth; x += 37) {
                    drawFrame(7, x, 87, 36, 0);
                }
                graphics.setColor(16776794);
                graphics.fillRect(0, 87, screenWidth, screenHeight - (screenHeight >> 6) - 25 - 87);
                if (!dialogOpen) {
                    graphics.setColor(16777215);
                    graphics.fillRect(0, highlightY, screenWidth, highlightY + getFontHeight(0) - highlightY);
                }
                for (int x = 0; x < screenWidth; x += 37) {
                    drawFrame(6, x, screenHeight - (screenHeight >> 6), 36, 0);
                }
                // phase runs 0 to 4 each second. The four decorations use staggered phases, so
                // each shows a different frame.
                int phase = 5 * (tickCount % 1000) / 1000;
                drawFrame(phase + 1, 30 + ((screenWidth >> 1) - 109), 15, 33, 0);
                drawFrame(1 + (phase + 1) % 5, 50 + ((screenWidth >> 1) - 109), 18, 33, 0);
                drawFrame(1 + (phase + 2) % 5, 169 + ((screenWidth >> 1) - 109), 25, 33, 0);
                drawFrame(1 + (phase + 3) % 5, 190 + ((screenWidth >> 1) - 109), 12, 33, 0);
                if (!dialogOpen) {
                    graphics.setColor(16777215);
                    graphics.fillRect(0, highlightY, screenWidth, highlightY + getFontHeight(0) - highlightY);
                }
                framed = false;
            } else {
                // The panel margin is (screenWidth >> 5 >> 1) + 1. On a 240 px screen that is 4,
                // giving x 3 and width 234.
                int bottom = screenHeight - 1 - getFontHeight(1024) - ((screenWidth >> 5 >> 1) + 1);
                // Draws the shadow copies 4 px and 2 px offset before the panel itself.
                for (int shadow = 2; shadow > 0; shadow--) {
                    graphics.setColor(16777215);
                    graphics.fillRect((screenWidth >> 5) - ((screenWidth >> 5 >> 1) + 1) + shadow * 2, (screenWidth >> 5 >> 1) + 1 + shadow * 2,
                            screenWidth - (screenWidth >> 5) - (screenWidth >> 5) + 2 * ((screenWidth >> 5 >> 1) + 1), bottom - ((screenWidth >> 5 >> 1) + 1));
                    graphics.setColor(241130);
                    graphics.drawRect((screenWidth >> 5) - ((screenWidth >> 5 >> 1) + 1) + shadow * 2, (screenWidth >> 5 >> 1) + 1 + shadow * 2,
                            screenWidth - (screenWidth >> 5) - (screenWidth >> 5) + 2 * ((screenWidth >> 5 >> 1) + 1) - 1, bottom - ((screenWidth >> 5 >> 1) + 1));
                }
                drawVerticalGradient((screenWidth >> 5) - ((screenWidth >> 5 >> 1) + 1), (screenWidth >> 5 >> 1) + 1, screenWidth - (screenWidth >> 5) - (screenWidth >> 5) + 2 * ((screenWidth >> 5 >> 1) + 1),
                        86 + (screenHeight >> 6) - ((screenWidth >> 5 >> 1) + 1), 16777215, 11459583, 8);
                graphics.setColor(11459583);
                graphics.fillRect((screenWidth >> 5) - ((screenWidth >> 5 >> 1) + 1), 86 + (screenHeight >> 6),
                        screenWidth - (screenWidth >> 5) - (screenWidth >> 5) + 2 * ((screenWidth >> 5 >> 1) + 1), bottom - (86 + (screenHeight >> 6)));
                graphics.setColor(241130);
                graphics.drawRect((screenWidth >> 5) - ((screenWidth >> 5 >> 1) + 1), (screenWidth >> 5 >> 1) + 1,
                        screenWidth - (screenWidth >> 5) - (screenWidth >> 5) + 2 * ((screenWidth >> 5 >> 1) + 1) - 1, bottom - ((screenWidth >> 5 >> 1) + 1));
                drawFrame(21, (screenWidth >> 5 >> 1) + 1 + 4, (screenWidth >> 5 >> 1) + 1 + 4, 20, 0);
                drawFrame(21, screenWidth - ((screenWidth >> 5 >> 1) + 1) - 4, (screenWidth >> 5 >> 1) + 1 + 4, 24, 0);
                framed = true;
            }
        } else {
            framed = false;
        }
        // The title is drawn only on framed screens.
        if (!dialogOpen && framed) {
            String title = texts[titleTextId];
            if (screenStack[screenDepth] == 0 || screenStack[screenDepth] == 3) {
                title = texts[47];
            }
            graphics.setColor(16772710);
            outlineColor = 3158064;
            drawString(1025, title, screenWidth >> 1, screenHeight >> 4, 17);
        }
    }

    private static void applySetting(int index) {
        // Turning setting 4 off during demo mode starts the real game at once.
        if (index == 4 && options[4] == 0 && tutorialActive) {
            tutorialActive = false;
            startLevel();
            setGameState(1);
        }
        if (index == 0) {
            if (options[0] == 0) {
                musicPlaying = false;
                return;
            }
            // musicPlaying keeps the music from being restarted when it is already on.
            if (!musicPlaying) {
                playSound(0, 0);
                musicPlaying = true;
            }
        }
    }

    private static String formatHighScores() {
        StringBuffer buffer = new StringBuffer();
        for (int row = 0; row < MAX_HIGH_SCORES; row++) {
            // Fills fields 1, 2 and 3 of the row template with place, name and score, one row per
            // entry.
            buffer.append(substituteArgument(substituteArgument(substituteArgument(texts[49], new StringBuffer().append(highScores[row + MAX_HIGH_SCORES]).toString(), 1),
                    new StringBuffer().append(highNames[row]).toString(), 2), new StringBuffer().append(highScores[row]).toString(), 3));
        }
        return buffer.toString();
    }

    private static String loadPlayerName() {
        // Returns an empty name when there is no record or it cannot be read.
        String name = "";
        byte[] data;
        if ((data = readRecord("hsname")) != null) {
            try {
                bufferIn = new ByteArrayInputStream(data);
                dataIn = new DataInputStream(bufferIn);
                name = dataIn.readUTF();
                bufferIn = null;
                dataIn = null;
            } catch (Exception e) {
            }
        }
        return name;
    }

    private static void savePlayerName(String name) {
        try {
            bufferOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(bufferOut);
            dataOut.writeUTF(name);
            byte[] data = bufferOut.toByteArray();
            bufferOut = null;
            dataOut = null;
            writeRecord("hsname", data);
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static void drawNameEntry() {
        for (int y = 0; y < screenHeight; y += 26) {
            for (int x = 0; x < screenWidth; x += 26) {
                drawFrame(20, x, y, 20, 0);
            }
        }
        int boxWidth = nameBoxWidth;
        int nameX = (screenWidth >> 1) - (boxWidth >> 1) + 3;
        // A box wider than the screen is narrowed to leave 1 px on each side, and the text starts
        // at x 3.
        if (boxWidth > screenWidth - 2) {
            boxWidth = screenWidth - 2;
            nameX = 3;
        }
        int lineHeight = getFontHeight(0);
        int boxX = (screenWidth >> 1) - (boxWidth >> 1);
        int titleY = screenHeight >> 4;
        String name = inputText;
        graphics.setColor(540784);
        drawString(0, texts[29], screenWidth >> 1, titleY, 17);
        int boxY;
        // The box is never placed higher than screen centre minus 14, which is half its 28 px
        // height.
        if ((boxY = titleY + lineHeight + (lineHeight >> 3)) < (screenHeight >> 1) - 14) {
            boxY = (screenHeight >> 1) - 14;
        }
        int textY = boxY + 14 - (lineHeight >> 1);
        graphics.setColor(16777079);
        graphics.fillRect(boxX, boxY, boxWidth - 1, 27);
        graphics.setColor(4737088);
        graphics.drawRect(boxX, boxY, boxWidth - 1, 27);
        graphics.setColor(540784);
        drawString(0, name, nameX, textY, 20);
        // Underline either the free position or the last typed character
        String shown = inputText;
        int length = shown.length();
        int cursorWidth;
        // While the name is under 8 characters, the underscore shows when it is empty, on blink,
        // or 1000 ms after the last key. Otherwise the last typed character is underlined, which
        // is always the case at 8 characters.
        if (length < 8 && (length <= 0 || cursorVisible || tickCount - lastTapTime > 1000)) {
            cursorWidth = measureString(0, "_");
        } else {
            cursorWidth = measureString(0, shown.substring(length - 1, length));
            shown = shown.substring(0, length - 1);
        }
        int cursorX = nameX + measureString(0, shown);
        int cursorY = textY + lineHeight;
        graphics.drawLine(cursorX, cursorY, cursorX + cursorWidth, cursorY);
        drawSoftKeyLabels(34, 32);
    }

    public MainCanvas() {
        // This constructor sets neither the instance, the owner nor the thread.
        super(false);
    }

    public MainCanvas(MainMidlet owner) {
        super(false);
        MainCanvas.midlet = owner;
        instance = this;
        setFullScreenMode(true);
        // The thread is created here but not started.
        gameThread = new Thread(this);
    }

	// Number of items listed on the current list screen; listItems holds their ids.
	private static int listSize;

	/**
	 * Ends the thread loop: run() and runTextEntry return once they see gameThread cleared. Sounds stop
	 * and the options are saved on the way out.
	 */
	public static void stopGame() {
		gameThread = null;
		stopAllSounds();
		saveOptions();
	}

	// Leaves the MIDlet; destroyApp calls stopGame.
	private static void quit() {
		midlet.destroyApp(false);
	}

	/**
	 * Throws t unchanged without declaring it, so a read error reaches the caller's IOException
	 * handler. Written as "throw rethrow(t)", so the compiler sees the caller end there.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		throw (T) t;
	}

	/**
	 * Builds the menu for the current mode. At start-up the splash comes first: the menu art
	 * (image group 1) is loaded, sound is switched off and the player is asked whether to turn it
	 * on. Out of a game the main menu (screen 0) opens, followed by scoreScreenMode when set. With a
	 * game loaded the pause menu (screen 2) opens over it.
	 */
	private static void initMenu() {
		if (splashActive) {
			screenDepth = 0;
			screenStack[0] = -1;
			loadGroup(1);
			imagesLoaded = true;
			options[0] = 0;
			confirmItem(11);
			return;
		}
		startRequested = false;
		screenDepth = -1;
		if (gameLoaded) {
			pushScreen(2);
			return;
		}
		loadStrings(2);
		if (!menuInitialized) {
			// Without the link property the link item (7) is hidden.
			String url = midlet.getAppProperty("X-Mrg-GMG-URL");
			if (url == null || url.equals("")) {
				resourceTable[573] = 2;
			}
			updateContinueItem();
			menuInitialized = true;
		}
		// Chapter select (item 2) shows once a second chapter is reached; chapters 1 to 4 (items
		// 14 to 17) not reached yet are greyed.
		resourceTable[553] = (short) (options[7] > 1 ? 0 : 2);
		for (int n = 0; n < 4; n++) {
			resourceTable[601 + (n << 2)] = (short) (n < options[7] ? 0 : 1);
		}
		pushScreen(0);
		if (scoreScreenMode != -1) {
			pushScreen(scoreScreenMode);
			scoreScreenMode = -1;
		}
	}

	/**
	 * Reads the current screen's record: resourceTable[535 + screen] is its offset from 473, and
	 * the record holds layout, title text, then for a list the item count and item ids, or for a
	 * text page the kind and its argument.
	 */
	private static void buildScreen() {
		short rec = resourceTable[535 + screenStack[screenDepth]];
		menuMode = resourceTable[473 + rec];
		titleTextId = resourceTable[474 + rec];
		listSize = 0;
		menuScroll = 0;
		menuVisibleRows = (screenHeight - 1 - getFontHeight(0) - (86 + (screenHeight >> 6))) / getFontHeight(0);
		if (menuMode == 0) {
			int first = -1;
			// Empty slots (-1) and hidden items (state 2) are left out of the list.
			for (int n = 0; n < resourceTable[475 + rec]; n++) {
				short item = resourceTable[476 + rec + n];
				if (item != -1 && resourceTable[545 + (item << 2)] != 2) {
					listItems[listSize] = item;
					if (first == -1 && resourceTable[545 + (item << 2)] == 0) {
						first = listSize;
					}
					listSize++;
				}
			}
			// A cursor on an item that can't be chosen moves to the first one that can.
			if (resourceTable[545 + (listItems[menuIndex] << 2)] != 0 && first > -1) {
				menuIndex = first;
			}
		} else {
			// Kind 1 shows text resourceTable[476 + rec]; kind 2 shows that high-score table.
			String text;
			if (resourceTable[475 + rec] == 2) {
				loadHighScores(resourceTable[476 + rec]);
				text = formatHighScores();
			} else {
				text = texts[resourceTable[476 + rec]];
			}
			layoutText(0, text, screenWidth - (screenWidth >> 5) - (screenWidth >> 5), screenHeight - 1 - getFontHeight(0) - (86 + (screenHeight >> 6)), false);
			topLine = 0;
		}
	}

	// Opens a screen above the current one, keeping the current cursor in menuIndexStack.
	private static void pushScreen(int screen) {
		if (screenDepth >= 0) {
			menuIndexStack[screenDepth] = menuIndex;
		}
		screenStack[++screenDepth] = screen;
		menuIndex = 0;
		buildScreen();
	}

	private static void popScreen() {
		menuIndex = menuIndexStack[--screenDepth];
		buildScreen();
	}

	/**
	 * Returns true when item id may act now. An item whose arg is 1 first asks texts[3] with its
	 * label as %1 and returns false; the answer replays it while dialogOpen is still set.
	 */
	private static boolean confirmItem(int id) {
		if (resourceTable[544 + (id << 2)] != 1 || dialogOpen) {
			return true;
		}
		dialogOpen = true;
		menuPressedIndex = id;
		statusText = substituteArgument(texts[3], texts[resourceTable[546 + (id << 2)]], 1);
		layoutText(0, statusText, screenWidth - (screenWidth >> 5) - (screenWidth >> 5), screenHeight - 1 - getFontHeight(0) - (86 + (screenHeight >> 6)), false);
		topLine = 0;
		return false;
	}

	/**
	 * Acts on item id by its type: 1 opens screen arg, 4 flips option byte arg, 5 changes the
	 * volume, and 2 or 3 run the item's own action. Action 1 is fire; 2 and 3 are right and left.
	 */
	private static void activateItem(int id, int action) {
		short type = resourceTable[543 + (id << 2)];
		short arg = resourceTable[544 + (id << 2)];
		if (type == 1 && action == 1) {
			pushScreen(arg);
		}
		if (type == 4 && action == 1) {
			options[arg] = (byte) (1 - options[arg]);
			saveOptions();
			if (arg == 0) {
				stopAllSounds();
			}
			applySetting(arg);
		}
		if (type == 5) {
			// Fire switches between mute and full volume; right and left step by 8 and wrap round.
			if (action == 1) {
				options[1] = (byte) (options[1] > 0 ? 0 : 64);
			} else {
				options[1] += action == 2 ? 8 : -8;
				if (options[1] > 64) {
					options[1] = 0;
				}
				if (options[1] < 0) {
					options[1] = 64;
				}
			}
			// Sound is on exactly while the volume is above 0.
			options[0] = (byte) (options[1] == 0 ? 0 : 1);
			if (options[0] == 0) {
				stopAllSounds();
			}
			setCurrentVolume(options[1]);
			applySetting(0);
			saveOptions();
		}
		if ((type == 2 || type == 3) && action == 1 && confirmItem(id)) {
			if (id == 0) {
				loadGame();
				startRequested = true;
			}
			if (id == 1) {
				startGameAt(1, 0);
			}
			// Chapter n (item 14 + n) starts at its first level.
			if (id >= 14) {
				startGameAt(12 * (id - 14) + 1, 0);
			}
			if (id == 7) {
				openUrl(midlet.getAppProperty("X-Mrg-GMG-URL"));
			}
			if (id == 8) {
				quit();
			}
			if (id == 9) {
				startRequested = true;
			}
			// Quit to the menu: the run loop leaves the game when it sees gameOver.
			if (id == 10) {
				gameOver = true;
				startRequested = true;
			}
			// Turning sound on brings back the volume kept at start-up, or half volume.
			if (id == 11) {
				options[1] = startupVolume;
				if (options[1] == 0) {
					options[1] = 32;
				}
				options[0] = 1;
			}
		}
	}

	/**
	 * Menu keys: a question takes OK (yes), the right soft key (no) and up/down; the splash ends on
	 * any key once it runs; lists move the cursor over the items that can be chosen; text pages
	 * scroll. The right soft key goes back a screen, and at the top exits or resumes the game.
	 */
	private static void handleKeyInput(int id) {
		if (startRequested) {
			return;
		}
		if (dialogOpen) {
			if (matchesKey(id, 262162)) {
				activateItem(menuPressedIndex, 1);
				dialogOpen = false;
			}
			if (matchesKey(id, 43)) {
				dialogOpen = false;
			}
			if (matchesKey(id, 131086)) {
				scrollLine(4);
			}
			if (matchesKey(id, 131088)) {
				scrollLine(2);
			}
			return;
		}
		if (splashActive) {
			if (splashStarted && matchesKey(id, 327704)) {
				splashActive = false;
				initMenu();
				resetKeys();
			}
			return;
		}
		if (menuMode == 0) {
			int step = 0;
			if (matchesKey(id, 131086)) {
				step = -1;
			}
			if (matchesKey(id, 131088)) {
				step = 1;
			}
			// Wraps round and stops on the next item in state 0.
			while (step != 0) {
				menuIndex += step;
				if (menuIndex < 0) {
					menuIndex = listSize - 1;
				}
				if (menuIndex >= listSize) {
					menuIndex = 0;
				}
				if (resourceTable[545 + (listItems[menuIndex] << 2)] == 0) {
					step = 0;
				}
			}
			if (matchesKey(id, 262162)) {
				activateItem(listItems[menuIndex], 1);
			} else if (matchesKey(id, 131101)) {
				activateItem(listItems[menuIndex], 2);
			} else if (matchesKey(id, 131103)) {
				activateItem(listItems[menuIndex], 3);
			}
		} else {
			if (matchesKey(id, 131086)) {
				scrollLine(4);
			}
			if (matchesKey(id, 131088)) {
				scrollLine(2);
			}
		}
		if (matchesKey(id, 43)) {
			if (screenDepth > 0) {
				popScreen();
			} else {
				activateItem(gameLoaded ? 9 : 8, 1);
			}
		}
	}

	/**
	 * Pauses a running game: sounds stop and the pause menu opens over the kept game, which
	 * resumes with its state when the menu sets startRequested.
	 */
	private static void resetToTitle() {
		stopAllSounds();
		inGame = false;
		fullRedraw = true;
		initMenu();
	}

	/**
	 * Draws the splash (the title over the fading colours), a question, a text page, or a list
	 * with the option values, the volume bar, scroll arrows and soft keys.
	 */
	private static void paintMenu() {
		if (splashActive && !dialogOpen) {
			drawVerticalGradient(0, 0, screenWidth, screenHeight, splashColor, splashShade, 24);
			drawFrame(0, screenWidth >> 1, screenHeight >> 1, 3, 0);
			return;
		}
		drawMenuBackground();
		// Outside a question the run loop may sleep when no key has come for 10 s.
		idle = !dialogOpen;
		int top = 86 + (screenHeight >> 6);
		// The right soft key goes back, or at the top resumes the game or exits.
		int back = screenDepth > 0 ? 5 : gameLoaded ? 8 : 7;
		if (dialogOpen || menuMode != 0) {
			graphics.setColor(808375);
			drawText(0, screenWidth >> 5, top, topLine);
			drawScrollArrows(topLine > 0, topLine < maxScroll);
			if (dialogOpen) {
				drawSoftKeyLabels(1, 2);
			} else {
				drawSoftKeyLabels(-1, back);
			}
			return;
		}
		int select = -1;
		for (int n = menuScroll; n < listSize && n - menuScroll < menuVisibleRows; n++) {
			int item = listItems[n] << 2;
			short type = resourceTable[543 + item];
			short arg = resourceTable[544 + item];
			String s = texts[resourceTable[546 + item]];
			int x = screenWidth >> 1;
			// Toggles show On or Off; the volume shows a bar of 8 steps after the label.
			if (type == 4) {
				s = s + " : " + texts[options[arg] == 1 ? 9 : 10];
			}
			if (type == 5) {
				s = s + " : ";
				int width = measureString(0, s);
				x += width - (width + (screenWidth >> 2) >> 1);
				for (int step = 0; step < 8; step++) {
					graphics.setColor((options[1] << 3 >> 6) > step ? 14604130 : 10460274);
					graphics.fillRect(x + step * (screenWidth >> 5), top + 1, (screenWidth >> 5) - 1, getFontHeight(0) - 2);
				}
				x -= width >> 1;
			}
			// Greyed items (state 1) are drawn in grey and offer no left soft key.
			if (resourceTable[545 + item] == 1) {
				graphics.setColor(8421504);
			} else {
				graphics.setColor(808375);
				if (n == menuIndex) {
					select = type == 4 ? 6 : type == 5 ? (options[1] != 0 ? 10 : 9) : 4;
				}
			}
			drawString(0, s, x, top, 17);
			top += getFontHeight(0);
		}
		drawScrollArrows(menuScroll > 0, menuScroll < listSize - menuVisibleRows);
		drawSoftKeyLabels(select, back);
	}

	/**
	 * Draws soft-key labels texts[left] and texts[right]; -1 leaves a key empty. On a wide screen
	 * both sit at the right edge, the left one at the bottom and the right one at the top.
	 */
	private static void drawSoftKeyLabels(int left, int right) {
		graphics.setColor(16772710);
		outlineColor = 3158064;
		int y = screenHeight - 1 - getFontHeight(1024);
		if (left != -1) {
			if (screenWidth > screenHeight) {
				drawString(1024, texts[left], screenWidth - (screenWidth >> 6), y, 24);
			} else {
				drawString(1024, texts[left], screenWidth >> 6, y, 20);
			}
		}
		if (right != -1) {
			drawString(1024, texts[right], screenWidth - (screenWidth >> 6), screenWidth > screenHeight ? screenHeight >> 6 : y, 24);
		}
	}

	/**
	 * Draws the up and down arrows between the soft keys, half a font line high, each over a black
	 * shadow one pixel down and to the left.
	 */
	private static void drawScrollArrows(boolean up, boolean down) {
		int size = screenHeight - (screenHeight - 1 - getFontHeight(1024)) >> 1;
		int y = screenHeight - size;
		int x = screenWidth >> 1;
		for (int pass = 0; pass < 2; pass++) {
			graphics.setColor(pass == 0 ? 0 : 16772710);
			if (up) {
				fillTriangle(x - size, y - 1, x, y - size - 1, x + size, y - 1);
			}
			if (down) {
				fillTriangle(x - size, y + 1, x, y + size + 1, x + size, y + 1);
			}
			x++;
			y--;
		}
	}

	// Moves the station cursor by dx columns and dy rows over the 5x5 grid, wrapping at the edges.
	private static void advanceCursor(int dx, int dy) {
		cursorColumn = wrapIndex5(cursorColumn + dx, 5);
		cursorRow = wrapIndex5(cursorRow + dy, 5);
	}

	// A fryer cooks while its queued item is set; the run loop moves that item to fryerItem once
	// fryerDoneTime has passed.
	private static boolean isFryerBusy(int fryer) {
		return fryerQueuedItem[fryer] != emptyItem;
	}

	// A grill cooks while its sauce is set; the run loop clears the sauce once grillDoneTime has
	// passed.
	private static boolean isGrillBusy(int grill) {
		return grillSauce[grill] != -1;
	}

	// A blender runs while its flavour is set; the run loop clears the flavour once
	// blenderDoneTime has passed.
	private static boolean isBlenderBusy(int blender) {
		return blenderFlavor[blender] != -1;
	}

	// Starts frying a new item of the given base kind (the fryer menu entry). A fryer that is
	// already cooking is left as it is, so the early call made while walking up and the call on
	// arrival start one item only. The cooking time is field 0 of the fryer's upgrade record.
	private static void useFryer(int fryer, int base) {
		if (isFryerBusy(fryer)) {
			return;
		}
		fryerQueuedItem[fryer] = allocItem(base);
		fryerStartTime[fryer] = gameTime;
		fryerDoneTime[fryer] = gameTime + getStationInfo(1, fryerState[fryer], 0);
	}

	// Puts item on the grill and cooks it with the given sauce for field 0 of the grill's
	// upgrade record.
	private static void startGrill(int grill, int item, int sauce) {
		grillItem[grill] = item;
		grillSauce[grill] = sauce;
		grillStartTime[grill] = gameTime;
		grillDoneTime[grill] = gameTime + getStationInfo(2, grillState[grill], 0);
	}

	// Puts item in the blender and mixes it with the given flavour for field 0 of the blender's
	// upgrade record.
	private static void startBlender(int blender, int item, int flavor) {
		blenderItem[blender] = item;
		blenderFlavor[blender] = flavor;
		blenderStartTime[blender] = gameTime;
		blenderDoneTime[blender] = gameTime + getStationInfo(3, blenderState[blender], 0);
	}

	// An item has at most two layers, so top can go onto item only when both have one layer.
	private static boolean canLink(int item, int top) {
		return countLayers(item) + countLayers(top) <= 2;
	}

	// Stacks top as the second layer of item and frees top. Returns false, changing nothing, when
	// the two cannot be stacked.
	private static boolean combineItems(int item, int top) {
		if (!canLink(item, top)) {
			return false;
		}
		itemBase[(item << 1) + 1] = itemBase[top << 1];
		itemTopping[(item << 1) + 1] = itemTopping[top << 1];
		itemExtra[(item << 1) + 1] = itemExtra[top << 1];
		clearItem(top);
		return true;
	}

	// Starts a drink refill; the run loop adds 4 drinks once drinkRefillTime has passed. The
	// refill time is field 0 of the drink station's upgrade record.
	private static void refillDrinks() {
		drinkRefillPending = true;
		drinkRefillStart = gameTime;
		drinkRefillTime = gameTime + getStationInfo(4, drinkLevel, 0);
	}

	// Money lost when a customer walks out: the price of the dish ordered, or of a one-layer dish
	// while no order has been made yet.
	private static int customerPenalty(int customer) {
		return customerState[customer] == 3 ? computeCost(customerOrder[customer]) : 50;
	}

	// True while a freeze holds the customers' timers.
	private static boolean isTimeFrozen() {
		return freezeActive;
	}

	// Sets up station type 1 (fryer) or 2 (grill) at the given cell with level 0.
	private static void addStarterStation(int type, int cell) {
		allocSlot(type, type == 1 ? setFryerLevel(cell, 0) : setGrillLevel(cell, 0));
	}

	// Draws the left width pixels of gauge frame centred on (x, y) by narrowing the clip; the
	// caller restores the clip.
	private static void drawGauge(int x, int y, int width, int frame) {
		setClipRect(x - (getFrameWidth(frame) >> 1), y - (getFrameHeight(frame) >> 1), width, getFrameHeight(frame));
		drawFrame(frame, x, y, 3, 0);
	}

	/**
	 * Fills shopOffers with the shop's offers, three ints each: station type, index and the
	 * level it would get. A station is offered when the station table holds a record for its next
	 * level; of the missing stations of a type only the first is offered.
	 */
	private static void buildOffers() {
		offerCount = 0;
		for (int type = 1; type < 10; type++) {
			boolean missingOffered = false;
			for (int index = 0; index < 3; index++) {
				// current is the level now, -1 for a missing station and -2 for no such station.
				int current;
				switch (type) {
					case 1:
						current = fryerState[index];
						break;
					case 2:
						current = grillState[index];
						break;
					case 3:
						current = index < 2 ? blenderState[index] : -2;
						break;
					case 4:
						current = index == 0 ? drinkLevel : -2;
						break;
					case 6:
					case 7:
						current = index == 0 ? (findSlot(type, 0) == noSlot ? -1 : 0) : -2;
						break;
					case 8:
						current = index == 0 ? speedLevel : -2;
						break;
					case 9:
						// Extras are offered only for a blender that is there.
						current = index < 2 && blenderState[index] != -1 ? unlockedExtras[index] : -2;
						break;
					default:
						current = -2;
						break;
				}
				if (current < -1 || current == -1 && missingOffered || getStationInfo(type, current + 1, 1) == -1) {
					continue;
				}
				if (current == -1) {
					missingOffered = true;
				}
				shopOffers[offerCount * 3] = type;
				shopOffers[offerCount * 3 + 1] = index;
				shopOffers[offerCount * 3 + 2] = current + 1;
				offerCount++;
			}
		}
	}

	/**
	 * Steps the selected offer by dir, wrapping at both ends; 0 keeps it. The offer slides in from
	 * the side of the step over 500 ms, and its text from the station table is laid out below it.
	 */
	private static void selectOffer(int dir) {
		if (offerCount <= 0) {
			return;
		}
		offerIndex = (offerIndex + dir + offerCount) % offerCount;
		offerSlideDir = dir;
		offerSlideStart = gameTime;
		drawTextBox(0, texts[getStationInfo(shopOffers[offerIndex * 3], shopOffers[offerIndex * 3 + 2], 2)], screenWidth >> 4, getLineY(4),
				screenWidth - (screenWidth >> 3), screenHeight - 1 - getFontHeight(1024) - getLineY(4), 0, 2, 0, true);
	}

	/**
	 * Buys the selected offer with the cash, or with checkOnly only tells whether it can be bought.
	 * Nothing is bought while the last purchase is still pending (offerRebuildTime), or when the cash
	 * is short of the price. The bought station blinks at the start of the next day, showing its old
	 * level (-1 for a new one) in the off phases; the offers are rebuilt one second later.
	 */
	private static boolean buyOffer(boolean checkOnly) {
		int type = shopOffers[offerIndex * 3];
		int index = shopOffers[offerIndex * 3 + 1];
		int newLevel = shopOffers[offerIndex * 3 + 2];
		int price = getStationInfo(type, newLevel, 1);
		if (offerCount <= 0 || offerRebuildTime > 0 || cash < price) {
			return false;
		}
		if (checkOnly) {
			return true;
		}
		cash -= price;
		switch (type) {
			case 1:
				setFryerLevel(index, newLevel);
				break;
			case 2:
				setGrillLevel(index, newLevel);
				break;
			case 3:
				setBlenderLevel(index, newLevel);
				break;
			case 4:
				setDrinkLevel(newLevel);
				break;
			case 6:
				freezeActive = false;
				break;
			case 7:
				storedItem = emptyItem;
				break;
			case 8:
				speedLevel = newLevel;
				break;
			default:
				unlockedExtras[index] = newLevel;
				break;
		}
		int slot;
		if ((slot = findSlot(type, index)) == noSlot) {
			slot = allocSlot(type, index);
		}
		stationFlags[slot] = true;
		stationValues[slot] = newLevel - 1;
		cashFlashTime = gameTime;
		offerRebuildTime = gameTime + 1000;
		return true;
	}

	/**
	 * The space above the soft-key line is split into 8 lines; line 4 is its middle.
	 */
	private static int getLineY(int line) {
		return (screenHeight - 1 - getFontHeight(1024)) * line >> 3;
	}

	/**
	 * The shop (state 10): title, the cash counting down after a purchase and blinking for 2 s,
	 * then the selected offer with its picture, price and scrollable text, arrows when there is
	 * more than one offer, and the buy key only while the offer can be bought.
	 */
	private static void drawShop() {
		drawShadedFrame(0, 0, screenWidth, screenHeight, 16776959, 16756220, 16);
		graphics.setColor(636662);
		outlineColor = 16777215;
		drawString(1025, texts[112], screenWidth >> 1, getLineY(1), 33);
		if (cashFlashTime <= 0 || gameTime % 400 < 200) {
			drawString(1024, substituteArgument(texts[113], new StringBuffer().append(displayedCash).toString(), 1), screenWidth >> 1, getLineY(2), 33);
		}
		if (offerCount > 0) {
			int type = shopOffers[offerIndex * 3];
			int newLevel = shopOffers[offerIndex * 3 + 2];
			int slide = 0;
			if (gameTime - offerSlideStart < 500) {
				slide = offerSlideDir * (500 - (gameTime - offerSlideStart)) * screenWidth / 500;
			}
			drawFrame(getStationInfo(type, newLevel, 4), (screenWidth >> 1) + slide, getLineY(3), 3, 0);
			if (offerCount > 1) {
				fillTriangle(4, getLineY(3), 12, getLineY(3) - 8, 12, getLineY(3) + 8);
				fillTriangle(screenWidth - 5, getLineY(3), screenWidth - 13, getLineY(3) - 8, screenWidth - 13, getLineY(3) + 8);
			}
			drawString(1024, substituteArgument(texts[114], new StringBuffer().append(getStationInfo(type, newLevel, 1)).toString(), 1),
					(screenWidth >> 1) + slide, getLineY(4), 33);
			graphics.setColor(0);
			drawText(boxFont, boxX + slide, boxY, topLine);
			if (topLine > 0 || topLine < maxScroll) {
				drawScrollArrows(topLine > 0, topLine < maxScroll);
			}
		}
		drawSoftKeyLabels(33, buyOffer(true) ? 115 : -1);
	}
}
