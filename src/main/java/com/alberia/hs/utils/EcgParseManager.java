/*
 * Loads stored ECG recordings and turns them either into a filtered sample list for replay or into
 * arrhythmia findings. parseReplayEcg makes sure a local copy of a remote recording exists. It
 * downloads the file when there is no local copy or when the local size differs from the server's
 * Content-Length, then hands the file to parseRealEcgReplayFile. That method filters each sample
 * and delivers the list through ParseCallback. parseRealEcgFile and parseException instead feed
 * the raw samples to the native EcgNewNDK analysis and copy its findings into an ArhythmiaEntity.
 * Every parse first reads the file header, writes its sample rate into the shared static
 * BleConstants.oneSecondFrame and reinitialises the shared EcgFilterUtil.
 */
package com.alberia.hs.utils;

import android.app.Activity;
import android.os.Environment;
import android.text.TextUtils;

import com.alberia.hs.entity.ArhythmiaEntity;
import com.alberia.hs.request.OkHttpManager;
import com.jalroto.amsu_lib_ble2.constants.BleConstants;
import com.jalroto.amsu_lib_ble2.util.BaseDataUtil;
import com.jalroto.amsu_lib_ble2.util.EcgFilterUtil;
import com.jalroto.amsu_lib_ble2.util.FileWriteHelper;
import com.jalroto.amsu_lib_ble2.util.LogUtil;
import com.jalroto.ecgndk.EcgNewEntity;
import com.jalroto.ecgndk.EcgNewNDK;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class EcgParseManager {

    private final String TAG = "EcgParseManager";
    /**
     * Used only to post ecgReadFile back onto the UI thread after a failed download.
     */
    private Activity context;
    /**
     * Closed by closeReadFile; the parse methods declare local streams with these same names,
     * which shadow the fields and are closed in those methods' own finally blocks.
     */
    private FileInputStream fileInputStream = null;
    private DataInputStream dataInputStream = null;
    /**
     * May be null, as with the one-argument constructor; every use checks for null first, so
     * without a callback the parsed samples and download failures are simply dropped.
     */
    private ParseCallback parseCallback;
    /**
     * Holds the result of the last parseRealEcgReplayFile run started by parseReplayEcg; the
     * download callbacks also write it, so it can change after parseReplayEcg has returned.
     */
    boolean isV6 = false;

    public EcgParseManager(Activity context) {
        this.context = context;
        // Every parse method calls ecgFilterUtil.Initfilter, so both constructors must set this
        // field.
        ecgFilterUtil = EcgFilterUtil.getInstance();
    }

    public EcgParseManager(Activity context, ParseCallback parseCallback) {
        this.context = context;
        this.parseCallback = parseCallback;
        ecgFilterUtil = EcgFilterUtil.getInstance();
    }

    /**
     * 关闭心电原始数据读取的文件输入流
     */
    public void closeReadFile() {
        // Each stream is closed in its own try, so a failure closing the first still lets the
        // second be closed; errors are only logged.
        try {
            if (null != fileInputStream) {
                fileInputStream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e("EcgAct", e.toString());
        }
        try {
            if (null != dataInputStream) {
                dataInputStream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e("EcgAct", e.toString());
        }
    }

    public boolean parseReplayEcg(String path) {
        // Recordings are cached in an hx/ecg folder on external storage; mkdir results are
        // ignored, so a failure surfaces later as a missing file or a failed download.
        final File directory = new File(Environment.getExternalStorageDirectory(), "hx");
        if (!directory.exists()) {
            directory.mkdir();
        }
        final File ecgDirectory = new File(directory, "ecg");
        if (!ecgDirectory.exists()) ecgDirectory.mkdir();

        // An empty path, or the literal text "null", does nothing and returns the flag left by the
        // previous call, which is false on a fresh instance.
        if (TextUtils.isEmpty(path) || TextUtils.equals("null", path)) {
            return isV6;
        }
        // The cache file name is the text after the last slash, so a path ending in /rec/123.dat
        // is cached as 123.dat.
        String fileName = path.substring(path.lastIndexOf("/") + 1);
        final File eFile = new File(ecgDirectory.getPath() + "/" + fileName);
        if (eFile.exists()) {
            try {
                // Only the response's Content-Length is used, compared with the cached file size
                // to decide whether the copy is complete; getContentLength gives -1 when the
                // server sends none, which never equals the length of an existing file, so a fresh
                // download is made.
                URL myUrl = new URL(path);
                HttpURLConnection conn = (HttpURLConnection) myUrl.openConnection();
                int contentLength = conn.getContentLength();
                conn.disconnect();
                if (contentLength == (int) eFile.length()) {
                    // The sizes match, so the cached file is parsed on this thread and its result
                    // is what this call returns.
                    isV6 = parseRealEcgReplayFile(eFile.getAbsolutePath());
                } else {
                    // The download completes through a callback, so this call returns the earlier
                    // isV6 value and the field is updated only when onDownloadSuccess parses the
                    // new file.
                    OkHttpManager.getInstance().download(path, ecgDirectory.getPath(), fileName, new OkHttpManager.OnDownloadListener() {
                        @Override
                        public void onDownloadSuccess(File file) {
                            // Parses the file at the expected cache path rather than the File
                            // passed to the callback.
                            isV6 = parseRealEcgReplayFile(eFile.getAbsolutePath());
                        }

                        @Override
                        public void onDownloading(int progress) {
                        }

                        @Override
                        public void onDownloadFailed(Exception e) {
                            e.printStackTrace();
                            if (parseCallback != null) {
                                // Posted to the UI thread so the receiver can update views.
                                context.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        parseCallback.ecgReadFile();
                                    }
                                });
                            }
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure while checking the server, such as no network, falls back to parsing
                // the cached copy as it stands.
                isV6 = parseRealEcgReplayFile(eFile.getAbsolutePath());
            }
        } else {
            OkHttpManager.getInstance().download(path, ecgDirectory.getPath(), fileName, new OkHttpManager.OnDownloadListener() {
                @Override
                public void onDownloadSuccess(File file) {
                    isV6 = parseRealEcgReplayFile(eFile.getAbsolutePath());
                }

                @Override
                public void onDownloading(int progress) {
                }

                @Override
                public void onDownloadFailed(Exception e) {
                    e.printStackTrace();
                    if (parseCallback != null) {
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                parseCallback.ecgReadFile();
                            }
                        });
                    }
                }
            });
        }
        return isV6;
    }

    /**
     * Runs the native arrhythmia analysis over one recording, passing the fixed argument 4159 in
     * the position where parseException passes a device-dependent gain. A null file, an empty
     * sample list, a null native result or any exception yields a fresh ArhythmiaEntity with
     * nothing set, never null.
     */
    public ArhythmiaEntity parseRealEcgFile(File eFile) {
        ArhythmiaEntity arhythmiaEntity = new ArhythmiaEntity();
        FileInputStream fileInputStream = null;
        DataInputStream dataInputStream = null;
        List<Integer> events = new ArrayList<>();
        try {
            if (null != eFile) {
                try {
                    fileInputStream = new FileInputStream(eFile);
                    dataInputStream = new DataInputStream(fileInputStream);
                    FileWriteHelper.EcgFileHead ecgFileHead = FileWriteHelper.readEcgFileHead(dataInputStream);
                    // Overwrites shared static state that the filter and the native call both
                    // read; parsing another file later replaces it.
                    BleConstants.oneSecondFrame = ecgFileHead.sampleFre;
                    ecgFilterUtil.Initfilter(BleConstants.oneSecondFrame);
                    // Everything after the header is treated as sample data; available() on a file
                    // stream reports the remaining bytes, which are then read in one call.
                    int total = dataInputStream.available();
                    byte[] bytes = new byte[total];
                    dataInputStream.read(bytes);
                    // Each pair of bytes forms one signed 16-bit sample, so 1000 bytes give 500
                    // samples; these samples are not filtered here.
                    for (int i = 0; i < bytes.length; i = i + 2) {
                        events.add((int) BaseDataUtil.getShortByTwoBytes(bytes[i], bytes[i + 1]));
                    }
                    if (events.size() > 0) {
                        // Converts the boxed samples into the double array that the native
                        // analysis takes, together with its length and the sample rate.
                        double[] ecgData = CommonDataUtil.getEcgIntArray(new ArrayList(events));
                        EcgNewEntity ecgNewEntity = EcgNewNDK.getEcgResult(ecgData, ecgData.length, BleConstants.oneSecondFrame, 4159);
                        if (ecgNewEntity != null) {
                            arhythmiaEntity.setLocalEcgData(ecgNewEntity.RR_Tachycardia, ecgNewEntity.RR_Bradycardia, ecgNewEntity.RR_Apb, ecgNewEntity.RR_Pvc, ecgNewEntity.arrest, ecgNewEntity.vt);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } finally {
            if (null != fileInputStream) {
                try {
                    fileInputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (null != dataInputStream) {
                try {
                    dataInputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return arhythmiaEntity;
    }

    private EcgFilterUtil ecgFilterUtil;

    /**
     * Performs the same analysis as parseRealEcgFile, but the last native argument is a gain
     * chosen from the device name. Names starting with AMSU_E use EXCEPTION_V6_GAINK, while
     * AMSU_P, any other name, null or empty keep EXCEPTION_XDT_GAINK.
     */
    public ArhythmiaEntity parseException(File eFile, String deviceName) {
        ArhythmiaEntity arhythmiaEntity = new ArhythmiaEntity();
        FileInputStream fileInputStream = null;
        DataInputStream dataInputStream = null;
        List<Integer> events = new ArrayList<>();
        int mGaink = BleConstants.EXCEPTION_XDT_GAINK;
        //判断异常类型
        if (!TextUtils.isEmpty(deviceName)) {
            if (deviceName.startsWith("AMSU_P")) {
                mGaink = BleConstants.EXCEPTION_XDT_GAINK;
            } else if (deviceName.startsWith("AMSU_E")) {
                mGaink = BleConstants.EXCEPTION_V6_GAINK;
            }
        }
        try {
            if (null != eFile) {
                try {
                    fileInputStream = new FileInputStream(eFile);
                    dataInputStream = new DataInputStream(fileInputStream);
                    FileWriteHelper.EcgFileHead ecgFileHead = FileWriteHelper.readEcgFileHead(dataInputStream);
                    BleConstants.oneSecondFrame = ecgFileHead.sampleFre;
                    ecgFilterUtil.Initfilter(BleConstants.oneSecondFrame);
                    int total = dataInputStream.available();
                    byte[] bytes = new byte[total];
                    dataInputStream.read(bytes);
                    for (int i = 0; i < bytes.length; i = i + 2) {
                        events.add((int) BaseDataUtil.getShortByTwoBytes(bytes[i], bytes[i + 1]));
                    }
                    if (events.size() > 0) {
                        double[] ecgData = CommonDataUtil.getEcgIntArray(new ArrayList(events));
                        EcgNewEntity ecgNewEntity = EcgNewNDK.getEcgResult(ecgData, ecgData.length, BleConstants.oneSecondFrame, mGaink);
                        if (ecgNewEntity != null) {
                            arhythmiaEntity.setLocalEcgData(ecgNewEntity.RR_Tachycardia, ecgNewEntity.RR_Bradycardia, ecgNewEntity.RR_Apb, ecgNewEntity.RR_Pvc, ecgNewEntity.arrest, ecgNewEntity.vt);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } finally {
            if (null != fileInputStream) {
                try {
                    fileInputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (null != dataInputStream) {
                try {
                    dataInputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return arhythmiaEntity;
    }

    /**
     * Reads one cached recording into a list of filtered samples, passes the list to parseCallback
     * on the calling thread, and reports whether the header's gain differs from
     * EXCEPTION_XDT_GAINK. The callback fires even when the path is empty, the file is missing or
     * reading fails, receiving whatever samples were collected, possibly none. The return value
     * stays false unless the header was read.
     */
    public boolean parseRealEcgReplayFile(String path) {
        List<Integer> events = new ArrayList<>();
        FileInputStream fileInputStream = null;
        DataInputStream dataInputStream = null;
        // This local flag is separate from the field of the same name; parseReplayEcg assigns the
        // field from this method's return value.
        boolean isV6 = false;
        if (!TextUtils.isEmpty(path)) {
            File eFile = new File(path);
            if (eFile.exists()) {
                try {
                    fileInputStream = new FileInputStream(eFile);
                    dataInputStream = new DataInputStream(fileInputStream);

                    FileWriteHelper.EcgFileHead ecgFileHead = FileWriteHelper.readEcgFileHead(dataInputStream);
                    BleConstants.oneSecondFrame = ecgFileHead.sampleFre;
                    // Any header gain other than EXCEPTION_XDT_GAINK counts as isV6, so an
                    // unrecognised gain also returns true.
                    if (ecgFileHead.gain != BleConstants.EXCEPTION_XDT_GAINK) {
                        isV6 = true;
                    } else {
                        isV6 = false;
                    }
                    // Initfilter receives the header's rate before the first sample passes through
                    // the filters.
                    ecgFilterUtil.Initfilter(BleConstants.oneSecondFrame);
                    int total = dataInputStream.available();
                    byte[] bytes = new byte[total];
                    dataInputStream.read(bytes);
                    for (int i = 0; i < bytes.length; i = i + 2) {
                        short ecgOrigin = BaseDataUtil.getShortByTwoBytes(bytes[i], bytes[i + 1]);
                        // Each raw sample goes through miniEcgFilterHp and that output through
                        // miniEcgFilterLp, one call of each per sample in file order.
                        int ecgLpFilter = ecgFilterUtil.miniEcgFilterHp(ecgOrigin);
                        int ecgFilter = ecgFilterUtil.miniEcgFilterLp(ecgLpFilter);
                        events.add(ecgFilter);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (null != fileInputStream) {
                        try {
                            fileInputStream.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (null != dataInputStream) {
                        try {
                            dataInputStream.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        if (parseCallback != null) {
            parseCallback.readEcgComplete(events);
        }
        return isV6;
    }

    /**
     * readEcgComplete receives the filtered samples from parseRealEcgReplayFile; ecgReadFile is
     * called on the UI thread when a download started by parseReplayEcg fails.
     */
    public interface ParseCallback {
        void readEcgComplete(List<Integer> events);

        void ecgReadFile();
    }

}
