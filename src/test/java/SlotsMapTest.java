/*
 * Goes from the save slots to the world map and on to a level start, for an empty slot and for a
 * prepared one. A third test checks that clearing a slot stays cleared after a restart.
 * prepareSlot writes a slot, and only the restarted harness reads it as saved data. toSlot goes
 * from the menu to the slot list and confirms slot 0 or slot 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.After;
import org.junit.Test;

public class SlotsMapTest {
    private GameHarness h;

    @After
    public void stop() throws Exception {
        h.stop();
    }

    private void toSlot(int i) throws Exception {
        h.toMenu();
        h.tap('5');
        h.until("SLOTS", 10);
        // Only slot 1 needs '8' to move the selection down.
        if (i == 1) {
            h.tap('8');
        }
        h.tap('5');
    }

    @Test
    public void anEmptySlotShowsTheStoryThenTheMapThenTheLevelStart() throws Exception {
        h = GameHarness.start();
        toSlot(0);
        h.until("MAP", 2);
        h.await(200, () -> h.eng("st.0") == 4);
        // Once st.0 reaches 4, the strip scroll value changes within a single frame.
        int scroll = h.eng("stripScroll.1.1");
        h.frames(1);
        assertNotEquals("the strip scrolls", scroll, h.eng("stripScroll.1.1"));
        h.tap('5');
        h.await(200, () -> h.eng("st.0") == 12);
        // Open map entries hold the level plus 40, so 41 means the hero stands on level 1; moving
        // right to locked level 2 leaves mapHero.1.0 at 0.
        assertEquals("the hero stands on level 1", 1, h.eng("map.0.0") - 40);
        assertEquals(0, h.eng("mapHero.1.0") + h.eng("mapHero.1.1"));
        h.tap('6');
        assertEquals("level 2 is locked", 0, h.eng("mapHero.1.0"));
        // '5' opens the level dialog on Game Start (st.2 at 1), and '5' again starts level 1 with
        // status 0, a plain level.
        h.tap('5');
        assertEquals("Game Start", 1, h.eng("st.2"));
        h.tap('5');
        h.until("LEVEL_START", 20);
        assertEquals(1, h.eng("level"));
        assertEquals("a plain level's goal", 0, h.eng("gameStatus.0"));
    }

    @Test
    public void aSavedSlotContinuesToTheMapWhereClearedLevelsAreOpen() throws Exception {
        h = GameHarness.start();
        h.prepareSlot(1, 5, 1, 0, 3);
        h = h.restart();
        toSlot(1);
        assertEquals("the slot opens its choices", 1, h.eng("st.2"));
        h.tap('5');
        h.until("MAP", 1);
        // A saved slot skips the story; the map enters at st.0 8, and the one frame run by until
        // moves it to 9.
        assertEquals("no story: the map opens at 8, one frame on", 9, h.eng("st.0"));
        h.await(200, () -> h.eng("st.0") == 12);
        // Map entries read as level + 40 when open, a small value for a cleared level whose
        // crystal was found, and -(level + 80) when locked, so level 6 is 46 and level 8 is -88.
        assertEquals("level 6 open", 6 + 40, h.eng("map.2.8"));
        assertEquals("level 4 cleared, its crystal found", 4, h.eng("map.0.6"));
        assertEquals("level 8 locked, its crystal hidden", -(8 + 80), h.eng("map.2.4"));
        // Left toward locked level 7 leaves mapHero.1.0 at 8, and up reaches cleared level 5 at 0.
        h.tap('4');
        assertEquals("level 7 is locked", 8, h.eng("mapHero.1.0"));
        h.tap('2');
        assertEquals("up to cleared level 5", 0, h.eng("mapHero.1.1"));
        assertEquals(-1, h.eng("markers.4"));
        // '5' opens the level dialog and -7 closes it; a second -7 leaves the map for the menu.
        h.tap('5');
        h.tap(-7);
        assertEquals("the right soft key closes the dialog", 0, h.eng("st.2"));
        h.tap(-7);
        h.until("MENU", 5);
    }

    @Test
    public void clearDataEmptiesTheSavedSlot() throws Exception {
        h = GameHarness.start();
        h.prepareSlot(0, 3, 0, 0, 3);
        h = h.restart();
        toSlot(0);
        // Down and '5' choose clearing, and slotInfo.0.0 drops to 0 at once. It still reads 0
        // after the restart, so the empty slot was written out.
        h.tap('8');
        h.tap('5');
        assertEquals(0, h.eng("slotInfo.0.0"));
        h = h.restart();
        assertEquals("the empty slot was saved", 0, h.eng("slotInfo.0.0"));
    }
}
