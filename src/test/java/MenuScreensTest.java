/*
 * Drives the main menu with harness key taps and reads engine fields by path to check the Help,
 * Options, Score, New and About screens. Each test opens its screen, pages through it or changes
 * it within limits, and returns to the menu. Each test stores its harness in h, and the @After
 * method stops it. The open helper is the shared step: it moves the cursor to an item, confirms it
 * and asserts the screen it leads to.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.After;
import org.junit.Test;

public class MenuScreensTest {
    private GameHarness h;

    @After
    public void stop() throws Exception {
        h.stop();
    }

    /** Steps the main menu right to the item, confirms it and checks the screen it opens. */
    private void open(int item, int path) throws Exception {
        // The loop ends only when the cursor reaches the item, so item must be an index the cursor
        // can land on.
        while (h.eng("cursor.0") != item) {
            h.tap(-4);
        }
        h.tap(-5);
        // menuPath.0 names the screen that opened, so open(2, 1) expects the Help item to set it
        // to 1.
        assertEquals(path, h.eng("menuPath.0"));
    }

    @Test
    public void helpPagesTurnWithinTheirCountAndAnimateTheItemPictures() throws Exception {
        h = GameHarness.start().toMenu();
        open(2, 1);
        // '4' on the first page must leave the page index at 0 rather than take it below the first
        // page.
        h.tap('4');
        assertEquals("no page before the first", 0, h.eng("cursor.1"));
        // Five taps of '6' ask for more pages than exist, and the index must stop at 3, the last
        // of four pages of 16 lines each.
        for (int i = 0; i < 5; i++) {
            h.tap('6');
        }
        assertEquals("64 lines make four pages", 3, h.eng("cursor.1"));
        // Two picture frame counters are sampled, at index 4 on this page and index 0 on the page
        // before, and both must change over two frames.
        int frame = h.eng("helpFrames.4");
        int bomb = h.eng("helpFrames.0");
        h.frames(2);
        assertNotEquals("the crystal's frames move", frame, h.eng("helpFrames.4"));
        assertNotEquals("so do the bomb's of the page before", bomb, h.eng("helpFrames.0"));
        h.tap(-7);
        assertEquals(0, h.eng("menuPath.0"));
    }

    @Test
    public void optionsChangeWithinTheirRangesAndAreKeptAcrossAStart() throws Exception {
        h = GameHarness.start().toMenu();
        open(3, 2);
        int volume = h.eng("settings.0");
        // Right on option 0, the volume, raises it by one, which the check after restart expects
        // as volume + 1.
        h.tap(-4);
        // Up from option 0 wraps to the last option, index 5.
        h.tap('2');
        assertEquals("up from volume wraps to the key layout", 5, h.eng("cursor.1"));
        // Two rights leave the layout at 1, so it stops at its last value instead of wrapping.
        h.tap('6');
        h.tap('6');
        assertEquals("layout stops at its last value", 1, h.eng("settings.5"));
        // Down from 5 wraps to 0, and a second down reaches 1, the difficulty.
        h.tap('8');
        h.tap('8');
        assertEquals("difficulty follows volume", 1, h.eng("cursor.1"));
        h.tap('4');
        assertEquals("difficulty stops at 0", 0, h.eng("settings.1"));
        h.tap(-7);
        // Restarting checks that the changed volume and layout were stored and read back on the
        // next start.
        h = h.restart();
        assertEquals(volume + 1, h.eng("settings.0"));
        assertEquals(1, h.eng("settings.5"));
    }

    @Test
    public void scoreNewAndAboutOpenAndReturn() throws Exception {
        h = GameHarness.start().toMenu();
        open(4, 3);
        // The sum is 0 when both sampled table entries are 0, as on a first run.
        assertEquals("a first run shows the empty table", 0, h.eng("records.0.3") + h.eng("records.4.6"));
        h.tap(-7);
        open(5, 4);
        h.tap(-7);
        open(6, 5);
        // '6' on the one-page About text must keep the page index at 0.
        h.tap('6');
        assertEquals("the about text is one page", 0, h.eng("cursor.1"));
        String[] about = (String[]) h.get("canvas.engine.about");
        assertEquals("no line under the logo strip", "", about[6] + about[7]);
        assertEquals("the version below it", "Version 1.0", about[8]);
        h.frames(2);
        h.tap(-7);
        assertEquals(0, h.eng("menuPath.0"));
    }
}
