/*
 * Returns the device model string that the platform reports in Build.MODEL.
 */
package com.tormerio.commons.base;

import android.os.Build;

public class DeviceUtils
{
    public static String getModel()
    {
        return Build.MODEL;
    }
}
