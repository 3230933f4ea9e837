/*
 * Looks up album artwork for a Song with a GET search on its artist and title, then picks one
 * entry from the JSON "results" array. The picker runs its match rules from strictest to loosest,
 * trying each rule first without and then with "The " before the artist, and the first hit wins.
 * The chosen 100x100 artwork link is rewritten to 600x600 and delivered with cache headers taken
 * from the response.
 */
package com.quavaren.wallaby.volley;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.quavaren.media.Song;
import com.radio.station.WAVA.FM.R;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlbumArtLinkRequest extends JsonRequest<String> {

    public final String _artist;
    public final String _title;
    public final Song _song;

    /**
     * The search URL comes from a string resource, and its term query parameter is the artist, a
     * space, then the title, encoded by Uri.Builder.
     */
    public AlbumArtLinkRequest(Context context, Song song, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.GET, Uri.parse(context.getString(R.string.album_art_lookup_url)).buildUpon()
                .appendQueryParameter("term", song._artistName + " " + song._title).build().toString(),
                null,
                listener, errorListener);
        _artist = song._artistName;
        _title = song._title;
        _song = song;
    }

    @Override
    public final Response<String> parseNetworkResponse(NetworkResponse response) {
        try {
            // Uses the charset named in the response headers and falls back to ISO-8859-1 when
            // none is given.
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "ISO-8859-1"));

            JSONObject json = new JSONObject(jsonString);
            JSONArray results = json.getJSONArray("results");
            // The order is exact title, then title substring, then artist alone, so a looser rule
            // applies only when every stricter pass found nothing.
            String value = tryExactMatch(results, false);
            if (value == null) {
                value = tryExactMatch(results, true);
            }
            if (value == null) {
                value = trySubstringMatch(results, false);
            }
            if (value == null) {
                value = trySubstringMatch(results, true);
            }
            if (value == null) {
                value = tryArtistMatch(results, false);
            }
            if (value == null) {
                value = tryArtistMatch(results, true);
            }
            // Finding no match still counts as a success, with an empty link rather than an error.
            if (value == null) {
                value = "";
            }
            // A link ending in 100x100bb.jpg becomes one ending in 600x600bb.jpg, and a link
            // without that token is left unchanged.
            String artwork = value.replace("100x100", "600x600");
            Cache.Entry cacheEntry = HttpHeaderParser.parseCacheHeaders(response);
            return Response.success(artwork, cacheEntry);
        } catch (UnsupportedEncodingException e) {
            ParseError error = new ParseError(e);
            return Response.error(error);
        } catch (JSONException e) {
            ParseError error = new ParseError(e);
            return Response.error(error);
        }
    }

    /**
     * With prependThe set, "Beatles" is compared as "The Beatles". An entry with no artistName
     * reads as "" and never matches a non-empty artist.
     */
    public final String tryArtistMatch(JSONArray results, boolean prependThe) throws JSONException {
        String artistName = _artist;
        if (prependThe) {
            artistName = "The " + _artist;
        }
        int length = results.length();
        for (int i = 0; i < length; i++) {
            JSONObject result = results.getJSONObject(i);
            if (artistName.equalsIgnoreCase(result.optString("artistName"))) {
                return result.getString("artworkUrl100");
            }
        }
        return null;
    }


    /**
     * The title must equal either trackName or trackCensoredName, ignoring case.
     */
    public final String tryExactMatch(JSONArray results, boolean prependThe) throws JSONException {
        String artistName = _artist;
        if (prependThe) {
            artistName = "The " + artistName;
        }
        int length = results.length();
        for (int i = 0; i < length; i++) {
            JSONObject result = results.getJSONObject(i);
            if (artistName.equalsIgnoreCase(result.optString("artistName"))
                    && (_title.equalsIgnoreCase(result.optString("trackName"))
                    || _title.equalsIgnoreCase(result.optString("trackCensoredName")))) {
                return result.getString("artworkUrl100");
            }
        }
        return null;
    }

    public final String trySubstringMatch(JSONArray results, boolean prependThe) throws JSONException {
        String artistName = _artist;
        if (prependThe) {
            artistName = "The " + artistName;
        }
        // Both sides are lowercased with Locale.US, so the title "Yesterday" matches the track
        // "Yesterday (Remastered)". An empty title matches any track by that artist.
        String title = _title.toLowerCase(Locale.US);
        int length = results.length();
        for (int i = 0; i < length; i++) {
            JSONObject result = results.getJSONObject(i);
            if (artistName.equalsIgnoreCase(result.optString("artistName"))
                    && (result.optString("trackName").toLowerCase(Locale.US).contains(title)
                        || result.optString("trackCensoredName").toLowerCase(Locale.US).contains(title))) {
                return result.getString("artworkUrl100");
            }
        }
        return null;
    }
}
