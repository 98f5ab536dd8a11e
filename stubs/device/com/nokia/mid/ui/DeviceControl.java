// Stand-in for the Nokia device API (com.nokia.mid.ui.DeviceControl), setLights only: no device is rebuilt here.
package com.nokia.mid.ui;

public class DeviceControl {

    // the level last set, in percent (0 off .. 100 full)
    public static int lightLevel = 100;

    public static void setLights(int num, int level) {
        if (level < 0 || level > 100) {
            throw new IllegalArgumentException("level " + level);
        }
        lightLevel = level;
    }
}
