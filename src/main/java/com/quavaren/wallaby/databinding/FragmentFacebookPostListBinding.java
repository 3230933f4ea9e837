/*
 * Binds R.layout.fragment_facebook_post_list: inflate creates the LinearLayout root, and bind
 * finds two required TextViews, the button first, then the title. If either is missing, bind
 * throws a NullPointerException naming the first absent id.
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

import com.radio.station.WAVA.FM.R;

public final class FragmentFacebookPostListBinding {

    /**
     * Stores the three views as given; facebookPostsButton is typed TextView, so only TextView
     * methods apply to it without a cast.
     */
    public FragmentFacebookPostListBinding(@NonNull LinearLayout rootView,
                                           @NonNull TextView facebookPostsButton,
                                           @NonNull TextView facebookPostsTitle) {
        this.rootView = rootView;
        this.facebookPostsButton = facebookPostsButton;
        this.facebookPostsTitle = facebookPostsTitle;
    }

    /**
     * The View backing this binding.
     */
    @NonNull
    public final LinearLayout rootView;

    /**
     * Button to post on the page.
     */
    @NonNull
    public final TextView facebookPostsButton;

    /**
     * Title of the Facebook posts list.
     */
    @NonNull
    public final TextView facebookPostsTitle;

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates with attachToRoot false so the new root comes back, then adds it to parent only on
     * request; a null parent with attachToParent true throws NullPointerException.
     */
    @NonNull
    public static FragmentFacebookPostListBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_facebook_post_list, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * With the button present but the title missing, id is left at facebookPostsTitle and the
     * message names it; with both missing, only the button is named.
     */
    @NonNull
    public static FragmentFacebookPostListBinding bind(@NonNull View rootView) {
        // id holds the view looked up last, so a missing view can be named in the exception
        int id;
        missingId:
        {
            id = R.id.facebookPostsButton;
            TextView facebookPostsButton = ViewBindings.findChildViewById(rootView, id);
            if (facebookPostsButton == null) {
                break missingId;
            }

            id = R.id.facebookPostsTitle;
            TextView facebookPostsTitle = ViewBindings.findChildViewById(rootView, id);
            if (facebookPostsTitle == null) {
                break missingId;
            }

            // The cast to LinearLayout runs after both lookups succeed; another root type throws
            // ClassCastException.
            return new FragmentFacebookPostListBinding((LinearLayout) rootView, facebookPostsButton,
                    facebookPostsTitle);
        }
        String missingResourceName = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingResourceName));
    }

}
