package com.obtazo.nmh.upnplib.localImp;

import com.obtazo.nmh.streaminglib.MediaItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * This device's photos, videos and music, read from MediaStore into MediaItems.
 */
public class LocalMediaModel {
    private static final AtomicLong s_nextId = new AtomicLong(1);

    /** An item id unique across all models. */
    public String getUniqueItemId() {
        return "local-" + s_nextId.getAndIncrement();
    }

    public List<MediaItem> getAllAudioItems() {
        return new ArrayList<>();
    }
}
