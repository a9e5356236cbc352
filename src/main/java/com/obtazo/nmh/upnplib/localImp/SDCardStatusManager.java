/*
 * Keeps, under its own lock, the set of storage roots from the last scan and compares each new
 * scan to it. scanStorages replaces the set on every call, so a list handed to a caller also
 * becomes the baseline for the next checkSDCardStatus. Listeners are told only from
 * checkSDCardStatus, and outside the lock.
 */
package com.obtazo.nmh.upnplib.localImp;

import com.obtazo.nmh.streamingapp.Storage.LocalStorageManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Watches the set of this device's storages (the internal one and the removable ones that
 * LocalStorageManager finds). The local source's root records the set it lists; a check that finds
 * another set tells the LocalMediaSourceManager listeners.
 */
public class SDCardStatusManager {
    private static SDCardStatusManager s_inst;

    public static synchronized SDCardStatusManager getInst() {
        // Created on first call; the synchronized getter keeps two threads from making two
        // instances.
        if (s_inst == null) {
            s_inst = new SDCardStatusManager();
        }
        return s_inst;
    }

    /** The storage roots last seen; null before the first scan. */
    private HashSet<String> storages;

    private SDCardStatusManager() {
    }

    /**
     * Scans the storages and records them as the current set: the internal path (when there is
     * one) first, then the removable roots.
     */
    public synchronized List<String> scanStorages() {
        List<String> paths = new ArrayList<>();
        String internal = LocalStorageManager.getInst().getInternalDirectory();
        if (internal != null) {
            paths.add(internal);
        }
        for (String path : LocalStorageManager.getInst().getExternalDirectory()) {
            // A removable root equal to the internal path, or repeated, is listed once.
            if (!paths.contains(path)) {
                paths.add(path);
            }
        }
        storages = new HashSet<>(paths);
        return paths;
    }

    /** Rescans the storages and tells the LocalMediaSourceManager listeners when the set changed. */
    public void checkSDCardStatus() {
        boolean changed;
        synchronized (this) {
            HashSet<String> before = storages;
            scanStorages();
            // The first check only records the set: with no earlier scan there is nothing to
            // compare, so no one is told; root order does not matter because sets are compared.
            changed = before != null && !before.equals(storages);
        }
        if (changed) {
            LocalMediaSourceManager.getInst().notifyLocalMediaSourceChanged();
        }
    }
}
