package com.obtazo.nmh.streamingapp.statement;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Whether the user has agreed to the terms, kept in shared preferences.
 */
public class SharedInfoService {
    private static SharedInfoService s_instance;
    private final SharedPreferences mPrefs;

    private SharedInfoService(Context context) {
        mPrefs = context.getApplicationContext().getSharedPreferences("statement", Context.MODE_PRIVATE);
    }

    public static synchronized SharedInfoService getInstance(Context context) {
        if (s_instance == null) {
            s_instance = new SharedInfoService(context);
        }
        return s_instance;
    }

    public boolean getIsAgree() {
        return mPrefs.getBoolean("IsAgree", false);
    }

    public void setIsAgree(boolean isAgree) {
        mPrefs.edit().putBoolean("IsAgree", isAgree).apply();
    }
}
