/*
 * Robolectric tests for the Audio516844 screen, whose playlist is expanded from a list on the
 * media server and saved as a JSON file. setUp starts the server before it opens the screen. It
 * then waits through open() until all six rows are shown, so every test begins with the list
 * loaded. The tests cover loading and reloading the saved list and the player controls, including
 * the seek bar and the blinking time. They also cover the shuffle and repeat modes, the ringtone
 * types, sharing, the track info dialog, refreshing the playlist and rotation. A single
 * AudioService reference, taken before the screen opens, is shared by every check in a test.
 */
package com.mivorio.dev794332.app955967;

import static com.mivorio.dev794332.app955967.AppHost.contextItem;
import static com.mivorio.dev794332.app955967.AppHost.grantSoundPermissions;
import static com.mivorio.dev794332.app955967.AppHost.launch;
import static com.mivorio.dev794332.app955967.AppHost.ok;
import static com.mivorio.dev794332.app955967.AppHost.row;
import static com.mivorio.dev794332.app955967.AppHost.rows;
import static com.mivorio.dev794332.app955967.AppHost.startMediaServer;
import static com.mivorio.dev794332.app955967.AppHost.text;
import static com.mivorio.dev794332.app955967.AppHost.trackInfo;
import static com.mivorio.dev794332.app955967.AppHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Toolbar;

import java.io.File;
import java.time.Duration;

import mediaserver.MediaServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The jobs of the Audio516844 screen, driven through the screen as the start opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.ManagedDialogs.class)
public class Audio516844Test {
    /**
     * Rows 4 and 5 come only from the expanded playlist; the first four match the other screens.
     */
    private static final String[] TITLES = {"Morning Silence", "Evening Silence", "Remote Silence",
            "Silent Radio", "Listed Silence One", "Listed Silence Two"};

    private final Application app = RuntimeEnvironment.getApplication();
    private MediaServer server;
    private ActivityController<Audio516844> controller;
    private Audio516844 screen;
    /**
     * Looked up once in setUp before the screen opens, and then used to watch playback across the
     * whole test.
     */
    private AudioService player;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        player = AppHost.service(AudioService.class);
        // The server must be running before open(), because the playlist is loaded from it.
        server = startMediaServer();
        open();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /** Opens the screen as the start does, and lets it load its playlist. */
    private void open() {
        // Reassigns controller and screen, so calling open() a second time replaces the first
        // screen in these fields.
        controller = launch(Audio516844.class);
        screen = controller.get();
        // Blocks until the list holds all six titles, which means the loading has finished.
        until(() -> rows(screen).getChildCount() == TITLES.length);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        AppHost.settle(300);
    }

