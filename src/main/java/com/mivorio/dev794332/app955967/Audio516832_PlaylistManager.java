/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Each request moves a PlaylistStatus through
 * setStatus. setStatus keeps the status in a field and in shared preferences, so the static
 * getStatus helpers can read it from any context. A loaded or expanded playlist is held in the
 * static currentPlaylist, which later EXPAND and SAVE requests work on, so a load has to succeed
 * before those have a playlist to use. Cancel requests are acted on in onStartCommand on the main
 * thread, through the volatile loader, expander and cancelled fields that the worker thread also
 * checks.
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

/**
 * Manages/Loads/Expands/Saves playlists on a background thread.
 */
public class Audio516832_PlaylistManager extends IntentService {
	/**
	 * Action, broadcast and preference names are built from this string. Extra names use their own
	 * prefix, which lacks the Audio516832 part.
	 */
	private static final String PACKAGE_NAME    = "com.mivorio.dev794332.app955967.Audio516832";
	
    // Actions.
    private static final String ACTION_PREFIX   = PACKAGE_NAME + ".PlaylistManager.";
    private static final String ACTION_LOAD     = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND   = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE     = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL   = ACTION_PREFIX + "action.CANCEL";

    // Extras.
    private static final String EXTRA_PREFIX                            = "com.mivorio.dev794332.app955967.PlaylistManager.";
    private static final String EXTRA_FILENAME                          = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID                       = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID                      = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID                     = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID               = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID                = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING              = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS                 = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    /**
     * Carries status.name() on PLAYLIST_NOT_LOADED and ERROR broadcasts, so receivers learn why a
     * request failed.
     */
    private static final String EXTRA_STATUS                            = EXTRA_PREFIX + "extra.STATUS";

    // Broadcast Actions.
    private static final String BROADCAST_PREFIX                        = ACTION_PREFIX + "broadcast.";
    /**
     * Every broadcast action is built from ACTION_PREFIX plus "broadcast.", so each one begins
     * with the value getActionPrefix returns.
     */
    private static final String BROADCAST_PLAYLIST_LOADED               = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED           = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED             = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED                = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR                         = BROADCAST_PREFIX + "ERROR";

    // Other implementation stuff.
    private static final String APP_PREFS_PREFIX = PACKAGE_NAME + ".";
    /**
     * Preference file and key under which setStatus writes the status and getStatus reads it back.
     */
    private static final String SHARED_PREFS = APP_PREFS_PREFIX + "PlaylistManager";
    private static final String STATUS = "STATUS";

    /**
     * Volatile because it is written on the worker thread and read in onDestroy on the main
     * thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
    /**
     * Replaced on each load or save and on each expansion. It is read from the main thread so a
     * running job can be cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a cancel request in onStartCommand, then checked by the LOAD and EXPAND branches.
     */
    private volatile boolean cancelled;
    
    private LocalBroadcastManager localBroadcastManager;
    
    /**
     * Static, so it outlives any one service instance. It is replaced only after a load or
     * expansion produces a playlist.
     */
    private static Playlist currentPlaylist;

