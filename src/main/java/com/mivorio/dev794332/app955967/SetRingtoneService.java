package com.mivorio.dev794332.app955967;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * IntentService that makes a track the default ringtone, notification sound or alarm sound: it
 * copies the sound (a bundled asset or a remote file, never a live stream) into the matching public
 * folder, adds it to the MediaStore with the matching flag and sets it with RingtoneManager. The
 * outcome is broadcast locally as RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String TAG = "SetRingtoneService";
    private static final String PREFIX = "com.mivorio.dev794332.app955967.SetRingtoneService.";
    private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    private static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type gives 0, which matches none of the three RingtoneManager types.
        // getDirectory then throws and the outcome is ERROR.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0);
        String result = BROADCAST_ERROR;
        // Exceptions from opening the sound, including a null item, fall into the catch below, as
        // later steps' do. The stream is closed in every case.
        try (InputStream in = openSound(item, folder)) {
            // The copy's file name is the last path segment of the track's uri, e.g.
            // "sounds/beep.wav" gives "beep.wav". Its extension picks the MIME type.
            Uri uri = copyToMediaStore(in, Uri.parse(item.uri).getLastPathSegment(), item.title, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = BROADCAST_RINGTONE_SET;
        } catch (Exception e) {
            // Any failed step (unreadable track, no storage, no permission) ends in ERROR.
            Log.e(TAG, "Unable to set sound of type " + type, e);
        }
        // Sent after the try, so exactly one result goes out for each intent handled.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result));
    }

    /** Opens the track: a bundled asset, or a remote file (a live stream has no end to copy). */
    private InputStream openSound(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Asset paths are relative to the playlist folder when it is set.
            return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        } else if (item.isStreamable() && !item.source.isLive()) {
            return new URL(item.uri).openStream();
        }
        throw new IOException("Not a sound file: " + item.uri);
    }

    /** The public folder for sounds of the type. */
    private static String getDirectory(int type) {
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            return Environment.DIRECTORY_RINGTONES;
        case RingtoneManager.TYPE_NOTIFICATION:
            return Environment.DIRECTORY_NOTIFICATIONS;
        case RingtoneManager.TYPE_ALARM:
            return Environment.DIRECTORY_ALARMS;
        }
        // Only the three RingtoneManager types are accepted.
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * Copies the sound into the public folder of the type as a file of that name and adds it to
     * the MediaStore flagged as a sound of that type; returns its MediaStore uri.
     */
    private Uri copyToMediaStore(InputStream in, String name, String title, int type) throws IOException {
        String directory = getDirectory(type);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, title);
        // A name without a known extension gives a null MIME type, which is stored as null.
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
        // Exactly one of the three flags is true, because getDirectory has already rejected any
        // other type.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri uri;
        if (Build.VERSION.SDK_INT >= 29) {
            // The MediaStore places the file in the public folder and gives a stream to fill it.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // On a null uri nothing is copied, and the check below throws.
            if (uri != null) {
                copy(in, resolver.openOutputStream(uri));
            }
        } else {
            // Before scoped storage the file is written first and then added by its path.
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // The result is ignored; if the folder can't be made, the FileOutputStream below
            // throws.
            dir.mkdirs();
            File file = new File(dir, name);
            // A file of the same name in the folder is overwritten.
            copy(in, new FileOutputStream(file));
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            // The row is added only after the file is fully written and closed by copy.
            uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        }
        if (uri == null) {
            throw new IOException("MediaStore refused " + name);
        }
        return uri;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Only the output is closed here; the input stays open for the caller's try-with-resources
        // to close.
        try (OutputStream target = out) {
            byte[] buffer = new byte[8192];
            int count;
            // Reads until read returns -1 at the end of the stream. A stream that never ends never
            // returns.
            while ((count = in.read(buffer)) != -1) {
                target.write(buffer, 0, count);
            }
        }
    }
}
