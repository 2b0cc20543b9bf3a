/*
 * End-to-end tests of play that drive the MIDlet through Phone, which presses keys and reads or
 * sets GameScreen's static fields by reflection. Most tests start from wiped record stores. Two of
 * them stop the MIDlet, wipe it and seed the "ropt" and "savegame" records before starting again,
 * so play begins far into the game. The tests cover locked worlds and levels, piece controls and
 * scoring, the level-ten bonus and trophy, game over with high-score names, and the ending after
 * level 60.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import org.junit.Test;

/** The normal game, played through MainMidlet in MicroEmulator's headless launcher. */
public class GameTest {

    /** The settings record of a player who has reached the given level (0-based). */
    static byte[] progress(int reached) {
        // A 37-byte record, all zero except byte 3; tests write it to "ropt" through Phone.store
        // before a start.
        byte[] options = new byte[37];
        options[3] = (byte) reached;
        return options;
    }

    /**
     * Phone.fresh wipes every record store, so this runs with no progress and no saved game.
     */
    @Test
    public void newGameRefusesLockedWorldsAndLevelsThenStartsOne() throws Exception {
        Phone p = Phone.fresh().toMainMenu(false);
        p.select(1);
        // Menu 9 is the world list here: the FIRE below that stays on 9 shows the refusal, and a
        // good pick moves on to 10.
        assertEquals(9, p.menu());
        p.press(Phone.DOWN);
        p.press(Phone.FIRE); // world 2 is locked
        assertEquals(9, p.menu());
        p.press(Phone.UP);
        p.press(Phone.FIRE);
        assertEquals(10, p.menu());
        p.press(Phone.DOWN);
        p.press(Phone.FIRE); // level 2 is locked
        // startRequested still at 0 proves the locked row started nothing.
        assertEquals(0, p.num("startRequested"));
        p.press(Phone.UP);
        p.press(Phone.FIRE);
        p.toPlay();
        assertEquals(1, p.num("level"));
        assertEquals(1, Phone.record("ropt")[36]); // the level start saved the game

        // The level start set ropt byte 36, so the New game chosen next meets a saved game.
        p.quitToMenu();
        p.select(1); // New game over a saved game asks first
        assertEquals(1, p.num("menuDialogOpen"));
        p.press(Phone.SOFT_RIGHT); // No
        // Back on menu 0 with byte 36 still 1 shows that No left the saved game alone.
        assertEquals(0, p.menu());
        assertEquals(1, Phone.record("ropt")[36]);
    }

    /**
     * Checks of the piece's position compare only its low four bits, since the piece keeps falling
     * between presses.
     */
    @Test
    public void keysMoveFlipSwapAndDropThePieceAndGroupsScore() throws Exception {
        Phone p = Phone.fresh().toMainMenu(false).play(0, 0);
        int cell = p.num("pieceCell");
        p.press(Phone.LEFT);
        // Joins the new column with the starting row, so a row change in between cannot fail the
        // check: from cell 37 (row 2, column 5), LEFT gives column 4, and 4 | 32 = 36.
        assertEquals(cell - 1, p.num("pieceCell") & 15 | (cell & ~15) );
        p.press(Phone.RIGHT);
        p.press(Phone.RIGHT);
        assertEquals((cell + 1) & 15, p.num("pieceCell") & 15);
        // Cloned so the comparison is made against the tiles before the swap, even if the game
        // changes the same array in place.
        int[] piece = ((int[]) p.get("pieceTiles")).clone();
        p.press(Phone.FIRE); // swaps the side gems
        int[] swapped = (int[]) p.get("pieceTiles");
        assertEquals(piece[1], swapped[2]);
        assertEquals(piece[2], swapped[1]);
        int orientation = p.num("pieceOrientation");
        p.press(Phone.UP); // flips
        assertEquals(-orientation, p.num("pieceOrientation"));
        int meter = p.num("healthBarWidth");
        // Alternates fast drops with a left or right move chosen by clock parity until some group
        // scores, capped at 60 s; FIRE clears any dialog that would hold the keys.
        long end = System.currentTimeMillis() + 60000;
        while (p.num("gameScore") == 0 && System.currentTimeMillis() < end) {
            p.press(Phone.DOWN); // drops fast
            p.press(System.currentTimeMillis() % 2 == 0 ? Phone.LEFT : Phone.RIGHT);
            if (p.num("gameDialogOpen") == 1)
                p.press(Phone.FIRE);
        }
        assertTrue("a group of four popped and scored", p.num("gameScore") > 0);
        // The meter width was read before play, so it must shrink within 3 s of the score.
        p.waitFor("the level meter to go down", 3000, () -> p.num("healthBarWidth") < meter);
    }

