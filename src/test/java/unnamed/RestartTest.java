package unnamed;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

// a pause while a Set runs keeps it for the next start; Exit closes it. Runs last: the program ends.
public class RestartTest {

	// the program started again, as the phone does after it was paused and dropped
	private static SetBrowser startAgain() throws Exception {
		Phone.midlet.core = Phone.midlet.createCore(Phone.midlet.createContext());
		Phone.core = (SetBrowser) Phone.midlet.core;
		Phone.midlet.startApp();
		return Phone.core;
	}

	@Test
	public void aRunningSetIsRestoredAfterARestartAndExitClosesIt() throws Exception {
		Phone.mainList();
		Phone.select("Warm Up");
		Phone.awaitType(ShapeLayout.class);
		final PlaybackQueue running = Phone.core.session;
		Phone.until("first Interval", new Phone.Condition() { public boolean holds() { return running.index == 0; } });
		Phone.midlet.pauseApp();

		SetBrowser next = startAgain();
		assertNotSame(running, next.session);
		assertEquals("Warm Up", next.session.name);
		assertArrayEquals(running.getState(), next.session.getState());
		Phone.awaitType(ShapeLayout.class);

		Phone.press("Exit");
		// Exit closes the Set, then saves and closes the stores: wait for that before reading
		Phone.until("closed and saved", new Phone.Condition() { public boolean holds() { return Phone.core.openStores.isEmpty(); } });
		RecordStore rs = RecordStore.openRecordStore("Intervals RS", false);
		assertEquals("", new String(rs.getRecord(1), 8, 28).trim());
		rs.closeRecordStore();
	}
}
