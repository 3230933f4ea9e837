/*
 * Shows the one entry of a timed feed that is current now, and switches to the next entry when its
 * start time arrives. onAttach reads the feature from the arguments and builds the date
 * formatters. onCreateView picks a layout and binds colors and buttons. onResume either fetches
 * the feed through Volley or redraws it. onResponse stores the list and calls updateDisplay, which
 * picks the current item, fills the views and posts itself on the main-thread handler for the next
 * change. In scroller mode no view is returned; the view is wrapped in a one-row adapter that goes
 * to the ready listener after the first response.
 */
package com.quavaren.wallaby;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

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
import com.talvetix.view.AlertDialogFragment;
import com.radio.station.WAVA.FM.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TimeFeedCurrentFragment extends Fragment implements View.OnClickListener, Response.Listener<List<TimeItem>>, Response.ErrorListener, ListFeatureInterface {
    private static final String TAG = "TimeFeedCurrentFragment";

    /**
     * Bound to the main looper, so delayed updateDisplay runs always happen on the UI thread.
     */
    public final Handler _handler = new Handler(Looper.getMainLooper());

    public ShareProvider _shareProvider;
    public FeatureSupportInterface _featureSupport;
    public VolleyProvider _volleyProvider;
    public FavoriteManager _favoriteManager;

    public TimeFeed _feature;
    public SimpleDateFormat _startTimeFormat;
    public SimpleDateFormat _stopTimeFormat;
    public SimpleDateFormat _dayFormat;
    public String _dateStringFormat;
    /**
     * Null until the first response arrives; a failed load stores an empty list instead.
     */
    public List<TimeItem> _items;
    /**
     * Compared by reference in updateDisplay, so the views are rebound only when a different item
     * becomes current.
     */
    public TimeItem _currentItem;
    /**
     * Set by updateDisplay once the last item has started and a day or week rollover is scheduled;
     * the next updateDisplay then fetches the feed instead of redrawing, and loadFeed clears the
     * flag.
     */
    public boolean _reloadOnNextUpdate = false;
    /**
     * When true, onCreateView returns no view and the inflated layout is served through _adapter
     * instead.
     */
    public boolean _isInScroller;

    public ColorableImageButton _shareButton;
    public ColorableImageButton _favoriteButton;
    public NetworkImageView _image;
    public TextView _title;
    public TextView _subtitle;
    public TextView _date;

    public OnListFeatureReadyListener _readyListener;
    /**
     * Non-null while a request is outstanding; it is cleared on error and in onStop, so loadFeed
     * never queues a duplicate.
     */
    public Request<?> _feedRequest;
    public TimeFeedSingleAdapter _adapter;

    /**
     * Keeps the favorite button in step with favorite changes made elsewhere; the null checks
     * cover the time after onDestroyView has cleared the views.
     */
    public final BroadcastReceiver _favoritesChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (_currentItem != null && _favoriteButton != null && _favoriteManager != null) {
                _favoriteButton.setSelected(_favoriteManager.isFavorite(_currentItem));
            }
        }
    };

    /**
     * One shared instance, so removeCallbacks can cancel exactly the pending post.
     */
    public final Runnable _updateRunnable = this::updateDisplay;

    public TimeFeedCurrentFragment() {
        //Required empty constructor
    }

    public void loadFeed() {
        _reloadOnNextUpdate = false;
        // An in-flight request is reused; a new one is queued only when none exists or the last
        // one has already delivered. Results arrive in onResponse or onErrorResponse.
        if (_feedRequest == null || _feedRequest.hasHadResponseDelivered()) {
            _feedRequest = _feature.getFeedRequest(this, this);
            _volleyProvider.getRequestQueue().add(_feedRequest);
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host activity must implement all three interfaces; otherwise these casts throw
        // ClassCastException.
        _shareProvider = (ShareProvider) context;
        _volleyProvider = (VolleyProvider) context;
        _featureSupport = (FeatureSupportInterface) context;

        Bundle args = getArguments();
        if (args == null)
            throw new IllegalArgumentException("missing args");
        _isInScroller = args.getBoolean("com.quavaren.wallaby.IS_IN_SCROLLER");
        _feature = args.getParcelable("com.quavaren.wallaby.FEATURE");
        if (_feature == null)
            throw new IllegalStateException("Missing required argument com.quavaren.wallaby.FEATURE");

        // Favorites are kept per feature id, matching the broadcast action registered in onStart.
        _favoriteManager = FavoriteManager.getInstance(context, _feature._id, true);

        // Initiate our formatter used for time preparation.
        _startTimeFormat = new SimpleDateFormat(_feature._startTag.outputFormat, Locale.getDefault());
        // Four combinations give the date template: day+start+stop, day+start, start+stop, or
        // none. The argument lists in updateDisplay follow the same branches, so they must change
        // together. With both a day tag and a stop tag, for example, the template receives three
        // arguments: day, start and stop.
        if (_feature._dayTag != null && !_feature._dayTag.isEmpty()) {
            _dayFormat = new SimpleDateFormat(_feature._dayTag.outputFormat, Locale.getDefault());
            if (_feature._stopTag != null && !_feature._stopTag.isEmpty()) {
                Log.d(TAG, "has dayTag - stopTag = " + _feature._stopTag);
                _stopTimeFormat = new SimpleDateFormat(_feature._stopTag.outputFormat, Locale.getDefault());
                _dateStringFormat = getString(R.string.feature_time_feed_date_with_day_format);
            } else {
                _stopTimeFormat = null;
                _dateStringFormat = getString(R.string.feature_time_feed_date_with_day_no_stop_format);
            }
        } else if (_feature._stopTag != null && !_feature._stopTag.isEmpty()) {
            Log.d(TAG, "stopTag = " + _feature._stopTag);
            _dayFormat = null;
            _stopTimeFormat = new SimpleDateFormat(_feature._stopTag.outputFormat, Locale.getDefault());
            _dateStringFormat = getString(R.string.feature_time_feed_date_no_day_format);
        } else {
            _dayFormat = null;
            _stopTimeFormat = null;
            // With no template, updateDisplay shows only the formatted start time.
            _dateStringFormat = null;
        }
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.timeItemFavoriteButton) {
            // The button's selected state stands for the current favorite state; the receiver and
            // updateDisplay keep it accurate.
            if (view.isSelected()) {
                _favoriteManager.removeFavorite(_currentItem);
                view.setSelected(false);
            } else {
                _favoriteManager.addFavorite(_currentItem);
                view.setSelected(true);
            }
        } else if (viewId == R.id.timeItemShareButton) {
            _shareProvider.shareItem(_currentItem);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Image type 0, or no image tag, gives the imageless layout; type 1 gives a left image;
        // any other value gives a full image.
        int imageType = _feature._imageType;
        int layout;
        if (imageType == 0 || _feature._imageTag == null) {
            layout = R.layout.time_no_image_list_item;
        } else if (imageType == 1) {
            layout = R.layout.time_left_image_list_item;
        } else {
            layout = R.layout.time_full_image_list_item;
        }

        View view = inflater.inflate(layout, container, false);
        // Image and text views may be absent from a layout and are null-checked later. The share
        // and favorite buttons are used without checks, so all three layouts are expected to
        // contain them.
        _image = view.findViewById(R.id.timeItemImage);
        _title = view.findViewById(R.id.timeItemTitle);
        _subtitle = view.findViewById(R.id.timeItemSubtitle);
        _date = view.findViewById(R.id.timeItemDate);
        _shareButton = view.findViewById(R.id.timeItemShareButton);
        _favoriteButton = view.findViewById(R.id.timeItemFavoriteButton);

        FeatureColors colors = _feature._colors;
        int fg = colors._foreground;
        view.setBackgroundColor(colors._background);
        if (_title != null)
            _title.setTextColor(fg);
        if (_subtitle != null)
            _subtitle.setTextColor(fg);
        if (_date != null)
            _date.setTextColor(fg);
        if (_image != null)
            _image.setScaleType(_feature._isImageScaleFill ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
        if (_feature._hasFavorite) {
            _favoriteButton.setColors(colors);
            _favoriteButton.setOnClickListener(this);
        } else {
            // INVISIBLE rather than GONE keeps the button's space in the layout.
            _favoriteButton.setVisibility(View.INVISIBLE);
        }
        if (_feature._hasShare) {
            _shareButton.setColors(colors);
            _shareButton.setOnClickListener(this);
        } else {
            _shareButton.setVisibility(View.INVISIBLE);
        }

        // In scroller mode the fragment itself shows nothing; the host receives this view through
        // the adapter passed to the ready listener.
        if (_isInScroller) {
            _adapter = new TimeFeedSingleAdapter(view);
            return null;
        } else {
            return view;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the view references lets the null checks in updateDisplay and the receiver skip
        // work after the view is gone.
        _image = null;
        _title = null;
        _subtitle = null;
        _date = null;
        _shareButton = null;
        _favoriteButton = null;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Cleared so that a later loadFeed can queue a fresh request.
        _feedRequest = null;
        // If the error carries cached data, the stale list is shown instead. The cast checks only
        // that the cached object is a List; otherwise it falls back to the underlying cause for
        // logging.
        if (error instanceof VolleyErrorWithCachedResponse) {
            VolleyErrorWithCachedResponse volleyError = (VolleyErrorWithCachedResponse) error;
            try {
                //noinspection unchecked
                onResponse((List<TimeItem>) volleyError.response);
                return;
            } catch (ClassCastException e) {
                Log.e(TAG, "Cached data was not of the correct type: " + e.getMessage(), e);
                error = (VolleyError) volleyError.getCause();
            }
        }

        if (error != null)
            Log.e(TAG, "Error loading feed: " + error.getMessage(), error);

        // A failed load still ends in onResponse, so a scroller host receives its ready callback.
        // With zero items updateDisplay returns at once, and the next onResume tries loading
        // again.
        onResponse(new ArrayList<>(0));
    }

    @Override
    public void onListItemClick(int position) {
        // An item without a link has nothing to open, so the click is ignored.
        if (TextUtils.isEmpty(_currentItem._link))
            return;

        Feature.DetailDisplayType detailDisplayType = _feature._contentDisplayType;
        RegistrationClient registrationClient = _featureSupport.getRegistrationClient();
        // When a registration client exists, it may rewrite the link before it is opened.
        String url = registrationClient != null ? registrationClient.processWebLink(_currentItem._link) : _currentItem._link;

        // EXTERNAL hands the URL to another app; any other display type opens an in-app web
        // fragment in the feature's colors through the host.
        if (detailDisplayType == Feature.DetailDisplayType.EXTERNAL) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                AlertDialogFragment.newInstance(0, R.string.feature_feed_no_activity, false)
                        .show(getChildFragmentManager(), "alert");
            }
        } else {
            FeatureColors colors = _feature._colors;
            _featureSupport.showFeatureContentFragment(this, detailDisplayType,
                    WebLinkFragment.newInstance(colors._background, colors._foreground, url));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops scheduled switches while paused; onResume recomputes the current item from the
        // clock.
        _handler.removeCallbacks(_updateRunnable);
    }

    @Override
    public void onResume() {
        super.onResume();
        // No data yet means a fetch. Otherwise it redraws at once, since the current item may have
        // changed while paused.
        if (_items == null || _items.size() == 0) {
            loadFeed();
        } else {
            updateDisplay();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The filter action is keyed by feature id, so only this feature's favorite changes
        // arrive.
        if (_feature._hasFavorite) {
            LocalBroadcastManager.getInstance(requireContext()).registerReceiver(_favoritesChangedReceiver,
                    new IntentFilter(FavoriteManager.getIntentActionForId(_feature._id)));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancelling keeps callbacks from reaching a stopped fragment; the null lets the next
        // loadFeed start over.
        if (_feedRequest != null) {
            _feedRequest.cancel();
            _feedRequest = null;
        }
        if (_feature._hasFavorite) {
            LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(_favoritesChangedReceiver);
        }
    }

    @Override
    public void setOnListFeatureReadyListener(OnListFeatureReadyListener listener) {
        // Called once, after the first response in scroller mode, and then cleared.
        _readyListener = listener;
    }

    public void updateDisplay() {
        // Removes any earlier post, so at most one update is ever pending.
        _handler.removeCallbacks(_updateRunnable);
        // The rollover scheduled earlier has been reached, so fresh data is fetched and redrawing
        // waits for the response.
        if (_reloadOnNextUpdate) {
            loadFeed();
            return;
        }
        int itemCount = _items != null ? _items.size() : 0;
        if (itemCount == 0)
            return;

        Date now = new Date();
        int index = 0;
        while (index < itemCount && !now.before(_items.get(index)._startTime)) ++index;
        if (index > 0)
            --index;

        TimeItem item = _items.get(index);
        if (_currentItem != item) {
            _currentItem = item;
            if (_image != null) {
                _image.setImageUrl(TextUtils.isEmpty(item._imageLink)
                        ? _feature._defaultImage : item._imageLink, _volleyProvider.getImageLoader());
            }
            if (_title != null) {
                // Tags marked as HTML are rendered as styled text; others are shown as raw text.
                CharSequence text = _feature._titleTag.isHtml ? Html.fromHtml(item._title) : item._title;
                _title.setText(text);
            }
            if (_subtitle != null) {
                CharSequence text;
                if (_feature._subtitleTag.isHtml) {
                    text = Html.fromHtml(item._subtitle);
                    // Trim surrounding whitespace left over from the HTML conversion
                    if (text != null) {
                        // Html.fromHtml can leave blank lines at the edges. The first loop finds
                        // the last non-whitespace character, and all-whitespace text becomes
                        // empty. For "\n\nHello \n", last is 6 and first is 2, giving "Hello".
                        int length = text.length();
                        int last = length;
                        while (--last >= 0 && Character.isWhitespace(text.charAt(last)));
                        if (last < 0) {
                            text = text.subSequence(0, 0);
                        } else {
                            int first = -1;
                            while (++first < length && Character.isWhitespace(text.charAt(first)));
                            text = text.subSequence(first, last + 1);
                        }
                    }
                } else {
                    text = item._subtitle;
                }
                _subtitle.setText(text);
            }
            if (_date != null) {
                Date start = item._startTime;
                // The stop time is formatted only when a stop format exists, so an item's stop
                // time is needed only for features with a stop tag.
                DateFormat dayFormat = _dayFormat;
                Date stop = item._stopTime;
                if (dayFormat != null) {
                    if (_stopTimeFormat != null) {
                        // Locale.US applies only to the template; each part is already formatted
                        // in the default locale.
                        _date.setText(String.format(Locale.US, _dateStringFormat,
                                dayFormat.format(start), _startTimeFormat.format(start), _stopTimeFormat.format(stop)));
                    } else {
                        _date.setText(String.format(Locale.US, _dateStringFormat,
                                dayFormat.format(start), _startTimeFormat.format(start)));
                    }
                } else if (_stopTimeFormat != null) {
                    _date.setText(String.format(Locale.US, _dateStringFormat,
                            _startTimeFormat.format(start), _stopTimeFormat.format(stop)));
                } else {
                    _date.setText(_startTimeFormat.format(start));
                }
            }
            if (_feature._hasFavorite)
                _favoriteButton.setSelected(_favoriteManager.isFavorite(item));
            if (_adapter != null)
                _adapter.notifyDataSetChanged();
        }
        // Now points at the item that follows the one shown.
        ++index;

        long delay;
        if (index < itemCount) {
            // Time until the next item starts: at 10:30, with the next start at 11:00, the delay
            // is 1,800,000 ms.
            delay = _items.get(index)._startTime.getTime() - now.getTime();
        } else {
            // Past the last item: schedule a reload one day or one week after the first item's start,
            // depending on the feed's day code.
            int dayCode = _feature._dayCode;
            // Past the last item, day code 0 schedules a reload one day after the first item's
            // start, and codes 2, 4 and 6 one week after. For example, a first start of Monday
            // 06:00 with code 0 reloads on Tuesday at 06:00. Other codes give a zero delay, so
            // nothing is posted.
            if (dayCode == 0) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(_items.get(0)._startTime);
                calendar.add(Calendar.DATE, 1);
                delay = calendar.getTimeInMillis() - now.getTime();
                _reloadOnNextUpdate = true;
            } else if (dayCode != 2 && dayCode != 4 && dayCode != 6) {
                delay = 0;
            } else {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(_items.get(0)._startTime);
                calendar.add(Calendar.DATE, 7);
                delay = calendar.getTimeInMillis() - now.getTime();
                _reloadOnNextUpdate = true;
            }
        }
        // A delay of zero or less posts nothing. The extra millisecond makes the run land strictly
        // after the start instant, where the scan counts that item as started.
        if (delay > 0)
            _handler.postDelayed(_updateRunnable, delay + 1);
    }

    // Response.Listener

    @Override
    public void onResponse(List<TimeItem> response) {
        // Failures reach here too, as a cached list or an empty one.
        _items = response;
        updateDisplay();
        // The listener gets the adapter only once, since it is cleared right after the call.
        if (_isInScroller && _readyListener != null) {
            _readyListener.onListFeatureReady(this, _feature, _adapter);
            _readyListener = null;
        }
    }

    /**
     * Presents the fragment's single view as a one-row list for a scrolling host. It reads the
     * fragment's current state, and getView returns the same view on every call, ignoring
     * convertView.
     */
    public class TimeFeedSingleAdapter extends BaseAdapter implements DateAdapterInterface {
        public final View _view;

        public TimeFeedSingleAdapter(View view) {
            _view = view;
        }

        @Override
        public int getCount() {
            // No rows until a non-empty feed has loaded.
            return (_items != null && _items.size() > 0) ? 1 : 0;
        }

        @Override
        public Object getItem(int position) {
            return _currentItem;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return _view;
        }

        @Override
        public Date getDateForItem(int position) {
            TimeItem item = _currentItem;
            // The epoch stands in when no item has been shown yet.
            return item != null ? item._startTime : new Date(0L);
        }
    }
}
