/*
 * Fetches a URL as text on a background thread and hands the trimmed body, or null, to a callback
 * on the UI thread. doInBackground takes url, user and password in that order. onPostExecute then
 * delivers the result to the listener given to the constructor.
 */
package com.gallalio.android.WebCam;

import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

import org.apache.commons.io.IOUtils;

public class TextFetchTask extends AsyncTask<String, Void, String> {
    private ResultCallback listener;

    public interface ResultCallback {
        void onResult(String result);
    }

    @Override
    protected String doInBackground(String... params) {
        // params must hold at least three entries, or the indexing throws before any try block.
        String url = params[0];
        final String user = params[1];
        final String password = params[2];
        if (null == url) return null;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            if (!TextUtils.isEmpty(user) && !TextUtils.isEmpty(password)) {
                // Basic auth is sent only when both user and password are non-empty. NO_WRAP keeps
                // the value on one line, however long.
                conn.setRequestProperty( "Authorization", "Basic " + Base64.encodeToString((user + ":" + password).getBytes(), Base64.NO_WRAP) );
            }
            conn.setRequestProperty("Accept", "text/*");
            conn.setRequestProperty("User-Agent", "IP Camera for Android On " + Build.MODEL);
            BufferedInputStream is = null;
            String source = null;
            try {
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                // Only status 200 yields a body, decoded with the platform default charset. Any
                // other status returns null, and so does a timeout or I/O error.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    is = new BufferedInputStream(conn.getInputStream());
                    source = IOUtils.toString(is, Charset.defaultCharset()).trim();
                }
                return source;
            } catch (Exception e) {
                return null;
            } finally {
                conn.disconnect();
                if (null != is) {
                    try {
                        is.close();
                    } catch (Exception e) { }
                }
            }
        } catch (Exception e) {
            return null;
        }
    }

    public TextFetchTask(ResultCallback callback) {
        listener = callback;
    }

    @Override
    protected void onPostExecute(String result) {
        // A null listener is allowed; the result is then dropped.
        if (listener != null) listener.onResult(result);
    }
}
