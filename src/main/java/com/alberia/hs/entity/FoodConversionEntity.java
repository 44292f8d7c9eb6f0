/*
 * A Parcelable row that links a food id to a unit string and an int conversionRelation, with its
 * own id. The protected Parcel constructor reads the four fields in writeToParcel's order. Since
 * there is no public constructor, instances come through CREATOR, and FoodDetailEntity keeps a
 * list of them.
 */
package com.alberia.hs.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 *  食物单位换算
 */

public  class FoodConversionEntity implements Parcelable{
    public int id;
    public int foodId;
    public String unit;
    public int conversionRelation;

    protected FoodConversionEntity(Parcel in) {
        id = in.readInt();
        foodId = in.readInt();
        unit = in.readString();
        conversionRelation = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(foodId);
        dest.writeString(unit);
        dest.writeInt(conversionRelation);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<FoodConversionEntity> CREATOR = new Creator<FoodConversionEntity>() {
        @Override
        public FoodConversionEntity createFromParcel(Parcel in) {
            return new FoodConversionEntity(in);
        }

        @Override
        public FoodConversionEntity[] newArray(int size) {
            return new FoodConversionEntity[size];
        }
    };
}
