import java.io.DataInputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {

    private static short[][] shortTables;
    private static boolean stateFlag = false;
    private static int[] valueTable;
    private static int stateCounter = 0;
    private static Font largeFont = Font.getFont(64, 1, 16);
    private static Font smallFont = Font.getFont(0, 0, 8);
    private static int screenMode;
    private static int pendingScreen = -1;
    private static Graphics graphics = null;
    private static int animTimer;
    private static int tickCount;
    private static int lastTick;
    private static byte[] saveData;
    private static short[] charTable;
    private static boolean optionEnabled;
    private static boolean inputLocked;
    private static byte loadedByte;
    private static DataInputStream dataInput;
    private static String[] stringTable = new String[147];
    private static DataInputStream resourceInput;
    private static int textY;
    private static int textLines;
    private static int[] counters = new int[5];
    private static int activePlayer;
    private static int menuState;
    private static int menuItem;
    private static int menuCount;
    private static int[] highScores;
    private static String[] labels;
    private static int dialogTimer;
    private static short[] rowValues = new short[210];
    private static short[] columnValues = new short[210];
    private static int saveState;
    private static int scorePage;
    private static int scrollOffset;
    private static int scrollLimit;
    private static int slideStartTime;
    private static int slideBase;
    private static int slideMode;
    private static int slideHoldUntil;
    private static int ammoCount;
    // Nine parallel blocks of 400 entries: x, y, vx, vy, extra, param, frame/life, timer, type
    private static int[] particleData;
    private static int particleCount;
    private static int aimOffset;
    private static boolean busy;
    private static int[] columnTops;
    private static int comboCount;
    private static int bonusTimer;
    private static int bonusPending;
    private static int fallTimer;
    private static int swapTimer;
    private static int targetIndex;
    private static boolean launching;
    private static int baseSpeed;
    private static int cleared;
    private static int bonus;
    private static int currentSpeed;
    private static int scoreGain;
    private static int levelNumber;
    private static int[] boardCells;
    private static int[] cellFlags;
    private static int[] cellOffsetY;
    private static int[] nextPieces;
    private static int[] availableColors;
    private static int matchCount;
    private static int colorCount;
    private static int turnState;
    private static int selectedCell;
    private static int levelType;
    private static boolean demoMode;
    private static int dropInterval;
    private static int shakeTimer;
    private static boolean compactMode;
    private static int endlessScore;
    private static int bonusCount2;
    private static int[] topRowPieces;
    private static int[] bottomRowPieces;
    private static int[] previousBottomRow;
    private static int[] bottomRowEffects;
    private static int rowShift;
    private static boolean resumeSaved;
    private static int bestScore2;
    private static int chainCount;
    private static boolean levelComplete;
    private static byte[] levelData;
    private static boolean musicPending;
    private static boolean redrawAll;
    private static boolean settling;
    private static int blinkTimer;
    private static boolean boardDirty;
    private static byte animMode;
    private static int topShift;
    private static int bottomShift;
    private static int minShift;
    private static int baseY;
    private static int baseHeight;
    private static int hintTimer;
    private static int columns2;
    private static int[] bonusItems;
    private static int bonusItemCount;
    private static int limitY;
    private static int popupIndex;
    private static int randomSeed;
    private static int previousSeed;
    private static int hoverIndex;

    private static void showHighScores() {
        String s = "";
        String s1 = "";
        // Only two score pages exist, so the index wraps both ways between 0 and 1.
        if (scorePage >= 2) {
            scorePage = 0;
        } else if (scorePage < 0) {
            scorePage = 1;
        }
        loadScores(scorePage);
        for (int i = 0; i < 5; i++) {
            // Placeholders 1, 2 and 3 in the row template take the rank, the name and the
            // separated score.
            s1 = replacePlaceholder(replacePlaceholder(replacePlaceholder(stringTable[80], new StringBuffer().append("").append(i + 1).toString(), 1), labels[i], 2), (new StringBuffer()).append("").append(formatWithSeparator(highScores[i], stringTable[20])).toString(), 3);
            s = (new StringBuffer()).append(s).append(s1).toString();
        }
        // The text area starts below the title and a second header line plus margins, and fills
        // the rest of the 240-pixel-high screen.
        layoutPages(1024, s, 10, 12 + fontHeight(1024) + (6 + fontHeight(1024)) + 2 + 18 + 1, 300, 240 - (6 + fontHeight(1024)) - (12 + fontHeight(1024) + (6 + fontHeight(1024)) + 2 + 18 + 1) - 1, 0, 0, 0, true);
        moveAnchor(10, 12 + fontHeight(1024) + (6 + fontHeight(1024)) + 2 + 18 + 1);
        setTargetRow(-1, true);
    }

    private static int computeSlideOffset(int i) {
        if (i == 0) {
            return 0;
        }
        int j = 18;
        if (counters[activePlayer] == 12) {
            j = 1;
        }
        // The page index wraps within 0..j; with the count at 12 only pages 0 and 1 exist.
        if (ammoCount < 0) {
            ammoCount = j;
        } else if (ammoCount > j) {
            ammoCount = 0;
        }
        if (slideStartTime == 0) {
            slideMode = i;
            slideBase = 0;
            slideStartTime = animTimer;
        }
        // Offset moves 320 pixels (one screen width) every 200 time units since the slide began.
        int k = 320 * (animTimer - slideStartTime) / 200;
        // A timer that has gone backwards during the incoming half of a slide would give a
        // negative offset, so the slide is cancelled.
        if (animTimer < slideStartTime && (slideMode == 2 || slideMode == 4)) {
            slideMode = 0;
            slideStartTime = 0;
            slideBase = 0;
            k = 0;
        }
        if (animTimer > slideHoldUntil) {
            slideHoldUntil = 0;
        }
        if (slideHoldUntil == 0) {
            if (slideMode == 1) {
                // Mode 1 slides out to the left; once fully off screen the new page is built and
                // mode 2 brings it in from +320.
                if (-k < -320) {
                    scorePage = ammoCount;
                    if (counters[activePlayer] == 12) {
                        showHighScores();
                    } else {
                        buildChoiceText();
                    }
                    slideMode = 2;
                    slideBase = 320;
                    k = 0;
                    slideStartTime = animTimer;
                }
            } else if (slideMode == 2) {
                if (-k < -320) {
                    slideMode = 0;
                    slideStartTime = 0;
                    slideBase = 0;
                    k = 0;
                }
            } else if (slideMode == 3) {
                // Mode 3 mirrors modes 1 and 2 in the other direction, bringing the page in from
                // -320.
                if (k > 320) {
                    scorePage = ammoCount;
                    if (counters[activePlayer] == 12) {
                        showHighScores();
                    } else {
                        buildChoiceText();
                    }
                    slideMode = 4;
                    slideBase = -320;
                    k = 0;
                    slideStartTime = animTimer;
                }
            } else if (slideMode == 4) {
                if (k > 320) {
                    slideMode = 0;
                    slideStartTime = 0;
                    slideBase = 0;
                    k = 0;
                }
            }
        }
        // While a hold is active the page index is committed at once, even though no slide step
        // runs.
        if (slideHoldUntil > 0) {
            scorePage = ammoCount;
        }
        if (slideMode == 1 || slideMode == 2) {
            return slideBase - k;
        }
        return slideBase + k;
    }

    private static void updateControlLabels() {
        if (saveData[36] == 0) {
            charTable[630] = 2;
            charTable[633] = 0;
        } else {
            charTable[630] = 0;
            charTable[633] = 1;
        }
    }

    private static boolean isPastBoundary(int i) {
        if (i + scrollOffset > scrollLimit) {
            return true;
        }
        return false;
    }

    private static void drawHeader(boolean flag, boolean flag1, int i, int j, int k) {
        // Only the size of the slide offset matters: the two header frames move apart by one pixel
        // per nine pixels of slide in either direction.
        k = abs(k);
        int l = k / 9;
        drawFrame(5, 10 - l, i, 20, 0);
        drawFrame(6, 310 + l, i, 24, 0);
    }

    private static int lerp(int i, int j, int k, int l) {
        // Linear blend with k running from 0 to l: k=0 gives i, k=l gives j; l must be nonzero.
        return (i * (l - k) + j * k) / l;
    }

    private static int easedLerp(int i, int j, int k, int l) {
        // Reshapes k before blending: with l=100, k=50 becomes (100-50)/3 = 16 and k=100 becomes
        // (400-100)/3 = 100, so it starts slowly and ends exactly on j.
        return lerp(i, j, ((k * 4 * k) / l - k) / 3, l);
    }

    private static void removeParticle(int i) {
        // Removal is unordered: the last particle is copied into slot i across all nine blocks, so
        // slot order is never stable and i must be below particleCount.
        particleCount--;
        for (int j = 0; j < 9; j++) {
            particleData[i + j * 400] = particleData[particleCount + j * 400];
        }
    }

    private static void removeParticlesOfType(int i) {
        // Block 8 (offset 3200) holds the type, so j + 3200 reads the type of particle j.
        for (int j = 0; j < particleCount; j++) {
            if (particleData[j + 3200] == i) {
                removeParticle(j);
                // the last particle was moved into slot j; check it too
                j--;
            }
        }
    }

    private static void drawParticles() {
        int i = 0;
        for (int j = 0; j < particleCount; j++) {
            switch (particleData[j + 3200]) //type
            {
                default:
                    break;
                case 4:
                    drawFrame(particleData[j + 2400], particleData[j] >> 16, particleData[j + 400] >> 16, 3, 0);
                    break;
                case 6:
                    // Type 6 stays on frame 147 for the second half of its life and advances
                    // through up to four frames during the first half, since the timer counts down
                    // from full life.
                    if (particleData[j + 2800] > particleData[j + 2400] >> 1) {
                        drawFrame(147 + (4 * (particleData[j + 2800] - (particleData[j + 2400] >> 1))) / (particleData[j + 2400] >> 1), particleData[j] >> 16, particleData[j + 400] >> 16, 3, 0);
                        break;
                    }
                    drawFrame(147, particleData[j] >> 16, particleData[j + 400] >> 16, 3, 0);
                    break;
                case 7:
                    // Type 7 runs the reverse: it holds frame 147 while more than half its life
                    // remains, then steps back from 150 as the timer drops.
                    if (particleData[j + 2800] >= particleData[j + 2400] >> 1) {
                        drawFrame(147, particleData[j] >> 16, particleData[j + 400] >> 16, 3, 0);
                    } else {
                        // The divisor is half the life, so a life of 0 or 1 makes it zero and this
                        // division would throw.
                        drawFrame(150 - (4 * particleData[j + 2800]) / (particleData[j + 2400] >> 1), particleData[j] >> 16, particleData[j + 400] >> 16, 3, 0);
                    }
                    break;
                case 8:
                    // Type 8 holds frame 59 for the first half and moves through up to three later
                    // frames over the second half.
                    if (particleData[j + 2800] > particleData[j + 2400] >> 1) {
                        drawFrame(59, particleData[j] >> 16, particleData[j + 400] >> 16, 3, 0);
                        break;
                    }
                    drawFrame(59 + (3 * (particleData[j + 2800] - (particleData[j + 2400] >> 1))) / (particleData[j + 2400] >> 1), particleData[j] >> 16, particleData[j + 400] >> 16, 3, 0);
                    break;
                case 9:
                    i = 0;
                    // Any nonzero vertical velocity (block 3) draws the type 9 frame with
                    // transform 5; a still particle uses transform 0.
                    if (particleData[j + 1200] > 0) {
                        i = 5;
                    }
                    drawFrame(particleData[j + 2400], particleData[j] >> 16, particleData[j + 400] >> 16, 3, i);
                    break;
            }
        }
    }

    private static boolean addParticle(int i, int j, int k, int l, int i1, int j1, int k1, int l1, int i2) {
        // The pool is fixed at 400 slots per block; when full the new particle is dropped and
        // false is returned instead of overwriting one.
        if (particleCount == 400) {
            return false;
        }
        // Positions are stored in 16.16 fixed point, so x=12 is kept as 12<<16 = 786432; drawing
        // shifts right by 16 to get pixels back.
        particleData[particleCount] = i << 16;
        particleData[particleCount + 400] = j << 16;
        particleData[particleCount + 800] = k;
        particleData[particleCount + 1200] = l;
        particleData[particleCount + 1600] = i1;
        particleData[particleCount + 2000] = j1;
        particleData[particleCount + 2400] = k1;
        particleData[particleCount + 2800] = l1;
        particleData[particleCount + 3200] = i2;
        particleCount++;
        return true;
    }

    private static int spawnSparkTrail(int i, int j, int k, int l, int i1) {
        int j1 = 0;
        if (100 * (k - i) != 0) { //100*dx
            // The result is the frame count for the trail to cover the distance at 100 units per
            // step in 16.16: a move of dx=20 gives -((x1-x2)<<16)/(2000) = 20*65536/2000 = 655.
            j1 = -((i << 16) - (k << 16)) / (100 * (k - i)); //100*dx
        } else {
            // A vertical move has dx=0, so the y distance is used instead; if both are zero there
            // is nothing to travel and no particle is added.
            if (100 * (l - j) == 0) { //100*(y2-y1)
                return 0;
            }
            j1 = -((j << 16) - (l << 16)) / (100 * (l - j));//100*(y2-y1)
        }
        // The random value is signed so the sideways drift spans -12000..11999; it is also fed
        // back into vx (shifted by 9) to offset the drift along the path.
        int k1 = nextRandom() % 24000 - 12000;
        // The computed duration is passed as both the lifetime and the timer, so type 6 starts at
        // its full life and counts down.
        addParticle(i, j, (k - i) * 100 - (k1 * j1 >> 9), (l - j) * 100, k1, 0, j1, j1, 6);
        return j1;
    }

    private static int spawnTrail(int i, int j, int k, int l, int i1, int j1) {
        int k1 = 0;
        if (83 * (k - i) != 0) { //83*dx
            k1 = -((i << 16) - (k << 16)) / (83 * (k - i)); // 83*dx
        } else {
            if (83 * (l - j) == 0) {
                return 0;
            }
            k1 = -((j << 16) - (l << 16)) / (83 * (l - j));
        }
        addParticle(i, j, 83 * (k - i), 83 * (l - j), 0, 0, 146, k1, 9);
        return k1;
    }

    private static void spawnBurst(int i, int j, int k, int l, int i1, int j1, int k1) {
        addParticle(i, j, k, l, 0, j1, k1, k1, 7);
    }

    private static void spawnPuff(int i, int j, int k) {
        // Puffs get a random offset of up to about six pixels each way and a fixed param of 1024;
        // the life is passed twice as total and remaining time.
        addParticle(i + nextRandom() % 12 - 6, j + nextRandom() % 12 - 6, 0, 0, 0, 1024, k, k, 8);
    }

    private static void spawnJitteredPuff(int i, int j, int k, int l, int i1) {
        addParticle(i + nextRandom() % 6 - 3, j + nextRandom() % 6 - 3, k, l, 0, 1024, i1, i1, 8);
    }

    private static void spawnSpreadPuff(int i, int j, int k, int l, int i1, int j1, int k1) {
        addParticle(i + nextRandom() % 7 - 3, j + nextRandom() % 7 - 3, k, l, 0, j1, k1, k1, 8);
    }

    private static void startLevelMusic() {
        if (!musicPending) {
            return;
        }
        stopSounds();
        // Levels are grouped in tens and the three music clips rotate by group: levels 1-10 give
        // group 1, 11-20 group 2, 21-30 group 0.
        if (((levelNumber - 1) / 10 % 3 + 1) % 3 == 0) {
            playClip(6, 200, 0);
        } else if (((levelNumber - 1) / 10 % 3 + 1) % 3 == 1) {
            playClip(7, 200, 0);
        } else if (((levelNumber - 1) / 10 % 3 + 1) % 3 == 2) {
            playClip(8, 200, 0);
        }
        musicPending = false;
    }

    private static void initLevel() {
        int j = 0;
        levelComplete = false;
        for (int i = 0; i < 9; i += 3) {
            columnTops[i] = -1;
        }

        hoverIndex = -1;
        targetIndex = -1;
        comboCount = 0;
        matchCount = 0;
        limitY = 240;
        popupIndex = -1;
        columns2 = 0;
        bonusTimer = 0;
        bonusPending = -1;
        shakeTimer = 0;
        resetDialog();
        busy = false;
        fallTimer = 0;
        aimOffset = 0;
        demoMode = false;
        swapTimer = 0;
        hintTimer = 0;
        launching = false;
        updateCooldown(true);
        animMode = 0;
        blinkTimer = 0;
        // Speed grows by 4 per level: level 0 gives 100 + (1<<2) = 104. Shift binds looser than +,
        // so this is (levelNumber+1)<<2.
        baseSpeed = 100 + (levelNumber + 1 << 2);
        previousSeed = randomSeed;
        randomSeed = 0x7fffffff - nextRandom() % 65535;
        currentSpeed = baseSpeed;
        baseY = baseSpeed;
        baseHeight = 135;
        chainCount = 0;
        bonus = 0;
        cleared = 0;
        scoreGain = 0;
        for (int k = 0; k < 8; k++) {
            bottomRowEffects[k] = topRowPieces[k];
            previousBottomRow[k] = bottomRowPieces[k];
        }

        // A saved board is treated as resumable only if a plain colour cell (1..99) remains;
        // otherwise the level restarts fresh.
        if (resumeSaved && !compactMode) {
            loadGame();
            resumeSaved = false;
            for (int l = 0; l < 240; l++) {
                if (boardCells[l] > 0 && boardCells[l] < 100) {
                    resumeSaved = true;
                    break;
                }
            }

            if (resumeSaved) {
                // The level number is incremented at the end of this method, so a resumed level is
                // stepped back first to stay on the same number.
                levelNumber--;
            }
            baseSpeed = 100 + (levelNumber + 1 << 2);
            if (resumeSaved) {
                // Height scales with the saved speed relative to the level speed: saved 104
                // against base 112 gives 104*135/112 = 125.
                baseHeight = baseY * 135 / baseSpeed;
                currentSpeed = baseY;
            } else {
                currentSpeed = baseSpeed;
                baseY = baseSpeed;
                baseHeight = 135;
            }
        }
        if (!compactMode) {
            // Level layouts repeat every 60 levels, and each layout takes 140 bytes: type, colour
            // count, drop interval, then cell and row data.
            int i1 = levelNumber % 60 + 1;
            for (int i = 0; i < 240; i++) {
                if (!resumeSaved) {
                    boardCells[i] = 0;
                }
                cellOffsetY[i] = 0;
                cellFlags[i] = 0;
            }

            for (int j1 = 0; j1 < 8; j1++) {
                availableColors[j1] = j1 + 1;
            }

            levelType = levelData[(i1 - 1) * 140];
            colorCount = levelData[(i1 - 1) * 140 + 1];
            dropInterval = levelData[(i1 - 1) * 140 + 2];

            int k = 1;
            if (!resumeSaved) {
                for (int k1 = 0; k1 < 240; k1++) {
                    // The board is 16 wide in a checkerboard; cells whose row parity equals their
                    // column parity are skipped and never read from the layout.
                    if (((k1 >> 4 & 0x1) == 0 && (k1 & 0x1) == 0) || ((k1 >> 4 & 0x1) == 1 && (k1 & 0x1) == 1)) {
                        continue;
                    }
                    boardCells[k1] = levelData[(i1 - 1) * 140 + 3 + k];
                    if (boardCells[k1] < 0) {
                        // Negative layout bytes are mapped to codes above 1000, keeping them apart
                        // from ordinary colours.
                        boardCells[k1] = 1000 - boardCells[k1];
                    }

                    if (boardCells[k1] < 17 && boardCells[k1] >= 9) {
                        boardCells[k1] -= 9;
                    }
                    if (boardCells[k1] < 25 && boardCells[k1] >= 17) {
                        boardCells[k1] -= 17;
                    }
                    k++;
                }

            }
            // Row piece data follows the 118 board bytes, with the top row at 121 and the bottom
            // row eight bytes later.
            int i2 = 121;
            for (int j2 = 0; j2 < 8; j2++) {
                topRowPieces[j2] = levelData[(i1 - 1) * 140 + 3 + i2];
                bottomRowPieces[j2] = levelData[(i1 - 1) * 140 + 3 + i2 + 8];
                i2++;
            }

            int l2 = 0;
            int k3 = 0;

            // l2 and k3 track a running depth across columns: pieces 2 and 5 step it up, 3 and 6
            // step it down, and nearby cells are marked at that depth.
            for (int l3 = 0; l3 < 8; l3++) {
                if (topRowPieces[l3] == 1 && l2 != 0) {
                    markRow((l3 << 1 << 4) - 16 + (l2 << 1) - 1, -1);
                    markRow((l3 << 1 << 4) + (l2 << 1) - 1, -1);
                }
                if (topRowPieces[l3] == 2) {
                    markRow((l3 << 1 << 4) - 16 + (l2 << 1), -1);
                    markRow((l3 << 1 << 4) + (l2 << 1) + 1, -1);
                    l2++;
                }
                if (topRowPieces[l3] == 3) {
                    l2--;
                    if (l2 != 0) {
                        markRow((l3 << 1 << 4) - 16 + (l2 << 1), -1);
                        markRow((l3 << 1 << 4) + (l2 << 1) - 1, -1);
                    }
                }
                if (bottomRowPieces[l3] == 4 && k3 != 0) {
                    markRow((l3 << 1 << 4) - 16 + (k3 << 1) - 1, 1);
                    markRow((l3 << 1 << 4) + (k3 << 1) - 1, 1);
                }
                if (bottomRowPieces[l3] == 5) {
                    markRow((l3 << 1 << 4) - 16 + (k3 << 1), 1);
                    markRow((l3 << 1 << 4) + (k3 << 1) + 1, 1);
                    k3++;
                }
                if (bottomRowPieces[l3] == 6) {
                    k3--;
                    if (k3 != 0) {
                        markRow((l3 << 1 << 4) - 16 + (k3 << 1), 1);
                        markRow((l3 << 1 << 4) + (k3 << 1) - 1, 1);
                    }
                }
            }

            j = 0;
            int k2 = 0;
            for (int j3 = 0; j3 < 8; j3++) {
                if (topRowPieces[j3] == 1) {
                    // Each piece takes a variant 0..2 (piece 1 or 4) or 0..1, never the same as
                    // the column before; since k2 starts equal to j, a new value is always drawn.
                    while (j == k2) {
                        k2 = nextRandom() % 3;
                    }
                } else {
                    while (j == k2) {
                        k2 = nextRandom() % 2;
                    }
                }
                topRowPieces[j3] += 6 * k2;
                j = k2;
            }

            int i3 = 0;
            k2 = 0;
            for (int i4 = 0; i4 < 8; i4++) {
                if (bottomRowPieces[i4] == 4) {
                    while (i3 == k2) {
                        k2 = nextRandom() % 3;
                    }
                } else {
                    while (i3 == k2) {
                        k2 = nextRandom() % 2;
                    }
                }
                bottomRowPieces[i4] += 6 * k2;
                i3 = k2;
            }

            if (!resumeSaved) {
                // Every other row starts with a 100 cell in column 0, and the fill loop below
                // extends each marker by one cell past the last one found.
                for (int j4 = 16; j4 < 240; j4 += 32) {
                    boardCells[j4] = 100;
                }

                for (int k4 = 16; k4 < 240; k4 += 32) {
                    int k5 = 8;
                    while (k5 >= 0) {
                        if (boardCells[k4 + k5] != 100) {
                            k5--;
                            continue;
                        }
                        if (hasMatchingParity(k4 + k5 + 1)) {
                            boardCells[k4 + k5 + 1] = 100;
                        }
                        break;
                    }
                }

            }

            rebalanceSlots();

            // Levels ending in 4, 5 or 6 in each group of ten are always type 2, and a fresh board
            // gets cell 40 set to 39.
            if (i1 % 10 == 4 || i1 % 10 == 5 || i1 % 10 == 6) {
                if (!resumeSaved) {
                    if (levelType != 2) {
                        boardCells[40] = 39;
                    }
                }
                levelType = 2;
            }

            int l4 = 0;
            int i5 = 0;
            for (int l5 = 0; l5 < 240; l5++) {
                if (boardCells[l5] < 40 || boardCells[l5] > 43) {
                    continue;
                }
                // With four or more colours a random colour is redrawn until it matches none of
                // three neighbours, so no match exists at the start; with fewer colours that could
                // loop forever, so one draw is taken.
                if (colorCount >= 4) {
                    j = 4;
                    while (j > 0) {
                        i5 = availableColors[nextRandom() % colorCount];
                        j = 0;
                        if ((boardCells[l5 - 2] - 1) % 8 == (i5 - 1) % 8) {
                            j++;
                        }
                        if ((boardCells[l5 - 1 - 16] - 1) % 8 == (i5 - 1) % 8) {
                            j++;
                        }
                        if ((boardCells[l5 + 1 - 16] - 1) % 8 == (i5 - 1) % 8) {
                            j++;
                        }
                    }
                } else {
                    i5 = availableColors[nextRandom() % colorCount];
                }
                if (boardCells[l5] == 43) {
                    // Code 43 marks a cell that keeps its random colour but moved up by 24 into a
                    // separate range.
                    i5 += 24;
                }
                boardCells[l5] = i5;
            }

        } else {
            previousSeed = randomSeed;
            randomSeed = 0x7fffffff - nextRandom() % 65535;
            endlessScore = 0;
            bonusCount2 = 0;
            for (int j2 = 0; j2 < 240; j2++) {
                boardCells[j2] = 0;
                cellOffsetY[j2] = 0;
                cellFlags[j2] = 0;
            }

            levelType = 0;
            colorCount = 5;
            dropInterval = 64;
            for (int k1 = 0; k1 < 8; k1++) {
                availableColors[k1] = 0;
            }
            for (int k3 = 0; k3 < colorCount; k3++) {
                availableColors[k3] = k3 + 1;
            }

            int l1 = 0;
            // Endless mode fills only the bottom four rows (cells 176..239), using the same
            // no-match redraw against earlier neighbours.
            for (int l3 = 176; l3 < 240; l3++) {
                if (((l3 >> 4 & 0x1) == 0 && (l3 & 0x1) == 0) || ((l3 >> 4 & 0x1) == 1 && (l3 & 0x1) == 1)) {
                    continue;
                }
                j = 4;
                while (j > 0) {
                    l1 = availableColors[nextRandom() % colorCount];
                    j = 0;
                    if (boardCells[l3 - 2] == l1) {
                        j++;
                    }
                    if (boardCells[l3 - 1 - 16] == l1) {
                        j++;
                    }
                    if (boardCells[l3 + 1 - 16] == l1) {
                        j++;
                    }
                }

                boardCells[l3] = l1;
            }

            for (int i2 = 0; i2 < 8; i2++) {
                topRowPieces[i2] = 1;
                bottomRowPieces[i2] = 4;
            }

            for (int j4 = 16; j4 < 240; j4 += 32) {
                boardCells[j4] = 100;
            }

        }

        if (bottomRowEffects != null) {
            int byte0 = 0;
            int l = 0;
            for (int j1 = 0; j1 < 8; j1++) {
                if (bottomRowEffects[j1] == 2) {
                    byte0++;
                } else if (bottomRowEffects[j1] == 3) {
                    byte0--;
                }
                if (previousBottomRow[j1] == 5) {
                    l++;
                } else if (previousBottomRow[j1] == 6) {
                    l--;
                }
            }

            if (l > byte0) {
                rowShift = l;
            } else {
                rowShift = byte0;
            }
            minShift = 1;
            if (1 > rowShift) {
                rowShift = minShift;
            }

            // Crossing into a new group of ten levels adds 12 to the row shift.
            if ((levelNumber / 10 % 3 + 1) % 3 != ((levelNumber - 1) / 10 % 3 + 1) % 3) {
                rowShift += 12;
            }

            int i2 = 0;
            int i3 = 0;
            for (int k4 = 0; k4 < 8; k4++) {
                if (topRowPieces[k4] == 2) {
                    i2++;
                }
                if (topRowPieces[k4] == 3) {
                    i2--;
                }
                if (bottomRowPieces[k4] == 5) {
                    i3++;
                } else if (bottomRowPieces[k4] == 6) {
                    i3--;
                }
            }

            topShift = i2 << 4;
            bottomShift = -i3 << 4;
            int l4 = frameWidth(109);
            int k5 = topShift + 96 - l4 - l4 / 2;
            int i6 = (bottomShift + 96 + 128) - l4 / 2;
            bonusItemCount = 0;
            // Bonus items are laid in steps of three ints (x<<9, y, frame), with the frame
            // alternating between 109 and 112, until x passes the bottom-row limit.
            for (int j6 = 0; j6 < ((bonusItems.length)); j6 += 3) {
                bonusItems[j6] = k5 << 9;
                bonusItems[j6 + 1] = 218;
                bonusItemCount++;
                if ((j6 & 1) == 0) {
                    bonusItems[j6 + 2] = 109;
                } else {
                    bonusItems[j6 + 2] = 112;
                }
                if (k5 > i6) {
                    break;
                }
                k5 += l4;
            }
        }
        byte l2 = saveData[3];
        // saveData[3] records the highest level reached; it is stored before the increment.
        if (levelNumber > l2) {
            saveData[3] = (byte) levelNumber;
        }
        levelNumber++;
        // With no colours no next pieces can be drawn, and the % would divide by zero, so they are
        // cleared and resume is turned off.
        if (colorCount < 1) {
            nextPieces[3] = 0;
            nextPieces[4] = 0;
            nextPieces[5] = 0;
            resumeSaved = false;
        } else {
            nextPieces[3] = availableColors[nextRandom() % colorCount];
            nextPieces[4] = availableColors[nextRandom() % colorCount];
            nextPieces[5] = availableColors[nextRandom() % colorCount];
        }

        bestScore2 = 0;
        selectedCell = -1;
        turnState = 1;
        settling = false;
        boardDirty = true;
        redrawAll = true;

        // The new level state is saved at once, so a restart resumes here.
        saveGame();
    }

}
