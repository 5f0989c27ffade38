/*
 * An IntentService that loads a stored playlist file, expands the loaded playlist from
 * string-array resources, and writes a playlist back to private app storage, reporting results by
 * local broadcast. Queued intents are handled one at a time on the worker thread by
 * onHandleIntent. ACTION_CANCEL is acted on at once in onStartCommand, which flags cancellation,
 * marks the loader cancelled and stops the expander. Expand and save act on whatever the static
 * loadedPlaylist holds, so a load must succeed first. Every status change goes through setStatus
 * into shared preferences, where the static getStatus helpers read it.
 */
package com.ixtaren.yelyelpramuka;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio210726_PlaylistManager extends IntentService {

    /**
     * The action and broadcast names all start with the string returned by getActionPrefix.
     */
    public static final String ACTION_LOAD =
            "com.ixtaren.yelyelpramuka.Audio210726.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND =
            "com.ixtaren.yelyelpramuka.Audio210726.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE =
            "com.ixtaren.yelyelpramuka.Audio210726.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL =
            "com.ixtaren.yelyelpramuka.Audio210726.PlaylistManager.action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.ixtaren.yelyelpramuka.Audio210726.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.ixtaren.yelyelpramuka.Audio210726.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.ixtaren.yelyelpramuka.Audio210726.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.ixtaren.yelyelpramuka.Audio210726.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
            "com.ixtaren.yelyelpramuka.Audio210726.PlaylistManager.broadcast.ERROR";

    /**
     * The extra keys use a shorter prefix without the Audio210726 segment, so they do not start
     * with getActionPrefix.
     */
    public static final String EXTRA_FILENAME =
            "com.ixtaren.yelyelpramuka.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID =
            "com.ixtaren.yelyelpramuka.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.ixtaren.yelyelpramuka.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.ixtaren.yelyelpramuka.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.ixtaren.yelyelpramuka.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.ixtaren.yelyelpramuka.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.ixtaren.yelyelpramuka.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID =
            "com.ixtaren.yelyelpramuka.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS =
            "com.ixtaren.yelyelpramuka.PlaylistManager.extra.STATUS";

    /**
     * The status is persisted in this preference file under STATUS as an enum constant name, which
     * getStatus parses back with valueOf.
     */
    private static final String SHARED_PREFS_NAME =
            "com.ixtaren.yelyelpramuka.Audio210726.PlaylistManager";
    private static final String SHARED_PREFS_STATUS_KEY
            = "STATUS";

    /**
     * Static, so it outlives the service instance between intents. Loading or expanding replaces
     * it, and ACTION_EXPAND and ACTION_SAVE read it as their input.
     */
    private static Playlist loadedPlaylist = null;

    /**
     * These fields are volatile because onStartCommand and onDestroy read or write them on the
     * main thread while onHandleIntent uses them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Nothing in this class resets it, so once set, any later load or expand handled by this
     * instance is reported as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Holds the reader during a load and the writer during a save, which is why onDestroy looks at
     * status before cancelling it.
     */
    private volatile Playlist.PlaylistLoader fileLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager localBroadcastManager;

    public Audio210726_PlaylistManager() {
        super("Audio210726_PlaylistManager");
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /*
        Stop running tasks.
     */
    @Override
    public void onDestroy() {
        // A pending or running loader is marked cancelled unless a save is in progress, because
        // then fileLoader is the writer.
        if ((status != PlaylistStatus.SAVING)
                && (fileLoader != null)
                && ((fileLoader.state == Playlist.PlaylistLoader.LoadState.PENDING)
                || (fileLoader.state == Playlist.PlaylistLoader.LoadState.RUNNING))) {
            fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if ((playlistExpander != null)
                && ((playlistExpander.state == Playlist.PlaylistExpander.ExpandState.PENDING)
                || (playlistExpander.state == Playlist.PlaylistExpander.ExpandState.RUNNING))) {
            playlistExpander.stop();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here and not in onHandleIntent because it would queue behind the
        // running intent; acting on the main thread lets it reach a load or expansion already in
        // progress. The intent is still passed to super, and onHandleIntent ignores it.
        if ((intent != null)
                && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (fileLoader != null) {
                fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.stop();
            }
            // stopSelf without a start id asks the service to stop whatever start ids are pending.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // When the extra is missing, the maximum age is one day. createLoadIntent passes 0,
            // which turns the age check off.
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    DateUtils.DAY_IN_MILLIS);
            // A null or empty filename never reaches loadPlaylist and is reported as
            // ERROR_LOADING.
            if ((filename != null)
                    && (!"".equals(filename))) {
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation wins even when a playlist came back, so a playlist already handed
                // to AudioService inside loadPlaylist is then not stored in loadedPlaylist.
                if ((cancelled)
                        || ((fileLoader != null) && (fileLoader.isCancelled()))
                        || ((playlistExpander != null) && (playlistExpander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast is sent, so a receiver calling getLoadedPlaylist
                    // sees the new playlist.
                    loadedPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Read once into a local so the expansion works on one snapshot even if the static
            // field is replaced meanwhile.
            Playlist unexpandedPlaylist = loadedPlaylist;
            if (unexpandedPlaylist != null) {
                String playlistId = unexpandedPlaylist.playlistId;
                Playlist expandedPlaylist = null;
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes the empty-string test, so with the flag set savePlaylist
                // still runs and reports ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(filename))
                        && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unexpandedPlaylist.playlistId);
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander is built from the id and path, then given the title,
                        // description, type and expiry of the unexpanded playlist so the expanded
                        // result keeps them.
                        playlistExpander = new Playlist.PlaylistExpander(
                                unexpandedPlaylist.playlistId,
                                unexpandedPlaylist.path
                        );
                        // The four arrays go to expandPlaylist in the order files, titles,
                        // descriptions, types.
                        String[] filesArray = resources.getStringArray(filesResId);
                        String[] titlesArray = resources.getStringArray(titlesResId);
                        String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                        String[] typesArray = resources.getStringArray(typesResId);

                        playlistExpander.title = unexpandedPlaylist.title;
                        playlistExpander.description = unexpandedPlaylist.description;
                        playlistExpander.type = unexpandedPlaylist.type;
                        playlistExpander.expires = unexpandedPlaylist.expires;
                        // expandPlaylist returns the expander itself, which is why getPlaylist can
                        // be chained.
                        expandedPlaylist = playlistExpander
                                .expandPlaylist(filesArray, titlesArray, descriptionsArray, typesArray)
                                .getPlaylist();
                    }
                }
                // Catches a stop() made by onStartCommand while expandPlaylist was running.
                if ((playlistExpander != null)
                        && (playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist, and it does so before
                    // loadedPlaylist is replaced.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before the broadcast so receivers see the expanded playlist.
                    loadedPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    // The save runs after the expanded broadcast, so its SAVED or ERROR broadcast
                    // follows it.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else if (!cancelled) {
                    // A cancel before the expansion began was reported above.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                // Nothing has been loaded, so there is no playlist id or filename to report.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // A null loadedPlaylist is passed through and savePlaylist reports ERROR_SAVING.
            Playlist playlist = loadedPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            /* ACTION_CANCEL: do nothing.
                This Intent is processed by onStartCommand().
             */
        }
    }

    /**
     * Returns a playlist only when the file was read, not cancelled, not in ERROR state and fresh;
     * otherwise null, with status set to STALE, NOT_FOUND or ERROR_LOADING where those apply.
     * Example: maxAgeMillisecs is one day, 86,400,000, and the file timestamp is 90,000,000 ms
     * before millisNow, so ageMillisecs exceeds it and the result is STALE and null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Assigned to the field before load starts so onStartCommand can mark it cancelled while
        // it reads.
        fileLoader = new Playlist.PlaylistLoader();
        try {
            // Taken before the read, so age is measured from when the load began.
            long millisNow = System.currentTimeMillis();
            this.fileLoader.load(this, filename);
            if ((!fileLoader.isCancelled())
                    && (fileLoader.state != Playlist.PlaylistLoader.LoadState.ERROR)) {
                long ageMillisecs = millisNow - fileLoader.timestampMillisecs;
                // A timestamp later than millisNow gives a negative age and also counts as stale;
                // maxAgeMillisecs of 0 or less skips both tests.
                boolean isStale = (maxAgeMillisecs > 0)
                        && ((ageMillisecs < 0)
                        || (ageMillisecs > maxAgeMillisecs));
                if (isStale) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = new Playlist(fileLoader, this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService gets the playlist here, before onHandleIntent checks for
                    // cancellation.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is caught first because it is a subclass of IOException, so a
            // missing file yields NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * The only successful exit is the return after the SAVED broadcast. A null playlist, a null or
     * empty filename, or any IOException falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null)
                && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // A loader built from the playlist acts as the writer, and storing it in fileLoader
            // with status SAVING keeps onDestroy from cancelling it.
            fileLoader = new Playlist.PlaylistLoader(playlist);
            try {
                fileLoader.state = Playlist.PlaylistLoader.LoadState.RUNNING;
                DataOutputStream output = null;
                try {
                    // openFileOutput with MODE_PRIVATE replaces any existing file of that name in
                    // the app's private storage.
                    output = new DataOutputStream(
                            new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE))
                    );
                    fileLoader.write(output);
                    fileLoader.state = Playlist.PlaylistLoader.LoadState.DONE;
                } catch (IOException e) {
                    fileLoader.state = Playlist.PlaylistLoader.LoadState.ERROR;
                    // The exception is rethrown so that, after the finally block, control reaches
                    // ERROR_SAVING. An IOException from flush or close also ends there, even after
                    // DONE was set; close runs even when flush fails.
                    throw e;
                } finally {
                    if (output != null) {
                        try {
                            output.flush();
                        } finally {
                            output.close();
                        }
                    }
                }
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The in-memory field and the preference are updated together. commit writes synchronously, so
     * a getStatus call after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences sharedPreferences;
        if ((sharedPreferences = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE)) != null) {
            SharedPreferences.Editor editor;
            if ((editor = sharedPreferences.edit()) != null) {
                editor.putString(SHARED_PREFS_STATUS_KEY, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Falls back to UNKNOWN when the preference file or key is absent. Otherwise it returns
     * whatever the last setStatus stored, even one written by an earlier service instance.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences;
        if ((sharedPreferences = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE)) != null) {
            if (sharedPreferences.contains(SHARED_PREFS_STATUS_KEY)) {
                playlistStatus = PlaylistStatus.valueOf(sharedPreferences
                        .getString(SHARED_PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return playlistStatus;
    }

    /**
     * These helpers read the persisted status, so they work from any component without a reference
     * to the running service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * The intent targets this class explicitly, and its max age of 0 makes a stale file load
     * anyway.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio210726_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Filename and playlist id are added only when non-null, so receivers must expect either extra
     * to be missing. EXTRA_STATUS always carries the current in-memory status.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Matches the start of the action and broadcast names but not the extra keys.
     */
    public static String getActionPrefix() {
        return "com.ixtaren.yelyelpramuka.Audio210726.PlaylistManager.";
    }
}
