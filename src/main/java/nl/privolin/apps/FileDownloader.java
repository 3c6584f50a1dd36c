/*
 * Runs DOWNLOAD requests one after another on the IntentService worker, streaming FROM_URI into
 * TO_PATH over HttpURLConnection. Local broadcasts DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or
 * ERROR tell listeners how it goes, each carrying the request's extras. CANCEL requests are caught
 * on the main thread in onStartCommand instead: they store a cancel time per URI in cancels and
 * disconnect the running connection when it is for that URI. The worker checks cancels before the
 * request, after each chunk and at the end, so a cancel is seen whether it arrives before, during
 * or after the transfer.
 */
package nl.privolin.apps;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// Downloads one file at a time off the main thread, and reports through local broadcasts
public class FileDownloader extends IntentService {

    // Cancel timestamp per URI
    private final Map<String, Long> cancels = new ConcurrentHashMap<>();
    /**
     * Volatile because the worker sets these and the main thread reads them while cancelling.
     */
    private volatile HttpURLConnection connection;
    private volatile String connectionURI;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A download is cancelled when it was requested no later than the last cancel of its URI.
     * Example: a download stamped 1000 is stopped by a cancel stamped 1500, while a new download
     * stamped 2000 runs. A download without TIMESTAMP counts as 0, so any recorded cancel for its
     * URI stops it.
     */
    private boolean isCancelled(String fromURI, long timestamp) {
        Long cancelTime = cancels.get(fromURI);
        return cancelTime != null && timestamp <= cancelTime;
    }

    private void broadcast(String name, Intent download) {
        Intent intent = new Intent("nl.privolin.apps.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(download);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "nl.privolin.apps.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // Taken at once, not queued behind the download that it cancels
            String fromURI = intent.getStringExtra("nl.privolin.apps.extra.FROM_URI");
            if (fromURI != null) {
                // A cancel without its own TIMESTAMP takes the current time, which covers every
                // download of the URI requested up to now.
                cancels.put(fromURI, intent.getLongExtra("nl.privolin.apps.extra.TIMESTAMP", System.currentTimeMillis()));
                final HttpURLConnection active = connection;
                if (active != null && fromURI.equals(connectionURI)) {
                    // Off the main thread: closing may wait for the transfer
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            active.disconnect();
                        }
                    }).start();
                }
            }
            // Not passed to super, so the cancel is never queued as work and onHandleIntent never
            // sees it.
            return START_NOT_STICKY;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromURI = intent.getStringExtra("nl.privolin.apps.extra.FROM_URI");
        String toPath = intent.getStringExtra("nl.privolin.apps.extra.TO_PATH");
        long timestamp = intent.getLongExtra("nl.privolin.apps.extra.TIMESTAMP", 0);
        ArrayList<String> unacceptable = intent.getStringArrayListExtra("nl.privolin.apps.extra.UNACCEPTABLE_MIME_TYPES");
        File file = new File(toPath);
        // Without OVERWRITE, an existing file ends the request at once with ERROR, before any
        // connection is made.
        if (!intent.getBooleanExtra("nl.privolin.apps.extra.OVERWRITE", false) && file.exists()) {
            intent.putExtra("nl.privolin.apps.extra.ERROR_MESSAGE", "File exists: " + toPath);
            broadcast("ERROR", intent);
            return;
        }
        HttpURLConnection http = null;
        try {
            http = (HttpURLConnection) new URL(fromURI).openConnection();
            // Published before the cancel check, so a cancel arriving from here on can find and
            // disconnect this connection.
            connectionURI = fromURI;
            connection = http;
            if (isCancelled(fromURI, timestamp)) {
                throw new IOException("Cancelled");
            }
            broadcast("DOWNLOADING", intent);
            String accept = intent.getStringExtra("nl.privolin.apps.extra.ACCEPT_HEADER");
            if (accept != null) {
                http.setRequestProperty("Accept", accept);
            }
            int code = http.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " " + http.getResponseMessage());
            }
            String type = http.getContentType();
            if (type != null && unacceptable != null) {
                // Parameters are stripped and the type is lowercased, so text/html; charset=utf-8
                // is looked up as text/html.
                type = type.split(";")[0].trim().toLowerCase();
                if (unacceptable.contains(type)) {
                    throw new IOException("Unacceptable content type: " + type);
                }
            }
            // -1 when the server sends no length, and TOTAL_BYTES then carries -1.
            long total = http.getContentLength();
            long progress = 0;
            long lastProgressTime = 0;
            try (InputStream in = http.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                // Ends at end of stream or when a cancel is seen; a disconnect from the cancel
                // thread can instead make read throw, which reaches the catch.
                while ((n = in.read(buffer)) >= 0 && !isCancelled(fromURI, timestamp)) {
                    out.write(buffer, 0, n);
                    progress += n;
                    // A few progress reports a second at most
                    long now = System.currentTimeMillis();
                    // lastProgressTime starts at 0, so the first chunk always reports; after that
                    // there is at most one PROGRESS per 250 ms.
                    if (now - lastProgressTime >= 250) {
                        lastProgressTime = now;
                        Intent progressIntent = new Intent(intent);
                        progressIntent.putExtra("nl.privolin.apps.extra.PROGRESS_BYTES", progress);
                        progressIntent.putExtra("nl.privolin.apps.extra.TOTAL_BYTES", total);
                        broadcast("PROGRESS", progressIntent);
                    }
                }
            }
            // The loop leaves quietly on a cancel, so this check turns that into the cancelled
            // path.
            if (isCancelled(fromURI, timestamp)) {
                throw new IOException("Cancelled");
            }
            broadcast("DOWNLOADED", intent);
        } catch (IOException | RuntimeException e) {
            // A partial file is removed whatever went wrong; the broadcast then tells a cancel
            // from a failure by checking cancels again.
            file.delete();
            if (isCancelled(fromURI, timestamp)) {
                broadcast("CANCELLED", intent);
            } else {
                intent.putExtra("nl.privolin.apps.extra.ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString());
                broadcast("ERROR", intent);
            }
        } finally {
            // Cleared so a later cancel cannot disconnect a connection whose download has ended.
            connection = null;
            if (http != null) {
                http.disconnect();
            }
        }
    }
}
