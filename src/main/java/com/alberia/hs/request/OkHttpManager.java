/*
 * Wraps one OkHttpClient for the app's network calls. getByAsyn puts params in the query string;
 * postByAsyn, putByAsyn and deleteByAsyn send them as a URL-encoded form; postFiles sends a
 * multipart form. Each of these builds a Request and passes it to enqueue, which reads the whole
 * body as text on OkHttp's thread, then posts onSuccess or onFailure to the main looper. download
 * bypasses enqueue: it streams into a temp file, reports percent progress and renames the file
 * into place, all on OkHttp's thread. The single instance is rebuilt whenever the application
 * context changes.
 */
package com.alberia.hs.request;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alberia.hs.MPApp;
import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 网络请求: one OkHttp client whose session cookies persist in SharedPrefsCookiePersistor (LaunchAct reads
 * them to tell a logged-in user). Request callbacks run on the main thread; download callbacks do not.
 */
public class OkHttpManager {

    /**
     * Shared through getInstance, and replaced once its context no longer matches the app context.
     */
    private static OkHttpManager instance;
    /**
     * Captured once per instance from MPApp; getInstance compares it by reference to detect a new
     * Application.
     */
    private final Context context = MPApp.getAppContext();
    private final OkHttpClient client;
    /**
     * Posts every OkHttpCallback result to the main thread, including the missing-file failure
     * from postFiles.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Each enqueue-based call delivers exactly one of these two. onSuccess also receives non-2xx
     * responses, because enqueue never looks at the status code.
     */
    public interface OkHttpCallback {
        void onSuccess(Call call, String result);

        void onFailure(IOException e);
    }

    /**
     * Events arrive on OkHttp's worker thread: any number of onDownloading calls, then one of
     * onDownloadSuccess or onDownloadFailed.
     */
    public interface OnDownloadListener {
        void onDownloadSuccess(File file);

        /** progress in percent */
        void onDownloading(int progress);

        void onDownloadFailed(Exception e);
    }

    /**
     * The cookie jar caches cookies in memory in a SetCookieCache and stores them in
     * SharedPreferences through SharedPrefsCookiePersistor.
     */
    private OkHttpManager() {
        client = new OkHttpClient.Builder()
                .cookieJar(new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(context)))
                .build();
    }

    /** One per Application: a process has one, Robolectric makes a new one for each test. */
    public static synchronized OkHttpManager getInstance() {
        // If MPApp now returns another context, the old client and its cookie jar are dropped and
        // a new pair is built.
        if (instance == null || instance.context != MPApp.getAppContext()) {
            instance = new OkHttpManager();
        }
        return instance;
    }

    /** params go in the query string */
    public void getByAsyn(String url, Map<String, Object> params, OkHttpCallback callback) {
        // HttpUrl.parse returns null for a URL it cannot parse, so newBuilder then throws here on
        // the calling thread.
        HttpUrl.Builder builder = HttpUrl.parse(url).newBuilder();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            // String.valueOf turns a null value into the text "null"; addQueryParameter
            // percent-encodes both key and value.
            builder.addQueryParameter(entry.getKey(), String.valueOf(entry.getValue()));
        }
        enqueue(new Request.Builder().url(builder.build()).build(), callback);
    }

    public void postByAsyn(String url, Map<String, Object> params, OkHttpCallback callback) {
        enqueue(new Request.Builder().url(url).post(form(params)).build(), callback);
    }

    public void putByAsyn(String url, Map<String, Object> params, OkHttpCallback callback) {
        enqueue(new Request.Builder().url(url).put(form(params)).build(), callback);
    }

    public void deleteByAsyn(String url, Map<String, Object> params, OkHttpCallback callback) {
        enqueue(new Request.Builder().url(url).delete(form(params)).build(), callback);
    }

    /** multipart: each file is a part named by its map key, each param a text part; a null file fails the call */
    public void postFiles(String url, Map<String, ?> params, Map<String, File> files, OkHttpCallback callback) {
        // The FORM type makes the body multipart/form-data.
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (Map.Entry<String, ?> entry : params.entrySet()) {
            builder.addFormDataPart(entry.getKey(), String.valueOf(entry.getValue()));
        }
        for (Map.Entry<String, File> entry : files.entrySet()) {
            File file = entry.getValue();
            // A missing file aborts the whole upload before any request is made, and the parts
            // added so far are discarded. The failure is posted so the callback still runs on the
            // main thread.
            if (file == null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure(new IOException("no file was written for " + entry.getKey()));
                    }
                });
                return;
            }
            // Each file goes as application/octet-stream, with its own name as the part's
            // filename, and is read from disk when OkHttp writes the body.
            builder.addFormDataPart(entry.getKey(), file.getName(),
                    RequestBody.create(MediaType.parse("application/octet-stream"), file));
        }
        enqueue(new Request.Builder().url(url).post(builder.build()).build(), callback);
    }

    /** Saves the body as destDir/fileName; the listener is called on OkHttp's thread. */
    public void download(String url, final String destDir, final String fileName, final OnDownloadListener listener) {
        client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onDownloadFailed(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                File file = new File(destDir, fileName);
                // The body is written to fileName.tmp first, so a failed or partial download never
                // takes the final name.
                File tmp = new File(destDir, fileName + ".tmp");
                try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(tmp)) {
                    // This check sits inside the try so an error status also goes through the
                    // catch, which deletes the temp file and reports, for example, "HTTP 404".
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    // contentLength is -1 when the size is unknown. The total > 0 test then skips
                    // progress entirely, which also avoids dividing by zero.
                    long total = response.body().contentLength();
                    long done = 0;
                    byte[] buf = new byte[8192];
                    for (int n; (n = in.read(buf)) != -1; ) {
                        out.write(buf, 0, n);
                        done += n;
                        if (total > 0) {
                            // done * 100 is computed in long, so large files do not overflow:
                            // 4,096 of 8,192 bytes gives 50.
                            listener.onDownloading((int) (done * 100 / total));
                        }
                    }
                } catch (IOException e) {
                    // Errors from closing either stream also land here, after try-with-resources
                    // has closed them.
                    tmp.delete();
                    listener.onDownloadFailed(e);
                    return;
                }
                // renameTo reports failure by returning false rather than throwing, so the result
                // must be checked here.
                if (!tmp.renameTo(file)) {
                    tmp.delete();
                    listener.onDownloadFailed(new IOException("Cannot move " + tmp + " to " + file));
                    return;
                }
                listener.onDownloadSuccess(file);
            }
        });
    }

    /**
     * Shared by the POST, PUT and DELETE helpers; FormBody URL-encodes each key and its
     * String.valueOf text.
     */
    private static RequestBody form(Map<String, Object> params) {
        FormBody.Builder builder = new FormBody.Builder();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            builder.add(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return builder.build();
    }

    private void enqueue(Request request, final OkHttpCallback callback) {
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure(e);
                    }
                });
            }

            @Override
            public void onResponse(final Call call, Response response) {
                final String body;
                try {
                    // string() reads and closes the body on OkHttp's thread, so the main thread
                    // only receives the finished text.
                    body = response.body().string();
                } catch (IOException e) {
                    // A read error goes through the same onFailure as a network error, so the
                    // caller sees a single failure path.
                    onFailure(call, e);
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(call, body);
                    }
                });
            }
        });
    }
}
