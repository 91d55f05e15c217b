package com.mivorio.dev794332.app955967;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches a live stream's status from its server's SHOUTcast-style status page: {@code /7.html} on
 * the stream's host and port, whose body is one line
 * {@code CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE}
 * (the song title may itself contain commas). Executed with the stream URL.
 * <p>
 * A failure is reported to {@link LoadCallback#onError} from the worker thread, with
 * {@link #ERROR_NOT_STATUS_PAGE}, {@link #ERROR_NETWORK} or {@link #ERROR_HTTP}; then, as after a
 * success, {@link LoadCallback#onLoaded} gets the result (null after a failure) on the main thread.
 */
final class Loader extends MetadataTask<String, LoadResult> {

    /** Receives the result of a {@link Loader}. */
    interface LoadCallback {
        /** The status, or null if it could not be had; on the main thread. */
        void onLoaded(LoadResult result);

        /** The status of the stream at the URL could not be had, for the reason the code gives. */
        void onError(String url, int code);
    }

    /** The server answered with a page that is not a status line. */
    static final int ERROR_NOT_STATUS_PAGE = -1;
    /** The server could not be reached or the page not read; worth trying again later. */
    static final int ERROR_NETWORK = -2;
    /** The server answered the status page request with an HTTP error. */
    static final int ERROR_HTTP = -3;

    // SHOUTcast v1 servers send the stream itself, not the page, to clients that are not browsers.
    private static final String USER_AGENT = "Mozilla/5.0";

    private final LoadCallback callback;

    Loader(final LoadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected LoadResult doInBackground(final String... urls) {
        // One URL is expected, and only the first is read.
        String url = urls[0];
        try {
            URL stream = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(),
                    stream.getHost(), stream.getPort(), "/7.html").openConnection();
            try {
                // Must be set before getResponseCode, because that call sends the request.
                connection.setRequestProperty("User-Agent", USER_AGENT);
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // onError runs here on the worker thread. onPostExecute then still calls
                    // onLoaded with null.
                    callback.onError(url, ERROR_HTTP);
                    return null;
                }
                LoadResult result = parse(read(connection.getInputStream()));
                if (result == null) {
                    callback.onError(url, ERROR_NOT_STATUS_PAGE);
                }
                return result;
            } finally {
                // Runs on every path, including after an HTTP error or a failed parse.
                connection.disconnect();
            }
        } catch (IOException e) {
            // Covers a malformed stream URL (MalformedURLException is an IOException) as well as
            // connect and read failures.
            callback.onError(url, ERROR_NETWORK);
            return null;
        }
    }

    @Override
    protected void onPostExecute(final LoadResult result) {
        callback.onLoaded(result);
    }

    /** Reads the status line out of the page, or returns null if the page holds none. */
    private static LoadResult parse(final String page) {
        // The line comes wrapped in HTML. fromHtml drops the tags and decodes entities, so "&amp;"
        // in a title becomes "&".
        String line = Html.fromHtml(page, Html.FROM_HTML_MODE_LEGACY).toString().trim();
        // The limit of 7 keeps commas inside the title. For example, "3,1,10,100,2,128,A, B" gives
        // the title "A, B". Fewer than seven fields means the page is not a status line.
        String[] values = line.split(",", 7);
        if (values.length < 7) {
            return null;
        }
        try {
            // The six numbers are trimmed before parsing, but the title is kept as sent. Any
            // non-numeric field makes the page count as not a status page.
            return new LoadResult(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
                    Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
                    Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()), values[6]);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String read(final InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // Always decoded as UTF-8, whatever charset the server declares.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            // The stream is closed even when a read fails.
            in.close();
        }
    }
}
