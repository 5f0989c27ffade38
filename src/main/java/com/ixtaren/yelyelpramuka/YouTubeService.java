/*
 * Fetches and stores a YouTube feed on the IntentService worker thread, one request at a time. The
 * steps run in order: broadcast FEED_STARTING, download and parse the whole Atom feed into rows,
 * store the rows under the channel, then broadcast FEED_PROCESSED. A failed read or parse skips
 * the store but not the final broadcast. parse() is static and needs only a stream, so it can be
 * used on its own.
 */
package com.ixtaren.yelyelpramuka;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Fetches a YouTube Atom feed and stores its entries as the items of the channel CHANNEL_ID.
 * FEED_STARTING goes out before the fetch and FEED_PROCESSED after it, also when it fails.
 */
public class YouTubeService extends IntentService {

    public YouTubeService() {
        super("YouTubeService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String url = intent.getStringExtra("URL");
        // -1 when the extra is missing; rows are then stored under channel -1.
        long channelId = intent.getLongExtra("CHANNEL_ID", -1);
        broadcast("com.ixtaren.yelyelpramuka.intent.action.FEED_STARTING", url);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            List<ContentValues> entries;
            try {
                InputStream input = connection.getInputStream();
                try {
                    entries = parse(input);
                } finally {
                    input.close();
                }
            } finally {
                connection.disconnect();
            }
            // Storing happens only after the whole feed has parsed, so a broken feed changes
            // nothing.
            store(channelId, entries, intent.getBooleanExtra("REMOVE_ITEMS_NOT_IN_FEED", false));
        } catch (IOException | XmlPullParserException e) {
            e.printStackTrace();
        }
        broadcast("com.ixtaren.yelyelpramuka.intent.action.FEED_PROCESSED", url);
    }

    /**
     * Inserts every entry under the channel with one shared timestamp. When removeOthers is set,
     * it deletes the channel's rows whose video IDs are not in the feed. The arguments hold the
     * channel ID, then one video ID per placeholder: two entries give "channel_id = ? AND video_id
     * NOT IN (?,?)" with [channel, v1, v2].
     */
    private void store(long channelId, List<ContentValues> entries, boolean removeOthers) {
        String now = DateHelper.now();
        List<String> args = new ArrayList<>();
        args.add(Long.toString(channelId));
        StringBuilder notIn = new StringBuilder();
        for (ContentValues entry : entries) {
            entry.put("channel_id", channelId);
            entry.put("last_update", now);
            getContentResolver().insert(FeedContract.ItemsTable.CONTENT_URI, entry);
            args.add(entry.getAsString("video_id"));
            notIn.append(notIn.length() == 0 ? "?" : ",?");
        }
        if (removeOthers) {
            getContentResolver().delete(FeedContract.ItemsTable.CONTENT_URI,
                    "channel_id = ? AND video_id NOT IN (" + notIn + ")", args.toArray(new String[0]));
        }
    }

    /**
     * The entries of an Atom feed: video id, title, published date, description and thumbnail.
     */
    static List<ContentValues> parse(InputStream input) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        // With namespaces off, names keep their prefixes, so the tests below match "yt:videoId"
        // and "media:thumbnail" literally.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        // A null encoding lets the parser take it from the document.
        parser.setInput(input, null);
        List<ContentValues> entries = new ArrayList<>();
        ContentValues entry = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();
                // Elements outside an entry, such as the feed's own title, are skipped because
                // entry is null there.
                if ("entry".equals(name)) {
                    entry = new ContentValues();
                }
                else if (entry != null && "media:thumbnail".equals(name)) {
                    entry.put("thumb", parser.getAttributeValue(null, "url"));
                }
                else if (entry != null && ("yt:videoId".equals(name) || "title".equals(name)
                        || "published".equals(name) || "media:description".equals(name))) {
                    // nextText reads the element's text and stops on its end tag.
                    entry.put(column(name), parser.nextText());
                }
            }
            else if (event == XmlPullParser.END_TAG && "entry".equals(parser.getName()) && entry != null) {
                entries.add(entry);
                entry = null;
            }
        }
        return entries;
    }

    /**
     * Maps feed tags to item columns; any other tag passed in is taken as "title".
     */
    private static String column(String tag) {
        switch (tag) {
            case "yt:videoId":
                return "video_id";
            case "published":
                return "pubdate";
            case "media:description":
                return "description";
            default:
                return "title";
        }
    }

    private void broadcast(String action, String url) {
        // setPackage limits delivery to this app's own receivers, and the URL lets them match the
        // feed they asked for.
        sendBroadcast(new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).setPackage(getPackageName()).putExtra("URL", url));
    }
}
