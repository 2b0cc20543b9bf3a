import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    private static short[][] grid;
    private static boolean palettesLoaded = false;
    private static byte[] assetBytes = new byte[236022];
    private static int[] pixelBuffer;

    private static Image[] frameImages = new Image[219];
    private static int[] frameTypes = new int[219];
    private static int frameWidth;
    private static int frameHeight;
    private static int[] values;

    private static int currentSound = 0;
    private static int frameCounter = 0;
    private static byte[] saveBuffer;
    private static Player currentPlayer;
    private static int delay = 100;
    private static Object[] itemSlots;
    private static boolean active = false;
    private static Font bigFont = Font.getFont(64, 1, 8);
    private static Font fontBoldLeft = Font.getFont(64, 1, 0);
    private static Font boldFont = Font.getFont(64, 1, 16);
    private static Font smallFont = Font.getFont(0, 0, 8);
    private static int textOffset;
    private static int keyStateA = -1;
    private static int keyStateB = -1;
    private static Graphics screenGraphics = null;
    private static int clipX;
    private static int clipY;
    private static int clipW;
    private static int clipH;
    private static int menuIndex;

    private static int animTimer;
    private static int accumMs;
    private static int frameDelta;
    private static boolean flagD3;
    private static int fallSpeed;
    private static boolean flagE2;
    private static int animStep;
    private static int fadeLevel;
    private static int timer;
    private static int avgFrameMs;

    private static int frameIndex;
    private static int[] cursorPos = new int[4];

    private static byte[] saveData;
    private static byte[] glyphData;
    private static short[] charTable;
    private static int[] blockOffsets;

    private static boolean flagF2;
    private static boolean fastMode;

    private static byte defaultVolume;
    private static boolean flagH2;

    private static int dotPhase;
    private static DataInputStream resourceStream;

    private static String[] stringTable = new String[147];
    private static int[] intTableF3 = new int[20];
    private static boolean[] flagTableA15 = new boolean[175];
    private static boolean[] flagTableB6 = new boolean[20];

    private static int keyLogCount = 0;
    private static boolean flagI2;
    private static Graphics graphics;

    private static boolean flagJ2 = false;
    private static boolean flagK2;

    private static ByteArrayOutputStream byteArrayOut;
    private static DataOutputStream dataOut;
    private static ByteArrayInputStream byteArrayIn;
    private static DataInputStream dataIn;
    private static boolean fastMode2;
    private static boolean flagM2;
    private static boolean flagN2;

    public static boolean isHidden;
    private static boolean flagO2;
    private static MainMidlet audioController;
    public static Thread gameThread;
    private static GameScreen instance;
    private static int lastKeyMs;
    private static Object keyLock = new Object();
    private static boolean flagP2;

    private static boolean flagQ2;
    private static boolean fadeOut;
    private static boolean flagS2;

    private static boolean flagT2;
    private static boolean flagU2;
    private static int dialogState;

    private static String statusText;
    private static int[] intTableG3 = new int[5];
    private static int[] intTableH3 = new int[5];
    private static int[] intTableI3 = new int[20];
    private static int counterA;
    private static int activePlayer;
    private static int selectedItem;
    private static int coinCount;
    private static int bestScore;
    private static int counterF;

    private static int cooldownTimer;

    private static int counterH;
    private static int counterI;
    private static int counterJ;
    private static int comboCount;

    private static int animTick;
    private static int[] intTableJ3;
    private static String[] stringTableB9;
    private static int counterM;
    private static int counterN;
    private static int counterO;
    private static int counterP;
    private static int counterQ;
    private static int counterR;
    private static int counterS;
    private static int counterT;
    private static int counterU;
    private static int counterV;
    private static String labelTextB10;
    private static short[] shortTableB11 = new short[1260];
    private static short[] shortTableC6 = new short[210];
    private static short[] shortTableD6 = new short[16];
    private static short[] shortTableE4 = new short[210];
    private static int counterW;
    private static int counterX;
    private static int counterY;

    private static int counterZ;
    private static int counterAa;
    private static int counterAb;
    private static int counterAc;
    private static int counterAd;
    private static int columns;
    private static int counterAf;
    private static int counterAg;
    private static int counterAh;
    private static int counterAi;
    private static int counterAj;
    private static int counterAk;
    private static int counterAl;
    private static String labelTextC7;
    private static boolean flagV2;
    private static int counterAm;
    private static int counterAn;
    private static int counterAo;
    private static int counterAp;
    private static int counterAq;
    private static int counterAr;
    private static int counterAs;
    private static int animFrame;
    private static int counterAu;
    private static int counterAv;
    private static int counterAw;
    private static int counterAx;
    private static int contentOffset;
    private static int counterAz;
    private static int counterAA;
    private static boolean dialogOpen;
    private static boolean flagX2 = false;

    private static Command exitCommand;
    private static Random random;
    private static boolean flagY2;
    private static int counterAB;
    private static int[] intTableK3;

    private static boolean flagZ2;
    private static boolean flagAA2;
    private static int counterAC;
    private static int counterAD;
    private static int counterAE;
    private static int columnIndex;
    private static int counterAG;

    private static int counterAH;
    private static int counterAI;
    private static int counterAJ;
    private static int counterAK;
    private static int counterAL;
    private static int counterAM;
    private static int counterAN;
    private static int counterAO;
    private static int ammoCount;
    private static int counterAQ;
    private static int counterAR;

    private static int counterAS;
    private static int counterAT;
    private static int counterAU;
    private static boolean flagBB2;
    private static int[] intTableL3;
    private static int counterAV;

    private static int counterAW;
    private static int counterAX;
    private static int counterAY;

    private static boolean busy;
    private static int[] intTableM3;
    private static int counterAZ;

    private static int counterBa;
    private static int counterBb;
    private static int counterBc;
    private static int counterBd;
    private static int counterBe;
    private static int bonusTimer;
    private static int bonusPending;
    private static boolean flagDD2;
    private static int animFrame2;
    private static int counterBi;
    private static int colorA;
    private static int colorB;

    private static int counterBl;

    private static int counterBm;
    private static int counterBn;
    private static int counterBo;
    private static int counterBp;
    private static int counterBq;
    private static int counterBr;
    private static int counterBs;
    private static short[] shortTableF4;
    private static int[] intTableN3;
    private static int[] intTableO3;
    private static int counterBt;
    private static int counterBu;
    private static String labelTextD7;
    private static int counterBv;

    private static int counterBw;
    private static int counterBx;
    private static int counterBy;
    private static int counterBz;
    private static int counterBA;
    private static int counterBB;
    private static int blinkCounter;
    private static boolean flagEE2;

    private static boolean flagFF2;
    private static int baseSpeed;
    private static int cleared;
    private static int bonus;
    private static int counterBG;
    private static int counterBH;
    private static int counterBI;
    private static int counterBJ;
    private static int counterBK;
    private static int counterBL;
    private static int[] intTableP3;
    private static int[] intTableQ3;
    private static int[] intTableR3;
    private static boolean[] flagTableC8;
    private static int[] intTableS3;
    private static int[] intTableT3;
    private static int[] intTableU3;

    private static int counterBM;
    private static int counterBN;
    private static int counterBO;
    private static int counterBP;
    private static int counterBQ;
    private static int counterBR;
    private static int counterBS;
    private static int counterBT;
    private static int counterBU;
    private static int counterBV;
    private static boolean demoMode;
    private static int counterBW;
    private static int counterBX;

    private static boolean flagHH2;
    private static int counterBY;
    private static boolean compactMode;
    private static int counterBZ;

    private static int counterCa;
    private static int[] intTableV3;
    private static int[] intTableW3;
    private static int[] intTableX3;
    private static int[] intTableY3;
    private static int counterCb;
    private static int counterCc;
    private static int counterCd;
    private static boolean flagJJ2;
    private static int counterCe;
    private static int counterCf;

    private static int counterCg;
    private static int counterCh;
    private static int counterCi;
    private static boolean flagKK2;
    private static byte[] byteTableE5;
    private static int counterCj;
    private static boolean flagLL2;

    private static int counterCk;
    private static boolean flagMM2;
    private static boolean flagNN2;
    private static int counterCl;
    private static int counterCm;
    private static int blinkTimer;
    private static boolean flagOO2;
    private static boolean flagPP2;
    private static int counterCo;
    private static byte animMode;
    private static int[] intTableZ3;

    private static byte[] blinkData;
    private static byte byteValueC9;

    private static boolean flagQQ2;
    private static int counterCp;
    private static int counterCq;
    private static int counterCr;
    private static int counterCs;
    private static int counterCt;
    private static int counterCu;
    private static int counterCv;
    private static int boardOriginX;
    private static int boardOriginY;
    private static int backgroundOffset;
    private static int counterCz;
    private static int counterCA;
    private static int counterCB;
    private static int counterCC;
    private static int bonusCount;
    private static int counterCE;
    private static int counterCF;

    private static int baseHeight;
    private static int counterCH;
    private static int buttonTop;
    private static int counterCJ;
    private static int counterCK;
    private static int counterCL;
    private static int counterCM;
    private static int counterCN;
    private static int counterCO;

    private static int counterCP;
    private static int counterCQ;
    private static int counterCR;
    private static int[] intTableA3;
    private static int bonusItemCount;
    private static int counterCT;
    private static int counterCU;
    private static int counterCV;
    private static int counterCW;
    private static int counterCX;
    private static boolean flagRR2;
    private static int counterCY;

    private static int counterCZ;
    private static int counterDa;
    private static int cellIndex;
    private static boolean dialogMode;
    private static int counterDc;
    private static int counterDd;
    private static int counterDe;
    private static int counterDf;
    private static int counterDg;
    private static int counterDh;
    private static int counterDi;
    private static boolean compact;
    private static boolean flagUU2;
    private static int counterDj;
    private static int counterDk;
    private static int counterDl;
    private static int counterDm;
    private static boolean flagVV2;
    private static boolean flagWW2;
    private static boolean confirmed;
    private static String labelTextE6;
    private static int counterDn;

    private static int counterDo;
    private static int counterDp;
    private static int counterDq;
    private static int counterDr;
    private static int counterDs;
    private static boolean flagYY2;

    private static int counterDt;
    private static int counterDu;
    private static int counterDv;
    private static int counterDw;
    private static int counterDx;

    // Copies pixelBuffer into values, mirrored horizontally and/or vertically.
    private static void blitFlipped(boolean flipX, boolean flipY) {
        int step = 1;
        int rowSkip = 0;
        int dst = 0;
        int src = 0;
        // With both flips, step -1 from the last cell and no row skip reverse the whole buffer,
        // which is a half turn.
        if (flipX) {
            step = -1;
            dst = 0 + (frameWidth - 1);
            if (!flipY) {
                // Walking right to left leaves dst one before the row start; adding two widths
                // lands on the last cell of the next row. For width 4, dst goes from 3 down to -1,
                // then +8 gives 7.
                rowSkip = frameWidth << 1;
            }
        }
        if (flipY) {
            // Starts at the first cell of the last row so rows are written bottom to top.
            dst += frameWidth * (frameHeight - 1);
            if (!flipX) {
                // After writing a row left to right dst sits at the start of the next row;
                // subtracting two widths moves it to the start of the row above.
                rowSkip = -frameWidth << 1;
            }
        }
        // Both dimensions come from frameWidth and frameHeight, which loadFrame sets before
        // calling; values must already hold width*height ints.
        for (int row = 0; row < frameHeight; row++) {
            for (int col = 0; col < frameWidth; col++) {
                values[dst] = pixelBuffer[src];
                dst += step;
                src++;
            }
            dst += rowSkip;
        }
    }

    // Copies pixelBuffer into values, rotated by 90 degrees with optional mirroring.
    private static void blitRotated(boolean flipX, boolean flipY) {
        int step = frameHeight;
        // After a source row of frameWidth pixels the destination has moved
        // frameWidth*frameHeight, so this returns to the top and steps one column right; for a 3x2
        // source that is -6+1 = -5.
        int rowSkip = -frameWidth * frameHeight + 1;
        int dst = 0;
        int src = 0;
        // Both flags start at the last cell and walk backwards, so the result is the unmirrored
        // rotation turned half a turn.
        if (flipX && flipY) {
            step = -frameHeight;
            rowSkip = frameHeight * frameWidth - 1;
            dst = 0 + (frameWidth * frameHeight - 1);
        } else if (flipX) {
            // Starts at the right end of the first output row and moves one column left after each
            // source row.
            rowSkip = -frameHeight * frameWidth - 1;
            dst = 0 + (frameHeight - 1);
        } else if (flipY) {
            // Starts at the start of the last output row, walks upward, then jumps back down and
            // one column right.
            rowSkip = frameHeight * frameWidth + 1;
            step = -frameHeight;
            dst = 0 + frameHeight * (frameWidth - 1);
        }
        for (int row = 0; row < frameHeight; row++) {
            for (int col = 0; col < frameWidth; col++) {
                values[dst] = pixelBuffer[src];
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
        int index = charTable[sprite + 335];
        if (transform != 0) {
            while (true) {
                int flag = frameTypes[index];
                // Stop at the end marker so an unknown transform returns the last variant and
                // never reads past the sprite's own slots.
                if (flag == 15) {
                    break;
                }
                // Advance before testing because the type stored at index describes slot index+1.
                ++index;
                if (flag == transform) {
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
        int k = charTable[group + 328];
        if (!palettesLoaded) {
            try {
                openResource("p", 0L);
                int count;
                // readByte is signed, so counts 128 to 255 are mapped back into 0..255.
                if ((count = resourceStream.readByte()) < 0) {
                    count += 256;
                }

                grid = new short[count][];

                for (int i = 0; i < count; i++) {
                    int sz;
                    if ((sz = resourceStream.readByte()) < 0) {
                        sz += 256;
                    }

                    grid[i] = new short[sz];

                    // entry 0 stays zero: palette index 0 is transparent
                    for (int j = 1; j < sz; j++) {
                        grid[i][j] = resourceStream.readShort();
                    }
                }

                // Set only after every palette was read; if reading fails the exception is
                // swallowed and the next call tries again.
                palettesLoaded = true;
            } catch (Exception ex) {
            }
        }

        // charTable at group+328 and group+329 bound the slot range of this group, so group+1 must
        // also be a valid entry.
        if (frameImages[k] == null) {
            try {
                openResource("g" + group, 0L);

                while (k < charTable[328 + (group + 1)]) {
                    // Called once per frame so progress can be shown while loading.
                    periodicUpdate(2, k);
                    k = loadFrame(k);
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
        for (int i = charTable[group + 328]; i < charTable[328 + (group + 1)]; ++i) {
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
            // byte per pixel. The +5-5 cancels. assetBytes must hold width*height*4 for the
            // largest true-colour frame.
            readFully(0, ((format = resourceStream.readUnsignedByte()) == 255 ? width << 2 : width) * height + 5 - 5, assetBytes);
            boolean hasAlpha = false;
            pixelBuffer = new int[width * height];
            frameWidth = width;
            frameHeight = height;
            // The blit helpers read pixelBuffer and write values; here they alias until a layer
            // gets its own buffer.
            values = pixelBuffer;
            if (format == 255) {
                hasAlpha = true;

                for (int i = 0; i < width * height; ++i) {
                    // Bytes are stored little-endian as B, G, R, A; masks keep sign extension of
                    // each byte from spilling into the other channels.
                    pixelBuffer[i] = assetBytes[(i << 2) + 3] << 24 & -16777216 | assetBytes[(i << 2) + 2] << 16 & 16711680 | assetBytes[(i << 2) + 1] << 8 & '\uff00' | assetBytes[i << 2] & 255;
                }
            } else {
                for (int i = 0; i < width * height; ++i) {
                    int index = assetBytes[i] & 255;
                    // format picks which palette to use and must be below the count read from "p".
                    short palette = grid[format][index];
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
            byte flags;
            int layerCount;
            // The low 4 bits of the flags byte give the number of transformed copies that follow;
            // with none, no end marker is written.
            if ((layerCount = (flags = resourceStream.readByte()) & 15) > 0) {
                for (int layer = 0; layer < layerCount; ++layer) {
                    values = new int[width * height];
                    byte transform;
                    byte kind = transform = resourceStream.readByte();
                    int rotated = 0;
                    switch (kind) {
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
                    int rotatedFlag = rotated;
                    if (rotated == 0) {
                        frameImages[slot + 1] = Image.createRGBImage(values, width, height, hasAlpha);
                    } else {
                        frameImages[slot + 1] = Image.createRGBImage(values, height, width, hasAlpha);
                    }

                    // The transform code is stored at the slot before the image it describes,
                    // matching how findFrameIndex reads it.
                    frameTypes[slot] = transform;
                    ++slot;
                    values = null;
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
        if (!active) {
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
        delay = volume;

        int slot;
        for (slot = 0; slot < 9; ++slot) {
            if (itemSlots[slot] instanceof Player) {
                try {
                    ((VolumeControl) ((Player) (Player) itemSlots[slot]).getControl("VolumeControl")).setLevel(delay);
                } catch (Exception ex) {
                }
            }
        }

        if (currentPlayer instanceof Player) {
            try {
                ((VolumeControl) ((Controllable) currentPlayer).getControl("VolumeControl")).setLevel(delay);
            } catch (Exception ex) {
            }
        }

    }

    /**
     * saveBuffer keeps one state per sound group: 0 unused, 1 requested, 2 loaded.
     */
    private static void initSound() {
        saveBuffer = new byte[2];
        itemSlots = new Object[9];

        for (int i = 0; i < 2; ++i) {
            saveBuffer[i] = 0;
        }

        active = true;
    }

    private static void preloadSounds() {
        if (!active) {
            initSound();
        }

        for (int group = 0; group < 2; ++group) {
            // Only groups that were requested and not yet loaded are read.
            if (saveBuffer[group] == 1) {
                short start = charTable[group + 524];
                short count = charTable[group + 522];

                // The group's data starts at this offset in resource "s", and its clips are stored
                // one after the other in index order.
                openResource("s", blockOffsets[start + 4]);
                System.gc();

                for (int index = start; index < start + count; ++index) {
                    periodicUpdate(3, index);
                    byte type;
                    if ((type = glyphData[index + 775]) != 0) {
                        int size = blockOffsets[index + 30];
                        short slot = charTable[index + 526];

                        try {
                            byte[] data = new byte[size];
                            readFully(0, size, data);

                            try {
                                if (type == 0) {
                                    itemSlots[slot] = null;
                                } else if (type != 3) {
                                    itemSlots[slot] = data;
                                } else {
                                    // Only type 3 gets a prefetched player up front; other clips
                                    // keep raw bytes and get a player when they are played.
                                    itemSlots[slot] = Manager.createPlayer(new ByteArrayInputStream((byte[]) data), mimeTypeFor(type));
                                    ((Player) itemSlots[slot]).prefetch();

                                    try {
                                        ((VolumeControl) ((Player) (Player) itemSlots[slot]).getControl("VolumeControl")).setLevel(delay);
                                    } catch (Exception ex) {
                                    }
                                }
                            } catch (Exception ex) {
                            }
                        } catch (Exception ex) {
                        }
                    }
                }

                // Marked as loaded even when some clips failed, so they are not read again.
                saveBuffer[group] = 2;
            }
        }

    }

    private static void startSoundGroup(int group) {
        if (!active) {
            initSound();
        }

        // A group that is already requested or loaded is left as it is.
        if (saveBuffer[group] > 0) {
            return;
        }

        saveBuffer[group] = 1;
        // saveData[0] works as the sound on/off switch here; clips are loaded only while it is
        // non-zero.
        if (saveData[0] != 0) {
            preloadSounds();
        }

    }

    private static void releaseSoundGroup(int group) {
        if (!active) {
            return;
        }

        // Playback is stopped before players are closed and slots are cleared.
        pauseSoundGroup(group);

        if (saveBuffer[group] == 2) {
            short start = charTable[group + 524];
            short count = charTable[group + 522];

            for (int index = start; index < start + count; ++index) {
                byte type;
                if ((type = glyphData[index + 775]) == 1 || type == 4 || type == 3 || type == 9 || type == 16 || type == 15) {
                    short slot = charTable[index + 526];

                    try {
                        if (itemSlots[slot] instanceof Player) {
                            ((Player) itemSlots[slot]).close();
                        }

                        itemSlots[slot] = null;
                    } catch (Exception ex) {
                    }
                }
            }
        }

        saveBuffer[group] = 0;
    }

    private static void playClip(int index, int priority, int loops) {
        byte type = glyphData[index + 775];
        if (saveData[0] != 0 && type != 0) {
            // Type 3 always plays. Other clips play only at the same or higher priority than the
            // current one, or after the current one's end time has passed.
            if (type == 3 || priority >= frameCounter || animTimer >= currentSound) {
                if (type != 3) {
                    // loops 0 means play forever, so the end time never comes; otherwise end = now
                    // + clip length * loops.
                    currentSound = loops == 0 ? Integer.MAX_VALUE : animTimer + blockOffsets[index + 17] * loops;
                    frameCounter = priority;
                }

                short slot = charTable[index + 526];
                if (type == 1 || type == 4 || type == 3 || type == 9 || type == 16 || type == 15) {
                    try {
                        if (itemSlots[slot] instanceof Player) {
                            if (loops != 1) {
                                try {
                                    ((Player) itemSlots[slot]).setLoopCount(loops == 0 ? -1 : loops);
                                } catch (Exception ex) {
                                }
                            }

                            ((Player) itemSlots[slot]).setMediaTime(0L);
                            ((Player) itemSlots[slot]).start();
                        } else {
                            // Byte-array clips share one player, so starting one closes the one
                            // before.
                            if (currentPlayer != null) {
                                currentPlayer.close();
                            }

                            (currentPlayer = Manager.createPlayer(new ByteArrayInputStream((byte[]) (byte[]) itemSlots[slot]), mimeTypeFor(type))).realize();

                            try {
                                ((VolumeControl) ((Controllable) currentPlayer).getControl("VolumeControl")).setLevel(delay);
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
        if (saveBuffer[group] == 2) {
            short start = charTable[group + 524];
            short count = charTable[group + 522];

            for (int index = start; index < start + count; ++index) {
                int clip = index;
                short slot = charTable[clip + 526];
                byte type = glyphData[clip + 775];
                if (active && (type == 1 || type == 4 || type == 3 || type == 9 || type == 16 || type == 15)) {
                    if (type != 3) {
                        // Clears the end time so any priority can play next.
                        currentSound = -2147483647;
                    }

                    try {
                        if (itemSlots[slot] instanceof Player) {
                            ((Player) itemSlots[slot]).stop();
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
        if (active) {
            for (int group = 0; group < 2; ++group) {
                pauseSoundGroup(group);
            }

        }
    }

    /**
     * Bit 1 centres horizontally and bit 8 aligns right, following the MIDP Graphics HCENTER and
     * RIGHT values; otherwise the left edge is used.
     */
    private static int anchorX(int anchor, int size) {
        if ((anchor & 1) != 0) {
            return size >> 1;
        } else if ((anchor & 8) != 0) {
            return size;
        } else {
            return 0;
        }
    }

    /**
     * Bit 2 centres vertically and bit 32 aligns to the bottom (VCENTER, BOTTOM); otherwise the
     * top edge is used.
     */
    private static int anchorY(int anchor, int size) {
        if ((anchor & 2) != 0) {
            return size >> 1;
        } else if ((anchor & 32) != 0) {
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
}
