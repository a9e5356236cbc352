package com.obtazo.nmh.streamingapp.youtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.StubAdNetwork;
import com.obtazo.nmh.streamingapp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class YouTubeRewardedUpgradeDialogTest {
    private final List<Boolean> dismissed = new ArrayList<>();
    private Dialog dialog;

    @Before
    public void setUp() {
        StubAdNetwork.setFill(true);
    }

    private void open() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        YouTubeRewardedUpgradeDialog.showDefault(activity, dismissed::add);
        dialog = ShadowDialog.getLatestDialog();
    }

    private void tap(int id) {
        dialog.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void oneRewardedVideoClosesTheDialogWithReward() {
        open();
        assertTrue(dialog.isShowing());
        assertEquals("Join VIP now", ((TextView) dialog.findViewById(R.id.txtTitle)).getText().toString());
        assertEquals("Join VIP to play YouTube videos without limits.", ((TextView) dialog.findViewById(R.id.txtContent)).getText().toString());

        dialog.findViewById(R.id.btnWatchVideo).performClick();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.progressBar).getVisibility());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList(true), dismissed);
    }

    @Test
    public void closingWithoutAVideoReportsNoReward() {
        StubAdNetwork.setFill(false);
        open();
        tap(R.id.btnWatchVideo);
        assertTrue(dialog.isShowing());
        assertEquals(View.GONE, dialog.findViewById(R.id.progressBar).getVisibility());

        tap(R.id.btnUpgrade);
        assertEquals(Arrays.asList(false), dismissed);
    }

    @Test
    public void noActivityShowsNothing() {
        YouTubeRewardedUpgradeDialog.showDefault(null, dismissed::add);
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(dismissed.isEmpty());
    }
}
