/*
 * Drives the game in the headless harness frame by frame through the three ways play can end: a
 * cleared level shows its scores, opens the next level on the map and is saved; losing the last
 * life runs through Game Failed, the scores and name input into the records; and beating the last
 * level's boss leads through the ending to name input. Engine fields are read by path; st.9 reads
 * 0 for scores, -1 for Game Failed, 1 for name input, 2 for records and 3 for the ending.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class AfterLevelTest {
    private GameHarness h;

    /**
     * Runs after every test, passed or failed, so the game loop stops before the next test starts
     * its own emulator; h is whichever harness came last, since restart replaces it.
     */
    @After
    public void stop() throws Exception {
        h.stop();
    }


    /** Sets a bomb off at once on the first unit's cell. */
    private void bombTheFirstUnit() throws Exception {
        byte[] unit = (byte[]) h.list("units").get(0);
        // unit[1] and unit[2] are the unit's column and row, and a fuse of 1 sets the bomb off on
        // the next frame.
        h.bomb(unit[1], unit[2], 1);
    }

    @Test
    public void aClearedLevelShowsItsScoresAndOpensTheNextOnTheMap() throws Exception {
        h = GameHarness.start().toMap().toPlay();
        // With the units list emptied, the level reaches CLEARED within eight frames.
        h.list("units").removeAllElements();
        h.frames(1);
        h.set("canvas.engine.face.0", (byte) 23);
        h.set("canvas.engine.face.1", (byte) 15);
        h.until("CLEARED", 8);
        assertEquals(0, h.eng("st.9"));
        for (int i = 0; i < 6; i++) {
            assertTrue("no score below 0", h.eng("scores." + i) >= 0);
        }
        assertEquals("the lives", 3, h.eng("scores.5"));
        // Tapped before st.4 turns 1, the soft key leaves the screen on CLEARED; the same key
        // after that leads to the map.
        h.tap(-6);
        assertEquals("the soft key waits until the scores are shown", h.eng("CLEARED"), h.eng("screen"));
        h.await(12, () -> h.eng("st.4") == 1);
        h.tap(-6);
        h.until("MAP", 1);
        assertEquals("level 1 cleared", 1, h.eng("map.0.0"));
        assertEquals("level 2 open", 42, h.eng("map.0.2"));
        // restart reuses the record store, so slotInfo.0.0 read in the new game shows that the
        // cleared level was saved.
        h = h.restart();
        assertEquals("saved", 1, h.eng("slotInfo.0.0"));
    }

    @Test
    public void theLastLifeLostLeadsThroughGameFailedAndNameInputToTheRecords() throws Exception {
        h = GameHarness.continueAt(4).toPlay();
        h.set("canvas.engine.face.9", (byte) 1);
        h.set("canvas.engine.face.23", (byte) 1);
        h.list("units").addElement(new byte[]{0, 1, 1, 8, 16, 0, 0, 0, 0, 1, 0});
        h.until("FAILED", 30);
        assertEquals("Game Failed", -1, h.eng("st.9"));
        h.frames(3);
        int[] middle = new int[1];
        h.screen.getRGB(middle, 0, 1, 0, 160, 1, 1);
        // The pixel at x 0, y 160 is non-black once the bars are drawn, while st.5 still lags
        // behind st.15.
        assertTrue("the bars open while the title drops", (middle[0] & 0xFFFFFF) != 0 && h.eng("st.5") < h.eng("st.15"));
        h.await(20, () -> h.eng("st.0") == h.eng("st.10") && h.eng("st.5") == h.eng("st.15"));
        h.tap(-6);
        assertEquals("the scores", 0, h.eng("st.9"));
        assertEquals("without lives", 0, h.eng("scores.5"));
        h.tap(-6);
        assertEquals("the total enters the five best", 1, h.eng("st.9"));
        h.tap('2');
        h.tap('6');
        h.tap('8');
        h.tap('6');
        h.tap('6');
        assertEquals("three columns", 2, h.eng("st.0"));
        h.tap('5');
        assertEquals("the records", 2, h.eng("st.9"));
        assertEquals("the new row blinks", 0, h.eng("st.2"));
        assertEquals(25, h.eng("records.0.0"));
        assertEquals(1, h.eng("records.0.1"));
        // records.0.5 and records.0.6 form one two-byte value, high byte first; since each byte
        // lies in -128 to 127, a sum of 256 means 1 and 0.
        assertEquals(256, h.eng("records.0.6") + 256 * h.eng("records.0.5"));
        h.tap(-7);
        h.until("MENU", 1);
        // continueAt(4) prepared three cleared levels, and losing the game leaves that count
        // unchanged.
        assertEquals("the slot keeps its levels", 3, h.eng("slotInfo.0.0"));
        h = h.restart();
        assertEquals("the record was stored", 25, h.eng("records.0.0"));
        assertEquals(3, h.eng("slotInfo.0.0"));
    }

    @Test
    public void theLastLevelEndsInTheEndingThenTheRecords() throws Exception {
        h = GameHarness.continueAt(40).toPlay();
        byte[] boss = (byte[]) h.list("units").get(0);
        assertEquals(13, boss[0]);
        h.blastBoss(1);
        // boss[9] counts the hits left and boss[6] the mark shown: 2 while it wobbles, 3 with one
        // hit left.
        assertEquals("one hit left shows its mark", 3, boss[6]);
        bombTheFirstUnit();
        h.await(3, () -> h.list("units").isEmpty());
        h.frames(22);
        h.tap('5');
        h.until("CLEARED", 6);
        h.await(12, () -> h.eng("st.4") == 1);
        h.tap(-6);
        assertEquals("the ending", 3, h.eng("st.9"));
        h.await(6, () -> h.eng("st.0") == 4);
        h.tap('5');
        h.await(6, () -> h.eng("st.9") != 3);
        assertEquals("name input", 1, h.eng("st.9"));
        h.tap('5');
        h.tap(-7);
        h.until("MENU", 1);
        // continueAt(40) saved 39 cleared levels; clearing the last one brings the slot to 40.
        assertEquals("the slot has all 40", 40, h.eng("slotInfo.0.0"));
    }
}
