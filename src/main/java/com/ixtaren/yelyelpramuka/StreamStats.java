/*
 * Holds the numbers and song title of a stream's status; parse() fills the fields directly.
 */
package com.ixtaren.yelyelpramuka;

/**
 * A stream server's status, as its 7.html page gives it.
 */
public class StreamStats {
    /**
     * All counts 0 and an empty title; callers can compare by identity.
     */
    private static final StreamStats NONE = new StreamStats();

    public int currentListeners;
    public int serverStatus;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    /**
     * Starts as "", so getSongTitle never returns null unless it is set to null.
     */
    String songTitle = "";

    /**
     * The one instance that stands for no stats.
     */
    public static StreamStats none() {
        return NONE;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
