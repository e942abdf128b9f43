/*
 * Device facts read from android.os.Build.
 */
package com.tormerio.app.device;

import android.os.Build;

public class DeviceInfo {

    /**
     * The Android release, e.g. "9".
     */
    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }
}
