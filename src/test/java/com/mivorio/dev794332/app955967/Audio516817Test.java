/*
 * Drives Audio516817 under Robolectric, launched the way the app's start launches it, and checks
 * its track list, the player controls, shuffle and repeat modes, ringtone setting, sharing, track
 * info and rotation. Each test begins in setUp, which starts AppHost, launches the screen and
 * settles. Tests that need the remote file or the live stream start a MediaServer, and tearDown
 * stops it. The player is reached through AppHost.service(AudioService.class). The click and menu
 * helpers settle through AppHost, while idle advances the main looper's clock so that playback
 * time passes before the assertions.
 */
package com.mivorio.dev794332.app955967;

import static com.mivorio.dev794332.app955967.AppHost.contextItem;
import static com.mivorio.dev794332.app955967.AppHost.grantSoundPermissions;
import static com.mivorio.dev794332.app955967.AppHost.launch;
import static com.mivorio.dev794332.app955967.AppHost.ok;
import static com.mivorio.dev794332.app955967.AppHost.row;
import static com.mivorio.dev794332.app955967.AppHost.startMediaServer;
import static com.mivorio.dev794332.app955967.AppHost.text;
import static com.mivorio.dev794332.app955967.AppHost.trackInfo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Toolbar;

import com.sun.net.httpserver.HttpServer;

import java.time.Duration;

import mediaserver.MediaServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Audio516817, the app's start, as the launcher opens it: list, player, modes, sounds, share, info. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.ManagedDialogs.class)
public class Audio516817Test {
    /**
     * Prefix of the extra keys on the SetRingtoneService intent; setsSound appends RINGTONE_TYPE,
     * AUDIO_ITEM or AUDIO_FOLDER to it.
     */
    private static final String RINGTONE = "com.mivorio.dev794332.app955967.SetRingtoneService.";
    /**
     * Expected row titles in list order. An index here is also the row position passed to row,
     * contextItem and setsSound, so index 3 is the live stream.
     */
    private static final String[] TITLES = {"Morning Silence", "Evening Silence", "Remote Silence", "Silent Radio"};

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<Audio516817> controller;
    private Audio516817 screen;
    /**
     * Set only by the tests that serve remote tracks and null in the others, which is why tearDown
     * checks it.
     */
    private MediaServer server;

