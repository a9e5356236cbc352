/*
 * Keeps one shared list of found media servers; each search adds servers to it and prunes the
 * rest. search may be called from any thread. It records the address and queues at most one
 * pending run on a single daemon thread, so a burst of requests becomes one search. Each run sends
 * one UDP datagram and reads LOCATION headers until its window closes, fetching each description.
 * It then posts to the main looper once per server and once more at the end to remove absent ones.
 * mDevices is guarded by the instance lock, and listeners are called after the lock is released.
 */
package com.obtazo.nmh.upnplib;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.obtazo.nmh.streamingapp.DeviceChangedHandler.DevicesChangedHandler;
import com.obtazo.nmh.streaminglib.IBrowsing;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The UPnP control point: finds the media servers on the network. A search sends an SSDP M-SEARCH
 * for MediaServer devices to the search address, reads the device description of each server that
 * answers, and keeps the server; those that did not answer by the end of the search are dropped.
 * The network work runs on one background thread, one search after another; the list changes on
 * the main looper, and each server that comes or goes is told to DevicesChangedHandler.
 */
public class ControlPoint {
    private static final String TAG = "ControlPoint";
    private static final String MEDIA_SERVER = "urn:schemas-upnp-org:device:MediaServer:1";
    /** The MX asked for, in seconds; a search listens this long plus a margin. */
    private static final int MX = 1;
    /**
     * 1 * 1000 + 500 = 1500 ms of listening per search.
     */
    private static final long SEARCH_MILLIS = MX * 1000 + 500;
    private static final ControlPoint s_instance = new ControlPoint();

