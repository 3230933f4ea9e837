package com.quavaren.media;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PlaylistItem implements Comparable {

    /**
     * Reverse ordering on start time, so it sorts in recency order.
     *
     * @param o had better be another PlaylistItem
     * @return number indicating sort order
     */
    @Override
    public final int compareTo(Object o) {
        // Anything other than a PlaylistItem throws ClassCastException here.
        PlaylistItem other = (PlaylistItem) o;
        // Negated so later play times sort first; both play dates must be non-null.
        return -getPlayedAt().compareTo(other.getPlayedAt());
    }

    public abstract Date getPlayedAt();

    public abstract String getStreamName();

    public abstract int getStreamId();

    public abstract int getPlaylistItemType();

    public abstract JSONObject toJson() throws JSONException;

}
