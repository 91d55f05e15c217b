package com.mivorio.dev794332.app955967;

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
 * Acts as the click listener for the control buttons and, being passed three times as "this" to
 * PlaylistAdapter, as the adapter's context, item-click listener and context-menu listener.
 */
public class Audio516844 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean defaultFlag = true;
    /**
     * Background pass that reconciles the cache service's entries with the activity's playlist and
     * the player's current track; it returns a Boolean that tells onPostExecute whether any entry
     * changed and the list must be redrawn.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute, because doInBackground dereferences it without a null
         * check to reach the playlist, both services and isCachedFilePresent.
         */
        Audio516844 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            // This snapshot serves only the null check below; the loops re-read activity.playlist
            // on each use.
            Playlist playlist = this.activity.playlist;
            boolean refresh = false;
            // Without a playlist or a bound cache service nothing is reconciled and the task
            // reports false, so no redraw follows.
            if (playlist != null && this.activity.cacheService != null) {
                // Wi-Fi decides whether a downloaded file may stay pinned, while general network
                // availability decides whether queued downloads may start.
                boolean connectionWifi = ConnectivityUtils.isWifiConnected();
                boolean online = ConnectivityUtils.isNetworkAvailable();
                // With a bound player the loop also mirrors the player's current track into the
                // cache state; without one the else branch below reconciles pinning only.
                if (this.activity.playerService != null) {
                    boolean playerIsCurrent = this.activity.playlist.isSameAs(this.activity.playerService.getPlaylist());
                    // When the player holds another playlist, AudioItem.empty() is compared
                    // instead; match is only ever used together with playerIsCurrent, which is
                    // then false, so the current-track branch is skipped and any PLAYING or
                    // STREAMING entry is stopped.
                    AudioItem currentItem = playerIsCurrent ? this.activity.playerService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    refresh = false;
                    // The cancellation check lets onStop's cancel(true) end the pass between items
                    // instead of finishing a long playlist.
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean match = item.isSameTrack(currentItem);
                            // Only items the cache service already knows are reconciled here; an
                            // uncached item goes straight to the current-track check further down.
                            if (this.activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                // Pin rule: a pinned entry stays pinned only while on Wi-Fi with
                                // its file present, otherwise it is unpinned. For example, on
                                // mobile data a pinned entry is unpinned and refresh becomes true,
                                // even though its file still exists.
                                if (cacheItem.pinned) {
                                    if (!(connectionWifi && this.activity.isCachedFilePresent(cacheItem.fileName))) {
                                        this.activity.cacheService.setPinned(uri, false);
                                        refresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (connectionWifi && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.cacheService.setPinned(uri, true);
                                    } else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    refresh = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads start only while a network is available, and
                                // only for cacheable items whose source is not live.
                                if (online && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isStreamable() && !item.source.isLive()) {
                                        this.activity.cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playerIsCurrent || !match)) {
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    refresh = true;
                                }
                            }
                            // For the player's current track the entry copies the player state:
                            // STREAMING or PLAYING while playing, PAUSED while paused. This runs
                            // whether or not the cache service knew the uri before.
                            if (playerIsCurrent && match) {
                                if (this.activity.playerService.isPlaying()) {
                                    if (this.activity.playerService.isStreaming()) {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    // A current track that is neither playing nor paused, such as
                                    // a stopped one, is left as it is, and continue skips setting
                                    // refresh for it.
                                    if (!this.activity.playerService.isPaused()) {
                                        continue;
                                    }
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                refresh = true;
                            }
                        }
                    }
                } else {
                    // Player-less pass: the same pin rule as above, where continue skips entries
                    // that need no change so refresh only turns true for an actual unpin, pin or
                    // reset to NONE.
                    int count = this.activity.playlist.size();
                    refresh = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (connectionWifi && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setPinned(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (connectionWifi && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.cacheService.setPinned(uri, true);
                                    } else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                refresh = true;
                            }
                        }
                    }
                }
            }
            // The flag is boxed for the untyped AsyncTask result and unboxed again in
            // onPostExecute.
            return new Boolean(refresh);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean anyUpdated = (Boolean) result;
            // A redraw is requested only for a completed, non-cancelled pass that changed
            // something and only while the list view exists; notifyDataSetChanged rebinds every
            // row so the new cache states show.
            if (!this.isCancelled() && anyUpdated && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static MivorioActivity.ActivityHelper helper = new MivorioActivity.ActivityHelper();
    /**
     * Last toolbar swatch colour from onToolbarSwatchReady, used as the background of the
     * music_controls layout.
     */
    private int toolbarSwatch;
    private LocalBroadcastManager localBroadcastManager;
    private View trackInfoView;
    /**
     * -1 means the icon id has not been looked up yet; onCreate fills it once and the share code
     * passes it to AppInfo.getAppName.
     */
    int appIconId = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private String statusText;
    /**
     * True when the playlist is managed by Audio516844_PlaylistManager rather than built directly;
     * it decides whether onRestart reloads and onStop saves, and it survives recreation through
     * instance state.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once the service is available; cleared in onCreate and whenever
     * refreshAdapter or the service connection acts on it.
     */
    private boolean pendingAutoPlay;
    /**
     * Set in onRetainCustomNonConfigurationInstance during a configuration change and reset in
     * onPause.
     */
    private boolean retainingConfig;
    private MenuItem refreshMenuItem;
    boolean showingTrackInfo;
    /**
     * The playlist shown by the adapter; it can be replaced by the manager's broadcasts or by the
     * service's own instance when both are the same playlist.
     */
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Pending sound request: the context-menu group (1 ringtone, 2 notification, 3 alarm) and the
     * playlist index it targets, or -1 for none. Both survive the rationale dialog, the system
     * permission prompt and the write-settings screen and are cleared when that flow ends.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionIndex = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Colours used before applyColorTheme runs at the end of onCreate and replaces them from the
     * theme.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    /**
     * True from the bindService call until onStop unbinds; together with serviceBound it keeps
     * onStart from binding twice while a connection is still in flight.
     */
    private boolean bindingPending = false;
    /**
     * Option switches checked both when the context and options menus are built and again when
     * their items are selected.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareMenu = true;
    /**
     * Current phase of the blinker; each tick shows or hides the current-time view and then flips
     * it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it, such as the
     * track-info results, run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1; it is played once the
     * service is connected and the playlist known, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheHolder pendingTask;

    /**
     * Handles the playlist manager's broadcasts: a loaded or expanded playlist becomes the
     * activity's playlist, a failed load triggers expansion, and an expansion error hides the
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev794332.app955967.Audio516844.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before this.playlist is replaced: true when the service has no playlist
                // or holds one equal by isSameAs to the old activity playlist, in which case the
                // service is switched to the new one below. It can only be true while
                // playerService is set.
                boolean playListHasChanged;
                if (Audio516844.this.playerService != null) {
                    if (Audio516844.this.playerService.getPlaylist() == null || Audio516844.this.playerService.getPlaylist().isSameAs(Audio516844.this.playlist)) {
                        playListHasChanged = true;
                    } else {
                        playListHasChanged = false;
                    }
                } else {
                    playListHasChanged = false;
                }
                // The modes come from preferences before the swap so the new playlist keeps the
                // user's shuffle and repeat choice instead of whatever it was loaded with.
                Playlist.RepeatMode repeatMode = Audio516844.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio516844.this.getShuffleMode();
                // The manager hands results over through its static current-playlist slot rather
                // than the intent; a null slot leaves the activity's playlist untouched.
                Playlist newCurrent = Audio516844_PlaylistManager.getCurrentPlaylist();
                if (newCurrent != null) {
                    Audio516844.this.playlist = newCurrent;
                    Audio516844.this.playlist.repeatMode = repeatMode;
                    Audio516844.this.playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist carries the service's current track over into the new
                    // playlist before the adapter redraws, so the highlighted row stays on the
                    // playing track.
                    Audio516844.this.syncServicePlaylist(Audio516844.this.playlist);
                    Audio516844.this.refreshAdapter();
                    Audio516844.this.updateShuffleIcon(Audio516844.this.getShuffleMode());
                    Audio516844.this.updateRepeatIcon(Audio516844.this.getRepeatMode());
                    // Only the LOADED path saves straight away; the EXPANDED path relies on the
                    // SAVE_AFTER_EXPANDING extra that expandPlaylist sends.
                    Audio516844.this.savePlaylist();
                    if (playListHasChanged) {
                        Audio516844.this.playerService.setPlaylist(Audio516844.this.playlist);
                        Audio516844.this.playerService.startIndex = 0;
                    }
                    // Rebinds the seek bar, times and title, because the new playlist may now
                    // match, or no longer match, what the service plays.
                    Audio516844.this.bindPlayerUi();
                    // When the service is paused on this playlist, the blinker on the current-time
                    // view is started.
                    boolean paused = Audio516844.this.playerService != null && Audio516844.this.isPlayingCurrentPlaylist() && Audio516844.this.playerService.getState() == AudioService.PlayerState.Paused;
                    if (paused && Audio516844.this.blinker != null) {
                        Audio516844.this.blinker.start();
                    }
                }
            } else if ("com.mivorio.dev794332.app955967.Audio516844.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy was found, so the playlist is rebuilt from the resource
                // arrays by an expand request.
                Audio516844.this.expandPlaylist();
            } else if ("com.mivorio.dev794332.app955967.Audio516844.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playListHasChanged;
                if (Audio516844.this.playerService != null) {
                    if (Audio516844.this.playerService.getPlaylist() == null || Audio516844.this.playerService.getPlaylist().isSameAs(Audio516844.this.playlist)) {
                        playListHasChanged = true;
                    } else {
                        playListHasChanged = false;
                    }
                } else {
                    playListHasChanged = false;
                }
                Playlist.RepeatMode repeatMode = Audio516844.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio516844.this.getShuffleMode();
                Playlist current = Audio516844_PlaylistManager.getCurrentPlaylist();
                if (current != null) {
                    Audio516844.this.playlist = current;
                    Audio516844.this.playlist.repeatMode = repeatMode;
                    Audio516844.this.playlist.shuffleMode = shuffleMode;
                    Audio516844.this.syncServicePlaylist(Audio516844.this.playlist);
                    Audio516844.this.refreshAdapter();
                    Audio516844.this.updateShuffleIcon(Audio516844.this.getShuffleMode());
                    Audio516844.this.updateRepeatIcon(Audio516844.this.getRepeatMode());
                    if (playListHasChanged) {
                        Audio516844.this.playerService.setPlaylist(Audio516844.this.playlist);
                        Audio516844.this.playerService.startIndex = 0;
                    }
                }
                Audio516844.this.hideRefreshProgress();
            } else if ("com.mivorio.dev794332.app955967.Audio516844.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev794332.app955967.Audio516844.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant, because Enum.valueOf
                // throws for any other string; a missing extra is skipped by the null check.
                String status = intent.getStringExtra("com.mivorio.dev794332.app955967.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // Only an expansion error has visible effect here, ending the refresh
                            // spinner that expandPlaylist started.
                            Audio516844.this.hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Mirrors the player's broadcasts into the controls; every broadcast is ignored while the
     * service plays a different playlist, or while the service or playlist is missing.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio516844.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev794332.app955967.broadcast.STATE_CHANGED".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev794332.app955967.extra.STATE");
                intent.getIntExtra("com.mivorio.dev794332.app955967.extra.PLAYER_TYPE", 0);
                // The STATE extra must be present and name an AudioService.PlayerState constant;
                // Enum.valueOf throws on null or unknown names.
                switch (AudioService.PlayerState.valueOf(status)) {
                    // A new track is being prepared: show its title and the pause button, stop
                    // blinking and reset progress and current time to zero.
                    case Preparing:
                        if (Audio516844.this.playerService != null) {
                            Audio516844.this.setTrackTitle(Audio516844.this.playerService.getTrackTitle());
                        }
                        Audio516844.this.setPlayPauseVisibility(true);
                        Audio516844.this.hideBlinker();
                        if (Audio516844.this.seekBar != null) {
                            Audio516844.this.seekBar.setProgress(0);
                        }
                        Audio516844.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // The seek bar is looked up again because onStop drops the cached
                        // reference.
                        if (Audio516844.this.seekBar == null) {
                            Audio516844.this.seekBar = (SeekBar) Audio516844.this.findViewById(R.id.seekbar);
                        }
                        if (Audio516844.this.seekBar != null) {
                            Audio516844.this.seekBar.setProgress(0);
                        }
                        Audio516844.this.setCurrentTimeText("0:00");
                        Audio516844.this.setPlayPauseVisibility(false);
                        Audio516844.this.hideBlinker();
                        // When stopped, the title is blanked unless it already reads the no_track
                        // text, which then stays visible.
                        if (Audio516844.this.statusText != null && !Audio516844.this.statusText.equals(Audio516844.this.getString(R.string.no_track))) {
                            Audio516844.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // bindPlayerUi re-reads duration and position from the service and
                        // reschedules progressUpdater, so playing after a pause resumes the seek
                        // bar.
                        Audio516844.this.bindPlayerUi();
                        Audio516844.this.setPlayPauseVisibility(true);
                        Audio516844.this.hideBlinker();
                        break;
                    case Paused:
                        // The play button returns and the current time starts blinking until
                        // hideBlinker stops it.
                        Audio516844.this.setPlayPauseVisibility(false);
                        if (Audio516844.this.blinker != null) {
                            Audio516844.this.blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // recyclerView is set in onCreate and is used here without a null check; redrawing
                // lets the rows show the new player state.
                RecyclerView.Adapter adapter = Audio516844.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev794332.app955967.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio516844.this.seekBar != null) {
                    // The position extra is both the seek-bar progress and the formatted current
                    // time, so it shares units with the seek bar's max, which bindPlayerUi sets
                    // from the service's duration.
                    int position = intent.getIntExtra("com.mivorio.dev794332.app955967.extra.SEEK_POSITION", 0);
                    Audio516844.this.seekBar.setProgress(position);
                    Audio516844.this.setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev794332.app955967.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev794332.app955967.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track text; a non-empty one is replaced by an empty
                // title while the service is stopped, unless the title already shows no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Audio516844.this.getString(R.string.no_track);
                } else if (Audio516844.this.playerService != null && Audio516844.this.playerService.getState() == AudioService.PlayerState.Stopped && Audio516844.this.statusText != null && !Audio516844.this.statusText.equals(Audio516844.this.getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                Audio516844.this.setTrackTitle(nowPlayingText);
            } else if (!"com.mivorio.dev794332.app955967.broadcast.TRACK_CHANGED".equals(action)) {
                if ("com.mivorio.dev794332.app955967.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.mivorio.dev794332.app955967.extra.ERROR_MESSAGE");
                    if (message != null) {
                        Audio516844.this.setTrackTitle(message);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the SetRingtoneService result actions; neither the success nor the
     * error action changes anything on screen.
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

    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private boolean serviceBound = false;
    private boolean cacheBound;
    private AudioService playerService;
    private AudioCacheService cacheService;
    /**
     * Adopts the bound AudioService, reconciles playlists between service and activity, and runs
     * any pending auto-play once the service is known.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service comes from the binder's reference and may be null; the steps below check
            // playerService before use.
            Audio516844.this.playerService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // bindingPending is left set here; onStop clears both flags when it unbinds.
            Audio516844.this.serviceBound = true;
            Audio516844.this.bindPlayerUi();
            if (Audio516844.this.playerService != null && Audio516844.this.isPlayingCurrentPlaylist()) {
                if (Audio516844.this.playerService.getState() == AudioService.PlayerState.Paused && Audio516844.this.blinker != null) {
                    Audio516844.this.blinker.start();
                }
            }
            if (Audio516844.this.playlist != null && Audio516844.this.playerService != null) {
                Playlist sp = Audio516844.this.playerService.getPlaylist();
                // A service with no tracks is given the activity's playlist without auto-play.
                if (sp == null || sp.size() == 0) {
                    Audio516844.this.playerService.setPlaylist(Audio516844.this.playlist);
                    Audio516844.this.playerService.startIndex = 0;
                    Audio516844.this.playerService.setAutoPlay(false);
                } else if (Audio516844.this.playlist.isSameAs(sp)) {
                    Audio516844.this.playlist = sp;
                    Audio516844.this.playerService.startIndex = 0;
                    Audio516844.this.playerService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) Audio516844.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(sp);
                    }
                }
                // The intent's track index wins over pendingAutoPlay, and both are cleared so the
                // track starts only once per launch.
                if (Audio516844.this.autoPlayTrack >= 0) {
                    Audio516844.this.playTrackAt(Audio516844.this.autoPlayTrack);
                    Audio516844.this.autoPlayTrack = -1;
                    Audio516844.this.pendingAutoPlay = false;
                } else if (Audio516844.this.pendingAutoPlay) {
                    Audio516844.this.playTrackAt(0);
                    Audio516844.this.pendingAutoPlay = false;
                }
            }
            // The indicators are refreshed from preferences because the service may have brought
            // different modes.
            Audio516844.this.updateShuffleIcon(Audio516844.this.getShuffleMode());
            Audio516844.this.updateRepeatIcon(Audio516844.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; playerService keeps its last reference until
            // onDestroy.
            Audio516844.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The cache service is taken from the binder reference and used directly, so a null
            // reference would fail on the calls below.
            Audio516844.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Audio516844.this.cacheBound = true;
            // changeCurrent is issued before requestLoad, and the two calls name different data
            // files.
            Audio516844.this.cacheService.changeCurrent("audio_cache.dat");
            Audio516844.this.cacheService.requestLoad("Audio516844_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio516844.this.cacheBound = false;
            // Any task waiting for the cache service is dropped because it could no longer reach
            // it.
            Audio516844.this.pendingTask = null;
        }
    };
    /**
     * Runs on each BlinkTimer tick: starting from blinkVisible false, the first tick hides the
     * current time, the next shows it, and so on; hideBlinker stops the timer and forces the view
     * visible without resetting the phase.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio516844.this.timeCurrentView != null) {
                if (Audio516844.this.blinkVisible) {
                    Audio516844.this.timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    Audio516844.this.timeCurrentView.setVisibility(View.INVISIBLE);
                }
                Audio516844.this.blinkVisible = !Audio516844.this.blinkVisible;
            }
        }
    });

    /**
     * URI whose live metadata fetch is skipped: isTrackInfoChanged returns false for it, so the
     * dialog shows an empty result. It is volatile for access from other threads and is kept
     * across recreation in instance state.
     */
    volatile String lastBadUrl;
    /**
     * Running metadata fetch; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    MetadataTask trackInfoTask;
    /**
     * Item whose info is being fetched; saved as a Parcelable so a recreated activity reopens the
     * info flow.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Text shown by the track-info dialog; these fields are filled by showTrackInfo, read by
     * onPrepareDialog and saved in instance state so a rotated dialog shows the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog, captured in onSaveInstanceState and reapplied after
     * layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Set when refresh progress is requested before the options menu exists; onCreateOptionsMenu
     * shows the spinner once the refresh item is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh action belongs in the options menu; true only for expandable playlists.
     */
    private boolean needRefreshAction;
    private CacheSyncTask cacheSyncTask;
    /**
     * Polls the service once per second while it is playing and updates the seek bar and current
     * time; it stops rescheduling itself as soon as isPlaying turns false. A position of -1 is
     * passed to the SeekBar, which clamps it to its minimum, and the time reads 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio516844.this.playerService != null) {
                if (Audio516844.this.seekBar != null) {
                    int position = Audio516844.this.playerService.getPosition();
                    if (position != -1) {
                        Audio516844.this.seekBar.setProgress(position);
                        Audio516844.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Audio516844.this.seekBar.setProgress(position);
                        Audio516844.this.setCurrentTimeText("0:00");
                    }
                    if (Audio516844.this.playerService.isPlaying()) {
                        Audio516844.this.seekBar.postDelayed(Audio516844.this.progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with a fixed style key.
        return helper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource rather than code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onUserLeaveHint() {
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int primary) {
        // -1 means no swatch was found, so the controls keep their background; the primary colour
        // is applied either way.
        if (swatch != -1) {
            this.toolbarSwatch = swatch;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarSwatch);
            }
        }
        applyColorTheme(primary);
    }

    /**
     * Colours the controls: primary goes to the play, pause, previous and next buttons, title and
     * times, and accent to the shuffle and repeat indicators. With primary -1 the colour is read
     * from the toolbar_theme attribute, and if that attribute is absent the previous primaryColor
     * is kept.
     */
    private void applyColorTheme(int primary) {
        if (primary == -1) {
            int res;
            res = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (res != 0) {
                this.primaryColor = ThemeUtils.readPrimaryColor(ThemeUtils.obtainStyledTheme(this, res));
            }
        } else {
            this.primaryColor = primary;
        }
        // Accent starts as primary and is replaced by the theme's secondary text colour when
        // toolbar_theme is set; updateShuffleIcon and updateRepeatIcon later switch the indicators
        // to primary while a mode is active.
        int accent = this.primaryColor;
        int res;
        res = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (res != 0) {
            accent = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainStyledTheme(this, res), this.primaryColor);
        }
        this.accentColor = accent;
        ImageView v = (ImageView) findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView t = (TextView) findViewById(R.id.track_title);
        if (t != null) {
            t.setTextColor(this.primaryColor);
        }
        t = (TextView) findViewById(R.id.time_current);
        if (t != null) {
            t.setTextColor(this.primaryColor);
        }
        v = (ImageView) findViewById(R.id.prev);
        if (v != null) {
            v.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.next);
        if (v != null) {
            v.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.indicator_shuffle);
        if (v != null) {
            v.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null) {
            v.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        t = (TextView) findViewById(R.id.time_total);
        if (t != null) {
            t.setTextColor(this.primaryColor);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio516844_activity_title);
    }

    /**
     * Yields "audio_event"; callers discard the value.
     */
    private static String getAudioEventName() {
        return new StringBuilder().append("Audio").toString().toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio516844_activity_title);
        // The controls live in a ViewStub. The inflated id is set to View.NO_ID, so the stub and its
        // content are looked up by their own ids afterwards. When inflation yields nothing, the
        // stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // Without the stub, for instance when already inflated, lookups simply run against the
        // existing hierarchy.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The buttons are looked up after inflation so they exist; all of them route to onClick,
        // which tells them apart by view id.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        View button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        // The layout must contain this RecyclerView, because later code calls it without null
        // checks; fixed size lets the list skip relayout when rows change.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        boolean showInfo = false;
        // appIconId is read once per instance and then reused for the app name in share texts.
        if (this.appIconId == -1) {
            this.appIconId = AppInfo.getIconId(this);
        }
        // Restores the fields written by onSaveInstanceState; a pending track-info item counts as
        // showing info, which below forces a fresh playlist load.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showInfo = this.showingTrackInfo;
            this.lastBadUrl = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null) {
                showInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // The auto-play index and notification flag are read only on a fresh launch, so recreation
        // does not replay a track.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.pendingAutoPlay = false;
        // While the manager is already loading or expanding no new request is sent; its broadcast
        // will deliver the result. Expandability is recomputed only on a fresh start, since
        // recreation restored it.
        if (Audio516844_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio516844_track_types, R.array.Audio516844_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio516844_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        } else {
            // Expandable playlists are loaded through the manager asynchronously, and the list
            // fills when PLAYLIST_LOADED arrives; others are built synchronously below.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio516844_track_types, R.array.Audio516844_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // The cached playlist is accepted when at most one day old. With
                // track info showing, 0 forces a fresh load.
                long maxAge = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || showInfo) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // The name and id match those used by expandPlaylist, so directly built and
                // manager-built playlists look alike; the id is the activity's class name.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio516844/playlist_955967_794332_516844";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Audio516844_track_files, R.array.Audio516844_track_titles, R.array.Audio516844_track_descriptions, R.array.Audio516844_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.id = getClass().getName();
                this.playlist = tracksBuilder.build();
                refreshAdapter();
            }
        }
        // The volume keys act on playback volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // "window" is the Context.WINDOW_SERVICE name.
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }
        // -1 makes applyColorTheme read the primary colour from the theme, before any toolbar
        // swatch arrives.
        applyColorTheme(-1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is re-read on each start so preference changes take effect.
        this.streamType = PodcastPreferences.getPlayerType(this);
        // bindingPending keeps bindService from being called twice before the connection callback
        // arrives.
        if (!(this.serviceBound || this.bindingPending)) {
            this.bindingPending = true;
            // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
            // the service if needed.
            Intent serviceIntent = new Intent("com.mivorio.dev794332.app955967.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev794332.app955967.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null; onStop unregisters it and nulls
        // the field, so registrations pair one to one.
        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app955967.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev794332.app955967.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev794332.app955967.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev794332.app955967.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev794332.app955967.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app955967.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev794332.app955967.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app955967.Audio516844.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev794332.app955967.Audio516844.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev794332.app955967.Audio516844.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev794332.app955967.Audio516844.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev794332.app955967.Audio516844.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
        // Shows the no-track state until the service connects and calls bindPlayerUi again.
        bindPlayerUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning to an expandable playlist refreshes ads and re-syncs with the manager: an
        // EXPANDED status triggers a new expansion, a SAVED one a load that accepts a copy up to
        // one day old.
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio516844_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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

    @Override
    protected void onPause() {
        super.onPause();
        // Stores list position and current track so refreshAdapter can scroll back on return.
        savePlaylistState();
        this.retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // No save is requested while the manager is saving or expanding, since that work owns the
        // current-playlist slot.
        if (this.playlistExpandable && !Audio516844_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // cancel(true) also interrupts the background pass; the task is dropped so a later pass
        // starts fresh.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinding also covers a bind still in flight, so a late connection is not left attached
        // to a stopped activity.
        if (this.serviceBound || this.bindingPending) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindingPending = false;
        }
        if (this.audioReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // The cached views are dropped, so setTrackTitle and bindPlayerUi look them up again after
        // a restart.
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        // The metadata fetch is cancelled so its callback does not reach a destroyed activity.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.playerService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the change as a configuration change; onPause resets the flag.
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        // Keys match those read in onCreate; the scroll position is only recorded while the info
        // dialog is showing, so a closed dialog reopens at the top.
        outState.putString("LastBad7Html", this.lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays and save it
     * afterwards. An empty playlist with the same name, source, modes and id is put in the
     * manager's slot first; the result arrives as PLAYLIST_EXPANDED, and the refresh spinner shows
     * until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev794332.app955967.Audio516844.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio516844_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio516844/playlist_955967_794332_516844";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio516844_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev794332.app955967.PlaylistManager.extra.FILES_RES_ID", R.array.Audio516844_track_files);
        intent.putExtra("com.mivorio.dev794332.app955967.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio516844_track_titles);
        intent.putExtra("com.mivorio.dev794332.app955967.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio516844_track_descriptions);
        intent.putExtra("com.mivorio.dev794332.app955967.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio516844_track_types);
        intent.putExtra("com.mivorio.dev794332.app955967.PlaylistManager.extra.FILENAME", "Audio516844_playlist.json");
        intent.putExtra("com.mivorio.dev794332.app955967.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter on first use or repoints it, restores the scroll position saved by
     * savePlaylistState, and then handles a pending auto-play if the service is bound.
     */
    private void refreshAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio516844));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                // listIndex defaults to 0, so a first run starts at the top.
                int listIndex = settings.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            if (this.playlist != null && this.playerService != null) {
                boolean same;
                // Auto-play starts only when the service is stopped, or paused on a different
                // playlist. For example, with the service playing another playlist nothing starts,
                // but autoPlayTrack is still reset to -1.
                if (this.autoPlayTrack >= 0) {
                    same = this.playlist.isSameAs(this.playerService.getPlaylist());
                    if (this.playerService.isStopped() || (this.playerService.isPaused() && !same)) {
                        playTrackAt(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                } else if (this.pendingAutoPlay) {
                    same = this.playlist.isSameAs(this.playerService.getPlaylist());
                    if (this.playerService.isStopped() || (this.playerService.isPaused() && !same)) {
                        playTrackAt(0);
                    }
                } else {
                    // With no pending request the method returns here, leaving pendingAutoPlay
                    // untouched.
                    return;
                }
                this.pendingAutoPlay = false;
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION for a row being removed, are
        // ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getAudioEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Plays the row at position: marks it current in the playlist, hands the playlist to the
     * service and starts the service with its play action and the index. Nothing is sent when the
     * adapter has no item there or the service is not bound yet.
     */
    private void playTrackAt(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && this.playerService != null) {
            this.playerService.setPlaylist(this.playlist);
            this.playerService.startIndex = 0;
            this.playerService.setAutoPlay(false);
            Intent playIntent = new Intent(this.playerService.getPlayAction(), null, this, this.playerService.getClass());
            playIntent.putExtra("com.mivorio.dev794332.app955967.extra.TRACK_INDEX", position);
            startService(playIntent);
            // Dropping the title view makes the next setTrackTitle look it up again.
            this.trackTitleView = null;
            // An unbound activity binds with the same play intent, so onServiceConnected later
            // rebinds the controls.
            if (!this.serviceBound) {
                this.bindingPending = true;
                bindService(playIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                bindPlayerUi();
            }
        }
    }

    /**
     * Shuffle and repeat modes live in this named preference file, apart from the per-activity
     * preferences holding list position and track state.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev794332.app955967.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the repeat mode to the service, the playlist and the indicator and persists it;
     * commit writes synchronously, so an immediate getRepeatMode reads the new value.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (this.playerService != null) {
            this.playerService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        // Empty or null messages show no toast; the menu path passes null.
        if (toastMessage != null) {
            if (toastMessage.length() > 0) {
                showToast(toastMessage);
            }
        }
    }

    /**
     * Applies the shuffle mode to the activity's playlist and the service's playlist, updates the
     * indicator and persists it. Choosing SHUFFLE reshuffles the activity's playlist each time it
     * is chosen.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist sp = this.playerService != null ? this.playerService.getPlaylist() : null;
        if (sp != null) {
            sp.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is shuffled only when its items differ from the
                // activity's, or when there is no activity playlist, so a playlist sharing the
                // just-shuffled items is not shuffled a second time.
                if (this.playlist != null ? !sp.hasSameItems(this.playlist) : true) {
                    sp.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null) {
            if (toastMessage.length() > 0) {
                showToast(toastMessage);
            }
        }
    }

    /**
     * The stored name is parsed with Enum.valueOf, which throws for names that are no RepeatMode
     * constant; a missing key yields OFF. The playlist and service fallbacks are only reached when
     * no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            result = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (result == null) {
            if (this.playlist != null) {
                result = this.playlist.repeatMode;
            } else if (this.playerService != null) {
                result = this.playerService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Same scheme as getRepeatMode with the PLAYLIST_MODE key and SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            result = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (result == null) {
            if (this.playlist != null) {
                result = this.playlist.shuffleMode;
            } else if (this.playerService != null) {
                result = this.playerService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    private void savePlaylistState() {
        if (this.layoutManager != null) {
            // NO_POSITION means no row is fully visible. It is stored as 0 so the restore scrolls
            // to the top.
            int location = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (location == RecyclerView.NO_POSITION) {
                location = 0;
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", location);
                    // Player state and current index are stored only when a playlist exists; list
                    // position is always written.
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is pinned to the action bar with its icon whenever shareMenu is on, and
        // removed from the menu otherwise.
        if (this.showShareMenu) {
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
        // The refresh item is kept only for expandable playlists; its reference lets
        // showRefreshProgress swap in a spinner, and a spinner requested earlier is shown now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Calls a MivorioActivity overload with the inflater and a false flag.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The checked radio items follow the stored modes, since menu state may be stale after the
        // indicator buttons changed them.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem subItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeat = getRepeatMode();
                // Any repeat mode other than ALL_TRACKS or ONE_TRACK checks the off item.
                int id = R.id.repeat_mode_off;
                switch (repeat) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                MenuItem subItem = subMenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This item always reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Saving the scroll position first lets the refreshed list restore it.
                savePlaylistState();
                expandPlaylist();
                getAudioEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Repeat items count as handled only when a playlist exists; otherwise they fall
            // through to super.
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // Share text comes from the service's track when it has one, as listening_to with the
            // title followed by the item's uri; otherwise from the playlist's current item via
            // buildShareText. For example, title "Song" and uri "u" give listening_to("Song") + "
            // u"; with no text at all the app name fills the template.
            case R.id.share:
                String shareText = "";
                if (this.playerService != null && this.playerService.hasTrack()) {
                    String text = this.playerService.getTrackTitle();
                    if (!(text == null || text.length() <= 0 || text.equals(getString(R.string.no_track)))) {
                        shareText = getString(R.string.listening_to, new Object[]{text});
                    }
                    AudioItem ai = this.playerService.getCurrentItem();
                    if (ai != null && ai.hasUri()) {
                        if (shareText.length() > 0) {
                            shareText = new StringBuilder().append(shareText).append(" ").toString();
                        }
                        shareText = new StringBuilder().append(shareText).append(ai.uri).toString();
                    }
                } else if (!(this.playlist == null || this.playlist.getCurrentIndex() == -1)) {
                    shareText = buildShareText(this.playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.appIconId)});
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            // The shuffle items leave handled false, so super.onOptionsItemSelected also receives
            // them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                // Stop is reported handled even when no service is bound and nothing is sent.
                if (this.playerService != null) {
                    startService(new Intent(this.playerService.getStopAction(), null, this, this.playerService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only with a bound service whose playlist is the same, by isSameAs, as the activity's;
     * most receivers and controls gate on this.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.playerService != null && this.playlist != null && this.playlist.isSameAs(this.playerService.getPlaylist());
    }

    /**
     * Builds the row menu with the playlist position as every item's id; onContextItemSelected
     * reads it back. Groups: 6 track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4
     * share. An invalid position yields an empty menu.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone option appears only on devices that report telephony.
            if (this.showRingtoneOption && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.showNotificationOption) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.showAlarmOption) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.showShareOption) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item id -1 carries no position, so it goes to super.
        if (item.getItemId() != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Setting a sound first needs the system write-settings permission; if it is
                    // missing, requestWriteSettings opens the settings screen and onActivityResult
                    // continues with the storage permission step.
                    if (this.showRingtoneOption) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, item.getItemId());
                        } else {
                            requestWriteSettings(1, item.getItemId());
                        }
                    }
                    break;
                case 2:
                    if (this.showNotificationOption) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, item.getItemId());
                        } else {
                            requestWriteSettings(2, item.getItemId());
                        }
                    }
                    break;
                case 3:
                    if (this.showAlarmOption) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, item.getItemId());
                        } else {
                            requestWriteSettings(3, item.getItemId());
                        }
                    }
                    break;
                case 4:
                    if (this.showShareOption) {
                        Intent intent = null;
                        // The share intent is only started when an item was found; the
                        // missing-playlist and missing-item cases show a toast instead.
                        if (this.playlist != null) {
                            AudioItem ai = this.playlist.getItem(item.getItemId());
                            if (ai != null) {
                                String shareText = buildShareText(ai);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.appIconId)});
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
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
                // Only records the item and opens dialog 3; onPrepareDialog for that dialog starts
                // the actual metadata fetch.
                case 6:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(item.getItemId());
                        if (audioItem != null) {
                            audioItem.source.isLive();
                            this.pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Downloads a non-live streamable track and then plays it: the play intent and the
                // playlist-load intent are wrapped in PendingIntents with separate IdGenerator
                // request codes, because PendingIntents that differ only in extras would otherwise
                // be matched as the same one.
                case 11:
                    if (this.playlist != null) {
                        AudioItem ai = this.playlist.getItem(item.getItemId());
                        if (ai != null && ai.isStreamable() && !ai.source.isLive()) {
                            int pendingIntentRequestCode = IdGenerator.next();
                            Playlist currentPlaylist = this.playlist;
                            String title = ai.title;
                            Intent playIntent = new Intent("com.mivorio.dev794332.app955967.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev794332.app955967.extra.TRACK_INDEX", item.getItemId());
                            playIntent.putExtra("com.mivorio.dev794332.app955967.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev794332.app955967.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev794332.app955967.extra.PLAYLIST_MANAGER_PREFIX", Audio516844_PlaylistManager.getActionPrefix());
                            if (!(title == null || title.isEmpty())) {
                                playIntent.putExtra("com.mivorio.dev794332.app955967.extra.TITLE", title);
                            }
                            Intent pmIntent = Audio516844_PlaylistManager.createLoadIntent(this, "Audio516844_playlist.json");
                            PendingIntent pendingLoadIntent = PendingIntent.getService(this, IdGenerator.next(), pmIntent, 0);
                            playIntent.putExtra("com.mivorio.dev794332.app955967.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
                            PendingIntent pendingIntent = PendingIntent.getService(this, pendingIntentRequestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                // A bound cache service is called directly; otherwise the download
                                // is requested through a service intent with the same uri and
                                // autoplay PendingIntent.
                                if (this.cacheService != null) {
                                    this.cacheService.startDownload(ai.uri, false, true, pendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev794332.app955967.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev794332.app955967.extra.FROM_URI", ai.uri);
                                    downloadIntent.putExtra("com.mivorio.dev794332.app955967.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev794332.app955967.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }
                                getAudioEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Same download as group 11 but without autoplay.
                case 12:
                    if (this.playlist != null) {
                        AudioItem ai = this.playlist.getItem(item.getItemId());
                        if (ai != null && ai.isStreamable() && !ai.source.isLive()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(ai.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev794332.app955967.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev794332.app955967.extra.FROM_URI", ai.uri);
                                downloadIntent.putExtra("com.mivorio.dev794332.app955967.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs a bound cache service; without one the request is dropped.
                    if (!(this.playlist == null || this.cacheService == null)) {
                        AudioItem ai = this.playlist.getItem(item.getItemId());
                        if (ai != null) {
                            this.cacheService.cancelDownload(ai.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the row.
                case 14:
                    playTrackAt(item.getItemId());
                    getAudioEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrackAt(item.getItemId());
                    getAudioEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the row is the player's current track on this
                // playlist, so a request from another row is ignored.
                case 16:
                    if (this.playerService != null && this.playlist != null
                            && this.playlist.isSameAs(this.playerService.getPlaylist()) && this.playlist.isCurrentIndex(item.getItemId())) {
                        this.playerService.startIndex = 0;
                        this.playerService.setAutoPlay(false);
                        startService(new Intent(this.playerService.getPauseAction(), null, this, this.playerService.getClass()));
                    }
                    break;
                case 17:
                    if (this.playerService != null && this.playlist != null
                            && this.playlist.isSameAs(this.playerService.getPlaylist()) && this.playlist.isCurrentIndex(item.getItemId())) {
                        this.playerService.startIndex = 0;
                        this.playerService.setAutoPlay(false);
                        startService(new Intent(this.playerService.getStopAction(), null, this, this.playerService.getClass()));
                    }
                    break;
                // Restarts the row from the beginning: the player seeks to 0 if the row is
                // current, and the cache's stored progress is reset. The list redraws only when
                // the cache service was reached.
                case 18:
                    if (this.playerService != null && this.playlist != null) {
                        boolean handled = false;
                        if (this.playlist.isSameAs(this.playerService.getPlaylist()) && this.playlist.isCurrentIndex(item.getItemId())) {
                            this.playerService.startIndex = 0;
                            this.playerService.setAutoPlay(false);
                            this.playerService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setProgress(this.playlist.getUri(item.getItemId()), 0);
                                handled = true;
                            }
                        } else if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(item.getItemId()), 0);
                            handled = true;
                        }
                        if (handled) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file through the bound service, or through a DELETE intent
                // when unbound.
                case 19:
                    if (this.playlist != null) {
                        AudioItem ai = this.playlist.getItem(item.getItemId());
                        if (ai != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteCachedFile(ai.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.mivorio.dev794332.app955967.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev794332.app955967.extra.FROM_URI", ai.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Every handled group reports true, even when its own conditions skipped the action.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Second step of setting a sound: records the request, then, if external storage write is not
     * granted, asks for it either after a rationale dialog or directly, using requestId (1 to 3)
     * as the request code so onRequestPermissionsResult can pick the sound type. With permission
     * already granted the sound is set at once and the pending request cleared.
     */
    private void requestRingtonePermission(int requestId, int index) {
        this.pendingPermissionRequest = requestId;
        this.pendingPermissionIndex = index;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Any dismissal other than positive clears the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio516844.this.pendingPermissionRequest = -1;
                                Audio516844.this.pendingPermissionIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored request id becomes the permission request code, which
                                // onRequestPermissionsResult maps back to the sound type.
                                ActivityCompat.requestPermissions(Audio516844.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio516844.this.pendingPermissionRequest);
                                return;
                            default:
                                Audio516844.this.pendingPermissionRequest = -1;
                                Audio516844.this.pendingPermissionIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio516844.this.pendingPermissionRequest = -1;
                        Audio516844.this.pendingPermissionIndex = -1;
                    }
                });
                return;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestId);
                return;
            }
        }
        // The group id picks the RingtoneManager type; any other id sets nothing.
        switch (requestId) {
            case 1:
                setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingPermissionRequest = -1;
        this.pendingPermissionIndex = -1;
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // One listener serves both buttons and tells them apart by the which argument; the cancel
        // listener covers back-press and outside taps.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestId, String[] permissions, int[] grantResults) {
        switch (requestId) {
            case 1:
                // The pending request is cleared either way.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            // Other request codes belong to the superclass.
            default:
                super.onRequestPermissionsResult(requestId, permissions, grantResults);
                break;
        }
        this.pendingPermissionRequest = -1;
        this.pendingPermissionIndex = -1;
    }

    /**
     * Explains and then opens the system write-settings screen for this package with request code
     * 50; onActivityResult resumes the flow from there.
     */
    private void requestWriteSettings(int requestId, int index) {
        this.pendingPermissionRequest = requestId;
        this.pendingPermissionIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio516844.this.pendingPermissionRequest = -1;
                        Audio516844.this.pendingPermissionIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev794332.app955967"));
                        Audio516844.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio516844.this.pendingPermissionRequest = -1;
                        Audio516844.this.pendingPermissionIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio516844.this.pendingPermissionRequest = -1;
                Audio516844.this.pendingPermissionIndex = -1;
            }
        });
    }

    private boolean canWriteSettings() {
        // Before Android M, write-settings access is granted at install time, so no check is made.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Called by the metadata callbacks; the work is posted to the main-thread handler because it
     * changes dialogs and fields the UI reads. The task and pending item are cleared first so a
     * later cancel does not act on a finished fetch.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio516844.this.removeDialog(3);
                    // An empty result, compared by identity with LoadResult.empty(), shows the
                    // item title and no stream section; otherwise a non-empty song title is
                    // appended after a blank line and the stream section lists online status,
                    // current and unique listeners, peak, maximum and bitrate, one per line.
                    if (result == null || result == LoadResult.empty()) {
                        Audio516844.this.trackInfoTitle = item.title;
                        Audio516844.this.trackInfoShoutcast = "";
                    } else {
                        String lineEnding = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            Audio516844.this.trackInfoTitle = new StringBuilder().append(item.title).append(lineEnding).append(lineEnding).append(result.getSongTitle()).toString();
                        } else {
                            Audio516844.this.trackInfoTitle = item.title;
                        }
                        Audio516844.this.trackInfoShoutcast = new StringBuilder().append(Audio516844.this.getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineEnding).append(Audio516844.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)})).append(lineEnding).append(Audio516844.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(result.peakListeners)})).append(lineEnding).append(Audio516844.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(result.maxListeners)})).append(lineEnding).append(Audio516844.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(result.bitrate)})).toString();
                    }
                    // Artist, album and year are always emptied here, so onPrepareDialog hides
                    // their sections.
                    Audio516844.this.trackInfoArtist = "";
                    Audio516844.this.trackInfoAlbum = "";
                    Audio516844.this.trackInfoYear = "";
                    Audio516844.this.trackInfoDescription = item.description;
                    Audio516844.this.trackInfoScrollY = 0;
                    Audio516844.this.showingTrackInfo = true;
                    // showingTrackInfo must be set before showDialog, since onPrepareDialog fills
                    // the view only while it is true.
                    Audio516844.this.showDialog(2);
                    Audio516844.this.isTrackInfoChanged(item.uri);
                }
            });
        }
    }

    /**
     * False for a null uri or one equal to lastBadUrl; a live item then skips the network fetch.
     */
    private boolean isTrackInfoChanged(String uri) {
        return uri != null && !uri.equals(this.lastBadUrl);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position; OK or cancel marks the info as closed so it is not
                // restored.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio516844.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio516844.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes the dialog, so the
                // next request builds it fresh.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Audio516844.this.trackInfoTask != null) {
                            Audio516844.this.trackInfoTask.cancel(true);
                            Audio516844.this.trackInfoTask = null;
                            Audio516844.this.pendingTrackInfoItem = null;
                            Audio516844.this.removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each info section is hidden when its text is empty, and shown
        // otherwise.
        if (id == 2) {
            // Fills each section from the track-info fields; a null or empty title shows the
            // track_has_no_title text.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView trackInfoTitleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (trackInfoTitleView != null) {
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        trackInfoTitleView.setText(getString(R.string.track_has_no_title));
                    } else {
                        trackInfoTitleView.setText(this.trackInfoTitle);
                    }
                }
                View trackInfoArtistHeadingView = this.trackInfoView.findViewById(R.id.artist_heading);
                View trackInfoArtistLineView = this.trackInfoView.findViewById(R.id.artist_line);
                TextView trackInfoArtistView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (trackInfoArtistHeadingView != null) {
                        trackInfoArtistHeadingView.setVisibility(View.GONE);
                    }
                    if (trackInfoArtistLineView != null) {
                        trackInfoArtistLineView.setVisibility(View.GONE);
                    }
                    if (trackInfoArtistView != null) {
                        trackInfoArtistView.setVisibility(View.GONE);
                    }
                } else {
                    if (trackInfoArtistHeadingView != null) {
                        trackInfoArtistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoArtistLineView != null) {
                        trackInfoArtistLineView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoArtistView != null) {
                        trackInfoArtistView.setText(this.trackInfoArtist);
                        trackInfoArtistView.setVisibility(View.VISIBLE);
                    }
                }
                View trackInfoAlbumHeadingView = this.trackInfoView.findViewById(R.id.album_heading);
                View trackInfoAlbumLineView = this.trackInfoView.findViewById(R.id.album_line);
                TextView trackInfoAlbumView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (trackInfoAlbumHeadingView != null) {
                        trackInfoAlbumHeadingView.setVisibility(View.GONE);
                    }
                    if (trackInfoAlbumLineView != null) {
                        trackInfoAlbumLineView.setVisibility(View.GONE);
                    }
                    if (trackInfoAlbumView != null) {
                        trackInfoAlbumView.setVisibility(View.GONE);
                    }
                } else {
                    if (trackInfoAlbumHeadingView != null) {
                        trackInfoAlbumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoAlbumLineView != null) {
                        trackInfoAlbumLineView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoAlbumView != null) {
                        trackInfoAlbumView.setText(this.trackInfoAlbum);
                        trackInfoAlbumView.setVisibility(View.VISIBLE);
                    }
                }
                View trackInfoYearHeadingView = this.trackInfoView.findViewById(R.id.year_heading);
                View trackInfoYearLineView = this.trackInfoView.findViewById(R.id.year_line);
                TextView trackInfoYearView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (trackInfoYearHeadingView != null) {
                        trackInfoYearHeadingView.setVisibility(View.GONE);
                    }
                    if (trackInfoYearLineView != null) {
                        trackInfoYearLineView.setVisibility(View.GONE);
                    }
                    if (trackInfoYearView != null) {
                        trackInfoYearView.setVisibility(View.GONE);
                    }
                } else {
                    if (trackInfoYearHeadingView != null) {
                        trackInfoYearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoYearLineView != null) {
                        trackInfoYearLineView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoYearView != null) {
                        trackInfoYearView.setText(this.trackInfoYear);
                        trackInfoYearView.setVisibility(View.VISIBLE);
                    }
                }
                View trackInfoShoutcastHeadingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View trackInfoShoutcastLineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView trackInfoShoutcastView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (trackInfoShoutcastHeadingView != null) {
                        trackInfoShoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (trackInfoShoutcastLineView != null) {
                        trackInfoShoutcastLineView.setVisibility(View.GONE);
                    }
                    if (trackInfoShoutcastView != null) {
                        trackInfoShoutcastView.setVisibility(View.GONE);
                    }
                } else {
                    if (trackInfoShoutcastHeadingView != null) {
                        trackInfoShoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoShoutcastLineView != null) {
                        trackInfoShoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoShoutcastView != null) {
                        trackInfoShoutcastView.setText(this.trackInfoShoutcast);
                        trackInfoShoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                View trackInfoDescriptionHeadingView = this.trackInfoView.findViewById(R.id.description_heading);
                View trackInfoDescriptionLineView = this.trackInfoView.findViewById(R.id.description_line);
                TextView trackInfoDescriptionView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (trackInfoDescriptionHeadingView != null) {
                        trackInfoDescriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (trackInfoDescriptionLineView != null) {
                        trackInfoDescriptionLineView.setVisibility(View.GONE);
                    }
                    if (trackInfoDescriptionView == null) {
                        return;
                    }
                    trackInfoDescriptionView.setVisibility(View.GONE);
                    return;
                }
                if (trackInfoDescriptionHeadingView != null) {
                    trackInfoDescriptionHeadingView.setVisibility(View.VISIBLE);
                }
                if (trackInfoDescriptionLineView != null) {
                    trackInfoDescriptionLineView.setVisibility(View.VISIBLE);
                }
                if (trackInfoDescriptionView != null) {
                    trackInfoDescriptionView.setText(this.trackInfoDescription);
                    trackInfoDescriptionView.setVisibility(View.VISIBLE);
                    // The saved scroll is applied in a posted runnable because the ScrollView has
                    // not laid out its new text yet when onPrepareDialog runs.
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio516844.this.trackInfoScrollY);
                            }
                        });
                        return;
                    }
                    return;
                }
                return;
            }
        } else if (id == 3) {
            // Opening dialog 3 starts the metadata fetch for the pending item. Live streams use
            // Loader, assets read the bundled file, and others use stream metadata.
            final AudioItem item = this.pendingTrackInfoItem;
            if (item != null) {
                // Live sources are queried with Loader through a PlaylistLoadCallback, unless
                // their uri matches lastBadUrl.
                if (item.source.isLive()) {
                    // A URI equal to lastBadUrl skips the network fetch and shows the empty
                    // result.
                    if (isTrackInfoChanged(item.uri)) {
                        this.pendingTrackInfoItem = item;
                        MetadataTask task = new Loader(new PlaylistLoadCallback(this, item));
                        this.trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, LoadResult.empty());
                    return;
                }
                this.pendingTrackInfoItem = item;
                TrackInfoLoadListener callback = new TrackInfoLoadListener(this, item);
                // Bundled assets are opened from the asset folder, with the playlist's folder
                // prefixed when set: folder "tracks" and uri "a.mp3" open "tracks/a.mp3".
                if (item.isAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask(callback);
                    this.trackInfoTask = task;
                    try {
                        String trackFilename = item.uri;
                        String assetFolder = this.playlist.folder;
                        if (!(assetFolder == null || "".equals(assetFolder))) {
                            trackFilename = new StringBuilder().append(assetFolder).append("/").append(trackFilename).toString();
                        }
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(trackFilename)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new ShowTrackInfoRunnable(this, item));
                            return;
                        }
                        return;
                    }
                }
                // Any other item has its metadata read from the stream at its uri.
                StreamMetadataTask task = new StreamMetadataTask(callback);
                this.trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // Without a pending item there is nothing to fetch, so the progress dialog is removed
            // and the user is told.
            if (this.handler != null) {
                this.handler.post(new UnableToGetTrackInfoRunnable(this));
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only request code 50, the write-settings screen, is handled here; all codes also reach
        // super.
        if (requestCode != 50) {
        } else if (canWriteSettings()) {
            // If access was granted the flow continues with the storage permission for the
            // recorded request; if not, the pending request is cleared.
            if (!(this.pendingPermissionRequest == -1 || this.pendingPermissionIndex == -1)) {
                requestRingtonePermission(this.pendingPermissionRequest, this.pendingPermissionIndex);
            }
        } else {
            this.pendingPermissionRequest = -1;
            this.pendingPermissionIndex = -1;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    private boolean hasTelephony() {
        // "phone" is the Context.TELEPHONY_SERVICE name.
        TelephonyManager tm = (TelephonyManager) getSystemService("phone");
        // A missing TelephonyManager counts as having telephony.
        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    /**
     * Sets the playlist item at index as ringtone, notification or alarm sound through
     * SetRingtoneService. It needs mounted external storage, a playlist, a valid index with an
     * item and a non-live source; a ringtone also needs telephony. Each failed check shows its own
     * toast, checked in that order.
     */
    private void setAsSound(int index, int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = this.playlist.isValidIndex(index) ? this.playlist.getItem(index) : null;
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getTypeLabel(type)}), Toast.LENGTH_LONG).show();
                        return;
                    } else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev794332.app955967.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev794332.app955967.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev794332.app955967.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                        return;
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getTypeLabel(type)}), Toast.LENGTH_LONG).show();
    }

    /**
     * Only the three RingtoneManager types used by the menu are valid; any other type throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Formats an item as "title (album, artist, year) uri", leaving out empty parts. For example
     * title "T", album empty, artist "B", year "Y" gives "T (B, Y)" plus " uri" when the item has
     * one. A missing title falls back to the uri alone, and the result always passes through the
     * listening_to template, even when empty.
     */
    private String buildShareText(AudioItem ai) {
        String shareText = "";
        if (ai != null) {
            String str = ai.title;
            if (str != null && str.length() > 0) {
                boolean hasAlbum = ai.album != null && ai.album.length() > 0;
                boolean hasArtist = ai.artist != null && ai.artist.length() > 0;
                boolean hasYear = ai.year != null && ai.year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    str = new StringBuilder().append(str).append(" (").toString();
                    if (hasAlbum) {
                        str = new StringBuilder().append(str).append(ai.album).toString();
                        if (hasArtist) {
                            str = new StringBuilder().append(str).append(", ").append(ai.artist).toString();
                        }
                        if (hasYear) {
                            str = new StringBuilder().append(str).append(", ").append(ai.year).toString();
                        }
                    } else if (hasArtist) {
                        str = new StringBuilder().append(str).append(ai.artist).toString();
                        if (hasYear) {
                            str = new StringBuilder().append(str).append(", ").append(ai.year).toString();
                        }
                    } else if (hasYear) {
                        str = new StringBuilder().append(str).append(ai.year).toString();
                    }
                    str = new StringBuilder().append(str).append(")").toString();
                }
                shareText = str;
                if (ai.hasUri()) {
                    if (shareText.length() > 0) {
                        shareText = new StringBuilder().append(shareText).append(" ").toString();
                    }
                    shareText = new StringBuilder().append(shareText).append(ai.uri).toString();
                }
            } else if (!(ai.uri == null || ai.uri.length() <= 0)) {
                shareText = ai.uri;
            }
        }
        return getString(R.string.listening_to, new Object[]{shareText});
    }

    /**
     * Routes the control buttons by view id; a null view is ignored.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            Intent playIntent;
            if (id == R.id.play) {
                if (this.playerService != null) {
                    // Play hands the activity's playlist to the service and starts its current
                    // index, or 0 without a playlist.
                    this.playerService.setPlaylist(this.playlist);
                    this.playerService.startIndex = 0;
                    playIntent = new Intent(this.playerService.getPlayAction(), null, this, this.playerService.getClass());
                    playIntent.putExtra("com.mivorio.dev794332.app955967.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev794332.app955967.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getAudioEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.playerService != null) {
                    startService(new Intent(this.playerService.getPauseAction(), null, this, this.playerService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.playerService != null) {
                    startService(new Intent(this.playerService.getStopAction(), null, this, this.playerService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service when it plays this playlist; otherwise they
                // only move the playlist's current index and redraw, so the change shows without
                // starting playback.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.playerService.getPrevAction(), null, this, this.playerService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.playerService.getNextAction(), null, this, this.playerService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and confirms with a
                // toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step
                // with a toast.
                Playlist.RepeatMode repeat = getRepeatMode();
                switch (repeat) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    private void showRefreshProgress() {
        // Swaps the refresh icon for a spinner layout; without the item yet, the request is
        // remembered for onCreateOptionsMenu.
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(R.layout.refresh_progress);
            this.startProgressWhenReady = false;
            return;
        }
        // The menu is not built yet; the progress is shown once it is.
        this.startProgressWhenReady = true;
    }

    /**
     * Restores the refresh icon and drops any deferred request.
     */
    private void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(null);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Syncs the seek bar, times, title and play/pause buttons with the service. Unless the service
     * plays this playlist, everything is reset to a disabled no-track state and the list redrawn;
     * otherwise duration, position and title are read, the one-second updater is scheduled while
     * playing, and user seeks are forwarded.
     */
    private void bindPlayerUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.playerService == null || !isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                setPlayPauseVisibility(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                hideBlinker();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
                return;
            }
            this.seekBar.setEnabled(true);
            if (this.playerService.hasTrack()) {
                this.seekBar.setMax(this.playerService.getDuration());
                // The service's title replaces the current one only when there is none yet or it
                // still shows no_track, so error messages and now-playing text are kept.
                if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(this.playerService.getTrackTitle());
                }
                int position = this.playerService.getPosition();
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    this.seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = this.playerService.getDuration();
                if (duration != -1) {
                    setTotalTimeText(TimeFormatter.format(duration));
                } else {
                    setTotalTimeText("0:00");
                }
                if (this.playerService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags are handled; the seek is sent only while the service plays
                    // this playlist, but the time label follows the drag either way.
                    if (fromUser && Audio516844.this.playerService != null) {
                        if (Audio516844.this.isPlayingCurrentPlaylist()) {
                            Audio516844.this.playerService.seekTo(progress);
                        }
                        Audio516844.this.setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }
            });
            setPlayPauseVisibility(this.playerService.isPlaying());
        }
    }

    /**
     * Asks the manager for the saved playlist no older than maxAgeMillis, where 0 refuses any
     * saved copy; the reply is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev794332.app955967.Audio516844.PlaylistManager.action.LOAD", null, this, Audio516844_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev794332.app955967.PlaylistManager.extra.FILENAME", "Audio516844_playlist.json");
        intent.putExtra("com.mivorio.dev794332.app955967.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev794332.app955967.Audio516844.PlaylistManager.action.SAVE", null, this, Audio516844_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev794332.app955967.PlaylistManager.extra.FILENAME", "Audio516844_playlist.json");
        // The playlist is put in the manager's slot before the SAVE request starts, since that
        // slot is what gets written.
        Audio516844_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    // Hands a newly loaded playlist to the player service, keeping the service's current track selected in it.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.playerService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.playerService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service's playlist equals the activity's current one by contentEquals, no
                // index is recomputed. Otherwise it proceeds only when the service's playlist
                // isSameAs the new one, and returns early for an unrelated playlist without
                // touching the service.
                if (!servicePlaylist.contentEquals(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept if it still points at its current item;
                    // otherwise the new playlist is searched by item, then by uri. For example,
                    // with the playing track at 3 in the old list and at 5 in the new one, index
                    // becomes 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), this.playerService.getCurrentItem())) {
                        AudioItem currentItem = this.playerService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found stays -1 and is not applied.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the player's state so its rows show playback status
                // at once.
                newPlaylist.playerState = this.playerService.getState();
            }
            this.playerService.setPlaylist(newPlaylist);
            this.playerService.startIndex = 0;
        }
    }

    private boolean isCachedFilePresent(String path) {
        // Requires a bound cache service and a non-empty name; the name is resolved to a full path
        // by the cache service before the file check.
        return this.cacheService != null && path != null && path.length() > 0 && new File(this.cacheService.getPath(path)).exists();
    }

    /**
     * The pause button shows only when asked and the service plays this playlist; in every other
     * case the play button shows instead.
     */
    private void setPlayPauseVisibility(boolean value) {
        if (value && isPlayingCurrentPlaylist()) {
            value = true;
        } else {
            value = false;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (value) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (value) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton ibShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ibShuffle != null) {
            // SHUFFLE only recolours the button, keeping its drawable; all other modes restore the
            // plain shuffle icon in the accent colour.
            switch (mode) {
                case SEQUENTIAL:
                    ibShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ibShuffle.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    ibShuffle.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    ibShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ibShuffle.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView ibRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (ibRepeat != null) {
            switch (mode) {
                case OFF:
                    ibRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    ibRepeat.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                // ONE_TRACK switches to the repeat-one drawable; ALL_TRACKS keeps the plain
                // drawable, and of its two filters the second, primaryColor with SRC_IN, is the
                // one left in effect.
                case ONE_TRACK:
                    ibRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    ibRepeat.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    ibRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    ibRepeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    ibRepeat.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    ibRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    ibRepeat.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * One Toast is reused, so quick successive messages replace the shown text instead of queueing
     * new toasts.
     */
    private void showToast(String toastMessage) {
        if (toastMessage != null && toastMessage.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(toastMessage);
                this.toast.show();
            }
        }
    }

    private void setTotalTimeText(String text) {
        // The view is looked up lazily and kept; the same holds for the current-time view below.
        if (this.timeTotalView == null) {
            this.timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (this.timeTotalView != null) {
            this.timeTotalView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    private void setTrackTitle(String title) {
        // The text is kept in statusText even without a view, since the receivers and bindPlayerUi
        // compare against it and it is saved in instance state.
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    private void hideBlinker() {
        if (this.blinker != null) {
            // Nothing is stopped before the current-time view has been looked up.
            if (this.timeCurrentView != null) {
                this.blinker.stop();
                this.timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
    }
}