    @Before
    public void setUp() {
        AppHost.start();
        controller = launch(Audio516817.class);
        screen = controller.get();
        // Settling here lets the screen's startup work run, since opensWithItsTitleAndTracks reads
        // the bound player's playlist with no further wait.
        AppHost.settle(300);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    private AudioService player() {
        return AppHost.service(AudioService.class);
    }

    /**
     * Clicks by view id and then settles, so the player's state and the redrawn controls can be
     * asserted on the next line.
     */
    private void click(int id) {
        screen.findViewById(id).performClick();
        AppHost.settle(300);
    }

    /**
     * Calls onOptionsItemSelected directly with a RoboMenuItem that carries only the id, bypassing
     * the inflated menu, and then settles.
     */
    private void menu(int id) {
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        AppHost.settle(300);
    }

    /**
     * Advances the main looper's clock by millis and runs everything that falls due in that span;
     * for example, 2500 ms moves the current time to 0:02.
     */
    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void opensWithItsTitleAndTracks() {
        assertEquals("Audio 516817", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        for (int i = 0; i < TITLES.length; i++) {
            assertEquals(TITLES[i], text(row(screen, i), R.id.row_title));
        }
        assertEquals("A live stream", text(row(screen, 3), R.id.row_description));
        assertEquals("No track", text(screen, R.id.track_title));
        // Not expandable: no Refresh item; the player took the screen's playlist when it bound.
        assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
        // The playlist id equals the activity's class name, which is how the test knows the player
        // holds this screen's list.
        assertEquals(Audio516817.class.getName(), player().getPlaylist().id);
    }

    @Test
    public void rowPlaysAndTheControlsFollowThePlayer() throws Exception {
        server = startMediaServer();
        row(screen, 1).performClick();
        AppHost.settle(300);
        assertTrue(player().isPlaying());
        assertEquals("Evening Silence", text(screen, R.id.track_title));
        assertEquals("0:05", text(screen, R.id.time_total));
        // After 2500 ms of play the current time reads 0:02, and the seek bar progress, kept in
        // milliseconds, gives 2500 / 1000 = 2 by integer division.
        idle(2500);
        assertEquals("0:02", text(screen, R.id.time_current));
        // The seek bar's maximum is the track length in milliseconds, the same length that
        // time_total shows as 0:05.
        assertEquals(AppHost.TRACK_MILLIS, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertEquals(2, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() / 1000);

        click(R.id.pause);
        assertTrue(player().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // Next goes from row 1 to row 2 and prev returns to row 1. Afterwards the pause button is
        // visible again, so changing track resumed playback that had been paused.
        click(R.id.next);
        assertEquals("Remote Silence", text(screen, R.id.track_title));
        click(R.id.prev);
        assertEquals("Evening Silence", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        // The player's notification reopens the screen on the playing track.
        Intent open = shadowOf(shadowOf(player()).getLastForegroundNotification().contentIntent).getSavedIntent();
        // Building a second activity from the saved intent alone checks that the intent carries
        // enough to show the playing track.
        Activity reopened = Robolectric.buildActivity(Audio516817.class, open).setup().get();
        AppHost.settle(300);
        assertEquals("Evening Silence", text(reopened, R.id.track_title));

        // Stop through the menu also resets the current time to 0:00, unlike pause.
        menu(R.id.stop);
        assertTrue(player().isStopped());
        assertEquals("0:00", text(screen, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatToastPersistAndReachThePlayer() {
        // The modes are stored under the AudioActivity preferences name, not one named after this
        // screen; mode 0 opens them as private.
        SharedPreferences prefs = app.getSharedPreferences("com.mivorio.dev794332.app955967.AudioActivity", 0);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
        // Each repeat click moves one step through ONE_TRACK, ALL_TRACKS and OFF, and each step
        // checks the toast, the stored name and the player's mode. After three clicks the mode is
        // back to OFF.
        String[] toasts = {"Repeating current song", "Repeating all songs", "Repeat off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS,
                Playlist.RepeatMode.OFF};
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i].name(), prefs.getString("REPEAT_MODE", null));
            assertEquals(modes[i], player().getRepeatMode());
        }
        // The menu sets them too; the player honours them at a track's end; a later screen reads them.
        menu(R.id.repeat_mode_single);
        row(screen, 1).performClick();
        AppHost.settle(300);
        // Idling 500 ms past the track's length carries playback over its end. With single repeat
        // from the menu step, the player is still playing and still on Evening Silence.
        idle(AppHost.TRACK_MILLIS + 500);
        assertTrue(player().isPlaying());
        assertEquals("Evening Silence", player().getTrackTitle());
        // A fresh activity, built without the launch helper, reads the stored modes into its
        // options menu: single repeat from the menu step and shuffle from the first click.
        Activity next = Robolectric.buildActivity(Audio516817.class).setup().get();
        assertTrue(shadowOf(next).getOptionsMenu().findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(shadowOf(next).getOptionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
    }

    /** SetRingtoneService is started for the row's track and, run, makes it the default of the type. */
    private void setsSound(int index, int type) {
        // peekNextStartedService reads the queued start without removing it, so the intent is
        // checked before the service runs.
        Intent intent = shadowOf(app).peekNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
        assertEquals(type, intent.getIntExtra(RINGTONE + "RINGTONE_TYPE", 0));
        assertEquals(TITLES[index], ((AudioItem) intent.getParcelableExtra(RINGTONE + "AUDIO_ITEM")).title);
        assertEquals("Audio516817/playlist_955967_794332_516817", intent.getStringExtra(RINGTONE + "AUDIO_FOLDER"));
        // The long settle gives the service time to finish, after which a default URI of the given
        // type exists.
        AppHost.settle(5000);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, type));
    }

    @Test
    public void soundsGoThroughThePermissionStepsToSetRingtoneService() {
        // First the system settings grant, asked for in a dialog, then the storage permission.
        grantSoundPermissions(screen, 0, R.string.audio_context_menu_ringtone);
        setsSound(0, RingtoneManager.TYPE_RINGTONE);
        // Granted now: notification and alarm go straight on.
        contextItem(screen, 1, R.string.audio_context_menu_notification_sound);
        setsSound(1, RingtoneManager.TYPE_NOTIFICATION);
        contextItem(screen, 1, R.string.audio_context_menu_alarm_sound);
        setsSound(1, RingtoneManager.TYPE_ALARM);
        // A live stream has no end to copy.
        contextItem(screen, 3, R.string.audio_context_menu_alarm_sound);
        // No service start is queued for the stream; the refusal shows only as a toast.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheTrackText() {
        contextItem(screen, 2, R.string.audio_context_menu_share);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Text for the remote file ends with its address on the local media server, while the
        // bundled track in the later step gets only its title.
        assertEquals("Listening to Remote Silence http://localhost:8765/media/remote1.wav",
                send.getStringExtra(Intent.EXTRA_TEXT));
        // The menu's Share names what the player plays, else the app.
        menu(R.id.share);
        // With nothing playing, the menu's share falls back to the app name, which here gives
        // "Listening to Audio".
        assertEquals("Listening to Audio", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        row(screen, 0).performClick();
        AppHost.settle(300);
        menu(R.id.share);
        assertEquals("Listening to Morning Silence",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTheTagsOfABundledTrackAndTheStatusOfTheLiveStream() throws Exception {
        Dialog info = trackInfo(screen, 0);
        assertEquals("Morning Silence", text(info, R.id.title_text));
        assertEquals("The Quiet Ones", text(info, R.id.artist_text));
        assertEquals("Bundled Hush", text(info, R.id.album_text));
        assertEquals("2019", text(info, R.id.year_text));
        assertEquals("A bundled track", text(info, R.id.description_text));
        ok(info);

        server = startMediaServer();
        // The stream's status comes from the media server, so the server starts just before the
        // dialog. Only the prefix and the presence of a bitrate are checked.
        String status = text(trackInfo(screen, 3), R.id.shoutcast_text);
        assertTrue(status, status.startsWith("Stream online"));
        assertTrue(status, status.contains("Bitrate: "));
    }

    @Test
    public void trackInfoOfARemoteFileShowsTheTagsItServes() throws Exception {
        server = startMediaServer();
        // These tags are the ones the media server serves for the remote file, so the server must
        // be running before the dialog opens.
        Dialog info = trackInfo(screen, 2);
        assertEquals("Remote Silence", text(info, R.id.title_text));
        assertEquals("Far Away Trio", text(info, R.id.artist_text));
        assertEquals("Served Hush", text(info, R.id.album_text));
        assertEquals("2021", text(info, R.id.year_text));
    }

    @Test
    public void totalTimeIsTheFilesLengthAndTheLiveStreamHasNone() throws Exception {
        server = startMediaServer();
        row(screen, 2).performClick();
        AppHost.settle(300);
        // The remote file's total reads 0:03. The stream then shows 0:00 because it has no length,
        // and after twice a track's length it is still playing rather than ending.
        assertEquals("0:03", text(screen, R.id.time_total));
        row(screen, 3).performClick();
        AppHost.settle(300);
        assertEquals("0:00", text(screen, R.id.time_total));
        idle(2 * AppHost.TRACK_MILLIS);
        assertTrue(player().isPlaying());
        assertEquals("Silent Radio", player().getTrackTitle());
    }

    @Test
    public void aFileThatCannotBeFetchedEndsInThePlayersError() throws Exception {
        // Holds the track port with a server that answers every request with 404 and an empty
        // body, so fetching Remote Silence fails.
        HttpServer missing = AppHost.holdTrackPort(x -> MediaServer.send(x, 404, "text/plain", new byte[0]));
        try {
            row(screen, 2).performClick();
            AppHost.settle(300);
        } finally {
            missing.stop(0);
        }
        // The failure leaves the player stopped and puts the error text in the title view in place
        // of a track title.
        assertTrue(player().isStopped());
        assertEquals("Cannot play Remote Silence", text(screen, R.id.track_title));
    }

    @Test
    public void aRowPlaysAgainAfterStop() {
        row(screen, 0).performClick();
        AppHost.settle(300);
        menu(R.id.stop);
        assertTrue(player().isStopped());
        row(screen, 1).performClick();
        AppHost.settle(300);
        assertTrue(player().isPlaying());
        assertEquals("Evening Silence", text(screen, R.id.track_title));
    }

    @Test
    public void aTrackTheStartNamesPlaysOnceAndNotAgainOnRotation() {
        // The screen from setUp is paused, stopped and destroyed first, so only the activity that
        // AppHost.playingAfterRotation builds is alive while the start's track is checked.
        controller.pause().stop().destroy();
        assertEquals(TITLES[0], AppHost.playingAfterRotation(Audio516817.class));
    }

    @Test
    public void goToCurrentTrackAnswersAndAnOpenInfoDialogSurvivesRotation() {
        menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        trackInfo(screen, 1);
        // Recreating stands in for a rotation. The dialog opened on row 1 must be showing again,
        // owned by the new activity and filled with row 1's tags.
        controller.recreate();
        screen = controller.get();
        AppHost.settle(300);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertSame(screen, info.getOwnerActivity());
        assertEquals("Evening Silence", text(info, R.id.title_text));
        assertEquals("2020", text(info, R.id.year_text));
        // The recreated screen must not be finishing, so restoring the dialog did not close it.
        assertFalse(screen.isFinishing());
    }
}
