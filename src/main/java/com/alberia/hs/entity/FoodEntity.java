/*
 * Holds one food entry, with its nutrition values, meal slot, unit, date and flags, and carries it
 * between Android components as a Parcelable. The Parcel constructor reads the fields in exactly
 * the order writeToParcel writes them, so the two lists must change together. The string
 * constructor turns text nutrition values into numbers through CommonDataUtil. setNewFood copies a
 * subset of another entry's fields onto this one.
 */
package com.alberia.hs.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.alberia.hs.utils.CommonDataUtil;

public class FoodEntity implements Parcelable {
    public String foodName;
    public int caloric;
    public int id;
    public int userId;
    public int quantity;
    public int dinnerType;
    public int foodId;
    public String unit;
    public int unitType;
    public int weigh;
    public float carbohydrate;
    public float fat;
    public float protein;
    public int healthLevel;
    public int year;
    public int month;
    public int day;
    /**
     * Starts at 0. The Parcel constructor and setNewFood overwrite it.
     */
    public int isDiy = 0;
    public int collectionId;


    /**
     * Android finds this static field by name to rebuild instances from a Parcel. createFromParcel
     * delegates to the protected constructor.
     */
    public static final Creator<FoodEntity> CREATOR = new Creator<FoodEntity>() {
        @Override
        public FoodEntity createFromParcel(Parcel in) {
            return new FoodEntity(in);
        }

        @Override
        public FoodEntity[] newArray(int size) {
            return new FoodEntity[size];
        }
    };

    /**
     * Copies identity, name, portion, unit, calories, health level, isDiy and collectionId from
     * food. userId, dinnerType, the three macronutrient floats and year, month and day keep their
     * current values. A null food throws NullPointerException.
     */
    public void setNewFood(FoodEntity food) {
        foodId = food.foodId;
        foodName = food.foodName;
        id = food.id;
        quantity = food.quantity;
        unit = food.unit;
        weigh = food.weigh;
        unitType = food.unitType;
        caloric = food.caloric;
        healthLevel = food.healthLevel;
        isDiy = food.isDiy;
        collectionId = food.collectionId;
    }

    public FoodEntity() {
    }

    /**
     * Reads in the same order writeToParcel writes: five ints, then the name and unit strings,
     * then the rest. Moving any read shifts every later value into the wrong field.
     */
    protected FoodEntity(Parcel in) {
        id = in.readInt();
        userId = in.readInt();
        foodId = in.readInt();
        dinnerType = in.readInt();
        quantity = in.readInt();
        foodName = in.readString();
        unit = in.readString();
        weigh = in.readInt();
        unitType = in.readInt();
        caloric = in.readInt();
        carbohydrate = in.readFloat();
        fat = in.readFloat();
        protein = in.readFloat();
        healthLevel = in.readInt();
        year = in.readInt();
        month = in.readInt();
        day = in.readInt();
        isDiy = in.readInt();
        collectionId = in.readInt();
    }

    /**
     * weigh and calories become ints, and the three macronutrient strings become floats, via
     * CommonDataUtil. id, foodId, userId, quantity, dinnerType, the date fields, isDiy and
     * collectionId stay 0.
     */
    public FoodEntity(String foodName, String unit, String weigh, int unit_type, String calories, String carbohydrate
            , String fat, String protein, int health_level) {
        this.foodName = foodName;
        this.unit = unit;
        this.weigh = CommonDataUtil.parseIntValue(weigh);
        this.unitType = unit_type;
        this.caloric = CommonDataUtil.parseIntValue(calories);
        this.carbohydrate = CommonDataUtil.parseFloatValue(carbohydrate);
        this.fat = CommonDataUtil.parseFloatValue(fat);
        this.protein = CommonDataUtil.parseFloatValue(protein);
        this.healthLevel = health_level;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(userId);
        dest.writeInt(foodId);
        dest.writeInt(dinnerType);
        dest.writeInt(quantity);
        dest.writeString(foodName);
        dest.writeString(unit);
        dest.writeInt(weigh);
        dest.writeInt(unitType);
        dest.writeInt(caloric);
        dest.writeFloat(carbohydrate);
        dest.writeFloat(fat);
        dest.writeFloat(protein);
        dest.writeInt(healthLevel);
        dest.writeInt(year);
        dest.writeInt(month);
        dest.writeInt(day);
        dest.writeInt(isDiy);
        dest.writeInt(collectionId);
    }

    @Override
    public int describeContents() {
        // 0 marks that the parcelled content holds no file descriptors.
        return 0;
    }
}
