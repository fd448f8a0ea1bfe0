/*
 * Each request is handled on the WorkerService thread. It checks the target file, opens the
 * connection, and rejects a non-2xx code or a listed MIME type before copying the body into the
 * file. Results go out as DOWNLOADING, then PROGRESS after every chunk, and finally DOWNLOADED,
 * ERROR with ERROR_MESSAGE, or CANCELLED, each carrying the request's extras. The stopped flag,
 * set when the service is destroyed, is checked before each chunk is written.
 */
package com.garrenor.descendants3;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI over HTTP into the file TO_PATH. A download stopped before it ends is
 * CANCELLED and its partial file removed.
 */
public class FileDownloader extends WorkerService {
    public FileDownloader() {
        super("com.garrenor.descendants3.FileDownloader.broadcast.", 0);
    }
    @Override
    void handle(Intent request) {
        final File file = new File(request.getStringExtra("com.garrenor.descendants3.extra.TO_PATH"));
        HttpURLConnection connection = null;
        try {
            // An existing file is kept unless OVERWRITE is true, and the error message names the
            // file.
            if (file.exists() && !request.getBooleanExtra("com.garrenor.descendants3.extra.OVERWRITE", false))
                throw new IOException(file + " already exists");
            connection = (HttpURLConnection)new URL(request.getStringExtra("com.garrenor.descendants3.extra.FROM_URI")).openConnection();
            connection.setRequestProperty("Accept", request.getStringExtra("com.garrenor.descendants3.extra.ACCEPT_HEADER"));
            // Integer division accepts any 2xx code; for example, 404 / 100 = 4, which becomes an
            // ERROR with the message "HTTP 404 Not Found".
            if (connection.getResponseCode() / 100 != 2)
                throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
            // A missing type becomes the string "null". Parameters after ';' are dropped, so
            // "text/html; charset=utf-8" compares as "text/html".
            final String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
            final ArrayList<String> unacceptableTypes = request.getStringArrayListExtra("com.garrenor.descendants3.extra.UNACCEPTABLE_MIME_TYPES");
            if (unacceptableTypes != null && unacceptableTypes.contains(type))
                throw new IOException("Unacceptable MIME type " + type);
            broadcast("DOWNLOADING", request);
            // This is -1 when the server gives no length, and it is passed on as TOTAL_BYTES
            // unchanged.
            final long total = connection.getContentLength();
            long bytes = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                final byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) >= 0; ) {
                    // The flag is checked only between reads, so a blocked read is not cut short;
                    // the cancel test destroys the service and then releases the server so the
                    // next chunk reaches this check.
                    if (stopped)
                        throw new InterruptedException();
                    out.write(buffer, 0, n);
                    bytes += n;
                    // A copy of the request carries the counts, so the request itself is
                    // unchanged; for example, after a first 8192-byte chunk of a 20000-byte body,
                    // PROGRESS_BYTES is 8192 and TOTAL_BYTES is 20000.
                    broadcast("PROGRESS", new Intent(request).putExtra("com.garrenor.descendants3.extra.PROGRESS_BYTES", bytes)
                        .putExtra("com.garrenor.descendants3.extra.TOTAL_BYTES", total));
                }
            }
            broadcast("DOWNLOADED", request);
        }
        catch (IOException e) {
            broadcast("ERROR", new Intent(request).putExtra("com.garrenor.descendants3.extra.ERROR_MESSAGE", e.getMessage()));
        }
        catch (InterruptedException e) {
            // The partial file is removed before CANCELLED is sent.
            file.delete();
            broadcast("CANCELLED", request);
        }
        finally {
            if (connection != null)
                connection.disconnect();
        }
    }
}
