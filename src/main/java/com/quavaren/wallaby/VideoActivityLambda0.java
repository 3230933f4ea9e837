package com.quavaren.wallaby;

import android.webkit.ValueCallback;

import java.util.Locale;

/**
 * VideoActivity.onStopTrackingTouch for a YouTube video: the player's duration (ms) arrives, and the video seeks
 * to where the seek bar (per mille) was let go.
 */
public final class VideoActivityLambda0 implements ValueCallback<Integer> {
    public final VideoActivity activity;
    public final int progress;

    public VideoActivityLambda0(VideoActivity activity, int progress) {
        this.activity = activity;
        this.progress = progress;
    }

    @Override
    public final void onReceiveValue(Integer duration) {
        VideoActivity video = activity;
        if (video.binding != null && duration != null && duration > 0) {
            long position = (long) duration * progress / 1000L;
            video.binding.videoYTPlayer.evaluateJavaScript(
                    String.format(Locale.US, "player.seekTo(%.3f, true);", position / 1000.0), null);
            video.updateTimes((int) position, duration);
        }
        video._isDragging = false;
        video.setProgress();
        video.updatePausePlay();
        video.showControls(5000);
        video._handler.sendEmptyMessage(2);
    }
}
