import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

// Game canvas: the main loop with input handling, board and piece updates, scoring and effects,
// and the loading and unloading of levels.
public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    private static short[][] grid;

    private static boolean ready = false;

    private static byte[] assetBytes = new byte[236022];

    private static int[] frameTypes = new int[219];

    private static int[] values;

    private static int frameCounter = 0;

    private static byte[] saveBuffer;

    private static Player currentPlayer;

    private static int delay = 100;

    private static Object[] itemSlots;

    private static Font smallFont = Font.getFont(0, 0, 8);

    private static int textOffset;

    private static int selection = -1;

    private static int highlight = -1;

    private static Graphics screenGraphics = null;

    private static int clipX;

    private static int clipY;

    private static int clipW;

    private static int currentTime;

    private static int gameTime;

    private static int frameDelta;

    private static boolean cursorMoved;

    private static int cursorMoveTime;

    private static int lastTick;

    private static int tickRemainder;

    private static int timeStep;

    private static int startTime;

    private static int[] cursorPos = new int[4];

    private static byte[] saveData;

    private static byte[] glyphData;

    private static short[] charTable;

    private static int[] blockOffsets;

    private static boolean initialized;

    private static boolean fastMode;

    private static byte defaultVolume;

    private static boolean redrawAll;

    private static DataInputStream resourceStream;

    private static int[] keyQueue = new int[20];

    private static boolean[] keyDown = new boolean[175];

    private static boolean[] keyQueuePressed = new boolean[20];

    private static int keyQueueLength = 0;

    private static boolean repaintRequested;

    private static boolean paintAllowed;

    private static DataInputStream dataIn;

    private static boolean gameLoaded;

    private static boolean inGame;

    private static boolean overlayShown;

    public static boolean isHidden;

    private static boolean needsRepaint;

    public static Thread gameThread;

    private static GameScreen instance;

    private static int lastWaitTime;

    private static Object keyLock = new Object();

    private static boolean sleepAllowed;

    private static boolean startRequested;

    private static boolean fadeOut;

    private static boolean listMode;

    private static boolean titleReady;

    private static boolean confirmPending;

    private static String statusText;

    private static int[] menuStack = new int[5];

    private static int[] menuItems = new int[20];

    private static int menuDepth;

    private static int selectedItem;

    private static int itemCount;

    private static int menuType;

    private static int lastSelection;

    private static int firstVisible;

    private static int pendingMenu;

    private static int pendingItem;

    private static int visibleCount;

    private static int pendingAction;

    private static int listIndex;

    private static int currentTrack;

    private static String[] labels;

    private static int scrollPosition;

    private static int scrollBase;

    private static int slideDuration;

    private static int slideStart;

    private static int slideDistance;

    private static int scrollVelocity;

    private static int scrollAccumulator;

    private static int scrollMode;

    private static int scrollLimit;

    private static int savedScrollMode;

    private static String text;

    private static short[] pageOffsets = new short[210];

    private static short[] markers = new short[210];

    private static int pageCount;

    private static int textX;

    private static int creditLines;

    private static int listSize;

    private static int textY;

    private static int textWidth;

    private static int textHeight;

    private static String bannerText;

    private static boolean textWrap;

    private static int layoutX;

    private static int layoutY;

    private static int layoutWidth;

    private static int layoutHeight;

    private static int layoutAnchorX;

    private static int layoutAnchorY;

    private static int boxX;

    private static int boxY;

    private static int boxWidth;

    private static int boxHeight;

    private static int anchorX;

    private static int anchorY;

    private static int pageIndex;

    private static boolean leaveGame;

    private static int hintIndex;

    private static boolean backPressed;

    private static boolean gameEnded;

    private static int selectedLevel;

    private static int levelPage;

    private static int columnIndex;

    private static int menuScroll;

    private static int unlockedCount;

    private static int repeatKey;

    private static int repeatTime;

    private static int optionValue;

    private static boolean fromLevelList;

    private static int[] particles;

    private static int particleCount;

    private static int lastSmokeTime;

    private static int comboSlot;

    private static int comboType;

    private static boolean busy;

    private static int[] comboQueue;

    private static int comboCount;

    private static int itemsReleased;

    private static int itemTimer;

    private static int blendFactor;

    private static int fadeDuration;

    private static int fadeToA;

    private static int fadeToB;

    private static int fadeFromA;

    private static int fadeFromB;

    private static int fadeMode;

    private static int bonusTime;

    private static int bonusSmokeTimer;

    private static int bonusSprite;

    private static int bonusIndex;

    private static int bonusY;

    private static short[] sineTable;

    private static int[] backgroundItems;

    private static int[] scorePopups;

    private static int popupCount;

    private static int activeBonus;

    private static int feverTime;

    private static boolean feverActive;

    private static boolean boardCollapsing;

    private static int targetMaxHealth;

    private static int pendingDamage;

    private static int bonusScore;

    private static int cellsRemaining;

    private static int roundScore;

    private static int levelScore;

    private static int pendingScore;

    private static int level;

    private static int[] cells;

    private static int[] cellTimers;

    private static int[] cellShifts;

    private static boolean[] bonusUnlocked;

    private static int[] nextPieces;

    private static int[] pieceOffsets;

    private static int[] colorPool;

    private static int pendingBonuses;

    private static int colorCount;

    private static int multiplier;

    private static int pieceCell;

    private static int dropTimer;

    private static int sideOffset;

    private static int pieceOrientation;

    private static int levelGoal;

    private static int gameState;

    private static int drainSparkTimer;

    private static boolean retryChosen;

    private static int dropSpeed;

    private static int baseDropSpeed;

    private static boolean fastDrop;

    private static int lastEffectTime;

    private static boolean endlessMode;

    private static int survivalTime;

    private static int speedLevel;

    private static int[] trailX;

    private static int[] trailY;

    private static int[] trailSize;

    private static int[] trailStep;

    private static int extraRows;

    private static int startLevel;

    private static int bonusSlot;

    private static boolean resumeLevel;

    private static int lastMoveTime;

    private static int chainCount;

    private static int damageProgress;

    private static int drainAmount;

    private static int drainDelay;

    private static boolean targetDefeated;

    private static byte[] levelData;

    private static int damageStartTime;

    private static boolean fullRedraw;

    private static int smokeY;

    private static boolean boardChanged;

    private static boolean chainContinued;

    private static int chainStep;

    private static int scoreAccumulator;

    private static int blinkTimer;

    private static int releaseDelay;

    /**
     * Main loop body: one-time setup, then one frame per pass until gameThread is set to null.
     * Every exit path checks gameThread again after any step that may have blocked or loaded
     * resources.
     */
    public final void run() {
        initialized = false;
        currentTrack = -1;
        paintAllowed = true;
        scrollMode = 0;
        setView(0, 0);
        scrollPosition = 0;
        scrollAccumulator = 0;
        slideStart = 0;
        text = null;
        try {
            // Reads the fixed-size tables from resource "i" in order: 1046 glyph bytes, 730 shorts
            // for charTable, then 226 ints for blockOffsets. The order and counts must match the
            // resource layout exactly.
            openResource("i", 0L);
            glyphData = new byte[1046];
            readFully(0, 1046, glyphData);
            charTable = new short[730];
            for (int index = 0; index < 730; index++)
                charTable[index] = resourceStream.readShort();

            blockOffsets = new int[226];
            for (int index = 0; index < 226; index++)
                blockOffsets[index] = resourceStream.readInt();

            // An IOException skips closeResource and leaves later tables unfilled; the loop still
            // continues with whatever was read.
            closeResource();
        } catch (IOException ioexception) {
        }
        // The initialized flag is cleared at the top of run and set only at the end of this block,
        // so the block runs on every entry to run.
        if (!initialized) {
            startTime = (int) System.currentTimeMillis();
            currentTime = 0;
            lastTick = 0;
            tickRemainder = 0;
            resetTiming();
            // A missing record, or one whose length is not 37, is replaced by zeros with bytes 0
            // and 1 preset. The 37-byte layout is indexed directly elsewhere (bytes 10, 12..15,
            // 36).
            if ((saveData = readRecord("ropt")) == null ||
                    saveData.length != 37) {
                saveData = new byte[37];
                for (int index = 0; index < 37; index++)
                    saveData[index] = 0;

                saveData[0] = 1;
                saveData[1] = 0;
            }
            // Byte 1 is copied into defaultVolume and then cleared in the buffer, so any later
            // write of saveData stores 0 there unless it is restored.
            saveData[0] = 0;
            defaultVolume = saveData[1];
            saveData[1] = 0;
            fadeOut = true;
            pendingMenu = -1;
            titleReady = false;
            confirmPending = false;
            lastSelection = -1;
            pendingItem = -1;
            pendingAction = -1;
            listMode = false;
            titleTime = currentTime;
            // 512-entry sine table (16384 = 1.0) built with the recurrence s(n+1) = 2cos(step) * s(n) - s(n-1)
            short[] asinTable = new short[512];
            // Fixed-point seeds scaled by 2^30. 1073741824 is 1.0, the next value is cos of one
            // step, and 2147321946 is 2cos(step), all at that scale. Each new term is shifted down
            // by 16 to the 16384 = 1.0 scale.
            long seqX0 = 1073741824L;
            long seqX1 = 1073660973L;
            // Index 128 holds the peak, 16384. The loop fills 130..255, the falling quarter after
            // the peak.
            asinTable[128] = 16384;
            asinTable[129] = 16382;
            // Starts at 2 because entries 128 and 129 are seeded by hand.
            for (int step = 2; step < 128; step++) {
                long seqX2 = (seqX1 * 2147321946L >> 30) - seqX0;
                asinTable[step + 128 & 0x1ff] = (short) (seqX2 >> 16);
                seqX0 = seqX1;
                seqX1 = seqX2;
            }
            // Mirrors the 128..255 quarter, negated, into 256..384.
            for (int step = 127; step >= 0; step--)
                asinTable[384 - step & 0x1ff] = (short) -asinTable[step + 128 & 0x1ff];

            // Fills 385..511 and wraps into 0..127 via & 0x1ff, completing a full 512-step period.
            // The result is a sine over 512 steps, peaking at index 128.
            for (int step = 255; step > 0; step--)
                asinTable[step + 384 & 0x1ff] = (short) -asinTable[step + 128 & 0x1ff];

            sineTable = asinTable;
            roundScore = 0;
            levelScore = 0;
            level = 0;
            pendingScore = 0;
            gameState = 0;
            lastMoveTime = 0;
            drainSparkTimer = 0;
            resumeLevel = false;
            multiplier = 1;
            extraRows = 0;
            drainDelay = 0;
            bonusSlot = -1;
            lastEffectTime = 0;
            chainContinued = false;
            particleCount = 0;
            dialogOpen = false;
            hintShown = false;
            hintsEnabled = true;
            gameEnded = false;
            resultShown = false;
            loadStrings(0);
            initialized = true;
            loadSpriteGroup(0);
            fastMode = true;
        }
        gameLoaded = false;
        inGame = false;
        overlayShown = false;
        needsRepaint = false;
        redrawAll = false;
        isHidden = false;
        startGame();
        clearKeyLog();
        // A null gameThread is the stop signal. It is polled between phases so that shutdown
        // during a frame exits promptly.
        while (gameThread != null) {
            sleepAllowed = false;
            // While hidden, polls every 100 ms instead of running frames, and returns if stopped
            // meanwhile.
            while (isHidden) {
                try {
                    Thread.sleep(100L);
                } catch (Exception exception) {
                }
                if (gameThread == null)
                    return;
            }
            updateTiming();
            // ===== Process key events =====
            for (int queued = 0; queued < keyQueueLength; queued++) {
                int key = keyQueue[queued];
                if (keyQueuePressed[queued]) {
                    keyDown[key] = true;
                    // Page scrolling gets the first chance at a press. If it consumes the key, the
                    // menu and game handlers do not see it.
                    if (scrollMode != 0) {
                        // This inner check can never be true inside the enclosing scrollMode != 0
                        // branch.
                        if (scrollMode == 0)
                            continue;
                        int pageKey = key;
                        int handled;
                        if ((scrollMode & 1) == 1) {
                            if (containsKeyCode(pageKey, 196633)) {
                                navigatePage(4);
                                handled = 1;
                            } else if (containsKeyCode(pageKey, 196636)) {
                                navigatePage(2);
                                handled = 1;
                            } else {
                                handled = 0;
                            }
                        } else {
                            handled = 0;
                        }
                        if (handled != 0)
                            continue;
                    }
                    if (!inGame) {
                        int menuKey = key;
                        // While a start is pending, menu keys are ignored until the start switch
                        // on the next frame.
                        if (!startRequested) {
                            if (listMode) {
                                if (containsKeyCode(menuKey, 458783))
                                    handleAction(14, 1);
                                if (containsKeyCode(menuKey, 43))
                                    handleAction(15, 1);
                                // Clamps at 0. The prefix decrement already ran, so the index
                                // never stays negative.
                                if (containsKeyCode(menuKey, 196633) && --listIndex < 0)
                                    listIndex = 0;
                                // The upper bound clamps to listSize - 1 once the increment
                                // reaches it.
                                if (containsKeyCode(menuKey, 196636) && ++listIndex >= listSize - 1)
                                    listIndex = listSize - 1;
                            } else if (fadeOut) {
                                // The title screen accepts its confirm key only after titleReady
                                // was set by the menu branch of a previous frame.
                                if (titleReady && containsKeyCode(menuKey, 524328)) {
                                    fadeOut = false;
                                    unloadSpriteGroup(1);
                                    clearStrings(1);
                                    startGame();
                                    clearKeyLog();
                                }
                            } else {
                                switch (menuType) {
                                    case 0:
                                    case 5: {
                                        // For menu types 0 and 5, up and down give step -1 or +1
                                        // and wrap around itemCount.
                                        int step = 0;
                                        if (containsKeyCode(menuKey, 196633))
                                            step = -1;
                                        if (containsKeyCode(menuKey, 196636))
                                            step = 1;
                                        // moves on until an item whose flag is 0
                                        while (step != 0) {
                                            cursorMoved = true;
                                            cursorMoveTime = currentTime;
                                            if ((selectedItem += step) < 0)
                                                selectedItem = itemCount - 1;
                                            if (selectedItem >= itemCount)
                                                selectedItem = 0;
                                            if ((charTable[628 + ((menuItems[selectedItem] << 2) + 2)]) == 0)
                                                step = 0;
                                        }
                                        int item = menuItems[selectedItem];
                                        if (!containsKeyCode(menuKey, 458783) && !containsKeyCode(menuKey, 196656)
                                                && !containsKeyCode(menuKey, 196659))
                                            break;
                                        // Mode 1 is the primary select key, 2 and 3 are two
                                        // alternate keys. The primary wins if several codes match.
                                        int mode = 1;
                                        if (!containsKeyCode(menuKey, 458783)) {
                                            if (containsKeyCode(menuKey, 196656)) {
                                                mode = 2;
                                            } else if (containsKeyCode(menuKey, 196659)) {
                                                mode = 3;
                                            }
                                        }
                                        handleAction(item, mode);
                                        break;
                                    }
                                    case 2: {
                                        /* ---- level-select menu ---- */
                                        int menuValue = menuStack[menuDepth];
                                        int selectKey = menuKey;
                                        switch (menuValue) {
                                            case 9:
                                            case 10:
                                                if (containsKeyCode(selectKey, 458764)) {
                                                    // In submenu 10, a column past the boundary cannot
                                                    // be chosen.
                                                    if (menuValue == 10 &&
                                                            isPastBoundary(columnIndex))
                                                        break;
                                                    if (menuValue == 9) {
                                                        // In submenu 9, only pages below unlockedCount can
                                                        // be opened.
                                                        if (columnIndex + menuScroll >= unlockedCount)
                                                            break;
                                                        levelPage = columnIndex + menuScroll;
                                                        pushMenu(10);
                                                    } else {
                                                        endlessMode = false;
                                                        resumeLevel = false;
                                                        // Level index is page * 10 + row. For example, page
                                                        // 2, row 3 with scroll 1 gives level 24.
                                                        selectedLevel = levelPage * 10 + columnIndex + menuScroll;
                                                        startRequested = true;
                                                    }
                                                }
                                                // Remembers whether back was pressed from the inner
                                                // list, before popping.
                                                if (containsKeyCode(selectKey, 43)) {
                                                    if (menuValue == 10) {
                                                        fromLevelList = true;
                                                    } else {
                                                        fromLevelList = false;
                                                    }
                                                    popMenu();
                                                }
                                                if (containsKeyCode(selectKey, 196611)) {
                                                    // Submenu 9 has 6 entries and submenu 10 has 10.
                                                    int limit = 10;
                                                    if (menuValue == 9)
                                                        limit = 6;
                                                    // The long expression is the number of rows that fit
                                                    // on a 240-pixel screen below the header, using
                                                    // small-font height plus 2 per row. The list scrolls
                                                    // only when the cursor is within two rows of the
                                                    // bottom and more entries remain.
                                                    if (menuScroll + (240 - (6 + smallFontHeight(1024))
                                                            - (12 + smallFontHeight(1024) + (6 + smallFontHeight(1024)) + 2 + 18 + 1) - 2)
                                                            / (smallFontHeight(1024) + 2) < limit && columnIndex >= (240 - (6 + smallFontHeight(1024))
                                                            - (12 + smallFontHeight(1024) + (6 + smallFontHeight(1024)) + 2 + 18 + 1) - 2)
                                                            / (smallFontHeight(1024) + 2) - 2) {
                                                        menuScroll++;
                                                    } else {
                                                        columnIndex++;
                                                    }
                                                }
                                                if (containsKeyCode(selectKey, 196608)) {
                                                    // Moving up scrolls the list while the cursor sits
                                                    // on row 0 or 1 and there is scrolled-off content.
                                                    if (menuScroll > 0 && columnIndex <= 1) {
                                                        menuScroll--;
                                                        break;
                                                    }
                                                    columnIndex--;
                                                }
                                                break;
                                            case 11:
                                            case 12:
                                                if (containsKeyCode(selectKey, 43)) {
                                                    popMenu();
                                                    setTargetRow(0, true);
                                                }
                                                if (containsKeyCode(selectKey, 196617)) {
                                                    // repeatKey marks which direction is held, for
                                                    // auto-repeat. A press while a repeat is already
                                                    // running pushes the next repeat 400 ms out.
                                                    if (repeatKey > 0)
                                                        repeatTime = currentTime + 400;
                                                    optionValue++;
                                                    repeatKey = 1;
                                                }
                                                if (containsKeyCode(selectKey, 196614)) {
                                                    if (repeatKey > 0)
                                                        repeatTime = currentTime + 400;
                                                    optionValue--;
                                                    repeatKey = 3;
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        // Any up or down key in this menu counts as cursor
                                        // movement for the highlight timer. The back-key handling
                                        // below is skipped.
                                        if (!containsKeyCode(menuKey, 196633) && !containsKeyCode(menuKey, 196636))
                                            continue;
                                        cursorMoved = true;
                                        cursorMoveTime = currentTime;
                                        continue;
                                    }
                                    default:
                                        break;
                                }
                                // Back at the root leaves the game screen (action 11) if a game is
                                // loaded, otherwise runs action 5. Deeper in the menus it pops one
                                // level (action 13).
                                if (containsKeyCode(menuKey, 43)) {
                                    if (menuDepth == 0) {
                                        if (gameLoaded) {
                                            handleAction(11, 1);
                                        } else {
                                            handleAction(5, 1);
                                        }
                                    } else {
                                        handleAction(13, 1);
                                    }
                                }
                            }
                        }
                    } else {
                        int gameKey = key;
                        int dialogKey = key;
                        // Dialog keys depend on gameState. States 22 and 27 close only once all
                        // score, bonus and timers are settled. States 19..23 use confirm to start
                        // the bonus sequence.
                        if (dialogOpen) {
                            if (gameState != 22 && gameState != 27) {
                                if (gameState != 23 && (gameState < 19 || gameState > 22)) {
                                    if (containsKeyCode(dialogKey, 458764)) {
                                        dialogPhase = -1;
                                        dialogFade = 0;
                                        // In state 12, confirming sets retryChosen to endlessMode;
                                        // the back key sets it to true when not endless.
                                        if (gameState == 12)
                                            retryChosen = endlessMode;
                                    }
                                    if (gameState == 12 && !endlessMode && containsKeyCode(dialogKey, 43)) {
                                        dialogPhase = -1;
                                        dialogFade = 0;
                                        retryChosen = true;
                                    }
                                } else if (containsKeyCode(dialogKey, 458764)) {
                                    startBonus();
                                }
                            } else if (pendingScore == 0 && activeBonus == -1 && bonusTime == 0) {
                                resetDialog();
                                setState(26);
                            } else if (containsKeyCode(dialogKey, 458764)) {
                                startBonus();
                            }
                        }
                        // During the credits scroll, confirm jumps to the credits fade-out phase.
                        if (creditsPhase >= 3) {
                            if (containsKeyCode(gameKey, 458764))
                                creditsPhase = 4;
                        } else if (containsKeyCode(gameKey, 43) && 12 != gameState) {
                            backPressed = true;
                            // On the final level (60), restart is blocked during the end sequence
                            // (states 18..23 and 27, or while animMode is positive).
                            if (level != 60 || (gameState < 18 || gameState > 23) && gameState != 27 && animMode <= 0)
                                restartLevel();
                        } else if (!dialogOpen && (gameState == 0 || 15 == gameState) && bonusTime == 0) {
                            int moveKey = gameKey;
                            if (11 != gameState) {
                                if (15 == gameState && containsKeyCode(moveKey, 131095)) {
                                    transition(15);
                                } else if (!endlessMode && containsKeyCode(moveKey, 131095)) {
                                    setState(10);
                                } else if (!boardChanged && pieceCell > -1) {
                                    if (containsKeyCode(moveKey, 196614))
                                        moveLeft();
                                    if (containsKeyCode(moveKey, 196617))
                                        moveRight();
                                    if (containsKeyCode(moveKey, 196611))
                                        fastDrop = true;
                                    if (containsKeyCode(moveKey, 196608)) {
                                        reversePlayerDirection();
                                        lastMoveTime = gameTime;
                                    }
                                    if (containsKeyCode(moveKey, 262163)) {
                                        swapLanes();
                                        lastMoveTime = gameTime;
                                    }
                                }
                            }
                        }
                    }
                } else if (keyDown[key]) {
                    keyDown[key] = false;
                }
            }
            // The queue is emptied after handling, so every event is processed exactly once.
            keyQueueLength = 0;
            if (gameThread == null)
                return;
            // Held page keys scroll continuously at 48 units per ms, stopping at the first and
            // last page.
            if (scrollMode != 0 && (scrollMode & 1) != 0) {
                if (isKeyHeld(196633) && !isPageDone() && (pageIndex > 0 || scrollPosition > 0))
                    advanceScroll(-frameDelta * 48);
                if (isKeyHeld(196636) && !isPageDone() && pageIndex < pageCount - 1)
                    advanceScroll(frameDelta * 48);
            }
            if (inGame) {
                // ---- game loop update ----
                int stayInGame;
                if (leaveGame) {
                    stayInGame = 0;
                } else {
                    if (backPressed) {
                        fullRedraw = true;
                        playPendingSound();
                        backPressed = false;
                    }
                    if (multiplierFlyTime > -1) {
                        // The multiplier badge flies for 512 ms. When it lands, two bursts of
                        // sparks fire at its end position.
                        if ((multiplierFlyTime += frameDelta) > 512) {
                            multiplierFlyTime = -1;
                            for (int spark = 0; spark < 6; spark++)
                                spawnBurst(multiplierX + 14, multiplierY - 15, nextRandom() % 4 - 4 << 11, nextRandom() % 4 - 2 << 11, 0, 4000,
                                        600 + (nextRandom() & 0x1ff));
                            for (int spark = 0; spark < 8; spark++)
                                spawnBurst(multiplierX + 14, multiplierY - 15, nextRandom() % 5 - 3 << 11, nextRandom() % 5 - 5 << 11, 0, 4000,
                                        600 + (nextRandom() & 0x1ff));
                        } else {
                            flyX = lerp(multiplierX, 320, multiplierFlyTime, 512);
                            flyY = lerp(0, multiplierY, multiplierFlyTime, 512);
                        }
                    }
                    // Starts the next queued combo flight, at most one per frame, only when
                    // nothing else animates. comboQueue holds three slots of (kind, x, y); kind
                    // 33+ is pending, -1 is free.
                    if (gameState != 28 && comboCount > 0 && activeBonus == -1 && animMode == 0) {
                        for (int slot = 0; slot < 9; slot += 3) {
                            if (comboQueue[slot] > 0) {
                                comboSlot = slot / 3;
                                comboType = comboQueue[slot] - 33;
                                int entry = slot;
                                int pathX = 152;
                                int pathY = 20;
                                // Slot 1 flies to the left of the base point, slot 2 to the right.
                                if (entry / 3 == 1) {
                                    pathX -= 8;
                                    pathY += 13;
                                } else if (entry / 3 == 2) {
                                    pathX += 8;
                                    pathY += 13;
                                }
                                gameState = 25;
                                initPath(comboQueue[entry + 1], comboQueue[entry + 2], pathX, pathY, comboQueue[entry]);
                                break;
                            }
                        }
                    }
                    // A pending bonus starts only when no bonus is showing. It takes the lowest
                    // unlocked index and runs 3000 ms.
                    if (bonusTime == 0 && pendingBonuses > 0) {
                        // If pendingBonuses is positive but no flag is set, bonusSlot keeps its
                        // previous value.
                        for (int bonus = 0; bonus < 19; bonus++) {
                            if (bonusUnlocked[bonus]) {
                                bonusSlot = bonus;
                                bonusUnlocked[bonus] = false;
                                break;
                            }
                        }
                        pendingBonuses--;
                        applyLevelTheme(3);
                        bonusTime = 3000;
                        bonusSprite = 19 + bonusSlot;
                        bonusIndex = bonusSlot;
                        // 491520 is 240 pixels in the << 11 fixed point that bonusY uses, so the
                        // banner starts at the bottom edge.
                        bonusY = 491520;
                        bonusSmokeTimer = 0;
                    } else {
                        if (!dialogOpen && endlessMode && bonusTime < 1 && !boardCollapsing) {
                            survivalTime += frameDelta;
                            unlockAchievement(30, survivalTime);
                            unlockAchievement(31, survivalTime);
                            // Every 15 s of survival raises speedLevel. On levels 4, 8 and 12 a
                            // colour is added; otherwise the drop speed grows by 4.
                            if ((speedLevel + 1) * 15000 < survivalTime) {
                                // Beyond level 12 only the drop speed keeps rising.
                                if (++speedLevel <= 12 && (speedLevel & 3) == 0) {
                                    colorCount++;
                                    for (int color = 0; color < colorCount; color++)
                                        colorPool[color] = color + 1;
                                } else {
                                    baseDropSpeed += 4;
                                }
                            }
                        }
                        // the board falls apart in 20 ms steps
                        if (boardCollapsing) {
                            // Steps of 20 ms keep the fall the same for any frame length. Each
                            // step starts at most one new cell falling, scanning from the bottom.
                            int remaining = frameDelta;
                            while (remaining > 0) {
                                remaining -= 20;
                                for (int cell = 239; cell >= 0; cell--) {
                                    if (cells[cell] != 0) {
                                        if (cellTimers[cell] == 0) {
                                            cellTimers[cell] = 8;
                                            cellShifts[cell] = 8;
                                            // The break limits each 20 ms step to starting one
                                            // cell, so the collapse ripples upward over time.
                                            break;
                                        }
                                        cellShifts[cell] += 160;
                                        cellTimers[cell] += cellShifts[cell] * 20;
                                        // Row height is 13 pixels and cellTimers is in << 12
                                        // units. A cell is dropped once it passes the 240-pixel
                                        // screen bottom.
                                        if (boardY + (cell >> 4) * 13 + (cellTimers[cell] >> 12) + boardScrollY > 240) {
                                            cells[cell] = 0;
                                            cellTimers[cell] = 0;
                                        }
                                    }
                                }
                            }
                        }
                        if (fadeTime > 0) {
                            fadeTime -= frameDelta;
                            if (fadeMode != 2) {
                                // For modes other than 2, blendFactor goes 256 down to 0 over the
                                // first half of the fade and back up to 256 over the second half.
                                // Mode 2 is a one-way ramp from 256 down to 0.
                                if (fadeTime < fadeDuration >> 1) {
                                    blendFactor = -(256 * (fadeTime - (fadeDuration >> 1)) / (fadeDuration >> 1));
                                } else {
                                    blendFactor = 256 * (fadeTime - (fadeDuration >> 1)) / (fadeDuration >> 1);
                                }
                            } else {
                                blendFactor = 256 - 256 * (fadeDuration - fadeTime) / fadeDuration;
                            }
                            int strength = 256;
                            // Mode 3 scales the tint by multiplier, for example 32 + 4 * 28 = 144
                            // of 256 at x4.
                            if (fadeMode == 3)
                                strength = 32 + multiplier * 28;
                            // blends the two colour pairs channel-wise (red and blue together, green apart)
                            blendedColorA = ((fadeFromA & 0xff00ff) * (256 - (strength * (256 - blendFactor) >> 8))
                                    + (fadeToA & 0xff00ff) * (strength * (256 - blendFactor) >> 8) & ~0xff00ff | (fadeFromA & 0xff00)
                                    * (256 - (strength * (256 - blendFactor) >> 8)) + (fadeToA & 0xff00) * (strength * (256 - blendFactor) >> 8) & 0xff0000)
                                    >> 8;
                            blendedColorB = ((fadeFromB & 0xff00ff) * (256 - (strength * (256 - blendFactor) >> 8))
                                    + (fadeToB & 0xff00ff) * (strength * (256 - blendFactor) >> 8) & ~0xff00ff | (fadeFromB & 0xff00)
                                    * (256 - (strength * (256 - blendFactor) >> 8)) + (fadeToB & 0xff00) * (strength * (256 - blendFactor) >> 8) & 0xff0000)
                                    >> 8;
                            // When the fade ends, the next theme is chosen by whichever of bonus,
                            // credits or game-over is active.
                            if (fadeTime < 1) {
                                fadeTime = 0;
                                if (bonusTime > 0)
                                    applyLevelTheme(3);
                            }
                            if (fadeTime < 1) {
                                fadeTime = 0;
                                if (creditsPhase > 0)
                                    applyLevelTheme(4);
                                if (gameState == 12)
                                    applyLevelTheme(5);
                            }
                        }
                        if (chainFadeTime > 0) {
                            // The chain counter shrinks in proportion to the time left over 1024
                            // ms.
                            if ((chainDisplay = (chainFadeTime -= frameDelta) * chainDisplayMax / 1024) < 1)
                                chainDisplay = 0;
                            if (chainFadeTime < 1) {
                                chainFadeTime = 0;
                                chainDisplay = 0;
                            }
                        }
                        // Fever lasts 768 ms before the cooldown.
                        if (feverActive && (feverTime += frameDelta) >= 768)
                            updateCooldown(false);
                        if (blinkTimer > 0 && (blinkTimer -= frameDelta) < 1)
                            blinkTimer = 0;
                        boardUpdate: {
                            if (bonusTime < 1 && !dialogOpen && (gameState == 0 || gameState == 25) && animMode == 0) {
                                // While releaseDelay runs, board logic pauses. When it ends, cells
                                // in 993..1000 lose their 992 offset and become ordinary colours
                                // 1..8.
                                if (releaseDelay != 0) {
                                    if ((releaseDelay -= frameDelta) > 0)
                                        break boardUpdate;
                                    releaseDelay = 0;
                                    for (int cell = 0; cell < 240; cell++) {
                                        if (cells[cell] > 992 && cells[cell] <= 1000)
                                            cells[cell] -= 992;
                                    }
                                    boardChanged = true;
                                }
                                if (!boardChanged && pieceCell > -1) {
                                    // Held keys repeat the side move only after the previous slide
                                    // animation has finished.
                                    if (sideOffset == 0) {
                                        if (isKeyHeld(196614)) {
                                            moveLeft();
                                        } else if (isKeyHeld(196617)) {
                                            moveRight();
                                        }
                                    }
                                    if (isKeyHeld(196611))
                                        fastDrop = true;
                                    // Held rotate and swap repeat at most every 150 ms.
                                    if (isKeyHeld(196608) && gameTime > lastMoveTime + 150) {
                                        reversePlayerDirection();
                                        lastMoveTime = gameTime;
                                    }
                                    if (isKeyHeld(262163) && gameTime > lastMoveTime + 150) {
                                        swapLanes();
                                        lastMoveTime = gameTime;
                                    }
                                }
                                if (pieceCell != -1) {
                                    if (fastDrop)
                                        dropSpeed += frameDelta << 1;
                                    for (int part = 0; part < 6; part++) {
                                        if (pieceOffsets[part] < 0) {
                                            pieceOffsets[part] += frameDelta;
                                            if (pieceOffsets[part] >= 0)
                                                pieceOffsets[part] = 0;
                                        } else if (pieceOffsets[part] > 0) {
                                            pieceOffsets[part] -= frameDelta;
                                            if (pieceOffsets[part] <= 0)
                                                pieceOffsets[part] = 0;
                                        }
                                    }
                                    if (sideOffset > 0) {
                                        // sideOffset is the visual slide in units where 32000 is
                                        // one cell. It decays at 384 per ms.
                                        if ((sideOffset -= frameDelta * 384) < 0)
                                            sideOffset = 0;
                                    } else if (sideOffset < 0 && (sideOffset += frameDelta * 384) > 0) {
                                        sideOffset = 0;
                                    }
                                    int divisor;
                                    // The divisor is at least 1. For frames up to 83 ms it is 1
                                    // and the timer falls by frameDelta * dropSpeed; longer frames
                                    // divide the rate.
                                    if ((divisor = frameDelta * 384 / 32000) < 1)
                                        divisor = 1;
                                    dropTimer -= frameDelta * dropSpeed / divisor;
                                    // Each 32000 units of dropTimer is one row step of 16 cells. A
                                    // long frame may move several rows.
                                    while (dropTimer <= 0) {
                                        dropTimer += 32000;
                                        if (isBlocked(pieceCell += 16)) {
                                            // Cells below are staggered, so a blocked piece first
                                            // slides diagonally left, then right. This does not
                                            // happen in fast drop.
                                            if (!fastDrop && !isBlocked(pieceCell - 1)) {
                                                sideOffset += 32000;
                                                pieceCell--;
                                                continue;
                                            }
                                            if (!fastDrop && !isBlocked(pieceCell + 1)) {
                                                sideOffset -= 32000;
                                                pieceCell++;
                                                continue;
                                            }
                                            // the piece lands: its three parts go onto the board
                                            pieceCell -= 16;
                                            cells[pieceCell] = nextPieces[0];
                                            cellShifts[pieceCell] = sideOffset * 112 / 32000;
                                            cellTimers[pieceCell] = 0;
                                            cellShifts[pieceCell + pieceOrientation * 15] = sideOffset * 112 / 32000;
                                            cellTimers[pieceCell + pieceOrientation * 15] = 0;
                                            cellShifts[pieceCell + pieceOrientation * 17] = sideOffset * 112 / 32000;
                                            cellTimers[pieceCell + pieceOrientation * 17] = 0;
                                            if (pieceOrientation == -1) {
                                                // When the piece is flipped, the order of the side
                                                // colours is swapped so they keep their screen
                                                // positions.
                                                cells[pieceCell + pieceOrientation * 15] = nextPieces[2];
                                                cells[pieceCell + pieceOrientation * 17] = nextPieces[1];
                                            } else {
                                                cells[pieceCell + pieceOrientation * 15] = nextPieces[1];
                                                cells[pieceCell + pieceOrientation * 17] = nextPieces[2];
                                            }
                                            // lastPieceCell's column later decides which side
                                            // loose cells fall to first.
                                            lastPieceCell = pieceCell;
                                            pieceCell = -1;
                                            boardChanged = true;
                                            break;
                                        }
                                    }
                                }
                                if (boardChanged) {
                                    boardChanged = false;
                                    int cleared = 0;
                                    int sumX = 0;
                                    int sumY = 0;
                                    int popping = 0;
                                    // If any cell is still popping (negative timer), settling and
                                    // falling wait until all pops finish.
                                    for (int cell = 239; cell >= 0; cell--) {
                                        if (cellTimers[cell] < 0) {
                                            popping = 1;
                                            break;
                                        }
                                    }
                                    for (int cell = 239; cell >= 0; cell--) {
                                        // Covers colours 1..24, popping cells (negative) and
                                        // specials 33..39.
                                        if (cells[cell] > 0 && cells[cell] < 25 || cells[cell] < 0 || cells[cell] >= 33 && cells[cell] <= 39) {
                                            if (cellTimers[cell] > 0 && popping == 0) {
                                                cellTimers[cell] -= frameDelta;
                                                boardChanged = true;
                                                if (cellTimers[cell] < 0) {
                                                    cellTimers[cell] = 0;
                                                    // Goal cell 39 reaching the bottom rows (224+)
                                                    // bursts sparks when its settle timer ends.
                                                    if (cells[cell] == 39 && cell >= 224) {
                                                        for (int spark = 0; spark < 13; spark++) {
                                                            spawnBurst(columnToX(cell), rowToY(cell), nextRandom() % 5 - 2 << 11,
                                                                    nextRandom() % 5 - 6 << 11, 0, 4000,
                                                                    800 + (nextRandom() & 0x1ff));
                                                        }
                                                    }
                                                }
                                            } else if (cellTimers[cell] < 0) {
                                                cellTimers[cell] += frameDelta;
                                                boardChanged = true;
                                                if (cells[cell] <= -20000)
                                                    spawnJitteredPuff(columnToX(cell), rowToY(cell), nextRandom() % 5 - 2 << 9, nextRandom() % 5 - 3 << 10,
                                                            300 + nextRandom() % 100);
                                                // A pop finishes when its timer reaches 0. Specials
                                                // 34..36 fire early at -200 ms.
                                                if (cellTimers[cell] >= 0 || cells[cell] > 33 && cells[cell] < 37 && cellTimers[cell] >= -200) {
                                                    cleared++;
                                                    // Each clear adds its on-screen centre. Columns are
                                                    // 8 pixels apart, rows 13.
                                                    sumX += boardX + ((cell & 0xf) << 3) + 8;
                                                    sumY += boardY + (cell >> 4) * 13 + boardScrollY + 8;
                                                    int removeCell = 1;
                                                    // Special 36 stays on the board so its own long pop
                                                    // (-20036 marker) can play out.
                                                    if (cells[cell] == 36)
                                                        removeCell = 0;
                                                    if (cells[cell] >= 33 && cells[cell] < 37) {
                                                        int center = cell;
                                                        int kind = cells[cell];
                                                        specialTriggered = true;
                                                        int hits = 0;
                                                        int goalCell = 0;
                                                        // Before a blast, the goal cell is found so it can
                                                        // be restored afterwards; blasts must not remove it.
                                                        if (levelGoal == 2) {
                                                            for (int search = 0; search < 240; search++) {
                                                                if (cells[search] == 39) {
                                                                    goalCell = search;
                                                                    break;
                                                                }
                                                            }
                                                        }
                                                        switch (kind) {
                                                            case 34:
                                                                // clears a diamond-shaped area around the cell
                                                                for (int row = -2; row < 3; row++) {
                                                                    // Columns span ±(4 - |row|): 9, 11 or 13 wide...
                                                                    // actually widths 5, 7, 9, 7, 5 for rows -2..2. Each
                                                                    // target is kept within its own row.
                                                                    for (int col = abs(row) - 4; col <= -(abs(row) - 4); col++) {
                                                                        int target = center + col + row * 16;
                                                                        int rowStart = (center + row * 16) / 16 << 4;
                                                                        if (target >= rowStart && target < rowStart + 16 && target < 240
                                                                                && hasMatchingParity(target) && cells[target] != 100
                                                                                && (cells[target] < 33 || cells[target] >= 37)) {
                                                                            int far = 1;
                                                                            // The inner core pops 80 ms sooner than the rim.
                                                                            if (abs(row) < 2 && abs(col) < 3)
                                                                                far = 0;
                                                                            if (cells[target] != 0)
                                                                                hits++;
                                                                            if (cells[target] < 0)
                                                                                cells[target] = 0;
                                                                            // The value -(colour) - 10000 marks a cell as
                                                                            // blast-popped while keeping its colour.
                                                                            cells[target] = -abs(cells[target]) - 10000;
                                                                            cellTimers[target] = -400 - far * 80;
                                                                        }
                                                                    }
                                                                }
                                                                break;
                                                            case 35: {
                                                                // clears a vertical strip through the cell
                                                                int beamX;
                                                                drawFrame(beamX = boardX + ((center & 0xf) << 4) / 2 + 8,
                                                                        boardY + (center >> 4) * 13 + 8, beamX, 240, 146, 83);
                                                                drawFrame(beamX, boardY + (center >> 4) * 13 + 8, beamX, 0, 146, 83);
                                                                int firstCol = -1;
                                                                // The three-column strip is narrowed at the board
                                                                // edges.
                                                                if ((center & 0xf) - 1 < 0)
                                                                    firstCol = 0;
                                                                int lastCol = 1;
                                                                if ((center & 0xf) + 1 > 15)
                                                                    lastCol = 0;
                                                                int downDistance = 0;
                                                                for (int target = center; target < 240; target += 16) {
                                                                    downDistance++;
                                                                    for (int col = firstCol; col <= lastCol; col++) {
                                                                        if (hasMatchingParity(target + col) && cells[target + col] != 100
                                                                                && (cells[target + col] < 33
                                                                                || cells[target + col] >= 37)) {
                                                                            if (cells[target + col] != 0)
                                                                                hits++;
                                                                            if (cells[target + col] < 0)
                                                                                cells[target + col] = 0;
                                                                            cells[target + col] = -abs(cells[target + col]) - 10000;
                                                                            cellTimers[target + col] = -400 - downDistance * 40;
                                                                        }
                                                                    }
                                                                }
                                                                int upDistance = 0;
                                                                // The upward sweep stops above the top two rows
                                                                // (cell 32) and does not exclude specials.
                                                                for (int target = center; target > 32; target -= 16) {
                                                                    upDistance++;
                                                                    for (int col = firstCol; col <= lastCol; col++) {
                                                                        if (hasMatchingParity(target + col) && cells[target + col] != 100) {
                                                                            if (cells[target + col] != 0)
                                                                                hits++;
                                                                            if (cells[target + col] < 0)
                                                                                cells[target + col] = 0;
                                                                            cells[target + col] = -abs(cells[target + col]) - 10000;
                                                                            cellTimers[target + col] = -400 - upDistance * 40;
                                                                        }
                                                                    }
                                                                }
                                                                break;
                                                            }
                                                            case 36: {
                                                                // clears every cell of the queued colours
                                                                int usedColors = 0;
                                                                // The colour clear processes up to 8 queued colours,
                                                                // popping in queue order. Matching uses (value - 1)
                                                                // % 8, so the three tiers of a colour are treated
                                                                // alike.
                                                                cells[center] = -20036;
                                                                cellTimers[center] = -1400;
                                                                for (; usedColors < 8 && (specialColor = specialQueue[0]) != 0; usedColors++) {
                                                                    for (int slot = 0; slot < 7; slot++)
                                                                        specialQueue[slot] = specialQueue[slot + 1];
                                                                    for (int target = 0; target < 240; target++) {
                                                                        if (abs(cells[target]) > 0 && abs(cells[target]) < 33
                                                                                && (abs(cells[target]) - 1) % 8 == specialColor - 1) {
                                                                            hits++;
                                                                            cells[target] = -abs(cells[target]) - 20000;
                                                                            cellTimers[target] = -1400;
                                                                        }
                                                                    }
                                                                }
                                                                break;
                                                            }
                                                            default:
                                                                break;
                                                        }
                                                        // Puts back the goal cell in case a blast overwrote
                                                        // it.
                                                        if (levelGoal == 2) {
                                                            cells[goalCell] = 39;
                                                            cellTimers[goalCell] = 0;
                                                        }
                                                        if (hits != 0) {
                                                            // The multiplied sums are not balanced by the added
                                                            // hits, so the centre computed below moves away from
                                                            // the true average.
                                                            sumX *= hits;
                                                            sumY *= hits;
                                                            cleared += hits;
                                                        }
                                                    }
                                                    // A cell cleared by a blast (<= -10000) was already
                                                    // counted as a hit, so it is taken back out here.
                                                    if (cells[cell] <= -10000) {
                                                        cleared--;
                                                        sumX -= boardX + ((cell & 0xf) << 3) + 8;
                                                        sumY -= boardY + (cell >> 4) * 13 + boardScrollY + 8;
                                                    }
                                                    if (!endlessMode && !targetDefeated) {
                                                        int trailDelay = spawnSparkTrail(boardX + ((cell & 0xf) << 4) / 2 + 8,
                                                                boardY + (cell >> 4) * 13 + 8, 0 + healthBarWidth - 9, 9, 100);
                                                        // Damage starts when the first spark of this batch
                                                        // arrives; later trails do not delay it.
                                                        if (damageStartTime == 0) {
                                                            if (trailDelay == 0) {
                                                                damageStartTime = 0;
                                                            } else {
                                                                damageStartTime = gameTime + trailDelay;
                                                            }
                                                        }
                                                    }
                                                    if (removeCell != 0) {
                                                        cellTimers[cell] = 0;
                                                        cellShifts[cell] = 0;
                                                        cells[cell] = 0;
                                                    }
                                                }
                                            }
                                            // cellShifts animate slide offsets back toward 0 by 1
                                            // per ms.
                                            if (cellShifts[cell] > 0 && popping == 0) {
                                                cellShifts[cell] -= frameDelta;
                                                boardChanged = true;
                                                if (cellShifts[cell] < 0)
                                                    cellShifts[cell] = 0;
                                            } else if (cellShifts[cell] < 0 && popping == 0) {
                                                cellShifts[cell] += frameDelta;
                                                boardChanged = true;
                                                if (cellShifts[cell] > 0)
                                                    cellShifts[cell] = 0;
                                            }
                                            // A settled cell tries to fall straight, then two
                                            // cells aside, then to a side step if the row and
                                            // column parity agree. The side tried first mirrors
                                            // when the last piece landed in column 2.
                                            if (cellTimers[cell] == 0 && cellShifts[cell] == 0 && cells[cell] != 0 && popping == 0) {
                                                int fallCell = cell;
                                                int firstSide = -2;
                                                int secondSide = 2;
                                                if ((lastPieceCell & 0xf) == 2) {
                                                    secondSide = -2;
                                                    firstSide = 2;
                                                }
                                                int firstStep = -1;
                                                int secondStep = 1;
                                                if ((lastPieceCell & 0xf) == 2) {
                                                    secondStep = -1;
                                                    firstStep = 1;
                                                }
                                                if (canMove(fallCell, 0)) {
                                                    moveCell(fallCell, 0);
                                                } else if (canMove(fallCell, firstSide)) {
                                                    moveCell(fallCell, firstSide);
                                                } else if (canMove(fallCell, secondSide)) {
                                                    moveCell(fallCell, secondSide);
                                                } else if ((fallCell >> 4 & 1) == 0 && (fallCell & 1) == 0
                                                        || (fallCell >> 4 & 1) == 1 && (fallCell & 1) == 1) {
                                                    if (canMove(fallCell, firstStep)) {
                                                        moveCell(fallCell, firstStep);
                                                    } else if (canMove(fallCell, secondStep)) {
                                                        moveCell(fallCell, secondStep);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    if (cleared != 0) {
                                        // cleared is nonzero here, so the average is safe.
                                        clearCenterX = sumX / cleared;
                                        clearCenterY = sumY / cleared;
                                        int clearedCount = cleared;
                                        comboCheck: {
                                            // Five or more cleared without a special queues a
                                            // combo of level 0..3 (5, 6, 7, 8+). Up to three can
                                            // be queued.
                                            if (!specialTriggered && clearedCount >= 5 && comboCount < 3) {
                                                int comboLevel = 0;
                                                if (clearedCount >= 8) {
                                                    comboLevel = 3;
                                                } else if (clearedCount == 7) {
                                                    comboLevel = 2;
                                                } else if (clearedCount == 6) {
                                                    comboLevel = 1;
                                                } else if (clearedCount == 5) {
                                                    comboLevel = 0;
                                                }
                                                // In endless mode, saveData[10] caps the level; 0
                                                // disables combos.
                                                if (endlessMode) {
                                                    if (saveData[10] == 0)
                                                        break comboCheck;
                                                    if (saveData[10] <= comboLevel)
                                                        comboLevel = saveData[10] - 1;
                                                }
                                                for (int slot = 0; slot < 9; slot += 3) {
                                                    if (comboQueue[slot] == -1) {
                                                        busy = true;
                                                        comboQueue[slot] = comboLevel + 33;
                                                        comboQueue[slot + 1] = clearCenterX;
                                                        comboQueue[slot + 2] = clearCenterY;
                                                        comboCount++;
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                        if ((cellsRemaining -= cleared) < 1)
                                            cellsRemaining = 0;
                                        pendingDamage += cleared;
                                        int points;
                                        // Score is cleared cells * 20 * chainStep * multiplier.
                                        // For example, 4 cells at step 2 and x3 gives 480.
                                        // chainStep is 0 on the first resolve after landing.
                                        int gained = points = cleared * 20 * chainStep * multiplier;
                                        pendingScore += gained;
                                        scoreAccumulator += pendingScore * 5;
                                        int popupX = sumX / cleared;
                                        int popupY = sumY / cleared;
                                        int popupPoints = points;
                                        // The popup table holds at most 20; extra popups are
                                        // skipped.
                                        if (popupCount != 20) {
                                            if (targetDefeated)
                                                popupPoints = 0;
                                            scorePopups[popupCount] = 1500;
                                            scorePopups[popupCount + 20] = popupX << 16;
                                            scorePopups[popupCount + 40] = popupY << 16;
                                            scorePopups[popupCount + 60] = popupPoints;
                                            scorePopups[popupCount + 80] = 0;
                                            scorePopups[popupCount + 100] = popupX << 16;
                                            scorePopups[popupCount + 120] = popupY << 16;
                                            popupCount++;
                                        }
                                        // running total of cleared cells, stored big-endian in saveData[12..15]
                                        int total = cleared + ((saveData[12] & 0xff) << 24 | (saveData[13] & 0xff) << 16
                                                | (saveData[14] & 0xff) << 8 | saveData[15] & 0xff);
                                        saveData[12] = (byte) (total >> 24);
                                        saveData[13] = (byte) (total >> 16);
                                        saveData[14] = (byte) (total >> 8);
                                        saveData[15] = (byte) total;
                                        unlockAchievement(32, total);
                                        unlockAchievement(33, total);
                                    }
                                } else if (pieceCell == -1) {
                                    // When the board is still and no piece is falling, it is
                                    // scanned for groups of 4 or more of the same colour.
                                    int matched = 0;
                                    int specialsFound = 0;
                                    int bigSpecial = 0;
                                    int chainDepth = 0;
                                    for (int cell = 0; cell < 240; cell++) {
                                        if (cells[cell] > 0 && cells[cell] < 33) {
                                            specialColor = 0;
                                            // countConnected marks group cells negative and may
                                            // set specialColor. Groups found later in the same
                                            // scan pop 400 ms later each.
                                            if (countConnected(cell, cells[cell]) >= 4) {
                                                for (int other = 0; other < 240; other++) {
                                                    if (cells[other] < 0 && cellTimers[other] >= 0)
                                                        cellTimers[other] = -400 - chainDepth * 400;
                                                    if (-cells[other] < 37 && -cells[other] >= 33) {
                                                        if (-cells[other] != 33)
                                                            bigSpecial = 1;
                                                        applyLevelTheme(2);
                                                        specialTriggered = true;
                                                        cells[other] = -cells[other];
                                                        specialsFound = 1;
                                                        cellTimers[other] = -400 - chainDepth * 400;
                                                    }
                                                }
                                                matched = 1;
                                                chainDepth++;
                                                if (specialColor != 0) {
                                                    for (int slot = 0; slot < 8; slot++) {
                                                        if (specialQueue[slot] == 0) {
                                                            specialQueue[slot] = specialColor;
                                                            break;
                                                        }
                                                    }
                                                }
                                                blinkTimer = 1024;
                                                if (!targetDefeated) {
                                                    // Four chains in a row start fever and raise the
                                                    // multiplier, capped at 8.
                                                    if (++chainCount >= 4 && !feverActive) {
                                                        blinkTimer = 0;
                                                        applyLevelTheme(7);
                                                        feverTime = 0;
                                                        chainDisplay = 4;
                                                        feverActive = true;
                                                        if (++multiplier > 8) {
                                                            multiplier = 8;
                                                        } else {
                                                            multiplierFlyTime = 0;
                                                        }
                                                    }
                                                    // Sparks rise from the chain counter slot, 11 pixels
                                                    // per step.
                                                    int sparkX = 185 + chainCount * 10 + chainCount - 5;
                                                    if (multiplier < 8) {
                                                        for (int spark = 0; spark < 8; spark++) {
                                                            spawnBurst(sparkX, chainY, nextRandom() % 5 - 2 << 11, nextRandom() % 6 - 4 << 11, 0,
                                                                    2000, 600 + (nextRandom() & 0x1ff));
                                                        }
                                                    }
                                                } else {
                                                    chainCount = 0;
                                                }
                                            } else {
                                                // A group smaller than 4 has its marks undone.
                                                for (int other = 0; other < 240; other++) {
                                                    if (cells[other] < 0 && cellTimers[other] == 0 || -cells[other] < 37 && -cells[other] >= 33)
                                                        cells[other] = -cells[other];
                                                }
                                            }
                                        }
                                    }
                                    if (specialsFound != 0) {
                                        for (int cell = 0; cell < 240; cell++) {
                                            // A larger special forces all pops to a uniform -400.
                                            // Otherwise specials are delayed to the last chain
                                            // step.
                                            if (bigSpecial != 0) {
                                                if (cellTimers[cell] <= -400)
                                                    cellTimers[cell] = -400;
                                            } else if (cells[cell] < 37 && cells[cell] >= 33 && cellTimers[cell] <= -400) {
                                                cellTimers[cell] = -400 - 400 * (chainDepth - 1);
                                            }
                                        }
                                    }
                                    if (matched != 0) {
                                        chainStep++;
                                        boardChanged = true;
                                        chainContinued = true;
                                    } else {
                                        // Goal levels may refill slots, which reopens board
                                        // resolution.
                                        if (levelGoal != 0)
                                            boardChanged = rebalanceSlots();
                                        if (!boardChanged && gameState != 2) {
                                            int levelCleared;
                                            goalCheck: {
                                                if (levelGoal == 0) {
                                                    levelCleared = 0;
                                                } else {
                                                    goalReached: {
                                                        if (animMode != 1) {
                                                            if (levelGoal == 2) {
                                                                // Goal 2 is cleared once a goal cell reaches the
                                                                // bottom row. Other goals need no colour 1..32 left.
                                                                // During animMode 1 the level counts as cleared.
                                                                for (int col = 0; col < 16; col++) {
                                                                    if (cells[240 - col - 1] == 39)
                                                                        break goalReached;
                                                                }
                                                                levelCleared = 0;
                                                                break goalCheck;
                                                            }
                                                            for (int cell = 239; cell >= 0; cell--) {
                                                                if (cells[cell] > 0 && cells[cell] < 33) {
                                                                    levelCleared = 0;
                                                                    break goalCheck;
                                                                }
                                                            }
                                                        }
                                                    }
                                                    levelCleared = 1;
                                                }
                                            }
                                            if (levelCleared != 0) {
                                                nextPieces[3] = 0;
                                                nextPieces[4] = 0;
                                                nextPieces[5] = 0;
                                                animMode = 1;
                                                activeBonus = -1;
                                                for (int slot = 0; slot < 9; slot += 3) {
                                                    comboQueue[slot] = -1;
                                                }
                                                gameState = 0;
                                                comboCount = 0;
                                            } else if (pieceCell == -1 && !boardChanged) {
                                                int released;
                                                // Cells above 1000 rise 8 per step, once per cycle.
                                                // When any reaches 1000 or less, releaseDelay
                                                // starts.
                                                if (cellsRising && !riseStepped) {
                                                    riseStepped = true;
                                                    cellsRising = false;
                                                    int done = 0;
                                                    for (int cell = 0; cell < 240; cell++) {
                                                        if (cells[cell] > 1000) {
                                                            cells[cell] -= 8;
                                                            if (cells[cell] <= 1000) {
                                                                done = 1;
                                                            } else {
                                                                cellsRising = true;
                                                            }
                                                        }
                                                    }
                                                    released = done;
                                                } else {
                                                    released = 0;
                                                }
                                                if (released != 0) {
                                                    releaseDelay = 700;
                                                } else if (!busy) {
                                                    // a filled top row ends the game, otherwise the next piece comes in
                                                    int topCell = 0;
                                                    while (true) {
                                                        if (topCell >= 48) {
                                                            for (int slot = 0; slot < 9; slot += 3)
                                                                comboQueue[slot] = -1;
                                                            specialTriggered = false;
                                                            sideOffset = 0;
                                                            pieceOrientation = 1;
                                                            boardChanged = false;
                                                            riseStepped = false;
                                                            for (int part = 0; part < 6; part++)
                                                                pieceOffsets[part] = 0;
                                                            pieceCell = 24;
                                                            dropTimer = 32000;
                                                            dropSpeed = baseDropSpeed;
                                                            fastDrop = false;
                                                            for (int part = 0; part < 3; part++) {
                                                                nextPieces[part] = nextPieces[part + 3];
                                                                // The preview queue shifts: parts 3..5 move to 0..2,
                                                                // and three new random colours come from the pool.
                                                                nextPieces[part + 3] = colorPool[nextRandom() % colorCount];
                                                            }
                                                            // Only a spawn without a continued chain resets the
                                                            // chain counter, showing it fading over 1024 ms.
                                                            if (!chainContinued) {
                                                                if (chainCount > 0) {
                                                                    chainFadeTime = 1024;
                                                                    chainDisplayMax = chainDisplay = chainCount;
                                                                }
                                                                chainCount = 0;
                                                            }
                                                            resumeLevel = false;
                                                            chainContinued = false;
                                                            chainStep = 0;
                                                            break;
                                                        }
                                                        if (cells[topCell] != 0 && cells[topCell] != 100) {
                                                            // level is lowered so that a retry replays the same
                                                            // level.
                                                            level--;
                                                            boardCollapsing = true;
                                                            applyLevelTheme(5);
                                                            setState(12);
                                                            break;
                                                        }
                                                        topCell++;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        if (creditsPhase != 0) {
                            if (gameTime >= lastEffectTime + 200) {
                                if (creditsPhase >= 3)
                                    spawnSpreadPuff(nextRandom() % 112 + 96 + 8, -16, 0, 0, 0, 4096, 115 + nextRandom() % 8, 10000, 4);
                                for (int puff = 0; puff < 4; puff++)
                                    spawnPuff(nextRandom() % 128 + 96, 0, 6000);
                                if (creditsPhase >= 3 && nextRandom() % 3 == 0)
                                    spawnBurst(nextRandom() % 128 + 96 + 8, -16, 0, 0, 0, 4096, 1500);
                                lastEffectTime = gameTime;
                            }
                            if (creditsPhase >= 3) {
                                creditsScroll -= frameDelta * 240 / 10;
                                if (creditsPhase == 4) {
                                    // The credits fade runs through 4 steps of 256 ms, then
                                    // returns to state 15.
                                    if ((creditsFade = (creditsFadeTime += frameDelta) / 256 + 1) > 4) {
                                        creditsFade = 4;
                                        creditsPhase = 0;
                                        transition(15);
                                    }
                                } else if (creditsScroll >> 11 < -smallFontHeight(1024)) {
                                    // Each line scrolled off the top advances to the next credit
                                    // line; the last one starts the fade.
                                    if (++creditsLine >= creditLines)
                                        creditsPhase = 4;
                                    creditsScroll += smallFontHeight(1024) << 11;
                                }
                            }
                        }
                        backgroundUpdate: {
                            if (bonusTime == 0) {
                                for (int item = 0; item < 42; item += 3) {
                                    if (backgroundItems[item] > 0) {
                                        // Items of one parity move at double speed. Higher slots
                                        // get a small speed reduction.
                                        if ((backgroundItems[item] - 151 & 1) == 0) {
                                            backgroundItems[item + 2] -= multiplier * 240 * frameDelta - item * 20;
                                        } else {
                                            backgroundItems[item + 2] -= (multiplier * 240 * frameDelta << 1) - item * 20;
                                        }
                                        // Values are in << 14; an item that leaves the top is
                                        // respawned.
                                        if ((backgroundItems[item + 2] >> 14) + frameHeight(backgroundItems[item]) < 0) {
                                            backgroundItems[item] = 0;
                                            spawnEntities(false);
                                        }
                                    } else {
                                        spawnEntities(false);
                                    }
                                }
                                if (endlessMode) {
                                    updatePath();
                                } else {
                                    if (gameState == 2) {
                                        int scroll = 240 * frameDelta;
                                        for (int item = 0; item < 42; item += 3)
                                            backgroundItems[item + 2] -= scroll << 14 >> 10;
                                        // During the level transition (state 2), the board scrolls
                                        // up and the next state begins once it is fully
                                        // off-screen.
                                        boardScrollY = ((boardScrollOffset -= scroll) >> 10) + (240 + 26 * (extraRows + 1) - 6);
                                        if ((boardScrollOffset >> 10) + (240 + 26 * (extraRows + 1) - 6) < 0)
                                            transition(2);
                                        // On a theme change every 10 levels, smoke follows the
                                        // boundary.
                                        if (((level - 1) / 10 % 3 + 1) % 3 != ((level - 2) / 10 % 3 + 1) % 3) {
                                            if (abs(boardScrollOffset >> 10) > 6 * (240 + 26 * (extraRows + 1) - 6) / 8) {
                                                smokeY -= scroll << 14 >> 10;
                                            } else if (smokeY >> 14 > 0) {
                                                for (int puff = 0; puff < 2; puff++) {
                                                    spawnSmoke(160, smokeY >> 14, nextRandom() % 7 - 3 << 11, -8192 - (nextRandom() % 4 << 10),
                                                            0, 4096, 1000 + nextRandom() % 200);
                                                }
                                                spawnBurst(160, smokeY >> 14, nextRandom() % 7 - 3 << 11, -8192 - (nextRandom() % 4 << 10), 0,
                                                        4096, 1000 + nextRandom() % 200);
                                            }
                                        }
                                    }
                                    if (gameState == 1)
                                        transition(1);
                                    if (pendingDamage > 0 && gameTime >= damageStartTime && damageStartTime != 0) {
                                        // Damage animates over 512 ms in << 10 units, then is
                                        // applied in one step.
                                        if ((damageProgress += (pendingDamage * frameDelta << 10) / 512) >> 10 >= pendingDamage) {
                                            healthBarWidth = (targetHealth -= pendingDamage) * 135 / targetMaxHealth;
                                            damageProgress = 0;
                                            pendingDamage = 0;
                                            damageStartTime = 0;
                                            if (targetHealth < 1) {
                                                targetHealth = 0;
                                                healthBarWidth = 0;
                                                defeatTimer = 0;
                                                collectScore(true);
                                                targetDefeated = true;
                                            }
                                        } else {
                                            // Shows the health bar reduced by the damage applied
                                            // so far.
                                            healthBarWidth = (((targetHealth << 10) - damageProgress) * 135 >> 10) / targetMaxHealth;
                                        }
                                    }
                                    if (gameState == 19) {
                                        if (drainDelay > 0) {
                                            if ((drainDelay -= frameDelta) <= 0) {
                                                drainDelay = 0;
                                                setState(20);
                                                break backgroundUpdate;
                                            }
                                        } else {
                                            int previousDrain = drainAmount;
                                            // Drains remaining health over about 1700 ms, 25 bonus
                                            // points per health unit, with a spark every 128 ms.
                                            drainAmount -= (targetHealth * frameDelta << 10) / 1700;
                                            if (targetHealth + (drainAmount >> 10) > 0 && targetHealth > 0) {
                                                bonusScore += (previousDrain - drainAmount) * 25 >> 10;
                                                healthBarWidth = (targetHealth + (drainAmount >> 10)) * 135 / targetMaxHealth;
                                                drainSparkTimer += frameDelta;
                                                spawnJitteredPuff(0 + healthBarWidth, 9, nextRandom() % 5 - 2 << 9, nextRandom() % 5 - 3 << 10,
                                                        700 + nextRandom() % 100);
                                                if (drainSparkTimer > 128) {
                                                    spawnSparkTrail(0 + healthBarWidth, 9, targetX, targetY + (smallFontHeight(1024) >> 1), 100);
                                                    drainSparkTimer = 0;
                                                }
                                            } else {
                                                bonusScore = targetHealth * 25;
                                                targetHealth = 0;
                                                healthBarWidth = 0;
                                                drainDelay = 512;
                                            }
                                        }
                                    }
                                    if (gameState == 21) {
                                        if ((drainDelay -= frameDelta) < 0)
                                            transition(21);
                                    } else {
                                        if (itemTimer > -1) {
                                            // Banner items leave one by one over 800 ms; state 26
                                            // begins after the last one has left.
                                            itemsReleased = (itemTimer += frameDelta) / (800 / bannerItemCount) * 3;
                                            for (int item = 0; item < bannerItemCount * 3; item += 3) {
                                                if (itemsReleased > item)
                                                    bonusItems[item] -= 320 * frameDelta;
                                            }
                                            if (bonusItems[(bannerItemCount - 1) * 3] < 0) {
                                                transition(26);
                                                itemsReleased = 0;
                                                itemTimer = -1;
                                            }
                                        }
                                        if (gameState == 25 || gameState == 20 || gameState == 22)
                                            updatePath();
                                        if (gameState == 22 && pendingScore == 0 && activeBonus == -1 && bonusTime == 0)
                                            gameState = 27;
                                    }
                                }
                            }
                        }
                        // animMode 1 pops every remaining cell with a random delay, then lets goal
                        // cells rise out before the level ends.
                        if (animMode > 0 && animMode == 1) {
                            int allGone = 1;
                            for (int cell = 0; cell < 240; cell++) {
                                if (cells[cell] != 0 && cells[cell] != 100 && cells[cell] != 39) {
                                    allGone = 0;
                                    if (cellTimers[cell] == 0) {
                                        cells[cell] = -cells[cell];
                                        cellTimers[cell] = -400 - nextRandom() % 600;
                                    } else {
                                        cellTimers[cell] += frameDelta;
                                        if (cellTimers[cell] >= 0) {
                                            cellTimers[cell] = 0;
                                            cells[cell] = 0;
                                        }
                                    }
                                }
                            }
                            if (allGone != 0) {
                                allGone = 1;
                                for (int cell = 0; cell < 240; cell++) {
                                    if (cells[cell] == 39) {
                                        allGone = 0;
                                        cellTimers[cell] += frameDelta << 2;
                                        int riseY = rowToY(cell) - 13 * cellTimers[cell] / 150;
                                        for (int puff = 0; puff < 3; puff++)
                                            spawnSmoke(columnToX(cell), riseY, 0, -1024 - (nextRandom() & 0x1ff), 0, 0, 400 + (nextRandom() & 0xff));
                                        if (riseY < -16) {
                                            allGone = 1;
                                            cells[cell] = 0;
                                            cellTimers[cell] = 0;
                                        }
                                        break;
                                    }
                                }
                            }
                            if (allGone != 0 && feverTime == 0 && blinkTimer == 0 && popupCount == 0) {
                                int unlocked = 0;
                                // Every 10th level (and level 60) checks the chapter achievements
                                // by score; level 60 from a start at 0 also checks 34.
                                if (level % 10 == 0 || level == 60) {
                                    if (unlockAchievement(16 + ((level - 1) / 10 + 1) - 1, levelScore))
                                        unlocked++;
                                    if (unlockAchievement(22 + ((level - 1) / 10 + 1) - 1, levelScore))
                                        unlocked++;
                                    if (startLevel == 0 && level == 60 && unlockAchievement(34, 0))
                                        unlocked++;
                                    levelScore = 0;
                                }
                                // With an achievement pending, state 23 is not entered here.
                                if (unlocked == 0)
                                    setState(23);
                                animMode = 2;
                            }
                        }
                        if (bonusTime > 0) {
                            bonusTime -= frameDelta;
                            bonusSmokeTimer += frameDelta;
                            // The bonus banner rises for 800 ms, holds at 100 pixels (204800 >>
                            // 11), then rises away.
                            if (bonusTime > 2200) {
                                bonusY -= (140 * frameDelta << 11) / 800;
                            } else if (bonusTime < 800) {
                                bonusY -= (120 * frameDelta << 11) / 800;
                            } else {
                                bonusY = 204800;
                            }
                            if (bonusSmokeTimer > 256) {
                                for (int puff = 0; puff < 3; puff++) {
                                    spawnBurst(160, (bonusY >> 11) + 20, nextRandom() % 7 - 3 << 11, -8192 - (nextRandom() % 4 << 10), 0, 4096,
                                            1000 + nextRandom() % 200);
                                }
                                bonusSmokeTimer = 0;
                            }
                            if (bonusTime < 1) {
                                bonusTime = 0;
                                if (animMode == 2 && pendingBonuses < 1)
                                    setState(23);
                            }
                        }
                        // score popups: 7 columns of 20 entries each
                        for (int popup = 0; popup < popupCount; popup++) {
                            scorePopups[popup] -= frameDelta;
                            if (scorePopups[popup] < 0) {
                                int removed = popup;
                                popupCount--;
                                for (int column = 0; column < 7; column++) {
                                    scorePopups[removed + column * 20] = scorePopups[popupCount + column * 20];
                                }
                            } else {
                                // Column 40 is y in << 16 units; popups drift up.
                                scorePopups[popup + 40] += frameDelta * -2048;
                            }
                        }
                        if (defeatTimer > -1) {
                            defeatTimer += frameDelta;
                            defeatTextY = lerp(240, -smallFontHeight(1024), defeatTimer, 3000);
                            if (defeatTimer >= 3000) {
                                defeatTimer = -1;
                            }
                        }
                        collectScore(false);
                    }
                    int smokeTick = 0;
                    // Smoke trails spawn at most every 30 ms.
                    if (currentTime - lastSmokeTime >= 30) {
                        smokeTick = 1;
                        lastSmokeTime = currentTime;
                    }
                    // particles: 9 columns of 400 entries each
                    for (int particle = 0; particle < particleCount; particle++) {
                        particles[particle + 2800] -= frameDelta;
                        if (particles[particle + 2800] < 1) {
                            // removeParticle presumably moves another entry into this slot, so the
                            // index is rechecked.
                            removeParticle(particle);
                            particle--;
                        } else {
                            if (smokeTick != 0 && (particles[particle + 3200] == 6 || particles[particle + 3200] == 7)) {
                                int life = nextRandom() % 100;
                                spawnPuff(particles[particle] >> 16, particles[particle + 400] >> 16, life + 300);
                            }
                            particles[particle + 800] += frameDelta * particles[particle + 1600] >> 8;
                            particles[particle + 1200] += frameDelta * particles[particle + 2000] >> 8;
                            particles[particle] += frameDelta * particles[particle + 800];
                            particles[particle + 400] += frameDelta * particles[particle + 1200];
                        }
                    }
                    dialogUpdate: {
                        if (dialogOpen) {
                            if (dialogFade > -1) {
                                dialogFade += frameDelta;
                                if (dialogFadeDirection == 1) {
                                    // The dialog fades in or out in 4 steps of 64 ms.
                                    if ((dialogAlpha = dialogFade / 64) > 3) {
                                        dialogFade = -1;
                                        dialogAlpha = 3;
                                        dialogFadeDirection = 0;
                                    }
                                } else {
                                    if ((dialogAlpha = (256 - dialogFade) / 64) > 3)
                                        dialogAlpha = 3;
                                    if (dialogAlpha < 1) {
                                        dialogFade = -1;
                                        dialogAlpha = 0;
                                    }
                                }
                            }
                            int bounce = 0;
                            if (dialogPhase != 2) {
                                if (dialogPhase == -1) {
                                    dialogSlideTime += frameDelta;
                                    if ((dialogY = easedLerp(dialogTargetY, -boxHeight, dialogSlideTime, 500)) < -boxHeight) {
                                        resetDialog();
                                        if (gameState >= 3)
                                            transition(gameState);
                                        break dialogUpdate;
                                    }
                                }
                                if (dialogPhase == 0) {
                                    dialogBounceTime += frameDelta;
                                    // The bounce follows 512 sine steps: half a wave settles, then
                                    // it damps.
                                    dialogBounce = bounce = sineTable[dialogBounceTime & 0x1ff] / (dialogBounceTime > 511 ? 6 : 2) >> 8;
                                    if (dialogBounceTime > 511) {
                                        bounce = 0;
                                        dialogBounce = 0;
                                        dialogPhase = 2;
                                        if (gameState == 23)
                                            setState(19);
                                    }
                                }
                                if (dialogPhase == 1) {
                                    dialogSlideTime += frameDelta;
                                    if ((dialogY = easedLerp(-boxHeight, dialogTargetY, dialogSlideTime, 500)) > dialogTargetY) {
                                        dialogY = dialogTargetY;
                                        dialogPhase = 0;
                                        dialogBounceTime = 0;
                                        dialogSlideTime = 0;
                                    }
                                }
                                if (listSize > 1)
                                    bounce += 18;
                                bounce += 14;
                                // The anchor sits 14 pixels under the dialog, plus 18 when there
                                // is a list.
                                moveAnchor(27, dialogY + bounce);
                            }
                        }
                    }
                    needsRepaint = true;
                    stayInGame = 1;
                }
                if (stayInGame == 0) {
                    if (gameThread == null)
                        return;
                    // Leaving the game frees all per-game arrays and sprite groups, then returns
                    // to the menu.
                    gameEnded = true;
                    charTable[658] = 0;
                    charTable[726] = 0;
                    levelData = null;
                    clearStrings(3);
                    unloadSpriteGroup(2);
                    releaseSoundGroup(1);
                    if (!endlessMode) {
                        unloadSpriteGroup(3);
                        unloadSpriteGroup(4);
                        unloadSpriteGroup(5);
                    } else {
                        unloadSpriteGroup(4);
                    }
                    backgroundItems = null;
                    bonusItems = null;
                    scorePopups = null;
                    trailX = null;
                    trailY = null;
                    trailSize = null;
                    trailStep = null;
                    cells = null;
                    cellTimers = null;
                    cellShifts = null;
                    nextPieces = null;
                    pieceOffsets = null;
                    colorPool = null;
                    cells = null;
                    bonusUnlocked = null;
                    comboQueue = null;
                    particles = null;
                    specialQueue = null;
                    effectSlots = null;
                    resetTiming();
                    gameLoaded = false;
                    inGame = false;
                    needsRepaint = false;
                    startGame();
                    clearKeyLog();
                }
            } else {
                int stayInMenu;
                if (fadeOut) {
                    if (!titleReady && !listMode) {
                        // saveData[36] == 1 skips the title animation by injecting a key press.
                        if (saveData[36] == 1) {
                            instance.keyPressed(charTable[31] - 50);
                        } else {
                            titleFrame = 0;
                            titleTimer = 0;
                            titleScroll = -3211264;
                            titleVelocity = 0;
                            titleAccel = 0;
                        }
                        titleReady = true;
                    }
                    needsRepaint = true;
                    stayInMenu = 1;
                } else if (startRequested) {
                    stayInMenu = 0;
                } else {
                    // Scrolls the menu window just enough to keep the selected item visible.
                    while (firstVisible > selectedItem)
                        firstVisible--;

                    while (firstVisible + visibleCount <= selectedItem)
                        firstVisible++;

                    updateCursorY();
                    needsRepaint = true;
                    stayInMenu = 1;
                }
                if (stayInMenu == 0) {
                    if (gameThread == null)
                        return;
                    needsRepaint = false;
                    inGame = true;
                    if (!gameLoaded) {
                        clearStrings(2);
                        releaseSoundGroup(0);
                        statusText = null;
                        resetTiming();
                        gameLoaded = true;
                        loadStrings(3);
                        loadSpriteGroup(2);
                        startSoundGroup(1);
                        if (!endlessMode) {
                            loadSpriteGroup(3);
                            loadSpriteGroup(4);
                            loadSpriteGroup(5);
                        } else {
                            loadSpriteGroup(4);
                        }
                        leaveGame = false;
                        backPressed = false;
                        pauseAllSounds();

                        // 60 blocks of 140 bytes each
                        levelData = new byte[8400];
                        byte[] mapBuffer = new byte[140];
                        for (int block = 0; block < 60; block++) {
                            mapBuffer = loadBlock(blockOffsets[43 + (block + 1) * 3], blockOffsets[43 + ((block + 1) * 3 + 1)], blockOffsets[43 + ((block + 1) * 3 + 2)], mapBuffer);

                            System.arraycopy(mapBuffer, 0, levelData, block * 140, 140);
                        }

                        charTable[658] = 2;
                        charTable[726] = 2;
                        fullRedraw = true;
                        roundScore = 0;
                        level = 0;
                        pendingScore = 0;
                        nextPieces = new int[6];
                        pieceOffsets = new int[6];
                        for (int part = 0; part < 3; part++)
                            nextPieces[part] = 0;

                        backgroundItems = new int[42];
                        for (int item = 0; item < 42; item++)
                            backgroundItems[item] = 0;

                        scorePopups = new int[140];
                        trailX = new int[8];
                        trailY = new int[8];
                        trailStep = new int[8];
                        trailSize = new int[8];
                        bonusUnlocked = new boolean[19];
                        for (int popup = 0; popup < 140; popup++)
                            scorePopups[popup] = 0;

                        for (int bonus = 0; bonus < 19; bonus++)
                            bonusUnlocked[bonus] = false;

                        for (int trail = 0; trail < 8; trail++) {
                            trailX[trail] = 0;
                            trailY[trail] = 0;
                            trailSize[trail] = 4;
                            trailStep[trail] = 1;
                        }
                        comboQueue = new int[9];
                        for (int slot = 0; slot < 9; slot++)
                            comboQueue[slot] = 0;

                        cellShifts = new int[240];
                        cellTimers = new int[240];
                        cells = new int[240];
                        colorPool = new int[8];
                        fadeTime = 0;
                        targetX = 160;
                        targetY = 120;
                        chainX = 0;
                        chainY = 0;
                        // One banner slot per frame width across 240 pixels, plus one, with three
                        // ints each.
                        bonusItems = new int[(240 / frameWidth(109) + 1) * 3];
                        boardX = 88;
                        boardY = 20;
                        multiplierX = 0;
                        multiplierY = 0;
                        boardScrollOffset = 0;
                        boardScrollY = 0;
                        chainDisplay = 0;
                        targetHealth = 0;
                        healthBarWidth = 0;
                        animStep = 1;
                        particleCount = 0;
                        lastSmokeTime = 0;
                        particles = new int[3600];
                        lastPieceCell = 0;
                        releaseDelay = 0;
                        specialQueue = new byte[8];
                        for (int slot = 0; slot < 8; slot++)
                            specialQueue[slot] = 0;

                        effectSlots = new int[8];
                        bonusSlot = -1;
                        if (resumeLevel)
                            endlessMode = false;
                        if (!endlessMode && !resumeLevel) {
                            level = selectedLevel;
                            startLevel = selectedLevel;
                        }

                        levelScore = 0;
                        initLevel();
                        spawnEntities(true);
                        if (endlessMode) {
                            gameState = 6;
                        } else {
                            // Goal n starts in state n + 3.
                            gameState = levelGoal + 4 - 1;
                        }
                        setState(gameState);
                        hintIndex = -1;
                    } else if (bannerText != null) {
                        layoutText(textX, textY, bannerText, textWidth, textHeight, false, textWrap);

                        boxX = layoutX;
                        boxY = layoutY;
                        boxWidth = layoutWidth;
                        boxHeight = layoutHeight;
                        anchorX = layoutAnchorX;
                        anchorY = layoutAnchorY;
                        scrollMode = savedScrollMode;
                    }
                    clearKeyLog();
                }
            }
            if (gameThread == null)
                return;
            if (text != null) {
                // After the eased slide finishes, the scroll is driven by inertia, which decays by
                // 920/1024 every 10 ms.
                if (slideStart + slideDuration <= currentTime || slideDuration == 0) {
                    if (scrollVelocity != 0) {
                        // decays the scroll velocity in 10 ms steps
                        scrollAccumulator += frameDelta;
                        while (scrollAccumulator > 10) {
                            scrollBase = scrollPosition += scrollVelocity;
                            // Speeds under 10 stop the scroll.
                            if ((scrollVelocity = scrollVelocity * 920 >> 10) > -10 &&
                                    scrollVelocity < 10)
                                scrollVelocity = 0;
                            clampScroll();
                            scrollAccumulator -= 10;
                        }
                    } else {
                        scrollPosition = scrollBase + slideDistance;
                    }
                    clampScroll();
                    for (int page = 0; page < pageCount; page++) {
                        if (pageOffsets[page] <= scrollPosition >> 10 && pageOffsets[page + 1] > scrollPosition >> 10) {
                            pageIndex = page;
                            break;
                        }
                    }
                } else {
                    // eased slide from scrollBase over slideDuration
                    int fromMiddle = currentTime - slideStart - (slideDuration >> 1);
                    int distance = fromMiddle < 0 ? -fromMiddle : fromMiddle;
                    int remaining = (slideDuration >> 1) - distance;
                    int eased = remaining * remaining / (slideDuration >> 1);
                    int offset = (slideDuration >> 1) - eased;
                    if (fromMiddle < 0)
                        offset = -offset;
                    int progress = offset + (slideDuration >> 1);
                    scrollPosition = scrollBase + progress * slideDistance / slideDuration;
                }
            }
            if (needsRepaint) {
                instance.requestRepaint();
                // Waits until paint has run and no repaint is pending before the next frame.
                do {
                    repaintRequested = false;

                    try {
                        Thread.yield();
                    } catch (Exception exception) {
                    }
                } while (!paintAllowed || repaintRequested);

                needsRepaint = false;
            } else {
                if (gameThread == null)
                    return;
                try {
                    Thread.yield();
                } catch (Exception exception) {
                }
            }
            // In menus, waits up to 10 s for a key when allowed, at most once every 10 s; an
            // interrupt records the time.
            if (!inGame & sleepAllowed & lastWaitTime + 10000 < (int) System.currentTimeMillis()) {
                synchronized (keyLock) {
                    try {
                        keyLock.wait(10000L);
                    } catch (Exception exception) {
                        lastWaitTime = (int) System.currentTimeMillis();
                    }
                }
            }
        }
    }

}
