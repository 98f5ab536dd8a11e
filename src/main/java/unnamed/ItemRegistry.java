/*
 * Assigns each registered item array the next sequential index starting at 0, creating storage on
 * first use; duplicate names still get new indices, and getItems returns null before any
 * registration or for an unknown index.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Item;

public final class ItemRegistry {

    private Vector names;
    private Hashtable itemsByIndex;

    public final int register(String recordName, Item[] items) {
        if (names == null) {
            names = new Vector();
            itemsByIndex = new Hashtable();
        }
        names.addElement(recordName);
        int index = names.size() - 1;
        itemsByIndex.put(new Integer(index), items);
        return index;
    }

    public final Item[] getItems(int index) {
        return itemsByIndex == null ? null : (Item[])itemsByIndex.get(new Integer(index));
    }

}
