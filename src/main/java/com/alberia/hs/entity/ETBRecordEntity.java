/*
 * A Parcelable record of readings: eight glucose slots, uric acid, cholesterol, a type code, an
 * id, a timestamp, a custom flag and two note strings. writeToParcel and the Parcel constructor
 * move the fields in one matching order. getTangType turns the recorded glucose slots into a flat
 * list of value and label strings.
 */
package com.alberia.hs.entity;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.alberia.hs.R;

import java.util.ArrayList;
import java.util.List;

public class ETBRecordEntity implements Parcelable {
    public int uricAcidValue;                   //尿酸值
    public float cholesterolTotal;              //胆固醇
    public int type;
    public float beforeDownGlyx;           //凌晨前血糖值
    public float breakfastGlyxBf;          //早餐前血糖值
    public float breakfastGlyxAf;          //早餐后血糖值
    public float lunchGlyxBf;              //午餐前血糖值
    public float lunchGlyxAf;              //午餐后血糖值
    public float dinnerGlyxBf;             //晚餐前血糖值
    public float dinnerGlyxAf;             //晚餐后血糖值
    public float beforeSleepGlyx;          //睡前前血糖值
    public int id;
    public long time;
    public int isDiy;
    public String symptom;//      症状备注
    public String symptomExtend;//症状拓展备注


    /**
     * Fields are read in the order writeToParcel writes them: id, time, uric acid, cholesterol,
     * type, the eight glucose slots, isDiy, then the two notes. Any change to this order must be
     * made on both sides.
     */
    protected ETBRecordEntity(Parcel in) {
        id = in.readInt();
        time = in.readLong();

        uricAcidValue = in.readInt();
        cholesterolTotal = in.readFloat();
        type = in.readInt();

        beforeDownGlyx = in.readFloat();
        breakfastGlyxBf = in.readFloat();
        breakfastGlyxAf = in.readFloat();
        lunchGlyxBf = in.readFloat();
        lunchGlyxAf = in.readFloat();
        dinnerGlyxBf = in.readFloat();
        dinnerGlyxAf = in.readFloat();
        beforeSleepGlyx = in.readFloat();

        isDiy = in.readInt();
        symptom = in.readString();
        symptomExtend=in.readString();

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeLong(time);

        dest.writeInt(uricAcidValue);
        dest.writeFloat(cholesterolTotal);
        dest.writeInt(type);

        dest.writeFloat(beforeDownGlyx);
        dest.writeFloat(breakfastGlyxBf);
        dest.writeFloat(breakfastGlyxAf);
        dest.writeFloat(lunchGlyxBf);
        dest.writeFloat(lunchGlyxAf);
        dest.writeFloat(dinnerGlyxBf);
        dest.writeFloat(dinnerGlyxAf);
        dest.writeFloat(beforeSleepGlyx);

        dest.writeInt(isDiy);
        dest.writeString(symptom);
        dest.writeString(symptomExtend);

    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ETBRecordEntity> CREATOR = new Creator<ETBRecordEntity>() {
        @Override
        public ETBRecordEntity createFromParcel(Parcel in) {
            return new ETBRecordEntity(in);
        }

        @Override
        public ETBRecordEntity[] newArray(int size) {
            return new ETBRecordEntity[size];
        }
    };

    /**
     * The no-argument constructor leaves every number at zero and both notes null, so getTangType
     * returns an empty list for a new record.
     */
    public ETBRecordEntity() {
    }

    /**
     * 把有记录的时间点的血糖值跟时间名称依次放进一个list集合返回
     */
    public List<String> getTangType(Context context) {
        // Builds the list in pairs with the value string first and its label second. The list
        // always has even length, and index 2k is a value while 2k+1 is its label.
        List<String> mTangType = new ArrayList<>();

        // A slot counts only when it is above zero, so zero and negative values are skipped. For
        // example, with only breakfastGlyxBf=5.6 and beforeSleepGlyx=7.1 set, the result is
        // ["5.6", kongfu label, "7.1", shuiqian label].
        if (beforeDownGlyx>0){
            mTangType.add(String.valueOf(beforeDownGlyx));
            mTangType.add(context.getString(R.string.lingchen));
        }

        if (breakfastGlyxBf>0){
            mTangType.add(String.valueOf(breakfastGlyxBf));
            mTangType.add(context.getString(R.string.kongfu));
        }
        if (breakfastGlyxAf>0){
            mTangType.add(String.valueOf(breakfastGlyxAf));
            mTangType.add(context.getString(R.string.zaocanhou));
        }

        if (lunchGlyxBf>0){
            mTangType.add(String.valueOf(lunchGlyxBf));
            mTangType.add(context.getString(R.string.wucanqian));
        }

        if (lunchGlyxAf>0){
            mTangType.add(String.valueOf(lunchGlyxAf));
            mTangType.add(context.getString(R.string.wucanhou));
        }

        if (dinnerGlyxBf>0){
            mTangType.add(String.valueOf(dinnerGlyxBf));
            mTangType.add(context.getString(R.string.wancanqian));
        }

        if (dinnerGlyxAf>0){
            mTangType.add(String.valueOf(dinnerGlyxAf));
            mTangType.add(context.getString(R.string.wancanhou));
        }

        // Slots are appended in this fixed field order whatever their values are, so the list
        // order never depends on the readings themselves.
        if (beforeSleepGlyx>0){
            mTangType.add(String.valueOf(beforeSleepGlyx));
            mTangType.add(context.getString(R.string.shuiqian));
        }

        return mTangType;
    }


}
