/*
 * Stand-in for the phone's Nokia UI class com.nokia.mid.ui.DeviceControl: there is no vibrator
 * here, so there is nothing to stop.
 */
package com.nokia.mid.ui;

public class DeviceControl {
    public static void stopVibra() {
    }
}
