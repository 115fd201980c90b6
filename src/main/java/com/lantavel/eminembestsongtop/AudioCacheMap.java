package com.lantavel.eminembestsongtop;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries of one cache file, by URI. Past its capacity the least recently used entry is
 * dropped and its file deleted. The loader, saver and updater use a map from their own threads,
 * so every method holds the map's lock.
 */
public class AudioCacheMap {
    public interface OnFileDeletedListener {
        void onFileDeleted(String uri, String path, boolean success);
    }

    /**
     * With capacity 0 every entry is dropped as soon as it is put, so this shared map stays empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * The directory the downloads go in, set by AudioCacheService when it is created.
     */
    static String directory;

    public StatusListener statusListener;
    public OnFileDeletedListener deleteListener;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, OnFileDeletedListener deleteListener) {
        this.deleteListener = deleteListener;
        // Access order is on, so get() also counts as use; reads through getItem, hasFile and
        // getFilePath keep an entry from being evicted.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // This runs after each put. The map is then at most one entry over capacity, so
                // dropping one entry restores the limit.
                if (size() <= capacity) {
                    return false;
                }
                String fileName = eldest.getValue().fileName;
                // An empty file name means nothing was downloaded, so there is no file to delete.
                if (fileName.length() > 0) {
                    File file = new File(getDirectory(), fileName);
                    // A file that is already gone counts as deleted.
                    boolean success = file.delete() || !file.exists();
                    if (AudioCacheMap.this.deleteListener != null) {
                        AudioCacheMap.this.deleteListener.onFileDeleted(eldest.getKey(), file.getPath(), success);
                    }
                }
                return true;
            }
        };
    }

    /**
     * Only called with the lock held. Adding an entry here can evict the least recently used one
     * and delete its file.
     */
    private CacheItem itemFor(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    public synchronized void setAvailable(String uri, boolean available) {
        itemFor(uri).available = available;
    }

    /**
     * Tells the status listener of each change of state.
     */
    public synchronized void setStatus(String uri, CacheItem.CacheState status) {
        CacheItem item = itemFor(uri);
        // Only real changes are reported. The listener runs on the caller's thread while the map's
        // lock is held.
        if (item.state != status) {
            item.state = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(uri, status);
            }
        }
    }

    public synchronized void setProgressAndStatus(String uri, int progress, CacheItem.CacheState status) {
        itemFor(uri).progress = progress;
        setStatus(uri, status);
    }

    public synchronized void setProgress(String uri, int progress) {
        itemFor(uri).progress = progress;
    }

    public synchronized void setFileName(String uri, String fileName) {
        itemFor(uri).fileName = fileName;
    }

    public synchronized boolean hasFile(String uri) {
        CacheItem item = items.get(uri);
        // A file counts only when it is marked available and has a name.
        return item != null && item.available && item.fileName.length() > 0;
    }

    /**
     * The path of a URI's file in the cache directory. The screens pass an item's file name
     * instead, which is no key and names the file itself.
     */
    public synchronized String getFilePath(String uri) {
        CacheItem item = items.get(uri);
        // With no entry for it, the argument itself is taken as the file name.
        String fileName = item != null ? item.fileName : uri;
        return fileName.length() > 0 ? new File(getDirectory(), fileName).getPath() : "";
    }

    public synchronized String getFileName(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.fileName : "";
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * The URI's own file name after a hash of the whole URI, so that tracks of the same name from
     * other places keep apart: "http://host/a/song.mp3" gives for example "5d1f3a2b_song.mp3".
     */
    public String createFileName(String uri) {
        // A negative hash gives eight hex digits, e.g. -1 gives "ffffffff".
        return Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null);
    }

    public synchronized CacheItem.CacheState getStatus(String uri) {
        return getItem(uri).state;
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // The fallback is a fresh item that is not in the map, so writes to it are lost.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean containsItem(String uri) {
        return items.containsKey(uri);
    }

    /**
     * Takes in the other map's entries, which replace this map's entries for the same URIs.
     */
    public void mergeFrom(AudioCacheMap other) {
        // The copy is taken under the other map's lock, which is released before this map's lock
        // is taken. The two locks are never held together, so two maps merging into each other
        // cannot deadlock.
        Map<String, CacheItem> entries;
        synchronized (other) {
            entries = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            // Each put goes through eviction, so merging past capacity drops this map's least
            // recently used entries and deletes their files.
            items.putAll(entries);
        }
    }

    /**
     * Reads a map that save wrote to internal storage; throws FileNotFoundException when there is
     * none.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        // Entries read back go through the same eviction. A file with more entries than the
        // default size loses its first ones, and their files are deleted.
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        DataInputStream in = new DataInputStream(context.openFileInput(filename));
        try {
            // The record layout must match save: the count, then per entry the URI, file name,
            // available flag, state name and progress. A count of zero or less reads no entries.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = new CacheItem();
                String uri = in.readUTF();
                item.fileName = in.readUTF();
                item.available = in.readBoolean();
                // States are stored by name, so renaming a CacheState constant makes older files
                // throw IllegalArgumentException here.
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.progress = in.readInt();
                cache.items.put(uri, item);
            }
        } finally {
            in.close();
        }
        return cache;
    }

    /**
     * Entries are written in access order, least recently used first, so load rebuilds the same
     * recency order.
     */
    synchronized void save(Context context, String filename) throws IOException {
        DataOutputStream out = new DataOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE));
        try {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.fileName);
                out.writeBoolean(item.available);
                out.writeUTF(item.state.name());
                out.writeInt(item.progress);
            }
        } finally {
            out.close();
        }
    }
}
