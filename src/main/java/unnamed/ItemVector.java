/*
 * Holds Option entries for a menu. removeHidden walks backwards, so removing an entry never shifts
 * one that is still to be visited. getNames builds the label array once and caches it, so later
 * changes to the vector do not change it. indexOfName looks names up in that cached array.
 */
package unnamed;

import java.util.Vector;

// --options menu--
public final class ItemVector extends Vector {
    private String[] names;
    public final void removeHidden() {
        for (int i = size() - 1; i >= 0; i--) {
            Option option = (Option)elementAt(i);
            if (!option.enabled) { removeElementAt(i); }
        }
    }
    public final void resetStates() {
        for (int i = size() - 1; i >= 0; i--) {
            Option o = (Option)elementAt(i);
            // Each option gets a new PlayerErrorListener bound to that option, replacing the
            // previous one.
            o.listener = new PlayerErrorListener(o);
        }
    }
    public final String[] getNames() {
        if (this.names == null) {
            int count = size();
            String[] labels = new String[count];
            for (int i = 0; i < count; i++) { labels[i] = ((Option)elementAt(i)).label; }
            this.names = labels;
        }
        return this.names;
    }
    public final int indexOfName(String name) {
        int match = -1;
        String[] names = getNames();
        for (int i = 0; i < names.length; i++) {
            // The match is exact and case-sensitive, and the first equal label wins.
            if (names[i].equals(name)) {
                match = i;
                break;
            }
        }
        return match;
    }
}
