/*
 * Covers the special rules of play: remote bombs, water drops, a spitting enemy's shots, timed
 * levels, the level 20 boss and its dialog, and the level 2 teaching lines. Tests reach play
 * either through the map on level 1, where clear removes enemies and opens row 1, or through
 * continueAt, which goes straight to a given level. Flags, clocks and counters are written into
 * engine fields to reach each case in a few frames.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class SpecialsTest {
    private GameHarness h;

    @After
    public void stop() throws Exception {
        h.stop();
    }


    /** Takes every enemy away and opens the hero's row, so the tests place their own. */
    private void clear() throws Exception {
        h.list("units").removeAllElements();
        // Row 1 uses flat index 25 + c and blocks row 1, so columns 2 to 23 are emptied in both
        // views.
        for (int c = 2; c < 24; c++) {
            h.set("canvas.engine.cells.1." + (25 + c), (byte) -1);
            h.set("canvas.engine.blocks.1." + c + ".0", (byte) -1);
        }
    }

    private void walk(int key) throws Exception {
        h.tap(key);
        h.frames(3);
    }

    @Test
    public void remoteBombsWaitForTheRemoteKeyAndWaterPutsABombOut() throws Exception {
        h = GameHarness.start().toMap().toPlay();
        clear();
        // With remote set, the laid bomb has kind 1 and no fuse runs, so it stays through 40
        // frames until '9' fires it.
        h.set("canvas.engine.remote", true);
        h.tap('5');
        byte[] bomb = (byte[]) h.list("bombs").get(0);
        assertEquals("the odd, remote kind", 1, bomb[6]);
        walk('6');
        walk('6');
        h.frames(40);
        assertEquals("no fuse runs", 1, h.list("bombs").size());
        h.tap('9');
        assertEquals("the remote key sets it off", 0, h.list("bombs").size());
        h.frames(10);
        h.set("canvas.engine.remote", false);
        // A plain bomb is laid, the hero steps right and faces it with '4', and '1' sprays (face.5
        // at 3); within two frames the drop has put the bomb out and is itself gone.
        h.tap('5');
        walk('6');
        h.tap('4');
        h.tap('1');
        assertEquals("the spray", 3, h.eng("face.5"));
        h.frames(2);
        assertEquals("the drop put the bomb out", 0, h.list("bombs").size());
        assertEquals(0, h.list("drops").size());
        h.frames(4);
        // Facing up toward the wall and spraying, the drop is gone after one frame.
        h.tap('2');
        h.tap('3');
        h.frames(1);
        assertEquals("the wall stops a drop", 0, h.list("drops").size());
        h.frames(3);
        // '5' lays a bomb again, which works only if the put-out bomb went back to the stock.
        h.tap('5');
        assertEquals("the bomb came back to the stock", 1, h.list("bombs").size());
    }

    @Test
    public void aSpittingEnemysProjectileKillsTheHeroAndAWallEndsIt() throws Exception {
        h = GameHarness.start().toMap().toPlay();
        clear();
        // A unit whose first byte is 4 spits on its first frame, along the hero's row and turned
        // to direction 2.
        h.list("units").addElement(new byte[]{4, 6, 1, 8, 16, 2, 0, 0, 0, 1, 0});
        h.frames(1);
        assertEquals("it spits along its row", 1, h.list("shots").size());
        assertEquals("turned to its direction", 2, ((int[]) h.list("shots").get(0))[5]);
        // Reaching the hero (face.5 at 6) also removes the shot.
        h.await(20, () -> h.eng("face.5") == 6);
        assertEquals(0, h.list("shots").size());
        h.list("units").removeAllElements();
        h.frames(12);
        // A shot placed by hand near the border is gone within two frames.
        h.list("shots").addElement(new int[]{0, 0, 0, 40, 24, 1});
        h.frames(2);
        assertEquals("the border ends it", 0, h.list("shots").size());
    }

    @Test
    public void timedLevelsSurviveToTheEndOrLoseALife() throws Exception {
        // Level 3 is timed (gameStatus.0 at 1) with variant 1, survive, and its clock counts down
        // from 1200.
        h = GameHarness.continueAt(3).toPlay();
        assertEquals(1, h.eng("gameStatus.0"));
        assertEquals("variant 1, survive", 1, h.eng("gameStatus.2"));
        h.frames(2);
        assertTrue("the clock runs", h.eng("gameStatus.1") < 1200);
        // In variant 0, running out the last 3 ticks costs a life and restarts the clock above
        // 1190.
        h.set("canvas.engine.gameStatus.2", 0);
        h.set("canvas.engine.gameStatus.1", 3);
        int lives = h.eng("face.9");
        h.await(16, () -> h.eng("face.9") == lives - 1);
        assertTrue("the clock restarts", h.eng("gameStatus.1") > 1190);
        // In variant 1, the same run-out clears the level instead, and st.2 reaches 5 as the bars
        // close.
        h.set("canvas.engine.gameStatus.2", 1);
        h.set("canvas.engine.gameStatus.1", 3);
        h.frames(3);
        assertEquals("surviving clears the level: the bars close", 5, h.eng("st.2"));
        h.until("CLEARED", 6);
    }

    @Test
    public void theBossTakesHitsThenItsDialogPagesAndClearsTheLevel() throws Exception {
        // Level 20 has gameStatus.0 at 2, and its first unit, with first byte 12, is the boss.
        h = GameHarness.continueAt(20).toPlay();
        assertEquals(2, h.eng("gameStatus.0"));
        byte[] boss = (byte[]) h.list("units").get(0);
        assertEquals(12, boss[0]);
        h.blastBoss(1);
        // face.11 is the blink counter seen in the life test, set to 30 here before the boss's own
        // cell is bombed.
        h.set("canvas.engine.face.11", (byte) 30);
        h.bomb(boss[1], boss[2], 1);
        h.await(3, () -> h.list("units").isEmpty());
        assertEquals("its dialog opens", false, h.get("canvas.engine.dialog.lines") == null);
        h.tap('5');
        assertEquals("a page turns only once its timer ran out", 0, h.eng("dialog.firstLine"));
        h.frames(22);
        h.tap('5');
        assertEquals("the second page", 3, h.eng("dialog.firstLine"));
        h.frames(22);
        h.tap('5');
        // After the last page, st.2 goes past 4 and CLEARED follows.
        assertTrue("after its last page it closes", h.eng("st.2") > 4);
        h.until("CLEARED", 6);
    }

    @Test
    public void levelTwoTeachesItsLinesOneAPress() throws Exception {
        h = GameHarness.continueAt(2).toLevelStart();
        h.tap(-6);
        h.await(20, () -> h.eng("st.4") == 8);
        assertEquals("the teach1 lines", 1, h.eng("gameStatus.4"));
        // The line count is st.14 minus 8 and must equal the length of teach.1.
        int lines = h.eng("st.14") - 8;
        assertEquals(((String[]) h.get("canvas.engine.teach.1")).length, lines);
        // '2' leaves st.4 at 8, and one '5' per line then starts play (st.3 at 0).
        h.tap('2');
        assertEquals("only 5 turns a line", 8, h.eng("st.4"));
        for (int i = 0; i < lines; i++) {
            h.tap('5');
        }
        assertEquals("play begins", 0, h.eng("st.3"));
    }
}
