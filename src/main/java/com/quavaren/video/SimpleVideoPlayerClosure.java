package com.quavaren.video;

import android.media.MediaPlayer;

class SimpleVideoPlayerClosure implements MediaPlayer.OnCompletionListener {
	private final SimpleVideoPlayer _player;
	
	public SimpleVideoPlayerClosure(SimpleVideoPlayer player) {
		_player = player;
	}

	@Override
	public final void onCompletion(MediaPlayer mp) {
		mp.reset();
		mp.setDisplay(_player.getHolder());
		_player.mPlaybackState = SimpleVideoPlayer.PlaybackState.STOPPED;

		for (VideoPlayer.PlayerCallback playerCallback : _player.mVideoPlayerCallbacks) {
			playerCallback.onCompleted();
		}

		MediaPlayer.OnCompletionListener onCompletionListener = _player._onCompletionListener;
		if (onCompletionListener != null) {
			onCompletionListener.onCompletion(mp);
		}
	}
}
