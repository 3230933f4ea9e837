package com.quavaren.media.companion;

public interface MetadataListener {

}
