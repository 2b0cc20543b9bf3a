import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    private static short[][] palettes;
    private static boolean palettesLoaded = false;
    private static byte[] assetBytes = new byte[236022];
    private static int[] pixelBuffer;

    private static Image[] frameImages = new Image[219];
    private static int[] frameTypes = new int[219];
    private static int loadedFrameWidth;
    private static int loadedFrameHeight;
    private static int[] variantPixels;

    private static int soundEndTime = 0;
    private static int soundPriority = 0;
    private static byte[] soundGroupState;
    private static Player currentPlayer;
    private static int soundVolume = 100;
    private static Object[] soundSlots;
    private static boolean soundReady = false;
    private static Font smallBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private static Font mediumBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    private static Font largeBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    private static Font smallPlainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static int textOffset;
    // font style, frame and Graphics last passed to setFont
    private static int cachedFontStyle = -1;
    private static int cachedFontFrame = -1;
    private static Graphics screenGraphics = null;
    private static int clipX;
    private static int clipY;
    private static int clipW;
    private static int clipH;
    private static int frameCount;

    private static int animTimer;
    private static int accumMs;
    private static int frameDelta;
    private static boolean blinkOn;
    private static int lastBlinkTime;
    private static boolean timingFlag;
    private static int rawTime;
    private static int previousTime;
    private static int sampleCount;
    private static int avgFrameMs;

    private static int startTime;
    private static int[] timeSamples = new int[4];

    private static byte[] saveData;
    private static byte[] glyphData;
    // Menu tables: menu definitions start at 539 (indexed through 612 + menu id),
    // item records start at 628 with four shorts each: type, value, state, label
    private static short[] dataTable;
    private static int[] blockOffsets;

    private static boolean loadingAnimOn;
    private static boolean showLoadingText;

    private static byte defaultVolume;
    private static boolean showLoadingBox;

    private static int dotPhase;
    private static DataInputStream resourceStream;

    private static String[] stringTable = new String[147];
    private static int[] keyLogCodes = new int[20];
    private static boolean[] keysHeld = new boolean[175];
    private static boolean[] keyLogPressed = new boolean[20];

    private static int keyLogCount = 0;
    private static boolean keyEventPending;
    private static Graphics graphics;

    private static boolean repaintRequested = false;
    private static boolean paintDone;

    private static ByteArrayOutputStream byteArrayOut;
    private static DataOutputStream dataOut;
    private static ByteArrayInputStream byteArrayIn;
    private static DataInputStream dataIn;
    private static boolean gameLoaded;
    private static boolean inGame;
    private static boolean loadingPaint;

    public static boolean isHidden;
    private static boolean justShown;
    private static MainMidlet midlet;
    public static Thread gameThread;
    private static GameScreen instance;
    private static int lastKeyMs;
    private static Object keyLock = new Object();
    private static boolean sleepAllowed;

    private static boolean startRequested;
    private static boolean introActive;
    private static boolean menuDialogOpen;

    private static boolean titleReady;
    private static boolean gameInitialized;
    private static int dialogItem;

    private static String dialogText;
    private static int[] menuStack = new int[5];
    private static int[] selectionStack = new int[5];
    private static int[] menuItems = new int[20];
    private static int menuDepth;
    private static int menuCursor;
    private static int itemCount;
    private static int menuType;
    private static int titleIndex;
    private static int firstVisible;

    private static int pendingMenu;

    private static int resumeMenu;
    private static int visibleRows;
    private static int cursorY;
    private static int listIndex;

    private static int loadedScoreTable;
    private static int[] scoreData;
    private static String[] labels;
    // scroll position in 22.10 fixed point
    private static int scrollPosition;
    private static int scrollBase;
    private static int slideDuration;
    private static int slideStart;
    private static int slideDistance;
    private static int scrollVelocity;
    private static int scrollAccumulator;
    private static int scrollMode;
    private static int scrollModeBeforeDialog;
    private static int savedScrollMode;
    private static String text;
    /**
     * lineRuns holds 6-short groups (start, length, x, y, width, height) for text runs, mixed with
     * single negative shorts for font and colour codes. A reader tells them apart by sign.
     */
    private static short[] lineRuns = new short[1260];
    private static short[] lineTops = new short[210];
    /**
     * itemRuns holds 4-short groups: icon id, x, y and height. Sixteen shorts allow four icons per
     * layout.
     */
    private static short[] itemRuns = new short[16];
    /**
     * markers holds 3-short groups: line index, top y and height of each marked region.
     */
    private static short[] markers = new short[210];
    private static int lineRunLength;
    private static int itemRunLength;
    private static int scrollLines;

    private static int markerCount;
    private static int lineCount;
    private static int visibleHeight;
    private static int textHeight;
    private static int currentStyle;
    private static int savedStyle;
    private static int linesPerPage;
    private static int wrappedLines;
    private static int boxPageCount;
    private static int lastTopLine;
    private static int savedFont;
    private static int savedWidth;
    private static int savedHeight;
    private static String savedText;
    private static boolean savedCentered;
    private static int savedBoxX;
    private static int savedBoxY;
    private static int savedBoxWidth;
    private static int savedBoxHeight;
    private static int savedTextX;
    private static int savedTextY;
    private static int boxX;
    private static int boxY;
    private static int boxWidth;
    private static int boxHeight;
    private static int textX;
    private static int textY;
    private static int textWidth;
    private static int textFont;
    private static int topLine;
    private static boolean layoutReady;
    private static boolean textInputOpen = false;

    private static Command okCommand;
    private static Random random;
    private static boolean leaveGame;
    private static int newScoreTable;
    private static int[] awardGoals;

    private static boolean backPressed;
    private static boolean gameEnded;
    private static int awardIndex;
    private static int selectedLevel;
    private static int listPage;
    private static int listCursor;
    private static int listScroll;

    private static int listPages;
    private static int listLast;
    private static int awardBoxHeight;
    private static int slideStartTime;
    private static int slideBase;
    private static int slideMode;
    private static int slideHoldUntil;
    private static int targetPage;
    private static int highlightItem;
    private static int highlightEnd;
    private static int highlightWidth;

    private static int highlightDelta;
    private static int highlightStart;
    private static int menuEnterTime;
    private static boolean fromLevelList;
    // Nine parallel blocks of 400 entries: x, y, vx, vy, ax, ay, frame/life, timer, type
    private static int[] particles;
    private static int particleCount;

    private static int lastSmokeTime;
    private static int comboSlot;
    private static int comboType;

    private static boolean busy;
    private static int[] comboQueue;
    private static int queuedCombos;

    private static int flyerStartTime;
    private static int flyerCtrlX1;
    private static int flyerCtrlX2;
    private static int flyerCtrlY1;
    private static int flyerCtrlY2;
    private static int itemsReleased;
    private static int itemTimer;
    private static boolean spawnToggle;
    private static int blendFactor;
    private static int fadeDuration;
    private static int colorA;
    private static int colorB;

    private static int fadeFromA;

    private static int fadeFromB;
    private static int fadeMode;
    private static int messageTime;
    private static int awardSmokeTimer;
    private static int messageIcon;
    private static int messageIndex;
    private static int messageY;
    private static short[] sineTable;
    private static int[] backgroundItems;
    private static int[] scorePopups;
    private static int popupCount;
    private static int trophyLevel;
    private static String currentText;
    private static int flyerType;

    // popup position in 16.16 fixed point
    private static int flyerX;
    private static int flyerY;
    private static int flyerStartX;
    private static int flyerStartY;
    private static int flyerEndX;
    private static int flyerEndY;
    private static int feverTime;
    private static boolean feverActive;

    private static boolean boardCollapsing;
    private static int targetMaxHealth;
    private static int pendingDamage;
    private static int bonusScore;
    private static int cellsRemaining;
    private static int gameScore;
    private static int scoreGain;
    private static int worldScore;
    private static int pendingScore;
    private static int level;
    private static int[] boardCells;
    private static int[] cellTimers;
    private static int[] cellShifts;
    private static boolean[] newAchievements;
    private static int[] pieceTiles;
    private static int[] pieceOffsets;
    private static int[] colorPool;

    private static int pendingAwards;
    private static int colorCount;
    private static int multiplier;
    private static int pieceCell;
    private static int pieceFallOffset;
    private static int pieceShiftOffset;
    private static int pieceOrientation;
    private static int levelGoal;
    private static int gameState;
    private static int drainSparkTimer;
    private static boolean gameFinishing;
    private static int dropSpeed;
    private static int baseDropSpeed;

    private static boolean fastDrop;
    private static int lastEffectTime;
    private static boolean endlessMode;
    private static int survivalTime;

    private static int speedLevel;
    private static int[] leftWallTiles;
    private static int[] rightWallTiles;
    private static int[] prevRightWallTiles;
    private static int[] prevLeftWallTiles;
    private static int extraRows;
    private static int startingLevel;
    private static int shownAward;
    private static boolean resumeSaved;
    private static int lastMoveTime;
    private static int chainCount;

    private static int damageProgress;
    private static int drainAmount;
    private static int drainDelay;
    private static boolean targetDefeated;
    private static byte[] levelData;
    private static int damageStartTime;
    private static boolean musicPending;

    private static int bannerY;
    private static boolean boardChanged;
    private static boolean chainContinued;
    private static int chainStep;
    private static int scoreTimer;
    private static int blinkTimer;
    private static boolean cellsRising;
    private static boolean riseStepped;
    private static int releaseDelay;
    private static byte animMode;
    private static int[] colorCounts;

    private static byte[] specialQueue;
    private static byte specialColor;

    private static boolean specialTriggered;
    private static int fadeTime;
    private static int primaryColor;
    private static int secondaryColor;
    private static int colorStep;
    private static int topShift;
    private static int bottomShift;
    private static int minShift;
    private static int boardOriginX;
    private static int boardOriginY;
    private static int backgroundOffset;
    private static int boardYOffset;
    private static int clearCenterX;
    private static int clearCenterY;
    private static int chainDisplayMax;
    private static int chainDisplay;
    private static int targetHealth;
    private static int chainFadeTime;

    private static int healthBarWidth;
    private static int scoreMarkerX;
    private static int scoreMarkerY;
    private static int meterIconX;
    private static int meterIconY;
    private static int scoreTargetX;
    private static int scoreTargetY;
    private static int creditsPhase;
    private static int creditsScroll;

    private static int creditsFade;
    private static int creditsFadeTime;
    private static int wallPattern;
    private static int[] bonusItems;
    private static int bonusItemCount;
    private static int defeatTextY;
    private static int defeatTimer;
    private static int wallPatternDefault;
    private static int wallPatternAlt;
    private static int lastPieceCell;
    private static boolean altTileAnim;
    private static int flyX;

    private static int flyY;
    private static int multiplierFlyTime;
    private static int creditsLine;
    private static boolean scoreDialog;
    private static int dialogWidth;
    private static int dialogHeight;
    private static int scoreDialogX;
    private static int dialogScore;
    private static int dialogTop;
    private static int dialogTextOffset;
    private static int dialogOffsetY;
    private static boolean compactScoreDialog;
    private static boolean gameDialogOpen;
    private static int dialogY;
    private static int dialogTargetY;
    private static int dialogFadeDirection;
    private static int dialogBounceTime;
    private static boolean textBoxVisible;
    private static boolean titleVisible;
    private static boolean overlayFirst;
    private static String title;
    private static int dialogAlpha;

    private static int dialogFade;
    private static int dialogPhase;
    private static int dialogSlideTime;
    private static int lastLoadingTick;
    private static int loadingFrame;
    private static boolean hasBackgroundImage;

    private static int introPhase;
    private static int introTimer;
    private static int introY;
    private static int introSpeed;
    private static int introStep;

    // Copies pixelBuffer into variantPixels, mirrored horizontally and/or vertically.
    private static void blitFlipped(boolean flipX, boolean flipY) {
        int step = 1;
        int rowSkip = 0;
        int dst = 0;
        int src = 0;
        // With both flips, step -1 from the last cell and no row skip reverse the whole buffer,
        // which is a half turn.
        if (flipX) {
            step = -1;
            dst = loadedFrameWidth - 1;
            if (!flipY) {
                // Walking right to left leaves dst one before the row start; adding two widths
                // lands on the last cell of the next row. For width 4, dst goes from 3 down to -1,
                // then +8 gives 7.
                rowSkip = loadedFrameWidth << 1;
            }
        }
        if (flipY) {
            // Starts at the first cell of the last row so rows are written bottom to top.
            dst += loadedFrameWidth * (loadedFrameHeight - 1);
            if (!flipX) {
                // After writing a row left to right dst sits at the start of the next row;
                // subtracting two widths moves it to the start of the row above.
                rowSkip = -loadedFrameWidth << 1;
            }
        }
        // Both dimensions come from loadedFrameWidth and loadedFrameHeight, which loadFrame sets before
        // calling; variantPixels must already hold width*height ints.
        for (int row = 0; row < loadedFrameHeight; row++) {
            for (int col = 0; col < loadedFrameWidth; col++) {
                variantPixels[dst] = pixelBuffer[src];
                dst += step;
                src++;
            }
            dst += rowSkip;
        }
    }

    // Copies pixelBuffer into variantPixels, rotated by 90 degrees with optional mirroring.
    private static void blitRotated(boolean flipX, boolean flipY) {
        int step = loadedFrameHeight;
        // After a source row of frameWidth pixels the destination has moved
        // frameWidth*frameHeight, so this returns to the top and steps one column right; for a 3x2
        // source that is -6+1 = -5.
        int rowSkip = -loadedFrameWidth * loadedFrameHeight + 1;
        int dst = 0;
        int src = 0;
        // Both flags start at the last cell and walk backwards, so the result is the unmirrored
        // rotation turned half a turn.
        if (flipX && flipY) {
            step = -loadedFrameHeight;
            rowSkip = loadedFrameHeight * loadedFrameWidth - 1;
            dst = loadedFrameWidth * loadedFrameHeight - 1;
        } else if (flipX) {
            // Starts at the right end of the first output row and moves one column left after each
            // source row.
            rowSkip = -loadedFrameHeight * loadedFrameWidth - 1;
            dst = loadedFrameHeight - 1;
        } else if (flipY) {
            // Starts at the start of the last output row, walks upward, then jumps back down and
            // one column right.
            rowSkip = loadedFrameHeight * loadedFrameWidth + 1;
            step = -loadedFrameHeight;
            dst = loadedFrameHeight * (loadedFrameWidth - 1);
        }
        for (int row = 0; row < loadedFrameHeight; row++) {
            for (int col = 0; col < loadedFrameWidth; col++) {
                variantPixels[dst] = pixelBuffer[src];
                // Each source pixel advances the destination by one full output row (frameHeight
                // wide), so a source row becomes an output column; the output image is frameHeight
                // wide and frameWidth tall.
                dst += step;
                src++;
            }
            dst += rowSkip;
        }
    }

    /**
     * Frames for a sprite sit in consecutive slots: the plain frame first, then one slot per
     * transformed variant. frameTypes of a slot records the transform of the next slot, and 15
     * ends the list. Transform 0 always returns the plain frame.
     */
    private static int findFrameIndex(int sprite, int transform) {
        int index = dataTable[sprite + 335];
        if (transform != 0) {
            while (true) {
                int nextTransform = frameTypes[index];
                // Stop at the end marker so an unknown transform returns the last variant and
                // never reads past the sprite's own slots.
                if (nextTransform == 15) {
                    break;
                }
                // Advance before testing because the type stored at index describes slot index+1.
                ++index;
                if (nextTransform == transform) {
                    break;
                }
            }
        }
        return index;
    }

    /**
     * Returns 0 when the group holding this sprite is not loaded, so layout code still works
     * without images.
     */
    private static int frameHeight(int sprite) {
        int idx = findFrameIndex(sprite, 0);
        if (frameImages[idx] == null) {
            return 0;
        }
        return frameImages[idx].getHeight();
    }

    private static int frameWidth(int sprite) {
        int idx = findFrameIndex(sprite, 0);
        if (frameImages[idx] == null) {
            return 0;
        }
        return frameImages[idx].getWidth();
    }

    /**
     * Palettes are read once for the whole program from resource "p"; a group's frames are read
     * only if its first slot is still empty.
     */
    private static void loadSpriteGroup(int group) {
        int slot = dataTable[group + 328];
        if (!palettesLoaded) {
            try {
                openResource("p", 0L);
                int count;
                // readByte is signed, so counts 128 to 255 are mapped back into 0..255.
                if ((count = resourceStream.readByte()) < 0) {
                    count += 256;
                }

                palettes = new short[count][];

                for (int i = 0; i < count; i++) {
                    int size;
                    if ((size = resourceStream.readByte()) < 0) {
                        size += 256;
                    }

                    palettes[i] = new short[size];

                    // entry 0 stays zero: palette index 0 is transparent
                    for (int j = 1; j < size; j++) {
                        palettes[i][j] = resourceStream.readShort();
                    }
                }
                closeResource();

                // Set only after every palette was read; if reading fails the exception is
                // swallowed and the next call tries again.
                palettesLoaded = true;
            } catch (Exception ex) {
            }
        }

        // dataTable at group+328 and group+329 bound the slot range of this group, so group+1 must
        // also be a valid entry.
        if (frameImages[slot] == null) {
            try {
                openResource("g" + group, 0L);

                while (slot < dataTable[328 + (group + 1)]) {
                    // Called once per frame so progress can be shown while loading.
                    periodicUpdate(2, slot);
                    slot = loadFrame(slot);
                }

                closeResource();
            } catch (Exception ex) {
            }
        }

    }

    /**
     * Clears only the slots of this group; loadSpriteGroup will read it again on next use.
     */
    private static void unloadSpriteGroup(int group) {
        for (int i = dataTable[group + 328]; i < dataTable[328 + (group + 1)]; ++i) {
            frameImages[i] = null;
        }

    }

    // Reads one frame and its transformed variants; returns the next free slot.
    private static int loadFrame(int slot) {
        try {
            int width = resourceStream.readUnsignedShort();
            int height = resourceStream.readUnsignedShort();
            int format;
            // Format 255 means 4 bytes per pixel (32-bit); any other value is a palette index, one
            // byte per pixel. assetBytes must hold width*height*4 for the largest true-colour
            // frame.
            readFully(0, ((format = resourceStream.readUnsignedByte()) == 255 ? width << 2 : width) * height, assetBytes);
            boolean hasAlpha = false;
            pixelBuffer = new int[width * height];
            loadedFrameWidth = width;
            loadedFrameHeight = height;
            // The blit helpers read pixelBuffer and write variantPixels; here they alias until a
            // variant gets its own buffer.
            variantPixels = pixelBuffer;
            if (format == 255) {
                hasAlpha = true;

                for (int i = 0; i < width * height; ++i) {
                    // Bytes are stored little-endian as B, G, R, A; masks keep sign extension of
                    // each byte from spilling into the other channels.
                    pixelBuffer[i] = assetBytes[(i << 2) + 3] << 24 & -16777216 | assetBytes[(i << 2) + 2] << 16 & 16711680 | assetBytes[(i << 2) + 1] << 8 & 0xFF00 | assetBytes[i << 2] & 255;
                }
            } else {
                for (int i = 0; i < width * height; ++i) {
                    int index = assetBytes[i] & 255;
                    // format picks which palette to use and must be below the count read from "p".
                    short palette = palettes[format][index];
                    int argb = 0;
                    if (index != 0) {
                        // RGB565-style palette entry expanded to opaque ARGB
                        argb = palette << 3 & 248 | palette << 5 & 64512 | palette << 8 & 16252928 | -16777216;
                    } else {
                        hasAlpha = true;
                    }

                    pixelBuffer[i] = argb;
                }
            }

            frameImages[slot] = Image.createRGBImage(pixelBuffer, width, height, hasAlpha);
            int variantCount;
            // The low 4 bits of the flags byte give the number of transformed copies that follow;
            // with none, no end marker is written.
            if ((variantCount = resourceStream.readByte() & 15) > 0) {
                for (int variant = 0; variant < variantCount; ++variant) {
                    variantPixels = new int[width * height];
                    byte transform = resourceStream.readByte();
                    int rotated = 0;
                    switch (transform) {
                        case 1:
                            blitRotated(true, false);
                            rotated = 1;
                            break;
                        case 2:
                            blitFlipped(true, true);
                            break;
                        case 3:
                            blitRotated(false, true);
                            rotated = 1;
                            break;
                        case 4:
                            blitFlipped(true, false);
                            break;
                        case 5:
                            blitFlipped(false, true);
                            break;
                        case 6:
                            blitRotated(false, false);
                            rotated = 1;
                            break;
                        case 7:
                            blitRotated(true, true);
                            rotated = 1;
                    }

                    // Rotated images have width and height swapped, which is why the next call
                    // passes height as the width.
                    if (rotated == 0) {
                        frameImages[slot + 1] = Image.createRGBImage(variantPixels, width, height, hasAlpha);
                    } else {
                        frameImages[slot + 1] = Image.createRGBImage(variantPixels, height, width, hasAlpha);
                    }

                    // The transform code is stored at the slot before the image it describes,
                    // matching how findFrameIndex reads it.
                    frameTypes[slot] = transform;
                    ++slot;
                    variantPixels = null;
                }

                // Marks the end of this sprite's variant list for findFrameIndex.
                frameTypes[slot] = 15;
            }
        } catch (Exception ex) {
        }

        // Dropped so the large pixel array can be collected between frames.
        pixelBuffer = null;
        return slot + 1;
    }

    /**
     * Maps the sound type code from glyphData to a MIME type; unknown codes give null.
     */
    private static String mimeTypeFor(int format) {
        switch (format) {
            case 1:
                return "audio/midi";
            case 2:
            case 5:
            case 6:
            case 7:
            case 8:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            default:
                return null;
            case 3:
                return "audio/x-wav";
            case 4:
                return "audio/amr";
            case 9:
                return "audio/mpeg";
            case 15:
                return "audio/aac";
            case 16:
                return "audio/mp4";
        }
    }

    private static void setVolume(int level) {
        if (!soundReady) {
            initSound();
        }

        int volume;
        // level is on a 0..64 scale and is mapped to 0..100; for example level 32 gives 50. The
        // shifts by 8 keep only the low 24 bits as a signed value before clamping.
        if ((volume = level * 100 >> 6 << 8 >> 8) > 100) {
            volume = 100;
        } else if (volume < 0) {
            volume = 0;
        }

        // Kept so players created later start at the same volume.
        soundVolume = volume;

        int slot;
        for (slot = 0; slot < 9; ++slot) {
            if (soundSlots[slot] instanceof Player) {
                try {
                    ((VolumeControl) ((Player) soundSlots[slot]).getControl("VolumeControl")).setLevel(soundVolume);
                } catch (Exception ex) {
                }
            }
        }

        if (currentPlayer instanceof Player) {
            try {
                ((VolumeControl) currentPlayer.getControl("VolumeControl")).setLevel(soundVolume);
            } catch (Exception ex) {
            }
        }

    }

    /**
     * soundGroupState keeps one state per sound group: 0 unused, 1 requested, 2 loaded.
     */
    private static void initSound() {
        soundGroupState = new byte[2];
        soundSlots = new Object[9];

        for (int i = 0; i < 2; ++i) {
            soundGroupState[i] = 0;
        }

        soundReady = true;
    }

    private static void preloadSounds() {
        if (!soundReady) {
            initSound();
        }

        for (int group = 0; group < 2; ++group) {
            // Only groups that were requested and not yet loaded are read.
            if (soundGroupState[group] == 1) {
                short start = dataTable[group + 524];
                short count = dataTable[group + 522];

                // The group's data starts at this offset in resource "s", and its clips are stored
                // one after the other in index order.
                openResource("s", blockOffsets[start + 4]);
                System.gc();

                for (int index = start; index < start + count; ++index) {
                    periodicUpdate(3, index);
                    byte type;
                    if ((type = glyphData[index + 775]) != 0) {
                        int size = blockOffsets[index + 30];
                        short slot = dataTable[index + 526];

                        try {
                            byte[] data = new byte[size];
                            readFully(0, size, data);

                            try {
                                if (type == 0) {
                                    soundSlots[slot] = null;
                                } else if (type != 3) {
                                    soundSlots[slot] = data;
                                } else {
                                    // Only type 3 gets a prefetched player up front; other clips
                                    // keep raw bytes and get a player when they are played.
                                    soundSlots[slot] = Manager.createPlayer(new ByteArrayInputStream(data), mimeTypeFor(type));
                                    ((Player) soundSlots[slot]).prefetch();

                                    try {
                                        ((VolumeControl) ((Player) soundSlots[slot]).getControl("VolumeControl")).setLevel(soundVolume);
                                    } catch (Exception ex) {
                                    }
                                }
                            } catch (Exception ex) {
                            }
                        } catch (Exception ex) {
                        }
                    }
                }

                closeResource();
                // Marked as loaded even when some clips failed, so they are not read again.
                soundGroupState[group] = 2;
            }
        }

    }

    private static void startSoundGroup(int group) {
        if (!soundReady) {
            initSound();
        }

        // A group that is already requested or loaded is left as it is.
        if (soundGroupState[group] > 0) {
            return;
        }

        soundGroupState[group] = 1;
        // saveData[0] works as the sound on/off switch here; clips are loaded only while it is
        // non-zero.
        if (saveData[0] != 0) {
            preloadSounds();
        }

    }

    private static void releaseSoundGroup(int group) {
        if (!soundReady) {
            return;
        }

        // Playback is stopped before players are closed and slots are cleared.
        pauseSoundGroup(group);

        if (soundGroupState[group] == 2) {
            short start = dataTable[group + 524];
            short count = dataTable[group + 522];

            for (int index = start; index < start + count; ++index) {
                byte type;
                if ((type = glyphData[index + 775]) == 1 || type == 4 || type == 3 || type == 9 || type == 16 || type == 15) {
                    short slot = dataTable[index + 526];

                    try {
                        if (soundSlots[slot] instanceof Player) {
                            ((Player) soundSlots[slot]).close();
                        }

                        soundSlots[slot] = null;
                    } catch (Exception ex) {
                    }
                }
            }
        }

        soundGroupState[group] = 0;
    }

    private static void playClip(int index, int priority, int loops) {
        byte type = glyphData[index + 775];
        if (saveData[0] != 0 && type != 0) {
            // Type 3 always plays. Other clips play only at the same or higher priority than the
            // current one, or after the current one's end time has passed.
            if (type == 3 || priority >= soundPriority || animTimer >= soundEndTime) {
                if (type != 3) {
                    // loops 0 means play forever, so the end time never comes; otherwise end = now
                    // + clip length * loops.
                    soundEndTime = loops == 0 ? Integer.MAX_VALUE : animTimer + blockOffsets[index + 17] * loops;
                    soundPriority = priority;
                }

                short slot = dataTable[index + 526];
                if (type == 1 || type == 4 || type == 3 || type == 9 || type == 16 || type == 15) {
                    try {
                        if (soundSlots[slot] instanceof Player) {
                            if (loops != 1) {
                                try {
                                    ((Player) soundSlots[slot]).setLoopCount(loops == 0 ? -1 : loops);
                                } catch (Exception ex) {
                                }
                            }

                            ((Player) soundSlots[slot]).setMediaTime(0L);
                            ((Player) soundSlots[slot]).start();
                        } else {
                            // Byte-array clips share one player, so starting one closes the one
                            // before.
                            if (currentPlayer != null) {
                                currentPlayer.close();
                            }

                            (currentPlayer = Manager.createPlayer(new ByteArrayInputStream((byte[]) soundSlots[slot]), mimeTypeFor(type))).realize();

                            try {
                                ((VolumeControl) currentPlayer.getControl("VolumeControl")).setLevel(soundVolume);
                            } catch (Exception ex) {
                            }

                            currentPlayer.prefetch();
                            if (loops != 1) {
                                currentPlayer.setLoopCount(loops == 0 ? -1 : loops);
                            }

                            currentPlayer.setMediaTime(0L);
                            currentPlayer.start();
                        }
                    } catch (Exception ex) {
                    }
                }

            }
        }
    }

    private static void pauseSoundGroup(int group) {
        if (soundGroupState[group] == 2) {
            short start = dataTable[group + 524];
            short count = dataTable[group + 522];

            for (int index = start; index < start + count; ++index) {
                short slot = dataTable[index + 526];
                byte type = glyphData[index + 775];
                if (soundReady && (type == 1 || type == 4 || type == 3 || type == 9 || type == 16 || type == 15)) {
                    if (type != 3) {
                        // Clears the end time so any priority can play next.
                        soundEndTime = -Integer.MAX_VALUE;
                    }

                    try {
                        if (soundSlots[slot] instanceof Player) {
                            ((Player) soundSlots[slot]).stop();
                        } else if (currentPlayer != null) {
                            currentPlayer.close();
                        }
                    } catch (Exception ex) {
                    }
                }
            }
        }

    }

    private static void pauseAllSounds() {
        if (soundReady) {
            for (int group = 0; group < 2; ++group) {
                pauseSoundGroup(group);
            }

        }
    }

    /**
     * Graphics.HCENTER centres horizontally and Graphics.RIGHT aligns right; otherwise the left
     * edge is used.
     */
    private static int anchorX(int anchor, int size) {
        if ((anchor & Graphics.HCENTER) != 0) {
            return size >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            return size;
        } else {
            return 0;
        }
    }

    /**
     * Graphics.VCENTER centres vertically and Graphics.BOTTOM aligns to the bottom; otherwise the
     * top edge is used.
     */
    private static int anchorY(int anchor, int size) {
        if ((anchor & Graphics.VCENTER) != 0) {
            return size >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            return size;
        } else {
            return 0;
        }
    }

    private static void drawFrame(int sprite, int x, int y, int anchor, int transform) {
        int w = frameWidth(sprite);
        int h = frameHeight(sprite);
        // rotated variants swap width and height
        if (transform == 1 || transform == 3 || transform == 6 || transform == 7) {
            int tmp = w;
            w = h;
            h = tmp;
        }

        // Anchoring is done here and drawImage gets anchor 0, so the size used is that of the
        // transformed frame.
        int drawX = x - anchorX(anchor, w);
        int drawY = y - anchorY(anchor, h);
        int frameIdx = findFrameIndex(sprite, transform);
        graphics.drawImage(frameImages[frameIdx], drawX, drawY, 0);
    }

	// styles 3 and above are bitmap fonts; bit 0x400 adds a black outline
	private static void drawStyledText(int style, String text,
			int x, int y, int anchor) {
		// Styles 3 and above are shifted by hand to honour the anchor, because drawText takes
		// only a top-left point and no anchor.
		if ((style & 0x7F) >= 3) {
			x -= anchorX(anchor, measureText(style, text));
			y -= anchorY(anchor, fontHeight(style));
		}

		// Only the low seven bits select the style, so flags such as 0x400 never change the cached
		// font.
		int fontStyle = style & 0x7F;
		// setFont runs only when the Graphics object, the frame number or the style differs from
		// the last call; paint resets cachedFontStyle to -1 so the first text of each paint always
		// sets the font.
		if ((screenGraphics != graphics) || (cachedFontFrame != frameCount)
				|| (cachedFontStyle != fontStyle)) {
			screenGraphics = graphics;
			cachedFontFrame = frameCount;
			cachedFontStyle = fontStyle;
			graphics.setFont(pickFont(fontStyle));
		}
		int color = graphics.getColor();
		graphics.setColor(0);
		// The outline is the same text drawn in black at the four neighbouring pixels before the
		// coloured copy goes on top; the colour in use is saved first and restored afterwards.
		if ((style & 0x400) != 0) {
			if ((style & 0x7F) >= 3)
				drawText(style & 0x7F, text, x - 1,
						y);
			else {
				graphics.drawString(text, x - 1, y,
						anchor);
			}

			if ((style & 0x7F) >= 3)
				drawText(style & 0x7F, text, x,
						y - 1);
			else {
				graphics.drawString(text, x, y - 1,
						anchor);
			}

			if ((style & 0x7F) >= 3)
				drawText(style & 0x7F, text, x + 1,
						y);
			else {
				graphics.drawString(text, x + 1, y,
						anchor);
			}

			if ((style & 0x7F) >= 3)
				drawText(style & 0x7F, text, x,
						y + 1);
			else
				graphics.drawString(text, x, y + 1,
						anchor);
		}
		graphics.setColor(color);
		if ((style & 0x7F) >= 3) {
			drawText(style & 0x7F, text, x, y);
			return;
		}
		graphics.drawString(text, x, y, anchor);
	}

	private static int measureText(int style, String text) {
		if ((style & 0x7F) >= 3) {
			int width = 0;
			for (int i = 0; i < text.length(); i++) {
				int glyph = glyphIndex(style & 0x7F, text.charAt(i));
				// Each glyph's width is read from a per-style block of glyphData whose start comes
				// from dataTable at 57 plus the style minus 3.
				width += glyphData[(dataTable[(57 + ((style & 0x7F) - 3))] + glyph)];
			}

			return width;
		}

		// Styles without a system font of their own measure with the default font.
		return pickFont(style).stringWidth(text);
	}

	private static Font pickFont(int style) {
		switch (style & 0x7F) {
		case 0:
			return smallBoldFont;
		case 1:
			return mediumBoldFont;
		case 2:
			return largeBoldFont;
		case 16:
			return smallPlainFont;
		default:
			// Bitmap styles draw no system text. MIDP takes a null font as the default one, which
			// MicroEmulator's Graphics.setFont does not accept, so the default is named here.
			return Font.getDefaultFont();
		}
	}

	private static int fontHeight(int style) {
		if ((style & 0x7F) >= 3) {
			// Bitmap font heights are stored one byte per style in glyphData, starting at 774 for
			// style 3.
			return glyphData[(774 + ((style & 0x7F) - 3))];
		}
		switch (style & 0x7F) {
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

	private static void setClipRect(int x, int y,
			int width, int height) {
		clipX = x;
		clipY = y;
		clipW = width;
		clipH = height;
		graphics.setClip(clipX, clipY, clipW, clipH);
	}

	private static void drawVLine(int x, int y1, int y2) {
		if (y2 < y1) {
			int swap = y1;
			y1 = y2;
			y2 = swap;
		}
		// The endpoints may be passed in either order; the height is their difference, so the
		// pixel at the larger coordinate is not filled.
		graphics.fillRect(x, y1, 1, y2 - y1);
	}

	private static void resetTiming() {
		frameCount = 0;
		sampleCount = 0;
		frameDelta = 0;
		accumMs = 0;
		timingFlag = false;
		// animTimer starts at the current elapsed time, so the first updateTiming produces a small
		// delta rather than the whole time since startTime.
		animTimer = (int) System.currentTimeMillis() - startTime;

		for (int i = 0; i < 4; i++) {
			timeSamples[i] = 0;
		}

		blinkOn = true;
		lastBlinkTime = 0;
	}

	// smooths the frame time over the last four samples
	private static void updateTiming() {
		frameCount += 1;
		previousTime = animTimer;
		rawTime = (int) System.currentTimeMillis() - startTime;
		int elapsed = rawTime - previousTime;
		// timeSamples holds the last four timestamps, oldest first; each call shifts them left and
		// appends the newest.
		for (int j = 0; j < 3; j++) {
			timeSamples[j] = timeSamples[(j + 1)];
		}
		timeSamples[3] = rawTime;
		if (sampleCount < 4) {
			sampleCount += 1;
		}
		if (sampleCount > 1) {
			// The average spans the oldest valid sample, for example samples 100, 133, 166 and 200
			// give (200 - 100) / 3 = 33 ms.
			avgFrameMs = ((rawTime - timeSamples[(4 - sampleCount)]) / (sampleCount - 1));
		}

		else {
			avgFrameMs = 0;
		}
		frameDelta = animTimer;
		animTimer += avgFrameMs;
		// animTimer moves forward by the average, then closes a quarter of its gap to the real
		// time; a 40 ms lag adds 10 ms, so it follows the clock smoothly without jumping.
		animTimer += (rawTime - animTimer >> 2);
		frameDelta = (animTimer - frameDelta);
		// A gap of more than a second in either direction, after a pause or a clock change, is
		// replaced by a fixed 10 ms step so animations do not jump.
		if ((elapsed < -1000) || (elapsed > 1000)) {
			frameDelta = 10;
		}

		if (frameDelta < 0) {
			frameDelta = 0;
		}
		if (inGame) {
			accumMs += frameDelta;
		}
		// blinkOn toggles about every 300 ms of animation time.
		if (animTimer - lastBlinkTime > 300) {
			blinkOn = (!blinkOn);
			lastBlinkTime = animTimer;
		}
	}

	private static void saveOptions() {
		writeRecord("ropt", saveData);
	}

	private static void periodicUpdate(int stage, int progress) {
		if (!loadingAnimOn)
			return;
		updateTiming();
		// If the timer went backwards, the last tick is moved one second back so the next check
		// advances the frame at once.
		if (lastLoadingTick > animTimer) {
			lastLoadingTick = (animTimer - 1000);
		}
		// The loading animation moves forward every 500 ms, looping over 4 frames in the short
		// cycle and 6 otherwise.
		if (animTimer - lastLoadingTick > 500) {
			if (showLoadingText) {
				loadingFrame += 1;
				if (loadingFrame > 3)
					loadingFrame = 0;
			} else {
				loadingFrame += 1;
				if (loadingFrame > 5) {
					loadingFrame = 0;
				}
			}

			syncFrame();
			lastLoadingTick = animTimer;
		}
	}

	public final void hideNotify() {
		if ((introActive) && (!menuDialogOpen)) {
			// Sends the key whose shifted code is dataTable[31], since keyPressed adds 50 back.
			instance.keyPressed(dataTable[31] - 50);
		}
		pauseAllSounds();
		if ((inGame) && (!textInputOpen)) {
			// Leaving the screen during play, without an open dialog, opens the pause menu as the
			// back key does, so the level music starts again on resume.
			backPressed = true;
			openPauseMenu();
		}
		isHidden = true;
	}

	public final void showNotify() {
		clearKeyLog();
		justShown = true;
		if ((introActive) && (!menuDialogOpen)) {
			instance.keyPressed(dataTable[31] - 50);
		}
		isHidden = false;
	}

	private static byte[] readRecord(String name) {
		RecordStore store = null;
		byte[] data = null;
		try {
			store = RecordStore.openRecordStore(name, false);
			// Every store holds one record, and its id is 1; any failure, including a missing
			// store, yields null.
			data = store.getRecord(1);
		} catch (Exception ex) {
		}
		try {
			if (store != null)
				store.closeRecordStore();
		} catch (Exception ex) {
		}
		return data;
	}

	private static boolean writeRecord(String name,
			byte[] data) {
		RecordStore store = null;
		boolean written = true;
		try {
			store = RecordStore.openRecordStore(name, true);
			ByteArrayOutputStream copy = new ByteArrayOutputStream();
			copy.write(data, 0,
					data.length);
			byte[] bytes = copy.toByteArray();
			// The first write adds record 1; later writes overwrite it so the store never grows
			// past one record.
			if (store.getNumRecords() == 0)
				store.addRecord(bytes, 0, bytes.length);
			else
				store.setRecord(1, bytes, 0,
						bytes.length);
		} catch (Exception ex) {
			written = false;
		}
		try {
			if (store != null)
				store.closeRecordStore();
		} catch (Exception ex) {
		}
		return written;
	}

	private static void deleteAllRecords() {
		String[] names = RecordStore.listRecordStores();
		for (int i = 0; i < names.length; i++) {
			try {
				RecordStore.deleteRecordStore(names[i]);
			} catch (Exception ex) {
			}
		}
		// Deleting the stores always ends the application, even when some deletions fail. The
		// settings written on the way out are the defaults of a fresh record.
		saveData = new byte[37];
		saveData[0] = 1;
		quitApp();
	}

	private static void closeResource() {
		if (resourceStream != null) {
			try {
				resourceStream.close();
			} catch (Exception ex) {
			}
			resourceStream = null;
		}
	}

	private static void openResource(String name, long offset) {
		try {
			periodicUpdate(4, (int) offset);
			closeResource();
			DataInputStream stream = new DataInputStream(
					instance.getClass().getResourceAsStream(
							new StringBuffer().append("/")
									.append(name).toString()));
			// skip may skip fewer bytes than asked, so it is repeated until the whole offset is
			// consumed.
			for (; offset > 0L;) {
				offset -= stream.skip(offset);
			}
			resourceStream = stream;
		} catch (Exception ex) {
		}
	}

	private static void readFully(int offset, int length,
			byte[] buffer) throws IOException {
		// read returning -1 at end of stream would move the counters the wrong way and never
		// finish, so the length must fit in the resource.
		while (length > 0) {
			int count = resourceStream.read(buffer, offset,
					length);
			offset += count;
			length -= count;
		}
	}

	private static byte[] loadBlock(int block, int offset,
			int size, byte[] buffer) {
		// The caller's buffer is reused when it is large enough; otherwise a new one of exactly
		// the requested size is made.
		if ((buffer == null) || (buffer.length < size))
			buffer = new byte[size];
		try {
			openResource(new StringBuffer().append("b").append(block)
					.toString(), offset);
			readFully(0, size, buffer);
			closeResource();
		} catch (IOException ex) {
		}
		return buffer;
	}

	private static void clearStrings(int group) {
		// dataTable from 323 gives the first string index of each group; group n covers indices up
		// to, not including, the start of group n + 1.
		for (int i = dataTable[(323 + group)]; i < dataTable[(323
				+ (group + 1))]; i++)
			stringTable[i] = null;
	}

	private static void loadStrings(int group) {
		// A group counts as loaded when its first string is non-null, so clearStrings must clear
		// the whole range for a reload to happen.
		if (stringTable[dataTable[(323 + group)]] != null)
			return;
		try {
			openResource("l", blockOffsets[group]);
			for (int i = dataTable[(323 + group)]; i < dataTable[(323
					+ (group + 1))]; i++)
				stringTable[i] = resourceStream.readUTF();
			closeResource();
		} catch (Exception ex) {
		}
	}

	private static String replacePlaceholder(String text,
			String value, int number) {
		String placeholder = new StringBuffer().append("%").append(number)
				.toString();
		int index;
		// Only the first occurrence of %n is replaced.
		if ((index = text.indexOf(placeholder)) == -1) {
			return text;
		}
		return new StringBuffer()
				.append(text.substring(0, index)).append(value)
				.append(
						text.substring(index + placeholder.length(), text
								.length())).toString();
	}

	private static void clearKeyLog() {
		keyLogCount = 0;
		for (int i = 0; i < 175; i++)
			keysHeld[i] = false;
	}

	// key codes are stored shifted by 50 so they index from zero
	public final void keyPressed(int keyCode) {
		lastKeyMs = (int) System.currentTimeMillis();
		int aboveRange;
		int belowRange;
		synchronized (keyLock) {
			keyLock.notifyAll();
			// Codes are shifted by 50 to index keysHeld, so only codes from -50 to 124 are kept.
			aboveRange = keyCode + 50 >= 175 ? 1 : 0;
			belowRange = keyCode < -50 ? 1 : 0;
		}
		if ((aboveRange | belowRange) != 0) {
			return;
		}
		keyEventPending = true;
		// The log has 20 slots; when it holds 19 entries it is cleared and held keys are reset
		// before the new event is added, so events are dropped rather than overflowing.
		if (keyLogCount >= 19) {
			clearKeyLog();
		}
		keyCode += 50;
		keyLogCodes[keyLogCount] = keyCode;
		keyLogPressed[keyLogCount] = true;
		keyLogCount += 1;
	}

	public final void keyReleased(int keyCode) {
		if (((keyCode + 50 >= 175 ? 1 : 0) | (keyCode < -50 ? 1 : 0)) != 0) {
			return;
		}
		keyEventPending = true;
		if (keyLogCount >= 19) {
			clearKeyLog();
		}
		keyCode += 50;
		keyLogCodes[keyLogCount] = keyCode;
		keyLogPressed[keyLogCount] = false;
		keyLogCount += 1;
	}

	// values from 65536 up pack a count (high half) and a table offset (low half)
	private static boolean isKeyHeld(int keys) {
		if (keys < 65536) {
			if (keys < 175) {
				return keysHeld[keys];
			}
			return false;
		}

		// The count in the high half says how many dataTable entries to check, starting at the
		// offset in the low half; a value of 3 << 16 | 10 checks entries 10 to 12.
		for (int i = 0; i < keys >> 16; i++) {
			if ((dataTable[((keys & 0xFFFF) + i)] < 175)
					&& (keysHeld[dataTable[((keys & 0xFFFF) + i)]])) {
				return true;
			}

		}

		return false;
	}

	private static boolean containsKeyCode(int code, int keys) {
		if (keys < 65536) {
			if (code == keys) {
				return true;
			}
			return false;
		}

		for (int i = 0; i < keys >> 16; i++) {
			if (dataTable[((keys & 0xFFFF) + i)] == code) {
				return true;
			}

		}

		return false;
	}

	private void requestRepaint() {
		paintDone = false;
		repaintRequested = true;
		repaint();
		// serviceRepaints blocks until paint has run, and paint draws only while repaintRequested
		// is set.
		serviceRepaints();
	}

	public final void paint(Graphics g) {
		cachedFontStyle = -1;
		if (!repaintRequested)
			return;
		repaintRequested = false;
		graphics = g;
		if (loadingPaint) {
			if (showLoadingBox) {
				String label = stringTable[18];
				for (int i = 0; i < 1 + dotPhase % 3; i++) {
					label = new StringBuffer().append(label).append(".")
							.toString();
				}

				dotPhase += 1;

				// The box is sized for the text with three dots plus a quarter, so it stays still
				// while the dots cycle.
				int width = measureText(0, new StringBuffer()
						.append(stringTable[18]).append("...").toString());
				width += (width >> 2);
				int rowHeight = smallBoldFont.getHeight();
				// The box is 2 text lines high and centred on y 120, with a one-pixel black shadow
				// offset below and left.
				int top = 120 - (rowHeight >> 1) - rowHeight;
				graphics.setColor(0);
				graphics.fillRect(160 - (width >> 1) - 1, top + 2, width, rowHeight << 1);
				graphics.setColor(1010612);
				graphics.fillRect(160 - (width >> 1), top, width, rowHeight << 1);
				graphics.setColor(16757760);
				graphics.drawRect(160 - (width >> 1), top, width, rowHeight << 1);
				drawStyledText(
						0,
						label,
						160 - (measureText(0, new StringBuffer().append(
								stringTable[18]).append("...").toString()) >> 1),
						120, 36);
				showLoadingBox = false;
			} else {
				drawLoading();
			}
		} else if (inGame) {
			if (fadeTime == 0)
				pickPalette();
			fillGradient(96, 0, 128, 240, primaryColor, secondaryColor, colorStep);
			drawBackgroundItems();
			drawBonusItems();
			drawWalls();
			drawCells();
			drawScorePopups();
			if ((level != 60)
					|| (((gameState < 18) || (gameState > 23))
							&& (gameState != 27) && (animMode <= 0))) {
				if ((!gameDialogOpen) && (!endlessMode) && (15 != gameState))
					drawFrame(16, 2, 238, 36, 0);
				if ((15 != gameState) && (12 != gameState))
					drawFrame(17, 318, 238, 40, 0);
			}

			drawNextPiece();
			if (!endlessMode) {
				drawHealthBar();
			}
			drawHud();
			if (overlayFirst)
				drawDialog();
			if ((gameState == 19) || (gameState == 20) || (gameState == 21)
					|| (gameState == 22)) {
				graphics.setColor(16777215);
				textOffset = 0;
				if ((flyerType == 0) && (gameState == 22)) {
					// flyerX and flyerY are 16.16 fixed point, so shifting right by 16 gives whole
					// pixels.
					drawStyledText(3, currentText, flyerX >> 16,
							flyerY >> 16, 20);
				}
				if (flyerType > 0)
					if (gameState == 20) {
						drawFrame(flyerType, flyerX >> 16,
								flyerY >> 16, 36, 0);
						drawFrame(56,
								(flyerX >> 16) - 11,
								(flyerY >> 16)
										- fontHeight(3) / 2 + 6, 36,
								0);
					} else {
						drawFrame(flyerType, flyerX >> 16,
								flyerY >> 16, 20, 0);
					}
			}
			drawCurrentPiece();
			drawParticles();
			if (messageTime > 0) {
				graphics.setColor(16777215);
				textOffset = 0;
				drawStyledText(1024, stringTable[(23 + messageIndex)], 160,
						messageY >> 11, 33);
				drawFrame(messageIcon, 160, messageY >> 11, 17, 0);
			}
			// The banner shows only when level and level - 1 fall in different ten-level groups of
			// the three-group cycle, for example level 11 against level 10.
			if ((gameState == 2)
					&& (((level - 1) / 10 % 3 + 1)
							% 3 != ((level - 2) / 10 % 3 + 1)
							% 3)) {
				graphics.setColor(16552455);
				textOffset = 0;
				drawStyledText(1024, stringTable[130], 160,
						bannerY >> 14, 33);
			}
			if ((gameState == 25) && (flyerType != -1)) {
				drawTile(flyerType, flyerX >> 16, flyerY >> 16);
			}
			if (creditsPhase >= 3) {
				graphics.setColor(16777215);
				textOffset = 0;
				if (creditsPhase != 4) {
					paintText(1024, 0, creditsScroll >> 11, lineTops[creditsLine]);
				}
				// Fade steps up to 3 draw a backdrop stage; beyond that the screen is filled with
				// black.
				if (creditsFade > 3) {
					graphics.setColor(0);
					graphics.fillRect(0, 0, 320, 240);
				} else {
					drawBackgroundPattern(creditsFade - 1);
				}
			}
			if (defeatTimer > -1) {
				graphics.setColor(16777215);
				textOffset = 0;
				drawStyledText(1024, stringTable[146], 160, defeatTextY, 17);
			}
			drawSoftKeyLabels(-1, -1);
			if (!overlayFirst)
				drawDialog();
		} else {
			drawMenu();
		}
		paintDone = true;
	}

	// paints the loading screen and waits until paint has run
	private static void syncFrame() {
		if (!paintDone)
			return;
		justShown = false;
		loadingPaint = true;
		instance.requestRepaint();
		// Busy-waits with yield until paint sets paintDone, so callers see the loading frame on
		// screen before going on.
		do {
			try {
				Thread.yield();
			} catch (Exception ex) {
			}
		} while (!paintDone);
		loadingPaint = false;
	}

	public GameScreen() {
		super(false);
	}

	public GameScreen(MainMidlet owner) {
		super(false);
		midlet = owner;
		instance = this;
		setFullScreenMode(true);
		// The thread is only created here; starting it is left to the caller.
		gameThread = new Thread(this);
	}

    /**
     * Main loop body: one-time setup, then one frame per pass until gameThread is set to null.
     * Every exit path checks gameThread again after any step that may have blocked or loaded
     * resources.
     */
    public final void run() {
        loadingAnimOn = false;
        loadedScoreTable = -1;
        paintDone = true;
        scrollMode = 0;
        startSlide(0, 0);
        scrollPosition = 0;
        scrollAccumulator = 0;
        slideStart = 0;
        text = null;
        try {
            // Reads the fixed-size tables from resource "i" in order: 1046 glyph bytes, 730 shorts
            // for dataTable, then 226 ints for blockOffsets. The order and counts must match the
            // resource layout exactly.
            openResource("i", 0L);
            glyphData = new byte[1046];
            readFully(0, 1046, glyphData);
            dataTable = new short[730];
            for (int index = 0; index < 730; index++)
                dataTable[index] = resourceStream.readShort();

            blockOffsets = new int[226];
            for (int index = 0; index < 226; index++)
                blockOffsets[index] = resourceStream.readInt();

            // An IOException skips closeResource and leaves later tables unfilled; the loop still
            // continues with whatever was read.
            closeResource();
        } catch (IOException ioexception) {
        }
        // loadingAnimOn is cleared at the top of run and set only at the end of this block,
        // so the block runs on every entry to run.
        if (!loadingAnimOn) {
            startTime = (int) System.currentTimeMillis();
            animTimer = 0;
            rawTime = 0;
            previousTime = 0;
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
            introActive = true;
            pendingMenu = -1;
            titleReady = false;
            gameInitialized = false;
            titleIndex = -1;
            resumeMenu = -1;
            cursorY = -1;
            menuDialogOpen = false;
            menuEnterTime = animTimer;
            // 512-entry sine table (16384 = 1.0) built with the recurrence s(n+1) = 2cos(step) * s(n) - s(n-1)
            short[] sines = new short[512];
            // Fixed-point seeds scaled by 2^30. 1073741824 is 1.0, the next value is cos of one
            // step, and 2147321946 is 2cos(step), all at that scale. Each new term is shifted down
            // by 16 to the 16384 = 1.0 scale.
            long cosPrev = 1073741824L;
            long cosCur = 1073660973L;
            // Index 128 holds the peak, 16384. The loop fills 130..255, the falling quarter after
            // the peak.
            sines[128] = 16384;
            sines[129] = 16382;
            // Starts at 2 because entries 128 and 129 are seeded by hand.
            for (int step = 2; step < 128; step++) {
                long cosNext = (cosCur * 2147321946L >> 30) - cosPrev;
                sines[step + 128 & 0x1ff] = (short) (cosNext >> 16);
                cosPrev = cosCur;
                cosCur = cosNext;
            }
            // Mirrors the 128..255 quarter, negated, into 257..384 (256 stays 0).
            for (int step = 127; step >= 0; step--)
                sines[384 - step & 0x1ff] = (short) -sines[step + 128 & 0x1ff];

            // Fills 385..511 and wraps into 0..127 via & 0x1ff, completing a full 512-step period.
            // The result is a sine over 512 steps, peaking at index 128.
            for (int step = 255; step > 0; step--)
                sines[step + 384 & 0x1ff] = (short) -sines[step + 128 & 0x1ff];

            sineTable = sines;
            gameScore = 0;
            worldScore = 0;
            level = 0;
            pendingScore = 0;
            gameState = 0;
            lastMoveTime = 0;
            drainSparkTimer = 0;
            resumeSaved = false;
            multiplier = 1;
            extraRows = 0;
            drainDelay = 0;
            shownAward = -1;
            lastEffectTime = 0;
            chainContinued = false;
            particleCount = 0;
            gameDialogOpen = false;
            overlayFirst = false;
            textBoxVisible = true;
            gameEnded = false;
            titleVisible = false;
            loadStrings(0);
            loadingAnimOn = true;
            loadSpriteGroup(0);
            showLoadingText = true;
        }
        gameLoaded = false;
        inGame = false;
        loadingPaint = false;
        justShown = false;
        showLoadingBox = false;
        isHidden = false;
        openMenus();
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
            for (int queued = 0; queued < keyLogCount; queued++) {
                int key = keyLogCodes[queued];
                if (keyLogPressed[queued]) {
                    keysHeld[key] = true;
                    // Page scrolling gets the first chance at a press. If it consumes the key, the
                    // menu and game handlers do not see it.
                    if (scrollMode != 0) {
                        int handled;
                        if ((scrollMode & 1) == 1) {
                            if (containsKeyCode(key, 196633)) {
                                scrollText(4);
                                handled = 1;
                            } else if (containsKeyCode(key, 196636)) {
                                scrollText(2);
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
                        // While a start is pending, menu keys are ignored until the start switch
                        // on the next frame.
                        if (!startRequested) {
                            if (menuDialogOpen) {
                                if (containsKeyCode(key, 458783))
                                    handleAction(14, 1);
                                if (containsKeyCode(key, 43))
                                    handleAction(15, 1);
                                // Clamps at 0. The prefix decrement already ran, so the index
                                // never stays negative.
                                if (containsKeyCode(key, 196633) && --listIndex < 0)
                                    listIndex = 0;
                                // The upper bound clamps to boxPageCount - 1 once the increment
                                // reaches it.
                                if (containsKeyCode(key, 196636) && ++listIndex >= boxPageCount - 1)
                                    listIndex = boxPageCount - 1;
                            } else if (introActive) {
                                // The title screen accepts its confirm key only after titleReady
                                // was set by the menu branch of a previous frame.
                                if (titleReady && containsKeyCode(key, 524328)) {
                                    introActive = false;
                                    unloadSpriteGroup(1);
                                    clearStrings(1);
                                    openMenus();
                                    clearKeyLog();
                                }
                            } else {
                                switch (menuType) {
                                    case 0:
                                    case 5: {
                                        // For menu types 0 and 5, up and down give step -1 or +1
                                        // and wrap around itemCount.
                                        int step = 0;
                                        if (containsKeyCode(key, 196633))
                                            step = -1;
                                        if (containsKeyCode(key, 196636))
                                            step = 1;
                                        // moves on until an item whose flag is 0
                                        while (step != 0) {
                                            blinkOn = true;
                                            lastBlinkTime = animTimer;
                                            if ((menuCursor += step) < 0)
                                                menuCursor = itemCount - 1;
                                            if (menuCursor >= itemCount)
                                                menuCursor = 0;
                                            if ((dataTable[628 + ((menuItems[menuCursor] << 2) + 2)]) == 0)
                                                step = 0;
                                        }
                                        int item = menuItems[menuCursor];
                                        if (!containsKeyCode(key, 458783) && !containsKeyCode(key, 196656)
                                                && !containsKeyCode(key, 196659))
                                            break;
                                        // Mode 1 is the primary select key, 2 and 3 are two
                                        // alternate keys. The primary wins if several codes match.
                                        int mode = 1;
                                        if (!containsKeyCode(key, 458783)) {
                                            if (containsKeyCode(key, 196656)) {
                                                mode = 2;
                                            } else if (containsKeyCode(key, 196659)) {
                                                mode = 3;
                                            }
                                        }
                                        handleAction(item, mode);
                                        break;
                                    }
                                    case 2: {
                                        /* ---- list menus: level select (9, 10), award and score pages (11, 12) ---- */
                                        int menuId = menuStack[menuDepth];
                                        switch (menuId) {
                                            case 9:
                                            case 10:
                                                if (containsKeyCode(key, 458764)) {
                                                    // In submenu 10, a row past listLast cannot be
                                                    // chosen.
                                                    if (menuId == 10 &&
                                                            isPastBoundary(listCursor))
                                                        break;
                                                    if (menuId == 9) {
                                                        // In submenu 9, only pages below listPages can
                                                        // be opened.
                                                        if (listCursor + listScroll >= listPages)
                                                            break;
                                                        listPage = listCursor + listScroll;
                                                        pushMenu(10);
                                                    } else {
                                                        endlessMode = false;
                                                        resumeSaved = false;
                                                        // Level index is page * 10 + row. For example, page
                                                        // 2, row 3 with scroll 1 gives level 24.
                                                        selectedLevel = listPage * 10 + listCursor + listScroll;
                                                        startRequested = true;
                                                    }
                                                }
                                                // Remembers whether back was pressed from the inner
                                                // list, before popping.
                                                if (containsKeyCode(key, 43)) {
                                                    if (menuId == 10) {
                                                        fromLevelList = true;
                                                    } else {
                                                        fromLevelList = false;
                                                    }
                                                    popMenu();
                                                }
                                                if (containsKeyCode(key, 196611)) {
                                                    // Submenu 9 has 6 entries and submenu 10 has 10.
                                                    int limit = 10;
                                                    if (menuId == 9)
                                                        limit = 6;
                                                    // The long expression is the number of rows that fit
                                                    // on a 240-pixel screen below the header, using
                                                    // small-font height plus 2 per row. The list scrolls
                                                    // only when the cursor is within two rows of the
                                                    // bottom and more entries remain.
                                                    if (listScroll + (240 - (6 + fontHeight(1024))
                                                            - (12 + fontHeight(1024) + (6 + fontHeight(1024)) + 2 + 18 + 1) - 2)
                                                            / (fontHeight(1024) + 2) < limit && listCursor >= (240 - (6 + fontHeight(1024))
                                                            - (12 + fontHeight(1024) + (6 + fontHeight(1024)) + 2 + 18 + 1) - 2)
                                                            / (fontHeight(1024) + 2) - 2) {
                                                        listScroll++;
                                                    } else {
                                                        listCursor++;
                                                    }
                                                }
                                                if (containsKeyCode(key, 196608)) {
                                                    // Moving up scrolls the list while the cursor sits
                                                    // on row 0 or 1 and there is scrolled-off content.
                                                    if (listScroll > 0 && listCursor <= 1) {
                                                        listScroll--;
                                                        break;
                                                    }
                                                    listCursor--;
                                                }
                                                break;
                                            case 11:
                                            case 12:
                                                if (containsKeyCode(key, 43)) {
                                                    popMenu();
                                                    setScrollMode(0, true);
                                                }
                                                if (containsKeyCode(key, 196617)) {
                                                    // slideMode holds the slide direction (1 forward,
                                                    // 3 back). A press during a running slide holds
                                                    // the slide 400 ms while the new page is taken.
                                                    if (slideMode > 0)
                                                        slideHoldUntil = animTimer + 400;
                                                    targetPage++;
                                                    slideMode = 1;
                                                }
                                                if (containsKeyCode(key, 196614)) {
                                                    if (slideMode > 0)
                                                        slideHoldUntil = animTimer + 400;
                                                    targetPage--;
                                                    slideMode = 3;
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        // Any up or down key in this menu counts as cursor
                                        // movement for the highlight timer. The back-key handling
                                        // below is skipped.
                                        if (!containsKeyCode(key, 196633) && !containsKeyCode(key, 196636))
                                            continue;
                                        blinkOn = true;
                                        lastBlinkTime = animTimer;
                                        continue;
                                    }
                                    default:
                                        break;
                                }
                                // Back at the root returns to the loaded game (action 11) if there
                                // is one, otherwise quits (action 5). Deeper in the menus it pops
                                // one level (action 13).
                                if (containsKeyCode(key, 43)) {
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
                        // Dialog keys depend on gameState. States 22 and 27 close only once all
                        // score, bonus and timers are settled. States 19..23 use confirm to start
                        // the bonus sequence.
                        if (gameDialogOpen) {
                            if (gameState != 22 && gameState != 27) {
                                if (gameState != 23 && (gameState < 19 || gameState > 22)) {
                                    if (containsKeyCode(key, 458764)) {
                                        dialogPhase = -1;
                                        dialogFade = 0;
                                        // In state 12, confirming sets gameFinishing to endlessMode, so a
                                        // normal game retries; the back key sets it to true when not
                                        // endless, which finishes the game.
                                        if (gameState == 12)
                                            gameFinishing = endlessMode;
                                    }
                                    if (gameState == 12 && !endlessMode && containsKeyCode(key, 43)) {
                                        dialogPhase = -1;
                                        dialogFade = 0;
                                        gameFinishing = true;
                                    }
                                } else if (containsKeyCode(key, 458764)) {
                                    payBonus();
                                }
                            } else if (pendingScore == 0 && flyerType == -1 && messageTime == 0) {
                                closeDialog();
                                setState(26);
                            } else if (containsKeyCode(key, 458764)) {
                                payBonus();
                            }
                        }
                        // During the credits scroll, confirm jumps to the credits fade-out phase.
                        if (creditsPhase >= 3) {
                            if (containsKeyCode(key, 458764))
                                creditsPhase = 4;
                        } else if (containsKeyCode(key, 43) && 12 != gameState) {
                            // On the final level (60), the pause is blocked during the end sequence
                            // (states 18..23 and 27, or while animMode is positive).
                            if (level != 60 || (gameState < 18 || gameState > 23) && gameState != 27 && animMode <= 0) {
                                backPressed = true;
                                openPauseMenu();
                            }
                        } else if (!gameDialogOpen && (gameState == 0 || 15 == gameState) && messageTime == 0) {
                            if (11 != gameState) {
                                if (15 == gameState && containsKeyCode(key, 131095)) {
                                    transition(15);
                                } else if (!endlessMode && containsKeyCode(key, 131095)) {
                                    setState(10);
                                } else if (!boardChanged && pieceCell > -1) {
                                    if (containsKeyCode(key, 196614))
                                        moveLeft();
                                    if (containsKeyCode(key, 196617))
                                        moveRight();
                                    if (containsKeyCode(key, 196611))
                                        fastDrop = true;
                                    if (containsKeyCode(key, 196608)) {
                                        flipPiece();
                                        lastMoveTime = accumMs;
                                    }
                                    if (containsKeyCode(key, 262163)) {
                                        swapPieceSides();
                                        lastMoveTime = accumMs;
                                    }
                                }
                            }
                        }
                    }
                } else if (keysHeld[key]) {
                    keysHeld[key] = false;
                }
            }
            // The queue is emptied after handling, so every event is processed exactly once.
            keyLogCount = 0;
            if (gameThread == null)
                return;
            // Held page keys scroll continuously at 48 units per ms, stopping at the first and
            // last page.
            if ((scrollMode & 1) != 0) {
                if (isKeyHeld(196633) && !isSliding() && (topLine > 0 || scrollPosition > 0))
                    advanceScroll(-frameDelta * 48);
                if (isKeyHeld(196636) && !isSliding() && topLine < scrollLines - 1)
                    advanceScroll(frameDelta * 48);
            }
            if (inGame) {
                // ---- game loop update ----
                int stayInGame;
                if (leaveGame) {
                    stayInGame = 0;
                } else {
                    if (backPressed) {
                        musicPending = true;
                        startLevelMusic();
                        backPressed = false;
                    }
                    if (multiplierFlyTime > -1) {
                        // The multiplier badge flies for 512 ms. When it lands, two bursts of
                        // sparks fire at its end position.
                        if ((multiplierFlyTime += frameDelta) > 512) {
                            multiplierFlyTime = -1;
                            for (int spark = 0; spark < 6; spark++)
                                spawnBurst(meterIconX + 14, meterIconY - 15, nextRandom() % 4 - 4 << 11, nextRandom() % 4 - 2 << 11, 0, 4000,
                                        600 + (nextRandom() & 0x1ff));
                            for (int spark = 0; spark < 8; spark++)
                                spawnBurst(meterIconX + 14, meterIconY - 15, nextRandom() % 5 - 3 << 11, nextRandom() % 5 - 5 << 11, 0, 4000,
                                        600 + (nextRandom() & 0x1ff));
                        } else {
                            flyX = lerp(meterIconX, 320, multiplierFlyTime, 512);
                            flyY = lerp(0, meterIconY, multiplierFlyTime, 512);
                        }
                    }
                    // Starts the next queued combo flight, at most one per frame, only when
                    // nothing else animates. comboQueue holds three slots of (kind, x, y); kind
                    // 33+ is pending, -1 is free.
                    if (gameState != 28 && queuedCombos > 0 && flyerType == -1 && animMode == 0) {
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
                    // A pending award starts only when no award is showing. It takes the lowest
                    // unlocked index and runs 3000 ms.
                    if (messageTime == 0 && pendingAwards > 0) {
                        // If pendingAwards is positive but no flag is set, shownAward keeps its
                        // previous value.
                        for (int award = 0; award < 19; award++) {
                            if (newAchievements[award]) {
                                shownAward = award;
                                newAchievements[award] = false;
                                break;
                            }
                        }
                        pendingAwards--;
                        startColorFade(3);
                        messageTime = 3000;
                        messageIcon = 19 + shownAward;
                        messageIndex = shownAward;
                        // 491520 is 240 pixels in the << 11 fixed point that messageY uses, so the
                        // banner starts at the bottom edge.
                        messageY = 491520;
                        awardSmokeTimer = 0;
                    } else {
                        if (!gameDialogOpen && endlessMode && messageTime < 1 && !boardCollapsing) {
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
                                    if (boardCells[cell] != 0) {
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
                                        if (boardOriginY + (cell >> 4) * 13 + (cellTimers[cell] >> 12) + boardYOffset > 240) {
                                            boardCells[cell] = 0;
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
                            primaryColor = ((fadeFromA & 0xff00ff) * (256 - (strength * (256 - blendFactor) >> 8))
                                    + (colorA & 0xff00ff) * (strength * (256 - blendFactor) >> 8) & ~0xff00ff | (fadeFromA & 0xff00)
                                    * (256 - (strength * (256 - blendFactor) >> 8)) + (colorA & 0xff00) * (strength * (256 - blendFactor) >> 8) & 0xff0000)
                                    >> 8;
                            secondaryColor = ((fadeFromB & 0xff00ff) * (256 - (strength * (256 - blendFactor) >> 8))
                                    + (colorB & 0xff00ff) * (strength * (256 - blendFactor) >> 8) & ~0xff00ff | (fadeFromB & 0xff00)
                                    * (256 - (strength * (256 - blendFactor) >> 8)) + (colorB & 0xff00) * (strength * (256 - blendFactor) >> 8) & 0xff0000)
                                    >> 8;
                            // When the fade ends, the next theme is chosen by whichever of bonus,
                            // credits or game-over is active.
                            if (fadeTime < 1) {
                                fadeTime = 0;
                                if (messageTime > 0)
                                    startColorFade(3);
                            }
                            if (fadeTime < 1) {
                                fadeTime = 0;
                                if (creditsPhase > 0)
                                    startColorFade(4);
                                if (gameState == 12)
                                    startColorFade(5);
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
                            endFever(false);
                        if (blinkTimer > 0 && (blinkTimer -= frameDelta) < 1)
                            blinkTimer = 0;
                        boardUpdate: {
                            if (messageTime < 1 && !gameDialogOpen && (gameState == 0 || gameState == 25) && animMode == 0) {
                                // While releaseDelay runs, board logic pauses. When it ends, cells
                                // in 993..1000 lose their 992 offset and become ordinary colours
                                // 1..8.
                                if (releaseDelay != 0) {
                                    if ((releaseDelay -= frameDelta) > 0)
                                        break boardUpdate;
                                    releaseDelay = 0;
                                    for (int cell = 0; cell < 240; cell++) {
                                        if (boardCells[cell] > 992 && boardCells[cell] <= 1000)
                                            boardCells[cell] -= 992;
                                    }
                                    boardChanged = true;
                                }
                                if (!boardChanged && pieceCell > -1) {
                                    // Held keys repeat the side move only after the previous slide
                                    // animation has finished.
                                    if (pieceShiftOffset == 0) {
                                        if (isKeyHeld(196614)) {
                                            moveLeft();
                                        } else if (isKeyHeld(196617)) {
                                            moveRight();
                                        }
                                    }
                                    if (isKeyHeld(196611))
                                        fastDrop = true;
                                    // Held rotate and swap repeat at most every 150 ms.
                                    if (isKeyHeld(196608) && accumMs > lastMoveTime + 150) {
                                        flipPiece();
                                        lastMoveTime = accumMs;
                                    }
                                    if (isKeyHeld(262163) && accumMs > lastMoveTime + 150) {
                                        swapPieceSides();
                                        lastMoveTime = accumMs;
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
                                    if (pieceShiftOffset > 0) {
                                        // pieceShiftOffset is the visual slide in units where 32000 is
                                        // one cell. It decays at 384 per ms.
                                        if ((pieceShiftOffset -= frameDelta * 384) < 0)
                                            pieceShiftOffset = 0;
                                    } else if (pieceShiftOffset < 0 && (pieceShiftOffset += frameDelta * 384) > 0) {
                                        pieceShiftOffset = 0;
                                    }
                                    int divisor;
                                    // The divisor is at least 1. For frames up to 166 ms it is 1
                                    // and the timer falls by frameDelta * dropSpeed; longer frames
                                    // divide the rate.
                                    if ((divisor = frameDelta * 384 / 32000) < 1)
                                        divisor = 1;
                                    pieceFallOffset -= frameDelta * dropSpeed / divisor;
                                    // Each 32000 units of pieceFallOffset is one row step of 16 cells. A
                                    // long frame may move several rows.
                                    while (pieceFallOffset <= 0) {
                                        pieceFallOffset += 32000;
                                        if (isBlocked(pieceCell += 16)) {
                                            // Cells below are staggered, so a blocked piece first
                                            // slides diagonally left, then right. This does not
                                            // happen in fast drop.
                                            if (!fastDrop && !isBlocked(pieceCell - 1)) {
                                                pieceShiftOffset += 32000;
                                                pieceCell--;
                                                continue;
                                            }
                                            if (!fastDrop && !isBlocked(pieceCell + 1)) {
                                                pieceShiftOffset -= 32000;
                                                pieceCell++;
                                                continue;
                                            }
                                            // the piece lands: its three parts go onto the board
                                            pieceCell -= 16;
                                            boardCells[pieceCell] = pieceTiles[0];
                                            cellShifts[pieceCell] = pieceShiftOffset * 112 / 32000;
                                            cellTimers[pieceCell] = 0;
                                            cellShifts[pieceCell + pieceOrientation * 15] = pieceShiftOffset * 112 / 32000;
                                            cellTimers[pieceCell + pieceOrientation * 15] = 0;
                                            cellShifts[pieceCell + pieceOrientation * 17] = pieceShiftOffset * 112 / 32000;
                                            cellTimers[pieceCell + pieceOrientation * 17] = 0;
                                            if (pieceOrientation == -1) {
                                                // When the piece is flipped, the order of the side
                                                // colours is swapped so they keep their screen
                                                // positions.
                                                boardCells[pieceCell + pieceOrientation * 15] = pieceTiles[2];
                                                boardCells[pieceCell + pieceOrientation * 17] = pieceTiles[1];
                                            } else {
                                                boardCells[pieceCell + pieceOrientation * 15] = pieceTiles[1];
                                                boardCells[pieceCell + pieceOrientation * 17] = pieceTiles[2];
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
                                        if (boardCells[cell] > 0 && boardCells[cell] < 25 || boardCells[cell] < 0 || boardCells[cell] >= 33 && boardCells[cell] <= 39) {
                                            if (cellTimers[cell] > 0 && popping == 0) {
                                                cellTimers[cell] -= frameDelta;
                                                boardChanged = true;
                                                if (cellTimers[cell] < 0) {
                                                    cellTimers[cell] = 0;
                                                    // Goal cell 39 reaching the bottom rows (224+)
                                                    // bursts sparks when its settle timer ends.
                                                    if (boardCells[cell] == 39 && cell >= 224) {
                                                        for (int spark = 0; spark < 13; spark++) {
                                                            spawnBurst(cellCenterX(cell), cellCenterY(cell), nextRandom() % 5 - 2 << 11,
                                                                    nextRandom() % 5 - 6 << 11, 0, 4000,
                                                                    800 + (nextRandom() & 0x1ff));
                                                        }
                                                    }
                                                }
                                            } else if (cellTimers[cell] < 0) {
                                                cellTimers[cell] += frameDelta;
                                                boardChanged = true;
                                                if (boardCells[cell] <= -20000)
                                                    spawnJitteredPuff(cellCenterX(cell), cellCenterY(cell), nextRandom() % 5 - 2 << 9, nextRandom() % 5 - 3 << 10,
                                                            300 + nextRandom() % 100);
                                                // A pop finishes when its timer reaches 0. Specials
                                                // 34..36 fire early at -200 ms.
                                                if (cellTimers[cell] >= 0 || boardCells[cell] > 33 && boardCells[cell] < 37 && cellTimers[cell] >= -200) {
                                                    cleared++;
                                                    // Each clear adds its on-screen centre. Columns are
                                                    // 8 pixels apart, rows 13.
                                                    sumX += boardOriginX + ((cell & 0xf) << 3) + 8;
                                                    sumY += boardOriginY + (cell >> 4) * 13 + boardYOffset + 8;
                                                    int removeCell = 1;
                                                    // Special 36 stays on the board so its own long pop
                                                    // (-20036 marker) can play out.
                                                    if (boardCells[cell] == 36)
                                                        removeCell = 0;
                                                    if (boardCells[cell] >= 33 && boardCells[cell] < 37) {
                                                        int center = cell;
                                                        int kind = boardCells[cell];
                                                        specialTriggered = true;
                                                        int hits = 0;
                                                        int goalCell = 0;
                                                        // Before a blast, the goal cell is found so it can
                                                        // be restored afterwards; blasts must not remove it.
                                                        if (levelGoal == 2) {
                                                            for (int search = 0; search < 240; search++) {
                                                                if (boardCells[search] == 39) {
                                                                    goalCell = search;
                                                                    break;
                                                                }
                                                            }
                                                        }
                                                        switch (kind) {
                                                            case 34:
                                                                // clears a diamond-shaped area around the cell
                                                                for (int row = -2; row < 3; row++) {
                                                                    // Columns span ±(4 - |row|), giving widths 5, 7, 9, 7, 5 for
                                                                    // rows -2..2. Each
                                                                    // target is kept within its own row.
                                                                    for (int col = abs(row) - 4; col <= -(abs(row) - 4); col++) {
                                                                        int target = center + col + row * 16;
                                                                        int rowStart = (center + row * 16) / 16 << 4;
                                                                        if (target >= rowStart && target < rowStart + 16 && target < 240
                                                                                && parityDiffers(target) && boardCells[target] != 100
                                                                                && (boardCells[target] < 33 || boardCells[target] >= 37)) {
                                                                            int far = 1;
                                                                            // The inner core pops 80 ms sooner than the rim.
                                                                            if (abs(row) < 2 && abs(col) < 3)
                                                                                far = 0;
                                                                            if (boardCells[target] != 0)
                                                                                hits++;
                                                                            if (boardCells[target] < 0)
                                                                                boardCells[target] = 0;
                                                                            // The value -(colour) - 10000 marks a cell as
                                                                            // blast-popped while keeping its colour.
                                                                            boardCells[target] = -abs(boardCells[target]) - 10000;
                                                                            cellTimers[target] = -400 - far * 80;
                                                                        }
                                                                    }
                                                                }
                                                                break;
                                                            case 35: {
                                                                // clears a vertical strip through the cell
                                                                int beamX;
                                                                spawnTrail(beamX = boardOriginX + ((center & 0xf) << 4) / 2 + 8,
                                                                        boardOriginY + (center >> 4) * 13 + 8, beamX, 240, 146, 83);
                                                                spawnTrail(beamX, boardOriginY + (center >> 4) * 13 + 8, beamX, 0, 146, 83);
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
                                                                        if (parityDiffers(target + col) && boardCells[target + col] != 100
                                                                                && (boardCells[target + col] < 33
                                                                                || boardCells[target + col] >= 37)) {
                                                                            if (boardCells[target + col] != 0)
                                                                                hits++;
                                                                            if (boardCells[target + col] < 0)
                                                                                boardCells[target + col] = 0;
                                                                            boardCells[target + col] = -abs(boardCells[target + col]) - 10000;
                                                                            cellTimers[target + col] = -400 - downDistance * 40;
                                                                        }
                                                                    }
                                                                }
                                                                int upDistance = 0;
                                                                // The upward sweep stops above the top two rows
                                                                // (cell 32) and spares specials like the downward one.
                                                                for (int target = center; target > 32; target -= 16) {
                                                                    upDistance++;
                                                                    for (int col = firstCol; col <= lastCol; col++) {
                                                                        if (parityDiffers(target + col) && boardCells[target + col] != 100
                                                                                && (boardCells[target + col] < 33
                                                                                || boardCells[target + col] >= 37)) {
                                                                            if (boardCells[target + col] != 0)
                                                                                hits++;
                                                                            if (boardCells[target + col] < 0)
                                                                                boardCells[target + col] = 0;
                                                                            boardCells[target + col] = -abs(boardCells[target + col]) - 10000;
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
                                                                boardCells[center] = -20036;
                                                                cellTimers[center] = -1400;
                                                                for (; usedColors < 8 && (specialColor = specialQueue[0]) != 0; usedColors++) {
                                                                    for (int slot = 0; slot < 7; slot++)
                                                                        specialQueue[slot] = specialQueue[slot + 1];
                                                                    for (int target = 0; target < 240; target++) {
                                                                        if (abs(boardCells[target]) > 0 && abs(boardCells[target]) < 33
                                                                                && (abs(boardCells[target]) - 1) % 8 == specialColor - 1) {
                                                                            hits++;
                                                                            boardCells[target] = -abs(boardCells[target]) - 20000;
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
                                                            boardCells[goalCell] = 39;
                                                            cellTimers[goalCell] = 0;
                                                        }
                                                        if (hits != 0) {
                                                            // Each hit adds the special's own centre once more.
                                                            sumX += (boardOriginX + ((cell & 0xf) << 3) + 8) * hits;
                                                            sumY += (boardOriginY + (cell >> 4) * 13 + boardYOffset + 8) * hits;
                                                            cleared += hits;
                                                        }
                                                    }
                                                    // A cell cleared by a blast (<= -10000) was already
                                                    // counted as a hit, so it is taken back out here.
                                                    if (boardCells[cell] <= -10000) {
                                                        cleared--;
                                                        sumX -= boardOriginX + ((cell & 0xf) << 3) + 8;
                                                        sumY -= boardOriginY + (cell >> 4) * 13 + boardYOffset + 8;
                                                    }
                                                    if (!endlessMode && !targetDefeated) {
                                                        int trailDelay = spawnSparkTrail(boardOriginX + ((cell & 0xf) << 4) / 2 + 8,
                                                                boardOriginY + (cell >> 4) * 13 + 8, healthBarWidth - 9, 9, 100);
                                                        // Damage starts when the first spark of this batch
                                                        // arrives; later trails do not delay it.
                                                        if (damageStartTime == 0) {
                                                            if (trailDelay == 0) {
                                                                damageStartTime = 0;
                                                            } else {
                                                                damageStartTime = accumMs + trailDelay;
                                                            }
                                                        }
                                                    }
                                                    if (removeCell != 0) {
                                                        cellTimers[cell] = 0;
                                                        cellShifts[cell] = 0;
                                                        boardCells[cell] = 0;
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
                                            // A settled cell tries to fall straight, then
                                            // diagonally down, then to a side step if the row and
                                            // column parity agree. The side tried first mirrors
                                            // when the last piece landed in column 2.
                                            if (cellTimers[cell] == 0 && cellShifts[cell] == 0 && boardCells[cell] != 0 && popping == 0) {
                                                int firstDiagonal = -2;
                                                int secondDiagonal = 2;
                                                if ((lastPieceCell & 0xf) == 2) {
                                                    secondDiagonal = -2;
                                                    firstDiagonal = 2;
                                                }
                                                int firstStep = -1;
                                                int secondStep = 1;
                                                if ((lastPieceCell & 0xf) == 2) {
                                                    secondStep = -1;
                                                    firstStep = 1;
                                                }
                                                if (canMove(cell, 0)) {
                                                    moveCell(cell, 0);
                                                } else if (canMove(cell, firstDiagonal)) {
                                                    moveCell(cell, firstDiagonal);
                                                } else if (canMove(cell, secondDiagonal)) {
                                                    moveCell(cell, secondDiagonal);
                                                } else if ((cell >> 4 & 1) == 0 && (cell & 1) == 0
                                                        || (cell >> 4 & 1) == 1 && (cell & 1) == 1) {
                                                    if (canMove(cell, firstStep)) {
                                                        moveCell(cell, firstStep);
                                                    } else if (canMove(cell, secondStep)) {
                                                        moveCell(cell, secondStep);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    if (cleared != 0) {
                                        // cleared is nonzero here, so the average is safe.
                                        clearCenterX = sumX / cleared;
                                        clearCenterY = sumY / cleared;
                                        comboCheck: {
                                            // Five or more cleared without a special queues a
                                            // combo of level 0..3 (5, 6, 7, 8+). Up to three can
                                            // be queued.
                                            if (!specialTriggered && cleared >= 5 && queuedCombos < 3) {
                                                int comboLevel = 0;
                                                if (cleared >= 8) {
                                                    comboLevel = 3;
                                                } else if (cleared == 7) {
                                                    comboLevel = 2;
                                                } else if (cleared == 6) {
                                                    comboLevel = 1;
                                                } else if (cleared == 5) {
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
                                                        queuedCombos++;
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                        if ((cellsRemaining -= cleared) < 1)
                                            cellsRemaining = 0;
                                        pendingDamage += cleared;
                                        // Score is cleared cells * 20 * chainStep * multiplier.
                                        // For example, 4 cells at step 2 and x3 gives 480.
                                        // chainStep is 1 for the first group popped after a landing.
                                        int gained = cleared * 20 * chainStep * multiplier;
                                        pendingScore += gained;
                                        scoreTimer += gained * 5;
                                        int popupX = sumX / cleared;
                                        int popupY = sumY / cleared;
                                        int popupPoints = gained;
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
                                        if (boardCells[cell] > 0 && boardCells[cell] < 33) {
                                            specialColor = 0;
                                            // countConnected marks group cells negative and may
                                            // set specialColor. Groups found later in the same
                                            // scan pop 400 ms later each.
                                            if (countConnected(cell, boardCells[cell]) >= 4) {
                                                for (int other = 0; other < 240; other++) {
                                                    if (boardCells[other] < 0 && cellTimers[other] >= 0)
                                                        cellTimers[other] = -400 - chainDepth * 400;
                                                    if (-boardCells[other] < 37 && -boardCells[other] >= 33) {
                                                        if (-boardCells[other] != 33)
                                                            bigSpecial = 1;
                                                        startColorFade(2);
                                                        specialTriggered = true;
                                                        boardCells[other] = -boardCells[other];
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
                                                        startColorFade(7);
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
                                                            spawnBurst(sparkX, scoreTargetY, nextRandom() % 5 - 2 << 11, nextRandom() % 6 - 4 << 11, 0,
                                                                    2000, 600 + (nextRandom() & 0x1ff));
                                                        }
                                                    }
                                                } else {
                                                    chainCount = 0;
                                                }
                                            } else {
                                                // A group smaller than 4 has its marks undone.
                                                for (int other = 0; other < 240; other++) {
                                                    if (boardCells[other] < 0 && cellTimers[other] == 0 || -boardCells[other] < 37 && -boardCells[other] >= 33)
                                                        boardCells[other] = -boardCells[other];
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
                                            } else if (boardCells[cell] < 37 && boardCells[cell] >= 33 && cellTimers[cell] <= -400) {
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
                                            boardChanged = updateColorPool();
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
                                                                    if (boardCells[240 - col - 1] == 39)
                                                                        break goalReached;
                                                                }
                                                                levelCleared = 0;
                                                                break goalCheck;
                                                            }
                                                            for (int cell = 239; cell >= 0; cell--) {
                                                                if (boardCells[cell] > 0 && boardCells[cell] < 33) {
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
                                                pieceTiles[3] = 0;
                                                pieceTiles[4] = 0;
                                                pieceTiles[5] = 0;
                                                animMode = 1;
                                                flyerType = -1;
                                                for (int slot = 0; slot < 9; slot += 3) {
                                                    comboQueue[slot] = -1;
                                                }
                                                gameState = 0;
                                                queuedCombos = 0;
                                            } else if (pieceCell == -1 && !boardChanged) {
                                                int released;
                                                // Cells above 1000 rise 8 per step, once per cycle.
                                                // When any reaches 1000 or less, releaseDelay
                                                // starts.
                                                if (cellsRising && !riseStepped) {
                                                    riseStepped = true;
                                                    cellsRising = false;
                                                    released = 0;
                                                    for (int cell = 0; cell < 240; cell++) {
                                                        if (boardCells[cell] > 1000) {
                                                            boardCells[cell] -= 8;
                                                            if (boardCells[cell] <= 1000) {
                                                                released = 1;
                                                            } else {
                                                                cellsRising = true;
                                                            }
                                                        }
                                                    }
                                                } else {
                                                    released = 0;
                                                }
                                                if (released != 0) {
                                                    releaseDelay = 700;
                                                } else if (!busy) {
                                                    // a filled cell in the top three rows ends the game, otherwise the next piece comes in
                                                    int topCell = 0;
                                                    while (true) {
                                                        if (topCell >= 48) {
                                                            for (int slot = 0; slot < 9; slot += 3)
                                                                comboQueue[slot] = -1;
                                                            specialTriggered = false;
                                                            pieceShiftOffset = 0;
                                                            pieceOrientation = 1;
                                                            boardChanged = false;
                                                            riseStepped = false;
                                                            for (int part = 0; part < 6; part++)
                                                                pieceOffsets[part] = 0;
                                                            pieceCell = 24;
                                                            pieceFallOffset = 32000;
                                                            dropSpeed = baseDropSpeed;
                                                            fastDrop = false;
                                                            for (int part = 0; part < 3; part++) {
                                                                pieceTiles[part] = pieceTiles[part + 3];
                                                                // The preview queue shifts: parts 3..5 move to 0..2,
                                                                // and three new random colours come from the pool.
                                                                pieceTiles[part + 3] = colorPool[nextRandom() % colorCount];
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
                                                            resumeSaved = false;
                                                            chainContinued = false;
                                                            chainStep = 0;
                                                            break;
                                                        }
                                                        if (boardCells[topCell] != 0 && boardCells[topCell] != 100) {
                                                            // level is lowered so that a retry replays the same
                                                            // level.
                                                            level--;
                                                            boardCollapsing = true;
                                                            startColorFade(5);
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
                            if (accumMs >= lastEffectTime + 200) {
                                if (creditsPhase >= 3)
                                    addParticle(nextRandom() % 112 + 96 + 8, -16, 0, 0, 0, 4096, 115 + nextRandom() % 8, 10000, 4);
                                for (int puff = 0; puff < 4; puff++)
                                    spawnPuff(nextRandom() % 128 + 96, 0, 6000);
                                if (creditsPhase >= 3 && nextRandom() % 3 == 0)
                                    spawnBurst(nextRandom() % 128 + 96 + 8, -16, 0, 0, 0, 4096, 1500);
                                lastEffectTime = accumMs;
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
                                } else if (creditsScroll >> 11 < -fontHeight(1024)) {
                                    // Each line scrolled off the top advances to the next credit
                                    // line; the last one starts the fade.
                                    if (++creditsLine >= wrappedLines)
                                        creditsPhase = 4;
                                    creditsScroll += fontHeight(1024) << 11;
                                }
                            }
                        }
                        backgroundUpdate: {
                            if (messageTime == 0) {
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
                                            spawnBackgroundItems(false);
                                        }
                                    } else {
                                        spawnBackgroundItems(false);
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
                                        boardYOffset = ((backgroundOffset -= scroll) >> 10) + (240 + 26 * (extraRows + 1) - 6);
                                        if ((backgroundOffset >> 10) + (240 + 26 * (extraRows + 1) - 6) < 0)
                                            transition(2);
                                        // On a theme change every 10 levels, smoke follows the
                                        // boundary.
                                        if (((level - 1) / 10 % 3 + 1) % 3 != ((level - 2) / 10 % 3 + 1) % 3) {
                                            if (abs(backgroundOffset >> 10) > 6 * (240 + 26 * (extraRows + 1) - 6) / 8) {
                                                bannerY -= scroll << 14 >> 10;
                                            } else if (bannerY >> 14 > 0) {
                                                for (int puff = 0; puff < 2; puff++) {
                                                    spawnSpreadPuff(160, bannerY >> 14, nextRandom() % 7 - 3 << 11, -8192 - (nextRandom() % 4 << 10),
                                                            0, 4096, 1000 + nextRandom() % 200);
                                                }
                                                spawnBurst(160, bannerY >> 14, nextRandom() % 7 - 3 << 11, -8192 - (nextRandom() % 4 << 10), 0,
                                                        4096, 1000 + nextRandom() % 200);
                                            }
                                        }
                                    }
                                    if (gameState == 1)
                                        transition(1);
                                    if (pendingDamage > 0 && accumMs >= damageStartTime && damageStartTime != 0) {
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
                                                spawnJitteredPuff(healthBarWidth, 9, nextRandom() % 5 - 2 << 9, nextRandom() % 5 - 3 << 10,
                                                        700 + nextRandom() % 100);
                                                if (drainSparkTimer > 128) {
                                                    spawnSparkTrail(healthBarWidth, 9, scoreMarkerX, scoreMarkerY + (fontHeight(1024) >> 1), 100);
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
                                            itemsReleased = (itemTimer += frameDelta) / (800 / bonusItemCount) * 3;
                                            for (int item = 0; item < bonusItemCount * 3; item += 3) {
                                                if (itemsReleased > item)
                                                    bonusItems[item] -= 320 * frameDelta;
                                            }
                                            if (bonusItems[(bonusItemCount - 1) * 3] < 0) {
                                                transition(26);
                                                itemsReleased = 0;
                                                itemTimer = -1;
                                            }
                                        }
                                        if (gameState == 25 || gameState == 20 || gameState == 22)
                                            updatePath();
                                        if (gameState == 22 && pendingScore == 0 && flyerType == -1 && messageTime == 0)
                                            gameState = 27;
                                    }
                                }
                            }
                        }
                        // animMode 1 pops every remaining cell with a random delay, then lets goal
                        // cells rise out before the level ends.
                        if (animMode == 1) {
                            int allGone = 1;
                            for (int cell = 0; cell < 240; cell++) {
                                if (boardCells[cell] != 0 && boardCells[cell] != 100 && boardCells[cell] != 39) {
                                    allGone = 0;
                                    if (cellTimers[cell] == 0) {
                                        boardCells[cell] = -boardCells[cell];
                                        cellTimers[cell] = -400 - nextRandom() % 600;
                                    } else {
                                        cellTimers[cell] += frameDelta;
                                        if (cellTimers[cell] >= 0) {
                                            cellTimers[cell] = 0;
                                            boardCells[cell] = 0;
                                        }
                                    }
                                }
                            }
                            if (allGone != 0) {
                                allGone = 1;
                                for (int cell = 0; cell < 240; cell++) {
                                    if (boardCells[cell] == 39) {
                                        allGone = 0;
                                        cellTimers[cell] += frameDelta << 2;
                                        int riseY = cellCenterY(cell) - 13 * cellTimers[cell] / 150;
                                        for (int puff = 0; puff < 3; puff++)
                                            spawnSpreadPuff(cellCenterX(cell), riseY, 0, -1024 - (nextRandom() & 0x1ff), 0, 0, 400 + (nextRandom() & 0xff));
                                        if (riseY < -16) {
                                            allGone = 1;
                                            boardCells[cell] = 0;
                                            cellTimers[cell] = 0;
                                        }
                                        break;
                                    }
                                }
                            }
                            if (allGone != 0 && feverTime == 0 && blinkTimer == 0 && popupCount == 0) {
                                int unlocked = 0;
                                // Every 10th level checks the chapter achievements
                                // by score; level 60 from a start at 0 also checks 34.
                                if (level % 10 == 0 || level == 60) {
                                    if (unlockAchievement(16 + (level - 1) / 10, worldScore))
                                        unlocked++;
                                    if (unlockAchievement(22 + (level - 1) / 10, worldScore))
                                        unlocked++;
                                    if (startingLevel == 0 && level == 60 && unlockAchievement(34, 0))
                                        unlocked++;
                                    worldScore = 0;
                                }
                                // With an achievement pending, state 23 is not entered here.
                                if (unlocked == 0)
                                    setState(23);
                                animMode = 2;
                            }
                        }
                        if (messageTime > 0) {
                            messageTime -= frameDelta;
                            awardSmokeTimer += frameDelta;
                            // The bonus banner rises for 800 ms, holds at 100 pixels (204800 >>
                            // 11), then rises away.
                            if (messageTime > 2200) {
                                messageY -= (140 * frameDelta << 11) / 800;
                            } else if (messageTime < 800) {
                                messageY -= (120 * frameDelta << 11) / 800;
                            } else {
                                messageY = 204800;
                            }
                            if (awardSmokeTimer > 256) {
                                for (int puff = 0; puff < 3; puff++) {
                                    spawnBurst(160, (messageY >> 11) + 20, nextRandom() % 7 - 3 << 11, -8192 - (nextRandom() % 4 << 10), 0, 4096,
                                            1000 + nextRandom() % 200);
                                }
                                awardSmokeTimer = 0;
                            }
                            if (messageTime < 1) {
                                messageTime = 0;
                                if (animMode == 2 && pendingAwards < 1)
                                    setState(23);
                            }
                        }
                        // score popups: 7 columns of 20 entries each
                        for (int popup = 0; popup < popupCount; popup++) {
                            scorePopups[popup] -= frameDelta;
                            if (scorePopups[popup] < 0) {
                                popupCount--;
                                for (int column = 0; column < 7; column++) {
                                    scorePopups[popup + column * 20] = scorePopups[popupCount + column * 20];
                                }
                                // the last popup was moved into this slot; update it too
                                popup--;
                            } else {
                                // Column 2 (offset 40) is y in << 16 units; popups drift up.
                                scorePopups[popup + 40] += frameDelta * -2048;
                            }
                        }
                        if (defeatTimer > -1) {
                            defeatTimer += frameDelta;
                            defeatTextY = lerp(240, -fontHeight(1024), defeatTimer, 3000);
                            if (defeatTimer >= 3000) {
                                defeatTimer = -1;
                            }
                        }
                        collectScore(false);
                    }
                    int smokeTick = 0;
                    // Smoke trails spawn at most every 30 ms.
                    if (animTimer - lastSmokeTime >= 30) {
                        smokeTick = 1;
                        lastSmokeTime = animTimer;
                    }
                    // particles: 9 columns of 400 entries each
                    for (int particle = 0; particle < particleCount; particle++) {
                        particles[particle + 2800] -= frameDelta;
                        if (particles[particle + 2800] < 1) {
                            // removeParticle moves the last particle into this slot, so the index is
                            // rechecked.
                            removeParticle(particle);
                            particle--;
                        } else {
                            if (smokeTick != 0 && (particles[particle + 3200] == 6 || particles[particle + 3200] == 7)) {
                                spawnPuff(particles[particle] >> 16, particles[particle + 400] >> 16, nextRandom() % 100 + 300);
                            }
                            particles[particle + 800] += frameDelta * particles[particle + 1600] >> 8;
                            particles[particle + 1200] += frameDelta * particles[particle + 2000] >> 8;
                            particles[particle] += frameDelta * particles[particle + 800];
                            particles[particle + 400] += frameDelta * particles[particle + 1200];
                        }
                    }
                    dialogUpdate: {
                        if (gameDialogOpen) {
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
                                        closeDialog();
                                        if (gameState >= 3)
                                            transition(gameState);
                                        break dialogUpdate;
                                    }
                                }
                                if (dialogPhase == 0) {
                                    dialogBounceTime += frameDelta;
                                    // The bounce follows one sine period of 512 steps, then stops
                                    // at 0.
                                    dialogOffsetY = bounce = sineTable[dialogBounceTime & 0x1ff] / (dialogBounceTime > 511 ? 6 : 2) >> 8;
                                    if (dialogBounceTime > 511) {
                                        bounce = 0;
                                        dialogOffsetY = 0;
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
                                if (boxPageCount > 1)
                                    bounce += 18;
                                bounce += 14;
                                // The anchor sits 14 pixels under the dialog, plus 18 when there
                                // is a list.
                                moveText(27, dialogY + bounce);
                            }
                        }
                    }
                    justShown = true;
                    stayInGame = 1;
                }
                if (stayInGame == 0) {
                    if (gameThread == null)
                        return;
                    // Leaving the game frees all per-game arrays and sprite groups, then returns
                    // to the menu.
                    gameEnded = true;
                    dataTable[658] = 0;
                    dataTable[726] = 0;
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
                    leftWallTiles = null;
                    rightWallTiles = null;
                    prevRightWallTiles = null;
                    prevLeftWallTiles = null;
                    boardCells = null;
                    cellTimers = null;
                    cellShifts = null;
                    pieceTiles = null;
                    pieceOffsets = null;
                    colorPool = null;
                    boardCells = null;
                    newAchievements = null;
                    comboQueue = null;
                    particles = null;
                    specialQueue = null;
                    colorCounts = null;
                    resetTiming();
                    gameLoaded = false;
                    inGame = false;
                    justShown = false;
                    openMenus();
                    clearKeyLog();
                }
            } else {
                int stayInMenu;
                if (introActive) {
                    if (!titleReady && !menuDialogOpen) {
                        // saveData[36] == 1 skips the title animation by injecting a key press.
                        if (saveData[36] == 1) {
                            instance.keyPressed(dataTable[31] - 50);
                        } else {
                            introPhase = 0;
                            introTimer = 0;
                            introY = -3211264;
                            introSpeed = 0;
                            introStep = 0;
                        }
                        titleReady = true;
                    }
                    justShown = true;
                    stayInMenu = 1;
                } else if (startRequested) {
                    stayInMenu = 0;
                } else {
                    // Scrolls the menu window just enough to keep the selected item visible.
                    while (firstVisible > menuCursor)
                        firstVisible--;

                    while (firstVisible + visibleRows <= menuCursor)
                        firstVisible++;

                    updateCursorY();
                    justShown = true;
                    stayInMenu = 1;
                }
                if (stayInMenu == 0) {
                    if (gameThread == null)
                        return;
                    justShown = false;
                    inGame = true;
                    if (!gameLoaded) {
                        clearStrings(2);
                        releaseSoundGroup(0);
                        dialogText = null;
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

                        dataTable[658] = 2;
                        dataTable[726] = 2;
                        musicPending = true;
                        gameScore = 0;
                        level = 0;
                        pendingScore = 0;
                        pieceTiles = new int[6];
                        pieceOffsets = new int[6];
                        for (int part = 0; part < 3; part++)
                            pieceTiles[part] = 0;

                        backgroundItems = new int[42];
                        for (int item = 0; item < 42; item++)
                            backgroundItems[item] = 0;

                        scorePopups = new int[140];
                        leftWallTiles = new int[8];
                        rightWallTiles = new int[8];
                        prevLeftWallTiles = new int[8];
                        prevRightWallTiles = new int[8];
                        newAchievements = new boolean[19];
                        for (int popup = 0; popup < 140; popup++)
                            scorePopups[popup] = 0;

                        for (int award = 0; award < 19; award++)
                            newAchievements[award] = false;

                        for (int tile = 0; tile < 8; tile++) {
                            leftWallTiles[tile] = 0;
                            rightWallTiles[tile] = 0;
                            prevRightWallTiles[tile] = 4;
                            prevLeftWallTiles[tile] = 1;
                        }
                        comboQueue = new int[9];
                        for (int slot = 0; slot < 9; slot++)
                            comboQueue[slot] = 0;

                        cellShifts = new int[240];
                        cellTimers = new int[240];
                        boardCells = new int[240];
                        colorPool = new int[8];
                        fadeTime = 0;
                        scoreMarkerX = 160;
                        scoreMarkerY = 120;
                        scoreTargetX = 0;
                        scoreTargetY = 0;
                        // One banner slot per frame width across 240 pixels, plus one, with three
                        // ints each.
                        bonusItems = new int[(240 / frameWidth(109) + 1) * 3];
                        boardOriginX = 88;
                        boardOriginY = 20;
                        meterIconX = 0;
                        meterIconY = 0;
                        multiplierFlyTime = -1;
                        backgroundOffset = 0;
                        boardYOffset = 0;
                        chainDisplay = 0;
                        targetHealth = 0;
                        healthBarWidth = 0;
                        minShift = 1;
                        particleCount = 0;
                        lastSmokeTime = 0;
                        particles = new int[3600];
                        lastPieceCell = 0;
                        releaseDelay = 0;
                        specialQueue = new byte[8];
                        for (int slot = 0; slot < 8; slot++)
                            specialQueue[slot] = 0;

                        colorCounts = new int[8];
                        shownAward = -1;
                        if (resumeSaved)
                            endlessMode = false;
                        if (!endlessMode && !resumeSaved) {
                            level = selectedLevel;
                            startingLevel = selectedLevel;
                        }

                        worldScore = 0;
                        initLevel();
                        spawnBackgroundItems(true);
                        if (endlessMode) {
                            gameState = 6;
                        } else {
                            // Goal n starts in state n + 3.
                            gameState = levelGoal + 3;
                        }
                        setState(gameState);
                        newScoreTable = -1;
                    } else if (savedText != null) {
                        layoutParagraph(savedStyle, savedFont, savedText, savedWidth, savedHeight, false, savedCentered);

                        boxX = savedBoxX;
                        boxY = savedBoxY;
                        boxWidth = savedBoxWidth;
                        boxHeight = savedBoxHeight;
                        textX = savedTextX;
                        textY = savedTextY;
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
                if (slideStart + slideDuration <= animTimer || slideDuration == 0) {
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
                    for (int line = 0; line < scrollLines; line++) {
                        if (lineTops[line] <= scrollPosition >> 10 && lineTops[line + 1] > scrollPosition >> 10) {
                            topLine = line;
                            break;
                        }
                    }
                } else {
                    // eased slide from scrollBase over slideDuration
                    int fromMiddle = animTimer - slideStart - (slideDuration >> 1);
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
            if (justShown) {
                instance.requestRepaint();
                // Waits until paint has run and no key event came during the wait before the next frame.
                do {
                    keyEventPending = false;

                    try {
                        Thread.yield();
                    } catch (Exception exception) {
                    }
                } while (!paintDone || keyEventPending);

                justShown = false;
            } else {
                if (gameThread == null)
                    return;
                try {
                    Thread.yield();
                } catch (Exception exception) {
                }
            }
            // In menus, once no key has come for 10 s and sleeping is allowed, waits up to 10 s on
            // keyLock, which a key press wakes; an interrupt records the time.
            if (!inGame & sleepAllowed & lastKeyMs + 10000 < (int) System.currentTimeMillis()) {
                synchronized (keyLock) {
                    try {
                        keyLock.wait(10000L);
                    } catch (Exception exception) {
                        lastKeyMs = (int) System.currentTimeMillis();
                    }
                }
            }
        }
    }

    public static void stopGame() {
        // Clearing the thread reference is the stop signal. Settings are saved last, after sounds
        // are paused.
        gameThread = null;
        pauseAllSounds();
        saveOptions();
    }

    private static void quitApp() {
        midlet.destroyApp(false);
    }

    private static void openPauseMenu() {
        pauseAllSounds();
        inGame = false;
        openMenus();
    }

    public final void commandAction(Command command, Displayable displayable) {
        // The wait command wakes every thread that is blocked waiting on it.
        if (command == okCommand) {
            synchronized (okCommand) {
                okCommand.notifyAll();
            }
            return;
        }
    }

    private static void openMenus() {
        if (introActive) {
            loadSpriteGroup(1);
            loadStrings(1);
            saveData[0] = 0;
            confirmItem(9);
            return;
        }
        startRequested = false;
        menuDepth = -1;
        // When coming back from a running game, the pause or resume menu is reopened instead of
        // the main one. A pending resumeMenu is used once and then cleared.
        if (gameLoaded) {
            if (resumeMenu != -1) {
                pushMenu(resumeMenu);
                resumeMenu = -1;
            } else {
                pushMenu(2);
            }
            pauseAllSounds();
            return;
        }
        loadStrings(2);
        startSoundGroup(0);
        // Setup runs only once. On later calls the level list, award goal table and intro clip are
        // kept, and the code goes straight to showing the menu.
        if (!gameInitialized) {
            hasBackgroundImage = true;
            menuEnterTime = animTimer;
            highlightItem = -1;
            updateSavedGameMenuItems();
            highlightWidth = -1;
            highlightStart = 0;
            if (level < 1) {
                level = 1;
            }
            awardIndex = 0;
            selectedLevel = 0;
            listPage = 0;
            listCursor = 0;
            listScroll = 0;
            listPages = 1;
            listLast = 0;
            awardBoxHeight = 0;
            slideStartTime = 0;
            slideBase = 0;
            slideMode = 0;
            slideHoldUntil = 0;
            targetPage = 0;
            fromLevelList = false;
            updateListPages();
            if (awardGoals == null) {
                int lumpIndex = blockOffsets[43];
                int start = blockOffsets[44];
                int length = blockOffsets[45];
                // The award goal table is a run of big-endian 32-bit values, four bytes each. A
                // length that is not a multiple of 4 would overrun the last value.
                int[] goals = new int[length >> 2];
                byte[] bytes = loadBlock(lumpIndex, start, length, null);
                // Unpack big-endian 32-bit values
                for (int pos = 0; pos < length; pos += 4) {
                    goals[pos >> 2] = ((bytes[pos] & 0xff) << 24) + ((bytes[pos + 1] & 0xff) << 16)
                            + ((bytes[pos + 2] & 0xff) << 8) + (bytes[pos + 3] & 0xff);
                }
                awardGoals = goals;
            }
            // A value of 1 in save slot 36 makes the game start straight away in normal mode.
            if (saveData[36] == 1) {
                resumeSaved = true;
                startRequested = true;
            }
            playClip(4, 200, 0);
            gameInitialized = true;
        }
        pushMenu(0);
        if (pendingMenu != -1) {
            pushMenu(pendingMenu);
            pendingMenu = -1;
        }
    }

    // Opens the confirmation dialog for an item that needs one; returns true when the action may proceed
    private static boolean confirmItem(int item) {
        // Item records are four shorts each: type, value, state, label. For this check, field 1
        // equal to 1 marks an item that needs confirmation.
        short confirm = dataTable[628 + ((item << 2) + 1)];
        // Only one dialog can be open at a time. While it is open, items pass straight through, so
        // that the confirm and cancel items (14 and 15) can act.
        if (!menuDialogOpen && confirm == 1) {
            menuDialogOpen = true;
            dialogItem = item;
            // The scroll mode is saved here so that closing the dialog, by either confirming or
            // cancelling, restores it for the menu.
            scrollModeBeforeDialog = scrollMode;
            highlightItem = -1;
            if (item == 1) {
                dialogText = stringTable[97];
            } else if (item == 24) {
                dialogText = stringTable[98];
            } else {
                dialogText = null;
            }
            if (dialogText == null) {
                dialogText = replacePlaceholder(stringTable[3], stringTable[dataTable[628 + ((item << 2) + 3)]], 1);
            }
            // The dialog text is wrapped into the area between the header panel and the footer.
            // The footer is one font line plus one pixel above the bottom of the 234-pixel working
            // height.
            setupTextBox(1024, new StringBuffer().append("\u0016").append(dialogText).toString(), 10, listTop(), 300,
                    234 - fontHeight(1024) - 1 - listTop(), menuDialogOpen ? 17 : 0, menuDialogOpen ? 32 : 0, 15, false);
            setScrollMode(-1, false);
            listIndex = 0;
            return false;
        }
        return true;
    }

    private static void handleAction(int item, int mode) {
        short type = dataTable[628 + (item << 2)];
        short value = dataTable[628 + ((item << 2) + 1)];
        if (type == 1 && mode == 1) {
            pushMenu(value);
        }
        if (type == 4 && mode == 1) {
            // Toggle items flip a 0/1 flag held in the save slot given by the item's value. Slot 0
            // is the sound flag; toggling it pauses all sounds.
            saveData[value] = (byte) (1 - saveData[value]);
            saveOptions();
            if (value == 0) {
                pauseAllSounds();
            }
        }
        if (type == 5) {
            if (mode == 1) {
                adjustVolume(value, 100);
            }
            if (mode == 2) {
                adjustVolume(value, 1);
            }
            if (mode == 3) {
                adjustVolume(value, -1);
            }
            if (value == 0 && saveData[value] == 0) {
                pauseAllSounds();
            }
            saveOptions();
        }
        // Action items go through confirmItem first. When confirmation is needed, the first press
        // only opens the dialog and returns false, and the item runs later through item 14.
        if (type == 2 && mode == 1 && confirmItem(item)) {
            if (item == 11) {
                startRequested = true;
            }
            if (item == 5) {
                quitApp();
            }
            if (item == 13) {
                popMenu();
            }
            if (item == 14) {
                // Confirming replays the item that opened the dialog. The dialog is still marked
                // open at that point, so confirmItem lets the replay through without asking again.
                handleAction(dialogItem, 1);
                menuDialogOpen = false;
                setScrollMode(scrollModeBeforeDialog, false);
            }
            if (item == 15) {
                menuDialogOpen = false;
                setScrollMode(scrollModeBeforeDialog, false);
            }
            if (item == 10) {
                deleteAllRecords();
            }
            if (item == 7) {
                initScoreTables();
            }
            if (item == 9) {
                // A default volume of 0 falls back to 16, so enabling sound never leaves the
                // volume silent.
                saveData[1] = defaultVolume;
                if (saveData[1] == 0) {
                    saveData[1] = 16;
                }
                saveData[0] = 1;
                setVolume(saveData[1]);
                preloadSounds();
            }
        }
        if (type == 3 && mode == 1 && confirmItem(item)) {
            fromLevelList = false;
            if (item == 1) {
                // Slot 3 divided by 10, plus 1, gives the number of level pages; for example, a
                // stored 25 gives 3 pages.
                listPages = saveData[3] / 10 + 1;
                pushMenu(9);
            }
            if (item == 0) {
                endlessMode = false;
                resumeSaved = true;
                startRequested = true;
            }
            if (item == 19) {
                endlessMode = true;
                resumeSaved = false;
                startRequested = true;
            }
            if (item == 12) {
                startRequested = true;
                finishGame();
            }
            if (item == 24) {
                // Save slots 3 through 35 hold progress and are cleared. Slots 0 to 2, used by the
                // sound settings, are kept.
                for (int k = 0; k < 33; k++) {
                    saveData[k + 3] = 0;
                }
                initScoreTables();
                level = 1;
                clearSavedGame();
                updateListPages();
                saveOptions();
            }
        }
    }

    private static void layoutMenu() {
        int menu = menuStack[menuDepth];
        // Menu ids map through the offset table at 612 to a definition at 539+base. The definition
        // holds the type, a parameter, then either a text source and index or an item count
        // followed by item ids.
        short base = dataTable[menu + 612];
        menuType = dataTable[539 + base];
        titleIndex = dataTable[539 + (base + 1)];
        itemCount = 0;
        firstVisible = 0;
        setScrollMode(0, false);
        int rowHeight = fontHeight(1024) + 2;
        if (menuType == 5) {
            rowHeight = lineHeight();
        }
        // The number of rows that fit is the working height, minus the footer line and the header
        // panel, divided by the row height.
        visibleRows = (234 - fontHeight(1024) - 1 - listTop()) / rowHeight;
        // firstVisible is moved until the selection falls within the window. Because firstVisible
        // was just set to 0, in practice this only scrolls down.
        while (firstVisible > menuCursor) {
            firstVisible--;
        }
        while (firstVisible + visibleRows <= menuCursor) {
            firstVisible++;
        }
        if (menuType == 5) {
            visibleRows = (234 - fontHeight(1024) - 1 - listTop()) / lineHeight();
        } else {
            visibleRows = (234 - fontHeight(1024) - 1 - listTop()) / (fontHeight(1024) + 2);
        }
        if (menuType != 0 && menuType != 5) {
            if (menuType == 1) {
                String pageText = "";
                short source = dataTable[539 + (base + 2)];
                short index = dataTable[539 + (base + 3)];
                switch (source) {
                    case 1:
                        pageText = stringTable[index];
                        if (menu == 3) {
                            pageText = new StringBuffer().append(pageText).append("\n\n").append(stringTable[52]).toString();
                        }
                        break;
                    case 2:
                        if (index < 256) {
                            pageText = formatScores(index);
                        }
                        break;
                    default:
                        break;
                }
                setupTextBox(1024, pageText, 10, listTop(), 300, 234 - fontHeight(1024) - 1 - listTop(), 0, 0, 15, false);
                setScrollMode(-1, false);
                itemCount++;
            } else if (menuType == 2) {
                highlightItem = -1;
                switch (menu) {
                    case 9:
                    case 10:
                        {
                            int rowCount = 10;
                            byte reached = saveData[35];
                            if (menuStack[menuDepth] == 9) {
                                if (!fromLevelList) {
                                    // When first entering, the world row is taken from the highest
                                    // level reached, stored in save slot 35. Levels 1 to 10 give
                                    // row 0, 11 to 20 give row 1, and so on.
                                    listCursor = (reached - 1) / 10;
                                } else {
                                    listCursor = (listPage * 10 + listScroll + listCursor) / 10;
                                }
                                rowCount = 6;
                            } else if (fromLevelList && (reached - 1) / 10 != listCursor + listScroll) {
                                listCursor = 0;
                                listScroll = 0;
                            } else {
                                listCursor = (reached - 1) % 10;
                            }
                            listScroll = 0;
                            // Keep the highlighted row inside the rows that fit on screen
                            if (listCursor >= (240 - (6 + fontHeight(1024)) - (12 + fontHeight(1024) + (6 + fontHeight(1024)) + 2 + 18 + 1) - 2)
                                    / (fontHeight(1024) + 2) - 1) {
                                listScroll = listCursor - ((240 - (6 + fontHeight(1024)) - (12 + fontHeight(1024) + (6 + fontHeight(1024)) + 2 + 18 + 1) - 2)
                                        / (fontHeight(1024) + 2) - 2);
                                if ((listCursor = (240 - (6 + fontHeight(1024)) - (12 + fontHeight(1024) + (6 + fontHeight(1024)) + 2 + 18 + 1) - 2)
                                        / (fontHeight(1024) + 2) - 2) + listScroll >= rowCount - 1) {
                                    listCursor = (240 - (6 + fontHeight(1024)) - (12 + fontHeight(1024) + (6 + fontHeight(1024)) + 2 + 18 + 1) - 2)
                                            / (fontHeight(1024) + 2) - 1;
                                    listScroll = rowCount - (240 - (6 + fontHeight(1024)) - (12 + fontHeight(1024) + (6 + fontHeight(1024)) + 2 + 18 + 1)
                                            - 2) / (fontHeight(1024) + 2);
                                }
                            }
                            updateListPages();
                            break;
                        }
                    case 11:
                        showAward();
                        break;
                    case 12:
                        showHighScores();
                        break;
                    default:
                        break;
                }
            }
        } else {
            int firstEnabled = -1;
            for (int slot = 3; slot < dataTable[539 + (base + 2)] + 3; slot++) {
                short entry;
                // State 2 hides the item, 0 marks it selectable
                if ((entry = dataTable[539 + (base + slot)]) != -1 && dataTable[628 + ((entry << 2) + 2)] != 2) {
                    menuItems[itemCount] = entry;
                    if (firstEnabled == -1 && dataTable[628 + ((entry << 2) + 2)] == 0) {
                        firstEnabled = itemCount;
                    }
                    itemCount++;
                }
            }
            // If the restored selection lands on an item that cannot be selected, the cursor jumps
            // to the first selectable item, when one exists.
            if (dataTable[628 + ((menuItems[menuCursor] << 2) + 2)] != 0 && firstEnabled > -1) {
                menuCursor = firstEnabled;
            }
        }
        if (gameEnded) {
            gameEnded = false;
            playClip(4, 200, 0);
        }
        updateCursorY();
    }

    private static void pushMenu(int menu) {
        // The current selection is saved before pushing, so that popMenu can restore it. menuStack
        // has room for 5 levels, and nothing here checks for overflow.
        if (menuDepth >= 0) {
            selectionStack[menuDepth] = menuCursor;
        }
        menuDepth++;
        menuStack[menuDepth] = menu;
        menuCursor = 0;
        layoutMenu();
    }

    private static void popMenu() {
        // This assumes at least one menu is under the current one. Popping from index 0 would
        // index the stack at -1.
        menuDepth--;
        menuCursor = selectionStack[menuDepth];
        layoutMenu();
    }

    private static int findItemIndex(int menu, int item) {
        short base = dataTable[menu + 612];
        for (int j = 0; j < dataTable[539 + (base + 2)]; j++) {
            if (dataTable[539 + (base + 3 + j)] == item) {
                return j;
            }
        }
        return -1;
    }

    private static int measureItemWidth(int font) {
        int entry = menuItems[menuCursor] << 2;
        short value = dataTable[628 + (entry + 1)];
        StringBuffer label;
        (label = new StringBuffer()).append(stringTable[dataTable[628 + (entry + 3)]]);
        if (dataTable[entry + 628] == 4) {
            label.append(" : ");
            label.append(saveData[value] != 0 ? stringTable[9] : stringTable[10]);
        } else if (dataTable[entry + 628] == 5) {
            label.append(" : ");
            // Volume rows need the label width plus 80 pixels for the bar, plus 2 and 5 pixels of
            // spacing.
            int width = measureText(1024, label.toString()) + 80 + 2 + 5;
            int arrow;
            // The arrow size is half the font height, rounded up to an odd number so the arrow has
            // a centre pixel. The total width leaves room for an arrow on each side.
            if (((arrow = fontHeight(1024) >> 1) & 1) == 0) {
                arrow++;
            }
            return width + arrow * 2;
        }
        return measureText(1024, label.toString());
    }

    private static void updateCursorY() {
        if (menuType != 0 && menuType != 5) {
            cursorY = -1;
        } else {
            int rowHeight = fontHeight(1024) + 2;
            if (menuType == 5) {
                rowHeight = lineHeight();
            }
            // The cursor row is measured from the header panel and is relative to the first
            // visible row. -1 hides it, for text menus, custom menus and open dialogs.
            cursorY = listTop() + (menuCursor - firstVisible) * rowHeight;
        }
        if (menuDialogOpen) {
            cursorY = -1;
        }
    }

    private static void showArrows(boolean up, boolean down) {
        if (showLoadingBox) {
            return;
        }
        drawArrows(up, down);
    }

    private static void drawSoftKeyLabels(int leftLabel, int rightLabel) {
        if (showLoadingBox) {
            return;
        }
        textOffset = 0;
        graphics.setColor(16241540);
        if (leftLabel != -1) {
            drawStyledText(1024, stringTable[leftLabel], 5, 240 - fontHeight(0), 20);
        }
        if (rightLabel != -1) {
            drawStyledText(1024, stringTable[rightLabel], 315, 240 - fontHeight(0), 24);
        }
    }

    private static void drawMenu() {
        setClipRect(0, 0, 320, 240);
        if (menuDialogOpen) {
            drawBackground();
            textOffset = 0;
            graphics.setColor(16777215);
            paintText(1024, textX, textY, scrollPosition >> 10);
            // The up arrow shows when lines have been scrolled past, and the down arrow while
            // lines remain below. Scroll is kept in 22.10 fixed point.
            showArrows(topLine > 0 || scrollPosition > 0, topLine < scrollLines - 1);
            drawSoftKeyLabels(1, 2);
            return;
        }
        if (introActive) {
            if (saveData[36] == 1) {
                graphics.setColor(1010612);
                graphics.fillRect(0, 0, 320, 240);
            } else {
                introTimer += frameDelta;
                introStep += frameDelta;
                if (introPhase == 1 && introTimer >= 1000) {
                    introSpeed = 0;
                    introTimer = 0;
                    introStep = 0;
                    introPhase++;
                } else if (introPhase == 4 && introTimer >= 1000) {
                    introSpeed = 0;
                    introTimer = 0;
                    introPhase++;
                } else if (introPhase == 5 && introTimer >= 500) {
                    introTimer = 0;
                    introY = 2;
                    introPhase++;
                } else if (introPhase == 6 && introTimer >= 1000) {
                    // After phase 6 has shown for one second, the intro is ended by feeding a
                    // synthetic key press to the canvas.
                    instance.keyPressed(dataTable[31] - 50);
                }
                if (introPhase <= 4) {
                    graphics.setColor(1010612);
                    graphics.fillRect(0, 0, 320, 240);
                    int sprite = introPhase <= 2 ? 101 : 0;
                    drawFrame(sprite, 160, introY >> 16, 3, 0);
                }
                if (introPhase == 0 || introPhase == 2 || introPhase == 3) {
                    // Fixed-step fall with bounce, positions in 16.16 fixed point
                    while (introStep >= 10) {
                        introY += introSpeed;
                        introSpeed += 3172;
                        if (introPhase != 0 && introPhase != 3) {
                            // In phase 2 the sprite is allowed to fall off screen, past pixel 289.
                            // It is then placed above the top, at pixel -81, to drop in again
                            // during phase 3.
                            if (introPhase == 2 && introY > 18939904) {
                                introPhase++;
                                introTimer = 0;
                                introY = -5308416;
                                introSpeed = 0;
                            }
                        } else if (introY >= 7864320) {
                            introSpeed = -(introSpeed >> 2);
                            introY = 7864320;
                            if (introSpeed >= -2048) {
                                introPhase++;
                                introTimer = 0;
                                introStep = 0;
                                drawSoftKeyLabels(49, -1);
                                return;
                            }
                        }
                        introStep -= 10;
                    }
                }
                if (introPhase >= 5) {
                    drawFrame(2, 160, 0, 17, 0);
                    if (introPhase == 5) {
                        // In phase 5 the position moves upward by speed*frameDelta, and the speed
                        // grows by 64 per millisecond.
                        introY -= introSpeed * frameDelta;
                        introSpeed += frameDelta << 6;
                        // The tile frame index goes from 0 to 3 over the 500 ms of phase 5. It is
                        // added to sprite 102.
                        int frame = (introTimer << 2) / 500;
                        for (int tileY = 0; tileY < 240; tileY += 64) {
                            for (int tileX = 0; tileX < 320; tileX += 64) {
                                drawFrame(frame + 102, tileX, tileY, 20, 0);
                            }
                        }
                    }
                    // The rising sprite is clamped so that it never goes above pixel 42 (2752512
                    // in 16.16).
                    if (introY < 2752512) {
                        introY = 2752512;
                    }
                    drawFrame(0, 160, introY >> 16, 3, 0);
                }
            }
            drawSoftKeyLabels(49, -1);
            return;
        }
        sleepAllowed = true;
        drawBackground();
        int rowY = listTop();
        int hint = -1;
        boolean canScrollUp = false;
        boolean canScrollDown = false;
        int backLabel;
        if (menuDepth > 0) {
            backLabel = 5;
        } else if (gameLoaded) {
            backLabel = 8;
        } else {
            backLabel = 7;
        }
        switch (menuType) {
            case 0:
                for (int row = firstVisible; row < itemCount && row - firstVisible < visibleRows; row++) {
                    int entry = menuItems[row] << 2;
                    short type = dataTable[entry + 628];
                    short value = dataTable[628 + (entry + 1)];
                    short state = dataTable[628 + (entry + 2)];
                    short label = dataTable[628 + (entry + 3)];
                    String itemText = stringTable[label];
                    int color = 16777215;
                    if (type == 4) {
                        String prefix = new StringBuffer().append(itemText).append(" : ").toString();
                        if (saveData[value] == 1) {
                            itemText = new StringBuffer().append(prefix).append(stringTable[9]).toString();
                        } else {
                            itemText = new StringBuffer().append(prefix).append(stringTable[10]).toString();
                        }
                    }
                    int labelX = 160;
                    if (type == 5) {
                        itemText = new StringBuffer().append(itemText).append(" : ").toString();
                        int labelWidth;
                        int barX;
                        // The label and the 80-pixel bar are centred together on x=160. barX is
                        // where the label ends, and labelX is the label's own centre, since the
                        // text is drawn centre-anchored.
                        labelX = (barX = 160 - ((labelWidth = measureText(1024, itemText)) + 80 >> 1) + labelWidth) - (labelWidth >> 1);
                        if (value == 0) {
                            drawVolumeBar(barX, rowY + 1, 80, fontHeight(1024), saveData[1]);
                        } else {
                            drawVolumeBar(barX, rowY, 80, fontHeight(1024), saveData[value]);
                        }
                    }
                    if (state == 1) {
                        color = 5592405;
                    } else if (row == menuCursor) {
                        color = 16777215;
                        if (type == 4) {
                            hint = 6;
                        } else if (type == 5) {
                            if (value == 0) {
                                hint = saveData[1] != 0 ? 10 : 9;
                            } else {
                                hint = saveData[value] != 0 ? 10 : 9;
                            }
                        } else {
                            hint = 4;
                        }
                    }
                    textOffset = 0;
                    graphics.setColor(color);
                    drawStyledText(1024, itemText, labelX, rowY + 1, 17);
                    if ((type == 5 || type == 6) && row == menuCursor) {
                        if (!showLoadingBox) {
                            int itemWidth = measureItemWidth(1024);
                            drawFrame(5, 160 - itemWidth / 2, rowY, 17, 0);
                            drawFrame(6, 160 + itemWidth / 2, rowY, 17, 0);
                        }
                    }
                    rowY += fontHeight(1024) + 2;
                }
                if (firstVisible > 0) {
                    canScrollUp = true;
                }
                if (firstVisible < itemCount - visibleRows) {
                    canScrollDown = true;
                }
                showArrows(canScrollUp, canScrollDown);
                drawSoftKeyLabels(hint, backLabel);
                return;
            case 1:
                textOffset = 0;
                graphics.setColor(16777215);
                paintText(1024, 10, boxY, scrollPosition >> 10);
                showArrows(topLine > 0 || scrollPosition > 0, topLine < scrollLines - 1);
                drawSoftKeyLabels(-1, backLabel);
                return;
            case 2:
                drawMenuScreen(menuStack[menuDepth]);
                break;
            case 5:
                for (int row = firstVisible; row < itemCount && row - firstVisible < visibleRows; row++) {
                    int entry = menuItems[row] << 2;
                    short type = dataTable[entry + 628];
                    short state;
                    if ((state = dataTable[628 + (entry + 2)]) != 1 && row == menuCursor) {
                        if (type != 4 && type != 5) {
                            hint = 4;
                        } else {
                            hint = 6;
                        }
                    }
                    int item = entry >> 2;
                    String itemText = stringTable[dataTable[628 + ((item << 2) + 3)]];
                    int elapsed = animTimer - menuEnterTime;
                    int position = findItemIndex(menuStack[menuDepth], item);
                    int labelX = 160;
                    // Items slide in from the right one after another
                    if (elapsed < 500 + position * 50) {
                        labelX = lerp(320 + measureText(1024, itemText) / 2, 160, elapsed, 500 + position * 50);
                    }
                    graphics.setColor(16777215);
                    textOffset = 0;
                    drawStyledText(1024, itemText, labelX, rowY + 1, 17);
                    rowY += lineHeight();
                }
                if (firstVisible > 0) {
                    canScrollUp = true;
                }
                if (firstVisible < itemCount - visibleRows) {
                    canScrollDown = true;
                }
                showArrows(canScrollUp, canScrollDown);
                drawSoftKeyLabels(hint, backLabel);
                return;
            default:
                break;
        }
    }

    private static void adjustVolume(int option, int step) {
        // Only option 0 is handled, using the level stored in slot 1. Any other option leaves the
        // settings untouched.
        if (option == 0) {
            // A step of 100 acts as a toggle instead of an increment: any nonzero volume becomes
            // 0, and 0 becomes the maximum of 64.
            if (step == 100) {
                if (saveData[1] > 0) {
                    saveData[1] = 0;
                } else {
                    saveData[1] = 64;
                }
            } else if (step > 0) {
                // Each step changes the volume by 8 out of a range of 0..64. Going past 64 wraps
                // the level to 0, and going below 0 wraps it to 64, so repeated presses cycle
                // through the levels.
                if ((saveData[1] += 8) > 64) {
                    saveData[1] = 0;
                }
            } else if ((saveData[1] -= 8) < 0) {
                saveData[1] = 64;
            }
            // The sound-enabled flag in slot 0 follows the volume in slot 1. Volume 0 turns sound
            // off; any other level turns it on and preloads the clips before the volume is
            // applied.
            if (saveData[1] == 0) {
                saveData[0] = 0;
            } else {
                saveData[0] = 1;
                preloadSounds();
            }
            setVolume(saveData[1]);
            return;
        }
    }

    private static void drawVolumeBar(int x, int y, int width, int height, int volume) {
        // The segment width is kept in 24.8 fixed point so that the division by 8 keeps its
        // fraction. With a width of 80, the segment is 2560 in fixed point, or 10 pixels.
        int segment = (width << 8) / 8;
        for (int i = 0; i < 8; i++) {
            // volume*8/64 is the number of lit segments. For example, volume 64 lights all 8,
            // volume 24 lights 3, and volume 0 lights none.
            if (volume << 3 >> 6 > i) {
                graphics.setColor(-1);
            } else {
                graphics.setColor(-12303292);
            }
            // Each segment is one pixel narrower than its slot to leave a gap, and one pixel is
            // inset at the top and bottom.
            graphics.fillRect(x + i * (segment >> 8), y + 1, (segment >> 8) - 1, height - 2);
        }
    }

    private static int findThresholdIndex(int table, int score) {
        // The score table is only reloaded when a different table is asked for or none is loaded
        // yet.
        if (loadedScoreTable != table || scoreData == null) {
            loadScores(table);
        }
        for (int i = 0; i < 5; i++) {
            // The result is the first of the five ranks whose score is strictly beaten. A tie does
            // not displace an entry, and -1 means the score does not qualify.
            if (score > scoreData[i]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Inserts a score into the five-entry table, shifting lower entries down and recomputing
     * ranks. Returns the 0-based position or -1. The extra arguments and the tag are not stored.
     */
    private static int addScore(int table, String name, int score, int extra1, int extra2, String tag)
    {
        // Ensure table is loaded
        if (loadedScoreTable != table || scoreData == null)
            loadScores(table);

        // Find insertion position
        int insertPos = -1;
        for (int pos = 0; pos < 5; pos++)
        {
            // The comparison is strict, so a score equal to an existing entry goes below it. A
            // score no higher than all five is not inserted.
            if (score > scoreData[pos])
            {
                // Shift entries down
                for (int i = 3; i >= pos; i--)
                {
                    // The five int columns sit in blocks of five, with column k of entry i at i +
                    // k * 5. Shifting from i = 3 down to pos moves each entry one slot lower
                    // without overwriting one not yet copied. Entry 4 falls off the table.
                    scoreData[i + 1 + 0 * 5] = scoreData[i + 0 * 5];
                    scoreData[i + 1 + 1 * 5] = scoreData[i + 1 * 5];
                    scoreData[i + 1 + 2 * 5] = scoreData[i + 2 * 5];
                    scoreData[i + 1 + 3 * 5] = scoreData[i + 3 * 5];
                    scoreData[i + 1 + 4 * 5] = scoreData[i + 4 * 5];
                    // The name and the second label are moved with the ints so each entry keeps
                    // its own strings.
                    labels[i + 1 + 0 * 5] = labels[i + 0 * 5];
                    labels[i + 1 + 1 * 5] = labels[i + 1 * 5];
                }

                // Insert new entry
                scoreData[pos + 0 * 5] = score;
                // This rank is provisional; the loop below rewrites every rank after the insert.
                scoreData[pos + 1 * 5] = pos;
                scoreData[pos + 2 * 5] = 0;
                // Stores whole seconds since the epoch truncated to an int.
                scoreData[pos + 3 * 5] = (int) (System.currentTimeMillis() / 1000L);
                scoreData[pos + 4 * 5] = 0;
                labels[pos + 0 * 5] = name;
                labels[pos + 1 * 5] = "";
                insertPos = pos;
                break;
            }
        }

        // Returns -1 without saving when the score did not reach the table.
        if (insertPos < 0)
            return -1;

        // Recompute ranks (handle tied scores)
        int prevRank = 1;
        int prevScore = -1;
        for (int i = 0; i < 5; i++)
        {
            // A rank is shared only when the score equals the previous entry's score and column 4
            // of this entry is nonzero; otherwise the rank is the 1-based position and becomes the
            // new reference.
            if (scoreData[i + 0 * 5] == prevScore && scoreData[i + 4 * 5] != 0)
            {
                scoreData[i + 1 * 5] = prevRank;
            }
            else
            {
                scoreData[i + 1 * 5] = i + 1;
                prevRank = i + 1;
                prevScore = scoreData[i + 0 * 5];
            }
        }

        // Every successful insert is written to the record store at once.
        saveScores();
        return insertPos;
    }

    /** Resets both score tables to their defaults; the next use reads its table again. */
    private static void initScoreTables()
    {
        // setDefaultScores changes loadedScoreTable and saves each table. The rows left in memory are
        // table 1's, so no table is marked loaded afterwards.
        for (int table = 0; table < 2; table++)
            setDefaultScores(table);
        loadedScoreTable = -1;
    }


    /** Sets default scores for a given table. */
    private static void setDefaultScores(int table)
    {
        // Allocates on first use: 25 ints for five entries of five columns, and 10 strings for
        // five entries of two labels.
        if (scoreData == null)
        {
            scoreData = new int[25];
            labels = new String[10];
        }
        // Must be set before saveScores, which writes under a record name built from this index.
        loadedScoreTable = table;

        for (int i = 0; i < 5; i++)
        {
            // Default ranks run 1 to 5 in order. Table 0 and table 1 use different descending
            // score ladders, and any other table gets zeros.
            scoreData[i + 1 * 5] = i + 1;

            int defaultScore = 0;
            if (table == 0)
            {
                switch (i)
                {
                    case 0:
                        defaultScore = 50000;
                        break;
                    case 1:
                        defaultScore = 30000;
                        break;
                    case 2:
                        defaultScore = 20000;
                        break;
                    case 3:
                        defaultScore = 10000;
                        break;
                    case 4:
                        defaultScore = 5000;
                        break;
                }
            }
            if (table == 1)
            {
                switch (i)
                {
                    case 0:
                        defaultScore = 600000;
                        break;
                    case 1:
                        defaultScore = 500000;
                        break;
                    case 2:
                        defaultScore = 325000;
                        break;
                    case 3:
                        defaultScore = 200000;
                        break;
                    case 4:
                        defaultScore = 100000;
                        break;
                }
            }

            scoreData[i] = defaultScore;
            scoreData[i + 2 * 5] = 0;
            // The default names come from five consecutive strings starting at index 42.
            labels[i] = stringTable[42 + i]; // default name
            scoreData[i + 4 * 5] = 0;
            scoreData[i + 3 * 5] = (int) (System.currentTimeMillis() / 1000L);
            labels[i + 1 * 5] = "";
        }
        saveScores();
    }

    /** Turn a table into a string for display. */
    private static String formatScores(int table)
    {
        // Unlike addScore, this does not reload when scoreData is null; it relies on the index
        // check alone.
        if (loadedScoreTable != table)
        {
            loadScores(table);
        }

        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < 5; i++)
        {
            // Each entry starts with code 0x14 and puts 0x15 before the score. These are the left
            // and right alignment codes of layoutParagraph, so the rank and name sit on the left
            // and the score on the right.
            buffer.append('\u0014');
            buffer.append(scoreData[i + 1 * 5]);
            buffer.append(' ');
            buffer.append(labels[i]); // name
            buffer.append('\u0015');
            buffer.append(scoreData[i]);
        }
        return buffer.toString();
    }

    /** Loads high scores for a given table from RMS. */
    private static boolean loadScores(int table)
    {
        if (scoreData == null)
        {
            scoreData = new int[25];
            labels = new String[10];
        }

        loadedScoreTable = table;
        byte[] data = null;

        // The record name is "420" followed by the table index, so table 1 reads "4201".
        if ((data = readRecord("420" + loadedScoreTable)) != null)
        {
            try
            {
                byteArrayIn = new ByteArrayInputStream(data);
                dataIn = new DataInputStream(byteArrayIn);

                // The read order must match saveScores: all 25 ints, then the 10 UTF strings.
                for (int i = 0; i < scoreData.length; i++)
                    scoreData[i] = dataIn.readInt();

                for (int i = 0; i < labels.length; i++)
                    labels[i] = dataIn.readUTF();

                byteArrayIn = null;
                dataIn = null;
            }
            catch (Exception ex)
            {
                // ignore
            }
            // Returns true whenever the record exists, even if reading it threw part way; entries
            // read before the exception stay in place.
            return true;
        }
        else
        {
            // With no stored record, defaults are built and saved, so the next load finds a
            // record.
            setDefaultScores(table);
            return false;
        }
    }

    /** Saves high scores for a given table to RMS. */
    private static boolean saveScores()
    {
        // A negative index means no table is selected, and nothing is written.
        if (loadedScoreTable < 0)
            return false;

        boolean saved = false;
        try
        {
            byteArrayOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteArrayOut);

            // Writes 25 ints and then 10 UTF strings, the layout loadScores expects.
            for (int i = 0; i < scoreData.length; i++)
                dataOut.writeInt(scoreData[i]);

            for (int i = 0; i < labels.length; i++)
                dataOut.writeUTF(labels[i]);

            byte[] bytes = byteArrayOut.toByteArray();
            byteArrayOut = null;
            dataOut = null;

            // Returns false when writing the stream or the record fails.
            saved = writeRecord("420" + loadedScoreTable, bytes);
        }
        catch (Exception ex)
        {
            // ignore
        }
        return saved;
    }


    // True while the current page's slide is still running, before its duration has passed
    private static boolean isSliding()
    {
        if (slideStart + slideDuration > animTimer)
        {
            return true;
        }
        return false;
    }

    // Records the start of a slide: scroll position, time, duration and distance.
    private static void startSlide(int duration, int distance)
    {
        // The scroll position is saved so a slide can be measured from where it began.
        scrollBase = scrollPosition;
        slideStart = animTimer;
        slideDistance = distance;
        slideDuration = duration;
        // Starting a slide discards any scroll amount queued for the previous one.
        scrollVelocity = 0;
    }


    private static void advanceScroll(int amount)
    {
        // Queued amounts add up until the next startSlide. Queuing also clears the slide distance.
        scrollVelocity += amount;
        slideDistance = 0;
    }


    private static void clampScroll()
    {
        // Keeps the scroll between 0 and the top of the last page start line.
        if (scrollPosition < 0)
        {
            scrollPosition = 0;
        }
        else if (scrollPosition > lineTops[scrollLines - 1] << 10) // scroll position is fixed-point with 10 fractional bits
        {
            scrollPosition = lineTops[scrollLines - 1] << 10;
        }
    }


    private static void setScrollMode(int mode, boolean remember)
    {
        // Only a remembered change updates savedScrollMode; scrollMode always takes the new mode.
        if (remember)
        {
            savedScrollMode = mode;
        }
        scrollMode = mode;
    }

    /**
     * Lays out a block of text: word wraps it into lines, places inline and floating icons,
     * applies alignment codes and records line positions for scrolling.
     * @param style -- style id kept for the laid out text
     * @param font -- font used to measure the text
     * @param paragraph -- text to lay out
     * @param maxWidth -- width available for a line
     * @param height -- visible height of the text area
     * @param store -- remember the arguments for a later layout
     * @param centered -- start with centred alignment
     */
    private static void layoutParagraph(int style, int font, String paragraph, int maxWidth, int height, boolean store, boolean centered)
    {
        // Everything that depends on an earlier layout is reset before the new text is read.
        topLine = 0;
        lineCount = 0;
        clearKeyLog();

        scrollPosition = 0;
        startSlide(0, 0);

        int lastFrameTime = (int) System.currentTimeMillis();
        // paintText draws nothing while this is false, so a frame shown part way through layout
        // skips the text.
        layoutReady = false;

        if (store)
        {
            savedStyle = style;
            savedFont = font;
            savedWidth = maxWidth;
            savedHeight = height;
            savedText = paragraph;
            savedCentered = centered;
        }

        currentStyle = style;
        text = paragraph;
        visibleHeight = height;
        lineRunLength = 0;
        scrollLines = 0;
        textWidth = 0;

        int lineRunCount = 0; // entries written to lineRuns
        int p = 0; // the index we're up to in the string of text
        int runX = 0; // x of the run being recorded
        int lineY = 0; // top of the current line
        int lineHeight = fontHeight(font);
        int spaceWidth = measureText(font, " ");
        int lineMaxH = 0; // height of the tallest run on the line so far
        int align = centered ? 2 : 0; // 0 left, 1 right, 2 centre
        lineTops[0] = 0;
        int lineIdx = 1; // next entry in lineTops
        int cursorX = 0;
        int rightEdge = maxWidth;
        int itemIdx = 0; // entries written to itemRuns
        int wrapLeft = 0; // left edge while wrapping around a floating icon
        int wrapRight = rightEdge; // right edge while wrapping around a floating icon
        int wrapBottom = -1; // bottom of the floating icon being wrapped around
        int vAlignItemIdx = 0;
        int hAlignItemIdx = 0;
        int wordWidth = 0; // width of last word measured
        int vAlignRunIdx = 0;
        int alignChanged = 0;
        int hAlignRunIdx = 0;
        int segmentStart = 0; // start x of the current alignment segment
        int segmentEnd = 0; // end x of the current alignment segment
        int nextAlign = align;
        int length = paragraph.length();
        markerCount = 0;
        int markerOpen = 0;
        short markerLine = 0;
        short markerY = 0;

        while (p < length)
        {
            // Keep the screen alive while a long text is being laid out
            if ((!textBoxVisible || !titleVisible) && (int) (System.currentTimeMillis() - lastFrameTime) > 250)
            {
                showLoadingBox = true;
                syncFrame();
                lastFrameTime = (int) System.currentTimeMillis();
            }

            char c = paragraph.charAt(p);
            p++;
            int lineCompleted = 0;

            switch (c)
            {
                case '\n':
                    // A newline cannot end above a floating icon: the line is pushed down so the
                    // next one starts below the icon.
                    if (lineY < wrapBottom - lineMaxH)
                    {
                        lineY = wrapBottom - lineMaxH;
                    }
                    wrapBottom = -1;
                    lineCompleted = 1;
                    break;

                // codes with a numeric argument terminated by ':'
                case '\u0013':
                case '\u0019':
                case '\u001b':
                case '\u001c':
                {
                    int codeStart = p - 1;
                    int codeArg = 0;
                    // The digits after the code are read as a decimal number up to ':'. Text
                    // missing the ':' would read past the end and throw.
                    for (; paragraph.charAt(p) != ':'; p++)
                    {
                        codeArg = codeArg * 10 + (paragraph.charAt(p) - 48);
                    }
                    p++;

                    if (c != '\u0019' && c != '\u001c')
                    {
                        if (c == '\u001b')
                        {
                            // colour change
                            lineRuns[lineRunCount++] = (short) -(codeArg + 1 + 16383);
                            break;
                        }
                        // font change
                        lineRuns[lineRunCount++] = (short) -(codeArg + 1);
                        // Any font code switches layout measurement to font 1024, whatever its
                        // number.
                        font = 1024;
                        spaceWidth = measureText(1024, " ");
                        lineHeight = fontHeight(1024);
                        // At the start of a segment the line height follows the new font.
                        if (cursorX == segmentStart)
                        {
                            lineMaxH = lineHeight;
                        }
                        break;
                    }

                    // icon size packed as width << 16 | height
                    int iconSize = menuStack[menuDepth] == 6 ? codeArg == 1 ? 1638416 : 1900560
                            : gameState != 28 && gameState != 17 && menuStack[menuDepth] != 7 && (!endlessMode || gameState != 3)
                            ? codeArg == 10 ? frameWidth(65) << 16 | frameHeight(65) : 0 : frameWidth(65) << 16 | frameHeight(65);
                    // The high 16 bits are the icon width and the low 16 bits its height. A size
                    // of 0 gives a zero-sized icon.
                    int iconWidth = iconSize >> 16 & 0xffff;
                    int iconHeight = iconSize & 0xffff;

                    if (c == '\u0019')
                    {
                        // inline icon
                        runX = cursorX;
                        // An inline icon that overflows the line is retried on the next line,
                        // unless it is wider than the whole line, where it is placed anyway.
                        if ((cursorX += iconWidth) > rightEdge && maxWidth >= iconWidth)
                        {
                            p = codeStart;
                            lineCompleted = 1;
                            break;
                        }
                        itemRuns[itemIdx++] = (short) codeArg;
                        itemRuns[itemIdx++] = (short) runX;
                        itemRuns[itemIdx++] = (short) lineY;
                        itemRuns[itemIdx++] = (short) iconHeight;
                        if (lineMaxH < iconHeight)
                        {
                            lineMaxH = iconHeight;
                        }
                        segmentEnd = cursorX;
                        // An icon that ends the text must close the line, because the end-of-text
                        // check further on would not run before this break.
                        if (p == length)
                        {
                            lineCompleted = 1;
                        }
                        break;
                    }

                    // floating icon: only at the start of a line
                    if (cursorX == 0)
                    {
                        switch (align)
                        {
                            case 0:
                                // on the left, text wraps to its right
                                runX = 0;
                                // A left float pushes both this line's cursor and the wrap margin
                                // to the icon's right edge.
                                wrapLeft = iconWidth;
                                cursorX = iconWidth;
                                break;
                            case 1:
                            {
                                // on the right, text wraps to its left
                                int right = maxWidth - iconWidth;
                                runX = right;
                                wrapRight = right;
                                rightEdge = right;
                                break;
                            }
                            case 2:
                                // centred on a line of its own
                                runX = (maxWidth - iconWidth) / 2;
                                lineMaxH = iconHeight;
                                lineCompleted = 1;
                                // A centred icon takes its own lines. Extra line tops are added
                                // for each full line height it spans, so scrolling can stop inside
                                // it.
                                for (int i = lineHeight; i < iconHeight; i += lineHeight)
                                {
                                    lineTops[lineIdx] = (short) (lineY + i);
                                    lineIdx++;
                                }
                                break;
                            default:
                                break;
                        }
                        segmentStart = cursorX;
                        // Lines wrap around the icon until it ends, with a 2-pixel gap below.
                        wrapBottom = lineY + iconHeight + 2;
                        itemRuns[itemIdx++] = (short) codeArg;
                        itemRuns[itemIdx++] = (short) runX;
                        itemRuns[itemIdx++] = (short) lineY;
                        itemRuns[itemIdx++] = (short) iconHeight;
                        // The float's entry is already final, so later alignment passes start
                        // after it.
                        vAlignItemIdx = itemIdx;
                        hAlignItemIdx = itemIdx;
                        break;
                    }

                    // not at line start: retry this code on the next line
                    lineCompleted = 1;
                    p = codeStart;
                    break;
                }

                // alignment codes: left, right, centre
                case '\u0014':
                case '\u0015':
                case '\u0016':
                    alignChanged = 1;
                    // The codes 0x14, 0x15, 0x16 give alignment 0, 1, 2.
                    nextAlign = c - 20;
                    // A change away from centred or right-aligned text after content has been
                    // placed ends the line, so segments of different alignment do not overlap.
                    if (centered && align == 1 && nextAlign == 0 && cursorX > segmentStart)
                    {
                        lineCompleted = 1;
                    }
                    if (align == 2 && nextAlign != 2 && cursorX > segmentStart)
                    {
                        lineCompleted = 1;
                    }
                    break;

                // opens or closes a marked region
                case '\u0018':
                    if (markerOpen != 0)
                    {
                        markers[markerCount++] = markerLine;
                        markers[markerCount++] = markerY;
                        // A region's height runs from the line where it opened to the bottom of
                        // the current line, plus 2 pixels.
                        markers[markerCount++] = (short) (lineY - markerY + lineMaxH + 2);
                        markerOpen = 0;
                        break;
                    }
                    markerLine = (short) (lineIdx - 1);
                    markerY = (short) lineY;
                    markerOpen = 1;
                    break;

                case ' ':
                    // A space is counted only after content in the segment, so leading spaces are
                    // dropped. Runs of spaces collapse to one.
                    if (cursorX > segmentStart)
                    {
                        cursorX += spaceWidth;
                    }
                    while (p < length && paragraph.charAt(p) == ' ')
                        p++;
                    break;

                default:
                {
                    p--;
                    int wordStart = p; // the start of the current word
                    int lastBreak = -1; // last break that still fits
                    int remainingLineSpace = rightEdge - cursorX;
                    int endLineAfterRun = 0;
                    int wrapWidth = wrapRight - wrapLeft;

                    for (; p <= length; p++)
                    {
                        int ch = p == length ? -1 : (int) paragraph.charAt(p);
                        // A word ends at a space, newline, tab, any control code from 0x13 to
                        // 0x1c, or the end of the text. Several words can go in one run while they
                        // fit.
                        if (ch == 32 || ch == 10 || ch == 9 || ch >= 19 && ch <= 28 || ch == -1)
                        {
                            int width = measureText(font, paragraph.substring(wordStart, p));
                            if (width > remainingLineSpace)
                            {
                                if (lastBreak >= 0)
                                {
                                    p = lastBreak;
                                    // When the break is a space and the overflow would fit on a
                                    // wrap-width line, the run ends here and the line is closed
                                    // after it.
                                    if (ch == 32 && width - wordWidth < wrapWidth)
                                    {
                                        endLineAfterRun = 1;
                                    }
                                    break;
                                }
                                // A word too long for what is left, but short enough for a fresh
                                // line, moves to the next line whole.
                                if (remainingLineSpace < wrapWidth && width < wrapWidth)
                                {
                                    // fits on a full line: move it to the next one
                                    p = wordStart;
                                    lineCompleted = 1;
                                    break;
                                }

                                // word longer than a line: cut it where it stops fitting
                                p = wordStart + 1;
                                int prefixWidth;
                                int fittedWidth = prefixWidth = measureText(font, paragraph.substring(wordStart, p));
                                for (; prefixWidth < remainingLineSpace; prefixWidth = measureText(font, paragraph.substring(wordStart, p)))
                                {
                                    p++;
                                    fittedWidth = prefixWidth;
                                }
                                wordWidth = fittedWidth;
                                // If not even one character fits, the line is closed when a full
                                // line can take it. Otherwise one character is placed anyway, so
                                // layout always advances.
                                if (wordStart == --p)
                                {
                                    if (prefixWidth < wrapWidth)
                                    {
                                        lineCompleted = 1;
                                        break;
                                    }
                                    p++;
                                    wordWidth = measureText(font, paragraph.substring(wordStart, p));
                                }
                                break;
                            }

                            lastBreak = p;
                            wordWidth = width;
                            if (ch != 32)
                            {
                                // drop trailing spaces
                                while (paragraph.charAt(p - 1) == ' ')
                                {
                                    p--;
                                }
                                wordWidth = p > wordStart ? measureText(font, paragraph.substring(wordStart, p)) : 0;
                                break;
                            }
                        }
                    }

                    if (lineCompleted == 0)
                    {
                        runX = cursorX;
                        segmentEnd = cursorX += wordWidth;

                        // Each run stores offsets into text, so paintText must draw the same
                        // string that was laid out.
                        lineRuns[lineRunCount++] = (short) wordStart;
                        lineRuns[lineRunCount++] = (short) (p - wordStart);
                        lineRuns[lineRunCount++] = (short) runX;
                        lineRuns[lineRunCount++] = (short) lineY;
                        lineRuns[lineRunCount++] = (short) wordWidth;
                        lineRuns[lineRunCount++] = (short) lineHeight;

                        if (endLineAfterRun != 0)
                            lineCompleted = 1;
                        if (lineMaxH < lineHeight)
                            lineMaxH = lineHeight;
                    }
                    break;
                }
            }

            // check if we've reached the end of the string
            if (p == length)
                lineCompleted = 1;

            // close the current alignment segment and shift its runs into place
            if (alignChanged != 0 || lineCompleted != 0)
            {
                if (textWidth < cursorX)
                {
                    textWidth = cursorX;
                }

                if (align != 0)
                {
                    // Right alignment shifts the segment by all the free space and centring by
                    // half, rounded up. For example, 31 free pixels centre by 16.
                    int alignShift = rightEdge - segmentEnd;
                    if (align == 2)
                        alignShift = (alignShift + 1) / 2;

                    while (hAlignRunIdx < lineRunCount)
                    {
                        // Only run groups (first value 0 or more) are shifted; single-short codes
                        // are stepped over.
                        if (lineRuns[hAlignRunIdx] >= 0)
                        {
                            lineRuns[hAlignRunIdx + 2] += alignShift;
                            hAlignRunIdx += 6;
                            continue;
                        }
                        hAlignRunIdx++;
                    }

                    for (; hAlignItemIdx < itemIdx; hAlignItemIdx += 4)
                    {
                        itemRuns[hAlignItemIdx + 1] += alignShift;
                    }

                    if (align == 1)
                    {
                        textWidth = rightEdge;
                        cursorX = segmentStart;
                        // After a right-aligned segment, the line's usable width ends where that
                        // segment began.
                        rightEdge = segmentStart + alignShift;
                    }
                    else if (nextAlign == 1)
                    {
                        cursorX = segmentEnd;
                    }
                    else
                    {
                        cursorX = segmentStart;
                        rightEdge -= segmentEnd;
                    }
                }
                else
                {
                    // Left-aligned runs need no shift, so later passes skip them.
                    hAlignRunIdx = lineRunCount;
                    hAlignItemIdx = itemIdx;
                }

                segmentStart = cursorX;
                alignChanged = 0;
                align = nextAlign;
            }

            // finish the line: centre runs vertically and start the next line
            if (lineCompleted != 0)
            {
                while (vAlignRunIdx < lineRunCount)
                {
                    if (lineRuns[vAlignRunIdx] >= 0)
                    {
                        // Each run is centred vertically in the line's tallest height. For
                        // example, a 12-pixel run on a 20-pixel line drops by 4.
                        lineRuns[vAlignRunIdx + 3] += (lineMaxH - lineRuns[vAlignRunIdx + 5]) / 2;
                        vAlignRunIdx += 6;
                        continue;
                    }
                    vAlignRunIdx++;
                }

                for (; vAlignItemIdx < itemIdx; vAlignItemIdx += 4)
                {
                    itemRuns[vAlignItemIdx + 2] += (lineMaxH - itemRuns[vAlignItemIdx + 3]) / 2;
                }

                lineY += lineMaxH;
                lineMaxH = lineHeight;

                // Once the line passes the floating icon's bottom, the full width is restored.
                // Until then each line starts at the wrap margins.
                if (lineY > wrapBottom)
                {
                    // past the floating icon: full width again
                    cursorX = 0;
                    rightEdge = maxWidth;
                    wrapLeft = 0;
                    wrapRight = maxWidth;
                }
                else
                {
                    cursorX = wrapLeft;
                    rightEdge = wrapRight;
                }

                segmentStart = cursorX;
                segmentEnd = cursorX;
                lineTops[lineIdx] = (short) lineY;
                lineIdx++;
            }
        }

        // extend the text below any floating icon still open
        while (lineY <= wrapBottom)
        {
            lineY += lineHeight;
            lineTops[lineIdx] = (short) lineY;
            lineIdx++;
        }

        textHeight = lineY;
        lineRunLength = lineRunCount;
        itemRunLength = itemIdx;
        lineCount = lineIdx;

        // find the first line from which the rest fits in the visible height
        while (lineIdx > 1)
        {
            lineIdx--;
            if (lineTops[lineCount - 1] - lineTops[lineIdx - 1] > height)
            {
                lineIdx++;
                break;
            }
        }

        scrollLines = lineIdx;
        layoutReady = true;
        showLoadingBox = false;
    }


    /**
     * Draws the laid out text and its icons inside the text panel.
     *
     * @param font -- font to draw with until a font code changes it
     * @param x -- left of the text area
     * @param y -- top of the text area
     * @param scroll -- pixel offset of the first visible line
     */


    private static void paintText(int font, int x, int y, int scroll)
    {
        if (!layoutReady)
        {
            return;
        }

        int originalColour = graphics.getColor();
        int defaultFont = font;
        int runIdx = 0;
        int savedClipX = clipX;
        int savedClipY = clipY;
        int savedClipW = clipW;
        int savedClipH = clipH;
        int clipRight = savedClipX + savedClipW;
        int clipBottom = savedClipY + savedClipH;
        int top = y - 1;
        // The clip covers the panel height less twice the margin-to-inset difference, plus 2
        // pixels, from one pixel above y. Its right edge is capped at 320.
        int bottom = top + boxHeight - ((textY - boxY) << 1) + 2;
        int clipLeft = 0 > savedClipX ? 0 : savedClipX;
        int clipTop = top > savedClipY ? top : savedClipY;
        setClipRect(clipLeft, clipTop, (320 < clipRight ? 320 : clipRight) - clipLeft, (bottom < clipBottom ? bottom : clipBottom) - clipTop);

        // text runs and font/colour codes
        while (runIdx < lineRunLength)
        {
            if (lineRuns[runIdx] >= 0)
            {
                int rowY;
                // A run is drawn if any part of it lies in the visible height. The first run below
                // the area ends the loop, since runs are stored top to bottom.
                if ((rowY = lineRuns[runIdx + 3] - scroll) > -lineRuns[runIdx + 5] && rowY <= visibleHeight)
                {
                    short start = lineRuns[runIdx];
                    drawStyledText(font, text.substring(start, start + lineRuns[runIdx + 1]), x + lineRuns[runIdx + 2], rowY + y, 20);
                }
                else if (rowY >= 0)
                {
                    break;
                }
                runIdx += 6;
                continue;
            }

            int code = -lineRuns[runIdx] - 1;
            // Font codes are below 16383 and colour codes at or above it, as stored by
            // layoutParagraph. Code 0 restores the starting font or colour.
            if (code < 16383)
            {
                // font code
                font = code == 0 ? defaultFont : 1024;
            }
            else
            {
                // colour code
                code -= 16383;
                graphics.setColor(code == 0 ? originalColour : code == 2 ? 5499391 : 16777215);
            }
            runIdx++;
        }

        // icons
        for (int itemIdx = 0; itemIdx < itemRunLength; itemIdx += 4)
        {
            int rowY;
            // Icons use the same visibility test, stopping at the first icon below the area.
            if ((rowY = itemRuns[itemIdx + 2] - scroll) >= -itemRuns[itemIdx + 3] && rowY < visibleHeight)
            {
                int iconX = x + itemRuns[itemIdx + 1];
                short icon = itemRuns[itemIdx];
                int iconY = rowY + y;

                // Icon 10 always gets an extra tile picked by trophyLevel, whatever mode is
                // active.
                if (icon == 10)
                {
                    drawTile(33 + trophyLevel - 1, iconX, iconY);
                }

                // The icon drawn must match the size rules used in layoutParagraph, or the text
                // will not fit around it.
                if (menuStack[menuDepth] == 6)
                {
                    if (icon == 1)
                    {
                        drawFrame(16, iconX, iconY, 20, 0);
                    }
                    else
                    {
                        drawFrame(17, iconX, iconY, 20, 0);
                    }
                }
                else if (gameState == 28 || gameState == 17 || menuStack[menuDepth] == 7 || endlessMode && gameState == 3)
                {
                    drawTile(icon + 33, iconX, iconY);
                }
            }
            else if (rowY >= 0)
            {
                break;
            }
        }

        // return the screen to how it was
        setClipRect(savedClipX, savedClipY, savedClipW, savedClipH);
        graphics.setColor(originalColour);
    }

    // Wraps the text and lays out the box it is shown in; align bits: 1/2 horizontal, 4/8 vertical.
    private static void setupTextBox(int fontId, String text, int x, int y, int width, int height, int padX, int padY,
            int align, boolean save) {
        int innerHeight = height - (padY << 1);
        int innerWidth = width - (padX << 1);
        int wrapFont = 1024;
        layoutParagraph(-1, wrapFont, text, innerWidth - 2, innerHeight, save, true);
        if ((linesPerPage = innerHeight / fontHeight(wrapFont)) < 1) {
            linesPerPage = 1;
        }
        wrappedLines = lineCount;
        boxPageCount = 1;
        for (int line = 1; line < lineCount; line++) {
            // A new page starts once a line lies a full visibleHeight below the current page's top
            // line; topLine is only working state here and is set back to 0 further down.
            if (lineTops[line] - lineTops[topLine] >= visibleHeight) {
                topLine = line - 1;
                boxPageCount++;
            }
        }
        lastTopLine = scrollLines - 1;
        boxX = x + padX;
        boxY = y + padY;
        boxWidth = width - (padX << 1);
        boxHeight = height - (padY << 1);
        textX = boxX;
        textY = boxY;
        int contentHeight;
        // Text shorter than the box is centred vertically by default; the align bits below can
        // override this.
        if ((contentHeight = textHeight) < boxHeight) {
            textY += boxHeight - contentHeight >> 1;
        }
        if (align != 0) {
            // Vertical fitting only applies when the text fits on one page, since a scrolling box
            // keeps its full height.
            if (boxPageCount == 1) {
                int spareHeight = height - (padY << 1) - contentHeight;
                // Setting both vertical bits together shrinks the box around the text and centres
                // it, leaving textY as centred above.
                if ((align & 4) != 0 && (align & 8) != 0) {
                    boxY += spareHeight >> 1;
                    boxHeight -= spareHeight;
                } else if ((align & 4) != 0) {
                    boxY = textY = boxY + boxHeight - contentHeight;
                    boxHeight = contentHeight;
                } else if ((align & 8) != 0) {
                    textY = boxY;
                    boxHeight = contentHeight;
                }
            }
            int spareWidth = width - (padX << 1) - textWidth;
            // Horizontal alignment trims the box to the text width: both bits centre it, bit 1
            // trims only the left half of the spare space, and bit 2 trims only the right.
            if ((align & 1) != 0 && (align & 2) != 0) {
                boxX += spareWidth >> 1;
                boxWidth -= spareWidth;
            } else if ((align & 1) != 0) {
                boxX += spareWidth >> 1;
                boxWidth -= spareWidth >> 1;
            } else if ((align & 2) != 0) {
                boxWidth -= spareWidth >> 1;
            }
        }
        // The padding taken off before layout is added back, so the box values describe the outer
        // frame while textX and textY stay inside it.
        boxX -= padX;
        boxY -= padY;
        boxWidth += padX << 1;
        boxHeight += padY << 1;
        textFont = 1024;
        topLine = 0;
        // The saved copy keeps this layout so it can be restored after the box values are changed.
        if (save) {
            savedBoxX = boxX;
            savedBoxY = boxY;
            savedBoxWidth = boxWidth;
            savedBoxHeight = boxHeight;
            savedTextX = textX;
            savedTextY = textY;
        }
    }

    private static boolean scrollText(int direction) {
        // The low 10 bits of scrollPosition are the fractional part, so a nonzero value means the view
        // rests between two lines.
        if (direction == 4 && (scrollPosition & 0x3ff) != 0 && !isSliding()) {
            // Stopped between lines, scrolling up first snaps back to the top of the current line
            // instead of moving a line; the delta is negative because scrollPosition is already
            // past lineTops[topLine] << 10.
            startSlide(250, -(scrollPosition - (lineTops[topLine] << 10)));
            return true;
        }
        // Moving down past lastTopLine is clamped and reports false so the caller can tell nothing
        // moved.
        if (direction == 2 && ++topLine > lastTopLine) {
            topLine = lastTopLine;
            return false;
        }
        // Moving up past the first line is clamped the same way and returns false.
        if (direction == 4 && --topLine < 0) {
            topLine = 0;
            return false;
        }
        // Each step animates over 250 ms toward the target line's offset, converted to 22.10 fixed
        // point by shifting left 10.
        startSlide(250, (lineTops[topLine] << 10) - scrollPosition);
        return true;
    }

    private static void moveText(int newX, int newY) {
        int deltaX = newX - textX;
        int deltaY = newY - textY;
        textX = newX;
        textY = newY;
        boxX += deltaX;
        boxY += deltaY;
    }

    // Shows a text box and blocks until its command is fired.
    private static String inputText(String title, String text, int maxSize, int constraints) {
        textInputOpen = true;
        TextBox box = new TextBox(title, text, 8, TextField.ANY);
        okCommand = new Command(stringTable[99], Command.OK, 0);
        box.addCommand(okCommand);
        box.setCommandListener(instance);
        MainMidlet.display.setCurrent(box);
        try {
            // The calling thread waits on okCommand until the command listener notifies it, so
            // this must not run on the event thread or the dialog can never finish.
            synchronized (okCommand) {
                okCommand.wait();
            }
        } catch (InterruptedException e) {
            // When interrupted, the dialog flag is cleared and an empty string is returned without
            // restoring this canvas as the current display.
            textInputOpen = false;
            return "";
        }
        MainMidlet.display.setCurrent(instance);
        okCommand = null;
        textInputOpen = false;
        // Keys held while the text box was showing are cleared so they do not act on the game when
        // it comes back.
        clearKeyLog();
        return box.getString();
    }

    private static int glyphIndex(int fontId, char ch) {
        // dataTable from 63 holds a start offset per font id counting from 3, and the next id's
        // start marks the end, so each font's character list is the span between two neighbours.
        for (int i = 0; i < dataTable[63 + (fontId + 1 - 3)] - dataTable[63 + (fontId - 3)]; i++) {
            if (dataTable[65 + (dataTable[63 + (fontId - 3)] + i)] == ch) {
                return i;
            }
        }
        // Characters not found in the font fall back to glyph 0.
        return 0;
    }

    private static void drawText(int fontId, String text, int x, int y) {
        for (int i = 0; i < text.length(); i++) {
            int glyph = glyphIndex(fontId, text.charAt(i));
            byte image;
            // An image number of 0 or less means the glyph has no sprite, as with a space, but its
            // advance width still moves x.
            if ((image = glyphData[788 + (dataTable[728 + (fontId - 3)] + glyph)]) > 0) {
                drawFrame(image - 1, x + glyphData[258 + (dataTable[59 + (fontId - 3)] + glyph)],
                        y + glyphData[516 + (dataTable[61 + (fontId - 3)] + glyph)], 20, 0);
            }
            x += glyphData[dataTable[57 + (fontId - 3)] + glyph];
        }
    }

    private static int abs(int value) {
        if (value < 0) {
            return -value;
        }
        return value;
    }

    private static int nextRandom() {
        if (random == null) {
            random = new Random();
        }
        // abs leaves Integer.MIN_VALUE negative, so on rare occasions this can return a negative
        // number.
        return abs(random.nextInt());
    }

    // Fills a rectangle with a vertical gradient of the given number of steps.
    private static void fillGradient(int x, int y, int width, int height, int fromColor, int toColor, int steps) {
        // Rectangles wholly outside the 320x240 screen, or with negative size, draw nothing; steps
        // must be nonzero or the divisions throw.
        if (x < 320 && x + width >= 0 && y < 240 && y + height >= 0 && width >= 0 && height >= 0) {
            int stepHeight;
            // Band positions run in 24.8 fixed point so fractional heights spread evenly; the
            // extra pixel of bandHeight keeps rounding from leaving gaps between bands. For height
            // 240 and 64 steps, stepHeight is 960 (3.75 px) and each band is 4 px tall.
            int bandHeight = ((stepHeight = (height << 8) / steps) >> 8) + 1;
            int red = fromColor >> 16 & 0xff;
            int green = fromColor >> 8 & 0xff;
            int blue = fromColor & 0xff;
            // Per-step colour change is kept in 8.8 fixed point so small differences over many
            // steps still add up to the target colour.
            int redStep = ((toColor >> 16 & 0xff) - red << 8) / steps;
            int greenStep = ((toColor >> 8 & 0xff) - green << 8) / steps;
            int blueStep = ((toColor & 0xff) - blue << 8) / steps;
            int redAcc = red << 8;
            int greenAcc = green << 8;
            int blueAcc = blue << 8;
            for (int row = y << 8; row < y + height << 8; row += stepHeight) {
                // Bands starting below the bottom of the screen are skipped by leaving early.
                if (row >> 8 >= 240) {
                    return;
                }
                // The accumulators hold each channel shifted left 8, so this drops the fraction
                // and packs red, green and blue back into 0xRRGGBB.
                graphics.setColor(redAcc << 8 & 0xff0000 | greenAcc & 0xff00 | blueAcc >> 8 & 0xff);
                graphics.fillRect(x, row >> 8, width, bandHeight);
                redAcc += redStep;
                greenAcc += greenStep;
                blueAcc += blueStep;
            }
        }
    }

    // Inserts the separator between groups of three digits.
    private static String groupDigits(String digits, String separator) {
        StringBuffer buffer = new StringBuffer();
        int length;
        // The first group takes the leftover digits so the rest split into full threes; for
        // "1234567" it gives "1", then "234", then "567", joined as "1,234,567" with a comma
        // separator.
        int index = (length = digits.length()) % 3;
        buffer.append(digits.substring(0, index));
        for (; index < length; index += 3) {
            // No separator goes before the first full group when the length is a multiple of
            // three, since then the leading part is empty.
            if (index > 0) {
                buffer.append(separator);
            }
            buffer.append(digits.substring(index, index + 3));
        }
        return buffer.toString();
    }

    private static String formatNumber(int value, String separator) {
        // A negative value keeps its minus sign inside the digit string, so the grouping counts it
        // as a digit.
        return groupDigits(new StringBuffer().append("").append(value).toString(), separator);
    }

    private static void finishGame() {
        // saveData[36] is set while a saved game exists; only then is the game saved again on the
        // way out.
        if (saveData[36] != 0) {
            if (animMode > 0 || gameState >= 19 && gameState <= 23) {
                completeLevel();
            }
            saveGame();
        } else {
            updateSavedGameMenuItems();
        }
        closeGameDialog();
        if (newScoreTable > -1) {
            targetPage = 1;
            // Endless-game scores are on page 0 of the high-score screen, normal-game scores on
            // page 1.
            if (endlessMode) {
                targetPage = 0;
            }
            awardIndex = newScoreTable;
            pendingMenu = 12;
        }
        leaveGame = true;
    }

    // Leaving during the level-clear sequence: the level's bonus is paid as the confirm key pays
    // it, and the game moves on to the next level, so that the saved game resumes there.
    private static void completeLevel() {
        payBonus();
        initLevel();
    }

    // Every way out of a game ends here: the in-game dialog does not outlive the game.
    private static void closeGameDialog() {
        closeDialog();
    }

    private static void drawBackground() {
        if (introActive) {
            graphics.setColor(1010612);
            graphics.fillRect(0, 0, 320, 240);
            drawDialogFrame(boxX, boxY, boxWidth, boxHeight);
        } else {
            if (menuType != 0 && menuType != 5 && menuStack[menuDepth] != 10 && menuStack[menuDepth] != 9
                    && !menuDialogOpen) {
                fillGradient(0, 0, 320, 240 - fontHeight(0), 1416637, 18788, 64);
                if (menuStack[menuDepth] == 11) {
                    graphics.setColor(0);
                    graphics.fillRect(0, fontHeight(1024) + 3 - 1, 320, 1);
                    for (int tileX = 0; tileX < 320; tileX += 6) {
                        drawFrame(1, tileX, fontHeight(1024) + 3, 20, 0);
                    }
                    fillGradient(0, 6 + (fontHeight(1024) + 3), 320, awardBoxHeight, 15705381, 15498279, 32);
                    graphics.setColor(0);
                    graphics.fillRect(0, 6 + (fontHeight(1024) + 3) + awardBoxHeight, 320, 2);
                    if (saveData[16 + awardIndex] > 0) {
                        drawFrame(19 + awardIndex + saveData[16 + awardIndex] - 1, 160, fontHeight(1024) + 3 + 6, 17, 0);
                    } else {
                        drawFrame(18, 160, fontHeight(1024) + 3 + 6, 17, 0);
                    }
                    graphics.setColor(16777215);
                    drawStyledText(1024, stringTable[23 + awardIndex], 160, fontHeight(1024) + 3 + 6 + 40 + 3, 17);
                    int slideOffset = updateSlide(slideMode);
                    moveText(slideOffset + 10, 6 + (fontHeight(1024) + 3) + awardBoxHeight + 2 + 18 + 1);
                    drawHeader(true, true, fontHeight(1024) + 3 + 6 + 40, 10, slideOffset);
                }
            } else {
                drawFrame(2, 160, 0, 17, 0);
            }
            if (menuDialogOpen) {
                drawDialogFrame(boxX, boxY, boxWidth, boxHeight);
            }
            if (!menuDialogOpen) {
                if (menuStack[menuDepth] == 0) {
                    drawFrame(0, 160, 2, 17, 0);
                } else if (titleIndex != -1) {
                    graphics.setColor(16552455);
                    textOffset = 0;
                    drawStyledText(1024, stringTable[titleIndex], 160, 2, 17);
                }
                // The selection bar is held back for 500 ms after a menu is entered.
                if ((menuType == 0 || menuType == 5) && animTimer - menuEnterTime >= 500) {
                    drawHighlight(cursorY - 1);
                }
            }
        }
        drawBar(0);
    }

    private static void drawMenuScreen(int screen) {
        int leftLabel = -1;
        int rightLabel = -1;
        switch (screen) {
            case 9:
            case 10:
                {
                    // Rows that fit between the header block and the bottom bar, less one, give
                    // the highest cursor row on the list screens.
                    int maxCursor = (240 - (6 + fontHeight(1024)) - (12 + fontHeight(1024) + (6 + fontHeight(1024)) + 2 + 18 + 1) - 2)
                            / (fontHeight(1024) + 2) - 1;
                    if (menuStack[menuDepth] == 9 && maxCursor >= 6) {
                        maxCursor = 5;
                    }
                    if (listCursor > maxCursor) {
                        listCursor = maxCursor;
                    }
                    if (menuStack[menuDepth] == 10 && listCursor >= 10) {
                        listCursor = 9;
                    }
                    // The cursor goes back to row 0 if it became negative or the page lies past
                    // the last page.
                    if (listCursor < 0 || listPage >= listPages) {
                        listCursor = 0;
                    }
                    int endItem = (240 - (6 + fontHeight(1024)) - (12 + fontHeight(1024) + (6 + fontHeight(1024)) + 2 + 18 + 1) - 2)
                            / (fontHeight(1024) + 2) + listScroll;
                    int lastEnabled = listLast;
                    if (screen == 10) {
                        if (endItem >= 10) {
                            endItem = 10;
                        }
                        drawBar(1);
                        graphics.setColor(16777215);
                        textOffset = 0;
                        drawStyledText(1024, stringTable[60 + listPage], 160,
                                12 + fontHeight(1024) + ((6 + fontHeight(1024) >> 1) - (fontHeight(1024) >> 1)), 17);
                    } else {
                        if (endItem >= 6) {
                            endItem = 6;
                        }
                        lastEnabled = listPages - 1;
                    }
                    int highlightY = 12 + fontHeight(1024) + (6 + fontHeight(1024)) + 2 + 18 + 1
                            + listCursor * (fontHeight(1024) + 2) - 1 - 1;
                    drawHighlight(highlightY);
                    graphics.setColor(16777215);
                    textOffset = 0;
                    for (int item = listScroll; item < endItem; item++) {
                        String label;
                        if (screen == 10) {
                            label = replacePlaceholder(stringTable[82], new StringBuffer().append("").append(item + 1).toString(), 1);
                        } else {
                            label = stringTable[item + 60];
                        }
                        // Items past the last enabled one are drawn in the dimmed colour; the
                        // colour is never set back, so every later row stays dimmed as well.
                        if (item > lastEnabled) {
                            graphics.setColor(28589);
                            textOffset = 0;
                        }
                        drawStyledText(1024, label, 160, 12 + fontHeight(1024) + (6 + fontHeight(1024)) + 2 + 18 + 1
                                + (item - listScroll) * (fontHeight(1024) + 2), 17);
                    }
                    boolean canScrollUp = false;
                    boolean canScrollDown = false;
                    if (listScroll > 0) {
                        canScrollUp = true;
                    }
                    if (screen == 10) {
                        if (listScroll < 10 - (240 - (6 + fontHeight(1024)) - (12 + fontHeight(1024) + (6 + fontHeight(1024)) + 2 + 18 + 1) - 2)
                                / (fontHeight(1024) + 2)) {
                            canScrollDown = true;
                        }
                    } else if (listScroll + (240 - (6 + fontHeight(1024)) - (12 + fontHeight(1024) + (6 + fontHeight(1024)) + 2 + 18 + 1) - 2)
                            / (fontHeight(1024) + 2) < 6) {
                        canScrollDown = true;
                    }
                    showArrows(canScrollUp, canScrollDown);
                    // The select key is shown only when the highlighted item is enabled.
                    if (lastEnabled >= listScroll + listCursor) {
                        leftLabel = 4;
                    }
                    rightLabel = 5;
                    break;
                }
            case 11:
            case 12:
                if (screen != 11) {
                    int slideOffset = updateSlide(slideMode);
                    moveText(slideOffset + 10, 12 + fontHeight(1024) + (6 + fontHeight(1024)) + 2 + 18 + 1);
                    drawBar(1);
                    graphics.setColor(16777215);
                    textOffset = 0;
                    drawStyledText(1024, stringTable[21 + awardIndex], 160,
                            12 + fontHeight(1024) + ((6 + fontHeight(1024) >> 1) - (fontHeight(1024) >> 1)), 17);
                    drawHeader(true, true, 12 + fontHeight(1024) + ((6 + fontHeight(1024) >> 1) - (fontHeight(1024) >> 1))
                            + (fontHeight(1024) >> 1) - 12, 10, slideOffset);
                }
                graphics.setColor(16777215);
                paintText(textFont, textX, textY, scrollPosition >> 10);
                showArrows(topLine > 0 || scrollPosition > 0, topLine < scrollLines - 1);
                rightLabel = 5;
                break;
            default:
                break;
        }
        drawSoftKeyLabels(leftLabel, rightLabel);
    }

    // Y position where the list content starts on the current screen.
    private static int listTop() {
        if (menuDialogOpen) {
            return 20;
        }
        if (menuStack[menuDepth] == 0) {
            return 88;
        }
        if (menuStack[menuDepth] == 11) {
            return 6 + (fontHeight(1024) + 3) + awardBoxHeight + 2 + 18 + 1;
        }
        if (menuStack[menuDepth] != 12 && menuStack[menuDepth] != 10 && menuStack[menuDepth] != 9) {
            return 2 + fontHeight(1024) + 18 + 2;
        }
        return 12 + fontHeight(1024) + (6 + fontHeight(1024)) + 2 + 18 + 1;
    }

    private static void drawArrows(boolean up, boolean down) {
        int top = listTop();
        int bottom = 240 - fontHeight(0) + (fontHeight(1024) - 18) / 2;
        if (inGame) {
            top = boxY + 7 + 18;
            bottom = boxY + boxHeight - 7 - 18;
        }
        if (up) {
            drawFrame(3, 160, top, 33, 0);
        }
        if (down) {
            drawFrame(4, 160, bottom, 17, 0);
        }
    }

    private static int lineHeight() {
        return fontHeight(1024) + 2;
    }

    // Draws the selection bar; after the selection changes it grows from the item's width to the
    // full screen width over 400 ms.
    private static void drawHighlight(int y) {
        boolean changed = false;
        if (menuStack[menuDepth] != 10 && menuStack[menuDepth] != 9) {
            if (menuItems[menuCursor] != highlightItem) {
                changed = true;
            }
        } else if (listScroll + listCursor != highlightItem) {
            changed = true;
        }
        if (changed) {
            highlightStart = animTimer;
            if (menuStack[menuDepth] == 9) {
                highlightDelta = 320 - highlightWidth;
            } else {
                highlightDelta = measureItemWidth(1024) - highlightWidth;
            }
            if (highlightWidth == -1) {
                highlightDelta = 0;
            }
            if (menuStack[menuDepth] == 9) {
                highlightWidth = measureText(1024, stringTable[60 + listScroll + listCursor]);
            } else {
                highlightWidth = measureItemWidth(1024);
            }
            // This fixed value replaces both highlightDelta results computed above.
            highlightDelta = 10;
            if (menuStack[menuDepth] != 10 && menuStack[menuDepth] != 9) {
                highlightItem = menuItems[menuCursor];
            } else {
                highlightItem = listScroll + listCursor;
            }
            highlightEnd = animTimer + 400;
        }
        boolean locked = false;
        int barWidth = measureItemWidth(1024);
        if (menuStack[menuDepth] == 9) {
            barWidth = measureText(1024, stringTable[60 + listScroll + listCursor]);
        }
        if (menuStack[menuDepth] == 9 && listScroll + listCursor >= listPages) {
            locked = true;
        }
        if (menuStack[menuDepth] == 10) {
            barWidth = measureText(1024,
                    replacePlaceholder(stringTable[82], new StringBuffer().append("").append(listScroll + listCursor + 1).toString(), 1));
            if (isPastBoundary(listCursor)) {
                locked = true;
            }
        }
        if (animTimer >= highlightStart) {
            if (highlightStart != 0) {
                // The bar widens by the full screen width across 400 ms; past 320 the animation
                // ends, and every later frame draws it at full width.
                if ((barWidth += 320 * (animTimer - highlightStart) / 400) > 320) {
                    highlightStart = 0;
                }
            } else {
                barWidth = 320;
            }
        }
        if (!locked) {
            fillGradient(160 - (barWidth >> 1) - 12, y - 1, barWidth + 24, fontHeight(1024) + 2, 16759817, 13778692, 64);
        } else {
            fillGradient(160 - (barWidth >> 1) - 12, y - 1, barWidth + 24, fontHeight(1024) + 2, 5624831, 26787, 64);
        }
        if (!locked) {
            graphics.setColor(9699328);
        } else {
            graphics.setColor(10569);
        }
        graphics.fillRect(160 - (barWidth >> 1) - 12, y - 2, barWidth + 24, 1);
        graphics.fillRect(160 - (barWidth >> 1) - 12, y - 1 + fontHeight(1024) + 2, barWidth + 24, 1);
        drawVLine(160 - (barWidth >> 1) - 12, y - 1, y - 1 + fontHeight(1024) + 2);
        drawVLine(160 - (barWidth >> 1) - 12 + barWidth + 24 - 1, y - 1, y - 1 + fontHeight(1024) + 2);
    }

    // position 0: bottom bar, 1: header bar
    private static void drawBar(int position) {
        int barHeight = fontHeight(1024);
        int barY = 240 - barHeight;
        if (position == 1) {
            barY = 12 + fontHeight(1024) + 6;
        }
        fillGradient(0, barY, 320, barHeight, 15705381, 15498279, 16);
        for (int tileX = 0; tileX < 320; tileX += 6) {
            drawFrame(1, tileX, barY, 36, 0);
        }
        if (position == 1) {
            graphics.setColor(0);
            graphics.fillRect(0, 12 + fontHeight(1024) + (6 + fontHeight(1024)), 320, 2);
        }
    }

    private static void updateListPages() {
        // Every 10 of saveData[3] adds a page, so a value of 0 to 9 gives one page and 10 gives
        // two.
        listPages = saveData[3] / 10 + 1;
        int remaining = saveData[3] + 1 - listPage * 10;
        if (listPage < listPages - 1) {
            listLast = 10;
            return;
        }
        // Only the last page can be partly filled; earlier pages report listLast as 10.
        listLast = remaining - 1;
    }

    private static void showAward() {
        StringBuffer buffer = new StringBuffer();
        String description = "";
        // The award index wraps around in both directions within 0 to 18, so stepping past either
        // end cycles.
        if (awardIndex >= 19) {
            awardIndex = 0;
        } else if (awardIndex < 0) {
            awardIndex = 18;
        }
        byte achieved = saveData[16 + awardIndex];
        int textIndex;
        // Award numbers fall into groups, each with its own locked and achieved text and
        // parameters; awards 6 and up read their goal from awardGoals at index awardIndex - 6.
        if ((textIndex = 23 + awardIndex) >= 23 && textIndex <= 28) {
            if (achieved == 0) {
                description = replacePlaceholder(stringTable[85], new StringBuffer().append("").append(stringTable[60 + awardIndex]).toString(), 1);
            } else {
                description = replacePlaceholder(stringTable[91], new StringBuffer().append("").append(stringTable[60 + awardIndex]).toString(), 1);
            }
        } else if (textIndex >= 29 && textIndex <= 34) {
            if (achieved == 0) {
                description = replacePlaceholder(
                        replacePlaceholder(stringTable[86], new StringBuffer().append("").append(stringTable[60 + (awardIndex - 6)]).toString(), 1),
                        new StringBuffer().append("").append(formatNumber(awardGoals[awardIndex - 6], stringTable[20])).toString(), 2);
            } else {
                description = replacePlaceholder(
                        replacePlaceholder(stringTable[92], new StringBuffer().append("").append(formatNumber(awardGoals[awardIndex - 6], stringTable[20])).toString(), 1),
                        new StringBuffer().append("").append(stringTable[60 + (awardIndex - 6)]).toString(), 2);
            }
        } else if (textIndex >= 35 && textIndex <= 36) {
            if (achieved == 0) {
                description = replacePlaceholder(stringTable[87], new StringBuffer().append("").append(awardGoals[awardIndex - 6]).toString(), 1);
            } else {
                description = replacePlaceholder(stringTable[93], new StringBuffer().append("").append(awardGoals[awardIndex - 6]).toString(), 1);
            }
        } else if (textIndex >= 37 && textIndex <= 38) {
            if (achieved == 0) {
                description = replacePlaceholder(stringTable[88], new StringBuffer().append("").append(awardGoals[awardIndex - 6]).toString(), 1);
            } else {
                description = replacePlaceholder(stringTable[94], new StringBuffer().append("").append(awardGoals[awardIndex - 6]).toString(), 1);
            }
        } else if (textIndex >= 39 && textIndex <= 40) {
            if (achieved == 0) {
                description = replacePlaceholder(stringTable[89],
                        new StringBuffer().append("").append(formatNumber(awardGoals[awardIndex - 6], stringTable[20])).toString(), 1);
            } else {
                description = replacePlaceholder(stringTable[95],
                        new StringBuffer().append("").append(formatNumber(awardGoals[awardIndex - 6], stringTable[20])).toString(), 1);
            }
        } else if (textIndex == 41) {
            if (achieved == 0) {
                description = stringTable[90];
            } else {
                description = stringTable[96];
            }
        }
        buffer.append(description);
        awardBoxHeight = 3 + fontHeight(1024) + 40 + 3;
        int textTop = 6 + awardBoxHeight + 2 + 6 + fontHeight(1024) + 2;
        setupTextBox(1024, buffer.toString(), 10, textTop + 1 + 18, 300,
                240 - (6 + (fontHeight(1024) + 3) + awardBoxHeight + 2 + 18 + 1) - 6 - fontHeight(1024) - 1, 0, 0, 0, true);
        moveText(10, 6 + (fontHeight(1024) + 3) + awardBoxHeight + 2 + 18 + 1);
        setScrollMode(-1, true);
    }

    private static void showHighScores() {
        String scoresText = "";
        String row = "";
        // Only two score pages exist, so the index wraps both ways between 0 and 1, and the page
        // counter takes the page shown.
        if (awardIndex >= 2) {
            awardIndex = 0;
        } else if (awardIndex < 0) {
            awardIndex = 1;
        }
        targetPage = awardIndex;
        loadScores(awardIndex);
        for (int i = 0; i < 5; i++) {
            // Placeholders 1, 2 and 3 in the row template take the rank, the name and the
            // separated score.
            row = replacePlaceholder(replacePlaceholder(replacePlaceholder(stringTable[80], new StringBuffer().append("").append(i + 1).toString(), 1), labels[i], 2), (new StringBuffer()).append("").append(formatNumber(scoreData[i], stringTable[20])).toString(), 3);
            scoresText = (new StringBuffer()).append(scoresText).append(row).toString();
        }
        // The text area starts below the title and a second header line plus margins, and fills
        // the rest of the 240-pixel-high screen.
        setupTextBox(1024, scoresText, 10, 12 + fontHeight(1024) + (6 + fontHeight(1024)) + 2 + 18 + 1, 300, 240 - (6 + fontHeight(1024)) - (12 + fontHeight(1024) + (6 + fontHeight(1024)) + 2 + 18 + 1) - 1, 0, 0, 0, true);
        moveText(10, 12 + fontHeight(1024) + (6 + fontHeight(1024)) + 2 + 18 + 1);
        setScrollMode(-1, true);
    }

    private static int updateSlide(int mode) {
        if (mode == 0) {
            return 0;
        }
        int lastPage = 18;
        if (menuStack[menuDepth] == 12) {
            lastPage = 1;
        }
        // The page index wraps within 0..lastPage; on screen 12 (high scores) only pages 0 and 1
        // exist.
        if (targetPage < 0) {
            targetPage = lastPage;
        } else if (targetPage > lastPage) {
            targetPage = 0;
        }
        if (slideStartTime == 0) {
            slideMode = mode;
            slideBase = 0;
            slideStartTime = animTimer;
        }
        // Offset moves 320 pixels (one screen width) every 200 time units since the slide began.
        int offset = 320 * (animTimer - slideStartTime) / 200;
        // A timer that has gone backwards during the incoming half of a slide would give a
        // negative offset, so the slide is cancelled.
        if (animTimer < slideStartTime && (slideMode == 2 || slideMode == 4)) {
            slideMode = 0;
            slideStartTime = 0;
            slideBase = 0;
            offset = 0;
        }
        if (animTimer > slideHoldUntil) {
            slideHoldUntil = 0;
        }
        if (slideHoldUntil == 0) {
            if (slideMode == 1) {
                // Mode 1 slides out to the left; once fully off screen the new page is built and
                // mode 2 brings it in from +320.
                if (-offset < -320) {
                    awardIndex = targetPage;
                    if (menuStack[menuDepth] == 12) {
                        showHighScores();
                    } else {
                        showAward();
                    }
                    slideMode = 2;
                    slideBase = 320;
                    offset = 0;
                    slideStartTime = animTimer;
                }
            } else if (slideMode == 2) {
                if (-offset < -320) {
                    slideMode = 0;
                    slideStartTime = 0;
                    slideBase = 0;
                    offset = 0;
                }
            } else if (slideMode == 3) {
                // Mode 3 mirrors modes 1 and 2 in the other direction, bringing the page in from
                // -320.
                if (offset > 320) {
                    awardIndex = targetPage;
                    if (menuStack[menuDepth] == 12) {
                        showHighScores();
                    } else {
                        showAward();
                    }
                    slideMode = 4;
                    slideBase = -320;
                    offset = 0;
                    slideStartTime = animTimer;
                }
            } else if (slideMode == 4) {
                if (offset > 320) {
                    slideMode = 0;
                    slideStartTime = 0;
                    slideBase = 0;
                    offset = 0;
                }
            }
        }
        // While a hold is active the page index is committed at once, even though no slide step
        // runs.
        if (slideHoldUntil > 0) {
            awardIndex = targetPage;
        }
        if (slideMode == 1 || slideMode == 2) {
            return slideBase - offset;
        }
        return slideBase + offset;
    }

    private static void updateSavedGameMenuItems() {
        if (saveData[36] == 0) {
            dataTable[630] = 2;
            dataTable[633] = 0;
        } else {
            dataTable[630] = 0;
            dataTable[633] = 1;
        }
    }

    private static boolean isPastBoundary(int cursorRow) {
        if (cursorRow + listScroll > listLast) {
            return true;
        }
        return false;
    }

    private static void drawHeader(boolean showLeft, boolean showRight, int y, int margin, int slideOffset) {
        // Only the size of the slide offset matters: the two header frames move apart by one pixel
        // per nine pixels of slide in either direction.
        slideOffset = abs(slideOffset);
        int spread = slideOffset / 9;
        drawFrame(5, 10 - spread, y, 20, 0);
        drawFrame(6, 310 + spread, y, 24, 0);
    }

    private static int lerp(int from, int to, int elapsed, int duration) {
        // Linear blend with elapsed running from 0 to duration: 0 gives from, duration gives to;
        // duration must be nonzero.
        return (from * (duration - elapsed) + to * elapsed) / duration;
    }

    private static int easedLerp(int from, int to, int elapsed, int duration) {
        // Reshapes elapsed before blending: with duration 100, 50 becomes (100-50)/3 = 16 and 100
        // becomes (400-100)/3 = 100, so it starts slowly and ends exactly on to.
        return lerp(from, to, ((elapsed * 4 * elapsed) / duration - elapsed) / 3, duration);
    }

    private static void removeParticle(int slot) {
        // Removal is unordered: the last particle is copied into this slot across all nine blocks,
        // so slot order is never stable and slot must be below particleCount.
        particleCount--;
        for (int block = 0; block < 9; block++) {
            particles[slot + block * 400] = particles[particleCount + block * 400];
        }
    }

    private static void removeParticlesOfType(int type) {
        // Block 8 (offset 3200) holds the type, so particle + 3200 reads the type of a particle.
        for (int particle = 0; particle < particleCount; particle++) {
            if (particles[particle + 3200] == type) {
                removeParticle(particle);
                // the last particle was moved into this slot; check it too
                particle--;
            }
        }
    }

    private static void drawParticles() {
        int transform = 0;
        for (int particle = 0; particle < particleCount; particle++) {
            switch (particles[particle + 3200]) //type
            {
                default:
                    break;
                case 4:
                    drawFrame(particles[particle + 2400], particles[particle] >> 16, particles[particle + 400] >> 16, 3, 0);
                    break;
                case 6:
                    // Type 6 stays on frame 147 for the second half of its life and advances
                    // through up to four frames during the first half, since the timer counts down
                    // from full life.
                    if (particles[particle + 2800] > particles[particle + 2400] >> 1) {
                        drawFrame(147 + (4 * (particles[particle + 2800] - (particles[particle + 2400] >> 1))) / (particles[particle + 2400] >> 1), particles[particle] >> 16, particles[particle + 400] >> 16, 3, 0);
                        break;
                    }
                    drawFrame(147, particles[particle] >> 16, particles[particle + 400] >> 16, 3, 0);
                    break;
                case 7:
                    // Type 7 holds frame 147 while more than half its life remains, then steps up
                    // from 147 to 150 as the timer drops.
                    if (particles[particle + 2800] >= particles[particle + 2400] >> 1) {
                        drawFrame(147, particles[particle] >> 16, particles[particle + 400] >> 16, 3, 0);
                    } else {
                        // The divisor is half the life, so a life of 0 or 1 makes it zero and this
                        // division would throw.
                        drawFrame(150 - (4 * particles[particle + 2800]) / (particles[particle + 2400] >> 1), particles[particle] >> 16, particles[particle + 400] >> 16, 3, 0);
                    }
                    break;
                case 8:
                    // Type 8 holds frame 59 for the first half and steps down from 59 to 56 over
                    // the second half.
                    if (particles[particle + 2800] > particles[particle + 2400] >> 1) {
                        drawFrame(59, particles[particle] >> 16, particles[particle + 400] >> 16, 3, 0);
                        break;
                    }
                    drawFrame(59 + (3 * (particles[particle + 2800] - (particles[particle + 2400] >> 1))) / (particles[particle + 2400] >> 1), particles[particle] >> 16, particles[particle + 400] >> 16, 3, 0);
                    break;
                case 9:
                    transform = 0;
                    // A downward (positive) vertical velocity (block 3) draws the type 9 frame with
                    // transform 5; zero or upward velocity uses transform 0.
                    if (particles[particle + 1200] > 0) {
                        transform = 5;
                    }
                    drawFrame(particles[particle + 2400], particles[particle] >> 16, particles[particle + 400] >> 16, 3, transform);
                    break;
            }
        }
    }

    private static boolean addParticle(int x, int y, int vx, int vy, int ax, int ay, int frameOrLife, int timer, int type) {
        // The pool is fixed at 400 slots per block; when full the new particle is dropped and
        // false is returned instead of overwriting one.
        if (particleCount == 400) {
            return false;
        }
        // Positions are stored in 16.16 fixed point, so x=12 is kept as 12<<16 = 786432; drawing
        // shifts right by 16 to get pixels back.
        particles[particleCount] = x << 16;
        particles[particleCount + 400] = y << 16;
        particles[particleCount + 800] = vx;
        particles[particleCount + 1200] = vy;
        particles[particleCount + 1600] = ax;
        particles[particleCount + 2000] = ay;
        particles[particleCount + 2400] = frameOrLife;
        particles[particleCount + 2800] = timer;
        particles[particleCount + 3200] = type;
        particleCount++;
        return true;
    }

    private static int spawnSparkTrail(int x1, int y1, int x2, int y2, int speed) {
        int duration = 0;
        if (100 * (x2 - x1) != 0) { //100*dx
            // The result is the duration for the trail to cover the distance at 100 units per
            // step in 16.16: a move of dx=20 gives -((x1-x2)<<16)/(2000) = 20*65536/2000 = 655.
            duration = -((x1 << 16) - (x2 << 16)) / (100 * (x2 - x1)); //100*dx
        } else {
            // A vertical move has dx=0, so the y distance is used instead; if both are zero there
            // is nothing to travel and no particle is added.
            if (100 * (y2 - y1) == 0) { //100*(y2-y1)
                return 0;
            }
            duration = -((y1 << 16) - (y2 << 16)) / (100 * (y2 - y1));//100*(y2-y1)
        }
        // The random value is signed so the sideways drift spans -12000..11999; it is also fed
        // back into vx (shifted by 9) to offset the drift along the path.
        int drift = nextRandom() % 24000 - 12000;
        // The computed duration is passed as both the lifetime and the timer, so type 6 starts at
        // its full life and counts down.
        addParticle(x1, y1, (x2 - x1) * 100 - (drift * duration >> 9), (y2 - y1) * 100, drift, 0, duration, duration, 6);
        return duration;
    }

    private static int spawnTrail(int x1, int y1, int x2, int y2, int frame, int speed) {
        int duration = 0;
        if (83 * (x2 - x1) != 0) { //83*dx
            duration = -((x1 << 16) - (x2 << 16)) / (83 * (x2 - x1)); // 83*dx
        } else {
            if (83 * (y2 - y1) == 0) {
                return 0;
            }
            duration = -((y1 << 16) - (y2 << 16)) / (83 * (y2 - y1));
        }
        addParticle(x1, y1, 83 * (x2 - x1), 83 * (y2 - y1), 0, 0, 146, duration, 9);
        return duration;
    }

    private static void spawnBurst(int x, int y, int vx, int vy, int ax, int ay, int life) {
        addParticle(x, y, vx, vy, 0, ay, life, life, 7);
    }

    private static void spawnPuff(int x, int y, int life) {
        // Puffs get a random offset of up to about six pixels each way and a fixed vertical
        // acceleration of 1024; the life is passed twice as total and remaining time.
        addParticle(x + nextRandom() % 12 - 6, y + nextRandom() % 12 - 6, 0, 0, 0, 1024, life, life, 8);
    }

    private static void spawnJitteredPuff(int x, int y, int vx, int vy, int life) {
        addParticle(x + nextRandom() % 6 - 3, y + nextRandom() % 6 - 3, vx, vy, 0, 1024, life, life, 8);
    }

    private static void spawnSpreadPuff(int x, int y, int vx, int vy, int ax, int ay, int life) {
        addParticle(x + nextRandom() % 7 - 3, y + nextRandom() % 7 - 3, vx, vy, 0, ay, life, life, 8);
    }

    private static void startLevelMusic() {
        if (!musicPending) {
            return;
        }
        pauseAllSounds();
        // Levels are grouped in tens and the three music clips rotate by group: levels 1-10 give
        // group 1, 11-20 group 2, 21-30 group 0.
        if (((level - 1) / 10 % 3 + 1) % 3 == 0) {
            playClip(6, 200, 0);
        } else if (((level - 1) / 10 % 3 + 1) % 3 == 1) {
            playClip(7, 200, 0);
        } else if (((level - 1) / 10 % 3 + 1) % 3 == 2) {
            playClip(8, 200, 0);
        }
        musicPending = false;
    }

    private static void initLevel() {
        int matches = 0;
        targetDefeated = false;
        for (int i = 0; i < 9; i += 3) {
            comboQueue[i] = -1;
        }

        lastPieceCell = -1;
        flyerType = -1;
        queuedCombos = 0;
        pendingAwards = 0;
        defeatTextY = 240;
        defeatTimer = -1;
        creditsPhase = 0;
        itemsReleased = 0;
        itemTimer = -1;
        lastEffectTime = 0;
        closeDialog();
        busy = false;
        messageTime = 0;
        lastSmokeTime = 0;
        gameFinishing = false;
        popupCount = 0;
        scoreMarkerX = 0;
        boardCollapsing = false;
        endFever(true);
        animMode = 0;
        blinkTimer = 0;
        // The target's full health grows by 4 per level: level 0 gives 100 + (1<<2) = 104. Shift
        // binds looser than +, so this is (level+1)<<2.
        targetMaxHealth = 100 + (level + 1 << 2);
        wallPatternAlt = wallPatternDefault;
        wallPatternDefault = Integer.MAX_VALUE - nextRandom() % 65535;
        cellsRemaining = targetMaxHealth;
        targetHealth = targetMaxHealth;
        healthBarWidth = 135;
        damageProgress = 0;
        bonusScore = 0;
        pendingDamage = 0;
        scoreGain = 0;
        for (int k = 0; k < 8; k++) {
            prevLeftWallTiles[k] = leftWallTiles[k];
            prevRightWallTiles[k] = rightWallTiles[k];
        }

        // A saved board is treated as resumable only if a plain colour cell (1..99) remains;
        // otherwise the level restarts fresh.
        if (resumeSaved && !endlessMode) {
            loadGame();
            resumeSaved = false;
            for (int cell = 0; cell < 240; cell++) {
                if (boardCells[cell] > 0 && boardCells[cell] < 100) {
                    resumeSaved = true;
                    break;
                }
            }

            if (resumeSaved) {
                // The level number is incremented at the end of this method, so a resumed level is
                // stepped back first to stay on the same number.
                level--;
            }
            targetMaxHealth = 100 + (level + 1 << 2);
            if (resumeSaved) {
                // The health bar width scales with the saved health relative to the level's full
                // health: saved 104 against 112 gives 104*135/112 = 125.
                healthBarWidth = targetHealth * 135 / targetMaxHealth;
                cellsRemaining = targetHealth;
            } else {
                cellsRemaining = targetMaxHealth;
                targetHealth = targetMaxHealth;
                healthBarWidth = 135;
            }
        }
        if (!endlessMode) {
            // Level layouts repeat every 60 levels, and each layout takes 140 bytes: type, colour
            // count, drop interval, then cell and row data.
            int layout = level % 60 + 1;
            for (int i = 0; i < 240; i++) {
                if (!resumeSaved) {
                    boardCells[i] = 0;
                }
                cellShifts[i] = 0;
                cellTimers[i] = 0;
            }

            for (int i = 0; i < 8; i++) {
                colorPool[i] = i + 1;
            }

            levelGoal = levelData[(layout - 1) * 140];
            colorCount = levelData[(layout - 1) * 140 + 1];
            baseDropSpeed = levelData[(layout - 1) * 140 + 2];

            int layoutPos = 1;
            if (!resumeSaved) {
                for (int cell = 0; cell < 240; cell++) {
                    // The board is 16 wide in a checkerboard; cells whose row parity equals their
                    // column parity are skipped and never read from the layout.
                    if (((cell >> 4 & 0x1) == 0 && (cell & 0x1) == 0) || ((cell >> 4 & 0x1) == 1 && (cell & 0x1) == 1)) {
                        continue;
                    }
                    boardCells[cell] = levelData[(layout - 1) * 140 + 3 + layoutPos];
                    if (boardCells[cell] < 0) {
                        // Negative layout bytes are mapped to codes above 1000, keeping them apart
                        // from ordinary colours.
                        boardCells[cell] = 1000 - boardCells[cell];
                    }

                    if (boardCells[cell] < 17 && boardCells[cell] >= 9) {
                        boardCells[cell] -= 9;
                    }
                    if (boardCells[cell] < 25 && boardCells[cell] >= 17) {
                        boardCells[cell] -= 17;
                    }
                    layoutPos++;
                }

            }
            // Wall tile data follows the 120 board bytes: the eight left-wall tiles at 121 and the
            // eight right-wall tiles eight bytes later.
            int wallPos = 121;
            for (int tile = 0; tile < 8; tile++) {
                leftWallTiles[tile] = levelData[(layout - 1) * 140 + 3 + wallPos];
                rightWallTiles[tile] = levelData[(layout - 1) * 140 + 3 + wallPos + 8];
                wallPos++;
            }

            int leftDepth = 0;
            int rightDepth = 0;

            // leftDepth and rightDepth track a running depth down the wall tiles: tiles 2 and 5 step
            // it up, 3 and 6 step it down, and nearby cells are marked at that depth.
            for (int tile = 0; tile < 8; tile++) {
                if (leftWallTiles[tile] == 1 && leftDepth != 0) {
                    markRow((tile << 1 << 4) - 16 + (leftDepth << 1) - 1, -1);
                    markRow((tile << 1 << 4) + (leftDepth << 1) - 1, -1);
                }
                if (leftWallTiles[tile] == 2) {
                    markRow((tile << 1 << 4) - 16 + (leftDepth << 1), -1);
                    markRow((tile << 1 << 4) + (leftDepth << 1) + 1, -1);
                    leftDepth++;
                }
                if (leftWallTiles[tile] == 3) {
                    leftDepth--;
                    if (leftDepth != 0) {
                        markRow((tile << 1 << 4) - 16 + (leftDepth << 1), -1);
                        markRow((tile << 1 << 4) + (leftDepth << 1) - 1, -1);
                    }
                }
                if (rightWallTiles[tile] == 4 && rightDepth != 0) {
                    markRow((tile << 1 << 4) - 16 + (rightDepth << 1) - 1, 1);
                    markRow((tile << 1 << 4) + (rightDepth << 1) - 1, 1);
                }
                if (rightWallTiles[tile] == 5) {
                    markRow((tile << 1 << 4) - 16 + (rightDepth << 1), 1);
                    markRow((tile << 1 << 4) + (rightDepth << 1) + 1, 1);
                    rightDepth++;
                }
                if (rightWallTiles[tile] == 6) {
                    rightDepth--;
                    if (rightDepth != 0) {
                        markRow((tile << 1 << 4) - 16 + (rightDepth << 1), 1);
                        markRow((tile << 1 << 4) + (rightDepth << 1) - 1, 1);
                    }
                }
            }

            int prevLeftVariant = 0;
            int variant = 0;
            for (int tile = 0; tile < 8; tile++) {
                if (leftWallTiles[tile] == 1) {
                    // Each wall tile takes a variant 0..2 (tile 1 or 4) or 0..1, never the same as
                    // the tile above; since variant starts equal to prevLeftVariant, a new value
                    // is always drawn.
                    while (prevLeftVariant == variant) {
                        variant = nextRandom() % 3;
                    }
                } else {
                    while (prevLeftVariant == variant) {
                        variant = nextRandom() % 2;
                    }
                }
                leftWallTiles[tile] += 6 * variant;
                prevLeftVariant = variant;
            }

            int prevRightVariant = 0;
            variant = 0;
            for (int tile = 0; tile < 8; tile++) {
                if (rightWallTiles[tile] == 4) {
                    while (prevRightVariant == variant) {
                        variant = nextRandom() % 3;
                    }
                } else {
                    while (prevRightVariant == variant) {
                        variant = nextRandom() % 2;
                    }
                }
                rightWallTiles[tile] += 6 * variant;
                prevRightVariant = variant;
            }

            if (!resumeSaved) {
                // Every other row starts with a 100 cell in column 0, and the fill loop below
                // extends each marker by one cell past the last one found.
                for (int rowStart = 16; rowStart < 240; rowStart += 32) {
                    boardCells[rowStart] = 100;
                }

                for (int rowStart = 16; rowStart < 240; rowStart += 32) {
                    int col = 8;
                    while (col >= 0) {
                        if (boardCells[rowStart + col] != 100) {
                            col--;
                            continue;
                        }
                        if (parityDiffers(rowStart + col + 1)) {
                            boardCells[rowStart + col + 1] = 100;
                        }
                        break;
                    }
                }

            }

            updateColorPool();

            // Levels ending in 4, 5 or 6 in each group of ten are always type 2, and a fresh board
            // that was not already type 2 gets cell 40 set to 39.
            if (layout % 10 == 4 || layout % 10 == 5 || layout % 10 == 6) {
                if (!resumeSaved) {
                    if (levelGoal != 2) {
                        boardCells[40] = 39;
                    }
                }
                levelGoal = 2;
            }

            int color = 0;
            for (int cell = 0; cell < 240; cell++) {
                if (boardCells[cell] < 40 || boardCells[cell] > 43) {
                    continue;
                }
                // With four or more colours a random colour is redrawn until it matches none of
                // three neighbours, so no match exists at the start; with fewer colours that could
                // loop forever, so one draw is taken.
                if (colorCount >= 4) {
                    matches = 4;
                    while (matches > 0) {
                        color = colorPool[nextRandom() % colorCount];
                        matches = 0;
                        if ((boardCells[cell - 2] - 1) % 8 == (color - 1) % 8) {
                            matches++;
                        }
                        if ((boardCells[cell - 1 - 16] - 1) % 8 == (color - 1) % 8) {
                            matches++;
                        }
                        if ((boardCells[cell + 1 - 16] - 1) % 8 == (color - 1) % 8) {
                            matches++;
                        }
                    }
                } else {
                    color = colorPool[nextRandom() % colorCount];
                }
                if (boardCells[cell] == 43) {
                    // Code 43 marks a cell that keeps its random colour but moved up by 24 into a
                    // separate range.
                    color += 24;
                }
                boardCells[cell] = color;
            }

        } else {
            wallPatternAlt = wallPatternDefault;
            wallPatternDefault = Integer.MAX_VALUE - nextRandom() % 65535;
            survivalTime = 0;
            speedLevel = 0;
            for (int cell = 0; cell < 240; cell++) {
                boardCells[cell] = 0;
                cellShifts[cell] = 0;
                cellTimers[cell] = 0;
            }

            levelGoal = 0;
            colorCount = 5;
            baseDropSpeed = 64;
            for (int i = 0; i < 8; i++) {
                colorPool[i] = 0;
            }
            for (int i = 0; i < colorCount; i++) {
                colorPool[i] = i + 1;
            }

            int color = 0;
            // Endless mode fills only the bottom four rows (cells 176..239), using the same
            // no-match redraw against earlier neighbours.
            for (int cell = 176; cell < 240; cell++) {
                if (((cell >> 4 & 0x1) == 0 && (cell & 0x1) == 0) || ((cell >> 4 & 0x1) == 1 && (cell & 0x1) == 1)) {
                    continue;
                }
                matches = 4;
                while (matches > 0) {
                    color = colorPool[nextRandom() % colorCount];
                    matches = 0;
                    if (boardCells[cell - 2] == color) {
                        matches++;
                    }
                    if (boardCells[cell - 1 - 16] == color) {
                        matches++;
                    }
                    if (boardCells[cell + 1 - 16] == color) {
                        matches++;
                    }
                }

                boardCells[cell] = color;
            }

            for (int tile = 0; tile < 8; tile++) {
                leftWallTiles[tile] = 1;
                rightWallTiles[tile] = 4;
            }

            for (int rowStart = 16; rowStart < 240; rowStart += 32) {
                boardCells[rowStart] = 100;
            }

        }

        if (prevLeftWallTiles != null) {
            int prevLeftDepth = 0;
            int prevRightDepth = 0;
            for (int tile = 0; tile < 8; tile++) {
                if (prevLeftWallTiles[tile] == 2) {
                    prevLeftDepth++;
                } else if (prevLeftWallTiles[tile] == 3) {
                    prevLeftDepth--;
                }
                if (prevRightWallTiles[tile] == 5) {
                    prevRightDepth++;
                } else if (prevRightWallTiles[tile] == 6) {
                    prevRightDepth--;
                }
            }

            if (prevRightDepth > prevLeftDepth) {
                extraRows = prevRightDepth;
            } else {
                extraRows = prevLeftDepth;
            }
            minShift = 1;
            if (1 > extraRows) {
                extraRows = minShift;
            }

            // Crossing into a new group of ten levels adds 12 to the row shift.
            if ((level / 10 % 3 + 1) % 3 != ((level - 1) / 10 % 3 + 1) % 3) {
                extraRows += 12;
            }

            int leftDepth = 0;
            int rightDepth = 0;
            for (int tile = 0; tile < 8; tile++) {
                if (leftWallTiles[tile] == 2) {
                    leftDepth++;
                }
                if (leftWallTiles[tile] == 3) {
                    leftDepth--;
                }
                if (rightWallTiles[tile] == 5) {
                    rightDepth++;
                } else if (rightWallTiles[tile] == 6) {
                    rightDepth--;
                }
            }

            topShift = leftDepth << 4;
            bottomShift = -rightDepth << 4;
            int itemWidth = frameWidth(109);
            int itemX = topShift + 96 - itemWidth - itemWidth / 2;
            int lastX = (bottomShift + 96 + 128) - itemWidth / 2;
            bonusItemCount = 0;
            // Bonus items are laid in steps of three ints (x<<9, y, frame), with the frame
            // alternating between 109 and 112, until x passes the bottom-row limit.
            for (int slot = 0; slot < bonusItems.length; slot += 3) {
                bonusItems[slot] = itemX << 9;
                bonusItems[slot + 1] = 218;
                bonusItemCount++;
                if ((slot & 1) == 0) {
                    bonusItems[slot + 2] = 109;
                } else {
                    bonusItems[slot + 2] = 112;
                }
                if (itemX > lastX) {
                    break;
                }
                itemX += itemWidth;
            }
        }
        // saveData[3] records the highest level reached; it is stored before the increment.
        if (level > saveData[3]) {
            saveData[3] = (byte) level;
        }
        level++;
        // With no colours no next pieces can be drawn, and the % would divide by zero, so they are
        // cleared and resume is turned off.
        if (colorCount < 1) {
            pieceTiles[3] = 0;
            pieceTiles[4] = 0;
            pieceTiles[5] = 0;
            resumeSaved = false;
        } else {
            pieceTiles[3] = colorPool[nextRandom() % colorCount];
            pieceTiles[4] = colorPool[nextRandom() % colorCount];
            pieceTiles[5] = colorPool[nextRandom() % colorCount];
        }

        chainCount = 0;
        pieceCell = -1;
        if (!resumeSaved)
            multiplier = 1;
        chainContinued = false;
        cellsRising = true;
        boardChanged = true;

        // The new level state is saved at once, so a restart resumes here.
        saveGame();
    }

    private static void markRow(int startCell, int side) {
        if (startCell < 0) {
            return;
        }
      if (side == -1) {
         // Board cells are indexed as row * 16 + column, so (cell & 15) is the column. The loop
         // stops once it reaches column 0, so that column is never written.
         for(int cell = startCell; (cell & 15) > 0; --cell) {
            boardCells[cell] = 100;
         }
         return;
      }

      if (side == 1) {
         int count = 0;

         // Mirrors the left-side fill. The loop counts the same number of cells, but writes them
         // from column 15 of the same row downward. For start cell 37 (row 2, column 5) it marks
         // cells 47, 46, 45, 44 and 43.
         for(int cell = startCell; (cell & 15) > 0; --cell) {
            boardCells[(startCell / 16 << 4) + 15 - count] = 100;
            ++count;
         }
      }

   }

    private static void startColorFade(int variation) {
        fadeMode = 1;
        switch (variation) {
            case 1:
                return;
            case 2:
                colorA = 2738688;
                colorB = 14221124;
                break;
            case 3:
                colorA = 2555903;
                colorB = 10959;
                fadeDuration = 1016;
                break;
            case 4:
                colorA = 2555903;
                colorB = 10959;
                fadeDuration = 1016;
                break;
            case 5:
                colorA = 16739793;
                colorB = 16385032;
                fadeDuration = 1200;
                break;
            case 6:
                // Picks one of three palettes from the current ten-level block. For level 25: 25 /
                // 10 = 2, 2 % 3 = 2, (2 + 1) % 3 = 0.
                switch (((level / 10 % 3) + 1) % 3) {
                    case 0:
                        colorA = 13106765;
                        colorB = 5151751;
                        break;
                    case 1:
                        colorA = 16775563;
                        colorB = 15949824;
                        break;
                    case 2:
                        colorA = 16634706;
                        colorB = 16760491;
                        break;
                }
                fadeMode = 2;
                fadeDuration = 3000;
                break;
            case 7:
                colorA = 16776960;
                colorB = 16580515;
                fadeDuration = 300;
                fadeMode = 3;
                break;
        }
        // The fade timer is set from fadeDuration before pickPalette runs. For variations that
        // don't assign fadeDuration, the value left over from the previous fade is used.
        fadeTime = fadeDuration;
        pickPalette();
        fadeFromA = primaryColor;
        fadeFromB = secondaryColor;
        blendFactor = 0;
    }

    private static void endFever(final boolean resetOnly) {
        feverActive = false;
        chainDisplay = 0;
        feverTime = 0;
        if (!resetOnly) {
         // chainCount drops by 4 on each call and is clamped at zero.
         if ((chainCount -= 4) < 0) {
            chainCount = 0;
         }
            if (multiplier == awardGoals[6]) {
               // A multiplier equal to the seventh entry of awardGoals unlocks achievement 28;
               // if it instead equals the eighth, achievement 29 unlocks. The check happens only
               // when resetOnly is false.
               unlockAchievement(28, multiplier);
            } else if (multiplier == awardGoals[7]) {
               unlockAchievement(29, multiplier);
            }
        }
    }

    private static void drawScorePopups() {
        if (!targetDefeated) {
            graphics.setColor(0xffffff);
         textOffset = 0;

            for(int i = 0; i < popupCount; ++i) {
               // Floating scores are stored in fixed blocks of 20: x values at 20+i, y values at
               // 40+i and amounts at 60+i. The positions are 16.16 fixed point, and the background
               // scroll offset is 22.10 fixed point.
               drawStyledText(3, formatNumber(scorePopups[i + 60], stringTable[20]), scorePopups[i + 20] >> 16, (scorePopups[i + 40] >> 16) + (backgroundOffset >> 10), Graphics.TOP | Graphics.HCENTER);
            }
        }

   }

   private static void spawnBackgroundItems(final boolean initial) {
      // Sets the scenery variant for the previous level's ten-level block. During scrolling, the
      // block switches once the view has moved past half of the screen height plus the extra rows.
      int variant = ((level - 1) / 10 % 3 + 1) % 3;
        if (gameState == 2) {
         if (abs(backgroundOffset >> 10) <= 4 * (240 + 26 * (extraRows + 1) - 6) / 8) {
            variant = ((level - 2) / 10 % 3 + 1) % 3;
         } else if (abs(backgroundOffset >> 10) <= 6 * (240 + 26 * (extraRows + 1) - 6) / 8) {
            return;
         }
        }
      int offset = 0;
        // Entities take three ints per slot: type, x, and y in 18.14 fixed point. There are six
        // slots in total.
        for (int slot = 0; slot < 18; slot += 3) {
         if (backgroundItems[slot] == 0 || initial) {
            int alternate = 0;
               if ((nextRandom() & 1) == 0) {
                  alternate = 1;
               }

               switch (variant) {
                  case 0:
                     backgroundItems[slot] = alternate + 151;
                     break;
                  case 1:
                     backgroundItems[slot] = alternate + 163;
                     break;
                  case 2:
                     backgroundItems[slot] = alternate + 175;
                     break;
               }

            if (initial) {
               int height = frameHeight(backgroundItems[slot]);
               // On the initial fill, entities are stacked down the screen. Each one starts within
               // half its own height after the previous one, so they never overlap completely.
               int pos = offset + nextRandom() % (height >> 1);
               backgroundItems[slot + 1] = nextRandom() % 128 + 96;
               backgroundItems[slot + 2] = pos << 14;
               offset = pos + (height >> 1);
            } else {
               backgroundItems[slot + 1] = nextRandom() % 128 + 96;
               // New entities start at y = 240 in 18.14 fixed point (240 << 14), which is the
               // bottom edge of the screen.
               backgroundItems[slot + 2] = 3932160;

                  // drop the new entity if an equal one is already close by
                  for(int other = 0; other < 18; other += 3) {
                     // Only entities of the same type near the spawn row are checked. An overlap
                     // within one frame width horizontally cancels the new spawn.
                     if (other != slot && backgroundItems[other] != 0 && backgroundItems[other] == backgroundItems[slot] && backgroundItems[other + 2] > 240 - 2 * frameHeight(backgroundItems[slot]) << 14 && backgroundItems[other + 1] > backgroundItems[slot + 1] - frameWidth(backgroundItems[slot]) && backgroundItems[other + 1] < backgroundItems[slot + 1] + frameWidth(backgroundItems[slot])) {
                        backgroundItems[slot] = 0;
                     }
                  }

               spawnToggle = !spawnToggle;
            }
         }
        }
    }

    private static void initPath(final int startX, final int startY, final int endX, final int endY,
                                 final int type) {
        flyerType = type;
        flyerX = startX << 16;
        flyerY = startY << 16;
        flyerStartX = startX;
        flyerStartY = startY;
        flyerEndX = endX;
        flyerEndY = endY;
        // Both control points of each axis share one random value, so the curve bends toward a
        // single random point.
        flyerCtrlX2 = flyerCtrlX1 = nextRandom() % 320;
        flyerCtrlY2 = flyerCtrlY1 = nextRandom() % 240;
        flyerStartTime = accumMs;
    }

    private static void updatePath() {
        long elapsed;
        // The flight lasts 1024 ms. elapsed is used as t scaled by 1024, and the weights of the
        // four points sum to 1024^3.
        if ((elapsed = accumMs - flyerStartTime) < 1024L) {
            // cubic Bezier from the start point to the end point through two random control points
         long sq = elapsed * elapsed;
            long cube = sq * elapsed;
            long inv = 1024L - elapsed;
            long inv2 = inv * inv;
            long inv3 = inv2 * inv;
         // Dividing by 2^8 and then by 2^6 removes a factor of 2^14. This leaves the coordinate
         // scaled by 2^16, matching the 16.16 format that initPath sets.
         flyerX = (int)((inv3 * flyerStartX >> 8) + (3L * elapsed * inv2 * flyerCtrlX1 >> 8) + (3L * sq * inv * flyerCtrlX2 >> 8) + (cube * flyerEndX >> 8) >> 6);
         flyerY = (int)((inv3 * flyerStartY >> 8) + (3L * elapsed * inv2 * flyerCtrlY1 >> 8) + (3L * sq * inv * flyerCtrlY2 >> 8) + (cube * flyerEndY >> 8) >> 6);
        } else {
            // flyerType -1 marks the path as finished. What happens next depends on the state that
            // launched the flight.
            flyerType = -1;
            if (gameState == 20) {
            bonusScore *= multiplier;
            int burstX = scoreMarkerX + (measureText(1024, "" + bonusScore) >> 1);
                for (int i = 0; i < 12; ++i) {
                    spawnBurst(burstX, scoreMarkerY + (fontHeight(1024) >> 1), (nextRandom() % 7 - 3) << 11, (nextRandom() % 7 - 4) << 11, 0, 512, 600 + nextRandom() % 300);
                }
                for (int i = 0; i < 16; ++i) {
                    spawnJitteredPuff(burstX, scoreMarkerY + (fontHeight(1024) >> 1), (nextRandom() % 5 - 2) << 9, (nextRandom() % 5 - 3) << 11, 700 + nextRandom() % 100);
                }
                setState(21);
            } else if (gameState == 22) {
                pendingScore += bonusScore;
                collectScore(true);
            } else if (gameState == 25) {
                // When no combos are left, the method returns with flyerType already -1, and
                // gameState stays 25.
                if (queuedCombos == 0) {
                    return;
                }
                gameState = 0;
                --queuedCombos;
            pieceTiles[comboSlot + 3] = comboQueue[comboSlot * 3];
                comboQueue[comboSlot * 3] = 0;
                if (queuedCombos < 1) {
                    busy = false;
                }
                gameState = 0;
            // Each achievement bit is recorded only once. Adding the mask sets the bit only
            // because the check below has confirmed it was clear.
            final int mask = 1 << comboType + 1;
                if ((saveData[11] & mask) != mask) {
                    saveData[11] += mask;
                    setState(28);
                }
            }
        }
    }

    private static void payBonus() {
        gameState = 27;
        flyerType = -1;
        drainDelay = 0;
        // The round bonus is paid out at once through collectScore(true), and then all round
        // counters are reset.
        pendingScore += cellsRemaining;
        bonusScore = cellsRemaining;
        collectScore(true);
        cellsRemaining = 0;
        pendingScore = 0;
        lastSmokeTime = 0;
        healthBarWidth = 0;
        pendingDamage = 0;
    }

    private static void setState(final int scene) {
        gameState = scene;
        switch (scene) {
            case 1:
                boardYOffset = 0;
                return;
            case 2:
                // Reapplies the theme only when the previous level and this level fall in
                // different ten-level blocks.
                if (((level - 1) / 10 % 3 + 1) % 3 != (level / 10 % 3 + 1) % 3) {
                    startColorFade(6);
                }
                // The view starts one screen above and scrolls down to this target. The 26 px per
                // extra row matches the scroll limits in spawnBackgroundItems.
                boardYOffset = (backgroundOffset -= 240 * frameDelta) >> 10;
                boardYOffset += 240 + 26 * (extraRows + 1) - 6;
                initLevel();
                return;
            case 3:
                {
                    playClip(10, 1, 1);
                    if (endlessMode) {
                        String text = stringTable[137];
                        final byte trophies;
                        if ((trophies = saveData[10]) > 0) {
                            for (int j = 0; j < 4; ++j) {
                                // Builds a list of earned trophy names by filling placeholder 1
                                // and keeping placeholder 2 for the next entry. The open
                                // placeholder is cleared after the last trophy, or after at most
                                // four entries.
                                if (trophies < j + 1) {
                                    text = replacePlaceholder(text, "", 2);
                                    break;
                                }
                                text = replacePlaceholder(replacePlaceholder(text, stringTable[142], 2), stringTable[j + 107], 1);
                                if (j == 3) {
                                    text = replacePlaceholder(text, "", 2);
                                }
                            }
                        } else {
                            text = replacePlaceholder(text, stringTable[143], 2);
                        }
                        setDialogTitle(stringTable[145]);
                        openDialog(text);
                        return;
                    }
                    // The level is shown as stage (level - 1) / 10 + 1 and step (level - 1) % 10 +
                    // 1. Level 23 appears as step 3 of stage 3.
                    setDialogTitle(replacePlaceholder(replacePlaceholder(stringTable[114], "" + ((level - 1) % 10 + 1), 1), "" + ((level - 1) / 10 + 1), 2));
                    openDialog(replacePlaceholder(stringTable[135 + levelGoal - 1], "" + level, 2));
                    return;
                }
            case 4:
            case 5:
            case 6:
                {
                    boolean introShown;
                    // saveData[4..6] record whether each mode's intro has been shown. The dialog
                    // appears once, and later calls go straight to transition.
                    if (saveData[scene] == 1) {
                        introShown = true;
                    } else {
                        saveData[scene] = 1;
                        introShown = false;
                    }
                    if (introShown) {
                        transition(scene);
                        return;
                    }
                    setDialogTitle(stringTable[138]);
                    openDialog(stringTable[139 + (scene - 4)]);
                    return;
                }
            case 10:
                setDialogTitle(stringTable[113]);
                openDialog(stringTable[135 + levelGoal - 1]);
                return;
            case 11:
                {
                    collectScore(true);
                    final int score = gameScore;
                    int table = 0;
                    if (!endlessMode) {
                        table = 1;
                    }
                    if (findThresholdIndex(table, score) != -1) {
                        newScoreTable = table;
                        addScore(table, inputText(stringTable[54], "", 99, 8), score, 0, 0, null);
                    }
                    if (!gameFinishing) {
                        gameScore = 0;
                        initLevel();
                        gameState = 0;
                        startLevelMusic();
                        return;
                    }
                    if (!endlessMode) {
                        clearSavedGame();
                    }
                    finishGame();
                    return;
                }
            case 12:
                playClip(9, 1, 1);
                if (endlessMode) {
                    gameFinishing = true;
                    openDialog(stringTable[132]);
                    startColorFade(5);
                    return;
                }
                gameFinishing = false;
                openDialog(stringTable[131]);
                return;
            case 13:
                if (!endlessMode) {
                    collectScore(true);
                    if (level == 60) {
                        pauseAllSounds();
                        playClip(5, 200, 0);
                        setState(15);
                        return;
                    }
                    if (level % 10 == 0) {
                        int trophy = 0;
                        if (level == 10) {
                            trophy = 1;
                        } else if (level == 20) {
                            trophy = 2;
                        } else if (level == 30) {
                            trophy = 3;
                        } else if (level == 40) {
                            trophy = 4;
                        }
                        if (trophy != 0) {
                            trophyLevel = trophy;
                            // A trophy dialog appears only when the trophy beats the one already
                            // stored. Otherwise play continues through transition(17).
                            if (trophy > saveData[10]) {
                                saveData[10] = (byte)trophyLevel;
                                setState(17);
                                setDialogTitle(stringTable[145]);
                                openDialog(replacePlaceholder(stringTable[123], stringTable[124 + (trophyLevel - 1)], 1));
                                return;
                            }
                        }
                        transition(17);
                        return;
                    }
                    transition(13);
                }
                return;
            case 14:
                setState(3);
                return;
            case 15:
                gameFinishing = true;
                showFinalMessage(false);
                return;
            case 18:
                return;
            case 19:
                drainDelay = 0;
                drainAmount = 0;
                return;
            case 20:
                initPath(meterIconX, meterIconY, scoreMarkerX + (measureText(1024, "" + bonusScore) >> 1), scoreMarkerY + 31, 48 + (multiplier - 1));
                if (level == 60) {
                    creditsPhase = 2;
                }
                return;
            case 21:
                drainDelay = 512;
                return;
            case 22:
                {
                    final int startX = scoreMarkerX;
                    final int startY = scoreMarkerY;
                    final int endX = scoreTargetX - measureText(1024, "" + bonusScore);
                    final int endY = scoreTargetY - fontHeight(1024) / 2;
                    currentText = formatNumber(bonusScore, stringTable[20]);
                    initPath(startX, startY, endX, endY, 0);
                    return;
                }
            case 23:
                collectScore(true);
                // The bonus is scaled to 25 points per unit times the current multiplier before it
                // is paid out.
                cellsRemaining = cellsRemaining * 25 * multiplier;
                if (level % 10 == 0) {
                    pauseAllSounds();
                    musicPending = true;
                    playClip(12, 1, 1);
                    setDialogTitle(stringTable[130]);
                } else {
                    playClip(11, 1, 1);
                    setDialogTitle(stringTable[128]);
                }
                openDialog("");
                overlayFirst = true;
                if (level == 60) {
                    creditsPhase = 1;
                    startColorFade(4);
                }
                return;
            case 26:
                nextRandom();
                itemsReleased = 0;
                itemTimer = 0;
                return;
            case 28:
                {
                    final String text;
                    if (saveData[11] == 1 << comboType + 1) {
                        text = replacePlaceholder(stringTable[117], stringTable[118 + comboType], 1);
                    } else {
                        text = stringTable[118 + comboType];
                    }
                    setDialogTitle(stringTable[138]);
                    openDialog(text);
                    return;
                }
            default:
                return;
        }
    }

    private static void transition(int finishedState) {
        if (finishedState == 0) {
            return;
        }
        switch (finishedState) {
            case 3:
                gameState = 0;
                startLevelMusic();
                break;
            case 14:
                // Game modes 1 to 3 map to intro scenes 4 to 6.
                setState(levelGoal + 3);
                break;
            case 2:
                backgroundOffset = 0;
                boardYOffset = 0;
                removeParticlesOfType(1);
                removeParticlesOfType(0);

                // The first level of each ten-level block shows the stage banner (scene 14 then 3)
                // before the mode intro.
                if ((level - 1) % 10 + 1 == 1) {
                    setState(14);
                    break;
                }
                setState(levelGoal + 3);
                break;
            case 1:
                setState(2);
                break;
            case 21:
                drainDelay = 0;
                setState(22);
                break;
            case 24:
                setState(18);
                break;
            case 26:
                setState(13);
                break;
            case 13:
                if (levelGoal == 1) {
                    setState(2);
                    break;
                }
                setState(1);
                break;

            case 10:
                gameState = 0;
                break;

            case 18:
                setState(13);
                break;

            case 17:
                transition(13);
                break;

            case 12:
                setState(11);
                break;

            case 15:
                setState(11);
                break;

            case 6:
            case 5:
            case 4:

                setState(3);
                break;

            case 28:
                gameState = 0;
                break;
            case 23:
                break;
            case 11:
                break;
        }
    }

    private static void moveLeft() {
        if (!isBlocked(pieceCell - 1)) {
            pieceCell--;
            // pieceShiftOffset moves 32000 per column step in the opposite direction to the cursor,
            // which lets the display slide into place.
            pieceShiftOffset += 32000;
        }
    }

    private static void moveRight() {
        if (!isBlocked(pieceCell + 1)) {
            pieceCell++;
            pieceShiftOffset -= 32000;
        }
    }

    private static void swapPieceSides() {
        final int temp = pieceTiles[1];
        pieceTiles[1] = pieceTiles[2];
        pieceTiles[2] = temp;
        pieceOffsets[1] = 300;
        pieceOffsets[2] = -300;
    }

    private static void flipPiece() {
        // The direction flips and the cursor moves one row of 16 cells. If the new cell is
        // blocked, the second flip restores both the direction and the row.
        if ((pieceOrientation = -pieceOrientation) == -1) {
            pieceCell += 16;
        } else {
            pieceCell -= 16;
        }
        if (!isBlocked(pieceCell)) {
            final int temp = pieceTiles[0];
            if (pieceOrientation == -1) {
                pieceTiles[0] = pieceTiles[2];
                pieceTiles[2] = temp;
                pieceOffsets[0] = 150;
                pieceOffsets[4] = 150;
                pieceOffsets[2] = -150;
            } else {
                pieceTiles[0] = pieceTiles[1];
                pieceTiles[1] = temp;
                pieceOffsets[0] = -150;
                pieceOffsets[5] = -150;
                pieceOffsets[1] = 150;
            }
        } else if ((pieceOrientation = -pieceOrientation) == -1) {
            pieceCell += 16;
        } else {
            pieceCell -= 16;
        }
    }

    private static boolean unlockAchievement(int id, int value) {
        if (saveData[id] == 0) {
            if (id == 30 || id == 31) {
                // Achievements 30 and 31 are time-based. The value is converted from milliseconds
                // to whole minutes before the threshold check.
                value = value / 1000 / 60;
            }
            boolean unlock = true;
            if (id > 21 && id != 34) {
                // Achievements above 21 require value to reach the threshold in awardGoals[id -
                // 22]. Achievement 34 always unlocks.
                if (awardGoals[id - 22] > value) {
                    unlock = false;
                }
            }
            if (unlock || id == 34) {
                newAchievements[id - 16] = true;
                saveData[id] = 1;
                saveOptions();
                ++pendingAwards;
                return true;
            }
        }
        return false;
    }

    private static void collectScore(boolean payAll) {
        if (targetDefeated) {
            pendingScore = 0;
        }
        if (pendingScore > 0) {
            scoreTimer -= frameDelta;
         int step;
         // The pending score drains over about five times its size in milliseconds. When payAll is
         // set, or the timer overshoots, everything left is paid out at once.
         if ((step = (pendingScore * 5 - scoreTimer) / 5) > pendingScore || pendingScore * 5 < scoreTimer || payAll) {
            step = pendingScore;
               scoreTimer = 0;
            }

            pendingScore -= step;
            gameScore += step;
            worldScore += step;
            scoreGain += step;
        }
    }

    private static boolean updateColorPool() {
        int changed = 0;
        for (int i = 0; i < 8; ++i) {
            colorCounts[i] = 0;
        }
        for (int cell = 0; cell < 240; ++cell) {
            // Cell values 1..32 and values above 1000 both hold colors. Color = (value - 1) % 8,
            // with the 1000 offset removed first.
            if (boardCells[cell] > 0 && boardCells[cell] < 33) {
                final int color = (boardCells[cell] - 1) % 8;
                ++colorCounts[color];
            } else if (boardCells[cell] > 1000) {
                final int color = (boardCells[cell] - 1 - 1000) % 8;
                ++colorCounts[color];
            }
        }
        colorCount = 8;
        // colorPool is packed with zero as the terminator, so its length is the index of the
        // first zero.
        for (int poolIndex = 0; poolIndex < 8; ++poolIndex) {
            if (colorPool[poolIndex] == 0) {
                colorCount = poolIndex;
                break;
            }
        }
        // remove colors that no longer appear on the board
        for (int colorIndex = 0; colorIndex < 8; ++colorIndex) {
            for (int poolIndex = 0; poolIndex < 8; ++poolIndex) {
                if (colorPool[poolIndex] == colorIndex + 1) {
                    if (colorCounts[colorIndex] == 0) {
                        --colorCount;
                        final int removed = colorPool[poolIndex];
                        // The removed color is swapped with the last active entry to keep the list
                        // packed. Decrementing colorIndex repeats the scan for the same color.
                        colorPool[poolIndex] = colorPool[colorCount];
                        colorPool[colorCount] = 0;
                        if (colorCount <= 0) {
                            break;
                        }
                        for (int slot = 3; slot < 6; ++slot) {
                            // Queued slot pieces in the removed color are cleared so they get
                            // refilled with a color still on the board.
                            if (pieceTiles[slot] < 33 && (pieceTiles[slot] - 1) % 8 == removed - 1) {
                                pieceTiles[slot] = 0;
                            }
                        }
                        --colorIndex;
                        poolIndex = 8;
                    }
                }
            }
        }
        if (colorCount > 0) {
            for (int slot = 3; slot < 6; ++slot) {
                if (pieceTiles[slot] == 0) {
                    pieceTiles[slot] = colorPool[nextRandom() % colorCount];
                }
            }
        } else {
            for (int slot = 3; slot < 6; ++slot) {
                pieceTiles[slot] = 0;
            }
        }
        // With two or fewer colors left, cells in 25..32 are negated and flagged -400.
        if (colorCount <= 2) {
            for (int cell = 0; cell < 240; ++cell) {
                if (boardCells[cell] >= 25 && boardCells[cell] < 33) {
                    boardCells[cell] = -boardCells[cell];
                    cellTimers[cell] = -400;
               changed = 1;
                }
            }
        }
        return changed != 0;

    }

    private static boolean isBlocked(final int cell) {
        // Columns 0, 1 and 15 are never valid cursor positions.
        if ((cell & 0xF) > 14) {
            return true;
        }
        if ((cell & 0xF) < 2) {
            return true;
        }
        boolean blocked = false;
        // Column 0 of each row is rebuilt as a temporary marker, based on neighbouring marker
        // cells, before the neighbourhood test below runs.
        for (int i = 0; i < 240; i += 16) {
            boardCells[i] = 0;
            if ((cell & 0xF) < 8 && i + 16 + 1 < 240 && boardCells[i + 16 + 1] == 100) {
                boardCells[i] = 100;
            }
            if ((cell & 0xF) == 14 && i + 16 + 1 < 240 && boardCells[i + 16 - 1] == 100) {
                boardCells[i] = 100;
            }
        }
        for (int i = 16; i < 240; i += 32) {
            for (int j = 8; j >= 0; --j) {
                if (boardCells[i + j] == 100) {
                    if (parityDiffers(i + j)) {
                        boardCells[i + j] = 0;
                    }
                    if (i + j + 16 + 1 < 240 && boardCells[i + j + 16 + 1] == 100) {
                        boardCells[i + j] = 100;
                        break;
                    }
                    break;
                }
            }
        }
        // The cell, its side neighbours and the cells one row ahead in the current direction must
        // all be empty. Index checks stop reads past cell 239.
        if (cell + 16 + 1 >= 240 || boardCells[cell] != 0 || boardCells[cell + 1] != 0 || boardCells[cell - 1] != 0 || boardCells[cell + pieceOrientation * 15] != 0 || boardCells[cell + pieceOrientation * 17] != 0 || boardCells[cell + (pieceOrientation << 4)] != 0 || boardCells[cell + pieceOrientation * 14] != 0 || (cell + pieceOrientation * 18 < 240 && boardCells[cell + pieceOrientation * 18] != 0)) {
            blocked = true;
        }
        // After the test, column 0 of odd rows is restored to the marker value 100.
        for (int i = 16; i < 240; i += 32) {
            boardCells[i] = 100;
        }
        for (int i = 16; i < 240; i += 32) {
            for (int j = 8; j >= 0; --j) {
                if (boardCells[i + j] == 100) {
                    if (parityDiffers(i + j + 1)) {
                        boardCells[i + j + 1] = 100;
                        break;
                    }
                    break;
                }
            }
        }
        return blocked;
    }

    // Counts the cells linked to index that share its colour; visited cells are marked by negating them.
    private static int countConnected(int index, int color) {
        int cells = 1;
        // Negating the cell marks it visited, so later neighbour checks (which require neighbour > 0
        // for colours) skip it; callers must restore the signs after counting.
        boardCells[index] = -boardCells[index];
        // Only the colour part (0..7) is compared; a neighbour joins when its value mod 8
        // equals this and lies in 1..32, or when it is any of 33..36, which join every colour.
        color = (color % 8);
        // Reaching a 36 cell records the colour of the group it joined; a colour of 0 is stored as
        // 8 so that specialColor is never zero once set.
        if (abs(boardCells[index]) == 36) {
            specialColor = (byte) color;
            if (specialColor == 0) {
                specialColor = 8;
            }
        }
        // Cells are indexed row * 16 + column; same-row neighbours lie two columns apart, so this
        // check keeps index - 2 inside the row.
        if ((index & 0xf) > 1) {
            int neighbour = boardCells[index - 2];
            if ((neighbour % 8 == color && neighbour > 0 && neighbour < 33) || (neighbour >= 33 && neighbour < 37)) {
                cells += countConnected(index - 2, color);
            }
        }
        if ((index & 0xf) < 14) {
            int neighbour = boardCells[index + 2];
            if ((neighbour % 8 == color && neighbour > 0 && neighbour < 33) || (neighbour >= 33 && neighbour < 37)) {
                cells += countConnected(index + 2, color);
            }
        }
        // The diagonal neighbours sit one column over and one row up or down, which gives the
        // hexagonal-style layout: up-left is index - 17, up-right is index - 15.
        if ((index & 0xf) > 0 && index > 17) {
            int neighbour = boardCells[index - 1 - 16];
            if ((neighbour % 8 == color && neighbour > 0 && neighbour < 33) || (neighbour >= 33 && neighbour < 37)) {
                cells += countConnected(index - 1 - 16, color);
            }
        }
        if ((index & 0xf) < 15 && index > 15) {
            int neighbour = boardCells[index + 1 - 16];
            if ((neighbour % 8 == color && neighbour > 0 && neighbour < 33) || (neighbour >= 33 && neighbour < 37)) {
                cells += countConnected(index + 1 - 16, color);
            }
        }
        // The bound keeps index + 15 below 240, the size of the 15-row board; index 224 is the
        // first cell of the last row.
        if ((index & 0xf) > 0 && index < (224 + 1)) {
            int neighbour = boardCells[index - 1 + 16];
            if ((neighbour % 8 == color && neighbour > 0 && neighbour < 33) || (neighbour >= 33 && neighbour < 37)) {
                cells += countConnected(index - 1 + 16, color);
            }
        }
        // index + 17 must stay below 240, so index must be under 223.
        if ((index & 0xf) < 15 && index < (224 - 1)) {
            int neighbour = boardCells[index + 1 + 16];
            if ((neighbour % 8 == color && neighbour > 0 && neighbour < 33) || (neighbour >= 33 && neighbour < 37)) {
                cells += countConnected(index + 1 + 16, color);
            }
        }
        return cells;
    }

    /**
     * Returns true only when the target cell is empty and, with the moving cell lifted out, has no
     * occupied left or right neighbour. Direction 0 is straight down, ±1 is sideways, ±2 is
     * down-left or down-right.
     */
    private static boolean canMove(int index, int direction) {
        int newIndex = 0;
        switch (direction) {
            case 0:
                newIndex = index + 16;
                break;
            case 2:
                if ((index & 0xf) == 15) {
                    return false;
                }
                newIndex = index + 1 + 16;
                break;
            case 1:
                if ((index & 0xf) == 15) {
                    return false;
                }
                newIndex = index + 1;
                break;
            case -2:
                if ((index & 0xf) == 0) {
                    return false;
                }
                newIndex = index - 1 + 16;
                break;
            case -1:
                if ((index & 0xf) == 0) {
                    return false;
                }
                newIndex = index - 1;
                break;
        }
        // Any target at 240 or above is off the bottom of the board.
        if (newIndex >= 240) {
            return false;
        }
        if (boardCells[newIndex] != 0) {
            return false;
        }
        int piece = boardCells[index];
        // The cell is cleared for a moment so that a sideways move does not count the cell itself
        // as a neighbour of its new spot; it is put back before returning.
        boardCells[index] = 0;
        boolean clear = true;
        if ((newIndex & 0xf) > 0 && boardCells[newIndex - 1] != 0) {
            clear = false;
        }
        if ((newIndex & 0xf) < 15 && boardCells[newIndex + 1] != 0) {
            clear = false;
        }
        boardCells[index] = piece;
        return clear;
    }

    /**
     * Moves the cell and carries its animation offsets with it: a downward step adds 150 to the
     * vertical offset, and a sideways step adds ±112 to the horizontal one, so the tile starts
     * from its old screen spot and eases into the new one.
     */
    private static void moveCell(int index, int direction) {
        int newIndex = 0;
        int rowStep = 0;
        int sideStep = 0;
        // The flag is raised before the switch, so it is set even when an unknown direction
        // returns early.
        boardChanged = true;
        switch (direction) {
            case 0:
                newIndex = index + 16;
                rowStep = 1;
                break;
            case 2:
                newIndex = index + 1 + 16;
                rowStep = 1;
                sideStep = -1;
                break;
            case 1:
                newIndex = index + 1;
                sideStep = -1;
                break;
            case -2:
                newIndex = index - 1 + 16;
                rowStep = 1;
                sideStep = 1;
                break;
            case -1:
                newIndex = index - 1;
                sideStep = 1;
                break;
            default:
                return;
        }
        boardCells[newIndex] = boardCells[index];
        cellTimers[newIndex] = cellTimers[index] + rowStep * 150;
        cellShifts[newIndex] = cellShifts[index] + sideStep * 112;
        boardCells[index] = 0;
        cellTimers[index] = 0;
        cellShifts[index] = 0;
    }

    /**
     * Returns true when row parity and column parity differ, e.g. index 17 (row 1, column 1) gives
     * false and index 16 (row 1, column 0) gives true.
     */
    private static boolean parityDiffers(int index) {
        if (((index >> 4) & 1) == 0 && (index & 1) == 0 || ((index >> 4) & 1) == 1 && (index & 1) == 1) {
            return false;
        }
        return true;
    }

    private static void pickPalette() {
        // The palette changes every 10 levels and cycles through three sets: levels 1-10 select
        // case 1, 11-20 case 2, 21-30 case 0.
        switch (((level - 1) / 10 % 3 + 1) % 3) {
            case 0:
                primaryColor = 13106765;
                secondaryColor = 5151751;
                break;
            case 1:
                primaryColor = 16775563;
                secondaryColor = 15949824;
                break;
            case 2:
                primaryColor = 16634706;
                secondaryColor = 16760491;
                break;
            default:
                break;
        }
        colorStep = 64;
    }

    private static void drawBackgroundItems() {
        // Entities are stored as triples; even-tagged entries are drawn first so that odd-tagged
        // ones always appear on top of them.
        for (int i = 0; i < 18; i += 3) {
            if ((backgroundItems[i] & 1) == 0 && backgroundItems[i] != 0) {
                // The third value of each triple is stored with 14 fractional bits and is shifted
                // back to pixels here.
                drawFrame(backgroundItems[i], backgroundItems[i + 1], backgroundItems[i + 2] >> 14, 17, 0);
            }
        }
        for (int i = 0; i < 18; i += 3) {
            if ((backgroundItems[i] & 1) == 1) {
                drawFrame(backgroundItems[i], backgroundItems[i + 1], backgroundItems[i + 2] >> 14, 17, 0);
            }
        }
    }

    private static boolean isAlertPhase() {
        if (isBlinking() && targetDefeated) {
            return true;
        }
        return false;
    }

    private static void drawHealthBar() {
        if (0xF == gameState) {
            return;
        }
        // Once the bar is full (135 pixels wide) the right end cap switches to the filled variant,
        // pulsing while damage is pending.
        if (healthBarWidth >= 135) {
            if (isPulsing()) {
                drawFrame(40, 144, 9, 24, 0);
            } else {
                drawFrame(39, 144, 9, 24, 0);
            }
        } else if (isAlertPhase()) {
            drawFrame(41, 144, 9, 24, 0);
        } else {
            drawFrame(38, 144, 9, 24, 0);
        }
        for (int i = 0; i < 15; i++) {
            if (isAlertPhase()) {
                drawFrame(45, i * 9, 9, 20, 0);
            } else {
                drawFrame(42, i * 9, 9, 20, 0);
            }
        }
        if (isAlertPhase()) {
            drawFrame(45, 135, 9, 24, 0);
        } else {
            drawFrame(42, 135, 9, 24, 0);
        }
        // One 9-pixel segment is drawn for each full 9 pixels of width, then a cap at the exact
        // width.
        for (int i = 0; i < healthBarWidth / 9; i++) {
            if (isPulsing()) {
                drawFrame(44, i * 9, 9, 20, 0);
            } else {
                drawFrame(43, i * 9, 9, 20, 0);
            }
        }
        if (isPulsing()) {
            drawFrame(44, healthBarWidth, 9, 24, 0);
        } else {
            drawFrame(43, healthBarWidth, 9, 24, 0);
        }
    }


    private static void drawBonusItems() {
        // Uses the same 10-level, three-way cycle as pickPalette, so bonus art matches the
        // palette.
        int paletteOffset = (((level - 1) / 10) % 3 + 1) % 3;
        int shiftY = 0;
        if (0x2 == gameState) {
            // During state 2 the items are shifted by one full background pass (240 + 26 *
            // (extraRows + 1) - 6 pixels) so they scroll in with the incoming screen.
            shiftY = 240 + 26 * (extraRows + 1) - 6;
        }
        for (int i = 0; i < bonusItemCount * 3; i += 3) {
            drawFrame(bonusItems[i + 2] + paletteOffset, bonusItems[i] >> 9, bonusItems[i + 1] + shiftY, 20, 0);
        }
    }

    private static boolean isPulsing() {
        // Pulsing starts only after damageStartTime, and damageStartTime of 0 means no pulse; it then
        // toggles every 100 ms.
        if (pendingDamage > 0 && accumMs >= damageStartTime && damageStartTime != 0) {
            if (accumMs % 200 > 100) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * blinkTimer takes priority over feverTime; the counter blinks on the low byte, lit for
     * values 129..255.
     */
    private static boolean isBlinking() {
        if (blinkTimer > 0) {
            if (blinkTimer % 200 > 100) {
                return true;
            } else {
                return false;
            }
        } else if (feverTime > 0) {
            if ((feverTime & 0xFF) > 128) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    private static void drawHud() {
        if (0xF == gameState) {
            return;
        }
        if (endlessMode) {
            drawFrame(60, 144, 52, 40, 0);
        } else {
            drawFrame(46, 144, 52, 40, 0);
        }
        drawFrame(60, 176, 52, 36, 4);
        int rightX = 135;
        if (!endlessMode) {
            rightX = 136;
        }

        int i;
        for (i = 0; i < 16; i++) {
            if (endlessMode) {
                drawFrame(61, rightX - i * 9, 52, 40, 0);
            } else {
                drawFrame(47, rightX - i * 9, 52, 40, 0);
            }
            drawFrame(61, 185 + i * 9, 52, 36, 0);
        }

        scoreTargetX = rightX;
        scoreTargetY = 37;
        int x;
        int y;
        graphics.setColor(0xFFFFFF);
        textOffset = 0;
        if (!(isBlinking() && targetDefeated)) {
            drawStyledText(3, formatNumber(gameScore, stringTable[20]), scoreTargetX, scoreTargetY - fontHeight(3) / 2,
                    Graphics.TOP | Graphics.RIGHT);
        }
        int shownChain = chainCount;
        // At most four chain lights are shown.
        if (shownChain >= 4) {
            shownChain = 4;
        }
        for (i = 0; i < 4; i++) {
            // Multiplier 8 shows all four slots as lit, whatever the chain count is.
            if (0x8 == multiplier) {
                drawFrame(63, 185 + i * 10 + i, scoreTargetY, 6, 0);
                continue;
            } else if (chainDisplay > 0) {
                if (chainDisplay > i) {
                    if (feverTime > 0 && isBlinking()) {
                        drawFrame(64, 185 + i * 10 + i - 1, scoreTargetY, 6, 0);
                    } else {
                        drawFrame(63, 185 + i * 10 + i, scoreTargetY, 6, 0);
                    }
                } else {
                    drawFrame(62, 185 + i * 10 + i, scoreTargetY, 6, 0);
                }
                continue;
            } else if (shownChain > i) {
                if (isBlinking() && blinkTimer > 0 && (i == shownChain - 1 || shownChain == 4)) {
                    drawFrame(64, 185 + i * 10 + i - 1, scoreTargetY, 6, 0);
                } else {
                    drawFrame(63, 185 + i * 10 + i, scoreTargetY, 6, 0);
                }
                continue;
            } else {
                drawFrame(62, 185 + i * 10 + i, scoreTargetY, 6, 0);
            }
        }
        // After the loop i is 4, so the meter icon sits just right of the fourth slot.
        x = 185 + i * 10 + i;
        y = scoreTargetY + 6;
        drawFrame(56, x, y, 36, 0);
        meterIconX = x + 11;
        meterIconY = scoreTargetY + fontHeight(3) / 2;
        // While a transition runs, the old meter icon and the new one are drawn at their moving
        // positions.
        if (multiplierFlyTime > -1) {
            drawFrame(48 + multiplier - 2, flyX, meterIconY, 36, 0);
            drawFrame(48 + multiplier - 1, meterIconX, flyY, 36, 0);
        } else {
            drawFrame(48 + multiplier - 1, meterIconX, meterIconY, 36, 0);
        }
        if (endlessMode) {
            graphics.setColor(0xFFFFFF);
            textOffset = 0;
            // The time is shown as minutes and zero-padded seconds, e.g. 125000 ms becomes 2 and
            // "05".
            int seconds = (survivalTime / 1000) % 60;
            String time = replacePlaceholder(
                replacePlaceholder(stringTable[144], "" + (survivalTime / 1000) / 60, 1),
                seconds < 10 ? ("0" + seconds) : ("" + seconds), 2);
            drawStyledText(3, time, 1, 239, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    private static void drawNextPiece() {
        int x = 152;
        int y = 20;
        for (int i = 0; i < 3; i++) {
            if (pieceTiles[i + 3] != 0) {
                if (i == 1) {
                    x -= 8;
                    y += 13;
                } else if (i == 2) {
                    x += 16;
                }
                drawTile(pieceTiles[i + 3], x, y);
            }
        }
    }

    private static void drawWallRow(int type, int x, int y) {
        int offset = (((level - 1) / 10) % 3 + 1) % 3;
        // During state 2, rows above the seam of the incoming pass keep the previous level's art,
        // so the palette changes only where the new screen begins.
        if (offset != ((((level - 2) / 10) % 3 + 1) % 3) && 0x2 == gameState
                && y <= (backgroundOffset >> 10) + (240 + 26 * (extraRows + 1) - 6)) {
            offset = (((level - 2) / 10) % 3 + 1) % 3;
        }
        offset = offset * 12;
        int step = 16;
        int anchor = 20;
        int transform = 0;
        int frameVariant = 0;
        // Types 7-12 and 13-18 fold back to 1-6, with frameVariant 1 or 2.
        if (type > 12) {
            type = (type - 1) % 6 + 1;
            frameVariant = 2;
        } else if (type > 6) {
            type = (type - 1) % 6 + 1;
            frameVariant = 1;
        }
        // Types 4-6 are mirrored copies of 1-3: the frame is flipped and repeats step the other
        // way.
        if (type > 3) {
            type -= 3;
            step = -16;
            anchor = 24;
            transform = 4;
        }
        switch (type) {
            case 1:
                drawFrame(153 + offset + frameVariant, x, y, anchor, transform);
                break;
            case 3:
                drawFrame(161 + offset + frameVariant, x, y, anchor, transform);
                break;
            case 2:
                drawFrame(159 + offset + frameVariant, x, y, anchor, transform);
                break;
            default:
                return;
        }
        // Repeat the segment outward until it leaves the screen; the pattern bits pick each variant.
        int tileX = x;
        while (true) {
            tileX -= step;
            // Repeats continue until the tile leaves the 320-pixel-wide screen on either side.
            if (tileX >= -step && tileX <= 320 - step) {
                // One bit is consumed per repeat; when the pattern runs out it is reloaded, so the
                // variants repeat with a period set by the pattern.
                int patternVariant = wallPattern % 3;
                wallPattern >>= 1;
                if (wallPattern == 0) {
                    if (0x2 == gameState && altTileAnim) {
                        wallPattern = wallPatternAlt;
                    } else {
                        wallPattern = wallPatternDefault;
                    }
                }
                drawFrame(156 + offset + patternVariant, tileX, y, anchor, transform);
            } else {
                return;
            }
        }
    }

    private static void drawWalls() {
        int row = 0;
        wallPattern = wallPatternDefault;
        int passes = 1;
        // State 2 and the ending scroll draw two stacked passes; in state 2 the previous level's
        // walls (pass 0) sit above the incoming ones (pass 1).
        if (0x2 == gameState || gameFinishing && !endlessMode) {
            passes = 2;
        }
        for (int pass = 0; pass < passes; pass++) {
            if (pass == 0 && 0x2 == gameState) {
                wallPattern = wallPatternAlt;
                altTileAnim = true;
            }
            int scrollY = 7;
            while ((scrollY + 20) > 0) {
                scrollY -= 26;
                drawWallRow(1, 80, scrollY + (backgroundOffset >> 10) + (240 + 26 * (extraRows + 1) - 6) * pass);
                drawWallRow(4, 240, scrollY + (backgroundOffset >> 10) + (240 + 26 * (extraRows + 1) - 6) * pass);
                row++;
            }
            int currentLeft = 80;
            int currentRight = 240;
            int rowY = 7;
            for (int i = 0; i < 8; i++) {
                int wallType;
                if (0x2 == gameState && pass == 0) {
                    wallType = prevLeftWallTiles[i];
                } else {
                    wallType = leftWallTiles[i];
                }
                // Slant type 3 steps the left wall inward before it is drawn and type 2 steps it
                // after, so neighbouring rows join up.
                if ((wallType - 1) % 6 + 1 == 3) {
                    currentLeft -= 16;
                }
                drawWallRow(wallType, currentLeft, rowY + (backgroundOffset >> 10) + (240 + 26 * (extraRows + 1) - 6) * pass);
                if ((wallType - 1) % 6 + 1 == 2) {
                    currentLeft += 16;
                }
                if (0x2 == gameState && pass == 0) {
                    wallType = prevRightWallTiles[i];
                } else {
                    wallType = rightWallTiles[i];
                }
                if ((wallType - 1) % 6 + 1 == 6) {
                    currentRight += 16;
                }
                drawWallRow(wallType, currentRight, rowY + (backgroundOffset >> 10) + (240 + 26 * (extraRows + 1) - 6) * pass);
                if ((wallType - 1) % 6 + 1 == 5) {
                    currentRight -= 16;
                }
                rowY += 26;
                row++;
            }
            int passOffset = (240 + 26 * (extraRows + 1) - 6) * pass;
            // The extra rows walk each wall back to its home column (80 or 240), one 16-pixel step
            // per row.
            for (int i = 0; i < extraRows + 1; i++) {
                if (80 == currentLeft) {
                    drawWallRow(1, currentLeft, rowY + (backgroundOffset >> 10) + passOffset);
                } else if (80 < currentLeft) {
                    currentLeft -= 16;
                    drawWallRow(3, currentLeft, rowY + (backgroundOffset >> 10) + passOffset);
                }
                if (240 == currentRight) {
                    drawWallRow(4, currentRight, rowY + (backgroundOffset >> 10) + passOffset);
                } else if (240 > currentRight) {
                    currentRight += 16;
                    drawWallRow(6, currentRight, rowY + (backgroundOffset >> 10) + passOffset);
                }
                rowY += 26;
                row++;
            }
            wallPattern = wallPatternDefault;
            altTileAnim = false;
        }
        if (gameFinishing && !endlessMode) {
            backgroundOffset -= 1000;
            // The ending scroll wraps after half the height that was drawn, keeping backgroundOffset
            // bounded.
            if (-backgroundOffset >= (row * 13) << 10) {
                backgroundOffset += (row * 13) << 10;
            }
        }
    }

    private static void drawTile(int type, int x, int y) {
        int offset = 0;
        if (type == 0) {
            return;
        } else if (type < 0) {
            type = -type;
        }
        if (type < 9) {
            drawFrame(115 + type - 1, x, y, 20, 0);
            return;
        } else if (type == 39) {
            if (animTimer % 1200 >= 600) {
                // The idle animation runs only in the second half of each 1200 ms cycle; animMode
                // 1 loops it every 200 ms.
                offset = 6 * (animTimer % 1200 - 600) / 600;
            }
            if (animMode == 1) {
                offset = 6 * (animTimer % 200) / 200;
            }
            drawFrame(124 + offset, x, y, 20, 0);
            if (offset == 0) {
                int i = 0;
                if (animTimer % 600 < 300) {
                    i = 3 * (animTimer % 300) / 300;
                } else {
                    i = 2 - 3 * (animTimer % 300) / 300;
                    drawFrame(61 - i - 2, x + 4, y + 8, 3, 0);
                }
                drawFrame(58 + i - 1, x + 8, y + 4, 3, 0);
            }
            return;
        } else if (type < 33) {
            drawFrame(115 + type - 25, x, y, 20, 0);
            drawFrame(123, x + 4, y + 4, 20, 0);
            return;
        } else if (type < 37) {
            switch (type) {
                case 33:
                    drawFrame(6 * (animTimer % 1200) / 1200 + 65, x, y, 20, 0);
                    break;
                case 34:
                    offset = 5 * (animTimer % 400) / 400;
                    if ((animTimer % 800) > 400) {
                        offset = 4 - offset;
                    }
                    drawFrame(72 + offset - 1, x, y, 20, 0);
                    break;
                case 35:
                    if (animTimer % 1100 >= 500) {
                        offset = 5 * (animTimer % 1100 - 500) / 600;
                    }
                    drawFrame(77 + offset - 1, x, y, 20, 0);
                    break;
                case 36:
                    drawFrame(6 * (animTimer % 1000) / 1000 + 81, x, y, 20, 0);
                    break;
            }
            return;
        } else if (type > 992) {
            // Values around 1000 encode a colour together with a countdown digit; the digit blinks
            // only while countdown is 0.
            int countdown = (type - 993) / 8;
            drawFrame(115 + (type - 993) % 8, x, y, 20, 0);
            if (((accumMs >> 8) & 1) == 0 || countdown != 0) {
                drawFrame(130 + countdown, x + 8, y + 8, 3, 0);
            }
        }
    }

    private static void drawCells() {
        int x;
        int y;
        int type = 0;
        int offsetY = 0;
        int offsetX = 0;
        int overlayFrame = -1;
        boolean visible = true;
        int savedTimer = 0;
        for (int i = 0; i < 240; i++) {
            if (boardCells[i] == 0 || boardCells[i] == 100) {
                continue;
            }
            visible = true;
            overlayFrame = -1;
            offsetY = 0;
            offsetX = 0;
            type = boardCells[i];
            savedTimer = cellTimers[i];
            // Values at or below -20000 carry a second state; it is unpacked here, and savedTimer is
            // written back to cellTimers at the end of the loop.
            if (type <= -20000) {
                type += 20000;
                savedTimer = cellTimers[i];
                if (cellTimers[i] >= -400) {
                    type -= 10000;
                } else {
                    cellTimers[i] = cellTimers[i] % 400;
                }
            }
            if (cellTimers[i] < 0) {
                if (cellTimers[i] >= -400) {
                    // A flag from -1 to -400 steps through six frames, 5 down to 0, as it
                    // approaches -400.
                    overlayFrame = (5 - 6 * (-cellTimers[i] - 1) / 400);
                    if (overlayFrame > 2) {
                        if (type > -10000) {
                            overlayFrame = 5 - overlayFrame;
                        }
                        if (boardCells[i] > -20000) {
                            visible = false;
                        } else if (savedTimer >= -400 && savedTimer != 0) {
                            visible = false;
                        }
                    }
                }
                if (type < 0) {
                    if (type <= -10000) {
                        type += 10000;
                        if (type == 0) {
                            visible = false;
                        }
                    }
                    type = -type;
                }
            } else if (type > 0) {
                offsetY = cellTimers[i];
                offsetX = cellShifts[i];
                // Upper rows jitter slightly
                if (i < 96 && type != 39) {
                    offsetY += ((nextRandom() % 13) - 13) * 150 / (13 * (8 + i / 16));
                    offsetX += ((nextRandom() % 16) - 16) * 150 / (16 * (4 + i / 16));
                }
            }
            if (boardCollapsing) {
                y = boardOriginY + (i >> 4) * 13 + (offsetY >> 12) + boardYOffset;
                x = boardOriginX + ((i & 0xF) << 4) / 2;
            } else {
                // Offsets are scaled from cell units (112 across, 150 down) to pixels (16 and 13).
                x = boardOriginX + (((i & 0xF) << 4) + offsetX * 16 / 112 >> 1);
                y = boardOriginY + (i >> 4) * 13 - offsetY * 13 / 150 + boardYOffset;
            }
            if (visible) {
                drawTile(type, x, y);
            }
            if (overlayFrame != -1) {
                drawFrame(140 + overlayFrame, x + 8, y + 8, 3, 0);
            }
            if (cellTimers[i] < -400 && type < 37 && type >= 33 && !isBlinking()) {
                drawFrame(142, x + 8, y + 8, 3, 0);
            }
            if (boardCells[i] <= -20000) {
                cellTimers[i] = savedTimer;
            }
        }
    }

    private static void drawCurrentPiece() {
        if (scoreDialog) {
            return;
        }
        if (pieceCell == -1) {
            return;
        }
        int x;
        int cellStep = 0;
        // The shift offset is in 1/32000 of a cell; x is worked out at double scale and halved at
        // the end.
        x = 16 * pieceShiftOffset / 32000 + (boardOriginX << 1) + ((pieceCell & 0xF) << 4) >> 1;
        for (int i = 0; i < 3; i++) {
            if (pieceTiles[i] != 0) {
                if (i == 1) {
                    cellStep = 15;
                    x -= 8;
                } else if (i == 2) {
                    cellStep = 17;
                    x += 16;
                }
                drawTile(pieceTiles[i], x + 16 * pieceOffsets[i] / 150 / 2,
                        13 * pieceOffsets[i + 3] / 150 + boardOriginY + (pieceCell + pieceOrientation * cellStep >> 4) * 13
                                - 13 * pieceFallOffset / 32000 + boardYOffset);
            }
        }
    }

    private static void showFinalMessage(boolean flag) {
        gameDialogOpen = false;
        // The score fills argument 1 of stringTable[122] and stringTable[111] fills argument 2. The
        // box is laid out over the whole 320 px width.
        String fullMessage = replacePlaceholder(replacePlaceholder(stringTable[122], formatNumber(gameScore, stringTable[20]), 1), stringTable[111], 2);
        creditsLine = 0;
        creditsPhase = 3;
        // 491520 is 240 in the 11-bit fixed point of creditsScroll, so the credits start at the
        // bottom of the screen.
        creditsScroll = 491520;

        int part = 0;
        while (part < 3) {
            // The current piece (pieceTiles[0..2]) and the next piece (pieceTiles[3..5]) are
            // cleared.
            pieceTiles[part] = 0;
            pieceTiles[part + 3] = 0;
            part++;
        }

        creditsFade = 0;
        creditsFadeTime = 0;
        setupTextBox(1024, fullMessage, 0, 0, 320, 240 + (fontHeight(1024) << 1), 0, 0, 15, true);
    }

    // Centre of a board cell: low nibble is the column, the rest the row
    private static int cellCenterX(int cell) {
        // Cell columns are 8 px apart (16 px tiles, half overlapping) and the centre sits 8 px in,
        // e.g. cell 0x23 gives column 3 and boardOriginX + 32.
        return boardOriginX + (((cell & 0xf) << 4) + 16 >> 1);
    }

    private static int cellCenterY(int cell) {
        // Rows are 13 px apart with the centre 8 px down, e.g. cell 0x23 gives row 2 and
        // boardOriginY + 34.
        return boardOriginY + (cell >> 4) * 13 + 8;
    }

    private static void setDialogTitle(String newTitle) {
        titleVisible = true;
        title = newTitle;
    }

    private static void openDialog(String message) {
        dialogSlideTime = 0;
        dialogBounceTime = 0;
        dialogFadeDirection = 1;
        dialogAlpha = 0;
        dialogOffsetY = 0;
        scoreDialog = false;
        compactScoreDialog = false;
        overlayFirst = false;
        if (gameState == 23) {
            int gainWidth = measureText(0, formatNumber(scoreGain, stringTable[20]));
            int remainingWidth = measureText(0, formatNumber(cellsRemaining, stringTable[20]));
            int widest = gainWidth < remainingWidth ? remainingWidth : gainWidth;
            int firstLabelWidth = measureText(0, stringTable[115]);
            int secondLabelWidth = measureText(0, stringTable[116]);
            int labelWidth;
            int maxWidth = (labelWidth = firstLabelWidth < secondLabelWidth ? secondLabelWidth : firstLabelWidth) < widest ? widest : labelWidth;
            maxWidth += 28;
            int fullHeight = 28 + (fontHeight(1024) << 2);
            // The space left between the 55 px top area and the soft-key row is compared with the
            // four-line height. If it is smaller, the dialog shows only the high-score label and
            // value.
            if (240 - fontHeight(0) - 3 - 55 - fontHeight(1024) < fullHeight) {
                compactScoreDialog = true;
            }
            dialogWidth = maxWidth;
            // 34 px goes around the widest text. If 21 px more still fits inside the 320 px
            // screen, 28 px more is added for margin.
            if ((dialogWidth = maxWidth + 34) + 21 < 320) {
                dialogWidth += 28;
            }
            scoreDialogX = (320 - dialogWidth) / 2;
            if (!compactScoreDialog) {
                dialogHeight = 28 + (fontHeight(1024) << 2);
            } else {
                dialogHeight = 28 + (fontHeight(1024) << 1);
            }
            // This centres the dialog inside the band that starts at y=55 and ends above the
            // soft-key row, then shifts it by half a line.
            dialogTop = 55 + (240 - fontHeight(0) - 3 - 55 - fontHeight(1024) >> 1) + fontHeight(1024) - dialogHeight / 2 - fontHeight(1024) / 2;
            dialogTextOffset = 14;
            scoreMarkerX = 139;
            if (!compactScoreDialog) {
                scoreMarkerY = dialogTop + fontHeight(1024) * 3 + fontHeight(1024) / 2;
            } else {
                scoreMarkerY = dialogTop + fontHeight(1024) + fontHeight(1024) / 2;
            }
            dialogTargetY = dialogTop;
            // The first assignment is overwritten. The dialog settles half a line below dialogTop
            // and starts fully above the screen at -dialogHeight.
            dialogTargetY = dialogTop + fontHeight(1024) / 2;
            dialogY = -dialogHeight;
            dialogScore = scoreGain;
            scoreDialog = true;
        }
        if (!scoreDialog) {
            int bandHeight = 240 - fontHeight(0) - 3 - 55 - fontHeight(1024);
            // The text box is given at least two lines plus padding in height, even when the free
            // band is shorter.
            int minHeight = (fontHeight(1024) << 1) + 28 + 36 + 18;
            if (bandHeight < minHeight) {
                bandHeight = minHeight;
            }
            setupTextBox(1024, message, 10, 55, 300, bandHeight, 17, 32, 15, true);
            setScrollMode(-1, true);
            // Same centring band as the score dialog, using the laid-out text box height. The box
            // starts above the screen at -boxHeight.
            dialogTargetY = 55 + (240 - fontHeight(0) - 3 - 55 - fontHeight(1024) >> 1) + fontHeight(1024) - boxHeight / 2;
            dialogY = -boxHeight;
            moveText(27, dialogY);
        }
        gameDialogOpen = true;
        textBoxVisible = true;
        dialogFade = 0;
        dialogPhase = 1;
    }

    private static void closeDialog() {
        gameDialogOpen = false;
        overlayFirst = false;
        titleVisible = false;
        dialogFade = -1;
        dialogAlpha = 0;
        setScrollMode(0, true);
    }

    // Tiles the screen with the given pattern frame
    private static void drawBackgroundPattern(int pattern) {
        // Patterns of 0 or below draw nothing. Frames 107 and up are used, one every 78 px in both
        // directions.
        if (gameLoaded && pattern > 0) {
            int tileX = 0;
            while (tileX < 320) {
                int tileY = 0;
                while (tileY < 240) {
                    drawFrame(pattern + 106, tileX, tileY, 20, 0);
                    tileY += 78;
                }

                tileX += 78;
            }
        }
    }

    private static void drawDialogFrame(int x, int y, int width, int height) {
        if (!scoreDialog && boxPageCount <= 1) {
            // A text box that fits on one page is pulled in by 18 px at the top and the bottom.
            // drawDialog moves the title down to match.
            y += 18;
            height -= 36;
        }

        // dialogAlpha is stored one higher than the frame offset, so a stored 0 or 1 draws
        // nothing.
        drawBackgroundPattern(dialogAlpha - 1);
        drawFrame(7, x, y, 20, 0);
        drawFrame(8, x + width, y, 24, 0);
        drawFrame(9, x + width, y + height, 40, 0);
        drawFrame(10, x, y + height, 36, 0);
        // The edge tiles step by 14 px and can overrun. The clip keeps the top and bottom edges
        // between the 14 px corners.
        setClipRect(x + 14, y, width - 28, height);

        int tileX = x + 14;
        while (tileX < x + width - 14) {
            drawFrame(11, tileX, y, 20, 0);
            drawFrame(13, tileX, y + height, 36, 0);
            tileX += 14;
        }

        setClipRect(0, y, 320, height);
        setClipRect(x, y + 14, width, height - 28);

        int tileY = y + 14;
        while (tileY < y + height - 14) {
            drawFrame(12, x, tileY, 20, 0);
            drawFrame(14, x + width, tileY, 24, 0);
            tileY += 14;
        }

        // The fill tiles start at the frame corner, and this clip keeps them inside the border.
        setClipRect(x + 14, y + 14, width - 28, height - 28);
        tileX = x;
        while (tileX < x + width) {
            int fillY = y;
            while (fillY < y + height) {
                drawFrame(15, tileX, fillY, 20, 0);
                fillY += 14;
            }

            tileX += 14;
        }

        setClipRect(0, 0, 320, 240);
        if (!scoreDialog) {
            // The up arrow shows when there is an earlier page or the text is scrolled. The down
            // arrow shows when more pages follow.
            showArrows(topLine > 0 || scrollPosition > 0, topLine < scrollLines - 1);
        }
    }

    private static void drawDialog() {
        if (!gameDialogOpen) {
            return;
        }

        int rightKey = -1;
        if (scoreDialog) {
            drawDialogFrame(scoreDialogX, dialogY + dialogOffsetY, dialogWidth, dialogHeight);
        } else if (textBoxVisible) {
            drawDialogFrame(boxX, boxY, boxWidth, boxHeight);
        }

        if (titleVisible) {
            int titleX = boxX + boxWidth / 2;
            graphics.setColor(16552455);
            textOffset = 0;
            int titleY = boxY;
            if (scoreDialog) {
                graphics.setColor(16552455);
                textOffset = 0;
                titleY = dialogY + dialogOffsetY;
                titleX = scoreDialogX + dialogWidth / 2;
            }

            if (!scoreDialog && boxPageCount <= 1) {
                titleY += 18;
            }

            drawStyledText(1024, title, titleX, titleY, 33);
            // On every tenth level of the state-23 score dialog, the title position is kept in
            // 14-bit fixed point for an effect.
            if (23 == gameState && level % 10 == 0) {
                bannerY = titleY << 14;
            }
        }

        graphics.setColor(16777215);
        textOffset = 0;
        if (scoreDialog) {
            int top = dialogY + dialogOffsetY + dialogTextOffset;
            if (!compactScoreDialog) {
                drawStyledText(1024, stringTable[115], 160, top + 0 * fontHeight(1024), 17);
                drawStyledText(1024, formatNumber(dialogScore, stringTable[20]), 160, top + 1 * fontHeight(1024), 17);
                drawStyledText(1024, stringTable[116], 160, top + 2 * fontHeight(1024), 17);
                drawStyledText(1024, formatNumber(bonusScore, stringTable[20]), 160, top + 3 * fontHeight(1024), 17);
            } else {
                drawStyledText(1024, stringTable[116], 160, top, 17);
                drawStyledText(1024, formatNumber(bonusScore, stringTable[20]), 160, top + fontHeight(1024), 17);
            }
        } else {
            // scrollPosition is held in 10-bit fixed point, so it is shifted down to whole pixels
            // here.
            paintText(textFont, textX, textY, scrollPosition >> 10);
        }

        int leftKey;
        // The soft-key text ids depend on the state. -1 means no right key.
        if (gameState == 12 && !endlessMode) {
            leftKey = 101;
            rightKey = 102;
        } else if (gameState >= 19 && gameState <= 22) {
            leftKey = 112;
        } else {
            leftKey = 47;
        }

        graphics.setColor(16777215);
        textOffset = 0;
        drawSoftKeyLabels(leftKey, rightKey);
    }

    private static void saveGame() {
        if (endlessMode) {
            return;
        }

        try {
            byteArrayOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteArrayOut);
            dataOut.writeInt(gameScore);
            dataOut.writeInt(level);
            dataOut.writeInt(multiplier);
            dataOut.writeInt(worldScore);
            dataOut.writeInt(scoreGain);
            dataOut.writeInt(startingLevel);
            dataOut.writeInt(speedLevel);
            dataOut.writeInt(targetHealth);

            int i = 0;
            // The board is written as 240 ints after the eight counters, so loadGame must read
            // back the same fields in the same order.
            while (i < 240) {
                // Negative cell values are stored as 0, so they never survive a save and load.
                if (boardCells[i] < 0) {
                    dataOut.writeInt(0);
                } else {
                    dataOut.writeInt(boardCells[i]);
                }

                i++;
            }
        } catch (Exception e) {
        }

        // If a write threw above, the partly written buffer is still saved, because the catch does
        // nothing.
        byte[] data = byteArrayOut.toByteArray();
        byteArrayOut = null;
        dataOut = null;
        writeRecord("savegame", data);
        // saveData[36] marks that a saved game exists and saveData[35] holds its level as a byte,
        // so levels above 127 wrap. clearSavedGame resets only the flag.
        saveData[36] = 1;
        saveData[35] = (byte) level;
        updateSavedGameMenuItems();
        saveOptions();
    }

    private static boolean loadGame() {
        byte[] data;
        if ((data = readRecord("savegame")) == null) {
            return false;
        }

        // The read order must match saveGame: eight ints, then 240 board cells.
        try {
            byteArrayIn = new ByteArrayInputStream(data);
            dataIn = new DataInputStream(byteArrayIn);
            gameScore = dataIn.readInt();
            level = dataIn.readInt();
            multiplier = dataIn.readInt();
            worldScore = dataIn.readInt();
            scoreGain = dataIn.readInt();
            startingLevel = dataIn.readInt();
            speedLevel = dataIn.readInt();
            targetHealth = dataIn.readInt();

            int i = 0;
            while (i < 240) {
                boardCells[i] = dataIn.readInt();
                i++;
            }

            byteArrayIn = null;
            dataIn = null;
        } catch (Exception e) {
        }

        // The method returns true once a record exists, even when reading stopped early. Any
        // fields not yet read keep their earlier values.
        return true;
    }

    private static void clearSavedGame() {
        saveData[36] = 0;
        updateSavedGameMenuItems();
        saveOptions();
    }

    private static void drawLoading() {
        if (showLoadingText) {
            String dots = "";

            switch (loadingFrame) {
                case 0:
                    dots = ".";
                    break;
                case 1:
                    dots = "..";
                    break;
                case 2:
                    dots = "...";
                    break;
                default:
                    break;
            }

            if (hasBackgroundImage) {
                drawFrame(2, 160, 0, 17, 0);
            } else {
                graphics.setColor(1010612);
                graphics.fillRect(0, 0, 320, 240);
            }

            graphics.setColor(16757760);

            // Half the width of the label plus "..." is used so the text stays centred while the
            // dots animate.
            int halfWidth = measureText(1024, new StringBuffer().append("").append(stringTable[18]).append("...").toString()) >> 1;
            drawStyledText(1024, stringTable[18], 160 - halfWidth, 120, 36);
            drawStyledText(1024, dots, 160 - halfWidth + measureText(1024, stringTable[18]), 120, 36);
            return;
        }

        graphics.setColor(1010612);
        graphics.fillRect(0, 0, 320, 240);
        int square = 0;
        // Five squares are spaced 30 px apart around x=160. The loadingFrame square is brightest,
        // its neighbours use a middle shade and the rest are dim.
        while (square < 5) {
            if (square == loadingFrame) {
                graphics.setColor(16241540);
            } else if (square - 1 != loadingFrame && square + 1 != loadingFrame) {
                graphics.setColor(15498790);
            } else {
                graphics.setColor(15837269);
            }

            graphics.fillRect(160 + (square - 2) * 30 - 10, 110, 20, 20);
            square++;
        }
    }
}
