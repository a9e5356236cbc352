package com.obtazo.nmh.streamingapp.DeviceChangedHandler;

/**
 * Told, on the main thread, when a media server comes or goes.
 */
public interface DeviceChangedListener {
    /** deviceId: the id (UDN) of the server that came or went. */
    void deviceChangedTip(String deviceId);
}
