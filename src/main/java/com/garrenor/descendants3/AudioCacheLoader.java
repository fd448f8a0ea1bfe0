/*
 * Each request runs on the WorkerService thread: it reads the named private file, registers the
 * parsed map, and broadcasts LOADED, FILE_NOT_FOUND or ERROR under its prefix with the request's
 * extras.
 */
package com.garrenor.descendants3;

import android.content.Intent;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a new map and registers it under that name with
 * AudioCacheService.registerMap.
 */
public class AudioCacheLoader extends WorkerService {
    public AudioCacheLoader() {
        // Foreground id 0, so onStartCommand never calls startForeground for this service.
        super("com.garrenor.descendants3.AudioCacheLoader.broadcast.", 0);
    }
    @Override
    void handle(Intent request) {
        final String filename = request.getStringExtra("com.garrenor.descendants3.extra.FILENAME");
        final File file = getFileStreamPath(filename);
        String result = "LOADED";
        if (!file.exists())
            result = "FILE_NOT_FOUND";
        else {
            try {
                AudioCacheService.registerMap(filename, AudioCacheMap.read(file));
            }
            catch (IOException | JSONException | IllegalArgumentException e) {
                result = "ERROR";
            }
        }
        broadcast(result, request);
    }
}
