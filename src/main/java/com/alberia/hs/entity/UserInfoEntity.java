/*
 * Holds a user's profile and many health measures, and carries them between components as a
 * Parcelable. The default constructor sets gender and birthday. setAge derives age from a birthday
 * value given as epoch milliseconds. The Parcel constructor and writeToParcel share one fixed
 * field order, in which the identity-type, identifier and zone strings come last.
 */
package com.alberia.hs.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;
import java.util.Date;

public class UserInfoEntity implements Parcelable {


    public long birthday;
    public String headportrait = "";
    public String nickname = "";
    public int gender;
    public int id;
    public int score = 0;
    public float weight = 0;
    public float height = 0;
    /**
     * Set through setAge or from a Parcel. It is not kept in step with birthday automatically.
     */
    public int age;
    public String phone;
    public String idenitty_type;
    public String identifier;
    /**
     * This default survives only in the empty constructor. The Parcel constructor replaces it with
     * the written value.
     */
    public String zone = "86";
    public int waistline;
    public float bodyfat;

    public float tc;
    public float tg;
    public float hdlC;
    public float ldlC;
    public int apoa1;
    public int apob;


    public float fbg;
    public float pbg;
    public float ghb;

    public int dbp;
    public int sbp;

    public int ua;
    public int ket;

    public int hrr;
    public int rhr;
    public float vo2max;
    public int spo2;

    public int dmType;
    public int isGravida;
    public int activites;

    public String dmDate;
    /**
     * Sets gender to 1 and birthday to a fixed epoch-millisecond value. age stays 0 until setAge
     * runs.
     */
    public UserInfoEntity() {
        gender = 1;
        birthday = 315504000000L;
    }

    /**
     * Uses the argument, not the birthday field, and leaves the birthday field unchanged.
     */
    public void setAge(long birthday) {
        age = UserInfoEntity.getAgeByBirth(birthday);
    }

    /**
     * Compares only the calendar years of now and the birth time in the device's default time
     * zone, so month and day do not matter. For example, any birth time in 1990 checked during
     * 2024 gives 34.
     */
    private static int getAgeByBirth(long birthTimeLong) {
        // If anything in the try block throws, this starting value of 25 is returned.
        int age = 25;
        try {
            Date birthTime = new Date(birthTimeLong);
            Calendar today = Calendar.getInstance();
            today.setTime(new Date());
            Calendar birthDate = Calendar.getInstance();
            birthDate.setTime(birthTime);
            // A birth time later than now gives 0 instead of a negative age.
            if (birthDate.after(today)) {
                age = 0;
            } else {
                age = today.get(Calendar.YEAR) - birthDate.get(Calendar.YEAR);
            }
            return age;
        } catch (Exception e) {
            return age;
        }
    }

    /**
     * Reads in writeToParcel's order. idenitty_type, identifier and zone come last, after dmDate,
     * even though they are declared earlier, so new fields must keep both methods aligned.
     */
    protected UserInfoEntity(Parcel in) {
        score = in.readInt();
        age = in.readInt();
        id = in.readInt();
        nickname = in.readString();
        gender = in.readInt();
        weight = in.readFloat();
        height = in.readFloat();
        birthday = in.readLong();
        headportrait = in.readString();
        phone = in.readString();

        waistline = in.readInt();
        bodyfat = in.readFloat();

        tc = in.readFloat();
        tg = in.readFloat();
        hdlC = in.readFloat();
        ldlC = in.readFloat();
        apoa1 = in.readInt();
        apob = in.readInt();

        fbg = in.readFloat();
        pbg = in.readFloat();
        ghb = in.readFloat();

        dbp = in.readInt();
        sbp = in.readInt();

        ua = in.readInt();
        ket = in.readInt();

        hrr = in.readInt();
        rhr = in.readInt();
        vo2max = in.readFloat();
        spo2 = in.readInt();

        dmType = in.readInt();
        isGravida = in.readInt();
        activites = in.readInt();
        dmDate = in.readString();

        idenitty_type = in.readString();
        identifier = in.readString();
        zone = in.readString();
    }

    /**
     * Fixes the wire order for the Parcel constructor. Strings, ints, floats and the long birthday
     * must each be read back with the matching typed read.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(score);
        dest.writeInt(age);
        dest.writeInt(id);
        dest.writeString(nickname);
        dest.writeInt(gender);
        dest.writeFloat(weight);
        dest.writeFloat(height);
        dest.writeLong(birthday);
        dest.writeString(headportrait);
        dest.writeString(phone);


        dest.writeInt(waistline);
        dest.writeFloat(bodyfat);

        dest.writeFloat(tc);
        dest.writeFloat(tg);
        dest.writeFloat(hdlC);
        dest.writeFloat(ldlC);
        dest.writeInt(apoa1);
        dest.writeInt(apob);

        dest.writeFloat(fbg);
        dest.writeFloat(pbg);
        dest.writeFloat(ghb);

        dest.writeInt(dbp);
        dest.writeInt(sbp);

        dest.writeInt(ua);
        dest.writeInt(ket);

        dest.writeInt(hrr);
        dest.writeInt(rhr);
        dest.writeFloat(vo2max);
        dest.writeInt(spo2);

        dest.writeInt(dmType);
        dest.writeInt(isGravida);
        dest.writeInt(activites);
        dest.writeString(dmDate);

        dest.writeString(idenitty_type);
        dest.writeString(identifier);
        dest.writeString(zone);

    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up CREATOR by name to rebuild UserInfoEntity objects from a Parcel.
     */
    public static final Creator<UserInfoEntity> CREATOR = new Creator<UserInfoEntity>() {
        @Override
        public UserInfoEntity createFromParcel(Parcel in) {
            return new UserInfoEntity(in);
        }

        @Override
        public UserInfoEntity[] newArray(int size) {
            return new UserInfoEntity[size];
        }
    };
}
