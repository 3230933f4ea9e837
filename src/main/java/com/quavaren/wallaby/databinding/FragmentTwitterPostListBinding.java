package com.quavaren.wallaby.databinding;

import android.widget.TextView;

import androidx.annotation.NonNull;

public final class FragmentTwitterPostListBinding {

    public FragmentTwitterPostListBinding(@NonNull TextView twitterPostsButton,
                                          @NonNull TextView twitterPostsTitle) {
        this.twitterPostsButton = twitterPostsButton;
        this.twitterPostsTitle = twitterPostsTitle;
    }

    /**
     * Button of the Twitter posts list.
     */
    @NonNull
    public final TextView twitterPostsButton;

    /**
     * Title of the Twitter posts list.
     */
    @NonNull
    public final TextView twitterPostsTitle;

}
