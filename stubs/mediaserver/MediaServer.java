/*
 * Stand-in for the internet media server the app's remote tracks, playlist and live stream live on
 * (the app's track arrays point at it: http://localhost:8765/...). A small JDK HttpServer on
 * localhost, for running and testing the app without a network.
 *
 * Start:  java -cp target/classes mediaserver.MediaServer [port]
 * Port:   argument, else system property mediaserver.port, else 8765 (the port the app's URLs use).
 * Files:  served from the folder in system property mediaserver.dir, else stubs/media.
 *
 * Paths:  /media/<file>   the remote audio files (stubs/media/*.wav)
 *         /playlist.m3u   the folder's M3U list, its file playlist.m3u
 *         /live           a live stream that never ends: the PCM data of the folder's WAV files in
 *                         turn (those of the first file's format), as an endless WAV, in real time
 *         /7.html         the SHOUTcast v1 status line of that stream, computed from what it serves:
 *                         CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,
 *                         BITRATE,SONGTITLE; as on a SHOUTcast v1 server only for a browser-like
 *                         User-Agent (containing "Mozilla"), other clients get the stream
 */
package mediaserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MediaServer {
    public static final int DEFAULT_PORT = 8765;
    /** How often a /live connection is sent the stream's bytes of the time gone by. */
    private static final int SEND_INTERVAL_MS = 100;
    /** The MAXLISTENERS of the status line. */
    private static final int MAX_LISTENERS = 32;

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final File mediaDir;

    /** The files the live stream cycles through, with the byte position each starts at. */
    private final List<Track> tracks = new ArrayList<>();
    private long[] trackStarts;
    private long cycleLength;
    /** The stream's format: the fmt chunk body of its first file. */
    private byte[] streamFormat;
    private int byteRate;
    private int blockAlign;
    /** The stream runs from the server's start, whether anyone listens or not, like a radio. */
    private final long startNanos = System.nanoTime();
    /** The client address of each open /live connection. */
    private final List<InetAddress> listeners = new ArrayList<>();
    private int peakListeners;

    /** A WAV file of the stream: its title and PCM data. */
    private static class Track {
        String title;
        byte[] format;
        byte[] data;
    }

    private MediaServer(int port) throws IOException {
        mediaDir = new File(System.getProperty("mediaserver.dir", "stubs/media"));
        loadTracks();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(executor);
        server.createContext("/media/", this::serveMedia);
        server.createContext("/playlist.m3u", this::servePlaylist);
        server.createContext("/live", this::serveLive);
        server.createContext("/7.html", this::serveStatus);
    }

    /** Starts a server on localhost at the port (0 = any free port). */
    public static MediaServer start(int port) throws IOException {
        MediaServer mediaServer = new MediaServer(port);
        mediaServer.server.start();
        return mediaServer;
    }

    /** The port from the mediaserver.port system property, else DEFAULT_PORT. */
    public static int configuredPort() {
        return Integer.getInteger("mediaserver.port", DEFAULT_PORT);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Base URL, e.g. http://localhost:8765 */
    public String getBaseUrl() {
        return "http://localhost:" + getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Adds a handler for a path, for further endpoints. */
    public void addHandler(String path, HttpHandler handler) {
        server.createContext(path, handler);
    }

    private void serveMedia(HttpExchange exchange) throws IOException {
        serveFile(exchange, exchange.getRequestURI().getPath().substring("/media/".length()));
    }

    private void servePlaylist(HttpExchange exchange) throws IOException {
        serveFile(exchange, "playlist.m3u");
    }

    /** Sends a file of the folder, or 404 where it has none of that name. */
    private void serveFile(HttpExchange exchange, String name) throws IOException {
        File file = new File(mediaDir, name);
        if (name.isEmpty() || name.contains("/") || name.contains("..") || !file.isFile()) {
            send(exchange, 404, "text/plain", "Not found\n".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, name.endsWith(".wav") ? "audio/wav"
                : name.endsWith(".m3u") ? "audio/x-mpegurl" : "application/octet-stream",
                Files.readAllBytes(file.toPath()));
    }

    /** Reads the folder's WAV files, in name order, that have the first one's format. */
    private void loadTracks() throws IOException {
        File[] files = mediaDir.listFiles((dir, name) -> name.endsWith(".wav"));
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                Track track = readWav(file);
                if (track != null && (streamFormat == null
                        || Arrays.equals(track.format, streamFormat))) {
                    streamFormat = track.format;
                    tracks.add(track);
                }
            }
        }
        trackStarts = new long[tracks.size()];
        for (int i = 0; i < tracks.size(); i++) {
            trackStarts[i] = cycleLength;
            cycleLength += tracks.get(i).data.length;
        }
        if (streamFormat != null) {
            ByteBuffer format = ByteBuffer.wrap(streamFormat).order(ByteOrder.LITTLE_ENDIAN);
            byteRate = format.getInt(8);
            blockAlign = format.getShort(12);
        }
    }

    /**
     * Reads a WAV file's fmt chunk, its data (whole frames) and its title (the LIST/INFO INAM tag,
     * else the file name); null if it is no WAV with audio.
     */
    private static Track readWav(File file) throws IOException {
        byte[] bytes = Files.readAllBytes(file.toPath());
        ByteBuffer wav = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        if (bytes.length < 12 || !"RIFF".equals(id(bytes, 0)) || !"WAVE".equals(id(bytes, 8))) {
            return null;
        }
        Track track = new Track();
        track.title = file.getName();
        for (int at = 12; at + 8 <= bytes.length; ) {
            String id = id(bytes, at);
            long size = wav.getInt(at + 4) & 0xFFFFFFFFL;
            int start = at + 8;
            int end = (int) Math.min(start + size, bytes.length);
            if ("fmt ".equals(id) && end - start >= 16) {
                track.format = Arrays.copyOfRange(bytes, start, end);
            } else if ("data".equals(id)) {
                track.data = Arrays.copyOfRange(bytes, start, end);
            } else if ("LIST".equals(id) && end - start >= 4 && "INFO".equals(id(bytes, start))) {
                for (int tag = start + 4; tag + 8 <= end; ) {
                    int tagSize = wav.getInt(tag + 4);
                    int tagEnd = (int) Math.min(tag + 8 + (tagSize & 0xFFFFFFFFL), end);
                    String value = new String(bytes, tag + 8, tagEnd - tag - 8,
                            StandardCharsets.UTF_8).replace("\0", "").trim();
                    if ("INAM".equals(id(bytes, tag)) && !value.isEmpty()) {
                        track.title = value;
                    }
                    tag = tagEnd + (tagSize & 1);
                }
            }
            if (start + size >= bytes.length) {
                break;
            }
            at = (int) (start + size + (size & 1));
        }
        if (track.format == null || track.data == null) {
            return null;
        }
        ByteBuffer format = ByteBuffer.wrap(track.format).order(ByteOrder.LITTLE_ENDIAN);
        int frame = format.getShort(12);
        if (format.getInt(8) <= 0 || frame <= 0 || track.data.length < frame) {
            return null;
        }
        track.data = Arrays.copyOf(track.data, track.data.length - track.data.length % frame);
        return track;
    }

    /** The four-character chunk id at a position. */
    private static String id(byte[] bytes, int at) {
        return new String(bytes, at, 4, StandardCharsets.US_ASCII);
    }

    /** Where the stream is now: its bytes since the server started, in whole frames. */
    private long streamPosition() {
        long bytes = (System.nanoTime() - startNanos) / 1_000_000 * byteRate / 1000;
        return bytes - bytes % blockAlign;
    }

    /** The index of the track playing at a stream position. */
    private int trackAt(long position) {
        long offset = position % cycleLength;
        int index = tracks.size() - 1;
        while (trackStarts[index] > offset) {
            index--;
        }
        return index;
    }

    /** The stream's bitrate in kbps, from its format. */
    private int bitrate() {
        return Math.round(byteRate * 8 / 1000f);
    }

    /** Streams the files' audio in real time until the client goes or the server stops. */
    private void serveLive(HttpExchange exchange) throws IOException {
        if (tracks.isEmpty()) {
            send(exchange, 404, "text/plain", "No stream\n".getBytes(StandardCharsets.UTF_8));
            return;
        }
        InetAddress client = exchange.getRemoteAddress().getAddress();
        synchronized (listeners) {
            listeners.add(client);
            peakListeners = Math.max(peakListeners, listeners.size());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(wavHeader());
                long sent = streamPosition();
                while (true) {
                    out.flush();
                    Thread.sleep(SEND_INTERVAL_MS);
                    long now = streamPosition();
                    while (sent < now) {
                        int index = trackAt(sent);
                        byte[] data = tracks.get(index).data;
                        int offset = (int) (sent % cycleLength - trackStarts[index]);
                        int count = (int) Math.min(data.length - offset, now - sent);
                        out.write(data, offset, count);
                        sent += count;
                    }
                }
            }
        } catch (InterruptedException stopping) {
            Thread.currentThread().interrupt();
        } finally {
            synchronized (listeners) {
                listeners.remove(client);
            }
        }
    }

    /** The header of an endless WAV in the stream's format (RIFF and data sizes unknown). */
    private byte[] wavHeader() {
        ByteBuffer header = ByteBuffer.allocate(28 + streamFormat.length)
                .order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(-1)
                .put("WAVE".getBytes(StandardCharsets.US_ASCII))
                .put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(streamFormat.length)
                .put(streamFormat)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(-1);
        return header.array();
    }

    /** The SHOUTcast v1 status line to browsers; the stream to other clients, as v1 servers do. */
    private void serveStatus(HttpExchange exchange) throws IOException {
        String agent = exchange.getRequestHeaders().getFirst("User-Agent");
        if (agent == null || !agent.contains("Mozilla")) {
            serveLive(exchange);
            return;
        }
        int current;
        int unique;
        int peak;
        synchronized (listeners) {
            current = listeners.size();
            unique = new HashSet<>(listeners).size();
            peak = peakListeners;
        }
        boolean streaming = !tracks.isEmpty();
        // MAXLISTENERS is fixed at 32 here; a SHOUTcast server reports its configured listener
        // limit.
        String status = current + "," + (streaming ? 1 : 0) + "," + peak + "," + MAX_LISTENERS + ","
                + unique + "," + bitrate() + ","
                + (streaming ? tracks.get(trackAt(streamPosition())).title : "");
        send(exchange, 200, "text/html",
                ("<html><body>" + status + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    /** Sends a whole response. */
    public static void send(HttpExchange exchange, int status, String type, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : configuredPort();
        MediaServer mediaServer = start(port);
        System.out.println("Media server stand-in on " + mediaServer.getBaseUrl()
                + " (Ctrl-C stops it)");
    }
}
