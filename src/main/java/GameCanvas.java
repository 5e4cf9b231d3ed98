/*
 * Runs a fixed-rate game loop on a full-screen canvas and draws every screen into one off-screen
 * 240x320 buffer that paint only copies to the display. The constructor loads a bitmap font and a
 * logo, creates the buffer and starts a thread; each pass of run calls engine.tick, repaints and
 * sleeps to fill a 100 ms frame. The public draw methods paint into the buffer, reading animation
 * counters from the int array handed in through setState, whose slots mean different things on
 * each screen, and settings[4] as a row index into per-language tables. In-game map drawing uses a
 * separate 240x200 scene buffer plus a same-size copy buffer, created by drawLevelStart and
 * dropped by the reload, restart, new-game and continue callbacks, so drawLevelStart must run
 * again before the next drawGameScene. Text goes through drawGlyphLines, which maps characters to
 * glyph images cut from yellow.png, or through drawString in the system font.
 */
import game.core.logic.DialogState;
import game.core.logic.EffectList;
import game.core.logic.GameEngine;
import game.core.logic.MenuCallback;
import game.core.logic.SpriteList;

import app.resource.DataTables;
import app.resource.GameConstants;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The engine gets this canvas at construction, and key events and visibility changes are forwarded
 * to it; MenuCallback's hooks all release the scene buffers.
 */
public class GameCanvas extends FullCanvas implements GameConstants, MenuCallback, Runnable {

