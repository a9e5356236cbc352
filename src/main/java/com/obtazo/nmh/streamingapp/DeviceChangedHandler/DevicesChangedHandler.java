/*
 * A singleton fan-out: listeners register and unregister at any time, and each deviceChanged call
 * posts one task to the main looper that calls every listener registered when the task runs.
 */
package com.obtazo.nmh.streamingapp.DeviceChangedHandler;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells its listeners, on the main thread, that a media server came or went. The control point
 * calls deviceChanged from any thread; the DrawerLayoutActivity screens listen too and refresh
 * their source lists (onDeviceUpdate).
 */
public class DevicesChangedHandler {
    private static final DevicesChangedHandler s_inst = new DevicesChangedHandler();

    /**
     * Copy-on-write so the loop on the main thread can run while other threads register or
     * unregister; a listener removed during a loop is still told in that round.
     */
    private final List<DeviceChangedListener> mListeners = new CopyOnWriteArrayList<>();

    public static DevicesChangedHandler getInst() {
        return s_inst;
    }

    public void registerListener(DeviceChangedListener listener) {
        // Registering the same listener twice keeps one entry, so it is told once per change.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void unRegisterListner(DeviceChangedListener listener) {
        mListeners.remove(listener);
    }

    /** A server came or went: every listener is told on the main looper. */
    public void deviceChanged(final String deviceId) {
        // A fresh Handler per call; posting means listeners run later even when deviceChanged is
        // called on the main thread, never inside the caller's own call.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (DeviceChangedListener listener : mListeners) {
                    listener.deviceChangedTip(deviceId);
                }
            }
        });
    }
}
