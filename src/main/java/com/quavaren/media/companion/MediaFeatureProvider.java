package com.quavaren.media.companion;

public interface MediaFeatureProvider {

    public interface MediaLogger {

        /**
         * Sent when media service handles an exception and continues running.
         */
        void onHandledException();

    }

}
