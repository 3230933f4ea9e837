/*
 * Shows the latest tweets for a feature's configured handles and hashtags in a list, and routes
 * every tap in that list to a web page. It works in two modes. Standalone, it wraps its list in a
 * swipe-to-refresh layout. Inside a scroller, it creates no view of its own and passes its adapter
 * to a ready listener instead. The call order is fixed: onAttach reads the arguments and builds
 * the post choices, onActivityCreated attaches the adapter and starts the loader, and
 * onLoadFinished fills the adapter. TweetAdapter renders each row with clickable spans and tagged
 * views, and all clicks end in showWebsite, which opens either an external app or an in-app
 * WebLinkFragment.
 */
package com.quavaren.wallaby;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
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

import com.quavaren.loader.TweetLoader;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.api.ApiType;
import com.quavaren.wallaby.api.Twitter;
import com.quavaren.wallaby.databinding.FragmentTwitterPostListBinding;
import com.quavaren.wallaby.databinding.TwitterStatusListItemBinding;
import com.quavaren.wallaby.feature.DateAdapterInterface;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.ListFeatureInterface;
import com.quavaren.wallaby.feature.TwitterPosts;
import com.talvetix.app.ListWithProgressFragment;
import com.talvetix.util.RichTextUtils;
import com.talvetix.view.AlertDialogFragment;
import com.radio.station.WAVA.FM.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import twitter4j.HashtagEntity;
import twitter4j.MediaEntity;
import twitter4j.Status;
import twitter4j.URLEntity;
import twitter4j.UserMentionEntity;

/**
 * The fragment itself is the loader callback, the refresh listener, the click listener for row
 * views, and the click listener for text spans, so every interaction comes back into this one
 * object.
 */
