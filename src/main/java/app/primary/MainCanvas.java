package app.primary;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class MainCanvas extends GameCanvas implements Runnable {
	private static int[] crcTable;
	private static int crc;
	private static int clockBase;
	private static int colCount;
	private static boolean alphaMode;

	private static byte[] ihdrTag = "IHDR".getBytes();

	private static byte[] plteTag = "PLTE".getBytes();

	private static byte[] chunkTrns = "tRNS".getBytes();

	private static byte[] pngEndChunk = "IEND".getBytes();

	private static byte[] pngDataChunk = "IDAT".getBytes();
	private static short[][] palettes;
	private static boolean gameOver2 = false;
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

	private static boolean paused;

	private static int lineHeight;

	private static int height;

	private static byte[] imageData2 = new byte[35020];

	private static int bufOffset;
	/**
	 * frames and frameTypes are parallel arrays indexed by frame number.
	 */
	private static Image[] frames = new Image[427];
	private static int[] frameTypes = new int[427];

	private static int frameDataOffset;

	private static boolean[] soundLoaded;

	private static VolumeControl volumeControl;

	private static Player[] players;

	private static PlayerListener playerListener = new MediaPlayerListener();

	private static int animFrame;

	private static boolean paused2 = false;

	private static int screenWidth;

	private static int screenHeight;
	/**
	 * MIDP font constants: face 64 is proportional and 0 is system; style 1 is bold and 0 is
	 * plain; size 8 is small, 0 medium and 16 large.
	 */
	private static Font smallFont3 = Font.getFont(64, 1, 8);
	private static Font fontDefault = Font.getFont(64, 1, 0);
	private static Font fontLarge = Font.getFont(64, 1, 16);
	private static Font smallFont2 = Font.getFont(0, 0, 8);
	private static int highlightColor;
	private static int lastKey = -1;
	private static int lastSelected = -1;

	private static Graphics screenGraphics = null;

	private static int cameraX = 0;

	private static int cameraY = 0;

	/**
	 * Static initialisers run in order and screenWidth has none, so this starts at 0 and does not
	 * follow later changes to screenWidth.
	 */
	private static int centerX = screenWidth;

	private static int bottomY = screenHeight;

	private static int manaPoints;
	private static int energy;
	private static int idleDeadline;
	private static int hoverIcon;
	private static boolean spriteDirty;
	private static int libraryFrames;
	private static boolean overlayHidden;
	private static int libraryOffset;
	private static int autoScrollX;
	private static int comboCount;
	private static int comboTimer;
	private static int lastTickTime;
	private static int[] rectBuf = new int[4];

	private static byte[] dataB;

	private static byte[] flags;

	private static short[] indexTable;

	private static int[] dataOffsets;

	private static boolean aiEnabled;
	private static boolean simpleMode;
	private static byte spriteFlags;
	private static boolean bonusVisible;
	private static int prestige;

	private static DataInputStream dataStream;

	private static String[] labels = new String[320];

	private static int[] activeIds = new int[20];

	private static boolean[] carrying = new boolean[110];

	private static boolean[] activeFlags = new boolean[20];

	private static int activeCount = 0;

	private static boolean turnActive;

	private static Graphics graphics;

	private static boolean paused3 = false;

	private static boolean slotHighlight;

	private static ByteArrayOutputStream bufferOut;

	private static DataOutputStream dataOut;

	private static ByteArrayInputStream bufferIn;

	private static DataInputStream dataIn;

	private static boolean moonLit;
	private static boolean hasDiscard;
	private static boolean chooserActive;

	public static boolean fastMode;

	private static boolean moveAllowed;
	private static boolean isPaused;

	private static GameMidlet midlet;

	public static Thread gameThread;

	private static MainCanvas instance;

	private static int bossRange;

	private static Object keyLock = new Object();

	private static boolean loading;
	private static boolean loadingScreen;
	private static boolean progress;
	private static boolean musicStopped;
	private static boolean frameReady;
	private static boolean busy;
	private static int bossX;
	private static String helpText;
	private static int[] bounceTable = new int[5];
	private static int[] slopeTable = new int[5];

	private static int[] gridSlots = new int[9];

	private static int bannerX;
	private static int bossHealth;
	private static int bossTimer;
	private static int ammo;
	private static int menuItemHeight;
	private static int hasteTimer;
	private static int bonusStart;
	private static int lastPlayedCard;
	private static int bonus;
	private static int clearState;
	private static int drawXOffset;
	private static int hoverCooldown;
	private static int maxLineWidth;

	private static int[] highScores;

	private static String[] highNames;

	private static int maxWidth;
	private static int fontId;
	private static int points;
	private static int customerTile;

	private static int[] bonusEnds = new int[150];
	private static String[] lineText = new String[150];
	private static String[] itemNames = new String[150];
	private static boolean highlightItem;

	private static int aiMode;
	private static int actionCounter;
	private static int blinkCount;
	private static int energyResult;
	private static int hasDodge;
	private static int pendingInvalidates;
	private static int lastSelectedTile;
	private static int turn;
	private static int shoppingMode;
	private static int cardIndex;
	private static int ammoMax;
	private static int blinkState;
	private static int rowOffset;

	private static String jobName;
	private static String currentLabel;
	private static boolean windowOpen;
	private static int leftOffset;
	private static int frameCount;
	private static int drawModeParam;
	private static int bodyOffset;
	private static boolean gameRunning;

	private static byte[] glyphs;

	private static byte[] editBuf;

	private static boolean debugMode;
	private static boolean running;

	private static Random random;

	private static int[] boxTable;

	private static int thoughtLevel;

	private static String captionText;

	private static int magic;

	private static int[] bossAnim;

	private static int moonTimer;
	private static int goldValue;
	private static int healthValue;
	private static int moodLevel;
	private static int lastSelectedCard;
	private static int comboResult;
	private static int skillPoints;
	private static int discardIndex;
	private static int constrictTimer;
	private static int nextSelect;
	private static int dialogIndex;
	private static int dialogLength;
	private static int meterValue;
	private static int stage;

	private static byte[] saveState;

	private static int lastMeter;
	private static int soundOpacity;
	private static int originalWidth;
	private static int activeTextIndex;
	private static boolean actionGained;
	private static int emptyMarker;
	private static int loadProgress;
	private static int delta;
	private static int targetX;
	private static boolean dirty;
	private static int recentMoves;
	private static int maxHp;
	private static int bestTime;
	private static int assignPlayerIndex;
	private static int initialFuncIndex;
	private static int jadHeight;
	private static int paymentMode;
	private static int slotEnabled;
	private static boolean showContinue;
	private static int originalHeight;

	private static short[] tileImages;

	private static int frameHeight;

	private static int[] mealX;

	private static int[] hands;

	private static short[] bossShapes;

	private static boolean[] inBattle;

	private static int[] markedCells;

	private static int bonusBase;
	private static int maxIndex;
	private static int worldTick;
	private static int jadWidth;

	private static int[] slotValues;
	private static int[] ids;
	private static int[] itemPrices;
	private static int[] dialogTimers;
	private static int[] slotTypes;
	private static int[] cellIndices;
	private static int[] booksX;
	private static int[] moveList;
	private static int[] pageEnding;
	private static int[] chapterDeads;
	private static int[] chapterCoins;
	private static int[] chapterSaves;
	private static int[] activeSprites;
	private static int[] xCoords;
	private static int[] yCoords;
	private static int[] directions;
	private static int[] cellAlpha;
	private static int[] optionListIconId;
	private static int[] optionListType;

	private static boolean topState;
	private static int rotateAngle;
	private static int titleIndex;
	private static int flickerCounter;
	private static int saveSlotIndex;
	private static int walkingAnimFrame;
	private static boolean itemsBuilt;
	private static int autoToggle;
	private static int initialCount;
	private static int mixSrcAlpha;
	private static int mixDstAlpha;
	private static int animalSpeed;

	private static int[] sineTable;
	private static int[] clearCodes;
	private static int[] clearCoords;
	private static int[] scoreTable;
	private static int[] countTable;
	private static int[] offsetTable;
	private static int[] sizeTable;

	private static short[] mapCells;

	private static int animalHeight;
	private static int loadTickCounter;

	private static int[] positionTable;
	private static int[] speedTable;

	private static int borderOffset;
	private static int activeNumber;
	private static int itemCount;
	private static int splashFrame;
	private static boolean compassOn;
	private static boolean mapShown;

	private static int splashWidth;
	private static int loadingScreen2;
	private static int invWidth;
	private static int lineOffset;
	private static int menuBarWidth;
	private static int bonusAccum;
	private static int phaseEnd;
	private static int firstCardIndex;
	private static int animAlpha;
	private static int itemsPerPage;
	private static int locallyDone;
	private static int colorValue;
	private static int bossHP;
	private static int itemIconPageSize;
	private static int savedSlotIndex;
	private static int bossMoveT;
	private static int leftPressed;
	private static int offsetX2;
	private static int paddingRight;
	private static int sword;

	private static boolean explosionActive;
	private static boolean animating;
	private static boolean oniActive;
	private static int activeSkill;
	private static int bottomLeftCircle;
	private static int cardDrawed;
	private static boolean oniDead;

	private static int topLeftCircle;
	private static int moveUsedCount;
	private static int hpBarX0;
	private static int isStarOpen;
	private static int atbTimer;
	private static int cemeteryContents;
	private static int jbX;
	private static int statRemaining;
	private static int lastInputTime;
	private static int hoverIcon2;

	private static boolean aim;
	private static int animationAlpha;
	private static int diminishing;
	private static int booksPerRow;
	private static int scrollOffset;
	private static boolean draw;

	private static int[] indexTable2;

	private static int textTimer;
	private static int attackTurn;
	private static int blinkTime;
	private static int currentTime;
	private static int cursorY;
	private static int zoomLevel;
	private static int tickCount;

	private static short[] cloudData;

	private static boolean soundOn;

	private static int accumulatedTime;
	private static int animationStep;
	private static int ammoLeft;
	private static int armOffset;
	private static int handOffset;
	private static int neckOffset;
	private static int armorValue;
	private static int markerIcon;
	private static int menuMode;
	private static int menuCursorIndex;

	private static boolean musicOn;
	private static int burnTimer;
	private static String titleText;
	private static boolean gameOver;
	private static int freezeTimer;
	private static int blindTimer;
	private static int targetArmor;
	private static boolean canSwipe;
	private static int totalMoves;
	private static int cardsLeft;
	private static int textOffset;
	private static int dayTimeFade;
	private static int clock;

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
	 * clockBase is the write cursor into imageData.
	 */
	private static void appendBytes(byte[] src, int length) {
		for (int n = 0; n < length; n++) {
			imageData[clockBase++] = src[n];
		}

	}

	private static void appendInt(int value) {
		imageData[clockBase++] = (byte) (value >> 24);
		imageData[clockBase++] = (byte) (value >>> 16);
		imageData[clockBase++] = (byte) (value >>> 8);
		imageData[clockBase++] = (byte) value;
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
		clockBase = 0;
		// PNG file signature.
		appendBytes(new byte[] { -119, 80, 78, 71, 13, 10, 26, 10 }, 8);
		// rotateSprite sets paused, so a transposed copy swaps width and height here.
		int w = paused ? height : lineHeight;
		int h = paused ? lineHeight : height;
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
		frameDataOffset = pos - bufOffset;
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
		colCount = clockBase;
		return pos;
	}

	private static Image decodeImage(byte[] buffer, int off, int length) {
		Image i;
		i = Image.createImage(buffer, 0, length);

		return i;
	}

	// Copies the saved pixels back into imageData, mirrored horizontally and/or vertically.
	private static void flipSprite(boolean flipX, boolean flipY) {
		// Clearing paused keeps encodePng's width as lineHeight.
		paused = false;
		int c = 0;
		// w is the step per pixel (±1) and c is the extra step after each row, both times 4 in
		// RGBA mode. For a mirror in x: start at the row's last pixel, step −1, end one before the
		// row start, then c = 2 × lineHeight lands on the next row's last pixel.
		int w = 1;
		int pos = bufOffset + frameDataOffset;
		int sourcePos = frameDataOffset;
		if (flipX) {
			w = -1;
			// Shift binds looser than minus, so this is (lineHeight − 1) × 4 bytes.
			pos += alphaMode ? lineHeight - 1 << 2 : lineHeight - 1;
			if (!flipY) {
				c = lineHeight << 1;
			}
		}
		if (flipY) {
			pos += alphaMode ? lineHeight * (height - 1) << 2 : lineHeight * (height - 1);
			if (!flipX) {
				c = (-lineHeight) << 1;
			}
		}
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < lineHeight; x++) {
				imageData[pos] = imageData2[sourcePos];
				if (alphaMode) {
					imageData[pos + 1] = imageData2[sourcePos + 1];
					imageData[pos + 2] = imageData2[sourcePos + 2];
					imageData[pos + 3] = imageData2[sourcePos + 3];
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
		// Setting paused makes encodePng swap width and height.
		paused = true;
		// Output rows are height pixels long, so a step of height moves one output row down. After
		// a source row, c returns to the top of the next output column. For example, in the
		// default case pos runs base, base+H, … up to base+W·H, then c = −W·H + 1 gives base + 1.
		int w = height;
		int c = (-lineHeight) * height + 1;
		int pos = bufOffset + frameDataOffset;
		int sourcePos = frameDataOffset;
		if (rotate && flipY) {
			w = -height;
			c = height * lineHeight - 1;
			pos += alphaMode ? lineHeight * height - 1 << 2 : lineHeight * height - 1;
		} else if (rotate) {
			c = (-height) * lineHeight - 1;
			pos += alphaMode ? height - 1 << 2 : height - 1;
		} else if (flipY) {
			c = height * lineHeight + 1;
			w = -height;
			pos += alphaMode ? height * (lineHeight - 1) << 2 : height * (lineHeight - 1);
		}
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < lineHeight; x++) {
				imageData[pos] = imageData2[sourcePos];
				if (alphaMode) {
					imageData[pos + 1] = imageData2[sourcePos + 1];
					imageData[pos + 2] = imageData2[sourcePos + 2];
					imageData[pos + 3] = imageData2[sourcePos + 3];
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
	private static int findFrame(int i, int t) {
		int r = indexTable[i + 50];
		// t == 0 gives the untransformed base frame. Otherwise the scan stops one past the slot
		// whose type equals t, which is that variant's frame. Reaching the marker 15 first returns
		// the last variant instead.
		if (t != 0) {
			int type;
			do {
				if ((type = frameTypes[r]) == 15) {
					return r;
				}
				r++;
			} while (type != t);
		}
		return r;
	}

	private static int getFrameHeight(int i) {
		int r = findFrame(i, 0);
		Image img = frames[r];
		return img.getHeight();
	}

	private static int getFrameWidth(int i) {
		int j = findFrame(i, 0);
		Image img = frames[j];
		return img.getWidth();
	}

	private static void loadGroup(int i) {
		// indexTable[i + 41] up to indexTable[i + 42] is group i's frame range. A non-null first
		// frame means the group is already loaded.
		int fr = indexTable[i + 41];
		// Palettes are read once from resource "p". gameOver2 stays false if that throws, so the
		// next call retries. Counts and lengths are unsigned bytes, and entry 0 of each palette
		// stays 0.
		if (!gameOver2) {
			try {
				openResource("p", 0L);
				int t;
				if ((t = dataStream.readByte()) < 0) {
					t += 256;
				}
				palettes = new short[t][];
				for (int x = 0; x < t; x++) {
					int l;
					if ((l = dataStream.readByte()) < 0) {
						l += 256;
					}
					palettes[x] = new short[l];
					for (int j = 1; j < l; j++) {
						palettes[x][j] = dataStream.readShort();
					}

				}

				gameOver2 = true;
			} catch (Exception _ex) {
			}
		}
		if (frames[fr] != null) {
			return;
		}
		try {
			openResource(new StringBuffer("g").append(i).toString(), 0L);
			// readFrame returns the next free index past any variants, so the loop steps over
			// them.
			for (; fr < indexTable[41
					+ (i + 1)]; fr = readFrame(fr)) {
				onTick(2, fr);
			}

			closeResource();
		} catch (Exception _ex) {
		}
	}

	private static void unloadGroup(int i) {
		// Dropping the references lets the images be collected. loadGroup reloads the group
		// because its first frame is then null.
		for (int n = indexTable[i + 41]; n < indexTable[41
				+ (i + 1)]; n++) {
			frames[n] = null;
		}

	}

	private static int readFrame(int r) {
		try {
			int w = dataStream.readUnsignedShort();
			int h = dataStream.readUnsignedShort();
			lineHeight = w;
			height = h;
			int ct = dataStream.readUnsignedByte();
			colorType = ct;
			// The pixels go at the tail of imageData, leaving its last byte unused, so the PNG
			// built from offset 0 has room in front. For example, 32×32 RGBA is 4096 bytes, so sr
			// = 35020 − 4096 − 1 = 30923.
			int sr = 35020 - (lineHeight * height * (ct == 255 ? 4 : 1)) - 1;

			readFully(sr, lineHeight * height * (colorType == 255 ? 4 : 1), imageData);
			paused = false;
			int s = sr + (lineHeight * height * (colorType == 255 ? 4 : 1));
			// imageData2 keeps an untouched copy from offset 0, because encodePng and every
			// transform overwrite imageData.
			int s2 = bufOffset = sr;
			for (int n = s2; n < s; n++) {
				imageData2[n - s2] = imageData[n];
			}

			encodePng(sr);
			frames[r] = decodeImage(imageData, 0, colCount);
			int s1 = dataStream.readByte();
			int limit;
			// The low nibble is the number of transformed variants, 0 to 15. Each following byte
			// is one transform code.
			if ((limit = s1 & 0xf) > 0) {
				int flipping[] = new int[limit];
				for (int n = 0; n < limit; n++) {
					flipping[n] = dataStream.readByte();
				}

				for (int n = 0; n < limit; n++) {
					int flip = flipping[n];
					sr = 0;
					while (sr < frameDataOffset) {
						imageData[sr + bufOffset] = imageData2[sr];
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
					encodePng(bufOffset);
					frames[r + 1] = decodeImage(imageData, 0, colCount);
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

	private static void drawFrame(int r, int x, int y, int anchor, int type) {
		int w = getFrameWidth(r);
		int h = getFrameHeight(r);
		if (type == 1 || type == 3 || type == 6 || type == 7) {
			int t = w;
			w = h;
			h = t;
		}
		// The anchor bits are Graphics HCENTER (1), RIGHT (8), VCENTER (2) and BOTTOM (32);
		// otherwise the point is left/top. Halving with >> 1 rounds odd sizes down. The size comes
		// from the base frame and is swapped for transposing types.
		int x2 = x - ((anchor & 1) != 0 ? w >> 1 : (anchor & 8) != 0 ? w : 0);
		int y2 = y - ((anchor & 2) != 0 ? h >> 1 : (anchor & 32) != 0 ? h : 0);
		int r2 = findFrame(r, type);
		Image img = frames[r2];
		// x2 and y2 are already the top-left corner, and anchor 0 means TOP | LEFT in MIDP.
		graphics.drawImage(img, x2, y2, 0);
	}

	private static void playSound(int i) {
		// animFrame −1 means no player is chosen. Otherwise indexTable[461 + animFrame] picks the
		// player, and i is the volume.
		if (animFrame != -1) {
			setVolume(i, indexTable[461
					+ animFrame]);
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

}
