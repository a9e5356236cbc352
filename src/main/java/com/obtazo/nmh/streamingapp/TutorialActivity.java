/*
 * Shows a tutorial YouTube video chosen by the device language, with a skip button that closes the
 * screen. In onCreate the player view is initialized, and once the player reports ready it loads
 * the video id picked from the default locale. Full screen follows orientation: landscape enters
 * it and portrait leaves it. The full-screen listener locks orientation, hides the caption view
 * and zeroes the player's padding and parent margins, saving them in fields for the exit callback
 * to restore. Back press leaves full screen first and only closes the activity when not full
 * screen.
 */
package com.obtazo.nmh.streamingapp;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.obtazo.nmh.streamingapp.common.FullScreenManager;
import com.pierfrancescosoffritti.youtubeplayer.player.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.youtubeplayer.player.YouTubePlayer;
import com.pierfrancescosoffritti.youtubeplayer.player.YouTubePlayerFullScreenListener;
import com.pierfrancescosoffritti.youtubeplayer.player.YouTubePlayerInitListener;
import com.pierfrancescosoffritti.youtubeplayer.player.YouTubePlayerView;

import java.util.Locale;

public class TutorialActivity extends AppCompatActivity {
    private YouTubePlayerView playerView;
    /**
     * Built when the activity object is constructed; its enter and exit calls are paired with the
     * player's full-screen callbacks below.
     */
    private FullScreenManager fullScreenManager = new FullScreenManager(this);
    private Button btnSkip;
    /**
     * Both hold values saved when entering full screen and restored on exit; they stay 0 until the
     * first entry.
     */
    private int videoMargin = 0, videoPadding = 0;
    private View videoText;
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before content is set, so this comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
        setContentView(R.layout.activity_tutorial);

        btnSkip = (Button) findViewById(R.id.btnSkip);
        videoText = findViewById(R.id.videotext);

        playerView = (YouTubePlayerView) findViewById(R.id.youtube_player_view);
        playerView.initialize(new YouTubePlayerInitListener() {
            @Override
            public void onInitSuccess(final YouTubePlayer initializedYouTubePlayer) {
                initializedYouTubePlayer.addListener(new AbstractYouTubePlayerListener() {
                    @Override
                    public void onReady() {
                        // Pick the tutorial video matching the device language
                        String url = "2kwxJLuL06E";
                        // The language match ignores case, so "de" and "DE" both choose the second
                        // id; any language other than de, fr or es keeps the first id.
                        Locale locale = Locale.getDefault();
                        if(locale.getLanguage().equalsIgnoreCase("de")) {
                            url = "rCr3IoIRKTc";
                        } else if(locale.getLanguage().equalsIgnoreCase("fr")) {
                            url = "VcFZfGefRpQ";
                        }
                        else if(locale.getLanguage().equalsIgnoreCase("es")) {
                            url = "uMkY9P66J8Y";
                        }
                        // Starts playback at second 0.
                        initializedYouTubePlayer.loadVideo(url, 0);
                    }
                });
            }
        }, true);

        playerView.addFullScreenListener(new YouTubePlayerFullScreenListener() {
            @Override
            public void onYouTubePlayerEnterFullScreen() {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                videoText.setVisibility(View.GONE);
                // Only the left padding is saved; on exit it is put back on both the left and
                // right sides, with top and bottom set to 0.
                videoPadding = playerView.getPaddingLeft();
                playerView.setPadding(0, 0, 0, 0);
                // The cast assumes the parent's layout params are MarginLayoutParams; only
                // leftMargin is kept, so a left margin of 16 becomes 16 on all four sides after
                // exit.
                ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) ((ViewGroup) playerView.getParent()).getLayoutParams();
                videoMargin = margin.leftMargin;
                margin.setMargins(0, 0, 0, 0);
                ((ViewGroup) playerView.getParent()).setLayoutParams(margin);
                fullScreenManager.enterFullScreen();
            }

            @Override
            public void onYouTubePlayerExitFullScreen() {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                videoText.setVisibility(View.VISIBLE);
                playerView.setPadding(videoPadding, 0, videoPadding, 0);
                ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) ((ViewGroup) playerView.getParent()).getLayoutParams();
                margin.setMargins(videoMargin, videoMargin, videoMargin, videoMargin);
                ((ViewGroup) playerView.getParent()).setLayoutParams(margin);
                fullScreenManager.exitFullScreen();
            }
        });

        btnSkip.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                onBackPressed();
            }
        });

        // The full-screen listener is already registered at this point, so a start in landscape
        // uses the same layout handling as a later rotation.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            playerView.enterFullScreen();
        }
        // Registering the view as a lifecycle observer lets it follow the activity's lifecycle
        // events.
        getLifecycle().addObserver(playerView);
    }

    @Override
    public void onBackPressed() {
        // While in full screen, back only leaves full screen and the activity stays open.
        if(playerView.isFullScreen())
            playerView.exitFullScreen();
        else {
            super.onBackPressed();
            // Uses the same fade pair as on entry, so leaving the screen also fades.
            overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Landscape requests full screen even when it is already active, while portrait leaves it
        // only if it is currently active.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            playerView.enterFullScreen();
        }

        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if(playerView.isFullScreen()) {
                playerView.exitFullScreen();
            }
        }

        super.onConfigurationChanged(newConfig);
    }
}
