package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas implements Runnable {
    private static short[][] levelData;
    private static boolean paused = false;
    private static byte[] buffer = new byte[273873];
    private static int[] pixels;
    private static Image[] images = new Image[236];
    private static int[] flags2 = new int[235];
    private static int frameCounter;
    private static int frameHeight;
    private static int[] scores;
    private static int frame = 0;
    private static int tick = 0;
    private static byte[] saveBuffer2;
    private static Player music;
    private static int volume = 100;
    private static Object[] keyBuffer;
    private static boolean showTitle = false;
    private static int screenWidth;
    private static int screenHeight;
    private static Font smallBoldFont = Font.getFont(64, 1, 8);
    private static Font mediumBoldFont = Font.getFont(64, 1, 0);
    private static Font largeBoldFont = Font.getFont(64, 1, 16);
    private static Font smallPlainFont = Font.getFont(0, 0, 8);
    private static int frameDelta;
    private static int lastKey = -1;
    private static int hoverIndex = -1;
    private static Graphics graphics = null;
    private static int clipX = 0;
    private static int clipY = 0;
    private static int initialWidth = GameScreen.screenWidth;
    private static int cameraY = GameScreen.screenHeight;
    private static int offsetX2;
    private static int tick2;
    private static int currentState;
    private static int prevState;
    private static boolean drawingActive;
    private static int startTime;
    private static boolean confirmed;
    private static int lastUpdateTime;
    private static int roundScore;
    private static int cellWidth;
    private static int cursorX;
    private static int cellCount;
    private static int[] digitBuffer = new int[4];
    private static byte[] settings;
    private static byte[] dataBuffer;
    private static short[] config;
    private static int[] offsets;
    private static boolean frameDone;
    private static boolean transitionDone;
    private static byte packetType;
    private static boolean gameOver;
    private static int messageOffset;
    private static DataInputStream dataIn;
    private static String[] strings = new String[204];
    private static int[] counters = new int[20];
    private static boolean[] flags = new boolean[110];
    private static boolean[] switches = new boolean[20];
    private static int delayCounter = 0;
    private static boolean finishedSortingCards;
    private static Graphics graphics2;
    private static Graphics screenGraphics;
    private static boolean bonusDropActivated = false;
    private static boolean scoreOnCards;
    private static ByteArrayOutputStream byteOut;
    private static DataOutputStream dataOut;
    private static ByteArrayInputStream byteIn;
    private static DataInputStream loadIn;
    private static boolean drawHealth;
    private static boolean pauseGame;
    private static boolean reStatSheet;
    public static boolean canvasReady;
    private static boolean updateMessages;
    private static boolean usingMsgBoard;
    private static GameMidlet midlet;
    public static Thread thread;
    private static GameScreen instance;
    private static int timer;
    private static Object lock = new Object();
    private static boolean refreshBackground;
    private static boolean drawBackgroundBox;
    private static boolean clearAll;
    private static boolean scrollX;
    private static boolean scrollingLeft;
    private static boolean cameraOnScreenEnd;
    private static int maxSetSize;
    private static String message;
    private static int[] values = new int[5];
    private static int[] angles = new int[5];
    private static int[] mapVariable = new int[9];
    private static int arrowUpY;
    private static int arrowDownY;
    private static int arrowSpeed;
    private static int opponentState;
    private static int playerState;
    private static int winner;
    private static int enemyStartY;
    private static int targetStartY;
    private static int menuEnemyOffsetX;
    private static int mineEffectY;
    private static int mineDistance;
    private static int textboxX;
    private static int[] spriteIds;
    private static String[] disabledSignNames;
    private static String sign;
    private static short[] largeTable = new short[1200];
    private static short[] mediumTable = new short[200];
    private static short[] smallTable = new short[80];
    private static int textboxY;
    private static int textboxWidth;
    private static int textboxHeight;
    private static int messageWindowTime;
    private static int messageKind;
    private static int messageWindowTimer;
    private static int messageY;
    private static int stringPos;
    private static int foregroundColour;
    private static int pageCount;
    private static int linesPerPage;
    private static int maxScrollX;
    private static int maxScrollY;
    private static int arrowOffset;
    private static String boardName;
    private static boolean enemyHasPlayerCard;
    private static int typingSpeed;
    private static int boxWidth;
    private static int boxHeight;
    private static int progressBarY;
    private static int widestString;
    private static int popupOffset;
    private static int stringCount;
    private static int menuItemLimit;
    private static int initialPageCount;
    private static boolean usingAuto;
    private static String osdText;
    private static int initialStringCount;
    private static String boardTitle;
    private static boolean finishedRoundTally;
    private static int initialMaxScrollX;
    private static int initialScrollCount;
    private static int maxTextX;
    private static int typingSound;
    private static byte[] cellCards;
    private static byte[] cellOwners;
    private static boolean roundOver;
    private static Random random;
    private static int[] cursorStack;
    private static int messageType;
    private static byte[] violation;
    private static byte[] cellItems;
    private static byte[] variableLinks;
    private static byte[] layerData;
    private static int[] rowOffsets;
    private static int playStateAfterMessage;
    private static byte[] mapData;
    private static int framesIn;
    private static byte[] objectData;
    private static int frameTotal;
    private static boolean mapLoaded;
    private static int[] dirtyRows;
    private static int heatDistance;
    private static int heatForce;
    private static int textAreaWidth;
    private static String[] boardText;
    private static int textEndX;
    private static int textAreaHeight;
    private static int score;
    private static byte[] eventData;
    private static boolean menuOpen;
    private static boolean soundPending;
    private static boolean keyHeld;
    private static int enemyDeck;
    private static int maxDamage;
    private static int maxEnemy;
    private static int cellIndex;
    private static String mainMenuOptionName;
    private static int usingCard;
    private static int usingCell;
    private static int cellValue;
    private static int lockedTriangle;
    private static int sideMask;
    private static int selectedCell;
    private static int[] boardNumbers;
    private static int prevArrowX;
    private static int arrowX;
    private static int avatar;
    private static int messageTimer;
    private static int moneyGotten;
    private static int stun;
    private static int playerMaxEnergy;
    private static int computerDeck;
    private static int playerAvatarStage;
    private static int computerLevel;
    private static int computerId;
    private static int experienceToLevelUp;
    private static int offsetX;
    private static int offsetY;
    private static int selectedNodeX;
    private static int selectedNodeY;
    private static int[] spriteData;
    private static int[] counts;
    private static int[] nodeValues;
    private static int cameraTargetY;
    private static int flameMax;
    private static int frameStep;
    private static int capacityDelta;
    private static int upgradePrice;
    private static byte[] itemData;
    private static int spriteIndex;
    private static boolean autoPlay;
    private static int maxCards;
    private static int spriteId;
    private static int animationDuration;
    private static int labelIndex;
    private static int[] laneOffsets;
    private static int direction;
    private static boolean choiceMade;
    private static boolean choiceConfirmed;
    private static int difficulty;
    private static int nodeCheckCounter;
    private static int upgradeCheckCounter;
    private static int cellCheckCounter;
    private static byte playerSide;
    private static byte enemySide;
    private static boolean gameFinished;
    private static int resultCode;
    private static String titleText;
    private static String subtitleText;
    private static boolean titleShown;
    private static boolean menuShown;
    private static byte[] saveData;
    private static int saveSlot;
    private static boolean saveRequested;
    private static int menuIndex;
    private static int menuCount;
    private static int menuTop;
    private static int menuScroll;
    private static int menuX;
    private static int menuY;
    private static int menuWidth;
    private static byte[] menuData;
    private static int keyState;
    private static int pressedKeys;
    private static int releasedKeys;
    private static int repeatKey;
    private static int repeatTimer;
    private static int pointerX;
    private static int pointerY;
    private static int dragX;
    private static int dragY;
    private static int leftSoftKey;
    private static int rightSoftKey;
    private static int loadStep;
    private static int loadTotal;
    private static int fadeLevel;
    private static int shakeTimer;
    private static int shakeX;
    private static int shakeY;
    private static int blinkTimer;
    private static int idleTimer;
    private static int gameTime;
    private static boolean shakeActive;
    private static boolean fadeActive;
    private static int exitTimer;

    /**
     * Copies pixels into scores in flipped order; pixels must hold frameCounter by frameHeight
     * values and scores must be at least that size. rowStep undoes the inner loop's travel when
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
            destIndex += (frameCounter - 1);
            if (!flipY) {
                // After writing a row backwards, destIndex sits one before that row's start, so
                // adding twice the width lands at the next row's last pixel: width 16 moves from
                // -1 to 31.
                rowStep = frameCounter << 1;
            }
        }

        if (flipY) {
            // Flipped rows start at the first pixel of the bottom row: width 16 and height 8 start
            // at 112.
            destIndex += (frameCounter * (frameHeight - 1));
            if (!flipX) {
                // After a forward row destIndex is at the next row's start, so subtracting twice
                // the width moves up one row instead.
                rowStep = -frameCounter << 1;
            }
        }

        // With both flips rowStep stays 0, because a fully reversed walk just continues from one
        // row's start to the previous row's end.
        for (int y = 0; y < frameHeight; y++) {
            for (int x = 0; x < frameCounter; x++) {
                scores[destIndex] = pixels[srcIndex];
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
        // Moving one destination row means a step of frameHeight.
        int srcIndex = 0;
        int destIndex = srcIndex;
        int step = frameHeight;
        // After a source row, destIndex is width times height further on; rowStep returns to the
        // top and moves one column right. For 16 by 8 it goes back 128 and adds 1.
        int rowStep = -frameCounter * frameHeight + 1;

        if (flipX && flipY) {
            step = -frameHeight;
            rowStep = (frameHeight * frameCounter) - 1;
            // Both flags start at the last destination pixel and run backwards, so rowStep mirrors
            // the base case.
            destIndex += (frameCounter * frameHeight) - 1;
        } else if (flipX) {
            // Columns fill right to left here: each row starts at the top of the previous column.
            rowStep = -frameHeight * frameCounter - 1;
            destIndex += frameHeight - 1;
        } else if (flipY) {
            rowStep = frameHeight * frameCounter + 1;
            step = -frameHeight;
            // Columns fill bottom to top, starting at the last destination row.
            destIndex += (frameHeight * (frameCounter - 1));
        }

        for (int y = 0; y < frameHeight; y++) {
            for (int x = 0; x < frameCounter; x++) {
                scores[destIndex] = pixels[srcIndex];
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
            tf = flags2[frameSetIndex];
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

        // paused only marks that the palette file "p" was read; it turns true only after a full
        // read.
        if (!paused) {
            try {
                openStream("p", 0L);

                int levels = dataIn.readByte();
                // Counts are stored as unsigned bytes, so -1 here means 255.
                if (levels < 0) levels += 256;
                levelData = new short[levels][];

                for (int i = 0; i < levels; i++) {
                    int entries = dataIn.readByte();
                    if (entries < 0) entries += 256;
                    levelData[i] = new short[entries];

                    // Entry 0 stands for a transparent pixel and is not stored
                    int current = 1;
                    while (current < entries) {
                        levelData[i][current] = dataIn.readShort();
                        current++;
                    }
                }

                paused = true;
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
                showLoadProgress(2, imageIndex);
                // loadImage returns the next free slot past the image and its transformed copies.
                imageIndex = loadImage(imageIndex);
            }

            closeStream();
        } catch (Exception ignored) {
        }
    }

    /**
     * Clears only the images references. flags2 keeps its transform codes, so a reload writes the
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
            int width = dataIn.readUnsignedShort();
            int height = dataIn.readUnsignedShort();
            int levelIndex = dataIn.readUnsignedByte();

            int totalPixelCount = width * height;
            if (levelIndex == 255) {
                // Level index 255 marks four times the pixel bytes. Only the first width times
                // height bytes are converted below.
                totalPixelCount *= 4;
            }

            int bufferSize = 5 + totalPixelCount;

            // The 5 header bytes were read already, so only pixel data goes to buffer. The image
            // must fit within buffer's fixed size.
            readStream(0, bufferSize - 5, buffer);

            int alphaBits = 0;

            pixels = new int[width * height];
            frameCounter = width;
            frameHeight = height;
            // scores points at pixels until the first transform gets its own array; the copy
            // helpers read pixels and write scores.
            scores = pixels;

            // Transform indexed pixel data into RGB
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int index = (buffer[x + (y * width)] & 0xFF);
                    short texel = levelData[levelIndex][index];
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
            byte transforms = dataIn.readByte();
            // Only the low four bits give the copy count, so at most 15 transformed copies follow.
            int transformCount = transforms & 0xF;
            if (transformCount > 0) {
                for (int i = 0; i < transformCount; i++) {
                    scores = new int[width * height];
                    byte transformFlags = dataIn.readByte();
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
                        images[imageIndex + 1] = Image.createRGBImage(scores, width, height, alphaBits > 0);
                    } else {
                        // Rotations and transposes swap the dimensions of the result.
                        images[imageIndex + 1] = Image.createRGBImage(scores, height, width, alphaBits > 0);
                    }

                    flags2[imageIndex] = transformFlags;
                    imageIndex++;
                    scores = null;
                }

                // Add end-marker to transformations listing
                flags2[imageIndex] = 15;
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

            if (clipRight > GameScreen.initialWidth + GameScreen.clipX) {
                clipRight = GameScreen.initialWidth + GameScreen.clipX;
            }

            if (clipBottom > GameScreen.cameraY + GameScreen.clipY) {
                clipBottom = GameScreen.cameraY + GameScreen.clipY;
            }

            // The clip is the strip intersected with the area from applyClip's origin clipX, clipY
            // with size initialWidth by cameraY.
            graphics2.setClip(clipX, clipY, clipRight - clipX, clipBottom - clipY);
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
        graphics2.drawImage(images[frameIndex], drawX, drawY, 0);
    }

    private static void releaseOffscreen(int arg) {
        images[235] = null;
    }

    private static void createOffscreen(int offscreenIndex) {
        // images[235] must hold a mutable image before this is called; after releaseOffscreen it
        // does not.
        graphics2 = images[235].getGraphics();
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

    private static void setVolume(int arg) {
        // Maps 0 to 64 onto 0 to 100, e.g. 32 gives 50. The *256 >> 8 leaves the value the same.
        int result = ((arg * 100) >> 6) * 256 >> 8;

        if (result > 100) {
            result = 100;
        } else if (result < 0) {
            result = 0;
        }

        volume = result;

        for (int i = 0; i < 24; i++) {
            if (keyBuffer[i] instanceof Player) {
                try {
                    ((VolumeControl) ((Player) keyBuffer[i]).getControl("VolumeControl")).setLevel(volume);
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
            if (saveBuffer2[soundGroups] != 1) {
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
                showLoadProgress(3, index);

                byte type = dataBuffer[index];
                int length = offsets[index + 52];
                short bufferIndex = config[index + 266];

                try {
                    byte[] tempBuffer = new byte[length];
                    readStream(0, length, tempBuffer);

                    try {
                        // Type 0 has no playable data; its bytes are still read so the stream
                        // stays in step.
                        if (type == 0) {
                            keyBuffer[bufferIndex] = null;
                        } else if (type != 3) {
                            // Types other than WAV are kept as raw bytes and played through the
                            // single shared music player.
                            keyBuffer[bufferIndex] = tempBuffer;
                        } else {
                            // WAV entries become prefetched players so they can restart at once.
                            keyBuffer[bufferIndex] = Manager.createPlayer(new ByteArrayInputStream(tempBuffer), getMimeType(type));
                            ((Player) keyBuffer[bufferIndex]).prefetch();

                            try {
                                ((VolumeControl) ((Player) keyBuffer[bufferIndex]).getControl("VolumeControl")).setLevel(volume);
                            } catch (Exception ignored) { }
                        }
                    } catch (Exception ignored) { }
                } catch (Exception ignored) { }
            }

            saveBuffer2[soundGroups] = 2;
        }
    }

    /**
     * Marks a sound group as requested and loads it at once when sound is on; otherwise loading
     * waits until later. The first call sets up the state arrays.
     */
    private static void prepareSound(int arg) {
        if (!showTitle) {
            saveBuffer2 = new byte[2];
            keyBuffer = new Object[24];

            for (int soundChannel = 0; soundChannel < 2; soundChannel++) {
                saveBuffer2[soundChannel] = 0;
            }
            showTitle = true;
        }

        if (saveBuffer2[arg] > 0) {
            return;
        }
        saveBuffer2[arg] = 1;

        if (settings[0] != 0) {
            loadSounds();
        }
    }

    private static void releaseSound(int arg) {
        if (!showTitle) {
            return;
        }

        stopSound(1);

        // A group only requested but not loaded has nothing to close; it is just reset.
        if (saveBuffer2[1] != 2) {
            saveBuffer2[1] = 0;
            return;
        }

        short offset = config[265];
        short count = config[263];

        for (int index = offset; index < offset + count; index++) {
            byte type = dataBuffer[index];

            if (type != 1 && type != 4 && type != 3 && type != 9 && type != 16 && type != 15) {
                continue;
            }

            short bufferIndex = config[index + 266];

            try {
                if (keyBuffer[bufferIndex] instanceof Player) {
                    ((Player) keyBuffer[bufferIndex]).close();
                }
                keyBuffer[bufferIndex] = null;
            } catch (Exception ignored) { }
        }

        saveBuffer2[1] = 0;
    }

    // Plays a sound
    // Index: global sound index
    // Priority: sound priority
    // Loop count: number of loops, 0 for infinite
    private static void playSound(int index, int priority, int loopCount) {
        byte type = dataBuffer[index];

        if (settings[0] == 0 || type == 0) {
            return;
        }

        // Non-WAV sounds lock out lower priority ones until the current one's estimated end frame.
        if (type != 3 && priority < tick && tick2 < frame) {
            return;
        }

        if (type != 3) {
            // Keep lower priority sounds out until this one is expected to end
            frame = (loopCount == 0) ? Integer.MAX_VALUE : tick2 + offsets[index + 28] * loopCount;
            tick = priority;
        }

        short bufferIndex = config[index + 266];

        if (type != 1 && type != 4 && type != 3 && type != 9 && type != 16 && type != 15) {
            return;
        }

        // Restart a prefetched player, otherwise create a new shared player from the raw data
        try {
            if (keyBuffer[bufferIndex] instanceof Player) {
                // A loop count of 1 is the player default, so it is not set; 0 maps to -1, which
                // means endless.
                if (loopCount != 1) {
                    try {
                        ((Player) keyBuffer[bufferIndex]).setLoopCount(loopCount == 0 ? -1 : loopCount);
                    } catch (Exception ignored) { }
                }

                ((Player) keyBuffer[bufferIndex]).setMediaTime(0L);
                ((Player) keyBuffer[bufferIndex]).start();
                return;
            }

            // Only one music player exists at a time; starting another closes the one before.
            if (music != null) {
                music.close();
            }

            music = Manager.createPlayer(new ByteArrayInputStream((byte[]) keyBuffer[bufferIndex]), getMimeType(type));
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
        if (saveBuffer2[groupID] != 2) {
            return;
        }

        short offset = config[groupID + 264];
        short count = config[(groupID - 0) + 262];
        for (int index = offset; index < offset + count; index++) {
            int indexBuffer = index;
            short bufferIndex = config[indexBuffer + 266];
            byte type = dataBuffer[indexBuffer];

            if (settings[0] == 0 || type != 1 && type != 4 && type != 3 && type != 9 && type != 16 && type != 15) {
                continue;
            }

            if (type != 3) {
                // Clears the priority lock so any sound can play next.
                frame = -2147483647;
            }

            try {
                if (keyBuffer[bufferIndex] instanceof Player) {
                    ((Player) keyBuffer[bufferIndex]).stop();
                } else if (music != null) {
                    // This closes the shared music player even if another group started it.
                    music.close();
                }
            } catch (Exception ignored) { }
        }
    }

    private static void stopAllSounds() {
        if (!showTitle) {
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
        Graphics target = graphics2;
        int fontId = style & 127;
        // Sets the font only when the target, offsetX2 or font id has changed since the last call.
        if ((GameScreen.graphics != target || GameScreen.hoverIndex != offsetX2 || GameScreen.lastKey != fontId)) {
            GameScreen.graphics = target;
            hoverIndex = offsetX2;

            lastKey = fontId;
            target.setFont(getFont(fontId));
        }

        int color = graphics2.getColor();
        // The current colour is saved and put back after the black outline is drawn.
        graphics2.setColor(0);

        // Outlined text: black copies around the string first
        if ((style & 0x400) != 0) {
            // Four copies one pixel away form the outline before the coloured text goes on top.
            graphics2.drawString(text, x - 1, y, anchor);
            graphics2.drawString(text, x, y - 1, anchor);
            graphics2.drawString(text, x + 1, y, anchor);
            graphics2.drawString(text, x, y + 1, anchor);
        }

        graphics2.setColor(color);
        graphics2.drawString(text, x, y, anchor);
    }

    private static int measureText(int style, String text) {
        // The whole style value is passed here, while drawText masks it to the low 7 bits.
        Font font = getFont(style);
        return font.stringWidth(text);
    }
}
