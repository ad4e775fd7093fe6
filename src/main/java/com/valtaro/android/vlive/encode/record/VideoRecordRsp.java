/*
 * Holds a recording result: an output file path and an error code.
 */
package com.valtaro.android.vlive.encode.record;

public class VideoRecordRsp {
    public String mPath;
    public int mErrCode;
}
