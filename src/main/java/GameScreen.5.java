import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener
{
    private static boolean[] stateFlags = new boolean[20];
    private static short[][] grid;
    private static boolean stateFlag = false;
    private static int delay = 100;
    private static Font boldSmallFont = Font.getFont(64, 1, 8);
    private static Font boldMediumFont = Font.getFont(64, 1, 0);
    private static Font boldLargeFont = Font.getFont(64, 1, 16);
    private static Font smallFont = Font.getFont(0, 0, 8);
    private static int clipX;
    private static int clipY;
    private static int clipW;
    private static int clipH;
    private static int timer;
    private static int animTimer;
    private static int avgFrameMs;
    private static int[] blockOffsets;
    private static boolean layoutInProgress;
    private static String[] stringTable = new String[147];

    /**
     * Inserts a score into the five-entry table, shifting lower entries down and recomputing
     * ranks. Returns the 0-based position or -1. The extra arguments and the tag are not stored.
     */
    private static int addScore(int table, String name, int score, int extra1, int extra2, String tag)
    {
        // Ensure table is loaded
        if (loadedTable != table || scoreData == null)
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
            // A rank is shared only when the score equals the previous entry's score and the value
            // five slots later in that column group is nonzero; otherwise the rank is the 1-based
            // position and becomes the new reference.
            if (scoreData[0x0 + i] == prevScore && scoreData[0x14 + i] != 0)
            {
                scoreData[i + 1 * 5] = prevRank;
            }
            else
            {
                scoreData[i + 1 * 5] = i + 1;
                prevRank = i + 1;
                prevScore = scoreData[0x0 + i];
            }
        }

        // Every successful insert is written to the record store at once.
        saveScores();
        return insertPos;
    }

    /** Resets both score tables to their defaults, keeping the loaded table index. */
    private static void initScoreTables()
    {
        // setDefaultScores changes loadedTable and saves each table, so the index in use
        // beforehand is put back afterwards.
        int savedTable = loadedTable;
        for (int table = 0; table < 2; table++)
            setDefaultScores(table);
        loadedTable = savedTable;
    }

    private static Graphics graphics;
    private static ByteArrayOutputStream byteArrayOut;
    private static DataOutputStream dataOut;
    private static ByteArrayInputStream byteArrayIn;
    private static DataInputStream dataIn;
    private static int loadedTable;
    private static int[] scoreData;
    private static String[] labels;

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
        loadedTable = table;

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
    private static String serializeScores(int table)
    {
        // Unlike addScore, this does not reload when scoreData is null; it relies on the index
        // check alone.
        if (loadedTable != table)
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

        loadedTable = table;
        byte[] data = null;

        // The record name is "420" followed by the table index, so table 1 reads "4201".
        if ((data = readRecord("420" + loadedTable)) != null)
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
        if (loadedTable < 0)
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
            saved = writeRecord("420" + loadedTable, bytes);
        }
        catch (Exception ex)
        {
            // ignore
        }
        return saved;
    }

    private static int pageStartScroll;
    private static int pageDuration;
    private static int pageStartTime;
    private static int pageDelay;

    // True once the current page has been shown for its full duration
    private static boolean isPageDone()
    {
        if (pageStartTime + pageDuration > timer)
        {
            return true;
        }
        return false;
    }

    // Records the start of a page: scroll position, time, duration and delay.
    private static void startPage(int duration, int delay)
    {
        // The scroll position is saved so a page can be measured from where it began.
        pageStartScroll = scrollPosition;
        pageStartTime = timer;
        pageDelay = delay;
        pageDuration = duration;
        // Starting a page discards any scroll amount queued for the previous one.
        pendingAdvance = 0;
    }

    private static int pendingAdvance;

    private static void advanceScroll(int amount)
    {
        // Queued amounts add up until the next startPage. Queuing also clears the page delay.
        pendingAdvance += amount;
        pageDelay = 0;
    }

    private static int scrollPosition;

    private static void clampScroll()
    {
        // Keeps the scroll between 0 and the top of the last page start line.
        if (scrollPosition < 0)
        {
            scrollPosition = 0;
        }
        else if (scrollPosition > lineTops[pageCount - 1] << 10) // scroll position is fixed-point with 10 fractional bits
        {
            scrollPosition = lineTops[pageCount - 1] << 10;
        }
    }

    private static int targetRow;
    private static int savedRow;

    private static void setTargetRow(int row, boolean perm)
    {
        // Only a permanent change updates savedRow; targetRow always takes the new row.
        if (perm)
        {
            savedRow = row;
        }
        targetRow = row;
    }

    private static String text; // text to draw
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
    private static short[] itemRuns = new short[16]; // runs of icons in the text to draw
    /**
     * markers holds 3-short groups: line index, top y and height of each marked region.
     */
    private static short[] markers = new short[210];
    private static int lineRunLength;
    private static int itemRunLength;
    private static int pageCount;
    private static int markerCount;
    private static int lineCount;
    private static int visibleHeight;
    private static int textHeight;
    private static int currentStyle;
    private static int savedStyle;
    private static int savedFont;
    private static int savedWidth;
    private static int savedHeight;
    private static String savedText;
    private static boolean savedCentered;
    private static int panelInset;
    private static int panelHeight;
    private static int panelMargin;
    private static int contentWidth;
    private static int layoutIndex;
    private static boolean refreshSuspended;
    private static boolean refreshDone;

    /**
     * Lays out a block of text: word wraps it into lines, places inline and floating icons,
     * applies alignment codes and records line positions for scrolling.
     * @param style -- style id kept for the laid out text
     * @param font -- font used to measure the text
     * @param s -- text to lay out
     * @param maxWidth -- width available for a line
     * @param height -- visible height of the text area
     * @param store -- remember the arguments for a later layout
     * @param centered -- start with centred alignment
     */
    private static void layoutParagraph(int style, int font, String s, int maxWidth, int height, boolean store, boolean centered)
    {
        // Everything that depends on an earlier layout is reset before the new text is read.
        layoutIndex = 0;
        lineCount = 0;
        clearKeyLog();

        scrollPosition = 0;
        startPage(0, 0);

        int startTime = (int) System.currentTimeMillis();
        // paintText draws nothing while this is false, so a frame shown part way through layout
        // skips the text.
        layoutReady = false;

        if (store)
        {
            savedStyle = style;
            savedFont = font;
            savedWidth = maxWidth;
            savedHeight = height;
            savedText = s;
            savedCentered = centered;
        }

        currentStyle = style;
        text = null;
        text = s;
        visibleHeight = height;
        lineRunLength = 0;
        pageCount = 0;
        contentWidth = 0;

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
        int length = s.length();
        markerCount = 0;
        int markerOpen = 0;
        short markerLine = 0;
        short markerY = 0;

        while (p < length)
        {
            // Keep the screen alive while a long text is being laid out
            if ((!refreshSuspended || !refreshDone && refreshSuspended) && (int) (System.currentTimeMillis() - startTime) > 250)
            {
                layoutInProgress = true;
                syncFrame();
                startTime = (int) System.currentTimeMillis();
            }

            char c = s.charAt(p);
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
                    int markerStart = p - 1;
                    int markerIdx = 0;
                    // The digits after the code are read as a decimal number up to ':'. Text
                    // missing the ':' would read past the end and throw.
                    for (; s.charAt(p) != ':'; p++)
                    {
                        markerIdx = markerIdx * 10 + (s.charAt(p) - 48);
                    }
                    p++;

                    if (c != '\u0019' && c != '\u001c')
                    {
                        if (c == '\u001b')
                        {
                            // colour change
                            lineRuns[lineRunCount++] = (short) -(markerIdx + 1 + 16383);
                            break;
                        }
                        // font change
                        lineRuns[lineRunCount++] = (short) -(markerIdx + 1);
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
                    int iconSize = counters[activePlayer] == 6 ? markerIdx == 1 ? 1638416 : 1900560
                            : screenId != 28 && screenId != 17 && counters[activePlayer] != 7 && (!compactMode || screenId != 3)
                            ? markerIdx == 10 ? frameWidth(65) << 16 | frameHeight(65) : 0 : frameWidth(65) << 16 | frameHeight(65);
                    // The high 16 bits are the icon width and the low 16 bits its height. A size
                    // of 0 gives a zero-sized icon.
                    int scaleX = iconSize >> 16 & 0xffff;
                    int scaleY = iconSize & 0xffff;

                    if (c == '\u0019')
                    {
                        // inline icon
                        runX = cursorX;
                        // An inline icon that overflows the line is retried on the next line,
                        // unless it is wider than the whole line, where it is placed anyway.
                        if ((cursorX += scaleX) > rightEdge && maxWidth >= scaleX)
                        {
                            p = markerStart;
                            lineCompleted = 1;
                            break;
                        }
                        itemRuns[itemIdx++] = (short) markerIdx;
                        itemRuns[itemIdx++] = (short) runX;
                        itemRuns[itemIdx++] = (short) lineY;
                        itemRuns[itemIdx++] = (short) scaleY;
                        if (lineMaxH < scaleY)
                        {
                            lineMaxH = scaleY;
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
                                wrapLeft = scaleX;
                                cursorX = scaleX;
                                break;
                            case 1:
                            {
                                // on the right, text wraps to its left
                                int right = maxWidth - scaleX;
                                runX = right;
                                wrapRight = right;
                                rightEdge = right;
                                break;
                            }
                            case 2:
                                // centred on a line of its own
                                runX = (maxWidth - scaleX) / 2;
                                lineMaxH = scaleY;
                                lineCompleted = 1;
                                // A centred icon takes its own lines. Extra line tops are added
                                // for each full line height it spans, so scrolling can stop inside
                                // it.
                                for (int i = lineHeight; i < scaleY; i += lineHeight)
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
                        wrapBottom = lineY + scaleY + 2;
                        itemRuns[itemIdx++] = (short) markerIdx;
                        itemRuns[itemIdx++] = (short) runX;
                        itemRuns[itemIdx++] = (short) lineY;
                        itemRuns[itemIdx++] = (short) scaleY;
                        // The float's entry is already final, so later alignment passes start
                        // after it.
                        vAlignItemIdx = itemIdx;
                        hAlignItemIdx = itemIdx;
                        break;
                    }

                    // not at line start: retry this code on the next line
                    lineCompleted = 1;
                    p = markerStart;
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
                        markers[markerCount++] = (short) markerLine;
                        markers[markerCount++] = (short) markerY;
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
                    while (p < length && s.charAt(p) == ' ')
                        p++;
                    break;

                default:
                {
                    p--;
                    int wordStart = p; // the start of the current word
                    int lastBreak = -1; // last break that still fits
                    int remainingLineSpace = rightEdge - cursorX;
                    int shiftedBack = 0;
                    int wrapWidth = wrapRight - wrapLeft;

                    for (; p <= length; p++)
                    {
                        int ch = p == length ? -1 : (int) s.charAt(p);
                        // A word ends at a space, newline, tab, any control code from 0x13 to
                        // 0x1c, or the end of the text. Several words can go in one run while they
                        // fit.
                        if (ch == 32 || ch == 10 || ch == 9 || ch >= 19 && ch <= 28 || ch == -1)
                        {
                            int width = measureText(font, s.substring(wordStart, p));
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
                                        shiftedBack = 1;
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
                                int fitWidth;
                                int lastCharWidth = fitWidth = measureText(font, s.substring(wordStart, p));
                                for (; fitWidth < remainingLineSpace; fitWidth = measureText(font, s.substring(wordStart, p)))
                                {
                                    p++;
                                    lastCharWidth = fitWidth;
                                }
                                wordWidth = lastCharWidth;
                                // If not even one character fits, the line is closed when a full
                                // line can take it. Otherwise one character is placed anyway, so
                                // layout always advances.
                                if (wordStart == --p)
                                {
                                    if (fitWidth < wrapWidth)
                                    {
                                        lineCompleted = 1;
                                        break;
                                    }
                                    p++;
                                    wordWidth = measureText(font, s.substring(wordStart, p));
                                }
                                break;
                            }

                            lastBreak = p;
                            wordWidth = width;
                            if (ch != 32)
                            {
                                // drop trailing spaces
                                while (s.charAt(p - 1) == ' ')
                                {
                                    p--;
                                }
                                wordWidth = p > wordStart ? measureText(font, s.substring(wordStart, p)) : 0;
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

                        if (shiftedBack != 0)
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
                if (contentWidth < cursorX)
                {
                    contentWidth = cursorX;
                }

                if (align != 0)
                {
                    // Right alignment shifts the segment by all the free space and centring by
                    // half, rounded up. For example, 31 free pixels centre by 16.
                    int colSpan = rightEdge - segmentEnd;
                    if (align == 2)
                        colSpan = (colSpan + 1) / 2;

                    while (hAlignRunIdx < lineRunCount)
                    {
                        // Only run groups (first value 0 or more) are shifted; single-short codes
                        // are stepped over.
                        if (lineRuns[hAlignRunIdx] >= 0)
                        {
                            lineRuns[hAlignRunIdx + 2] += colSpan;
                            hAlignRunIdx += 6;
                            continue;
                        }
                        hAlignRunIdx++;
                    }

                    for (; hAlignItemIdx < itemIdx; hAlignItemIdx += 4)
                    {
                        itemRuns[hAlignItemIdx + 1] += colSpan;
                    }

                    if (align == 1)
                    {
                        contentWidth = rightEdge;
                        cursorX = segmentStart;
                        // After a right-aligned segment, the line's usable width ends where that
                        // segment began.
                        rightEdge = segmentStart + colSpan;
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

        pageCount = lineIdx;
        layoutReady = true;
        layoutInProgress = false;
    }

    private static boolean layoutReady;
    private static int iconVariant;
    private static int screenId;

    /**
     * Draws the laid out text and its icons inside the text panel.
     *
     * @param font -- font to draw with until a font code changes it
     * @param x -- left of the text area
     * @param y -- top of the text area
     * @param scroll -- pixel offset of the first visible line
     */

    private static boolean compactMode;
    private static int[] counters = new int[5];
    private static int activePlayer;

    private static void paintText(int font, int x, int y, int scroll)
    {
        if (!layoutReady)
        {
            return;
        }

        int originalColour = graphics.getColor();
        int defaultFont = font;
        int m = 0;
        int savedClipX = clipX;
        int savedClipY = clipY;
        int savedClipW = clipW;
        int savedClipH = clipH;
        int clipRight = savedClipX + savedClipW;
        int clipBottom = savedClipY + savedClipH;
        int top = y - 1;
        // The clip covers the panel height less twice the margin-to-inset difference, plus 2
        // pixels, from one pixel above y. Its right edge is capped at 320.
        int bottom = top + panelHeight - ((panelMargin - panelInset) << 1) + 2;
        int npX = 0 > savedClipX ? 0 : savedClipX;
        int npY = top > savedClipY ? top : savedClipY;
        setClipRect(npX, npY, (320 < clipRight ? 320 : clipRight) - npX, (bottom < clipBottom ? bottom : clipBottom) - npY);

        // text runs and font/colour codes
        while (m < lineRunLength)
        {
            if (lineRuns[m] >= 0)
            {
                int rowY;
                // A run is drawn if any part of it lies in the visible height. The first run below
                // the area ends the loop, since runs are stored top to bottom.
                if ((rowY = lineRuns[m + 3] - scroll) > -lineRuns[m + 5] && rowY <= visibleHeight)
                {
                    short start = lineRuns[m];
                    drawText(font, text.substring(start, start + lineRuns[m + 1]), x + lineRuns[m + 2], rowY + y, 20);
                }
                else if (rowY >= 0)
                {
                    break;
                }
                m += 6;
                continue;
            }

            int testChar = -lineRuns[m] - 1;
            // Font codes are below 16383 and colour codes at or above it, as stored by
            // layoutParagraph. Code 0 restores the starting font or colour.
            if (testChar < 16383)
            {
                // font code
                font = testChar == 0 ? defaultFont : 1024;
            }
            else
            {
                // colour code
                testChar -= 16383;
                graphics.setColor(testChar == 0 ? originalColour : testChar == 2 ? 5499391 : 16777215);
            }
            m++;
        }

        // icons
        for (int q = 0; q < itemRunLength; q += 4)
        {
            int rowY;
            // Icons use the same visibility test, stopping at the first icon below the area.
            if ((rowY = itemRuns[q + 2] - scroll) >= -itemRuns[q + 3] && rowY < visibleHeight)
            {
                int iconX = x + itemRuns[q + 1];
                short icon = itemRuns[q];
                int iconY = rowY + y;

                // Icon 10 always gets an extra tile picked by iconVariant, whatever mode is
                // active.
                if (icon == 10)
                {
                    drawTile(33 + iconVariant - 1, iconX, iconY);
                }

                // The icon drawn must match the size rules used in layoutParagraph, or the text
                // will not fit around it.
                if (counters[activePlayer] == 6)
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
                else if (screenId == 28 || screenId == 17 || counters[activePlayer] == 7 || compactMode && screenId == 3)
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

}
