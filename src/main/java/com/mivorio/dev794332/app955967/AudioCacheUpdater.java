package com.mivorio.dev794332.app955967;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records a finished download (KEY = source URI, PATH = file) in the cache file
 * AUDIO_CACHE_FILENAME that is not the service's current one: the map registered under that name
 * when there is one, else the file's own, then saves it. Answers SAVED or ERROR with the
 * request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 * Started as a foreground service, so it enters the foreground at once.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = "com.mivorio.dev794332.app955967.extra.";
    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This follows the same foreground rule as AudioCacheSaver. Its own notification id lets
        // both notifications show at once.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String fromUri = intent.getStringExtra(EXTRA + "KEY");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getMap(filename);
            // With no registered map the file is read instead. A missing file starts an empty map,
            // but an unreadable one ends in ERROR before anything is written over it.
            if (map == null) {
                try {
                    map = AudioCacheMap.readFrom(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            // Path, pinned flag and state are all set before the single write, so the saved entry
            // gets all three together.
            map.setPath(fromUri, intent.getStringExtra(EXTRA + "PATH"));
            map.setCached(fromUri, true);
            map.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
            map.writeTo(this, filename);
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.mivorio.dev794332.app955967.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All the request's extras are copied, so the receiver gets KEY, PATH, AUTOPLAY and
        // AUTOPLAY_INTENT back with the result.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
