/*
 * Backs the feed URIs with one SQLite database holding two tables, entries and channels, where
 * each entry row points at its feed by channel_id. A URI is matched to a code, the code picks the
 * table, and id URIs add a row condition to both queries and writes. Writes run through
 * SQLiteContentProvider's transaction hooks and send change notices only when rows were affected.
 */
package com.mivorio.dev137436.app214722;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.mivorio.dev137436.app214722.YouTubeFeedContract.Channels;
import com.mivorio.dev137436.app214722.YouTubeFeedContract.Entries;

/**
 * The YouTube feeds' store (authority {@link YouTubeFeedContract#AUTHORITY}):
 * <ul>
 * <li>entries, entries/#: the videos, read and written by the feed loader and the service;</li>
 * <li>entrieslist: the same rows, read-only, newest first, for the lists;</li>
 * <li>channels, channels/#: one row a feed URL, with its next page token.</li>
 * </ul>
 * A change to the entries is announced on both entry URIs.
 */
public class YouTubeFeedProvider extends SQLiteContentProvider {
    static final String DATABASE_NAME = "youtube_feed.db";
    /**
     * Raising the version makes onUpgrade wipe both tables.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String ENTRIES_TABLE = "entries";
    private static final String CHANNELS_TABLE = "channels";
    /**
     * PUBDATE is TEXT, so DESC orders by its text, which follows time only for a fixed-width form
     * with the most significant field first. Equal dates fall back to _id ascending.
     */
    private static final String LIST_ORDER = Entries.PUBDATE + " DESC, " + Entries._ID;

    private static final int ENTRIES = 1;
    private static final int ENTRY = 2;
    private static final int ENTRIES_LIST = 3;
    private static final int CHANNELS = 4;
    private static final int CHANNEL = 5;
    /**
     * # matches only a numeric path segment, so entries/abc matches nothing and match throws.
     */
    private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        matcher.addURI(YouTubeFeedContract.AUTHORITY, "entries", ENTRIES);
        matcher.addURI(YouTubeFeedContract.AUTHORITY, "entries/#", ENTRY);
        matcher.addURI(YouTubeFeedContract.AUTHORITY, "entrieslist", ENTRIES_LIST);
        matcher.addURI(YouTubeFeedContract.AUTHORITY, "channels", CHANNELS);
        matcher.addURI(YouTubeFeedContract.AUTHORITY, "channels/#", CHANNEL);
    }

    private static final class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + CHANNELS_TABLE + " (" + Channels._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + Channels.URL + " TEXT NOT NULL UNIQUE, " + Channels.NEXT_PAGE_TOKEN + " TEXT)");
            db.execSQL("CREATE TABLE " + ENTRIES_TABLE + " (" + Entries._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + Entries.CHANNEL_ID + " INTEGER NOT NULL, " + Entries.VIDEO_ID + " TEXT, " + Entries.TITLE + " TEXT, "
                    + Entries.DESCRIPTION + " TEXT, " + Entries.PUBDATE + " TEXT, " + Entries.THUMB + " TEXT, "
                    + Entries.LAST_UPDATE + " TEXT)");
            // Serves the per-feed queries by channel_id and the lookups of one video within a
            // feed.
            db.execSQL("CREATE INDEX entries_channel_video ON " + ENTRIES_TABLE + " (" + Entries.CHANNEL_ID + ", " + Entries.VIDEO_ID + ")");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // The store is a cache of the feeds: start it anew.
            db.execSQL("DROP TABLE IF EXISTS " + ENTRIES_TABLE);
            // Entries are dropped first, then channels; no data is carried over.
            db.execSQL("DROP TABLE IF EXISTS " + CHANNELS_TABLE);
            onCreate(db);
        }
    }

    @Override
    protected SQLiteOpenHelper createDatabaseHelper() {
        return new DatabaseHelper(getContext());
    }

    @Override
    public String getType(Uri uri) {
        // Unknown URIs throw in match, so the default case here serves only channels/#.
        switch (match(uri)) {
            case ENTRIES:
            case ENTRIES_LIST:
                return "vnd.android.cursor.dir/vnd.mivorio.youtube.entry";
            case ENTRY:
                return "vnd.android.cursor.item/vnd.mivorio.youtube.entry";
            case CHANNELS:
                return "vnd.android.cursor.dir/vnd.mivorio.youtube.channel";
            default:
                return "vnd.android.cursor.item/vnd.mivorio.youtube.channel";
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        int match = match(uri);
        builder.setTables(table(match));
        if ((match == ENTRY) || (match == CHANNEL)) {
            // Id URIs add _id=id, which SQLiteQueryBuilder ANDs with the caller's selection.
            builder.appendWhere(BaseColumns._ID + "=" + ContentUris.parseId(uri));
        }
        // A caller's sort order wins. Only entrieslist gets the newest-first default; plain
        // entries stay unsorted.
        if (TextUtils.isEmpty(sortOrder) && (match == ENTRIES_LIST)) {
            sortOrder = LIST_ORDER;
        }
        Cursor cursor = builder.query(getDatabaseHelper().getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
        // The cursor is registered on the requested URI, so the change notices from noteChanges
        // reach observers of that URI.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    protected Uri insertInTransaction(SQLiteDatabase db, Uri uri, ContentValues values) {
        int match = match(uri);
        // Inserts into id URIs and into entrieslist are refused.
        if ((match != ENTRIES) && (match != CHANNELS)) {
            throw new IllegalArgumentException("Insert into a collection, not " + uri);
        }
        // insertOrThrow raises an error on a constraint failure, such as a duplicate channel URL,
        // instead of returning -1.
        long id = db.insertOrThrow(table(match), null, values);
        noteChanges(match);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    protected int updateInTransaction(SQLiteDatabase db, Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = match(uri);
        int count = db.update(table(match), values, rowSelection(uri, match, selection), selectionArgs);
        // Only a write that changed rows sends change notices.
        if (count > 0) {
            noteChanges(match);
        }
        return count;
    }

    @Override
    protected int deleteInTransaction(SQLiteDatabase db, Uri uri, String selection, String[] selectionArgs) {
        int match = match(uri);
        int count = db.delete(table(match), rowSelection(uri, match, selection), selectionArgs);
        if (count > 0) {
            noteChanges(match);
        }
        return count;
    }

    private static int match(Uri uri) {
        int match = matcher.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return match;
    }

    private static boolean isEntries(int match) {
        return (match == ENTRIES) || (match == ENTRY) || (match == ENTRIES_LIST);
    }

    private static String table(int match) {
        // Every code that is not an entry code means the channels table.
        return isEntries(match) ? ENTRIES_TABLE : CHANNELS_TABLE;
    }

    /** The selection, narrowed to the row that a URI ending in an id names. */
    private static String rowSelection(Uri uri, int match, String selection) {
        if ((match != ENTRY) && (match != CHANNEL)) {
            return selection;
        }
        String row = BaseColumns._ID + "=" + ContentUris.parseId(uri);
        // entries/7 with the selection "title=?" becomes "_id=7 AND (title=?)". The parentheses
        // keep an OR in the caller's selection from escaping the row condition.
        return TextUtils.isEmpty(selection) ? row : row + " AND (" + selection + ")";
    }

    private void noteChanges(int match) {
        if (isEntries(match)) {
            noteChange(Entries.entriesUri);
            noteChange(Entries.entriesListUri);
        } else {
            // Channel changes notify only the channels URI, so entry observers are not woken.
            noteChange(Channels.channelsUri);
        }
    }
}
