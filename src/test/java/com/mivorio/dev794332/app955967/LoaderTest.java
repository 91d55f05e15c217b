package com.mivorio.dev794332.app955967;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The live stream status lookup: the 7.html status line and the pages that are not one. */
@RunWith(RobolectricTestRunner.class)
public class LoaderTest {
    private HttpServer server;
    private volatile String page;
    private volatile int httpStatus;
    private String streamUrl;
    private final List<String> events = new ArrayList<>();
    private LoadResult loaded;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Like a SHOUTcast v1 server: the status page only for browsers, the stream otherwise.
            String agent = exchange.getRequestHeaders().getFirst("User-Agent");
            boolean browser = agent != null && agent.startsWith("Mozilla");
            byte[] body = (exchange.getRequestURI().getPath().equals("/7.html") && browser
                    ? page : "\u00ff\u00fb\u0090\u0000audio").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(httpStatus, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        streamUrl = "http://localhost:" + server.getAddress().getPort() + "/live";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void load() throws Exception {
        events.clear();
        loaded = null;
        Loader loader = new Loader(new Loader.LoadCallback() {
            @Override
            public void onLoaded(LoadResult result) {
                events.add("loaded");
                loaded = result;
            }

            @Override
            public void onError(String url, int code) {
                synchronized (events) {
                    events.add("error " + code + " " + url);
                }
            }
        });
        loader.execute(streamUrl);
        loader.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void statusLineIsParsedAndOtherPagesFail() throws Exception {
        httpStatus = 200;
        page = "<html><body>3,1,10,100,7,128,Artist - Song, Part 2, Live</body></html>";
        load();
        assertEquals(List.of("loaded"), events);
        assertEquals(3, loaded.currentListeners);
        assertEquals(1, loaded.online);
        assertEquals(10, loaded.peakListeners);
        assertEquals(100, loaded.maxListeners);
        assertEquals(7, loaded.uniqueListeners);
        assertEquals(128, loaded.bitrate);
        assertEquals("Artist - Song, Part 2, Live", loaded.getSongTitle());

        page = "<html><head><title>Station</title></head><body>Welcome, listener, to our page</body></html>";
        load();
        assertEquals(List.of("error -1 " + streamUrl, "loaded"), events);
        assertNull(loaded);

        httpStatus = 404;
        load();
        assertEquals(List.of("error -3 " + streamUrl, "loaded"), events);
        assertNull(loaded);
    }
}
