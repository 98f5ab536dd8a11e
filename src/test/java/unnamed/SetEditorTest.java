package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

// the Set editor (SettingsScreen over the Set's record store), behind the licence
public class SetEditorTest {

	@Test
	public void intervalAddedEditedAndDeleted() throws Exception {
		Phone.newSet("Edits");
		Phone.newInterval("-5", 1, "Bad");
		Phone.until("refused", new Phone.Condition() { public boolean holds() { return Phone.current().getTitle() == null; } });
		assertTrue(Phone.text(), Phone.text().startsWith("Invalid Duration"));
		Phone.press("OK");
		Form form = (Form) Phone.await("New");
		((TextField) form.get(1)).setString("45");
		((TextField) form.get(3)).setString("Plank");
		Phone.press("OK");
		assertEquals("1:   45s Plank", Phone.lines(1).getString(0));
		Phone.newInterval("2", 0, "Run");
		assertEquals("2:    2m Run", Phone.lines(2).getString(1));

		((List) Phone.current()).setSelectedIndex(0, true);
		Phone.press("Edit");
		form = (Form) Phone.await("Edit");
		((TextField) form.get(3)).setString("Hold");
		((ChoiceGroup) form.get(4)).setSelectedIndex(1, true);
		Phone.press("OK");
		Phone.until("edited", new Phone.Condition() { public boolean holds() { return Phone.current() instanceof List && "1:   45s Hold".equals(((List) Phone.current()).getString(0)); } });

		((List) Phone.current()).setSelectedIndex(0, true);
		Phone.press("Delete");
		Phone.await("Delete");
		Phone.press("Delete Now");
		Phone.until("deleted", new Phone.Condition() { public boolean holds() { return Phone.current() instanceof List && "1:    2m Run".equals(((List) Phone.current()).getString(0)); } });
		assertEquals(1, ((List) Phone.current()).size());
		Phone.press("Back");
		Phone.await("Intervals");

		assertEquals("1:    2m Run", Phone.open("Edits").getString(0));
		Phone.press("Back");
	}

	@Test
	public void pastedCopyGoesAfterTheCurrentOneAndNumbersRunAgain() throws Exception {
		Phone.newSet("Copies");
		Phone.newInterval("10", 1, "A");
		Phone.lines(1);
		Phone.newInterval("20", 1, "B");
		List list = Phone.lines(2);
		list.setSelectedIndex(0, true);
		Phone.press("Copy");
		Phone.press("Paste");
		list = Phone.lines(3);
		assertArrayEquals(new String[] {"1:   10s A", "2:   10s A", "3:   20s B"}, Phone.items(list));
		Phone.press("Back");
		Phone.await("Intervals");
	}

	@Test
	public void otherSettingsAreSavedWithTheSet() throws Exception {
		Phone.newSet("Settings");
		Phone.press("Other Settings");
		Form setup = (Form) Phone.await("Setup");
		String labels = "";
		for (int i = 0; i < setup.size(); i++) {
			Item item = setup.get(i);
			labels += item.getLabel() + ",";
			if ("Repeat".equals(item.getLabel()) || "Vibrate".equals(item.getLabel())) {
				((ChoiceGroup) item).setSelectedIndex(0, true);
			}
		}
		assertEquals("Countdown,Repeat,Vibrate,Volume,Background,Backlight,End Sound,", labels);
		Phone.press("Back");
		Phone.await("Settings");
		Phone.press("Back");
		Phone.highlight("Settings");
		Phone.press("Start");
		Phone.awaitType(ShapeLayout.class);
		assertEquals(0, Phone.core.getByte(3));
		assertEquals(0, Phone.core.getByte(0));
		Phone.press("Back");
		Phone.await("Intervals");
	}
}
