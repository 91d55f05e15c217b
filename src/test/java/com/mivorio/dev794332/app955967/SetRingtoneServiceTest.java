/*
 * Runs SetRingtoneService on intents that carry an AudioItem, the asset folder and a ringtone
 * type, as the screens send them. It checks the last broadcast action and the MediaStore row that
 * the system default sound of that type then points at. A MediaServer on a free port serves the
 * remote files, and external storage is marked mounted before each test. Remote and asset tracks
 * are copied into the directory for their type, and only that type's flag is set; an unreadable
 * track ends in ERROR and leaves no default.
 */
package com.mivorio.dev794332.app955967;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.util.List;

import mediaserver.MediaServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Shared prefix of both the extra names and the broadcast actions.
     */
    private static final String PREFIX = "com.mivorio.dev794332.app955967.SetRingtoneService.";
    /**
     * Asset folder that ASSET tracks are read from. The copy is compared with src/main/assets/
     * under this folder.
     */
    private static final String FOLDER = "Audio516817/playlist_955967_794332_516817";

    private final Application app = RuntimeEnvironment.getApplication();
    private MediaServer server;

    @Before
    public void setUp() throws Exception {
        // Marks external storage as mounted, as a device with storage ready would report it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 takes any free port; getBaseUrl gives the address the remote items use.
        server = MediaServer.start(0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs the service on an intent as the screens send it; returns the action it broadcast. */
    private String setSound(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", item)
                .putExtra(PREFIX + "AUDIO_FOLDER", FOLDER)
                .putExtra(PREFIX + "RINGTONE_TYPE", type);
        // Calling onHandleIntent directly runs the service synchronously on the test thread.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The last broadcast is taken because the list is not cleared between calls, and a test
        // may call this several times.
        return sent.get(sent.size() - 1).getAction();
    }

    /** The MediaStore row the default sound of the type points at. */
    private ContentValues defaultSound(int type) {
        // The default URI for the type is queried, and its first row is copied into ContentValues
        // for the assertions.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        try (Cursor cursor = app.getContentResolver().query(uri, null, null, null, null)) {
            cursor.moveToFirst();
            ContentValues row = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(cursor, row);
            return row;
        }
    }

    @Test
    public void remoteFileBecomesTheRingtone() {
        AudioItem item = new AudioItem(server.getBaseUrl() + "/media/remote1.wav", "Remote", null,
                AudioItem.TrackType.REMOTE_FILE);
        assertEquals(PREFIX + "RINGTONE_SET", setSound(item, RingtoneManager.TYPE_RINGTONE));

        ContentValues row = defaultSound(RingtoneManager.TYPE_RINGTONE);
        File file = new File(row.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(Environment.DIRECTORY_RINGTONES, file.getParentFile().getName());
        assertTrue(file.getName().startsWith("remote1"));
        // The copied file has the same length as the stub the server sent.
        assertEquals(new File("stubs/media/remote1.wav").length(), file.length());
        assertEquals("Remote", row.getAsString(MediaStore.MediaColumns.TITLE));
    }

    @Test
    public void typeDecidesFolderAndFlag() {
        AudioItem item = new AudioItem("track1.wav", "One", null, AudioItem.TrackType.ASSET);
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        // All three types are set before any is checked, so each type must keep its own default
        // instead of sharing one.
        for (int i = 0; i < types.length; i++) {
            assertEquals(PREFIX + "RINGTONE_SET", setSound(item, types[i]));
        }
        for (int i = 0; i < types.length; i++) {
            ContentValues row = defaultSound(types[i]);
            File file = new File(row.getAsString(MediaStore.MediaColumns.DATA));
            assertEquals(dirs[i], file.getParentFile().getName());
            assertEquals(new File("src/main/assets/" + FOLDER + "/track1.wav").length(), file.length());
            for (int j = 0; j < flags.length; j++) {
                // A diagonal check: only the flag that matches the type is 1; the other two are 0.
                assertEquals(dirs[i] + " " + flags[j], i == j ? 1 : 0, (int) row.getAsInteger(flags[j]));
            }
        }
    }

    @Test
    public void unreadableTrackEndsInError() {
        AudioItem missing = new AudioItem("missing.wav", "Gone", null, AudioItem.TrackType.ASSET);
        assertEquals(PREFIX + "ERROR", setSound(missing, RingtoneManager.TYPE_ALARM));
        AudioItem notFound = new AudioItem(server.getBaseUrl() + "/media/none.wav", "Gone", null,
                AudioItem.TrackType.REMOTE_FILE);
        assertEquals(PREFIX + "ERROR", setSound(notFound, RingtoneManager.TYPE_ALARM));

        // Neither failure set a default, so the alarm URI is still null.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
