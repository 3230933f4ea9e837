/*
 * A time-stamped content item with an id, text, image, link and optional start and stop times. It
 * can be built directly or from an org.json object with one-letter keys. Items sort by start time,
 * then by title, and the Shareable methods expose the title as the message and the link.
 */
package com.quavaren.wallaby.data;

import com.quavaren.wallaby.ext.JSONObjectKt;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class TimeItem implements Comparable, Shareable {
    public TimeItem(String id, String title, String subtitle, String content,
                    String imageLink, String link, Date startTime, Date stopTime) {
        _id = id;
        _title = title;
        _subtitle = subtitle;
        _content = content;
        _imageLink = imageLink;
        _link = link;
        _startTime = startTime;
        _stopTime = stopTime;
    }

    public TimeItem(JSONObject jsonObject) throws JSONException {
        // The id is required, and getString throws JSONException when it is missing; the other
        // text keys are optional.
        _id = jsonObject.getString("id");
        _title = JSONObjectKt.optStringNull(jsonObject, "t");
        _subtitle = JSONObjectKt.optStringNull(jsonObject, "s");
        _content = JSONObjectKt.optStringNull(jsonObject, "c");
        _imageLink = JSONObjectKt.optStringNull(jsonObject, "i");
        _link = JSONObjectKt.optStringNull(jsonObject, "l");
        // "dt" and "dp" hold epoch milliseconds, because the Date(long) constructor takes
        // milliseconds. A missing key gives a null time.
        _startTime = jsonObject.has("dt") ? new Date(jsonObject.getLong("dt")) : null;
        _stopTime = jsonObject.has("dp") ? new Date(jsonObject.getLong("dp")) : null;
    }

    public final String _id;
    public final String _title;
    public final String _subtitle;
    public final String _content;
    public final String _imageLink;
    public final String _link;
    public final Date _startTime;
    public final Date _stopTime;

    @SuppressWarnings("NullableProblems")
    @Override
    public int compareTo(Object other) {
        // The raw Comparable is cast directly, so comparing with anything other than a TimeItem
        // throws ClassCastException.
        final TimeItem compare = (TimeItem) other;
        // A null start time sorts before any non-null one, and two nulls are equal. For example,
        // null compared with a time of 1000 gives -1.
        int result = _startTime == null || compare._startTime == null
                ? (_startTime == compare._startTime ? 0 : (_startTime == null ? -1 : 1))
                : _startTime.compareTo(compare._startTime);

        // Optional fallback to title compare
        // However, if _startTime is 0, not necessary since its sort order is unknown anyway.
        if (result == 0 && _startTime != null && _startTime.getTime() != 0L && _title != null && compare._title != null) {
            result = _title.compareTo(compare._title);
        }

        return result;
    }

    @Override
    public String getSubject() {
        // These items have no subject; the title alone serves as the share message.
        return null;
    }

    @Override
    public String getFullMessage() {
        return _title;
    }

    @Override
    public String getLink() {
        return _link;
    }
}
