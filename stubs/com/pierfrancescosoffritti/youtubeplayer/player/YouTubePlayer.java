/* Stand-in for the old android-youtube-player API (com.pierfrancescosoffritti.youtubeplayer, not served):
   the player handed out by YouTubePlayerView. It plays nothing (no network here): loadVideo records the
   video id and shows the id in its view. */
package com.pierfrancescosoffritti.youtubeplayer.player;

import java.util.ArrayList;
import java.util.List;

public class YouTubePlayer {
    private final YouTubePlayerView view;
    private final List<AbstractYouTubePlayerListener> listeners = new ArrayList<>();
    private String videoId;

    YouTubePlayer(YouTubePlayerView view) {
        this.view = view;
    }

    public boolean addListener(AbstractYouTubePlayerListener listener) {
        return !listeners.contains(listener) && listeners.add(listener);
    }

    public void loadVideo(String videoId, float startSeconds) {
        // startSeconds is ignored here; the library's player starts the video from that second.
        this.videoId = videoId;
        view.showVideo(videoId);
    }

    String getVideoId() {
        return videoId;
    }

    void ready() {
        for (AbstractYouTubePlayerListener listener : new ArrayList<>(listeners)) {
            listener.onReady();
        }
    }
}
