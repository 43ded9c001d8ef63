/*
 * Reads device identity for the launcher: the secure ANDROID_ID setting and a heuristic emulator
 * check over Build strings.
 */
package com.selrerex.game.helper;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

public class AndroidOS {
    public String getHardwareId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public boolean isProbablyEmulator(Context context) {
        return isEmulator(context);
    }

    /**
     * True as soon as any one check matches; the last needs both BRAND and DEVICE to start with
     * generic, so a generic brand alone is not enough.
     */
    public static boolean isEmulator(Context context) {
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || Build.HARDWARE.contains("goldfish")
                || Build.HARDWARE.contains("ranchu")
                || Build.PRODUCT.contains("sdk")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"));
    }
}
