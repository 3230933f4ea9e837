/*
 * Describes one audio stream to play: the Uri handed to the player, the url that identifies the
 * stream, and per-station display and metadata settings. Three constructors fill it: from a
 * station Bundle (with defaults when there is none), from explicit values, or from a queued item
 * whose downloaded file may be played in place of its remote url. Equality and hashing use
 * initialUrl only, so two infos for the same source compare equal whatever their other settings.
 */
package com.quavaren.media.service;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

class AudioStreamInfo {

    /**
     * The Uri actually played, which for a downloaded queue item is the local file rather than the
     * url in initialUrl.
     */
    public final Uri _uri;
    public final String remoteUrl;
    /**
     * Identity of the stream; equals and hashCode compare only this.
     */
    public final String initialUrl;
    public final int id;
    public final String name;
    public final String defaultImageUrl;
    public final boolean shouldCaptureMetadata;
    public final boolean shouldLoadAlbumArt;
    public final String metadataDelimiter;
    public final boolean isArtistFirstInMetadata;
    public final int type;
    public final String tuneGenieUrl;
    public final String mediaId;
    public final String preRoll;
    public final String subtitle;
    public final float initialPlaybackSpeed;

    public AudioStreamInfo(@NonNull Uri uri, @Nullable Bundle stationData) {
        _uri = uri;
        initialUrl = uri.toString();
        // Without station data the stream gets id 0, an empty name, a " - " delimiter with artist
        // first, no metadata capture or album art, and speed 1.0.
        if (stationData == null) {
            id = 0;
            name = "";
            type = 0;
            metadataDelimiter = " - ";
            isArtistFirstInMetadata = true;
            tuneGenieUrl = subtitle = remoteUrl = preRoll = null;
            defaultImageUrl = null;
            shouldCaptureMetadata = shouldLoadAlbumArt = false;
            mediaId = null;
            initialPlaybackSpeed = 1.0f;
        } else {
            // Bundle getters without a default return null or false for an absent key. Example: a
            // Bundle holding only name "X" yields id 0, delimiter " - ", artist first, and speed
            // 1.0f.
            remoteUrl = stationData.getString("remoteUrl");
            id = stationData.getInt("id", 0);
            name = stationData.getString("name", "");
            defaultImageUrl = stationData.getString("imageUrl");
            type = stationData.getInt("type", 0);
            metadataDelimiter = stationData.getString("metadataDelimiter", " - ");
            isArtistFirstInMetadata = stationData.getBoolean("isArtistFirst", true);
            shouldCaptureMetadata = stationData.getBoolean("captureMetadata");
            shouldLoadAlbumArt = stationData.getBoolean("loadAlbumArt");
            tuneGenieUrl = stationData.getString("tuneGenieUrl");
            mediaId = stationData.getString("mediaId");
            subtitle = stationData.getString("subtitle");
            preRoll = stationData.getString("preRoll");
            // A playbackSpeed stored as another type, such as a double, also falls back to 1.0f,
            // because getFloat returns the default on a type mismatch.
            initialPlaybackSpeed = stationData.getFloat("playbackSpeed", 1.0f);
        }
    }

    public AudioStreamInfo(Uri uri,
                           @NonNull String remoteUrl,
                           @NonNull String initialUrl,
                           int id,
                           @Nullable String name,
                           @Nullable String defaultImageUrl,
                           int type,
                           @Nullable String metadataDelimiter,
                           boolean isArtistFirstInMetadata,
                           boolean shouldCaptureMetadata,
                           boolean shouldLoadAlbumArt,
                           @Nullable String tuneGenieUrl,
                           @Nullable String mediaId,
                           @Nullable String subtitle,
                           float initialPlaybackSpeed) {
        this._uri = uri;
        this.remoteUrl = remoteUrl;
        this.initialUrl = initialUrl;
        this.id = id;
        this.name = name;
        this.defaultImageUrl = defaultImageUrl;
        this.type = type;
        this.metadataDelimiter = metadataDelimiter;
        this.isArtistFirstInMetadata = isArtistFirstInMetadata;
        this.shouldCaptureMetadata = shouldCaptureMetadata;
        this.shouldLoadAlbumArt = shouldLoadAlbumArt;
        this.tuneGenieUrl = tuneGenieUrl;
        this.mediaId = mediaId;
        this.subtitle = subtitle;
        this.initialPlaybackSpeed = initialPlaybackSpeed;
        // This constructor never sets a pre-roll.
        preRoll = null;
    }

    public AudioStreamInfo(@NonNull QueueItem queueItem, String feedKey, Float playbackSpeed) {
        // isEmpty is true for both null and "", so either case streams _mediaUri directly and
        // leaves remoteUrl null.
        if (TextUtils.isEmpty(queueItem._fileUri)) {
            _uri = queueItem._mediaUri;
            remoteUrl = null;
            initialUrl = _uri.toString();
        } else {
            // Play the downloaded file, but keep the remote url as identity
            _uri = Uri.parse(queueItem._fileUri);
            remoteUrl = queueItem._mediaUri.toString();
            // Using the remote url as the identity makes a downloaded item equal to the same item
            // streamed.
            initialUrl = remoteUrl;
        }

        id = 0;
        name = queueItem._name;
        defaultImageUrl = queueItem._imageUri;
        // Queue items always get type 1 and id 0, with no tune-genie url, pre-roll, album art or
        // metadata capture.
        type = 1;
        metadataDelimiter = " - ";
        isArtistFirstInMetadata = true;
        mediaId = queueItem._mediaId;
        subtitle = feedKey;
        tuneGenieUrl = preRoll = null;
        shouldLoadAlbumArt = false;
        shouldCaptureMetadata = false;
        // A null speed means 1.0f; otherwise the boxed value is unboxed.
        initialPlaybackSpeed = playbackSpeed != null ? playbackSpeed : 1.0f;
    }

    @Override
    public final boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AudioStreamInfo other = (AudioStreamInfo) o;
        // Relies on initialUrl being non-null, which the first and third constructors ensure
        // through Uri.toString or the remote url.
        return initialUrl.equals(other.initialUrl);
    }

    @Override
    public final int hashCode() {
        return initialUrl.hashCode();
    }

}
