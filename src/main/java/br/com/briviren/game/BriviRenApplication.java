/*
 * Holds process-wide state for the game: the application Context saved in onCreate, window sizes
 * the launcher measures, and one shared WayNetworkTunneling. The static helpers for settings and
 * storage paths go through that saved Context, so they work only after onCreate has run.
 */
package br.com.briviren.game;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.selrerex.game.waynetworktunneling.WayNetworkTunneling;

public class BriviRenApplication extends Application {
    static {
        // Loads the native library when the class is first used, before any of the native methods
        // below can be called.
        System.loadLibrary("game");
    }

    private static Context context;
    private static WayNetworkTunneling wayNetworkTunneling;

    public static Activity activity;

    // Window size measured by the launcher; the game screen renders and maps touches with it
    public static int WindowWidthFixed;
    public static int WindowHeightFixed;
    public static float WindowDensity;
    public static float WindowMaximumWidth;
    public static float WindowMaximumHeight;
    public static float WindowMinimumWidth;
    public static float WindowMinimumHeight;
    public static float renderWidth;
    public static float renderHeight;

    public static native String GetWebviewBaseUrl();

    public static native String GetHMac(String data);

    @Override
    public void onCreate() {
        super.onCreate();
        setContext(this);
    }

    public static void setContext(Context newContext) {
        context = newContext;
    }

    public static Context getContext() {
        return context;
    }

    public static String GetExternalPath() {
        return context.getExternalFilesDir(null).getPath() + "/";
    }

    public static String SettingWrapperGetValue(String key) {
        // A key that was never set reads as an empty string, not null.
        return context.getSharedPreferences("BriviRenSettings", Context.MODE_PRIVATE).getString(key, "");
    }

    public static void SettingWrapperSetValue(String key, String value) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a following get already sees the new value.
        context.getSharedPreferences("BriviRenSettings", Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static void setWayNetworkTunneling(WayNetworkTunneling tunneling) {
        wayNetworkTunneling = tunneling;
    }

    public static WayNetworkTunneling getWayNetworkTunneling() {
        return wayNetworkTunneling;
    }
}
