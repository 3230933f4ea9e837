/*
 * Parses one media entry from a JSON response into its date, link, standard-resolution image URL,
 * caption, and the poster's name and picture. Any missing required key throws JSONException from
 * the constructor, so callers get either a complete item or none. Items sort newest first.
 */
package com.quavaren.wallaby.data;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class InstagramItem implements Comparable {

    public final Date _date;
    public final String _link;
    public final String _imageLink;
    public final String _caption;
    public final String _userName;
    public final String _userImageLink;

    public InstagramItem(JSONObject jsonObject) throws JSONException {
        // Required field; throws if missing
        jsonObject.getString("id");

        try {
            // created_time is a string of seconds; multiplying by 1000 gives milliseconds for
            // Date, e.g. "100" becomes 100000. Non-numeric text is turned into a JSONException so
            // callers handle a single exception type.
            long createdTime = Long.parseLong(jsonObject.getString("created_time")) * 1000;
            _date = new Date(createdTime);
        } catch (NumberFormatException e) {
            throw new JSONException("Invalid creation time value: " + e.getMessage());
        }

        _link = jsonObject.getString("link");

        JSONObject images = jsonObject.getJSONObject("images");
        JSONObject standardResolution = images.getJSONObject("standard_resolution");
        _imageLink = standardResolution.getString("url");

        JSONObject caption = jsonObject.optJSONObject("caption");
        // An absent caption object gives an empty string, but a caption object without "text"
        // still throws.
        _caption = caption != null ? caption.getString("text") : "";

        // Required field; throws if missing
        jsonObject.getString("type");

        JSONObject user = jsonObject.getJSONObject("user");
        _userName = user.getString("username");
        _userImageLink = user.getString("profile_picture");
    }

    @Override
    public int compareTo(Object other) {
        // Reversed comparison orders items by descending date.
        return ((InstagramItem) other)._date.compareTo(_date);
    }
}
