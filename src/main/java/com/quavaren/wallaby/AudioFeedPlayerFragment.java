/*
 * Shows an audio feed player for one selected item out of a list of feed items, with play/stop,
 * seeking, speed, skip, favorite, share, autoplay and download controls, in either a compact or a
 * full screen layout. The selected index and item list live in a ViewModel, and selectItem is the
 * central step: it refreshes every view, broadcasts what is now playing and optionally starts
 * playback. Playback goes through an AudioManager whose callbacks keep the play button, buffering
 * spinner and one-second position updater in step with the player. Pre-roll ads, a registration
 * play limit and a bound DownloadService can each step in before playback starts or while the item
 * is shown.
 */
package com.quavaren.wallaby;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.toolbox.NetworkImageView;
import com.google.android.material.slider.Slider;
import com.quavaren.registration.RegistrationClient;
import com.quavaren.view.ColorableImageButton;
import com.quavaren.view.ProgressRingController;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.data.PelrorioSettings;
import com.quavaren.wallaby.data.PlayLimitPrompt;
import com.quavaren.wallaby.feature.AppSettingsCommon;
import com.quavaren.wallaby.feature.AudioRssFeed;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.XmlTagSettings;
import com.quavaren.wallaby.util.AudioManager;
import com.quavaren.wallaby.util.PelrorioUtil;
import com.quavaren.wallaby.util.NowPlayingBroadcast;
import com.talvetix.util.Formats;
import com.talvetix.view.AlertDialogFragment;
import com.radio.station.WAVA.FM.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;

