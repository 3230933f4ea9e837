/*
 * Carries one push message (id, body, link URL and media URL) and lets Android pass it between
 * components as a Parcelable. Equality and hashing cover all four fields with null-tolerant
 * comparisons, so two messages are equal only when every field matches. writeToParcel and CREATOR
 * must stay in step, because the parcel holds the four strings in a fixed order with no names or
 * tags.
 */
package com.quavaren.push.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public class Message implements Parcelable {

    private final String id;
    private final String body;
    private final String linkUrl;
    private final String mediaUrl;

    public Message(String id, String body, String linkUrl, String mediaUrl) {
        this.id = id;
        this.body = body;
        this.linkUrl = linkUrl;
        this.mediaUrl = mediaUrl;
    }

    @Override
    public int describeContents() {
        // No file descriptors or other special objects are written, so no content flags are
        // reported.
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        Message message = (Message) o;
        return Objects.equals(id, message.id) &&
               Objects.equals(body, message.body) &&
               Objects.equals(linkUrl, message.linkUrl) &&
               Objects.equals(mediaUrl, message.mediaUrl);
    }

    public String getBody() {
        return body;
    }

    public String getId() {
        return id;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, body, linkUrl, mediaUrl);
    }

    @Override
    public String toString() {
        return "Message{" +
               "id=" + id +
               ", body='" + body + '\'' +
               ", linkUrl='" + linkUrl + '\'' +
               ", mediaUrl='" + mediaUrl + '\'' +
               '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the parcel layout: id, body, linkUrl, then mediaUrl. writeString accepts
        // null, and readString gives it back as null.
        dest.writeString(id);
        dest.writeString(body);
        dest.writeString(linkUrl);
        dest.writeString(mediaUrl);
    }

    public static final Creator<Message> CREATOR = new Creator<Message>() {
        @Override
        public Message createFromParcel(Parcel source) {
            // Java evaluates constructor arguments left to right, so the four readString calls
            // consume the strings in the order writeToParcel wrote them. Reordering either side
            // would silently swap fields.
            return new Message(source.readString(), source.readString(),
                    source.readString(), source.readString());
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };
}
