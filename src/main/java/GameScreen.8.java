import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    private static short[][] grid;
    private static boolean initialized = false;
    private static int[] values;
    private static int frameCounter = 0;
    private static int delay = 100;
    private static Font smallFont = Font.getFont(0, 0, 8);
    private static int textOffset;
    private static int keyStateA = -1;
    private static Graphics screenGraphics = null;
    private static int accumMs;
    private static int frameDelta;
    private static int fallSpeed;
    private static int animStep;
    private static int fadeLevel;
    private static int frameIndex;
    private static byte[] saveData;
    private static short[] charTable;
    private static boolean redrawNeeded;
    private static String[] stringTable = new String[147];
    private static int[] tempValues = new int[20];
    private static Graphics graphics;
    private static int[] counters = new int[5];
    private static int pauseTimer;
    private static int coinCount;
    private static int bestScore;
    private static int keyRepeat;
    private static int cooldownTimer;
    private static int panelX;
    private static int panelY;
    private static int panelWidth;
    private static int comboCount;
    private static int animTick;
    private static String[] labels;
    private static short[] cellCodes = new short[210];
    private static int shakeTimer;
    private static int scoreTable;
    private static int[] choiceCounts;
    private static int bonusStep;
    private static int selectedColumn;
    private static int achievementBit;
    private static boolean busy;
    private static int[] columnTops;
    private static int comboCount2;
    private static int flyerStartTime;
    private static int flyerCtrlX1;
    private static int flyerCtrlX2;
    private static int flyerCtrlY1;
    private static int flyerCtrlY2;
    private static int bonusTimer;
    private static int bonusPending;
    private static boolean spawnToggle;
    private static int animFrame2;
    private static int themeDuration;
    private static int colorA;
    private static int colorB;
    private static int themeValueA;
    private static int themeValueB;
    private static int themeStyle;
    private static int[] entities;
    private static int[] floatingScores;
    private static int floatingScoreCount;
    private static int trophyLevel;
    private static String currentText;
    private static int flyerType;
    private static int flyerX;
    private static int flyerY;
    private static int flyerStartX;
    private static int flyerStartY;
    private static int flyerEndX;
    private static int flyerEndY;
    private static int blinkCounter;
    private static boolean eventActive;
    private static int cleared;
    private static int bonus;
    private static int roundBonus;
    private static int roundScore;
    private static int totalScore;
    private static int currentScore;
    private static int pendingScore;
    private static int level;
    private static int[] boardCells;
    private static int[] cellFlags;
    private static boolean[] newAchievements;
    private static int[] slotPieces;
    private static int[] slotOffsets;
    private static int[] activeColors;
    private static int achievementCount;
    private static int activeColorCount;
    private static int multiplier;
    private static int cursor;
    private static int cursorOffset;
    private static int direction;
    private static int gameMode;
    private static int gameState;
    private static boolean demoMode;
    private static boolean compactMode;
    private static int extraRows;
    private static int bestScore2;
    private static int menuSelection;
    private static int flashTimer;
    private static boolean scoringDisabled;
    private static boolean bonusRound;
    private static int scoreTimer;
    private static int[] colorCounts;
    private static int paletteSeed;
    private static int paletteResultA;
    private static int paletteResultB;
    private static int backgroundOffset;
    private static int cameraTarget;
    private static int bonusCount;
    private static int baseHeight;
    private static int scoreX;
    private static int buttonTop;
    private static int flyerOriginX;
    private static int flyerOriginY;
    private static int scoreTargetX;
    private static int scoreTargetY;
    private static int columns2;
    private static boolean confirmed;

    private static void markRow(int row, int side) {
        if (row < 0) {
            return;
        }
      if (side == -1) {
         // Board cells are indexed as row * 16 + column, so (cell & 15) is the column. The loop
         // stops once it reaches column 0, so that column is never written.
         for(int cell = row; (cell & 15) > 0; --cell) {
            boardCells[cell] = 100;
         }
         return;
      }

      if (side == 1) {
         int count = 0;

         // Mirrors the left-side fill. The loop counts the same number of cells, but writes them
         // from column 15 of the same row downward. For row 37 (row 2, column 5) it marks cells
         // 47, 46, 45, 44 and 43.
         for(int cell = row; (cell & 15) > 0; --cell) {
            boardCells[(row / 16 << 4) + 15 - count] = 100;
            ++count;
         }
      }

   }

    private static void applyLevelTheme(int variation) {
        themeStyle = 1;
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
                themeDuration = 1016;
                break;
            case 4:
                colorA = 2555903;
                colorB = 10959;
                themeDuration = 1016;
                break;
            case 5:
                colorA = 16739793;
                colorB = 16385032;
                themeDuration = 1200;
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
                themeStyle = 2;
                themeDuration = 3000;
                break;
            case 7:
                colorA = 16776960;
                colorB = 16580515;
                themeDuration = 300;
                themeStyle = 3;
                break;
        }
        // The palette seed is set from themeDuration before pickPalette runs. For variations that
        // don't assign themeDuration, the value left over from the previous theme is used.
        paletteSeed = themeDuration;
        pickPalette();
        themeValueA = paletteResultA;
        themeValueB = paletteResultB;
        animFrame2 = 0;
    }

    private static void updateCooldown(final boolean skip) {
        eventActive = false;
        bonusCount = 0;
        blinkCounter = 0;
        if (!skip) {
         // bestScore2 drops by 4 on each call and is clamped at zero.
         if ((bestScore2 -= 4) < 0) {
            bestScore2 = 0;
         }
            if (multiplier == choiceCounts[6]) {
               // A multiplier equal to the seventh entry of choiceCounts unlocks achievement 28;
               // if it instead equals the eighth, achievement 29 unlocks. The check happens only
               // when skip is false.
               unlockAchievement(28, multiplier);
            } else if (multiplier == choiceCounts[7]) {
               unlockAchievement(29, multiplier);
            }
        }
    }

    private static void drawItems() {
        if (!scoringDisabled) {
            graphics.setColor(0xffffff);
         textOffset = 0;

            for(int i = 0; i < floatingScoreCount; ++i) {
               // Floating scores are stored in fixed blocks of 20: x values at 20+i, y values at
               // 40+i and amounts at 60+i. The positions are 16.16 fixed point, and the background
               // scroll offset is 22.10 fixed point.
               drawStyledText(3, formatWithSeparator(floatingScores[i + 60], stringTable[20]), floatingScores[i + 20] >> 16, (floatingScores[i + 40] >> 16) + (backgroundOffset >> 10), Graphics.TOP | Graphics.HCENTER);
            }
        }

   }

   private static void spawnEntities(final boolean initial) {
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
        int unusedCount = 0;
      int offset = 0;
        // Entities take three ints per slot: type, x, and y in 18.14 fixed point. There are six
        // slots in total.
        for (int slot = 0; slot < 18; slot += 3) {
         if (entities[slot] == 0 || initial) {
            int bit = 0;
               if ((nextRandom() & 1) == 0) {
                  bit = 1;
               }

               switch (variant) {
                  case 0:
                     entities[slot] = bit + 151;
                     break;
                  case 1:
                     entities[slot] = bit + 163;
                     break;
                  case 2:
                     entities[slot] = bit + 175;
                     break;
               }

            if (initial) {
               int height = frameHeight(entities[slot]);
               // On the initial fill, entities are stacked down the screen. Each one starts within
               // half its own height after the previous one, so they never overlap completely.
               int pos = offset + nextRandom() % (height >> 1);
               entities[slot + 1] = nextRandom() % 128 + 96;
               entities[slot + 2] = pos << 14;
               offset = pos + (height >> 1);
            } else {
               entities[slot + 1] = nextRandom() % 128 + 96;
               // New entities start at y = 240 in 18.14 fixed point (240 << 14), which is the
               // bottom edge of the screen.
               entities[slot + 2] = 3932160;

                  // drop the new entity if an equal one is already close by
                  for(int other = 0; other < 18; other += 3) {
                     // Only entities of the same type near the spawn row are checked. An overlap
                     // within one frame width horizontally cancels the new spawn.
                     if (other != slot && entities[other] != 0 && entities[other] == entities[slot] && entities[other + 2] > 240 - 2 * frameHeight(entities[slot]) << 14 && entities[other + 1] > entities[slot + 1] - frameWidth(entities[slot]) && entities[other + 1] < entities[slot + 1] + frameWidth(entities[slot])) {
                        entities[slot] = 0;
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
            bonus *= multiplier;
            int x = scoreX + (measureText(1024, "" + bonus) >> 1);
                for (int i = 0; i < 12; ++i) {
                    spawnBurst(x, buttonTop + (fontHeight(1024) >> 1), (nextRandom() % 7 - 3) << 11, (nextRandom() % 7 - 4) << 11, 0, 512, 600 + nextRandom() % 300);
                }
                for (int i = 0; i < 16; ++i) {
                    spawnJitteredPuff(x, buttonTop + (fontHeight(1024) >> 1), (nextRandom() % 5 - 2) << 9, (nextRandom() % 5 - 3) << 11, 700 + nextRandom() % 100);
                }
                setState(21);
            } else if (gameState == 22) {
                pendingScore += bonus;
                collectScore(true);
            } else if (gameState == 25) {
                // When no combos are left, the method returns with flyerType already -1, and
                // gameState stays 25.
                if (comboCount2 == 0) {
                    return;
                }
                gameState = 0;
                --comboCount2;
            slotPieces[selectedColumn + 3] = columnTops[selectedColumn * 3];
                columnTops[selectedColumn * 3] = 0;
                if (comboCount2 < 1) {
                    busy = false;
                }
                gameState = 0;
            // Each achievement bit is recorded only once. Adding the mask sets the bit only
            // because the check above has confirmed it was clear.
            final int mask = 1 << achievementBit + 1;
                if ((saveData[11] & mask) != mask) {
                    saveData[11] += (byte)mask;
                    setState(28);
                }
            }
        }
    }

    private static void startBonus() {
        gameState = 22;
        flyerType = -1;
        flashTimer = 0;
        // The round bonus is paid out at once through collectScore(true), and then all round
        // counters are reset.
        pendingScore += roundBonus;
        bonus = roundBonus;
        collectScore(true);
        roundBonus = 0;
        pendingScore = 0;
        bonusStep = 0;
        baseHeight = 0;
        cleared = 0;
    }

    private static void setState(final int scene) {
        gameState = scene;
        switch (scene) {
            case 1:
                cameraTarget = 0;
                return;
            case 2:
                // Reapplies the theme only when the previous level and this level fall in
                // different ten-level blocks.
                if (((level - 1) / 10 % 3 + 1) % 3 != (level / 10 % 3 + 1) % 3) {
                    applyLevelTheme(6);
                }
                // The view starts one screen above and scrolls down to this target. The 26 px per
                // extra row matches the scroll limits in spawnEntities.
                cameraTarget = (backgroundOffset -= 240 * frameDelta) >> 10;
                cameraTarget += 240 + 26 * (extraRows + 1) - 6;
                initLevel();
                return;
            case 3:
                {
                    playClip(10, 1, 1);
                    if (compactMode) {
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
                        setMessage(stringTable[145]);
                        openDialog(text);
                        return;
                    }
                    // The level is shown as stage (level - 1) / 10 + 1 and step (level - 1) % 10 +
                    // 1. Level 23 appears as step 3 of stage 3.
                    setMessage(replacePlaceholder(replacePlaceholder(stringTable[114], "" + ((level - 1) % 10 + 1), 1), "" + ((level - 1) / 10 + 1), 2));
                    openDialog(replacePlaceholder(stringTable[135 + gameMode - 1], "" + level, 2));
                    return;
                }
            case 4:
            case 5:
            case 6:
                {
                    boolean unlocked;
                    // saveData[4..6] record whether each mode's intro has been shown. The dialog
                    // appears once, and later calls go straight to transition.
                    if (saveData[scene] == 1) {
                        unlocked = true;
                    } else {
                        saveData[scene] = 1;
                        unlocked = false;
                    }
                    if (unlocked) {
                        transition(scene);
                        return;
                    }
                    setMessage(stringTable[138]);
                    openDialog(stringTable[139 + (scene - 4)]);
                    return;
                }
            case 10:
                setMessage(stringTable[113]);
                openDialog(stringTable[135 + gameMode - 1]);
                return;
            case 11:
                {
                    collectScore(true);
                    final int score = roundScore;
                    int table = 0;
                    if (!compactMode) {
                        table = 1;
                    }
                    if (findThresholdIndex(table, score) != -1) {
                        scoreTable = table;
                        addScore(table, replaceAndClip(stringTable[54], "", 99, 8), score, 0, 0, null);
                    }
                    if (!demoMode) {
                        roundScore = 0;
                        initLevel();
                        gameState = 0;
                        playPendingSound();
                        return;
                    }
                    if (!compactMode) {
                        clearSaveFlag();
                    }
                    setupScreen();
                    return;
                }
            case 12:
                playClip(9, 1, 1);
                if (compactMode) {
                    demoMode = true;
                    openDialog(stringTable[132]);
                    applyLevelTheme(5);
                    return;
                }
                demoMode = false;
                openDialog(stringTable[131]);
                return;
            case 13:
                if (!compactMode) {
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
                                setMessage(stringTable[145]);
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
                demoMode = true;
                resetBoard(false);
                return;
            case 18:
                return;
            case 19:
                flashTimer = 0;
                menuSelection = 0;
                return;
            case 20:
                initPath(flyerOriginX, flyerOriginY, scoreX + (measureText(1024, "" + bonus) >> 1), buttonTop + 31, 48 + (multiplier - 1));
                if (level == 60) {
                    columns2 = 2;
                }
                return;
            case 21:
                flashTimer = 512;
                return;
            case 22:
                {
                    final int startX = scoreX;
                    final int startY = buttonTop;
                    final int endX = scoreTargetX - measureText(1024, "" + bonus);
                    final int endY = scoreTargetY - fontHeight(1024) / 2;
                    final String text = formatWithSeparator(bonus, stringTable[20]);
                    currentText = text;
                    initPath(startX, startY, endX, endY, 0);
                    return;
                }
            case 23:
                collectScore(true);
                // The bonus is scaled to 25 points per unit times the current multiplier before it
                // is paid out.
                roundBonus = roundBonus * 25 * multiplier;
                if (level % 10 == 0) {
                    pauseAllSounds();
                    bonusRound = true;
                    playClip(12, 1, 1);
                    setMessage(stringTable[130]);
                } else {
                    playClip(11, 1, 1);
                    setMessage(stringTable[128]);
                }
                openDialog("");
                confirmed = true;
                if (level == 60) {
                    columns2 = 1;
                    applyLevelTheme(4);
                }
                return;
            case 26:
                nextRandom();
                bonusTimer = 0;
                bonusPending = 0;
                return;
            case 28:
                {
                    final String text;
                    if (saveData[11] == 1 << achievementBit + 1) {
                        text = replacePlaceholder(stringTable[117], stringTable[118 + achievementBit], 1);
                    } else {
                        text = stringTable[118 + achievementBit];
                    }
                    setMessage(stringTable[138]);
                    openDialog(text);
                    return;
                }
            default:
                return;
        }
    }

    private static void transition(int op) {
        if (op == 0) {
            return;
        }
        switch (op) {
            case 3:
                gameState = 0;
                playPendingSound();
                break;
            case 14:
                // Game modes 1 to 3 map to intro scenes 4 to 6.
                setState(gameState = gameMode + 4 - 1);
                break;
            case 2:
                backgroundOffset = 0;
                cameraTarget = 0;
                removeParticlesOfType(1);
                removeParticlesOfType(0);

                // The first level of each ten-level block shows the stage banner (scene 14 then 3)
                // before the mode intro.
                if ((level - 1) % 10 + 1 == 1) {
                    setState(14);
                    break;
                }
                setState(gameState = gameMode + 4 - 1);
                break;
            case 1:
                setState(2);
                break;
            case 21:
                flashTimer = 0;
                setState(22);
                break;
            case 24:
                setState(18);
                break;
            case 26:
                setState(13);
                break;
            case 13:
                if (gameMode == 1) {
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
        if (!isBlocked(cursor - 1)) {
            cursor--;
            // cursorOffset moves 32000 per column step in the opposite direction to the cursor,
            // which lets the display slide into place.
            cursorOffset += 32000;
        }
    }

    private static void moveRight() {
        if (!isBlocked(cursor + 1)) {
            cursor++;
            cursorOffset -= 32000;
        }
    }

    private static void swapLanes() {
        final int temp = slotPieces[1];
        slotPieces[1] = slotPieces[2];
        slotPieces[2] = temp;
        slotOffsets[1] = 300;
        slotOffsets[2] = -300;
    }

    private static void reversePlayerDirection() {
        // The direction flips and the cursor moves one row of 16 cells. If the new cell is
        // blocked, the second flip restores both the direction and the row.
        if ((direction = -direction) == -1) {
            cursor += 16;
        } else {
            cursor -= 16;
        }
        if (!isBlocked(cursor)) {
            final int temp = slotPieces[0];
            if (direction == -1) {
                slotPieces[0] = slotPieces[2];
                slotPieces[2] = temp;
                slotOffsets[0] = 150;
                slotOffsets[4] = 150;
                slotOffsets[2] = -150;
            } else {
                slotPieces[0] = slotPieces[1];
                slotPieces[1] = temp;
                slotOffsets[0] = -150;
                slotOffsets[5] = -150;
                slotOffsets[1] = 150;
            }
        } else if ((direction = -direction) == -1) {
            cursor += 16;
        } else {
            cursor -= 16;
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
                // Achievements above 21 require value to reach the threshold in choiceCounts[id -
                // 22]. Achievement 34 always unlocks.
                if (choiceCounts[id - 22] > value) {
                    unlock = false;
                }
            }
            if (unlock || id == 34) {
                newAchievements[id - 16] = true;
                saveData[id] = 1;
                loadOptions();
                ++achievementCount;
                return true;
            }
        }
        return false;
    }

    private static void collectScore(boolean skip) {
        if (scoringDisabled) {
            pendingScore = 0;
        }
        if (pendingScore > 0) {
            scoreTimer -= frameDelta;
         int step;
         // The pending score drains over about five times its size in milliseconds. When skip is
         // set, or the timer overshoots, everything left is paid out at once.
         if ((step = (pendingScore * 5 - scoreTimer) / 5) > pendingScore || pendingScore * 5 < scoreTimer || skip) {
            step = pendingScore;
               scoreTimer = 0;
            }

            pendingScore -= step;
            roundScore += step;
            currentScore += step;
            totalScore += step;
        }
    }

    private static boolean rebalanceSlots() {
        int n = 0;
        for (int i = 0; i < 8; ++i) {
            colorCounts[i] = 0;
        }
        for (int j = 0; j < 240; ++j) {
            // Cell values 1..32 and values above 1000 both hold colors. Color = (value - 1) % 8,
            // with the 1000 offset removed first.
            if (boardCells[j] > 0 && boardCells[j] < 33) {
                final int color = (boardCells[j] - 1) % 8;
                ++colorCounts[color];
            } else if (boardCells[j] > 1000) {
                final int color = (boardCells[j] - 1 - 1000) % 8;
                ++colorCounts[color];
            }
        }
        activeColorCount = 8;
        // activeColors is packed with zero as the terminator, so its length is the index of the
        // first zero.
        for (int k = 0; k < 8; ++k) {
            if (activeColors[k] == 0) {
                activeColorCount = k;
                break;
            }
        }
        // remove colors that no longer appear on the board
        for (int l = 0; l < 8; ++l) {
            for (int n5 = 0; n5 < 8; ++n5) {
                if (activeColors[n5] == l + 1) {
                    if (colorCounts[l] == 0) {
                        --activeColorCount;
                        final int removed = activeColors[n5];
                        // The removed color is swapped with the last active entry to keep the list
                        // packed. Decrementing l checks the moved entry again in the next pass.
                        activeColors[n5] = activeColors[activeColorCount];
                        activeColors[activeColorCount] = 0;
                        if (activeColorCount <= 0) {
                            break;
                        }
                        for (int n7 = 3; n7 < 6; ++n7) {
                            // Queued slot pieces in the removed color are cleared so they get
                            // refilled with a color still on the board.
                            if (slotPieces[n7] < 33 && (slotPieces[n7] - 1) % 8 == removed - 1) {
                                slotPieces[n7] = 0;
                            }
                        }
                        --l;
                        n5 = 8;
                    }
                }
            }
        }
        if (activeColorCount > 0) {
            for (int n8 = 3; n8 < 6; ++n8) {
                if (slotPieces[n8] == 0) {
                    slotPieces[n8] = activeColors[nextRandom() % activeColorCount];
                }
            }
        } else {
            for (int n9 = 3; n9 < 6; ++n9) {
                slotPieces[n9] = 0;
            }
        }
        // With two or fewer colors left, cells in 25..32 are negated and flagged -400.
        if (activeColorCount <= 2) {
            for (int n10 = 0; n10 < 240; ++n10) {
                if (boardCells[n10] >= 25 && boardCells[n10] < 33) {
                    boardCells[n10] = -boardCells[n10];
                    cellFlags[n10] = -400;
               n = 1;
                }
            }
        }
        return n != 0;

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
                    if (hasMatchingParity(i + j)) {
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
        if (cell + 16 + 1 >= 240 || boardCells[cell] != 0 || boardCells[cell + 1] != 0 || boardCells[cell - 1] != 0 || boardCells[cell + direction * 15] != 0 || boardCells[cell + direction * 17] != 0 || boardCells[cell + (direction << 4)] != 0 || boardCells[cell + direction * 14] != 0 || (cell + direction * 18 < 240 && boardCells[cell + direction * 18] != 0)) {
            blocked = true;
        }
        // After the test, column 0 of odd rows is restored to the marker value 100.
        for (int i = 16; i < 240; i += 32) {
            boardCells[i] = 100;
        }
        for (int i = 16; i < 240; i += 32) {
            for (int j = 8; j >= 0; --j) {
                if (boardCells[i + j] == 100) {
                    if (hasMatchingParity(i + j + 1)) {
                        boardCells[i + j + 1] = 100;
                        break;
                    }
                    break;
                }
            }
        }
        return blocked;
    }
}
