package com.mivorio.dev794332.app955967;

import static com.mivorio.dev794332.app955967.AppHost.launch;
import static com.mivorio.dev794332.app955967.AppHost.holdTrackPort;
import static com.mivorio.dev794332.app955967.AppHost.startMediaServer;
import static com.mivorio.dev794332.app955967.AppHost.text;
import static com.mivorio.dev794332.app955967.AppHost.titles;
import static com.mivorio.dev794332.app955967.AppHost.trackInfo;
import static com.mivorio.dev794332.app955967.AppHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toolbar;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import mediaserver.MediaServer;

/** Screen 863's jobs: open (expand, save, load), track info, refresh; run as the start runs it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.ManagedDialogs.class)
public class Audio516863Test {
    /**
     * Expected titles after expansion, in order.
     */
    private static final List<String> EXPANDED = List.of("Morning Silence", "Evening Silence",
            "Remote Silence", "Silent Radio", "Listed Silence One", "Listed Silence Two");
    private final Application app = RuntimeEnvironment.getApplication();
    /** The paths asked of the server that holds the media server's port in its place. */
    private final List<String> asked = Collections.synchronizedList(new ArrayList<>());
    private MediaServer server;
    /**
     * Set only by hold(); null until then and after stopServers().
     */
    private HttpServer standIn;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        server = startMediaServer();
    }

    @After
    public void tearDown() {
        stopServers();
    }

    @Test
    public void opensExpandedFromItsArraysSavesAndLoadsTheFileWhenOpenedAgain() throws Exception {
        // open() waits for SAVED, so the file check below runs after the save.
        ActivityController<Audio516863> first = open(PlaylistStatus.SAVED);
        Audio516863 screen = first.get();
        assertEquals("Audio 516863", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        // The M3U entry is replaced by the two tracks it lists.
        assertEquals(EXPANDED, titles(screen));
        // The saved playlist lives in the application's files directory under this name.
        assertTrue(app.getFileStreamPath("Audio516863_playlist.json").isFile());
        first.pause().stop().destroy();

        // Opened again without the media server: the list comes from the saved file.
        hold(x -> MediaServer.send(x, 404, "text/plain", new byte[0]));
        assertEquals(EXPANDED, titles(open(PlaylistStatus.FRESH).get()));
    }

    @Test
    public void trackInfoShowsABundledTracksTagsAndTheLiveStreamsStatus() throws Exception {
        ActivityController<Audio516863> controller = open(PlaylistStatus.SAVED);
        // bundled stays fixed for the lambda on the wait below, while info is reassigned to later
        // dialogs.
        Dialog bundled = trackInfo(controller.get(), 0);
        Dialog info = bundled;
        assertEquals("Morning Silence", text(info, R.id.title_text));
        assertEquals("The Quiet Ones", text(info, R.id.artist_text));
        assertEquals("Bundled Hush", text(info, R.id.album_text));
        // For this bundled track the description line shows the file name, and the year line is
        // hidden.
        assertEquals("track1.wav", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.year_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        // The open info dialog is shown again after a rotation.
        controller.recreate();
        // After recreate() the test waits for both a new dialog and the expanded rows before it
        // checks the restored dialog.
        until(() -> ShadowDialog.getLatestDialog() != bundled && titles(controller.get()).equals(EXPANDED));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("The Quiet Ones", text(ShadowDialog.getLatestDialog(), R.id.artist_text));
        Audio516863 screen = controller.get();

        info = trackInfo(screen, 3);
        // The live stream's title line begins with its name followed by a blank line.
        assertTrue(text(info, R.id.title_text), text(info, R.id.title_text).startsWith("Silent Radio\n\n"));
        String status = text(info, R.id.shoutcast_text);
        assertTrue(status, status.startsWith("Stream online\nCurrent listeners: "));
        assertTrue(status, status.contains("Bitrate: 64 kbps"));

        // A lost connection is tried again next time; a server without the status page is not.
        AtomicBoolean lost = new AtomicBoolean(true);
        // While lost is true, every request fails with an IOException; after that, every request
        // gets a 404.
        hold(x -> {
            if (lost.get()) {
                throw new IOException("connection lost");
            }
            MediaServer.send(x, 404, "text/plain", new byte[0]);
        });
        List<Integer> askedAfter = new ArrayList<>();
        // Round 0 runs with the connection lost, rounds 1 and 2 get 404s. After each round the
        // test records how often "/7.html" has been asked for. Counts such as [1, 2, 2] pass: the
        // lost connection is retried, the 404 is not. Each round still shows the bare title and
        // hides the status line.
        for (int i = 0; i < 3; i++) {
            info = trackInfo(screen, 3);
            assertEquals("Silent Radio", text(info, R.id.title_text));
            assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
            askedAfter.add(Collections.frequency(asked, "/7.html"));
            // Only the first set changes anything; the later ones leave it false.
            lost.set(false);
        }
        assertTrue(askedAfter.toString(), askedAfter.get(0) > 0 && askedAfter.get(1) > askedAfter.get(0)
                && askedAfter.get(2).equals(askedAfter.get(1)));
    }

    @Test
    public void refreshExpandsAgainAndEndsItsSpinnerEvenWhenExpandingFails() throws Exception {
        Audio516863 screen = open(PlaylistStatus.SAVED).get();
        File file = app.getFileStreamPath("Audio516863_playlist.json");
        // Setting the time to 0 lets the check after Refresh prove the file was written again.
        assertTrue(file.setLastModified(0));
        MenuItem refresh = refresh(screen);
        assertNotNull(refresh.getActionView());
        // Refresh is done only when the spinner is gone and the manager reports SAVED.
        until(() -> refresh.getActionView() == null
                && Audio516863_PlaylistManager.getStatus(screen) == PlaylistStatus.SAVED);
        assertTrue(file.lastModified() > 0);
        assertEquals(EXPANDED, titles(screen));

        // An M3U list that cannot be had: the spinner ends, the list stays.
        hold(x -> MediaServer.send(x, 404, "text/plain", new byte[0]));
        MenuItem again = refresh(screen);
        until(() -> again.getActionView() == null);
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio516863_PlaylistManager.getStatus(screen));
        assertEquals(EXPANDED, titles(screen));
    }

    /** Opens the screen as the start does and lets it run until its manager reaches the status. */
    private ActivityController<Audio516863> open(PlaylistStatus status) {
        ActivityController<Audio516863> controller = launch(Audio516863.class);
        // Waiting on the status, not on rows, lets callers choose between an expanded-and-saved
        // list and one loaded from the file.
        until(() -> Audio516863_PlaylistManager.getStatus(app) == status);
        return controller;
    }

    /** Picks Refresh, the only item of the toolbar's menu, and returns it. */
    private static MenuItem refresh(Audio516863 screen) {
        // Refresh is reached through the Toolbar's own menu.
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        assertEquals(1, menu.size());
        // performIdentifierAction returns true only when an item with that id handled the action.
        assertTrue(menu.performIdentifierAction(R.id.refresh, 0));
        return menu.findItem(R.id.refresh);
    }

    /** Puts a server in the media server's place: it notes each path asked, the handler answers. */
    private void hold(HttpHandler handler) throws Exception {
        stopServers();
        standIn = holdTrackPort(x -> {
            // The path is recorded before the handler runs, so requests whose handler throws are
            // still counted.
            asked.add(x.getRequestURI().getPath());
            handler.handle(x);
        });
    }

    private void stopServers() {
        // The null checks and the clearing of each field let this run more than once without
        // stopping a server twice.
        if (server != null) {
            server.stop();
            server = null;
        }
        if (standIn != null) {
            // stop(0) stops the server without waiting for exchanges in progress.
            standIn.stop(0);
            standIn = null;
        }
    }
}
