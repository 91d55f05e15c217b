/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. A load stores its result in a static field;
 * expand and save read that field, so a load or a call to setLoadedPlaylist must come first. Every
 * status change is written to a private SharedPreferences file as well as a volatile field, so the
 * static query methods can read it without a reference to the running service. A cancel request is
 * handled on the main thread in onStartCommand by setting flags on the active loader or builder;
 * the worker checks those flags once its blocking call returns.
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

public class Audio516817_PlaylistManager extends IntentService {
    /**
     * Action names and extra keys use different prefixes, since EXTRA_PREFIX lacks the Audio516817
     * segment; for example ACTION_LOAD ends in "PlaylistManager.action.LOAD" under the longer
     * prefix.
     */
    public static final String ACTION_PREFIX = "com.mivorio.dev794332.app955967.Audio516817." +
            "PlaylistManager.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * These are sent only through LocalBroadcastManager with CATEGORY_DEFAULT, so receivers must
     * register with the local manager to get them.
     */
    public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX +
            "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX +
            "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX +
            "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX +
            "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    public static final String EXTRA_PREFIX = "com.mivorio.dev794332.app955967." +
            "PlaylistManager.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Only honoured when EXTRA_FILENAME is not the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * Zero or a negative value turns off the staleness check in loadPlaylist; when the extra is
     * absent, one day is used.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    /**
     * Name of the preferences file that holds the last status under STATUS_KEY; it is read by the
     * static query methods.
     */
    private static final String PLAYLIST_MANAGER_STATE =
        "com.mivorio.dev794332.app955967.Audio516817.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    /**
     * Static so it outlives each service instance, which stops once its queue drains; LOAD and
     * EXPAND replace it, and EXPAND and SAVE read it.
     */
    private static Playlist loadedPlaylist;
    /**
     * Written on the worker thread and read by onDestroy on the main thread.
     */
    private volatile PlaylistStatus status;
    /**
     * Set on the main thread by a cancel request. It is never cleared, so once set it also cancels
     * any later request handled by this instance.
     */
    private volatile boolean cancelled;
    /**
     * The current loader and builder are kept in fields so that cancel requests and onDestroy can
     * reach the operation in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private LocalBroadcastManager broadcaster;

    /**
     * UNKNOWN is held only in memory; the preferences file is not written until the first
     * setStatus call.
     */
    public Audio516817_PlaylistManager() {
        super("Audio516817_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Lets other code in the package supply a playlist before it sends EXPAND or SAVE.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, the loader is left running. In any other state, a loader
        // that is still loading or saving is switched to cancel mode.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued. A cancel therefore takes effect
        // while earlier work is still running, instead of waiting behind it in the queue.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The cancel intent is still passed to super and queued; onHandleIntent does
                // nothing with it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename skips the load and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Checked after the blocking load returns. Any one of the three cancel
                    // signals, including a builder left cancelled by an earlier expand in this
                    // instance, discards a playlist that was read.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        // Canceled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent result = new Intent();
                            result.setAction(BROADCAST_PLAYLIST_LOADED);
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before the broadcast is sent, so a receiver
                            // that calls getLoadedPlaylist sees it.
                            setLoadedPlaylist(playlist);
                            result.putExtra(EXTRA_FILENAME, filename);
                            result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(result);
                        }
                    } else {
                        // Load not succeeded
                        Intent result = new Intent();
                        result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here the status is STALE, NOT_FOUND or ERROR_LOADING, as set by
                        // loadPlaylist, so receivers can tell these cases apart.
                        result.putExtra(EXTRA_STATUS, status.name());
                        result.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(result);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = Audio516817_PlaylistManager.getLoadedPlaylist();
                if (playlist != null) {
                    // Captured before expansion so that cancel and error broadcasts name the
                    // playlist the request started from.
                    String cancelId = playlist.id;
                    // The four string arrays are read from these resource ids and passed to
                    // addTracks in the same order.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String savedPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off even when the flag is true.
                    boolean saveAfterExpanding = !"".equals(savedPlaylistFilename) &&
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before this request started skips the build
                    // completely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistBuilder(
                                    playlist.id, playlist.title);
                            if (expander != null) {
                                String[] filenames = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res. getStringArray(
                                        descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // The builder is given only the id and title, so the folder,
                                // source, shuffle mode and repeat mode are copied from the stored
                                // playlist.
                                expander.name = playlist.folder;
                                expander.source = playlist.source;
                                expander.shuffleMode = playlist.shuffleMode;
                                expander.repeatMode = playlist.repeatMode;
                                expandedPlaylist = expander.addTracks(filenames, titles,
                                        descriptions, trackTypes).build();
                            }   // (expander != null)
                        }   // (res != null)
                    }   // (playlist != null)
                    // A cancel detected by the builder takes precedence over any playlist that was
                    // built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, cancelId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told first; the stored playlist is then replaced and
                            // the broadcast sent.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                Intent result = new Intent();
                                result.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                result.addCategory(Intent.CATEGORY_DEFAULT);
                                setLoadedPlaylist(expandedPlaylist);
                                result.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcaster.sendBroadcast(result);
                            }
                            // Saving runs on the same worker thread after the expanded broadcast.
                            // The status moves on to SAVING, then SAVED or ERROR_SAVING, with its
                            // own broadcast.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, savedPlaylistFilename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, cancelId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // A null stored playlist or an empty filename ends in ERROR_SAVING inside
                // savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = Audio516817_PlaylistManager.getLoadedPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // IntentService will call its onDestroy when this task completes
            }
        }
    }

    /**
     * Returns a playlist only on the FRESH path and null on every other path; the status records
     * the reason.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Replacing the field lets a cancel request reach this load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load, so the time the load takes does not count toward
                // the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // Example: with a one-day maximum of 86,400,000 ms and a timestamp two days
                    // old, age is 172,800,000 ms, so the status is STALE and null is returned. A
                    // timestamp in the future gives a negative age and is also stale.
                    if (maxAgeMillisecs > 0L &&
                            (age < 0L || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * On success it broadcasts SAVED and returns early. Every other path, whether bad arguments or
     * an IOException, falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // The SAVING status also stops onDestroy from cancelling this loader.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent result = new Intent();
                result.setAction(BROADCAST_PLAYLIST_SAVED);
                result.addCategory(Intent.CATEGORY_DEFAULT);
                result.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(result);
                return;
            } catch(IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Uses commit, which writes synchronously, so the stored status is current before the next
     * step runs. The stored value stays until the next call, even after the service stops.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs;
        SharedPreferences.Editor edit;
        prefs = getSharedPreferences(PLAYLIST_MANAGER_STATE, MODE_PRIVATE);
        if (prefs != null) {
            edit = prefs.edit();
            if (edit != null) {
                edit.putString(STATUS_KEY, status.name());
                edit.commit();
            }
        }
    }

    /*package*/ static boolean isLoadingOrExpanding(ContextWrapper context) {
        // Reads the stored status because callers have no reference to the service instance. A
        // missing key gives UNKNOWN and so false; a stored name that is not a PlaylistStatus makes
        // valueOf throw.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs;
        prefs = context.getSharedPreferences(PLAYLIST_MANAGER_STATE, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(prefs.getString(
                    STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /*package*/ static boolean isSavingOrExpanding(ContextWrapper context) {
        // Same lookup as isLoadingOrExpanding, but it tests for SAVING instead of LOADING.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs;
        prefs = context.getSharedPreferences(PLAYLIST_MANAGER_STATE, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(prefs.getString(
                    STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /*package*/ static boolean isExpanding(ContextWrapper context) {
        // Delegates to getStatus, so a missing key gives false.
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /*package*/ static PlaylistStatus getStatus(ContextWrapper context) {
        // Returns UNKNOWN when no status has ever been stored.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs;
        prefs = context.getSharedPreferences(PLAYLIST_MANAGER_STATE, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(prefs.getString(
                    STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /*package*/ static Intent createLoadIntent(Context context, String filename) {
        // The intent targets this class explicitly; the caller still has to pass it to
        // startService.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio516817_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  // Load regardless
        return intent;
    }

    /**
     * The status extra is always included; filename and playlist id are added only when they are
     * not null.
     */
    private void broadcastError(String filename, String expandingPlaylistId) {
        Intent result = new Intent();
        result.setAction(BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            result.putExtra(EXTRA_FILENAME, filename);
        }
        if (expandingPlaylistId != null) {
            result.putExtra(EXTRA_PLAYLIST_ID, expandingPlaylistId);
        }
        broadcaster.sendBroadcast(result);
    }

    /**
     * Returns the same value as the public ACTION_PREFIX constant.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

}
