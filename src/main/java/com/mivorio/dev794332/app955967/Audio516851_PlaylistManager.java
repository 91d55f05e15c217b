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

/**
 * An {@link IntentService} subclass for loading, expanding and saving playlists
 * on a background thread.
 */
public class Audio516851_PlaylistManager extends IntentService {

	/**
	 * Prefix of the actions and broadcasts of this service.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev794332.app955967.Audio516851.PlaylistManager.";

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Volatile because onDestroy and onStartCommand run on the main thread while onHandleIntent
	 * runs on the worker thread; the status, loader, expander and cancel flag are read across
	 * both.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Once set it is never cleared, so after a cancel every later load or expand handled by this
	 * instance reports as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	/*
	 * The most recently loaded or expanded playlist.
	 */
	private static Playlist loadedPlaylist;

	static void setLoadedPlaylist(Playlist pl) {
		loadedPlaylist = pl;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/*
	 * Creates a new Audio516851_PlaylistManager service.
	 */
	public Audio516851_PlaylistManager() {
		super("Audio516851_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// create once per service creation
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// cancel any running operations
		if (status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isLoading() || this.loader.isSaving())) {
			this.loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
		}

		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}

		super.onDestroy();
	}

	/*
	 * Processes startService() calls to this service. A cancel request is handled right away and
	 * stops the service; every intent is then passed on to the IntentService queue.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancel is handled here on the main thread because onHandleIntent only sees it after
			// the current operation has finished, which would be too late to stop it.
			if (ACTION_CANCEL.equals(action)) {
				cancelOperations(intent);
				stopSelf();
			}
		}

		// let system handle callback to onStartCommand
		return super.onStartCommand(intent, flags, startId);
	}

	/*
	 * Handles Intents passed to startService(). The action in the intent determines what the service
	 * does.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, data older than one day is treated as stale; createLoadIntent
				// passes 0 to accept any age.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				// An empty filename is rejected before a loader is created, so the status goes
				// straight from LOADING to ERROR_LOADING.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// load playlist
				Playlist p = loadPlaylist(filename, maxAgeMillisecs);

				// if cancelled, report it as an error
				if (cancelled || (loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Null covers stale, not found and failed loads; the status extra tells receivers
				// which one it was.
				if (p == null) {
					// error loading playlist; notify receivers
					final Intent resultsIntent = new Intent();
					resultsIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
					resultsIntent.addCategory(BROADCAST_CATEGORY);
					resultsIntent.putExtra(EXTRA_STATUS, status.name());
					resultsIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(resultsIntent);
				}
				else {
					// notify receivers of completion
					final Intent resultsIntent = new Intent();
					resultsIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
					resultsIntent.addCategory(BROADCAST_CATEGORY);
					// Stored before the broadcast so a receiver can read it via getLoadedPlaylist
					// as soon as it gets the intent.
					setLoadedPlaylist(p);
					resultsIntent.putExtra(EXTRA_FILENAME, filename);
					resultsIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
					broadcastManager.sendBroadcast(resultsIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// get the loaded playlist data so we don't have to pass it in the intent
				final Playlist pl = loadedPlaylist;
				if (pl == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = pl != null ? pl.id : null;

				// extract data from intent
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// if a filename was passed, and the intent extra says to save file, let's
				// save it right afterwards. Otherwise, we won't save it immediately.
				final boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

				// expand playlist
				Playlist p = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, pl.id);
					return;
				}
				else {
					if (pl != null) {
						final Resources res = this.getResources();
						if (res != null) {
							expander = new Playlist.PlaylistBuilder(pl.id, pl.title);
							if (expander != null) {
								final String[] files,
								titles,
								descriptions,
								trackTypes;
								files = res.getStringArray(filesResId);
								titles = res.getStringArray(titlesResId);
								descriptions = res.getStringArray(descriptionsResId);
								trackTypes = res.getStringArray(trackTypesResId);
								// pass the playlist's own data on to the expander
								expander.name = pl.folder;
								expander.source = pl.source;
								expander.shuffleMode = pl.shuffleMode;
								expander.repeatMode = pl.repeatMode;
								p = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				}
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, pl.id);
					return;
				}

				if (p != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(p);
					// notify receivers of completion
					if (p != null) {
						final Intent resultsIntent = new Intent();
						resultsIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
						resultsIntent.addCategory(BROADCAST_CATEGORY);
						setLoadedPlaylist(p);
						resultsIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
						broadcastManager.sendBroadcast(resultsIntent);
					}
					// if saving afterwards is selected, now write it out to a file
					if (saveAfterExpanding) {
						savePlaylist(p, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// error expanding playlist; notify receivers
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Saves whatever was loaded or expanded last; with nothing loaded savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is already handled in onStartCommand()
			}
		}
	}

	/**
	 * Loads a playlist from a file, if its data is not older than maxAgeMillisecs.
	 * 
	 * @param filename
	 *            The file to load the playlist from.
	 * @param maxAgeMillisecs
	 *            Maximum age of data, in milliseconds. Older data is reported as stale and not
	 *            used. Zero or less accepts data of any age.
	 * @return the loaded playlist, or null if it was not loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist p = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long now = System.currentTimeMillis();

				loader.load(this, filename);
				// stop if the load was cancelled or aborted
				if (loader.isCancelled() || loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				final long ageOfData = now - loader.timestamp;
				// A negative age means the stored timestamp lies in the future, and such data
				// counts as stale unless any age is accepted. Example: timestamp 1000, now 5000,
				// max 3000 gives age 4000, which is stale.
				if (maxAgeMillisecs <= 0 || (ageOfData >= 0 && ageOfData <= maxAgeMillisecs)) {
					p = loader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(p);
				}
				else {
					// simply indicate stale in the status
					setStatus(PlaylistStatus.STALE);
				}
			}
			catch (FileNotFoundException x) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return p;
	}

	/**
	 * Saves a playlist to a file.
	 * 
	 * @param p
	 *            The playlist to save. May be null, which is reported as an error.
	 * @param filename
	 *            The name of the file into which the playlist should be saved.
	 */
	private void savePlaylist(Playlist p, String filename) {
		// A null playlist, or a null or empty filename, skips saving and falls through to the
		// error broadcast below.
		if (p != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(p);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				// SAVED is written before the broadcast so receivers that read getStatus see the
				// final state.
				setStatus(PlaylistStatus.SAVED);
				// notify receivers of completion
				final Intent resultsIntent = new Intent();
				resultsIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
				resultsIntent.addCategory(BROADCAST_CATEGORY);
				resultsIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(resultsIntent);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		// saving failed
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The flag covers the case where no loader or expander exists yet, so the next operation still
	 * sees the cancel.
	 */
	private void cancelOperations(Intent intent) {
		cancelled = true;
		if (loader != null) {
			loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
		}
		if (expander != null) {
			expander.cancel();
		}
	}

	/**
	 * Sets the status and stores it in shared preferences, so that it can be read from other
	 * components.
	 * @param status
	 *            the status to set
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set first because broadcastError reads it for the status extra.
		this.status = status;

		final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev794332.app955967.Audio516851.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				// commit() writes synchronously so that another component calling getStatus right
				// after sees the new value.
				edit.commit();
			}
		}
	}

	/**
	 * Retrieves the last status stored by this service from shared preferences.
	 * 
	 * @param ctx
	 *            the context for the preferences
	 * @return the last status reported by this service
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = ctx.getSharedPreferences("com.mivorio.dev794332.app955967.Audio516851.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws if the stored name no longer matches a PlaylistStatus constant.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Indicates if the last stored status is expanding.
	 * 
	 * @param ctx
	 *            the context for the preferences
	 * @return <tt>true</tt> if expanding is in progress, and <tt>false</tt> if not.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Indicates if the last stored status is loading or expanding.
	 * 
	 * @param ctx
	 *            the context for the preferences
	 * @return <tt>true</tt> if loading or expanding is in progress, and <tt>false</tt> if not.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		final PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Indicates if the last stored status is saving or expanding.
	 * 
	 * @param ctx
	 *            the context for the preferences
	 * @return <tt>true</tt> if saving or expanding is in progress, and <tt>false</tt> if not.
	 */
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		final PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Creates an intent that loads the playlist from the given file, whatever the age of its data.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio516851_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 makes loadPlaylist accept the stored data whatever its age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/*
	 * The category that all broadcasts sent by this service will have.
	 */
	private static final String BROADCAST_CATEGORY = Intent.CATEGORY_DEFAULT;

	/*
	 * An Intent with this string as an action cancels any running load, expand or save operation
	 * and stops the service.
	 */
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * An Intent with this string as an action will cause the PlaylistManager to expand the loaded
	 * playlist with the tracks from the string array resources given as extras.
	 */
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	/**
	 * An Intent with this string as an action will cause the PlaylistManager to load a playlist
	 * from the file named by the EXTRA_FILENAME extra.
	 */
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	/**
	 * An Intent with this string as an action will cause the PlaylistManager to save the loaded
	 * playlist to the file named by the EXTRA_FILENAME extra.
	 */
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	/*
	 * The name of the file to load the playlist from or save it to.
	 */
	public static final String EXTRA_FILENAME = "com.mivorio.dev794332.app955967.PlaylistManager.extra.FILENAME";

	/*
	 * The id of the playlist concerned.
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev794332.app955967.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * An extra that may optionally be included in intents with ACTION_LOAD, to specify a maximum age in
	 * milliseconds for acceptable stored data. If the stored data is older than this age, it is not loaded.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev794332.app955967.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/*
	 * String array resource id of the track files, used with ACTION_EXPAND.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev794332.app955967.PlaylistManager.extra.FILES_RES_ID";

	/*
	 * String array resource id of the track titles, used with ACTION_EXPAND.
	 */
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev794332.app955967.PlaylistManager.extra.TITLES_RES_ID";

	/*
	 * String array resource id of the track descriptions, used with ACTION_EXPAND.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev794332.app955967.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/*
	 * String array resource id of the track types, used with ACTION_EXPAND.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev794332.app955967.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * An extra that may be included in intents with ACTION_EXPAND. This tells the PlaylistManager
	 * to immediately save a playlist once it has been expanded.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev794332.app955967.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/*
	 * This broadcast action is sent by the PlaylistManager when it has loaded a playlist. It carries
	 * the filename and the playlist id.
	 */
	public static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

	/**
	 * This broadcast action is sent by the PlaylistManager when it has expanded the loaded playlist.
	 * It carries the playlist id.
	 */
	public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	/**
	 * This broadcast action is sent by the PlaylistManager when no playlist could be loaded from the
	 * file. It carries the status and the filename.
	 */
	public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * This broadcast action is sent by the PlaylistManager when a playlist operation failed or was
	 * cancelled. It carries the status and, where known, the filename and the playlist id.
	 */
	public static final String ACTION_BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * This broadcast action is sent by the PlaylistManager, when its start service intent has succeeded in
	 * saving the playlist data to the specified filename.
	 */
	public static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	public static final String EXTRA_STATUS = "com.mivorio.dev794332.app955967.PlaylistManager.extra.STATUS";

	// broadcasts an error with the current status and, if given, the filename and playlist id
	private void broadcastError(String filename, String playlistId) {
		final Intent resultsIntent = new Intent();
		resultsIntent.setAction(ACTION_BROADCAST_ERROR);
		resultsIntent.addCategory(BROADCAST_CATEGORY);
		resultsIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			resultsIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			resultsIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(resultsIntent);
	}
}
