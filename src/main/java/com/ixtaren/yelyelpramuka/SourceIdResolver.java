/*
 * Tells which kind of YouTube source a feed URL points at, by its query parameters.
 */
package com.ixtaren.yelyelpramuka;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

/**
 * What a YouTube feed's URL lists: a channel's videos, a playlist's or a user's.
 */
final class SourceIdResolver {
    /**
     * Plain int codes that only resolve() returns.
     */
    static final int CHANNEL = 0;
    static final int PLAYLIST = 1;
    static final int USER = 2;

    private SourceIdResolver() {
    }

    /**
     * Reads the feed URL that the screen was started with, else the app's own.
     */
    static int resolve(Context context) {
        // A context that is not an Activity has no starting intent, so it always uses the app's
        // feed URL.
        Uri data = context instanceof Activity ? ((Activity) context).getIntent().getData() : null;
        Uri feed = data != null ? data : Uri.parse(context.getString(R.string.youtube_feed_url));
        // playlist_id wins when the URL has both it and user.
        if (feed.getQueryParameter("playlist_id") != null) {
            return PLAYLIST;
        }
        // A URL with neither parameter counts as a channel.
        return feed.getQueryParameter("user") != null ? USER : CHANNEL;
    }
}
