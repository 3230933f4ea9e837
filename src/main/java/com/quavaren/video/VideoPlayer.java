package com.quavaren.video;

import android.net.Uri;

/**
 * A video player view: plays one video and reports its progress to its callbacks.
 */
public interface VideoPlayer {

    interface PlayerCallback {
        /** The video is ready and starts playing. */
        void onPrepared();

        /** The video played to its end. */
        void onCompleted();

        /** The video could not be loaded or played. */
        void onError();
    }

    void setVideoUri(Uri uri);

    void play();

    void pause();

    void stop();

    void release();

    boolean isPlaying();

    int getCurrentPosition();

    int getDuration();

    void seekTo(int positionMs);

    void addPlayerCallback(PlayerCallback callback);

    void removePlayerCallback(PlayerCallback callback);
}
