/*
 * An ad entry in the play history, wrapping a cue-point Bundle together with when it played and
 * the stream it came from. toJson writes it as a compact JSON object with one-letter keys, and the
 * JSON constructor reads the same keys back, rebuilding the Bundle by inferring each value's type.
 * Equality and hashing look only at the cue point, so two ads with the same cue data are equal
 * even when their times or streams differ.
 */
package com.quavaren.media;

import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.collection.ArraySet;

import java.util.Date;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class TritonAd extends PlaylistItem {

    public final Bundle _cuePoint;
    public final Date _playedAt;
    public final String _streamName;
    public final int _streamId;

    public TritonAd(Bundle cuePoint, Date playedAt, String streamName, int streamId) {
        _cuePoint = cuePoint;
        _playedAt = playedAt;
        _streamName = streamName;
        _streamId = streamId;
    }

    @Override
    public final Date getPlayedAt() {
        return _playedAt;
    }

    @Override
    public final String getStreamName() {
        return _streamName;
    }

    @Override
    public final int getStreamId() {
        return _streamId;
    }

    @Override
    public final int getPlaylistItemType() {
        return 3;
    }

    @NonNull
    @Override
    public final JSONObject toJson() throws JSONException {
        final JSONObject obj = new JSONObject();

        final JSONObject cueObj = new JSONObject();
        for (String key: _cuePoint.keySet()) {
            // JSONObject.wrap turns arrays, collections and maps into their JSON forms and leaves
            // strings and numbers as they are.
            cueObj.put(key, JSONObject.wrap(_cuePoint.get(key)));
        }

        // Keys: c is the cue object, t the play time in epoch milliseconds, d the stream id and p
        // the stream name.
        obj.put("c", cueObj)
            .put("t", _playedAt.getTime())
            .put("d", _streamId)
            .put("p", _streamName);
        return obj;
    }

    public TritonAd(JSONObject json) throws JSONException {
        // Only d is optional and defaults to 0; a missing c, t or p makes the getter throw
        // JSONException.
        this(jsonToBundle(json.getJSONObject("c")),
                new Date(json.getLong("t")),
                json.getString("p"),
                json.optInt("d", 0));
    }

    @NonNull
    private static Bundle jsonToBundle(JSONObject json) throws JSONException {
        // Sized to the number of JSON keys, since every key ends up in the Bundle.
        final Bundle cue = new Bundle(json.length());
        Iterator<String> iter = json.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            // optDouble gives NaN for a value that can't be read as a number, and optInt
            // truncates, so the two together tell ints from doubles.
            double doubleValue = json.optDouble(key);
            int intValue = json.optInt(key, Integer.MIN_VALUE);
            String stringValue = json.optString(key);

            Log.d("TritonAd", "jsonToBundle " + key + ": " + stringValue + " / " + doubleValue + " / " + intValue);

            // Example: 30 gives int 30, which equals 30.0, so putInt; 2.5 gives int 2, which
            // differs, so putDouble; "abc" gives NaN, so putString.
            if (!Double.isNaN(doubleValue)) {
                if (intValue == doubleValue) {  // add as int -- a double with 0 fraction will match
                    cue.putInt(key, intValue);
                } else {
                    cue.putDouble(key, doubleValue);
                }
            } else if (stringValue != null) {
                cue.putString(key, stringValue);
            }
        }

        return cue;
    }

    /**
     * Recursive comparison: sizes must match, then every key must be in both Bundles with equal
     * values.
     */
    public static boolean equalBundles(Bundle one, Bundle two) {
        if( one.size() != two.size() )
            return false;

        Set<String> valuesOne = one.keySet();
        Set<String> valuesTwo = two.keySet();
        ArraySet<String> union = new ArraySet<>(valuesOne);
        union.addAll(valuesTwo);

        // With equal sizes, walking the union of keys catches any key that only one Bundle has.
        for( String key : union ) {
            if (!(one.containsKey(key) && two.containsKey(key)))
                return false;

            Object valueOne = one.get(key);
            Object valueTwo = two.get(key);
            if( valueOne instanceof Bundle && valueTwo instanceof Bundle &&
                    !equalBundles((Bundle) valueOne, (Bundle) valueTwo)) {
                return false;
            }
            else if( valueOne == null ) {
                if( valueTwo != null ) {
                    return false;
                }
            }
            else if( !valueOne.equals(valueTwo) ) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TritonAd that = (TritonAd) o;
        // Play time, stream name and id are left out of the comparison.
        return equalBundles(_cuePoint, that._cuePoint);
    }

    @Override
    public final int hashCode() {
        int h = 0;
        for (String key : _cuePoint.keySet()) {
            Object value = _cuePoint.get(key);
            // Summing makes the hash independent of key order; a nested Bundle value adds only its
            // key's hash.
            h += Objects.hashCode(key) ^ (value instanceof Bundle ? 0 : Objects.hashCode(value));
        }
        return h;
    }

}
