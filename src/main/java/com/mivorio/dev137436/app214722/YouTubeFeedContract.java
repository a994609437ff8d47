package com.mivorio.dev137436.app214722;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Every URI uses the same provider authority, and the path segment selects the table. BaseColumns
 * supplies the _ID column name.
 */
public final class YouTubeFeedContract {
    public static final class Entries implements BaseColumns {
        public static final Uri entriesUri = Uri.parse("content://com.mivorio.dev137436.app214722.provider.YouTubeFeed/entries");
        public static final Uri entriesListUri = Uri.parse("content://com.mivorio.dev137436.app214722.provider.YouTubeFeed/entrieslist");
    }

    public static final class Channels implements BaseColumns {
        public static final Uri channelsUri = Uri.parse("content://com.mivorio.dev137436.app214722.provider.YouTubeFeed/channels");
    }
}
