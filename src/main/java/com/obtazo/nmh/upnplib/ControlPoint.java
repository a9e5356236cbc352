package com.obtazo.nmh.upnplib;

import com.obtazo.nmh.streaminglib.IBrowsing;

import java.util.ArrayList;
import java.util.List;

/**
 * The UPnP control point: finds the media servers on the network.
 */
public class ControlPoint {
    private static final ControlPoint s_instance = new ControlPoint();

    public static ControlPoint getInstance() {
        return s_instance;
    }

    /** The media servers found, in the order they answered. */
    public synchronized List<IBrowsing> getDevices() {
        return new ArrayList<>();
    }
}
