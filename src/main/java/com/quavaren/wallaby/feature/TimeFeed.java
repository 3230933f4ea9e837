/*
 * Turns an XML schedule feed into a sorted, trimmed list of TimeItems and chooses the fragment
 * that shows it. Selecting the feature or embedding it in a container both go through
 * createFragment, which hands the feature itself to the fragment as an argument. getFeedRequest
 * builds an inner TimeFeedRequest that reads this feature's fields both when it is built and when
 * the answer is parsed. Parsing runs per item through the zone, parseTime, day and onDay helpers,
 * then sorts, fills missing stops and applies limit.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.google.gson.JsonObject;
import com.quavaren.volley.QuavaRenRetryPolicy;
import com.quavaren.volley.XmlRequest;
import com.quavaren.wallaby.TimeFeedCurrentFragment;
import com.quavaren.wallaby.TimeFeedListFragment;
import com.quavaren.wallaby.data.TimeItem;
import com.quavaren.xml.GenericXmlItemHandler;
import com.quavaren.xml.ValueIdentifier;
import com.quavaren.xml.XmlItemHandler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A schedule from an XML feed (its fields are set from the settings in {@link Feature}). Each item's start_time and
 * stop_time are read by time_code (1: unix seconds, 2: unix milliseconds, else text in the tag's format_in) and
 * placed on a day by day_code: 0 today; 2 this week's day named in day_tag (format_in, "EEEE" by default); 3 the
 * date in day_tag (format_in); 4 this week's day numbered in day_tag from 1 Sunday; 6 the same from 1 Monday; else the
 * time holds its own date. Times are in the time zone of timezone_format (an id, an hour offset from UTC when
 * etm_flag, or per item from its tag), else the device's. Items are sorted by start, a missing stop is the next
 * start, and limit_before / limit_after keep that many items (days when limit_by_day) around the current one.
 * schedule_display_type: 1 shows the current item, else the schedule (2: scrolled to the current item).
 */
@SuppressLint("ParcelCreator")
public class TimeFeed extends Feature {

    private static final String TAG = "TimeFeed";

    public String _feed;
    /**
     * 1 picks TimeFeedCurrentFragment; every other value, including 0 when unset, picks
     * TimeFeedListFragment.
     */
    public int _scheduleDisplayType;
    public DetailDisplayType _contentDisplayType;
    public boolean _hasShare;
    public boolean _hasFavorite;
    /**
     * A value of 0 or less turns that side of the limit off; limit() returns every item when both
     * sides are off.
     */
    public int _limitBefore;
    public int _limitAfter;
    public boolean _isLimitByDay;
    public int _imageType;
    public boolean _isImageSquare;
    public boolean _isImageScaleFill;
    public String _defaultImage;
    /**
     * When true, each item's zone comes from _timeZoneTag and _timeZoneValue is not used.
     */
    public boolean _isTimeZoneByItem;
    public String _timeZoneValue;
    public boolean _isTimeZoneEtmValue;
    public XmlTagSettings _timeZoneTag;
    public int _dayCode;
    public int _timeCode;
    public XmlTagSettings _dayTag;
    public boolean _showDays;
    public String _itemTagName;
    public XmlTagSettings _idTag;
    public XmlTagSettings _titleTag;
    public XmlTagSettings _subtitleTag;
    public XmlTagSettings _contentTag;
    public XmlTagSettings _imageTag;
    public XmlTagSettings _linkTag;
    public XmlTagSettings _startTag;
    public XmlTagSettings _stopTag;

