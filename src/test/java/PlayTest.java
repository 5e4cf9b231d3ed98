/*
 * Plays level 1 through the harness and checks walking, the camera, bombs and their flames, enemy
 * deaths, losing a life, the gate and the pause menu. The play helper removes every block and
 * enemy from the 25-column, 17-row grid. The tests then place their own blocks, pickups, bombs and
 * enemies by writing engine fields directly. Each cell is held in both the flat cells.1 array and
 * the blocks grid, so play and block write both views to keep them in step.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;

public class PlayTest {
    /**
     * W is the grid width in cells, and cell (c, r) sits at index r * W + c of the flat array.
     */
    private static final int W = 25;
    private GameHarness h;

    @After
    public void stop() throws Exception {
        h.stop();
    }

    /** Level 1 in play, its blocks and enemies taken away so the tests place their own. */
    private void play() throws Exception {
        h = GameHarness.start().toMap().toPlay();
        // Cell value 3 marks a block; index i maps to row i / W and column i % W in the grid, so
        // for example i = 29 is row 1, column 4.
        for (int i = 0; i < 17 * W; i++) {
            if (h.eng("cells.1." + i) == 3) {
                h.set("canvas.engine.cells.1." + i, (byte) -1);
                h.set("canvas.engine.blocks." + i / W + "." + i % W + ".0", (byte) -1);
            }
        }
        // With no units left, the gate test finds the gate already open.
        h.list("units").removeAllElements();
    }


    /**
     * Byte 0 of a blocks entry is an intact block; the flame test sees it turn to 1 while it
     * breaks and to -1 once it is gone.
     */
    private void block(int c, int r) throws Exception {
        h.set("canvas.engine.cells.1." + (r * W + c), (byte) 3);
        h.set("canvas.engine.blocks." + r + "." + c + ".0", (byte) 0);
    }

    private boolean flameAt(int c, int r) throws Exception {
        // Flame records hold the column at index 1 and the row at index 2.
        for (Object f : h.list("flames")) {
            if (((byte[]) f)[1] == c && ((byte[]) f)[2] == r) {
                return true;
            }
        }
        return false;
    }

    /** Holds a play key until the hero stands in its next cell. */
    private void walk(int key) throws Exception {
        h.press(key);
        h.frames(1);
        h.release(key);
        h.frames(4);
    }

    @Test
    public void theHeroWalksCellToCellWallsStopItAndTheCameraFollows() throws Exception {
        play();
        // Up from the start row meets the border, so the row stays 1 and only the facing changes.
        walk('2');
        assertEquals("the border stops it", 1, h.eng("face.1"));
        assertEquals("it faces up", 1, h.eng("face.4"));
        h.press('6');
        h.frames(2);
        assertEquals("half way, by pixels", 16, h.eng("face.2"));
        // Holding right for 100 frames runs to column 23, and the camera stops at 240 - 25 * 16 =
        // -160.
        h.frames(100);
        h.release('6');
        h.frames(4);
        assertEquals("the right border stops it", 23, h.eng("face.0"));
        assertEquals("the camera stops at the level's edge", 240 - W * 16, h.eng("cam.0.2"));
        // One cell left, then down into a pillar, so the row stays 1.
        walk('4');
        walk('8');
        assertEquals("a pillar stops it", 1, h.eng("face.1"));
    }

    @Test
    public void flamesStopAtWallsEndAtBlocksAndSetOffBombs() throws Exception {
        play();
        block(4, 1);
        h.set("canvas.engine.pickups.0", new int[]{0, 0, 14, 4, 1, 0});
        // slotData.0.2.1 starts at 1 so that collecting the bomb +1 pickup later shows as 2.
        h.set("canvas.engine.slotData.0.2.1", (byte) 1);
        // The hero starts at (1, 1) and lays bombs at (3, 1) and (2, 1), then steps down to (1,
        // 2), out of the row.
        walk('6');
        walk('6');
        h.tap('5');
        walk('4');
        h.tap('5');
        walk('4');
        walk('8');
        assertEquals("two bombs laid", 2, h.list("bombs").size());
        byte[] first = (byte[]) h.list("bombs").get(0);
        // first[10] counts down on the first bomb; one frame after it reaches 10 or less, first[5]
        // must read 4, the shake.
        h.await(200, () -> first[10] <= 10);
        h.frames(1);
        assertEquals("it shakes in its last second", 4, first[5]);
        // Once the first bomb is gone, its flames have reached the second bomb, whose counter must
        // then read 1.
        h.await(200, () -> h.list("bombs").size() < 2);
        assertEquals("the other bomb is set off", 1, ((byte[]) h.list("bombs").get(0))[10]);
        h.frames(1);
        // The (3, 1) bomb's flames reach the block at (4, 1) and (3, 2), and the (2, 1) bomb's
        // flames reach (1, 1). The pillar at (2, 2) and the cell past the block get no flame.
        assertTrue(flameAt(4, 1) && flameAt(3, 2) && flameAt(1, 1));
        assertTrue("a pillar stops them", !flameAt(2, 2));
        assertTrue("the block ends them", !flameAt(5, 1));
        assertEquals("the hero below is safe", 0, h.eng("face.5"));
        assertEquals("the block breaks", 1, h.eng("blocks.1.4.0"));
        // After the block is gone, the first redraw record holds its column, 4, and the pickup
        // under it shows.
        h.await(200, () -> h.eng("blocks.1.4.0") == -1);
        Vector redraw = h.list("redraw");
        assertEquals("its floor is redrawn", 4, ((byte[]) redraw.get(0))[0]);
        assertEquals("its pickup shows", 1, h.eng("pickups.0.5"));
        h.frames(10);
        // From (1, 2), up and three cells right reaches (4, 1), where the pickup lies.
        walk('2');
        for (int i = 0; i < 3; i++) {
            walk('6');
        }
        assertEquals("bomb +1 fills a HUD box", 2, h.eng("slotData.0.2.1"));
        assertEquals(50, h.eng("toolScore"));
    }

    @Test
    public void flamesKillEnemiesAndAnEnemysTouchCostsALife() throws Exception {
        play();
        h.bomb(5, 1, 2);
        // This unit must die in the flames of the bomb at (5, 1) within 4 frames, for 100 points
        // and one death effect.
        h.list("units").addElement(new byte[]{0, 6, 1, 8, 16, 2, 0, 0, 0, 1, 0});
        h.await(4, () -> h.list("units").isEmpty());
        assertEquals(100, h.eng("enemyScore"));
        assertEquals("its death effect", 1, h.list("deaths").size());
        h.frames(10);
        h.list("units").addElement(new byte[]{0, 1, 5, 8, 16, 1, 0, 0, 0, 1, 0});
        int lives = h.eng("face.9");
        // face.5 at 6 marks the hero struck by the second unit, and 12 more frames let the hero
        // restart.
        h.await(80, () -> h.eng("face.5") == 6);
        h.frames(12);
        assertEquals("a life less", lives - 1, h.eng("face.9"));
        // Column plus row equal to 2 holds at (1, 1), the start cell.
        assertEquals("the hero restarts by the start", 1, h.eng("face.0") + h.eng("face.1") - 1);
        assertTrue("blinking", h.eng("face.11") > 0);
    }

    @Test
    public void theGateOpensWhenNoEnemyIsLeftAndEnteringItClearsTheLevel() throws Exception {
        play();
        // With no units, one frame is enough for the gate to read 2, open, and for the guide arrow
        // to show, pointing right (0).
        h.frames(1);
        assertEquals("open: no enemy left", 2, h.eng("gate.0.3"));
        assertEquals("the guide arrow shows", 1, h.eng("guide.0.4"));
        assertEquals("it points right, to the gate", 0, h.eng("guide.0.3"));
        // Placing the hero on (23, 15) enters the gate, so st.2 becomes 5 and CLEARED follows.
        h.set("canvas.engine.face.0", (byte) 23);
        h.set("canvas.engine.face.1", (byte) 15);
        h.frames(1);
        assertEquals("the bars close", 5, h.eng("st.2"));
        h.until("CLEARED", 6);
    }

    @Test
    public void thePauseMenuAndTheLevelGoal() throws Exception {
        play();
        // -6 shows the level goal (overlay 2), -7 hides it, and a second -7 pauses (overlay 1).
        h.tap(-6);
        assertEquals("the level goal", 2, h.eng("overlay"));
        h.tap(-7);
        assertEquals(0, h.eng("overlay"));
        h.tap(-7);
        assertEquals("paused", 1, h.eng("overlay"));
        // Down from Continue reaches Help at 2, '5' opens it, and after -7 returns, up goes back
        // to Continue.
        h.tap('8');
        assertEquals("Help follows Continue", 2, h.eng("cursor.0"));
        h.tap('5');
        assertEquals(1, h.eng("menuPath.0"));
        h.tap(-7);
        h.tap('2');
        h.tap('5');
        assertEquals("continue", 0, h.eng("overlay"));
        h.frames(1);
        // hideNotify is called as the platform calls it when the canvas is hidden, and it must
        // pause play.
        h.invoke("canvas", "hideNotify");
        assertEquals("hiding pauses", 1, h.eng("overlay"));
        h.tap('2');
        h.tap('5');
        h.until("MENU", 1);
    }
}
