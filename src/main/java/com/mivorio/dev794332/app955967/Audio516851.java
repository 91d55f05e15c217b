package com.mivorio.dev794332.app955967;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * One instance is the click listener for every transport button and both the item-click and
 * context-menu listener for the PlaylistAdapter rows, so all user input on this screen arrives at
 * methods of this class.
 */
public class Audio516851 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstRun = true;
    /**
     * Static, so one helper is shared by every instance of this activity and survives recreation;
     * isParentReachable asks it whether the parent screen can be reached.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    /**
     * Holds the last swatch color from onToolbarSwatchReady; it is written only when a real swatch
     * (not -1) arrives and is used as the music controls background.
     */
    private int toolbarColor;

    @Override
    protected boolean isParentReachable() {
		// The result depends on the shared helper and the fixed key passed with this activity.
		return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Returns the class names listed in the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio516851_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override protected void setContentView()
    {
        // The layout must contain the views looked up in onCreate; the recycler view in particular
        // is used without a null check.
        setContentView(R.layout.audio_main);
    }
    
	@Override 
    public void onCreate(Bundle savedInstanceState) {
	    // Must run before any findViewById call below, since the views looked up afterwards belong
	    // to the content view.
	    super.onCreate(savedInstanceState);

        // Created before onStart, which registers all three receivers with this manager and would
        // fail on a null manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio516851_activity_title);

        // The music controls are inflated once from a ViewStub; after inflation the stub removes
        // itself, so a recreated layout starts again from a fresh stub.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated layout keeps the id from its own root instead of
            // taking one from the stub.
            controlsStub.setInflatedId(View.NO_ID);
            View controlsView = controlsStub.inflate();
            // If nothing was inflated, the stub is hidden so it takes no room; the button lookups
            // below then find nothing and every listener assignment is skipped by its null check.
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // playButton and pauseButton are cached fields; updatePlayPauseButtons uses the same
        // look-up-once pattern, so whichever runs first fills them.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        final ImageButton previousButton = (ImageButton)findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // No null check follows, so the layout must provide R.id.recycler; playTrackAt and other
        // methods also call recyclerView.getAdapter() without checking recyclerView.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        // Tells RecyclerView that adapter content changes never change its own size, so
        // notifyDataSetChanged calls elsewhere do not trigger a full re-layout of the parent.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

        // -1 marks the icon id as not yet looked up; it is later passed to AppInfo.getAppName when
        // share text has to fall back to the app name.
        if (appIconId == -1) {
            appIconId = AppInfo.getIconId(this);
        }

		// Restore instance data if it was saved
		boolean restartDownload = false;
		// Every key read here must match the key written in onSaveInstanceState; a mismatch
		// silently yields null, false or zero.
		if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");

			// A saved pending item means a track info request was running when the screen was
			// destroyed; restartDownload then forces a fresh playlist load below with a zero
			// maximum age.
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
                restartDownload = true;
			}
			// Restore metadata
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// statusText is pushed back into the title view; null means no text had been set, and
			// the view keeps its layout default.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			// Restores whether the refresh animation was waiting for the options menu;
			// onCreateOptionsMenu starts it when this is true.
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

        final Intent intent = getIntent();
        // Reading the extra only on a fresh start keeps a rotation from replaying a track that was
        // already started.
        if (intent != null && savedInstanceState == null) {
            // -1 means no track was requested; updatePlaylistView and onServiceConnected play it
            // once and reset it to -1. A recreated screen does not read it again.
            autoPlayIndex = intent.getIntExtra(AutoPlayTrackExtra, -1);
        }
        // Cleared on every create, so autoplay of the first track never carries over from a
        // previous instance.
        autoPlayPending = false;

        // Is PlaylistManager loading or expanding the playlist?
        if (!Audio516851_PlaylistManager.isLoadingOrExpanding(this)) {
            // If not, see if the playlist contents require expansion
            playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Audio516851_track_types,
                    R.array.Audio516851_track_files);
            // When the arrays need expansion the refresh menu action is kept; onCreateOptionsMenu
            // removes it when needRefreshAction is false.
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // Try loading the playlist from cache
                long maxAgeMillisecs;
                // A zero max age forces a fresh load when a track info dialog or a pending track
                // info request is being restored; otherwise a cached playlist up to 24 h old is
                // accepted.
                if (showingTrackInfo || restartDownload) {
                    // Example: after a rotation with the track info dialog open, maxAgeMillisecs
                    // is 0 rather than 86,400,000 ms.
                    maxAgeMillisecs = 0;
                }
                else {
                    maxAgeMillisecs = DateUtils.DAY_IN_MILLIS;
                }
                // The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
                // PlaylistManagerReceiver; the latter starts expandPlaylist, so a missing or stale
                // cache ends in an expansion.
                loadPlaylist(maxAgeMillisecs);
            }
            else {
                // Build the playlist from the contents of the track arrays
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Name and id are set here exactly as in expandPlaylist, so a playlist built from
                // arrays and one produced by the manager describe the same owner.
                builder.name = "Audio516851/playlist_955967_794332_516851";
                // The four resource arrays are read together; addTracks returns the builder that
                // carries the tracks, and the remaining fields are set on that returned builder.
                final Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this,
                        R.array.Audio516851_track_files,
                        R.array.Audio516851_track_titles,
                        R.array.Audio516851_track_descriptions,
                        R.array.Audio516851_track_types);
                // Shuffle and repeat come from the stored preferences, so a rebuilt playlist keeps
                // the user's last choices.
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                // The owner id is the class name, the same id expandPlaylist uses.
                trackBuilder.id = getClass().getName();
                // The playlist is ready synchronously on this path, unlike the manager paths that
                // fill it later from a broadcast.
                playlist = trackBuilder.build();
                // Attaches the adapter and handles autoplay; if the service is not connected yet,
                // onServiceConnected performs the autoplay instead.
                updatePlaylistView();
            }
        }
        else {
            // Reached when the manager is already loading or expanding, for example after a
            // rotation during a refresh; the broadcast that finishes that work will deliver the
            // playlist.
            if (savedInstanceState == null) {
                // Only on a fresh start; a recreated screen keeps the flags restored from the
                // bundle.
                playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Audio516851_track_types,
                        R.array.Audio516851_track_files);
                needRefreshAction = playlistIsExpandable;
            }

            // A task in PlaylistManager is either loading or expanding the playlist.
            // Start the animated refresh button.
            if (Audio516851_PlaylistManager.isExpanding(this)) {
                // Only expansion shows the spinning refresh action; a plain load does not.
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the banner into contentAdLayout; onDelayedAdLoad repeats the same call.
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        final WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            // Stays -1 when no display is returned.
            screenRotation = display.getRotation();
        }

        // -1 asks applyToolbarTheme to read the tint from the toolbar theme rather than from a
        // given color.
        applyToolbarTheme(-1);
    }

    /**
     * Computes the two control tints and applies them: controlTintOn for buttons and time labels,
     * controlTintOff for the shuffle and repeat indicators. An accentColor of -1 means read the
     * primary color of the toolbar theme; any other value is used as given. Because -1 is also the
     * ARGB value 0xFFFFFFFF, opaque white cannot be passed as an explicit color. Later calls to
     * updateShuffleIcon and updateRepeatIcon switch an indicator to the on tint when its mode is
     * active.
     */
    private void applyToolbarTheme(int accentColor) {
        // When no toolbar theme attribute exists, controlTintOn keeps its previous value,
        // initially 0xDFFFFFFF.
        if (accentColor == -1) {
            final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                controlTintOn = ThemeUtils.readPrimaryColor(ThemeUtils.obtainStyledTheme(this, toolbarTheme));
            }
        }
        else {
            controlTintOn = accentColor;
        }

        // The off tint starts equal to the on tint and only differs when a toolbar theme supplies
        // a secondary text color, with the on tint as that lookup's fallback.
        controlTintOff = controlTintOn;
        final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            controlTintOff = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainStyledTheme(this, toolbarTheme), controlTintOn);
        }

        // Each view is looked up by id and skipped when absent, so layouts without some controls
        // still work.
        final ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(controlTintOn, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(controlTintOn, PorterDuff.Mode.SRC_IN);
        }
        final TextView track_title = (TextView)findViewById(R.id.track_title);
        if (track_title != null) {
            track_title.setTextColor(controlTintOn);
        }
        final TextView time_current = (TextView)findViewById(R.id.time_current);
        if (time_current != null) {
            time_current.setTextColor(controlTintOn);
        }
        final ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(controlTintOn, PorterDuff.Mode.SRC_IN);
        }
        final ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(controlTintOn, PorterDuff.Mode.SRC_IN);
        }
        // Both indicators start with the off tint here; the mode-specific tint is applied
        // afterwards by updateShuffleIcon and updateRepeatIcon.
        final ImageView indicator_shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (indicator_shuffle != null) {
            indicator_shuffle.setColorFilter(controlTintOff, PorterDuff.Mode.SRC_IN);
        }
        final ImageView indicator_repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator_repeat != null) {
            indicator_repeat.setColorFilter(controlTintOff, PorterDuff.Mode.SRC_IN);
        }

        final TextView time_total = (TextView)findViewById(R.id.time_total);
        if (time_total != null) {
            time_total.setTextColor(controlTintOn);
        }
    }

    /**
     * Called with a color derived from the toolbar; -1 means no swatch was found, in which case
     * the controls background is left alone.
     */
    @Override protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            // Looks up R.id.music_controls, the stub's id; since onCreate inflated with
            // View.NO_ID, this finds the inflated controls only if their own root carries that id.
            final LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        // textColor of -1 makes applyToolbarTheme fall back to the theme color.
        applyToolbarTheme(textColor);
    }

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved in
     * instance state and compared with the no_track string to decide whether the title needs
     * refreshing.
     */
    private String statusText;

    /**
     * Builds the event name from the lower-cased activity type, giving "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds the audio service and registers the receivers for the visible lifetime of the screen;
     * onStop undoes both.
     */
    @Override protected void onStart()
	{
	    super.onStart();
        // Read again on each start so a player type changed in settings while the screen was
        // hidden takes effect.
        streamMode = PodcastPreferences.getPlayerType(this);

		// bindPending prevents a second bind while a connection is still being set up;
		// onServiceConnected sets serviceBound, and onStop clears both.
		if (!serviceBound && !bindPending) {
            bindPending = true;
		    // bind the service connection
            final Intent bindIntent = new Intent("com.mivorio.dev794332.app955967.audio.action.START", null, this, AudioService.class);
            // The same player type value 0 is sent with the play button and with context-menu play
            // intents.
            bindIntent.putExtra("com.mivorio.dev794332.app955967.extra.PLAYER_TYPE", 0);
		    // BIND_AUTO_CREATE creates the service if it is not running; audioService stays null
		    // until onServiceConnected runs.
		    bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Create and register a receiver for broadcasts from AudioService
		if (audioServiceReceiver == null) {
            // Each receiver is created only when its field is null, and onStop sets the field back
            // to null after unregistering, so a receiver is never registered twice.
            final IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app955967.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev794332.app955967.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev794332.app955967.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev794332.app955967.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev794332.app955967.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Receives state, position, now-playing text, track change and error broadcasts from
            // the audio service.
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
		}
	    
		// Receives the result broadcasts sent by SetRingtoneService after setAsRingtone starts it.
		if (setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app955967.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev794332.app955967.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
		}

		// Receives load, save, expand and error broadcasts from the playlist manager; these are
		// the only path by which a loaded or expanded playlist reaches this screen.
		if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app955967.Audio516851.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev794332.app955967.Audio516851.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev794332.app955967.Audio516851.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev794332.app955967.Audio516851.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev794332.app955967.Audio516851.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
		}

		// Before the service connects audioService is null, so this shows the disabled, reset
		// state until onServiceConnected calls it again.
		updatePlayerControls();
	}

    /**
     * Runs when the screen returns from the stopped state; for expandable playlists it resumes
     * whatever the manager finished while the screen was hidden.
     */
    @Override protected void onRestart()
    {
        super.onRestart();

        if (playlistIsExpandable) {
            AdManager.refresh();
            // EXPANDED triggers a fresh expansion and SAVED reloads the saved file if it is under
            // a day old; other statuses leave the current playlist as it is.
            final PlaylistStatus status = Audio516851_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override protected void onResume()
    {
        super.onResume();
    }

    @Override public void onBackPressed() {
		super.onBackPressed();
	}

	@Override protected void onPause()
	{
	    super.onPause();

		// Stores the scroll position and playback state on every pause, so updatePlaylistView can
		// scroll back even after the process is killed.
		savePlaybackState();
    	// Cleared here and set in onRetainCustomNonConfigurationInstance, which runs later during
    	// a configuration change.
    	retainingConfig = false;
	}

    @Override public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Repeats the banner load from onCreate into the same layout.
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Releases everything onStart acquired and saves an expandable playlist.
     */
    @Override protected void onStop()
    {
        super.onStop();

        if (playlistIsExpandable) {
            // Skipped while the manager is saving or expanding; an expansion started by
            // expandPlaylist already saves its result because SAVE_AFTER_EXPANDING is true.
            if (!Audio516851_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancelling with true interrupts the worker; onPostExecute also checks isCancelled, so a
        // late result does not touch the list.
        if (cacheSyncTask != null) {
        	cacheSyncTask.cancel(true);
        	cacheSyncTask = null;
        }

		// unbindService is called for a bound or still connecting connection; both flags are reset
		// so onStart binds again.
		if (serviceBound || bindPending) {
			// Unbind the service connection
            unbindService(playerConnection);
			// Both flags are reset after unbinding; the audioService field keeps its reference
			// until onDestroy.
			serviceBound = false;
            bindPending = false;
		}

		if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

        // Nulling the cached title view makes the next setTrackTitle look it up again, and makes
        // updatePlayerControls treat the title as missing and reload it from the service.
        trackTitleView = null;
        
        // With seekBar null, progressUpdater returns without rescheduling itself, so the
        // once-per-second updates stop while the screen is hidden.
        seekBar = null;

        // Clears the spinner and the deferred-start flag; an expansion still running is picked up
        // again through onCreate or onRestart.
        stopRefreshAnimation();
    }

    @Override protected void onDestroy()
    {
    	// Cancel any pending track info task that's still waiting for a result
    	if (pendingTask != null) {
    		// The running metadata task is cancelled so its callback does not try to show dialogs
    		// on a destroyed screen; pendingItem is cleared as well, but onSaveInstanceState has
    		// already stored it by now.
    		pendingTask.cancel(true);
    		pendingTask = null;
    	}
    	pendingItem = null;

    	// Drops the service reference; unbinding itself happened in onStop.
    	audioService = null;
		super.onDestroy();
	}
	
	@Override public Object onRetainCustomNonConfigurationInstance()
    {
		// Marks that the screen is being recreated for a configuration change rather than
		// finished.
		retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override 
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Every key written here is read back in onCreate under the same name.
        super.onSaveInstanceState(savedInstanceState);

    	// Save the state of any pending track info task
		if (pendingItem != null) {
			// Saving the pending item lets onCreate restart the track info request after
			// recreation.
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		
		savedInstanceState.putString("LastBad7Html", lastBadUrl);

    	// Save the state of the track info dialog
    	savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    	// The scroll offset is read from the live dialog only while it is showing; otherwise the
    	// last stored trackInfoScrollY is not written and onCreate reads 0.
    	if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
    	}
    	// The dialog text is saved even when the dialog is closed, so reopening after recreation
    	// shows the same values.
    	savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		
		// Saved so a refresh animation that was waiting for the options menu still starts after
		// recreation.
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		savedInstanceState.putString("StatusText", statusText);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {	        
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    /**
     * Asks the playlist manager service to build the playlist from the four track resource arrays.
     * An empty playlist with this screen's name, id and current shuffle and repeat modes is first
     * placed in the manager's static slot, then the start intent carries the array resource ids,
     * the cache file name and a request to save after expanding. The result arrives as
     * PLAYLIST_EXPANDED, where PlaylistManagerReceiver reads the filled playlist back through
     * getLoadedPlaylist.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev794332.app955967.Audio516851.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio516851_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio516851/playlist_955967_794332_516851";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName(); // Owner is always this Activity class
        final Playlist operatingPlaylist = builder.build();
        // The operating playlist is stored in the manager's static slot before the service is
        // started.
        Audio516851_PlaylistManager.setLoadedPlaylist(operatingPlaylist);
        // Resource ids rather than contents are sent, so the manager reads the same four arrays
        // onCreate uses on its direct path.
        intent.putExtra("com.mivorio.dev794332.app955967.PlaylistManager.extra.FILES_RES_ID", R.array.Audio516851_track_files);
        intent.putExtra("com.mivorio.dev794332.app955967.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio516851_track_titles);
        intent.putExtra("com.mivorio.dev794332.app955967.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio516851_track_descriptions);
        intent.putExtra("com.mivorio.dev794332.app955967.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio516851_track_types);
        // Same file name as loadPlaylist and savePlaylist, so an expanded playlist can be loaded
        // from cache next time.
        intent.putExtra("com.mivorio.dev794332.app955967.PlaylistManager.extra.FILENAME", "Audio516851_playlist.json");
        intent.putExtra("com.mivorio.dev794332.app955967.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // Completion stops the spinner through PLAYLIST_EXPANDED or an ERROR broadcast carrying
        // ERROR_EXPANDING.
        startService(intent);

        // A task in PlaylistManager has been started to expand the playlist.
        // Start the animated refresh button.
        startRefreshAnimation();
    }
    
    /**
     * Shows the current playlist in the list and performs any requested autoplay. The first call
     * creates the adapter; later calls hand it the new playlist. The scroll position written by
     * savePlaybackState is then restored. Autoplay runs only when both the playlist and the
     * service exist; otherwise onServiceConnected handles it.
     */
    private void updatePlaylistView()
    {
        if (recyclerView == null) {
            return;
        }

        // The adapter gets this activity as both its item-click and context-menu listener.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist,
                    R.layout.audio_list_row_audio516851));
        }
        else {
            final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // Defaults to row 0 when nothing was saved, such as on the first launch.
            final int listIndex = preferences.getInt(listIndexKey, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // Example: an intent with AutoPlayTrack 3 while the service is stopped plays track 3
            // and resets autoPlayIndex to -1; if the service is paused on this same playlist,
            // nothing plays but the index is still reset, so the request is used up.
            if (autoPlayIndex >= 0) {
                // Autoplay the specified playlist track.
                final Playlist activePlaylist = audioService.getPlaylist();
                final boolean isSamePlaylist = playlist.isSameAs(activePlaylist);
                // Autoplay only starts when the service is stopped, or paused on a different
                // playlist, so a paused track of this playlist is not restarted.
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    // playTrackAt also sets the current index and hands the playlist to the
                    // service.
                    playTrackAt(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else if (autoPlayPending) {
                // Autoplay the first track in the playlist.
                final Playlist activePlaylist = audioService.getPlaylist();
                final boolean isSamePlaylist = playlist.isSameAs(activePlaylist);
                // Same conditions as the explicit index, but the first track is played.
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(0);
                }
            }

            // Don't autoplay any more.
            autoPlayPending = false;
        }
    }

    // Handles clicking of list items
    @Override public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Makes index the current track and asks the service to play it. The local current index
     * changes first, even if the adapter then has no item there and the method returns early. With
     * the service connected, the playlist is handed over and a play intent carries the index; with
     * audioService null only the local index changes.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // No null check on recyclerView; it is set in onCreate before any path that reaches here.
        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        final AudioItem item = adapter != null ? adapter.getItem(index) : null;
        // An index the adapter cannot resolve stops here, before anything is sent to the service.
        if (item == null) {
            return;
        }

        if (audioService != null) {
            // The service receives this screen's playlist object, so later shuffle or repeat
            // changes made on it are shared with the service.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            // Turns off the service's own autoplay so playback follows only the explicit index in
            // the intent.
            audioService.setAutoPlay(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // The index travels in the intent; startService delivers it even if the service is
            // being created.
            intent.putExtra("com.mivorio.dev794332.app955967.extra.TRACK_INDEX", index);
            startService(intent);

            // Forces updatePlayerControls and setTrackTitle to look up the title view again and
            // reload the title for the new track.
            trackTitleView = null;

            // If the service isn't bound yet, bind it now.
            if (!serviceBound) {
                bindPending = true;
                // Binds with the play intent, setting bindPending so onStart does not bind a
                // second time.
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Already bound, so the controls can be refreshed now instead of waiting for
                // onServiceConnected.
                updatePlayerControls();
            }
        }
    }

    /**
     * White with alpha 0xDF, about 87 percent opaque; used until applyToolbarTheme sets real
     * tints.
     */
    private int controlTintOff = 0xDFFFFFFF;
    private int controlTintOn = 0xDFFFFFFF;

    /**
     * These three keys live in the activity's own preferences from getPreferences; listIndex is
     * read by updatePlaylistView, all three are written by savePlaybackState.
     */
    private static final String listIndexKey = "listIndex";
    private static final String currentTrackKey = "currentTrack";
    private static final String playerStateKey = "playerState";

    /**
     * A named file opened by getSharedPreferences is visible to any code in the app that uses the
     * same name, unlike getPreferences, which is private to this activity class; it holds
     * REPEAT_MODE and PLAYLIST_MODE.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(
                "com.mivorio.dev794332.app955967.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode everywhere it matters: the service, the local playlist, the indicator
     * icon and the stored preference. Storing it is what makes the choice persist, because
     * getRepeatMode reads the preference first. A null or empty toastMessage shows no toast, as
     * for menu selections.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        // The service is updated on its own because it may hold a different playlist object than
        // this screen.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Updates only the icon; the options menu reflects the mode the next time
        // onPrepareOptionsMenu runs.
        updateRepeatIcon(mode);

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // The preferences key must match the key used in getRepeatMode().
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so the following getRepeatMode call already sees
                // the new value.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist, the service's playlist, the icon and the
     * stored preference. Switching to SHUFFLE reorders the local playlist at once.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Switching back to SEQUENTIAL only changes the mode field; no reordering is done
            // here.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Right after onServiceConnected adopts the service playlist, both references point at the
        // same object.
        Playlist serviceShufflePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (serviceShufflePlaylist != null) {
            serviceShufflePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Only shuffle the audio service playlist if it does *not*
                // contain the same items as the activity playlist.
                final boolean hasSameList = playlist != null ? serviceShufflePlaylist.hasSameItems(playlist) : false;
                // Example: when the service holds the same playlist object, hasSameItems is true
                // and it is not shuffled a second time; with no local playlist the service
                // playlist is shuffled on its own.
                if (!hasSameList) {
                    serviceShufflePlaylist.shuffle();
                }
            }
        }

        // The icon tint follows the mode: on for SHUFFLE, off otherwise.
        updateShuffleIcon(mode);

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // The preferences key must match the key used in getShuffleMode().
                editor.putString("PLAYLIST_MODE", mode.name());
                // Synchronous write, so getShuffleMode called immediately afterwards reads the new
                // mode.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Returns the stored repeat mode, defaulting to OFF when none has been saved. An unknown
     * stored name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            // First see if there's a preference with the repeat mode value
            final String modeString = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf either returns a constant or throws, so repeatMode can only remain null when
            // preferences itself was null.
            repeatMode = Playlist.RepeatMode.valueOf(modeString);
        }
        // If not, get it from the playlist
        if (repeatMode == null) {
            // Reached only without preferences: the playlist's mode wins, then the service's, then
            // OFF.
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode with the PLAYLIST_MODE key and SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            // First see if there's a preference with the shuffle mode value
            final String modeString = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            // Never null after this line; the fallback below applies only when preferences is
            // null.
            shuffleMode = Playlist.ShuffleMode.valueOf(modeString);
        }
        // If not, get it from the playlist
        if (shuffleMode == null) {
            // Order without preferences: local playlist, then service, then SEQUENTIAL.
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Writes the first fully visible row and the playlist's player state and current index into
     * the activity's private preferences. Nothing is written before layoutManager exists.
     */
    private void savePlaybackState() {
    	if (layoutManager == null) {
    		return;
    	}

        // NO_POSITION is returned when no row is fully visible, for example an empty list, and is
        // stored as 0.
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION) {
            index = 0;
        }
        final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences == null) {
            return;
        }
        final SharedPreferences.Editor editor = preferences.edit();
        if (editor == null) {
            return;
        }

        editor.putInt(listIndexKey, index);

        // Without a playlist only the scroll position is written.
        if (playlist != null) {
            editor.putString(playerStateKey, playlist.playerState.name());
            editor.putInt(currentTrackKey, playlist.getCurrentIndex());
        }

        // Synchronous commit, so the value is on disk before onPause returns.
        editor.commit();
    }

    /**
     * True when the track arrays need expansion by the manager; it decides whether onStop saves
     * and onRestart reloads.
     */
    private boolean playlistIsExpandable;
    /**
     * Requests autoplay of the first track; updatePlaylistView and onServiceConnected clear it
     * after acting on it.
     */
    private boolean autoPlayPending;

    /**
     * Set during a configuration change and cleared in onPause.
     */
    private boolean retainingConfig;

    /**
     * Set in onCreate; many methods use it without a null check.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Null before the menu is created or when the refresh item was removed; startRefreshAnimation
     * defers its work while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Keeps the refresh menu item; true only when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * Set when a refresh animation is requested before the menu exists, so onCreateOptionsMenu
     * starts it later.
     */
    private boolean progressWhenReady;

    /**
     * The playlist shown in the list; replaced by manager broadcasts and by the service playlist
     * in onServiceConnected.
     */
    private Playlist playlist;

    /**
     * Starts as STREAM and is replaced in onStart with the player type from the podcast
     * preferences.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * One Toast reused by showToast so quick successive messages replace each other instead of
     * queueing.
     */
    private Toast toast = null;

    /**
     * Set in onCreate, used by onStart and onStop to register and unregister the local receivers.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Builds the options menu from audio_list_options_menu and then removes or adjusts items
     * according to the feature flags.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu)
    {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With sharing enabled the share item is always shown as an action with a share icon;
        // otherwise it is removed.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is kept only when a refresh is possible, so startRefreshAnimation has
        // nothing to animate for fixed playlists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Starts an animation requested before the menu existed; startRefreshAnimation then
            // clears progressWhenReady.
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            // Clearing the field makes a later startRefreshAnimation only set the deferred flag.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs before each display of the menu, so the checked submenu entries follow the current
     * stored modes.
     */
    @Override public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Initialize shuffle mode
        final MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            final SubMenu shuffleModeSubmenu = shuffleMode.getSubMenu();
            if (shuffleModeSubmenu != null) {
                // Any shuffle mode other than SEQUENTIAL checks the on entry.
                final MenuItem checkedShuffleMode = shuffleModeSubmenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedShuffleMode != null) {
                    checkedShuffleMode.setChecked(true);
                }
            }
        }

        // Initialize repeat mode
        final MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            final SubMenu repeatModeSubmenu = repeatMode.getSubMenu();
            if (repeatModeSubmenu != null) {
                // Unknown repeat modes check the off entry.
                int idToCheck = R.id.repeat_mode_off;
                final Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        idToCheck = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        idToCheck = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        idToCheck = R.id.repeat_mode_all;
                        break;
                    default:
                        idToCheck = R.id.repeat_mode_off;
                }
                final MenuItem checkedRepeatMode = repeatModeSubmenu.findItem(idToCheck);
                if (checkedRepeatMode != null) {
                    checkedRepeatMode.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu actions; any item not marked handled is passed to the superclass.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        // The three repeat entries act only when a playlist exists; without one they fall through
        // to the superclass.
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // handled stays false for the shuffle entries, so after setShuffleMode the item also
            // goes to super.onOptionsItemSelected.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // This entry only shows a toast; it does not scroll the list.
            case R.id.goto_current_track:
                Toast.makeText(this,
                        getString(R.string.no_current_track), Toast.LENGTH_LONG).show();
                handled = true;
            	break;
            case R.id.refresh: {
				// Saves the scroll position before the expansion replaces the list content.
				savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // Builds share text from the best source: the service's current track, then the local
            // current item, then the app name. From the service, the title is used unless it
            // equals the no_track string, and the item URI is appended with a space. Example:
            // title Song and URI u give listening_to formatted with Song, then " u" appended
            // outside that formatted string.
            case R.id.share: {
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String currentTitle = audioService.getTrackTitle();
                    if (currentTitle != null && currentTitle.length() > 0 &&
                            !currentTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUri()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // A current index of -1 means no current track, so this branch is skipped.
                    nowPlaying = formatNowPlaying(playlist.getCurrentItem());
                }
                // Empty text, for example when the service has a track with no title and no URI,
                // falls back to the app name.
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
                            AppInfo.getAppName(this, appIconId));
                }
                // A plain text ACTION_SEND lets the system offer every app that accepts text.
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
				handled = true;
				break;
			}
            // Stop is sent through startService as an action intent rather than a direct call on
            // the bound service.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
            	break;
	       	default:
	       		break;
        }

        if (handled) {
	        return true;
        }

        // Returning true for a handled item keeps the superclass from acting on it again.
        return super.onOptionsItemSelected(item);
    }

    /**
     * True only with a bound service whose playlist isSameAs the local one; the receivers, seek
     * bar and prev/next routing all depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }
    
    /**
     * Builds the row context menu; every entry's item id is the row position and its group id
     * names the action, which onContextItemSelected relies on.
     */
    @Override public final void onCreateContextMenu(ContextMenu menu, int position)
    {
        // Rows outside the playlist get no menu entries at all.
        if (playlist != null && playlist.isValidIndex(position)) {
	        AudioItem item = playlist.getItem(position);
	        if (item != null) {
	            menu.setHeaderTitle(item.title);
	    		// The track info entry is added only when the item exists.
	    		menu.add(GroupId_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
	        }
	        else {
	            menu.setHeaderTitle(R.string.audio_context_menu_title);
	        }
	        if (ringtoneEnabled) {
                // The ringtone entry is offered only on devices with a phone radio, matching the
                // check in setAsRingtone.
                if (hasTelephony()) {
                    menu.add(GroupId_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }
	        }
	        if (notificationEnabled) {
	            menu.add(GroupId_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
	        }
	        if (alarmEnabled) {
	            menu.add(GroupId_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
	        }
	        if (shareEnabled) {
	            menu.add(GroupId_SHARE, position, 0, R.string.audio_context_menu_share);
	        }
        }
    }
    
    /**
     * Routes context menu choices by group id; the item id is the playlist position set in
     * onCreateContextMenu.
     */
    @Override public boolean onContextItemSelected(MenuItem item)
    {
    	final int itemId = item.getItemId();
    	// -1 cannot be a playlist position, so the item is passed to the superclass.
    	if (itemId == -1) {
            return super.onContextItemSelected(item);
    	}
    	
    	switch (item.getGroupId()) {
        	// Ringtone, notification and alarm follow the same path with request ids 1, 2 and 3:
        	// write settings permission first, then storage permission, then setAsRingtone; the id
        	// and position are carried through every callback.
        	case GroupId_RINGTONE:
        		if (ringtoneEnabled) {
                    // Without WRITE_SETTINGS a dialog leads to the system settings screen, and
                    // onActivityResult resumes with checkRingtonePermission.
                    if (canWriteSettings()) {
                        checkRingtonePermission(1, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(1, itemId);
                    }
        		}
        		break;
        	case GroupId_NOTIFICATION:
        		if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkRingtonePermission(2, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(2, itemId);
                    }
        		}
        		break;
        	case GroupId_ALARM:
        		if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkRingtonePermission(3, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(3, itemId);
                    }
        		}
        		break;
        	case GroupId_SHARE:
        		if (shareEnabled) {
        			// Stays null on any failure, so no activity is started after an error toast.
        			Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            String nowPlaying = formatNowPlaying(selectedItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appIconId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        }
                        else {
                            Toast.makeText(this, getString(R.string.error_could_not_get_selected_item), Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
        		}
        		break;
        	// Both branches store the item and show the progress dialog; onPrepareDialog then
        	// starts the metadata task for pendingItem.
        	case GroupId_TRACK_INFO:
        		if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        final boolean isStream = selectedItem.source.isLive();
                        if (isStream) {
                            pendingItem = selectedItem;
                            showDialog(DIALOG_PROGRESS_GET_TRACK_INFO);
                        } else {
                            pendingItem = selectedItem;
                            showDialog(DIALOG_PROGRESS_GET_TRACK_INFO);
                        }
                    }
                }
                break;
            // Plays a non-live streamable track by caching it first: a PendingIntent that starts
            // AudioService with the track index, playlist id, manager prefix and title is given to
            // the cache, which can fire it when the download is done. A second PendingIntent that
            // reloads the playlist file from the manager travels inside the play intent.
            case GroupId_PLAY_AUDIO_FROM_CONTEXT_MENU:
				if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null && selectedItem.isStreamable() && !selectedItem.source.isLive()) {
                        // A fresh request code per PendingIntent matters because PendingIntents
                        // that differ only in extras are treated as the same one; distinct codes
                        // keep each play and load request separate.
                        final int requestCode = IdGenerator.next();
                        final Playlist localPlaylist = playlist;
                        final String title = selectedItem.title;

                        final Intent playIntent = new Intent("com.mivorio.dev794332.app955967.audio.action.PLAY", null,
                                this,
                                AudioService.class);
                        playIntent.putExtra("com.mivorio.dev794332.app955967.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev794332.app955967.extra.PLAYER_TYPE", 0);
                        if (localPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev794332.app955967.extra.PLAYLIST_ID", localPlaylist.id);
                        }
                        // The manager prefix lets the receiver of the play intent address this
                        // screen's playlist manager actions.
                        playIntent.putExtra("com.mivorio.dev794332.app955967.extra.PLAYLIST_MANAGER_PREFIX", Audio516851_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev794332.app955967.extra.TITLE", title);
                        }
                        final Intent loadIntent = Audio516851_PlaylistManager.createLoadIntent(this, "Audio516851_playlist.json");
                        int loadRequestCode = IdGenerator.next();
                        // Flags 0 means no update or one-shot behavior is requested.
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, loadRequestCode, loadIntent, 0);
                        playIntent.putExtra("com.mivorio.dev794332.app955967.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (pendingIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // is sent as a DOWNLOAD intent with AUTOPLAY true and the play intent
                            // attached.
                            if (cacheService != null) {
                                cacheService.startDownload(selectedItem.uri, false, true, pendingIntent);
                            }
                            else {
                                final Intent cacheIntent = new Intent("com.mivorio.dev794332.app955967.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev794332.app955967.extra.FROM_URI", selectedItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev794332.app955967.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev794332.app955967.extra.AUTOPLAY_INTENT", pendingIntent);

                                startService(cacheIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, getString(R.string.error_unable_to_start_audio_service), Toast.LENGTH_LONG).show();
                        }
                    }
                }
				break;
            // Download only, with AUTOPLAY false, so the track is cached without being played.
            case GroupId_DOWNLOAD_AUDIO_FROM_CONTEXT_MENU:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null && selectedItem.isStreamable() && !selectedItem.source.isLive()) {
                        if (cacheService != null) {
                            cacheService.download(selectedItem.uri);
                        }
                        else {
                            final Intent cacheIntent = new Intent("com.mivorio.dev794332.app955967.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev794332.app955967.extra.FROM_URI", selectedItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev794332.app955967.extra.AUTOPLAY", false);

                            startService(cacheIntent);
                        }
                    }
                }
                break;
            // Cancelling requires the bound cache service; without it nothing happens.
            case GroupId_CANCEL_DOWNLOAD_FROM_CONTEXT_MENU:
                if (playlist != null && cacheService != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            // Pause and stop act only when the row is the current track of the playlist the
            // service is playing, so a menu on another row cannot interrupt playback.
            case GroupId_PAUSE_AUDIO_FROM_CONTEXT_MENU:
				if (audioService != null && playlist != null) {
                    final boolean isHandled = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
					if (isHandled) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				}
				break;
            case GroupId_STOP_AUDIO_FROM_CONTEXT_MENU:
				if (audioService != null && playlist != null) {
                    final boolean isHandled = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
					if (isHandled) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				}
				break;
            // Despite the group name, this restarts the current track from position 0 and resets
            // its stored cache progress; for other rows only the stored progress is reset.
            case GroupId_RESUME_AUDIO_FROM_CONTEXT_MENU:
					if (audioService != null && playlist != null) {
                        boolean isHandled = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
						boolean updateList = false;
						if (isHandled) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
							// seekTo(0) moves to the start without changing the player state.
							audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                            updateList = true;
						}
						else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                            updateList = true;
						}
						// The list is refreshed only when some progress was reset.
						if (updateList) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
                break;
            // Removes the cached copy directly or through a DELETE intent when the cache service
            // is not bound.
            case GroupId_DELETE_TRACK_FROM_CONTEXT_MENU:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(selectedItem.uri);
                        }
                        else {
                            final Intent cacheIntent = new Intent("com.mivorio.dev794332.app955967.AudioCache.action.DELETE", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev794332.app955967.extra.FROM_URI", selectedItem.uri);

                            startService(cacheIntent);
                        }
                    }
                }
                break;
            // PLAY_NOW and PLAY_TRACK both start the row through playTrackAt.
            case GroupId_PLAY_NOW:
                playTrackAt(itemId);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case GroupId_PLAY_TRACK:
                playTrackAt(itemId);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
        	default:
        		// Unknown groups go to the superclass; every group listed above returns true, even
        		// when its conditions did nothing.
        		return super.onContextItemSelected(item);
    	}

    	return true;
    }

    /**
     * -1 means no request is waiting; otherwise it holds the ringtone request id 1, 2 or 3 until a
     * dialog, permission result or settings round trip completes.
     */
    private int pendingRequestCode = -1;
    /**
     * The playlist position waiting to be set, paired with pendingRequestCode; both are reset
     * together.
     */
    private int pendingRequestArg = -1;

    /**
     * Checks storage write permission before setting a sound, storing the request id and position
     * first so asynchronous callbacks can finish the job. Granted: setAsRingtone runs at once.
     * Denied after an earlier refusal: a rationale dialog appears first. Otherwise the system
     * request opens directly; both end in onRequestPermissionsResult.
     */
    private void checkRingtonePermission(int permissionRequestId, int index) {
        pendingRequestCode = permissionRequestId;
        pendingRequestArg = index;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // True after the user has refused once without choosing not to be asked again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The stored code is reused as the request code, so
                                        // onRequestPermissionsResult maps it back to ringtone,
                                        // notification or alarm.
                                        ActivityCompat.requestPermissions(Audio516851.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining or dismissing clears the pending request so a
                                        // later settings result cannot act on it.
                                        pendingRequestCode = -1;
                                        pendingRequestArg = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                            }
                        });
                return;
            }

            // Request permission.
            ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    permissionRequestId);
            // The id is both the request code and the sound type selector in
            // onRequestPermissionsResult.
            return;
        }

        // 1, 2 and 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM; other values set
        // nothing.
        switch (permissionRequestId) {
            case 1:
                setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
        }
        // Cleared after a direct success, matching the other exit paths.
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * Shows a message with OK and Cancel that share one listener; the listener tells them apart by
     * the which argument.
     */
    private void showPermissionDialog(String message,
                                         DialogInterface.OnClickListener listener,
                                         DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Completes a storage permission request from checkRingtonePermission using the stored
     * position. An empty grantResults, which happens when the request is interrupted, sets
     * nothing. Pending fields are cleared on every path, including unknown codes passed to the
     * superclass.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case 1: {
                // Only the first result is checked because exactly one permission was requested.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * Explains why WRITE_SETTINGS is needed and, on OK, opens the system screen for it;
     * onActivityResult then checks the permission and continues. The pending fields stay set while
     * the user is on that screen.
     */
    private void requestWriteSettingsPermission(final int permissionRequestId, final int index) {
        pendingRequestCode = permissionRequestId;
        pendingRequestArg = index;

        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Open the system screen for the write settings permission
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI makes the settings screen open for this app
                                // only.
                                intent.setData(Uri.parse("package:com.mivorio.dev794332.app955967"));
                                // REQUEST_PERMISSION_SETTINGS identifies this round trip in
                                // onActivityResult.
                                startActivityForResult(intent, REQUEST_PERMISSION_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                });
    }

    /**
     * WRITE_SETTINGS became a special permission in Android 6.0 (API 23); before that it was
     * granted at install, so older versions return true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Item whose track info is being fetched; set before the progress dialog opens and saved
     * across recreation.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task, cancelled when the progress dialog is cancelled or the screen is
     * destroyed.
     */
    MetadataTask pendingTask;
    /**
     * Receives a metadata result and shows the track info dialog for item. The pending fields are
     * cleared at once, while the dialog work is posted to uiHandler, so this may be called from
     * any thread.
     */
    void loadTrackInfo(AudioItem item, LoadResult result) {
        pendingTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            // item and result are captured by the posted runnable, so they must not be reassigned
            // in this method.
            final Runnable runner = new Runnable() {
                public void run() {
                    removeDialog(DIALOG_PROGRESS_GET_TRACK_INFO);
                    // A null result, or the shared empty result used when no live lookup was made,
                    // shows only the item title and an empty listener section.
                    if (result == null || result == LoadResult.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // The platform line separator joins the lines of the title and listener
                        // text.
                        final String eol = System.getProperty("line.separator");
                        String songTitle = result.getSongTitle();
                        if (songTitle.length() > 0) {
                            // Example: title "Song" and song title "Live" give "Song", two line
                            // separators, then "Live".
                            trackInfoTitle = item.title + eol + eol + songTitle;
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines: online or offline status, current and unique listeners, peak
                        // listeners, maximum listeners and bitrate.
                        trackInfoShoutcast = getString(result.online != 0 ?
                                    R.string.metadata_status_online : R.string.metadata_status_offline) + eol +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + eol +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + eol +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + eol +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    // Cleared so onPrepareDialog hides the artist, album and year sections; the
                    // description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog starts at the top, unlike a restored one, which keeps the saved
                    // offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The dialog is created once by onCreateDialog and filled by onPrepareDialog
                    // on every show.
                    showDialog(DIALOG_TRACK_INFO);

                    isNewTrack(item.uri);
                }
            };
            uiHandler.post(runner);
        }
    }

    /**
     * True for a non-null URI that differs from lastBadUrl.
     */
    private boolean isNewTrack(String uri) {
        return uri != null && !uri.equals(lastBadUrl);
    }

    /**
     * Creates the two managed dialogs; the activity caches each one by id until removeDialog
     * discards it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Kept in a field because onPrepareDialog fills it and onSaveInstanceState reads
                // its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // OK and cancel both clear showingTrackInfo, so a closed dialog is not reopened
                // after recreation.
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_PROGRESS_GET_TRACK_INFO: {
                // Shown while metadata loads; loadTrackInfo removes it with removeDialog, so each
                // showDialog builds a new one.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Nothing is removed when no task is running; cancelling has already
                        // dismissed the dialog itself.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS_GET_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                // Unknown ids are left to the superclass.
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Fills the track info dialog from the trackInfo fields and, for the progress dialog, starts
     * the metadata task for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // A dialog restored while showingTrackInfo is false keeps its old content.
            if (showingTrackInfo && trackInfoView != null) {
                final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // Empty or null titles show the track_has_no_title text.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each section is a heading, a divider line and a text view, shown together when
                // the value is non-empty and hidden together otherwise; album, year, listener
                // status and description follow the same pattern.
                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restore the saved scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after layout; before layout the content
                            // has no height and the offset would be clamped to 0.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_PROGRESS_GET_TRACK_INFO) {
            // Starts the metadata task for the pending item when the progress dialog is shown;
            // each path ends in loadTrackInfo, TrackTagsCallback or a posted runnable, which closes it.
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live sources need a status lookup; when the URI equals lastBadUrl no request is
                // made and only the title is shown.
                if (item.source.isLive()) {
                    if (isNewTrack(item.uri)) {
                        pendingItem = item;
                        // LiveStatusCallback receives the status result for item; pendingTask is
                        // stored so the dialog's cancel can stop it.
                        final Loader liveTask = new Loader(new LiveStatusCallback(this, item));
                        pendingTask = liveTask;
                        liveTask.execute(new String[]{item.uri});
                        return;
                    }
                    loadTrackInfo(item, LoadResult.empty());
                    return;
                }
                // Files and assets read their tags through TrackTagsCallback.
                pendingItem = item;
                final TrackInfoCallback listener = new TrackTagsCallback(this, item);
                // Asset paths are built from the playlist folder. Example: folder audio and URI
                // a.mp3 give audio/a.mp3; a null or empty folder leaves a.mp3.
                if (item.isAsset()) {
                    final AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                    pendingTask = assetTask;
                    try {
                        final String fileName = item.uri;
                        final String folder = playlist.folder;
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        // openFd throws for missing assets and for assets stored compressed, which
                        // leads to the fallback below.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new AssetFallbackRunnable(this, item));
                        }
                        return;
                    }
                }
                // Any other item has its tags read from its URI.
                final StreamMetadataTask urlTask = new StreamMetadataTask(listener);
                pendingTask = urlTask;
                urlTask.execute(new String[]{item.uri});
                return;
            }
            // No pending item: the progress dialog is removed and a toast says so.
            if (uiHandler != null) {
                // Without a pending item, for example after cancellation during recreation,
                // TrackInfoFailedRunnable closes the progress dialog.
                uiHandler.post(new TrackInfoFailedRunnable(this));
            }
        }
    }

    /**
     * Only the write settings round trip is handled here; every result is also passed to the
     * superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_PERMISSION_SETTINGS) {
            if (canWriteSettings()) {
                // If the pending request was cleared meanwhile, granting the permission sets
                // nothing.
                if (pendingRequestCode != -1 && pendingRequestArg != -1) {
                    checkRingtonePermission(pendingRequestCode, pendingRequestArg);
                }
            } else {
                // Returning without the permission cancels the pending sound request.
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

	/**
	 * Request code for the write settings screen, separate from the permission request codes 1 to
	 * 3.
	 */
	private static final int REQUEST_PERMISSION_SETTINGS = 50;

    /**
     * True when the device has a phone radio; a missing TelephonyManager is also counted as true,
     * while PHONE_TYPE_NONE, as on Wi-Fi-only tablets, gives false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
	
	/**
	 * Validates the request and starts SetRingtoneService with the item, playlist folder and sound
	 * type. Shared storage must be mounted, the index valid, the item not a live stream, and a
	 * ringtone additionally needs telephony. Each failure shows its own toast.
	 */
	private void setAsRingtone(int index, int type) {
		final String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;
            if (playlist != null) {
                // An invalid index leaves item null and shows the could-not-get-item toast.
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Example: on a tablet without telephony, notification and alarm sounds
                        // can still be set but a ringtone cannot.
                        boolean canSet = hasTelephony() || type != RingtoneManager.TYPE_RINGTONE;
                        if (!canSet) {
                            Toast.makeText(this,
                                    getString(R.string.unable_to_set_ringtone_on_wifi),
                                    Toast.LENGTH_LONG).show();
                        } else {
                            final Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.mivorio.dev794332.app955967.SetRingtoneService.AUDIO_ITEM", item);
                            ringtoneIntent.putExtra("com.mivorio.dev794332.app955967.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra("com.mivorio.dev794332.app955967.SetRingtoneService.RINGTONE_TYPE", type);
                            // The outcome comes back as RINGTONE_SET or ERROR to
                            // SetRingtoneReceiver.
                            startService(ringtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, getString(R.string.error_could_not_get_selected_item), Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }
	
	/**
	 * Maps a RingtoneManager type to its display name; only the three types used by setAsRingtone
	 * are accepted.
	 */
	private String getRingtoneTypeName(int type) {
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			default:
				// Any other type is a programming error and throws.
				throw new IllegalArgumentException("Invalid type: " + type);
	    }
	}
	
	/**
	 * Formats an item as listening_to text: the title with album, artist and year in parentheses,
	 * then a space and the URI if present. Example: title Song, album A, no artist, year 1999 and
	 * URI u give Song (A, 1999) u inside the listening_to string. A null item, or one with no
	 * title and no URI, yields listening_to formatted with an empty string.
	 */
	private String formatNowPlaying(AudioItem item) {
    	String nowPlaying = "";
		if (item != null) {
    		String title = item.title;
    		if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
    			boolean hasAlbum = album != null && album.length() > 0;
    			boolean hasArtist = artist != null && artist.length() > 0;
    			boolean hasYear = year != null && year.length() > 0;
    			// The parentheses are added only when at least one of album, artist or year is
    			// non-empty.
    			if (hasAlbum || hasArtist || hasYear) {
    				// Order is album, artist, year, each joined by a comma and space; with only an
    				// artist, example Song (B).
    				String songText = title + " (";
    				if (hasAlbum) {
						songText += album;
						if (hasArtist) {
							songText += ", " + artist;
						}
						if (hasYear) {
							songText += ", " + year;
						}
    				}
    				else if (hasArtist) {
						songText += artist;
						if (hasYear) {
							songText += ", " + year;
						}
					}
					else if (hasYear) {
						songText += year;
					}
    				songText += ")";
    				title = songText;
    			}
				if (item.hasUri()) {
					nowPlaying = (title.length() > 0 ? title + " " : title) + item.uri;
				}
    			else {
    				nowPlaying = title;
    			}
    		}
    		else {
                // Without a title the URI alone is used.
                String uri = item.uri;
    			if (uri != null && uri.length() > 0) {
					nowPlaying = item.uri;
    			}
    		}
    	}
       	nowPlaying = getString(R.string.listening_to, nowPlaying);
    	return nowPlaying;
    }
    
	/**
	 * Handles the transport buttons and the two mode indicators by view id.
	 */
	@Override public void onClick(View v)
	{
		if (v == null) {
			return;
		}

		final int id = v.getId();

		if (id == R.id.play) {
            if (audioService != null) {
                // Make sure the service uses this playlist
                audioService.setPlaylist(playlist);
                // Play hands this playlist to the service and starts at its current index, or 0
                // with no playlist.
                audioService.startIndex = 0;
		        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev794332.app955967.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev794332.app955967.extra.PLAYER_TYPE", 0);
		        startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
		}
		else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
		}
		else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
		}
		else if (id == R.id.prev) {
            // prev and next go to the service only when it plays this playlist; otherwise they
            // move the local current index and redraw the list without playing anything.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                // Playlist isn't loaded in service, update local playlist.
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, getString(R.string.error_no_playlist),
                            Toast.LENGTH_LONG).show();
                }
            }
		}
		else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                // Playlist isn't loaded in service, update local playlist.
                if (playlist != null) {
                    // MANUAL marks this as a user step rather than the end of a track.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, getString(R.string.error_no_playlist),
                            Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with a
            // toast.
            final Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
	}

    /**
     * Replaces the refresh item with the refresh_progress layout; without a menu item yet, the
     * request is kept in progressWhenReady.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_progress);
            progressWhenReady = false;
        }
        else {
            // If the menu item isn't available yet, set the flag that'll cause the progressbar
            // animation to start in the next call to onCreateOptionsMenu().
            progressWhenReady = true;
        }
    }

    /**
     * Clearing the action view restores the normal refresh icon; the deferred flag is cleared as
     * well.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressWhenReady = false;
    }

    /**
     * Brings the seek bar, times, title and play/pause buttons in line with the service. The seek
     * bar is looked up on every call because onStop nulls it. Without a service playing this
     * playlist everything is reset and disabled.
     */
    private void updatePlayerControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // isPlayingThisPlaylist already checks audioService for null.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is reloaded from the service when the view was dropped, no status
                    // exists, or the status is the no_track text.
                    final boolean needStatusText = trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track));
                    if (needStatusText) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int progress = audioService.getPosition();
                    // -1 is the service's unknown-position value and is shown as 0:00.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Starts progressUpdater one second from now; it keeps rescheduling itself
                        // while playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                	seekBar.setProgress(0);
                }

                // A new listener replaces the previous one on each call.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags seek; the time label follows the drag even when the
						// service has switched to another playlist.
						if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override public void onStartTrackingTouch(SeekBar seekBar)
					{
						
					}

					@Override public void onStopTrackingTouch(SeekBar seekBar)
					{
						
					}
				});
                // The buttons reflect the service state; updatePlayPauseButtons re-checks the
                // playlist.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
            	// Disabled state with zeroed times and the no_track title, and the blink stopped.
            	seekBar.setEnabled(false);
            	seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                // Rows may show playing state, so the list is redrawn.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Updates the seek bar and current time once per second while playing.
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            // Stops rescheduling once the service or the seek bar is gone, or playback has
            // stopped.
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
            	return;
            }
            int progress = audioService.getPosition();
            if (progress != -1) {
            	seekBar.setProgress(progress);
            	setCurrentTime(TimeFormatter.format(progress));
            } else {
            	// ProgressBar clamps values below 0, so the -1 unknown position shows as an empty
            	// bar.
            	seekBar.setProgress(progress);
            	setCurrentTime("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Asks the manager to load the cached playlist file, passing the largest age it will accept.
     * PlaylistManagerReceiver gets PLAYLIST_LOADED with the playlist or PLAYLIST_NOT_LOADED, which
     * starts an expansion.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        final Intent intent = new Intent("com.mivorio.dev794332.app955967.Audio516851.PlaylistManager.action.LOAD", null, this,
                Audio516851_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev794332.app955967.PlaylistManager.extra.FILENAME", "Audio516851_playlist.json");
        // onCreate passes 0 when restoring track info and one day otherwise; onRestart passes one
        // day.
        intent.putExtra("com.mivorio.dev794332.app955967.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Writes the current playlist to the shared cache file through the manager.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev794332.app955967.Audio516851.PlaylistManager.action.SAVE", null, this,
                Audio516851_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev794332.app955967.PlaylistManager.extra.FILENAME", "Audio516851_playlist.json");
        // The manager's static slot receives the playlist before the SAVE intent is sent.
        Audio516851_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Created in onCreateDialog; read in onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * Content and scroll offset of the track info dialog, filled by loadTrackInfo and kept across
     * recreation by onSaveInstanceState.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the track info dialog is open; cleared by its OK button or cancel.
     */
    boolean showingTrackInfo;

    /**
     * Shows exactly one of play and pause; pause appears only when playing is true and the service
     * plays this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
    	boolean swap = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (swap) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (swap) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets the shuffle indicator for a mode: SHUFFLE keeps the current drawable and uses the on
     * tint; any other mode restores the shuffle drawable with the off tint.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton indicator_shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator_shuffle != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator_shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator_shuffle.setColorFilter(controlTintOff,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator_shuffle.setColorFilter(controlTintOn,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator_shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator_shuffle.setColorFilter(controlTintOff,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat indicator: OFF and unknown modes show the plain repeat drawable with the off
     * tint, ONE_TRACK the repeat-one drawable with the on tint, ALL_TRACKS the plain drawable with
     * the on tint.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        final ImageView indicator_repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator_repeat != null) {
            switch (repeatMode) {
                case OFF:
                    indicator_repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator_repeat.setColorFilter(controlTintOff,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator_repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator_repeat.setColorFilter(controlTintOn,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator_repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator_repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    // A view keeps only its last color filter, so this on tint is the one shown.
                    indicator_repeat.setColorFilter(controlTintOn,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator_repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator_repeat.setColorFilter(controlTintOff,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reuses one Toast, so a new message replaces the text of a visible toast instead of queueing
     * another; empty and null messages show nothing.
     */
    private void showToast(String toastMessage) {
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file exists at the
     * path the service gives.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getPath(fileName)).exists();
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the track it is on. When the
     * service's playlist differs in content, a different playlist identity leaves the service
     * untouched; otherwise the current track is located in the new playlist. Callers assign the
     * field playlist before calling, so contentEquals compares with the new playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.contentEquals(playlist)) {
                    // A different playlist in the service returns early, before setPlaylist, so
                    // another screen's playback is not replaced.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Find the track the service is currently on in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The stored index is trusted only when it still names the service's current
                    // item; otherwise the item is searched by identity, then by URI.
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // A failed search leaves the new playlist's own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's player state so the list shows the right playing or paused
                // marker.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Reconciles the cache's records with the playlist in the background and reports whether
     * anything changed. The activity field must be set before execute. Not being on Wi-Fi counts
     * as having no cached file, so pinned items are unpinned and downloaded items reset to NONE.
     * With the service bound it also starts queued downloads when online and marks the current
     * track's state.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
    	Audio516851 activity;

        @Override protected Boolean doInBackground(Object[] params)
    	{
        	boolean cacheContentsChanged = false;

        	// Read from the activity, so the task sees whichever playlist is current when it runs.
        	final Playlist playlist = activity.playlist;

        	if (playlist != null && activity.cacheService != null) {
	        	final boolean isWifi = ConnectivityUtils.isWifiConnected();
                final boolean isOnline = ConnectivityUtils.isNetworkAvailable();

                if (activity.audioService != null) {
                    final boolean isCurrentActivityPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // AudioItem.empty() stands in when the service plays another playlist, so no
                    // row matches as the current track.
                    AudioItem currentItem = isCurrentActivityPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
	                final int playlistSize = activity.playlist.size();
                    for (int index = 0; index < playlistSize; ++index) {
                    	if (isCancelled()) {
        	        		break;
        	        	}
                    	AudioItem item = activity.playlist.getItem(index);
	                    if (item != null) {
                            final String audioUrl = item.uri;
                            final boolean isCurrentTrack = item.isSameTrack(currentItem);
	                        if (activity.cacheService.containsItem(audioUrl)) {
	                            CacheItem cacheItem = activity.cacheService.getItem(audioUrl);
	                            if (cacheItem.pinned) {
		                            // A pinned item stays pinned only on Wi-Fi with its file
		                            // present.
		                            boolean haveFile = isWifi && activity.cachedFileExists(cacheItem.fileName);
		                            if (!haveFile) {
		                            	activity.cacheService.setPinned(audioUrl, false);
		                            	cacheContentsChanged = true;
		                            }
		                        }
	                             else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
	                            	 // A downloaded item becomes pinned when its file is present
	                            	 // on Wi-Fi, otherwise it is reset to NONE.
	                            	 boolean haveFile = isWifi && activity.cachedFileExists(cacheItem.fileName);
	                            	 if (haveFile) {
	                                    activity.cacheService.setPinned(audioUrl, true);
	                            	 }
	                            	 else {
	                            		 activity.cacheService.setStatus(audioUrl, CacheItem.CacheState.NONE);
	                            	 }
	                            	 cacheContentsChanged = true;
	                             }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items start downloading only while online and only if
                                // they are streamable and not live.
                                if (isOnline && cacheState == CacheItem.CacheState.QUEUED) {
		                        	if (item.isStreamable() && !item.source.isLive()) {
		                        		activity.cacheService.download(item.uri);
		                        	}
	                             }
                                else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING marker on any row other than the
                                    // service's current track is reset to STOPPED.
                                    if (!isCurrentActivityPlaylist || !isCurrentTrack) {
                                        activity.cacheService.setStatus(audioUrl, CacheItem.CacheState.STOPPED);
                                        cacheContentsChanged = true;
                                    }
                                }
                            }

                            // Mark the state of the currently playing/paused track
                            if (isCurrentActivityPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    // Distinguish between playing from cache and streaming
                                    if (activity.audioService.isStreaming()) {
                                        // The current track is marked STREAMING or PLAYING by how
                                        // the service plays it, or PAUSED; a stopped track is left
                                        // unchanged.
                                        activity.cacheService.setStatus(audioUrl, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setStatus(audioUrl, CacheItem.CacheState.PLAYING);
                                    }
                                    cacheContentsChanged = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(audioUrl, CacheItem.CacheState.PAUSED);
                                    cacheContentsChanged = true;
                                }
                            }
	                    }
	                }
	            }
                else {
                    final int playlistSize = activity.playlist.size();
                    // Cancellation is checked once per item, so a cancel stops the scan before the
                    // next item.
                    for (int index = 0; index < playlistSize && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            final String audioUrl = item.uri;
                            if (activity.cacheService.containsItem(audioUrl)) {
                                CacheItem cacheItem = activity.cacheService.getItem(audioUrl);
                                if (cacheItem.pinned) {
                                    // Without the service only pin state is reconciled, with the
                                    // same Wi-Fi and file rules.
                                    if (isWifi && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setPinned(audioUrl, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isWifi && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setPinned(audioUrl, true);
                                    } else {
                                        activity.cacheService.setStatus(audioUrl, CacheItem.CacheState.NONE);
                                    }
                                }
                                cacheContentsChanged = true;
                            }
                        }
                    }
                }
        	}

            // True when any cache entry was changed.
            return new Boolean(cacheContentsChanged);
    	}

        @Override protected void onCancelled() {
    	}
    	
    	@Override protected void onPostExecute(Boolean cacheContentsChanged) {
    		// The list is redrawn only for an uncancelled run that changed something.
    		if (!isCancelled() && cacheContentsChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
    	}
    }

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * True from onServiceConnected until onStop or onServiceDisconnected.
     */
    private boolean serviceBound = false;

    /**
     * Set when a bind is requested and reset only in onStop, so it stays true after the connection
     * is made.
     */
    private boolean bindPending = false;

    /**
     * Receives the bound AudioService and merges this screen's state with it. The service
     * reference comes from the binder, then controls and the paused blink are updated. A non-empty
     * service playlist that is the same playlist replaces the local one, a different one is left
     * alone, and a service without a playlist receives the local one. Pending autoplay runs next,
     * then the mode icons are refreshed.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ServiceBinder; its serviceRef supplies the service instance.
            audioService = (AudioService) ((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            // Refreshed before the playlist merge; later changes are covered by the service's
            // broadcasts.
            updatePlayerControls();

        	if (audioService != null && isPlayingThisPlaylist()) {
                // Blink the current time while paused
                if (audioService.getState() == AudioService.PlayerState.Paused) {
                    if (blinkHandler != null) {
                        blinkHandler.start();
                    }
                }
        	}

            // Don't override audio service playlist if there is one.
            if (playlist != null && audioService != null) {
                final Playlist existingPlaylist = audioService.getPlaylist();
                // A non-empty playlist in the service that is another playlist is not replaced;
                // the screen keeps its own and isPlayingThisPlaylist stays false.
                if (existingPlaylist != null && existingPlaylist.size() != 0) {
                    if (playlist.isSameAs(existingPlaylist)) {
                        // Replace the local playlist with the existing service playlist.
                        playlist = existingPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(existingPlaylist);
                        }
                    }
                } else {
                    // The service receives the local playlist only when it has none or an empty
                    // one.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // Covers autoplay requested before the service was connected; updatePlaylistView
                // handles it when the service is already there.
                if (autoPlayIndex >= 0) {
                    playTrackAt(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Autoplay the first track.
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // The icons follow the stored modes, not the service playlist's fields.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }
        
        public void onServiceDisconnected(ComponentName name)
        {
           // Only the flag is reset; audioService keeps its reference until onDestroy.
           serviceBound = false;
        }
    };

    private AudioService audioService;

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Turns audio service broadcasts into UI updates for this screen; broadcasts are ignored
     * unless the service plays this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev794332.app955967.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev794332.app955967.extra.STATE");
                // valueOf throws for a missing or unknown state name.
                final AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
                switch (state) {
                	// Preparing shows the service's title, the pause button and a zeroed time
                	// before any position is known.
                	case Preparing: {
                		if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                         }
                         updatePlayPauseButtons(true);
                         stopTimeBlink();
                         if (seekBar != null) {
                        	   seekBar.setProgress(0);
                         }
                         setCurrentTime("0:00");
                		break;
                	}
                	// Playing reruns the full control update, which also restarts progressUpdater.
                	case Playing: {
                		updatePlayerControls();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                		break;
                	}
                	// Paused shows play and starts the blinking time; Playing, Preparing and
                	// Stopped stop the blink.
                	case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                		break;
                	}
                	// Stopped resets the seek bar and time, and clears the title unless it is
                	// already null or the no_track text.
                	case Stopped: {
                		if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                			seekBar.setProgress(0);
                		}
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                	}
                    default:
                        break;
                }
                // Rows show playing state, so every state change redraws the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev794332.app955967.broadcast.POSITION_CHANGED".equals(action)) {
                // Ignored while the seek bar is not cached; a missing position extra is treated as
                // 0.
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.mivorio.dev794332.app955967.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
            }
            else if ("com.mivorio.dev794332.app955967.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev794332.app955967.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track text.
                final boolean isEmpty = nowPlayingText == null || nowPlayingText.length() == 0;
                if (isEmpty) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                    // While stopped, non-empty text is blanked when some other status is already
                    // shown, so stale now-playing text does not replace it.
                    final String no_track = getString(R.string.no_track);
                    boolean hasStatus = statusText != null && !statusText.equals(no_track);
                    if (hasStatus) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.mivorio.dev794332.app955967.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev794332.app955967.broadcast.ERROR".equals(action)) {
                // The error text takes the title's place; a broadcast without a message is
                // ignored.
                final String errorMessage = intent.getStringExtra("com.mivorio.dev794332.app955967.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
	
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Receives SetRingtoneService results; both recognised actions take no further step here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev794332.app955967.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev794332.app955967.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Applies playlist manager results. LOADED and EXPANDED both replace the local playlist with
     * the manager's, apply the stored repeat and shuffle modes, sync the service and refresh list
     * and icons. LOADED also saves the playlist back and refreshes the controls; EXPANDED stops
     * the refresh animation. NOT_LOADED starts an expansion, and an ERROR only stops the animation
     * for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev794332.app955967.Audio516851.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // There might already be an active audio service playlist.
                final boolean isCurrentServicePlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));

                // The modes are read before the playlist is replaced, so getRepeatMode's fallback,
                // if reached, uses the old playlist.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The playlist comes from the manager's static slot, not from the broadcast.
                final Playlist loadedPlaylist = Audio516851_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    // The captured isCurrentServicePlaylist still refers to the old playlist,
                    // because it was computed before this assignment.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist may hand the new playlist to the service itself; the
                    // check below repeats that for a service that had no playlist or the old one.
                    syncServicePlaylist(playlist);

                    updatePlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded playlist, now carrying the current repeat and shuffle modes, is
                    // written back to the cache file.
                    savePlaylist();

                    // Update the audio service with the new playlist.
                    if (isCurrentServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlayerControls();

                    // Blink the current time while paused
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            if (blinkHandler != null) {
                                blinkHandler.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev794332.app955967.Audio516851.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A cache file that could not be loaded leads to a fresh expansion, which also
                // saves its result.
                expandPlaylist();
            }
            else if ("com.mivorio.dev794332.app955967.Audio516851.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // There might already be an active audio service playlist.
                final boolean isCurrentServicePlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));

                // Same steps as PLAYLIST_LOADED except that nothing is saved here, because the
                // expansion request already asked the manager to save.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist loadedPlaylist = Audio516851_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    updatePlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Update the audio service with the new playlist.
                    if (isCurrentServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Stops the spinner even when no playlist was delivered.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev794332.app955967.Audio516851.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev794332.app955967.Audio516851.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name is parsed with valueOf, which throws for unknown names; a
                // missing extra is ignored.
                final String playlistStatus = intent.getStringExtra("com.mivorio.dev794332.app955967.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // Only expansion errors touch the UI, because only expansion starts
                            // the spinner.
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Set by cacheConnection; while null, download and delete actions fall back to intents sent to
     * AudioCacheService.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;

    private CacheHolder cacheHolder;

    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
        	// The binder must be a ServiceBinder whose serviceRef holds the AudioCacheService.
        	cacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
        	cacheServiceBound = true;
        	// Switches the service to the shared audio_cache.dat record first, then asks it to
        	// load this screen's own cache file.
        	cacheService.changeCurrent("audio_cache.dat");
        	cacheService.requestLoad("Audio516851_cache.dat");
        }

        public void onServiceDisconnected(ComponentName name) {
        	// The cacheService reference is kept after a disconnect; only the flag and cacheHolder
        	// are reset.
        	cacheServiceBound = false;
        	cacheHolder = null;
        }
    };

    /**
     * Cached view references looked up lazily by their setters; trackTitleView and seekBar are
     * nulled in onStop so they are looked up again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    
	/**
	 * Each tick flips the current time between visible and invisible, making it blink while
	 * paused; ticks do nothing until currentTimeView has been looked up.
	 */
	private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() { public void run() {
        if (currentTimeView != null) {
            if (titleBlinkOn) {
                currentTimeView.setVisibility(View.VISIBLE);
            } else {
                currentTimeView.setVisibility(View.INVISIBLE);
            }
            titleBlinkOn = !titleBlinkOn;
        }
    }});

    /**
     * The visibility the next blink tick applies; it alternates on every tick.
     */
    private boolean titleBlinkOn = false;

    /**
     * A URI whose live status is not fetched; isNewTrack compares against it, and volatile makes a
     * write from one thread visible to the others.
     */
    volatile String lastBadUrl;

    /**
     * Display rotation at creation, or -1 when no display was returned.
     */
    private int screenRotation = -1;

    /**
     * Created with the thread that constructs the activity, so posted runnables such as those from
     * loadTrackInfo run on the UI thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * -1 until onCreate looks up the app icon id.
     */
    int appIconId = -1;

    /**
     * Managed dialog ids, used by showDialog, removeDialog and the two dialog callbacks.
     */
    private static final int DIALOG_PROGRESS_GET_TRACK_INFO = 3;

    private static final int DIALOG_TRACK_INFO = 2;

    /**
     * Looks up the total time view on first use; without the view the text is dropped.
     */
    private void setTotalTime(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Same lazy lookup for the current time view, which the blink timer also toggles.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTrackTitle(String trackTitle) {
        // Stored before the view lookup, so statusText is saved and compared even when no title
        // view exists.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void stopTimeBlink() {
        // If currentTimeView was never looked up the timer is not stopped.
        if (blinkHandler != null && currentTimeView != null) {
            blinkHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Track index requested through the AutoPlayTrack extra; -1 means none.
     */
    private int autoPlayIndex = -1;
    private static final String FromNotificationExtra = "fromNotification";
    /**
     * Feature switches: each gates both the context menu entry and its handler, and
     * shareMenuEnabled gates the share action in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Context menu group ids; onContextItemSelected switches on them, so every value must stay
     * unique.
     */
    private static final int GroupId_PAUSE_AUDIO_FROM_CONTEXT_MENU = 16;
    private static final int GroupId_STOP_AUDIO_FROM_CONTEXT_MENU = 17;
    private static final int GroupId_RESUME_AUDIO_FROM_CONTEXT_MENU = 18;
    private static final int GroupId_DOWNLOAD_AUDIO_FROM_CONTEXT_MENU = 12;
    private static final int GroupId_PLAY_AUDIO_FROM_CONTEXT_MENU = 11;
    private static final int GroupId_TRACK_INFO = 6;
    private static final int GroupId_SHARE = 4;
    private static final int GroupId_ALARM = 3;
    private static final int GroupId_NOTIFICATION = 2;
    private static final int GroupId_RINGTONE = 1;
    /**
     * Intent extra key holding the track index to autoplay, read once in onCreate.
     */
    private static final String AutoPlayTrackExtra = "AutoPlayTrack";
    private static final int GroupId_CANCEL_DOWNLOAD_FROM_CONTEXT_MENU = 13;
    private static final int GroupId_DELETE_TRACK_FROM_CONTEXT_MENU = 19;
    private static final int GroupId_PLAY_NOW = 14;
    private static final int GroupId_PLAY_TRACK = 15;
}
