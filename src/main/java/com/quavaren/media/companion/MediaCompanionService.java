package com.quavaren.media.companion;

/**
 * The binder of a companion service bound by MediaService (see {@link MediaCompanionApplication}).
 * While bound, MediaService is its {@link MetadataListener}, so the companion can supply song metadata
 * that the stream itself doesn't carry.
 */
public interface MediaCompanionService extends MetadataProvider {

}
