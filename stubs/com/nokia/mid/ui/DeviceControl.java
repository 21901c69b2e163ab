/*
 * Stand-in for the phone's Nokia UI class com.nokia.mid.ui.DeviceControl: there is no vibrator
 * here, so stopping it only records that it is off.
 */
package com.nokia.mid.ui;

public class DeviceControl {
    public static boolean vibrating;

    public static void stopVibra() {
        vibrating = false;
    }
}
