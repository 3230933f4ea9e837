/*
 * Plays audio in a background Android service and publishes its state through a
 * MediaSessionCompat. URIs with the x-triton scheme go to a Triton player; every other URI, and
 * any pre-roll, goes to ExoPlayer. Start intents, binder clients and session controller callbacks
 * all lead into play, stop and restart. Those three set _audioStreamInfo, swap players, and hold
 * or release the wake and Wi-Fi locks. Player callbacks then call updatePlaybackState, which
 * rebuilds the whole session state, its actions, extras and error from the fields each time, so
 * those fields are the shared state. Song details from ICY metadata, Triton cue points or the
 * companion service pass through onNewSong, which can chain an album art lookup and a
 * TuneGenieRequest before the song goes to SongManager and into the session metadata.
 */
package com.quavaren.media.service;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BadParcelableException;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;
import androidx.collection.SimpleArrayMap;
import androidx.media.session.MediaButtonReceiver;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DeviceInfo;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSource;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.icy.IcyHeaders;
import com.google.android.exoplayer2.metadata.icy.IcyInfo;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.CueGroup;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoSize;
import com.quavaren.media.DfpAd;
import com.quavaren.media.Song;
import com.quavaren.media.TritonAd;
import com.quavaren.media.companion.MediaCompanionApplication;
import com.quavaren.media.companion.MediaCompanionService;
import com.quavaren.media.companion.MediaFeatureProvider;
import com.quavaren.media.companion.MetadataListener;
import com.quavaren.media.exo.PlaylistHttpDataSourceFactory;
import com.quavaren.media.interceptors.ConfirmContentLengthInterceptor;
import com.quavaren.media.interceptors.NoCacheRangeRequestsInterceptor;
import com.quavaren.volley.QuavaRenVolley;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.volley.AlbumArtLinkRequest;
import com.jakewharton.picasso.OkHttp3Downloader;
import com.radio.station.WAVA.FM.R;
import com.squareup.picasso.Picasso;
import com.tritondigital.player.MediaPlayer;
import com.tritondigital.player.TritonPlayer;

