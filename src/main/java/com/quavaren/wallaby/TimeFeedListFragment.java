/*
 * Shows a feed of timed items (each with a start time and a stop time) as a list. It runs either
 * as a standalone screen, with a title, an All/Favorites toggle and swipe-to-refresh, or inside a
 * scroller, where it creates no view and hands its adapter to a ready listener. update() picks the
 * data source: it queues a Volley request built by the feature, whose result returns through
 * onResponse or onErrorResponse, or it passes the sorted favorites straight to onResponse.
 * onResponse refills the adapter, inserts day header rows and can scroll once to the current item.
 * onAttach must run first, because it casts the host context to three interfaces and reads the
 * feature argument. A request still pending at onStop is cancelled and sent again at the next
 * onStart.
 */
package com.quavaren.wallaby;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.ListFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.registration.RegistrationClient;
import com.quavaren.view.ColorableImageButton;
import com.quavaren.volley.VolleyErrorWithCachedResponse;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.TimeItem;
import com.quavaren.wallaby.feature.DateAdapterInterface;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.ListFeatureInterface;
import com.quavaren.wallaby.feature.TimeFeed;
import com.talvetix.app.ListWithProgressFragment;
import com.talvetix.util.RichTextUtils;
import com.talvetix.view.AlertDialogFragment;
import com.radio.station.WAVA.FM.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

