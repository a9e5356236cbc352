/*
 * Reads this device's photos, videos and audio from MediaStore into MediaItems, with one
 * content-resolver query per kind. Each list is stored in a field the first time its getter runs,
 * and that same list is returned afterwards. query walks a cursor and hands each row to readItem,
 * which fills the shared fields first and then the kind's own. For videos and audio, a second
 * key-to-path query (queryPaths) supplies paths that replace the default thumbnail. The getters
 * synchronize on the model, so two threads asking at once read MediaStore only once, and nothing
 * here clears a stored list.
 */
package com.obtazo.nmh.upnplib.localImp;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.obtazo.nmh.streaminglib.CommonUtils;
import com.obtazo.nmh.streaminglib.ItemType;
import com.obtazo.nmh.streaminglib.MediaItem;
import com.obtazo.nmh.streamingapp.MainApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * This device's photos, videos and music, read from MediaStore into MediaItems (as
 * SharedMediaInfoHelper reads a single one). Each list is read once per model, on first use,
 * through the application's content resolver; the newest photos and videos come first.
 */
public class LocalMediaModel {
    /**
     * Static and starting at 1, so the first id from any model is "local-1"; the atomic counter
     * keeps ids distinct when models are used from different threads.
     */
    private static final AtomicLong s_nextId = new AtomicLong(1);

    /**
     * Each list stays null until its getter first runs; an empty result from no rows or a null
     * cursor is stored too, so it is not queried again.
     */
    private List<MediaItem> photoItems;
    private List<MediaItem> videoItems;
    private List<MediaItem> audioItems;

    /** An item id unique across all models. */
    public String getUniqueItemId() {
        return "local-" + s_nextId.getAndIncrement();
    }

    public synchronized List<MediaItem> getAllPhotoItems() {
        if (photoItems == null) {
            photoItems = query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ItemType.ImageItem,
                    MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC");
        }
        return photoItems;
    }

