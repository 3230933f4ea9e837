/*
 * Publishes a browsable tree of live streams and podcast feeds to media browser clients in the
 * car, and plays what those clients ask for. On creation it loads an AppConfig, from the Volley
 * cache if one is there or else from the network, and builds the root, stream and podcast lists
 * from its Auto settings. Browse requests that arrive before data is ready are detached and
 * answered later. This happens through `_rootResult` for the root and through each
 * `PodcastRequestHandler` for its episodes. Play requests come through the session delegate by
 * media ID, by voice search or as "play anything", and end in `playStream` or
 * `playPodcastEpisode`, which hand off to `AudioManager`. A stream with a preroll first goes
 * through `PrerollManager`, and `_streamAfterPreroll` carries the waiting stream until a callback
 * or the end of the ad audio starts it.
 */
package com.quavaren.wallaby.auto;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArraySet;
import androidx.collection.SimpleArrayMap;
import androidx.collection.SparseArrayCompat;
import androidx.core.text.HtmlCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ServiceLifecycleDispatcher;
import androidx.media.MediaBrowserServiceCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.quavaren.media.service.MediaServiceController;
import com.quavaren.media.service.MediaSessionDelegate;
import com.quavaren.volley.AuthRequest;
import com.quavaren.volley.VolleyErrorWithCachedResponse;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.AdvertisingIdInterface;
import com.quavaren.wallaby.DownloadManager;
import com.quavaren.wallaby.DownloadService;
import com.quavaren.wallaby.EventTrackerInterface.EventType;
import com.quavaren.wallaby.PrerollManager;
import com.quavaren.wallaby.data.AppConfig;
import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.data.Preroll;
import com.quavaren.wallaby.data.Stream;
import com.quavaren.wallaby.feature.AudioPlayer;
import com.quavaren.wallaby.feature.AudioRssFeed;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.XmlTagSettings;
import com.quavaren.wallaby.util.AnalyticsUtil;
import com.quavaren.wallaby.util.AudioManager;
import com.quavaren.wallaby.util.Installation;
import com.quavaren.wallaby.util.PelrorioUtil;
import com.radio.station.WAVA.FM.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

public class WallabyMediaBrowserService extends MediaBrowserServiceCompat implements LifecycleOwner, Response.Listener<AppConfig>, Response.ErrorListener, DownloadService.DownloadServiceListener, PrerollManager.PrerollListener, PelrorioUtil.PelrorioListener {
    private static final String TAG = "WallabyMediaBrowserService";

    /**
     * Browse IDs for the fixed nodes. MENU_CUSTOM is completed with an index into the top-level
     * custom podcast menu list, so "wallaby.menu.custom.2" names the third entry, and
     * onLoadChildren parses that number back.
     */
    private static final String ROOT = "wallaby.root";
    private static final String MENU_STREAM = "wallaby.menu.stream";
    private static final String MENU_PODCAST = "wallaby.menu.podcast";
    private static final String MENU_CUSTOM = "wallaby.menu.custom.";

    /**
     * Prefixes of playable and browsable media IDs. A podcast ID is PODCAST_PREFIX plus the
     * feature id. Episode IDs are parsed by playPodcastEpisode as two dot-separated parts after
     * EPISODE_PREFIX, the second being a hash of the episode's media link.
     */
    private static final String STREAM_PREFIX = "wallaby.stream.";
    private static final String PODCAST_PREFIX = "wallaby.podcast.";
    private static final String EPISODE_PREFIX = "wallaby.episode.";

    /**
     * Extras keys and values read by browser clients: the download badge for episodes, and the
     * list-or-grid layout hint for children of browsable (BROWSABLE key) or playable (PLAYABLE
     * key) items, where 1 means list and 2 means grid.
     */
    private static final String EXTRA_DOWNLOAD_STATUS = "android.media.extra.DOWNLOAD_STATUS";
    private static final String CONTENT_STYLE_BROWSABLE = "android.media.browse.CONTENT_STYLE_BROWSABLE_HINT";
    private static final String CONTENT_STYLE_PLAYABLE = "android.media.browse.CONTENT_STYLE_PLAYABLE_HINT";
    private static final int CONTENT_STYLE_LIST_ITEM = 1;
    private static final int CONTENT_STYLE_GRID_ITEM = 2;

    /**
     * Preroll type codes that playStream acts on. A preroll of any other type is skipped and the
     * stream plays at once.
     */
    private static final int PREROLL_TYPE_AUDIO = 1;
    private static final int PREROLL_TYPE_PELRORIO = 8;

    // Fixed locale so that case-insensitive title matching does not depend on the device language
    private static final Locale LOCALE = Locale.US;

    /**
     * Each lifecycle callback below must call its dispatcher method before the super call, so that
     * LifecycleOwner observers see events in the right order.
     */
    private final ServiceLifecycleDispatcher lifecycleDispatcher = new ServiceLifecycleDispatcher(this);

    /**
     * The delegate is handed to audioManager in onCreate. The root is fixed with no extras and is
     * returned to every client.
     */
    private final MediaSessionDelegate _mediaSessionDelegate = new WallabyMediaSessionDelegate();
    private final BrowserRoot _browserRoot = new BrowserRoot(ROOT, null);
    /**
     * Null until the first config response. The custom-menu branch of onLoadChildren reads it
     * without a null check.
     */
    private AppConfig _appConfig;
    /**
     * Null means the config has not been handled yet, and root requests are parked in _rootResult
     * until it is set.
     */
    private List<MediaItem> _rootChildren;
    private List<MediaItem> _podcastRootChildren;
    /**
     * The single detached root request. A second root request made before the config arrives
     * replaces the stored one.
     */
    private Result<List<MediaItem>> _rootResult;
    private RequestQueue _requestQueue;
    /**
     * Streams not excluded from Auto, in feature order and then stream order. Index 0 is the
     * default for playAnything and for search fallbacks. Stays null unless the config enables
     * streams.
     */
    private ArrayList<StreamAndFeature> _streams;
    /**
     * Both collections are rebuilt together by createPodcastHandlers. The map is keyed by the
     * feed's feature id, which is parsed back out of media IDs.
     */
    private ArrayList<PodcastRequestHandler> _podcastHandlers;
    private SparseArrayCompat<PodcastRequestHandler> _podcastHandlerMap;
    /**
     * File names of downloads still in progress. The set is replaced when DownloadService
     * connects, shared with audioManager, and kept current by the download listener callbacks.
     */
    private Set<String> _activeDownloads = new ArraySet<>(0);
    private SharedPreferences _sharedPreferences;
    private DownloadManager _downloadManager;
    private AnalyticsUtil _analyticsUtil;

    /**
     * Preroll state. This is the stream waiting to play after the ad, the ad audio URL used to
     * spot the ad's end, and the URL confirmed once the ad finishes. All are cleared or replaced
     * as each preroll completes.
     */
    private StreamAndFeature _streamAfterPreroll;
    private String _prerollAudioLink;
    private String _confirmationLink;
    private PelrorioUtil pelrorioUtil;

    private ConnectivityManager _connectivityManager;

    private DownloadService _downloadService;

    private AudioManager audioManager;

    /**
     * Strips a trailing spoken "on <app>" phrase: from the first whitespace, "on", whitespace and
     * a word character to the end. So "jazz hour on my station" becomes "jazz hour".
     */
    private static final Pattern PLAY_ON_APP_PATTERN = Pattern.compile("\\son\\s\\w.*$");

    /**
     * Feature id of a podcast whose first episode should play once its feed loads. 0 means nothing
     * is pending. Every new play request resets it.
     */
    private int _playPodcastOnLoad = 0;

    @Override
    @NonNull
    public Lifecycle getLifecycle() {
        // The lifecycle is owned by the dispatcher, which turns the service callbacks below into
        // lifecycle events.
        return lifecycleDispatcher.getLifecycle();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is reported to the dispatcher as a start, so lifecycle observers reach STARTED
        // even when the service is only bound.
        lifecycleDispatcher.onServicePreSuperOnStart();
        return super.onBind(intent);
    }

    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");
        // The dispatcher call comes before super.onCreate as the dispatcher requires. All the
        // set-up below runs before any config response, because a cached response is handled
        // synchronously at the end of this method.
        lifecycleDispatcher.onServicePreSuperOnCreate();
        super.onCreate();

