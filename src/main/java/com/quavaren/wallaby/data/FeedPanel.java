/*
 * Parcelable description of one panel belonging to an XmlFeed feature. A panel carries either HTML
 * web content or an image URL with a link URL, along with a flag for opening externally and the
 * panel's position. Each public constructor leaves the other variant's fields null. The Parcel
 * constructor and writeToParcel must keep the same field order.
 */
package com.quavaren.wallaby.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.XmlFeed;

public class FeedPanel implements Parcelable {

    public static final Creator<FeedPanel> CREATOR = new Creator<FeedPanel>() {
        @Override
        public FeedPanel createFromParcel(Parcel in) {
            return new FeedPanel(in);
        }

        @Override
        public FeedPanel[] newArray(int size) {
            return new FeedPanel[size];
        }
    };

    public final Feature _feature;
    public final String _webContent;
    public final String _imageUrl;
    public final String _linkUrl;
    public final boolean _openExternal;
    public final int _panelIndex;

    public FeedPanel(XmlFeed feature, String webContent, boolean openExternal, int panelIndex) {
        _feature = feature;
        _webContent = webContent;
        _imageUrl = null;
        _linkUrl = null;
        _openExternal = openExternal;
        _panelIndex = panelIndex;
    }

    public FeedPanel(XmlFeed feature, String imageUrl, String linkUrl, boolean openExternal, int panelIndex) {
        _feature = feature;
        _webContent = null;
        _imageUrl = imageUrl;
        _linkUrl = linkUrl;
        _openExternal = openExternal;
        _panelIndex = panelIndex;
    }

    public FeedPanel(Parcel in) {
        // Feature is read back as a Parcelable using FeedPanel's class loader to resolve its
        // concrete class.
        _feature = in.readParcelable(FeedPanel.class.getClassLoader());
        _webContent = in.readString();
        _imageUrl = in.readString();
        _linkUrl = in.readString();
        // The boolean travels as a byte, 1 for true and 0 for false, matching writeByte in
        // writeToParcel.
        _openExternal = in.readByte() == 1;
        _panelIndex = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(_feature, flags);
        dest.writeString(_webContent);
        dest.writeString(_imageUrl);
        dest.writeString(_linkUrl);
        dest.writeByte((byte) (_openExternal ? 1 : 0));
        dest.writeInt(_panelIndex);
    }
}
