/*
 * Opens a video item of the feed in VideoActivity with the whole item list and the chosen index,
 * so the player can move between items; other cases use the list's usual click handling.
 */
package com.quavaren.wallaby;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.VideoRssFeed;

import java.util.ArrayList;

/**
 * A video feed (VideoRssFeed): RssFeedFragment's list, whose items play in VideoActivity with the whole list
 * (previous, next, autoplay), as the feed's file type says (plain videos or YouTube).
 */
public class VideoRssFeedFragment extends RssFeedFragment {

    public static final String TAG = "VideoRssFeedFragment";

    @Override
    public void onFeedItemClick(int position) {
        ArrayList<FeedItem> items = get_items();
        // Single view mode, a feature that isn't a VideoRssFeed, and external display keep the
        // parent behavior.
        if (get_isSingleViewMode() || !(get_feature() instanceof VideoRssFeed)
                || get_feature()._contentDisplayType == Feature.DetailDisplayType.EXTERNAL) {
            super.onFeedItemClick(position);
            return;
        }
        // Out-of-range positions, a missing list or a detached fragment start nothing.
        if (items == null || position < 0 || position >= items.size() || getContext() == null) {
            return;
        }
        Log.d(TAG, "onFeedItemClick: playing " + position + " of " + items.size());
        Bundle args = new Bundle(3);
        args.putParcelable("com.quavaren.wallaby.Feature", get_feature());
        // The activity gets a copy of the list, so later changes to the feed's list don't reach
        // it; all three values travel in one Bundle under the Items extra.
        args.putParcelableArrayList("com.quavaren.wallaby.Items", new ArrayList<>(items));
        args.putInt("com.quavaren.wallaby.SelectedIndex", position);
        startActivity(new Intent(getContext(), VideoActivity.class).putExtra("com.quavaren.wallaby.Items", args));
    }
}
