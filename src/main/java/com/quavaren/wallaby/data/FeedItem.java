/*
 * Holds one feed entry as immutable strings and derives its Date from a raw date string plus an
 * optional per-item pattern. An item can be built from explicit values, from a Parcel, or from a
 * compact JSON object with short keys. toJson and writeToParcel write back only the strings, so
 * the date is parsed again on every rebuild rather than stored. Items sort newest first with
 * titles breaking ties, and the Shareable methods expose the title and a link for sharing.
 */
package com.quavaren.wallaby.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.quavaren.wallaby.ext.JSONObjectKt;

import java.util.Objects;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedItem implements Parcelable, Comparable, Shareable {

    public static final String TAG = FeedItem.class.getSimpleName();

    /**
     * Fallback patterns tried in order after the item's own pattern; SimpleDateFormat keeps
     * mutable parse state, and in this file these instances are only used inside the synchronized
     * parseDateString.
     */
    public static final SimpleDateFormat[] DATE_INPUT_FORMATS = new SimpleDateFormat[] {
            new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US),
            new SimpleDateFormat("EEEE, dd-MMM-yy HH:mm:ss zzz", Locale.US),
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US),
            new SimpleDateFormat("MM/dd/yyyy", Locale.US),
    };

    public static final Parcelable.Creator<FeedItem> CREATOR = new Parcelable.Creator<FeedItem>() {
        public FeedItem createFromParcel(Parcel in) {
            return new FeedItem(in);
        }

        public FeedItem[] newArray(int size) {
            return new FeedItem[size];
        }
    };

    public final String _id;
    public final String _title;
    public final String _link;
    public final String _dateFormat;
    public final String _rawDateString;
    public final Date _date;
    public final String _author;
    public final String _subtitle;
    public final String _content;
    public final String _imageLink;
    public final String _mediaLink;

    /**
     * Reads strings in exactly the order writeToParcel writes them; the Date is not in the parcel
     * and is recomputed from the raw string and pattern.
     */
    public FeedItem(Parcel in) {
        _id = in.readString();
        _title = in.readString();
        _link = in.readString();
        _dateFormat = in.readString();
        _rawDateString = in.readString();
        _date = parseDateString(_rawDateString, _dateFormat);
        _author = in.readString();
        _subtitle = in.readString();
        _content = in.readString();
        _imageLink = in.readString();
        _mediaLink = in.readString();
    }

    public FeedItem(String id, String title, String link, String dateFormat, String rawDateString,
                    String author, String subtitle, String content, String imageLink, String mediaLink) {
        _id = id;
        _title = title;
        _link = link;
        _dateFormat = dateFormat;
        _rawDateString = rawDateString;
        _date = parseDateString(rawDateString, dateFormat);
        _author = author;
        _subtitle = subtitle;
        _content = content;
        _imageLink = imageLink;
        _mediaLink = mediaLink;
    }

    /**
     * Only "id" is read with getString, which throws JSONException when absent; the short keys
     * here are the same ones toJson writes.
     */
    public FeedItem(JSONObject object) throws JSONException {
        _id = object.getString("id");
        _title = JSONObjectKt.optStringNull(object, "t");
        _link = JSONObjectKt.optStringNull(object, "l");
        _dateFormat = JSONObjectKt.optStringNull(object, "df");
        _rawDateString = JSONObjectKt.optStringNull(object, "d");
        _date = parseDateString(_rawDateString, _dateFormat);
        _author = JSONObjectKt.optStringNull(object, "a");
        _subtitle = JSONObjectKt.optStringNull(object, "s");
        _content = JSONObjectKt.optStringNull(object, "c");
        _imageLink = JSONObjectKt.optStringNull(object, "i");
        _mediaLink = JSONObjectKt.optStringNull(object, "m");
    }

    /**
     * Synchronized on the class so the shared DATE_INPUT_FORMATS are never used by two threads at
     * once. A caller-supplied pattern is tried before the fallbacks. A null or empty input, or
     * text no pattern accepts, yields new Date(0), which getDateString and compareTo treat as "no
     * date".
     */
    public static synchronized Date parseDateString(String dateString, String dateFormat) {
        SimpleDateFormat[] simpleDateFormats = DATE_INPUT_FORMATS;
        if (dateFormat != null) {
            simpleDateFormats = new SimpleDateFormat[DATE_INPUT_FORMATS.length + 1];
            simpleDateFormats[0] = new SimpleDateFormat(dateFormat, Locale.US);
            System.arraycopy(DATE_INPUT_FORMATS, 0, simpleDateFormats, 1, DATE_INPUT_FORMATS.length);
        }
        Date date = new Date(0);
        if (!TextUtils.isEmpty(dateString)) {
            try {
                String input = dateString;
                // A trailing UTC marker "Z" is rewritten as the explicit offset "+00:00" before
                // any pattern is tried, while the log messages still show the original text.
                if(input.endsWith("Z")){
                    input = input.substring(0, input.length() - 1) + "+00:00";
                }
                ParseException exception = null;
                // The first formatter that parses wins and returns at once; later patterns are
                // only tried after a ParseException.
                for (DateFormat formatter : simpleDateFormats) {
                    try {
                        return formatter.parse(input);
                    } catch (ParseException e) {
                        exception = e;
                    }
                }
                // Only the last pattern's failure is rethrown, and only so it is logged below; the
                // method then falls through to the epoch date.
                if (exception != null) {
                    throw exception;
                }
            } catch (ParseException e) {
                Log.d(TAG, "DateParseException with input: " + dateString, e);
            } catch (IllegalArgumentException e) {
                Log.d(TAG, "IllegalArgumentException while parsing date: " + e.getMessage(), e);
            }
        }
        return date;
    }

    @Override
    public int compareTo(Object other) {
        // Arguments are reversed so later dates sort first. Equal nonzero dates fall back to
        // ascending title order, while two undated (epoch) items always compare 0 whatever their
        // titles.
        int compare = ((FeedItem) other)._date.compareTo(_date);
        if (compare == 0 && _date.getTime() != 0 && _title != null && ((FeedItem) other)._title != null) {
            return _title.compareTo(((FeedItem) other)._title);
        }
        return compare;
    }

    @Override
    public String getFullMessage() {
        return _title;
    }

    @Override
    public String getLink() {
        // Falls back to _mediaLink when _link is null or empty; getMediaLink below prefers the
        // media link and falls back the other way.
        return TextUtils.isEmpty(_link) ? _mediaLink : _link;
    }

    @Override
    public String getSubject() {
        return null;
    }

    public String getDateString(SimpleDateFormat formatter) {
        // An epoch date means parsing failed or no date was given, so the raw text (possibly null)
        // is returned instead of a formatted epoch.
        if (_date.getTime() == 0) {
            return _rawDateString;
        }
        return formatter.format(_date);
    }

    public String getMediaLink() {
        return TextUtils.isEmpty(_mediaLink) ? _link : _mediaLink;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FeedItem feedItem = (FeedItem) o;

        // Compares the ten stored strings; _date is derived from _rawDateString and _dateFormat,
        // so it needs no separate check. hashCode uses the same ten fields.
        return Objects.equals(_id, feedItem._id) &&
                Objects.equals(_title, feedItem._title) &&
                Objects.equals(_link, feedItem._link) &&
                Objects.equals(_mediaLink, feedItem._mediaLink) &&
                Objects.equals(_dateFormat, feedItem._dateFormat) &&
                Objects.equals(_rawDateString, feedItem._rawDateString) &&
                Objects.equals(_imageLink, feedItem._imageLink) &&
                Objects.equals(_author, feedItem._author) &&
                Objects.equals(_subtitle, feedItem._subtitle) &&
                Objects.equals(_content, feedItem._content);
    }

    @Override
    public int hashCode() {
        return Objects.hash(_id, _title, _link, _dateFormat, _rawDateString,
                _author, _subtitle, _content, _imageLink, _mediaLink);
    }

    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("id", _id);

            // putOpt skips null values, so absent fields stay absent keys and read back through
            // the JSON constructor.
            object.putOpt("t", _title);
            object.putOpt("l", _link);
            object.putOpt("df", _dateFormat);
            object.putOpt("d", _rawDateString);
            object.putOpt("a", _author);
            object.putOpt("s", _subtitle);
            object.putOpt("c", _content);
            object.putOpt("i", _imageLink);
            object.putOpt("m", _mediaLink);

            return object;
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Order must match the Parcel constructor field by field; _date is intentionally not
        // written.
        out.writeString(_id);
        out.writeString(_title);
        out.writeString(_link);
        out.writeString(_dateFormat);
        out.writeString(_rawDateString);
        out.writeString(_author);
        out.writeString(_subtitle);
        out.writeString(_content);
        out.writeString(_imageLink);
        out.writeString(_mediaLink);
    }
}
