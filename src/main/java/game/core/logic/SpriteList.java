package game.core.logic;

import java.util.Vector;

/**
 * A growable list of byte[] entries: bombs, explosions, units and cells to redraw.
 */
public class SpriteList {

    private final Vector items = new Vector();

    public int size() {
        return items.size();
    }

    public byte[] get(int i) {
        return (byte[]) items.elementAt(i);
    }

    public void add(byte[] entry) {
        items.addElement(entry);
    }

    public void remove(int i) {
        items.removeElementAt(i);
    }

    public void clear() {
        items.removeAllElements();
    }
}
