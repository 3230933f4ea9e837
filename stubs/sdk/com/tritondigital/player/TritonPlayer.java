// Stand-in for the Triton Digital SDK's TritonPlayer (not served by any registry): plays the station's mount through Triton's public
// livestream-redirect endpoint with android.media.MediaPlayer and reports its states; it delivers no cue points.
package com.tritondigital.player;

import android.content.Context;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.io.Serializable;
import java.util.Map;

public class TritonPlayer extends MediaPlayer {
    private static final String TAG = "TritonPlayer";

    public final Context _context;
    public final Bundle _settings;
    public android.media.MediaPlayer _player;

    /**
     * @param settings station_broadcaster, station_name, station_mount and optionally targeting_params
     *                 (a Map of query parameters added to the stream URL)
     */
    public TritonPlayer(Context context, Bundle settings) {
        _context = context;
        _settings = settings;
    }

    /** Starts playing unless connecting, playing or released; the flag is not used here. */
    public void play(boolean unused) {
        if (_state == STATE_CONNECTING || _state == STATE_PLAYING || _state == STATE_RELEASED) {
            return;
        }
        Uri.Builder builder = Uri.parse("https://playerservices.streamtheworld.com/api/livestream-redirect").buildUpon()
                .appendPath(_settings.getString("station_mount") + "_SC");
        Serializable targeting = _settings.getSerializable("targeting_params");
        if (targeting instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) targeting).entrySet()) {
                builder.appendQueryParameter(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
            }
        }
        Uri uri = builder.build();
        Log.d(TAG, "play " + uri);

        _lastErrorCode = 0;
        _player = new android.media.MediaPlayer();
        _player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
        _player.setOnPreparedListener(mp -> {
            mp.start();
            setState(STATE_PLAYING);
        });
        _player.setOnErrorListener((mp, what, extra) -> {
            Log.w(TAG, "error what = " + what + ", extra = " + extra);
            onError(extra != 0 ? extra : what);
            return true;
        });
        _player.setOnCompletionListener(mp -> stop());
        try {
            _player.setDataSource(_context, uri);
            _player.prepareAsync();
            setState(STATE_CONNECTING);
        } catch (IOException e) {
            Log.w(TAG, "play failed", e);
            onError(android.media.MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    public void stop() {
        releasePlayer();
        if (_state != STATE_RELEASED) {
            setState(STATE_STOPPED);
        }
    }

    public void release() {
        releasePlayer();
        setState(STATE_RELEASED);
    }

    @Override
    public int getDuration() {
        return _player != null && _state == STATE_PLAYING ? _player.getDuration() : -1;
    }

    private void onError(int errorCode) {
        _lastErrorCode = errorCode;
        releasePlayer();
        setState(STATE_ERROR);
    }

    private void releasePlayer() {
        if (_player != null) {
            _player.release();
            _player = null;
        }
    }
}
