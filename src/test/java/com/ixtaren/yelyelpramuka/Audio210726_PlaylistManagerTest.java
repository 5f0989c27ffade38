/*
 * Checks how Audio210726_PlaylistManager saves, loads, rebuilds and cancels the screen's playlist,
 * both through the screen and through its own intents. The tests write the playlist file
 * themselves or leave it to the screen. They record the manager's broadcasts through the host,
 * then compare the broadcast statuses, the static loaded playlist and the rows on the screen.
 * Action and broadcast names are built from one prefix, so a renamed prefix breaks every recorded
 * filter here.
 */
package com.ixtaren.yelyelpramuka;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Audio210726_PlaylistManagerTest {
    /**
     * The private file that the screen and these requests use for the playlist.
     */
    private static final String FILE = "Audio210726_playlist.json";
    /**
     * Action names append "action." and a verb, and broadcast names append "broadcast." and an
     * event.
     */
    private static final String PREFIX = "com.ixtaren.yelyelpramuka.Audio210726.PlaylistManager.";

    private Host host;

    @Before
    public void setUp() {
        // The loaded playlist is static, so each test clears it before the screen opens.
        Audio210726_PlaylistManager.setLoadedPlaylist(null);
        host = new Host();
    }

    private ActivityController<Audio210726> open() {
        ActivityController<Audio210726> controller = Robolectric.buildActivity(Audio210726.class).setup();
        host.run();
        return controller;
    }

    /**
     * Targets the manager class explicitly with a prefixed verb and always names the playlist
     * file. A test can override the filename afterwards, as the null-filename save does.
     */
    private Intent request(String action) {
        return new Intent(PREFIX + "action." + action, null, host.app, Audio210726_PlaylistManager.class)
                .putExtra(Audio210726_PlaylistManager.EXTRA_FILENAME, FILE);
    }

    /**
     * Writes raw bytes over the playlist file, so the next load meets content that is not a
     * playlist.
     */
    private void writeFile(byte[] bytes) throws Exception {
        try (OutputStream output = host.app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            output.write(bytes);
        }
    }

    @Test
    public void leavingTheScreenSavesThePlaylistAndReopeningLoadsIt() {
        ActivityController<Audio210726> first = open();
        Playlist shown = Audio210726_PlaylistManager.getLoadedPlaylist();
        // Moving the cursor to 1 before leaving lets the reload show that the cursor was saved
        // too.
        shown.setCurrentTrack(1);
        List<String> rows = Host.rows(first.get());
        // Pausing and stopping the screen triggers the save; host.run() lets it finish before the
        // status is read.
        first.pause().stop();
        host.run();
        assertEquals(PlaylistStatus.SAVED, Audio210726_PlaylistManager.getStatus(first.get()));
        first.destroy();

        // Recording starts only after the first screen is gone, so only the second open's
        // broadcasts are captured.
        List<Intent> loaded = host.record(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_EXPANDED");
        Audio210726 second = open().get();
        // Exactly one broadcast, LOADED and not EXPANDED, shows that the playlist came from the
        // file and was not rebuilt.
        assertEquals(1, loaded.size());
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", loaded.get(0).getAction());
        Playlist reloaded = Audio210726_PlaylistManager.getLoadedPlaylist();
        assertEquals(shown.timestamp, reloaded.timestamp);
        assertEquals(1, reloaded.getCurrentTrack());
        // The player state reloads as Stopped and the same timestamp comes back, so this is the
        // saved copy.
        assertEquals(AudioService.State.Stopped, reloaded.playerState);
        assertEquals(rows, Host.rows(second));
    }

    @Test
    public void aPlaylistOlderThanADayIsStaleAndRebuilt() throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "Audio210726/playlist_687651_495624_210726");
        Playlist old = expander.expandPlaylist(new String[]{"old.wav"}, new String[]{"Old"}, new String[]{"Gone"}, new String[]{"ASSET"}).getPlaylist();
        // 86400000 ms is one day, so this timestamp is two days old, past the one-day limit.
        old.timestamp = System.currentTimeMillis() - 2 * 86400000L;
        try (DataOutputStream output = new DataOutputStream(host.app.openFileOutput(FILE, Context.MODE_PRIVATE))) {
            new Playlist.PlaylistLoader(old).write(output);
        }
        // Recorded before open so that the load's failure broadcast is captured.
        List<Intent> notLoaded = host.record(PREFIX + "broadcast.PLAYLIST_NOT_LOADED");

        Audio210726 screen = open().get();

        // The failure carries STALE as its status name. The screen then falls back to its three
        // built-in rows and saves them.
        assertEquals(PlaylistStatus.STALE.name(), notLoaded.get(0).getStringExtra(Audio210726_PlaylistManager.EXTRA_STATUS));
        assertEquals(3, Host.rows(screen).size());
        assertEquals(PlaylistStatus.SAVED, Audio210726_PlaylistManager.getStatus(screen));
        Playlist.PlaylistLoader saved = new Playlist.PlaylistLoader();
        saved.load(host.app, FILE);
        // Reading the file again shows a newer timestamp, so the stale playlist was overwritten.
        assertTrue(saved.timestampMillisecs > old.timestamp);
    }

    @Test
    public void aFileThatIsNoPlaylistIsNotLoadedAndTheRowsAreRebuilt() throws Exception {
        // Plain text that the playlist reader cannot parse.
        writeFile("a few bytes of text".getBytes("UTF-8"));
        List<Intent> notLoaded = host.record(PREFIX + "broadcast.PLAYLIST_NOT_LOADED");

        Audio210726 screen = open().get();

        assertEquals(1, notLoaded.size());
        assertEquals(3, Host.rows(screen).size());
    }

    @Test
    public void refreshRebuildsThePlaylistWithItsSpinnerRunningUntilExpandedOrFailed() {
        Audio210726 screen = open().get();
        // Idling first means that nothing from opening is still pending when the refresh starts.
        shadowOf(Looper.getMainLooper()).idle();
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        Playlist before = Audio210726_PlaylistManager.getLoadedPlaylist();

        screen.onOptionsItemSelected(refresh);
        // The refresh item's action view stays expanded while the rebuild runs and collapses when
        // it ends.
        assertTrue(refresh.isActionViewExpanded());
        host.run();
        assertFalse(refresh.isActionViewExpanded());
        // A successful rebuild replaces the loaded playlist with one that is not equal to the old
        // one.
        assertNotEquals(before, Audio210726_PlaylistManager.getLoadedPlaylist());
        assertEquals(3, Host.rows(screen).size());

        screen.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        // Clearing the loaded playlist before the queued rebuild runs makes the expansion fail.
        // The spinner must still collapse, and the status becomes ERROR_EXPANDING.
        Audio210726_PlaylistManager.setLoadedPlaylist(null);
        host.run();
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio210726_PlaylistManager.getStatus(screen));
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void aCancelEndsALoadOrAnExpansionAndKeepsTheLoadedPlaylist() throws Exception {
        open();
        Playlist kept = Audio210726_PlaylistManager.getLoadedPlaylist();
        List<Intent> errors = host.record(PREFIX + "broadcast.ERROR");

        Audio210726_PlaylistManager loading = Robolectric.buildService(Audio210726_PlaylistManager.class).create().get();
        // The cancel goes through onStartCommand before the work is handled. onHandleIntent is
        // then called directly on the test thread, so the cancel is already seen when the load
        // begins.
        loading.onStartCommand(request("CANCEL"), 0, 1);
        loading.onHandleIntent(request("LOAD"));
        shadowOf(Looper.getMainLooper()).idle();
        // A cancelled load reports CANCELLED_LOADING in an ERROR broadcast and leaves the same
        // playlist instance loaded.
        assertEquals(PlaylistStatus.CANCELLED_LOADING.name(), errors.get(0).getStringExtra(Audio210726_PlaylistManager.EXTRA_STATUS));
        assertSame(kept, Audio210726_PlaylistManager.getLoadedPlaylist());

        Audio210726_PlaylistManager expanding = Robolectric.buildService(Audio210726_PlaylistManager.class).create().get();
        expanding.onStartCommand(request("CANCEL"), 0, 1);
        // A fresh service is used, so its cancel applies only to this expansion.
        expanding.onHandleIntent(request("EXPAND"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), errors.get(1).getStringExtra(Audio210726_PlaylistManager.EXTRA_STATUS));
        assertSame(kept, Audio210726_PlaylistManager.getLoadedPlaylist());
    }

    @Test
    public void aSaveWithNoFilenameFails() {
        open();
        List<Intent> errors = host.record(PREFIX + "broadcast.ERROR");
        // The null filename extra overrides the one that request() sets, and the save fails with
        // ERROR_SAVING as both status and broadcast.
        host.start(request("SAVE").putExtra(Audio210726_PlaylistManager.EXTRA_FILENAME, (String) null));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlaylistStatus.ERROR_SAVING, Audio210726_PlaylistManager.getStatus(host.app));
        assertEquals(PlaylistStatus.ERROR_SAVING.name(), errors.get(0).getStringExtra(Audio210726_PlaylistManager.EXTRA_STATUS));
    }
}
