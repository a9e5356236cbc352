/*
 * Checks that the tutorial screen picks its video by the default locale, and that a landscape
 * change puts the player into full screen. The test also checks that back leaves full screen
 * before finishing. The locale is a JVM-wide setting, so it is captured when the test object is
 * built and restored after each test.
 */
package com.obtazo.nmh.streamingapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;

import com.pierfrancescosoffritti.youtubeplayer.player.YouTubePlayerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {
    /**
     * Captured when the test object is built, before any test changes it, so restoreLocale puts
     * back the locale the run started with.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    private static YouTubePlayerView player(TutorialActivity activity) {
        return activity.findViewById(R.id.youtube_player_view);
    }

    @Test
    public void playsTheVideoOfTheDeviceLanguage() {
        // Each pair is a language code and the video id expected for it.
        String[][] videos = {{"en", "2kwxJLuL06E"}, {"de", "rCr3IoIRKTc"},
                {"fr", "VcFZfGefRpQ"}, {"es", "uMkY9P66J8Y"}};
        for (String[] video : videos) {
            Locale.setDefault(new Locale(video[0]));
            // A new activity per language, because the video is chosen as the activity sets up.
            TutorialActivity activity = Robolectric.buildActivity(TutorialActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            // The language is the assertion message, so a failure names the locale that got the
            // wrong video.
            assertEquals(video[0], video[1], player(activity).getVideoId());
        }
    }

    @Test
    public void landscapeEntersFullScreenAndBackLeavesItFirst() {
        ActivityController<TutorialActivity> controller = Robolectric.buildActivity(TutorialActivity.class).setup();
        TutorialActivity activity = controller.get();
        View text = activity.findViewById(R.id.videotext);
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Delivers the landscape configuration to the running activity, which then enters full
        // screen.
        controller.configurationChange(landscape);

        assertTrue(player(activity).isFullScreen());
        assertEquals(View.GONE, text.getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        // Full screen also sets the fullscreen system UI flag on the decor view; the mask picks
        // out that one bit.
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);

        // The first back only leaves full screen: the activity stays open, the text shows again
        // and the orientation returns to portrait.
        activity.onBackPressed();
        assertFalse(player(activity).isFullScreen());
        assertFalse(activity.isFinishing());
        assertEquals(View.VISIBLE, text.getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

        // Skip is what finishes the activity.
        activity.findViewById(R.id.btnSkip).performClick();
        assertTrue(activity.isFinishing());
    }
}
