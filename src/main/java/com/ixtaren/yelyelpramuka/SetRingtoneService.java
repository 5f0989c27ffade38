/*
 * Runs each request on the IntentService worker thread, so one request finishes before the next
 * begins. The target folder and the media store flags follow the ringtone type. From API 29 the
 * media store creates the file and copy() writes through its URI; on older systems the file is
 * written first and then registered by path. Either way, one local broadcast ends the request,
 * naming RINGTONE_SET or ERROR.
 */
package com.ixtaren.yelyelpramuka;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder, adds it to the media
 * store as that kind of sound and makes it the default one.
 */
public class SetRingtoneService extends IntentService {
    /**
     * The parcelled AudioItem, the asset folder it sits in, and a RingtoneManager TYPE_* value.
     */
    static final String EXTRA_AUDIO_ITEM = "com.ixtaren.yelyelpramuka.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.ixtaren.yelyelpramuka.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.ixtaren.yelyelpramuka.SetRingtoneService.RINGTONE_TYPE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // TYPE_NOTIFICATION goes to Notifications, TYPE_ALARM to Alarms, and any other value,
        // including the ringtone default, to Ringtones.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The last path segment of the track's URI, for example "sounds/bell.mp3" gives
        // "bell.mp3"; with no slash, lastIndexOf gives -1 and the whole URI is kept.
        String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
        // Stays ERROR unless a media store entry exists and has been made the default.
        String result = "ERROR";
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // Guessed from the file name's extension.
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            // Exactly one of the three type flags is true, so the sound is listed only under its
            // own kind.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri uri;
            if (Build.VERSION.SDK_INT >= 29) {
                // Scoped storage: the media store makes the file in the public folder.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri != null) {
                    try {
                        copy(item, folder, getContentResolver().openOutputStream(uri));
                    } catch (IOException e) {
                        // No entry is left behind for a sound that could not be written.
                        getContentResolver().delete(uri, null, null);
                        throw e;
                    }
                }
            }
            else {
                // Before API 29 the file goes straight into the public folder, and its absolute
                // path is given to the media store in DATA.
                File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                // The public folder may not exist yet.
                file.getParentFile().mkdirs();
                copy(item, folder, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
            // A null URI means the media store made no entry, so the default is left alone and
            // ERROR is broadcast.
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = "RINGTONE_SET";
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        // The action is the class prefix plus RINGTONE_SET or ERROR, sent only to receivers in
        // this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.ixtaren.yelyelpramuka.SetRingtoneService." + result)
                .addCategory(Intent.CATEGORY_DEFAULT));
    }

    /**
     * Writes the track, an asset of the folder or a file from a web server, to the output.
     */
    private void copy(AudioItem item, String folder, OutputStream output) throws IOException {
        InputStream input = null;
        try {
            // An asset is looked up under the folder when one is given, for example "clips" and
            // "bell.mp3" give "clips/bell.mp3"; any other URI is fetched over the network.
            input = item.isAsset()
                    ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
                    : new URL(item.uri).openStream();
            byte[] buffer = new byte[16384];
            int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
        } finally {
            // Both streams are closed here, also on failure, so callers pass an open output and
            // never close it themselves.
            output.close();
            if (input != null) {
                input.close();
            }
        }
    }
}
