/*
 * Builds a MediaItem that describes a shared image, audio or video from a file or content URI.
 * generateMediaItemByUri chooses the file or content path by scheme, and each path then chooses an
 * image, audio or video builder from the MIME type. File URIs are filled in from the file itself
 * and, for audio and video, from MediaMetadataRetriever. Content URIs are filled in from the first
 * row of a ContentResolver query, with further MediaStore lookups for video thumbnails and album
 * art. Each builder makes a fresh LocalMediaModel for the item ID and returns null when the source
 * has no row or is not readable.
 */
package com.obtazo.nmh.streamingapp.common;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.AlbumColumns;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;

import com.obtazo.commonandroid.FileUtility;
import com.obtazo.commonandroid.PathUtility;
import com.obtazo.nmh.streaminglib.CommonUtils;
import com.obtazo.nmh.streaminglib.ItemType;
import com.obtazo.nmh.streaminglib.MediaItem;
import com.obtazo.nmh.upnplib.localImp.LocalMediaModel;

import java.io.File;
import java.io.IOException;

/**
 * All members are static, and the only shared state is the two constant column arrays.
 */
public class SharedMediaInfoHelper {
    private static final String TAG = "SharedMediaInfoHelper";
    /**
     * Title columns in order of preference: TITLE is used when the cursor has it, and DISPLAY_NAME
     * otherwise; see tryGetColumnIndex.
     */
    private static final String[] mTitleColumnNames = new String[] { MediaStore.MediaColumns.TITLE, MediaStore.MediaColumns.DISPLAY_NAME };
    /**
     * Projection for thumbnail queries. Callers read the thumbnail path with getString(2), which
     * is DATA only while it stays third in this array.
     */
    private static final String[] mVideoThumbnailColumnNames = new String[] { MediaStore.Video.Thumbnails._ID, MediaStore.Video.Thumbnails.VIDEO_ID, MediaStore.Video.Thumbnails.DATA };

