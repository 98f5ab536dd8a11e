/*
 * Adapts a MIDlet to the Platform and AppContext interfaces by keeping the MIDlet and its Display
 * and passing screen changes, lifecycle notices and record store calls straight through to them.
 * It also collects device facts: a Bluetooth address, an IMEI read from vendor-prefixed system
 * properties, and selected microedition properties. Subclasses supply list configuration, list
 * command binding, screen titles and platform requests, and platformRequest hands the stored
 * MIDlet to requestPlatform.
 */
package unnamed;

import java.util.Vector;

import javax.bluetooth.LocalDevice;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public abstract class AppBase implements Platform, AppContext {

	public MIDlet midlet;
	private Display display;

	public AppBase(MIDlet midlet) {
		this.midlet = midlet;
		display = Display.getDisplay(this.midlet);
	}

	/**
	 * Only AlertType data is played, and volume and limit are not used; any other object returns
	 * false.
	 */
	public boolean playAlertSound(Object data, int volume, int limit) {
		boolean done = false;
		if (data instanceof AlertType) {
			((AlertType) data).playSound(Display.getDisplay(midlet));
			done = true;
		}
		return done;
	}

	public final String getVersion() {
		// getAppProperty returns null when the attribute is absent from the descriptor and
		// manifest.
		return midlet.getAppProperty("MIDlet-Version");
	}

	public final String getAppName() {
		return WordSplitter
				.splitCamelCase(LicenceManager.getShortName(midlet.getClass()));
	}

	public final Display getDisplay() {
		return display;
	}

	public final void clearDisplay() {
		// Under MIDP, passing null to setCurrent asks the device to move the application to the
		// background instead of showing a screen.
		display.setCurrent(null);
	}

	public final boolean isColorDisplay() {
		return display.isColor();
	}

	public final void setScreen(Displayable screen) {
		display.setCurrent(screen);
	}

	public final Displayable getCurrentScreen() {
		return display.getCurrent();
	}

	public final void notifyPaused() {
		midlet.notifyPaused();
	}

	public final void notifyDestroyed() {
		midlet.notifyDestroyed();
	}

	public final void resumeRequest() {
		midlet.resumeRequest();
	}

	public abstract void configureList(List list);

	public void onStateChange(int state) {
	}

	public final String getMidletClassName() {
		return midlet.getClass().getName();
	}

	public final boolean platformRequest(String url) throws Exception {
		return requestPlatform(midlet, url);
	}

	public abstract boolean requestPlatform(MIDlet midlet, String url)
			throws ConnectionNotFoundException;

	public abstract String getScreenTitle(Displayable c);

	public abstract void bindListCommand(List list, Command c);

	public boolean supportsFeature() {
		return false;
	}

	public final boolean vibrate() {
		// Vibrates for 500 ms; Display.vibrate returns false when the device cannot control its
		// vibrator.
		return display.vibrate(500);
	}

	public final String getBluetoothAddress() {
		String bluetoothAddr = null;
		try {
			// Probes for the JSR-82 class first, so devices without Bluetooth support end in the
			// catch and yield null.
			Class.forName("javax.bluetooth.LocalDevice");
			bluetoothAddr = LocalDevice.getLocalDevice().getBluetoothAddress();

		} catch (Exception ex) {
			bluetoothAddr = null;
		}

		// A blank address is reported as null, so callers only need one check.
		if (bluetoothAddr != null && bluetoothAddr.trim().length() == 0) {
			bluetoothAddr = null;
		}
		return bluetoothAddr;
	}

	public final String getDeviceID() {
		String deviceID = null;

		// The empty prefix comes last so the bare property name is tried after the vendor ones;
		// for example "com.sonyericsson.imei" through "com.siemens.imei", then "imei", then the
		// same six with "IMEI".
		String[] vendors = { "com.sonyericsson.", "com.nokia.mid.",
				"com.nokia.", "phone.", "com.siemens.", "" };
		String[] properties = { "imei", "IMEI" };
		// Both loops stop at the first non-null value; if no property exists the result is null.
		for (int x = 0; x < properties.length && deviceID == null; x++) {
			String check = properties[x];
			for (int y = 0; y < vendors.length && deviceID == null; y++) {
				deviceID = System.getProperty(vendors[y] + check);
			}
		}
		return deviceID;
	}

	public final int getLimit() {
		return 90;
	}

	public final String[] listRecordStores() {
		return RecordStore.listRecordStores();
	}

	public final RecordStore openRecordStore(String name, boolean create)
			throws RecordStoreException, RecordStoreNotFoundException,
			RecordStoreFullException {
		return RecordStore.openRecordStore(name, create);
	}

	public final void deleteRecordStore(String name) throws RecordStoreException,
			RecordStoreNotFoundException {
		RecordStore.deleteRecordStore(name);
	}

	public final Vector getSystemProperties() {
		// Each property that exists is added as "name=value" without the microedition prefix, so
		// the vector may hold fewer than six entries or none.
		Vector props = new Vector();
		addSystemProperty(props, "platform");
		addSystemProperty(props, "profiles");
		addSystemProperty(props, "configuration");
		addSystemProperty(props, "locale");
		addSystemProperty(props, "encoding");
		addSystemProperty(props, "hostname");
		return props;
	}

	private static void addSystemProperty(Vector properties, String name) {
		String value;
		if ((value = System.getProperty("microedition." + name)) != null) {
			properties.addElement(name + "=" + value);
		}
	}

}