    /**
     * Takes the next started activity, checks that it is a send action and returns its text extra.
     */
    private String sharedText() {
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void opensWithItsPlaylistExpandedAndSavedThenLoadsIt() {
        // The title is read from the screen's toolbar view.
        assertEquals("Audio 516844", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        for (int i = 0; i < TITLES.length; i++) {
            assertEquals(TITLES[i], text(row(screen, i), R.id.row_title));
        }
        assertEquals("No track", text(screen, R.id.track_title));
        // Loading alone is not enough: the status must reach SAVED before the JSON file in the
        // app's files directory is expected.
        until(() -> Audio516844_PlaylistManager.getStatus(screen) == PlaylistStatus.SAVED);
        assertTrue(new File(app.getFilesDir(), "Audio516844_playlist.json").exists());

        // opened again without the media server, the list comes from the saved file, not the M3U
        server.stop();
        // With the server stopped, row 5 can only come from the saved file.
        open();
        assertEquals(TITLES[5], text(row(screen, 5), R.id.row_title));
    }

    @Test
    public void tappedRowPlaysAndTheControlsDriveThePlayer() {
        // Labels are read from the decor view, so any view in the window can be found.
        View window = screen.getWindow().getDecorView();
        row(screen, 1).performClick();
        until(player::isPlaying);
        assertEquals(TITLES[1], text(window, R.id.track_title));
        assertEquals("0:05", text(window, R.id.time_total));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertEquals(AppHost.TRACK_MILLIS, seekBar.getMax());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // Calls the seek bar listener directly with fromUser true, as a drag would, to move the
        // player to 2000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        AppHost.settle(300);
        // The player's position and the label, whole seconds as "0:02", both follow the seek.
        assertTrue(player.getPosition() >= 2000);
        assertEquals("0:02", text(window, R.id.time_current));

        click(R.id.pause);
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // paused, the current time blinks (each half-second tick flips it); playing, it stays shown
        View time = window.findViewById(R.id.time_current);
        // One 500 ms tick is run first, so the visibility recorded next is taken between two
        // flips.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        int shown = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The next tick must flip the visibility, which shows the label blinking.
        assertNotEquals(shown, time.getVisibility());
        click(R.id.next);
        until(player::isPlaying);
        assertEquals(TITLES[2], text(window, R.id.track_title));
        // While playing, two ticks in a row leave the label visible, so it is not blinking.
        for (int tick = 0; tick < 2; tick++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(View.VISIBLE, time.getVisibility());
        }
        click(R.id.prev);
        until(player::isPlaying);
        // After prev, the player itself, not only the label, must be back on row 1.
        assertEquals(TITLES[1], player.getCurrentItem().title);

        // the player's notification reopens this screen
        Intent reopen = shadowOf(shadowOf(player).getLastForegroundNotification().contentIntent)
                .getSavedIntent();
        assertEquals(Audio516844.class.getName(), reopen.getComponent().getClassName());
        // Stopping from the menu clears the track title to an empty string.
        shadowOf(screen).clickMenuItem(R.id.stop);
        AppHost.settle(300);
        assertTrue(player.isStopped());
        assertEquals("", text(window, R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatAreShownKeptAndPassedToThePlayer() {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        // Both indicators save their mode into the AudioActivity preferences as enum names.
        SharedPreferences prefs = app.getSharedPreferences("com.mivorio.dev794332.app955967.AudioActivity", 0);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));

        row(screen, 0).performClick();
        until(player::isPlaying);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        // at the track's end the player plays it again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppHost.TRACK_MILLIS + 100));
        // Idling 100 ms past the track's length reaches its end, and then the test waits for
        // playback to resume.
        until(player::isPlaying);
        assertEquals(TITLES[0], player.getCurrentItem().title);
        // A position below the track's length shows the track started over rather than running on.
        assertTrue(player.getPosition() < AppHost.TRACK_MILLIS);

        // The menu item changes the player's mode and the saved preference together.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
    }

    @Test
    public void soundsReachSetRingtoneServiceAfterThePermissionSteps() {
        // first the system page that allows writing settings, then the storage permission
        grantSoundPermissions(screen, 0, R.string.audio_context_menu_ringtone);
        // with both granted, the other two go straight on
        contextItem(screen, 1, R.string.audio_context_menu_notification_sound);
        contextItem(screen, 2, R.string.audio_context_menu_alarm_sound);
        // After the three requests, the test waits until the system default sound is set for each
        // type, ringtone, notification and alarm.
        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
                RingtoneManager.TYPE_ALARM}) {
            until(() -> RingtoneManager.getActualDefaultRingtoneUri(app, type) != null);
        }
        // a live stream is refused
        contextItem(screen, 3, R.string.audio_context_menu_alarm_sound);
        // The live stream row is refused with a toast instead of being set as a sound.
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheTrackText() {
        contextItem(screen, 2, R.string.audio_context_menu_share);
        // The remote track's URL is built from the server's base URL, not a fixed host.
        assertEquals("Listening to Remote Silence " + server.getBaseUrl() + "/media/remote1.wav", sharedText());
        row(screen, 0).performClick();
        until(player::isPlaying);
        shadowOf(screen).clickMenuItem(R.id.share);
        // A playing bundled track is shared by title only.
        assertEquals("Listening to Morning Silence", sharedText());
    }

    @Test
    public void trackInfoShowsTheTagsOfABundledTrackAndTheStatusOfTheLiveStream() {
        // Row 0 is bundled, so its tags and description fill the dialog and the stream status
        // stays hidden.
        Dialog info = trackInfo(screen, 0);
        assertEquals(TITLES[0], text(info, R.id.title_text));
        assertEquals("The Quiet Ones", text(info, R.id.artist_text));
        assertEquals("Bundled Hush", text(info, R.id.album_text));
        assertEquals("2019", text(info, R.id.year_text));
        assertEquals("A bundled track", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        // Closing with OK must clear the screen's showingTrackInfo flag.
        ok(info);
        assertFalse(screen.showingTrackInfo);

        // the live stream: its server's status, and the song it plays after the title
        info = trackInfo(screen, 3);
        // The live stream's title is followed by a blank line and then the song it is playing,
        // from either of two server tracks.
        assertTrue(text(info, R.id.title_text).matches(TITLES[3] + "\n\n(Remote|Listed) Silence.*"));
        // The listener counts are exact here; the bitrate number and " kbps" are removed from the
        // end so that the rest of the text can be compared whole.
        assertEquals("Stream online\nCurrent listeners: 0 (0 unique)\nPeak listeners: 0\nMax listeners: 32\nBitrate: ",
                text(info, R.id.shoutcast_text).replaceAll("\\d+ kbps$", ""));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void refreshExpandsThePlaylistAgain() {
        // The first expansion must be saved before the file can be deleted.
        until(() -> Audio516844_PlaylistManager.getStatus(screen) == PlaylistStatus.SAVED);
        File saved = new File(app.getFilesDir(), "Audio516844_playlist.json");
        // The delete must succeed, so the wait below can only end once refresh has written the
        // file again.
        assertTrue(saved.delete());
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The refresh menu item starts a service whose action ends in
        // PlaylistManager.action.EXPAND; peekNextStartedService reads it without removing it.
        assertTrue(shadowOf(app).peekNextStartedService().getAction().endsWith("PlaylistManager.action.EXPAND"));
        // Waits for the status and the file together, since the file is missing until the new
        // expansion is saved.
        until(() -> Audio516844_PlaylistManager.getStatus(screen) == PlaylistStatus.SAVED && saved.exists());
        assertEquals(TITLES[4], text(row(screen, 4), R.id.row_title));
    }

    @Test
    public void goToCurrentTrackAndAnInfoDialogThatSurvivesRotation() {
        // With nothing playing, the menu item answers with the no-current-track toast.
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        trackInfo(screen, 1);
        // The dialog opened for row 1 must still show after recreation, with that row's title and
        // year.
        controller.recreate();
        screen = controller.get();
        // The main looper is idled so the recreated screen can show its dialog again before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals(TITLES[1], text(info, R.id.title_text));
        assertEquals("2020", text(info, R.id.year_text));
    }
}
