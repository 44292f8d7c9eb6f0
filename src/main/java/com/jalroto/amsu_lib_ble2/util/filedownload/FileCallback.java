/*
 * Saves an HTTP response body to a file in a fixed directory under a fixed name, then passes the
 * file to the subclass through onSuccess. onResponse runs saveFile. saveFile creates the directory
 * if it is missing, copies the body stream in chunks and closes both streams. Any exception on the
 * way, including one thrown by onSuccess, is printed and handed to onFailure. Subclasses must
 * supply onSuccess and Retrofit's onFailure.
 */
package com.jalroto.amsu_lib_ble2.util.filedownload;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class FileCallback implements Callback<ResponseBody> {
    private String destFileDir;       // 目标文件存储的文件夹路径
    private String destFileName;      // 目标文件存储的文件名

    public FileCallback(String destFileDir, String destFileName) {
        this.destFileDir = destFileDir;
        this.destFileName = destFileName;
    }

    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        // A failed write is printed and reported to callers through onFailure.
        try {
            saveFile(response);
        } catch (Exception e) {
            e.printStackTrace();
            onFailure(call, e);
        }
    }

    private File saveFile(Response<ResponseBody> response) throws Exception {
        InputStream is = null;
        // Each read pulls at most 2048*10 = 20480 bytes.
        byte[] buf = new byte[2048*10];
        int len;
        FileOutputStream fos = null;
        try {
            File file = new File(destFileDir);
            if(!file.exists()) {
                // Parent directories are created too. If creation fails, the FileOutputStream
                // below throws and the error reaches onFailure.
                file.mkdirs();
            }
            ResponseBody body = response.body();
            // With a null body (error status) no file is written and the download fails.
            if(body == null)
                throw new IOException("HTTP " + response.code());
            is = body.byteStream();
            file = new File(file, destFileName);
            // An existing file with the same name is truncated and overwritten.
            fos = new FileOutputStream(file);

            if(is != null) {
                while((len = is.read(buf)) != -1) {
                    fos.write(buf, 0, len);
                }
            }
            // onSuccess runs inside the try, before the streams are closed. So an exception it
            // throws also ends up in onFailure.
            onSuccess(file);
            return file;
        }

        finally {
            // The nested finally still closes the output stream when closing the input stream
            // throws.
            try {
                if (is != null)
                    is.close();
            }

            finally {
                if (fos != null)
                    fos.close();
            }
        }
    }

    public abstract void onSuccess(File file);

}
