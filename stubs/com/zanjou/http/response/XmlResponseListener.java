/*
 * Stand-in for com.zanjou.http.response.XmlResponseListener (an HTTP library not served on Maven
 * Central): gets the response body parsed by jsoup, on the main thread.
 */
package com.zanjou.http.response;

import org.jsoup.nodes.Document;

public interface XmlResponseListener {
    /** A 2xx response. */
    void onOkResponse(Document response);

    /** Any other response. */
    void onErrorResponse(Document errorBody);

    void onParseError(Exception ex);
}
