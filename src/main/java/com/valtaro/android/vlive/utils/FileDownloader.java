package com.valtaro.android.vlive.utils;

import com.downloader.Error;
import com.downloader.OnDownloadListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a URL into dir/name on a background thread, through FileUtils.safeCopyToFile, so a
 * partial download never looks cached. The listener is called on that thread.
 */
public class FileDownloader {

    private static FileDownloader mInstance;

    public static FileDownloader getInstance() {
        if (mInstance == null) {
            synchronized (FileDownloader.class) {
                if (mInstance == null) {
                    mInstance = new FileDownloader();
                }
            }
        }
        return mInstance;
    }

    public void download(String url, String dir, String name, OnDownloadListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File file = new File(dir, name);
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(30000);
                    int code = conn.getResponseCode();
                    if (code != HttpURLConnection.HTTP_OK) {
                        listener.onError(new Error(code + " " + conn.getResponseMessage()));
                        return;
                    }
                    try (InputStream in = conn.getInputStream()) {
                        if (!FileUtils.safeCopyToFile(in, file)) {
                            throw new IOException("download failed: " + file);
                        }
                    }
                    listener.onDownloadComplete();
                } catch (IOException e) {
                    listener.onError(new Error(e.getMessage()));
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        }).start();
    }
}
