package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

// the rules under the editor and the licence check: durations, sorting, versions, codes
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
