/*
 * Groups six ExceptionEntity counters for one ECG result and can send them through a Parcel. The
 * no-argument constructor and setLocalEcgData both fill all six entries with fresh objects.
 * getTotal sums the counts and toString joins them. The Parcel constructor and writeToParcel move
 * the six entries in one fixed order.
 */
package com.alberia.hs.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * ecg
 */

public class ArhythmiaEntity implements Parcelable {
    public ExceptionEntity tachycardia;
    public ExceptionEntity bradycardia;
    public ExceptionEntity apb;
    public ExceptionEntity pvc;
    public ExceptionEntity arrest;
    public ExceptionEntity vt;


    /**
     * All six entries start at zero, so toString works before setLocalEcgData.
     */
    public ArhythmiaEntity(){
        tachycardia=new ExceptionEntity();
        tachycardia.count=0;
        bradycardia=new ExceptionEntity();
        bradycardia.count=0;
        apb=new ExceptionEntity();
        apb.count=0;
        pvc=new ExceptionEntity();
        pvc.count=0;
        arrest=new ExceptionEntity();
        arrest.count=0;
        vt=new ExceptionEntity();
        vt.count=0;
    }
    /**
     * Reads the six entries in exactly the order writeToParcel writes them, and reordering either
     * side shifts counts into the wrong fields. Each entry is rebuilt by ExceptionEntity's own
     * Parcel code, which carries only count, so every time list is null afterwards.
     */
    protected ArhythmiaEntity(Parcel in) {
        tachycardia = in.readParcelable(ExceptionEntity.class.getClassLoader());
        bradycardia = in.readParcelable(ExceptionEntity.class.getClassLoader());
        apb = in.readParcelable(ExceptionEntity.class.getClassLoader());
        pvc = in.readParcelable(ExceptionEntity.class.getClassLoader());
        arrest = in.readParcelable(ExceptionEntity.class.getClassLoader());
        vt = in.readParcelable(ExceptionEntity.class.getClassLoader());
    }

    public static final Creator<ArhythmiaEntity> CREATOR = new Creator<ArhythmiaEntity>() {
        @Override
        public ArhythmiaEntity createFromParcel(Parcel in) {
            return new ArhythmiaEntity(in);
        }

        @Override
        public ArhythmiaEntity[] newArray(int size) {
            return new ArhythmiaEntity[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(tachycardia,flags);
        dest.writeParcelable(bradycardia,flags);
        dest.writeParcelable(apb,flags);
        dest.writeParcelable(pvc,flags);
        dest.writeParcelable(arrest,flags);
        dest.writeParcelable(vt,flags);
    }

    /**
     * Replaces all six entries with new objects rather than updating them, so any time lists held
     * by the old entries are dropped.
     */
    public void setLocalEcgData(int tachycardia, int bradycardia, int apb, int pvc,int arrest,
                                int vt) {
        this.tachycardia = new ExceptionEntity();
        this.tachycardia.count = tachycardia;

        this.bradycardia = new ExceptionEntity();
        this.bradycardia.count = bradycardia;

        this.apb = new ExceptionEntity();
        this.apb.count = apb;

        this.pvc = new ExceptionEntity();
        this.pvc.count = pvc;

        this.arrest = new ExceptionEntity();
        this.arrest.count=arrest;

        this.vt = new ExceptionEntity();
        this.vt.count=vt;
    }

    /**
     * Adds the six counts and skips any entry that is null, which can happen after unparcelling a
     * null entry. For example, counts 2, 0, 1, 0, 0, 3 give 6.
     */
    public int getTotal() {
        int total = 0;
        if (tachycardia!=null)
            total += tachycardia.count;
        if (bradycardia!=null)
            total += bradycardia.count;
        if (apb!=null)
            total += apb.count;
        if (pvc!=null)
            total += pvc.count;
        if (arrest!=null)
            total += arrest.count;
        if (vt!=null)
            total += vt.count;
        return total;
    }

    @Override
    public String toString() {
        // Joins the counts with ';' in field order, so 2, 0, 1, 0, 0, 3 gives "2;0;1;0;0;3". It
        // reads each entry directly, so all six must be non-null.
        return tachycardia.count + ";" + bradycardia.count + ";" + apb.count + ";" + pvc.count+ ";" + arrest.count+ ";" + vt.count;
    }



}
