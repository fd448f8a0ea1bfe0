/*
 * On its worker thread it looks up the registered map by name, writes it to the private file, then
 * broadcasts SAVED or ERROR with the request's extras. ERROR also covers the case where no map is
 * registered, and nothing is written then.
 */
package com.garrenor.descendants3;

import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCacheMap) to the app's private
 * file of that name. It is started with startForegroundService, so it enters the foreground at once.
 */
public class AudioCacheSaver extends WorkerService {
    public AudioCacheSaver() {
        // A non-zero foreground id, so onStartCommand puts the service in the foreground before it
        // queues the work.
        super("com.garrenor.descendants3.AudioCacheSaver.broadcast.", 2);
    }
    @Override
    void handle(Intent request) {
        final String filename = request.getStringExtra("com.garrenor.descendants3.extra.FILENAME");
        final AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        if (cacheMap != null) {
            try {
                cacheMap.write(getFileStreamPath(filename));
                result = "SAVED";
            }
            catch (IOException | JSONException e) {
                // reported as ERROR
            }
        }
        broadcast(result, request);
    }
}
