/*
 * Parcelable place record with name, contact details, description, image and optional coordinates.
 * It also has a mutable _distance that callers may set so lists sort nearest first. The parcel
 * format writes a presence byte before the coordinates because the LatLng may be null.
 */
package com.quavaren.wallaby.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

public class LocationItem implements Parcelable, Comparable {

    public static final Parcelable.Creator<LocationItem> CREATOR = new Parcelable.Creator<LocationItem>() {
        public LocationItem createFromParcel(Parcel in) {
            return new LocationItem(in);
        }

        public LocationItem[] newArray(int size) {
            return new LocationItem[size];
        }
    };

    public final String _id;
    public final String _name;
    public final String _link;
    public final String _subtitle;
    public final String _description;
    public final String _address;
    public final String _phone;
    public final String _imageLink;
    public final LatLng _location;
    /**
     * Not final: the field constructor leaves it at 0 until a caller assigns it.
     */
    public float _distance;

    public LocationItem(Parcel in) {
        _id = in.readString();
        _name = in.readString();
        _link = in.readString();
        _subtitle = in.readString();
        _description = in.readString();
        _address = in.readString();
        _phone = in.readString();
        _imageLink = in.readString();

        // Flag written by writeToParcel: 1 means two doubles follow and 0 means none. Reading the
        // doubles unconditionally would misalign the trailing _distance.
        byte hasLatLng = in.readByte();
        if (hasLatLng == 1) {
            double latitude = in.readDouble();
            double longitude = in.readDouble();
            _location = new LatLng(latitude, longitude);
        } else {
            _location = null;
        }

        _distance = in.readFloat();
    }

    public LocationItem(String id, String name, String link, String subtitle, String description,
                        String address, String phone, LatLng location, String imageLink) {
        _id = id;
        _name = name;
        _link = link;
        _subtitle = subtitle;
        _description = description;
        _address = address;
        _phone = phone;
        _location = location;
        _imageLink = imageLink;
    }

    @Override
    public int compareTo(Object other) {
        float nextDist = ((LocationItem) other)._distance;
        // Ascending by distance, e.g. 1.5 against 2.0 gives -1. A NaN distance compares as 0
        // against anything here.
        return (_distance < nextDist) ? -1 : ((_distance > nextDist) ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_id);
        dest.writeString(_name);
        dest.writeString(_link);
        dest.writeString(_subtitle);
        dest.writeString(_description);
        dest.writeString(_address);
        dest.writeString(_phone);
        dest.writeString(_imageLink);

        if (_location != null) {
            dest.writeByte((byte)1);
            dest.writeDouble(_location.latitude);
            dest.writeDouble(_location.longitude);
        } else {
            dest.writeByte((byte)0);
        }

        // Written last, matching the final readFloat in the Parcel constructor.
        dest.writeFloat(_distance);
    }
}
