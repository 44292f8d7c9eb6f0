/*
 * Holds speed, maximum, minimum and average heart rate, and an exception value as five ints, and
 * carries them as a Parcelable in that fixed order.
 */
package com.alberia.hs.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class RunDataAbnormalKm implements Parcelable {
    public int speed;
    public int maxHr;
    public int minHr;
    public int avgHr;
    public int exception;

    public static final Creator<RunDataAbnormalKm> CREATOR = new Creator<RunDataAbnormalKm>() {
        @Override
        public RunDataAbnormalKm createFromParcel(Parcel in) {
            return new RunDataAbnormalKm(in);
        }

        @Override
        public RunDataAbnormalKm[] newArray(int size) {
            return new RunDataAbnormalKm[size];
        }
    };

    /**
     * Every field starts at 0 until the caller sets it.
     */
    public RunDataAbnormalKm() {
    }

    /**
     * Mirrors writeToParcel field for field. Adding a field means adding it at the same position
     * in both methods.
     */
    protected RunDataAbnormalKm(Parcel in) {
        speed = in.readInt();
        maxHr = in.readInt();
        minHr = in.readInt();
        avgHr = in.readInt();
        exception = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(speed);
        dest.writeInt(maxHr);
        dest.writeInt(minHr);
        dest.writeInt(avgHr);
        dest.writeInt(exception);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
