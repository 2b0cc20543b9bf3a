import java.util.Random;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    private static short[][] tables;
    private static boolean loaded = false;
    private static byte[] resourceBuffer = new byte[236022];
    private static int[] values;
    private static int state = 0;
    private static boolean paused = false;
    private static Font font = Font.getFont(0, 0, 8);
    private static int textEffect;
    private static int pendingScreen = -1;
    private static Graphics screenGraphics = null;
    private static int keyCode;
    private static int lastKeyCode;
    private static int keyRepeat;
    private static int currentTime;
    private static boolean repaintFlag;
    private static int frameCount;
    private static int[] boxValues = new int[4];
    private static byte[] saveData;
    private static byte[] fontData;
    private static short[] fontIndex;
    private static int[] scrollTable;
    private static boolean soundOn;
    private static boolean vibration;
    private static int loadStep;
    private static String[] texts = new String[147];
    private static boolean[] keyFlags = new boolean[20];
    private static int tick = 0;
    private static Graphics graphics;
    private static boolean boxArrows;
    private static GameScreen instance;
    private static int loopCount;
    private static boolean textScreen;
    private static boolean overlayText;
    private static int[] menuStack = new int[5];
    private static int[] menuItems = new int[20];
    private static int menuDepth;
    private static int menuCursor;
    private static int screenMode;
    private static int titleIndex;
    private static int nextScreen;
    private static int cursorY;
    // scroll position in 22.10 fixed point
    private static int scrollPos;
    private static short[] lineOffsets = new short[210];
    private static short[] lineWidths = new short[210];
    private static int resultValue;
    private static int scrollLines;
    private static int lineCount;
    private static int pageHeight;
    private static int textHeight;
    private static int linesPerPage;
    private static int wrappedLines;
    private static int pageCount;
    private static int lastTopLine;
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
    private static boolean dialogOpen = false;
    private static Command okCommand;
    private static Random random;
    private static boolean needsRepaint;
    private static int newAward;
    private static int[] awardGoals;
    private static int awardIndex;
    private static int listPage;
    private static int listCursor;
    private static int listScroll;
    private static int listPages;
    private static int listLast;
    private static int awardBoxHeight;
    private static int headerValue;
    private static int awardMode;
    private static int highlightItem;
    private static int highlightEnd;
    private static int highlightWidth;
    private static int highlightDelta;
    private static int highlightStart;
    private static int menuEnterTime;
    private static int level;
    private static boolean replay;
    private static byte bonus;

    // Wraps the text and lays out the box it is shown in; align bits: 1/2 horizontal, 4/8 vertical.
    private static void setupTextBox(int fontId, String text, int x, int y, int width, int height, int padX, int padY,
            int align, boolean save) {
        boolean keepBox = save;
        int innerHeight = height - (padY << 1);
        int innerWidth = width - (padX << 1);
        String content = text;
        int wrapFont = 1024;
        wrapText(-1, wrapFont, content, innerWidth - 2, innerHeight, keepBox, true);
        if ((linesPerPage = innerHeight / fontHeight(wrapFont)) < 1) {
            linesPerPage = 1;
        }
        wrappedLines = lineCount;
        pageCount = 1;
        for (int line = 1; line < lineCount; line++) {
            // A new page starts once a line lies a full pageHeight below the current page's top
            // line; topLine is only working state here and is set back to 0 further down.
            if (lineOffsets[line] - lineOffsets[topLine] >= pageHeight) {
                topLine = line - 1;
                pageCount++;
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
            if (pageCount == 1) {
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
        // The low 10 bits of scrollPos are the fractional part, so a nonzero value means the view
        // rests between two lines.
        if (direction == 4 && (scrollPos & 0x3ff) != 0 && !isScrolling()) {
            // Stopped between lines, scrolling up first snaps back to the top of the current line
            // instead of moving a line; the delta is negative because scrollPos is already past
            // lineOffsets[topLine] << 10.
            startScroll(250, -(scrollPos - (lineOffsets[topLine] << 10)));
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
        startScroll(250, (lineOffsets[topLine] << 10) - scrollPos);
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
        dialogOpen = true;
        TextBox box = new TextBox(title, text, 8, 0);
        okCommand = new Command(texts[99], 4, 0);
        box.addCommand(okCommand);
        box.setCommandListener(instance);
        GameMidlet.display.setCurrent(box);
        try {
            // The calling thread waits on okCommand until the command listener notifies it, so
            // this must not run on the event thread or the dialog can never finish.
            synchronized (okCommand) {
                okCommand.wait();
            }
        } catch (InterruptedException e) {
            // When interrupted, the dialog flag is cleared and an empty string is returned without
            // restoring this canvas as the current display.
            dialogOpen = false;
            return "";
        }
        GameMidlet.display.setCurrent(instance);
        okCommand = null;
        dialogOpen = false;
        // Keys held while the text box was showing are cleared so they do not act on the game when
        // it comes back.
        resetKeys();
        return box.getString();
    }

    private static int glyphIndex(int fontId, char ch) {
        // fontIndex from 63 holds a start offset per font id counting from 3, and the next id's
        // start marks the end, so each font's character list is the span between two neighbours.
        for (int i = 0; i < fontIndex[63 + (fontId + 1 - 3)] - fontIndex[63 + (fontId - 3)]; i++) {
            if (fontIndex[65 + (fontIndex[63 + (fontId - 3)] + i)] == ch) {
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
            if ((image = fontData[788 + (fontIndex[728 + (fontId - 3)] + glyph)]) > 0) {
                drawSprite(image - 1, x + fontData[258 + (fontIndex[59 + (fontId - 3)] + glyph)],
                        y + fontData[516 + (fontIndex[61 + (fontId - 3)] + glyph)], 20, 0);
            }
            x += fontData[0 + (fontIndex[57 + (fontId - 3)] + glyph)];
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
        // The other branches read saveData[36] as a flag that decides whether the result is stored
        // or the game goes back to the menu.
        if (saveData[36] != 0) {
            if (bonus > 0 || level >= 19 && level <= 23) {
                updateRecords();
            }
            storeResult();
        } else {
            returnToMenu();
        }
        resetGame();
        if (newAward > -1) {
            awardMode = 1;
            // A replay shows the award screen in mode 0 in place of mode 1.
            if (replay) {
                awardMode = 0;
            }
            awardIndex = newAward;
            nextScreen = 12;
        }
        needsRepaint = true;
    }

    private static void drawBackground() {
        if (textScreen) {
            graphics.setColor(1010612);
            graphics.fillRect(0, 0, 320, 240);
            drawPanel(boxX, boxY, boxWidth, boxHeight);
        } else {
            if (screenMode != 0 && screenMode != 5 && menuStack[menuDepth] != 10 && menuStack[menuDepth] != 9
                    && !overlayText) {
                fillGradient(0, 0, 320, 240 - fontHeight(0), 1416637, 18788, 64);
                if (menuStack[menuDepth] == 11) {
                    graphics.setColor(0);
                    graphics.fillRect(0, fontHeight(1024) + 3 - 1, 320, 1);
                    for (int tileX = 0; tileX < 320; tileX += 6) {
                        drawSprite(1, tileX, fontHeight(1024) + 3, 20, 0);
                    }
                    fillGradient(0, 6 + (fontHeight(1024) + 3), 320, awardBoxHeight, 15705381, 15498279, 32);
                    graphics.setColor(0);
                    graphics.fillRect(0, 6 + (fontHeight(1024) + 3) + awardBoxHeight, 320, 2);
                    if (saveData[16 + awardIndex] > 0) {
                        drawSprite(19 + awardIndex + saveData[16 + awardIndex] - 1, 160, fontHeight(1024) + 3 + 6, 17, 0);
                    } else {
                        drawSprite(18, 160, fontHeight(1024) + 3 + 6, 17, 0);
                    }
                    graphics.setColor(16777215);
                    drawString(1024, texts[23 + awardIndex], 160, fontHeight(1024) + 3 + 6 + 40 + 3, 17);
                    int rowWidth = iconsWidth(headerValue);
                    moveText(rowWidth + 10, 6 + (fontHeight(1024) + 3) + awardBoxHeight + 2 + 18 + 1);
                    drawIcons(true, true, fontHeight(1024) + 3 + 6 + 40, 10, rowWidth);
                }
            } else {
                drawSprite(2, 160, 0, 17, 0);
            }
            if (overlayText) {
                drawPanel(boxX, boxY, boxWidth, boxHeight);
            }
            if (!overlayText) {
                if (menuStack[menuDepth] == 0) {
                    drawSprite(0, 160, 2, 17, 0);
                } else if (titleIndex != -1) {
                    graphics.setColor(16552455);
                    textEffect = 0;
                    drawString(1024, texts[titleIndex], 160, 2, 17);
                }
                // The selection bar is held back for 500 ms after a menu is entered.
                if ((screenMode == 0 || screenMode == 5) && currentTime - menuEnterTime >= 500) {
                    int highlightY = cursorY - 1;
                    fontHeight(1024);
                    drawHighlight(highlightY);
                }
            }
        }
        drawBar(0);
    }

    private static void drawMenuScreen(int screen) {
        int leftKey = -1;
        int rightKey = -1;
        switch (screen) {
            case 9:
            case 10:
                {
                    // Rows that fit between the header block and the bottom bar, less one, give
                    // the highest cursor row on the list screens.
                    int maxCursor = (240 - (6 + fontHeight(1024)) - (12 + fontHeight(1024) + (6 + fontHeight(1024)) + 2 + 18 + 1) - 2)
                            / (fontHeight(1024) + 2) - 1;
                    if (menuStack[menuDepth] == 9 && (240 - (6 + fontHeight(1024)) - (12 + fontHeight(1024) + (6 + fontHeight(1024)) + 2 + 18 + 1) - 2)
                            / (fontHeight(1024) + 2) - 1 >= 6) {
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
                        textEffect = 0;
                        drawString(1024, texts[60 + listPage], 160,
                                12 + fontHeight(1024) + ((6 + fontHeight(1024) >> 1) - (fontHeight(1024) >> 1)), 17);
                    } else {
                        if (endItem >= 6) {
                            endItem = 6;
                        }
                        lastEnabled = listPages - 1;
                    }
                    int highlightY = 12 + fontHeight(1024) + (6 + fontHeight(1024)) + 2 + 18 + 1
                            + listCursor * (fontHeight(1024) + 2) - 1 - 1;
                    fontHeight(1024);
                    drawHighlight(highlightY);
                    graphics.setColor(16777215);
                    textEffect = 0;
                    for (int item = listScroll; item < endItem; item++) {
                        String label;
                        if (screen == 10) {
                            label = replaceParam(texts[82], new StringBuffer().append("").append(item + 1).toString(), 1);
                        } else {
                            label = texts[item + 60];
                        }
                        // Items past the last enabled one are drawn in the dimmed colour; the
                        // colour is never set back, so every later row stays dimmed as well.
                        if (item > lastEnabled) {
                            graphics.setColor(28589);
                            textEffect = 0;
                        }
                        drawString(1024, label, 160, 12 + fontHeight(1024) + (6 + fontHeight(1024)) + 2 + 18 + 1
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
                    showScrollArrows(canScrollUp, canScrollDown);
                    // The select key is shown only when the highlighted item is enabled.
                    if (lastEnabled >= listScroll + listCursor) {
                        leftKey = 4;
                    }
                    rightKey = 5;
                    break;
                }
            case 11:
            case 12:
                if (screen != 11) {
                    int rowWidth = iconsWidth(headerValue);
                    moveText(rowWidth + 10, 12 + fontHeight(1024) + (6 + fontHeight(1024)) + 2 + 18 + 1);
                    drawBar(1);
                    graphics.setColor(16777215);
                    textEffect = 0;
                    drawString(1024, texts[21 + awardIndex], 160,
                            12 + fontHeight(1024) + ((6 + fontHeight(1024) >> 1) - (fontHeight(1024) >> 1)), 17);
                    drawIcons(true, true, 12 + fontHeight(1024) + ((6 + fontHeight(1024) >> 1) - (fontHeight(1024) >> 1))
                            + (fontHeight(1024) >> 1) - 12, 10, rowWidth);
                }
                graphics.setColor(16777215);
                drawLines(textFont, textX, textY, scrollPos >> 10);
                showScrollArrows(topLine > 0 || scrollPos > 0, topLine < scrollLines - 1);
                rightKey = 5;
                break;
            default:
                break;
        }
        setSoftKeys(leftKey, rightKey);
    }

    // Y position where the list content starts on the current screen.
    private static int listTop() {
        if (overlayText) {
            return 20;
        }
        if (menuStack[menuDepth] == 0 && !overlayText) {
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
        if (boxArrows) {
            top = boxY + 7 + 18;
            bottom = boxY + boxHeight - 7 - 18;
        }
        if (up) {
            drawSprite(3, 160, top, 33, 0);
        }
        if (down) {
            drawSprite(4, 160, bottom, 17, 0);
        }
    }

    private static int lineHeight() {
        return fontHeight(1024) + 2;
    }

    // Draws the selection bar, widening it briefly when the selection changes.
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
            highlightStart = currentTime;
            if (menuStack[menuDepth] == 9) {
                highlightDelta = 320 - highlightWidth;
            } else {
                highlightDelta = maxItemWidth(1024) - highlightWidth;
            }
            if (highlightWidth == -1) {
                highlightDelta = 0;
            }
            if (menuStack[menuDepth] == 9) {
                highlightWidth = stringWidth(1024, texts[60 + listScroll + listCursor]);
            } else {
                highlightWidth = maxItemWidth(1024);
            }
            // This fixed value replaces both highlightDelta results computed above.
            highlightDelta = 10;
            if (menuStack[menuDepth] != 10 && menuStack[menuDepth] != 9) {
                highlightItem = menuItems[menuCursor];
            } else {
                highlightItem = listScroll + listCursor;
            }
            highlightEnd = currentTime + 400;
        }
        boolean locked = false;
        int itemWidth = maxItemWidth(1024);
        if (menuStack[menuDepth] == 9) {
            itemWidth = stringWidth(1024, texts[60 + listScroll + listCursor]);
        }
        if (menuStack[menuDepth] == 9 && listScroll + listCursor >= listPages) {
            locked = true;
        }
        if (menuStack[menuDepth] == 10) {
            itemWidth = stringWidth(1024,
                    replaceParam(texts[82], new StringBuffer().append("").append(listScroll + listCursor + 1).toString(), 1));
            if (isLocked(listCursor)) {
                locked = true;
            }
        }
        int barWidth = itemWidth;
        if (currentTime >= highlightStart) {
            if (highlightStart != 0) {
                // The bar widens by the full screen width across 400 ms; past 320 the animation
                // ends, and every later frame draws it at full width.
                if ((barWidth += 320 * (currentTime - highlightStart) / 400) > 320) {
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
        drawEdge(160 - (barWidth >> 1) - 12, y - 1, y - 1 + fontHeight(1024) + 2);
        drawEdge(160 - (barWidth >> 1) - 12 + barWidth + 24 - 1, y - 1, y - 1 + fontHeight(1024) + 2);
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
            drawSprite(1, tileX, barY, 36, 0);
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
                description = replaceParam(texts[85], new StringBuffer().append("").append(texts[60 + awardIndex]).toString(), 1);
            } else {
                description = replaceParam(texts[91], new StringBuffer().append("").append(texts[60 + awardIndex]).toString(), 1);
            }
        } else if (textIndex >= 29 && textIndex <= 34) {
            if (achieved == 0) {
                description = replaceParam(
                        replaceParam(texts[86], new StringBuffer().append("").append(texts[60 + (awardIndex - 6)]).toString(), 1),
                        new StringBuffer().append("").append(formatNumber(awardGoals[awardIndex - 6], texts[20])).toString(), 2);
            } else {
                description = replaceParam(
                        replaceParam(texts[92], new StringBuffer().append("").append(formatNumber(awardGoals[awardIndex - 6], texts[20])).toString(), 1),
                        new StringBuffer().append("").append(texts[60 + (awardIndex - 6)]).toString(), 2);
            }
        } else if (textIndex >= 35 && textIndex <= 36) {
            if (achieved == 0) {
                description = replaceParam(texts[87], new StringBuffer().append("").append(awardGoals[awardIndex - 6]).toString(), 1);
            } else {
                description = replaceParam(texts[93], new StringBuffer().append("").append(awardGoals[awardIndex - 6]).toString(), 1);
            }
        } else if (textIndex >= 37 && textIndex <= 38) {
            if (achieved == 0) {
                description = replaceParam(texts[88], new StringBuffer().append("").append(awardGoals[awardIndex - 6]).toString(), 1);
            } else {
                description = replaceParam(texts[94], new StringBuffer().append("").append(awardGoals[awardIndex - 6]).toString(), 1);
            }
        } else if (textIndex >= 39 && textIndex <= 40) {
            if (achieved == 0) {
                description = replaceParam(texts[89],
                        new StringBuffer().append("").append(formatNumber(awardGoals[awardIndex - 6], texts[20])).toString(), 1);
            } else {
                description = replaceParam(texts[95],
                        new StringBuffer().append("").append(formatNumber(awardGoals[awardIndex - 6], texts[20])).toString(), 1);
            }
        } else if (textIndex == 41) {
            if (achieved == 0) {
                description = texts[90];
            } else {
                description = texts[96];
            }
        }
        buffer.append(description);
        awardBoxHeight = 3 + fontHeight(1024) + 40 + 3;
        int textTop = 6 + awardBoxHeight + 2 + 6 + fontHeight(1024) + 2;
        setupTextBox(1024, buffer.toString(), 10, textTop + 1 + 18, 300,
                240 - (6 + (fontHeight(1024) + 3) + awardBoxHeight + 2 + 18 + 1) - 6 - fontHeight(1024) - 1, 0, 0, 0, true);
        moveText(10, 6 + (fontHeight(1024) + 3) + awardBoxHeight + 2 + 18 + 1);
        prepareText(-1, true);
    }
}
