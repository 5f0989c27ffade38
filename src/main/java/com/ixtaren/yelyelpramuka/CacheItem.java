/*
 * Holds one cache entry's state as public mutable fields; ItemState spans both the download stages
 * and the playback stages.
 */
package com.ixtaren.yelyelpramuka;

/**
 * One URL of the audio cache: its file under the cache directory, whether that file is complete,
 * its download or playback state, and the stored playback position.
 */
public class CacheItem {

    public enum ItemState {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    public boolean cached;
    /**
     * The file's name within the cache directory, or "".
     */
    public String filename = "";
    public ItemState status = ItemState.NONE;
    public int progress;

    /**
     * Returns the one shared instance on every call, so a write to its fields shows in every
     * holder of it.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
