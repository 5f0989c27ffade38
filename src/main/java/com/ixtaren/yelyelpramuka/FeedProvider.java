/*
 * Serves the channels and items tables from one SQLite database. Each URI is matched to a table,
 * and a URI ending in a row id narrows the selection to that row. Every insert, update and delete
 * notifies observers of the URI, and query cursors watch that same URI, so open cursors learn of
 * changes. Channels are deduplicated by link, items by channel and video id.
 */
package com.ixtaren.yelyelpramuka;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Stores the feeds' channels and items in SQLite.
 */
public class FeedProvider extends ContentProvider {
    private static final int CHANNELS = 1;
    private static final int CHANNEL = 2;
    private static final int ITEMS = 3;
    private static final int ITEM = 4;
    private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        matcher.addURI(FeedContract.AUTHORITY, FeedContract.ChannelsTable.NAME, CHANNELS);
        matcher.addURI(FeedContract.AUTHORITY, FeedContract.ChannelsTable.NAME + "/#", CHANNEL);
        matcher.addURI(FeedContract.AUTHORITY, FeedContract.ItemsTable.NAME, ITEMS);
        matcher.addURI(FeedContract.AUTHORITY, FeedContract.ItemsTable.NAME + "/#", ITEM);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // SQLiteOpenHelper opens the database only on the first getReadableDatabase or
        // getWritableDatabase call; here only the helper is built.
        helper = new SQLiteOpenHelper(getContext(), "feeds.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // The UNIQUE constraints on link and on (channel_id, video_id) are what the
                // conflict handling in insert relies on.
                db.execSQL("CREATE TABLE channels (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, link TEXT UNIQUE, last_update TEXT)");
                db.execSQL("CREATE TABLE items (_id INTEGER PRIMARY KEY AUTOINCREMENT, channel_id INTEGER, video_id TEXT, title TEXT,"
                        + " description TEXT, pubdate TEXT, thumb TEXT, last_update TEXT, UNIQUE (channel_id, video_id))");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static String table(Uri uri) {
        int match = matcher.match(uri);
        if (match == CHANNELS || match == CHANNEL) {
            return FeedContract.ChannelsTable.NAME;
        }
        if (match == ITEMS || match == ITEM) {
            return FeedContract.ItemsTable.NAME;
        }
        // Any other URI, including one with a non-numeric id, is rejected here, before the
        // database is touched.
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    /**
     * The selection, narrowed to the row when the URI names one.
     */
    private static String where(Uri uri, String selection) {
        int match = matcher.match(uri);
        if (match != CHANNEL && match != ITEM) {
            return selection;
        }
        // For items/7 with selection "channel_id = ?", the result is "_id = 7 AND (channel_id =
        // ?)"; the parentheses keep an OR in the caller's selection from escaping the id test.
        String byId = "_id = " + ContentUris.parseId(uri);
        return selection == null ? byId : byId + " AND (" + selection + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = helper.getReadableDatabase().query(table(uri), projection, where(uri, selection), selectionArgs, null, null,
                sortOrder != null || matcher.match(uri) != ITEMS ? sortOrder : "pubdate DESC");
        // Ties the cursor to this URI so the notifyChange calls in insert, update and delete make
        // it report new content.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /**
     * A channel whose link is stored already gives back that row; an item replaces the one of
     * its channel with the same video id.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = helper.getWritableDatabase();
        String table = table(uri);
        long id;
        if (FeedContract.ChannelsTable.NAME.equals(table)) {
            id = db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_IGNORE);
            // -1 comes back when the row is ignored for a duplicate link, or on failure; the
            // existing row's id is then looked up so the caller still gets a row URI.
            if (id == -1) {
                Cursor cursor = db.query(table, new String[]{"_id"}, "link = ?", new String[]{values.getAsString("link")}, null, null, null);
                // When no row has that link, id stays -1 and the returned URI ends in -1.
                id = cursor.moveToFirst() ? cursor.getLong(0) : -1;
                cursor.close();
            }
        }
        else {
            // REPLACE deletes the item with the same channel and video id and inserts the new row,
            // which gets a fresh _id unless the values carry one.
            id = db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().update(table(uri), values, where(uri, selection), selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().delete(table(uri), where(uri, selection), selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/vnd." + FeedContract.AUTHORITY + "." + table(uri);
    }
}
