/*
 * Encodes a map as an application/x-www-form-urlencoded body, sends it by POST with a fixed
 * length, and reads back whichever stream fits the status code. The connection is disconnected on
 * every path, and an IOException ends in "".
 */
package net.talrolor.panic.statewide;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Plain form POSTs for the background tasks.
 */
public class RestApi {

    private static final String TAG = "RestApi";

    /**
     * POSTs the pairs form-encoded (null values are left out) and returns the reply body, the
     * error body for an HTTP error, or "" when the request failed.
     */
    public String getResponseNew(String requestUrl, HashMap<String, String> params) {
        HttpURLConnection connection = null;
        try {
            StringBuilder form = new StringBuilder();
            // HashMap iteration order is unspecified, so the order of the pairs in the body can
            // vary. Null values are skipped: {a=1, b=null} gives "a=1".
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (entry.getValue() == null) {
                    continue;
                }
                // An ampersand goes only between pairs, so an empty map or all-null values give an
                // empty body of length 0.
                if (form.length() > 0) {
                    form.append('&');
                }
                form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
            byte[] body = form.toString().getBytes("UTF-8");
            connection = (HttpURLConnection) new URL(requestUrl).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // The length is the byte count of the encoded body, so the request carries an exact
            // Content-Length and is not chunked. It must be set before getOutputStream.
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();
            // A status below 400 reads the normal body. A status of 400 or more reads the error
            // body, which can be null when the server sent none; the result is then "".
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    reply.write(buffer, 0, read);
                }
                in.close();
            }
            // An empty reply and a failed request both come back as "", so callers cannot tell
            // them apart.
            return reply.toString("UTF-8");
        } catch (IOException e) {
            Log.e(TAG, "getResponseNew: " + requestUrl, e);
            return "";
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
