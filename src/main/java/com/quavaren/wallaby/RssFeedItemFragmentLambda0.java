package com.quavaren.wallaby;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.feature.RssFeed;
import com.quavaren.wallaby.util.NowPlayingBroadcast;

import java.util.HashMap;

public final class RssFeedItemFragmentLambda0 implements View.OnClickListener {
    // 0 toggles audio playback, anything else opens the item in the video player
    public final int type;
    public final RssFeedItemFragment fragment;

    public RssFeedItemFragmentLambda0(RssFeedItemFragment fragment, int type) {
        this.type = type;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        String title;
        String imageUrl;
        RssFeedItemFragment rssFeedItemFragment = this.fragment;
        switch (this.type) {
            case 0:
                if (rssFeedItemFragment.audioManager != null && rssFeedItemFragment._linkUri != null) {
                    if (rssFeedItemFragment._playButton.isSelected()) {
                        rssFeedItemFragment.audioManager.stop();
                        return;
                    } else if (!rssFeedItemFragment._isMediaInitialized) {
                        rssFeedItemFragment._isMediaInitialized = true;
                        rssFeedItemFragment._restartPosition = rssFeedItemFragment._lastPosition;
                        title = rssFeedItemFragment._feature._titleTag.isHtml ? Html.fromHtml(rssFeedItemFragment._feedItem._title).toString() : rssFeedItemFragment._feedItem._title;
                        if (TextUtils.isEmpty(rssFeedItemFragment._feedItem._imageLink)) {
                            imageUrl = rssFeedItemFragment._feature._defaultImage;
                        } else {
                            imageUrl = rssFeedItemFragment._feedItem._imageLink;
                        }
                        rssFeedItemFragment.audioManager.playFile(Uri.parse(rssFeedItemFragment._linkUri), title, imageUrl);
                        NowPlayingBroadcast.sendNowPlayingBroadcast(rssFeedItemFragment.getActivity(), rssFeedItemFragment._feature, RssFeedItemFragment.class.getName(), rssFeedItemFragment.getArguments(), title, title, imageUrl);
                        return;
                    } else {
                        rssFeedItemFragment.audioManager.play();
                        return;
                    }
                } else {
                    return;
                }
            default:
                FragmentActivity activity = rssFeedItemFragment.getActivity();
                RssFeed feature = rssFeedItemFragment._feature;
                FeedItem feedItem = rssFeedItemFragment._feedItem;
                HashMap hashMap = VideoActivity.YT_PLAYER_VARS;
                Intent intent = new Intent(activity, VideoActivity.class);
                Bundle bundle = new Bundle(3);
                bundle.putParcelable("com.quavaren.wallaby.Feature", feature);
                bundle.putParcelable("com.quavaren.wallaby.Items", feedItem);
                bundle.putBoolean("com.quavaren.wallaby.MEDIA_MODE", true);
                intent.putExtra("com.quavaren.wallaby.Items", bundle);
                rssFeedItemFragment.startActivity(intent);
                return;
        }
    }
}
