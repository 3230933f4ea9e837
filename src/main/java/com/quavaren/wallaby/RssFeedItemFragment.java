/*
 * Shows one feed item's detail page, with optional video or audio controls. onAttach reads the
 * feature, index and source flag from the arguments and picks the item from the favorites list or
 * the feature's cached list. For audio features it also builds an AudioManager whose callbacks
 * drive the play button, buffering indicator, seek bar and time label. onCreateView, which needs
 * the state onAttach set, builds the text and image views and renders the content in a WebView
 * that intercepts mail, phone, video and audio links. It then adds the next-article link and the
 * media block; the playback flags are shared by the callbacks, the buttons, MediaClickListener and
 * the seek bar.
 */
package com.quavaren.wallaby;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.view.ColorableImageButton;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.RssFeed;
import com.quavaren.wallaby.feature.XmlTagSettings;
import com.quavaren.wallaby.util.AudioManager;
import com.quavaren.wallaby.util.NowPlayingBroadcast;
import com.talvetix.activity.VideoPlayerActivity;
import com.talvetix.util.Formats;
import com.radio.station.WAVA.FM.R;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Serves as the click listener for both next-article views and as the seek bar listener that turns
 * user drags into seeks.
 */
public class RssFeedItemFragment extends Fragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
	/**
	 * Position of the shown item in its list; the item at _index + 1 supplies the next title and
	 * is the page onClick moves to.
	 */
	public int _index;
	public VolleyProvider _volleyProvider;
	public RssFeed _feature;
	public FeedItem _feedItem;
	/**
	 * Stays null when this is the last item or the feature has no title tag, and a null value
	 * hides the next-article views.
	 */
	public CharSequence _nextTitle;
	/**
	 * True once this item's stream has been started or is paused in the manager; the play button
	 * uses it to choose between resuming and starting a new playFile.
	 */
	public boolean _isMediaInitialized = false;
	/**
	 * Compared with the manager's stream URL so that callbacks about another item's stream only
	 * show this page as stopped.
	 */
	public String _linkUri;
	public AudioManager audioManager;
	/**
	 * Position to seek to on the next STATE_PLAYING; it is filled from _lastPosition when playback
	 * is started again and reset to 0 after the seek.
	 */
	public long _restartPosition = 0;
	public long _lastPosition = 0;
	/**
	 * These four views exist only for the audio layout and stay null for other media types.
	 */
	public View _progress;
	public ColorableImageButton _playButton;
	public SeekBar _seekBar;
	public TextView _time;
	/**
	 * Bound to the main looper, so the ticker updates views on the UI thread.
	 */
	public final Handler _handler = new Handler(Looper.getMainLooper());
	public final Runnable _playerUpdater = new Runnable() {
		@Override
		public void run() {
			// Removing before reposting keeps at most one pending tick, so repeated showPlaying
			// calls do not stack several updates per second.
			_handler.removeCallbacks(this);
			updateTime();
			_handler.postDelayed(this, 1000);
		}
	};
	
	/**
	 * Maps the position onto the 0..1000 seek bar and shows the remaining time; e.g. position
	 * 30000 of duration 120000 gives progress 250 and remaining 90000.
	 */
	public void updateTime() {
		if (audioManager != null && _seekBar != null) {
			long position = audioManager.getPosition();
			_lastPosition = position;
			long duration = audioManager.duration;
			// A duration of 0 or less leaves the views unchanged and avoids dividing by zero.
			if (duration > 0) {
				long remain = Math.max(duration - position, 0);
				int progress = (int)(1000L * position / duration);
				_seekBar.setProgress(progress);
				_time.setText(Formats.formatTime(remain));
			}
		}
	}

	/**
	 * Cancels the once-per-second ticker, so the time label freezes at its last value.
	 */
	public void showStopped() {
		_handler.removeCallbacks(_playerUpdater);
		_playButton.setSelected(false);
		_progress.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * With checkBuffering true only the spinner is shown and the ticker is not posted; otherwise
	 * the ticker starts and the spinner hides.
	 */
	public void showPlaying(boolean checkBuffering) {
		_playButton.setSelected(true);
		if (checkBuffering) {
			_progress.setVisibility(View.VISIBLE);
		} else {
			_handler.post(_playerUpdater);
			_progress.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host activity must implement VolleyProvider, or this cast throws ClassCastException.
		_volleyProvider = (VolleyProvider) context;
		Bundle args = getArguments();
		// Missing arguments or a missing feature fail fast, because every later step reads
		// _feature.
		if (args == null) {
			throw new IllegalArgumentException("missing data");
		}
		_feature = args.getParcelable("com.quavaren.wallaby.FEATURE");
		if (_feature == null) {
			throw new IllegalArgumentException("missing data");
		}
		_index = args.getInt("com.quavaren.wallaby.INDEX");
		boolean fromFavorites = args.getBoolean("com.quavaren.wallaby.FROM_FAVORITES");
		List<FeedItem> feedItems;
		if (fromFavorites) {
			FavoriteManager favoriteManager = FavoriteManager.getInstance(context, _feature._id, false);
			feedItems = favoriteManager.getFavorites();
		} else {
			feedItems = _feature.getCachedList(false);
		}
		// A null list or an out-of-range index leaves _feedItem null, and onCreateView then
		// returns no view.
		if (feedItems != null && _index < feedItems.size()) {
			_feedItem = feedItems.get(_index);
			_linkUri = _feedItem.getMediaLink();
			if (_index + 1 < feedItems.size()) {
				XmlTagSettings titleTag = _feature._titleTag;
				if (titleTag != null) {
					// The next item's title is parsed as HTML only when the title tag says so;
					// with no title tag _nextTitle stays null.
					_nextTitle = titleTag.isHtml ? Html.fromHtml(feedItems.get(_index + 1)._title) : feedItems.get(_index + 1)._title;
				}
			}
		}
		
		// media type 3 is audio
		if (_feedItem != null && !TextUtils.isEmpty(_feedItem._mediaLink) && _feature._mediaType == 3) {
			// The audio manager is made only for audio items with a media link; its two overrides
			// keep the controls in step with the playback session.
			audioManager = new AudioManager(context, this) {
				@Override
				public void onPlaybackStateChanged(int state) {
					// The session may be playing a different item's URL; in that case this page
					// shows stopped and forgets its initialized flag.
					if (audioManager == null || _linkUri == null || !_linkUri.equals(audioManager.getStreamUrl())) {
						_isMediaInitialized = false;
						showStopped();
						return;
					}
					switch (state) {
						case PlaybackStateCompat.STATE_NONE:
						case PlaybackStateCompat.STATE_ERROR:
						case PlaybackStateCompat.STATE_STOPPED:
							_isMediaInitialized = false;
							showStopped();
							break;
						case PlaybackStateCompat.STATE_PAUSED:
							showStopped();
							break;
						case PlaybackStateCompat.STATE_PLAYING:
							_isMediaInitialized = true;
							// A pending restart position is applied once audio actually plays;
							// e.g. _lastPosition 45000 from an earlier run seeks back to 45000 and
							// then clears.
							if (_restartPosition > 0) {
								audioManager.seekTo(_restartPosition);
								_restartPosition = 0;
							}
							showPlaying(false);
							break;
						// Transitional states keep the media initialized but show the buffering
						// spinner instead of the ticker.
						case PlaybackStateCompat.STATE_FAST_FORWARDING:
						case PlaybackStateCompat.STATE_REWINDING:
						case PlaybackStateCompat.STATE_BUFFERING:
							_isMediaInitialized = true;
							showPlaying(true);
							break;
						default:
							break;
					}
				}

				@Override
				public void onConnected() {
					if (audioManager != null && _linkUri != null) {
						String streamUrl = audioManager.getStreamUrl();
						if (_linkUri.equals(streamUrl)) {
							if (audioManager.isPlaying()) {
								_isMediaInitialized = true;
								// A null playback state counts as STATE_NONE, which falls to the
								// default branch and shows normal playing.
								int state = audioManager.playbackState != null ? audioManager.playbackState.getState() : PlaybackStateCompat.STATE_NONE;
								boolean checkBuffering;
								switch (state) {
									case PlaybackStateCompat.STATE_BUFFERING:
									case PlaybackStateCompat.STATE_CONNECTING:
									case PlaybackStateCompat.STATE_SKIPPING_TO_QUEUE_ITEM:
									case PlaybackStateCompat.STATE_FAST_FORWARDING:
									case PlaybackStateCompat.STATE_REWINDING:
									case PlaybackStateCompat.STATE_SKIPPING_TO_NEXT:
									case PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS:
										checkBuffering = true;
										break;
									default:
										checkBuffering = false;
								}
								showPlaying(checkBuffering);
							} else {
								// A paused stream counts as initialized, so the play button
								// resumes it, and updateTime shows the paused position.
								_isMediaInitialized = audioManager.isPaused();
								showStopped();
								if (_isMediaInitialized) {
									updateTime();
								}
							}
						}
					}
				}
			};
		}
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		// With no item resolved in onAttach, no view is created.
		if (_feedItem == null) {
			return null;
		}
		View rootView = inflater.inflate(R.layout.fragment_rss_feed_item, container, false);
		// Touches that no child consumes stop at the root instead of reaching the views behind
		// this page.
		rootView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		FeatureColors colors = _feature._colors;
		rootView.setBackgroundColor(colors._background);
		int color = colors._foreground;
		initializeTextView((TextView) rootView.findViewById(R.id.feedItemDetailTitle), _feature._titleTag, _feedItem._title, color);
		initializeTextView((TextView) rootView.findViewById(R.id.feedItemDetailSubtitle), _feature._subtitleTag, _feedItem._subtitle, color);
		initializeTextView((TextView) rootView.findViewById(R.id.feedItemDetailAuthor), _feature._authorTag, _feedItem._author, color);
		XmlTagSettings dateSettings = _feature._dateTag;
		SimpleDateFormat dateFormat = null;
		// The date is formatted only when its tag is shown in content; otherwise
		// initializeTextView hides the view and the empty string is never displayed.
		if (dateSettings != null && dateSettings.isInContent) {
			dateFormat = new SimpleDateFormat(dateSettings.outputFormat, Locale.getDefault());
		}
		initializeTextView((TextView) rootView.findViewById(R.id.feedItemDetailDate), dateSettings, dateFormat != null ? _feedItem.getDateString(dateFormat) : "", color);
		NetworkImageView imageView = rootView.findViewById(R.id.feedItemDetailImage);
		if (_feature._imageTag != null && _feature._imageTag.isInContent) {
			imageView.setImageUrl(_feedItem._imageLink, _volleyProvider.getImageLoader());
		} else {
			imageView.setVisibility(View.GONE);
		}
		WebView webView = rootView.findViewById(R.id.feedItemDetailContent);
		WebSettings settings = webView.getSettings();
		// JavaScript and DOM storage are enabled so that embedded players and scripts in the item
		// content can run.
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		webView.setWebChromeClient(new MyWebChromeClient());
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				RssFeedItemFragment fragment = RssFeedItemFragment.this;
				Intent intent;
				if (MailTo.isMailTo(url)) {
					MailTo mailTo = MailTo.parse(url);
					intent = new Intent(Intent.ACTION_SEND);
					String[] recipients;
					if (mailTo.getTo() != null) {
						recipients = new String[]{mailTo.getTo()};
						intent.putExtra(Intent.EXTRA_EMAIL, recipients);
					}
					intent.putExtra(Intent.EXTRA_TEXT, mailTo.getBody());
					intent.putExtra(Intent.EXTRA_SUBJECT, mailTo.getSubject());
					if (mailTo.getCc() != null) {
						recipients = new String[]{mailTo.getCc()};
						intent.putExtra(Intent.EXTRA_CC, recipients);
					}
					intent.setType("message/rfc822");
					try {
						fragment.startActivity(intent);
					} catch (ActivityNotFoundException ignore) {
					}
					return true;
				} else if (url.startsWith("tel:")) {
					intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
					try {
						fragment.startActivity(intent);
					} catch (ActivityNotFoundException ignore) {
					}
					return true;
				}
				// The type comes from the URL's file extension; e.g. a ".mp4" link maps to
				// video/mp4 and opens VideoPlayerActivity, and ".mp3" maps to audio/mpeg and opens
				// an external viewer.
				String extension = MimeTypeMap.getFileExtensionFromUrl(url);
				MimeTypeMap mime = MimeTypeMap.getSingleton();
				String type = mime.getMimeTypeFromExtension(extension);
				if (type != null) {
					if (type.startsWith("video/")) {
						intent = new Intent(fragment.getActivity(), VideoPlayerActivity.class);
						intent.setData(Uri.parse(url));
						fragment.startActivity(intent);
						return true;
					}
					if (type.startsWith("audio/")) {
						intent = new Intent(Intent.ACTION_VIEW);
						Uri uri = Uri.parse(url);
						intent.setDataAndType(uri, Intent.normalizeMimeType(type));
						try {
							fragment.startActivity(intent);
						} catch (ActivityNotFoundException ignore) {
						}
						return true;
					}
				}
				// Every other URL takes the default WebViewClient path and loads inside the
				// WebView.
				return super.shouldOverrideUrlLoading(view, url);
			}
		});
		// %1$06X prints the foreground color without its alpha, e.g. 0xFF336699 becomes 336699;
		// the regex widens any width of 400 to 699 to 100%, so width="480" fits the screen while
		// width="720" or "300" is left as is.
		String html = String.format(Locale.US, "<html><head><style type=\"text/css\">A:link {color:#%1$06X} A:visited {color:#%1$06X} html {margin:0;padding:0;} body {background-color: transparent;color:#%1$06X;font-size:14px;line-height:22px; margin: 0; padding:0;}</style><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\"/></head><body>%2$s</body></html>", color & 0xFFFFFF, _feedItem._content.replaceAll("width=\"(4\\d{2}|5\\d{2}|6\\d{2})\"", "width=\"100%\""));
		Log.d("RssFeedItemFragment", html);
		// Using the item link as base URL lets relative links and images in the content resolve
		// against the article's site.
		webView.loadDataWithBaseURL(_feedItem.getLink(), html, "text/html", "utf-8", null);
		// Transparent so the feature background set on the root shows through the content.
		webView.setBackgroundColor(Color.TRANSPARENT);
		Fragment fragment = getParentFragment();
		// The next-article views appear only when there is a next title and the parent is
		// RssFeedContainerFragment, since onClick pages that container's ViewPager.
		if (_nextTitle == null || !(fragment instanceof RssFeedContainerFragment)) {
			rootView.findViewById(R.id.feedItemDetailNextDivider).setVisibility(View.GONE);
			rootView.findViewById(R.id.feedItemDetailNextArticle).setVisibility(View.GONE);
			rootView.findViewById(R.id.feedItemDetailNextArticleTitle).setVisibility(View.GONE);
		} else {
			ImageView divider = rootView.findViewById(R.id.feedItemDetailNextDivider);
			divider.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
			TextView nextArticle = rootView.findViewById(R.id.feedItemDetailNextArticle);
			nextArticle.setTextColor(color);
			nextArticle.setOnClickListener(this);
			String nextName = _feature._nextName;
			// A non-empty feature label replaces the layout's default text.
			if (!TextUtils.isEmpty(nextName)) {
				nextArticle.setText(nextName);
			}
			TextView nextArticleTitle = rootView.findViewById(R.id.feedItemDetailNextArticleTitle);
			nextArticleTitle.setTextColor(color);
			nextArticleTitle.setOnClickListener(this);
			nextArticleTitle.setText(_nextTitle);
		}
		
		if (!TextUtils.isEmpty(_feedItem._mediaLink)) {
			View multimediaView;
			// media types: 1 and 2 are video, 3 is audio
			switch (_feature._mediaType) {
				case 1:
				case 2:
					ViewGroup container2 = (ViewGroup) rootView;
					FeatureColors colors2 = _feature._colors;
					int color2 = colors2._foreground;
					// Opens the media link in VideoPlayerActivity, and only while the fragment is
					// attached to an activity.
					View.OnClickListener clickListener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Activity activity = getActivity();
							if (activity != null) {
								Intent intent = new Intent(activity, VideoPlayerActivity.class);
								intent.setData(Uri.parse(_feedItem.getMediaLink()));
								startActivity(intent);
							}
						}
					};
					// display type 1 shows only a watch video button
					boolean video = _feature._mediaDisplayType == 1;
					if (video) {
						// The watch button already exists in the layout; it is only made visible
						// and colored from the feature's colors.
						ColorableImageButton button = container2.findViewById(R.id.feedItemDetailWatchVideoButton);
						button.setVisibility(View.VISIBLE);
						Drawable drawable = button.getBackground();
						drawable.setColorFilter(colors2._background, PorterDuff.Mode.MULTIPLY);
						button.setColors(colors2);
						button.setOnClickListener(clickListener);
					} else {
						// Other display types inflate a separate video block whose play button and
						// label both open the player.
						multimediaView = inflater.inflate(R.layout.rss_feed_media_video, container, false);
						ImageView divider = multimediaView.findViewById(R.id.feedItemMediaVideoDivider1);
						divider.setColorFilter(color2, PorterDuff.Mode.MULTIPLY);
						divider = multimediaView.findViewById(R.id.feedItemMediaVideoDivider2);
						divider.setColorFilter(color2, PorterDuff.Mode.MULTIPLY);
						ColorableImageButton button = multimediaView.findViewById(R.id.feedItemMediaVideoPlayButton);
						button.setColors(colors2);
						
						button.setOnClickListener(clickListener);
						TextView text = multimediaView.findViewById(R.id.feedItemMediaVideoWatch);
						if (!TextUtils.isEmpty(_feature._mediaWatchName)) {
							text.setText(_feature._mediaWatchName);
						}
						text.setTextColor(FeatureColors.createColorStateList(colors2._buttonNormal, colors2._buttonDisabled, colors2._buttonPressed, colors2._buttonSelected));
						text.setOnClickListener(clickListener);
						// display types: 2 above content, 3 below content, 4 in place of content
						switch (_feature._mediaDisplayType) {
							case 2:
								// Index 0 puts the block at the top of the root, and -1 appends it
								// at the end.
								container2.addView(multimediaView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
								break;
							case 3:
								container2.addView(multimediaView, -1, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
								break;
							case 4:
								// Type 4 inserts the block into the detail container at the
								// content WebView's index, which places it just before the
								// WebView.
								container2 = rootView.findViewById(R.id.feedItemDetailContainer);
								container2.addView(multimediaView, container2.indexOfChild(container2.findViewById(R.id.feedItemDetailContent)), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
							default:
								break;
						}
					}
					break;
				case 3:
					ViewGroup viewGroup = (ViewGroup) rootView;
					FeatureColors feature = _feature._colors;
					int foreground = feature._foreground;
					// These assignments make _time, _progress, _playButton and _seekBar non-null,
					// which updateTime, showStopped and showPlaying rely on.
					multimediaView = inflater.inflate(R.layout.rss_feed_media_player, container, false);
					ImageView divider = multimediaView.findViewById(R.id.feedItemMediaPlayerDivider1);
					divider.setColorFilter(foreground, PorterDuff.Mode.MULTIPLY);
					divider = multimediaView.findViewById(R.id.feedItemMediaPlayerDivider2);
					divider.setColorFilter(foreground, PorterDuff.Mode.MULTIPLY);
					_time = multimediaView.findViewById(R.id.feedItemMediaPlayerTime);
					_time.setTextColor(foreground);
					_progress = multimediaView.findViewById(R.id.feedItemMediaPlayerProgress);
					_playButton = multimediaView.findViewById(R.id.feedItemMediaPlayerPlayButton);
					_playButton.setColors(feature);
					// A playing stream pauses and a paused one resumes; otherwise
					// MediaClickListener type 0 starts this item's file.
					_playButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (audioManager != null) {
								if (audioManager.isPlaying()) {
									audioManager.pause();
								} else if (_isMediaInitialized) {
									audioManager.play();
								} else {
									new MediaClickListener(RssFeedItemFragment.this, 0).onClick(v);
								}
							}
						}
					});
					_seekBar = multimediaView.findViewById(R.id.feedItemMediaPlayerSeekBar);
					_seekBar.setOnSeekBarChangeListener(this);
					// The 1000-step scale is shared with updateTime and onProgressChanged.
					_seekBar.setMax(1000);
					Drawable drawable = _seekBar.getThumb();
					drawable.setColorFilter(foreground, PorterDuff.Mode.MULTIPLY);
					drawable = _seekBar.getProgressDrawable();
					drawable.setColorFilter(foreground, PorterDuff.Mode.MULTIPLY);
					int displayType = _feature._mediaDisplayType;
					switch (displayType) {
						case 2:
							viewGroup.addView(multimediaView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
							break;
						case 3:
							viewGroup.addView(multimediaView, -1, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
							break;
						case 4:
							viewGroup = rootView.findViewById(R.id.feedItemDetailContainer);
							viewGroup.addView(multimediaView, viewGroup.indexOfChild(viewGroup.findViewById(R.id.feedItemDetailContent)), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
						default:
							break;
					}
					break;
			}
		}
		
		return rootView;
	}
	
	/**
	 * Moves the container's pager to the next item, checking the index against the container's
	 * current list first.
	 */
	@Override
	public void onClick(View v) {
		Fragment fragment = getParentFragment();
		if (!(fragment instanceof RssFeedContainerFragment)) {
			return;
		}
		int position = _index + 1;
		RssFeedContainerFragment container = (RssFeedContainerFragment)fragment;
		List<FeedItem> feedItems = container._feedItems;
		if (feedItems != null && position >= 0 && position < feedItems.size()) {
			container._viewPager.setCurrentItem(position, true);
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (fromUser && audioManager != null) {
			if (_isMediaInitialized) {
				long duration = audioManager.duration;
				long seekTo = duration * progress / 1000;
				audioManager.seekTo(seekTo);
				updateTime();
			}
		}
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		//nothing to do
	}
	
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		//nothing to do
	}
	
	/**
	 * Consumes every touch so that taps on fullscreen video do not reach the views beneath it in
	 * the decor view.
	 */
	public static class FullscreenLayout extends FrameLayout {
		
		public FullscreenLayout(Context context) {
			super(context);
		}
		
		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			return true;
		}
	}
	
	/**
	 * Shows HTML5 fullscreen video by placing the WebView's custom view in a black container on
	 * top of the activity's decor view.
	 */
	public class MyWebChromeClient extends WebChromeClient {
		public View _customView;
		public CustomViewCallback _customViewCallback;
		public int _originalOrientation;
		public FullscreenLayout _fullscreenContainer;
		
		@Override
		public void onHideCustomView() {
			// Runs only while a custom view is shown; without an activity the view is left in
			// place.
			if (_customView == null) {
				return;
			}
			Activity activity = getActivity();
			if (activity != null) {
				FrameLayout decor = (FrameLayout) activity.getWindow().getDecorView();
				decor.removeView(_fullscreenContainer);
				_customView = null;
				// Tells the WebView its custom view is gone so it can resume inline display.
				_customViewCallback.onCustomViewHidden();
				activity.setRequestedOrientation(_originalOrientation);
			}
		}
		
		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			// A second fullscreen request while one is shown is declined at once through its own
			// callback.
			if (_customView != null) {
				callback.onCustomViewHidden();
				return;
			}
			Activity activity = getActivity();
			if (activity != null) {
				// Saved so that onHideCustomView can restore it when fullscreen ends.
				_originalOrientation = activity.getRequestedOrientation();
				FrameLayout decorView = (FrameLayout) activity.getWindow().getDecorView();
				_fullscreenContainer = new FullscreenLayout(activity);
				_fullscreenContainer.setBackgroundColor(Color.BLACK);
				_fullscreenContainer.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				decorView.addView(_fullscreenContainer, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				_customView = view;
				_customViewCallback = callback;
				activity.setRequestedOrientation(_originalOrientation);
			}
		}
	}

	/**
	 * Hides the view when the tag is absent or not shown in content; a null value becomes empty
	 * text, and HTML is parsed only when the tag says so.
	 */
	public static void initializeTextView(TextView textView, XmlTagSettings tagSettings, String xmlFieldContents, int color) {
		if (tagSettings == null || !tagSettings.isInContent) {
			textView.setVisibility(View.GONE);
			return;
		}
		if (xmlFieldContents == null) {
			xmlFieldContents = "";
		}
		textView.setText(tagSettings.isHtml ? Html.fromHtml(xmlFieldContents) : xmlFieldContents);
		textView.setTextColor(color);
	}

	/**
	 * Carries the click actions that need the fragment's state, for both the audio play button and
	 * video opening.
	 */
	public static final class MediaClickListener implements View.OnClickListener {
	    // 0 toggles audio playback, anything else opens the item in the video player
	    public final int type;
	    public final RssFeedItemFragment fragment;

	    public MediaClickListener(RssFeedItemFragment fragment, int type) {
	        this.type = type;
	        this.fragment = fragment;
	    }

	    @Override
	    public final void onClick(View view) {
	        String title;
	        String imageUrl;
	        RssFeedItemFragment rssFeedItemFragment = this.fragment;
	        switch (this.type) {
	            case 0:
	                if (rssFeedItemFragment.audioManager != null && rssFeedItemFragment._linkUri != null) {
	                    // A selected play button means playing or buffering is shown, so this
	                    // click stops playback.
	                    if (rssFeedItemFragment._playButton.isSelected()) {
	                        rssFeedItemFragment.audioManager.stop();
	                        return;
	                    } else if (!rssFeedItemFragment._isMediaInitialized) {
	                        rssFeedItemFragment._isMediaInitialized = true;
	                        rssFeedItemFragment._restartPosition = rssFeedItemFragment._lastPosition;
	                        // The title is reduced to plain text when the title tag is HTML; this
	                        // reads _titleTag without a null check.
	                        title = rssFeedItemFragment._feature._titleTag.isHtml ? Html.fromHtml(rssFeedItemFragment._feedItem._title).toString() : rssFeedItemFragment._feedItem._title;
	                        // Falls back to the feature's default image when the item has none.
	                        if (TextUtils.isEmpty(rssFeedItemFragment._feedItem._imageLink)) {
	                            imageUrl = rssFeedItemFragment._feature._defaultImage;
	                        } else {
	                            imageUrl = rssFeedItemFragment._feedItem._imageLink;
	                        }
	                        rssFeedItemFragment.audioManager.playFile(Uri.parse(rssFeedItemFragment._linkUri), title, imageUrl);
	                        // Announces the now-playing item with this fragment's class name and
	                        // arguments, passing the title for both text fields.
	                        NowPlayingBroadcast.sendNowPlayingBroadcast(rssFeedItemFragment.getActivity(), rssFeedItemFragment._feature, RssFeedItemFragment.class.getName(), rssFeedItemFragment.getArguments(), title, title, imageUrl);
	                        return;
	                    } else {
	                        rssFeedItemFragment.audioManager.play();
	                        return;
	                    }
	                } else {
	                    return;
	                }
	            default:
	                // Bundles the feature, the item and a MEDIA_MODE flag under the "Items" extra
	                // and opens VideoActivity.
	                FragmentActivity activity = rssFeedItemFragment.getActivity();
	                RssFeed feature = rssFeedItemFragment._feature;
	                FeedItem feedItem = rssFeedItemFragment._feedItem;
	                HashMap hashMap = VideoActivity.YT_PLAYER_VARS;
	                Intent intent = new Intent(activity, VideoActivity.class);
	                Bundle bundle = new Bundle(3);
	                bundle.putParcelable("com.quavaren.wallaby.Feature", feature);
	                bundle.putParcelable("com.quavaren.wallaby.Items", feedItem);
	                bundle.putBoolean("com.quavaren.wallaby.MEDIA_MODE", true);
	                intent.putExtra("com.quavaren.wallaby.Items", bundle);
	                rssFeedItemFragment.startActivity(intent);
	                return;
	        }
	    }
	}
}
