/*
 * A Parcelable holder for a user's id, nickname, portrait string and last sport time string. The
 * protected Parcel constructor reads the four fields in the same order writeToParcel writes them.
 * It is the only constructor, so other code normally gets instances through CREATOR.
 */
package com.alberia.hs.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class DataShareData implements Parcelable {
    public int id;
    public String nickName;
    public String headPortrait;
    public String lastSportTime;

    protected DataShareData(Parcel in) {
        id = in.readInt();
        nickName = in.readString();
        headPortrait = in.readString();
        lastSportTime=in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(nickName);
        dest.writeString(headPortrait);
        dest.writeString(lastSportTime);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DataShareData> CREATOR = new Creator<DataShareData>() {
        @Override
        public DataShareData createFromParcel(Parcel in) {
            return new DataShareData(in);
        }

        @Override
        public DataShareData[] newArray(int size) {
            return new DataShareData[size];
        }
    };
}
