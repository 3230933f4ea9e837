package com.quavaren.wallaby;

/**
 * The Runnables of VideoActivity and of the screens that share this class:
 * 0 VideoActivity.onReady starts the YouTube video; 9 SleepTimerDialogFragment's time remaining is updated.
 * (RssFeedFragment.kt's former cases 7 and 8 are Kotlin lambdas there now.)
 */
public final class VideoActivityLambda3 implements Runnable {
    public final int classId;
    public final Object target;

    public VideoActivityLambda3(int classId, Object target) {
        this.classId = classId;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (classId) {
            case 0: {
                VideoActivity video = (VideoActivity) target;
                if (video.binding != null) {
                    video._wasPlaying = true;
                    video.binding.videoYTPlayer.evaluateJavaScript("player.playVideo();", null);
                    video.showControls();
                }
                break;
            }
            case 9:
                ((SleepTimerDialogFragment) target).updateTimeRemaining();
                break;
            default:
                android.util.Log.e("VideoActivityLambda3", "Unknown runnable " + classId);
        }
    }
}
