package com.ixtaren.yelyelpramuka;

import android.net.Uri;

/**
 * The feed provider's tables: channels (feeds) and their items.
 */
public final class FeedContract {
    public static final String AUTHORITY = "com.ixtaren.yelyelpramuka.feeds";

    private FeedContract() {
    }

    public static final class ChannelsTable {
        public static final String NAME = "channels";
        /**
         * Built once at class load, so editing AUTHORITY or NAME changes the URI that every caller
         * uses.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + NAME);

        private ChannelsTable() {
        }
    }

    public static final class ItemsTable {
        public static final String NAME = "items";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + NAME);

        private ItemsTable() {
        }
    }
}
