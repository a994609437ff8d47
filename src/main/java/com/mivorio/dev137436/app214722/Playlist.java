/*
 * Holds an ordered list of AudioItems with a current index that next and previous move under the
 * shuffle and repeat modes, plus the player state that PlaylistAdapter shows on the current row.
 * PlaylistBuilder makes a playlist from a screen's resource arrays, fetching .pls and .m3u files
 * over the network and replacing each with the streams it names, then copies its tracks into a new
 * Playlist. PlaylistLoader saves a playlist's fields and tracks as a JSON file in private app
 * storage and reads them back into a new Playlist, with a state field that callers poll.
 */
package com.mivorio.dev137436.app214722;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The tracks a Radio screen plays, with its current track and its repeat and shuffle modes. The
 * same object is shared by the screen and AudioService, which keeps playerState up to date.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** MANUAL is a press of next; AUTOMATIC is the end of a track, where the repeat mode applies. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    /** AUTOMATIC: remote playlists are replaced by their streams while the tracks are added. */
    public enum PlaylistExpandMode { AUTOMATIC }

    /**
     * Shared by every playlist; it only drives shuffle picks.
     */
    private static final Random random = new Random();

    public String id;
    public String name;
    public String description;
    public String category;
    public String author;
    public String artwork;
    /** The asset sub-folder of asset tracks; null for none. */
    public String audioFolder;
    /** The screen that shows this list, opened from the player notification. */
    public String ownerClassName;
    public PlaylistExpandMode expandMode = PlaylistExpandMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * -1 means no current track; every method that sets it leaves either -1 or a valid index into
     * items.
     */
    private int currentIndex = -1;

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An index out of range, such as a stale one restored from a file, clears the current
        // track instead of throwing.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // -1 is never current, so a list with no current track marks no row.
        return index != -1 && index == currentIndex;
    }

    public String getTrackUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Returns the first match by AudioItem.isSameTrack, so duplicates after it are never
            // found.
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        // A null uri ends the loop at once and gives -1; uris are compared exactly.
        for (int i = 0; uri != null && i < items.size(); i++) {
            if (uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Steps back one track, from the first to the last. */
    public void previous() {
        if (!items.isEmpty()) {
            // From the first track or from no current track it wraps to the last: with three
            // tracks, 0 and -1 go to 2, and 2 goes to 1.
            currentIndex = currentIndex <= 0 ? items.size() - 1 : currentIndex - 1;
        }
    }

    /**
     * Moves to the track that plays next and tells whether there is one: at the end of the list
     * only a manual step or ALL_TRACKS starts again from the top, and at a track's end ONE_TRACK
     * stays on it. Shuffle picks another track at random.
     */
    public boolean next(AdvanceMode advanceMode) {
        if (items.isEmpty()) {
            return false;
        }
        // Repeat-one only holds at a track's natural end; the index is left as it is and true
        // tells the caller to play the same track again.
        if (advanceMode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE && items.size() > 1) {
            // Draws from size - 1 slots and shifts draws at or above the current index up by one,
            // so the current track is not picked again: with four tracks and current 2, draws 0,
            // 1, 2 become 0, 1, 3. Shuffle never reaches an end, so it returns true here.
            int index = random.nextInt(items.size() - 1);
            currentIndex = index >= currentIndex ? index + 1 : index;
            return true;
        }
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
            return true;
        }
        // At the last track a manual next or repeat-all wraps to 0; an automatic end with repeat
        // off returns false and keeps the index, as with three tracks at index 2.
        if (advanceMode == AdvanceMode.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    /** Lists with the same id are the same playlist, whatever their tracks. */
    public boolean isSameList(Playlist other) {
        // A null id never matches, not even another null id.
        return other != null && id != null && id.equals(other.id);
    }

    /** The same object, or the same list with the same tracks in the same order at the same current track. */
    public boolean matches(Object other) {
        if (other == this) {
            return true;
        }
        // Only id, size, current index and the tracks are compared; names, modes and player state
        // are ignored.
        if (!(other instanceof Playlist) || !isSameList((Playlist) other) || ((Playlist) other).size() != size()
                || ((Playlist) other).currentIndex != currentIndex) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameTrack(((Playlist) other).items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Nothing to check: every list built here is consistent. */
    public static void validate() {
    }

    /** Whether a list built from these arrays has entries that must be fetched and expanded. */
    public static boolean isExpandable(Context context, int trackTypesRes, int trackFilesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesRes);
        // Only positions that have both a type and a file are checked.
        int count = Math.min(types.length, resources.getStringArray(trackFilesRes).length);
        for (int i = 0; i < count; i++) {
            if (AudioItem.TrackType.fromName(types[i]).isRemotePlaylist()) {
                return true;
            }
        }
        return false;
    }

    /** Builds a playlist from a screen's arrays, fetching the streams of its remote playlists. */
    public static class PlaylistBuilder {
        /**
         * PENDING until addTracks starts, RUNNING while it works, then DONE, or CANCELLED after
         * cancel; addTracks finishing never overwrites CANCELLED.
         */
        private enum BuildState { PENDING, RUNNING, DONE, CANCELLED }

        public String id;
        public String name;
        public String description;
        public String category;
        public String author;
        public String artwork;
        public String audioFolder;
        public String ownerClassName;
        public PlaylistExpandMode expandMode = PlaylistExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile so a cancel from another thread is seen by the loop in addTracks, which checks
         * it before each file.
         */
        private volatile BuildState state = BuildState.PENDING;

        public PlaylistBuilder(Context context) {
            // A list built this way has a null id, so isSameList never matches it with another
            // list.
            this(null, context.getString(R.string.app_name));
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        /**
         * Adds one track per file. A remote playlist whose fetch fails stays in the list as it
         * is, so the station is still shown.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = BuildState.RUNNING;
            // A cancel stops the loop before the next file; tracks already added stay in items and
            // can still be built.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                // Shorter titles, descriptions or types arrays give null text and an empty type
                // name at the missing positions.
                String title = i < titles.length ? titles[i] : null;
                String description = i < descriptions.length ? descriptions[i] : null;
                AudioItem.TrackType type = AudioItem.TrackType.fromName(i < types.length ? types[i] : "");
                List<String> streams = null;
                // Fetching blocks on the network, so addTracks must run off the main thread when
                // the arrays name remote playlists.
                if (type.isRemotePlaylist() && expandMode == PlaylistExpandMode.AUTOMATIC) {
                    try {
                        streams = fetchStreams(files[i], type);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // A failed fetch or a file naming no streams keeps the original entry; otherwise
                // each stream becomes its own STREAM item with the entry's title and description,
                // so a .pls with File1 and File2 yields two rows.
                if (streams == null || streams.isEmpty()) {
                    items.add(new AudioItem(files[i], title, description, type));
                } else {
                    for (String stream : streams) {
                        items.add(new AudioItem(stream, title, description, AudioItem.TrackType.STREAM));
                    }
                }
            }
            if (!isCancelled()) {
                state = BuildState.DONE;
            }
            return this;
        }

        public Playlist build() {
            // The new playlist gets its own list of the same AudioItem objects, no current track
            // and the Stopped state; the builder keeps its items and can build again.
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.description = description;
            playlist.category = category;
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.audioFolder = audioFolder;
            playlist.ownerClassName = ownerClassName;
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.items.addAll(items);
            return playlist;
        }

        public void cancel() {
            state = BuildState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == BuildState.CANCELLED;
        }

        public boolean isPending() {
            return state == BuildState.PENDING;
        }

        public boolean isRunning() {
            return state == BuildState.RUNNING;
        }

        /** The stream URLs a .pls (FileN=) or .m3u (every line that is not a comment) lists. */
        private static List<String> fetchStreams(String url, AudioItem.TrackType type) throws IOException {
            // Each connect and each read waits up to 15 seconds.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            List<String> streams = new ArrayList<String>();
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    line = line.trim();
                    if (type == AudioItem.TrackType.PLS) {
                        if (line.matches("(?i)file\\d+=.+")) {
                            streams.add(line.substring(line.indexOf('=') + 1).trim());
                        }
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        streams.add(line);
                    }
                }
            } finally {
                connection.disconnect();
            }
            return streams;
        }
    }

    /** Reads and writes a playlist as a JSON file in the app's files, with the time it was written. */
    public static class PlaylistLoader {
        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so other threads polling isRunning, hasFailed and the other checks see each
         * change.
         */
        public volatile LoadState state = LoadState.PENDING;
        /** When the file was written, in milliseconds. */
        public long timestamp;
        private final Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file and its timestamp; a file that is no playlist leaves the loader FAILED. */
        public void open(Context context, String fileName) throws IOException {
            // Leaves state RUNNING on success, and read then moves it to DONE or FAILED; an I/O
            // error such as a missing file goes to the caller. write stores the current time in
            // the file but does not update timestamp.
            state = LoadState.RUNNING;
            InputStream in = context.openFileInput(fileName);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    bytes.write(buffer, 0, n);
                }
                // Malformed JSON or a missing or non-numeric timestamp makes the loader FAILED;
                // the stream is closed in every case.
                json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                state = LoadState.FAILED;
            } finally {
                in.close();
            }
        }

        public Playlist read(Context context) {
            // Returns null until open has parsed a file, and after a cancel.
            if (json == null || isCancelled()) {
                return null;
            }
            try {
                Playlist result = new Playlist();
                // Missing keys come back as null, matching write, where putting a null value
                // leaves the key out of the object.
                result.id = json.optString("id", null);
                result.name = json.optString("name", null);
                result.description = json.optString("description", null);
                result.category = json.optString("category", null);
                result.author = json.optString("author", null);
                result.artwork = json.optString("artwork", null);
                result.audioFolder = json.optString("audioFolder", null);
                result.ownerClassName = json.optString("ownerClassName", null);
                // Mode and track type names must be the enum constant names that write stored;
                // anything else throws IllegalArgumentException, which sets FAILED and returns
                // null.
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", null),
                            track.optString("description", null), AudioItem.TrackType.valueOf(track.getString("type")));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    result.items.add(item);
                }
                // Goes through setCurrentIndex, so an index beyond the restored tracks becomes -1;
                // expandMode and playerState are not stored and keep their defaults.
                result.setCurrentIndex(json.optInt("currentIndex", -1));
                state = LoadState.DONE;
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoadState.FAILED;
                return null;
            }
        }

        public void write(Context context, String fileName) throws IOException {
            // Needs a loader made with a playlist.
            state = LoadState.RUNNING;
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                JSONObject out = new JSONObject().put("timestamp", System.currentTimeMillis())
                        .put("id", playlist.id).put("name", playlist.name).put("description", playlist.description)
                        .put("category", playlist.category).put("author", playlist.author).put("artwork", playlist.artwork)
                        .put("audioFolder", playlist.audioFolder).put("ownerClassName", playlist.ownerClassName)
                        .put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
                        .put("currentIndex", playlist.currentIndex).put("tracks", tracks);
                // MODE_PRIVATE replaces any earlier file of that name and keeps it readable by
                // this app only.
                OutputStream stream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    stream.write(out.toString().getBytes("UTF-8"));
                } finally {
                    stream.close();
                }
                state = LoadState.DONE;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                // A JSON error reaches the caller as an IOException, so callers of write handle
                // one exception type.
                throw new IOException(e);
            }
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }
    }
}
