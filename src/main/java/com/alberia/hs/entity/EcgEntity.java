/*
 * Stores one ECG recording both as a row of the xUtils table ecg_data and as a Parcelable. Its
 * fields hold heart-rate figures with their timestamps, a heart-rate list string, a file path, six
 * abnormality counts and a custom flag. getTotalEx sums the six counts. writeToParcel and the
 * Parcel constructor move all eighteen fields in one matching order.
 */
package com.alberia.hs.entity;

import android.os.Parcel;
import android.os.Parcelable;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * 保存到本地 数据库中的数据
 */
@Table(name = "ecg_data")
public class EcgEntity implements Parcelable {

    /**
     * CREATOR hands the work to the protected Parcel constructor, so parcelled copies go through
     * the same field order.
     */
    public static final Creator<EcgEntity> CREATOR = new Creator<EcgEntity>() {
        @Override
        public EcgEntity createFromParcel(Parcel in) {
            return new EcgEntity(in);
        }

        @Override
        public EcgEntity[] newArray(int size) {
            return new EcgEntity[size];
        }
    };
    /**
     * Length of the recording in seconds.
     */
    @Column(name = "timelong")
    public int timelong; //表示 时间戳
    /**
     * Primary key with autoGen off: the start time, so each recording keeps its own row. Each name
     * value is the stored column; renaming one leaves existing rows under the old column.
     */
    @Column(name = "time",autoGen = false,isId = true)
    public long time;
    @Column(name = "sportdateFormat")
    public String sportdateFormat;
    @Column(name = "maxhr")
    public int maxhr = 0;//最大心率
    @Column(name = "ahr")
    public int ahr;//平均心率
    @Column(name = "minhr")
    public int minhr = 0;//最小心率
    @Column(name = "maxhrTime")
    public long maxhrTime; //最大心率的Unix t时间戳  毫秒
    @Column(name = "minhrTime")
    public long minhrTime; //最小心率的Unix 时间戳  毫秒
    @Column(name = "hrList")
    public String hrList;// 该时间段内的心率值  15,15,15,15,15,15,15,15,15
    @Column(name = "ecgFilePath")
    public String ecgFilePath; //"ecg波形的文件存储位置",
    @Column(name = "arrest")
    public int arrest; //"心跳暂停次数"
    @Column(name = "tachycardia")
    public int tachycardia; //    心动过速
    @Column(name = "bradycardia")
    public int bradycardia;   //     心动过缓
    /**
     * The six count columns match ArhythmiaEntity's counters, but they use the names vpb and
     * ventricularTachycardia where that class uses pvc and vt.
     */
    @Column(name = "vpb")
    public int vpb;   //", 室性早搏
    @Column(name = "apb")
    public int apb;   //   房性早搏
    @Column(name = "ventricularTachycardia")
    public int ventricularTachycardia;  //   室性心动过速
    @Column(name = "ec")
    public String ec;//  0.kb 15,15,15
    @Column(name = "isDiy")
    public int isDiy;//     是否是自定义的  0否  1是 ;

    public EcgEntity(){
    }


    /**
     * Reads the fields in writeToParcel's order. Both methods handle 18 values, and the int, long
     * and String types must line up at each position or every later field reads shifted data.
     */
    protected EcgEntity(Parcel in) {
        timelong = in.readInt();
        time = in.readLong();
        sportdateFormat = in.readString();
        maxhr = in.readInt();
        ahr = in.readInt();
        minhr = in.readInt();
        maxhrTime = in.readLong();
        minhrTime = in.readLong();
        hrList = in.readString();
        ecgFilePath = in.readString();
        arrest = in.readInt();
        tachycardia = in.readInt();
        bradycardia = in.readInt();
        vpb = in.readInt();
        apb = in.readInt();
        ventricularTachycardia = in.readInt();
        ec = in.readString();
        isDiy = in.readInt();
    }

    /**
     * Adds the six count columns as plain ints with no null cases. For example, arrest 1, vpb 3
     * and apb 2, with the others 0, give 6.
     */
    public int getTotalEx(){
        return arrest+tachycardia+bradycardia+vpb+apb+ventricularTachycardia;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(timelong);
        dest.writeLong(time);
        dest.writeString(sportdateFormat);
        dest.writeInt(maxhr);
        dest.writeInt(ahr);
        dest.writeInt(minhr);
        dest.writeLong(maxhrTime);
        dest.writeLong(minhrTime);
        dest.writeString(hrList);
        dest.writeString(ecgFilePath);
        dest.writeInt(arrest);
        dest.writeInt(tachycardia);
        dest.writeInt(bradycardia);
        dest.writeInt(vpb);
        dest.writeInt(apb);
        dest.writeInt(ventricularTachycardia);
        dest.writeString(ec);
        dest.writeInt(isDiy);
    }

    @Override
    public String toString() {
        // Lists every field in declaration order and quotes the four string fields, so a null
        // string prints as 'null'.
        return "EcgEntity{" +
                "timelong=" + timelong +
                ", time=" + time +
                ", sportdateFormat='" + sportdateFormat + '\'' +
                ", maxhr=" + maxhr +
                ", ahr=" + ahr +
                ", minhr=" + minhr +
                ", maxhrTime=" + maxhrTime +
                ", minhrTime=" + minhrTime +
                ", hrList='" + hrList + '\'' +
                ", ecgFilePath='" + ecgFilePath + '\'' +
                ", arrest=" + arrest +
                ", tachycardia=" + tachycardia +
                ", bradycardia=" + bradycardia +
                ", vpb=" + vpb +
                ", apb=" + apb +
                ", ventricularTachycardia=" + ventricularTachycardia +
                ", ec='" + ec + '\'' +
                ", isDiy=" + isDiy +
                '}';
    }

}
