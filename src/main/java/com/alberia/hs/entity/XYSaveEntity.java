/*
 * Holds one blood-pressure reading (time, systolic and diastolic values, a status, free text and
 * an int flag for manual entry) and flattens it into an Android Parcel so it can pass between
 * components; CREATOR rebuilds it through the Parcel constructor.
 */
package com.alberia.hs.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class XYSaveEntity implements Parcelable{

    //时间戳
    public long timestamp;
    //收缩压
    public int systolic;
    //舒张压
    public int diastolic;
    //状态
    public String status;
    //其它
    public String other;

    //是否是自己手动输入的
    public int isDiy;

    public XYSaveEntity() {
    }

    /**
     * Reads in exactly the order writeToParcel writes (long, int, int, String, String, int);
     * changing one side without the other shifts every later field.
     */
    protected XYSaveEntity(Parcel in) {
        timestamp = in.readLong();
        systolic = in.readInt();
        diastolic = in.readInt();
        status = in.readString();
        other = in.readString();
        isDiy = in.readInt();
    }

    public static final Creator<XYSaveEntity> CREATOR = new Creator<XYSaveEntity>() {
        @Override
        public XYSaveEntity createFromParcel(Parcel in) {
            return new XYSaveEntity(in);
        }

        @Override
        public XYSaveEntity[] newArray(int size) {
            return new XYSaveEntity[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(timestamp);
        parcel.writeInt(systolic);
        parcel.writeInt(diastolic);
        parcel.writeString(status);
        parcel.writeString(other);
        parcel.writeInt(isDiy);
    }
}
