/*
 * Shows the stored videos of one YouTube feed, loaded from the feed content provider, and has
 * YouTubeService refresh the feed when it is stale. On create and resume, fetchFeed inserts the
 * channel row, reads its last_update time, and when a refresh is needed it registers a completion
 * receiver, clears last_update and starts the service. The completion broadcast stops the refresh
 * animation, unregisters the receiver and stores the current time as last_update. A registered
 * response receiver also marks a refresh as in progress, which blocks overlapping fetches. onPause
 * removes both receivers and stops the service, and subclasses supply the feed URL and the refresh
 * hooks.
 */
package com.ixtaren.yelyelpramuka;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.UiThread;
import android.support.v4.app.LoaderManager;
import android.view.Menu;
import android.view.MenuItem;

import java.util.Calendar;
import java.util.Date;

public abstract class YouTubeActivityBase extends AndromoRecyclerActivity implements LoaderManager.LoaderCallbacks  {
    /**
     * This field is static, so it is shared by all instances. The receivers compare incoming URLs
     * against it to ignore broadcasts for other feeds.
     */
    private static String feedUrl;
    /**
     * -1 means not yet resolved; it is resolved once in onCreate.
     */
    int feedType = -1;
    /**
     * Stays -1 until fetchFeed finds the channel row. onCreateLoader reads it, which is why
     * fetchFeed runs before initLoader in onCreate.
     */
    private long channelId = -1;
    private YouTubeResponseReceiver responseReceiver;
    private YouTubeStartReceiver startReceiver;
    private MenuItem refreshItem;
    /**
     * Records that an animation was requested before the menu existed, so onCreateOptionsMenu can
     * start it later.
     */
    private boolean refreshPending;

