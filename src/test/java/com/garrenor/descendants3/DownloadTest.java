/*
 * Starts a local HttpServer on a free port for each test, sends downloads through the service, and
 * runs the started workers with ServiceTest helpers. The server answers 404 under /missing/ and an
 * empty text/html reply for .html paths. Every other path gets the 20000 AUDIO bytes, and /slow/
 * paths send the first 8192 of them and then wait for release. The tests cover a full download
 * with a progress notification and autoplay, a cached uri, failed downloads, a cancel, and a
 * download recorded for a file that is no longer current.
 */
package com.garrenor.descendants3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * Downloads of audio files into the cache, from a server on this machine, and the recording of a
 * download that finished for another cache file.
 */
public class DownloadTest extends ServiceTest {
    /**
     * Byte i holds the low 8 bits of i, so a shifted or truncated copy fails assertArrayEquals.
     */
    static final byte[] AUDIO = new byte[20000];
    static {
        for (int i = 0; i < AUDIO.length; i++)
            AUDIO[i] = (byte)i;
    }
    HttpServer server;
    /**
     * A copy-on-write list, because the server thread adds to it while the test thread reads it.
     */
    final List<String> requests = new CopyOnWriteArrayList<>();
    /** Holds back all but the first 8192 bytes of /slow/ files. */
    final CountDownLatch release = new CountDownLatch(1);

    @Before
    public void startServer() throws Exception {
        // Port 0 picks a free port, which uri() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            requests.add(path);
            if (path.endsWith(".html")) {
                exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
                exchange.sendResponseHeaders(200, -1);
            }
            else if (path.startsWith("/missing/"))
                exchange.sendResponseHeaders(404, -1);
            else {
                exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
                // The length is declared up front, so the downloader sees a TOTAL_BYTES of 20000.
                exchange.sendResponseHeaders(200, AUDIO.length);
                final OutputStream out = exchange.getResponseBody();
                // The first 8192 bytes are flushed before any wait, so a held download already
                // shows progress.
                out.write(AUDIO, 0, 8192);
                out.flush();
                try {
                    if (path.startsWith("/slow/"))
                        release.await();
                }
                catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                // The remaining 20000 - 8192 = 11808 bytes.
                out.write(AUDIO, 8192, AUDIO.length - 8192);
            }
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        // Frees any handler still waiting, so no server thread stays blocked after the test.
        release.countDown();
        server.stop(0);
    }

