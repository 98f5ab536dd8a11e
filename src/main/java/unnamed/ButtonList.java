package unnamed;

import java.util.Vector;

/**
 * The on-screen buttons of the timer, as Regions.
 */
public final class ButtonList extends Vector {

	public final void addRegion(Region region) {
		addElement(region);
	}

	public final Region regionAt(int i) {
		return (Region) elementAt(i);
	}

	// the index of the Region containing the point, else null
	public final Integer keyAt(int x, int y) {
		for (int i = 0; i < size(); i++) {
			Region region = regionAt(i);
			if (region.contains(x, y)) {
				return new Integer(region.index);
			}
		}
		return null;
	}
}
