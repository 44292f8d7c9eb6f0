/*
 * Plain holder with a getter and a setter for each private field. A scan fills it through the
 * four-argument constructor. The no-argument constructor and the setters serve other paths, such
 * as rows loaded from the device table. type is the only public field and is read directly:
 * FileWriteHelper picks the V6 gain when type is 2.
 */
package com.jalroto.amsu_lib_ble2.entity;

/**
 * A device seen in a scan or stored in the device table. type routes its data: 1 AMSU_P, 2 AMSU_E,
 * 3-5 ETB meter, 6 body-fat scale, 7 blood-pressure cuff. bindType: 0 none, 1 phone, 2 WeChat,
 * 3 email, 4 Facebook, -1 bound by someone else, -3 not supported.
 */
public class BleDevice {
    /**
     * Public rather than private, unlike the other fields. Callers read it without a getter to
     * route data by device kind.
     */
    public int type;
    /**
     * Has a setter only and no getter.
     */
    private int id;
    private String name;
    private String state;
    private String mac;
    private String LEName;
    private int deviceType;
    private int rssi;
    private String hardWareVersion;
    private String softWareVersion;
    private String modelNumber;
    private int battery;
    private int clothDeviceType;
    private int bindType;
    private String userId;
    /** Loaded from the database and not yet seen in a scan. */
    private boolean isDB;

    /**
     * Leaves every field at its default: null strings and 0 ints. So type stays 0 and bindType
     * stays 0 (none) until they are set.
     */
    public BleDevice() {
    }

    /**
     * name and LEName start equal. After that, setName changes only the displayed name and keeps
     * the advertised LEName.
     */
    public BleDevice(String mac, String LEName, int rssi, int type) {
        this.mac = mac;
        this.LEName = LEName;
        this.name = LEName;
        this.rssi = rssi;
        this.type = type;
    }

    public void setId(int id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getState() { return state; }
    public void setState(String state) { this.state = state; }
    public String getMac() { return mac; }
    public void setMac(String mac) { this.mac = mac; }
    public String getLEName() { return LEName; }
    public void setLEName(String LEName) { this.LEName = LEName; }
    public int getDeviceType() { return deviceType; }
    public void setDeviceType(int deviceType) { this.deviceType = deviceType; }
    public int getRssi() { return rssi; }
    public void setRssi(int rssi) { this.rssi = rssi; }
    public String getHardWareVersion() { return hardWareVersion; }
    public void setHardWareVersion(String hardWareVersion) { this.hardWareVersion = hardWareVersion; }
    public String getSoftWareVersion() { return softWareVersion; }
    public void setSoftWareVersion(String softWareVersion) { this.softWareVersion = softWareVersion; }
    public String getModelNumber() { return modelNumber; }
    public void setModelNumber(String modelNumber) { this.modelNumber = modelNumber; }
    public int getBattery() { return battery; }
    public void setBattery(int battery) { this.battery = battery; }
    public int getClothDeviceType() { return clothDeviceType; }
    public void setClothDeviceType(int clothDeviceType) { this.clothDeviceType = clothDeviceType; }
    public int getBindType() { return bindType; }
    public void setBindType(int bindType) { this.bindType = bindType; }
    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }
    public boolean getIsDB() { return isDB; }
    public void setIsDB(boolean isDB) { this.isDB = isDB; }
}
