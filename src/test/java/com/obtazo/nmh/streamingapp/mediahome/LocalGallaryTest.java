/*
 * Opens this device's library from the main screen with an extra removable SD volume registered,
 * which holds DCIM/Camera/Beach.png. The test checks the tab kinds and title, then browses the
 * storage tab folder by folder. It also checks the path of crumbs and a jump back through the
 * storage crumb. The screen is destroyed at the end so that later tests do not reach it.
 */
package com.obtazo.nmh.streamingapp.mediahome;

import static com.obtazo.nmh.streamingapp.mediahome.LibraryTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.UserHandle;
import android.os.storage.StorageManager;

import com.obtazo.nmh.streamingapp.MainActivity;
import com.obtazo.nmh.streamingapp.MainApplication;
import com.obtazo.nmh.streamingapp.R;
import com.obtazo.nmh.streamingapp.localgallary.LocalGallaryActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.util.List;

/** This device's library: its tabs, a storage browsed by folder with the path link. */
@RunWith(RobolectricTestRunner.class)
public class LocalGallaryTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void thisDeviceTabsAndStorageFolders() throws Exception {
        File sd = tmp.newFolder("sd");
        new File(sd, "DCIM/Camera").mkdirs();
        new File(sd, "DCIM/Camera/Beach.png").createNewFile();
        // The volume is added to the StorageManager shadow as mounted and removable, and the
        // environment is told the same. This is how the library sees it as an SD card.
        shadowOf(MainApplication.getInstance().getSystemService(StorageManager.class)).addStorageVolume(
                new StorageVolumeBuilder("sd", sd, "SD", UserHandle.getUserHandleForUid(0), Environment.MEDIA_MOUNTED)
                        .setIsRemovable(true).build());
        ShadowEnvironment.setExternalStorageRemovable(sd, true);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(main.findViewById(R.id.source_list), "This device", false);
        Intent next = shadowOf(main).getNextStartedActivity();
        ActivityController<LocalGallaryActivity> screen = Robolectric.buildActivity(LocalGallaryActivity.class, next).setup();
        LocalGallaryActivity local = screen.get();
        // Five tabs: photos and videos, then three music-kind tabs, the last of which browses
        // storage.
        until(() -> local.adapter.fragmentList.size() == 5);
        assertEquals(List.of("Photo_Local", "Video_Local", "Music_Local", "Music_Local", "Music_Local"), kinds(local));
        assertEquals("This device", local.getSupportActionBar().getTitle());

        local.pager.setCurrentItem(4);
        // Taps happen inside the pager, so the match is found in the storage tab, one folder level
        // at a time.
        tap(local.findViewById(R.id.pager), "DCIM", false);
        tap(local.findViewById(R.id.pager), "Camera", false);
        until(() -> texts(local).contains("Beach.png"));
        assertEquals("Camera", local.getSupportActionBar().getTitle());
        List<String> shown = texts(local);
        // The crumbs carry leading spaces, and they sit between the storage name and the folder's
        // first file.
        assertEquals(List.of(" SD card", " >", "DCIM", " >", "Camera"), shown.subList(shown.indexOf(" SD card"), shown.indexOf("Beach.png")));

        // the crumb of the storage goes back two levels
        withText(local.getWindow().getDecorView(), " SD card").performClick();
        // The storage crumb jumps straight back to the root: DCIM shows, Camera is gone and the
        // title becomes SD card.
        until(() -> texts(local).contains("DCIM") && !texts(local).contains("Camera"));
        assertEquals("SD card", local.getSupportActionBar().getTitle());
        screen.pause().stop().destroy(); // no longer told of storage changes in later tests
    }
}
