/*
 * Runs a playlist screen whose tracks come from resource arrays. The list is either built on the
 * spot or loaded, expanded and saved through Audio516834_PlaylistManager, and playback is handed
 * to a bound AudioService. onCreate picks the playlist route, onStart binds the service and
 * registers the local broadcast receivers, and onStop saves the list, unbinds and unregisters
 * them, so each start is paired with a stop. The `playlist` and `audioService` fields are the
 * shared state: most controls act on the service only when it holds a list isSameAs this one, and
 * otherwise move only the local list. Service and manager broadcasts feed back into the control
 * bar, the list adapter and the refresh spinner, while context menu actions reach the cache,
 * ringtone and metadata code through intents, permission prompts and managed dialogs 2 and 3.
 */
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
import android.text.format.DateUtils;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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

import com.mivorio.dev794332.app955967.AudioService.PlayerState;
import com.mivorio.dev794332.app955967.Playlist.AdvanceReason;
import com.mivorio.dev794332.app955967.Playlist.RepeatMode;
import com.mivorio.dev794332.app955967.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity acts as its own click, item-click and context-menu listener, so the control buttons
 * and the list adapter all report back into the methods below. It also owns both service
 * connections and the receivers that depend on them.
 */
public class Audio516834 extends MivorioActivity
		implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {
	private static boolean initialized = true;

	/**
	 * Static, so every instance of this activity shares one helper; isParentReachable is the only
	 * shown caller.
	 */
	private static MivorioActivity.ActivityHelper mivorioHelper = new MivorioActivity.ActivityHelper();

	/**
	 * Set only when onToolbarSwatchReady gets a swatch other than -1, and then used as the control
	 * bar background.
	 */
	private int toolbarSwatchColor;
	/**
	 * Last text passed to setTrackTitle. It goes into the saved state bundle, and updatePlayerUi
	 * and AudioServiceReceiver compare it with the no_track string to decide whether a real title
	 * is already showing.
	 */
	private String statusText;

	// Receivers
	private AudioServiceReceiver audioReceiver;
	/**
	 * The three receivers are created and registered in onStart, then unregistered and set to null
	 * in onStop, so a null field means that receiver is not registered.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cancelled with interruption and cleared in onStop; it has no other shown lifecycle here.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * Root view of the track info dialog (id 2), inflated in onCreateDialog. onPrepareDialog fills
	 * it, and onSaveInstanceState reads its scroll view.
	 */
	private View trackInfoView;

	/**
	 * Scroll offset of the track info dialog. It is reapplied after the description is laid out,
	 * saved only while that dialog is showing, and reset to 0 whenever new info is loaded.
	 */
	int trackInfoScrollY;
	/**
	 * Texts shown in the track info dialog; a null or empty value hides that section's heading,
	 * divider and text in onPrepareDialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Track whose info is being fetched while progress dialog 3 is up. It is saved as
	 * "GettingTrackInfo", and a non-null value after restore makes onCreate treat the info dialog
	 * as having been open.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running metadata task for dialog 3. It is cancelled when that dialog is cancelled or the
	 * activity is destroyed, and cleared when a result arrives.
	 */
	MetadataTask pendingTask;
	/**
	 * Compared by hasNewMetadata to skip fetching live metadata for one stream URI. It is volatile
	 * so a write from another thread is seen by the next read.
	 */
	volatile String lastBadUrl;

	/**
	 * True when the resource arrays describe a list that Playlist.isExpandable accepts. It routes
	 * the playlist through the manager's load, expand and save actions instead of building it in
	 * place, and is kept in the saved state.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, refreshPlaylistAdapter or onServiceConnected starts track 0 once a service is
	 * available. onCreate resets it to false.
	 */
	private boolean autoPlayPending;
	/**
	 * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Held only when needRefreshAction kept the refresh item in onCreateOptionsMenu; otherwise it
	 * is null and showRefreshAction defers through startProgressOnReady.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a spinner request made before the options menu existed, so onCreateOptionsMenu can
	 * show it later. It is also carried across recreation in the bundle.
	 */
	private boolean startProgressOnReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is set whenever the playlist
	 * is expandable.
	 */
	private boolean needRefreshAction;

	/**
	 * -1 means the icon id has not been looked up yet; onCreate fills it once and the share
	 * fallbacks pass it to AppInfo.getAppName.
	 */
	int appIconRes = -1;

	/**
	 * True while the track info dialog is open. The dialog's OK and cancel listeners clear it, and
	 * onCreate uses it to force a fresh playlist load.
	 */
	boolean showingTrackInfo;
	/**
	 * The activity's own list. The service may hold a different Playlist object;
	 * isServicePlayingPlaylist and the connection code compare the two with isSameAs.
	 */
	private Playlist playlist;
	private CacheHolder playbackCallback;

	// Layout variables
	private SeekBar seekBar;
	/**
	 * View references are looked up lazily on first use and reused afterwards; onStop clears
	 * trackTitleView and seekBar so they are looked up again.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Pending ringtone request: code 1, 2 or 3 selects ringtone, notification or alarm, and the
	 * index is the playlist track. Both are -1 when nothing is pending, and they survive the
	 * asynchronous permission and settings round trips.
	 */
	private int permissionRequestCode = -1;
	private int permissionTrackIndex = -1;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is created on first use and then reused; showToast only changes its text and shows
	 * it again.
	 */
	private Toast toast = null;

	/**
	 * These keep their initial value until applyColorTheme runs at the end of onCreate. Primary
	 * colors the main controls and secondary the shuffle and repeat indicators in their off state.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;

	/**
	 * bindRequested is set as soon as bindService is called, and serviceBound once the connection
	 * arrives. onStart checks both so it does not bind twice, and onStop unbinds if either is set
	 * because the connection may still be pending.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * Feature switches read by onCreateContextMenu and onContextItemSelected to decide which
	 * ringtone, notification, alarm and share entries exist and act.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;

	/**
	 * Flipped on each blink tick to alternate the current-time view between visible and invisible.
	 */
	private boolean blinkOn = false;
	/**
	 * Created while the activity is constructed, so posted runnables run on that thread.
	 * onTrackInfoLoaded and the dialog 3 setup use it to get results onto the UI thread.
	 */
	private final Handler mainHandler = new Handler();
	/**
	 * Display rotation captured in onCreate; it stays -1 if no default display is returned.
	 */
	private int rotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra on a fresh create. It is
	 * played once, by refreshPlaylistAdapter or onServiceConnected, and then reset to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Delegates to the shared static helper with the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return mivorioHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio516834_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Order matters: the control bar stub is inflated and its buttons wired before any title or
	 * color is applied, and the recycler and layout manager exist before refreshPlaylistAdapter
	 * can run. Saved state is restored before the playlist route is chosen, because
	 * wasShowingTrackInfo decides the load age.
	 */
	@Override
	public void onCreate(final Bundle bundle) {
		super.onCreate(bundle);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio516834_activity_title);

		// Initialize music control bar
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated view keeps the id from its own layout instead of taking the
			// stub's id.
			viewStub.setInflatedId(View.NO_ID);
			View inflated = viewStub.inflate();
			if (inflated == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		// The null checks let this code share lazily found buttons with updatePlayPauseButtons; a
		// button missing from the layout is simply left unwired.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		// Initialize the RecyclerView
		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// Use this setting to improve performance if you know that changes in
		// content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);

		// Use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The icon id is looked up only while it is still -1.
		if (appIconRes == -1) {
			appIconRes = AppInfo.getIconId(this);
		}

		// Becomes true if the info dialog was open or a metadata fetch was running when state was
		// saved; either case forces a playlist load with max age 0 below.
		boolean wasShowingTrackInfo = false;
		if (bundle != null) {
			showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			wasShowingTrackInfo = showingTrackInfo;
			lastBadUrl = bundle.getString("LastBad7Html");
			pendingTrackItem = bundle.getParcelable("GettingTrackInfo");
			// A saved pending item means progress dialog 3 was showing, which counts as the info
			// dialog being in use.
			if (pendingTrackItem != null) {
				wasShowingTrackInfo = true;
			}

			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");

			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);

			statusText = bundle.getString("StatusText");
			// Putting the restored status back into the title view keeps the last shown text
			// across rotation until the service reports again.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressOnReady = bundle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// Extras are read only when there is no saved bundle, so a recreated activity does not
		// replay the auto-play request.
		if (intent != null && bundle == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// If the manager is already loading or expanding, no new request is sent; the result
		// arrives later as a broadcast. Only on a fresh create is the expandable flag computed
		// here, since otherwise it was restored from the bundle.
		if (Audio516834_PlaylistManager.isLoadingOrExpanding(this)) {
			if (bundle == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio516834_track_types,
						R.array.Audio516834_track_files);
				needRefreshAction = playlistExpandable;
			}

			// The spinner is shown only for expansion, not for a plain load.
			if (Audio516834_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		} else {
			// Check if list should/can be expanded
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio516834_track_types,
					R.array.Audio516834_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				// A playlist file saved less than one day (DateUtils.DAY_IN_MILLIS) ago is
				// reused; a max age of 0 forces a fresh load when the track info dialog was open,
				// so its data is rebuilt rather than taken from an old file.
				loadPlaylist(showingTrackInfo || wasShowingTrackInfo ? 0
						: DateUtils.DAY_IN_MILLIS);
			} else {
				// Non-expandable route: the whole list is built synchronously from the four
				// resource arrays, with the stored shuffle and repeat modes, and shown at once
				// without the manager.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(
						this);
				builder.name = "Audio516834/playlist_955967_794332_516834";
				Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this,
						R.array.Audio516834_track_files,
						R.array.Audio516834_track_titles,
						R.array.Audio516834_track_descriptions,
						R.array.Audio516834_track_types);
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				trackBuilder.shuffleMode = getPlaylistMode();
				trackBuilder.repeatMode = getRepeatMode();
				// The class name becomes the playlist id; expandPlaylist sets the same id on its
				// builder.
				trackBuilder.id = this.getClass().getName();
				playlist = trackBuilder.build();
				refreshPlaylistAdapter();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display defaultDisplay = windowManager.getDefaultDisplay();

		if (defaultDisplay != null) {
			rotation = defaultDisplay.getRotation();
		}

		// Passing -1 makes applyColorTheme read the color from the toolbar theme instead of using
		// a supplied value.
		applyColorTheme(-1);
	}

	/**
	 * With textColor -1 the primary color comes from the toolbar_theme attribute, and if that
	 * attribute is missing the previous primaryColor is kept. Any other value is used as given.
	 * Primary colors play, pause, prev, next, title and times; secondary colors the shuffle and
	 * repeat indicators.
	 */
	private void applyColorTheme(int textColor) {
		if (textColor == -1) {
			int resId = ThemeUtils.getAttrResourceId(this,
					com.mivorio.dev794332.app955967.R.attr.toolbar_theme);
			if (resId != 0) {
				primaryColor = ThemeUtils.readPrimaryColor(ThemeUtils.obtainStyledTheme(this, resId));
			}
		} else {
			primaryColor = textColor;
		}

		// Secondary falls back to the primary color when the theme attribute is missing, so the
		// indicators then match the other controls.
		secondaryColor = primaryColor;
		int resId = ThemeUtils.getAttrResourceId(this,
				com.mivorio.dev794332.app955967.R.attr.toolbar_theme);
		if (resId != 0) {
			secondaryColor = ThemeUtils.getSecondaryTextColor(
					ThemeUtils.obtainStyledTheme(this, resId), primaryColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
	}

	/**
	 * A swatch of -1 means none was found, so the bar keeps its background but the text colors are
	 * still reapplied from textColor.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if (swatchColor != -1) {
			toolbarSwatchColor = swatchColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarSwatchColor);
			}
		}

		applyColorTheme(textColor);
	}

	/**
	 * Lowercases "Audio" and appends "_event", giving "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * BIND_AUTO_CREATE creates the service if it is not running; the START action and player type
	 * 0 travel in the bind intent. updatePlayerUi runs at once, so until the connection arrives
	 * the controls show their disabled, no-track state.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		// Guards against a second bind while a first bind is still pending or already connected.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;

			// Player type 0 is passed here; playerType read just above is not put into this
			// intent.
			Intent intent = new Intent(
					"com.mivorio.dev794332.app955967.audio.action.START",
					null, Audio516834.this, AudioService.class);
			intent.putExtra(
					"com.mivorio.dev794332.app955967.extra.PLAYER_TYPE",
					0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// Listens for playback state, now-playing text, position, track change and error
		// broadcasts from the audio service.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app955967.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev794332.app955967.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev794332.app955967.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev794332.app955967.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev794332.app955967.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		// Listens for ringtone set and ringtone error broadcasts.
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app955967.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev794332.app955967.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Listens for playlist manager results; each action is handled in PlaylistManagerReceiver.
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app955967.Audio516834.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev794332.app955967.Audio516834.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev794332.app955967.Audio516834.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev794332.app955967.Audio516834.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev794332.app955967.Audio516834.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Runs after the receivers are registered, so the controls reflect the current service
		// state before new broadcasts arrive.
		updatePlayerUi();
	}

	/**
	 * Coming back from a stop, the expandable list is refreshed from the manager: EXPANDED status
	 * triggers a new expansion, SAVED reloads the file if it is at most a day old, and any other
	 * status leaves the list as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus expandedStatus = Audio516834_PlaylistManager
					.getStatus(this);
			if (expandedStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (expandedStatus == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The scroll position and current track are written here, so they are on disk before the
	 * activity can be stopped or killed.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * The playlist is saved before the service is unbound, unless the manager is already saving or
	 * expanding. Clearing trackTitleView makes updatePlayerUi take the service's title again on
	 * the next start, and clearing seekBar stops progressRunnable from rescheduling.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio516834_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding is needed even if only a bind request is outstanding; both flags are reset so
		// onStart binds again.
		if (serviceBound || bindRequested) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * Cancels any metadata fetch before super.onDestroy so its result is not delivered into a
	 * destroyed activity. The service reference is dropped here too.
	 */
	@Override
	protected void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}

		pendingTrackItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Marks that the instance is being kept for a configuration change; onPause sets the flag back
	 * to false.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Each key written here is read back in onCreate. TrackInfoScrollY is written only while the
	 * info dialog shows, otherwise onCreate falls back to 0, and GettingTrackInfo is written only
	 * while a fetch is pending.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view rather than from trackInfoScrollY, so a
		// scroll made after the dialog opened is kept.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady",
				startProgressOnReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	/**
	 * Asks the manager to rebuild the list from the four resource arrays and save the result to
	 * the JSON file afterwards. Only name, source, modes and id are set on the builder; the arrays
	 * travel as resource ids. The result comes back as PLAYLIST_EXPANDED or an ERROR broadcast.
	 */
	private void expandPlaylist() {
		Intent serviceIntent = new Intent(
				"com.mivorio.dev794332.app955967.Audio516834.PlaylistManager.action.EXPAND", null,
				getApplicationContext(),
				Audio516834_PlaylistManager.class);

		// Encapsulate playlist data within a Playlist object
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(
				this);
		// Name, id and modes match the non-expandable builder in onCreate.
		builder.name = "Audio516834/playlist_955967_794332_516834";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = getRepeatMode();
		builder.id = this.getClass().getName();

		Audio516834_PlaylistManager.setCurrentPlaylist(builder.build());

		// Construct playlist manager intent
		serviceIntent
				.putExtra(
						"com.mivorio.dev794332.app955967.PlaylistManager.extra.FILES_RES_ID",
						R.array.Audio516834_track_files);
		serviceIntent
				.putExtra(
						"com.mivorio.dev794332.app955967.PlaylistManager.extra.TITLES_RES_ID",
						R.array.Audio516834_track_titles);
		serviceIntent
				.putExtra(
						"com.mivorio.dev794332.app955967.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						R.array.Audio516834_track_descriptions);
		serviceIntent
				.putExtra(
						"com.mivorio.dev794332.app955967.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						R.array.Audio516834_track_types);

		// Same file name as loadPlaylist and savePlaylist use, so an expanded list is later loaded
		// from it.
		serviceIntent.putExtra("com.mivorio.dev794332.app955967.PlaylistManager.extra.FILENAME",
				"Audio516834_playlist.json");
		serviceIntent.putExtra(
				"com.mivorio.dev794332.app955967.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(serviceIntent);

		// The spinner is cleared by the PLAYLIST_EXPANDED or ERROR_EXPANDING branch of
		// PlaylistManagerReceiver, or in onStop.
		showRefreshAction();
	}

	/**
	 * Creates the adapter on first call, with this activity as context and as both listeners, and
	 * afterwards only swaps its playlist. It then scrolls to the position savePlaybackState stored
	 * and handles a pending auto-play if the service is connected.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this,
					this, this, playlist, R.layout.audio_list_row_audio516834));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
					.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// listIndex lives in the activity's private preferences, not in the named file
		// getActivityPrefs opens.
		SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
		if (sharedPrefs != null) {
			int listIndex = sharedPrefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Without a service nothing is played here; onServiceConnected repeats the same auto-play
		// checks once the connection arrives.
		if (playlist != null && audioService != null) {
			// A requested auto-play track is used once and reset to -1; playback starts only if
			// the service is stopped, or if it is paused on another list.
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.isSameAs(audioService
						.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean isSamePlaylist = playlist.isSameAs(audioService
						.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(0);
				}
			} else {
				// With no auto-play request the method returns before autoPlayPending is touched.
				return;
			}

			autoPlayPending = false;
		}
	}

	/**
	 * Negative indexes are ignored, so no track is started.
	 */
	@Override
	public final void onItemClick(int index) {
		if (index < 0) {
			return;
		}

		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The local current index is set first, even if playback then cannot start. Playback needs
	 * both an adapter item and a connected service. The service gets this playlist with startIndex
	 * 0 and auto-play off, then a play intent with the chosen index. For example, index 4 sends
	 * TRACK_INDEX 4.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		// The item comes from the adapter, which shares this activity's playlist after
		// refreshPlaylistAdapter.
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItem item = adapter != null ? ((PlaylistAdapter) adapter)
				.getItem(index) : null;
		if (item == null || audioService == null) {
			return;
		}

		// The whole list is handed to the service before the play intent, so the index in
		// TRACK_INDEX refers to this list.
		audioService.setPlaylist(playlist);
		audioService.startIndex = 0;
		audioService.setAutoPlay(false);

		Intent playIntent = new Intent(audioService.getPlayAction(), null,
				this, audioService.getClass());
		playIntent.putExtra(
				"com.mivorio.dev794332.app955967.extra.TRACK_INDEX", index);
		startService(playIntent);

		// Clearing the cached title view makes updatePlayerUi take the new track's title. If the
		// connection is gone, the play intent is also used to bind again, and updatePlayerUi then
		// runs from onServiceConnected.
		trackTitleView = null;
		if (!serviceBound) {
			bindRequested = true;
			bindService(playIntent, serviceConnection,
					Context.BIND_AUTO_CREATE);
		} else {
			updatePlayerUi();
		}
	}

	/**
	 * Named preference file holding REPEAT_MODE and PLAYLIST_MODE, separate from the
	 * activity-private file that holds listIndex.
	 */
	private SharedPreferences getActivityPrefs() {
		return getSharedPreferences(
				"com.mivorio.dev794332.app955967.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * Pushes the mode to the service and the local list, updates the icon and persists the enum
	 * name with a synchronous commit. The menu passes null text, so no toast appears; the repeat
	 * button passes a message.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String text) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		SharedPreferences sharedPrefs = getActivityPrefs();
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes synchronously, so getRepeatMode reads the new value right after
				// this returns.
				editor.commit();
			}
		}

		if (text != null && text.length() > 0) {
			showToast(text);
		}
	}

	/**
	 * Sets the mode on the local list and reshuffles it when switching to SHUFFLE. The service's
	 * list also gets the mode, but it is reshuffled here only when there is no local list or its
	 * items differ from the local one.
	 */
	private void setPlaylistMode(ShuffleMode playlistMode, String text) {
		if (playlist != null) {
			playlist.shuffleMode = playlistMode;
			if (playlistMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = audioService != null ? audioService
				.getPlaylist() : null;
		// Switching back to SEQUENTIAL only sets the mode field; no reordering happens in this
		// method.
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = playlistMode;
			if (playlistMode == ShuffleMode.SHUFFLE) {
				if (playlist == null || !servicePlaylist.hasSameItems(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(playlistMode);

		SharedPreferences sharedPrefs = getActivityPrefs();
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				editor.commit();
			}
		}

		if (text != null && text.length() > 0) {
			showToast(text);
		}
	}

	/**
	 * Reads the stored enum name, defaulting to OFF. The fallbacks to the playlist or service
	 * apply only when no preferences object is returned.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences sharedPrefs = getActivityPrefs();
		if (sharedPrefs != null) {
			repeatMode = RepeatMode.valueOf(sharedPrefs.getString(
					"REPEAT_MODE", RepeatMode.OFF.name()));
		}

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else {
				repeatMode = audioService != null ? audioService
						.getRepeatMode() : RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Same pattern as getRepeatMode, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		ShuffleMode playlistMode = null;
		SharedPreferences sharedPrefs = getActivityPrefs();
		if (sharedPrefs != null) {
			playlistMode = ShuffleMode.valueOf(sharedPrefs.getString(
					"PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		}

		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.shuffleMode;
			} else {
				playlistMode = audioService != null ? audioService
						.getShuffleMode() : ShuffleMode.SEQUENTIAL;
			}
		}

		return playlistMode;
	}

	/**
	 * Stores the first fully visible row, the player state and the current track index in the
	 * activity's private preferences; refreshPlaylistAdapter scrolls back to listIndex later.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int firstItemIndex = layoutManager
					.findFirstCompletelyVisibleItemPosition();
			// The layout manager reports -1 when no row is fully visible, for example a very tall
			// row, so 0 is stored instead.
			if (firstItemIndex == -1) {
				firstItemIndex = 0;
			}

			SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
			if (sharedPrefs != null) {
				SharedPreferences.Editor editor = sharedPrefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstItemIndex);
					if (playlist != null) {
						editor.putString("playerState",
								playlist.playerState.name());
						editor.putInt("currentTrack",
								playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Connection used by onStart and playTrack. It is unbound in onStop, and each connect
	 * reconciles the service's list with this activity's one.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The service is reached through the binder's serviceRef rather than a binder
			// interface.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef
					.get();
			serviceBound = true;
			Audio516834.this.updatePlayerUi();

			// If the service is paused on this list, the current-time view starts blinking at once
			// rather than waiting for the next state broadcast.
			if (Audio516834.this.audioService != null
					&& isServicePlayingPlaylist()
					&& Audio516834.this.audioService.getState() == PlayerState.Paused) {
				if (blinkHelper != null) {
					blinkHelper.start();
				}
			}

			// Reconciliation: a service with no list or an empty list gets this one; a service
			// holding the same list makes the activity adopt the service's instance, keeping its
			// current index and state; a service on another list is left alone.
			if (playlist != null && audioService != null) {
				boolean assign = false;
				// This local shadows the field; the field is reached as Audio516834.this.playlist
				// in the branches below.
				Playlist playlist = audioService.getPlaylist();
				if (playlist == null || playlist.size() == 0) {
					assign = true;
				} else if (Audio516834.this.playlist
						.isSameAs(playlist)) {
					// The adapter is switched to the service's instance so highlighted rows follow
					// the service's current index.
					Audio516834.this.playlist = playlist;

					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(playlist);
					}
				}

				if (assign) {
					audioService.setPlaylist(Audio516834.this.playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// A pending request runs here and is cleared so refreshPlaylistAdapter does not
				// start it a second time.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Icons are read from stored preferences, so they show the saved modes even when the
			// service kept its own list.
			updateShuffleIcon(getPlaylistMode());
			updateRepeatIcon(getRepeatMode());
		}

		// Only the bound flag is cleared; the audioService reference stays until onDestroy.
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	// Hands the given playlist to the service, keeping the service's current track
	private void syncServicePlaylist(Playlist newPlaylist) {
		// When the service already holds a list, the index and player state are carried over
		// before the swap; the new list is handed over in every case where both the service and
		// the list exist.
		if (audioService != null && newPlaylist != null) {
			Playlist mostRecentPlaylist = audioService.getPlaylist();
			if (mostRecentPlaylist != null) {
				Playlist.prepare();

				// Content equal to the field means nothing moved, so the index search is skipped
				// and only the state is copied.
				if (!mostRecentPlaylist.contentEquals(playlist)) {
					// A service holding a different list keeps it, and the method returns without
					// handing over the new one.
					if (!mostRecentPlaylist.isSameAs(newPlaylist)) {
						return;
					}

					// The service list's own index is trusted only if its item there matches the
					// service's current item. Otherwise the current item is searched in the new
					// list, first by item and then by URI. For example, if the index is -1 and the
					// item's URI sits at position 2, the index becomes 2.
					int currentIndex = mostRecentPlaylist.getCurrentIndex();
					if (currentIndex == -1
							|| !AudioItem.isSameTrack(
									mostRecentPlaylist.getItem(currentIndex),
									audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							currentIndex = newPlaylist.indexOf(audioItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(audioItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}

					// An index of -1 or one out of range leaves the new list's current index
					// unchanged.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}

				// The new list takes over the service's player state, so the UI reads the right
				// state from it.
				newPlaylist.playerState = audioService.getState();
			}

			// startIndex is reset to 0 wherever a list is handed to the service in this class.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Handles the manager's results. LOADED and EXPANDED both adopt the manager's current list
	 * with the stored modes, sync it to the service and refresh the UI; NOT_LOADED falls back to
	 * expanding; SAVED needs no action; ERROR only clears the spinner after a failed expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev794332.app955967.Audio516834.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Evaluated before the field is replaced, so it compares the service's list with
				// the previous local list.
				boolean samePlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService
								.getPlaylist().isSameAs(playlist));

				// Restore shuffle and repeat modes in case that hasn't been
				// done yet, then fetch playlist
				RepeatMode currentRepeat = getRepeatMode();
				ShuffleMode currentShuffle = getPlaylistMode();
				// The manager hands the list over through a static slot, not through the broadcast
				// intent.
				Playlist loadedPlaylist = Audio516834_PlaylistManager
						.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = currentRepeat;
					playlist.shuffleMode = currentShuffle;

					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();
					updateShuffleIcon(getPlaylistMode());
					updateRepeatIcon(getRepeatMode());
					// The freshly loaded list is written back at once through the manager.
					savePlaylist();

					// When the service had no list or the same list, it receives the new instance
					// directly, even if syncServicePlaylist already gave it one.
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updatePlayerUi();

					if (Audio516834.this.audioService != null
							&& isServicePlayingPlaylist()
							&& Audio516834.this.audioService.getState() == PlayerState.Paused) {
						if (blinkHelper != null) {
							blinkHelper.start();
						}
					}
				}
			} else if ("com.mivorio.dev794332.app955967.Audio516834.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// A list that could not be loaded is rebuilt from the resource arrays instead.
				expandPlaylist();
			} else if ("com.mivorio.dev794332.app955967.Audio516834.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same adoption steps as PLAYLIST_LOADED but without savePlaylist, since
				// expandPlaylist asked the manager to save after expanding.
				boolean samePlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService
								.getPlaylist().isSameAs(playlist));

				// Restore shuffle and repeat modes in case that hasn't been
				// done yet, then fetch playlist
				RepeatMode currentRepeat = getRepeatMode();
				ShuffleMode currentShuffle = getPlaylistMode();
				Playlist loadedPlaylist = Audio516834_PlaylistManager
						.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = currentRepeat;
					playlist.shuffleMode = currentShuffle;

					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();
					updateShuffleIcon(getPlaylistMode());
					updateRepeatIcon(getRepeatMode());

					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				hideRefreshAction();
			} else if ("com.mivorio.dev794332.app955967.Audio516834.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {

			} else if ("com.mivorio.dev794332.app955967.Audio516834.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				// The status is parsed with PlaylistStatus.valueOf, and only ERROR_EXPANDING has a
				// visible effect: it clears the spinner.
				String statusString = intent
						.getStringExtra("com.mivorio.dev794332.app955967.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					final PlaylistStatus playlistStatus = PlaylistStatus
							.valueOf(statusString);
					switch (playlistStatus) {
						case ERROR_SAVING:

							break;
						case ERROR_LOADING:

							break;
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
					}
				}
			}

		}
	}

	/**
	 * The share item is pinned to the action bar when showShareAction is set and removed
	 * otherwise. The refresh item is kept only when needRefreshAction is set, and any spinner
	 * requested before the menu existed is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Keeping the reference lets showRefreshAction and hideRefreshAction swap its action view
		// later.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressOnReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Runs each time the menu opens and checks the radio entries that match the stored shuffle and
	 * repeat modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleSubmenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleSubmenuItem != null) {
			SubMenu submenu = shuffleSubmenuItem.getSubMenu();
			if (submenu != null) {
				ShuffleMode playlistMode = getPlaylistMode();

				// Any mode other than SEQUENTIAL checks the shuffle-on entry.
				int selectedResId = playlistMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;

				MenuItem selectedItem = submenu.findItem(selectedResId);
				if (selectedItem != null) {
					selectedItem.setChecked(true);
				}
			}
		}

		MenuItem repeatSubmenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatSubmenuItem != null) {
			SubMenu submenu = repeatSubmenuItem.getSubMenu();
			if (submenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				// OFF and any mode not listed in the switch leave the off entry checked.
				int selectedResId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						selectedResId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						selectedResId = R.id.repeat_mode_all;
						break;
				}

				MenuItem selectedItem = submenu.findItem(selectedResId);
				if (selectedItem != null) {
					selectedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Returns true for handled items; otherwise the superclass handler runs.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean eventHandled = false;

		switch (item.getItemId()) {
			// Only shows a toast; it never scrolls the list.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				eventHandled = true;
				break;
			// The scroll position is saved before rebuilding, so refreshPlaylistAdapter restores
			// it when the expanded list arrives.
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				eventHandled = true;
				break;
			// Share text comes from the service's current track when it has one, otherwise from
			// the local current item through buildShareText, and otherwise names the app. For
			// title T and URI U the service branch yields the listening_to text for T, a space,
			// then U.
			case R.id.share:
				String intentText = "";
				// A title equal to the no_track string is not used, so the placeholder never
				// becomes share text.
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getTrackTitle();
					if (trackTitle != null
							&& trackTitle.length() > 0
							&& !trackTitle.equals(getString(R.string.no_track))) {
						intentText = getString(R.string.listening_to,
								trackTitle);
					}

					AudioItem currentTrack = audioService.getCurrentItem();
					if (currentTrack != null && currentTrack.hasUri()) {
						if (intentText.length() > 0) {
							intentText += " ";
						}

						intentText += currentTrack.uri;
					}
				} else if (playlist != null
						&& playlist.getCurrentIndex() != -1) {
					// Reached when the service has no track; the local list's current item is
					// shared instead.
					AudioItem currentTrack = playlist.getCurrentItem();
					intentText = buildShareText(currentTrack);
				}

				// Both track branches can leave the text empty, so the app name is used then.
				if (intentText.length() == 0) {
					final String appTitle = AppInfo.getAppName(this, appIconRes);
					intentText = getString(R.string.listening_to,
							appTitle);
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, intentText);
				startActivity(shareIntent);

				eventHandled = true;
				break;
			// eventHandled stays false for the shuffle entries, so the item also goes to the
			// superclass handler.
			case R.id.shuffle_mode_on:
				setPlaylistMode(ShuffleMode.SHUFFLE, null);

				eventHandled = false;
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(ShuffleMode.SEQUENTIAL, null);

				eventHandled = false;
				break;
			// Repeat entries count as handled only when a local list exists; without one the item
			// goes to the superclass handler.
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);

					eventHandled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);

					eventHandled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);

					eventHandled = true;
				}
				break;
			// Sends the stop action without checking which list the service is playing.
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(stopIntent);
				}
				eventHandled = true;
				break;
		}

		return eventHandled || super.onOptionsItemSelected(item);
	}

	/**
	 * Context menu group ids pick the action, and the item id carries the track index.
	 * onCreateContextMenu adds groups 6 and 1 to 4; onContextItemSelected also handles the others.
	 */
	private static final int MENU_ID_RINGTONE = 1;
	private static final int MENU_ID_NOTIFICATION_SOUND = 2;
	private static final int MENU_ID_ALARM_SOUND = 3;
	private static final int MENU_ID_SHARE = 4;

	private static final int MENU_ID_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_ID_DOWNLOAD = 12;
	private static final int MENU_ID_CANCEL_DOWNLOAD = 13;

	/**
	 * Play, pause, stop and rewind share this numbering with the download ids above.
	 */
	private static final int MENU_ID_PLAY_NOW = 14;
	private static final int MENU_ID_PLAY_TRACK = 15;
	private static final int MENU_ID_PAUSE = 16;
	private static final int MENU_ID_STOP = 17;
	private static final int MENU_ID_REWIND = 18;
	private static final int MENU_ID_DELETE_CACHED_FILE = 19;

	/**
	 * Track info uses the value 6.
	 */
	private static final int MENU_ID_TRACK_INFO = 6;

	/**
	 * True when the service holds a list isSameAs this activity's list; the player state itself is
	 * not checked.
	 */
	private boolean isServicePlayingPlaylist() {
		return audioService != null
				&& playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Builds the menu for one row, but only for a valid index of an existing playlist. Each entry
	 * uses the row index as its item id.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem trackItem = playlist.getItem(index);
			if (trackItem != null) {
				menu.setHeaderTitle(trackItem.title);
				// The info entry is added only when the row has an item, since its title also
				// heads the menu.
				menu.add(MENU_ID_TRACK_INFO, index, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry needs telephony as well as the feature switch.
			if (ringtoneEnabled && isTelephonyAvailable()) {
				menu.add(MENU_ID_RINGTONE, index, 0,
						R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(MENU_ID_NOTIFICATION_SOUND, index, 0,
						R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(MENU_ID_ALARM_SOUND, index, 0,
						R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(MENU_ID_SHARE, index, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The item id is the track index set in onCreateContextMenu, and the group id selects the
	 * action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int menuItemIndex = item.getItemId();
		// An item id of -1 carries no track index, so the superclass handles it.
		if (menuItemIndex == -1) {
			return super.onContextItemSelected(item);
		}

		boolean eventHandled = true;
		Intent intent = null;

		switch (item.getGroupId()) {
			// Codes 1 to 3 select ringtone, notification or alarm. Without the system
			// write-settings right the user is sent to settings first; otherwise the storage
			// permission step runs directly.
			case MENU_ID_RINGTONE:
				if (ringtoneEnabled) {
					if (canWriteSystemSettings()) {
						requestRingtonePermission(1, menuItemIndex);
					} else {
						requestWriteSettingsPermission(1, menuItemIndex);
					}
				}
				break;
			case MENU_ID_NOTIFICATION_SOUND:
				if (notificationEnabled) {
					if (canWriteSystemSettings()) {
						requestRingtonePermission(2, menuItemIndex);
					} else {
						requestWriteSettingsPermission(2, menuItemIndex);
					}
				}
				break;
			case MENU_ID_ALARM_SOUND:
				if (alarmEnabled) {
					if (canWriteSystemSettings()) {
						requestRingtonePermission(3, menuItemIndex);
					} else {
						requestWriteSettingsPermission(3, menuItemIndex);
					}
				}
				break;
			// Only streamable, non-live tracks can be downloaded. The play intent is wrapped in a
			// PendingIntent that runs once the download finishes, and it carries a second
			// PendingIntent that reloads the playlist file.
			case MENU_ID_DOWNLOAD_AND_PLAY:
				AudioItem trackItem;
				if (playlist != null
						&& (trackItem = playlist.getItem(menuItemIndex)) != null
						&& trackItem.isStreamable()
						&& !trackItem.source.isLive()) {
					// Fresh request codes from IdGenerator keep these PendingIntents from matching
					// earlier ones with the same action and component, since extras are not
					// compared when PendingIntents are matched.
					int pendingIntentId = IdGenerator.next();
					Playlist currentPlaylist = playlist;
					String trackTitle = trackItem.title;

					Intent playIntent = new Intent(
							"com.mivorio.dev794332.app955967.audio.action.PLAY",
							null, this, AudioService.class);
					playIntent
							.putExtra(
									"com.mivorio.dev794332.app955967.extra.TRACK_INDEX",
									menuItemIndex);
					playIntent
							.putExtra(
									"com.mivorio.dev794332.app955967.extra.PLAYER_TYPE",
									0);

					if (currentPlaylist != null) {
						playIntent
								.putExtra(
										"com.mivorio.dev794332.app955967.extra.PLAYLIST_ID",
										currentPlaylist.id);
					}

					playIntent
							.putExtra(
									"com.mivorio.dev794332.app955967.extra.PLAYLIST_MANAGER_PREFIX",
									Audio516834_PlaylistManager.getActionPrefix());

					if (trackTitle != null && !trackTitle.isEmpty()) {
						playIntent
								.putExtra(
										"com.mivorio.dev794332.app955967.extra.TITLE",
										trackTitle);
					}

					// The nested load intent lets the play request rebuild this playlist from the
					// JSON file.
					Intent serviceIntent = Audio516834_PlaylistManager
							.createLoadIntent(
									this,
									"Audio516834_playlist.json");
					playIntent
							.putExtra(
									"com.mivorio.dev794332.app955967.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(),
											serviceIntent, 0));

					PendingIntent pendingIntent = PendingIntent.getService(
							this, pendingIntentId, playIntent, 0);

					// A bound cache service takes the download directly; otherwise an intent
					// starts AudioCacheService with the autoplay PendingIntent.
					if (pendingIntent != null) {
						if (cacheService != null) {
							cacheService.startDownload(trackItem.uri, false,
									true, pendingIntent);
						} else {
							Intent downloadIntent = new Intent(
									"com.mivorio.dev794332.app955967.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							downloadIntent
									.putExtra(
											"com.mivorio.dev794332.app955967.extra.FROM_URI",
											trackItem.uri);
							downloadIntent
									.putExtra(
											"com.mivorio.dev794332.app955967.extra.AUTOPLAY",
											true);
							downloadIntent
									.putExtra(
											"com.mivorio.dev794332.app955967.extra.AUTOPLAY_INTENT",
											pendingIntent);
							startService(downloadIntent);
						}

						getEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(
								this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}
				}
				break;
			// Plain download: the same streamable, non-live checks, with autoplay false.
			case MENU_ID_DOWNLOAD:
				if (playlist != null
						&& (trackItem = playlist.getItem(menuItemIndex)) != null
						&& trackItem.isStreamable()
						&& !trackItem.source.isLive()) {
					if (cacheService != null) {
						cacheService.download(trackItem.uri);
					} else {
						Intent downloadIntent = new Intent(
								"com.mivorio.dev794332.app955967.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(),
								AudioCacheService.class);
						downloadIntent
								.putExtra(
										"com.mivorio.dev794332.app955967.extra.FROM_URI",
										trackItem.uri);
						downloadIntent
								.putExtra(
										"com.mivorio.dev794332.app955967.extra.AUTOPLAY",
										false);
						startService(downloadIntent);
					}
				}
				break;
			// Pause and stop act only when the service holds this list and the row is its current
			// track.
			case MENU_ID_PAUSE:
				if (audioService != null
						&& playlist != null
						&& (playlist.isSameAs(audioService.getPlaylist()) && playlist
								.isCurrentIndex(menuItemIndex))) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent pauseIntent = new Intent(
							audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(pauseIntent);
				}
				break;
			case MENU_ID_STOP:
				if (audioService != null
						&& playlist != null
						&& (playlist.isSameAs(audioService.getPlaylist()) && playlist
								.isCurrentIndex(menuItemIndex))) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent stopIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			// Both play ids go through playTrack.
			case MENU_ID_PLAY_NOW:
			case MENU_ID_PLAY_TRACK:
				playTrack(menuItemIndex);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// For the current track the service seeks to 0 and the cached progress is reset; for
			// any other track only the cached progress is reset, and only with a cache service.
			// The list is redrawn only if something was reset.
			case MENU_ID_REWIND:
				if (audioService != null && playlist != null) {
					boolean positionReset = false;
					if (playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(menuItemIndex)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);

						if (cacheService != null) {
							cacheService.setProgress(playlist
									.getUri(menuItemIndex), 0);
						}
						positionReset = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist
								.getUri(menuItemIndex), 0);
						positionReset = true;
					}

					if (positionReset) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Storing the item and showing dialog 3 starts the fetch, since onPrepareDialog(3)
			// launches the metadata task.
			case MENU_ID_TRACK_INFO:
				if (playlist != null
						&& (trackItem = playlist.getItem(menuItemIndex)) != null) {
					trackItem.source.isLive();
					pendingTrackItem = trackItem;
					showDialog(3);
				}
				break;
			// Cancelling a download needs a bound cache service; there is no intent fallback here.
			case MENU_ID_CANCEL_DOWNLOAD:
				if (playlist != null && cacheService != null) {
					AudioItem downloadingItem = playlist
							.getItem(menuItemIndex);
					if (downloadingItem != null) {
						cacheService.cancelDownload(downloadingItem.uri);
					}
				}
				break;
			case MENU_ID_DELETE_CACHED_FILE:
				if (playlist != null) {
					AudioItem cachedItem = playlist
							.getItem(menuItemIndex);
					if (cachedItem != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(cachedItem.uri);
						} else {
							Intent deleteIntent = new Intent(
									"com.mivorio.dev794332.app955967.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							deleteIntent
									.putExtra(
											"com.mivorio.dev794332.app955967.extra.FROM_URI",
											cachedItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			// Builds a text/plain send intent from buildShareText, with toasts when there is no
			// list or no item at that row.
			case MENU_ID_SHARE:
				if (shareEnabled) {
					if (playlist != null) {
						AudioItem playlistItem = playlist
								.getItem(menuItemIndex);
						if (playlistItem != null) {
							String shareText = buildShareText(playlistItem);

							if (shareText.length() == 0) {
								final String appTitle = AppInfo.getAppName(this,
										appIconRes);
								shareText = getString(R.string.listening_to,
										appTitle);
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(
									this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			default:
				eventHandled = false;
				break;
		}

		if (eventHandled) {
			return true;
		} else {
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Records the request first, because the rationale dialog and the permission result arrive
	 * asynchronously and read these fields. If storage is already granted, the ringtone is applied
	 * at once and the pending fields are cleared.
	 */
	private void requestRingtonePermission(int requestCode, int position) {
		permissionRequestCode = requestCode;
		permissionTrackIndex = position;
		String osPermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

		// First check if we already have permission
		if (ContextCompat.checkSelfPermission(
				this, osPermission) != PackageManager.PERMISSION_GRANTED) {
			// With a rationale due, the permission is requested only after the user taps OK;
			// cancel, back or negative clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					osPermission)) {
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:
										permissionRequestCode = -1;
										permissionTrackIndex = -1;
										break;
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat
												.requestPermissions(
														Audio516834.this,
														new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
														permissionRequestCode);
										break;
									default:
										permissionRequestCode = -1;
										permissionTrackIndex = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		} else {
			// Codes 1, 2 and 3 map to the RingtoneManager ringtone, notification and alarm types.
			switch (requestCode) {
				case 1:
					applyRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					applyRingtone(position,
							RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					applyRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
			}

			permissionRequestCode = -1;
			permissionTrackIndex = -1;
		}
	}

	/**
	 * One click listener serves both buttons and tells them apart by the which argument.
	 */
	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				this);
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create().show();
	}

	/**
	 * Request codes 1 to 3 map to the same types as in requestRingtonePermission, and the track
	 * index comes from the stored field. Other codes go to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// An empty result array, as when the request is interrupted, is treated as a
				// denial.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					applyRingtone(permissionTrackIndex,
							RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}
			case 2: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					applyRingtone(permissionTrackIndex,
							RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}
			case 3: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					applyRingtone(permissionTrackIndex,
							RingtoneManager.TYPE_ALARM);
				}

				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions,
						grantResults);
			}
		}

		// Cleared after every result, granted or not, so a later result cannot reuse a stale
		// track.
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	/**
	 * Asks the user to open the system write-settings screen for this package; the answer comes
	 * back in onActivityResult with request code 50.
	 */
	private void requestWriteSettingsPermission(int requestCode,
			int position) {
		permissionRequestCode = requestCode;
		permissionTrackIndex = position;

		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						// The package URI opens the settings page for this app.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev794332.app955967"));
						startActivityForResult(intent, 50);
						break;
					default:
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		});
	}

	/**
	 * Before Android 6.0 (M) there is no runtime check, so it returns true.
	 */
	private boolean canWriteSystemSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}

		return true;
	}

	/**
	 * Runs on whichever thread the metadata task calls back on, so the dialog work is posted to
	 * mainHandler. The pending fields are cleared first, which stops the progress dialog's cancel
	 * listener from cancelling a finished task.
	 */
	void onTrackInfoLoaded(final AudioItem item,
			final LoadResult result) {
		pendingTask = null;
		pendingTrackItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					Audio516834.this
							.removeDialog(3);
					final String lineSeparator = System
							.getProperty("line.separator");
					// A null or empty result shows just the item title and hides the stream
					// section.
					if (result != null
							&& result != LoadResult.empty()) {
						// The song title goes below the item title after a blank line. For
						// example, item "Radio" and song "Tune" become Radio, two line separators,
						// then Tune.
						if (result.getSongTitle().length() > 0) {
							trackInfoTitle = item.title
									+ lineSeparator
									+ lineSeparator
									+ result.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						// Stream status is one line each for online state, current and unique
						// listeners, peak, max and bitrate, joined with the platform line
						// separator.
						trackInfoShoutcast = getString(result.online != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline)
								+ lineSeparator
								+ getString(
										R.string.metadata_current_listeners,
										result.currentListeners,
										result.uniqueListeners)
								+ lineSeparator
								+ getString(R.string.metadata_peak_listeners,
										result.peakListeners)
								+ lineSeparator
								+ getString(R.string.metadata_max_listeners,
										result.maxListeners)
								+ lineSeparator
								+ getString(R.string.metadata_bitrate,
										result.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year are blanked, so onPrepareDialog hides those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					// showingTrackInfo is set before showDialog(2), because onPrepareDialog fills
					// the view only while the flag is true.
					showingTrackInfo = true;
					showDialog(2);
					Audio516834.this.hasNewMetadata(item.uri);
				}
			});
		}
	}

	/**
	 * False for a null URI or one equal to lastBadUrl. For example, with lastBadUrl null any
	 * non-null URI returns true.
	 */
	private boolean hasNewMetadata(String trackUri) {
		return trackUri != null && !trackUri.equals(lastBadUrl);
	}

	/**
	 * Dialog 2 shows the track info and dialog 3 is the progress spinner shown while it is
	 * fetched; any other id goes to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
				// Create track info view
				trackInfoView = LayoutInflater.from(this).inflate(
						R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();

			// Cancelling the spinner stops the fetch and removes the dialog, but only if a task is
			// still pending.
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(
						this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// removeDialog(3) discards the cached dialog, so the next
								// showDialog(3) creates and prepares a fresh one.
								if (pendingTask != null) {
									pendingTask.cancel(true);
									pendingTask = null;
									pendingTrackItem = null;
									Audio516834.this
											.removeDialog(3);
								}
							}
						});
				return progressDialog;
		}

		return super.onCreateDialog(id);
	}

	/**
	 * Called before every showing of a managed dialog, including ones restored after rotation, so
	 * dialog 3 starts its fetch here rather than in onCreateDialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2:
				// Each section (title, artist, album, year, stream, description) is shown only
				// when its string is non-empty; an empty title shows the track_has_no_title text
				// instead.
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView = (TextView) trackInfoView
							.findViewById(R.id.title_text);
					if (textView != null) {
						if (trackInfoTitle != null
								&& trackInfoTitle.length() > 0) {
							textView.setText(trackInfoTitle);
						} else {
							textView.setText(getString(R.string.track_has_no_title));
						}
					}

					// Artist
					View artistHeading = trackInfoView
							.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView
							.findViewById(R.id.artist_text);
					if (trackInfoArtist != null
							&& trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}

						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}

						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}

						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}

						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					// Album
					View albumHeading = trackInfoView
							.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView
							.findViewById(R.id.album_text);
					if (trackInfoAlbum != null
							&& trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}

						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}

						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}

						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}

						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					// Year
					View yearHeading = trackInfoView
							.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null
							&& trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}

						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}

						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}

						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}

						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					// Shoutcast
					View shoutcastHeading = trackInfoView
							.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView
							.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView
							.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null
							&& trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}

						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}

						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}

						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}

						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					// Summary
					View descriptionHeading = trackInfoView
							.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView
							.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView
							.findViewById(R.id.description_text);
					if (trackInfoDescription != null
							&& trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}

						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}

						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) trackInfoView
									.findViewById(R.id.scrollview);
							// The scroll is posted so it runs after the description text has been
							// laid out; scrolling before layout would have no room to move.
							if (scrollView != null) {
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

						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;
			// Chooses the fetch by source: live streams use Loader, assets are read through a file
			// descriptor, and other tracks use StreamMetadataTask. With no pending item, a
			// ClearPendingRunnable is posted.
			case 3:
				AudioItem trackItem = pendingTrackItem;
				if (trackItem != null) {
					// A live stream whose URI equals lastBadUrl gets an empty result at once
					// instead of a network fetch.
					if (trackItem.source.isLive()) {
						// Metadata is fetched only when the stream URI differs from
						// lastBadUrl; otherwise the dialog is filled with an empty result.
						if (hasNewMetadata(trackItem.uri)) {
							pendingTrackItem = trackItem;
							Loader loader = new Loader(new LiveMetadataCallback(
									this, trackItem));
							pendingTask = loader;

							loader.execute(trackItem.uri);
						} else {
							onTrackInfoLoaded(trackItem,
									LoadResult.empty());
						}
					} else {
						// Non-live tracks always fetch; both task types report through one
						// TrackMetadataCallback.
						pendingTrackItem = trackItem;
						TrackMetadataCallback taskCallback = new TrackMetadataCallback(
								this, trackItem);
						// Asset paths are relative to the playlist folder. For example, folder
						// "audio" and URI "a.mp3" open "audio/a.mp3".
						if (trackItem.isAsset() == true) {
							AssetMetadataTask task = new AssetMetadataTask(
									taskCallback);
							pendingTask = task;

							try {
								String trackUri = trackItem.uri;
								String folder = playlist.folder;
								// A null or empty folder leaves the URI as given.
								if (folder != null && !"".equals(folder)) {
									trackUri = folder + "/" + trackUri;
								}

								task.execute(getAssets().openFd(trackUri));
							} catch (IOException exception) {
								exception.printStackTrace();
								// When the asset cannot be opened, the pending state is cleared
								// and the failure is reported through a posted runnable, after
								// onPrepareDialog returns.
								pendingTask = null;
								pendingTrackItem = null;
								if (mainHandler != null) {
									mainHandler
											.post(new AssetFailedRunnable(
													this, trackItem));
								}
							}
						} else {
							// Other non-live tracks pass their URI straight to the stream task.
							StreamMetadataTask task = new StreamMetadataTask(
									taskCallback);
							pendingTask = task;

							task.execute(trackItem.uri);
						}
					}
				} else if (mainHandler != null) {
					// Posted so the cleanup runs after onPrepareDialog returns.
					mainHandler.post(new ClearPendingRunnable(this));
				}
				break;
		}
	}

	/**
	 * Request code 50 is the return from the write-settings screen. If the right is now granted
	 * and a request is pending, flow continues to the storage permission step; otherwise the
	 * pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Other request codes go straight to the superclass.
		if (requestCode == 50) {
			if (canWriteSystemSettings()) {
				if (permissionRequestCode != -1
						&& permissionTrackIndex != -1) {
					requestRingtonePermission(permissionRequestCode,
							permissionTrackIndex);
				}
			} else {
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A missing telephony manager counts as available; only a device reporting PHONE_TYPE_NONE,
	 * one without a phone radio, returns false.
	 */
	private boolean isTelephonyAvailable() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Needs mounted external storage, a list and a valid index. Live streams are refused, and so
	 * are ringtones on devices without telephony; otherwise SetRingtoneService gets the item, the
	 * playlist folder and the type.
	 */
	private void applyRingtone(int index, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(index) ? playlist
						.getItem(index) : null;
				if (item != null) {
					// A live stream has no file to copy, so the toast names the requested sound
					// type instead.
					if (item.source.isLive()) {
						Toast.makeText(
								this,
								getString(
										R.string.unable_to_set_live_stream,
										getTypeLabel(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else if (isTelephonyAvailable() == false
							&& ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						// The folder travels with the item so the service can resolve
						// asset-relative URIs.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra(
								"com.mivorio.dev794332.app955967.SetRingtoneService.AUDIO_ITEM",
								item);
						intent.putExtra(
								"com.mivorio.dev794332.app955967.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra(
								"com.mivorio.dev794332.app955967.SetRingtoneService.RINGTONE_TYPE",
								ringtoneType);
						this.startService(intent);
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getTypeLabel(ringtoneType)), Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Gives the localized label for toasts; any type other than ringtone, alarm or notification
	 * throws IllegalArgumentException.
	 */
	private String getTypeLabel(int ringtoneType) {
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
		}

		throw new IllegalArgumentException("Invalid type: " + ringtoneType);
	}

	/**
	 * Formats title, optional details in parentheses and URI, always wrapped in the listening_to
	 * text. For example, title T, album A, no artist, year Y and URI U give T (A, Y) U. A title
	 * alone gives T U; with no title only the URI is used; a null item gives an empty argument.
	 */
	private String buildShareText(AudioItem trackItem) {
		String intentText = "";
		if (trackItem != null) {
			String trackTitle = trackItem.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				intentText = trackTitle;
				String album = trackItem.album;
				boolean hasAlbum = album != null && album.length() > 0;

				String artist = trackItem.artist;
				boolean hasArtist = artist != null && artist.length() > 0;

				String year = trackItem.year;
				boolean hasYear = year != null && year.length() > 0;

				// Details are joined with ", " in album, artist, year order, skipping empty ones.
				if (hasAlbum || hasArtist || hasYear) {
					intentText += " (";

					if (hasAlbum) {
						intentText += album;

						if (hasArtist) {
							intentText += ", " + artist;
						}

						if (hasYear) {
							intentText += ", " + year;
						}
					} else if (hasArtist) {
						intentText += artist;

						if (hasYear) {
							intentText += ", " + year;
						}
					} else if (hasYear) {
						intentText += year;
					}

					intentText += ")";
				}

				// The URI is appended after a space when the item has one.
				if (trackItem.hasUri()) {
					if (intentText.length() > 0) {
						intentText += " ";
					}

					intentText += trackItem.uri;
				}
			} else {
				// An untitled track shares only its URI, without details.
				String trackUri = trackItem.uri;
				if (trackUri != null && trackUri.length() > 0) {
					intentText = trackItem.uri;
				}
			}
		}

		// The wrap is applied even when intentText is empty.
		return getString(R.string.listening_to, intentText);
	}

	/**
	 * Play and pause act through the service. Prev and next go to the service when it holds this
	 * list, and otherwise only move the local cursor and redraw. The two indicators toggle shuffle
	 * and cycle repeat, each with a toast.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			// Play hands this list to the service and plays its current index, or 0 when there is
			// no list.
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					playIntent
							.putExtra(
									"com.mivorio.dev794332.app955967.extra.TRACK_INDEX",
									playlist != null ? playlist.getCurrentIndex()
											: 0);
					playIntent.putExtra(
							"com.mivorio.dev794332.app955967.extra.PLAYER_TYPE",
							0);
					startService(playIntent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (viewId == R.id.prev) {
				// When the service is on another list, only the local highlight moves and nothing
				// starts playing.
				if (isServicePlayingPlaylist()) {
					Intent previousIntent = new Intent(audioService.getPrevAction(),
							null, this, audioService.getClass());
					startService(previousIntent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.next) {
				if (isServicePlayingPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(nextIntent);
				} else {
					if (playlist != null) {
						playlist.advance(AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * If the menu is not built yet, the request is remembered in startProgressOnReady and
	 * onCreateOptionsMenu shows the spinner later.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.refresh_progress);
			startProgressOnReady = false;
		} else {
			startProgressOnReady = true;
		}
	}

	/**
	 * Clears both the spinner and any deferred request.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}

		startProgressOnReady = false;
	}

	/**
	 * Rebuilds the control bar from the service. The seek bar is enabled only when the service
	 * holds this list; otherwise everything resets to zero time, the no-track title, the play
	 * button and no blinking.
	 */
	private void updatePlayerUi() {
		// Looked up again on every call because onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Controls follow the service only while it holds this list; a service playing another
			// list shows as idle here.
			if (audioService != null && isServicePlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// The service title replaces the shown text only when the view was just
					// re-found, nothing was shown yet, or the no-track placeholder is up; a more
					// specific now-playing text is kept.
					if (trackTitleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getTrackTitle());
					}

					// -1 from the service means no position, and the time shows 0:00.
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}

					// Starts the once-per-second progress loop while playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				// A new listener is set on every refresh. Only user drags seek, and only when the
				// service still holds this list; the current-time text follows the drag either
				// way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isServicePlayingPlaylist()) {
								audioService.seekTo(progress);
							}

							setCurrentTimeText(TimeFormatter
									.format(progress));
						}
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// The list is redrawn so rows lose any playing highlight.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);

				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Asks the manager to load the saved JSON list if it is no older than ageInMillis; 0 forces a
	 * rebuild and DateUtils.DAY_IN_MILLIS accepts a file up to a day old. PlaylistManagerReceiver
	 * handles the outcome.
	 */
	private void loadPlaylist(long ageInMillis) {
		// Ask the playlist manager to load the saved playlist file
		Intent serviceIntent = new Intent("com.mivorio.dev794332.app955967.Audio516834.PlaylistManager.action.LOAD", null,
				this, Audio516834_PlaylistManager.class);

		serviceIntent.putExtra("com.mivorio.dev794332.app955967.PlaylistManager.extra.FILENAME",
				"Audio516834_playlist.json");
		// MAX_AGE_MILLISECS is passed as a long.
		serviceIntent.putExtra(
				"com.mivorio.dev794332.app955967.PlaylistManager.extra.MAX_AGE_MILLISECS",
				ageInMillis);
		this.startService(serviceIntent);
	}

	/**
	 * The intent carries only the file name; the list itself goes through setCurrentPlaylist just
	 * before the service is started.
	 */
	private void savePlaylist() {
		// Prepare and call for playlist to be saved to a file
		Intent serviceIntent = new Intent("com.mivorio.dev794332.app955967.Audio516834.PlaylistManager.action.SAVE", null,
				this, Audio516834_PlaylistManager.class);

		serviceIntent
				.putExtra("com.mivorio.dev794332.app955967.PlaylistManager.extra.FILENAME", "Audio516834_playlist.json");

		// Setting the static slot before startService keeps the manager's current list and the
		// saved file in step.
		Audio516834_PlaylistManager.setCurrentPlaylist(playlist);
		this.startService(serviceIntent);
	}

	/**
	 * The pause button shows only when playing and the service holds this list; in every other
	 * case play shows. Exactly one of the two is visible whenever both views exist.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean isSameList = isPlaying && isServicePlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (isSameList) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (isSameList) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * SHUFFLE is shown by tinting with primaryColor; SEQUENTIAL and any other mode reset the icon
	 * and use secondaryColor.
	 */
	private void updateShuffleIcon(ShuffleMode shuffleMode) {
		ImageButton ib = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (ib != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					ib.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					ib.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				// The drawable is not reset here, so the current icon keeps showing with the
				// active tint.
				case SHUFFLE:
					ib.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					ib.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					ib.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon. ONE_TRACK and ALL_TRACKS are tinted with
	 * primaryColor, OFF and other modes with secondaryColor.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null) {
			switch (repeatMode) {
				case OFF:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					// The next setColorFilter call replaces this one, so ALL_TRACKS ends up tinted
					// with primaryColor.
					iv.setColorFilter(ThemeUtils.getAttrColor(this,
							com.mivorio.dev794332.app955967.R.attr.colorPrimary));
					iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Empty or null text shows nothing.
	 */
	private void showToast(String toastText) {
		if (toastText != null && toastText.length() > 0) {
			// The Toast is created once with empty text, and each later message only swaps the
			// text.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	/**
	 * Both time setters look up their view once and then reuse it.
	 */
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * statusText is updated even when the view is missing, so the bundle and the no_track
	 * comparisons see the latest title.
	 */
	private void setTrackTitle(String trackTitle) {
		statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	/**
	 * Toggles the current-time view on each BlinkTimer tick. It is started when the service pauses
	 * on this list and stopped by stopBlinking.
	 */
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {

		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Stops the blink and leaves the time visible, but only once the current-time view has been
	 * looked up; before that there is nothing to restore.
	 */
	private void stopBlinking() {
		if (blinkHelper != null) {
			if (currentTimeView != null) {
				blinkHelper.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Refreshes the seek bar and time once per second, rescheduling itself only while the service
	 * is playing. It stops once seekBar is null, as after onStop.
	 */
	private Runnable progressRunnable = new Runnable() {

		@Override
		public void run() {
			if (audioService != null) {
				int position;
				if (seekBar != null) {
					position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						// A -1 position is passed to the seek bar unchanged while the text shows
						// 0:00.
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					// The seek bar's own handler posts the next tick.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
			}
		}
	};

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev794332.app955967.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev794332.app955967.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * On connect, stores the cache service, marks it bound, switches its current data file and
	 * asks it to load this activity's cache file. On disconnect, clears the bound flag and the
	 * playback callback.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name,
				IBinder binder) {
			// Save the loaded AudioCacheService instance for access and update
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef
					.get();

			cacheBound = true;
			// The current file is switched before the load request for this activity's own cache
			// file.
			cacheService.changeCurrent("audio_cache.dat");
			cacheService.requestLoad("Audio516834_cache.dat");
		}

		// The cacheService reference is kept after disconnect; only the flag is cleared.
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			playbackCallback = null;
		}
	};

	/**
	 * Reconciles cache entries with the playlist and player state on a worker thread, returning
	 * true when any entry changed so onPostExecute redraws the list. activity must be set before
	 * execute, because doInBackground reads it without a null check.
	 */
	final class CacheSyncTask extends
			AsyncTask<Object, Void, Object> {

		/**
		 * Back reference used to read the playlist, the services and the recycler view.
		 */
		Audio516834 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			// Diff or base updatePossible on playlist, otherwise whole cache
			// will be updated with every service change
			Playlist currentPlaylist = activity.playlist;
			boolean updatePossible = false;
			// Nothing is checked without both a playlist and a cache service, and the result is
			// then false.
			if (currentPlaylist != null && activity.cacheService != null) {
				boolean canUseWifi = ConnectivityUtils.isWifiConnected();
				boolean canUseMobile = ConnectivityUtils.isMobileConnected();
				AudioCacheService cacheService = activity.cacheService;
				if (activity.audioService != null) {
					AudioService audioService = activity.audioService;
					// Outside this list, an empty item stands in as the current item, so no row
					// counts as the playing track.
					boolean isSamePlaylist = activity.playlist
							.isSameAs(audioService.getPlaylist());
					AudioItem currentItem = isSamePlaylist ? audioService
							.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount; i++) {
						if (isCancelled()) {
							break;
						}

						AudioItem playlistItem = activity.playlist.getItem(i);
						if (playlistItem != null) {
							String itemUri = playlistItem.uri;
							boolean isSameTrack = playlistItem
									.isSameTrack(currentItem);

							if (cacheService.containsItem(itemUri)) {
								CacheItem cacheItem = cacheService
										.getItem(itemUri);

								// Pinned entries are unpinned when Wi-Fi is off or the cached file
								// is missing. Downloaded entries in that case drop back to NONE,
								// otherwise they become pinned; both count as a change.
								if (cacheItem.pinned) {
									if (!canUseWifi
											|| activity.cacheService == null
											|| cacheItem.fileName == null
											|| cacheItem.fileName.length() <= 0
											|| !new File(
													activity.cacheService
															.getPath(cacheItem.fileName))
													.exists()) {
										cacheService.setPinned(itemUri,
												false);
										updatePossible = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (!canUseWifi
											|| activity.cacheService == null
											|| cacheItem.fileName == null
											|| cacheItem.fileName.length() <= 0
											|| !new File(
													activity.cacheService
															.getPath(cacheItem.fileName))
													.exists()) {
										cacheService
												.setStatus(
														itemUri,
														CacheItem.CacheState.NONE);
									} else {
										cacheService.setPinned(itemUri,
												true);
									}

									updatePossible = true;
								}

								// Queued streamable, non-live entries start downloading when
								// mobile data is connected. Entries still marked PLAYING or
								// STREAMING that are not the service's current track in this list
								// become STOPPED.
								CacheItem.CacheState cacheState = cacheItem.state;
								if (canUseMobile
										&& cacheState == CacheItem.CacheState.QUEUED) {
									if (playlistItem.isStreamable()
											&& !playlistItem.source.isLive()) {
										cacheService.download(playlistItem.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
										&& (!isSamePlaylist || !isSameTrack)) {
									cacheService
											.setStatus(
													itemUri,
													CacheItem.CacheState.STOPPED);
									updatePossible = true;
								}
							}

							// The service's current track gets STREAMING or PLAYING while it plays
							// and PAUSED while paused; a stopped player leaves its entry as it is.
							if (isSamePlaylist && isSameTrack) {
								boolean updateStatus = false;

								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										cacheService
												.setStatus(
														itemUri,
														CacheItem.CacheState.STREAMING);
									} else {
										cacheService
												.setStatus(
														itemUri,
														CacheItem.CacheState.PLAYING);
									}

									updateStatus = true;
								} else if (audioService.isPaused()) {
									cacheService
											.setStatus(
													itemUri,
													CacheItem.CacheState.PAUSED);
									updateStatus = true;
								}

								if (updateStatus) {
									updatePossible = true;
								}
							}
						}
					}
				} else {
					// Without an audio service only the pinned and downloaded file checks run;
					// playback states are left untouched.
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount; i++) {
						if (isCancelled()) {
							break;
						}

						AudioItem playlistItem = activity.playlist.getItem(i);
						if (playlistItem != null) {
							String itemUri = playlistItem.uri;

							if (cacheService.containsItem(itemUri)) {
								CacheItem cacheItem = cacheService
										.getItem(itemUri);

								if (cacheItem.pinned) {
									if (!canUseWifi
											|| activity.cacheService == null
											|| cacheItem.fileName == null
											|| cacheItem.fileName.length() <= 0
											|| !new File(
													activity.cacheService
															.getPath(cacheItem.fileName))
													.exists()) {
										cacheService
												.setPinned(itemUri,
														false);
										updatePossible = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (!canUseWifi
											|| activity.cacheService == null
											|| cacheItem.fileName == null
											|| cacheItem.fileName.length() <= 0
											|| !new File(
													activity.cacheService
															.getPath(cacheItem.fileName))
													.exists()) {
										cacheService
												.setStatus(
														itemUri,
														CacheItem.CacheState.NONE);
									} else {
										cacheService
												.setPinned(itemUri,
														true);
									}

									updatePossible = true;
								}
							}
						}
					}
				}
			}

			// The Boolean carries the flag to onPostExecute, which unboxes it.
			return new Boolean(updatePossible);
		}

		@Override
		protected void onCancelled() {
		}

		/**
		 * Runs on the UI thread and redraws only if the task was not cancelled, something changed
		 * and the recycler view exists.
		 */
		@Override
		protected void onPostExecute(Object result) {
			boolean shouldUpdate = (Boolean) result;
			if (!isCancelled() && shouldUpdate && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Mirrors service broadcasts into the control bar. Every broadcast is ignored while the
	 * service holds a list other than this one.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// This check comes before the action is read, so even errors from another list are not
			// shown.
			if (!isServicePlayingPlaylist()) {
				return;
			}

			// The state string is parsed with PlayerState.valueOf, and the list is redrawn after
			// every state change.
			if ("com.mivorio.dev794332.app955967.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent
						.getStringExtra("com.mivorio.dev794332.app955967.extra.STATE");
				intent.getIntExtra("com.mivorio.dev794332.app955967.extra.PLAYER_TYPE", 0);
				// Playing refreshes the bar and stops blinking; Paused shows play and starts
				// blinking; Preparing shows the new title with pause and zero time; Stopped resets
				// the time and play button.
				switch (AudioService.PlayerState.valueOf(stateStr)) {
					case Playing:
						updatePlayerUi();

						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					// Blinking the time is the only pause indicator besides the play button.
					case Paused:
						updatePlayPauseButtons(false);

						if (blinkHelper != null) {
							blinkHelper.start();
						}
						break;
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getTrackTitle());
						}

						updatePlayPauseButtons(true);
						stopBlinking();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						break;
					// The seek bar is re-found here because onStop may have cleared it.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();

						// A real title is blanked on stop, while the no-track placeholder is left
						// as it is.
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
				}

				// Redrawing lets rows reflect the new playing state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev794332.app955967.broadcast.POSITION_CHANGED".equals(action)) {
				// Without a seek bar the position update is dropped.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra(
							"com.mivorio.dev794332.app955967.extra.SEEK_POSITION",
							0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.mivorio.dev794332.app955967.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty text shows the no-track placeholder. While stopped, a non-empty text
				// blanks the title if a real title was showing, matching the Stopped branch above.
				String nowPlayingText = intent
						.getStringExtra("com.mivorio.dev794332.app955967.extra.NOW_PLAYING_TEXT");

				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getState() == AudioService.PlayerState.Stopped) {
					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}

				setTrackTitle(nowPlayingText);
			} else if ("com.mivorio.dev794332.app955967.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.mivorio.dev794332.app955967.broadcast.ERROR".equals(action)) {
				// The error message replaces the track title; a missing message leaves the title
				// unchanged.
				String errorText = intent
						.getStringExtra("com.mivorio.dev794332.app955967.extra.ERROR_MESSAGE");

				if (errorText != null) {
					setTrackTitle(errorText);
				}
			}
		}
	}

	/**
	 * Set in onServiceConnected and cleared in onDestroy. It stays set after a disconnect, so
	 * checks that it is non-null do not prove the service is still bound.
	 */
	private AudioService audioService;

	/**
	 * Only cacheServiceConnection sets this. Context actions fall back to starting
	 * AudioCacheService with an intent while it is null.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound = false;
}
