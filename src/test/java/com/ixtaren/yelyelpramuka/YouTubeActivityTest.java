/*
 * Robolectric tests drive YouTubeActivity against a local HTTP server that serves a generated Atom
 * feed. They check the rows listed, how often the feed is fetched, that dropped entries are
 * removed, and what happens with an unreachable or absent URL. Each test gets a fresh Host and
 * server from setUp. Each test opens the screen through open(), which passes the feed URL as
 * intent data and then calls host.run(). The list fills off the main thread, so tests read it
 * through rows(), which polls.
 */
package com.ixtaren.yelyelpramuka;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class YouTubeActivityTest {
    private Host host;
    private TestServer server;
    /**
     * The server's handler thread reads this field while a test may replace it, so volatile makes
     * the new feed visible to the next request.
     */
    private volatile String feed;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        server = new TestServer();
        feed = feed("A", "B", "C");
        // The body is built from the current value of feed at request time, so reassigning feed
        // changes what the next fetch returns.
        server.handle("/feed", exchange -> {
            byte[] body = feed.getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "application/atom+xml");
            // The length sent is the UTF-8 byte count, not the character count.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(body);
            }
        });
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Entry i is published on day i+1, so later ids are newer; the tests expect the list newest
     * first (C, B, A). The day is a single digit, so only up to nine ids give valid timestamps.
     */
    private static String feed(String... ids) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<feed xmlns:yt=\"http://www.youtube.com/xml/schemas/2015\""
                + " xmlns:media=\"http://search.yahoo.com/mrss/\" xmlns=\"http://www.w3.org/2005/Atom\"><title>Channel</title>");
        for (int i = 0; i < ids.length; i++) {
            xml.append("<entry><id>yt:video:").append(ids[i]).append("</id><yt:videoId>").append(ids[i]).append("</yt:videoId>")
                    .append("<title>Video ").append(ids[i]).append("</title><published>2026-01-0").append(i + 1).append("T10:00:00+00:00</published>")
                    .append("<media:group><media:title>Video ").append(ids[i]).append("</media:title>")
                    .append("<media:thumbnail url=\"http://127.0.0.1/").append(ids[i]).append(".jpg\" width=\"480\" height=\"360\"/>")
                    .append("<media:description>About ").append(ids[i]).append("</media:description></media:group></entry>");
        }
        return xml.append("</feed>").toString();
    }

    private YouTubeActivity open(String url) {
        Intent intent = new Intent(host.app, YouTubeActivity.class);
        // A null url leaves the intent without data, which the empty-URL test relies on.
        if (url != null) {
            intent.setData(Uri.parse(url));
        }
        YouTubeActivity screen = Robolectric.buildActivity(YouTubeActivity.class, intent).setup().get();
        host.run();
        return screen;
    }

    /**
     * The list's rows, once the loader's thread has read them (two seconds at most).
     */
    private static List<String> rows(YouTubeActivity screen, int count) throws InterruptedException {
        List<String> rows = Host.rows(screen);
        // This makes at most 200 rounds of a 10 ms sleep. Each round idles the main looper so that
        // posted results reach the list. On timeout it returns whatever rows exist, so the
        // assertion shows the mismatch.
        for (int i = 0; i < 200 && rows.size() != count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            rows = Host.rows(screen);
        }
        return rows;
    }

    private static MenuItem refresh(YouTubeActivity screen) {
        // The looper is idled first so the toolbar menu has been built before the item lookup.
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    private void setLastUpdate(String date) {
        ContentValues values = new ContentValues();
        values.put("last_update", date);
        // The channel row is matched by its link column equal to the feed URL that the screen was
        // opened with.
        host.app.getContentResolver().update(FeedContract.ChannelsTable.CONTENT_URI, values, "link = ?", new String[]{server.url("/feed")});
    }

    @Test
    public void openingTheScreenListsTheFeedsEntries() throws Exception {
        YouTubeActivity screen = open(server.url("/feed"));

        assertEquals(Arrays.asList("Video C | About C", "Video B | About B", "Video A | About A"), rows(screen, 3));
        assertFalse(refresh(screen).isActionViewExpanded());
    }

    @Test
    public void theFeedIsFetchedAgainOnlyAfterFiveMinutesOrOnRefresh() throws Exception {
        open(server.url("/feed"));
        assertEquals(1, server.hits.get());

        YouTubeActivity again = open(server.url("/feed"));
        // A second open right after the first must not fetch again; the rows come from what was
        // already stored.
        assertEquals(1, server.hits.get());
        assertEquals(3, rows(again, 3).size());

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // A last_update six minutes old, written as UTC in this pattern, puts the channel outside
        // the five-minute window, so the next open fetches again.
        setLastUpdate(format.format(new Date(System.currentTimeMillis() - 6 * 60 * 1000)));
        open(server.url("/feed"));
        assertEquals(2, server.hits.get());

        // Refresh fetches regardless of last_update, and the action view must be collapsed once it
        // ends.
        again.onOptionsItemSelected(refresh(again));
        host.run();
        assertEquals(3, server.hits.get());
        assertFalse(refresh(again).isActionViewExpanded());
    }

    @Test
    public void anEntryThatLeftTheFeedIsRemoved() throws Exception {
        YouTubeActivity screen = open(server.url("/feed"));
        // The feed is swapped only after the first load, so just the refresh sees the shorter
        // feed.
        feed = feed("A", "C");

        screen.onOptionsItemSelected(refresh(screen));
        host.run();

        assertEquals(Arrays.asList("Video C | About C", "Video A | About A"), rows(screen, 2));
    }

    @Test
    public void anUnreachableFeedEndsTheRefreshWithNothingListed() throws Exception {
        // Closing the server first makes the fetch fail. The channel row must still exist, with a
        // non-empty last_update.
        server.close();
        YouTubeActivity screen = open(server.url("/feed"));

        assertEquals(0, rows(screen, 0).size());
        assertFalse(refresh(screen).isActionViewExpanded());
        try (Cursor channel = host.app.getContentResolver().query(FeedContract.ChannelsTable.CONTENT_URI, null, null, null, null)) {
            assertTrue(channel.moveToFirst());
            assertNotEquals("", channel.getString(channel.getColumnIndexOrThrow("last_update")));
        }
    }

    @Test
    public void anEmptyFeedUrlFetchesNothing() {
        open(null);
        // Without a URL, no service is started and no channel row is written.
        assertNull(shadowOf(host.app).getNextStartedService());
        try (Cursor channels = host.app.getContentResolver().query(FeedContract.ChannelsTable.CONTENT_URI, null, null, null, null)) {
            assertEquals(0, channels.getCount());
        }
    }
}
