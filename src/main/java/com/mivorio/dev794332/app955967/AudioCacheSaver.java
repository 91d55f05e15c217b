package com.mivorio.dev794332.app955967;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.registerMap) to that file in
 * the app's private files, and answers SAVED, CANCELLED (no map registered) or ERROR with the
 * FILENAME. Started as a foreground service, so it enters the foreground at once.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.mivorio.dev794332.app955967.extra.FILENAME";
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A service started with startForegroundService must call startForeground soon after it
        // starts, so this happens before the intent is queued for onHandleIntent.
        startForeground(NOTIFICATION_ID, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    /** The notification the cache file services (this one and AudioCacheUpdater) show in the foreground. */
    static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context.getApplicationContext(), "audio_cache")
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // With no map registered under the name there is nothing to write. The file on disk is
        // left as it is and the answer is CANCELLED.
        AudioCacheMap map = AudioCacheService.getMap(filename);
        String result = "SAVED";
        if (map == null) {
            result = "CANCELLED";
        } else {
            try {
                map.writeTo(this, filename);
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        // Receivers tell the outcome by the action's last segment: SAVED, CANCELLED or ERROR.
        Intent broadcast = new Intent("com.mivorio.dev794332.app955967.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
