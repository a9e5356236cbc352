package com.obtazo.nmh.streamingapp;

import android.app.Application;
import android.content.SharedPreferences;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.obtazo.nmh.streamingapp.Storage.LocalStorageManager;

public class MainApplication extends Application {
    private static MainApplication s_instance;

    public static MainApplication getInstance() {
        return s_instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        s_instance = this;
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        LocalStorageManager.getInst().initWithContext(this);
    }

    public SharedPreferences getSettings() {
        return getSharedPreferences("settings", MODE_PRIVATE);
    }
}
