// Stand-in for the Nokia UI class com.nokia.mid.ui.DirectUtils (no registry serves it).
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
