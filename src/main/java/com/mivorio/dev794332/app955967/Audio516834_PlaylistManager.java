/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A successful load or expand replaces the static
 * current playlist, which expand and save then read, so those two need a current playlist set by
 * an earlier load or by setCurrentPlaylist. Every step records a PlaylistStatus both in a field
 * and in private shared preferences, so other components can poll it through the static helpers.
 * Cancel requests skip the queue in onStartCommand and flag the loader, the builder and a
 * cancelled field that the worker checks.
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

import com.mivorio.dev794332.app955967.Playlist.PlaylistBuilder;
import com.mivorio.dev794332.app955967.Playlist.PlaylistLoader;
import com.mivorio.dev794332.app955967.Playlist.PlaylistLoader.CancelMode;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio516834_PlaylistManager extends IntentService {
	/**
	 * Prefix for the action and broadcast names below; getActionPrefix returns it so callers can
	 * match them.
	 */
	public static final String ACTION_BASE = "com.mivorio.dev794332.app955967.Audio516834.PlaylistManager.";
	
	// Playlist loading/merging actions
	public static final String ACTION_LOAD = ACTION_BASE +   "action.LOAD";         
	public static final String ACTION_EXPAND = ACTION_BASE +   "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_BASE +   "action.SAVE";         
	public static final String ACTION_CANCEL = ACTION_BASE +   "action.CANCEL";
	
	// Playlist loading/merging notifications
	public static final String MESSAGE_PLAYLIST_LOADED = ACTION_BASE +   "broadcast.PLAYLIST_LOADED";         
	public static final String MESSAGE_PLAYLIST_NOT_LOADED = ACTION_BASE +   "broadcast.PLAYLIST_NOT_LOADED";    
	public static final String MESSAGE_PLAYLIST_EXPANDED = ACTION_BASE +   "broadcast.PLAYLIST_EXPANDED";         
	public static final String MESSAGE_PLAYLIST_SAVED = ACTION_BASE +   "broadcast.PLAYLIST_SAVED";         
	public static final String MESSAGE_ERROR = ACTION_BASE +   "broadcast.ERROR";         
	
	
	/**
	 * Extra keys use their own prefix rather than ACTION_BASE, so they can't be built from
	 * getActionPrefix.
	 */
	public static final String EXTRA_FILENAME = "com.mivorio.dev794332.app955967.PlaylistManager.extra.FILENAME";   
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev794332.app955967.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev794332.app955967.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.mivorio.dev794332.app955967.PlaylistManager.extra.STATUS";   
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev794332.app955967.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev794332.app955967.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev794332.app955967.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev794332.app955967.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev794332.app955967.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Static, so the playlist outlives each service instance while the process lives and other
	 * classes can read it through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * The volatile fields are written on the worker thread and read by onStartCommand or onDestroy
	 * on the main thread; cancelled goes the other way.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile PlaylistLoader playlistStorage;
	private volatile PlaylistBuilder playlistBuilder;
	private LocalBroadcastManager broadcastManager;
	
	public Audio516834_PlaylistManager() {
		super("Audio516834_PlaylistManager");
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A load is switched to CANCEL mode, but not while the status is SAVING, so a save in
		// progress is left to finish; a pending or running build is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStorage != null && (playlistStorage.isLoading()|| playlistStorage.isSaving())) {
				playlistStorage.cancelMode = CancelMode.CANCEL;
			}
		}
		if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancel is handled here on the main thread because onHandleIntent would only reach it
			// after the work queued ahead of it had finished.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				// The loader is stopped through its cancelMode and the builder through cancel;
				// either may still be null if no work has begun.
				if (playlistStorage != null) {
					playlistStorage.cancelMode = CancelMode.CANCEL;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				
				stopSelf();
			}
		}
		
		// The cancel intent is still passed on, so it is also queued and later reaches the empty
		// branch in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// load an existing playlist
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing max age defaults to one day; createLoadIntent sends 0, which turns off
				// the age check in loadPlaylist.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				Playlist newPlaylist = null;
				// A null or empty filename is reported as ERROR_LOADING through the error
				// broadcast, not as PLAYLIST_NOT_LOADED.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				} else {
					newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					// Any of the three cancel sources wins over a loaded result, and it replaces
					// the ERROR_LOADING that loadPlaylist sets for a cancelled loader.
					if (cancelled || (playlistStorage != null && playlistStorage.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					} else if (newPlaylist != null)  {						
						// Send it to any activities that are listening
						Intent messageIntent = new Intent();
						messageIntent.setAction(MESSAGE_PLAYLIST_LOADED);
						messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = newPlaylist;	// Save it so that it can be retrieved 
						messageIntent.putExtra(EXTRA_FILENAME, filename);
						messageIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcastManager.sendBroadcast(messageIntent);
						return;
					}
				}
				
				// Send an error message
				Intent messageIntent = new Intent();
				messageIntent.setAction(MESSAGE_PLAYLIST_NOT_LOADED);
				messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
				messageIntent.putExtra(EXTRA_STATUS, status.name());
				messageIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(messageIntent);
			} else if (ACTION_EXPAND.equals(action)) {
				// merge in an expansion from built-in resources, optionally saving the result
				setStatus(PlaylistStatus.EXPANDING);
				// The id is read before the build so later error broadcasts can still name the
				// playlist being expanded.
				String id = null;
				if (currentPlaylist != null) {
					id = currentPlaylist.id;
				}
				
				Playlist newPlaylist = null;
				boolean saveAfterExpanding = false;
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				} else {
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, so the save may be requested and
					// savePlaylist then reports ERROR_SAVING; only an empty string turns the save
					// off.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else {
						Playlist oldPlaylist = currentPlaylist;
						if (oldPlaylist != null) {
							final Resources resources = getResources();
							if (resources != null) {
								playlistBuilder = new PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
								if (playlistBuilder != null) {
									// Get data from resources
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);

									// Setup the builder and build the playlist from packaged resources
									playlistBuilder.name = oldPlaylist.folder;
									playlistBuilder.source = oldPlaylist.source;
									playlistBuilder.shuffleMode = oldPlaylist.shuffleMode;
									playlistBuilder.repeatMode = oldPlaylist.repeatMode;
									
									newPlaylist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
				}
				
				// A builder cancelled by onStartCommand or onDestroy during the build is reported
				// as CANCELLED_EXPANDING even if build returned a playlist.
				if (playlistBuilder != null && playlistBuilder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
				} else if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(newPlaylist);
					
					if (newPlaylist != null) {
						// Send it to any activities that are listening
						Intent messageIntent = new Intent();
						messageIntent.setAction(MESSAGE_PLAYLIST_EXPANDED);
						messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = newPlaylist;	// Save it so that it can be retrieved
						messageIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcastManager.sendBroadcast(messageIntent);						
					}
					// The save uses the expanded playlist directly, and its SAVED or error
					// broadcast follows the EXPANDED one.
					if (saveAfterExpanding) {
						// Now save it
						savePlaylist(newPlaylist, intent.getStringExtra(EXTRA_FILENAME));
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Setting SAVING before savePlaylist's checks means a missing current playlist or
				// filename moves the status straight on to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				// Save the currently loaded playlist
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}					
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		playlistStorage = new PlaylistLoader();
		Playlist newPlaylist = null;
		if (playlistStorage != null) {
			try {
				// Check if it's not too old
				final long now = System.currentTimeMillis();
				playlistStorage.load(this, filename);
				boolean loadConflict = playlistStorage.isCancelled() || playlistStorage.hasFailed();

				if (loadConflict) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					long playlistAgeMillisecs = now - playlistStorage.timestamp;
					// Example: a max age of 86,400,000 and a timestamp 90,000,000 ms before now
					// gives an age over the limit, so the status is STALE and null is returned; a
					// timestamp after now gives a negative age and is also STALE. A max age of 0
					// or less skips the test.
					if (maxAgeMillisecs > 0 && (playlistAgeMillisecs < 0 || playlistAgeMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						newPlaylist = playlistStorage.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told here, before onHandleIntent publishes
						// currentPlaylist and broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(newPlaylist);
					}
				}					
			} catch (FileNotFoundException notFoundException) {
				// FileNotFoundException is a subclass of IOException, so its catch has to come
				// first for NOT_FOUND to be reported instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return newPlaylist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			// Send an error message
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			Intent messageIntent;
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field so onStartCommand and onDestroy can reach the loader doing this
			// save.
			playlistStorage = new PlaylistLoader(playlist);
			if (playlistStorage == null) {
				return;
			} else {
				try {
					playlistStorage.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// Send a broadcast to notify others that the playlist has been saved
					messageIntent = new Intent();
					messageIntent.setAction(MESSAGE_PLAYLIST_SAVED);
					messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
					messageIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(messageIntent);
				} catch (IOException e) {
					e.printStackTrace();
					
					// Send an error message
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		// Persist the status so that it can be queried with getStatus()
		SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev794332.app955967.Audio516834.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	static PlaylistStatus getStatus(ContextWrapper context) {
		// UNKNOWN is returned when no status has ever been stored.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences("com.mivorio.dev794332.app955967.Audio516834.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null ){
			if (sharedPreferences.contains("STATUS")) {
				// valueOf throws if the stored string matches no PlaylistStatus name.
				result = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return result;
	}
	
	/**
	 * These helpers read the persisted status, so they work from any component without a reference
	 * to the running service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio516834_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // With 0 the age check is skipped, so a playlist of any age is loaded.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);	// No maximum age
        return intent;
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent messageIntent = new Intent();
		messageIntent.setAction(MESSAGE_ERROR);
		messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell, for example, CANCELLED_LOADING from ERROR_LOADING;
		// the filename and id are added only when non-null.
		messageIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			messageIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(messageIntent);
	}
	
	public static String getActionPrefix() {
		return ACTION_BASE;
	}

}
