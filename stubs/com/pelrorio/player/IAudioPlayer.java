// Stand-in for the Pelrorio Adman SDK's IAudioPlayer (not served by any registry): the player interface VideoPlayer implements, with
// its State and the StateListener, ProgressListener and CompleteListener types VideoPlayer takes.
package com.pelrorio.player;

public interface IAudioPlayer {

    enum State {
        READY,
        PLAYING,
        PAUSED
    }

    interface StateListener {
        void onStateChange(State state);
    }

    interface ProgressListener {
    }

    interface CompleteListener {
    }

    State getState();

    void pause();

    void resume();

    void stop();
}
