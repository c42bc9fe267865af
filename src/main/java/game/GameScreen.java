package game;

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
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Game canvas whose state is entirely static, so all drawing and effect code works on one shared
 * board of 9 rows by 10 columns (90 cells) with odd columns shifted down half a cell.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    private static short[][] palettes;
    private static boolean paletteLoaded = false;
    private static byte[] indexBytes = new byte[273873];
    private static int[] pixels;
    private static Image[] images = new Image[236];
    private static int[] transformCodes = new int[235];
    private static int imageWidth;
    private static int imageHeight;
    private static int[] transformedPixels;
    private static int soundEndTime = 0;
    private static int soundPriority = 0;
    private static byte[] soundGroupState;
    private static Player music;
    private static int volume = 100;
    private static Object[] soundData;
    private static boolean soundInitialized = false;
    // Canvas size
    private static int screenWidth;
    private static int screenHeight;
    private static Font smallBoldFont = Font.getFont(64, 1, 8);
    // Fonts
    private static Font boldFont = Font.getFont(64, 1, 0);
    private static Font largeBoldFont = Font.getFont(64, 1, 16);
    private static Font font = Font.getFont(0, 0, 8);
    private static int cursor;
    private static int lastFontId = -1;
    private static int fontSetFrame = -1;
    private static Graphics fontGraphics = null;
    private static int clipX = 0;
    private static int clipY = 0;
    private static int clipW = GameScreen.screenWidth;
    private static int clipH = GameScreen.screenHeight;
    private static int frameCount;
    // Time
    private static int smoothTime;
    private static int playTime;
    private static int timeStep;
    private static int curTime;
    private static boolean blinkOn;
    private static int fpsTimer;
    private static int blinkTimer;
    private static boolean timingFlag;
    private static int currentTime;
    private static int previousTime;
    private static int historyCount;
    private static int averageDelta;
    private static int startTime;
    private static int[] tickHistory = new int[4];
    private static byte[] settings;
    private static byte[] soundTypes;
    private static short[] config;
    private static int[] offsets;
    private static boolean showLoadProgress;
    private static boolean progressBarReady;
    private static byte savedVolume;
    private static boolean loadingBoxPending;
    private static int loadingDotStep;
    private static DataInputStream resourceIn;
    private static String[] strings = new String[204];
    private static int[] keyQueue = new int[20];
    private static boolean[] keysDown = new boolean[110];
    private static boolean[] keyPressFlags = new boolean[20];
    private static int keyQueueLength = 0;
    private static boolean keyEventArrived;
    // Display
    private static Graphics drawTarget;
    private static Graphics screenGraphics;
    private static boolean paintRequested = false;
    private static boolean paintFinished;
    private static ByteArrayOutputStream saveBuffer;
    private static DataOutputStream dataOut;
    private static ByteArrayInputStream loadBuffer;
    private static DataInputStream loadIn;
    private static boolean gameLoaded;
    private static boolean inGame;
    private static boolean loadingFrame;
    public static boolean paused;
    private static boolean needsRepaint;
    private static boolean backgroundDirty;
    /**
     * The MIDlet that owns this canvas.
     */
    private static MainMidlet midlet;
    public static Thread gameThread;
    private static GameScreen instance;
    private static int lastKeyTime;
    private static Object lock = new Object();
    private static boolean menuDrawn;
    private static boolean menuClosed;
    private static boolean introRunning;
    private static boolean confirmOpen;
    private static boolean canSkip;
    private static boolean mainMenuPrepared;
    private static int confirmButton;
    private static int bgCellHeight;
    private static String confirmText;
    private static int[] menuTypes = new int[5];
    private static int[] cursorStack = new int[5];
    private static int[] menuItems = new int[9];
    private static int menuDepth;
    private static int menuCursor;
    private static int menuItemCount;
    private static int menuLayout;
    private static int menuTitleId;
    private static int firstVisibleItem;
    private static int pendingSubmenu;
    private static int pendingAction;
    private static int menuTextLine;
    private static int visibleRows;
    private static int pageIndex;
    private static int scoreTableId;
    private static int[] highScores;
    private static String[] scoreNames;
    // Last laid out text
    private static String currentText;
    // Text runs: six shorts per word (start, length, x, y, width, height); a negative entry switches font or color
    private static short[] textRuns = new short[1200];
    // Top y of every laid out line
    private static short[] lineTops = new short[200];
    // Image runs: four shorts per image (id, x, y, height)
    private static short[] imageRuns = new short[80];
    private static int runCount;
    private static int imageRunCount;
    private static int scrollLineCount;
    private static int lineCount;
    private static int viewHeight;
    private static int layoutHeight;
    private static int layoutMode;
    private static int savedBoxXOffset;
    private static int linesPerPage;
    private static int pageCount;
    private static int maxLineIndex;
    private static int savedBoxFont;
    private static int savedBoxWidth;
    private static int savedBoxHeight;
    private static String savedBoxText;
    private static boolean savedBoxCentered;
    private static int boxX;
    private static int boxY;
    private static int boxW;
    private static int boxH;
    private static int textOriginX;
    private static int textOriginY;
    private static int maxLineWidth;
    private static int textFont;
    private static int currentLine;
    private static boolean linesReady;
    // Text input
    private static String editText;
    private static int editLeftLabel;
    private static String caption;
    private static boolean textEntryActive;
    private static int maxNameLength;
    private static int lastCharKey;
    private static int lastCharTime;
    private static int charCycleIndex;
    private static byte[] keyCharStarts;
    private static byte[] charTable;
    private static boolean textConfirmed;
    private static Random random;
    private static int[] directionCodes;
    private static int lastProgressTime;
    // Cell/tile system
    private static byte[] neighbourOffsets;
    private static byte[] directionVectors;
    private static byte[] cellCodes;
    private static byte[] cellFlags;
    private static int[] chainCells;
    private static int chainLength;
    private static byte[] kindWeights;
    private static int kindWeightSum;
    private static byte[] modifierWeights;
    private static int modifierWeightSum;
    private static boolean boardChanged;
    private static int[] stateStack;
    private static int stateDepth;
    private static int stateTime;
    private static int stepTime;
    private static String[] messageTexts;
    private static int msgHead;
    private static int msgTail;
    private static int msgDelay;
    private static byte[] cellAnims;
    private static boolean boardImageReady;
    private static boolean fullRedraw;
    private static boolean redrawBoard;
    private static int animStartTime;
    private static int nextSparkleTime;
    private static int nextOverlayEffectTime;
    private static int shownScore;
    private static String scoreText;
    private static int timeBarValue;
    private static int progressBarValue;
    private static int logoSlide;
    private static int numberBoxSlide;
    private static int bracketInset;
    private static int headingSlide;
	private static int bgCellWidth;
    private static int[] cursorPos;
    private static int boardOffsetX;
    private static int boardOffsetY;
    private static int spawnAccumulator;
    private static int scrollIndex;
    private static int progressBarX;
    private static int progressBarY;
    private static int progressBarDir;
    private static int progressBarLength;
    private static int timeBarX;
    private static int timeBarY;
    private static int timeBarDir;
    private static int timeBarLength;
  private static int flashTimer;
  private static int animEndTime;
  private static int comboCount;
    private static int[] barRect;
    private static int[] stageSprites;
    private static int[] colorRamp;
    private static int bonusTimer;
    private static int bonusTier;
    private static int loadedWorld;
    private static int arrowSpacing;
    private static int arrowY;
    private static byte[] stageLayerOffsets;
    private static int sidePanelTextId;
    private static boolean sidePanelShowsTier;
    private static int panelMode;
    private static int msgTextId;
    private static int msgTitleId;
    private static int msgImage;
    // Effect slots of 7 ints: type, start time, duration, cell index, then three parameters.
    private static int[] effectQueue;
    private static int cursorCell;
    private static boolean continueChosen;
	private static boolean altStep;
    private static int timeLimit;
    private static int timeUsed;
    private static int elapsedWork;
    private static int totalWork;
    private static byte wandererStartCell;
    private static byte wandererDelay;
    private static boolean timeLowWarned;
    private static int countUpStart;
    private static String levelLabel;
    private static String stageLabel;
    private static boolean outcomeShown;
    private static boolean confirmPending;
    private static byte[] savedGame;
    private static int totalScore;
    private static int lastWidth;
    private static int lastHeight;
    private static boolean exitRequested;
    private static int frameDelta;
    private static int gameTime;
    private static int heldKey;
    private static int holdUntil;
    private static int keyRepeatCount;
    private static byte[] milestoneLevels;
    private static int longestChain;
    private static int bestScore;
    private static int maxHiveMultiplier;
    private static int timeBonus;
    private static int roundScore;
    private static int chainHiveCount;
    private static int lastHiveCell;
    private static int activeCell;
    private static int rateFactor;
    private static int holdTimer;
    private static int idleTimer;
    private static int wandererDirection;
    private static int cycleLength;
    private static int wandererMoves;
    private static int shakeOffsetX;
    private static int shakeOffsetY;
    private static int shakeCountdown;
    private static int introClock;
    private static int introCodeIndex;
    private static int introFrameX;
    private static boolean introHolding;
    private static boolean pauseRequested;
    private static int currentMusic;

    /**
     * Copies pixels into transformedPixels in flipped order; pixels must hold imageHeight by imageWidth
     * values and transformedPixels must be at least that size. rowStep undoes the inner loop's travel when
     * the step runs backwards.
     */
    private static void copyFlipped(boolean flipX, boolean flipY) {
        int srcIndex = 0;
        int destIndex = srcIndex;
        int step = 1;
        int rowStep = 0;

        if (flipX) {
            step = -1;
            // Mirrored rows start at the last column of the first row, e.g. width 16 starts at
            // index 15.
            destIndex += (imageWidth - 1);
            if (!flipY) {
                // After writing a row backwards, destIndex sits one before that row's start, so
                // adding twice the width lands at the next row's last pixel: width 16 moves from
                // -1 to 31.
                rowStep = imageWidth << 1;
            }
        }

        if (flipY) {
            // Flipped rows start at the first pixel of the bottom row: width 16 and height 8 start
            // at 112.
            destIndex += (imageWidth * (imageHeight - 1));
            if (!flipX) {
                // After a forward row destIndex is at the next row's start, so subtracting twice
                // the width moves up one row instead.
                rowStep = -imageWidth << 1;
            }
        }

        // With both flips rowStep stays 0, because a fully reversed walk just continues from one
        // row's start to the previous row's end.
        for (int y = 0; y < imageHeight; y++) {
            for (int x = 0; x < imageWidth; x++) {
                transformedPixels[destIndex] = pixels[srcIndex];
                destIndex += step;
                srcIndex++;
            }
            destIndex += rowStep;
        }
    }

    // Copies pixels while rotating
    // Same code as copyFlipped but with modified step/rowStep values
    private static void copyRotated(boolean flipX, boolean flipY) {
        // The destination is height pixels wide, so each source row becomes a destination column.
        // Moving one destination row means a step of imageWidth.
        int srcIndex = 0;
        int destIndex = srcIndex;
        int step = imageHeight;
        // After a source row, destIndex is width times height further on; rowStep returns to the
        // top and moves one column right. For 16 by 8 it goes back 128 and adds 1.
        int rowStep = -imageWidth * imageHeight + 1;

        if (flipX && flipY) {
            step = -imageHeight;
            rowStep = (imageHeight * imageWidth) - 1;
            // Both flags start at the last destination pixel and run backwards, so rowStep mirrors
            // the base case.
            destIndex += (imageWidth * imageHeight) - 1;
        } else if (flipX) {
            // Columns fill right to left here: each row starts at the top of the previous column.
            rowStep = -imageHeight * imageWidth - 1;
            destIndex += imageHeight - 1;
        } else if (flipY) {
            rowStep = imageHeight * imageWidth + 1;
            step = -imageHeight;
            // Columns fill bottom to top, starting at the last destination row.
            destIndex += (imageHeight * (imageWidth - 1));
        }

        for (int y = 0; y < imageHeight; y++) {
            for (int x = 0; x < imageWidth; x++) {
                transformedPixels[destIndex] = pixels[srcIndex];
                destIndex += step;
                srcIndex++;
            }
            destIndex += rowStep;
        }
    }

    // Transformed copies follow the base image; the transform list ends with 15
    private static int findFrame(int frameSetIndex, int transform) {
        // Indices from 213 upward go straight to images without a lookup, e.g. the offscreen slot
        // 235.
        if (frameSetIndex >= 213) {
            return frameSetIndex;
        }

        // config from 49 maps a frame set to the images slot of its untransformed image.
        frameSetIndex = config[frameSetIndex + 49];

        if (transform == 0) {
            return frameSetIndex;
        }

        int tf;
        // Walks the transform codes after the base image. If the code is missing, the scan stops
        // at the end marker 15 and returns that slot, so a missing transform does not run past the
        // list.
        do {
            tf = transformCodes[frameSetIndex];
            if (tf == 15) {
                return frameSetIndex;
            }
            // The slot after the matching code holds the image, because loadImage stores a
            // transform's image one past its code.
            frameSetIndex++;
        } while (tf != transform);

        return frameSetIndex;
    }

    // Returns the height of the untransformed image of a frame set. Returns 0 if it is not loaded
    private static int getImageHeight(int frameSetIndex) {
        frameSetIndex = findFrame(frameSetIndex, 0);

        if (images[frameSetIndex] == null) {
            return 0;
        }

        return images[frameSetIndex].getHeight();
    }

    // Same code as getImageHeight but gets the width instead
    private static int getImageWidth(int frameSetIndex) {
        frameSetIndex = findFrame(frameSetIndex, 0);

        if (images[frameSetIndex] == null) {
            return 0;
        }

        return images[frameSetIndex].getWidth();
    }

    /**
     * Loads the shared palette table once, then every image of the group unless its first slot is
     * already filled. Errors are ignored, so a failed load leaves slots null and the size helpers
     * then return 0.
     */
    private static void loadImageGroup(int imageGroup) {
        int imageIndex = config[imageGroup + 38];

        // paletteLoaded only marks that the palette file "p" was read; it turns true only after a full
        // read.
        if (!paletteLoaded) {
            try {
                openStream("p", 0L);

                int levels = resourceIn.readByte();
                // Counts are stored as unsigned bytes, so -1 here means 255.
                if (levels < 0) levels += 256;
                palettes = new short[levels][];

                for (int i = 0; i < levels; i++) {
                    int entries = resourceIn.readByte();
                    if (entries < 0) entries += 256;
                    palettes[i] = new short[entries];

                    // Entry 0 stands for a transparent pixel and is not stored
                    int current = 1;
                    while (current < entries) {
                        palettes[i][current] = resourceIn.readShort();
                        current++;
                    }
                }

                paletteLoaded = true;
            } catch (Exception ignored) {
            }
        }

        // If the first image in the group is loaded, return early
        if (images[imageIndex] != null) return;

        try {
            openStream("g" + imageGroup, 0L);

            // A group runs up to the next group's start in config, so group n needs an entry at 38
            // + n + 1.
            int endIndex = config[38 + (imageGroup + 1)];
            while (imageIndex < endIndex) {
                updateLoadProgress(2, imageIndex);
                // loadImage returns the next free slot past the image and its transformed copies.
                imageIndex = loadImage(imageIndex);
            }

            closeStream();
        } catch (Exception ignored) {
        }
    }

    /**
     * Clears only the images references. transformCodes keeps its transform codes, so a reload writes the
     * same slots again.
     */
    private static void unloadImageGroup(int imageGroup) {
        int startIndex = config[imageGroup + 38];
        int endIndex = config[38 + (imageGroup + 1)];
        for (int i = startIndex; i < endIndex; i++) {
            images[i] = null;
        }
    }

    /**
     * Reads one image header and its palette-indexed pixels, builds the RGB image and any
     * transformed copies. Returns the next free images slot. A failed read still advances one
     * slot.
     */
    private static int loadImage(int imageIndex) {
        try {
            int width = resourceIn.readUnsignedShort();
            int height = resourceIn.readUnsignedShort();
            int levelIndex = resourceIn.readUnsignedByte();

            int totalPixelCount = width * height;
            if (levelIndex == 255) {
                // Level index 255 marks four times the pixel bytes. Only the first width times
                // height bytes are converted below.
                totalPixelCount *= 4;
            }

            int bufferSize = 5 + totalPixelCount;

            // The 5 header bytes were read already, so only pixel data goes to indexBytes. The image
            // must fit within indexBytes's fixed size.
            readStream(0, bufferSize - 5, indexBytes);

            int alphaBits = 0;

            pixels = new int[width * height];
            imageWidth = width;
            imageHeight = height;
            // transformedPixels points at pixels until the first transform gets its own array; the copy
            // helpers read pixels and write transformedPixels.
            transformedPixels = pixels;

            // Transform indexed pixel data into RGB
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int index = (indexBytes[x + (y * width)] & 0xFF);
                    short texel = palettes[levelIndex][index];
                    int rgbTransparent = 0;
                    if (index != 0) {
                        // Expands a 5-6-5 colour into opaque ARGB, with the low bits zero: red 31
                        // gives 0xF8 in the red byte.
                        rgbTransparent = (texel << 3) & 248 | (texel << 5) & 64512 | (texel << 8) & 16252928 | 0xff000000;
                    } else {
                        // Any index-0 pixel makes the whole image use alpha; those pixels stay
                        // fully transparent at 0.
                        alphaBits = 32;
                    }

                    pixels[x + (y * width)] = rgbTransparent;
                }
            }

            images[imageIndex] = Image.createRGBImage(pixels, width, height, alphaBits > 0);
            byte transforms = resourceIn.readByte();
            // Only the low four bits give the copy count, so at most 15 transformed copies follow.
            int transformCount = transforms & 0xF;
            if (transformCount > 0) {
                for (int i = 0; i < transformCount; i++) {
                    transformedPixels = new int[width * height];
                    byte transformFlags = resourceIn.readByte();
                    boolean needsFinalImageResize = false;
                    switch (transformFlags) {
                        case 1: // Rotate 90
                            copyRotated(true, false);
                            needsFinalImageResize = true;
                            break;
                        case 2: // Rotate 180
                            copyFlipped(true, true);
                            break;
                        case 3: // Rotate 270
                            copyRotated(false, true);
                            needsFinalImageResize = true;
                            break;
                        case 4: // Horizontal invert
                            copyFlipped(true, false);
                            break;
                        case 5: // Vertical invert
                            copyFlipped(false, true);
                            break;
                        case 6: // Transpose
                            copyRotated(false, false);
                            needsFinalImageResize = true;
                            break;
                        case 7: // Transpose Diagonal
                            copyRotated(true, true);
                            needsFinalImageResize = true;
                            break;
                        default:
                            break;
                    }

                    if (!needsFinalImageResize) {
                        // Copy i goes to slot imageIndex+1 while its code goes to imageIndex.
                        // findFrame depends on this pairing.
                        images[imageIndex + 1] = Image.createRGBImage(transformedPixels, width, height, alphaBits > 0);
                    } else {
                        // Rotations and transposes swap the dimensions of the result.
                        images[imageIndex + 1] = Image.createRGBImage(transformedPixels, height, width, alphaBits > 0);
                    }

                    transformCodes[imageIndex] = transformFlags;
                    imageIndex++;
                    transformedPixels = null;
                }

                // Add end-marker to transformations listing
                transformCodes[imageIndex] = 15;
            }
        } catch (Exception ignored) { }

        // The last transformed copy is at imageIndex, so the next image starts one past it.
        pixels = null;
        return imageIndex + 1;
    }

    // Draws a frame clipped to a 20 pixel wide strip inside the current clip area
    private static void drawSpriteClipped(int frameSetIndex, int x, int y, int anchor, int transform, int height, int width, int offsetY) {
        // Anchor 0 means top-left; the anchor argument is not used here. The strip is always 20
        // pixels wide.
        int minX = x - anchorX(0, 20);
        int minY = y - anchorY(0, height);
        // Draws nothing when the strip lies fully off screen.
        if (minX < screenWidth && minY < screenHeight && minX + 20 >= 0 && minY + height >= 0) {
            int clipHeight = height;
            int clipWidth = 20;
            int clipY = minY;
            int clipX = minX;
            int clipRight = minX + clipWidth;
            int clipBottom = clipY + clipHeight;

            if (clipX < GameScreen.clipX) {
                clipX = GameScreen.clipX;
            }

            if (clipY < GameScreen.clipY) {
                clipY = GameScreen.clipY;
            }

            if (clipRight > GameScreen.clipW + GameScreen.clipX) {
                clipRight = GameScreen.clipW + GameScreen.clipX;
            }

            if (clipBottom > GameScreen.clipH + GameScreen.clipY) {
                clipBottom = GameScreen.clipH + GameScreen.clipY;
            }

            // The clip is the strip intersected with the area from applyClip's origin clipX, clipY
            // with size clipW by clipH.
            drawTarget.setClip(clipX, clipY, clipRight - clipX, clipBottom - clipY);
            // The whole frame is drawn shifted up by offsetY; the clip shows only the strip.
            drawFrame(frameSetIndex, minX, minY - offsetY, 0, 0);
            applyClip();
        }
    }

    // Transforms 1, 3, 6 and 7 swap the frame's width and height
    private static void drawFrame(int frameSetIndex, int x, int y, int anchor, int transform) {
        int width = getImageWidth(frameSetIndex);
        int height = getImageHeight(frameSetIndex);
        if (transform == 1 || transform == 3 || transform == 6 || transform == 7) {
            int swap = width;
            width = height;
            height = swap;
        }

        int drawX = x - anchorX(anchor, width);
        int drawY = y - anchorY(anchor, height);

        // Size comes from the base image, while the drawn image is the transformed copy for this
        // code.
        int frameIndex = findFrame(frameSetIndex, transform);
        // Anchor adjustment is done above, so drawImage is given 0.
        drawTarget.drawImage(images[frameIndex], drawX, drawY, 0);
    }

    private static void releaseOffscreen(int imageSlot) {
        images[235] = null;
    }

    private static void targetOffscreen(int offscreenIndex) {
        // images[235] must hold a mutable image before this is called; after releaseOffscreen it
        // does not.
        drawTarget = images[235].getGraphics();
    }

    // Maps audio file type to mime type, null if not supported
    private static String getMimeType(int type) {
        switch (type) {
            case 1: // MIDI
                return "audio/midi";
            case 3: // WAV
                return "audio/x-wav";
            case 4: // AMR
                return "audio/amr";
            case 9: // MP3
                return "audio/mpeg";
            case 15: // AAC
                return "audio/aac";
            case 16: // MP4
                return "audio/mp4";
            default:
                return null;
        }
    }

    private static void setVolume(int volumeSetting) {
        // Maps 0 to 64 onto 0 to 100, e.g. 32 gives 50. The *256 >> 8 leaves the value the same.
        int result = ((volumeSetting * 100) >> 6) * 256 >> 8;

        if (result > 100) {
            result = 100;
        } else if (result < 0) {
            result = 0;
        }

        volume = result;

        for (int i = 0; i < 24; i++) {
            if (soundData[i] instanceof Player) {
                try {
                    ((VolumeControl) ((Player) soundData[i]).getControl("VolumeControl")).setLevel(volume);
                } catch (Exception ignored) { }
            }
        }

        if (music instanceof Player) {
            try {
                ((VolumeControl) music.getControl("VolumeControl")).setLevel(volume);
            } catch (Exception ignored) { }
        }
    }

    private static void loadSounds() {
        for (int soundGroups = 0; soundGroups < 2; soundGroups++) {
            // Only groups marked 1 (requested, not loaded) are read; after loading they become 2.
            if (soundGroupState[soundGroups] != 1) {
                continue;
            }

            short offset = config[soundGroups + 264];
            short count = config[(soundGroups - 0) + 262];

            // The sound file is opened at the group's start offset, and entries are read one after
            // another, so their order must match the file.
            openStream("s", offsets[offset + 4]);
            // Frees memory before reading whole sound files into byte arrays.
            System.gc();

            for (int index = offset; index < offset + count; index++) {
                updateLoadProgress(3, index);

                byte type = soundTypes[index];
                int length = offsets[index + 52];
                short bufferIndex = config[index + 266];

                try {
                    byte[] tempBuffer = new byte[length];
                    readStream(0, length, tempBuffer);

                    try {
                        // Type 0 has no playable data; its bytes are still read so the stream
                        // stays in step.
                        if (type == 0) {
                            soundData[bufferIndex] = null;
                        } else if (type != 3) {
                            // Types other than WAV are kept as raw bytes and played through the
                            // single shared music player.
                            soundData[bufferIndex] = tempBuffer;
                        } else {
                            // WAV entries become prefetched players so they can restart at once.
                            soundData[bufferIndex] = Manager.createPlayer(new ByteArrayInputStream(tempBuffer), getMimeType(type));
                            ((Player) soundData[bufferIndex]).prefetch();

                            try {
                                ((VolumeControl) ((Player) soundData[bufferIndex]).getControl("VolumeControl")).setLevel(volume);
                            } catch (Exception ignored) { }
                        }
                    } catch (Exception ignored) { }
                } catch (Exception ignored) { }
            }

            soundGroupState[soundGroups] = 2;
        }
    }

    /**
     * Marks a sound group as requested and loads it at once when sound is on; otherwise loading
     * waits until later. The first call sets up the state arrays.
     */
    private static void prepareSound(int soundGroup) {
        if (!soundInitialized) {
            soundGroupState = new byte[2];
            soundData = new Object[24];

            for (int soundChannel = 0; soundChannel < 2; soundChannel++) {
                soundGroupState[soundChannel] = 0;
            }
            soundInitialized = true;
        }

        if (soundGroupState[soundGroup] > 0) {
            return;
        }
        soundGroupState[soundGroup] = 1;

        if (settings[0] != 0) {
            loadSounds();
        }
    }

    private static void releaseSound(int releasedGroup) {
        if (!soundInitialized) {
            return;
        }

        stopSound(1);

        // A group only requested but not loaded has nothing to close; it is just reset.
        if (soundGroupState[1] != 2) {
            soundGroupState[1] = 0;
            return;
        }

        short offset = config[265];
        short count = config[263];

        for (int index = offset; index < offset + count; index++) {
            byte type = soundTypes[index];

            if (type != 1 && type != 4 && type != 3 && type != 9 && type != 16 && type != 15) {
                continue;
            }

            short bufferIndex = config[index + 266];

            try {
                if (soundData[bufferIndex] instanceof Player) {
                    ((Player) soundData[bufferIndex]).close();
                }
                soundData[bufferIndex] = null;
            } catch (Exception ignored) { }
        }

        soundGroupState[1] = 0;
    }

    // Plays a sound
    // Index: global sound index
    // Priority: sound priority
    // Loop count: number of loops, 0 for infinite
    private static void playSound(int index, int priority, int loopCount) {
        byte type = soundTypes[index];

        if (settings[0] == 0 || type == 0) {
            return;
        }

        // Non-WAV sounds lock out lower priority ones until the current one's estimated end frame.
        if (type != 3 && priority < soundPriority && smoothTime < soundEndTime) {
            return;
        }

        if (type != 3) {
            // Keep lower priority sounds out until this one is expected to end
            soundEndTime = (loopCount == 0) ? Integer.MAX_VALUE : smoothTime + offsets[index + 28] * loopCount;
            soundPriority = priority;
        }

        short bufferIndex = config[index + 266];

        if (type != 1 && type != 4 && type != 3 && type != 9 && type != 16 && type != 15) {
            return;
        }

        // Restart a prefetched player, otherwise create a new shared player from the raw data
        try {
            if (soundData[bufferIndex] instanceof Player) {
                // A loop count of 1 is the player default, so it is not set; 0 maps to -1, which
                // means endless.
                if (loopCount != 1) {
                    try {
                        ((Player) soundData[bufferIndex]).setLoopCount(loopCount == 0 ? -1 : loopCount);
                    } catch (Exception ignored) { }
                }

                ((Player) soundData[bufferIndex]).setMediaTime(0L);
                ((Player) soundData[bufferIndex]).start();
                return;
            }

            // Only one music player exists at a time; starting another closes the one before.
            if (music != null) {
                music.close();
            }

            music = Manager.createPlayer(new ByteArrayInputStream((byte[]) soundData[bufferIndex]), getMimeType(type));
            music.realize();

            try {
                ((VolumeControl) music.getControl("VolumeControl")).setLevel(volume);
            } catch (Exception ignored) { }

            music.prefetch();

            if (loopCount != 1) {
                music.setLoopCount(loopCount == 0 ? -1 : loopCount);
            }

            music.setMediaTime(0L);
            music.start();
        } catch (Exception ignored) { }
    }

    private static void stopSound(int groupID) {
        if (soundGroupState[groupID] != 2) {
            return;
        }

        short offset = config[groupID + 264];
        short count = config[(groupID - 0) + 262];
        for (int index = offset; index < offset + count; index++) {
            int indexBuffer = index;
            short bufferIndex = config[indexBuffer + 266];
            byte type = soundTypes[indexBuffer];

            if (settings[0] == 0 || type != 1 && type != 4 && type != 3 && type != 9 && type != 16 && type != 15) {
                continue;
            }

            if (type != 3) {
                // Clears the priority lock so any sound can play next.
                soundEndTime = -2147483647;
            }

            try {
                if (soundData[bufferIndex] instanceof Player) {
                    ((Player) soundData[bufferIndex]).stop();
                } else if (music != null) {
                    // This closes the shared music player even if another group started it.
                    music.close();
                }
            } catch (Exception ignored) { }
        }
    }

    private static void stopAllSounds() {
        if (!soundInitialized) {
            return;
        }

        for (int soundChannel = 0; soundChannel < 2; soundChannel++) {
            stopSound(soundChannel);
        }
    }

    private static int anchorX(int anchor, int width) {
        // Bit 1 centres, bit 8 right-aligns; centring wins when both are set. Bits match the
        // Graphics anchor constants.
        if ((anchor & 1) != 0) {
            return width >> 1;
        }

        if ((anchor & 8) != 0) {
            return width;
        }

        return 0;
    }

    private static int anchorY(int anchor, int height) {
        // Bit 2 centres, bit 32 bottom-aligns, matching the Graphics anchor constants.
        if ((anchor & 2) != 0) {
            return height >> 1;
        }

        if ((anchor & 32) != 0) {
            return height;
        }

        return 0;
    }

    private static void drawText(int style, String text, int x, int y, int anchor) {
        Graphics target = drawTarget;
        int fontId = style & 127;
        // Sets the font only when the target, the frame or font id has changed since the last call.
        if ((GameScreen.fontGraphics != target || GameScreen.fontSetFrame != frameCount || GameScreen.lastFontId != fontId)) {
            GameScreen.fontGraphics = target;
            fontSetFrame = frameCount;

            lastFontId = fontId;
            target.setFont(fontFor(fontId));
        }

        int color = drawTarget.getColor();
        // The current colour is saved and put back after the black outline is drawn.
        drawTarget.setColor(0);

        // Outlined text: black copies around the string first
        if ((style & 0x400) != 0) {
            // Four copies one pixel away form the outline before the coloured text goes on top.
            drawTarget.drawString(text, x - 1, y, anchor);
            drawTarget.drawString(text, x, y - 1, anchor);
            drawTarget.drawString(text, x + 1, y, anchor);
            drawTarget.drawString(text, x, y + 1, anchor);
        }

        drawTarget.setColor(color);
        drawTarget.drawString(text, x, y, anchor);
    }

    private static int measureText(int style, String text) {
        // The whole style value is passed here, while drawText masks it to the low 7 bits.
        return fontFor(style).stringWidth(text);
    }


    private static Font fontFor(int style) {
        switch (style & 0x7f) {
            case 0:
                return smallBoldFont;
            case 1:
                return boldFont;
            case 2:
                return largeBoldFont;
            case 16:
                return font;
            default:
                return null;
        }
    }

    private static int fontHeight(int style) {
        switch (style & 0x7f) {
            case 0:
                return smallBoldFont.getHeight();
            case 1:
                return boldFont.getHeight();
            case 2:
                return largeBoldFont.getHeight();
            case 16:
                return font.getHeight();
            default:
                return -1;
        }
    }

    private static void setClipRect(int x, int y, int width, int height) {
        clipX = x;
        clipY = y;
        clipW = width;
        clipH = height;
        applyClip();
    }

    private static void applyClip() {
        drawTarget.setClip(clipX, clipY, clipW, clipH);
    }

    private static void fillHorizontalLine(int x1, int y, int x2) {
        if (x2 < x1) {
            int swap = x1;
            x1 = x2;
            x2 = swap;
        }
        // Width is x2 - x1, so the pixel at x2 itself is not filled and equal ends draw nothing.
        drawTarget.fillRect(x1, y, x2 - x1, 1);
    }

    private static void fillVerticalLine(int x, int y1, int y2) {
        if (y2 < y1) {
            int swap = y1;
            y1 = y2;
            y2 = swap;
        }
        drawTarget.fillRect(x, y1, 1, y2 - y1);
    }

    // Scanline triangle fill; the edge slopes are kept in 8.8 fixed point.
    private static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        // These three swaps sort the vertices by y so that y1 <= y2 <= y3; both loops below depend
        // on that order.
        if (y2 < y1) {
            int swapY = y2;
            y2 = y1;
            y1 = swapY;
            int swapX = x2;
            x2 = x1;
            x1 = swapX;
        }
        if (y3 < y2) {
            int swapY = y3;
            y3 = y2;
            y2 = swapY;
            int swapX = x3;
            x3 = x2;
            x2 = swapX;
        }
        if (y2 < y1) {
            int swapY = y2;
            y2 = y1;
            y1 = swapY;
            int swapX = x2;
            x2 = x1;
            x1 = swapX;
        }
        // Skips triangles lying wholly above or below the screen.
        if (y3 >= 0 && y1 <= screenHeight) {
            int height12 = y2 - y1;
            int height13 = y3 - y1;
            int height23 = y3 - y2;
            int slope12 = 0;
            int slope13 = 0;
            int slope23 = 0;
            // Flat edges keep slope 0, which avoids dividing by zero.
            if (height12 != 0) {
                // Slopes are x change per scanline shifted left by 8, e.g. x from 10 to 30 over 4
                // rows gives (20 << 8) / 4 = 1280, i.e. 5 pixels per row.
                slope12 = (x2 - x1 << 8) / height12;
            }
            if (height13 != 0) {
                slope13 = (x3 - x1 << 8) / height13;
            }
            if (height23 != 0) {
                slope23 = (x3 - x2 << 8) / height23;
            }
            int offset12 = 0;
            int offset13 = 0;
            for (int y = y1; y < y2; y++) {
                // The upper half runs between edge 1-2 and the long edge 1-3; offsets are shifted
                // back by 8 to whole pixels.
                fillHorizontalLine(x1 + (offset12 >> 8), y, x1 + (offset13 >> 8));
                offset12 += slope12;
                offset13 += slope13;
            }
            int offset23 = 0;
            // The lower half continues the long edge 1-3 from where the first loop stopped, so
            // offset13 must not be reset here.
            for (int y = y2; y < y3; y++) {
                fillHorizontalLine(x2 + (offset23 >> 8), y, x1 + (offset13 >> 8));
                offset23 += slope23;
                offset13 += slope13;
            }
            return;
        }
    }

    private static void resetTimer() {
        frameCount = 0;
        historyCount = 0;
        timeStep = 0;
        playTime = 0;
        timingFlag = false;
        // Starts the smoothed clock at the current real time so the first update does not see a
        // large delta.
        smoothTime = (int) System.currentTimeMillis() - startTime;
        for (int i = 0; i < 4; i++) {
            tickHistory[i] = 0;
        }
        blinkOn = true;
        blinkTimer = 0;
    }

    // Smooths the game clock towards real time using the average of the last frame times.
    private static void updateTimer() {
        frameCount++;
        previousTime = smoothTime;
        // rawDelta is the jump in real time since the previous smoothed clock value; it is only
        // used below to detect clock jumps larger than one second.
        int rawDelta = (currentTime = (int) System.currentTimeMillis() - startTime) - previousTime;
        // Shifts the four-slot history left so tickHistory[3] always holds the newest sample and
        // older ones fall off the front.
        for (int i = 0; i < 3; i++) {
            tickHistory[i] = tickHistory[i + 1];
        }
        tickHistory[3] = currentTime;
        if (historyCount < 4) {
            historyCount++;
        }
        if (historyCount > 1) {
            // Average frame time over the filled part of the history, e.g. samples 100, 130, 160,
            // 190 with historyCount 4 give (190 - 100) / 3 = 30 ms.
            averageDelta = (currentTime - tickHistory[4 - historyCount]) / (historyCount - 1);
        } else {
            averageDelta = 0;
        }
        // timeStep briefly holds the old clock so the real step can be taken after smoothing.
        timeStep = smoothTime;
        // Advances by the average frame time first, then closes a quarter of the remaining gap to
        // real time, so the clock drifts towards real time without jumping.
        smoothTime += averageDelta;
        smoothTime += currentTime - smoothTime >> 2;
        timeStep = smoothTime - timeStep;
        // A jump of more than a second either way, such as a paused or reset system clock, is
        // replaced by a nominal 10 ms step so game logic never leaps.
        if (rawDelta < -1000 || rawDelta > 1000) {
            timeStep = 10;
        }
        // Smoothing can overshoot real time; the step is clamped so the game never runs backwards.
        if (timeStep < 0) {
            timeStep = 0;
        }
        if (inGame) {
            playTime += timeStep;
        }
        // Toggles the blink flag roughly every 300 ms of smoothed game time.
        if (smoothTime - blinkTimer > 300) {
            blinkOn = !blinkOn;
            blinkTimer = smoothTime;
        }
    }

    private static void saveSettings() {
        saveRecord("ropt", settings);
    }

    /**
     * The index argument is not used; the value is always stored big-endian in bytes 6 to 9.
     */
    private static void writeSettingsInt(int index, int value) {
        settings[6] = (byte) (value >> 24);
        settings[7] = (byte) (value >> 16);
        settings[8] = (byte) (value >> 8);
        settings[9] = (byte) value;
    }

    /**
     * Reads the same bytes 6 to 9 that writeSettingsInt writes, ignoring the index argument.
     */
    private static int readSettingsInt(int index) {
        return (settings[6] & 0xff) << 24 | (settings[7] & 0xff) << 16 | (settings[8] & 0xff) << 8 | settings[9] & 0xff;
    }

    public final void sizeChanged(int width, int height)
    {
        screenWidth = width;
        screenHeight = height;
        backgroundDirty = true;
    }

    private static void updateLoadProgress(int step, int amount) {
        if (!showLoadProgress) {
            return;
        }
        updateTimer();
        // Redraws the progress at most once every 200 ms of game time so loading is not slowed by
        // painting.
        if (smoothTime - lastProgressTime > 200) {
            lastProgressTime = smoothTime;
            showLoadingFrame();
        }
        backgroundDirty = true;
    }

    public final void hideNotify()
    {
        // If an auto-fire press is pending, it is sent before the screen is hidden.
        if (introRunning && !confirmOpen)
        {
            instance.keyPressed(config[14] - 50);
        }
        backgroundDirty = true;
        stopAllSounds();
        if (inGame) {
            openPauseMenu();
        }
        paused = true;
    }

    public final void showNotify()
    {
        // Keys held while hidden would otherwise stay marked as down after the screen returns.
        clearKeys();
        backgroundDirty = true;
        needsRepaint = true;
        if (introRunning && !confirmOpen)
        {
            instance.keyPressed(config[14] - 50);
        }
        paused = false;
    }

    /**
     * Record stores are named with a "b" prefix; returns null if the store or its first record
     * does not exist.
     */
    private static byte[] loadRecord(String key)
    {
        byte[] data = null;
        RecordStore rs = null;
        try {
            // Opened with createIfNecessary false so reading never creates an empty store.
            rs = RecordStore.openRecordStore("b" + key, false);
            data = rs.getRecord(1);
        } catch (Exception e) {
        }
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
        return data;
    }

    private static boolean saveRecord(String key, byte[] data) {
        RecordStore rs = null;
        boolean ok = true;
        try {
            rs = RecordStore.openRecordStore("b" + key, true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write(data, 0, data.length);
            byte[] bdata = baos.toByteArray();
            // The data always lives in record 1; the first save adds it and later saves overwrite
            // it.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(bdata, 0, bdata.length);
            } else {
                rs.setRecord(1, bdata, 0, bdata.length);
            }
        } catch (Exception e) {
            ok = false;
        }
        // Closing is attempted even after a failed write so the store is not left open.
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }

        return ok;
    }

    private static void deleteRecord(String recordname)
    {
        try {
            RecordStore.deleteRecordStore("b" + recordname);
        } catch (Exception e) {
        }
    }

    private static void closeStream() {
        if (resourceIn != null) {
            try {
                resourceIn.close();
            } catch (Exception e) {
            }
            resourceIn = null;
        }
    }

    private static void openStream(String name, long skip) {
        try {
            DataInputStream stream;

            updateLoadProgress(4, (int) skip);
            closeStream();
            stream = new DataInputStream(instance.getClass().getResourceAsStream("/b/" + name));
            // skip may move fewer bytes than asked, so it repeats until the whole offset has been
            // passed.
            while (skip > 0) {
                skip -= stream.skip(skip);
            }

            resourceIn = stream;
        } catch (Exception exception) {
        }

    }

    /**
     * Loops because read may return fewer bytes than requested; it relies on the stream having at
     * least len bytes left.
     */
    private static void readStream(int offset, int len, byte[] buffer)
        throws IOException
    {
        int bytes;
        for (; len > 0; len -= bytes)
        {
            bytes = resourceIn.read(buffer, offset, len);
            offset += bytes;
        }
    }

    /**
     * The buffer argument is not used; a new array of len bytes is returned, and any bytes not
     * read on error stay zero.
     */
    private static byte[] readBytes(int filename, int skip, int len, byte[] buffer) {
        byte[] result = new byte[len];
        try {
            openStream("b" + filename, skip);
            readStream(0, len, result);
            closeStream();
        } catch (IOException ex) {
        }
        return result;
    }

    /**
     * Decodes len bytes as big-endian ints; len is expected to be a multiple of 4.
     */
    private static int[] readInts(int filename, int skip, int len, int[] buffer) {
        buffer = new int[len >> 2];
        byte[] u = readBytes(filename, skip, len, null);

        for (int i = 0; i < len; i += 4) {
            buffer[i >> 2] = ((u[i] & 0xff) << 24) + ((u[i + 1] & 0xff) << 16) + ((u[i + 2] & 0xff) << 8) + (u[i + 3] & 0xff);
        }
        return buffer;
    }

    private static void clearStrings(int set) {
        // config from offset 33 holds the first string index of each set; set n covers
        // config[33 + n] up to config[34 + n].
        for (int i = config[set + 33]; i < config[33 + (set + 1)]; i++) {
            strings[i] = null;
        }
    }

    private static void loadStrings(int set) {
        // A set counts as loaded when its first entry is non-null, so a set is read from the "l"
        // resource only once.
        if (strings[config[set + 33]] != null) {
            return;
        }
        try {
            openStream("l", offsets[set]);
            for (int i = config[set + 33]; i
                    < config[33 + (set + 1)]; i++) {
                strings[i] = resourceIn.readUTF();
            }
            closeStream();
        } catch (Exception e) {
        }
    }

    private static String replacePlaceholder(String str, String a, int placeholder) {
        int i;

        // Only the first "%n" is replaced, and substring(i + 2) assumes the placeholder number is
        // a single digit.
        if ((i = str.indexOf("%" + placeholder)) == -1) {
            return str;
        }

        String s;
        s = new StringBuffer().append(str.substring(0, i)).append(a).append(str.substring(i + 2, str.length())).toString();

        return s;

    }

    private static void clearKeys() {
        keyQueueLength = 0;
        for (int i = 0; i < 110; i++) {
            keysDown[i] = false;
        }
    }

    public final void keyPressed(int i)
    {
        lastKeyTime = (int) System.currentTimeMillis();
        // Wakes any thread waiting on lock so a key press is handled without waiting out a sleep.
        synchronized (lock)
        {
            lock.notifyAll();
        }

        // Key codes from -50 to 59 are kept and shifted by 50 into the 0..109 range of keysDown;
        // other codes are dropped.
        if ((i + 50 >= 110) | (i < -50))
        {
            return;
        }
        keyEventArrived = true;

        // The queue holds 20 entries; on overflow all pending events and held keys are cleared
        // rather than losing only the oldest.
        if (keyQueueLength >= 19) {
            clearKeys();
        }
        i += 50;
        keyQueue[keyQueueLength] = i;
        keyPressFlags[keyQueueLength] = true;
        keyQueueLength++;
    }

    public final void keyReleased(int i)
    {
        if ((i + 50 >= 110) | (i < -50))
        {
            return;
        }
        keyEventArrived = true;

        if (keyQueueLength >= 19) {
            clearKeys();
        }
        i += 50;
        keyQueue[keyQueueLength] = i;
        keyPressFlags[keyQueueLength] = false;
        keyQueueLength++;
    }

    /**
     * Replays queued presses and releases in arrival order, then empties the queue.
     */
    private static void processKeys() {
        for (int i = 0; i < keyQueueLength; i++)
        {
            int key = keyQueue[i];

            if (keyPressFlags[i])
            {
                keysDown[key] = true;

                if (textEntryActive) {
                    if (isKey(key, 46))
                    {
                        lastCharKey = -1;
                    } else {
                        // digit keys cycle through the characters assigned to them
                        int digit = key - 98;
                        int charKey = digit >= 0 && digit <= 9 ? digit : -1;

                        if (charKey != -1) {
                            // The same digit pressed again within a second replaces the last
                            // character with the next one assigned to that key.
                            if (lastCharKey == charKey && smoothTime - lastCharTime < 1000) {
                                // keyCharStarts[k] to keyCharStarts[k + 1] is the range of
                                // charTable for digit k; the index wraps to the first character
                                // after the last.
                                if (++charCycleIndex == keyCharStarts[charKey + 1] - keyCharStarts[charKey]) {
                                    charCycleIndex = 0;
                                }
                                if (editText.length() > 0) {
                                    editText = editText.substring(0, editText.length() - 1);
                                }
                                editText = new StringBuffer().append(editText).append((char) charTable[keyCharStarts[charKey] + charCycleIndex]).toString();

                            } else if (lastCharKey != charKey || smoothTime - lastCharTime >= 1000)
                            {
                                charCycleIndex = 0;
                                // At maxNameLength a new character overwrites the last one instead
                                // of growing the name.
                                if (editText.length() == maxNameLength) {
                                    editText = editText.substring(0, editText.length() - 1);
                                }
                                editText = new StringBuffer().append(editText).append((char) charTable[keyCharStarts[charKey] + charCycleIndex]).toString();
                            }
                            lastCharTime = smoothTime;
                            lastCharKey = charKey;
                        } else if (isKey(key, 262158))
                        {
                            textConfirmed = true;
                        } else if (isKey(key, 131101))
                        {
                            if (editText.length() > 0)
                            {
                                editText = editText.substring(0, editText.length() - 1);
                                charCycleIndex = 0;
                                blinkOn = true;
                            }
                            lastCharTime = smoothTime;
                            lastCharKey = -1;
                        }
                    }
                } else if (!inGame) {
                    handleMenuInput(key);
                } else {
                    int j = key;
                    // The key 43 pauses the game in every state but 14; in state 1 it only sets
                    // exitRequested.
                    if (peekState() != 14 && isKey(j, 43)) {
                        if (peekState() == 1) {
                            exitRequested = true;
                        } else {
                            stopAllSounds();
                            pauseRequested = true;
                            openPauseMenu();
                        }
                    } else {
                        // Remembers the pressed key so it can repeat after a 500 ms delay while
                        // held.
                        holdUntil = gameTime + 500;
                        heldKey = j;
                        keyRepeatCount = 0;
                        boolean confirm = isConfirmKey(j);

                        switch (peekState())
                        {
                            case 1:
                                adjustLevel(j, 1);
                                break;
                            case 3:
                                if (confirm) {
                                    replaceState(5);
                                    break;
                                }
                                handleScrollKey(j);
                                break;
                            case 5:
                                if (confirm) {
                                    replaceState(6);
                                }
                                break;
                            case 6:
                            {
                                int earliest;
                                // Moves an active hint's time back so it ends sooner once the
                                // player presses a key, without shortening it below the 400 ms
                                // minimum.
                                if (bonusTimer > 0 && bonusTimer + 400 < gameTime && (earliest = gameTime - 3000 + 200 + 200) < bonusTimer) {
                                    bonusTimer = earliest;
                                }
                                if (isKey(j, 131103)) {
                                    undoMove(true);
                                }
                                else if (isKey(j, 47)) {
                                    moveCursorStep(-1, 0, true);
                                }
                                else if (isKey(j, 46)) {
                                    moveCursorStep(1, 0, true);
                                }
                                else if (isKey(j, 49)) {
                                    moveCursorStep(0, -1, true);
                                }
                                else if (isKey(j, 48)) {
                                    moveCursorStep(0, 1, true);
                                }
                                else if (isKey(j, 45)) {
                                    confirmSelection();
                                }
                                else if (isKey(j, 100)) {
                                    moveCursorDirection(0, true);
                                }
                                else if (isKey(j, 101)) {
                                    moveCursorDirection(1, true);
                                }
                                else if (isKey(j, 107)) {
                                    moveCursorDirection(2, true);
                                }
                                else if (isKey(j, 106)) {
                                    moveCursorDirection(3, true);
                                }
                                else if (isKey(j, 105)) {
                                    moveCursorDirection(4, true);
                                }
                                else if (isKey(j, 99)) {
                                    moveCursorDirection(5, true);
                                }
                                else if (isKey(j, 104)) {
                                    moveCursorStep(1, 0, true);
                                }
                                else if (isKey(j, 102)) {
                                    moveCursorStep(-1, 0, true);
                                }
                                else if (isKey(j, 103)) {
                                    confirmSelection();
                                }
                                break;
                            }
                            case 7:
                                if (confirm) {
                                    replaceState(9);
                                }
                                break;
                            case 8:
                                if (confirm) {
                                    popState();
                                    break;
                                }
                                handleScrollKey(j);
                                break;
                            case 9:
                                if (confirm) {
                                    if (getOutcome() == 2) {
                                        replaceState(10);
                                        break;
                                    }
                                    replaceState(14);
                                    break;
                                }
                                handleScrollKey(j);
                                break;
                            case 10:
                                if (confirm) {
                                    // Every third level, by the value in settings[4], goes to
                                    // state 12 instead of the next page.
                                    if (settings[4] % 10 % 3 == 0) {
                                        replaceState(12);
                                        break;
                                    }
                                    popState();
                                    break;
                                }
                                handleScrollKey(j);
                                break;
                            case 11:
                                if (confirm) {
                                    popState();
                                    break;
                                }
                                handleScrollKey(j);
                                break;
                            case 12:
                                if (confirm) {
                                    if (settings[4] == 60) {
                                        replaceState(20);
                                        break;
                                    }
                                    maybeAdvance(true);
                                }
                                break;
                            case 14:
                                if (confirm) {
                                    endGame();
                                    break;
                                }
                                handleScrollKey(j);
                                break;
                            case 18:
                                if (confirm) {
                                    replaceState(1);
                                    break;
                                }
                                handleScrollKey(j);
                                break;
                            case 20:
                            case 21:
                            case 22:
                                if (confirm) {
                                    // States 20, 21 and 22 step to the following state; 23 then
                                    // returns to 14.
                                    replaceState(peekState() + 1);
                                    break;
                                }
                                handleScrollKey(j);
                                break;
                            case 23:
                                if (confirm) {
                                    replaceState(14);
                                    break;
                                }
                                handleScrollKey(j);
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
            else if (keysDown[key])
            {
                keysDown[key] = false;
                // Releasing a key in game stops its auto-repeat.
                if (!textEntryActive && inGame)
                {
                    holdUntil = 0;
                }
            }
        }
        keyQueueLength = 0;
    }

    // Values of 65536 and above hold a count in the high half and an offset into config in the low half.
    private static boolean isKey(int key, int mapping)
    {
        // Values below 65536 are a single key code compared directly.
        if (mapping < 65536)
        {
            return key == mapping;
        }
        // Checks each of the listed key codes stored in config.
        for (int i = 0; i < mapping >> 16; i++)
        {
            if (config[(mapping & 0xffff) + i] == key)
            {
                return true;
            }
        }

        return false;
    }

    private void repaintNow() {
        paintFinished = false;
        // Forces the whole screen to be painted and waits for it with serviceRepaints before
        // returning.
        paintRequested = true;
        repaint();
        serviceRepaints();
    }


    /**
     * Paint runs only when paintRequested was set beforehand; it clears the flag, so each request
     * yields at most one drawn frame, and sets paintFinished at the end so showLoadingFrame can tell the frame
     * finished.
     */
    public final void paint(Graphics graphics) {
        GameScreen.lastFontId = -1;
        if (!paintRequested) {
            return;
        }
        // Cleared before drawing, so a repaint the platform issues on its own during or after this
        // frame draws nothing.
        paintRequested = false;
        GameScreen.drawTarget = graphics;
        // Both graphics fields point at the platform's Graphics for this frame; the draw helpers
        // use drawTarget.
        screenGraphics = graphics;
        // After the loading box was shown, the clip is widened back to the full screen before
        // anything else is drawn.
        if (backgroundDirty) {
            setClipRect(0, 0, screenWidth, screenHeight);
        }
        if (loadingFrame) {
            // loadingBoxPending selects one loading-box frame; otherwise the intro is drawn instead.
            if (loadingBoxPending) {
                String text = strings[18];
                // Appends 1 to 3 dots, cycling with loadingDotStep: 0 gives one dot, 1 gives two, 2
                // gives three, 3 gives one again.
                for (int dots = 0; dots < 1 + loadingDotStep % 3; dots++) {
                    text = new StringBuffer().append(text).append('.').toString();
                }
                loadingDotStep++;
                // Width is measured with three dots, the longest form, so the box and text start
                // do not move as the dots change.
                int boxWidth = measureText(0, new StringBuffer()
                        .append(strings[18])
                        .append("...")
                        .toString());
                // Adds a quarter of the width as margin, for example 80 becomes 100.
                boxWidth += boxWidth >> 2;
                int height = smallBoldFont.getHeight();
                // Box top sits one and a half line heights above the centre, so the two-line-high
                // box straddles the middle of the screen.
                int boxY = (screenHeight >> 1)
                        - (height >> 1)
                        - height;
                drawTarget.setColor(0);
                // Black copy shifted one pixel left and two down acts as a drop shadow under the
                // grey box.
                drawTarget.fillRect((screenWidth >> 1)
                        - (boxWidth >> 1)
                        - 1,
                        boxY + 2, boxWidth, height << 1);
                drawTarget.setColor(7829367);
                drawTarget.fillRect((screenWidth >> 1) - (boxWidth >> 1),
                        boxY, boxWidth, height << 1);
                drawTarget.setColor(16777215);
                drawTarget.drawRect((screenWidth >> 1)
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
                loadingBoxPending = false;
            } else {
                drawIntro();
            }
        } else if (textEntryActive) {
            if (backgroundDirty) {
                drawTopBackdrop();
            }
            int pad = 0,
                    lineH = 0 + fontHeight(0),
                    innerHeight = lineH + fontHeight(0);
            // Box height is two font lines plus 12 pixels of padding.
            innerHeight += 12;
            int top = (screenHeight - innerHeight) / 2;
            measureText(0, caption);
            String text = editText;
            int textW = measureText(0, text);
            int boxTop = top, width = screenWidth, boxHeight = innerHeight, frameAlpha = 4;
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
            drawBox(26, frameAlpha, boxTop, width, boxHeight, 4341354);
            // Title sits halfway between the screen top and 42 pixels above the edit box; the
            // number line follows 23 pixels lower.
            int titleX, titleY = (titleX = top - 42) / 2;
            drawTarget.setColor(16777215);
            drawText(1024, strings[36], screenWidth >> 1, titleY, 17);
            titleY += 23;
            drawDigits(new StringBuffer(":")
                    .append(formatNumber(totalScore))
                    .toString(), screenWidth >> 1, titleY, 17);
            top += 4;
            drawTarget.setColor(14933653);
            drawText(0, caption, screenWidth >> 1, top, 17);
            int textY = top + (4 + fontHeight(0));
            drawText(0, text, screenWidth >> 1, textY, 17);
            // Cursor underscore is drawn at the right end of the centred edit text and shows only
            // on blink frames.
            if (blinkOn) {
                drawText(0, "_", (screenWidth >> 1) + (textW / 2), textY, 0);
            }
            drawLabels(editLeftLabel, 24);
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
            // The state on top of the state stack picks the screen; cursor -1 values stay if no
            // case sets them.
            int leftSoftKey = -1, rightSoftKey = -1, state = peekState();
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
                drawBox(26, screenWidth >> 5, panelY - 15, screenWidth - (screenWidth >> 4),
                        57 + (screenHeight >> 5) + 30, 4341354);
                drawFrame(148, screenWidth >> 1, panelY, 33, 0);
                drawTarget.setColor(14933653);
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
                // Next arrow shows only while settings[4] is below the smaller of settings[3] and 60.
                if (setting < min(settings[3], 60))
                    canNext = true;
                drawSideArrows(canPrev, canNext);
                leftSoftKey = 31;
                rightSoftKey = 5;
                break;
            }
            case 12: {
                fillGradientBar(0, 0, screenWidth, screenHeight, 527136, 5463967, 256);
                byte currentLevel;
                // numberBoxSlide runs in 12-bit fixed point; at 4096 the box sits at the right edge, at 0
                // it is inset by a quarter of the width plus 50.
                drawNumberBox(currentLevel = settings[4], screenWidth - (((4096 - numberBoxSlide) * ((screenWidth * 25 / 100) + 50)) >> 12),
                        true, false);
                int gap = 0, shift = ((logoSlide * 100) >> 12);
                drawFrame(162, screenWidth - shift, 0, 0, 0);
                int sub;
                String text;
                // sub 9 marks the tenth entry of a group of ten; it gets a group-specific heading
                // from strings 194 onward and the red framed label.
                if ((sub = ((currentLevel - 1) % 10)) >= 9)
                    text = strings[194 + ((currentLevel - 1) / 10)];
                else
                    text = strings[190];
                drawHeading(text, 9);
                if (sub >= 9) {
                    int unit = ((screenWidth + screenHeight) >> 6),
                            lblWidth,
                            fontSize = pickFontSize(strings[191], screenWidth - (unit << 2));
                    lblWidth = measureText(fontSize, strings[191]);
                    int fontH = fontHeight(fontSize),
                            baseY = (screenHeight >> 1) - ((unit * 3) / 2);
                    drawTarget.setColor(0xff0000);
                    drawText(fontSize, strings[191], screenWidth >> 1, baseY, 17);
                    // Corner brackets around the label, open in the middle of each side
                    int rowY = (bracketInset >> 12) + ((unit * 3) / 2),
                            bracketWidth = lblWidth + (rowY << 1),
                            bracketHeight = fontH + (rowY << 1),
                            left = (screenWidth >> 1) - (bracketWidth >> 1),
                            thick = unit, frameH = bracketHeight, frameW = bracketWidth,
                            bracketTop = baseY - rowY, bracketLeft = left, cornerGap = frameH / 5, halfW = frameW >> 1;
                    // Each side is split into two bars leaving a gap of cornerGap on both sides of
                    // its middle.
                    drawTarget.fillRect(bracketLeft, bracketTop, halfW - cornerGap, thick);
                    drawTarget.fillRect(bracketLeft + halfW + cornerGap, bracketTop, halfW - cornerGap, thick);
                    drawTarget.fillRect(bracketLeft, bracketTop + frameH - thick, halfW - cornerGap, thick);
                    drawTarget.fillRect(bracketLeft + halfW + cornerGap, bracketTop + frameH - thick, halfW - cornerGap, thick);
                    int halfH = frameH >> 1;
                    drawTarget.fillRect(bracketLeft, bracketTop, thick, halfH - cornerGap);
                    drawTarget.fillRect(bracketLeft, bracketTop + halfH + cornerGap, thick, halfH - cornerGap);
                    drawTarget.fillRect(bracketLeft + frameW - thick, bracketTop, thick, halfH - cornerGap);
                    drawTarget.fillRect(bracketLeft + frameW - thick, bracketTop + halfH + cornerGap, thick,
                            halfH - cornerGap);
                }
                leftSoftKey = 31;
                rightSoftKey = 34;
                break;
            }
            case 3:
            case 14: {
                drawBottomBand();
                drawBottomBand();
                drawTarget.setColor(14933653);
                int textTop = 4;
                // A negative msgTitleId or msgImage means no title or no image; the title pushes the image
                // down 25 pixels.
                if (msgTitleId >= 0) {
                    drawText(1025, strings[msgTitleId], screenWidth >> 1, 4, 17);
                    textTop += 25;
                }
                if (msgImage >= 0) {
                    drawFrame(msgImage, screenWidth >> 1, textTop, 17, 0);
                    getImageHeight(msgImage);
                }
                drawLines(textFont, textOriginX, textOriginY, currentLine);
                boolean canPrev = false;
                if (currentLine > 0)
                    canPrev = true;
                boolean canNext = false;
                // Next arrow shows only while lines remain after currentLine; with scrollLineCount 0 it
                // never shows.
                if (currentLine < scrollLineCount - 1)
                    canNext = true;
                drawArrows(canPrev, canNext);
                leftSoftKey = 31;
                // State 14 keeps rightSoftKey at -1.
                if (state != 14)
                    rightSoftKey = 34;
                break;
            }
            case 21:
                drawScrollingBackground(stateTime);
                drawLogo();
                drawHeading(strings[192], 9);
                leftSoftKey = 31;
                rightSoftKey = 34;
                break;
            case 20:
                drawScrollingBackground(0);
                drawLogo();
                drawSidePanel();
                leftSoftKey = 31;
                rightSoftKey = 34;
                break;
            case 18:
                drawBottomBand();
                drawLogo();
                drawSidePanel();
                leftSoftKey = 31;
                rightSoftKey = 34;
                break;
            case 22:
            case 24:
                drawTopBackdrop();
                drawLogo();
                drawSidePanel();
                leftSoftKey = 31;
                rightSoftKey = 34;
                break;
            case 23:
                drawTopBackdrop();
                drawFrame(211, screenWidth >> 1, screenHeight >> 1, 3, 0);
                drawSparkles((screenWidth - 114) >> 1, (screenHeight - 105) >> 1, 114, 105, 22, stateTime, 0x100000, 0, 0);
                drawLogo();
                drawHeading(strings[193], 9);
                leftSoftKey = 31;
                rightSoftKey = 34;
                break;
            case 5:
                leftSoftKey = 129;
                rightSoftKey = -2;
                render();
                break;
            case 6:
            case 7:
                render();
                rightSoftKey = -2;
                break;
            case 10:
                drawHud(true);
                drawLogo();
                drawSidePanel();
                leftSoftKey = 31;
                rightSoftKey = 34;
                break;
            case 11:
                drawHud(false);
                drawLogo();
                drawSidePanel();
                leftSoftKey = 31;
                rightSoftKey = 34;
                break;
            case 8:
            case 9: {
                render();
                int bx = boxX, by = boxY, bw = boxW, bh = boxH;
                // Popup grows over the first 250 stateTime units from 18 by 18 to full size around its
                // centre; at stateTime 125 a 118-wide box is 68 wide.
                if (stateTime < 250) {
                    int cx = bx + (bw / 2);
                    bw = 18 + ((stateTime * (bw - 18)) / 250);
                    bx = cx - (bw / 2);
                    int cy = by + (bh / 2);
                    bh = 18 + ((stateTime * (bh - 18)) / 250);
                    by = cy - (bh / 2);
                }
                drawBox(26, bx, by, bw, bh, 4341354);
                // Text is drawn only once fully open, clipped 9 pixels inside the frame, then the
                // clip is reset for later drawing.
                if (stateTime >= 250) {
                    bx += 9;
                    by += 9;
                    bw -= 18;
                    bh -= 18;
                    setClipRect(bx, by, bw, bh);
                    drawTarget.setColor(14933653);
                    drawLines(textFont, textOriginX, textOriginY, currentLine);
                    setClipRect(0, 0, screenWidth, screenHeight);
                }
                boolean canPrev = false;
                if (currentLine > 0)
                    canPrev = true;
                boolean canNext = false;
                if (currentLine < scrollLineCount - 1)
                    canNext = true;
                drawArrows(canPrev, canNext);
                leftSoftKey = 31;
                rightSoftKey = 34;
                break;
            }
            }
            drawSoftKeys(leftSoftKey, rightSoftKey);
        }
        paintFinished = true;
    }

    // Shows the loading box and waits for the paint to finish.
    private static void showLoadingFrame() {
        // Does nothing unless the last paint has finished, so no second wait starts while a frame
        // is pending.
        if (!paintFinished) {
            return;
        }
        needsRepaint = false;
        loadingFrame = true;
        GameScreen.instance.repaintNow();
        // Busy-waits with yields until paint sets paintFinished again; if paint never runs with
        // paintRequested set, this loop does not end.
        do {
            try {
                Thread.yield();
            } catch (Exception e) {
            }
        } while (!paintFinished);
        loadingFrame = false;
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


    public final void run() {
        screenWidth = getWidth();
        screenHeight = getHeight();
        showLoadProgress = false;
        scoreTableId = -1;
        // paintFinished starts true, as after a finished paint, so the first showLoadingFrame goes ahead.
        paintFinished = true;
        try {
            openStream("i", 0L);
            soundTypes = new byte[24];
            readStream(0, 24, soundTypes);
            config = new short[450];
            for (int i = 0; i < 450; i++) {
                config[i] = resourceIn.readShort();
            }
            offsets = new int[280];
            for (int i = 0; i < 280; i++) {
                offsets[i] = resourceIn.readInt();
            }
            closeStream();
        } catch (IOException e) {
        }
        // Here dirty is still false unless the block above changed it, so this setup runs at most
        // once per run() call. It sets dirty to true before loading images.
        if (!showLoadProgress) {
            startTime = (int) System.currentTimeMillis();
            smoothTime = 0;
            curTime = 0;
            fpsTimer = 0;
            resetTimer();
            // Options must be exactly 15 bytes. A missing record or one of any other length is
            // replaced by defaults, so older or corrupt data is never partly applied.
            if ((settings = loadRecord("ropt")) == null || settings.length != 15) {
                settings = new byte[15];
                for (int i = 0; i < 15; i++)
                    settings[i] = 0;
                settings[0] = 1;
                settings[1] = 0;
            }
            // Sound always starts off. The stored volume is kept in savedVolume and brought back
            // only when button 9 turns sound on again.
            settings[0] = 0;
            savedVolume = settings[1];
            settings[1] = 0;
            prepareSound(0);
            introRunning = true;
            pendingSubmenu = -1;
            canSkip = false;
            mainMenuPrepared = false;
            menuTitleId = -1;
            pendingAction = -1;
            confirmOpen = false;
            lastProgressTime = smoothTime;
            resetMusicState();
            savedGame = null;
            stateDepth = 0;
            stateStack = new int[16];
            directionCodes = new int[12];
            int[] src = { 0, 1, 2, 3, 20, 17, 24, 10, 40, 33, 36, 6 };
            for (int k = 0; k < 12; k++)
                directionCodes[k] = src[k];
            boardImageReady = false;
            cellAnims = null;
            barRect = null;
            cursorPos = null;
            stageSprites = null;
            colorRamp = null;
            stageLayerOffsets = null;
            cellCodes = null;
            cellFlags = null;
            kindWeights = null;
            modifierWeights = null;
            effectQueue = null;
            messageTexts = null;
            chainCells = null;
            neighbourOffsets = null;
            directionVectors = null;
            loadStrings(0);
            showLoadProgress = true;
            loadImageGroup(0);
            progressBarReady = true;
        }
        gameLoaded = false;
        inGame = false;
        loadingFrame = false;
        needsRepaint = false;
        backgroundDirty = true;
        textEntryActive = false;
        loadingBoxPending = false;
        paused = false;
        showMenu();
        clearKeys();
        outer:
        while (true) {
            // gameThread set to null is the stop signal from stopGame. It is checked again after
            // each blocking or long step so shutdown is never delayed by a whole frame.
            if (gameThread == null)
                return;
            menuDrawn = false;
            do {
                if (!paused) {
                    updateTimer();
                    processKeys();
                    if (gameThread == null)
                        return;
                    int i5;
                    if (textEntryActive) {
                        backgroundDirty = false;
                        needsRepaint = true;
                    }
                    else if (inGame) {
                        boolean isRunning = false;
                        if (!exitRequested) {
                            int i6;
                            if (pauseRequested) {
                                if (currentMusic >= 0) {
                                    playSound(currentMusic, 160, 0);
                                }
                                pauseRequested = false;
                            }
                            frameDelta = timeStep;
                            gameTime += frameDelta;
                            stateTime += frameDelta;
                            // While a hold is active, keyRepeatCount rises once every 200 ms of elapsed
                            // gameTime. The level is adjusted only while the top state is
                            // 1. A holdUntil of 0 disables this.
                            if (holdUntil > 0 && holdUntil < gameTime) {
                                holdUntil += 200;
                                keyRepeatCount++;
                                i6 = heldKey;
                                i5 = keyRepeatCount;
                                if (peekState() == 1)
                                    adjustLevel(i6, i5);
                            }
                            i6 = peekState();
                            switch (i6) {
                                case 5:
                                    // State 5 moves to 6 after 3000 ms on the stateTime. Before that
                                    // it shares state 7's handling, which resets the round until
                                    // 4096 ms and then moves to 9.
                                    if (stateTime > 3000) {
                                        replaceState(6);
                                        break;
                                    }
                                    // falls through to the state 7 handling
                                case 7:
                                    if (stateTime > 4096)
                                        replaceState(9);
                                    else
                                        updateLogic();
                                    break;
                                case 12:
                                    maybeAdvance(false);
                                    break;
                                case 6:
                                    if (!showNextMessage(gameTime)) {
                                        updateLogic();
                                        // The outcome is checked only when no message is delayed
                                        // and the message ring is full. The ring has eight slots
                                        // and head+1 equals tail, so all queued messages must be
                                        // shown before the round can end.
                                        if (msgDelay == 0 && (msgHead + 1) % 8 == msgTail)
                                            switch (getOutcome()) {
                                                case 2:
                                                    replaceState(7);
                                                    onEvent(12, 0, 0);
                                                    break;
                                                case 1:
                                                    replaceState(7);
                                                    playMusic(11, 1);
                                                    break;
                                            }
                                    }
                                    break;
                                case 10:
                                    playMusic(9, 0);
                                    break;
                            }
                            // Simulation runs in fixed 25 ms pages until stepTime catches up with
                            // the elapsed gameTime. A long frame therefore runs several pages,
                            // and every step in the switch must be safe to repeat within one
                            // frame.
                            while (stepTime < gameTime) {
                                stepTime += 25;
                                int pageTime = stepTime;
                                int chainSize;
                                // This switch uses i6, the state read before the transition
                                // switch above ran. If that switch called replaceState or playMusic,
                                // this frame still animates the earlier state.
                                switch (i6) {
                                    case 5:
                                    case 6:
                                    case 7:
                                    case 8:
                                    case 9:
                                        chainSize = chainLength;
                                        if (chainHiveCount > 0 && chainSize > 0) {
                                            // The bonus builds up in 20.12 fixed point at
                                            // chainHiveCount percent of chainLength per 25 ms page. Each
                                            // full 4096 spawns one effect and is subtracted, so
                                            // leftover fractions carry into the next page. With 4
                                            // tiles at 50 percent, 8192 is added and two effects
                                            // spawn.
                                            spawnAccumulator += (chainSize * chainHiveCount << 12) / 100;
                                            while (spawnAccumulator >= 4096) {
                                                int bonusCell = chainCell(nextPositiveRandom() % chainSize);
                                                int spawnTime = pageTime;
                                                i5 = allocEffectSlot();
                                                GameScreen.effectQueue[i5] = 8;
                                                GameScreen.effectQueue[i5 + 1] = spawnTime;
                                                GameScreen.effectQueue[i5 + 2] = 512;
                                                GameScreen.effectQueue[i5 + 3] = bonusCell;
                                                GameScreen.effectQueue[i5 + 5] = 0;
                                                GameScreen.effectQueue[i5 + 6] = 0;
                                                spawnAccumulator -= 4096;
                                            }
                                        }
                                        if (shownScore < totalScore) {
                                            shownScore = moveTowards(shownScore, totalScore, 128, 10);
                                            scoreText = new StringBuffer()
                                                    .append(":")
                                                    .append(formatNumber(
                                                            shownScore))
                                                    .toString();
                                        }
                                        updateEffects(pageTime, 25);
                                        int col = cursorCell % 10;
                                        // Cells sit on a 21-pixel grid with odd columns shifted
                                        // down by 10 pixels. For cursorCell 23, col is 3, so the
                                        // target is x = 63 + boardOffsetX and y = 2*21 + 10 +
                                        // boardOffsetY = 52 + boardOffsetY.
                                        int targetY = cursorCell / 10 * 21 + (col & 1) * 10 + boardOffsetY;
                                        int targetX = col * 21 + boardOffsetX;
                                        // Shifting by 12 converts pixels to the 20.12 fixed point
                                        // that cursorPos holds. The distance comparisons and the
                                        // step multiply assume that scale.
                                        int fixedX = targetX << 12;
                                        int fixedY = targetY << 12;
                                        int dx = fixedX - cursorPos[0];
                                        int dy = fixedY - cursorPos[1];
                                        int distX = abs(dx);
                                        int distY = abs(dy);
                                        if (distX > 0 || distY > 0) {
                                            int dist = distX > distY ? distX : distY;
                                            int step;
                                            // the step fraction grows as the distance shrinks; from 4096 on it snaps to the target
                                            if ((step = 1024 + ((4096 << 6) / dist << 6)) < 4096) {
                                                cursorPos[0] += fixedMul(step, dx);
                                                cursorPos[1] += fixedMul(step, dy);
                                                break;
                                            }
                                        }
                                        cursorPos[0] = fixedX;
                                        cursorPos[1] = fixedY;
                                        break;
                                    case 10:
                                    case 11:
                                    case 18:
                                    case 20:
                                    case 22:
                                    case 24:
                                        logoSlide = moveTowards(logoSlide, 4096, 409, 64);
                                        numberBoxSlide = moveTowards(numberBoxSlide, 0, 409, 64);
                                        headingSlide = moveTowards(headingSlide, 0, 409, 64);
                                        break;
                                    case 23:
                                    case 21:
                                    case 12:
                                        logoSlide = moveTowards(logoSlide, 0, 409, 64);
                                        numberBoxSlide = moveTowards(numberBoxSlide, 4096, 409, 64);
                                        bracketInset = moveTowards(bracketInset, 0, 1024, screenWidth << 12 >> 7);
                                        headingSlide = moveTowards(headingSlide, 4096, 409, 64);
                                }
                            }
                            isRunning = true;
                            needsRepaint = true;
                        }
                        // Leaving the game releases every board resource and resets config 388 and
                        // 432 to 0, mirroring the setup that sets them to 2. The two blocks must
                        // stay in step.
                        if (!isRunning) {
                            if (gameThread == null)
                                return;
                            saveGame();
                            milestoneLevels = null;
                            clearStrings(3);
                            unloadImageGroup(2);
                            releaseSound(1);
                            releaseWorldImages();
                            clearMessages();
                            releaseOffscreen(235);
                            boardImageReady = false;
                            cellAnims = null;
                            barRect = null;
                            cursorPos = null;
                            stageSprites = null;
                            colorRamp = null;
                            stageLayerOffsets = null;
                            effectQueue = null;
                            cellCodes = null;
                            cellFlags = null;
                            kindWeights = null;
                            modifierWeights = null;
                            directionVectors = null;
                            chainCells = null;
                            neighbourOffsets = null;
                            config[388] = 0;
                            config[432] = 0;
                            resetTimer();
                            gameLoaded = false;
                            inGame = false;
                            backgroundDirty = true;
                            needsRepaint = false;
                            showMenu();
                            clearKeys();
                        }
                    }
                    else if (!updateMenu()) {
                        if (gameThread == null)
                            return;
                        needsRepaint = false;
                        backgroundDirty = true;
                        inGame = true;
                        // gameLoaded marks that game resources are loaded. A second entry only re-lays
                        // out the saved text box instead of rebuilding the board.
                        if (!gameLoaded) {
                            clearStrings(2);
                            confirmText = null;
                            resetTimer();
                            gameLoaded = true;
                            config[388] = 2;
                            config[432] = 2;
                            loadStrings(3);
                            loadImageGroup(2);
                            prepareSound(1);
                            initBoard();
                            initBuffers();
                            effectQueue = new int[56];
                            clearEffects();
                            resetMusicState();
                            initMessages();
                            milestoneLevels = readBytes(0, 6188, 8, null);
                            exitRequested = false;
                            // settings[4] is raised to at least 1 before the state stack is seeded.
                            if (settings[4] < 1)
                                settings[4] = 1;
                            holdUntil = 0;
                            gameTime = 0;
                            // A saved game is restored only when continue was chosen (continueChosen, set
                            // by button 16) and a save exists and loads. Otherwise the state stack
                            // starts fresh at state 0.
                            if (!continueChosen || !hasSave() || !loadGame())
                                pushState(0);
                            resetDisplay();
                        }
                        else if (savedBoxText != null)
                            wrapLines(savedBoxXOffset, savedBoxFont, savedBoxText, savedBoxWidth, savedBoxHeight, false, savedBoxCentered);
                        clearKeys();
                    }
                    if (gameThread == null)
                        return;
                    if (needsRepaint) {
                        instance.repaintNow();
                        // This busy-yields until the paint pass sets paintFinished, and on while key events
                        // (which set keyEventArrived) come in, so updates never overtake an undrawn frame.
                        do {
                            keyEventArrived = false;
                            try {
                                Thread.yield();
                            }
                            catch (Exception e) {
                            }
                        } while (!paintFinished || keyEventArrived);
                        needsRepaint = false;
                    }
                    else {
                        if (gameThread == null) {
                            return;
                        }
                        try {
                            Thread.yield();
                        }
                        catch (Exception e) {
                        }
                    }
                    // The thread sleeps on lock for up to 10 s only when out of game, menuDrawn is
                    // set, and no cursor activity has occurred for 10 s. An interrupt records the
                    // current time as activity.
                    boolean idle = !inGame & menuDrawn;
                    // Times are truncated to int milliseconds. The comparison stays correct only
                    // while the difference itself does not wrap.
                    boolean waitDue = lastKeyTime + 10000 < (int) System.currentTimeMillis();
                    if (idle & waitDue) {
                        synchronized (lock) {
                            try {
                                lock.wait(10000L);
                            }
                            catch (Exception e) {
                                lastKeyTime = (int) System.currentTimeMillis();
                            }
                        }
                    }
                    continue outer;
                }
                try {
                    Thread.sleep(100L);
                }
                catch (Exception e) {
                }
            } while (gameThread != null);
            return;
        }
    }

    public static void stopGame() {
        gameThread = null;
        stopAllSounds();
        saveSettings();
    }

    private static void quitMidlet() {
        MainMidlet app;
        (app = midlet).destroyApp(false);
    }

    private static void openPauseMenu() {
        int i = 1;
        stopAllSounds();
        inGame = false;
        backgroundDirty = true;
        showMenu();
    }

    private static void showMenu() {
        if (introRunning) {
            loadImageGroup(1);
            loadStrings(1);
            settings[0] = 0;
            canActivate(9);
        }
        else {
            menuClosed = false;
            menuDepth = -1;
            if (gameLoaded) {
                if (pendingAction != -1) {
                    pushMenu(pendingAction);
                    pendingAction = -1;
                }
                else {
                    pushMenu(2);
                }
                stopAllSounds();
            }
            else {
                loadStrings(2);
                if (!mainMenuPrepared) {
                    try {
                        String str = null;
                        str = midlet.getAppProperty("X-Mrg-GMG-URL");
                        // Without the app property, config[420] is forced to 2. A missing property
                        // and a failed lookup are handled the same way.
                        if (str == null || str.equals(""))
                            config[420] = 2;
                    }
                    catch (Exception e) {
                        config[420] = 2;
                    }
                    int insertPos = findItemIndex(0, 3);
                    insertPos = findItemIndex(0, config[290 + (config[347] + 4 + insertPos)]);
                    int mainMenuRec = config[0 + 347];
                    // shift the later entries up to insert 15 at the found position
                    for (int itemIdx = config[290 + (mainMenuRec + 2)] - 1; itemIdx > insertPos; itemIdx--)
                        config[290 + (mainMenuRec + itemIdx + 3)] = config[290 + (mainMenuRec + itemIdx + 2)];
                    config[290 + (mainMenuRec + insertPos + 3)] = (short) 15;
                    // This block sits inside the same !mainMenuPrepared test and always runs there, so the
                    // did record is loaded and flushed once per session.
                    if (!mainMenuPrepared) {
                        if (savedGame == null)
                            savedGame = loadRecord("did");
                        updateContinueItem();
                        mainMenuPrepared = true;
                    }
                }
                pushMenu(0);
                if (pendingSubmenu != -1) {
                    pushMenu(pendingSubmenu);
                    pendingSubmenu = -1;
                }
            }
        }
    }

    private static boolean updateMenu() {
        if (introRunning) {
            if (!canSkip && !confirmOpen) {
                introClock = 0;
                introCodeIndex = 0;
                introFrameX = screenWidth + introFrameWidth(1) / 2;
                introHolding = false;
                playMusic(3, 0);
                canSkip = true;
            }
            needsRepaint = true;
            return true;
        }
        if (menuClosed)
            return false;
        // The two loops clamp firstVisibleItem into the window [menuCursor - visibleRows + 1, menuCursor].
        // They move one step per pass, which costs time in proportion to the distance.
        while (firstVisibleItem > menuCursor)
            firstVisibleItem--;
        while (firstVisibleItem + visibleRows <= menuCursor)
            firstVisibleItem++;
        if (menuLayout == 0) {
            fontHeight(1024);
        }
        needsRepaint = true;
        return true;
    }

    private static boolean canActivate(int i) {
        short s;
        // Each button has four config entries starting at 358 + i*4: type, arg, an unused slot,
        // and a string index. Only an arg of 1 triggers the one-time confirm message, and only
        // while none is pending (confirmOpen).
        if (((s = GameScreen.config[358 + ((i << 2) + 1)]) != 1) || (confirmOpen))
            return true;
        confirmOpen = true;
        confirmButton = i;
        if (i == 18) {
            confirmText = strings[23];
        }
        else {
            confirmText = null;
        }
        if (confirmText == null) {
            confirmText = replacePlaceholder(strings[3],
                    strings[GameScreen.config[
                            358 + ((i << 2) + 3)]], 1);
        }
        layoutText(1024,
                confirmText,
                screenWidth - (screenWidth >> 5) - (screenWidth >> 5), screenHeight - 1 - fontHeight(0) - (86 + (screenHeight >> 6)), false);
        pageIndex = 0;
        return false;
    }

    private static void handleButton(int i, int action) {
        short type = GameScreen.config[358 + (i << 2)];
        short buttonArg = GameScreen.config[358 + ((i << 2) + 1)];

        if ((i == 15) && (action == 1)) {
            openMoreGames();
        }

        if ((type == 1) && (action == 1)) {
            pushMenu(buttonArg);
        }
        if ((type == 4) && (action == 1)) {
            // A toggle flips a 0/1 option byte, so any other stored value turns into 1 minus
            // itself.
            settings[buttonArg] = (byte) (1 - settings[buttonArg]);
            saveSettings();

            if (buttonArg == 0) {
                stopAllSounds();
            }
        }
        if (type == 5) {
            if (action == 1) {
                adjustVolume(buttonArg, 100);
            }
            if (action == 2) {
                adjustVolume(buttonArg, 1);
            }
            if (action == 3) {
                adjustVolume(buttonArg, -1);
            }

            if ((buttonArg == 0) && (settings[buttonArg] == 0)) {
                stopAllSounds();
            }

            saveSettings();
        }
        if ((type == 2) && (action == 1) &&
                 (canActivate(i))) {
            int id = i;
            if (i == 10) {
                menuClosed = true;
            }
            
            if (id == 5)
            {
               quitMidlet();
            }
            
            if (id == 12) {
                popMenu();
            }
            if (id == 13) {
                // Button 13 confirms: it replays the button held in confirmButton with confirmOpen
                // still set, so canActivate lets it through, then clears the pending state.
                handleButton(confirmButton, 1);
                confirmOpen = false;
            }
            if (id == 14) {
                confirmOpen = false;
            }
            if (id == 7) {
                restoreDefaultScores();
            }
            if (id == 9) {
                // When sound is turned on with no saved volume, the level falls back to 32 so it
                // is never enabled silently.
                settings[1] = savedVolume;
                if (settings[1] == 0)
                {
                    settings[1] = 32;
                }
                
                settings[0] = 1;
                setVolume(settings[1]);
                loadSounds();
            }
        }
        
        if ((type == 3) && (action == 1) && (canActivate(i))) {
            int id = i;
            if ((i == 1) || (id == 16)) {
                boolean flag = false;
                if (id == 16) {
                    flag = true;
                }
                continueChosen = flag;
                menuClosed = true;
            }
            if (id == 11) {
                menuClosed = true;
                exitRequested = true;
            }
            if (id == 22) {
                // Button 22 adds a tenth of timeLimit only while more than a tenth is left. For
                // timeLimit 100 and timeUsed 85 it refuses.
                if (timeLimit - timeUsed > timeLimit / 10) {
                    timeUsed += timeLimit / 10;
                    resetSelection();
                    for (int idx = 0; idx < 90; idx++) {
                        byte cell;
                        if ((cell = getCell(idx)) >= 2) {
                            // Bits 4 to 6 hold the piece value. Cells with code 2 or more and no
                            // value get a fresh random piece.
                            byte cellValue = (byte) ((cell & 0x70) >> 4);
                            if (cellValue == 0) {
                                setCell(idx, randomPieceCode());
                                onEvent(10, 0, 0);
                            }
                        }
                    }
                }

                menuClosed = true;
            }

            if (id == 18) {
                restoreDefaultScores();
                deleteRecord("did");

                settings[3] = 0;
                settings[4] = 0;
                settings[5] = 0;

                // Reset clears options 3 to 5 and the five score slots at 10 to 14. Options 0 to 2
                // (sound, volume and the rest) are kept.
                for (int idx = 0; idx < 5; idx++) {
                    settings[10 + idx] = 0;
                }
        
                writeSettingsInt(6, 0);
                savedGame = null;
                savedGame = null;
                saveSettings();
                updateContinueItem();
                return;
            }
        }
    }


    /**
     * Routes one key event to the active menu mode; text pages and the intro take priority over
     * the per-layout handling, and any layout except 2 then falls through to the shared back-key
     * check at the end.
     */
    private static void handleMenuInput(int key) {
        if (menuClosed) {
            return;
        }

        // Text pages: scroll and soft-key actions only
        if (confirmOpen) {
            if (isKey(key, 262158)) {
                playSound(1, 128, 1);
                handleButton(13, 1);
            }
            if (isKey(key, 43)) {
                playSound(1, 128, 1);
                handleButton(14, 1);
            }

            if (isKey(key, 131082)) {
                pageIndex--;
                if (pageIndex < 0) {
                    pageIndex = 0;
                }
            }
            if (isKey(key, 131084)) {
                pageIndex++;
                // pageIndex is clamped to pageCount - 1, so pageCount acts as the page count
                // here; with 3 pages the index stays within 0..2.
                if (pageIndex >= pageCount - 1) {
                    pageIndex = pageCount - 1;
                }
            }
            return;
        }

        // Intro sequence: only the skip key is accepted
        if (introRunning) {
            // The skip key does nothing until canSkip is set, so the intro cannot be left before
            // that point.
            if (canSkip && isKey(key, 327700)) {
                introRunning = false;
                // Leaving the intro frees its image group and strings before the menu is built, so
                // the menu never draws with intro resources still held.
                unloadImageGroup(1);
                clearStrings(1);
                showMenu();
                clearKeys();
            }
            return;
        }

        switch (menuLayout) {

            case 0: {
                int direction = 0;
                if (isKey(key, 131082)) {
                    direction = -1;
                    playSound(2, 128, 1);
                }
                if (isKey(key, 131084)) {
                    direction = +1;
                    playSound(2, 128, 1);
                }

                // Move the cursor, wrapping around, until it lands on a selectable item
                while (direction != 0) {
                    blinkOn = true;
                    blinkTimer = smoothTime;

                    menuCursor += direction;
                    // Wraps in both directions: stepping back from 0 lands on menuItemCount - 1,
                    // stepping forward past the last item lands on 0.
                    if (menuCursor < 0) {
                        menuCursor = menuItemCount - 1;
                    }
                    if (menuCursor >= menuItemCount) {
                        menuCursor = 0;
                    }

                    // Item records are 4 shorts each starting at config[358]; offset 2 holds the
                    // item state, where 0 means selectable.
                    short itemState = config[358 + ((menuItems[menuCursor] << 2) + 2)];
                    if (itemState == 0) {
                        direction = 0;
                    }
                }

                // Read after the cursor loop so the action below applies to the item the cursor
                // has just landed on.
                int itemIndex = menuItems[menuCursor];

                boolean activate = false;
                int actionCode = 1;
                // Only the fire key plays a sound; the other two activation keys pass action codes
                // 2 and 3 to handleButton silently.
                if (isKey(key, 262158)) {
                    activate = true;
                    playSound(1, 128, 1);
                } else if (isKey(key, 131097)) {
                    activate = true;
                    actionCode = 2;
                } else if (isKey(key, 131099)) {
                    activate = true;
                    actionCode = 3;
                }

                if (activate) {
                    handleButton(itemIndex, actionCode);
                }
                break;
            }

            case 1: {
                int curType = menuTypes[menuDepth];

                boolean isGrassFinalLine = false;
                if (curType == 6) {
                    isGrassFinalLine = true;
                }

                // Only type 6 takes this branch, so the quitMidlet call below is never reached
                // from this branch as written.
                if (isGrassFinalLine) {
                    if (isKey(key, 131084)) {
                        // Scrolling stops at the last line, scrollLineCount - 1, and at line 0 going up.
                        if (currentLine < scrollLineCount - 1) {
                            scrollLine(2);
                        }
                    } else if (isKey(key, 131082)) {
                        if (currentLine > 0) {
                            scrollLine(4);
                        }
                    } else if (isKey(key, 43)) {
                        popMenu();
                    } else if (isKey(key, 262158)) {
                        if (curType == 6) {
                            openMoreGames();
                        } else {
                            quitMidlet();
                        }
                    }
                    return;
                }

                if (isKey(key, 131084)) {
                    // scrollPage works on currentLine, so menuTextLine is copied in and copied back
                    // around each call.
                    currentLine = menuTextLine;
                    scrollPage(1);
                    menuTextLine = currentLine;
                    playSound(2, 128, 1);
                }
                if (isKey(key, 131082)) {
                    currentLine = menuTextLine;
                    scrollPage(3);
                    menuTextLine = currentLine;
                    playSound(2, 128, 1);
                }
                // Clamp afterwards because scrollPage may move past either end of 0..maxLineIndex.
                if (menuTextLine > maxLineIndex) {
                    menuTextLine = maxLineIndex;
                }
                if (menuTextLine < 0) {
                    menuTextLine = 0;
                }
                break;
            }

            case 2: {
                int curType = menuTypes[menuDepth];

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
                if (isKey(key, 43)) {
                    playSound(0, 128, 1);
                    popMenu();
                }
                handleScrollKey(key);
                if (isKey(key, 131082) || isKey(key, 131084)) {
                    blinkOn = true;
                    blinkTimer = smoothTime;
                }
                // Returns here so the back key, already handled above, is not handled a second
                // time by the shared check below.
                return;
            }

            default:
                break;
        }

        // Back soft key: leave the top-level menu or go up one level
        if (isKey(key, 43)) {
            playSound(0, 128, 1);
            // At the top level the back key goes to button 5 or 10 depending on gameLoaded; at deeper
            // levels it always goes to button 12.
            if (menuDepth == 0) {
                if (!gameLoaded) {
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
     * Rebuilds the current menu level from its config record: layout into menuLayout, then the visible
     * items or text for that layout.
     */
    private static void refreshMenu() {
        int curType = menuTypes[menuDepth];
        // config[347 + type] holds the start of the menu record, relative to config[290]; record
        // word 0 is the layout, word 1 is stored in menuTitleId, word 2 is the entry count and the
        // entries follow from word 3.
        short menuRec = config[curType + 347];

        menuLayout = config[menuRec + 290];
        menuTitleId = config[290 + (menuRec + 1)];

        menuItemCount = 0;
        firstVisibleItem = 0;

        int rowSpacing = fontHeight(1024);

        // Number of menu rows that fit between the title area and the soft-key labels
        visibleRows = (screenHeight - 1 - fontHeight(0) - (86 + (screenHeight >> 6))) / rowSpacing;

        if (menuLayout == 0) {
            int firstSelectable = -1;

            // Entries whose id is -1 or whose item state is 2 are skipped, so menuItemCount ends up as
            // the count of listed items, which can be less than the entry count.
            for (int i = 3; i < config[290 + (menuRec + 2)] + 3; i++) {
                short idx = config[290 + (menuRec + i)];

                // Items in state 2 are hidden
                if (idx != -1 && config[358 + ((idx << 2) + 2)] != 2) {
                    menuItems[menuItemCount] = idx;

                    if (firstSelectable == -1 && config[358 + ((idx << 2) + 2)] == 0) {
                        firstSelectable = menuItemCount;
                    }
                    menuItemCount++;
                }
            }

            // If the selected item is not selectable, snap to the first selectable one
            if (config[358 + ((menuItems[menuCursor] << 2) + 2)] != 0 && firstSelectable > -1) {
                menuCursor = firstSelectable;
            }
        } else if (menuLayout == 1) {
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
                        str = formatHighScores(payload);
                    }
                    break;

                case 3:
                    if (payload < 256) {
                        switch (payload) {
                            case 1:
                                // Scores of table 0 are loaded only to build the score table text, then
                                // dropped again with clearHighScores.
                                loadScores(0);
                                String timeText = buildScoreTable();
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
            layoutText(1024, str, screenWidth - (screenWidth >> 5) - (screenWidth >> 5), screenHeight - 1 - fontHeight(0) - (86 + (screenHeight >> 6)), false);
            menuTextLine = 0;
            // A text page counts as one item in menuItemCount.
            menuItemCount++;
        } else if (menuLayout == 2) {

            if (curType == 7) {
                showPanel(0);
            }
        }

        // Type 0 is the top-level menu; playMusic(3, 0) runs each time it is rebuilt.
        if (curType == 0) {
            playMusic(3, 0);
        }
    }

    private static void pushMenu(int newMenuType) {
        // Save the cursor of the current level
        if (menuDepth >= 0) {
            cursorStack[menuDepth] = menuCursor;
        }

        menuDepth++;
        menuTypes[menuDepth] = newMenuType;

        menuCursor = 0;

        refreshMenu();
    }

    private static void popMenu() {
        // Nothing stops the depth going below 0; callers must not pop at the top level.
        menuDepth--;

        // Restore the cursor saved for that level
        menuCursor = cursorStack[menuDepth];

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

    private static void openMoreGames() {
        boolean opened = false;
        String url = midlet.getAppProperty("X-Mrg-GMG-URL");
        // The midlet quits only when openLink reports success; a missing or failed link leaves the
        // menu as it was.
        if ((opened = openLink(url))) {
            quitMidlet();
        }
    }

    private static void drawArrows(boolean up, boolean down) {
        if (loadingBoxPending) {
            return;
        }

        // This works out to fontHeight(1024) + 1, so the arrows scale with the soft-key font
        // and sit just above the bottom label row.
        int arrowWidth = screenHeight - (screenHeight - 1 - fontHeight(1024));
        arrowWidth >>= 1;
        int titleEnd = screenHeight - arrowWidth;
        int halfWidth = screenWidth >> 1;
        int arrowHeight = arrowWidth;

        // Shadow
        drawTarget.setColor(0x000000);
        if (up) {
            fillTriangle(halfWidth - arrowWidth, titleEnd - 1, halfWidth, titleEnd - arrowHeight - 1, halfWidth + arrowWidth, titleEnd - 1);
        }
        if (down) {
            fillTriangle(halfWidth - arrowWidth, titleEnd + 1, halfWidth, titleEnd + arrowHeight + 1, halfWidth + arrowWidth, titleEnd + 1);
        }

        // The coloured arrow is drawn one pixel right of and up from the black shadow pass above.
        halfWidth++;
        titleEnd--;
        drawTarget.setColor(14933366);
        if (up) {
            fillTriangle(halfWidth - arrowWidth, titleEnd - 1, halfWidth, titleEnd - arrowHeight - 1, halfWidth + arrowWidth, titleEnd - 1);
        }
        if (down) {
            fillTriangle(halfWidth - arrowWidth, titleEnd + 1, halfWidth, titleEnd + arrowHeight + 1, halfWidth + arrowWidth, titleEnd + 1);
        }
    }

    private static void drawLabels(int left, int right) {
        if (loadingBoxPending) {
            return;
        }

        cursor = 0;
        drawTarget.setColor(14933366);
        if (left != -1) {
            // In landscape both labels are right-aligned, the left one at the bottom and the right
            // one at the top; in portrait they sit at the bottom corners.
            if (screenWidth > screenHeight) {
                drawText(1024, strings[left], screenWidth - (screenWidth >> 6), screenHeight - 1 - fontHeight(1024), Graphics.TOP | Graphics.RIGHT);
            } else {
                drawText(1024, strings[left], screenWidth >> 6, screenHeight - 1 - fontHeight(1024), Graphics.TOP | Graphics.LEFT);
            }
        }
        if (right != -1) {
            if (screenWidth > screenHeight) {
                drawText(1024, strings[right], screenWidth - (screenWidth >> 6), screenHeight >> 6, Graphics.TOP | Graphics.RIGHT);
                return;
            }
            drawText(1024, strings[right], screenWidth - (screenWidth >> 6), screenHeight - 1 - fontHeight(1024), Graphics.TOP | Graphics.RIGHT);
        }
    }

    private static void drawScreen() {
        setClipRect(0, 0, screenWidth, screenHeight);

        if (confirmOpen) {
            drawMenuHeader();

            int textTop = 86 + (screenHeight >> 6);

            drawTarget.setColor(14933366);
            // Each page starts at line pageIndex * linesPerPage, so linesPerPage is the number of lines
            // per page.
            drawLines(1024, screenWidth >> 5, textTop, pageIndex * linesPerPage);

            boolean up = false;
            if (pageIndex > 0) {
                up = true;
            }
            boolean down = false;
            if (pageIndex < pageCount - 1) {
                down = true;
            }

            drawArrows(up, down);
            drawLabels(1, 2);
            return;
        }

        if (introRunning) {
            drawScrollingBackdrop();

            // introClock collects elapsed time from timeStep; the first 25 units show only the
            // backdrop and the label before the first frame.
            introClock += timeStep;
            if (introCodeIndex == 0) {
                if (introClock < 25) {
                    drawLabels(60, -1);
                    return;
                }
                introCodeIndex++;
                introClock -= 25;
            }

            int frame = introFrame(introCodeIndex);
            if (frame < 0) {
                if (introClock >= 25) {
                    // When the frame codes run out, the skip key is sent through keyPressed, which
                    // closes the intro as if the player had pressed it.
                    instance.keyPressed(config[14] - 50);
                }
            } else {
                int characterWidth = introFrameWidth(introCodeIndex);
                // Scroll the frame leftwards, holding it once it reaches the centre
                while ((!introHolding) && introClock > 2000 / screenWidth) {
                    introFrameX--;
                    // Once the frame has fully left the screen the next code starts off the right
                    // edge.
                    if (introFrameX < -characterWidth) {
                        introCodeIndex++;
                        introFrameX = (screenWidth) + (introFrameWidth(introCodeIndex) / 2);
                        frame = -1;
                    }
                    if (introFrameX == screenWidth >> 1) {
                        introHolding = true;
                    }
                    introClock -= 2000 / screenWidth;
                }
                // A frame held at the centre stays for 750 units of time before it moves on.
                if (introHolding && introClock > 750) {
                    introHolding = false;
                    introClock -= 750;
                }
                // A frame value of 0 is never drawn, and frame is set to -1 when a new code
                // starts, so nothing is drawn on that pass.
                if (frame > 0) {
                    drawFrame(frame, (introFrameX), screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER, 0);
                }
            }

            drawLabels(60, -1);
            return;
        }

        menuDrawn = true;
        drawMenuHeader();

        int textY = 86 + (screenHeight >> 6);

        int topKey = -1;

        boolean up = false;
        boolean down = false;
        int leftKey;
        if (menuDepth > 0) {
            leftKey = 5;
        } else if (gameLoaded) {
            leftKey = 8;
        } else {
            leftKey = 7;
        }

        switch (menuLayout) {

            case 0: {
                // Draw each visible item
                for (int i = firstVisibleItem; i < menuItemCount && (i - firstVisibleItem) < visibleRows; i++) {
                    int base = menuItems[i] << 2;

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
                            drawBar(barX, textY, screenWidth >> 2, fontHeight(1024), settings[1]);
                        } else {
                            drawBar(barX, textY, screenWidth >> 2, fontHeight(1024), settings[menuIndex]);
                        }
                    }

                    // Disabled items keep the plain colour; the selected item is white
                    if (checkboxIndex == 1) {
                        textColour = 14933366;
                    } else if (i == menuCursor) {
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
                    cursor = 0;
                    drawTarget.setColor(textColour);
                    drawText(1024, str, xOffset, textY, Graphics.TOP | Graphics.HCENTER);

                    // Selected slider or option item: draw left/right arrows around it
                    if ((itemType == 5 || itemType == 6) && i == menuCursor) {
                        int prefixWidth = measureText(1024,
                                strings[config[358 + ((base >> 2 << 2) + 3)]] + (itemType == 5 ? " : " : ""));

                        int extraPadding = 1;
                        if (itemType == 5) {
                            extraPadding = screenWidth >> 2;
                        }
                        int arrowSpan = prefixWidth + extraPadding + 2 + (screenWidth >> 6);

                        if (!loadingBoxPending) {
                            int rowCenterY = textY + (fontHeight(1024) >> 1);
                            int arrowHalf = fontHeight(1024) >> 1;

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
                                drawTarget.setColor(14933366);
                                fillTriangle(leftX - 1, rowCenterY - arrowHalf, leftX - arrowWidth, rowCenterY, leftX - 1, rowCenterY + arrowHalf);

                                fillTriangle(rightX + 1, rowCenterY - arrowHalf, rightX + arrowWidth, rowCenterY, rightX + 1, rowCenterY + arrowHalf);
                            }
                        }
                    }
                    textY += fontHeight(1024);
                }

                if (firstVisibleItem > 0) {
                    up = true;
                }
                // The down arrow shows while rows remain below the visible window.
                if (firstVisibleItem < menuItemCount - visibleRows) {
                    down = true;
                }
                drawArrows(up, down);
                drawLabels(topKey, leftKey);
                return;
            }
            case 1: {
                drawTarget.setColor(14933366);
                drawLines(1024, screenWidth >> 5, 86 + (screenHeight >> 6), menuTextLine);

                if (menuTextLine > 0) {
                    up = true;
                }

                if (menuTextLine < maxLineIndex) {
                    down = true;
                }
                drawArrows(up, down);
                drawLabels(-1, leftKey);
                return;
            }
            case 2: {
                int itemType = menuTypes[menuDepth];
                if (itemType == 7) {

                    drawTopBackdrop();
                    int frameIndex;

                    if (panelMode == 0) {
                        frameIndex = scoreTier(readSettingsInt(6)) + 56;
                    } else {
                        // Panels 1..5 read levels from settings[10..14]; each panel has four
                        // frames starting at 32, so panel 2 at level 1 is frame 37.
                        byte level = settings[10 + (panelMode - 1)];
                        frameIndex = ((panelMode - 1) << 2) + level + 32;
                    }

                    drawFrame(frameIndex, screenWidth >> 1, 0, Graphics.TOP | Graphics.HCENTER, 0);
                    drawBox(26, boxX, boxY, boxW, boxH, 15459058);

                    boolean prevPanel = false;
                    if (panelMode > 0) {
                        prevPanel = true;
                    }

                    boolean nextPanel = false;
                    if (panelMode < 5) {
                        nextPanel = true;
                    }
                    drawSideArrows(prevPanel, nextPanel);
                    // The text is clipped inside the panel's 9-pixel border.
                    setClipRect(boxX + 9, boxY + 9, boxW - 18, boxH - 18);

                    drawTarget.setColor(14933653);
                    drawLines(textFont, textOriginX, textOriginY, currentLine);

                    setClipRect(0, 0, (screenWidth), (screenHeight));
                    boolean lineUp = false;
                    if (currentLine > 0) {
                        lineUp = true;
                    }
                    boolean lineDown = false;

                    if (currentLine < scrollLineCount - 1) {
                        lineDown = true;
                    }

                    drawArrows(lineUp, lineDown);
                }
                drawSoftKeys(-1, 5);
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
                drawTarget.setColor(14604130);
            } else {
                drawTarget.setColor(10460274);
            }

            drawTarget.fillRect(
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
        if (scoreTableId != 0 || highScores == null) {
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
     * flag; scoreNames holds two columns of ten. The tiles, level, speed and extra parameters are
     * not used.
     */
    private static int addHighScore(int tiles, String name, int score, int level, int speed, String extra) {
        if (scoreTableId != 0 || highScores == null) {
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
                        scoreNames[(j + 1) + k * 10] = scoreNames[j + k * 10];
                    }
                }
                highScores[i] = score;
                highScores[i + 10] = i;
                highScores[i + 20] = 0;
                highScores[i + 30] = (int) (System.currentTimeMillis() / 1000L);
                highScores[i + 40] = 0;

                scoreNames[i] = name;
                scoreNames[i + 10] = "";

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
            scoreNames = new String[20];
        }

        scoreTableId = type;

        // Records are named "420" plus the table number, for example "4200" for table 0.
        byte[] buffer = loadRecord(new StringBuffer("420").append(scoreTableId).toString());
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

            for (int i = 0; i < scoreNames.length; i++) {
                scoreNames[i] = loadIn.readUTF();
            }

            loadBuffer = null;
            loadIn = null;
        } catch (Exception loadException) {
        }

        return true;
    }

    private static boolean saveScores() {

        // A negative scoreTableId turns saving off.
        if (scoreTableId < 0) {
            return false;
        }

        boolean s = false;
        try {
            saveBuffer = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(saveBuffer);
            for (int i = 0; i < highScores.length; i++) {
                dataOut.writeInt(highScores[i]);
            }
            for (int i = 0; i < scoreNames.length; i++) {
                dataOut.writeUTF(scoreNames[i]);
            }

            byte[] buffer = saveBuffer.toByteArray();
            saveBuffer = null;
            dataOut = null;
            // Returns false on any write or storage error.
            s = saveRecord(new StringBuffer("420").append(scoreTableId).toString(), buffer);
        } catch (Exception e) {
        }
        return s;
    }


    private static void restoreDefaultScores() {
        int effect = scoreTableId;
        for (int audio = 0; audio < 1; audio++) {
            resetHighScores(0);
        }
        scoreTableId = effect;
    }

    // Create default high scores
    private static void resetHighScores(int id) {
        if (highScores == null) {
            highScores = new int[50];
            scoreNames = new String[20];
        }
        scoreTableId = id;
        for (int i = 0; i < 10; i++) {
            highScores[i + 10] = i + 1;
            highScores[i] = i < 4 ? (1000000 - i * 200000) : (400000 - (i - 3) * 50000);
            highScores[i + 20] = 0;
            scoreNames[i] = "AAA";
            highScores[i + 40] = 0;
            highScores[i + 30] = (int) (System.currentTimeMillis() / 1000);
            scoreNames[i + 10] = "";
        }
        saveScores();
    }

    private static void clearHighScores() {
        if (highScores != null) {
            for (int x = 0; x < 20; x++) {
                scoreNames[x] = null;
            }
            highScores = null;
            scoreNames = null;
        }
    }

    private static String formatHighScores(int id) {
        if (scoreTableId != id || highScores == null) {
            loadScores(id);
        }
        StringBuffer sbf = new StringBuffer();
        for (int i = 0; i < 10; i++) {
            sbf.append((char) 20).append(highScores[i + 10]).append(' ').append(scoreNames[i]).append((char) 21).append(highScores[i]);
        }
        return sbf.toString();
    }

    private static void layoutText(int fontIdx, String text, int w, int h, boolean saveForRelayout) {
        GameScreen.wrapLines(-1, fontIdx, text, w - 2, h, saveForRelayout, true);
        linesPerPage = h / fontHeight(fontIdx);
        if (linesPerPage < 1) {
            linesPerPage = 1;
        }
        pageCount = 1;
        for (int i = 1; i < lineCount; i++) {
            if ((lineTops[i] - lineTops[currentLine]) >= viewHeight) {
                currentLine = i - 1;
                pageCount++;
            }
        }
        maxLineIndex = scrollLineCount - 1;
    }

    private static void wrapLines(int xOffset, int fontIdx, String text, int w, int h, boolean saveForRelayout, boolean forceBreak) {
        currentLine = 0;
        lineCount = 0;
        int startTime = (int) System.currentTimeMillis();
        linesReady = false;
        if (saveForRelayout) {
            savedBoxXOffset = xOffset;
            savedBoxFont = fontIdx;
            savedBoxWidth = w;
            savedBoxHeight = h;
            savedBoxText = text;
            savedBoxCentered = forceBreak;
        }
        layoutMode = xOffset;
        currentText = null;
        currentText = text;
        viewHeight = h;
        runCount = 0;
        scrollLineCount = 0;
        maxLineWidth = 0;

        int runPos = 0;
        int pos = 0;
        int itemX = 0;
        int lineY = 0;
        int fontHeight = fontHeight(fontIdx);
        int spaceWidth = measureText(fontIdx, " ");
        int lineHeight = 0;
        // 0 = left, 1 = right, 2 = centered
        int align = forceBreak ? 2 : 0;
        lineTops[0] = 0;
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
            if ((!gameLoaded || !inGame && gameLoaded) && (int) (System.currentTimeMillis() - startTime) > 250) {
                loadingBoxPending = true;
                showLoadingFrame();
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
                        fontIdx = markerFont(value);
                        spaceWidth = measureText(fontIdx, " ");
                        fontHeight = fontHeight(fontIdx);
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
                                // font line is added to lineTops so scrolling steps through the
                                // image height.
                                for (int rowOffset = fontHeight; rowOffset < m; rowOffset += fontHeight) {
                                    lineTops[lineNo] = (short) (lineY + rowOffset);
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
                        int k = pos == alen ? -1 : text.charAt(pos);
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
                lineTops[lineNo] = (short) lineY;
                lineNo++;
            }
        }
        // Pads the line table below a trailing block image so the whole image is scrollable.
        while (lineY <= imageBottom) {
            lineY += fontHeight;
            lineTops[lineNo] = (short) lineY;
            lineNo++;
        }

        layoutHeight = lineY;
        runCount = runPos;
        imageRunCount = imagePos;
        lineCount = lineNo;
        // Last line from which a full view reaches the end of the text
        while (lineNo > 1) {
            lineNo--;
            if (lineTops[lineCount - 1] - lineTops[lineNo - 1] > h) {
                lineNo++;
                break;
            }
        }

        scrollLineCount = lineNo;
        linesReady = true;
        loadingBoxPending = false;
    }

    private static void drawLines(int fontIdx, int x, int y, int idx) {
        if (!linesReady) {
            return;
        }
        // Color and font markers change state while drawing, so the caller's color is saved and
        // set back at the end.
        int color = GameScreen.drawTarget.getColor();
        int index = fontIdx;
        int runIndex = 0;
        short scrollTop = lineTops[idx];
        while (runIndex < runCount) {
            if (textRuns[runIndex] >= 0) {
                int viewY = textRuns[runIndex + 3] - scrollTop;
                // A run that starts at or below the view is drawn only if its full height fits;
                // the first run past the bottom ends the loop, since runs are in line order.
                if (viewY >= 0 && viewY <= viewHeight - textRuns[runIndex + 5]) {
                    int drawY = viewY + y;
                    int drawX = x + textRuns[runIndex + 2];
                    short i3 = textRuns[runIndex];
                    drawText(fontIdx, currentText.substring(i3, i3 + textRuns[runIndex + 1]), drawX, drawY, 20);
                } else if (viewY >= 0) {
                    break;
                }
                runIndex += 6;
                continue;
            }
            int colorIdx = -textRuns[runIndex] - 1;
            // Values below 16383 are font markers, larger ones color markers; index 0 in either
            // means the starting font or the saved color.
            if (colorIdx < 16383) {
                fontIdx = colorIdx == 0 ? index : markerFont(colorIdx);
            } else {
                colorIdx -= 16383;
                drawTarget.setColor(colorIdx == 0 ? color : (colorIdx == 1 ? 16513503 : (colorIdx == 2 ? 16579294 : (colorIdx == 3 ? 6773106 : (colorIdx == 4 ? 7565769 : (colorIdx == 5 ? 10713790 : 14933653))))));
            }
            runIndex++;
        }

        for (int k = 0; k < imageRunCount; k += 4) {
            int viewY = imageRuns[k + 2] - scrollTop;
            // Images partly above the view are still drawn, since their top can be up to their
            // height above it.
            if (viewY >= -imageRuns[k + 3] && viewY < viewHeight) {
                int drawX = x + imageRuns[k + 1];
                short i3 = imageRuns[k];
                int i = viewY + y;
                if (menuTypes[menuDepth] == 8) {
                    setClipRect(screenWidth >> 5, 86 + (screenHeight >> 6), screenWidth - (screenWidth >> 5) - (screenWidth >> 5), screenHeight - 1 - fontHeight(0) - (86 + (screenHeight >> 6)));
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
                        // Value counting up from countUpStart to totalScore over 1500 ticks
                        String label = new StringBuffer(":").append(formatNumber(stateTime < 1500 ? countUpStart + stateTime * (totalScore - countUpStart) / 1500 : totalScore)).toString();
                        int labelX = drawX + (132 - measureDigits(label)) / 2;
                        i += 9;
                        drawDigits(label, labelX, i, 20);
                    } else if (menuTypes[menuDepth] == 8) {
                        setClipRect(0, 0, screenWidth, screenHeight);
                    }
                }
            } else if (viewY >= 0) {
                break;
            }
        }

        GameScreen.drawTarget.setColor(color);
    }

    private static void layoutTextBox(int fontIdx, String text, int x, int y, int width, int height, int padX, int padY, int anchor, boolean format) {
        // Layout uses the box size minus padding on both sides, so the text never reaches the
        // padding.
        layoutText(fontIdx, text, width - (padX << 1), height - (padY << 1), true);
        boxX = x + padX;
        boxY = y + padY;
        boxW = width - (padX << 1);
        boxH = height - (padY << 1);
        textOriginX = boxX;
        textOriginY = boxY;
        int textHeight = layoutHeight;
        if (textHeight < boxH) {
            textOriginY = textOriginY + (boxH >> 1) - (textHeight >> 1);
        }

        // Anchor bits: 4 and 8 together center vertically, 4 alone bottom, 8 alone top; 1 and 2 do
        // the same horizontally. Vertical fitting only applies when all text fits one page.
        if (anchor != 0) {
            if (pageCount == 1) {
                int spare = height - (padY << 1) - textHeight;
                if ((anchor & 4) != 0 && (anchor & 8) != 0) {
                    boxY += spare >> 1;
                    boxH -= spare;
                } else if ((anchor & 4) != 0) {
                    boxY = textOriginY = boxY + boxH - textHeight;
                    boxH = textHeight;
                } else if ((anchor & 8) != 0) {
                    textOriginY = boxY;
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
        textFont = fontIdx;
        currentLine = 0;
    }

    /**
     * Row 2 moves down and row 4 up by one line, clamped to 0 and maxLineIndex; false means the
     * cursor was already at the limit.
     */
    private static boolean scrollLine(int row) {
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
    private static boolean scrollPage(int row) {
        if (row == 1) {
            for (int i = currentLine + 1; i < lineCount; ++i) {
                // The line before the first one beyond the view height becomes the new top, so the
                // last visible line stays in view.
                if (lineTops[i] - lineTops[currentLine] > viewHeight) {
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
            } while (lineTops[start] - lineTops[currentLine] <= viewHeight);
            currentLine++;
            if (start == currentLine) {
                currentLine--;
            }

            return true;
        }

        return false;
    }


  /** Modal text input: runs the frame loop until the entry is confirmed or the
      game thread stops, then returns the edited text. */
  private static String runTextEntry(String promptText, String currentValue,
                             int width, int mode) {
    caption = promptText;
    editLeftLabel = 31;
    charTable = readBytes(0, 0, 51, null);
    keyCharStarts = readBytes(0, 51, 11, null);
    maxNameLength = 8;
    editText = currentValue;
    charCycleIndex = 0;
    textEntryActive = true; textConfirmed = false;
    lastCharKey = -1; lastCharTime = smoothTime;
    // Game input is turned off while editing and the saved flag is restored on return.
    final boolean saved = inGame; inGame = false;
    clearKeys();
    needsRepaint = true;
    backgroundDirty = true;
    // Each pass handles keys, asks for a repaint and waits for the paint before looping, so the
    // text state is never changed mid-frame.
    while (!textConfirmed && gameThread != null) {
      while (paused) {
        try { Thread.sleep(100L); } catch (Exception e) {}
        if (gameThread == null) break;
      }
      updateTimer();
      processKeys();
      if (gameThread == null) break;
      instance.repaintNow();
      // Wait until the frame has been painted
      do {
        keyEventArrived = false;
        try { Thread.yield(); } catch (Exception e) {}
      } while (!paintFinished || keyEventArrived);
      needsRepaint = false;
    }
    charTable = null; keyCharStarts = null; textEntryActive = false;
    inGame = saved;
    return editText;
  }

  /** Fills the screen top-down with a vertical gradient from sC to eC,
      h rows high and w pixels wide. */
  private static void fillGradientBar(int x, int y, int w, int h,
                            final int sC, final int eC, int rounds) {
    // The x, y and rounds arguments are never read; bars always start at the left edge.
    if (0 < screenWidth && w >= 0 && 0 < screenHeight && h >= 0) {
      final int step = (h << 8) / 256;
      final int rowStep = (step >> 8) + 1;
      final int sR = sC >> 16 & 0xFF, sG = sC >> 8 & 0xFF, sB = sC & 0xFF;
      // Per-row colour deltas are in 8.8 fixed point, so each channel's start is shifted left by 8
      // too.
      final int dR = ((eC >> 16 & 0xFF) - sR << 8) / 256;
      final int dG = ((eC >> 8 & 0xFF) - sG << 8) / 256;
      final int dB = ((eC & 0xFF) - sB << 8) / 256;
      int curR = sR << 8, curG = sG << 8, curB = sB << 8;
      // Walks rows in 8.8 fixed point; step is h<<8 divided by 256, which equals h, so the loop
      // paints 256 bands when h > 0. With h == 0 step is 0, but the loop test 0 < 0 fails at
      // once.
      for (int r = 0; r < h << 8; r += step) {
        if (r >> 8 >= screenHeight) return;
        // Shifts each 8.8 channel back into its byte of 0xRRGGBB; red moves up 8 more bits, blue
        // down 8.
        drawTarget.setColor(curR << 8 & 0xFF0000 | curG & 0xFF00 | curB >> 8 & 0xFF);
        drawTarget.fillRect(0, r >> 8, w, rowStep);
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
  private static int measureDigits(final String text) {
    int w = 0;
    for (int i = 0; i < text.length(); i++) {
      final char ch = text.charAt(i);
      final boolean isSpace = (ch == ' ');
      if (ch >= '0' && ch <= '9') w += getImageWidth(149 + (ch - '0'));
      else if (ch == '.')        w += 12;
      else if (ch == ',')        w += 6;
      else if (ch == ':')        w += 12;
      else if (isSpace)          w += 4;
    }
    return w;
  }

  /** Draws a number string with the digit glyphs at the given anchor. */
  private static void drawDigits(final String text, int x, int y, final int anchor) {
    y += 19;
    int w = measureDigits(text);
    if ((anchor & 8) != 0) x -= w;
    else if ((anchor & 1) != 0) x -= (w >> 1);
    if ((anchor & 0x20) != 0) y -= 19;
    else if ((anchor & 2) != 0) y -= 9;
    for (int i = 0; i < text.length(); i++) {
      int frame = -1;
      final char ch = text.charAt(i);
      if (ch >= '0' && ch <= '9') {
        frame = 149 + (ch - '0');
        w = getImageWidth(frame);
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
    // directionVectors holds four bytes per direction; the first two are a unit vector used to rotate
    // the offset.
    final byte vx = directionVectors[dirIdx << 2];
    final byte vy = directionVectors[(dirIdx << 2) + 1];
    // directionCodes entries from 4 onward are read two apart per direction; f picks a further directionCodes
    // entry.
    drawFrame(frame, x + (-vx * offsetY - vy * offsetX), y + (vx * offsetX - vy * offsetY),
              directionCodes[4 + (dirIdx << 1)], directionCodes[f]);
  }

  /** Sets a clip rectangle rotated by direction dirIdx. */
  private static void setRotatedClip(final int tx, final int ty,
                             final int i1, final int i2,
                             final int w, final int h, final int dirIdx) {
    final byte vx = directionVectors[dirIdx << 2];
    final byte vy = directionVectors[(dirIdx << 2) + 1];
    int cx = tx + (-vx * i2 - vy * i1);
    int cy = ty + ( vx * i1 - vy * i2);
    int cw = -vx * h - vy * w;
    int chh = vx * w - vy * h;
    // A rotated width or height can come out negative; this flips it so setClip always gets a
    // positive size with the same covered pixels.
    if (cw < 0)  { cx += cw + 1; cw = -cw; }
    if (chh < 0) { cy += chh + 1; chh = -chh; }
    setClipRect(cx, cy, cw, chh);
  }

  private static void drawTopBackdrop() {
    final int topTop = screenHeight - 253;
    if (253 < screenHeight) {
      drawTarget.setColor(2695308);
      drawTarget.fillRect(0, 0, screenWidth, screenHeight - 253);
    }
    // Starting x is the centred offset wrapped into one tile width and moved one tile left, so the
    // first tile always covers x = 0.
    for (int x = (screenWidth - 229 >> 1) % 229 - 229; x < screenWidth; x += 229)
      drawFrame(28, x, topTop, 0, 0);
    final int l2Y = screenHeight - 173;
    for (int x = (screenWidth - 400 >> 1) % 400 - 400; x < screenWidth; x += 400)
      drawFrame(29, x, l2Y, 0, 0);
    final int l3Y = screenHeight - 126;
    for (int x = (screenWidth - 400 >> 1) % 400 - 400; x < screenWidth; x += 400)
      drawFrame(30, x, l3Y, 0, 0);
  }

  private static void drawScrollingBackdrop() {
    if (253 < screenHeight) {
      drawTarget.setColor(2695308);
      drawTarget.fillRect(0, 0, screenWidth, screenHeight - 253);
    }
    // Three layers scrolling at different speeds
    final int backTileWidth = 229;
    // Layer speed comes from the shift: <<4 for the back layer, <<2 then *6 for the others, all
    // scaled down by 65536.
    int offset = smoothTime * backTileWidth << 4 >> 16;
    // Java % keeps the sign of the dividend, so negative offsets are moved into 0..width-1 to keep
    // tiling from the left edge.
    if (offset < 0) offset = offset % backTileWidth + backTileWidth;
    else             offset = offset % backTileWidth;
    for (int x = -offset; x < screenWidth; x += backTileWidth)
      drawFrame(28, x, screenHeight, 32, 0);
    final int frontTileWidth = 400;
    offset = smoothTime * frontTileWidth << 2 >> 16;
    if (offset < 0) offset = offset % frontTileWidth + frontTileWidth;
    else             offset = offset % frontTileWidth;
    for (int x = -offset; x < screenWidth; x += frontTileWidth)
      drawFrame(29, x, screenHeight, 32, 0);
    offset = smoothTime * frontTileWidth * 6 >> 16;
    if (offset < 0) offset = offset % frontTileWidth + frontTileWidth;
    else             offset = offset % frontTileWidth;
    for (int x = -offset; x < screenWidth; x += frontTileWidth)
      drawFrame(30, x, screenHeight, 32, 0);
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
    if (measureText(1026, text) < max) return 1026;
    if (measureText(1025, text) < max) return 1025;
    return 1024;
  }

  private static void drawIntro() {
    if (backgroundDirty)
      fillGradientBar(0, 0, screenWidth, screenHeight, 2695308, 11050737, 256);
    if (progressBarReady) {
      // Progress bar built from end caps and middle segments
      int fillX;
      // Centres a bar of 18-pixel caps and whole 33-pixel segments; the loop count below must
      // match this segment count.
      int x = fillX = screenWidth - (screenWidth - 72) / 33 * 33 - 36 >> 1;
      drawFrame(2, x, screenHeight >> 1, 6, 0);
      x += 18;
      for (int i = 0; i < (screenWidth - 72) / 33; i++) {
        drawFrame(3, x, screenHeight >> 1, 6, 0);
        x += 33;
      }
      drawFrame(4, x, screenHeight >> 1, 6, 0);
      // The fill grows one segment every 512 ticks and wraps after the full bar.
      final int offset = (smoothTime >> 9) % ((screenWidth - 72) / 33 + 1);
      for (int i = 0; i <= offset; i++) {
        if (i == 0)       { drawFrame(5, fillX, screenHeight >> 1, 6, 0); fillX += 18; }
        else if (i > 0 && i < offset) { drawFrame(6, fillX, screenHeight >> 1, 6, 0); fillX += 33; }
        else if (i == offset) { drawFrame(7, fillX, screenHeight >> 1, 6, 0); }
      }
      return;
    }
    // Row of pulsing dots
    final int m = screenWidth - (screenWidth >> 3) >> 3;
    int x = screenWidth - (m << 3) >> 1;
    for (int i = 0; i < m; i++) {
      // Phase is offset by the squared distance from the centre dot, so the pulse spreads
      // outwards; & 0x7FF wraps it into 0..2047.
      int phase = smoothTime - ((i - (m >> 1)) * (i - (m >> 1)) << 6) / m & 0x7FF;
      // Folds the phase into a triangle wave peaking at 1024.
      if (phase > 1024) phase = 2048 - phase;
      // phase cubed >> 22 maps 0..1024 to 0..256, giving the blend weight.
      drawTarget.setColor(blendColor(589932, 12103423, (phase * phase * phase >> 22) * 256 / 256));
      drawTarget.fillRect(x, (screenHeight >> 1) - 1, 7, 7);
      x += 8;
    }
  }

  private static void onEvent(final int type, final int param1, final int param2) {
    if (type == 1 && param1 > 0) {
      final int n = chainLength;
      if (n > longestChain) longestChain = n;
      if (n >= 6) {
        // Six tiles give one set, each further three give another; e.g. 12 tiles give 3.
        final int setsGained = 1 + (n - 6) / 3;
        int tier = 0;
        if (setsGained >= 10 && settings[12] < 3) tier = 3;
        else if (setsGained >= 5 && settings[12] < 2) tier = 2;
        else if (setsGained >= 3 && settings[12] < 1) tier = 1;
        if (tier > 0) awardAchievement(2, tier);
        placeRandomPieces(10, setsGained);
      }
      int hives = 0, nines = 0, bonus = 0;
      for (int i = 0; i < n; i++) {
        int tid;
        if ((getCell(tid = chainCell(i)) & 0x0F) == 10) hives++;
        final byte t = getCell(tid);
        final byte kind = (byte) ((t & 0x70) >> 4);
        if (t - 2 >= 7 && lowNibble(t) == 9) nines++;
        if (kind == 4) bonus += 500;
      }
      // Base score grows with the square of chain length: 5 tiles give 5*4*25 = 500, plus 1000 for
      // each nine.
      final int base = n * (n - 1) * 25 + nines * 1000;
      // Each hive tile in the chain multiplies the base; the kind-4 bonus is added after and is
      // not multiplied.
      final int ms = bonus + base * (hives + 1);
      if (ms > bestScore) bestScore = ms;
      totalScore += ms;
      roundScore += ms;
      // Re-enters onEvent with type 19 before the stat checks below, using the last tile of the
      // chain.
      onEvent(19, chainCell(-1), ms);
      addScoreTotal(ms);
      int rb = 0;
      if (ms >= 150000 && settings[13] < 3) rb = 3;
      else if (ms >= 100000 && settings[13] < 2) rb = 2;
      else if (ms >= 35000 && settings[13] < 1) rb = 1;
      if (rb > 0) awardAchievement(3, rb);
      int bullets = 0;
      if (nines >= 9 && settings[11] < 3) bullets = 3;
      else if (nines >= 6 && settings[11] < 2) bullets = 2;
      else if (nines >= 3 && settings[11] < 1) bullets = 1;
      if (bullets > 0) awardAchievement(1, bullets);
      int chainTier = 0;
      if (n >= 40 && settings[10] < 3) chainTier = 3;
      else if (n >= 20 && settings[10] < 2) chainTier = 2;
      else if (n >= 10 && settings[10] < 1) chainTier = 1;
      if (chainTier > 0) awardAchievement(0, chainTier);
    } else if (type == 6) {
      final byte bcol = (byte) (((byte) param1 & 0x70) >> 4);
      if (bcol == 1) {
        placeRandomPieces(9, 3);
      } else if (bcol == 2) {
        timeUsed -= 10000;
        int tEnd = 0;
        // When settings[4] is a multiple of 10, timeUsed is never pushed below a fifth of
        // timeLimit.
        if (settings[4] % 10 == 0) tEnd = timeLimit / 5;
        if (timeUsed < tEnd) timeUsed = tEnd;
        if (timeLowWarned && !isTimeLow()) {
          timeLowWarned = false;
          onEvent(24, 0, 0);
        }
      }
    } else if (type != 8) {
      if (type == 11) {
        postMessage(strings[132] + '\n'
                  + strings[param2 + 38 - 1] + ' '
                  + strings[param1 + 41] + "\n\u0019"
                  + ((param1 << 2) + param2 + 100) + ":\n"
                  + strings[141 + param1 * 3 + param2 - 1], gameTime + 1000);
      } else if (type == 12) {
        int total = timeLimit;
        int remaining = timeUsed;
        if (settings[4] % 10 == 0) {
          final int cut = total / 5;
          total -= cut;
          remaining -= cut;
        }
        // Bonus is 50 points per 1000 units used; in the multiple-of-10 mode the lowest fifth is
        // excluded from both totals first.
        timeBonus = (total - remaining) * 50 / 1000;
        totalScore += timeBonus;
        roundScore += timeBonus;
        addScoreTotal(timeBonus);
        int r = 0;
        // Checks from the largest share used down; each tier needs settings[14] below it.
        if (remaining << 2 < total && settings[14] < 3) r = 3;
        else if (remaining * 3 < total && settings[14] < 2) r = 2;
        else if (remaining << 1 < total && settings[14] < 1) r = 1;
        if (r > 0) awardAchievement(4, r);
      } else if (type == 16) {
        postMessage(strings[param1 + 200 - 1], gameTime + 1000);
      } else if (type == 4) {
        final int n = chainLength;
        final int previous = chainHiveCount;
        chainHiveCount = 0;
        for (int i = 0; i < n; i++) {
          int tid;
          if ((getCell(tid = chainCell(i)) & 0x0F) == 10) {
            lastHiveCell = tid;
            chainHiveCount++;
          }
        }
        // A chain step counts only when the hive count changed; maxHiveMultiplier stores the count plus
        // one.
        if (previous != chainHiveCount) {
          if (chainHiveCount + 1 > maxHiveMultiplier) maxHiveMultiplier = chainHiveCount + 1;
          if (chainHiveCount > 0) onEvent(14, previous, chainHiveCount + 1);
        }
      }
    }

    // These run for every event type, after the type-specific bookkeeping above.
    updateWanderer(type, param1, param2);
    // Runs after updateWanderer so it sees the chainLength in use for this event.
    if (type == 1) elapsedWork += chainLength;
    applyMove(type, param1, param2);
    animateEvent(type, param1, param2);
    switch (type) {
      case 4:
        if (param1 != 0 && param1 != 2) {
          if (param1 == 1) playSound(13, 100, 1);
        } else {
          // The special sound plays only in the multiple-of-10 mode and on activeCell.
          if (settings[4] % 10 != 0 || param2 != activeCell) {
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
        playMusic(10, 1);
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
        playLevelMusic();
        playSound(14, 140, 1);
        return;
      case 24:
        playLevelMusic();
        return;
      default:
        break;
    }
  }

  /** Allocates the 10x9 board and loads the neighbour and direction tables. */
  private static void initBoard() {
    cellCodes = new byte[90];
    // The last cell of each ten-wide row is zeroed; new arrays are already zero.
    for (int i = 0; i < 9; i++) cellCodes[10 * (i + 1) - 1] = 0;
    kindWeights = new byte[9];
    modifierWeights = new byte[3];
    cellFlags = new byte[90];
    chainCells = new int[90];
    neighbourOffsets = readBytes(0, 5948, 12, null);
    directionVectors = readBytes(0, 5960, 16, null);
    chainLength = 0;
  }

  static private int cellIndex(final int px, final int py) {
    // Returns -1 off the 10x9 board; getCell and setCell treat that as out of range.
    if (px >= 0 && px < 10 && py >= 0 && py < 9) return py * 10 + px;
    return -1;
  }

  /** Cell next to the given cell in direction dir (odd columns are shifted). */
  static private int neighbourCell(final int cell, final int dir) {
    // Each direction is a dx, dy pair in neighbourOffsets; for odd dx the row shift depends on whether
    // cell - 1 is odd, giving offset columns on the hex grid.
    return cell + neighbourOffsets[dir << 1] + (neighbourOffsets[(dir << 1) + 1] - (1 & neighbourOffsets[dir << 1] & cell - 1)) * 10;
  }

  static private boolean isAdjacent(final int i, final int j) {
    for (int d = 0; d < 6; d++) if (neighbourCell(i, d) == j) return true;
    return false;
  }

  static private byte getCell(final int i) { return (i >= 0 && i < 90) ? cellCodes[i] : -1; }
  /** Low nibble only; negative values are returned unchanged. */
  static private byte lowNibble(final byte t) { return t < 0 ? t : (byte) (t & 0x0F); }
  static private void setCell(final int i, final int v) { if (i >= 0 && i < 90) cellCodes[i] = (byte) v; }
  /**
   * v is ignored; this always sets bit 4.
   */
  static private void markSettled(final int i, final int v) { cellFlags[i] |= 4; }
  static private boolean hasFlag(final int i, final int v) { return (cellFlags[i] & v) != 0; }

  private static boolean hasChain() { return chainLength > 0; }

  /** Value of the first chained tile below 9, or 2 if there is none. */
  static private int findLowestRank() {
    for (int i = 0; i < chainLength; i++) {
      final byte t = getCell(chainCells[i]);
      // Off-board ids read as -1 through getCell and so are also returned here.
      if (t < 9) return t;
    }
    return 2;
  }

  /** Chained cell at index i; negative indices count from the end. */
  private static int chainCell(final int i) { return chainCells[i < 0 ? chainLength + i : i]; }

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
      // Scans the chain from the newest tile: wildcards are skipped, a kind-5 tile with the same
      // value allows the play, and the first plain tile of a different value refuses it. Values 9
      // and 10 never block.
      for (int i = chainLength - 1; i >= 0; i--) {
        final byte dVal = getCell(chainCells[i]);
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



    /**
     * A cell index is valid only in 0..89 and not in column 9; the board is 9 rows of 10 with the
     * last column unused.
     */
    private static boolean canSelect(int candidateCell) {
        if (candidateCell < 0 || candidateCell >= 90 || candidateCell % 10 == 9) {
            return false;
        } else if (!hasFlag(candidateCell, 4)) {
            return false;
        } else {
            byte b;
            // The cell value is kept in b so the nibble test below reads the same value that
            // canPlay checked.
            if (!canPlay((b = getCell(candidateCell)))) {
                return false;
            } else if (!hasChain()) {
            	byte tmpin = lowNibble(b);
                return tmpin >= 2 && tmpin <= 10;
            } else {
                return !hasFlag(candidateCell, 1) && isAdjacent(chainCell(-1), candidateCell);
            }
        }
    }

    /**
     * Assumes canSelect(chosenCell) was true; chainCells has no bounds check, so chainLength must stay below
     * its length.
     */
    private static void select(int chosenCell) {
        cellFlags[chosenCell] |= 0x1;
        chainCells[chainLength++] = chosenCell;
        onEvent(4, 0, chosenCell);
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
        chainLength = 0;
        for (a = 0; a < 90; ++a) {
            cellFlags[a] &= ~0x4;
        }
        boardChanged = true;
        onEvent(4, 2, 0);
    }

    /**
     * Walks the weights, subtracting each from a random value in 0..weightTotal-1 and returning the index
     * where it goes negative. For example, weights {3,1} with weightTotal 4 give index 0 for rolls 0..2
     * and index 1 for roll 3. Returns -1 if weightTotal is larger than the sum of the first weightCount weights.
     */
    private static byte pickWeighted(byte[] weights, int weightCount, int weightTotal) {
        int weightMax = nextPositiveRandom() % weightTotal;
        for (int a = 0; a < weightCount ; ++a) {
            weightMax -= weights[a];
            if (weightMax < 0) {
                return (byte)a;
            }
        }
        return -1;
    }

    /**
     * The low nibble is the kind index plus 2, so it lies in 2..10. Kinds below 7 also get a
     * modifier in bits 4..6. For example, kindIndex 3 and modifier 2 give 0x25.
     */
    private static byte randomPieceCode() {
        byte kindIndex = pickWeighted(kindWeights, 9, kindWeightSum);
        byte modifier = 0;
        if (kindIndex < 7)
            modifier = pickWeighted(modifierWeights, 3, modifierWeightSum);
        // If pickWeighted returned -1, kindIndex + 2 is 1, the value the code treats as an empty cell.
        return (byte)((kindIndex + 2) | modifier << 4);
    }

    /**
     * Scans rows from the bottom up so that pieces below settle before the cells above them are
     * judged. Bit 0x2 marks a cell already given a move in this pass, so it is not filled twice.
     */
    private static void settleBoard(boolean draining) {
        boardChanged = false;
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
                if (draining && (byte)((getCell(gem) & 0x70) >> 4) != 4 && (byte)((getCell(gem) & 0x70) >> 4) != 3 && lowNibble(getCell(gem)) >= 2) {
                	int tmin = 1;
                    for (int e = 2; e <= 4; ++e) {
                        if (getCell(neighbourCell(gem, e)) >= 1) {
                            tmin = 0;
                            break;
                        }
                    }
                    if (tmin != 0)
                        onEvent(22, cellCodes[gem], gem); 
                } 
                // A value of 1 is an empty cell. First try to pull the piece from directly above
                // (gem - 10) down into it.
                if (getCell(gem) == 1) {
                    int tmpIn = gem - 10;
                    byte aboveCode = getCell(tmpIn);
                    if ((byte)((aboveCode & 0x70) >> 4) != 4 && (byte)((aboveCode & 0x70) >> 4) != 3 && lowNibble(aboveCode) >= 2) {
                        onEvent(2, gem, 0);
                        cellFlags[gem] |= 0x2;
                    } else if (aboveCode != 1 && ((byte)((aboveCode & 0x70) >> 4) == 4 || (byte)((aboveCode & 0x70) >> 4) == 3 || lowNibble(aboveCode) < 2)) {
                        int i = 1;
                        // Checks the neighbour directions 5, 0 and 1 in that order, stopping
                        // before direction 2.
                        for (int j = 5; j != 2; j = (j + 1) % 6) {
                            if (getCell(neighbourCell(gem, j)) >= 1) {
                                i = 0;
                                break;
                            }
                        }
                        // Only spawns a new random piece when nothing surrounds the gap and draining
                        // is false; otherwise a piece is slid in from the side.
                        if (i != 0 && !draining) {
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
                                        byte sideCode = getCell(pos);
                                        // Skips a side neighbour that already moved in this pass
                                        // (bit 0x2), so one piece is not handed to two gaps.
                                        if ((byte)((sideCode & 0x70) >> 4) != 4 && (byte)((sideCode & 0x70) >> 4) != 3 && lowNibble(sideCode) >= 2 && (cellFlags[pos] & 0x2) == 0) {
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
                            byte belowCode;
                            if (pos >= 0 && pos < 90 && pos % 10 != 9 && ((belowCode = getCell(pos)) == 1
                                    || (byte)((belowCode & 0x70) >> 4) != 4 && (byte)((belowCode & 0x70) >> 4) != 3 && lowNibble(belowCode) >= 2 && !hasFlag(pos, 4))) {
                                tmpIn = 0;
                                break;
                            }
                        } 
                        if (tmpIn != 0)
                            markSettled(gem, 4); 
                    } 
                } else {
                    markSettled(gem, 4);
                } 
            } 
        }
        // Event 0 follows the whole scan, after every move for this pass has been posted.
        onEvent(0, 0, 0);
    }

    private static void placeRandomPieces(int pieceCode, int pieceCount) {
        // Places pieceCount pieces. Each one starts at a random cell and probes forward with
        // wrap-around, at most 90 cells. If no plain unselected cell with a low nibble from 2 to 8
        // is found, that piece is skipped.
        while (--pieceCount >= 0) {
            int pos = nextPositiveRandom() % 90;
            for (int probe = 0; probe < 90; probe++) {
                byte b = getCell(pos);
                byte kind = lowNibble(b);
                if (kind >= 2 && kind < 9) {
                    if ((byte)((b & 0x70) >> 4) == 0 && !hasFlag(pos, 1)) {
                        setCell(pos, pieceCode);
                        // Value 9 posts event 8; any other value posts event 21, with the old kind
                        // passed as the third argument.
                        onEvent((pieceCode == 9) ? 8 : 21, pos, kind);
                        break;
                    } 
                } 
                if (++pos >= 90)
                    pos %= 90; 
            } 
        } 
    }

    /**
     * Kind 2 swaps the piece in direction arg3 into toCell and leaves the source empty. Kind 5
     * writes arg3 straight into toCell. Kind 6 captures cell arg3. Kind 22 clears cell arg3.
     */
    private static void applyMove(int moveKind, int toCell, int arg3) {
        if (moveKind == 2) {
        	int tmpin = neighbourCell(toCell, arg3);
            setCell(toCell, getCell(tmpin));
            setCell(tmpin, 1);
            boardChanged = true;
        } else if (moveKind == 5) {
            setCell(toCell, arg3);
            boardChanged = true;
        } else if (moveKind == 6) {
            int i = arg3;
            if ((byte)((getCell(i) & 0x70) >> 4) == 4)
                onEvent(15, i, 0); 
            // A capture removes modifier 3 from each neighbour on the board and keeps only its low
            // nibble.
            for (int j = 0; j < 6; j++) {
                int pos;
                if ((pos = neighbourCell(i, j)) >= 0 && pos < 90) {
                    byte neighbourCode = getCell(pos);
                    if ((byte)((neighbourCode & 0x70) >> 4) == 3) {
                        setCell(pos, lowNibble(neighbourCode));
                        onEvent(9, pos, 0);
                    } 
                } 
            } 
            cellCodes[i] = 1;
            boardChanged = true;
        } else if (moveKind == 22) {
            setCell(arg3, 1);
        } 
    }

    /**
     * Replaces the top entry rather than stacking on it.
     */
    private static void replaceState(int replacementState) {
        stateDepth--;
        pushState(replacementState);
    }

    private static void pushState(int stateId) {
        stateStack[stateDepth++] = stateId;
        enterState(stateId, false);
    }

    /**
     * Drops the top entry and reruns the new top with its returning flag set; on an empty stack it runs
     * action -1.
     */
    private static int popState() {
        stateDepth--;
        int j = peekState();
        enterState(j, true);
        return j;
    }

    private static int peekState() {
        if (stateDepth <= 0)
            return -1;
        return stateStack[stateDepth - 1];
    }

    private static void initMessages() {
        messageTexts = new String[8];
        int a;
        for (a = 0; a < 8; ++a)
            messageTexts[a] = "";
        msgHead = 0;
        msgTail = 1;
        msgDelay = 0;
    }

    private static void clearMessages() {
        for (int a = 0; a < 8; ++a)
            messageTexts[a] = null;
        messageTexts = null;
    }

    /**
     * The queue is a ring of 8 slots that stays one slot short of full. A nonzero time (now) below a
     * pending delay is refused, so delayed messages wait.
     */
    private static boolean showNextMessage(int now) {
        if ((msgHead + 1) % 8 == msgTail)
            return false;
        if (now != 0 && msgDelay > 0 && now < msgDelay)
            return false;
        msgDelay = 0;
        msgHead = ++msgHead % 8;
        layoutMessage(messageTexts[msgHead]);
        pushState(8);
        return true;
    }

    private static void layoutMessage(String boxText) {
        layoutTextBox(0, boxText, 4, screenHeight / 6, screenWidth - 8, 2 * screenHeight / 3, 13, 13, 0, true);
    }

    /**
     * Stores a message at the tail; a zero delay shows it at once.
     */
    private static void postMessage(String messageText, int showAt) {
        messageTexts[msgTail] = messageText;
        msgDelay = showAt;
        msgTail = ++msgTail % 8;
        if (showAt == 0)
            showNextMessage(0);
    }

    private static void initBuffers() {
        if (cellAnims == null)
            cellAnims = new byte[90];
        int a;
        for (a = 0; a < 90; ++a)
            cellAnims[a] = 0;
        if (barRect == null)
            barRect = new int[4];
        if (cursorPos == null)
            cursorPos = new int[2];
        if (stageSprites == null)
            stageSprites = readInts(offsets[274], offsets[275], offsets[276], null);
        if (colorRamp == null)
            colorRamp = readInts(offsets[271], offsets[272], offsets[273], null);
        if (stageLayerOffsets == null)
            stageLayerOffsets = readBytes(0, 5942, 6, null);
        loadedWorld = 0;
        layoutScreen();
    }

    private static void layoutScreen() {
        // Chooses a tall, medium or wide layout from the space left around the 200-pixel board.
        // settings[4] % 10 == 0 selects the variant without the extra side panel.
        if (screenHeight - 249 >= 16) {
            int i = (settings[4] % 10 == 0) ? ((screenHeight - 248) / 3) : ((screenHeight - 249) >> 2);
            int y = i + 21;
            if (settings[4] % 10 != 0) {
                progressBarY = y;
                y += i + 13;
            }
            boardOffsetY = y;
            timeBarY = y + (i + 200);
            progressBarY += 6;
            timeBarY += ((settings[4] % 10 == 0) ? 27 : 15) >> 1;
            boardOffsetX = screenWidth - 190 >> 1;
            progressBarLength = screenWidth - (screenWidth >> 3);
            progressBarX = screenWidth - progressBarLength >> 1;
            timeBarLength = progressBarLength - 15 - 14;
            timeBarX = progressBarX + 15;
            progressBarDir = timeBarDir = 0;
        } else if (screenHeight - 236 >= 12 && settings[4] % 10 != 0) {
            int i = (screenHeight - 236) / 3;
            int margin = (screenWidth - 203) / 3;
            progressBarX = margin;
            boardOffsetX = margin + 13 + margin;
            timeBarY = (boardOffsetY = i + 21) + 200 + i;
            timeBarLength = screenWidth - (screenWidth >> 3) - 15 - 14;
            timeBarX = screenWidth - timeBarLength >> 1;
            int rest = screenHeight - 21 - 15 - i * 2;
            progressBarLength = rest - (rest >> 3);
            progressBarY = rest + 21 - (rest - progressBarLength >> 1);
            progressBarX += 6;
            timeBarY += 7;
            progressBarDir = 3;
            timeBarDir = 0;
        } else {
            int i = (settings[4] % 10 == 0) ? ((screenWidth - 217) / 3) : ((screenWidth - 218) / 4);
            int j;
            if (settings[4] % 10 == 0) {
                timeBarX = i;
                j = i + (i + 27);
            } else {
                progressBarX = i;
                timeBarX = i + (i + 13);
                j = timeBarX + (i + 15);
            } 
            boardOffsetX = j;
            progressBarX += 6;
            timeBarX += ((settings[4] % 10 == 0) ? 27 : 15) >> 1;
            boardOffsetY = 21 + (screenHeight - 200) >> 1;
            progressBarLength = screenHeight - 21 - (screenHeight >> 3);
            progressBarY = screenHeight - (screenHeight - progressBarLength >> 1);
            timeBarLength = progressBarLength;
            timeBarY = progressBarY;
            progressBarDir = timeBarDir = 3;
        } 
        // The offscreen image 235 is rebuilt only when the screen has grown past its size.
        if (boardImageReady && (getImageWidth(235) < screenWidth || getImageHeight(235) < screenHeight)) {
            releaseOffscreen(235);
            boardImageReady = false;
        } 
        if (!boardImageReady) {
            images[235] = Image.createImage(screenWidth, screenHeight);
            boardImageReady = true;
        } 
        // Redraws whatever screen is on top of the state stack so it matches the new layout.
        switch (peekState()) {
            case 3:
                layoutNamedText(msgTextId, msgTitleId, msgImage);
                break;

            case 10:
                layoutLevelPanel(settings[4], false);
                break;

            case 11:
                layoutLevelPanel(settings[4], true);
                break;

            case 13:
                if (scrollIndex < 0 && settings[3] > 10)
                    scrollIndex = 0;
                if (scrollIndex >= 0) {
                    int j;
                    String pageText = strings[(j = 46 + scrollIndex)];
                    j = screenHeight - 1 - fontHeight(1024) - 80 - 4;
                    setArrowLayout(78, 33);
                    layoutTextBox(0, pageText, 4, 75, screenWidth - 8, j, 13, 13, 0, true);
                    break;
                } 
                layoutTextBox(0, strings[58], 4, 4, screenWidth - 8, screenHeight - 1 - fontHeight(1024) - 8, 13, 13, 0, true);
                break;
        } 
        fullRedraw = true;
    }


  /**
   * Dispatches a numbered game event; command values with no branch below are ignored. arg1 and
   * arg2 mean different things per command, usually a cell index and a direction or count.
   */
  private static void animateEvent(int command, int arg1, int arg2) {
    if (command == 1) {
      int baseX = gameTime;
      setEffectDuration(1, baseX, 0);
      setEffectDuration(2, baseX, 0);
      setEffectDuration(5, baseX, 512);
      setEffectDuration(11, baseX, 0);
      animStartTime = baseX;
      if (arg1 > 0) {
        animEndTime = baseX + 512;
      } else {
        animEndTime = baseX + 128;
      }
      redrawBoard = true;
      return;
    }
    if (command == 6) {
      cellAnims[arg2] = (byte) (112 | arg1);
      return;
    }
    if (command == 0) {
      redrawBoard = true;
      return;
    }
    if (command == 2) {
      animEndTime = gameTime + 128;
      cellAnims[arg1] = (byte) (32 | arg2);
      animStartTime = gameTime;
      return;
    }
    if (command == 4) {
      int perkCount = chainLength;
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
          for (int k = 0; k < length; k += 7) {
            // Slots are 7 ints, type at k and cell at k + 3; the first type-11 entry for this cell
            // is cleared by zeroing its type.
            if (effectQueue[k] == 11 && effectQueue[k + 3] == cell) {
              effectQueue[k] = 0;
              return;
            }
          }
          return;
        }
        return;
      }
      int baseX = gameTime;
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
        effectQueue[slot + 1] = gameTime;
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
      cellAnims[arg1] = 38;
      return;
    }
    if (command == 7) {
      animEndTime = gameTime + 128;
      animStartTime = gameTime;
      cellAnims[arg1] = (byte) (32 | arg2);
      int neighbour = neighbourCell(arg1, arg2);
      // The opposite direction on a six-way grid is (d + 3) % 6, so the neighbour gets the
      // matching edge mark; neighbours off the 90-cell board are skipped.
      if (neighbour >= 0 && neighbour < 90) cellAnims[neighbour] = (byte) (32 | (arg2 + 3) % 6);
      redrawBoard = true;
      return;
    }
    if (command == 8) {
      cellAnims[arg1] = (byte) (64 | arg2);
      return;
    }
    if (command == 21) {
      cellAnims[arg1] = (byte) (128 | arg2);
      return;
    }
    if (command == 9) {
      cellAnims[arg1] = 80;
      return;
    }
    if (command == 15) {
      int baseX = gameTime;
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
        cellAnims[k] = 0;
      }
      redrawBoard = true;
      return;
    }
    if (command == 14) {
      int baseX = gameTime;
      int hiveCell = lastHiveCell;
      int count = chainHiveCount;
      setEffectDuration(5, baseX, 512);
      count += 1;
      if (count > 1) {
        int slot = allocEffectSlot();
        effectQueue[slot] = 5;
        effectQueue[slot + 1] = baseX;
        effectQueue[slot + 2] = 0;
        effectQueue[slot + 3] = hiveCell;
        effectQueue[slot + 4] = count;
        effectQueue[slot + 5] = 0;
        effectQueue[slot + 6] = 0;
      }
      return;
    }
    if (command == 19) {
      bonusTimer = gameTime;
      // 500000 or more takes tier 106, 100000 or more tier 105 and 25000 or more tier 104.
      if (arg2 >= 500000) {
        bonusTier = 106;
      } else if (arg2 >= 100000) {
        bonusTier = 105;
      } else if (arg2 >= 25000) {
        bonusTier = 104;
      } else {
        bonusTimer = 0;
      }
      int baseX = gameTime;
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
        int length = progressBarLength;
        int width = progressBarY;
        int x = progressBarDir;
        int y = progressBarX;
        int num = elapsedWork;
        int den = elapsedWork + chainLength;
        int ratio = totalWork;
        int i = den;
        int j = num;
        int k = length;
        int l = x;
        int m = width;
        int n = y;
        int frame = 135;
        int w = getImageWidth(frame);
        int h = getImageHeight(frame);
        int span = k - w;
        // Once the filled part reaches the total, the bar is clamped to full and starts at zero.
        if (i >= ratio) {
          i = ratio;
          j = 0;
        }
        // Bar start is scaled into span pixels after the end cap; for example span 100, j 30,
        // ratio 60 and w 8 give 58.
        barRect[0] = span * j / ratio + w;
        barRect[1] = -(h >> 1);
        int filled;
        // A zero-width fill queues nothing, which also keeps the 2048 / filled division below from
        // dividing by zero.
        if ((filled = (i - j) * span / ratio) != 0) {
          barRect[2] = filled;
          barRect[3] = h;
          int[] arr = barRect;
          int near = l;
          int x2 = m;
          int y2 = n;
          // rotate the bar rectangle by the direction's pair of factors
          int c = directionVectors[near << 2],
              c2 = directionVectors[(near << 2) + 1];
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
          width = gameTime;
          arr = barRect;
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
      addEffect(arg1, gameTime);
      return;
    }
    if (command == 18) {
      addEffect(arg1, gameTime);
      return;
    }
    if (command == 22) {
      int baseX = gameTime;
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
   * Resets per-round state and places the cursor on the cell stored in cursorCell, using the same
   * hex layout as the board drawing.
   */
  private static void resetDisplay() {
    shownScore = totalScore;
    scoreText = new StringBuffer().append(":").append(formatNumber(shownScore)).toString();
    if (totalWork > 0) {
      // Ratios are kept in 12-bit fixed point, so 4096 means 1.0; a zero total leaves the old
      // value in place.
      progressBarValue = (elapsedWork << 12) / totalWork;
    }
    if (timeLimit > 0) {
      timeBarValue = (timeUsed << 12) / timeLimit;
    }
    fullRedraw = true;
    animEndTime = 1;
    nextSparkleTime = 0;
    nextOverlayEffectTime = 0;
    logoSlide = 0;
    numberBoxSlide = 0;
    bracketInset = screenWidth << 12;
    headingSlide = 0;
    bonusTimer = 0;
    bonusTier = -1;
    comboCount = 0;
    // cursorCell encodes a cell as row * 10 + column. Despite the name, row holds the column digit,
    // which also picks the half-cell shift for odd columns.
    int row = cursorCell % 10;
    cursorPos[1] = cursorCell / 10 * 21 + (row & 1) * 10 + boardOffsetY;
    cursorPos[0] = row * 21 + boardOffsetX;
    // Cursor coordinates are stored in 20.12 fixed point and read back with >> 12.
    cursorPos[0] <<= 12;
    cursorPos[1] <<= 12;
    flashTimer = 0;
  }

  private static void drawBottomBand() {
    // loadedWorld must be at least 1, since it indexes stageSprites and colorRamp at loadedWorld -
    // 1.
    int sprite = stageSprites[loadedWorld - 1] + 4;
    int color = colorRamp[35 + (loadedWorld - 1)];
    int w = getImageWidth(sprite);
    int h = getImageHeight(sprite);
    if (h < screenHeight) {
      drawTarget.setColor(color);
      drawTarget.fillRect(0, 0, screenWidth, screenHeight - h);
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
        if (cellCodes[j + k * 10] >= 1)
          drawFrame(62, boardOffsetX + j * 21, boardOffsetY + k * 21 + (j & 1) * 10, 0, 0);
      }
  }

  /**
   * Kind 10 cycles through five frames, stepping every 100 ticks and showing the base frame for
   * the other half of each 1000-tick period.
   */
  private static int getTileFrame(int k) {
    if (k == 10) {
      int j = smoothTime / 100 % 10;
      if (j >= 5) j = 0;
      return 63 + (k - 2) + j;
    }
    return 63 + (k - 2);
  }

  private static void drawCells() {
    for (int row = 0; row < 9; row++)
      for (int col = 0; col < 10; col++) {
        int cellIndex;
        byte kind = lowNibble(getCell(cellIndex = cellIndex(col, row)));
        // Cells carrying any high-nibble animation flag are skipped here, so the effects drawn
        // from those flags are shown in place of the static tile.
        if ((cellAnims[cellIndex] & 0xf0) != 0) continue;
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

  private static void drawWanderer(int x, int y) {
    x += shakeOffsetX;
    y += shakeOffsetY;
    drawFrame(129 + settings[4] / 10 - 1, x, y, 0, 0);
    if (hasFlag(activeCell, 1)) drawFrame(106 + smoothTime / 96 % 4, x, y, 0, 0);
    if (holdTimer > 0) {
      int phase = holdTimer % 600;
      // The hold animation picks one of four frames per 600-tick cycle; phase 450 gives frame 113.
      drawFrame(110 + (phase << 2) / 600, x, y, 0, 0);
    }
  }

  private static void drawCursorFrame(int x, int thickness, int y) {
    int border = 3;
    int k = smoothTime % 1024;
    // Triangle wave over 1024 ticks, so k runs from 0 up to 512 and back, driving the pulsing
    // colour.
    if (k > 512) k = 1024 - k;
    int col;
    if (chainLength > 0) {
      int rank = findLowestRank() - 2;
      col = interpolateColor(colorRamp, rank * 5, 5, k, 512);
    } else {
      col = blendColor(0, 0xffffff, 256 * k / 512);
    }
    int size = 26;
    int left = -2 + (cursorPos[0] >> 12);
    int top = -2 + (cursorPos[1] >> 12);
    drawTarget.setColor(col);
    drawTarget.fillRect(left + border, top + 1, size - border * 2, thickness + 1);
    drawTarget.fillRect(left + border, top + size - thickness - 2, size - border * 2, thickness + 1);
    drawTarget.fillRect(left + 1, top + border, thickness, size - border * 2);
    drawTarget.fillRect(left + size - thickness - 1, top + border, thickness, size - border * 2);
    drawTarget.setColor(0);
    fillHorizontalLine(left + border, top, left + size - border);
    fillHorizontalLine(left + thickness + 2, top + thickness + 1, left + size - thickness - 2);
    fillHorizontalLine(left + border, top + size - 1, left + size - border);
    fillHorizontalLine(left + thickness + 2, top + size - thickness - 2, left + size - thickness - 2);
    fillVerticalLine(left, top + border, top + size - border);
    fillVerticalLine(left + thickness + 1, top + thickness + 2, top + size - thickness - 2);
    fillVerticalLine(left + size - 1, top + border, top + size - border);
    fillVerticalLine(left + size - thickness - 2, top + thickness + 2, top + size - thickness - 2);
    // Cuts the corners diagonally in black, then fills the inside of each cut with the panel
    // colour so the frame looks rounded.
    if (border > 1) {
      for (int step = 1; step < border; step++) {
        fillHorizontalLine(left + step, (top + border) - step, (left + step) + 1);
        fillHorizontalLine((left + size) - 1 - step, (top + border) - step, (left + size) - step);
        fillHorizontalLine(left + step, ((top + size) - 1 - border) + step, (left + step) + 1);
        fillHorizontalLine((left + size) - 1 - step, ((top + size) - 1 - border) + step, (left + size) - step);
      }
      drawTarget.setColor(col);
      for (int step = 1; step < border - 1; step++) {
        fillHorizontalLine((left + step) + 1, (top + border) - step, left + border);
        fillHorizontalLine((left + size) - 1 - step, (top + border) - step, (left + size) - border);
        fillHorizontalLine((left + step) + 1, ((top + size) - 1 - border) + step, left + border);
        fillHorizontalLine((left + size) - 1 - step, ((top + size) - 1 - border) + step, (left + size) - border);
      }
    }
  }

  private static void drawMeterTrack(int sprite, int x, int y, int size, int length) {
    int capWidth = getImageWidth(sprite);
    getImageWidth(sprite);
    int tipWidth = getImageWidth(sprite + 2);
    int segWidth = getImageWidth(sprite + 1);
    int segHeight = getImageHeight(sprite + 1);
    // Segments are laid from the tip back toward the cap; the last one that would overrun half the
    // cap width is clipped, and the clip is reset to the full screen afterwards.
    int pos = length - tipWidth;
    int cy = -(segHeight >> 1);
    drawSpriteAtDirection(sprite + 2, x, y, pos, cy, size, size);
    do {
      if ((pos -= segWidth) < capWidth / 2) {
        setRotatedClip(x, y, capWidth / 2, -(segHeight >> 1), segWidth, segHeight, size);
        drawSpriteAtDirection(sprite + 1, x, y, pos, cy, size, size);
        setClipRect(0, 0, screenWidth, screenHeight);
        break;
      }
      drawSpriteAtDirection(sprite + 1, x, y, pos, cy, size, size);
    } while (true);
  }

  private static void drawMeter(
      int sprite,
      int x,
      int y,
      int orientation,
      int length,
      int value,
      int size,
      boolean withCap,
      boolean solid) {
    drawMeterTrack(sprite, x, y, orientation, length);
    int scale = max(value, 4096);
    int capWidth = getImageWidth(sprite);
    int baseWidth = getImageWidth(sprite);
    int tipWidth = getImageWidth(sprite + 2);
    getImageWidth(sprite + 4);
    int segWidth = getImageWidth(sprite + 3);
    int pos;
    int segHeight = getImageHeight(sprite + 3);
    int segY = -(segHeight >> 1);
    if (withCap) {
      // value is scaled against scale, the larger of value and 4096, so the fill position runs from the cap
      // centre up to the tip as value grows.
      pos = (capWidth >> 1) + (length - (capWidth >> 1) - tipWidth) * value / scale;
      drawSpriteAtDirection(sprite + 4, x, y, pos, segY, orientation, orientation);
    } else {
      pos = capWidth + (length - tipWidth - capWidth) * value / scale;
    }
    if (solid) {
      drawTarget.setColor(12554080);
      if (orientation == 0) drawTarget.fillRect(x, y - segHeight / 2, pos, segHeight);
      else drawTarget.fillRect(x - segHeight / 2, y - pos, segHeight, pos);
      drawSpriteAtDirection(sprite, x, y, 0, -baseWidth / 2, orientation, 0);
    } else
      do {
        if ((pos -= segWidth) < capWidth / 2) {
          setRotatedClip(x, y, capWidth / 2, -(segHeight >> 1), segWidth, segHeight, orientation);
          drawSpriteAtDirection(sprite + 3, x, y, pos, segY, orientation, orientation);
          setClipRect(0, 0, screenWidth, screenHeight);
          drawSpriteAtDirection(sprite, x, y, 0, -baseWidth / 2, orientation, 0);
          break;
        }
        drawSpriteAtDirection(sprite + 3, x, y, pos, segY, orientation, orientation);
      } while (true);
  }

  private static void drawNumberBox(int index, int x, boolean flag, boolean flag2) {
    int value = (index - 1) % 10 + 1;
    // Shows one less when forced, or blinks the last level every 128 ticks during the first 1024
    // stateTime ticks.
    if (flag2 || (flag && (stateTime < 1024) && (stateTime / 128 & 1) == 1)) value--;
    int column = (index - 1) / 10;
    int sprite = stageSprites[column];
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
      int layerY = panelY;
      if (layer == 1) layerY += h - getImageHeight(sprite + layer);
      else if (layer == 2) layerY += stageLayerOffsets[(index - 1) / 10];
      drawFrame(sprite + layer, cx, layerY, 17, 0);
    }
  }

  private static void drawBox(int sprite, int x, int y, int length, int width, int color) {
    int h = getImageHeight(sprite);
    int w = getImageWidth(sprite);
    int cornerHeight = getImageHeight(sprite + 1);
    int extra = 0;
    if (h < cornerHeight) extra = cornerHeight - h;
    if (color > 0) {
      drawTarget.setColor(color);
      drawTarget.fillRect(x + h, y + h, length - h * 2 + extra, width - h * 2 + extra);
    }
    drawFrame(sprite + 1, x, y, 0, 0);
    drawFrame(sprite + 1, x + length - h, y, 0, 1);
    drawFrame(sprite + 1, x + length - h, y + width - h, 0, 2);
    drawFrame(sprite + 1, x, y + width - h, 0, 3);
    setClipRect(x + h, y, length - h * 2 + extra, width + extra);
    // Edge tiles are laid from the far end toward the start under a clip so partial tiles never
    // overdraw the corners.
    for (int offset = length - h + extra; offset > h; offset -= w) {
      drawFrame(sprite, x + offset - w, y, 0, 0);
      drawFrame(sprite, x + offset - w, y + width - h + extra, 0, 2);
    }

    setClipRect(x, y + h, length + extra, width - h * 2 + extra);
    for (int offset = width - h + extra; offset > h; offset -= w) {
      drawFrame(sprite, x, y + offset - w, 0, 3);
      drawFrame(sprite, x + length - h + extra, y + offset - w, 0, 1);
    }

    setClipRect(0, 0, screenWidth, screenHeight);
  }

  private static void drawHud(boolean flag) {
    fillGradientBar(0, 0, screenWidth, screenHeight, 527136, 5463967, 256);
    // numberBoxSlide in 12-bit fixed point slides the box in from the right; at 0 it sits a quarter of the
    // screen width plus 50 pixels in from the edge.
    drawNumberBox(settings[4], screenWidth - ((4096 - numberBoxSlide) * ((screenWidth * 25) / 100 + 50) >> 12), false, flag);
  }


	private static void drawScrollingBackground(int x) {
		// The column pitch is the widest tile plus 1/16 of it. The scroll offset is x*pitch/3000
		// less one screen width, so x of 0 starts with the columns off to the right.
		int i = bgCellWidth + (bgCellWidth >> 4);
		int mx = ((x * i) / 3000) - screenWidth;
		int v = 212;

		int imgW = getImageWidth(v);
		int imgH = getImageHeight(v);
		int base = (screenHeight - imgH) >> 1;

		int startY = base % imgH - imgH;

		for (int y = startY; y < screenHeight; y += imgH) {
			int tileX = ((screenWidth - imgW) >> 1) - mx;
			// The tile origin is wrapped into [0, imgW) even for negative offsets, because the %
			// operator keeps the sign of the left side.
			int wrappedX = tileX < 0 ? ((tileX % imgW) + imgW) : (tileX % imgW);
			int startX = wrappedX - imgW;
			for (int xq = startX; xq < screenWidth; xq += imgW) {
				drawFrame(v, xq, y, 0, 0);
			}
		}

		// This fits as many rows as possible with a gap of height/32 in each, then spreads the
		// leftover height evenly into rowCount+1 gaps.
		int rowCount = screenHeight / (bgCellHeight + (screenHeight >> 5));
		int rowGap = (screenHeight - (rowCount * bgCellHeight)) / (rowCount + 1);
		int firstCol = ((mx + i) / i) - 1;
		int endCol = ((mx + i + screenWidth) / i);

		for (int col = firstCol; col < endCol; col++) {
			if (col < 0) {
				continue;
			}
			for (int frameIdx = 0; frameIdx < rowCount; frameIdx++) {
				// Frames 205 to 210 cycle along the column-major order of the sprites.
				int frame = (((col * rowCount) + frameIdx) % 6) + 205;
				drawFrame(frame, (col * i) - mx + (bgCellWidth >> 1),
						(frameIdx * (bgCellHeight + rowGap)) + rowGap + (bgCellHeight >> 1), 3, 0);
			}
		}
	}

	private static void drawHeading(String s, int color) {
		int y = (headingSlide * 28) >> 12;
		drawTarget.setColor(0xE3DE95);
		drawText(0, s, screenWidth >> 1, y, Graphics.HCENTER | Graphics.BOTTOM);
	}

	private static void drawLogo() {
		int sx = screenWidth - ((logoSlide * ((screenWidth * 25 / 100) + 50)) >> 12);
		int sy = ((screenHeight << 1) / 10) - 50;
		drawFrame(0xa2, sx, sy, 0, 0);
	}

	private static void drawSidePanel() {
		int panelY = boxY;
		int maxH = boxH;
		// The panel grows from 22 px to full height over its first 250 time units, and its text is
		// drawn only once it is full size.
		int h = stateTime < 250 ? (22 + (stateTime * (maxH - 22) / 250)) : maxH;
		drawBox(163, boxX, panelY, boxW, h, 0xffffff);

		int scrollAnimX = Math.min(screenWidth - 100, (boxX + boxW - 11) - 25);
		drawFrame(165, scrollAnimX, (panelY - 31) + 11, 0, 0);

		drawTarget.setColor(0);

		if (stateTime >= 250) {
			drawLines(textFont, textOriginX, textOriginY, currentLine);
		}

		boolean leftArrow = currentLine > 0;
		boolean rightArrow = currentLine < scrollLineCount - 1;
		drawArrows(leftArrow, rightArrow);
	}

	/**
	 * Values below 10 make tens 0, and a unit of 0 then gives 159, the last entry of the 157 to 159
	 * range. The pseudo-random pick for a unit not divisible by 3 depends only on the value, so it
	 * stays stable between frames.
	 */
	private static void layoutLevelPanel(int value, boolean noBackground) {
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

		layoutSidePanel(tType, red);
	}

	/**
	 * A type of 0 or less keeps the label from the previous call, so the panel can be redrawn
	 * without its arguments.
	 */
	private static void layoutSidePanel(int topType, boolean hasTop) {
		if (topType > 0) {
			sidePanelTextId = topType;
			sidePanelShowsTier = hasTop;
		}

		String msg = strings[sidePanelTextId];
		if (sidePanelShowsTier) {
			int type = scoreTier(readSettingsInt(6)) + 25;
			msg = replacePlaceholder(msg, strings[type], 1);
		}

		int y = ((screenHeight << 1) / 10) - 50 + 4;
		int boxY = y + 100;
		layoutTextBox(0, msg, 4, boxY, screenWidth - 8,
				(screenHeight - 1 - fontHeight(1024) - boxY - 4),
				15, 15, 11, true);
	}

	/**
	 * Loads the image group for the new screen only after the old one is released. Screen 7 also
	 * measures the largest of frames 205 to 210 for the scrolling background.
	 */
	private static void loadWorldImages(int idx) {
		if (idx > 0 && idx != loadedWorld) {
			releaseWorldImages();
			loadedWorld = idx;

			loadImageGroup(3 + loadedWorld - 1);

			if (loadedWorld == 7) {
				bgCellWidth = 0;
				bgCellHeight = 0;
				for (int k = 0; k < 6; k++) {
					bgCellWidth = max(bgCellWidth, getImageWidth(k + 205));
					bgCellHeight = max(bgCellHeight, getImageHeight(k + 205));
				}
			}
		}
	}

	private static void releaseWorldImages() {
		if (loadedWorld > 0) {
			unloadImageGroup(3 + loadedWorld - 1);
			loadedWorld = 0;
		}
	}

	private static void setArrowLayout(int width, int height) {
		arrowSpacing = width;
		arrowY = height;
	}

	private static void drawSideArrows(boolean showPrev, boolean showNext) {
		if (showPrev) {
			drawFrame(0, (screenWidth >> 1) - arrowSpacing / 2, arrowY, 10, 0);
		}
		if (showNext) {
			drawFrame(1, (screenWidth >> 1) + arrowSpacing / 2, arrowY, 6, 0);
		}
	}

	private static void showPanel(int blind) {
		panelMode = blind;
		String msg;
		if (blind == 0) {
			int tier = scoreTier(readSettingsInt(6));
			msg = strings[tier + 98] + ' ';
			msg += replacePlaceholder(strings[103],
					formatNumber(readSettingsInt(6)), 1);
		} else {
			// Each panel mode owns 4 strings starting at 78, chosen by its setting byte stored at
			// index 9 + mode.
			int stringId = ((panelMode - 1) << 2) + settings[10 + (panelMode - 1)];
			msg = strings[stringId + 78];
		}

		int y = (((screenHeight - 1 - fontHeight(1024)) - 77) - 4);

		setArrowLayout(73, 32);

		layoutTextBox(0, msg, 4, 68,
				screenWidth - 8, y, 13, 13, 0, true);
	}

	private static void layoutNamedText(int stringId, int titleStringId, int imageFrameId) {
		msgTextId = stringId;
		layoutMessage(strings[msgTextId], titleStringId, imageFrameId);
	}

	private static void layoutMessage(String text, int titleId, int imageFrame) {
		msgTitleId = titleId;
		msgImage = imageFrame;

		int y = 0;
		if (titleId >= 0) {
			y += 29;
		}

		if (imageFrame >= 0) {
			int height = getImageHeight(imageFrame);
			y += (height + 4);
		}
		int h = screenHeight - 1 - fontHeight(1024) - y;
		layoutTextBox(1024, text, 0, y, screenWidth, h, 4, 4, 0, true);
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
			int cellX = 0, cellY = 0;
			// The cell index is row*10+col. Odd columns are pushed 10 px lower to stagger the 21
			// px grid. For example, index 23 gives col 3 and row 2, so x = 63 + boardOffsetX and y
			// = 52 + boardOffsetY.
			if (index >= 0) {
				int col = effectQueue[i + 3] % 10;
				int row = effectQueue[i + 3] / 10;
				cellY = row * 21 + (col & 1) * 10 + boardOffsetY;
				cellX = col * 21 + boardOffsetX;
			}

			if (pass == 0) {
				if (type == 1) {
					int frame;
					// The frame is clamped because age can reach the duration in the same tick it
					// expires, which would give frame 6.
					if ((frame = (age * 6) / duration) >= 6) {
						frame = 5;
					}

					drawFrame(frame + 114, cellX - 8, cellY - 8, 0, 0);
				} else if (type == 7) {
					drawFrame(((age * 7) / duration) + 92, cellX, cellY, 0, 0);
				} else if (type == 2) {
					int pad = ((age * 6) / duration) - 4;
					drawTarget.setColor(0xFFFFFF);
					drawTarget.drawRect(cellX - pad, cellY - pad, 21 + pad * 2, 21 + pad * 2);
					drawTarget.setColor(0xFFFF00);
					drawTarget.drawRect((cellX - pad) + 1, (cellY - pad) + 1, (21 + pad * 2) - 2, (21 + pad * 2) - 2);
				} else if (type == 3) {
					int pad = age * 10 / duration;

					drawSpriteClipped(79, cellX + 1, (cellY + 1), 0, 20, (10 - pad), 0, pad);
					drawSpriteClipped(79, cellX + 1, (cellY + 1) + 10 + pad, 0, 20, (10 - pad), 0, 10);
				} else if (type == 10) {
					int yOff = (age * 20) / duration;
					drawSpriteClipped(getTileFrame(effectQueue[i + 4]), cellX, cellY + yOff, 0, 20, 20 - yOff, 0, 0);
				} else if (type == 4) {
					int frame;
					if ((frame = ((age * 7) / duration)) >= 7) {
						frame = 6;
					}

					if (frame < 3) {
						drawFrame(0x81 + settings[4] / 10 - 1, cellX - 2, cellY - 2, 0, 0);
					}

					drawFrame(frame + 99, cellX - 12, cellY - 12, 0, 0);
				}
			} else if (pass == 1) {
				if (type == 8) {
					// The seed depends only on the effect's start time and cell, so the spark
					// lands at the same spot every frame rather than jittering.
					int seed = (((effectQueue[i + 1] + index) << 9) + (effectQueue[i + 1] << 1)) * 1103515245
							+ 12345 & 0x7ffffff;

					int randX = cellX + (seed >> 8) % 21;

					int randY = cellY + ((seed % 21) - (effectQueue[i + 5] >> 12));

					drawFrame((age * 6) / 512 + 120, randX, randY, 3, 0);
				}
			} else if (pass == 2) {
				if (type == 5) {
					int value = effectQueue[i + 4];
					int yOff = effectQueue[i + 5] >> 12;
					cellX += 11;
					drawDigits(".".concat(String.valueOf(value)), cellX, cellY - yOff, 17);
				} else if (type == 6) {
					int yOff = effectQueue[i + 5] >> 12;
					int x = cellX + 11;
					String s = ":".concat(formatNumber(effectQueue[i + 4]));
					int half = measureDigits(s) / 2;

					// The text's center x is clamped so the whole label stays inside the screen
					// width.
					if (x <= half) {
						x = half + 1;
					} else if (x + half >= screenWidth) {
						x = screenWidth - (half + 1);
					}

					drawDigits(s, x, cellY - yOff, 17);
				} else if (type == 11) {
					byte val = lowNibble(getCell(index));

					if (val >= 2) {
						cellX += 11;
						cellY += 11;
						drawFrame(126, cellX, cellY + effectQueue[i + 5], 3, 0);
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

		drawTarget.setColor(0xFFFFFF);

		for (; e < age; e += rate) {
			seed = seed * 1103515245 + 12345 & 0x7ffffff;

			if (e + 512 > age && e + 512 < duration) {
				int sprite_frameW = age - e;
				int sprite_x = x + (seed >> 8) % width + 0 / 1000;
				int sprite_y = y + seed % height + 0 / 1000;

				drawFrame((sprite_frameW * 6) / 512 + 120, sprite_x, sprite_y, 3, 0);
			}
		}
	}

	/**
	 * Each letter starts 200*i/len units later than the one before. In its first 200 units it is
	 * wiped in from the left, fading from black to white. It then turns gold over the next 200.
	 * From 400 before its own timer runs out it wipes out over 200, so a letter that starts up to
	 * 200 late is still gone when the timer runs out. A negative remaining value draws nothing.
	 */
	private static void drawWaveText(String text, int fontId, int dy, int remaining, int timer, boolean degree) {
		if (remaining < 0) {
			return;
		}

		int fontH = fontHeight(fontId);
		int fy = (screenHeight >> 1) + (dy * (fontH >> 1));
		if (degree) {
			fy -= remaining / 100;
		}

		int len = text.length();
		int fullW = measureText(fontId, text);
		int fadeStart = timer - 200 - 200;
		int textW = screenWidth - fullW >> 1;
		for (int i = 0; i < len; i++) {
			// For example, with 5 letters the third letter lags by 80 units.
			int ticksLeftForThisAnimationLetter = remaining - ((i * 200) / len);
			String sub = text.substring(i, i + 1);
			int subW = measureText(fontId, sub);
			if (ticksLeftForThisAnimationLetter > 0 && ticksLeftForThisAnimationLetter < timer) {
				int colorGrad = 0xE3DE95;
				if (ticksLeftForThisAnimationLetter < 200) {
					setClipRect(textW, 0, subW * ticksLeftForThisAnimationLetter / 200, screenHeight);
					colorGrad = blendColor(0, 0xffffff, ticksLeftForThisAnimationLetter * 256 / 200);
				} else if (ticksLeftForThisAnimationLetter > fadeStart) {
					int fadeTicks = ticksLeftForThisAnimationLetter - fadeStart;
					setClipRect(textW + (subW * fadeTicks / 200), 0, subW, screenHeight);
					colorGrad = blendColor(0xE3DE95, 0, fadeTicks * 256 / 200);
				} else if (ticksLeftForThisAnimationLetter < 400) {
					colorGrad = blendColor(0xffffff, 0xE3DE95,
							(ticksLeftForThisAnimationLetter - 200) * 256 / 200);
				}

				drawTarget.setColor(0);
				drawText(fontId, sub, textW + (fontH >> 3), fy + (fontH >> 3),
						Graphics.TOP | Graphics.LEFT);

				drawTarget.setColor(colorGrad);
				drawText(fontId, sub, textW, fy, Graphics.TOP | Graphics.LEFT);

				// The clip is reset after every letter so later drawing is not cut off.
				setClipRect(0, 0, screenWidth, screenHeight);
			}
			textW += subW;
		}
	}

	private static boolean isConfirmKey(int key) {
		if (isKey(key, 103))
			return true;
		boolean BAN = false;

		if (isKey(key, 131080) || isKey(key, 44)) {
			BAN = true;
		}
		return BAN;
	}

	private static boolean isLeftKey(int key) {
		if (isKey(key, 131076))
			return true;
		return false;
	}

	private static boolean isRightKey(int key) {
		if (isKey(key, 131078))
			return true;
		return false;
	}

	private static void handleScrollKey(int key) {
		if (isKey(key, 131072)) {
			playSound(2, 128, 1);

			scrollPage(3);
		} else if (isKey(key, 131074)) {
			playSound(2, 128, 1);

			scrollPage(1);
		}
	}

	private static int computeCellIndex(int direction, int forward, boolean minus) {
		if (forward != 0) {
			return (cursorCell + forward * 10);
		}

		// For a direction d this gives neighbour 3-d, or 3-2d when the alternate step is set.
		return neighbourCell(cursorCell, 3 - direction - (minus ? direction : 0));
	}

	private static boolean isValidMove(int cellIndex) {
		boolean valid = false;

		byte cell = getCell(cellIndex);

		// With tiles in play a move must reach a playable, unflagged cell that is the last tile's
		// cell or next to it. Without tiles any cell of 1 or more will do.
		if (hasChain()) {
			int lastCell = chainCell(-1);

			if (canPlay(cell) && (cellIndex == lastCell || isAdjacent(cellIndex, lastCell))) {
				if (!hasFlag(cellIndex, 1)) {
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

	private static boolean trySelect(int cellIndex) {

		if (canSelect(cellIndex)) {
			select(cellIndex);
			return true;
		}
		return false;
	}

	private static void confirmSelection() {
		if (hasChain()) {
			// Confirming on the last tile's cell with at least two tiles marks the chain for
			// completion rather than adding to it.
			if (cursorCell == chainCell(-1) && chainLength >= 2) {
				confirmPending = true;
			} else {
				if (!trySelect(cursorCell)) {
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
		if (hasChain()) {
			if (chainLength > 0) {

				int i = chainCells[--chainLength];

				// "2 - 1" is just bit 1. The popped tile's flag is cleared and the event is sent
				// only when that bit was set.
				if ((cellFlags[i] & 2 - 1) != 0) {

					cellFlags[i] &= ~(2 - 1);

					onEvent(4, 1, i);
				}
			}

			if (hasChain()) {
				cursorCell = chainCell(-1);
			}
		}
	}

	private static void setCursor(int cellIndex) {
		if (hasChain()) {
			if (trySelect(cellIndex)) {
				cursorCell = cellIndex;
			}
		} else {
			cursorCell = cellIndex;
		}
	}

	private static boolean moveCursorToValid(int axis, int rowDelta) {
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

			cellIndex += axis + rowDelta * 10;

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

				else if (getCell(cellIndex) == 0 && !hasChain()) {
					if (moveCursorToValid(dir, 0)) {
						return;
					}
				}
			} else {

				if (axis != 0) {
					if (getCell(cellIndex) == 0 && !hasChain()) {
						if (moveCursorToValid(dir, axis)) {
							return;
						}
					}
					dir = axis;

					// Sideways moves on the staggered grid pick the row above or the same row from
					// the column parity. Both horizontal neighbours are tried in turn.
					int rowShift = (axis < 0) ? (yMod - 1) : yMod;

					for (int i = 0; i < 2; i++) {
						cellIndex = cursorCell + dir + rowShift * 10;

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
				// tile before the last, the move counts as backing up, so the last tile is undone.
				if (!tryMoveCursor((dir + 1) % 6) && !tryMoveCursor((dir + 6 - 1) % 6)
						&& chainLength > 1
						&& firstS == chainCell(-2)) {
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

	private static void updateContinueItem() {
		config[424] = (short) (hasSave() ? 0 : 2);
	}


  private static void drawMenuHeader() {

    backgroundDirty = false;
    drawScrollingBackdrop();
    // With no entries in the current section, only the empty-state frame is drawn.
    if (menuTypes[menuDepth] == 0) {
      drawFrame(31, screenWidth >> 1, 4, Graphics.HCENTER | Graphics.TOP, 0);
      return;
    }
    if (menuTitleId != -1) {
      cursor = 0;
      drawTarget.setColor(0xE3DFA4);
      drawText(1025, strings[menuTitleId], screenWidth >> 1, 86 + (screenHeight >> 6) - 21 >> 1, Graphics.HCENTER | Graphics.TOP);
    }
  }

  /**
   * Field order must match readLevelState exactly. chainLength is written as a single byte.
   */
  private static void writeLevelState() {

    try {
      for (int i = 0; i < 90; i++) {
        dataOut.writeByte(cellCodes[i]);
        dataOut.writeByte(cellFlags[i]);
      }
      dataOut.writeByte(chainLength);
      for (int i = 0; i < chainLength; i++) {
        dataOut.writeInt(chainCells[i]);
      }
      for (int i = 0; i < 9; i++) {
        dataOut.writeByte(kindWeights[i]);
      }
      dataOut.writeInt(kindWeightSum);
      for (int i = 0; i < 3; i++) {
        dataOut.writeByte(modifierWeights[i]);
      }
      dataOut.writeInt(modifierWeightSum);
      dataOut.writeByte(wandererStartCell);
      dataOut.writeByte(wandererDelay);
      dataOut.writeInt(timeLimit);
      dataOut.writeInt(totalWork);
      dataOut.writeInt(timeUsed);
      dataOut.writeInt(elapsedWork);
      dataOut.writeInt(cursorCell);
    } catch (final Exception ignored) {
    }
  }

  private static void readLevelState() {

    try {
      for (int i = 0; i < 90; i++) {
        cellCodes[i] = loadIn.readByte();
        cellFlags[i] = loadIn.readByte();
      }
      chainLength = 0;
      final byte storedCount = loadIn.readByte();
      for (int i = 0; i < storedCount; i++) {
        // Tiles are rebuilt through select, starting from zero, so side effects of selection are
        // replayed.
        select(loadIn.readInt());
      }
      for (int i = 0; i < 9; i++) {
        kindWeights[i] = loadIn.readByte();
      }
      kindWeightSum = loadIn.readInt();
      for (int i = 0; i < 3; i++) {
        modifierWeights[i] = loadIn.readByte();
      }
      modifierWeightSum = loadIn.readInt();
      wandererStartCell = loadIn.readByte();
      wandererDelay = loadIn.readByte();
      timeLimit = loadIn.readInt();
      totalWork = loadIn.readInt();
      timeUsed = loadIn.readInt();
      elapsedWork = loadIn.readInt();
      cursorCell = loadIn.readInt();
      // After loading, the state resumes in resolving mode and the low-time warning is recomputed
      // so it won't fire again.
      boardChanged = true;
      timeLowWarned = isTimeLow();
    } catch (final Exception ignored) {
    }
  }

  private static boolean isTimeLow() {

    // The time is low once 15000 or less remains.
    return timeLimit - timeUsed <= 15000;
  }

  private static int getOutcome() {

    // Normal levels are won by reaching the target before time runs out. On every tenth level, the
    // win instead compares the rate against the time used.
    if (settings[4] % 10 != 0) {
      if (timeUsed >= timeLimit) {
        return 1;
      }
      if (elapsedWork >= totalWork) {
        return 2;
      }
      return 0;
    }
    if (timeUsed >= timeLimit) {
      return 1;
    }
    // Cross-multiplied so no division is needed. This means rateFactor/totalWork >=
    // timeUsed/timeLimit.
    if (rateFactor * timeLimit >= totalWork * timeUsed) {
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
    confirmPending = false;
  }

  private static void updateLogic() {

    // When the timed board animation has run past its end, every cell animation is cleared and the
    // board is redrawn once without them.
    if (animEndTime > 0 && gameTime > animEndTime) {
      animEndTime = 0;
      animStartTime = 0;
      for (int i = 0; i < 90; i++) {
        cellAnims[i] = 0;
      }
      redrawBoard = true;
    }

    // Progress toward the target in 1/4096 units. For example, elapsedWork 300 of totalWork 1200
    // gives 1024, a quarter. totalWork must be non-zero here.
    final int scoreRatio = (elapsedWork << 12) / totalWork;
    if (progressBarValue < scoreRatio) {
      // The bar only rises, at two units per elapsed frame unit, and never overshoots the ratio,
      // so a jump in score animates instead of snapping.
      progressBarValue = min(progressBarValue + 2 * frameDelta, scoreRatio);
    }

    if (getOutcome() != 2) {
      // Fixed-point time ratio out of 4096, and timeLimit must be non-zero. The bar rises twice as
      // fast as it falls.
      final int timeRatio = (timeUsed << 12) / timeLimit;
      if (timeBarValue < timeRatio) {
        timeBarValue = min(timeBarValue + 2 * frameDelta, timeRatio);
      } else if (timeBarValue > timeRatio) {
        timeBarValue = max(timeBarValue - frameDelta, timeRatio);
      }
    } else if ((timeBarValue += 2 * frameDelta) > 4096) {
      timeBarValue = 4096;
    }

    if (animEndTime <= 0) {
      int cell;
      byte code;
      // A random cell only sparkles if its code is at least 2 and its colour bits (0x70) are zero.
      // The 2048 delay spaces these effects out.
      if (nextSparkleTime < gameTime && (code = getCell(cell = nextPositiveRandom() % 90)) >= 2
          && (byte) ((code & 0x70) >> 4) == 0) {
        nextSparkleTime = gameTime + 2048;
        final int time = gameTime;
        // Each effect slot holds seven ints; the first four are type, start time, duration and cell.
        final int slot = allocEffectSlot();
        effectQueue[slot] = 1;
        effectQueue[slot + 1] = time;
        effectQueue[slot + 2] = 512;
        effectQueue[slot + 3] = cell;
      }
      int otherCell;
      // This second effect picks only cells whose colour bits equal 3, and it has its own 2048
      // cooldown.
      if (nextOverlayEffectTime < gameTime && (byte) ((getCell(otherCell = nextPositiveRandom() % 90) & 0x70) >> 4) == 3) {
        nextOverlayEffectTime = gameTime + 2048;
        final int time = gameTime;
        final int slot = allocEffectSlot();
        effectQueue[slot] = 7;
        effectQueue[slot + 1] = time;
        effectQueue[slot + 2] = 512;
        effectQueue[slot + 3] = otherCell;
      }
    }

    // The clock only runs in state 6 and stops while a submitted selection is resolving.
    if (peekState() == 6 && !boardChanged) {
      timeUsed += frameDelta;
      // The low-time event fires once, because timeLowWarned latches until a load recomputes it.
      if (!timeLowWarned && isTimeLow()) {
        timeLowWarned = true;
        onEvent(20, 0, 0);
      }
    }

    // every tenth level has a wandering active cell
    if (settings[4] % 10 == 0) {
      // shakeCountdown above 400 means the board is still shaking. Once it drops below zero it is
      // re-armed at 400 and the offsets are refreshed.
      shakeCountdown -= frameDelta;
      final boolean shaking = shakeCountdown > 400;
      if (activeCell >= 0 && (shakeCountdown < 0 || shaking)) {
        if (!shaking) {
          shakeCountdown = 400;
        }
        if (shaking || hasFlag(activeCell, 1)) {
          // The shake offset is random in plus or minus half of ((width + height) >> 6). For
          // example, 176+208 gives 6, so the offset is between -3 and 3.
          shakeOffsetX = (nextPositiveRandom() % ((screenWidth + screenHeight >> 6 << 1) + 1) - (screenWidth + screenHeight >> 6)) / 2;
          shakeOffsetY = (nextPositiveRandom() % ((screenWidth + screenHeight >> 6 << 1) + 1) - (screenWidth + screenHeight >> 6)) / 2;
        } else {
          shakeOffsetX = 0;
          shakeOffsetY = 0;
        }
      }

      if (peekState() != 6) {
        holdTimer = -1;
      } else {
        boolean busy = false;
        // The wanderer is busy while its cell carries flag 1; -1 means there is none.
        if (activeCell >= 0) {
          busy = hasFlag(activeCell, 1);
        }
        // Near the end of each cycle, holdTimer counts how long the player has stayed. The window
        // is longer when four moves have been made and a respawn is near.
        int holdWindow = 600;
        if (wandererMoves == 4) {
          holdWindow = 1800;
        }
        if (idleTimer > cycleLength - holdWindow && !busy) {
          holdTimer += frameDelta;
        } else {
          holdTimer = -1;
        }
        if (animEndTime <= 0 && !boardChanged && (idleTimer += frameDelta) > cycleLength) {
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
            } else if (wandererMoves == 4) {
              onEvent(17, activeCell, 0);
              setCell(activeCell, randomPieceCode());
              activeCell = -1;
              wandererMoves = 0;
              idleTimer = cycleLength - 1000;
              fullRedraw = true;
            } else if (!hasFlag(activeCell, 1)) {
              // The wanderer tries up to six directions, rotating one way, and it turns before the
              // first try only one time in three. Colours 3 and 4 and flagged cells block it.
              final boolean turnFirst = nextPositiveRandom() % 3 == 0;
              final int step = (nextPositiveRandom() & 1) == 0 ? -1 : 1;
              for (int k = 0; k < 6; k++) {
                if (turnFirst || k > 0) {
                  if ((wandererDirection += step) < 0) {
                    wandererDirection = 5;
                  } else if (wandererDirection > 5) {
                    wandererDirection = 0;
                  }
                }
                int target;
                byte code;
                byte kind;
                if ((target = neighbourCell(activeCell, wandererDirection)) >= 0 && target < 90
                    && ((kind = lowNibble(code = getCell(target))) >= 2 && kind <= 10)) {
                  byte colour;
                  if ((colour = (byte) ((code & 0x70) >> 4)) != 4 && colour != 3 && !hasFlag(target, 1)) {
                    // The two cells are swapped, so the piece that stood on the target moves back
                    // into the old position.
                    final byte moved = getCell(target);
                    setCell(target, 15);
                    setCell(activeCell, moved);
                    activeCell = target;
                    wandererMoves++;
                    // The reported direction is reversed, pointing back toward where the wanderer
                    // came from.
                    onEvent(7, activeCell, (wandererDirection + 3) % 6);
                    break;
                  }
                }
              }
            }
          }
        }
      }
    }

    if (animEndTime <= 0) {
      if (peekState() != 7) {
        if (confirmPending) {
          confirmPending = false;
          // A submit clears all marks and then pops the tiles in reverse order. Cells that now
          // hold the wanderer code 15 are skipped.
          onEvent(1, chainLength, 0);
          boardChanged = true;
          for (int i = 0; i < 90; i++) {
            cellFlags[i] = 0;
          }
          while (chainLength > 0) {
            final int cell = chainCells[--chainLength];
            if (cellCodes[cell] != 15) {
              onEvent(6, cellCodes[cell], cell);
            }
          }
        } else if (boardChanged) {
          settleBoard(false);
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
        settleBoard(true);
      }
    }

    // This marks the frame as updated, so the paint step may run.
    needsRepaint = true;
  }

  private static void render() {

    final int state = peekState();
    final boolean doHud = state != 9 && state != 8;

    // A full redraw also repaints the bottom band. Both paths rebuild cached frame 235, which is
    // then blitted every frame.
    if (fullRedraw) {
      targetOffscreen(235);
      setClipRect(0, 0, screenWidth, screenHeight);
      drawBottomBand();
      drawMarkers(false);
      drawCells();
      fullRedraw = false;
      redrawBoard = false;
      drawTarget = screenGraphics;
    } else if (redrawBoard) {
      targetOffscreen(235);
      setClipRect(0, 0, screenWidth, screenHeight);
      drawMarkers(false);
      drawCells();
      redrawBoard = false;
      drawTarget = screenGraphics;
    }

    setClipRect(0, 0, screenWidth, screenHeight);
    drawFrame(235, 0, 0, 0, 0);

    final int currentState = peekState();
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
          drawWanderer(x - 2, y - 2);
        }
      }
    }
    if (animEndTime > 0) {
      int now;
      if ((now = gameTime) >= animEndTime) {
        // Time is clamped below animEndTime so progress stays in 0..63 and remaining in 1..64.
        now = animEndTime - 1;
      }
      final int progress = (now - animStartTime << 6) / (animEndTime - animStartTime);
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
        drawWanderer(timerX, timerY);
      }
    }

    final boolean showCards = chainLength > 0;
    if (currentState == 6 && showCards) {
      int count;
      if ((count = chainLength) > 0) {
        for (int k = 0; k < count; k++) {
          final int cell = chainCell(k);
          final int col = cell % 10;
          final int y = cell / 10 * 21 + (col & 1) * 10 + boardOffsetY;
          final int x = col * 21 + boardOffsetX;
          drawTarget.setColor(0);
          drawTarget.drawRect(x + 1 - 1, y + 1 - 1, 21, 21);
          int strength;
          // strength is at most 8, so the 4096 clamp never takes effect.
          if ((strength = min(k, 8)) > 4096) {
            strength = 4096;
          }
          // pulsing highlight, phase shifted per tile
          int wave;
          // A triangle wave with a period of 2000 ticks, offset 200 per tile, maps into
          // -4096..4096 around the midpoint.
          if ((wave = ((smoothTime - k * 200) % 2000 << 12 << 2) / 2000) > 8192) {
            wave = 16384 - wave;
          }
          wave -= 4096;
          final int shift = wave * strength / 8;
          int rank;
          if ((rank = findLowestRank() - 2) >= 0 && rank < 7) {
            // Colour comes from a five-step group of the ramp chosen by the lowest rank, and only
            // for ranks 2..8.
            final int colour = interpolateColor(colorRamp, rank * 5, 5, shift + 4096, 8192);
            drawTarget.setColor(colour);
            drawTarget.fillRect(x + 1, y + 1, 20, 20);
          }
        }
      }
      drawCursorFrame(2, 8, 3);
    }

    drawEffects(gameTime, 0);

    int count;
    if (currentState == 6 && showCards && (count = chainLength) > 0) {
      for (int k = 0; k < count; k++) {
        final int cell = chainCell(k);
        byte kind;
        if ((kind = lowNibble(getCell(cell))) > 1) {
          final int col = cell % 10;
          final int y = cell / 10 * 21 + (col & 1) * 10 + boardOffsetY;
          final int x = col * 21 + boardOffsetX;
          if (kind == 15) {
            drawWanderer(x - 2, y - 2);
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
      drawCursorFrame(2, 2, 3);
    }

    drawEffects(gameTime, 1);

    if (doHud) {

      drawDigits(scoreText, screenWidth >> 1, 1, Graphics.HCENTER | Graphics.TOP);

      boolean flash = false;

      if (isTimeLow() && peekState() == 6) {
        // The flash toggles sign each time its half-period runs out. The half-period goes from
        // 1000 down to 100 as the remaining time goes from 15000 to 0.
        if (abs(flashTimer) > frameDelta) {
          flashTimer -= (flashTimer < 0 ? -1 : 1) * frameDelta;
        } else {
          // flashes faster as the remaining time runs out
          flashTimer = -(flashTimer < 0 ? -1 : 1) * ((timeLimit - timeUsed) * 900 / 15000 + 100);
        }
        flash = flashTimer < 0; // flash when negative
      }

      if (settings[4] % 10 == 0) {
        drawMeterTrack(144, timeBarX, timeBarY, timeBarDir, timeBarLength);
        drawSpriteAtDirection(144, timeBarX, timeBarY, 0, -4, timeBarDir, timeBarDir);
        // The time marker slides along the track in proportion to the time used. The marker is
        // hidden while flashing.
        int marker = timeBarLength * timeUsed / timeLimit;
        marker -= 7;
        if (!flash) {
          drawSpriteAtDirection(129 + settings[4] / 10 - 1, timeBarX, timeBarY, marker, -13, timeBarDir, 0);
        }
        int target;
        // The target marker is clamped to the track end.
        if ((target = timeBarLength * rateFactor / totalWork) > timeBarLength) {
          target = timeBarLength;
        }
        target -= 7;
        drawSpriteAtDirection(147, timeBarX, timeBarY, target, -13, timeBarDir, 0);
      } else {
        drawMeter(140, timeBarX, timeBarY, timeBarDir, timeBarLength, timeBarValue, 4096, false, flash);
        drawMeter(135, progressBarX, progressBarY, progressBarDir, progressBarLength, progressBarValue, 4096, true, false);
      }
      drawEffects(gameTime, 3);
    }

    drawEffects(gameTime, 2);

    if (bonusTimer > 0 && gameTime < bonusTimer + 3000) {
      // The bonus text shows for 3000 ticks after it was triggered.
      drawWaveText(strings[bonusTier], 1024, 0, gameTime - bonusTimer, 3000, true);
    }

    switch (state) {
      case 6:
        if (hasChain()) {
          drawFrame(128, screenWidth >> 6, screenHeight - (screenWidth >> 6), Graphics.LEFT | Graphics.BOTTOM, 0);
        }
        break;

      case 5:
        if (outcomeShown) {
          outcomeShown = false;
        }
        drawBox(26, 8, (screenHeight >> 1) - 38, screenWidth - 16, 76, 0x423E6A);
        drawFrame(148, screenWidth >> 1, (screenHeight >> 1) - 28, Graphics.HCENTER | Graphics.BOTTOM, 0);
        drawWaveText(levelLabel, 1024, -2, stateTime, 2800, false);
        drawWaveText(stageLabel, 1024, 0, stateTime - 200, 2800, false);
        break;

      case 7:
        final String txt;
        if (getOutcome() == 2) {
          txt = settings[4] % 10 == 0 ? strings[130] : strings[127];
        } else {
          txt = settings[4] % 10 == 0 ? strings[131] : strings[128];
        }
        drawWaveText(txt, pickFontSize(txt, screenWidth), 0, stateTime, 4096, false);
        outcomeShown = true;
        break;
    }
  }


    /**
     * Writes a state count byte, the state stack, then level and score fields, then the target
     * fields. A zero state count writes that single byte only, which hasSave reports as no save.
     */
    private static void saveGame() {
        savedGame = null;
        try {
            saveBuffer = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(saveBuffer);
            dataOut.writeByte(stateDepth);
            if (stateDepth > 0) {
                int i = 0;
                while (i < stateDepth) {
                    dataOut.writeInt(stateStack[i]);
                    i++;
                }
                dataOut.writeByte(settings[4]);
                dataOut.writeInt(stateTime);
                dataOut.writeInt(totalScore);
                dataOut.writeInt(longestChain);
                dataOut.writeInt(bestScore);
                dataOut.writeInt(maxHiveMultiplier);
                dataOut.writeInt(timeBonus);
                dataOut.writeInt(roundScore);
                writeLevelState();
                // These six values come last so a shorter stream can still be read; loadGame
                // tolerates their absence.
                try {
                    dataOut.writeInt(activeCell);
                    dataOut.writeInt(rateFactor);
                    dataOut.writeInt(idleTimer);
                    dataOut.writeInt(wandererDirection);
                    dataOut.writeInt(cycleLength);
                    dataOut.writeInt(wandererMoves);
                } catch (Exception exception) {
                }
            }
            // If an earlier write throws, savedGame stays null and null is what gets stored under "did".
            savedGame = saveBuffer.toByteArray();
            saveBuffer = null;
            dataOut = null;
        } catch (Exception exception) {
        }
        updateContinueItem();
        saveRecord("did", savedGame);
    }

    private static boolean hasSave() {
        boolean bool = false;
        if (savedGame != null && savedGame[0] > 0) bool = true;
        return bool;
    }

    /**
     * Restores the fields in exactly the order saveGame writes them, so both methods must change
     * together. Returns false when there is no save or the stream is short.
     */
    private static boolean loadGame() {
        if (savedGame == null) return false;
        stateDepth = 0;
        int i = 0;
        try {
            loadBuffer = new ByteArrayInputStream(savedGame);
            loadIn = new DataInputStream(loadBuffer);
            if ((i = loadIn.readByte()) > 0) {
                // The count byte is signed, so at most 127 entries are read, and stateStack must be at
                // least that long.
                while (i-- > 0) {
                    stateStack[stateDepth++] = loadIn.readInt();
                }
                settings[4] = loadIn.readByte();
                stateTime = loadIn.readInt();
                totalScore = loadIn.readInt();
                longestChain = loadIn.readInt();
                bestScore = loadIn.readInt();
                maxHiveMultiplier = loadIn.readInt();
                timeBonus = loadIn.readInt();
                roundScore = loadIn.readInt();
                readLevelState();
                // older saves may end before these values
                try {
                    activeCell = loadIn.readInt();
                    rateFactor = loadIn.readInt();
                    idleTimer = loadIn.readInt();
                    wandererDirection = loadIn.readInt();
                    cycleLength = loadIn.readInt();
                    wandererMoves = loadIn.readInt();
                } catch (Exception exception) {
                }
                // Offsets and the penalty timer are not saved, so a resumed game always starts
                // with them cleared.
                shakeOffsetX = 0;
                shakeOffsetY = 0;
                shakeCountdown = 0;
            }

            loadBuffer = null;
            loadIn = null;
            // A save whose count byte is zero leaves stateDepth at 0, so this index is -1 and the
            // exception path returns false.
            if (stateStack[stateDepth - 1] == 6) stateStack[stateDepth - 1] = 5;
            else if (stateStack[stateDepth - 1] == 8) stateDepth--;
            // A top entry of 6 resumes as 5, and an 8 is dropped so the entry beneath it is
            // resumed.
            enterState(stateStack[stateDepth - 1], false);
            return true;
        } catch (Exception exception) {
            return false;
        }
    }

    private static void endGame() {
        stateDepth = 0;
        exitRequested = true;
    }

    private static void maybeAdvance(boolean confirmPressed) {
        // Levels ending in 9 discard to state 11 on request or once stateTime passes 2048; other
        // levels only pop the state stack when asked.
        if (settings[4] % 10 == 9) {
            if (confirmPressed || stateTime > 2048) replaceState(11);
            return;
        }
        if (confirmPressed) popState();
    }

    private static void adjustLevel(int paramInt1, int levelStep) {
        int i = 0;

        if (isLeftKey(paramInt1)) {
            i = -levelStep;
        } else if (isRightKey(paramInt1)) {
            i = levelStep;
        }
        if (i != 0) {
            // The level is kept between 1 and the smaller of the highest reached level and 60.
            if ((paramInt1 = settings[4] + i) < 1) {
                paramInt1 = 1;
            } else if (paramInt1 > min(settings[3], 60)) {
                paramInt1 = min(settings[3], 60);
            }
            settings[4] = (byte) paramInt1;
        } else if (isConfirmKey(paramInt1)) {
            replaceState(4);
        }
    }

    private static void drawSoftKeys(int leftLabel, int rightLabel) {
        // -2 means draw the default soft-key button on that side and then treat the side as empty.
        if (leftLabel == -2) {
            leftLabel = -1;
            drawFrame(128, screenWidth >> 6, screenHeight - (screenWidth >> 6), 36, 0);
        }
        if (rightLabel == -2) {
            rightLabel = -1;
            drawFrame(127, screenWidth - (screenWidth >> 6), screenHeight - (screenWidth >> 6), 40, 0);
        }
        drawLabels(leftLabel, rightLabel);
    }

    private static boolean showMilestone() {
        // Shows a milestone text only the first time a milestone level is passed, since
        // settings[5] records the last one shown.
        if (settings[5] >= settings[4]) return false;
        int i = milestoneLevels.length;
        for (int b = 0; b < i; b++) {
            if (settings[4] == milestoneLevels[b]) {
                settings[5] = settings[4];
                layoutNamedText(b + 111, b + 119, b + 166);
                return true;
            }
        }
        return false;
    }

    private static void enterState(int enteredState, boolean returning) {
        stateTime = 0;
        stepTime = gameTime;
        clearKeys();
        holdUntil = 0;

        // Levels are grouped in tens: levels 1 to 10 are stage 1 and level 11 starts stage 2.
        int i = (settings[4] - 1) / 10 + 1;

        switch (enteredState) {
            case 0:
                if (settings[3] == 0) {
                    settings[3] = (byte) (settings[3] + 1);
                    pushState(18);
                    break;
                }
                replaceState(1);
                break;
            case 1: {
                totalScore = 0;
                if (settings[3] < 2) {
                    replaceState(4);
                }
                byte level = settings[4];
                int world = (level - 1) / 10 + 1;
                int stage = (level - 1) % 10 + 1;
                String worldText = replacePlaceholder(strings[108], "" + world, 1);
                // Stage 10 uses its own string instead of the numbered one.
                String stageText = stage > 9 ? strings[110] : replacePlaceholder(strings[109], "" + stage, 1);
                setArrowLayout(max(measureText(0, worldText), measureText(0, stageText)) + (screenWidth >> 5), (screenHeight >> 1) + 9);
                break;
            }
            case 3:
                if (!showMilestone()) {
                    replaceState(5);
                }
                break;
            case 4: {
                // Advancing stores the new level, raises the highest reached level in settings[3],
                // and saves, all before the level data is read.
                if (returning) {
                    settings[4] = (byte) (settings[4] + 1);
                    i = (settings[4] - 1) / 10 + 1;
                    if (settings[3] < settings[4]) settings[3] = settings[4];
                    saveSettings();
                    saveGame();
                }
                int level = settings[4];

                longestChain = 0;
                bestScore = 0;
                maxHiveMultiplier = 0;
                timeBonus = 0;
                roundScore = 0;
                chainHiveCount = 0;

                // Each level has three offset entries starting at 76 + (level + 1) * 3; level 1
                // uses entries 82, 83 and 84.
                byte[] arrayOfByte = readBytes(offsets[76 + (2 + (level - 1)) * 3], offsets[76 + ((2 + (level - 1)) * 3 + 1)], offsets[76 + ((2 + (level - 1)) * 3 + 2)], null);

                // level header: target cell, value limit, option, target delay, weights, then a 9x9 board
                int pos = 0;
                wandererStartCell = arrayOfByte[pos++];
                timeLimit = arrayOfByte[pos++] & 0xFF;
                // The two header bytes form an unsigned big-endian value in thousands; bytes 0x01
                // 0x2C give 300, so timeLimit becomes 300000.
                timeLimit = timeLimit << 8 | arrayOfByte[pos++] & 0xFF;
                timeLimit *= 1000;
                totalWork = arrayOfByte[pos++] & 0xFF;
                wandererDelay = arrayOfByte[pos++];
                timeUsed = 0;
                elapsedWork = 0;
                timeLowWarned = false;

                kindWeightSum = 0;
                // Weights are signed bytes, so a negative weight lowers kindWeightSum.
                for (byte b = 0; b < 9; b++) {
                    kindWeightSum += kindWeights[b] = arrayOfByte[pos++];
                }
                modifierWeightSum = 0;
                for (byte modifier = 0; modifier < 3; modifier++) {
                    modifierWeightSum += modifierWeights[modifier] = arrayOfByte[pos++];
                }

                for (byte row = 0; row < 9; row++) {
                    for (byte b = 0; b < 9; b++) {
                        byte code;
                        // A negative board byte asks for a random piece in that cell.
                        if ((code = arrayOfByte[pos++]) < 0) code = randomPieceCode();
                        setCell(cellIndex(b, row), code);
                    }
                }
                boardChanged = true;
                countUpStart = totalScore;
                resetSelection();
                // wandererDelay is signed; a negative value gives a negative delay and the level
                // runs with no active cell.
                int delay = wandererDelay * 100;
                rateFactor = 0;
                if (delay < 0) {
                    activeCell = -1;
                } else {
                    if (wandererStartCell < 0) {
                        // Scans forward from a random start, wrapping at 90, until a cell with
                        // code 2 to 8 is found. If the board has none, this never ends.
                        activeCell = nextPositiveRandom() % 90;
                        byte cell;
                        while ((cell = getCell(activeCell)) <= 1 || cell >= 9) {
                            if (++activeCell < 90) continue;
                            activeCell = 0;
                        }
                    } else {
                        activeCell = wandererStartCell;
                    }
                    wandererDirection = nextPositiveRandom() % 6;
                    wandererMoves = 0;

                    setCell(activeCell, 15);
                    idleTimer = 0;
                    cycleLength = delay;
                    shakeOffsetX = 0;
                    shakeOffsetY = 0;
                    shakeCountdown = 0;
                    holdTimer = -1;
                }
                // Searches from cell 44 with wraparound for a start cell coded 2 to 10 whose kind
                // bits are not 3 or 4; with no such cell the loop never ends.
                byte startCell = 44;
                for (; ; ) {
                    byte code = getCell(startCell);
                    byte kind = (byte) ((code & 0x70) >> 4);
                    if (code < 2 || code > 10 ||
                            kind == 3 || kind == 4) {
                        if (++startCell >= 90) startCell = 0;
                        continue;
                    }
                    break;
                }
                cursorCell = startCell;
                // On every tenth level the limit grows by a quarter and that quarter is granted up
                // front; a limit of 300000 becomes 375000 with 75000 already filled.
                if (settings[4] % 10 == 0) {
                    int bonus = timeLimit >> 2;
                    timeLimit += bonus;
                    timeUsed = bonus;
                } else {
                    timeUsed = 0;
                }
                confirmPending = true;
                layoutScreen();

                resetDisplay();

                pushState(3);
                break;
            }
            case 5:
            case 6:
            case 7:
                updateLevelLabels();
                playLevelMusic();
                break;
            case 9:
                updateLevelLabels();
                if (!showNextMessage(0)) {
                    layoutMessage((settings[4] % 10 == 0) ? ((getOutcome() == 2) ? buildMessage(130, false) : buildMessage(131, true)) : ((getOutcome() == 2) ? buildMessage(127, false) : buildMessage(128, true)));
                }
                break;
            case 10:
                layoutLevelPanel(settings[4], false);
                break;
            case 11:
                layoutLevelPanel(settings[4], true);
                break;
            case 14: {
                int score = totalScore;
                int entered;
                if (findScoreSlot(0, score) > -1) {
                    addHighScore(0, runTextEntry(strings[33], "", 31, 8), score, 0, 0, null);
                    layoutMessage(buildScoreTable(), 37, -1);
                    entered = 1;
                } else {
                    entered = 0;
                }
                if (entered == 0) {
                    endGame();
                }
                break;
            }
            case 18:
                layoutSidePanel(133, false);
                break;
            case 20:
                i++;
                settings[3] = 61;
                layoutSidePanel(134, false);
                break;
            case 21:
                i++;
                break;
            case 22:
                i++;
                layoutSidePanel(135, false);
                break;
            case 23:
                i++;
                break;
            default:
                break;
        }
        loadWorldImages(i);
        backgroundDirty = true;
    }

    private static void addScoreTotal(int scoreGain) {
        int i = readSettingsInt(6);
        writeSettingsInt(6, i + scoreGain);

        int j = 0;
        // An event fires only when the change moves the total into another tier.
        if ((j = scoreTier(i + scoreGain)) != scoreTier(i)) onEvent(16, j, 0);
    }

    private static void awardAchievement(int statIndex, int paramInt2) {
        int i = paramInt2;
        // Records the stat only when it beats the stored value, but the event fires either way.
        paramInt2 = statIndex;
        if (settings[paramInt2 + 10] < i) {
            settings[paramInt2 + 10] = (byte) i;
            saveSettings();
        }
        onEvent(11, statIndex, i);
    }

    /**
     * Tiers halve from 5000000: at least 5000000 is 4, 2500000 is 3, 1250000 is 2, 625000 is 1,
     * below that 0.
     */
    private static int scoreTier(int score) {
        int i = 5000000;
        for (byte b = 4; b > 0; b--) {
            if (score >= i) return b;
            i = i >> 1;
        }
        return 0;
    }

    private static String formatNumber(int number) {
        return groupThousands("" + number);
    }

    /**
     * Digit strings only: a leading minus sign counts as a digit, so -100 comes out as "-,100".
     * "1234567" gives "1,234,567".
     */
    private static String groupThousands(String digits) {
        StringBuffer stringBuffer = new StringBuffer();
        int i = 0;
        int j;
        if ((i = (j = digits.length()) % 3) > 0) {
            stringBuffer.append(digits.substring(0, i));
        }
        while (i < j) {
            if (i > 0) {
                stringBuffer.append(",");
            }
            stringBuffer.append(digits.substring(i, i + 3));

            i += 3;
        }
        String str = "";
        str = stringBuffer.toString();
        return str;
    }

    /**
     * Control characters in the text carry style and layout codes for the text renderer. The flag
     * selects the summary with the running total instead of the round score.
     */
    private static String buildMessage(int headingId, boolean showTotal) {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append('\023');
        stringBuffer.append("2:");
        stringBuffer.append(strings[headingId]);
        stringBuffer.append('\023');
        stringBuffer.append("1:\n");
        stringBuffer.append("\026");
        stringBuffer.append("\031300:");
        stringBuffer.append("\n");
        stringBuffer.append(strings[136]);
        stringBuffer.append("$" + formatNumber(roundScore) + '\n');
        if (!showTotal) {
            stringBuffer.append(strings[139]);
            stringBuffer.append("$" + formatNumber(timeBonus) + '\n');
        }
        stringBuffer.append(strings[137]);
        stringBuffer.append("" + longestChain + '\n');
        stringBuffer.append(strings[138]);
        stringBuffer.append("$" + formatNumber(bestScore));
        if (showTotal) {
            stringBuffer.append("\n\n" + strings[140]);
            stringBuffer.append("  $" + formatNumber(readSettingsInt(6)));
        }
        String str = "";
        str = stringBuffer.toString();
        return str;
    }

    private static void updateWanderer(int eventType, int destCell, int fromDir) {
        if (activeCell < 0) return;
        int i = 0;
        int k = 0;
        int m = 0;

        if (eventType == 2) {
            // A move takes the target along when the neighbouring cell in that direction is the
            // active cell.
            if ((i = neighbourCell(destCell, fromDir)) == activeCell) activeCell = destCell;
            return;
        }
        if (eventType == 1) {
            int n = chainLength;
            int tenCount = 0;
            int b = 0;
            m = 0;
            // Counts special tiles up to the target tile; the counts only matter when the target
            // is in the selection.
            for (int chainPos = 0; chainPos < n; chainPos++) {
                int j = chainCell(chainPos);
                if (activeCell == j) {
                    m = 1;
                    break;
                }
                if (((k = getCell(j)) & 0xF) == 10) tenCount++;
                if (lowNibble((byte) k) == 9) b++;
            }
            if (m != 0) {
                i = tenCount;
                // A selection of 5 including the target, with one tile of low nibble 10 and none
                // of 9, adds (3 + 0) * 2 = 6.
                k = (n >> 1) + 1;
                rateFactor += (k + b * 5) * (tenCount + 1);
                onEvent(23, activeCell, n);

                shakeCountdown = 912;
            }
            return;
        }
    }

    private static int markerFont(int fontMarker) {
        if (fontMarker == 2) return 1025;
        return 1024;
    }

    private static int introFrame(int splashIndex) {
        switch (splashIndex) {
            case 1:
                return 61;
            case 2:
                return 31;
        }
        return -1;
    }

    private static int introFrameWidth(int splashStep) {
        int i;
        if ((i = introFrame(splashStep)) < 0) return -1;
        return getImageWidth(i);
    }

    private static String buildScoreTable() {
        StringBuffer stringBuffer = new StringBuffer();

        for (byte b = 0; b < 10; b++) {
            stringBuffer.append(
                    replacePlaceholder(
                            replacePlaceholder(
                                    replacePlaceholder(strings[35], "" + highScores[10 + b], 1),
                                    scoreNames[b], 2),
                            formatNumber(highScores[b]), 3));
        }
        String str = "";

        str = stringBuffer.toString();
        return str;
    }

    private static void resetMusicState() {
        pauseRequested = false;
        currentMusic = -1;
    }

    private static void playLevelMusic() {
        // Music follows the stage: every tenth level and low time override the stage choice.
        int i = (settings[4] - 1) / 10 + 1, j;
        if (isTimeLow()) j = 8;
        else if (settings[4] % 10 == 0) {
            j = 7;
        } else if (i == 3 || i == 6) {
            j = 6;
        } else if (i == 2 || i == 5) {
            j = 5;
        } else {
            j = 4;
        }
        playMusic(j, 0);
    }

    private static void playMusic(int trackIndex, int trackLoops) {
        // Restarts the sound only when the mode changes, so calling this again in the same mode
        // never restarts the track.
        if (currentMusic != trackIndex) {
            currentMusic = trackIndex;
            stopAllSounds();
            playSound(trackIndex, 160, trackLoops);
        }
    }

    public GameScreen() {
        super(false);
    }

    public GameScreen(MainMidlet ownerMidlet) {
        super(false);

        midlet = ownerMidlet;

        instance = this;

        setFullScreenMode(true);

        // The thread is created here but not started.
        gameThread = new Thread(this);
    }
}
