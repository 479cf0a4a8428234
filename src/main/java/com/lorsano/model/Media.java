package com.lorsano.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * Something the players can open: a live stream, a movie or an episode.
 */
public class Media implements Parcelable {
    public int id;
    public int streamId;
    // episodes carry their name as "title"
    @SerializedName(value = "name", alternate = "title")
    public String name;
    public String streamIcon;
    public String containerExtension;
    /** Set once a list screen has dropped the name's prefix up to ':', which it then leaves alone. */
    public transient boolean prefixDropped;

    public Media() {
    }

    public Media(Parcel in) {
        id = in.readInt();
        streamId = in.readInt();
        name = in.readString();
        streamIcon = in.readString();
        containerExtension = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(streamId);
        dest.writeString(name);
        dest.writeString(streamIcon);
        dest.writeString(containerExtension);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Media> CREATOR = new Creator<Media>() {
        @Override
        public Media createFromParcel(Parcel in) {
            return new Media(in);
        }

        @Override
        public Media[] newArray(int size) {
            return new Media[size];
        }
    };
}
