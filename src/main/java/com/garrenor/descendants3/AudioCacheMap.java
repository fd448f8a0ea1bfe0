/*
 * Holds the CacheItem records of one cache file and turns them to and from JSON. Every setter
 * creates a missing item through item(), while the getters never create one and hand back a fresh
 * empty item instead. setStatus notifies statusListener. setFilePath passes a replaced file to
 * FileDeleteTask, whose result reaches deleteListener on the main thread. Workers call read to
 * build a map from a file and write to store one.
 */
package com.garrenor.descendants3;

import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache items of one cache file, keyed by uri. Savers write it from their own thread, so the
 * items live in a ConcurrentHashMap. Its file form is a JSON object of uri to item.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String filename, String filePath, boolean deleted);
    }
    /**
     * A single shared instance with no delete listener, so any edit made through it is seen by
     * every holder of EMPTY.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();
    DeleteListener deleteListener;
    /**
     * When null, setStatus sends no notice.
     */
    AudioCacheApi.StatusListener statusListener;
    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }
    /**
     * Get-or-create, used by every setter and by read: setting any field of an unknown uri adds it
     * with the CacheItem defaults of READY, progress 0, unpinned and an empty path.
     */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }
    final CacheItem getItem(String uri) {
        final CacheItem item = items.get(uri);
        // A new empty item on every miss, so edits to the object returned for an unknown uri are
        // not stored.
        return item != null ? item : CacheItem.empty();
    }
    final boolean hasItem(String uri) {
        return items.containsKey(uri);
    }
    final boolean isCached(String uri) {
        final CacheItem item = items.get(uri);
        // Cached needs both the pin and a non-empty path, and the file on disk is not checked; for
        // example, pinned with path "" gives false, as the service test asserts.
        return item != null && item.pinned && item.filePath.length() > 0;
    }
    final String getFilePath(String uri) {
        // An empty string for an unknown uri, because getItem falls back to an empty item.
        return getItem(uri).filePath;
    }
    final void setStatus(String uri, CacheItem.Status status) {
        // The status is stored before the listener runs, so a listener that reads the item sees
        // the new value.
        item(uri).status = status;
        if (statusListener != null)
            statusListener.onStatusChanged(uri, status);
    }
    final void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }
    final void setPinned(String uri, boolean pinned) {
        item(uri).pinned = pinned;
    }
    /**
     * An old file on disk that the new path replaces is deleted in the background, and the result
     * goes to deleteListener.
     */
    final void setFilePath(final String uri, String filePath) {
        final CacheItem item = item(uri);
        final String oldPath = item.filePath;
        item.filePath = filePath;
        // The old file is deleted only when there was an old path, it differs from the new one and
        // it still exists; a first path, or setting the same path again, deletes nothing.
        if (oldPath.length() > 0 && !oldPath.equals(filePath) && new File(oldPath).exists()) {
            new FileDeleteTask(new FileDeleteTask.Callback() {
                @Override
                public final void onComplete(boolean success) {
                    // deleteListener is read when the delete finishes rather than when it starts,
                    // and it receives the uri as its filename.
                    if (deleteListener != null)
                        deleteListener.onDeleted(uri, oldPath, success);
                }
            }).execute(oldPath);
        }
    }
    /**
     * The other map's items replace those of the same uri here.
     */
    final void merge(AudioCacheMap other) {
        // Item objects are shared, not copied, so later edits through either map show in both.
        items.putAll(other.items);
    }
    final String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.garrenor.descendants3/cache").getPath();
    }
    /**
     * A path in getDirectory() that no file has yet.
     */
    final String generateFilePath(String uri) {
        // The name is a random UUID, so two calls for the same uri give different paths.
        return new File(getDirectory(), UUID.randomUUID().toString()).getPath();
    }
    final void write(File file) throws IOException, JSONException {
        final JSONObject json = new JSONObject();
        // The ConcurrentHashMap iterator is weakly consistent, so items changed during the write
        // may or may not appear in it.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            // Each item becomes an object of status, progress, pinned and filePath, with the
            // status stored as its enum name so read can map it back with valueOf.
            json.put(entry.getKey(), new JSONObject().put("status", item.status.name())
                .put("progress", item.progress).put("pinned", item.pinned).put("filePath", item.filePath));
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
    }
    static AudioCacheMap read(File file) throws IOException, JSONException {
        // The buffer is sized from the file length; readFully throws EOFException if the file
        // turns out shorter than that.
        final byte[] bytes = new byte[(int)file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(bytes);
        }
        final JSONObject json = new JSONObject(new String(bytes, "UTF-8"));
        // The new map has no listeners.
        final AudioCacheMap map = new AudioCacheMap(null);
        for (Iterator<String> uris = json.keys(); uris.hasNext(); ) {
            final String uri = uris.next();
            final JSONObject entry = json.getJSONObject(uri);
            final CacheItem item = map.item(uri);
            // An unknown status name throws IllegalArgumentException, which the loader and updater
            // report as ERROR; a missing key or wrong type throws JSONException.
            item.status = CacheItem.Status.valueOf(entry.getString("status"));
            item.progress = entry.getInt("progress");
            item.pinned = entry.getBoolean("pinned");
            item.filePath = entry.getString("filePath");
        }
        return map;
    }
}
