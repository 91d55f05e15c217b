/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. Each action records a PlaylistStatus both
 * in a volatile field and in SharedPreferences, so the static status helpers can read it from
 * another context. The loaded or rebuilt playlist is kept in a static field that the expand and
 * save actions read, so a load, an expand or setCurrentPlaylist must come before them. Cancel
 * requests arrive on the main thread through onStartCommand and reach the worker through volatile
 * fields.
 */
package com.mivorio.dev794332.app955967;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio516844_PlaylistManager extends IntentService {
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Written on the main thread by onStartCommand and read by the worker thread, hence volatile;
     * the loader and builder fields below are shared the same way.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Shared by every instance and by callers of the static accessors; set by setCurrentPlaylist
     * or after a successful load or expand.
     */
    private static Playlist currentPlaylist;

    public Audio516844_PlaylistManager() {
        super("Audio516844_PlaylistManager");
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override public void onDestroy() {
        // While the status is SAVING the loader is left alone, so a save under way runs to its
        // end; otherwise an active load or save is marked for cancel.
        if(status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isLoading() || loader.isSaving()) {
                loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
            }
        }

        if(expander != null) {
            if(expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect at once
     * instead of waiting behind running work; the cancel intent is still passed to super and later
     * reaches onHandleIntent, which matches no action for it and does nothing.
     */
    @Override public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if(intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if(loader != null) {
                    loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
                }

                if(expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override protected void onHandleIntent(final Intent intent) {
        boolean loadPlaylistfile;
        boolean expandPlaylistTracks;
        boolean savePlaylistfile;

        if(intent != null) {
            final String action = intent.getAction();

            // The three flags are exclusive: each can be set only if the earlier ones are false,
            // and an unknown action leaves all of them false.
            loadPlaylistfile = ACTION_LOAD.equals(action);
            expandPlaylistTracks = !loadPlaylistfile && ACTION_EXPAND.equals(action);
            savePlaylistfile = !loadPlaylistfile && !expandPlaylistTracks && ACTION_SAVE.equals(action);
        }
        else {
            loadPlaylistfile = false;
            expandPlaylistTracks = false;
            savePlaylistfile = false;
        }

        if(loadPlaylistfile) {
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            // With no extra the limit is one day, 86,400,000 ms; createLoadIntent passes 0, which
            // turns the age check off.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

            if(filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

            // Cancellation is checked before the null check, so a cancelled load reports
            // CANCELLED_LOADING rather than a not-loaded result.
            if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Null means stale, not found or unreadable; the status extra tells receivers which of
            // these happened.
            if(playlist == null) {
                final  Intent intentBroadcast = new Intent();
                intentBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                intentBroadcast.putExtra(EXTRA_STATUS, status.name());
                intentBroadcast.putExtra(EXTRA_FILENAME, filename);

                localBroadcastManager.sendBroadcast(intentBroadcast);
                return;
            }

            if(playlist != null) {
                final  Intent intentBroadcast = new Intent();
                intentBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

                // Stored before the broadcast is sent so receivers that call getCurrentPlaylist
                // see the new playlist.
                currentPlaylist = playlist;

                intentBroadcast.putExtra(EXTRA_FILENAME, filename);
                intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                localBroadcastManager.sendBroadcast(intentBroadcast);
            }
        }
        else if(expandPlaylistTracks) {

            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist = getCurrentPlaylist();

            if(playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // Captured here because playlist may be replaced or set to null below, and the error
            // broadcasts still need the id.
            final String playlistId = playlist.id;

            // All four array resource ids must be supplied; a missing extra gives 0.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            // A null filename passes this test, but savePlaylist then rejects it and reports
            // ERROR_SAVING.
            final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            if(cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                playlist = null;
                return;
            }
            else if(playlist != null) {
                final Resources res = getResources();
                if(res != null) {
                    expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                    if (expander != null) {
                        final String[] files = res.getStringArray(filesResId);
                        final String[] titles = res.getStringArray(titlesResId);
                        final String[] descriptions = res.getStringArray(descriptionsResId);
                        final String[] types = res.getStringArray(typesResId);

                        // The folder, source and modes are copied from the current playlist so the
                        // rebuilt one keeps them.
                        expander.name = playlist.folder;
                        expander.source = playlist.source;
                        expander.shuffleMode = playlist.shuffleMode;
                        expander.repeatMode = playlist.repeatMode;

                        // The rebuilt playlist keeps the old id and title and takes its tracks
                        // from the four resource arrays.
                        playlist = expander
                                .addTracks(files, titles, descriptions, types)
                                .build();
                    }
                    else {
                        playlist = null;
                    }
                }
                else {
                    playlist = null;
                }
            }

            // The builder can be cancelled from the main thread while it adds tracks, so its state
            // is checked after build returns.
            if(expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);

                AudioService.onPlaylistExpanded(playlist);

                // Broadcast notification
                if(playlist != null) {
                    final  Intent intentBroadcast = new Intent();
                    intentBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    currentPlaylist = playlist;

                    intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    localBroadcastManager.sendBroadcast(intentBroadcast);
                }

                // Saving runs on this same worker thread after the expanded broadcast and moves
                // the status on from EXPANDED to SAVED or ERROR_SAVING.
                if(save) {
                    savePlaylist(playlist, filename);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }
        else if(savePlaylistfile) {
            setStatus(PlaylistStatus.SAVING);

            // Saves whatever playlist the last load, expand or setCurrentPlaylist stored; if there
            // is none, savePlaylist reports ERROR_SAVING.
            Playlist playlist = getCurrentPlaylist();

            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(playlist, filename);
        }
    }

    /**
     * Loads the playlist file; returns null if it is stale, cancelled or could not be read.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {

        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if(loader != null) {
            try {
                // The time is taken before loading, so the time spent reading the file is not
                // counted in its age.
                final long now = System.currentTimeMillis();

                loader.load(this, filename);

                if(!loader.isCancelled() && !loader.hasFailed()) {
                    final long age = now - loader.timestamp;

                    // A limit of 0 or less accepts any age. Otherwise a timestamp in the future or
                    // older than the limit is stale: with the one-day default, a file written 25
                    // hours ago gives age 90,000,000 ms, above 86,400,000, so STALE is set and
                    // null returned.
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.toPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {

        // A null playlist, a null or empty filename, or an IOException from save all fall through
        // to the ERROR_SAVING report below; only a successful save returns early.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // The loader field is replaced so cancel requests act on this save.
            loader = new Playlist.PlaylistLoader(playlist);

            if(loader == null) {
                return;
            }

            try {
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                // Broadcast saved
                final Intent intentBroadcast = new Intent();
                intentBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                intentBroadcast.putExtra(EXTRA_FILENAME, filename);

                localBroadcastManager.sendBroadcast(intentBroadcast);

                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }

        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Sets the field first so the next broadcast carries this status, then writes it with commit,
     * which stores it before returning, so getStatus in another context reads the same value.
     */
    private void setStatus(final PlaylistStatus state) {
        status = state;

        final SharedPreferences playlistPreferences = getSharedPreferences(TAG, Context.MODE_PRIVATE);

        if (playlistPreferences != null) {
            final SharedPreferences.Editor levelEditor = playlistPreferences.edit();

            if (levelEditor != null) {
                final String key = PREF_NAME_STATUS;
                final String value = state.name();

                levelEditor.putString(key, value);
                levelEditor.commit();
            }
        }
    }

    /**
     * Reads the status saved by setStatus; an absent key gives UNKNOWN.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences playlistPreferences = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);

        if (playlistPreferences != null) {
            if (playlistPreferences.contains(PREF_NAME_STATUS)) {
                final String valueDefault = PlaylistStatus.UNKNOWN.name();
                status = PlaylistStatus.valueOf(playlistPreferences.getString(PREF_NAME_STATUS, valueDefault));
            }
        }

        return status;
    }

    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status =  getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status =  getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Max age 0 turns off the staleness check, so a file of any age loads.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio516844_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return loadIntent;
    }

    /**
     * Always adds the current status name; the filename and playlist id are added only when not
     * null, so receivers must allow for either being absent.
     */
    private void broadcastError(final String filename, final String playlistId) {
        // Broadcast error
        final  Intent intentBroadcast = new Intent();
        intentBroadcast.setAction(BROADCAST_ERROR);
        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        intentBroadcast.putExtra(EXTRA_STATUS, status.name());

        if(filename != null) {
            intentBroadcast.putExtra(EXTRA_FILENAME, filename);
        }

        if(playlistId != null) {
            intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        localBroadcastManager.sendBroadcast(intentBroadcast);
    }
    /**
     * Serves as the SharedPreferences file name and as the prefix of every action and broadcast
     * string; the extra keys use a separate prefix.
     */
    private static final String TAG = "com.mivorio.dev794332.app955967.Audio516844.PlaylistManager";

    private static final String ACTIONS_PREFIX = TAG + ".";

    private static final String ACTION_LOAD = TAG + ".action.LOAD";
    private static final String ACTION_EXPAND = TAG + ".action.EXPAND";
    private static final String ACTION_SAVE = TAG + ".action.SAVE";
    private static final String ACTION_CANCEL = TAG + ".action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = TAG + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = TAG + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = TAG + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = TAG + ".broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = TAG + ".broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev794332.app955967.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev794332.app955967.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev794332.app955967.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev794332.app955967.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev794332.app955967.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev794332.app955967.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev794332.app955967.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev794332.app955967.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev794332.app955967.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PREF_NAME_STATUS = "STATUS";

    /**
     * Both the action and broadcast strings start with this prefix.
     */
    public static String getActionPrefix() {
        return ACTIONS_PREFIX;
    }
}