    String uri(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * The statuses of one uri in broadcast order, taken from the STATUS_CHANGE intents whose FILE
     * is that uri.
     */
    List<String> statuses(String uri) {
        final List<String> statuses = new ArrayList<>();
        for (Intent intent : received("STATUS_CHANGE")) {
            if (uri.equals(intent.getStringExtra(EXTRA + "FILE")))
                statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
        }
        return statuses;
    }

    @Test
    public void downloadsIntoTheCache() throws Exception {
        service.switchToFile("downloads", false);
        shadowOf(app).clearStartedServices(); // the load of that new file plays no part here
        final PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        // Started through the controller so that this request carries AUTOPLAY and its
        // PendingIntent; the second uri goes through command without them.
        controller.withIntent(new Intent("com.garrenor.descendants3.AudioCache.action.DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri("/a.mp3"))
            .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay)).startCommand(0, 2);
        command("DOWNLOAD", "FROM_URI", uri("/slow/b.mp3"));
        // Only one worker class is started, FileDownloader, and it takes both requests in turn.
        assertEquals(1, runStartedServices().size());
        final NotificationManager notificationManager = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits for the notification to show 8192 of AUDIO.length bytes; the slow download stays
        // there until release.
        waitFor(() -> {
            final Notification notification = shadowOf(notificationManager).getNotification(R.id.audio_download_notification);
            return notification != null && notification.extras.getInt(Notification.EXTRA_PROGRESS) == 8192
                && notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX) == AUDIO.length;
        });
        // The service stays in the foreground while a download runs.
        assertFalse(shadowOf(service).isForegroundStopped());
        release.countDown();

        final List<Intent> downloaded = await("DOWNLOADED", 2);
        for (Intent intent : downloaded) {
            final String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            assertArrayEquals(AUDIO, Files.readAllBytes(new File(intent.getStringExtra(EXTRA + "TO_PATH")).toPath()));
            assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(uri).status);
            assertTrue(service.isCached(uri));
            // Each uri goes through QUEUED, DOWNLOADING and DOWNLOADED in that order.
            assertEquals("[QUEUED, DOWNLOADING, DOWNLOADED]", statuses(uri).toString());
        }
        assertEquals(2, received("DOWNLOADING").size());
        // Only the first request asked for autoplay, and its PendingIntent sent the "autoplay"
        // broadcast.
        assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());
        // Once the downloads finish, the service saves the current file, "downloads".
        final Intent saver = shadowOf(app).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), saver.getComponent().getClassName());
        assertEquals("downloads", saver.getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void cachedUriIsNotFetchedAgain() throws Exception {
        final File file = File.createTempFile("cached", ".mp3");
        service.cacheMap.setFilePath(uri("/a.mp3"), file.getPath());
        service.setItemPinned(uri("/a.mp3"), true);
        // With OVERWRITE false, a cached uri is answered with ALREADY_IN_CACHE; no worker starts,
        // the server gets no request and no foreground notification is shown.
        command("DOWNLOAD", "FROM_URI", uri("/a.mp3"), "OVERWRITE", false);
        final Intent ready = await("ALREADY_IN_CACHE", 1).get(0);
        assertEquals(file.getPath(), ready.getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(CacheItem.Status.READY, service.getItem(uri("/a.mp3")).status);
        assertTrue(runStartedServices().isEmpty());
        assertTrue(requests.isEmpty());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void failedDownloadsEndInError() throws Exception {
        command("DOWNLOAD", "FROM_URI", uri("/missing/a.mp3"));
        command("DOWNLOAD", "FROM_URI", uri("/page.html"));
        runStartedServices();
        final List<Intent> errors = await("ERROR", 2);
        // Error texts come back in FILE, in the order the requests were sent.
        assertEquals("HTTP 404 Not Found", errors.get(0).getStringExtra(EXTRA + "FILE"));
        assertEquals("Unacceptable MIME type text/html", errors.get(1).getStringExtra(EXTRA + "FILE"));
        assertEquals(CacheItem.Status.ERROR, service.getItem(uri("/missing/a.mp3")).status);
        assertEquals(CacheItem.Status.ERROR, service.getItem(uri("/page.html")).status);

        // An empty uri is refused at once with false.
        assertFalse(service.download("", false, false, null));
        // With storage unmounted, downloadSimple also returns false, and neither call enters the
        // foreground.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertFalse(service.downloadSimple(uri("/a.mp3")));
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void stoppedDownloadEndsCancelled() throws Exception {
        command("DOWNLOAD", "FROM_URI", uri("/slow/a.mp3"));
        final ServiceController<? extends Service> downloader = runStartedServices().get(FileDownloader.class.getName());
        await("DOWNLOADING", 1);
        // Destroy sets stopped while the server holds back the rest of the file; after release the
        // next chunk makes the loop throw, so the item ends CANCELLED and the partial file is
        // deleted.
        downloader.destroy();
        release.countDown();
        waitFor(() -> service.getItem(uri("/slow/a.mp3")).status == CacheItem.Status.CANCELLED);
        assertFalse(new File(service.getFilePath(uri("/slow/a.mp3"))).exists());
    }

    @Test
    public void recordsADownloadForAnotherCacheFile() throws Exception {
        // Both downloads are started while A is current, and the service switches to B before they
        // finish.
        service.switchToFile("A", false);
        shadowOf(app).clearStartedServices(); // the load of that new file plays no part here
        final PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        assertTrue(service.download(uri("/a.mp3"), false, true, autoplay));
        assertTrue(service.download(uri("/b.mp3"), false, true, autoplay));
        service.switchToFile("B", false);
        runStartedServices(); // the downloader, and the load of B
        // Waits for a second started service, which the next line checks is an AudioCacheUpdater.
        waitFor(() -> shadowOf(app).getAllStartedServices().size() == 2);
        assertTrue(runStartedServices().containsKey(AudioCacheUpdater.class.getName()));

        final List<Intent> downloaded = await("DOWNLOADED", 2);
        // Autoplay fired once for each download, even after the switch.
        assertEquals(2, shadowOf(app).getBroadcastIntents().size()); // autoplay, for each
        assertTrue(shadowOf(service).isForegroundStopped());
        // Clears A's registration, so the map checked below is the one AudioCacheLoader reads back
        // from A's file.
        AudioCacheService.registerMap("A", null);
        Robolectric.buildService(AudioCacheLoader.class, new Intent().putExtra(EXTRA + "FILENAME", "A")).create().startCommand(0, 1);
        waitFor(() -> AudioCacheService.getCacheMap("A") != null);
        for (Intent intent : downloaded) {
            // Each downloaded uri is in A's file as DOWNLOADED and pinned, with the path its
            // download used.
            final CacheItem item = AudioCacheService.getCacheMap("A").getItem(intent.getStringExtra(EXTRA + "FROM_URI"));
            assertEquals(CacheItem.Status.DOWNLOADED, item.status);
            assertTrue(item.pinned);
            assertEquals(intent.getStringExtra(EXTRA + "TO_PATH"), item.filePath);
        }
    }
}
