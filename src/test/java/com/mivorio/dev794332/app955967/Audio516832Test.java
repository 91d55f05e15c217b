/*
 * Drives Audio516832 under Robolectric, launched as the app's start launches it, against a
 * MediaServer that setUp starts for every test and tearDown stops. The open helper launches the
 * screen and waits until the list has rows. After that, most actions are followed by AppHost.until
 * polls on the player, the views or the system sound settings instead of fixed settles. The tests
 * cover the expanded and saved playlist, the player controls, the persisted modes, ringtone
 * setting, sharing, track info, refresh and rotation.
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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;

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

/** Audio516832 as the start opens it: an expandable playlist, the player, ringtones, sharing, track info. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.ManagedDialogs.class)
public class Audio516832Test {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Started for every test because the first expansion needs it; one test stops it early to show
     * that a later start loads the saved list instead.
     */
    private MediaServer server;
    private ActivityController<Audio516832> controller;
    private Audio516832 screen;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        server = startMediaServer();
        open();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Launches the screen as the start does and waits until its list shows the playlist. */
    private void open() {
        controller = launch(Audio516832.class);
        screen = controller.get();
        // Rows appear only after the playlist is expanded, so open polls until the list has
        // children rather than settling for a fixed time.
        until(() -> rows(screen).getChildCount() > 0);
    }

    private AudioService player() {
        return AppHost.service(AudioService.class);
    }

    private void click(int id) {
        // Performs the click without waiting; callers either poll with until afterwards or read a
        // toast that shows at once.
        screen.findViewById(id).performClick();
    }

    private void idle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void opensOnItsExpandedPlaylistAndLaterOnTheSavedOne() {
        assertEquals("Audio 516832", screen.getActionBar().getTitle().toString());
        // Two bundled tracks, a remote file, the live stream, and the M3U list's two tracks in its place.
        assertEquals(6, rows(screen).getChildCount());
        assertEquals("Listed Silence One", text(row(screen, 4), R.id.row_title));
        assertEquals(PlaylistStatus.SAVED, Audio516832_PlaylistManager.getStatus(screen));

        // A new start loads the saved file: without the server, expanding could not give the list.
        controller.pause().stop().destroy();
        server.stop();
        open();
        assertEquals(6, rows(screen).getChildCount());
        assertEquals("Listed Silence Two", text(row(screen, 5), R.id.row_title));
    }

    @Test
    public void aTappedRowPlaysAndTheControlsFollowThePlayer() {
        row(screen, 0).performClick();
        // Playback starts asynchronously, so the test waits for isPlaying before letting 2500 ms
        // pass, which makes the current time read 0:02.
        until(() -> player().isPlaying());
        idle(2500);
        assertEquals("Morning Silence", text(screen, R.id.track_title));
        assertEquals("0:05", text(screen, R.id.time_total));
        assertEquals("0:02", text(screen, R.id.time_current));
        assertEquals(AppHost.TRACK_MILLIS, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        // The notification's content intent must target this screen's class, so that opening it
        // returns to Audio516832.
        Intent reopen = shadowOf(shadowOf(player()).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Audio516832.class.getName(), reopen.getComponent().getClassName());

        click(R.id.pause);
        // Each step waits until both the player's state and the views agree, because the test
        // cannot assume they update together.
        until(() -> player().isPaused() && screen.findViewById(R.id.play).getVisibility() == View.VISIBLE);
        click(R.id.next);
        until(() -> player().isPlaying() && "Evening Silence".equals(text(screen, R.id.track_title)));
        click(R.id.prev);
        until(() -> player().isPlaying() && "Morning Silence".equals(text(screen, R.id.track_title)));
        // clickMenuItem goes through the shadow's options menu instead of calling
        // onOptionsItemSelected directly.
        shadowOf(screen).clickMenuItem(R.id.stop);
        until(() -> player().isStopped());
    }

    @Test
    public void shuffleAndRepeatToastPersistAndReachThePlayer() {
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // The preferences name is the same AudioActivity one that Audio516817 uses, with the same
        // keys.
        SharedPreferences modes = app.getSharedPreferences("com.mivorio.dev794332.app955967.AudioActivity", 0);
        assertEquals("ONE_TRACK", modes.getString("REPEAT_MODE", null));
        assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());

        // At the track's end the player plays the same track again.
        row(screen, 0).performClick();
        until(() -> player().isPlaying());
        String title = player().getTrackTitle();
        // Idles one second past the track's end. A position of at most 1000 ms with the same title
        // shows the track started over instead of moving on, even with shuffle on.
        idle(AppHost.TRACK_MILLIS + 1000);
        assertTrue(player().isPlaying() && player().getPosition() <= 1000);
        assertEquals(title, player().getTrackTitle());
    }

    @Test
    public void ringtoneNotificationAndAlarmReachSetRingtoneService() {
        // First the permission to write settings, on the system's settings screen, then the storage permission.
        grantSoundPermissions(screen, 0, R.string.audio_context_menu_ringtone);
        // Each sound is confirmed by a non-null system default URI of its type, polled because the
        // service finishes later.
        until(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);

        // With both permissions held, the sound is set at once.
        contextItem(screen, 1, R.string.audio_context_menu_notification_sound);
        until(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null);
        contextItem(screen, 2, R.string.audio_context_menu_alarm_sound);
        until(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM) != null);
    }

    @Test
    public void shareSendsTheTrackText() {
        contextItem(screen, 0, R.string.audio_context_menu_share);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Morning Silence", send.getStringExtra(Intent.EXTRA_TEXT));

        // The menu's Share names what the player plays, with its address.
        row(screen, 2).performClick();
        until(() -> player().isPlaying());
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Remote Silence http://localhost:8765/media/remote1.wav",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTheTagsOfABundledTrackAndTheStatusOfTheLiveStream() {
        Dialog info = trackInfo(screen, 0);
        assertEquals("Morning Silence", text(info, R.id.title_text));
        assertEquals("The Quiet Ones", text(info, R.id.artist_text));
        assertEquals("Bundled Hush", text(info, R.id.album_text));
        assertEquals("2019", text(info, R.id.year_text));
        assertEquals("A bundled track", text(info, R.id.description_text));
        ok(info);

        info = trackInfo(screen, 3);
        String status = text(info, R.id.shoutcast_text);
        assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online)));
        assertTrue(status, status.contains("Bitrate:"));
    }

    @Test
    public void refreshExpandsThePlaylistAgain() {
        PlaylistAdapter list = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        // Keeps the old item object so the wait below can recognise a new expansion by identity;
        // the titles are the same after refresh.
        AudioItem listed = list.getItem(4);
        // The refresh starts the playlist manager with the EXPAND action; peek leaves that start
        // queued.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertEquals("com.mivorio.dev794332.app955967.Audio516832.PlaylistManager.action.EXPAND",
                shadowOf(app).peekNextStartedService().getAction());
        // The list shows the tracks of a new expansion, saved again.
        until(() -> list.getItem(4) != listed
                && Audio516832_PlaylistManager.getStatus(screen) == PlaylistStatus.SAVED);
        assertEquals(6, rows(screen).getChildCount());
        assertEquals("Listed Silence One", list.getItem(4).title);
    }

    @Test
    public void goToCurrentTrackAndAnOpenInfoDialogSurvivesRotation() {
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        // Opens row 1's dialog and recreates the activity as on rotation. The restored dialog must
        // be showing, belong to the new screen and keep row 1's tags.
        trackInfo(screen, 1);
        controller.recreate();
        screen = controller.get();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing() && info.getOwnerActivity() == screen);
        assertEquals("Evening Silence", text(info, R.id.title_text));
        assertEquals("The Quiet Ones", text(info, R.id.artist_text));
    }
}
