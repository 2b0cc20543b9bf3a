import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts MainMidlet as MicroEmulator's headless launcher starts it (in its own MIDlet
 * class loader), sends keys as the device sends them and reads what the game keeps.
 */
final class Phone {
    /**
     * The negative key codes the device sends for the arrows, fire and the two soft keys.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /**
     * Headless.main runs once per JVM. Later starts reinitialise the MIDlet through Common
     * instead.
     */
    private static boolean launched;
    Class<?> game;
    Object screen;

    /** Starts the MIDlet on empty record stores, as on a phone where it never ran. */
    static Phone fresh() throws Exception {
        stop();
        wipe();
        return start();
    }

    /** Starts the MIDlet, or starts it again with fresh classes, ending a running one first. */
    static Phone start() throws Exception {
        stop();
        if (!launched) {
            launched = true;
            Headless.main(new String[] {"MainMidlet"});
        } else {
            // getInstance is not public, hence setAccessible. initMIDlet(true) starts MainMidlet
            // in a new class loader, so its static fields start fresh.
            Method common = Class.forName("org.microemu.app.Common").getDeclaredMethod("getInstance");
            common.setAccessible(true);
            common.invoke(null).getClass().getMethod("initMIDlet", boolean.class).invoke(common.invoke(null), true);
        }
        Phone phone = new Phone();
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        // Loaded through the MIDlet's class loader, because GameScreen is loaded anew on every
        // start and keeps its state in static fields.
        phone.game = midlet.getClass().getClassLoader().loadClass("GameScreen");
        phone.screen = phone.get("instance");
        return phone;
    }

