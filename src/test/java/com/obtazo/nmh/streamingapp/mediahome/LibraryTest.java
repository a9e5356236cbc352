/*
 * Runs the app against StubMediaServer, which serves a temporary folder of sample files on a free
 * local port. SSDP searches go to that same port, so the app finds only this server. Helpers poll
 * the main looper until a condition holds, read visible texts, find views by text, and tap cells
 * of lists and grids. Tests open a library from the main screen, then check its tabs, folders,
 * selection, refresh, saved state, model-number checks and a lost server. tearDown stops the
 * server and searches again until the app's list is empty, so no later test finds it.
 */
package com.obtazo.nmh.streamingapp.mediahome;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.obtazo.nmh.streamingapp.MainActivity;
import com.obtazo.nmh.streamingapp.MainApplication;
import com.obtazo.nmh.streamingapp.R;
import com.obtazo.nmh.streamingapp.Utility.SelectionNodeManager;
import com.obtazo.nmh.streamingapp.common.DeviceManager;
import com.obtazo.nmh.streamingapp.common.MediaNode;
import com.obtazo.nmh.streamingapp.common.MediaNode.MediaItemsRootSourceType;
import com.obtazo.nmh.streamingapp.common.RenderSettings;
import com.obtazo.nmh.streamingapp.localrender.MediaPreviewActivity;
import com.obtazo.nmh.streaminglib.IBrowsing;
import com.obtazo.nmh.streaminglib.MediaItem;

