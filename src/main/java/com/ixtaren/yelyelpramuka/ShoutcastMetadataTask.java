/*
 * The background step builds the status page URL from the stream's address, reads the whole body
 * and hands it to parse(). parse() turns the comma-separated line into a StreamStats, and null
 * there or from a failed read becomes onError in onPostExecute. parse() is static and does no I/O,
 * so it can be called on any string.
 */
package com.ixtaren.yelyelpramuka;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status page 7.html of a stream's server: "current listeners, status, peak, max,
 * unique listeners, bitrate, song title" in the body. A server that does not answer, or a page
 * that is not of that form, ends in onError.
 */
class ShoutcastMetadataTask extends MetadataLoadTask<String, StreamStats> {
    /**
     * Gets exactly one of its two calls per run.
     */
    private final ShoutcastMetadataListener listener;

    ShoutcastMetadataTask(ShoutcastMetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamStats doInBackground(String... urls) {
        try {
            URL stream = new URL(urls[0]);
            HttpURLConnection connection = openConnection(new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").toString());
            try {
                InputStream input = connection.getInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    body.write(buffer, 0, count);
                }
                input.close();
                // The body is decoded as UTF-8 and only parsed once it has been read completely.
                return parse(body.toString("UTF-8"));
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // Also covers a malformed stream URL, since MalformedURLException is an IOException.
            return null;
        }
    }

    /**
     * The stats in a 7.html page, or null when it is not one. The song title may hold commas.
     */
    static StreamStats parse(String page) {
        // Tags are stripped first, and the split stops at 7 fields so commas stay in the title,
        // for example "<body>5,1,10,100,4,128,A, B</body>" gives six numbers and "A, B".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than six commas cannot be a status line.
        if (fields.length < 7) {
            return null;
        }
        try {
            StreamStats stats = new StreamStats();
            stats.currentListeners = Integer.parseInt(fields[0].trim());
            stats.serverStatus = Integer.parseInt(fields[1].trim());
            stats.peakListeners = Integer.parseInt(fields[2].trim());
            stats.maxListeners = Integer.parseInt(fields[3].trim());
            stats.uniqueListeners = Integer.parseInt(fields[4].trim());
            stats.bitrate = Integer.parseInt(fields[5].trim());
            stats.songTitle = fields[6].trim();
            return stats;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(StreamStats stats) {
        if (stats != null) {
            listener.onMetadataReceived(stats);
        }
        else {
            listener.onError();
        }
    }
}
