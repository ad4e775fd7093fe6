/*
 * Page-name strings used as the page or arg1 values of analytics events; live_stream_page tags
 * live session events.
 */
package com.valtaro.android.vlive.tracking.constant;

public class TrackingConst {
    public static final String InvitationPageName = "invitation_code_page";
    public static final String LivePageName = "live_stream_page";
    public static final String LivePrepareName = "live_setting_page";
    public static final String StreamInfoPage = "tt_stream_setting_page";
}
