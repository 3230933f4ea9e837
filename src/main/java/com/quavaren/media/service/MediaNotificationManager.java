/*
 * Builds and keeps up the media-playback notification for MediaService, and turns taps on its
 * action button into transport-control calls on the media session. A MediaControllerCompat
 * callback updates the cached metadata and playback state and reposts the notification, which also
 * moves the service into or out of the foreground. startNotification registers that callback and
 * this receiver and starts the foreground. stopNotification reverses these steps and sets
 * _didStop, so the next startNotification call only clears that flag. createNotification needs
 * both metadata and a playback state; without them a placeholder showing the app name is used, and
 * remote artwork the shared cache lacks is fetched with Picasso and posted later.
 */
package com.quavaren.media.service;

import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.quavaren.media.companion.MediaFeatureProvider;
import com.quavaren.volley.QuavaRenVolley;
import com.quavaren.volley.LruBitmapCache;
import com.radio.station.WAVA.FM.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

/**
 * Registered at run time, not from a manifest, and only while the notification is started; it
 * receives only the six action strings below.
 */
class MediaNotificationManager extends BroadcastReceiver {
    private static final String TAG = "MediaNotificationManager";

    /**
     * startForeground and every notify call use this one ID, so each new build replaces the
     * notification already shown.
     */
    private static final int NOTIFICATION_ID = 2;

    /**
     * Action strings for the broadcasts the notification's button sends back to this receiver;
     * each PendingIntent is addressed to this package.
     */
    private static final String NOTIFICATION_PLAY = "com.quavaren.media.service.NOTIFICATION_PLAY";
    private static final String NOTIFICATION_PAUSE = "com.quavaren.media.service.NOTIFICATION_PAUSE";
    private static final String NOTIFICATION_STOP = "com.quavaren.media.service.NOTIFICATION_STOP";
    private static final String NOTIFICATION_CLOSE = "com.quavaren.media.service.NOTIFICATION_CLOSE";
    private static final String NOTIFICATION_NEXT = "com.quavaren.media.service.NOTIFICATION_NEXT";
    private static final String NOTIFICATION_PREVIOUS = "com.quavaren.media.service.NOTIFICATION_PREVIOUS";

    private final MediaService _mediaService;
    private final Picasso _picasso;
    private final NotificationManagerCompat _notificationManager;
    private final int _smallIconResource;
    private final int _notificationColor;
    private final PendingIntent _pauseIntent;
    private final PendingIntent _playIntent;
    private final PendingIntent _stopIntent;
    private final String _channelId;

    /**
     * Replaced each time updateSessionToken builds a new controller, so onReceive always drives
     * the current session.
     */
    MediaServiceController.TransportControls _transportControls;
    private MediaSessionCompat.Token _sessionToken;
    private MediaServiceController _mediaController;
    private MediaMetadataCompat _mediaMetadata;
    private PlaybackStateCompat _playbackState;
    private Target _picassoTarget;

    /**
     * True from the first successful foreground start until stopNotification; the callback and
     * createNotification read it.
     */
    private boolean _started = false;
    /**
     * Set by stopNotification and cleared at the end of each startNotification, so exactly one
     * start call after a stop is swallowed.
     */
    private boolean _didStop = false;
    /**
     * Set when the service had to go into the foreground with the placeholder, so a later
     * startNotification call runs again even though _started is true.
     */
    private boolean _forcedForeground = false;

