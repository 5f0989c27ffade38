/*
 * Tests AudioService through the screen and through start intents that carry a track index. It
 * checks track ends under each repeat and shuffle mode, next and previous at the list's ends,
 * playback errors, pause and resume, audio focus and seeking. The fake media player gives each
 * source 5000 ms, so advancing the main looper by 5000 ms after a track starts ends that track.
 * Most tests set a playlist from host.tracks on the service directly, and the screen is opened
 * only where its views are checked.
 */
package com.ixtaren.yelyelpramuka;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private Host host;

    @Before
    public void setUp() {
        Audio210726_PlaylistManager.setLoadedPlaylist(null);
        host = new Host();
        // Every data source lasts 5000 ms and prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(5000, 0));
    }

    /**
     * Advances the main looper's clock by the given milliseconds and runs every task that falls
     * due; with 0 it runs only tasks already due.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void tappingARowPlaysItThroughTheBoundService() {
        Audio210726 screen = Robolectric.buildActivity(Audio210726.class).setup().get();
        host.run();
        Host.layOut(screen);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);

        list.getChildAt(1).performClick();
        host.run();
        // Two seconds of playback, so the current time reads 0:02 while the 5000 ms duration sets
        // the seek bar maximum and the 0:05 total.
        idle(2000);

        AudioService service = host.service(AudioService.class);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Camp Song", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(5000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertEquals("0:05", ((TextView) screen.findViewById(R.id.time_total)).getText().toString());
        assertEquals("0:02", ((TextView) screen.findViewById(R.id.time_current)).getText().toString());
        // A second layout rebinds the rows, so the state icon is read after the playing state has
        // reached the list.
        Host.layOut(screen);
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.state_icon).getVisibility());
        assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.state_icon).getVisibility());
    }

    private AudioService serviceWith(Playlist playlist) {
        AudioService service = host.service(AudioService.class);
        service.setPlaylist(playlist);
        return service;
    }

    private void send(AudioService service, String action, int index) {
        // Each command is a start intent with the track index extra, followed by running the tasks
        // that are already due.
        host.start(new Intent(action).setClass(host.app, AudioService.class).putExtra(AudioService.EXTRA_TRACK_INDEX, index));
        idle(0);
    }

    private void play(AudioService service, int index) {
        send(service, service.getPlayAction(), index);
    }

    @Test
    public void atTheEndOfATrackTheRepeatAndShuffleModesChooseTheNext() {
        Playlist playlist = host.tracks("tracks");
        AudioService service = serviceWith(playlist);

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // Under ONE_TRACK, track 1 ends after 5000 ms and starts again, so the cursor stays at 1.
        play(service, 1);
        idle(5000);
        assertEquals(1, playlist.getCurrentTrack());
        assertEquals(AudioService.State.Playing, service.getState());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Under ALL_TRACKS the last track, 2, wraps to 0 when it ends.
        play(service, 2);
        idle(5000);
        assertEquals(0, playlist.getCurrentTrack());
        assertEquals(AudioService.State.Playing, service.getState());

        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // With shuffle order [0, 2, 1] and track 0 playing, the next track in that order is 2.
        playlist.shuffleOrder = Arrays.asList(0, 2, 1);
        idle(5000);
        assertEquals(2, playlist.getCurrentTrack());

        // With repeat off and sequential order, the end of the last track stops playback, and the
        // cursor stays on 2.
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        idle(5000);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals(2, playlist.getCurrentTrack());
    }

    @Test
    public void nextAndPreviousStopAtTheEndsUnlessAllTracksRepeat() {
        Playlist playlist = host.tracks("tracks");
        AudioService service = serviceWith(playlist);

        play(service, 2);
        // Skip from the last track and rewind from the first leave the cursor where it is.
        send(service, service.getSkipAction(), 0);
        assertEquals(2, playlist.getCurrentTrack());
        play(service, 0);
        send(service, service.getRewindAction(), 0);
        assertEquals(0, playlist.getCurrentTrack());
        send(service, service.getSkipAction(), 0);
        // From 0, skip moves to 1, and the now-playing text follows the track title.
        assertEquals(1, playlist.getCurrentTrack());
        assertEquals("Camp Song", service.getNowPlayingText());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS, two rewinds from 1 go to 0 and then wrap to 2, and a skip from 2 wraps
        // to 0 with playback continuing.
        send(service, service.getRewindAction(), 0);
        send(service, service.getRewindAction(), 0);
        assertEquals(2, playlist.getCurrentTrack());
        send(service, service.getSkipAction(), 0);
        assertEquals(0, playlist.getCurrentTrack());
        assertEquals(AudioService.State.Playing, service.getState());
    }

    @Test
    public void aTrackThatCannotBePlayedStopsWithItsErrorAsTheTitle() {
        // No media info is given for any source, so the player cannot load a track.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> null);
        Audio210726 screen = Robolectric.buildActivity(Audio210726.class).setup().get();
        host.run();
        Host.layOut(screen);

        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(1).performClick();
        host.run();

        assertEquals(AudioService.State.Stopped, host.service(AudioService.class).getState());
        // The title view shows the error string formatted with the failed track's title, and the
        // play button returns.
        assertEquals(screen.getString(R.string.error_playing_track, "Camp Song"),
                ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void pauseResumesWhereItWasFocusIsHeldWhilePlayingAndStopLetsGo() {
        AudioService service = serviceWith(host.tracks("tracks"));
        ShadowAudioManager audio = shadowOf((AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE));

        play(service, 0);
        idle(1000);
        assertTrue(service.isPlaying());
        // The foreground notification's text names the playing track.
        assertEquals("Morning Call", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));
        ShadowAudioManager.AudioFocusRequest focus = audio.getLastAudioFocusRequest();
        // The focus request passed to the AudioManager is the same object that
        // buildAudioFocusRequest returns, so the later abandon can be matched against it.
        assertSame(service.buildAudioFocusRequest(), focus.audioFocusRequest);

        send(service, service.getPauseAction(), 0);
        assertEquals(AudioService.State.Paused, service.getState());
        play(service, 0);
        assertEquals(AudioService.State.Playing, service.getState());
        // A position of at least 1000 ms after pause and play shows that playback resumed instead
        // of restarting.
        assertTrue(service.getCurrentPosition() >= 1000);

        // A transient loss of focus pauses playback, and regaining focus resumes it.
        focus.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(AudioService.State.Paused, service.getState());
        focus.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(AudioService.State.Playing, service.getState());

        send(service, service.getStopAction(), 0);
        assertEquals(AudioService.State.Stopped, service.getState());
        // Stop abandons the same focus request, leaves the foreground and reports position -1.
        assertSame(focus.audioFocusRequest, audio.getLastAbandonedAudioFocusRequest());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void seekMovesWithinAFileAndIsRefusedOnALiveStream() {
        // Position broadcasts are recorded so that a refused seek can be told apart from an
        // accepted one.
        List<Intent> positions = host.record("com.ixtaren.yelyelpramuka.broadcast.POSITION_CHANGED");
        AudioService service = serviceWith(host.tracks("tracks"));
        play(service, 0);
        service.seekTo(2000);
        idle(0);
        assertTrue(service.getCurrentPosition() >= 2000);
        // A seek within the file moves the position and sends exactly one position broadcast.
        assertEquals(1, positions.size());

        Playlist.PlaylistExpander stream = new Playlist.PlaylistExpander("radio", "");
        service.setPlaylist(stream.expandPlaylist(new String[]{"http://127.0.0.1:8000/live"}, new String[]{"Radio"},
                new String[]{""}, new String[]{"STREAM"}).getPlaylist());
        play(service, 0);
        assertTrue(service.isStreaming());
        service.seekTo(1000);
        // On a STREAM track the seek command is unsupported, and the broadcast count stays at one.
        assertFalse(service.commands.isCommandSupported(PlayerController.Command.SEEK_TO));
        assertEquals(1, positions.size());
    }
}