    /**
     * Order matters here: the glyph images must exist before the thread starts, and the off-screen
     * buffer must exist before the first paint, so startThread is called last.
     */
    public GameCanvas(GameMIDlet midlet) {
        // glyphWidth and lineSpacing are final, so they must be set in the constructor; each glyph
        // cell is 7 px wide and glyph lines are 11 px apart.
        glyphWidth = 7;
        lineSpacing = 11;
        this.midlet = midlet;
        this.engine = new GameEngine(this);
        // A single sheet holds every glyph, so it takes one slot; loadGlyphs always slices
        // yellowImages[0].
        this.yellowImages = new Image[1];
        try {
            yellowImages[0] = Image.createImage("/yellow.png");
            // The size must equal imageNames.length * glyphCount, because loadGlyphs stores glyph
            // j of sheet i at i * glyphCount + j; with one sheet and 91 glyphs that is 91 slots.
            this.charImages = new Image[this.glyphCount];
            this.loadGlyphs();
            this.logo = Image.createImage("/cwa.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The buffer is created outside the try, so it exists even when image loading fails, and
        // paint never sees a null buffer.
        bufferImage = Image.createImage(240, 320);
        bufferGraphics = bufferImage.getGraphics();
        // bufferDirect wraps the same Graphics, so clip and color set on bufferGraphics also apply
        // to transformed draws made through it.
        bufferDirect = DirectUtils.getDirectGraphics(bufferGraphics);
        startThread();
    }

    /**
     * The loop ends either when requestStop sets the flag or when anything inside it throws; in
     * both cases destroyApp(true) runs afterwards.
     */
    public void run() {
        try {
            while (!stopped) {
                // Frames are paced to 100 ms, at most ten per second: if tick plus painting take
                // 30 ms, the thread sleeps 70 ms; if they take 100 ms or more, the next frame
                // starts at once.
                long frameStart = currentTimeMillis();
                engine.tick();
                repaint();
                // serviceRepaints blocks until the pending paint has run, so the buffer has been
                // copied to the screen before the next tick starts drawing over it.
                serviceRepaints();
                long elapsed = currentTimeMillis() - frameStart;
                if (elapsed < 100L) {
                    Thread.sleep(100L - elapsed);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached both on a normal stop and after an exception, so the MIDlet is always shut down
        // once the loop exits.
        midlet.destroyApp(true);
    }

    /**
     * Only copies the prepared buffer; all real drawing happened during engine.tick. After a stop
     * request nothing is drawn.
     */
    public void paint(Graphics g) {
        if (!stopped) {
            // The font is applied to the buffer here, so text drawn during the first tick, before
            // any paint, uses the Graphics default font; every later frame uses the small system
            // font.
            bufferGraphics.setFont(font);
            g.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Raw key codes go straight to the engine; this class keeps no key state.
     */
    public void keyPressed(int keyCode) {
        engine.onKeyPressed(keyCode);
    }

    public void keyReleased(int keyCode) {
        engine.onKeyReleased(keyCode);
    }

    /**
     * Stores the caller's array itself, not a copy, so the caller can update counters in place and
     * the next draw reads them.
     */
    public void setState(int[] st) {
        state = st;
    }

    /**
     * Also leaves color as the current color, so a later fillRect without setColor reuses it, as
     * drawProgress does.
     */
    public void fillScreen(int color, Graphics g) {
        g.setColor(color);
        g.fillRect(0, 0, 240, 320);
    }

    /**
     * The canvas is its own Runnable, so the new thread executes run().
     */
    public void startThread() {
        new Thread(this).start();
    }

    /**
     * The flag is checked once per frame in run and in paint, so the current frame finishes before
     * the loop exits.
     */
    public void requestStop() {
        stopped = true;
    }

    /**
     * run takes all its timing through this method, so a subclass can supply another clock.
     */
    protected long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * Returns early if the buffer's Graphics is missing, then draws white lines centered on a
     * black screen.
     */
    public void drawNotice() {
        if (null == bufferGraphics) {
            return;
        }
        fillScreen(0, bufferGraphics);
        String[] lines = {
            "此游戏保证不会对",
            "您的手机性能，个",
            "人资料产生影响。"
        };
        bufferGraphics.setColor(0xFFFFFF);
        for (int i = 0; i < lines.length; i++) {
            // Vertical centering of the block: shift binds looser than minus, so with 3 lines of
            // 18 px the first line sits at (320 - 54) >> 1 = 133, then 151 and 169.
            bufferGraphics.drawString(lines[i], 120, (320 - lines.length * 18 >> 1) + i * 18,
                    Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Three-step reveal driven by state[0]: up to 10 the lower image is wiped in from the left,
     * from 11 to 19 both images show stacked, and from 20 only imgs[2] shows centered. imgs needs
     * three entries.
     */
    public void drawRevealedPair(Image[] imgs) {
        if (null == bufferGraphics) {
            return;
        }
        fillScreen(0xFFFFFF, bufferGraphics);
        if (state[0] < 20) {
            if (state[0] <= 10) {
                // The pair is stacked with a 10 px gap and centered as a block; with heights 40
                // and 30 the top is at (320 - 80) >> 1 = 120 and imgs[1] at 170. The clip grows by
                // 10 px per frame from the left edge of imgs[0], so at state[0] = 4 only a 40 px
                // wide strip of imgs[1] shows.
                bufferGraphics.setClip(120 - (imgs[0].getWidth() >> 1),
                        (320 - imgs[0].getHeight() - imgs[1].getHeight() - 10 >> 1) + imgs[0].getHeight() + 10,
                        state[0] * 10, imgs[0].getHeight());
                bufferGraphics.drawImage(imgs[1], 120,
                        (320 - imgs[0].getHeight() - imgs[1].getHeight() - 10 >> 1) + imgs[0].getHeight() + 10,
                        Graphics.TOP | Graphics.HCENTER);
            } else {
                bufferGraphics.drawImage(imgs[0], 120, (320 - imgs[0].getHeight() - imgs[1].getHeight() - 10 >> 1),
                        Graphics.TOP | Graphics.HCENTER);
                bufferGraphics.drawImage(imgs[1], 120,
                        (320 - imgs[0].getHeight() - imgs[1].getHeight() - 10 >> 1) + imgs[0].getHeight() + 10,
                        Graphics.TOP | Graphics.HCENTER);
            }
        } else {
            bufferGraphics.drawImage(imgs[2], 120, 160, Graphics.VCENTER | Graphics.HCENTER);
        }
        // Clip is restored to the full screen because every other draw method assumes an unclipped
        // buffer.
        bufferGraphics.setClip(0, 0, 240, 320);
    }

    public void drawTitle(Image[] imgs) {
        // Type 0 is the piecewise logo animation in drawProgress, not a loading bar.
        drawProgress(imgs, 0);
    }

    /**
     * labels holds one language row, so settings[4] must be 0 here.
     */
    public void drawMusicOption(byte[] settings) {
        String[][] labels = {{"Do you want music？", "On", "Off"}};
        fillScreen(0, bufferGraphics);
        bufferGraphics.setColor(0xFF0000);
        // The question is drawn in red; the two soft-key labels after it reuse that color because
        // drawString does not set one.
        bufferGraphics.drawString(labels[settings[4]][0], 120, 160, Graphics.BOTTOM | Graphics.HCENTER);
        drawString(labels[settings[4]][1], 5, 315, Graphics.BOTTOM | Graphics.LEFT);
        drawString(labels[settings[4]][2], 235, 315, Graphics.BOTTOM | Graphics.RIGHT);
    }

    public void drawPanel(Image[] imgs, byte[] menuPath, byte[] cursor, byte[] settings, Image[] imgs2,
        String[][] strs1, String[] strs2, byte[][] bss, Image[][] imgs3,
        String str, Image img, Image[] imgs4, byte[] helpFrames, byte[][] bss2) {
        // Same menu renderer as the in-game pause overlay, with menuMode 0 selecting the
        // full-screen title menus.
        drawMenuScreen(imgs, menuPath, cursor, settings, imgs2, (byte) 0, strs1, strs2, bss, imgs3, str, img, imgs4,
                helpFrames, bss2);
    }

    public void drawMenuLoading(Image[] imgs) {
        // Type 1 draws the percentage text and bar, with state[0] as progress and state[10] as its
        // total.
        drawProgress(imgs, 1);
    }

    public void drawSlotsLoading(Image[] imgs) {
        drawProgress(imgs, 1);
    }

    /**
     * Draws two save slots stacked 120 px apart, each with its label, completion percent, count
     * out of 10, an icon, an item grid, and a cursor sprite on slot state[5]; an optional
     * three-item pop-up follows when state[2] is 1.
     */
    public void drawStatusScreen(byte[] settings, Image[] imgs, byte[][] bss, Image[] imgs2,
        byte[][] bss2, Image[] imgs3, byte[][][] bss3, short[][] sss, byte[][][] bss4) {
        String[] labels1 = {"  DataI", "  DataII"};
        String[] labels2 = {"Empty data", "Empty data"};
        drawTiledRect(0, 0, 240, 320, 32, 32, (byte) 0, imgs);
        for (int i = 0; i < labels1.length; i++) {
            int baseX = 125;
            int baseY = imgs[3].getHeight() + 35 + i * 120;
            bufferGraphics.drawImage(imgs[3], baseX, baseY, Graphics.BOTTOM | Graphics.HCENTER);
            // fromIdx i and toIdx i + 1 draw only line i, at the given y, because drawGlyphLines
            // offsets lines by their distance from fromIdx.
            drawGlyphLines(baseX - 31, baseY - 21 - 11,
                    bss[i][0] == 0 ? labels2 : labels1, i, i + 1, Graphics.TOP | Graphics.HCENTER);
            // Progress is stored out of 40: 10 shows as 10 * 100 / 40 = 25%, and integer division
            // drops fractions, so 13 shows 32%.
            drawColoredText(bss[i][0] * 100 / 40 + "%", baseX - 10, baseY + 5,
                    0, 0xFCFF00, Graphics.RIGHT | Graphics.TOP);
            drawColoredText(bss[i][1] + "/10", baseX + 20, baseY + 5,
                    0, 0xFCFF00, Graphics.LEFT | Graphics.TOP);
            // The icon frame comes from the last row of bss2, indexed by the animation counter
            // state[4].
            bufferGraphics.drawImage(imgs2[bss2[bss2.length - 1][state[4]]], baseX + 10, baseY,
                    Graphics.TOP | Graphics.HCENTER);
            if (i == state[5]) {
                // The cursor sprite stands left of the slot panel; state[8], state[6] and state[7]
                // supply its type, action and frame for drawSprite.
                drawSprite(baseX - (imgs[3].getWidth() >> 1) - 10, baseY,
                        Graphics.BOTTOM | Graphics.HCENTER,
                        state[8], state[6], state[7], imgs3, bss3, sss, (byte) 0);
            }
            // The item grid starts at x 75, 28 px below the panel's baseline, in 18 px cells of 16
            // px boxes.
            int[] coords = {75, baseY + 10 + 18};
            for (int row = 0; row < bss4[i].length; row++) {
                // Each row draws boxes 0 through bss4[i][row][2] inclusive, so a value of 2 gives
                // three boxes; those up to index [1] also get the item image chosen by [0] through
                // bss2[row].
                for (int col = 0; col <= bss4[i][row][2]; col++) {
                    bufferGraphics.setColor(0xFFFFFF);
                    bufferGraphics.drawRect(coords[0] + col * 18, coords[1] + row * 18, 16, 16);
                    if (col <= bss4[i][row][1]) {
                        bufferGraphics.drawImage(imgs2[bss2[row][bss4[i][row][0]]],
                                coords[0] + col * 18 + 1, coords[1] + row * 18 + 1,
                                Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }
        // drawCenteredImage paints imgs[8] above and a 180-degree copy below; the gap between them
        // changes with state[11] - state[1], so the two arrows move in and out together.
        drawCenteredImage(240 - (imgs[8].getWidth() >> 1),
                10 + imgs[8].getHeight() + state[11] - state[1],
                320 - imgs[9].getHeight() - imgs[8].getHeight() - state[11] + state[1], imgs[8]);
        if (state[2] == 1) {
            String[] menuItems = {" Continue", "Clear data", "  Cancel"};
            for (int i = 0; i < menuItems.length; i++) {
                // Item i sits at i * 12 * (state[0] + 1) px, so the items spread apart as state[0]
                // counts up, and the highlighted frame imgs[3] replaces imgs[2] for the selected
                // row state[3].
                bufferGraphics.drawImage(imgs[2 + (state[3] == i ? 1 : 0)], 0,
                        i * 12 * (state[0] + 1) + imgs[2 + (state[3] == i ? 1 : 0)].getHeight(),
                        Graphics.BOTTOM | Graphics.LEFT);
                drawGlyphLines(imgs[2].getWidth() / 2 - 30,
                        i * 12 * (state[0] + 1) + imgs[2 + (state[3] == i ? 1 : 0)].getHeight() - 11 - 20,
                        menuItems, i, i + 1, Graphics.TOP | Graphics.HCENTER);
            }
        }
        // Step 0 selects which soft-key arrow images show, through the table in drawArrows.
        drawArrows(0, settings, imgs);
    }

    /**
     * state[0] runs a phased intro: frames 1 to 7 show scrolling scenery, 4 also shows a story
     * page, 9 to 15 show a preview map with a sprite, markers and a progress readout, and 12 with
     * state[2] > 0 adds a two-option menu. Black bars open and close each phase.
     */
    public void drawGameFrame(Image[] imgs, int spacing, short[][] sss1, short[][] sss2,
        Image[] imgs2, String[] strs, Image[] imgs3, byte[][] bss,
        byte[][] bss2, short[][] sss3, Image[] imgs4, byte[][][] bss3,
        Image[] imgs5, byte[][] bss4, byte[] markers, byte[] settings, byte gtype, byte[][] bss5) {
        fillScreen(0, bufferGraphics);
        int baseY = 95;
        if (state[0] > 0 && state[0] < 8) {
            drawSpriteRow(spacing, sss1, sss2, imgs2, imgs4, bss3, sss3, (byte) 0);
        } else if (state[0] > 8 && state[0] < 16) {
            // The preview covers the columns and rows from sss3[0][4] and [5] up to [6] and [7],
            // exclusive, in 16 px cells offset by sss3[0][2] and [3] and pushed down to the 95 px
            // band.
            for (int col = sss3[0][4]; col < sss3[0][6]; col++) {
                for (int row = sss3[0][5]; row < sss3[0][7]; row++) {
                    byte cell = bss[row][col];
                    // -128 marks an empty cell. A zero cell is a connector: a white vertical bar
                    // when the cell below is not empty, otherwise a horizontal bar when the cell
                    // to the right is not. Both neighbours are read, so the grid needs one more
                    // row and column past the drawn range.
                    if (cell == 0) {
                        bufferGraphics.setColor(0xFFFFFF);
                        if (bss[row + 1][col] != -128) {
                            bufferGraphics.fillRect(sss3[0][2] + col * 16 + 6,
                                    baseY + sss3[0][3] + row * 16 - 2, 4, 20);
                        } else if (bss[row][col + 1] != -128) {
                            bufferGraphics.fillRect(sss3[0][2] + col * 16 - 2,
                                    baseY + sss3[0][3] + row * 16 + 6, 20, 4);
                        }
                    } else if (cell != -128) {
                        // The magnitude picks the frame band and the sign splits the two lower
                        // bands: -50 has level 50, which falls in 41 to 80 and is negative, so
                        // frame 1; 30 gives frame 3, 100 gives frame 2, and anything above 120
                        // keeps frame 0.
                        byte level = DataTables.abs(cell);
                        int frame = 0;
                        if (level > 0 && level <= 40) {
                            frame = cell > 0 ? 3 : 4;
                        } else if (level > 40 && level <= 80) {
                            frame = cell > 0 ? 0 : 1;
                        } else if (level > 80 && level <= 120) {
                            frame = 2;
                        }
                        bufferGraphics.drawImage(imgs3[frame],
                                sss3[0][2] + col * 16 + 8, baseY + sss3[0][3] + row * 16 + 8,
                                Graphics.VCENTER | Graphics.HCENTER);
                    }
                }
            }
            // bss2[1] holds the sprite's cell; adding 8 centers it horizontally and adding 16 puts
            // its bottom on the cell's lower edge.
            drawSprite(bss2[1][0] * 16 + 8, baseY + (bss2[1][1] * 16 + 16),
                    Graphics.BOTTOM | Graphics.HCENTER,
                    state[1], state[6], state[7], imgs4, bss3, sss3, (byte) 0);
            for (int i = 0; i < markers.length; i++) {
                bufferGraphics.setColor(0xFFFFFF);
                // Marker boxes are 14 px apart and centered as a group: with 5 markers the first
                // box is at (240 - 70) >> 1 = 85. A negative marker also shows an icon chosen
                // through the last row of bss4 by state[8].
                bufferGraphics.drawRect((240 - 14 * markers.length >> 1) + i * 14,
                        baseY + 80 - 20 + imgs[3].getHeight() - 1, 13, 17);
                if (markers[i] < 0) {
                    bufferGraphics.drawImage(imgs5[bss4[bss4.length - 1][state[8]]],
                            (240 - 14 * markers.length >> 1) + i * 14 + 1 + 6,
                            baseY + 80 - 20 + imgs[3].getHeight(),
                            Graphics.TOP | Graphics.HCENTER);
                }
            }
            int displayX = 120;
            int displayY = 60 + imgs[3].getHeight();
            // The same out-of-40 percentage and count out of 10 as the status screen, read from
            // the row for gtype.
            drawColoredText(bss5[gtype][0] * 100 / 40 + "%", displayX - 10, baseY + displayY,
                    0, 0xFCFF00, Graphics.RIGHT | Graphics.BOTTOM);
            drawColoredText(bss5[gtype][1] + "/10", displayX + 20, baseY + displayY,
                    0, 0xFCFF00, Graphics.LEFT | Graphics.BOTTOM);
        }
        // Bars cover the 80 px scenery band from y 95 in four steps of 20 px: at frames 0 to 3
        // mode 1 shrinks them from full to one quarter, opening the view; at frames 5 to 7 mode 0
        // grows them again. Frames 8 to 16 do the same on a 120 px band starting 20 px higher.
        // Frames 4 and 12 draw no bars.
        if (state[0] >= 0 && state[0] < 4) {
            drawFillBars(0, baseY, 80, 4, state[0], 1, 0);
        } else if (state[0] > 4 && state[0] < 8) {
            drawFillBars(0, baseY, 80, 4, state[0] - 4, 0, 0);
        } else if (state[0] >= 8 && state[0] < 12) {
            drawFillBars(0, baseY - 20, 120, 4, state[0] - 8, 1, 0);
        } else if (state[0] > 12 && state[0] <= 16) {
            drawFillBars(0, baseY - 20, 120, 4, state[0] - 12, 0, 0);
        }
        // Frame 4 is the pause between opening and closing bars, when a story page is shown.
        if (state[0] == 4) {
            drawStoryPage(strs, settings);
        }
        if (state[0] == 12 && state[2] > 0) {
            // state[2] is 1-based here: 1 shows Game Start and 2 shows Menu, each as line state[2]
            // - 1.
            int dialogY = baseY + 80 - 16;
            String[] options = {"Game Start", "   Menu"};
            bufferGraphics.drawImage(imgs[3], 120, dialogY + imgs[3].getHeight(),
                    Graphics.BOTTOM | Graphics.HCENTER);
            drawGlyphLines(90, dialogY + imgs[3].getHeight() - 11 - 20,
                    options, state[2] - 1, state[2], Graphics.TOP | Graphics.HCENTER);
        }
        // Arrows show only in the map phase, not during the scenery phase.
        if (state[0] > 8 && state[0] < 16) {
            drawArrows(0, settings, imgs);
        }
    }

    /**
     * Each sss2 row holds n = (length - 1) / 3 entries: n image indexes, then n enable flags, then
     * n x offsets, then one baseline y. Example: for length 7, n = 2, and the baseline is at index
     * 6. Enabled entries repeat every spacing px. Flag 0 runs rightward from sss1[row][1] until x
     * passes 240. Flag 1 runs leftward down to -spacing. spacing must be positive, or the loop never
     * ends. The last five rows rise by x / 2, which makes a slope. Everything is clipped to the 80
     * px band from y 95.
     */
    private void drawSpriteRow(int spacing, short[][] sss1, short[][] sss2, Image[] imgs,
        Image[] imgs2, byte[][][] bss, short[][] sss3, byte flag) {
        // The scenery band starts at y 95, matching the fill bars drawGameFrame paints over it.
        int baseY = 95;
        bufferGraphics.setClip(0, baseY, 240, 80);
        for (int row = 0; row < sss2.length; row++) {
            // n = (length - 1) / 3 entries per row; the enable flag for entry col sits at n + col
            // and its x offset at 2n + col.
            for (int col = 0; col < (sss2[row].length - 1) / 3; col++) {
                if (1 == sss2[row][(sss2[row].length - 1) / 3 * 1 + col]) {
                    // The sprite is placed once the row five from the end comes up, before that
                    // row's images, so the slope rows draw over it.
                    if (row == sss2.length - 5 && state[0] == 4) {
                        drawSprite(120, baseY + 48, Graphics.BOTTOM | Graphics.HCENTER,
                                state[1], state[6], state[7], imgs2, bss, sss3, (byte) 0);
                    }
                    if (flag == 0) {
                        for (int x = sss1[row][1];
                             x + sss2[row][(sss2[row].length - 1) / 3 * 2 + col] <= 240;
                             x += spacing) {
                            bufferGraphics.drawImage(imgs[sss2[row][col]],
                                    x + sss2[row][(sss2[row].length - 1) / 3 * 2 + col],
                                    baseY + sss2[row][sss2[row].length - 1] - (row >= sss2.length - 5 ? x / 2 : 0),
                                    Graphics.BOTTOM | Graphics.LEFT);
                        }
                    } else if (flag == 1) {
                        for (int x = sss1[row][1];
                             x >= -spacing;
                             x -= spacing) {
                            bufferGraphics.drawImage(imgs[sss2[row][col]],
                                    x + sss2[row][(sss2[row].length - 1) / 3 * 2 + col],
                                    baseY + sss2[row][sss2[row].length - 1] - (row >= sss2.length - 5 ? x / 2 : 0),
                                    Graphics.BOTTOM | Graphics.LEFT);
                        }
                    }
                }
            }
        }
        // Clip is put back to the full screen so later layers are not cut to the band.
        bufferGraphics.setClip(0, 0, 240, 320);
    }

    /**
     * The counter box is drawn first and the page text starts 8 px below it, since drawGlyphLines
     * adds 8 to y.
     */
    private void drawStoryPage(String[] strs, byte[] settings) {
        int yOffset = 185;
        drawCounterBox(yOffset, settings);
        if (strs != null) {
            // Shows page state[4], n lines per page with n from DataTables.storyPageLines. The end is
            // clamped to strs.length for a short last page.
            drawGlyphLines(45, yOffset,
                    strs, state[4] * DataTables.storyPageLines[settings[4]][0],
                    DataTables.min((state[4] + 1) * DataTables.storyPageLines[settings[4]][0], strs.length),
                    Graphics.TOP | Graphics.HCENTER);
        }
    }

    public void drawLevelLoading(Image[] imgs) {
        drawProgress(imgs, 1);
    }

    /**
     * At state[0] 0 draws the level title and goal text over the tiled background, and on any call
     * where the scene buffers are missing it recreates them.
     */
    public void drawLevelStart(int[] course, String[] strs, Image[] imgs, byte[] settings, int mapIndex) {
        if (state[0] == 0) {
            drawTiledRect(0, 0, 240, 320, 32, 32, (byte) 0, imgs);
            int baseY = 10 + imgs[3].getHeight();
            int dialogY = 96;
            // A one-line array, so drawGlyphLines can draw it like any other text block.
            String[] titles = {"Level " + mapIndex};
            bufferGraphics.drawImage(imgs[3], 120, dialogY + baseY - 10,
                    Graphics.BOTTOM | Graphics.HCENTER);
            drawGlyphLines(100, dialogY + baseY - 29 - 11,
                    titles, 0, 1, Graphics.TOP | Graphics.HCENTER);
            if (strs != null) {
                // Block k spans lines k*n up to (k+1)*n, with n =
                // DataTables.goalBlockLines[settings[4]][0]. strs must hold that many lines.
                drawGlyphLines(46, dialogY - 1 + baseY,
                        strs, modeIndex(course) * DataTables.goalBlockLines[settings[4]][0],
                        (modeIndex(course) + 1) * DataTables.goalBlockLines[settings[4]][0],
                        Graphics.TOP | Graphics.HCENTER);
            }
            drawArrows(3, settings, imgs);
        }
        // The buffers are created here only when missing and then kept across frames, because
        // drawMapLayer scrolls the previous frame's scene instead of redrawing everything.
        // releaseSceneBuffers sets them to null, so this method must run again before
        // drawGameScene.
        if (sceneImage == null) {
            sceneImage = Image.createImage(240, 200);
            sceneGraphics = sceneImage.getGraphics();
            sceneDirect = DirectUtils.getDirectGraphics(sceneGraphics);
            // The fresh scene starts as a solid fill; the copy buffer needs no fill because
            // scrollScene overwrites it before use.
            fillScreen(0x55382A, sceneGraphics);
            overlayImage = Image.createImage(240, 200);
            overlayGraphics = overlayImage.getGraphics();
        }
    }

    /**
     * Layers are drawn back to front: map, bombs, pickups, blocks, explosions, entries, effects,
     * guide arrow, water drops, teaching, dialog, HUD frames, transition. overlay 1 then draws the
     * menu in mode 1 over all of it, and overlay 2 draws the level dialog.
     */
    public void drawGameScene(byte[][] bss1, byte[][] ns1, byte[][] cells, short[][] sss,
        Image[][] imgs1, Image[] imgs2, byte[] menuPath, byte[] cursor,
        byte[] settings, Image[] imgs3, byte overlay, String[][] ss,
        byte[] bsFace, Image[] imgs5, byte[][][] bss3, SpriteList pList,
        Image[] imgs6, byte[][] bss5, Image[][] imgs7, SpriteList uList,
        Image[][] imgs8, Image[] imgs9, byte[][][] bss6, byte[][][] bss7,
        byte[][] bss8, Image[] imgs10, SpriteList bList, byte[][] bss9,
        Image[] imgs11, int[][] iss1, int[][] iss2, Image[] imgs12,
        byte[] cellFrames, EffectList eList, byte[][][] bss10, EffectList sList,
        byte[][][] bss11, EffectList plsList, byte[] shotFrames, int[] gameStatus,
        String[] strs4, int[] portraitIds, int[][] iss3, int[][] iss4,
        DialogState dState, byte[] faceIndex, SpriteList orbList, byte[][] bss12,
        String[] strs5, byte[] helpFrames, int mapIndex) {
        // The scene is copied into the buffer at y 48, below the 48 px top HUD strip, so every
        // later layer adds 48 to its world y.
        drawMapLayer(bss1, ns1, cells, sss, imgs1, orbList, overlay);
        drawBombs(pList, imgs6, bss5, sss, bss1);
        drawPickups(iss1, imgs12, sss, bss1);
        drawBlocks(bss7, bss8, imgs10, sss, bss1);
        drawExplosions(bList, bss9, imgs11, sss, bss1);
        drawEntries(iss4, bsFace, imgs5, bss3, iss2, imgs12, cellFrames,
                uList, eList, imgs8, imgs9, bss6, bss10, bss1, sss);
        drawEffects(sList, bss11, imgs8, imgs9, sss);
        drawGuideArrow(iss3, sss, imgs12);
        drawShots(imgs9, plsList, shotFrames, sss);
        drawTeaching(imgs9, uList, imgs5, strs4, imgs3, gameStatus, portraitIds, settings);
        drawDialog(gameStatus, dState, sss, imgs11, bss9, faceIndex, imgs3, settings);
        drawHud(bsFace, imgs3, imgs7, gameStatus, bss12, bss9, imgs11);
        drawTransition();
        // Overlays draw after the HUD and transition, so a menu or level dialog sits above the
        // whole frame.
        if (overlay == 1) {
            drawMenuScreen(imgs2, menuPath, cursor, settings, imgs3,
                    (byte) 1, ss, null, null, imgs7, null, null, imgs11, helpFrames, bss9);
        } else if (overlay == 2) {
            drawLevelDialog(gameStatus, bss12, strs5, imgs3, settings, bss9, imgs11, mapIndex);
        }
    }

    /**
     * Redraws the cached scene only when flag is 0; with an overlay open the last scene image is
     * copied unchanged, so the map stays still behind the menu.
     */
    private void drawMapLayer(byte[][] bss1, byte[][] ns1, byte[][] cells,
        short[][] sss, Image[][] imgs1, SpriteList spriteList, byte flag) {
        if (flag == 0) {
            // The view offset minus the previous offset (sss[0][8], [9]) is the scroll delta; for
            // an offset of -40 that was -32, the delta is -8 and the old pixels move 8 px left.
            scrollScene(0, 0, sceneImage.getWidth(), sceneImage.getHeight(),
                    sss[0][2] - sss[0][8], sss[0][3] - sss[0][9],
                    Graphics.TOP | Graphics.LEFT);
            // After scrolling, every visible tile of each layer in the ranges sss[i][10] to [12]
            // and [11] to [13] is drawn again, covering the strip the scroll left stale.
            for (int i = 0; i < cells.length; i++) {
                for (int col = sss[i][10]; col < sss[i][12]; col++) {
                    for (int row = sss[i][11]; row < sss[i][13]; row++) {
                        drawTile(i, col, row, cells, bss1, ns1, sss, imgs1,
                                sceneGraphics, sceneDirect, 0, 0);
                    }
                }
            }
            // Each list entry is a (column, row, layer) triple whose tile is redrawn when it falls
            // inside that layer's range [4] to [6], [5] to [7]; cells that change between frames
            // are refreshed this way.
            if (spriteList != null && spriteList.size() > 0) {
                for (int i = 0; i < spriteList.size(); i++) {
                    byte[] obj = spriteList.get(i);
                    byte layer = obj[2];
                    byte col = obj[0];
                    byte row = obj[1];
                    if (col >= sss[layer][4] && col < sss[layer][6]
                            && row >= sss[layer][5] && row < sss[layer][7]) {
                        drawTile(layer, col, row, cells, bss1, ns1, sss, imgs1,
                                sceneGraphics, sceneDirect, 0, 0);
                    }
                }
            }
        }
        if (sceneImage != null) {
            // Copies the scene under the top HUD strip; the scene area spans y 48 to 248.
            bufferGraphics.drawImage(sceneImage, 0, 48,
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws one map cell into the scene buffer. The cell index is (row - origin row) * row width +
     * (col - origin col) using bss1[i][1], [0] and [2]: with origin (0, 0) and width 15, column 3
     * row 2 reads index 33. The image is anchored at the cell's bottom center, so taller tiles
     * extend upward.
     */
    private void drawTile(int i, int col, int row, byte[][] cells, byte[][] bss1,
        byte[][] ns1, short[][] sss, Image[][] imgs1,
        Graphics g, DirectGraphics dg, int x, int y) {
        byte cell = cells[i][(row - bss1[i][1]) * bss1[i][2] + (col - bss1[i][0])];
        // Layer 1 draws every cell that is >= 0. Layer 0 draws only where layer 1 holds -1, so
        // cells[1] must cover layer 0's coordinates.
        if (cell >= 0 && (i == 1
                || i == 0 && cells[1][(row - bss1[1][1]) * bss1[1][2] + (col - bss1[1][0])] == -1)) {
            // Each tile id owns 4 bytes in ns1[i]: +1 is the image set, +2 the frame, +3 the
            // transform. Transform 0 draws through plain Graphics. Any other value goes through
            // DataTables.transforms with DirectGraphics.
            if (ns1[i][cell * 4 + 3] == 0) {
                g.drawImage(imgs1[ns1[i][cell * 4 + 1]][ns1[i][cell * 4 + 2]],
                        sss[i][2] + x + col * bss1[i][4] + (bss1[i][4] >> 1),
                        sss[i][3] + y + row * bss1[i][5] + bss1[i][5],
                        Graphics.BOTTOM | Graphics.HCENTER);
            } else {
                dg.drawImage(imgs1[ns1[i][cell * 4 + 1]][ns1[i][cell * 4 + 2]],
                        sss[i][2] + x + col * bss1[i][4] + (bss1[i][4] >> 1),
                        sss[i][3] + y + row * bss1[i][5] + bss1[i][5],
                        Graphics.BOTTOM | Graphics.HCENTER,
                        DataTables.transforms[ns1[i][cell * 4 + 3]]);
            }
        }
    }

    /**
     * Draws the three frame strips, 48 px top, 200 px scene and 72 px bottom, which together fill
     * the 320 px height; only the top and bottom are tiled with background because fillType 1
     * leaves the scene visible. Then the counters, an optional countdown and the item grid are
     * drawn on top.
     */
    private void drawHud(byte[] status, Image[] imgs1, Image[][] imgs2,
        int[] gameStatus, byte[][] iss, byte[][] iss1, Image[] imgs) {
        drawBorderFrame(imgs1, 0, 0, 240, 48, 0, 3);
        drawBorderFrame(imgs1, 0, 48, 240, 200, 1, 2);
        drawBorderFrame(imgs1, 0, 248, 240, 72, 0, 2);
        bufferGraphics.drawImage(imgs1[5], 8, 13, Graphics.TOP | Graphics.LEFT);
        // The value status[10] - 1 is shown with two zero-padded digits, and only when status[10]
        // is positive; the digits are computed first, so the value must still fit toDigitBytes
        // when it is not drawn.
        byte[] scoreDigits = toDigitBytes(status[10] - 1, 2);
        if (status[10] > 0) {
            for (int i = 0; i < scoreDigits.length; i++) {
                bufferGraphics.drawImage(imgs2[0][scoreDigits[i]],
                        38 + i * 10, 21, Graphics.TOP | Graphics.LEFT);
            }
        }
        // Draws status[9] - 1 icons, 12 px apart starting at x 65.
        for (int i = 0; i < status[9] - 1; i++) {
            bufferGraphics.drawImage(imgs1[4],
                    65 + 12 * i, 21, Graphics.TOP | Graphics.LEFT);
        }
        // Two 4-byte integers at offsets 21 and 25 are summed and shown with six digits
        // right-aligned 5 px from the edge: each digit i sits at 240 - 6w - 5 + i * w.
        int rawTime = DataTables.readInt(status, 21) + DataTables.readInt(status, 25);
        byte[] timeDigits = toDigitBytes(rawTime, 6);
        for (int i = 0; i < timeDigits.length; i++) {
            bufferGraphics.drawImage(imgs2[0][timeDigits[i]],
                    240 - imgs2[0][timeDigits[i]].getWidth() * timeDigits.length - 5
                    + i * imgs2[0][timeDigits[i]].getWidth(),
                    21, Graphics.TOP | Graphics.LEFT);
        }
        // The countdown shows while gameStatus[0] is 1. Above 300 it is steady; at 300 or less it
        // is drawn only on even values, so it blinks. The value counts tenths of a second: 1234
        // gives 1234 / 600 = 2 minutes and 1234 % 600 / 10 = 3 seconds, shown as 02:03.
        if (gameStatus[0] == 1 && (gameStatus[1] > 300 || gameStatus[1] % 2 == 0)) {
            // Digit set 0 is used above 600, that is with more than a minute left, and set 1 for
            // the last minute.
            int speed = (gameStatus[1] > 600 ? 0 : 1);
            int minutes = gameStatus[1] / 600;
            byte[] minDigits = toDigitBytes(minutes, 2);
            for (int j = 0; j < minDigits.length; j++) {
                // Five slots of digit width start at 240 - 5w - 5: two minute digits, the
                // separator in slot 2 and two second digits in slots 3 and 4.
                bufferGraphics.drawImage(imgs2[speed][minDigits[j]],
                        240 - imgs2[speed][0].getWidth() * 5 + j * imgs2[speed][0].getWidth() - 5,
                        237, Graphics.BOTTOM | Graphics.LEFT);
            }
            // The separator, image 10 of the set, is centered in slot 2 by half the width
            // difference and raised by half the height difference.
            bufferGraphics.drawImage(imgs2[speed][10],
                    240 - imgs2[speed][0].getWidth() * 5 + 2 * imgs2[speed][0].getWidth()
                    + (imgs2[speed][0].getWidth() - imgs2[speed][10].getWidth() >> 1) - 5,
                    248 - (imgs2[speed][0].getHeight() - imgs2[speed][10].getHeight() >> 1) - 10,
                    Graphics.BOTTOM | Graphics.LEFT);
            int seconds = gameStatus[1] % 600 / 10;
            byte[] secDigits = toDigitBytes(seconds, 2);
            for (int j = 0; j < secDigits.length; j++) {
                bufferGraphics.drawImage(imgs2[speed][secDigits[j]],
                        240 - imgs2[speed][0].getWidth() * 5
                        + (3 + j) * imgs2[speed][0].getWidth() - 5,
                        237, Graphics.BOTTOM | Graphics.LEFT);
            }
        }
        // The grid is bottom-aligned: its top is at 310 - 18 per row, so more rows grow it upward;
        // boxes and images follow the same rules as on the status screen.
        int[] coords = {75, 310 - 18 * iss.length};
        for (int i = 0; i < iss.length; i++) {
            for (int j = 0; j <= iss[i][2]; j++) {
                bufferGraphics.setColor(0xFFFFFF);
                bufferGraphics.drawRect(coords[0] + j * 18, coords[1] + i * 18, 16, 16);
                if (j <= iss[i][1]) {
                    bufferGraphics.drawImage(imgs[iss1[i][iss[i][0]]],
                            coords[0] + j * 18 + 1, coords[1] + i * 18 + 1,
                            Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    /**
     * Writes the decimal digits of value right-aligned into width bytes with leading zeros: 42
     * with width 6 gives {0, 0, 0, 0, 4, 2}. value must be non-negative and have at most width
     * digits, because each byte is later an index into a digit image array and a longer number
     * would start before index 0.
     */
    private byte[] toDigitBytes(int value, int width) {
        byte[] result = new byte[width];
        char[] digits = (new StringBuffer().append("").append(value)).toString().toCharArray();
        for (int i = 0; i < digits.length; i++) {
            result[result.length - digits.length + i] = (byte) (digits[i] - 48);
        }
        return result;
    }

    /**
     * Visible pickups, flag [5] = 1, are centered in cell ([3], [4]) using layer 1's cell size;
     * two consecutive values of [2] share one image.
     */
    private void drawPickups(int[][] iss, Image[] imgs, short[][] sss, byte[][] ns) {
        if (iss != null) {
            for (int i = 0; i < iss.length; i++) {
                if (iss[i][5] == 1) {
                    bufferGraphics.drawImage(imgs[iss[i][2] / 2],
                            sss[0][2] + iss[i][3] * ns[1][4] + (ns[1][4] >> 1),
                            48 + sss[0][3] + iss[i][4] * ns[1][5] + (ns[1][5] >> 1),
                            Graphics.HCENTER | Graphics.VCENTER);
                }
            }
        }
    }

    /**
     * iss1 is an ordered draw list of (kind, index) pairs, so later entries paint over earlier
     * ones: kind 0 is the hero from the hero byte array, 1 a gate from iss2, 2 a unit from uList
     * and 3 a projectile from eList. Unknown kinds are skipped.
     */
    private void drawEntries(int[][] iss1, byte[] hero, Image[] imgs1, byte[][][] bss1,
        int[][] iss2, Image[] imgs2, byte[] cellFrames,
        SpriteList uList, EffectList eList, Image[][] imgs3,
        Image[] imgs4, byte[][][] bss2, byte[][][] bss3, byte[][] ns, short[][] sss) {
        if (iss1 != null) {
            for (int i = 0; i < iss1.length; i++) {
                switch (iss1[i][0]) {
                    case 0:
                        // The hero's pixel position is its cell times the layer-1 cell size plus a
                        // sub-cell offset, hero[2] and hero[3]; hero[11] is passed as the flag, so
                        // drawSprite shows the hero only when it is a multiple of 3.
                        drawSprite(hero[0] * ns[1][4] + hero[2],
                                48 + (hero[1] * ns[1][5] + hero[3]),
                                Graphics.BOTTOM | Graphics.HCENTER,
                                hero[4], hero[5], hero[6], imgs1, bss1, sss, hero[11]);
                        break;
                    case 1:
                        drawGate(iss2[iss1[i][1]], imgs2, sss, ns, cellFrames);
                        break;
                    case 2:
                        drawUnit(uList.get(iss1[i][1]), imgs3, imgs4, bss2, sss, ns, imgs1);
                        break;
                    case 3:
                        drawProjectile(eList.get(iss1[i][1]), bss3, imgs3, imgs4, sss, ns);
                        break;
                }
            }
        }
    }

    /**
     * cell[3] selects the look, and values of 0 or less draw nothing. 3 and 4 add imgs[5] centered
     * on row cell[5]; 1 and 2 draw imgs[2] standing on row cell[2], while 4 draws it flipped
     * vertically; 2 also hangs frames[cell[4]] below the cell bottom.
     */
    private void drawGate(int[] cell, Image[] imgs, short[][] sss, byte[][] ns, byte[] frames) {
        if (cell[3] > 0) {
            if (cell[3] == 3 || cell[3] == 4) {
                bufferGraphics.drawImage(imgs[5],
                        sss[0][2] + cell[1] * ns[1][4] + (ns[1][4] >> 1),
                        48 + sss[0][3] + cell[5] * ns[1][5] + (ns[1][5] >> 1),
                        Graphics.HCENTER | Graphics.VCENTER);
            }
            if (cell[3] == 1 || cell[3] == 2) {
                bufferGraphics.drawImage(imgs[2],
                        sss[0][2] + cell[1] * ns[1][4] + (ns[1][4] >> 1),
                        48 + sss[0][3] + cell[2] * ns[1][5] + ns[1][5],
                        Graphics.BOTTOM | Graphics.HCENTER);
            } else if (cell[3] == 4) {
                bufferDirect.drawImage(imgs[2],
                        sss[0][2] + cell[1] * ns[1][4] + (ns[1][4] >> 1),
                        48 + sss[0][3] + cell[2] * ns[1][5] + ns[1][5],
                        Graphics.BOTTOM | Graphics.HCENTER, DirectGraphics.FLIP_VERTICAL);
            }
            if (cell[3] == 2) {
                bufferGraphics.drawImage(imgs[frames[cell[4]]],
                        sss[0][2] + cell[1] * ns[1][4] + (ns[1][4] >> 1),
                        48 + sss[0][3] + cell[2] * ns[1][5] + ns[1][5],
                        Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    /**
     * Only bombs with byte 20 set to 1 are drawn. Each uses frame bss[bomb[6]][bomb[9]] at cell
     * (bomb[1], bomb[2]) plus pixel offset (bomb[3], bomb[4]).
     */
    private void drawBombs(SpriteList pList, Image[] imgs, byte[][] bss,
        short[][] sss, byte[][] ns) {
        for (int i = 0; i < pList.size(); i++) {
            byte[] bomb = pList.get(i);
            if (bomb[20] == 1) {
                if (bomb[5] != 4) {
                    bufferGraphics.drawImage(imgs[bss[bomb[6]][bomb[9]]],
                            sss[0][2] + bomb[1] * 16 + bomb[3],
                            48 + sss[0][3] + bomb[2] * 16 + bomb[4],
                            Graphics.BOTTOM | Graphics.HCENTER);
                } else {
                    // In state 4 the bomb is nudged 4 px up, down, left or right as bomb[7] picks
                    // one of these four rows, so it appears to shake; bomb[7] must stay in 0 to 3.
                    byte[][] shake = {{0, -4}, {0, 4}, {-4, 0}, {4, 0}};
                    bufferGraphics.drawImage(imgs[bss[bomb[6]][bomb[9]]],
                            sss[0][2] + bomb[1] * ns[1][4] + bomb[3] + shake[bomb[7]][0],
                            48 + sss[0][3] + bomb[2] * ns[1][5] + bomb[4] + shake[bomb[7]][1],
                            Graphics.BOTTOM | Graphics.HCENTER);
                }
                // Odd values of bomb[6] add the last image of the set 3 px higher, drawn over the
                // bomb.
                if (bomb[6] % 2 == 1) {
                    bufferGraphics.drawImage(imgs[imgs.length - 1],
                            sss[0][2] + bomb[1] * ns[1][4] + bomb[3],
                            48 + sss[0][3] + bomb[2] * ns[1][5] + bomb[4] - 3,
                            Graphics.BOTTOM | Graphics.HCENTER);
                }
            }
        }
    }

    /**
     * Active entries, byte 5 = 1, draw frame bss[arr[0]][arr[4]] centered in cell (arr[1],
     * arr[2]).
     */
    private void drawExplosions(SpriteList bList, byte[][] bss, Image[] imgs,
        short[][] sss, byte[][] ns) {
        for (int i = 0; i < bList.size(); i++) {
            byte[] arr = bList.get(i);
            if (arr[5] == 1) {
                bufferGraphics.drawImage(imgs[bss[arr[0]][arr[4]]],
                        sss[0][2] + arr[1] * ns[1][4] + (ns[1][4] >> 1),
                        48 + sss[0][3] + arr[2] * ns[1][5] + (ns[1][5] >> 1),
                        Graphics.HCENTER | Graphics.VCENTER);
            }
        }
    }

    /**
     * Walks layer 1's visible range, columns sss[1][4] to [6] and rows [5] to [7] exclusive; each
     * cell holds (kind, frame) with kind -1 meaning empty, and the frame maps to an image through
     * ns[kind]. It positions with layer 1's own offset sss[1] rather than sss[0].
     */
    private void drawBlocks(byte[][][] bss1, byte[][] ns, Image[] imgs,
        short[][] sss, byte[][] ns2) {
        int col = sss[1][4];
        while (col < sss[1][6]) {
            int row = sss[1][5];
            while (row < sss[1][7]) {
                byte cell = bss1[row][col][0];
                if (cell != -1) {
                    bufferGraphics.drawImage(imgs[ns[cell][bss1[row][col][1]]],
                            sss[1][2] + col * ns2[1][4] + (ns2[1][4] >> 1),
                            48 + sss[1][3] + row * ns2[1][5] + (ns2[1][5] >> 1),
                            Graphics.HCENTER | Graphics.VCENTER);
                }
                row++;
            }
            col++;
        }
    }

    /**
     * es[0] is the unit type, es[5] a direction from 0 to 3, es[6] a state and es[7] a frame; the
     * image comes from bss[type][state][frame]. Types 0 to 5 use per-type image sets and are
     * skipped when the direction is negative; higher types share imgs2.
     */
    private void drawUnit(byte[] es, Image[][] imgs1, Image[] imgs2,
        byte[][][] bss, short[][] sss, byte[][] ns, Image[] imgs3) {
        if (es[0] <= 5 && es[5] >= 0) {
            if (es[0] == 3 || es[0] == 4) {
                // Types 3 and 4 take their transform from their own row by direction: type 4 with
                // direction 2 uses transforms[1], and type 3 uses transforms[4] only for direction
                // 3.
                int[][] trans = {{0, 0, 0, 4}, {0, 2, 1, 3}};
                bufferDirect.drawImage(imgs1[es[0]][bss[es[0]][es[6]][es[7]]],
                        sss[0][2] + (es[1] * ns[1][4] + es[3]),
                        48 + sss[0][3] + (es[2] * ns[1][5] + es[4]),
                        Graphics.BOTTOM | Graphics.HCENTER,
                        DataTables.transforms[trans[es[0] - 3][es[5]]]);
            } else if (es[0] == 5 && es[6] == 2) {
                // Type 5 in state 2 uses the next image for directions 0 and 1 and shifts by a
                // per-direction offset: direction 0 moves 18 px down, directions 2 and 3 move 9 px
                // right or left.
                int[] trans = {0, 2, 0, 2};
                int[][] off = {{0, 18}, {0, 0}, {9, 0}, {-9, 0}};
                bufferDirect.drawImage(imgs1[es[0]][bss[es[0]][es[6]][es[7]] + (es[5] >= 2 ? 0 : 1)],
                        sss[0][2] + (es[1] * ns[1][4] + es[3]) + off[es[5]][0],
                        48 + sss[0][3] + (es[2] * ns[1][5] + es[4]) + off[es[5]][1],
                        Graphics.BOTTOM | Graphics.HCENTER,
                        DataTables.transforms[trans[es[5]]]);
            } else {
                bufferGraphics.drawImage(imgs1[es[0]][bss[es[0]][es[6]][es[7]]],
                        sss[0][2] + (es[1] * ns[1][4] + es[3]),
                        48 + sss[0][3] + (es[2] * ns[1][5] + es[4]),
                        Graphics.BOTTOM | Graphics.HCENTER);
            }
        } else if (es[0] > 5) {
            if (es[0] >= 12 && es[0] <= 14 && es[6] == 2) {
                // Types 12 to 14 in state 2 wiggle 2 px left and right by frame, so es[7] must
                // stay below 6.
                int[] offsets = {-2, 0, 2, 0, -2, 0};
                bufferGraphics.drawImage(imgs2[bss[es[0]][es[6]][es[7]]],
                        sss[0][2] + (es[1] * ns[1][4] + es[3]) + offsets[es[7]],
                        48 + sss[0][3] + (es[2] * ns[1][5] + es[4]),
                        Graphics.BOTTOM | Graphics.HCENTER);
            } else {
                bufferGraphics.drawImage(imgs2[bss[es[0]][es[6]][es[7]]],
                        sss[0][2] + (es[1] * ns[1][4] + es[3]),
                        48 + sss[0][3] + (es[2] * ns[1][5] + es[4]),
                        Graphics.BOTTOM | Graphics.HCENTER);
                // Type 13 in state 3 adds imgs3[33] 40 px above the unit.
                if (es[0] == 13 && es[6] == 3) {
                    bufferGraphics.drawImage(imgs3[33],
                            sss[0][2] + (es[1] * ns[1][4] + es[3]),
                            48 + sss[0][3] + (es[2] * ns[1][5] + es[4]) - 40,
                            Graphics.BOTTOM | Graphics.HCENTER);
                }
            }
        }
    }

    /**
     * effect[0] picks how a projectile is drawn, from frame bss[kind][effect[1]][effect[2]] at
     * world pixel position (effect[3], effect[4]); kind 0 is rotated by direction effect[5] from 0
     * to 3. Kinds outside 0 to 3 draw nothing.
     */
    private void drawProjectile(int[] effect, byte[][][] bss, Image[][] imgs1,
        Image[] imgs2, short[][] sss, byte[][] ns) {
        switch (effect[0]) {
            case 0: {
                int[] trans = {0, 2, 1, 3};
                bufferDirect.drawImage(imgs1[4][bss[effect[0]][effect[1]][effect[2]]],
                        sss[0][2] + effect[3],
                        sss[0][3] + 48 + effect[4],
                        Graphics.HCENTER | Graphics.VCENTER,
                        DataTables.transforms[trans[effect[5]]]);
                break;
            }
            case 1:
                bufferGraphics.drawImage(imgs2[bss[effect[0]][effect[1]][effect[2]]],
                        sss[0][2] + effect[3],
                        sss[0][3] + 48 + effect[4],
                        Graphics.HCENTER | Graphics.VCENTER);
                break;
            case 2:
                bufferGraphics.drawImage(imgs2[bss[effect[0]][effect[1]][effect[2]]],
                        sss[0][2] + effect[3],
                        sss[0][3] + 48 + effect[4],
                        Graphics.BOTTOM | Graphics.HCENTER);
                break;
            case 3:
                bufferGraphics.drawImage(imgs1[0][bss[effect[0]][effect[1]][effect[2]]],
                        sss[0][2] + effect[3],
                        sss[0][3] + 48 + effect[4],
                        Graphics.BOTTOM | Graphics.HCENTER);
                break;
        }
    }

    /**
     * Entries with a negative action or an empty frame list are skipped. Kinds 0 to 2 draw from
     * their own image set standing on their point; kinds 3 to 5 draw centered from imgs2 with
     * transform effect[6].
     */
    private void drawEffects(EffectList eList, byte[][][] bss,
        Image[][] imgs1, Image[] imgs2, short[][] sss) {
        if (eList != null) {
            for (int i = 0; i < eList.size(); i++) {
                int[] effect = eList.get(i);
                if (effect[1] >= 0 && bss[effect[0]][effect[1]].length > 0) {
                    switch (effect[0]) {
                        case 0:
                        case 1:
                        case 2:
                            bufferGraphics.drawImage(imgs1[effect[0]][bss[effect[0]][effect[1]][effect[2]]],
                                    sss[0][2] + effect[3],
                                    48 + sss[0][3] + effect[4],
                                    Graphics.BOTTOM | Graphics.HCENTER);
                            break;
                        case 3:
                        case 4:
                        case 5:
                            bufferDirect.drawImage(imgs2[bss[effect[0]][effect[1]][effect[2]]],
                                    sss[0][2] + effect[3],
                                    48 + sss[0][3] + effect[4],
                                    Graphics.HCENTER | Graphics.VCENTER,
                                    DataTables.transforms[effect[6]]);
                            break;
                    }
                }
            }
        }
    }

    /**
     * Each shot draws image frames[shot[0]] centered on its world point (shot[1], shot[2]).
     */
    private void drawShots(Image[] imgs, EffectList sList,
        byte[] frames, short[][] sss) {
        if (sList != null) {
            for (int i = 0; i < sList.size(); i++) {
                int[] shot = sList.get(i);
                bufferGraphics.drawImage(imgs[frames[shot[0]]],
                        sss[0][2] + shot[1],
                        48 + sss[0][3] + shot[2],
                        Graphics.HCENTER | Graphics.VCENTER);
            }
        }
    }

    /**
     * Only entries with flag [4] = 1 show the arrow image imgs[6], centered at ([5], [6]) and
     * turned by transform [3].
     */
    private void drawGuideArrow(int[][] iss, short[][] sss, Image[] imgs) {
        if (iss != null) {
            for (int i = 0; i < iss.length; i++) {
                if (iss[i][4] == 1) {
                    bufferDirect.drawImage(imgs[6],
                            sss[0][2] + iss[i][5],
                            48 + sss[0][3] + iss[i][6],
                            Graphics.HCENTER | Graphics.VCENTER,
                            DataTables.transforms[iss[i][3]]);
                }
            }
        }
    }

    /**
     * Runs when state[14] is nonzero and state[3] is 1, with state[4] as the step. Steps 1 to 4
     * close black bars over the scene, step 5 onward shows 40 px panels at the top and bottom of
     * the scene with an icon and a portrait, 5 to 7 open the bars again, and from 8 a single text
     * line per step is shown.
     */
    private void drawTeaching(Image[] imgs1, SpriteList uList, Image[] imgs2,
        String[] strs, Image[] imgs3, int[] gameStatus, int[] portraitIds, byte[] settings) {
        // One language row with two entries, so settings[4] must be 0 and gameStatus[4] 0 or 1;
        // the value is how many lines go in the lower panel before text moves to the upper one.
        int[][] lim = {{1, 1}};
        if (state[14] != 0 && state[3] == 1) {
            if (state[4] > 0 && state[4] <= 4) {
                drawFillBars(0, 48, 200, 4, state[4], 0, 0);
            } else if (state[4] > 4) {
                drawTiledRect(0, 48, 240, 40, 32, 32, (byte) 0, imgs3);
                drawTiledRect(0, 208, 240, 40, 32, 32, (byte) 0, imgs3);
                bufferGraphics.drawImage(imgs2[17], imgs3[9].getWidth(),
                        208, Graphics.TOP | Graphics.LEFT);
                bufferGraphics.drawImage(imgs1[portraitIds[gameStatus[4]]], 235, 88,
                        Graphics.BOTTOM | Graphics.RIGHT);
                if (state[4] >= 8 && state[4] < 8 + lim[settings[4]][gameStatus[4]]) {
                    if (strs != null) {
                        drawGlyphLines(50, 214,
                                strs, state[4] - 8, state[4] - 8 + 1,
                                Graphics.TOP | Graphics.HCENTER);
                    }
                } else if (state[4] >= 8 + lim[settings[4]][gameStatus[4]]
                        && state[4] < state[14]) {
                    if (strs != null) {
                        drawGlyphLines(20, 60,
                                strs, state[4] - 8, state[4] - 8 + 1,
                                Graphics.TOP | Graphics.HCENTER);
                    }
                }
                // Bar progress here is state[4] - 4, so steps 5 to 7 give 1 to 3 and the bars
                // shrink back; from step 8 the counter box replaces them.
                if (state[4] < 8) {
                    drawFillBars(0, 48, 200, 4, state[4] - 4, 1, 0);
                } else {
                    drawCounterBox(217, settings);
                }
            }
        }
    }

    /**
     * Shown only while gameStatus[0] is 2 and the dialog is open: a panel from y 189 to the scene
     * bottom at 248, with the dialog's visible lines, a face image while the timer is 14 to 21,
     * and the counter box when the timer is 0 or at least 12.
     */
    private void drawDialog(int[] gameStatus, DialogState dState,
        short[][] sss, Image[] imgs1, byte[][] ns, byte[] faceIndex, Image[] imgs2, byte[] settings) {
        int yOffset = 141;
        if (gameStatus[0] == 2 && !dState.isClosed()) {
            if (dState.getLines() != null) {
                drawTiledRect(0, 48 + yOffset, 240, 200 - yOffset, 32, 32, (byte) 0, imgs2);
                drawGlyphLines(50, 48 + yOffset + 9 - 8,
                        dState.getLines(), dState.getFirstLine(), dState.getFirstLine() + dState.getVisibleLines(),
                        Graphics.TOP | Graphics.HCENTER);
            }
            if (dState.getTimer() >= 14 && dState.getTimer() < 22) {
                bufferGraphics.drawImage(imgs1[ns[faceIndex[0]][faceIndex[1]]],
                        32, 48 + yOffset + 9 - 2,
                        Graphics.BOTTOM | Graphics.HCENTER);
            }
            if (dState.getTimer() == 0 || dState.getTimer() >= 12) {
                drawCounterBox(48 + yOffset + 9 - 1, settings);
            }
        }
    }

    /**
     * Scene-area transition from state[2]: 0 to 3 shrink black bars over the 200 px scene in 50 px
     * steps, 5 to 8 grow them back; 4 and other values draw nothing.
     */
    private void drawTransition() {
        if (state[2] >= 0 && state[2] < 4) {
            drawFillBars(0, 48, 200, 4, state[2], 1, 0);
        } else if (state[2] > 4 && state[2] <= 8) {
            drawFillBars(0, 48, 200, 4, state[2] - 4, 0, 0);
        }
    }

    /**
     * Type 0 builds the logo from four rectangles of imgs[0], each row of os being {source x,
     * source y, width, height, x shift, y shift} placed relative to (61, 136). Any other type
     * draws a loading percentage and bar.
     */
    public void drawProgress(Image[] imgs, int type) {
        fillScreen(0, bufferGraphics);
        int[][] os = {
            {0, 15, 85, 13, 16, 0},
            {92, 0, 16, 14, 16, 0},
            {0, 0, 89, 15, 14, 0},
            {0, 28, 118, 10, 0, 70}
        };
        int xBase = 61;
        int yBase = 136;
        if (type == 0) {
            for (int i = 0; i < os.length; i++) {
                if (i == 1) {
                    // Piece 1 slides right 5 px per frame during frames 19 to 32; outside that
                    // window its shift is -500, which puts it off screen.
                    if (state[0] > 18 && state[0] < 33) {
                        os[i][4] += (state[0] - 18) * 5;
                    } else {
                        os[i][4] = -500;
                    }
                } else if (i == 3) {
                    // Piece 3 drops in with a squared ease: frame 41 places it at 25 + 36 * 3 =
                    // 133, frame 44 at 25 + 9 * 3 = 52, and from 45 on it rests at 25 because that
                    // test comes first.
                    if (state[0] >= 45) {
                        os[i][5] = 25;
                    } else if (state[0] > 40 && state[0] < 47) {
                        os[i][5] = 25 + (7 - (state[0] - 40)) * (7 - (state[0] - 40)) * 3;
                    } else {
                        os[i][5] = -500;
                    }
                }
                // Clipping to the piece's target rectangle and offsetting the whole image by its
                // source corner shows only that part of imgs[0].
                bufferGraphics.setClip(xBase + os[i][4], yBase + os[i][5],
                        os[i][2], os[i][3]);
                bufferGraphics.drawImage(imgs[0], xBase - os[i][0] + os[i][4],
                        yBase - os[i][1] + os[i][5],
                        Graphics.LEFT | Graphics.TOP);
                if (i == 0) {
                    // Piece 0 is covered by the fill color left by fillScreen until frame 5;
                    // during frames 5 to 12 the cover loses 1 px at top and bottom per frame, so
                    // at frame 9 a 13 px piece keeps a 5 px strip 4 px down.
                    if (state[0] < 5) {
                        bufferGraphics.fillRect(xBase + os[i][4], yBase + os[i][5],
                                os[i][2], os[i][3]);
                    } else if (state[0] >= 5 && state[0] < 13) {
                        bufferGraphics.fillRect(xBase + os[i][4], yBase + os[i][5] + (state[0] - 5),
                                os[i][2], os[i][3] - (state[0] - 5) * 2);
                    }
                } else if (i != 2 && i == 3) {
                    // Piece 3 is last, so the clip is reset here, and from frame 61 to 68 two
                    // black curtains close in from both sides, each 240 * (frame - 60) / 6 px
                    // wide: frame 63 gives 120 px each, covering the screen.
                    bufferGraphics.setClip(0, 0, 240, 320);
                    if (state[0] > 60 && state[0] < 69) {
                        bufferGraphics.fillRect(0, 0, 240 * (state[0] - 60) / 6, 320);
                        bufferGraphics.fillRect(240 - 240 * (state[0] - 60) / 6, 0,
                                240 * (state[0] - 60) / 6, 320);
                    }
                }
            }
        } else {
            bufferGraphics.setColor(0xFF0000);
            // state[10] is the total and must not be 0; with 20 of 80 the text reads 25% and the
            // line runs to x 230 * 20 / 80 = 57.
            drawString("Loading: " + (state[0] * 100 / state[10]) + "%",
                    120, 288, Graphics.HCENTER | Graphics.TOP);
            bufferGraphics.drawLine(5, 280, 230 * state[0] / state[10], 280);
        }
    }

    /**
     * menuPath[0] selects the page: 0 title or pause menu, 1 help, 2 options, 3 records, 4 splash,
     * 5 about. menuMode 0 is the full-screen title flow and 1 the in-game pause list drawn over
     * the scene.
     */
    private void drawMenuScreen(Image[] imgs1, byte[] menuPath, byte[] cursor,
        byte[] settings, Image[] imgs2, byte menuMode, String[][] strs,
        String[] strs2, byte[][] bss, Image[][] imgs3, String str,
        Image img, Image[] imgs4, byte[] helpFrames, byte[][] bss2) {
        switch (menuPath[0]) {
            case 0:
                if (menuMode == 0) {
                    // state[5] steps the title sequence: 0 drops a title image along menuYOff
                    // while state[0] runs 0 to 14, 1 flashes the screen white and black by
                    // state[4] from 0 to 7, and 2 shows the main menu.
                    switch (state[5]) {
                        case 0:
                            fillScreen(0, bufferGraphics);
                            int[] menuYOff = {22, 43, 78, 109, 126, 126, 126, 126, 126, 126, 126, 126, 126, 126, 126};
                            bufferGraphics.drawImage(imgs1[2 + state[2]],
                                    48, menuYOff[state[0]], Graphics.BOTTOM | Graphics.LEFT);
                            // From frame 6 a second title image, chosen by state[3], is added.
                            if (state[0] >= 6) {
                                bufferGraphics.drawImage(imgs1[4 + state[3]],
                                        106, 60, Graphics.BOTTOM | Graphics.LEFT);
                            }
                            break;
                        case 1:
                            int[] flashColors = {0xFFFFFF, 0, 0xFFFFFF, 0, 0xFFFFFF, 0, 0xFFFFFF, 0xFFFFFF};
                            fillScreen(flashColors[state[4]], bufferGraphics);
                            break;
                        case 2:
                            String[] items = {"Start", "Continue", " Help", "Option", "Score", " New", "About", " Exit"};
                            fillScreen(0, bufferGraphics);
                            drawTiledRect(0, 0, 240, 320, 32, 32, (byte) 0, imgs2);
                            bufferGraphics.drawImage(imgs1[0], 120, 0,
                                    Graphics.TOP | Graphics.HCENTER);
                            bufferGraphics.drawImage(imgs1[4 + state[3]],
                                    60, 68, Graphics.BOTTOM | Graphics.LEFT);
                            bufferGraphics.drawImage(imgs2[3], 120, 270,
                                    Graphics.BOTTOM | Graphics.HCENTER);
                            bufferGraphics.drawImage(imgs1[1], 0,
                                    imgs1[1].getHeight() / 2 - 2,
                                    Graphics.BOTTOM | Graphics.LEFT);
                            // The main menu shows only the selected item, cursor[0], between a
                            // pair of arrows whose gap changes with state[1].
                            drawCenteredImage(120, 235 - state[1], 265 + state[1], imgs2[8]);
                            drawGlyphLines(105, 239, items, cursor[0], cursor[0] + 1,
                                    Graphics.TOP | Graphics.HCENTER);
                            drawArrows(3, settings, imgs2);
                            break;
                    }
                } else {
                    String[] menuLabels = {"Continue", "Try Again", "  Help", " Option", "  Menu"};
                    int drawIndex = 0;
                    // menuItems entries of -1 are hidden items, and drawIndex packs the visible
                    // ones together. Spacing is 8 * (state[0] + 1) px, so items spread out as
                    // state[0] grows. cursor[0] is compared with the item id i, not with the
                    // packed position.
                    for (int i = 0; i < DataTables.menuItems[menuMode][menuPath[0]].length; i++) {
                        if (DataTables.menuItems[menuMode][menuPath[0]][i] != -1) {
                            bufferGraphics.drawImage(imgs2[2 + (cursor[0] == i ? 1 : 0)],
                                    0, drawIndex * 8 * (state[0] + 1) + imgs2[2 + (cursor[0] == i ? 1 : 0)].getHeight(),
                                    Graphics.BOTTOM | Graphics.LEFT);
                            drawGlyphLines(imgs2[2].getWidth() / 2 - 25,
                                    drawIndex * 8 * (state[0] + 1) + imgs2[2 + (cursor[0] == i ? 1 : 0)].getHeight() - 11 - 20,
                                    menuLabels, i, i + 1,
                                    Graphics.TOP | Graphics.HCENTER);
                            drawIndex++;
                        }
                    }
                    drawArrows(5, settings, imgs2);
                }
                break;
            case 1: {
                fillScreen(0, bufferGraphics);
                drawTiledRect(0, 0, 240, 320, 32, 32, (byte) 0, imgs2);
                // A single entry for the language means help is one paged text with a title;
                // otherwise menuPath[1] 0 shows the topic list and higher values show topic
                // menuPath[1] - 1.
                if (DataTables.helpPageLines[settings[4]].length == 1) {
                    String[] hl = {"Help"};
                    bufferGraphics.drawImage(imgs2[3], 120, 70,
                            Graphics.BOTTOM | Graphics.HCENTER);
                    drawGlyphLines(110, 38, hl, 0, 1,
                            Graphics.TOP | Graphics.HCENTER);
                    if (strs[0] != null) {
                        // cursor[1] selects a page of DataTables.helpPageLines[settings[4]][0] lines.
                        // DataTables.min clamps the last page.
                        drawGlyphLines(50, 80, strs[0],
                                cursor[1] * DataTables.helpPageLines[settings[4]][0],
                                DataTables.min((cursor[1] + 1) * DataTables.helpPageLines[settings[4]][0], strs[0].length),
                                Graphics.TOP | Graphics.HCENTER);
                    }
                    // Pages from helpIconPages[0] onward have pictures. For k = page - helpIconPages[0],
                    // the icons run from helpIconPages[k + 1] to helpIconPages[k + 2] - 1. Example: with
                    // {3, 0, 2, 5}, page 3 shows icons 0..1 and page 4 shows icons 2..4.
                    if (cursor[1] >= DataTables.helpIconPages[0]
                            && cursor[1] < DataTables.helpIconPages[0] + DataTables.helpIconPages.length - 2) {
                        for (int i = 0; i < DataTables.helpIconPages[cursor[1] - DataTables.helpIconPages[0] + 2]
                                - DataTables.helpIconPages[cursor[1] - DataTables.helpIconPages[0] + 1]; i++) {
                            bufferGraphics.drawImage(imgs4[bss2[i + DataTables.helpIconPages[cursor[1] - DataTables.helpIconPages[0] + 1]][helpFrames[i + DataTables.helpIconPages[cursor[1] - DataTables.helpIconPages[0] + 1]]]],
                                    25, 118 + 44 * i, Graphics.VCENTER | Graphics.RIGHT);
                        }
                    }
                    // The vertical scroll arrows come from the same drawCenteredImage pair used on
                    // every paged screen.
                    drawCenteredImage(240 - (imgs2[8].getWidth() >> 1),
                            imgs2[8].getHeight() + state[11] - state[1],
                            320 - imgs2[9].getHeight() - imgs2[8].getHeight() - state[11] + state[1],
                            imgs2[8]);
                    drawArrows(1, settings, imgs2);
                } else if (menuPath[1] == 0) {
                    // One language row, so settings[4] must be 0; the arrow image, flipped to
                    // point right, marks topic cursor[1].
                    String[][] itemLists = {{"游戏介绍", "基本操作", "特殊操作"}};
                    String[] helpLabel = {"帮  助"};
                    bufferGraphics.drawImage(imgs2[3], 120, 40,
                            Graphics.BOTTOM | Graphics.HCENTER);
                    drawColoredText(helpLabel[settings[4]], 120, 29, 0, 0xFFFFFF,
                            Graphics.BOTTOM | Graphics.HCENTER);
                    int drawIndex = 0;
                    for (int i = 0; i < DataTables.menuItems[menuMode][menuPath[0]].length; i++) {
                        if (DataTables.menuItems[menuMode][menuPath[0]][i] != -1) {
                            drawColoredText(itemLists[settings[4]][i], 120, 60 + 26 * drawIndex, 0,
                                    0xFFFFFF, Graphics.BOTTOM | Graphics.HCENTER);
                            if (i == cursor[1]) {
                                bufferDirect.drawImage(imgs2[6], 10, 60 + 26 * drawIndex,
                                        Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                            }
                            drawIndex++;
                        }
                    }
                    drawCenteredImage(240 - (imgs2[8].getWidth() >> 1),
                            40 + imgs2[8].getHeight() + state[11] - state[1],
                            320 - imgs2[9].getHeight() - imgs2[8].getHeight() - state[11] + state[1],
                            imgs2[8]);
                    drawArrows(0, settings, imgs2);
                } else {
                    if (strs[menuPath[1] - 1] != null) {
                        // Topic text goes through drawTextLines, so its lines may carry color
                        // markers; cursor[2] picks the page, and DataTables.min clamps the last
                        // one to the line count.
                        drawTextLines(10, 10, strs[menuPath[1] - 1],
                                cursor[2] * DataTables.helpPageLines[settings[4]][menuPath[1] - 1],
                                DataTables.min((cursor[2] + 1) * DataTables.helpPageLines[settings[4]][menuPath[1] - 1], strs[menuPath[1] - 1].length));
                    }
                    drawCenteredImage(240 - (imgs2[8].getWidth() >> 1),
                            imgs2[8].getHeight() + state[11] - state[1],
                            320 - imgs2[9].getHeight() - imgs2[8].getHeight() - state[11] + state[1],
                            imgs2[8]);
                    drawArrows(1, settings, imgs2);
                }
                break;
            }
            case 2: {
                fillScreen(0, bufferGraphics);
                drawTiledRect(0, 0, 240, 320, 32, 32, (byte) 0, imgs2);
                // Labels are picked by item id i, so hidden items keep their own label while
                // visible rows are packed by drawIndex.
                String[] optBarLabels = {"Volume:", "Difficulty:", "震动", "速度", "语言", "Press-button:"};
                String[] optionTitle = {"Option"};
                if (menuPath[1] == 0) {
                    bufferGraphics.drawImage(imgs2[3], 120, 70,
                            Graphics.BOTTOM | Graphics.HCENTER);
                    drawGlyphLines(104, 39, optionTitle, 0, 1,
                            Graphics.TOP | Graphics.HCENTER);
                    int drawIndex = 0;
                    for (int i = 0; i < DataTables.menuItems[menuMode][menuPath[0]].length; i++) {
                        if (DataTables.menuItems[menuMode][menuPath[0]][i] != -1) {
                            drawGlyphLines(45, 90 + 25 * drawIndex,
                                    optBarLabels, i, i + 1,
                                    Graphics.TOP | Graphics.HCENTER);
                            if (i == cursor[1]) {
                                // The pointer is placed 23 px per visible row while the labels
                                // advance 25 px, so the two drift apart by 2 px per row.
                                bufferDirect.drawImage(imgs2[6], 10, 110 + 23 * drawIndex,
                                        Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                            }
                            switch (i) {
                                case 0:
                                    bufferGraphics.setColor(255, 255, 0);
                                    // DataTables.menuItemLimits gives the number of volume slots, and
                                    // the first settings[0] of them are filled.
                                    for (int j = 0; j < DataTables.menuItemLimits[menuMode][menuPath[0]][i]; j++) {
                                        bufferGraphics.drawRect(120 + 9 * j, 110 + 23 * drawIndex - 13, 6, 12);
                                    }
                                    for (int j = 0; j < settings[i]; j++) {
                                        bufferGraphics.drawImage(imgs2[7],
                                                120 + 9 * j + 1, 110 + 23 * drawIndex - 12,
                                                Graphics.TOP | Graphics.LEFT);
                                    }
                                    break;
                                case 1: { // difficulty
                                    // settings[1] picks the label, so it must be 0 or 1.
                                    String[] optList = {"Easy", "Difficult"};
                                    drawGlyphLines(155, 89 + 25 * drawIndex,
                                            optList, settings[i], settings[i] + 1,
                                            Graphics.TOP | Graphics.HCENTER);
                                    break;
                                }
                                case 2: case 3: case 4: case 5: {
                                    // Items 2 to 5 share a two-value label set indexed by their
                                    // own setting byte.
                                    String[] optList = {"ModeI", "ModeII"};
                                    drawGlyphLines(165, 90 + 25 * drawIndex,
                                            optList, settings[i], settings[i] + 1,
                                            Graphics.TOP | Graphics.HCENTER);
                                    break;
                                }
                            }
                            drawIndex++;
                        }
                    }
                    // With the last option selected, the key layout for the current settings[5]
                    // scheme is listed below the options.
                    if (cursor[1] == 5) {
                        String[] controlsP1 = {"2,4,6,8:Direction", "5:Laid bomb", "7/9:Remote-control", "1/3:Water"};
                        String[] controlsP2 = {"1,4,5,7:Direction", "6:Laid bomb", "8/9:Remote-control", "2/3:Water"};
                        if (settings[5] == 0) {
                            for (int i = 0; i < controlsP1.length; i++) {
                                drawGlyphLines(60, 180 + 20 * i, controlsP1, i, i + 1,
                                        Graphics.TOP | Graphics.HCENTER);
                            }
                        } else {
                            for (int i = 0; i < controlsP1.length; i++) {
                                drawGlyphLines(60, 180 + 20 * i, controlsP2, i, i + 1,
                                        Graphics.TOP | Graphics.HCENTER);
                            }
                        }
                    }
                    drawCenteredImage(240 - (imgs2[8].getWidth() >> 1),
                            20 + imgs2[8].getHeight() + state[11] - state[1],
                            320 - imgs2[9].getHeight() - imgs2[8].getHeight() - state[11] + state[1],
                            imgs2[8]);
                    drawArrows(1, settings, imgs2);
                }
                break;
            }
            case 3: // rank
                // highlightRow -1 matches no row, so every record row is drawn without blinking.
                drawRecords(imgs2, bss, -1, 0, imgs3, str, settings);
                break;
            case 4:
                // Flag 0 skips the logo animation branch, so the image or a plain black screen
                // shows at once.
                drawSplashOrFallback(img, settings, imgs2, (byte) 0, null);
                break;
            case 5: {
                fillScreen(0, bufferGraphics);
                drawTiledRect(0, 0, 240, 320, 32, 32, (byte) 0, imgs2);
                bufferGraphics.drawImage(imgs2[3], 120, 70,
                        Graphics.BOTTOM | Graphics.HCENTER);
                drawGlyphLines(107, 39, new String[]{"About"}, 0, 1,
                        Graphics.TOP | Graphics.HCENTER);
                if (strs2 != null) {
                    // cursor[1] picks an about page, clamped to the last line like help pages.
                    drawGlyphLines(60, 80, strs2,
                            cursor[1] * DataTables.aboutPageLines[settings[4]][0],
                            DataTables.min((cursor[1] + 1) * DataTables.aboutPageLines[settings[4]][0], strs2.length),
                            Graphics.TOP | Graphics.HCENTER);
                    if (cursor[1] == 0) {
                        // On the first page only a 85x13 strip of the logo shows: the image is
                        // drawn at y 145 and clipped to start at y 160, so the strip begins 15 px
                        // into the logo.
                        bufferGraphics.setClip(78, 160, 85, 13);
                        bufferGraphics.drawImage(logo, 78, 145, Graphics.LEFT | Graphics.TOP);
                        bufferGraphics.setClip(0, 0, 240, 330);
                    }
                }
                // The scroll arrows show only when the about text spans more than one page.
                if (strs2 != null && strs2.length > DataTables.aboutPageLines[settings[4]][0]) {
                    drawCenteredImage(240 - (imgs2[8].getWidth() >> 1),
                            40 + imgs2[8].getHeight() + state[11] - state[1],
                            320 - imgs2[9].getHeight() - imgs2[8].getHeight() - state[11] + state[1],
                            imgs2[8]);
                }
                drawArrows(1, settings, imgs2);
                break;
            }
        }
    }

    /**
     * Drawn over the scene area, y 48 to 248, when overlay 2 is active: tiled background, frame,
     * level title and the goal text block chosen by modeIndex, as on the level start screen.
     */
    private void drawLevelDialog(int[] course, byte[][] bss, String[] strs,
        Image[] imgs1, byte[] settings, byte[][] ns, Image[] imgs2, int mapIndex) {
        drawTiledRect(0, 48, 240, 200, 32, 32, (byte) 0, imgs1);
        drawBorderFrame(imgs1, 0, 48, 240, 200, 1, 2);
        bufferGraphics.drawImage(imgs1[3], 120, 83 + imgs1[3].getHeight(),
                Graphics.BOTTOM | Graphics.HCENTER);
        String[] titles = {"Level " + mapIndex};
        drawGlyphLines(103, 51 + imgs1[3].getHeight(),
                titles, 0, 1, Graphics.TOP | Graphics.HCENTER);
        if (strs != null) {
            drawGlyphLines(44, 83 + imgs1[3].getHeight(),
                    strs, modeIndex(course) * DataTables.goalBlockLines[settings[4]][0],
                    (modeIndex(course) + 1) * DataTables.goalBlockLines[settings[4]][0],
                    Graphics.TOP | Graphics.HCENTER);
        }
        drawArrows(4, settings, imgs1);
    }

    /**
     * The first color is drawn 1 px down and right, then the second on top, so the text gets a
     * drop shadow; the text color stays current afterwards.
     */
    private void drawColoredText(String str, int x, int y, int shadowColor,
        int textColor, int anchor) {
        bufferGraphics.setColor(shadowColor);
        drawString(str, x + 1, y + 1, anchor);
        bufferGraphics.setColor(textColor);
        drawString(str, x, y, anchor);
    }

    /**
     * Fills the rectangle, then tiles imgs1[colorIndex] outward from its center in four mirrored
     * quadrants, so the pattern is symmetric. Tile counts round up: 240 / 32 = 7.5 gives 8
     * columns; the overhang is cut by the clip. colorIndex must be 0 or 1.
     */
    private void drawTiledRect(int x, int y, int w, int h, int tileW,
        int tileH, byte colorIndex, Image[] imgs1) {
        int[] colors = {0x6D176B, 0x19176D};
        bufferGraphics.setClip(x, y, w, h);
        bufferGraphics.setColor(colors[colorIndex]);
        bufferGraphics.fillRect(x, y, w, h);
        for (int col = 0; col < w / tileW + (w % tileW == 0 ? 0 : 1); col++) {
            for (int row = 0; row < h / tileH + (h % tileH == 0 ? 0 : 1); row++) {
                int[][] dirs = {{1, 1}, {-1, 1}, {-1, -1}, {1, -1}};
                for (int d = 0; d < dirs.length; d++) {
                    bufferGraphics.drawImage(imgs1[colorIndex],
                            x + (w >> 1) + (col * tileW + (tileW >> 1)) * dirs[d][0],
                            y + (h >> 1) + (row * tileH + (tileH >> 1)) * dirs[d][1],
                            Graphics.HCENTER | Graphics.VCENTER);
                }
            }
        }
        bufferGraphics.setClip(0, 0, 240, 320);
    }

    /**
     * Each language row holds one (left, right) pair per step; a value v draws imgs1[9 + v] in
     * that bottom corner and -1 draws nothing. Step 1 is {-1, 1}: no left image and imgs1[10] on
     * the right. Only one language row exists, so settings[4] must be 0.
     */
    private void drawArrows(int step, byte[] settings, Image[] imgs1) {
        byte[][][] arrows = {{{0, 1}, {-1, 1}, {0, 1}, {0, -1}, {-1, 1}, {0, 1}}};
        if (-1 != arrows[settings[4]][step][0]) {
            bufferGraphics.drawImage(imgs1[9 + arrows[settings[4]][step][0]],
                    0, 320, Graphics.LEFT | Graphics.BOTTOM);
        }
        if (-1 != arrows[settings[4]][step][1]) {
            bufferGraphics.drawImage(imgs1[9 + arrows[settings[4]][step][1]],
                    240, 320, Graphics.RIGHT | Graphics.BOTTOM);
        }
    }

    public void drawTextLines(int x, int y, String[] strs,
        int fromIdx, int toIdx) {
        String s1 = "";
        for (int i = fromIdx; i < toIdx; i++) {
            int xx = x;
            if (countOccurrences(strs[i], "%%") == 0) {
                drawString(strs[i], x, y + (i - fromIdx) * 20, Graphics.TOP | Graphics.LEFT);
            } else {
                for (int idx = strs[i].indexOf("%%"); idx != -1;
                     idx = strs[i].indexOf("%%", idx + 1)) {
                    bufferGraphics.setColor(parseHexColor(strs[i].substring(idx + 4, idx + 4 + 6)));
                    if (strs[i].indexOf("%%", idx + 1) != -1) {
                        s1 = strs[i].substring(idx + 10, strs[i].indexOf("%%", idx + 1));
                        drawString(s1, xx, y + (i - fromIdx) * 20, Graphics.TOP | Graphics.LEFT);
                        xx += font.stringWidth(s1);
                    } else {
                        s1 = strs[i].substring(idx + 10);
                        drawString(s1, xx, y + (i - fromIdx) * 20, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }
    }

    /**
     * Each of the six hex characters is shifted by 20 - 4i bits, so "ff8000" becomes 0xFF8000.
     * Input is lowercased first, so capitals work; a non-hex character reuses the previous nibble.
     */
    private int parseHexColor(String hex) {
        int result = 0;
        int nibble = 0;
        hex = hex.toLowerCase();
        int shift = 0;
        String hexStr = "";
        for (int i = 0; i < hex.length(); i++) {
            hexStr = i == hex.length() - 1 ? hex.substring(i) : hex.substring(i, i + 1);
            char ch = hexStr.charAt(0);
            if (ch >= '0' && ch <= '9') {
                nibble = ch - 48;
            } else if (ch >= 'a' && ch <= 'f') {
                nibble = ch - 97 + 10;
            }
            shift = 20 - 4 * i;
            result += nibble << shift;
        }
        return result;
    }

    /**
     * The search restarts one character after each match, so overlapping matches count: "%%%"
     * holds "%%" twice.
     */
    public int countOccurrences(String str, String sub) {
        int count = 0;
        for (int idx = str.indexOf(sub, 0); idx != -1;
             idx = str.indexOf(sub, idx + 1)) {
            count++;
        }
        return count;
    }

    /**
     * Draws img with its bottom at y and a 180-degree copy with its top at mirrorY, giving a pair
     * of opposed arrows around the gap between the two y values.
     */
    private void drawCenteredImage(int x, int y, int mirrorY, Image img) {
        bufferGraphics.drawImage(img, x, y, Graphics.BOTTOM | Graphics.HCENTER);
        bufferDirect.drawImage(img, x, mirrorY,
                Graphics.TOP | Graphics.HCENTER, DirectGraphics.ROTATE_180);
    }

    /**
     * Draws two full-width bars, one down from y and one up from y + totalSize, in steps of
     * totalSize / count. Mode 1 makes each bar count - progress steps tall and mode 0 progress
     * steps tall: with 80 px in 4 steps, mode 1 at progress 1 gives two 60 px bars and mode 0
     * gives two 20 px bars.
     */
    private void drawFillBars(int x, int y, int totalSize, int count,
        int progress, int mode, int color) {
        bufferGraphics.setColor(color);
        if (mode == 1) {
            bufferGraphics.fillRect(x, y,
                    240, (count - progress) * (totalSize / count));
            bufferGraphics.fillRect(x, y + totalSize - (count - progress) * (totalSize / count),
                    240, (count - progress) * (totalSize / count));
        } else if (mode == 0) {
            bufferGraphics.fillRect(x, y,
                    240, progress * (totalSize / count));
            bufferGraphics.fillRect(x, y + totalSize - progress * (totalSize / count),
                    240, progress * (totalSize / count));
        }
    }

    /**
     * Draws a character frame imgs1[bss[type][index][cycle]] shifted by the view offset sss[0][2],
     * [3]. Nothing is drawn when index is negative or flag is not a multiple of 3, which lets a
     * counter blink the sprite. Index 6 runs a throw arc instead of the frame table.
     */
    private void drawSprite(int x, int y, int anchor, int type,
        int index, int cycle, Image[] imgs1, byte[][][] bss,
        short[][] sss, byte flag) {
        if (index >= 0 && flag % 3 == 0) {
            if (index != 6) {
                if (type == 3) {
                    // Type 3 is the mirror image of its frames, flipped horizontally.
                    bufferDirect.drawImage(imgs1[bss[type][index][cycle]],
                            x + sss[0][2],
                            y + sss[0][3],
                            anchor, DirectGraphics.FLIP_HORIZONTAL);
                } else {
                    int yOff = 0;
                    // Type 1 in action 2 is drawn 10 px lower.
                    if (type == 1 && index == 2) {
                        yOff = 10;
                    }
                    bufferGraphics.drawImage(imgs1[bss[type][index][cycle]],
                            x + sss[0][2],
                            y + sss[0][3] + yOff,
                            anchor);
                }
                // Action 3 adds a side image, 34 in the first half of the cycle and 35 in the
                // second, placed and turned by type through these tables, so type must be 0 to 3.
                if (index == 3) {
                    int[] trans = {3, 1, 0, 2};
                    int[][] offXY = {{-10, -16, Graphics.BOTTOM | Graphics.LEFT},
                                     {10, 0, Graphics.TOP | Graphics.RIGHT},
                                     {-8, 0, Graphics.BOTTOM | Graphics.RIGHT},
                                     {8, 0, Graphics.BOTTOM | Graphics.LEFT}};
                    bufferDirect.drawImage(imgs1[34 + (cycle < bss[type][index].length / 2 ? 0 : 1)],
                            x + sss[0][2] + offXY[type][0],
                            y + sss[0][3] + offXY[type][1],
                            offXY[type][2],
                            DataTables.transforms[trans[type]]);
                } else if (index == 4) {
                    // Action 4 adds imgs1[33] 30 px above the sprite.
                    bufferGraphics.drawImage(imgs1[33],
                            x + sss[0][2],
                            y + sss[0][3] - 30,
                            Graphics.BOTTOM | Graphics.HCENTER);
                }
            } else {
                // The arc moves 8 px per cycle: up and out for cycles 0 to 3, so side 0 at cycle 2
                // is at (+16, -16); from cycle 4 it stays at the last x, 24 px out, and falls 8 px
                // per cycle, so cycle 5 is 8 px below the start.
                int[][][] fire = {{{0, 0}, {8, -8}, {16, -16}, {24, -8}},
                                  {{0, 0}, {-8, -8}, {-16, -16}, {-24, -8}}};
                // The throw goes right when the sprite is in the left half of the view, that is
                // when x minus sss[0][1] is at most 120, and left otherwise.
                int side = x - sss[0][1] <= 120 ? 0 : 1;
                if (cycle < 4) {
                    bufferGraphics.drawImage(imgs1[bss[type][index][0]],
                            x + sss[0][2] + fire[side][cycle][0],
                            y + sss[0][3] + fire[side][cycle][1],
                            anchor);
                } else {
                    bufferGraphics.drawImage(imgs1[bss[type][index][0]],
                            x + sss[0][2] + fire[side][fire[side].length - 1][0],
                            y + sss[0][3] + (cycle - 4) * 8,
                            anchor);
                }
            }
        }
    }

    /**
     * Stopping the loop is enough, because run calls destroyApp once the loop ends.
     */
    public void requestExit() {
        requestStop();
    }

    /**
     * state[9] picks the phase of the level-cleared sequence: 0 score table with total, 1 name
     * entry, 2 record table with row state[2] blinking by state[3], 3 closing scenery scrolled the
     * other way with story pages.
     */
    public void drawLevelCleared(int[] dState, Image[] imgs1, byte[] ns,
        Image[] imgs2, byte[][] bss, Image[][] imgs3, Image[] imgs4,
        byte[][][] bss2, String word, int spacing,
        short[][] sss, short[][] sss2, Image[] imgs5, String[] strs,
        short[][] sss5) {
        // switch on state[9]
        switch (state[9]) {
            case 0:
                drawScores(imgs1, imgs3, dState, imgs4, ns, true);
                break;
            case 1:
                drawNameInput(imgs1, imgs3, dState, word, ns, state[3]);
                break;
            case 2:
                drawRecords(imgs1, bss, state[2], state[3], imgs3, word, ns);
                break;
            case 3:
                fillScreen(0, bufferGraphics);
                if (state[0] > 0 && state[0] < 8) {
                    // Flag 1 walks each scenery row leftward from its start, where the intro used
                    // flag 0 to walk rightward.
                    drawSpriteRow(spacing, sss, sss2, imgs5, imgs4, bss2, sss5, (byte) 1);
                }
                // Clip is reset here because drawSpriteRow is skipped outside frames 1 to 7 and
                // the bars below expect the full screen.
                bufferGraphics.setClip(0, 0, 240, 320);
                if (state[0] >= 0 && state[0] < 4) {
                    drawFillBars(0, 95, 80, 4, state[0], 1, 0);
                } else if (state[0] > 4 && state[0] < 8) {
                    drawFillBars(0, 95, 80, 4, state[0] - 4, 0, 0);
                }
                if (state[0] == 4) {
                    drawStoryPage(strs, ns);
                }
                break;
        }
    }

    /**
     * Same phases as the level-cleared screen without the closing scenery, plus phase -1, the
     * failure screen; the score table omits the total.
     */
    public void drawGameOver(int[] dState, Image[] imgs1, byte[] ns,
        Image[] imgs2, byte[][] bss, Image[][] imgs3, Image[] imgs4,
        String word, Image[] imgs5, byte[][] bss2) {
        // switch on state[9]
        switch (state[9]) {
            case -1:
                drawGameFailed(imgs5, imgs1, ns, bss2);
                break;
            case 0:
                drawScores(imgs1, imgs3, dState, imgs4, ns, false);
                break;
            case 1:
                drawNameInput(imgs1, imgs3, dState, word, ns, state[3]);
                break;
            case 2:
                drawRecords(imgs1, bss, state[2], state[3], imgs3, word, ns);
                break;
        }
    }

    private void drawGameFailed(Image[] imgs1, Image[] imgs2, byte[] ns,
        byte[][] bss) {
        // The title bounces down through these y offsets as state[5] runs 0 to 6.
        int[] dialogY = {12, 25, 43, 59, 58, 59, 58};
        String[] titles = {"Game Failed"};
        int yBase = 96;
        fillScreen(0, bufferGraphics);
        drawTiledRect(0, 0, 240, 320, 32, 32, (byte) 1, imgs2);
        bufferGraphics.drawImage(imgs2[3], 120, yBase + dialogY[state[5]],
                Graphics.BOTTOM | Graphics.HCENTER);
        drawGlyphLines(87, yBase - 11 + dialogY[state[5]] - 20,
                titles, 0, 1, Graphics.TOP | Graphics.HCENTER);
        bufferGraphics.drawImage(imgs1[0], 120, yBase + 95,
                Graphics.BOTTOM | Graphics.HCENTER);
        for (int i = 0; i < 4; i++) {
            // Four images are placed along a path of bss positions at every third index from
            // state[7], wrapping past state[17]: with state[17] 10 and state[7] 5, i = 2 gives 11,
            // which wraps to 11 - 10 + 1 = 2.
            int idx = state[7] + 3 * i > state[17]
                    ? state[7] + 3 * i - state[17] + 1
                    : state[7] + 3 * i;
            int cycle = 0;
            // The two path ends, indices 0 and 1 and index state[17], use the second image instead
            // of the first.
            if (idx == 0 || idx == 1 || idx == state[17]) {
                cycle = 1;
            }
            bufferGraphics.drawImage(imgs1[1 + cycle],
                    120 + bss[idx][0], yBase + 70 + bss[idx][1],
                    Graphics.BOTTOM | Graphics.HCENTER);
        }
        // Full-screen bars in five 64 px steps; state[6] 0 gives mode 1 (opening) and 1 gives mode
        // 0 (closing).
        drawFillBars(0, 0, 320, 5, state[0], 1 - state[6], 0);
        // The arrows appear only once both the bars, state[0] reaching state[10], and the bounce,
        // state[5] reaching state[15], have finished.
        if (state[0] == state[10] && state[5] == state[15]) {
            drawArrows(3, ns, imgs2);
        }
    }

    /**
     * Every entry of dState but the last is one labeled row, 20 px apart, with a six-digit value
     * right-aligned 15 px from the edge; the last entry is the two-digit total count. dState needs
     * at most five entries before it, as only five labels exist.
     */
    private void drawScores(Image[] imgs1, Image[][] imgs2, int[] dState,
        Image[] imgs3, byte[] ns, boolean showTotal) {
        String[] scoreLabels = {"Enemy score", "Tool score", "Time score", "Reduced life score", "Total Score"};
        fillScreen(0, bufferGraphics);
        drawTiledRect(0, 0, 240, 320, 32, 32, (byte) 0, imgs1);
        int yBase = 96;
        for (int i = 0; i < dState.length - 1; i++) {
            drawGlyphLines(15, yBase - 3 + 20 * i, scoreLabels, i, i + 1,
                    Graphics.TOP | Graphics.LEFT);
            byte[] digits = toDigitBytes(dState[i], 6);
            for (int j = 0; j < digits.length; j++) {
                bufferGraphics.drawImage(imgs2[0][digits[j]],
                        240 - (15 + digits.length * imgs2[0][digits[j]].getWidth())
                                + imgs2[0][digits[j]].getWidth() * j,
                        yBase + 5 + 20 * i,
                        Graphics.TOP | Graphics.LEFT);
            }
        }
        if (showTotal) {
            // The total reads as an icon, a yellow cross of two lines, then two digits from the
            // second digit set.
            bufferGraphics.drawImage(imgs3[17], 100, 300,
                    Graphics.BOTTOM | Graphics.RIGHT);
            byte[] totalDigits = toDigitBytes(dState[dState.length - 1], 2);
            for (int j = 0; j < totalDigits.length; j++) {
                bufferGraphics.drawImage(imgs2[1][totalDigits[j]],
                        140 + j * imgs2[1][totalDigits[j]].getWidth(), 300,
                        Graphics.BOTTOM | Graphics.LEFT);
            }
            drawLine(115, 290, 125, 300, 0xFCFF00);
            drawLine(125, 290, 115, 300, 0xFCFF00);
        }
        if (state[4] == 1) {
            drawArrows(3, ns, imgs1);
        }
    }

    /**
     * Each record row holds three name bytes that index characters of s, then a 4-byte score read
     * from offset 3. The row at highlightRow hides its rank and name whenever blinkPhase is not 0,
     * while its score stays visible.
     */
    private void drawRecords(Image[] imgs1, byte[][] bss, int highlightRow, int blinkPhase,
        Image[][] imgs2, String s, byte[] ns) {
        String[] recordTitles = {"Score"};
        fillScreen(0, bufferGraphics);
        drawTiledRect(0, 0, 240, 320, 32, 32, (byte) 0, imgs1);
        int yBase = 96;
        bufferGraphics.drawImage(imgs1[3], 120, yBase + 20,
                Graphics.BOTTOM | Graphics.HCENTER);
        drawGlyphLines(108, yBase - 11, recordTitles, 0, 1,
                Graphics.TOP | Graphics.HCENTER);
        for (int i = 0; i < bss.length; i++) {
            if (i == highlightRow && blinkPhase == 0 || i != highlightRow) {
                drawColoredText("" + (i + 1), 35, yBase + 45 + 20 * i, 0, 0xFCFF00,
                        Graphics.TOP | Graphics.LEFT);
                for (int j = 0; j <= 2; j++) {
                    drawColoredText("" + s.charAt(bss[i][j]), 55 + j * 10,
                            yBase + 45 + 20 * i, 0, 0xFCFF00,
                            Graphics.TOP | Graphics.LEFT);
                }
            }
            byte[] digits = toDigitBytes(DataTables.readInt(bss[i], 3), 6);
            for (int j = 0; j < digits.length; j++) {
                bufferGraphics.drawImage(imgs2[0][digits[j]],
                        240 - (35 + digits.length * imgs2[0][digits[j]].getWidth())
                                + imgs2[0][digits[j]].getWidth() * j,
                        yBase + 45 + 20 * i,
                        Graphics.TOP | Graphics.LEFT);
            }
        }
        drawArrows(1, ns, imgs1);
    }

    /**
     * Shows the three name characters, indexed into s by state[5] to state[7], under a title; the
     * vertical arrow pair marks column state[0] and, like the side arrows, moves with state[3].
     */
    private void drawNameInput(Image[] imgs1, Image[][] imgs2, int[] dState,
        String s, byte[] ns, int c) {
        String[] inputTitles = {"Input name"};
        fillScreen(0, bufferGraphics);
        drawTiledRect(0, 0, 240, 320, 32, 32, (byte) 0, imgs1);
        int yBase = 96;
        bufferGraphics.drawImage(imgs1[3], 120, yBase + 40,
                Graphics.BOTTOM | Graphics.HCENTER);
        drawGlyphLines(90, yBase + 20 - 11, inputTitles, 0, 1,
                Graphics.TOP | Graphics.HCENTER);
        for (int i = 0; i <= 2; i++) {
            drawColoredText("" + s.charAt(state[5 + i]), 100 + i * 20, yBase + 75, 0, 0xFCFF00,
                    Graphics.BOTTOM | Graphics.HCENTER);
        }
        // The arrow pair spans the character cell: the upper image ends 18 px above the baseline
        // and the lower one starts at it, both pushed outward by state[3].
        drawCenteredImage(100 + state[0] * 20, yBase + 75 - 18 - state[3],
                yBase + 75 + state[3], imgs1[8]);
        bufferGraphics.drawImage(imgs1[6], 90 - state[3], yBase + 75 - 9,
                Graphics.RIGHT | Graphics.VCENTER);
        bufferDirect.drawImage(imgs1[6], 150 + state[3], yBase + 75 - 9,
                Graphics.LEFT | Graphics.VCENTER, DirectGraphics.FLIP_HORIZONTAL);
        drawArrows(3, ns, imgs1);
    }

    public void drawSplash(Image img, byte[] ns, Image[] imgs1, Image[] imgs2) {
        drawSplashOrFallback(img, ns, imgs1, (byte) 1, imgs2);
    }

    /**
     * With flag 1 the logo animation plays until state[0] reaches state[10]; after that, or
     * whenever flag is 0, the splash image is centered on black with its text, and only the arrows
     * show if img is null.
     */
    public void drawSplashOrFallback(Image img, byte[] ns, Image[] imgs1,
        byte flag, Image[] imgs2) {
        if (state[0] < state[10] && flag == 1) {
            drawProgress(imgs2, 0);
        } else {
            fillScreen(0, bufferGraphics);
            if (img != null) {
                bufferGraphics.drawImage(img,
                        (240 - img.getWidth()) >> 1,
                        (320 - img.getHeight()) >> 1,
                        Graphics.TOP | Graphics.LEFT);
                String[] lines = {"    A brand new game", "     from Bright Studio:",
                                  "      Infiltration", "-24hours of Battlefield.", "       Coming Soon!"};
                for (int i = 0; i < lines.length; i++) {
                    drawGlyphLines(40, 60 + 21 * i, lines, i, i + 1,
                            Graphics.TOP | Graphics.HCENTER);
                }
            }
            drawArrows(1, ns, imgs1);
        }
    }

    /**
     * Sets the color and leaves it current, like drawColoredText.
     */
    private void drawLine(int x1, int y1, int x2, int y2, int color) {
        bufferGraphics.setColor(color);
        bufferGraphics.drawLine(x1, y1, x2, y2);
    }

    /**
     * The platform calls hideNotify and showNotify when the canvas leaves or returns to the
     * screen; both are passed to the engine.
     */
    public void hideNotify() {
        engine.onHide();
    }

    public void showNotify() {
        engine.onShow();
    }

    /**
     * All four MenuCallback hooks drop the scene buffers, so the next drawLevelStart rebuilds a
     * fresh scene instead of scrolling the old one.
     */
    public void onReload() {
        releaseSceneBuffers();
    }

    public void onRestart() {
        releaseSceneBuffers();
    }

    public void onNewGame() {
        releaseSceneBuffers();
    }

    public void onContinue() {
        releaseSceneBuffers();
    }

    /**
     * After this, drawMapLayer and scrollScene would meet null buffers, so drawLevelStart has to
     * run before the next drawGameScene.
     */
    private void releaseSceneBuffers() {
        this.sceneImage = null;
        this.sceneGraphics = null;
        this.sceneDirect = null;
        this.overlayImage = null;
        this.overlayGraphics = null;
    }

    /**
     * Maps the course state to a goal text block: type 0 gives 0, type 1 gives 1 + dState[2], so
     * dState[2] = 1 gives 2, and type 2 gives 4. Any other type gives -1, which would make the
     * text range start below 0.
     */
    private int modeIndex(int[] dState) {
        int result = -1;
        switch (dState[0]) {
            case 0:
                result = 0;
                break;
            case 1:
                result = 1 + dState[2];
                break;
            case 2:
                result = 4;
                break;
        }
        return result;
    }

    /**
     * Clears an 18x20 black box centered at x 120 that ends at yPos, then writes one of two digits
     * chosen by ns[5], which must be 0 or 1.
     */
    public void drawCounterBox(int yPos, byte[] ns) {
        String[] nums = {"5", "6"};
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(111, yPos - 18 - 2, 18, 20);
        bufferGraphics.setColor(0xFFFFFF);
        drawString(nums[ns[5]], 120, yPos - 18 - 1,
                Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * fillType 0 tiles the area with 16 px imgs[14]; the side edges always repeat imgs[17], the
     * right one turned 180 degrees. Bit 1 of borderDir adds a top edge and corners, bit 2 a bottom
     * edge and corners, so 3 draws both and 2 only the bottom.
     */
    private void drawBorderFrame(Image[] imgs, int x, int y, int w, int h,
        int fillType, int borderDir) {
        if (fillType == 0) {
            bufferGraphics.setClip(x, y, w, h);
            for (int x1 = 0; x1 < w; x1 += 16) {
                for (int y1 = 0; y1 < h; y1 += 16) {
                    bufferGraphics.drawImage(imgs[14], x + x1, y + y1,
                            Graphics.TOP | Graphics.LEFT);
                }
            }
            // The tiling clip is lifted before the edges, so edge images can extend outside the
            // area.
            bufferGraphics.setClip(0, 0, 240, 320);
        }
        for (int y1 = 0; y1 < h; y1 += 16) {
            bufferGraphics.drawImage(imgs[17], 0, y + y1,
                    Graphics.TOP | Graphics.LEFT);
            bufferDirect.drawImage(imgs[17], w, y + y1,
                    Graphics.TOP | Graphics.RIGHT, DirectGraphics.ROTATE_180);
        }
        for (int x1 = 0; x1 < w; x1 += 16) {
            if ((borderDir & 1) != 0) {
                bufferDirect.drawImage(imgs[15], x + x1, y,
                        Graphics.TOP | Graphics.LEFT, DirectGraphics.ROTATE_180);
            }
            if ((borderDir & 2) != 0) {
                bufferGraphics.drawImage(imgs[15], x + x1, y + h,
                        Graphics.BOTTOM | Graphics.LEFT);
            }
        }
        if ((borderDir & 1) != 0) {
            bufferDirect.drawImage(imgs[16], x, y,
                    Graphics.TOP | Graphics.LEFT, DirectGraphics.ROTATE_270);
            bufferDirect.drawImage(imgs[16], x + w, y,
                    Graphics.TOP | Graphics.RIGHT, DirectGraphics.ROTATE_180);
        }
        if ((borderDir & 2) != 0) {
            bufferGraphics.drawImage(imgs[16], x, y + h,
                    Graphics.BOTTOM | Graphics.LEFT);
            bufferDirect.drawImage(imgs[16], x + w, y + h,
                    Graphics.BOTTOM | Graphics.RIGHT, DirectGraphics.ROTATE_90);
        }
    }

    // Scrolls the scene buffer by (dx, dy) using the overlay buffer as a copy.
    private void scrollScene(int x, int y, int w, int h, int dx,
        int dy, int anchor) {
        // The scene is copied whole into the copy buffer and drawn back shifted by (dx, dy);
        // pixels scrolled in at the edges keep old content until drawMapLayer redraws the visible
        // tiles.
        overlayGraphics.drawImage(sceneImage, 0, 0,
                Graphics.TOP | Graphics.LEFT);
        sceneGraphics.drawImage(overlayImage, dx, dy,
                Graphics.TOP | Graphics.LEFT);
    }

    private void drawString(String str, int x, int y, int anchor) {
        bufferGraphics.drawString(str, x, y, anchor);
    }

    /**
     * Cuts the sheet into glyphCount glyphs 7 px wide: the first 51 (glyphCount - 40) are 8 px
     * tall from the top row, and the last 40 are 10 px tall from y 8, starting again at x 0. With
     * the codes used by drawGlyphLines, capitals, digits and most punctuation come from the top
     * row, and lower case, '?' and the symbols from 78 up from the lower row.
     */
    public void loadGlyphs() {
        for (int i = 0; i < imageNames.length; i++) {
            for (int j = 0; j < this.glyphCount; j++) {
                if (j >= this.glyphCount - 40) {
                    this.charImages[i * this.glyphCount + j] =
                            Image.createImage(this.yellowImages[0],
                                    (j - (this.glyphCount - 40)) * this.glyphWidth, 8, this.glyphWidth, 10, 0);
                } else {
                    this.charImages[i * this.glyphCount + j] =
                            Image.createImage(this.yellowImages[0],
                                    j * this.glyphWidth, 0, this.glyphWidth, 8, 0);
                }
            }
        }
    }

    /**
     * Turns each line into glyph codes, then draws them left to right, 7 px per character cell and
     * 11 px per line, with the first line's glyphs 8 px below y. glyphCodes is rebuilt on every
     * call, sized toIdx, and lines before fromIdx stay null and are skipped.
     */
    public void drawGlyphLines(int x, int y, String[] strs, int fromIdx,
        int toIdx, int anchor) {
        this.glyphCodes = new short[toIdx][];
        byte colorRow = 0;
        int extra = 0;
        for (int line = fromIdx; line < toIdx; line++) {
            char[] chars = strs[line].toCharArray();
            this.glyphCodes[line] = new short[chars.length];
            for (int c = 0; c < chars.length; c++) {
                this.glyphCodes[line][c] = -1;
                if (chars[c] >= 97 && chars[c] <= 122) {
                    // Lower case maps to 51 to 76 ('a' is 97 - 97 + 77 - 26 = 51), capitals to 0
                    // to 25 and digits to 26 to 35.
                    this.glyphCodes[line][c] = (short) (chars[c] - 97 + 77 - 26);
                } else if (chars[c] >= 65 && chars[c] <= 90) {
                    this.glyphCodes[line][c] = (short) (chars[c] - 65);
                } else if (chars[c] >= 48 && chars[c] <= 57) {
                    this.glyphCodes[line][c] = (short) (chars[c] - 48 + 26);
                } else if (chars[c] == ' ') {
                    // A space is -32, which is never drawn but still takes a cell; unmatched
                    // characters stay -1 and likewise leave a gap.
                    this.glyphCodes[line][c] = -32;
                } else if (chars[c] == ',') {
                    this.glyphCodes[line][c] = 36;
                } else if (chars[c] == '.') {
                    this.glyphCodes[line][c] = 37;
                } else if (chars[c] == '\'') {
                    this.glyphCodes[line][c] = 38;
                } else if (chars[c] == '/') {
                    this.glyphCodes[line][c] = 39;
                } else if (chars[c] == '\\') {
                    this.glyphCodes[line][c] = 40;
                } else if (chars[c] == '*') {
                    this.glyphCodes[line][c] = 41;
                } else if (chars[c] == '!') {
                    this.glyphCodes[line][c] = 42;
                } else if (chars[c] == ':') {
                    this.glyphCodes[line][c] = 44;
                } else if (chars[c] == ';') {
                    this.glyphCodes[line][c] = 43;
                } else if (chars[c] == '%') {
                    this.glyphCodes[line][c] = 45;
                } else if (chars[c] == '^') {
                    this.glyphCodes[line][c] = 48;
                } else if (chars[c] == '-') {
                    this.glyphCodes[line][c] = 50;
                } else if (chars[c] == '_') {
                    this.glyphCodes[line][c] = 78;
                } else if (chars[c] == '"') {
                    this.glyphCodes[line][c] = 79;
                } else if (chars[c] == '#') {
                    this.glyphCodes[line][c] = 80;
                } else if (chars[c] == '(') {
                    this.glyphCodes[line][c] = 81;
                } else if (chars[c] == ')') {
                    this.glyphCodes[line][c] = 82;
                } else if (chars[c] == '<') {
                    this.glyphCodes[line][c] = 83;
                } else if (chars[c] == '>') {
                    this.glyphCodes[line][c] = 84;
                } else if (chars[c] == '+') {
                    this.glyphCodes[line][c] = 85;
                } else if (chars[c] == '=') {
                    this.glyphCodes[line][c] = 86;
                } else if (chars[c] == '@') {
                    this.glyphCodes[line][c] = 87;
                } else if (chars[c] == '$') {
                    this.glyphCodes[line][c] = 88;
                } else if (chars[c] == '[') {
                    this.glyphCodes[line][c] = 89;
                } else if (chars[c] == ']') {
                    this.glyphCodes[line][c] = 90;
                } else if (chars[c] >= 192) {
                    // Characters from 192 up keep their own code, which is above 122, so they are
                    // not drawn and only take a cell.
                    this.glyphCodes[line][c] = (short) chars[c];
                } else if (chars[c] == '?') {
                    this.glyphCodes[line][c] = 77;
                }
            }
        }
        try {
            if (this.glyphCodes == null) {
                return;
            }
            for (int line = 0; line < this.glyphCodes.length; line++) {
                int narrowCount = 0;
                byte markers = 0;
                short[] row = this.glyphCodes[line];
                if (row != null) {
                    for (int pos = 0; pos < row.length; pos++) {
                        if (row[pos] != -1) {
                            // a "%%" marker selects the glyph color row and takes three cells
                            if (row[pos] == 45 && row[pos + 1] == 45) {
                                // The color digit is the glyph code minus 26, that is the digit's
                                // value, and selects a block of glyphCount images in charImages,
                                // so it must be below imageNames.length. The color carries over to
                                // later lines in the same call.
                                colorRow = (byte) (row[pos + 2] - 26);
                                // Skipping three cells and counting the marker moves every later
                                // glyph 3 cells left, so the marker takes no room on screen.
                                pos += 3;
                                markers++;
                            }
                            if (pos < row.length && row[pos] != -32 && row[pos] != -1) {
                                if (row[pos] <= 122 && row[pos] >= 0) {
                                    this.bufferGraphics.drawImage(
                                            this.charImages[row[pos] + colorRow * this.glyphCount],
                                            x + pos * this.glyphWidth - narrowCount * 2 - markers * 3 * this.glyphWidth,
                                            y + (line - fromIdx) * this.lineSpacing + 8, anchor);
                                }
                                if (row[pos] == 8 || row[pos] == 27) {
                                    narrowCount++;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while drawing is printed and the rest of the text is dropped; the frame
            // goes on.
            e.printStackTrace();
        }
    }

    Image logo;
    Image[] yellowImages;
    /**
     * Holds imageNames.length blocks of glyphCount glyph images, indexed by code plus color row
     * times glyphCount.
     */
    Image[] charImages;
    GameEngine engine;
    GameMIDlet midlet;
    /**
     * Set only by requestStop; run and paint both check it.
     */
    private boolean stopped;
    long frameStartTime;
    long lastUpdateTime;
    /**
     * Face 0, style 0 and size 8 are the system face, plain style and small size; paint applies
     * this font to the buffer and drawTextLines measures runs with it.
     */
    Font font = Font.getFont(0, 0, 8);
    /**
     * Shared animation counters set through setState; each draw method reads its own meaning into
     * the slots, so the same index drives different things on different screens.
     */
    int[] state;
    Graphics bufferGraphics;
    DirectGraphics bufferDirect;
    Image bufferImage;
    /**
     * The scene buffer and its Graphics objects are all created in drawLevelStart and all cleared
     * in releaseSceneBuffers.
     */
    Image sceneImage;
    Graphics sceneGraphics;
    DirectGraphics sceneDirect;
    /**
     * Scratch copy used by scrollScene; same 240x200 size as the scene buffer.
     */
    Image overlayImage;
    Graphics overlayGraphics;
    int scrollY = -36;
    /**
     * Per-call glyph codes from drawGlyphLines, kept in a field and replaced on each call.
     */
    short[][] glyphCodes;
    static String[] stringTable;
    static String[] imageNames = {"yellow"};
    /**
     * 51 short glyphs plus 40 tall glyphs; loadGlyphs and drawGlyphLines depend on this split.
     */
    byte glyphCount = 91;
    /**
     * Each glyph's width on the sheet and its advance when drawn.
     */
    final int glyphWidth;
    final int lineSpacing;
}
