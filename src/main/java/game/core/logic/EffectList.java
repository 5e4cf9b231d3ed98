package game.core.logic;

import java.util.Vector;

/**
 * A growable list of int[] entries: projectiles, death effects and water drops.
 */
public class EffectList {

    private final Vector items = new Vector();

    public int size() {
        return items.size();
    }

    public int[] get(int i) {
        return (int[]) items.elementAt(i);
    }

    public void add(int[] entry) {
        items.addElement(entry);
    }

    public void remove(int i) {
        items.removeElementAt(i);
    }

    public void clear() {
        items.removeAllElements();
    }
}
