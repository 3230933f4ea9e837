package com.quavaren.video;

import android.media.MediaPlayer;

class SimpleVideoPlayerClosure2 implements MediaPlayer.OnErrorListener {
	private final SimpleVideoPlayer _player;
	
	public SimpleVideoPlayerClosure2(SimpleVideoPlayer player) {
		_player = player;
	}

	@Override
	public final boolean onError(MediaPlayer mp, int what, int extra) {			
		_player.mPlaybackState = SimpleVideoPlayer.PlaybackState.STOPPED;

		for (VideoPlayer.PlayerCallback playerCallback : _player.mVideoPlayerCallbacks) {
			playerCallback.onError();
		}

		MediaPlayer.OnErrorListener onErrorListener = _player._onErrorListener;
		if (onErrorListener != null) {
			onErrorListener.onError(mp, what, extra);
		}
		
		return true;
	}
}
