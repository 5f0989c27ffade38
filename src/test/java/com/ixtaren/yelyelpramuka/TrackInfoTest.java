/*
 * Tests the track-info dialog against a local HTTP server. Each test saves a playlist file, opens
 * the screen on it, runs the host and chooses the info item from the context menu. For streams the
 * screen fetches /7.html from the stream's server, parses its comma-separated status line and
 * shows it. A failed URL is remembered and not asked again. Cancelling the progress dialog cancels
 * the task in flight. The server is closed after each test, and each new Host puts the inline
 * AsyncTask executor back.
 */
package com.ixtaren.yelyelpramuka;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.DataOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private Host host;
    private TestServer server;

    @Before
    public void setUp() throws Exception {
        // The playlist is static, so it is cleared before the screen loads the file written by
        // openWith.
        Audio210726_PlaylistManager.setLoadedPlaylist(null);
        host = new Host();
        server = new TestServer();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Opens the screen on a saved playlist of these tracks, as the app loads one.
     */
    private ActivityController<Audio210726> openWith(String uri, String type) throws Exception {
        // A one-track playlist titled Radio with description Live.
        return openWith(new String[]{uri}, new String[]{"Radio"}, new String[]{"Live"}, new String[]{type});
    }

    private ActivityController<Audio210726> openWith(String[] uris, String[] titles, String[] descriptions, String[] types) throws Exception {
        Playlist playlist = new Playlist.PlaylistExpander(Audio210726.class.getName(), "Audio210726/playlist_687651_495624_210726")
                .expandPlaylist(uris, titles, descriptions, types).getPlaylist();
        // The screen reads its playlist from this file when it is set up.
        try (DataOutputStream output = new DataOutputStream(host.app.openFileOutput("Audio210726_playlist.json", Context.MODE_PRIVATE))) {
            new Playlist.PlaylistLoader(playlist).write(output);
        }
        ActivityController<Audio210726> controller = Robolectric.buildActivity(Audio210726.class).setup();
        host.run();
        return controller;
    }

    private static void askTrackInfo(Audio210726 screen) {
        askTrackInfo(screen, 0);
    }

    private static void askTrackInfo(Audio210726 screen, int index) {
        RoboMenuItem trackInfo = new RoboMenuItem(index);
        // Group 6 is the track-info item; the item id picks the row.
        trackInfo.setGroupId(6);
        screen.onContextItemSelected(trackInfo);
    }

    private void askAndWait(Audio210726 screen) {
        // The host runs twice before any dialog is checked.
        askTrackInfo(screen);
        host.run();
        host.run();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static int visibility(Dialog dialog, int id) {
        return dialog.findViewById(id).getVisibility();
    }

    @Test
    public void aStreamsInfoShowsItsSongAndServerStatus() throws Exception {
        // The seven fields, as the assertions read them, are: 12 listeners, status 1 (online), 40
        // peak, 100 max, 9 unique, 128 kbps, and the song. The song keeps its own comma, so it is
        // shown as "Some Song, Live".
        server.serve("/7.html", 200, "text/html", "<html><body>12,1,40,100,9,128,Some Song, Live</body></html>".getBytes("UTF-8"));
        Audio210726 screen = openWith(server.url("/stream"), "STREAM").get();

        askAndWait(screen);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String newline = System.getProperty("line.separator");
        assertEquals("Radio" + newline + newline + "Some Song, Live", text(dialog, R.id.title_text));
        assertEquals("Server is online" + newline + "Listeners: 12 (9 unique)" + newline + "Peak listeners: 40" + newline
                + "Max listeners: 100" + newline + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
        assertEquals(View.GONE, visibility(dialog, R.id.artist_text));
    }

    @Test
    public void aStatusPageIsReadOnlyWhenItHasAllSevenFields() {
        // A trailing empty seventh field still parses, giving status 0, bitrate 64 and an empty
        // song.
        StreamStats stats = ShoutcastMetadataTask.parse("<html><body>3,0,5,50,2,64,</body></html>");
        assertEquals(0, stats.serverStatus);
        assertEquals(64, stats.bitrate);
        assertEquals("", stats.getSongTitle());
        // Four fields, a non-number in a number field, or an empty page each give null.
        assertNull(ShoutcastMetadataTask.parse("<html><body>3,1,5,50</body></html>"));
        assertNull(ShoutcastMetadataTask.parse("<html><body>three,1,5,50,2,64,Song</body></html>"));
        assertNull(ShoutcastMetadataTask.parse(""));
    }

    @Test
    public void aStreamWhoseServerFailsIsShownWithoutStatusAndNotAskedAgain() throws Exception {
        server.serve("/7.html", 404, "text/html", new byte[0]);
        ActivityController<Audio210726> controller = openWith(server.url("/stream"), "STREAM");
        Audio210726 screen = controller.get();

        askAndWait(screen);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Radio", text(dialog, R.id.title_text));
        assertEquals(View.GONE, visibility(dialog, R.id.shoutcast_text));
        // The failed stream URL is kept, and one request reached the server.
        assertEquals(server.url("/stream"), screen.lastBadUrl);
        assertEquals(1, server.hits.get());

        // lastBadUrl survives recreation, so asking again shows the dialog without a second
        // request: the hit count stays 1.
        screen = controller.recreate().get();
        host.run();
        askAndWait(screen);
        assertEquals(server.url("/stream"), screen.lastBadUrl);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, server.hits.get());
    }

    @Test
    public void anAssetsInfoShowsItsTitleAndDescriptionOnly() throws Exception {
        Audio210726 screen = openWith("camp_song.wav", "ASSET").get();

        askAndWait(screen);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Radio", text(dialog, R.id.title_text));
        assertEquals("Live", text(dialog, R.id.description_text));
        // An asset has no artist, album, year or server status sections.
        for (int id : new int[]{R.id.artist_heading, R.id.album_heading, R.id.year_heading, R.id.shoutcast_heading}) {
            assertEquals(View.GONE, visibility(dialog, id));
        }
    }

    @Test
    public void anHttpFileIsCheckedAndAFailureTakesTheProgressAway() throws Exception {
        // A file served with 200 and an empty body is enough for its info to show.
        server.serve("/song.mp3", 200, "audio/mpeg", new byte[0]);
        Audio210726 screen = openWith(new String[]{server.url("/song.mp3"), server.url("/missing.mp3")},
                new String[]{"Song", "Missing"}, new String[]{"", ""}, new String[]{"FILE", "FILE"}).get();
        askAndWait(screen);
        assertEquals("Song", text(ShadowDialog.getLatestDialog(), R.id.title_text));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        ShadowDialog.getLatestDialog().dismiss();
        // /missing.mp3 has no context, so the server answers it with 404.
        askTrackInfo(screen, 1);
        // The task is set as soon as info is asked, and cleared only once the host runs its
        // result.
        assertNotNull(screen.currentTask);
        host.run();
        // Robolectric's removeDialog leaves the dialog as it is: what shows is that the request
        // ended and no info followed.
        assertNull(screen.currentTask);
        assertNull(screen.pendingItem);
        // The last dialog shown is still the progress one, so no info dialog followed.
        assertEquals(Audio210726.GETTING_TRACK_INFO_DIALOG_ID, (int) shadowOf(screen).getLastShownDialogId());
    }

    @Test
    public void cancellingTheProgressCancelsTheRunningTask() throws Exception {
        final CountDownLatch release = new CountDownLatch(1);
        // Holds the request open for up to 5 s, until released, and then answers 404.
        server.handle("/7.html", exchange -> {
            try {
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        Audio210726 screen = openWith(server.url("/stream"), "STREAM").get();
        ExecutorService background = Executors.newSingleThreadExecutor();
        // A separate thread replaces the inline executor, so the task is still in flight when the
        // dialog is cancelled.
        ShadowPausedAsyncTask.overrideExecutor(background);

        askTrackInfo(screen);
        MetadataLoadTask task = screen.currentTask;
        ShadowDialog.getLatestDialog().cancel();
        host.run();
        release.countDown();
        background.shutdown();
        // The executor is shut down and awaited so the task has ended before the host delivers
        // what it posted.
        background.awaitTermination(5, TimeUnit.SECONDS);
        host.run();

        assertTrue(task.isCancelled());
        assertNull(screen.currentTask);
        assertFalse(screen.showingTrackInfo);
        // A cancelled request is not recorded as a bad URL, even though the server answered 404.
        assertNull(screen.lastBadUrl);
    }
}
