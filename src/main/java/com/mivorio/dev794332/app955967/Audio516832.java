/*
 * Drives an audio player screen: a list of tracks bound to a background playback service, with a
 * control strip whose seek bar, time labels, title and play/pause buttons mirror that service. The
 * track list comes either straight from resource arrays or, when Playlist.isExpandable says so,
 * from a playlist manager service that loads a saved JSON file or expands the arrays and answers
 * with local broadcasts handled by PlaylistManagerReceiver. Playback commands leave as
 * started-service intents, and state, position, text and error broadcasts return through
 * AudioServiceReceiver, which ignores them unless the service is playing this activity's playlist.
 * Service binding and the three receivers are set up in onStart and released in onStop. Row
 * context menus offer track info through managed dialogs and background metadata tasks, sharing,
 * and setting a track as a system sound, with pendingRequestCode and pendingRequestArg carrying
 * that choice across the permission and settings round trips.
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
 * Acts as the click listener for the control buttons, and as the item-click and context-menu
 * listener handed to PlaylistAdapter in bindTrackList, so taps and long presses on rows come back
 * to this class.
 */
public class Audio516832 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	// Dialog ids.
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * DIALOG_METADATA is the spinner shown while track info is fetched. onPrepareDialog starts the
	 * fetch for pendingItem, and showTrackInfo later replaces the spinner with DIALOG_TRACK_INFO.
	 * Both are managed dialogs, so the Activity recreates them after a configuration change.
	 */
	private static final int DIALOG_METADATA = 3;

	// Context menu groups. The first three also serve as permission request codes.
	private static final int RINGTONE_GROUP = 1;
	/**
	 * Each context menu entry uses one of these as its group id and the track position as its item
	 * id. onContextItemSelected learns the action from the group and the row from the item id.
	 */
	private static final int NOTIFICATION_GROUP = 2;
	private static final int ALARM_GROUP = 3;
	private static final int SHARE_GROUP = 4;
	private static final int TRACK_INFO_GROUP = 6;
	private static final int DOWNLOAD_AND_PLAY_GROUP = 11;
	private static final int DOWNLOAD_GROUP = 12;
	private static final int CANCEL_DOWNLOAD_GROUP = 13;
	private static final int PLAY_NOW_GROUP = 14;
	private static final int PLAY_AUTOMATICALLY_GROUP = 15;
	private static final int PAUSE_GROUP = 16;
	private static final int STOP_GROUP = 17;
	private static final int RESTART_GROUP = 18;
	private static final int DELETE_GROUP = 19;

	// Sound types understood by SetRingtoneService.
	private static final int TYPE_RINGTONE = RingtoneManager.TYPE_RINGTONE;
	/**
	 * These are the RingtoneManager type constants, which are distinct from each other, so
	 * getTypeLabel can switch on them and SetRingtoneService receives the platform's own values.
	 */
	private static final int TYPE_NOTIFICATION_SOUND = RingtoneManager.TYPE_NOTIFICATION;
	private static final int TYPE_ALARM_SOUND = RingtoneManager.TYPE_ALARM;

	/**
	 * One day in milliseconds, sent as the max-age extra when loadPlaylist reloads the saved file.
	 * onCreate passes 0 instead while track info is being restored.
	 */
	private static final long PLAYLIST_MAX_AGE_MILLIS = DateUtils.DAY_IN_MILLIS;

	private static boolean initialRestore = true;
	/**
	 * Static, so one checker serves every instance of this activity; isParentReachable asks it
	 * about the "material" parent.
	 */
	private static ActivityHelper parentChecker = new ActivityHelper();

	private int toolbarColor;
	private String statusText;
	/**
	 * Set from the binder in onServiceConnected and cleared only in onDestroy, so the reference
	 * can outlive the unbind in onStop. Uses check it for null first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * cacheBound and audioCacheService are filled by cacheConnection. While audioCacheService is
	 * null, the download and delete menu actions fall back to sending intents to
	 * AudioCacheService.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cancelled and dropped in onStop. Its loop checks isCancelled, so a cancel stops the pass
	 * between rows.
	 */
	private CacheSyncTask syncTask;
	/**
	 * Inflated in onCreateDialog for DIALOG_TRACK_INFO; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * The trackInfo fields hold the text the info dialog shows. fillTrackInfo writes them, and
	 * onSaveInstanceState and onCreate carry them across recreation, so a recreated managed dialog
	 * can be filled again without a new fetch.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. It is set before showDialog(DIALOG_METADATA), read by
	 * onPrepareDialog to start the task, parceled in onSaveInstanceState so a recreated progress
	 * dialog restarts the fetch, and cleared when the result is shown or the fetch is cancelled.
	 */
	AudioItem pendingItem;
	/**
	 * The running metadata task, kept so that cancelling the progress dialog or destroying the
	 * activity can cancel it.
	 */
	MetadataTask metadataTask;
	/**
	 * The uri of a live stream whose status page could not be read; isNewHtml skips streams that
	 * match it. It is volatile, so a write from another thread is seen on the UI thread.
	 */
	volatile String lastBadUrl;
	/**
	 * True when the tracks come through the playlist manager instead of straight from the resource
	 * arrays. It decides whether onStop saves, whether onRestart reloads and whether onCreate
	 * enables the refresh menu item.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayFirst;
	private boolean configChanging;
	protected RecyclerView trackList;
	protected LinearLayoutManager listLayoutManager;
	/**
	 * Held only while needRefreshAction keeps the refresh item in the options menu; null until
	 * onCreateOptionsMenu runs.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers that startRefresh was called before refreshMenuItem existed, so
	 * onCreateOptionsMenu can show the spinner once the menu is built. It is saved across
	 * recreation.
	 */
	private boolean startProgressOnReady;
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is open. The OK button and cancel clear it, and it is saved
	 * across recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * The activity's own list. Once the service is bound, it may be replaced by the service's
	 * instance when isSameAs matches, so both then share one current index and order.
	 */
	private Playlist playlist;
	private CacheHolder cacheHolder;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Stays -1 until onCreate looks up the app icon id, which is later used to fetch the app name
	 * for share fallbacks.
	 */
	int appIconId = -1;
	/**
	 * The sound action and track position waiting on a permission or settings step; -1 in both
	 * means nothing is pending. requestStorageAndSet, requestSettingsAndSet, the dialog callbacks
	 * and the result handlers set and clear them.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestArg = -1;
	private PlayerType streamMode = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Tints for the control strip. Both start at the same fixed value until applyColors replaces
	 * them.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * serviceBound is set when the connection arrives. bindPending is set as soon as bindService
	 * is called, so onStop also unbinds a bind whose connection has not arrived yet, and onStart
	 * does not bind a second time.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean timeBlinkOn = false;
	/**
	 * Created while the activity is constructed on the main thread, so the runnables posted by
	 * showTrackInfo and onPrepareDialog run on the UI thread.
	 */
	private final Handler handler = new Handler();
	private int screenRotation = -1;
	/**
	 * Track index taken from the starting intent's AutoPlayTrack extra; -1 means none. It is
	 * consumed once, by onServiceConnected or by bindTrackList, whichever first finds both a
	 * playlist and a service.
	 */
	private int autoPlayIndex = -1;

	/**
	 * Handles binding to AudioService. On connect it refreshes the control strip, starts the blink
	 * when the service is paused on this playlist, reconciles the activity's playlist with the
	 * service's, plays any requested track and updates the mode icons.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder exposes the service through serviceRef, and the resulting value may
			// be null. Every later use checks audioService for null.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			refreshPlayerUi();
			isDebugEnabled();
			// A service already paused on this playlist gets the blinking time label at once, as a
			// Paused broadcast would give it in AudioServiceReceiver.
			if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
				startBlink();
			}
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null && serviceList.size() != 0) {
					// When the service already holds this same playlist, the activity adopts the
					// service's object and gives it to the adapter, so both use the service's
					// current index and order instead of the copy built in onCreate.
					if (playlist.isSameAs(serviceList)) {
						playlist = serviceList;
						audioService.startIndex = 0;
						audioService.setAutoPlay(isCacheEnabled());
						isCacheEnabled();
						PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				} else {
					// A service holding no playlist, or an empty one, receives the activity's list
					// instead.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(isCacheEnabled());
				}
				isCacheEnabled();
				// The auto-play request is honoured once and then reset, so a reconnect after a
				// later onStart does not restart the track. A specific index from the intent takes
				// precedence over autoPlayFirst.
				if (autoPlayIndex >= 0) {
					playTrack(autoPlayIndex);
					autoPlayIndex = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
			// The icons are read from the preferences again, so they match the modes after any
			// playlist swap above.
			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last value until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Binds to AudioCacheService and asks it to switch to and load its data files. On disconnect,
	 * the flag and cacheHolder are dropped.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			// The cache service is switched to audio_cache.dat and then asked to load this
			// screen's own Audio516832_cache.dat.
			audioCacheService.changeCurrent("audio_cache.dat");
			audioCacheService.requestLoad("Audio516832_cache.dat");
			isCacheEnabled();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheHolder = null;
			isCacheEnabled();
		}
	};

	// Blinks the current time while playback is paused.
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each tick flips the label. With timeBlinkOn false it hides the label and sets the
			// flag; the next tick shows it and clears the flag, so one on-off cycle takes two
			// ticks.
			if (currentTimeView != null) {
				if (timeBlinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeBlinkOn = !timeBlinkOn;
			}
		}
	});

	/**
	 * Updates the seek bar and current time about once a second while the service plays. It
	 * reposts itself only while isPlaying is true, and it stops when seekBar is null, which onStop
	 * forces by clearing that field.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getPosition();
					// getPosition returns -1 when no position is known. ProgressBar clamps the -1
					// progress to 0, and the label then shows 0:00.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
					return;
				}
				isDebugEnabled();
			}
		}
	};

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio516832_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Sets up the views, restores dialog and refresh state, reads the auto-play extra on a fresh
	 * start, and then obtains the playlist: through the manager for an expandable list, or built
	 * here from the resource arrays otherwise. Binding to the service waits for onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio516832_activity_title);

		// Inflates the control strip into the stub. setInflatedId(NO_ID) lets the inflated layout
		// keep its own root id instead of taking the stub's id.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			// A null inflation result hides the stub so no empty space is left for the controls.
			View inflatedView = stub.inflate();
			if (inflatedView == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// The button fields are cached here; setPlayVisible looks them up again if they are still
		// null.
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
		ImageButton image;
		image = (ImageButton) findViewById(R.id.prev);
		if (image != null) {
			image.setOnClickListener(this);
		}
		image = (ImageButton) findViewById(R.id.next);
		if (image != null) {
			image.setOnClickListener(this);
		}
		image = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (image != null) {
			image.setOnClickListener(this);
		}
		image = (ImageButton) findViewById(R.id.indicator_repeat);
		if (image != null) {
			image.setOnClickListener(this);
		}

		// The layout must contain R.id.recycler, because the next line calls it without a null
		// check.
		trackList = (RecyclerView) findViewById(R.id.recycler);
		trackList.setHasFixedSize(true);
		listLayoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(listLayoutManager);

		if (appIconId == -1) {
			appIconId = AppInfo.getIconId(this);
		}

		// True when the info dialog was open, or a fetch was pending, at save time. A restore of
		// that kind loads the saved playlist with no age limit.
		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			// The bundle keys read here must match those written in onSaveInstanceState exactly,
			// LastBad7Html included.
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// A title saved before recreation is shown again at once, before the service
			// reconnects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}
		Intent activityStartingIntent = getIntent();
		// The intent is read only on a fresh start, so a recreation after rotation does not replay
		// the auto-play request.
		if (activityStartingIntent != null && savedInstanceState == null) {
			autoPlayIndex = activityStartingIntent.getIntExtra("AutoPlayTrack", -1);
			activityStartingIntent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;

		// When the manager is idle, this activity decides how the list is obtained. When the
		// manager is already loading or expanding, its broadcast will deliver the list, so only
		// the flags are set here.
		if (!Audio516832_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio516832_track_types, R.array.Audio516832_track_files);
			if (playlistExpandable) {
				// Expandable playlists keep the refresh item in the options menu.
				needRefreshAction = true;
				// Load the saved playlist; when restoring track info, accept it at any age.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? PLAYLIST_MAX_AGE_MILLIS : 0L);
			} else {
				// For a fixed playlist, the list is built straight from the resource arrays with
				// the saved shuffle and repeat modes. The class name serves as the playlist id, so
				// isSameAs can recognise it in the service later.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio516832/playlist_955967_794332_516832";
				Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Audio516832_track_files,
						R.array.Audio516832_track_titles, R.array.Audio516832_track_descriptions,
						R.array.Audio516832_track_types);
				tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.id = getClass().getName();
				playlist = tracksBuilder.build();
				bindTrackList();
			}
		} else {
			// On recreation the flags were already restored from the bundle; only a fresh start
			// needs to compute them.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio516832_track_types,
						R.array.Audio516832_track_files);
			}
			// If an expansion is in flight, the refresh spinner is shown, or deferred until the
			// menu exists, and the PLAYLIST_EXPANDED broadcast will stop it.
			if (Audio516832_PlaylistManager.isExpanding(this)) {
				startRefresh();
			}
		}

		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			screenRotation = display.getRotation();
		}

		// -1 makes applyColors read the color from the toolbar theme; onToolbarSwatchReady may
		// recolor the strip later.
		applyColors(-1);
	}

	// -1 means: take the color from the toolbar theme.
	private void applyColors(int color) {
		// primaryColor tints play, pause, prev, next and the title and time texts; secondaryColor
		// tints the shuffle and repeat indicators, which updateShuffleIcon and updateRepeatIcon
		// switch to primaryColor when a mode is on. When the theme attribute resolves to 0,
		// primaryColor keeps its previous value.
		if (color == -1) {
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				primaryColor = ThemeUtils.readPrimaryColor(ThemeUtils.obtainStyledTheme(this, toolbarTheme));
			}
		} else {
			primaryColor = color;
		}
		// secondaryColor falls back to primaryColor when the toolbar theme attribute is missing;
		// otherwise ThemeUtils derives it from that theme and primaryColor.
		secondaryColor = primaryColor;
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainStyledTheme(this, toolbarTheme), primaryColor);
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
	 * A swatch of -1 leaves the control strip background as it is. The title color is passed
	 * straight to applyColors, so -1 there again means the theme color.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchRgb, int titleTextRgb) {
		if (swatchRgb != -1) {
			toolbarColor = swatchRgb;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyColors(titleTextRgb);
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Binds the service and registers the three local receivers, each guarded so that a repeated
	 * onStart adds nothing. onStop undoes each one and nulls the fields, which lets the next
	 * onStart register again. refreshPlayerUi then paints the strip from whatever service
	 * reference is still held.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// The player type preference is read again on each start.
		streamMode = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindPending) {
			bindPending = true;
			// The intent carries the start action and the same PLAYER_TYPE value 0 as the play
			// intents built elsewhere here. BIND_AUTO_CREATE creates the service if it is not
			// running.
			Intent bindIntent = new Intent("com.mivorio.dev794332.app955967.audio.action.START", null, this,
					AudioService.class);
			bindIntent.putExtra("com.mivorio.dev794332.app955967.extra.PLAYER_TYPE", 0);
			bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev794332.app955967.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev794332.app955967.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev794332.app955967.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev794332.app955967.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev794332.app955967.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev794332.app955967.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev794332.app955967.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev794332.app955967.Audio516832.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev794332.app955967.Audio516832.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev794332.app955967.Audio516832.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev794332.app955967.Audio516832.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev794332.app955967.Audio516832.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}
		refreshPlayerUi();
	}

	/**
	 * Acts only for expandable lists. After the activity returns, a manager status of EXPANDED
	 * runs expandPlaylist again, and SAVED reloads the file with the one-day limit, so the
	 * activity picks up the stored list.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio516832_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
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
	 * Saves the list scroll position and the playlist's state and index to the activity's
	 * preferences on each pause. configChanging, which onRetainCustomNonConfigurationInstance
	 * sets, is reset here.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePosition();
		configChanging = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Saves the playlist unless the manager is saving or expanding, cancels the cache sync,
	 * unbinds and unregisters. Nulling titleView and seekBar ends the progressUpdater loop and
	 * forces fresh view lookups on the next start.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio516832_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistFile();
		}
		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}
		// bindPending covers a bind still waiting for its connection, so that bind is released
		// here as well.
		if (serviceBound || bindPending) {
			unbindService(audioConnection);
			serviceBound = false;
			bindPending = false;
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
		titleView = null;
		seekBar = null;
		stopRefresh();
	}

	/**
	 * Cancels any metadata fetch and drops the pending item and the service reference before the
	 * base teardown.
	 */
	@Override
	protected void onDestroy() {
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Sets configChanging when the activity is being recreated for a configuration change; onPause
	 * clears it again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys that onCreate reads back. The info dialog's scroll offset is read from the
	 * live view only while the dialog shows; otherwise the key is not written and onCreate
	 * restores it as 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// pendingItem is parceled only while a fetch is pending; otherwise the key is absent and
		// onCreate reads null.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressOnReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Asks the playlist manager to rebuild the list from the resource arrays. The playlist header
	 * (name, source, modes and the class name as id) is staged in the manager's static slot first,
	 * since the intent carries only resource ids and the file name. The spinner started here is
	 * stopped by PLAYLIST_EXPANDED or by an ERROR broadcast with status ERROR_EXPANDING.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.mivorio.dev794332.app955967.Audio516832.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio516832_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio516832/playlist_955967_794332_516832";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Audio516832_PlaylistManager.setCurrentPlaylist(builder.build());
		expandIntent.putExtra("com.mivorio.dev794332.app955967.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio516832_track_files);
		expandIntent.putExtra("com.mivorio.dev794332.app955967.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio516832_track_titles);
		expandIntent.putExtra("com.mivorio.dev794332.app955967.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio516832_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev794332.app955967.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio516832_track_types);
		expandIntent.putExtra("com.mivorio.dev794332.app955967.PlaylistManager.extra.FILENAME", "Audio516832_playlist.json");
		// SAVE_AFTER_EXPANDING is set here, and the PLAYLIST_EXPANDED branch in
		// PlaylistManagerReceiver does not call savePlaylistFile itself.
		expandIntent.putExtra("com.mivorio.dev794332.app955967.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefresh();
	}

	/**
	 * Attaches or updates the adapter, scrolls back to the saved first row, and then honours a
	 * pending auto-play request once both a playlist and a service exist.
	 */
	private void bindTrackList() {
		if (trackList == null) {
			return;
		}
		if (trackList.getAdapter() == null) {
			trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio516832));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// listIndex is the row savePosition stored on the last pause; 0 when nothing was stored.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (listLayoutManager != null) {
				listLayoutManager.scrollToPosition(index);
			}
		}
		// Auto-play only takes over a stopped service, or one paused on a different playlist.
		// Example: autoPlayIndex 3 with the service paused on this same playlist plays nothing,
		// but the index is still reset to -1.
		if (playlist != null && audioService != null) {
			if (autoPlayIndex >= 0) {
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(autoPlayIndex);
				}
				autoPlayIndex = -1;
			} else {
				// With no index and autoPlayFirst false, the method ends here and autoPlayFirst
				// stays unchanged.
				if (!autoPlayFirst) {
					return;
				}
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(0);
				}
			}
			autoPlayFirst = false;
		}
	}

	/**
	 * RecyclerView reports NO_POSITION (-1) for rows that are no longer bound, so negative
	 * positions are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Moves the playlist cursor, then hands the whole playlist to the service and starts it with
	 * the chosen index. Nothing is sent when the adapter has no item at that index or no service
	 * is held. When the service is not bound, it binds with the same intent, and the strip is
	 * refreshed by onServiceConnected instead of here.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev794332.app955967.extra.TRACK_INDEX", trackIndex);
			startService(playIntent);
			// Clearing titleView makes refreshPlayerUi take the new title from the service, and
			// makes setTrackTitle look the view up again.
			titleView = null;
			if (!serviceBound) {
				bindPending = true;
				bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlayerUi();
		}
	}

	/**
	 * A named preferences file that holds REPEAT_MODE and PLAYLIST_MODE; the list scroll and
	 * player state go to getPreferences instead.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.mivorio.dev794332.app955967.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service, the activity's playlist, the icon and the preferences, in
	 * that order. commit writes synchronously, so getRepeatMode reads the new value straight away.
	 * A null or empty toastText shows nothing.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * The activity's list is shuffled first. The service's list gets the same mode and is shuffled
	 * only when hasSameItems against the activity's list is false, or when the activity has no
	 * list. Turning shuffle off changes only the mode field, without reordering either list.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
		if (serviceList != null) {
			serviceList.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean sameOrder = playlist != null ? serviceList.hasSameItems(playlist) : false;
				if (!sameOrder) {
					serviceList.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * The preferences take precedence: an unset key yields OFF, so the playlist and service
	 * fallbacks run only when getAudioPreferences returns null. Enum valueOf throws
	 * IllegalArgumentException for a stored name that is not a RepeatMode constant.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			String repeatName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatName);
		}
		if (repeatMode == null) {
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
	 * Same lookup as getRepeatMode, for the PLAYLIST_MODE key with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
		}
		if (shuffleMode == null) {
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
	 * Stores the first fully visible row, or 0 when no row is fully visible, plus the playlist's
	 * player state name and current index when a playlist exists.
	 */
	private void savePosition() {
		if (listLayoutManager != null) {
			int firstItemIndex = listLayoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstItemIndex == RecyclerView.NO_POSITION) {
				firstItemIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstItemIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The share item is forced into the action bar with its icon when sharing is on, and removed
	 * otherwise. The refresh item survives only for expandable lists; keeping it in
	 * refreshMenuItem lets a startRefresh deferred before the menu existed show its spinner now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressOnReady) {
				startRefresh();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Checks the submenu entries that match the modes stored in the preferences each time the menu
	 * opens. An unexpected repeat mode falls into the default branch and checks Off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem subItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				MenuItem subItem;
				int itemId;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					default:
					case OFF:
						itemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
				}
				subItem = subMenu.findItem(itemId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled = false;
		switch (menuItem.getItemId()) {
			// This entry only shows the no-current-track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// Refresh saves the scroll position first and then rebuilds the list through the
			// manager.
			case R.id.refresh:
				savePosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			// Repeat choices are handled only when a playlist is present; otherwise handled stays
			// false and the base class gets the item.
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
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
			// Share text: with a track in the service, the listening_to string with its title
			// (unless the title is the no_track text), followed by a space and the item uri;
			// without one, the now-playing text of the current playlist item; and if the text is
			// still empty, the listening_to string with the app name.
			case R.id.share:
				String message = "";
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getTrackTitle();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, trackTitle);
					}
					AudioItem item = audioService.getCurrentItem();
					if (item != null && item.hasUri()) {
						if (message.length() > 0) {
							message += " ";
						}
						message += item.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					message = getNowPlayingText(playlist.getCurrentItem());
				}
				if (message.length() == 0) {
					message = getString(R.string.listening_to, AppInfo.getAppName(this, appIconId));
				}
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(sharingIntent);
				handled = true;
				break;
			// The shuffle cases leave handled false, so the base class also receives these items.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			default:
				break;
		}
		return handled || super.onOptionsItemSelected(menuItem);
	}

	// True when the service is playing this activity's playlist.
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Each entry is added with its action group and the row position as item id. The track info
	 * entry appears only when the row has an item, and the ringtone entry only on a device with a
	 * phone radio. Nothing is added for an invalid position.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(TRACK_INFO_GROUP, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && isPhone()) {
				menu.add(RINGTONE_GROUP, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(NOTIFICATION_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(ALARM_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(SHARE_GROUP, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// An item id of -1 carries no row, so the base class handles it.
		int position = menuItem.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(menuItem);
		}
		int groupId = menuItem.getGroupId();
		// Track info stores pendingItem and opens the progress dialog; onPrepareDialog then starts
		// the fetch for it.
		if (groupId == TRACK_INFO_GROUP) {
			if (playlist != null) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					item.source.isLive();
					pendingItem = item;
					showDialog(DIALOG_METADATA);
				}
			}
			return true;
		}
		switch (groupId) {
			// The three sound actions share one path. With write-settings access they go to the
			// storage permission step, otherwise to the settings dialog first; the group id
			// doubles as the permission request code.
			case RINGTONE_GROUP:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestStorageAndSet(RINGTONE_GROUP, position);
					} else {
						requestSettingsAndSet(RINGTONE_GROUP, position);
					}
				}
				break;
			case NOTIFICATION_GROUP:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStorageAndSet(NOTIFICATION_GROUP, position);
					} else {
						requestSettingsAndSet(NOTIFICATION_GROUP, position);
					}
				}
				break;
			case ALARM_GROUP:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStorageAndSet(ALARM_GROUP, position);
					} else {
						requestSettingsAndSet(ALARM_GROUP, position);
					}
				}
				break;
			// Sharing a row uses getNowPlayingText for that item; a missing playlist or item gives
			// an error toast and no share intent.
			case SHARE_GROUP:
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String message = getNowPlayingText(audioItem);
							if (message.length() == 0) {
								message = getString(R.string.listening_to, AppInfo.getAppName(this, appIconId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			// Builds a play intent for this row that the cache service fires once the download
			// finishes, carrying the playlist id, the manager's action prefix and a PendingIntent
			// that reloads the saved JSON playlist. Each PendingIntent takes a fresh IdGenerator
			// request code, since PendingIntents that differ only in extras would otherwise
			// resolve to one shared instance with the old extras. Live and non-streamable items
			// are skipped.
			case DOWNLOAD_AND_PLAY_GROUP:
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null && item.isStreamable() && !item.source.isLive()) {
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = item.title;
						Intent playIntent = new Intent("com.mivorio.dev794332.app955967.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev794332.app955967.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.mivorio.dev794332.app955967.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.mivorio.dev794332.app955967.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.mivorio.dev794332.app955967.extra.PLAYLIST_MANAGER_PREFIX",
								Audio516832_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev794332.app955967.extra.TITLE", title);
						}
						Intent loadIntent = Audio516832_PlaylistManager.createLoadIntent(this, "Audio516832_playlist.json");
						playIntent.putExtra("com.mivorio.dev794332.app955967.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pendingPlay != null) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(item.uri, false, true, pendingPlay);
							} else {
								// Without a bound cache service, the same request goes out as a
								// DOWNLOAD intent with autoplay set and the pending play intent
								// attached.
								Intent downloadIntent = new Intent("com.mivorio.dev794332.app955967.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev794332.app955967.extra.FROM_URI", item.uri);
								downloadIntent.putExtra("com.mivorio.dev794332.app955967.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev794332.app955967.extra.AUTOPLAY_INTENT", pendingPlay);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// A plain download goes through the bound cache service when present, else as a
			// DOWNLOAD intent with autoplay false.
			case DOWNLOAD_GROUP:
				if (playlist != null) {
					AudioItem queuedItem = playlist.getItem(position);
					if (queuedItem != null && queuedItem.isStreamable() && !queuedItem.source.isLive()) {
						if (audioCacheService != null) {
							audioCacheService.download(queuedItem.uri);
						} else {
							Intent downloadIntent = new Intent("com.mivorio.dev794332.app955967.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev794332.app955967.extra.FROM_URI", queuedItem.uri);
							downloadIntent.putExtra("com.mivorio.dev794332.app955967.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;
			// Cancelling needs the bound cache service; without it nothing happens.
			case CANCEL_DOWNLOAD_GROUP:
				if (playlist != null && audioCacheService != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						audioCacheService.cancelDownload(item.uri);
					}
				}
				break;
			case PLAY_NOW_GROUP:
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case PLAY_AUTOMATICALLY_GROUP:
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop act only on the row the service is currently playing from this
			// playlist.
			case PAUSE_GROUP:
				if (audioService != null && playlist != null && isPlayingPlaylist() && playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case STOP_GROUP:
				if (audioService != null && playlist != null && isPlayingPlaylist() && playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			// Restart seeks the service to 0 when the row is the one playing, and resets the
			// cached progress for that uri. The list redraws only if something was reset.
			case RESTART_GROUP:
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (isPlayingPlaylist() && playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(position), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(position), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Delete removes the cached file through the bound service, or through a DELETE intent
			// when the cache service is not bound.
			case DELETE_GROUP:
				if (playlist != null) {
					AudioItem queuedItem = playlist.getItem(position);
					if (queuedItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(queuedItem.uri);
						} else {
							Intent deleteIntent = new Intent("com.mivorio.dev794332.app955967.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev794332.app955967.extra.FROM_URI", queuedItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(menuItem);
		}
		return true;
	}

	/**
	 * Second step of setting a sound. Without storage permission it either explains first, when
	 * the platform asks for a rationale, or requests the permission directly, and
	 * onRequestPermissionsResult then finishes the job; the pending fields must survive until
	 * then. With the permission already held, it sets the sound at once and clears them.
	 */
	private void requestStorageAndSet(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingRequestArg = position;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								// OK requests the permission with the stored code; Cancel or any
								// other button drops the pending request.
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE: {
										pendingRequestCode = -1;
										pendingRequestArg = -1;
										return;
									}
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio516832.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										return;
									default: {
										pendingRequestCode = -1;
										pendingRequestArg = -1;
										return;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingRequestArg = -1;
							}
						});
				return;
			}
			// Without a rationale, the system dialog is requested straight away with the group as
			// request code.
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			return;
		}
		// Permission is already held at this point, so the sound is set at once. This uses
		// pendingRequestArg, which was set to position just above.
		switch (requestCode) {
			case RINGTONE_GROUP:
				setAsRingtone(pendingRequestArg, TYPE_RINGTONE);
				break;
			case NOTIFICATION_GROUP:
				setAsRingtone(pendingRequestArg, TYPE_NOTIFICATION_SOUND);
				break;
			case ALARM_GROUP:
				setAsRingtone(pendingRequestArg, TYPE_ALARM_SOUND);
				break;
			default:
				break;
		}
		// Clearing here ends the request, since no asynchronous step remains.
		pendingRequestCode = -1;
		pendingRequestArg = -1;
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; dismissing
	 * with back goes to the cancel listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * requestCode is the context menu group that was given to requestPermissions. An empty
	 * grantResults, as when the request is interrupted, or a denial sets nothing. The pending
	 * fields are cleared afterwards on every path.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case RINGTONE_GROUP:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRequestArg, TYPE_RINGTONE);
				}
				break;
			case NOTIFICATION_GROUP:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRequestArg, TYPE_NOTIFICATION_SOUND);
				}
				break;
			case ALARM_GROUP:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRequestArg, TYPE_ALARM_SOUND);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingRequestArg = -1;
	}

	/**
	 * First step when write-settings access is missing: a dialog whose OK opens the system
	 * settings screen for this package with request code 50. onActivityResult resumes with
	 * requestStorageAndSet once access is granted.
	 */
	private void requestSettingsAndSet(int type, int position) {
		pendingRequestCode = type;
		pendingRequestArg = position;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE: {
								pendingRequestCode = -1;
								pendingRequestArg = -1;
								return;
							}
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev794332.app955967"));
								Audio516832.this.startActivityForResult(intent, 50);
								return;
							}
							default: {
								pendingRequestCode = -1;
								pendingRequestArg = -1;
								return;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestArg = -1;
					}
				});
	}

	/**
	 * Before Android M there is no runtime check for this access, so it counts as granted.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Takes the fetched result, possibly off the UI thread, and posts the dialog work to handler.
	 * It clears the task and pending item first; the posted step removes the progress dialog,
	 * fills the fields, resets the scroll to the top and shows the info dialog.
	 */
	void showTrackInfo(final AudioItem item, final LoadResult result) {
		metadataTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_METADATA);
					fillTrackInfo(item, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * True for a non-null url other than lastBadUrl. With lastBadUrl null, every non-null url
	 * counts as new.
	 */
	private boolean isNewHtml(String url) {
		return url != null && !url.equals(lastBadUrl);
	}

	/**
	 * Creates each managed dialog once per id; removeDialog discards one, so the next showDialog
	 * builds it again.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId) {
		Dialog dialog;
		switch (dialogId) {
			case DIALOG_TRACK_INFO:
				// Inflated with no parent because the AlertDialog hosts it, and kept in
				// trackInfoView for onPrepareDialog and onSaveInstanceState.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialogInterface, int which) {
								// Closing by either route clears showingTrackInfo, so a later save
								// does not record the dialog as open.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case DIALOG_METADATA: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling while a task runs cancels the task and removes the dialog, so its
				// next showing is created fresh.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingItem = null;
							removeDialog(DIALOG_METADATA);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(dialogId);
				break;
		}
		return dialog;
	}

	/**
	 * Runs before each showing, including the Activity's own re-showing after recreation. For the
	 * info dialog it fills the view from the trackInfo fields; for the progress dialog it starts
	 * the fetch that suits the pending item.
	 */
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
		if (dialogId == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				// The title falls back to track_has_no_title when the stored title is null or
				// empty.
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				// Each optional section hides its heading, divider line and text together when its
				// value is null or empty, and shows all three otherwise. The same pattern repeats
				// for album, year, the trackInfoShoutcast block and description.
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
						// The saved scroll offset is applied in a posted runnable, so it runs
						// after the new text is laid out.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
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
		} else if (dialogId == DIALOG_METADATA) {
			final AudioItem item = pendingItem;
			if (item != null) {
				// Three fetch paths: live streams query their status page through Loader, asset
				// items are read from the packaged assets, and anything else is read as a stream
				// by StreamMetadataTask.
				if (item.source.isLive()) {
					// A live stream whose status page failed before, recorded in lastBadUrl, is
					// not queried again. It shows the dialog with an empty result instead.
					if (isNewHtml(item.uri)) {
						pendingItem = item;
						// The callback marks a stream whose status page could not be read as bad.
						Loader shoutcastTask = new Loader(new TrackLoadCallback(this, item));
						metadataTask = shoutcastTask;
						shoutcastTask.execute(new String[]{item.uri});
						return;
					}
					// A live stream that failed before goes straight to the info dialog with
					// LoadResult.empty(), which shows only the title and description.
					showTrackInfo(item, LoadResult.empty());
					return;
				}
				pendingItem = item;
				// The asset and stream tasks both report through TrackInfoCallbackImpl for this
				// item.
				TrackInfoCallbackImpl metadataCallback = new TrackInfoCallbackImpl(this, item);
				if (item.isAsset()) {
					AssetMetadataTask assetTask = new AssetMetadataTask(metadataCallback);
					metadataTask = assetTask;
					try {
						String uri = item.uri;
						String folder = playlist.folder;
						// Asset path example: folder "music" and uri "a.mp3" give "music/a.mp3"; a
						// null or empty folder gives "a.mp3" alone.
						String assetSource = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetSource)});
						return;
					} catch (IOException e) {
						// If the asset cannot be opened, the fetch state is cleared and
						// ShowTrackInfoTask is posted instead of a task being run.
						e.printStackTrace();
						metadataTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new ShowTrackInfoTask(this, item));
						}
						return;
					}
				}
				StreamMetadataTask streamTask = new StreamMetadataTask(metadataCallback);
				metadataTask = streamTask;
				streamTask.execute(new String[]{item.uri});
				return;
			}
			// If there is no pending item, the progress dialog is removed instead of left
			// spinning, and a toast says the track info could not be had.
			if (handler != null) {
				handler.post(new TrackInfoErrorTask(this));
			}
		}
	}

	/**
	 * Request code 50 is the write-settings screen opened by requestSettingsAndSet. When access is
	 * now granted, the pending sound moves on to the storage step; when it is still denied, the
	 * request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// Both pending fields must still be set; a dialog cancel in between would have
				// reset them to -1.
				if (pendingRequestCode != -1 && pendingRequestArg != -1) {
					requestStorageAndSet(pendingRequestCode, pendingRequestArg);
				}
			} else {
				pendingRequestCode = -1;
				pendingRequestArg = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Counts as a phone unless the TelephonyManager reports PHONE_TYPE_NONE; a null manager also
	 * counts as a phone.
	 */
	private boolean isPhone() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Checks, in order: external storage mounted, a playlist, an item at the position, not a live
	 * stream, and a phone radio for the ringtone type, showing a toast and stopping at the first
	 * failure. Otherwise SetRingtoneService receives the item, the playlist folder and the type.
	 */
	private void setAsRingtone(int trackPosition, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(trackPosition)) {
					item = playlist.getItem(trackPosition);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.source.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					if (!isPhone() && ringtoneType == TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev794332.app955967.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev794332.app955967.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev794332.app955967.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)),
				Toast.LENGTH_LONG).show();
	}

	/**
	 * Only the three type constants are valid; any other value throws IllegalArgumentException.
	 */
	private String getTypeLabel(int ringtoneType) {
		String result;
		switch (ringtoneType) {
			case TYPE_RINGTONE:
				result = getString(R.string.ringtone);
				break;
			case TYPE_NOTIFICATION_SOUND:
				result = getString(R.string.notification_sound);
				break;
			case TYPE_ALARM_SOUND:
				result = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return result;
	}

	private String getNowPlayingText(AudioItem audioItem) {
		// Example: title "Song", no album, artist "Ann" and year "1999" give "Song (Ann, 1999)".
		// A web url is appended after a space. With no title, the uri alone is used.
		String message = "";
		// With an album, the other parts follow it: album "A", artist "Ann" and year "1999" give
		// "Song (A, Ann, 1999)". With no album, artist or year, the title stands alone. The result
		// is passed through the listening_to resource on every path, empty message included.
		if (audioItem != null) {
			String name = audioItem.title;
			if (name != null && name.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasAlbum || hasArtist || hasYear) {
					message = name + " (";

					if (hasAlbum) {
						message += album;
						if (hasArtist) {
							message += ", " + artist;
						}
						if (hasYear) {
							message += ", " + year;
						}
					} else if (hasArtist) {
						message += artist;
						if (hasYear) {
							message += ", " + year;
						}
					} else if (hasYear) {
						message += year;
					}
					message += ")";
					name = message;
				}
				if (audioItem.hasUri()) {
					if (name.length() > 0) {
						name += " ";
					}
					name += audioItem.uri;
				}
				message = name;
			} else {
				String url = audioItem.uri;
				if (url != null && url.length() > 0) {
					message = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, message);
	}

	/**
	 * Routes taps on the control strip buttons by view id.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			// Play hands the playlist to the service and plays its current index, or index 0 when
			// there is no playlist.
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.mivorio.dev794332.app955967.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.mivorio.dev794332.app955967.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (viewId == R.id.prev) {
				// Prev and next go through the service when it plays this playlist. Otherwise only
				// the activity's cursor moves and the list redraws, so nothing starts playing.
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// The shuffle button toggles between SEQUENTIAL and SHUFFLE and confirms the new
				// mode with a toast.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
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
	}

	// Shows the refresh progress now, or once the menu item exists.
	private void startRefresh() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.refresh_progress);
			startProgressOnReady = false;
			return;
		}
		startProgressOnReady = true;
	}

	/**
	 * Removes the spinner and cancels any deferred start.
	 */
	private void stopRefresh() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		startProgressOnReady = false;
	}

	/**
	 * Repaints the strip from the service. The seek bar is looked up again on each call, since
	 * onStop nulls it.
	 */
	private void refreshPlayerUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The live state is shown only when the service plays this playlist; otherwise the
			// strip goes idle with the seek bar disabled, the play button shown, 0:00 times, the
			// no_track title and no blink.
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only when no title view is cached, no
					// title was set, or it shows no_track, so a status or error text already on
					// screen is kept.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getTrackTitle());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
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
					// Starts the once-a-second progressUpdater loop while the service plays.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						// Only user drags seek, and only while the service still plays this
						// playlist; the time label follows the thumb in either case.
						if (fromUser && audioService != null) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {
					}
				});
				setPlayVisible(audioService.isPlaying());
				return;
			}
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			setPlayVisible(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlink();
			RecyclerView.Adapter adapter = trackList.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Asks the manager to load the saved JSON list. The answer comes back as PLAYLIST_LOADED, or
	 * as PLAYLIST_NOT_LOADED, which makes the receiver run an expansion.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent loadIntent = new Intent("com.mivorio.dev794332.app955967.Audio516832.PlaylistManager.action.LOAD", null,
				this, Audio516832_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev794332.app955967.PlaylistManager.extra.FILENAME", "Audio516832_playlist.json");
		loadIntent.putExtra("com.mivorio.dev794332.app955967.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * The playlist is staged in the manager's static slot before the service starts, since the
	 * intent carries only the file name.
	 */
	private void savePlaylistFile() {
		Intent saveIntent = new Intent("com.mivorio.dev794332.app955967.Audio516832.PlaylistManager.action.SAVE", null,
				this, Audio516832_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev794332.app955967.PlaylistManager.extra.FILENAME", "Audio516832_playlist.json");
		Audio516832_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Shows pause while playing and play otherwise. Playing counts only when the service plays
	 * this playlist, so a service playing another list leaves the play button showing.
	 */
	private void setPlayVisible(boolean playing) {
		playing = playing && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it primaryColor; every other mode resets the
	 * shuffle drawable and tints it secondaryColor.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton image = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (image != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one drawable. For ALL_TRACKS the second setColorFilter call
	 * replaces the first, so the icon ends up tinted primaryColor.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
		if (image != null) {
			switch (repeatMode) {
				case OFF:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					image.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * One Toast is reused, so quick repeated toggles replace its text instead of queuing a new
	 * toast each time.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * statusText is stored even when the view is missing, so onSaveInstanceState and
	 * refreshPlayerUi see the latest title.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Forces the label visible after stopping, so a blink stopped mid-cycle does not leave it
	 * hidden. Nothing happens while the view has not been looked up yet.
	 */
	private void stopBlink() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * False without the cache service or a file name; otherwise checks the file at the path the
	 * cache service gives for that name.
	 */
	private boolean cachedFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getPath(fileName)).exists();
	}

	/**
	 * With a non-empty result, the title gets the stream's song title after a blank line, and the
	 * trackInfoShoutcast block lists online status, current and unique listeners, peak, maximum
	 * and bitrate on separate lines. The check compares with LoadResult.empty() by reference.
	 * Artist, album and year are cleared on both paths, so those sections stay hidden.
	 */
	private void fillTrackInfo(AudioItem item, LoadResult result) {
		if (result != null && result != LoadResult.empty()) {
			String separator = System.getProperty("line.separator");
			if (result.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + separator + separator + result.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			trackInfoShoutcast = new StringBuilder()
					.append(getString(result.online != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(separator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(separator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(result.peakListeners))).append(separator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(result.maxListeners))).append(separator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(result.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Zeroes the seek bar and the time label, looking the seek bar up first if onStop cleared it.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void startBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	// Hands a freshly loaded playlist to the service, keeping the current track position.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// When the service's list differs in content from the activity's and isSameAs says it is
		// another playlist, the service keeps its own list and nothing is handed over. With no
		// service list, the new list is handed over directly.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.contentEquals(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service list's index is kept if it still points at the playing item;
					// otherwise the playing item is searched for in the new list by item, then by
					// uri. Example: index 2 no longer matches getCurrentItem and the item is found
					// at 5 in the new list, so the new list's current index becomes 5; -1 or an
					// invalid index leaves it unchanged.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes on the service's player state before it replaces the
				// service's list.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	private static boolean isProgressEnabled() {
		return true;
	}

	private static boolean isDebugEnabled() {
		return false;
	}

	private static boolean isNowPlayingEnabled() {
		return true;
	}

	private static boolean isCacheEnabled() {
		return false;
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
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Overridden with an empty body, so nothing runs here when the user leaves the screen.
	 */
	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR results from SetRingtoneService.
	 */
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
	 * Handles the playlist manager's results: loaded and expanded lists replace the activity's
	 * list, a failed load starts an expansion, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean updateServicePlaylist = true;
			// For a loaded list, the saved modes are put on the new list, the service is synced,
			// the list is rebound and the list is saved back to the file. The service also gets
			// the list directly only when it exists and holds no playlist or this same one.
			if ("com.mivorio.dev794332.app955967.Audio516832.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				if (audioService == null
						|| (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
					updateServicePlaylist = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio516832_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					bindTrackList();
					updateModeIcons();
					savePlaylistFile();
					// updateServicePlaylist can stay true only with a non-null audioService, which
					// the check at the top of the branch ensures.
					if (updateServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					isProgressEnabled();
					refreshPlayerUi();
					isDebugEnabled();
					if (audioService != null && isPlayingPlaylist()
							&& audioService.getState() == AudioService.PlayerState.Paused) {
						startBlink();
					}
					isCacheEnabled();
				}
			} else if ("com.mivorio.dev794332.app955967.Audio516832.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A list that could not be loaded is rebuilt by expansion.
				expandPlaylist();
			} else if ("com.mivorio.dev794332.app955967.Audio516832.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as a load, without saving the file, and the refresh spinner is
				// stopped afterwards.
				if (audioService == null
						|| (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
					updateServicePlaylist = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio516832_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					bindTrackList();
					updateModeIcons();
					if (updateServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					isCacheEnabled();
				}
				stopRefresh();
			} else if (!"com.mivorio.dev794332.app955967.Audio516832.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev794332.app955967.Audio516832.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra names a PlaylistStatus, and valueOf throws for an unknown name.
				// Only ERROR_EXPANDING stops the spinner.
				String statusName = intent.getStringExtra("com.mivorio.dev794332.app955967.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_SAVING:
							return;
						case ERROR_LOADING:
							return;
						case ERROR_EXPANDING:
							stopRefresh();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			isCacheEnabled();
		}
	}

	/**
	 * Receives the playback broadcasts registered in onStart; each is ignored unless the service
	 * is playing this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingPlaylist()) {
				return;
			}
			if ("com.mivorio.dev794332.app955967.broadcast.STATE_CHANGED".equals(action)) {
				// The STATE extra must be a PlayerState name: valueOf throws NullPointerException
				// when it is missing and IllegalArgumentException for an unknown name.
				String stateName = intent.getStringExtra("com.mivorio.dev794332.app955967.extra.STATE");
				intent.getIntExtra("com.mivorio.dev794332.app955967.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlayerState.valueOf(stateName)) {
					// Preparing shows the new title, the pause button and a zeroed position before
					// playback starts.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getTrackTitle());
						}
						setPlayVisible(true);
						stopBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					// Stopped blanks the title unless it already shows no_track.
					case Stopped:
						resetProgress();
						setPlayVisible(false);
						stopBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						isProgressEnabled();
						refreshPlayerUi();
						setPlayVisible(true);
						stopBlink();
						break;
					// Paused shows the play button and starts blinking the time label.
					case Paused:
						setPlayVisible(false);
						startBlink();
						break;
					default:
						break;
				}
				// The list redraws after each state change, so the rows follow the player.
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev794332.app955967.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing SEEK_POSITION extra counts as 0.
					int newPosition = intent.getIntExtra("com.mivorio.dev794332.app955967.extra.SEEK_POSITION", 0);
					seekBar.setProgress(newPosition);
					setCurrentTime(TimeFormatter.format(newPosition));
					return;
				}
				isDebugEnabled();
			} else if ("com.mivorio.dev794332.app955967.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				isNowPlayingEnabled();
				String text = intent.getStringExtra("com.mivorio.dev794332.app955967.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track; a text that arrives while the service is stopped
				// blanks the title unless the title already shows no_track.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
					text = "";
				}
				setTrackTitle(text);
			} else if (!"com.mivorio.dev794332.app955967.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev794332.app955967.broadcast.ERROR".equals(action)) {
				// An error message replaces the title; a missing message leaves the title as it
				// is.
				String message = intent.getStringExtra("com.mivorio.dev794332.app955967.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	// Brings the cache states of the playlist's items in line with the files on disk and the player.
	final class CacheSyncTask extends AsyncTask {
		/**
		 * All reads and writes go through this activity reference, which must be set before
		 * execute.
		 */
		Audio516832 activity;

		/**
		 * Redraws the list on the UI thread only when the background pass changed something and
		 * the task was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object ret) {
			Boolean changed = (Boolean) ret;
			if (!isCancelled() && changed && activity.trackList != null) {
				RecyclerView.Adapter adapter = activity.trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		/**
		 * For each row known to the cache service: a pinned entry stays pinned only on Wi-Fi with
		 * its file present, and an unpinned DOWNLOADED entry becomes pinned under that condition
		 * and NONE otherwise. With a service, QUEUED entries download on mobile data, PLAYING or
		 * STREAMING entries not belonging to the current item become STOPPED, and the current item
		 * takes STREAMING, PLAYING or PAUSED from the service.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				boolean connectedWifi = ConnectivityUtils.isWifiConnected();
				boolean connectedMobile = ConnectivityUtils.isMobileConnected();
				if (activity.audioService != null) {
					boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another playlist, rows are compared with
					// AudioItem.empty() instead of the service's current item.
					AudioItem current = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int max = activity.playlist.size();
					changed = false;
					for (int i = 0; i < max && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String trackId = item.uri;
							boolean isCurrentItem = item.isSameTrack(current);
							if (activity.audioCacheService.containsItem(trackId)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(trackId);
								if (cacheItem.pinned) {
									// Example: a pinned entry whose file is gone, or any pinned
									// entry while Wi-Fi is off, is unpinned and marks the pass as
									// changed.
									if (!(connectedWifi && activity.cachedFileExists(cacheItem.fileName))) {
										activity.audioCacheService.setPinned(trackId, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (connectedWifi && activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setPinned(trackId, true);
									} else {
										activity.audioCacheService.setStatus(trackId, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState remoteState = cacheItem.state;
								if (connectedMobile && remoteState == CacheItem.CacheState.QUEUED) {
									if (item.isStreamable() && !item.source.isLive()) {
										activity.audioCacheService.download(item.uri);
									}
								} else if ((remoteState == CacheItem.CacheState.PLAYING
										|| remoteState == CacheItem.CacheState.STREAMING)
										&& (!isCurrentPlaylist || !isCurrentItem)) {
									activity.audioCacheService.setStatus(trackId, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							if (isCurrentPlaylist && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(trackId, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setStatus(trackId, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(trackId, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					int max = activity.playlist.size();
					changed = false;
					// Without the service only the pin rules run; rows that need no change are
					// skipped with continue, and each other cached row marks the pass as changed.
					for (int i = 0; i < max && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String trackId = item.uri;
							if (activity.audioCacheService.containsItem(trackId)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(trackId);
								if (cacheItem.pinned) {
									if (connectedWifi && activity.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setPinned(trackId, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (connectedWifi && activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setPinned(trackId, true);
									} else {
										activity.audioCacheService.setStatus(trackId, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			// Boxed for AsyncTask's Object result; onPostExecute unboxes it.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}
	}
}
