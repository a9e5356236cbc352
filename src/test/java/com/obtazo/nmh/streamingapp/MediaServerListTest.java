/*
 * Checks that the main screen's source list adds a media server answering the SSDP search and
 * removes it after the server stops. The test points the app's search address at a free loopback
 * port and starts StubMediaServer there. It records the device ids passed to a
 * DeviceChangedHandler listener, and waitFor lets the search's own thread work while the main
 * looper is idled.
 */
package com.obtazo.nmh.streamingapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.obtazo.nmh.streamingapp.DeviceChangedHandler.DeviceChangedListener;
import com.obtazo.nmh.streamingapp.DeviceChangedHandler.DevicesChangedHandler;
import com.obtazo.nmh.streamingapp.common.DrawerLayoutActivity.NavItem;
import com.obtazo.nmh.streamingapp.common.RenderSettings;

import mediaserver.StubMediaServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MediaServerListTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Idles the main looper while the search runs on its thread, until done holds (or 10 s). */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 200 rounds of 50 ms, about 10 s of real time; the final assert fails the test when
        // done never held.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    static int freePort() throws Exception {
        // Port 0 lets the system choose an unused port; the socket is closed on return so the
        // server can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    public void mainScreenListsTheServerFoundAndDropsItAfterTheNextSearchOnceStopped() throws Exception {
        int port = freePort();
        RenderSettings.getInstance().setSsdpSearchAddress("127.0.0.1:" + port);
        StubMediaServer server = new StubMediaServer(tmp.getRoot(), port, "Den PC", "MediaHome", "2");
        server.start();
        final List<String> told = new ArrayList<>();
        DeviceChangedListener listener = new DeviceChangedListener() {
            @Override
            public void deviceChangedTip(String deviceId) {
                told.add(deviceId);
            }
        };
        DevicesChangedHandler.getInst().registerListener(listener);
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            final ListAdapter sources = ((ListView) main.findViewById(R.id.source_list)).getAdapter();
            // Two rows once the server is listed and one after it is dropped; the server's row is
            // the first.
            waitFor(() -> sources.getCount() == 2);
            NavItem found = (NavItem) sources.getItem(0);
            assertEquals("Den PC", found.name);
            assertEquals(List.of(found.id), told);

            server.stop();
            // Advancing the looper clock by 30 s lets the next search run, after which the
            // listener is told the same id a second time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            waitFor(() -> sources.getCount() == 1);
            assertEquals(List.of(found.id, found.id), told);
        } finally {
            // Stopping again here covers a failure before the first stop; unregistering keeps this
            // listener out of the handler instance shared by later tests.
            server.stop();
            DevicesChangedHandler.getInst().unRegisterListner(listener);
        }
    }
}
