/*
 * onCreate registers a local broadcast receiver for the manager's four actions and then either
 * sends LOAD or waits for a load or expand already running. A NOT_LOADED reply turns into an
 * EXPAND, and LOADED or EXPANDED hands the manager's current playlist to showPlaylist, which
 * builds or updates the adapter. The refresh spinner's state lives in refreshMenuItem and
 * startProgressWhenReady, because a request can come before the menu exists. Track info goes
 * through managed dialogs: the context menu stores pendingItem and opens dialog 3, onPrepareDialog
 * starts a fetch, and loadTrackInfo fills the info fields and swaps to dialog 2. These fields
 * survive recreation through the saved state.
 */
package com.mivorio.dev794332.app955967;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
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
 * Lists the playlist of its track arrays, which name an M3U list among the tracks: the
 * PlaylistManager loads the saved playlist, or else expands the arrays (the list's tracks in place
 * of its entry) and saves the result. Refresh expands it again; a row's context menu shows the
 * track's info. This screen does not play: it has no player controls.
 */
public class Audio516858 extends MivorioActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * The same file name goes with both the LOAD and the EXPAND request.
     */
    private static final String PLAYLIST_FILE = "Audio516858_playlist.json";
    /**
     * Static, so it is shared by every instance of this screen.
     */
    private static MivorioActivity.ActivityHelper helper = new MivorioActivity.ActivityHelper();
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistManagerReceiver playlistReceiver;
    private View trackInfoView;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private Playlist playlist;
    /**
     * Created with the activity, so it posts to the thread that built the activity; loadTrackInfo
     * uses it to run dialog work there.
     */
    private final Handler handler = new Handler();

    /**
     * Read by isNewStatusUrl. It is saved and restored with the state, so a stream skipped before
     * recreation stays skipped after it.
     */
    volatile String lastBadUrl;
    /**
     * The running metadata fetch. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared by loadTrackInfo.
     */
    MetadataTask pendingTask;
    /**
     * The item dialog 3 is fetching for. It is saved as a parcelable so that a restored dialog 3
     * can start its fetch again.
     */
    AudioItem pendingItem;
    /**
     * True from loadTrackInfo until dialog 2 is confirmed or cancelled; onPrepareDialog fills
     * dialog 2 and onSaveInstanceState reads the scroll only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * These texts are written by loadTrackInfo, saved and restored under matching keys, and read
     * by onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Reset to 0 for each new info, captured from the live dialog on save, and reapplied after
     * layout in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * LocalBroadcastManager delivers on the main thread, so the handlers below can touch views
     * directly.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio516858_PlaylistManager.BROADCAST_PLAYLIST_LOADED.equals(action)) {
                Audio516858.this.showPlaylist(Audio516858_PlaylistManager.getCurrentPlaylist());
            } else if (Audio516858_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // Chains a failed or stale load straight into an expand, so the screen always ends
                // up with a list once the manager answers.
                Audio516858.this.expandPlaylist();
            } else if (Audio516858_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                Audio516858.this.showPlaylist(Audio516858_PlaylistManager.getCurrentPlaylist());
                // The spinner started by expandPlaylist ends here on success.
                Audio516858.this.hideRefreshProgress();
            } else if (Audio516858_PlaylistManager.BROADCAST_ERROR.equals(action)) {
                // Only an expand that ends without a playlist needs UI work, to clear the spinner.
                if (PlaylistStatus.ERROR_EXPANDING.name().equals(intent.getStringExtra(Audio516858_PlaylistManager.EXTRA_STATUS))) {
                    Audio516858.this.hideRefreshProgress();
                }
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
        // The siblings tint their player controls here; this screen has none.
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio516858_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio516858_activity_title);
        // The player controls' stub is left uninflated and hidden: this screen does not play.
        findViewById(R.id.music_controls).setVisibility(View.GONE);
        // The rows do not change the list's size, so the RecyclerView can skip relayout on item
        // changes.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Restores the track-info dialog state; the dialogs themselves come back with the
        // activity's managed dialogs, which onPrepareDialog fills from these fields.
        if (savedInstanceState != null) {
            // The keys must match those written in onSaveInstanceState exactly, or the restored
            // fields stay at their defaults.
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadUrl = savedInstanceState.getString("LastBad7Html");
            // This is null when no fetch was pending, since the item is only put into the state
            // when it is non-null.
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        }
        IntentFilter filter = new IntentFilter(Audio516858_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audio516858_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Audio516858_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addAction(Audio516858_PlaylistManager.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        this.playlistReceiver = new PlaylistManagerReceiver();
        // The receiver is registered before any request is sent, so the manager's reply cannot
        // arrive unheard.
        this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
        // While the manager is already loading or expanding, no second request is sent: its
        // broadcast will deliver the playlist.
        if (Audio516858_PlaylistManager.isLoadingOrExpanding(this)) {
            // Only an expand shows the spinner; a plain load runs without one.
            if (Audio516858_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        } else {
            loadPlaylist();
        }
    }

    @Override
    protected void onDestroy() {
        // The fetch is cancelled first, so that it has no result to deliver to a screen that is
        // going away.
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        // This pairs with the registration in onCreate; without it the receiver would keep the
        // destroyed activity alive.
        this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is only read from the live dialog while it shows.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            // This must be read before the dialog's view is torn down, which is why it happens on
            // save and not later.
            this.trackInfoScrollY = this.trackInfoView.findViewById(R.id.scrollview).getScrollY();
        }
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
    }

    /** Asks the manager for the saved playlist; one that is more than a day old is not taken. */
    private void loadPlaylist() {
        Intent intent = new Intent("com.mivorio.dev794332.app955967.Audio516858.PlaylistManager.action.LOAD", null, this, Audio516858_PlaylistManager.class);
        intent.putExtra(Audio516858_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
        // One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
        intent.putExtra(Audio516858_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
        // The answer comes back as a broadcast to playlistReceiver, not as a return value.
        startService(intent);
    }

    private void expandPlaylist() {
        // The application context is used for this intent, while loadPlaylist uses the activity.
        Intent intent = new Intent("com.mivorio.dev794332.app955967.Audio516858.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio516858_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio516858/playlist_955967_794332_516858";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        // The class name ties the built playlist to this screen.
        builder.id = getClass().getName();
        // A fresh playlist built here is published as the manager's current one before the service
        // is started.
        Audio516858_PlaylistManager.setCurrentPlaylist(builder.build());
        // The four arrays are passed as resource ids; the manager reads their contents.
        intent.putExtra(Audio516858_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio516858_track_files);
        intent.putExtra(Audio516858_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio516858_track_titles);
        intent.putExtra(Audio516858_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio516858_track_descriptions);
        intent.putExtra(Audio516858_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio516858_track_types);
        intent.putExtra(Audio516858_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
        // Saved under PLAYLIST_FILE, so a load within the next day can take the expanded list
        // without expanding again.
        intent.putExtra(Audio516858_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
        // The spinner stays until EXPANDED arrives or an ERROR with status ERROR_EXPANDING.
        showRefreshProgress();
    }

    /** Lists the playlist the manager delivered (nothing changes when it delivered none). */
    private void showPlaylist(Playlist newPlaylist) {
        // With a null playlist, the current list and adapter stay as they are.
        if (newPlaylist == null) {
            return;
        }
        this.playlist = newPlaylist;
        // The adapter is created on the first delivery only; later deliveries swap the playlist
        // into it. This activity serves as the click listener and the context-menu listener.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio516858));
        } else {
            ((PlaylistAdapter) this.recyclerView.getAdapter()).setPlaylist(this.playlist);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Of the shared menu only Refresh is this screen's.
        menu.removeItem(R.id.share);
        menu.removeItem(R.id.goto_current_track);
        menu.removeItem(R.id.shuffle_mode);
        menu.removeItem(R.id.repeat_mode);
        menu.removeItem(R.id.stop);
        // A spinner requested before the menu existed is shown now.
        this.refreshMenuItem = menu.findItem(R.id.refresh);
        if (this.startProgressWhenReady) {
            showRefreshProgress();
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh always expands, even when a saved playlist younger than a day exists.
        if (item.getItemId() == R.id.refresh) {
            expandPlaylist();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showRefreshProgress() {
        if (this.refreshMenuItem != null) {
            // The spinner layout replaces the Refresh icon as its action view; clearing the flag
            // keeps onCreateOptionsMenu from setting it twice.
            this.refreshMenuItem.setActionView(R.layout.refresh_progress);
            this.startProgressWhenReady = false;
            return;
        }
        // The menu is not built yet; the progress is shown once it is.
        this.startProgressWhenReady = true;
    }

    private void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(null);
        }
        // The flag is cleared even without a menu, so a menu built later does not show a spinner
        // for an expand that has already ended.
        this.startProgressWhenReady = false;
    }

    /** A tap on a row does nothing here: this screen does not play. */
    @Override
    public void onItemClick(int position) {
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Before the first playlist arrives, or for a position with no item, no menu is built.
        AudioItem item = this.playlist != null ? this.playlist.getItem(position) : null;
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // The item id carries the row position.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Group 6 marks the track-info entries added in onCreateContextMenu. The choice is taken
        // as handled even when the position no longer has an item.
        if (item.getGroupId() == 6 && this.playlist != null) {
            AudioItem audioItem = this.playlist.getItem(item.getItemId());
            if (audioItem != null) {
                // pendingItem must be set before showDialog(3), because onPrepareDialog reads it
                // to start the fetch.
                this.pendingItem = audioItem;
                showDialog(3);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the info texts from a live stream's status and swaps the progress dialog for the info
     * dialog on the main thread. A null or empty result shows the title only.
     */
    void loadTrackInfo(final AudioItem item, final LoadResult result) {
        // These are cleared at once on the calling thread; the dialog work itself is posted to the
        // handler.
        this.pendingTask = null;
        this.pendingItem = null;
        this.handler.post(new Runnable() {
            @Override
            public final void run() {
                // Removing dialog 3, not just dismissing it, keeps it from being restored after
                // recreation.
                Audio516858.this.removeDialog(3);
                // Compared by reference, so only the very object LoadResult.empty() returns counts
                // as empty here.
                if (result == null || result == LoadResult.empty()) {
                    Audio516858.this.trackInfoTitle = item.title;
                    Audio516858.this.trackInfoShoutcast = "";
                } else {
                    String lineEnding = System.getProperty("line.separator");
                    // With title "Radio" and song "Tune", the title becomes "Radio", two line
                    // endings, then "Tune".
                    if (result.getSongTitle().length() > 0) {
                        Audio516858.this.trackInfoTitle = item.title + lineEnding + lineEnding + result.getSongTitle();
                    } else {
                        Audio516858.this.trackInfoTitle = item.title;
                    }
                    // Five lines separated by the system line ending: status, current and unique
                    // listeners, peak, maximum and bitrate.
                    Audio516858.this.trackInfoShoutcast = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                            + lineEnding + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                            + lineEnding + getString(R.string.metadata_peak_listeners, result.peakListeners)
                            + lineEnding + getString(R.string.metadata_max_listeners, result.maxListeners)
                            + lineEnding + getString(R.string.metadata_bitrate, result.bitrate);
                }
                // A live stream has no tags, so artist, album and year are blanked; only the
                // description comes from the item.
                Audio516858.this.trackInfoArtist = "";
                Audio516858.this.trackInfoAlbum = "";
                Audio516858.this.trackInfoYear = "";
                Audio516858.this.trackInfoDescription = item.description;
                Audio516858.this.trackInfoScrollY = 0;
                // The flag is set before showDialog(2), because onPrepareDialog only fills the
                // dialog while it is true.
                Audio516858.this.showingTrackInfo = true;
                Audio516858.this.showDialog(2);
            }
        });
    }

    private boolean isNewStatusUrl(String url) {
        // A null URL is never new. While lastBadUrl is null, every non-null URL is new.
        return url != null && !url.equals(this.lastBadUrl);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The view is kept so that onPrepareDialog can fill it and onSaveInstanceState can
                // read its scroll.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Confirming or cancelling clears the flag, so that a later save does not
                        // mark the info as showing.
                        Audio516858.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio516858.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // This only acts while a fetch is running, dropping it together with its
                        // item and removing the dialog so it is not restored.
                        if (Audio516858.this.pendingTask != null) {
                            Audio516858.this.pendingTask.cancel(true);
                            Audio516858.this.pendingTask = null;
                            Audio516858.this.pendingItem = null;
                            Audio516858.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                // Ids other than 2 and 3 go to the superclass.
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // This runs on every showDialog, and also when managed dialogs are restored after
        // recreation.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                // A null or empty title shows the placeholder text instead.
                boolean hasTitle = this.trackInfoTitle != null && this.trackInfoTitle.length() > 0;
                ((TextView) this.trackInfoView.findViewById(R.id.title_text)).setText(hasTitle ? this.trackInfoTitle : getString(R.string.track_has_no_title));
                // Each section is passed its heading, separator line and text view together with
                // its value.
                showSection(this.trackInfoView, R.id.artist_heading, R.id.artist_line, R.id.artist_text, this.trackInfoArtist);
                showSection(this.trackInfoView, R.id.album_heading, R.id.album_line, R.id.album_text, this.trackInfoAlbum);
                showSection(this.trackInfoView, R.id.year_heading, R.id.year_line, R.id.year_text, this.trackInfoYear);
                showSection(this.trackInfoView, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, this.trackInfoShoutcast);
                showSection(this.trackInfoView, R.id.description_heading, R.id.description_line, R.id.description_text, this.trackInfoDescription);
                final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                // Posted so the scroll happens after the content has been laid out; before that,
                // the view has no height to scroll into.
                scrollView.post(new Runnable() {
                    @Override
                    public final void run() {
                        scrollView.scrollTo(0, Audio516858.this.trackInfoScrollY);
                    }
                });
            }
        } else if (id == 3) {
            // Opening dialog 3 starts the fetch for the pending item: a live stream's status, a
            // bundled file's tags, or a remote file's tags. The helper files show the result.
            AudioItem item = this.pendingItem;
            if (item == null) {
                // Without a pending item there is nothing to fetch, so an error runnable is posted
                // instead.
                this.handler.post(new AudioInfoErrorRunnable(this));
            } else if (item.source.isLive()) {
                // A stream whose status page failed before is not asked again.
                if (isNewStatusUrl(item.uri)) {
                    Loader loader = new Loader(new AudioDownloadListener(this, item));
                    // The task is stored before execute so that the cancel paths can reach it.
                    this.pendingTask = loader;
                    loader.execute(item.uri);
                } else {
                    // A URL that failed before is answered with the empty result, which shows the
                    // title only.
                    loadTrackInfo(item, LoadResult.empty());
                }
            } else if (item.isAsset()) {
                AssetMetadataTask task = new AssetMetadataTask(new AudioInfoCallback(this, item));
                this.pendingTask = task;
                // Asset tracks live under the playlist folder (the playlist is not back yet when
                // the dialog is restored after a rotation: the open then fails).
                String folder = this.playlist != null ? this.playlist.folder : null;
                try {
                    // With folder "a/b" and uri "t.mp3", the asset "a/b/t.mp3" is opened; with a
                    // null or empty folder, the uri alone is used.
                    task.execute(getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri));
                } catch (IOException e) {
                    // The state is cleared, so the dialog does not wait on a task that never ran.
                    this.pendingTask = null;
                    this.pendingItem = null;
                    this.handler.post(new AudioReloadRunnable(this, item));
                }
            } else {
                // Items that are neither live nor bundled have their tags fetched from their URI.
                StreamMetadataTask task = new StreamMetadataTask(new AudioInfoCallback(this, item));
                this.pendingTask = task;
                task.execute(item.uri);
            }
        }
    }
}
