/*
 * Drives each of the seven playlist manager services through Robolectric with the intents the app
 * sends, then checks the broadcasts each one sends and the status each one stores. The Manager
 * record groups, for one screen, the service class and the static hooks that seed its playlist,
 * read the playlist back and read the stored status. Every test loops over MANAGERS. intent builds
 * an action and its typed extras, run handles one intent to completion and returns its broadcasts,
 * and assertSent checks an action suffix and a status. Saved files and the managers' static
 * playlists persist between steps, so each step seeds or clears the playlist before it runs.
 */
package com.mivorio.dev794332.app955967;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import mediaserver.MediaServer;

/** The seven PlaylistManagers' jobs, each run through the manager as the app starts it. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Shared prefix of every action, broadcast and extra name. Actions and broadcasts put the
     * screen name after it; extras (EXTRA) do not.
     */
    private static final String PKG = "com.mivorio.dev794332.app955967.";
    private static final String EXTRA = PKG + "PlaylistManager.extra.";
    /**
     * 24 × 60 × 60 × 1000 milliseconds. A long, so 3 * DAY also stays a long and becomes a Long
     * extra.
     */
    private static final long DAY = 86400000L;

    /**
     * seed and playlist are static setter and getter references, so a test can set and read a
     * manager's playlist without holding a service instance. status reads the stored status
     * through a context.
     */
    private record Manager(String screen, Class<? extends IntentService> cls,
            Consumer<Playlist> seed, Supplier<Playlist> playlist,
            Function<ContextWrapper, PlaylistStatus> status) {
        /**
         * For example, "Audio516817" gives "Audio516817_playlist.json" in the app's private files.
         */
        String file() {
            return screen + "_playlist.json";
        }
        /**
         * A substring test on a space-separated list. Of the seven names, only these four occur in
         * it. These screens expand to six tracks rather than four.
         */
        boolean expandable() {
            return "Audio516832 Audio516844 Audio516858 Audio516863".contains(screen);
        }
    }

    /**
     * Two of the managers expose Loaded setters and getters; the other five expose Current ones.
     * The record hides that difference from the tests.
     */
    private static final List<Manager> MANAGERS = List.of(
            new Manager("Audio516817", Audio516817_PlaylistManager.class,
                    Audio516817_PlaylistManager::setLoadedPlaylist,
                    Audio516817_PlaylistManager::getLoadedPlaylist,
                    Audio516817_PlaylistManager::getStatus),
            new Manager("Audio516832", Audio516832_PlaylistManager.class,
                    Audio516832_PlaylistManager::setCurrentPlaylist,
                    Audio516832_PlaylistManager::getCurrentPlaylist,
                    Audio516832_PlaylistManager::getStatus),
            new Manager("Audio516834", Audio516834_PlaylistManager.class,
                    Audio516834_PlaylistManager::setCurrentPlaylist,
                    Audio516834_PlaylistManager::getCurrentPlaylist,
                    Audio516834_PlaylistManager::getStatus),
            new Manager("Audio516844", Audio516844_PlaylistManager.class,
                    Audio516844_PlaylistManager::setCurrentPlaylist,
                    Audio516844_PlaylistManager::getCurrentPlaylist,
                    Audio516844_PlaylistManager::getStatus),
            new Manager("Audio516851", Audio516851_PlaylistManager.class,
                    Audio516851_PlaylistManager::setLoadedPlaylist,
                    Audio516851_PlaylistManager::getLoadedPlaylist,
                    Audio516851_PlaylistManager::getStatus),
            new Manager("Audio516858", Audio516858_PlaylistManager.class,
                    Audio516858_PlaylistManager::setCurrentPlaylist,
                    Audio516858_PlaylistManager::getCurrentPlaylist,
                    Audio516858_PlaylistManager::getStatus),
            new Manager("Audio516863", Audio516863_PlaylistManager.class,
                    Audio516863_PlaylistManager::setCurrentPlaylist,
                    Audio516863_PlaylistManager::getCurrentPlaylist,
                    Audio516863_PlaylistManager::getStatus));

    /**
     * Broadcasts, files and resources all go through this one application, so state persists
     * across the steps of a test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * extras are alternating key/value pairs. With an odd count the loop reads past the end and
     * throws.
     */
    private Intent intent(Manager m, String action, Object... extras) {
        // The explicit class makes Robolectric route the intent to that manager, e.g. PKG +
        // "Audio516817.PlaylistManager.action.LOAD".
        Intent intent = new Intent(PKG + m.screen() + ".PlaylistManager.action." + action, null,
                app, m.cls());
        for (int i = 0; i < extras.length; i += 2) {
            String key = EXTRA + extras[i];
            Object value = extras[i + 1];
            // The boxed type picks the putExtra overload, so 0L is stored as a long and 0 as an
            // int. Any value that is not a Long, Integer or Boolean is cast to String.
            if (value instanceof Long) {
                intent.putExtra(key, (Long) value);
            } else if (value instanceof Integer) {
                intent.putExtra(key, (Integer) value);
            } else if (value instanceof Boolean) {
                intent.putExtra(key, (Boolean) value);
            } else {
                intent.putExtra(key, (String) value);
            }
        }
        return intent;
    }

    /** Creates the manager and has it handle the intent; returns the broadcasts it sent. */
    private List<Intent> run(Manager m, Intent intent) {
        // Cleared first so the returned list holds only this intent's broadcasts; the tests index
        // it from 0.
        shadowOf(app).clearBroadcastIntents();
        // handleIntent runs onHandleIntent on the test thread, so every broadcast has been
        // recorded when this returns.
        Robolectric.buildIntentService(m.cls(), intent).create().handleIntent().destroy();
        // Copied so a later clear does not empty a list the caller still holds.
        return new ArrayList<>(shadowOf(app).getBroadcastIntents());
    }

    /** Asserts the broadcast (by the end of its action) with its status extra and the stored status. */
    private static void assertSent(Manager m, Intent sent, String broadcast, PlaylistStatus status) {
        // The screen name is the failure message, so a failing assertion names the manager.
        assertEquals(m.screen(), PKG + m.screen() + ".PlaylistManager.broadcast." + broadcast,
                sent.getAction());
        if (status != null) {
            // The STATUS extra is checked only when the broadcast carries one. The stored status
            // is checked whenever a status is given.
            if (sent.hasExtra(EXTRA + "STATUS")) {
                assertEquals(m.screen(), status.name(), sent.getStringExtra(EXTRA + "STATUS"));
            }
            assertEquals(m.screen(), status, m.status().apply(RuntimeEnvironment.getApplication()));
        }
    }

    /** The screen's arrays as EXPAND extras. */
    private Object[] arrays(String screen, Object... more) {
        // Looks up the four array resources by name. For screen "Audio516817", "FILES" gives
        // "Audio516817_track_files" under the extra FILES_RES_ID. TRACK_TYPES maps to "types", not
        // "track_types".
        List<Object> extras = new ArrayList<>();
        for (String kind : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
            extras.add(kind + "_RES_ID");
            String name = screen + "_track_" + (kind.equals("TRACK_TYPES") ? "types" : kind.toLowerCase());
            extras.add(app.getResources().getIdentifier(name, "array", app.getPackageName()));
        }
        // Further key/value pairs go after the four resource ids, for intent to read in the same
        // way.
        extras.addAll(List.of(more));
        return extras.toArray();
    }

    /** The empty playlist a screen hands its manager before EXPAND. */
    private Playlist seed(Manager m) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        // substring(5) drops the leading "Audio": "Audio516817" gives
        // "Audio516817/playlist_955967_794332_516817".
        builder.name = m.screen() + "/playlist_955967_794332_" + m.screen().substring(5);
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // The id that PLAYLIST_ID broadcasts echo back and that the assertions compare against.
        builder.id = PKG + m.screen();
        return builder.build();
    }

    /**
     * Rewrites only the expandedAt field of the saved JSON. This sets the file's age without
     * waiting. Mode 0 overwrites the file.
     */
    private void setExpandedAt(Manager m, long time) throws Exception {
        JSONObject json = new JSONObject(new String(
                Files.readAllBytes(app.getFileStreamPath(m.file()).toPath()), StandardCharsets.UTF_8));
        json.put("expandedAt", time);
        try (FileOutputStream out = app.openFileOutput(m.file(), 0)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void saveWritesAFileThatLoadReadsBackWhileFresh() throws Exception {
        for (Manager m : MANAGERS) {
            // Every manager saves the same tracks, built from Audio516817's arrays, so the checks
            // on item 3 hold for each manager.
            Playlist saved = new Playlist.PlaylistBuilder(app).addTracks(app,
                    R.array.Audio516817_track_files, R.array.Audio516817_track_titles,
                    R.array.Audio516817_track_descriptions, R.array.Audio516817_track_types).build();
            // The folder and the current index are set to non-default values, so the round trip
            // has to carry them.
            saved.id = PKG + m.screen();
            saved.folder = "some/folder";
            saved.setCurrentIndex(2);
            m.seed().accept(saved);
            List<Intent> sent = run(m, intent(m, "SAVE", "FILENAME", m.file()));
            assertSent(m, sent.get(0), "PLAYLIST_SAVED", PlaylistStatus.SAVED);
            assertEquals(m.file(), sent.get(0).getStringExtra(EXTRA + "FILENAME"));

            // Cleared so the LOAD's playlist can only come from the file.
            m.seed().accept(null);
            sent = run(m, intent(m, "LOAD", "FILENAME", m.file()));
            assertSent(m, sent.get(0), "PLAYLIST_LOADED", PlaylistStatus.FRESH);
            assertEquals(saved.id, sent.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
            Playlist loaded = m.playlist().get();
            // Equal content but a different object: LOAD builds a new playlist instead of reusing
            // the saved one.
            assertTrue(m.screen(), loaded.contentEquals(saved) && loaded != saved);
            assertEquals("some/folder", loaded.folder);
            // The loaded copy is handed to the player for when it plays this playlist.
            assertSame(loaded, AudioService.takeHandedOverPlaylist(saved));
            assertEquals(AudioItem.TrackType.LIVE_STREAM, loaded.getItem(3).source);

            // With no playlist in memory, SAVE sends ERROR and stores ERROR_SAVING rather than
            // writing a file.
            m.seed().accept(null);
            assertSent(m, run(m, intent(m, "SAVE", "FILENAME", m.file())).get(0), "ERROR",
                    PlaylistStatus.ERROR_SAVING);
        }
    }

    @Test
    public void loadTellsStaleMissingBrokenAndUnnamedFiles() throws Exception {
        for (Manager m : MANAGERS) {
            // Saves first so a file exists; its expandedAt is then moved back two days.
            m.seed().accept(seed(m));
            run(m, intent(m, "SAVE", "FILENAME", m.file()));
            // The age counts from the stored expansion time, against the maximum (default a day).
            setExpandedAt(m, System.currentTimeMillis() - 2 * DAY);
            assertSent(m, run(m, intent(m, "LOAD", "FILENAME", m.file())).get(0),
                    "PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);
            // The file is 2 days old, so a maximum of 3 days accepts it.
            assertSent(m, run(m, intent(m, "LOAD", "FILENAME", m.file(),
                    "MAX_AGE_MILLISECS", 3 * DAY)).get(0), "PLAYLIST_LOADED", PlaylistStatus.FRESH);
            // A maximum age of 0, as in the managers' own load intent, accepts any age.
            assertSent(m, run(m, intent(m, "LOAD", "FILENAME", m.file(),
                    "MAX_AGE_MILLISECS", 0L)).get(0), "PLAYLIST_LOADED", PlaylistStatus.FRESH);
            // A time one hour ahead of now also counts as STALE, so a future timestamp is not
            // taken as fresh.
            setExpandedAt(m, System.currentTimeMillis() + 3600000L);
            assertSent(m, run(m, intent(m, "LOAD", "FILENAME", m.file())).get(0),
                    "PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);

            // A missing file and unparsable JSON both send PLAYLIST_NOT_LOADED, with different
            // statuses.
            assertSent(m, run(m, intent(m, "LOAD", "FILENAME", "none.json")).get(0),
                    "PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);
            // An unclosed array, so parsing the file fails.
            try (FileOutputStream out = app.openFileOutput("broken.json", 0)) {
                out.write("{\"items\": [".getBytes(StandardCharsets.UTF_8));
            }
            assertSent(m, run(m, intent(m, "LOAD", "FILENAME", "broken.json")).get(0),
                    "PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING);
            // An empty file name sends ERROR instead of PLAYLIST_NOT_LOADED.
            assertSent(m, run(m, intent(m, "LOAD", "FILENAME", "")).get(0), "ERROR",
                    PlaylistStatus.ERROR_LOADING);
        }
    }

    @Test
    public void expandPutsTheM3uTracksInPlaceOfItsEntryAndSaves() throws Exception {
        // The expanded track URLs are checked against this server's base URL.
        MediaServer server = AppHost.startMediaServer();
        try {
            for (Manager m : MANAGERS) {
                Playlist seed = seed(m);
                m.seed().accept(seed);
                // SAVE_AFTER_EXPANDING makes one intent produce two broadcasts: PLAYLIST_EXPANDED,
                // then PLAYLIST_SAVED.
                List<Intent> sent = run(m, intent(m, "EXPAND",
                        arrays(m.screen(), "FILENAME", m.file(), "SAVE_AFTER_EXPANDING", true)));
                // No status is checked here, because the stored status after this intent is the
                // save's SAVED.
                assertSent(m, sent.get(0), "PLAYLIST_EXPANDED", null);
                assertEquals(seed.id, sent.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
                assertSent(m, sent.get(1), "PLAYLIST_SAVED", PlaylistStatus.SAVED);

                Playlist expanded = m.playlist().get();
                // Four tracks for every screen; expandable screens get two more from the M3U list.
                assertEquals(m.screen(), m.expandable() ? 6 : 4, expanded.size());
                // The expanded playlist is handed to the player for when it plays this playlist.
                assertSame(m.screen(), expanded, AudioService.takeHandedOverPlaylist(seed));
                assertEquals(seed.folder, expanded.folder);
                assertEquals(Playlist.RepeatMode.ALL_TRACKS, expanded.repeatMode);
                assertEquals("track1.wav", expanded.getItem(0).uri);
                assertTrue(expanded.getItem(3).source.isLive());
                if (m.expandable()) {
                    AudioItem listed = expanded.getItem(5);
                    // Item 5 comes from the fetched M3U list, so its URI is under the server's
                    // base URL.
                    assertEquals(server.getBaseUrl() + "/media/remote3.wav", listed.uri);
                    assertEquals("Listed Silence Two", listed.title);
                    assertEquals(AudioItem.TrackType.REMOTE_FILE, listed.source);
                }
                // Clearing and then reloading from the file shows that the save wrote the expanded
                // playlist.
                m.seed().accept(null);
                run(m, intent(m, "LOAD", "FILENAME", m.file()));
                assertTrue(m.screen(), expanded.contentEquals(m.playlist().get()));

                // Without a playlist to fill there is nothing to expand.
                m.seed().accept(null);
                assertSent(m, run(m, intent(m, "EXPAND", arrays(m.screen()))).get(0), "ERROR",
                        PlaylistStatus.ERROR_EXPANDING);
            }
        } finally {
            server.stop();
        }
        // An M3U list that cannot be fetched gives no playlist.
        HttpServer none = AppHost.holdTrackPort(x -> MediaServer.send(x, 404, "text/plain", new byte[0]));
        try {
            for (Manager m : MANAGERS) {
                m.seed().accept(seed(m));
                // Audio516832's arrays are used for every manager, because that screen is
                // expandable and so triggers the fetch that fails here.
                assertSent(m, run(m, intent(m, "EXPAND", arrays("Audio516832"))).get(0), "ERROR",
                        PlaylistStatus.ERROR_EXPANDING);
                // The failed expansion leaves the seeded playlist in place.
                assertNotNull(m.playlist().get());
            }
        } finally {
            none.stop(0);
        }
    }

    @Test
    public void cancelStopsARunningExpandAndTheLoadQueuedBehindIt() throws Exception {
        // A server that accepts and never answers keeps the M3U fetch waiting.
        ServerSocket silent = AppHost.onTrackPort(() -> new ServerSocket(MediaServer.configuredPort(), 50,
                InetAddress.getLoopbackAddress()));
        // Synchronized because the acceptor thread adds sockets while other threads read the size.
        List<Socket> accepted = Collections.synchronizedList(new ArrayList<>());
        // Accepts connections until silent.close() makes accept throw, which ends the thread.
        Thread acceptor = new Thread(() -> {
            try {
                while (true) {
                    accepted.add(silent.accept());
                }
            } catch (Exception closed) {
                // server closed
            }
        });
        acceptor.start();
        try {
            for (Manager m : MANAGERS) {
                m.seed().accept(seed(m));
                // A socket accepted after this count means this manager's M3U fetch has connected.
                int before = accepted.size();
                // Started as the system starts it; Robolectric runs the manager's worker on this
                // thread, so the CANCEL comes from another one, once the M3U fetch is waiting.
                shadowOf(app).clearBroadcastIntents();
                // Only created: the EXPAND is not handled until startCommand below.
                IntentServiceController<? extends IntentService> service = Robolectric
                        .buildIntentService(m.cls(), intent(m, "EXPAND", arrays("Audio516832")))
                        .create();
                // Waits up to about 10 seconds for the connection, then sends CANCEL with start id
                // 2 while the EXPAND is blocked.
                Thread canceller = new Thread(() -> {
                    try {
                        waitFor(() -> accepted.size() > before);
                        service.get().onStartCommand(intent(m, "CANCEL"), 0, 2);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                });
                canceller.start();
                // Blocks this thread in the EXPAND until the CANCEL ends it.
                service.startCommand(0, 1);
                canceller.join();
                // A LOAD started after the cancel still reports CANCELLED_LOADING.
                service.get().onStartCommand(intent(m, "LOAD", "FILENAME", m.file()), 0, 3);
                // waitFor does not fail on a timeout; if fewer than two broadcasts arrive, the
                // lines below fail instead.
                waitFor(() -> shadowOf(app).getBroadcastIntents().size() == 2);
                List<Intent> sent = shadowOf(app).getBroadcastIntents();
                // Only the STATUS extra is checked for the expand, because the stored status by
                // now is the load's.
                assertSent(m, sent.get(0), "ERROR", null);
                assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(),
                        sent.get(0).getStringExtra(EXTRA + "STATUS"));
                assertSent(m, sent.get(1), "ERROR", PlaylistStatus.CANCELLED_LOADING);
                service.destroy();
            }
        } finally {
            // Closing the socket ends the acceptor; join waits for it before the accepted sockets
            // are closed.
            silent.close();
            acceptor.join();
            for (Socket socket : accepted) {
                socket.close();
            }
        }
    }

    @Test
    public void anExpandAfterACancelIsReportedCancelledOnce() {
        for (Manager m : MANAGERS) {
            m.seed().accept(seed(m));
            shadowOf(app).clearBroadcastIntents();
            IntentServiceController<? extends IntentService> service = Robolectric
                    .buildIntentService(m.cls(), intent(m, "EXPAND", arrays(m.screen()))).create();
            // CANCEL arrives before the EXPAND is handled, yet exactly one broadcast follows.
            service.get().onStartCommand(intent(m, "CANCEL"), 0, 1);
            service.handleIntent().destroy();
            List<Intent> sent = shadowOf(app).getBroadcastIntents();
            assertEquals(m.screen(), 1, sent.size());
            assertSent(m, sent.get(0), "ERROR", PlaylistStatus.CANCELLED_EXPANDING);
        }
    }

    /**
     * Polls every 10 ms, at most 1000 times (about 10 seconds), and returns quietly if the
     * condition never holds.
     */
    private static void waitFor(Supplier<Boolean> condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.get(); i++) {
            Thread.sleep(10);
        }
    }
}
