/*
 * Callback for a stream status read: onMetadataReceived with the parsed stats, or onError when the
 * page was not read or not understood.
 */
package com.ixtaren.yelyelpramuka;

public interface ShoutcastMetadataListener {
    void onMetadataReceived(StreamStats stats);

    void onError();
}
