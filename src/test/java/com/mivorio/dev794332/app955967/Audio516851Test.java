/*
 * Robolectric tests for the Audio516851 screen, opened as the app's start opens it. AppHost stands
 * in for the system's side: the permission steps, the services and the looper time. Each test
 * launches the screen, settles for a second and then acts through views, context items and menu
 * items. The results are read from the AudioService instance's state, started intents, default
 * ringtones, toasts and dialogs. The tests cover the track list and the player controls, and the
 * modes saved in preferences. They also cover the ringtone types with the track file each one
 * uses, sharing and the track info dialog. Further tests cover a stream server that has no status
 * page, and rotation.
 */
package com.mivorio.dev794332.app955967;

import static com.mivorio.dev794332.app955967.AppHost.contextItem;
import static com.mivorio.dev794332.app955967.AppHost.grantSoundPermissions;
import static com.mivorio.dev794332.app955967.AppHost.launch;
import static com.mivorio.dev794332.app955967.AppHost.holdTrackPort;
import static com.mivorio.dev794332.app955967.AppHost.row;
import static com.mivorio.dev794332.app955967.AppHost.startMediaServer;
import static com.mivorio.dev794332.app955967.AppHost.text;
import static com.mivorio.dev794332.app955967.AppHost.titles;
import static com.mivorio.dev794332.app955967.AppHost.trackInfo;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Toolbar;

import com.sun.net.httpserver.HttpServer;

import java.util.Arrays;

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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Audio516851 as the start opens it, with the system's part done by {@link AppHost}. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.ManagedDialogs.class)
public class Audio516851Test {
    /**
     * The Robolectric application, whose started services and default ringtone settings the tests
     * inspect.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<Audio516851> controller;
    private Audio516851 screen;
    private MediaServer server;

    /**
     * Settles for 1000 ms after launch, longer than the other helpers, before any test reads the
     * list.
     */
    @Before
    public void open() {
        AppHost.start();
        controller = launch(Audio516851.class);
        screen = controller.get();
        AppHost.settle(1000);
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Clicks a view and then settles 500 ms; it takes a View, so rows and controls share the same
     * helper.
     */
    private void click(View view) {
        view.performClick();
        AppHost.settle(500);
    }

    /**
     * Runs an options menu item and settles, as click does for views.
     */
    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        AppHost.settle(500);
    }

    /**
     * Looks the service up on each call rather than keeping one reference.
     */
    private AudioService player() {
        return AppHost.service(AudioService.class);
    }

