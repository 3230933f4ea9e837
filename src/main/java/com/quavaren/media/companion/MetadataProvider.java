package com.quavaren.media.companion;

public interface MetadataProvider {

    void setMetadataListener();

}
