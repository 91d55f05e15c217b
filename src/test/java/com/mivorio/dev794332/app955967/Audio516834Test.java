/*
 * Robolectric tests that open the Audio516834 screen the way the app's start does. They check the
 * four-row list, playback through the row taps and the player controls, and the shuffle and repeat
 * modes. They also cover ringtone, notification and alarm requests, sharing, the track info dialog
 * and rotation. Each test starts from a fresh AppHost and a launched screen, settled once. The
 * tests then drive the screen through its views, context items and menu items, and read the
 * outcome back from the AudioService instance, started intents, toasts, dialogs and shared
 * preferences. A media server is started only by tests that need remote tracks, and tearDown stops
 * it.
 */
package com.mivorio.dev794332.app955967;

import static com.mivorio.dev794332.app955967.AppHost.contextItem;
import static com.mivorio.dev794332.app955967.AppHost.grantSoundPermissions;
import static com.mivorio.dev794332.app955967.AppHost.launch;
import static com.mivorio.dev794332.app955967.AppHost.row;
import static com.mivorio.dev794332.app955967.AppHost.startMediaServer;
import static com.mivorio.dev794332.app955967.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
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

/** Audio516834 as the start opens it: its list, the player controls, modes, ringtones, share, info. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.ManagedDialogs.class)
public class Audio516834Test {
    /**
     * Prefix that the SetRingtoneService extra keys are built on, for example RINGTONE +
     * "RINGTONE_TYPE".
     */
    private static final String RINGTONE = "com.mivorio.dev794332.app955967.SetRingtoneService.";
    /**
     * Row titles in list order, so TITLES[i] is the title expected at row i and TITLES.length is
     * the row count.
     */
    private static final String[] TITLES = {"Morning Silence", "Evening Silence", "Remote Silence", "Silent Radio"};

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<Audio516834> controller;
    private Audio516834 screen;
    /**
     * Stays null unless a test starts the media server, which is why tearDown checks it.
     */
    private MediaServer server;

    @Before
    public void setUp() {
        AppHost.start();
        controller = launch(Audio516834.class);
        screen = controller.get();
        // Settles before any test body runs, so the list rows and the track title exist when the
        // tests first read them.
        AppHost.settle(300);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Clicks a view of the screen by id, then settles for 300 ms so the player's answer reaches
     * the controls before the next assertion.
     */
    private void click(int id) {
        screen.findViewById(id).performClick();
        AppHost.settle(300);
    }

    /** Picks Track info on the row; returns the info dialog, which belongs to the screen. */
    private Dialog trackInfo(int index) {
        Dialog info = AppHost.trackInfo(screen, index);
        // The dialog must be owned by the screen, or it would not be restored with it in the
        // rotation test.
        assertEquals(screen, info.getOwnerActivity());
        return info;
    }

    @Test
    public void opensWithTitleAndTracks() {
        assertEquals("Audio 516834", screen.getTitle().toString());
        for (int i = 0; i < TITLES.length; i++) {
            assertEquals(TITLES[i], text(row(screen, i), R.id.row_title));
        }
        // Asking for the row after the last title must give null, which proves the list holds
        // exactly four rows.
        assertNull(row(screen, TITLES.length));
        // Before anything plays, the track title shows the no_track string rather than a row's
        // title.
        assertEquals(screen.getString(R.string.no_track), text(screen, R.id.track_title));
        // Not an expandable playlist: no refresh.
        assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
    }

    @Test
    public void tappedRowPlaysAndControlsFollowThePlayer() throws Exception {
        server = startMediaServer();
        // Row 1 is tapped only after the media server is up.
        row(screen, 1).performClick();
        AppHost.settle(300);
        AudioService player = AppHost.service(AudioService.class);
        assertTrue(player.isPlaying());
        assertEquals(TITLES[1], text(screen, R.id.track_title));
        // The total time is shown as minutes and seconds; it must agree with the seek bar's
        // maximum of AppHost.TRACK_MILLIS checked below.
        assertEquals("0:05", text(screen, R.id.time_total));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        assertEquals(AppHost.TRACK_MILLIS, seekBar.getMax());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // The foreground notification's content intent must reopen this same screen class.
        Intent reopen = shadowOf(shadowOf(player).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Audio516834.class.getName(), reopen.getComponent().getClassName());

        // Idling 2500 ms moves the player on; the time label shows whole seconds only, so 2.5 s
        // reads "0:02" while the bar's progress is at least 2000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals("0:02", text(screen, R.id.time_current));
        assertTrue(seekBar.getProgress() >= 2000);
        // Pausing swaps the visible button from pause to play.
        click(R.id.pause);
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        // Next and then prev walk the list order, from row 1 to row 2 and back, and playing
        // resumes.
        click(R.id.next);
        assertEquals(TITLES[2], text(screen, R.id.track_title));
        click(R.id.prev);
        assertEquals(TITLES[1], text(screen, R.id.track_title));
        assertTrue(player.isPlaying());

        // Stop comes from the options menu, not a button, and resets the current time to "0:00".
        shadowOf(screen).clickMenuItem(R.id.stop);
        AppHost.settle(300);
        assertTrue(player.isStopped());
        assertEquals("0:00", text(screen, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatArePersistedAndHonoured() {
        // Each indicator click shows a toast for the new mode, so the latest toast is checked
        // right after each one.
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        // The modes are kept in the preferences file named after AudioActivity, as enum names
        // under PLAYLIST_MODE and REPEAT_MODE.
        android.content.SharedPreferences prefs =
                app.getSharedPreferences("com.mivorio.dev794332.app955967.AudioActivity", 0);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));

        // The saved modes must reach the player when a track is started from the list.
        row(screen, 0).performClick();
        AppHost.settle(300);
        AudioService player = AppHost.service(AudioService.class);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        // At the track's end the player repeats it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppHost.TRACK_MILLIS + 500));
        // After idling past the track's length plus 500 ms, ONE_TRACK repeat means the same first
        // title is still playing.
        AppHost.settle(300);
        assertTrue(player.isPlaying());
        assertEquals(TITLES[0], text(screen, R.id.track_title));
    }

    @Test
    public void ringtoneNotificationAndAlarmReachSetRingtoneService() {
        // No write-settings access yet: the dialog leads to the system screen, then to storage access.
        grantSoundPermissions(screen, 0, R.string.audio_context_menu_ringtone);
        // The storage permission request made during the grant steps uses request code 1.
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        // Each ringtone check consumes one started service, so the checks must follow the order of
        // the requests: types 1, 2 and 4 are RingtoneManager's ringtone, notification and alarm
        // types.
        assertRingtoneService(0, 1);

        contextItem(screen, 1, R.string.audio_context_menu_notification_sound);
        assertRingtoneService(1, 2);
        contextItem(screen, 2, R.string.audio_context_menu_alarm_sound);
        assertRingtoneService(2, 4);
        // Row 3 is the live stream, which cannot be made an alarm sound.
        contextItem(screen, 3, R.string.audio_context_menu_alarm_sound);
        // Nothing is started for the live stream; the refusal shows only as a toast naming the
        // alarm sound.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    /**
     * Takes the next started service and checks that it is SetRingtoneService, with the wanted
     * type, the track at that row and the fixed playlist folder.
     */
    private void assertRingtoneService(int index, int type) {
        // getNextStartedService removes the intent it returns, so every call moves on to the next
        // start.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), started.getComponent().getClassName());
        assertEquals(type, started.getIntExtra(RINGTONE + "RINGTONE_TYPE", 0));
        assertEquals(TITLES[index], ((AudioItem) started.getParcelableExtra(RINGTONE + "AUDIO_ITEM")).title);
        // The folder extra is the screen's name joined to the playlist folder name.
        assertEquals("Audio516834/playlist_955967_794332_516834", started.getStringExtra(RINGTONE + "AUDIO_FOLDER"));
    }

    @Test
    public void shareSendsTheTrackText() {
        // Row 2 is a remote track, so the shared text carries its URL after the title.
        contextItem(screen, 2, R.string.audio_context_menu_share);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Remote Silence http://localhost:8765/media/remote1.wav",
                send.getStringExtra(Intent.EXTRA_TEXT));

        // Once row 0 plays, sharing from the menu sends only "Listening to" and the title, with no
        // URL.
        row(screen, 0).performClick();
        AppHost.settle(300);
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to " + TITLES[0],
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTagsAndLiveStatus() throws Exception {
        // Row 0 is a bundled track whose tags fill the artist, album and year fields.
        Dialog info = trackInfo(0);
        assertEquals(TITLES[0], text(info, R.id.title_text));
        assertEquals("The Quiet Ones", text(info, R.id.artist_text));
        assertEquals("Bundled Hush", text(info, R.id.album_text));
        assertEquals("2019", text(info, R.id.year_text));
        // For a bundled track the stream status view is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        ShadowDialog.getLatestDialog().dismiss();

        // The live stream's status is read from the media server, so it is started before row 3's
        // info is asked for.
        server = startMediaServer();
        info = trackInfo(3);
        String nl = System.lineSeparator();
        // For the live stream the title is followed by two line separators and then further text.
        assertTrue(text(info, R.id.title_text).startsWith(TITLES[3] + nl + nl));
        // (listener counts: other runs on the machine may be listening to the stream)
        assertTrue(text(info, R.id.shoutcast_text).matches(String.join(nl, "Stream online",
                "Current listeners: \\d+ \\(\\d+ unique\\)", "Peak listeners: \\d+", "Max listeners: 32",
                "Bitrate: 64 kbps")));
        // The status text replaces the artist field, which stays hidden for the stream.
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void aTrackTheStartNamesPlaysOnceAndNotAgainOnRotation() {
        // The first screen is paused, stopped and destroyed first, so the AppHost helper can open
        // the screen again and report what plays.
        controller.pause().stop().destroy();
        // The track the start names must be TITLES[0], played once and not restarted when the
        // screen is recreated.
        assertEquals(TITLES[0], AppHost.playingAfterRotation(Audio516834.class));
    }

    @Test
    public void goToCurrentTrackAndInfoDialogKeptAcrossRotation() {
        // With nothing playing, the go-to-current-track menu item only shows a toast.
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        trackInfo(1);
        // Recreating the activity makes a new screen instance, so the field is read again from the
        // controller.
        controller.recreate();
        screen = controller.get();
        AppHost.settle(300);
        // The dialog still showing after recreation must belong to the new screen and hold row 1's
        // data.
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals(screen, info.getOwnerActivity());
        assertEquals(TITLES[1], text(info, R.id.title_text));
        assertEquals("2020", text(info, R.id.year_text));
        assertEquals(TITLES[1], text(row(screen, 1), R.id.row_title));
    }
}
