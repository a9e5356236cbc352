/*
 * Answers browse by the form of the id. The root and the three media lists are built from app
 * resources and LocalMediaModel, and storage ids map straight onto the file system. Nothing is
 * cached: each call queries the model or lists the folder again, and blocks while it does. A
 * storage id carries its whole location, so any folder can be browsed again from its id alone.
 */
package com.obtazo.nmh.upnplib.localImp;

import android.content.ContentResolver;
import android.content.Context;
import android.text.format.DateFormat;

import com.obtazo.commonandroid.FileUtility;
import com.obtazo.nmh.streaminglib.IBrowsing;
import com.obtazo.nmh.streaminglib.ItemType;
import com.obtazo.nmh.streaminglib.MediaItem;
import com.obtazo.nmh.streamingapp.MainApplication;
import com.obtazo.nmh.streamingapp.R;
import com.obtazo.nmh.streamingapp.Storage.LocalStorageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * This device as a media source.
 *
 * Object ids:
 * <ul>
 * <li>"0": the root. Its children: "photos" (R.string.Photos), "videos" (R.string.Videos), "music"
 * (R.string.Music), then one storage folder container per storage: the internal one
 * (R.string.device_storage) when LocalStorageManager has one, then each removable one
 * (R.string.device_sdcard).</li>
 * <li>"photos", "videos": month containers "photos/&lt;monthAndYear&gt;", "videos/&lt;monthAndYear&gt;"
 * (title = monthAndYear, count = its items), newest first; each holds that month's items from
 * LocalMediaModel.</li>
 * <li>"music": the audio items of LocalMediaModel.getAllAudioItems().</li>
 * <li>A storage's folders and files: "storage:&lt;root&gt;|&lt;relativePath&gt;" on the internal
 * storage, "sdcard:&lt;root&gt;|&lt;relativePath&gt;" on a removable one, where root is the
 * storage's absolute path and relativePath the path from it, "/" separated (also in the item's
 * relativePath). The storage's own container has an empty path after the "|" and a null
 * relativePath. Folders are containers with clazz "storageFolder"; browsing one gives its
 * folders, then its image, audio and video files (each by name; hidden ones left out). A file's id
 * has the same form and browses to nothing.</li>
 * </ul>
 */
