/*
 * Tests of the start-up, the main menu, options, text pages, high-score and award pages and the
 * reset items, all driven through Phone. Each test starts on wiped record stores, and some start
 * again with Phone.start to see what stayed in the records. The numbers passed to select are item
 * ids from menuItems, not row positions: Phone.select presses DOWN until the id under the cursor
 * matches, then FIRE. menu() reads the id of the menu on top of menuStack.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Start, menus and settings, played through MainMidlet in MicroEmulator's headless launcher. */
public class MenuTest {

    @Test
    public void startAsksForSoundShowsTitleThenMainMenu() throws Exception {
        Phone p = Phone.fresh();
        p.waitFor("the sound question", 10000, () -> p.num("menuDialogOpen") == 1);
        // A LEFT that leaves menuDialogOpen at 1 shows the question ignores sideways keys.
        p.press(Phone.LEFT); // does nothing in the question
        assertEquals(1, p.num("menuDialogOpen"));
        p.press(Phone.FIRE); // Yes
        // Yes turns sound on (byte 0) and sets the volume byte to 16.
        assertEquals(1, ((byte[]) p.get("saveData"))[0]);
        assertEquals(16, ((byte[]) p.get("saveData"))[1]);
        p.waitFor("the title", 5000, () -> p.num("titleReady") == 1);
        p.press(Phone.UP); // any title key skips it
        p.waitFor("the main menu", 5000, () -> p.num("introActive") == 0 && p.menu() == 0);
        p.waitFor("the menu music", 5000, () -> SessionTest.playing(p));

        // A restart without a wipe still asks the sound question.
        Phone q = Phone.start();
        q.waitFor("the sound question", 10000, () -> q.num("menuDialogOpen") == 1);
        q.press(Phone.SOFT_RIGHT); // No
        assertEquals(0, ((byte[]) q.get("saveData"))[0]);
        q.waitFor("the title", 5000, () -> q.num("titleReady") == 1);
        q.press(Phone.FIRE);
        q.waitFor("the main menu", 5000, () -> q.num("introActive") == 0 && q.menu() == 0);
    }

    @Test
    public void mainMenuMovesOpensBacksAndExits() throws Exception {
        Phone p = Phone.fresh().toMainMenu(false);
        // item() gives the id under the cursor, so id 1 here means the first row shown is not
        // Continue.
        assertEquals(1, p.item()); // Continue is hidden without a saved game
        p.press(Phone.UP);
        assertEquals(5, p.item()); // wraps to Exit
        p.press(Phone.DOWN);
        assertEquals(1, p.item()); // skips the hidden Continue
        p.select(4); // Options
        assertEquals(1, p.menu());
        p.press(Phone.SOFT_RIGHT);
        assertEquals(0, p.menu());
        p.press(Phone.SOFT_RIGHT); // back at the root asks before leaving
        assertEquals(1, p.num("menuDialogOpen"));
        p.press(Phone.SOFT_RIGHT); // No
        assertEquals(0, p.num("menuDialogOpen"));
        assertFalse(Phone.ended());
        p.select(5); // Exit
        p.press(Phone.FIRE); // Yes
        p.waitFor("the MIDlet to end", 5000, Phone::ended);
        // The options record is there once the MIDlet has ended.
        assertNotNull(Phone.record("ropt"));
    }

    @Test
    public void volumeIsSteppedStoredAndFoundAfterRestart() throws Exception {
        Phone p = Phone.fresh().toMainMenu(false);
        p.select(4);
        // Sound was refused at start, so item 16 starts from mute.
        p.select(16);
        byte[] options = (byte[]) p.get("saveData");
        assertEquals(64, options[1]); // select toggles mute to max
        assertEquals(1, options[0]);
        p.press(Phone.LEFT);
        p.press(Phone.LEFT);
        // Each step is 8: two LEFT presses from 64 give 64 - 2 * 8 = 48.
        assertEquals(48, options[1]);
        p.press(Phone.FIRE); // back to mute: sound off
        assertEquals(0, options[1]);
        assertEquals(0, options[0]);
        p.press(Phone.RIGHT);
        // One step up from mute gives 8 and turns sound back on.
        assertEquals(8, options[1]);
        assertEquals(1, options[0]);
        // The volume is written to "ropt" at once, not only on exit.
        assertEquals(8, Phone.record("ropt")[1]);

        Phone q = Phone.start();
        q.toMainMenu(true); // Yes brings back the saved volume
        // Yes at the question brings back 8, not the 16 a first start gives.
        assertEquals(8, ((byte[]) q.get("saveData"))[1]);
    }

    @Test
    public void textPagesWrapShowIconsScrollAndGoBack() throws Exception {
        Phone p = Phone.fresh().toMainMenu(false);
        p.select(6); // Help
        p.select(17); // Controls
        assertEquals(6, p.menu());
        // A positive run length shows inline icons were laid out on the Controls page.
        assertTrue("inline icons laid out", p.num("itemRunLength") > 0);
        p.press(Phone.SOFT_RIGHT);
        p.press(Phone.SOFT_RIGHT);
        p.select(8); // About
        assertEquals(3, p.menu());
        // String 52 must appear in the About text.
        assertTrue(((String) p.get("text")).contains((String) ((Object[]) p.get("stringTable"))[52]));
        assertTrue("wrapped into several lines", p.num("scrollLines") > 1);
        p.press(Phone.UP); // already at the top
        assertEquals(0, p.num("topLine"));
        p.press(Phone.DOWN);
        p.press(Phone.DOWN);
        // The scroll moves over time, so the test waits for topLine to reach 2 after the two DOWN
        // presses.
        p.waitFor("the scroll", 2000, () -> p.num("topLine") == 2);
        p.press(Phone.UP);
        p.waitFor("the scroll back", 2000, () -> p.num("topLine") == 1);
        p.press(Phone.SOFT_RIGHT);
        assertEquals(0, p.menu());
    }

