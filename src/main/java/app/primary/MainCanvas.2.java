package app.primary;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class MainCanvas extends GameCanvas implements Runnable
{
    private static int[] pixelBuffer;
    private static int pixelWidth;
    private static int pixelHeight;

    private static byte[] pngEndChunk = "IEND".getBytes();
    private static byte[] pngDataChunk = "IDAT".getBytes();

    private static short[][] palettes;
    private static byte[] inflateBuffer = new byte[4096];
    private static byte[] imageData = new byte[35020];
    private static int imageDataLength;
    private static byte[] imageData2 = new byte[35020];

    private static boolean[] soundLoaded;
    private static Player[] players;
    private static PlayerListener playerListener = new MediaPlayerListener();
    private static int currentSound;
    private static boolean paused2 = false;

    private static int screenWidth;
    private static int screenHeight;

    private static Font smallFont = Font.getFont(64, 1, 8);
    private static Font fontDefault = Font.getFont(64, 1, 0);
    private static Font fontLarge = Font.getFont(64, 1, 16);
    private static Font smallFont2 = Font.getFont(0, 0, 8);
    private static int highlightColor;

    private static int lastKey = -1;
    private static int lastSelected = -1;

    private static Graphics screenGraphics = null;

    private static int cameraX = 0;
    private static int cameraY = 0;

    private static int centerX = screenWidth;
    private static int bottomY = screenHeight;

    private static int scrollOffset;

    private static int tickCount;
    private static int accumulatedTime;
    private static int animationStep;

    private static boolean dirty;
    private static int blinkTime;

    private static boolean aiEnabled;

    private static int currentTime;
    private static int cursorY;
    private static int zoomLevel;

    private static int frameDelta;
    private static int startTime;

    private static int[] rectBuf = new int[4];

    private static byte[] saveData;
    private static byte[] dataB;
    private static short[] dataC;
    private static int[] dataOffsets;

    private static boolean musicOn;

    private static DataInputStream dataStream;

    private static String[] labels = new String[320];

    private static int[] carriedItems = new int[20];
    private static boolean[] buttonDown = new boolean[110];
    private static boolean[] isPressed = new boolean[20];
    private static int keyCount = 0;
    private static boolean keyActivity;

    private static Graphics graphics;

    private static boolean gameRunning;
    public static boolean debugMode;
    private static boolean running;
    private static boolean needRedraw;

    private static MainCanvas instance;

    private static int lastKeyTime;
    private static Object lastLock = new Object();

    private static boolean inIntro;
    private static boolean drawOverlay;

    private static int loadProgress;
    private static int lastTickTime;
    private static int frameIndex;

    private static void loadSound(int id) {
        // The first call allocates the sound tables; paused2 records that this happened and is
        // never cleared.
        if (!paused2) {
            soundLoaded = new boolean[2];
            players = new Player[11];
            currentSound = -1;
            for (int i = 0; i < 2; i++) {
                soundLoaded[i] = false;
            }
            paused2 = true;
        }
        if (soundLoaded[id])
            return;
        short start = dataC[id + 459];
        short count = dataC[id + 457];
        // Entries of a group are read one after another from this position, so their data must lie
        // consecutively in the file.
        openResource("s", dataOffsets[start + 4]);
        for (int i = start; i < start + count; i++) {
            onTick(3, i);
            byte type = dataB[i];
            int size = dataOffsets[i + 16];
            short slot = dataC[i + 461];
            // Playable types whose slot already has a player are skipped; the slot array is
            // indexed per entry, so entries may share a slot.
            if ((type == 1 || type == 4 || type == 3 || type == 9 || type == 16 || type == 15)
                    && players[slot] != null)
                continue;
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
        soundLoaded[id] = true;
    }

    private static void playSound(int id, int times) {
        byte type = dataB[id];
        // Does nothing when the first option byte is 0 or the entry has type 0.
        if (saveData[0] == 0 || type == 0)
            return;
        stopAllSounds();
        short slot = dataC[id + 461];
        if (type == 1 || type == 4 || type == 3 || type == 9 || type == 16 || type == 15) {
            if (currentSound != -1)
                stopSound(currentSound);
            try {
                setVolume(saveData[1], slot);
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
        short slot = dataC[id + 461];
        byte type = dataB[id];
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
        if (!soundLoaded[group])
            return;
        short start = dataC[group + 459];
        short count = dataC[group + 457];
        for (int i = start; i < start + count; i++)
            stopSound(i);
    }

    private static void stopAllSounds() {
        if (!paused2)
            return;
        for (int i = 0; i < 2; i++)
            stopSoundGroup(i);
    }

    private static void drawString(int style, String text, int dx, int dy, int anchor) {
        Graphics g2 = graphics;
        int font = style & 0x7F;
        Graphics g = g2;
        font &= 0x7F;
        // Setting the font is cached by target, frame counter and font number.
        if (screenGraphics != g || lastSelected != scrollOffset
                || lastKey != font) {
            screenGraphics = g;
            lastSelected = scrollOffset;
            lastKey = font;
            g.setFont(getFont(font));
        }
        int color = graphics.getColor();
        graphics.setColor(highlightColor);
        // Bit 0x200 adds a shadow one pixel down-left and bit 0x400 an outline on four sides, both
        // in highlightColor before the text in the current color.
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

    private static int stringWidth2(int style, String text) {
        Font font = getFont(style);
        return font.stringWidth(text);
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
                return smallFont2;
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
                return smallFont2.getHeight();
        }
        return -1;
    }

    private static void setClipRect(int x, int y, int w, int h) {
        cameraX = x; cameraY = y; centerX = w; bottomY = h;
        graphics.setClip(cameraX, cameraY, centerX, bottomY);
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
        int dx1, dx2, dx3;
        int h0, h1, h2, a, b;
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
        h0 = y1 - y0;
        h1 = y2 - y0;
        h2 = y2 - y1;
        dx1 = dx2 = dx3 = 0;
        // Slopes are x steps per row in 8.8 fixed point, e.g. x 0 to 10 over 4 rows gives 640, or
        // 2.5 pixels a row; a zero-height edge keeps slope 0 instead of dividing by zero.
        if (h0 != 0)
            dx1 = ((x1 - x0) << 8) / h0;
        if (h1 != 0)
            dx2 = ((x2 - x0) << 8) / h1;
        if (h2 != 0)
            dx3 = ((x2 - x1) << 8) / h2;
        a = b = 0;
        for (int y = y0; y < y1; y++) {
            fillHorizontalLine(x0 + (a >> 8), y, x0 + (b >> 8));
            a += dx1;
            b += dx2;
        }
        // Only the short edge restarts; b carries on along the long edge x0..x2 from where the
        // upper half stopped.
        a = 0;
        for (int y = y1; y < y2; y++) {
            fillHorizontalLine(x1 + (a >> 8), y, x0 + (b >> 8));
            a += dx3;
            b += dx2;
        }
    }

    private static void resetTimer() {
        scrollOffset = 0;
        zoomLevel = 0;
        animationStep = 0;
        accumulatedTime = 0;
        aiEnabled = false;
        tickCount = (int) System.currentTimeMillis() - startTime;
        for (int i = 0; i < 4; i++)
            rectBuf[i] = 0;
        dirty = true;
        blinkTime = 0;
    }

    // Advances the game clock, smoothing the step over the last four frame times.
    private static void updateTimer() {
        // Counts frames; drawString uses this to reset the font at least once per frame.
        scrollOffset++;
        cursorY = tickCount;
        currentTime = (int) System.currentTimeMillis() - startTime;
        int delta = currentTime - cursorY;
        // rectBuf keeps the last four clock readings, oldest first.
        for (int i = 0; i < 3; i++)
            rectBuf[i] = rectBuf[i + 1];
        rectBuf[3] = currentTime;
        if (zoomLevel < 4)
            zoomLevel++;
        // Averages over the readings held so far, e.g. 100, 133, 166, 200 with zoomLevel 4 gives
        // (200 - 100) / 3 = 33 ms.
        if (zoomLevel > 1)
            frameDelta = (currentTime - rectBuf[4 - zoomLevel]) / (zoomLevel - 1);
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
        if (gameRunning)
            accumulatedTime += animationStep;
        // Toggles dirty every 300 ms of smoothed time.
        if (tickCount - blinkTime > 300) {
            dirty = !dirty;
            blinkTime = tickCount;
        }
    }

    private static void saveOptions() {
        writeRecord("ropt", saveData);
    }

    public final void sizeChanged(int newWidth, int newHeight) {
        screenWidth = newWidth;
        screenHeight = newHeight;
        needRedraw = true;
    }

    private static void onTick(int method, int arg) {
        if (!musicOn)
            return;
        updateTimer();
        // Syncs when more than 400 ms have passed or the clock has gone backward.
        if (lastTickTime > tickCount || tickCount - lastTickTime > 400) {
            frameIndex++;
            syncFrame();
            lastTickTime = tickCount;
        }
        needRedraw = true;
    }

    public final void hideNotify() {
        if (inIntro && !drawOverlay) {
            // Subtracting 50 undoes the shift in keyPressed, so dataC[18] itself is queued.
            instance.keyPressed(dataC[18] - 50);
        }
        needRedraw = true;
        stopAllSounds();
        if (gameRunning)
            resetToTitle();
        debugMode = true;
    }

    public final void showNotify() {
        resetKeys();
        needRedraw = true;
        running = true;
        if (inIntro && !drawOverlay) {
            instance.keyPressed(dataC[18] - 50);
        }
        debugMode = false;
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
        if (dataStream != null) {
            try {
                dataStream.close();
            } catch (Exception e) {
            }
            dataStream = null;
        }
    }

    private static void openResource(String type, long offset) {
        try {
            // onTick(4) runs before any file is opened, so the clock keeps moving during loading.
            onTick(4, (int) offset);
            closeResource();
            DataInputStream in = new DataInputStream(instance.getClass()
                    .getResourceAsStream("/a/" + type));
            long skipped;
            // skip may return fewer bytes than asked, so it is repeated until the offset is
            // reached.
            for (; offset > 0L; offset -= skipped)
                skipped = in.skip(offset);
            // If opening fails, closeResource has already cleared dataStream, so it stays null.
            dataStream = in;
        } catch (Exception e) {
        }
    }

    private static void readFully(int skip, int len, byte[] buf) {
        try {
            int n;
            for (; len > 0; len -= n) {
                // read may return fewer bytes than requested; the loop continues until len bytes
                // are stored.
                n = dataStream.read(buf, skip, len);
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
                result[i] = dataStream.readShort();
            closeResource();
        } catch (Exception e) {
        }
        return result;
    }

    private static void clearStrings(int id) {
        for (int i = dataC[id + 36]; i < dataC[36 + (id + 1)]; i++)
            labels[i] = null;
    }

    private static void loadStrings(int id) {
        // A set first label means the whole range from dataC[id + 36] up to dataC[id + 37] is
        // already loaded.
        if (labels[dataC[id + 36]] != null)
            return;
        try {
            openResource("l", dataOffsets[id]);
            for (int i = dataC[id + 36]; i < dataC[36 + (id + 1)]; i++)
                labels[i] = dataStream.readUTF();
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
        synchronized (lastLock) {
            // Waiting threads are woken on every key, including codes that the range check below
            // then drops.
            lastLock.notifyAll();
        }
        // Keeps keyCode + 50 within 0..109, the range of buttonDown.
        if ((keyCode + 50) >= 110 | keyCode < -50)
            return;
        keyActivity = true;
        // Clears the queue before it fills, so keyCount stays below 19 and indexes 0..18.
        if (keyCount >= 19)
            resetKeys();
        carriedItems[keyCount] = keyCode + 50;
        isPressed[keyCount] = true;
        keyCount++;
    }

    public final void keyReleased(int keyCode) {
        if ((keyCode + 50) >= 110 | keyCode < -50)
            return;
        keyActivity = true;
        if (keyCount >= 19)
            resetKeys();
        carriedItems[keyCount] = keyCode + 50;
        isPressed[keyCount] = false;
        keyCount++;
    }

}
