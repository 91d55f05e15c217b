package com.mivorio.dev794332.app955967;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's private files and registers the map under that
 * name (AudioCacheService.registerMap) before answering LOADED; otherwise FILE_NOT_FOUND or
 * ERROR. The answer carries FILENAME and MERGE_AND_DELETE back.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.mivorio.dev794332.app955967.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev794332.app955967.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The filename is echoed in the answer exactly as received, even when it is null.
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result = "LOADED";
        // FileNotFoundException must be caught before IOException, its superclass, or
        // FILE_NOT_FOUND would never be sent.
        try {
            AudioCacheService.registerMap(filename, AudioCacheMap.readFrom(this, filename));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        // The outcome is the action's last segment, so receivers filter on broadcast.LOADED,
        // .FILE_NOT_FOUND or .ERROR.
        Intent broadcast = new Intent("com.mivorio.dev794332.app955967.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        // MERGE_AND_DELETE is only passed back, false when the request lacks it; nothing here acts
        // on it.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
