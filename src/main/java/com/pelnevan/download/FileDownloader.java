/*
 * Downloads a file asynchronously with OkHttp into a directory, naming it after the last path
 * segment of its URL and resuming from the size of any file already there. One lazily created
 * shared instance holds the client. The listener hears progress as a percentage, then success or
 * failure. A static flag set by stop blocks later downloads, and nothing in this class sets it
 * back to true.
 */
package com.pelnevan.download;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class FileDownloader {
    private static FileDownloader instance;
    private final OkHttpClient client;

    public static boolean shouldContinue  = true;

    public static FileDownloader getInstance() {
        if (instance == null) {
            instance = new FileDownloader();
        }
        return instance;
    }

    private FileDownloader() {
        client = new OkHttpClient();
    }

    public void download(String fileUrl, String targetPath, DownloadListener listener) {
        Log.i("FileDownloader", "shouldContinueDownload: "+shouldContinue);
        // The flag is checked only here, so stop does not interrupt a download already under way.
        if (!shouldContinue) return;
        String savePath = ensureDirectory(targetPath);
        String fileName = fileNameOf(fileUrl);

        File targetFile = new File(savePath, fileName);
        // length() is 0 for a missing file, so a fresh download sends no Range header.
        long downloadedBytes = targetFile.length();

        Request.Builder requestBuilder = new Request.Builder().url(fileUrl);

        // resume a partial download
        if (downloadedBytes > 0) {
            requestBuilder.header("Range", "bytes=" + downloadedBytes + "-");
        }

        Request request = requestBuilder.build();

        // enqueue runs this callback on an OkHttp background thread, so listener methods are
        // called off the caller's thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onFailure();
            }

            @Override
            public void onResponse(Call call, Response response) {

                InputStream inputStream = null;
                FileOutputStream output = null;
                byte[] buffer = new byte[2048];
                int len;

                try {
                    if (!response.isSuccessful()) {
                        response.close();
                        listener.onFailure();
                        return;
                    }
                    // A server that ignores Range answers 200 with the whole file. offset then
                    // stays 0 and the file is rewritten from the start.
                    boolean resumed = response.code() == 206;
                    long offset = resumed ? downloadedBytes : 0;
                    inputStream = response.body().byteStream();
                    // When resuming, adds the bytes already on disk to this response's length: 400
                    // on disk plus 600 gives 1000, and after 100 more bytes the progress is 50.
                    long total = response.body().contentLength() + offset;
                    long current = offset;

                    // Append mode only when resuming, so resumed bytes follow the partial file
                    // already on disk; a full response replaces the file.
                    output = new FileOutputStream(targetFile, resumed);

                    while ((len = inputStream.read(buffer)) != -1) {
                        output.write(buffer, 0, len);
                        current += len;
                        // Float division keeps the fraction before scaling to a percentage;
                        // integer division would give 0 until the end.
                        int progress = (int) (current * 1F / total * 100);
                        listener.onProgress(progress);
                    }

                    output.flush();
                    listener.onSuccess();

                } catch (Exception e) {
                    listener.onFailure();

                } finally {
                    if (inputStream != null) try { inputStream.close(); } catch (IOException ignored) {}
                    if (output != null) try { output.close(); } catch (IOException ignored) {}
                }
            }
        });
    }


    private String ensureDirectory(String path) {
        File dir = new File(path);
        if (!dir.exists()) dir.mkdirs();
        return dir.getAbsolutePath();
    }

    private String fileNameOf(String url) {
        // Takes the text after the last slash: a URL ending in /maps/a.dat gives a.dat. A query
        // string stays in the name, and a URL with no slash is used whole.
        return url.substring(url.lastIndexOf("/") + 1);
    }


    public interface DownloadListener {
        void onSuccess();
        void onProgress(int progress);
        void onFailure();
    }

    public static void stop(){
        shouldContinue =false;
    }
}
