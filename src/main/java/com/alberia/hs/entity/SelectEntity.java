/*
 * Pairs a name with a string value and carries the pair between Android components as a
 * Parcelable, writing name first and value second.
 */
package com.alberia.hs.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class SelectEntity implements Parcelable {
    public String name;
    public String value;

    public SelectEntity(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /**
     * Parcel.readString gives back null when null was written, so a null name or value survives
     * the round trip.
     */
    protected SelectEntity(Parcel in) {
        name = in.readString();
        value = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(value);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android finds this field by name when it rebuilds a SelectEntity from a Parcel.
     */
    public static final Creator<SelectEntity> CREATOR = new Creator<SelectEntity>() {
        @Override
        public SelectEntity createFromParcel(Parcel in) {
            return new SelectEntity(in);
        }

        @Override
        public SelectEntity[] newArray(int size) {
            return new SelectEntity[size];
        }
    };
}
