/*
 * A Parcelable summary of one ECG record: id, timestamp, maximum, average and minimum heart rate,
 * an arrhythmia count and a custom flag. writeToParcel and the protected Parcel constructor move
 * the seven fields in the same order. Because that is the only constructor, other code normally
 * builds instances through CREATOR.
 */
package com.alberia.hs.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 心电记录
 */


public class EcgRecordEntity implements Parcelable{
    public int id;
    /**
     * MaxHR, MinHR and arhythmiaTimes are set to 0 explicitly, which is the same as the int
     * default.
     */
    public int MaxHR=0;
    public int AHR;
    public int MinHR=0;
    public long time;
    public int arhythmiaTimes=0;
    public int isDiy;



    protected EcgRecordEntity(Parcel in) {
        id = in.readInt();
        time = in.readLong();
        MaxHR = in.readInt();
        AHR = in.readInt();
        MinHR = in.readInt();
        arhythmiaTimes = in.readInt();
        isDiy=in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeLong(time);
        dest.writeInt(MaxHR);
        dest.writeInt(AHR);
        dest.writeInt(MinHR);
        dest.writeInt(arhythmiaTimes);
        dest.writeInt(isDiy);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<EcgRecordEntity> CREATOR = new Creator<EcgRecordEntity>() {
        @Override
        public EcgRecordEntity createFromParcel(Parcel in) {
            return new EcgRecordEntity(in);
        }

        @Override
        public EcgRecordEntity[] newArray(int size) {
            return new EcgRecordEntity[size];
        }
    };
}
