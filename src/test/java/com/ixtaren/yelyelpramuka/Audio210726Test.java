/*
 * Drives the Audio210726 screen under Robolectric, checking its track rows, its player controls,
 * its toolbar and row menus, and how it hands playback to AudioService. Every test starts with the
 * static loaded playlist cleared and with a fake media player that gives any source a 5000 ms
 * duration, so displayed times follow directly from millisecond positions. After each action the
 * tests call host.run(). The assertions then read the screen's views, the static playlist manager
 * state and the service instance that the host returns.
 */
package com.ixtaren.yelyelpramuka;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Audio210726Test {
    /**
     * Created fresh for each test. Its run() is called after every action, its service() hands out
     * the service instances and its app is the application context used for intents and
     * broadcasts.
     */
    private Host host;

    @Before
    public void setUp() {
        // The loaded playlist is held statically and outlives a test, so clearing it keeps one
        // test's playlist from reaching the next.
        Audio210726_PlaylistManager.setLoadedPlaylist(null);
        host = new Host();
        // Robolectric's MediaInfo takes a duration and a preparation delay. Every data source
        // therefore lasts 5000 ms and prepares at once, which is why a 3000 ms position reads as
        // 0:03.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(5000, 0));
    }

    /**
     * Layout is needed before any row is clicked, because a RecyclerView has no child views until
     * it has been laid out and getChildAt(0) would return null.
     */
    private ActivityController<Audio210726> open() {
        ActivityController<Audio210726> controller = Robolectric.buildActivity(Audio210726.class).setup();
        host.run();
        Host.layOut(controller.get());
        return controller;
    }

    /**
     * Calling host.run() after the click means each assertion sees the state after that call, not
     * midway through it.
     */
    private void click(Audio210726 screen, int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    private static Menu menu(Audio210726 screen) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    private static String text(Audio210726 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Takes the next activity the application started, checks that it is a send intent and returns
     * its text. Each call consumes one started intent, so shares must be read in the order they
     * were made.
     */
    private String shared() {
        Intent intent = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void opensWithOneRowPerTrackOfTheArrays() {
        Audio210726 activity = open().get();

        // Each expected row joins the title and the description at the same index with " | ", so
        // the two arrays must have equal length.
        Resources resources = activity.getResources();
        String[] titles = resources.getStringArray(R.array.Audio210726_track_titles);
        String[] descriptions = resources.getStringArray(R.array.Audio210726_track_descriptions);
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < titles.length; i++) {
            expected.add(titles[i] + " | " + descriptions[i]);
        }
        assertEquals(expected, Host.rows(activity));
        // Opening the screen alone leaves the saved-playlist status at SAVED.
        assertEquals(PlaylistStatus.SAVED, Audio210726_PlaylistManager.getStatus(activity));
    }

    @Test
    public void theMusicControlsPauseResumeStepAndStop() {
        Audio210726 screen = open().get();
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(0).performClick();
        host.run();
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser set to true, as a drag to 3000 ms would
        // call it, and idle() then runs the resulting main-thread work.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(host.service(AudioService.class).getCurrentPosition() >= 3000);
        // 3000 ms is three whole seconds, shown as minutes and two-digit seconds.
        assertEquals("0:03", text(screen, R.id.time_current));

        click(screen, R.id.pause);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // After 600 ms in the paused state the current-time text is invisible, and pressing play
        // shows it again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        click(screen, R.id.play);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        click(screen, R.id.next);
        // Next from the first row moves to Camp Song and previous returns to Morning Call.
        assertEquals("Camp Song", text(screen, R.id.track_title));
        click(screen, R.id.prev);
        assertEquals("Morning Call", text(screen, R.id.track_title));

        // Once stopped, the service reports Stopped and the screen offers the play button again.
        screen.onOptionsItemSelected(menu(screen).findItem(R.id.stop));
        host.run();
        assertEquals(AudioService.State.Stopped, host.service(AudioService.class).getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void reopeningTheScreenWithItsAutoPlayTrackLeavesThePlayingTrackAlone() {
        // The extra asks the screen to start track 1, Camp Song, at open. The same intent is
        // reused for the reopened screen.
        Intent autoPlay = new Intent(host.app, Audio210726.class).putExtra("AutoPlayTrack", 1);
        ActivityController<Audio210726> first = Robolectric.buildActivity(Audio210726.class, autoPlay).setup();
        host.run();
        AudioService player = host.service(AudioService.class);
        assertEquals("Camp Song", player.getCurrentItem().title);
        click(first.get(), R.id.next);
        // Next moves playback to Evening Bell before the first screen is torn down, so what plays
        // no longer matches the auto-play request for track 1.
        first.pause().stop().destroy();

        // The reopened screen gets its playlist before the player connects.
        Robolectric.buildActivity(Audio210726.class, autoPlay).create().start();
        // sendBroadcastSync delivers the loaded-playlist notice to registered receivers before it
        // returns, so the screen has it before host.run().
        LocalBroadcastManager.getInstance(host.app).sendBroadcastSync(new Intent(Audio210726_PlaylistManager.BROADCAST_PLAYLIST_LOADED)
                .addCategory(Intent.CATEGORY_DEFAULT));
        host.run();
        // Evening Bell is still playing, which shows that the repeated auto-play extra did not
        // restart track 1.
        assertEquals("Evening Bell", player.getCurrentItem().title);
        assertTrue(player.isPlaying());
    }

    @Test
    public void nextAndPreviousMoveTheListsOwnCursorWhileAnotherPlaylistPlays() {
        Audio210726 screen = open().get();
        Playlist shown = Audio210726_PlaylistManager.getLoadedPlaylist();
        // A one-track stream playlist that the service plays in place of the list the screen
        // shows.
        Playlist other = new Playlist.PlaylistExpander("other", "").expandPlaylist(new String[]{"http://127.0.0.1:8000/live"},
                new String[]{"Radio"}, new String[]{""}, new String[]{"STREAM"}).getPlaylist();
        host.service(AudioService.class).setPlaylist(other);
        click(screen, R.id.next);
        click(screen, R.id.next);
        // Two presses of next move the shown list's cursor to 1 and one press of previous moves it
        // to 0. Meanwhile the other playlist's cursor stays at -1 and the service stays Stopped.
        assertEquals(1, shown.getCurrentTrack());
        click(screen, R.id.prev);
        assertEquals(0, shown.getCurrentTrack());
        assertEquals(-1, other.getCurrentTrack());
        assertEquals(AudioService.State.Stopped, host.service(AudioService.class).getState());
    }

    @Test
    public void shuffleAndRepeatChangeTheModesAndAreKeptAcrossARestart() {
        ActivityController<Audio210726> first = open();
        Audio210726 screen = first.get();

        // Each indicator tap shows a toast naming the new mode. Turning shuffle on also gives the
        // loaded playlist a shuffle order.
        click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, Audio210726_PlaylistManager.getLoadedPlaylist().shuffleMode);
        assertNotNull(Audio210726_PlaylistManager.getLoadedPlaylist().shuffleOrder);

        click(screen, R.id.indicator_repeat);
        assertEquals("Repeating current track", ShadowToast.getTextOfLatestToast());
        // getCreatedFromResId tells which drawable the indicator was built from, here the
        // repeat-one icon.
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.service(AudioService.class).getRepeatMode());

        // These menu choices differ from the modes set by the indicator taps, so the reloaded
        // values prove that the last choices were saved when the screen was destroyed.
        screen.onOptionsItemSelected(menu(screen).findItem(R.id.repeat_mode_all));
        screen.onOptionsItemSelected(menu(screen).findItem(R.id.shuffle_mode_off));
        first.pause().stop().destroy();
        host.run();

        // The second open reads the playlist back, and its modes match the last menu choices.
        open();
        Playlist reloaded = Audio210726_PlaylistManager.getLoadedPlaylist();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, reloaded.repeatMode);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, reloaded.shuffleMode);
    }

    @Test
    public void shareSendsWhatIsPlayingAndGoToCurrentTrackShowsItsToast() {
        Audio210726 screen = open().get();
        screen.onOptionsItemSelected(menu(screen).findItem(R.id.share));
        // Before any row is tapped, the share text names Yelyel Pramuka instead of a track.
        assertEquals("Listening to Yelyel Pramuka", shared());

        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(1).performClick();
        host.run();
        screen.onOptionsItemSelected(menu(screen).findItem(R.id.share));
        assertEquals("Listening to Camp Song", shared());

        // A context item with id 2 in group 4 shares Evening Bell, even though Camp Song was the
        // last row tapped.
        RoboMenuItem rowShare = new RoboMenuItem(2);
        rowShare.setGroupId(4);
        screen.onContextItemSelected(rowShare);
        assertEquals("Listening to Evening Bell", shared());

        // Here go to current track answers with a toast saying that no track is playing.
        screen.onOptionsItemSelected(menu(screen).findItem(R.id.goto_current_track));
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }
}
