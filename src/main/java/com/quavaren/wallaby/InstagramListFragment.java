/*
 * Shows a feed of Instagram posts as a list, or, when embedded in a scroller, only loads them and
 * hands its adapter to a ready listener instead of building a view. update builds one shared
 * Instagram.InstagramRequest that fans out one JSON request per tag and per user, all tagged with
 * that object so they can be cancelled together. Results come back through onResponse or
 * onErrorResponse, which refill InstagramAdapter and end the progress or refresh state. onStop
 * cancels whatever is still open and marks the fragment to reload on the next onStart. A custom
 * SwipeRefreshLayout wraps the list so pull-to-refresh calls update without the full progress
 * view.
 */
package com.quavaren.wallaby;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.view.CircleNetworkImageView;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.InstagramItem;
import com.quavaren.wallaby.feature.DateAdapterInterface;
import com.quavaren.wallaby.feature.Instagram;
import com.quavaren.wallaby.feature.ListFeatureInterface;
import com.talvetix.app.ListWithProgressFragment;
import com.talvetix.util.RichTextUtils;
import com.radio.station.WAVA.FM.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class InstagramListFragment extends ListWithProgressFragment implements SwipeRefreshLayout.OnRefreshListener,
        ListFeatureInterface, Response.Listener<List<InstagramItem>>, Response.ErrorListener {

    /**
     * Shared formatters for posts older than a day: day plus short month, and a two-digit year
     * that is appended only when it differs from the current one.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("d MMM", Locale.getDefault());
    public static final SimpleDateFormat YEAR_FORMAT = new SimpleDateFormat("yy", Locale.getDefault());

    /**
     * Taken from the host context in onAttach, so the hosting activity must implement
     * VolleyProvider; it supplies the request queue and image loader.
     */
    public VolleyProvider _volleyProvider;
    /**
     * When true no view is created, so _swipeRefreshLayout stays null and every view step below is
     * guarded by this flag.
     */
    public boolean _isInScroller;
    public Instagram _feature;
    public InstagramAdapter _adapter;
    public OnListFeatureReadyListener _readyListener;
    /**
     * Reused across updates until onStop drops it; its listeners and queue are rebound on each
     * update.
     */
    public Instagram.InstagramRequest _request;
    public SwipeRefreshLayout _swipeRefreshLayout;
    /**
     * Set in onStop when requests were still open, so onStart can restart the load that was cut
     * off.
     */
    private boolean _reloadOnStart;

    public InstagramListFragment() {
        super(R.layout.fragment_instagram_list);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails with a ClassCastException if the host does not implement VolleyProvider.
        _volleyProvider = (VolleyProvider) context;
        Bundle args = getArguments();
        _isInScroller = args.getBoolean("com.quavaren.wallaby.IS_IN_SCROLLER");
        _feature = args.getParcelable("com.quavaren.wallaby.FEATURE");
        if (_feature == null) {
            throw new IllegalStateException("Missing required argument com.quavaren.wallaby.FEATURE");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (_isInScroller) {
            // Embedded mode has no view of its own; data is delivered through the ready listener
            // instead.
            return null;
        }
        // The superclass view is wrapped below so the refresh layout, not the list view, becomes
        // the fragment's root.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Consume touch events
        view.setOnTouchListener((v, event) -> true);
        int foreground = _feature._colors._foreground;
        TextView title = view.findViewById(R.id.instagramTitle);
        if (_feature._showTitle) {
            title.setBackgroundColor(_feature._colors._titleBackground);
            title.setTextColor(_feature._colors._titleText);
            title.setText(_feature._name);
            title.setGravity(Gravity.BOTTOM |
                    (_feature._titleAlignStart ? Gravity.START : Gravity.CENTER_HORIZONTAL));
        } else {
            title.setVisibility(View.GONE);
        }
        ListView listView = view.findViewById(android.R.id.list);
        listView.setDividerHeight(0);
        // Built from the container's context because this view is returned in place of the
        // superclass view.
        _swipeRefreshLayout = new ListFragmentSwipeRefreshLayout(container.getContext());
        _swipeRefreshLayout.addView(view, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        _swipeRefreshLayout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        _swipeRefreshLayout.setOnRefreshListener(this);
        _swipeRefreshLayout.setBackgroundColor(_feature._colors._background);
        _swipeRefreshLayout.setColorSchemeColors(_feature._colors._header,
                _feature._colors._buttonSelected, _feature._colors._buttonPressed, foreground);
        return _swipeRefreshLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter is created here and not in onAttach because its constructor reads display
        // metrics from the activity.
        setListAdapter(_adapter = new InstagramAdapter());
        String emptyText = getString(R.string.feature_feed_empty);
        SpannableString coloredText = RichTextUtils.stringWithColor(_feature._colors._foreground, emptyText);
        if (_emptyText != null) {
            _emptyText.setText(coloredText);
        }
        // The first load shows the full progress view; refreshes triggered by a swipe pass false
        // instead.
        update(true);
    }

    @Override
    public void onResponse(List<InstagramItem> response) {
        // Every response replaces the whole list; a null response, as sent by onErrorResponse,
        // leaves it empty so the empty text appears.
        _adapter.clear();
        if (response != null) {
            _adapter.addAll(response);
        }
        if (!_isInScroller) {
            _swipeRefreshLayout.setRefreshing(false);
            // Re-enables swiping, which update disabled while the full progress view was shown.
            _swipeRefreshLayout.setEnabled(true);
            if (isResumed()) {
                // Animates the list in only when the fragment is already resumed; before that it
                // appears without animation.
                setListShown(true, true);
            } else {
                setListShown(true, false);
            }
        } else if (_readyListener != null) {
            _readyListener.onListFeatureReady(this, _feature, _adapter);
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Log.e("InstagramListFragment", "Error loading Instagram items: " + error.getMessage(), error);
        // An error is handled as an empty result, so the progress state still ends and the list is
        // shown.
        onResponse(null);
    }

    @Override
    public void onListItemClick(int position) {
        Uri uri = Uri.parse(_adapter.getItem(position)._link);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No app can open the post's link, so the user gets a message instead of a crash.
            Toast.makeText(getActivity(), R.string.feature_feed_no_activity, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onRefresh() {
        // The swipe indicator already shows progress, so the list is not hidden.
        update(false);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (_reloadOnStart) {
            _reloadOnStart = false;
            update(true);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (_request != null) {
            // Any request still counted as open means the load never finished, so it is restarted
            // on the next start.
            _reloadOnStart = _request._openRequests > 0;
            if (_request._requestQueue != null) {
                _request._requestQueue.cancelAll(_request);
            }
            _request._openRequests = 0;
            _request._error = null;
            // Dropping the request makes the next update build a fresh one from the feature
            // settings.
            _request = null;
        }
    }

    @Override
    public void setOnListFeatureReadyListener(OnListFeatureReadyListener listener) {
        _readyListener = listener;
    }

    public void update(boolean showProgress) {
        // Progress is shown only for a list with a view; the swipe is disabled so a pull cannot
        // start a second load during it.
        if (!_isInScroller && showProgress) {
            if (isResumed()) {
                setListShown(false, true);
            } else {
                setListShown(false, false);
            }
            _swipeRefreshLayout.setEnabled(false);
        }
        if (_request == null) {
            _request = new Instagram.InstagramRequest(_feature._limit, _feature._token, _feature._clientId,
                    _feature._tags, _feature._users);
        }
        Instagram.InstagramRequest request = _request;
        RequestQueue requestQueue = _volleyProvider.getRequestQueue();
        // Cancel anything still pending from a previous update
        if (request._requestQueue != null) {
            request._requestQueue.cancelAll(request);
            request._openRequests = 0;
            request._error = null;
        }
        // The queue is stored on the request so that onStop and the next update can cancel through
        // it.
        request._requestQueue = requestQueue;
        request._listener = this;
        request._errorListener = this;
        request._userMediaUrlFormat = getString(R.string.instagram_user_media_url_format);
        List<String> users = request._users;
        List<String> tags = request._tags;
        if (request._result == null) {
            // Capacity guesses 30 items per source, e.g. two users and one tag reserve 90 slots.
            request._result = new ArrayList<>(users.size() * 30 + tags.size() * 30);
        } else {
            request._result.clear();
        }
        String clientId = request._clientId;
        String token = request._token;
        for (String tag : tags) {
            Uri.Builder builder = Uri.parse(getString(R.string.instagram_tag_media_url_format, tag)).buildUpon();
            // Authenticates with the access token when one is set, otherwise with the client id.
            if (TextUtils.isEmpty(token)) {
                builder.appendQueryParameter("client_id", clientId);
            } else {
                builder.appendQueryParameter("access_token", token);
            }
            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, builder.build().toString(),
                    null, request, request);
            jsonRequest.setTag(request);
            // Counted before the call is queued; onStop reads this count to decide whether to
            // reload.
            request._openRequests++;
            requestQueue.add(jsonRequest);
        }
        for (String user : users) {
            // For users the fragment only queues a search by name; the format string stored on the
            // request above is left for the request object to use.
            Uri.Builder builder = Uri.parse(getString(R.string.instagram_user_search_url)).buildUpon().appendQueryParameter("q", user);
            if (TextUtils.isEmpty(token)) {
                builder.appendQueryParameter("client_id", clientId);
            } else {
                builder.appendQueryParameter("access_token", token);
            }
            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, builder.build().toString(),
                    null, request, request);
            jsonRequest.setTag(request);
            request._openRequests++;
            requestQueue.add(jsonRequest);
        }
    }

    /**
     * Caches the row's child views on the row so a recycled row skips the findViewById lookups.
     */
    public static class Holder {
        public NetworkImageView image;
        public CircleNetworkImageView userImage;
        public TextView userName;
        public TextView date;
        public TextView caption;

    }

    /**
     * Captured once when the class loads; a later change of the device locale is not seen by the
     * relative-time strings.
     */
    public static final Locale DEFAULT_LOCALE = Locale.getDefault();

    public class InstagramAdapter extends ArrayAdapter<InstagramItem> implements DateAdapterInterface {
        public final LayoutInflater _inflater;
        public final int _imageHeight;

        public InstagramAdapter() {
            // Resource id 0 is passed because getView inflates its own layout and never uses the
            // ArrayAdapter default.
            super(getActivity(), 0);
            _inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Image height is set to the display width in pixels, so each post image is as tall as
            // the screen is wide.
            _imageHeight = metrics.widthPixels;
        }

        @Override
        public Date getDateForItem(int position) {
            return getItem(position)._date;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = _inflater.inflate(R.layout.instagram_list_item, parent, false);
            }
            InstagramListFragment fragment = InstagramListFragment.this;
            Instagram feature = fragment._feature;
            // A recycled row already carries its Holder, so the colour and size setup below runs
            // only once for each inflated row.
            Holder holder = convertView.getTag() instanceof Holder ? (Holder) convertView.getTag() : null;
            if (holder == null) {
                holder = new Holder();
                holder.image = convertView.findViewById(R.id.instagramImage);
                holder.userImage = convertView.findViewById(R.id.instagramUserImage);
                holder.userName = convertView.findViewById(R.id.instagramUserName);
                holder.date = convertView.findViewById(R.id.instagramDate);
                holder.caption = convertView.findViewById(R.id.instagramCaption);
                int foreground = feature._colors._foreground;
                // Multiplies the overlay drawable with the feature background colour so the
                // overlay takes on the theme tint.
                convertView.findViewById(R.id.instagramOverlay).getBackground().setColorFilter(feature._colors._background, PorterDuff.Mode.MULTIPLY);
                ViewGroup.LayoutParams layoutParams = holder.image.getLayoutParams();
                layoutParams.height = _imageHeight;
                holder.image.setLayoutParams(layoutParams);
                holder.userImage.setBorderColor(foreground);
                holder.userName.setTextColor(foreground);
                holder.date.setTextColor(foreground);
                holder.caption.setTextColor(foreground);
                convertView.setTag(holder);
            }
            InstagramItem item = getItem(position);
            holder.image.setImageUrl(item._imageLink, fragment._volleyProvider.getImageLoader());
            holder.userImage.setImageUrl(item._userImageLink, fragment._volleyProvider.getImageLoader());
            holder.userName.setText(item._userName);
            Date date = item._date;
            // Age of the post in milliseconds; e.g. 150000 falls in the minutes branch and shows
            // "2m", and 7200000 shows "2h".
            long time = System.currentTimeMillis() - date.getTime();
            String dateString;
            if (time < 60000) { // less than one minute
                dateString = String.format(DEFAULT_LOCALE, "%ds", time / 1000);
            } else if (time < 3600000) { // less than one hour
                dateString = String.format(DEFAULT_LOCALE, "%dm", time / 60000);
            } else if (time < 86400000) { // less than one day
                dateString = String.format(DEFAULT_LOCALE, "%dh", time / 3600000);
            } else {
                // Posts a day or older show a calendar date instead of a relative age.
                String year = YEAR_FORMAT.format(date);
                dateString = DATE_FORMAT.format(date);
                if (!year.equals(YEAR_FORMAT.format(new Date()))) {
                    dateString += " " + year;
                }
            }
            holder.date.setText(dateString);
            holder.caption.setText(item._caption);
            return convertView;
        }
    }

    public class ListFragmentSwipeRefreshLayout extends SwipeRefreshLayout {

        public ListFragmentSwipeRefreshLayout(Context context) {
            super(context, null);
        }

        @Override
        public boolean canChildScrollUp() {
            ListView list = getListView();
            // Lets the refresh gesture start only when the list is visible and scrolled to its
            // top; while the list is hidden for progress, this returns false.
            return list.getVisibility() == View.VISIBLE && list.canScrollVertically(-1);
        }
    }
}
