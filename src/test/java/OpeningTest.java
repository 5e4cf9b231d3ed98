/*
 * Follows a fresh start through the opening screens to the main menu, and the Exit item from its
 * splash to the end of the MIDlet. The first test waits for each opening screen in order, answers
 * the music prompt, then checks the loading bar and how the menu cursor wraps. The second test
 * checks that the soft key is ignored until the exit animation reaches its end, and that it then
 * stops the canvas.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class OpeningTest {
    private GameHarness h;

    @After
    public void stop() throws Exception {
        h.stop();
    }

    @Test
    public void openingLeadsToTheMenuWhoseItemsSkipTheHiddenContinue() throws Exception {
        h = GameHarness.start();
        int[] order = {h.eng("NOTICE"), h.eng("LOGOS"), h.eng("TITLE"), h.eng("MUSIC")};
        for (int screen : order) {
            h.await(80, () -> h.eng("screen") == screen);
        }
        h.tap(-6);
        assertTrue((Boolean) h.get("canvas.engine.musicOn"));
        h.until("LOAD_MENU", 2);
        h.until("MENU", 12);
        assertEquals("loading filled its bar", 8, h.eng("states." + h.eng("LOAD_MENU") + ".0"));
        h.await(200, () -> h.eng("st.5") == 2);
        h.tap(-4);
        // From Start at 0, right skips the hidden Continue at 1 and lands on 2, and two lefts go
        // back to 0 and then wrap to 7.
        assertEquals(2, h.eng("cursor.0"));
        h.tap(-3);
        h.tap(-3);
        assertEquals("left from Start wraps to Exit", 7, h.eng("cursor.0"));
    }

    @Test
    public void exitPlaysTheSplashThenTheRightSoftKeyEndsTheMidlet() throws Exception {
        h = GameHarness.start().toMenu();
        // '4' from Start wraps to Exit, and '5' confirms it.
        h.tap('4');
        h.tap('5');
        h.until("EXIT", 2);
        h.tap(-7);
        // A tap of -7 just after the splash opens must not leave it, so the screen stays EXIT
        // while st.0 counts up to 69.
        assertEquals("the soft key waits for the animation", h.eng("EXIT"), h.eng("screen"));
        h.await(200, () -> h.eng("st.0") >= 69);
        // press holds the key down; once the MIDlet is destroyed, running frames may throw
        // IllegalStateException, and that is taken as the expected end.
        h.press(-7);
        try {
            h.frames(3);
        } catch (IllegalStateException destroyed) {
            // the loop ended and destroyApp ran
        }
        assertTrue((Boolean) h.get("canvas.stopped"));
        // The midlet no longer having a context means it was destroyed.
        assertFalse(org.microemu.MIDletBridge.getMIDletContext(h.midlet) != null);
    }
}
