/*
 * Click listener that closes the given YouTube upgrade dialog whenever the view it is attached to
 * is clicked.
 */
package com.obtazo.nmh.streamingapp.youtube;

import android.view.View;

class DismissClickListener implements View.OnClickListener {
    final YouTubeRewardedUpgradeDialog dialog;
    DismissClickListener(final YouTubeRewardedUpgradeDialog dlg) {
        dialog = dlg;
    }

    @Override
    public void onClick(final View v) {
        dialog.dismiss();
    }
}
