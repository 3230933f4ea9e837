package com.quavaren.wallaby.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/** A sound the alarm can wake with: a stream (its id) or an audio file. Saved by AlarmManager as JSON. */
public class AlarmAudio implements Parcelable {
    public final String name;
    public final int id;
    public final String link;
    public final boolean isStream;

    public AlarmAudio(String name, int id, String link, boolean isStream) {
        this.name = name;
        this.id = id;
        this.link = link;
        this.isStream = isStream;
    }

    /** {"i": id, "n": name, "l": link, "s": isStream}, as AlarmManager reads it back. */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("i", id);
        json.put("n", name);
        json.put("l", link);
        json.put("s", isStream);
        return json;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeInt(id);
        dest.writeString(link);
        dest.writeInt(isStream ? 1 : 0);
    }

    public static final Creator<AlarmAudio> CREATOR = new Creator<AlarmAudio>() {
        @Override
        public AlarmAudio createFromParcel(Parcel in) {
            return new AlarmAudio(in.readString(), in.readInt(), in.readString(), in.readInt() == 1);
        }

        @Override
        public AlarmAudio[] newArray(int size) {
            return new AlarmAudio[size];
        }
    };
}
