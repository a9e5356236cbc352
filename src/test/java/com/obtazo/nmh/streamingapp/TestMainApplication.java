/*
 * Sets up every test application: emulated primary storage before MainApplication starts, and an
 * SSDP search address kept away from the multicast group.
 */
package com.obtazo.nmh.streamingapp;

import com.obtazo.nmh.streamingapp.common.RenderSettings;

import org.robolectric.shadows.ShadowEnvironment;

/**
 * The application of every test and of the start: Robolectric uses Test + the manifest's application
 * class when there is one. It is MainApplication with the SSDP search address set, before the first
 * search (the app's search timer first runs on the main looper), to -Dstart.ssdp: by default a
 * loopback port, so that no test or run sends to the UPnP multicast group. The device's primary
 * storage is emulated, as on a phone, so this device's library has its device storage.
 */
public class TestMainApplication extends MainApplication {
    @Override
    public void onCreate() {
        // Set before super.onCreate, so that the storage setup done while the application starts
        // sees emulated storage.
        ShadowEnvironment.setIsExternalStorageEmulated(true);
        super.onCreate();
        String ssdp = System.getProperty("start.ssdp", "");
        // An empty or missing property falls back to the loopback port. It takes effect only
        // because the first search waits for the main looper to run.
        RenderSettings.getInstance().setSsdpSearchAddress(ssdp.isEmpty() ? "127.0.0.1:1901" : ssdp);
    }
}