    @Test
    public void highScoreTablesStartWithDefaultsAndSlide() throws Exception {
        Phone p = Phone.fresh().toMainMenu(false);
        // The first table shown holds 50,000, and RIGHT moves to the one holding 600,000; there
        // are only two, so a second RIGHT wraps.
        p.select(3);
        assertEquals(12, p.menu());
        assertTrue(((String) p.get("text")).contains("50,000"));
        p.press(Phone.RIGHT);
        p.waitFor("the normal table", 2000, () -> ((String) p.get("text")).contains("600,000"));
        // Both high-score records exist once the tables have been shown.
        assertNotNull(Phone.record("4200"));
        assertNotNull(Phone.record("4201"));
        p.press(Phone.RIGHT); // wraps back to the endless table
        p.waitFor("the endless table", 2000, () -> ((String) p.get("text")).contains("50,000"));
        p.press(Phone.FIRE); // does nothing here
        assertEquals(12, p.menu());
        p.press(Phone.SOFT_RIGHT);
        assertEquals(0, p.menu());
    }

    @Test
    public void awardsPageShowsLockedAndEarnedAwards() throws Exception {
        Phone p = Phone.fresh().toMainMenu(false);
        ((byte[]) p.get("saveData"))[16 + 1] = 1; // award 1 earned earlier
        // saveData is the live array, so the award set just before shows with no record written;
        // award n is byte 16 + n.
        Object[] strings = (Object[]) p.get("stringTable");
        p.select(2);
        assertEquals(11, p.menu());
        // Locked awards show format 85 filled with the award's name; names run from string 60, so
        // award 1 is 61.
        String locked = ((String) strings[85]).replace("%1", (String) strings[60]);
        assertEquals(locked, p.get("text"));
        p.press(Phone.RIGHT);
        String earned = ((String) strings[91]).replace("%1", (String) strings[61]);
        p.waitFor("the earned award", 2000, () -> earned.equals(p.get("text")));
        p.press(Phone.LEFT);
        // From award 1, two LEFT presses reach award 0, then wrap to index 18.
        p.press(Phone.LEFT); // wraps to the last of the 19 awards
        p.waitFor("the last award", 2000, () -> strings[90].equals(p.get("text")));
        assertEquals(18, p.num("awardIndex"));
        p.waitFor("the slide's end", 2000, () -> p.num("slideMode") == 0);
        p.press(Phone.SOFT_RIGHT);
        // After the awards' slide, the first key on the high scores must still switch the table.
        p.select(3); // the high scores: the first key switches the table
        p.press(Phone.RIGHT);
        p.waitFor("the normal table", 2000, () -> ((String) p.get("text")).contains("600,000"));
    }

    @Test
    public void resetsAskFirstAndDoWhatTheySay() throws Exception {
        Phone p = Phone.fresh().toMainMenu(false);
        byte[] options = (byte[]) p.get("saveData");
        // Progress 25 is saved through the game's own saveGame, as an earlier game would leave it.
        options[3] = 25; // progress of an earlier game, with a saved game
        p.call("saveGame");
        // addScore puts 900000 at row 0 of table 1, whose record "4201" is read below.
        assertEquals(0, p.call("addScore", 1, "Tester", 900000, 0, 0, null));
        p.select(3); // views the endless table, which stays the one in use
        p.press(Phone.SOFT_RIGHT);
        // A saved game makes id 0 (Continue) the first item.
        assertEquals(0, ((int[]) p.get("menuItems"))[0]); // Continue shown
        p.select(4);
        p.select(7); // reset scores
        p.press(Phone.SOFT_RIGHT); // No
        assertEquals(900000, java.nio.ByteBuffer.wrap(Phone.record("4201")).getInt());
        // The cursor is still on the reset item, so FIRE opens it again and a second FIRE answers
        // Yes; "4201" then starts at the 600,000 default.
        p.press(Phone.FIRE);
        p.press(Phone.FIRE); // Yes
        assertEquals(600000, java.nio.ByteBuffer.wrap(Phone.record("4201")).getInt());
        assertEquals("the endless table is judged against its own rows", 1, p.call("findThresholdIndex", 0, 40000));

        p.select(24); // reset progress
        p.press(Phone.SOFT_RIGHT); // No
        assertEquals(25, Phone.record("ropt")[3]);
        p.press(Phone.FIRE);
        p.press(Phone.FIRE); // Yes
        // Yes clears both the progress byte and the saved-game byte.
        assertEquals(0, Phone.record("ropt")[3]);
        assertEquals(0, Phone.record("ropt")[36]);
        p.press(Phone.SOFT_RIGHT);
        // menuItems[0] becomes 1, so the first item shown is New game again.
        assertEquals(1, ((int[]) p.get("menuItems"))[0]); // Continue gone with the saved game

        // Progress is stored again so the delete-all item has data to remove.
        options[3] = 25;
        p.call("saveOptions");
        p.select(4);
        p.select(10); // delete all data and quit
        p.press(Phone.FIRE);
        p.waitFor("the MIDlet to end", 5000, Phone::ended);
        // "4201" is gone, while "ropt" exists again with progress 0.
        assertNull(Phone.record("4201"));
        assertEquals(0, Phone.record("ropt")[3]);
    }
}
