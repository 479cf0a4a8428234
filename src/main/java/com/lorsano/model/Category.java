/*
 * A parcelable category with id and name filled by Gson from category_id and category_name. The
 * Parcel constructor reads id, name, length and type in the same order writeToParcel writes them,
 * so any field added must go in the same position in both.
 */
package com.lorsano.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Category implements Parcelable {
    @SerializedName("category_id")
    public int id;
    @SerializedName("category_name")
    public String name;
    /** How many streams or movies the category holds. */
    public int length;
    /** 1 is live TV, 2 movies. */
    public int type = 1;

    /**
     * Gson uses this no-arg constructor, so type stays 1 when the JSON has no type value.
     */
    public Category() {
    }

    public Category(Parcel in) {
        id = in.readInt();
        name = in.readString();
        length = in.readInt();
        type = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeInt(length);
        dest.writeInt(type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Category> CREATOR = new Creator<Category>() {
        @Override
        public Category createFromParcel(Parcel in) {
            return new Category(in);
        }

        @Override
        public Category[] newArray(int size) {
            return new Category[size];
        }
    };
}
