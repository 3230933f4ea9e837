/*
 * Binds the seven views of one post row from R.layout.facebook_post_list_item to final fields
 * under a LinearLayout root. inflate creates the row and hands it to bind, which finds each child
 * by id in declaration order and throws a NullPointerException naming the first one missing. Every
 * child is required, so a binding built by bind has no null fields.
 */
package com.quavaren.wallaby.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.android.volley.toolbox.NetworkImageView;
import com.radio.station.WAVA.FM.R;

public final class FacebookPostListItemBinding {

    /**
     * Stores the views exactly as given; bind is the path that ensures they come from one row and
     * are non-null.
     */
    public FacebookPostListItemBinding(@NonNull LinearLayout rootView,
                                       @NonNull TextView facebookPostItemDate,
                                       @NonNull NetworkImageView facebookPostItemImage,
                                       @NonNull TextView facebookPostItemLikes,
                                       @NonNull TextView facebookPostItemMessage,
                                       @NonNull TextView facebookPostItemShares,
                                       @NonNull TextView facebookPostItemTitle,
                                       @NonNull NetworkImageView facebookPostItemUserImage) {
        this.rootView = rootView;
        this.facebookPostItemDate = facebookPostItemDate;
        this.facebookPostItemImage = facebookPostItemImage;
        this.facebookPostItemLikes = facebookPostItemLikes;
        this.facebookPostItemMessage = facebookPostItemMessage;
        this.facebookPostItemShares = facebookPostItemShares;
        this.facebookPostItemTitle = facebookPostItemTitle;
        this.facebookPostItemUserImage = facebookPostItemUserImage;
    }

    /**
     * The View backing this binding.
     */
    @NonNull
    public final LinearLayout rootView;

    /**
     * Date of the post.
     */
    @NonNull
    public final TextView facebookPostItemDate;

    /**
     * Picture of the post.
     */
    @NonNull
    public final NetworkImageView facebookPostItemImage;

    /**
     * How many people like the post.
     */
    @NonNull
    public final TextView facebookPostItemLikes;

    /**
     * Message of the post.
     */
    @NonNull
    public final TextView facebookPostItemMessage;

    /**
     * How often the post was shared.
     */
    @NonNull
    public final TextView facebookPostItemShares;

    /**
     * Story of the post, or the name of its author.
     */
    @NonNull
    public final TextView facebookPostItemTitle;

    /**
     * Picture of the post's author.
     */
    @NonNull
    public final NetworkImageView facebookPostItemUserImage;

    /**
     * Returns the same LinearLayout that bind received and cast.
     */
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Passes attachToRoot false so the inflater returns the row itself; parent only supplies
     * layout parameters unless attachToParent asks for the row to be added afterwards.
     */
    @NonNull
    public static FacebookPostListItemBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.facebook_post_list_item, parent, false);
        // With attachToParent true, parent must not be null, or addView throws
        // NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Example: with both images present but facebookPostItemLikes missing, the likes check breaks
     * out, the message names facebookPostItemLikes, and the message, shares, title and user image
     * are never searched.
     */
    @NonNull
    public static FacebookPostListItemBinding bind(@NonNull View rootView) {
        // id holds the view looked up last, so a missing view can be named in the exception
        int id;
        // Every break skips the return and lands on the throw with id naming the failed view.
        missingId:
        {
            id = R.id.facebookPostItemDate;
            TextView facebookPostItemDate = ViewBindings.findChildViewById(rootView, id);
            if (facebookPostItemDate == null) {
                break missingId;
            }

            id = R.id.facebookPostItemImage;
            NetworkImageView facebookPostItemImage = ViewBindings.findChildViewById(rootView, id);
            if (facebookPostItemImage == null) {
                break missingId;
            }

            id = R.id.facebookPostItemLikes;
            TextView facebookPostItemLikes = ViewBindings.findChildViewById(rootView, id);
            if (facebookPostItemLikes == null) {
                break missingId;
            }

            id = R.id.facebookPostItemMessage;
            TextView facebookPostItemMessage = ViewBindings.findChildViewById(rootView, id);
            if (facebookPostItemMessage == null) {
                break missingId;
            }

            id = R.id.facebookPostItemShares;
            TextView facebookPostItemShares = ViewBindings.findChildViewById(rootView, id);
            if (facebookPostItemShares == null) {
                break missingId;
            }

            id = R.id.facebookPostItemTitle;
            TextView facebookPostItemTitle = ViewBindings.findChildViewById(rootView, id);
            if (facebookPostItemTitle == null) {
                break missingId;
            }

            id = R.id.facebookPostItemUserImage;
            NetworkImageView facebookPostItemUserImage = ViewBindings.findChildViewById(rootView, id);
            if (facebookPostItemUserImage == null) {
                break missingId;
            }

            // The cast to LinearLayout runs only after all seven children are found; a root of
            // another type then fails with ClassCastException.
            return new FacebookPostListItemBinding((LinearLayout) rootView, facebookPostItemDate,
                    facebookPostItemImage, facebookPostItemLikes, facebookPostItemMessage,
                    facebookPostItemShares, facebookPostItemTitle, facebookPostItemUserImage);
        }
        // id is always set here, because each check assigns it before it can break.
        String missingResourceName = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingResourceName));
    }

}
