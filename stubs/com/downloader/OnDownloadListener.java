/*
 * Stand-in for com.downloader.OnDownloadListener (a download library not served on Maven
 * Central); the app's FileDownloader does the downloading.
 */
package com.downloader;

public interface OnDownloadListener {
    void onDownloadComplete();

    void onError(Error error);
}
