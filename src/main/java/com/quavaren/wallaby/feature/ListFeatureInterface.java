package com.quavaren.wallaby.feature;

import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

/**
 * A feature fragment showing a list that a scrolling container can lay out inline: the fragment reports its adapter
 * when its items are loaded (and before it reloads them), and the container forwards clicks on the rows it made.
 */
public interface ListFeatureInterface {

    void setOnListFeatureReadyListener(OnListFeatureReadyListener listener);

    void onListItemClick(int position);

    interface OnListFeatureReadyListener {
        void onListFeatureReady(ListFeatureInterface fragment, Feature feature, BaseAdapter adapter);

        /** The fragment is about to reload the items of the adapter it reported. */
        void onListFeatureWillReload(Feature feature, ArrayAdapter adapter);
    }
}
