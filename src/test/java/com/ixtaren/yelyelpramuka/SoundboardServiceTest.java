/*
 * Drives the soundboard service through its start actions, as the app would send them, and checks
 * its playback state, position, notification and audio focus. All commands go through Host.start,
 * which for this long-lived service reaches the single instance held in the soundboard field.
 * Robolectric's media player gives every clip 5 s, and the paused main looper's clock is advanced
 * by hand, so positions follow the time the test lets pass.
 */
package com.ixtaren.yelyelpramuka;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
    private static final String ACTION = "com.ixtaren.yelyelpramuka.soundboard.action.";
    private Host host;
    private SoundboardService soundboard;

    @Before
    public void setUp() {
        host = new Host();
        // Every data source reports 5000 ms and prepares with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        soundboard = host.service(SoundboardService.class);
        // Loads the app's own tracks: track 0 is Morning Call and track 1 is Camp Song, as the
        // assertions show.
        soundboard.setPlaylist(host.tracks("clips"));
    }

    private void send(String action) {
        // Every command targets track 0.
        host.start(new Intent(action).setClass(host.app, SoundboardService.class).putExtra(AudioService.EXTRA_TRACK_INDEX, 0));
        idle(0);
    }

    private static void idle(long millis) {
        // Advances the main looper's clock by this much and runs what falls due; 0 runs only what
        // is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void playingAPlayingClipAgainStartsItFromTheBeginning() {
        send(ACTION + "PLAY");
        idle(2000);
        // After 2 s the position is at least 2000, so a restart shows up as a position below 2000.
        assertTrue(soundboard.getCurrentPosition() >= 2000);

        send(ACTION + "PLAY");

        assertEquals(AudioService.State.Playing, soundboard.getState());
        assertTrue(soundboard.getCurrentPosition() < 2000);
        assertEquals("Morning Call (playing)",
                shadowOf(soundboard).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void theConditionalActionsActOnlyInTheirState() {
        // From Stopped, neither conditional action applies.
        send(ACTION + "PAUSE_IF_PLAYING");
        send(ACTION + "PLAY_IF_PAUSED");
        assertEquals(AudioService.State.Stopped, soundboard.getState());

        send(ACTION + "PLAY");
        send(ACTION + "PAUSE_IF_PLAYING");
        assertEquals(AudioService.State.Paused, soundboard.getState());
        send(ACTION + "PLAY_IF_PAUSED");
        assertEquals(AudioService.State.Playing, soundboard.getState());

        send(ACTION + "SKIP");
        assertEquals("Camp Song", soundboard.getNowPlayingText());
        // Skip moves from index 0 to index 1, and rewind moves back to index 0.
        send(ACTION + "REWIND");
        assertEquals("Morning Call", soundboard.getNowPlayingText());
        // The URL action needs no track index; it plays the given address.
        host.start(new Intent(ACTION + "URL").setClass(host.app, SoundboardService.class)
                .putExtra(AudioService.EXTRA_URL, "http://127.0.0.1:8000/clip.mp3"));
        idle(0);
        assertEquals("http://127.0.0.1:8000/clip.mp3", soundboard.getCurrentItem().uri);

        send("com.ixtaren.yelyelpramuka.soundboard.action.UNKNOWN");
        // An unknown action, an intent without an action and a null intent are each ignored,
        // leaving playback as it was.
        soundboard.onStartCommand(new Intent(), 0, 1);
        soundboard.onStartCommand(null, 0, 1);
        assertEquals(AudioService.State.Playing, soundboard.getState());
        send(ACTION + "STOP");
        assertEquals(AudioService.State.Stopped, soundboard.getState());
    }

    @Test
    public void focusIsTransientAndHeldOnlyWhenGranted() {
        ShadowAudioManager audio = shadowOf((AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE));
        // This response applies only to the next focus request.
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        send(ACTION + "PLAY");
        assertNotEquals(AudioService.FocusState.Focused, soundboard.focusState);
        send(ACTION + "STOP");

        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        send(ACTION + "PLAY");
        assertEquals(AudioService.FocusState.Focused, soundboard.focusState);
        ShadowAudioManager.AudioFocusRequest request = audio.getLastAudioFocusRequest();
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, request.durationHint);
        // The same request object that the service keeps, so abandoning it releases the right
        // request.
        assertSame(soundboard.audioFocusRequest, request.audioFocusRequest);

        send(ACTION + "STOP");
        assertSame(soundboard.audioFocusRequest, audio.getLastAbandonedAudioFocusRequest());
        assertEquals(AudioService.FocusState.NoFocusNoDuck, soundboard.focusState);
    }

    @Test
    public void aPlayingClipPausesWhenAudioBecomesNoisy() {
        send(ACTION + "PLAY");
        // A global broadcast; idle(0) delivers it to the service's receiver.
        host.app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle(0);
        assertEquals(AudioService.State.Paused, soundboard.getState());
    }
}
