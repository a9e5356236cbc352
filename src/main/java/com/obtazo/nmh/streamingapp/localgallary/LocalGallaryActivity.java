/*
 * Shows this device's own media through the MediaHomeActivity screens, starting from the local
 * root node. LocalMediaSourceManager is marked as local only while this screen is in the
 * foreground.
 */
package com.obtazo.nmh.streamingapp.localgallary;

import android.os.Bundle;

import com.obtazo.nmh.streamingapp.common.MediaNode;
import com.obtazo.nmh.streamingapp.mediahome.MediaHomeActivity;
import com.obtazo.nmh.upnplib.localImp.LocalBrowsing;
import com.obtazo.nmh.upnplib.localImp.LocalMediaSourceManager;

/**
 * The library of this device: a MediaHomeActivity on the local source.
 */
public class LocalGallaryActivity extends MediaHomeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base onCreate may already have finished the activity; in that case nothing below is
        // set up.
        if (isFinishing()) {
            return;
        }
        // A node that is already set is kept; otherwise browsing starts at the root of
        // LocalBrowsing.DEVICE_ID.
        if (node == null) {
            node = MediaNode.getRootNode(LocalBrowsing.DEVICE_ID);
        }
        getSupportActionBar().setTitle(getSelfNavItemName());
        refreshNavItems();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalMediaSourceManager.getInst().setLocal(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalMediaSourceManager.getInst().setLocal(false);
    }
}
