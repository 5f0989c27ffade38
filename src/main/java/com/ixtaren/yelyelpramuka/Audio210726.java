package com.ixtaren.yelyelpramuka;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as its own click listener for the control buttons and as the adapter's item-click and
 * context-menu listener, so list taps arrive in onItemClick and onCreateContextMenu below.
 */
public class Audio210726 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

    /**
     * Name of this screen's own cache file. When the cache service connects and this file is
     * present but not current, AudioCacheLoader is asked to merge it into the shared
     * audio_cache.dat and delete it.
     */
    private final static String CACHE_FILENAME = "Audio210726_cache.dat";

    // Dialog ids
    final static int TRACK_INFO_DIALOG_ID = 2;
    /**
     * Passed to showDialog; onCreateDialog builds the dialog for each id and onPrepareDialog fills
     * it or starts the fetch. The progress dialog is closed with removeDialog, so each showDialog
     * builds a fresh one and prepares it again.
     */
    final static int GETTING_TRACK_INFO_DIALOG_ID = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * stored ringtone request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private static boolean enabled = true;
    /**
     * Static, so every instance of this activity shares one helper for isParentReachable.
     */
    private static AndromoActivity.ParentHelper parentHelper = new AndromoActivity.ParentHelper();

    /**
     * Last toolbar product colour from onToolbarSwatchReady, painted as the background of the
     * music controls.
     */
    private int toolbarColor;
    /**
     * Text last passed to setTrackTitle, kept even when the title view is missing; it is saved
     * across recreation and compared with the no_track string to decide whether service text may
     * replace it.
     */
    private String statusText;
    /**
     * Set when the player connection arrives, read from the binder's serviceReference; null before
     * that and after onDestroy, so callers guard it with a null check or with
     * isPlayingThisPlaylist.
     */
    private AudioService audioService;
    /**
     * Registered in onStart and unregistered and set to null in onStop, so the null check in
     * onStart registers it once per started period.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from the cache connection's callback until onStop unbinds or the service disconnects;
     * refreshPlaylist starts a new CacheStatusTask only while it is true.
     */
    private boolean cacheBound;
    /**
     * Cache service instance from the binder; context actions use it directly when present and
     * fall back to starting the service with an intent when it is null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Running CacheStatusTask, if any; refreshPlaylist cancels it before starting a replacement
     * and onStop cancels and clears it.
     */
    private CacheStatusTask cacheTask;

    // Track info data, kept so it survives orientation changes
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog, captured on save and reapplied by a posted scrollTo
     * once the description is laid out; showTrackInfo resets it to 0 for each new item.
     */
    int trackInfoScrollY;
    /**
     * The track info fields survive recreation through the instance bundle and are read by
     * onPrepareDialog; an empty or null field hides its section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is saved as a parcelable, and its presence after a
     * restore makes onCreate treat the info dialog as showing when it chooses the playlist load
     * age.
     */
    AudioItem pendingItem;
    /**
     * Metadata or info task behind the progress dialog; cancelled when that dialog is cancelled or
     * the activity is destroyed, and cleared by showTrackInfo.
     */
    MetadataLoadTask currentTask;
    /**
     * URI of the last stream whose metadata fetch failed; volatile because the listener's onError
     * writes it, and onPrepareDialog skips a new fetch for the same URI and shows empty stream
     * stats instead.
     */
    volatile String lastBadUrl;

    /**
     * Whether the playlist comes from the playlist manager rather than straight from resources; it
     * decides loading in onCreate, reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * One-shot request to start track 0 once both a playlist and the service exist; consumed in
     * onServiceConnected or refreshPlaylist.
     */
    private boolean playFirstOnLoad;
    /**
     * Raised in onRetainCustomNonConfigurationInstance and lowered again in onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item of the options menu, null until onCreateOptionsMenu runs or when the menu drops
     * it; the spinner methods animate it through its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the menu existed so onCreateOptionsMenu can start
     * it; saved across recreation.
     */
    private boolean refreshPending;
    /**
     * Whether the menu keeps its refresh item; raised in onCreate for expandable playlists.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog is meant to be up; cleared by its OK button or by
     * cancelling, and saved so the dialog content can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown by the adapter; replaced by the service's own instance when both are the same
     * playlist, and by the playlist manager's result after a load or expansion.
     */
    private Playlist playlist;
    private CacheHost cacheHost;
    /**
     * Re-found in refreshPlayerUi and cleared in onStop; progressUpdater stops rescheduling itself
     * once it is null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 marks the colour as not yet read; onCreate fills it from the app theme, and it is passed
     * to AppHelper.getAppName for share text.
     */
    int themeColor = -1;
    /**
     * Pending sound request: 1 ringtone, 2 notification sound, 3 alarm sound, -1 none. It doubles
     * as the permission request code, so onRequestPermissionsResult can tell which sound type to
     * set.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist index for the pending sound request, -1 when none; it is stored and reset together
     * with permissionRequestCode.
     */
    private int permissionTrackIndex = -1;
    /**
     * Read from PodcastPreferences at every start.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;
    /**
     * Single Toast reused by showToast, so repeated shuffle and repeat taps replace the text
     * instead of queuing new toasts.
     */
    private Toast toast = null;
    /**
     * Start tint for the controls; applyToolbarColors in onCreate recomputes both tints, and
     * activeTint keeps this start value only when there is no toolbar theme. The active tint
     * colours enabled controls and text, the inactive one the shuffle and repeat indicators when
     * off.
     */
    private int activeTint = -536870913;
    private int inactiveTint = -536870913;
    /**
     * serviceBound is true only between onServiceConnected and a disconnect or onStop;
     * bindRequested is true from bindService until onStop unbinds, so a pending bind is not
     * requested twice.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Feature switches read by the context menu and the share option; all start true and nothing
     * in this class changes them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareOnActionBar = true;
    /**
     * Next visibility for the blinking current-time label; flipped on each blink tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on its thread and used to move background callbacks onto that
     * thread before they touch dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display at creation, or -1 when there is no display.
     */
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, -1 when absent; used once, then reset to
     * -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to the player service: on connect it refreshes the controls, reconciles this
     * playlist with the service's, handles a pending autoplay and repaints the shuffle and repeat
     * indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder only carries a reference to the service, so this cast relies on binding
            // with AudioService as the component, as onStart and playTrack do.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // Runs before the playlist reconciliation below, so it reflects the service's state
            // against the playlist this screen had before connecting.
            refreshPlayerUi();
            // A paused track of this playlist makes the current-time label blink, the same cue the
            // Paused broadcast gives.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes this screen's playlist and
                // starts from position 0.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // The service has no usable playlist, so hand it ours.
                    audioService.setPlaylist(playlist);
                    audioService.pendingPosition = 0;
                    audioService.setKeepPosition(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Same playlist as the service's, so use the service's copy.
                    playlist = servicePlaylist;
                    // Sharing one instance means the list, the controls and the service all see
                    // the same current track and player state.
                    audioService.pendingPosition = 0;
                    audioService.setKeepPosition(false);
                    final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An autoplay request runs once: the index is played only while the service is
                // stopped or paused on some other playlist, and the request is dropped either way.
                if (autoPlayTrack >= 0) {
                    // we've been explicitly asked to play a track from this playlist. As in
                    // refreshPlaylist, it never interrupts this playlist's playback or a paused
                    // track of this playlist.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        // playTrack also hands this playlist to the service, so a paused other
                        // playlist is replaced.
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    playFirstOnLoad = false;
                }
                else if (playFirstOnLoad) {
                    // we've been asked to play the first track in this playlist:
                    playTrack(0);
                    // Unlike the autoplay branch, track 0 starts without checking whether the
                    // service is already playing.
                    playFirstOnLoad = false;
                }
            }

            // The indicators show the saved modes from preferences, not the service's own modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Only the flag is cleared; audioService still points at the old instance until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service: it makes audio_cache.dat the current cache file, asks for
     * this screen's own cache file to be merged in when needed, then starts a CacheStatusTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            final ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            if ("audio_cache.dat".length() > 0) {
                // When a map is loaded for another file, that file is saved and its map dropped
                // with putMap(null) before switching; with no current file name the switch passes
                // true to setCurrent, otherwise false. With no map loaded at all the switch passes
                // false.
                if (audioCacheService.cacheMap != null) {
                    if (!"audio_cache.dat".equals(audioCacheService.currentFile)) {
                        if (audioCacheService.currentFile == null || audioCacheService.currentFile.length() <= 0) {
                            audioCacheService.setCurrent("audio_cache.dat", true);
                        }
                        else {
                            audioCacheService.save(audioCacheService.currentFile);
                            AudioCacheService.putMap(audioCacheService.currentFile, null);
                            audioCacheService.setCurrent("audio_cache.dat", false);
                        }
                    }
                }
                else {
                    audioCacheService.setCurrent("audio_cache.dat", false);
                }
            }

            // Merging is requested only when CACHE_FILENAME exists for the service and is not
            // already the current file; the loader is started from the cache service's context.
            if (CACHE_FILENAME.length() > 0 && !AudioCacheService.isNotFound(audioCacheService, CACHE_FILENAME)
                    && !CACHE_FILENAME.equals(audioCacheService.currentFile)) {
                // Merge this activity's own cache into the loaded one.
                final Intent loaderIntent = new Intent(audioCacheService, AudioCacheLoader.class);
                loaderIntent.putExtra("com.ixtaren.yelyelpramuka.extra.FILENAME", CACHE_FILENAME);
                loaderIntent.putExtra("com.ixtaren.yelyelpramuka.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(loaderIntent);
            }

            // The task reads this activity's fields from a background thread, so its activity
            // reference is set before execute.
            cacheTask = new CacheStatusTask();
            cacheTask.activity = Audio210726.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            // cacheHost is dropped with the binding; audioCacheService itself stays set.
            cacheHost = null;
        }
    };

    /**
     * Each tick shows or hides the current-time label according to blinkVisible and then flips it;
     * startBlinking and stopBlinking post and remove this runnable through the Blinker's own
     * handler.
     */
    private Blinker blinker = new Blinker(new Runnable() {

        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays to move the seek bar and time label;
     * refreshPlayerUi starts it, and it ends by not posting itself again once playback stops.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            // After onStop the seek bar is null, so a pending run ends here without touching
            // views.
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }

            int newPosition = audioService.getCurrentPosition();
            // -1 means the service has no position, which is shown as 0:00.
            if (newPosition != -1) {
                seekBar.setProgress(newPosition);
                setCurrentTimeText(TimeFormatter.format(newPosition));
            }
            else {
                seekBar.setProgress(newPosition);
                setCurrentTimeText("0:00");
            }

            // Reposting through the seek bar's postDelayed ties the loop to that view's message
            // queue.
            if (audioService.isPlaying()) {
                // Re-run again in 1s
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        // Passes the "material" key to the shared ParentHelper.
        return parentHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The class names of parent activities come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio210726_activity_title);
    }

    @Override
    protected void setContentView() {
        // audio_main holds the recycler, the controls stub and the ad layout looked up in
        // onCreate.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(final Bundle instance) {
        // onCreate wires the controls and the list, restores saved state, then either asks the
        // playlist manager for the playlist or builds it from resources, and finally sets the
        // volume stream, ad, rotation and tints.
        super.onCreate(instance);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio210726_activity_title);

        // The controls layout sits behind a ViewStub; the stub is hidden when inflation yields
        // nothing.
        ViewStub musicControlsStub = findViewById(R.id.music_controls);
        if (null != musicControlsStub) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // The inflated layout keeps the id from its own file instead of taking a new one.
            musicControlsStub.setInflatedId(View.NO_ID);
            // inflate replaces the stub in the hierarchy with the controls layout, so the
            // findViewById calls below can reach the buttons.
            View inflated = musicControlsStub.inflate();
            if (null == inflated) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        // The button fields may already be set, so each lookup runs only when the field is null;
        // every control found gets this activity as its click listener.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton indicatorShuffle = findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }
        ImageButton indicatorRepeat = findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }

        // The recycler is required: the calls that follow would throw if the layout lacked it.
        recyclerView = findViewById(R.id.recycler);
        // Tells the RecyclerView that adapter changes never alter its own size, so it can skip
        // relaying itself out.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 is the unread marker, so a colour already set is kept.
        if (themeColor == -1) {
            themeColor = AppHelper.getThemeColor(this);
        }

        // restoreShowingTrackInfo differs from showingTrackInfo in one case: a saved pendingItem
        // means a fetch was under way, so the dialog counts as showing for the load age below
        // while showingTrackInfo keeps its saved value.
        boolean restoreShowingTrackInfo;
        if (instance != null) {
            restoreShowingTrackInfo = instance.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoreShowingTrackInfo;
            lastBadUrl = instance.getString("LastBad7Html");
            // getParcelable gives null when no fetch was saved.
            pendingItem = instance.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoreShowingTrackInfo = true;
            }
            trackInfoTitle = instance.getString("TrackInfoTitle");
            trackInfoAlbum = instance.getString("TrackInfoAlbum");
            trackInfoArtist = instance.getString("TrackInfoArtist");
            trackInfoYear = instance.getString("TrackInfoYear");
            trackInfoShoutcast = instance.getString("TrackInfoShoutcast");
            trackInfoDescription = instance.getString("TrackInfoDescription");
            trackInfoScrollY = instance.getInt("TrackInfoScrollY", 0);
            // A saved title is shown again at once, before the service connects.
            statusText = instance.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Refresh flags and expandability come back from the bundle so the menu and spinner
            // match the screen before recreation.
            refreshPending = instance.getBoolean("StartProgressWhenActionReady");
            needRefresh = instance.getBoolean("NeedRefreshAction");
            playlistExpandable = instance.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoreShowingTrackInfo = false;
        }

        final Intent intent = getIntent();
        if (intent != null) {
            // The autoplay index is read from the launching intent on every creation, including
            // recreation.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstOnLoad = false;

        // While the manager is already loading or expanding, no second request is sent; the screen
        // relies on the manager's broadcast to deliver the running job's result.
        if (!Audio210726_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            // Expandable playlists are loaded from the saved JSON by the manager, and needRefresh
            // keeps the refresh item in the menu.
            if (playlistExpandable) {
                // This kicks off the refresh spinner:
                needRefresh = true;

                // The maximum age is one day, or 0 when the track info dialog is up or being
                // fetched.
                loadPlaylist(!showingTrackInfo && !restoreShowingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                // Non-expandable path: the expander is filled synchronously on the main thread
                // from four string arrays and built into the playlist here.
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Audio210726/playlist_687651_495624_210726";
                playlistExpander.state = Playlist.PlaylistExpander.ExpandState.RUNNING;

                final Resources resources = getResources();
                final String[] trackUriArray = resources.getStringArray(R.array.Audio210726_track_files);
                final String[] trackTitleArray = resources.getStringArray(R.array.Audio210726_track_titles);
                final String[] trackDescArray = resources.getStringArray(R.array.Audio210726_track_descriptions);
                final String[] trackTypeArray = resources.getStringArray(R.array.Audio210726_track_types);

                playlistExpander.items = null;
                playlistExpander.state = Playlist.PlaylistExpander.ExpandState.RUNNING;
                boolean cancelled = false;
                // The four arrays are used only when all exist and have equal lengths; on a
                // mismatch items stays null and the playlist is built without items. Example:
                // three URIs, titles, descriptions and types give three AudioItems in resource
                // order, item i taking entry i of each array.
                if (trackUriArray != null && trackTitleArray != null && trackDescArray != null && trackTypeArray != null &&
                        trackUriArray.length == trackTitleArray.length && trackUriArray.length == trackDescArray.length && trackUriArray.length == trackTypeArray.length) {
                    playlistExpander.items = new ArrayList<>(trackUriArray.length);
                    final int length = trackUriArray.length;
                    for (int i = 0; i < length; i++) {
                        if (playlistExpander.state == Playlist.PlaylistExpander.ExpandState.CANCELLED) {
                            cancelled = true;
                            break;
                        }
                        final String trackUri = trackUriArray[i];
                        // Enum.valueOf throws IllegalArgumentException when a type string is not
                        // an AudioItem.Type constant name, which would abort onCreate.
                        final AudioItem.Type trackType = AudioItem.Type.valueOf(trackTypeArray[i]);
                        final AudioItem.Builder audioItemBuilder = new AudioItem.Builder();
                        audioItemBuilder.uri = trackUri;
                        audioItemBuilder.title = trackTitleArray[i];
                        audioItemBuilder.description = trackDescArray[i];
                        audioItemBuilder.type = trackType;
                        // Each built item carries the uri, title, description and type of entry i;
                        // other AudioItem fields keep the builder's defaults.
                        final AudioItem audioItem = audioItemBuilder.build();
                        playlistExpander.items.add(audioItem);
                    }
                }
                if (!cancelled) {
                    // The timestamp and DONE state are set only when the loop ran to its end.
                    playlistExpander.timestamp = System.currentTimeMillis();
                    playlistExpander.state = Playlist.PlaylistExpander.ExpandState.DONE;
                }

                // Shuffle and repeat come from the saved preferences, and the class name serves as
                // the playlist id, which expandPlaylist sets the same way.
                playlistExpander.refreshMode = Playlist.RefreshMode.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.playlistId = getClass().getName();
                playlist = playlistExpander.build();
                // refreshPlaylist attaches the adapter; if the service is not bound yet,
                // onServiceConnected does the reconciliation later.
                refreshPlaylist();
            }
        }
        else {
            // The playlist manager is busy.
            if (instance == null) {
                // Only a fresh start recomputes these; after recreation the bundle has already
                // restored them.
                needRefresh = playlistExpandable = Playlist.isExpandable(this);
            }

            // Shows the spinner for an expansion in progress; with no menu yet, refreshPending
            // carries the request.
            if (Audio210726_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The content ad is loaded into contentAdLayout here and again in onDelayedAdLoad.
        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
        final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyToolbarColors to derive tints from the toolbar theme; onToolbarSwatchReady
        // later calls it with a real colour.
        applyToolbarColors(-1);
    }

    /**
     * Computes the active and inactive tints and paints them onto the controls. swatchRgb of -1
     * means take the icon colour of the toolbar theme, leaving activeTint unchanged when there is
     * no such theme; any other value becomes the active tint directly.
     */
    private void applyToolbarColors(int swatchRgb) {
        if (swatchRgb == -1) {
            final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeTint = ThemeUtils.getIconColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else {
            activeTint = swatchRgb;
        }
        // The inactive tint falls back to the active one unless the toolbar theme yields its own
        // inactive variant.
        inactiveTint = activeTint;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveTint = ThemeUtils.getInactiveIconColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeTint);
        }

        // Views are looked up by id on each call rather than through the fields, so tinting works
        // even before those fields are set.
        ImageView playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeTint);
        }
        TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeTint);
        }
        ImageView prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        // The shuffle and repeat indicators start with the inactive tint; updateShuffleIcon and
        // updateRepeatIcon switch them per mode.
        ImageView indicatorShuffle = findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorRepeat = findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeTint);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarProductRgb, int toolbarVectorRgb) {
        // -1 means no product colour, in which case the controls background is left as it was
        // while the icon tints are still updated.
        if (toolbarProductRgb != -1) {
            toolbarColor = toolbarProductRgb;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(toolbarVectorRgb);
    }

    private static String getEventKeyName() {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player mode is read fresh at each start, so a change made while the screen was
        // stopped applies.
        playerMode = PodcastPreferences.getPlayerMode(this);

        // Binding happens once per start; bindRequested stays set until onStop unbinds, so a
        // second onStart before the connection arrives does not bind twice.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The intent carries the START action and PLAYER_TYPE 0; with BIND_AUTO_CREATE the
            // service is created if it is not running.
            Intent playerIntent = new Intent("com.ixtaren.yelyelpramuka.audio.action.START", null, this, AudioService.class);
            playerIntent.putExtra("com.ixtaren.yelyelpramuka.extra.PLAYER_TYPE", 0);
            bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache binding has no pending flag, so it is requested whenever its connection has
        // not arrived yet.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered with the local broadcast manager only when its field is null
        // and unregistered in onStop, which keeps one registration per started period.
        if (null == audioServiceReceiver) {
            IntentFilter audioServiceFilter = new IntentFilter("com.ixtaren.yelyelpramuka.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.ixtaren.yelyelpramuka.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.ixtaren.yelyelpramuka.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.ixtaren.yelyelpramuka.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.ixtaren.yelyelpramuka.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
        }

        if (null == setRingtoneReceiver) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.ixtaren.yelyelpramuka.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.ixtaren.yelyelpramuka.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
        }

        if (null == playlistManagerReceiver) {
            // Five playlist manager outcomes are delivered to PlaylistManagerReceiver.
            IntentFilter playlistManagerFilter = new IntentFilter(
                    "com.ixtaren.yelyelpramuka.Audio210726.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.ixtaren.yelyelpramuka.Audio210726.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.ixtaren.yelyelpramuka.Audio210726.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.ixtaren.yelyelpramuka.Audio210726.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.ixtaren.yelyelpramuka.Audio210726.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
        }
        // Views may have been cleared in onStop, so the controls are refreshed at every start.
        refreshPlayerUi();
    }

    @Override
    protected void onRestart() {
        // Returning to a stopped screen with a managed playlist refreshes the ad and picks up the
        // manager's work done meanwhile: a finished expansion goes through expandPlaylist, and a
        // saved playlist is reloaded with a one-day maximum age.
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            final PlaylistStatus status = Audio210726_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // Load the expanded playlist into memory.
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position and player state are written whenever the screen pauses;
        // refreshPlaylist scrolls back to the stored listIndex.
        savePlaylistPosition();
        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is handed to the manager for saving only when the manager is not already
        // saving or expanding.
        if (playlistExpandable && !Audio210726_PlaylistManager.isSavingOrExpanding(this)) {
            requestPlaylistSave();
        }

        // The cache task is cancelled before the cache service is unbound, since it reads
        // audioCacheService from the background.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // bindRequested is reset so the next onStart binds again. A bind that has not connected
        // yet, or whose service disconnected, is released too.
        if (bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // Unregistering the receivers keeps broadcasts from touching views while the screen is not
        // visible.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Clearing these makes progressUpdater stop and lets refreshPlayerUi and setTrackTitle
        // look the views up again at the next start.
        trackTitleView = null;
        seekBar = null;
        // Collapses the spinner and clears refreshPending.
        stopRefreshSpinner();
    }

    @Override
    protected void onDestroy() {
        // A fetch still running is cancelled, and the pending item and service reference are
        // dropped with the activity.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause lowers
        // the flag again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle instance) {
        super.onSaveInstanceState(instance);
        // pendingItem is saved only while a fetch is pending, so its presence alone tells onCreate
        // that one was under way.
        if (pendingItem != null) {
            instance.putParcelable("GettingTrackInfo", pendingItem);
        }
        instance.putString("LastBad7Html", lastBadUrl);
        instance.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is shown; otherwise no
        // offset is written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                instance.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        instance.putString("TrackInfoTitle", trackInfoTitle);
        instance.putString("TrackInfoAlbum", trackInfoAlbum);
        instance.putString("TrackInfoArtist", trackInfoArtist);
        instance.putString("TrackInfoYear", trackInfoYear);
        instance.putString("TrackInfoShoutcast", trackInfoShoutcast);
        instance.putString("TrackInfoDescription", trackInfoDescription);
        // Spinner and menu flags travel with the bundle so onCreate can restore the refresh item
        // and spinner.
        instance.putBoolean("StartProgressWhenActionReady", refreshPending);
        instance.putBoolean("NeedRefreshAction", needRefresh);
        instance.putBoolean("PlaylistIsExpandable", playlistExpandable);
        instance.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle instance) {
        super.onRestoreInstanceState(instance);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resources. A skeleton
     * playlist with path, id and modes is handed over through setLoadedPlaylist before the service
     * starts, the manager is told to save the JSON after expanding, and the result returns as a
     * PLAYLIST_EXPANDED broadcast.
     */
    private void expandPlaylist() {
        final Intent expandIntent = new Intent("com.ixtaren.yelyelpramuka.Audio210726.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Audio210726_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio210726/playlist_687651_495624_210726";
        playlistExpander.refreshMode = Playlist.RefreshMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.playlistId = getClass().getName();
        Audio210726_PlaylistManager.setLoadedPlaylist(playlistExpander.build());
        // Resource ids rather than arrays are passed, so the manager reads the same four arrays
        // that onCreate uses.
        expandIntent.putExtra("com.ixtaren.yelyelpramuka.PlaylistManager.extra.FILES_RES_ID", R.array.Audio210726_track_files);
        expandIntent.putExtra("com.ixtaren.yelyelpramuka.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio210726_track_titles);
        expandIntent.putExtra("com.ixtaren.yelyelpramuka.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio210726_track_descriptions);
        expandIntent.putExtra("com.ixtaren.yelyelpramuka.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio210726_track_types);
        expandIntent.putExtra("com.ixtaren.yelyelpramuka.PlaylistManager.extra.FILENAME", "Audio210726_playlist.json");
        expandIntent.putExtra("com.ixtaren.yelyelpramuka.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshSpinner();
    }

    /**
     * Puts the current playlist into the adapter, scrolls to the saved position, consumes an
     * autoplay request when the service is available, and rechecks cache states.
     */
    private void refreshPlaylist() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The adapter is created once; later calls swap its playlist.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        }
        else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // listIndex is the first fully visible row stored by savePlaylistPosition, 0 when
            // never stored.
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                // Scrolling on every refresh keeps the user's place after a reload.
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {	// we've been explicitly asked to play a track from this playlist
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Same rule as in onServiceConnected: the request plays only while the service is
                // stopped or paused on a different playlist.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (playFirstOnLoad) {	// we've been asked to play the first track in this playlist
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            // playFirstOnLoad is cleared only when a playlist and the service were both present;
            // otherwise it waits for onServiceConnected.
            playFirstOnLoad = false;
        }
        // A playlist that arrives after the cache service connected gets its cache states checked.
        if (cacheBound) {
            // A task checking an older playlist is cancelled, and onPostExecute skips cancelled
            // tasks, so its result cannot redraw the list.
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }
            cacheTask = new CacheStatusTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    @Override
    public final void onItemClick(final int index) {
        // Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);
        getEventKeyName();
        getActivityTitleForAnalytics();
    }

    /**
     * Marks index as current, hands this playlist to the service and starts playback with a
     * TRACK_INDEX intent. Nothing is sent when the adapter has no item at index or the service is
     * not connected yet.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentTrack(index);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter's playlist, which refreshPlaylist and onServiceConnected
        // keep set to this screen's playlist.
        final AudioItem item = (adapter != null ? (adapter.playlist != null ? adapter.playlist.getItem(index) : null) : null);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.pendingPosition = 0;
            audioService.setKeepPosition(false);

            // The intent targets the service's own class and play action, so the same intent can
            // also bind it below.
            final Intent startIntent = new Intent(audioService.getPlayAction(), null, Audio210726.this, audioService.getClass());
            startIntent.putExtra("com.ixtaren.yelyelpramuka.extra.TRACK_INDEX", index);
            startService(startIntent);
            // Clearing the title view makes refreshPlayerUi treat the title as stale and replace
            // it with the service's now-playing text.
            trackTitleView = null;

            // If we are not bound to the service, bind to it.
            if (!serviceBound) {
                bindRequested = true;
                // Binding with the start intent lets onServiceConnected refresh the controls once
                // the service is available.
                bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                // Already bound, so the controls update at once.
                refreshPlayerUi();
            }
        }
    }

    /**
     * Shuffle and repeat modes live in this named file. List position and player state go to the
     * activity's own getPreferences(Context.MODE_PRIVATE) file.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.ixtaren.yelyelpramuka.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service, the playlist and the indicator, then stores its name
     * under REPEAT_MODE with a synchronous commit; a toast is shown only for non-empty text, which
     * only the indicator button passes.
     */
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, final String text) {
        if (audioService != null) {
            audioService.setRepeatMode(newRepeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newRepeatMode;
        }
        updateRepeatIcon(newRepeatMode);
        // Persisting the mode in the named file lets getRepeatMode return it at the next start.
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newRepeatMode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Applies a shuffle mode to this playlist and to the service's playlist, reshuffling both when
     * it is turned on, then stores its name under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, final String text) {
        if (playlist != null) {
            playlist.shuffleMode = newShuffleMode;
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service's playlist can be the same object as this one, as onServiceConnected may
        // share it; then the copy below keeps the order just shuffled.
        Playlist boundPlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (boundPlaylist != null) {
            boundPlaylist.shuffleMode = newShuffleMode;
            // Worked example: a local order over 5 items and a service playlist of 5 items means
            // the order is copied, so list and player agree; with 6 items the service playlist
            // shuffles itself. A null or empty service item list also takes the copy.
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    // Reuse our shuffle order when it fits the service's playlist
                    if (playlist.shuffleOrder != null && (boundPlaylist.items == null || boundPlaylist.items.size() == 0 || playlist.shuffleOrder.size() == boundPlaylist.items.size())) {
                        boundPlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    }
                    else {
                        boundPlaylist.shuffle();
                    }
                }
                else {
                    boundPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(newShuffleMode);
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newShuffleMode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Reads the preference first, defaulting to OFF when absent; valueOf throws
     * IllegalArgumentException for a stored name that is not a RepeatMode constant. The playlist
     * and service fallbacks apply only when prefs is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getAudioPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup for shuffle: PLAYLIST_MODE with SEQUENTIAL as the default, then playlist,
     * service and SEQUENTIAL when prefs is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getAudioPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row plus the playlist's player state and current track in the
     * activity's private preferences; nothing is written without a layout manager.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int firstPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, for example with an empty list or a row taller than the screen, is
            // stored as 0.
            if (firstPos == RecyclerView.NO_POSITION) {
                firstPos = 0;
            }
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstPos);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentTrack());
                    }
                    // commit writes synchronously, so the values are stored before the pause
                    // completes.
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // The share and refresh items are adjusted after inflating; the base class receives the
        // inflater and menu afterwards.
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With shareOnActionBar the share item is forced onto the bar with its own icon; otherwise
        // it is removed.
        if (shareOnActionBar) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only while needRefresh is set; a spinner requested earlier is
        // applied now that the item exists.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Checks the submenu entry matching the saved shuffle mode: SEQUENTIAL maps to off, any
        // other mode to on.
        final MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            final SubMenu subMenu = shuffleMode.getSubMenu();
            if (subMenu != null) {
                final MenuItem activeItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (activeItem != null) {
                    activeItem.setChecked(true);
                }
            }
        }

        final MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            final SubMenu subMenu = repeatMode.getSubMenu();
            if (subMenu != null) {
                // The repeat modes map one-to-one onto the three submenu ids, with off as the
                // default.
                int id = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                final MenuItem activeItem = subMenu.findItem(id);
                if (activeItem != null) {
                    activeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Shows the no-current-track message in every case.
            case R.id.goto_current_track:
                Toast.makeText(Audio210726.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The position is saved before expanding so the refreshed list can scroll back to
                // it.
                savePlaylistPosition();
                expandPlaylist();
                getEventKeyName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_off:
                // Repeat choices apply only when a playlist exists; otherwise the item goes on to
                // the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                // Stop goes through an intent to the service class; without a service connection
                // the item is consumed with no effect.
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio210726.this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.share:
                // Share text is built in order of preference: the service's now-playing text plus
                // the current item's shareable URI; else the playlist's current item through
                // formatNowPlaying; else listening_to with the app name. Example: now-playing text
                // "Song" and a shareable URI U give listening_to("Song") + " " + U.
                String nowListening = "";
                // isPrepared gates the service's text, so a service with nothing prepared falls
                // through to the playlist's current track.
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // The no_track placeholder does not count as a title.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        nowListening = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (nowListening.length() > 0) {
                            nowListening = nowListening + " ";
                        }
                        nowListening = nowListening + currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentTrack() != -1) {
                    nowListening = formatNowPlaying(playlist.getCurrentItem());
                }
                if (nowListening.length() == 0) {
                    nowListening = getString(R.string.listening_to, AppHelper.getAppName(this, themeColor));
                }
                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowListening);
                startActivity(shareIntent);
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when both exist and the service holds this same playlist; it gates the controls
     * and the service broadcasts.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Builds the context menu for a row: the group id selects the action and the item id carries
     * the row index, which onContextItemSelected reads back. Group 6 is track info, 1 ringtone, 2
     * notification sound, 3 alarm sound and 4 share.
     */
    @Override
    public final void onCreateContextMenu(final ContextMenu menu, final int index) {
        // Invalid indexes produce an empty menu.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item; otherwise the header falls
                // back to a generic title.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
                // The ringtone entry needs a phone radio as reported by hasPhoneService.
                if (hasPhoneService()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationSoundEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id is the row index; -1 is not a row, so it goes to the base class.
        final int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        final int groupId = item.getGroupId();
        switch (groupId) {
            // Sound actions first need the system write-settings grant; with it the storage
            // permission step follows, without it the user is sent to the settings screen and
            // onActivityResult resumes the request.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestPermissionFor(1, index);
                    }
                    else {
                        requestWriteSettingsFor(1, index);
                    }
                }
                break;
            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestPermissionFor(2, index);
                    }
                    else {
                        requestWriteSettingsFor(2, index);
                    }
                }
                break;
            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestPermissionFor(3, index);
                    }
                    else {
                        requestWriteSettingsFor(3, index);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    // Share uses formatNowPlaying for the chosen row; a missing playlist or item
                    // shows an error toast instead.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String trackTitle = formatNowPlaying(audioItem);
                            if (trackTitle.length() == 0) {
                                trackTitle = getString(R.string.listening_to, AppHelper.getAppName(this, themeColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                        }
                        else {
                            Toast.makeText(Audio210726.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(Audio210726.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isStream();
                        // Stores the item and opens the progress dialog; onPrepareDialog then
                        // starts the fetch for pendingItem.
                        pendingItem = audioItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    }
                }
                break;
            // Group 11 downloads a non-stream track and plays it afterwards. The play intent
            // carries the index, player type, playlist id, manager prefix, title and a
            // PendingIntent that reloads the saved playlist JSON; wrapped in a PendingIntent it
            // goes to the cache service.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream()) {
                        // Distinct request codes from UniqueIds keep the PendingIntents apart,
                        // since the system shares PendingIntents whose intents and request codes
                        // are equal.
                        final int requestCode = UniqueIds.next();
                        final String trackTitle = audioItem.title;
                        final Intent serviceIntent = new Intent("com.ixtaren.yelyelpramuka.audio.action.PLAY", null, Audio210726.this, AudioService.class);
                        serviceIntent.putExtra("com.ixtaren.yelyelpramuka.extra.TRACK_INDEX", index);
                        serviceIntent.putExtra("com.ixtaren.yelyelpramuka.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            serviceIntent.putExtra("com.ixtaren.yelyelpramuka.extra.PLAYLIST_ID", playlist.playlistId);
                        }
                        serviceIntent.putExtra("com.ixtaren.yelyelpramuka.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio210726_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            serviceIntent.putExtra("com.ixtaren.yelyelpramuka.extra.TITLE", trackTitle);
                        }
                        final Intent loadIntent = Audio210726_PlaylistManager.createLoadIntent(Audio210726.this, "Audio210726_playlist.json");
                        serviceIntent.putExtra("com.ixtaren.yelyelpramuka.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(Audio210726.this, UniqueIds.next(), loadIntent, 0));
                        final PendingIntent autoplayIntent = PendingIntent.getService(Audio210726.this, requestCode, serviceIntent, 0);
                        // With the bound service the download starts directly; otherwise a
                        // DOWNLOAD intent with AUTOPLAY true starts the cache service.
                        if (autoplayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                            }
                            else {
                                final Intent downloadIntent = new Intent("com.ixtaren.yelyelpramuka.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixtaren.yelyelpramuka.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.ixtaren.yelyelpramuka.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ixtaren.yelyelpramuka.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            getEventKeyName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(Audio210726.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Group 12 queues a download without playback, for downloadable non-stream tracks
            // only.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.uri);
                        }
                        else {
                            final Intent downloadIntent = new Intent("com.ixtaren.yelyelpramuka.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ixtaren.yelyelpramuka.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.ixtaren.yelyelpramuka.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            // Group 13 cancels a download only when the cache map shows it queued or downloading;
            // the cancel intent goes to FileDownloader with the URI, a timestamp and the current
            // cache file name.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        final String uri = audioItem.uri;
                        if (audioCacheService.cacheMap != null && uri != null && uri.length() > 0) {
                            // The status comes from the in-memory cache map, not from the file
                            // system.
                            final CacheItem.ItemState status = audioCacheService.cacheMap.getStatus(uri);
                            // Only queued or running downloads can be cancelled
                            if (status == CacheItem.ItemState.QUEUED || status == CacheItem.ItemState.DOWNLOADING) {
                                final Intent cancelIntent = new Intent("com.ixtaren.yelyelpramuka.FileDownloader.action.CANCEL",
                                        null, audioCacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.ixtaren.yelyelpramuka.extra.FROM_URI", uri);
                                cancelIntent.putExtra("com.ixtaren.yelyelpramuka.extra.TIMESTAMP", System.currentTimeMillis());
                                cancelIntent.putExtra("com.ixtaren.yelyelpramuka.extra.AUDIO_CACHE_FILENAME", audioCacheService.currentFile);
                                audioCacheService.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;
            // Groups 14 and 15 both start playback of the row.
            case 14:
                playTrack(index);
                getEventKeyName();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrack(index);
                getEventKeyName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop, groups 16 and 17, act only on the service's current track of this
            // same playlist.
            case 16:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(index)) {
                    audioService.pendingPosition = 0;
                    audioService.setKeepPosition(false);
                    final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio210726.this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(index)) {
                    audioService.pendingPosition = 0;
                    audioService.setKeepPosition(false);
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio210726.this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            // Group 18 restarts a track from the beginning: the current track of this playlist is
            // also sought to 0 in the player, and the stored cache progress is set to 0; the list
            // is redrawn only when something was reset.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean recue = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(index)) {
                        audioService.pendingPosition = 0;
                        audioService.setKeepPosition(false);
                        // The seek and the cache progress reset go together so the row and the
                        // player both show 0.
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getTrackUri(index), 0);
                        }
                        recue = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getTrackUri(index), 0);
                        recue = true;
                    }

                    if (recue) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Group 19 deletes the cached copy, directly through the bound service or through a
            // DELETE intent.
            case 19:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.delete(audioItem.uri);
                        }
                        else {
                            final Intent cacheIntent = new Intent("com.ixtaren.yelyelpramuka.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.ixtaren.yelyelpramuka.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every group handled above counts as consumed, even when its conditions kept it from
        // acting.
        return true;
    }

    /**
     * Stores the pending request, then checks the storage permission. Granted: the sound is set at
     * once and the request cleared. Not granted: a rationale dialog or a direct request follows,
     * using typeToRequest (1 to 3) as the request code so onRequestPermissionsResult knows the
     * sound type.
     */
    private void requestPermissionFor(int typeToRequest, int index) {
        permissionRequestCode = typeToRequest;
        permissionTrackIndex = index;
        if (ContextCompat.checkSelfPermission(Audio210726.this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio210726.this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale dialog reads permissionRequestCode when OK is pressed; any other
                // button or a cancel clears the pending request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int button) {
                            switch (button) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio210726.this,
                                            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    permissionRequestCode = -1;
                                    permissionTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            permissionRequestCode = -1;
                            permissionTrackIndex = -1;
                        }
                    });
            }
            else {
                // With no rationale needed, the system permission dialog is shown directly.
                ActivityCompat.requestPermissions(Audio210726.this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, typeToRequest);
            }
        }
        else {
            // Codes 1, 2 and 3 map to the ringtone, notification and alarm types; any other value
            // sets nothing but still clears the request.
            switch (typeToRequest) {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * One click listener serves both buttons, so callers switch on the button id.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(Audio210726.this).setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * permissionTrackIndex holds the track index stored by requestPermissionFor. Both fields are
     * reset after every result, including denial and codes handled by super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1 :
                // Only a first result of GRANTED sets the sound; an empty result array, which the
                // platform gives for an interrupted request, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2 :
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3 :
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Stores the pending request and asks the user to grant write-settings access on the system
     * screen; the result comes back in onActivityResult under REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettingsFor(int typeToRequest, int index) {
        permissionRequestCode = typeToRequest;
        permissionTrackIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int button) {
                    switch (button) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package: URI opens the settings page for this app's own package.
                            intent.setData(Uri.parse("package:com.ixtaren.yelyelpramuka"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            permissionRequestCode = -1;
                            permissionTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
            });
    }

    /**
     * Before Build.VERSION_CODES.M there is no runtime write-settings grant, so it counts as
     * granted.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Ends a fetch: clears the task and pending item, then on the handler's thread closes the
     * progress dialog, builds the info fields and opens the info dialog. Callers include
     * background listeners, so all dialog work is posted.
     */
    private void showTrackInfo(final AudioItem item, final StreamStats stats) {
        // Cleared before posting, so a cancel of the progress dialog arriving meanwhile finds no
        // task to cancel.
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio210726.this.removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    String newline = System.getProperty("line.separator");
                    // StreamStats.none() is compared by identity as the no-data marker.
                    if (stats != null && stats != StreamStats.none()) {
                        // Worked example: item title "Radio" and song title "Tune" give "Radio",
                        // two line separators, then "Tune"; with an empty song title only the item
                        // title is kept.
                        if (stats.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + stats.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // Stream block: online or offline status (a serverStatus of 0 means
                        // offline), current and unique listeners, peak, maximum and bitrate, one
                        // per line.
                        trackInfoShoutcast = getString(
                                stats.serverStatus != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners,
                                stats.currentListeners, stats.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners,
                                stats.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners,
                                stats.maxListeners) + newline +
                                getString(R.string.metadata_bitrate,
                                stats.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are left empty here, so those dialog sections stay
                    // hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog runs onPrepareDialog, which reads the fields set just above.
                    Audio210726.this.showDialog(TRACK_INFO_DIALOG_ID);
                    isDifferentFromLastUrl(item.uri);
                }
            });
        }
    }

    /**
     * Gives false for a null URI, so an item without a URI skips the stream fetch.
     */
    private boolean isDifferentFromLastUrl(String mediaUrl) {
        boolean different = false;
        if (mediaUrl != null) {
            different = !mediaUrl.equals(lastBadUrl);
        }
        return different;
    }

    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                // trackInfoView is kept so onPrepareDialog can fill it and onSaveInstanceState can
                // read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int button) {
                            // Closing by OK or by cancelling clears showingTrackInfo, so a later
                            // save records the dialog as closed.
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
                break;

            // Cancelling the progress dialog stops the fetch and removes the dialog, so the next
            // request builds a new one.
            case GETTING_TRACK_INFO_DIALOG_ID:
                ProgressDialog progressDialog = new ProgressDialog(Audio210726.this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                // No progress amount is known, so the dialog spins indeterminately.
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        // With no running task the cancel leaves pendingItem as it is.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            Audio210726.this.removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        // TRACK_INFO fills each section of the inflated view; GETTING_TRACK_INFO starts the
        // background fetch for pendingItem each time the dialog is prepared.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                // The fields are written into the view only while showingTrackInfo is set and the
                // view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        }
                        else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    // Each section follows one rule: heading, divider line and text are shown when
                    // the field is non-empty and set to GONE otherwise, so missing data leaves no
                    // gap.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new text is laid out; it
                            // is applied only when a description is present.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case GETTING_TRACK_INFO_DIALOG_ID:
                // A local copy, so the listeners below refer to this item even if pendingItem
                // changes later.
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Streams get Shoutcast statistics; other items get an info task reading from
                    // assets or over HTTP.
                    if (item.type.isStream()) {
                        // A stream that failed last time goes straight to the dialog with empty
                        // stats.
                        if (isDifferentFromLastUrl(item.uri)) {
                            pendingItem = item;
                            ShoutcastMetadataListener shoutcastListener = new ShoutcastMetadataListener() {
                                @Override
                                public void onMetadataReceived(final StreamStats stats) {
                                    showTrackInfo(item, stats);
                                }

                                @Override
                                public void onError() {
                                    // Recording the failed URI makes the next request for it skip
                                    // the fetch.
                                    lastBadUrl = item.uri;
                                    showTrackInfo(item, StreamStats.none());
                                }
                            };
                            // The task is kept in currentTask so cancelling the progress dialog
                            // can stop it.
                            ShoutcastMetadataTask task = new ShoutcastMetadataTask(shoutcastListener);
                            currentTask = task;
                            task.execute(item.uri);
                        }
                        else {
                            showTrackInfo(item, StreamStats.none());
                        }
                    }
                    else {
                        pendingItem = item;
                        // The listener takes no result data: success shows the dialog with the
                        // item's own title and description, and an error just closes the progress
                        // dialog.
                        HttpInfoListener infoListener = new HttpInfoListener() {
                            @Override
                            public void onInfoReceived() {
                                showTrackInfo(item, StreamStats.none());
                            }

                            @Override
                            public void onError() {
                                // On error no info dialog appears; only the progress dialog is
                                // removed, on the handler's thread.
                                currentTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                                        }
                                    });
                                }
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(infoListener);
                            currentTask = task;
                            try {
                                String assetFilename = item.uri;
                                String basePath = playlist.folder;
                                // Assets live under the playlist folder when one is set. Example:
                                // folder "tracks" and uri "a.mp3" open "tracks/a.mp3"; an empty or
                                // null folder opens "a.mp3".
                                String assetPath = basePath != null && !"".equals(basePath) ? basePath + "/" + assetFilename : assetFilename;
                                task.execute(this.getAssets().openFd(assetPath));
                            }
                            catch (IOException e) {
                                // An asset that cannot be opened still gets the info dialog with
                                // the item's title and description.
                                e.printStackTrace();
                                currentTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, StreamStats.none());
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            HttpInfoTask task = new HttpInfoTask(infoListener);
                            currentTask = task;
                            task.execute(item.uri);
                        }
                    }
                }
                else {
                    // No pending item to fetch, so the progress dialog is removed; posting defers
                    // this until preparation has finished.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                // Back from the settings screen: with the grant, the stored request moves on to
                // the storage permission step; without it the request is dropped.
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                        requestPermissionFor(permissionRequestCode, permissionTrackIndex);
                    }
                }
                else {
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
                break;
        }
        // The base class sees every request code, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasPhoneService() {
        // Defaults to true when the telephony service is unavailable; otherwise a phone type of
        // PHONE_TYPE_NONE means no phone.
        boolean hasPhoneService = true;
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            hasPhoneService = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasPhoneService;
    }

    /**
     * Sends a track to SetRingtoneService as the sound of the given RingtoneManager type. It needs
     * mounted external storage, a playlist and a valid index, and refuses live streams and, on
     * devices without a phone radio, the ringtone type; each failure shows a toast.
     */
    private void setAsSound(int index, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                // An index outside the playlist leaves audioItem null and shows the
                // could-not-get-item toast.
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    if (audioItem.type.isStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    else if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The item, the playlist folder and the sound type travel in the intent; the
                    // service's outcome comes back as a broadcast to SetRingtoneReceiver.
                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.ixtaren.yelyelpramuka.SetRingtoneService.AUDIO_ITEM", audioItem);
                    setRingtoneIntent.putExtra("com.ixtaren.yelyelpramuka.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtoneIntent.putExtra("com.ixtaren.yelyelpramuka.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(setRingtoneIntent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            // getSoundTypeLabel puts the name of the sound type into the failure message.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types used here to labels; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeLabel(final int ringtoneType) {
        String soundType;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundType = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundType = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundType = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return soundType;
    }

    /**
     * Builds share text for an item: the title, then whichever of artist, album and year are
     * present in parentheses joined by ", ", then the URI when shareable, all wrapped in
     * listening_to. Example: title "Song", artist "Band", album "Live" and no year give "Song
     * (Band, Live)".
     */
    private String formatNowPlaying(final AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean noArtist = !(artist != null && artist.length() > 0);
                boolean noAlbum = !(album != null && album.length() > 0);
                boolean noYear = !(year != null && year.length() > 0);
                if (!noArtist || !noAlbum || !noYear) {
                    title = title + " (";
                    if (!noArtist) {
                        title = title + artist;
                        if (!noAlbum) {
                            title = title + ", " + album;
                        }
                        if (!noYear) {
                            title = title + ", " + year;
                        }
                    }
                    else if (!noAlbum) {
                        title = title + album;
                        if (!noYear) {
                            title = title + ", " + year;
                        }
                    }
                    else if (!noYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                // The shareable URI follows after a space.
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
                result = title;
            }
            else {
                // Without a title only the URI is used, so an empty title and URI U give
                // listening_to(U); a null item gives listening_to with an empty string.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    result = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        Intent intent;
        final int viewId = view.getId();
        // music controls
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.pendingPosition = 0;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Without a playlist, index 0 is sent.
                intent.putExtra("com.ixtaren.yelyelpramuka.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentTrack() : 0);
                intent.putExtra("com.ixtaren.yelyelpramuka.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventKeyName();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.prev) {
            // Rewind and skip go to the service only when it plays this playlist; otherwise the
            // screen just moves its own selection.
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                // move the playlist's own current track
                if (playlist == null) {
                    Toast.makeText(Audio210726.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } else {
                    // previous and next only move the playlist's current track; nothing plays
                    // until play is pressed.
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
        else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                // move the playlist's own current track
                if (playlist == null) {
                    Toast.makeText(Audio210726.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } else {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
        // indicators
        else if (viewId == R.id.indicator_shuffle) {
            // The shuffle indicator toggles between the two modes and announces the new one.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat) {
            // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing
            // each step.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Animates the refresh item's action view; before the menu exists the request is recorded so
     * onCreateOptionsMenu can start the spinner later.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        }
        else {
            refreshPending = true;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared even without a menu item, so a stale request cannot start the spinner later.
        refreshPending = false;
    }

    /**
     * Brings seek bar, times, title and buttons in line with the service. Controls are live only
     * when the service plays this playlist; otherwise everything resets to 0:00, the no_track
     * title and the play button, blinking stops and the list redraws.
     */
    private void refreshPlayerUi() {
        // Looked up on each call because onStop clears the field.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service text replaces the title only when the title view was cleared,
                    // nothing was shown yet or the no_track placeholder is up, so an error message
                    // set by a broadcast stays visible.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Starts the one-second polling loop; a prepared track that is not playing
                    // shows its position once.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is attached at every refresh; touch moves seek the service only
                // for this playlist, and the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                        if (fromTouch && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // audioService is non-null in this branch, as the check above guarantees.
                updatePlayButtons(audioService.isPlaying());
            }
            else {
                // Disabling keeps the user from dragging a seek bar with nothing to seek.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                // setTrackTitle stores the no_track text in statusText, which other paths compare
                // against.
                setTrackTitle(Audio210726.this.getString(R.string.no_track));
                stopBlinking();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist JSON if it is younger than maxAgeMilliseconds;
     * the outcome returns as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads to
     * expandPlaylist.
     */
    private void loadPlaylist(final long maxAgeMilliseconds) {
        final Intent intent = new Intent(
                "com.ixtaren.yelyelpramuka.Audio210726.PlaylistManager.action.LOAD",
                null, this, Audio210726_PlaylistManager.class);
        intent.putExtra("com.ixtaren.yelyelpramuka.PlaylistManager.extra.FILENAME", "Audio210726_playlist.json");
        intent.putExtra("com.ixtaren.yelyelpramuka.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * The playlist is placed with the manager through setLoadedPlaylist before the SAVE intent
     * starts it.
     */
    private void requestPlaylistSave() {
        final Intent intent = new Intent(
                "com.ixtaren.yelyelpramuka.Audio210726.PlaylistManager.action.SAVE",
                null, this, Audio210726_PlaylistManager.class);
        intent.putExtra("com.ixtaren.yelyelpramuka.PlaylistManager.extra.FILENAME", "Audio210726_playlist.json");
        Audio210726_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Exactly one of play and pause is visible: pause only when playing is true and the service
     * holds this playlist. Example: a service playing another playlist leaves the play button
     * showing here.
     */
    private void updatePlayButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE only switches to the active tint and keeps the current drawable; other modes reset
     * the drawable and use the inactive tint.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode newShuffleMode) {
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (newShuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable; ALL_TRACKS uses the plain repeat drawable with
     * the active tint, and OFF the same drawable with the inactive tint.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode newRepeatMode) {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (newRepeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Null or empty text shows nothing; the first call creates the Toast and later calls only
     * change its text.
     */
    private void showToast(final String text) {
        if (text == null || text.length() <= 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        toast.setText(text);
        toast.show();
    }

    /**
     * The time views are found lazily and kept, so these setters do nothing while the layout lacks
     * them.
     */
    private void setTotalTimeText(final String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTimeText(final String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the saved state and the no_track
     * comparisons see the latest text.
     */
    private void setTrackTitle(final String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Needs a known current-time view; removes the pending blink and leaves the label visible.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.handler.removeCallbacks(blinker.blinkRunnable);
            blinker.blinking = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            // The blinking flag keeps repeated Paused broadcasts from posting the runnable twice.
            if (!blinker.blinking) {
                blinker.handler.postDelayed(blinker.blinkRunnable, blinker.interval);
                blinker.blinking = true;
            }
        }
    }

    /**
     * False when the cache service is not connected or the name is empty; otherwise checks for the
     * file at the service's path for that name.
     */
    private boolean cachedFileExists(final String filename) {
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getFilePath(filename)).exists();
    }

    /**
     * Resets seek bar and current time to zero, finding the seek bar first if onStop cleared it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping the service's current track.
     * When the service's playlist differs in some attribute but is the same playlist, the
     * service's current item is located in the loaded list; when it is a different playlist, the
     * method returns and the service keeps its own.
     */
    private void syncWithService(final Playlist sourcePlaylist) {
        if (audioService != null && sourcePlaylist != null) {
            // See if the audio service has the playlist we just loaded.
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                boolean attributesEqual = true;
                // Identical instances count as equal; otherwise ten attributes are compared
                // pairwise, and a null playlist here counts as unequal.
                if (playlist != servicePlaylist) {
                    // A null playlist counts as unequal, so the reconciliation below runs.
                    if (playlist != null) {
                        attributesEqual = ObjectUtils.equal(servicePlaylist.path, playlist.path)
                                && ObjectUtils.equal(servicePlaylist.playlistId, playlist.playlistId)
                                && ObjectUtils.equal(servicePlaylist.refreshMode, playlist.refreshMode)
                                && ObjectUtils.equal(servicePlaylist.folder, playlist.folder)
                                && ObjectUtils.equal(servicePlaylist.shuffleMode, playlist.shuffleMode)
                                && ObjectUtils.equal(servicePlaylist.title, playlist.title)
                                && ObjectUtils.equal(servicePlaylist.repeatMode, playlist.repeatMode)
                                && ObjectUtils.equal(servicePlaylist.timestamp, playlist.timestamp)
                                && ObjectUtils.equal(servicePlaylist.items, playlist.items)
                                && ObjectUtils.equal(servicePlaylist.shuffleOrder, playlist.shuffleOrder);
                    }
                    else {
                        attributesEqual = false;
                    }
                }

                if (!attributesEqual) {
                    // A different playlist in the service is left alone and the loaded one is not
                    // handed over.
                    if (!servicePlaylist.isSamePlaylist(sourcePlaylist)) {
                        return;
                    }
                    int currentTrack = servicePlaylist.getCurrentTrack();
                    // The stored index is reused only while it still points at the service's
                    // current item; otherwise that item is searched for.
                    if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        // Find the service's current track in the loaded playlist, first by item, then by URI.
                        final AudioItem trackItem = audioService.getCurrentItem();
                        // Worked example: the service plays item B, which was at index 2; if the
                        // loaded list inserts a track before it, B is found at index 3 by equals,
                        // or by a case-insensitive URI match if its other fields changed. No match
                        // leaves -1.
                        currentTrack = -1;
                        if (trackItem != null) {
                            if (sourcePlaylist.items != null) {
                                final int size = sourcePlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (trackItem.equals(sourcePlaylist.items.get(i))) {
                                        currentTrack = i;
                                        break;
                                    }
                                }
                            }
                            if (currentTrack == -1) {
                                final String trackUri = trackItem.uri;
                                if (sourcePlaylist.items != null && trackUri != null) {
                                    final int size = sourcePlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (trackUri.equalsIgnoreCase(sourcePlaylist.items.get(i).uri)) {
                                            currentTrack = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Only an index that isValidIndex accepts is applied, so -1 leaves the loaded
                    // playlist's own current track.
                    if (sourcePlaylist.isValidIndex(currentTrack)) {
                        sourcePlaylist.setCurrentTrack(currentTrack);
                    }
                }

                // The loaded playlist takes the service's current state, such as Playing or
                // Paused, so the list rows can show it.
                sourcePlaylist.playerState = audioService.getState();
            }

            // Give the playlist to the audio service.
            audioService.setPlaylist(sourcePlaylist);
            // pendingPosition is zeroed, as at every handover in this class.
            audioService.pendingPosition = 0;
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Empty, so leaving the screen triggers nothing beyond the base lifecycle.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Registered in onStart for the two SetRingtoneService outcomes; neither outcome changes this
     * screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.ixtaren.yelyelpramuka.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.ixtaren.yelyelpramuka.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies playlist manager results to this screen and to the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            // Replaces the playlist with the manager's loaded one. updatePlaylist is worked out
            // against the old playlist before the swap, and the current repeat and shuffle modes
            // override those stored in the loaded playlist.
            if ("com.ixtaren.yelyelpramuka.Audio210726.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // See if we need to update the playlist in the service.
                final boolean updatePlaylist = audioService == null ? false : (audioService.getPlaylist() == null ? true : audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode oldRepeat = getRepeatMode();
                final Playlist.ShuffleMode oldShuffle = getShuffleMode();
                // Null when the manager has no loaded playlist, in which case the broadcast
                // changes nothing.
                final Playlist loadedPlaylist = Audio210726_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = oldRepeat;
                    playlist.shuffleMode = oldShuffle;
                    syncWithService(playlist);
                    refreshPlaylist();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The playlist is saved again right after loading, now carrying the current
                    // modes.
                    requestPlaylistSave();
                    // When the service had no playlist, or held this same playlist, it gets the
                    // new instance.
                    if (updatePlaylist) {
                        // Replace the old one in the service.
                        audioService.setPlaylist(playlist);
                        audioService.pendingPosition = 0;
                    }
                    refreshPlayerUi();

                    // A paused track of this playlist starts the blink, as after connecting.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.ixtaren.yelyelpramuka.Audio210726.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so it is rebuilt from resources.
                expandPlaylist();
            }
            else if ("com.ixtaren.yelyelpramuka.Audio210726.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // See if we need to update the playlist in the service.
                final boolean updatePlaylist = audioService == null ? false : (audioService.getPlaylist() == null ? true : audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode oldRepeat = getRepeatMode();
                final Playlist.ShuffleMode oldShuffle = getShuffleMode();
                final Playlist expandedPlaylist = Audio210726_PlaylistManager.getLoadedPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = oldRepeat;
                    playlist.shuffleMode = oldShuffle;
                    syncWithService(playlist);
                    refreshPlaylist();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (updatePlaylist) {
                        // Replace the old one in the service.
                        audioService.setPlaylist(playlist);
                        audioService.pendingPosition = 0;
                    }
                }
                stopRefreshSpinner();
            }
            else if ("com.ixtaren.yelyelpramuka.Audio210726.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.ixtaren.yelyelpramuka.Audio210726.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusString = intent.getStringExtra(
                        "com.ixtaren.yelyelpramuka.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException if the STATUS extra is not a
                    // PlaylistStatus constant name.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    // Only a failed expansion changes the screen, by stopping the spinner.
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Receives the service's state, position, text and error broadcasts for the player controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Updates the controls from service broadcasts; every action is ignored while the service
         * plays some other playlist.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // A null service or playlist also fails this check, so broadcasts before connecting
            // are ignored.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.ixtaren.yelyelpramuka.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.ixtaren.yelyelpramuka.extra.STATE");
                intent.getIntExtra("com.ixtaren.yelyelpramuka.extra.PLAYER_TYPE", 0);
                // The STATE extra must name an AudioService.State constant, since valueOf throws
                // otherwise.
                AudioService.State state = AudioService.State.valueOf(stateString);
                switch (state) {
                    // Preparing already shows the pause button, the new title and a zeroed
                    // position before audio starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();

                        // Reset the progress bar:
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // resetProgress also finds the seek bar again if onStop cleared it.
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlinking();
                        // A real title is blanked on stop, while the no_track placeholder is left
                        // as is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // A full refresh restarts the polling loop and sets the duration for the
                        // new track.
                        refreshPlayerUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;

                    // Paused keeps the position and blinks the time label.
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }
                // Every state change redraws the list so the row indicators follow the player.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.ixtaren.yelyelpramuka.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position defaults to 0 when the extra is missing.
                    int position = intent.getIntExtra("com.ixtaren.yelyelpramuka.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.ixtaren.yelyelpramuka.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.ixtaren.yelyelpramuka.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder; non-empty text arriving while the
                // service is stopped blanks the title instead, unless the placeholder is already
                // up.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else {
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.ixtaren.yelyelpramuka.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.ixtaren.yelyelpramuka.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.ixtaren.yelyelpramuka.extra.ERROR_MESSAGE");
                if (error != null) {
                    // Errors replace the track title; a broadcast without a message leaves it
                    // unchanged.
                    setTrackTitle(error);
                }
            }
        }
    }

    // Brings the cache states of the playlist's tracks in line with the files and the player.
    final class CacheStatusTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Set by the creator before execute; the task reads the activity's playlist and services
         * through it from a background thread.
         */
        Audio210726 activity;

        @Override
        protected final void onPostExecute(final Boolean invalidate) {
            // The list is redrawn only when the task was not cancelled and at least one state or
            // flag changed.
            if (!this.isCancelled() && invalidate && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Boolean doInBackground(final Void... params) {
            final Playlist playlist = activity.playlist;
            boolean invalidate = false;
            // Nothing is checked, and false returned, without a playlist or a cache service.
            if (playlist != null && activity.audioCacheService != null) {
                final String state = Environment.getExternalStorageState();
                // Files count as readable on mounted or read-only storage; otherwise every cached
                // file counts as missing.
                final boolean canRead = Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
                // Whether queued downloads may start now, as NetworkUtils decides.
                final boolean allowAutoDownloads = NetworkUtils.canAutoDownload();

                if (activity.audioService != null) {
                    final boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist plays, playingThisPlaylist is false, so no row is
                    // treated as the playing track below.
                    final AudioItem currentTrackItem = (playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    final int trackCount = activity.playlist.size();
                    // The loop stops early on cancel, leaving later rows unchecked.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        final String url = item.uri;
                        // Tracks match by normalised URI, ignoring case.
                        final boolean sameTrack = currentTrackItem != null && item.uri != null && currentTrackItem.uri != null
                                && AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentTrackItem.uri));

                        if (activity.audioCacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            // A cached flag without a readable file clears the flag; a DOWNLOADED
                            // state without the flag sets it when the file exists and otherwise
                            // resets the state to NONE.
                            if (cacheItem.cached) {
                                // is the cached file still there?
                                if (!(canRead && activity.cachedFileExists(cacheItem.filename))) {
                                    activity.audioCacheService.setFlag(url, false);
                                    invalidate = true;
                                }
                            }
                            else if (cacheItem.status == CacheItem.ItemState.DOWNLOADED) {
                                if (canRead && activity.cachedFileExists(cacheItem.filename)) {
                                    activity.audioCacheService.setFlag(url, true);
                                }
                                else {
                                    activity.audioCacheService.setState(url, CacheItem.ItemState.NONE);
                                }
                                // Either repair changes a row, so the list is marked for redraw.
                                invalidate = true;
                            }

                            final CacheItem.ItemState cacheStatus = cacheItem.status;
                            // Queued downloads are queued again when auto-download is allowed and
                            // the track is downloadable and not a stream.
                            if (allowAutoDownloads && cacheStatus == CacheItem.ItemState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isStream()) {
                                    activity.audioCacheService.queueDownload(item.uri);
                                }
                            }
                            else if ((cacheStatus == CacheItem.ItemState.PLAYING || cacheStatus == CacheItem.ItemState.STREAMING)
                                    && (!playingThisPlaylist || !sameTrack)) {
                                // this track is marked as playing, but the player is not playing it
                                activity.audioCacheService.setState(url, CacheItem.ItemState.STOPPED);
                                // A row still marked PLAYING or STREAMING that the player is not
                                // on is set to STOPPED.
                                invalidate = true;
                            }
                        }
                        // The playing row gets STREAMING or PLAYING, or PAUSED when paused.
                        if (playingThisPlaylist && sameTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setState(url, CacheItem.ItemState.STREAMING);
                                }
                                else {
                                    activity.audioCacheService.setState(url, CacheItem.ItemState.PLAYING);
                                }
                            }
                            else {
                                // Any other player state leaves the row untouched and does not set
                                // invalidate for it.
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                activity.audioCacheService.setState(url, CacheItem.ItemState.PAUSED);
                            }
                            invalidate = true;
                        }
                    }
                }
                else {
                    // Without the player service only the file reconciliation runs; play states
                    // are left as they are.
                    final int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        final String url = item.uri;
                        if (activity.audioCacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            if (cacheItem.cached) {
                                if (canRead && activity.cachedFileExists(cacheItem.filename)) {
                                    continue;
                                }
                                activity.audioCacheService.setFlag(url, false);
                            }
                            else {
                                // Rows that are not cached and not DOWNLOADED need no repair.
                                if (cacheItem.status != CacheItem.ItemState.DOWNLOADED) {
                                    continue;
                                }
                                if (canRead && activity.cachedFileExists(cacheItem.filename)) {
                                    activity.audioCacheService.setFlag(url, true);
                                }
                                else {
                                    activity.audioCacheService.setState(url, CacheItem.ItemState.NONE);
                                }
                            }
                            invalidate = true;
                        }
                    }
                }
            }

            // True means at least one cache state or flag changed.
            return invalidate;
        }

        /**
         * Nothing extra on cancel; AsyncTask skips onPostExecute for a cancelled task.
         */
        @Override
        protected final void onCancelled() {
        }
    }
}
