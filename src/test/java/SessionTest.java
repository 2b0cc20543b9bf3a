/*
 * Drives the game through the Phone launcher helper and checks session behaviour by reading and
 * setting the game's fields by name and by reading its record store. Each test begins with
 * Phone.fresh() and moves through menus with select and press, then uses waitFor, which takes a
 * description, a timeout in milliseconds and a condition on fields such as inGame, menu() and
 * gameState. The saved game is checked in two ways: through the ints decoded by saved(), and by
 * launching a second game with Phone.start() that must resume it. Interruptions are imitated by
 * calling pauseApp and startApp on the MicroEmulator MIDlet access object.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import javax.microedition.media.Player;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Endless mode, pause, quitting, the saved game and interruptions, through the headless launcher. */
public class SessionTest {

    /** The header of record "savegame": score, level, and the 240 board cells after eight ints. */
    static int[] saved() throws Exception {
        // The header holds 8 ints and the board 240, so 248 ints are read, which is 992 bytes; a
        // shorter record makes readInt throw EOFException and fails the test.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(Phone.record("savegame")));
        int[] values = new int[248];
        for (int i = 0; i < values.length; i++)
            values[i] = in.readInt();
        return values;
    }

    /**
     * Counts as playing only while a current player exists and is in the STARTED state, so a
     * paused, stopped or missing player all read as silent.
     */
    static boolean playing(Phone p) throws Exception {
        Player player = (Player) p.get("currentPlayer");
        return player != null && player.getState() == Player.STARTED;
    }

    @Test
    public void endlessSpeedsUpAddsColoursAndEndsInItsOwnTable() throws Exception {
        Phone p = Phone.fresh().toMainMenu(false);
        p.select(19);
        p.toPlay();
        assertEquals(1, p.num("endlessMode"));
        int speed = p.num("baseDropSpeed");
        int colours = p.num("colorCount");
        // Moves the survival clock close to the first step, so the speed-up comes within the
        // three-second wait rather than after real play.
        p.set("survivalTime", 14500);
        p.waitFor("the first speed-up", 3000, () -> p.num("speedLevel") == 1);
        // Each speed-up is expected to add exactly 4 to baseDropSpeed.
        assertEquals(speed + 4, p.num("baseDropSpeed"));
        // Both the clock and the level are moved ahead, so the next step is the fourth, which must
        // add one colour.
        p.set("survivalTime", 59500);
        p.set("speedLevel", 3);
        p.waitFor("a new colour", 3000, () -> p.num("speedLevel") == 4);
        assertEquals(colours + 1, p.num("colorCount"));

        p.loseGame(40000);
        assertEquals(1, p.num("gameFinishing")); // the endless box has no retry
        p.press(Phone.FIRE);
        p.enterName("End");
        p.waitFor("the endless table", 8000, () -> p.num("inGame") == 0 && p.menu() == 12);
        assertTrue(((String) p.get("text")).contains("End"));
        assertTrue(((String) p.get("text")).contains("50,000")); // the endless defaults
        // After an endless game no savegame record remains, and byte 36 of saveData is expected to
        // be 0.
        assertNull(Phone.record("savegame"));
        assertEquals(0, ((byte[]) p.get("saveData"))[36]);
    }

    @Test
    public void pauseMenuResumesTheSameMomentAndOffersOptionsAndHelp() throws Exception {
        Phone p = Phone.fresh().toMainMenu(false).play(0, 0);
        p.press(Phone.SOFT_RIGHT);
        p.waitFor("the pause menu", 3000, () -> p.num("inGame") == 0 && p.menu() == 2);
        // The piece position and a copy of the board are taken on entering the pause menu; an
        // unchanged pieceCell after half a second shows that play has stopped.
        int cell = p.num("pieceCell");
        int[] board = ((int[]) p.get("boardCells")).clone();
        Thread.sleep(500);
        assertEquals("the game stands still", cell, p.num("pieceCell"));
        p.select(4); // options
        assertEquals(1, p.menu());
        p.press(Phone.SOFT_RIGHT);
        p.select(6); // help
        assertEquals(4, p.menu());
        // Back from help returns to the pause menu (2), not to the main menu.
        p.press(Phone.SOFT_RIGHT);
        assertEquals(2, p.menu());
        p.select(11); // resume
        p.waitFor("the game", 3000, () -> p.num("inGame") == 1);
        assertArrayEquals(board, (int[]) p.get("boardCells"));
        p.press(Phone.SOFT_RIGHT);
        p.waitFor("the pause menu", 3000, () -> p.num("inGame") == 0 && p.menu() == 2);
        p.press(Phone.SOFT_RIGHT); // back resumes too
        p.waitFor("the game", 3000, () -> p.num("inGame") == 1);
    }

