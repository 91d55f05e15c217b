/*
 * Shows a playlist of audio tracks and controls its playback through a bound audio service, with
 * transport buttons, a seek bar, shuffle and repeat toggles, and a context menu for each row. The
 * playlist is either built directly from resource arrays or, when it is expandable, loaded or
 * expanded by a playlist manager service whose results come back as local broadcasts to
 * PlaylistManagerReceiver. onStart binds the audio service and registers three receivers; onStop
 * may save the playlist, then unbinds, unregisters the receivers and drops the cached title and
 * seek bar views. The service's state, position and title broadcasts update the controls through
 * AudioServiceReceiver, but only while the service is playing this screen's playlist. Row actions
 * cover a two-step track information dialog, setting a track as ringtone, notification or alarm
 * sound behind settings and storage permission checks, sharing, and cache download, play, cancel
 * and delete requests.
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
import android.graphics.Color;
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
 * Acts as the click listener for the transport buttons and as the adapter's row click and context
 * menu listener, so every user action on the screen lands in a method of this class.
 */
public class Audio516817 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    @Override
    protected String getActivityTitleForAnalytics() {
        // The same title string resource is set on the toolbar in onCreate.
        return getString(R.string.Audio516817_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Stays -1 until onCreate resolves it through AppInfo.getIconId; the share paths pass it to
     * AppInfo.getAppName for their fallback text.
     */
    int appIconId = -1;

    private static boolean defaultEnabled = true;
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Context menu group of a ringtone, notification or alarm request that is waiting on a
     * permission dialog, the system settings screen or the runtime permission prompt; -1 means
     * nothing is waiting. Every outcome of those flows resets it.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist row index that goes with pendingRequestCode; onActivityResult resumes the request
     * only when both are not -1.
     */
    private int pendingRequestArg = -1;

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    // UI elements
    private View trackInfoView;

    protected RecyclerView trackList;
    /**
     * Used to restore the saved scroll position in refreshList and to read the first fully visible
     * row in savePosition.
     */
    protected LinearLayoutManager listLayoutManager;

    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when that item is
     * removed; showRefreshAction falls back to setting startProgressOnReady while it is null.
     */
    private MenuItem refreshMenuItem;

    // Playlist
    private Playlist playlist;

    // State
    private String statusText;

    /**
     * All three receivers are registered and unregistered through this manager, so they only
     * receive broadcasts sent within the app process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * These four flags and shareMenuEnabled are private and no method assigns them, so their true
     * defaults decide which context menu entries and share options appear; the ringtone entry also
     * needs isPhoneNetwork.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    // Manages sync of the cache states with the playlist
    final class CacheSyncTask extends AsyncTask {

        /**
         * doInBackground and onPostExecute dereference this without a null check, so it must be
         * assigned before execute is called.
         */
        Audio516817 activity;

        /**
         * Runs on the main thread with the Boolean from doInBackground; the adapter is refreshed
         * only when the pass was not cancelled and reported a change, which keeps a cancelled task
         * from touching a stopped activity's list.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean somethingChanged = (Boolean)result;
            if (!isCancelled() &&
                somethingChanged &&
                activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        /**
         * Walks the playlist on a background thread, reconciling each cached item's pinned flag
         * and state with network availability and whether its file is on disk; with the audio
         * service bound it also aligns download and play states with the track actually playing.
         * The loop checks isCancelled before every item so onStop can end it early.
         */
        @Override
        protected final Object
        doInBackground(final Object[] params) {

            Playlist list = activity.playlist;
            boolean somethingChanged = false;
            if (list != null &&
                activity.audioCacheService != null) {
                // Sampled once per pass so every item in the loop is judged against the same
                // connectivity.
                boolean onNetwork = ConnectivityUtils.isNetworkAvailable();
                boolean onWifi = ConnectivityUtils.isWifiConnected();
                if (activity.audioService != null) {
                    // When another list, or none, is playing, a placeholder item stands in for the
                    // current track so no row here is treated as the playing one.
                    boolean playingThisList = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    AudioItem currentItem = playingThisList ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();
                    somethingChanged = false;
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String file = item.uri;
                            boolean currentSong = item.isSameTrack(currentItem);
                            // Only tracks the cache service knows are reconciled here; the
                            // now-playing check further down runs for every track.
                            if (activity.audioCacheService.containsItem(file)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(file);

                                // First handle deletion
                                if (cacheItem.pinned) {
                                    // A pinned item keeps its pin only while the device is online
                                    // and its cached file exists; for example, going offline
                                    // unpins every pinned item on the next pass.
                                    if (!(onNetwork && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setPinned(file, false);
                                        somethingChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded but unpinned item becomes pinned when the
                                    // device is online and its file exists; otherwise its state
                                    // drops back to NONE. Both outcomes count as a change.
                                    if (onNetwork && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setPinned(file, true);
                                    } else {
                                        activity.audioCacheService.setStatus(file, CacheItem.CacheState.NONE);
                                    }
                                    somethingChanged = true;
                                }

                                // Now check if we need to download
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued downloads start only on Wi-Fi and only for streamable
                                // items that are not live sources; other items stay queued.
                                if (onWifi && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isStreamable() && !item.source.isLive()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) &&
                                        (!playingThisList || !currentSong)) {
                                    // A row still marked playing or streaming that is not the
                                    // current track of the list the service plays is set to
                                    // STOPPED, so only one row shows as active.
                                    activity.audioCacheService.setStatus(file, CacheItem.CacheState.STOPPED);
                                    somethingChanged = true;
                                }

                            }

                            // Also check for now playing
                            if (playingThisList && currentSong) {
                                // The current track's cache state mirrors the service: STREAMING
                                // or PLAYING while playing, PAUSED while paused.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(file, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(file, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(file, CacheItem.CacheState.PAUSED);
                                } else {
                                    // Neither playing nor paused, so the state is left as it is
                                    // and the change flag is not set for this track.
                                    continue;
                                }
                                somethingChanged = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only pinning is reconciled; play states are left
                    // alone because the current track cannot be known.
                    int size = activity.playlist.size();
                    somethingChanged = false;
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String file = item.uri;
                            if (activity.audioCacheService.containsItem(file)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(file);

                                // First handle deletion
                                if (cacheItem.pinned) {
                                    if (onNetwork && activity.cacheFileExists(cacheItem.fileName)) {
                                        // Pinned, online and file present: nothing changes, so the
                                        // change flag is skipped.
                                        continue;
                                    }
                                    activity.audioCacheService.setPinned(file, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        // Items that are neither pinned nor downloaded are not
                                        // touched in this branch.
                                        continue;
                                    }
                                    if (onNetwork && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setPinned(file, true);
                                    } else {
                                        activity.audioCacheService.setStatus(file, CacheItem.CacheState.NONE);
                                    }
                                }
                                somethingChanged = true;
                            }
                        }
                    }
                }
            }
            // Boxed for the untyped AsyncTask result; onPostExecute casts it back to Boolean.
            return new Boolean(somethingChanged);
        }

        @Override
        protected final void
        onCancelled() {
        }
    }

    /**
     * Cancelled with interruption and cleared in onStop, after which onPostExecute skips the list
     * refresh.
     */
    private CacheSyncTask syncTask;

    /**
     * Replaced in onStart by the player type from PodcastPreferences.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    private Toast toast = null;
    /**
     * Reuses one Toast so a new message replaces the text of the one on screen instead of queuing
     * another; null and empty messages are ignored.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                // Created once with empty text; the real text is set just before each show.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    // Playlist UI
    private int primaryColor = 0xDFFFFFFF;
    /**
     * Starts equal to primaryColor and is recomputed from the toolbar theme in applyColors; the
     * shuffle and repeat icons use it for their off state.
     */
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * Set from onToolbarSwatchReady only when the swatch background is not white.
     */
    private int toolbarColor;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView totalTimeView;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; playTrack binds again
     * when it is false.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called in onStart or playTrack; onStop unbinds when either flag is
     * set, so a bind that has not connected yet is also released.
     */
    private boolean bindPending = false;

    /**
     * Receives state, position, title and error broadcasts from the audio service and updates the
     * controls; every broadcast is ignored while the service is not playing this activity's
     * playlist, so another screen's playback does not change this UI.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void
        onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisList())
                return;

            if ("com.mivorio.dev794332.app955967.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev794332.app955967.extra.STATE");
                intent.getIntExtra("com.mivorio.dev794332.app955967.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws IllegalArgumentException when the extra names no PlayerState
                // constant, and NullPointerException when it is missing.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
                switch (state) {
                // Preparing: shows the service's title and the pause button, stops any blink, and
                // resets the seek bar and current time to 0:00 for the new track.
                case Preparing:
                    if (audioService != null) {
                        // Update UI
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    updatePlayPause(true);
                    resetBlink();
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTime("0:00");
                    break;
                // Stopped: clears the seek bar and time, shows the play button and stops blinking.
                // The title is blanked unless it already shows the no-track text, so a track name
                // becomes empty while the no-track message stays.
                case Stopped:
                    resetProgress();
                    updatePlayPause(false);
                    resetBlink();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                // Playing: updateControls re-reads duration, position and title and schedules the
                // progress updater.
                case Playing:
                    updateOnPlay();
                    updateControls();
                    updatePlayPause(true);
                    resetBlink();
                    break;
                // Paused: shows the play button and starts blinking the current time.
                case Paused:
                    updatePlayPause(false);
                    startBlink();
                    break;
                default:
                    break;
                }
                // After every state change the rows are redrawn so their play indicators follow
                // the new state.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }

            if ("com.mivorio.dev794332.app955967.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in the same unit as the seek bar's maximum, which
                    // updateControls sets from the service's duration.
                    int newPosition = intent.getIntExtra("com.mivorio.dev794332.app955967.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setCurrentTime(formatTime(newPosition));
                    return;
                }
                verboseControls();
                return;
            }

            if ("com.mivorio.dev794332.app955967.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                showNowPlayingText();
                String text = intent.getStringExtra("com.mivorio.dev794332.app955967.extra.NOW_PLAYING_TEXT");
                // An empty text falls back to the no-track string. A non-empty text is blanked
                // when the service is stopped and the title does not already show no-track, so a
                // stopped player does not keep a stale track name.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
                return;
            }

            if ("com.mivorio.dev794332.app955967.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }

            if ("com.mivorio.dev794332.app955967.broadcast.ERROR".equals(action)) {
                // A missing message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev794332.app955967.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Connection for the audio service bound in onStart and playTrack; connecting hands over or
     * adopts the playlist and then honours any pending auto-play request.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {
            // The service reference is read from the binder; the steps below check it for null
            // before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateControls();
            verboseControls();
            // Resumes the blinking time when the service is already paused on this list.
            if (audioService != null && isPlayingThisList() && audioService.getState() == AudioService.PlayerState.Paused) {
                startBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist newPlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, is given the local list;
                // setAutoPlay receives false because startPlayingOnBind returns false.
                if (newPlaylist == null || newPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(startPlayingOnBind());
                } else {
                    // The service already has this playlist with content, so use its copy
                    if (playlist.isSameAs(newPlaylist)) {
                        // Adopting the service's object makes the current index and player state
                        // shared between the service and the adapter.
                        playlist = newPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(startPlayingOnBind());
                        startPlayingOnBind();
                        PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(newPlaylist);
                    }
                }
                startPlayingOnBind();
                // The auto-play index read from the launching intent is played once the service is
                // connected and then cleared, so a later reconnect does not start it again;
                // otherwise autoPlayFirst plays the first track.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // Refreshes the shuffle and repeat icons from the stored preferences once the service
            // is available.
            updateRepeatAndShuffle();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Non-null exactly while registered: onStart creates and registers it, onStop unregisters and
     * clears it.
     */
    private AudioServiceReceiver audioReceiver;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            startPlayingOnBind();
        }
    }

    private SetRingtoneReceiver ringtoneReceiver;

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void
        onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev794332.app955967.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev794332.app955967.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Marks no track for the auto-play extra, the playlist's current index and lookups such as
     * indexOf.
     */
    private static final int INDEX_INVALID = -1;

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending ringtone request.
     */
    private static final int RC_PERMISSION_WRITE_SETTINGS = 50;

    private TextView currentTimeView;
    /**
     * Flipped on each blink tick; it decides whether the next tick shows or hides the current
     * time.
     */
    private boolean timeBlinkOn = false;
    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted
     * from the track info callbacks run where the dialogs can be changed.
     */
    private final Handler handler = new Handler();
    private int screenRotation = -1;

    /**
     * Each tick alternates the current time between visible and invisible: the first tick sees
     * timeBlinkOn false, hides the text and sets the flag, and the next tick shows it again.
     * startBlink starts it on pause and resetBlink stops it with the text visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public final void
        run() {
            if (currentTimeView == null)
                return;

            if (timeBlinkOn) {
                currentTimeView.setVisibility(View.VISIBLE);
            } else {
                currentTimeView.setVisibility(View.INVISIBLE);
            }
            timeBlinkOn = !timeBlinkOn;
        }
    });

    private AudioService audioService;
    private SeekBar seekBar;
    /**
     * Moves the seek bar and current time to the service's position, then reposts itself one
     * second later only while the service is playing, so pausing or stopping ends the loop.
     * Nulling seekBar in onStop also ends it.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void
        run() {
            if (audioService == null)
                return;

            if (seekBar != null) {
                int currentPosition = audioService.getPosition();
                // The service reports -1 when it has no position; the time label then reads 0:00.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(formatTime(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
                return;
            }
            verboseControls();
        }
    };

    /**
     * Whether the track info dialog is open; saved in instance state and reset by the dialog's OK
     * button or cancel.
     */
    boolean showingTrackInfo;
    /**
     * Texts shown by the track info dialog; filled from the stats result or the metadata task,
     * saved across recreation, and read by onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the info dialog, captured in onSaveInstanceState and restored after the
     * dialog lays out.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched; saved as a parcelable so a recreated activity can reopen
     * the progress dialog and start the fetch again.
     */
    AudioItem pendingItem;
    /**
     * Running stats or metadata task, cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    MetadataTask metadataTask;
    /**
     * Last live-stream url whose stats load returned null; a later request for that url skips the
     * loader and shows the dialog with empty stats. Volatile because the stats callback writes it
     * while the main thread reads it.
     */
    volatile String lastBadUrl;

    // Instance state
    private boolean playlistExpandable;
    private boolean autoPlayFirst;
    /**
     * Set when the activity is retained for a configuration change and cleared in onPause.
     */
    private boolean configChanging;
    /**
     * True when the refresh spinner was requested before the menu existed; onCreateOptionsMenu
     * starts the spinner when it finds this set. Saved across recreation.
     */
    private boolean startProgressOnReady;
    /**
     * Whether the refresh menu item is kept; set for expandable playlists and saved across
     * recreation.
     */
    private boolean needRefreshAction;

    // Cache
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private CacheHolder cacheHolder;
    /**
     * Connection for the cache service; on connect it points the service at its cache data and
     * requests a load, and on disconnect it drops the cache state held here.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {

            audioCacheService = (AudioCacheService) ((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;

            audioCacheService.changeCurrent("audio_cache.dat");
            audioCacheService.requestLoad("Audio516817_cache.dat");
            startPlayingOnBind();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            // The holder belongs to the connected service, so it is dropped with the connection.
            cacheHolder = null;
            startPlayingOnBind();
        }
    };

    /** Called when the activity is first created. */
    @Override
    public void onCreate(final Bundle savedInstanceState) {

        // Runs the base setup first, then wires the controls and the list, restores saved state,
        // obtains the playlist and finally applies theme colors.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio516817_activity_title);

        // The controls come from a stub so their layout is chosen here; View.NO_ID keeps whatever
        // id the inflated root declares, and onToolbarSwatchReady later looks the strip up by
        // R.id.music_controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }
        // playButton and pauseButton are cached for updatePlayPause; every transport and indicator
        // button routes its clicks to onClick.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        trackList = (RecyclerView)findViewById(R.id.recycler);
        // The RecyclerView's own size does not depend on its rows, so it can skip relayout when
        // items change.
        trackList.setHasFixedSize(true);
        listLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(listLayoutManager);

        if (appIconId == -1)
            appIconId = AppInfo.getIconId(this);

        boolean restoring;
        if (savedInstanceState != null) {
            // restoring is true when the info dialog was open or a fetch was pending; it later
            // forces a fresh playlist load by passing a max age of 0.
            restoring = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoring;
            // Keys must match those written in onSaveInstanceState.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            AudioItem item = savedInstanceState.getParcelable("GettingTrackInfo");
            pendingItem = item;
            if (item != null)
                restoring = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Puts back the title text that was on screen, including error messages.
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoring = false;
        }

        // Check if the intent sent a start track (not again when the screen is recreated)
        Intent intent = getIntent();
        // Read only on first creation, so a rotated screen does not start the requested track
        // again.
        if (intent != null && savedInstanceState == null) {
            autoPlayIndex = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, INDEX_INVALID);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        autoPlayFirst = false;

        // Create playlist and fill list
        if (Audio516817_PlaylistManager.isLoadingOrExpanding(this)) {
            // The manager is already working: on a fresh start with an expandable list the refresh
            // action is enabled, and a running expansion shows the spinner; the result arrives
            // through PlaylistManagerReceiver.
            if (savedInstanceState == null && Playlist.isExpandable(this, R.array.Audio516817_track_types, R.array.Audio516817_track_files)) {
                playlistExpandable = true;
                needRefreshAction = true;
            }
            if (Audio516817_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            // An expandable playlist is loaded from its saved file with a one-day max age of
            // 86,400,000 ms, or 0 when restoring dialog state; a fixed playlist is built straight
            // from the resource arrays with the stored shuffle and repeat modes and shown
            // immediately.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio516817_track_types, R.array.Audio516817_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Maybe the cache isn't too old
                long maxAge = (showingTrackInfo || restoring) ? 0L : DateUtils.DAY_IN_MILLIS;
                loadPlaylistFile(maxAge);
            } else {

                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio516817/playlist_955967_794332_516817";
                builder = builder.addTracks(this, R.array.Audio516817_track_files, R.array.Audio516817_track_titles, R.array.Audio516817_track_descriptions, R.array.Audio516817_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = this.getClass().getName();
                playlist = builder.build();

                refreshList();
            }
        }

        // Adjust volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads a banner into the ad container; onDelayedAdLoad repeats this.
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // Rotation is read only when the default display is available; otherwise it stays -1.
            screenRotation = display.getRotation();
        }

        // White asks applyColors to take the primary color from the toolbar theme.
        applyColors(Color.WHITE);
    }

    /**
     * Derives primaryColor and secondaryColor and tints the controls with them: transport buttons,
     * title and time texts get the primary color, the shuffle and repeat indicators the secondary
     * one. A white argument means use the toolbar theme's primary color; with no toolbar theme
     * attribute the previous primaryColor stays, 0xDFFFFFFF at first.
     */
    private void applyColors(int toolbarColor) {
        if (toolbarColor == Color.WHITE) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.readPrimaryColor(ThemeUtils.obtainStyledTheme(this, toolbarTheme));
            }
        } else {
            primaryColor = toolbarColor;
        }
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            // Computed from the theme and the primary color; without a toolbar theme the secondary
            // color equals the primary one.
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainStyledTheme(this, toolbarTheme), primaryColor);
        }

        ImageView iv = (ImageView)findViewById(R.id.play);
        if (iv != null)
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView)findViewById(R.id.pause);
        if (iv != null)
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null)
            tv.setTextColor(primaryColor);
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null)
            tv.setTextColor(primaryColor);
        iv = (ImageView)findViewById(R.id.prev);
        if (iv != null)
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView)findViewById(R.id.next);
        if (iv != null)
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView)findViewById(R.id.indicator_shuffle);
        if (iv != null)
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null)
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null)
            tv.setTextColor(primaryColor);
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A white swatch leaves the control strip's background unchanged; the text color is still
        // applied, and white text again falls back to the theme color.
        if (backgroundColor != Color.WHITE) {
            toolbarColor = backgroundColor;
            LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);
            if (ll != null)
                ll.setBackgroundColor(toolbarColor);
        }
        applyColors(textColor);
    }

    private static String
    eventName() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Paired with onStop: the bind and each receiver registration happen only when not already
     * done, so repeated starts do not bind or register twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Read on every start so a changed preference takes effect when the screen returns.
        streamMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound) {
            if (!bindPending) {
                bindPending = true;

                // BIND_AUTO_CREATE creates the service if needed; onServiceConnected then
                // completes the setup.
                Intent intent = new Intent("com.mivorio.dev794332.app955967.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.mivorio.dev794332.app955967.extra.PLAYER_TYPE", 0);
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // Registered here and removed in onStop, so service broadcasts are handled only while the
        // activity is started.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app955967.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev794332.app955967.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev794332.app955967.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev794332.app955967.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev794332.app955967.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app955967.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev794332.app955967.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        // Receives the load, save, expand and error results of requests made by loadPlaylistFile,
        // savePlaylistFile and expandPlaylist.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app955967.Audio516817.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev794332.app955967.Audio516817.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev794332.app955967.Audio516817.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev794332.app955967.Audio516817.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev794332.app955967.Audio516817.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Runs before the connection completes, so the controls first show the no-track state
        // until onServiceConnected calls it again.
        updateControls();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only for expandable playlists: after the ad refresh, an expanded status starts another
        // expansion and a saved status reloads the file with a one-day max age.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio516817_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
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

    @Override
    protected void onPause() {
        super.onPause();
        // Stores the first fully visible row and the playlist's state and index each time the
        // activity leaves the foreground.
        savePosition();
        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves the playlist for the next start unless the manager is already saving or expanding
        // it.
        if (playlistExpandable && !Audio516817_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        // Unbinds whether the bind completed or is still pending, and clears both flags.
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

        // Objects that may no longer be valid
        titleView = null;
        // With seekBar null the progress updater stops rescheduling; updateControls finds the
        // views again on the next start.
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        // Cancelling the fetch keeps its callback from posting dialog changes to a destroyed
        // activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    private boolean isPlayingThisList() {
        // Guard used by the receivers and controls: true only when the service is connected and
        // holds a playlist that isSameAs the local one.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flags a configuration change before the base class returns its retained object; onPause
        // clears it.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override protected void onUserLeaveHint() {
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // The keys match the reads in onCreate, which does the restoring; onRestoreInstanceState
        // adds nothing.
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live dialog only while it is open; otherwise the
        // last stored value is written.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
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
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * Track index from the launching intent, or INDEX_INVALID; cleared once it has been played or
     * offered.
     */
    private int autoPlayIndex = INDEX_INVALID;

    /**
     * Seeds the manager with an empty playlist carrying the name, id and stored modes, then asks
     * it to fill the list from the track resource arrays and save the result to the playlist file.
     * The outcome arrives as PLAYLIST_EXPANDED or ERROR while the refresh spinner runs.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.mivorio.dev794332.app955967.Audio516817.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio516817_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio516817/playlist_955967_794332_516817";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = this.getClass().getName();
        // The seed is handed over through a static slot, so it is set before the service is
        // started.
        Audio516817_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev794332.app955967.PlaylistManager.extra.FILES_RES_ID", R.array.Audio516817_track_files);
        intent.putExtra("com.mivorio.dev794332.app955967.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio516817_track_titles);
        intent.putExtra("com.mivorio.dev794332.app955967.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio516817_track_descriptions);
        intent.putExtra("com.mivorio.dev794332.app955967.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio516817_track_types);
        intent.putExtra("com.mivorio.dev794332.app955967.PlaylistManager.extra.FILENAME", "Audio516817_playlist.json");
        intent.putExtra("com.mivorio.dev794332.app955967.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Attaches an adapter on first use or gives the existing one the current playlist, scrolls to
     * the saved row, and then handles a pending auto-play request.
     */
    private void refreshList() {
        if (trackList == null)
            return;

        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio516817));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // The saved row comes from savePosition; 0 when nothing was stored.
            int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
            if (listLayoutManager != null)
                listLayoutManager.scrollToPosition(listIndex);
        }

        // An auto-play request is honoured only while the player is stopped or is paused on
        // another list, so it does not interrupt this list's playback.
        if (playlist != null && audioService != null) {
            // The index is consumed even when it cannot play: for example, while the service is
            // neither stopped nor paused on another list, a pending index 3 is dropped without
            // playing.
            if (autoPlayIndex >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = INDEX_INVALID;
            } else if (autoPlayFirst) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                // No request is pending, so autoPlayFirst is left unchanged.
                return;
            }
            autoPlayFirst = false;
        }
    }

    /*
     * PlaylistAdapter.ItemClickListener
     */

    @Override
    public final void onItemClick(int index) {
        // Negative row indexes are ignored.
        if (index < 0)
            return;

        playTrack(index);
        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Marks the row current in the local playlist, gives the service the playlist and asks it to
     * play that index. When the adapter has no item or the service is not connected, only the
     * local index moves. An unbound service is bound with the same intent.
     */
    private void
    playTrack(final int index) {

        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;

        if (item == null || audioService == null)
            return;

        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        // Auto-play is off here; the play intent below names the track.
        audioService.setAutoPlay(false);

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev794332.app955967.extra.TRACK_INDEX", index);
        startService(intent);

        // Clearing titleView makes updateControls take the service's title for the new track.
        titleView = null;

        if (!serviceBound) {
            bindPending = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateControls();
        }
    }

    /**
     * Writes the first fully visible row and, with a playlist, its player state and current index
     * to this activity's own preferences; shuffle and repeat go to the shared preferences file
     * from getPrefs instead.
     */
    private void savePosition() {
        if (listLayoutManager != null) {

            // NO_POSITION means no row is fully visible, for example an empty list; position 0 is
            // stored instead.
            int listIndex = listLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        editor.putString(PREF_PLAY_STATE, playlist.playerState.name());
                        editor.putInt(PREF_CURRENT_INDEX, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before the method
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /*
     * Repeat and shuffle
     */


    private static final String PREF_AUDIO_SETTINGS = "com.mivorio.dev794332.app955967.AudioActivity";
    /**
     * Keys inside the preferences: the first two live in the shared file from getPrefs, the last
     * three in the activity's own preferences.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAY_STATE = "playerState";
    private static final String PREF_CURRENT_INDEX = "currentTrack";
    private static final String PREF_LIST_INDEX = "listIndex";

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREF_AUDIO_SETTINGS, MODE_PRIVATE);
    }

    /**
     * Applies the repeat mode to the service and the local playlist, updates the icon, stores the
     * mode by name and shows the message if there is one.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the local list, shuffling it when SHUFFLE is chosen, then on the service's
     * list. The service's list is shuffled only when it does not hold the same items as the local
     * one, or when there is no local list; the mode is stored and the icon updated either way.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist svcPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist != null) ? !svcPlaylist.hasSameItems(playlist) : true) {
                    svcPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        // valueOf throws IllegalArgumentException if the stored name matches no constant; with
        // nothing stored the default is OFF. The fallbacks below apply only when no preferences
        // object is available.
        Playlist.RepeatMode mode = (prefs != null)
                ? Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()))
                : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        // Same pattern as getRepeatMode, with SEQUENTIAL as the default.
        Playlist.ShuffleMode mode = (prefs != null)
                ? Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Share is forced into the action bar with its icon when enabled and removed otherwise. The
     * refresh item is kept only when needRefreshAction is set, and a spinner requested before the
     * menu existed starts here.
     */
    @Override
    public boolean
    onCreateOptionsMenu(final Menu menu) {
        // Create the options menu
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);
        // Make share button an action item if shown
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            // Kept so showRefreshAction and hideRefreshAction can swap its action view.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressOnReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(mi, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored modes: SEQUENTIAL checks the shuffle off
     * entry and any other shuffle mode the on entry; ONE_TRACK and ALL_TRACKS map to their own
     * entries and any other repeat mode to off.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Check current shuffle
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu shuffleSubMenu = shuffleMode.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                final int offID = R.id.shuffle_mode_off;
                final int onID = R.id.shuffle_mode_on;
                int modeID = mode == Playlist.ShuffleMode.SEQUENTIAL ? offID : onID;
                MenuItem turnOnOrOff = shuffleSubMenu.findItem(modeID);
                if (turnOnOrOff != null) {
                    turnOnOrOff.setChecked(true);
                }
            }
        }
        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu repeatSubMenu = repeatMode.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int modeID = R.id.repeat_mode_off;
                switch (mode) {
                case ONE_TRACK:
                    modeID = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    modeID = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                MenuItem turnOnOrOff = repeatSubMenu.findItem(modeID);
                if (turnOnOrOff != null) {
                    turnOnOrOff.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for handled items; repeat choices are handled only when a playlist exists,
     * while shuffle choices are stored even without one. Unhandled ids go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handle item selection
        boolean result = false;
        switch (item.getItemId()) {
        case R.id.repeat_mode_off:
            if (playlist != null) {
                result = true;
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                result = true;
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                result = true;
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.share:
            // Share text prefers the service's track: the listening_to string formatted with the
            // title, unless the title is empty or the no-track text, then a space and the item's
            // uri. Without a track it uses the local current item, and with neither the app name.
            String text = "";
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getTrackTitle();
                String no_track = getString(R.string.no_track);
                if (title != null && title.length() > 0 && !title.equals(no_track)) {
                    text = getString(R.string.listening_to, title);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.hasUri()) {
                    if (text.length() > 0)
                        text += " ";
                    text += audioItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != INDEX_INVALID) {
                text = getListeningText(playlist.getCurrentItem());
            }
            if (text.length() == 0) {
                text = getString(R.string.listening_to, AppInfo.getAppName(this, appIconId));
            }
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(sendIntent);
            result = true;
            break;
        case R.id.goto_current_track:
            // This entry only reports that there is no current track.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;
            break;
        case R.id.refresh:
            // The scroll position is saved first so the list can return to it once the expanded
            // playlist arrives.
            savePosition();
            expandPlaylist();
            result = true;
            eventName();
            getActivityTitleForAnalytics();
            break;
        case R.id.stop:
            // Stop needs a connected service; the item counts as handled either way.
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            result = true;
            break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    // Context menu for list items
    static final int CONTEXT_GROUP_INFO = 6;
    /**
     * Group ids choose the action and the item id carries the row index. onCreateContextMenu adds
     * only the info, ringtone, notification, alarm and share groups; onContextItemSelected handles
     * the other ids too. The ringtone, notification and alarm groups equal the REQUEST_PERMISSION
     * codes 1 to 3, so they double as permission request codes.
     */
    static final int CONTEXT_GROUP_RINGTONE = 1;
    static final int CONTEXT_GROUP_NOTIFICATION = 2;
    static final int CONTEXT_GROUP_ALARM = 3;
    static final int CONTEXT_GROUP_SHARE = 4;
    static final int CONTEXT_GROUP_CACHE_PLAY = 11;
    static final int CONTEXT_GROUP_CACHE_DOWNLOAD = 12;
    static final int CONTEXT_GROUP_CACHE_CANCEL = 13;
    static final int CONTEXT_GROUP_TITLE_GO = 14;
    static final int CONTEXT_GROUP_ALBUM_GO = 15;
    static final int CONTEXT_GROUP_TITLE_PAUSE = 16;
    static final int CONTEXT_GROUP_TITLE_STOP = 17;
    static final int CONTEXT_GROUP_TITLE_RESET = 18;
    static final int CONTEXT_GROUP_CACHE_DELETE = 19;

    /**
     * Adds no items for a missing playlist or an invalid row. A null item gets the generic header
     * and no info entry; the ringtone entry also needs a device with telephony.
     */
    @Override
    public final void onCreateContextMenu(final ContextMenu menu, final int index) {
        if (playlist == null || !playlist.isValidIndex(index))
            return;

        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_GROUP_INFO, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && isPhoneNetwork()) {
            menu.add(CONTEXT_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(CONTEXT_GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(CONTEXT_GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(CONTEXT_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;
        // The item id is the row index set in onCreateContextMenu; the group id picks the
        // action.
        int index = item.getItemId();
        // -1 is not a row, so the base class handles the item.
        if (index == INDEX_INVALID) {
            return super.onContextItemSelected(item);
        }

        boolean consumed = true;
        switch (item.getGroupId()) {
        case CONTEXT_GROUP_INFO:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    audioItem.source.isLive();
                    // The fetch itself starts in onPrepareDialog, which reads pendingItem when the
                    // progress dialog is shown.
                    pendingItem = audioItem;
                    showDialog(DIALOG_GET_TRACK_INFO);
                }
            }
            break;
        case CONTEXT_GROUP_RINGTONE:
            if (ringtoneEnabled) {
                // Two gates: the system write-settings permission, then the storage runtime
                // permission in checkPermissionThenSet; requestWriteSettings resumes the same
                // chain through onActivityResult.
                if (canWriteSettings()) {
                    checkPermissionThenSet(CONTEXT_GROUP_RINGTONE, index);
                } else {
                    requestWriteSettings(CONTEXT_GROUP_RINGTONE, index);
                }
            }
            break;
        case CONTEXT_GROUP_NOTIFICATION:
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    checkPermissionThenSet(CONTEXT_GROUP_NOTIFICATION, index);
                } else {
                    requestWriteSettings(CONTEXT_GROUP_NOTIFICATION, index);
                }
            }
            break;
        case CONTEXT_GROUP_ALARM:
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    checkPermissionThenSet(CONTEXT_GROUP_ALARM, index);
                } else {
                    requestWriteSettings(CONTEXT_GROUP_ALARM, index);
                }
            }
            break;
        case CONTEXT_GROUP_SHARE:
            if (shareEnabled) {
                // Needs a playlist and a valid item; each failure shows its own toast and no share
                // is started.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        String text = getListeningText(audioItem);
                        if (text.length() == 0) {
                            text = getString(R.string.listening_to, AppInfo.getAppName(this, appIconId));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null)
                    startActivity(intent);
            }
            break;
        case CONTEXT_GROUP_TITLE_GO:
            // The title and album entries both just play the row.
            playTrack(index);
            eventName();
            getActivityTitleForAnalytics();
            break;
        case CONTEXT_GROUP_ALBUM_GO:
            playTrack(index);
            eventName();
            getActivityTitleForAnalytics();
            break;
        case CONTEXT_GROUP_TITLE_PAUSE:
            // Pauses only when the row is the current track of the list the service is playing;
            // other rows are ignored.
            if (audioService != null && playlist != null) {
                if (playlist.isSameAs(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
            }
            break;
        case CONTEXT_GROUP_TITLE_STOP:
            if (audioService != null && playlist != null) {
                if (playlist.isSameAs(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
            }
            break;
        case CONTEXT_GROUP_TITLE_RESET:
            if (audioService != null && playlist != null) {
                // For the playing row the service seeks to 0 and the stored cache progress is
                // reset; for other rows only the stored progress is reset, which needs the cache
                // service. Rows are redrawn only when something was reset.
                boolean cacheNeedsReset = false;
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null)
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                    cacheNeedsReset = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setProgress(playlist.getUri(index), 0);
                    cacheNeedsReset = true;
                }
                if (cacheNeedsReset) {
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        case CONTEXT_GROUP_CACHE_PLAY:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                // Only streamable, non-live items can be downloaded; the PendingIntent built below
                // wraps a play request for this row and goes to the cache service with the
                // download.
                if (audioItem != null && audioItem.isStreamable() && !audioItem.source.isLive()) {
                    // Separate request codes from IdGenerator.next keep this PendingIntent and the
                    // playlist-load one distinct, since PendingIntents with the same request code
                    // and matching intents are shared.
                    int pendingIntentRequestId = IdGenerator.next();
                    Playlist playlistCopy = playlist;
                    String trackTitle = audioItem.title;
                    Intent play = new Intent("com.mivorio.dev794332.app955967.audio.action.PLAY", null, this, AudioService.class);
                    play.putExtra("com.mivorio.dev794332.app955967.extra.TRACK_INDEX", index);
                    play.putExtra("com.mivorio.dev794332.app955967.extra.PLAYER_TYPE", 0);
                    if (playlistCopy != null)
                        play.putExtra("com.mivorio.dev794332.app955967.extra.PLAYLIST_ID", playlistCopy.id);
                    // The play request carries the playlist id, the manager's action prefix, the
                    // title when present and a PendingIntent that asks the manager to load the
                    // playlist file.
                    play.putExtra("com.mivorio.dev794332.app955967.extra.PLAYLIST_MANAGER_PREFIX", Audio516817_PlaylistManager.getActionPrefix());
                    if (trackTitle != null && !trackTitle.isEmpty()) {
                        play.putExtra("com.mivorio.dev794332.app955967.extra.TITLE", trackTitle);
                    }
                    Intent loadPlaylistIntent = Audio516817_PlaylistManager.createLoadIntent(this, "Audio516817_playlist.json");
                    play.putExtra("com.mivorio.dev794332.app955967.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
                    PendingIntent pendingIntent = PendingIntent.getService(this, pendingIntentRequestId, play, 0);
                    if (pendingIntent != null) {
                        // With the cache service bound the request goes straight to it; otherwise
                        // the service is started with a DOWNLOAD intent carrying the same
                        // PendingIntent and auto-play on.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                        } else {
                            intent = new Intent("com.mivorio.dev794332.app955967.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev794332.app955967.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev794332.app955967.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev794332.app955967.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                        eventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        case CONTEXT_GROUP_CACHE_DOWNLOAD:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null && audioItem.isStreamable() && !audioItem.source.isLive()) {
                    if (audioCacheService != null) {
                        // Same bound-or-start choice as the play case, but with auto-play off and
                        // no PendingIntent.
                        audioCacheService.download(audioItem.uri);
                    } else {
                        intent = new Intent("com.mivorio.dev794332.app955967.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev794332.app955967.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.mivorio.dev794332.app955967.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }
            break;
        case CONTEXT_GROUP_CACHE_CANCEL:
            // Cancelling needs the bound cache service; without it nothing happens.
            if (playlist != null && audioCacheService != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.uri);
                }
            }
            break;
        case CONTEXT_GROUP_CACHE_DELETE:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    // Deletes directly when bound, otherwise starts the cache service with a
                    // DELETE intent.
                    if (audioCacheService != null) {
                        audioCacheService.deleteCachedFile(audioItem.uri);
                    } else {
                        intent = new Intent("com.mivorio.dev794332.app955967.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev794332.app955967.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                    }
                }
            }
            break;
        default:
            consumed = false;
            break;
        }
        return consumed || super.onContextItemSelected(item);
    }

    /**
     * Equal to CONTEXT_GROUP_RINGTONE; likewise the notification and alarm codes below match their
     * groups.
     */
    static final int REQUEST_PERMISSION_RINGTONE = 1;
    /**
     * Records the request, then either runs it at once when storage permission is held, or asks
     * for the permission with the context group as the request code so onRequestPermissionsResult
     * can finish it. When a rationale is due, a dialog explains first and its OK button makes the
     * request.
     */
    private void checkPermissionThenSet(int code, int index) {
        pendingRequestCode = code;
        pendingRequestArg = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public final void
                            onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(
                                            Audio516817.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingRequestArg = -1;
                                    break;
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
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, code);
            return;
        }
        // Permission held: the group maps to its RingtoneManager type, and the pending request is
        // cleared right after.
        switch (code) {
        case CONTEXT_GROUP_RINGTONE:
            setRingtone(index, RingtoneManager.TYPE_RINGTONE);
            break;
        case CONTEXT_GROUP_NOTIFICATION:
            setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case CONTEXT_GROUP_ALARM:
            setRingtone(index, RingtoneManager.TYPE_ALARM);
            break;
        }
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; cancelling
     * the dialog calls the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(onCancelListener)
                .create();
        dialog.show();
    }

    /**
     * The request code is the context group that asked, so each case sets the matching type for
     * the stored row. An empty grantResults, as when the request is interrupted, does nothing; the
     * pending request is cleared in every case.
     */
    @Override
    public void
    onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case REQUEST_PERMISSION_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case REQUEST_PERMISSION_NOTIFICATION_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case REQUEST_PERMISSION_ALARM_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingRequestArg, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    static final int REQUEST_PERMISSION_NOTIFICATION_SOUND = 2;
    static final int REQUEST_PERMISSION_ALARM_SOUND = 3;
    /**
     * Stores the request and explains why the write-settings permission is needed; OK opens the
     * system screen for this app, and onActivityResult continues with
     * RC_PERMISSION_WRITE_SETTINGS.
     */
    private void requestWriteSettings(final int code, final int index) {
        pendingRequestCode = code;
        pendingRequestArg = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                             new DialogInterface.OnClickListener() {

                                 @Override
                                 public final void
                                 onClick(DialogInterface dialog, int which) {
                                     switch (which) {
                                     case DialogInterface.BUTTON_POSITIVE:
                                         Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                         intent.setData(Uri.parse("package:com.mivorio.dev794332.app955967"));
                                         startActivityForResult(intent, RC_PERMISSION_WRITE_SETTINGS);
                                         break;
                                     case DialogInterface.BUTTON_NEGATIVE:
                                     default:
                                         pendingRequestCode = -1;
                                         pendingRequestArg = -1;
                                         break;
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

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23; older versions grant the permission at
        // install time, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        // pre-Marshmallow apps always can
        return true;
    }

    /*
     * Track info
     */

    /** Fills the track info from the item and shows the info dialog. */
    private void showTrackInfo(final AudioItem item, final LoadResult stats) {
        // The fetch is over, so its task and item are cleared; the dialog switch is posted to the
        // handler so it runs on the main thread whatever thread delivered the result.
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    fillTrackInfo(item, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewStatsUrl(item.uri);
                }
            });
        }
    }

    /** Returns true unless the url is the one whose stats page last failed. */
    private boolean isNewStatsUrl(String url) {
        // A null url is never new; while lastBadUrl is null every other url is.
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * With a real stats result the title gets the stream's song title appended and a five-line
     * block lists online status, current and unique listeners, peak, maximum and bitrate. Without
     * one only the item title is used and the stats block is empty. Artist, album and year are
     * blanked and the description comes from the item.
     */
    private void fillTrackInfo(AudioItem item, LoadResult stats) {
        // LoadResult.empty() is compared by reference, so only that shared instance counts as no
        // stats.
        if (stats != null && stats != LoadResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // Example: item title "Radio One" with song title "Tune" gives "Radio One", two line
            // separators, then "Tune"; an empty song title leaves just "Radio One".
            if (stats.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + stats.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(getString(stats.online != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(stats.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(stats.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(stats.bitrate))).toString();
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
     * Managed dialogs: the info dialog's view is kept in trackInfoView for onPrepareDialog and
     * onSaveInstanceState, and dismissing it by OK or cancel clears showingTrackInfo. Cancelling
     * the progress dialog stops the running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case DIALOG_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface di, int which) {
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface di) {
                    showingTrackInfo = false;
                }
            }).create();
            break;
        case DIALOG_GET_TRACK_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface di) {
                    // Without a running task the cancel leaves pendingItem and the dialog
                    // registration as they are.
                    if (metadataTask != null) {
                        metadataTask.cancel(true);
                        metadataTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
            });
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * For the info dialog, fills each section from the trackInfo fields; a section with its
     * heading and divider is shown only when its text is non-empty, and an empty title shows the
     * no-title string. For the progress dialog, starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restore the saved scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog has laid out its content;
                            // before layout there is no height to scroll into.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
                return;
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live sources get listener statistics from the stats loader unless this url
                // failed last time, in which case the dialog opens at once with empty stats. Other
                // sources read tags from an asset file or the stream url.
                if (item.source.isLive()) {
                    if (isNewStatsUrl(item.uri)) {
                        pendingItem = item;
                        Loader.LoadCallback statsListener = new Loader.LoadCallback() {
                            @Override
                            public void onError(String url, int code) {
                                // Every failure ends in onLoaded(null), which marks the url bad.
                            }

                            @Override
                            public void onLoaded(LoadResult stats) {
                                // A null result marks the url so the next request for it skips the
                                // loader.
                                if (stats == null) {
                                    lastBadUrl = item.uri;
                                }
                                showTrackInfo(item, stats);
                            }
                        };
                        Loader statsTask = new Loader(statsListener);
                        metadataTask = statsTask;
                        statsTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, LoadResult.empty());
                    return;
                }
                pendingItem = item;
                // Shared by the asset and url tasks; the result is copied into the info fields on
                // the main thread.
                TrackInfoCallback metadataListener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        // A file that could not be read shows the item's title and no tags.
                        final String title = info != null ? info.title : null;
                        final String artist = info != null ? info.artist : null;
                        final String album = info != null ? info.album : null;
                        final String year = info != null ? info.year : null;
                        metadataTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_GET_TRACK_INFO);
                                    // An empty or missing tag title falls back to the item's
                                    // title.
                                    trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                    trackInfoArtist = artist;
                                    trackInfoAlbum = album;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
                    metadataTask = assetTask;
                    try {
                        String url = item.uri;
                        String folder = playlist.folder;
                        // Assets live under the playlist's folder when it is set: folder "music"
                        // and uri "a.mp3" give "music/a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // openFd throws IOException when the asset is missing or cannot be opened
                        // as a descriptor; the dialog then opens with the item's own title and
                        // description.
                        e.printStackTrace();
                        metadataTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_GET_TRACK_INFO);
                                    fillTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }
                StreamMetadataTask urlTask = new StreamMetadataTask(metadataListener);
                metadataTask = urlTask;
                urlTask.execute(new String[]{item.uri});
                return;
            }
            // No pending item, as after a restore without a fetch, so the progress dialog is just
            // removed.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GET_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Non-null exactly while registered, like the other receivers.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * LOADED and EXPANDED adopt the manager's playlist with the stored modes, sync it with the
     * service and redraw; LOADED also saves it and refreshes the controls. NOT_LOADED starts an
     * expansion, EXPANDED and an expansion error hide the spinner, and other results are ignored.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void
        onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // samePlaylist is computed before playlist is replaced: true when the service has no
            // list or holds the old local one, which decides whether the service takes the new
            // list.
            if ("com.mivorio.dev794332.app955967.Audio516817.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Get current state of current playlist
                boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist loadedPlaylist = Audio516817_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The stored preferences override the modes carried by the loaded list.
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffle;
                    syncWithService(playlist);
                    refreshList();
                    updateRepeatAndShuffle();
                    // Saves the adopted list through the manager.
                    savePlaylistFile();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateOnPlay();
                    updateControls();
                    verboseControls();
                    if (audioService != null && isPlayingThisList() && audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlink();
                    }
                    startPlayingOnBind();
                }
            } else if ("com.mivorio.dev794332.app955967.Audio516817.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is rebuilt by expansion.
                expandPlaylist();
            } else if ("com.mivorio.dev794332.app955967.Audio516817.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Get current state of current playlist
                boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist loadedPlaylist = Audio516817_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffle;
                    syncWithService(playlist);
                    refreshList();
                    updateRepeatAndShuffle();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    startPlayingOnBind();
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev794332.app955967.Audio516817.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev794332.app955967.Audio516817.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusValue = intent.getStringExtra("com.mivorio.dev794332.app955967.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    // valueOf throws IllegalArgumentException on an unknown status name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Make sure the given playlist is in sync with the service
    private void syncWithService(Playlist newPlaylist) {
        // Carries the service's current track and player state into a freshly loaded list, then
        // hands the list to the service unless the service holds a different list. Both callers
        // assign the new list to playlist first, so the comparison against playlist below tests
        // the new list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.contentEquals(playlist)) {
                    // A service holding a different list keeps it, and the new list is not handed
                    // over.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it still points at the item being played;
                    // otherwise the playing item is looked up in the new list, first as an item
                    // and then by uri. Example: old index 2 no longer holds the playing track,
                    // which now sits at row 5, so row 5 becomes current.
                    int newIndex = servicePlaylist.getCurrentIndex();
                    if (newIndex == INDEX_INVALID || !AudioItem.isSameTrack(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            newIndex = newPlaylist.indexOf(current);
                            if (newIndex == INDEX_INVALID) {
                                newIndex = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            newIndex = INDEX_INVALID;
                        }
                    }
                    // An index that is still invalid leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // Copied whenever the service has a list, even when the content already matched.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no list, so an empty service takes the new list.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void updateRepeatAndShuffle() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Asks the manager to read the playlist file, passing maxAge in milliseconds; the answer comes
     * back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistFile(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev794332.app955967.Audio516817.PlaylistManager.action.LOAD", null, this, Audio516817_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev794332.app955967.PlaylistManager.extra.FILENAME", "Audio516817_playlist.json");
        intent.putExtra("com.mivorio.dev794332.app955967.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The playlist goes through the manager's static slot, which is filled before the service
     * starts; the outcome is a PLAYLIST_SAVED or ERROR broadcast.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.mivorio.dev794332.app955967.Audio516817.PlaylistManager.action.SAVE", null, this, Audio516817_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev794332.app955967.PlaylistManager.extra.FILENAME", "Audio516817_playlist.json");
        Audio516817_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }


    // Activity results

    @Override
    protected void
    onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Back from the write-settings screen: if the permission is now granted the stored request
        // continues to the storage check; otherwise it is dropped.
        if (requestCode == RC_PERMISSION_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestArg != -1) {
                    checkPermissionThenSet(pendingRequestCode, pendingRequestArg);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /** Returns true if the device has telephony. */
    private boolean
    isPhoneNetwork() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as a phone; only an explicit PHONE_TYPE_NONE means no
        // telephony.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /** Starts the service that sets the track as ringtone, notification or alarm sound. */
    private void
    setRingtone(final int trackIndex, final int ringtoneType) {
        // Requires mounted external storage, a playlist and a valid row; live streams are refused,
        // and a ringtone needs telephony while notification and alarm sounds do not. Each refusal
        // shows a toast.
        boolean canExport = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

        if (canExport) {
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            AudioItem audioItem = (playlist == null || !playlist.isValidIndex(trackIndex)) ? null : playlist.getItem(trackIndex);
            if (audioItem == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            if (audioItem.source.isLive()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                return;
            }

            if (!isPhoneNetwork()) {
                if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
            }

            // The service receives the item, the playlist folder and the RingtoneManager type.
            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
            serviceIntent.putExtra("com.mivorio.dev794332.app955967.SetRingtoneService.AUDIO_ITEM", audioItem);
            serviceIntent.putExtra("com.mivorio.dev794332.app955967.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            serviceIntent.putExtra("com.mivorio.dev794332.app955967.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(serviceIntent);
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private String getTypeName(int ringtoneType) {
        // Maps the three RingtoneManager types to display names; any other value throws
        // IllegalArgumentException, so callers pass only those three.
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);
        case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);
        case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    /**
     * Get text for "Listening to ..." shares.
     */
    private String
    getListeningText(final AudioItem audioItem) {
        // Builds "title (album, artist, year)" from the parts present and appends the uri: title
        // "Song", album "LP" and year "1999" give "Song (LP, 1999)", a space and the uri. With no
        // title the uri alone is used, and the result is formatted into the listening_to string.
        String result = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Build up details and track
                if (hasAlbum || hasArtist || hasYear) {
                    result = title + " (";
                    if (hasAlbum) {
                        result += album;
                        if (hasArtist)
                            result += ", " + artist;
                        if (hasYear)
                            result += ", " + year;
                    } else if (hasArtist) {
                        result += artist;
                        if (hasYear)
                            result += ", " + year;
                    } else if (hasYear) {
                        result += year;
                    }
                    result += ")";
                } else {
                    result = title;
                }
                // Add the url if the item has one
                if (audioItem.hasUri()) {
                    if (result.length() > 0)
                        result += " ";
                    result += audioItem.uri;
                }
            } else { // if no title
                String url = audioItem.uri;
                if (url != null && url.length() > 0)
                    result = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * Play, pause and stop go to the service as intents; prev and next go to the service only
     * while it plays this list and otherwise move the local selection; shuffle toggles and repeat
     * cycles.
     */
    @Override
    public void
    onClick(final View view) {
        if (view == null)
            return;

        Intent intent = null;
        switch (view.getId()) {
        case R.id.play:
            if (audioService == null)
                return;

            // Play hands the service this screen's list and asks for its current index, or 0
            // without a list.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev794332.app955967.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.mivorio.dev794332.app955967.extra.PLAYER_TYPE", 0);
            startService(intent);

            eventName();
            getActivityTitleForAnalytics();

            break;
        case R.id.pause:
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;
        case R.id.stop:
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;
        case R.id.prev:
            // When the service plays another list, prev and next only move this list's selection
            // and redraw the rows; nothing starts playing.
            if (isPlayingThisList()) {
                intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                // Update playlist UI
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            break;
        case R.id.next:
            if (isPlayingThisList()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                // Update playlist UI
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            break;
        case R.id.indicator_shuffle:
            // Shuffle flips between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL counts
            // as on.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            break;
        case R.id.indicator_repeat:
            Playlist.RepeatMode mode = getRepeatMode();
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
            // step.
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
            break;
        }
    }

    /**
     * Shows a spinner in place of the refresh item; before the menu exists the request is
     * remembered in startProgressOnReady for onCreateOptionsMenu.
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
     * Restores the refresh icon and drops any remembered spinner request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        startProgressOnReady = false;
    }

    /**
     * Cached title view; onStop and playTrack clear it, and a null value tells updateControls to
     * take the title from the service.
     */
    private TextView titleView;

    /**
     * Re-finds the seek bar on each call, then either shows the service's track, with an enabled
     * bar, duration as maximum, position, times, title if unset, a seek listener and the progress
     * updater while playing, or, when the service is missing or plays another list, a disabled
     * empty state with the no-track title. Without a seek bar nothing is updated.
     */
    private void
    updateControls() {
        // Title and buttons

        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisList()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // Title
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        // Keeps titles set by the receivers, such as error messages, and replaces
                        // only an absent or no-track title.
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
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
                    // Progress bar
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(final SeekBar bar) {}

                    @Override
                    public final void onProgressChanged(final SeekBar bar, final int progress, final boolean fromUser) {
                        // Only user drags seek, and only while the service plays this list; the
                        // time label follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisList())
                                audioService.seekTo(progress);
                            setCurrentTime(formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar bar) {}
                });
                updatePlayPause(audioService.isPlaying());
                return;
            }

            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPause(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetBlink();
            // Update list
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * When both buttons exist exactly one is visible: pause only while playing and the service
     * holds this list, play otherwise.
     */
    private void updatePlayPause(boolean currentlyPlaying) {

        boolean playing = currentlyPlaying && isPlayingThisList();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Shuffle icon
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        // Shuffle on keeps the current drawable and tints it with the primary color; off restores
        // the shuffle drawable with the secondary color.
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
            case SHUFFLE:
                button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case SEQUENTIAL:
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    // Repeat icon
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        // ONE_TRACK shows the repeat-one drawable and ALL_TRACKS the repeat drawable, both in the
        // primary color; OFF shows the repeat drawable in the secondary color.
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /*
     * TextViews
     */

    private void setTotalTime(String time) {
        // Looked up lazily and cached, like currentTimeView and titleView.
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    private void
    setTrackTitle(final String title) {
        // statusText keeps the last title so it survives recreation and lets the receivers tell
        // the no-track text from a real title.
        statusText = title;
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }

    private void resetBlink() {
        // Stops the timer and leaves the time visible, so a pause that ends during the hidden
        // phase does not leave it blank; this needs the time view to have been found.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlink() {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    private void resetProgress() {
        // Finds the seek bar again if onStop cleared it, so a stop broadcast still resets it.
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    private boolean cacheFileExists(String fileName) {
        // False when the cache service is not bound or the name is empty; called from
        // CacheSyncTask's background thread.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getPath(fileName)).exists();
    }

    private static String formatTime(int time) {
        // Same formatter that updateControls calls directly.
        return TimeFormatter.format(time);
    }

    // Fixed flags whose results are mostly unused
    private static boolean updateOnPlay() {
        return true;
    }

    private static boolean verboseControls() {
        return false;
    }

    private static boolean showNowPlayingText() {
        return true;
    }

    private static boolean startPlayingOnBind() {
        return false;
    }
}
