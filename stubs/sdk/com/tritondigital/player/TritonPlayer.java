// Stand-in for the Triton Digital SDK's TritonPlayer (not served by any registry): plays the station's mount through the
// player services' livestream-redirect at the app's triton_player_services_host setting (a string resource) with
// ExoPlayer over okhttp, reports its states, and reports the mount's cue points, which its stream carries as ICY metadata
// (cue_type='track';cue_title='...';track_artist_name='...' or cue_type='ad';...; a bare StreamTitle
// 'Artist - Title' is a track).
package com.tritondigital.player;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSource;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.icy.IcyInfo;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;

public class TritonPlayer extends MediaPlayer implements Player.Listener {
    private static final String TAG = "TritonPlayer";
    private static final Pattern ICY_FIELD = Pattern.compile("(\\w+)='(.*?)';");

    public final Context _context;
    public final Bundle _settings;
    public ExoPlayer _player;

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
        int host = _context.getResources().getIdentifier("triton_player_services_host", "string", _context.getPackageName());
        Uri.Builder builder = Uri.parse(_context.getString(host)).buildUpon()
                .appendEncodedPath("api/livestream-redirect")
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
        // okhttp, whose response headers (icy-metaint) read the same whatever their case, on any host
        _player = new ExoPlayer.Builder(_context, new DefaultMediaSourceFactory(new OkHttpDataSource.Factory(new OkHttpClient()))).build();
        _player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                .build(), false);
        _player.addListener(this);
        _player.setMediaItem(MediaItem.fromUri(uri));
        _player.setPlayWhenReady(true);
        _player.prepare();
        setState(STATE_CONNECTING);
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
        return -1;
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        if (playbackState == Player.STATE_READY) {
            setState(STATE_PLAYING);
        } else if (playbackState == Player.STATE_ENDED) {
            stop();
        }
    }

    @Override
    public void onPlayerError(@NonNull PlaybackException error) {
        Log.w(TAG, "error " + error.getErrorCodeName(), error);
        int code = error.errorCode;
        onError(code >= 2000 && code < 3000 ? android.media.MediaPlayer.MEDIA_ERROR_IO
                : code >= 3000 && code < 4000 ? android.media.MediaPlayer.MEDIA_ERROR_MALFORMED
                : android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN);
    }

    @Override
    public void onMetadata(@NonNull Metadata metadata) {
        for (int i = 0; i < metadata.length(); i++) {
            if (!(metadata.get(i) instanceof IcyInfo)) {
                continue;
            }
            Bundle cuePoint = new Bundle();
            Matcher field = ICY_FIELD.matcher(new String(((IcyInfo) metadata.get(i)).rawMetadata, StandardCharsets.UTF_8));
            while (field.find()) {
                if ("cue_time_start".equals(field.group(1))) {
                    cuePoint.putLong(field.group(1), Long.parseLong(field.group(2)));
                } else {
                    cuePoint.putString(field.group(1), field.group(2));
                }
            }
            String title = cuePoint.getString("StreamTitle", "");
            if (!cuePoint.containsKey("cue_type") && title.contains(" - ")) {
                cuePoint.putString("cue_type", "track");
                cuePoint.putString("track_artist_name", title.substring(0, title.indexOf(" - ")));
                cuePoint.putString("cue_title", title.substring(title.indexOf(" - ") + 3));
            }
            cuePoint.remove("StreamTitle");
            if (cuePoint.containsKey("cue_type") && _onCuePointReceivedListener != null) {
                _onCuePointReceivedListener.onCuePointReceived(this, cuePoint);
            }
        }
    }

    private void onError(int errorCode) {
        _lastErrorCode = errorCode;
        releasePlayer();
        setState(STATE_ERROR);
    }

    private void releasePlayer() {
        if (_player != null) {
            _player.removeListener(this);
            _player.release();
            _player = null;
        }
    }
}
