/*
 * Gives the metadata tasks one way to open HTTP connections and to turn a boolean outcome into the
 * matching listener call.
 */
package com.ixtaren.yelyelpramuka;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Base of the tasks that fetch what the track info dialog shows.
 */
abstract class MetadataLoadTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * A connection with short timeouts, as a browser asks: stream servers answer their status
     * page only to one.
     */
    static HttpURLConnection openConnection(String url) throws IOException {
        // The connection is not opened yet, so callers can still set the request method before
        // asking for the response.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Both timeouts are in milliseconds, so a silent server fails after ten seconds.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        return connection;
    }

    static void report(boolean ok, HttpInfoListener listener) {
        if (ok) {
            listener.onInfoReceived();
        }
        else {
            listener.onError();
        }
    }
}
