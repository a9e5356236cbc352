/*
 * Switches an activity's window between immersive full screen and normal display by setting the
 * decor view's system UI flags.
 */
package com.obtazo.nmh.streamingapp.common;

import android.app.Activity;
import android.view.View;

/**
 * Hides the system bars of an activity's window for full screen, and shows them again.
 */
public class FullScreenManager {
    private final Activity activity;

    public FullScreenManager(Activity activity) {
        this.activity = activity;
    }

    public void enterFullScreen() {
        // The sticky immersive flag lets a swipe show the bars briefly before they hide again; the
        // layout flags keep content laid out as if the bars were absent.
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    public void exitFullScreen() {
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }
}
