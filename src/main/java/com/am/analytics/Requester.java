/*
 * Each request() starts a new thread that runs post(). post() opens a connection to Analytics.URL
 * and writes the data as the UTF-8 body with a JSON content type and the current cookie. It then
 * calls onSuccess for any 2xx status and onError with a description otherwise, both on that
 * thread.
 */
package com.am.analytics;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * POSTs one JSON array of events to Analytics.URL with the session cookie. The request runs on a
 * thread of its own, and the callback is called on that thread.
 */
public class Requester {

    /**
     * Fifteen seconds apply separately to connecting and to reading the answer.
     */
    private static final int TIMEOUT = 15 * 1000;
    private final String data;
    private final Callback callback;

    public interface Callback {
        void onSuccess();

        void onError(String description);
    }

    /**
     * The context is neither stored nor used; only the data and the callback are kept.
     */
    public Requester(Context context, String data, Callback callback) {
        this.data = data;
        this.callback = callback;
    }

    public void request() {
        // Every call gets a fresh thread named RequesterThread, so requests made one after another
        // may finish in any order.
        new Thread(new Runnable() {
            @Override
            public void run() {
                post();
            }
        }, "RequesterThread").start();
    }

    private void post() {
        HttpURLConnection connection = null;
        String error;
        try {
            connection = (HttpURLConnection) new URL(Analytics.URL).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // The cookie is read when the request is sent, not when the Requester is built.
            connection.setRequestProperty("Cookie", Analytics.cookieString);
            OutputStream out = connection.getOutputStream();
            out.write(data.getBytes(StandardCharsets.UTF_8));
            out.close();
            int code = connection.getResponseCode();
            // Any 2xx counts as success, e.g. 204; for another status such as 404, the error
            // becomes "HTTP 404" followed by the server's reason text.
            if (code >= 200 && code < 300) {
                callback.onSuccess();
                return;
            }
            error = "HTTP " + code + " " + connection.getResponseMessage();
        } catch (IOException e) {
            // Connection failures and timeouts end here, and the exception's text becomes the
            // description.
            error = e.toString();
        } finally {
            // On success this runs after onSuccess has returned; on failure it runs before
            // onError.
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Logged only on failure, at debug level, just before onError.
        Log.d(Analytics.TAG, "Request error: " + error);
        callback.onError(error);
    }
}
