package com.obtazo.nmh.streamingapp.mediahome;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.obtazo.nmh.streamingapp.MainActivity;
import com.obtazo.nmh.streamingapp.MainApplication;
import com.obtazo.nmh.streamingapp.R;
import com.obtazo.nmh.streamingapp.localgallary.LocalGallaryActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** J8: this device's library: its tabs, a storage browsed by folder with the path link. */
@RunWith(RobolectricTestRunner.class)
public class LocalGallaryTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    static List<String> texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView(), new ArrayList<>());
    }

    static View withText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the row showing text in the list of the current tab. */
    static void tapRow(Activity activity, String text) throws InterruptedException {
        until(() -> withText(activity.getWindow().getDecorView(), text) != null);
        View row = withText(activity.getWindow().getDecorView(), text);
        View parent = row;
        while (!(parent.getParent() instanceof ListView)) parent = (View) parent.getParent();
        ListView list = (ListView) parent.getParent();
        int position = list.getPositionForView(parent);
        list.performItemClick(parent, position, list.getItemIdAtPosition(position));
    }

    @Test
    public void thisDeviceTabsAndStorageFolders() throws Exception {
        File sd = tmp.newFolder("sd");
        new File(sd, "DCIM/Camera").mkdirs();
        new File(sd, "DCIM/Camera/Beach.png").createNewFile();
        shadowOf(MainApplication.getInstance().getSystemService(StorageManager.class)).addStorageVolume(
                new StorageVolumeBuilder("sd", sd, "SD", UserHandle.getUserHandleForUid(0), Environment.MEDIA_MOUNTED)
                        .setIsRemovable(true).build());
        ShadowEnvironment.setExternalStorageRemovable(sd, true);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tapRow(main, "This device");
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LocalGallaryActivity.class.getName(), next.getComponent().getClassName());
        LocalGallaryActivity local = Robolectric.buildActivity(LocalGallaryActivity.class, next).setup().get();
        until(() -> texts(local).contains("SD card"));
        assertTrue(texts(local).containsAll(List.of("Photos", "Videos", "Music", "SD card")));

        ((ViewPager) local.findViewById(R.id.pager)).setCurrentItem(3);
        tapRow(local, "DCIM");
        tapRow(local, "Camera");
        until(() -> texts(local).contains("Beach.png"));
        assertEquals("Camera", local.getSupportActionBar().getTitle());
        List<String> shown = texts(local);
        assertEquals(List.of(" SD card", " >", "DCIM", " >", "Camera"), shown.subList(shown.indexOf(" SD card"), shown.indexOf("Beach.png")));

        withText(local.getWindow().getDecorView(), " SD card").performClick();
        until(() -> texts(local).contains("DCIM") && !texts(local).contains("Camera"));
        assertEquals("SD card", local.getSupportActionBar().getTitle());
    }
}
