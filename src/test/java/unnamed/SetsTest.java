package unnamed;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.Test;

// the main list of Sets and the running timer, behind the licence
public class SetsTest {

	@Before
	public void mainList() throws Exception {
		Phone.mainList();
	}

	@Test
	public void mainListShowsTheInstalledSetsSorted() throws Exception {
		java.util.List names = Arrays.asList(Phone.items((List) Phone.current()));
		assertTrue(names.toString(), names.indexOf("Tabata") >= 0);
		assertTrue(names.indexOf("Tabata") < names.indexOf("Warm Up"));
		Vector v = new Vector(names);
		assertEquals(SetBrowser.sortNames(v), v);
	}

	@Test
	public void setRunsPausesResumesSkipsAndStops() throws Exception {
		Phone.select("Tabata");
		Phone.awaitType(ShapeLayout.class);
		final PlaybackQueue q = Phone.core.session;
		assertEquals("Tabata", q.name);
		Phone.until("first Interval", new Phone.Condition() { public boolean holds() { return q.index == 0; } });
		assertEquals("Work", q.getCurrentText());
		assertEquals(20, q.getMaxSeconds(false));

		Phone.press("Pause");
		Phone.until("paused", new Phone.Condition() { public boolean holds() { return q.paused; } });
		Phone.press("Resume");
		Phone.until("resumed", new Phone.Condition() { public boolean holds() { return !q.paused; } });
		Phone.press("Skip");
		Phone.until("second Interval", new Phone.Condition() { public boolean holds() { return q.index == 1; } });
		assertEquals("Rest", q.getCurrentText());

		Phone.press("Volume +");
		Phone.until("volume up", new Phone.Condition() { public boolean holds() { return Phone.core.getVolume() == 60; } });
		Phone.press("Volume -");
		Phone.until("volume down", new Phone.Condition() { public boolean holds() { return Phone.core.getVolume() == 50; } });

		Phone.press("Stop");
		Phone.until("stopped", new Phone.Condition() { public boolean holds() { return q.wasStopped(); } });
		Phone.press("Start");
		Phone.until("started again", new Phone.Condition() { public boolean holds() { return !q.wasStopped() && q.index < 0; } });
		Phone.press("Back");
		Phone.await("Intervals");
		assertNull(Phone.core.session);
	}

	@Test
	public void newSetRefusesAnExistingOrEmptyNameAndOpensANewOne() throws Exception {
		Phone.press("New");
		Phone.await("New");
		Phone.type("Tabata");
		Phone.press("OK");
		Phone.until("already exists", new Phone.Condition() { public boolean holds() { return Phone.current().getTitle() == null; } });
		assertEquals("Tabata already exists\n", Phone.text());
		Phone.await("Intervals");

		Phone.press("New");
		Phone.await("New");
		Phone.press("OK");
		Phone.await("Intervals");

		List editor = Phone.newSet("Circuit");
		assertEquals(0, editor.size());
		Phone.press("Back");
		assertTrue(Arrays.asList(Phone.items((List) Phone.await("Intervals"))).contains("Circuit"));
	}

	@Test
	public void deleteAsksAndRemovesTheSet() throws Exception {
		Phone.newSet("Old");
		Phone.press("Back");
		Phone.highlight("Old");
		Phone.press("Delete");
		Phone.await("Delete");
		assertEquals("Do you want to delete the whole of Old?\n", Phone.text());
		Phone.press("OK");
		Phone.until("Old deleted", new Phone.Condition() { public boolean holds() { return Phone.current() instanceof List && "Intervals".equals(Phone.current().getTitle()) && !Arrays.asList(Phone.items((List) Phone.current())).contains("Old"); } });
	}

	@Test
	public void lockOffersOnlyUnlockUntilUnlocked() throws Exception {
		Phone.press("Lock");
		Phone.until("locked", new Phone.Condition() { public boolean holds() throws Exception { return Phone.labels().equals("Unlock"); } });
		Phone.press("Open");
		Alert alert = (Alert) Phone.awaitType(Alert.class);
		assertEquals("Screen locked. Press Unlock", alert.getString());
		Phone.await("Intervals");
		Phone.press("Unlock");
		Phone.until("asked", new Phone.Condition() { public boolean holds() { return Phone.current().getTitle() == null; } });
		assertEquals("\n\nUnlock screen?\n", Phone.text());
		Phone.press("Unlock");
		Phone.until("unlocked", new Phone.Condition() { public boolean holds() throws Exception { return Phone.labels().equals("Start,Open,Exit,New,Delete,Lock,Reset to defaults,Help,About"); } });
		assertFalse(Phone.core.locked);
	}

	@Test
	public void resetToDefaultsReinstallsTheInstalledSetsAndKeepsOwnSets() throws Exception {
		Phone.newSet("Own");
		Phone.press("Back");
		List editor = Phone.open("Warm Up");
		Phone.lines(3);
		Phone.press("Delete ALL");
		Phone.await("Delete ALL");
		Phone.press("Delete ALL Now");
		Phone.lines(0);
		Phone.press("Back");
		Phone.await("Intervals");

		Phone.press("Reset to defaults");
		Phone.await("Reset to defaults");
		assertEquals("Do you want to reset all settings?\n", Phone.text());
		final MenuController before = Phone.core.ui;
		Phone.press("OK");
		Phone.until("restarted", new Phone.Condition() { public boolean holds() { return Phone.core.ui != before; } });
		assertTrue(Arrays.asList(Phone.items(Phone.mainList())).contains("Own"));
		editor = Phone.open("Warm Up");
		assertEquals("1:   30s Walk", Phone.lines(3).getString(0));
		Phone.press("Back");
	}
}
