package com.quavaren.wallaby.databinding;

import android.widget.TextView;

import androidx.annotation.NonNull;

import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.view.ColorableImageButton;

public final class TwitterStatusListItemBinding {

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

}