import java.io.UnsupportedEncodingException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background service playing audio streams and files through ExoPlayer or the Triton player,
 * exposed through a media session.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class MediaService extends Service implements Response.Listener<String>,
        Response.ErrorListener, Player.Listener, MetadataListener,
        MediaPlayer.OnCuePointReceivedListener, MediaPlayer.OnStateChangedListener {

    // Shared by every service instance in the process and handed to each OkHttp client built in
    // onCreate through JavaNetCookieJar. Cookies set by a stream server therefore outlive a single
    // player or a restart of the service.
    public static final CookieManager DEFAULT_COOKIE_MANAGER = new CookieManager();
    static {
        // ACCEPT_ORIGINAL_SERVER stores only cookies whose domain matches the host that sent them
        // and drops cookies set for third-party domains.
        DEFAULT_COOKIE_MANAGER.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    /**
     * Shared preferences filename.
     */
    public static final String PREFS_NAME = MediaService.class.getName();

    /**
     * Metadata ignore pattern. If metadata matches this pattern, it is ignored
     */
    public static final Pattern META_IGNORE_PATTERN = Pattern.compile("BREAK -|TARGETED -|ENDBREAK -|TARGETSPOT -|NORMAL -");

    // One object serves as both the success and the error callback of the feed request that
    // onCuePointReceived issues for ad cues carrying a feed URL.
    public final DfpAdListener _dfpAdListener = new DfpAdListener();
    // Handed out by onBind. In-process clients call getMediaService on it to reach this instance
    // directly.
    public final LocalBinder _binder = new LocalBinder();

    // At most one album art lookup is tracked. onResponse reads its song and clears the field, and
    // cancelRequests cancels it when a newer song arrives.
    public AlbumArtLinkRequest _albumArtLinkRequest;
    public TuneGenieRequest _tuneGenieRequest;
    // Pending ad feed request. A new ad cue cancels the old one before replacing it, and
    // DfpAdListener clears it when a response or error arrives.
    public StringRequest _dfpAdRequest;

    // Obtained once from SongManager.getInstance in onCreate. Every resolved song, Triton ad cue
    // and DfpAd is added to it.
    public SongManager _songManager;

    // Created first in onCreate because play acquires it on every call. stop, ENDED, IDLE and the
    // Triton error and stopped states release it.
    public WakeLockManager _wakeLockManager;
    // Bound to the main looper. It posts startForeground after onStartCommand returns and runs the
    // delayed stopSelf after the task is removed.
    public Handler _handler;

    public MediaSessionCompat _mediaSession;
    // Optional. When null, play-from-media-id, search and the play-anything and prepare-anything
    // fallbacks do nothing, and only the base actions are advertised.
    public MediaSessionDelegate _mediaSessionDelegate;

    // Null until initializePlayer creates it. Every path through play that loads a new source
    // releases the Triton player, or releases this one before creating a Triton player, so a fresh
    // load never leaves both alive.
    public ExoPlayer _exoPlayer;
    // Used by buildMediaSource for every URI whose last path segment does not end in .pls or .m3u.
    public DefaultDataSource.Factory _mediaDataSourceFactory;
    // Used for .pls and .m3u URIs. PlaylistHttpDataSourceFactory gets the same client and user
    // agent and wraps the plain OkHttp factory.
    public DefaultDataSource.Factory _playlistDataSourceFactory;

    public MediaNotificationManager _mediaNotificationManager;

    // Index into _queueItems of the item now loaded, or -1 when no queue is set. The value -1
    // turns off the skip actions, auto-advance, the active queue id and the queue branch of
    // restart.
    public int _queueCurrentPosition = -1;
    // Kept null exactly when _queueCurrentPosition is -1. COMMAND_SET_QUEUE and onPlayFromUri
    // always change the two fields together.
    public List<QueueItem> _queueItems;
    // Loaded from preferences under queue_auto_advance, with true as the default. The two
    // auto-advance session commands change and persist it.
    public boolean _queueAutoAdvance;

    // Created only for three-segment x-triton URIs. It is nulled when it reports state 204, when
    // another source replaces it, and in cleanup.
    public TritonPlayer _tritonPlayer;

    public OkHttpClient _okHttpClient;
    public RequestQueue _requestQueue;
    public MediaFeatureProvider.MediaLogger _mediaLogger;
    // Comes from MediaFeatureProvider when the application implements it. Otherwise onCreate
    // builds it from the app name.
    public String _userAgent;
    // A speed requested while no ExoPlayer exists. initializePlayer applies it once and clears it,
    // and queue restarts fall back to it when there is no player to read the speed from.
    public Float _lastRequestedPlaybackSpeed;

    // Describes the loaded source. While it is null, updatePlaybackState publishes STATE_NONE, and
    // the song callbacks that check it build no song.
    public AudioStreamInfo _audioStreamInfo;

    public ServiceConnection _companionServiceConnection;
    // Set when the companion service binds. This service registers as its MetadataListener, so the
    // companion's songs reach onNewSong.
    public MediaCompanionService _mediaCompanionService;

    // Registered in onCreate and unregistered in onDestroy. It also holds the network snapshot
    // that is attached to every published error.
    public final ConnectivityActionBroadcastReceiver _connectivityActionBroadcastReceiver = new ConnectivityActionBroadcastReceiver();
    // Last Triton error code, with 0 meaning none. play and every Triton state other than 202
    // reset it, so a Triton error is published only until the next state change.
    public int _lastTritonError;
    // Set only when a type 0 source reaches ENDED without advancing. Almost every user action
    // clears it, and it is published only when ExoPlayer reports no error of its own.
    public MediaServiceError mediaServiceError;

    // Publishes the current state before returning the binder, so a client that has just bound
    // sees up-to-date session state at once.
    @Override
    public final IBinder onBind(Intent intent) {
        updatePlaybackState(null, null);
        return _binder;
    }

    // Gives media-button intents to the session first. Then it handles a forced foreground start,
    // a VIEW intent with a URI (played at once), or the stop action. START_NOT_STICKY keeps the
    // system from recreating the service with a null intent after killing it.
    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        MediaButtonReceiver.handleIntent(_mediaSession, intent);
        if (intent != null) {
            // safeStart sets this flag when it had to use startForegroundService, which needs a
            // matching startForeground soon after. Posting it to the handler runs it after this
            // method returns.
            if (intent.getBooleanExtra("com.quavaren.media.service.FORCE_FOREGROUND", false)) {
                //noinspection deprecation
                _handler.post(() -> startForeground(1, _mediaNotificationManager.buildPlayingNotification()));
            }
            // Only VIEW intents that carry a data URI play. The optional AUDIO_STREAM_INFO bundle
            // is passed with the URI to build the stream description.
            if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
                AudioStreamInfo audioStreamInfo = new AudioStreamInfo(
                        intent.getData(),
                        intent.getBundleExtra("com.quavaren.media.AUDIO_STREAM_INFO")
                );
                play(audioStreamInfo, true);
            } else if ("com.quavaren.media.service.ACTION_STOP".equals(intent.getAction())) {
                stop();
            }
        }
        return START_NOT_STICKY;
    }

    // Tries a plain startService first. If the system refuses with IllegalStateException, as it
    // can for background starts on O and later, it retries as a foreground service with
    // FORCE_FOREGROUND set so onStartCommand calls startForeground. On S and later a second
    // refusal is only logged; below O the first exception is rethrown.
    public static void safeStart(@NonNull Context context, @NonNull Intent intent) {
        try {
            context.startService(intent);
            Log.d("MediaService", "safeStart service started normal");
        } catch (IllegalStateException e) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                try {
                    context.startForegroundService(intent.putExtra("com.quavaren.media.service.FORCE_FOREGROUND", true));
                    Log.d("MediaService", "safeStart service started as foreground");
                } catch (IllegalStateException e1) {
                    // a foreground service start may be refused while the app is in the background
                    Log.w("MediaService", "Unable to start service", e1);
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent.putExtra("com.quavaren.media.service.FORCE_FOREGROUND", true));
                Log.d("MediaService", "safeStart service started as foreground");
            } else {
                throw e;
            }
        }
    }

    // The order matters. The handler and locks come first, then the HTTP client, data source
    // factories and request queue, then the session, notification manager, connectivity receiver
    // and companion binding. Every other callback assumes all of these already exist.
    @Override
    public final void onCreate() {
        super.onCreate();
        _handler = new Handler(Looper.getMainLooper());
        _wakeLockManager = new WakeLockManager();

        OkHttpClient.Builder okHttpClientBuilder = null;

        // Only an application that implements MediaFeatureProvider supplies the user agent and
        // logger. Only then is NoCacheRangeRequestsInterceptor added as an application
        // interceptor.
        if (getApplication() instanceof MediaFeatureProvider) {
            MediaFeatureProvider provider = (MediaFeatureProvider)getApplication();
            _userAgent = provider.getUserAgent();
            _mediaLogger = provider.getMediaLogger();

            okHttpClientBuilder = new OkHttpClient.Builder();
            okHttpClientBuilder.cookieJar(new JavaNetCookieJar(DEFAULT_COOKIE_MANAGER));
            okHttpClientBuilder.addInterceptor(new NoCacheRangeRequestsInterceptor());
        }

        // The fallback client gets the same shared cookie jar but no application interceptor.
        if (okHttpClientBuilder == null) {
            okHttpClientBuilder = new OkHttpClient.Builder();
            okHttpClientBuilder.cookieJar(new JavaNetCookieJar(DEFAULT_COOKIE_MANAGER));
        }

        // Added on both paths as a network interceptor, so it runs on each request that actually
        // goes to the network rather than once per call.
        okHttpClientBuilder.addNetworkInterceptor(new ConfirmContentLengthInterceptor());
        // Limits only connection setup to 30 seconds. Read and write timeouts keep the OkHttp
        // defaults.
        okHttpClientBuilder.connectTimeout(30, TimeUnit.SECONDS);

        _okHttpClient = okHttpClientBuilder.build();

        // Util.getUserAgent combines the given app name with the app version and platform details.
        if (_userAgent == null) {
            String appName = getString(R.string.app_name);
            _userAgent = Util.getUserAgent(this, appName);
        }

        Log.d("MediaService", "onCreate: " + _userAgent);
        OkHttpDataSource.Factory okHttpDataSourceFactory = new OkHttpDataSource.Factory(_okHttpClient).setUserAgent(_userAgent);
        // DefaultDataSource.Factory constructor always wraps given DataSource with FileDataSource, AssetDataSource & ContentDataSource
        _mediaDataSourceFactory = new DefaultDataSource.Factory(this, okHttpDataSourceFactory);
        // The playlist factory shares the client, user agent and inner OkHttp factory, so playlist
        // fetches and the media they point to use the same cookies and headers.
        _playlistDataSourceFactory = new DefaultDataSource.Factory(this, new PlaylistHttpDataSourceFactory(_okHttpClient, _userAgent, okHttpDataSourceFactory));

        // A queue from a VolleyProvider application is shared with the rest of the app. Otherwise
        // a separate OkHttp-backed Volley queue is created.
        if (_requestQueue == null) {
            if (getApplication() instanceof VolleyProvider) {
                _requestQueue = ((VolleyProvider)getApplication()).getRequestQueue();
            } else {
                _requestQueue = QuavaRenVolley.newOkHttpRequestQueue(this, null);
            }
        }

        _mediaSession = new MediaSessionCompat(this, "MediaService");

        // Every transport control and custom command sent by controllers arrives in
        // ServiceMediaSessionCallback.
        _mediaSession.setCallback(new ServiceMediaSessionCallback());

        // Returns null when the package has no launcher activity. In that case the session gets no
        // activity for controllers to open.
        Intent launcherIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launcherIntent != null) {
            launcherIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP); // Start in a new task or bring the existing activity to the top
            // FLAG_IMMUTABLE is passed only from M upward. Request code 0 with FLAG_UPDATE_CURRENT
            // reuses one PendingIntent each time the service is created.
            PendingIntent pendingActivityIntent = PendingIntent.getActivity(
                    getApplicationContext(),
                    0,
                    launcherIntent,
                    android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M ?
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE :
                            PendingIntent.FLAG_UPDATE_CURRENT
            );

            _mediaSession.setSessionActivity(pendingActivityIntent);
        }

        // Activating the session before any media is loaded lets controllers and media buttons
        // find it right away.
        _mediaSession.setActive(true);

        _songManager = SongManager.getInstance(this);

        // Notification artwork is fetched through the same OkHttp client, so it shares the cookies
        // and the connect timeout.
        Picasso picasso = new Picasso.Builder(this)
                .downloader(new OkHttp3Downloader(_okHttpClient))
                .build();

        _mediaNotificationManager = new MediaNotificationManager(this, picasso);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // The receiver only refreshes and logs the network snapshot. Playback does not react to
        // connectivity changes here.
        registerReceiver(_connectivityActionBroadcastReceiver, intentFilter);

        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Reads true when the preference has never been written.
        _queueAutoAdvance = preferences.getBoolean("queue_auto_advance", true);

        // Only applications that implement MediaCompanionApplication get a companion binding.
        // BIND_AUTO_CREATE starts that service if it is not running.
        if (getApplication() instanceof MediaCompanionApplication) {
            MediaCompanionApplication companionApplication = (MediaCompanionApplication)getApplication();
            _companionServiceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                    // The binder object itself is cast to MediaCompanionService, so this works
                    // only for a companion living in the same process.
                    _mediaCompanionService = (MediaCompanionService)iBinder;
                    _mediaCompanionService.setMetadataListener(MediaService.this);
                }

                @Override
                public void onServiceDisconnected(ComponentName componentName) {
                    _mediaCompanionService = null;
                }
            };
            bindService(companionApplication.getMediaCompanionIntent(), _companionServiceConnection, BIND_AUTO_CREATE);
        }
    }

    // Runs when clients bind again after onUnbind returned true, and republishes the state for
    // them.
    @Override
    public final void onRebind(Intent intent) {
        updatePlaybackState(null, null);
    }

    // Removes the notification unless a stream is actively playing. Returning true asks the system
    // to call onRebind on the next bind.
    @Override
    public final boolean onUnbind(Intent intent) {
        Log.d("MediaService", "onUnbind isPlaying = " + isPlaying() + ", isPaused = " + isPaused());
        // For example, an ExoPlayer in READY with playWhenReady false counts as both playing and
        // paused, so its notification is removed. A Triton stream in state 201 or 203 keeps its
        // notification.
        if (!isPlaying() || isPaused()) {
            _mediaNotificationManager.stopNotification();
        }
        return true;
    }

    // When the user swipes the task away, the service leaves the foreground, releases everything
    // through cleanup, then stops itself half a second later on the main looper.
    @Override
    public final void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Log.d("MediaService", "onTaskRemoved");
        //noinspection deprecation
        stopForeground(true);
        cleanup();
        _handler.postDelayed(this::stopSelf, 500);
    }

    // Unregisters the receiver before cleanup. cleanup does not touch the receiver, so this is its
    // only unregistration.
    @Override
    public final void onDestroy() {
        Log.d("MediaService", "onDestroy");
        unregisterReceiver(_connectivityActionBroadcastReceiver);
        cleanup();
        super.onDestroy();
    }

    // Cancels lookups, detaches and unbinds the companion, deactivates and releases the session,
    // releases both players, drops the locks and removes the notification. The player fields are
    // nulled, so isPlaying reports false afterwards.
    public final void cleanup() {
        cancelRequests();
        if (_mediaCompanionService != null) {
            _mediaCompanionService.setMetadataListener(null);
            _mediaCompanionService = null;
        }
        if (_companionServiceConnection != null) {
            unbindService(_companionServiceConnection);
            _companionServiceConnection = null;
        }
        _mediaSession.setActive(false);
        _mediaSession.release();
        if (_tritonPlayer != null) {
            _tritonPlayer.release();
            _tritonPlayer = null;
        }
        if (_exoPlayer != null) {
            _exoPlayer.release();
            _exoPlayer = null;
        }
        _wakeLockManager.release();
        if (_mediaNotificationManager != null) {
            _mediaNotificationManager.stopNotification();
        }
    }

    @Override
    public final void onPlayerError(@NonNull PlaybackException error) {
        Log.d("MediaService", "onPlayerError: " + error.getMessage(), error);
        updatePlaybackState(null, null);
    }

    @Override
    public final void onPositionDiscontinuity(@NonNull Player.PositionInfo oldPosition, @NonNull Player.PositionInfo newPosition, int reason) {
    }

    @Override
    public final void onPlaybackStateChanged(int playbackState) {
        Log.d("MediaService", "onPlaybackStateChanged: " + playbackState + ", duration = " + _exoPlayer.getDuration());
        switch (playbackState) {
            case Player.STATE_READY:
                // ExoPlayer returns C.TIME_UNSET, a negative value, when the duration is unknown,
                // as for live streams. setMetadataDuration ignores negative values, so those
                // streams get no duration.
                setMetadataDuration(_exoPlayer.getDuration());
                break;
            case Player.STATE_ENDED:
                // A non-null preRoll means the item that just ended was the pre-roll. The new
                // stream description is built from every field except preRoll, so the next play
                // call takes the main-URI path.
                if (_audioStreamInfo != null && _audioStreamInfo.preRoll != null) {
                    // pre-roll finished, play the stream itself
                    final Uri uri = _audioStreamInfo._uri;
                    final String tuneGenieUrl = _audioStreamInfo.tuneGenieUrl;
                    final float initialPlaybackSpeed = _audioStreamInfo.initialPlaybackSpeed;
                    final String remoteUri = _audioStreamInfo.remoteUrl;
                    final String originalUri = _audioStreamInfo.initialUrl;
                    final int id = _audioStreamInfo.id;
                    final String name = _audioStreamInfo.name;
                    final String defaultImageUrl = _audioStreamInfo.defaultImageUrl;
                    final int type = _audioStreamInfo.type;
                    final String metadataDelimiter = _audioStreamInfo.metadataDelimiter;
                    final boolean isArtistFirstInMetadata = _audioStreamInfo.isArtistFirstInMetadata;
                    final boolean shouldCaptureMetadata = _audioStreamInfo.shouldCaptureMetadata;
                    final boolean shouldLoadAlbumArt = _audioStreamInfo.shouldLoadAlbumArt;
                    final String mediaId = _audioStreamInfo.mediaId;
                    final String artistName = _audioStreamInfo.subtitle;
                    // This replacement is used only when no queue is active. With a queue, restart
                    // rebuilds the stream description from the current queue item instead.
                    _audioStreamInfo = new AudioStreamInfo(
                            uri,
                            remoteUri,
                            originalUri,
                            id,
                            name,
                            defaultImageUrl,
                            type,
                            metadataDelimiter,
                            isArtistFirstInMetadata,
                            shouldCaptureMetadata,
                            shouldLoadAlbumArt,
                            tuneGenieUrl,
                            mediaId,
                            artistName,
                            initialPlaybackSpeed
                    );
                    // restart nulls _audioStreamInfo before calling play in the no-queue case.
                    // Without that, play would see equal info, treat this as a resume, and never
                    // load the main URI.
                    restart(true);
                } else {
                    // For example, in a queue of 3 at position 2 the next index is 3, which is not
                    // less than 3. The code falls through and winds down exactly as a single item
                    // would.
                    if (_queueAutoAdvance) {
                        mediaServiceError = null;
                        if (_queueCurrentPosition != -1) {
                            int nextPosition = _queueCurrentPosition + 1;
                            if (nextPosition < _queueItems.size()) {
                                _queueCurrentPosition = nextPosition;
                                restart(true);
                                updatePlaybackState(null, null);
                                return;
                            }
                        }
                    }
                    // Ending without advancing drops pending song lookups and the locks. The
                    // player itself stays allocated for the next play.
                    cancelRequests();
                    _wakeLockManager.release();
                    // A type 0 source reaching ENDED is recorded as an error with a network
                    // snapshot, so controllers receive an error extra explaining the stop.
                    if (_audioStreamInfo.type == 0) {
                        MediaServiceError.NetworkSnapshot snapshot = _connectivityActionBroadcastReceiver.getNetworkSnapshot();
                        mediaServiceError = new MediaServiceError(/* msg = */ "State ENDED for Live Stream", /* cause = */ (Throwable) null, snapshot);
                    }
                }
                break;
            // IDLE follows stop and failed prepares. The error, if any, is still read from the
            // player when the state is published below.
            case Player.STATE_IDLE:
                cancelRequests();
                _wakeLockManager.release();
                break;
        }
        updatePlaybackState(null, null);
    }

    @Override
    public final void onMediaItemTransition(MediaItem mediaItem, int reason) {
    }

    @Override
    public final void onTracksChanged(@NonNull Tracks tracks) {
    }

    @Override
    public final void onIsLoadingChanged(boolean isLoading) {
    }

    @Override
    public final void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        Log.d("MediaService", "onPlayWhenReadyChanged: " + playWhenReady + " " + reason);
        if (!playWhenReady && (reason == Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS || reason == Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_BECOMING_NOISY)) {
            if (_audioStreamInfo != null && _audioStreamInfo.type == 0) {
                // live streams stop instead of pausing
                stop();
                return;
            }
        }
        updatePlaybackState(null, null);
    }

    @Override
    public final void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {
    }

    @Override
    public final void onIsPlayingChanged(boolean isPlaying) {
        Log.d("MediaService", "onIsPlayingChanged: " + isPlaying);
        updatePlaybackState(null, null);
    }

    @Override
    public final void onPlayerErrorChanged(@Nullable PlaybackException error) {
    }

    @Override
    public final void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
    }

    @Override
    public final void onAvailableCommandsChanged(@NonNull Player.Commands availableCommands) {
    }

    @Override
    public final void onMediaMetadataChanged(@NonNull MediaMetadata mediaMetadata) {
        Log.d("MediaService", "onMediaMetadataChanged: " +
                "artist=" + mediaMetadata.artist +
                ", description=" + mediaMetadata.description +
                ", station=" + mediaMetadata.station +
                ", title=" + mediaMetadata.title +
                ", subtitle=" + mediaMetadata.subtitle +
                ", albumArtist=" + mediaMetadata.albumArtist +
                ", albumTitle=" + mediaMetadata.albumTitle);
        if (_audioStreamInfo != null && _audioStreamInfo.shouldCaptureMetadata) {
            String artist = mediaMetadata.artist == null ? "" : mediaMetadata.artist.toString();
            String songTitle = mediaMetadata.title == null ? "" : mediaMetadata.title.toString();
            if (artist.isEmpty() && songTitle.isEmpty()) {
                onNewSong(null);
            } else if (isPlaying()) {
                if (songTitle.isEmpty()) {
                    // When there is no title, the artist text goes into the same argument slot as
                    // songTitle does below, with an empty string before it. onMetadata treats a
                    // title with no delimiter the same way.
                    onNewSong(new Song(_audioStreamInfo.id, "", artist, _audioStreamInfo.name));
                } else {
                    onNewSong(new Song(
                            _audioStreamInfo.id,
                            artist,
                            songTitle,
                            _audioStreamInfo.name
                    ));
                }
            }
        }
    }

    @Override
    public final void onPlaybackParametersChanged(@NonNull PlaybackParameters playbackParameters) {
        Log.d("MediaService", "onPlaybackParametersChanged");
        updatePlaybackState(null, null);
    }

    @Override
    public final void onMetadata(@NonNull Metadata metadata) {
        if (_audioStreamInfo != null && _audioStreamInfo.shouldCaptureMetadata) {
            for (int i = 0, length = metadata.length(); i < length; i++) {
                Metadata.Entry entry = metadata.get(i);
                if (entry instanceof IcyHeaders) {
                    IcyHeaders icyHeaders = (IcyHeaders)entry;
                    Log.d("MediaService", "IcyHeaders[genre=" + icyHeaders.genre + ",name=" + icyHeaders.name + ",url=" + icyHeaders.url + "]");
                } else if (entry instanceof IcyInfo) {
                    IcyInfo icyInfo = (IcyInfo)entry;
                    String text = new String(icyInfo.rawMetadata, StandardCharsets.UTF_8);
                    Log.d("MediaService", "IcyInfo[title=" + icyInfo.title + ",url=" + icyInfo.url + ",data=" + text + "]");
                    // raw metadata is a sequence of key='value'; pairs
                    SimpleArrayMap<String, String> parsedInfo = new ArrayMap<>();
                    // For example, StreamTitle='A - B';StreamUrl=''; yields StreamTitle mapped to
                    // "A - B" and StreamUrl mapped to "". A key without a following =' or a value
                    // without a closing '; ends parsing, and the pairs read so far are kept.
                    while (text.length() > 0) {
                        int indexEquals = text.indexOf("='");
                        if (indexEquals < 0) {
                            break;
                        }
                        String key = text.substring(0, indexEquals);
                        text = text.substring(indexEquals + 2);
                        int indexSemicolon = text.indexOf("';");
                        if (indexSemicolon < 0) {
                            break;
                        }
                        String value = text.substring(0, indexSemicolon);
                        text = text.substring(indexSemicolon + 2);
                        parsedInfo.put(key, value);
                    }
                    // If no complete pair was parsed, the current song is left unchanged rather
                    // than cleared.
                    if (!parsedInfo.isEmpty()) {
                        String streamTitle = parsedInfo.getOrDefault("StreamTitle", null);
                        if (streamTitle == null) {
                            streamTitle = "";
                        }
                        // A tilde joins the first two pieces with " - ". For example,
                        // Artist~Title~extra becomes "Artist - Title" and the later pieces are
                        // dropped.
                        String[] splitTitle = streamTitle.split("~");
                        if (splitTitle.length > 1) {
                            streamTitle = splitTitle[0] + " - " + splitTitle[1];
                        }
                        // Titles that match a break or targeting marker become empty, so the song
                        // is cleared below instead of showing the marker text.
                        if (META_IGNORE_PATTERN.matcher(streamTitle).find()) {
                            streamTitle = "";
                        } else {
                            // URLDecoder turns plus signs into spaces and percent escapes into
                            // characters. A malformed escape throws IllegalArgumentException, and
                            // the title is then kept undecoded.
                            try {
                                streamTitle = URLDecoder.decode(streamTitle, "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                streamTitle = "";
                            } catch (IllegalArgumentException e) {
                                //do nothing
                            }
                        }
                        // An empty title, or exactly " - ", clears the song. A real title produces
                        // a song only while isPlaying is true.
                        if (streamTitle.length() > 0 && !" - ".equals(streamTitle)) {
                            if (isPlaying()) {
                                Song song = null;
                                if (!TextUtils.isEmpty(streamTitle)) {
                                    String metadataDelimiter = _audioStreamInfo.metadataDelimiter;
                                    String[] parts;
                                    // The delimiter is a regular expression for split. The limit
                                    // of 2 keeps any later delimiter inside the second part. For
                                    // example, with delimiter " - ", "Band - Tune - Live" gives
                                    // "Band" and "Tune - Live", and isArtistFirstInMetadata false
                                    // swaps the two parts.
                                    if (!TextUtils.isEmpty(metadataDelimiter) && (parts = streamTitle.split(metadataDelimiter, 2)).length > 1) {
                                        song = _audioStreamInfo.isArtistFirstInMetadata
                                                ? new Song(_audioStreamInfo.id, parts[0].trim(), parts[1].trim(), _audioStreamInfo.name)
                                                : new Song(_audioStreamInfo.id, parts[1].trim(), parts[0].trim(), _audioStreamInfo.name);
                                    } else {
                                        // With no delimiter, or no match, the whole trimmed title
                                        // fills the same slot that onMediaMetadataChanged fills
                                        // with the title.
                                        song = new Song(_audioStreamInfo.id, "", streamTitle.trim(), _audioStreamInfo.name);
                                    }
                                }
                                onNewSong(song);
                            }
                        } else {
                            onNewSong(null);
                        }
                    }
                }
            }
        }
    }

    @Override
    public final void onCues(@NonNull List<Cue> cues) {
    }

    @Override
    public final void onCues(@NonNull CueGroup cueGroup) {
    }

    @Override
    public final void onSkipSilenceEnabledChanged(boolean skipSilenceEnabled) {
    }

    @Override
    public final void onAudioAttributesChanged(@NonNull AudioAttributes audioAttributes) {
    }

    @Override
    public final void onSurfaceSizeChanged(int width, int height) {
    }

    @Override
    public final void onDeviceInfoChanged(@NonNull DeviceInfo deviceInfo) {
    }

    @Override
    public final void onEvents(@NonNull Player player, @NonNull Player.Events events) {
    }

    @Override
    public final void onTimelineChanged(@NonNull Timeline timeline, int reason) {
    }

    @Override
    public final void onVideoSizeChanged(@NonNull VideoSize videoSize) {
    }

    @Override
    public final void onCuePointReceived(MediaPlayer mediaPlayer, Bundle cuePointInfo) {
        if (cuePointInfo == null) {
            return;
        }
        String cueType = cuePointInfo.getString("cue_type");
        if (cueType == null) {
            cueType = "unknown";
        }
        switch (cueType) {
            case "track": {
                String artistName = cuePointInfo.getString("track_artist_name");
                String title = cuePointInfo.getString("cue_title");
                String album = cuePointInfo.getString("track_album_name");
                String imageLink = cuePointInfo.getString("track_cover_url");
                // The Song is stamped with the time of receipt, not a time taken from the cue, and
                // is attributed to the current stream's id and name.
                Song song = new Song(
                        artistName,
                        title,
                        album,
                        new Date(),
                        imageLink,
                        _audioStreamInfo.id,
                        _audioStreamInfo.name,
                        null
                );
                onNewSong(song);
                onNewTritonAd(null);
                break;
            }
            case "ad": {
                onNewSong(null);
                String adType = cuePointInfo.getString("ad_type");
                // An endbreak cue only clears the song. No ad is published and no ad custom action
                // is attached.
                if (!"endbreak".equals(adType)) {
                    // When custom_scast_1 holds a URL, the ad comes from a separate feed that
                    // DfpAdListener parses. Otherwise the raw cue bundle itself is published as a
                    // Triton ad.
                    String feedUrl = cuePointInfo.getString("custom_scast_1");
                    if (feedUrl != null && !feedUrl.isEmpty()) {
                        Log.d("MediaService", "Triton DFP Ad URL: " + feedUrl);
                        if (_dfpAdRequest != null) {
                            _dfpAdRequest.cancel();
                        }
                        _dfpAdRequest = new StringRequest(Request.Method.GET, feedUrl, _dfpAdListener, _dfpAdListener);
                        _requestQueue.add(_dfpAdRequest);
                    } else {
                        onNewTritonAd(cuePointInfo);
                    }
                }
                break;
            }
            default:
                onNewSong(null);
                onNewTritonAd(null);
                break;
        }
    }

    @Override
    public final void onStateChanged(MediaPlayer mediaPlayer, int state) {
        switch (state) {
            case 203: // playing
                int duration = mediaPlayer.getDuration();
                // Durations of 0, 1 or Integer.MAX_VALUE are mapped to C.TIME_UNSET, which
                // setMetadataDuration ignores. A value such as 180000 is stored unchanged.
                setMetadataDuration(duration > 1 && duration != Integer.MAX_VALUE ? duration : C.TIME_UNSET);
                break;
            case 202: // error
                Log.d("MediaService", "TritonPlayer error: " + mediaPlayer.getLastErrorCode() + " - " + MediaPlayer.debugErrorToStr(mediaPlayer.getLastErrorCode()));
                _wakeLockManager.release();
                _lastTritonError = mediaPlayer.getLastErrorCode();
                break;
            case 205: // stopped
                cancelRequests();
                _lastTritonError = 0;
                _wakeLockManager.release();
                break;
            case 204: // released
                // The player has released itself, so dropping the reference lets isPlaying and
                // getPlaybackSpeed fall back to ExoPlayer or to zero.
                _tritonPlayer = null;
                _lastTritonError = 0;
                break;
            default:
                _lastTritonError = 0;
                break;
        }
        updatePlaybackState(null, null);
    }

    // When already playing equal stream info, it only resumes and reloads nothing. Otherwise it
    // installs the new info, publishes generic metadata and loads one of three ways: a pre-roll
    // through ExoPlayer, an x-triton URI through a new Triton player, or anything else through
    // ExoPlayer.
    public final void play(AudioStreamInfo audioStreamInfo, boolean playWhenReady) {
        mediaServiceError = null;
        // The locks are taken on every call, even one that ends up resuming. Only stop, ENDED,
        // IDLE and the Triton error and stopped states release them.
        _wakeLockManager.acquire();
        _lastTritonError = 0;
        // Calling play again with equal info while playing never restarts the stream. With
        // playWhenReady false, such a call only takes the locks and republishes.
        if (isPlaying() && audioStreamInfo.equals(_audioStreamInfo)) {
            if (playWhenReady) {
                if (_tritonPlayer != null) {
                    _tritonPlayer.play(false);
                }
                if (_exoPlayer != null) {
                    _exoPlayer.setPlayWhenReady(true);
                }
            }
        } else {
            _audioStreamInfo = audioStreamInfo;
            // Station-level metadata is shown immediately, before any song metadata or duration
            // arrives for the new source.
            _mediaSession.setMetadata(buildGenericMetadata());
            String preRoll = audioStreamInfo.preRoll;
            int type = audioStreamInfo.type;
            float initialPlaybackSpeed = audioStreamInfo.initialPlaybackSpeed;
            // Only the pre-roll URI is loaded now. onPlaybackStateChanged loads the main URI when
            // the pre-roll reaches ENDED.
            if (preRoll != null && !preRoll.isEmpty()) {
                // destroy tritonplayer
                if (_tritonPlayer != null) {
                    _tritonPlayer.release();
                    _tritonPlayer = null;
                }
                // initializePlayer also stops the previous media, so the new source starts from a
                // clean player.
                initializePlayer();
                _exoPlayer.setPlayWhenReady(playWhenReady);
                // This speed replaces any pending speed that initializePlayer just applied. A
                // pitch of 1 leaves the pitch unchanged as the speed varies.
                _exoPlayer.setPlaybackParameters(new PlaybackParameters(initialPlaybackSpeed, 1f));
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setUsage(C.USAGE_MEDIA)
                        .setContentType(type == 1 ? C.AUDIO_CONTENT_TYPE_SPEECH : C.AUDIO_CONTENT_TYPE_MUSIC)
                        .build();
                // Passing true lets ExoPlayer manage audio focus itself. Focus losses then come
                // back through onPlayWhenReadyChanged with AUDIO_FOCUS_LOSS.
                _exoPlayer.setAudioAttributes(audioAttributes, true);
                // Unplugging headphones pauses the player, which is reported with the
                // AUDIO_BECOMING_NOISY reason.
                _exoPlayer.setHandleAudioBecomingNoisy(true);
                _exoPlayer.setMediaSource(buildMediaSource(Uri.parse(audioStreamInfo.preRoll)));
                _exoPlayer.prepare();
            } else {
                Uri uri = audioStreamInfo._uri;
                if ("x-triton".equals(uri.getScheme())) {
                    // Both players are released because a Triton player is created fresh for each
                    // stream, and ExoPlayer is not used for these URIs.
                    if (_exoPlayer != null) {
                        _exoPlayer.release();
                        _exoPlayer = null;
                    }
                    if (_tritonPlayer != null) {
                        _tritonPlayer.release();
                        _tritonPlayer = null;
                    }
                    // path is broadcaster/station name/mount, query parameters are targeting parameters
                    Bundle options;
                    List<String> pathSegments = uri.getPathSegments();
                    if (pathSegments.size() == 3) {
                        options = new Bundle(5);
                        options.putString("station_broadcaster", pathSegments.get(0));
                        options.putString("station_name", pathSegments.get(1));
                        options.putString("station_mount", pathSegments.get(2));
                        Set<String> queryParameterNames = uri.getQueryParameterNames();
                        if (queryParameterNames != null && !queryParameterNames.isEmpty()) {
                            // Each name maps to its first value, because getQueryParameter returns
                            // only the first occurrence of a repeated name.
                            HashMap<String, String> targetingParams = new HashMap<>(queryParameterNames.size());
                            for (String parameterName : queryParameterNames) {
                                targetingParams.put(parameterName, uri.getQueryParameter(parameterName));
                            }
                            // HashMap is Serializable, which lets it travel inside the options
                            // Bundle.
                            options.putSerializable("targeting_params", targetingParams);
                        }
                    } else {
                        options = null;
                    }
                    // With options null no player is created. Both fields stay null, so the state
                    // published below is STOPPED.
                    if (options != null) {
                        _tritonPlayer = new TritonPlayer(
                                this,
                                options
                        );
                        _tritonPlayer.setOnStateChangedListener(this);
                        _tritonPlayer.setOnCuePointReceivedListener(this);
                        if (playWhenReady) {
                            _tritonPlayer.play(false);
                        }
                    }
                } else {
                    if (_tritonPlayer != null) {
                        _tritonPlayer.release();
                        _tritonPlayer = null;
                    }
                    initializePlayer();
                    _exoPlayer.setPlayWhenReady(playWhenReady);
                    _exoPlayer.setPlaybackParameters(new PlaybackParameters(initialPlaybackSpeed, 1f));
                    AudioAttributes audioAttributes = new AudioAttributes.Builder()
                            .setUsage(C.USAGE_MEDIA)
                            .setContentType(type == 1 ? C.AUDIO_CONTENT_TYPE_SPEECH : C.AUDIO_CONTENT_TYPE_MUSIC)
                            .build();
                    _exoPlayer.setAudioAttributes(audioAttributes, true);
                    _exoPlayer.setHandleAudioBecomingNoisy(true);
                    _exoPlayer.setMediaSource(buildMediaSource(uri));
                    _exoPlayer.prepare();
                }
            }
        }
        // Runs on every path, including the resume-only branch, so controllers always see the
        // outcome of the call.
        updatePlaybackState(null, null);
    }

    // Stops whichever players exist but keeps them allocated for reuse. ExoPlayer's stop moves it
    // to IDLE, whose callback cancels lookups and releases the locks again; both steps are
    // harmless when repeated.
    public final void stop() {
        mediaServiceError = null;
        cancelRequests();
        if (_tritonPlayer != null) {
            _tritonPlayer.stop();
        }
        if (_exoPlayer != null) {
            _exoPlayer.setPlayWhenReady(false);
            _exoPlayer.stop();
        }
        updatePlaybackState(null, null);
        _wakeLockManager.release();
    }

    // Creates the ExoPlayer once, lazily, applies any speed requested before it existed, and
    // registers this service as its listener. The final stop runs on every call and discards
    // whatever source was loaded before.
    public final void initializePlayer() {
        if (_exoPlayer == null) {
            _exoPlayer = new ExoPlayer.Builder(this).build();
            if (_lastRequestedPlaybackSpeed != null) {
                _exoPlayer.setPlaybackParameters(new PlaybackParameters(_lastRequestedPlaybackSpeed, 1f));
                _lastRequestedPlaybackSpeed = null;
            }
            _exoPlayer.addListener(this);
        }
        _exoPlayer.stop();
    }

    // Picks the data source by file extension and the media source by inferred content type. For
    // example, a URI ending in /live.m3u8 uses the default factory with an HLS source,
    // /station.pls uses the playlist factory with a progressive source, and /ep.mp3 uses the
    // default factory with a progressive source.
    public final BaseMediaSource buildMediaSource(Uri uri) {
        String lastPathSegment = uri.getLastPathSegment();
        DefaultDataSource.Factory dataSourceFactory;
        if (lastPathSegment != null && (lastPathSegment.endsWith(".pls")
                || lastPathSegment.endsWith(".m3u"))) {
            dataSourceFactory = _playlistDataSourceFactory;
        } else {
            dataSourceFactory = _mediaDataSourceFactory;
        }
        MediaItem mediaItem = new MediaItem.Builder().setUri(uri).build();
        // A URI with no path segment always takes the progressive branch, whatever its inferred
        // type.
        if (lastPathSegment != null && Util.inferContentType(uri) == C.CONTENT_TYPE_HLS) {
            HlsMediaSource.Factory sourceFactory = new HlsMediaSource.Factory(dataSourceFactory);
            return sourceFactory.createMediaSource(mediaItem);
        } else {
            DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
            // Constant-bitrate seeking lets files without a seek table, such as many MP3s, still
            // report as seekable, using positions estimated from the bitrate.
            extractorsFactory.setConstantBitrateSeekingEnabled(true);
            ProgressiveMediaSource.Factory sourceFactory = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory);
            return sourceFactory.createMediaSource(mediaItem);
        }
    }

    // Continues onNewSong after the album art lookup. With a tuneGenieUrl, it stores any art found
    // and hands the song to a TuneGenieRequest. Without one, it records the song with the art, or
    // with the stream's default image if no art was found.
    @Override
    public final void onResponse(String albumArtLink) {
        Song song = _albumArtLinkRequest._song;
        _albumArtLinkRequest = null;
        if (!TextUtils.isEmpty(_audioStreamInfo.tuneGenieUrl)) {
            if (!TextUtils.isEmpty(albumArtLink)) {
                // An empty art result leaves the song without an image link, so TuneGenieRequest
                // may still fetch artwork for it.
                song._imageLink = albumArtLink;
            }
            if (_tuneGenieRequest != null && _tuneGenieRequest._request != null) {
                _tuneGenieRequest._request.cancel();
            }
            _tuneGenieRequest = new TuneGenieRequest(song);
            if (_tuneGenieRequest._request == null) {
                _songManager.add(song);
                updateMetadata(song);
                _tuneGenieRequest = null;
            } else {
                _requestQueue.add(_tuneGenieRequest._request);
            }
        } else {
            // For example, an empty link with defaultImageUrl "x" stores "x", and a link "y"
            // stores "y".
            song._imageLink = TextUtils.isEmpty(albumArtLink) ? _audioStreamInfo.defaultImageUrl : albumArtLink;
            _songManager.add(song);
            updateMetadata(song);
        }
    }

    @Override
    public final void onErrorResponse(VolleyError error) {
        Log.w("MediaService", "Error loading album art link: " + error.getMessage(), error);
        onResponse(null);
    }

    // Cancels and forgets all three lookups. Canceled Volley requests do not call their listeners,
    // so a late response for an earlier song cannot overwrite newer metadata.
    public final void cancelRequests() {
        if (_albumArtLinkRequest != null) {
            _albumArtLinkRequest.cancel();
            _albumArtLinkRequest = null;
        }
        if (_tuneGenieRequest != null) {
            if (_tuneGenieRequest._request != null) {
                _tuneGenieRequest._request.cancel();
            }
            _tuneGenieRequest = null;
        }
        if (_dfpAdRequest != null) {
            _dfpAdRequest.cancel();
            _dfpAdRequest = null;
        }
    }

    @Override
    public final void onNewSong(Song song) {
        // Canceling first means that only the newest song's lookups can ever complete.
        cancelRequests();
        if (song != null && _audioStreamInfo != null) {
            // The art lookup runs only when enabled and when the song has no image yet. Its
            // callbacks, this service's onResponse and onErrorResponse, continue the chain.
            if (_audioStreamInfo.shouldLoadAlbumArt && TextUtils.isEmpty(song._imageLink)) {
                _albumArtLinkRequest = new AlbumArtLinkRequest(this, song, this, this);
                _requestQueue.add(_albumArtLinkRequest);
            } else if (!TextUtils.isEmpty(_audioStreamInfo.tuneGenieUrl)) {
                if (_tuneGenieRequest != null && _tuneGenieRequest._request != null) {
                    _tuneGenieRequest._request.cancel();
                }
                _tuneGenieRequest = new TuneGenieRequest(song);
                if (_tuneGenieRequest._request == null) {
                    _songManager.add(song);
                    updateMetadata(song);
                    _tuneGenieRequest = null;
                } else {
                    _requestQueue.add(_tuneGenieRequest._request);
                }
            } else {
                _songManager.add(song);
                updateMetadata(song);
            }
        } else {
            updateMetadata(null);
        }
    }

    // Records the ad cue and republishes with the cue bundle, so controllers receive it as a
    // TRITON_AD custom action on that one state. A null bundle just republishes without it.
    public final void onNewTritonAd(Bundle cuePointInfo) {
        if (cuePointInfo != null && _audioStreamInfo != null) {
            _songManager.add(new TritonAd(cuePointInfo, new Date(), _audioStreamInfo.name, _audioStreamInfo.id));
        }
        updatePlaybackState(cuePointInfo, null);
    }

    // Returns false only when there is no queue and no stream info, which lets callers fall back
    // to the delegate. With a queue, it rebuilds the stream info from the current item, using the
    // queue title and the speed from ExoPlayer, or else the pending requested speed.
    public final boolean restart(boolean playWhenReady) {
        mediaServiceError = null;
        AudioStreamInfo restartAudioStreamInfo;
        if (_queueCurrentPosition != -1) {
            String queueTitle = null;
            CharSequence title = _mediaSession.getController().getQueueTitle();
            if (title != null) {
                queueTitle = title.toString();
            }
            PlaybackParameters params = _exoPlayer != null ? _exoPlayer.getPlaybackParameters() : null;
            if (params != null) {
                restartAudioStreamInfo = new AudioStreamInfo(_queueItems.get(_queueCurrentPosition), queueTitle, params.speed);
            } else {
                restartAudioStreamInfo = new AudioStreamInfo(_queueItems.get(_queueCurrentPosition), queueTitle, _lastRequestedPlaybackSpeed);
            }
        } else {
            restartAudioStreamInfo = _audioStreamInfo;
            if (restartAudioStreamInfo != null) {
                // Clearing the field makes play's equality check fail, so the same stream is
                // really reloaded even while it plays.
                _audioStreamInfo = null;
            } else {
                return false;
            }
        }
        play(restartAudioStreamInfo, playWhenReady);
        return true;
    }

    // The Triton player reports 1 while connecting or playing, and 0 otherwise. ExoPlayer reports
    // its set speed only in READY or BUFFERING with playWhenReady on. For example, paused at speed
    // 1.5 gives 0, and playing gives 1.5.
    public final float getPlaybackSpeed() {
        if (_tritonPlayer != null) {
            // 203 = playing, 201 = connecting
            return _tritonPlayer.getState() == 203 || _tritonPlayer.getState() == 201 ? 1f : 0f;
        } else if (_exoPlayer != null) {
            return (_exoPlayer.getPlaybackState() == Player.STATE_READY || _exoPlayer.getPlaybackState() == Player.STATE_BUFFERING)
                    && _exoPlayer.getPlayWhenReady() ? _exoPlayer.getPlaybackParameters().speed : 0f;
        }
        return 0f;
    }

    // Counts a loaded but paused ExoPlayer as playing, so callers that need to tell the two apart
    // also check isPaused.
    public final boolean isPlaying() {
        return (_tritonPlayer != null && (_tritonPlayer.getState() == 203 || _tritonPlayer.getState() == 201))
                || (_exoPlayer != null
                       && (_exoPlayer.getPlaybackState() == Player.STATE_READY || _exoPlayer.getPlaybackState() == Player.STATE_BUFFERING));
    }

    // Only ExoPlayer can be paused. A Triton stream is either playing, connecting or not playing.
    public final boolean isPaused() {
        return _exoPlayer != null
                && (_exoPlayer.getPlaybackState() == Player.STATE_READY || _exoPlayer.getPlaybackState() == Player.STATE_BUFFERING)
                && !_exoPlayer.getPlayWhenReady();
    }

    // Pairs a partial CPU wake lock with a Wi-Fi lock so streaming continues with the screen off.
    // Both locks count references by default, so the isHeld checks keep one acquire and one
    // release balanced however often they are called.
    public class WakeLockManager {
        public final PowerManager.WakeLock _powerLock;
        public final WifiManager.WifiLock _wifiLock;

        /**
         * Uses the application context, and WIFI_MODE_FULL keeps the Wi-Fi radio active while the
         * lock is held.
         */
        public WakeLockManager() {
            Context appContext = getApplicationContext();

            // wake lock
            PowerManager powerManager = (PowerManager)appContext.getSystemService(Context.POWER_SERVICE);
            //noinspection ConstantConditions
            _powerLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MediaService");

            // Wifi lock
            WifiManager wifiManager = (WifiManager)appContext.getSystemService(Context.WIFI_SERVICE);
            //noinspection ConstantConditions
            _wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "MediaService");
        }

        public final void acquire() {
            if (!_powerLock.isHeld()) {
                _powerLock.acquire();
            }
            if (!_wifiLock.isHeld()) {
                _wifiLock.acquire();
            }
        }

        public final void release() {
            if (_powerLock.isHeld()) {
                _powerLock.release();
            }
            if (_wifiLock.isHeld()) {
                _wifiLock.release();
            }
        }
    }

    // Works only for clients in the same process, which receive this service object itself.
    public class LocalBinder extends Binder {
        public final MediaService getMediaService() {
            return MediaService.this;
        }
    }

    @Nullable
    public final MediaFeatureProvider.MediaLogger getMediaLogger() {
        return _mediaLogger;
    }

    public final MediaSessionCompat getMediaSession() {
        return _mediaSession;
    }

    // Parses the fetched feed text with DfpAd.FEED_PATTERN. The first match's three groups become
    // a DfpAd, stamped with the time of receipt and the current stream.
    public class DfpAdListener implements Response.Listener<String>, Response.ErrorListener {

        @Override
        public final void onErrorResponse(VolleyError error) {
            Log.e("MediaService", "Error loading DFP ad link: " + error.getMessage(), error);
            // A failed fetch is treated like an empty feed, so the state is still republished,
            // just without an ad.
            onResponse(null);
        }

        @Override
        public final void onResponse(String feedText) {
            _dfpAdRequest = null;
            DfpAd ad = null;
            // Reads the stream info at response time, so the ad is attributed to whatever is
            // loaded when the feed arrives.
            AudioStreamInfo audioStreamInfo = _audioStreamInfo;
            if (audioStreamInfo != null && feedText != null) {
                Matcher matcher = DfpAd.FEED_PATTERN.matcher(feedText);
                if (matcher.find()) {
                    ad = new DfpAd(matcher.group(1), matcher.group(2), matcher.group(3), new Date(), audioStreamInfo.name, audioStreamInfo.id);
                }
            }
            Log.d("MediaService", (ad == null ? "Triton DFP Ad Not Created: " : "Triton DFP Ad Created: ") + feedText);
            if (ad != null) {
                _songManager.add(ad);
            }
            // Republishes even when no ad was built. With an ad, it appears once as a DFP_AD
            // custom action.
            updatePlaybackState(null, ad);
        }
    }

    // Turns session controller commands into calls on the service. Most handlers clear
    // mediaServiceError first, so an old error disappears on the next user action.
    public class ServiceMediaSessionCallback extends MediaSessionCompat.Callback {
        /**
         * Resumes a paused ExoPlayer. If nothing is playing, it restarts; if there is nothing to
         * restart, it asks the delegate to play anything. Pressing play while already playing, and
         * not paused, does nothing.
         */
        @Override
        public final void onPlay() {
            Log.d("MediaService", "onPlay");
            if (isPlaying()) {
                // for updating play/pause button in remote auto
                if (isPaused()) {
                    mediaServiceError = null;
                    if (isPaused()) {
                        if (_tritonPlayer != null) {
                            _tritonPlayer.play(false);
                        }
                        if (_exoPlayer != null) {
                            _exoPlayer.setPlayWhenReady(true);
                        }
                    }
                    updatePlaybackState(null, null);
                }
            } else if (!restart(true) && _mediaSessionDelegate != null) {
                _mediaSessionDelegate.onPlayAnything();
            }
        }

        @Override
        public final void onStop() {
            Log.d("MediaService", "onStop");
            // Stop is handled as pause, so type 1 sources and pre-rolls stay loaded instead of
            // being torn down.
            onPause();
        }

        @Override
        public final void onPause() {
            Log.d("MediaService", "onPause");
            if (_audioStreamInfo != null && (_audioStreamInfo.type == 1 || _audioStreamInfo.preRoll != null)) {
                mediaServiceError = null;
                // on-demand audio and pre-rolls pause instead of stopping
                if (_tritonPlayer != null) {
                    _tritonPlayer.stop();
                }
                if (_exoPlayer != null) {
                    _exoPlayer.setPlayWhenReady(false);
                }
                updatePlaybackState(null, null);
            } else {
                stop();
            }
        }

        @Override
        public final void onSkipToNext() {
            mediaServiceError = null;
            if (_queueCurrentPosition != -1) {
                int nextQueueCurrentPosition = _queueCurrentPosition + 1;
                if (nextQueueCurrentPosition < _queueItems.size()) {
                    _queueCurrentPosition = nextQueueCurrentPosition;
                    restart(true);
                }
            }
        }

        @Override
        public final void onSkipToPrevious() {
            mediaServiceError = null;
            if (_queueCurrentPosition != -1) {
                int previousQueueCurrentPosition = _queueCurrentPosition - 1;
                if (previousQueueCurrentPosition >= 0 && _queueItems.size() > 0) {
                    _queueCurrentPosition = previousQueueCurrentPosition;
                    restart(true);
                }
            }
        }

        @Override
        public final void onSkipToQueueItem(long id) {
            int index = (int)id;
            mediaServiceError = null;
            if (_queueCurrentPosition != -1 && (index >= 0 && index < _queueItems.size())) {
                String queueTitle = null;
                CharSequence title = _mediaSession.getController().getQueueTitle();
                if (title != null) {
                    queueTitle = title.toString();
                }
                PlaybackParameters params = _exoPlayer != null ? _exoPlayer.getPlaybackParameters() : null;
                Float speed = params != null ? Float.valueOf(params.speed) : _lastRequestedPlaybackSpeed;
                AudioStreamInfo audioStreamInfo = new AudioStreamInfo(_queueItems.get(index), queueTitle, speed);
                _queueCurrentPosition = index;
                play(audioStreamInfo, true);
            }
        }

        @Override
        public final void onCommand(String command, Bundle extras, ResultReceiver cb) {
            Log.d("MediaService", "onCommand: " + command);
            switch (command) {
                case "com.quavaren.media.service.COMMAND_QUEUE_AUTO_ADVANCE_ON": {
                    mediaServiceError = null;
                    _queueAutoAdvance = true;
                    // apply writes the preference in the background, while the in-memory flag
                    // changes right away.
                    @SuppressLint("CommitPrefEdits")
                    SharedPreferences.Editor edit = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
                    edit.putBoolean("queue_auto_advance", _queueAutoAdvance).apply();
                    // Republishes only when a stream is loaded, because STATE_NONE carries no
                    // extras to show the new flag.
                    if (_audioStreamInfo != null) {
                        updatePlaybackState(null, null);
                    }
                    break;
                }
                case "com.quavaren.media.service.COMMAND_QUEUE_AUTO_ADVANCE_OFF": {
                    mediaServiceError = null;
                    _queueAutoAdvance = false;
                    @SuppressLint("CommitPrefEdits")
                    SharedPreferences.Editor edit = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
                    edit.putBoolean("queue_auto_advance", _queueAutoAdvance).apply();
                    if (_audioStreamInfo != null) {
                        updatePlaybackState(null, null);
                    }
                    break;
                }
                case "com.quavaren.media.service.COMMAND_RESTART": {
                    restart(true);
                    break;
                }
                case "com.quavaren.media.service.COMMAND_ERROR": {
                    // Lets a client report an error. Type 1 sources pause and others stop; then
                    // STATE_ERROR is published with the message and the same extras and actions
                    // that updatePlaybackState builds, plus the ExoPlayer error, or else the
                    // Triton error. mediaServiceError has just been cleared on both paths, so it
                    // is never attached here.
                    String errorMessage = extras != null ? extras.getString("message") : null;
                    if (_audioStreamInfo != null && _audioStreamInfo.type == 1) {
                        // on-demand audio pauses instead of stopping
                        mediaServiceError = null;
                        if (_tritonPlayer != null) {
                            _tritonPlayer.stop();
                        }
                        if (_exoPlayer != null) {
                            _exoPlayer.setPlayWhenReady(false);
                        }
                        updatePlaybackState(null, null);
                    } else {
                        stop();
                    }
                    Bundle playerExtras = new Bundle(6);
                    playerExtras.putBoolean("queueAutoAdvance", _queueAutoAdvance);
                    playerExtras.putInt("queuePosition", _queueCurrentPosition);
                    if (_audioStreamInfo != null) {
                        playerExtras.putString("originalUri", _audioStreamInfo.initialUrl);
                        playerExtras.putString("remoteUri", _audioStreamInfo.remoteUrl);
                        playerExtras.putBoolean("isStreaming", !"file".equalsIgnoreCase(_audioStreamInfo._uri.getScheme()));
                    }
                    ExoPlaybackException exoPlaybackException = _exoPlayer != null ? _exoPlayer.getPlayerError() : null;
                    if (exoPlaybackException != null) {
                        Log.d("MediaService", "Got playback error.", exoPlaybackException);
                        MediaServiceError.NetworkSnapshot snapshot = _connectivityActionBroadcastReceiver.getNetworkSnapshot();
                        MediaServiceError wrappedException = wrapPlaybackError(exoPlaybackException, _audioStreamInfo, snapshot);
                        playerExtras.putParcelable("error", wrappedException);
                    } else if (_lastTritonError != 0) {
                        MediaServiceError.NetworkSnapshot snapshot = _connectivityActionBroadcastReceiver.getNetworkSnapshot();
                        playerExtras.putParcelable("error", wrapTritonError(_lastTritonError, _audioStreamInfo, snapshot));
                    }
                    PlaybackStateCompat.Builder playbackStateBuilder = new PlaybackStateCompat.Builder();
                    playbackStateBuilder.setExtras(playerExtras);
                    long actions = PlaybackStateCompat.ACTION_PLAY
                            | PlaybackStateCompat.ACTION_PAUSE
                            | PlaybackStateCompat.ACTION_STOP
                            | PlaybackStateCompat.ACTION_PREPARE_FROM_URI;
                    if (_mediaSessionDelegate != null) {
                        actions |= _mediaSessionDelegate.getSupportedActions();
                    }
                    if (_queueCurrentPosition != -1) {
                        actions |= PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                                | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                                | PlaybackStateCompat.ACTION_SKIP_TO_QUEUE_ITEM;
                        playbackStateBuilder.setActiveQueueItemId(_queueCurrentPosition);
                    }
                    playbackStateBuilder.setActions(actions);
                    // A position of -1 is PLAYBACK_POSITION_UNKNOWN.
                    playbackStateBuilder.setState(PlaybackStateCompat.STATE_ERROR, -1, getPlaybackSpeed());
                    playbackStateBuilder.setErrorMessage(PlaybackStateCompat.ERROR_CODE_APP_ERROR, errorMessage);
                    PlaybackStateCompat playbackState = playbackStateBuilder.build();
                    _mediaSession.setPlaybackState(playbackState);
                    break;
                }
                // Without a player, the speed is kept and applied when initializePlayer creates
                // one, but play's initial speed then replaces it. A missing playbackSpeed extra
                // means 1.
                case "com.quavaren.media.service.COMMAND_PLAYBACK_SPEED": {
                    float speed = extras.getFloat("playbackSpeed", 1f);
                    if (_exoPlayer != null) {
                        _lastRequestedPlaybackSpeed = null;
                        _exoPlayer.setPlaybackParameters(new PlaybackParameters(speed, 1f));
                    } else {
                        _lastRequestedPlaybackSpeed = speed;
                    }
                    break;
                }
                // The class loader must be set before QueueItem parcelables can be read from the
                // extras. A null queue stops playback and clears the queue. Otherwise playback
                // stops unless the item at currentIndex is what is playing, and the items are
                // published as session queue items.
                case "com.quavaren.media.service.COMMAND_SET_QUEUE": {
                    try {
                        extras.setClassLoader(QueueItem.class.getClassLoader());
                        List<QueueItem> queueItems = extras.getParcelableArrayList("queue");
                        int currentIndex = extras.getInt("currentIndex");
                        String title = extras.getString("queueTitle");
                        mediaServiceError = null;
                        if (queueItems == null) {
                            if (isPlaying()) {
                                stop();
                            }
                            mediaServiceError = null;
                            _mediaSession.setQueue(null);
                            _queueCurrentPosition = -1;
                            _queueItems = null;
                        } else {
                            if (isPlaying()) {
                                // keep playing only if the current queue item is what's playing
                                if (queueItems.size() > currentIndex) {
                                    QueueItem queueItem = queueItems.get(currentIndex);
                                    String localUri = queueItem._fileUri;
                                    Uri _localUri = null;
                                    if (localUri != null) {
                                        _localUri = Uri.parse(localUri);
                                    }
                                    String uri = queueItem._mediaUri.toString();
                                    if (_audioStreamInfo == null || (!_audioStreamInfo.initialUrl.equals(uri) && !_audioStreamInfo._uri.equals(_localUri))) {
                                        stop();
                                    }
                                } else {
                                    stop();
                                }
                            }

                            List<MediaSessionCompat.QueueItem> itemList = new ArrayList<>(queueItems.size());

                            // Ids follow list positions starting at 0, which onSkipToQueueItem
                            // relies on to turn an id into an index.
                            long currentId = 0;
                            for (QueueItem item : queueItems) {
                                MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder();
                                builder.setMediaUri(item._mediaUri);
                                builder.setTitle(item._name);
                                String imageUri = item._imageUri;
                                builder.setIconUri(imageUri != null ? Uri.parse(imageUri) : null);
                                builder.setMediaId(item._mediaId);
                                String fileUri = item._fileUri;
                                // The file URI travels in the extras under FILE_URI. When the item
                                // already has an extras bundle, that same bundle is modified and
                                // reused.
                                if (!TextUtils.isEmpty(fileUri)) {
                                    Bundle extraData = item._extras;
                                    if (extraData == null) {
                                        extraData = new Bundle(1);
                                    }
                                    extraData.putString("com.quavaren.media.service.QueueItem.FILE_URI", fileUri);
                                    builder.setExtras(extraData);
                                } else if (item._extras != null) {
                                    builder.setExtras(item._extras);
                                }
                                itemList.add(new MediaSessionCompat.QueueItem(builder.build(), currentId));
                                currentId++;
                            }
                            _mediaSession.setQueueTitle(title);
                            _mediaSession.setQueue(itemList);
                            // currentIndex is stored as given, and getInt returns 0 when it is
                            // absent. Senders must send an index that is valid for the list.
                            _queueCurrentPosition = currentIndex;
                            _queueItems = queueItems;
                        }
                    } catch (BadParcelableException e) {
                        Log.w("MediaService", "badParcelableException for set queue", e);
                        // Logged for diagnosis, then rethrown to the session framework.
                        throw e;
                    }
                    break;
                }
                case "com.quavaren.media.service.COMMAND_SET_QUEUE_TITLE": {
                    String title = extras.getString("queueTitle");
                    _mediaSession.setQueueTitle(title);
                    break;
                }
            }
        }

        @Override
        public final void onPlayFromMediaId(String mediaId, Bundle extras) {
            Log.d("MediaService", "onPlayFromMediaId: " + mediaId);
            if (_mediaSessionDelegate != null) {
                _mediaSessionDelegate.onPlayFromMediaId(mediaId, extras);
            }
        }

        @Override
        public final void onPlayFromUri(Uri uri, Bundle bundle) {
            Log.d("MediaService", "onPlayFromUri: " + uri);
            mediaServiceError = null;
            _mediaSession.setQueue(null);
            _queueCurrentPosition = -1;
            _queueItems = null;
            if (_mediaSessionDelegate != null) {
                _mediaSessionDelegate.onPlayFromUri(uri, bundle);
            }
            play(new AudioStreamInfo(uri, bundle), true);
        }

        @Override
        public final void onPlayFromSearch(String query, Bundle extras) {
            Log.d("MediaService", "onPlayFromSearch: " + query);
            if (_mediaSessionDelegate != null) {
                _mediaSessionDelegate.onPlayFromSearch(query, extras);
            }
        }

        @Override
        public final void onPrepare() {
            Log.d("MediaService", "onPrepare");
            if (!isPlaying()) {
                if (!restart(false) && _mediaSessionDelegate != null) {
                    _mediaSessionDelegate.onPrepareAnything();
                }
            }
        }

        @Override
        public final void onPrepareFromMediaId(String mediaId, Bundle extras) {
            Log.d("MediaService", "onPrepareFromMediaId: " + mediaId);
            if (_mediaSessionDelegate != null) {
                _mediaSessionDelegate.onPrepareFromMediaId(mediaId, extras);
            }
        }

        @Override
        public final void onPrepareFromUri(Uri uri, Bundle bundle) {
            Log.d("MediaService", "onPrepareFromUri: " + uri);
            if (_mediaSessionDelegate != null) {
                _mediaSessionDelegate.onPrepareFromUri(uri, bundle);
            }
        }

        @Override
        public final void onPrepareFromSearch(String query, Bundle extras) {
            Log.d("MediaService", "onPrepareFromSearch: " + query);
            if (_mediaSessionDelegate != null) {
                _mediaSessionDelegate.onPrepareFromSearch(query, extras);
            }
        }

        @Override
        public final void onCustomAction(String action, Bundle extras) {
        }

        @Override
        public final void onSeekTo(long position) {
            mediaServiceError = null;
            if (_exoPlayer != null) {
                // publish a rewinding / fast forwarding state before seeking
                PlaybackStateCompat playbackState = _mediaSession.getController().getPlaybackState();
                if (playbackState != null) {
                    int repairedState;
                    if (position < playbackState.getPosition()) {
                        repairedState = PlaybackStateCompat.STATE_REWINDING;
                    } else {
                        repairedState = PlaybackStateCompat.STATE_FAST_FORWARDING;
                    }
                    _mediaSession.setPlaybackState(new PlaybackStateCompat.Builder(playbackState)
                            .setState(repairedState, position, playbackState.getPlaybackSpeed(), playbackState.getLastPositionUpdateTime())
                            .build());
                }
                _exoPlayer.seekTo(position);
            }
        }
    }

    // Builds session metadata from a song: album, artist, title, stream name, art, a JSON blob,
    // download status and media id. A null song restores the generic station metadata.
    public final void updateMetadata(Song song) {
        if (song != null) {
            MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();

            builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, song._album);
            builder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, song._artistName);
            builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, song._title);

            // put stream name in MEDIA_KEY_COMPOSER
            builder.putString(MediaMetadataCompat.METADATA_KEY_COMPOSER, song._streamName);
            if (!TextUtils.isEmpty(song._imageLink)) {
                builder.putString(MediaMetadataCompat.METADATA_KEY_ART_URI, song._imageLink);
            }

            // put play time, stream id and info link as JSON in the Writer field
            try {
                // Produces {"t":<played-at millis>,"d":<stream id>,"l":<info link>}.
                // JSONObject.put with a null value removes the key, so a song without an info link
                // has no "l".
                builder.putString(MediaMetadataCompat.METADATA_KEY_WRITER, new JSONObject()
                        .put("t", song._playedAt.getTime())
                        .put("d", song._streamId)
                        .put("l", song._infoLink)
                        .toString());
            } catch (JSONException e) {
                // Do nothing
            }

            MediaMetadataCompat metadataCompat = builder.build();

            // A second builder, seeded from the first result, adds the download status and the
            // media id.
            MediaMetadataCompat.Builder newBuilder = new MediaMetadataCompat.Builder(metadataCompat);

            newBuilder.putLong(
                    MediaMetadataCompat.METADATA_KEY_DOWNLOAD_STATUS,
                    "file".equalsIgnoreCase(_audioStreamInfo._uri.getScheme()) ?
                            MediaDescriptionCompat.STATUS_DOWNLOADED :
                            MediaDescriptionCompat.STATUS_NOT_DOWNLOADED
            );

            if (!TextUtils.isEmpty(_audioStreamInfo.mediaId)) {
                // Add media id if set
                newBuilder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, _audioStreamInfo.mediaId);
                newBuilder.build();
            }

            _mediaSession.setMetadata(newBuilder.build());
        } else {
            _mediaSession.setMetadata(buildGenericMetadata());
        }
    }

    // Rebuilds the whole state from the fields on every call. The two arguments are one-time ad
    // payloads attached only to this one publication.
    public final void updatePlaybackState(Bundle cuePointInfo, DfpAd dfpAd) {
        PlaybackStateCompat.Builder playbackStateBuilder = new PlaybackStateCompat.Builder();

        // With nothing loaded, the state is STATE_NONE with only the delegate's actions, and no
        // extras or error.
        if (_audioStreamInfo == null) {
            long actions = 0;
            if (_mediaSessionDelegate != null) {
                actions = _mediaSessionDelegate.getSupportedActions();
            }
            playbackStateBuilder.setActions(actions);
            playbackStateBuilder.setState(PlaybackStateCompat.STATE_NONE, 0, 0, SystemClock.elapsedRealtime());
            _mediaSession.setPlaybackState(playbackStateBuilder.build());
            return;
        }

        // Controllers read these extras to show the auto-advance flag, the queue index, the source
        // URIs, whether the source is a file, and whether a pre-roll is active.
        Bundle playerExtras = new Bundle(6);
        playerExtras.putBoolean("queueAutoAdvance", _queueAutoAdvance);
        playerExtras.putInt("queuePosition", _queueCurrentPosition);
        playerExtras.putString("originalUri", _audioStreamInfo.initialUrl);
        playerExtras.putString("remoteUri", _audioStreamInfo.remoteUrl);
        playerExtras.putBoolean("isStreaming", !"file".equalsIgnoreCase(_audioStreamInfo._uri.getScheme()));
        playerExtras.putBoolean("isPreroll", _audioStreamInfo.preRoll != null && !_audioStreamInfo.preRoll.isEmpty());

        // Errors are checked in order: ExoPlayer's own error first, then mediaServiceError, then
        // the Triton error code. Only the first one found is attached.
        MediaServiceError errorToPublish = null;
        ExoPlaybackException exoPlaybackException = _exoPlayer != null ? _exoPlayer.getPlayerError() : null;
        if (exoPlaybackException != null) {
            Log.d("MediaService", "Got playback error.", exoPlaybackException);
            MediaServiceError.NetworkSnapshot snapshot = _connectivityActionBroadcastReceiver.getNetworkSnapshot();
            MediaServiceError wrappedException = wrapPlaybackError(exoPlaybackException, _audioStreamInfo, snapshot);
            errorToPublish = wrappedException;
        } else if (mediaServiceError != null) {
            Log.d("MediaService", "Got media service error: " + mediaServiceError);
            errorToPublish = mediaServiceError;
        } else if (_lastTritonError != 0) {
            // Triton error
            MediaServiceError.NetworkSnapshot snapshot = _connectivityActionBroadcastReceiver.getNetworkSnapshot();
            errorToPublish = wrapTritonError(_lastTritonError, _audioStreamInfo, snapshot);
        }
        if (errorToPublish != null) {
            playerExtras.putParcelable("error", errorToPublish);
        }
        playbackStateBuilder.setExtras(playerExtras);

        // These base actions are advertised whenever a stream is loaded, whatever the player
        // state.
        long actions = PlaybackStateCompat.ACTION_PLAY
                | PlaybackStateCompat.ACTION_PAUSE
                | PlaybackStateCompat.ACTION_STOP
                | PlaybackStateCompat.ACTION_PREPARE_FROM_URI;
        if (_mediaSessionDelegate != null) {
            actions |= _mediaSessionDelegate.getSupportedActions();
        }
        if (_queueCurrentPosition != -1) {
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                    | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                    | PlaybackStateCompat.ACTION_SKIP_TO_QUEUE_ITEM;
            playbackStateBuilder.setActiveQueueItemId(_queueCurrentPosition);
        }
        // Seeking is advertised only for a loaded, seekable ExoPlayer item that is not an ad.
        // Triton streams never advertise it.
        if (_exoPlayer != null
                && !_exoPlayer.getCurrentTimeline().isEmpty()
                && !_exoPlayer.isPlayingAd()
                && _exoPlayer.isCurrentMediaItemSeekable()) {
            actions |= PlaybackStateCompat.ACTION_SEEK_TO;
        }

        playbackStateBuilder.setActions(actions);

        int state;
        long position = PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN;
        // Not playing, paused, or suppressed gives PAUSED when isPaused is true and STOPPED
        // otherwise. For example, ExoPlayer in READY with playWhenReady on but suppressed gives
        // STOPPED, because isPaused requires playWhenReady off.
        if (!isPlaying() || _exoPlayer != null && (!_exoPlayer.getPlayWhenReady() || _exoPlayer.getPlaybackSuppressionReason() != Player.PLAYBACK_SUPPRESSION_REASON_NONE)) {
            if (isPaused()) {
                state = PlaybackStateCompat.STATE_PAUSED;
            } else {
                state = PlaybackStateCompat.STATE_STOPPED;
            }
            // A position is published only for type 1 sources. Every other type keeps the position
            // unknown.
            if (_exoPlayer != null && (_audioStreamInfo == null || _audioStreamInfo.type == 1)) {
                position = _exoPlayer.getCurrentPosition();
            }
            float playbackSpeed = getPlaybackSpeed();
            //noinspection deprecation
            playbackStateBuilder.setState(state, position, playbackSpeed, SystemClock.elapsedRealtime());
        } else {
            // Triton state 201 = connecting
            if (_tritonPlayer != null && _tritonPlayer.getState() == 201) {
                // Triton state 201 and ExoPlayer buffering both map to BUFFERING, and everything
                // else that is playing maps to PLAYING.
                state = PlaybackStateCompat.STATE_BUFFERING;
            } else if (_exoPlayer != null && _exoPlayer.getPlaybackState() == Player.STATE_BUFFERING) {
                state = PlaybackStateCompat.STATE_BUFFERING;
            } else {
                state = PlaybackStateCompat.STATE_PLAYING;
            }
            if (_exoPlayer != null && (_audioStreamInfo == null || _audioStreamInfo.type == 1)) {
                position = _exoPlayer.getCurrentPosition();
            }
            float playbackSpeed = getPlaybackSpeed();
            playbackStateBuilder.setState(state, position, playbackSpeed, SystemClock.elapsedRealtime());
        }
        if (_exoPlayer != null) {
            playbackStateBuilder.setBufferedPosition(_exoPlayer.getBufferedPosition());
        }

        // The cue bundle is wrapped under TRITON_CUE_POINT in a custom action, where controllers
        // pick it up.
        if (cuePointInfo != null) {
            Bundle extras = new Bundle(1);
            extras.putBundle("com.quavaren.media.service.TRITON_CUE_POINT", cuePointInfo);

            playbackStateBuilder.addCustomAction(new PlaybackStateCompat.CustomAction.Builder("com.quavaren.media.service.TRITON_AD", "ad", android.R.drawable.ic_dialog_info).setExtras(extras).build());
        }
        // The ad's fields use short keys: a is the ad unit, s the size, c the cart, t the
        // played-at millis, d the stream id and p the stream name.
        if (dfpAd != null) {
            Bundle extras = new Bundle(1);
            Bundle dfpExtras = new Bundle(6);
            dfpExtras.putString("a", dfpAd._adUnit);
            dfpExtras.putString("s", dfpAd._size);
            dfpExtras.putString("c", dfpAd._cart);
            dfpExtras.putLong("t", dfpAd._playedAt.getTime());
            dfpExtras.putInt("d", dfpAd._streamId);
            dfpExtras.putString("p", dfpAd._streamName);
            extras.putBundle("com.quavaren.media.service.DFP_AD", dfpExtras);

            playbackStateBuilder.addCustomAction(new PlaybackStateCompat.CustomAction.Builder("com.quavaren.media.service.DFP_AD", "dfp-ad", android.R.drawable.ic_dialog_info).setExtras(extras).build());
        }

        PlaybackStateCompat playbackState = playbackStateBuilder.build();
        _mediaSession.setPlaybackState(playbackState);
        // The notification starts for playing, buffering and paused states. It is removed only in
        // onUnbind and cleanup, never here.
        if (playbackState.getState() == PlaybackStateCompat.STATE_PLAYING
                || playbackState.getState() == PlaybackStateCompat.STATE_BUFFERING
                || playbackState.getState() == PlaybackStateCompat.STATE_PAUSED) {
            _mediaNotificationManager.startNotification();
        }
    }

    // When the stream name equals the app label, the title is the app label and a subtitle is
    // added only if one is set. Otherwise the title is the stream name and the subtitle falls back
    // to the label. For example, name "Morning Show" with no subtitle and label "Radio" gives
    // title "Morning Show" and subtitle "Radio".
    public final MediaMetadataCompat buildGenericMetadata() {
        if (_audioStreamInfo == null) {
            return new MediaMetadataCompat.Builder().build();
        }
        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
        builder.putLong(
                MediaMetadataCompat.METADATA_KEY_DOWNLOAD_STATUS,
                "file".equalsIgnoreCase(_audioStreamInfo._uri.getScheme()) ?
                        MediaDescriptionCompat.STATUS_DOWNLOADED :
                        MediaDescriptionCompat.STATUS_NOT_DOWNLOADED
        );
        String appName = getPackageManager().getApplicationLabel(getApplicationInfo()).toString();
        if (_audioStreamInfo.name.equals(appName)) {
            builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, appName);
            builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, appName);
            if (_audioStreamInfo.subtitle != null) {
                builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, _audioStreamInfo.subtitle);
                builder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, _audioStreamInfo.subtitle);
            }
        } else {
            builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, _audioStreamInfo.name);
            builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, _audioStreamInfo.name);
            builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, _audioStreamInfo.subtitle != null ? _audioStreamInfo.subtitle : appName);
            builder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, _audioStreamInfo.subtitle != null ? _audioStreamInfo.subtitle : appName);
        }
        // One default image fills all three art keys, because different controllers read different
        // keys.
        if (_audioStreamInfo.defaultImageUrl != null && !_audioStreamInfo.defaultImageUrl.isEmpty()) {
            String defaultImageUrl = _audioStreamInfo.defaultImageUrl;
            builder.putString(MediaMetadataCompat.METADATA_KEY_ART_URI, defaultImageUrl);
            builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, defaultImageUrl);
            builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, defaultImageUrl);
        }
        if (!TextUtils.isEmpty(_audioStreamInfo.mediaId)) {
            // Add media id if set
            builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, _audioStreamInfo.mediaId);
        }
        return builder.build();
    }

    // Negative values such as C.TIME_UNSET change nothing. Otherwise it copies the current session
    // metadata, or generic metadata when there is none, and adds the duration.
    public final void setMetadataDuration(long duration) {
        if (duration >= 0) {
            MediaMetadataCompat metadata = _mediaSession.getController().getMetadata();
            MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder(metadata == null ? buildGenericMetadata() : metadata);
            builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration);
            metadata = builder.build();
            _mediaSession.setMetadata(metadata);
        }
    }

    // Refreshes a network snapshot on every connectivity broadcast. getNetworkSnapshot creates one
    // lazily when an error needs it before any broadcast has arrived.
    public class ConnectivityActionBroadcastReceiver extends BroadcastReceiver {

        public ConnectivityManager _connectivityManager;
        public MediaServiceError.NetworkSnapshot networkSnapshot;

        /**
         * Returns the cached snapshot. It returns null only when the connectivity service is
         * unavailable.
         */
        public final MediaServiceError.NetworkSnapshot getNetworkSnapshot() {
            if (networkSnapshot == null) {
                if (_connectivityManager == null) {
                    _connectivityManager = (ConnectivityManager)MediaService.this.getSystemService(CONNECTIVITY_SERVICE);
                }
                if (_connectivityManager != null) {
                    networkSnapshot = new MediaServiceError.NetworkSnapshot(_connectivityManager);
                    Log.d("MediaService", "New Network Snapshot: " + networkSnapshot);
                }
            }
            return networkSnapshot;
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            if (_connectivityManager == null) {
                _connectivityManager = (ConnectivityManager)MediaService.this.getSystemService(CONNECTIVITY_SERVICE);
            }
            if (_connectivityManager != null) {
                networkSnapshot = new MediaServiceError.NetworkSnapshot(_connectivityManager);
                Log.d("MediaService", "New Network Snapshot from Broadcast: " + networkSnapshot);
                Network network = _connectivityManager.getActiveNetwork();
                NetworkCapabilities capabilities;
                // The computed result is used only for the log line below. Playback does not react
                // to it.
                boolean result = network != null
                        && (capabilities = _connectivityManager.getNetworkCapabilities(network)) != null
                        && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET); // not actually validated
                Log.w("MediaService", "CONNECTIVITY ACTION - " + (result ? "connected" : "disconnected"));
                // The broadcast extras are logged key by key for diagnosis.
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    for (String key : extras.keySet()) {
                        Log.w("MediaService", "key [" + key + "]: " + extras.get(key));
                    }
                } else {
                    Log.w("MediaService", "no extras");
                }
            }
        }
    }

    // Runs a two-step lookup. The first response gives the current track; if its artist or title
    // matches the song, the info link is set, and artwork may be fetched with a second request
    // that uses this same listener. Whatever the outcome, the song is finally recorded and shown.
    public class TuneGenieRequest implements Response.Listener<JSONObject>, Response.ErrorListener {

        public final Song _song;
        public JsonObjectRequest _request;
        public boolean _isFirstRequest = true;

        public TuneGenieRequest(Song song) {
            _song = song;
            // Reads tuneGenieUrl at construction. An empty URL leaves _request null, which callers
            // treat as "record the song at once".
            if (!TextUtils.isEmpty(_audioStreamInfo.tuneGenieUrl)) {
                _request = new JsonObjectRequest(Request.Method.GET, _audioStreamInfo.tuneGenieUrl, null, this, this);
            } else {
                _request = null;
            }
        }

        @Override
        public final void onResponse(JSONObject response) {
            Song song = _song;

            try {
                // One listener handles both responses, so this flag tells the first response apart
                // from the second.
                if (_isFirstRequest) {
                    _isFirstRequest = false;
                    String albumArtPath = response.getJSONObject("meta").getString("base_url");
                    JSONObject track = response.getJSONArray("response").getJSONObject(0);
                    String responseArtistName = track.getString("artist").toLowerCase(Locale.US);
                    String responseTrackName = track.getString("song").toLowerCase(Locale.US);

                    // The match is a case-insensitive substring test on either field. For example,
                    // song artist "Band" matches response artist "The Band Live". An empty artist
                    // or title always matches, because every string contains "".
                    if (responseArtistName.contains(song._artistName.toLowerCase(Locale.US))
                            || responseTrackName.contains(song._title.toLowerCase(Locale.US))) {
                        // The info link is base_url followed by "/mx" and the track's songlink.
                        song._infoLink = albumArtPath + "/mx" + track.getString("songlink");
                        if (_audioStreamInfo.shouldLoadAlbumArt && TextUtils.isEmpty(song._imageLink)) {
                            // second request for the track artwork
                            Uri.Builder uriBuilder = Uri.parse(getString(R.string.tune_genie_track_url)).buildUpon();
                            // Copies the query string of the original URL onto the track URL
                            // resource, then adds the track's sslg and aslg values.
                            uriBuilder.encodedQuery(Uri.parse(_audioStreamInfo.tuneGenieUrl).getEncodedQuery());
                            uriBuilder.appendQueryParameter("sslg", track.getString("sslg"));
                            uriBuilder.appendQueryParameter("aslg", track.getString("aslg"));
                            _request = new JsonObjectRequest(Request.Method.GET, uriBuilder.build().toString(), null, this, this);
                            _requestQueue.add(_request);
                            // Returns without recording the song. The second response, or its
                            // error, records it later.
                            return;
                        }
                    }
                } else {
                    String artworkUrl = response.getJSONObject("response").getString("artwork");
                    // Only values starting with "http" replace the image link. Anything else
                    // leaves the link as it was.
                    if (artworkUrl.startsWith("http")) {
                        song._imageLink = artworkUrl;
                    }
                }
            } catch (JSONException e) {
                Log.w("MediaService", "JSONException parsing Tune Genie info response: " + e.getMessage(), e);
            }
            _songManager.add(song);
            updateMetadata(song);
            // Clearing the field marks the lookup as finished, so cancelRequests has nothing left
            // to cancel.
            _tuneGenieRequest = null;
        }

        @Override
        public final void onErrorResponse(VolleyError error) {
            Log.w("MediaService", "Error getting info from Tune Genie: " + error.getMessage(), error);
            _songManager.add(_song);
            updateMetadata(_song);
            _tuneGenieRequest = null;
        }
    }

    // Turns an ExoPlaybackException into a MediaServiceError whose message names the failing URI.
    // For HTTP source errors, the message uses the URI that was actually requested and keeps the
    // HTTP exception as the cause. For other cases it names the stream URI, or no URI when the
    // stream info is null.
    public static MediaServiceError wrapPlaybackError(ExoPlaybackException exoPlaybackException, AudioStreamInfo _audioStreamInfo, MediaServiceError.NetworkSnapshot snapshot) {
        String msg = null;
        Throwable theException;
        switch (exoPlaybackException.type) {
            case ExoPlaybackException.TYPE_SOURCE: {
                theException = exoPlaybackException.getSourceException();
                if (theException instanceof HttpDataSource.HttpDataSourceException) {
                    HttpDataSource.HttpDataSourceException hdse = (HttpDataSource.HttpDataSourceException)theException;
                    msg = "Source Error: " + hdse.dataSpec.uri;
                    return new MediaServiceError(msg, hdse, snapshot);
                } else if (_audioStreamInfo != null) {
                    msg = "Source Error: " + _audioStreamInfo._uri;
                } else {
                    msg = "Source Error";
                }
                break;
            }
            case ExoPlaybackException.TYPE_RENDERER: {
                theException = exoPlaybackException.getRendererException();
                if (_audioStreamInfo != null) {
                    msg = "Renderer Error: " + _audioStreamInfo._uri;
                } else {
                    msg = "Renderer Error";
                }
                break;
            }
            case ExoPlaybackException.TYPE_UNEXPECTED: {
                theException = exoPlaybackException.getUnexpectedException();
                if (_audioStreamInfo != null) {
                    msg = "Unexpected Error: " + _audioStreamInfo._uri;
                } else {
                    msg = "Unexpected Error";
                }
                break;
            }
            default: {
                if (_audioStreamInfo != null) {
                    msg = "Unknown Error: " + _audioStreamInfo._uri;
                } else {
                    msg = "Unknown Error";
                }
                theException = exoPlaybackException;
                break;
            }
        }
        return new MediaServiceError(msg, theException, snapshot);
    }

    public static MediaServiceError wrapTritonError(int _lastTritonError, AudioStreamInfo _audioStreamInfo, MediaServiceError.NetworkSnapshot snapshot) {
        String mount = null;
        if (_audioStreamInfo != null) {
            Uri uri = _audioStreamInfo._uri;
            if ("x-triton".equals(uri.getScheme())) {
                List<String> parts = uri.getPathSegments();
                if (parts.size() > 2) {
                    mount = parts.get(2);
                }
            }
        }
        String msg;
        if (mount != null) {
            msg = "Playback Error: " + MediaPlayer.debugErrorToStr(_lastTritonError) + " (" + _lastTritonError + ") [" + mount + "]";
        } else {
            msg = "Playback Error: " + MediaPlayer.debugErrorToStr(_lastTritonError) + " (" + _lastTritonError + ")";
        }
        return new MediaServiceError(msg, (Throwable) null, snapshot);
    }

    // Has source retention only, so nothing of it remains in compiled classes or at runtime.
    @Retention(RetentionPolicy.SOURCE)
    public @interface StreamType {
    }
}
