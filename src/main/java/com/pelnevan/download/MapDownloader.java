/*
 * Looks up the byte length of a remote resource on one background thread and delivers it on the
 * main thread. download queues the lookup. probeLength connects, reads the reported length and
 * hands it to onProgress, or hands an IOException to onError, whose default turns it into -1.
 */
package com.pelnevan.download;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MapDownloader {

    /**
     * A single thread runs queued lookups one at a time, in submission order.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static void download(String fullUrl, DownloadCallback callback) {
        executor.submit(() -> probeLength(fullUrl, callback));
    }

    private static void probeLength(String urlStr, DownloadCallback callback) {
        try {
            URL url = new URL(urlStr);
            URLConnection conn = url.openConnection();
            conn.connect();

            // getContentLength gives -1 when the server reports no length, so onProgress can
            // receive -1 on success too.
            int fileLength = conn.getContentLength(); // bytes
            if (conn instanceof HttpURLConnection) {
                ((HttpURLConnection) conn).disconnect();
            }

            if (callback != null) {
                // Posting to the main looper runs callbacks on the UI thread. A null callback
                // skips the post, but the connection is still made.
                new Handler(Looper.getMainLooper()).post(() -> notifyProgress(callback, fileLength));
            }

        } catch (IOException e) {
            if (callback != null) {
                new Handler(Looper.getMainLooper()).post(() -> notifyError(callback, e));
            }
        }
    }

    private static void notifyProgress(DownloadCallback callback, int value) {
        callback.onProgress(value);
    }

    private static void notifyError(DownloadCallback callback, IOException e) {
        callback.onError(e);
    }

    public interface DownloadCallback {
        void onProgress(int progress);

        /**
         * A failed probe counts as an unknown length unless the caller handles the error itself.
         */
        default void onError(Exception e) {
            onProgress(-1);
        }
    }
}
