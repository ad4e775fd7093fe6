package com.valtaro.android.vlive.encode;

/**
 * What a recording or publish reports to its OnRecordListener: an error code (0 when none) and
 * the path of the file written.
 */
public class APVideoRecordRsp {
    public int mRspCode;
    public String mDestVideoPath;
}
