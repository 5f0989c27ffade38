/*
 * Exercises AudioCacheService and its helpers against a local TestServer: downloads into the cache
 * directory, refusals, cancelling, deleting, saving and loading the cache map, and merging a
 * second map file. setUp clears the static maps, mounts external storage, binds the cache to
 * audio_cache.dat and then empties the recorded events. Each test's list therefore holds only its
 * own broadcasts, in arrival order. The maps are shared between the service and disk, so tests
 * check both the in-memory state and the file read back with AudioCacheMap.read.
 */
package com.ixtaren.yelyelpramuka;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Actions, broadcasts and extras use three separate prefixes, and each test appends a short
     * name to one of them.
     */
    private static final String ACTION = "com.ixtaren.yelyelpramuka.AudioCache.action.";
    private static final String BROADCAST = "com.ixtaren.yelyelpramuka.AudioCache.broadcast.";
    private static final String EXTRA = "com.ixtaren.yelyelpramuka.extra.";
    /**
     * A small payload served as audio/mpeg and compared byte for byte with the cached file.
     */
    private static final byte[] SONG = "ID3 not much of a song".getBytes();

    private Host host;
    private TestServer server;
    private AudioCacheService cache;
    private List<Intent> events;

    @Before
    public void setUp() throws Exception {
        Audio210726_PlaylistManager.setLoadedPlaylist(null);
        // The maps are kept statically by name, so both files used here are cleared to make each
        // test start from disk.
        AudioCacheService.putMap("audio_cache.dat", null);
        AudioCacheService.putMap("other.dat", null);
        // Cached files go under external storage, which must read as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new Host();
        server = new TestServer();
        server.serve("/song.mp3", 200, "audio/mpeg", SONG);
        // Records every cache broadcast the tests compare. Recording starts before the binding,
        // whose events are then cleared.
        events = host.record(BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE",
                BROADCAST + "ERROR", BROADCAST + "DELETED", BROADCAST + "SAVED", BROADCAST + "LOADED");
        cache = host.service(AudioCacheService.class);
        cache.setCurrent("audio_cache.dat", false);
        host.run();
        // Whatever setCurrent broadcast while loading is discarded, so the lists compared below
        // start empty.
        events.clear();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private Intent action(String name, String uri) {
        return new Intent(ACTION + name).setClass(host.app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", uri);
    }

    /**
     * Strips the broadcast prefix so that assertions compare short names such as DOWNLOADED in the
     * order they were received.
     */
    private List<String> actions() {
        String[] names = new String[events.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = events.get(i).getAction().substring(BROADCAST.length());
        }
        return Arrays.asList(names);
    }

    /**
     * Sends a DOWNLOAD action for the server path and returns the full URL that the cache keys the
     * entry by.
     */
    private String download(String path) {
        host.start(action("DOWNLOAD", server.url(path)));
        host.run();
        return server.url(path);
    }

    @Test
    public void aDownloadFetchesTheFileIntoTheCacheAndSavesIt() throws Exception {
        String url = download("/song.mp3");

        // A fresh download reports DOWNLOADING, then DOWNLOADED, and then SAVED once the changed
        // map is written.
        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED", "SAVED"), actions());
        // The DOWNLOADED broadcast carries the file's location under TO_PATH, and it matches the
        // cache's own path for the URL.
        String path = events.get(1).getStringExtra(EXTRA + "TO_PATH");
        assertEquals(cache.getPath(url), path);
        // A map built with null still reports the cache directory, and the file lies inside it.
        assertTrue(path.startsWith(new AudioCacheMap(null).getDirectory()));
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        assertTrue(cache.isCached(url));
        assertEquals("audio_cache.dat", events.get(2).getStringExtra(EXTRA + "FILENAME"));
        // The map read back from disk also lists the URL, so the SAVED broadcast followed a real
        // write.
        assertTrue(AudioCacheMap.read(host.app, "audio_cache.dat").isCached(url));
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void aCachedFileIsNotFetchedAgainAndAutoplayStartsItsIntent() {
        String url = download("/song.mp3");
        events.clear();
        Intent play = new Intent("com.ixtaren.yelyelpramuka.audio.action.PLAY").setClass(host.app, AudioService.class);
        // A PendingIntent for the PLAY action that the cache is to start once the file is ready.
        PendingIntent autoplay = PendingIntent.getService(host.app, 1, play, PendingIntent.FLAG_IMMUTABLE);

        cache.download(url, false, true, autoplay);

        shadowOf(Looper.getMainLooper()).idle();
        // The only event is ALREADY_IN_CACHE, and the server still counts a single hit, so nothing
        // was fetched again.
        assertEquals(Arrays.asList("ALREADY_IN_CACHE"), actions());
        assertEquals(1, server.hits.get());
        Intent started = shadowOf(host.app).getNextStartedService();
        assertEquals(play.getAction(), started.getAction());
        // The PLAY intent was started, and the cache has left the foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void aRefusedTypeOrAnHttpErrorEndsInError() {
        // An HTML page is served with a 200 status, so only its content type can refuse it; the
        // missing path returns 404.
        server.serve("/page.html", 200, "text/html", "<html></html>".getBytes());
        String page = download("/page.html");
        String missing = download("/missing.mp3");

        // Each failure sends ERROR and then SAVED, because the ERROR state is itself written to
        // the map.
        assertEquals(Arrays.asList("ERROR", "SAVED", "ERROR", "SAVED"), actions());
        // The FILE extra of each error names its cause, the refused content type or the 404
        // status.
        assertTrue(events.get(0).getStringExtra(EXTRA + "FILE").contains("text/html"));
        assertTrue(events.get(2).getStringExtra(EXTRA + "FILE").contains("404"));
        assertEquals(CacheItem.ItemState.ERROR, cache.getItem(page).status);
        assertEquals(CacheItem.ItemState.ERROR, cache.getItem(missing).status);
        assertFalse(cache.isCached(page));
    }

    @Test
    public void aCancelStopsARunningDownload() throws Exception {
        final CountDownLatch cancelled = new CountDownLatch(1);
        // The handler announces twice the payload's length but sends only the first half. It then
        // waits on the latch for up to 5 seconds, so the download is still running when the cancel
        // arrives.
        server.handle("/long.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 2 * SONG.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(SONG);
                output.flush();
                cancelled.await(5, TimeUnit.SECONDS);
                output.write(SONG);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        String url = server.url("/long.mp3");
        // Queuing starts a FileDownloader intent, which the test takes and runs itself.
        cache.queueDownload(url);
        Intent request = shadowOf(host.app).getNextStartedService();
        final FileDownloader downloader = Robolectric.buildService(FileDownloader.class, request).create().get();
        // onHandleIntent blocks on the network, so it runs on its own thread while the test thread
        // sends the cancel.
        Thread running = new Thread(() -> downloader.onHandleIntent(request));
        running.start();

        // The cancel names the same URL, so it matches the running download.
        downloader.onStartCommand(new Intent("com.ixtaren.yelyelpramuka.FileDownloader.action.CANCEL")
                .putExtra(EXTRA + "FROM_URI", url), 0, 2);
        // Releasing the latch lets the server finish, and join waits up to 5000 ms for the
        // downloader to end.
        cancelled.countDown();
        running.join(5000);
        host.run();

        assertEquals(CacheItem.ItemState.CANCELLED, cache.getItem(url).status);
        // After a cancel the entry is CANCELLED and no partial file is left at its path.
        assertFalse(new File(cache.getPath(url)).exists());
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        String url = download("/song.mp3");
        String path = cache.getPath(url);
        events.clear();

        host.start(action("DELETE", url));
        host.run();

        // Deleting reports only DELETED; the file is gone and the URL is no longer cached.
        assertEquals(Arrays.asList("DELETED"), actions());
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(url));
    }

    @Test
    public void theSavedCacheIsLoadedBackAndAnotherFileIsMergedIn() throws Exception {
        String url = download("/song.mp3");
        String path = cache.getPath(url);
        AudioCacheMap other = new AudioCacheMap(null);
        // A second map with one flagged entry, written under the screen's own cache file name.
        other.setPath("http://127.0.0.1:1/other.mp3", "other.mp3");
        other.setFlag("http://127.0.0.1:1/other.mp3", true);
        other.write(host.app, "Audio210726_cache.dat");
        cache.onDestroy();
        // Destroying the service and clearing the static map forces the new service to read
        // audio_cache.dat from disk.
        AudioCacheService.putMap("audio_cache.dat", null);

        AudioCacheService again = Robolectric.buildService(AudioCacheService.class).create().get();
        again.setCurrent("audio_cache.dat", false);
        host.run();
        assertTrue(again.isCached(url));
        // The entry comes back with the same path it was saved with.
        assertEquals(path, again.getPath(url));

        events.clear();
        // Loading a file that does not exist answers with ERROR.
        again.onStartCommand(new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "none.dat"), 0, 1);
        host.run();
        assertEquals(Arrays.asList("ERROR"), actions());
        events.clear();
        // Loading the same file twice sends LOADED both times, so repeated loads are not skipped.
        for (int i = 0; i < 2; i++) {
            again.onStartCommand(new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "Audio210726_cache.dat"), 0, 1);
            host.run();
        }
        assertEquals(Arrays.asList("LOADED", "LOADED"), actions());

        host.start(new Intent(host.app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "Audio210726_cache.dat")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        host.run();
        assertTrue(again.isCached("http://127.0.0.1:1/other.mp3"));
        assertTrue(again.isCached(url));
        assertFalse(host.app.getFileStreamPath("Audio210726_cache.dat").exists());
        assertTrue(AudioCacheService.isNotFound(host.app, "Audio210726_cache.dat"));
    }

    @Test
    public void aChangeMadeWhileTheCacheIsSavingIsWrittenByTheNextSave() throws Exception {
        String url = download("/song.mp3");
        cache.save("audio_cache.dat");
        // The saver has written the map; its SAVED waits on the main thread.
        host.start(shadowOf(host.app).getNextStartedService());
        SystemClock.sleep(10);
        // The ERROR state is set after the map was written but before SAVED is handled, so the
        // change must not be treated as already saved.
        cache.setState(url, CacheItem.ItemState.ERROR);
        host.run();

        // ONLY_IF_CHANGED still writes here because the late change counts as unsaved, and the
        // file then holds ERROR.
        host.start(new Intent(ACTION + "SAVE_CACHE").setClass(host.app, AudioCacheService.class).putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        host.run();
        assertEquals(CacheItem.ItemState.ERROR, AudioCacheMap.read(host.app, "audio_cache.dat").getStatus(url));
    }

    @Test
    public void aDownloadFinishedUnderAnotherCacheFileIsRecordedInThatFile() throws Exception {
        cache.queueDownload(server.url("/song.mp3"));
        // The current file is switched before the queued download runs, so the download finishes
        // under other.dat.
        cache.setCurrent("other.dat", false);
        host.run();

        // The finished download is written to audio_cache.dat, the file it was queued under, not
        // to the current map; DOWNLOADED is still broadcast.
        assertTrue(AudioCacheMap.read(host.app, "audio_cache.dat").isCached(server.url("/song.mp3")));
        assertFalse(cache.isCached(server.url("/song.mp3")));
        assertTrue(actions().contains("DOWNLOADED"));
    }

    @Test
    public void offlineNothingIsFetchedOrDeleted() {
        String url = download("/song.mp3");
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, download and delete both return false.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        assertFalse(cache.download(server.url("/other.mp3"), false, false, null));
        assertFalse(cache.delete(url));
        host.run();
        // The hit count stays at one and the cached file stays on disk, so neither a fetch nor a
        // delete took place offline.
        assertEquals(1, server.hits.get());
        assertTrue(new File(cache.getPath(url)).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void theScreenBindsTheCacheMergesItsOwnFileAndMarksGoneFilesNotCached() throws Exception {
        AudioCacheMap own = new AudioCacheMap(null);
        // Both entries are flagged as cached, but only kept.wav is written to the cache directory
        // below.
        own.setPath("morning_call.wav", "gone.wav");
        own.setFlag("morning_call.wav", true);
        own.setPath("camp_song.wav", "kept.wav");
        own.setFlag("camp_song.wav", true);
        own.write(host.app, "Audio210726_cache.dat");
        File kept = new File(own.getDirectory(), "kept.wav");
        kept.getParentFile().mkdirs();
        Files.write(kept.toPath(), SONG);
        cache.currentFile = "";

        Robolectric.buildActivity(Audio210726.class).setup();
        host.run();
        // Opening the screen binds the cache and sets it back to audio_cache.dat.
        assertEquals("audio_cache.dat", cache.currentFile);
        // The screen's own map file is merged in, then deleted from storage and dropped from the
        // static maps.
        assertFalse(host.app.getFileStreamPath("Audio210726_cache.dat").exists());
        assertNull(AudioCacheService.getMap("Audio210726_cache.dat"));
        // The entry whose file is missing is marked not cached, while the one whose file exists
        // stays cached.
        assertFalse(cache.isCached("morning_call.wav"));
        assertTrue(cache.isCached("camp_song.wav"));
    }
}
