package com.quavaren.media.companion;

import androidx.annotation.Nullable;

/**
 * Implemented by an Application that customises MediaService: its HTTP user agent and a logger for the
 * errors the service handles and survives.
 */
public interface MediaFeatureProvider {

    /**
     * @return the user agent for stream requests, or null for ExoPlayer's default built from the app name
     */
    @Nullable
    String getUserAgent();

    /**
     * Returns the logger told of exceptions the service handles and survives, or null.
     */
    @Nullable
    MediaLogger getMediaLogger();

    public interface MediaLogger {

        /**
         * Sent when media service handles an exception and continues running.
         */
        void onHandledException(Exception exception);

    }

}
