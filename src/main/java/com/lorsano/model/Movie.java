/*
 * A Media with a category id. writeToParcel writes Media's fields first and categoryId last, and
 * the Parcel constructor reads them in that order; CREATOR keeps the result a Movie.
 */
package com.lorsano.model;

import android.os.Parcel;

public class Movie extends Media {
    public int categoryId;

    public Movie() {
    }

    public Movie(Parcel in) {
        super(in);
        // Read last because Media's fields come first in the parcel.
        categoryId = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(categoryId);
    }

    public static final Creator<Movie> CREATOR = new Creator<Movie>() {
        @Override
        public Movie createFromParcel(Parcel in) {
            return new Movie(in);
        }

        @Override
        public Movie[] newArray(int size) {
            return new Movie[size];
        }
    };
}
