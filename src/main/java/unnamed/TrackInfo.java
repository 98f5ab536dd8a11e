/*
 * Holds descriptive text fields for one track, keyed by a string and an Integer index; toString
 * joins six of them with commas in a fixed order.
 */
package unnamed;

public final class TrackInfo {
	public Integer index;
	public String key;
	public String label, category, author, source, notes;
	
	public TrackInfo(String key, Integer index, String label, String category, String author, String source, String notes, String album) {
		this.key = key;
		this.index = index;
		this.label = label;
		this.category = category;
		this.author = author;
		this.source = source;
		this.notes = notes;
	}

	/**
	 * Order is author, source, index, label, notes, category; null fields appear as "null".
	 */
	public final String toString() {
		return author+","+source+","+index+","+label+","+notes+","+category;
	}
	
}
