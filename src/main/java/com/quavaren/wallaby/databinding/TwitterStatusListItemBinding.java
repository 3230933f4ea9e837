package com.quavaren.wallaby.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBindings;

import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.view.ColorableImageButton;
import com.radio.station.WAVA.FM.R;

/**
 * Binds one Twitter status row. It keeps no root view and has no inflate, and only the screen name
 * and the Twitter button are required.
 */
public final class TwitterStatusListItemBinding {

    /**
     * The last argument, twitterItemYesandButton, is stored as twitterItemTwitterButton.
     */
    public TwitterStatusListItemBinding(@NonNull TextView twitterItemDate,
                                        @NonNull ColorableImageButton twitterItemFavoriteButton,
                                        @NonNull TextView twitterItemFullName,
                                        @NonNull NetworkImageView twitterItemImage,
                                        @NonNull ColorableImageButton twitterItemReplyButton,
                                        @NonNull ColorableImageButton twitterItemRetweetButton,
                                        @NonNull TextView twitterItemScreenName,
                                        @NonNull TextView twitterItemStatus,
                                        @NonNull ColorableImageButton twitterItemYesandButton) {
        this.twitterItemDate = twitterItemDate;
        this.twitterItemFavoriteButton = twitterItemFavoriteButton;
        this.twitterItemFullName = twitterItemFullName;
        this.twitterItemImage = twitterItemImage;
        this.twitterItemReplyButton = twitterItemReplyButton;
        this.twitterItemRetweetButton = twitterItemRetweetButton;
        this.twitterItemScreenName = twitterItemScreenName;
        this.twitterItemStatus = twitterItemStatus;
        this.twitterItemTwitterButton = twitterItemYesandButton;
    }

    /**
     * Display TextView for the date of the tweet.
     */
    public final TextView twitterItemDate;

    /**
     * The button on each status to favorite this post.
     */
    public final ColorableImageButton twitterItemFavoriteButton;

    /**
     * Display TextView of the full name for the user associated with the post.
     */
    public final TextView twitterItemFullName;

    /**
     * The NetworkImageView with the user's profile photo.
     */
    public final NetworkImageView twitterItemImage;

    /**
     * The button on each status to create a new status replying to this post.
     */
    public final ColorableImageButton twitterItemReplyButton;

    /**
     * The button on each status to retweet this post.
     */
    public final ColorableImageButton twitterItemRetweetButton;

    /**
     * Display TextView of the screen name for the user associated with the post.
     */
    @NonNull
    public final TextView twitterItemScreenName;

    /**
     * Display TextView of the status/post/tweet.
     */
    public final TextView twitterItemStatus;

    /**
     * The button on each status to open Twitter.
     */
    @NonNull
    public final ColorableImageButton twitterItemTwitterButton;

    /**
     * Of the nine lookups only two are checked. Date, full name, image, status and the favorite,
     * reply and retweet buttons are null when absent, so callers must check them.
     */
    @NonNull
    public static TwitterStatusListItemBinding bind(@NonNull View rootView) {
        // id holds the view looked up last, so a missing view can be named in the exception
        int id;
        missingId:
        {
            // Optional lookups pass their id inline and leave id untouched, because a missing
            // optional view is never reported.
            TextView twitterItemDate = ViewBindings.findChildViewById(rootView, R.id.twitter_item_date);

            ColorableImageButton twitterItemFavoriteButton = ViewBindings.findChildViewById(rootView,
                    R.id.twitterItemFavoriteButton);

            TextView twitterItemFullName = ViewBindings.findChildViewById(rootView,
                    R.id.twitter_item_full_name);

            NetworkImageView twitterItemImage = ViewBindings.findChildViewById(rootView,
                    R.id.twitter_item_image);

            ColorableImageButton twitterItemReplyButton = ViewBindings.findChildViewById(rootView,
                    R.id.twitterItemReplyButton);

            ColorableImageButton twitterItemRetweetButton = ViewBindings.findChildViewById(rootView,
                    R.id.twitterItemRetweetButton);

            // A missing screen name breaks out before the status and the Twitter button are looked
            // up.
            id = R.id.twitter_item_screen_name;
            TextView twitterItemScreenName = ViewBindings.findChildViewById(rootView, id);
            if (twitterItemScreenName == null) {
                break missingId;
            }

            TextView twitterItemStatus = ViewBindings.findChildViewById(rootView,
                    R.id.twitter_item_status);

            id = R.id.twitterItemTwitterButton;
            ColorableImageButton twitterItemTwitterButton = ViewBindings.findChildViewById(rootView, id);
            if (twitterItemTwitterButton == null) {
                break missingId;
            }

            return new TwitterStatusListItemBinding(twitterItemDate, twitterItemFavoriteButton,
                    twitterItemFullName, twitterItemImage, twitterItemReplyButton,
                    twitterItemRetweetButton, twitterItemScreenName, twitterItemStatus,
                    twitterItemTwitterButton);
        }
        // id here is always the screen name or Twitter button id, the only two lookups that can
        // break.
        String missingResourceName = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingResourceName));
    }

}
