package com.mivorio.dev794332.app955967;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.net.BindException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Audio516832 as the start opens it: an expandable playlist, the player, ringtones, sharing, track info. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.ManagedDialogs.class)
public class Audio516832Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private MediaServer server;
    private ActivityController<Audio516832> controller;
    private Audio516832 screen;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        // The track arrays name the media server at localhost:8765; another test run may hold the port a while.
        for (int tries = 0; server == null; tries++) {
            try {
                server = MediaServer.start(8765);
            } catch (BindException e) {
                if (tries == 120) {
                    throw e;
                }
                Thread.sleep(1000);
            }
        }
        open();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Launches the screen as the start does and waits until its list shows the playlist. */
    private void open() {
        AppHost.service(AudioService.class);
        controller = Robolectric.buildActivity(Audio516832.class, new Intent(app, Audio516832.class)).setup();
        screen = controller.get();
        await(() -> rows().getChildCount() > 0);
    }

    /** Lets the app and its services run until the condition holds (10 s at most). */
    private void await(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean()
                && System.currentTimeMillis() < end; ) {
            AppHost.settle(300);
        }
        assertTrue(condition.getAsBoolean());
    }

    private ViewGroup rows() {
        return (ViewGroup) ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(0);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private AudioService player() {
        return AppHost.service(AudioService.class);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
    }

    /** Long-presses a row and picks the context menu entry with that title. */
    private void contextMenu(int row, int title) {
        assertTrue(rows().getChildAt(row).performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItemAtPosition(i).toString().equals(screen.getString(title))) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError("no context menu entry " + screen.getString(title));
    }

    /** The track-info dialog once it shows (after the progress dialog). */
    private Dialog trackInfo(int row) {
        contextMenu(row, R.string.audio_context_menu_track_info);
        await(() -> screen.showingTrackInfo && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    private void idle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void opensOnItsExpandedPlaylistAndLaterOnTheSavedOne() {
        assertEquals("Audio 516832", screen.getActionBar().getTitle().toString());
        // Two bundled tracks, a remote file, the live stream, and the M3U list's two tracks in its place.
        assertEquals(6, rows().getChildCount());
        assertEquals("Listed Silence One", text(rows().getChildAt(4).findViewById(R.id.row_title)));
        assertEquals(PlaylistStatus.SAVED, Audio516832_PlaylistManager.getStatus(screen));

        // A new start loads the saved file: without the server, expanding could not give the list.
        controller.pause().stop().destroy();
        server.stop();
        open();
        assertEquals(6, rows().getChildCount());
        assertEquals("Listed Silence Two", text(rows().getChildAt(5).findViewById(R.id.row_title)));
    }

    @Test
    public void aTappedRowPlaysAndTheControlsFollowThePlayer() {
        rows().getChildAt(0).performClick();
        await(() -> player().isPlaying());
        idle(2500);
        assertEquals("Morning Silence", text(screen.findViewById(R.id.track_title)));
        assertEquals("0:05", text(screen.findViewById(R.id.time_total)));
        assertEquals("0:02", text(screen.findViewById(R.id.time_current)));
        assertEquals(AppHost.TRACK_MILLIS, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        Intent reopen = shadowOf(shadowOf(player()).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Audio516832.class.getName(), reopen.getComponent().getClassName());

        click(R.id.pause);
        await(() -> player().isPaused() && screen.findViewById(R.id.play).getVisibility() == View.VISIBLE);
        click(R.id.next);
        await(() -> player().isPlaying() && "Evening Silence".equals(text(screen.findViewById(R.id.track_title))));
        click(R.id.prev);
        await(() -> player().isPlaying() && "Morning Silence".equals(text(screen.findViewById(R.id.track_title))));
        shadowOf(screen).clickMenuItem(R.id.stop);
        await(() -> player().isStopped());
    }

    @Test
    public void shuffleAndRepeatToastPersistAndReachThePlayer() {
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        SharedPreferences modes = app.getSharedPreferences("com.mivorio.dev794332.app955967.AudioActivity", 0);
        assertEquals("ONE_TRACK", modes.getString("REPEAT_MODE", null));
        assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());

        // At the track's end the player plays the same track again.
        rows().getChildAt(0).performClick();
        await(() -> player().isPlaying());
        String title = player().getTrackTitle();
        idle(AppHost.TRACK_MILLIS + 1000);
        assertTrue(player().isPlaying() && player().getPosition() <= 1000);
        assertEquals(title, player().getTrackTitle());
    }

    @Test
    public void ringtoneNotificationAndAlarmReachSetRingtoneService() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        contextMenu(0, R.string.audio_context_menu_ringtone);
        // First the permission to write settings, on the system's settings screen...
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        // ...then the storage permission.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        await(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);

        // With both permissions held, the sound is set at once.
        contextMenu(1, R.string.audio_context_menu_notification_sound);
        await(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null);
        contextMenu(2, R.string.audio_context_menu_alarm_sound);
        await(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM) != null);
    }

    @Test
    public void shareSendsTheTrackText() {
        contextMenu(0, R.string.audio_context_menu_share);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Morning Silence", send.getStringExtra(Intent.EXTRA_TEXT));

        // The menu's Share names what the player plays, with its address.
        rows().getChildAt(2).performClick();
        await(() -> player().isPlaying());
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Remote Silence http://localhost:8765/media/remote1.wav",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTheTagsOfABundledTrackAndTheStatusOfTheLiveStream() {
        Dialog info = trackInfo(0);
        assertEquals("Morning Silence", text(info.findViewById(R.id.title_text)));
        assertEquals("The Quiet Ones", text(info.findViewById(R.id.artist_text)));
        assertEquals("Bundled Hush", text(info.findViewById(R.id.album_text)));
        assertEquals("2019", text(info.findViewById(R.id.year_text)));
        assertEquals("A bundled track", text(info.findViewById(R.id.description_text)));
        ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        info = trackInfo(3);
        String status = text(info.findViewById(R.id.shoutcast_text));
        assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online)));
        assertTrue(status, status.contains("Bitrate:"));
    }

    @Test
    public void refreshExpandsThePlaylistAgain() {
        PlaylistAdapter list = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        AudioItem listed = list.getItem(4);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertEquals("com.mivorio.dev794332.app955967.Audio516832.PlaylistManager.action.EXPAND",
                shadowOf(app).peekNextStartedService().getAction());
        // The list shows the tracks of a new expansion, saved again.
        await(() -> list.getItem(4) != listed
                && Audio516832_PlaylistManager.getStatus(screen) == PlaylistStatus.SAVED);
        assertEquals(6, rows().getChildCount());
        assertEquals("Listed Silence One", list.getItem(4).title);
    }

    @Test
    public void goToCurrentTrackAndAnOpenInfoDialogSurvivesRotation() {
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        Audio516832 before = screen;
        trackInfo(1);
        controller.recreate();
        screen = controller.get();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing() && info.getOwnerActivity() == screen);
        assertEquals("Evening Silence", text(info.findViewById(R.id.title_text)));
        assertEquals("The Quiet Ones", text(info.findViewById(R.id.artist_text)));
    }
}