        // Anonymous AudioManager subclass that links playback events back to this service.
        audioManager = new AudioManager(this, this, false) {
            @Override
            public void onConnected() {
                // Once the controller connects, its session token becomes this browser's token, so
                // connected clients can control that session. A null controller or token leaves
                // the token unset.
                MediaSessionCompat.Token token = null;
                if (audioManager.mediaServiceController != null) {
                    token = audioManager.mediaServiceController._mediaController.getSessionToken();
                }
                if (token != null) {
                    setSessionToken(token);
                }
                // The advertising id comes from the Application only when it implements
                // AdvertisingIdInterface, and is null otherwise.
                audioManager.advertisingId = getApplication() instanceof AdvertisingIdInterface ? ((AdvertisingIdInterface) getApplication()).getAdvertisingId() : null;
            }

            @Override
            public void onPlaybackStateChanged(int status) {
                // Spots the end of an audio preroll. The player has stopped, a stream is waiting,
                // and the URL being played is the ad URL. The links are cleared before the waiting
                // stream starts, and the stream is played with prerolls disabled so that no second
                // ad is chained.
                if (status == PlaybackStateCompat.STATE_STOPPED && _streamAfterPreroll != null
                        && _prerollAudioLink != null &&_prerollAudioLink.equals(audioManager.getStreamUrl())) {

                    PrerollManager.confirm(_confirmationLink, _requestQueue);
                    _confirmationLink = null;
                    _prerollAudioLink = null;
                    WallabyMediaBrowserService.this.playStream(_streamAfterPreroll, false);
                }
            }
        };

        audioManager.mediaSessionDelegate = _mediaSessionDelegate;

        // Collaborators used when building episode lists and choosing stream quality. The
        // "settings" preferences hold the chosen stream quality.
        _downloadManager = DownloadManager.getInstance(this);

        _connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        _sharedPreferences = getSharedPreferences("settings", Context.MODE_PRIVATE);
        _analyticsUtil = new AnalyticsUtil(this);

        Intent intent = new Intent(this, DownloadService.class);
        // The connection fills in _downloadService and the active-download set asynchronously, so
        // lists built before that treat every recorded download as finished.
        bindService(intent, _downloadServiceConnection, BIND_AUTO_CREATE);

        // Car connection status broadcasts. From API 33 a receiver must declare whether it is
        // exported, and it is exported here because the broadcast comes from another app.
        IntentFilter autoStatusFilter = new IntentFilter("com.google.android.gms.car.media.STATUS");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(_autoStatusReceiver, autoStatusFilter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(_autoStatusReceiver, autoStatusFilter);
        }

        // The Application must implement VolleyProvider, or this cast throws.
        _requestQueue = ((VolleyProvider) getApplication()).getRequestQueue();

        AppConfig.AppConfigRequest appConfigRequest = null;
        PackageInfo packageInfo;
        try {
            // Looking up this app's own package is not expected to fail, so failure is treated as
            // fatal.
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }

        // Credentials and client identity sent with the config request, all taken from resources,
        // the install identifier and the package version name.
        AuthRequest.AuthInfo authInfo = new AuthRequest.AuthInfo(
                getString(R.string.wallaby_key),
                getString(R.string.wallaby_secret),
                Installation.getIdentifier(this),
                getString(R.string.app_name),
                packageInfo.versionName,
                getString(R.string.wallaby_library_name),
                getString(R.string.wallaby_library_version)
        );

        // The config URL is built from a resource format filled with server, API version, package
        // name and version code.
        String url = getString(R.string.wallaby_appconfig_endpoint_format, getString(R.string.wallaby_server), getString(R.string.wallaby_api_version), packageInfo.packageName, packageInfo.versionCode);

        appConfigRequest = new AppConfig.AppConfigRequest(url, authInfo, this, this);

