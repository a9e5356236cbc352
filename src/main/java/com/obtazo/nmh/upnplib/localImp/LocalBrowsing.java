package com.obtazo.nmh.upnplib.localImp;

import com.obtazo.nmh.streaminglib.IBrowsing;
import com.obtazo.nmh.streaminglib.MediaItem;

import java.util.ArrayList;
import java.util.List;

/**
 * This device as a media source.
 */
public class LocalBrowsing implements IBrowsing {
    public static final String DEVICE_ID = "LocalDevice";
    private static final LocalBrowsing s_instance = new LocalBrowsing();

    public static LocalBrowsing getInstance() {
        return s_instance;
    }

    @Override
    public String getId() {
        return DEVICE_ID;
    }

    @Override
    public String getName() {
        return "This device";
    }

    @Override
    public String getModelName() {
        return "";
    }

    @Override
    public String getModelNumber() {
        return "";
    }

    @Override
    public List<MediaItem> browse(String objectId) {
        return new ArrayList<>();
    }
}
