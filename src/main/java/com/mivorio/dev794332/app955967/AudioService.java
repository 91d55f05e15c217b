package com.mivorio.dev794332.app955967;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The player every screen drives. It plays the current item of its playlist with a MediaPlayer: a
 * bundled asset (playlist folder + "/" + file), a remote file or a live stream (its URL). Screens
 * bind to it (ServiceBinder) for its state and start it with its actions; it tells them what
 * happens through local broadcasts, moves on at a track's end as the repeat and shuffle modes
 * say, and keeps a foreground notification that reopens the playing screen.
 *
 * It also holds the static hooks through which a PlaylistManager hands over a playlist it has
 * just loaded or expanded, for the player to take when it plays the playlist with the same id.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** The player's state; sent by name in broadcasts and kept in Playlist.playerState. */
    public enum PlayerState {
        Preparing,
        Stopped,
        Playing,
        Paused
    }

    private static final String ACTION_PLAY = "com.mivorio.dev794332.app955967.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.mivorio.dev794332.app955967.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.mivorio.dev794332.app955967.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.mivorio.dev794332.app955967.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.mivorio.dev794332.app955967.audio.action.NEXT";

    private static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev794332.app955967.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev794332.app955967.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev794332.app955967.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev794332.app955967.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev794332.app955967.broadcast.ERROR";

    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev794332.app955967.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev794332.app955967.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev794332.app955967.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev794332.app955967.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = "com.mivorio.dev794332.app955967.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev794332.app955967.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "com.mivorio.dev794332.app955967.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.mivorio.dev794332.app955967.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev794332.app955967.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev794332.app955967.extra.ERROR_MESSAGE";
    /** Playlist id in the PlaylistManagers' broadcasts. */
    private static final String EXTRA_MANAGER_PLAYLIST_ID = "com.mivorio.dev794332.app955967.PlaylistManager.extra.PLAYLIST_ID";

    /** Launch extras of the screens, put by the notification. */
    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    private static final String NOTIFICATION_CHANNEL = "audio_player";
    private static final int NOTIFICATION_ID = 1;

    /** The playlist last handed over by a PlaylistManager, until the player takes it. */
    private static Playlist handedOverPlaylist;

    /**
     * Track index an auto-play starts at: the one a PLAY intent names while the service loads
     * that intent's playlist itself. The screens reset it when they take over the player.
     */
    public int startIndex;
    /** True while the playlist being loaded is to be played at startIndex once it arrives. */
    private boolean autoPlay;

    private Playlist playlist;
    /** The track handed to the player; null while stopped. */
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private PlayerState state = PlayerState.Stopped;
    private int playerType;
    private MediaPlayer player;

    /** Stands for the playlist a PLAY intent asked to load (only its id is known) until it is loaded. */
    private Playlist loadingPlaylist;
    private BroadcastReceiver playlistLoadedReceiver;

    /** A PlaylistManager has loaded this playlist from its file (called on its worker thread). */
    static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /** A PlaylistManager has expanded a playlist (called on its worker thread). */
    static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * A null playlist is ignored, so it never clears one still waiting. The lock is needed because
     * managers call from their worker threads while the player takes the playlist on the main
     * thread.
     */
    private static synchronized void handOver(Playlist playlist) {
        if (playlist != null) {
            handedOverPlaylist = playlist;
        }
    }

    /**
     * For the player: the playlist handed over for the one it plays (same id) if it has tracks,
     * else null. A playlist is taken once.
     */
    static synchronized Playlist takeHandedOverPlaylist(Playlist playing) {
        Playlist playlist = handedOverPlaylist;
        // An empty playlist, or one for another id, is not taken; it stays until a later handOver
        // replaces it.
        if (playlist != null && playlist.isSameAs(playing) && playlist.size() > 0) {
            handedOverPlaylist = null;
            return playlist;
        }
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Creating a channel that already exists does not add a second one, so this may run on
        // every onCreate.
        NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
                getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind sets the player type that later state broadcasts carry; the latest bind or
        // PLAY decides it.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent can be null; then no action matches and the call only returns.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // -1 when the PLAY names no track; play() then falls back to the current track or the
            // first.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // A PLAY fired for a playlist the player does not hold loads it through the screen's
            // PlaylistManager and plays the track once it is there.
            if (loadIntent != null && playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                loadAndPlay(playlistId, intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX), loadIntent, index,
                        intent.getStringExtra(EXTRA_TITLE));
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // PREVIOUS goes through prepare, not play, so even a paused track starts over from the
            // beginning.
            if (playlist != null && playlist.size() > 0) {
                playlist.previous();
                prepare(playlist.getCurrentItem());
            }
        } else if (ACTION_NEXT.equals(action)) {
            // When advance returns false, the player keeps the track it has.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                prepare(playlist.getCurrentItem());
            }
        }
        // After the process is killed the service is not restarted; playback needs a new command.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Both calls do nothing when their object is already cleared.
        releasePlayer();
        stopLoading();
        super.onDestroy();
    }

    /*
     * Actions, as the screens send them
     */

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /*
     * Bound calls
     */

    /** The playlist the player plays from, or null. */
    public Playlist getPlaylist() {
        return playlist;
    }

    /** Hands over the playlist the next PLAY, PREVIOUS or NEXT plays from. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** Arms or cancels the auto-play of a playlist being loaded (see startIndex). */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlayerState getState() {
        return state;
    }

    /** The track the player holds, or null when stopped. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    /** The now-playing text: the title of the track the player holds, empty when none. */
    public String getTrackTitle() {
        return nowPlayingText;
    }

    /** Position in the track in ms, -1 when the player has none. */
    public int getPosition() {
        // isPrepared leaves out Preparing, when the MediaPlayer exists but has no position or
        // duration yet.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** Duration of the track in ms, -1 when the player has none. */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        // Ignored unless prepared. The broadcast carries the requested position, not where the
        // player lands.
        if (isPrepared()) {
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcast(intent);
        }
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    /** True when the player is idle: no track preparing, playing or paused. */
    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** True when the track the player holds comes over the network (a remote file or stream). */
    public boolean isStreaming() {
        return currentItem != null && currentItem.isStreamable();
    }

    /** The repeat mode is kept in the playlist, which advance() reads. */
    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /*
     * Playback
     */

    /**
     * Plays the track at the index (an invalid index: the current track, else the first); a
     * paused track named again resumes.
     */
    private void play(int index) {
        // With nothing to play it returns without a state change or broadcast.
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        AudioItem item = playlist.getItem(index);
        playlist.setCurrentIndex(index);
        // Only a paused player resumes in place. The same track while Playing or Preparing starts
        // over through prepare.
        if (state == PlayerState.Paused && item.isSameTrack(currentItem)) {
            player.start();
            setState(PlayerState.Playing);
            return;
        }
        prepare(item);
    }

    /** Hands the item to a new MediaPlayer, which starts once prepared. */
    private void prepare(AudioItem item) {
        // The old player is released first, so at most one MediaPlayer exists at a time.
        releasePlayer();
        currentItem = item;
        nowPlayingText = item.title != null ? item.title : "";
        setState(PlayerState.Preparing);
        Intent trackChanged = new Intent(BROADCAST_TRACK_CHANGED);
        // The index comes from the playlist, so callers must set it (setCurrentIndex, previous,
        // advance) first, and playlist must be non-null.
        trackChanged.putExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
        broadcast(trackChanged);
        broadcastNowPlayingText();
        // The foreground starts before preparation, so the service keeps running while a stream
        // buffers.
        startForeground(NOTIFICATION_ID, buildNotification());

        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
        // A partial wake lock keeps the CPU running with the screen off. MediaPlayer holds it only
        // while playing.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Example: folder "songs" and uri "a.mp3" open asset "songs/a.mp3"; a null or
                // empty folder opens "a.mp3".
                String path = (playlist.folder != null && playlist.folder.length() > 0)
                        ? playlist.folder + "/" + item.uri : item.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                // An asset is a slice of the APK, so the offset and length must go along with the
                // descriptor. It is closed once setDataSource has returned.
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.setDataSource(item.uri);
            }
            // prepareAsync returns at once; onPrepared or onError follows later through the
            // listeners.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(e.toString());
        }
    }

    private void pause() {
        // Only a playing track pauses. A PAUSE while Preparing is ignored, and the track still
        // starts once prepared.
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        nowPlayingText = "";
        setState(PlayerState.Stopped);
        // This removes the notification and ends the service. A screen still bound keeps it alive
        // until it unbinds.
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Starts as soon as prepared, whatever came in while preparing.
        mp.start();
        setState(PlayerState.Playing);
    }

    /** At a track's end the playlist moves on as its repeat and shuffle modes say, or stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            prepare(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail("MediaPlayer error " + what + "/" + extra);
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    /**
     * The track cannot be played: the player stops, then the screens get the message (after the
     * Stopped state, which clears their title line).
     */
    private void fail(String detail) {
        // The title is read here because stop() clears currentItem.
        String title = currentItem != null && currentItem.title != null ? currentItem.title : "";
        Log.w("AudioService", "Cannot play " + title + ": " + detail);
        stop();
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_player_error, title));
        broadcast(intent);
    }

    private boolean isPrepared() {
        return player != null && (state == PlayerState.Playing || state == PlayerState.Paused);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlayerState newState) {
        // The state is sent on every call, even when it has not changed.
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
    }

    private void broadcastNowPlayingText() {
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // An intent with a category only matches filters that list it, so receivers must add
        // CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /** Names the track and reopens the playing screen (its class name is the playlist id). */
    private Notification buildNotification() {
        Notification.Builder builder = new Notification.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setOngoing(true)
                .setShowWhen(false);
        // Without an id the notification opens nothing when tapped.
        if (playlist.id != null) {
            Intent open = new Intent().setClassName(this, playlist.id);
            open.putExtra(EXTRA_AUTOPLAY_TRACK, -1);
            open.putExtra(EXTRA_FROM_NOTIFICATION, true);
            // FLAG_IMMUTABLE is required from API 31. FLAG_UPDATE_CURRENT refreshes the extras of
            // the one pending intent with request code 0.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }

    /*
     * PLAY for a playlist the player does not hold
     */

    /**
     * Fires the screen's PlaylistManager LOAD and waits for its PLAYLIST_LOADED broadcast; the
     * manager hands the loaded playlist over through onPlaylistLoaded.
     */
    private void loadAndPlay(String playlistId, String managerPrefix, PendingIntent loadIntent, int index,
            String title) {
        // Any load already in progress is dropped, so only the newest PLAY plays.
        stopLoading();
        loadingPlaylist = new Playlist();
        loadingPlaylist.id = playlistId;
        startIndex = index;
        setAutoPlay(true);
        // The title shows on the screens before the playlist has arrived.
        if (title != null) {
            nowPlayingText = title;
            broadcastNowPlayingText();
        }
        playlistLoadedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Both the id in the broadcast and the handed-over playlist must match. A
                // broadcast for another playlist is ignored, and an empty playlist leaves the
                // receiver waiting.
                Playlist loaded = loadingPlaylist != null
                        && loadingPlaylist.id.equals(intent.getStringExtra(EXTRA_MANAGER_PLAYLIST_ID))
                        ? takeHandedOverPlaylist(loadingPlaylist) : null;
                if (loaded != null) {
                    stopLoading();
                    // A screen that took over the player meanwhile has cancelled the auto-play.
                    if (autoPlay) {
                        setAutoPlay(false);
                        setPlaylist(loaded);
                        play(startIndex);
                    }
                }
            }
        };
        // The action is built from the manager's prefix, so the receiver hears only that manager.
        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistLoadedReceiver, filter);
        try {
            // The receiver is registered before the load is sent, so a PLAYLIST_LOADED that comes
            // quickly is not missed.
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled load intent ends the wait and is reported like a track that cannot be
            // played.
            stopLoading();
            fail(e.toString());
        }
    }

    private void stopLoading() {
        // Clearing the id means a broadcast still queued finds no load to match.
        loadingPlaylist = null;
        if (playlistLoadedReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistLoadedReceiver);
            playlistLoadedReceiver = null;
        }
    }
}
