/*
 * Checks that a save writes the current cache map to a file, that a load restores it, and that a
 * merge folds another file into the current map and then deletes that file. Most tests first fill
 * a file with saveTwoItems, which leaves a downloaded, pinned item a and a queued item b.
 * assertSavedItems then checks that a came back from that file. Started services are either run
 * through runStartedServices or cleared, so that only the intents under test remain, and the
 * results are read from the recorded broadcasts.
 */
package com.garrenor.descendants3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Saving the cache map, loading a cache file and merging another cache file into it. */
public class SaveLoadTest extends ServiceTest {
    /** Makes name the current file, through the binder, with two items, and saves it. */
    void saveTwoItems(String name) throws Exception {
        ((AudioCacheService)((LocalBinder<?>)service.onBind(new Intent())).getService()).switchToFile(name, false);
        shadowOf(app).clearStartedServices(); // the load of that new file plays no part here
        service.cacheMap.setFilePath("http://host/a.mp3", "/cache/a.mp3");
        service.setItemPinned("http://host/a.mp3", true);
        service.setItemState("http://host/a.mp3", CacheItem.Status.DOWNLOADED);
        service.setItemState("http://host/b.mp3", CacheItem.Status.QUEUED);
        command("SAVE_CACHE");
        // Runs the AudioCacheSaver that SAVE_CACHE started, so the SAVED broadcast carries the
        // name of the file that was written.
        runStartedServices();
        assertEquals(name, await("SAVED", 1).get(0).getStringExtra(EXTRA + "FILENAME"));
    }

    void startMerge(String filename) {
        // Builds AudioCacheLoader directly, with no LOAD_CACHE command, and MERGE_AND_DELETE set
        // so the file is merged into the current map rather than loaded in its place.
        Robolectric.buildService(AudioCacheLoader.class, new Intent().putExtra(EXTRA + "FILENAME", filename)
            .putExtra(EXTRA + "MERGE_AND_DELETE", true)).create().startCommand(0, 1);
    }

    void assertSavedItems() {
        final CacheItem a = service.getItem("http://host/a.mp3");
        assertEquals(CacheItem.Status.DOWNLOADED, a.status);
        assertTrue(a.pinned);
        assertEquals("/cache/a.mp3", a.filePath);
    }

    @Test
    public void savesTheCurrentFile() throws Exception {
        saveTwoItems("save");
        assertTrue(app.getFileStreamPath("save").length() > 0);
    }

    @Test
    public void loadsASavedFile() throws Exception {
        saveTwoItems("load");
        controller.destroy();
        // Registers null under "load" before the rebuilt service switches to that name; the LOADED
        // broadcast awaited below shows that the items then come from the saved file.
        AudioCacheService.registerMap("load", null);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        service.switchToFile("load", false);
        service.setItemState("http://host/b.mp3", CacheItem.Status.ERROR); // edited during the load
        runStartedServices();
        assertEquals("load", await("LOADED", 1).get(0).getStringExtra(EXTRA + "FILENAME"));
        assertSavedItems();
        // The edit made before the loader ran wins: b was saved as QUEUED but stays ERROR, while
        // a, which was not edited, takes its saved values.
        assertEquals(CacheItem.Status.ERROR, service.getItem("http://host/b.mp3").status);
    }

    @Test
    public void mergesAnotherFile() throws Exception {
        saveTwoItems("merged");
        // Registers null under "merged", as loadsASavedFile does for its file, before the service
        // switches its current map to "merge-into".
        AudioCacheService.registerMap("merged", null);
        service.switchToFile("merge-into", false);
        shadowOf(app).clearStartedServices();
        service.setItemState("http://host/b.mp3", CacheItem.Status.CANCELLED);
        service.setItemState("http://host/c.mp3", CacheItem.Status.QUEUED);
        startMerge("merged");
        assertEquals("merged", await("LOADED", 1).get(0).getStringExtra(EXTRA + "FILENAME"));
        assertSavedItems();
        // Merging keeps the items already in the current map: b stays CANCELLED although the file
        // has it QUEUED, and c, which is not in the file, is kept.
        assertEquals(CacheItem.Status.CANCELLED, service.getItem("http://host/b.mp3").status);
        assertEquals(CacheItem.Status.QUEUED, service.getItem("http://host/c.mp3").status);
        // The merge fills the map already registered for "merge-into" and does not replace it.
        assertSame(service.cacheMap, AudioCacheService.getCacheMap("merge-into"));
        assertTrue(AudioCacheService.isMarkedNotFound(app, "merged"));
        // Polls, because the file need not be gone yet when LOADED is received.
        waitFor(() -> !app.getFileStreamPath("merged").exists());
    }

    @Test
    public void missingFilesUnchangedSavesAndLoadsDuringASave() throws Exception {
        command("LOAD_CACHE", "FILENAME", "nowhere");
        runStartedServices();
        await("ERROR", 1);
        // A missing file named in LOAD_CACHE sends ERROR, but a merge of a missing file only marks
        // it as not found: the ERROR count stays at 1 and no LOADED arrives.
        startMerge("gone");
        waitFor(() -> AudioCacheService.isMarkedNotFound(app, "gone"));
        assertEquals(1, received("ERROR").size());
        assertTrue(received("LOADED").isEmpty());

        saveTwoItems("rules");
        command("SAVE_CACHE", "ONLY_IF_CHANGED", true);
        // Nothing has changed since the save in saveTwoItems, so ONLY_IF_CHANGED starts no saver.
        assertNull(shadowOf(app).getNextStartedService());

        // After c changes, SAVE_CACHE starts a saver again, and the LOAD_CACHE that follows it is
        // held back until that save ends.
        service.setItemState("http://host/c.mp3", CacheItem.Status.QUEUED);
        command("SAVE_CACHE");
        command("LOAD_CACHE", "FILENAME", "elsewhere");
        final Intent saver = shadowOf(app).getNextStartedService();
        assertNull(shadowOf(app).getNextStartedService()); // the load waits for the save
        Robolectric.buildService(AudioCacheSaver.class, saver).create().startCommand(0, 1);
        // Two SAVED broadcasts are expected, one from saveTwoItems and one from this saver; only
        // after the second is the held-back loader started.
        await("SAVED", 2);
        final Intent loader = shadowOf(app).getNextStartedService();
        assertEquals(AudioCacheLoader.class.getName(), loader.getComponent().getClassName());
        assertEquals("elsewhere", loader.getStringExtra(EXTRA + "FILENAME"));
    }
}
