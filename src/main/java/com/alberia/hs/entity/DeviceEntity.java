/*
 * A Parcelable description of a device: names, version strings, id, type, signal strength, address
 * and contact strings. The public constructor sets only deviceName and type, which leaves the
 * other strings null and rssi at zero until they are assigned. writeToParcel and the Parcel
 * constructor move all twelve fields in one fixed order, ten strings followed by rssi and type.
 * CREATOR rebuilds copies from that stream.
 */
package com.alberia.hs.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 设备 实体类
 */

public class DeviceEntity implements Parcelable {

    public String deviceName;
    public String remark;
    public String hardwareVersion; //硬件版本, 更新使用
    public String softVersion;//软件版本, 更新使用
    public String id;//设备id, 更新使用

    //设备类型
    public int type;
    public int  rssi;
    public String userdefinedName; //自定义设备名字     更改设备名字使用
    public String address; //设备地址
    public String firmwareVersion; //固件版本号
    public String phone;
    public String name;


    public DeviceEntity(String deviceName, int type) {
        super();
        this.deviceName=deviceName;
        this.type=type;
    }


    /**
     * The read order must match writeToParcel field for field, because parcel values carry no
     * names. Swapping two reads silently puts one field's value into another field.
     */
    protected DeviceEntity(Parcel in) {
        id = in.readString();
        hardwareVersion = in.readString();
        userdefinedName = in.readString();
        firmwareVersion = in.readString();
        deviceName = in.readString();
        address = in.readString();
        remark = in.readString();
        phone = in.readString();
        name = in.readString();
        softVersion = in.readString();
        rssi = in.readInt();
        type = in.readInt();
    }

    public static final Creator<DeviceEntity> CREATOR = new Creator<DeviceEntity>() {
        @Override
        public DeviceEntity createFromParcel(Parcel in) {
            return new DeviceEntity(in);
        }

        @Override
        public DeviceEntity[] newArray(int size) {
            return new DeviceEntity[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(hardwareVersion);
        dest.writeString(userdefinedName);
        dest.writeString(firmwareVersion);
        dest.writeString(deviceName);
        dest.writeString(address);
        dest.writeString(remark);
        dest.writeString(phone);
        dest.writeString(name);
        dest.writeString(softVersion);
        dest.writeInt(rssi);
        dest.writeInt(type);
    }
}
