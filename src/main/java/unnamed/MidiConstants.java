package unnamed;

public interface MidiConstants {
	// MThd, header length 6, format 0, 1 track, 96 ticks per quarter note
	static final byte[] MIDI_HEADER = new byte[] {
			'M', 'T', 'h', 'd', 00, 00, 00, 06, 00, 00, 00, 01, 00, 0x60 };
	
	// MTrk, length 0 until patched after writing the events
	static final byte[] TRACK_HEADER = new byte[] {
		'M', 'T', 'r', 'k', 00, 00, 00, 00,
		// time signature 00 ff 58 04 04 02 18 08
		0x00, (byte) 0xFF, 0x58, 0x04, 0x04, 0x02, 0x018, 0x08,
		// tempo 00 ff 51 03 03 0d 40
		0x00, (byte) 0xFF, 0x51, 0x03, 0x03, 0x0D, 0x40
	};

	static final byte[] END_OF_TRACK = new byte[] {
		00, (byte) 0xFF, 0x2F, 00 };

}