    public synchronized List<MediaItem> getAllVideoItems() {
        if (videoItems == null) {
            videoItems = query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, ItemType.VideoItem,
                    MediaStore.Video.VideoColumns.DATE_TAKEN + " DESC");
            // a video's thumbnail, when MediaStore has one
            Map<Long, String> thumbnails = queryPaths(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
                    MediaStore.Video.Thumbnails.VIDEO_ID, MediaStore.Video.Thumbnails.DATA);
            for (MediaItem item : videoItems) {
                // Keyed by the video's MediaStore _ID, which readItem stores in internelId; a
                // video with no thumbnail row keeps the content URI readItem gave it.
                String path = thumbnails.get(item.internelId);
                if (!TextUtils.isEmpty(path)) {
                    item.thumbnailUrl = ContentResolver.SCHEME_FILE + "://" + path;
                }
            }
        }
        return videoItems;
    }

    public synchronized List<MediaItem> getAllAudioItems() {
        if (audioItems == null) {
            audioItems = query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ItemType.AudioItem,
                    MediaStore.Audio.AudioColumns.TITLE);
            // the album's art, by the album id the item keeps in count
            Map<Long, String> albumArts = queryPaths(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                    MediaStore.Audio.Albums._ID, MediaStore.Audio.AlbumColumns.ALBUM_ART);
            for (MediaItem item : audioItems) {
                // readItem stores ALBUM_ID in count as an int, so it is widened back to long to
                // match the Long keys of the album map.
                String path = albumArts.get((long) item.count);
                if (!TextUtils.isEmpty(path)) {
                    item.thumbnailUrl = ContentResolver.SCHEME_FILE + "://" + path;
                }
            }
        }
        return audioItems;
    }

    private static Context context() {
        return MainApplication.getInstance();
    }

    private List<MediaItem> query(Uri contentUri, ItemType type, String sortOrder) {
        List<MediaItem> items = new ArrayList<>();
        // A null projection reads every column; readItem looks each column up by name and falls
        // back when it is absent.
        Cursor cursor = context().getContentResolver().query(contentUri, null, null, null, sortOrder);
        if (cursor == null) {
            return items;
        }
        try {
            while (cursor.moveToNext()) {
                items.add(readItem(cursor, contentUri, type));
            }
        } finally {
            // Closed in finally, so an exception from readItem does not leave the cursor open.
            cursor.close();
        }
        return items;
    }

    private MediaItem readItem(Cursor cursor, Uri contentUri, ItemType type) {
        // DISPLAY_NAME is read only when TITLE is missing or empty; when both are, the title stays
        // null or empty.
        String title = getString(cursor, MediaStore.MediaColumns.TITLE);
        if (TextUtils.isEmpty(title)) {
            title = getString(cursor, MediaStore.MediaColumns.DISPLAY_NAME);
        }
        MediaItem item = new MediaItem(getUniqueItemId(), title, type);
        // -1 when the row has no _ID; the same id is appended to the content URI below.
        item.internelId = getLong(cursor, MediaStore.MediaColumns._ID, -1);
        // DATE_TAKEN is in milliseconds and may be missing; DATE_MODIFIED is in seconds
        long date = type == ItemType.AudioItem ? 0 : getLong(cursor, MediaStore.MediaColumns.DATE_TAKEN, 0);
        // Audio always lands here; a missing or zero DATE_TAKEN falls back to DATE_MODIFIED scaled
        // to milliseconds, e.g. 1,700,000,000 s becomes 1,700,000,000,000 ms, and with both
        // missing the date is 0 ms, the epoch.
        if (date == 0) {
            date = getLong(cursor, MediaStore.MediaColumns.DATE_MODIFIED, 0) * 1000;
        }
        item.date = DateFormat.format("yyyy-MM-dd", date).toString();
        // Month name in the default locale, then the four-digit year, both from the same
        // millisecond value as date.
        item.monthAndYear = String.format("%tB", date) + String.format(" %tY", date);
        item.mimeType = getString(cursor, MediaStore.MediaColumns.MIME_TYPE);
        String uri = ContentUris.withAppendedId(contentUri, item.internelId).toString();
        String data = getString(cursor, MediaStore.MediaColumns.DATA);
        item.mediaUrl = !TextUtils.isEmpty(data) ? (ContentResolver.SCHEME_FILE + "://" + data) : uri;
        item.thumbnailUrl = uri;
        if (type != ItemType.AudioItem) {
            item.width = (int) getLong(cursor, MediaStore.MediaColumns.WIDTH, 0);
            item.height = (int) getLong(cursor, MediaStore.MediaColumns.HEIGHT, 0);
        }
        // Each kind returns early, so only audio reaches the album, artist and album-id fields;
        // the clazz strings are UPnP item class names.
        if (type == ItemType.ImageItem) {
            item.clazz = "object.item.imageItem.photo";
            item.orientation = (int) getLong(cursor, MediaStore.MediaColumns.ORIENTATION, 0);
            if (item.mimeType == null) {
                item.mimeType = "image/*";
            }
            return item;
        }
        // Shared by videos and audio: DURATION read as a long, 0 when missing, and formatted by
        // CommonUtils.durationToString.
        item.duration = CommonUtils.durationToString(getLong(cursor, MediaStore.MediaColumns.DURATION, 0));
        if (type == ItemType.VideoItem) {
            item.clazz = "object.item.videoItem";
            if (item.mimeType == null) {
                item.mimeType = "video/*";
            }
            return item;
        }
        item.clazz = "object.item.audioItem.musicTrack";
        if (item.mimeType == null) {
            item.mimeType = "audio/*";
        }
        item.album = getString(cursor, MediaStore.Audio.AudioColumns.ALBUM);
        item.artist = getString(cursor, MediaStore.Audio.AudioColumns.ARTIST);
        item.count = (int) getLong(cursor, MediaStore.Audio.AudioColumns.ALBUM_ID, 0);
        return item;
    }

    /** The rows of a table as key column to path column. */
    private static Map<Long, String> queryPaths(Uri uri, String keyColumn, String pathColumn) {
        Map<Long, String> paths = new HashMap<>();
        Cursor cursor = context().getContentResolver().query(uri,
                new String[]{ keyColumn, pathColumn }, null, null, null);
        if (cursor == null) {
            return paths;
        }
        try {
            while (cursor.moveToNext()) {
                // A repeated key overwrites the earlier path, so the last row wins; a row with no
                // key is stored under -1.
                paths.put(getLong(cursor, keyColumn, -1), getString(cursor, pathColumn));
            }
        } finally {
            cursor.close();
        }
        return paths;
    }

    private static String getString(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        // getColumnIndex gives -1 for an absent column, which becomes null here instead of an
        // exception.
        return index > -1 ? cursor.getString(index) : null;
    }

    private static long getLong(Cursor cursor, String column, long fallback) {
        int index = cursor.getColumnIndex(column);
        // An absent column and an SQL NULL both give the fallback, which callers choose (0 or -1)
        // to mean missing.
        return index > -1 && !cursor.isNull(index) ? cursor.getLong(index) : fallback;
    }
}
