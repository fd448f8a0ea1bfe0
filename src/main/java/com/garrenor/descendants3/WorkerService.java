package com.garrenor.descendants3;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Started service that handles its intents one at a time off the main thread and stops when the
 * last one is done. Once it is stopped, stopped is true: the request running then and those still
 * queued see it and end as cancelled.
 */
abstract class WorkerService extends Service {
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    volatile boolean stopped;
    abstract void handle(Intent request);
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                handle(intent);
                stopSelf(startId);
            }
        });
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
    final void broadcast(String action, Intent request) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action).putExtras(request));
    }
}