public class TwitterPostListFragment extends ListWithProgressFragment implements LoaderManager.LoaderCallbacks<List<twitter4j.Status>>,
        SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, RichTextUtils.CustomUrlSpan.OnCustomUrlSpanClickListener, ListFeatureInterface {

    private static final String TAG = "TwitterPostListFragment";
    
    public TweetAdapter _adapter;
    public FeatureSupportInterface _featureSupport;
    public VolleyProvider _volleyProvider;
    public SwipeRefreshLayout _swipeRefreshLayout;
    public Twitter _twitter;
    public TwitterPosts _feature;
    public boolean _isInScroller;
    /**
     * Profile base link used by the bird button in each row; it is built in onAttach.
     */
    public String _twitterLink;
    public OnListFeatureReadyListener _readyListener;
    /**
     * Display forms of the feature's handles, one per entry in _feature._handles and in the same
     * order.
     */
    public String[] _handleChoices;
    public FragmentTwitterPostListBinding binding;
    
    /**
     * Local overrides for retweet and favorite state, read by getView and emptied on every load.
     * For a favorite, a key that is present beats the status's own flag, so a stored false forces
     * the button off.
     */
    public final HashSet<Long> _retweets = new HashSet<>();
    public final HashMap<Long, Boolean> _favorites = new HashMap<>();

    
    public TwitterPostListFragment() {
        super(R.layout.fragment_twitter_post_list);
    }


    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            // Both interfaces must come from the host context; a host that lacks either one fails
            // here at attach time with a message naming the host.
            _featureSupport = (FeatureSupportInterface) context;
            _volleyProvider = (VolleyProvider) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement FeatureSupportInterface and VolleyProvider");
        }
        // The Twitter API may be absent; later code treats a null _twitter as "do not load" and
        // "stop refreshing at once".
        _twitter = (Twitter) _featureSupport.getApiOfType(ApiType.TWITTER);
        final Bundle args = getArguments();
        if (args == null) {
            // Arguments are required because the feature and the scroller flag both come only from
            // this bundle.
            throw new IllegalArgumentException("missing args");
        }
        _isInScroller = args.getBoolean("com.quavaren.wallaby.IS_IN_SCROLLER");
        _feature = args.getParcelable("com.quavaren.wallaby.FEATURE");
        // Formatting the mention link with an empty name gives a base profile link, which onClick
        // opens for the bird button.
        _twitterLink = getString(R.string.twitter_mention_url_format, "");
        final ArrayList<String> list = _feature._handles;
        final int size = list.size();
        _handleChoices = new String[size];
        // Each handle keeps its form if it starts with "#" and gets "@" in front otherwise; for
        // example "news" becomes "@news" and "#news" stays "#news". doPost relies on the leading
        // "#" to choose the hashtag intent.
        for (int i = 0; i < _handleChoices.length; i++) {
            final String handle = list.get(i);
            if (handle.startsWith("#")) {
                _handleChoices[i] = handle;
            } else {
                _handleChoices[i] = "@" + handle;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        if (_isInScroller) {
            // In scroller mode there is no view and no _swipeRefreshLayout, so every later use of
            // that field is guarded by !_isInScroller.
            return null;
        } else {
            View v = super.onCreateView(inflater, container, savedInstanceState);
            binding = FragmentTwitterPostListBinding.bind(v);
            // Swallow touches so they don't fall through to views underneath.
            v.setOnTouchListener((view, event) -> true);

            final TwitterPosts feature = _feature;

            final FeatureColors colors = feature._colors;
            final int fgColor = colors._foreground;
            final int bgColor = colors._background;

            if (feature._showTitle) {
                binding.twitterPostsTitle.setBackgroundColor(colors._titleBackground);
                binding.twitterPostsTitle.setTextColor(colors._titleText);
                binding.twitterPostsTitle.setText(feature._name);
                // The title always sits at the bottom and is either start-aligned or centred,
                // depending on the feature.
                int gravity = Gravity.BOTTOM;
                if (feature._titleAlignStart) {
                    gravity |= Gravity.START;
                } else {
                    gravity |= Gravity.CENTER_HORIZONTAL;
                }
                binding.twitterPostsTitle.setGravity(gravity);
            } else {
                binding.twitterPostsTitle.setVisibility(View.GONE);
            }

            if (feature._hasPosting) {
                binding.twitterPostsButton.setTextColor(fgColor);
                // Index 0 is the start compound drawable; it is multiplied by the bird colour only
                // if the layout supplies one.
                final Drawable drawable = binding.twitterPostsButton.getCompoundDrawables()[0];
                if (drawable != null) {
                    drawable.setColorFilter(feature._birdColor, PorterDuff.Mode.MULTIPLY);
                }
            } else {
                binding.twitterPostsButton.setVisibility(View.GONE);
            }

            binding.twitterPostsButton.setOnClickListener(v1 -> {
                // With more than one handle, a picker dialog lets the user choose the handle to
                // post to; with one handle, posting starts directly with the first choice.
                if (_handleChoices.length > 1) {
                    final AlertDialog.Builder alert = new AlertDialog.Builder(requireContext());
                    alert.setTitle(R.string.string_picker_title);
                    alert.setItems(_handleChoices, (dialog, which) -> {
                        dialog.dismiss();
                        doPost(_handleChoices[which]);
                    });
                    alert.show();
                } else {
                    doPost(_handleChoices[0]);
                }
            });

            final Resources res = getResources();
            final int divHeight = res.getDimensionPixelSize(R.dimen.list_divider_height);
            // The divider is drawn in the foreground colour, with no image position.
            Drawable divider = FeatureColors.createDividerDrawable(res, fgColor, FeatureColors.ImagePosition.NONE);
            final ListView listView = v.findViewById(android.R.id.list);
            listView.setDivider(divider);
            listView.setDividerHeight(divHeight);

            // The inflated list view becomes the only child of a swipe layout, and that layout is
            // returned as the fragment's root view.
            _swipeRefreshLayout = new ListFragmentSwipeRefreshLayout(container.getContext());
            _swipeRefreshLayout.addView(v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            _swipeRefreshLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            _swipeRefreshLayout.setOnRefreshListener(this);
            _swipeRefreshLayout.setBackgroundColor(bgColor);
            // The refresh spinner cycles through these four feature colours.
            _swipeRefreshLayout.setColorSchemeColors(colors._header, colors._buttonSelected, colors._buttonPressed, fgColor);
            
            return _swipeRefreshLayout;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter is created here, not in a field initializer, because its constructor calls
        // requireContext and getString and so needs the fragment to be attached.
        setListAdapter(_adapter = new TweetAdapter());
        if (_twitter != null) {
            if (!_isInScroller) {
                // The list stays hidden behind the progress view and swiping is disabled until the
                // first result arrives; onLoadFinished reverses both.
                setListShown(false, true);
                _swipeRefreshLayout.setEnabled(false);
            }
            // initLoader with id 0 reconnects to an existing loader when there is one, whereas
            // onRefresh uses restartLoader to force a fresh fetch.
            LoaderManager.getInstance(this).initLoader(0, null, this);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        binding = null;
    }

    @NonNull
    @Override
    public Loader<List<Status>> onCreateLoader(int id, @Nullable Bundle args) {
        // The loader receives the handles, the API credentials, the replies flag and the limit; id
        // and args are ignored because only loader 0 exists.
        return new TweetLoader(getActivity(), _feature._handles, _twitter._consumerKey, _twitter._consumerSecret, _feature._showReplies, _feature._limit);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<List<Status>> loader, List<Status> data) {
        // A listener in scroller mode is told before the adapter is emptied and refilled.
        if (_isInScroller && _readyListener != null) {
            _readyListener.onListFeatureWillReload(_feature, _adapter);
        }

        // Local overrides are dropped so that freshly loaded statuses report their own flags.
        _retweets.clear();
        _favorites.clear();

        _adapter.clear();
        if (data != null) {
            // A limit of 0 means no cap; otherwise only the first limit items are added. For
            // example, a limit of 5 with 8 statuses adds the first 5.
            final int limit = _feature._limit;
            if (limit == 0) {
                _adapter.addAll(data);
            } else {
                for (int i = 0; i < data.size() && i < limit; i++) {
                    _adapter.add(data.get(i));
                }
            }
        }

        if (!_isInScroller) {
            _swipeRefreshLayout.setRefreshing(false);
            _swipeRefreshLayout.setEnabled(true);
            // The list fades in with animation only when the fragment is resumed; otherwise it
            // appears immediately.
            if (this.isResumed()) {
                setListShown(true, true);
            } else {
                setListShown(true, false);
            }
        } else {
            if (_readyListener != null) {
                _readyListener.onListFeatureReady(this, _feature, _adapter);
            }
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<List<Status>> loader) {
    }

    @Override
    public void onRefresh() {
        // Without an API, the spinner started by the swipe is stopped and nothing is reloaded.
        if (_twitter == null) {
            _swipeRefreshLayout.setRefreshing(false);
            return;
        }
        LoaderManager.getInstance(this).restartLoader(0, null, this);
    }

    
    /* Implement View.OnClickListener */

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        // Row buttons are identified by view id, and their tag holds the Status set in getView;
        // the reply, retweet and like intents all use that status's id.
        if (id == R.id.twitterItemTwitterButton) {
            showWebsite(_twitterLink);
        } else if (id == R.id.twitterItemReplyButton) {
            Status status = (Status) v.getTag();
            showWebsite("https://twitter.com/intent/tweet?in_reply_to=" + status.getId());
        } else if (id == R.id.twitterItemRetweetButton) {
            Status status = (Status) v.getTag();
            showWebsite("https://twitter.com/intent/retweet?tweet_id=" + status.getId());
        } else if (id == R.id.twitterItemFavoriteButton) {
            Status status = (Status) v.getTag();
            showWebsite("https://twitter.com/intent/like?tweet_id=" + status.getId());
        } else if (v.getTag() instanceof String) {
            showWebsite((String) v.getTag());
        }
    }
    
    /* Implement OnCustomUrlSpanClickListener */
    
    @Override
    public void onClick(String url) {
        showWebsite(url);
    }

    /* implement ListFeatureInterface */

    @Override
    public void setOnListFeatureReadyListener(OnListFeatureReadyListener listener) {
        _readyListener = listener;
    }

    /* adapter */
    
    public class TweetAdapter extends ArrayAdapter<Status> implements DateAdapterInterface {

        public final LayoutInflater _inflater;
        /**
         * Format strings read from resources; the mention and hashtag formats take one encoded
         * value, and the tweet format takes the screen name and the id.
         */
        public final String _mentionUrlFormat;
        public final String _hashtagUrlFormat;
        public final String _tweetUrlFormat;

        public TweetAdapter() {
            // Resource id 0 is passed because getView inflates its own row layout and never uses
            // ArrayAdapter's default view.
            super(requireContext(), 0);
            _inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            _mentionUrlFormat = getString(R.string.twitter_mention_url_format);
            _hashtagUrlFormat = getString(R.string.twitter_hashtag_url_format);
            _tweetUrlFormat = getString(R.string.twitter_tweet_url_format);
        }

        @NonNull
        @Override
        @SuppressLint("SetTextI18n")
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            if (convertView == null) {
                convertView = _inflater.inflate(R.layout.twitter_status_list_item, parent, false);
            }

            final Status report = getItem(position);
            final Holder holder;
            final TwitterPosts posts = _feature;

            // Colours and listeners are set only once, when a row is first inflated and gets its
            // Holder; the per-item data below is rebound on every call.
            if (convertView.getTag() instanceof Holder) {
                holder = (Holder) convertView.getTag();
            } else {
                holder = new Holder();
                holder.binding = TwitterStatusListItemBinding.bind(convertView);
                final FeatureColors colors = posts._colors;
                final int fgColor = colors._foreground;

                holder.binding.twitterItemTwitterButton.setColorFilter(posts._birdColor, PorterDuff.Mode.MULTIPLY);
                holder.binding.twitterItemTwitterButton.setOnClickListener(TwitterPostListFragment.this);

                holder.binding.twitterItemImage.setOnClickListener(TwitterPostListFragment.this);

                holder.binding.twitterItemFullName.setTextColor(fgColor);
                holder.binding.twitterItemFullName.setOnClickListener(TwitterPostListFragment.this);

                holder.binding.twitterItemScreenName.setTextColor(fgColor);
                holder.binding.twitterItemScreenName.setOnClickListener(TwitterPostListFragment.this);

                holder.binding.twitterItemDate.setTextColor(fgColor);
                holder.binding.twitterItemDate.setOnClickListener(TwitterPostListFragment.this);

                holder.binding.twitterItemStatus.setTextColor(fgColor);
                holder.binding.twitterItemStatus.setLinkTextColor(posts._linkColor);
                holder.binding.twitterItemStatus.setMovementMethod(LinkMovementMethod.getInstance());

                holder.binding.twitterItemReplyButton.setColors(colors);
                holder.binding.twitterItemReplyButton.setOnClickListener(TwitterPostListFragment.this);

                holder.binding.twitterItemRetweetButton.setColors(colors);
                holder.binding.twitterItemRetweetButton.setOnClickListener(TwitterPostListFragment.this);

                holder.binding.twitterItemFavoriteButton.setColors(colors);
                holder.binding.twitterItemFavoriteButton.setOnClickListener(TwitterPostListFragment.this);

                convertView.setTag(holder);
            }

            // For a retweet, the original tweet's author, text, id and flags are shown instead of
            // the wrapping status.
            final Status status = report.isRetweet()? report.getRetweetedStatus() : report;
            final twitter4j.User user = status.getUser();
            final String url = String.format(Locale.US, _mentionUrlFormat, Uri.encode(user.getScreenName()));
            final String statusUrl = String.format(Locale.US, _tweetUrlFormat, Uri.encode(user.getScreenName()), status.getId());

            String imageUrl = user.getMiniProfileImageURL();
            holder.binding.twitterItemImage.setImageUrl(imageUrl, _volleyProvider.getImageLoader());
            holder.binding.twitterItemImage.setTag(url);

            final String usName = user.getName();
            holder.binding.twitterItemFullName.setText(usName);
            holder.binding.twitterItemFullName.setTag(url);

            final String scrnName = "@" + user.getScreenName();
            holder.binding.twitterItemScreenName.setText(scrnName);
            holder.binding.twitterItemScreenName.setTag(url);

            final Date created = status.getCreatedAt();
            final long now = System.currentTimeMillis();
            // Age in milliseconds picks the stamp. For example, 45000 gives "45s", 90000 gives
            // "1m", 7200000 gives "2h", and anything a day or older gives "d MMM", with a
            // two-digit year added when it differs from the current year.
            final long ts = now - created.getTime();
            String stamp;
            if (ts < 60000) {
                stamp = String.format(Locale.getDefault(), "%ds", ts/1000);
            } else if (ts < 60 * 60000) {
                stamp = String.format(Locale.getDefault(), "%dm", ts/60000);
            } else if (ts < 24 * 60 * 60000) {
                stamp = String.format(Locale.getDefault(), "%dh", ts/(60 * 60000));
            } else {
                final SimpleDateFormat yrF = new SimpleDateFormat("yy", Locale.getDefault());
                final String yr = yrF.format(created);
                final SimpleDateFormat dayF = new SimpleDateFormat("d MMM", Locale.getDefault());
                final String day = dayF.format(created);
                if (yr.equals(yrF.format(new Date()))) {
                    stamp = day;
                } else {
                    stamp = day + " " + yr;
                }
            }
            holder.binding.twitterItemDate.setText(stamp);
            holder.binding.twitterItemDate.setTag(statusUrl);

            String text = status.getText();

            // Spans are added for mentions, hashtags and media, then URL entities are both linked
            // and rewritten. Every end offset is clamped to the text length so that entity ranges
            // past the end do not overflow the buffer.
            final SpannableStringBuilder sb = new SpannableStringBuilder(text);
            int len = sb.length();
            
            UserMentionEntity[] mentions = status.getUserMentionEntities();
            for (UserMentionEntity mention : mentions) {
                final String screenName = mention.getScreenName();
                final String mUrl = String.format(Locale.US, _mentionUrlFormat, Uri.encode(screenName));

                sb.setSpan(new RichTextUtils.CustomUrlSpan(mUrl, TwitterPostListFragment.this), 
                        mention.getStart(), Math.min(len, mention.getEnd()), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            }

            final HashtagEntity[] hashtags = status.getHashtagEntities();
            for (HashtagEntity hashtag : hashtags) {
                final String hUrl = String.format(Locale.US, _hashtagUrlFormat, Uri.encode(hashtag.getText()));

                sb.setSpan(new RichTextUtils.CustomUrlSpan(hUrl, TwitterPostListFragment.this), 
                        hashtag.getStart(), Math.min(len, hashtag.getEnd()), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            }

            final MediaEntity[] mediaEntities = status.getMediaEntities();
            for (MediaEntity mediaEntity : mediaEntities) {
                final String uUrl = mediaEntity.getMediaURL();

                sb.setSpan(new RichTextUtils.CustomUrlSpan(uUrl, TwitterPostListFragment.this),
                        mediaEntity.getStart(), Math.min(len, mediaEntity.getEnd()), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            }
            // URL entities are handled from last to first because each replace changes the text
            // length. Going backwards leaves the offsets of the earlier entities, which still
            // index the original text, pointing at the right characters.
            final URLEntity[] urls = status.getURLEntities();
            for (int i = urls.length - 1; i >= 0; --i) {
                final URLEntity url1 = urls[i];
                final String uUrl = url1.getURL();
                final int end = Math.min(len, url1.getEnd());
                // The entity ran past the text, so it was clamped; these logs record the offsets,
                // the text being replaced and the original text.
                if (end < url1.getEnd()) {
                    Log.d(TAG, "url entity from " + url1.getStart() + " to " + url1.getEnd() + " / " + len);
                    Log.d(TAG, "replacing \"" + sb.subSequence(url1.getStart(), end) + "\"  with \"" + url1.getDisplayURL() + "\"");
                    Log.d(TAG, "original text: " + status.getText());
                }
                    
                sb.setSpan(new RichTextUtils.CustomUrlSpan(uUrl, TwitterPostListFragment.this),
                        url1.getStart(), end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                // The link text is swapped for its display form. len is then recomputed so the
                // next, earlier entity is clamped against the new length.
                sb.replace(url1.getStart(), end, url1.getDisplayURL());
                len = sb.length();
            }

            holder.binding.twitterItemStatus.setText(sb);
            
            final long id = status.getId();
            holder.binding.twitterItemReplyButton.setTag(status);
            // A retweet shows as selected if the status says so or if its id is in the local
            // retweet set.
            final boolean isRt = status.isRetweeted() || _retweets.contains(id);
            holder.binding.twitterItemRetweetButton.setSelected(isRt);
            holder.binding.twitterItemRetweetButton.setTag(status);

            // A stored favorite entry wins over the status flag. For example, an entry of false
            // shows the button unselected even when isFavorited() returns true.
            final boolean isFave = (!_favorites.containsKey(id) && status.isFavorited()) || Boolean.TRUE.equals(_favorites.get(id));
            holder.binding.twitterItemFavoriteButton.setSelected(isFave);
            holder.binding.twitterItemFavoriteButton.setTag(status);

            return convertView;
        }

        @Override
        public Date getDateForItem(int position) {
            final Status item = getItem(position);

            // A missing item falls back to the current time, so date-based callers always receive
            // a Date.
            return item != null? item.getCreatedAt() : new Date();
        }
    }
    
    /**
     * Cached in the row's tag so that recycled rows reuse their binding instead of binding again.
     */
    public static class Holder {
        public TwitterStatusListItemBinding binding;
    }
    
    /**
     * Create a SwipeRefreshLayout that fools the refresh detection.
     */
    public class ListFragmentSwipeRefreshLayout extends SwipeRefreshLayout {

        public ListFragmentSwipeRefreshLayout(Context context) {
            super(context, null);
        }
        
        @Override
        public boolean canChildScrollUp() {
            // Returns true only while the list is visible and can still scroll up, so a pull
            // refreshes only when the list is at its top; while the list is hidden this returns
            // false.
            final ListView listView = getListView();
            return listView.getVisibility() == View.VISIBLE && listView.canScrollVertically(-1);
        }
    }

    public void doPost(String user) {
        String url;

        // A hashtag choice uses the hashtags parameter without its "#", so "#news" gives
        // hashtags=news. Any other choice is put into the tweet text encoded, so "@news" gives
        // text=%40news.
        if (user.startsWith("#")) {
            url = "https://twitter.com/intent/tweet?hashtags=" + Uri.encode(user.substring(1));
        } else {
            url = "https://twitter.com/intent/tweet?text=" + Uri.encode(user);
        }
        showWebsite(url);
    }

    public void showWebsite(String url) {
        Feature.DetailDisplayType displayType = _feature._contentDisplayType;

        // The link opens outside the app when the feature asks for external display or when the
        // URL is on twitter.com, and every intent link built in this class is on twitter.com.
        // Every other link opens in a WebLinkFragment drawn in the feature's colours.
        if (displayType == Feature.DetailDisplayType.EXTERNAL || 
                (url != null && (url.startsWith("https://twitter.com/") || url.startsWith("http://twitter.com/")))) {
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // When no installed app can handle the view intent, an alert is shown instead of
                // letting the exception escape.
                AlertDialogFragment.newInstance(0, R.string.feature_feed_no_activity, false)
                        .show(getChildFragmentManager(), "alert");
            }
        } else {
            final FeatureColors colors = _feature._colors;
            Fragment fragment = WebLinkFragment.newInstance(colors._background, colors._foreground, url);
            _featureSupport.showFeatureContentFragment(this, displayType, fragment);
        }
    }
    
}