    /**
     * updateSessionToken runs first so the controller and transport controls exist before any
     * notification is built; _started is still false here, so it registers no callback.
     */
    MediaNotificationManager(MediaService mediaService, Picasso picasso) {
        _mediaService = mediaService;
        _picasso = picasso;
        _channelId = _mediaService.getString(R.string.mediaplayer_notification_channel_id);

        updateSessionToken();

        _notificationColor = Color.DKGRAY;
        _notificationManager = NotificationManagerCompat.from(mediaService);

        String pkg = mediaService.getPackageName();
        // All three share request code 112, but their intents differ by action, so they stay three
        // separate PendingIntents; FLAG_CANCEL_CURRENT replaces any earlier one with the same
        // action.
        _pauseIntent = PendingIntent.getBroadcast(mediaService, 112, new Intent(NOTIFICATION_PAUSE).setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        _playIntent = PendingIntent.getBroadcast(mediaService, 112, new Intent(NOTIFICATION_PLAY).setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        _stopIntent = PendingIntent.getBroadcast(mediaService, 112, new Intent(NOTIFICATION_STOP).setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        _smallIconResource = R.drawable.ic_notification_playing;

        // Clears any notification the app left showing, before the first one is posted.
        _notificationManager.cancelAll();
    }

    /**
     * Channels are required from Android O; IMPORTANCE_LOW keeps the notification silent. Creating
     * a channel that already exists is allowed, so both builders call this on every build.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void createChannel() {
        NotificationManager notificationManager = (NotificationManager) _mediaService.getSystemService(Context.NOTIFICATION_SERVICE);
        if (null != notificationManager) {
            CharSequence name = _mediaService.getString(R.string.mediaplayer_notification_channel_name);
            NotificationChannel channel = new NotificationChannel(_channelId, name, NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(_mediaService.getString(R.string.mediaplayer_notification_channel_description));
            channel.setShowBadge(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Creates Notification object for {@link NotificationManagerCompat} to display.
     *
     * @return A new {@link Notification} or null if status is unknown.
     */
    private Notification createNotification() {
        // Returning null tells callers to use the placeholder, or to post nothing.
        if (_mediaMetadata == null || _playbackState == null) {
            return null;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel();
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(_mediaService, _channelId);
        int playbackState = _playbackState.getState();
        String title;
        int icon;
        PendingIntent intent;
        // Only one action button is added. PLAYING or BUFFERING with the ACTION_PAUSE bit gives
        // Pause; PLAYING without that bit gives Stop; any other state gives Play. For example,
        // state PLAYING with only ACTION_STOP set shows Stop.
        if (playbackState == PlaybackStateCompat.STATE_PLAYING || playbackState == PlaybackStateCompat.STATE_BUFFERING) {
            if ((_playbackState.getActions() & PlaybackStateCompat.ACTION_PAUSE) != 0) {
                title = _mediaService.getString(R.string.mediaplayer_notification_label_pause);
                icon = R.drawable.ic_mediaservice_action_pause;
                intent = _pauseIntent;
            } else {
                title = _mediaService.getString(R.string.mediaplayer_notification_label_stop);
                icon = R.drawable.ic_mediaservice_action_stop;
                intent = _stopIntent;
            }
        } else {
            title = _mediaService.getString(R.string.mediaplayer_notification_label_play);
            icon = R.drawable.ic_mediaservice_action_play;
            intent = _playIntent;
        }
        notificationBuilder.addAction(icon, title, intent);

        MediaDescriptionCompat description = _mediaMetadata.getDescription();

        // Cancels an artwork load still pending from an earlier build, so its result cannot
        // overwrite this notification.
        Target target = _picassoTarget;
        if (target != null) {
            _picasso.cancelRequest(target);
            _picassoTarget = null;
        }

        Bitmap art = null;
        String artUrl = null;
        final Uri imageUri = description.getIconUri();
        if (imageUri != null) {
            // A resource URI whose last segment is numeric is decoded as a resource id. A
            // non-numeric segment throws NumberFormatException, which is logged, and the launcher
            // icon is used instead.
            if ("android.resource".equals(imageUri.getScheme()) && imageUri.getLastPathSegment() != null) {
                try {
                    int resourceId = Integer.parseInt(imageUri.getLastPathSegment());
                    art = BitmapFactory.decodeResource(_mediaService.getResources(), resourceId);
                } catch (NumberFormatException e) {
                    Log.w(TAG, "NumberFormatException with Android resource URI: " + imageUri, e);
                }
            } else {
                artUrl = imageUri.toString();
                // Looks the remote image up in the shared Volley cache without a network call; the
                // cast requires that cache to be an LruBitmapCache.
                LruBitmapCache lruCache = (LruBitmapCache) QuavaRenVolley.getSharedImageCache();
                // Same key format as the Volley image loader uses for its cache
                String cacheKey = "#W0#H0#S" + ImageView.ScaleType.CENTER_INSIDE.ordinal() + artUrl;
                art = lruCache.get(cacheKey);
            }
        }

        // With no artwork found, the launcher icon is shown. When the cache had the bitmap, artUrl
        // is cleared so no async fetch starts; only a cache miss keeps artUrl set.
        if (art == null) {
            art = BitmapFactory.decodeResource(_mediaService.getResources(), R.drawable.ic_launcher);
        } else {
            if (artUrl != null) artUrl = null;
        }

        androidx.media.app.NotificationCompat.MediaStyle style = new androidx.media.app.NotificationCompat.MediaStyle();
        style.setMediaSession(_sessionToken);
        // Index 0 is the single action added above, so it also shows in the compact and
        // lock-screen view.
        style.setShowActionsInCompactView(0);
        notificationBuilder.setStyle(style);
        notificationBuilder.setColor(_notificationColor);
        notificationBuilder.setSmallIcon(_smallIconResource);
        notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        notificationBuilder.setUsesChronometer(false);
        notificationBuilder.setShowWhen(false);

        // Tapping the notification opens the app's launch activity; if the package has no launch
        // intent, the content intent stays null and a tap does nothing.
        final PackageManager pm = _mediaService.getPackageManager();
        final Intent intentAppLaunch = pm.getLaunchIntentForPackage(_mediaService.getPackageName());
        PendingIntent pendingIntent = null;
        if (intentAppLaunch != null) {
            intentAppLaunch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            pendingIntent = PendingIntent.getActivity(_mediaService.getApplicationContext(), 112,
                    intentAppLaunch, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        notificationBuilder.setContentIntent(pendingIntent);

        notificationBuilder
                .setContentTitle(description.getTitle())
                .setContentText(description.getSubtitle())
                .setLargeIcon(art);

        // Ongoing, and so not swipeable, only while playing or buffering. If the manager has not
        // started, the service leaves the foreground and its notification is removed.
        if (_playbackState != null && _started) {
            final boolean isPlaying = _playbackState.getState() == PlaybackStateCompat.STATE_PLAYING
                    || _playbackState.getState() == PlaybackStateCompat.STATE_BUFFERING;
            notificationBuilder.setOngoing(isPlaying);
        } else {
            Log.d(TAG, "STOP FOREGROUND ***************************");
            _mediaService.stopForeground(true);
        }

        // The fetch runs after the builder is fully set up, because the loaded bitmap is applied
        // to this same builder and rebuilt.
        if (artUrl != null) {
            getAsyncImage(artUrl, imageUri, notificationBuilder);
        }

        return notificationBuilder.build();
    }

    /**
     * The target is kept in a field because Picasso holds only a weak reference to its targets.
     * The field also lets the next build or stopNotification cancel the load.
     */
    private void getAsyncImage(final String artUrl, final Uri imageUri, final NotificationCompat.Builder notificationBuilder) {
        if (_picassoTarget != null) {
            _picasso.cancelRequest(_picassoTarget);
        }

        _picassoTarget = new Target() {
            @Override
            public void onBitmapLoaded(@Nullable final Bitmap bitmap, Picasso.LoadedFrom from) {
                // Cleared first, so a finished load is never cancelled later.
                _picassoTarget = null;
                if (bitmap == null) return;
                if (_mediaMetadata == null) return;
                // Drops the image if the metadata has moved on. For example, when track A's art
                // arrives after the metadata changed to track B, the URLs differ and nothing is
                // posted.
                final String iconUrl = _mediaMetadata.getDescription().getIconUri().toString();
                if (!artUrl.equals(iconUrl)) return;
                notificationBuilder.setLargeIcon(bitmap);
                try {
                    // Posts under the same ID, replacing the notification that showed the fallback
                    // icon.
                    _notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
                } catch (SecurityException e) {
                    Log.w(TAG, "Failed to show media notification.", e);
                    MediaFeatureProvider.MediaLogger mediaLogger = _mediaService.getMediaLogger();
                    if (mediaLogger != null) {
                        mediaLogger.onHandledException(new Exception("Failed to show media notification.", e));
                    }
                }
            }
            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                _picassoTarget = null;
                Log.w(TAG, "Error loading image bitmap for " + artUrl);
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
                // the notification keeps its current large icon until the bitmap loads
            }
        };
        _picasso.load(imageUri.toString())
                .into(_picassoTarget);
    }

    /**
     * Keeps the cached state and metadata current and reposts the notification. It is registered
     * only between start and stop, and again after a session token change while started.
     */
    private final MediaControllerCompat.Callback _mediaControllerCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat playbackState) {
            _playbackState = playbackState;
            // A null state is treated as STATE_NONE, so it counts as not playing.
            final int state = playbackState != null? playbackState.getState() : PlaybackStateCompat.STATE_NONE;
            // CONNECTING counts as playing here but not in createNotification. A CONNECTING state
            // therefore starts the foreground, with a Play button and a notification that is not
            // ongoing.
            final boolean isPlaying = state == PlaybackStateCompat.STATE_PLAYING
                    || state == PlaybackStateCompat.STATE_BUFFERING
                    || state == PlaybackStateCompat.STATE_CONNECTING;
            if (!isPlaying) {
                Log.d(TAG, "STOP FOREGROUND ***************************");
                // stopForeground(false) leaves the notification up but lets the service be
                // stopped; it runs before the rebuild so the notify below updates a notification
                // that is no longer a foreground one.
                _mediaService.stopForeground(false);
            }
            Notification notification = createNotification();
            if (notification != null) {
                if (isPlaying) {
                    Log.d(TAG, "START FOREGROUND ***************************");
                    tryStartForeground(notification);
                } else {
                    try {
                        _notificationManager.notify(NOTIFICATION_ID, notification);
                    } catch (SecurityException e) {
                        Log.w(TAG, "Failed to show media notification.", e);
                        MediaFeatureProvider.MediaLogger mediaLogger = _mediaService.getMediaLogger();
                        if (mediaLogger != null) {
                            mediaLogger.onHandledException(new Exception("Failed to show media notification.", e));
                        }
                    }
                }
            }
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            // Only reposts; a metadata change never moves the service into or out of the
            // foreground.
            _mediaMetadata = metadata;
            Notification notification = createNotification();
            if (notification != null) {
                try {
                    _notificationManager.notify(NOTIFICATION_ID, notification);
                } catch (SecurityException e) {
                    Log.w(TAG, "Failed to show media notification.", e);
                    MediaFeatureProvider.MediaLogger mediaLogger = _mediaService.getMediaLogger();
                    if (mediaLogger != null) {
                        mediaLogger.onHandledException(new Exception("Failed to show media notification.", e));
                    }
                }
            }
        }

        @Override
        public void onSessionDestroyed() {
            // The destroyed session's controller is replaced with one for the service's current
            // session, if its token differs.
            updateSessionToken();
        }
    };

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        if (null != action) switch (action) {
            case NOTIFICATION_PLAY:
                _transportControls._transportControls.play();
                break;
            case NOTIFICATION_PAUSE:
                _transportControls._transportControls.pause();
                break;
            case NOTIFICATION_STOP:
                _transportControls._transportControls.stop();
                break;
            case NOTIFICATION_CLOSE:
                _transportControls._transportControls.stop();
                stopNotification();
                break;
            case NOTIFICATION_NEXT:
                _transportControls._transportControls.skipToNext();
                break;
            case NOTIFICATION_PREVIOUS:
                _transportControls._transportControls.skipToPrevious();
                break;
        }
    }

    void startNotification() {
        // Runs on the first start, or again after a placeholder start, unless stopNotification ran
        // since the last call.
        if ((!_started || _forcedForeground) && !_didStop) {
            _mediaMetadata = _mediaController._mediaController.getMetadata();
            _playbackState = _mediaController._mediaController.getPlaybackState();

                Notification notification = createNotification();
                Context context = _mediaService;
                if(notification != null) {
                    // The callback, receiver and real foreground notification are set up only once
                    // both metadata and state exist; the placeholder branch registers neither.
                    _mediaController._mediaController.registerCallback(_mediaControllerCallback);
                    IntentFilter filter = new IntentFilter();
                    filter.addAction(NOTIFICATION_PAUSE);
                    filter.addAction(NOTIFICATION_PLAY);
                    filter.addAction(NOTIFICATION_STOP);
                    filter.addAction(NOTIFICATION_CLOSE);
                    filter.addAction(NOTIFICATION_NEXT);
                    filter.addAction(NOTIFICATION_PREVIOUS);
                    // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from inside this app,
                    // which the package-addressed PendingIntents satisfy.
                    ContextCompat.registerReceiver(context, this, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
                    Log.d(TAG, "START FOREGROUND ***************************");
                    tryStartForeground(notification);
                    _started = true;
                } else {
                    //must start foreground if the notification is null, android itself requires this...
                    Notification n = buildPlaceholderNotification();
                    Log.d(TAG, "START FOREGROUND NOT PLAYING *************");
                    tryStartForeground(n);
                    _started = true;
                    _forcedForeground = true;
                }
        }
        // Cleared on every call, so after stopNotification the first start only resets this flag
        // and the second one runs.
        _didStop = false;
    }

    /**
     * A notification to put the service in the foreground with right away: the playing notification when
     * the session has metadata and a playback state, otherwise one showing the app's name.
     */
    Notification buildPlayingNotification() {
        // Overwrites the cached metadata and state that createNotification and the callback read.
        _mediaMetadata = _mediaController._mediaController.getMetadata();
        _playbackState = _mediaController._mediaController.getPlaybackState();
        Notification notification = createNotification();
        return notification != null ? notification : buildPlaceholderNotification();
    }

    /**
     * The notification shown in the foreground while there is nothing to show yet: the app's name.
     */
    private Notification buildPlaceholderNotification() {
        // Has no action buttons and no artwork, only the app's label as title plus the launch
        // intent; createChannel runs because this may be the first notification posted.
        Context context = _mediaService;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel();
        }

        final PackageManager pm = context.getPackageManager();
        final ApplicationInfo appInfo = context.getApplicationInfo();
        final String appName = pm.getApplicationLabel(appInfo).toString();

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, _channelId);
        androidx.media.app.NotificationCompat.MediaStyle style = new androidx.media.app.NotificationCompat.MediaStyle();
        style.setMediaSession(_sessionToken);
        notificationBuilder.setStyle(style);
        notificationBuilder.setColor(_notificationColor);
        notificationBuilder.setSmallIcon(_smallIconResource);
        notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        notificationBuilder.setUsesChronometer(false);
        notificationBuilder.setShowWhen(false);

        final Intent intentAppLaunch = pm.getLaunchIntentForPackage(context.getPackageName());
        PendingIntent pendingIntent = null;
        if (intentAppLaunch != null) {
            intentAppLaunch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            pendingIntent = PendingIntent.getActivity(context.getApplicationContext(), 112,
                    intentAppLaunch, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        notificationBuilder.setContentIntent(pendingIntent);

        notificationBuilder
                .setContentTitle(appName);

        return notificationBuilder.build();
    }

    void stopNotification() {
        Log.d(TAG, "stopNotification started = " + _started);
        // Does nothing unless started, so repeated calls are harmless.
        if (_started) {
            _started = false;
            _didStop = true;
            // The callback is unregistered before the cancel so a late state change cannot repost
            // the notification.
            _mediaController._mediaController.unregisterCallback(_mediaControllerCallback);
            // Cancels a pending artwork load, whose success handler would otherwise post the
            // notification again.
            if (_picassoTarget != null) {
                _picasso.cancelRequest(_picassoTarget);
                _picassoTarget = null;
            }
            try {
                _notificationManager.cancel(NOTIFICATION_ID);
                // unregisterReceiver throws IllegalArgumentException when the receiver was never
                // registered, as after a placeholder-only start; that is caught here.
                _mediaService.unregisterReceiver(this);
            } catch (IllegalArgumentException ex) {
                // ignore if the receiver is not registered.
            }
            // Also removes the foreground notification.
            _mediaService.stopForeground(true);
        }
    }

    /**
     * Puts the service in the foreground, reporting the failure when Android doesn't allow it
     * to be started from the background.
     *
     * @param notification Notification to display in the status bar
     */
    private void tryStartForeground(@NonNull final Notification notification) {
        // The media playback service type is passed from Android S. The catch is limited to that
        // branch because ForegroundServiceStartNotAllowedException exists only from that API
        // level; on failure the service stays in the background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                _mediaService.startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } catch (ForegroundServiceStartNotAllowedException e) {
                Log.d(TAG, "Failed to start media service from background.", e);
                final MediaFeatureProvider.MediaLogger mediaLogger = _mediaService.getMediaLogger();
                if (mediaLogger != null) {
                    mediaLogger.onHandledException(new Exception("Failed to start MediaService from background.", e));
                }
            }
        } else {
            _mediaService.startForeground(NOTIFICATION_ID, notification);
        }
    }

    /**
     * Rebuilds the controller only when the session token changed. The old controller's callback
     * is dropped first, and the new one gets the callback only if the notification is started,
     * matching what startNotification would have registered.
     */
    private void updateSessionToken() {
        MediaSessionCompat.Token freshToken;
        MediaSessionCompat sessionCompat = _mediaService.getMediaSession();
        freshToken = null != sessionCompat ? sessionCompat.getSessionToken() : null;
        if (_sessionToken == null || !_sessionToken.equals(freshToken)) {
            if (_mediaController != null) {
                _mediaController._mediaController.unregisterCallback(_mediaControllerCallback);
            }
            _sessionToken = freshToken;
            try {
                _mediaController = new MediaServiceController(_mediaService, _sessionToken);
                _transportControls = _mediaController.getTransportControls();
                if (_started) {
                    _mediaController._mediaController.registerCallback(_mediaControllerCallback);
                }
            } catch (RemoteException e) {
                Log.e(TAG, "Exception getting media controller: " + e.getMessage(), e);
            }
        }
    }
}
