/* Stand-in for Firebase Analytics: logs and records the current screen (no analytics server here). */
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class FirebaseAnalytics {
    private static final FirebaseAnalytics instance = new FirebaseAnalytics();
    private String currentScreen;

    public static FirebaseAnalytics getInstance(Context context) {
        return instance;
    }

    public synchronized void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        currentScreen = screenName;
        Log.i("FirebaseAnalytics", "screen " + screenName);
    }

    public synchronized String getCurrentScreen() {
        return currentScreen;
    }
}
