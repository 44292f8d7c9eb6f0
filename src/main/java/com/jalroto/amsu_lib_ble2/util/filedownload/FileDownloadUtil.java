/*
 * Downloads a file by its server path through Retrofit over an OkHttp client. The constructor's
 * network interceptor wraps each response body in ProgressBody. ProgressBody counts the bytes as
 * they are read and reports them to the listener given to the constructor. fileDownloadFile sends
 * only success or failure to its own listener. Retrofit delivers both the callback and the
 * progress on ThreadManager's pool, not on the main thread, so UI work in a listener must be
 * posted to the main thread.
 */
package com.jalroto.amsu_lib_ble2.util.filedownload;

import com.jalroto.amsu_lib_ble2.util.ThreadManager;

import java.io.File;
import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

/**
 * Downloads a file from the firmware server, given its path on that server, reporting progress
 * while the body streams in. Callbacks run on a pool thread.
 */
public class FileDownloadUtil {
    /** The server that hands out firmware paths; the system property hs.server overrides it. */
    private static final String BASE_URL = System.getProperty("hs.server", "http://203.0.113.20:8081/");
    /**
     * Built once per instance, so every download made with it shares the same client and the same
     * progress listener.
     */
    private final DownloadService downloadService;

    interface DownloadService {
        @Streaming
        @GET
        Call<ResponseBody> download(@Url String path);
    }

    /**
     * @param progressListener told the progress of every download made with this instance
     */
    public FileDownloadUtil(final OnDownloadListener progressListener) {
        // A network interceptor wraps the body at the point where bytes come off the wire. This
        // way every read of the body passes through the ProgressBody counter.
        OkHttpClient client = new OkHttpClient.Builder().addNetworkInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Response response = chain.proceed(chain.request());
                return response.newBuilder().body(new ProgressBody(response.body(), progressListener)).build();
            }
        }).build();
        // callbackExecutor moves Retrofit's success and failure callbacks off the main thread and
        // onto the shared pool.
        downloadService = new Retrofit.Builder().baseUrl(BASE_URL).client(client)
                .callbackExecutor(ThreadManager.THREAD_POOL_EXECUTOR)
                .build().create(DownloadService.class);
    }

    /**
     * Saves serverFilePath (relative to the server) as destDir/fileName.
     */
    public void fileDownloadFile(String serverFilePath, String destDir, String fileName, final OnDownloadListener listener) {
        // enqueue returns at once; the request runs in the background.
        downloadService.download(serverFilePath).enqueue(new FileCallback(destDir, fileName) {
            @Override
            public void onSuccess(File file) {
                // The per-call listener hears only success or failure. Progress goes to the
                // listener given to the constructor.
                listener.onDownloadSuccess();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                listener.onDownloadFailure();
            }
        });
    }

    private static class ProgressBody extends ResponseBody {
        private final ResponseBody body;
        private final OnDownloadListener listener;
        private BufferedSource source;

        ProgressBody(ResponseBody body, OnDownloadListener listener) {
            this.body = body;
            this.listener = listener;
        }

        @Override
        public MediaType contentType() {
            return body.contentType();
        }

        @Override
        public long contentLength() {
            return body.contentLength();
        }

        @Override
        public BufferedSource source() {
            // Created on the first call and then cached, so repeated source() calls share one
            // running byte count instead of starting from zero again.
            if (source == null) {
                source = Okio.buffer(new ForwardingSource(body.source()) {
                    long downloaded = 0;

                    @Override
                    public long read(Buffer sink, long byteCount) throws IOException {
                        long count = super.read(sink, byteCount);
                        // read returns -1 at the end of the stream. Only reads that actually
                        // delivered bytes are counted and reported.
                        if (count > 0) {
                            downloaded += count;
                            // When the length is unknown (OkHttp reports -1), percent stays 0.
                            // Otherwise, for example, 500 of 2000 bytes gives 500*100/2000 = 25.
                            // Multiplying before dividing keeps the whole percent, and long math
                            // holds large files.
                            long total = contentLength();
                            listener.onDownloadProgress(total > 0 ? downloaded * 100 / total : 0, downloaded, total);
                        }
                        return count;
                    }
                });
            }
            return source;
        }
    }

    public interface OnDownloadListener {
        void onDownloadSuccess();

        void onDownloadProgress(long percent, long downloadSize, long totalSize);

        void onDownloadFailure();
    }
}
