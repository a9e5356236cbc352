/* Stand-in for the old android-youtube-player API (com.pierfrancescosoffritti.youtubeplayer, not served):
   the player's view. initialize hands a YouTubePlayer to its listener on the main looper, then the
   player's listeners get onReady; the view shows the id of the video loaded. Full screen is real state:
   entering or exiting changes it, fills the parent, and calls the full-screen listeners. */
package com.pierfrancescosoffritti.youtubeplayer.player;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.lifecycle.LifecycleObserver;

import java.util.LinkedHashSet;
import java.util.Set;

public class YouTubePlayerView extends FrameLayout implements LifecycleObserver {
    private final TextView videoLabel;
    private final Set<YouTubePlayerFullScreenListener> fullScreenListeners = new LinkedHashSet<>();
    private YouTubePlayer player;
    private boolean fullScreen;
    private int normalHeight;

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        videoLabel = new TextView(context);
        videoLabel.setTextColor(Color.WHITE);
        videoLabel.setGravity(Gravity.CENTER);
        videoLabel.setMinHeight((int) (180 * getResources().getDisplayMetrics().density));
        addView(videoLabel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /** handleNetworkEvents: the real view reloads when the network comes back; there is none here. */
    public void initialize(final YouTubePlayerInitListener initListener, boolean handleNetworkEvents) {
        final YouTubePlayer youTubePlayer = new YouTubePlayer(this);
        player = youTubePlayer;
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            initListener.onInitSuccess(youTubePlayer);
            handler.post(youTubePlayer::ready);
        });
    }

    void showVideo(String videoId) {
        videoLabel.setText("YouTube video " + videoId);
    }

    /** The id of the video loaded, or null. */
    public String getVideoId() {
        return player == null ? null : player.getVideoId();
    }

    public boolean addFullScreenListener(YouTubePlayerFullScreenListener listener) {
        return fullScreenListeners.add(listener);
    }

    public boolean isFullScreen() {
        return fullScreen;
    }

    public void enterFullScreen() {
        if (fullScreen) return;
        fullScreen = true;
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params != null) {
            normalHeight = params.height;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            setLayoutParams(params);
        }
        for (YouTubePlayerFullScreenListener listener : fullScreenListeners) {
            listener.onYouTubePlayerEnterFullScreen();
        }
    }

    public void exitFullScreen() {
        if (!fullScreen) return;
        fullScreen = false;
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params != null) {
            params.height = normalHeight;
            setLayoutParams(params);
        }
        for (YouTubePlayerFullScreenListener listener : fullScreenListeners) {
            listener.onYouTubePlayerExitFullScreen();
        }
    }
}
