/*
 * Runs queued download requests one at a time on the IntentService worker thread, while cancel
 * requests are marked at once in onStartCommand. For each request it skips an existing target
 * unless OVERWRITE is set, streams the body into a ".part" file, renames it onto the target, and
 * broadcasts DOWNLOADING and PROGRESS, then DOWNLOADED, CANCELLED, or ERROR with the exception
 * message. Every broadcast carries all the request's extras, so receivers tell downloads apart by
 * FROM_URI.
 */
package com.ixtaren.yelyelpramuka;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI into TO_PATH over HTTP, one at a time, telling AudioCacheService how it goes
 * through the FileDownloader broadcasts.
 */
public class FileDownloader extends IntentService {
    static final String EXTRA_FROM_URI = "com.ixtaren.yelyelpramuka.extra.FROM_URI";
    static final String EXTRA_TO_PATH = "com.ixtaren.yelyelpramuka.extra.TO_PATH";
    private static final String ACTION_CANCEL = "com.ixtaren.yelyelpramuka.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.ixtaren.yelyelpramuka.FileDownloader.broadcast.";

    /**
     * URLs whose download is to stop; a cancel is handled on the main thread, as the queue of
     * intents waits behind the running download.
     */
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Recorded before the intent is queued, so a download already running sees the mark at
            // its next buffer.
            cancelled.add(intent.getStringExtra(EXTRA_FROM_URI));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The cancel intent still reaches the worker queue, where it does nothing.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        File target = new File(intent.getStringExtra(EXTRA_TO_PATH));
        try {
            // With OVERWRITE unset and the file present, nothing is fetched and DOWNLOADED is sent
            // at once.
            if (intent.getBooleanExtra("com.ixtaren.yelyelpramuka.extra.OVERWRITE", false) || !target.exists()) {
                if (!download(intent, fromUri, target)) {
                    send(broadcast(intent, "CANCELLED"));
                    return;
                }
            }
            send(broadcast(intent, "DOWNLOADED"));
        } catch (IOException e) {
            send(broadcast(intent, "ERROR").putExtra("com.ixtaren.yelyelpramuka.extra.ERROR_MESSAGE", e.getMessage()));
        } finally {
            // Clearing the mark here lets a later request for the same URL run normally; a cancel
            // for a URL still queued stays marked until that request runs and stops at its first
            // buffer.
            cancelled.remove(fromUri);
        }
    }

    /**
     * Fetches into a part file that takes the target's name once complete; false when cancelled.
     */
    private boolean download(Intent intent, String fromUri, File target) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            String accept = intent.getStringExtra("com.ixtaren.yelyelpramuka.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Error codes become an IOException, so ERROR is broadcast without any DOWNLOADING
            // before it.
            if (code >= 400) {
                throw new IOException("HTTP " + code + " for " + fromUri);
            }
            // "audio/mpeg; charset=x" becomes "audio/mpeg"; a missing type becomes "", which the
            // caller's list may also name.
            String mimeType = connection.getContentType() != null ? connection.getContentType().split(";")[0].trim() : "";
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.ixtaren.yelyelpramuka.extra.UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                throw new IOException("Unacceptable type " + mimeType + " for " + fromUri);
            }
            send(broadcast(intent, "DOWNLOADING"));
            // -1 when the server gives no length, and that -1 is what TOTAL_BYTES then carries.
            long total = connection.getContentLength();
            File part = new File(target.getPath() + ".part");
            target.getParentFile().mkdirs();
            InputStream input = connection.getInputStream();
            OutputStream output = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[16384];
                long done = 0;
                int count;
                while ((count = input.read(buffer)) != -1) {
                    // Checked after each read and before writing, so a cancel removes the part
                    // file and leaves any existing target untouched.
                    if (cancelled.contains(fromUri)) {
                        part.delete();
                        return false;
                    }
                    output.write(buffer, 0, count);
                    done += count;
                    // One PROGRESS broadcast per read of up to 16384 bytes, with PROGRESS_BYTES as
                    // the running total.
                    send(broadcast(intent, "PROGRESS")
                            .putExtra("com.ixtaren.yelyelpramuka.extra.PROGRESS_BYTES", done)
                            .putExtra("com.ixtaren.yelyelpramuka.extra.TOTAL_BYTES", total));
                }
            } finally {
                output.close();
                input.close();
            }
            // The target only appears once the whole body is written, so a half download never
            // stands in its place.
            if (!part.renameTo(target)) {
                throw new IOException("Unable to write " + target);
            }
            return true;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * A broadcast of the given kind that carries the request's extras.
     */
    private Intent broadcast(Intent request, String kind) {
        // Receivers' intent filters must list CATEGORY_DEFAULT, since every category of a
        // broadcast has to be in a filter for it to match.
        Intent broadcast = new Intent(BROADCAST + kind).addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(request);
        return broadcast;
    }

    private void send(Intent broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
