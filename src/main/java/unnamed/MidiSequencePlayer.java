/*
 * Turns the notes event table into an in-memory single-track MIDI file and hands it to the
 * platform Manager as a Player. buildMidiData writes the fixed header bytes, then for each event
 * emits program-change, volume and note messages to one channel or to each channel in a mask.
 * Delta times build up in timingOffset until something is written. pendingNotes tracks sounding
 * keys so that an overlapping note-on first gets a note-off, and keys still sounding are turned
 * off at the end. The built bytes stay cached in midiData until setNotes or a changed channel
 * limit discards them, and close makes a build that is running stop at its next event.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class MidiSequencePlayer extends Option implements MidiConstants {
	/**
	 * Set by setVolume(-1); from then on each handleByte recomputes channelLimit from the incoming
	 * level.
	 */
	private boolean autoVolume = false;
	private ExposedByteStream midiData;
	private boolean cancelled;
	
	/** Events: delta time, channel or channel mask, program or note-off/note-on marker, note */
	public int[][] notes;

	/**
	 * Number of channels, besides channel 0, that the 0x30000 channel code expands to.
	 */
	private int channelLimit = 1;

	/** Sounding notes, keyed by (channel<<8)+note */
	private Hashtable pendingNotes;
	/**
	 * Offset of the four MTrk length bytes, which are patched once all events are written.
	 */
	private int trackLengthPos;

	public MidiSequencePlayer(String itemname, int[][] notes) {
		super(itemname);
		setNotes(notes);
		// Enabled only if the platform reports at least one protocol for MIDI content.
		enabled = (Manager.getSupportedProtocols("audio/midi").length>0);
	}

	private void setNotes(int[][] midiNotes) {
		discardData();
		this.notes = midiNotes;
	}
	
	public final void setVolume(int volume) {
		int limit = channelLimit;
		// -1 derives the limit from the inherited volume; for example, a volume of 60 gives
		// 60*15/100 = 9.
		if (volume == -1) {
			autoVolume = true;
			channelLimit = scaleVolume(this.volume);

		} else {
			channelLimit = volume;
		}
		// MIDI data built for another channel limit is built again
		if (channelLimit != limit) {
			discardData();
		}
	}
	
	/**
	 * Integer scaling from 0..100 to 0..15: 100 gives 15 and 50 gives 7.
	 */
	private static int scaleVolume(int volume) {
		return volume*15/100;
	}

	public final boolean handleByte(byte level) {
		boolean res = super.handleByte(level);
		if (autoVolume) {
			setVolume(scaleVolume(level));
			res = true;
		}
		return res;
	}
	
	private ExposedByteStream buildMidiData() throws IOException {
		if (midiData==null) {
			// Collecting garbage first makes freeMemory count reclaimable space, for the size
			// check below.
			Runtime rt = Runtime.getRuntime();
			rt.gc();
			long availableMemory = rt.freeMemory();

			ExposedByteStream trackStream = null;
			try {
				trackStream = new ExposedByteStream(MIDI_HEADER.length
						+ TRACK_HEADER.length);
				trackStream.write(MIDI_HEADER);
				// Adding 4 skips the "MTrk" tag, so the position points at the length field.
				trackLengthPos = trackStream.size()+4;
				trackStream.write(TRACK_HEADER);

				// channel->program. Track program changes
				int[] channelPrograms = new int[16];
				int[] channelVolumes = new int[16];
				boolean[] channelsUsed = new boolean[16];
				// -1 matches no real program or volume, so the first event on each channel always
				// writes both.
				for (int i=0;i<16;i++) {
					channelPrograms[i]=-1;
					channelVolumes[i]=-1;
				}

				int timingOffset = 0;
				byte channelVolume = toMidiVolume(100);
				cancelled = false;

				int eventTotal = notes.length;
				for (int n=0;n<eventTotal;n++) {
					// Checked once, at the 5% mark, and only when there are more than 50 events;
					// for example, with 1000 events it runs at n=50, and 2000 bytes written so far
					// estimates 40000.
					if (eventTotal>50 && n==eventTotal/20) {
						trackStream.flush();
						int size = trackStream.size();
						// the first 5% of events, scaled up, estimates the final size
						if (size*20 > availableMemory) throw new IOException("Available memory likely to be exceeded");
					}
					
					if (cancelled) throw new IOException("Data changed, or cancelled");

					int[] event = new int[4];
					for (int i=0;i<4;i++) event[i] = notes[n][i];
					// Deltas from events that wrote nothing carry forward, and the first event is
					// delayed at least 48 ticks.
					timingOffset+=event[0];
					if (n==0) {
						timingOffset = Math.max(timingOffset, 48);
					}
					int c = event[1]; // channel
					int program = event[2];
					int note = event[3];

					// work out destination channels
					int channels[];
					// Bit 16 marks the low 16 bits as a channel mask; exactly 0x30000 builds one
					// from channelLimit, skipping channel 9. For example, a limit of 10 sets bits
					// 0 to 8 and 10.
					if ((c&0x10000)!=0) {
						if (c==0x30000) {
							c=1;
							for (int i=0;i<channelLimit;i++) {
								int z = i;
								if (i>=9) z++; // leave channel 9 out
								c|=(1<<z);
							}
						}

						// Each slot holds its own channel number, or -2 to skip that channel.
						channels = new int[16];
						int l=1;
						for (int i=0;i<16;i++) {
							if ((c&l)!=0) channels[i] = i;
							else {
								channels[i] = -2;
							}
							l<<=1;
						}
					} else {
						channels = new int[] { c };
					}
					for (int i=0;i<channels.length;i++) {
						int channel = channels[i];
						if (channel != -2) {
							// A program with bit 7 set is a bare note-off (0x80) or note-on
							// (0x81), with no program or volume message; other such values write
							// nothing.
							if ((program&0x80) > 0) {
								if (program==0x80) {
									writeNoteEvent(trackStream, timingOffset,
											false, channel, note, 0x7f);
									timingOffset = 0;
								} else if (program==0x81) {
									writeNoteEvent(trackStream, timingOffset,
											true, channel, note, 0x7f);
									timingOffset = 0;
								}
							} else {
								if (!channelsUsed[channel]) {
									channelsUsed[channel] = true;
								}
								
								// voice / program-change
								if (program != channelPrograms[channel]) {
									writeVarLength(trackStream, timingOffset);
									trackStream.write(0xC0|channel);
									trackStream.write(program);
									channelPrograms[channel] = program;
									timingOffset = 0;
								}
								
								// channel volume controller (0xB0, controller 7)
								if (channelVolume != channelVolumes[channel]) {
									writeVarLength(trackStream, timingOffset);
									trackStream.write(0xB0|channel);
									trackStream.write(0x07);
									trackStream.write(channelVolume);
									timingOffset=0;
									channelVolumes[channel] = channelVolume;
								}
								
								writeNoteEvent(trackStream, timingOffset, true,
										channel, note, 0x7f);
								timingOffset = 0;
							}
						}
					}
				}
				// Keys still sounding get a note-off before end-of-track; the key splits into
				// channel (high bits) and note (low byte).
				if (pendingNotes != null) {
					Enumeration pn = pendingNotes.keys();
					while (pn.hasMoreElements()) {
						Integer i = (Integer) pn.nextElement();
						writeNoteEvent(trackStream, timingOffset, false, i.intValue()>>8, i.intValue()&0xff, 0x7f);
					}
					pendingNotes.clear();
				}
				
				trackStream.write(END_OF_TRACK);
				trackStream.flush();
				// Assigned only after a complete write, so an exception leaves midiData null and
				// the next call rebuilds.
				midiData = trackStream;
			} finally {
				if (trackStream!=null) {
					trackStream.close();
				}
			}

			// overwrite length tag with actual track length
			long trackByteLength = midiData.size() - (4 + trackLengthPos);
			for (int i=3;i>=0;i--) {
				byte b = (byte) (trackByteLength & 0xFF);
				midiData.setByteAt(trackLengthPos+i, b);
				trackByteLength>>=8;
			}
		}

		return midiData;
	}

	/**
	 * Writes a MIDI variable-length number, 7 bits per byte with the most significant byte first
	 * and 0x80 on all but the last; for example, 200 becomes 0x81 0x48, and 0 is a single zero
	 * byte.
	 */
	private static void writeVarLength(ByteArrayOutputStream target, int v) throws IOException {
		if (v==0) {
			target.write(0);
			return;
		}
		byte[] output = new byte[5];
		int i=0;
		while (v>0) {
			int b = v&0x7f;
			if (i>0) b|=0x80;
			output[i++] = (byte) b;
			v = v>>7;
		}
		while (i>0) {
			i--;
			target.write(output[i]);
		}
	}

	/**
	 * A note-on for a key that is already sounding first writes a note-off at the given delta,
	 * then the note-on at delta 0; a note-off removes the key from pendingNotes.
	 */
	private void writeNoteEvent(ByteArrayOutputStream target, int timingOffset,
			boolean on, int channel, int key, int velocity)
			throws IOException {
		if (pendingNotes==null) {
			pendingNotes = new Hashtable();
		}
		Integer k = new Integer((channel<<8) + key);
		if (on) {
			Object old = pendingNotes.put(k, new Object());
			if (old!=null) {
				// note overlap. Cancel old
				writeVarLength(target, timingOffset);
				target.write(0x80|channel);
				target.write(key);
				target.write(velocity);
				timingOffset = 0;
			}
		} else {
			pendingNotes.remove(k);
		}
		writeVarLength(target, timingOffset);
		target.write((on?0x90:0x80)|channel);
		target.write(key);
		target.write(velocity);
	}

	/**
	 * Builds the MIDI data on the first call and reuses it until it is discarded.
	 */
	public final Player createPlayer() throws IOException, MediaException {
		ExposedByteStream midiByteStream = buildMidiData();
		return Manager.createPlayer(midiByteStream.toInputStream(), "audio/midi");
	}

	/**
	 * Clearing midiData makes the next createPlayer rebuild the bytes.
	 */
	private void discardData() {
		if (midiData!=null) {
			try {
				midiData.close();
				midiData = null;
			} catch (IOException e) {
			}
		}
	}
	
	/**
	 * A build in progress sees the flag at its next event and throws an IOException.
	 */
	public final void close() {
		cancelled = true;
		super.close();
	}
	
}