        // A cached config is used at once, with no network call. Otherwise the request is tagged
        // with this service so that onDestroy's cancelAll removes it.
        AppConfig cachedResponse = appConfigRequest.loadFromCache(_requestQueue.getCache());
        if (cachedResponse == null) {
            appConfigRequest.setTag(this);
            _requestQueue.add(appConfigRequest);
        } else {
            onResponse(cachedResponse);
        }
    }

    private final BroadcastReceiver _autoStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String statusKey = "media_connection_status";
            // Only the exact value "media_connected" counts as connected. A missing extra or any
            // other value is logged as a disconnect.
            boolean autoConnected = "media_connected".equals(intent.getStringExtra(statusKey));
            Log.d(TAG, "onReceive Auto Status Change: " + (autoConnected ? "connected" : "disconnected"));
            // Events are logged only after analytics has received a config in onResponse.
            if (_analyticsUtil.isAppConfigSet()) {
                _analyticsUtil.logEvent(autoConnected ? EventType.ANDROID_AUTO_CONNECTED : EventType.ANDROID_AUTO_DISCONNECTED);
            }
        }
    };

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        // The dispatcher call comes before super.onDestroy as the dispatcher requires. After that
        // the receiver is removed and every Volley request tagged with this service is cancelled,
        // which includes the podcast feed requests.
        lifecycleDispatcher.onServicePreSuperOnDestroy();

        super.onDestroy();

        if (_analyticsUtil.isAppConfigSet()) {
            _analyticsUtil.logEvent(EventType.ANDROID_AUTO_DESTROYED);
        }
        unregisterReceiver(_autoStatusReceiver);
        _requestQueue.cancelAll(this);

        // The listener is removed and the service unbound only while a DownloadService instance is
        // held.
        if (_downloadService != null) {
            _downloadService.removeListener(this);
            unbindService(_downloadServiceConnection);
            _downloadService = null;
        }

        if (pelrorioUtil != null) {
            pelrorioUtil.onDestroy();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Explicit starts are reported to the dispatcher before delegating to the base class.
        lifecycleDispatcher.onServicePreSuperOnStart();
        return super.onStartCommand(intent, flags, startId);
    }

    private final ServiceConnection _downloadServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The active-download names are copied into a new set when the service connects. The
            // same set object is given to audioManager, so later listener updates are seen by
            // both.
            _downloadService = ((DownloadService.LocalBinder) iBinder).getService();
            _activeDownloads = new ArraySet<>(_downloadService.getActiveDownloadFileNames());
            audioManager.activeDownloads = _activeDownloads;
            _downloadService.addListener(WallabyMediaBrowserService.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clears only the reference. The active-download set keeps its last contents.
            _downloadService = null;
        }
    };

    @Nullable
    @Override
    public BrowserRoot onGetRoot(@NonNull String s, int i, @Nullable Bundle rootHints) {
        // Every caller gets the same root, whatever its package name or uid.
        Log.d(TAG, "onGetRoot: " + s + " (" + i + ")");
        return _browserRoot;
    }

    @Override
    public void onLoadChildren(@NonNull String parentId, final @NonNull Result<List<MediaItem>> result) {
        Log.d(TAG, "onLoadChildren: " + parentId);
        if (parentId.equals(ROOT)) {
            if (_rootChildren != null) {
                // If already set, just send the result
                result.sendResult(_rootChildren);
            } else {
                // Need to wait for config fetching to complete
                result.detach();
                // sendRootResultIfWaiting sends this stored result once the config is handled,
                // whether it succeeded or failed.
                _rootResult = result;
            }
        } else if (parentId.equals(MENU_STREAM)) {
            AutoSettings autoSettings = null;
            if (_appConfig != null && _appConfig.getSettings() != null) {
                autoSettings = _appConfig.getSettings().getAuto();
            }
            // Stream images are shown only when the Auto settings enable them. Without config or
            // settings they are off.
            boolean showStreamImages = autoSettings != null && autoSettings.isShowStreamImages();
            List<MediaItem> streamItems = new ArrayList<>(_streams.size());
            for (StreamAndFeature item : _streams) {
                MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder();
                // The media ID is built with the same helper that onPlayFromMediaId uses to match
                // a stream, so the two must stay in step.
                builder.setMediaId(AudioManager.mediaIdForStream(item.feature, item.stream));
                builder.setTitle(item.stream._name);
                if (showStreamImages && item.stream._imageLink != null) {
                    builder.setIconUri(Uri.parse(item.stream._imageLink));
                }
                streamItems.add(new MediaItem(builder.build(), MediaItem.FLAG_PLAYABLE));
            }
            result.sendResult(streamItems);
        } else if (parentId.equals(MENU_PODCAST)) {
            // Built in onResponse, so it is null if this is called before the config arrives.
            result.sendResult(_podcastRootChildren);
        } else if (parentId.startsWith(MENU_CUSTOM)) {
            // For "wallaby.menu.custom.3" the suffix is "3" and the index is 3. A suffix that is
            // not a number gives an empty list.
            String menuIndexStr = parentId.substring(MENU_CUSTOM.length());
            int menuIndex;
            try {
                menuIndex = Integer.parseInt(menuIndexStr);
            } catch (NumberFormatException e) {
                Log.w(TAG, "NumberFormatException getting podcast menu index from " + parentId);
                result.sendResult(Collections.<MediaItem>emptyList());
                return;
            }

            AutoSettings autoSettings = _appConfig.getSettings() != null ? _appConfig.getSettings().getAuto() : null;
            List<AutoSettings.PodcastMenuItem> podcastMenuItems = autoSettings.getPodcastMenuItems();

            // An index at or past the end of the list, or no list at all, gives an empty list.
            if (podcastMenuItems == null || menuIndex >= podcastMenuItems.size()) {
                Log.w(TAG, "Invalid index for podcast menu item: " + menuIndex + " from " + (podcastMenuItems == null ? "null" : podcastMenuItems.size()));
                result.sendResult(Collections.<MediaItem>emptyList());
                return;
            }
            // Children of the chosen top-level menu. Only podcast entries become items, and nested
            // menus at this second level are skipped.
            List<AutoSettings.PodcastMenuItem> itemsInMenu = podcastMenuItems.get(menuIndex).getPodcastMenuItems();
            if (itemsInMenu == null) {
                result.sendResult(Collections.<MediaItem>emptyList());
                return;
            }

            boolean showPodcastImages = _appConfig != null && _appConfig.getSettings() != null && _appConfig.getSettings().getAuto() != null && _appConfig.getSettings().getAuto().isShowPodcastImages();

            List<MediaItem> items = new ArrayList<>(itemsInMenu.size());
            for (AutoSettings.PodcastMenuItem podcastMenuItem : itemsInMenu) {
                if ( ! "menu".equals(podcastMenuItem.getType())) {
                    // Entries whose feature id has no handler, because the feed was not found in
                    // the config, are dropped.
                    PodcastRequestHandler requestHandler = _podcastHandlerMap.get(podcastMenuItem.getFeatureId());
                    if (requestHandler != null) {
                        items.add(mediaItemForPodcast(requestHandler._podcast, showPodcastImages));
                    }
                }
            }
            result.sendResult(items);
        } else if (parentId.startsWith(PODCAST_PREFIX)) {
            // A negative id means the media ID could not be parsed, and an empty list is sent.
            int podcastId = AudioManager.podcastIdFromMediaId(parentId);
            if (podcastId < 0) {
                result.sendResult(Collections.<MediaItem>emptyList());
                return;
            }
            PodcastRequestHandler requestHandler = _podcastHandlerMap.get(podcastId);
            if (requestHandler == null) {
                Log.w(TAG, "No matching podcast for " + parentId);
                result.sendResult(Collections.<MediaItem>emptyList());
            } else if (requestHandler._mediaItems != null) {
                result.sendResult(requestHandler._mediaItems);
            } else {
                result.detach();
                requestHandler._result = result;
            }
        }
    }

    @Override
    public void onResponse(AppConfig appConfig) {
        if (!_analyticsUtil.isAppConfigSet()) {
            _analyticsUtil.setAppConfig(appConfig);
            _analyticsUtil.initialize();
            _analyticsUtil.logEvent(EventType.ANDROID_AUTO_CREATED);
        }
        _appConfig = appConfig;
        AutoSettings autoSettings = (appConfig.getSettings() == null) ? null : appConfig.getSettings().getAuto();
        // With no Auto settings the root is empty, and any waiting root request receives that
        // empty list below.
        if (autoSettings == null) {
            _rootChildren = Collections.emptyList();
        } else {
            // Capacity 2 covers at most a streams entry and one podcast entry, which is either the
            // podcasts menu or a single promoted custom menu.
            _rootChildren = new ArrayList<>(2);

            if (autoSettings.isShowStreams()) {
                // Create Streams menu items
                ArrayList<StreamAndFeature> streams = new ArrayList<>();
                // Every stream of every audio player feature is collected unless it is flagged for
                // exclusion from Auto.
                List<Feature> audioPlayers = appConfig.getFeaturesOfType(Feature.FeatureType.AUDIO_PLAYER);
                for (Feature feature : audioPlayers) {
                    AudioPlayer player = (AudioPlayer) feature;
                    for (Stream stream : player._streams) {
                        if (!stream._excludeFromAuto) {
                            streams.add(new StreamAndFeature(stream, player));
                        }
                    }
                }
                _streams = streams;

                // The streams menu appears only if at least one stream remains. Its children are
                // playable, so it carries the playable layout hint.
                if (!streams.isEmpty()) {
                    Bundle streamExtras = new Bundle(1);
                    streamExtras.putInt(CONTENT_STYLE_PLAYABLE, autoSettings.isStreamsGrid() ? CONTENT_STYLE_GRID_ITEM : CONTENT_STYLE_LIST_ITEM);
                    MediaItem item = new MediaItem(
                            new MediaDescriptionCompat.Builder()
                            .setMediaId(MENU_STREAM)
                            .setTitle(autoSettings.getStreamMenuName())
                            .setExtras(streamExtras)
                            .build(), MediaItem.FLAG_BROWSABLE
                    );
                    _rootChildren.add(item);
                }
            }

            // This reads the same Auto settings object again. Podcasts are shown in "automatic"
            // mode, or in "custom" mode when menu items are defined. Any other mode leaves the
            // podcast list empty.
            AutoSettings settings = null;
            if (appConfig.getSettings() != null) {
                settings = appConfig.getSettings().getAuto();
            }

            // Create podcasts or collapsed menu
            if ("automatic".equals(settings.getShowPodcastsMode())
                    || ("custom".equals(settings.getShowPodcastsMode()) && settings.getPodcastMenuItems() != null)
            ) {

                List<MediaItem> podcastItems;
                if ("custom".equals(settings.getShowPodcastsMode())) {
                    List<AutoSettings.PodcastMenuItem> items = settings.getPodcastMenuItems();
                    int count = items == null ? 0 : items.size();
                    if (count > 0) {
                        // Collects the podcast feature ids used by the custom menus, at the top
                        // level and one level down. For entries [podcast 5, menu{podcast 7, menu
                        // X}, podcast 9] the set is {5, 7, 9}. Deeper menus are not searched.
                        SparseBooleanArray podcastIds = new SparseBooleanArray();
                        if (items != null) {
                            for (AutoSettings.PodcastMenuItem item : items) {
                                if ( ! "menu".equals(item.getType())) {
                                    podcastIds.put(item.getFeatureId(), true);
                                } else if (item.getPodcastMenuItems() != null) {
                                    for (AutoSettings.PodcastMenuItem subItem : item.getPodcastMenuItems()) {
                                        if ( ! "menu".equals(subItem.getType())) {
                                            podcastIds.put(subItem.getFeatureId(), true);
                                        }
                                    }
                                }
                            }
                        }
                        createPodcastHandlers(appConfig, podcastIds);

                        podcastItems = new ArrayList<>(items.size());
                        // Top-level entries in order. A menu entry becomes a browsable item whose
                        // ID carries its list index i, matching how onLoadChildren resolves it. A
                        // podcast entry becomes an item only if a handler was created for its id.
                        for (int i = 0; i < count; i++) {
                            AutoSettings.PodcastMenuItem item = items.get(i);
                            if ("menu".equals(item.getType())) {
                                Bundle podcastExtras = new Bundle(1);
                                podcastExtras.putInt(CONTENT_STYLE_BROWSABLE, settings.isPodcastsGrid() ? CONTENT_STYLE_GRID_ITEM : CONTENT_STYLE_LIST_ITEM);
                                podcastItems.add(new MediaItem(
                                        new MediaDescriptionCompat.Builder()
                                                .setMediaId(MENU_CUSTOM + i)
                                                .setTitle(item.getName())
                                                .setExtras(podcastExtras)
                                                .build(),
                                        MediaItem.FLAG_BROWSABLE
                                ));
                            } else {
                                PodcastRequestHandler handler = _podcastHandlerMap.get(item.getFeatureId());
                                if (handler != null) {
                                    podcastItems.add(mediaItemForPodcast(handler._podcast, settings.isShowPodcastImages()));
                                }
                            }
                        }
                    } else {
                        podcastItems = Collections.emptyList();
                    }
                } else {
                    // Automatic mode: every podcast not excluded from Auto
                    createPodcastHandlers(appConfig, null);
                    // Automatic mode lists every handler in config order. The null filter passed
                    // to createPodcastHandlers keeps every feed that is not excluded from Auto.
                    int count = _podcastHandlers.size();
                    podcastItems = new ArrayList<>(count);
                    for (PodcastRequestHandler handler : _podcastHandlers) {
                        podcastItems.add(mediaItemForPodcast(handler._podcast, settings.isShowPodcastImages()));
                    }
                }

                _podcastRootChildren = podcastItems;

                // When the only podcast child is a custom menu, that menu is put straight into the
                // root instead of under a podcasts menu. The early return still answers a waiting
                // root request.
                if (_podcastRootChildren.size() == 1 && Objects.requireNonNull(_podcastRootChildren.get(0).getDescription().getMediaId()).startsWith(MENU_CUSTOM)) {
                    // If there is only a single menu item, promote it to root
                    _rootChildren.add(_podcastRootChildren.get(0));
                    sendRootResultIfWaiting();
                    return;
                } else if ( ! _podcastRootChildren.isEmpty()){
                    // Otherwise a non-empty podcast list is wrapped in a podcasts menu with the
                    // browsable layout hint. An empty list adds nothing to the root.
                    Bundle podcastExtras = new Bundle(1);
                    podcastExtras.putInt(CONTENT_STYLE_BROWSABLE, autoSettings.isPodcastsGrid() ? CONTENT_STYLE_GRID_ITEM : CONTENT_STYLE_LIST_ITEM);
                    MediaItem item = new MediaItem(
                            new MediaDescriptionCompat.Builder()
                                    .setMediaId(MENU_PODCAST)
                                    .setTitle(autoSettings.getPodcastMenuName())
                                    .setExtras(podcastExtras)
                                    .build(), MediaItem.FLAG_BROWSABLE
                    );
                    _rootChildren.add(item);
                }
            } else {
                // No podcasts to show
                _podcastRootChildren = Collections.emptyList();
            }
        }
        sendRootResultIfWaiting();
    }

    /**
     * Replaces both handler collections. Each handler starts loading its episodes as soon as it is
     * built, from the feed cache or through a network request. A feed is kept if it is an
     * AudioRssFeed and either its id is in the allowed set or it is not excluded from Auto. With
     * set {5}, a non-excluded feed 6 is still kept, and an excluded feed 5 is kept too. The count
     * is only a capacity hint.
     */
    private void createPodcastHandlers(AppConfig appConfig, SparseBooleanArray allowedPodcastIds) {
        List<Feature> podcasts = appConfig.getFeaturesOfType(Feature.FeatureType.RSS_FEED);
        int count = (allowedPodcastIds == null ? podcasts.size() : allowedPodcastIds.size());

        _podcastHandlers = new ArrayList<>(count);
        _podcastHandlerMap = new SparseArrayCompat<>(count);
        for (Feature podcast : podcasts) {
            if (podcast instanceof AudioRssFeed && (allowedPodcastIds != null && allowedPodcastIds.get(podcast._id) || ! ((AudioRssFeed) podcast)._excludeFromAuto)) {
                PodcastRequestHandler handler = new PodcastRequestHandler((AudioRssFeed) podcast);
                _podcastHandlers.add(handler);
                _podcastHandlerMap.put(podcast._id, handler);
            }
        }
    }

    /**
     * The podcast is browsable, so the client then asks onLoadChildren for its episodes under
     * PODCAST_PREFIX plus the id. The icon is set only when images are enabled and the feed has an
     * image.
     */
    private static MediaItem mediaItemForPodcast(AudioRssFeed podcast, boolean showPodcastImages) {
        MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder()
                .setMediaId(PODCAST_PREFIX + podcast._id)
                .setTitle(podcast._name);
                if (showPodcastImages  && podcast._image != null) {
                    builder.setIconUri(Uri.parse(podcast._image));
                }
        return new MediaItem(builder.build(), MediaItem.FLAG_BROWSABLE);

    }

    @Override
    public void onErrorResponse(VolleyError error) {
        AppConfig cachedConfig = null;
        // An error can carry a stale cached config. Its underlying cause is unwrapped for logging,
        // and the cached data is handled as a normal response.
        if (error instanceof VolleyErrorWithCachedResponse) {
            VolleyErrorWithCachedResponse errorWithCachedResponse = (VolleyErrorWithCachedResponse) error;
            cachedConfig = (AppConfig) errorWithCachedResponse.response;
            error = (VolleyError) errorWithCachedResponse.getCause();
        }
        // The status stays -1 when there is no HTTP response, for example on a timeout or a
        // connection failure.
        int statusCode = -1;
        if (error != null && error.networkResponse != null) {
            statusCode = error.networkResponse.statusCode;
        }
        if (cachedConfig != null) {
            if (error != null) {
                Log.w(TAG, "onErrorResponse with cached data " + error.getClass().getSimpleName() + " (" + statusCode + "): " + error.getMessage(), error);
            }
            onResponse(cachedConfig);
        } else {

            if (error != null) {
                Log.e(TAG, "onErrorResponse with no cached data " + error.getClass().getSimpleName() + " (" + statusCode + "): " + error.getMessage(), error);
            }

            // With no config at all the root is set empty, so a waiting client receives an empty
            // list.
            _rootChildren = Collections.emptyList();
            sendRootResultIfWaiting();
        }
    }

    /**
     * Sends the parked root request at most once. Clearing the field makes later calls do nothing
     * until onLoadChildren parks another request.
     */
    private void sendRootResultIfWaiting() {
        Log.d(TAG, "sendRootResultIfWaiting: " + (_rootResult == null ? "not waiting" : "was waiting"));
        if (_rootResult != null) {
            _rootResult.sendResult(_rootChildren);
            _rootResult = null;
        }
    }

    @Override
    public void onFileDownloadCanceled(String filename) {
        // The download callbacks only keep the shared set current. Existing episode items keep the
        // download status they were built with until their list is rebuilt.
        _activeDownloads.remove(filename);
    }

    @Override
    public void onFileProgressUpdate(int percent, String filename) {
        // No-op
    }

    @Override
    public void onFileDownloadStarted(String filename) {
        _activeDownloads.add(filename);
    }

    @Override
    public void onFileDownloadComplete(String filename) {
        _activeDownloads.remove(filename);
    }

    @Override
    public void playAudioPreroll(String url, String clickUrl, String confirmationUrl, boolean allowSkip) {
        if (TextUtils.isEmpty(url)) {
            playNoPreroll();
        } else {
            if (_streamAfterPreroll != null) {
                _prerollAudioLink = url;
                _confirmationLink = confirmationUrl;
                audioManager.playFile(Uri.parse(url), _streamAfterPreroll.stream._name, _streamAfterPreroll.stream._imageLink);
            }
        }
    }

    @Override
    public void playVideoPreroll(String url, String clickUrl) {
        playNoPreroll();
    }

    @Override
    public void playVideoWithLinkPreroll(String url, String clickUrl, String confirmationUrl, boolean allowSkip) {
        playNoPreroll();
    }

    @Override
    public void playXappPreroll() {
        playNoPreroll();
    }

    @Override
    public void playPelrorio() {
        // pelrorioUtil is created in playStream for this preroll type. Its result arrives in
        // onPelrorioComplete.
        if (pelrorioUtil != null) {
            pelrorioUtil.playAd();
        } else {
            playNoPreroll();
        }
    }

    @Override
    public void playTritonInterstitial() {
        playNoPreroll();
    }

    @Override
    public void playDfpVideoPreroll(String adTagUrl) {
        playNoPreroll();
    }

    @Override
    public void playNoPreroll() {
        if (_streamAfterPreroll != null) {
            playStream(_streamAfterPreroll, false);
        }
    }

    @Override
    public void onPelrorioComplete(boolean success) {
        // The stream starts whether or not the ad succeeded.
        Log.d(TAG, "onPelrorioComplete success = " + success);
        playNoPreroll();
    }

    /**
     * Pairs a stream with its player feature, because media ID building and
     * audioManager.playStream both need the two together.
     */
    private static class StreamAndFeature {
        private final Stream stream;
        private final AudioPlayer feature;

        private StreamAndFeature(Stream stream, AudioPlayer feature) {
            this.stream = stream;
            this.feature = feature;
        }
    }

    /**
     * Owns one podcast feed. It loads the episode list, builds the playable items, answers a
     * browse request parked on it, and starts a deferred play once the feed arrives.
     */
    private class PodcastRequestHandler implements Response.Listener<List<FeedItem>>, Response.ErrorListener {
        private final AudioRssFeed _podcast;
        private final SimpleDateFormat _dateFormat;
        private List<FeedItem> _episodes;
        private ArrayList<MediaItem> _mediaItems;
        private Result<List<MediaBrowserCompat.MediaItem>> _result;
        /**
         * Maps the file name of each finished download to its index in _episodes and _mediaItems.
         * It is cleared and rebuilt on each feed response.
         */
        private final SimpleArrayMap<String, Integer> _positionsByFilename = new SimpleArrayMap<>();
        private Request<?> _request;

        private PodcastRequestHandler(AudioRssFeed podcast) {
            _podcast = podcast;

            // A date subtitle format exists only when the date tag is shown in lists. A pattern
            // that SimpleDateFormat rejects leaves it null, and the episodes get no date subtitle.
            SimpleDateFormat df = null;
            XmlTagSettings dateTag = podcast._dateTag;
            if (dateTag != null) {
                String format = dateTag.outputFormat;
                if (dateTag.isInList) {
                    try {
                        df = new SimpleDateFormat(format, Locale.getDefault());
                    } catch (IllegalArgumentException e) {
                        // Bad date format
                        Log.w(TAG, "Invalid date pattern: " + format, e);
                    }
                }
            }
            _dateFormat = df;

            // A cached list is used directly. Without one, a feed request is queued and onResponse
            // or onErrorResponse fills the list later.
            _episodes = podcast.getCachedList(true);

            if (_episodes == null) {
                Request<?> request = _request;
                if (request != null) {
                    request.cancel();
                }

                // A negative limit is used as its magnitude, so -20 asks for 20 items. The outer
                // service is the tag, so its onDestroy cancels this request.
                request = podcast.getFeedRequest(Math.abs(podcast._limit), this, this);
                request.setTag(WallabyMediaBrowserService.this);
                _request = request;
                _requestQueue.add(request);
            } else {
                buildMediaAndQueueItems();
            }
        }

        /**
         * Builds one playable item per episode, in list order. An episode counts as downloaded
         * when the DownloadManager has a record of it and its file is not still downloading.
         * Example: episode 3 with finished file "a.mp3" gets STATUS_DOWNLOADED, and its position
         * entry maps "a.mp3" to 3.
         */
        void buildMediaAndQueueItems() {
            int size = _episodes.size();
            _mediaItems = new ArrayList<>(size);


            for (int i = 0; i < size; i++) {
                FeedItem episode = _episodes.get(i);
                DownloadManager.Download download = _downloadManager.getDownload(episode);
                ArrayList<MediaItem> list = _mediaItems;
                boolean downloaded = false;
                if (download != null && ! _activeDownloads.contains(download.fileName)) {
                    downloaded = true;
                }

                // The title has its HTML markup stripped when the podcast marks titles as HTML.
                MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder()
                        .setMediaId(AudioManager.mediaIdForPodcast(_podcast, episode))
                        .setTitle(_podcast._titleTag.isHtml ? Html.fromHtml(episode._title).toString() : episode._title);
                // The subtitle is the episode subtitle when that tag is shown in lists, else the
                // formatted date when a format exists, else none.
                if (_podcast._subtitleTag != null && _podcast._subtitleTag.isInList) {
                    builder.setSubtitle(_podcast._subtitleTag.isHtml ? Html.fromHtml(episode._subtitle).toString() : episode._subtitle);
                } else {
                    if (_dateFormat != null) {
                        builder.setSubtitle(episode.getDateString(_dateFormat));
                    }
                }

                // When images are shown in lists, the episode image is used, or the podcast
                // default when the episode has none.
                if (_podcast._imageTag != null && _podcast._imageTag.isInList) {
                    String episodeImage = ! TextUtils.isEmpty(episode._imageLink) ? episode._imageLink : _podcast._defaultImage;
                    builder.setIconUri(Uri.parse(episodeImage));
                }

                Bundle mediaItemExtras = new Bundle(1);
                mediaItemExtras.putLong(EXTRA_DOWNLOAD_STATUS, downloaded ? MediaDescriptionCompat.STATUS_DOWNLOADED : MediaDescriptionCompat.STATUS_NOT_DOWNLOADED);
                builder.setExtras(mediaItemExtras);

                list.add(new MediaItem(builder.build(), MediaItem.FLAG_PLAYABLE));

                if (download != null && !_activeDownloads.contains(download.fileName)) {
                    _positionsByFilename.put(download.fileName, i);
                }
            }
        }

        @Override
        public void onResponse(List<FeedItem> feedItems) {
            _request = null;
            _episodes = feedItems;
            _positionsByFilename.clear();
            buildMediaAndQueueItems();

            ArrayList<DownloadManager.Download> downloads = _downloadManager.getDownloadsForPodcast(_podcast);

            // Drops downloads still in progress and those already matched to a feed entry. What
            // remains exists only on the device.
            Iterator<DownloadManager.Download> iterator = downloads.iterator();
            while (iterator.hasNext()) {
                DownloadManager.Download item = iterator.next();
                if (_activeDownloads.contains(item.fileName) || _positionsByFilename.containsKey(item.fileName)) {
                    iterator.remove();
                }
            }

            // Appended downloads continue the indexing, so with a 10-item feed two extra downloads
            // take positions 10 and 11.
            int offset = _episodes.size();
            for (DownloadManager.Download download : downloads) {
                FeedItem episode = download.episode;

                _episodes.add(episode);

                MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder()
                        .setMediaId(AudioManager.mediaIdForPodcast(_podcast, episode))
                        .setTitle(_podcast._titleTag.isHtml ? Html.fromHtml(episode._title).toString() : episode._title);
                if (_podcast._subtitleTag != null && _podcast._subtitleTag.isInList) {
                    builder.setSubtitle(_podcast._subtitleTag.isHtml ? Html.fromHtml(episode._subtitle).toString() : episode._subtitle);
                } else {
                    if (_dateFormat != null) {
                        builder.setSubtitle(episode.getDateString(_dateFormat));
                    }
                }

                if (_podcast._imageTag != null && _podcast._imageTag.isInList) {
                    String episodeImage = ! TextUtils.isEmpty(episode._imageLink) ? episode._imageLink : _podcast._defaultImage;
                    builder.setIconUri(Uri.parse(episodeImage));
                }

                Bundle mediaItemExtras = new Bundle(1);
                mediaItemExtras.putLong(EXTRA_DOWNLOAD_STATUS, MediaDescriptionCompat.STATUS_DOWNLOADED);
                builder.setExtras(mediaItemExtras);

                _mediaItems.add(new MediaItem(builder.build(), MediaItem.FLAG_PLAYABLE));
                _positionsByFilename.put(download.fileName, offset++);
            }

            // Answers a browse request that was parked while the feed loaded.
            if (_result != null) {
                _result.sendResult(_mediaItems);
                _result = null;
            }

            // A play request made before the feed arrived plays the first entry now. Because the
            // downloads were added to this same list, that entry is an appended download when the
            // feed itself was empty.
            if (_playPodcastOnLoad == _podcast._id) {
                _playPodcastOnLoad = 0;
                if (feedItems != null && ! feedItems.isEmpty()) {
                    playPodcastEpisode(this, AudioManager.mediaIdForPodcast(_podcast, feedItems.get(0)));
                }
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            _request = null;
            List<FeedItem> cachedResponse = null;
            if (error instanceof VolleyErrorWithCachedResponse) {
                VolleyErrorWithCachedResponse errorWithCachedResponse = (VolleyErrorWithCachedResponse) error;
                try {
                    cachedResponse = (List<FeedItem>) errorWithCachedResponse.response;
                    onResponse(cachedResponse);
                    return;
                } catch (ClassCastException e) {
                    Log.w(TAG, "cached data was not of correct type: " + e.getMessage(), e);
                    error = (VolleyError) errorWithCachedResponse.getCause();
                }
            }
            if (error != null) {
                Log.w(TAG, "Error loading feed: " + error.getMessage(), error);
            }
            onResponse(new ArrayList<FeedItem>(0));
        }
    }

    /**
     * Session callbacks from the media session. The prepare and URI callbacks only log their
     * arguments, and playback happens only in the play-from-media-ID, play-from-search and
     * play-anything callbacks.
     */
    private class WallabyMediaSessionDelegate extends MediaSessionDelegate {

        @Override
        public long getSupportedActions() {
            // The play, prepare, search and URI actions are advertised only when the Google
            // Assistant resource flag is set. Otherwise no actions are returned.
            if (getResources().getBoolean(R.bool.settings_google_assistant)) {
                return PlaybackStateCompat.ACTION_PLAY
                        | PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH
                        | PlaybackStateCompat.ACTION_PLAY_FROM_URI
                        | PlaybackStateCompat.ACTION_PREPARE
                        | PlaybackStateCompat.ACTION_PREPARE_FROM_SEARCH
                        | PlaybackStateCompat.ACTION_PREPARE_FROM_URI;
            } else {
                return 0L;
            }
        }

        @Override
        public void onPrepareFromMediaId(String mediaId, Bundle extras) {
            Log.d(TAG, "onPrepareFromMediaId: " + mediaId);
            if (extras == null) {
                Log.d(TAG, "extras,null");
            } else {
                StringBuilder sb = new StringBuilder("extras");
                for (String key : extras.keySet()) {
                    sb.append(',').append(key).append('=').append(extras.get(key));
                }
                Log.d(TAG, sb.toString());
            }
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            Log.d(TAG, "onPlayFromMediaId: " + mediaId);
            if (extras == null) {
                Log.d(TAG, "extras,null");
            } else {
                StringBuilder sb = new StringBuilder("extras");
                for (String key : extras.keySet()) {
                    sb.append(',').append(key).append('=').append(extras.get(key));
                }
                Log.d(TAG, sb.toString());
            }
            _playPodcastOnLoad = 0;
            if (mediaId == null) {
                return;
            }
            if (mediaId.startsWith(STREAM_PREFIX)) {
                // Find and set the current stream
                for (StreamAndFeature item : _streams) {
                    String streamMediaId = AudioManager.mediaIdForStream(item.feature, item.stream);
                    if (mediaId.equals(streamMediaId)) {
                        playStream(item, true);
                        break;
                    }
                }
            } else if (mediaId.startsWith(EPISODE_PREFIX)) {
                // An unparseable ID yields an id that matches no handler, so only the warning is
                // logged.
                int podcastId = AudioManager.podcastIdFromMediaId(mediaId);
                _playPodcastOnLoad = 0;
                PodcastRequestHandler requestHandler = _podcastHandlerMap.get(podcastId);
                if (requestHandler == null) {
                    Log.w(TAG, "No matching podcast for " + mediaId);
                } else {
                    playPodcastEpisode(requestHandler, mediaId);
                }
            }
        }

        @Override
        public void onPrepareFromSearch(String query, Bundle extras) {
            VoiceSearchParams voiceSearchParams = new VoiceSearchParams(query, extras);
            Log.d(TAG, "onPrepareFromSearch: " + voiceSearchParams);
            if (extras == null) {
                Log.d(TAG, "extras,null");
            } else {
                StringBuilder sb = new StringBuilder("extras");
                for (String key : extras.keySet()) {
                    sb.append(',').append(key).append('=').append(extras.get(key));
                }
                Log.d(TAG, sb.toString());
            }
        }

        @Override
        public void onPlayFromSearch(String query, Bundle extras) {
            _playPodcastOnLoad = 0;
            if (query != null) {
                String queryNormalized = PLAY_ON_APP_PATTERN.matcher(query).replaceAll("");
                if (!queryNormalized.equals(query)) {
                    Log.d(TAG, "onPlayFromSearch queryNormalized: " + queryNormalized);
                    VoiceSearchParams voiceSearchParams = new VoiceSearchParams(queryNormalized, extras);
                    Log.d(TAG, "onPlayFromSearch: " + voiceSearchParams);
                    if (extras == null) {
                        Log.d(TAG, "extras,null");
                    } else {
                        StringBuilder sb = new StringBuilder("extras");
                        for (String key : extras.keySet()) {
                            sb.append(',').append(key).append('=').append(extras.get(key));
                        }
                        Log.d(TAG, sb.toString());
                    }
                    // A query that the search params mark as "any" plays whatever playAnything
                    // chooses.
                    if (voiceSearchParams.isAny) {
                        playAnything();
                        return;
                    }
                    String foundItemId = searchForTitle(queryNormalized);
                    if (foundItemId != null) {
                        onPlayFromMediaId(foundItemId, null);
                        return;
                    }

                    // App name and query are compared in both directions after lowercasing. With
                    // app name "city radio", both "radio" and "play city radio now" match.
                    if (!TextUtils.isEmpty(queryNormalized)) {
                        String appName = getString(R.string.app_name).toLowerCase(LOCALE);
                        String queryStr = queryNormalized.toLowerCase(LOCALE);
                        if (appName.contains(queryStr) || queryStr.contains(appName)) {
                            playAnything();
                            return;
                        }
                        if (getResources().getBoolean(R.bool.settings_override_auto_default_item_name)) {
                            String defaultItem = getString(R.string.settings_auto_default_item_name).toLowerCase(LOCALE);
                            if (defaultItem.contains(queryStr) || queryStr.contains(defaultItem)) {
                                playAnything();
                                return;
                            }
                        }

                        // Play the first stream if the query mentions one of the live stream alternatives
                        if (_streams != null && ! _streams.isEmpty()) {
                            // Each entry of the live-stream alternatives array is tested as a
                            // substring of the lowercased query, and a hit plays the first stream.
                            // Entries must be lowercase to match, since only the query is
                            // lowercased.
                            for (String query_start : getResources().getStringArray(R.array.auto_live_stream_alternatives)) {
                                if (queryStr.contains(query_start)) {
                                    playStream(_streams.get(0), true);
                                    return;
                                }
                            }
                        }
                    }
                }
            }
            // Runs the same chain on the unmodified query. This also covers queries with no "on
            // <app>" suffix and a normalized query that matched nothing.
            VoiceSearchParams voiceSearchParams = new VoiceSearchParams(query, extras);
            Log.d(TAG, "onPlayFromSearch: " + voiceSearchParams);
            if (extras == null) {
                Log.d(TAG, "extras,null");
            } else {
                StringBuilder sb = new StringBuilder("extras");
                for (String key : extras.keySet()) {
                    sb.append(',').append(key).append('=').append(extras.get(key));
                }
                Log.d(TAG, sb.toString());
            }
            if (voiceSearchParams.isAny) {
                playAnything();
                return;
            }
            String foundItemId = searchForTitle(query);
            if (foundItemId != null) {
                onPlayFromMediaId(foundItemId, null);
                return;
            }

            if (!TextUtils.isEmpty(query)) {
                String appName = getString(R.string.app_name).toLowerCase(LOCALE);
                String queryStr = query.toLowerCase(LOCALE);
                if (appName.contains(queryStr) || queryStr.contains(appName)) {
                    playAnything();
                    return;
                }
                if (getResources().getBoolean(R.bool.settings_override_auto_default_item_name)) {
                    String defaultItem = getString(R.string.settings_auto_default_item_name).toLowerCase(LOCALE);
                    if (defaultItem.contains(queryStr) || queryStr.contains(defaultItem)) {
                        playAnything();
                        return;
                    }
                }

                // Play the first stream if the query mentions one of the live stream alternatives
                if (_streams != null && ! _streams.isEmpty()) {
                    for (String query_start : getResources().getStringArray(R.array.auto_live_stream_alternatives)) {
                        if (queryStr.contains(query_start)) {
                            playStream(_streams.get(0), true);
                            return;
                        }
                    }
                }
            }
            // The item named in the error message is chosen in this order: the configured default
            // item, the first stream, the first podcast, then the app name.
            Log.d(TAG, "onPlayFromSearch no matches");

            String defaultItem;
            if (getResources().getBoolean(R.bool.settings_override_auto_default_item_name)) {
                defaultItem = getString(R.string.settings_auto_default_item_name);
            } else if (_streams != null && _streams.size() > 0) {
                defaultItem = _streams.get(0).stream._name;
            } else if (_podcastHandlers != null && _podcastHandlers.size() > 0) {
                defaultItem = _podcastHandlers.get(0)._podcast._name;
            } else {
                defaultItem = getString(R.string.app_name);
            }
            String message = getString(R.string.auto_no_matching_content_format, defaultItem);
            // The message goes to the session as a custom command with its text under "message".
            // Nothing is sent when no controller is connected.
            MediaServiceController mediaServiceController = audioManager.mediaServiceController;
            if (mediaServiceController != null) {
                Bundle errorExtras = new Bundle(1);
                errorExtras.putString("message", message);
                mediaServiceController._mediaController.sendCommand("com.quavaren.media.service.COMMAND_ERROR", errorExtras, null);
            }
        }

        @Override
        public void onPlayFromUri(Uri uri, Bundle extras) {
            Log.d(TAG, "onPlayFromUri: " + uri);
            if (extras == null) {
                Log.d(TAG, "extras,null");
            } else {
                StringBuilder sb = new StringBuilder("extras");
                for (String key : extras.keySet()) {
                    sb.append(',').append(key).append('=').append(extras.get(key));
                }
                Log.d(TAG, sb.toString());
            }
        }

        @Override
        public void onPrepareAnything() {
            Log.d(TAG, "onPrepareAnything");
        }

        @Override
        public void onPlayAnything() {
            Log.d(TAG, "onPlayAnything");
            playAnything();
        }

        @Override
        public void onPrepareFromUri(Uri uri, Bundle extras) {
            Log.d(TAG, "onPrepareFromUri: " + uri);
            if (extras == null) {
                Log.d(TAG, "extras,null");
            } else {
                StringBuilder sb = new StringBuilder("extras");
                for (String key : extras.keySet()) {
                    sb.append(',').append(key).append('=').append(extras.get(key));
                }
                Log.d(TAG, sb.toString());
            }
        }
    }

    /**
     * Resumes current playback if there is something to resume, otherwise starts the first
     * stream, or the first episode of the first podcast that has episodes. Does nothing while
     * already playing.
     */
    private void playAnything() {
        // A session that is already playing is left alone. A paused or resumable session is
        // resumed instead of replaced.
        if (audioManager.isPlaying()) {
            return;
        }
        if (audioManager.isPaused() || hasResumableMedia()) {
            audioManager.play();
            return;
        }
        // A fresh start prefers the first stream, with a preroll allowed. Failing that it plays
        // the first episode of the first podcast whose episodes are loaded, passing the whole list
        // as the queue. With no loaded episodes nothing plays.
        if (_streams != null && _streams.size() > 0) {
            playStream(_streams.get(0), true);
        } else if (_podcastHandlers != null && !_podcastHandlers.isEmpty()) {
            for (PodcastRequestHandler podcastHandler : _podcastHandlers) {
                if (podcastHandler._episodes != null && !podcastHandler._episodes.isEmpty()) {
                    if (_analyticsUtil.isAppConfigSet()) {
                        _analyticsUtil.logEvent(EventType.ANDROID_AUTO_PLAY_AUDIO);
                    }
                    audioManager.autoPlay = true;
                    audioManager.playPodcast(podcastHandler._podcast, podcastHandler._episodes.get(0), podcastHandler._episodes);
                    break;
                }
            }
        }
    }

    private boolean hasResumableMedia() {
        // No playback state counts as STATE_NONE, which falls to the default and is not resumable.
        PlaybackStateCompat playbackState = audioManager.playbackState;
        switch (playbackState != null ? playbackState.getState() : PlaybackStateCompat.STATE_NONE) {
            case PlaybackStateCompat.STATE_STOPPED:
                // A stopped session can only be resumed if it still knows its media URI
                MediaServiceController controller = audioManager.mediaServiceController;
                // A stopped session is resumable only if the controller's playback state extras
                // still hold "remoteUri" or, failing that, "originalUri".
                if (controller == null) {
                    return false;
                }
                PlaybackStateCompat controllerState = controller._mediaController.getPlaybackState();
                Bundle stateExtras = controllerState != null ? controllerState.getExtras() : null;
                if (stateExtras == null) {
                    return false;
                }
                String uri = stateExtras.getString("remoteUri");
                if (uri == null) {
                    uri = stateExtras.getString("originalUri");
                }
                return uri != null;
            // Paused, playing and in-between states such as buffering or skipping count as
            // resumable. Every other state, including error and none, does not.
            case PlaybackStateCompat.STATE_PAUSED:
            case PlaybackStateCompat.STATE_PLAYING:
            case PlaybackStateCompat.STATE_FAST_FORWARDING:
            case PlaybackStateCompat.STATE_REWINDING:
            case PlaybackStateCompat.STATE_BUFFERING:
            case PlaybackStateCompat.STATE_CONNECTING:
            case PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS:
            case PlaybackStateCompat.STATE_SKIPPING_TO_NEXT:
            case PlaybackStateCompat.STATE_SKIPPING_TO_QUEUE_ITEM:
                return true;
            default:
                return false;
        }
    }

    private void playStream(StreamAndFeature streamAndFeature, boolean canDoPreroll) {
        // A preroll runs only when the caller allows it and the preroll is either an audio ad with
        // an audio link and no video link, or the Pelrorio type. A type-1 preroll that also has a
        // video link plays the stream directly.
        Preroll preroll = streamAndFeature.stream._preroll;
        if (canDoPreroll && preroll != null && ((preroll.getType() ==
            PREROLL_TYPE_AUDIO && ! TextUtils.isEmpty(preroll.getAudioLink()) && TextUtils.isEmpty(preroll.getVideoLink())) || preroll.getType() == PREROLL_TYPE_PELRORIO)) {

            if (preroll.getType() == PREROLL_TYPE_PELRORIO) {
                // The Pelrorio helper is created once and reused, and its settings are refreshed
                // for each preroll. The waiting stream is stored before doPreroll, because
                // PrerollManager answers through the play* callbacks, which read it.
                if (pelrorioUtil == null) {
                    pelrorioUtil = new PelrorioUtil(this, false, this);
                }
                pelrorioUtil.setSettings(preroll.getPelrorioSettings());
            }
            _streamAfterPreroll = streamAndFeature;
            PrerollManager.doPreroll(preroll, _requestQueue, this);
        } else {
            // Clears the waiting stream so that later preroll callbacks cannot restart it.
            _streamAfterPreroll = null;

            // High quality needs an unmetered, connected network that is Wi-Fi, WiMAX, Ethernet,
            // or mobile at one of the listed 3G-or-faster subtypes. A metered LTE link gives
            // false, and an unmetered LTE link gives true.
            boolean isMetered = _connectivityManager.isActiveNetworkMetered();
            boolean qualityHigh = false;
            if (!isMetered) {
                NetworkInfo networkInfo = _connectivityManager.getActiveNetworkInfo();
                if (networkInfo != null && networkInfo.isConnected()) {
                    switch (networkInfo.getType()) {
                        case ConnectivityManager.TYPE_WIFI:
                        case ConnectivityManager.TYPE_WIMAX:
                        case ConnectivityManager.TYPE_ETHERNET:
                            qualityHigh = true;
                            break;

                        case ConnectivityManager.TYPE_MOBILE:
                            // Only 3G and faster mobile networks count as fast
                            switch (networkInfo.getSubtype()) {
                                case TelephonyManager.NETWORK_TYPE_UMTS:
                                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                                case TelephonyManager.NETWORK_TYPE_HSDPA:
                                case TelephonyManager.NETWORK_TYPE_HSUPA:
                                case TelephonyManager.NETWORK_TYPE_HSPA:
                                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                                case TelephonyManager.NETWORK_TYPE_LTE:
                                case TelephonyManager.NETWORK_TYPE_EHRPD:
                                case TelephonyManager.NETWORK_TYPE_HSPAP:
                                    qualityHigh = true;
                                    break;

                                default:
                                    break;
                            }
                            break;

                        default:
                            break;
                    }
                }
            }
            // The stored preference must be an enum constant name, since valueOf throws
            // IllegalArgumentException for anything else. When the preference is unset, DEFAULT is
            // used.
            AudioPlayer.StreamQuality quality = AudioPlayer.StreamQuality.valueOf(_sharedPreferences.getString("com.quavaren.wallaby.STREAM_QUALITY", AudioPlayer.StreamQuality.DEFAULT.name()));
            if (_analyticsUtil.isAppConfigSet()) {
                _analyticsUtil.logEvent(EventType.ANDROID_AUTO_PLAY_STREAM);
                // The connection label is "Mobile Data" for metered networks and "WiFi" for all
                // others, including Ethernet.
                _analyticsUtil.logEvent(EventType.STREAM_START, streamAndFeature.stream._name, isMetered ? "Mobile Data" : "WiFi");
            }
            audioManager.playStream(streamAndFeature.feature, streamAndFeature.stream, qualityHigh, quality, null);
        }
    }

    /**
     * Starts a podcast episode by media ID. If the feed has not loaded, only the podcast id is
     * recorded. The handler's onResponse then plays the first episode, not the one requested.
     */
    private void playPodcastEpisode(@NonNull PodcastRequestHandler wrapper, String mediaId) {
        List<FeedItem> episodes = wrapper._episodes;
        AudioRssFeed feature = wrapper._podcast;

        if (episodes == null) {
            // Set to play on load
            _playPodcastOnLoad = feature._id;
            return;
        }

        // The play event is logged before the episode is matched, so it is logged even when no
        // episode matches.
        if (_analyticsUtil.isAppConfigSet()) {
            _analyticsUtil.logEvent(EventType.ANDROID_AUTO_PLAY_AUDIO);
        }

        FeedItem item = null;
        // If mediaId is null, specific episode is not being requested
        if (mediaId != null && mediaId.startsWith(EPISODE_PREFIX)) {

            // The suffix must split on dots into exactly two parts. The second is an integer
            // compared with the hashCode of each episode's media link, and the first is not used
            // here. For "wallaby.episode.12.-1534", the parts are "12" and "-1534", and the
            // episode whose link hashes to -1534 is chosen.
            String[] parts = mediaId.substring(EPISODE_PREFIX.length()).split("\\.");
            if (parts.length == 2) {
                try {
                    int idx = Integer.parseInt(parts[1]);
                    for (FeedItem episode : episodes) {
                        if (idx == episode.getMediaLink().hashCode()) {
                            item = episode;
                            break;
                        }
                    }
                } catch (NumberFormatException e) {
                    Log.d("AudioManager", "Failed to get episode ID from media ID: " + mediaId);
                }
            } else {
                Log.d("AudioManager", "Invalid number of parts in podcast episode media ID: " + mediaId);
            }
        }

        // With no match nothing plays. A match plays with autoPlay set and the full episode list
        // as the queue.
        if (item == null) {
            Log.w(TAG, "No matching episode for " + mediaId);
        } else {
            audioManager.autoPlay = true;
            audioManager.playPodcast(feature, item, episodes);
        }
    }

    /**
     * Search for playable content containing the given text. Returns the mediaId, or null if no
     * match.
     * @param queryStr - String to seek
     * @return null if no matches, otherwise a mediaId that should be playable.
     */
    private String searchForTitle(String queryStr) {
        // Empty or null queries return null at once. Otherwise the query is lowercased once with
        // the fixed locale, and each title is lowercased the same way.
        if (TextUtils.isEmpty(queryStr)) {
            return null;
        }
        queryStr = queryStr.toLowerCase(LOCALE);

        // A title that contains the query is returned at once. A query that contains a title is
        // only kept, and only the first such match is kept. Streams are checked first, then
        // podcast names, then episode titles. For "morning show podcast", a stream named "Morning
        // Show" becomes the fallback, but an episode titled "morning show podcast ep 4" is
        // returned ahead of it.
        String fallback = null;

        if (_streams != null) {
            for (StreamAndFeature item : _streams) {
                String streamTitle = item.stream._name.toLowerCase(LOCALE);
                Log.d(TAG, "searchForTitle checking stream " + streamTitle);
                if (streamTitle.contains(queryStr)) {
                    return AudioManager.mediaIdForStream(item.feature, item.stream);
                }
                if (fallback == null && queryStr.contains(streamTitle)) {
                    fallback = AudioManager.mediaIdForStream(item.feature, item.stream);
                }
            }
        }

        if (_podcastHandlers != null) {
            for (PodcastRequestHandler handler : _podcastHandlers) {
                AudioRssFeed podcast = handler._podcast;
                String podcastTitle = podcast._name.toLowerCase(LOCALE);
                Log.d(TAG, "searchForTitle checking podcast " + podcastTitle);
                // A podcast name matches only when its episodes are loaded, and the result is the
                // ID of its first episode.
                if (podcastTitle.contains(queryStr) && handler._episodes != null && !handler._episodes.isEmpty()) {
                    return AudioManager.mediaIdForPodcast(podcast, handler._episodes.get(0));
                }
                if (fallback == null && queryStr.contains(podcastTitle) && handler._episodes != null && !handler._episodes.isEmpty()) {
                    fallback = AudioManager.mediaIdForPodcast(podcast, handler._episodes.get(0));
                }
            }

            for (PodcastRequestHandler handler : _podcastHandlers) {
                // Episode titles marked as HTML are converted to plain text before comparing, as
                // buildMediaAndQueueItems does for display.
                boolean isHtml = handler._podcast._titleTag.isHtml;
                if (handler._episodes != null && !handler._episodes.isEmpty()) {
                    for (FeedItem item : handler._episodes) {
                        String episodeTitle = isHtml ? HtmlCompat.fromHtml(item._title, HtmlCompat.FROM_HTML_MODE_LEGACY).toString() : item._title;
                        episodeTitle = episodeTitle.toLowerCase(LOCALE);

                        Log.d(TAG, "searchForTitle checking episode " + episodeTitle);

                        if (episodeTitle.contains(queryStr)) {
                            return AudioManager.mediaIdForPodcast(handler._podcast, item);
                        }
                        if (fallback == null && queryStr.contains(episodeTitle)) {
                            fallback = AudioManager.mediaIdForPodcast(handler._podcast, item);
                        }
                    }
                }
            }
        }
        // Null when neither a direct match nor a fallback was found.
        return fallback;
    }
}
