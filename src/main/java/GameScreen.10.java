import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    private static short[][] frameTable;
    private static boolean initialized = false;
    private static int[] valueTable;
    private static int frameCounter = 0;
    private static boolean started = false;
    private static Font font = Font.getFont(0, 0, 8);
    private static int textShadowColor;
    private static int selectedIndex = -1;
    private static int tickCount;
    private static byte[] settings;
    private static short[] shortTable;
    private static boolean showLoadingText;
    private static boolean visible;
    private static String[] texts = new String[147];
    private static boolean paused;
    private static Graphics graphics;
    private static ByteArrayOutputStream byteOut;
    private static DataOutputStream dataOut;
    private static ByteArrayInputStream byteIn;
    private static DataInputStream dataIn;
    private static boolean patternEnabled;
    private static int animationFrame;
    private static int textScroll;
    private static int offsetX;
    private static int offsetY;
    private static int areaWidth;
    private static int areaHeight;
    private static int textPageCount;
    private static int screenMode;
    private static int textBoxX;
    private static int textBoxY;
    private static int textBoxWidth;
    private static int textBoxHeight;
    private static int textX;
    private static int textY;
    private static int textLineIndex;
    private static int textPage;
    private static int highScore;
    private static int previousScore;
    private static int score;
    private static int roundScore;
    private static int lives;
    private static int level;
    private static int[] boardCells;
    private static int[] effectCounters;
    private static int moveCount;
    private static int gameState;
    private static boolean trialMode;
    private static int bonusCount;
    private static int comboCount;
    private static int titleEffectY;
    private static int boardX;
    private static int boardY;
    private static int specialCount;
    private static int scoreMarkerX;
    private static int scoreMarkerY;
    private static int endMode;
    private static int endTimer;
    private static int endOffsetX;
    private static int endOffsetY;
    private static int endStep;
    private static boolean scoreDialog;
    private static int dialogWidth;
    private static int dialogHeight;
    private static int dialogX;
    private static int dialogScore;
    private static int dialogTop;
    private static int dialogTextOffset;
    private static int dialogOffsetY;
    private static boolean compactScoreDialog;
    private static boolean dialogOpen;
    private static int dialogY;
    private static int dialogTargetY;
    private static int dialogDirection;
    private static int dialogCounter;
    private static boolean textBoxVisible;
    private static boolean titleVisible;
    private static boolean dialogClosing;
    private static String title;
    private static int backgroundPattern;
    private static int dialogState;
    private static int dialogStep;
    private static int dialogTimer;
    private static int loadingStep;
    private static boolean hasBackgroundImage;

    private static void showFinalMessage(boolean flag) {
        dialogOpen = false;
        String message;
        // The score fills argument 1 of texts[122] and texts[111] fills argument 2. The box is
        // laid out over the whole 320 px width.
        String fullMessage = fillArgument(message = fillArgument(texts[122], formatNumber(score, texts[20]), 1), texts[111], 2);
        endStep = 0;
        endMode = 3;
        // 491520 is 30 in the 14-bit fixed point also used for titleEffectY, assuming endTimer
        // uses the same scale.
        endTimer = 491520;

        int n = 0;
        while (n < 3) {
            // The first six effect counters are cleared, as two groups of three.
            effectCounters[n] = 0;
            effectCounters[n + 3] = 0;
            n++;
        }

        endOffsetX = 0;
        endOffsetY = 0;
        layoutTextBox(1024, fullMessage, 0, 0, 320, 240 + (fontHeight(1024) << 1), 0, 0, 15, true);
    }

    // Centre of a board cell: low nibble is the column, the rest the row
    private static int cellCenterX(int cell) {
        // Cell columns are 16 px apart and the centre sits 8 px in, e.g. cell 0x23 gives column 3
        // and boardX + 56.
        return boardX + (((cell & 0xf) << 4) + 16 >> 1);
    }

    private static int cellCenterY(int cell) {
        // Rows are 13 px apart with the centre 8 px down, e.g. cell 0x23 gives row 2 and boardY +
        // 34.
        return boardY + (cell >> 4) * 13 + 8;
    }

    private static void setTitle(String newTitle) {
        titleVisible = true;
        title = newTitle;
    }

    private static void openDialog(String message) {
        dialogTimer = 0;
        dialogCounter = 0;
        dialogDirection = 1;
        backgroundPattern = 0;
        dialogOffsetY = 0;
        scoreDialog = false;
        compactScoreDialog = false;
        dialogClosing = false;
        if (gameState == 23) {
            int index = 0;
            int roundWidth = stringWidth(0, formatNumber(roundScore, texts[20]));
            int previousWidth = stringWidth(0, formatNumber(previousScore, texts[20]));
            int widest = roundWidth < previousWidth ? previousWidth : roundWidth;
            int firstLabelWidth = stringWidth(0, texts[115]);
            int secondLabelWidth = stringWidth(0, texts[116]);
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
            dialogX = (320 - dialogWidth) / 2;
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
            dialogScore = roundScore;
            scoreDialog = true;
        }
        if (!scoreDialog) {
            int bottom = 240 - fontHeight(0) - 3 - 55 - fontHeight(1024);
            // The text box is given at least two lines plus padding in height, even when the free
            // band is shorter.
            int step = (fontHeight(1024) << 1) + 28 + 36 + 18;
            if (bottom < step) {
                bottom = step;
            }
            layoutTextBox(1024, message, 10, 55, 300, bottom, 17, 32, 15, true);
            updateTextPage(-1, true);
            // Same centring band as the score dialog, using the laid-out text box height. The box
            // starts above the screen at -textBoxHeight.
            dialogTargetY = 55 + (240 - fontHeight(0) - 3 - 55 - fontHeight(1024) >> 1) + fontHeight(1024) - textBoxHeight / 2;
            dialogY = -textBoxHeight;
            setTextPosition(27, dialogY);
        }
        dialogOpen = true;
        textBoxVisible = true;
        dialogState = 0;
        dialogStep = 1;
    }

    private static void closeDialog() {
        dialogOpen = false;
        dialogClosing = false;
        titleVisible = false;
        dialogState = -1;
        backgroundPattern = 0;
        updateTextPage(0, true);
    }

    // Tiles the screen with the given pattern frame
    private static void drawBackgroundPattern(int pattern) {
        // Patterns of 0 or below draw nothing. Frames 106 and up are used, one every 78 px in both
        // directions.
        if (patternEnabled && pattern > 0) {
            int n = 0;
            while (n < 320) {
                int m = 0;
                while (m < 240) {
                    drawFrame(pattern + 106, n, m, 20, 0);
                    m += 78;
                }

                n += 78;
            }
        }
    }

    private static void drawDialogFrame(int x, int y, int width, int height) {
        if (!scoreDialog && screenMode <= 1) {
            // In screen modes 0 and 1 the text frame is pulled in by 18 px at the top and the
            // bottom. drawDialog moves the title down to match.
            y += 18;
            height -= 36;
        }

        // backgroundPattern is stored one higher than the frame offset, so a stored 0 or 1 draws
        // nothing.
        drawBackgroundPattern(backgroundPattern - 1);
        drawFrame(7, x, y, 20, 0);
        drawFrame(8, x + width, y, 24, 0);
        drawFrame(9, x + width, y + height, 40, 0);
        drawFrame(10, x, y + height, 36, 0);
        // The edge tiles step by 14 px and can overrun. The clip keeps the top and bottom edges
        // between the 14 px corners.
        setClip(x + 14, y, width - 28, height);

        int n = x + 14;
        while (n < x + width - 14) {
            drawFrame(11, n, y, 20, 0);
            drawFrame(13, n, y + height, 36, 0);
            n += 14;
        }

        setClip(0, y, 320, height);
        setClip(x, y + 14, width, height - 28);

        int m = y + 14;
        while (m < y + height - 14) {
            drawFrame(12, x, m, 20, 0);
            drawFrame(14, x + width, m, 24, 0);
            m += 14;
        }

        // The fill tiles start at the frame corner, and this clip keeps them inside the border.
        setClip(x + 14, y + 14, width - 28, height - 28);
        n = x;
        while (n < x + width) {
            int row = y;
            while (row < y + height) {
                drawFrame(15, n, row, 20, 0);
                row += 14;
            }

            n += 14;
        }

        setClip(0, 0, 320, 240);
        if (!scoreDialog) {
            // The up arrow shows when there is an earlier page or the text is scrolled. The down
            // arrow shows when more pages follow.
            drawScrollArrows(textPage > 0 || textScroll > 0, textPage < textPageCount - 1);
        }
    }

    private static void drawDialog() {
        if (!dialogOpen) {
            return;
        }

        int intA = 0;

        int intA2 = -1;
        if (scoreDialog) {
            drawDialogFrame(dialogX, dialogY + dialogOffsetY, dialogWidth, dialogHeight);
        } else if (textBoxVisible) {
            drawDialogFrame(textBoxX, textBoxY, textBoxWidth, textBoxHeight);
        }

        if (titleVisible) {
            int n0 = textBoxX + textBoxWidth / 2;
            graphics.setColor(16552455);
            textShadowColor = 0;
            int titleY = textBoxY;
            if (scoreDialog) {
                graphics.setColor(16552455);
                textShadowColor = 0;
                titleY = dialogY + dialogOffsetY;
                n0 = dialogX + dialogWidth / 2;
            }

            if (!scoreDialog && screenMode <= 1) {
                titleY += 18;
            }

            drawText(1024, title, n0, titleY, 33);
            // On every tenth level of the state-23 score dialog, the title position is kept in
            // 14-bit fixed point for an effect.
            if (23 == gameState && level % 10 == 0) {
                titleEffectY = titleY << 14;
            }
        }

        graphics.setColor(16777215);
        textShadowColor = 0;
        if (scoreDialog) {
            int top = dialogY + dialogOffsetY + dialogTextOffset;
            if (!compactScoreDialog) {
                drawText(1024, texts[115], 160, top + 0 * fontHeight(1024), 17);
                drawText(1024, formatNumber(dialogScore, texts[20]), 160, top + 1 * fontHeight(1024), 17);
                drawText(1024, texts[116], 160, top + 2 * fontHeight(1024), 17);
                drawText(1024, formatNumber(highScore, texts[20]), 160, top + 3 * fontHeight(1024), 17);
            } else {
                drawText(1024, texts[116], 160, top, 17);
                drawText(1024, formatNumber(highScore, texts[20]), 160, top + fontHeight(1024), 17);
            }
        } else {
            // textScroll is held in 10-bit fixed point, so it is shifted down to whole pixels
            // here.
            drawTextLines(textLineIndex, textX, textY, textScroll >> 10);
        }

        int leftKey;
        // The soft-key text ids depend on the state. -1 means no right key.
        if (gameState == 12 && !trialMode) {
            leftKey = 101;
            intA2 = 102;
        } else if (gameState >= 19 && gameState <= 22) {
            leftKey = 112;
        } else {
            leftKey = 47;
        }

        graphics.setColor(16777215);
        textShadowColor = 0;
        drawSoftKeys(leftKey, intA2);
    }

    private static void saveGame() {
        if (trialMode) {
            return;
        }

        try {
            byteOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteOut);
            dataOut.writeInt(score);
            dataOut.writeInt(level);
            dataOut.writeInt(moveCount);
            dataOut.writeInt(lives);
            dataOut.writeInt(roundScore);
            dataOut.writeInt(comboCount);
            dataOut.writeInt(bonusCount);
            dataOut.writeInt(specialCount);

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
        byte[] data = byteOut.toByteArray();
        byteOut = null;
        dataOut = null;
        writeRecord("savegame", data);
        // settings[36] marks that a saved game exists and settings[35] holds its level as a byte,
        // so levels above 127 wrap. clearSavedGame resets only the flag.
        settings[36] = 1;
        settings[35] = (byte) level;
        updateMenuItems();
        saveSettings();
    }

    private static boolean loadGame() {
        byte[] data;
        if ((data = readRecord("savegame")) == null) {
            return false;
        }

        // The read order must match saveGame: eight ints, then 240 board cells.
        try {
            byteIn = new ByteArrayInputStream(data);
            dataIn = new DataInputStream(byteIn);
            score = dataIn.readInt();
            level = dataIn.readInt();
            moveCount = dataIn.readInt();
            lives = dataIn.readInt();
            roundScore = dataIn.readInt();
            comboCount = dataIn.readInt();
            bonusCount = dataIn.readInt();
            specialCount = dataIn.readInt();

            int i = 0;
            while (i < 240) {
                boardCells[i] = dataIn.readInt();
                i++;
            }

            byteIn = null;
            dataIn = null;
        } catch (Exception e) {
        }

        // The method returns true once a record exists, even when reading stopped early. Any
        // fields not yet read keep their earlier values.
        return true;
    }

    private static void clearSavedGame() {
        settings[36] = 0;
        saveSettings();
    }

    private static void drawLoading() {
        if (showLoadingText) {
            String s = "";

            switch (loadingStep) {
                case 0:
                    s = ".";
                    break;
                case 1:
                    s = "..";
                    break;
                case 2:
                    s = "...";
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
            int n0 = stringWidth(1024, new StringBuffer().append("").append(texts[18]).append("...").toString()) >> 1;
            drawText(1024, texts[18], 160 - n0, 120, 36);
            drawText(1024, s, 160 - n0 + stringWidth(1024, texts[18]), 120, 36);
            return;
        }

        graphics.setColor(1010612);
        graphics.fillRect(0, 0, 320, 240);
        int n = 0;
        // Five squares are spaced 30 px apart around x=160. The loadingStep square is brightest,
        // its neighbours use a middle shade and the rest are dim.
        while (n < 5) {
            if (n == loadingStep) {
                graphics.setColor(16241540);
            } else if (n - 1 != loadingStep && n + 1 != loadingStep) {
                graphics.setColor(15498790);
            } else {
                graphics.setColor(15837269);
            }

            graphics.fillRect(160 + (n - 2) * 30 - 10, 110, 20, 20);
            n++;
        }
    }
}
