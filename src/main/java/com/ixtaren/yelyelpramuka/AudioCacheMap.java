/*
 * Keeps one CacheItem per source URL, holding whether it is downloaded, its file name under the
 * AudioCache folder, a status and a progress value. Setters create an item on first use, while
 * getters fall back to CacheItem.empty(), so looking up an unknown or null URL never adds an
 * entry. The whole map is saved as one JSON object keyed by URL in a private app file through
 * write, and loaded back through read. mergeFrom folds one loaded map into another, and status
 * changes are passed on to statusCallback when it is set.
 */
package com.ixtaren.yelyelpramuka;

import android.content.Context;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cached files of one cache file, by URL.
 */
public class AudioCacheMap {

    public interface CacheMapListener {
        void onFileDeleted(String fromUri, String path, boolean result);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    CacheMapListener listener;
    CacheHost.StatusCallback statusCallback;
    /**
     * A ConcurrentHashMap rejects null keys even on lookup, so contains and getItem check for null
     * before touching it.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(CacheMapListener listener) {
        this.listener = listener;
    }

    /**
     * The folder of the downloaded files, on external storage.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.ixtaren.yelyelpramuka/files/AudioCache").getAbsolutePath();
    }

    /**
     * A file name of its own for the URL: its hash and the last segment of its path.
     */
    public String allocatePath(String fromUri) {
        String name = fromUri.substring(fromUri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), Integer.toHexString(fromUri.hashCode()) + "_" + name).getAbsolutePath();
    }

    private CacheItem obtain(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    public boolean contains(String fromUri) {
        return fromUri != null && items.containsKey(fromUri);
    }

    public CacheItem getItem(String fromUri) {
        CacheItem item = fromUri != null ? items.get(fromUri) : null;
        return item != null ? item : CacheItem.empty();
    }

    public boolean isCached(String fromUri) {
        return getItem(fromUri).cached;
    }

    public CacheItem.ItemState getStatus(String fromUri) {
        return getItem(fromUri).status;
    }

    /**
     * The file's full path, or "" when none is allotted.
     */
    public String getPath(String fromUri) {
        String filename = getItem(fromUri).filename;
        // Only the bare file name is stored, so the full path is rebuilt against getDirectory on
        // every call.
        return filename.length() > 0 ? new File(getDirectory(), filename).getAbsolutePath() : "";
    }

    public void setPath(String fromUri, String path) {
        // Only the last path component is kept. A file given from another folder is afterwards
        // looked up in the cache folder.
        obtain(fromUri).filename = new File(path).getName();
    }

    public void setFlag(String fromUri, boolean cached) {
        obtain(fromUri).cached = cached;
    }

    public void setProgress(String fromUri, int progress) {
        obtain(fromUri).progress = progress;
    }

    public void setState(String fromUri, CacheItem.ItemState state) {
        // The callback fires on every call, even when the state hasn't changed.
        obtain(fromUri).status = state;
        if (statusCallback != null) {
            statusCallback.onStatusChanged(fromUri, state);
        }
    }

    /**
     * Takes in the other map's URLs. Where both hold a URL, a cached file wins; of two cached
     * files the other map's copy is deleted.
     */
    public void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem mine = items.get(entry.getKey());
            CacheItem theirs = entry.getValue();
            // Example: if mine isn't cached but theirs is, theirs replaces mine. If both are
            // cached under different names, mine stays, theirs's file is deleted and the listener
            // gets the path and whether the delete worked. If both are cached under the same name,
            // or only mine is cached, nothing changes.
            if (mine == null || (!mine.cached && theirs.cached)) {
                // The other map's CacheItem object itself is stored, so both maps share it from
                // then on.
                items.put(entry.getKey(), theirs);
            }
            else if (mine.cached && theirs.cached && !mine.filename.equals(theirs.filename)) {
                File file = new File(getDirectory(), theirs.filename);
                boolean deleted = file.delete();
                if (listener != null) {
                    listener.onFileDeleted(entry.getKey(), file.getAbsolutePath(), deleted);
                }
            }
        }
    }

    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            json.put(entry.getKey(), new JSONObject()
                    .put("cached", item.cached)
                    .put("filename", item.filename)
                    .put("status", item.status.name())
                    .put("progress", item.progress));
        }
        return json;
    }

    private static AudioCacheMap fromJson(JSONObject json) throws JSONException {
        // A loaded map has neither listener nor statusCallback set.
        AudioCacheMap map = new AudioCacheMap(null);
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject itemJson = json.getJSONObject(key);
            CacheItem item = new CacheItem();
            item.cached = itemJson.getBoolean("cached");
            item.filename = itemJson.getString("filename");
            item.status = CacheItem.ItemState.valueOf(itemJson.getString("status"));
            item.progress = itemJson.getInt("progress");
            map.items.put(key, item);
        }
        return map;
    }

    /**
     * Reads the map saved in an app file; FileNotFoundException when there is none.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // openFileInput is outside the try, so a missing file throws FileNotFoundException
        // straight to the caller instead of being wrapped.
        InputStream input = context.openFileInput(filename);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            // The whole file is buffered before parsing and is decoded as UTF-8, matching write.
            return fromJson(new JSONObject(bytes.toString("UTF-8")));
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Not an audio cache: " + filename, e);
        } finally {
            input.close();
        }
    }

    void write(Context context, String filename) throws IOException {
        // MODE_PRIVATE truncates the file and writes the whole map again on every save.
        OutputStream output = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            output.write(toJson().toString().getBytes("UTF-8"));
        } catch (JSONException e) {
            throw new IOException(e);
        } finally {
            output.close();
        }
    }
}
