/*
 * Describes one playable entry as a Parcelable: a required media Uri, optional file, name, image
 * and id strings, and an extras Bundle that can be set after construction. Equality and hashing
 * rest only on the media Uri, so two items with different names but the same Uri are equal and
 * hash alike.
 */
package com.quavaren.media.service;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class QueueItem implements Parcelable {
    public final Uri _mediaUri;
    public final String _fileUri;
    public final String _name;
    public final String _imageUri;
    public final String _mediaId;

    /**
     * Not final and not set by the constructor; the Creator fills it after building the item, and
     * it may stay null.
     */
    public Bundle _extras;

    public QueueItem(@NonNull Uri mediaUri, @Nullable String uri, @Nullable String name,
              @Nullable String imageUri, @Nullable String mediaId) {
        _mediaUri = mediaUri;
        _fileUri = uri;
        _name = name;
        _imageUri = imageUri;
        _mediaId = mediaId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        // The field order here must match the reads in createFromParcel.
        dest.writeParcelable(_mediaUri, flags);
        dest.writeString(_fileUri);
        dest.writeString(_name);
        dest.writeString(_imageUri);
        dest.writeString(_mediaId);
        dest.writeBundle(_extras);
    }

    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        QueueItem that = (QueueItem) obj;
        return _mediaUri.equals(that._mediaUri);
    }

    public int hashCode() {
        return _mediaUri.hashCode();
    }

    public static final Creator<QueueItem> CREATOR = new Creator<QueueItem>() {
        public QueueItem createFromParcel(Parcel in) {
            Uri uri = in.readParcelable(Uri.class.getClassLoader());
            // The four readString calls are evaluated left to right, so they map in order onto
            // uri, name, imageUri and mediaId.
            QueueItem item = new QueueItem(uri, in.readString(), in.readString(), in.readString(),
                    in.readString());
            item._extras = in.readBundle(QueueItem.class.getClassLoader());
            return item;
        }

        public QueueItem[] newArray(int size) {
            return new QueueItem[size];
        }
    };
}
