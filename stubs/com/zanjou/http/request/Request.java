/*
 * Stand-in for com.zanjou.http.request.Request (an HTTP library not served on Maven Central): runs
 * the request on a background thread over HttpURLConnection and hands the body, parsed by jsoup,
 * to the response listener on the main thread.
 */
package com.zanjou.http.request;

import android.os.Handler;
import android.os.Looper;

import com.zanjou.http.response.XmlResponseListener;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.parser.Parser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class Request {
    private final String mUrl;
    private final Map<String, String> mHeaders = new LinkedHashMap<>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private String mMethod = "GET";
    private int mTimeoutSeconds = 30;
    private RequestListener mRequestListener;
    private XmlResponseListener mResponseListener;

    private Request(String url) {
        mUrl = url;
    }

    public static Request create(String url) {
        return new Request(url);
    }

    public Request setMethod(String method) {
        mMethod = method;
        return this;
    }

    /** Connect and read timeout, in seconds. */
    public Request setTimeout(int seconds) {
        mTimeoutSeconds = seconds;
        return this;
    }

    public Request addHeader(String name, String value) {
        mHeaders.put(name, value);
        return this;
    }

    public Request setRequestListener(RequestListener listener) {
        mRequestListener = listener;
        return this;
    }

    public Request setResponseListener(XmlResponseListener listener) {
        mResponseListener = listener;
        return this;
    }

    public void execute() {
        if (mRequestListener != null) {
            mRequestListener.onStart();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                perform();
            }
        }, "http_request").start();
    }

    private void perform() {
        HttpURLConnection connection = null;
        final int code;
        final String body;
        try {
            connection = (HttpURLConnection) new URL(mUrl).openConnection();
            connection.setRequestMethod(mMethod);
            connection.setConnectTimeout(mTimeoutSeconds * 1000);
            connection.setReadTimeout(mTimeoutSeconds * 1000);
            for (Map.Entry<String, String> header : mHeaders.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            code = connection.getResponseCode();
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                in.close();
            }
            body = new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (final IOException | RuntimeException e) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mRequestListener != null) {
                        mRequestListener.onConnectionError(e);
                        mRequestListener.onFinish();
                    }
                }
            });
            return;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                deliver(code, body);
                if (mRequestListener != null) {
                    mRequestListener.onFinish();
                }
            }
        });
    }

    private void deliver(int code, String body) {
        if (mResponseListener == null) {
            return;
        }
        Document document;
        try {
            document = Jsoup.parse(body, "", Parser.xmlParser());
        } catch (RuntimeException e) {
            mResponseListener.onParseError(e);
            return;
        }
        if (code >= 200 && code < 300) {
            mResponseListener.onOkResponse(document);
        } else {
            mResponseListener.onErrorResponse(document);
        }
    }
}
