/*
 * Loads, expands and saves one playlist on the IntentService worker thread, handling one intent at
 * a time, and reports each outcome as a local broadcast. The static currentPlaylist is the shared
 * hand-off point: a successful load or expand stores its result there, and EXPAND and SAVE read
 * it, so EXPAND needs a prior load or setCurrentPlaylist. Every step records its PlaylistStatus in
 * SharedPreferences, which lets the static query helpers answer without a running instance. Cancel
 * requests arrive on the main thread through onStartCommand and reach the running worker through
 * volatile fields.
 */
package com.mivorio.dev794332.app955967;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio516858_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives a single service instance; it is written by broadcastPlaylistLoaded,
     * broadcastPlaylistExpanded and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent assigns them on the worker thread; playlistLoader holds whichever loader ran
     * last, for a load or a save.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private LocalBroadcastManager broadcastManager;

    /**
     * The action and broadcast constants below are concatenated once during class initialisation,
     * so they keep this prefix's initial value.
     */
    private static String actionPrefix = "com.mivorio.dev794332.app955967.Audio516858.PlaylistManager.";
    private static final String ACTION_LOAD = actionPrefix + "action.LOAD";
    private static final String ACTION_SAVE = actionPrefix + "action.SAVE";
    private static final String ACTION_EXPAND = actionPrefix + "action.EXPAND";
    private static final String ACTION_CANCEL = actionPrefix + "action.CANCEL";

    private static final String PREFS_NAME = "com.mivorio.dev794332.app955967.Audio516858.PlaylistManager";
    /**
     * The stored value is a PlaylistStatus constant name, read back by getStatus through valueOf.
     */
    private static final String PREF_PLAYLIST_STATUS = "STATUS";

    public static final String BROADCAST_ERROR = actionPrefix + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = actionPrefix + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = actionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = actionPrefix + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = actionPrefix + "broadcast.PLAYLIST_EXPANDED";

    public static final String EXTRA_STATUS = "com.mivorio.dev794332.app955967.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev794332.app955967.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev794332.app955967.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev794332.app955967.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev794332.app955967.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME = "com.mivorio.dev794332.app955967.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev794332.app955967.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev794332.app955967.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Read only by LOAD: a missing extra means one day, and a value of 0 or less skips the age
     * check.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev794332.app955967.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * In-memory copy of the last status, used for broadcast extras and by onDestroy; the persisted
     * copy is what getStatus reads.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true, so after one cancel every later LOAD handled by this instance reports
     * CANCELLED_LOADING and every EXPAND reports CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;

    public Audio516858_PlaylistManager() {
        super("Audio516858_PlaylistManager");
    }

    //////////////////////////////////////////////////////////////////
    // SECTION: Lifecycle
    //////////////////////////////////////////////////////////////////

    @Override
    public void onCreate() {
        super.onCreate();

        if (broadcastManager == null)
            broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save still marked SAVING is left to finish writing; otherwise an active load or save
        // is told to cancel.
        if (status != PlaylistStatus.SAVING)
            cancelLoading();

        cancelExpanding();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here rather than in onHandleIntent because the worker is busy with the earlier
        // intent; the cancel intent is still queued by super, where no branch matches it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null)
                playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
            if (playlistExpander != null)
                playlistExpander.cancel();
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    //////////////////////////////////////////////////////////////////
    // SECTION: Workers and callbacks
    //////////////////////////////////////////////////////////////////

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // createLoadIntent passes 0, which turns the age check off.
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

            // Checked after loadPlaylist returns since the load blocks; any cancel flag overrides
            // whatever status loadPlaylist set.
            if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // A null result keeps the status loadPlaylist chose, such as STALE or NOT_FOUND, which
            // the failure broadcast carries.
            if (loadedPlaylist != null)
                broadcastPlaylistLoaded(loadedPlaylist, filename);
            else
                broadcastPlaylistLoadFailed(filename);
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Copied to a local so a concurrent setCurrentPlaylist cannot swap the playlist
            // partway through the expand.
            final Playlist playlist = currentPlaylist;

            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            final String playlistID = playlist != null ? playlist.id: null;

            // All four ids must be supplied: a missing extra yields 0, and getStringArray throws
            // Resources.NotFoundException for an id that does not exist.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // True only when the flag is set and the filename is not empty; a null filename passes
            // this test, and savePlaylist then sets ERROR_SAVING after the EXPANDED broadcast.
            boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist expandedPlaylist = null;

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else {
                final Resources res = getResources();
                if (res != null) {
                    // Stored in the field before addTracks runs so a cancel from the main thread
                    // can reach the builder while it works.
                    playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                    if (playlistExpander != null) {
                        String[] filesArray = res.getStringArray(filesResId);
                        String[] titlesArray = res.getStringArray(titlesResId);
                        String[] descriptionsArray = res.getStringArray(descriptionsResId);
                        String[] trackTypesArray = res.getStringArray(trackTypesResId);

                        // The builder takes only id and title in its constructor, so folder,
                        // source, shuffle and repeat modes are copied across here.
                        playlistExpander.name = playlist.folder;
                        playlistExpander.source = playlist.source;
                        playlistExpander.shuffleMode = playlist.shuffleMode;
                        playlistExpander.repeatMode = playlist.repeatMode;

                        expandedPlaylist = playlistExpander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                    }
                }
            }

            // Catches a cancel that landed while the builder was running; the partial result is
            // discarded.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistID);
                return;
            }

            // AudioService hears of the result before receivers do, and the broadcast also makes
            // the expanded playlist the current one, which the optional save then writes.
            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expandedPlaylist);
                broadcastPlaylistExpanded(expandedPlaylist);
                if (saveAfterExpanding)
                    savePlaylist(expandedPlaylist, filename);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistID);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);

            // Saves whatever the last load, expand or setCurrentPlaylist left as current; null
            // makes savePlaylist report ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
        }
    }

    /**
     * Returns a playlist only when the load finished without cancel or failure and the file's
     * timestamp is within the age limit; every outcome leaves its own status.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            try {
                // Taken before the load so the time spent reading does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();

                playlistLoader.load(this, filename);
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }

                // With a one-day limit of 86,400,000 ms and a timestamp two days old, the age is
                // 172,800,000 ms, so the status becomes STALE and null is returned; a timestamp in
                // the future gives a negative age and is also stale.
                long playlistAge = now - playlistLoader.timestamp;
                if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = playlistLoader.toPlaylist(this);

                    setStatus(PlaylistStatus.FRESH);

                    // AudioService is told before the loaded broadcast goes out.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Kept in the shared field so onDestroy and a cancel request can reach the save in
        // progress.
        playlistLoader = new Playlist.PlaylistLoader(playlist);

        if (playlistLoader == null) {
            return;
        }

        try {
            playlistLoader.save(this, filename);

            // SAVED and its broadcast only follow a save call that returned without throwing.
            setStatus(PlaylistStatus.SAVED);

            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist == null)
            return;
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Setting the shared playlist here is what makes a later EXPAND or SAVE act on this load.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoadFailed(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers rebuild the enum with PlaylistStatus.valueOf.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist == null)
            return;
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        // Each extra is added only when known, so receivers must allow for either being absent.
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistID != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        broadcastManager.sendBroadcast(intent);
    }

    //////////////////////////////////////////////////////////////////
    // SECTION: Canceling
    //////////////////////////////////////////////////////////////////

    private void cancelLoading() {
        // Only sets the cancel mode while the loader reports loading or saving; it does not wait
        // for the loader to stop.
        if (playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving()))
            playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
    }

    private void cancelExpanding() {
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
            playlistExpander.cancel();
    }

    //////////////////////////////////////////////////////////////////
    // SECTION: State
    //////////////////////////////////////////////////////////////////

    private void setStatus(PlaylistStatus status) {
        // The field is set before the write so a broadcast sent right after sees the same status;
        // commit writes synchronously on the worker thread, so getStatus sees the new value once
        // this returns.
        this.status = status;

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings == null)
            return;
        SharedPreferences.Editor editor = settings.edit();
        if (editor == null)
            return;
        editor.putString(PREF_PLAYLIST_STATUS, status.name());
        editor.commit();
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted value, so it reflects the last setStatus even when no service instance
     * is running.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(PREF_PLAYLIST_STATUS))
            playlistStatus = PlaylistStatus.valueOf(settings.getString(PREF_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));

        return playlistStatus;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    //////////////////////////////////////////////////////////////////
    // SECTION: Intent creation
    //////////////////////////////////////////////////////////////////

    static Intent createLoadIntent(Context context, String filename) {
        // Explicit component intent for startService; the age extra is set to 0 for every load
        // started through here.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio516858_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    //////////////////////////////////////////////////////////////////
    // SECTION: Misc
    //////////////////////////////////////////////////////////////////

    public static String getActionPrefix() {
        return actionPrefix;
    }
}