    Object get(String name) throws Exception {
        Field f = game.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    int num(String name) throws Exception {
        Object v = get(name);
        // Booleans read as 1 or 0, so checks can compare them as numbers.
        return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
    }

    void set(String name, Object value) throws Exception {
        Field f = game.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Runs one of the game's own methods, found by name and argument count. */
    Object call(String name, Object... args) throws Exception {
        for (Method m : game.getDeclaredMethods()) {
            // Only the name and argument count are matched. With two such overloads, whichever
            // reflection lists first is called. Primitive arguments are passed boxed.
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** One press and release of a key, with time for the game thread to read each. */
    void press(int code) throws Exception {
        // Runs on the caller's thread. The game thread takes the events from its key log.
        game.getMethod("keyPressed", int.class).invoke(screen, code);
        read();
        game.getMethod("keyReleased", int.class).invoke(screen, code);
        read();
    }

    /** Waits until the game thread has taken the key events from its log. */
    private void read() throws Exception {
        // Waits at most 1 s for the log to empty, without failing, then 40 ms more for the event
        // to take effect.
        for (int i = 0; i < 200 && num("keyLogCount") > 0; i++)
            Thread.sleep(5);
        Thread.sleep(40);
    }

    interface Check {
        boolean ok() throws Exception;
    }

    /** Waits until the check holds; fails the test when it does not within the time. */
    void waitFor(String what, long ms, Check check) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what + " (menu " + menu() + ", item " + item()
                        + ", inGame " + num("inGame") + ", gameState " + num("gameState") + ", dialogs "
                        + num("menuDialogOpen") + num("gameDialogOpen") + ")");
            Thread.sleep(20);
        }
        Thread.sleep(150); // lets the screen finish its own set-up, which clears the key log
    }

    /** The menu on screen and the item under the cursor. */
    int menu() throws Exception {
        int depth = num("menuDepth");
        // A negative depth means no menu, which is reported as -1.
        return depth < 0 ? -1 : ((int[]) get("menuStack"))[depth];
    }

    int item() throws Exception {
        return ((int[]) get("menuItems"))[num("menuCursor")];
    }

    /** Presses down until the cursor stands on the item; fails when the menu has no such item. */
    void select(int item) throws Exception {
        // At most 12 DOWNs, so a menu that wraps is searched about once around.
        for (int i = 0; i < 12 && item() != item; i++)
            press(DOWN);
        if (item() != item)
            throw new AssertionError("item " + item + " not in menu " + menu());
        press(FIRE);
    }

    /** Answers the sound question, skips the title and waits for the main menu. */
    Phone toMainMenu(boolean sound) throws Exception {
        // Also checks introActive, so that only the start-up sound question is answered.
        waitFor("the sound question", 10000, () -> num("menuDialogOpen") == 1 && num("introActive") == 1);
        press(sound ? FIRE : SOFT_RIGHT);
        waitFor("the title", 5000, () -> num("titleReady") == 1);
        press(FIRE);
        waitFor("the main menu", 5000, () -> num("introActive") == 0 && menu() == 0);
        return this;
    }

    /** From the main menu: New game, the world and level lists, then the level's dialogs, to play. */
    Phone play(int world, int step) throws Exception {
        select(1);
        if (num("menuDialogOpen") == 1)
            press(FIRE); // overwrite the saved game
        pick(world);
        pick(step);
        return toPlay();
    }

    /** Moves the cursor of the world or level list to the row and chooses it. */
    void pick(int row) throws Exception {
        // The chosen row is the cursor plus the scroll offset, reached in up to 30 moves.
        for (int i = 0; i < 30 && num("listCursor") + num("listScroll") != row; i++)
            press(num("listCursor") + num("listScroll") > row ? UP : DOWN);
        int menu = menu();
        // Up to three FIREs, stopping as soon as the list is left or a game starts.
        for (int i = 0; i < 3 && menu() == menu && num("startRequested") == 0 && num("inGame") == 0; i++) {
            press(FIRE); // a key pressed while the game clears its key log is lost, as on a phone
            Thread.sleep(100);
        }
    }

    /** Confirms the dialogs at a level's start until the piece falls. */
    Phone toPlay() throws Exception {
        waitFor("the game", 5000, () -> num("inGame") == 1 && get("boardCells") != null);
        // Up to six start dialogs, each given 600 ms to slide in.
        for (int i = 0; i < 6 && num("gameDialogOpen") == 1; i++) {
            Thread.sleep(600);
            press(FIRE);
        }
        waitFor("the falling piece", 8000, () -> num("gameState") == 0 && num("pieceCell") > -1);
        return this;
    }

    /** Empties every coloured cell of the board, as clearing them all would. */
    void clearBoard() throws Exception {
        int[] cells = (int[]) get("boardCells");
        // Only values 1..32 count as coloured. Other values, such as loseGame's 100, stay.
        for (int i = 0; i < 240; i++)
            if (cells[i] > 0 && cells[i] < 33)
                cells[i] = 0;
        set("pieceCell", -1);
        set("boardChanged", true);
    }

    /** Stacks the board up to its top rows with the given score, and waits for the game-over box. */
    void loseGame(int score) throws Exception {
        set("gameScore", score);
        int[] cells = (int[]) get("boardCells");
        // Rows are 16 cells wide. Cells 48..239 are filled with 100, a value clearBoard leaves
        // alone.
        for (int i = 48; i < 240; i++)
            cells[i] = 100;
        // Cells 32..47 cycle through colours 1, 2, 3, so no two neighbours match and nothing pops
        // before the game ends.
        for (int i = 32; i < 48; i++)
            cells[i] = 1 + i % 3;
        set("pieceCell", -1);
        set("boardChanged", true);
        waitFor("the game-over box", 5000, () -> num("gameState") == 12 && num("gameDialogOpen") == 1);
        Thread.sleep(600); // the box slides in before it takes keys
    }

    /** From play: the pause menu, its "main menu" item and Yes, then the main menu. */
    void quitToMenu() throws Exception {
        press(SOFT_RIGHT);
        waitFor("the pause menu", 3000, () -> menu() == 2);
        select(12);
        press(FIRE);
        waitFor("the main menu", 5000, () -> num("inGame") == 0 && menu() == 0 && num("menuDepth") == 0);
    }

    /** Closes the running MIDlet as the phone does, through destroyApp. */
    static void stop() throws Exception {
        // After the game ends, another MIDlet may be current, hence the class-name check.
        MIDlet midlet = launched ? MIDletBridge.getCurrentMIDlet() : null;
        if (midlet != null && midlet.getClass().getName().equals("MainMidlet")) {
            // Read before destroyApp, so the game thread can still be joined after it.
            Field thread = midlet.getClass().getClassLoader().loadClass("GameScreen").getField("gameThread");
            Thread running = (Thread) thread.get(null);
            midlet.getClass().getMethod("destroyApp", boolean.class).invoke(midlet, true);
            // Joins for at most 5 s. A thread still running after that is left running.
            if (running != null)
                running.join(5000);
        }
    }

    /** True once the MIDlet has ended itself. */
    static boolean ended() {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        return midlet == null || !midlet.getClass().getName().equals("MainMidlet");
    }

    /** Brings the emulator up once, so its record stores can be reached before a start. */
    private static void ready() throws Exception {
        // Record stores can be reached only once the emulator is up, so the first call starts and
        // stops the MIDlet once.
        if (!launched) {
            start();
            stop();
        }
    }

    /** Deletes every record store, so the next start is a first start. */
    static void wipe() throws Exception {
        ready();
        String[] names = RecordStore.listRecordStores();
        // listRecordStores gives null when there are no stores.
        for (int i = 0; names != null && i < names.length; i++)
            RecordStore.deleteRecordStore(names[i]);
    }

    /** Types a name into the game's TextBox and presses its OK command, as the device does. */
    void enterName(String name) throws Exception {
        waitFor("the name entry", 5000, () -> num("textInputOpen") == 1);
        Class<?> midlet = game.getClassLoader().loadClass("MainMidlet");
        Field display = midlet.getDeclaredField("display");
        display.setAccessible(true);
        // The name entry replaces the game screen, so the current Displayable is the TextBox.
        javax.microedition.lcdui.TextBox box = (javax.microedition.lcdui.TextBox)
                ((javax.microedition.lcdui.Display) display.get(null)).getCurrent();
        box.setString(name);
        ((javax.microedition.lcdui.CommandListener) screen).commandAction((javax.microedition.lcdui.Command) get("okCommand"), box);
        waitFor("the game screen", 5000, () -> num("textInputOpen") == 0);
    }

    /** Writes a record store before a start, as an earlier run of the game left it. */
    static void store(String name, byte[] data) throws Exception {
        ready();
        RecordStore rs = RecordStore.openRecordStore(name, true);
        // Tests always read record 1, so data is added to an empty store and overwrites record 1
        // otherwise.
        if (rs.getNumRecords() == 0)
            rs.addRecord(data, 0, data.length);
        else
            rs.setRecord(1, data, 0, data.length);
        rs.closeRecordStore();
    }

    static byte[] record(String store) throws Exception {
        RecordStore rs;
        try {
            // A missing store gives null rather than an exception.
            rs = RecordStore.openRecordStore(store, false);
        } catch (Exception e) {
            return null;
        }
        try {
            return rs.getRecord(1);
        } finally {
            rs.closeRecordStore();
        }
    }
}
