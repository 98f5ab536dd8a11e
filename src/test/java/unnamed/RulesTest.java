package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import org.junit.BeforeClass;
import org.junit.Test;

// the rules under the editor, the timer and the licence check: durations, sorting, digits, sounds, versions, codes
public class RulesTest {

	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
	}

	private static Item[] duration(String text, int unit) {
		Item[] items = new ItemRecord(new ItemRegistry(), DurationForm.items).createItems();
		((TextField) items[1]).setString(text);
		((ChoiceGroup) items[2]).setSelectedIndex(unit, true);
		return items;
	}

	@Test
	public void durationsAreValidatedAndScaled() {
		assertNull(DurationForm.validateDuration(duration("45", 1)));
		assertTrue(DurationForm.validateDuration(duration("-5", 1)).startsWith("Invalid Duration"));
		assertEquals(90, new DurationForm(duration("1.5", 0)).duration);
		Item[] zero = duration("0", 0);
		assertNull(DurationForm.validateDuration(zero));
		assertEquals("1", ((TextField) zero[1]).getString());
		assertEquals(-150, new DecimalNumber("-2.5").scaleBy(60));
		assertEquals(0, new DecimalNumber(" ").scaleBy(7));
		try {
			new DecimalNumber("1.x");
			fail("1.x was taken");
		} catch (NumberFormatException e) {
		}
	}

	@Test
	public void namesSortIgnoringCaseAndNumbersByValue() {
		Vector names = new Vector();
		names.addElement("warm up");
		names.addElement("Tabata");
		names.addElement("circuit");
		assertEquals("[circuit, Tabata, warm up]", SetBrowser.sortNames(names).toString());
		Vector numbers = new Vector();
		numbers.addElement(new Integer(10));
		numbers.addElement(new Integer(9));
		numbers.addElement(new Integer(100));
		assertEquals("[9, 10, 100]", SetBrowser.sortNames(numbers).toString());
	}

	@Test
	public void recordsCompareByTheirSortField() throws Exception {
		ItemCodec codec = new ItemRecord(new ItemRegistry(), DurationForm.items);
		byte[] two = codec.serialize(codec.parseItems("2\t10\ts\tB\tBeep", '\t'));
		byte[] ten = codec.serialize(codec.parseItems("10\t5\ts\tA\tBeep", '\t'));
		RecordItemComparator byNumber = new RecordItemComparator(codec);
		byNumber.setSortField(0);
		assertEquals(-1, byNumber.compare(two, ten));
		assertEquals(1, byNumber.compare(ten, two));
		assertEquals(0, byNumber.compare(two, two));
		byNumber.descending = 1;
		assertEquals(1, byNumber.compare(two, ten));
		RecordItemComparator byText = new RecordItemComparator(codec);
		byText.setSortField(3);
		assertEquals(1, byText.compare(two, ten));
		assertEquals(-1, byText.compare(null, ten));
	}

	@Test
	public void digitsScaleWithTheirSizeAndEmptyTextDrawsNothing() {
		Graphics g = Image.createImage(10, 10).getGraphics();
		SegmentDisplay small = new SegmentDisplay();
		int smallTop = small.drawLines(g, new String[] {"20"}, 0, 0, 200, -1)[1];
		SegmentDisplay large = new SegmentDisplay();
		int largeTop = large.drawLines(g, new String[] {"20"}, 0, 0, 400, -1)[1];
		assertEquals(2.0, (double) largeTop / smallTop, 0.2);
		small.drawText(g, "", 50, 0, 100, 40, -1);
		large.drawLines(g, new String[] {""}, 50, 50, 100, -1);
	}

	// the MIDI events that MidiSequencePlayer writes: {tick, command, channel, note, velocity}
	private static Vector midi(MidiSequencePlayer player) throws Exception {
		Method build = MidiSequencePlayer.class.getDeclaredMethod("buildMidiData");
		build.setAccessible(true);
		Track track = MidiSystem.getSequence(new ByteArrayInputStream(((ExposedByteStream) build.invoke(player)).toByteArray())).getTracks()[0];
		Vector events = new Vector();
		for (int i = 0; i < track.size(); i++) {
			MidiEvent e = track.get(i);
			if (e.getMessage() instanceof ShortMessage && ((ShortMessage) e.getMessage()).getCommand() != ShortMessage.PROGRAM_CHANGE
					&& ((ShortMessage) e.getMessage()).getCommand() != ShortMessage.CONTROL_CHANGE) {
				ShortMessage m = (ShortMessage) e.getMessage();
				events.addElement(e.getTick() + " " + m.getCommand() + " " + m.getChannel() + " " + m.getData1() + " " + m.getData2());
			}
		}
		return events;
	}

	@Test
	public void midiMarkersKeepTheirTimeAndSoundAndTheVolumeSetsTheChannels() throws Exception {
		// a note on channels 0 and 1, then its note-off marker 96 ticks later on both
		MidiSequencePlayer both = new MidiSequencePlayer("both", new int[][] {{0, 0x10003, 14, 60}, {96, 0x10003, 0x80, 60}});
		assertEquals("[48 144 0 60 127, 48 144 1 60 127, 144 128 0 60 127, 144 128 1 60 127]", midi(both).toString());
		// the note-on marker sounds its note; the end of the track stops it
		MidiSequencePlayer on = new MidiSequencePlayer("on", new int[][] {{0, 0, 14, 60}, {0, 0, 0x80, 60}, {48, 0, 0x81, 64}});
		assertEquals("[48 144 0 60 127, 48 128 0 60 127, 96 144 0 64 127, 96 128 0 64 127]", midi(on).toString());
		// the volume sets how many channels play a note for all of them, also once the data was built
		MidiSequencePlayer all = new MidiSequencePlayer("all", new int[][] {{0, 0x30000, 14, 60}});
		all.setVolume(1);
		assertEquals(2, midi(all).size());
		all.setVolume(3);
		assertEquals(6, midi(all).size());
	}

	@Test
	public void versionsOfTwoAndThreePartsCompare() {
		assertEquals(VersionParser.parseVersion("1.2.0"), VersionParser.parseVersion("1.2"));
		assertTrue(VersionParser.parseVersion("1.10") > VersionParser.parseVersion("1.9.9"));
		assertEquals(1L << 48, VersionParser.parseVersion("1"));
	}

	@Test
	public void malformedCodesAreRefused() {
		CodeVerifier verifier = new CodeVerifier(new ServerConfig("examplevendor.example", 1));
		String[] codes = {"short", "0123456789abcdef", "zzzzzzzzzzzzzzzz"};
		for (int i = 0; i < codes.length; i++) {
			try {
				verifier.deriveCode("?", "123456", codes[i]);
				fail(codes[i] + " was taken");
			} catch (Exception e) {
			}
		}
	}
}
