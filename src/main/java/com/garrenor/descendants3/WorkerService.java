/*
 * Subclasses implement handle, which runs on one background thread per service instance, in start
 * order. onStartCommand queues each intent with its startId, and calling stopSelf(startId) after
 * each one lets the service stop only once the newest start is handled. onDestroy sets stopped and
 * shuts the executor down, but tasks already queued still run, see stopped, and broadcast
 * CANCELLED.
 */
package com.garrenor.descendants3;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Started service that handles its intents one at a time off the main thread and stops when the
 * last one is done. Once it is stopped, stopped is true: the requests still queued then end as
 * CANCELLED, and a running one may check it.
 */
abstract class WorkerService extends Service {
    /**
     * A single thread, so handle calls never overlap within one instance.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final String broadcastPrefix;
    private final int foregroundId;
    volatile boolean stopped;
    /**
     * Each result's action is broadcastPrefix and the result. A non-zero foregroundId is for a
     * service started with startForegroundService: it enters the foreground at once under that id.
     */
    WorkerService(String broadcastPrefix, int foregroundId) {
        this.broadcastPrefix = broadcastPrefix;
        this.foregroundId = foregroundId;
    }
    abstract void handle(Intent request);
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        // Called on every start before the work is queued, using the "audio_cache" notification
        // channel.
        if (foregroundId != 0)
            startForeground(foregroundId, new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.stat_sys_download).build());
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (stopped)
                    broadcast("CANCELLED", intent);
                else handle(intent);
                // Runs on the worker thread after each request; stopSelf(startId) stops the
                // service only if startId is the latest start, so starts still queued keep it
                // alive.
                stopSelf(startId);
            }
        });
        // The service is not restarted after its process is killed.
        return START_NOT_STICKY;
    }
    @Override
    public void onDestroy() {
        stopped = true;
        executor.shutdown();
        super.onDestroy();
    }
    /**
     * Sends the result with every extra of the request.
     */
    final void broadcast(String result, Intent request) {
        // putExtras copies every request extra, such as FROM_URI or TO_PATH, into the result
        // intent.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(broadcastPrefix + result).putExtras(request));
    }
}