    @Override
    public void onLoadFinished(android.support.v4.content.Loader loader, Object data) {
        Cursor c = (Cursor) data;
        // Only loader 1, the item list, feeds the adapter. Results from any other loader id are
        // dropped.
        switch (loader.getId()) {
            case 1: {
                swapCursor(c);
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        feedUrl = getFeedUrl();
        if (feedType == -1) {
            feedType = SourceIdResolver.resolve(this);
        }
        registerStartReceiver();
        fetchFeed(false, false);
        // A null or empty URL leaves the list without a loader, and fetchFeed has already returned
        // early in that case.
        if (feedUrl != null && !feedUrl.equals(""))
            getSupportLoaderManager().initLoader(1, null, this);
        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] fields = new String[]{"_id", "title", "video_id", "description", "pubdate", "thumb"};
        String selectionString = "channel_id = ?";
        String channelIdString = Long.toString(channelId);
        String[] selectionArgs = new String[]{channelIdString};

        // If the last channel refresh date is set, then only select the latest records.
        SharedPreferences preferences = getSharedPreferences("com.ixtaren.yelyelpramuka.YouTubeRefreshDates", Context.MODE_PRIVATE);
        String lastUpdate = null;
        // The per-channel date is stored under the channel id. For channel 7 with a stored date,
        // the selection becomes "channel_id = ? AND last_update >= ?" with arguments {"7", that
        // date}.
        if (preferences != null) {
            lastUpdate = preferences.getString(channelIdString, null);
        }
        if (lastUpdate != null) {
            selectionString += " AND last_update >= ?";
            selectionArgs = new String[]{channelIdString, lastUpdate};
        }

        return new android.support.v4.content.CursorLoader(this, FeedContract.ItemsTable.CONTENT_URI, fields, selectionString, selectionArgs, null);
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader loader) {
        swapCursor(null);
    }

    /**
     * Safe to call repeatedly. Setting the field to null also ends the "refresh in progress" state
     * that fetchFeed checks.
     */
    protected final void unregisterResponseReceiver() {
        if (responseReceiver != null) {
            unregisterReceiver(responseReceiver);
            responseReceiver = null;
        }
    }

    private void registerStartReceiver() {
        // Guarded so that onResume, which follows onCreate, does not register a second receiver.
        if (startReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixtaren.yelyelpramuka.intent.action.FEED_STARTING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            startReceiver = new YouTubeStartReceiver();
            registerReceiver(startReceiver, filter);
        }
    }

    public final void refreshFeed() {
        fetchFeed(true, false);
    }

    public final void fetchFeed(boolean isRefreshing, boolean isBackgroundRefresh) {
        // An existing response receiver means a refresh is still running. For example, the
        // onResume fetch right after the onCreate fetch returns here instead of starting the
        // service again.
        if ((responseReceiver != null) || (feedUrl == null) || feedUrl.equals("")) {
            return;
        }

        boolean needsRefresh = false;
        String now = DateHelper.now();
        ContentResolver resolver = getContentResolver();
        ContentValues channelValues = new ContentValues();
        channelValues.put("title", feedUrl);
        channelValues.put("link", feedUrl);
        // The channel id is parsed from the URI returned by the insert, and that row is then
        // queried for its last_update value.
        Uri channelUri = resolver.insert(FeedContract.ChannelsTable.CONTENT_URI, channelValues);
        Cursor channelCursor = resolver.query(channelUri, null, null, null, null);
        // When the cursor is null or empty, needsRefresh stays false, so nothing is started.
        if ((channelCursor != null) && (channelCursor.moveToFirst())) {
            channelId = ContentUris.parseId(channelUri);
            if (!isRefreshing) {
                String lastChannelUpdate = channelCursor.getString(channelCursor.getColumnIndexOrThrow("last_update"));
                if ((lastChannelUpdate == null) || lastChannelUpdate.equals("")) {
                    needsRefresh = true;
                } else {
                    Date lastDate = DateHelper.parse(lastChannelUpdate);
                    if (lastDate != null) {
                        // Refresh only when the last update is more than five minutes old.
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(lastDate);
                        calendar.add(Calendar.MINUTE, 5);
                        Date nextUpdate = calendar.getTime();
                        Date nowDate = DateHelper.parse(now);
                        // compare starts at -1, so an unparsable current date forces a refresh.
                        // Example: a last update at 10:00 gives 10:05; at 10:04 compare is
                        // positive and nothing is fetched, at 10:05 compare is 0 and nothing is
                        // fetched, and at 10:06 compare is negative and the feed is refreshed.
                        int compare = -1;
                        if ((nextUpdate != null) && (nowDate != null)) {
                            compare = nextUpdate.compareTo(nowDate);
                        }
                        if (compare < 0) {
                            needsRefresh = true;
                        }
                    } else {
                        needsRefresh = true;
                    }
                }
            } else {
                needsRefresh = true;
            }
            channelCursor.close();
        }

        if (needsRefresh) {
            // The subclass hook runs only for automatic fetches, not for explicit refreshes.
            if (!isRefreshing) {
                prepareFeedRefresh();
            }

            // The receiver is registered before the service starts, so its broadcast cannot arrive
            // unheard.
            IntentFilter filter = new IntentFilter("com.ixtaren.yelyelpramuka.intent.action.FEED_PROCESSED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            responseReceiver = new YouTubeResponseReceiver();
            registerReceiver(responseReceiver, filter);

            ContentValues updateValues = new ContentValues();
            // Clearing the date means an interrupted refresh, for example one stopped by onPause,
            // counts as "never updated", and the next fetch refreshes again.
            updateValues.put("last_update", "");
            resolver.update(FeedContract.ChannelsTable.CONTENT_URI, updateValues, "_id=?", new String[]{channelId +""});

            Intent intent = new Intent(this, YouTubeService.class);
            intent.putExtra("URL", feedUrl);
            intent.putExtra("CHANNEL_ID", channelId);
            intent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", true);
            intent.putExtra("NEXT_PAGE", isBackgroundRefresh);
            startService(intent);
        } else {
            // No refresh is needed, so no receiver stays registered.
            unregisterResponseReceiver();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater();
        // If a refresh started before the menu was built, its animation is started here now that
        // the item exists.
        refreshItem = menu.findItem(R.id.refresh);
        if (refreshPending) {
            startRefreshAnimation();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh: {
                // A user refresh skips the five-minute check but is still blocked while another
                // refresh is running.
                fetchFeed(true, false);
                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onPause removed the start receiver, so it is registered again here, and the staleness
        // check runs again.
        registerStartReceiver();
        fetchFeed(false, false);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Both receivers are removed and the service is stopped. Because the completion broadcast
        // is never received, last_update stays empty, which triggers a refresh on the next resume.
        if (startReceiver != null) {
            unregisterReceiver(startReceiver);
            startReceiver = null;
        }
        unregisterResponseReceiver();
        stopRefreshAnimation();
        Intent intent = new Intent(this, YouTubeService.class);
        stopService(intent);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @UiThread
    protected final void startRefreshAnimation() {
        // With no menu item yet, only the pending flag is set.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    @UiThread
    protected final void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        // The subclass is told the refresh stopped even when there is no menu item to collapse.
        onRefreshStopped();
        refreshPending = false;
    }

    protected abstract String getFeedUrl();
    protected abstract void prepareFeedRefresh();
    protected abstract void onRefreshStopped();


    public class YouTubeStartReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String url = intent.getStringExtra("URL");
            // Broadcasts for other feed URLs are ignored.
            if ((url != null) && url.equals(feedUrl)) {
                startRefreshAnimation();
            }
        }
    }

    public class YouTubeResponseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String url = intent.getStringExtra("URL");
            final boolean isStart = intent.getBooleanExtra("STARTING", false);
            if (intent.getAction().equals("com.ixtaren.yelyelpramuka.intent.action.FEED_STARTING")) {
                startRefreshAnimation();
            } else if ((url != null) && url.equals(feedUrl)) {
                // STARTING set to true means the service has begun. Any other broadcast for this
                // URL is treated as completion.
                if (isStart) {
                    startRefreshAnimation();
                } else {
                    stopRefreshAnimation();
                    // Unregistering first ends the in-progress state, and stamping last_update
                    // with now makes fetches in the next five minutes skip the refresh.
                    unregisterResponseReceiver();

                    // Set last refresh date.
                    String now = DateHelper.now();
                    ContentResolver resolver = getContentResolver();
                    ContentValues channelValues = new ContentValues();
                    channelValues.put("last_update", now);
                    resolver.update(FeedContract.ChannelsTable.CONTENT_URI, channelValues, "_id=?", new String[]{channelId +""});
                }
            }
        }
    }
}