    @Test
    public void quittingSavesTheGameAndContinueResumesItAfterARestart() throws Exception {
        Phone p = Phone.fresh().toMainMenu(false).play(0, 0);
        // Starting a level writes the save at once, so index 1 (the level) already reads 1 before
        // any quit.
        assertEquals(1, saved()[1]); // the level start wrote the saved game
        p.set("gameScore", 1234);
        p.set("multiplier", 2);
        int[] board = ((int[]) p.get("boardCells")).clone();
        p.press(Phone.SOFT_RIGHT);
        p.select(12);
        // The quit item opens a confirmation; back answers No and leaves the pause menu showing.
        p.press(Phone.SOFT_RIGHT); // No: still paused
        assertEquals(2, p.menu());
        p.press(Phone.FIRE); // item 12 again
        p.press(Phone.FIRE); // Yes
        p.waitFor("the main menu", 5000, () -> p.num("inGame") == 0 && p.menu() == 0 && p.num("menuDepth") == 0);
        assertNull("the game is freed", p.get("boardCells"));
        assertEquals(1234, saved()[0]);
        // After a quit, Continue (item 0) leads the main menu.
        assertEquals(0, ((int[]) p.get("menuItems"))[0]); // Continue is shown
        p.select(0);
        p.toPlay();
        assertEquals(1, p.num("level"));
        assertEquals(1234, p.num("gameScore"));
        assertEquals(2, p.num("multiplier"));

        // A second launch must read the record written above, go through only the sound question
        // and land in the saved level.
        Phone q = Phone.start(); // a saved game starts at once after the sound question
        q.waitFor("the sound question", 10000, () -> q.num("menuDialogOpen") == 1);
        q.press(Phone.SOFT_RIGHT);
        q.toPlay();
        assertEquals(1, q.num("level"));
        assertEquals(1234, q.num("gameScore"));
        assertEquals(2, q.num("multiplier"));
        int[] resumed = (int[]) q.get("boardCells");
        // Only cell values from 1 to 32 are compared; empty cells and values of 33 and up may
        // differ after the reload.
        for (int i = 0; i < 240; i++)
            if (board[i] > 0 && board[i] < 33)
                assertEquals("cell " + i, board[i], resumed[i]);
    }

    @Test
    public void quittingDuringTheLevelClearSavesTheNextLevelWithItsBonus() throws Exception {
        Phone p = Phone.fresh().toMainMenu(false).play(0, 0);
        p.clearBoard();
        p.waitFor("the level-complete box", 5000, () -> p.num("gameState") == 23);
        // The bonus is read while the level-complete box shows; the save must then hold level 2
        // and a score equal to it, so the bonus is counted before the quit.
        int bonus = p.num("cellsRemaining");
        p.quitToMenu();
        assertEquals(2, saved()[1]);
        assertEquals(bonus, saved()[0]);
        p.select(0);
        p.toPlay();
        assertEquals(2, p.num("level"));
        assertEquals(bonus, p.num("gameScore"));
    }

    @Test
    public void interruptionsPauseTheGameAndStopTheSoundThenItCarriesOn() throws Exception {
        Phone p = Phone.fresh();
        p.waitFor("the sound question", 10000, () -> p.num("menuDialogOpen") == 1);
        p.press(Phone.FIRE);
        p.waitFor("the title", 5000, () -> p.num("titleReady") == 1);
        MIDletAccess window = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
        // Hiding the game on the title sets isHidden, and on restore the game skips straight to
        // the main menu.
        window.pauseApp(); // minimised on the title: skips ahead
        assertEquals(1, p.num("isHidden"));
        Thread.sleep(500);
        window.startApp(); // restored
        p.waitFor("the main menu", 5000, () -> p.num("introActive") == 0 && p.menu() == 0);

        p.play(0, 0);
        // Done twice, so a second interruption must pause and resume just like the first.
        for (int time = 0; time < 2; time++) {
            p.waitFor("the level music", 3000, () -> playing(p));
            window.pauseApp(); // minimised during play
            p.waitFor("the pause menu", 3000, () -> p.num("inGame") == 0 && p.menu() == 2);
            int score = p.num("gameScore");
            int[] board = ((int[]) p.get("boardCells")).clone();
            assertFalse(playing(p));
            window.startApp();
            // Waiting here lets late lifecycle calls arrive before resuming, so the test checks
            // that they do not disturb the pause.
            Thread.sleep(500); // MicroEmulator's own late calls come in here
            p.select(11);
            p.waitFor("the game", 3000, () -> p.num("inGame") == 1);
            assertEquals(score, p.num("gameScore"));
            assertArrayEquals(board, (int[]) p.get("boardCells"));
        }
        // Resuming must start the level music again.
        p.waitFor("the level music again", 3000, () -> playing(p));
    }
}
