/*
 * Declares the callback through which a cache reports a URL's new item state.
 */
package com.ixtaren.yelyelpramuka;

/**
 * What holds an audio cache, and tells of its items' state changes.
 */
public interface CacheHost {
    interface StatusCallback {
        void onStatusChanged(String fromUri, CacheItem.ItemState newState);
    }
}
