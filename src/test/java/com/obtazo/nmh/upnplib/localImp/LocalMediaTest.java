package com.obtazo.nmh.upnplib.localImp;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.UserHandle;
import android.os.storage.StorageManager;

import com.obtazo.nmh.streaminglib.ItemType;
import com.obtazo.nmh.streaminglib.MediaItem;
import com.obtazo.nmh.streamingapp.MainApplication;
import com.obtazo.nmh.streamingapp.Storage.LocalStorageManager;
import com.obtazo.nmh.streamingapp.Storage.RemovableStorageManager;
import com.obtazo.nmh.streamingapp.Storage.RemovableStorageNode;
import com.obtazo.nmh.streamingapp.common.SharedMediaInfoHelper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LocalMediaTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Context ctx = MainApplication.getInstance();

    /** MediaStore's provider: fixed rows by path. */
    public static class MediaProvider extends ContentProvider {
        static final Map<String, Object[][]> tables = new HashMap<>();
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) {
            return uri.getPath().contains("/video/") ? "video/mp4" : uri.getPath().contains("/audio/") ? "audio/mpeg" : null;
        }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            Object[][] t = tables.get(uri.getPath());
            if (t == null) return null;
            MatrixCursor c = new MatrixCursor(Arrays.copyOf(t[0], t[0].length, String[].class));
            for (int i = 1; i < t.length; i++) c.addRow(t[i]);
            return c;
        }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() {
        MediaProvider.tables.clear();
        Robolectric.setupContentProvider(MediaProvider.class, "media");
    }

    private File mountSdCard() throws Exception {
        File sd = tmp.newFolder("sd");
        shadowOf(ctx.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder(
                "sd", sd, "SD", UserHandle.getUserHandleForUid(0), Environment.MEDIA_MOUNTED)
                .setIsRemovable(true).build());
        ShadowEnvironment.setExternalStorageRemovable(sd, true);
        return sd;
    }

    @Test
    public void sharedUrisBecomeMediaItems() throws Exception {
        File image = tmp.newFile("beach.jpg");
        image.setLastModified(1700000000000L);
        MediaItem photo = SharedMediaInfoHelper.generateMediaItemByUri(ctx, Uri.fromFile(image));
        assertEquals(ItemType.ImageItem, photo.type);
        assertEquals("beach.jpg", photo.title);
        assertEquals("image/jpeg", photo.mimeType);
        assertEquals("file://" + image.getPath(), photo.thumbnailUrl);
        assertEquals(String.format("%tF", 1700000000000L), photo.date);

        File song = tmp.newFile("song.mp3");
        ShadowMediaMetadataRetriever.addMetadata(song.getPath(), METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(song.getPath(), METADATA_KEY_DURATION, "61000");
        MediaItem audio = SharedMediaInfoHelper.generateMediaItemByUri(ctx, Uri.fromFile(song));
        assertEquals(ItemType.AudioItem, audio.type);
        assertEquals("Ann", audio.artist);
        assertEquals("1:01", audio.duration);
        assertEquals("file://" + song.getPath(), audio.mediaUrl);
        MediaProvider.tables.put("/external/audio/media/5", new Object[][]{
                {"_id", "_data", "title", "date_modified", "_display_name"}, {5, "/sd/song.mp3", "Song", 1700000000L, "song.mp3"}});
        MediaItem sharedAudio = SharedMediaInfoHelper.generateMediaItemByUri(ctx, Uri.parse("content://media/external/audio/media/5"));
        assertEquals(String.format("%tF", 1700000000000L), sharedAudio.date); // date_modified is in seconds

        MediaProvider.tables.put("/external/video/media/7", new Object[][]{
                {"_id", "_data", "title", "datetaken", "duration", "width", "height"},
                {7, "/sd/clip.mp4", "Clip", 1700000000000L, 3723000, 640, 480}});
        MediaProvider.tables.put("/external/video/thumbnails", new Object[][]{
                {"_id", "video_id", "_data"}, {1, 7, "/thumbs/7.jpg"}});
        MediaItem video = SharedMediaInfoHelper.generateMediaItemByUri(ctx,
                Uri.parse("content://media/external/video/media/7"));
        assertEquals(ItemType.VideoItem, video.type);
        assertEquals("Clip", video.title);
        assertEquals(7, video.internelId);
        assertEquals("video/*", video.mimeType);
        assertEquals("1:02:03", video.duration);
        assertEquals(640, video.width);
        assertEquals("file:///sd/clip.mp4", video.mediaUrl);
        assertEquals("file:///thumbs/7.jpg", video.thumbnailUrl);

        assertNull(SharedMediaInfoHelper.generateMediaItemByUri(ctx, Uri.parse("http://127.0.0.1/a.jpg")));
        assertNull(SharedMediaInfoHelper.generateMediaItemByUri(ctx, Uri.fromFile(new File(tmp.getRoot(), "gone.jpg"))));
    }

    @Test
    public void removableStorageIsListedAndHeldOnce() throws Exception {
        File sd = mountSdCard();
        LocalStorageManager.getInst().getExternalDirectory();
        assertEquals(List.of(sd.getPath()), LocalStorageManager.getInst().getExternalDirectory());
        int held = 0;
        for (RemovableStorageNode node : RemovableStorageManager.getInst().getRemovableNodes()) {
            if (node.getPath().equals(sd.getPath())) held++;
        }
        assertEquals(1, held);
    }

    @Test
    public void localSourceBrowsesMonthsAndStorageFolders() throws Exception {
        File sd = mountSdCard();
        new File(sd, "DCIM").mkdir();
        new File(sd, "DCIM/a.jpg").createNewFile();
        new File(sd, "notes.txt").createNewFile();
        new File(sd, "song.mp3").createNewFile();
        new File(sd, ".hidden.jpg").createNewFile();
        MediaProvider.tables.put("/external/images/media", new Object[][]{{"_id", "title", "datetaken"},
                {1, "new", 1709280000000L}, {2, "old", 1700000000000L}, {3, "older", 1700000000000L}});
        LocalBrowsing local = LocalBrowsing.getInstance();

        List<MediaItem> root = local.browse("0");
        assertEquals(List.of("Photos", "Videos", "Music", "Device storage", "SD card"),
                root.stream().map(i -> i.title).toList());
        List<MediaItem> months = local.browse(root.get(0).id);
        assertEquals(2, months.size());
        assertEquals(2, months.get(1).count);
        assertEquals("old", local.browse(months.get(1).id).get(0).title);

        MediaItem storage = root.get(4);
        assertEquals("storageFolder", storage.clazz);
        List<MediaItem> children = local.browse(storage.id);
        assertEquals(List.of("DCIM", "song.mp3"), children.stream().map(i -> i.title).toList());
        assertEquals("storageFolder", children.get(0).clazz);
        assertEquals(ItemType.AudioItem, children.get(1).type);
        MediaItem a = local.browse(children.get(0).id).get(0);
        assertEquals("DCIM/a.jpg", a.relativePath);
        assertEquals("file://" + sd.getPath() + "/DCIM/a.jpg", a.mediaUrl);
    }

    @Test
    public void checkSDCardStatusTellsOnlyWhenStoragesChanged() throws Exception {
        int[] calls = {0};
        LocalMediaSourceChangedListener listener = () -> calls[0]++;
        SDCardStatusManager.getInst().checkSDCardStatus();
        LocalMediaSourceManager.getInst().addListener(listener);
        try {
            SDCardStatusManager.getInst().checkSDCardStatus();
            assertEquals(0, calls[0]);
            mountSdCard();
            SDCardStatusManager.getInst().checkSDCardStatus();
            SDCardStatusManager.getInst().checkSDCardStatus();
            assertEquals(1, calls[0]);
        } finally {
            LocalMediaSourceManager.getInst().removeListener(listener);
        }
    }
}
