/*
 * Shows a Facebook posts feature as a list. onActivityCreated installs a PostAdapter and starts
 * FacebookPostLoader, and onLoadFinished fills the adapter and works out again which pages accept
 * posts. Outside a scroller the list sits in a pull-to-refresh layout that restarts the loader,
 * with a title bar and a post button styled from the feature's colors. In a scroller the ready
 * listener is told before and after each load. Taps reach onListItemClick, which opens the post
 * externally or hands a FacebookPostFragment to the feature support, and the adapter draws each
 * row from the post's story, message, picture and counts.
 */
package com.quavaren.wallaby;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.quavaren.loader.FacebookPostLoader;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.FacebookPost;
import com.quavaren.wallaby.databinding.FacebookPostListItemBinding;
import com.quavaren.wallaby.databinding.FragmentFacebookPostListBinding;
import com.quavaren.wallaby.feature.DateAdapterInterface;
import com.quavaren.wallaby.feature.FacebookPosts;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.ListFeatureInterface;
import com.talvetix.app.ListWithProgressFragment;
import com.talvetix.util.RichTextUtils;
import com.talvetix.view.AlertDialogFragment;
import com.radio.station.WAVA.FM.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Lists the posts of the feature's Facebook pages (FacebookPostLoader), newest first; a tap shows the post and its
 * comments in FacebookPostFragment, or on Facebook when the feature shows content outside the app. In a scrolling
 * container it has no view and hands its adapter to the container.
 */