public class LocalBrowsing implements IBrowsing {
    public static final String DEVICE_ID = "LocalDevice";
    public static final String PHOTOS_ID = "photos";
    public static final String VIDEOS_ID = "videos";
    public static final String MUSIC_ID = "music";
    public static final String STORAGE_PREFIX = "storage:";
    public static final String SDCARD_PREFIX = "sdcard:";
    public static final String STORAGE_FOLDER_CLASS = "storageFolder";
    /**
     * One shared instance; the class holds no state of its own.
     */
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
        return MainApplication.getInstance().getString(R.string.this_device);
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
        if (ROOT_ID.equals(objectId)) {
            return browseRoot();
        }
        // Both the list id and its month ids land here; browseByMonth tells them apart. An id such
        // as "photosX" matches neither and falls through.
        if (PHOTOS_ID.equals(objectId) || objectId.startsWith(PHOTOS_ID + "/")) {
            return browseByMonth(objectId, PHOTOS_ID, new LocalMediaModel().getAllPhotoItems());
        }
        if (VIDEOS_ID.equals(objectId) || objectId.startsWith(VIDEOS_ID + "/")) {
            return browseByMonth(objectId, VIDEOS_ID, new LocalMediaModel().getAllVideoItems());
        }
        if (MUSIC_ID.equals(objectId)) {
            // Music has no month level; the model's audio items are returned as they are.
            return new LocalMediaModel().getAllAudioItems();
        }
        if (objectId.startsWith(STORAGE_PREFIX) || objectId.startsWith(SDCARD_PREFIX)) {
            return browseFolder(objectId);
        }
        // An unknown id gives an empty list rather than an error.
        return new ArrayList<>();
    }

    private List<MediaItem> browseRoot() {
        Context context = MainApplication.getInstance();
        List<MediaItem> items = new ArrayList<>();
        items.add(container(PHOTOS_ID, context.getString(R.string.Photos), "object.container"));
        items.add(container(VIDEOS_ID, context.getString(R.string.Videos), "object.container"));
        items.add(container(MUSIC_ID, context.getString(R.string.Music), "object.container"));
        // A storage counts as removable whenever its path differs from this string. If
        // getInternalDirectory gives null, every storage is removable.
        String internal = LocalStorageManager.getInst().getInternalDirectory();
        for (String path : SDCardStatusManager.getInst().scanStorages()) {
            boolean removable = !path.equals(internal);
            // The empty part after the bar marks the storage's own folder.
            MediaItem storage = container((removable ? SDCARD_PREFIX : STORAGE_PREFIX) + path + "|",
                    context.getString(removable ? R.string.device_sdcard : R.string.device_storage),
                    STORAGE_FOLDER_CLASS);
            items.add(storage);
        }
        return items;
    }

    private static MediaItem container(String id, String title, String clazz) {
        MediaItem item = new MediaItem(id, title, ItemType.Container);
        item.clazz = clazz;
        return item;
    }

    /** The month containers of a list (newest first), or the items of one month. */
    private List<MediaItem> browseByMonth(String objectId, String baseId, List<MediaItem> all) {
        // Insertion order keeps the months in the order their first item appears in all. Nothing
        // is sorted here, so newest-first depends on the model's order.
        Map<String, MediaItem> months = new LinkedHashMap<>();
        List<MediaItem> items = new ArrayList<>();
        // One pass serves both cases: the list id counts items per month, and a month id keeps the
        // items whose month matches. Three items of one month and one of another give two
        // containers with counts 3 and 1.
        for (MediaItem item : all) {
            String monthId = baseId + "/" + item.monthAndYear;
            if (objectId.equals(baseId)) {
                MediaItem month = months.get(monthId);
                if (month == null) {
                    month = container(monthId, item.monthAndYear, "object.container");
                    month.monthAndYear = item.monthAndYear;
                    months.put(monthId, month);
                }
                month.count++;
            } else if (objectId.equals(monthId)) {
                items.add(item);
            }
        }
        // A month id that no item matches gives an empty list.
        return objectId.equals(baseId) ? new ArrayList<>(months.values()) : items;
    }

    private List<MediaItem> browseFolder(String objectId) {
        String prefix = objectId.startsWith(SDCARD_PREFIX) ? SDCARD_PREFIX : STORAGE_PREFIX;
        String rest = objectId.substring(prefix.length());
        int bar = rest.indexOf('|');
        List<MediaItem> items = new ArrayList<>();
        // An id with no bar has no root and path to split, so it lists nothing.
        if (bar < 0) {
            return items;
        }
        String root = rest.substring(0, bar);
        String relative = rest.substring(bar + 1);
        // listFiles gives null when the path is not a folder or cannot be read, so a file's id
        // lists nothing.
        File[] files = new File(root, relative).listFiles();
        if (files == null) {
            return items;
        }
        // Folders come before files, and within each group names are compared ignoring case, so
        // "b" sorts before "C".
        Arrays.sort(files, (a, b) -> a.isDirectory() != b.isDirectory()
                ? (a.isDirectory() ? -1 : 1) : a.getName().compareToIgnoreCase(b.getName()));
        for (File file : files) {
            // Dot-named folders are skipped as well as files, so their contents are never reached
            // through this browse.
            if (file.getName().startsWith(".")) {
                continue;
            }
            // At the storage root relative is empty, so paths get no leading slash: "name" at the
            // root, "folder/name" below it.
            String path = relative.isEmpty() ? file.getName() : relative + "/" + file.getName();
            String id = prefix + root + "|" + path;
            MediaItem item;
            if (file.isDirectory()) {
                item = container(id, file.getName(), STORAGE_FOLDER_CLASS);
            } else {
                String mimeType = FileUtility.getMimeType(file);
                // Only image, audio and video MIME types become items; other files are skipped.
                ItemType type = mimeType.startsWith("image/") ? ItemType.ImageItem
                        : mimeType.startsWith("audio/") ? ItemType.AudioItem
                        : mimeType.startsWith("video/") ? ItemType.VideoItem : null;
                if (type == null) {
                    continue;
                }
                item = new MediaItem(id, file.getName(), type);
                // Each kind gets a fixed class in the UPnP form that DidlLite reads from servers.
                item.clazz = type == ItemType.ImageItem ? "object.item.imageItem.photo"
                        : type == ItemType.AudioItem ? "object.item.audioItem.musicTrack" : "object.item.videoItem";
                item.mimeType = mimeType;
                // The scheme is joined to the absolute path with no percent-encoding, so a path
                // starting with a slash gives three slashes after "file:".
                item.mediaUrl = ContentResolver.SCHEME_FILE + "://" + file.getAbsolutePath();
                long modified = file.lastModified();
                // The date and the month group come from the file's last-modified time, not from
                // media metadata.
                item.date = DateFormat.format("yyyy-MM-dd", modified).toString();
                // Month name and year in the default locale, the same text DidlLite builds for
                // server items.
                item.monthAndYear = String.format("%tB", modified) + String.format(" %tY", modified);
                if (type == ItemType.ImageItem) {
                    // Images serve as their own thumbnail; audio and video get none here.
                    item.thumbnailUrl = item.mediaUrl;
                }
            }
            // Set for folders and files alike, equal to the part of the id after the bar.
            item.relativePath = path;
            items.add(item);
        }
        return items;
    }
}