    /**
     * Guarded by this object's lock. It is changed only inside onMain's posted runnable and is
     * read only as a copy.
     */
    private final List<IBrowsing> mDevices = new ArrayList<>();
    /** A search is waiting for its turn: another request joins it, with the address last asked for. */
    private final AtomicBoolean mSearchWaiting = new AtomicBoolean();
    /**
     * Volatile so the search thread reads the latest address. A request that arrives while a run
     * is waiting overwrites it.
     */
    private volatile String mSearchAddress;
    private final ExecutorService mSearcher = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "SSDP search");
            // A daemon thread, so a search in progress does not keep the JVM alive.
            thread.setDaemon(true);
            return thread;
        }
    });

    public static ControlPoint getInstance() {
        return s_instance;
    }

    /** The media servers found, in the order they answered. */
    public synchronized List<IBrowsing> getDevices() {
        // A copy, so callers can iterate it while the main looper changes the list.
        return new ArrayList<>(mDevices);
    }

    /** Searches for media servers at searchAddress ("host:port"), off the main thread. */
    public void search(String searchAddress) {
        // Written before the flag check, so a request that only joins a waiting run still changes
        // the address that run will read.
        mSearchAddress = searchAddress;
        // Only a run that is queued but not yet started counts as waiting. The flag is cleared
        // when a run starts, so a request during a running search queues another run after it.
        if (!mSearchWaiting.compareAndSet(false, true)) {
            return;
        }
        mSearcher.execute(new Runnable() {
            @Override
            public void run() {
                // Cleared before the address is read, so a request arriving during this search
                // queues a fresh run rather than being lost.
                mSearchWaiting.set(false);
                runSearch(mSearchAddress);
            }
        });
    }

    private void runSearch(String searchAddress) {
        // Ids whose description parsed in this run. The final onMain removes every listed device
        // whose id is not in this set.
        Set<String> answered = new HashSet<>();
        // LOCATION values already handled, so repeated answers from one server fetch its
        // description only once.
        Set<String> locations = new HashSet<>();
        try (DatagramSocket socket = new DatagramSocket()) {
            // Splits at the last colon, so "host:1900" gives host "host" and port 1900. With no
            // colon the substring throws, and a bad port makes parseInt throw. Both are
            // RuntimeExceptions, caught below, and the run then ends with an empty answered set.
            int colon = searchAddress.lastIndexOf(':');
            InetSocketAddress target = new InetSocketAddress(searchAddress.substring(0, colon),
                    Integer.parseInt(searchAddress.substring(colon + 1)));
            byte[] request = ("M-SEARCH * HTTP/1.1\r\nHOST: " + searchAddress + "\r\nMAN: \"ssdp:discover\"\r\nMX: "
                    + MX + "\r\nST: " + MEDIA_SERVER + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(request, request.length, target));
            // The deadline is fixed once, so the window is 1500 ms in total however many answers
            // arrive.
            long end = System.currentTimeMillis() + SEARCH_MILLIS;
            // Reused for every answer. A datagram longer than 4096 bytes is cut to fit.
            byte[] buffer = new byte[4096];
            // Each receive waits only for the time left. The loop condition keeps left above 0, so
            // setSoTimeout never gets 0, which would mean waiting forever.
            for (long left = SEARCH_MILLIS; left > 0; left = end - System.currentTimeMillis()) {
                socket.setSoTimeout((int) left);
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(packet);
                } catch (SocketTimeoutException e) {
                    // No answer before the deadline ends the search normally.
                    break;
                }
                String location = header(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8), "LOCATION");
                // Answers with no LOCATION, or with one already seen in this run, are skipped.
                if (location == null || !locations.add(location)) {
                    continue;
                }
                try {
                    // The description fetch runs inside the window, so a slow server shortens the
                    // time left for reading other answers. Once the deadline has passed, the loop
                    // ends.
                    MediaServerDevice device = MediaServerDevice.fromDescription(MediaServerDevice.httpGet(location), location);
                    if (device != null) {
                        answered.add(device.getId());
                        // Posted as soon as it parses, so the server appears before the search
                        // ends.
                        onMain(device, null);
                    }
                } catch (IOException e) {
                    // A failed description only loses that server for this run. It is not in
                    // answered, so it is dropped at the end if it was listed.
                    Log.w(TAG, "description " + location + ": " + e);
                }
            }
        } catch (IOException | RuntimeException e) {
            // Any failure still reaches the final onMain with whatever answered so far.
            Log.w(TAG, "search " + searchAddress + ": " + e);
        }
        // This post follows every per-device post from this thread, and the main looper runs them
        // in order, so the prune sees all of this run's additions.
        onMain(null, answered);
    }

    /** On the main looper: keeps the device that answered, or drops every device not answered. */
    private void onMain(final IBrowsing answeredDevice, final Set<String> answered) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Ids are collected under the lock and told after it, so listeners run without
                // holding this object's lock.
                List<String> changed = new ArrayList<>();
                synchronized (ControlPoint.this) {
                    if (answeredDevice != null) {
                        int index = indexOf(answeredDevice.getId());
                        if (index < 0) {
                            mDevices.add(answeredDevice);
                            // Only a newly added id is told. A server that answers again replaces
                            // its entry in place, keeping its position, and no change is told.
                            changed.add(answeredDevice.getId());
                        } else {
                            mDevices.set(index, answeredDevice);
                        }
                    } else {
                        // Removes through the iterator; removing through the list while walking it
                        // would throw ConcurrentModificationException.
                        for (Iterator<IBrowsing> it = mDevices.iterator(); it.hasNext(); ) {
                            IBrowsing device = it.next();
                            if (!answered.contains(device.getId())) {
                                it.remove();
                                changed.add(device.getId());
                            }
                        }
                    }
                }
                for (String id : changed) {
                    DevicesChangedHandler.getInst().deviceChanged(id);
                }
            }
        });
    }

    /**
     * A linear scan by id. The list holds at most one entry per id because onMain replaces a match
     * instead of adding it.
     */
    private int indexOf(String id) {
        for (int i = 0; i < mDevices.size(); i++) {
            if (mDevices.get(i).getId().equals(id)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the first header whose name matches, ignoring case and surrounding spaces, with its
     * value trimmed. indexOf finds the first colon, so a value such as a URL keeps its own colons.
     * Lines with no colon, or with the colon first, are skipped.
     */
    private static String header(String message, String name) {
        for (String line : message.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
                return line.substring(colon + 1).trim();
            }
        }
        return null;
    }
}
