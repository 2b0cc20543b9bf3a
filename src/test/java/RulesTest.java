import static org.junit.Assert.*;

import org.junit.Test;

/** Rules the game's jobs rest on, each checked where a slip once gave a wrong result. */
public class RulesTest {

    @Test
    public void theMultiplierBadgeDoesNotFlyInAtTheFirstGame() throws Exception {
        Phone p = Phone.fresh().toMainMenu(false);
        p.select(1);
        p.pick(0);
        p.press(Phone.FIRE);
        p.waitFor("the game", 5000, () -> p.num("inGame") == 1 && p.get("boardCells") != null);
        // Sampled 20 times, 20 ms apart, so the badge must stay unset for about 400 ms and not
        // just at one instant.
        for (int i = 0; i < 20; i++, Thread.sleep(20))
            assertEquals(-1, p.num("multiplierFlyTime"));
    }

    @Test
    public void aColumnBeamSparesSpecialsAndCentresItsPopupOnItself() throws Exception {
        Phone p = Phone.fresh().toMainMenu(false).play(0, 0);
        // Cells are indexed row * 16 + column, so the beam is row 13, column 6 (214) and the
        // diamond is row 12, column 5 (197).
        int beam = 13 * 16 + 6, above = 12 * 16 + 5;
        int[] cells = (int[]) p.get("boardCells");
        int[] timers = (int[]) p.get("cellTimers");
        cells[above] = 34; // a diamond special in the strip above the beam
        cells[beam] = 35;
        timers[beam] = -100; // the beam pops and fires
        p.set("pieceCell", -1);
        p.set("boardChanged", true);
        p.waitFor("the beam's popup", 3000, () -> p.num("popupCount") > 0);
        int[] popups = (int[]) p.get("scorePopups");
        // The popup's position is read from the high 16 bits of its entries.
        assertEquals(p.call("cellCenterX", beam), popups[100] >> 16);
        assertEquals(p.call("cellCenterY", beam), popups[120] >> 16);
        assertEquals("the diamond above the beam is spared", 34, ((int[]) p.get("boardCells"))[above]);
    }

    @Test
    public void theScoreKeepsCountingUpThroughASecondGain() throws Exception {
        Phone p = Phone.fresh().toMainMenu(false).play(0, 0);
        p.set("pendingScore", 1000); // a gain being counted up on the HUD
        p.set("scoreTimer", 5000);
        ((int[]) p.get("cellTimers"))[14 * 16 + 1] = -100; // and a gem popping
        p.set("pieceCell", -1);
        p.set("boardChanged", true);
        p.waitFor("the second gain", 3000, () -> p.num("popupCount") > 0);
        assertTrue("still counting", p.num("pendingScore") > 500);
        // The first gain must still be counting up, and not be added to the score at once when the
        // second arrives.
        assertTrue(p.num("gameScore") < 500);
    }
}
