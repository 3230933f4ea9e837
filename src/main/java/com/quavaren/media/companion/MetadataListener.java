package com.quavaren.media.companion;

import androidx.annotation.Nullable;

import com.quavaren.media.Song;

/**
 * Receives song metadata for what is playing now. MediaService implements it.
 */
public interface MetadataListener {

    /**
     * A new song started playing, or null when what plays now isn't a song (an ad break, a station id).
     * Called on the main thread while a stream plays.
     */
    void onNewSong(@Nullable Song song);

}
