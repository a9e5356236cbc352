/*
 * Keeps the single agreed-to-terms flag in the private preferences file named statement.
 */
package com.obtazo.nmh.streamingapp.statement;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Whether the user has agreed to the terms, kept in shared preferences.
 */
public class SharedInfoService {
    private static final SharedInfoService s_instance = new SharedInfoService();
    private SharedPreferences mPrefs;

    /**
     * Every call rebinds the shared instance to the application context's preferences, so
     * getIsAgree and setIsAgree need a getInstance call first. The application context keeps no
     * activity alive.
     */
    public static synchronized SharedInfoService getInstance(Context context) {
        s_instance.mPrefs = context.getApplicationContext().getSharedPreferences("statement", Context.MODE_PRIVATE);
        return s_instance;
    }

    public boolean getIsAgree() {
        return mPrefs.getBoolean("IsAgree", false);
    }

    public void setIsAgree(boolean isAgree) {
        mPrefs.edit().putBoolean("IsAgree", isAgree).apply();
    }
}
