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
 *         /playlist.m3u   an M3U list of two of them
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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MediaServer {
    public static final int DEFAULT_PORT = 8765;

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final File mediaDir;

    private MediaServer(int port) throws IOException {
        mediaDir = new File(System.getProperty("mediaserver.dir", "stubs/media"));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(executor);
        server.createContext("/media/", this::serveMedia);
        server.createContext("/playlist.m3u", this::servePlaylist);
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
        String name = exchange.getRequestURI().getPath().substring("/media/".length());
        File file = new File(mediaDir, name);
        if (name.isEmpty() || name.contains("/") || name.contains("..") || !file.isFile()) {
            send(exchange, 404, "text/plain", "Not found\n".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, name.endsWith(".wav") ? "audio/wav" : "application/octet-stream",
                Files.readAllBytes(file.toPath()));
    }

    private void servePlaylist(HttpExchange exchange) throws IOException {
        String base = getBaseUrl() + "/media/";
        String m3u = "#EXTM3U\n"
                + "#EXTINF:1,Listed Silence One\n" + base + "remote2.wav\n"
                + "#EXTINF:1,Listed Silence Two\n" + base + "remote3.wav\n";
        send(exchange, 200, "audio/x-mpegurl", m3u.getBytes(StandardCharsets.UTF_8));
    }

    /** Sends a whole response (a body of GET; headers only for HEAD). */
    public static void send(HttpExchange exchange, int status, String type, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(status, head ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (!head) {
                out.write(body);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : configuredPort();
        MediaServer mediaServer = start(port);
        System.out.println("Media server stand-in on " + mediaServer.getBaseUrl()
                + " (Ctrl-C stops it)");
    }
}
