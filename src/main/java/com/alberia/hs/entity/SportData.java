/*
 * Holds one sport session. Scalar results such as time, calorie, distance, heart-rate extremes and
 * steps are numbers. Series and text such as hr, ae, ec, cadence and coordinates are strings.
 * Device version strings are also kept. The whole record travels as a Parcelable. The Parcel
 * constructor must read every field in the order writeToParcel writes it, so any new field has to
 * go at the same position in both methods.
 */
package com.alberia.hs.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class SportData implements Parcelable{

    public int id;
    public String uid;
    public long timestamp;
    public int time;
    public float calorie;
    public String sdnn;
    public String pnn50;
    public String rmssd;
    public String cadence;
    public String hr;
    public String ae;
    public String ec;
    public String ecFilePath;
    public String hrrecoveryarr;
    /**
     * These five numeric fields are set to 0 explicitly, which matches Java's default for them.
     */
    public float distance = 0;
    public int ahr = 0;
    public int maxae = 0;
    public int minae = 0;
    public int aae = 0;
    public int sportType;
    public String latitudeLongitude;
    public int maxhr;
    public int minhr;
    public long maxhrTime;
    public long minhrTime;
    public int state;
    public int userStatus;
    /**
     * This and the other fields initialised to "" keep "" only in the empty constructor. The
     * Parcel constructor replaces them with whatever was written, including null.
     */
    public String userStatusReason = "";
    public String userStatusRecord;
    public int steps;
    public String hardwareVersion ="";
    public String firmwareVersion="";
    public String ecabnormalkm = "";

    /**
     * Numeric fields stay 0. Strings stay null except the four set to "".
     */
    public SportData() {

    }

    /**
     * sportType is read before aae, which differs from the order the fields are declared in. It
     * matches writeToParcel, and that match is what keeps later fields aligned.
     */
    protected SportData(Parcel in) {
        id = in.readInt();
        uid = in.readString();
        timestamp = in.readLong();
        time = in.readInt();
        calorie = in.readFloat();
        sdnn = in.readString();
        pnn50 = in.readString();
        rmssd = in.readString();
        cadence = in.readString();
        hr = in.readString();
        ae = in.readString();
        ec = in.readString();
        ecFilePath = in.readString();
        hrrecoveryarr = in.readString();
        distance = in.readFloat();
        ahr = in.readInt();
        maxae = in.readInt();
        minae = in.readInt();
        sportType = in.readInt();
        aae = in.readInt();
        latitudeLongitude = in.readString();
        maxhr = in.readInt();
        minhr = in.readInt();
        maxhrTime = in.readLong();
        minhrTime = in.readLong();
        state = in.readInt();
        userStatus = in.readInt();
        userStatusReason = in.readString();
        userStatusRecord = in.readString();
        steps = in.readInt();
        hardwareVersion = in.readString();
        firmwareVersion = in.readString();
        ecabnormalkm = in.readString();
    }

    /**
     * Nine of the fields are long or float, so each value must be read back with the matching
     * typed read. Reading a long as an int would misalign everything after it.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(uid);
        dest.writeLong(timestamp);
        dest.writeInt(time);
        dest.writeFloat(calorie);
        dest.writeString(sdnn);
        dest.writeString(pnn50);
        dest.writeString(rmssd);
        dest.writeString(cadence);
        dest.writeString(hr);
        dest.writeString(ae);
        dest.writeString(ec);
        dest.writeString(ecFilePath);
        dest.writeString(hrrecoveryarr);
        dest.writeFloat(distance);
        dest.writeInt(ahr);
        dest.writeInt(maxae);
        dest.writeInt(minae);
        dest.writeInt(sportType);
        dest.writeInt(aae);
        dest.writeString(latitudeLongitude);
        dest.writeInt(maxhr);
        dest.writeInt(minhr);
        dest.writeLong(maxhrTime);
        dest.writeLong(minhrTime);
        dest.writeInt(state);
        dest.writeInt(userStatus);
        dest.writeString(userStatusReason);
        dest.writeString(userStatusRecord);
        dest.writeInt(steps);
        dest.writeString(hardwareVersion);
        dest.writeString(firmwareVersion);
        dest.writeString(ecabnormalkm);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up CREATOR by name to rebuild SportData objects from a Parcel.
     */
    public static final Creator<SportData> CREATOR = new Creator<SportData>() {
        @Override
        public SportData createFromParcel(Parcel in) {
            return new SportData(in);
        }

        @Override
        public SportData[] newArray(int size) {
            return new SportData[size];
        }
    };
}
