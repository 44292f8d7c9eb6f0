/*
 * Holds a picture URL, title, id and timestamp, and carries them as a Parcelable in the order
 * string, int, string, long.
 */
package com.alberia.hs.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class TJBGEntity implements Parcelable {
    public String picture_url;
    public String title;
    public int id;
    public long timestamp;


    /**
     * The read order differs from the declaration order but matches writeToParcel: picture_url,
     * id, title, timestamp.
     */
    protected TJBGEntity(Parcel in) {
        picture_url = in.readString();
        id = in.readInt();
        title = in.readString();
        timestamp = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(picture_url);
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeLong(timestamp);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The only constructor is protected, so outside code creates instances through this creator.
     */
    public static final Creator<TJBGEntity> CREATOR = new Creator<TJBGEntity>() {
        @Override
        public TJBGEntity createFromParcel(Parcel in) {
            return new TJBGEntity(in);
        }

        @Override
        public TJBGEntity[] newArray(int size) {
            return new TJBGEntity[size];
        }
    };
}
