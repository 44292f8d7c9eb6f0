/*
 * Holds a count and a list of Long times. Only count passes through a Parcel, since writeToParcel
 * writes it alone and the Parcel constructor reads it back. As a result, time is null in any
 * parcelled copy.
 */
package com.alberia.hs.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class ExceptionEntity implements Parcelable {
    public int count;
    /**
     * This list is null until it is assigned, because neither constructor sets it.
     */
    public List<Long> time;

    public ExceptionEntity() {
    }

    protected ExceptionEntity(Parcel in) {
        count = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(count);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ExceptionEntity> CREATOR = new Creator<ExceptionEntity>() {
        @Override
        public ExceptionEntity createFromParcel(Parcel in) {
            return new ExceptionEntity(in);
        }

        @Override
        public ExceptionEntity[] newArray(int size) {
            return new ExceptionEntity[size];
        }
    };
}
