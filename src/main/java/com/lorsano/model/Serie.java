/*
 * A parcelable series record with an id and text details such as name, cover, plot, director,
 * genre and release date. The Parcel constructor reads the id and then the six strings in exactly
 * the order writeToParcel writes them, so adding or moving a field means changing both in step.
 */
package com.lorsano.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Serie implements Parcelable {
    public int seriesId;
    public String name;
    public String cover;
    public String plot;
    public String director;
    public String genre;
    public String releaseDate;

    public Serie() {
    }

    /**
     * The order must match writeToParcel; a swapped pair would silently put one string in the
     * other's field.
     */
    public Serie(Parcel in) {
        seriesId = in.readInt();
        name = in.readString();
        cover = in.readString();
        plot = in.readString();
        director = in.readString();
        genre = in.readString();
        releaseDate = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(seriesId);
        dest.writeString(name);
        dest.writeString(cover);
        dest.writeString(plot);
        dest.writeString(director);
        dest.writeString(genre);
        dest.writeString(releaseDate);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Serie> CREATOR = new Creator<Serie>() {
        @Override
        public Serie createFromParcel(Parcel in) {
            return new Serie(in);
        }

        @Override
        public Serie[] newArray(int size) {
            return new Serie[size];
        }
    };
}
