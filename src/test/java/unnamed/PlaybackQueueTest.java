package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

// PlaybackQueue.update stepping through a Set second by second, on a clock of the test's own
public class PlaybackQueueTest {

	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
	}

	// a Set of a 2 s and a 3 s Interval, read as SetBrowser.startSet reads it
	private static PlaybackQueue queue(String name, int countdown, int repeat) throws Exception {
		Phone.core.createSetRecord(name, 1, countdown, 50, repeat, new String[] {"\t2\ts\tOne\tBeep", "\t3\ts\tTwo\tChime"}, 2);
		ItemRegistry registry = new ItemRegistry();
		byte interval = (byte) registry.register("Interval", DurationForm.items);
		ItemRecord codec = new ItemRecord(registry, DurationForm.items);
		MarkedRecordStore store = new MarkedRecordStore(Phone.core.midlet, SetBrowser.getStoreName(name), interval);
		return new PlaybackQueue(Phone.core, name, new AlertSettings(store, codec, Integer.MAX_VALUE));
	}

	// the index after each second, from a reset at second 1000
	private static String steps(PlaybackQueue q, int seconds) {
		StringBuffer steps = new StringBuffer();
		q.reset();
		for (long s = 1000; s < 1000 + seconds; s++) {
			q.update(s * 1000);
			steps.append(q.index).append(q.wasStopped() ? "." : "").append(' ');
		}
		q.close();
		return steps.toString().trim();
	}

	@Test
	public void eachIntervalLastsItsDurationThenTheSetEnds() throws Exception {
		// no countdown: -10 until the first tick starts Interval 0 for 2 s, Interval 1 for 3 s, then stopped past the end
		assertEquals("-10 0 0 1 1 1 3. 3.", steps(queue("q none", 0, 1), 8));
	}

	@Test
	public void countdownRunsBeforeTheFirstOrEveryInterval() throws Exception {
		assertEquals("-9 -9 -9 -9 0 0 1 1 1 3.", steps(queue("q first", 1, 1), 10));
		assertEquals("-9 -9 -9 -9 0 0 0 0 0 1 1 1 1 1 3.", steps(queue("q all", 2, 1), 15));
	}

	@Test
	public void repeatStartsTheSetAgainInsteadOfEnding() throws Exception {
		assertEquals("-10 0 0 1 1 1 0 0 1 1 1 0", steps(queue("q repeat", 0, 0), 12));
	}
}
