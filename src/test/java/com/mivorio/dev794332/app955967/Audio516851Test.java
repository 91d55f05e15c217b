package com.mivorio.dev794332.app955967;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toolbar;

import com.sun.net.httpserver.HttpServer;

import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Audio516851 as the start opens it, with the system's part done by {@link AppHost}. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.ManagedDialogs.class)
public class Audio516851Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<Audio516851> controller;
    private Audio516851 screen;
    private MediaServer server;

    @Before
    public void open() {
        AppHost.start();
        AppHost.service(AudioService.class); // the system creates the player the screen binds to
        Intent launch = new Intent().setClassName(app, Audio516851.class.getName());
        controller = Robolectric.buildActivity(Audio516851.class, launch).setup();
        screen = controller.get();
        AppHost.settle(1000);
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    private interface Server<T> {
        T start() throws Exception;
    }

    /** Starts a server on the port the track URLs name, waiting while another run holds it. */
    private static <T> T onTrackPort(Server<T> server) throws Exception {
        for (int i = 0; ; i++) {
            try {
                return server.start();
            } catch (BindException busy) {
                if (i == 300) {
                    throw busy;
                }
                Thread.sleep(100);
            }
        }
    }

    /** The info dialog of the row's track, as it shows once the lookup is done. */
    private View trackInfo(int position) {
        contextItem(position, R.string.audio_context_menu_track_info);
        // the lookup runs in the background while the progress dialog shows
        for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() instanceof ProgressDialog; i++) {
            AppHost.settle(100);
        }
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        return info.getWindow().getDecorView();
    }

    private View row(int position) {
        return ((ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(position);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private void click(View view) {
        view.performClick();
        AppHost.settle(500);
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        AppHost.settle(500);
    }

    /** Long-presses the row and picks the context menu item with the title. */
    private void contextItem(int position, int title) {
        row(position).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItem(i)).getTitle().toString().equals(screen.getString(title))) {
                shadowOf(menu).clickOnItem(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no context menu item " + screen.getString(title));
    }

    private AudioService player() {
        return AppHost.service(AudioService.class);
    }

    @Test
    public void opensWithItsTitleAndTracks() {
        assertEquals("Audio 516851", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        List<String> titles = new ArrayList<>();
        for (int i = 0; row(i) != null; i++) {
            titles.add(text(row(i), R.id.row_title));
        }
        assertEquals(Arrays.asList("Morning Silence", "Evening Silence", "Remote Silence", "Silent Radio"), titles);
        assertEquals(screen.getString(R.string.no_track), text(screen.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void aTappedRowPlaysAndTheControlsFollowThePlayer() {
        View root = screen.getWindow().getDecorView();
        click(row(1));
        assertEquals(AudioService.PlayerState.Playing, player().getState());
        assertEquals("Evening Silence", text(root, R.id.track_title));
        assertEquals("0:05", text(root, R.id.time_total));
        Notification playing = shadowOf(player()).getLastForegroundNotification();
        assertEquals(Audio516851.class.getName(),
                shadowOf(playing.contentIntent).getSavedIntent().getComponent().getClassName());
        ShadowLooper.idleMainLooper(2, SECONDS);
        int position = ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress();
        assertTrue(position >= 1000);
        assertEquals(TimeFormatter.format(position), text(root, R.id.time_current));

        click(screen.findViewById(R.id.pause));
        assertEquals(AudioService.PlayerState.Paused, player().getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(screen.findViewById(R.id.next));
        assertEquals("Remote Silence", player().getTrackTitle());
        assertEquals("Remote Silence", text(root, R.id.track_title));
        click(screen.findViewById(R.id.prev));
        assertEquals("Evening Silence", player().getTrackTitle());
        menu(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, player().getState());
        assertEquals("0:00", text(root, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreToastedKeptAndPassedToThePlayer() {
        click(screen.findViewById(R.id.indicator_repeat));
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(screen.findViewById(R.id.indicator_shuffle));
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        SharedPreferences modes = app.getSharedPreferences("com.mivorio.dev794332.app955967.AudioActivity", 0);
        assertEquals("ONE_TRACK", modes.getString("REPEAT_MODE", null));
        assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());

        // At the end of the track the player plays it again.
        click(row(0));
        ShadowLooper.idleMainLooper(6, SECONDS);
        AppHost.settle(500);
        assertEquals("Morning Silence", player().getTrackTitle());
        assertEquals(AudioService.PlayerState.Playing, player().getState());

        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
        assertEquals("ALL_TRACKS", modes.getString("REPEAT_MODE", null));
    }

    /**
     * The type of the SetRingtoneService start the screen asked for, with the track's file, once
     * the service has made it the default sound of that type.
     */
    private String ringtoneStart() {
        Intent start = shadowOf(app).peekNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), start.getComponent().getClassName());
        String prefix = "com.mivorio.dev794332.app955967.SetRingtoneService.";
        int type = start.getIntExtra(prefix + "RINGTONE_TYPE", 0);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, type));
        AppHost.settle(5000);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, type));
        return type + " " + start.getStringExtra(prefix + "AUDIO_FOLDER") + "/"
                + ((AudioItem) start.getParcelableExtra(prefix + "AUDIO_ITEM")).uri;
    }

    @Test
    public void ringtoneNotificationAndAlarmReachSetRingtoneService() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);

        // Not allowed to write settings: the screen asks, then opens the system's settings page.
        contextItem(0, R.string.audio_context_menu_ringtone);
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        // Then the storage permission, which the user grants.
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        assertArrayEquals(storage, shadowOf(screen).getLastRequestedPermission().requestedPermissions);
        assertNull(shadowOf(app).peekNextStartedService());
        shadowOf(app).grantPermissions(storage);
        screen.onRequestPermissionsResult(1, storage, new int[] {PackageManager.PERMISSION_GRANTED});
        String folder = "Audio516851/playlist_955967_794332_516851/";
        assertEquals(RingtoneManager.TYPE_RINGTONE + " " + folder + "track1.wav", ringtoneStart());

        // With both granted, the other two types go straight to the service.
        contextItem(1, R.string.audio_context_menu_notification_sound);
        assertEquals(RingtoneManager.TYPE_NOTIFICATION + " " + folder + "track2.wav", ringtoneStart());
        contextItem(0, R.string.audio_context_menu_alarm_sound);
        assertEquals(RingtoneManager.TYPE_ALARM + " " + folder + "track1.wav", ringtoneStart());

        contextItem(3, R.string.audio_context_menu_alarm_sound);
        assertNull(shadowOf(app).peekNextStartedService());
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheTrackText() {
        contextItem(2, R.string.audio_context_menu_share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Remote Silence http://localhost:8765/media/remote1.wav",
                sent.getStringExtra(Intent.EXTRA_TEXT));

        click(row(0));
        menu(R.id.share);
        assertEquals("Listening to Morning Silence", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsABundledTracksTagsAndTheLiveStreamsStatus() throws Exception {
        View info = trackInfo(0);
        assertEquals("Morning Silence", text(info, R.id.title_text));
        assertEquals("The Quiet Ones", text(info, R.id.artist_text));
        assertEquals("Bundled Hush", text(info, R.id.album_text));
        assertEquals("2019", text(info, R.id.year_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        ShadowDialog.getLatestDialog().dismiss();

        server = onTrackPort(() -> MediaServer.start(8765));
        info = trackInfo(3);
        String eol = System.getProperty("line.separator");
        // the stream's song follows the title
        assertTrue(text(info, R.id.title_text).startsWith("Silent Radio" + eol + eol));
        String status = text(info, R.id.shoutcast_text);
        assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online) + eol));
        assertTrue(status, status.endsWith(screen.getString(R.string.metadata_bitrate, 64)));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void aStreamServerWithoutAStatusPageIsNotAskedAgain() throws Exception {
        HttpServer http = onTrackPort(() -> HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8765), 0));
        http.createContext("/", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        http.start();
        try {
            assertEquals("Silent Radio", text(trackInfo(3), R.id.title_text));
        } finally {
            http.stop(0);
        }
        assertEquals("http://localhost:8765/live", screen.lastBad7Html);
        ShadowDialog.getLatestDialog().dismiss();
        // Asked again, the screen shows the title at once, without a lookup.
        contextItem(3, R.string.audio_context_menu_track_info);
        assertNull(screen.pendingTask);
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    @Test
    public void goToCurrentTrackAnswersAndAnOpenInfoDialogSurvivesRotation() {
        menu(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        trackInfo(1);
        controller.recreate();
        screen = controller.get();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing() && info.getOwnerActivity() == screen);
        assertEquals("Evening Silence", text(info.getWindow().getDecorView(), R.id.title_text));
        assertEquals("2020", text(info.getWindow().getDecorView(), R.id.year_text));
    }
}
