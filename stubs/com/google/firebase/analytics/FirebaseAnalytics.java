/* Stand-in for Firebase Analytics: logs the current screen (no analytics server here). */
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class FirebaseAnalytics {
    private static final FirebaseAnalytics instance = new FirebaseAnalytics();

    public static FirebaseAnalytics getInstance(Context context) {
        return instance;
    }

    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        // Sends nothing, and ignores the activity and the class override.
        Log.i("FirebaseAnalytics", "screen " + screenName);
    }
}
