/*
 * Holds the summary of one activity record: timestamp, distance, time, calorie, two averaged ints,
 * month, year and sport type. It travels between components as a Parcelable. No public constructor
 * exists, so outside code gets instances only through CREATOR from a Parcel, and it reads the
 * fields through getters. The Parcel constructor and writeToParcel must keep the same field order.
 */
package com.alberia.hs.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class HistoryRecord implements Parcelable{

    private long timestamp;
    private int id;
    private float distance;
    private int time;
    private int month;
    private int year;
    private int AAE;
    private int AHR;
    private float calorie;
    private int sportType;

    /**
     * calorie is read before AHR, which differs from the order the fields are declared in. What
     * must match is writeToParcel's order, not the declarations.
     */
    protected HistoryRecord(Parcel in) {
        timestamp = in.readLong();
        id = in.readInt();
        distance = in.readFloat();
        time = in.readInt();
        month = in.readInt();
        year = in.readInt();
        AAE = in.readInt();
        calorie = in.readFloat();
        AHR = in.readInt();
        sportType = in.readInt();
    }

    /**
     * Writes a long first, then ints and floats. The Parcel constructor reads them back in this
     * exact sequence.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(timestamp);
        dest.writeInt(id);
        dest.writeFloat(distance);
        dest.writeInt(time);
        dest.writeInt(month);
        dest.writeInt(year);

        dest.writeInt(AAE);
        dest.writeFloat(calorie);
        dest.writeInt(AHR);
        dest.writeInt(sportType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<HistoryRecord> CREATOR = new Creator<HistoryRecord>() {
        @Override
        public HistoryRecord createFromParcel(Parcel in) {
            return new HistoryRecord(in);
        }

        @Override
        public HistoryRecord[] newArray(int size) {
            return new HistoryRecord[size];
        }
    };

    /**
     * Leaves out month, year, AAE and sportType, so two records that differ only in those fields
     * print the same.
     */
    @Override
    public String toString() {
        return "HistoryRecord{" +
                "timestamp=" + timestamp +
                ", id=" + id +
                ", distance=" + distance +
                ", time=" + time +
                ", calorie=" + calorie +
                ", AHR=" + AHR +
                '}';
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getId() {
        return id;
    }

    public float getDistance() {
        return distance;
    }

    public int getTime() {
        return time;
    }

    public float getCalorie() {
        return calorie;
    }

    public int getAHR() {
        return AHR;
    }

    public int getMonth() {
        return month;
    }

    public int getYear() {
        return year;
    }

    public int getAAE() {
        return AAE;
    }

    /**
     * Returns sportType. The underscore in the name has no matching field.
     */
    public int getSport_type() {
        return sportType;
    }
}
