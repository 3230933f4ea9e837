/*
 * Wraps one post object from a Graph API response. The constructor copies out the id, author,
 * message, date, comments and story tags, and keeps the raw JSONObject. Pictures, link, type and
 * the like and share counts are read from that stored JSON on each call. Parceling writes only the
 * JSON text, and rebuilding runs the constructor again, so every derived field is recomputed the
 * same way. compareTo sorts newer posts before older ones.
 */
package com.quavaren.wallaby.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * A post of a Facebook page, from the Graph API's /{page}/posts (fields id, from, message, story, story_tags,
 * picture, full_picture, link, type, created_time, likes, comments, shares). Newest first when sorted.
 */
public class FacebookPost implements Parcelable, Comparable {
    private static final String TAG = "FacebookPost";

    /**
     * The raw post, kept so the lazy getters and writeToParcel can read fields that are not copied
     * out.
     */
    public final JSONObject _json;
    public final String _id;
    public final String _userId;
    public final String _userName;
    public final String _message;
    public final Date _date;
    public final ArrayList<Comment> _comments;
    public final ArrayList<StoryTag> _storyTags;

    public FacebookPost(JSONObject json) throws JSONException {
        _json = json;
        // "id" is the one required key: getString throws JSONException when it is missing, which
        // fails the whole post. The other fields use opt reads and tolerate absence.
        _id = json.getString("id");
        JSONObject from = json.optJSONObject("from");
        // Without a "from" object both author fields stay null. With one, a missing id or name
        // becomes the empty string from optString.
        _userId = from != null ? from.optString("id") : null;
        _userName = from != null ? from.optString("name") : null;
        // The null fallback keeps a missing message null rather than "".
        _message = json.optString("message", null);
        // A missing created_time reaches parseDate as "", which yields the epoch.
        _date = parseDate(json.optString("created_time"));

        _comments = new ArrayList<>();
        // Only the entries under comments.data are parsed. A non-object entry makes getJSONObject
        // throw, and so does a comment without an id; either failure fails the whole post.
        JSONObject comments = json.optJSONObject("comments");
        JSONArray commentData = comments != null ? comments.optJSONArray("data") : null;
        if (commentData != null) {
            for (int i = 0; i < commentData.length(); i++) {
                _comments.add(new Comment(commentData.getJSONObject(i)));
            }
        }

        // An array of tags, or (older API versions) an object of tag arrays keyed by offset
        _storyTags = new ArrayList<>();
        JSONArray tagArray = json.optJSONArray("story_tags");
        if (tagArray != null) {
            addStoryTags(tagArray);
        } else {
            JSONObject tagObject = json.optJSONObject("story_tags");
            if (tagObject != null) {
                // Each key's array is appended to the one list in the order keys() returns the
                // keys, so the tags are not sorted by offset.
                Iterator<String> keys = tagObject.keys();
                while (keys.hasNext()) {
                    JSONArray tags = tagObject.optJSONArray(keys.next());
                    // A key whose value is not an array is skipped.
                    if (tags != null) {
                        addStoryTags(tags);
                    }
                }
            }
        }
    }

    private void addStoryTags(JSONArray tags) throws JSONException {
        for (int i = 0; i < tags.length(); i++) {
            // Each tag must be an object, or getJSONObject throws. A missing offset or length
            // reads as 0.
            JSONObject tag = tags.getJSONObject(i);
            _storyTags.add(new StoryTag(tag.optInt("offset"), tag.optInt("length")));
        }
    }

    /** Graph API time, e.g. 2019-03-01T17:05:00+0000; the epoch when missing or bad. */
    static Date parseDate(String value) {
        // A null or empty value skips parsing and goes straight to the epoch.
        if (value != null && !value.isEmpty()) {
            try {
                // Locale.US keeps the parse independent of the device's locale. The pattern
                // matches the numeric offset form shown above.
                return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(value);
            } catch (ParseException e) {
                Log.w(TAG, "Invalid date: " + value);
            }
        }
        // Because of this fallback _date is never null, and a post with a bad date sorts after
        // every dated post in newest-first order.
        return new Date(0);
    }

    public String getId() {
        return _id;
    }

    public String getUserId() {
        return _userId;
    }

    public String getUserName() {
        return _userName;
    }

    public JSONObject getJsonObject() {
        return _json;
    }

    public List<StoryTag> getStoryTags() {
        return _storyTags;
    }

