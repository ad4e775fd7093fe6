/*
 * Stand-in for com.zanjou.http.request.RequestListener (an HTTP library not served on Maven
 * Central). onStart runs on the thread that calls execute, the others on the main thread.
 */
package com.zanjou.http.request;

public interface RequestListener {
    void onStart();

    void onFinish();

    void onConnectionError(Exception ex);

    void onUploadProgress(float progress);
}