    @Test
    public void opensWithItsTitleAndTracks() {
        // The toolbar's title, not the activity's, carries the screen name.
        assertEquals("Audio 516851", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        // The whole list is compared at once, so extra or missing rows also fail.
        assertEquals(Arrays.asList("Morning Silence", "Evening Silence", "Remote Silence", "Silent Radio"),
                titles(screen));
        assertEquals(screen.getString(R.string.no_track), text(screen, R.id.track_title));
    }

    @Test
    public void aTappedRowPlaysAndTheControlsFollowThePlayer() throws Exception {
        // The server is started before the tap, as the remote tracks need it.
        server = startMediaServer();
        View root = screen.getWindow().getDecorView();
        // Playing is checked through AudioService.PlayerState values rather than boolean flags.
        click(row(screen, 1));
        assertEquals(AudioService.PlayerState.Playing, player().getState());
        assertEquals("Evening Silence", text(root, R.id.track_title));
        assertEquals("0:05", text(root, R.id.time_total));
        Notification playing = shadowOf(player()).getLastForegroundNotification();
        assertEquals(Audio516851.class.getName(),
                shadowOf(playing.contentIntent).getSavedIntent().getComponent().getClassName());
        // After two seconds of main-looper time, the bar must be at least one second in.
        ShadowLooper.idleMainLooper(2, SECONDS);
        int position = ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress();
        assertTrue(position >= 1000);
        // The label is checked against TimeFormatter applied to the same progress value, so no
        // fixed text is needed.
        assertEquals(TimeFormatter.format(position), text(root, R.id.time_current));

        // Pause turns the state to Paused and brings back the play button.
        click(screen.findViewById(R.id.pause));
        assertEquals(AudioService.PlayerState.Paused, player().getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // Next moves both the player and the label to row 2; prev returns to row 1.
        click(screen.findViewById(R.id.next));
        assertEquals("Remote Silence", player().getTrackTitle());
        assertEquals("Remote Silence", text(root, R.id.track_title));
        click(screen.findViewById(R.id.prev));
        assertEquals("Evening Silence", player().getTrackTitle());
        // Stopping from the menu sets the Stopped state and resets the time label.
        menu(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, player().getState());
        assertEquals("0:00", text(root, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreToastedKeptAndPassedToThePlayer() {
        // Repeat is set before shuffle here, and each toast is read at once, before the next click
        // replaces it.
        click(screen.findViewById(R.id.indicator_repeat));
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(screen.findViewById(R.id.indicator_shuffle));
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        SharedPreferences modes = app.getSharedPreferences("com.mivorio.dev794332.app955967.AudioActivity", 0);
        assertEquals("ONE_TRACK", modes.getString("REPEAT_MODE", null));
        assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
        // The modes reach the player as soon as they are chosen, before any track is started.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());

        // At the end of the track the player plays it again.
        click(row(screen, 0));
        // Six seconds is past the five-second track shown as "0:05", so its end is reached while
        // repeat is ONE_TRACK.
        ShadowLooper.idleMainLooper(6, SECONDS);
        AppHost.settle(500);
        // The same track is playing again after its end.
        assertEquals("Morning Silence", player().getTrackTitle());
        assertEquals(AudioService.PlayerState.Playing, player().getState());

        // Choosing repeat-all from the menu updates the player and the saved REPEAT_MODE.
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
        assertEquals("ALL_TRACKS", modes.getString("REPEAT_MODE", null));
    }

    /**
     * The type of the SetRingtoneService start the screen asked for, with the track's file, once
     * the service has made it the default sound of that type.
     */
    private String ringtoneStart() {
        // Reads the started SetRingtoneService intent with peekNextStartedService.
        Intent start = shadowOf(app).peekNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), start.getComponent().getClassName());
        String prefix = "com.mivorio.dev794332.app955967.SetRingtoneService.";
        // A missing type extra reads as 0.
        int type = start.getIntExtra(prefix + "RINGTONE_TYPE", 0);
        // The default for this type must still be unset, so the setting found after settling comes
        // from this request.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, type));
        // Settles for up to 5000 ms so the service can write the default sound.
        AppHost.settle(5000);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, type));
        // Builds a string of the type, the folder and the track's uri, for example "1
        // Audio516851/playlist_955967_794332_516851/track1.wav".
        return type + " " + start.getStringExtra(prefix + "AUDIO_FOLDER") + "/"
                + ((AudioItem) start.getParcelableExtra(prefix + "AUDIO_ITEM")).uri;
    }

    @Test
    public void ringtoneNotificationAndAlarmReachSetRingtoneService() {
        // Not allowed to write settings: the screen asks, then opens the system's settings page;
        // then the storage permission, which the user grants.
        grantSoundPermissions(screen, 0, R.string.audio_context_menu_ringtone);
        // Every bundled sound is expected under this folder, with the track file name after it.
        String folder = "Audio516851/playlist_955967_794332_516851/";
        // Row 0's file is track1.wav, set as the ringtone after both permission steps.
        assertEquals(RingtoneManager.TYPE_RINGTONE + " " + folder + "track1.wav", ringtoneStart());

        // With both granted, the other two types go straight to the service.
        contextItem(screen, 1, R.string.audio_context_menu_notification_sound);
        // Row 1 gives track2.wav; rows 1 and 0 then go straight to the service, with no permission
        // step.
        assertEquals(RingtoneManager.TYPE_NOTIFICATION + " " + folder + "track2.wav", ringtoneStart());
        // Row 0 is used again, now as the alarm, so one file can serve more than one type.
        contextItem(screen, 0, R.string.audio_context_menu_alarm_sound);
        assertEquals(RingtoneManager.TYPE_ALARM + " " + folder + "track1.wav", ringtoneStart());

        // Row 3 is the live stream, refused as an alarm sound.
        contextItem(screen, 3, R.string.audio_context_menu_alarm_sound);
        // No service start is pending after the refusal; only the toast, which names the alarm
        // sound, shows it.
        assertNull(shadowOf(app).peekNextStartedService());
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheTrackText() {
        // The remote row is shared as its title followed by its URL on localhost port 8765.
        contextItem(screen, 2, R.string.audio_context_menu_share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Remote Silence http://localhost:8765/media/remote1.wav",
                sent.getStringExtra(Intent.EXTRA_TEXT));

        // A playing bundled track is shared by title alone from the menu.
        click(row(screen, 0));
        menu(R.id.share);
        assertEquals("Listening to Morning Silence", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsABundledTracksTagsAndTheLiveStreamsStatus() throws Exception {
        Dialog info = trackInfo(screen, 0);
        assertEquals("Morning Silence", text(info, R.id.title_text));
        assertEquals("The Quiet Ones", text(info, R.id.artist_text));
        assertEquals("Bundled Hush", text(info, R.id.album_text));
        assertEquals("2019", text(info, R.id.year_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        ShadowDialog.getLatestDialog().dismiss();

        server = startMediaServer();
        info = trackInfo(screen, 3);
        // Uses the platform line separator, the same separator that ends the status lines checked
        // below.
        String eol = System.getProperty("line.separator");
        // the stream's song follows the title
        assertTrue(text(info, R.id.title_text).startsWith("Silent Radio" + eol + eol));
        // The status is passed as the message of the checks below, so a failure shows the whole
        // text.
        String status = text(info, R.id.shoutcast_text);
        assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online) + eol));
        // The status ends with the bitrate line formatted with 64.
        assertTrue(status, status.endsWith(screen.getString(R.string.metadata_bitrate, 64)));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void aStreamServerWithoutAStatusPageIsNotAskedAgain() throws Exception {
        HttpServer http = holdTrackPort(exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        // The info dialog shows the title alone when the status lookup fails.
        try {
            assertEquals("Silent Radio", text(trackInfo(screen, 3), R.id.title_text));
        } finally {
            http.stop(0);
        }
        // The failed stream URL is remembered on the screen.
        assertEquals("http://localhost:8765/live", screen.lastBadUrl);
        ShadowDialog.getLatestDialog().dismiss();
        // Asked again, the screen shows the title at once, without a lookup.
        contextItem(screen, 3, R.string.audio_context_menu_track_info);
        // With the URL remembered, asking again starts no pending lookup task.
        assertNull(screen.pendingTask);
        // No progress dialog is shown the second time, so the title appears without a wait.
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    @Test
    public void aTrackTheStartNamesPlaysOnceAndNotAgainOnRotation() {
        // The first screen is torn down before the AppHost helper reopens the screen and reports
        // the track it plays.
        controller.pause().stop().destroy();
        assertEquals("Morning Silence", AppHost.playingAfterRotation(Audio516851.class));
    }

    @Test
    public void goToCurrentTrackAnswersAndAnOpenInfoDialogSurvivesRotation() {
        // With nothing playing, go-to-current-track only toasts.
        menu(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        // Opens row 1's info dialog before the screen is recreated.
        trackInfo(screen, 1);
        controller.recreate();
        screen = controller.get();
        // Read straight after recreate, with no settling, the dialog is already showing and owned
        // by the new screen.
        Dialog info = ShadowDialog.getLatestDialog();
        // Showing and ownership are tested in one condition, so either failing fails the check.
        assertTrue(info.isShowing() && info.getOwnerActivity() == screen);
        assertEquals("Evening Silence", text(info, R.id.title_text));
        assertEquals("2020", text(info, R.id.year_text));
    }
}
