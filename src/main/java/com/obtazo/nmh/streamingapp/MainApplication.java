/*
 * Sets up process-wide state when the app starts: the image loader, local storage and a repeating
 * search for media servers on the main thread. The search tick re-posts itself, so the first
 * search runs right after onCreate and then one runs every 30 seconds.
 */
package com.obtazo.nmh.streamingapp;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.obtazo.nmh.streamingapp.Storage.LocalStorageManager;
import com.obtazo.nmh.streamingapp.common.RenderSettings;
import com.obtazo.nmh.upnplib.ControlPoint;

public class MainApplication extends Application {
    /** How often the media servers are searched for again. */
    private static final long SEARCH_PERIOD_MS = 30000;
    /**
     * Set in onCreate, so getInstance returns null before the application object has been created.
     */
    private static MainApplication s_instance;
    private final Handler mSearchTimer = new Handler(Looper.getMainLooper());
    private final Runnable mSearchTick = new Runnable() {
        @Override
        public void run() {
            searchMediaServers();
            // Re-posting after each search is what keeps the 30-second loop going.
            mSearchTimer.postDelayed(this, SEARCH_PERIOD_MS);
        }
    };

    public static MainApplication getInstance() {
        return s_instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        s_instance = this;
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        LocalStorageManager.getInst().initWithContext(this);
        mSearchTimer.post(mSearchTick);
    }

    /** Searches the network for media servers now; DevicesChangedHandler tells of those that come or go. */
    public void searchMediaServers() {
        ControlPoint.getInstance().search(RenderSettings.getInstance().getSsdpSearchAddress());
    }

    public SharedPreferences getSettings() {
        return getSharedPreferences("settings", MODE_PRIVATE);
    }
}