public class FacebookPostListFragment extends ListWithProgressFragment implements
        LoaderManager.LoaderCallbacks<List<FacebookPost>>, SwipeRefreshLayout.OnRefreshListener, View.OnClickListener,
        ListFeatureInterface {

    private static final String TAG = "FacebookPostListFragment";

    public FacebookPosts _feature;
    public boolean _isInScroller;
    /**
     * The host activity; onAttach fails at once if it lacks this interface or VolleyProvider.
     */
    public FeatureSupportInterface _featureSupport;
    /**
     * Supplies the image loader for the user and post images in every row.
     */
    public VolleyProvider _volleyProvider;
    /**
     * Created in onActivityCreated and used in both modes: shown by the list, or handed to the
     * scroller's listener.
     */
    public PostAdapter _adapter;
    public SwipeRefreshLayout _swipeRefreshLayout;
    /**
     * Set by a scrolling container; it is told when a load is about to change the adapter and
     * again when the adapter is filled.
     */
    public OnListFeatureReadyListener _readyListener;
    /**
     * Null before onCreateView, in a scroller and after onDestroyView; updatePostButton checks it
     * before touching the button.
     */
    public FragmentFacebookPostListBinding binding;
    /** The feature's pages on which the user may post */
    public final ArrayList<String> _postableHandles = new ArrayList<>();

    public FacebookPostListFragment() {
        super(R.layout.fragment_facebook_post_list);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A host missing either interface fails here with a clear message, instead of failing at
        // its first later use.
        try {
            _featureSupport = (FeatureSupportInterface) context;
            _volleyProvider = (VolleyProvider) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement FeatureSupportInterface and VolleyProvider");
        }
        Bundle args = getArguments();
        if (args == null) {
            throw new IllegalArgumentException("missing args");
        }
        // The arguments are read in onAttach so that _feature and _isInScroller are ready before
        // onCreateView, which needs both.
        _isInScroller = args.getBoolean("com.quavaren.wallaby.IS_IN_SCROLLER");
        _feature = args.getParcelable("com.quavaren.wallaby.FEATURE");
        if (_feature == null) {
            throw new IllegalStateException("Missing required argument com.quavaren.wallaby.FEATURE");
        }
        // Every handle starts as postable; onLoadFinished narrows the list using the loader's page
        // information.
        _postableHandles.clear();
        _postableHandles.addAll(_feature._handles);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // In a scroller there is no view, so binding and _swipeRefreshLayout stay null; later code
        // tests _isInScroller before using the refresh layout.
        if (_isInScroller) {
            return null;
        }
        View v = super.onCreateView(inflater, container, savedInstanceState);
        binding = FragmentFacebookPostListBinding.bind(v);
        // Swallow touches so they don't fall through to views underneath.
        v.setOnTouchListener((view, event) -> true);

        FeatureColors colors = _feature._colors;
        int fgColor = colors._foreground;
        int bgColor = colors._background;

        if (_feature._showTitle) {
            binding.facebookPostsTitle.setBackgroundColor(colors._titleBackground);
            binding.facebookPostsTitle.setTextColor(colors._titleText);
            binding.facebookPostsTitle.setText(_feature._name);
            binding.facebookPostsTitle.setGravity(Gravity.BOTTOM |
                    (_feature._titleAlignStart ? Gravity.START : Gravity.CENTER_HORIZONTAL));
        } else {
            binding.facebookPostsTitle.setVisibility(View.GONE);
        }

        binding.facebookPostsButton.setTextColor(_feature._logoColor);
        // Index 0 is the start drawable; it is tinted with the logo color to match the button
        // text.
        Drawable drawable = binding.facebookPostsButton.getCompoundDrawables()[0];
        if (drawable != null) {
            drawable.setColorFilter(_feature._logoColor, PorterDuff.Mode.MULTIPLY);
        }
        binding.facebookPostsButton.setOnClickListener(this);
        // Uses the handles from the arguments until the first load narrows them.
        updatePostButton();

        Resources res = getResources();
        ListView listView = v.findViewById(android.R.id.list);
        listView.setDivider(FeatureColors.createDividerDrawable(res, fgColor, FeatureColors.ImagePosition.NONE));
        listView.setDividerHeight(res.getDimensionPixelSize(R.dimen.list_divider_height));

        // The inflated view becomes the child of the refresh layout, which is returned as the
        // fragment's root; its canChildScrollUp limits the pull to the top of the list.
        _swipeRefreshLayout = new ListFragmentSwipeRefreshLayout(container.getContext());
        _swipeRefreshLayout.addView(v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        _swipeRefreshLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        _swipeRefreshLayout.setOnRefreshListener(this);
        _swipeRefreshLayout.setBackgroundColor(bgColor);
        _swipeRefreshLayout.setColorSchemeColors(colors._header, colors._buttonSelected, colors._buttonPressed, fgColor);
        return _swipeRefreshLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Created here in both modes; PostAdapter's constructor needs the context and resources,
        // so it must run after attach.
        setListAdapter(_adapter = new PostAdapter());
        if (_emptyText != null) {
            _emptyText.setText(RichTextUtils.stringWithColor(_feature._colors._foreground,
                    getString(R.string.feature_feed_empty)));
        }
        if (!_isInScroller) {
            // The list is hidden behind the progress view, and pull-to-refresh is disabled, until
            // the first load finishes.
            setListShown(false, true);
            _swipeRefreshLayout.setEnabled(false);
        }
        // initLoader reuses an existing loader and its results after a recreation, while onRefresh
        // uses restartLoader to force a new load.
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        binding = null;
    }

    /** The access token of the user, if signed in to Facebook, else none (the SDK then uses the app's). */
    public static AccessToken currentAccessToken() {
        if (!FacebookSdk.isInitialized()) {
            return null;
        }
        AccessToken token = AccessToken.getCurrentAccessToken();
        // An expired token is treated the same as no token.
        return token != null && !token.isExpired() ? token : null;
    }

    @NonNull
    @Override
    public Loader<List<FacebookPost>> onCreateLoader(int id, @Nullable Bundle args) {
        // The loader gets the pages, the current token (which may be null) and the feature's post
        // limit.
        return new FacebookPostLoader(requireActivity(), _feature._handles, currentAccessToken(), _feature._limit);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<List<FacebookPost>> loader, List<FacebookPost> data) {
        Log.d(TAG, "loaded " + (data != null ? data.size() : 0) + " posts of " + _feature._handles);
        if (_isInScroller && _readyListener != null) {
            // A scroller's container is told before the adapter's contents are replaced.
            _readyListener.onListFeatureWillReload(_feature, _adapter);
        }

        // a page whose info said it takes no posts loses its place in the post choices
        if (loader instanceof FacebookPostLoader) {
            _postableHandles.clear();
            for (String handle : _feature._handles) {
                FacebookPostLoader.FacebookHandleInfo info = ((FacebookPostLoader) loader)._handleInfoMap.get(handle);
                // A page with no entry in the info map keeps its place, so posting stays offered
                // when no information came back for it.
                if (info == null || info.canPost) {
                    _postableHandles.add(handle);
                }
            }
            updatePostButton();
        }

        // Replaces all rows; null data leaves the list empty, so the empty text is shown.
        _adapter.clear();
        if (data != null) {
            _adapter.addAll(data);
        }

        if (!_isInScroller) {
            _swipeRefreshLayout.setRefreshing(false);
            _swipeRefreshLayout.setEnabled(true);
            // The list is animated in only when the fragment is resumed.
            setListShown(true, isResumed());
        } else if (_readyListener != null) {
            _readyListener.onListFeatureReady(this, _feature, _adapter);
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<List<FacebookPost>> loader) {
    }

    @Override
    public void onRefresh() {
        LoaderManager.getInstance(this).restartLoader(0, null, this);
    }

    public void updatePostButton() {
        if (binding != null) {
            // Shown only when the feature allows posting and at least one page remains postable.
            binding.facebookPostsButton.setVisibility(
                    _feature._hasPosting && !_postableHandles.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    /* Implement View.OnClickListener: the post button */

    @Override
    public void onClick(View v) {
        // With several pages the user picks one from a dialog, with exactly one it is used
        // directly, and with none the tap does nothing.
        if (_postableHandles.size() > 1) {
            String[] choices = _postableHandles.toArray(new String[0]);
            new AlertDialog.Builder(requireContext())
                    .setTitle(R.string.string_picker_title)
                    .setItems(choices, (dialog, which) -> {
                        dialog.dismiss();
                        doPost(choices[which]);
                    })
                    .show();
        } else if (!_postableHandles.isEmpty()) {
            doPost(_postableHandles.get(0));
        }
    }

    /** Opens the page on Facebook, where the user writes the post. */
    public void doPost(String handle) {
        // The handle is URL-encoded before it is put into the page URL format.
        openExternal(getString(R.string.feature_facebook_posts_page_url_format, Uri.encode(handle)));
    }

    public void openExternal(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AlertDialogFragment.newInstance(0, R.string.feature_feed_no_activity, false)
                    .show(getChildFragmentManager(), "alert");
        }
    }

    /* Implement ListFeatureInterface */

    @Override
    public void setOnListFeatureReadyListener(OnListFeatureReadyListener listener) {
        _readyListener = listener;
    }

    @Override
    public void onListItemClick(int position) {
        FacebookPost post = _adapter.getItem(position);
        if (post == null) {
            return;
        }
        Feature.DetailDisplayType displayType = _feature._contentDisplayType;
        if (displayType == Feature.DetailDisplayType.EXTERNAL) {
            // EXTERNAL display puts the post's id into the same URL format; every other display
            // type shows the post inside the app.
            openExternal(getString(R.string.feature_facebook_posts_page_url_format, post.getId()));
            return;
        }
        Fragment fragment = new FacebookPostFragment();
        Bundle args = new Bundle(2);
        args.putParcelable("com.quavaren.wallaby.FEATURE", _feature);
        args.putParcelable("com.quavaren.wallaby.POST", post);
        fragment.setArguments(args);
        _featureSupport.showFeatureContentFragment(this, displayType, fragment);
    }

    /* adapter */

    public class PostAdapter extends ArrayAdapter<FacebookPost> implements DateAdapterInterface {

        public final LayoutInflater _inflater;
        public final String _userImageUrlFormat;
        public final String _accessTokenString;

        public PostAdapter() {
            // The resource id is 0 because getView inflates its own binding for each row.
            super(requireContext(), 0);
            _inflater = LayoutInflater.from(getContext());
            _userImageUrlFormat = getString(R.string.facebook_user_image_url_format);
            // The token is chosen once for each adapter: the user's token, else the app id and
            // client token joined by a bar, else null, which leaves rows without user images.
            AccessToken token = currentAccessToken();
            if (token != null) {
                _accessTokenString = token.getToken();
            } else if (FacebookSdk.isInitialized()) {
                _accessTokenString = FacebookSdk.getApplicationId() + "|" + FacebookSdk.getClientToken();
            } else {
                _accessTokenString = null;
            }
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            FacebookPostListItemBinding holder;
            // A recycled row keeps its binding as the view's tag; text colors are set only when a
            // row is inflated, because they are the same for every row.
            if (convertView != null && convertView.getTag() instanceof FacebookPostListItemBinding) {
                holder = (FacebookPostListItemBinding) convertView.getTag();
            } else {
                holder = FacebookPostListItemBinding.inflate(_inflater, parent, false);
                int foreground = _feature._colors._foreground;
                holder.facebookPostItemTitle.setTextColor(foreground);
                holder.facebookPostItemDate.setTextColor(foreground);
                holder.facebookPostItemMessage.setTextColor(foreground);
                holder.facebookPostItemLikes.setTextColor(foreground);
                holder.facebookPostItemShares.setTextColor(foreground);
                holder.getRoot().setTag(holder);
            }

            FacebookPost post = getItem(position);
            if (post == null) {
                return holder.getRoot();
            }

            // The user image URL needs both a token and the poster's user id; otherwise any image
            // a recycled view had is cleared.
            if (_accessTokenString != null && post.getUserId() != null) {
                holder.facebookPostItemUserImage.setImageUrl(String.format(Locale.US, _userImageUrlFormat,
                        post.getUserId(), _accessTokenString), _volleyProvider.getImageLoader());
            } else {
                holder.facebookPostItemUserImage.setImageUrl(null, _volleyProvider.getImageLoader());
            }

            String story = post.getJsonObject().optString("story");
            SpannableString title;
            if (!TextUtils.isEmpty(story)) {
                title = new SpannableString(story);
                for (FacebookPost.StoryTag tag : post.getStoryTags()) {
                    // Each tag's end is clamped to the story's length: offset 5 and length 10 in a
                    // 12-character story bolds characters 5 to 12. Tags with a negative or
                    // out-of-range start are skipped.
                    int end = Math.min(story.length(), tag.getOffset() + tag.getLength());
                    if (tag.getOffset() >= 0 && tag.getOffset() < end) {
                        title.setSpan(new StyleSpan(Typeface.BOLD), tag.getOffset(), end,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            } else {
                // Without a story, the title is the bold user name, or an empty title when there
                // is no name.
                String name = post.getUserName() != null ? post.getUserName() : "";
                title = new SpannableString(name);
                title.setSpan(new StyleSpan(Typeface.BOLD), 0, name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            holder.facebookPostItemTitle.setText(title);
            holder.facebookPostItemDate.setText(formatDate(post.getDate()));

            String message = post.getMessage();
            if (TextUtils.isEmpty(message)) {
                holder.facebookPostItemMessage.setVisibility(View.GONE);
            } else {
                holder.facebookPostItemMessage.setVisibility(View.VISIBLE);
                holder.facebookPostItemMessage.setText(message);
            }

            // The full picture is preferred, and the plain picture is used only when there is no
            // full one.
            String picture = post.getFullPicture() != null ? post.getFullPicture() : post.getPicture();
            if (TextUtils.isEmpty(picture)) {
                // Clearing the URL before hiding stops a recycled row from still loading the
                // previous post's image.
                holder.facebookPostItemImage.setImageUrl(null, _volleyProvider.getImageLoader());
                holder.facebookPostItemImage.setVisibility(View.GONE);
            } else {
                holder.facebookPostItemImage.setVisibility(View.VISIBLE);
                holder.facebookPostItemImage.setImageUrl(picture, _volleyProvider.getImageLoader());
            }

            int likes = post.getNumLikes();
            if (likes > 0) {
                holder.facebookPostItemLikes.setVisibility(View.VISIBLE);
                // The plural form is chosen by the count, so one like and several likes use
                // different wording.
                holder.facebookPostItemLikes.setText(getResources().getQuantityString(
                        R.plurals.facebook_people_likes, likes, likes));
            } else {
                holder.facebookPostItemLikes.setVisibility(View.GONE);
            }
            int shares = post.getNumShares();
            if (shares > 0) {
                holder.facebookPostItemShares.setVisibility(View.VISIBLE);
                holder.facebookPostItemShares.setText(getResources().getQuantityString(
                        R.plurals.facebook_people_shares, shares, shares));
            } else {
                holder.facebookPostItemShares.setVisibility(View.GONE);
            }
            return holder.getRoot();
        }

        /** Seconds, minutes or hours ago within a day, else the day (with the year if not this one). */
        public String formatDate(Date date) {
            // Elapsed milliseconds: 45 seconds gives the just-now text, 5,400,000 (90 minutes)
            // gives "1h", and a future date, being negative, also gives just now.
            long time = System.currentTimeMillis() - date.getTime();
            if (time < 60000) {
                return getString(R.string.facebook_just_now);
            } else if (time < 3600000) {
                return String.format(Locale.getDefault(), "%dm", time / 60000);
            } else if (time < 86400000) {
                return String.format(Locale.getDefault(), "%dh", time / 3600000);
            }
            // Past a day the date shows the day and month, and the two-digit year is added only
            // when it differs from the current one.
            SimpleDateFormat yearFormat = new SimpleDateFormat("yy", Locale.getDefault());
            String day = new SimpleDateFormat("d MMM", Locale.getDefault()).format(date);
            String year = yearFormat.format(date);
            return year.equals(yearFormat.format(new Date())) ? day : day + " " + year;
        }

        @Override
        public Date getDateForItem(int position) {
            FacebookPost post = getItem(position);
            // A missing post reports the current time.
            return post != null ? post.getDate() : new Date();
        }
    }

    /**
     * A SwipeRefreshLayout that only refreshes when the list is scrolled to its top.
     */
    public class ListFragmentSwipeRefreshLayout extends SwipeRefreshLayout {

        public ListFragmentSwipeRefreshLayout(Context context) {
            super(context, null);
        }

        @Override
        public boolean canChildScrollUp() {
            ListView listView = getListView();
            // Refresh is allowed only when the list cannot scroll further up; a hidden list counts
            // as being at its top.
            return listView.getVisibility() == View.VISIBLE && listView.canScrollVertically(-1);
        }
    }
}
