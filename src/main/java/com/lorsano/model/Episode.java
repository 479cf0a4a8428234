/*
 * An Episode has no fields of its own: its parcel form is Media's, and CREATOR rebuilds it as an
 * Episode rather than a Media.
 */
package com.lorsano.model;

import android.os.Parcel;

public class Episode extends Media {

    public Episode() {
    }

    public Episode(Parcel in) {
        super(in);
    }

    public static final Creator<Episode> CREATOR = new Creator<Episode>() {
        @Override
        public Episode createFromParcel(Parcel in) {
            return new Episode(in);
        }

        @Override
        public Episode[] newArray(int size) {
            return new Episode[size];
        }
    };
}
