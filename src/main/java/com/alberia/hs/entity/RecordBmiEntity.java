/*
 * Holds one weight record, with its time, fat mass and an int flag, and carries it between
 * components as a Parcelable. Both sides of the parcel use the order id, time, weight, fatMass,
 * isDiy, and changing one side alone breaks reading.
 */
package com.alberia.hs.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class RecordBmiEntity implements Parcelable {
    public int id;
    public float weight;
    public long time;
    public float fatMass;
    public int isDiy;

    public static final Parcelable.Creator<RecordBmiEntity> CREATOR = new Parcelable.Creator<RecordBmiEntity>() {
        @Override
        public RecordBmiEntity createFromParcel(Parcel in) {
            return new RecordBmiEntity(in);
        }

        @Override
        public RecordBmiEntity[] newArray(int size) {
            return new RecordBmiEntity[size];
        }
    };

    /**
     * Leaves every field at 0 for the caller to fill in.
     */
    public RecordBmiEntity() {
    }

    /**
     * The long time is read second. Swapping it with an int would misread all later values.
     */
    protected RecordBmiEntity(Parcel in) {
        id = in.readInt();
        time = in.readLong();
        weight = in.readFloat();
        fatMass = in.readFloat();
        isDiy = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeLong(time);
        dest.writeFloat(weight);
        dest.writeFloat(fatMass);
        dest.writeInt(isDiy);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
