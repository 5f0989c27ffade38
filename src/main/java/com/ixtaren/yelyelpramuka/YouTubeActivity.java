/*
 * A screen listing one feed's videos. It takes the feed from the starting intent's data URL or the
 * app's own, spins the refresh animation while a fetch runs, and when the fetch stops reloads the
 * list through loader 1.
 */
package com.ixtaren.yelyelpramuka;

import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;

/**
 * The videos of one YouTube feed: the URL that started the screen, else the app's own.
 */
public class YouTubeActivity extends YouTubeActivityBase {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.youtube_activity_title);
    }

    @Override
    protected String getFeedUrl() {
        Uri data = getIntent().getData();
        // The intent's data URL, when present, is used whole, query included.
        return data != null ? data.toString() : getString(R.string.youtube_feed_url);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.youtube_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void prepareFeedRefresh() {
        // Only the animation starts here.
        startRefreshAnimation();
    }

    /**
     * The fetch is done: the list reads the channel's items again.
     */
    @Override
    protected void onRefreshStopped() {
        // Restarts loader 1 only when it already exists; without the check, restartLoader would
        // create it at this point.
        if (getSupportLoaderManager().getLoader(1) != null) {
            getSupportLoaderManager().restartLoader(1, null, this);
        }
    }
}
