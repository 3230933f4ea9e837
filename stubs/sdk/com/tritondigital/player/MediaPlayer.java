// Stand-in for the Triton Digital SDK's MediaPlayer (not served by any registry): base of TritonPlayer holding its state, last error and listeners.
package com.tritondigital.player;

import android.os.Bundle;

public abstract class MediaPlayer {
    // States as MediaService reads them: 201 connecting, 202 error, 203 playing, 204 released, 205 stopped.
    static final int STATE_CONNECTING = 201;
    static final int STATE_ERROR = 202;
    static final int STATE_PLAYING = 203;
    static final int STATE_RELEASED = 204;
    static final int STATE_STOPPED = 205;

    public interface OnStateChangedListener {
        void onStateChanged(MediaPlayer mediaPlayer, int state);
    }

    public interface OnCuePointReceivedListener {
        void onCuePointReceived(MediaPlayer mediaPlayer, Bundle cuePoint);
    }

    public int _state = STATE_STOPPED;
    public int _lastErrorCode;
    public OnStateChangedListener _onStateChangedListener;
    public OnCuePointReceivedListener _onCuePointReceivedListener;

    public void setOnStateChangedListener(OnStateChangedListener listener) {
        _onStateChangedListener = listener;
    }

    public void setOnCuePointReceivedListener(OnCuePointReceivedListener listener) {
        _onCuePointReceivedListener = listener;
    }

    public int getState() {
        return _state;
    }

    /** The android.media.MediaPlayer error code of the last error, 0 when there was none. */
    public int getLastErrorCode() {
        return _lastErrorCode;
    }

    /** Duration in milliseconds, -1 when unknown (live streams). */
    public abstract int getDuration();

    final void setState(int state) {
        if (_state != state) {
            _state = state;
            if (_onStateChangedListener != null) {
                _onStateChangedListener.onStateChanged(this, state);
            }
        }
    }

    public static String debugErrorToStr(int errorCode) {
        switch (errorCode) {
            case 0:
                return "no error";
            case android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN:
                return "unknown error";
            case android.media.MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                return "media server died";
            case android.media.MediaPlayer.MEDIA_ERROR_IO:
                return "network or file error";
            case android.media.MediaPlayer.MEDIA_ERROR_MALFORMED:
                return "malformed stream";
            case android.media.MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                return "unsupported stream";
            case android.media.MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                return "timed out";
            default:
                return "error " + errorCode;
        }
    }
}
