package com.quavaren.media.companion;

import androidx.annotation.Nullable;

/**
 * A source of song metadata that reports to one listener at a time.
 */
public interface MetadataProvider {

    /**
     * Sets the listener told of each new song, or clears it with null.
     */
    void setMetadataListener(@Nullable MetadataListener listener);

}
