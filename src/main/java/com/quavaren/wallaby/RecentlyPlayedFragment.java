/*
 * Shows a list of recently played songs and ads, either for one stream or for all streams, taken
 * from SongManager's local playlists or from Triton's cue point history. The fragment fills
 * SongAdapter from filterPlaylistItems or setTritonItems. It refreshes the list when a playlist or
 * favorites broadcast arrives, when the repeating update runnable fires a little over once a
 * minute, and on resume. SongAdapter binds song rows itself and hands ad rows to AdHolder, which
 * loads Triton or Ad Manager ads and drops an ad from both SongManager and the adapter when it
 * cannot be shown. AlbumArtLinkHandler looks up missing Triton cover links over Volley and redraws
 * the list when done, while the lifecycle methods pause, resume and release every AdHolder and
 * stop the timer and pending requests.
 */
package com.quavaren.wallaby;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PatternMatcher;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.collection.ArrayMap;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.android.material.imageview.ShapeableImageView;
import com.quavaren.media.DfpAd;
import com.quavaren.media.PlaylistItem;
import com.quavaren.media.Song;
import com.quavaren.media.TritonAd;
import com.quavaren.view.ColorableImageButton;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.SimpleShareable;
import com.quavaren.wallaby.feature.DateAdapterInterface;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureColors.ImagePosition;
import com.quavaren.wallaby.feature.ListFeatureInterface;
import com.quavaren.wallaby.feature.RecentlyPlayed;
import com.quavaren.wallaby.volley.AlbumArtLinkRequest;
import com.talvetix.app.ListWithProgressFragment;
import com.tritondigital.ads.BannerView;
import com.tritondigital.ads.SyncBannerView;
import com.tritondigital.player.CuePointHistory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Runs either standalone, with its own title and dividers, or embedded in a scroller, where it
 * creates no view and only hands its adapter to the ready listener. The feature and both flags are
 * read from the arguments in onAttach, so nothing here can be used before attach.
 */
public class RecentlyPlayedFragment extends ListWithProgressFragment implements View.OnClickListener, ListFeatureInterface, CuePointHistory.CuePointHistoryListener {

    private static final String TAG = "RecentlyPlayedFragment";

