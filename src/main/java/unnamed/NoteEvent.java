package unnamed;

import javax.microedition.lcdui.Item;

public final class NoteEvent {
	public int trackIndex, noteCount, tempo;

	public NoteEvent(int trackIndex, int noteCount, int tempo, Item relativeItem) {
		this.trackIndex = trackIndex;
		this.noteCount = noteCount;
		this.tempo = tempo;
	}
	
}
