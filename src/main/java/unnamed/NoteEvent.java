/*
 * Mutable holder for three ints, an offset, a length and a default value, set from the
 * constructor.
 */
package unnamed;

import javax.microedition.lcdui.Item;

public final class NoteEvent {
	public int offset, length, defaultValue;

	public NoteEvent(int offset, int length, int defaultValue, Item relativeItem) {
		this.offset = offset;
		this.length = length;
		this.defaultValue = defaultValue;
	}
	
}
