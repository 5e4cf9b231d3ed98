// Stand-in for the Nokia UI class com.nokia.mid.ui.FullCanvas (no registry serves it).
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
