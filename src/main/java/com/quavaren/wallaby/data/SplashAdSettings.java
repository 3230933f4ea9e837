/*
 * Holds splash-ad configuration whose JSON field names match the Java fields, except the private
 * flag, which the Gson annotation maps from "wifionly". Both this class and the nested
 * InternalSettings implement Parcelable so a configuration can be put into an Android Parcel and
 * rebuilt from it. Each writeToParcel writes fields in a fixed order, and the matching CREATOR
 * reads them back in exactly that order. equals and hashCode cover every field, including the
 * nested settings, so two instances match only when the whole configuration is identical.
 */
package com.quavaren.wallaby.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class SplashAdSettings implements Parcelable {
    public int type;
    public int limitHours;
    /**
     * The JSON key "wifionly" differs from the field name, so the annotation is what lets Gson
     * fill this private field; callers read it through isWifiOnly.
     */
    @SerializedName("wifionly")
    private boolean wifiOnly;

    public InternalSettings settings;

    public boolean isWifiOnly() {
        return wifiOnly;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SplashAdSettings that = (SplashAdSettings) o;

        if (type != that.type) return false;
        if (limitHours != that.limitHours) return false;
        if (wifiOnly != that.wifiOnly) return false;
        // The nested settings are compared null-safely: two null settings count as equal, and
        // otherwise the comparison goes to InternalSettings.equals.
        return settings != null ? settings.equals(that.settings) : that.settings == null;

    }

    @Override
    public int hashCode() {
        // The hash is built from the same fields as equals, with the usual multiplier of 31, so
        // equal objects always hash equally; the boolean adds 1 or 0.
        int result = type;
        result = 31 * result + limitHours;
        result = 31 * result + (wifiOnly ? 1 : 0);
        result = 31 * result + (settings != null ? settings.hashCode() : 0);
        return result;
    }

    /**
     * Holds the per-ad payload: several string links, a label, an ad unit and an integer timeout.
     * It has its own field-by-field equality and its own parcel format.
     */
    public static class InternalSettings implements Parcelable {
        public String videoLink;
        public String webLink;
        public String imageLink;
        public String webLinkText;
        public int timeout;
        public String adUnit;
        public String link;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            InternalSettings that = (InternalSettings) o;

            if (timeout != that.timeout) return false;
            // Each string field is compared null-safely, so a field that is null on both sides
            // counts as equal.
            if (videoLink != null ? !videoLink.equals(that.videoLink) : that.videoLink != null)
                return false;
            if (webLink != null ? !webLink.equals(that.webLink) : that.webLink != null)
                return false;
            if (imageLink != null ? !imageLink.equals(that.imageLink) : that.imageLink != null)
                return false;
            if (webLinkText != null ? !webLinkText.equals(that.webLinkText) : that.webLinkText != null)
                return false;
            if (adUnit != null ? !adUnit.equals(that.adUnit) : that.adUnit != null) return false;
            return link != null ? link.equals(that.link) : that.link == null;

        }

        @Override
        public int hashCode() {
            int result = videoLink != null ? videoLink.hashCode() : 0;
            result = 31 * result + (webLink != null ? webLink.hashCode() : 0);
            result = 31 * result + (imageLink != null ? imageLink.hashCode() : 0);
            result = 31 * result + (webLinkText != null ? webLinkText.hashCode() : 0);
            result = 31 * result + timeout;
            result = 31 * result + (adUnit != null ? adUnit.hashCode() : 0);
            result = 31 * result + (link != null ? link.hashCode() : 0);
            return result;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(videoLink);
            dest.writeString(webLink);
            dest.writeString(imageLink);
            dest.writeString(webLinkText);
            dest.writeInt(timeout);
            dest.writeString(adUnit);
            dest.writeString(link);
        }

        public static final Creator<InternalSettings> CREATOR
                = new Creator<InternalSettings>() {
            public InternalSettings createFromParcel(Parcel in) {
                InternalSettings i = new InternalSettings();
                i.videoLink = in.readString();
                i.webLink = in.readString();
                i.imageLink = in.readString();
                i.webLinkText = in.readString();
                i.timeout = in.readInt();
                i.adUnit = in.readString();
                i.link = in.readString();
                return i;
            }

            public InternalSettings[] newArray(int size) {
                return new InternalSettings[size];
            }
        };
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeInt(limitHours);
        // The flag is stored as an int. On reading, only the value 1 becomes true and any other
        // value becomes false.
        int inval = (wifiOnly) ? 1 : 0;
        dest.writeInt(inval);
        // writeParcelable records the class name along with the contents and accepts a null
        // settings object, which then reads back as null.
        dest.writeParcelable(settings, 0);
    }

    public static final Creator<SplashAdSettings> CREATOR
            = new Creator<SplashAdSettings>() {
        public SplashAdSettings createFromParcel(Parcel in) {
            SplashAdSettings i = new SplashAdSettings();
            i.type = in.readInt();
            i.limitHours = in.readInt();
            i.wifiOnly = in.readInt() == 1;
            // The class loader is needed so the InternalSettings class name written by
            // writeParcelable can be resolved when the object is rebuilt.
            i.settings = in.readParcelable(SplashAdSettings.class.getClassLoader());
            return i;
        }

        public SplashAdSettings[] newArray(int size) {
            return new SplashAdSettings[size];
        }
    };
}
