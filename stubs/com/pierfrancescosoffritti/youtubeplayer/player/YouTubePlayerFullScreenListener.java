/* Stand-in for the old android-youtube-player API (com.pierfrancescosoffritti.youtubeplayer, not served):
   told when YouTubePlayerView enters or exits full screen. */
package com.pierfrancescosoffritti.youtubeplayer.player;

public interface YouTubePlayerFullScreenListener {
    void onYouTubePlayerEnterFullScreen();

    void onYouTubePlayerExitFullScreen();
}
