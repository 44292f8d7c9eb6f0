/*
 * Bundles one set of summary readings (heart rate, steps, breathing, temperature, signal, stride,
 * time, variability figures and arrhythmia counts) so it can be passed between Android components
 * as a Parcelable. writeToParcel writes seventeen ints in a fixed order, and the Parcel
 * constructor, reached through CREATOR, reads them back in that same order.
 */
package com.jalroto.amsu_lib_ble2.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class SynthesizeEntity implements Parcelable {
    public int hr;
    public int step;
    public int breathe;
    public int temp;
    public int singal;
    public int stride;
    public int time;
    public int RR_Tachycardia;
    public int RR_Bradycardia;
    public int RR_Apb;
    public int RR_Pvc;
    public int arrest;
    public int vt;
    public int allPackage;

    public int sdnn;
    public int pnn50;
    public int rmssd;

    /**
     * Sums the four RR counts only; arrest and vt are not included. For example, 2 tachycardia, 1
     * bradycardia, 0 apb and 3 pvc give 6.
     */
    public int getTotal(){
        return RR_Tachycardia+RR_Bradycardia+RR_Apb+RR_Pvc;
    }

    public SynthesizeEntity(){

    }

    /**
     * Reads fields strictly in writeToParcel's order; reordering or adding a field on one side
     * only would shift every later value into the wrong field.
     */
    protected SynthesizeEntity(Parcel in) {
        hr = in.readInt();
        step = in.readInt();
        breathe = in.readInt();
        sdnn = in.readInt();
        pnn50 = in.readInt();
        rmssd = in.readInt();
        singal = in.readInt();
        temp = in.readInt();
        stride = in.readInt();
        time = in.readInt();
        RR_Tachycardia = in.readInt();
        RR_Bradycardia =in.readInt();
        RR_Apb = in.readInt();
        RR_Pvc = in.readInt();
        allPackage = in.readInt();
        arrest = in.readInt();
        vt = in.readInt();
    }

    @Override
    public int describeContents() {
        // 0 means no special contents such as file descriptors are flattened.
        return 0;
    }

    /**
     * Android requires this public static CREATOR field to rebuild the object when unparcelling.
     */
    public static final Creator<SynthesizeEntity> CREATOR = new Creator<SynthesizeEntity>() {
        @Override
        public SynthesizeEntity createFromParcel(Parcel in) {
            return new SynthesizeEntity(in);
        }

        @Override
        public SynthesizeEntity[] newArray(int size) {
            return new SynthesizeEntity[size];
        }
    };

    @Override
    public String toString() {
        return "SynthesizeEntity{" +
                "hr=" + hr +
                ", step=" + step +
                ", breathe=" + breathe +
                ", sdnn=" + sdnn +
                ", pnn50=" + pnn50 +
                ", rmssd=" + rmssd +
                ", singal=" + singal +
                ", temp=" + temp +
                ", stride=" + stride +
                ", time=" + time +
                ", RR_Tachycardia=" + RR_Tachycardia +
                ", RR_Bradycardia=" + RR_Bradycardia +
                ", RR_Apb=" + RR_Apb +
                ", RR_Pvc=" + RR_Pvc +
                ", arrest=" + arrest +
                ", vt=" + vt +
                ", allPackage=" + allPackage +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(hr);
        dest.writeInt(step);
        dest.writeInt(breathe);
        dest.writeInt(sdnn);
        dest.writeInt(pnn50);
        dest.writeInt(rmssd);
        dest.writeInt(singal);
        dest.writeInt(temp);
        dest.writeInt(stride);
        dest.writeInt(time);
        dest.writeInt(RR_Tachycardia);
        dest.writeInt(RR_Bradycardia);
        dest.writeInt(RR_Apb);
        dest.writeInt(RR_Pvc);
        dest.writeInt(allPackage);
        dest.writeInt(arrest);
        dest.writeInt(vt);

    }
}
