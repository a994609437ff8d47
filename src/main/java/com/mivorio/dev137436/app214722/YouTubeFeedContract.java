package com.mivorio.dev137436.app214722;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Every URI uses the same provider authority, and the path segment selects the table. BaseColumns
 * supplies the _ID column name.
 */
public final class YouTubeFeedContract {
    public static final String AUTHORITY = "com.mivorio.dev137436.app214722.provider.YouTubeFeed";

    /** The videos of every feed, one row a video of a channel. */
    public static final class Entries implements BaseColumns {
        public static final Uri entriesUri = Uri.parse("content://com.mivorio.dev137436.app214722.provider.YouTubeFeed/entries");
        /** The same rows, read-only, newest first: what a list shows. */
        public static final Uri entriesListUri = Uri.parse("content://com.mivorio.dev137436.app214722.provider.YouTubeFeed/entrieslist");

        /** The _id of the channels row the video was loaded for. */
        public static final String CHANNEL_ID = "channel_id";
        public static final String VIDEO_ID = "video_id";
        public static final String TITLE = "title";
        public static final String DESCRIPTION = "description";
        /** When the video was published, as the feed writes it (RFC 3339). */
        public static final String PUBDATE = "pubdate";
        /** The thumbnail's URL. */
        public static final String THUMB = "thumb";
        /** When a load last wrote the row, a {@link TimestampUtils} time stamp. */
        public static final String LAST_UPDATE = "last_update";
    }

    /** The feeds a screen shows, one row a feed URL, with where its next page starts. */
    public static final class Channels implements BaseColumns {
        public static final Uri channelsUri = Uri.parse("content://com.mivorio.dev137436.app214722.provider.YouTubeFeed/channels");

        public static final String URL = "url";
        /** The page token of the feed's next page; null when the last page is loaded. */
        public static final String NEXT_PAGE_TOKEN = "next_page_token";
    }
}
