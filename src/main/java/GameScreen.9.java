import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    private static short[][] grid;
    private static int currentValue = 0;
    private static int maxValue = 100;
    private static Font smallFont = Font.getFont(0, 0, 8);
    private static int textOffset;
    private static int selectedIndex = -1;
    private static Graphics bufferGraphics = null;
    private static int animTimer;
    private static int accumMs;
    private static byte[] resourceBytes;
    private static short[] cellTypes;
    private static boolean enabledFlag;
    private static String[] stringTable = new String[147];
    private static Graphics graphics;
    private static int[] counters = new int[5];
    private static int startTime;
    private static int pauseTime;
    private static int frameDelay;
    private static int cursorX;
    private static int cursorY;
    private static int viewX;
    private static int viewY;
    private static int itemCount;
    private static String bannerText;
    private static short[] cellData;
    private static int[] entities;
    private static int blinkCounter;
    private static boolean gridAligned;
    private static int cleared;
    private static int score;
    private static int level;
    private static int boardCells[];
    private static int cellFlags[];
    private static int cellOffsetY[];
    private static int[] pieceTypes;
    private static int[] pieceOffsets;
    private static int meterLevel;
    private static int pieceCell;
    private static int pieceFallOffset;
    private static int pieceShiftOffset;
    private static int pieceDirection;
    private static int gameState;
    private static boolean demoMode;
    private static boolean compactMode;
    private static int elapsedMs;
    private static int[] leftWallTiles;
    private static int[] rightWallTiles;
    private static int[] nextRightWallTiles;
    private static int[] nextLeftWallTiles;
    private static int extraRows;
    private static int lives;
    private static boolean scoreBlinking;
    private static byte stateBytes[];
    private static int pulseStartMs;
    private static boolean boardChanged;
    private static int blinkTimer;
    private static byte animMode;
    private static byte[] blinkData;
    private static byte wildcardColor;
    private static int primaryColor;
    private static int secondaryColor;
    private static int colorStep;
    private static int boardX;
    private static int boardY;
    private static int backgroundOffset;
    private static int boardYOffset;
    private static int bonusLights;
    private static int height;
    private static int meterIconX;
    private static int meterIconY;
    private static int scoreX;
    private static int scoreY;
    private static int wallPattern;
    private static int wallPatternDefault;
    private static int wallPatternAlt;
    private static boolean altTileAnim;
    private static int transitionX;
    private static int transitionY;
    private static int transitionTimer;
    private static boolean pieceHidden;

    // Counts the cells linked to index that share its colour; visited cells are marked by negating them.
    private static int countConnected(int index, int type) {
        int cells = 1;
        // Negating the cell marks it visited, so later neighbour checks (which require p_ > 0 for
        // colours) skip it; callers must restore the signs after counting.
        boardCells[index] = -boardCells[index];
        // Only the colour part of type (0..7) is compared; a neighbour joins when its value mod 8
        // equals this and lies in 1..32, or when it is any of 33..36, which join every colour.
        type = (type % 8);
        // Reaching a 36 cell records the colour of the group it joined; a colour of 0 is stored as
        // 8 so that wildcardColor is never zero once set.
        if (absValue(boardCells[index]) == 36) {
            wildcardColor = (byte) type;
            if (wildcardColor == 0) {
                wildcardColor = 8;
            }
        }
        // Cells are indexed row * 16 + column; same-row neighbours lie two columns apart, so this
        // check keeps index - 2 inside the row.
        if ((index & 0xf) > 1) {
            int p_ = boardCells[index - 2];
            if ((p_ % 8 == type && p_ > 0 && p_ < 33) || (p_ >= 33 && p_ < 37)) {
                cells += countConnected(index - 2, type);
            }
        }
        if ((index & 0xf) < 14) {
            int p_ = boardCells[index + 2];
            if ((p_ % 8 == type && p_ > 0 && p_ < 33) || (p_ >= 33 && p_ < 37)) {
                cells += countConnected(index + 2, type);
            }
        }
        // The diagonal neighbours sit one column over and one row up or down, which gives the
        // hexagonal-style layout: up-left is index - 17, up-right is index - 15.
        if ((index & 0xf) > 0 && index > 17) {
            int p_ = boardCells[index - 1 - 16];
            if ((p_ % 8 == type && p_ > 0 && p_ < 33) || (p_ >= 33 && p_ < 37)) {
                cells += countConnected(index - 1 - 16, type);
            }
        }
        if ((index & 0xf) < 15 && index > 15) {
            int p_ = boardCells[index + 1 - 16];
            if ((p_ % 8 == type && p_ > 0 && p_ < 33) || (p_ >= 33 && p_ < 37)) {
                cells += countConnected(index + 1 - 16, type);
            }
        }
        // The bound keeps index + 15 below 240, the size of the 15-row board; index 224 is the
        // first cell of the last row.
        if ((index & 0xf) > 0 && index < (224 + 1)) {
            int p_ = boardCells[index - 1 + 16];
            if ((p_ % 8 == type && p_ > 0 && p_ < 33) || (p_ >= 33 && p_ < 37)) {
                cells += countConnected(index - 1 + 16, type);
            }
        }
        // index + 17 must stay below 240, so index must be under 223.
        if ((index & 0xf) < 15 && index < (224 - 1)) {
            int p_ = boardCells[index + 1 + 16];
            if ((p_ % 8 == type && p_ > 0 && p_ < 33) || (p_ >= 33 && p_ < 37)) {
                cells += countConnected(index + 1 + 16, type);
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
        boolean left = true;
        if ((newIndex & 0xf) > 0 && boardCells[newIndex - 1] != 0) {
            left = false;
        }
        if ((newIndex & 0xf) < 15 && boardCells[newIndex + 1] != 0) {
            left = false;
        }
        boardCells[index] = piece;
        return left;
    }

    /**
     * Moves the cell and carries its animation offsets with it: a downward step adds 150 to the
     * vertical offset, and a sideways step adds ±112 to the horizontal one, so the tile starts
     * from its old screen spot and eases into the new one.
     */
    private static void moveCell(int index, int direction) {
        int newIndex = 0;
        int newDamp = 0;
        int newVel = 0;
        // The flag is raised before the switch, so it is set even when an unknown direction
        // returns early.
        boardChanged = true;
        switch (direction) {
            case 0:
                newIndex = index + 16;
                newDamp = 1;
                break;
            case 2:
                newIndex = index + 1 + 16;
                newDamp = 1;
                newVel = -1;
                break;
            case 1:
                newIndex = index + 1;
                newVel = -1;
                break;
            case -2:
                newIndex = index - 1 + 16;
                newDamp = 1;
                newVel = 1;
                break;
            case -1:
                newIndex = index - 1;
                newVel = 1;
                break;
            default:
                return;
        }
        boardCells[newIndex] = boardCells[index];
        cellFlags[newIndex] = cellFlags[index] + newDamp * 150;
        cellOffsetY[newIndex] = cellOffsetY[index] + newVel * 112;
        boardCells[index] = 0;
        cellFlags[index] = 0;
        cellOffsetY[index] = 0;
    }

    /**
     * Returns true when row parity and column parity differ, e.g. index 17 (row 1, column 1) gives
     * false and index 16 (row 1, column 0) gives true.
     */
    private static boolean hasMatchingParity(int i) {
        if (((i >> 4) & 1) == 0 && (i & 1) == 0 || ((i >> 4) & 1) == 1 && (i & 1) == 1) {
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

    private static void drawPieces() {
        // Entities are stored as triples; even-tagged entries are drawn first so that odd-tagged
        // ones always appear on top of them.
        for (int i = 0; i < 18; i += 3) {
            if ((entities[i] & 1) == 0 && entities[i] != 0) {
                // The third value of each triple is stored with 14 fractional bits and is shifted
                // back to pixels here.
                drawFrame(entities[i], entities[i + 1], entities[i + 2] >> 14, 17, 0);
            }
        }
        for (int i = 0; i < 18; i += 3) {
            if ((entities[i] & 1) == 1) {
                drawFrame(entities[i], entities[i + 1], entities[i + 2] >> 14, 17, 0);
            }
        }
    }

    private static boolean isAlertPhase() {
        if (isBlinking() && scoreBlinking) {
            return true;
        }
        return false;
    }

    private static void drawBorder() {
        if (0xF == gameState) {
            return;
        }
        // Once the meter height reaches 135 pixels the top cap switches to the pulsing variant.
        if (0 + height >= 135) {
            if (isPulsing()) {
                drawFrame(130 - 90, 144, 9, 24, 0);
            } else {
                drawFrame(129 - 90, 144, 9, 24, 0);
            }
        } else if (isAlertPhase()) {
            drawFrame(131 - 90, 144, 9, 24, 0);
        } else {
            drawFrame(128 - 90, 144, 9, 24, 0);
        }
        for (int i = 0; i < 15; i++) {
            if (isAlertPhase()) {
                drawFrame(135 - 90, 0 + i * 9, 9, 20, 0);
            } else {
                drawFrame(132 - 90, 0 + i * 9, 9, 20, 0);
            }
        }
        if (isAlertPhase()) {
            drawFrame(135 - 90, 135, 9, 24, 0);
        } else {
            drawFrame(132 - 90, 135, 9, 24, 0);
        }
        // One 9-pixel segment is drawn for each full 9 pixels of height, then a cap at the exact
        // height.
        for (int i = 0; i < height / 9; i++) {
            if (isPulsing()) {
                drawFrame(134 - 90, 0 + i * 9, 9, 20, 0);
            } else {
                drawFrame(133 - 90, 0 + i * 9, 9, 20, 0);
            }
        }
        if (isPulsing()) {
            drawFrame(134 - 90, 0 + height, 9, 24, 0);
        } else {
            drawFrame(133 - 90, 0 + height, 9, 24, 0);
        }
    }

    private static int bonusItems[];
    private static int bonusItemCount;

    private static void drawBonusItems() {
        // Uses the same 10-level, three-way cycle as pickPalette, so bonus art matches the
        // palette.
        int offset = (((level - 1) / 10) % 3 + 1) % 3;
        int y = 0;
        if (0x2 == gameState) {
            // During state 2 the items are shifted by one full background pass (240 + 26 *
            // (extraRows + 1) - 6 pixels) so they scroll in with the incoming screen.
            y = 240 + 26 * (extraRows + 1) - 6;
        }
        for (int i = 0; i < bonusItemCount * 3; i += 3) {
            drawFrame(bonusItems[i + 2] + offset, bonusItems[i] >> 9, bonusItems[i + 1] + y, 20, 0);
        }
    }

    private static boolean isPulsing() {
        // Pulsing starts only after pulseStartMs, and pulseStartMs of 0 means no pulse; it then
        // toggles every 100 ms.
        if (cleared > 0 && accumMs >= pulseStartMs && pulseStartMs != 0) {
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
     * blinkTimer takes priority over blinkCounter; the counter blinks on the low byte, lit for
     * values 129..255.
     */
    private static boolean isBlinking() {
        if (blinkTimer > 0) {
            if (blinkTimer % 200 > 100) {
                return true;
            } else {
                return false;
            }
        } else if (blinkCounter > 0) {
            if ((blinkCounter & 0xFF) > 128) {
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
        if (compactMode) {
            drawFrame(151 - 91, 144, 52, 40, 0);
        } else {
            drawFrame(151 - 105, 144, 52, 40, 0);
        }
        drawFrame(151 - 91, 176, 52, 36, 4);
        int startY = 135;
        if (!compactMode) {
            startY = 136;
        }

        int i;
        for (i = 0; i < 16; i++) {
            if (compactMode) {
                drawFrame(150 - 89, startY - i * 9, 52, 40, 0);
            } else {
                drawFrame(151 - 104, startY - i * 9, 52, 40, 0);
            }
            drawFrame(150 - 89, 185 + i * 9, 52, 36, 0);
        }

        scoreX = startY;
        scoreY = 37;
        int x;
        int y;
        graphics.setColor(0xFFFFFF);
        textOffset = 0;
        if (!(isBlinking() && scoreBlinking)) {
            drawStyledText(3, formatNumber(score, stringTable[20]), scoreX, scoreY - fontHeight(3) / 2,
                    Graphics.TOP | Graphics.RIGHT);
        }
        int shownLives = lives;
        // At most four life icons are shown.
        if (shownLives >= 4) {
            shownLives = 4;
        }
        for (i = 0; i < 4; i++) {
            // Meter level 8 shows all four slots as lit, whatever the lives or bonus lights are.
            if (0x8 == meterLevel) {
                drawFrame(150 - 87, 185 + i * 10 + i, scoreY, 6, 0);
                continue;
            } else if (bonusLights > 0) {
                if (bonusLights > i) {
                    if (blinkCounter > 0 && isBlinking()) {
                        drawFrame(150 - 86, 185 + i * 10 + i - 1, scoreY, 6, 0);
                    } else {
                        drawFrame(150 - 87, 185 + i * 10 + i, scoreY, 6, 0);
                    }
                } else {
                    drawFrame(150 - 88, 185 + i * 10 + i, scoreY, 6, 0);
                }
                continue;
            } else if (shownLives > i) {
                if (isBlinking() && blinkTimer > 0 && (i == shownLives - 1 || shownLives == 4)) {
                    drawFrame(150 - 86, 185 + i * 10 + i - 1, scoreY, 6, 0);
                } else {
                    drawFrame(150 - 87, 185 + i * 10 + i, scoreY, 6, 0);
                }
                continue;
            } else {
                drawFrame(150 - 88, 185 + i * 10 + i, scoreY, 6, 0);
            }
        }
        // After the loop i is 4, so the meter icon sits just right of the fourth slot.
        x = 185 + i * 10 + i;
        y = (scoreY + 6);
        drawFrame(150 - 94, x, y, 36, 0);
        meterIconX = (x - 3 + 14);
        meterIconY = (scoreY + fontHeight(3) / 2);
        // While a transition runs, the old meter icon and the new one are drawn at their moving
        // positions.
        if (transitionTimer > -1) {
            drawFrame(48 + meterLevel - 2, transitionX, meterIconY, 36, 0);
            drawFrame(48 + meterLevel - 1, meterIconX, transitionY, 36, 0);
        } else {
            drawFrame(48 + meterLevel - 1, meterIconX, meterIconY, 36, 0);
        }
        if (compactMode) {
            graphics.setColor(0xFFFFFF);
            textOffset = 0;
            // The time is shown as minutes and zero-padded seconds, e.g. 125000 ms becomes 2 and
            // "05".
            int seconds = (elapsedMs / 1000) % 60;
            String time = formatWithSeparator(
                formatWithSeparator(stringTable[144], "" + (elapsedMs / 1000) / 60, 1),
                seconds < 10 ? ("0" + seconds) : ("" + seconds), 2);
            fontHeight(3);
            drawStyledText(3, time, 1, 239, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    private static void drawSideIcons() {
        int x = 152;
        int y = 20;
        for (int i = 0; i < 3; i++) {
            if (pieceTypes[i + 3] != 0) {
                if (i == 1) {
                    x -= 8;
                    y += 13;
                } else if (i == 2) {
                    x += 16;
                }
                drawTile(pieceTypes[i + 3], x, y);
            }
        }
    }

    private static void drawScrollingTile(int t, int x, int y) {
        int offset = (((level - 1) / 10) % 3 + 1) % 3;
        // During state 2, rows above the seam of the incoming pass keep the previous level's art,
        // so the palette changes only where the new screen begins.
        if (offset != ((((level - 2) / 10) % 3 + 1) % 3) && 0x2 == gameState
                && y <= (backgroundOffset >> 10) + (240 + 26 * (extraRows + 1) - 6)) {
            offset = (((level - 2) / 10) % 3 + 1) % 3;
        }
        offset = offset * 12;
        int width = 16;
        int anchor = 20;
        int transform = 0;
        int neon = 0;
        // Types 7-12 and 13-18 fold back to 1-6, with neon choosing the frame variant 1 or 2.
        if (t > 12) {
            t = (t - 1) % 6 + 1;
            neon = 2;
        } else if (t > 6) {
            t = (t - 1) % 6 + 1;
            neon = 1;
        }
        // Types 4-6 are mirrored copies of 1-3: the frame is flipped and repeats step the other
        // way.
        if (t > 3) {
            t -= 3;
            width = -16;
            anchor = 24;
            transform = 4;
        }
        switch (t) {
            case 1:
                drawFrame(153 + offset + neon, x, y, anchor, transform);
                break;
            case 3:
                drawFrame(161 + offset + neon, x, y, anchor, transform);
                break;
            case 2:
                drawFrame(159 + offset + neon, x, y, anchor, transform);
                break;
            default:
                return;
        }
        // Repeat the segment outward until it leaves the screen; the pattern bits pick each variant.
        int tileX = x;
        while (true) {
            tileX -= width;
            // Repeats continue until the tile leaves the 320-pixel-wide screen on either side.
            if (tileX >= -width && tileX <= 320 - width) {
                // One bit is consumed per repeat; when the pattern runs out it is reloaded, so the
                // variants repeat with a period set by the pattern.
                int addOffset = wallPattern % 3;
                wallPattern >>= 1;
                if (wallPattern == 0) {
                    if (0x2 == gameState && altTileAnim) {
                        wallPattern = wallPatternAlt;
                    } else {
                        wallPattern = wallPatternDefault;
                    }
                }
                drawFrame(156 + offset + addOffset, tileX, y, anchor, transform);
            } else {
                return;
            }
        }
    }

    private static void drawBackground() {
        int row = 0;
        wallPattern = wallPatternDefault;
        int passes = 1;
        // State 2 and the full-screen demo draw two stacked passes: the incoming board above the
        // current one.
        if (0x2 == gameState || demoMode && !compactMode) {
            passes = 2;
        }
        for (int k = 0; k < passes; k++) {
            if (k == 0 && 0x2 == gameState) {
                wallPattern = wallPatternAlt;
                altTileAnim = true;
            }
            int scrollY = 7;
            while ((scrollY + 20) > 0) {
                scrollY -= 26;
                drawScrollingTile(1, 80, scrollY + (backgroundOffset >> 10) + (240 + 26 * (extraRows + 1) - 6) * k);
                drawScrollingTile(4, 240, scrollY + (backgroundOffset >> 10) + (240 + 26 * (extraRows + 1) - 6) * k);
                row++;
            }
            int currentLeft = 80;
            int currentRight = 240;
            int rowY = 7;
            for (int i = 0; i < 8; i++) {
                int scrollT;
                if (0x2 == gameState && k == 0) {
                    scrollT = nextLeftWallTiles[i];
                } else {
                    scrollT = leftWallTiles[i];
                }
                // Slant type 3 steps the left wall inward before it is drawn and type 2 steps it
                // after, so neighbouring rows join up.
                if ((scrollT - 1) % 6 + 1 == 3) {
                    currentLeft -= 16;
                }
                drawScrollingTile(scrollT, currentLeft, rowY + (backgroundOffset >> 10) + (240 + 26 * (extraRows + 1) - 6) * k);
                if ((scrollT - 1) % 6 + 1 == 2) {
                    currentLeft += 16;
                }
                if (0x2 == gameState && k == 0) {
                    scrollT = nextRightWallTiles[i];
                } else {
                    scrollT = rightWallTiles[i];
                }
                if ((scrollT - 1) % 6 + 1 == 6) {
                    currentRight += 16;
                }
                drawScrollingTile(scrollT, currentRight, rowY + (backgroundOffset >> 10) + (240 + 26 * (extraRows + 1) - 6) * k);
                if ((scrollT - 1) % 6 + 1 == 5) {
                    currentRight -= 16;
                }
                rowY += 26;
                row++;
            }
            int passOffset = (240 + 26 * (extraRows + 1) - 6) * k;
            // The extra rows walk each wall back to its home column (80 or 240), one 16-pixel step
            // per row.
            for (int i = 0; i < extraRows + 1; i++) {
                if (80 == currentLeft) {
                    drawScrollingTile(1, currentLeft, rowY + (backgroundOffset >> 10) + passOffset);
                } else if (80 < currentLeft) {
                    currentLeft -= 16;
                    drawScrollingTile(3, currentLeft, rowY + (backgroundOffset >> 10) + passOffset);
                }
                if (240 == currentRight) {
                    drawScrollingTile(4, currentRight, rowY + (backgroundOffset >> 10) + passOffset);
                } else if (240 > currentRight) {
                    currentRight += 16;
                    drawScrollingTile(6, currentRight, rowY + (backgroundOffset >> 10) + passOffset);
                }
                rowY += 26;
                row++;
            }
            wallPattern = wallPatternDefault;
            altTileAnim = false;
        }
        if (demoMode && !compactMode) {
            backgroundOffset -= 1000;
            // The demo scroll wraps after half the height that was drawn, keeping backgroundOffset
            // bounded.
            if (-backgroundOffset >= (row * 13) << 10) {
                backgroundOffset += (row * 13) << 10;
            }
        }
    }

    private static void drawTile(int t, int x, int y) {
        int offset = 0;
        if (t == 0) {
            return;
        } else if (t < 0) {
            t = -t;
        }
        if (t < 9) {
            drawFrame(115 + t - 1, x, y, 20, 0);
            return;
        } else if (t == 39) {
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
        } else if (t < 33) {
            drawFrame(115 + t - 25, x, y, 20, 0);
            drawFrame(124 - 1, x + 4, y + 4, 20, 0);
            return;
        } else if (t < 37) {
            switch (t) {
                case 33:
                    drawFrame(6 * (animTimer % 1200) / 1200 + 65, x, y, 20, 0);
                    break;
                case 34:
                    offset = 5 * (animTimer % 400) / 400;
                    if ((animTimer % 800) > 400) {
                        offset = (5 - 1) - offset;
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
        } else if (t > 997 - 5) {
            // Values around 1000 encode a colour together with a countdown digit; the digit blinks
            // only while dist is 0.
            int dist = (t - 1000 - 1 + 8) / 8;
            drawFrame(116 + (t - 1000 - 1 + 8) % 8 - 1, x, y, 20, 0);
            if (((accumMs >> 8) & 1) == 0 || dist != 0) {
                drawFrame(130 + dist, x + 8, y + 8, 3, 0);
            }
        }
    }

    private static void drawCells() {
        int x;
        int y;
        int type = 0;
        int offset = 0;
        int extraOffset = 0;
        int only = -1;
        boolean draw = true;
        int val = 0;
        for (int i = 0; i < 240; i++) {
            if (boardCells[i] == 0 || boardCells[i] == 100) {
                continue;
            }
            draw = true;
            only = -1;
            offset = 0;
            extraOffset = 0;
            type = boardCells[i];
            val = cellFlags[i];
            // Values at or below -20000 carry a second state; it is unpacked here, and the saved
            // val is written back to cellFlags at the end of the loop.
            if (type <= -20000) {
                type += 20000;
                val = cellFlags[i];
                if (cellFlags[i] >= -400) {
                    type -= 10000;
                } else {
                    cellFlags[i] = cellFlags[i] % 400;
                }
            }
            if (cellFlags[i] < 0) {
                if (cellFlags[i] >= -400) {
                    // A flag from -1 to -400 steps through six frames, 5 down to 0, as it
                    // approaches -400.
                    only = (5 - 6 * (-cellFlags[i] - 1) / 400);
                    if (only > 2) {
                        if (type > -10000) {
                            only = 5 - only;
                        }
                        if (boardCells[i] > -20000) {
                            draw = false;
                        } else if (val >= -400 && val != 0) {
                            draw = false;
                        }
                    }
                }
                if (type < 0) {
                    if (type <= -10000) {
                        type += 10000;
                        if (type == 0) {
                            draw = false;
                        }
                    }
                    type = -type;
                }
            } else if (type > 0) {
                offset = cellFlags[i];
                extraOffset = cellOffsetY[i];
                // Upper rows jitter slightly
                if (i < 96 && type != 39) {
                    offset += ((nextRandom() % 13) - 13) * 150 / (13 * (8 + i / 16));
                    extraOffset += ((nextRandom() % 16) - 16) * 150 / (16 * (4 + i / 16));
                }
            }
            if (gridAligned) {
                y = boardY + (i >> 4) * 13 + (offset >> 12) + boardYOffset;
                x = boardX + ((i & 0xF) << 4) / 2;
            } else {
                // Offsets are scaled from cell units (112 across, 150 down) to pixels (16 and 13).
                x = boardX + (((i & 0xF) << 4) + extraOffset * 16 / 112 >> 1);
                y = boardY + (i >> 4) * 13 - offset * 13 / 150 + boardYOffset;
            }
            if (draw) {
                drawTile(type, x, y);
            }
            if (only != -1) {
                drawFrame(140 + only, x + 8, y + 8, 3, 0);
            }
            if (cellFlags[i] < -400 && type < 37 && type >= 33 && !isBlinking()) {
                drawFrame(140 + 2, x + 8, y + 8, 3, 0);
            }
            if (boardCells[i] <= -20000) {
                cellFlags[i] = val;
            }
        }
    }

    private static void drawPlayerIcons() {
        if (pieceHidden) {
            return;
        }
        if (pieceCell == -1) {
            return;
        }
        int x;
        int offset = 0;
        // The shift offset is in 1/32000 of a cell; x is worked out at double scale and halved at
        // the end.
        x = 16 * pieceShiftOffset / 32000 + (boardX << 1) + ((pieceCell & 0xF) << 4) >> 1;
        for (int i = 0; i < 3; i++) {
            if (pieceTypes[i] != 0) {
                if (i == 1) {
                    offset = 15;
                    x -= 8;
                } else if (i == 2) {
                    offset = 17;
                    x += 16;
                }
                drawTile(pieceTypes[i], x + 16 * pieceOffsets[i] / 150 / 2,
                        13 * pieceOffsets[i + 3] / 150 + boardY + (pieceCell + pieceDirection * offset >> 4) * 13
                                - 13 * pieceFallOffset / 32000 + boardYOffset);
            }
        }
    }

}