    public Date getDate() {
        return _date;
    }

    public String getMessage() {
        return _message;
    }

    /**
     * This getter and the next three read the stored JSON on each call and return null when the
     * key is absent.
     */
    public String getPicture() {
        return _json.optString("picture", null);
    }

    public String getFullPicture() {
        return _json.optString("full_picture", null);
    }

    public String getType() {
        return _json.optString("type", null);
    }

    public String getLink() {
        return _json.optString("link", null);
    }

    public ArrayList<Comment> getComments() {
        return _comments;
    }

    /** likes.summary.total_count when asked for, else the likes listed. */
    public int getNumLikes() {
        // With no likes object the count is 0.
        JSONObject likes = _json.optJSONObject("likes");
        if (likes == null) {
            return 0;
        }
        JSONObject summary = likes.optJSONObject("summary");
        // For example, {"summary":{"total_count":42},"data":[a,b]} gives 42. Without the summary,
        // {"data":[a,b]} gives 2, which counts only the likes that were listed.
        if (summary != null && summary.has("total_count")) {
            return summary.optInt("total_count");
        }
        JSONArray data = likes.optJSONArray("data");
        return data != null ? data.length() : 0;
    }

    public int getNumShares() {
        // A missing shares object gives 0, and so does a missing count.
        JSONObject shares = _json.optJSONObject("shares");
        return shares != null ? shares.optInt("count") : 0;
    }

    /**
     * Searches only the likes listed in likes.data, so a like that is not listed reads as false.
     */
    public boolean hasUserLiked(String userId) {
        JSONObject likes = _json.optJSONObject("likes");
        JSONArray data = likes != null ? likes.optJSONArray("data") : null;
        // A null userId returns false without searching.
        if (userId == null || data == null) {
            return false;
        }
        for (int i = 0; i < data.length(); i++) {
            JSONObject like = data.optJSONObject(i);
            if (like != null && userId.equals(like.optString("id"))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int compareTo(Object other) {
        // The comparison is reversed (the other post's date against this one), so a later post
        // sorts first. Any argument that is not a FacebookPost throws ClassCastException.
        return ((FacebookPost) other)._date.compareTo(_date);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the JSON text is written. createFromParcel parses it again, so comments and story
        // tags are rebuilt rather than parceled.
        dest.writeString(_json.toString());
    }

    public static final Creator<FacebookPost> CREATOR = new Creator<FacebookPost>() {
        @Override
        public FacebookPost createFromParcel(Parcel in) {
            try {
                return new FacebookPost(new JSONObject(in.readString()));
            } catch (JSONException e) {
                // createFromParcel cannot throw a checked exception, so a parse failure surfaces
                // as an unchecked IllegalStateException.
                throw new IllegalStateException("Unparcelable Facebook post", e);
            }
        }

        @Override
        public FacebookPost[] newArray(int size) {
            return new FacebookPost[size];
        }
    };

    /** A bold range of the story text: a person or page named in it. */
    public static class StoryTag {
        /**
         * Offset and length are stored as the tag gives them and are not checked against the
         * story's length.
         */
        public final int _offset;
        public final int _length;

        public StoryTag(int offset, int length) {
            _offset = offset;
            _length = length;
        }

        public int getOffset() {
            return _offset;
        }

        public int getLength() {
            return _length;
        }
    }

    /** A comment on the post (fields id, from, message, created_time, can_remove). */
    public static class Comment {
        public final String _id;
        public final String _userId;
        public final String _userName;
        public final String _message;
        public final Date _date;
        public final boolean _canRemove;

        public Comment(JSONObject json) throws JSONException {
            // As on the post, a missing id throws and fails the whole post that holds this
            // comment.
            _id = json.getString("id");
            JSONObject from = json.optJSONObject("from");
            _userId = from != null ? from.optString("id") : null;
            _userName = from != null ? from.optString("name") : null;
            // Unlike the post's message, a missing comment message becomes "", not null.
            _message = json.optString("message");
            _date = parseDate(json.optString("created_time"));
            // A missing can_remove reads as false.
            _canRemove = json.optBoolean("can_remove");
        }

        public String getId() {
            return _id;
        }

        public String getUserId() {
            return _userId;
        }

        public String getUserName() {
            return _userName;
        }

        public String getMessage() {
            return _message;
        }

        public Date getDate() {
            return _date;
        }

        public boolean canRemove() {
            return _canRemove;
        }
    }
}
