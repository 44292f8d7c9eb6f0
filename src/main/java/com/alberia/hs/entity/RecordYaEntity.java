/*
 * Holds one blood pressure reading, with its id and time, as a Parcelable. The only constructor
 * reads from a Parcel and is protected, so other code obtains instances through CREATOR.
 */
package com.alberia.hs.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class RecordYaEntity implements Parcelable {

    public int id;
    public int diastolicPressure;
    public int systolicPressure;
    public long time;

    public static final Creator<RecordYaEntity> CREATOR = new Creator<RecordYaEntity>() {
        @Override
        public RecordYaEntity createFromParcel(Parcel in) {
            return new RecordYaEntity(in);
        }

        @Override
        public RecordYaEntity[] newArray(int size) {
            return new RecordYaEntity[size];
        }
    };

    /**
     * Order is id, time, systolic, diastolic. This matches writeToParcel even though the two
     * pressure fields are declared in the reverse order.
     */
    protected RecordYaEntity(Parcel in) {
        id = in.readInt();
        time = in.readLong();
        systolicPressure = in.readInt();
        diastolicPressure = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeLong(time);
        dest.writeInt(systolicPressure);
        dest.writeInt(diastolicPressure);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
