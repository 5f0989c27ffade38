/*
 * Holds a screen's tracks as AudioItems, the current track index and the shuffle and repeat modes,
 * and steps through the tracks with next and previous. Both walk a play order that is either the
 * list order or a stored shuffle order kept the same length as the list. PlaylistExpander builds a
 * playlist from parallel resource arrays, and PlaylistLoader saves and restores one as JSON in an
 * app file; each carries a volatile state that another thread can set to CANCELLED to stop the
 * work.
 */
package com.ixtaren.yelyelpramuka;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one audio screen, the current track and the play modes.
 */
public class Playlist {

    public enum RefreshMode {
        AUTOMATIC
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /**
     * MANUAL is a press of next or previous; AUTOMATIC is the end of a track, where ONE_TRACK
     * repeats it.
     */
    public enum AdvanceMode {
        MANUAL,
        AUTOMATIC
    }

    private static final Charset UTF8 = Charset.forName("UTF-8");

    public String playlistId;
    public String path;
    /**
     * The assets folder of the tracks.
     */
    public String folder;
    public String title;
    public String description;
    public String type;
    public long expires;
    public RefreshMode refreshMode = RefreshMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public long timestamp;
    public List<AudioItem> items;
    public List<Integer> shuffleOrder;
    public AudioService.State playerState = AudioService.State.Stopped;
    /**
     * -1 means no current track; setCurrentTrack turns any out-of-range index into -1.
     */
    private int currentTrack = -1;

    Playlist() {
    }

    Playlist(PlaylistLoader loader, Context context) {
        // Copies field by field, so items and shuffleOrder end up as the same list objects as in
        // the loader's playlist, and changing one changes both.
        copyFrom(loader.playlist);
    }

    private void copyFrom(Playlist other) {
        playlistId = other.playlistId;
        path = other.path;
        folder = other.folder;
        title = other.title;
        description = other.description;
        type = other.type;
        expires = other.expires;
        refreshMode = other.refreshMode;
        shuffleMode = other.shuffleMode;
        repeatMode = other.repeatMode;
        timestamp = other.timestamp;
        items = other.items;
        shuffleOrder = other.shuffleOrder;
        playerState = other.playerState;
        currentTrack = other.currentTrack;
    }

    /**
     * Reads the expandable setting that ships with the app.
     */
    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    /**
     * Playlists are plain objects held by the screen, the manager and the player, so there is
     * nothing to bring in before they are compared.
     */
    public static void ensureLoaded() {
    }

    public int size() {
        // A null list counts as empty, so the index checks below treat a missing list as having no
        // valid index.
        return items == null ? 0 : items.size();
    }

    public boolean isSamePlaylist(Playlist other) {
        // Two playlists match when both id and path are equal, nulls included; tracks and modes
        // are not compared.
        return other != null && ObjectUtils.equal(playlistId, other.playlistId) && ObjectUtils.equal(path, other.path);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getTrackUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentTrack() {
        return currentTrack;
    }

    public void setCurrentTrack(int index) {
        // Any index outside the list, such as 5 in a three-track list, clears the current track to
        // -1.
        currentTrack = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentTrack(int index) {
        // The -1 test keeps -1 from matching when no track is current.
        return index != -1 && index == currentTrack;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentTrack);
    }

    /**
     * A new random play order over all the tracks.
     */
    public void shuffle() {
        // Shuffles a fresh list and swaps it in, so an earlier shuffleOrder held elsewhere is left
        // as it was.
        List<Integer> order = listOrder();
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /**
     * The track indexes in list order.
     */
    private List<Integer> listOrder() {
        // For three tracks this gives [0, 1, 2].
        List<Integer> order = new ArrayList<>(size());
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * The order tracks are played in: the shuffle order in SHUFFLE mode when it fits, else the
     * list order.
     */
    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // A missing order, or one left from a list of another size, such as one restored from
            // a file, is replaced by a new shuffle before use.
            if (shuffleOrder == null || shuffleOrder.size() != size()) {
                shuffle();
            }
            // Returns the stored list itself, so next and previous read the same order across
            // calls.
            return shuffleOrder;
        }
        return listOrder();
    }

    /**
     * Moves to the next track and returns its index, or -1 when there is none: past the last
     * track only ALL_TRACKS wraps to the first.
     */
    public int next(AdvanceMode mode) {
        if (size() == 0) {
            return -1;
        }
        // Only holds with a valid current track; with -1 it falls through and starts from the
        // first entry of the order.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentTrack)) {
            return currentTrack;
        }
        List<Integer> order = playOrder();
        // The position in the play order, not the track index: with order [2, 0, 1] and track 0
        // current, position is 1 and next goes to track 1. With no current track position is -1,
        // so position + 1 picks the order's first entry.
        int position = order.indexOf(currentTrack);
        if (position + 1 < order.size()) {
            currentTrack = order.get(position + 1);
        }
        else if (repeatMode == RepeatMode.ALL_TRACKS) {
            // At the end of [2, 0, 1] with track 1 current, ALL_TRACKS goes back to track 2; OFF
            // and ONE_TRACK return -1 and leave currentTrack unchanged, so the last track stays
            // current.
            currentTrack = order.get(0);
        }
        else {
            return -1;
        }
        return currentTrack;
    }

