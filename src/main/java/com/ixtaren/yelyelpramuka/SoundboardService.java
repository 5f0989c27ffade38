/*
 * Plays soundboard clips through the AudioService base class, whose playback state, player
 * commands and focus helper it uses. Each command arrives as an intent action and onStartCommand
 * turns it into a playback call; the headphone-unplug receiver sends its pause through that same
 * dispatch. Audio focus is requested as short-term focus that lets other apps duck, and one
 * AudioFocusRequest is built and cached so that requesting and abandoning focus use the same
 * object. The start, pause, stop, completion, track-loaded and URL-changed hooks are left empty,
 * so playback adds no work on those events.
 */
package com.ixtaren.yelyelpramuka;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    protected AudioFocusRequest audioFocusRequest = null;

    /**
     * Runs when the system reports that output is about to become noisy, such as headphones being
     * unplugged. It calls onStartCommand directly with a pause intent, so the pause follows the
     * same path as any other pause command.
     */
    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                Intent pauseIntent = new Intent(getPauseAction(), null, context, AudioService.class);
                pauseIntent.putExtra("com.ixtaren.yelyelpramuka.extra.IGNORE_PAUSE_IF_STOPPED", true);
                onStartCommand(pauseIntent, 0, 0);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // The receiver is registered on the application context so that onDestroy can
            // unregister it on that same context. Any exception thrown while registering is
            // ignored.
            getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } catch (Exception e){
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            getApplicationContext().unregisterReceiver(noisyReceiver);
        } catch (Exception e) {
        }
    }

    /**
     * A null intent or an action matching none of the strings below does nothing. START_NOT_STICKY
     * tells the system not to recreate the service on its own if it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        if (intent != null) {
            String action = intent.getAction();
            if ("com.ixtaren.yelyelpramuka.soundboard.action.PLAY".equals(action)) {
                play(intent);
            } else if ("com.ixtaren.yelyelpramuka.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            } else if ("com.ixtaren.yelyelpramuka.soundboard.action.SKIP".equals(action)) {
                skip();
            } else if ("com.ixtaren.yelyelpramuka.soundboard.action.STOP".equals(action)) {
                stop();
            } else if ("com.ixtaren.yelyelpramuka.soundboard.action.REWIND".equals(action)) {
                rewind();
            } else if ("com.ixtaren.yelyelpramuka.soundboard.action.URL".equals(action)) {
                playUrl(intent);
            } else if ("com.ixtaren.yelyelpramuka.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.ixtaren.yelyelpramuka.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                resumeIfPaused(intent);
            }
        }

        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<SoundboardService>(this);
    }

    @Override
    final void play(Intent intent) {
        // Restart the sound from the beginning when it is already playing.
        if ((playbackState == State.Playing) && (commands != null)) {
            // When commands is null or seeking is not supported, the clip keeps its current
            // position and super.play runs as usual.
            if (commands.isCommandSupported(PlayerController.Command.SEEK_TO)) {
                commands.seekTo(0);
            }
        }
        super.play(intent);
    }

    /**
     * Left empty so the base class runs no extra work when playback starts, pauses, stops or
     * completes.
     */
    @Override
    protected final void onPlayStarted() {
    }

    @Override
    protected final void onPlayPaused() {
    }

    @Override
    protected final void onPlayStopped() {
    }

    @Override
    protected final void onPlayCompleted() {
    }

    @TargetApi(Build.VERSION_CODES.O)
    @Override
    final AudioFocusRequest buildAudioFocusRequest() {
        // Built only on first use and then reused, so abandonFocus passes the very request that
        // requestFocus used. Transient gain with ducking fits short clips, and
        // setWillPauseWhenDucked(true) makes the system pass a duck event to focusHelper instead
        // of lowering the volume itself.
        if (audioFocusRequest == null) {
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(focusHelper)
                    .build();
        }

        return audioFocusRequest;
    }

    @Override
    final void requestFocus() {
        // API 26 and later request focus with the request object, while older versions request it
        // for the music stream. The state becomes Focused only when the helper reports success,
        // and a request made while already Focused is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if ((focusState != FocusState.Focused) && (focusHelper != null) && focusHelper.requestFocus(buildAudioFocusRequest())) {
                focusState = FocusState.Focused;
            }
        } else {
            if ((focusState != FocusState.Focused) && (focusHelper != null) && focusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
                focusState = FocusState.Focused;
            }
        }
    }

    @Override
    final void abandonFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Focus is given up only when the state is Focused. If the helper reports failure, the
            // state stays Focused.
            if ((focusState == FocusState.Focused) && (focusHelper != null) && focusHelper.abandonFocus(buildAudioFocusRequest())) {
                focusState = FocusState.NoFocusNoDuck;
            }
        } else {
                if ((focusState == FocusState.Focused) && (focusHelper != null) && (focusHelper.abandonFocus())) {
                    focusState = FocusState.NoFocusNoDuck;
                }
            }
        }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Marks the state as Playing and shows a notification with the track title followed by the
        // localized "playing" label in parentheses.
        setPlaybackState(State.Playing);
        setNotificationText(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        showNotification();
    }

    @Override
    protected final void onTrackLoaded(String url, long duration) {
    }

    @Override
    protected final void onUrlChanged(String url) {
    }

    @Override
    final int getStreamType() {
        // Clips use the system stream on the legacy stream-type path and the music content type in
        // the audio attributes.
        return AudioManager.STREAM_SYSTEM;
    }

    @Override
    final int getContentType() {
        return AudioAttributes.CONTENT_TYPE_MUSIC;
    }

    @Override
    public final String getPlayAction() {
        // These strings must match the ones compared in onStartCommand. An intent built from a
        // getter whose string differs would be ignored.
        return "com.ixtaren.yelyelpramuka.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.ixtaren.yelyelpramuka.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.ixtaren.yelyelpramuka.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.ixtaren.yelyelpramuka.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.ixtaren.yelyelpramuka.soundboard.action.REWIND";
    }
}
