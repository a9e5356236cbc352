/*
 * Adapts a platform BroadcastReceiver to a one-method listener: every broadcast it receives,
 * whatever its intent, becomes one receivedBroadcast call. Which broadcasts arrive depends on the
 * filter it is registered with.
 */
package com.obtazo.nmh.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Passes the store's broadcast that the user's purchases changed
 * ("com.android.vending.billing.PURCHASES_UPDATED") on to its listener.
 */
public class IabBroadcastReceiver extends BroadcastReceiver {
    public interface IabBroadcastListener {
        void receivedBroadcast();
    }

    private final IabBroadcastListener mListener;

    public IabBroadcastReceiver(IabBroadcastListener listener) {
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A receiver built with a null listener ignores broadcasts instead of failing.
        if (mListener != null) {
            mListener.receivedBroadcast();
        }
    }
}
