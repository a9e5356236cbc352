/* Stand-in for the old android-youtube-player API (com.pierfrancescosoffritti.youtubeplayer, not served):
   a player listener whose callbacks do nothing unless overridden. */
package com.pierfrancescosoffritti.youtubeplayer.player;

public abstract class AbstractYouTubePlayerListener {
    public void onReady() {
    }
}
