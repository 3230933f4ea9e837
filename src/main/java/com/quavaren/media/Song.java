package com.quavaren.media;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A song heard on a stream, from the stream's metadata or a Triton cue point.
 * Two songs are equal when they have the same artist, title and album, whenever they played.
 */
public class Song extends PlaylistItem {

    public final String _artistName;
    public final String _title;
    public final String _album;
    public final Date _playedAt;
    public final int _streamId;
    public final String _streamName;

    /** Album art, filled in when an album art lookup answers. */
    public String _imageLink;
    /** Link to more information about the song, filled in by TuneGenie. */
    public String _infoLink;

    public Song(@Nullable String artistName, @Nullable String title, @Nullable String album, @NonNull Date playedAt,
                @Nullable String imageLink, int streamId, @Nullable String streamName, @Nullable String infoLink) {
        _artistName = artistName == null ? "" : artistName;
        _title = title == null ? "" : title;
        _album = album;
        _playedAt = playedAt;
        _imageLink = imageLink;
        _streamId = streamId;
        _streamName = streamName == null ? "" : streamName;
        _infoLink = infoLink;
    }

    /**
     * A song that starts playing now, as the stream's metadata names it.
     */
    public Song(int streamId, @Nullable String artistName, @Nullable String title, @Nullable String streamName) {
        this(artistName, title, null, new Date(), null, streamId, streamName, null);
    }

    public Song(@NonNull JSONObject json) throws JSONException {
        this(json.optString("a", ""),
                json.getString("n"),
                json.optString("b", null),
                new Date(json.getLong("t")),
                json.optString("i", null),
                json.optInt("d", 0),
                json.optString("p", ""),
                json.optString("l", null));
    }

    /**
     * The song as one line of text, e.g. "Title by Artist"; just the title when the artist is unknown.
     *
     * @param format string format taking the title, then the artist
     * @param locale locale to format with
     */
    public final String getByLine(@NonNull String format, @NonNull Locale locale) {
        if (TextUtils.isEmpty(_artistName)) {
            return _title;
        }
        if (TextUtils.isEmpty(_title)) {
            return _artistName;
        }
        return String.format(locale, format, _title, _artistName);
    }

    @Override
    public final Date getPlayedAt() {
        return _playedAt;
    }

    @Override
    public final String getStreamName() {
        return _streamName;
    }

    @Override
    public final int getStreamId() {
        return _streamId;
    }

    @Override
    public final int getPlaylistItemType() {
        return 1;
    }

    @NonNull
    @Override
    public final JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("a", _artistName)
                .put("n", _title)
                .put("b", _album)
                .put("t", _playedAt.getTime())
                .put("i", _imageLink)
                .put("d", _streamId)
                .put("p", _streamName)
                .put("l", _infoLink);
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Song that = (Song) o;
        return _artistName.equals(that._artistName)
                && _title.equals(that._title)
                && Objects.equals(_album, that._album);
    }

    @Override
    public final int hashCode() {
        return Objects.hash(_artistName, _title, _album);
    }

    @NonNull
    @Override
    public final String toString() {
        return "Song[" + _artistName + " - " + _title + " on " + _streamName + " at " + _playedAt + "]";
    }
}
