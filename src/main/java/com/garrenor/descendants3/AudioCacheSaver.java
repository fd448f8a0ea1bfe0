package com.garrenor.descendants3;

import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCacheMap) to the app's private
 * file of that name. It is started with startForegroundService, so it enters the foreground at once.
 */
public class AudioCacheSaver extends WorkerService {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(2, new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.stat_sys_download).build());
        return super.onStartCommand(intent, flags, startId);
    }
    @Override
    void handle(Intent request) {
        final String filename = request.getStringExtra("com.garrenor.descendants3.extra.FILENAME");
        final AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        if (stopped)
            result = "CANCELLED";
        else if (cacheMap != null) {
            try {
                cacheMap.write(getFileStreamPath(filename));
                result = "SAVED";
            }
            catch (IOException | JSONException e) {
                // reported as ERROR
            }
        }
        broadcast("com.garrenor.descendants3.AudioCacheSaver.broadcast." + result, request);
    }
}
