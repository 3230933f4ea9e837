package com.quavaren.wallaby;

import android.webkit.ValueCallback;

/**
 * VideoActivity's callbacks of the YouTube player's times:
 * 0 pauseVideo and 1 doPauseResume receive the position (ms), keep it and pause;
 * 2 setProgress receives {duration, position} (ms) and shows them on the seek bar and the times.
 */
public final class VideoActivityLambda1 implements ValueCallback<Object> {
    public final VideoActivity activity;
    public final int classId;

    public VideoActivityLambda1(VideoActivity activity, int classId) {
        this.activity = activity;
        this.classId = classId;
    }

    @Override
    public final void onReceiveValue(Object value) {
        VideoActivity video = activity;
        if (video.binding == null) {
            return;
        }
        switch (classId) {
            case 0:
            case 1:
                if (value instanceof Integer) {
                    video._lastPosition = (Integer) value;
                }
                video.binding.videoYTPlayer.evaluateJavaScript("player.pauseVideo();", null);
                video.updatePausePlay();
                break;
            default:
                if (value instanceof Integer[]) {
                    Integer[] times = (Integer[]) value;
                    int duration = times[0] != null ? times[0] : 0;
                    int position = times[1] != null ? times[1] : 0;
                    if (duration > 0) {
                        video.binding.videoSeekBar.setProgress((int) (1000L * position / duration));
                    }
                    video.updateTimes(position, duration);
                }
                break;
        }
    }
}
