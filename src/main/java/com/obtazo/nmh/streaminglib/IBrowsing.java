/*
 * Defines what every browsable source offers: identity strings, plus a browse call that lists one
 * container's children, starting from ROOT_ID.
 */
package com.obtazo.nmh.streaminglib;

import java.io.IOException;
import java.util.List;

/**
 * A media source that can be browsed: a media server on the network, or this device.
 */
public interface IBrowsing {
    /** The root container's object id. */
    String ROOT_ID = "0";

    /**
     * A stable key that ControlPoint matches on when a server answers again.
     */
    String getId();

    String getName();

    String getModelName();

    String getModelNumber();

    /**
     * The children of the container objectId, in the source's order. It blocks on the source,
     * so it is called off the main thread.
     */
    List<MediaItem> browse(String objectId) throws IOException;
}
