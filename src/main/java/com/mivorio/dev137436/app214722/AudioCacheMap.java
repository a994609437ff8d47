/*
 * Keeps per-track cache items in an access-ordered LinkedHashMap, so every get or put moves an
 * entry to the recent end and eviction removes the least recently touched one. Setters create
 * items on demand through obtain, which can itself evict. Most methods lock the map, and
 * setItemStatus calls statusCallback while holding that lock. writeTo and readFrom store and
 * reload the items in recency order, so a reload keeps that order.
 */
package com.mivorio.dev137436.app214722;

import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache items of one cache file, by track URI. It keeps at most maxSize items: past that the
 * least recently used one is dropped, and its downloaded file deleted and reported to deleteListener.
 */
public class AudioCacheMap {
    public interface FileDeleteListener {
        void onFileDeleted(String key, String path, boolean isDeleted);
    }

    /**
     * With maxSize 0 every put is evicted at once, so EMPTY stays empty and its setters have no
     * lasting effect.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public StatusListener statusCallback;
    public FileDeleteListener deleteListener;
    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int maxSize, FileDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Example with maxSize 2: put a, put b, read a, put c; the size is now 3, which
                // exceeds 2, so b, the least recently touched entry, is dropped.
                if (size() <= maxSize)
                    return false;
                CacheItem item = eldest.getValue();
                if (item.downloaded && item.filePath.length() > 0) {
                    boolean deleted = new File(item.filePath).delete();
                    // The field is read at eviction time, so a listener assigned after
                    // construction is used; without a listener the file is still deleted.
                    if (AudioCacheMap.this.deleteListener != null)
                        AudioCacheMap.this.deleteListener.onFileDeleted(eldest.getKey(), item.filePath, deleted);
                }
                return true;
            }
        };
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        // Putting a new item into a full map evicts the least recent other entry.
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized void mergeFrom(AudioCacheMap other) {
        synchronized (other) {
            // Entries from other replace entries with the same key here and share their CacheItem
            // objects. Items past maxSize are evicted and their files deleted. This map's lock is
            // taken before other's.
            items.putAll(other.items);
        }
    }

    public synchronized boolean isAvailable(String key) {
        // containsKey does not count as an access, so this check leaves the recency order
        // unchanged.
        return items.containsKey(key);
    }

    public synchronized boolean isInCache(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded && item.filePath.length() > 0;
    }

    public synchronized void setItemStatus(String key, CacheItem.CacheState status) {
        obtain(key).state = status;
        if (statusCallback != null)
            statusCallback.onStatusChanged(key, status);
    }

    public synchronized void setItemFlag(String key, boolean downloaded) {
        obtain(key).downloaded = downloaded;
    }

    public synchronized void setProgress(String key, int percent) {
        obtain(key).progress = percent;
    }

    public synchronized void updateItem(String key, int percent, CacheItem.CacheState status) {
        setProgress(key, percent);
        // Progress is set first, so the status callback already sees the new percent.
        setItemStatus(key, status);
    }

    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.filePath : "";
    }

    public synchronized void setPath(String key, String path) {
        obtain(key).filePath = path;
    }

    /** A new file name in the cache folder for a download of key, keeping its extension. */
    public String createTempPath(String key) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(key);
        // Example: a key ending in song.mp3 gives a random UUID name plus .mp3, and a key without
        // an extension gives the bare UUID. No file is created.
        String name = UUID.randomUUID().toString() + (extension.length() > 0 ? "." + extension : "");
        return new File(getCacheDir(), name).getAbsolutePath();
    }

    public String getCacheDir() {
        return CachePrefs.getCacheDir();
    }

    public synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A present item is the map's own object, so changes to it change the map.
        return item != null ? item : CacheItem.empty();
    }

    public String getFileName(String key) {
        String path = getPath(key);
        return path.length() > 0 ? new File(path).getName() : "";
    }

    /** Writes the items to a cache file, least recently used first. */
    synchronized void writeTo(File file) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
        try {
            // Layout: an int count, then for each item its key, state name, downloaded flag, file
            // path and progress. Iterating entrySet does not reorder an access-ordered map.
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.state.name());
                out.writeBoolean(item.downloaded);
                out.writeUTF(item.filePath);
                out.writeInt(item.progress);
            }
        } finally {
            out.close();
        }
    }

    /** Reads a cache file written by writeTo into a new map of the default size. */
    static AudioCacheMap readFrom(File file) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            // Items are re-inserted least recent first, which restores the saved order. If the
            // file holds more items than the default size, the earliest ones read are evicted and
            // their downloaded files deleted.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = map.obtain(in.readUTF());
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.downloaded = in.readBoolean();
                item.filePath = in.readUTF();
                item.progress = in.readInt();
            }
        } catch (IllegalArgumentException e) {
            // valueOf rejects an unknown state name with IllegalArgumentException; it is rethrown
            // as IOException, so callers handle a single kind of failure.
            throw new IOException("Bad cache file " + file.getName(), e);
        } finally {
            in.close();
        }
        return map;
    }
}