    @Test
    public void leftSoftKeyRemindsOfTheObjective() throws Exception {
        Phone p = Phone.fresh().toMainMenu(false).play(0, 0);
        p.press(Phone.SOFT_LEFT);
        assertEquals(10, p.num("gameState"));
        assertEquals(1, p.num("gameDialogOpen"));
        p.press(Phone.LEFT); // the piece does not move under the dialog
        // Gives the dialog time to slide in before FIRE, as loseGame does.
        Thread.sleep(600);
        p.press(Phone.FIRE);
        p.waitFor("play again", 3000, () -> p.num("gameState") == 0 && p.num("gameDialogOpen") == 0);
    }

    @Test
    public void completingLevelTenPaysTheBonusOnceGivesTheTrophyAndOpensWorldTwo() throws Exception {
        // The seeded record must be in place before start, so the MIDlet is stopped and the stores
        // wiped first; step 9 is the tenth level, and level counts from 1.
        Phone.stop();
        Phone.wipe();
        Phone.store("ropt", progress(9));
        Phone p = Phone.start().toMainMenu(false).play(0, 9);
        assertEquals(10, p.num("level"));
        p.clearBoard();
        p.waitFor("the level-complete box", 5000, () -> p.num("gameState") == 23);
        // The score was 0 before the box, so after one payment gameScore equals exactly this
        // bonus; a second payment would double it.
        int bonus = p.num("cellsRemaining");
        p.press(Phone.FIRE); // skips the box: the bonus is paid at once
        p.waitFor("the bonus", 3000, () -> p.num("pendingScore") == 0 && p.num("gameScore") > 0);
        Thread.sleep(300);
        assertEquals("the bonus is paid once", bonus, p.num("gameScore"));
        // Award bytes start at index 16 of saveData, so this is award 0.
        assertEquals(1, ((byte[]) p.get("saveData"))[16]); // award: world 1 complete
        // Up to 20 presses, 500 ms apart, to clear the award banner and trophy dialog until the
        // level changes.
        for (int i = 0; i < 20 && p.num("level") == 10; i++) {
            Thread.sleep(500);
            p.press(Phone.FIRE); // the award banner and the trophy dialog
        }
        p.waitFor("level 11", 10000, () -> p.num("level") == 11);
        assertEquals(1, Phone.record("ropt")[10]); // trophy of world 1
        p.quitToMenu();
        p.select(2); // the award shows as earned
        Object[] strings = (Object[]) p.get("stringTable");
        // Strings 91 and 60 are the earned-award format and award 0's name, as the awards test
        // also uses them.
        assertEquals(((String) strings[91]).replace("%1", (String) strings[60]), p.get("text"));
        p.press(Phone.SOFT_RIGHT);
        p.select(1);
        p.press(Phone.FIRE); // overwrite the saved game
        p.pick(1); // world 2 is open now
        assertEquals(10, p.menu());
        p.pick(0);
        p.toPlay();
        assertEquals(11, p.num("level"));
    }

