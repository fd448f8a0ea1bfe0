/*
 * Uses ServiceTest's command, await and received to send DELETE actions and wait for DELETED or
 * ERROR broadcasts. It checks that a delete removes the file and leaves the item unpinned, READY
 * and not cached, even when the service is destroyed right after. It also covers a failing delete,
 * an unknown uri, an already missing file, and an overwriting download that replaces an old file.
 */
package com.garrenor.descendants3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;

import java.io.File;
import java.util.List;

/** Deletes of cached files. */
public class DeleteTest extends ServiceTest {
    /** Makes the uri a cached item whose file is the given one. */
    File cache(String uri, File file) {
        // The path goes straight into the map, so it sends no status change; only the pin goes
        // through the service.
        service.cacheMap.setFilePath(uri, file.getPath());
        service.setItemPinned(uri, true);
        return file;
    }

    @Test
    public void deletesCachedFiles() throws Exception {
        // Real temp files, so the test can check that they are gone from disk.
        final File a = cache("http://host/a.mp3", File.createTempFile("aaa", ".mp3"));
        final File b = cache("http://host/b.mp3", File.createTempFile("bbb", ".mp3"));
        command("DELETE", "FROM_URI", "http://host/a.mp3");
        command("DELETE", "FROM_URI", "http://host/b.mp3");
        final List<Intent> deleted = await("DELETED", 2);
        assertFalse(a.exists() || b.exists());
        for (Intent intent : deleted) {
            final String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            // The two deletes may report in either order, so each result is matched to its file by
            // its uri.
            assertEquals(uri.endsWith("a.mp3") ? a.getPath() : b.getPath(), intent.getStringExtra(EXTRA + "TO_PATH"));
            assertFalse(service.getItem(uri).pinned);
            assertEquals(CacheItem.Status.READY, service.getItem(uri).status);
            assertFalse(service.isCached(uri));
        }
        final File c = cache("http://host/c.mp3", File.createTempFile("ccc", ".mp3"));
        command("DELETE", "FROM_URI", "http://host/c.mp3");
        controller.destroy(); // before the delete reports back
        // The third DELETED must still arrive after destroy, and the file must be gone.
        await("DELETED", 3);
        assertFalse(c.exists());
    }

    @Test
    public void deletesThatFailOrHaveNothingToDo() throws Exception {
        final File folder = cache("http://host/folder", File.createTempFile("folder", ""));
        // The temp file is swapped for a non-empty folder at the same path, which File.delete
        // cannot remove.
        folder.delete();
        new File(folder, "inside").mkdirs();
        // True means the delete was started; the failure comes back later as an ERROR broadcast
        // whose message names the path.
        assertTrue(service.deleteCachedFile("http://host/folder"));
        assertEquals("Unable to delete " + folder.getPath(), await("ERROR", 1).get(0).getStringExtra(EXTRA + "ERROR_MESSAGE"));

        // False for a uri that has no item.
        assertFalse(service.deleteCachedFile("http://host/unknown.mp3"));

        final File gone = cache("http://host/gone.mp3", File.createTempFile("gone", ".mp3"));
        gone.delete();
        // A file that is already gone still resets the item, but no DELETED broadcast is sent.
        assertTrue(service.deleteCachedFile("http://host/gone.mp3"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(service.getItem("http://host/gone.mp3").pinned);
        assertEquals(CacheItem.Status.READY, service.getItem("http://host/gone.mp3").status);
        assertTrue(received("DELETED").isEmpty());

        final File old = cache("http://host/old.mp3", File.createTempFile("old", ".mp3"));
        // An overwriting download of an item that has an old file deletes that file and reports it
        // as DELETED, with its path in TO_PATH.
        assertTrue(service.download("http://host/old.mp3", true, false, null));
        assertEquals(old.getPath(), await("DELETED", 1).get(0).getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(old.exists());
    }
}
