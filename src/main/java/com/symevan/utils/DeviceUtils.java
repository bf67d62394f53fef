package com.symevan.utils;

import android.os.Build;

/**
 * What SwipeHandler needs to know of the phone it runs on.
 */
public final class DeviceUtils {

    private DeviceUtils() {
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    /**
     * Build.VERSION.SDK_INT is the API level of the running system, e.g. 26 for Android 8.0.
     */
    public static int getSDKVersion() {
        return Build.VERSION.SDK_INT;
    }
}
