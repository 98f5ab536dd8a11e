package unnamed;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;
import org.junit.runners.Suite.SuiteClasses;

// one emulator runs all tests, in this order: the fresh start first, the restart and exit last
@RunWith(Suite.class)
@SuiteClasses({LicenceMenuTest.class, SetsTest.class, SetEditorTest.class, PlaybackQueueTest.class, StorageTest.class, StreamTest.class, RulesTest.class, RestartTest.class})
public class AllTests {
}
