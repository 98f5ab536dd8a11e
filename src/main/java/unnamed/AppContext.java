package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

// the MIDlet's device services, as AppBase provides them
public interface AppContext {

	boolean playAlertSound(Object data, int volume, int limit);

	String getVersion();

	String getAppName();

	Display getDisplay();

	void clearDisplay();

	boolean isColorDisplay();

	void setScreen(Displayable screen);

	Displayable getCurrentScreen();

	void notifyPaused();

	void notifyDestroyed();

	void resumeRequest();

	void configureList(List list);

	void onStateChange(int state);

	String getMidletClassName();

	boolean platformRequest(String url) throws Exception;

	String getScreenTitle(Displayable c);

	void bindListCommand(List list, Command c);

	boolean supportsFeature();

	boolean vibrate();

	String getBluetoothAddress();

	String getDeviceID();

	int getLimit();

	String[] listRecordStores();

	RecordStore openRecordStore(String name, boolean create)
			throws RecordStoreException, RecordStoreNotFoundException,
			RecordStoreFullException;

	void deleteRecordStore(String name) throws RecordStoreException,
			RecordStoreNotFoundException;

	Vector getSystemProperties();
}
