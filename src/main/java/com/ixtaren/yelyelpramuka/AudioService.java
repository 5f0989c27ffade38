/*
 * Foreground service that plays the current track of a Playlist, using one MediaPlayer at a time.
 * Commands arrive as start intents or as bound calls. Playing a track releases any old player,
 * builds a new one, sets the asset or URL source and prepares it asynchronously. The prepared
 * listener then starts playback and shows the notification. On completion the playlist advances or
 * playback stops, and an error stops playback and broadcasts a message. Each state change is
 * broadcast locally and copied into the playlist while the track is still its current one. Focus
 * is requested before playback and given back on stop.
 */
package com.ixtaren.yelyelpramuka;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer: assets of the playlist's folder, files on a
 * web server and live streams. Its state and track changes go out as local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {

    /**
     * Stopped is the starting state and the state stop and fail leave; Playing is only set after
     * preparation or by resume.
     */
    public enum State {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    /**
     * Lets requestFocus and abandonFocus skip the system call when the held focus already matches.
     */
    enum FocusState {
        NoFocusNoDuck,
        NoFocusCanDuck,
        Focused
    }

    /**
     * Read by play intents, and sent in TRACK_CHANGED broadcasts with -1 when there is no
     * playlist.
     */
    static final String EXTRA_TRACK_INDEX = "com.ixtaren.yelyelpramuka.extra.TRACK_INDEX";
    static final String EXTRA_URL = "com.ixtaren.yelyelpramuka.extra.URL";
    static final String EXTRA_TITLE = "com.ixtaren.yelyelpramuka.extra.TITLE";
    private static final String CHANNEL_ID = "audio_playback";

    /**
     * Asks the audio manager for focus and passes focus changes on to the service.
     */
    class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
        private final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        /**
         * From API 26 the shared prebuilt request is passed, with this helper as its listener;
         * older releases register the helper directly for a stream type.
         */
        @TargetApi(Build.VERSION_CODES.O)
        boolean requestFocus(AudioFocusRequest request) {
            return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @SuppressWarnings("deprecation")
        boolean requestFocus(int streamType) {
            return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @TargetApi(Build.VERSION_CODES.O)
        boolean abandonFocus(AudioFocusRequest request) {
            return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @SuppressWarnings("deprecation")
        boolean abandonFocus() {
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            // Regaining focus resumes only a track that a transient loss paused, and clears the
            // flag either way.
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                focusState = FocusState.Focused;
                if (resumeOnFocusGain && isPaused()) {
                    resume();
                }
                resumeOnFocusGain = false;
            }
            else {
                // Any loss pauses; only a transient one resumes when focus comes back.
                focusState = focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK ? FocusState.NoFocusCanDuck : FocusState.NoFocusNoDuck;
                // Example: a CAN_DUCK loss during playback sets NoFocusCanDuck, pauses while
                // keeping the foreground, and sets resumeOnFocusGain. A permanent LOSS pauses,
                // leaves the foreground and won't resume.
                boolean transientLoss = focusChange != AudioManager.AUDIOFOCUS_LOSS;
                if (isPlaying()) {
                    resumeOnFocusGain = transientLoss;
                    pause(!transientLoss);
                }
            }
        }
    }

    /**
     * Written only through setPlaybackState in this class, so every change is broadcast and
     * mirrored into the playlist.
     */
    State playbackState = State.Stopped;
    FocusState focusState = FocusState.NoFocusNoDuck;
    AudioFocusHelper focusHelper;
    /**
     * Seeking is offered only when a player is prepared and the current item isn't a STREAM;
     * seekTo below goes through this check.
     */
    final PlayerController commands = new PlayerController() {
        @Override
        public boolean isCommandSupported(Command command) {
            return command == Command.SEEK_TO && isPrepared() && !isStreaming();
        }

        @Override
        public void seekTo(int milliseconds) {
            if (player != null) {
                player.seekTo(milliseconds);
            }
        }
    };
    /**
     * Where the next prepared track starts; cleared after use unless keepPosition is set.
     */
    int pendingPosition;
    private boolean keepPosition;
    /**
     * Set only by a transient loss that paused playback, and cleared on the next focus gain.
     */
    private boolean resumeOnFocusGain;
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private String notificationText = "";
    /**
     * Built once and reused, because abandoning focus on API 26+ must pass the same request object
     * that was granted.
     */
    private AudioFocusRequest focusRequest;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before anything broadcasts, since broadcast() uses it without a check.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        focusHelper = new AudioFocusHelper();
        // From API 26 a notification needs a channel; creating it again with the same ID doesn't
        // add a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind returns a new ServiceBinder built around this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY keeps a killed service from being recreated just to replay its last
        // command; the null check still guards a null intent.
        if (intent != null) {
            String action = intent.getAction();
            // The actions come from overridable getters, so a subclass can rename them; an unknown
            // action is ignored.
            if (getPlayAction().equals(action)) {
                play(intent);
            }
            else if (getPauseAction().equals(action)) {
                pause(true);
            }
            else if (getStopAction().equals(action)) {
                stop();
            }
            else if (getSkipAction().equals(action)) {
                skip();
            }
            else if (getRewindAction().equals(action)) {
                rewind();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Unlike stop, nothing is broadcast and the notification isn't touched here.
        releasePlayer();
        abandonFocus();
        super.onDestroy();
    }

    /**
     * Plays the TRACK_INDEX track of the playlist (the current one when missing). The track that
     * is already playing goes on; a paused one resumes.
     */
    void play(Intent intent) {
        // Nothing plays without a non-empty playlist; playUrl is the only path that doesn't need
        // one.
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // Example: with the current track at 2, an intent without TRACK_INDEX plays 2, and an
        // index that isValidIndex rejects falls back to 0.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentTrack());
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        // "Same" means the same index and a loaded item still equal to that playlist entry, so an
        // edited entry restarts. A same track that is Playing or Preparing is left alone.
        boolean sameTrack = index == playlist.getCurrentTrack() && AudioItem.areSame(currentItem, playlist.getItem(index));
        if (sameTrack && isPaused()) {
            resume();
        }
        else if (!sameTrack || isStopped()) {
            playlist.setCurrentTrack(index);
            playCurrent();
        }
    }

    /**
     * Pauses a playing track; with stopForeground the service leaves the foreground, keeping its
     * notification.
     */
    void pause(boolean stopForeground) {
        if (isPlaying()) {
            player.pause();
            setPlaybackState(State.Paused);
            if (stopForeground) {
                // false keeps the notification showing the paused track; stop passes true to
                // remove it.
                stopForeground(false);
            }
            onPlayPaused();
        }
    }

    void stop() {
        // Release comes first so nothing is still sounding when the Stopped broadcast goes out.
        releasePlayer();
        setPlaybackState(State.Stopped);
        abandonFocus();
        stopForeground(true);
        onPlayStopped();
    }

    /**
     * Next track of the playlist by its shuffle and repeat modes.
     */
    void skip() {
        // If next returns -1, nothing changes and the current track keeps its state.
        if (playlist != null && playlist.next(Playlist.AdvanceMode.MANUAL) != -1) {
            playCurrent();
        }
    }

    /**
     * Previous track of the playlist.
     */
    void rewind() {
        // As with skip, -1 from previous leaves playback untouched.
        if (playlist != null && playlist.previous() != -1) {
            playCurrent();
        }
    }

    /**
     * Plays the URL extra, outside the playlist.
     */
    void playUrl(Intent intent) {
        String url = intent.getStringExtra(EXTRA_URL);
        if (url == null || url.length() == 0) {
            return;
        }
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.uri = url;
        // Without a TITLE extra the URL itself is shown as the title.
        builder.title = intent.hasExtra(EXTRA_TITLE) ? intent.getStringExtra(EXTRA_TITLE) : url;
        // Typed as FILE, so isStreaming stays false for it and seeking stays on offer once
        // prepared.
        builder.type = AudioItem.Type.FILE;
        onUrlChanged(url);
        // The playlist's current index isn't changed, so the TRACK_CHANGED sent by startPlayer
        // still carries that index, or -1 with no playlist.
        startPlayer(builder.build(), null);
    }

    void pauseIfPlaying() {
        if (isPlaying()) {
            pause(true);
        }
    }

    /**
     * play then sees the same track and calls resume, unless the intent names a different index.
     */
    void resumeIfPaused(Intent intent) {
        if (isPaused()) {
            play(intent);
        }
    }

    private void resume() {
        // Playback starts even if focus is refused; only focusState records the outcome.
        requestFocus();
        player.start();
        setPlaybackState(State.Playing);
        showNotification();
        onPlayStarted();
    }

    private void playCurrent() {
        AudioItem item = playlist.getCurrentItem();
        // A null current item ends playback instead of leaving the old player set up.
        if (item == null) {
            stop();
            return;
        }
        startPlayer(item, playlist.folder);
    }

    private void startPlayer(AudioItem item, String folder) {
        // The old player is released first, so its listeners can't fire for the new item.
        releasePlayer();
        currentItem = item;
        setNotificationText(item.title);
        // The Preparing state and both broadcasts go out before the player exists, so listeners
        // update even if the source then fails.
        setPlaybackState(State.Preparing);
        broadcast(new Intent("com.ixtaren.yelyelpramuka.broadcast.TRACK_CHANGED")
                .putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentTrack() : -1));
        broadcast(new Intent("com.ixtaren.yelyelpramuka.broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra("com.ixtaren.yelyelpramuka.extra.NOW_PLAYING_TEXT", getNowPlayingText()));
        player = new MediaPlayer();
        player.setAudioAttributes(getAudioAttributes());
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (pendingPosition > 0 && commands.isCommandSupported(PlayerController.Command.SEEK_TO)) {
                    mp.seekTo(pendingPosition);
                }
                if (!keepPosition) {
                    pendingPosition = 0;
                }
                mp.start();
                // The anonymous listener takes the service's place as the prepared listener, so
                // the service's own onPrepared is called here to set Playing and show the
                // notification.
                AudioService.this.onPrepared(mp);
                // currentItem is still this player's item, because any later startPlayer releases
                // this player first.
                onTrackLoaded(currentItem.uri, mp.getDuration());
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                onPlayCompleted();
                // Advances only while the finished item is still the playlist's current one;
                // otherwise, or with no next track, playback stops.
                if (playlist != null && AudioItem.areSame(currentItem, playlist.getCurrentItem())
                        && playlist.next(Playlist.AdvanceMode.AUTOMATIC) != -1) {
                    playCurrent();
                }
                else {
                    stop();
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                fail();
                // Returning true marks the error handled, so MediaPlayer doesn't go on to call the
                // completion listener.
                return true;
            }
        });
        try {
            if (item.isAsset()) {
                // Example: folder "songs" and uri "a.mp3" open "songs/a.mp3"; a null or empty
                // folder opens the uri at the asset root.
                AssetFileDescriptor descriptor = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                try {
                    player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                } finally {
                    // MediaPlayer doesn't need the descriptor after setDataSource returns, so it
                    // is closed whether or not that call succeeded.
                    descriptor.close();
                }
            }
            else {
                player.setDataSource(item.uri);
            }
            requestFocus();
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    /**
     * The track can't be played: the player stops and the error goes out.
     */
    private void fail() {
        String title = currentItem != null ? currentItem.title : "";
        stop();
        // Sent after stop, so receivers see STATE_CHANGED to Stopped before the error.
        broadcast(new Intent("com.ixtaren.yelyelpramuka.broadcast.ERROR")
                .putExtra("com.ixtaren.yelyelpramuka.extra.ERROR_MESSAGE", getString(R.string.error_playing_track, title)));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        setPlaybackState(State.Playing);
        setNotificationText(getTrackTitle());
        showNotification();
        onPlayStarted();
    }

    void setPlaybackState(State state) {
        playbackState = state;
        // The playlist's state is written only while the loaded item is its current entry, so a
        // playUrl track or an edited entry doesn't mark another track.
        if (playlist != null && AudioItem.areSame(currentItem, playlist.getCurrentItem())) {
            playlist.playerState = state;
        }
        broadcast(new Intent("com.ixtaren.yelyelpramuka.broadcast.STATE_CHANGED")
                .putExtra("com.ixtaren.yelyelpramuka.extra.STATE", state.name())
                .putExtra("com.ixtaren.yelyelpramuka.extra.PLAYER_TYPE", 0));
    }

    public State getState() {
        return playbackState;
    }

    private void broadcast(Intent intent) {
        // Every broadcast of this service carries CATEGORY_DEFAULT, as the cache services'
        // broadcasts do.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Empty hooks for subclasses. The started, paused and stopped hooks run after the state is set
     * and broadcast; onPlayCompleted runs before the playlist advances.
     */
    protected void onPlayStarted() {
    }

    protected void onPlayPaused() {
    }

    protected void onPlayStopped() {
    }

    protected void onPlayCompleted() {
    }

    protected void onTrackLoaded(String url, long duration) {
    }

    protected void onUrlChanged(String url) {
    }

    @TargetApi(Build.VERSION_CODES.O)
    AudioFocusRequest buildAudioFocusRequest() {
        // Built lazily with the same attributes as the player, so the focus request and the
        // playback describe the same audio.
        if (focusRequest == null) {
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(focusHelper)
                    .build();
        }
        return focusRequest;
    }

    void requestFocus() {
        // No request is made while focus is already held.
        if (focusState != FocusState.Focused && focusHelper != null) {
            boolean granted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? focusHelper.requestFocus(buildAudioFocusRequest()) : focusHelper.requestFocus(getStreamType());
            if (granted) {
                // A refused request leaves focusState as it was, so the next play asks again.
                focusState = FocusState.Focused;
            }
        }
    }

    void abandonFocus() {
        if (focusState == FocusState.Focused && focusHelper != null) {
            boolean abandoned = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? focusHelper.abandonFocus(buildAudioFocusRequest()) : focusHelper.abandonFocus();
            if (abandoned) {
                // Only a successful abandon clears the state; otherwise the next call tries again.
                focusState = FocusState.NoFocusNoDuck;
            }
        }
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(getContentType())
                .build();
    }

    int getStreamType() {
        return AudioManager.STREAM_MUSIC;
    }

    int getContentType() {
        return AudioAttributes.CONTENT_TYPE_MUSIC;
    }

    void setNotificationText(String text) {
        // Null becomes empty so the notification never gets null text.
        notificationText = text != null ? text : "";
    }

    String getTrackTitle() {
        return currentItem != null && currentItem.title != null ? currentItem.title : "";
    }

    /**
     * Puts the service in the foreground with the now-playing text.
     */
    void showNotification() {
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(notificationText)
                .setOngoing(true)
                .build();
        // Rebuilt on every call; startForeground with the same id updates the one notification in
        // place.
        startForeground(R.id.audio_notification, notification);
    }

    public String getPlayAction() {
        return "com.ixtaren.yelyelpramuka.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.ixtaren.yelyelpramuka.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.ixtaren.yelyelpramuka.audio.action.STOP";
    }

    public String getSkipAction() {
        return "com.ixtaren.yelyelpramuka.audio.action.SKIP";
    }

    public String getRewindAction() {
        return "com.ixtaren.yelyelpramuka.audio.action.REWIND";
    }

    /**
     * Only the reference changes; the loaded track goes on until the next play, skip or
     * completion.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setKeepPosition(boolean keepPosition) {
        this.keepPosition = keepPosition;
    }

    public boolean isPrepared() {
        // Preparing doesn't count, so position and duration read -1 while a track loads.
        return player != null && (playbackState == State.Playing || playbackState == State.Paused);
    }

    public boolean isPlaying() {
        return playbackState == State.Playing;
    }

    public boolean isPaused() {
        return playbackState == State.Paused;
    }

    public boolean isStopped() {
        return playbackState == State.Stopped;
    }

    public boolean isStreaming() {
        return currentItem != null && currentItem.type.isStream();
    }

    /**
     * Milliseconds into the track, or -1 when nothing is prepared.
     */
    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        // Same -1 rule as getCurrentPosition.
        return isPrepared() ? player.getDuration() : -1;
    }

    /**
     * Moves within the track where the player can seek; a live stream can't.
     */
    public void seekTo(int milliseconds) {
        if (commands.isCommandSupported(PlayerController.Command.SEEK_TO)) {
            commands.seekTo(milliseconds);
            // POSITION_CHANGED follows only a seek that was allowed.
            broadcast(new Intent("com.ixtaren.yelyelpramuka.broadcast.POSITION_CHANGED")
                    .putExtra("com.ixtaren.yelyelpramuka.extra.SEEK_POSITION", milliseconds));
        }
    }

    public String getNowPlayingText() {
        return getTrackTitle();
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // With no playlist the modes read as OFF and SEQUENTIAL, and setRepeatMode does nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * The playlist manager's word that a playlist was read from its file. The screen hands the
     * player the playlist it shows, so the player keeps its own until then.
     */
    static void onPlaylistLoaded(Playlist playlist) {
    }

    /**
     * The playlist manager's word that a playlist was rebuilt; handled as onPlaylistLoaded.
     */
    static void onPlaylistExpanded(Playlist playlist) {
    }
}
