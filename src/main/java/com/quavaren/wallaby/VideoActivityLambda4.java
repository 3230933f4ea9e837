/*
 * Seeks VideoActivity's YouTube player back to a saved position in ms, then refreshes the seek
 * bar.
 */
package com.quavaren.wallaby;

import java.util.Locale;

/**
 * VideoActivity.onReady: the YouTube video seeks back to where it was (ms) when the activity restarts.
 */
public final class VideoActivityLambda4 implements Runnable {
    public final int position;
    public final int classId;
    public final VideoActivity activity;

    public VideoActivityLambda4(int position, int classId, VideoActivity activity) {
        this.position = position;
        this.classId = classId;
        this.activity = activity;
    }

    @Override
    public final void run() {
        VideoActivity video = activity;
        // Skipped for 0, a negative position or a released view. Example: 83500 ms is sent as
        // player.seekTo(83.500, true); Locale.US keeps the decimal point.
        if (video.binding != null && position > 0) {
            video.binding.videoYTPlayer.evaluateJavaScript(
                    String.format(Locale.US, "player.seekTo(%.3f, true);", position / 1000.0), null);
            video.setProgress();
        }
    }
}
