/*
 * Foreground background service that handles only the SET_DOWNLOADED action: it marks one URL key
 * in a cache file's map as downloaded at the given path, then saves the file. It uses the map
 * registered with AudioCacheService when there is one. Otherwise it reads the map from disk, or
 * starts an empty one if the file doesn't exist. The result goes out as a local broadcast ending
 * in SAVED or ERROR, carrying all of the request's extras.
 */
package com.ixtaren.yelyelpramuka;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in the map of a cache file that is not the current one, and saves
 * that file.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started as a foreground service, so it must show itself.
        startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.ixtaren.yelyelpramuka.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.ixtaren.yelyelpramuka.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.ixtaren.yelyelpramuka.extra.KEY");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.read(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file isn't an error here: the download becomes the first entry of
                    // a new file.
                    map = new AudioCacheMap(null);
                }
            }
            // Path and flag are set before the state, so a statusCallback on a registered map
            // already sees them when setState fires.
            map.setPath(key, intent.getStringExtra("com.ixtaren.yelyelpramuka.extra.PATH"));
            map.setFlag(key, true);
            map.setState(key, CacheItem.ItemState.DOWNLOADED);
            map.write(this, filename);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent("com.ixtaren.yelyelpramuka.AudioCacheUpdater.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request is copied, so receivers get back the filename, key and path
        // they sent.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
