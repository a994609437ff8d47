/*
 * Loads one page of a YouTube Data API JSON feed into the content provider and reports failures
 * through errorMessage. A channels request is first turned into its uploads playlist, so every
 * load ends in loadPage: it fetches through JsonClient, turns each video item into entry
 * ContentValues, and hands them to store. store writes the entries and the page's nextPageToken to
 * the channel row in one batch. A later call with nextPage set reads that token back, so it needs
 * an earlier first-page load for the same channel. errorMessage keeps the last failure and is
 * never cleared by a load that succeeds.
 */
package com.mivorio.dev137436.app214722;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;

import com.mivorio.dev137436.app214722.YouTubeFeedContract.Channels;
import com.mivorio.dev137436.app214722.YouTubeFeedContract.Entries;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Loads a YouTube Data API v3 feed into the provider, a page at a time:
 * <ul>
 * <li>channels (…/channels?part=contentDetails&amp;id=…): the channel's uploads playlist, through
 * playlistItems;</li>
 * <li>playlistItems (…/playlistItems?part=snippet&amp;playlistId=…);</li>
 * <li>search (…/search?part=snippet&amp;channelId=…&amp;q=…): its videos only.</li>
 * </ul>
 * The feed URL carries the request's parameters (key, maxResults...). A first page replaces the
 * channel's next page token; a next page continues from it. Each video is written to the channel's
 * entries (updated in place when the channel has it already) with the load's time stamp. When a
 * load fails, {@link #errorMessage} says why.
 */
public class FeedLoader {
    /**
     * Codes passed to reportError; each one picks a string resource, and ERROR_BAD_RESPONSE, like
     * any code without its own case, gets the default bad-response message.
     */
    public static final int ERROR_UNKNOWN_FEED_TYPE = 51;
    public static final int ERROR_CONNECTION = 52;
    public static final int ERROR_BAD_RESPONSE = 53;
    public static final int ERROR_REFUSED = 54;
    public static final int ERROR_CHANNEL_NOT_FOUND = 55;
    public static final int ERROR_STORE = 56;

    /** The HTTP client of the loads. */
    final JsonClient client = new JsonClient();
    /** Why the last load failed; null before any failure. */
    public String errorMessage;
    private final Context context;

    public FeedLoader(Context context) {
        // The application context is kept instead of the one passed in, so a loader that outlives
        // an activity does not hold on to it; here it only reads error strings.
        this.context = context.getApplicationContext();
    }

    /** Loads the uploads of the channel that the channels request names. */
    public boolean loadChannels(Uri uri, long channelId, ContentResolver cr, boolean nextPage) {
        JSONObject channels = fetch(uri);
        if (channels == null) {
            return false;
        }
        // Only the first item is used; a missing or empty items array leaves channel null, which
        // ends as ERROR_CHANNEL_NOT_FOUND below.
        JSONObject channel = channels.optJSONArray("items") == null ? null : channels.optJSONArray("items").optJSONObject(0);
        JSONObject playlists = channel == null ? null : path(channel, "contentDetails", "relatedPlaylists");
        String uploads = playlists == null ? null : playlists.optString("uploads", null);
        // isEmpty covers both a missing uploads value (null) and an empty one.
        if (TextUtils.isEmpty(uploads)) {
            reportError(ERROR_CHANNEL_NOT_FOUND);
            return false;
        }
        // Builds the sibling endpoint from the same host: a path of "/youtube/v3/channels" becomes
        // "/youtube/v3/playlistItems". clearQuery drops the channels part and id, and
        // contentDetails is requested so that playlistItem can read videoPublishedAt.
        Uri.Builder playlistItems = uri.buildUpon().path(parentPath(uri) + "playlistItems").clearQuery()
                .appendQueryParameter("part", "snippet,contentDetails").appendQueryParameter("playlistId", uploads);
        // Only maxResults and key carry over; any other parameter of the channels request is not
        // sent with the playlist request.
        for (String name : new String[] { "maxResults", "key" }) {
            if (uri.getQueryParameter(name) != null) {
                playlistItems.appendQueryParameter(name, uri.getQueryParameter(name));
            }
        }
        return loadPlaylistItems(playlistItems.build(), channelId, cr, nextPage);
    }

    /**
     * The uri must be a playlistItems request; its items are converted by playlistItem.
     */
    public boolean loadPlaylistItems(Uri uri, long channelId, ContentResolver cr, boolean nextPage) {
        return loadPage(uri, channelId, cr, nextPage, false);
    }

    /**
     * The uri must be a search request; results that are not videos are dropped by searchResult.
     */
    public boolean loadSearch(Uri uri, long channelId, ContentResolver cr, boolean nextPage) {
        return loadPage(uri, channelId, cr, nextPage, true);
    }

    /** Sets {@link #errorMessage} for an ERROR_ code. */
    public void reportError(int code) {
        // Codes whose string takes a detail get an empty one.
        reportError(code, "");
    }

    /**
     * The detail is formatted only into the connection and refused messages; the other codes
     * ignore it.
     */
    private void reportError(int code, String detail) {
        switch (code) {
            case ERROR_UNKNOWN_FEED_TYPE:
                errorMessage = context.getString(R.string.feed_error_unknown_type);
                break;
            case ERROR_CONNECTION:
                errorMessage = context.getString(R.string.feed_error_connection, detail);
                break;
            case ERROR_REFUSED:
                errorMessage = context.getString(R.string.feed_error_refused, detail);
                break;
            case ERROR_CHANNEL_NOT_FOUND:
                errorMessage = context.getString(R.string.feed_error_channel_not_found);
                break;
            case ERROR_STORE:
                errorMessage = context.getString(R.string.feed_error_store);
                break;
            default:
                errorMessage = context.getString(R.string.feed_error_bad_response);
                break;
        }
    }

    private boolean loadPage(Uri uri, long channelId, ContentResolver cr, boolean nextPage, boolean search) {
        String pageToken = null;
        // A next page continues from the token stored on the channel row. null, meaning the last
        // page set no token or the channel row is missing, returns true without any request.
        if (nextPage) {
            pageToken = readNextPageToken(cr, channelId);
            if (pageToken == null) {
                // The last page is in already.
                return true;
            }
        }
        // withParameter replaces any pageToken already in the uri. A first page is fetched exactly
        // as given, and its token then overwrites the stored one in store.
        JSONObject page = fetch(pageToken == null ? uri : withParameter(uri, "pageToken", pageToken));
        if (page == null) {
            return false;
        }
        // Keyed by video ID, so a video listed twice on one page is written once: it keeps the
        // position of its first listing and the values of its last.
        Map<String, ContentValues> videos = new LinkedHashMap<String, ContentValues>();
        JSONArray items = page.optJSONArray("items");
        // A missing items array gives an empty map, but store still runs and records the page's
        // token.
        for (int i = 0; (items != null) && (i < items.length()); i++) {
            // optJSONObject yields null for an element that is not an object; both converters
            // return null for it, and it is skipped.
            ContentValues video = search ? searchResult(items.optJSONObject(i)) : playlistItem(items.optJSONObject(i));
            if (video != null) {
                videos.put(video.getAsString(Entries.VIDEO_ID), video);
            }
        }
        // On the last page there is no nextPageToken, so null is stored, and later next-page calls
        // return true without fetching.
        return store(cr, channelId, videos, page.optString("nextPageToken", null));
    }

    /** A playlistItems item as an entry, or null when it is no video. */
    private static ContentValues playlistItem(JSONObject item) {
        JSONObject snippet = item == null ? null : item.optJSONObject("snippet");
        JSONObject resource = snippet == null ? null : snippet.optJSONObject("resourceId");
        // Only items whose resourceId kind is youtube#video are kept.
        if ((resource == null) || !"youtube#video".equals(resource.optString("kind"))) {
            return null;
        }
        // The item's own publishedAt is when the video joined the playlist.
        JSONObject details = item.optJSONObject("contentDetails");
        // With no contentDetails or no videoPublishedAt, published stays null and entry falls back
        // to the snippet's publishedAt.
        String published = details == null ? null : details.optString("videoPublishedAt", null);
        return entry(resource.optString("videoId", null), snippet, published);
    }

    /** A search result as an entry, or null when it is no video. */
    private static ContentValues searchResult(JSONObject item) {
        JSONObject id = item == null ? null : item.optJSONObject("id");
        if ((id == null) || !"youtube#video".equals(id.optString("kind"))) {
            return null;
        }
        // Search results carry no contentDetails, so the pubdate always comes from the snippet's
        // publishedAt.
        return entry(id.optString("videoId", null), item.optJSONObject("snippet"), null);
    }

    /**
     * Returns null without a video ID or snippet. A missing title, description or publishedAt
     * becomes "", and the thumbnail may be null.
     */
    private static ContentValues entry(String videoId, JSONObject snippet, String published) {
        if (TextUtils.isEmpty(videoId) || (snippet == null)) {
            return null;
        }
        ContentValues values = new ContentValues();
        values.put(Entries.VIDEO_ID, videoId);
        values.put(Entries.TITLE, snippet.optString("title", ""));
        values.put(Entries.DESCRIPTION, snippet.optString("description", ""));
        values.put(Entries.PUBDATE, published != null ? published : snippet.optString("publishedAt", ""));
        values.put(Entries.THUMB, thumbnail(snippet.optJSONObject("thumbnails")));
        return values;
    }

    /** The medium thumbnail's URL (320x180), else the biggest there is. */
    private static String thumbnail(JSONObject thumbnails) {
        // Sizes are tried in this fixed order and the first with a non-empty url wins; without a
        // thumbnails object every lookup is null and the result is null.
        for (String size : new String[] { "medium", "high", "standard", "maxres", "default" }) {
            JSONObject thumb = thumbnails == null ? null : thumbnails.optJSONObject(size);
            if ((thumb != null) && !TextUtils.isEmpty(thumb.optString("url"))) {
                return thumb.optString("url");
            }
        }
        return null;
    }

    /** Writes the page's videos and the channel's next page token in one batch. */
    private boolean store(ContentResolver cr, long channelId, Map<String, ContentValues> videos, String nextPageToken) {
        // Maps this channel's stored video IDs to their row IDs, read once per page, so each video
        // below becomes an update of its row or a new insert.
        Map<String, Long> known = new HashMap<String, Long>();
        Cursor cursor = cr.query(Entries.entriesUri, new String[] { Entries._ID, Entries.VIDEO_ID }, Entries.CHANNEL_ID + "=?",
                new String[] { String.valueOf(channelId) }, null);
        // A null cursor leaves the map empty, and every video is inserted.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                known.put(cursor.getString(1), cursor.getLong(0));
            }
            cursor.close();
        }

        // One time stamp for every entry of the batch, so all rows written by one page share it.
        String timestamp = TimestampUtils.getTimestamp();
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        for (ContentValues video : videos.values()) {
            video.put(Entries.CHANNEL_ID, channelId);
            video.put(Entries.LAST_UPDATE, timestamp);
            Long id = known.get(video.getAsString(Entries.VIDEO_ID));
            // A known video is updated in its own row by ID, which keeps its _ID; an unknown one
            // is inserted.
            operations.add((id == null ? ContentProviderOperation.newInsert(Entries.entriesUri)
                    : ContentProviderOperation.newUpdate(ContentUris.withAppendedId(Entries.entriesUri, id))).withValues(video).build());
        }
        // The channel's token update goes in the same batch after the entries; a null token is
        // written as well and marks the last page.
        operations.add(ContentProviderOperation.newUpdate(ContentUris.withAppendedId(Channels.channelsUri, channelId))
                .withValue(Channels.NEXT_PAGE_TOKEN, nextPageToken).build());
        try {
            cr.applyBatch(YouTubeFeedContract.AUTHORITY, operations);
            return true;
        } catch (RemoteException | OperationApplicationException | RuntimeException e) {
            reportError(ERROR_STORE);
            return false;
        }
    }

    private static String readNextPageToken(ContentResolver cr, long channelId) {
        Cursor cursor = cr.query(ContentUris.withAppendedId(Channels.channelsUri, channelId), new String[] { Channels.NEXT_PAGE_TOKEN }, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            // null when the row is missing or its token column holds NULL.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /** The response, or null with the error reported. */
    private JSONObject fetch(Uri uri) {
        try {
            // Returns null after setting errorMessage, so callers only test for null.
            return client.get(uri.toString());
        } catch (JsonClient.HttpError e) {
            reportError(ERROR_REFUSED, e.getMessage());
        } catch (IOException e) {
            // String.valueOf turns a null message into "null" for the string's argument.
            reportError(ERROR_CONNECTION, String.valueOf(e.getMessage()));
        } catch (JSONException e) {
            // A body that is not a JSON object is reported as a bad response.
            reportError(ERROR_BAD_RESPONSE);
        }
        return null;
    }

    /**
     * Rebuilds the query without name, then appends name once. With "?key=K&pageToken=A", setting
     * pageToken to B gives "?key=K&pageToken=B"; other parameters keep their order and repeated
     * values.
     */
    private static Uri withParameter(Uri uri, String name, String value) {
        Uri.Builder builder = uri.buildUpon().clearQuery();
        for (String key : uri.getQueryParameterNames()) {
            if (!key.equals(name)) {
                for (String v : uri.getQueryParameters(key)) {
                    builder.appendQueryParameter(key, v);
                }
            }
        }
        return builder.appendQueryParameter(name, value).build();
    }

    /** The URI's path up to its last segment: "/youtube/v3/". */
    private static String parentPath(Uri uri) {
        String path = uri.getPath();
        // Keeps everything through the last slash: "/youtube/v3/channels" gives "/youtube/v3/".
        // With no slash, lastIndexOf gives -1 and the result is "".
        return path.substring(0, path.lastIndexOf('/') + 1);
    }

    /**
     * Walks nested objects by name. A missing or non-object step makes every later step, and the
     * result, null.
     */
    private static JSONObject path(JSONObject object, String... names) {
        for (String name : names) {
            object = object == null ? null : object.optJSONObject(name);
        }
        return object;
    }

    /** GETs JSON; an error status throws {@link HttpError} with the API's message. */
    static final class JsonClient {
        /**
         * Connect and read timeouts in milliseconds (15 s and 30 s).
         */
        private static final int CONNECT_TIMEOUT_MS = 15000;
        private static final int READ_TIMEOUT_MS = 30000;

        /**
         * An IOException subclass, so code that catches IOException also gets refused requests
         * unless it catches this first.
         */
        static final class HttpError extends IOException {
            HttpError(String message) {
                super(message);
            }
        }

        JSONObject get(String url) throws IOException, JSONException {
            HttpURLConnection connection = HttpHelper.openConnection(url, "application/json", null, CONNECT_TIMEOUT_MS, READ_TIMEOUT_MS);
            if (connection == null) {
                // openConnection returns null for a scheme other than http or https; it is raised
                // as an IOException, which fetch reports as a connection error.
                throw new IOException("not an http or https URL: " + url);
            }
            try {
                // getResponseCode sends the request. Any 4xx or 5xx status throws with the API's
                // message instead of reading the body.
                int status = connection.getResponseCode();
                if (status >= 400) {
                    throw new HttpError(errorText(status, connection));
                }
                // The whole body is read as UTF-8 and must be a single JSON object; anything else
                // throws JSONException.
                return new JSONObject(read(connection.getInputStream()));
            } finally {
                // Disconnects on every path, thrown errors included.
                connection.disconnect();
            }
        }

        /** The API's own message ({"error": {"message": …}}), else the HTTP status. */
        private static String errorText(int status, HttpURLConnection connection) {
            // The fallback shows the bare status, for example "HTTP 403".
            String fallback = "HTTP " + status;
            InputStream stream = connection.getErrorStream();
            if (stream == null) {
                return fallback;
            }
            try {
                // Any read or parse failure of the error body, or an error object with no message,
                // falls back to the status text.
                JSONObject error = new JSONObject(read(stream)).optJSONObject("error");
                String message = error == null ? null : error.optString("message", null);
                return TextUtils.isEmpty(message) ? fallback : message;
            } catch (IOException | JSONException e) {
                return fallback;
            }
        }

        private static String read(InputStream stream) throws IOException {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Reads until the stream ends, growing the buffer as needed; the stream is closed
                // in the finally even when a read throws.
                for (int n; (n = stream.read(buffer)) > 0;) {
                    bytes.write(buffer, 0, n);
                }
                return bytes.toString("UTF-8");
            } finally {
                stream.close();
            }
        }
    }
}
