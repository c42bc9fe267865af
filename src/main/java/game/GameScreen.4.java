package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable {
    private static short[][] levelData;
    private static boolean paused = false;
    private static byte[] buffer = new byte[273873];
    private static int[] colorIndex = new int[235];
    private static int frameCounter;
    private static int[] scores;
    private static int frame = 0;
    private static int tick = 0;
    private static Player music;
    private static int volume = 100;
    private static boolean showTitle = false;
    private static int screenWidth;
    private static int screenHeight;
    private static Font font = Font.getFont(0, 0, 8);
    private static int cursor;
    private static int lastKey = -1;
    private static int hoverIndex = -1;
    private static Graphics graphics = null;
    private static int clipX = 0;
    private static int clipY = 0;
    private static int initialWidth = screenWidth;
    private static int cameraY = screenHeight;
    private static int offsetX2;
    private static int tick2;
    private static int accumulated;
    private static int frameDelta2;
    private static int prevTime;
    private static int curTime;
    private static int fpsTimer;
    private static int startTime;
    private static byte[] settings;
    private static byte[] dataBuffer;
    private static short[] config;
    private static int[] offsets;
    private static boolean dirty;
    private static boolean flagB;
    private static byte savedVolume;
    private static boolean dirty2;
    private static int count;
    private static DataInputStream dataIn;
    private static String[] strings = new String[204];
    private static int[] counters = new int[20];
    private static boolean[] flags = new boolean[110];
    private static int delayCounter = 0;
    private static boolean frameDone;
    private static boolean exiting;
    private static ByteArrayOutputStream saveBuffer;
    private static ByteArrayInputStream loadBuffer;
    private static boolean flagC;
    private static boolean inGame;
    private static boolean flagE;
    public static boolean canvasReady;
    private static boolean active;
    private static boolean backgroundDirty;
    private static GameMidlet midlet;
    public static Thread gameThread;
    private static GameScreen instance;
    private static int lastCursor;
    private static Object lock = new Object();
    private static boolean flagH;
    private static boolean flagI;
    private static boolean autoFire;
    private static boolean autoFireDone;
    private static boolean canSkip;
    private static boolean flagM;
    private static int boardDirty;
    private static String message;
    private static int[] counts = new int[5];
    private static int currentState;
    private static int cellWidth;
    private static int cursorX;
    private static int camera;
    private static int cellCount;
    private static int animFrame;
    private static int animSpeed;
    private static int pendingAction;
    private static int hitCount;
    private static int rowHeight;
    private static int pageIndex;
    private static int lastIndex;
    private static int roundCount;
    private static int lastState;
    private static int layoutHeight;
    private static int anchorX;
    private static int anchorY;
    private static int hintWidth;
    private static int hintHeight;
    private static String hintText;
    private static boolean flagL;
    private static boolean flagP;
    private static byte[] spriteData;
    private static byte[] charTable;
    private static int[] codeMap;
    private static int lastUpdateTime;
    private static byte[] cellNotes;
    private static byte[] cellOwners;
    private static byte[] captureFlags;
    private static byte[] cellFlags;
    private static int[] cardIds;
    private static int cardCount;
    private static byte[] dataG;
    private static byte[] dataH;
    private static int[] angles;
    private static int pageCount2;
    private static int clock;
    private static int pageLimit;
    private static String[] menuLabels;
    private static int msgHead;
    private static int msgTail;
    private static int msgDelay;
    private static byte[] cellFlags2;
    private static boolean boardImageReady;
    private static int bonusCount;
    private static String statusText;
    private static int offsetGX;
    private static int alpha;
    private static int offsetGZ;
    private static int messageOffset;
    private static int[] aiBuffer;
    private static int boardOffsetX;
    private static int boardOffsetY;
    private static int spawnAccumulator;
    private static int[] dirtyRows;
    private static int[] columnIndex;
    private static int[] colorRamp;
    private static byte[] columnOffsets;
    private static int[] effectQueue;
    private static int bestTime;
    private static boolean flagX;
    private static int maxValue;
    private static int currentValue;
    private static byte[] dataK;
    private static int levelBase;
    private static boolean exitRequested;
    private static int frameDelta;
    private static int bufferSize;
    private static int enemyIndex;
    private static int holdUntil;
    private static int holdCount;
    private static byte[] dataL;
    private static int bonusRate;
    private static int dragX;
    private static int dragY;
    private static int dragLimit;
    private static boolean dragging;
    private static boolean flagAd;
    private static int pendingIndex;

    public final void run() {
        screenWidth = getWidth();
        screenHeight = getHeight();
        dirty = false;
        lastIndex = -1;
        // exiting must be true for the wait after refresh() to finish. The paint side is expected
        // to set frameDone, and the loop spins until that happens.
        exiting = true;
        try {
            openStream("i", 0L);
            dataBuffer = new byte[24];
            readStream(0, 24, dataBuffer);
            config = new short[450];
            for (int i = 0; i < 450; i++) {
                config[i] = dataIn.readShort();
            }
            offsets = new int[280];
            for (int i = 0; i < 280; i++) {
                offsets[i] = dataIn.readInt();
            }
            closeStream();
        } catch (IOException e) {
        }
        // Here dirty is still false unless the block above changed it, so this setup runs at most
        // once per run() call. It sets dirty to true before loading images.
        if (!dirty) {
            startTime = (int) System.currentTimeMillis();
            tick2 = 0;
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
            autoFire = true;
            animSpeed = -1;
            canSkip = false;
            flagM = false;
            cellCount = -1;
            pendingAction = -1;
            autoFireDone = false;
            lastUpdateTime = tick2;
            clearFocus();
            dataK = null;
            pageCount2 = 0;
            angles = new int[16];
            codeMap = new int[12];
            int[] src = { 0, 1, 2, 3, 20, 17, 24, 10, 40, 33, 36, 6 };
            for (int k = 0; k < 12; k++)
                codeMap[k] = src[k];
            boardImageReady = false;
            cellFlags2 = null;
            dirtyRows = null;
            aiBuffer = null;
            columnIndex = null;
            colorRamp = null;
            columnOffsets = null;
            captureFlags = null;
            cellFlags = null;
            dataG = null;
            dataH = null;
            effectQueue = null;
            menuLabels = null;
            cardIds = null;
            cellNotes = null;
            cellOwners = null;
            loadStrings(0);
            dirty = true;
            loadImageGroup(0);
            flagB = true;
        }
        flagC = false;
        inGame = false;
        flagE = false;
        active = false;
        backgroundDirty = true;
        flagP = false;
        dirty2 = false;
        canvasReady = false;
        showMenu();
        resetKeys();
        outer:
        while (true) {
            // gameThread set to null is the stop signal from stopGame. It is checked again after
            // each blocking or long step so shutdown is never delayed by a whole frame.
            if (gameThread == null)
                return;
            flagH = false;
            do {
                if (!canvasReady) {
                    updateTimer();
                    processKeys();
                    if (gameThread == null)
                        return;
                    int i5;
                    if (flagP) {
                        backgroundDirty = false;
                        active = true;
                    }
                    else if (inGame) {
                        boolean isRunning = false;
                        if (!exitRequested) {
                            int i6;
                            if (flagAd) {
                                if (pendingIndex >= 0) {
                                    playSound(pendingIndex, 160, 0);
                                }
                                flagAd = false;
                            }
                            frameDelta = frameDelta2;
                            bufferSize += frameDelta;
                            clock += frameDelta;
                            // While a hold is active, holdCount rises once every 200 ms of elapsed
                            // bufferSize. The level is adjusted only while the top undo state is
                            // 1. A holdUntil of 0 disables this.
                            if (holdUntil > 0 && holdUntil < bufferSize) {
                                holdUntil += 200;
                                holdCount++;
                                i6 = enemyIndex;
                                i5 = holdCount;
                                if (peekUndo() == 1)
                                    adjustLevel(i6, i5);
                            }
                            i6 = peekUndo();
                            switch (i6) {
                                case 5:
                                    // State 5 moves to 6 after 3000 ms on the clock. Before that
                                    // it shares state 7's handling, which resets the round until
                                    // 4096 ms and then moves to 9.
                                    if (clock > 3000) {
                                        discardUndo(6);
                                        break;
                                    }
                                    // falls through to the state 7 handling
                                case 7:
                                    if (clock > 4096)
                                        discardUndo(9);
                                    else
                                        resetRound();
                                    break;
                                case 12:
                                    maybeAdvance(false);
                                    break;
                                case 6:
                                    if (!isTimeUp(bufferSize)) {
                                        resetRound();
                                        // The outcome is checked only when no message is delayed
                                        // and the message ring is full. The ring has eight slots
                                        // and head+1 equals tail, so all queued messages must be
                                        // shown before the round can end.
                                        if (msgDelay == 0 && (msgHead + 1) % 8 == msgTail)
                                            switch (getOutcome()) {
                                                case 2:
                                                    discardUndo(7);
                                                    onEvent(12, 0, 0);
                                                    break;
                                                case 1:
                                                    discardUndo(7);
                                                    setMode(11, 1);
                                                    break;
                                            }
                                    }
                                    break;
                                case 10:
                                    setMode(9, 0);
                                    break;
                            }
                            // Simulation runs in fixed 25 ms pages until pageLimit catches up with
                            // the elapsed bufferSize. A long frame therefore runs several pages,
                            // and every step in the switch must be safe to repeat within one
                            // frame.
                            while (pageLimit < bufferSize) {
                                pageLimit += 25;
                                int i9 = pageLimit;
                                int i10;
                                // This switch uses i6, the undo state read before the transition
                                // switch above ran. If that switch called discardUndo or setMode,
                                // this frame still animates the earlier state.
                                switch (i6) {
                                    case 5:
                                    case 6:
                                    case 7:
                                    case 8:
                                    case 9:
                                        i10 = cardCount;
                                        if (bonusRate > 0 && i10 > 0) {
                                            // The bonus builds up in 20.12 fixed point at
                                            // bonusRate percent of cardCount per 25 ms page. Each
                                            // full 4096 spawns one effect and is subtracted, so
                                            // leftover fractions carry into the next page. With 4
                                            // cards at 50 percent, 8192 is added and two effects
                                            // spawn.
                                            spawnAccumulator += (i10 * bonusRate << 12) / 100;
                                            // The test is strictly greater than, so an accumulator
                                            // of exactly 4096 waits one more page before it
                                            // spawns.
                                            while (spawnAccumulator > 4096) {
                                                int i8 = getCardId(nextPositiveRandom() % i10);
                                                int i7 = i9;
                                                i5 = allocEffectSlot();
                                                GameScreen.effectQueue[i5] = 8;
                                                GameScreen.effectQueue[i5 + 1] = i7;
                                                GameScreen.effectQueue[i5 + 2] = 512;
                                                GameScreen.effectQueue[i5 + 3] = i8;
                                                GameScreen.effectQueue[i5 + 5] = 0;
                                                GameScreen.effectQueue[i5 + 6] = 0;
                                                spawnAccumulator -= 4096;
                                            }
                                        }
                                        if (bonusCount < levelBase) {
                                            bonusCount = moveTowards(bonusCount, levelBase, 128, 10);
                                            statusText = ":";
                                            statusText = new StringBuffer()
                                                    .append(":")
                                                    .append(formatNumber(
                                                            bonusCount))
                                                    .toString();
                                        }
                                        updateEffects(i9, 25);
                                        int col = bestTime % 10;
                                        // Cells sit on a 21-pixel grid with odd columns shifted
                                        // down by 10 pixels. For bestTime 23, col is 3, so the
                                        // target is x = 63 + boardOffsetX and y = 2*21 + 10 +
                                        // boardOffsetY = 52 + boardOffsetY.
                                        int targetY = bestTime / 10 * 21 + (col & 1) * 10 + boardOffsetY;
                                        int targetX = col * 21 + boardOffsetX;
                                        int[] ai2 = GameScreen.aiBuffer;
                                        // Shifting by 12 converts pixels to the 20.12 fixed point
                                        // that aiBuffer holds. The distance comparisons and the
                                        // step multiply assume that scale.
                                        int fixedX = targetX << 12;
                                        int fixedY = targetY << 12;
                                        int dx = fixedX - ai2[0];
                                        int dy = fixedY - ai2[1];
                                        int distX = abs(dx);
                                        int distY = abs(dy);
                                        if (distX > 0 || distY > 0) {
                                            int dist = distX > distY ? distX : distY;
                                            int step;
                                            // the step fraction grows as the distance shrinks; from 4096 on it snaps to the target
                                            if ((step = 1024 + ((4096 << 6) / dist << 6)) < 4096) {
                                                ai2[0] += fixedMul(step, dx);
                                                ai2[1] += fixedMul(step, dy);
                                                break;
                                            }
                                        }
                                        ai2[0] = fixedX;
                                        ai2[1] = fixedY;
                                        break;
                                    case 10:
                                    case 11:
                                    case 18:
                                    case 20:
                                    case 22:
                                    case 24:
                                        offsetGX = moveTowards(offsetGX, 4096, 409, 64);
                                        alpha = moveTowards(alpha, 0, 409, 64);
                                        messageOffset = moveTowards(messageOffset, 0, 409, 64);
                                        break;
                                    case 23:
                                    case 21:
                                    case 12:
                                        offsetGX = moveTowards(offsetGX, 0, 409, 64);
                                        alpha = moveTowards(alpha, 4096, 409, 64);
                                        offsetGZ = moveTowards(offsetGZ, 0, 1024, screenWidth << 12 >> 7);
                                        messageOffset = moveTowards(messageOffset, 4096, 409, 64);
                                }
                            }
                            isRunning = true;
                            active = true;
                        }
                        // Leaving the game releases every board resource and resets config 388 and
                        // 432 to 0, mirroring the setup that sets them to 2. The two blocks must
                        // stay in step.
                        if (!isRunning) {
                            if (gameThread == null)
                                return;
                            resetLayout();
                            dataL = null;
                            clearStrings(3);
                            unloadImageGroup(2);
                            releaseSound(1);
                            releaseScreen();
                            clearMessages();
                            releaseOffscreen(235);
                            boardImageReady = false;
                            cellFlags2 = null;
                            dirtyRows = null;
                            aiBuffer = null;
                            columnIndex = null;
                            colorRamp = null;
                            columnOffsets = null;
                            effectQueue = null;
                            captureFlags = null;
                            cellFlags = null;
                            dataG = null;
                            dataH = null;
                            cellOwners = null;
                            cardIds = null;
                            cellNotes = null;
                            config[388] = 0;
                            config[432] = 0;
                            resetTimer();
                            flagC = false;
                            inGame = false;
                            backgroundDirty = true;
                            active = false;
                            showMenu();
                            resetKeys();
                        }
                    }
                    else if (!updateFrame()) {
                        if (gameThread == null)
                            return;
                        active = false;
                        backgroundDirty = true;
                        inGame = true;
                        // flagC marks that game resources are loaded. A second entry only re-lays
                        // out the pending hint instead of rebuilding the board.
                        if (!flagC) {
                            clearStrings(2);
                            message = null;
                            resetTimer();
                            flagC = true;
                            config[388] = 2;
                            config[432] = 2;
                            loadStrings(3);
                            loadImageGroup(2);
                            prepareSound(1);
                            initBoard();
                            initBuffers();
                            effectQueue = new int[56];
                            clearEffects();
                            clearFocus();
                            initMessages();
                            dataL = readBytes(0, 6188, 8, (byte[]) null);
                            exitRequested = false;
                            // settings[4] is raised to at least 1 before the undo stack is seeded.
                            if (settings[4] < 1)
                                settings[4] = 1;
                            holdUntil = 0;
                            bufferSize = 0;
                            // A saved game is restored only when continue was chosen (flagX, set
                            // by button 16) and a save exists and loads. Otherwise the undo stack
                            // starts fresh at state 0.
                            if (!flagX || !hasSave() || !loadState2())
                                pushUndo(0);
                            resetGame();
                        }
                        else if (hintText != null)
                            layoutText(anchorX, anchorY, hintText, hintWidth, hintHeight, false, flagL);
                        resetKeys();
                    }
                    if (gameThread == null)
                        return;
                    if (active) {
                        instance.refresh();
                        // This busy-yields until the paint pass clears frameDone, so updates never
                        // overtake a frame that has not been drawn.
                        do {
                            frameDone = false;
                            try {
                                Thread.yield();
                            }
                            catch (Exception e) {
                            }
                        } while (!exiting || frameDone);
                        active = false;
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
                    // The thread sleeps on lock for up to 10 s only when out of game, flagH is
                    // set, and no cursor activity has occurred for 10 s. An interrupt records the
                    // current time as activity.
                    boolean idle = !inGame & flagH;
                    // Times are truncated to int milliseconds. The comparison stays correct only
                    // while the difference itself does not wrap.
                    boolean waitDue = lastCursor + 10000 < (int) System.currentTimeMillis();
                    if (idle & waitDue) {
                        synchronized (lock) {
                            try {
                                lock.wait(10000L);
                            }
                            catch (Exception e) {
                                lastCursor = (int) System.currentTimeMillis();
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
        saveOptions();
    }

    private static void quitMidlet() {
        GameMidlet app;
        (app = midlet).destroyApp(false);
    }

    private static void restartGame() {
        int i = 1;
        stopAllSounds();
        inGame = false;
        backgroundDirty = true;
        showMenu();
    }

    private static void showMenu() {
        if (autoFire) {
            loadImageGroup(1);
            loadStrings(1);
            settings[0] = 0;
            canActivate(9);
        }
        else {
            flagI = false;
            currentState = -1;
            if (flagC) {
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
                if (!flagM) {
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
                    int i4 = findItemIndex(0, 3);
                    short s = config[347];
                    short s2 = config[290 + (s + 4 + i4)];
                    i4 = findItemIndex(0, s2);
                    int i3 = config[0 + 347];
                    // shift the later entries up to insert 15 at the found position
                    for (int i1 = config[290 + (i3 + 2)] - 1; i1 > i4; i1--)
                        config[290 + (i3 + i1 + 3)] = config[290 + (i3 + i1 + 2)];
                    config[290 + (i3 + i4 + 3)] = (short) 15;
                    // This block sits inside the same !flagM test and always runs there, so the
                    // did record is loaded and flushed once per session.
                    if (!flagM) {
                        if (dataK == null)
                            dataK = loadRecord("did");
                        flushRecords();
                        flagM = true;
                    }
                }
                pushMenu(0);
                if (animSpeed != -1) {
                    pushMenu(animSpeed);
                    animSpeed = -1;
                }
            }
        }
    }

    private static boolean updateFrame() {
        if (autoFire) {
            if (!canSkip && !autoFireDone) {
                dragX = 0;
                dragY = 0;
                dragLimit = screenWidth + lookupCode(1) / 2;
                dragging = false;
                setMode(3, 0);
                canSkip = true;
            }
            active = true;
            return true;
        }
        if (flagI)
            return false;
        // The two loops clamp animFrame into the window [cellWidth - rowHeight + 1, cellWidth].
        // They move one step per pass, which costs time in proportion to the distance.
        while (animFrame > cellWidth)
            animFrame--;
        while (animFrame + rowHeight <= cellWidth)
            animFrame++;
        if (camera == 0) {
            getFontHeight(1024);
        }
        active = true;
        return true;
    }

    private static boolean canActivate(int i) {
        short s;
        // Each button has four config entries starting at 358 + i*4: type, arg, an unused slot,
        // and a string index. Only an arg of 1 triggers the one-time confirm message, and only
        // while none is pending (autoFireDone).
        if (((s = GameScreen.config[358 + ((i << 2) + 1)]) != 1) || (autoFireDone))
            return true;
        autoFireDone = true;
        boardDirty = i;
        if (i == 18) {
            message = strings[23];
        }
        else {
            message = null;
        }
        if (message == null) {
            message = replacePlaceholder(strings[3],
                    strings[GameScreen.config[
                            358 + ((i << 2) + 3)]], 1);
        }
        showMessage(1024,
                message,
                screenWidth - (screenWidth >> 5) - (screenWidth >> 5), screenHeight - 1 - getFontHeight(0) - (86 + (screenHeight >> 6)), false);
        pageIndex = 0;
        return false;
    }

    private static void handleButton(int i, int action) {
        short type = GameScreen.config[358 + (i << 2)];
        short arg = GameScreen.config[358 + ((i << 2) + 1)];

        if ((i == 15) && (action == 1)) {
            checkAppUpdate();
        }

        if ((type == 1) && (action == 1)) {
            pushMenu(arg);
        }
        if ((type == 4) && (action == 1)) {
            // A toggle flips a 0/1 option byte, so any other stored value turns into 1 minus
            // itself.
            settings[arg] = (byte) (1 - settings[arg]);
            saveOptions();

            if (arg == 0) {
                stopAllSounds();
            }
        }
        if (type == 5) {
            if (action == 1) {
                adjustVolume(arg, 100);
            }
            if (action == 2) {
                adjustVolume(arg, 1);
            }
            if (action == 3) {
                adjustVolume(arg, -1);
            }

            if ((arg == 0) && (settings[arg] == 0)) {
                stopAllSounds();
            }

            saveOptions();
        }
        if ((type == 2) && (action == 1) &&
                 (canActivate(i))) {
            int id = i;
            if (i == 10) {
                flagI = true;
            }
            
            if (id == 5)
            {
               quitMidlet();
            }
            
            if (id == 12) {
                popMenu();
            }
            if (id == 13) {
                // Button 13 confirms: it replays the button held in boardDirty with autoFireDone
                // still set, so canActivate lets it through, then clears the pending state.
                handleButton(boardDirty, 1);
                autoFireDone = false;
            }
            if (id == 14) {
                autoFireDone = false;
            }
            if (id == 7) {
                reloadScores();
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
                flagX = flag;
                flagI = true;
            }
            if (id == 11) {
                flagI = true;
                exitRequested = true;
            }
            if (id == 22) {
                // Button 22 adds a tenth of maxValue only while more than a tenth is left. For
                // maxValue 100 and currentValue 85 it refuses.
                if (maxValue - currentValue > maxValue / 10) {
                    currentValue += maxValue / 10;
                    rebuildBoard();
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

                flagI = true;
            }

            if (id == 18) {
                reloadScores();
                deleteRecord("did");

                settings[3] = 0;
                settings[4] = 0;
                settings[5] = 0;

                // Reset clears options 3 to 5 and the five score slots at 10 to 14. Options 0 to 2
                // (sound, volume and the rest) are kept.
                for (int idx = 0; idx < 5; idx++) {
                    settings[10 + idx] = 0;
                }
        
                writeOptionInt(6, 0);
                dataK = null;
                dataK = null;
                saveOptions();
                flushRecords();
                return;
            }
        }
    }
}
