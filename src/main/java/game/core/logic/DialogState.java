package game.core.logic;

import app.resource.DataTables;

/**
 * The boss dialog: lines shown a page at a time, and a timer that runs while a page is open.
 */
public class DialogState {

    private String[] lines;
    private int firstLine;
    private int timer;

    public boolean isClosed() {
        return lines == null;
    }

    public String[] getLines() {
        return lines;
    }

    public int getFirstLine() {
        return firstLine;
    }

    /**
     * Three lines a page, fewer on a short last page.
     */
    public int getVisibleLines() {
        return DataTables.min(3, lines.length - firstLine);
    }

    public int getTimer() {
        return timer;
    }

    public void open(String[] text) {
        lines = text;
        firstLine = 0;
        timer = 22;
    }

    /**
     * Counts the page's timer down from 22 to 0, where it rests.
     */
    public void tick() {
        if (lines != null && timer > 0) {
            timer--;
        }
    }

    /**
     * Turns to the next page once the timer has run out; after the last page the dialog closes.
     * Returns true when it closed.
     */
    public boolean next() {
        if (lines == null || timer > 0) {
            return false;
        }
        firstLine += 3;
        timer = 22;
        if (firstLine >= lines.length) {
            lines = null;
            return true;
        }
        return false;
    }
}
