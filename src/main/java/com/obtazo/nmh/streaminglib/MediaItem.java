/*
 * Carries one browse result as a serializable record with public fields, filled in by DidlLite or
 * LocalBrowsing. Only id, title and type come from the constructor. The other fields stay null or
 * zero when the source does not give them.
 */
package com.obtazo.nmh.streaminglib;

import java.io.Serializable;

/**
 * One object of a media source: a container or a media item, with what the source tells of it.
 */
public class MediaItem implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The value passed back to IBrowsing.browse to list a container's children.
     */
    public String id;
    public String title;
    public ItemType type;
    /** The UPnP class (e.g. object.item.imageItem.photo), or the source's own kind. */
    public String clazz;
    public String mediaUrl;
    public String thumbnailUrl;
    public String mimeType;
    public long internelId;
    /** yyyy-MM-dd */
    public String date;
    /** The full month name and the year, e.g. "March 2024": the group of a photo. */
    public String monthAndYear;
    /** As CommonUtils.durationToString gives it. */
    public String duration;
    /**
     * Pixels taken from a res resolution such as 1920x1080. Both stay 0 when the source gives
     * none, as for LocalBrowsing's files.
     */
    public int width;
    public int height;
    public int orientation;
    public String album;
    public String artist;
    public String genre;
    /** A container's child count. */
    public int count;
    /** The path from the storage root, "/" separated. */
    public String relativePath;

    public MediaItem(String id, String title, ItemType type) {
        this.id = id;
        this.title = title;
        this.type = type;
    }
}
