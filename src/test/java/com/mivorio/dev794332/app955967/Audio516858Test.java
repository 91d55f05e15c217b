/*
 * Robolectric tests that launch the Audio516858 screen through AppHost while a local media server
 * runs, then check its toolbar, playlist rows, Refresh menu item and Track info dialog. Each test
 * prepares AppHost and starts a fresh media server in setUp, and stops that server in tearDown.
 * open() returns only once the screen shows at least one row. status() reads the playlist
 * manager's status through the application context, so tests can wait for the playlist to be saved
 * or see that it came from the file.
 */
package com.mivorio.dev794332.app955967;

import static com.mivorio.dev794332.app955967.AppHost.launch;
import static com.mivorio.dev794332.app955967.AppHost.startMediaServer;
import static com.mivorio.dev794332.app955967.AppHost.text;
import static com.mivorio.dev794332.app955967.AppHost.titles;
import static com.mivorio.dev794332.app955967.AppHost.trackInfo;
import static com.mivorio.dev794332.app955967.AppHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.view.Menu;
import android.view.View;
import android.widget.Toolbar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import mediaserver.MediaServer;

/** Audio516858 as the start opens it: its playlist, Refresh, and Track info. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.ManagedDialogs.class)
public class Audio516858Test {
    /**
     * The six titles the screen shows once its playlist is expanded; they are compared as a list,
     * so order matters as well as content.
     */
    private static final List<String> EXPANDED = List.of("Morning Silence", "Evening Silence",
            "Remote Silence", "Silent Radio", "Listed Silence One", "Listed Silence Two");
    private final Application app = RuntimeEnvironment.getApplication();
    private MediaServer server;

    @Before
    public void setUp() throws Exception {
        // Runs before the media server is started, and again before every test; the server it
        // returns is kept so tearDown can stop it.
        AppHost.start();
        server = startMediaServer();
    }

    @After
    public void tearDown() {
        // Stopped after every test, so each test talks to its own server.
        server.stop();
    }

    @Test
    public void opensExpandedAndSavedPlaylistThenLoadsItFromTheFile() {
        ActivityController<Audio516858> first = open();
        assertEquals("Audio 516858", ((Toolbar) first.get().findViewById(R.id.toolbar)).getTitle());
        // The music controls stay hidden on a fresh launch, before anything is played.
        assertEquals(View.GONE, first.get().findViewById(R.id.music_controls).getVisibility());
        assertEquals(EXPANDED, titles(first.get()));
        // Waits for SAVED before destroying the screen, so the playlist file exists when the
        // screen is opened again.
        until(() -> status() == PlaylistStatus.SAVED);
        first.pause().stop().destroy();

        ActivityController<Audio516858> again = open();
        assertEquals(EXPANDED, titles(again.get()));
        // FRESH rather than SAVED on the second launch shows the list was read back from the file
        // instead of being expanded again.
        assertEquals(PlaylistStatus.FRESH, status());
    }

    @Test
    public void refreshExpandsThePlaylistAgain() throws Exception {
        // A one-track playlist under the screen's class name, saved under the file name the screen
        // loads from; opening then shows "Old list", which proves Refresh replaced it.
        Playlist.PlaylistBuilder saved = new Playlist.PlaylistBuilder(Audio516858.class.getName(), null);
        saved.addTracks(new String[] {"track1.wav"}, new String[] {"Old list"}, new String[] {""},
                new String[] {"ASSET"});
        new Playlist.PlaylistLoader(saved.build()).save(app, "Audio516858_playlist.json");
        ActivityController<Audio516858> screen = open();
        assertEquals(List.of("Old list"), titles(screen.get()));

        Menu menu = shadowOf(screen.get()).getOptionsMenu();
        // The options menu holds exactly one item, Refresh.
        assertEquals(1, menu.size());
        assertTrue(shadowOf(screen.get()).clickMenuItem(R.id.refresh));
        // While expanding, Refresh carries an action view as its spinner; it is cleared again once
        // the rows are in.
        assertNotNull("spinner while expanding", menu.findItem(R.id.refresh).getActionView());
        // Waits on the row count, then compares titles in order.
        until(() -> titles(screen.get()).size() == EXPANDED.size());
        assertEquals(EXPANDED, titles(screen.get()));
        assertNull(menu.findItem(R.id.refresh).getActionView());
        // The test ends only once the refreshed list has been saved.
        until(() -> status() == PlaylistStatus.SAVED);
    }

    @Test
    public void trackInfoShowsABundledTracksTagsAndTheLiveStreamsStatusAcrossRotation() {
        ActivityController<Audio516858> screen = open();
        // Row 0 is a bundled track: its tags fill the dialog and the stream status line stays
        // hidden.
        Dialog info = trackInfo(screen.get(), 0);
        assertEquals("Morning Silence", text(info, R.id.title_text));
        assertEquals("The Quiet Ones", text(info, R.id.artist_text));
        assertEquals("Bundled Hush", text(info, R.id.album_text));
        assertEquals("2019", text(info, R.id.year_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        info.cancel();

        // Row 3 is the live stream: a status line with bitrate and a description appear, and the
        // artist line is hidden.
        info = trackInfo(screen.get(), 3);
        assertTrue(text(info, R.id.title_text).startsWith("Silent Radio"));
        String status = text(info, R.id.shoutcast_text);
        assertTrue(status, status.startsWith("Stream online") && status.contains("Bitrate: "));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        assertEquals("A live stream", text(info, R.id.description_text));

        // recreate() stands for a rotation; settle(300) gives the screen time to show the dialog
        // again, which must be a new, showing instance with the same status text.
        screen.recreate();
        AppHost.settle(300);
        Dialog restored = ShadowDialog.getLatestDialog();
        assertTrue(restored != info && restored.isShowing());
        assertEquals(status, text(restored, R.id.shoutcast_text));
    }

    /** Starts the screen as the start does and waits for its rows. */
    private ActivityController<Audio516858> open() {
        // launch() returns at once; the wait below holds until the playlist has reached the rows.
        ActivityController<Audio516858> screen = launch(Audio516858.class);
        until(() -> !titles(screen.get()).isEmpty());
        return screen;
    }

    private PlaylistStatus status() {
        return Audio516858_PlaylistManager.getStatus(app);
    }
}
