/*
 * Connects screens to a background media service: it starts and binds the service when its
 * lifecycle owner starts, wraps the session token in a controller, and sends play, queue and
 * transport commands through it. Play requests made before the binding completes are parked in the
 * playCommandOnConnected, playQueueOnConnected and playPositionOnConnected fields, and
 * onServiceConnected replays them. The controller callback copies the session's playback state,
 * metadata, current song and media ID into public fields, and calls the overridable hooks only
 * while connected. Media IDs built by the static helpers carry a prefix that later decides
 * mediaSource. onStop releases the binding and resets the copied state.
 */
package com.quavaren.wallaby.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.widget.ArrayAdapter;

import androidx.annotation.IntDef;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.collection.ArrayMap;
import androidx.core.text.HtmlCompat;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.quavaren.media.DfpAd;
import com.quavaren.media.Song;
import com.quavaren.media.service.MediaService;
import com.quavaren.media.service.MediaServiceController;
import com.quavaren.media.service.MediaSessionDelegate;
import com.quavaren.media.service.QueueItem;
import com.quavaren.wallaby.DownloadManager;
import com.quavaren.wallaby.auto.WallabyMediaBrowserService;
import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.data.SoundCloudTrack;
import com.quavaren.wallaby.data.Stream;
import com.quavaren.wallaby.data.StreamLocationParameters;
import com.quavaren.wallaby.feature.AudioPlayer;
import com.quavaren.wallaby.feature.AudioRssFeed;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.SoundCloud;
import com.radio.station.WAVA.FM.R;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AudioManager implements DefaultLifecycleObserver {

    /**
     * Local playback states passed to onPlaybackStateChanged, mapped case by case from
     * PlaybackStateCompat codes in mediaControllerCallback.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({PlaybackState.STATE_NONE, PlaybackState.STATE_STOPPED, PlaybackState.STATE_PAUSED, PlaybackState.STATE_PLAYING,
            PlaybackState.STATE_FAST_FORWARDING, PlaybackState.STATE_REWINDING, PlaybackState.STATE_BUFFERING, PlaybackState.STATE_ERROR})
    public @interface PlaybackState {
        int STATE_NONE = 0;
        int STATE_STOPPED = 1;
        int STATE_PAUSED = 2;
        int STATE_PLAYING = 3;
        int STATE_FAST_FORWARDING = 4;
        int STATE_REWINDING = 5;
        int STATE_BUFFERING = 6;
        int STATE_ERROR = 7;
    }

    /**
     * Kind of item currently loaded, derived only from the media ID prefix in
     * onMediaIdChangedInternal; NONE covers a null ID or an unrecognised prefix.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({MediaSource.NONE, MediaSource.STREAM, MediaSource.PODCAST, MediaSource.SOUNDCLOUD, MediaSource.PREROLL})
    public @interface MediaSource {
        int NONE = 0;
        int STREAM = 1;
        int PODCAST = 2;
        int SOUNDCLOUD = 3;
        int PREROLL = 4;
    }

    public final Context context;
    public final DownloadManager downloadManager;
    /**
     * Created only when browsing is requested and the settings_google_assistant resource is true;
     * otherwise it stays null, and onCreate and onDestroy check for that.
     */
    public MediaBrowserCompat mediaBrowser;
    /**
     * Non-null only while bound; onStart treats null as the signal to start and bind the service
     * again.
     */
    public MediaService.LocalBinder mediaServiceBinder;
    public MediaServiceController mediaServiceController;
    /**
     * Null until the service connects and again after onStop; each play method checks it to choose
     * between sending a command now and parking it for onServiceConnected.
     */
    public MediaServiceController.TransportControls transportControls;
    /**
     * Handed to the service on connect if already set; onStop removes it from the service before
     * dropping the binder.
     */
    public MediaSessionDelegate mediaSessionDelegate;
    /**
     * Last state received by the controller callback, stored even while not connected; isPlaying,
     * isPaused and getPosition read it.
     */
    public PlaybackStateCompat playbackState;

    /**
     * Parked work for the next connection; each play method clears the other kind when it stores
     * its own, so at most one of the command and the queue is pending, and the position indexes
     * into the queue.
     */
    public int playPositionOnConnected;
    public List<QueueItem> playQueueOnConnected;
    public MediaServiceController.PlayCommandBuilder playCommandOnConnected;

    @MediaSource
    public int mediaSource = MediaSource.NONE;

    /**
     * Media ID of the session's current metadata; each change updates mediaSource through
     * onMediaIdChangedInternal.
     */
    public String mediaId;
    public Song song;

    /**
     * Read from the metadata duration key; reset to 0 when metadata is null and on stop.
     */
    public long duration;

    /**
     * Sent as store-url in the options for _tritonValues streams; never null after construction,
     * because the constructor calls setStoreUrl(null).
     */
    @SuppressWarnings("WeakerAccess")
    public String storeUrl;
    /**
     * When set, createStreamUri appends it to stream URLs whose host passes its host check.
     */
    @SuppressWarnings("WeakerAccess")
    public String advertisingId;
    /**
     * Passed to the service as queue auto-advance each time a queue is set.
     */
    @SuppressWarnings("WeakerAccess")
    public boolean autoPlay;
    /**
     * True only between a successful onServiceConnected and the next disconnect or onStop; the
     * hooks fire only while it is true.
     */
    @SuppressWarnings("WeakerAccess")
    public boolean connected;
    /**
     * File names of downloads still in progress; playPodcast plays these from the remote link, and
     * null means none are in progress.
     */
    public Set<String> activeDownloads;

    /**
     * Same as the three-argument constructor with browsing enabled.
     */
    public AudioManager(Context context, LifecycleOwner lifecycleOwner) {
        this(context, lifecycleOwner, true);
    }

    /**
     * Browsing is opt-in through the flag and a resource; lifecycle registration comes last so the
     * fields it relies on are already assigned.
     */
    public AudioManager(@NonNull Context context, @NonNull LifecycleOwner lifecycleOwner, boolean browser) {
        this.context = context;
        downloadManager = DownloadManager.getInstance(context);

        if (browser && context.getResources().getBoolean(R.bool.settings_google_assistant)) {
            mediaBrowser = new MediaBrowserCompat(context,
                    new ComponentName(context, WallabyMediaBrowserService.class),
                    new MediaBrowserConnectionCallback(), null);
        }

        // Lifecycle dispatches the events up to the owner's current state when an observer is
        // added, so onCreate and onStart, and with them connecting and binding, may run before
        // this constructor returns.
        lifecycleOwner.getLifecycle().addObserver(this);

        setStoreUrl(null);
    }

    /**
     * Play an audio stream.
     *
     * @param player             The audio player feature, used as an ID for the stream group
     * @param stream             The stream to play
     * @param highBandwidth      whether high bandwidth streaming is available; when false the low bandwidth URLs are used unless high quality is selected
     * @param quality            the stream quality selected by the user
     * @param locationParameters parameters to be appended to the stream's URL
     */
    public final void playStream(@NonNull AudioPlayer player, Stream stream, boolean highBandwidth,
                                 AudioPlayer.StreamQuality quality, StreamLocationParameters locationParameters) {
        // Built one of two ways, by call sign or by URL, and then given the same extras.
        MediaServiceController.PlayCommandBuilder builder;

        // Streams with _tritonValues are addressed by broadcaster ID and call sign rather than a
        // URL, with an options map of the package name and store URL.
        if (stream._tritonValues != null) {
            ArrayMap<String, String> tritonOptions = new ArrayMap<>(3);

            tritonOptions.put("store-id", context.getPackageName());
            tritonOptions.put("bundle-id", context.getPackageName());
            tritonOptions.put("store-url", storeUrl);

            Stream.TritonValues tritonValues = stream._tritonValues;
            // The call sign is passed both with and without a trailing AAC; e.g. a value ending in
            // AAC such as XYZAAC gives XYZ, and a value without that ending is unchanged.
            String callsign = tritonValues.callSign.replaceAll("AAC$", "");
            builder = new MediaServiceController.PlayCommandBuilder(tritonValues.broadcasterId, callsign, tritonValues.callSign,
                    stream._name, null, tritonOptions);
        } else {

            String url = null;
            // Low-bandwidth URLs are tried only when quality isn't HIGH and either bandwidth is
            // limited or LOW was chosen; e.g. highBandwidth true with LOW picks low, while
            // highBandwidth false with HIGH goes straight to the normal URLs. At each tier AAC
            // comes before the plain URL.
            if (quality != AudioPlayer.StreamQuality.HIGH && (!highBandwidth || quality == AudioPlayer.StreamQuality.LOW)) {
                url = stream._aacUrlLowBandwidth;
                if (url == null || url.isEmpty()) {
                    url = stream._urlLowBandwidth;
                }
            }
            // Falls back to the normal AAC URL and then the plain one; with no usable URL at all
            // nothing plays and no pending command is stored.
            if (url == null || url.isEmpty()) {
                url = stream._aacUrl;
                if (url == null || url.isEmpty()) {
                    url = stream._url;
                    if (url == null || url.isEmpty()) {
                        Log.d("AudioManager", "No Stream Url");
                        return;
                    }
                }
            }

            // Adds the advertising ID and location query parameters; isMatchingStream later
            // rebuilds the same string to compare.
            Uri uri = createStreamUri(url, locationParameters);

            builder = new MediaServiceController.PlayCommandBuilder(uri, stream._name);
            // Type 0 marks a URL stream; playFile and startPrerollStream send 1.
            builder._extras.putInt("type", 0);
        }

        Bundle extras = builder._extras;

        extras.putInt("id", stream._id);
        // The wallaby.stream. prefix of this ID is what makes onMediaIdChangedInternal report
        // STREAM.
        extras.putString("mediaId", mediaIdForStream(player, stream));
        extras.putString("imageUrl", stream._imageLink);
        String metadataDelimiter = stream._metadataDelimiter;
        extras.putString("metadataDelimiter", metadataDelimiter);
        extras.putBoolean("isArtistFirst", stream._isArtistFirst);
        extras.putString("tuneGenieUrl", stream._tuneGenieLink);
        extras.putBoolean("loadAlbumArt", stream._hasAlbumArt);
        // Metadata capture is turned off only by the literal *NOMETADATA* delimiter; a null or any
        // other delimiter leaves it on.
        extras.putBoolean("captureMetadata", !"*NOMETADATA*".equals(metadataDelimiter));

        // Parking replaces any earlier pending command or queue, so only the latest request made
        // while disconnected is played.
        if (transportControls != null) {
            Log.d("AudioManager", "playStream execute " + builder._uri);
            transportControls._transportControls.playFromUri(builder._uri, builder._extras);
        } else {
            Log.d("AudioManager", "playStream no controls " + builder._uri);
            playCommandOnConnected = builder;
            playPositionOnConnected = 0;
            playQueueOnConnected = null;
        }
    }

    public final void playPodcast(@NonNull AudioRssFeed feature, @NonNull FeedItem podcast,
                                  List<FeedItem> downloadableItems) {
        // A null list queues just this episode.
        if (downloadableItems == null) {
            downloadableItems = Collections.singletonList(podcast);
        }
        // An episode missing from the list is put in front of it, so the queue always contains the
        // chosen episode.
        int position = downloadableItems.indexOf(podcast);
        if (position < 0) {
            List<FeedItem> newList = new ArrayList<>(downloadableItems.size() + 1);
            newList.add(podcast);
            newList.addAll(downloadableItems);
            downloadableItems = newList;
            position = 0;
        }
        int last = downloadableItems.size();
        int first = 0;

        // Queues hold at most 25 items: the window ends at most 25 past the chosen item and starts
        // 25 before that end. E.g. 40 items with position 30 give last 40, first 15, position 15;
        // position 5 gives last 30, first 5, position 0.
        if (last > 25) {
            last = Math.min(last, position + 25);
            first = Math.max(0, last - 25);
            position -= first;
        }

        List<QueueItem> items = new ArrayList<>(last - first);

        // The feature's title tag decides whether each title is HTML that must be reduced to plain
        // text.
        boolean titleIsHtml = feature._titleTag.isHtml;
        for (int i = first; i < last; i++) {
            FeedItem item = downloadableItems.get(i);
            // A recorded download is played from its local file unless its file name is still in
            // activeDownloads; otherwise localUri stays null and the remote link is used.
            DownloadManager.Download download = downloadManager.getDownload(item);
            Uri mediaUri = Uri.parse(item.getMediaLink());
            Uri localUri = null;
            if (download != null && (activeDownloads == null || !activeDownloads.contains(download.fileName))) {
                localUri = Uri.fromFile(new File(download.filePath));
            }
            String title = item._title;
            if (titleIsHtml) {
                title = HtmlCompat.fromHtml(title, HtmlCompat.FROM_HTML_MODE_LEGACY).toString();
            }
            String imageUrl = item._imageLink;
            // Episodes without their own image use the feature's default image.
            if (imageUrl == null || imageUrl.isEmpty()) {
                imageUrl = feature._defaultImage;
            }
            // Built from the media link's hash, so it matches the ID the service reports back for
            // this episode.
            String mediaId = mediaIdForPodcast(feature, item);
            QueueItem queued = new QueueItem(mediaUri, localUri == null ? null : localUri.toString(), title, imageUrl, mediaId);
            items.add(queued);
        }

        // A parked queue replaces any parked command; on connect it is sent only if the service
        // isn't already on the same item.
        if (transportControls != null) {
            transportControls.setQueueAutoAdvance(autoPlay);
            transportControls.setQueue(position, items);
            transportControls._transportControls.play();
        } else {
            playPositionOnConnected = position;
            playQueueOnConnected = items;
            playCommandOnConnected = null;
        }
    }

    public final void playSoundCloud(@NonNull SoundCloud feature, @NonNull SoundCloudTrack clip, ArrayAdapter<SoundCloudTrack> trackList) {
        List<QueueItem> items;
        int position;
        // Without a track list, or when the clip isn't in it, a single-item queue of just the clip
        // is played.
        if (trackList == null) {
            position = 0;
            items = Collections.singletonList(new QueueItem(
                    Uri.parse(clip.getStreamUrl(feature._clientId)),
                    null, clip._title, null, mediaIdForSoundcloud(feature, clip)));
        } else {
            position = trackList.getPosition(clip);
            if (position < 0) {
                position = 0;
                items = Collections.singletonList(new QueueItem(
                        Uri.parse(clip.getStreamUrl(feature._clientId)),
                        null, clip._title, null, mediaIdForSoundcloud(feature, clip)));
            } else {
                int last = trackList.getCount();
                int first = 0;

                // Same 25-item window as playPodcast, measured over adapter positions.
                if (last > 25) {
                    last = Math.min(last, position + 25);
                    first = Math.max(0, last - 25);
                    position -= first;
                }

                items = new ArrayList<>(last - first);

                for (int i = first; i < last; i++) {
                    SoundCloudTrack track = trackList.getItem(i);
                    // Null adapter entries are skipped.
                    if (track != null) {
                        items.add(new QueueItem(Uri.parse(track.getStreamUrl(feature._clientId)),
                                null, track._title, null, mediaIdForSoundcloud(feature, track)));
                    }
                }
            }
        }

        // As in playPodcast, either sent now with the current auto-advance setting or parked for
        // the connection.
        if (transportControls != null) {
            transportControls.setQueueAutoAdvance(autoPlay);
            transportControls.setQueue(position, items);
            transportControls._transportControls.play();
        } else {
            playPositionOnConnected = position;
            playQueueOnConnected = items;
            playCommandOnConnected = null;
        }
    }

    /**
     * Plays one URI as type 1 with metadata capture off; it sends no mediaId extra, so mediaSource
     * follows whatever ID the service reports.
     */
    public final void playFile(Uri fileUri, String name, String artUrl) {
        MediaServiceController.PlayCommandBuilder builder = new MediaServiceController.PlayCommandBuilder(fileUri, name);
        Bundle extras = builder._extras;
        extras.putInt("type", 1);
        extras.putBoolean("captureMetadata", false);
        extras.putString("imageUrl", artUrl);

        if (transportControls != null) {
            transportControls._transportControls.playFromUri(builder._uri, builder._extras);
        } else {
            playCommandOnConnected = builder;
            playPositionOnConnected = 0;
            playQueueOnConnected = null;
        }
    }

    /**
     * Play an audio preroll before a stream, as its own item (media source PREROLL); the player starts the
     * stream itself once the preroll has stopped.
     */
    public final void startPrerollStream(@NonNull AudioPlayer player, @NonNull Stream stream, @NonNull String link) {
        MediaServiceController.PlayCommandBuilder builder = new MediaServiceController.PlayCommandBuilder(Uri.parse(link), stream._name);
        Bundle extras = builder._extras;
        extras.putInt("type", 1);
        extras.putInt("id", stream._id);
        // The wallaby.preroll. prefix is what makes onMediaIdChangedInternal report PREROLL.
        extras.putString("mediaId", "wallaby.preroll." + player._id + "." + stream._id);
        extras.putString("imageUrl", stream._imageLink);
        extras.putBoolean("captureMetadata", false);

        if (transportControls != null) {
            Log.d("AudioManager", "startPrerollStream execute " + builder._uri);
            transportControls._transportControls.playFromUri(builder._uri, builder._extras);
        } else {
            playCommandOnConnected = builder;
            playPositionOnConnected = 0;
            playQueueOnConnected = null;
        }
    }

    /**
     * Without a connection this does nothing; unlike the play methods, nothing is parked.
     */
    public final void play() {
        if (transportControls != null) {
            transportControls._transportControls.play();
        }
    }

    public final void pause() {
        if (transportControls != null) {
            transportControls._transportControls.pause();
        }
    }

    /**
     * Drops a parked single command but leaves a parked queue. A stream is stopped outright, while
     * other sources are only paused and keep their position.
     */
    public final void stop() {
        playCommandOnConnected = null;
        if (transportControls != null) {
            if (mediaSource == MediaSource.STREAM) {
                transportControls._transportControls.stop();
            } else {
                transportControls._transportControls.pause();
            }
        }
    }

    public final void seekTo(long position) {
        if (transportControls != null) {
            transportControls._transportControls.seekTo(position);
        }
    }

    /**
     * Sent as a custom session command; it checks transportControls yet uses
     * mediaServiceController, and onServiceConnected and onStop set and clear both together.
     */
    public final void setPlaybackSpeed(float speed) {
        if (transportControls != null) {
            Bundle extras = new Bundle(1);
            extras.putFloat("playbackSpeed", speed);
            mediaServiceController._mediaController.sendCommand(
                    "com.quavaren.media.service.COMMAND_PLAYBACK_SPEED", extras, null);
        }
    }

    /**
     * Called from the controller callback when the media ID changes while connected, after
     * mediaSource has been updated.
     */
    @MainThread
    public void onMediaIdChanged() {
    }

    /**
     * Receives the local PlaybackState value, STATE_NONE for a null or unmapped session state.
     */
    @MainThread
    public void onPlaybackStateChanged(@PlaybackState int playbackState) {
    }

    /**
     * Called with null when the song is cleared or the metadata is not a song.
     */
    @MainThread
    public void onNewSong(Song song) {
    }

    @MainThread
    public void onDfpAd(DfpAd dfpAd) {
    }

    @MainThread
    public void onTritonAd(Bundle tritonAd) {
    }

    /**
     * Called at the end of each successful onServiceConnected, after parked play work has been
     * sent.
     */
    public void onConnected() {
    }

    /**
     * Final and empty, so pausing and resuming the owner leave the binding untouched.
     */
    @MainThread
    @Override
    public final void onPause(@NonNull LifecycleOwner owner) {
    }

    @MainThread
    @Override
    public final void onResume(@NonNull LifecycleOwner owner) {
    }

    @MainThread
    @Override
    public final void onCreate(@NonNull LifecycleOwner owner) {
        Log.d("AudioManager", "onCreate " + owner);
        // The browser connection is opened only if browsing was set up in the constructor.
        if (mediaBrowser != null) {
            mediaBrowser.connect();
        }
    }

    @MainThread
    @Override
    public final void onDestroy(@NonNull LifecycleOwner owner) {
        Log.d("AudioManager", "onDestroy " + owner);
        if (mediaBrowser != null) {
            mediaBrowser.disconnect();
        }
    }

    /**
     * Starts the service through MediaService.safeStart before binding, so it stays started after
     * unbinding; skipped while a binder is already held.
     */
    @MainThread
    @Override
    public final void onStart(@NonNull LifecycleOwner owner) {
        Log.d("AudioManager", "onStart " + owner + " - " + this);
        if (mediaServiceBinder == null) {
            MediaService.safeStart(context, new Intent(context, MediaService.class));
            context.bindService(new Intent(context, MediaService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @MainThread
    @Override
    public final void onStop(@NonNull LifecycleOwner owner) {
        Log.d("AudioManager", "onStop " + owner + " - " + this);
        // Cleared first, so callbacks arriving during teardown update fields without reaching the
        // hooks.
        connected = false;

        if (mediaServiceBinder != null) {
            // The service drops this delegate before the binder reference is lost.
            mediaServiceBinder.getMediaService()._mediaSessionDelegate = null;
            mediaServiceBinder = null;
        }

        // Unbinds unconditionally, relying on onStart having bound in the same start and stop
        // cycle.
        context.unbindService(serviceConnection);
        if (mediaServiceController != null) {
            // Unregistering keeps the old controller from calling into this instance after the
            // reset below.
            mediaServiceController._mediaController.unregisterCallback(mediaControllerCallback);
        }
        // Resets every copied value, so isPlaying, getPosition and getDuration read as idle until
        // the next connection.
        mediaServiceController = null;
        transportControls = null;
        playbackState = null;
        mediaSource = MediaSource.NONE;
        mediaId = null;
        song = null;
        duration = 0;
    }

    /**
     * Receives the local binder that onStart requests; it sets up the controller and replays
     * parked play work.
     */
    public final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d("AudioManager", "onServiceConnected " + this);
            try {
                // The binder is the service's in-process LocalBinder, which exposes the service
                // object directly.
                mediaServiceBinder = (MediaService.LocalBinder) service;
                MediaSessionCompat mediaSession = mediaServiceBinder.getMediaService()._mediaSession;
                // A service without a session yields a controller built from a null token.
                mediaServiceController = new MediaServiceController(context,
                        mediaSession != null ? mediaSession.getSessionToken() : null);
                transportControls = mediaServiceController.getTransportControls();
                if (mediaSessionDelegate != null) {
                    mediaServiceBinder.getMediaService()._mediaSessionDelegate = mediaSessionDelegate;
                }

                // The current state and metadata are pushed through the callback by hand because
                // registering does not deliver them; connected is still false, so fields such as
                // mediaId and song update without firing the hooks.
                mediaServiceController._mediaController.registerCallback(mediaControllerCallback);

                mediaControllerCallback.onPlaybackStateChanged(
                        mediaServiceController._mediaController.getPlaybackState());
                mediaControllerCallback.onMetadataChanged(mediaServiceController._mediaController.getMetadata());

                // A parked single command is always sent and all parked values are cleared.
                if (playCommandOnConnected != null) {
                    transportControls._transportControls.playFromUri(playCommandOnConnected._uri,
                            playCommandOnConnected._extras);
                    playCommandOnConnected = null;
                    playPositionOnConnected = 0;
                    playQueueOnConnected = null;
                } else if (playQueueOnConnected != null) {

                    // The queue is re-sent only if the service isn't already on the parked item,
                    // compared by the mediaId that was filled in just above, so an episode already
                    // playing continues uninterrupted.
                    transportControls.setQueueAutoAdvance(autoPlay);

                    Log.d("AudioManager", "playQueueOnConnected set: " + mediaId + " <> " + playQueueOnConnected.get(playPositionOnConnected)._mediaId);
                    if (mediaId == null || !mediaId.equals(playQueueOnConnected.get(playPositionOnConnected)._mediaId)) {
                        transportControls.setQueue(playPositionOnConnected, playQueueOnConnected);
                        transportControls._transportControls.play();
                    }

                    playPositionOnConnected = 0;
                    playQueueOnConnected = null;
                }
                // Set only after parked work is sent; a RemoteException above skips this and
                // onConnected.
                connected = true;
                onConnected();
            } catch (RemoteException error) {
                Log.e("AudioManager", "Error connecting to media service.", error);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d("AudioManager", "onServiceDisconnected");
            connected = false;
            mediaServiceBinder = null;
        }
    };

    /**
     * Copies session changes into this object's fields, and calls the hooks only while connected.
     */
    public final MediaControllerCompat.Callback mediaControllerCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            Log.d("AudioManager", "onPlaybackStateChanged: " + state);
            int playbackState = PlaybackState.STATE_NONE;
            // The raw state is stored before the connected check, so isPlaying and getPosition
            // stay current even during onServiceConnected.
            AudioManager.this.playbackState = state;

            if (connected) {
                if (state != null) {
                    // Codes without a case here, such as connecting or skipping, remain
                    // STATE_NONE, as does a null state.
                    switch (state.getState()) {
                        case PlaybackStateCompat.STATE_ERROR:
                            playbackState = PlaybackState.STATE_ERROR;
                            break;
                        case PlaybackStateCompat.STATE_PAUSED:
                            playbackState = PlaybackState.STATE_PAUSED;
                            break;
                        case PlaybackStateCompat.STATE_PLAYING:
                            playbackState = PlaybackState.STATE_PLAYING;
                            break;
                        case PlaybackStateCompat.STATE_BUFFERING:
                            playbackState = PlaybackState.STATE_BUFFERING;
                            break;
                        case PlaybackStateCompat.STATE_STOPPED:
                            playbackState = PlaybackState.STATE_STOPPED;
                            break;
                        case PlaybackStateCompat.STATE_FAST_FORWARDING:
                            playbackState = PlaybackState.STATE_FAST_FORWARDING;
                            break;
                        case PlaybackStateCompat.STATE_REWINDING:
                            playbackState = PlaybackState.STATE_REWINDING;
                            break;
                    }
                }
                AudioManager.this.onPlaybackStateChanged(playbackState);

                // Both ad lookups read the controller's current state again rather than the state
                // passed in.
                if (mediaServiceController != null) {
                    DfpAd dfpAd = null;

                    // The first DFP ad custom action carries the ad details in its extras
                    state = mediaServiceController._mediaController.getPlaybackState();
                    // Only the first action with the DFP ad name is examined; if its extras lack
                    // the ad bundle no ad is reported, and later matching actions aren't tried.
                    if (state != null) {
                        List<PlaybackStateCompat.CustomAction> actions = state.getCustomActions();
                        if (actions != null && !actions.isEmpty()) {
                            for (PlaybackStateCompat.CustomAction action : actions) {
                                if ("com.quavaren.media.service.DFP_AD".equals(action.getAction())) {
                                    Bundle extras = action.getExtras();
                                    Bundle adExtras = extras != null ? extras.getBundle("com.quavaren.media.service.DFP_AD") : null;
                                    if (adExtras != null) {
                                        // Values are read by short keys; Bundle defaults make a
                                        // missing t the epoch date and a missing d zero.
                                        dfpAd = new DfpAd(adExtras.getString("a"), adExtras.getString("s"),
                                                adExtras.getString("c"), new Date(adExtras.getLong("t")),
                                                adExtras.getString("p"), adExtras.getInt("d"));
                                    }
                                    break;
                                }
                            }
                        }
                    }

                    // The hook fires on each state change that still lists the action, so the same
                    // ad can be reported more than once.
                    if (dfpAd != null) {
                        AudioManager.this.onDfpAd(dfpAd);
                    }

                    Bundle tritonAd = null;

                    state = mediaServiceController._mediaController.getPlaybackState();
                    if (state != null) {
                        List<PlaybackStateCompat.CustomAction> actions = state.getCustomActions();
                        if (actions != null && !actions.isEmpty()) {
                            for (PlaybackStateCompat.CustomAction action : actions) {
                                // The cue point bundle sits under a key that differs from the
                                // action name; only the first matching action is read.
                                if ("com.quavaren.media.service.TRITON_AD".equals(action.getAction())) {
                                    Bundle extras = action.getExtras();
                                    if (extras != null) {
                                        tritonAd = extras.getBundle("com.quavaren.media.service.TRITON_CUE_POINT");
                                    }
                                    break;
                                }
                            }
                        }
                    }

                    if (tritonAd != null) {
                        AudioManager.this.onTritonAd(tritonAd);
                    }
                }
            }
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            Log.d("AudioManager", "onMetadataChanged: " + metadata);
            // Null metadata clears duration, song and media ID; the song hook fires only when a
            // song was set and the connection is up.
            if (metadata == null) {
                duration = 0;
                if (song != null) {
                    song = null;
                    if (connected) {
                        AudioManager.this.onNewSong(null);
                    }
                }
                if (mediaId != null) {
                    mediaId = null;
                    onMediaIdChangedInternal();
                }
            } else {
                // The media ID and song checks below run separately, so one metadata update can
                // fire both hooks.
                duration = metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION);

                Song newSong = null;
                // only a song's metadata carries the writer field; the station's own metadata isn't a song
                if (metadata.containsKey(MediaMetadataCompat.METADATA_KEY_WRITER)) {
                    // Defaults used when the writer field can't be parsed: the current time, zero
                    // duration and no link.
                    Date date = new Date();
                    int songDuration = 0;
                    String songLink = null;
                    // Extra song details are packed as JSON in the writer field
                    if (metadata.containsKey(MediaMetadataCompat.METADATA_KEY_WRITER)) {
                        try {
                            JSONObject songExtras = new JSONObject(metadata.getString(MediaMetadataCompat.METADATA_KEY_WRITER));
                            date = new Date(songExtras.getLong("t"));
                            songDuration = songExtras.getInt("d");
                            songLink = songExtras.getString("l");
                        } catch (JSONException e) {
                            songLink = null;
                        }
                    }
                    // The composer value is also passed to Song, alongside the artist, title,
                    // album and art URI.
                    newSong = new Song(metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST),
                            metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE),
                            metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM), date,
                            metadata.getString(MediaMetadataCompat.METADATA_KEY_ART_URI), songDuration,
                            metadata.getString(MediaMetadataCompat.METADATA_KEY_COMPOSER), songLink);
                }
                // Compared with equals, so identical repeated metadata doesn't fire onNewSong
                // again.
                if (!Objects.equals(song, newSong)) {
                    song = newSong;
                    if (connected) {
                        AudioManager.this.onNewSong(newSong);
                    }
                }

                String newMediaId = metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
                if (!Objects.equals(mediaId, newMediaId)) {
                    mediaId = newMediaId;
                    onMediaIdChangedInternal();
                }
            }
        }

        // Maps the ID prefix to a source; e.g. wallaby.stream.3.7 gives STREAM, while
        // wallaby.podcast.5 gives NONE because only episode IDs count as PODCAST. mediaSource is
        // updated even when not connected.
        private void onMediaIdChangedInternal() {
            Log.d("AudioManager", "onMediaIdChanged");
            @MediaSource int newSource = MediaSource.NONE;
            if (mediaId != null) {
                if (mediaId.startsWith("wallaby.stream.")) {
                    newSource = MediaSource.STREAM;
                } else if (mediaId.startsWith("wallaby.episode.")) {
                    newSource = MediaSource.PODCAST;
                } else if (mediaId.startsWith("wallaby.soundcloud.")) {
                    newSource = MediaSource.SOUNDCLOUD;
                } else if (mediaId.startsWith("wallaby.preroll.")) {
                    newSource = MediaSource.PREROLL;
                }
            }
            if (newSource != mediaSource) {
                mediaSource = newSource;
            }

            if (connected) {
                AudioManager.this.onMediaIdChanged();
            }
        }

        @Override
        public void onSessionReady() {
            // Only logged; connecting and binding are handled by serviceConnection.
            Log.w("AudioManager", "onSessionReady " + this);
        }

        @Override
        public void onSessionDestroyed() {
            Log.w("AudioManager", "onSessionDestroyed " + this);
        }

    };

    public final Uri createStreamUri(@NonNull String baseUrl, StreamLocationParameters parameters) {
        Uri uri = Uri.parse(baseUrl);
        // The host test is a substring match, so any host containing that name qualifies; skipped
        // when advertisingId is null or the URI has no host.
        if (advertisingId != null && uri.getHost() != null && uri.getHost().contains("abacast.net")) {
            uri = uri.buildUpon().appendQueryParameter("L_ID", "GAID:" + advertisingId).build();
        }
        if (parameters != null) {
            uri = uri.buildUpon()
                    .appendQueryParameter(parameters.getLatParam(), String.valueOf(parameters.getLatLng().latitude))
                    .appendQueryParameter(parameters.getLonParam(), String.valueOf(parameters.getLatLng().longitude))
                    .build();
        }
        return uri;
    }

    /**
     * Transitional states such as buffering, connecting and skipping count as playing; paused,
     * stopped, error and none don't, and no stored state counts as not playing.
     */
    public final boolean isPlaying() {
        switch (playbackState != null ? playbackState.getState() : PlaybackStateCompat.STATE_NONE) {
            case PlaybackStateCompat.STATE_BUFFERING:
            case PlaybackStateCompat.STATE_FAST_FORWARDING:
            case PlaybackStateCompat.STATE_SKIPPING_TO_NEXT:
            case PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS:
            case PlaybackStateCompat.STATE_SKIPPING_TO_QUEUE_ITEM:
            case PlaybackStateCompat.STATE_CONNECTING:
            case PlaybackStateCompat.STATE_REWINDING:
            case PlaybackStateCompat.STATE_PLAYING:
                return true;
        }
        return false;
    }

    public final boolean isPaused() {
        return playbackState != null && playbackState.getState() == PlaybackStateCompat.STATE_PAUSED;
    }

    /**
     * Extrapolates from the last report as position plus elapsed time times speed, using
     * elapsedRealtime. E.g. 10000 reported 2000 ago at speed 1.0 gives 12000, and at speed 0 it
     * stays 10000. An unknown position or no state gives 0.
     */
    public final long getPosition() {
        long position = 0;
        if (playbackState != null) {
            long statePosition = playbackState.getPosition();
            if (statePosition != PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN) {
                long now = SystemClock.elapsedRealtime();
                position = statePosition + (long) ((now - playbackState.getLastPositionUpdateTime()) * playbackState.getPlaybackSpeed());
            }
        }
        return position;
    }

    public final PlaybackStateCompat getPlaybackState() {
        return playbackState;
    }

    public final long getDuration() {
        return duration;
    }

    /**
     * Whether the next queue item plays when one ends; a connected service is told at once.
     */
    public final void setAutoPlay(boolean autoPlay) {
        // Kept for later queues even while disconnected; the service is told at once only when
        // connected.
        this.autoPlay = autoPlay;
        if (transportControls != null) {
            transportControls.setQueueAutoAdvance(autoPlay);
        }
    }

    /**
     * Stored as given and read only when playPodcast builds a queue.
     */
    public final void setActiveDownloads(Set<String> activeDownloads) {
        this.activeDownloads = activeDownloads;
    }

    /**
     * Reads the live session state extras, preferring remoteUri over originalUri; null when not
     * bound or when neither key is present.
     */
    public final String getStreamUrl() {
        String url = null;
        if (mediaServiceController != null) {
            PlaybackStateCompat state = mediaServiceController._mediaController.getPlaybackState();
            Bundle extras = null;
            if (state != null) {
                extras = state.getExtras();
            }
            if (extras != null) {
                url = extras.getString("remoteUri");
                if (url == null) {
                    url = extras.getString("originalUri");
                }
            }
        }
        return url;
    }

    /**
     * Rebuilds each candidate the way playStream would and compares strings exactly. For
     * _tritonValues streams only the builder's URI is compared, against streamUrl with its query
     * removed; otherwise each of the four URLs goes through createStreamUri with the given
     * location and the advertisingId now in effect.
     */
    public final boolean isMatchingStream(@NonNull Stream stream, @NonNull String streamUrl, StreamLocationParameters locationParameters) {
        Stream.TritonValues tritonValues = stream._tritonValues;
        if (tritonValues != null) {
            String callsign = tritonValues.callSign.replaceAll("AAC$", "");
            MediaServiceController.PlayCommandBuilder builder =
                    new MediaServiceController.PlayCommandBuilder(tritonValues.broadcasterId, callsign, tritonValues.callSign,
                            stream._name, null, null);
            return builder._uri.toString().equals(Uri.parse(streamUrl).buildUpon().clearQuery().build().toString());
        }

        // A different advertisingId or location from the one used at start makes these comparisons
        // fail.
        String url = stream._aacUrl;
        if (url != null && createStreamUri(url, locationParameters).toString().equals(streamUrl)) {
            return true;
        }

        url = stream._url;
        if (url != null && createStreamUri(url, locationParameters).toString().equals(streamUrl)) {
            return true;
        }

        url = stream._aacUrlLowBandwidth;
        if (url != null && createStreamUri(url, locationParameters).toString().equals(streamUrl)) {
            return true;
        }

        url = stream._urlLowBandwidth;
        return url != null && createStreamUri(url, locationParameters).toString().equals(streamUrl);
    }

    public final void setStoreUrl(String url) {
        // Null or empty selects the store listing for this app's package name.
        if (url == null || url.isEmpty()) {
            url = "https://play.google.com/store/apps/details?id=";
            url += context.getPackageName();
        }

        storeUrl = url;
    }

    /**
     * Returns the feature number from podcast or episode IDs and -1 otherwise; 16 is the length of
     * both prefixes. E.g. wallaby.podcast.12 gives 12, wallaby.episode.12.-345 splits into two
     * parts and gives 12, wallaby.episode.12 has one part and gives -1, and non-numeric text gives
     * -1.
     */
    public static int podcastIdFromMediaId(@NonNull String mediaId) {
        try {
            if (mediaId.startsWith("wallaby.podcast.")) {
                return Integer.parseInt(mediaId.substring(16));
            } else if (mediaId.startsWith("wallaby.episode.")) {
                String[] parts = mediaId.substring(16).split("\\.");
                if (parts.length == 2) {
                    return Integer.parseInt(parts[0]);
                } else {
                    Log.d("AudioManager", "Invalid number of parts in podcast media ID: " + mediaId);
                }
            }
        } catch (NumberFormatException e) {
            Log.e("AudioManager", "Failed to get podcast ID from media ID: " + mediaId);
        }
        return -1;
    }

    /**
     * Player and stream IDs joined by dots; e.g. player 3 and stream 7 give wallaby.stream.3.7.
     */
    public static String mediaIdForStream(@NonNull AudioPlayer player, @NonNull Stream stream) {
        return "wallaby.stream." + player._id + "." + stream._id;
    }

    /**
     * Keyed by the hash of the media link, so episodes sharing a link share an ID, and
     * podcastIdFromMediaId recovers the feature ID from it.
     */
    public static String mediaIdForPodcast(@NonNull Feature feature, @NonNull FeedItem podcast) {
        return "wallaby.episode." + feature._id + "." + podcast.getMediaLink().hashCode();
    }

    /**
     * Keyed by the hash of the stream URL built with the feature's client ID, so changing that ID
     * changes every clip's media ID.
     */
    public static String mediaIdForSoundcloud(@NonNull SoundCloud feature, @NonNull SoundCloudTrack clip) {
        return "wallaby.soundcloud." + feature._id + "." + clip.getStreamUrl(feature._clientId).hashCode();
    }

    /**
     * Only logs browser connection events; the play commands in this class go through the bound
     * service.
     */
    public static class MediaBrowserConnectionCallback extends MediaBrowserCompat.ConnectionCallback {
        @MainThread
        @Override
        public final void onConnected() {
            Log.d("AudioManager", "MediaBrowserConnectionCallback.onConnected");
        }

        @MainThread
        @Override
        public final void onConnectionSuspended() {
            Log.d("AudioManager", "MediaBrowserConnectionCallback.onConnectionSuspended");
        }

        @MainThread
        @Override
        public final void onConnectionFailed() {
            Log.d("AudioManager", "MediaBrowserConnectionCallback.onConnectionFailed");
        }
    }
}
