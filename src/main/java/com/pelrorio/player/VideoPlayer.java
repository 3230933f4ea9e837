package com.pelrorio.player;

import android.content.Context;
import android.util.Log;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.pelrorio.vast.model.VASTMedia;

import java.util.TimerTask;

public class VideoPlayer implements IAudioPlayer {
    public final Context context;
    public IAudioPlayer.StateListener stateListener;
    public final CompleteListener completeListener;
    public final ProgressListener progressListener;
    public VASTMedia portrait;
    public VASTMedia landscape;
    public TimerTask tTask;
    public IAudioPlayer.State state;
    public String tag_name;

    public VideoPlayer(Context context, VASTMedia media, VASTMedia landscape, boolean b, final StateListener sl, ProgressListener pl, CompleteListener cl) {
        this.context = context;
        this.stateListener = sl;
        this.progressListener = pl;
        this.completeListener = cl;

        this.portrait = media;
        this.landscape = landscape;

        this.state = null;

        AdaptiveTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory();
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(context, trackSelectionFactory);
        new DefaultLoadControl();
        trackSelector.buildUponParameters();
        throw null;
    }

    public final void changeState(IAudioPlayer.State newState) {
        Log.d("Adman.VideoPlayer", "changeState: " + newState);
        if (state != newState) {
            onChangeState(this.state, newState);
            this.state = newState;
        } else {
            return;
        }
        final IAudioPlayer.StateListener stateListener = this.stateListener;
        if (stateListener != null) {
            stateListener.onStateChange(newState);
        }
    }

    @Override
    public final State getState() {
        return state;
    }

    public void onChangeState(IAudioPlayer.State oldState, IAudioPlayer.State newState) {
        Log.d("Adman.VideoPlayer", "state: " + newState);
        if (newState == IAudioPlayer.State.PLAYING) {
            startPlayProgressUpdater();
        }
    }

    @Override
    public final void pause() {
        Log.d("Adman.VideoPlayer", "pause");
        if (this.tTask != null) {
            this.tTask.cancel();
            this.tTask = null;
        }

        if (state == IAudioPlayer.State.PLAYING) {
            throw null;
        }
    }

    @Override
    public final void resume() {
        Log.d("Adman.VideoPlayer", "resume");
        Log.d("Adman.VideoPlayer", "play, state: " + state);
        if (state == IAudioPlayer.State.PAUSED || state == IAudioPlayer.State.READY) {
            changeState(IAudioPlayer.State.PLAYING);
            throw null;
        }
    }

    public final void startPlayProgressUpdater() {
        Log.d("Adman.VideoPlayer", "startPlayProgressUpdater");
    }

    @Override
    public final void stop() {
        Log.d("Adman.VideoPlayer", "stop");
        if (this.tTask != null) {
            this.tTask.cancel();
            this.tTask = null;
        }

        if (this.state == State.PLAYING || this.state == State.PAUSED) {
            throw null;
        }
    }
}