    /**
     * Moves to the previous track and returns its index, or -1 at the first track unless
     * ALL_TRACKS wraps to the last.
     */
    public int previous() {
        if (size() == 0) {
            return -1;
        }
        List<Integer> order = playOrder();
        int position = order.indexOf(currentTrack);
        if (position > 0) {
            currentTrack = order.get(position - 1);
        }
        else if (position == -1) {
            // With no current track, previous starts at the order's first track rather than
            // returning -1.
            currentTrack = order.get(0);
        }
        else if (repeatMode == RepeatMode.ALL_TRACKS) {
            // With order [2, 0, 1] and track 2 current, this wraps to track 1.
            currentTrack = order.get(order.size() - 1);
        }
        else {
            return -1;
        }
        return currentTrack;
    }

    /**
     * Builds a playlist from the resource arrays of a screen.
     */
    public static class PlaylistExpander {

        public enum ExpandState {
            PENDING,
            RUNNING,
            DONE,
            CANCELLED
        }

        /**
         * Volatile so a stop() from another thread is seen by the loop in expandPlaylist.
         */
        public volatile ExpandState state = ExpandState.PENDING;
        public String playlistId;
        public String path;
        public String title;
        public String description;
        public String type;
        public long expires;
        public RefreshMode refreshMode = RefreshMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public List<AudioItem> items;
        public long timestamp;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String playlistId, String path) {
            this.playlistId = playlistId;
            this.path = path;
        }

        /**
         * All four arrays must be of one length, and each type a constant of AudioItem.Type.
         */
        public PlaylistExpander expandPlaylist(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A stopped expander stays stopped; calling again does not restart it.
            if (state == ExpandState.CANCELLED) {
                return this;
            }
            state = ExpandState.RUNNING;
            // Arrays of different lengths end the expansion as DONE with no items, so getPlaylist
            // then returns a playlist whose size is 0.
            if (files.length != titles.length || files.length != descriptions.length || files.length != types.length) {
                items = null;
                state = ExpandState.DONE;
                return this;
            }
            List<AudioItem> newItems = new ArrayList<>(files.length);
            for (int i = 0; i < files.length; i++) {
                // Checked once per track; stopping midway leaves state CANCELLED and items as they
                // were, so getPlaylist returns null.
                if (state == ExpandState.CANCELLED) {
                    return this;
                }
                AudioItem.Builder builder = new AudioItem.Builder();
                builder.uri = files[i];
                builder.title = titles[i];
                builder.description = descriptions[i];
                // valueOf throws IllegalArgumentException for any name that is not a constant,
                // which ends the call with state still RUNNING.
                builder.type = AudioItem.Type.valueOf(types[i]);
                newItems.add(builder.build());
            }
            items = newItems;
            // Copied into the built playlist, whose timestamp a PlaylistLoader takes as
            // timestampMillisecs.
            timestamp = System.currentTimeMillis();
            state = ExpandState.DONE;
            return this;
        }

        /**
         * The expanded playlist, or null unless the expansion is done.
         */
        public Playlist getPlaylist() {
            return state == ExpandState.DONE ? build() : null;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.playlistId = playlistId;
            playlist.path = path;
            // folder is set to path here; the expander has no separate folder field.
            playlist.folder = path;
            playlist.title = title;
            playlist.description = description;
            playlist.type = type;
            playlist.expires = expires;
            playlist.refreshMode = refreshMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // The built playlist shares the expander's items list, and its currentTrack starts at
            // -1.
            playlist.items = items;
            playlist.timestamp = timestamp;
            return playlist;
        }

        public void stop() {
            // Also cancels an expansion already DONE, after which getPlaylist returns null, while
            // build() ignores state.
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }
    }

    /**
     * Reads a playlist from, or writes one to, an app file as JSON.
     */
    public static class PlaylistLoader {

        public enum LoadState {
            PENDING,
            RUNNING,
            DONE,
            ERROR,
            CANCELLED
        }

