package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

// ObjectStreamer with StreamScrambler: the licence record and the licence request format
public class StreamTest {

	@Test
	public void scrambledValuesComeBackWithTheirKey() throws Exception {
		Vector values = new Vector();
		values.addElement(new Integer(-7));
		values.addElement(new Integer(5000));
		values.addElement(new Long(1L << 40));
		values.addElement("text");
		values.addElement(null);
		values.addElement(new byte[] {1, 2, 3});
		values.addElement(new int[] {300, -300});
		StreamScrambler sent = new StreamScrambler(123456789L, values);
		byte[] bytes = new ObjectStreamer().serialize(sent);

		StreamScrambler got = (StreamScrambler) new ObjectStreamer().deserialize(bytes);
		assertTrue(got.sameKey(sent));
		assertFalse(got.sameKey(new StreamScrambler(987654321L, values)));
		Vector back = (Vector) got.payload;
		assertEquals(new Integer(-7), back.elementAt(0));
		assertEquals(new Integer(5000), back.elementAt(1));
		assertEquals(new Long(1L << 40), back.elementAt(2));
		assertEquals("text", back.elementAt(3));
		assertNull(back.elementAt(4));
		assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) back.elementAt(5));
		assertArrayEquals(new int[] {300, -300}, (int[]) back.elementAt(6));
		// the payload is scrambled: its text is not in the bytes
		assertEquals(-1, new String(bytes, "ISO-8859-1").indexOf("text"));
	}
}