    @Test
    public void gameOverRetriesOrQuitsAndAHighScoreAsksForAName() throws Exception {
        Phone p = Phone.fresh().toMainMenu(false).play(0, 0);
        p.loseGame(1000);
        p.press(Phone.FIRE); // Retry
        // Any of gameState 0, 3 or 4 counts as the restarted level.
        p.waitFor("the level again", 8000, () -> p.num("gameState") == 0 || p.num("gameState") == 3 || p.num("gameState") == 4);
        assertEquals(0, p.num("gameScore"));
        p.toPlay();
        assertEquals(1, p.num("level"));

        // 150000 is big enough to enter the table, so Quit leads to name entry.
        p.loseGame(150000);
        p.press(Phone.SOFT_RIGHT); // Quit
        p.enterName(""); // an empty name is taken as it is
        p.waitFor("the high scores", 8000, () -> p.num("inGame") == 0 && p.menu() == 12);
        assertEquals(0, Phone.record("ropt")[36]); // the saved game is cleared
        assertTrue(((String) p.get("text")).contains("150,000"));

        // Phone.start restarts with fresh classes but keeps the record stores, so the score must
        // come back from "4201".
        Phone q = Phone.start().toMainMenu(false);
        // getInt(16) reads the fifth int of the record.
        assertEquals(150000, java.nio.ByteBuffer.wrap(Phone.record("4201")).getInt(4 * 4)); // kept
        q.select(1);
        // The saved game was cleared above, so no overwrite question comes; the two FIRE presses
        // take the first world and level rows.
        q.press(Phone.FIRE);
        q.press(Phone.FIRE);
        q.toPlay();
        q.loseGame(700000);
        q.press(Phone.SOFT_RIGHT);
        q.enterName("Ann");
        q.waitFor("the high scores", 8000, () -> q.num("inGame") == 0 && q.menu() == 12);
        // 700000 is above the 600,000 default top, so Ann's row comes first.
        assertTrue((String) q.get("text"), ((String) q.get("text")).startsWith("\u00141. Ann"));
    }

    @Test
    public void level60EndsWithTheCreditsThenTheHighScores() throws Exception {
        Phone.stop();
        Phone.wipe();
        byte[] options = progress(59);
        // Bytes 35 and 36 are set with the progress, and a "savegame" record is written next, so
        // the start can go straight back to level 60.
        options[35] = 60;
        options[36] = 1;
        Phone.store("ropt", options);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream save = new DataOutputStream(bytes);
        // Eight header ints, then 240 board cells, the board size that Phone's clearBoard walks.
        int[] head = {500000, 60, 1, 0, 0, 0, 0, 0}; // score, level, multiplier, ...
        for (int v : head)
            save.writeInt(v);
        for (int i = 0; i < 240; i++)
            save.writeInt(i == 231 ? 1 : 0); // one gem left on the board
        Phone.store("savegame", bytes.toByteArray());

        Phone p = Phone.start();
        // toMainMenu is not used: after the sound question a saved game starts at once, with no
        // title or menu.
        p.waitFor("the sound question", 10000, () -> p.num("menuDialogOpen") == 1);
        p.press(Phone.FIRE); // with sound
        p.toPlay(); // a saved game starts at once
        assertEquals(60, p.num("level"));
        assertEquals(500000, p.num("gameScore"));
        p.clearBoard();
        p.waitFor("the level-complete box", 15000, () -> p.num("gameState") == 23);
        // The same player object after SOFT_RIGHT, with inGame still 1, shows the ending was not
        // paused and the music was not restarted.
        Object jingle = p.get("currentPlayer");
        p.press(Phone.SOFT_RIGHT); // no pause during the ending, and the music goes on
        Thread.sleep(300);
        assertEquals(1, p.num("inGame"));
        assertSame(jingle, p.get("currentPlayer"));
        // Up to 30 presses to get through the dialogs until creditsPhase reaches 3.
        for (int i = 0; i < 30 && p.num("creditsPhase") < 3; i++) {
            Thread.sleep(500);
            p.press(Phone.FIRE);
        }
        p.waitFor("the credits", 10000, () -> p.num("creditsPhase") >= 3);
        p.press(Phone.FIRE); // skips them
        p.enterName("Eve");
        p.waitFor("the high scores", 8000, () -> p.num("inGame") == 0 && p.menu() == 12);
        assertTrue(((String) p.get("text")).contains("Eve"));
        assertEquals(0, Phone.record("ropt")[36]); // the game is over: no saved game
    }
}
