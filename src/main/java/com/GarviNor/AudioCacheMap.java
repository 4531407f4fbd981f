package com.GarviNor;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

/**
 * The audio cache of one cache file: for each URI, the file it is cached in (a folder under
 * java.io.tmpdir, which Android points at the app's cache folder), whether that file is cached,
 * and the download status and progress. It keeps at most its capacity of cached files: past it,
 * the least recently used file is deleted and reported to the deleteListener. Setting a status
 * tells the statusListener. Safe to use from several threads.
 */
public class AudioCacheMap {
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface OnDeleteListener {
        void onDeleted(String key, String fullPath, boolean deleted);
    }

    volatile CacheManager.StatusCallback statusListener;
    volatile OnDeleteListener deleteListener;
    private final int capacity;
    private final String directory = new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    /** In access order: the least recently used entry first. */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    AudioCacheMap(int capacity, OnDeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    String getDirectory() {
        return directory;
    }

    synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    /** Null for a URI with no entry. */
    synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : null;
    }

    /** The full path of the URI's file, or "" when it has none. */
    synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return item == null || item.fileName.isEmpty() ? "" : new File(directory, item.fileName).getPath();
    }

    /** Where FileDownloader writes the URI's file until it is whole. */
    String getTempPath(String key) {
        String path = getPath(key);
        return path.isEmpty() ? "" : path + FileDownloader.TEMP_SUFFIX;
    }

    /** A new unique file name, keeping the extension of the URI's last segment. */
    String generateFileName(String key) {
        String segment = Uri.parse(key).getLastPathSegment();
        int dot = segment == null ? -1 : segment.lastIndexOf('.');
        return UUID.randomUUID() + (dot < 0 ? "" : segment.substring(dot));
    }

    synchronized void setFileName(String key, String fileName) {
        item(key).fileName = fileName;
    }

    void setCached(String key, boolean cached) {
        List<CacheItem> evicted;
        synchronized (this) {
            item(key).cached = cached;
            evicted = evictPastCapacity(key);
        }
        delete(evicted);
    }

    synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            item(key).status = status;
        }
        statusChanged(key, status);
    }

    void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        synchronized (this) {
            CacheItem item = item(key);
            item.progress = progress;
            item.status = status;
        }
        statusChanged(key, status);
    }

    /** Takes a copy of the other map's entries for the URIs that have no cached file here. */
    void mergeFrom(AudioCacheMap other) {
        List<CacheItem> copies = other.copyItems();
        List<CacheItem> evicted;
        synchronized (this) {
            for (CacheItem copy : copies) {
                CacheItem mine = items.get(copy.key);
                if (mine == null || !mine.cached) {
                    items.put(copy.key, copy);
                }
            }
            evicted = evictPastCapacity(null);
        }
        delete(evicted);
    }

    /**
     * Writes every entry to the named file in the app's private files, least recently used first,
     * a line each: URI, file name, cached, status and progress, separated by tabs.
     */
    void save(Context context, String fileName) throws IOException {
        StringBuilder text = new StringBuilder();
        for (CacheItem item : copyItems()) {
            text.append(item.key).append('\t').append(item.fileName).append('\t').append(item.cached)
                    .append('\t').append(item.status.name()).append('\t').append(item.progress).append('\n');
        }
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(text.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Adds the entries that save wrote; a missing file throws FileNotFoundException. */
    void load(Context context, String fileName) throws IOException {
        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(context.openFileInput(fileName), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                String[] fields = line.split("\t", -1);
                if (fields.length != 5) {
                    throw new IOException("malformed cache file line: " + line);
                }
                CacheItem item = new CacheItem(fields[0]);
                item.fileName = fields[1];
                item.cached = Boolean.parseBoolean(fields[2]);
                item.status = CacheItem.Status.valueOf(fields[3]);
                item.progress = Integer.parseInt(fields[4]);
                synchronized (this) {
                    items.put(item.key, item);
                }
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("malformed cache file", e);
        }
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    private synchronized List<CacheItem> copyItems() {
        List<CacheItem> copies = new ArrayList<>();
        for (CacheItem item : items.values()) {
            CacheItem copy = new CacheItem(item.key);
            copy.fileName = item.fileName;
            copy.cached = item.cached;
            copy.status = item.status;
            copy.progress = item.progress;
            copies.add(copy);
        }
        return copies;
    }

    /** Removes the least recently used cached entries, other than keep, past the capacity. */
    private List<CacheItem> evictPastCapacity(String keep) {
        int cachedCount = 0;
        for (CacheItem item : items.values()) {
            if (item.cached) {
                cachedCount++;
            }
        }
        List<CacheItem> evicted = new ArrayList<>();
        for (Iterator<CacheItem> it = items.values().iterator(); cachedCount > capacity && it.hasNext(); ) {
            CacheItem item = it.next();
            if (item.cached && !item.key.equals(keep)) {
                it.remove();
                evicted.add(item);
                cachedCount--;
            }
        }
        return evicted;
    }

    private void delete(List<CacheItem> evicted) {
        for (CacheItem item : evicted) {
            // an entry pinned without a file has nothing to delete
            File file = new File(directory, item.fileName);
            boolean deleted = item.fileName.isEmpty() || file.delete() || !file.exists();
            OnDeleteListener listener = deleteListener;
            if (listener != null) {
                listener.onDeleted(item.key, file.getPath(), deleted);
            }
        }
    }

    private void statusChanged(String key, CacheItem.Status status) {
        CacheManager.StatusCallback listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }
}
