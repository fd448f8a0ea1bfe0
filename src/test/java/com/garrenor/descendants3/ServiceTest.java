/*
 * Base for the service tests. Before each test it starts AudioCacheService with a START intent
 * while storage is reported as mounted, and it registers a local receiver that appends every
 * AudioCache result broadcast to one list. Tests drive the service through command, which sends
 * start intents to the same controller. They also use runStartedServices, which runs the services
 * the app has started, because Robolectric records such starts without running them. Results are
 * read back from the list through received and await, and await idles the main looper through
 * waitFor until enough have arrived.
 */
package com.garrenor.descendants3;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Starts AudioCacheService as Android would, records its AudioCache broadcasts, and runs the
 * services it starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServiceTest {
    /**
     * Prefix of every extra name; callers append the bare name, as in EXTRA + "FILENAME".
     */
    static final String EXTRA = "com.garrenor.descendants3.extra.";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The recorder fills this list in order of receipt, and nothing clears it during a test, so
     * counts include earlier broadcasts with the same result.
     */
    final List<Intent> broadcasts = new ArrayList<>();
    final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    ServiceController<AudioCacheService> controller;
    AudioCacheService service;

    @Before
    public void startService() {
        // Set before the service is created, so the service sees external storage as mounted from
        // the start.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final IntentFilter filter = new IntentFilter();
        for (String result : new String[] {"STATUS_CHANGE", "ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "DELETED", "SAVED", "LOADED", "CANCELLED", "ERROR"})
            filter.addAction("com.garrenor.descendants3.AudioCache.broadcast." + result);
        // Filter categories only widen what matches, so broadcasts carrying the default category
        // are accepted as well as those with no category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        // Created and started with start id 1; command later sends its intents with id 2.
        controller = Robolectric.buildService(AudioCacheService.class, new Intent("com.garrenor.descendants3.AudioCache.action.START")).create().startCommand(0, 1);
        service = controller.get();
    }

    @After
    public void stopService() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        if (service.cacheMap != null)
            controller.destroy();
    }

    /** Sends the service a start command, as startService would. */
    void command(String action, Object... extras) {
        final Intent intent = new Intent("com.garrenor.descendants3.AudioCache.action." + action);
        // Extras come in name and value pairs, such as "FILENAME", "nowhere". A value that is
        // neither Boolean nor String fails the cast, and an odd count of extras throws on the
        // missing value.
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] instanceof Boolean)
                intent.putExtra(EXTRA + extras[i], (Boolean)extras[i + 1]);
            else intent.putExtra(EXTRA + extras[i], (String)extras[i + 1]);
        }
        // Every command uses start id 2, so start ids do not tell commands apart.
        controller.withIntent(intent).startCommand(0, 2);
    }

    /**
     * Starts the services that were started since the last call, as Android would: one instance a
     * class, which gets each of its intents. Returns them by class name.
     */
    Map<String, ServiceController<? extends Service>> runStartedServices() throws Exception {
        final Map<String, ServiceController<? extends Service>> started = new HashMap<>();
        // Start ids count from 1 across all classes. For example, a saver intent and then a loader
        // intent get ids 1 and 2, and a second saver intent would reuse the saver instance with id
        // 3.
        int startId = 0;
        // Each getNextStartedService call removes the intent it returns, so the loop drains the
        // queue, including services started by the commands run here.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            final String name = next.getComponent().getClassName();
            if (!started.containsKey(name))
                started.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), next).create());
            started.get(name).withIntent(next).startCommand(0, ++startId);
        }
        return started;
    }

    /** Idles the main looper until the condition holds, for ten seconds at most. */
    void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The condition is tested before each idle, so a condition that already holds returns
        // without running the looper; otherwise each pass idles the looper and then sleeps 10 ms.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end)
                fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The recorded AudioCache broadcasts with this result, such as DOWNLOADED. */
    List<Intent> received(String result) {
        final List<Intent> found = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Matches the action exactly and keeps the order in which the broadcasts were
            // received.
            if (intent.getAction().equals("com.garrenor.descendants3.AudioCache.broadcast." + result))
                found.add(intent);
        }
        return found;
    }

    /** Waits for the given count of AudioCache broadcasts with this result. */
    List<Intent> await(String result, int count) throws InterruptedException {
        // Returns every match, which may be more than count, so get(0) is the earliest one.
        waitFor(() -> received(result).size() >= count);
        return received(result);
    }
}