    public Audio516832_PlaylistManager() {
        super("Audio516832_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio516832_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
	@Override
	public void onCreate() {
		super.onCreate();
        // onCreate runs before any intent is handled, so every broadcast in this class can rely on
        // this manager being set.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader is left running while the status is SAVING, so a save in progress is not
		// cancelled when the service is destroyed.
		if ((status != PlaylistStatus.SAVING) && (loader != null) &&
				(loader.isLoading() || loader.isSaving())) {
			loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
		}
		if ((expander != null) &&
				(expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// a running load or expansion at once instead of waiting behind it.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;
			if (loader != null) {
				loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		
		// The cancel intent is still queued; onHandleIntent reaches its empty branch and does
		// nothing more.
		return super.onStartCommand(intent, flags, startId);
	}

    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
    		final String action = intent.getAction();
    		if (ACTION_LOAD.equals(action)) {
    			// LOADING is stored first, so isLoadingOrExpanding reports true for the whole
    			// load.
    			setStatus(PlaylistStatus.LOADING);

    			Playlist playlist = null;
    			
    			// Get filename, maximum age (default one day), and load the playlist.
    			final String filename = intent.getStringExtra(EXTRA_FILENAME);
    			// A value of zero or below turns off the staleness check
    			// in loadPlaylistFromFile.
    			final long maxAgeMillisecs = intent.getLongExtra(
    					EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A null or empty filename skips loading and reports ERROR_LOADING.
				if ((filename != null) && !"".equals(filename)) {
					playlist = loadPlaylistFromFile(filename, maxAgeMillisecs);

					// Have we been cancelled? If so, error out. Or did the load otherwise fail?
					if (cancelled ||
							((loader != null) && loader.isCancelled()) ||
							((expander != null) && expander.isCancelled())) {
						// The status is set before broadcastError because the broadcast reads the
						// status field.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
	    		        // With no cancel and a null playlist, loadPlaylistFromFile has already
	    		        // stored the reason, for example STALE, NOT_FOUND or ERROR_LOADING, and
	    		        // EXTRA_STATUS carries it.
	    		        Intent broadcastIntent = new Intent();
	    		        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	    		        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    		        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	    		        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	    		        localBroadcastManager.sendBroadcast(broadcastIntent);
					} else {
						
						// Broadcast that playlist was loaded.
						if (playlist != null) {
					        Intent broadcastIntent = new Intent();
					        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					        // currentPlaylist is assigned before sendBroadcast, so a receiver that
					        // calls getCurrentPlaylist sees the new playlist.
					        currentPlaylist = playlist;
					        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		    		        localBroadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
    			// A local copy of the static field, so this run works on one playlist even if the
    			// static field changes meanwhile.
    			Playlist currentPlaylist = Audio516832_PlaylistManager.currentPlaylist;
    			if (currentPlaylist != null) {
	    			Playlist playlist = null;

	    			// The id is kept so that error broadcasts still name the playlist being
	    			// expanded.
	    			final String currentId = currentPlaylist.id;

	    			// gets resource ids for playlist info.
	    			final int filesResId =
	    						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	    			final int titlesResId =
							intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	    			final int descriptionsResId =
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	    			final int trackTypesResId =
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

	    			// Get playlist filename if specified, and whether to save the expanded playlist.
	    			final String filename = intent.getStringExtra(EXTRA_FILENAME);
	    			// "".equals(null) is false, so a null filename with the flag set still yields
	    			// true, and savePlaylistToFile then reports ERROR_SAVING.
	    			final boolean saveAfterExpanding = !"".equals(filename) &&
	    						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
	    			// A cancel received before this point returns without building anything.
	    			if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						playlist = null;
						return;
	    			} else if (currentPlaylist != null) {
	    				// Expand the playlist.
	    				final Resources resources = getResources();
	    				if (resources != null) {
	    				    expander = new Playlist.PlaylistBuilder(
	    				    			currentPlaylist.id, currentPlaylist.title);
	    				    if (expander != null) {
		    					// Build parameters from playlist resources.
		    				    String[] files = resources.getStringArray(filesResId);
							    String[] titles = resources.getStringArray(titlesResId);
							    String[] descriptions = resources.getStringArray(
							    		descriptionsResId);
							    String[] trackTypes = resources.getStringArray(trackTypesResId);
		    					// The expander takes the current playlist's folder, source and modes,
		    					// and the arrays from resources are passed to addTracks.
		    					expander.name = currentPlaylist.folder;
		    					expander.source = currentPlaylist.source;
		    					expander.shuffleMode = currentPlaylist.shuffleMode;
		    					expander.repeatMode = currentPlaylist.repeatMode;
							    playlist = expander.addTracks(files, titles, descriptions, trackTypes)
							    			.build();
		    				}
	    				}
	    			}
					// Cancellation is checked before the result, so a cancelled expander reports
					// CANCELLED_EXPANDING even if a playlist was built.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is notified before the broadcast and before the static
						// playlist is replaced.
						AudioService.onPlaylistExpanded(playlist);
						
					    // Store updated playlist.
					    if (playlist != null) {
			    			// Broadcast updated playlist.
		    		    	Intent broadcastIntent = new Intent();
		    		    	broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		    		    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    		    	Audio516832_PlaylistManager.currentPlaylist = playlist;
		    		    	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		    		    	localBroadcastManager.sendBroadcast(broadcastIntent);
						}
						
						// Do we need to save the playlist?
						if (saveAfterExpanding) {
							// Saving moves the status on from EXPANDED to SAVING, then to SAVED or
							// ERROR_SAVING.
							savePlaylistToFile(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentId);
					}
    			} else {
					// No playlist has been loaded, so there is no id to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
    			}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Save the current playlist to file.
    			final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves the static currentPlaylist. If none is loaded, savePlaylistToFile reports
				// ERROR_SAVING.
				savePlaylistToFile(currentPlaylist, filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// Already handled by onStartCommand above, so just do nothing.
			}
    	}
    }
    
	// Loads the playlist with the given filename,
	// or returns null.
	private Playlist loadPlaylistFromFile(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		// Stored in the field before load starts, so onStartCommand and onDestroy can cancel it.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
			    // The time is taken before loading, so the time spent loading does not count
			    // toward the playlist's age.
			    final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
				    final long age = now - loader.timestamp;
				    // A timestamp in the future (negative age) also counts as stale. For example,
				    // with the default limit of 86,400,000 ms, a file saved two days earlier gives
				    // an age of 172,800,000 ms, which is over the limit, so the status becomes
				    // STALE and null is returned.
				    if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
				    	// Playlist was found, but it is too old.
				    	setStatus(PlaylistStatus.STALE);
				    } else {
				    	// Playlist was found, and is not too old.
				    	playlist = loader.toPlaylist(this);
						// FRESH is stored before AudioService.onPlaylistLoaded is called.
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
				    }
				} else {
					// If the loader was cancelled, onHandleIntent later overwrites this status
					// with CANCELLED_LOADING.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				// Playlist file not found.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				// Could not load the playlist.
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	// Saves the given playlist to the given filename.
	private void savePlaylistToFile(Playlist playlist, String filename) {
		// Save the specified playlist to file.
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// This replaces the loader field with one that saves; onDestroy leaves it running
			// while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				// Broadcast saved.
		        Intent broadcastIntent = new Intent();
		        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		        localBroadcastManager.sendBroadcast(broadcastIntent);
				// Returning here skips the error report that the failure paths share.
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		// Reached on invalid input or after an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	// Stores the current status to shared preferences.
	private void setStatus(PlaylistStatus status) {
		// The field is set first, so broadcastError, which reads the field, reports this status.
		this.status = status;
		final SharedPreferences settings =
				getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null)	{
				editor.putString(STATUS, status.name());
				// commit writes synchronously, so a getStatus call made right after this sees the
				// new value.
				editor.commit();
			}
		}
	}

	// Gets status from shared preferences.
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings =
				context.getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
		if (settings != null) {
			// If the key is absent the result is UNKNOWN. valueOf throws IllegalArgumentException
			// if the stored string is not a constant name.
			if (settings.contains(STATUS)) {
				status = PlaylistStatus.valueOf(settings.getString(
						STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * @return true if and only if a playlist is being expanded.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * @return true if a playlist is being loaded or expanded. 
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING));
	}

	/**
	 * @return true if a playlist is being saved or expanded. 
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Builds an explicit intent for this service. A max age of 0 turns off the staleness check, so
	 * any readable file loads.
	 */
	static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio516832_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);	// Do not check for stale file here.
        return intent;
	}
	
	// Broadcast an error, along with the given filename, and playlistId (if not null).
	private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Every broadcast action this service sends starts with this prefix.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
}
