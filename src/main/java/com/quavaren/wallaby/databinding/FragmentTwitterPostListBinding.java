/*
 * Finds the two TextViews of a post-list header, a title and one used as a button, inside an
 * already inflated tree. bind is the only way to build it, it keeps no root view, and it throws an
 * exception naming whichever id is absent first.
 */
package com.quavaren.wallaby.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBindings;

import com.radio.station.WAVA.FM.R;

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

    /**
     * Both ids are required and are searched button first, then title, so if both are missing the
     * error names twitter_posts_button.
     */
    @NonNull
    public static FragmentTwitterPostListBinding bind(@NonNull View rootView) {
        // id holds the view looked up last, so a missing view can be named in the exception
        int id;
        missingId:
        {
            id = R.id.twitter_posts_button;
            TextView twitterPostsButton = ViewBindings.findChildViewById(rootView, id);
            if (twitterPostsButton == null) {
                break missingId;
            }

            id = R.id.twitter_posts_title;
            TextView twitterPostsTitle = ViewBindings.findChildViewById(rootView, id);
            if (twitterPostsTitle == null) {
                break missingId;
            }

            // rootView serves only as a search root and is never cast, so it may be any View.
            return new FragmentTwitterPostListBinding(twitterPostsButton, twitterPostsTitle);
        }
        String missingResourceName = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingResourceName));
    }

}
