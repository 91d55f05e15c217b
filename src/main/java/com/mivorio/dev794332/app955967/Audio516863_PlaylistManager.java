/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome with a local broadcast. The latest playlist is kept in a static field
 * that other classes in the package can read. A load reads a stored playlist file and drops it if
 * it is older than a maximum age. An expand rebuilds the current playlist from four string-array
 * resources and can then save it, and a save writes the current playlist to a named file. Each
 * step records a PlaylistStatus in a field and in private SharedPreferences, which getStatus
 * reads, while cancel requests skip the queue in onStartCommand.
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

/**
 * An IntentService that load, saves and expands playlists
 * <p>
 * A playlist may need expansion before using it, for example, to:
 *  Resolve ids and resource ids to localized Strings
 * <br/>
 * Typical usage:
 *  Load the playlist from... somewhere.
 *  If a playlist found:
 *    Expand the items in the playlist
 *    Replace the playlist with the expanded one
 *  Otherwise:
 *    Create the playlist from resources
 *    Save it
 * <br/>
 * Playlist loading has a maximum age parameter to allow timely replacement
 * of the playlist.
 */
public class Audio516863_PlaylistManager extends IntentService {
    // Action constants
    private static final String _ACTION_PREFIX = "com.mivorio.dev794332.app955967.Audio516863.PlaylistManager.";
    /**
     * These actions are private, so callers build intents with createLoadIntent or with the prefix
     * from getActionPrefix.
     */
    private static final String ACTION_LOAD = _ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = _ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = _ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = _ACTION_PREFIX + "action.CANCEL";

    /**
     * The prefix is also the base of the preferences file name that setStatus and getStatus use,
     * with its trailing dot removed.
     */
    public static String getActionPrefix() {
        return _ACTION_PREFIX;
    }

    // Action broadcast constants
    public static final String ACTION_BROADCAST_PLAYLIST_LOADED = _ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    /**
     * NOT_LOADED means loadPlaylist returned no playlist and nothing was cancelled, while ERROR
     * covers a missing filename, a cancellation and failed expands or saves.
     */
    public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = _ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_SAVED = _ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = _ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_BROADCAST_ERROR = _ACTION_PREFIX + "broadcast.ERROR";

    // Extra parameter names
    public static final String EXTRA_FILENAME = "com.mivorio.dev794332.app955967.PlaylistManager.extra.FILENAME";
    /**
     * This is read as a long. A missing value means one day, and zero or less turns off the age
     * check.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev794332.app955967.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Extra expand parameter names
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev794332.app955967.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev794332.app955967.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev794332.app955967.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev794332.app955967.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * This is honoured only when the same expand intent also has EXTRA_FILENAME, because the save
     * writes to that file.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev794332.app955967.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


    // Extra broadcast parameter names
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev794332.app955967.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * This carries the enum name of the status on NOT_LOADED and ERROR broadcasts.
     */
    public static final String EXTRA_STATUS = "com.mivorio.dev794332.app955967.PlaylistManager.extra.STATUS";


    /**
     * It is static, so it is kept between intents and service instances. A successful load or
     * expand writes it, and expand and save read it.
     */
    private static Playlist currentPlaylist;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread. A new loader is assigned for every load and every
     * save.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Nothing in this class sets it back to false, so every later load or expand handled by this
     * instance is reported as cancelled.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;

    public Audio516863_PlaylistManager() {
        super("Audio516863_PlaylistManager");
    }

