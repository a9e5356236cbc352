/*
 * Reads a serial number and its expiry time, in epoch milliseconds, from the "serial_number"
 * preferences; nothing here writes them.
 */
package com.obtazo.nmh.billing;

import android.content.SharedPreferences;
import android.text.format.DateFormat;

import com.obtazo.nmh.streamingapp.MainApplication;

/**
 * A serial-number entitlement, stored with its expiry time. None is stored unless one was
 * registered.
 */
public class SerialNumberManager {
    private static final SerialNumberManager s_instance = new SerialNumberManager();

    public static SerialNumberManager getInstance() {
        return s_instance;
    }

    private SharedPreferences prefs() {
        return MainApplication.getInstance().getSharedPreferences("serial_number", 0);
    }

    /** True while a registered serial number has not expired. */
    public boolean isValid() {
        // Both must hold: a non-empty number and an expiry still in the future. A missing expiry
        // reads as 0 and so counts as expired.
        return !prefs().getString("SerialNumber", "").isEmpty()
                && prefs().getLong("ExpirationTime", 0) > System.currentTimeMillis();
    }

    public String expirationDate() {
        // Formats the stored time in the device's time zone; with none stored it gives the date of
        // epoch 0, 1970-01-01, or 1969-12-31 in zones west of UTC.
        return DateFormat.format("yyyy-MM-dd", prefs().getLong("ExpirationTime", 0)).toString();
    }
}
