// Stand-in for the Nokia UI interface com.nokia.mid.ui.DirectGraphics (no registry serves it).
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 0x2000;
    public static final int FLIP_VERTICAL = 0x4000;
    public static final int ROTATE_90 = 90;
    public static final int ROTATE_180 = 180;
    public static final int ROTATE_270 = 270;

    // Sprite.TRANS_* for clockwise quarter turns after no mirror (0..3) and after a mirror (4..7).
    private static final int[] TRANS = {0, 5, 3, 6, 2, 7, 1, 4};

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /**
     * Nokia's order: rotate counter-clockwise, then flip vertically, then flip horizontally.
     * MIDP's TRANS_MIRROR_ROT* mirror first, then rotate clockwise; c counts those quarter turns.
     */
    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        int c = -((manipulation & 0x1FFF) / 90);
        int m = 0;
        if ((manipulation & FLIP_VERTICAL) != 0) {
            c = 2 - c;
            m = 4;
        }
        if ((manipulation & FLIP_HORIZONTAL) != 0) {
            c = -c;
            m ^= 4;
        }
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), TRANS[m + (c & 3)], x, y, anchor);
    }
}
