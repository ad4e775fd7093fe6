/*
 * Stand-in for com.downloader.Error (a download library not served on Maven Central): why a
 * download failed.
 */
package com.downloader;

public class Error {
    private final String mServerErrorMessage;

    public Error(String serverErrorMessage) {
        mServerErrorMessage = serverErrorMessage;
    }

    public String getServerErrorMessage() {
        return mServerErrorMessage;
    }
}
