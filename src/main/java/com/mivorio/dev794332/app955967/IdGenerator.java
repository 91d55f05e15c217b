package com.mivorio.dev794332.app955967;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Hands out request codes for PendingIntents, a new one on every call, so that two PendingIntents
 * never replace each other. The last code is kept in preferences, so codes stay new after the
 * process restarts while the system still holds older PendingIntents. Like
 * {@link ConnectivityUtils}, it takes the application context from the running process.
 */
final class IdGenerator {

    private static final String PREFS = "com.mivorio.dev794332.app955967.IdGenerator";
    private static final String KEY_LAST_ID = "lastId";

    private IdGenerator() {
    }

    /** Returns a request code not handed out before. */
    static synchronized int next() {
        SharedPreferences prefs = ActivityThread.currentApplication()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // The first call ever returns 1.
        int id = prefs.getInt(KEY_LAST_ID, 0) + 1;
        // commit() writes before returning, so the code is stored before it is handed out and
        // cannot be given out again after a crash.
        prefs.edit().putInt(KEY_LAST_ID, id).commit();
        return id;
    }
}