    /**
     * Lets code in the package replace the playlist that expand and save work on.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio516863_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcasts stay inside the app process, so receivers register with
        // LocalBroadcastManager.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, the loader is left running so destruction does not cut off a
        // write. Otherwise a loader that is still loading or saving has its cancel mode set.
        if (status != PlaylistStatus.SAVING && playlistStore != null) {
            if (playlistStore.isLoading() || playlistStore.isSaving()) {
                playlistStore.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
            }
        }
        // Cancelling an expander that is pending or running lets the worker's isCancelled check
        // report CANCELLED_EXPANDING.
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here on the main thread because onHandleIntent handles intents one
            // after another, so a queued cancel would only run after the work it should stop.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
                }
                if ( playlistExpander != null ) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // Every intent is still passed to super, which queues it for onHandleIntent, and a queued
        // cancel then does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means one day. createLoadIntent passes 0, which loads the
                // playlist whatever its age.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation wins over a result: a playlist read before the cancel arrived
                    // is dropped and reported as CANCELLED_LOADING.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static field is set before the broadcast, so a receiver calling
                            // getCurrentPlaylist sees the new playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status left by loadPlaylist, such as NOT_FOUND, STALE or
                        // ERROR_LOADING, tells receivers why nothing was loaded.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy is taken so a later setCurrentPlaylist cannot swap the playlist in
                // the middle of an expansion.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    Playlist expandedPlaylist = null;
                    final String playlistId = playlist.id;
                    // Each resource id defaults to 0, so all four must be supplied for
                    // getStringArray to find an array.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveAfterExpandFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: filename "list" with the flag set to true saves. An empty filename
                    // never saves. A null filename with the flag set to true reaches savePlaylist,
                    // which reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(saveAfterExpandFilename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before the work started ends the request here, without
                    // building anything.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            final Resources res = getResources();
                            if (res != null) {
                                // A new builder is made for each expansion and kept in the field
                                // so onStartCommand and onDestroy can cancel it.
                                playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                                if (playlistExpander != null) {
                                    String[] fileNames = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                    // The folder is passed as the builder's name. Source, shuffle
                                    // mode and repeat mode are copied over, and the tracks come
                                    // only from the resource arrays.
                                    playlistExpander.name = playlist.folder;
                                    playlistExpander.source = playlist.source;
                                    playlistExpander.shuffleMode = playlist.shuffleMode;
                                    playlistExpander.repeatMode = playlist.repeatMode;
                                    expandedPlaylist = playlistExpander.addTracks(fileNames,titles,descriptions,trackTypes).build();
                                }
                            }
                        }
                    }
                    // Cancellation is checked again after the build, because the builder can be
                    // cancelled while it is adding tracks.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the new playlist before currentPlaylist
                        // changes and before the broadcast goes out.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                        // The save runs after the EXPANDED broadcast, so the status then moves on
                        // to SAVED or ERROR_SAVING, and a SAVED or ERROR broadcast follows.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, saveAfterExpandFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // has neither a filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whichever playlist is current. A null playlist or a missing filename gives
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the read was not cancelled, did not fail and was fresh enough.
     * When it returns null, the status it set gives the reason.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // Load the playlist
                final long now = System.currentTimeMillis();
                // The time is taken before the load, so the time spent reading does not count
                // toward the file's age.
                playlistStore.load(this, filename);
                if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
                    // Load was cancelled or failed
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // Check the age, if we need to
                else {
                    // If we are supposed to test age, do so
                    final long ageMillisecs = now - playlistStore.timestamp;
                    // Example: with a maximum of 86,400,000 ms and a timestamp two days old, the
                    // age is 172,800,000 ms, which is over the limit, so the status is STALE. A
                    // timestamp in the future gives a negative age, which is also stale.
                    if (maxAgeMillisecs > 0 &&
                            (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // We found a fresh playlist - load it!
                        playlist = playlistStore.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the fresh playlist before onHandleIntent sends the
                        // LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status so that NOT_LOADED receivers can tell it
                // apart from a read error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist savePlaylist, String filename) {
        // Bad input is reported with an ERROR broadcast rather than an exception.
        if (savePlaylist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The loader that wraps the playlist is kept in the field. onDestroy sees the SAVING
            // status and does not cancel it.
            playlistStore = new Playlist.PlaylistLoader(savePlaylist);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.save(this, filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
                return;
            }
            // SAVED is set, and SAVED broadcast, only when the write finished without an
            // IOException.
            setStatus(PlaylistStatus.SAVED);
            Intent broadcast = new Intent();
            broadcast.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(broadcast);

        }
    }

    /**
     * The status is written with commit, which writes synchronously, so getStatus called from
     * another component sees it as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // The preferences file name is the action prefix without its final dot.
        final SharedPreferences prefs = getSharedPreferences(_ACTION_PREFIX.substring(0, _ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
        if (prefs != null) {
            // And, save the new status
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the last status written by any instance. It returns UNKNOWN if no status has been
     * written yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus foundStatus = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = context.getSharedPreferences(_ACTION_PREFIX.substring(0, _ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
        // Read the last saved status
        if (prefs != null && prefs.contains("STATUS") ) {
            foundStatus = PlaylistStatus.valueOf(prefs.getString("STATUS",PlaylistStatus.UNKNOWN.name()));
        }

        return foundStatus;
    }

    // Convenience function to check for playlist expanding
    static boolean isExpanding( ContextWrapper context ) { return getStatus(context) == PlaylistStatus.EXPANDING; }

    // Convenience function to check for playlist building
    static boolean isLoadingOrExpanding( ContextWrapper context ) {
        // Lets callers check whether a load or an expansion is in progress without binding to the
        // service.
        final PlaylistStatus status = getStatus(context);
        return  status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    // Convenience function to check for playlist saving or expanding
    static boolean isSavingOrExpanding( ContextWrapper context ) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * The maximum age of 0 turns off the staleness check, so a load started with this intent
     * accepts a stored playlist of any age.
     */
    static Intent createLoadIntent(Context context, String playlistResourceFileName) {
        final Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio516863_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, playlistResourceFileName);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * The status extra is whatever setStatus last stored. The filename and the playlist id are
     * added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcast);
    }
}
