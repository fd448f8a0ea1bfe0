/*
 * Handles one request on the worker thread: it finds the map for the named file, sets the key's
 * path, pinned flag and DOWNLOADED status, writes the whole map to that file and broadcasts SAVED
 * or ERROR.
 */
package com.garrenor.descendants3;

import android.content.Intent;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Records KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME, which is not the
 * current file, and saves that file: in the map registered under its name, else in the map read
 * from it, else in a new map. It is started with startForegroundService, so it enters the
 * foreground at once.
 */
public class AudioCacheUpdater extends WorkerService {
    public AudioCacheUpdater() {
        super("com.garrenor.descendants3.AudioCacheUpdater.broadcast.", 3);
    }
    @Override
    void handle(Intent request) {
        final String filename = request.getStringExtra("com.garrenor.descendants3.extra.AUDIO_CACHE_FILENAME");
        final String key = request.getStringExtra("com.garrenor.descendants3.extra.KEY");
        final File file = getFileStreamPath(filename);
        String result = "SAVED";
        try {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            // A registered map is edited in place, so whoever holds it sees the change too;
            // otherwise the file is read, or a new empty map is used when no file exists yet.
            if (cacheMap == null)
                cacheMap = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(null);
            // The path is set first, so if the key already had a different existing file,
            // setFilePath deletes that file in the background.
            cacheMap.setFilePath(key, request.getStringExtra("com.garrenor.descendants3.extra.PATH"));
            cacheMap.setPinned(key, true);
            cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
            cacheMap.write(file);
        }
        catch (IOException | JSONException | IllegalArgumentException e) {
            result = "ERROR";
        }
        broadcast(result, request);
    }
}
