/*
 * Plays one VAST video media file through ExoPlayer and reports its lifecycle as IAudioPlayer
 * states. The constructor picks the landscape or portrait media from the current screen
 * orientation and prepares the player. The player listener turns the first ready event, the end of
 * playback and errors into state changes. Every change goes through changeState, which drops
 * repeats, lets onChangeState start a once-a-second progress timer on PLAYING, and then notifies
 * the state listener. pause, resume and stop drive the player from those states, and stop releases
 * both the player and the timer.
 */
package com.pelrorio.player;

import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.pelrorio.vast.model.VASTMedia;

import java.util.Timer;
import java.util.TimerTask;

public class VideoPlayer implements IAudioPlayer {
    public final Context context;
    public IAudioPlayer.StateListener stateListener;
    public final CompleteListener completeListener;
    public final ProgressListener progressListener;
    public VASTMedia portrait;
    public VASTMedia landscape;
    /**
     * The progress task now scheduled, or null when no progress is being reported; each start
     * replaces it.
     */
    public TimerTask tTask;
    /**
     * Null until the player first reports ready; the listener depends on that null so that it acts
     * only on the first ready event.
     */
    public IAudioPlayer.State state;
    public String tag_name;
    public ExoPlayer player;
    public Timer timer;
    /**
     * Tied to the main looper, so timer ticks read the player on the main thread rather than on
     * the timer thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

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
        DefaultLoadControl loadControl = new DefaultLoadControl();
        trackSelector.setParameters(trackSelector.buildUponParameters());
        player = new ExoPlayer.Builder(context).setTrackSelector(trackSelector).setLoadControl(loadControl).build();
        // playerListener is already set here although it is declared below the constructor,
        // because instance field initializers run before the constructor body.
        player.addListener(playerListener);

        // The landscape media in landscape orientation, otherwise the portrait one; b: play as soon as ready
        boolean isLandscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // Landscape media is chosen only in landscape orientation. Otherwise portrait media is
        // used, falling back to landscape when portrait is null, so in portrait orientation with
        // only landscape media the landscape one still plays.
        VASTMedia chosen = isLandscape && landscape != null ? landscape : (media != null ? media : landscape);
        // With no usable URL the state becomes ERROR, and the listener assigned above hears it
        // during construction; the player stays built but has no media.
        if (chosen == null || chosen.url == null) {
            Log.e("Adman.VideoPlayer", "no media to play");
            changeState(IAudioPlayer.State.ERROR);
            return;
        }
        player.setMediaItem(MediaItem.fromUri(Uri.parse(chosen.url)));
        // With b false, the first ready event yields READY and playback waits for resume.
        player.setPlayWhenReady(b);
        player.prepare();
    }

    public final Player.Listener playerListener = new Player.Listener() {
        @Override
        public void onPlaybackStateChanged(int playbackState) {
            // Later ready events, such as after rebuffering, are ignored because state is no
            // longer null.
            if (playbackState == Player.STATE_READY && state == null) {
                changeState(player.getPlayWhenReady() ? IAudioPlayer.State.PLAYING : IAudioPlayer.State.READY);
            } else if (playbackState == Player.STATE_ENDED) {
                cancelProgressUpdater();
                changeState(IAudioPlayer.State.STOPPED);
                if (completeListener != null) {
                    completeListener.onComplete();
                }
            }
        }

        @Override
        public void onPlayerError(PlaybackException error) {
            Log.e("Adman.VideoPlayer", "onPlayerError: " + error.getMessage(), error);
            cancelProgressUpdater();
            changeState(IAudioPlayer.State.ERROR);
        }
    };

    public final void changeState(IAudioPlayer.State newState) {
        Log.d("Adman.VideoPlayer", "changeState: " + newState);
        // Repeated states are dropped, so listeners never hear the same state twice in a row.
        // onChangeState runs before the field is updated, so inside it this.state still holds the
        // old value.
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

    /**
     * Entering PLAYING starts the progress timer; startPlayProgressUpdater cancels any existing
     * task first, so only one task ticks.
     */
    public void onChangeState(IAudioPlayer.State oldState, IAudioPlayer.State newState) {
        Log.d("Adman.VideoPlayer", "state: " + newState);
        if (newState == IAudioPlayer.State.PLAYING) {
            startPlayProgressUpdater();
        }
    }

    @Override
    public final void pause() {
        Log.d("Adman.VideoPlayer", "pause");
        // Progress reporting stops whatever the state is, but the player itself is paused only
        // from PLAYING.
        if (this.tTask != null) {
            this.tTask.cancel();
            this.tTask = null;
        }

        if (state == IAudioPlayer.State.PLAYING) {
            player.setPlayWhenReady(false);
            changeState(IAudioPlayer.State.PAUSED);
        }
    }

    @Override
    public final void resume() {
        Log.d("Adman.VideoPlayer", "resume");
        Log.d("Adman.VideoPlayer", "play, state: " + state);
        // Allowing READY covers a player prepared without play-when-ready. The state is set first,
        // so the progress timer starts before playback does.
        if (state == IAudioPlayer.State.PAUSED || state == IAudioPlayer.State.READY) {
            changeState(IAudioPlayer.State.PLAYING);
            player.setPlayWhenReady(true);
        }
    }

    public final void startPlayProgressUpdater() {
        Log.d("Adman.VideoPlayer", "startPlayProgressUpdater");
        cancelProgressUpdater();
        if (timer == null) {
            // A daemon timer, so it does not keep the process alive. It is created lazily because
            // stop cancels and nulls it, and a cancelled Timer cannot schedule again.
            timer = new Timer("Adman.VideoPlayer", true);
        }
        tTask = new TimerTask() {
            @Override
            public void run() {
                // The player is read on its own (main) thread
                handler.post(() -> {
                    // The state is checked again here because the posted block runs later on the
                    // main thread, after a pause or stop may already have happened; player is null
                    // once stop has released it.
                    if (state == IAudioPlayer.State.PLAYING && player != null && progressListener != null) {
                        progressListener.onProgressChange(player.getCurrentPosition(), player.getDuration());
                    }
                });
            }
        };
        // The first tick runs at once, then one every 1000 ms, each reporting the position and
        // duration in milliseconds.
        timer.schedule(tTask, 0, 1000);
    }

    public final void cancelProgressUpdater() {
        if (this.tTask != null) {
            this.tTask.cancel();
            this.tTask = null;
        }
    }

    @Override
    public final void stop() {
        Log.d("Adman.VideoPlayer", "stop");
        if (this.tTask != null) {
            this.tTask.cancel();
            this.tTask = null;
        }

        // player.stop and the STOPPED state happen only from PLAYING or PAUSED; from READY, ERROR
        // or null the player is released without a STOPPED notification.
        if (this.state == State.PLAYING || this.state == State.PAUSED) {
            player.stop();
            changeState(State.STOPPED);
        }
        if (player != null) {
            player.release();
            player = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
