package unnamed;

import static org.junit.Assert.*;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

// the record storage under the Set editor: BlockRecordStore with BlockBuffer, and ItemCodec
public class StorageTest {

	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
	}

	private static Vector contents(BlockRecordStore store) throws Exception {
		Vector texts = new Vector();
		for (Enumeration e = store.enumerate(null, null); e.hasMoreElements();) {
			texts.addElement(new String(store.loadRecord(e.nextElement())));
		}
		return texts;
	}

	@Test
	public void recordsOfSeveralBlocksSurviveReopeningAndDeletedOnesAreSkipped() throws Exception {
		BlockRecordStore store = new BlockRecordStore(Phone.core.midlet, "blocks", (byte) 10);
		store.open(null);
		Object[] keys = new Object[25];
		for (int i = 0; i < keys.length; i++) {
			keys[i] = store.storeNew(("record " + i).getBytes());
		}
		assertEquals(new Integer(25), keys[24]);
		store.deleteObject(keys[3]);
		store.deleteObject(keys[14]);
		store.saveRecord(keys[20], "changed".getBytes());
		store.close();

		RecordStore raw = RecordStore.openRecordStore("blocks", false);
		assertEquals(4, raw.getNumRecords()); // the header and three blocks of ten
		raw.closeRecordStore();

		store.open(null);
		assertEquals(23, store.getNumRecords());
		Vector texts = contents(store);
		assertEquals(23, texts.size());
		assertEquals("record 2", texts.elementAt(2));
		assertEquals("record 4", texts.elementAt(3));
		assertFalse(texts.contains("record 14"));
		assertEquals("changed", texts.elementAt(18));
		try {
			store.loadRecord(keys[3]);
			fail("a deleted record was read");
		} catch (javax.microedition.rms.InvalidRecordIDException e) {
		}
		// a new record goes after the last slot ever used, in the last block
		assertEquals(new Integer(26), store.storeNew("new".getBytes()));
		store.close();
		store.open(null);
		assertEquals("new", new String(store.loadRecord(new Integer(26))));
		store.close();
	}

	@Test
	public void itemsParseSerializeAndDecode() throws Exception {
		ItemCodec codec = new ItemRecord(new ItemRegistry(), DurationForm.items);
		Item[] items = codec.parseItems("3\t45\ts\tPlank\tLow Beep", '\t');
		assertEquals(3, ((PositionField) items[0]).getPosition());
		assertEquals("45", ((TextField) items[1]).getString());
		assertEquals(1, ((ChoiceGroup) items[2]).getSelectedIndex());
		assertEquals("Plank", ((TextField) items[3]).getString());
		assertEquals("Low Beep", ((ChoiceGroup) items[4]).getString(((ChoiceGroup) items[4]).getSelectedIndex()));

		Item[] back = codec.decodeItems(codec.serialize(items));
		assertEquals(3, ((PositionField) back[0]).getPosition());
		assertEquals("45", ((TextField) back[1]).getString());
		assertEquals(1, ((ChoiceGroup) back[2]).getSelectedIndex());
		assertEquals("Plank", ((TextField) back[3]).getString());
		assertEquals(1, ((ChoiceGroup) back[4]).getSelectedIndex());

		// missing fields are empty
		Item[] shortOne = codec.parseItems("1\t10", '\t');
		assertEquals("", ((TextField) shortOne[3]).getString());

		// a separator typed in a text keeps its place and the fields after it
		((TextField) items[3]).setString("Left|Right");
		back = codec.decodeItems(codec.serialize(items));
		assertEquals("Left|Right", ((TextField) back[3]).getString());
		assertEquals(1, ((ChoiceGroup) back[4]).getSelectedIndex());

		// a value that its field refuses is reported with its token
		try {
			codec.parseItems("1\tlong\ts\tPlank\tBeep", '\t');
			fail("a duration of letters was taken");
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Error (long)"));
		}
	}
}
