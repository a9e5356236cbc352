/*
 * Holds one process-wide record of the local media source. Two volatile flags are written by
 * setters and read by getters without locking, and a listener list is guarded by the instance
 * lock. notifyLocalMediaSourceChanged copies that list under the lock and calls the listeners
 * outside it, so a listener may add or remove listeners while it is being told.
 */
package com.obtazo.nmh.upnplib.localImp;

import java.util.ArrayList;
import java.util.List;

/**
 * The current local media source: whether this device is browsed, and whether the storage being
 * browsed is a removable one; and the listeners told when this device's media changed.
 */
public class LocalMediaSourceManager {
    private static final LocalMediaSourceManager s_inst = new LocalMediaSourceManager();

    public static LocalMediaSourceManager getInst() {
        return s_inst;
    }

    /**
     * addListener refuses null and duplicates, so each listener is called once per notification.
     */
    private final List<LocalMediaSourceChangedListener> listeners = new ArrayList<>();
    private volatile boolean isLocal = false;
    private volatile boolean isSDCard = false;

    private LocalMediaSourceManager() {
    }

    public synchronized void addListener(LocalMediaSourceChangedListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void removeListener(LocalMediaSourceChangedListener listener) {
        listeners.remove(listener);
    }

    /** Tells every listener, in the order they were added. */
    public void notifyLocalMediaSourceChanged() {
        List<LocalMediaSourceChangedListener> copy;
        synchronized (this) {
            // A listener removed while a notification is running still gets this round's call,
            // since the copy was taken first.
            copy = new ArrayList<>(listeners);
        }
        for (LocalMediaSourceChangedListener listener : copy) {
            listener.localMediaSourceChanged();
        }
    }

    /** The current media source is this device. */
    public boolean isLocal() {
        return isLocal;
    }

    public void setLocal(boolean isLocal) {
        this.isLocal = isLocal;
    }

    /** The storage being browsed is a removable one (SD card, USB). */
    public boolean isSDCard() {
        return isSDCard;
    }

    public void setSDCard(boolean isSDCard) {
        this.isSDCard = isSDCard;
    }
}
