/*
 * Reads and writes a few app settings as typed values in the shared preferences that
 * MainApplication hands out. The single instance holds no state, and every call asks
 * MainApplication for the preferences again.
 */
package com.obtazo.nmh.streamingapp.common;

import android.content.SharedPreferences;

import com.obtazo.nmh.streamingapp.MainApplication;

/**
 * The app's stored settings, in MainApplication's settings preferences.
 */
public class RenderSettings {
    private static final RenderSettings s_instance = new RenderSettings();

    public static RenderSettings getInstance() {
        return s_instance;
    }

    /**
     * This is looked up on each call, so MainApplication must exist before any getter or setter
     * runs.
     */
    private SharedPreferences prefs() {
        return MainApplication.getInstance().getSettings();
    }

    public boolean getCanReceiveMessage() {
        return prefs().getBoolean("CanReceiveMessage", false);
    }

    public boolean getIsNeedCheckTenTimes() {
        return prefs().getBoolean("IsNeedCheckTenTimes", false);
    }

    public int getAppLaunchCount() {
        return prefs().getInt("AppLaunchCount", 0);
    }

    /**
     * apply() changes the in-memory preferences at once and writes to disk in the background, so a
     * getter called right after sees the new count.
     */
    public void setAppLaunchCount(int count) {
        prefs().edit().putInt("AppLaunchCount", count).apply();
    }

    /** Where the SSDP M-SEARCH for media servers goes, host:port; by default the UPnP multicast group. */
    public String getSsdpSearchAddress() {
        return prefs().getString("SsdpSearchAddress", "239.255.255.250:1900");
    }

    public void setSsdpSearchAddress(String address) {
        prefs().edit().putString("SsdpSearchAddress", address).apply();
    }
}
