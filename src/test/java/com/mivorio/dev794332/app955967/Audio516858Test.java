package com.mivorio.dev794332.app955967;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.net.BindException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import mediaserver.MediaServer;

/** Audio516858 as the start opens it: its playlist, Refresh, and Track info. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.ManagedDialogs.class)
public class Audio516858Test {
    private static final List<String> EXPANDED = List.of("Morning Silence", "Evening Silence",
            "Remote Silence", "Silent Radio", "Listed Silence One", "Listed Silence Two");
    private final Application app = RuntimeEnvironment.getApplication();
    private MediaServer server;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        // The app's URLs name port 8765; other runs on this machine may hold it for a while.
        for (int i = 0; server == null; i++) {
            try {
                server = MediaServer.start(8765);
            } catch (BindException busy) {
                if (i == 1800) {
                    throw busy;
                }
                Thread.sleep(100);
            }
        }
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void opensExpandedAndSavedPlaylistThenLoadsItFromTheFile() {
        ActivityController<Audio516858> first = open();
        assertEquals("Audio 516858", ((Toolbar) first.get().findViewById(R.id.toolbar)).getTitle());
        assertEquals(View.GONE, first.get().findViewById(R.id.music_controls).getVisibility());
        assertEquals(EXPANDED, rows(first.get()));
        until(() -> status() == PlaylistStatus.SAVED);
        first.pause().stop().destroy();

        ActivityController<Audio516858> again = open();
        assertEquals(EXPANDED, rows(again.get()));
        assertEquals(PlaylistStatus.FRESH, status());
    }

    @Test
    public void refreshExpandsThePlaylistAgain() throws Exception {
        Playlist.PlaylistBuilder saved = new Playlist.PlaylistBuilder(Audio516858.class.getName(), null);
        saved.addTracks(new String[] {"track1.wav"}, new String[] {"Old list"}, new String[] {""},
                new String[] {"ASSET"});
        new Playlist.PlaylistLoader(saved.build()).save(app, "Audio516858_playlist.json");
        ActivityController<Audio516858> screen = open();
        assertEquals(List.of("Old list"), rows(screen.get()));

        Menu menu = shadowOf(screen.get()).getOptionsMenu();
        assertEquals(1, menu.size());
        assertTrue(shadowOf(screen.get()).clickMenuItem(R.id.refresh));
        assertNotNull("spinner while expanding", menu.findItem(R.id.refresh).getActionView());
        until(() -> rows(screen.get()).size() == EXPANDED.size());
        assertEquals(EXPANDED, rows(screen.get()));
        assertNull(menu.findItem(R.id.refresh).getActionView());
        until(() -> status() == PlaylistStatus.SAVED);
    }

    @Test
    public void trackInfoShowsABundledTracksTagsAndTheLiveStreamsStatusAcrossRotation() {
        ActivityController<Audio516858> screen = open();
        Dialog info = trackInfo(screen.get(), 0);
        assertEquals("Morning Silence", text(info, R.id.title_text));
        assertEquals("The Quiet Ones", text(info, R.id.artist_text));
        assertEquals("Bundled Hush", text(info, R.id.album_text));
        assertEquals("2019", text(info, R.id.year_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        info.cancel();

        info = trackInfo(screen.get(), 3);
        assertTrue(text(info, R.id.title_text).startsWith("Silent Radio"));
        String status = text(info, R.id.shoutcast_text);
        assertTrue(status, status.startsWith("Stream online") && status.contains("Bitrate: "));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        assertEquals("A live stream", text(info, R.id.description_text));

        screen.recreate();
        AppHost.settle(300);
        Dialog restored = ShadowDialog.getLatestDialog();
        assertTrue(restored != info && restored.isShowing());
        assertEquals(status, text(restored, R.id.shoutcast_text));
    }

    /** Starts the screen as the start does and waits for its rows. */
    private ActivityController<Audio516858> open() {
        ActivityController<Audio516858> screen = Robolectric.buildActivity(Audio516858.class,
                new Intent(app, Audio516858.class)).setup();
        until(() -> !rows(screen.get()).isEmpty());
        return screen;
    }

    /** Long-presses a row, picks Track info, and waits for the info dialog. */
    private static Dialog trackInfo(Audio516858 screen, int row) {
        assertTrue(rowViews(screen).getChildAt(row).performLongClick());
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static ViewGroup rowViews(Audio516858 screen) {
        return (ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
    }

    private static List<String> rows(Audio516858 screen) {
        List<String> titles = new ArrayList<>();
        ViewGroup rows = rowViews(screen);
        for (int i = 0; i < rows.getChildCount(); i++) {
            titles.add(((TextView) rows.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private PlaylistStatus status() {
        return Audio516858_PlaylistManager.getStatus(app);
    }

    /** Lets the app and its services run until the condition holds (background work included). */
    private static void until(BooleanSupplier condition) {
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
            AppHost.settle(100);
        }
        assertTrue(condition.getAsBoolean());
    }
}