        /**
         * Public and volatile, so another thread can set CANCELLED and load sees it between reads.
         */
        public volatile LoadState state = LoadState.PENDING;
        /**
         * When the playlist was built; its age is counted from here.
         */
        public long timestampMillisecs;
        Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
            // Takes the playlist's own timestamp, as load does after reading a file.
            this.timestampMillisecs = playlist.timestamp;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when there is no such file, and IOException when it can't
         * be read or is not a playlist.
         */
        public void load(Context context, String filename) throws IOException {
            // Any earlier state, CANCELLED included, is overwritten here, so a cancel only counts
            // once load has started.
            state = LoadState.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Reads from the app's private files directory.
            InputStream input = context.openFileInput(filename);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    if (isCancelled()) {
                        // A cancel during the read returns with state CANCELLED and the old
                        // playlist kept; the finally still closes the stream.
                        return;
                    }
                    bytes.write(buffer, 0, count);
                }
            } finally {
                input.close();
            }
            try {
                // The whole file is decoded as UTF-8 before parsing; IllegalArgumentException
                // comes from valueOf on an unknown mode, state or type name.
                playlist = fromJson(new JSONObject(new String(bytes.toByteArray(), UTF8)));
            } catch (JSONException | IllegalArgumentException e) {
                state = LoadState.ERROR;
                throw new IOException("Not a playlist: " + filename, e);
            }
            timestampMillisecs = playlist.timestamp;
            // A cancel set during parsing keeps CANCELLED, though the parsed playlist has already
            // replaced the old one.
            if (!isCancelled()) {
                state = LoadState.DONE;
            }
        }

        public void write(DataOutputStream output) throws IOException {
            try {
                // Writes the JSON text as UTF-8 bytes with no length prefix; JSON errors are
                // wrapped as IOException.
                output.write(toJson(playlist).toString().getBytes(UTF8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            // JSONObject.put with a null value removes the key, so null text fields are absent
            // from the file and fromJson's optString gives null back.
            json.put("playlistId", playlist.playlistId);
            json.put("path", playlist.path);
            json.put("folder", playlist.folder);
            json.put("title", playlist.title);
            json.put("description", playlist.description);
            json.put("type", playlist.type);
            json.put("expires", playlist.expires);
            json.put("refreshMode", playlist.refreshMode.name());
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("timestamp", playlist.timestamp);
            json.put("currentTrack", playlist.currentTrack);
            json.put("playerState", playlist.playerState.name());
            // Absent when null, so a reloaded playlist also has a null shuffleOrder and playOrder
            // builds one on demand.
            if (playlist.shuffleOrder != null) {
                json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
            }
            JSONArray items = new JSONArray();
            for (int i = 0; i < playlist.size(); i++) {
                AudioItem item = playlist.items.get(i);
                JSONObject itemJson = new JSONObject();
                itemJson.put("uri", item.uri);
                itemJson.put("title", item.title);
                itemJson.put("description", item.description);
                itemJson.put("artist", item.artist);
                itemJson.put("album", item.album);
                itemJson.put("year", item.year);
                // Enums are stored by name, as the modes above are, so a renamed constant makes
                // valueOf fail when such a file is read.
                itemJson.put("type", item.type.name());
                items.put(itemJson);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.playlistId = json.optString("playlistId", null);
            playlist.path = json.optString("path", null);
            playlist.folder = json.optString("folder", null);
            playlist.title = json.optString("title", null);
            playlist.description = json.optString("description", null);
            playlist.type = json.optString("type", null);
            // optLong gives 0 when expires is missing.
            playlist.expires = json.optLong("expires");
            // Text fields are optional, but the mode, state, timestamp and items keys are
            // required, and getString or getLong throws JSONException when one is missing.
            playlist.refreshMode = RefreshMode.valueOf(json.getString("refreshMode"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.timestamp = json.getLong("timestamp");
            playlist.playerState = AudioService.State.valueOf(json.getString("playerState"));
            JSONArray order = json.optJSONArray("shuffleOrder");
            if (order != null) {
                playlist.shuffleOrder = new ArrayList<>(order.length());
                // getInt throws for a non-numeric entry; the order's length is not checked against
                // the items here, playOrder does that.
                for (int i = 0; i < order.length(); i++) {
                    playlist.shuffleOrder.add(order.getInt(i));
                }
            }
            JSONArray items = json.getJSONArray("items");
            playlist.items = new ArrayList<>(items.length());
            for (int i = 0; i < items.length(); i++) {
                JSONObject itemJson = items.getJSONObject(i);
                AudioItem.Builder builder = new AudioItem.Builder();
                // uri is the one required item key; a missing one fails the whole load as
                // JSONException.
                builder.uri = itemJson.getString("uri");
                builder.title = itemJson.optString("title", null);
                builder.description = itemJson.optString("description", null);
                builder.artist = itemJson.optString("artist", null);
                builder.album = itemJson.optString("album", null);
                builder.year = itemJson.optString("year", null);
                builder.type = AudioItem.Type.valueOf(itemJson.getString("type"));
                playlist.items.add(builder.build());
            }
            // -1 when the key is absent; the value is taken as stored, not passed through
            // setCurrentTrack.
            playlist.currentTrack = json.optInt("currentTrack", -1);
            return playlist;
        }
    }
}
