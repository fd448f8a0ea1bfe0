/*
 * Builds on ServiceTest's service, controller, app, received and EXTRA. It checks that creating
 * the service makes the "audio_cache" channel and registers four local receivers, and that binding
 * returns the service itself. It also checks that item setters reach getItem and send
 * STATUS_CHANGE broadcasts, and that destroy unregisters the receivers and starts AudioCacheSaver
 * only after an edit.
 */
package com.garrenor.descendants3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.Map;

/** Start and bind, item queries and edits, and stop. */
public class AudioCacheServiceTest extends ServiceTest {
    /**
     * Reads LocalBroadcastManager's private mReceivers map by reflection and counts only the
     * receivers whose classes are nested in AudioCacheService, so receivers registered by the
     * tests are left out.
     */
    private int serviceReceivers() throws Exception {
        final Field field = LocalBroadcastManager.class.getDeclaredField("mReceivers");
        field.setAccessible(true);
        int count = 0;
        for (Object receiver : ((Map<?, ?>)field.get(LocalBroadcastManager.getInstance(app))).keySet()) {
            // getEnclosingClass matches inner and anonymous classes declared inside
            // AudioCacheService; a top-level receiver class gives null.
            if (receiver.getClass().getEnclosingClass() == AudioCacheService.class)
                count++;
        }
        return count;
    }

    @Test
    public void startAndBind() throws Exception {
        final NotificationManager notificationManager = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Audio downloads", notificationManager.getNotificationChannel("audio_cache").getName());
        // Four receivers right after create; stopSavesUnsavedChangesOnly checks they drop to zero
        // on destroy.
        assertEquals(4, serviceReceivers());
        final LocalBinder<?> binder = (LocalBinder<?>)service.onBind(new Intent(app, AudioCacheService.class));
        assertSame(service, binder.getService());
    }

    @Test
    public void itemQueriesAndEdits() throws Exception {
        // An empty intent is used, and the test expects the same LocalBinder for it.
        final AudioCacheApi api = (AudioCacheApi)((LocalBinder<?>)service.onBind(new Intent())).getService();
        api.setItemState("http://host/a.mp3", CacheItem.Status.QUEUED);
        api.setItemState("http://host/b.mp3", CacheItem.Status.ERROR);
        // Local broadcasts are delivered through the main looper, so it is idled before they are
        // counted.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(2, received("STATUS_CHANGE").size());
        // Broadcasts arrive in the order the states were set, with the uri in FILE and the status
        // name in STATUS.
        assertEquals("QUEUED", received("STATUS_CHANGE").get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("http://host/a.mp3", received("STATUS_CHANGE").get(0).getStringExtra(EXTRA + "FILE"));
        assertEquals("ERROR", received("STATUS_CHANGE").get(1).getStringExtra(EXTRA + "STATUS"));
        assertEquals("http://host/b.mp3", received("STATUS_CHANGE").get(1).getStringExtra(EXTRA + "FILE"));
        api.setItemPinned("http://host/a.mp3", true);
        api.setItemProgress("http://host/a.mp3", 40);
        // The pin and progress were set after the status, and all three edits land on the one
        // stored item.
        final CacheItem item = api.getItem("http://host/a.mp3");
        assertEquals(CacheItem.Status.QUEUED, item.status);
        assertTrue(item.pinned);
        assertEquals(40, item.progress);
        assertTrue(api.hasItem("http://host/b.mp3"));
        // hasItem is true only for uris that some setter touched; c.mp3 never was.
        assertFalse(api.hasItem("http://host/c.mp3"));
        assertFalse(api.isCached("http://host/a.mp3")); // pinned, but no file yet
        // An item created by setters keeps the empty default path.
        assertEquals("", api.getFilePath("http://host/a.mp3"));
    }

    @Test
    public void stopSavesUnsavedChangesOnly() throws Exception {
        // Switching files first starts an AudioCacheLoader, which is consumed here so that the
        // next started service is the saver.
        service.switchToFile("stop-changed", false);
        assertEquals(AudioCacheLoader.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        service.setItemState("http://host/a.mp3", CacheItem.Status.READY);
        // Destroy both drops the receivers and starts the saver for the current file.
        controller.destroy();
        assertEquals(0, serviceReceivers());
        final Intent saver = shadowOf(app).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), saver.getComponent().getClassName());
        assertEquals("stop-changed", saver.getStringExtra(EXTRA + "FILENAME"));

        // A second service with no edits after its switch; its loader start is cleared so that any
        // later start would show up.
        final AudioCacheService unchanged = org.robolectric.Robolectric.buildService(AudioCacheService.class).create().get();
        unchanged.switchToFile("stop-unchanged", false);
        shadowOf(app).clearStartedServices();
        // onDestroy is called directly, and with nothing changed no saver is started.
        unchanged.onDestroy();
        assertNull(shadowOf(app).getNextStartedService());
    }
}
