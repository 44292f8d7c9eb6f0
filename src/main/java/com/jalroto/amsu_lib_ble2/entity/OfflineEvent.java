/*
 * Holds one stored record of heart rate, cadence, steps and variability figures with its time and
 * package counts; records sort by time.
 */
package com.jalroto.amsu_lib_ble2.entity;

public class OfflineEvent implements Comparable<OfflineEvent>{

    public int id;
    public int leakage;
    public int all;
    public int userId;
    public long time;
    public int hr;
    public int cadence;
    public int step;
    public int sdnn;
    public int pnn50;
    public int rmssd;
    public int pvc;
    public int stepLast;
    public int stepNumTwo;
    public  int type;

    public OfflineEvent(){

    }
    /**
     * time arrives as an int and is widened into the long field; leakage, pvc, stepLast,
     * stepNumTwo and type stay 0 here.
     */
    public OfflineEvent( int all, int id, int userId,int time,
                        int hr, int cadence, int step,
                        int sdnn, int pnn50, int rmssd
                      ){
        this.all = all;
        this.id = id;
        this.userId = userId;
        this.time = time;
        this.hr = hr;
        this.cadence = cadence;
        this.step = step;
        this.sdnn = sdnn;
        this.pnn50 = pnn50;
        this.rmssd = rmssd;
    }

    /**
     * 排序
     */
    @Override
    public int compareTo(OfflineEvent another) {
        // Orders by time ascending with -1, 0 or 1, so sorting puts smaller times first; times 5
        // and 9 give -1.
        if (this.time < another.time) {
            return -1;
        } else if (this.time > another.time) {
            return 1;
        } else {
            return 0;
        }
    }
}
