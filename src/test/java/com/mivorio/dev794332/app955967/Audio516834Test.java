package com.mivorio.dev794332.app955967;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.net.BindException;
import java.time.Duration;

import mediaserver.MediaServer;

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
import org.robolectric.shadows.ShadowToast;

/** Audio516834 as the start opens it: its list, the player controls, modes, ringtones, share, info. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.ManagedDialogs.class)
public class Audio516834Test {
    private static final String RINGTONE = "com.mivorio.dev794332.app955967.SetRingtoneService.";
    private static final String[] TITLES = {"Morning Silence", "Evening Silence", "Remote Silence", "Silent Radio"};

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<Audio516834> controller;
    private Audio516834 screen;

    @Before
    public void setUp() {
        AppHost.start();
        AppHost.service(AudioService.class);
        controller = Robolectric.buildActivity(Audio516834.class, new Intent(app, Audio516834.class)).setup();
        screen = controller.get();
        AppHost.settle(300);
    }

    private View row(int index) {
        return ((ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(index);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        AppHost.settle(300);
    }

    /** Long-presses the row and picks the item of its context menu that has the title. */
    private void choose(int index, int titleRes) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equals(screen.getString(titleRes))) {
                screen.onContextItemSelected(item);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + screen.getString(titleRes));
    }

    /** Picks Track info on the row; returns the info dialog once it shows instead of the progress. */
    private View trackInfo(int index) {
        choose(index, R.string.audio_context_menu_track_info);
        for (int i = 0; i < 100; i++) {
            AppHost.settle(100);
            Dialog info = ShadowDialog.getLatestDialog();
            if (info.isShowing() && info.findViewById(R.id.title_text) != null) {
                assertEquals(screen, info.getOwnerActivity());
                return info.getWindow().getDecorView();
            }
        }
        throw new AssertionError("no track info");
    }

    /** The media server stand-in on the port the track arrays name (shared: retried while in use). */
    private static MediaServer serve() throws Exception {
        for (int i = 0; ; i++) {
            try {
                return MediaServer.start(MediaServer.DEFAULT_PORT);
            } catch (BindException e) {
                if (i == 240) {
                    throw e;
                }
                Thread.sleep(250);
            }
        }
    }

    @Test
    public void opensWithTitleAndTracks() {
        assertEquals("Audio 516834", screen.getTitle().toString());
        for (int i = 0; i < TITLES.length; i++) {
            assertEquals(TITLES[i], text(row(i), R.id.row_title));
        }
        assertNull(row(TITLES.length));
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
        // Not an expandable playlist: no refresh.
        assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
    }

    @Test
    public void tappedRowPlaysAndControlsFollowThePlayer() {
        row(1).performClick();
        AppHost.settle(300);
        AudioService player = AppHost.service(AudioService.class);
        assertTrue(player.isPlaying());
        assertEquals(TITLES[1], text(R.id.track_title));
        assertEquals("0:05", text(R.id.time_total));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        assertEquals(AppHost.TRACK_MILLIS, seekBar.getMax());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        Intent reopen = shadowOf(shadowOf(player).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Audio516834.class.getName(), reopen.getComponent().getClassName());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals("0:02", text(R.id.time_current));
        assertTrue(seekBar.getProgress() >= 2000);
        click(R.id.pause);
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        click(R.id.next);
        assertEquals(TITLES[2], text(R.id.track_title));
        click(R.id.prev);
        assertEquals(TITLES[1], text(R.id.track_title));
        assertTrue(player.isPlaying());

        shadowOf(screen).clickMenuItem(R.id.stop);
        AppHost.settle(300);
        assertTrue(player.isStopped());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatArePersistedAndHonoured() {
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        android.content.SharedPreferences prefs =
                app.getSharedPreferences("com.mivorio.dev794332.app955967.AudioActivity", 0);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));

        row(0).performClick();
        AppHost.settle(300);
        AudioService player = AppHost.service(AudioService.class);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        // At the track's end the player repeats it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppHost.TRACK_MILLIS + 500));
        AppHost.settle(300);
        assertTrue(player.isPlaying());
        assertEquals(TITLES[0], text(R.id.track_title));
    }

    @Test
    public void ringtoneNotificationAndAlarmReachSetRingtoneService() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        writeSettings(AppOpsManager.MODE_ERRORED);
        choose(0, R.string.audio_context_menu_ringtone);
        // No write-settings access yet: the dialog leads to the system screen, then to storage access.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, 0, null);
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertRingtoneService(0, 1);

        choose(1, R.string.audio_context_menu_notification_sound);
        assertRingtoneService(1, 2);
        choose(2, R.string.audio_context_menu_alarm_sound);
        assertRingtoneService(2, 4);
        choose(3, R.string.audio_context_menu_alarm_sound);
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    private void writeSettings(int mode) {
        app.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                app.getPackageName(), mode);
    }

    private void assertRingtoneService(int index, int type) {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), started.getComponent().getClassName());
        assertEquals(type, started.getIntExtra(RINGTONE + "RINGTONE_TYPE", 0));
        assertEquals(TITLES[index], ((AudioItem) started.getParcelableExtra(RINGTONE + "AUDIO_ITEM")).title);
        assertEquals("Audio516834/playlist_955967_794332_516834", started.getStringExtra(RINGTONE + "AUDIO_FOLDER"));
    }

    @Test
    public void shareSendsTheTrackText() {
        choose(2, R.string.audio_context_menu_share);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Remote Silence http://localhost:8765/media/remote1.wav",
                send.getStringExtra(Intent.EXTRA_TEXT));

        row(0).performClick();
        AppHost.settle(300);
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to " + TITLES[0],
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTagsAndLiveStatus() throws Exception {
        View info = trackInfo(0);
        assertEquals(TITLES[0], text(info, R.id.title_text));
        assertEquals("The Quiet Ones", text(info, R.id.artist_text));
        assertEquals("Bundled Hush", text(info, R.id.album_text));
        assertEquals("2019", text(info, R.id.year_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        ShadowDialog.getLatestDialog().dismiss();

        MediaServer server = serve();
        try {
            info = trackInfo(3);
        } finally {
            server.stop();
        }
        String nl = System.lineSeparator();
        assertTrue(text(info, R.id.title_text).startsWith(TITLES[3] + nl + nl));
        // (listener counts: other runs on the machine may be listening to the stream)
        assertTrue(text(info, R.id.shoutcast_text).matches(String.join(nl, "Stream online",
                "Current listeners: \\d+ \\(\\d+ unique\\)", "Peak listeners: \\d+", "Max listeners: 32",
                "Bitrate: 64 kbps")));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void goToCurrentTrackAndInfoDialogKeptAcrossRotation() {
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        trackInfo(1);
        controller.recreate();
        screen = controller.get();
        AppHost.settle(300);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals(screen, info.getOwnerActivity());
        assertEquals(TITLES[1], text(info.getWindow().getDecorView(), R.id.title_text));
        assertEquals("2020", text(info.getWindow().getDecorView(), R.id.year_text));
        assertEquals(TITLES[1], text(row(1), R.id.row_title));
    }
}
