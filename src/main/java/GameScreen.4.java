import java.io.DataInputStream;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    private static short[][] grid;

    private static boolean started = false;

    private static byte[] data = new byte[236022];

    private static int numButtons;

    private static int[] offsetTable;

    private static int frameCount = 0;

    private static int tickCount = 0;

    private static byte[] byteBuffer;

    private static int loadPercent = 100;

    private static boolean loading = false;

    private static Font fontBold = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

    private static Font fontLarge = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);

    private static Font fontSmall = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    private static int textEffect;

    private static int pendingScreen = -1;

    private static int pendingAction = -1;

    private static int screenState;

    private static int stateTimer;

    private static int lastKey;

    private static int currentTime;

    private static int keyState;

    private static int frameTime;

    private static boolean keyHeld;

    private static int keyRepeat;

    private static boolean redraw;

    private static int pointerX;

    private static int pointerY;

    private static int animFrame;

    private static int animTimer;

    private static byte[] saveBuffer;

    // Menu tables: menu definitions start at 539 (indexed through 612 + menu id),
    // item records start at 628 with four shorts each: type, value, state, label
    private static short[] menuData;

    private static int[] lumpTable;

    private static byte defaultVolume;

    private static boolean suppressHud;

    private static int dotPhase;

    private static String[] texts = new String[147];

    private static int loadStep = 0;

    private static Graphics graphics;

    private static DataInputStream dataStream;

    private static boolean returnToMenu;

    private static boolean gameRunning;

    private static MainMidlet midlet;

    public static Thread gameThread;

    private static GameScreen canvas;

    private static int levelCount;

    private static boolean menuDrawn;

    private static boolean startRequested;

    private static boolean introActive;

    private static boolean dialogOpen;

    private static boolean gameInitialized;

    private static int dialogItem;

    private static String dialogText;

    private static int[] menuStack = new int[5];

    private static int[] selectionStack = new int[5];

    private static int[] visibleItems = new int[20];

    private static int menuIndex;

    private static int selectedItem;

    private static int itemCount;

    private static int menuType;

    private static int menuParam;

    private static int firstVisible;

    private static int startMenu;

    private static int resumeMenu;

    private static int visibleRows;

    private static int cursorY;

    private static int dialogTimer;

    private static int loadedScoreTable;

    private static int[] scoreTable;

    private static int textScroll;

    private static int textPosition;

    private static int savedTextPosition;

    private static int textLeft;

    private static int textLineCount;

    private static int textTop;

    private static int dialogX;

    private static int dialogY;

    private static int topLine;

    private static Command waitCommand;

    private static int[] levelData;

    private static boolean pendingFeedback;

    private static int levelCursorX;

    private static int levelCursorY;

    private static int levelWorld;

    private static int levelRow;

    private static int levelScroll;

    private static int selectedLevel;

    private static int levelAnim;

    private static int levelAnimStep;

    private static int levelFade;

    private static int levelFadeStep;

    private static int levelBlink;

    private static int levelSlide;

    private static int levelSlideStep;

    private static int heldKey;

    private static int repeatKey;

    private static int repeatTimer;

    private static int menuStartTime;

    private static boolean levelChosen;

    private static int currentLevel;

    private static boolean endlessMode;

    private static boolean normalMode;

    private static boolean menuActive;

    private static int introPhase;

    private static int introTimer;

    private static int introY;

    private static int introSpeed;

    private static int introStep;

    public static void stopGame() {
        // Clearing the thread reference is the stop signal. Settings are saved last, after sounds
        // are paused.
        gameThread = null;
        pauseAllSounds();
        saveSettings();
    }

    private static void quitApp() {
        midlet.destroyApp(false);
    }

    private static void restartLevel() {
        int restartFlag = 1;
        pauseAllSounds();
        gameRunning = false;
        startGame();
    }

    public final void commandAction(Command command, Displayable displayable) {
        // The wait command wakes every thread that is blocked waiting on it.
        if (command == waitCommand) {
            synchronized (waitCommand) {
                waitCommand.notifyAll();
            }
            return;
        }
    }

    private static void startGame() {
        if (introActive) {
            loadSpriteGroup(1);
            loadStrings(1);
            saveBuffer[0] = 0;
            showMessage(9);
            return;
        }
        startRequested = false;
        menuIndex = -1;
        // When coming back from a running game, the pause or resume menu is reopened instead of
        // the main one. A pending resumeMenu is used once and then cleared.
        if (returnToMenu) {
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
        // Setup runs only once. On later calls the level list, level data and intro clip are kept,
        // and the code goes straight to showing the menu.
        if (!gameInitialized && !gameInitialized) {
            menuActive = true;
            menuStartTime = currentTime;
            heldKey = -1;
            updateControlLabels();
            repeatKey = -1;
            repeatTimer = 0;
            if (currentLevel < 1) {
                currentLevel = 1;
            }
            levelCursorX = 0;
            levelCursorY = 0;
            levelWorld = 0;
            levelRow = 0;
            levelScroll = 0;
            selectedLevel = 1;
            levelAnim = 0;
            levelAnimStep = 0;
            levelFade = 0;
            levelFadeStep = 0;
            levelBlink = 0;
            levelSlide = 0;
            levelSlideStep = 0;
            levelChosen = false;
            refreshLevelList();
            if (levelData == null) {
                int lumpIndex = lumpTable[43];
                int start = lumpTable[44];
                int length = lumpTable[45];
                Object unusedSource = null;
                // The level data is a run of big-endian 32-bit values, four bytes each. A length
                // that is not a multiple of 4 would overrun the last value.
                int[] values = new int[length >> 2];
                byte[] bytes = loadBlock(lumpIndex, start, length, null);
                // Unpack big-endian 32-bit values
                for (int pos = 0; pos < length; pos += 4) {
                    values[pos >> 2] = ((bytes[pos] & 0xff) << 24) + ((bytes[pos + 1] & 0xff) << 16)
                            + ((bytes[pos + 2] & 0xff) << 8) + (bytes[pos + 3] & 0xff);
                }
                levelData = values;
            }
            // A value of 1 in save slot 36 makes the game start straight away in normal mode.
            if (saveBuffer[36] == 1) {
                normalMode = true;
                startRequested = true;
            }
            playClip(4, 200, 0);
            gameInitialized = true;
        }
        pushMenu(0);
        if (startMenu != -1) {
            pushMenu(startMenu);
            startMenu = -1;
        }
    }

    // Opens the confirmation dialog for an item that needs one; returns true when the action may proceed
    private static boolean showMessage(int item) {
        // Item records are four shorts each: type, value, state, label. For this check, field 1
        // equal to 1 marks an item that needs confirmation.
        short confirm = menuData[628 + ((item << 2) + 1)];
        // Only one dialog can be open at a time. While it is open, items pass straight through, so
        // that the confirm and cancel items (14 and 15) can act.
        if (!dialogOpen && confirm == 1) {
            dialogOpen = true;
            dialogItem = item;
            // The text position is saved here so that closing the dialog, by either confirming or
            // cancelling, restores the menu's scroll.
            savedTextPosition = textPosition;
            heldKey = -1;
            if (item == 1) {
                dialogText = texts[97];
            } else if (item == 24) {
                dialogText = texts[98];
            } else {
                dialogText = null;
            }
            if (dialogText == null) {
                dialogText = replacePlaceholder(texts[3], texts[menuData[628 + ((item << 2) + 3)]], 1);
            }
            // The dialog text is wrapped into the area between the header panel and the footer.
            // The footer is one font line plus one pixel above the bottom of the 234-pixel working
            // height.
            wrapText(1024, new StringBuffer().append("\u0016").append(dialogText).toString(), 10, getPanelHeight(), 300,
                    234 - getFontHeight(1024) - 1 - getPanelHeight(), dialogOpen ? 17 : 0, dialogOpen ? 32 : 0, 15, false);
            setTextScroll(-1, false);
            dialogTimer = 0;
            return false;
        }
        return true;
    }

    private static void handleAction(int item, int key) {
        short type = menuData[628 + (item << 2)];
        short value = menuData[628 + ((item << 2) + 1)];
        if (type == 1 && key == 1) {
            pushMenu(value);
        }
        if (type == 4 && key == 1) {
            // Toggle items flip a 0/1 flag held in the save slot given by the item's value. Slot 0
            // is the sound flag, so turning it off also stops all sounds at once.
            saveBuffer[value] = (byte) (1 - saveBuffer[value]);
            saveSettings();
            if (value == 0) {
                pauseAllSounds();
            }
        }
        if (type == 5) {
            if (key == 1) {
                adjustVolume(value, 100);
            }
            if (key == 2) {
                adjustVolume(value, 1);
            }
            if (key == 3) {
                adjustVolume(value, -1);
            }
            if (value == 0 && saveBuffer[value] == 0) {
                pauseAllSounds();
            }
            saveSettings();
        }
        // Action items go through showMessage first. When confirmation is needed, the first press
        // only opens the dialog and returns false, and the action runs later through item 14.
        if (type == 2 && key == 1 && showMessage(item)) {
            int action = item;
            if (item == 11) {
                startRequested = true;
            }
            if (action == 5) {
                quitApp();
            }
            if (action == 13) {
                popMenu();
            }
            if (action == 14) {
                // Confirming replays the item that opened the dialog. The dialog is still marked
                // open at that point, so showMessage lets the replay through without asking again.
                handleAction(dialogItem, 1);
                dialogOpen = false;
                setTextScroll(savedTextPosition, false);
            }
            if (action == 15) {
                dialogOpen = false;
                setTextScroll(savedTextPosition, false);
            }
            if (action == 10) {
                deleteAllRecords();
            }
            if (action == 7) {
                initScoreTables();
            }
            if (action == 9) {
                // A default volume of 0 falls back to 16, so enabling sound never leaves the
                // volume silent.
                saveBuffer[1] = defaultVolume;
                if (saveBuffer[1] == 0) {
                    saveBuffer[1] = 16;
                }
                saveBuffer[0] = 1;
                setVolume(saveBuffer[1]);
                preloadSounds();
            }
        }
        if (type == 3 && key == 1 && showMessage(item)) {
            int action = item;
            levelChosen = false;
            if (action == 1) {
                // Slot 3 divided by 10, plus 1, gives the level to preselect. For example, a
                // stored 25 selects level 3.
                selectedLevel = saveBuffer[3] / 10 + 1;
                pushMenu(9);
            }
            if (action == 0) {
                endlessMode = false;
                normalMode = true;
                startRequested = true;
            }
            if (action == 19) {
                endlessMode = true;
                normalMode = false;
                startRequested = true;
            }
            if (action == 12) {
                startRequested = true;
                startLevel();
            }
            if (action == 24) {
                // Save slots 3 through 35 hold progress and are cleared. Slots 0 to 2, used by the
                // sound settings, are kept.
                for (int k = 0; k < 33; k++) {
                    saveBuffer[k + 3] = 0;
                }
                initScoreTables();
                currentLevel = 1;
                resetLevelProgress();
                refreshLevelList();
                saveSettings();
            }
        }
    }

    private static void layoutMenu() {
        int menu = menuStack[menuIndex];
        // Menu ids map through the offset table at 612 to a definition at 539+base. The definition
        // holds the type, a parameter, then either a text source and index or an item count
        // followed by item ids.
        short base = menuData[menu + 612];
        menuType = menuData[539 + base];
        menuParam = menuData[539 + (base + 1)];
        itemCount = 0;
        firstVisible = 0;
        setTextScroll(0, false);
        int rowHeight = getFontHeight(1024) + 2;
        if (menuType == 5) {
            rowHeight = getRowHeight();
        }
        // The number of rows that fit is the working height, minus the footer line and the header
        // panel, divided by the row height.
        visibleRows = (234 - getFontHeight(1024) - 1 - getPanelHeight()) / rowHeight;
        // firstVisible is moved until the selection falls within the window. Because firstVisible
        // was just set to 0, in practice this only scrolls down.
        while (firstVisible > selectedItem) {
            firstVisible--;
        }
        while (firstVisible + visibleRows <= selectedItem) {
            firstVisible++;
        }
        if (menuType == 5) {
            visibleRows = (234 - getFontHeight(1024) - 1 - getPanelHeight()) / getRowHeight();
        } else {
            visibleRows = (234 - getFontHeight(1024) - 1 - getPanelHeight()) / (getFontHeight(1024) + 2);
        }
        if (menuType != 0 && menuType != 5) {
            if (menuType == 1) {
                String str = "";
                short source = menuData[539 + (base + 2)];
                short index = menuData[539 + (base + 3)];
                switch (source) {
                    case 1:
                        str = texts[index];
                        if (menu == 3) {
                            str = new StringBuffer().append(str).append("\n\n").append(texts[52]).toString();
                        }
                        break;
                    case 2:
                        if (index < 256) {
                            str = serializeScores(index);
                        }
                        break;
                    default:
                        break;
                }
                wrapText(1024, str, 10, getPanelHeight(), 300, 234 - getFontHeight(1024) - 1 - getPanelHeight(), 0, 0, 15, false);
                setTextScroll(-1, false);
                itemCount++;
            } else if (menuType == 2) {
                int screen = menu;
                heldKey = -1;
                switch (screen) {
                    case 9:
                    case 10:
                        {
                            int levels = 10;
                            byte reached = saveBuffer[35];
                            if (menuStack[menuIndex] == 9) {
                                if (!levelChosen) {
                                    // When first entering, the world row is taken from the highest
                                    // level reached, stored in save slot 35. Levels 1 to 10 give
                                    // row 0, 11 to 20 give row 1, and so on.
                                    levelRow = (reached - 1) / 10;
                                } else {
                                    levelRow = (levelWorld * 10 + levelScroll + levelRow) / 10;
                                }
                                levels = 6;
                            } else if (levelChosen && (reached - 1) / 10 != levelRow + levelScroll) {
                                levelRow = 0;
                                levelScroll = 0;
                            } else {
                                levelRow = (reached - 1) % 10;
                            }
                            levelScroll = 0;
                            // Keep the highlighted row inside the rows that fit on screen
                            if (levelRow >= (240 - (6 + getFontHeight(1024)) - (12 + getFontHeight(1024) + (6 + getFontHeight(1024)) + 2 + 18 + 1) - 2)
                                    / (getFontHeight(1024) + 2) - 1) {
                                levelScroll = levelRow - ((240 - (6 + getFontHeight(1024)) - (12 + getFontHeight(1024) + (6 + getFontHeight(1024)) + 2 + 18 + 1) - 2)
                                        / (getFontHeight(1024) + 2) - 2);
                                if ((levelRow = (240 - (6 + getFontHeight(1024)) - (12 + getFontHeight(1024) + (6 + getFontHeight(1024)) + 2 + 18 + 1) - 2)
                                        / (getFontHeight(1024) + 2) - 2) + levelScroll >= levels - 1) {
                                    levelRow = (240 - (6 + getFontHeight(1024)) - (12 + getFontHeight(1024) + (6 + getFontHeight(1024)) + 2 + 18 + 1) - 2)
                                            / (getFontHeight(1024) + 2) - 1;
                                    levelScroll = levels - (240 - (6 + getFontHeight(1024)) - (12 + getFontHeight(1024) + (6 + getFontHeight(1024)) + 2 + 18 + 1)
                                            - 2) / (getFontHeight(1024) + 2);
                                }
                            }
                            refreshLevelList();
                            break;
                        }
                    case 11:
                        buildChoiceText();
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
            for (int slot = 3; slot < menuData[539 + (base + 2)] + 3; slot++) {
                short entry;
                // State 2 hides the item, 0 marks it selectable
                if ((entry = menuData[539 + (base + slot)]) != -1 && menuData[628 + ((entry << 2) + 2)] != 2) {
                    visibleItems[itemCount] = entry;
                    if (firstEnabled == -1 && menuData[628 + ((entry << 2) + 2)] == 0) {
                        firstEnabled = itemCount;
                    }
                    itemCount++;
                }
            }
            // If the restored selection lands on an item that cannot be selected, the cursor jumps
            // to the first selectable item, when one exists.
            if (menuData[628 + ((visibleItems[selectedItem] << 2) + 2)] != 0 && firstEnabled > -1) {
                selectedItem = firstEnabled;
            }
        }
        if (pendingFeedback) {
            pendingFeedback = false;
            playClip(4, 200, 0);
        }
        updateCursorY();
    }

    private static void pushMenu(int menu) {
        // The current selection is saved before pushing, so that popMenu can restore it. menuStack
        // has room for 5 levels, and nothing here checks for overflow.
        if (menuIndex >= 0) {
            selectionStack[menuIndex] = selectedItem;
        }
        menuIndex++;
        menuStack[menuIndex] = menu;
        selectedItem = 0;
        layoutMenu();
    }

    private static void popMenu() {
        // This assumes at least one menu is under the current one. Popping from index 0 would
        // index the stack at -1.
        menuIndex--;
        selectedItem = selectionStack[menuIndex];
        layoutMenu();
    }

    private static int findItemIndex(int menu, int item) {
        short base = menuData[menu + 612];
        for (int j = 0; j < menuData[539 + (base + 2)]; j++) {
            if (menuData[539 + (base + 3 + j)] == item) {
                return j;
            }
        }
        return -1;
    }

    private static int measureItemWidth(int font) {
        int total = 0;
        int entry = visibleItems[selectedItem] << 2;
        short value = menuData[628 + (entry + 1)];
        StringBuffer stringBuffer;
        (stringBuffer = new StringBuffer()).append(texts[menuData[628 + (entry + 3)]]);
        if (menuData[entry + 628] == 4) {
            stringBuffer.append(" : ");
            stringBuffer.append(saveBuffer[value] != 0 ? texts[9] : texts[10]);
        } else if (menuData[entry + 628] == 5) {
            stringBuffer.append(" : ");
            // Volume rows need the label width plus 80 pixels for the bar, plus 2 and 5 pixels of
            // spacing.
            int width = measureText(1024, stringBuffer.toString()) + 80 + 2 + 5;
            int arrow;
            // The arrow size is half the font height, rounded up to an odd number so the arrow has
            // a centre pixel. The total width leaves room for an arrow on each side.
            if (((arrow = getFontHeight(1024) >> 1) & 1) == 0) {
                arrow++;
            }
            return width + arrow * 2;
        }
        return measureText(1024, stringBuffer.toString());
    }

    private static void updateCursorY() {
        if (menuType != 0 && menuType != 5) {
            cursorY = -1;
        } else {
            int rowHeight = getFontHeight(1024) + 2;
            if (menuType == 5) {
                rowHeight = getRowHeight();
            }
            // The cursor row is measured from the header panel and is relative to the first
            // visible row. -1 hides it, for text menus, custom menus and open dialogs.
            cursorY = getPanelHeight() + (selectedItem - firstVisible) * rowHeight;
        }
        if (dialogOpen) {
            cursorY = -1;
        }
    }

    private static void showArrows(boolean up, boolean down) {
        if (suppressHud) {
            return;
        }
        drawButtons(up, down);
    }

    private static void drawHeaderFooter(int leftLabel, int rightLabel) {
        if (suppressHud) {
            return;
        }
        textEffect = 0;
        graphics.setColor(16241540);
        if (leftLabel != -1) {
            drawText(1024, texts[leftLabel], 5, 240 - getFontHeight(0), 20);
        }
        if (rightLabel != -1) {
            drawText(1024, texts[rightLabel], 315, 240 - getFontHeight(0), 24);
        }
    }

    private static void drawMenu() {
        setClipRect(0, 0, 320, 240);
        if (dialogOpen) {
            drawBackground();
            int top = dialogY;
            textEffect = 0;
            graphics.setColor(16777215);
            drawTextBlock(1024, dialogX, top, textScroll >> 10);
            // The up arrow shows when lines have been scrolled past, and the down arrow while
            // lines remain below. Scroll is kept in 22.10 fixed point.
            showArrows(topLine > 0 || textScroll > 0, topLine < textLineCount - 1);
            drawHeaderFooter(1, 2);
            return;
        }
        if (introActive) {
            if (saveBuffer[36] == 1) {
                graphics.setColor(1010612);
                graphics.fillRect(0, 0, 320, 240);
            } else {
                introTimer += frameTime;
                introStep += frameTime;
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
                    canvas.keyPressed(menuData[31] - 50);
                }
                if (introPhase <= 4) {
                    graphics.setColor(1010612);
                    graphics.fillRect(0, 0, 320, 240);
                    int sprite = introPhase <= 2 ? 101 : 0;
                    drawSprite(sprite, 160, introY >> 16, 3, 0);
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
                                drawHeaderFooter(49, -1);
                                return;
                            }
                        }
                        introStep -= 10;
                    }
                }
                if (introPhase >= 5) {
                    drawSprite(2, 160, 0, 17, 0);
                    if (introPhase == 5) {
                        // In phase 5 the position moves upward by speed*frameTime, and the speed
                        // grows by 64 per millisecond.
                        introY -= introSpeed * frameTime;
                        introSpeed += frameTime << 6;
                        // The tile frame index goes from 0 to 3 over the 500 ms of phase 5. It is
                        // added to sprite 102.
                        int frame = (introTimer << 2) / 500;
                        for (int tileY = 0; tileY < 240; tileY += 64) {
                            for (int tileX = 0; tileX < 320; tileX += 64) {
                                drawSprite(frame + 102, tileX, tileY, 20, 0);
                            }
                        }
                    }
                    // The rising sprite is clamped so that it never goes above pixel 42 (2752512
                    // in 16.16).
                    if (introY < 2752512) {
                        introY = 2752512;
                    }
                    drawSprite(0, 160, introY >> 16, 3, 0);
                }
            }
            drawHeaderFooter(49, -1);
            return;
        }
        menuDrawn = true;
        drawBackground();
        int rowY = getPanelHeight();
        int hint = -1;
        int unusedOffset = 0;
        boolean canScrollUp = false;
        boolean canScrollDown = false;
        int backLabel;
        if (menuIndex > 0) {
            backLabel = 5;
        } else if (returnToMenu) {
            backLabel = 8;
        } else {
            backLabel = 7;
        }
        switch (menuType) {
            case 0:
                for (int row = firstVisible; row < itemCount && row - firstVisible < visibleRows; row++) {
                    int entry = visibleItems[row] << 2;
                    short type = menuData[entry + 628];
                    short value = menuData[628 + (entry + 1)];
                    short state = menuData[628 + (entry + 2)];
                    short label = menuData[628 + (entry + 3)];
                    String text = texts[label];
                    int color = 16777215;
                    if (type == 4) {
                        String prefix = new StringBuffer().append(text).append(" : ").toString();
                        if (saveBuffer[value] == 1) {
                            text = new StringBuffer().append(prefix).append(texts[9]).toString();
                        } else {
                            text = new StringBuffer().append(prefix).append(texts[10]).toString();
                        }
                    }
                    int textX = 160;
                    if (type == 5) {
                        text = new StringBuffer().append(text).append(" : ").toString();
                        int labelWidth;
                        int barX;
                        // The label and the 80-pixel bar are centred together on x=160. barX is
                        // where the label ends, and textX is the label's own centre, since the
                        // text is drawn centre-anchored.
                        textX = (barX = 160 - ((labelWidth = measureText(1024, text)) + 80 >> 1) + labelWidth) - (labelWidth >> 1);
                        if (value == 0) {
                            drawVolumeBar(barX, rowY + 1, 80, getFontHeight(1024), saveBuffer[1]);
                        } else {
                            drawVolumeBar(barX, rowY, 80, getFontHeight(1024), saveBuffer[value]);
                        }
                    }
                    if (state == 1) {
                        color = 5592405;
                    } else if (row == selectedItem) {
                        color = 16777215;
                        if (type == 4) {
                            hint = 6;
                        } else if (type == 5) {
                            if (value == 0) {
                                hint = saveBuffer[1] != 0 ? 10 : 9;
                            } else {
                                hint = saveBuffer[value] != 0 ? 10 : 9;
                            }
                        } else {
                            hint = 4;
                        }
                    }
                    textEffect = 0;
                    graphics.setColor(color);
                    drawText(1024, text, textX, rowY + 1, 17);
                    if ((type == 5 || type == 6) && row == selectedItem) {
                        int unusedEntry = entry;
                        int arrowRow = rowY + 1;
                        int unusedLeft = 1;
                        int unusedRight = 1;
                        if (!suppressHud) {
                            int arrowY = arrowRow;
                            int showRight = 1;
                            int showLeft = 1;
                            int itemWidth = measureItemWidth(1024);
                            if (showLeft != 0) {
                                drawSprite(5, 160 - itemWidth / 2, arrowY - 1, 17, 0);
                            }
                            if (showRight != 0) {
                                drawSprite(6, 160 + itemWidth / 2, arrowY - 1, 17, 0);
                            }
                        }
                    }
                    rowY += getFontHeight(1024) + 2;
                }
                if (firstVisible > 0) {
                    canScrollUp = true;
                }
                if (firstVisible < itemCount - visibleRows) {
                    canScrollDown = true;
                }
                showArrows(canScrollUp, canScrollDown);
                drawHeaderFooter(hint, backLabel);
                return;
            case 1:
                textEffect = 0;
                graphics.setColor(16777215);
                drawTextBlock(1024, 10, textTop, textScroll >> 10);
                showArrows(topLine > 0 || textScroll > 0, topLine < textLineCount - 1);
                drawHeaderFooter(-1, backLabel);
                return;
            case 2:
                drawCustomMenu(menuStack[menuIndex]);
                break;
            case 5:
                for (int row = firstVisible; row < itemCount && row - firstVisible < visibleRows; row++) {
                    int entry = visibleItems[row] << 2;
                    short type = menuData[entry + 628];
                    short state;
                    if ((state = menuData[628 + (entry + 2)]) != 1 && row == selectedItem) {
                        if (type != 4 && type != 5) {
                            hint = 4;
                        } else {
                            hint = 6;
                        }
                    }
                    int item = entry >> 2;
                    int itemY = rowY;
                    String text = texts[menuData[628 + ((item << 2) + 3)]];
                    int elapsed = currentTime - menuStartTime;
                    int position = findItemIndex(menuStack[menuIndex], item);
                    int textX = 160;
                    // Items slide in from the right one after another
                    if (elapsed < 500 + position * 50) {
                        textX = interpolate(320 + measureText(1024, text) / 2, 160, elapsed, 500 + position * 50);
                    }
                    graphics.setColor(16777215);
                    textEffect = 0;
                    drawText(1024, text, textX, itemY + 1, 17);
                    rowY += getRowHeight();
                }
                if (firstVisible > 0) {
                    canScrollUp = true;
                }
                if (firstVisible < itemCount - visibleRows) {
                    canScrollDown = true;
                }
                showArrows(canScrollUp, canScrollDown);
                drawHeaderFooter(hint, backLabel);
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
                if (saveBuffer[1] > 0) {
                    saveBuffer[1] = 0;
                } else {
                    saveBuffer[1] = 64;
                }
            } else if (step > 0) {
                // Each step changes the volume by 8 out of a range of 0..64. Going past 64 wraps
                // the level to 0, and going below 0 wraps it to 64, so repeated presses cycle
                // through the levels.
                if ((saveBuffer[1] += 8) > 64) {
                    saveBuffer[1] = 0;
                }
            } else if ((saveBuffer[1] -= 8) < 0) {
                saveBuffer[1] = 64;
            }
            // The sound-enabled flag in slot 0 follows the volume in slot 1. Volume 0 turns sound
            // off; any other level turns it on and preloads the clips before the volume is
            // applied.
            if (saveBuffer[1] == 0) {
                saveBuffer[0] = 0;
            } else {
                saveBuffer[0] = 1;
                preloadSounds();
            }
            setVolume(saveBuffer[1]);
            return;
        }
    }

    private static void drawVolumeBar(int x, int y, int width, int height, int level) {
        // The segment width is kept in 24.8 fixed point so that the division by 8 keeps its
        // fraction. With a width of 80, the segment is 2560 in fixed point, or 10 pixels.
        int segment = (width << 8) / 8;
        for (int i = 0; i < 8; i++) {
            // level*8/64 is the number of lit segments. For example, level 64 lights all 8, level
            // 24 lights 3, and level 0 lights none.
            if (level << 3 >> 6 > i) {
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
        if (loadedScoreTable != table || scoreTable == null) {
            loadScores(table);
        }
        for (int i = 0; i < 5; i++) {
            // The result is the first of the five ranks whose score is strictly beaten. A tie does
            // not displace an entry, and -1 means the score does not qualify.
            if (score > scoreTable[i]) {
                return i;
            }
        }
        return -1;
    }
}
