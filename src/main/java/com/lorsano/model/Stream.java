/*
 * A Media with a category id. writeToParcel appends categoryId after Media's fields and the Parcel
 * constructor reads it back last, so a Stream survives a Parcel round trip with its type and
 * category.
 */
package com.lorsano.model;

import android.os.Parcel;

public class Stream extends Media {
    public int categoryId;

    public Stream() {
    }

    public Stream(Parcel in) {
        super(in);
        categoryId = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(categoryId);
    }

    public static final Creator<Stream> CREATOR = new Creator<Stream>() {
        @Override
        public Stream createFromParcel(Parcel in) {
            return new Stream(in);
        }

        @Override
        public Stream[] newArray(int size) {
            return new Stream[size];
        }
    };
}
