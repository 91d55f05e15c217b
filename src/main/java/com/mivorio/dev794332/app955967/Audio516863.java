package com.mivorio.dev794332.app955967;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;

/**
 * Lists the screen's playlist and shows a track's info. The playlist is expandable (its arrays
 * hold an M3U entry), so Audio516863_PlaylistManager loads it from the saved file, or else
 * expands it from the arrays and saves it; Refresh expands it again. Track info (row context
 * menu) runs through the helper files StreamStatusCallback, TrackInfoDialogCallback,
 * EmptyTrackInfoRunnable and TrackInfoToastRunnable. Playing is not this screen's job.
 */
public class Audio516863 extends MivorioActivity implements PlaylistAdapter.ContextMenuListener {
    private static final String PLAYLIST_FILE = "Audio516863_playlist.json";
    /** The asset folder of the bundled tracks. */
    private static final String PLAYLIST_FOLDER = "Audio516863/playlist_955967_794332_516863";
    /**
     * Actions and broadcasts are this prefix plus a suffix, such as MANAGER + "action.LOAD"; they
     * must equal the names Audio516863_PlaylistManager uses.
     */
    private static final String MANAGER = "com.mivorio.dev794332.app955967.Audio516863.PlaylistManager.";
    /**
     * Unlike MANAGER, the extras' prefix carries no screen name.
     */
    private static final String EXTRA = "com.mivorio.dev794332.app955967.PlaylistManager.extra.";

    /**
     * Static, so one helper serves every instance of this screen.
     */
    private static MivorioActivity.ActivityHelper helper = new MivorioActivity.ActivityHelper();
    private final Handler handler = new Handler();
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistManagerReceiver playlistReceiver;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private Playlist playlist;
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;

    // Track info: the item asked about, the task fetching it, and what dialog 2 shows.
    private View trackInfoView;
    /**
     * Saved across a rotation, so that a restored dialog 3 can repeat the lookup.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Cancelled on destroy and when the progress dialog is cancelled.
     */
    MetadataTask trackInfoTask;
    /** A stream URL whose status page failed; it is not asked again (written by the Loader's thread). */
    volatile String lastBadUrl;
    /**
     * True while dialog 2 shows; it gates onPrepareDialog and the scroll capture on save.
     */
    boolean trackInfoShown;
    int trackInfoScrollY;
    /** The track's file or URL. */
    String infoSource;
    /** The file's title tag, or the live stream's song title. */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    /** The live stream's status; "" for files. */
    String infoComment;
    /** The track's title in the playlist. */
    String infoItemName;

