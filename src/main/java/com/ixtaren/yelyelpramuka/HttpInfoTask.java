/*
 * Sends a HEAD request for the first URL in the background and reports the outcome to the listener
 * on the main thread.
 */
package com.ixtaren.yelyelpramuka;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Checks that a track on a web server can be had.
 */
class HttpInfoTask extends MetadataLoadTask<String, Boolean> {
    private final HttpInfoListener listener;

    HttpInfoTask(HttpInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... urls) {
        try {
            HttpURLConnection connection = openConnection(urls[0]);
            try {
                connection.setRequestMethod("HEAD");
                // Any status under 400 counts as available; a failed connection, a malformed or
                // non-HTTP URL, or an empty argument list lands in the catch and reports an error.
                return connection.getResponseCode() < 400;
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        report(ok, listener);
    }
}