public class TimeFeedListFragment extends ListWithProgressFragment
        implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener,
        Response.Listener<List<TimeItem>>, Response.ErrorListener, ListFeatureInterface {

    private static final String TAG = "TimeFeedListFragment";

    /**
     * Bound to the main looper; onResponse uses it to post the one-time scroll to the current
     * item.
     */
    private final Handler _handler = new Handler(Looper.getMainLooper());

    private ShareProvider _shareProvider;
    private VolleyProvider _volleyProvider;
    private FeatureSupportInterface _featureSupport;
    private FavoriteManager _favoriteManager;
    private ListFeatureInterface.OnListFeatureReadyListener _readyListener;
    /**
     * When true, onCreateView returns null and the view fields (_allButton, _favoritesButton,
     * _swipeRefreshLayout) stay null, so update, onResponse and onClick test this flag before
     * touching them.
     */
    private boolean _isInScroller;

    private TimeFeed _feature;
    private TimeFeedAdapter _adapter;
    private Button _allButton;
    /**
     * Assigned only when the feature has favorites; update and onClick read it only on paths where
     * the All button is unselected or the fragment is not in a scroller.
     */
    private Button _favoritesButton;
    private SwipeRefreshLayout _swipeRefreshLayout;
    /**
     * Starts false only for schedule display type 2. The first non-null response then scrolls to
     * the current item and sets it true, so the scroll happens once per attach.
     */
    private boolean _didShowNow;

    /**
     * Stays set after its response arrives. update() reuses it to tell a pending request, which it
     * won't duplicate, from a finished one. It is nulled on error and in onStop.
     */
    private Request<?> _feedRequest;
    /**
     * Set in onStop when the cancelled request had not yet delivered a response, so that onStart
     * issues it again.
     */
    private boolean _reloadOnStart;

    public TimeFeedListFragment() {
        super(R.layout.fragment_rss_feed);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // These casts throw ClassCastException if the hosting context does not implement all three
        // interfaces.
        _shareProvider = (ShareProvider) context;
        _volleyProvider = (VolleyProvider) context;
        _featureSupport = (FeatureSupportInterface) context;

        Bundle args = getArguments();
        if (args == null) {
            // Arguments are required: both the scroller flag and the parcelable feature come from
            // them.
            throw new IllegalArgumentException("missing args");
        }

        _isInScroller = args.getBoolean("com.quavaren.wallaby.IS_IN_SCROLLER");

        _feature = args.getParcelable("com.quavaren.wallaby.FEATURE");
        if (_feature == null) {
            throw new IllegalStateException("Missing required argument com.quavaren.wallaby.FEATURE");
        }

        _favoriteManager = FavoriteManager.getInstance(context, _feature._id, true);

        // Any other display type counts as already shown, so onResponse adds the items as they are
        // and skips the selection scan.
        _didShowNow = _feature._scheduleDisplayType != 2;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // In scroller mode the fragment is only a data source, and its adapter reaches the host
        // through onListFeatureReady.
        if (_isInScroller) {
            return null;

        } else {
            View v = super.onCreateView(inflater, container, savedInstanceState);

            TextView titleView = v.findViewById(R.id.rssFeedTitle);
            View buttonContainer = v.findViewById(R.id.rssFeedButtonContainer);
            _allButton = v.findViewById(R.id.rssFeedAllButton);
            Button secondButton = v.findViewById(R.id.rssFeedButton2);
            Button thirdButton = v.findViewById(R.id.rssFeedButton3);

            FeatureColors colors = _feature._colors;
            int foreground = colors._foreground;
            int background = colors._background;

            if (_feature._showTitle) {
                titleView.setBackgroundColor(colors._titleBackground);
                titleView.setTextColor(colors._titleText);

                titleView.setText(_feature._name);
                // Title text sits at the bottom and is aligned either to the start or to the
                // center, depending on the feature.
                titleView.setGravity(Gravity.BOTTOM |
                        (_feature._titleAlignStart ? Gravity.START : Gravity.CENTER_HORIZONTAL));
            } else {
                titleView.setVisibility(View.GONE);
            }


            // All starts selected. update() treats a selected All button as "load from the
            // network", so a feature without favorites, whose buttons are hidden, always loads the
            // feed.
            _allButton.setSelected(true);
            if (_feature._hasFavorite) {
                // Both toggle buttons share these text colors and get a background tinted with the
                // foreground color through a MULTIPLY filter.
                ColorStateList textColors = FeatureColors.createColorStateList(foreground,
                        foreground, background, background);
                _allButton.setTextColor(textColors);

                Drawable d = _allButton.getBackground();
                d.setColorFilter(foreground, PorterDuff.Mode.MULTIPLY);
                // A click on the button that is already selected does nothing. Otherwise the
                // selection swaps and the list reloads from the other source, hidden while it
                // loads.
                _allButton.setOnClickListener((View view) -> {
                        if (!_allButton.isSelected()) {
                            _allButton.setSelected(true);
                            _favoritesButton.setSelected(false);
                            update(true);
                        }
                    });

                // The middle button is hidden and the third one is reused as the Favorites toggle.
                secondButton.setVisibility(View.GONE);
                _favoritesButton = thirdButton;
                _favoritesButton.setTextColor(textColors);
                d = _favoritesButton.getBackground();
                d.setColorFilter(foreground, PorterDuff.Mode.MULTIPLY);
                _favoritesButton.setText(R.string.feature_feed_favorites);
                _favoritesButton.setOnClickListener((View view) -> {
                        if (!_favoritesButton.isSelected()) {
                            _favoritesButton.setSelected(true);
                            _allButton.setSelected(false);
                            update(true);
                        }
                    });
            } else { // !_feature._hasFavorite
                buttonContainer.setVisibility(View.GONE);
            }

            // fix up the divider
            ListView list = v.findViewById(android.R.id.list);
            int imageType = _feature._imageType;
            // The divider choice follows the same test as the adapter's image layout choice: an
            // image type other than 0 with an in-list image tag gives a divider positioned for a
            // left image.
            if (imageType == 2) {
                // no list divider for this image type
                list.setDividerHeight(0);
            } else {
                FeatureColors.ImagePosition position = FeatureColors.ImagePosition.NONE;
                if (imageType != 0 && _feature._imageTag != null &&
                        _feature._imageTag.isInList) {
                    position = FeatureColors.ImagePosition.LEFT;
                }
                Resources res = getResources();
                list.setDivider(FeatureColors.createDividerDrawable(res, foreground, position));
                list.setDividerHeight(res.getDimensionPixelSize(R.dimen.list_divider_height));
            }

            // The inflated view is wrapped in a swipe layout whose canChildScrollUp looks at the
            // list itself, and the wrapper becomes the fragment's root view.
            _swipeRefreshLayout = new ListFragmentSwipeRefreshLayout(container.getContext());

            _swipeRefreshLayout.addView(v, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);

            _swipeRefreshLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            _swipeRefreshLayout.setOnRefreshListener(this);
            _swipeRefreshLayout.setBackgroundColor(background);
            // Colors of the refresh spinner, taken from the feature's palette.
            _swipeRefreshLayout.setColorSchemeColors(
                    colors._header,
                    colors._buttonSelected,
                    colors._buttonPressed,
                    colors._foreground);

            return _swipeRefreshLayout;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter is built in both modes; in scroller mode it is the object handed to the
        // ready listener once data arrives.
        _adapter = new TimeFeedAdapter();
        setListAdapter(_adapter);

        String emptyMessage = getString(R.string.feature_feed_empty);
        SpannableString message = RichTextUtils.stringWithColor(_feature._colors._foreground,
                emptyMessage);
        // The empty-state text view belongs to the base class and may be null, for example when no
        // view was created.
        if (_emptyText != null) {
            _emptyText.setText(message);
        }

        // The first load hides the list while it loads.
        update(true);
    }

    /**
     * Rebinds rows when the FavoriteManager broadcast for this feature id arrives, so favorite
     * button states follow changes made elsewhere.
     */
    private final BroadcastReceiver _favoritesChangedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
               // adapter may not be created yet
               if (_adapter != null) {
                   _adapter.notifyDataSetChanged();
               }
            }
        };

    @Override
    public void onStart() {
        super.onStart();
        // Resumes a load that onStop interrupted before its response arrived.
        if (_reloadOnStart) {
            _reloadOnStart = false;
            update(true);
        }
        // The favorites receiver is registered only while started and only for features with
        // favorites.
        if (_feature._hasFavorite) {
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(requireContext());
            lbm.registerReceiver(_favoritesChangedReceiver,
                    new IntentFilter(FavoriteManager.getIntentActionForId(_feature._id)));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (_feedRequest != null) {
            // A cancelled Volley request delivers no callback, so the flag is the only record that
            // this load still has to be done.
            _reloadOnStart = !_feedRequest.hasHadResponseDelivered();
            _feedRequest.cancel();
            _feedRequest = null;
        }
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(requireContext());
        lbm.unregisterReceiver(_favoritesChangedReceiver);
    }

    @Override
    public void setOnListFeatureReadyListener(ListFeatureInterface.OnListFeatureReadyListener listener) {
        _readyListener = listener;
    }

    /**
     * With resetList the list is hidden (animated only when resumed) and swipe is disabled until
     * onResponse restores both. onRefresh passes false because the swipe spinner already shows
     * progress.
     */
    private void update(boolean resetList) {
        if (resetList && !_isInScroller) {
            if (isResumed()) {
                setListShown(false, true);
            } else {
                setListShown(false, false);
            }
            _swipeRefreshLayout.setEnabled(false);
        }

        if (_isInScroller || _allButton.isSelected()) {
            // A request is added only when none is pending. The fragment is both the success and
            // the error listener of the request.
            if (_feedRequest == null || _feedRequest.hasHadResponseDelivered()) {
                _feedRequest = _feature.getFeedRequest(this, this);
                _volleyProvider.getRequestQueue().add(_feedRequest);
            }

        } else if (_favoritesButton.isSelected()) {
            // Favorites are copied out of the manager and sorted by TimeItem's natural order. When
            // the manager holds no time favorites, null is passed and onResponse leaves the list
            // empty.
            FavoriteManager favoriteManager = _favoriteManager;
            ArrayList<TimeItem> favorites = null;
            if (favoriteManager._isTimeFavorites) {
                favorites = new ArrayList<>(favoriteManager._timeFavorites.values());
                Collections.sort(favorites);
            }
            // The favorites path is synchronous, so the list is refilled before update returns.
            onResponse(favorites);
        }
    }

    @Override
    public void onListItemClick(int position) {
        TimeItem item = (TimeItem) _adapter.getItem(position);
        if (item != null) {
            String url = item._link;
            if (!TextUtils.isEmpty(url)) {

                Feature.DetailDisplayType displayType = _feature._contentDisplayType;
                // When a registration client exists, it may rewrite the link before it is opened.
                RegistrationClient registrationClient = _featureSupport.getRegistrationClient();
                if (registrationClient != null) {
                    url = registrationClient.processWebLink(url);
                }
                // EXTERNAL hands the link to any app that handles ACTION_VIEW and shows an alert
                // if none exists; other display types open it in a WebLinkFragment colored like
                // the feature.
                if (displayType == Feature.DetailDisplayType.EXTERNAL) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        startActivity(intent);

                    } catch (ActivityNotFoundException anfe) {
                        AlertDialogFragment.newInstance(0, R.string.feature_feed_no_activity, false)
                                .show(getChildFragmentManager(), "alert");
                    }

                } else {
                    FeatureColors colors = _feature._colors;
                    _featureSupport.showFeatureContentFragment(this,
                            displayType, WebLinkFragment.newInstance(colors._background,
                                    colors._foreground, url));
                }
            }
        }
    }

    @Override
    public void onRefresh() {
        // Swipe is only enabled while All is selected, so a refresh always takes the network path.
        // If a request is still pending, no second one is queued and the spinner stops when the
        // pending one responds.
        update(false);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Cleared so that the next update issues a fresh request.
        _feedRequest = null;
        // An error carrying a cached response shows the cached items instead. If they are not a
        // TimeItem list, the wrapped cause is logged instead.
        if (error instanceof VolleyErrorWithCachedResponse) {
            VolleyErrorWithCachedResponse e = (VolleyErrorWithCachedResponse) error;

            try {
                List<TimeItem> list = (List<TimeItem>) e.response;
                onResponse(list);
                return;

            } catch (ClassCastException cce) {
                Log.e(TAG, "Cached data was not of the correct type: " + cce.getMessage(), cce);
                error = (VolleyError) e.getCause();
            }
        }

        if (error != null) {
            Log.e(TAG, "Error loading feed: " + error.getMessage(), error);
        }
        // Every failure ends by showing an empty list, so the progress indicator goes away and the
        // empty message appears.
        onResponse(new ArrayList<>(0));
    }

    @Override
    public void onResponse(List<TimeItem> response) {

        // Scroller mode shows items in reverse natural order. This path expects a non-null list,
        // which holds because the favorites path never runs in scroller mode.
        if (_isInScroller) {
            Collections.sort(response, Collections.reverseOrder());
        }

        TimeFeedAdapter adapter = _adapter;
        adapter.clear();
        // The header positions must be cleared with the items, or getItemViewType would mark stale
        // positions as headers.
        adapter._headers.clear();

        if (response != null) {
            Date now = new Date();

            int selected = 0;

            // Each new day adds the day's first item twice: once as a header row at position
            // headerCount + i, then as a normal row. Example: A and B on one day and C on the next
            // give rows header(A)=0, A=1, B=2, header(C)=3, C=4, and _headers={0,3}.
            if (adapter._showDayHeaders) {
                int size = response.size();
                String day = "";
                int headerCount = 0;
                Date end = null;
                for (int i = 0; i < size; i++) {
                    TimeItem item = response.get(i);
                    String oldDay = day;
                    day = adapter._dayHeaderFormat.format(item._startTime);
                    if (!oldDay.equals(day)) {
                        adapter._headers.add(headerCount + i);
                        adapter.add(item);
                        headerCount++;
                    }
                    // An item is skipped only when now is before its start and also before the
                    // previous item's stop. Otherwise its row becomes the selection, so the
                    // selection ends on the last started item, or on the next item during a gap.
                    // Example: previous item 9:00–10:00, this one at 11:00, now 10:30: 10:30 is
                    // not before 10:00, so this item is selected.
                    if (now.before(item._startTime) && (end == null || now.before(end))) {
                        // earlier than this item
                    } else {
                        // headerCount has already counted this item's header, so the value is the
                        // item's own adapter row, not its header row.
                        selected = i + headerCount;
                    }
                    adapter.add(item);
                    end = item._stopTime;
                }

            } else {
                // update lists with schedule
                if (_didShowNow) {
                    // No scroll will happen, so the items are added without scanning for the
                    // current one.
                    adapter.addAll(response);
                } else {
                    int size = response.size();
                    Date end = null;
                    for (int i = 0; i < size; i++) {
                        TimeItem item = response.get(i);
                        if (now.before(item._startTime) && (end == null || now.before(end))) {
                            // earlier than this item
                        } else {
                            selected = i;
                        }
                        adapter.add(item);
                        end = item._stopTime;
                    }
                }
            }

            if (!_didShowNow) {
                _didShowNow = true;

                // scroll to the current item
                final int finalSelected = selected;
                // Posted rather than called directly, so the selection runs after this refill has
                // finished.
                _handler.postDelayed(() -> setSelection(finalSelected), 10);
            }
        }

        // In scroller mode the listener receives the filled adapter. Otherwise the spinner stops,
        // swipe is re-enabled only for the All view, and the list is shown.
        if (_isInScroller) {
            ListFeatureInterface.OnListFeatureReadyListener listener = _readyListener;
            if (listener != null) {
                listener.onListFeatureReady(this, _feature, _adapter);
            }

        } else {
            _swipeRefreshLayout.setRefreshing(false);
            _swipeRefreshLayout.setEnabled(_allButton.isSelected());
            if (isResumed()) {
                setListShown(true, true);
            } else {
                setListShown(true, false);
            }
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // getView stored the row's TimeItem in the button tag, and the button's selected state
        // mirrors whether that item is a favorite.
        if (id == R.id.timeItemFavoriteButton) {
            if (view.isSelected()) {
                _favoriteManager.removeFavorite((TimeItem) view.getTag());
                view.setSelected(false);

                // In the Favorites view an unfavorited item leaves the list at once, without a
                // reload.
                if (!_isInScroller && _favoritesButton.isSelected()) {
                    // if we're viewing favorites, remove the item from the adapter immediately
                    _adapter.remove((TimeItem) view.getTag());
                }
            } else {
                _favoriteManager.addFavorite((TimeItem) view.getTag());
                view.setSelected(true);
            }

        } else if (id == R.id.timeItemShareButton) {
            TimeItem item = (TimeItem) view.getTag();
            _shareProvider.shareItem(item);
        }
    }

    /**
     * Binds TimeItems to rows, renders day header rows when enabled, and exposes each row's start
     * time through DateAdapterInterface.
     */
    public class TimeFeedAdapter extends ArrayAdapter<TimeItem> implements DateAdapterInterface {

        /**
         * Adapter positions that render as day headers, filled by onResponse and read by
         * getItemViewType.
         */
        private final TreeSet<Integer> _headers = new TreeSet<>();

        private final int _layoutResourceId;
        private final boolean _loadImages;
        private final String _defaultImageLink;
        private final SimpleDateFormat _startTimeFormat;
        private final SimpleDateFormat _dayFormat;
        private final SimpleDateFormat _stopTimeFormat;
        private final String _dateStringFormat;
        private final SimpleDateFormat _dayHeaderFormat;
        private final boolean _showDayHeaders;
        private final boolean _isTitleHtml;
        private final boolean _isSubtitleHtml;
        private final LayoutInflater _inflater;
        private final int _rectImageWidth;

        public TimeFeedAdapter() {
            // The resource id 0 is never used, because getView always inflates its own layouts.
            super(TimeFeedListFragment.this.requireContext(), 0);
            _inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // decide whether to show images
            int resId;
            boolean loadImages = false;

            int imageType = _feature._imageType;
            int rectImageWidth = 0;
            // Layout choice: no image, left image for type 1, full-width image for any other type.
            // The rectangular image width is read only when images load.
            if (imageType == 0 || _feature._imageTag == null ||
                    !_feature._imageTag.isInList) {
                resId = R.layout.time_no_image_list_item;

            } else {
                loadImages = true;
                if (imageType == 1) {
                    resId = R.layout.time_left_image_list_item;
                } else {
                    resId = R.layout.time_full_image_list_item;
                }

                rectImageWidth = getResources().getDimensionPixelSize(
                        R.dimen.feature_time_feed_image_rect_width);
            }
            _layoutResourceId = resId;
            _loadImages = loadImages;
            _rectImageWidth = rectImageWidth;

            _defaultImageLink = _feature._defaultImage;

            DateFormat df = new SimpleDateFormat(_feature._startTag.outputFormat,
                    Locale.getDefault());
            _startTimeFormat = (SimpleDateFormat) df;

            boolean showDays = _feature._showDays;
            // Day headers need both the show-days flag and a day tag.
            _showDayHeaders = showDays && _feature._dayTag != null;
            if (showDays && _feature._dayTag != null) {
                _dayHeaderFormat = new SimpleDateFormat(_feature._dayTag.outputFormat,
                        Locale.getDefault());

            } else {
                _dayHeaderFormat = null;
            }

            SimpleDateFormat dayFormat = null;
            SimpleDateFormat stopTimeFormat = null;
            String dateStringFormat = null;
            // A day appears inside each row's date text only when days are not shown as headers
            // but a day tag exists. The chosen format string takes three values (day, start, stop)
            // or two; without a day it takes start and stop when a stop tag exists, and otherwise
            // no format string is used.
            if (showDays || _feature._dayTag == null) {
                if (_feature._stopTag != null) {
                    stopTimeFormat = new SimpleDateFormat(_feature._stopTag.outputFormat, Locale.getDefault());
                    dateStringFormat = getString(R.string.feature_time_feed_date_no_day_format);
                }
            } else {
                dayFormat = new SimpleDateFormat(_feature._dayTag.outputFormat, Locale.getDefault());

                if (_feature._stopTag != null) {
                    stopTimeFormat = new SimpleDateFormat(_feature._stopTag.outputFormat, Locale.getDefault());
                    dateStringFormat = getString(R.string.feature_time_feed_date_with_day_format);
                } else {
                    dateStringFormat = getString(R.string.feature_time_feed_date_with_day_no_stop_format);
                }
            }
            _dayFormat = dayFormat;
            _stopTimeFormat = stopTimeFormat;
            _dateStringFormat = dateStringFormat;

            _isTitleHtml = _feature._titleTag.isHtml;
            // The title and subtitle tags are read without null checks, so the feature must
            // provide both.
            _isSubtitleHtml = _feature._subtitleTag.isHtml;
        }

        @NonNull
        @Override
        public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {

            // Header views are recycled only among header rows because the view type differs, so a
            // recycled one already has its text color and only its text is reset.
            if (_showDayHeaders && getItemViewType(position) == 1) {
                TextView headerItem;
                if (convertView == null) {
                    convertView = _inflater.inflate(R.layout.time_header_list_item, parent, false);
                    headerItem = ((TextView) convertView);
                    headerItem.setTextColor(_feature._colors._foreground);
                } else {
                    headerItem = ((TextView) convertView);
                }
                TimeItem item = getItem(position);
                if (item != null) {
                    headerItem.setText(_dayHeaderFormat.format(item._startTime));
                }
                return headerItem;
            }

            Holder holder;
            View result = convertView;

            if (convertView == null) {
                result = _inflater.inflate(_layoutResourceId, parent, false);
            }

            // The holder is built once per row view. Colors, image scaling, click listeners and
            // button visibility are set only then, and later bindings reuse them through the tag.
            if (result.getTag() instanceof Holder) {
                holder = (Holder) result.getTag();

            } else {
                holder = new Holder();
                holder.image = result.findViewById(R.id.timeItemImage);
                holder.title = result.findViewById(R.id.timeItemTitle);
                holder.subtitle = result.findViewById(R.id.timeItemSubtitle);
                holder.date = result.findViewById(R.id.timeItemDate);
                holder.favoriteButton = result.findViewById(R.id.timeItemFavoriteButton);
                holder.shareButton = result.findViewById(R.id.timeItemShareButton);

                TimeFeed feature = _feature;

                FeatureColors colors = feature._colors;
                int foreground = colors._foreground;
                TextView title = holder.title;
                TextView subtitle = holder.subtitle;
                TextView date = holder.date;
                NetworkImageView image = holder.image;

                if (title != null) {
                    title.setTextColor(foreground);
                }
                if (subtitle != null) {
                    subtitle.setTextColor(foreground);
                }
                if (date != null) {
                    date.setTextColor(foreground);
                }
                if (image != null) {
                    image.setScaleType(feature._isImageScaleFill ? ImageView.ScaleType.CENTER_CROP
                            : ImageView.ScaleType.FIT_CENTER);

                    // Non-square images take the fixed rectangular width read in the constructor.
                    if (!feature._isImageSquare) {
                        ViewGroup.LayoutParams lp = image.getLayoutParams();
                        lp.width = _rectImageWidth;
                        image.setLayoutParams(lp);
                    }
                }

                ColorableImageButton favoriteButton = holder.favoriteButton;
                if (feature._hasFavorite) {
                    favoriteButton.setColors(colors);
                    favoriteButton.setOnClickListener(TimeFeedListFragment.this);

                } else {
                    // INVISIBLE keeps the button's space in the row, and the visibility is checked
                    // later to decide whether to bind the item.
                    favoriteButton.setVisibility(View.INVISIBLE);
                }
                favoriteButton.setFocusable(false);
                favoriteButton.setFocusableInTouchMode(false);

                ColorableImageButton shareButton = holder.shareButton;
                if (feature._hasShare) {
                    shareButton.setColors(colors);
                    shareButton.setOnClickListener(TimeFeedListFragment.this);

                } else {
                    shareButton.setVisibility(View.INVISIBLE);
                }
                shareButton.setFocusable(false);
                shareButton.setFocusableInTouchMode(false);

                result.setTag(holder);
            }

            TimeItem item = getItem(position);

            if (item != null) {

                NetworkImageView image = holder.image;
                if (_loadImages && image != null) {
                    String imageLink = item._imageLink;

                    // Items with an empty image link show the feature's default image.
                    image.setImageUrl(TextUtils.isEmpty(imageLink) ? _defaultImageLink : imageLink,
                            _volleyProvider.getImageLoader());
                }

                TextView title = holder.title;
                if (title != null) {
                    title.setText(_isTitleHtml ? Html.fromHtml(item._title) : item._title);
                }
                TextView subtitle = holder.subtitle;
                if (subtitle != null) {
                    subtitle.setText(_isSubtitleHtml ? Html.fromHtml(item._subtitle) : item._subtitle);
                }

                TextView date = holder.date;
                if (date != null) {
                    DateFormat dayFormat = _dayFormat;

                    DateFormat startTimeFormat = _startTimeFormat;
                    DateFormat stopTimeFormat = _stopTimeFormat;

                    Date stop = item._stopTime;
                    Date start = item._startTime;

                    if (dayFormat != null) {
                        String outFormat = _dateStringFormat;

                        if (stopTimeFormat != null) {
                            // The template is filled with Locale.US while each date part is
                            // formatted in the default locale by its own SimpleDateFormat.
                            date.setText(String.format(Locale.US, outFormat,
                                    dayFormat.format(start), startTimeFormat.format(start),
                                    stopTimeFormat.format(stop)));
                        } else {
                            date.setText(String.format(Locale.US, outFormat,
                                    dayFormat.format(start), startTimeFormat.format(start)));
                        }

                    } else {
                        if (stopTimeFormat != null) {
                            date.setText(String.format(Locale.US, _dateStringFormat,
                                    startTimeFormat.format(start), stopTimeFormat.format(stop)));
                        } else {
                            date.setText(startTimeFormat.format(start));
                        }
                    }
                }

                ColorableImageButton favoriteButton = holder.favoriteButton;
                // Hidden buttons are not bound: they get no item tag and no favorite state.
                if (favoriteButton.getVisibility() == View.VISIBLE) {
                    favoriteButton.setTag(item);
                    favoriteButton.setSelected(_favoriteManager.isFavorite(item));
                }

                View shareButton = holder.shareButton;
                if (shareButton.getVisibility() == View.VISIBLE) {
                    shareButton.setTag(item);
                }
            }

            return result;
        }

        @Override
        public int getViewTypeCount() {
            // ListView recycles convertViews per type, so headers and item rows never receive each
            // other's views.
            return _showDayHeaders ? 2 : 1;
        }

        @Override
        public int getItemViewType(int position) {
            return (_headers.contains(position) ? 1 : 0);
        }

        @Override
        public Date getDateForItem(int position) {
            // Header rows return the same start time as the item that follows them, because a
            // header holds a copy of that item; a null item yields the current time.
            Date result;
            TimeItem item = getItem(position);
            if (item != null) {
                result = item._startTime;

            } else {
                result = new Date();
            }
            return result;
        }
    }

    /**
     * Caches each row's child views so that getView does not look them up again on every bind.
     */
    private static class Holder {
        public NetworkImageView image;
        public TextView title;
        public TextView subtitle;
        public TextView date;
        public ColorableImageButton favoriteButton;
        public ColorableImageButton shareButton;
    }

    /**
     * The list is not the swipe layout's direct child, so the default scroll check would not look
     * at it.
     */
    private class ListFragmentSwipeRefreshLayout extends SwipeRefreshLayout {
        ListFragmentSwipeRefreshLayout(Context context) {
            super(context, null);
        }

        /**
         * Overridden to properly signal when a "swipe-to-refresh" is possible.
         *
         * @return true if the {@link android.widget.ListView} is visible and can scroll up.
         */
        @Override
        public boolean canChildScrollUp() {
            final ListFragment llf = TimeFeedListFragment.this;
            final ListView listView = llf.getListView();
            // Direction -1 means upward. A true result blocks the pull-to-refresh gesture until
            // the list is scrolled to the top.
            return listView.getVisibility() == View.VISIBLE && listView.canScrollVertically(-1);
        }
    }
}