public class AudioFeedPlayerFragment extends Fragment implements
		SeekBar.OnSeekBarChangeListener,
		Slider.OnChangeListener,
		DownloadService.DownloadServiceListener,
		ProgressRingController.OnClickListener,
		PelrorioUtil.PelrorioListener
{
	/**
	 * Argument and saved-state keys; makeArguments and onSaveInstanceState write them, and
	 * onCreate and onActivityCreated read them back.
	 */
	private static final String ARG_FULL_SCREEN = "com.quavaren.wallaby.FullScreen";
	private static final String ARG_PLAY_ON_CREATE = "com.quavaren.wallaby.PlayOnCreate";

	public AudioRssFeed _feature;
	public VolleyProvider _volleyProvider;
	public EventTrackerInterface _eventTracker;
	public boolean _isFullScreen;

	public FavoriteManager _favoriteManager;
	public DownloadManager _downloadManager;
	public SharedPreferences _sharedPreferences;
	public boolean _autoplay;

	public View _progress;
	public ColorableImageButton _playButton;
	public SeekBar _seekBar;
	public Slider _sliderV5;
	public TextView _title;
	public TextView _time;
	public ColorableImageButton _favoriteButton;
	public ColorableImageButton _shareButton;
	public Button _autoplayButton;
	public Button _downloadButton;
	public ColorableImageButton _downloadButtonV5;
	public View _downloadProgressContainer;
	public ProgressRingController _downloadProgressController;
	public View _playerTop, _playerBottom;
	public TextView _speedButton;
	/**
	 * Either 1 or 2 once the speed button is tapped; it is loaded from and saved to the shared
	 * preferences and applied after every playPodcast call.
	 */
	public float _playbackSpeed;
	public ColorableImageButton _rewindButton, _forwardButton;

	// Full screen only
	public TextView _featureTitle;
	public TextView _subtitle;
	public TextView _date;
	public SimpleDateFormat _dateFormat;
	public TextView _author;
	public NetworkImageView _image;
	public ImageView _overlay;
	public ColorableImageButton _previousButton;
	public ColorableImageButton _nextButton;
	public TextView _remainingTime;

	/**
	 * Survives configuration changes, so onCreate only reloads items from the arguments when the
	 * list is still null.
	 */
	public static class FeedItemsViewModel extends ViewModel {
		public int selectedIndex;
		public ArrayList<FeedItem> items;
	}

	public FeedItemsViewModel _feedItemsViewModel;
	public AudioFeedScrollerFragment _scrollerFragment;
	public FeedItem _item;
	/**
	 * True once playback of the current item has been started or found running; onPlayClick uses
	 * it to choose between resuming and starting a new playPodcast, and the seek listeners ignore
	 * drags while it is false.
	 */
	public boolean _isMediaInitialized = false;
	/**
	 * Position to seek to when the player next reports STATE_PLAYING; onPlayClick copies it from
	 * _lastPosition so a restarted item resumes where the timer last saw it.
	 */
	public long _restartPosition = 0;
	/**
	 * Last position read by updateTime; selectItem resets it to 0 for each new item.
	 */
	public long _lastPosition = 0;

	public DownloadService _downloadService;
	public DownloadManager.Download _download;
	/**
	 * Starts as an empty set and is replaced by the service's set of active file names once the
	 * DownloadService connects.
	 */
	public Set<String> _activeDownloads = Collections.emptySet();

	public ShareProvider _shareProvider;
	public AudioManager audioManager;
	public ColorableImageButton _autoplayButtonV5;


	public RegistrationClient registrationClient;

	/**
	 * Set after a play-limit prompt to the prompt's isPlayAllowed; while true the next selectItem
	 * with playback skips checkAndIncrementPlay, and a play that needs no prompt sets it back to
	 * false.
	 */
	public boolean checkedPlayLimit;


	public static Bundle makeArguments(
		AudioRssFeed feature,
		ArrayList<FeedItem> items,
		int selectedIndex,
		boolean isFullScreen,
		boolean playOnCreate
	) {
		// Builds the arguments read in onCreate and onActivityCreated; selectItem also uses it for
		// the full screen now-playing broadcast.
		Bundle args = new Bundle(5);
		args.putParcelable("com.quavaren.wallaby.Feature", feature);
		args.putParcelableArrayList("com.quavaren.wallaby.Items", items);
		args.putInt("com.quavaren.wallaby.SelectedIndex", selectedIndex);
		args.putBoolean(ARG_FULL_SCREEN, isFullScreen);
		args.putBoolean(ARG_PLAY_ON_CREATE, playOnCreate);
		return args;
	}

	@Override
	public void onAttach(@NonNull Context context) {
		// The host activity must provide sharing, image loading, event tracking and the
		// registration client; a missing interface turns into a ClassCastException that names all
		// four.
		super.onAttach(context);

		try {
			_shareProvider = (ShareProvider) context;
			_volleyProvider = (VolleyProvider) context;
			_eventTracker = (EventTrackerInterface) context;
			FeatureSupportInterface featureSupportInterface = (FeatureSupportInterface) context;
			registrationClient = featureSupportInterface.getRegistrationClient();
		} catch (ClassCastException e) {
			throw new ClassCastException(context + " must implement ShareProvider, VolleyProvider, EventTrackerInterface, and FeatureSupportInterface");
		}

		// AudioManager callbacks compare the player's stream URL with the current item's media
		// link, so UI changes apply only when the player is on this item.
		audioManager = new AudioManager(context, this, true) {
			@Override
			public void onConnected() {
				Log.d("AudioFeedPlayerFragment", "onConnected");
				// Called when the player connects; syncs the play button and timer with playback
				// that may already be running for this item.
				if (_item == null) {
					return;
				}
				String mediaId = audioManager.getStreamUrl();
				if (_item.getMediaLink().equals(mediaId)) {
					if (audioManager.isPlaying()) {
						_isMediaInitialized = true;
						PlaybackStateCompat state = audioManager.playbackState;
						boolean isBuffering = false;
						// A null playback state counts as STATE_NONE and so as not buffering; the
						// transitional states listed show the spinner instead of starting the
						// timer.
						switch (state != null ? state.getState() : PlaybackStateCompat.STATE_NONE) {
							case PlaybackStateCompat.STATE_BUFFERING:
							case PlaybackStateCompat.STATE_CONNECTING:
							case PlaybackStateCompat.STATE_FAST_FORWARDING:
							case PlaybackStateCompat.STATE_REWINDING:
							case PlaybackStateCompat.STATE_SKIPPING_TO_NEXT:
							case PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS:
							case PlaybackStateCompat.STATE_SKIPPING_TO_QUEUE_ITEM:
								isBuffering = true;
								break;
						}
						showPlaying(isBuffering);
					} else {
						// When the item is paused rather than stopped, the media still counts as
						// initialized so the next play click resumes, and the timer is drawn once
						// to show the paused position.
						_isMediaInitialized = audioManager.isPaused();
						showStopped();
						if (_isMediaInitialized) {
							updateTime();
						}
					}
				}
			}

			@Override
			public void onMediaIdChanged() {
				// When the player moves to another media id, for example through autoplay, the
				// matching item in the list is selected without starting playback again; an
				// unknown id just shows the stopped state.
				String mediaId = audioManager.getStreamUrl();
				Log.d("AudioFeedPlayerFragment", "onMediaIdChanged: " + mediaId);
				if (mediaId != null && _feedItemsViewModel != null && _feedItemsViewModel.items != null) {
					for (int i = 0; i < _feedItemsViewModel.items.size(); i++) {
						if (mediaId.equals(_feedItemsViewModel.items.get(i).getMediaLink())) {
							selectItem(i, false);
							return;
						}
					}
				}
				showStopped();
			}

			@Override
			public void onPlaybackStateChanged(int playbackState) {
				Log.d("AudioFeedPlayerFragment", "onPlaybackStateChanged: " + playbackState);
				// Any state reported for media other than the current item resets the fragment to
				// not-initialized and stopped.
				if (_item != null && _item.getMediaLink().equals(audioManager.getStreamUrl())) {
					switch (playbackState) {
						case PlaybackStateCompat.STATE_NONE:
						case PlaybackStateCompat.STATE_STOPPED:
						case PlaybackStateCompat.STATE_PAUSED:
						case PlaybackStateCompat.STATE_ERROR:
							showStopped();
							break;
						case PlaybackStateCompat.STATE_FAST_FORWARDING:
						case PlaybackStateCompat.STATE_REWINDING:
						case PlaybackStateCompat.STATE_BUFFERING:
							_isMediaInitialized = true;
							showPlaying(true);
							break;
						case PlaybackStateCompat.STATE_PLAYING:
							_isMediaInitialized = true;
							// A pending restart position is applied only once real playback
							// starts, then cleared so later state changes do not seek again.
							if (_restartPosition > 0) {
								audioManager.seekTo(_restartPosition);
								_restartPosition = 0;
							}
							showPlaying(false);
							break;
					}
				} else {
					_isMediaInitialized = false;
					showStopped();
				}
			}
		};
	}



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get information about the feature and item list.
		_feedItemsViewModel = new ViewModelProvider(this).get(FeedItemsViewModel.class);
		Bundle startArgs;
		// A saved bundle counts only if it holds the feature key, which onSaveInstanceState always
		// writes; the item list and index are not saved there and come from the ViewModel or, if
		// that is empty, from the arguments.
		if (savedInstanceState != null && savedInstanceState.containsKey("com.quavaren.wallaby.Feature")) {
			startArgs = savedInstanceState;
			Bundle args = getArguments();
			if (_feedItemsViewModel.items == null && args != null) {
				_feedItemsViewModel.items = args.getParcelableArrayList("com.quavaren.wallaby.Items");
				_feedItemsViewModel.selectedIndex = args.getInt("com.quavaren.wallaby.SelectedIndex");
			}
		} else {
			startArgs = getArguments();
			if (startArgs != null) {
				_feedItemsViewModel.items = startArgs.getParcelableArrayList("com.quavaren.wallaby.Items");
				_feedItemsViewModel.selectedIndex = startArgs.getInt("com.quavaren.wallaby.SelectedIndex");
			}
		}
		// Without an activity context none of the feature, managers or preferences are set up, and
		// later lifecycle methods dereference _feature.
		Context context = getActivity();
		if (startArgs != null && context != null) {
			_feature = startArgs.getParcelable("com.quavaren.wallaby.Feature");
			_isFullScreen = startArgs.getBoolean(ARG_FULL_SCREEN);
			_favoriteManager = FavoriteManager.getInstance(context, _feature._id, false);
			_downloadManager = DownloadManager.getInstance(context);

			SharedPreferences prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
			_sharedPreferences = prefs;
			_autoplay = prefs.getBoolean("com.quavaren.wallaby.AUDIO_AUTO_PLAY", false);
			_playbackSpeed = prefs.getFloat("com.quavaren.wallaby.PODCAST_SPEED", 1.0f);

			// A pre-roll helper is created only when the feature carries pre-roll settings;
			// doPreRoll and onPlayClick treat a null pelrorioUtil as having no ads.
			pelrorioSettings = _feature._pelrorioSettings;
			if (pelrorioSettings != null && getContext() != null) {
				pelrorioUtil = new PelrorioUtil(getContext(), true, this);
				pelrorioUtil.setSettings(pelrorioSettings);
			}
		}

		// Pushes the current list and selection to the scroller fragment when it is already
		// attached.
		if (_scrollerFragment != null) {
			_scrollerFragment.onItemsChanged(_feedItemsViewModel.items);
			_scrollerFragment.onSelectedItemChanged(_feedItemsViewModel.selectedIndex);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout picked here decides which views exist; many of the lookups below return null
		// in one layout or the other, which is why most later uses check for null.
		View view = inflater.inflate(_isFullScreen ? R.layout.audio_rss_feed_full_player_v5 : R.layout.audio_rss_feed_player_v5, container, false);

		//noinspection ClickableViewAccessibility
		view.setOnTouchListener((v, event) -> true);

		_progress = view.findViewById(R.id.audioFeedPlayerProgress);
		_playButton = view.findViewById(R.id.audioFeedPlayerPlayButton);
		_seekBar = view.findViewById(R.id.audioFeedPlayerSeekBar);
		_sliderV5 = view.findViewById(R.id.audioFeedPlayerSliderV5);
		_title = view.findViewById(R.id.audioFeedPlayerTitle);
		_time = view.findViewById(R.id.audioFeedPlayerTime);
		_favoriteButton = view.findViewById(R.id.audioFeedPlayerFavoriteButton);
		_shareButton = view.findViewById(R.id.audioFeedPlayerShareButton);
		_autoplayButton = view.findViewById(R.id.audioFeedPlayerAutoplayButton);
		_autoplayButtonV5 = view.findViewById(R.id.audioFeedPlayerAutoplayButtonV5);
		_downloadButton = view.findViewById(R.id.audioFeedPlayerDownloadButton);
		_downloadButtonV5 = view.findViewById(R.id.audioFeedPlayerDownloadButtonV5);
		_downloadProgressContainer = view.findViewById(R.id.audioFeedPlayerDownloadProgressContainer);
		_playerTop = view.findViewById(R.id.audioFeedPlayerDividerTop);
		_playerBottom = view.findViewById(R.id.audioFeedPlayerDividerBottom);
		_speedButton = view.findViewById(R.id.audioFeedPlayerSpeedButton);
		_rewindButton = view.findViewById(R.id.audioFeedPlayerRewindButton);
		_forwardButton = view.findViewById(R.id.audioFeedPlayerForwardButton);

		_featureTitle = view.findViewById(R.id.audioFeedPlayerFeatureTitle);
		_subtitle = view.findViewById(R.id.audioFeedPlayerSubtitle);
		_date = view.findViewById(R.id.audioFeedPlayerDate);
		_author = view.findViewById(R.id.audioFeedPlayerAuthor);
		_image = view.findViewById(R.id.audioFeedPlayerImage);
		_overlay = view.findViewById(R.id.audioFeedPlayerOverlay);
		_previousButton = view.findViewById(R.id.audioFeedPlayerPrevButton);
		_nextButton = view.findViewById(R.id.audioFeedPlayerNextButton);
		_remainingTime = view.findViewById(R.id.audioFeedPlayerTimeRemaining);

		FeatureColors colors = _feature._colors;
		int foreground = colors._foreground;
		int background = colors._background;
		view.setBackgroundColor(background);
		_title.setTextColor(foreground);
		_time.setTextColor(foreground);

		_playButton.setColors(colors);

		if (_feature._hasFavorite) {
			_favoriteButton.setColors(colors);
		} else {
			_favoriteButton.setVisibility(View.INVISIBLE);
		}
		if (_feature._hasShare) {
			_shareButton.setColors(colors);
		} else {
			_shareButton.setVisibility(View.INVISIBLE);
		}

		if (_seekBar != null) {
			_seekBar.setOnSeekBarChangeListener(this);
			// The seek bar runs from 0 to 1000, so progress is per mille of the duration;
			// updateTime and onProgressChanged use the same scale.
			_seekBar.setMax(1000);
			_seekBar.getThumb().setColorFilter(foreground, PorterDuff.Mode.MULTIPLY);
			_seekBar.getProgressDrawable().setColorFilter(foreground, PorterDuff.Mode.MULTIPLY);
		}

		if (_sliderV5 != null) {
			_sliderV5.addOnChangeListener(this);
			_sliderV5.setValueTo(1000);
			// Slider values are per mille of the duration
			_sliderV5.setLabelFormatter(value -> Formats.formatTime((long) value * audioManager.getDuration() / 1000L));

			ColorStateList activeColor = ColorStateList.valueOf(foreground);
			// Alpha 61 out of 255 gives the halo and inactive track a faint tint of the foreground
			// color.
			ColorStateList inactiveColor = ColorStateList.valueOf(ColorUtils.setAlphaComponent(foreground, 61));
			_sliderV5.setThumbTintList(activeColor);
			_sliderV5.setHaloTintList(inactiveColor);
			_sliderV5.setTrackActiveTintList(activeColor);
			_sliderV5.setTrackInactiveTintList(inactiveColor);
		}

		if (_speedButton != null) {
			_speedButton.setTextColor(colors._buttonBackground);
			// Any stored speed above 1 shows the 2x label, otherwise the 1x label.
			_speedButton.setText(_playbackSpeed > 1 ? R.string.feature_feed_speed_2x : R.string.feature_feed_speed_1x);
		}

		if (_rewindButton != null) {
			// Only 30 and 60 have their own icons; any other skip value, including 15, shows the
			// 15 icon, while the click handlers below still use the real value.
			switch (_feature._rewindSkip) {
				case 30 -> _rewindButton.setImageResource(R.drawable.ic_rewind_30);
				case 60 -> _rewindButton.setImageResource(R.drawable.ic_rewind_60);
				default -> _rewindButton.setImageResource(R.drawable.ic_rewind_15);
			}
			_rewindButton.setColors(colors);
		}

		if (_forwardButton != null) {
			switch (_feature._forwardSkip) {
				case 30 -> _forwardButton.setImageResource(R.drawable.ic_forward_30);
				case 60 -> _forwardButton.setImageResource(R.drawable.ic_forward_60);
				default -> _forwardButton.setImageResource(R.drawable.ic_forward_15);
			}
			_forwardButton.setColors(colors);
		}

		ColorStateList buttonText = colors._buttonText;
		if (_autoplayButton != null) {
			_autoplayButton.setTextColor(buttonText);
			_autoplayButton.setBackground(colors.getButtonBackgroundDrawable());
		}
		if (_autoplayButtonV5 != null) {
			_autoplayButtonV5.setColors(colors);
		}
		// Applies the stored autoplay flag to the new buttons and to the AudioManager.
		setAutoplay(_autoplay);
		if (_downloadButton != null) {
			if (_feature._hasDownload) {
				_downloadButton.setTextColor(buttonText);
				_downloadButton.setBackground(colors.getButtonBackgroundDrawable());
			} else {
				((ViewGroup) _autoplayButton.getParent()).getChildAt(1).setVisibility(View.GONE);
			}
		}
		if (_downloadButtonV5 != null) {
			if (_feature._hasDownload) {
				_downloadButtonV5.setColors(colors);
			} else {
				// Full screen keeps the space with INVISIBLE so the surrounding controls keep
				// their places; the compact layout collapses it with GONE.
				_downloadButtonV5.setVisibility(_isFullScreen ? View.INVISIBLE : View.GONE);
			}
		}

		// The progress ring runs from 0 to 100 percent and reports taps to onClick, which offers
		// to cancel the download.
		_downloadProgressController = new ProgressRingController(_downloadProgressContainer, R.id.audioFeedPlayerDownloadProgress, R.id.audioFeedPlayerDownloadProgressLabel);
		_downloadProgressController._progressBar.setMax(100);
		_downloadProgressController._label.setTextColor(foreground);
		_downloadProgressController.setProgressColors(buttonText.getDefaultColor(), colors._buttonDisabled);
		_downloadProgressController._onClickListener = this;

		if (!_isFullScreen) {
			// One line long
			Integer color = colors._buttonNormal;
			if (color == null) {
				color = Color.BLACK;
			}
			if (_playerTop != null) {
				_playerTop.setBackgroundColor(color);
			}
			if (_playerBottom != null) {
				_playerBottom.setBackgroundColor(color);
			}
		} else {
			// Full screen only
			if (_featureTitle != null) {
				_featureTitle.setTextColor(foreground);
				_featureTitle.setText(_feature._name);
			}
			// In full screen the title, subtitle, date and author views show only when their XML
			// tag settings exist and are marked as in content; the date format comes from the date
			// tag's output format.
			if (_feature._titleTag == null || !_feature._titleTag.isInContent) {
				_title.setVisibility(View.GONE);
			}
			if (_subtitle != null) {
				XmlTagSettings subtitleTag = _feature._subtitleTag;
				if (subtitleTag == null || !subtitleTag.isInContent) {
					_subtitle.setVisibility(View.GONE);
				} else {
					_subtitle.setTextColor(foreground);
				}
			}
			if (_date != null) {
				XmlTagSettings dateTag = _feature._dateTag;
				if (dateTag == null || !dateTag.isInContent) {
					_date.setVisibility(View.GONE);
				} else {
					_dateFormat = new SimpleDateFormat(dateTag.outputFormat, Locale.getDefault());
					_date.setTextColor(foreground);
				}
			}
			if (_author != null) {
				XmlTagSettings authorTag = _feature._authorTag;
				if (authorTag == null || !authorTag.isInContent) {
					_author.setVisibility(View.GONE);
				} else {
					_author.setTextColor(foreground);
				}
			}
			if (_image != null) {
				_image.setScaleType(_feature._isImageScaleFill ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.CENTER_INSIDE);
			}
			if (_overlay != null) {
				_overlay.getDrawable().setColorFilter(background, PorterDuff.Mode.MULTIPLY);
			}
			if (_previousButton != null) {
				_previousButton.setColors(colors);
			}
			if (_nextButton != null) {
				_nextButton.setColors(colors);
			}
			if (_remainingTime != null) {
				_remainingTime.setTextColor(foreground);
			}
		}

		if (_playButton != null) {
			_playButton.setOnClickListener(v -> onPlayClick(true));
		}
		if (_previousButton != null) {
			// Previous and next move the index by one and start playback; selectItem wraps an
			// out-of-range index to 0, and the buttons are disabled at the ends of the list.
			_previousButton.setOnClickListener(v -> selectItem(_feedItemsViewModel.selectedIndex - 1, true));
		}
		if (_nextButton != null) {
			_nextButton.setOnClickListener(v -> selectItem(_feedItemsViewModel.selectedIndex + 1, true));
		}
		if (_autoplayButton != null) {
			_autoplayButton.setOnClickListener(v -> setAutoplay(!_autoplay));
		}
		if (_autoplayButtonV5 != null) {
			_autoplayButtonV5.setOnClickListener(v -> setAutoplay(!_autoplay));
		}
		if (_downloadButton != null) {
			// A download that already exists for the item means the button offers deletion;
			// otherwise it starts a new download.
			_downloadButton.setOnClickListener(v -> {
				if (_download != null) {
					deleteDownload();
				} else {
					doDownload();
				}
			});
		}
		if (_downloadButtonV5 != null) {
			_downloadButtonV5.setOnClickListener(v -> {
				if (_download != null) {
					deleteDownload();
				} else {
					doDownload();
				}
			});
		}
		if (_favoriteButton != null) {
			_favoriteButton.setOnClickListener(v -> {
				if (_item == null) {
					return;
				}
				// Toggles the favorite, then reads the state back from the manager so the button
				// matches what was stored.
				if (_favoriteManager.isFavorite(_item)) {
					_favoriteManager.removeFavorite(_item);
				} else {
					_favoriteManager.addFavorite(_item);
				}
				v.setSelected(_favoriteManager.isFavorite(_item));
			});
		}
		if (_shareButton != null) {
			_shareButton.setOnClickListener(v -> _shareProvider.shareItem(_item));
		}
		if (_speedButton != null) {
			_speedButton.setOnClickListener(v -> {
				// Toggles between normal and double speed, applies it to the current playback and
				// stores it for later sessions.
				_playbackSpeed = _playbackSpeed > 1 ? 1 : 2;
				_speedButton.setText(_playbackSpeed > 1 ? R.string.feature_feed_speed_2x : R.string.feature_feed_speed_1x);
				audioManager.setPlaybackSpeed(_playbackSpeed);
				if (_sharedPreferences != null) {
					_sharedPreferences.edit().putFloat("com.quavaren.wallaby.PODCAST_SPEED", _playbackSpeed).apply();
				}
			});
		}
		if (_rewindButton != null) {
			_rewindButton.setOnClickListener(v -> {
				// Steps back by the rewind skip times 1000, clamped at 0; for example a position
				// of 10000 with a skip of 15 seeks to 0.
				audioManager.seekTo(Math.max(0, audioManager.getPosition() - _feature._rewindSkip * 1000L));
				// While paused the updater is not running, so the timer is refreshed once by hand.
				if (audioManager.isPaused()) {
					updateTime();
				}
			});
		}
		if (_forwardButton != null) {
			_forwardButton.setOnClickListener(v -> {
				// Steps forward by the forward skip times 1000, clamped at the duration so the
				// seek never passes the end.
				audioManager.seekTo(Math.min(audioManager.getDuration(), audioManager.getPosition() + 1000L * _feature._forwardSkip));
				if (audioManager.isPaused()) {
					updateTime();
				}
			});
		}

		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Only the feature and the full screen flag are saved; the list and selection stay in the
		// ViewModel.
		outState.putParcelable("com.quavaren.wallaby.Feature", _feature);
		outState.putBoolean(ARG_FULL_SCREEN, _isFullScreen);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.d("AudioFeedPlayerFragment", "onActivityCreated");
		super.onActivityCreated(savedInstanceState);

		// Playback starts only on a fresh creation, not on restore, and only when the
		// play-on-create argument is true or missing, since it defaults to true.
		int selectedIndex = _feedItemsViewModel.selectedIndex;
		Bundle args = getArguments();
		selectItem(selectedIndex, savedInstanceState == null && (args == null || args.getBoolean(ARG_PLAY_ON_CREATE, true)));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Clears the download manager and drops its context when the fragment goes away, and
		// releases the pre-roll helper if one was made.
		_downloadManager.clean();
		_downloadManager.setContext(null);
		if (pelrorioUtil != null) {
			pelrorioUtil.onDestroy();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Dropping view references lets the views be collected; callbacks that may fire after
		// this, such as showStopped, check for null.
		_progress = null;
		_playButton = null;
		_seekBar = null;
		_sliderV5 = null;
		_title = null;
		_time = null;
		_favoriteButton = null;
		_shareButton = null;
		_autoplayButton = null;
		_autoplayButtonV5 = null;
		_downloadButton = null;
		_downloadButtonV5 = null;
		_downloadProgressContainer = null;
		_playerTop = null;
		_playerBottom = null;
		_speedButton = null;
		_rewindButton = null;
		_forwardButton = null;

		_featureTitle = null;
		_subtitle = null;
		_date = null;
		_author = null;
		_image = null;
		_overlay = null;
		_previousButton = null;
		_nextButton = null;
		_remainingTime = null;
	}

	@Override
	public void onStart() {
		super.onStart();

		Context context = getActivity();
		if (context != null) {
			// The download service is bound only for features with downloads, and the change
			// receiver is registered only when at least one action applies.
			if (_feature._hasDownload) {
				Intent intent = new Intent(context, DownloadService.class);
				context.bindService(intent, _downloadServiceConnection, Context.BIND_AUTO_CREATE);
			}

			IntentFilter filter = new IntentFilter();
			if (_feature._hasFavorite) {
				filter.addAction(FavoriteManager.getIntentActionForId(_feature._id));
			}
			if (_feature._hasDownload) {
				filter.addAction("com.quavaren.wallaby.ACTION_DOWNLOAD_DELETED");
			}
			if (filter.countActions() > 0) {
				LocalBroadcastManager.getInstance(context).registerReceiver(_changeReceiver, filter);
			}
			// The autoplay setting receiver is registered whenever an activity is present, so
			// setting changes made elsewhere reach setAutoplay while the fragment is started.
			AppSettingsCommon.registerSettingChangeReceiverForSetting(context, AppSettingsCommon.SettingType.AUTOPLAY_AUDIO, _settingChangedReceiver);
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		Context context = getActivity();
		if (context != null) {
			// The service is unbound only if it has connected; the fragment also stops listening
			// to it so no download callbacks arrive while stopped.
			if (_downloadService != null) {
				_downloadService.removeListener(this);
				context.unbindService(_downloadServiceConnection);
				_downloadService = null;
			}
			LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
			localBroadcastManager.unregisterReceiver(_changeReceiver);
			localBroadcastManager.unregisterReceiver(_settingChangedReceiver);
		}
	}

	public void deleteDownload() {
		if (_download == null) {
			return;
		}
		// Asks for confirmation with the episode name as title; only the positive button deletes
		// the file and resets the download controls.
		String title = _download.episodeName;
		String message = getString(R.string.audio_download_delete_confirmation);
		AlertDialogFragment dialog = AlertDialogFragment.newInstance(title, message, true);
		dialog.setListener(new AlertDialogFragment.AlertDialogFragmentListener() {
			@Override
			public void onAlertDialogPositiveButton() {
				_downloadManager.deleteDownload(_download.fileName);
				_download = null;
				updatePlayerDownloadProgress(null, false);
			}

			@Override
			public void onAlertDialogNegativeButton() {

			}

			@Override
			public void onAlertDialogNeutralButton(AlertDialogFragment dialog) {
				dialog.dismiss();
			}
		});
		dialog.show(getChildFragmentManager(), "alert");
	}

	public void doDownload() {
		DialogFragment dialog;
		// Checks run in order: network, then storage, then creation of the download; the first
		// failure picks the error dialog.
		if (!_downloadManager.isNetworkConnected()) {
			dialog = AlertDialogFragment.newInstance(0, R.string.audio_download_no_network, false);
		} else if (!_downloadManager.isStorageAvailable()) {
			dialog = AlertDialogFragment.newInstance(0, R.string.audio_download_storage_unavailable, false);
		} else if ((_download = _downloadManager.newDownload(_feature, _item, _eventTracker)) == null) {
			dialog = AlertDialogFragment.newInstance(0, R.string.audio_could_not_start_download, false);
		} else {
			dialog = null;
		}
		if (dialog != null) {
			dialog.show(getChildFragmentManager(), "alert");
		}
	}

	@Override
	public void onClick(ProgressRingController controller) {
		// Captures the download in a local so the dialog cancels the one shown when the ring was
		// tapped, even if _download changes before the answer.
		DownloadManager.Download download = _download;
		if (download != null) {
			String title = download.episodeName;
			String message = getString(R.string.audio_download_cancel_confirmation);
			AlertDialogFragment dialog = AlertDialogFragment.newInstance(title, message, true);
			dialog.setListener(new AlertDialogFragment.AlertDialogFragmentListener() {
				@Override
				public void onAlertDialogPositiveButton() {
					_downloadManager.cancelDownload(download.fileName);
					_download = null;
					updatePlayerDownloadProgress(null, false);
				}

				@Override
				public void onAlertDialogNegativeButton() {

				}

				@Override
				public void onAlertDialogNeutralButton(AlertDialogFragment dialog) {
					dialog.dismiss();
				}
			});
			dialog.show(getChildFragmentManager(), "alert");
		}
	}

	/**
	 * A selected play button means playing, so the tap stops playback; otherwise an uninitialized
	 * item starts from _lastPosition, after a pre-roll when asked for and available, and an
	 * initialized one resumes.
	 */
	public void onPlayClick(boolean withPreRoll) {
		Log.d("AudioFeedPlayerFragment", "onPlayClick 1");
		if (_item == null) {
			return;
		}
		Log.d("AudioFeedPlayerFragment", "onPlayClick 2");
		if (_playButton.isSelected()) {
			audioManager.stop();
		} else {
			if (!_isMediaInitialized) {
				Log.d("AudioFeedPlayerFragment", "onPlayClick 3");
				// Pre-roll comes back here through doPreRoll or onPelrorioComplete with
				// withPreRoll false, so the ad is not requested a second time.
				if (withPreRoll && pelrorioUtil != null) {
					doPreRoll();
				} else {
					_isMediaInitialized = true;
					_restartPosition = _lastPosition;
					audioManager.playPodcast(_feature, _item, _feedItemsViewModel.items);
					audioManager.setPlaybackSpeed(_playbackSpeed);
					Log.d("AudioFeedPlayerFragment", "onPlayClick 4");
				}
			} else {
				Log.d("AudioFeedPlayerFragment", "onPlayClick 5");
				// Note: Start play again
				audioManager.play();
			}
		}
	}

	public void selectItem(int position, boolean startPlaying) {
		// An empty list does nothing; an index at or past the end or below 0 wraps to 0, for
		// example index 5 in a list of 5 selects item 0.
		int count = _feedItemsViewModel.items.size();
		if (count == 0) {
			return;
		}

		if (position >= count || position < 0) {
			position = 0;
		}

		if (_scrollerFragment != null) {
			_scrollerFragment.onSelectedItemChanged(position);
		}

		_feedItemsViewModel.selectedIndex = position;
		_item = _feedItemsViewModel.items.get(position);

		// A download counts as in progress only if its file name is among the service's active
		// downloads; otherwise it is treated as finished.
		_download = _downloadManager.getDownload(_item);
		boolean isDownloading = _download != null && _activeDownloads.contains(_download.fileName);
		Log.d("AudioFeedPlayerFragment", "playing: " + ((_download == null || isDownloading) ? _item.getMediaLink() : _download.filePath));

		String text;
		// HTML titles are shown as styled text, while the broadcast below gets the plain text
		// version.
		if (_feature._titleTag != null && _feature._titleTag.isHtml) {
			text = Html.fromHtml(_item._title).toString();
			_title.setText(Html.fromHtml(_item._title));
		} else {
			text = _item._title;
			_title.setText(_item._title);
		}
		// Time, seek bar, slider and _lastPosition are all reset so the new item does not show or
		// resume at the previous item's position.
		_time.setText(R.string.video_default_time);
		if (_seekBar != null) {
			_seekBar.setProgress(0);
		}
		if (_sliderV5 != null) {
			_sliderV5.setValue(0);
		}
		_lastPosition = 0;
		_favoriteButton.setSelected(_favoriteManager.isFavorite(_item));

		updatePlayerDownloadProgress(_download, isDownloading);

		if (_isFullScreen) {
			// Full screen only
			if (_subtitle != null) {
				if (_feature._subtitleTag != null && _feature._subtitleTag.isHtml) {
					_subtitle.setText(Html.fromHtml(_item._subtitle));
				} else {
					_subtitle.setText(_item._subtitle);
				}
			}
			if (_date != null && _dateFormat != null) {
				_date.setText(_item.getDateString(_dateFormat));
			}
			if (_author != null) {
				if (_feature._authorTag != null && _feature._authorTag.isHtml) {
					_author.setText(Html.fromHtml(_item._author));
				} else {
					_author.setText(_item._author);
				}
			}
			if (_remainingTime != null) {
				_remainingTime.setText(R.string.video_default_time);
			}
			if (_image != null) {
				_image.setImageUrl(_item._imageLink, _volleyProvider.getImageLoader());
			}
			if (_previousButton != null) {
				_previousButton.setEnabled(position > 0);
			}
			if (_nextButton != null) {
				_nextButton.setEnabled(position < _feedItemsViewModel.items.size() - 1);
			}

			// The full screen broadcast carries this fragment's own arguments with play-on-create
			// true; the compact one carries separate keys for AudioRssFeedFragment, with the
			// scroller flag false.
			Bundle args = makeArguments(_feature, _feedItemsViewModel.items, position, true, true);
			NowPlayingBroadcast.sendNowPlayingBroadcast(getActivity(), _feature, AudioFeedPlayerFragment.class.getName(), args, text, text, null);
		} else {
			Bundle args = new Bundle(3);
			args.putParcelable("com.quavaren.wallaby.FEATURE", _feature);
			args.putBoolean("com.quavaren.wallaby.IS_IN_SCROLLER", false);
			args.putInt("com.quavaren.wallaby.SELECTED_INDEX", position);

			NowPlayingBroadcast.sendNowPlayingBroadcast(getActivity(), _feature, AudioRssFeedFragment.class.getName(), args, text, text, null);
		}

		if (startPlaying) {
			PlayLimitPrompt playLimitPrompt;

			// Skips the registration check when a previous prompt already allowed play or when
			// there is no registration client.
			if (checkedPlayLimit || registrationClient == null) {
				playLimitPrompt = null;
			} else {
				playLimitPrompt = registrationClient.checkAndIncrementPlay(true);
			}

			if (playLimitPrompt == null) {
				checkedPlayLimit = false;

				// With pre-roll available the item is first marked stopped and uninitialized, so
				// the play click that follows the ad starts it from the beginning.
				if (pelrorioUtil != null) {
					_isMediaInitialized = false;
					showStopped();
					doPreRoll();

				} else {
					_isMediaInitialized = true;
					audioManager.playPodcast(_feature, _item, _feedItemsViewModel.items);
					audioManager.setPlaybackSpeed(_playbackSpeed);
				}

			} else {
				// A prompt was returned: playback waits for the dialog, and every button or cancel
				// sets checkedPlayLimit to whether play is allowed.
				checkedPlayLimit = playLimitPrompt.isPlayAllowed;

				final int selectedPosition = position;
				AlertDialogFragment dialog = AlertDialogFragment.newInstance(playLimitPrompt.message, playLimitPrompt.signUpButton, playLimitPrompt.skipButton);
				dialog.setListener(new AlertDialogFragment.AlertDialogFragmentListener() {
					@Override
					public void onAlertDialogPositiveButton() {
						// The positive button hands control to the activity's play prompt handler
						// with the registration feature, without playing.
						checkedPlayLimit = playLimitPrompt.isPlayAllowed;

						QuavarenMediaInterface parentActivity = (QuavarenMediaInterface) getActivity();
						if (parentActivity != null) {
							parentActivity.onPlayPrompt(AudioFeedPlayerFragment.this, registrationClient.feature);
						}
					}

					@Override
					public void onAlertDialogNegativeButton() {
						checkedPlayLimit = playLimitPrompt.isPlayAllowed;
						// The negative button plays the item only when the prompt says play is
						// still allowed.
						if (!playLimitPrompt.isPlayAllowed) return; // "No": the guest has used up the free plays
						_isMediaInitialized = true;
						audioManager.playPodcast(_feature, _item, _feedItemsViewModel.items);
						audioManager.setPlaybackSpeed(_playbackSpeed);
					}

					@Override
					public void onAlertDialogNeutralButton(AlertDialogFragment dialog) {
						checkedPlayLimit = playLimitPrompt.isPlayAllowed;

						dialog.dismiss();
					}
				});
				dialog.setCancelListener(dialog1 -> {
					checkedPlayLimit = playLimitPrompt.isPlayAllowed;

					// Cancelling the dialog moves to the next item, wrapping from the last to 0,
					// without playing, and switches autoplay on.
					int nextPosition = selectedPosition + 1;
					if (nextPosition >= _feedItemsViewModel.items.size()) {
						nextPosition = 0;
					}
					selectItem(nextPosition, false);
					setAutoplay(true);
				});
				dialog.show(getChildFragmentManager(), "alert");
			}

		}
	}

	/**
	 * Always pushes the flag to the buttons and the AudioManager, but writes the preference only
	 * when the value actually changes.
	 */
	public void setAutoplay(boolean autoplay) {
		if (_autoplayButton != null) {
			_autoplayButton.setSelected(autoplay);
		}
		if (_autoplayButtonV5 != null) {
			_autoplayButtonV5.setSelected(autoplay);
		}
		audioManager.setAutoPlay(autoplay);
		if (autoplay != _autoplay) {
			_autoplay = autoplay;
			if (_sharedPreferences != null) {
				_sharedPreferences.edit().putBoolean("com.quavaren.wallaby.AUDIO_AUTO_PLAY", autoplay).apply();
			}
		}
	}

	public void showPlaying(boolean isBuffering) {
		// Buffering shows the spinner and leaves the timer as it is; real playback restarts the
		// one-second updater and hides the spinner.
		_playButton.setSelected(true);
		if (isBuffering) {
			_progress.setVisibility(View.VISIBLE);
		} else {
			_handler.removeCallbacks(_playerUpdater);
			_handler.post(_playerUpdater);
			_progress.setVisibility(View.INVISIBLE);
		}
	}

	public void showStopped() {
		// Stops the position updater first so it cannot run on a stopped item; the view part is
		// skipped once the views have been released.
		_handler.removeCallbacks(_playerUpdater);
		if (_playButton != null) {
			_playButton.setSelected(false);
			_progress.setVisibility(View.INVISIBLE);
		}
	}

	public void updatePlayerDownloadProgress(DownloadManager.Download download, boolean isDownloading) {
		// isDownloading requires a non-null download; the percent is clamped at 0 so a negative
		// value shows as 0.
		if (isDownloading) {
			if (_downloadButton != null) {
				_downloadButton.setEnabled(false);
				_downloadButton.setText("");
			}
			if (_downloadButtonV5 != null) {
				_downloadButtonV5.setVisibility(View.INVISIBLE);
			}

			_downloadProgressContainer.setVisibility(View.VISIBLE);
			_downloadProgressController._progressBar.setProgress(Math.max(0, download.percent));
			_downloadProgressController.updateLabel(Math.max(0, download.percent));

		} else {
			if (_downloadButton != null) {
				_downloadButton.setEnabled(true);
				// When not downloading, the older button shows download or downloaded, and the v5
				// button's selected state marks an existing file.
				_downloadButton.setText(download == null ? R.string.audio_download : R.string.audio_downloaded);
			}
			if (_downloadButtonV5 != null) {
				_downloadButtonV5.setVisibility(View.VISIBLE);
				_downloadButtonV5.setSelected(download != null);
			}

			_downloadProgressContainer.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Handler for updating scrubber timer
	 */
	public final Handler _handler = new Handler(Looper.getMainLooper());

	/**
	 * Runnable for repeating time update calls every 1 second
	 */
	public final Runnable _playerUpdater = new Runnable() {
		@Override
		public void run() {
			// Removing pending posts before reposting keeps only one update chain alive even if
			// run is posted from elsewhere.
			_handler.removeCallbacks(this);
			updateTime();
			_handler.postDelayed(this, 1000);
		}
	};

	public void updateTime() {
		// Nothing is updated when the layout has neither a seek bar nor a slider.
		if (_seekBar == null && _sliderV5 == null) {
			return;
		}

		long currentPosition = audioManager.getPosition();
		long duration = audioManager.getDuration();
		_lastPosition = currentPosition;
		// The bar and time are only updated for a positive duration, which also avoids dividing by
		// zero; for example 90000 of 360000 gives 250 per mille.
		if (duration > 0) {
			long pos = 1000L * currentPosition / duration;
			if (_seekBar != null) {
				_seekBar.setProgress((int) pos);
			}
			if (_sliderV5 != null) {
				_sliderV5.setValue(pos);
			}
			_time.setText(Formats.formatTime(currentPosition));
		}
		if (_remainingTime != null) {
			// The remaining time is clamped at 0, so an unknown duration of 0 shows 0 instead of a
			// negative time.
			long remaining = duration - currentPosition;
			_remainingTime.setText(Formats.formatTime(Math.max(remaining, 0)));
		}
	}

	/*
	 * SeekBar.OnSeekBarChangeListener
	 */

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only user drags seek, and only after the media is initialized; progress 500 with a
		// duration of 200000 seeks to 100000.
		if (fromUser && _isMediaInitialized) {
			audioManager.seekTo(progress * audioManager.getDuration() / 1000L);
			updateTime();
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}

	/*
	 * v5 Slider.OnChangeListener
	 */

	@Override
	public void onValueChange(@NonNull Slider slider, float value, boolean fromUser) {
		// Same per mille mapping as the seek bar; programmatic setValue calls from updateTime pass
		// fromUser false and do not seek.
		if (fromUser && _isMediaInitialized) {
			audioManager.seekTo((long) value * audioManager.getDuration() / 1000L);
			updateTime();
		}
	}

	/**
	 * Listener for changes to the autoplay setting.
	 */
	public final BroadcastReceiver _settingChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Ignores broadcasts that carry no autoplay value.
			Boolean autoPlay = AppSettingsCommon.getBooleanBroadcastValueForSetting(AppSettingsCommon.SettingType.AUTOPLAY_AUDIO, intent);
			if (autoPlay != null) {
				setAutoplay(autoPlay);
			}
		}
	};

	/*
	 * DownloadServiceListener
	 */

	public final ServiceConnection _downloadServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			// The service's active file name set is shared by reference with the AudioManager, so
			// the add and remove calls in the listeners below reach both.
			DownloadService.LocalBinder localBinder = (DownloadService.LocalBinder) iBinder;
			_downloadService = localBinder.getService();
			_activeDownloads = _downloadService.getActiveDownloadFileNames();
			audioManager.activeDownloads = _activeDownloads;
			_downloadService.addListener(AudioFeedPlayerFragment.this);
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			_downloadService = null;
		}
	};

	@Override
	public void onFileDownloadCanceled(String fileName) {
		Log.d("AudioFeedPlayerFragment", "onFileDownloadCanceled: " + fileName);
		// Clears the download controls only when the canceled file is the one for the current
		// item.
		_activeDownloads.remove(fileName);

		if (_download != null && _download.fileName != null && _download.fileName.equals(fileName)) {
			_download = null;
			updatePlayerDownloadProgress(null, false);
		}
	}

	@Override
	public void onFileDownloadComplete(String fileName) {
		Log.d("AudioFeedPlayerFragment", "onFileDownloadComplete: " + fileName);
		_activeDownloads.remove(fileName);

		// A download started from another screen may not be known yet, so it is looked up for the
		// current item before comparing file names.
		if (_download == null) {
			_download = _downloadManager.getDownload(_item);
		}

		if (_download != null && _download.fileName != null && _download.fileName.equals(fileName)) {
			updatePlayerDownloadProgress(_download, false);
		}
	}

	@Override
	public void onFileDownloadStarted(String fileName) {
		Log.d("AudioFeedPlayerFragment", "onFileDownloadStarted: " + fileName);
		_activeDownloads.add(fileName);

		if (_download == null) {
			_download = _downloadManager.getDownload(_item);
		}

		if (_download != null && _download.fileName != null && _download.fileName.equals(fileName)) {
			updatePlayerDownloadProgress(_download, true);
		}
	}

	@Override
	public void onFileProgressUpdate(int percent, String fileName) {
		Log.d("AudioFeedPlayerFragment", "onFileProgressUpdate: " + fileName + " " + percent + "%");

		// Stores the percent on the download so a later updatePlayerDownloadProgress call shows
		// the latest value.
		if (_download != null && _download.fileName != null && _download.fileName.equals(fileName)) {
			_download.percent = percent;
			_downloadProgressController._progressBar.setProgress(percent);
			_downloadProgressController.updateLabel(percent);
		}
	}

	/**
	 * Receive Intents relating to favorites being added/removed and downloading
	 */
	public final BroadcastReceiver _changeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A deleted download resets the controls only if its file name matches the current
			// item's; any other action is treated as a favorite change and re-reads the favorite
			// state.
			if ("com.quavaren.wallaby.ACTION_DOWNLOAD_DELETED".equals(intent.getAction())) {
				if (_download != null && _download.fileName != null && _download.fileName.equals(intent.getStringExtra("com.quavaren.wallaby.DOWNLOAD_FILENAME"))) {
					_download = null;
					updatePlayerDownloadProgress(null, false);
				}
			} else if (_item != null && _favoriteButton != null && _favoriteManager != null) {
				_favoriteButton.setSelected(_favoriteManager.isFavorite(_item));
			}
		}
	};

	public PelrorioSettings pelrorioSettings;
	public PelrorioUtil pelrorioUtil;
	/**
	 * Time of the last pre-roll ad in milliseconds; 0 means no ad has played since this fragment
	 * was created.
	 */
	public long pelrorioLastPlayed;

	@Override
	public void onPelrorioComplete(boolean success) {
		Log.d("AudioFeedPlayerFragment", "onPelrorioComplete success 2 = " + success);
		// Playback starts whether or not the ad succeeded, with pre-roll off so no new ad is
		// requested.
		onPlayClick(false);
	}

	public void doPreRoll() {
		if (pelrorioSettings != null && pelrorioUtil != null) {
			Log.d("AudioFeedPlayerFragment", "doPreRoll");

			// Limit 0 plays an ad every time, -1 only once, otherwise at most once per limit minutes
			if (pelrorioSettings.limit != 0 && (pelrorioSettings.limit != -1 || pelrorioLastPlayed != 0) && (pelrorioSettings.limit <= 0 || System.currentTimeMillis() - pelrorioLastPlayed <= 60000L * pelrorioSettings.limit)) {
				onPlayClick(false);

			} else {
				pelrorioLastPlayed = System.currentTimeMillis();
				pelrorioUtil.playAd();
			}

		} else {
			onPlayClick(false);
		}
	}
}
