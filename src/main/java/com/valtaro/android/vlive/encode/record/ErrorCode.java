/*
 * Integer error codes for recording failures: unknown error, unavailable SD card, and too little
 * disk space.
 */
package com.valtaro.android.vlive.encode.record;

public class ErrorCode {
    public static final int CODE_ERR_UNKNOWN = 101;

    public static final int CODE_ERR_SDCARD_UNAVAILABLE = 102;

    public static final int CODE_ERR_DISK_SPACE_NOT_ENOUGH = 103;
}
