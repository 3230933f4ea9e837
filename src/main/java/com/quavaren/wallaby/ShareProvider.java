/*
 * Contract for something that can give a store URL and share a Shareable item.
 */
package com.quavaren.wallaby;

import com.quavaren.wallaby.data.Shareable;

public interface ShareProvider {
    String getStoreUrl();

    void shareItem(Shareable shareable);
}
