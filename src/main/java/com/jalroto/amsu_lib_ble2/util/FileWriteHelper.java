package com.jalroto.amsu_lib_ble2.util;

import android.os.Environment;

import com.jalroto.amsu_lib_ble2.BleMainProxy;
import com.jalroto.amsu_lib_ble2.constants.BleConstants;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Records the raw ECG samples of the connected garment to a file: an EcgFileHead, then every
 * sample as a 16-bit value, low byte first.
 */
public class FileWriteHelper {
    private static final String TAG = "FileWriteHelper";
    private static FileWriteHelper mFileWriteHelper;
    private DataOutputStream ecgOut;
    private String ecgFileName;
    private String accFileName;

    public static FileWriteHelper getFileWriteHelper() {
        if (mFileWriteHelper == null) {
            mFileWriteHelper = new FileWriteHelper();
        }
        return mFileWriteHelper;
    }

    /**
     * Path of a new recording file under amsu/cloth on external storage, named by the current
     * time: kind 1 is the ECG file, kind 2 the acceleration file.
     */
    public static String getClolthDeviceLocalFileName(int kind) {
        File dir = new File(Environment.getExternalStorageDirectory(), "amsu/cloth");
        dir.mkdirs();
        String time = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date());
        return new File(dir, time + (kind == 1 ? ".ecg" : ".acc")).getAbsolutePath();
    }

    /**
     * Starts writing the ECG samples to ecgFileName, after the head when writeHead is set. The
     * packet path carries no acceleration data, so accFileName is only handed back on stop.
     */
    public synchronized void startRecordingToFile(String ecgFileName, String accFileName, boolean writeHead) {
        stopRecordingToFileAndGetEcgFileName();
        this.ecgFileName = ecgFileName;
        this.accFileName = accFileName;
        try {
            ecgOut = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(ecgFileName)));
            if (writeHead) {
                EcgFileHead head = new EcgFileHead();
                head.sampleFre = BleConstants.oneSecondFrame;
                boolean isV6 = BleMainProxy.BLE_CUR_CONNECT != null && BleMainProxy.BLE_CUR_CONNECT.type == 2;
                head.gain = isV6 ? BleConstants.EXCEPTION_V6_GAINK : BleConstants.EXCEPTION_XDT_GAINK;
                ecgOut.writeInt(head.sampleFre);
                ecgOut.writeInt(head.gain);
            }
        } catch (IOException e) {
            LogUtil.e(TAG, "startRecordingToFile: " + e);
            ecgOut = null;
            this.ecgFileName = null;
            this.accFileName = null;
        }
    }

    /**
     * Does nothing while not recording.
     */
    public synchronized void writeEcgDataToFile(int[] data) {
        if (ecgOut == null) return;
        try {
            for (int value : data) {
                ecgOut.write(value & 0xFF);
                ecgOut.write((value >> 8) & 0xFF);
            }
        } catch (IOException e) {
            LogUtil.e(TAG, "writeEcgDataToFile: " + e);
        }
    }

    /**
     * Closes the ECG file and returns {ecgFileName, accFileName}, or an empty array when nothing
     * was recording.
     */
    public synchronized String[] stopRecordingToFileAndGetEcgFileName() {
        if (ecgFileName == null) return new String[0];
        try {
            if (ecgOut != null) ecgOut.close();
        } catch (IOException e) {
            LogUtil.e(TAG, "stopRecordingToFile: " + e);
        }
        String[] names = {ecgFileName, accFileName};
        ecgOut = null;
        ecgFileName = null;
        accFileName = null;
        return names;
    }

    public static EcgFileHead readEcgFileHead(DataInputStream in) throws IOException {
        EcgFileHead head = new EcgFileHead();
        head.sampleFre = in.readInt();
        head.gain = in.readInt();
        return head;
    }

    /**
     * Head of a recording: samples per second and counts per millivolt, as two big-endian ints.
     */
    public static class EcgFileHead {
        public int sampleFre;
        public int gain;
    }
}
