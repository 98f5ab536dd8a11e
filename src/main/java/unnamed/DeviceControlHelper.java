package unnamed;

import javax.microedition.midlet.MIDlet;

public final class DeviceControlHelper extends DisplayAdapter {
    private static Boolean controlAvailable;

    public DeviceControlHelper(MIDlet midlet) {
        super(midlet);
    }

    public final boolean supportsFeature() {
        if (controlAvailable == null) {
            controlAvailable = new Boolean(false);
            try {
                Class clazz = Class.forName("com.nokia.mid.ui.DeviceControl");
                if (clazz != null) {
                    controlAvailable = new Boolean(true);
                }
            } catch (Exception e) {
            }
        }
        return controlAvailable.booleanValue();
    }

    public final void onStateChange(int state) {
        if (supportsFeature()) {
            LightControl.setLights(state);
        }
    }
}
