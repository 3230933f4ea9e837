package com.quavaren.media;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Date;
import java.util.Objects;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An ad-manager (DFP) banner cued by a stream's ad break. The Triton cue point names a feed
 * (custom_scast_1) whose text holds the ad tag; {@link #FEED_PATTERN} reads the ad unit, the size
 * and the "cart" targeting value from it.
 */
public class DfpAd extends PlaylistItem {

    /**
     * Reads an ad tag of the form
     * {@code googletag.defineSlot('/1234/unit', [300, 250], 'div-id') ... .setTargeting('cart', 'value')}:
     * group 1 is the ad unit, group 2 the size ("300, 250"), group 3 the cart.
     */
    public static final Pattern FEED_PATTERN = Pattern.compile(
            "defineSlot\\(\\s*['\"]([^'\"]+)['\"]\\s*,\\s*\\[\\s*(\\d+\\s*,\\s*\\d+)\\s*\\]"
                    + ".*?setTargeting\\(\\s*['\"]cart['\"]\\s*,\\s*['\"]([^'\"]*)['\"]",
            Pattern.DOTALL);

    public final String _adUnit;
    public final String _size;
    public final String _cart;
    public final Date _playedAt;
    public final String _streamName;
    public final int _streamId;

    public DfpAd(@NonNull String adUnit, @Nullable String size, @Nullable String cart, @NonNull Date playedAt,
                 @Nullable String streamName, int streamId) {
        _adUnit = adUnit;
        _size = size == null ? null : size.replaceAll("\\s*,\\s*", ", ");
        _cart = cart;
        _playedAt = playedAt;
        _streamName = streamName == null ? "" : streamName;
        _streamId = streamId;
    }

    public DfpAd(@NonNull JSONObject json) throws JSONException {
        this(json.getString("a"),
                json.optString("s", null),
                json.optString("c", null),
                new Date(json.getLong("t")),
                json.optString("p", ""),
                json.optInt("d", 0));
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
        return 2;
    }

    @NonNull
    @Override
    public final JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("a", _adUnit)
                .put("s", _size)
                .put("c", _cart)
                .put("t", _playedAt.getTime())
                .put("d", _streamId)
                .put("p", _streamName);
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DfpAd that = (DfpAd) o;
        return _adUnit.equals(that._adUnit)
                && Objects.equals(_size, that._size)
                && Objects.equals(_cart, that._cart);
    }

    @Override
    public final int hashCode() {
        return Objects.hash(_adUnit, _size, _cart);
    }

    @NonNull
    @Override
    public final String toString() {
        return "DfpAd[" + _adUnit + " (" + _size + ") cart=" + _cart + " on " + _streamName + " at " + _playedAt + "]";
    }
}
