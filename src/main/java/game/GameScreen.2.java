package game;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable
{
    private static short[][] shortTables;
    private static boolean initialized = false;
    private static Image[] images = new Image[236];
    private static int frameHeight;
    private static int frameCounter;
    private static int[] scores;
    private static int tick = 0;
    private static Player music;
    private static int volume = 100;
    private static Object[] keyBuffer;
    private static int screenWidth;
    private static int screenHeight;
    private static Font smallBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private static Font mediumBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    private static Font largeBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    private static Font smallPlainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static int cursor;
    private static int lastKey = -1;
    private static int hoverIndex = -1;
    private static int clipX = 0;
    private static int clipY = 0;
    private static int clipWidth = GameScreen.screenWidth;
    private static int clipHeight = GameScreen.screenHeight;
    private static int frameCount;
    private static int gameTime;
    private static int playTime;
    private static int frameDelta;
    private static boolean blinkOn;
    private static int blinkTimer;
    private static boolean timingFlag;
    private static int currentTime;
    private static int previousTime;
    private static int historyCount;
    private static int averageDelta;
    private static int startTime;
    private static int[] tickHistory = new int[4];
    private static byte[] settings;
    private static byte[] data;
    private static short[] indexTable;
    private static int[] stringOffsets;
    private static boolean showLoadProgress;
    private static DataInputStream resourceStream;
    private static String[] stringTable = new String[204];
    private static int[] keyCodes = new int[20];
    private static boolean[] keysDown = new boolean[110];
    private static boolean[] keyPressFlags = new boolean[20];
    private static int keyEventCount = 0;
    private static boolean keyActivity;
    private static Graphics graphics;
    private static boolean fullRepaint = false;
    private static boolean repaintQueued;
    private static boolean inGame;
    public static boolean hidden;
    private static boolean justShown;
    private static boolean dirty;
    private static MainMidlet midlet;
    private static GameScreen instance;
    private static int lastKeyTime;
    private static Object lock = new Object();
    private static boolean autoFire;
    private static boolean autoFireDone;
    private static int stateValue;
    private static short[] shortBuffer = new short[200];
    private static int modeValue;
    private static String playerName;
    private static boolean textInputActive;
    private static int maxNameLength;
    private static int lastCharKey;
    private static int lastCharTime;
    private static int charCycleIndex;
    private static byte[] keyCharOffsets;
    private static byte[] keyChars;
    private static boolean textConfirmed;
    private static int lastProgressTime;
    private static byte[] extraData;
    private static String statusText;
    private static int hintTime;
    private static boolean backPressed;
    private static int gameClock;
    private static int heldKey;
    private static int keyRepeatTime;
    private static int keyRepeatCount;
    private static boolean pauseRequested;

    private static Font fontFor(int style) {
        switch (style & 0x7f) {
            case 0:
                return smallBoldFont;
            case 1:
                return mediumBoldFont;
            case 2:
                return largeBoldFont;
            case 16:
                return smallPlainFont;
            default:
                return null;
        }
    }

    private static int fontHeight(int style) {
        switch (style & 0x7f) {
            case 0:
                return smallBoldFont.getHeight();
            case 1:
                return mediumBoldFont.getHeight();
            case 2:
                return largeBoldFont.getHeight();
            case 16:
                return smallPlainFont.getHeight();
            default:
                return -1;
        }
    }

    private static void setClipRect(int x, int y, int width, int height) {
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
        applyClip();
    }

    private static void applyClip() {
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private static void fillHorizontalLine(int x1, int y, int x2) {
        if (x2 < x1) {
            int swap = x1;
            x1 = x2;
            x2 = swap;
        }
        // Width is x2 - x1, so the pixel at x2 itself is not filled and equal ends draw nothing.
        graphics.fillRect(x1, y, x2 - x1, 1);
    }

    private static void fillVerticalLine(int x, int y1, int y2) {
        if (y2 < y1) {
            int swap = y1;
            y1 = y2;
            y2 = swap;
        }
        graphics.fillRect(x, y1, 1, y2 - y1);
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
        frameDelta = 0;
        playTime = 0;
        timingFlag = false;
        // Starts the smoothed clock at the current real time so the first update does not see a
        // large delta.
        gameTime = (int) System.currentTimeMillis() - startTime;
        for (int i = 0; i < 4; i++) {
            tickHistory[i] = 0;
        }
        blinkOn = true;
        blinkTimer = 0;
    }

    // Smooths the game clock towards real time using the average of the last frame times.
    private static void updateTimer() {
        frameCount++;
        previousTime = gameTime;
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
        // frameDelta briefly holds the old clock so the real step can be taken after smoothing.
        frameDelta = gameTime;
        // Advances by the average frame time first, then closes a quarter of the remaining gap to
        // real time, so the clock drifts towards real time without jumping.
        gameTime += averageDelta;
        gameTime += currentTime - gameTime >> 2;
        frameDelta = gameTime - frameDelta;
        // A jump of more than a second either way, such as a paused or reset system clock, is
        // replaced by a nominal 10 ms step so game logic never leaps.
        if (rawDelta < -1000 || rawDelta > 1000) {
            frameDelta = 10;
        }
        // Smoothing can overshoot real time; the step is clamped so the game never runs backwards.
        if (frameDelta < 0) {
            frameDelta = 0;
        }
        if (inGame) {
            playTime += frameDelta;
        }
        // Toggles the blink flag roughly every 300 ms of smoothed game time.
        if (gameTime - blinkTimer > 300) {
            blinkOn = !blinkOn;
            blinkTimer = gameTime;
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
        dirty = true;
    }

    private static void updateLoadProgress(int step, int amount) {
        if (!showLoadProgress) {
            return;
        }
        updateTimer();
        // Redraws the progress at most once every 200 ms of game time so loading is not slowed by
        // painting.
        if (gameTime - lastProgressTime > 200) {
            lastProgressTime = gameTime;
            drawProgress();
        }
        dirty = true;
    }

    public final void hideNotify()
    {
        // If an auto-fire press is pending, it is sent before the screen is hidden.
        if (autoFire && !autoFireDone)
        {
            instance.keyPressed(indexTable[14] - 50);
        }
        dirty = true;
        stopSounds();
        if (inGame) {
            pauseGame();
        }
        hidden = true;
    }

    public final void showNotify()
    {
        // Keys held while hidden would otherwise stay marked as down after the screen returns.
        clearKeys();
        dirty = true;
        justShown = true;
        if (autoFire && !autoFireDone)
        {
            instance.keyPressed(indexTable[14] - 50);
        }
        hidden = false;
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
        if (resourceStream != null) {
            try {
                resourceStream.close();
            } catch (Exception e) {
            }
            resourceStream = null;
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

            resourceStream = stream;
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
            bytes = resourceStream.read(buffer, offset, len);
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
        // indexTable from offset 33 holds the first string index of each set; set n covers
        // indexTable[33 + n] up to indexTable[34 + n].
        for (int i = indexTable[set + 33]; i < indexTable[33 + (set + 1)]; i++) {
            stringTable[i] = null;
        }
    }

    private static void loadStrings(int set) {
        // A set counts as loaded when its first entry is non-null, so a set is read from the "l"
        // resource only once.
        if (stringTable[indexTable[set + 33]] != null) {
            return;
        }
        try {
            openStream("l", stringOffsets[set]);
            for (int i = indexTable[set + 33]; i
                    < indexTable[33 + (set + 1)]; i++) {
                stringTable[i] = resourceStream.readUTF();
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
        keyEventCount = 0;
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
        keyActivity = true;

        // The queue holds 20 entries; on overflow all pending events and held keys are cleared
        // rather than losing only the oldest.
        if (keyEventCount >= 19) {
            clearKeys();
        }
        i += 50;
        keyCodes[keyEventCount] = i;
        keyPressFlags[keyEventCount] = true;
        keyEventCount++;
    }

    public final void keyReleased(int i)
    {
        if ((i + 50 >= 110) | (i < -50))
        {
            return;
        }
        keyActivity = true;

        if (keyEventCount >= 19) {
            clearKeys();
        }
        i += 50;
        keyCodes[keyEventCount] = i;
        keyPressFlags[keyEventCount] = false;
        keyEventCount++;
    }

    /**
     * Replays queued presses and releases in arrival order, then empties the queue.
     */
    private static void processKeys() {
        for (int i = 0; i < keyEventCount; i++)
        {
            int key = keyCodes[i];

            if (keyPressFlags[i])
            {
                keysDown[key] = true;

                if (textInputActive) {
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
                            if (lastCharKey == charKey && gameTime - lastCharTime < 1000) {
                                // keyCharOffsets[k] to keyCharOffsets[k + 1] is the range of
                                // keyChars for digit k; the index wraps to the first character
                                // after the last.
                                if (++charCycleIndex == keyCharOffsets[charKey + 1] - keyCharOffsets[charKey]) {
                                    charCycleIndex = 0;
                                }
                                if (playerName.length() > 0) {
                                    playerName = playerName.substring(0, playerName.length() - 1);
                                }
                                playerName = new StringBuffer().append(playerName).append((char) keyChars[keyCharOffsets[charKey] + charCycleIndex]).toString();

                            } else if (lastCharKey != charKey || gameTime - lastCharTime >= 1000)
                            {
                                charCycleIndex = 0;
                                // At maxNameLength a new character overwrites the last one instead
                                // of growing the name.
                                if (playerName.length() == maxNameLength) {
                                    playerName = playerName.substring(0, playerName.length() - 1);
                                }
                                playerName = new StringBuffer().append(playerName).append((char) keyChars[keyCharOffsets[charKey] + charCycleIndex]).toString();
                            }
                            lastCharTime = gameTime;
                            lastCharKey = charKey;
                        } else if (isKey(key, 262158))
                        {
                            textConfirmed = true;
                        } else if (isKey(key, 131101))
                        {
                            if (playerName.length() > 0)
                            {
                                playerName = playerName.substring(0, playerName.length() - 1);
                                charCycleIndex = 0;
                                blinkOn = true;
                            }
                            lastCharTime = gameTime;
                            lastCharKey = -1;
                        }
                    }
                } else if (!inGame) {
                    handleMenuKey(key);
                } else {
                    int j = key;
                    // The key 43 pauses the game in every state but 14; in state 1 it only sets
                    // backPressed.
                    if (getGameState() != 14 && isKey(j, 43)) {
                        if (getGameState() == 1) {
                            backPressed = true;
                        } else {
                            stopSounds();
                            pauseRequested = true;
                            pauseGame();
                        }
                    } else {
                        // Remembers the pressed key so it can repeat after a 500 ms delay while
                        // held.
                        keyRepeatTime = gameClock + 500;
                        heldKey = j;
                        keyRepeatCount = 0;
                        boolean confirm = isConfirmKey(j);

                        switch (getGameState())
                        {
                            case 1:
                                handleStateKey(j, 1);
                                break;
                            case 3:
                                if (confirm) {
                                    setGameState(5);
                                    break;
                                }
                                handleNavigationKey(j);
                                break;
                            case 5:
                                if (confirm) {
                                    setGameState(6);
                                }
                                break;
                            case 6:
                            {
                                int earliest;
                                // Moves an active hint's time back so it ends sooner once the
                                // player presses a key, without shortening it below the 400 ms
                                // minimum.
                                if (hintTime > 0 && hintTime + 400 < gameClock && (earliest = gameClock - 3000 + 200 + 200) < hintTime) {
                                    hintTime = earliest;
                                }
                                if (isKey(j, 131103)) {
                                    showMenu(true);
                                }
                                else if (isKey(j, 47)) {
                                    moveCursor(-1, 0, true);
                                }
                                else if (isKey(j, 46)) {
                                    moveCursor(1, 0, true);
                                }
                                else if (isKey(j, 49)) {
                                    moveCursor(0, -1, true);
                                }
                                else if (isKey(j, 48)) {
                                    moveCursor(0, 1, true);
                                }
                                else if (isKey(j, 45)) {
                                    selectAtCursor();
                                }
                                else if (isKey(j, 100)) {
                                    useSlot(0, true);
                                }
                                else if (isKey(j, 101)) {
                                    useSlot(1, true);
                                }
                                else if (isKey(j, 107)) {
                                    useSlot(2, true);
                                }
                                else if (isKey(j, 106)) {
                                    useSlot(3, true);
                                }
                                else if (isKey(j, 105)) {
                                    useSlot(4, true);
                                }
                                else if (isKey(j, 99)) {
                                    useSlot(5, true);
                                }
                                else if (isKey(j, 104)) {
                                    moveCursor(1, 0, true);
                                }
                                else if (isKey(j, 102)) {
                                    moveCursor(-1, 0, true);
                                }
                                else if (isKey(j, 103)) {
                                    selectAtCursor();
                                }
                                break;
                            }
                            case 7:
                                if (confirm) {
                                    setGameState(9);
                                }
                                break;
                            case 8:
                                if (confirm) {
                                    nextPage();
                                    break;
                                }
                                handleNavigationKey(j);
                                break;
                            case 9:
                                if (confirm) {
                                    if (getGameMode() == 2) {
                                        setGameState(10);
                                        break;
                                    }
                                    setGameState(14);
                                    break;
                                }
                                handleNavigationKey(j);
                                break;
                            case 10:
                                if (confirm) {
                                    // Every third level, by the value in settings[4], goes to
                                    // state 12 instead of the next page.
                                    if (settings[4] % 10 % 3 == 0) {
                                        setGameState(12);
                                        break;
                                    }
                                    nextPage();
                                    break;
                                }
                                handleNavigationKey(j);
                                break;
                            case 11:
                                if (confirm) {
                                    nextPage();
                                    break;
                                }
                                handleNavigationKey(j);
                                break;
                            case 12:
                                if (confirm) {
                                    if (settings[4] == 60) {
                                        setGameState(20);
                                        break;
                                    }
                                    finishLevel(true);
                                }
                                break;
                            case 14:
                                if (confirm) {
                                    startNextLevel();
                                    break;
                                }
                                handleNavigationKey(j);
                                break;
                            case 18:
                                if (confirm) {
                                    setGameState(1);
                                    break;
                                }
                                handleNavigationKey(j);
                                break;
                            case 20:
                            case 21:
                            case 22:
                                if (confirm) {
                                    // States 20, 21 and 22 step to the following state; 23 then
                                    // returns to 14.
                                    setGameState(getGameState() + 1);
                                    break;
                                }
                                handleNavigationKey(j);
                                break;
                            case 23:
                                if (confirm) {
                                    setGameState(14);
                                    break;
                                }
                                handleNavigationKey(j);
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
                if (!textInputActive && inGame)
                {
                    keyRepeatTime = 0;
                }
            }
        }
        keyEventCount = 0;
    }

    // Values of 65536 and above hold a count in the high half and an offset into indexTable in the low half.
    private static boolean isKey(int key, int mapping)
    {
        // Values below 65536 are a single key code compared directly.
        if (mapping < 65536)
        {
            return key == mapping;
        }
        // Checks each of the listed key codes stored in indexTable.
        for (int i = 0; i < mapping >> 16; i++)
        {
            if (indexTable[(mapping & 0xffff) + i] == key)
            {
                return true;
            }
        }

        return false;
    }

    private void repaintNow() {
        repaintQueued = false;
        // Forces the whole screen to be painted and waits for it with serviceRepaints before
        // returning.
        fullRepaint = true;
        repaint();
        serviceRepaints();
    }
}