    /**
     * Dispatches on the scheme: file goes to generateMediaItemByFileUri, content goes to
     * generateMediaItemByContentUri, and any other scheme, including a null one, leaves the result
     * null. Any exception from the builders, such as one from a null MIME type, is logged and
     * turns into a null result.
     */
    public static MediaItem generateMediaItemByUri(Context context, Uri uri) {
        MediaItem item = null;
        try {
            String scheme = uri.getScheme();
            if (ContentResolver.SCHEME_FILE.equals(scheme)) {
                item = generateMediaItemByFileUri(context, uri);
            } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
                item = generateMediaItemByContentUri(context, uri);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return item;
    }

    /**
     * Chooses a builder from the prefix of the resolver's MIME type, so "image/jpeg" goes to the
     * image builder and any other top-level type yields null. A null type makes startsWith throw,
     * and that exception passes to the caller.
     */
    public static MediaItem generateMediaItemByContentUri(Context context, Uri uri) {
        MediaItem item = null;
        String type = context.getContentResolver().getType(uri);
        if (type.startsWith("image/")) {
            item = generateImageMediaItemByContentUri(context, uri);
        } else if (type.startsWith("audio/")) {
            item = generateAudioMediaItemByContentUri(context, uri);
        } else if (type.startsWith("video/")) {
            item = generateVideoMediaItemByContentUri(context, uri);
        }

        // if url is still empty, try to retrieve file path.
        if (item != null && TextUtils.isEmpty(item.mediaUrl)) {
            try {
                String path = PathUtility.getPath(context, uri);
                if (!TextUtils.isEmpty(path)) {
                    item.mediaUrl = ContentResolver.SCHEME_FILE + "://" + path;
                }
            } catch (Exception e) {
                // A failed path lookup is only printed, and the item is still returned with its
                // empty mediaUrl.
                e.printStackTrace();
            }
        }

        return item;
    }

    /**
     * The MIME type of the file named by the URI's path selects the ItemType that is passed to the
     * common builder. A type outside image, audio and video gives null, and a null type throws.
     */
    public static MediaItem generateMediaItemByFileUri(Context context, Uri uri) {
        MediaItem item = null;
        String mimeType = FileUtility.getMimeType(new File(uri.getPath()));
        if (mimeType.startsWith("image/")) {
            item = generateCommonMediaItemByFileUri(context, uri,
                    ItemType.ImageItem);
        } else if (mimeType.startsWith("audio/")) {
            item = generateCommonMediaItemByFileUri(context, uri,
                    ItemType.AudioItem);
        } else if (mimeType.startsWith("video/")) {
            item = generateCommonMediaItemByFileUri(context, uri,
                    ItemType.VideoItem);
        }
        return item;
    }

    public static MediaItem generateCommonMediaItemByFileUri(Context context,
                                                             Uri uri, ItemType type) {
        MediaItem item = null;
        LocalMediaModel dataModel = new LocalMediaModel();
        File file = new File(uri.getPath());

        // A missing or unreadable file yields null before any item is created.
        if (!file.exists() || !file.canRead()) {
            return null;
        }

        // The title is the bare file name, and the ID comes from a fresh LocalMediaModel.
        item = new MediaItem(dataModel.getUniqueItemId(), file.getName(), type);
        item.mimeType = FileUtility.getMimeType(file);
        item.mediaUrl = ContentResolver.SCHEME_FILE + "://" + uri.getPath();
        if (type == ItemType.ImageItem) {
            long modifyTime = file.lastModified();
            // File.hashCode is derived from the path, so the same path always maps to the same
            // internelId.
            item.internelId = file.hashCode();
            // lastModified is in milliseconds, which is what DateFormat.format and the %t
            // conversions expect. A value of 0, meaning the time is unknown, formats as the epoch.
            item.date = DateFormat.format("yyyy-MM-dd", modifyTime).toString();
            // %tB gives the full month name and %tY the four-digit year in the default locale,
            // joined here by a space.
            item.monthAndYear = String.format("%tB", modifyTime)
                    + String.format(" %tY", modifyTime);

            // use the file itself as thumbnail.
            item.thumbnailUrl = item.mediaUrl;
        } else {
            // get mime type, date, duration, album, artist and size.
            composeCommonPropertyForVideoAudioMediaItem(item, uri.getPath());
            // Only video files get a MediaStore thumbnail. Audio files from a file URI keep
            // whatever thumbnailUrl the MediaItem constructor gives them.
            if (type == ItemType.VideoItem) {
                // find thumbnail for video file.
                String url = findVideoThumbnailByFilePath(context,
                        uri.getPath());
                // findVideoThumbnailByFilePath returns an empty string when it finds nothing, so
                // this check keeps the existing value instead of storing an empty URL.
                if (!TextUtils.isEmpty(url)) {
                    item.thumbnailUrl = url;
                }
            }
        }
        return item;
    }

    /**
     * Returns the index of the first name in columnNames that the cursor has, or -1 if it has none
     * of them. For a cursor that lacks TITLE but has DISPLAY_NAME at index 3, the first lookup
     * gives -1, the second gives 3, and 3 is returned.
     */
    private static int tryGetColumnIndex(Cursor cursor, String[] columnNames) {
        int index = -1;
        for (String name : columnNames) {
            index = cursor.getColumnIndex(name);
            if (index > -1) {
                break;
            }
        }
        return index;
    }

    /**
     * Reads only the first row of the query, and a null cursor or an empty result gives null.
     */
    public static MediaItem generateImageMediaItemByContentUri(Context context,
                                                               Uri uri) {
        MediaItem item = null;
        LocalMediaModel dataModel = new LocalMediaModel();
        Cursor cursor = context.getContentResolver().query(uri, null, null,
                null, null);
        if (cursor != null && cursor.getCount() != 0) {
            cursor.moveToFirst();

            int indexID = -1;
            int indexData = -1;
            int indexTitle = -1;
            int indexDate = -1;
            int indexMimeType = -1;
            int indexOrientation = -1;
            int indexWidth = -1;
            int indexHeight = -1;
            try {
                indexID = cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
                indexData = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                indexTitle = tryGetColumnIndex(cursor, mTitleColumnNames);
                indexMimeType = cursor.getColumnIndex(MediaStore.Images.ImageColumns.MIME_TYPE);
                indexDate = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN);
                indexOrientation = cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION);
                // getColumnIndexOrThrow throws when WIDTH or HEIGHT is absent. The catch then
                // leaves that index and any later one at -1, so a missing WIDTH also leaves height
                // at 0.
                indexWidth = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.WIDTH);
                indexHeight = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.HEIGHT);
            } catch (IllegalArgumentException ex) {
                Log.e(TAG, "generateImageMediaItemByContentUri:" + ex.getMessage());
            }

            String data = "";
            if (indexData > -1) {
                data = cursor.getString(indexData);
            }
            String title = "";
            if (indexTitle > -1) {
                title = cursor.getString(indexTitle);
            }
            long date = 0;
            if (indexDate > -1) {
                // DATE_TAKEN is already in milliseconds, so it is passed to the formatters
                // unchanged.
                date = cursor.getLong(indexDate);
            }
            item = new MediaItem(dataModel.getUniqueItemId(), title,
                    ItemType.ImageItem);
            item.internelId = indexID > -1 ? cursor.getLong(indexID) : -1;
            item.date = DateFormat.format("yyyy-MM-dd", date).toString();
            item.monthAndYear = String.format("%tB", date) + String.format(" %tY", date);
            item.mimeType = indexMimeType > -1 ? cursor.getString(indexMimeType) : "image/*";
            item.width = indexWidth > -1 ? cursor.getInt(indexWidth) : 0;
            item.height = indexHeight > -1 ? cursor.getInt(indexHeight) : 0;
            item.orientation = indexOrientation > -1 ? cursor.getInt(indexOrientation) : 0;
            // An empty or null DATA path leaves mediaUrl as that value, so
            // generateMediaItemByContentUri can try PathUtility instead.
            item.mediaUrl = !TextUtils.isEmpty(data) ? (ContentResolver.SCHEME_FILE + "://" + data) : data;
            // The content URI itself serves as the image thumbnail.
            item.thumbnailUrl = uri.toString();
        }
        // The cursor is closed on every path, including when it held no rows.
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
        return item;
    }

    /**
     * Reads the first row the same way as the image builder, with duration in place of
     * orientation. It then makes a second query for a MediaStore thumbnail keyed by the item's
     * internelId.
     */
    public static MediaItem generateVideoMediaItemByContentUri(Context context,
                                                               Uri uri) {
        MediaItem item = null;
        LocalMediaModel dataModel = new LocalMediaModel();
        Cursor cursor = context.getContentResolver().query(uri, null, null,
                null, null);
        if (cursor != null && cursor.getCount() != 0) {
            cursor.moveToFirst();

            int indexID = -1;
            int indexData = -1;
            int indexTitle = -1;
            int indexDate = -1;
            int indexMimeType = -1;
            int indexDuration = -1;
            int indexWidth = -1;
            int indexHeight = -1;
            try {
                indexID = cursor.getColumnIndex(MediaStore.Video.VideoColumns._ID);
                indexData = cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATA);
                indexTitle = tryGetColumnIndex(cursor, mTitleColumnNames);
                indexDate = cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATE_TAKEN);
                indexMimeType = cursor.getColumnIndex(MediaStore.Video.VideoColumns.MIME_TYPE);
                indexDuration = cursor.getColumnIndex(MediaStore.Video.VideoColumns.DURATION);
                indexWidth = cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.WIDTH);
                indexHeight = cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.HEIGHT);
            } catch (IllegalArgumentException ex) {
                Log.e(TAG, "generateVideoMediaItemByContentUri:" + ex.getMessage());
            }

            String data = "";
            if (indexData > -1) {
                data = cursor.getString(indexData);
            }
            String title = "";
            if (indexTitle > -1) {
                title = cursor.getString(indexTitle);
            }
            long date = 0;
            if (indexDate > -1) {
                date = cursor.getLong(indexDate);
            }
            // Duration is read as a number and turned into text by durationToString. When the
            // column is absent, item.duration is the empty string, not a formatted zero.
            long duration = indexDuration > -1 ? cursor.getLong(indexDuration) : 0;
            item = new MediaItem(dataModel.getUniqueItemId(), title,
                    ItemType.VideoItem);
            item.internelId = indexID > -1 ? cursor.getLong(indexID) : -1;
            item.date = DateFormat.format("yyyy-MM-dd", date).toString();
            item.monthAndYear = String.format("%tB", date)
                    + String.format(" %tY", date);
            item.mimeType = indexMimeType > -1 ? cursor.getString(indexMimeType) : "video/*";
            item.width = indexWidth > -1 ? cursor.getInt(indexWidth) : 0;
            item.height = indexHeight > -1 ? cursor.getInt(indexHeight) : 0;
            item.duration = indexDuration > -1 ? CommonUtils.durationToString(duration) : "";
            item.mediaUrl = !TextUtils.isEmpty(data) ? (ContentResolver.SCHEME_FILE + "://" + data) : data;
            item.thumbnailUrl = uri.toString();
        }
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
        // Without an item there is no ID to look up, so the thumbnail query is skipped.
        if (item == null) {
            return null;
        }

        // VIDEO_ID is matched against internelId, which is -1 when the _ID column was missing. If
        // no row comes back, thumbnailUrl stays the content URI set above.
        cursor = context
                .getContentResolver()
                .query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
                        mVideoThumbnailColumnNames,
                        MediaStore.Video.Thumbnails.VIDEO_ID + "=?",
                        new String[]{ String.valueOf(item.internelId) }, null);
        // When several thumbnail rows come back, only the first one is used.
        if (cursor != null && cursor.getCount() != 0) {
            cursor.moveToFirst();
            // column 2 of the projection is the thumbnail's data path
            item.thumbnailUrl = (ContentResolver.SCHEME_FILE + "://" + cursor.getString(2));
        }
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
        return item;
    }

    /**
     * Fills in title, date, album, artist, duration, display name and album ID from the first row,
     * then runs getAlbumArt with the same dataModel.
     */
    public static MediaItem generateAudioMediaItemByContentUri(Context context,
                                                               Uri uri) {
        MediaItem item = null;
        LocalMediaModel dataModel = new LocalMediaModel();
        Cursor cursor = context.getContentResolver().query(uri, null, null,
                null, null);
        if (cursor != null && cursor.getCount() != 0) {
            cursor.moveToFirst();

            int indexID = -1;
            int indexData = -1;
            int indexTitle = -1;
            int indexDate = -1;
            int indexMimeType = -1;
            int indexAlbum = -1;
            int indexArtist = -1;
            int indexDuration = -1;
            int indexAlbumID = -1;
            int indexDisplayName = -1;
            try {
                indexID = cursor.getColumnIndex(MediaStore.Audio.AudioColumns._ID);
                indexData = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATA);
                indexTitle = tryGetColumnIndex(cursor, mTitleColumnNames);
                indexDate = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATE_MODIFIED);
                indexMimeType = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.MIME_TYPE);
                indexAlbum = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM);
                indexArtist = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST);
                indexDuration = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DURATION);
                indexAlbumID = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM_ID);
                // If DISPLAY_NAME is absent, the exception is logged and clazz falls back to the
                // empty string.
                indexDisplayName = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME);
            } catch (IllegalArgumentException ex) {
                Log.e(TAG, "generateAudioMediaItemByContentUri:" + ex.getMessage());
            }

            String data = "";
            if (indexData > -1) {
                data = cursor.getString(indexData);
            }
            String title = "";
            if (indexTitle > -1) {
                title = cursor.getString(indexTitle);
            }
            long date = 0;
            if (indexDate > -1) {
                date = cursor.getLong(indexDate) * 1000; // DATE_MODIFIED is in seconds
            }
            long duration = indexDuration > -1 ? cursor.getLong(indexDuration)
                    : 0;
            item = new MediaItem(dataModel.getUniqueItemId(), title,
                    ItemType.AudioItem);
            item.internelId = indexID > -1 ? cursor.getLong(indexID) : -1;
            // date is in milliseconds by now: a DATE_MODIFIED of 86,400 becomes 86,400,000, one
            // day after the epoch, before it is formatted.
            item.date = DateFormat.format("yyyy-MM-dd", date).toString();
            item.monthAndYear = String.format("%tB", date)
                    + String.format(" %tY", date);
            item.mimeType = indexMimeType > -1 ? cursor.getString(indexMimeType) : "audio/*";
            item.album = indexAlbum > -1 ? cursor.getString(indexAlbum) : "";
            item.artist = indexArtist > -1 ? cursor.getString(indexArtist) : "";
            item.duration = indexDuration > -1 ? CommonUtils.durationToString(duration) : "";
            // clazz holds the display name and count holds the album ID. getAlbumArt matches count
            // against the _ID of album rows.
            item.clazz = indexDisplayName > -1 ? cursor.getString(indexDisplayName) : "";
            item.count = indexAlbumID > -1 ? cursor.getInt(indexAlbumID) : 0;
            item.mediaUrl = !TextUtils.isEmpty(data) ? (ContentResolver.SCHEME_FILE + "://" + data) : data;
            item.thumbnailUrl = uri.toString();
        }

        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
        // Album art is applied to the audio items held by dataModel, each matched by its count
        // field.
        getAlbumArt(dataModel, context);

        return item;
    }

    /**
     * Queries the _ID and ALBUM_ART of every album. For each album that has art, the first audio
     * item in dataModel whose count equals that _ID gets a file URL to the art as its thumbnail.
     * The method returns null on every path, and any exception is logged at debug level.
     */
    private static String getAlbumArt(LocalMediaModel dataModel,
                                      Context context) {
        try {
            String[] projection = new String[]{ BaseColumns._ID,
                    AlbumColumns.ALBUM_ART };

            Cursor cursor = context.getContentResolver().query(
                    MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, projection,
                    null, null, null);
            if (cursor == null) {
                return null;
            }
            if (cursor.moveToFirst()) {
                do {
                    // Column 0 is _ID, by the order of the projection.
                    int uniqueID = cursor.getInt(0);
                    String thumbURL = cursor.getString(cursor.getColumnIndex(AlbumColumns.ALBUM_ART));
                    if (thumbURL == null) {
                        // continue inside do-while jumps to the moveToNext condition, so an album
                        // without art is skipped rather than retried.
                        continue;
                    }

                    for (MediaItem item : dataModel.getAllAudioItems()) {
                        if (item.count == uniqueID) {
                            item.thumbnailUrl = ContentResolver.SCHEME_FILE + "://" + thumbURL;
                            // break stops at the first match, so at most one item per album is
                            // updated.
                            break;
                        }
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
            cursor = null;
        } catch (Exception e) {
            Log.d(TAG, "getAlbumArt " + e.getMessage());
        }

        return null;
    }

    /**
     * Reads the file's metadata with MediaMetadataRetriever and copies MIME type, date, duration,
     * artist, album, width and height onto item. Fields are assigned in order, so an exception
     * part way through keeps the fields set before it and skips the rest. For example, a width
     * that is not an integer leaves height unset. The exception is only logged.
     */
    private static void composeCommonPropertyForVideoAudioMediaItem(
            MediaItem item, String fileURL) {
        MediaMetadataRetriever mmdRetriever = null;
        try {
            mmdRetriever = new MediaMetadataRetriever();
            // setDataSource throws when the path can't be opened, which sends control to the catch
            // before any field changes.
            mmdRetriever.setDataSource(fileURL);
            mmdRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            String album = mmdRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String mimeType = mmdRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
            String artist = mmdRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String duration = mmdRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            mmdRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            String date = mmdRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
            String width = mmdRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String height = mmdRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            // The retriever is released before any parsing; one that could not read the file is
            // released in the catch below.
            mmdRetriever.release();
            mmdRetriever = null;

            // These values replace the ones the caller set. extractMetadata returns null for keys
            // the file lacks, so mimeType, date, artist and album can become null.
            item.mimeType = mimeType;
            // The date is kept as the retriever's raw string, not in the yyyy-MM-dd form used for
            // images.
            item.date = date;
            if (!TextUtils.isEmpty(duration)) {
                // The duration is a millisecond count held as text, parsed to a long before
                // formatting.
                item.duration = CommonUtils.durationToString(Long.parseLong(duration));
            }
            item.artist = artist;
            item.album = album;
            // A file without video size metadata gets 0 for both width and height.
            item.width = TextUtils.isEmpty(width) ? 0 : Integer.parseInt(width);
            item.height = TextUtils.isEmpty(height) ? 0 : Integer.parseInt(height);
            item.mediaUrl = ContentResolver.SCHEME_FILE + "://" + fileURL;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            // mmdRetriever is non-null here only when the exception came before the release above,
            // so the retriever is never released twice.
            if (mmdRetriever != null) {
                try {
                    mmdRetriever.release();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public static String findVideoThumbnailByFilePath(Context context,
                                                      String filePath) {
        String thumbnailUrl = "";

        // 1 : get video id from MediaStore by file path
        String[] projection = new String[]{ MediaStore.Video.VideoColumns._ID, MediaStore.Video.VideoColumns.DATA };
        String selection = MediaStore.Video.VideoColumns.DATA + "=?";
        // When several rows share the path, the newest DATE_TAKEN comes first and its ID is used.
        String sortOrder = MediaStore.Video.VideoColumns.DATE_TAKEN + " DESC";
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, selection,
                new String[]{ filePath }, sortOrder);
        if (cursor == null) {
            return thumbnailUrl;
        }

        // -1 marks that no video row matched, and the thumbnail query below still runs with that
        // value.
        long videoId = -1;
        try {
            if (cursor.getCount() != 0) {
                cursor.moveToFirst();
                videoId = cursor.getLong(0);
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        } finally {
            // finally closes the first cursor even when reading the ID fails.
            cursor.close();
            cursor = null;
        }

        // 2 : get thumbnail from MediaStore by video id.
        cursor = context
                .getContentResolver()
                .query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
                        mVideoThumbnailColumnNames,
                        MediaStore.Video.Thumbnails.VIDEO_ID + "=?",
                        new String[]{ String.valueOf(videoId) }, null);
        if (cursor != null && cursor.getCount() != 0) {
            cursor.moveToFirst();
            // column 2 of the projection is the thumbnail's data path
            thumbnailUrl = ContentResolver.SCHEME_FILE + "://" + cursor.getString(2);
        }

        // The cursor is closed whether or not a row was found. A null cursor leaves thumbnailUrl
        // empty.
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }

        return thumbnailUrl;
    }
}
