/*
 * Carries download requests through a shared cancel map. onStartCommand runs on the main thread
 * and records each CANCEL's URI and time in the map, then hands every intent to the IntentService
 * queue. onHandleIntent then works through the queue on one worker thread. It skips cancels,
 * downloads each request's stream to its file, and consults the map before connecting and after
 * every buffer read. send copies the request's extras into each broadcast, so receivers can tell
 * which download a report belongs to.
 */
package com.mivorio.dev794332.app955967;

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
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one file per request (extras FROM_URI, TO_PATH, ACCEPT_HEADER,
 * UNACCEPTABLE_MIME_TYPES), one request after the other, and reports DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR in local broadcasts that carry all the request's extras. The
 * CANCEL action stops the download of its FROM_URI that was requested before the cancel's
 * TIMESTAMP, whether it is running or still waiting.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA = "com.mivorio.dev794332.app955967.extra.";
    private static final String BROADCAST = "com.mivorio.dev794332.app955967.FileDownloader.broadcast.";
    /**
     * PROGRESS broadcasts are spaced at least this far apart; the final count is sent regardless.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    // Cancel time by URI; a download requested up to that time stops
    private final Map<String, Long> cancelled = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ("com.mivorio.dev794332.app955967.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // Taken at once rather than queued behind the download it is meant to stop
            String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (fromUri != null) {
                // Without a TIMESTAMP the cancel takes the current time, so it covers every
                // request for this URI made up to now.
                cancelled.put(fromUri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            }
        }
        // Every start still goes through the queue, which stops the service when it runs empty
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent.getAction() != null) {
            // A cancel, already taken in onStartCommand
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        // Checked before connecting, so a request that was still queued when its cancel arrived
        // never opens a connection.
        if (isCancelled(intent, fromUri)) {
            send(BROADCAST + "CANCELLED", intent, 0, 0, null);
            return;
        }
        send(BROADCAST + "DOWNLOADING", intent, 0, 0, null);

        File file = new File(toPath);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any 2xx passes: 200 or 206 gives 2, while 301 gives 3 and 404 gives 4, which both
            // fail.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String mimeType = connection.getContentType();
            // Only the bare type is compared: "Audio/MPEG; charset=x" becomes "audio/mpeg", and a
            // missing header becomes "".
            mimeType = mimeType == null ? "" : mimeType.split(";")[0].trim().toLowerCase(Locale.ROOT);
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
            }

            // This is -1 when the server sends no length, and that value goes out as TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long done = 0;
            long lastProgress = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[16 * 1024];
                for (int n; (n = in.read(buffer)) >= 0; ) {
                    // Checked once per read, so a cancel takes effect within one 16 KiB buffer and
                    // the partial file is removed.
                    if (isCancelled(intent, fromUri)) {
                        out.close();
                        file.delete();
                        send(BROADCAST + "CANCELLED", intent, done, total, null);
                        return;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    // Because lastProgress starts at 0, the first chunk always sends a PROGRESS
                    // broadcast.
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgress = now;
                        send(BROADCAST + "PROGRESS", intent, done, total, null);
                    }
                }
            }
            // Sends the full count even when the last chunks fell inside the throttle interval.
            send(BROADCAST + "PROGRESS", intent, done, total, null);
            send(BROADCAST + "DOWNLOADED", intent, done, total, null);
        } catch (IOException e) {
            file.delete();
            // Error reports carry zero progress, and any partial file has already been deleted.
            send(BROADCAST + "ERROR", intent, 0, 0, e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private boolean isCancelled(Intent request, String fromUri) {
        Long cancelTime = cancelled.get(fromUri);
        // Example: a request stamped 1000 stops after a cancel stamped 1500, but a request stamped
        // 2000 still runs. A request without TIMESTAMP reads 0 and is stopped by any cancel of its
        // URI.
        return cancelTime != null && request.getLongExtra(EXTRA + "TIMESTAMP", 0) <= cancelTime;
    }

    private void send(String action, Intent request, long progressBytes, long totalBytes, String errorMessage) {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras go in first, so the byte counts and error message put after them
        // win over same-named extras.
        if (request.getExtras() != null) {
            broadcast.putExtras(request.getExtras());
        }
        broadcast.putExtra(EXTRA + "PROGRESS_BYTES", progressBytes);
        broadcast.putExtra(EXTRA + "TOTAL_BYTES", totalBytes);
        if (errorMessage != null) {
            broadcast.putExtra(EXTRA + "ERROR_MESSAGE", errorMessage);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
