// Stand-in for the Nokia UI API's DeviceControl: the emulator has no backlight to set.
package com.nokia.mid.ui;

public class DeviceControl {
    public static void setLights(int light, int level) {
    }
}