import mediaserver.StubMediaServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** A server's library (MediaHome, an old one, a third-party one), preview and selection. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private File folder;
    private int port;
    private StubMediaServer server;

    /**
     * Runs at most 400 rounds. Each advances the looper clock by 50 ms and sleeps 25 ms of real
     * time, so that server threads can answer. That makes about 10 s real time and 20 s looper
     * time before the final assertion fails.
     */
    static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(25);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Walks the tree depth first and collects the non-empty text of each visible TextView. A
     * hidden view's whole subtree is skipped. The result keeps screen order, which list-order
     * assertions rely on.
     */
    static List<String> texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        return out;
    }

    static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView(), new ArrayList<>());
    }

    /**
     * Returns the first depth-first match, visible or not, or null when no view has exactly that
     * text.
     */
    static View withText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Taps (or long-presses) the row or cell showing text in a list or grid under root. */
    static void tap(View root, String text, boolean longPress) throws InterruptedException {
        until(() -> withText(root, text) != null);
        View cell = withText(root, text);
        while (!(cell.getParent() instanceof AbsListView)) cell = (View) cell.getParent();
        // The walk up stops at the list's direct child, so getPositionForView gives that cell's
        // adapter position, which also serves as its id.
        AbsListView list = (AbsListView) cell.getParent();
        int position = list.getPositionForView(cell);
        // A long press calls the list's listener directly instead of simulating a touch.
        if (longPress) list.getOnItemLongClickListener().onItemLongClick(list, cell, position, position);
        else list.performItemClick(cell, position, position);
    }

    @Before
    public void setUp() throws Exception {
        // Binding to port 0 picks a free port. It is closed at once so that the stub server can
        // bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // SSDP searches go to that port. Server names end in it, so a row found by name belongs to
        // this test's server.
        RenderSettings.getInstance().setSsdpSearchAddress("127.0.0.1:" + port);
        folder = tmp.newFolder("library");
        // Four sample files are copied into the library folder, keeping their folder layout.
        for (String path : new String[]{"Photos/Beach.png", "Photos/Trip/Mountain.png", "Videos/Clip.avi",
                "Music/Stand-in Band/First Album/Opening.wav"}) {
            File file = new File(folder, path);
            file.getParentFile().mkdirs();
            Files.copy(new File("stubs/mediaserver/sample", path).toPath(), file.toPath());
        }
        // Last-modified months set how photos are grouped: Beach falls in March and Mountain in
        // May.
        month(new File(folder, "Photos/Beach.png"), 3);
        month(new File(folder, "Photos/Trip/Mountain.png"), 5);
    }

    static void month(File file, int month) {
        // Midnight local time on the 10th of the given month.
        file.setLastModified(LocalDate.of(2024, month, 10).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli());
    }

    /** Stops the server and lets the app drop it, so that no later test finds it. */
    @After
    public void tearDown() throws Exception {
        if (server != null) server.stop();
        // The server has stopped, so this search finds nothing; until then waits for the app to
        // drop the server.
        MainApplication.getInstance().searchMediaServers();
        until(() -> DeviceManager.getMediaHomeList().isEmpty());
    }

    private void serve(String modelName, String modelNumber) throws Exception {
        // The server is named "Den PC <port>" with the given model name and number.
        server = new StubMediaServer(folder, port, "Den PC " + port, modelName, modelNumber);
        server.start();
    }

    /** The server's library, opened from the main screen. */
    private ActivityController<MediaHomeActivity> openFromMain(String name) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Taps the source row named "<name> <port>". The intent it starts must carry LastDeviceId,
        // and the library activity is then built from that intent.
        tap(main.findViewById(R.id.source_list), name + " " + port, false);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertNotNull(next.getStringExtra("LastDeviceId"));
        return Robolectric.buildActivity(MediaHomeActivity.class, next).setup();
    }

    private static MediaHomeActivity shown(MediaHomeActivity home, int tabs) throws InterruptedException {
        // Waits until the adapter has the expected tab count and the first tab has a view.
        until(() -> home.adapter.fragmentList.size() == tabs && page(home, 0) != null);
        return home;
    }

    /** The root source type of each tab, without its prefix. */
    static List<String> kinds(MediaHomeActivity home) {
        List<String> kinds = new ArrayList<>();
        for (GroupTypeFragment tab : home.adapter.fragmentList) {
            // The RootSource argument is an ordinal of MediaItemsRootSourceType. Dropping the
            // first 25 characters of the name leaves forms such as Photo_MediaHome.
            kinds.add(MediaItemsRootSourceType.values()[tab.getArguments().getInt("RootSource")].name().substring(25));
        }
        return kinds;
    }

    private static View page(MediaHomeActivity home, int index) {
        return home.adapter.fragmentList.get(index).getView();
    }

    static void pullToRefresh(View page) throws ReflectiveOperationException {
        // Reaches SwipeRefreshLayout's private listener by reflection and calls onRefresh, as a
        // pull gesture would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(page.findViewById(R.id.swipe_refresh_layout))).onRefresh();
    }

    private static Object content(MediaHomeActivity home, int index) {
        // The fragment placed in the tab's media_content container, or null until that tab has
        // built it.
        return home.adapter.fragmentList.get(index).getChildFragmentManager().findFragmentById(R.id.media_content);
    }

    @Test
    public void mediaHomeTabsGroupedPhotosFoldersAndRefresh() throws Exception {
        serve("MediaHome", "2");
        ActivityController<MediaHomeActivity> controller = openFromMain("Den PC");
        MediaHomeActivity home = shown(controller.get(), 4);
        until(() -> texts(home).containsAll(List.of("Photos", "Videos", "Music", "Folders", "Mountain", "Beach")));
        List<String> shown = texts(page(home, 0), new ArrayList<>());
        // Photos are grouped under month headers, newest first: May with Mountain, then March with
        // Beach.
        assertEquals(List.of("May 2024", "Mountain", "March 2024", "Beach"), shown);
        assertEquals("Den PC " + port, home.getSupportActionBar().getTitle());
        home.pager.setCurrentItem(3);
        // Tab 3 gets its content only once it is shown, so the test waits for it.
        until(() -> content(home, 3) != null);
        assertTrue(content(home, 0) instanceof GridViewFragment && content(home, 1) instanceof GridViewFragment);
        assertTrue(content(home, 2) instanceof ListViewFragment && content(home, 3) instanceof ListViewFragment);
        // These are the enum names as declared; the Folders tab uses the video kind.
        assertEquals(List.of("Photo_MediaHome", "Video_MeidaHome", "Music_MediaHome", "Video_MeidaHome"), kinds(home));

        // a folder opens in place; back returns
        tap(page(home, 3), "Photos", false);
        // The folder opens in the same tab and shows its subfolder Trip, and the title becomes the
        // folder's name.
        until(() -> withText(page(home, 3), "Trip") != null);
        assertEquals("Photos", home.getSupportActionBar().getTitle());
        home.onBackPressed();
        // Back returns to the top folder list, where Music shows again.
        until(() -> withText(page(home, 3), "Music") != null);
        // a folder never opened, selected with a long press, plays its files
        View row = withText(page(home, 3), "Videos");
        while (!(row.getParent() instanceof AbsListView)) row = (View) row.getParent();
        AbsListView folders = (AbsListView) row.getParent();
        // Checking the row selects it without opening it; Play then loads the folder's files for
        // playback, with Clip first.
        folders.setItemChecked(folders.getPositionForView(row), true);
        until(() -> texts(home).contains("1 items selected"));
        withText(home.getWindow().getDecorView(), "Play").performClick();
        until(() -> shadowOf(home).peekNextStartedActivity() != null);
        shadowOf(home).getNextStartedActivity();
        assertEquals("Clip", SelectionNodeManager.getInstance().get(0).mediaData.title);
        // an artist opens in MediaViewActivity, as a list
        tap(page(home, 2), "Stand-in Band", false);
        Intent next = shadowOf(home).getNextStartedActivity();
        // The extra's default is true, so false here means the artist screen was asked for a list.
        assertFalse(next.getBooleanExtra("DisplayType", true));
        MediaViewActivity artist = Robolectric.buildActivity(MediaViewActivity.class, next).setup().get();
        until(() -> texts(artist).containsAll(List.of("First Album", "Select")));
        // its albums selected play their songs
        withText(artist.getWindow().getDecorView(), "Select").performClick();
        tap(artist.findViewById(R.id.media_content), "First Album", false);
        until(() -> texts(artist).contains("1 items selected"));
        withText(artist.getWindow().getDecorView(), "Play").performClick();
        until(() -> shadowOf(artist).peekNextStartedActivity() != null);
        assertEquals("Opening", SelectionNodeManager.getInstance().get(0).mediaData.title);

        // pull to refresh shows a new photo
        home.pager.setCurrentItem(0);
        until(() -> page(home, 0) != null);
        File added = new File(folder, "Photos/Sunset.png");
        // The copy is dated March, so it joins Beach in the March group once the refresh reloads.
        Files.copy(new File(folder, "Photos/Beach.png").toPath(), added.toPath());
        month(added, 3);
        pullToRefresh(page(home, 0));
        until(() -> texts(page(home, 0), new ArrayList<>()).contains("Sunset"));

        // the loaded tree comes back through a parcel, and after a restart
        Bundle state = new Bundle();
        MediaNode photos = ((GridViewFragment) content(home, 0)).node;
        // Saving to a Bundle and sending it through a Parcel forces real serialization, so
        // restored is a separate tree.
        photos.saveTo(state);
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        MediaNode restored = MediaNode.loadFrom(Bundle.CREATOR.createFromParcel(parcel));
        assertNotSame(photos, restored);
        assertTrue(restored.isLoaded && restored.isMediahome() && restored.isHeaderGridview());
        // Child 1 of the root is the March group, and child 1 of that group is Sunset, after
        // Beach.
        assertEquals("Sunset", restored.children.get(1).children.get(1).mediaData.title);
        // Recreating the activity restores the tree from its saved state, including the refreshed
        // photo.
        MediaHomeActivity again = controller.recreate().get();
        until(() -> texts(again).containsAll(List.of("Photos", "Mountain", "Sunset")));
    }

    @Test
    public void previewAndSelectionPlayTheirItems() throws Exception {
        serve("MediaHome", "2");
        MediaHomeActivity home = shown(openFromMain("Den PC").get(), 4);
        tap(page(home, 0), "Beach", false);
        Intent next = shadowOf(home).getNextStartedActivity();
        MediaPreviewActivity preview = Robolectric.buildActivity(MediaPreviewActivity.class, next).setup().get();
        // Beach is the second of two photos in shown order, hence "(2/2)".
        assertTrue(texts(preview).contains("Beach (2/2)"));

        // A long press starts selection with Beach.
        tap(page(home, 0), "Beach", true);
        until(() -> texts(home).contains("1 items selected"));
        withText(home.getWindow().getDecorView(), "Select all").performClick();
        until(() -> texts(home).contains("2 items selected"));
        // The first click selects both photos. The second clears the selection and leaves
        // selection mode, so the titles show again.
        withText(home.getWindow().getDecorView(), "Select all").performClick();
        until(() -> !texts(home).contains("0 items selected") && texts(home).contains("Photos"));

        tap(page(home, 0), "Mountain", true);
        // Mountain starts a new selection and a tap on Beach adds to it. Play keeps shown order,
        // so the preview opens at "Mountain (1/2)".
        tap(page(home, 0), "Beach", false);
        until(() -> texts(home).contains("2 items selected"));
        withText(home.getWindow().getDecorView(), "Play").performClick();
        next = shadowOf(home).getNextStartedActivity();
        assertEquals("Mountain", SelectionNodeManager.getInstance().get(0).mediaData.title);
        assertEquals("Beach", SelectionNodeManager.getInstance().get(1).mediaData.title);
        preview = Robolectric.buildActivity(MediaPreviewActivity.class, next).setup().get();
        assertTrue(texts(preview).contains("Mountain (1/2)"));
        ((GridViewFragment) content(home, 0)).makePlaybackItems(new int[]{1, 0});
        assertEquals("Beach", SelectionNodeManager.getInstance().get(0).mediaData.title);
    }

    @Test
    public void anEarlyRefreshAndLeavingWhileLoading() throws Exception {
        serve("MediaHome", "2");
        ActivityController<MediaHomeActivity> controller = openFromMain("Den PC");
        MediaHomeActivity home = shown(controller.get(), 4);
        // pulled to refresh before the photos first laid out
        until(() -> content(home, 0) != null);
        pullToRefresh(page(home, 0));
        until(() -> texts(page(home, 0), new ArrayList<>()).contains("Beach"));
        // the music's reload, cut by leaving the screen, starts again on return
        home.pager.setCurrentItem(2);
        until(() -> texts(page(home, 2), new ArrayList<>()).contains("Stand-in Band"));
        pullToRefresh(page(home, 2));
        // Pausing mid-reload interrupts it and resume starts it again; the spinner stopping shows
        // the reload finished.
        controller.pause().resume();
        SwipeRefreshLayout swipe = page(home, 2).findViewById(R.id.swipe_refresh_layout);
        until(() -> !swipe.isRefreshing());
    }

    static IBrowsing device(String modelName, String modelNumber) {
        // A device whose browse returns nothing; only its model name and number vary between
        // calls.
        return new IBrowsing() {
            public String getId() { return "id"; }
            public String getName() { return "name"; }
            public String getModelName() { return modelName; }
            public String getModelNumber() { return modelNumber; }
            public List<MediaItem> browse(String objectId) { return List.of(); }
        };
    }

    @Test
    public void modelNumberCheck() {
        Context context = MainApplication.getInstance();
        // A null device fails. NAS Media Server passes with model number 1, and MediaHome passes
        // with 2.5. MediaHome 1.9 and 2.0.1 fail, and no call here shows a dialog.
        assertFalse(MediaHomeActivity.checkMHModelNumber(null, context, true));
        assertTrue(MediaHomeActivity.checkMHModelNumber(device("NAS Media Server", "1"), context, true));
        assertTrue(MediaHomeActivity.checkMHModelNumber(device("MediaHome", "2.5"), context, true));
        assertFalse(MediaHomeActivity.checkMHModelNumber(device("MediaHome", "1.9"), context, false));
        assertFalse(MediaHomeActivity.checkMHModelNumber(device("MediaHome", "2.0.1"), context, false));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void oldAndThirdPartyServersAndALostServer() throws Exception {
        // A server with an empty folder: its root loads with nothing to show.
        server = new StubMediaServer(tmp.newFolder("empty"), port, "Empty NAS " + port, "NAS Media Server", "8");
        server.start();
        ActivityController<MediaHomeActivity> empty = openFromMain("Empty NAS");
        until(() -> empty.get().node != null && empty.get().node.isLoaded);
        assertEquals(View.GONE, empty.get().loading.getVisibility()); // nothing to show: no spinner
        // The screen is destroyed and the server stopped before the next server takes the same
        // port.
        empty.pause().stop().destroy();
        server.stop();

        // A MediaHome server with model number 1.5 gets the incompatibility dialog, and the tabs
        // stay hidden.
        serve("MediaHome", "1.5");
        MainApplication.getInstance().searchMediaServers();
        MediaHomeActivity old = openFromMain("Den PC").get();
        until(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Your version of MediaHome on the PC is not compatible with"));
        assertEquals(View.GONE, old.tabHost.getVisibility());
        server.stop();

        // A third-party server gets three tabs: Music, then Photos, then Videos.
        server = new StubMediaServer(folder, port, "Shop $NAS " + port, "NAS Media Server", "8");
        server.start();
        MainApplication.getInstance().searchMediaServers();
        MediaHomeActivity home = shown(openFromMain("Shop $NAS").get(), 3);
        assertEquals(List.of("Music", "Photos", "Videos"), List.of(home.adapter.getPageTitle(0), home.adapter.getPageTitle(1), home.adapter.getPageTitle(2)));
        assertEquals(List.of("Music_MediaHome", "Photo_MediaHome", "Video_MeidaHome"), kinds(home));

        // the server stops: at the next search the library tells so and restarts, waiting for it
        server.stop();
        MainApplication.getInstance().searchMediaServers();
        // The next search misses the server, so the library toasts the lost connection and
        // finishes.
        until(() -> home.isFinishing());
        assertEquals("The connection to Shop $NAS " + port + " was lost. Please check the Wi-Fi settings on this device and on your PC/NAS.", ShadowToast.getTextOfLatestToast());
        Intent next = shadowOf(home).getNextStartedActivity();
        // The restart intent carries no saved node, so the new screen waits and shows the
        // media-server promotion.
        assertNull(MediaNode.loadFrom(next));
        MediaHomeActivity waiting = Robolectric.buildActivity(MediaHomeActivity.class, next).setup().get();
        until(() -> texts(waiting).contains("Explore more: a media server for your PC"));
        server.start();
        // Once the server answers a search again, the waiting screen loads its three tabs.
        MainApplication.getInstance().searchMediaServers();
        shown(waiting, 3);
    }
}
