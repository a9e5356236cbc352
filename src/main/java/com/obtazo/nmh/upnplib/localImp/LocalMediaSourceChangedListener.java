/*
 * Callback that LocalMediaSourceManager calls, with no arguments, when the local media source
 * changed.
 */
package com.obtazo.nmh.upnplib.localImp;

/**
 * Told when this device's media source changed (a storage came or went).
 */
public interface LocalMediaSourceChangedListener {
    void localMediaSourceChanged();
}
