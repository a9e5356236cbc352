/* Stand-in for the old android-youtube-player API (com.pierfrancescosoffritti.youtubeplayer, not served):
   called back by YouTubePlayerView.initialize with the player. */
package com.pierfrancescosoffritti.youtubeplayer.player;

public interface YouTubePlayerInitListener {
    void onInitSuccess(YouTubePlayer youTubePlayer);
}
