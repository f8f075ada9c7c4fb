package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's DeviceControl, which no registry serves: lights and vibration
 * are the phone's hardware, so these calls do nothing here.
 */
public class DeviceControl {

    public static void setLights(final int light, final int level) {
    }

    public static void startVibra(final int frequency, final long duration) {
    }
}