    /**
     * Set in onAttach from the arguments; nearly every method reads it, so it must be non-null
     * before onActivityCreated or onCreateView runs.
     */
    public RecentlyPlayed _feature;
    public boolean _isInScroller;
    public boolean _isInPlayer;
    /**
     * Told once the adapter first has content: right away for local playlists, or on the first
     * Triton result.
     */
    public ListFeatureInterface.OnListFeatureReadyListener _readyListener;
    public ShareProvider _shareProvider;
    public VolleyProvider _volleyProvider;
    public SongManager _songManager;
    /**
     * Created in onActivityCreated; the receiver and the update runnable check it for null because
     * they can run before it exists.
     */
    public SongAdapter _adapter;
    /**
     * Bound to the main looper, so the update runnable touches the adapter on the UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Redraws rows so the relative played times stay current, asks for Triton history (which
     * loadTritonItems throttles to one request per five minutes), and reschedules itself a little
     * over a minute later. When the adapter is still null it neither redraws nor reschedules, so
     * the loop stops until onResume starts it again.
     */
    public final Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            if (_adapter != null) {
                _adapter.notifyDataSetChanged();
                if (_feature._useTriton) loadTritonItems(false);
                handler.postDelayed(this, 60010L);
            }
        }
    };
    /**
     * Every AdHolder the adapter has created, kept so the lifecycle methods can pause, resume and
     * release their ad views; entries are added in getView and never removed.
     */
    public final ArrayList<AdHolder> _adHolders = new ArrayList<>();
    /**
     * Wall-clock millis of the last setTritonItems call; 0 means no Triton result yet, which lets
     * the first load through the throttle and triggers the one-time ready callback.
     */
    public long tritonHistoryTimestamp;
    /**
     * One album-art lookup per Triton song that lacks a cover link, keyed by Song so a later
     * history refresh can reuse the song object that already received its link.
     */
    public final ArrayMap<Song,AlbumArtLinkHandler> albumArtLinkHandlerMap = new ArrayMap<>();

    public CuePointHistory cuePointHistory;

    public RecentlyPlayedFragment() {
        super(R.layout.fragment_recently_played);
    }

    /**
     * Shorthand for a fragment that is not shown over the player.
     */
    public static RecentlyPlayedFragment newInstance(RecentlyPlayed feature, boolean embedded) {
        return newInstance(feature, embedded, false);
    }

    // inPlayer: shown over the full screen audio player, with a "now playing" button that goes back to it
    public static RecentlyPlayedFragment newInstance(RecentlyPlayed feature, boolean embedded, boolean inPlayer) {
        RecentlyPlayedFragment fragment = new RecentlyPlayedFragment();

        // The keys must match the ones read back in onAttach.
        Bundle args = new Bundle(3);
        args.putParcelable("com.quavaren.wallaby.FEATURE", feature);
        args.putBoolean("com.quavaren.wallaby.IS_IN_SCROLLER", embedded);
        args.putBoolean("com.quavaren.wallaby.IS_IN_PLAYER", inPlayer);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);

        // The host must provide both sharing and the Volley queue and image loader; a failed cast
        // is rethrown with a message naming the context.
        try {
            _shareProvider = (ShareProvider)context;
            _volleyProvider = (VolleyProvider)context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement ShareProvider and VolleyProvider");
        }

        // Arguments come only from newInstance; a fragment created any other way fails here rather
        // than with a null feature later.
        Bundle arguments = getArguments();
        if (arguments == null) {
            throw new IllegalArgumentException("Missing arguments");
        }

        _isInScroller = arguments.getBoolean("com.quavaren.wallaby.IS_IN_SCROLLER");
        _isInPlayer = arguments.getBoolean("com.quavaren.wallaby.IS_IN_PLAYER");
        _feature = arguments.getParcelable("com.quavaren.wallaby.FEATURE");
        _songManager = SongManager.getInstance(context);
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter reads the feature set in onAttach, so it is built here rather than in the
        // constructor.
        _adapter = new SongAdapter();
        setListAdapter(_adapter);

        // Local playlists can be filtered at once; the Triton path stays empty until
        // setTritonItems delivers the first history and calls the ready listener then.
        if (!_feature._useTriton) {
            _adapter.clear();
            _adapter.addAll(filterPlaylistItems());

            if (_isInScroller && _readyListener != null) {
                _readyListener.onListFeatureReady(this, _feature, _adapter);
            }
        }
    }

    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Embedded instances draw nothing of their own; the scroller gets their rows through the
        // adapter passed to the ready listener.
        if (_isInScroller) return null;

        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Consume touches so they don't reach views underneath
        view.setOnTouchListener((v, event) -> true);
        
        FeatureColors colors = _feature._colors;
        int color = colors._foreground;
        view.setBackgroundColor(colors._background);

        // Rounded style layouts space their rows themselves, so dividers are only set for the
        // plain list, inset when rows carry an image.
        if (!_feature._roundedStyle) {
            Resources res = getResources();

            ListView list = view.findViewById(android.R.id.list);
            final ImagePosition position = _feature._hasImage ? ImagePosition.LEFT : ImagePosition.NONE;
            final Drawable divider = FeatureColors.createDividerDrawable(res, color, position);
            list.setDivider(divider);
            list.setDividerHeight(res.getDimensionPixelSize(R.dimen.list_divider_height));
        }

        TextView title = view.findViewById(R.id.recentlyPlayedTitle);
        TextView nowPlaying = view.findViewById(R.id.recentlyPlayedNowPlaying);
        // Over the player, the title gives way to a now playing button that pops back to it;
        // otherwise the title shows only when the feature asks for it, aligned to the start or
        // centred.
        if (_isInPlayer) {
            title.setVisibility(View.GONE);
            nowPlaying.setVisibility(View.VISIBLE);
            FeatureColors.setButtonColor(nowPlaying, color);
            nowPlaying.setOnClickListener(this);
        } else {
            nowPlaying.setVisibility(View.GONE);

            if (_feature._showTitle) {
                title.setBackgroundColor(colors._titleBackground);
                title.setTextColor(colors._titleText);
                title.setText(_feature._name);
                title.setGravity(Gravity.BOTTOM | (_feature._titleAlignStart ? Gravity.START : Gravity.CENTER_HORIZONTAL));
            } else {
                title.setVisibility(View.GONE);
            }
        }

        return view;
    }

    public final void onPause() {
        super.onPause();

        // Unregisters the receiver that onResume registers, so playlist and favorites broadcasts
        // are ignored while paused.
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(requireContext());
        localBroadcastManager.unregisterReceiver(_songsChangedReceiver);

        // Each holder's Triton and Ad Manager views are paused along with the fragment and resumed
        // again in onResume.
        for (AdHolder adHolder : _adHolders) {
            SyncBannerView bannerAdView = adHolder.bannerAdView;
            if (bannerAdView.l != null) {
                bannerAdView.l.onPause();
            }

            SyncBannerView rectangleAdView = adHolder.rectangleAdView;
            if (rectangleAdView.l != null) {
                rectangleAdView.l.onPause();
            }

            adHolder.dfpAdView.pause();
        }

        if (cuePointHistory != null && cuePointHistory.j != null) {
            cuePointHistory.j.cancel(true);
            cuePointHistory.j = null;
        }

        // Stops the repeating refresh; onResume restarts it by running the runnable directly.
        handler.removeCallbacks(updateRunnable);
    }

    public final void onResume() {
        super.onResume();

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(requireContext());

        // Playlist broadcasts carry a data URI with this scheme. For a single local stream, the
        // scheme-specific part must equal the stream id literally: with id 42, only intents whose
        // URI part is "42" match, so changes to other streams are filtered out. Stream id 0 and
        // Triton features hear every stream's changes.
        IntentFilter changedFilter = new IntentFilter("com.quavaren.media.ACTION_PLAYLIST_CHANGED");
        changedFilter.addDataScheme("quavaren-playlist");

        int streamId = _feature._streamId;
        if (streamId != 0 && !_feature._useTriton) {
            changedFilter.addDataSchemeSpecificPart(String.valueOf(streamId), PatternMatcher.PATTERN_LITERAL);
        }

        Log.d(TAG, "Registering song changed receiver");
        localBroadcastManager.registerReceiver(_songsChangedReceiver, changedFilter);

        // Favorite changes only matter when rows show a favorite button; they arrive through the
        // same receiver, which tells the two actions apart.
        if (_feature._hasFavorite) {
            localBroadcastManager.registerReceiver(_songsChangedReceiver, new IntentFilter("com.quavaren.wallaby.ACTION_SONG_FAVORITES_CHANGED"));
        }

        for (AdHolder adHolder : _adHolders) {
            SyncBannerView bannerAdView = adHolder.bannerAdView;
            if (bannerAdView.l != null) {
                bannerAdView.l.onResume();
            }

            SyncBannerView rectangleAdView = adHolder.rectangleAdView;
            if (rectangleAdView.l != null) {
                rectangleAdView.l.onResume();
            }

            adHolder.dfpAdView.resume();
        }

        // Requests history only if the last result is more than five minutes old.
        if (_feature._useTriton) loadTritonItems(false);

        // Runs one refresh now and starts the timer that repeats it.
        updateRunnable.run();
    }

    public final void onDestroy() {
        // Cancels album-art lookups, which AlbumArtLinkHandler tags with this fragment, so no
        // response reaches a destroyed adapter.
        RequestQueue queue = _volleyProvider.getRequestQueue();
        queue.cancelAll(this);

        // Releases every ad view created during the fragment's life, including those of rows no
        // longer on screen.
        for (AdHolder adHolder : _adHolders) {
            adHolder.bannerAdView.release();
            adHolder.rectangleAdView.release();
            adHolder.dfpAdView.destroy();
        }

        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        // SongAdapter.getView stores each row's Song in the button tags before any click can
        // arrive.
        int vid = view.getId();
        if (vid == R.id.recentlyPlayedItemInfoButton) {
            Song song = (Song)view.getTag();
            // A song without an info link does nothing; otherwise the link opens in a
            // WebLinkFragment hosted by a container activity and tinted with the feature's
            // colours.
            if (!TextUtils.isEmpty(song._infoLink)) {
                FeatureColors colors = _feature._colors;
                Bundle arguments = WebLinkFragment.createArguments(colors._background, colors._foreground, song._infoLink);
                startActivity(FragmentContainerActivity.createIntent(getActivity(), WebLinkFragment.class.getName(), arguments));
            }
        } else if (vid == R.id.recentlyPlayedItemShareButton) {
            Song song = (Song)view.getTag();
            // The feature's alternate link takes precedence; the provider's store link is the
            // fallback when it is empty or null.
            String link = _feature._alternateShareLink;
            if (TextUtils.isEmpty(link)) {
                link = _shareProvider.getStoreUrl();
            }
            ShareProvider shareProvider = _shareProvider;
            Locale locale = Locale.getDefault();
            String format = getString(R.string.feature_audio_player_song_name_format);
            String byLine = song.getByLine(format, locale);
            shareProvider.shareItem(new SimpleShareable(getString(R.string.feature_audio_player_share_song_format, byLine, song._streamName), link));
        } else if (vid == R.id.recentlyPlayedItemFavoriteButton) {
            Song song = (Song)view.getTag();
            // The button's selected state, set from the favorites set in getView, decides whether
            // this click adds or removes. It is flipped at once so the row updates before any
            // broadcast.
            if (view.isSelected()) {
                _songManager.removeFavorite(song);
                view.setSelected(false);
            } else {
                _songManager.addFavorite(song);
                view.setSelected(true);
            }
        } else if (vid == R.id.recentlyPlayedNowPlaying) {
            // Back to the player that added this fragment to its own back stack
            getParentFragmentManager().popBackStack();
        }
    }

    @Override
    public final void setOnListFeatureReadyListener(ListFeatureInterface.OnListFeatureReadyListener listener) {
        this._readyListener = listener;
    }

    // CuePointHistory.CuePointHistoryListener: Triton's track history for the mount, newest first (null when the request failed)
    @Override
    public final void setTritonItems(List<Bundle> data) {
        // A failed request empties the list rather than keeping stale entries.
        if (data == null) {
            Log.d(TAG, "setTritonItems: null");
            _adapter.clear();
        } else {
            Log.d(TAG, "setTritonItems: " + data.size());
            ArrayList<PlaylistItem> items = new ArrayList<>(data.size());
            // Only the first cue point's keys are logged, to show which fields the history
            // returns.
            boolean first = true;
            for (Bundle cuePoint : data) {
                if (first) {
                    for (String key : cuePoint.keySet()) {
                        Object value = cuePoint.get(key);
                        Log.d(TAG, "CuePoint: " + key + " = " + value + " (" + (value != null ? value.getClass().getName() : "null") + ")");
                    }
                    first = false;
                }
                String type = cuePoint.getString("cue_type");
                // Only track cue points become rows; others are dropped, so the list can be
                // shorter than the number returned.
                if ("track".equals(type)) {
                    String artist = cuePoint.getString("track_artist_name");
                    String title = cuePoint.getString("cue_title");
                    String album = cuePoint.getString("track_album_name");
                    // cue_time_start is read as epoch milliseconds for Date; a missing key gives
                    // 0.
                    Date timestamp = new Date(cuePoint.getLong("cue_time_start"));
                    String imageLink = cuePoint.getString("track_cover_url");
                    Song song = new Song(artist, title, album, timestamp, imageLink, 0, "", null);
                    // Covers are only looked up when the feature shows images and the cue point
                    // had none. A new handler, and with it a new request, replaces the entry when
                    // there is none or the earlier lookup has not completed. Once a lookup has
                    // completed, the song it updated is used instead, so the fetched link carries
                    // over to the refreshed list.
                    if (_feature._hasImage) {
                        if (TextUtils.isEmpty(song._imageLink)) {
                            AlbumArtLinkHandler handler = albumArtLinkHandlerMap.getOrDefault(song, null);
                            if (handler == null || !handler.complete) {
                                albumArtLinkHandlerMap.put(song, new AlbumArtLinkHandler(song));
                            } else {
                                song = handler.song;
                            }
                        }
                    }

                    items.add(song);
                }
            }

            // The whole list is replaced each time, in the order received.
            _adapter.clear();
            _adapter.addAll(items);
        }

        // The ready listener fires only on the first result, since the timestamp is still 0 only
        // then; a null first result also counts.
        if (tritonHistoryTimestamp == 0 && _isInScroller && _readyListener != null) {
            _readyListener.onListFeatureReady(this, _feature, _adapter);
        }

        // Recorded after every result, including failures, so loadTritonItems waits five minutes
        // before trying again unless forced.
        tritonHistoryTimestamp = System.currentTimeMillis();
    }

    /**
     * Asks Triton for recent history when forced, or when more than five minutes (300000 ms) have
     * passed since the last result; with timestamp 0, the first call always passes. The history
     * object is built once, lazily, with this fragment as listener, and is reused by later calls;
     * results come back through setTritonItems.
     */
    public final void loadTritonItems(boolean force) {
        Log.d(TAG, "loadTritonItems: force = " + force);
        if (force || tritonHistoryTimestamp + 300000L < System.currentTimeMillis()) {
            if (cuePointHistory == null) {
                cuePointHistory = new CuePointHistory();
                cuePointHistory.setListener(this);
                ArrayList<String> cuePointTypes = cuePointHistory.b;
                cuePointTypes.clear();
                cuePointTypes.add("track");
                // The feature's limit capped at 20, or 20 when the limit is zero or negative: a
                // limit of 50 gives 20, and a limit of 5 gives 5.
                cuePointHistory.d = _feature._limit > 0 ? Math.min(_feature._limit, 20) : 20;

                String mount = _feature._tritonMount;
                cuePointHistory.a = getString(R.string.triton_now_playing_host);
                // A mount may end in a dot suffix naming the server: the text before the first dot
                // is kept as the mount, and the lowercased suffix chooses the host. For example,
                // "STATION.PREPROD" keeps "STATION" and picks the preproduction host, while a
                // mount without a dot is kept whole with the default host set above.
                if (mount == null) {
                    cuePointHistory.c = null;
                } else {
                    int index = mount.indexOf('.');
                    if (index == -1) {
                        cuePointHistory.c = mount;
                    } else {
                        cuePointHistory.c = mount.substring(0, index);
                        String suffix = mount.substring(index, mount.length()).toLowerCase(Locale.ENGLISH);
                        switch (suffix) {
                            case ".preprod":
                                cuePointHistory.a = "https://playerservices.preprod01.streamtheworld.net";
                                break;
                            case ".dev":
                                cuePointHistory.a = "https://playerservices.integration.stw:8082";
                                break;
                            // Explicit .https and any unknown suffix both use the default host
                            // from resources.
                            case ".https":
                            default:
                                cuePointHistory.a = getString(R.string.triton_now_playing_host);
                                break;
                        }
                    }
                }
            }
            cuePointHistory.request();
        }
    }

    /**
     * Builds the rows for the local playlists from the feature's limit, the kind of item to show
     * ("songs", "ads" or "both") and the ad expiry. Stream id 0 merges every stream's playlist and
     * sorts it by PlaylistItem's natural order. Any other id uses that stream's list as stored, or
     * an empty list when the stream has none yet.
     */
    public final ArrayList<PlaylistItem> filterPlaylistItems() {
        int limit = _feature._limit;
        SongManager songManager = _songManager;
        int _streamId = _feature._streamId;
        HashMap<String,ArrayList<PlaylistItem>> playLists = songManager._mediaSongManager._playLists;
        ArrayList<PlaylistItem> sourceList;

        if (_streamId == 0) {
            ArrayList<PlaylistItem> combinedPlaylist = new ArrayList<>();

            for (ArrayList<PlaylistItem> playlist : playLists.values()) {
                combinedPlaylist.addAll(playlist);
            }

            Collections.sort(combinedPlaylist);

            sourceList = combinedPlaylist;
        } else {
            String key = String.valueOf(_streamId);
            if (playLists.containsKey(key)) {
                sourceList = playLists.get(key);
            } else {
                sourceList = new ArrayList<>(0);
            }
        }

        // Only sizes the result list; the real cap is applied in the loop below.
        int max = sourceList.size();
        if (limit != 0) {
            max = Math.min(limit, max);
        }

        ArrayList<PlaylistItem> filtered = new ArrayList<>(max);

        // _adsExpire is a number of minutes and becomes a cutoff time: 30 gives now minus
        // 1,800,000 ms, and only ads played at or after that stay. Zero keeps every ad; a negative
        // value is left unconverted, so any ad with a later time passes.
        long maxAge = _feature._adsExpire;
        if (maxAge > 0) maxAge = System.currentTimeMillis() - maxAge * 60000L;

        // A single-slot, ads-only list looks at the first item alone: if that entry is a song or
        // an expired ad, the list is empty rather than falling back to a later ad. Setting keepAds
        // skips this and uses the loop below.
        if (limit == 1 && "ads".equals(_feature._show) && !_feature._keepAds) {
            if (sourceList.size() > 0) {
                PlaylistItem item = sourceList.get(0);
                if (!(item instanceof Song)) {
                    if (maxAge == 0 || item.getPlayedAt().getTime() >= maxAge) {
                        filtered.add(item);
                    }
                }
            }

            return filtered;
        }

        // Walks the source in order until limit rows are kept, where 0 means no limit. Example:
        // limit 2, show "both" and source [expired ad, song, fresh ad, song] keeps the song and
        // the fresh ad, then stops.
        for (PlaylistItem item : sourceList) {
            if (limit > 0 && filtered.size() >= limit) break;
            Log.d(TAG, "filter playlist item " + filtered.size() + " of " + limit);

            // Songs never expire; only the show setting decides them.
            if (item instanceof Song) {
                if ("songs".equals(_feature._show) || "both".equals(_feature._show)) {
                    Log.d(TAG, "song added");
                    filtered.add(item);
                } else {
                    Log.d(TAG, "song skipped");
                }
            } else {
                if (("both".equals(_feature._show) || "ads".equals(_feature._show))
                        && (maxAge == 0 || item.getPlayedAt().getTime() >= maxAge)) {
                    Log.d(TAG, "ad added " + item.getPlayedAt().getTime() + " >= " + maxAge);
                    filtered.add(item);
                } else {
                    Log.d(TAG, "ad skipped");
                }
            }
        }

        return filtered;
    }

    /**
     * Playlist changes redraw from the local lists or, for Triton, force a history request past
     * the five-minute throttle. Favorites changes only redraw, so the favorite buttons re-read
     * their state.
     */
    public final BroadcastReceiver _songsChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "SONG CHANGE RECEIVER - adapter is " + (_adapter != null ? "not null" : "null") + ", action is " + intent.getAction() + ", and data is " + intent.getData());
            // Ignored until onActivityCreated has built the adapter.
            if (_adapter == null) return;

            String action = intent.getAction();
            if ("com.quavaren.wallaby.ACTION_SONG_FAVORITES_CHANGED".equals(action)) {
                _adapter.notifyDataSetChanged();
            } else if ("com.quavaren.media.ACTION_PLAYLIST_CHANGED".equals(action)) {
                if (_feature == null || !_feature._useTriton) {
                    _adapter.clear();
                    _adapter.addAll(filterPlaylistItems());
                } else {
                    loadTritonItems(true);
                }
            }
        }
    };

    /**
     * View references for a song row, cached in the row's tag so recycled rows skip the lookups
     * and one-time styling; fields stay null when the inflated layout lacks that view.
     */
    public static class Holder {
        public NetworkImageView image;
        public ShapeableImageView roundedImage;
        public TextView artist;
        public TextView title;
        public TextView lastPlayed;
        public TextView streamName;
        public ColorableImageButton buyButton;
        public ColorableImageButton infoButton;
        public ColorableImageButton favoriteButton;
        public ColorableImageButton shareButton;
    }

    /**
     * Listens to the Triton and DFP ad views to remove ads from the list when there is no fill
     */
    public class AdHolder extends AdListener implements BannerView.BannerListener {
        /**
         * Both Triton views load the same cue point in banner and rectangle shape; whichever loads
         * is shown and the other hidden, and the ad is dropped only when both have failed or
         * cleared.
         */
        public final SyncBannerView bannerAdView;
        public final SyncBannerView rectangleAdView;
        public final FrameLayout dfpAdViewContainer;
        public final AdManagerAdView dfpAdView;
        public TritonAd tritonAd;
        public DfpAd dfpAd;
        /**
         * Reset to false whenever a new Triton ad is bound in getView, so failures of an earlier
         * ad in a recycled row do not count.
         */
        public boolean rectangleFailed;
        public boolean bannerFailed;

        /**
         * Log text for Ad Manager error codes 0 to 3, used as indexes; other codes are logged as
         * numbers.
         */
        public final String[] errors = {"internal error", "invalid request", "network error", "no fill"};


        public AdHolder(View view) {
            bannerAdView = view.findViewById(R.id.recentlyPlayedBannerEmbededAd);
            bannerAdView.setListener(this);
            bannerAdView.setBannerSize(320, 50,
                    300, 50);

            rectangleAdView = view.findViewById(R.id.recentlyPlayedRectangleEmbededAd);
            rectangleAdView.setListener(this);
            rectangleAdView.setBannerSize(300, 250,
                    320, 250);

            dfpAdViewContainer = view.findViewById(R.id.recentlyPlayedDfpEmbededAdContainer);
            // Created in code and added to the row's container; its size and ad unit are set per
            // ad in getView.
            dfpAdView = new AdManagerAdView(dfpAdViewContainer.getContext());
            dfpAdViewContainer.addView(dfpAdView);
            dfpAdView.setAdListener(this);

            // Holders are created from getView at any time, so new ad views are brought to the
            // fragment's current resumed or paused state instead of waiting for the next lifecycle
            // call.
            if (isResumed()) {
                if (bannerAdView.l != null) {
                    bannerAdView.l.onResume();
                }
                if (rectangleAdView.l != null) {
                    rectangleAdView.l.onResume();
                }
                dfpAdView.resume();
            } else {
                if (bannerAdView.l != null) {
                    bannerAdView.l.onPause();
                }
                if (rectangleAdView.l != null) {
                    rectangleAdView.l.onPause();
                }
                dfpAdView.pause();
            }

            // The tag lets getView reuse this holder when the row is recycled.
            view.setTag(this);
        }

        @Override
        public final void onBannerLoaded(BannerView bannerView) {
            // Callbacks with no bound Triton ad, as after the row switched to an Ad Manager ad,
            // are ignored.
            if (tritonAd != null) {
                if (bannerView == bannerAdView) {
                    Log.d(TAG, "onBannerLoaded " + tritonAd.getPlayedAt() + ": banner");
                    bannerView.setVisibility(View.VISIBLE);
                    rectangleAdView.setVisibility(View.GONE);
                } else {
                    Log.d(TAG, "onBannerLoaded " + tritonAd.getPlayedAt() + ": rectangle");
                    bannerView.setVisibility(View.VISIBLE);
                    bannerAdView.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public final void onBannerError(BannerView bannerView, int i) {
            if (tritonAd != null) {
                Log.d(TAG, "onBannerError " + tritonAd.getPlayedAt() + ": " + (bannerView == bannerAdView ? "banner" : "rectangle") + " - " + BannerView.debugErrorToStr(i));
                onErrorOrCleared(bannerView);
            }
        }

        public final void onErrorOrCleared(BannerView bannerView) {
            // Failures accumulate per view until a new ad is bound, and the ad is removed only
            // when both shapes have failed or cleared. Example: the banner errors while the
            // rectangle is still loading, so nothing happens; the rectangle then clears, and
            // removal starts.
            bannerFailed = bannerFailed || (bannerView == bannerAdView);
            rectangleFailed = rectangleFailed || (bannerView == rectangleAdView);

            if (bannerFailed && rectangleFailed) {
                // Remove banner ad from array and update the layout
                Log.d(TAG, "removing empty or failed Triton Ad");

                // Copied to a final local because tritonAd may be replaced by a rebind before the
                // posted removal runs.
                final TritonAd oldBanner = tritonAd;
                // Removed from SongManager's list for this stream, so later refreshes no longer
                // include it, and from the adapter on the next UI loop pass.
                _songManager.removeEmptyAd(_feature._streamId, oldBanner);
                bannerAdView.post(new Runnable() {
                    public void run() {
                        // Make sure the adapter item is the same since the list could
                        // have changed in the mean time.
                        for (int i=0, count=_adapter.getCount(); i < count; i++) {
                            final Object adObject = _adapter.getItem(i);
                            // Matched by identity, not equals, so only this exact ad object is
                            // removed.
                            if (oldBanner != adObject) continue;

                            // We found the same object at position i. Remove it from array.
                            _adapter.remove(oldBanner);
                            break;
                        }
                    }
                });
            }
        }

        @Override
        public final void onBannerCleared(BannerView bannerView) {
            if (tritonAd != null) {
                Log.d(TAG, "onBannerCleared " + tritonAd.getPlayedAt() + ": " + (bannerView == bannerAdView ? "banner" : "rectangle"));
                bannerView.setVisibility(View.GONE);
                onErrorOrCleared(bannerView);
            }
        }

        @Override
        public final void onAdLoaded() {
            // Only the container is shown on load; getView hides it again when the row switches to
            // a Triton ad.
            if (dfpAd != null) {
                Log.d(TAG, "onDfpAdLoaded " + dfpAd.getPlayedAt());
                dfpAdViewContainer.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public final void onAdFailedToLoad(LoadAdError error) {
            // Unlike Triton, where both shapes must fail, one Ad Manager failure removes the ad
            // straight away.
            if (dfpAd != null) {
                Log.d(TAG, "onDfpAdFailedToLoad " + dfpAd.getPlayedAt() + ": " + error.getMessage() + " / " + (error.getCode() < errors.length ? errors[error.getCode()] : error.getCode()));
                final DfpAd oldBanner = dfpAd;
                _songManager.removeEmptyAd(_feature._streamId, oldBanner);
                dfpAdView.post(new Runnable() {
                    public void run() {
                        // Make sure the adapter item is the same since the list could
                        // have changed in the mean time.
                        for (int i=0, count=_adapter.getCount(); i < count; i++) {
                            final Object adObject = _adapter.getItem(i);
                            if (oldBanner != adObject) continue;

                            // We found the same object at position i. Remove it from array.
                            _adapter.remove(oldBanner);
                            break;
                        }
                    }
                });
            }
        }
    }

    /**
     * Looks up a cover link for one Triton song over Volley. The request starts in the constructor
     * and is tagged with the fragment so onDestroy can cancel it. Success stores the link on the
     * song itself, and either outcome marks the handler complete so setTritonItems stops
     * re-requesting.
     */
    public class AlbumArtLinkHandler implements Response.Listener<String>, Response.ErrorListener {
        public final Song song;
        public boolean complete;

        public AlbumArtLinkHandler(Song song) {
            this.song = song;

            Request<String> request = new AlbumArtLinkRequest(requireContext(), song, this, this);
            request.setTag(RecentlyPlayedFragment.this);
            _volleyProvider.getRequestQueue().add(request);
        }

        @Override
        public final void onResponse(String response) {
            complete = true;
            song._imageLink = response;
            final SongAdapter adapter = _adapter;
            // Redraws only if a matching song is still in the list; a history refresh may already
            // have replaced it.
            if (adapter.getPosition(song) >= 0) {
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public final void onErrorResponse(VolleyError error) {
            Log.d(TAG, "AlbumArtLinkHandler error for: " + song, error);
            // An error also counts as complete, so a song without artwork is not looked up again
            // on later refreshes.
            complete = true;
            final SongAdapter adapter = _adapter;
            if (adapter.getPosition(song) >= 0) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Rows for both songs and ads: songs bind through Holder and ads through AdHolder, chosen per
     * item type.
     */
    public class SongAdapter extends ArrayAdapter<PlaylistItem> implements DateAdapterInterface {
        public final LayoutInflater _inflater;
        /**
         * Read once from the feature when the adapter is created.
         */
        public final boolean _loadImages;
        public final int songLayoutId;

        public SongAdapter() {
            super(requireContext(), 0);
            
            _inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            _loadImages = _feature._hasImage;
            songLayoutId = _feature._roundedStyle ? R.layout.item_recently_played_rounded : R.layout.recently_played_list_item;
        }

        @Override
        public final int getViewTypeCount() {
            // Two view types only when songs and ads are mixed, so ListView never recycles a song
            // row into an ad position; with a single kind, all rows share type 0.
            return "both".equals(_feature._show) ? 2 : 1;
        }

        @Override
        public final int getItemViewType(int position) {
            if ("both".equals(_feature._show)) {
                PlaylistItem item = getItem(position);

                return item instanceof Song ? 0 : 1;
            }

            return 0;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            final PlaylistItem item = getItem(position);
            // A null item is laid out as a song row, but its text is not bound.
            final boolean song = item == null || item instanceof Song;
            View convert = convertView;
            if (convert == null) {
                @LayoutRes int layoutId = song ? songLayoutId : R.layout.recently_played_ad_list_item;
                convert = _inflater.inflate(layoutId, parent, false);
            }

            if (song) {
                Holder holder;
                // A recycled row already has its Holder and styling, so only fresh rows are looked
                // up and styled here. The null checks allow the plain and rounded layouts to
                // differ in which views they contain.
                if (!(convert.getTag() instanceof Holder)) {
                    holder = new Holder();
                    NetworkImageView image = convert.findViewById(R.id.recentlyPlayedItemImage);
                    ShapeableImageView roundedImage = convert.findViewById(R.id.recentlyPlayedItemRoundedImage);
                    TextView artist = convert.findViewById(R.id.recentlyPlayedItemArtist);
                    TextView title = convert.findViewById(R.id.recentlyPlayedItemTitle);
                    TextView lastPlayedLabel = convert.findViewById(R.id.recentlyPlayedItemLastPlayedLabel);
                    TextView lastPlayed = convert.findViewById(R.id.recentlyPlayedItemLastPlayed);
                    TextView streamNameLabel = convert.findViewById(R.id.recentlyPlayedItemStreamNameLabel);
                    TextView streamName = convert.findViewById(R.id.recentlyPlayedItemStreamName);
                    ColorableImageButton buyButton = convert.findViewById(R.id.recentlyPlayedItemBuyButton);
                    ColorableImageButton favoriteButton = convert.findViewById(R.id.recentlyPlayedItemFavoriteButton);
                    ColorableImageButton shareButton = convert.findViewById(R.id.recentlyPlayedItemShareButton);
                    ColorableImageButton infoButton = convert.findViewById(R.id.recentlyPlayedItemInfoButton);

                    holder.image = image;
                    holder.roundedImage = roundedImage;
                    holder.artist = artist;
                    holder.title = title;
                    holder.lastPlayed = lastPlayed;
                    holder.streamName = streamName;
                    holder.buyButton = buyButton;
                    holder.infoButton = infoButton;
                    holder.favoriteButton = favoriteButton;
                    holder.shareButton = shareButton;

                    FeatureColors colors = _feature._colors;
                    int color = colors._foreground;

                    // Without images, the plain layout collapses the image to zero width and
                    // indents the artist by the activity margin; the rounded layout hides its
                    // image instead.
                    if (!_feature._hasImage) {
                        if (image != null) {
                            RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams) image.getLayoutParams();
                            imageParams.width = 0;
                            image.setLayoutParams(imageParams);
                            RelativeLayout.LayoutParams artistParams = (RelativeLayout.LayoutParams) artist.getLayoutParams();
                            artistParams.leftMargin = convert.getContext().getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
                            artist.setLayoutParams(artistParams);
                        }

                        if (roundedImage != null) {
                            roundedImage.setVisibility(View.GONE);
                        }
                    } else if (roundedImage != null) {
                        roundedImage.setStrokeColor(ColorStateList.valueOf(color));
                    }

                    artist.setTextColor(color);
                    title.setTextColor(color);
                    if (lastPlayedLabel != null) lastPlayedLabel.setTextColor(color);
                    lastPlayed.setTextColor(color);
                    if (streamNameLabel != null && streamName != null) {
                        if (_feature._hasName) {
                            streamNameLabel.setTextColor(color);
                            streamName.setTextColor(color);
                        } else {
                            // INVISIBLE rather than GONE keeps the space these views take in the
                            // layout.
                            streamNameLabel.setVisibility(View.INVISIBLE);
                            streamName.setVisibility(View.INVISIBLE);
                        }
                    }

                    if (infoButton != null) {
                        if (_feature._hasInfo) {
                            infoButton.setColors(colors);
                            infoButton.setOnClickListener(RecentlyPlayedFragment.this);
                        } else {
                            infoButton.setVisibility(View.INVISIBLE);
                        }
                    }

                    // The buy button is always hidden, so its tag below is never set.
                    if (buyButton != null) {
                        buyButton.setVisibility(View.INVISIBLE);
                    }

                    if (favoriteButton != null) {
                        if (_feature._hasFavorite) {
                            favoriteButton.setColors(colors);
                            favoriteButton.setOnClickListener(RecentlyPlayedFragment.this);
                        } else {
                            favoriteButton.setVisibility(View.INVISIBLE);
                        }
                    }

                    if (shareButton != null) {
                        if (_feature._hasShare) {
                            shareButton.setColors(colors);
                            shareButton.setOnClickListener(RecentlyPlayedFragment.this);
                        } else {
                            shareButton.setVisibility(View.INVISIBLE);
                        }
                    }

                    convert.setTag(holder);
                } else {
                    holder = (Holder) convert.getTag();
                }

                Song oldSong = (Song) item;
                if (oldSong != null) {
                    // Plain rows load through Volley's NetworkImageView and the shared image
                    // loader; rounded rows use Glide with a centre crop. A Triton song whose cover
                    // link is still being fetched is rebound when AlbumArtLinkHandler redraws the
                    // list.
                    if (_loadImages) {
                        if (holder.image != null) {
                            holder.image.setImageUrl(oldSong._imageLink, _volleyProvider.getImageLoader());
                        }

                        if (holder.roundedImage != null) {
                            Glide.with(RecentlyPlayedFragment.this).load(oldSong._imageLink)
                                    .centerCrop()
                                    .into(holder.roundedImage);
                        }
                    }

                    holder.artist.setText(oldSong._artistName);
                    holder.title.setText(oldSong._title);
                    if (holder.streamName != null) holder.streamName.setText(oldSong._streamName);
                    // Relative time from now: under a minute shows seconds, under an hour minutes,
                    // and under a day hours, using plurals in rounded style and short forms
                    // otherwise. For example, 90,000 ms ago gives 1 minute ("1m ago") and
                    // 5,400,000 ms gives 1 hour; the update runnable redraws about every minute to
                    // keep these current.
                    long offsetTime = System.currentTimeMillis() - oldSong._playedAt.getTime();
                    String timeStr;
                    if (offsetTime < 60000L) { // Less than a minute
                        if (_feature._roundedStyle) {
                            int time = (int)(offsetTime / 1000); // (seconds)
                            timeStr = getResources().getQuantityString(R.plurals.feature_recently_played_seconds, time, time);
                        } else {
                            timeStr = String.format(Locale.getDefault(), "%ds ago", offsetTime / 1000); // (seconds)
                        }
                    } else if (offsetTime < 3600000L) { // Less than an hour
                        if (_feature._roundedStyle) {
                            int time = (int)(offsetTime / 60000); // (minutes)
                            timeStr = getResources().getQuantityString(R.plurals.feature_recently_played_minutes, time, time);
                        } else {
                            timeStr = String.format(Locale.getDefault(), "%dm ago", offsetTime / 60000); // (minutes)
                        }
                    } else if (offsetTime < 86400000L) { // Less than a day
                        if (_feature._roundedStyle) {
                            int time = (int)(offsetTime / 3600000); // (hours)
                            timeStr = getResources().getQuantityString(R.plurals.feature_recently_played_hours, time, time);
                        } else {
                            timeStr = String.format(Locale.getDefault(), "%dh ago", offsetTime / 3600000); // (hours)
                        }
                    } else {
                        // Show the date, adding the year when it isn't the current one
                        final SimpleDateFormat yearFormat = new SimpleDateFormat("yy", Locale.getDefault());
                        // Two-digit years are compared as text, so a play from an earlier year
                        // gets that year appended to the day and month.
                        final String playedAtYear = yearFormat.format(oldSong._playedAt);
                        final String currentYear = yearFormat.format(new Date());
                        timeStr = new SimpleDateFormat("d MMM", Locale.getDefault()).format(oldSong._playedAt);
                        if (!playedAtYear.equals(currentYear)) timeStr += " " + playedAtYear;
                    }
                    holder.lastPlayed.setText(timeStr);
                }

                // Clicks read the Song from the tag, so visible buttons are re-tagged on every
                // bind to follow recycling.
                if (holder.infoButton != null && holder.infoButton.getVisibility() == View.VISIBLE) {
                    holder.infoButton.setTag(oldSong);
                }

                if (holder.buyButton != null && holder.buyButton.getVisibility() == View.VISIBLE) {
                    holder.buyButton.setTag(oldSong);
                }

                if (holder.shareButton != null && holder.shareButton.getVisibility() == View.VISIBLE) {
                    holder.shareButton.setTag(oldSong);
                }

                if (holder.favoriteButton != null && holder.favoriteButton.getVisibility() == View.VISIBLE) {
                    holder.favoriteButton.setTag(oldSong);
                    // Selection mirrors SongManager's favorites, and onClick toggles it through
                    // this state.
                    holder.favoriteButton.setSelected(_songManager._favorites.contains(oldSong));
                }
            } else {
                Log.d(TAG, "getView AdHolder " + item.getPlayedAt());

                AdHolder holder;
                // A new AdHolder is kept in _adHolders for lifecycle handling; a recycled ad row
                // reuses its own.
                if (!(convert.getTag() instanceof AdHolder)) {
                    holder = new AdHolder(convert);
                    _adHolders.add(holder);
                } else {
                    holder = (AdHolder) convert.getTag();
                }

                if (item instanceof TritonAd) {
                    TritonAd ad = (TritonAd) item;
                    // A recycled holder may have shown an Ad Manager ad, so its container is
                    // hidden and the field cleared, which makes its callbacks ignored.
                    if (holder.dfpAd != null) {
                        holder.dfpAdViewContainer.setVisibility(View.GONE);
                        holder.dfpAd = null;
                    }
                    // The ad reloads only when a different ad is bound, so the minute-by-minute
                    // redraws do not request the same ad again. Both shapes start visible with
                    // their failure flags cleared, and both load the same cue point.
                    if (holder.tritonAd == null || !holder.tritonAd.equals(ad)) {
                        Log.d(TAG, "setTritonAd " + ad.getPlayedAt());
                        Bundle cuePoint = ad._cuePoint;
                        if (cuePoint != null) {
                            for (String key : cuePoint.keySet()) {
                                Log.d(TAG, key + ": " + cuePoint.get(key));
                            }
                        }

                        holder.tritonAd = ad;
                        holder.rectangleFailed = false;
                        holder.bannerFailed = false;
                        holder.bannerAdView.setVisibility(View.VISIBLE);
                        holder.rectangleAdView.setVisibility(View.VISIBLE);
                        holder.bannerAdView.loadCuePoint(cuePoint);
                        holder.rectangleAdView.loadCuePoint(cuePoint);
                    }
                } else if (item instanceof DfpAd) {
                    DfpAd ad = (DfpAd) item;
                    if (holder.tritonAd != null) {
                        holder.bannerAdView.setVisibility(View.GONE);
                        holder.rectangleAdView.setVisibility(View.GONE);
                        holder.tritonAd = null;
                    }
                    // Size text picks the Ad Manager size: "300, 250" gives a medium rectangle,
                    // "320, 320" fluid, and anything else, including null, a standard banner.
                    if (holder.dfpAd == null || !holder.dfpAd.equals(ad)) {
                        holder.dfpAd = ad;
                        String adSize = ad._size;
                        if ("300, 250".equals(adSize)) {
                            holder.dfpAdView.setAdSizes(AdSize.MEDIUM_RECTANGLE);
                        } else if ("320, 320".equals(adSize)) {
                            holder.dfpAdView.setAdSizes(AdSize.FLUID);
                        } else {
                            holder.dfpAdView.setAdSizes(AdSize.BANNER);
                        }
                        holder.dfpAdView.setAdUnitId(ad._adUnit);

                        AdManagerAdRequest.Builder builder = new AdManagerAdRequest.Builder();
                        // Cart targeting is added only when the ad has a value.
                        String cart = ad._cart;
                        if (!TextUtils.isEmpty(cart)) {
                            builder.addCustomTargeting("cart", ad._cart);
                        }

                        holder.dfpAdView.loadAd(builder.build());
                    }
                }
            }

            return convert;
        }

        @Override
        public final Date getDateForItem(int position) {
            // Gives the play time of the row at a position, for DateAdapterInterface users.
            PlaylistItem item = getItem(position);
            return item.getPlayedAt();
        }
    }
}
