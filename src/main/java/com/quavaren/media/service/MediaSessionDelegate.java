package com.quavaren.media.service;

import android.net.Uri;
import android.os.Bundle;

/**
 * Handles the media session requests that {@link MediaService} can't answer by itself: what to play for a
 * media id, a search or "play anything", and which extra actions the session offers. The app sets it on
 * the service (MediaService._mediaSessionDelegate) while it is bound.
 */
public abstract class MediaSessionDelegate {

    /**
     * @return the PlaybackStateCompat.ACTION_* flags the delegate supports, added to the service's own
     */
    public abstract long getSupportedActions();

    /** Play something when asked to play with nothing queued or playing. */
    public abstract void onPlayAnything();

    /** Prepare something when asked to prepare with nothing queued or playing. */
    public abstract void onPrepareAnything();

    public abstract void onPlayFromMediaId(String mediaId, Bundle extras);

    public abstract void onPrepareFromMediaId(String mediaId, Bundle extras);

    /** Told before the service plays the given URI itself. */
    public abstract void onPlayFromUri(Uri uri, Bundle extras);

    public abstract void onPrepareFromUri(Uri uri, Bundle extras);

    public abstract void onPlayFromSearch(String query, Bundle extras);

    public abstract void onPrepareFromSearch(String query, Bundle extras);
}
