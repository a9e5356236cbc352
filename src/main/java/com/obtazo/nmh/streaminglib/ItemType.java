/*
 * DidlLite and LocalBrowsing drop any object mapped to none of these.
 */
package com.obtazo.nmh.streaminglib;

/**
 * The kind of an object in a media source's tree.
 */
public enum ItemType {
    Container,
    ImageItem,
    AudioItem,
    VideoItem
}
