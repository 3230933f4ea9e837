package com.quavaren.media.companion;

import android.content.Intent;

import androidx.annotation.NonNull;

/**
 * Implemented by an Application that runs a companion service beside MediaService. MediaService binds to
 * the service this intent names; the service's binder is a {@link MediaCompanionService}.
 */
public interface MediaCompanionApplication {

    @NonNull
    Intent getMediaCompanionIntent();

}
