// Stand-in for the Pelrorio Adman SDK's IAudioPlayer (not served by any registry): the player interface VideoPlayer implements, with
// its State and the StateListener, ProgressListener and CompleteListener types VideoPlayer takes.
package com.pelrorio.player;

public interface IAudioPlayer {

    enum State {
        READY,
        PLAYING,
        PAUSED,
        STOPPED,
        ERROR
    }

    interface StateListener {
        void onStateChange(State state);
    }

    interface ProgressListener {
        /** Playback position and duration in milliseconds, about once a second while playing. */
        void onProgressChange(long position, long duration);
    }

    interface CompleteListener {
        /** The media played to its end. */
        void onComplete();
    }

    State getState();

    void pause();

    void resume();

    void stop();
}