    /** The PlaylistManager's broadcasts: the playlist is shown once it is loaded or expanded. */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((MANAGER + "broadcast.PLAYLIST_LOADED").equals(action)) {
                Audio516863.this.playlist = Audio516863_PlaylistManager.getCurrentPlaylist();
                Audio516863.this.refreshAdapter();
            } else if ((MANAGER + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // No saved playlist, or a stale one: it is expanded from the arrays again.
                Audio516863.this.expandPlaylist();
            } else if ((MANAGER + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                Audio516863.this.playlist = Audio516863_PlaylistManager.getCurrentPlaylist();
                Audio516863.this.refreshAdapter();
                // The expand is over, so the spinner is cleared.
                Audio516863.this.hideRefreshProgress();
            } else if ((MANAGER + "broadcast.ERROR").equals(action)) {
                // Whatever failed, the manager is no longer expanding.
                Audio516863.this.hideRefreshProgress();
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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
        // Without player controls there is nothing to tint.
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio516863_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio516863_activity_title);
        // The music_controls stub of the layout is not inflated: this screen has no player controls.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (savedInstanceState != null) {
            this.pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            this.lastBadUrl = savedInstanceState.getString("LastBad7Html");
            this.trackInfoShown = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The array order is source, title, artist, album, comment, item name: the same order
            // onSaveInstanceState writes.
            String[] info = savedInstanceState.getStringArray("TrackInfo");
            if (info != null) {
                this.infoSource = info[0];
                this.infoTitle = info[1];
                this.infoArtist = info[2];
                this.infoAlbum = info[3];
                this.infoComment = info[4];
                this.infoItemName = info[5];
            }
        }
        IntentFilter filter = new IntentFilter(MANAGER + "broadcast.PLAYLIST_LOADED");
        filter.addAction(MANAGER + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(MANAGER + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(MANAGER + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        this.playlistReceiver = new PlaylistManagerReceiver();
        this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
        // While the manager is already loading or expanding, its broadcast brings the playlist.
        if (!Audio516863_PlaylistManager.isLoadingOrExpanding(this)) {
            // 86400000 ms is 24 × 60 × 60 × 1000, so a saved list older than one day is expanded
            // again.
            loadPlaylist(86400000L);
        } else if (Audio516863_PlaylistManager.isExpanding(this)) {
            // Only an expand shows the spinner; a running load has none.
            showRefreshProgress();
        }
    }

    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            // A lookup still running is cancelled, so it is not left working for a destroyed
            // screen.
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        // Pairs with the registration in onCreate.
        this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", this.trackInfoShown);
        if (this.trackInfoShown && this.trackInfoView != null) {
            // Taken from the live dialog so that a rotation reopens it at the same place.
            this.trackInfoScrollY = this.trackInfoView.findViewById(R.id.scrollview).getScrollY();
        }
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
        // Keep this order in step with the reads in onCreate.
        outState.putStringArray("TrackInfo", new String[]{this.infoSource, this.infoTitle,
                this.infoArtist, this.infoAlbum, this.infoComment, this.infoItemName});
    }

    /** Asks the manager for the saved playlist, if it is at most maxAgeMillis old. */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(MANAGER + "action.LOAD", null, this, Audio516863_PlaylistManager.class);
        // The full key is EXTRA + "FILENAME", and the manager has to read that same name.
        intent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Publishes an empty playlist as the manager's current one, then asks the manager to fill it
     * from the resource arrays and save it. The spinner shows until PLAYLIST_EXPANDED or an error.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(MANAGER + "action.EXPAND", null, getApplicationContext(), Audio516863_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = PLAYLIST_FOLDER;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.id = getClass().getName();
        Audio516863_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio516863_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio516863_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio516863_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio516863_track_types);
        intent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
        // Saving lets a later start load this list within a day instead of expanding again.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // If the menu is not built yet, this only marks the spinner for onCreateOptionsMenu.
        showRefreshProgress();
    }

    private void refreshAdapter() {
        // The adapter is made with the first playlist; later ones are handed to the same adapter.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter == null) {
            // A tap on a row does nothing here: playing is not this screen's job.
            this.recyclerView.setAdapter(new PlaylistAdapter(this, position -> { }, this, this.playlist,
                    R.layout.audio_list_row_audio516863));
        } else {
            adapter.setPlaylist(this.playlist);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Only Refresh is this screen's; sharing and the player's items are removed.
        menu.removeItem(R.id.share);
        menu.removeItem(R.id.goto_current_track);
        menu.removeItem(R.id.shuffle_mode);
        menu.removeItem(R.id.repeat_mode);
        menu.removeItem(R.id.stop);
        this.refreshMenuItem = menu.findItem(R.id.refresh);
        // A spinner asked for before the menu existed is shown now.
        if (this.startProgressWhenReady) {
            showRefreshProgress();
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            // Refresh always expands again, whether or not the manager is busy.
            expandPlaylist();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showRefreshProgress() {
        if (this.refreshMenuItem != null) {
            // The action view puts a spinner in place of the Refresh icon.
            this.refreshMenuItem.setActionView(R.layout.refresh_progress);
            this.startProgressWhenReady = false;
            return;
        }
        // The menu is not built yet; the progress is shown once it is.
        this.startProgressWhenReady = true;
    }

    private void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            // A null action view brings the Refresh icon back.
            this.refreshMenuItem.setActionView(null);
        }
        // This also drops a deferred spinner, so a menu built later shows none.
        this.startProgressWhenReady = false;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Before a playlist arrives, no context menu entry is offered.
        AudioItem item = this.playlist != null ? this.playlist.getItem(position) : null;
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // The group routes the choice in onContextItemSelected; the item id is the row.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // A row that no longer holds an item falls through to the default handling.
        if (item.getGroupId() == 6 && this.playlist != null && this.playlist.getItem(item.getItemId()) != null) {
            // Set before showDialog, because onPrepareDialog(3) reads it to start the lookup.
            this.pendingTrackInfoItem = this.playlist.getItem(item.getItemId());
            showDialog(3);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Shows a live stream's status (null or LoadResult.empty(): none) in dialog 2, in place of the
     * progress dialog 3.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        // Cleared at once, so a later save holds no item to look up again.
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        // Posted to the handler, made on the main thread with the activity, so this may be called
        // from any thread.
        this.handler.post(() -> {
            removeDialog(3);
            this.infoSource = item.uri;
            this.infoTitle = "";
            this.infoComment = "";
            // Compared by identity: only the object LoadResult.empty() returns counts as empty.
            if (result != null && result != LoadResult.empty()) {
                String lineEnding = System.getProperty("line.separator");
                // An empty song title leaves only the item name in the dialog's title.
                this.infoTitle = result.getSongTitle();
                this.infoComment = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                        + lineEnding + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                        + lineEnding + getString(R.string.metadata_peak_listeners, result.peakListeners)
                        + lineEnding + getString(R.string.metadata_max_listeners, result.maxListeners)
                        + lineEnding + getString(R.string.metadata_bitrate, result.bitrate);
            }
            this.infoArtist = "";
            this.infoAlbum = "";
            this.infoItemName = item.title;
            this.trackInfoScrollY = 0;
            this.trackInfoShown = true;
            showDialog(2);
        });
    }

    /** True unless the stream's status page failed before. */
    private boolean isNewStatusUrl(String url) {
        // A null URL never counts as new, so such a stream shows no status.
        return url != null && !url.equals(this.lastBadUrl);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // Kept in a field so that onPrepareDialog and onSaveInstanceState can reach the
                // dialog's views.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // OK and cancel both clear the flag, so a later save does not report the dialog as
                // showing.
                return new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> this.trackInfoShown = false)
                        .setOnCancelListener(dialog -> this.trackInfoShown = false).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(dialog -> {
                    // Only a running lookup is cancelled; removing the dialog makes the next
                    // showDialog(3) build a new one.
                    if (this.trackInfoTask != null) {
                        this.trackInfoTask.cancel(true);
                        this.trackInfoTask = null;
                        this.pendingTrackInfoItem = null;
                        removeDialog(3);
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2 && this.trackInfoShown && this.trackInfoView != null) {
            // The playlist's title of the track, then its own (title tag, or the stream's song).
            String title = this.infoItemName != null ? this.infoItemName : "";
            // For example, name "Radio" and tag "Tune" give "Radio", a blank line, then "Tune"; a
            // tag equal to the name adds nothing, and with no name the tag stands alone.
            if (this.infoTitle != null && this.infoTitle.length() > 0 && !this.infoTitle.equals(title)) {
                String lineEnding = System.getProperty("line.separator");
                title = title.length() > 0 ? title + lineEnding + lineEnding + this.infoTitle : this.infoTitle;
            }
            ((TextView) this.trackInfoView.findViewById(R.id.title_text))
                    .setText(title.length() > 0 ? title : getString(R.string.track_has_no_title));
            showSection(this.trackInfoView, R.id.artist_heading, R.id.artist_line, R.id.artist_text, this.infoArtist);
            showSection(this.trackInfoView, R.id.album_heading, R.id.album_line, R.id.album_text, this.infoAlbum);
            // No year is kept on this screen, so the year section always gets null.
            showSection(this.trackInfoView, R.id.year_heading, R.id.year_line, R.id.year_text, null);
            showSection(this.trackInfoView, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, this.infoComment);
            // The description section shows the track's file or URL.
            showSection(this.trackInfoView, R.id.description_heading, R.id.description_line, R.id.description_text, this.infoSource);
            // The scroll is restored after layout, because scrollTo before layout has no content to scroll.
            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
            scrollView.post(() -> scrollView.scrollTo(0, this.trackInfoScrollY));
        } else if (id == 3) {
            // Opening dialog 3 starts the lookup for the pending item: a live stream's status,
            // a bundled file's tags, or a remote file's tags.
            final AudioItem item = this.pendingTrackInfoItem;
            if (item == null) {
                // Posted, so it runs after showDialog has returned.
                this.handler.post(new TrackInfoToastRunnable(this));
            } else if (item.source.isLive()) {
                if (isNewStatusUrl(item.uri)) {
                    Loader loader = new Loader(new StreamStatusCallback(this, item));
                    this.trackInfoTask = loader;
                    loader.execute(item.uri);
                } else {
                    // No request is made; the dialog shows the item name without a status.
                    showTrackInfo(item, LoadResult.empty());
                }
            } else if (item.isAsset()) {
                AssetMetadataTask task = new AssetMetadataTask(new TrackInfoDialogCallback(this, item));
                this.trackInfoTask = task;
                try {
                    // The folder is a constant, so the open works even when the dialog is restored
                    // before the playlist is back; uri "a.mp3" opens PLAYLIST_FOLDER + "/a.mp3".
                    task.execute(getAssets().openFd(PLAYLIST_FOLDER + "/" + item.uri));
                } catch (IOException e) {
                    // The task never started, so its state is cleared before
                    // EmptyTrackInfoRunnable is posted.
                    this.trackInfoTask = null;
                    this.pendingTrackInfoItem = null;
                    this.handler.post(new EmptyTrackInfoRunnable(this, item));
                }
            } else {
                // Neither live nor bundled: the tags are read from the remote file at its URI.
                StreamMetadataTask task = new StreamMetadataTask(new TrackInfoDialogCallback(this, item));
                this.trackInfoTask = task;
                task.execute(item.uri);
            }
        }
    }
}
