/*
 * Models one object of a media source as a tree node that loads its children lazily. load and
 * reload start a browse of the source on a background pool and post the result to the main thread.
 * There, finishLoad swaps in the children and runs every queued callback. The pending and
 * generation fields, guarded by the node's lock, let overlapping reloads share one browse and let
 * cancel drop a result that arrives late. The source kind, fixed at the root and copied to each
 * child, decides how ids and classes map to show types, thumbnails and folder browsing.
 */
package com.obtazo.nmh.streamingapp.common;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obtazo.nmh.streamingapp.R;
import com.obtazo.nmh.streaminglib.IBrowsing;
import com.obtazo.nmh.streaminglib.ItemType;
import com.obtazo.nmh.streaminglib.MediaItem;
import com.obtazo.nmh.upnplib.localImp.LocalBrowsing;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A node of a media source's tree: an object of the source (mediaData) and, once loaded, its
 * children. Children are browsed through the source's IBrowsing on a worker thread; callbacks run
 * on the main thread. Its kind comes from the object's upnp:class and, for the views of MediaHome
 * and this device, from their object ids ("photos", "videos", "music", "folders", ...; see
 * stubs/mediaserver/StubMediaServer.java and LocalBrowsing).
 */
public class MediaNode implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final String KEY = "MediaNode";
    /**
     * Records which kind of source the tree comes from; getRootNode sets it and every child copies
     * it unchanged.
     */
    private static final int SOURCE_LOCAL = 0, SOURCE_MEDIAHOME = 1, SOURCE_THIRD_PARTY = 2;
    private static final ExecutorService s_loader = Executors.newCachedThreadPool();
    private static final Handler s_main = new Handler(Looper.getMainLooper());

    /** The kind of a library tab; the fragments store its ordinal, so keep the order. */
    public enum MediaItemsRootSourceType {
        mediaItemsRootSourceType_Photo_MediaHome,
        mediaItemsRootSourceType_Video_MeidaHome,
        mediaItemsRootSourceType_Music_MediaHome,
        mediaItemsRootSourceType_Photo_Video_MediaHome,
        mediaItemsRootSourceType_Movie,
        mediaItemsRootSourceType_TV,
        mediaItemsRootSourceType_SlideShows,
        mediaItemsRootSourceType_Photo_Local,
        mediaItemsRootSourceType_Video_Local,
        mediaItemsRootSourceType_Music_Local,
        mediaItemsRootSourceType_Others
    }

    /** How a node's children are shown. */
    public enum ShowType {
        Media, Timeline, Face, Place, Rated, Marked, Album, Artist, Genre, Folder, PersonGroup
    }

    public interface LoadedCallback {
        void onLoaded(MediaNode node);
    }

    public String deviceId;
    public MediaItem mediaData;
    /**
     * Replaced whole only by a successful browse; a failed or cancelled browse leaves the old
     * list. It isn't transient, so loaded children are saved along with the node.
     */
    public ArrayList<MediaNode> children = new ArrayList<MediaNode>();
    /**
     * True only after the last finished browse succeeded; a failure sets it back to false.
     */
    public boolean isLoaded;
    private String deviceName;
    private int source;
    /**
     * Whether this node is browsed as a folder; child() sets it for children, and it stays false
     * for a root.
     */
    private boolean browser4Folder;
    /**
     * Non-null exactly while a browse runs, holding the callbacks that wait for it. It is
     * transient, so a saved and restored node has no browse running.
     */
    private transient List<LoadedCallback> pending;
    /**
     * Bumped by cancel; each browse remembers the value it started with, and a mismatch drops its
     * result.
     */
    private transient int generation;

    private MediaNode(String deviceId, String deviceName, int source, MediaItem mediaData) {
        this.deviceId = deviceId;
        this.deviceName = deviceName;
        this.source = source;
        this.mediaData = mediaData;
    }

    /** The root of a source, or null when the source is not known. */
    public static MediaNode getRootNode(String deviceId) {
        IBrowsing browsing = DeviceManager.getDevice(deviceId);
        if (browsing == null) {
            return null;
        }
        // Checks this device first, then a server whose model name isn't MediaHome's, then
        // MediaHome; the kind fixed here passes down to every child.
        int source = LocalBrowsing.DEVICE_ID.equals(deviceId) ? SOURCE_LOCAL
                : DeviceManager.isThirdPartyMediaServer(browsing) ? SOURCE_THIRD_PARTY : SOURCE_MEDIAHOME;
        MediaItem root = new MediaItem(IBrowsing.ROOT_ID, browsing.getName(), ItemType.Container);
        root.clazz = "object.container";
        return new MediaNode(deviceId, browsing.getName(), source, root);
    }

    public void saveTo(Bundle bundle) {
        bundle.putSerializable(KEY, this);
    }

    public void saveTo(Intent intent) {
        intent.putExtra(KEY, this);
    }

    public static MediaNode loadFrom(Bundle bundle) {
        // A null bundle, or no node stored under the key, gives null.
        return bundle == null ? null : (MediaNode) bundle.getSerializable(KEY);
    }

    public static MediaNode loadFrom(Intent intent) {
        return intent == null ? null : (MediaNode) intent.getSerializableExtra(KEY);
    }

    public static void emptyIntent(Intent intent) {
        intent.removeExtra(KEY);
    }

    /**
     * Calls back at once when loaded, else browses the children. Called off the main thread (a
     * worker making a playlist), it returns once the callback has run on the main thread.
     */
    public void load(final LoadedCallback callback) {
        // If already loaded, the callback runs at once on the calling thread, which may be a
        // worker.
        if (isLoaded) {
            if (callback != null) {
                callback.onLoaded(this);
            }
            return;
        }
        // On the main thread, or without a callback, the browse is only started and this returns
        // at once.
        if (callback == null || Looper.myLooper() == Looper.getMainLooper()) {
            reload(callback);
            return;
        }
        WaitingCallback waiting = new WaitingCallback(callback);
        reload(waiting);
        try {
            // Blocks until the callback has run on the main thread or cancel has released it;
            // isLoaded then tells which happened. If interrupted, the flag is set again and this
            // returns early.
            waiting.done.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The callback of a load off the main thread: the waiting thread goes on once it ran or was cancelled. */
    private static class WaitingCallback implements LoadedCallback {
        final CountDownLatch done = new CountDownLatch(1);
        final LoadedCallback callback;

        WaitingCallback(LoadedCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onLoaded(MediaNode node) {
            // countDown sits in finally, so the waiting thread is released even if the callback
            // throws.
            try {
                callback.onLoaded(node);
            } finally {
                done.countDown();
            }
        }
    }

    /** Browses the children again; callbacks of a browse already running wait for it. */
    public synchronized void reload(LoadedCallback callback) {
        // A second reload while one is running only queues its callback and starts no new browse.
        // For example, three reloads before the first result arrives give one browse and three
        // callbacks.
        boolean running = pending != null;
        if (!running) {
            pending = new ArrayList<LoadedCallback>();
        }
        if (callback != null) {
            pending.add(callback);
        }
        if (running) {
            return;
        }
        // Captured under the lock, so a cancel after this point makes finishLoad drop this
        // browse's result.
        final int started = generation;
        // Looked up now; a source that has left the network gives null, which ends as a failed
        // load.
        final IBrowsing browsing = DeviceManager.getDevice(deviceId);
        final String objectId = mediaData.id;
        s_loader.execute(new Runnable() {
            @Override
            public void run() {
                List<MediaItem> items = null;
                try {
                    if (browsing != null) {
                        items = browsing.browse(objectId);
                    }
                } catch (IOException | RuntimeException e) {
                    items = null;
                }
                final ArrayList<MediaNode> loaded = new ArrayList<MediaNode>();
                if (items != null) {
                    for (MediaItem item : items) {
                        // Child nodes are built on the worker thread, before the hop to the main
                        // thread.
                        loaded.add(child(item));
                    }
                }
                final boolean ok = items != null;
                // finishLoad runs only from here, so children, isLoaded and the callback list are
                // replaced only on the main thread.
                s_main.post(new Runnable() {
                    @Override
                    public void run() {
                        finishLoad(started, ok, loaded);
                    }
                });
            }
        });
    }

    private void finishLoad(int started, boolean ok, ArrayList<MediaNode> loaded) {
        List<LoadedCallback> callbacks;
        synchronized (this) {
            // Example: a browse starts at generation 0 and cancel makes it 1. The late result sees
            // 0 != 1 and returns without touching pending, which may already belong to a newer
            // browse.
            if (started != generation) {
                return;
            }
            callbacks = pending;
            pending = null;
            // On failure the old children stay but isLoaded becomes false, so the next load
            // browses again.
            if (ok) {
                children = loaded;
            }
            isLoaded = ok;
        }
        // Callbacks run outside the lock, after pending is cleared, so a callback that calls
        // reload starts a fresh browse.
        for (LoadedCallback callback : callbacks) {
            callback.onLoaded(this);
        }
    }

    /** Drops the callbacks of a running browse; its result is dropped too. True if one was running. */
    public synchronized boolean cancel() {
        boolean running = pending != null;
        // Bumped on every call, so a browse running now finishes without any effect.
        generation++;
        if (pending != null) {
            for (LoadedCallback callback : pending) {
                // Waiting callbacks are released without running; all other callbacks are dropped
                // uncalled.
                if (callback instanceof WaitingCallback) {
                    ((WaitingCallback) callback).done.countDown();
                }
            }
        }
        pending = null;
        return running;
    }

    private MediaNode child(MediaItem item) {
        MediaNode node = new MediaNode(deviceId, deviceName, source, item);
        // Only containers from MediaHome or this device become folder nodes, and only when their
        // class ends in storageFolder or their id is folders.
        node.setBrowser4Folder(source != SOURCE_THIRD_PARTY && node.isContainer()
                && (clazzEndsWith(item, "storageFolder") || node.isId("folders")));
        return node;
    }

    private static boolean clazzEndsWith(MediaItem item, String kind) {
        return item.clazz != null && item.clazz.endsWith(kind);
    }

    private boolean isId(String id) {
        // Third-party servers never match a fixed id, so their nodes never count as photos, music,
        // folders and the like by id.
        return source != SOURCE_THIRD_PARTY && mediaData != null && id.equals(mediaData.id);
    }

    public int getChildrenCount() {
        return children == null ? 0 : children.size();
    }

    public String getDeviceName() {
        return deviceName;
    }

    /** The thumbnail through ImageLoader, with a placeholder by type while none is shown. */
    public void setThumbnail(ImageView imageView, MediaItemsRootSourceType rootType) {
        // Images get the photo placeholder and videos the video one. Audio items, or anything
        // under a music tab, get the music one, and everything else gets the folder one. For
        // example, an album container in the Music_Local tab gets thumb_music.
        int placeholder = isImage() ? R.drawable.thumb_photo : isVideo() ? R.drawable.thumb_video
                : mediaData.type == ItemType.AudioItem
                || rootType == MediaItemsRootSourceType.mediaItemsRootSourceType_Music_MediaHome
                || rootType == MediaItemsRootSourceType.mediaItemsRootSourceType_Music_Local
                ? R.drawable.thumb_music : R.drawable.tableview_folder;
        String url = mediaData.thumbnailUrl;
        if (url == null || url.isEmpty()) {
            // Cancels any earlier display still loading into this view, so a reused row doesn't
            // later show another node's image.
            ImageLoader.getInstance().cancelDisplayTask(imageView);
            imageView.setImageResource(placeholder);
            return;
        }
        // The placeholder stands in while loading, for an empty URI and on failure; images are
        // cached in memory and on disk.
        DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnLoading(placeholder)
                .showImageForEmptyUri(placeholder).showImageOnFail(placeholder)
                .cacheInMemory(true).cacheOnDisk(true).build();
        ImageLoader.getInstance().displayImage(url, imageView, options);
    }

    public boolean isContainer() {
        return mediaData != null && mediaData.type == ItemType.Container;
    }

    public boolean isImage() {
        return mediaData != null && mediaData.type == ItemType.ImageItem;
    }

    public boolean isVideo() {
        return mediaData != null && mediaData.type == ItemType.VideoItem;
    }

    public boolean hasValidMedia() {
        return mediaData != null && mediaData.mediaUrl != null && !mediaData.mediaUrl.isEmpty();
    }

    public boolean isMediahome() {
        return source == SOURCE_MEDIAHOME;
    }

    public boolean isThirdPartyMediaServer() {
        return source == SOURCE_THIRD_PARTY;
    }

    public boolean isPhotos() {
        return isId("photos");
    }

    public boolean isVideos() {
        return isId("videos");
    }

    public boolean isMovies() {
        return isId("movies");
    }

    public boolean isTVShows() {
        return isId("tvshows");
    }

    public boolean isSlideShow() {
        return isId("slideshows");
    }

    public boolean isMusics() {
        return isId("music");
    }

    public boolean isPhotosVideos() {
        return isId("photosvideos");
    }

    public boolean isFace() {
        return isId("faces");
    }

    public boolean isPlace() {
        return isId("places");
    }

    /** A server's container, whose media can be selected to play. */
    public boolean isSelectable() {
        // True for any container of MediaHome or a third-party server, and never on this device.
        return source != SOURCE_LOCAL && isContainer();
    }

    /** Children are groups (months) shown as headers over their items. */
    public boolean isHeaderGridview() {
        // True for photos of MediaHome or this device, or for videos of this device only.
        return isPhotos() || (source == SOURCE_LOCAL && isVideos());
    }

    public ShowType getShowType() {
        if (mediaData == null) {
            return ShowType.Media;
        }
        // The checks run in order and the first match wins; for example, the music id on a
        // MediaHome server gives Artist before its class is looked at.
        if (isPhotos()) {
            return ShowType.Timeline;
        } else if (isFace()) {
            return ShowType.Face;
        } else if (isPlace()) {
            return ShowType.Place;
        } else if (isMusics() && isMediahome()) {
            return ShowType.Artist;
        } else if (clazzEndsWith(mediaData, "musicArtist")) {
            return ShowType.Album;
        } else if (isContainer() && (clazzEndsWith(mediaData, "storageFolder") || isId("folders"))) {
            return ShowType.Folder;
        }
        return ShowType.Media;
    }

    public boolean isBrowser4Folder() {
        return browser4Folder;
    }

    public void setBrowser4Folder(boolean browser4Folder) {
        this.browser4Folder = browser4Folder;
    }

    /** Of a removable storage (SD card, USB) of this device. */
    public boolean isFromOTGStorage() {
        return source == SOURCE_LOCAL && mediaData != null && mediaData.id.startsWith(LocalBrowsing.SDCARD_PREFIX);
    }

    /** A storage's own top folder. */
    public boolean isRootPath() {
        return mediaData != null && mediaData.id.endsWith("|");
    }
}