    public TimeFeed(int id, String name, FeatureType type, DisplayType displayType, String image,
                    List<String> deepLinks, String userLevel, int order, DetailDisplayType detailDisplayType,
                    int parent, JsonObject settings) {
        super(id, name, type, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
    }

    /**
     * The Bundle holds exactly the two arguments put below: this feature as a Parcelable and the
     * scroller flag.
     */
    private Fragment createFragment(boolean isInScroller) {
        final Fragment fragment = _scheduleDisplayType == 1
                ? new TimeFeedCurrentFragment() : new TimeFeedListFragment();
        final Bundle args = new Bundle(2);
        args.putParcelable("com.quavaren.wallaby.FEATURE", this);
        args.putBoolean("com.quavaren.wallaby.IS_IN_SCROLLER", isInScroller);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final Fragment fragmentForContainer(FeatureSupportInterface support, boolean isInScroller) {
        return createFragment(isInScroller);
    }

    @Override
    public final void onSelected(Context context, FeatureSupportInterface support) {
        // With EXTERNAL nothing is shown and only an error is logged.
        if (_detailDisplayType != DetailDisplayType.EXTERNAL) {
            support.showFeatureFragment(this, createFragment(false));
        } else {
            Log.e(TAG, "Time Feed Feature cannot be used with external detail display type.");
        }
    }

    public final Request<?> getFeedRequest(Response.Listener<List<TimeItem>> listener,
                                           Response.ErrorListener errorListener) {
        return new TimeFeedRequest(listener, errorListener);
    }

    /**
     * Tags that are null or empty are skipped, so the handler is only asked to collect tags the
     * config actually sets.
     */
    private static void addTag(List<ValueIdentifier> list, XmlTagSettings tag) {
        if (tag != null && !tag.isEmpty()) {
            list.add(tag.identifier);
        }
    }

    private ArrayList<ValueIdentifier> collectItemTags() {
        final ArrayList<ValueIdentifier> list = new ArrayList<>(11);
        addTag(list, _idTag);
        addTag(list, _titleTag);
        addTag(list, _subtitleTag);
        addTag(list, _contentTag);
        addTag(list, _imageTag);
        addTag(list, _linkTag);
        addTag(list, _startTag);
        addTag(list, _stopTag);
        addTag(list, _dayTag);
        // The zone tag is collected only when zones are per item, which matches the only place
        // value() reads it.
        if (_isTimeZoneByItem) {
            addTag(list, _timeZoneTag);
        }
        return list;
    }

    /**
     * This applies the same null-or-empty test as addTag, so a lookup only ever uses an identifier
     * that was collected; an unset tag gives null.
     */
    private static String value(XmlItemHandler handler, int index, XmlTagSettings tag) {
        return tag != null && !tag.isEmpty() ? handler.getValueForIndex(index, tag.identifier) : null;
    }

    /**
     * Empty gives the device zone. As an hour offset, "5" becomes "GMT+5:00", "-3:30" becomes
     * "GMT-3:30" and "+2" becomes "GMT+2:00". Otherwise the text is used as a zone id, and Java's
     * TimeZone.getTimeZone returns GMT for an id it does not know.
     */
    private static TimeZone timeZone(String value, boolean isHourOffset) {
        if (TextUtils.isEmpty(value)) {
            return TimeZone.getDefault();
        }
        value = value.trim();
        if (isHourOffset) {
            final boolean negative = value.startsWith("-");
            final String hours = value.replaceFirst("^[+-]", "");
            value = "GMT" + (negative ? "-" : "+") + (hours.contains(":") ? hours : hours + ":00");
        }
        return TimeZone.getTimeZone(value);
    }

    /** The moment a time value stands for, or null when it can't be read. */
    private Date parseTime(String value, XmlTagSettings tag, TimeZone zone) {
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        value = value.trim();
        try {
            // Unix seconds are scaled to milliseconds, so "1800" becomes 1,800,000 ms. A
            // non-number throws NumberFormatException, which is an IllegalArgumentException and is
            // therefore caught below.
            if (_timeCode == 1) {
                return new Date(Long.parseLong(value) * 1000L);
            } else if (_timeCode == 2) {
                return new Date(Long.parseLong(value));
            }
            // The pattern comes from the tag's own format, else the start tag's, else "HH:mm". A
            // bare "HH:mm" parse lands on the epoch day, and onDay later keeps only its time of
            // day.
            final String pattern = !TextUtils.isEmpty(tag.inputFormat) ? tag.inputFormat
                    : !TextUtils.isEmpty(_startTag.inputFormat) ? _startTag.inputFormat : "HH:mm";
            // Locale.US keeps day and month names in English whatever the device language is.
            final SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setTimeZone(zone);
            return format.parse(value);
        } catch (ParseException | IllegalArgumentException e) {
            Log.w(TAG, "Invalid time: " + value);
            return null;
        }
    }

    /** The day of the item as a calendar set to its midnight in the zone, or null when it can't be read. */
    private Calendar day(String dayValue, TimeZone zone) {
        // The calendar starts at the current moment in the zone. Only day codes 0, 2, 3, 4 and 6
        // reach this method, because createFromXmlHandler treats every other code as dated.
        final Calendar calendar = Calendar.getInstance(zone);
        int weekday = 0;
        switch (_dayCode) {
            case 0:
                break;
            case 2:
            case 3: {
                if (TextUtils.isEmpty(dayValue)) {
                    return null;
                }
                final String pattern = _dayTag != null && !TextUtils.isEmpty(_dayTag.inputFormat)
                        ? _dayTag.inputFormat : (_dayCode == 2 ? "EEEE" : "yyyy-MM-dd");
                final SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
                format.setTimeZone(zone);
                try {
                    final Calendar parsed = Calendar.getInstance(zone);
                    parsed.setTime(format.parse(dayValue.trim()));
                    if (_dayCode == 2) {
                        // Only the weekday of the parsed name is kept. It is moved into the
                        // current week below.
                        weekday = parsed.get(Calendar.DAY_OF_WEEK);
                    } else {
                        calendar.setTime(parsed.getTime());
                    }
                } catch (ParseException | IllegalArgumentException e) {
                    Log.w(TAG, "Invalid day: " + dayValue);
                    return null;
                }
                break;
            }
            case 4:
            case 6:
                try {
                    final int number = Integer.parseInt(dayValue == null ? "" : dayValue.trim());
                    // Code 4 already matches Calendar's numbering (Sunday is 1). For code 6,
                    // Monday-based numbers are shifted: 1 gives 2 (Monday) and 7 gives 1 (Sunday).
                    weekday = _dayCode == 4 ? number : number % 7 + 1;
                } catch (NumberFormatException e) {
                    Log.w(TAG, "Invalid day number: " + dayValue);
                    return null;
                }
                break;
            default:
                break;
        }
        // A number outside 1 to 7, such as 0 or 8, leaves the day as today. Setting DAY_OF_WEEK
        // moves within the calendar's current week, whose first day follows the default locale.
        if (weekday >= Calendar.SUNDAY && weekday <= Calendar.SATURDAY) {
            calendar.set(Calendar.DAY_OF_WEEK, weekday);
        }
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /** The time of day of the moment, placed on the day. */
    private static Date onDay(Date time, Calendar day, TimeZone zone) {
        // The day is cloned so one day calendar can place both start and stop. Milliseconds stay 0
        // from day().
        final Calendar parsed = Calendar.getInstance(zone);
        parsed.setTime(time);
        final Calendar result = (Calendar) day.clone();
        result.set(Calendar.HOUR_OF_DAY, parsed.get(Calendar.HOUR_OF_DAY));
        result.set(Calendar.MINUTE, parsed.get(Calendar.MINUTE));
        result.set(Calendar.SECOND, parsed.get(Calendar.SECOND));
        return result.getTime();
    }

    /**
     * Using 400 per year keeps the key increasing, since a day of the year never exceeds 366.
     * Within one year, consecutive days differ by 1. The key uses the device's zone.
     */
    private static int dayNumber(Date date) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.YEAR) * 400 + calendar.get(Calendar.DAY_OF_YEAR);
    }

    public class TimeFeedRequest extends XmlRequest<List<TimeItem>> {

        public TimeFeedRequest(Response.Listener<List<TimeItem>> listener, Response.ErrorListener errorListener) {
            super(_feed, new GenericXmlItemHandler(_itemTagName, collectItemTags(), null), listener, errorListener);
            setRetryPolicy(new QuavaRenRetryPolicy());
        }

        @Override
        public final List<TimeItem> createFromXmlHandler(XmlItemHandler handler) {
            // The feed-wide zone is worked out once; per-item zones replace it inside the loop.
            final TimeZone feedZone = timeZone(_timeZoneValue, _isTimeZoneEtmValue);
            // Epoch time codes, and day codes outside the five handled by day(), mean the time
            // already carries its date, so placing it on a day is skipped.
            final boolean isDated = _timeCode == 1 || _timeCode == 2
                    || !(_dayCode == 0 || _dayCode == 2 || _dayCode == 3 || _dayCode == 4 || _dayCode == 6);
            final ArrayList<TimeItem> items = new ArrayList<>(handler.size());
            for (int idx = 0; idx < handler.size(); ++idx) {
                final TimeZone zone = _isTimeZoneByItem
                        ? timeZone(value(handler, idx, _timeZoneTag), _isTimeZoneEtmValue) : feedZone;
                Date start = parseTime(value(handler, idx, _startTag), _startTag, zone);
                Date stop = _stopTag != null ? parseTime(value(handler, idx, _stopTag), _stopTag, zone) : null;
                // An undated item whose day can't be read loses its start and is dropped just
                // below. Its stop is cleared as well.
                if (start != null && !isDated) {
                    final Calendar day = day(value(handler, idx, _dayTag), zone);
                    start = day != null ? onDay(start, day, zone) : null;
                    stop = day != null && stop != null ? onDay(stop, day, zone) : null;
                }
                if (start == null) {
                    continue;
                }
                // A stop at or before its start is taken as the next day: 23:00 to 01:00 becomes
                // 01:00 on the following day.
                if (stop != null && !stop.after(start)) {
                    stop = new Date(stop.getTime() + 24L * 60 * 60 * 1000);
                }
                final String id = value(handler, idx, _idTag);
                // Without an id tag value, the start in milliseconds is used as the id.
                items.add(new TimeItem(TextUtils.isEmpty(id) ? String.valueOf(start.getTime()) : id,
                        value(handler, idx, _titleTag), value(handler, idx, _subtitleTag),
                        value(handler, idx, _contentTag), value(handler, idx, _imageTag),
                        value(handler, idx, _linkTag), start, stop));
            }
            // Sorting must come before filling stops, so that "next item" means the next one in
            // the schedule.
            Collections.sort(items);

            // a missing stop is the next item's start
            for (int i = 0; i + 1 < items.size(); i++) {
                // The last item has no successor and keeps a null stop.
                final TimeItem item = items.get(i);
                if (item._stopTime == null) {
                    items.set(i, new TimeItem(item._id, item._title, item._subtitle, item._content, item._imageLink,
                            item._link, item._startTime, items.get(i + 1)._startTime));
                }
            }

            return limit(items);
        }

        /** Keeps the items within the limits around the current one (the last one started). */
        private List<TimeItem> limit(ArrayList<TimeItem> items) {
            if (items.isEmpty() || (_limitBefore <= 0 && _limitAfter <= 0)) {
                return items;
            }
            final Date now = new Date();
            int current = 0;
            // current is the last item whose start is not after now. With starts at 8:00, 9:00 and
            // 10:00 and now 9:30, current is 1. If every item is in the future, it stays 0.
            while (current + 1 < items.size() && !now.before(items.get(current + 1)._startTime)) {
                current++;
            }
            int first = 0;
            int last = items.size();
            // This relies on the sorted order. first moves past each item more than _limitBefore
            // days before today. last stops at the first item more than _limitAfter days after
            // today, and the size check keeps that first index.
            if (_isLimitByDay) {
                final int today = dayNumber(now);
                for (int i = 0; i < items.size(); i++) {
                    final int day = dayNumber(items.get(i)._startTime);
                    if (_limitBefore > 0 && day < today - _limitBefore) {
                        first = i + 1;
                    }
                    if (_limitAfter > 0 && day > today + _limitAfter && last == items.size()) {
                        last = i;
                    }
                }
            } else {
                // With current 5, _limitBefore 2 and _limitAfter 1, first is 3 and last is 7, so
                // items 3 to 6 are kept.
                if (_limitBefore > 0) {
                    first = Math.max(0, current - _limitBefore);
                }
                if (_limitAfter > 0) {
                    last = Math.min(items.size(), current + _limitAfter + 1);
                }
            }
            // The sub-list is copied into a new list. An empty window gives an empty list rather
            // than an error.
            return first < last ? new ArrayList<>(items.subList(first, last)) : new ArrayList<>(0);
        }
    }
}
